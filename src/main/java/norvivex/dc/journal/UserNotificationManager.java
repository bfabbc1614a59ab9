package norvivex.dc.journal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import norvivex.dc.common.Callback;
import norvivex.dc.common.Wrapper;

/**
 * Интерфейс через который отображаются различные оповещения для пользователя.
 */
public interface UserNotificationManager {

    /**
     * Отображение фатальной ошибки.
     *
     * @param shortDescription краткое описание
     * @param errorDescription подробное описание (причина)
     */
    void error(final String shortDescription, final String errorDescription);

    /**
     * Отображение фатальной ошибки.
     * Не содержит описания.
     *
     * @param shortDescription краткое описание
     */
    void error(final String shortDescription);

    /**
     * Отображение фатальной ошибки с расширенным описанием.
     *
     * @param title заголовок ошибки
     * @param contentText текст ошибки
     * @param expandableTitle заголовок расширенного описания
     * @param expandableText расширенное описание
     */
    void error(final String title, final String contentText, final String expandableTitle,
               final String expandableText);

    /**
     * Отображение предупредительного сообщения с расширенным описанием.
     *
     * @param title заголовок предупреждения
     * @param headerText текст предупреждения
     * @param expandableText расширенное описание
     */
    void warning(final String title, final String headerText, final String expandableText);

    /**
     * Отображение предупредительного сообщения.
     *
     * @param shortDescription краткое описание
     * @param warningDescription подробное описание
     * @param callback callback по закрытию окна
     */
    void warning(final String shortDescription, final String warningDescription, final Callback callback);

    /**
     * Отображение предупредительного сообщения.
     * Не содержит описания.
     *
     * @param shortDescription краткое описание
     * @param callback callback по закрытию окна
     */
    void warning(final String shortDescription, final Callback callback);

    /**
     * Отображение предупредительного сообщения.
     * Не содержит описания.
     *
     * @param shortDescription краткое описание
     */
    void warning(final String shortDescription);

    /**
     * Отображение предупредительного сообщения с расширенным описанием.
     *
     * @param shortDescription краткое описание
     * @param warningDescription подробное описание
     * @param exception ошибка (stack trace)
     */
    void warning(final String shortDescription, final String warningDescription, final Throwable exception);

    /**
     * Отображение предупредительного сообщения с расширенным описанием.
     * Не содержит описания.
     *
     * @param shortDescription краткое описание
     * @param exception ошибка (stack trace)
     */
    void warning(final String shortDescription, final Throwable exception);

    /**
     * Отображение информационного диалогового окна.
     *
     * @param title заголовок диалога
     * @param headerText описание (причина)
     * @param contentText содержимое диалогового окна
     */
    void showInformationDialog(final String title, final String headerText, final String contentText);

    /**
     * Отображение информационного диалогового окна с колбэком на нажатие любой кнопки.
     *
     * @param title заголовок диалога
     * @param headerText описание (причина)
     * @param contentText содержимое диалогового окна
     * @param callback колбэк на закрытие / нажатие любой кнопки
     */
    void showInformationDialog(final String title, final String headerText, final String contentText,
                               final Callback callback);

    /**
     * Отображение диалогового окна подтверждения.
     *
     * @param title заголовок диалога
     * @param header описание (причина)
     * @param contentText содержимое диалогового окна
     *
     * @return {@code true} - если нажата кнопка подтвердить, {@code false} - если нажата кнопка отмены
     */
    boolean showConfirmationDialog(final String title, final String header, final String contentText);

    /**
     * Отображение диалогового окна подтверждения с окном с возможностью блокировать взаимодействие с главным диалоговыс
     * окном приложения - {@code owner}
     *
     * @param title заголовок диалога
     * @param header описание (причина)
     * @param contentText содержимое диалогового окна
     * @param owner окно взаимодействие с которым блокируется
     *
     * @return {@code true} - если нажата кнопка подтвердить, {@code false} - если нажата кнопка отмены
     */
    boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                   final Stage owner);

    /**
     * Отображение диалогового окна подтверждения с прикреплённым к контенту диалога изображения.
     *
     * @param title заголовок диалога
     * @param header описание (причина)
     * @param contentText содержимое диалогового окна
     * @param contentImage изображение
     * @param resultText если не {@code null} - значение в указанном буфере будет изменено. (поле для ввода текста)
     * (текст будет получен из диалогового окна)
     *
     * @return {@code true} - если нажата кнопка подтвердить, {@code false} - если нажата кнопка отмены
     */
    boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                   final Image contentImage, final StringBuilder resultText);

    /**
     * Отображение диалогового окна подтверждения с колбэком на результат.
     *
     * @param title заголовок диалога
     * @param header описание (причина)
     * @param contentText содержимое диалогового окна
     * @param callback колбэк на результат подтверждения операции
     */
    void showAsyncConfirmationDialog(final String title, final String header, final String contentText,
                                     final Consumer<Boolean> callback);

    /**
     * Отображение информационного окна с чекбоксом и возможностью получить его настоящее состояние.
     *
     * @param title заголовок диалога
     * @param contentText содержимое диалогового окна
     * @param checkboxText текст на чекбоксе
     * @param checked текущее состояние (можно изменить)
     *
     * @return {@code true} - если нажата кнопка подтвердить, {@code false} - если нажата кнопка отмены
     */
    boolean showCheckboxDialog(final String title, final String contentText, final String checkboxText,
                               final AtomicBoolean checked);

    /**
     * Отображение ошибки с расширенным описанием.
     *
     * @param shortDescription основное описание ошибки (дополнительно)
     * @param exception ошибка (stack trace)
     */
    void error(final String shortDescription, final Throwable exception);

    /**
     * Отображение ошибки с расширенным описанием c кнопкой повторить.
     *
     * @param description основное описание ошибки (дополнительно)
     * @param onRetryButton действие для повторения при нажатии на кнопку
     */
    void errorWithRetryButton(final String description, final Runnable onRetryButton);

    /**
     * Отображение критической ошибки.
     *
     * @param exception ошибка
     */
    void error(final Throwable exception);

    /**
     * Отображение фатальной ошибки с полным описанием.
     *
     * @param shortDescription основное описание ошибки (дополнительно)
     * @param longDescription расширенное описание ошибки
     * @param exception ошибка (stack trace)
     */
    void error(final String shortDescription, final String longDescription, final Throwable exception);


    /**
     * Создание асинхронного диалога
     *
     * @param shortDescription основное описание ошибки (дополнительно)
     * @param errorDescription описание ошибки
     * @param alertType тип диалога (информационный, подтверждения, ошибка)
     * @param callback действие выполняемое после закрытия диалога
     *
     * @return объект-обертка для диалога
     */
    Wrapper<Alert> showAsyncDialog(final String shortDescription, final String errorDescription,
                                   final Alert.AlertType alertType, final Callback callback);

}
