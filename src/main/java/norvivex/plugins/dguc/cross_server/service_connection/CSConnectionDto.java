/*
 * Defines the serializable connection record (id, name, priority and a list of points) as Gson
 * maps it, a nested point record, and a POST request that creates a connection. The caller sets
 * success and failure callbacks on the request. onBeforeSend serializes the record as the body.
 * onResponseReceived decodes the reply's "connection" object and passes it to the success
 * callback, and both it and onError report failures as text.
 */
package norvivex.plugins.dguc.cross_server.service_connection;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

public class CSConnectionDto implements Serializable {

    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("priority")
    private Integer priority;
    @SerializedName("points")
    private List<CSConnectionPointDto> points;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public List<CSConnectionPointDto> getPoints() {
        return points;
    }

    public void setPoints(List<CSConnectionPointDto> points) {
        this.points = points;
    }

    public static class CSConnectionPointDto {
        private Integer id;

        @JsonProperty("trunk_id")
        private Integer trunk_id;
        @JsonProperty("channel_id")
        private Integer channel_id;
        @JsonProperty("channel_name")
        private String channel_name;
        @JsonProperty("connection_id")
        private Integer connection_id;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getTrunkId() {
            return trunk_id;
        }

        public void setTrunkId(Integer trunk_id) {
            this.trunk_id = trunk_id;
        }

        public Integer getChannelId() {
            return channel_id;
        }

        public void setChannelId(Integer channelId) {
            this.channel_id = channelId;
        }

        public String getChannelName() {
            return channel_name;
        }

        public void setChannelName(String channel_name) {
            this.channel_name = channel_name;
        }

        public Integer getConnectionId() {
            return connection_id;
        }

        public void setConnectionId(Integer connection_id) {
            this.connection_id = connection_id;
        }
    }

    /**
     * Posts to the given base URL plus "/api/connector/connections", sending the token through the
     * Request base class.
     */
    public static class PostCSConnectionRequest extends Request {
        private static final Logger logger = LoggerFactory.getLogger(PostCSConnectionRequest.class.getName());

        /**
         * Default Gson, so null fields are left out of the body: a new connection with no id sends
         * no "id" key.
         */
        private static final Gson gson = new GsonBuilder().create();

        private final CSConnectionDto csConnectionDto;
        /**
         * Both callbacks start null and are set through the setters. The success path calls its
         * callback without a null check.
         */
        private Consumer<CSConnectionDto> successCallback;
        private Consumer<String> failureCallback;

        public PostCSConnectionRequest(String url, String token, CSConnectionDto csTrunk) {
            super(Method.POST, String.format("%s/api/connector/connections", url), token);
            this.csConnectionDto = csTrunk;
        }

        @Override
        protected void onResponseReceived(HttpResponse httpResponse) {
            try {
                int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
                // Only status 200 counts as success. The body must be a JSON object whose
                // "connection" member decodes into the record.
                if (httpStatusCode == 200) {

                    Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();

                    JsonObject trunkJsonObject = jsonObject.getAsJsonObject("connection");

                    Type dataType = new TypeToken<CSConnectionDto>() {
                    }.getType();
                    CSConnectionDto trunk = gson.fromJson(trunkJsonObject, dataType);
                    successCallback.accept(trunk);

                } else {

                    // For any other status the error body is logged and the user message carries
                    // the code and name, e.g. "Error to create (400), the communication X".
                    Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                    JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                    logger.error(jsonObject.getAsJsonObject().toString());
                    failureCallback.accept("Error to create (" + httpStatusCode + "), the communication " + csConnectionDto.getName());
                }
            } catch (Exception exception) {
                logger.error(ExceptionUtils.buildStackTrace(exception));

                // The catch also covers a bad body or a missing "connection" member; the failure
                // callback gets the exception's message.
                if (failureCallback != null)
                    failureCallback.accept(exception.getMessage());
            }
        }

        @Override
        protected void onBeforeSend() {
            // The "%s" format leaves the JSON unchanged; the body is set just before sending.
            String data = String.format("%s", gson.toJson(csConnectionDto));

            setData(data);
        }

        @Override
        protected void onError(String errorMessage) {
            if (failureCallback != null)
                failureCallback.accept("Error to create the communication " + csConnectionDto.getName());
        }

        public void setSuccessCallback(Consumer<CSConnectionDto> successCallback) {
            this.successCallback = successCallback;
        }

        public void setFailureCallback(Consumer<String> failureCallback) {
            this.failureCallback = failureCallback;
        }

    }
}
