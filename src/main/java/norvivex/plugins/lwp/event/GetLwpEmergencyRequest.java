/*
 * Builds the whole URL once, in the constructor, from the restriction. onResponseReceived then
 * parses the answer and always calls the result callback, while onError only logs. A caller
 * waiting on the callback therefore hears nothing when no answer arrives, and the callback must be
 * set before the request runs.
 */
package norvivex.plugins.lwp.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.RestrictionUtil;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * Fetches the first page of emergency events, newest first. The page size comes from the
 * restriction's count condition and its other conditions go along as "filters". The answer is
 * {"events": [...]}; the callback gets the status code and the events (null unless 200).
 */
public class GetLwpEmergencyRequest extends Request {

  private static final Logger logger = LoggerFactory.getLogger(GetLwpEmergencyRequest.class.getName());
  private static final Gson gson = new GsonBuilder().create();

  private BiConsumer<Integer, List<EmergencyEvent>> resultCallback;

  public GetLwpEmergencyRequest(String host, int port, String token, Restriction<EmergencyEvent> restriction)
      throws UnsupportedEncodingException {
    // buildUrl is static because it runs inside the super call, before the object exists.
    super(Method.GET, buildUrl(host, port, restriction), token);
  }

  private static String buildUrl(String host, int port, Restriction<EmergencyEvent> restriction)
      throws UnsupportedEncodingException {
    String filters = RestrictionUtil.getJson(restriction);
    // An empty condition list serialises to "[]", and the filters parameter is then left out;
    // anything else is URL-encoded into it.
    filters = "[]".equals(filters) ? "" : "&filters=" + URLEncoder.encode(filters, "UTF-8");
    // Always asks for page 1 sorted by id descending, so only the newest per_page events come
    // back. With the default restriction's count of 100, that is the 100 newest.
    return String.format("%s:%d/actions/emergency/list?page=1&per_page=%d&sort_dir=desc&sort=id%s",
        host, port, RestrictionUtil.getPerPageValue(restriction), filters);
  }

  @Override
  protected void onBeforeSend() {
  }

  @Override
  protected void onError(String errorMessage) {
    logger.error("Emergency list request failed: {}", errorMessage);
  }

  @Override
  protected void onResponseReceived(HttpResponse httpResponse) {
    int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
    // Stays null for a non-200 status, a missing body, a body without "events" or a failed parse.
    // The callback still gets the status in each case.
    List<EmergencyEvent> events = null;
    if (httpStatusCode == 200 && httpResponse.getEntity() != null) {
      // try-with-resources closes the reader, and with it the entity's stream.
      try (Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8)) {
        JsonElement body = JsonParser.parseReader(reader);
        if (body.isJsonObject() && body.getAsJsonObject().has("events")) {
          // The anonymous TypeToken keeps the element type, so Gson builds EmergencyEvent objects
          // instead of maps.
          Type dataType = new TypeToken<List<EmergencyEvent>>() {
          }.getType();
          events = gson.fromJson(body.getAsJsonObject().get("events"), dataType);
        }
      } catch (Exception e) {
        logger.error(ExceptionUtils.buildStackTrace(e));
      }
    }
    resultCallback.accept(httpStatusCode, events);
  }

  public void setResultCallback(BiConsumer<Integer, List<EmergencyEvent>> resultCallback) {
    this.resultCallback = resultCallback;
  }
}
