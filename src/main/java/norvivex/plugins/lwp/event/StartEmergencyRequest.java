/*
 * The caller sets the event and the result callback, then runs the request. The body is built in
 * onBeforeSend, so whatever event is set when sending starts is the one posted. A non-blank device
 * id goes along as the "imei" header, and onError only logs and never calls the callback.
 */
package norvivex.plugins.lwp.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * Posts the event wrapped as {"event": ...} to the start endpoint. The server answers {"id": n}
 * with the id of the new emergency; the callback gets the status code and that id (null when the
 * answer has none).
 */
public class StartEmergencyRequest extends Request {

  private static final Logger logger = LoggerFactory.getLogger(StartEmergencyRequest.class.getName());
  private static final Gson gson = new GsonBuilder().create();

  /**
   * Fixed at construction; a null, empty or whitespace value means no header is sent.
   */
  private final String deviceId;
  private BiConsumer<Integer, Integer> resultCallback;
  private EmergencyEvent event;

  public StartEmergencyRequest(String host, int port, String token, String deviceId) {
    super(Method.POST, String.format("%s:%d/actions/emergency/start", host, port), token);
    this.deviceId = deviceId;
  }

  @Override
  protected void onBeforeSend() {
    Map<String, EmergencyEvent> data = new HashMap<>();
    data.put("event", event);
    // Built here rather than in the constructor because the event is set later through setEvent.
    setData(gson.toJson(data));

    if (StringUtils.isNotBlank(deviceId)) {
      addHeaders(Collections.singletonMap("imei", deviceId));
    }
  }

  @Override
  protected void onError(String errorMessage) {
    logger.error("Start emergency request failed: {}", errorMessage);
  }

  @Override
  protected void onResponseReceived(HttpResponse httpResponse) {
    int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
    // Stays null for a non-200 status, a missing body, a non-object body, an absent or JSON-null
    // id, or a failed parse.
    Integer emergencyId = null;
    if (httpStatusCode == 200 && httpResponse.getEntity() != null) {
      try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
        JsonElement body = JsonParser.parseReader(reader);
        if (body.isJsonObject()) {
          JsonObject object = body.getAsJsonObject();
          if (object.has("id") && !object.get("id").isJsonNull()) {
            // getAsInt accepts a number or a numeric string such as "12". A value like "abc"
            // throws, is logged below and leaves the id null.
            emergencyId = object.get("id").getAsInt();
          }
        }
      } catch (Exception e) {
        logger.error(ExceptionUtils.buildStackTrace(e));
      }
    }
    // Called for every answer, so the callback must be set before the request runs.
    resultCallback.accept(httpStatusCode, emergencyId);
  }

  public void setResultCallback(BiConsumer<Integer, Integer> resultCallback) {
    this.resultCallback = resultCallback;
  }

  public void setEvent(EmergencyEvent event) {
    this.event = event;
  }
}
