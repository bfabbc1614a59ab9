package norvivex.plugins.dguc.cross_server.service_connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.service.request.Method;
import norvivex.service.request.Request;

/**
 * Класс для создания запроса на обновление {@link CSConnectionDto}.
 */
public class PutCSConnectionRequest extends Request {

    private final static Logger logger = LoggerFactory.getLogger(PutCSConnectionRequest.class.getName());
    private final static Gson gson = new GsonBuilder().create();

    private final CSConnectionDto csCommunication;
    private Consumer<CSConnectionDto> successCallback;
    private Consumer<String> failureCallback;

    /**
     * Конструктор
     *
     * @param url адрес, по которому нужно попытаться отправить запрос
     * @param token токен для аутентификации и авторизации
     * @param csTrunk данные о соединении, которые нужно обновить на удаленном сервере
     */
    public PutCSConnectionRequest(String url, String token, CSConnectionDto csTrunk) {
        super(Method.PUT, String.format("%s/api/connector/connections/%s", url, csTrunk.getId()), token);
        this.csCommunication = csTrunk;
    }

    /**
     * Переопределенный метод {@link Request#onResponseReceived(HttpResponse)}
     * Обработка ответа от сервера
     * @param httpResponse ответ от сервера
     */
    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 200 counts as success, so any other status takes the failure branch. The body
            // must be a JSON object whose "connection" field holds the updated connection.
            if (httpStatusCode == HttpStatus.SC_OK) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                JsonObject trunkJsonObject = jsonObject.getAsJsonObject("connection");
                Type dataType = new TypeToken<CSConnectionDto>() {}.getType();
                CSConnectionDto trunk = gson.fromJson(trunkJsonObject, dataType);
                // successCallback is not null-checked. If it is unset, the exception is caught
                // below and reported as a failure.
                successCallback.accept(trunk);
            } else {
                // The error body must also be a JSON object. If it isn't, parsing throws, and the
                // catch reports the exception message instead of the status code.
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
                JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                logger.error(jsonObject.getAsJsonObject().toString());
                failureCallback.accept("Error to update (" + httpStatusCode + "), communication " + csCommunication.getName());
            }
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            // The message passed on is the exception message, which may be null.
            if (failureCallback != null) {
                failureCallback.accept(exception.getMessage());
            }
        }
    }

    /**
     * Переопределенный метод {@link Request#onBeforeSend()}.
     * Преобразование данных перед отправкой на сервер.
     */
    @Override
    protected void onBeforeSend() {
        // The whole connection object is sent as the body, including its id.
        String data = String.format("%s", gson.toJson(this.csCommunication));
        this.setData(data);
    }

    /**
     * Переопределенный метод {@link Request#onError(String)}.
     * Метод вызывается когда результат от сервера не был получен.
     * @param errorMessage сообщение об ошибке (не используется)
     */
    @Override
    protected void onError(String errorMessage) {
        // The transport error text is not passed on; only the connection name is reported.
        if (failureCallback != null) {
            failureCallback.accept("Error to update communication " + csCommunication.getName());
        }
    }

    /**
     * Метод для установки обработчика, который будет выполнен в случае успешной операции.
     *
     * @param successCallback обработчик, который принимает в качестве аргумента
     *                        объект {@link CSConnectionDto}.
     */
    public void setSuccessCallback(Consumer<CSConnectionDto> successCallback) {
        this.successCallback = successCallback;
    }

    /**
     * Метод для установки обработчика, который будет выполнен в случае неудачной операции.
     *
     * @param failureCallback обработчик, который принимает в качестве аргумента
     *                        сообщение об ошибке (строку).
     */
    public void setFailureCallback(Consumer<String> failureCallback) {
        this.failureCallback = failureCallback;
    }

}
