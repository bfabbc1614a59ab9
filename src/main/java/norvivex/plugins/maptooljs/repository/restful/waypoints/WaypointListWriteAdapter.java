/*
 * Sends waypoint writes to a REST service through Retrofit and reports failures only to the log.
 * Each write converts beans with WaypointService's static helpers, wraps them in a request object
 * and runs the call synchronously with execute(). A rejected status becomes an IOException that
 * the same method catches and logs at SEVERE, so callers never see whether a write succeeded. The
 * bulk update is a loop over the single update, and rewrite is deleteAll followed by the bulk add.
 */
package norvivex.plugins.maptooljs.repository.restful.waypoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;

import norvivex.plugins.maptooljs.bean.waypoint.WaypointBean;

public class WaypointListWriteAdapter
    implements WaypointListWriteRepository {
  /**
   * Shared by all instances; every caught failure in this class is written here at SEVERE level.
   */
  private static final Logger logger = Logger.getLogger(
      WaypointListWriteAdapter.class.getName());

  /**
   * Retrofit client supplied by the caller; most methods make one call through it, while
   * update(List) makes one per item and rewrite makes two.
   */
  private final WaypointService service;

  public WaypointListWriteAdapter(WaypointService service) {
    this.service = service;
  }

  @Override
  public void add(WaypointBean bean) {
    try {
      // Convert bean to server-compatible format
      ServerWaypoint serverWaypoint = WaypointService.convertToServerWaypoint(bean);
      
      // Wrap in list as required by the service
      ArrayList<ServerWaypoint> dummyList = new ArrayList<>();
      // The create endpoint takes only a list, so one bean becomes a one-element list and goes
      // through the same request as the bulk add.
      dummyList.add(serverWaypoint);
      
      // Create request
      WaypointService.CreateWaypointsRequest request = 
          new WaypointService.CreateWaypointsRequest(dummyList);

      // Execute request
      Call<WaypointService.CreateWaypointsResponse> call = service.createWaypoint(request);
      // execute() blocks until the reply arrives and throws IOException on network or I/O failure,
      // which the catch below logs the same way as a bad status.
      Response<WaypointService.CreateWaypointsResponse> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        // Only codes of 400 and above count as failure, so 201, 204 or a 3xx reply all pass
        // silently.
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void update(WaypointBean bean) {
    try {
      // Convert bean to server-compatible format
      WaypointService.UpdateWaypointRequest request = 
          new WaypointService.UpdateWaypointRequest(
              WaypointService.convertToServerWaypoint(bean));

      // Execute request
      Call<WaypointService.UpdateWaypointResponse> call = 
          service.updateWaypoint(bean.getId(), request);
      // bean.getId() picks the PUT target in the path, while the body carries the whole converted
      // waypoint.
      Response<WaypointService.UpdateWaypointResponse> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // Unlike add, only exactly 200 passes here, so a 204 reply is logged as a failure; this
        // exception has no message, so the logged reason reads null.
        throw new IOException();
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void add(List<WaypointBean> waypoints) {
    try {
      // Convert list of beans to server-compatible format
      List<ServerWaypoint> serverWaypoints = 
          WaypointService.convertToServerWaypointBeans(waypoints);

      // Create request
      WaypointService.CreateWaypointsRequest request = 
          new WaypointService.CreateWaypointsRequest(serverWaypoints);

      // Execute request
      Call<WaypointService.CreateWaypointsResponse> call = service.createWaypoint(request);
      Response<WaypointService.CreateWaypointsResponse> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  /**
   * Sends one PUT per waypoint in list order, and an empty list sends nothing. Because update
   * catches its own errors, a failed item is logged and the loop goes on to the next.
   */
  @Override
  public void update(List<WaypointBean> waypoints) {
    // Update each waypoint individually
    waypoints.forEach(this::update);
  }

  @Override
  public void delete(Integer id) {
    try {
      // Execute delete by ID request
      Call<Void> call = service.deleteWaypoint(id);
      // As with add, any code below 400 counts as done, so deleting an id that yields 204 or 302
      // is not logged.
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void delete(List<Integer> ids) {
    // All ids go in one request body, so the whole batch is a single round trip.
    try {
      // Create bulk delete request
      WaypointService.DeleteWaypointsRequest request = 
          new WaypointService.DeleteWaypointsRequest(ids);

      // Execute bulk delete
      Call<Void> call = service.deleteWaypoints(request);
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void deleteAll() {
    try {
      // Execute delete all request
      Call<Void> call = service.deleteAll();
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // Like update, delete-all accepts only 200; a 204 here is logged as a failure.
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void rewrite(List<WaypointBean> list) {
    // deleteAll logs rather than throws, so add runs whether or not the delete succeeded. If the
    // delete succeeds and the add then fails, the server is left with no waypoints.
    deleteAll();
    add(list);
  }
}
