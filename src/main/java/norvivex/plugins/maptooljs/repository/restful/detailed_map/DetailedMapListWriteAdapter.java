/*
 * Writes detailed map records to a remote service through Retrofit calls, and moves each map's
 * file through separate upload and delete requests. Adding uploads the file first and creates the
 * record only in the upload's success callback, using the returned file id. Deleting removes the
 * record first and then the file whose id comes from the shared DetailedMapObserverForExternal
 * cache. Each Retrofit call runs synchronously with execute, and failures are logged rather than
 * thrown, so callers get no signal that a write failed.
 */
package norvivex.plugins.maptooljs.repository.restful.detailed_map;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import retrofit2.Call;
import retrofit2.Response;

import norvivex.dc.common.ConnectionUtil;
import norvivex.plugins.maptooljs.externalcontrollers.communication.managers.DetailedMapObserverForExternal;
import norvivex.plugins_common.local_map.model.DetailedMap;
import norvivex.service.connection.ConnectionService;
import norvivex.service.request.DeleteFileRequest;
import norvivex.service.request.UploadFileRequest;

public class DetailedMapListWriteAdapter implements DetailedMapListWriteRepository {

    private static final Logger logger = Logger.getLogger(DetailedMapListWriteAdapter.class.getName());
    private final DetailedMapService service;
    private final ConnectionService connectionService;

    public DetailedMapListWriteAdapter(DetailedMapService service, ConnectionService connectionService) {
        this.service = service;
        this.connectionService = connectionService;
    }

    @Override
    public void add(DetailedMap bean) {
        // 1  upload file
        // 2  save detailed map
        final BiConsumer<Integer, String> successCallback = (httpStatusCode, fileId) -> {
            // Runs only after a successful upload; the server's file id is stored on the bean so
            // the create request carries it.
            bean.setFileId(fileId);
            try {
                Call<DetailedMapService.CreateDetailedMapResponse> call = service
                        .createDetailedMap(new DetailedMapService.CreateDetailedMapRequest(bean));
                Response<DetailedMapService.CreateDetailedMapResponse> response = call.execute();
                // Any status of 400 or more counts as failure here, while update accepts only 200.
                if (response.code() >= 400) throw new IOException(String.format("Bad response code. %d", response.code()));
            } catch (IOException e) {
                logger.severe(String.format("Failed to execute service operation. %s", e.getMessage()));
            }
        };

        final Consumer<String> failureCallback = err -> logger.severe("Unable to add detailed map: " + err);

        // The record is created only from successCallback, so when the upload reports failure no
        // create call is made.
        uploadFile(bean.getFilepath(), successCallback, failureCallback);
    }

    @Override
    public void update(DetailedMap bean) {
        try {
            Call<DetailedMapService.UpdateDetailedMapResponse> call = service
                    .updateDetailedMap(bean.getId(), new DetailedMapService.UpdateDetailedMapRequest(bean));
            Response<DetailedMapService.UpdateDetailedMapResponse> response = call.execute();

            // Any status other than 200, e.g. 204, is treated as failure; this IOException has no
            // message, so the log line ends with "null".
            if (response.code() != 200) throw new IOException();
        } catch (IOException e) {
            logger.severe(String.format("Failed to execute service operation. %s", e.getMessage()));
        }
    }

    @Override
    public void add(List<DetailedMap> list) {
        // Each item is handled on its own; a failure is logged and the remaining items still run.
        list.forEach(this::add);
    }

    @Override
    public void update(List<DetailedMap> list) {
        list.forEach(this::update);
    }

    @Override
    public void delete(Long id) {
        try {
            // Looked up before the delete call so the file id is still known afterwards; a map
            // missing from the cache leaves its file untouched.
            DetailedMap detailedMap = DetailedMapObserverForExternal.DETAILED_MAP_MAP.get(id);
            Call<Void> call = service.deleteDetailedMap(id);
            Response<Void> response = call.execute();

            if (response.code() >= 400) throw new IOException(String.format("Bad response code. %d", response.code()));

            // The file is removed only after the record delete succeeds, and the empty callbacks
            // ignore the outcome.
            if (detailedMap != null) deleteFile(detailedMap.getFileId(), (c, s) -> {}, err -> {});
        } catch (IOException e) {
            logger.severe(String.format("Failed to execute service operation. %s", e.getMessage()));
        }
    }

    @Override
    public void delete(List<Long> ids) {
        ids.forEach(this::delete);
    }

    @Override
    public void deleteAll() {
        // do nothing here
    }

    @Override
    public void rewrite(List<DetailedMap> list) {
        
    }

    private void uploadFile(String filePath, BiConsumer<Integer, String> successCallback, Consumer<String> failureCallback) {
        final UploadFileRequest request = new UploadFileRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                filePath,
                connectionService.getToken());
        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }

    private void deleteFile(String fileInfoId, BiConsumer<Integer, String> successCallback, Consumer<String> failureCallback) {
        final DeleteFileRequest request = new DeleteFileRequest(
                String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                connectionService.getToken(),
                fileInfoId);

        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }
}
