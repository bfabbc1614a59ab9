/*
 * POSTs an emergency event to the server's actions/emergency/stop path and passes the response's
 * HTTP status code to a callback. The event and the callback are expected to be set before
 * sending: onBeforeSend serializes the event, and onResponseReceived calls the callback.
 */
package norvivex.plugins.lwp.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;

import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class StopEmergencyRequest extends Request {

  private static final Gson gson;

  static {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gson = gsonBuilder.create();
  }

  private final String deviceId;
  private Consumer<Integer> resultCallback;
  private EmergencyEvent event;

  public StopEmergencyRequest(String host, int port, String token, String deviceId) {
    super(Method.POST, String.format("%s:%d/actions/emergency/stop", host, port), token);
    this.deviceId = deviceId;
  }

  @Override
  protected void onBeforeSend() {
    // Wraps the event under an "event" key, giving a body like {"event":{...}}.
    Map<String, EmergencyEvent> data = new HashMap<>();
    data.put("event", event);
    String json = gson.toJson(data);
    setData(json);

    // The device id goes out as an imei header, and only when it is not blank.
    if (StringUtils.isNotBlank(deviceId)) {
      addHeaders(Collections.singletonMap("imei", deviceId));
    }
  }

  @Override
  protected void onError(String errorMessage) {

  }

  @Override
  protected void onResponseReceived(HttpResponse httpResponse) {
    int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
    // Only the status code is passed on; the response body is not read.
    resultCallback.accept(httpStatusCode);
  }

  public void setResultCallback(Consumer<Integer> resultCallback) {
    this.resultCallback = resultCallback;
  }

  public void setEvent(EmergencyEvent event) {
    this.event = event;
  }

}
