/*
 * Keeps a local copy of the building and floor-plan configuration for the current server. It
 * downloads the JSON config whose file id the server manager holds under "fplns", turns it into
 * building and floor entities, fetches each floor image and calibrates it, then serializes
 * everything to a cache file. The state property drives the flow: each change of value is posted
 * on the event bus, and reaching DOWNLOADED starts conversion and image checks, which end in READY
 * or ERROR. Edits arrive through updateConfigFile, which changes the maps, uploads new images one
 * at a time, then uploads the rebuilt config and records its new id. Requests complete through
 * callbacks, so most steps continue inside them.
 */
package norvivex.plugins.maptooljs.buildingsservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ConnectionUtil;
import norvivex.dc.core.NorvivexDC;
import norvivex.plugins.connection.ConnectionPlugin;
import norvivex.plugins.maptooljs.buildingsservice.event.FloorPlansFileDownloaded;
import norvivex.plugins.maptooljs.buildingsservice.event.ImageFloorDownload;
import norvivex.plugins.maptooljs.buildingsservice.event.ImageFloorDownloadError;
import norvivex.plugins.maptooljs.buildingsservice.event.ImageFloorDownloaded;
import norvivex.plugins.maptooljs.buildingsservice.event.ResetBeaconsFromIdFloor;
import norvivex.plugins.maptooljs.buildingsservice.model.FloorPlanImageAnswer;
import norvivex.plugins.maptooljs.buildingsservice.model.UpdateConfigJson;
import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.BuildingJSON;
import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.BuildingsJSON;
import norvivex.plugins.maptooljs.buildingsservice.model.buildingJSON.FloorPlansJSON;
import norvivex.plugins.maptooljs.buildingsservice.model.entity.BuildingEntity;
import norvivex.plugins.maptooljs.buildingsservice.model.entity.FloorPlanEntity;
import norvivex.plugins.maptooljs.buildingsservice.model.entity.LocalConfigEntity;
import norvivex.plugins_common.local_map.calibration.model.CalibrationPoint;
import norvivex.plugins_common.local_map.calibration.model.GpsCalibrationMetaDataFixedB;
import norvivex.service.ConnectionSettings;
import norvivex.service.request.DeleteFileRequest;
import norvivex.service.request.DownloadBase64ImageRequest;
import norvivex.service.request.DownloadFileByteArrayRequest;
import norvivex.service.request.DownloadFileRequestAsString;
import norvivex.service.request.UploadFileRequest;

public class FloorPlansService {

    /**
     * Created in the working directory when the class loads. It holds the serialized cache files,
     * the temporary PNGs being uploaded and the config file being uploaded.
     */
    public static final String MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH = WorkingDirectoryManager.getInstance().createFolderInWorkingDirectoryIfNotExist("map_tool_floor_plans");
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Logger logger = LoggerFactory.getLogger(FloorPlansService.class.getName());

    /**
     * Starts as UNDEFINED. The listener added in the constructor reacts to every later change.
     */
    private final ObjectProperty<DownloadStat> state = new SimpleObjectProperty<>(DownloadStat.UNDEFINED);
    private final FloorPlansFileJSONRepository floorPlansFileJSONRepository;

    /**
     * Floors from an update that carry a new base64 image and wait to be uploaded. Both fields are
     * null when no upload is pending.
     */
    private List<FloorPlansJSON> queueUploadImage = null;
    /**
     * Advanced one item per upload callback, so uploads run strictly one after another.
     */
    private Iterator<FloorPlansJSON> queueUploadImageIterator = null;

    /**
     * Id of the config now loaded. It names the cache file in saveFloorPlansToLocalDisk and is
     * stored in the repository.
     */
    private String actualFileIdFloorPlans = null;

    /**
     * Parsed config, kept only until it has been converted into the entity maps and then set to
     * null.
     */
    private BuildingsJSON buildingsJSON = null;

    /**
     * Keyed by building id and null when nothing is loaded. ConcurrentHashMap lets
     * updateConfigFile remove entries while iterating with forEach.
     */
    private ConcurrentHashMap<Integer, BuildingEntity> buildingList;
    /**
     * Keyed by floor-plan id, and each entity carries the id of its building.
     */
    private ConcurrentHashMap<String, FloorPlanEntity> floorPlanList;

    private final String serverName;
    private final int serverPort;

    public List<BuildingEntity> getBuildings() {
        // Returns a new list, so callers cannot change the map, and an empty list when nothing is
        // loaded.
        return buildingList != null ? new ArrayList<>(buildingList.values()) : new ArrayList<>();
    }

    public FloorPlansService() {
        floorPlansFileJSONRepository = new FloorPlansFileJSONRepository();

        // ObjectProperty calls listeners only when the new value differs from the old one. Setting
        // the same state twice posts one event and runs the conversion once.
        state.addListener((observable, oldValue, newValue) -> {
            Globals.EVENT_BUS.post(new FloorPlansFileDownloaded(newValue));

            // The conversion runs on whatever thread set DOWNLOADED, which is usually a request
            // callback or the executor task.
            if (newValue == DownloadStat.DOWNLOADED)
                convertBuildingJSONtoBuildings();
        });

        ConnectionSettings connectionSettings = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
        // Setting 1 is the server name and setting 0 the port. A port that is not numeric makes
        // parseInt throw and the constructor fails.
        serverName = connectionSettings.getApplicationSetting(1);
        serverPort = Integer.parseInt(connectionSettings.getApplicationSetting(0));
    }

    private boolean update(String fileId) {
        return floorPlansFileJSONRepository.update(fileId);
    }

    /**
     * Deletes the cache file of the saved id, drops the maps and upload queue, sets REMOVED, then
     * clears the repository entry.
     */
    private boolean remove() {
        String floorPlansFileId = floorPlansFileJSONRepository.getFileIdForServer();

        // The file name is md5Hex of "server-port-fileId". For example, server "srv", port 8080
        // and id "abc" hash the string "srv-8080-abc" into 32 hex characters. The id must be read
        // before the repository is cleared at the end.
        String floorPlansFileName = DigestUtils.md5Hex(String.format("%s-%s-%s", serverName, serverPort, floorPlansFileId));

        FileUtils.deleteQuietly(new File(String.format("%s/%s", MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH, floorPlansFileName)));

        if (buildingList != null) {
            buildingList.clear();
            buildingList = null;
        }

        if (floorPlanList != null) {
            floorPlanList.clear();
            floorPlanList = null;
        }

        queueUploadImage = null;
        queueUploadImageIterator = null;

        actualFileIdFloorPlans = null;

        // REMOVED is posted before the repository entry is removed, so listeners may still see the
        // old id.
        state.setValue(DownloadStat.REMOVED);

        return floorPlansFileJSONRepository.remove();
    }

    @SuppressWarnings("unused")
    private String getFileIdForServer() {
        return floorPlansFileJSONRepository.getFileIdForServer();
    }

    /**
     * Fetches a file's content as a string from host:port with the session token. The outcome goes
     * to one of the two callbacks once the request finishes.
     */
    private void downloadFileJSON(String fileId, BiConsumer<Integer, String> successCallback,
            Callback failureCallback) {
        DownloadFileRequestAsString request = new DownloadFileRequestAsString(String.format("%s:%d",
                ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                fileId, ConnectionPlugin.getConnectionService().getToken());

        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }

    /**
     * Same as downloadFileJSON, but the body arrives as raw bytes. It is used for the floor
     * images.
     */
    private void downloadFileByteArray(String fileId, BiConsumer<Integer, byte[]> successCallback,
            Callback failureCallback) {
        DownloadFileByteArrayRequest request = new DownloadFileByteArrayRequest(String.format("%s:%d",
                ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                fileId, ConnectionPlugin.getConnectionService().getToken());

        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }

    private void downloadBase64Image(String fileId, BiConsumer<Integer, String> successCallback, Callback failureCallback) {
        DownloadBase64ImageRequest request = new DownloadBase64ImageRequest(String.format("%s:%d",
                ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                fileId, ConnectionPlugin.getConnectionService().getToken());

        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }

    /**
     * Uploads a local file by its absolute path and passes the new server file id to
     * successCallback.
     */
    private void uploadFile(File file, BiConsumer<Integer, String> successCallback, Callback failureCallback) {
        UploadFileRequest request = new UploadFileRequest(String.format("%s:%d",
                ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()),
                file.getAbsolutePath(), ConnectionPlugin.getConnectionService().getToken());
        // Only statuses below 400 reach successCallback. Any other status calls failureCallback.
        request.setSuccessCallback((status, fileId) -> {
            if (status < 400) successCallback.accept(status, fileId);
            else {
                logger.error("Fail upload file, status: " + status);
                failureCallback.call();
            }
        });
        request.setFailureCallback(s -> {
            logger.error("Fail upload file: " + s);
            failureCallback.call();
        });

        request.execute();
    }

    /**
     * The token comes before the file id in this request's constructor, unlike in the download
     * requests.
     */
    private void deleteFile(String fileInfoId, BiConsumer<Integer, String> successCallback, Consumer<String> failureCallback) {
        DeleteFileRequest request = new DeleteFileRequest(String.format("%s:%d", ConnectionUtil.getHostWithProtocol(), ConnectionUtil.getPort()), ConnectionPlugin.getConnectionService().getToken(), fileInfoId);
        request.setSuccessCallback(successCallback);
        request.setFailureCallback(failureCallback);

        request.execute();
    }

    /**
     * Skips the call while a config or image download is in progress or a config has just been
     * parsed. In UNDEFINED, ERROR, REMOVED or READY it starts updateMaptoolFloorPlansFileJSON.
     */
    public void checkAndUpdateMaptoolFloorPlansFileJSON() {
        if (this.state.getValue() == DownloadStat.DOWNLOAD
                || this.state.getValue() == DownloadStat.TO_CHECK_IMAGE
                || this.state.getValue() == DownloadStat.DOWNLOADED) {
            return;
        }
        updateMaptoolFloorPlansFileJSON();
    }

    public void updateMaptoolFloorPlansFileJSON() {
        // Runs on the shared executor. A blank server id clears everything, a changed id downloads
        // the config again, and an unchanged id loads the cache from disk.
        Globals.EXECUTOR_SERVICE.execute(() -> {

            // Defaults to "", so a server with no config leads to remove().
            String floorPlansFileId = Globals.SERVICE.getServerManager().getConfigOrDefault("fplns", "");
            String savedFloorPlansFileId = floorPlansFileJSONRepository.getFileIdForServer();

            //Проверка на наличие fplns файла
            if (StringUtils.isNotBlank(floorPlansFileId)) {
                //Сравнение fplns выданного сервером и сохраненого локально, что бы пыть уверенным что файл актуальный
                if (!floorPlansFileId.equals(savedFloorPlansFileId)) {
                    // Clears the old cache first, so the state goes REMOVED then DOWNLOAD and
                    // listeners see both.
                    remove();
                    state.setValue(DownloadStat.DOWNLOAD);

                    downloadFileJSON(floorPlansFileId, (integer, fileString) -> {
                        // The repository gets the new id before the body is checked. An empty body
                        // therefore leaves the new id saved with state ERROR.
                        if (update(floorPlansFileId)) {
                            actualFileIdFloorPlans = floorPlansFileId;
                            if (StringUtils.isNotBlank(fileString)) {
                                buildingsJSON = gson.fromJson(fileString, BuildingsJSON.class);
                                // The listener reacts to DOWNLOADED by calling
                                // convertBuildingJSONtoBuildings.
                                state.setValue(DownloadStat.DOWNLOADED);
                            } else {
                                state.setValue(DownloadStat.ERROR);
                                logger.error("Download floor plans config file error - file is empty");
                            }

                        } else {
                            state.setValue(DownloadStat.ERROR);
                            logger.error("Save floor plans config file data in database error");
                        }
                    }, () -> {
                        state.setValue(DownloadStat.ERROR);
                        logger.error("Download floor plans config file error");
                    });
                } else {
                    // The id has not changed, so the serialized LocalConfigEntity on disk is used
                    // instead of the server copy.
                    actualFileIdFloorPlans = floorPlansFileId;

                    String tempFileName = DigestUtils.md5Hex(String.format("%s-%s-%s", serverName, serverPort, savedFloorPlansFileId));
                    String filePath = String.format("%s/%s", MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH, tempFileName);

                    try {
                        // A missing file, an IO error or a class mismatch all go to the catch
                        // below.
                        ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(filePath));
                        LocalConfigEntity fileLocal = (LocalConfigEntity) objectInputStream.readObject();
                        objectInputStream.close();

                        this.buildingList = fileLocal.getBuildingList();
                        this.floorPlanList = fileLocal.getFloorPlanList();

                        // The listener then calls convertBuildingJSONtoBuildings. It finds
                        // floorPlanList filled and goes straight to checkImages, which skips
                        // floors cached as "ready".
                        state.setValue(DownloadStat.DOWNLOADED);
                        logger.warn("Floor plans config file is downloaded");
                    } catch (Exception e) {
                        remove();
                        state.setValue(DownloadStat.ERROR);
                        logger.error("Floor plans config file read error");

                        // Clears the cache and runs the whole update again on the executor.
                        updateMaptoolFloorPlansFileJSON();
                    }
                }
            } else {
                remove();
            }
        });
    }

    /**
     * Maps loaded from disk already hold the data, so only the images are checked. Otherwise the
     * maps are built from buildingsJSON.
     */
    private void convertBuildingJSONtoBuildings() {
        if (floorPlanList != null && floorPlanList.size() > 0) {
            checkImages();
            return;
        }

        if (buildingsJSON == null) return;

        floorPlanList = new ConcurrentHashMap<>();
        // The initial capacity equals the number of buildings in the config.
        buildingList = new ConcurrentHashMap<>(buildingsJSON.getBuildings().size());
        try {
            buildingsJSON.getBuildings().forEach(b -> {
                buildingList.put(b.getBuildingId(), new BuildingEntity(b));
                // A floor id that repeats anywhere in the config keeps only its last entry.
                b.getFloorPlans().forEach(f -> floorPlanList.put(f.getId(), new FloorPlanEntity(f, b.getBuildingId())));
            });

            buildingsJSON = null;

        } catch (Exception e) {
            state.setValue(DownloadStat.ERROR);
            return;
        }

        checkImages();
    }

    /**
     * Posts an event and requests the bytes for each floor that has no bytes or is not "ready".
     * Each callback calls checkAllDownloadedImages, so the last request to finish moves the state
     * on.
     */
    public void checkImages() {


        // With no floors, nothing is downloaded and the state goes straight to READY.
        if (floorPlanList == null || floorPlanList.size() == 0) {
            logger.error("Floor plans config buildings object is null");
            state.setValue(DownloadStat.READY);
            return;
        }


        state.setValue(DownloadStat.TO_CHECK_IMAGE);
        logger.warn("Floor plans start download images");

        // One-element array so the lambdas can set the flag. Once any floor needs a download,
        // every later callback passes true, and the finished result is saved to disk.
        boolean[] needUpdate = {false};

        floorPlanList.forEach((key, floor) -> {
            if (floor.getImageBytes() == null || !floor.getDownloadState().equals("ready")) {

                needUpdate[0] = true;

                Globals.EVENT_BUS.post(new ImageFloorDownload(floor.getFileId(), floor.getName()));

                downloadFileByteArray(floor.getFileId(), (integer, image) -> {

                    // An HTTP error status or a null body marks the floor "error". It then counts
                    // as settled, so the others can still finish.
                    if (integer >= 400 || image == null) {
                        logger.warn("Error in download image " + floor.getFileId() + ", status: " + integer);
                        floor.setDownloadState("error");
                        Globals.EVENT_BUS.post(new ImageFloorDownloadError(floor.getFileId(), floor.getName()));
                        checkAllDownloadedImages(needUpdate[0]);
                        return;
                    }
                    floor.setImageBytes(image);

                    // Calibration needs the image size, so it runs before the floor is marked
                    // ready.
                    calibration(floor);

                    floor.setDownloadState("ready");

                    logger.warn("Image " + floor.getFileId() + " is downloaded");
                    Globals.EVENT_BUS.post(new ImageFloorDownloaded(floor.getFileId(), floor.getName()));

                    checkAllDownloadedImages(needUpdate[0]);

                }, () -> {
                    logger.warn("Error in download image " + floor.getFileId());
                    floor.setDownloadState("error");
                    Globals.EVENT_BUS.post(new ImageFloorDownloadError(floor.getFileId(), floor.getName()));
                    checkAllDownloadedImages(needUpdate[0]);
                });

            }
        });

        // Covers the case where no download was started. Without it the state would stay
        // TO_CHECK_IMAGE. While requests are pending this call does nothing.
        checkAllDownloadedImages(needUpdate[0]);

    }

    /**
     * A floor counts as pending while its download state is null, or its image bytes are null and
     * its download has not failed. When none
     * are pending, the state becomes READY, and the cache is saved first if anything was
     * downloaded.
     */
    private void checkAllDownloadedImages(boolean needUpdate) {
        boolean[] finded = {false};
        floorPlanList.forEach((key, value) -> {
            if (value.getDownloadState() == null
                    || (value.getImageBytes() == null && !"error".equals(value.getDownloadState())))
                finded[0] = true;
        });

        // For example, with three floors where two are "ready" and one is "error", none is
        // pending. If any download happened, the cache is saved first and the state becomes READY,
        // or ERROR if saving fails.
        if (!finded[0]) {
            if (needUpdate) {
                if (!saveFloorPlansToLocalDisk())
                    state.setValue(DownloadStat.ERROR);
                else
                    state.setValue(DownloadStat.READY);
            } else {
                state.setValue(DownloadStat.READY);
            }

            // Drops the parsed JSON once all images are settled.
            buildingsJSON = null;
        }
    }

    /**
     * Floors that failed are included along with those not yet fetched. The list is empty when
     * nothing is loaded.
     */
    public List<FloorPlanEntity> getDownloadImageQueue() {
        List<FloorPlanEntity> f =
                floorPlanList == null ? new ArrayList<>() :
                        floorPlanList.values().stream()
                                .filter(floor ->
                                        floor.getImageBytes() == null ||
                                                floor.getDownloadState() == null ||
                                                !floor.getDownloadState().equals("ready")
                                ).collect(Collectors.toList());
        return f;
    }

    /**
     * Links the four image corners to the entity's four coordinate pairs, taken in order top-left,
     * top-right, bottom-right, bottom-left, each as [lat, lon]. For an 800x600 image the pixel
     * points are (0,0), (800,0), (800,600) and (0,600).
     */
    private void calibration(FloorPlanEntity entity) {
        // Images of fewer than 3 bytes, or with no bytes at all, are logged and left without
        // calibration.
        if (entity == null || entity.getImageBytes() == null || entity.getImageBytes().length < 3) {
            logger.error("Floor plans - error on calibrating");
            return;
        }

        final ByteArrayInputStream initialStream = new ByteArrayInputStream(entity.getImageBytes());
        final Image i = new Image(initialStream);

        new WeakReference<>(i);

        // Points are numbered 1 to 4 clockwise from the top-left.
        CalibrationPoint[] lCalibratedPoint = new CalibrationPoint[4];

        //LeftTop
        CalibrationPoint LT = new CalibrationPoint();
        LT.setNum(1);
        LT.setLat(entity.getCoordinates().get(0).get(0));
        LT.setLon(entity.getCoordinates().get(0).get(1));
        LT.setX(0);
        LT.setY(0);
        lCalibratedPoint[0] = LT;

        //RightTop
        CalibrationPoint RT = new CalibrationPoint();
        RT.setNum(2);
        RT.setLat(entity.getCoordinates().get(1).get(0));
        RT.setLon(entity.getCoordinates().get(1).get(1));
        RT.setX(i.getWidth());
        RT.setY(0);
        lCalibratedPoint[1] = RT;

        //RightBottom
        CalibrationPoint RB = new CalibrationPoint();
        RB.setNum(3);
        RB.setLat(entity.getCoordinates().get(2).get(0));
        RB.setLon(entity.getCoordinates().get(2).get(1));
        RB.setX(i.getWidth());
        RB.setY(i.getHeight());
        lCalibratedPoint[2] = RB;

        //LeftBottom
        CalibrationPoint LB = new CalibrationPoint();
        LB.setNum(4);
        LB.setLat(entity.getCoordinates().get(3).get(0));
        LB.setLon(entity.getCoordinates().get(3).get(1));
        LB.setX(0);
        LB.setY(i.getHeight());
        lCalibratedPoint[3] = LB;

        // Any earlier calibration of the entity is replaced.
        entity.setCalibrationMetadata(new GpsCalibrationMetaDataFixedB());
        entity.getCalibrationMetadata().setCalibrationPoints(lCalibratedPoint);
        entity.getCalibrationMetadata().setWidth(i.getWidth());
        entity.getCalibrationMetadata().setHeight(i.getHeight());
    }

    /**
     * Serializes the live maps, image bytes included, to the cache file named from
     * actualFileIdFloorPlans, then records that id in the repository. It returns false on an IO
     * error or a repository exception.
     */
    private boolean saveFloorPlansToLocalDisk() {
        String tempFileName = DigestUtils.md5Hex(String.format("%s-%s-%s", serverName, serverPort, actualFileIdFloorPlans));
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    new FileOutputStream(String.format("%s/%s", MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH, tempFileName)));

            LocalConfigEntity fileLocal = new LocalConfigEntity();

            fileLocal.setConfigFileId(actualFileIdFloorPlans);
            fileLocal.setFloorPlanList(floorPlanList);
            fileLocal.setBuildingList(buildingList);

            objectOutputStream.writeObject(fileLocal);

            objectOutputStream.close();

            try {
                // The boolean result of update is not checked here. Only an exception counts as a
                // failure.
                floorPlansFileJSONRepository.update(actualFileIdFloorPlans);
                return true;
            } catch (Exception e) {
                logger.error("update db floor plans error");
                return false;
            }
        } catch (IOException e) {
            logger.error("Error save floor plans file on local disk - " + e.getMessage());
            return false;
        }
    }

    public String getFloorPlansJSON() {
        // Returns null while a download or image check is running, or when the cache was cleared
        // and no building is loaded.
        if (this.state.getValue() == DownloadStat.DOWNLOAD
                || this.state.getValue() == DownloadStat.TO_CHECK_IMAGE
                || this.state.getValue() == DownloadStat.DOWNLOADED
                || (this.state.getValue() == DownloadStat.REMOVED
                && (buildingList == null || buildingList.size() < 1))) {
            return null;
        }

        // Rebuilds the config from the maps rather than from the downloaded JSON, so edits made by
        // updateConfigFile are included.
        BuildingsJSON bJ = new BuildingsJSON();
        bJ.setBuildings(new ArrayList<>());

        buildingList.values().forEach(b -> {
            BuildingJSON tempB = new BuildingJSON();
            tempB.setBuildingId(b.getBuildingId());
            tempB.setBuildingName(b.getBuildingName());
            bJ.getBuildings().add(tempB);

            tempB.setFloorPlans(new ArrayList<>());
            // Each building scans all floors and keeps those whose building id matches.
            if (floorPlanList != null) floorPlanList.values().forEach(f -> {
                if (f.getBuildingId().equals(tempB.getBuildingId())) {
                    FloorPlansJSON tempF = new FloorPlansJSON();
                    tempF.assignFromFloorPlans(f);
                    tempB.getFloorPlans().add(tempF);
                }
            });
        });

        return gson.toJson(bJ, BuildingsJSON.class);

    }

    public DownloadStat getState() {
        return this.state.getValue();
    }

    public FloorPlanImageAnswer getFloorPlanImageToAnswer(String fileId) {
        // Takes the first floor with this file id whose image is longer than 3 bytes.
        FloorPlanEntity floor =
                floorPlanList.values()
                        .stream()
                        .filter(f ->
                                f.getFileId().equals(fileId) &&
                                        f.getImageBytes() != null &&
                                        f.getImageBytes().length > 3
                        )
                        .findFirst().orElse(null);
        if (floor != null) {
            // The image goes out as base64. The method returns null when no matching floor has
            // usable bytes.
            FloorPlanImageAnswer res =
                    new FloorPlanImageAnswer(
                            fileId,
                            Base64.getEncoder().encodeToString(floor.getImageBytes()),
                            floor.getBuildingId(),
                            floor.getFloorPlanId());
            return res;
        } else {
            return null;
        }
    }

    private boolean buildingsExist() {
        return buildingList != null && buildingList.size() > 0;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean floorPlansExist() {
        if (floorPlanList == null || floorPlanList.size() <= 0)
            return false;
        return true;
    }

    /**
     * Applies changes in a fixed order: delete buildings and their floors, delete floors, upsert
     * buildings, then upsert floors. The file ids of replaced or removed images are collected in
     * toDelete and removed from the server only after the new config upload succeeds.
     */
    public void updateConfigFile(JSONObject json) {

        UpdateConfigJson newConfig =
                gson.fromJson(json.toString(), UpdateConfigJson.class);

        List<String> toDelete = new ArrayList<>();

        if (newConfig.needDeletingBuildings() && buildingsExist()) {
            newConfig.getBuildingsDeleting().forEach(b -> {
                buildingList.remove(b);

                if (floorPlansExist()) {
                    floorPlanList.forEach((floorId, floor) -> {
                        if (floor.getBuildingId().equals(b)) {
                            toDelete.add(floor.getFileId());
                            // Removing entries during ConcurrentHashMap.forEach is allowed and
                            // does not throw.
                            floorPlanList.remove(floorId);

                            // A reset event is posted for each floor removed with its building.
                            Globals.EVENT_BUS.post(new ResetBeaconsFromIdFloor(floorId));
                        }
                    });
                }
            });
        }

        if (newConfig.needDeletingFloorPlans() && floorPlansExist()) {
            newConfig.getFloorPlansDeleting().forEach(id -> {
                // The reset is posted even when the id is not in the map.
                Globals.EVENT_BUS.post(new ResetBeaconsFromIdFloor(id));
                if (floorPlanList.get(id) != null)
                    toDelete.add(floorPlanList.get(id).getFileId());
                floorPlanList.remove(id);
            });
        }

        if (newConfig.needUpdateBuildings()) {

            if (buildingList == null) buildingList = new ConcurrentHashMap<>();

            newConfig.getBuildingsUpdate().forEach(b ->
                    buildingList.put(b.getBuildingId(), new BuildingEntity(b)));
        }

        if (newConfig.needUpdateFloorPlans()) {

            if (floorPlanList == null) floorPlanList = new ConcurrentHashMap<>();

            newConfig.getFloorsUpdate().forEach(f -> {

                // getReset may be null, which is treated as false.
                if (f.getReset() != null && f.getReset()) {
                    Globals.EVENT_BUS.post(new ResetBeaconsFromIdFloor(f.getId()));
                }

                // A floor without a new image is stored at once and keeps the file id it was sent
                // with. A floor with an image is stored only after its upload succeeds.
                if (f.getImageBase64() == null) {
                    floorPlanList.put(f.getId(), new FloorPlanEntity(f, f.getBuildingId()));
                } else {
                    if (queueUploadImage == null) {
                        queueUploadImage = new ArrayList<>();
                    }

                    // The old image of a floor that gets a new one is scheduled for deletion.
                    if (floorPlanList.get(f.getId()) != null)
                        toDelete.add(floorPlanList.get(f.getId()).getFileId());

                    queueUploadImage.add(f);
                }
            });

            // A new iterator over the whole queue replaces any earlier one.
            if (queueUploadImage != null)
                queueUploadImageIterator = queueUploadImage.iterator();
        }

        // toDelete is captured here and used only once the new config has been uploaded.
        startUploadImageQueue(() -> {
            for (String imgFileId : toDelete) {
                if (imgFileId != null)
                    deleteImageFloorPlanFromServer(imgFileId);
            }
        });

    }

    /**
     * Blank ids are skipped, and the result of the deletion is only logged.
     */
    private void deleteImageFloorPlanFromServer(@NotNull String fileId) {
        if (StringUtils.isNotBlank(fileId)) {
            deleteFile(fileId,
                    (c, s) -> logger.info("Image file floorplan is delete from server(id:" + fileId + ")"),
                    s -> logger.error("Error deleting image floorplan from server(id:" + fileId + ")"));
        }
    }

    /**
     * Takes one queued floor and writes its decoded PNG to a temporary file named by floor id. It
     * uploads the file and calls itself again from the callback. Every failure moves on to the
     * next floor. When the queue is empty it uploads the config.
     */
    private void startUploadImageQueue(Runnable onSuccess) {
        if (queueUploadImageIterator != null && queueUploadImageIterator.hasNext()) {
            FloorPlansJSON f = queueUploadImageIterator.next();

            try {
                // Only the "data:image/png;base64," prefix is removed. Any other content that is
                // not valid base64 throws, and the catch moves on to the next floor.
                byte[] data = Base64.getDecoder().decode(
                        f.getImageBase64().replace("data:image/png;base64,", ""));

                Path baseDir = Paths.get(MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH).toAbsolutePath().normalize();
                Path targetPath = baseDir.resolve(f.getId() + ".png").normalize();
                // The resolved path must stay inside the folder. Id "3" gives folder/3.png, while
                // "../x" normalizes to a path outside the folder and is rejected.
                if (!targetPath.startsWith(baseDir) || targetPath.equals(baseDir)) {
                    throw new IOException("Invalid floor plan id: " + f.getId());
                }
                String filePath = targetPath.toString();

                OutputStream stream = new FileOutputStream(filePath);
                stream.write(data);
                stream.close();

                File tempFile = new File(filePath);

                uploadFile(tempFile, (code, fileId) -> {
                    f.setFileId(fileId);
                    f.setImageBase64(null);
                    // The floor entry changes only after a successful upload. A failed upload
                    // leaves any existing entry as it was.
                    floorPlanList.put(f.getId(), new FloorPlanEntity(f, f.getBuildingId()));

                    FileUtils.deleteQuietly(tempFile);
                    startUploadImageQueue(onSuccess);
                }, () -> {
                    FileUtils.deleteQuietly(tempFile);
                    logger.error("Error on upload image file");
                    startUploadImageQueue(onSuccess);
                });

            } catch (Exception e) {
                logger.error("Can't to upload image");
                startUploadImageQueue(onSuccess);
            }

        } else {
            // The queue is cleared before the config upload, so a later update starts with an
            // empty queue.
            queueUploadImage = null;
            queueUploadImageIterator = null;
            uploadNewConfigToServer(onSuccess);
        }
    }

    /**
     * Returns the floors of one building, highest floor first. For example, floors 1, 3 and 2 come
     * back as 3, 2, 1.
     */
    public List<FloorPlanEntity> getFloorPlans(Integer buildingId) {
        return floorPlanList.values().stream()
                .filter(f -> f.getBuildingId().equals(buildingId))
                .sorted(Comparator.comparing(FloorPlanEntity::getFloor).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Writes getFloorPlansJSON to a fixed file, truncating it, and uploads it. On success it
     * clears the maps, stores the new id under "fplns", deletes the old config on the server and
     * runs onSuccess. The next check then sees an id that differs from the saved one and downloads
     * the config again.
     */
    private void uploadNewConfigToServer(Runnable onSuccess) {
        try {

            String filePath = String.format("%s/%s", MAP_TOOL_FLOOR_PLANS_DIRECTORY_PATH, "fplnsconfigupload.txt");
            // A null result from getFloorPlansJSON makes getBytes throw. The catch below only logs
            // it, so onSuccess never runs.
            byte[] strToBytes = getFloorPlansJSON().getBytes();
            Files.write(Paths.get(filePath), strToBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            File newConfig = new File(filePath);

            // Read before the upload while the repository still holds the old id, which is then
            // deleted on the server.
            String oldConfigId = floorPlansFileJSONRepository.getFileIdForServer();

            uploadFile(newConfig, (status, fileId) -> {

                buildingList.clear();
                buildingList = null;

                if (floorPlanList != null) floorPlanList.clear();
                floorPlanList = null;

                state.setValue(DownloadStat.REMOVED);
                Globals.SERVICE.getServerManager().putConfig("fplns", fileId);

                FileUtils.deleteQuietly(newConfig);

                // The outcome of deleting the old config is ignored.
                deleteFile(oldConfigId, (c, s) -> {
                }, s -> {
                });

                onSuccess.run();
            }, () -> {
                logger.error("Error on upload config fplns file");
                FileUtils.deleteQuietly(newConfig);
            });

        } catch (Exception e) {
            logger.error("Error save config file to upload");
        }
    }

    //------------ ENUMS -------

    public enum DownloadStat {
        /**
         * Initial value, before any update has run.
         */
        UNDEFINED,
        /**
         * The config JSON is being downloaded.
         */
        DOWNLOAD,
        /**
         * The config is in memory. The listener reacts by converting it and checking the images.
         */
        DOWNLOADED,
        /**
         * Set on a failed download, parse, conversion or cache write.
         */
        ERROR,
        /**
         * The cache was cleared, either by remove() or after a config upload.
         */
        REMOVED,
        /**
         * Floor image downloads are in progress.
         */
        TO_CHECK_IMAGE,
        /**
         * Every floor image is either downloaded or marked as an error.
         */
        READY
    }

}
