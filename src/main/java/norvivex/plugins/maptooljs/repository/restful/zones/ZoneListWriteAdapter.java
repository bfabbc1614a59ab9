/*
 * Carries zone writes to the REST API declared in ZoneService, sending ZoneBean objects as they
 * are with no conversion step. Each method builds one request body, runs the Retrofit call
 * synchronously, raises IOException on a rejected status and catches it at once to log at SEVERE,
 * so nothing reaches the caller. Success rules differ by method: creates and the single delete
 * accept any code below 400, while the updates, bulk delete and delete-all need exactly 200.
 * rewrite clears the server first and only adds the new list once that clear is confirmed.
 */
package norvivex.plugins.maptooljs.repository.restful.zones;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;

import norvivex.plugins.maptooljs.bean.zone.PermittedEntity;
import norvivex.plugins.maptooljs.bean.zone.ZoneBean;

public class ZoneListWriteAdapter
    implements ZoneListWriteRepository {
  private static final Logger logger = Logger.getLogger(
      ZoneListWriteAdapter.class.getName());

  private final ZoneService service;

  public ZoneListWriteAdapter(ZoneService service) {
    this.service = service;
  }

  @Override
  public void add(ZoneBean bean) {
    try {
      // Wrap in list as required by the service
      ArrayList<ZoneBean> dummyZones = new ArrayList<>();
      // The create endpoint takes only a list, so one zone becomes a one-element list and uses the
      // same request as the bulk add.
      dummyZones.add(bean);
      
      // Create request
      ZoneService.CreateZonesRequest request = 
          new ZoneService.CreateZonesRequest(dummyZones);

      // Execute request
      Call<ZoneService.CreateZonesResponse> call = 
          service.createZones(request);
      // execute() blocks until the reply arrives; network or I/O errors surface as IOException and
      // are logged by the catch below.
      Response<ZoneService.CreateZonesResponse> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        // Only 400 and above fails, so a 201 or 204 from create passes.
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void update(ZoneBean bean) {
    // The bean's id picks the PUT target, and the whole bean is sent as the body.
    try {
      // Execute update request
      Call<ZoneService.UpdateZoneResponse> call = 
          service.updateZone(bean.getId(), 
              new ZoneService.UpdateZoneRequest(bean));
      Response<ZoneService.UpdateZoneResponse> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // Only exactly 200 passes; this exception carries no message, so the logged reason reads
        // null.
        throw new IOException();
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void add(List<ZoneBean> zones) {
    try {
      // Create request
      ZoneService.CreateZonesRequest request = 
          new ZoneService.CreateZonesRequest(zones);

      // Execute request
      Call<ZoneService.CreateZonesResponse> call = 
          service.createZones(request);
      Response<ZoneService.CreateZonesResponse> response = call.execute();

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
  public void update(List<ZoneBean> zones) {
    // All zones travel in one PUT to api/zones, so the batch is a single round trip rather than
    // one call per zone.
    try {
      // Execute update request
      Call<ZoneService.UpdateZoneResponse> call = service.updateZones(
              new ZoneService.UpdateZonesRequest(zones));
      Response<ZoneService.UpdateZoneResponse> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        throw new IOException();
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  /**
   * Replaces one zone's permitted entities with a single PUT to its permissions path. Success
   * needs both status 200 and a reply body whose success flag is true.
   */
  public void update(int zoneId, List<PermittedEntity> permissionEntities) {
    try {
      // Execute update request
      Call<ZoneService.UpdateStatusResponse> call = 
          service.updateZonePermissions(zoneId, 
              new ZoneService.UpdateZonePermissionsRequest(permissionEntities));
      Response<ZoneService.UpdateStatusResponse> response = call.execute();

      // Handle response
      if (response.code() != 200 || !response.body().isSuccess()) {
        // For a non-200 reply the condition stops before reading the body, so a missing body is
        // handled here by logging an empty reason, while a present body supplies the server's
        // message.
        throw new IOException(response.body() != null 
                                  ? response.body().getMessage() : "");
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void delete(Integer id) {
    try {
      // Execute delete request
      Call<Void> call = service.deleteZone(id);
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() >= 400) {
        // Same rule as add: any code below 400 counts as deleted.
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
    // The ids are carried in a DELETE body through the @HTTP mapping in ZoneService.
    try {
      // Execute delete request
      Call<Void> call = service.deleteZones(new ZoneService.DeleteZonesRequest(ids));
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // Unlike the single delete, only 200 passes here, so a 204 is logged as a failure.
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
      // Execute delete request
      Call<Void> call = service.deleteAll();
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // Only 200 counts as cleared; any other code, including 204, is logged.
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
    }
  }

  @Override
  public void rewrite(List<ZoneBean> list) {
    // Repeats the delete-all call inline instead of calling deleteAll, because deleteAll swallows
    // its failure and this method must know whether to go on.
    try {
      // Execute delete request
      Call<Void> call = service.deleteAll();
      Response<Void> response = call.execute();

      // Handle response
      if (response.code() != 200) {
        // For example, a 204 reply from delete-all ends rewrite here, before any zone is added.
        throw new IOException(
            String.format("Bad response code. %d", response.code()));
      }
    } catch (IOException e) {
      logger.severe(String.format("Failed to execute service operation. %s", 
          e.getMessage()));
      // Returning keeps the new list from being added while the old zones may still be on the
      // server; the failure is only logged.
      return;
    }

    // Reached only after a 200 from delete-all. If this add then fails, add logs it and the server
    // is left with no zones.
    add(list);
  }
}
