package norvivex.dc.journal.dialogs;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.jetbrains.annotations.Nullable;

import norvivex.Globals;
import norvivex.dc.common.Callback;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.journal.JournalGlobals;

/**
 * Фабрика по созданию различных диалоговых окон.
 */
public class NotificationDialogFactory {

    /**
     * Создаёт диалоговое окно ошибки.
     *
     * @param title заголовок диалогового окна
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     * @param onRetryButton действие по кнопке повтора (если {@code null} - кнопка не отображается)
     */
    public void showErrorDialogWithRetryButton(final String title,
                                               @Nullable final String headerText,
                                               final String contentText,
                                               final Runnable onRetryButton) {

        final var alert = createAlert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        // Without a retry action, the default buttons of an ERROR alert stay in place.
        if (onRetryButton != null) {
            // The retry action is keyed to ButtonData.YES further down, so this data value and
            // that check must stay in step.
            final var buttonTypeRetry = new ButtonType(Globals.mBundle.getString("retry"), ButtonBar.ButtonData.YES);
            final var buttonTypeClose = new ButtonType(Globals.mBundle.getString("ok"),
                                                       ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().clear();
            alert.getButtonTypes().setAll(buttonTypeRetry, buttonTypeClose);
        }

        // showAndWait blocks until the dialog closes. This method therefore has to run on the
        // JavaFX application thread.
        final var result = alert.showAndWait();
        if (result != null && result.get() != null && onRetryButton != null) {
            if (result.get().getButtonData() == ButtonBar.ButtonData.YES) {
                // The retry runs synchronously after the dialog has closed, and only for the YES
                // button. The close button, or closing the window, does nothing.
                onRetryButton.run();
            }
        }
    }

    /**
     * Создаёт диалоговое окно ошибки.
     *
     * @param title заголовок диалогового окна
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     */
    public void showErrorDialog(final String title, @Nullable final String headerText, final String contentText) {
        // The empty callback means nothing runs after the dialog closes.
        showSimpleDialog(title, headerText, contentText, Alert.AlertType.ERROR, () -> {});
    }

    /**
     * Создаёт диалоговое окно предупреждения.
     *
     * @param title заголовок диалогового окна
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание предупреждения (дополнительно)
     * @param callback метод переднаваемый в диалоговое окно, который выполняется при закрытии диалога
     */
    public void showWarningDialog(final String title, @Nullable final String headerText, final String contentText,
                                  final Callback callback) {
        showSimpleDialog(title, headerText, contentText, Alert.AlertType.WARNING, callback);
    }

    /**
     * Отображение информационного диалогового окна.
     *
     * @param title заголовок диалогового окна
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText содержимое диалогового окна
     */
    public void showInformationDialog(final String title, @Nullable final String headerText, final String contentText) {
        showInformationDialog(title, headerText, contentText, () -> {});
    }

    /**
     * Отображение информационного диалогового окна с колбэком на нажатие любой кнопки.
     *
     * @param title заголовок диалога
     * @param headerText описание (причина)
     * @param contentText содержимое диалогового окна
     * @param callback колбэк на закрытие / нажатие любой кнопки
     */
    public void showInformationDialog(final String title, @Nullable final String headerText, final String contentText,
                                      final Callback callback) {
        showSimpleDialog(title, headerText, contentText, Alert.AlertType.INFORMATION, callback);
    }

    public boolean showConfirmationDialog(final String title, final String header, final String contentText) {
        return showConfirmationDialog(title, header, contentText, null, null, null);
    }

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
    public boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                          final Stage owner) {
        return showConfirmationDialog(title, header, contentText, null, null, owner);
    }

    public boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                          final Image contentImage, final StringBuilder resultText, final Stage owner) {

        final var alert = createAlert(Alert.AlertType.CONFIRMATION, owner);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(contentText);

        TextField answerText = null;
        if (contentImage != null) {
            double w, h;
            // Example: a 1600x900 image on a 1920-wide visual area gives w = 640 and h =
            // 900/1600*640 = 360. A 600x1200 image on a 1080-high area gives h = 540 and w = 270.
            // Square images take the vertical branch.
            if (contentImage.getWidth() > contentImage.getHeight()) { // горизонтальная
                w = Screen.getPrimary().getVisualBounds().getWidth() / 3;
                h = (contentImage.getHeight() / contentImage.getWidth()) * w;
            } else { // вертикальная
                h = Screen.getPrimary().getVisualBounds().getHeight() / 2;
                w = (contentImage.getWidth() / contentImage.getHeight()) * h;
            }
            final var imageView = new WrappedImageView(contentImage, w, h);
            imageView.setPreserveRatio(true);
            final var pane = new AnchorPane(imageView);
            // This leaves a 5px margin left, right and below the image, and none above it.
            AnchorPane.setLeftAnchor(imageView, 5d);
            AnchorPane.setRightAnchor(imageView, 5d);
            AnchorPane.setTopAnchor(imageView, 0d);
            AnchorPane.setBottomAnchor(imageView, 5d);
            final var borderPane = new BorderPane(pane);
            // The comment field exists only when an image is given. With no image, resultText is
            // never touched.
            if (resultText != null) {
                answerText = new TextField();
                final var textLabel = new Label(Globals.mBundle.getString("text_comment"));
                textLabel.setPadding(new Insets(7, 7, 0, 0));
                final var textPane = new BorderPane(answerText);
                textPane.setLeft(textLabel);
                borderPane.setBottom(textPane);
            }
            // The image is placed in the expandable area and expanded at once, so it is visible
            // without the user opening it.
            alert.getDialogPane().setExpandableContent(borderPane);
            alert.getDialogPane().setExpanded(true);
        }

        // The YES button data is what the return value tests. The button labels can change freely,
        // but the data must not.
        final var buttonTypeYes = new ButtonType(Globals.mBundle.getString("button_text_yes"), ButtonBar.ButtonData.YES);
        final var buttonTypeNo = new ButtonType(Globals.mBundle.getString("button_text_no"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().clear();
        alert.getButtonTypes().setAll(buttonTypeNo, buttonTypeYes);

        final var result = alert.showAndWait();
        // The text is appended to whatever resultText already held. This happens whichever button
        // closed the dialog.
        if (resultText != null && answerText != null) {
            resultText.append(answerText.getText());
        }
        // Closing the dialog without a button press yields an empty result and counts as No.
        return result.isPresent() && result.get().getButtonData().equals(ButtonBar.ButtonData.YES);
    }

    public boolean showCheckboxDialog(final String title, final String contentText, final String checkboxText,
                                      final AtomicBoolean checked) {
        // A plain Dialog is used here rather than createAlert, so the stylesheet, icon, modality
        // and owner are repeated below. It gets no SVG graphic, and its owner is always the main
        // stage.
        final var dialog = new Dialog<ButtonType>();
        dialog.setTitle(title);
        dialog.setHeaderText(contentText);

        final var buttonSet = dialog.getDialogPane().getButtonTypes();
        buttonSet.addAll(ButtonType.OK, ButtonType.CANCEL);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.getStylesheets().add(Globals.class.getResource("/css/NorvivexTheme.css").toExternalForm());

        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/img/ic_launcher.png").toString()));

        stage.setAlwaysOnTop(true);
        // Modality and owner must be set before showAndWait. JavaFX rejects them once the dialog
        // is showing.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(Globals.APP.getStage());

        final var checkbox = new CheckBox();
        checkbox.setText(checkboxText);
        // The dialog starts from the caller's current value.
        checkbox.setSelected(checked.get());

        final var grid = new GridPane();
        grid.add(checkbox, 0, 0);
        dialog.getDialogPane().setContent(grid);

        final Optional<ButtonType> result = dialog.showAndWait();
        // The state is written back whichever button closed the dialog, so a change is kept even
        // on Cancel.
        checked.set(checkbox.isSelected());

        //noinspection OptionalGetWithoutIsPresent
        return result.get() == ButtonType.OK;
    }

    /**
     * Отображается диалоговое окно с {@code exception} под кнопкой раскрытия.
     *
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     * @param exception ошибка {@code Throwable} (отображается stack trace)
     */
    public void showErrorExceptionDialog(@Nullable final String headerText, final String contentText,
                                         final Throwable exception) {
        // The title defaults to the localized "error" text.
        showErrorExceptionDialog(JournalGlobals.RESOURCE_BUNDLE.getString("error"), headerText, contentText, exception);
    }

    /**
     * Отображается диалоговое окно с {@code exception} под кнопкой раскрытия.
     *
     * @param title заголовок диалога
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     * @param exception ошибка {@code Throwable} (отображается stack trace)
     */
    public void showErrorExceptionDialog(final String title, @Nullable final String headerText,
                                         final String contentText, final Throwable exception) {
        showExceptionDialog(title, headerText, contentText, exception, Alert.AlertType.ERROR);
    }

    /**
     * Отображается диалоговое окно с {@code exception} под кнопкой раскрытия.
     *
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     * @param exception ошибка {@code Throwable} (отображается stack trace)
     */
    public void showWarningExceptionDialog(@Nullable final String headerText, final String contentText,
                                           final Throwable exception) {
        // The title defaults to the localized "warning" text.
        showWarningExceptionDialog(JournalGlobals.RESOURCE_BUNDLE.getString("warning"), headerText, contentText,
                                   exception);
    }

    /**
     * Отображается диалоговое окно с {@code exception} под кнопкой раскрытия.
     *
     * @param title заголовок диалога
     * @param headerText контекстное описание (зачастую причина)
     * @param contentText основное описание ошибки (дополнительно)
     * @param exception ошибка {@code Throwable} (отображается stack trace)
     */
    public void showWarningExceptionDialog(final String title, @Nullable final String headerText,
                                           final String contentText, final Throwable exception) {
        showExceptionDialog(title, headerText, contentText, exception, Alert.AlertType.WARNING);
    }

    /**
     * Отображение диалога с расширенным описанием
     *
     * @param title             заголовок ошибки
     * @param headerText        текст ошибки
     * @param expandableText    расширенное описание
     * @param alertType         тип диалога (ошибка, информационный, предупредительный)
     */
    public void showExpandableDialog(final String title, final String headerText, final String expandableText,
                                     final Alert.AlertType alertType) {
        final var alert = createAlert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        // Only the header is set here. The text goes into the collapsed expandable area.
        alert.getDialogPane().setExpandableContent(createExpandableView(expandableText));

        alert.showAndWait();
    }

    /**
     * Отображение диалога с расширенным описанием
     *
     * @param title             заголовок ошибки
     * @param contentText       текст ошибки
     * @param expandableTitle   заголовок расширенного описания
     * @param expandableText    расширенное описание
     * @param alertType         тип диалога (ошибка, информационный, предупредительный)
     */
    public void showExpandableDialog(final String title, final String contentText, final String expandableTitle,
                                     final String expandableText, final Alert.AlertType alertType) {
        final var alert = createAlert(alertType);
        alert.setTitle(title);
        alert.setContentText(contentText);
        alert.getDialogPane().setExpandableContent(createExpandableView(expandableTitle, expandableText));

        alert.showAndWait();
    }

    /**
     * Отображение диалогового окна с расширенным описанием
     *
     * @param title заголовок диалога
     * @param headerText текст ошибки
     * @param contentText основная причина ошибки
     * @param exception ошибка (отображается stack trace)
     * @param alertType тип диалога (ошибка, информационный, предупредительный)
     */
    private void showExceptionDialog(final String title, @Nullable final String headerText, final String contentText,
                                     final Throwable exception, final Alert.AlertType alertType) {
        final var alert = createAlert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        // The stack trace goes into the collapsed expandable area under the content text.
        alert.getDialogPane().setExpandableContent(createExceptionTraceView(exception));

        alert.showAndWait();
    }

    /**
     * Создание диалога - {@link Alert} указанного типа.
     *
     * @param alertType тип диалога
     *
     * @return созданный диалог
     */
    private Alert createAlert(final Alert.AlertType alertType) {
        return createAlert(alertType, null);
    }

    /**
     * Создание диалога - {@link Alert} указанного типа.
     *
     * @param alertType тип диалога
     * @param owner окно {@code stage} с которым блокируется взаимодействие {@code createdAlert}
     *
     * @return созданный диалог
     */
    private Alert createAlert(final Alert.AlertType alertType, final Stage owner) {
        final var result = new Alert(alertType);

        DialogPane dialogPane = result.getDialogPane();
        dialogPane.getStylesheets().add(Globals.class.getResource("/css/NorvivexTheme.css").toExternalForm());

        // The dialog's window exists and is a Stage as soon as the Dialog is constructed. This
        // lets the icon and always-on-top be set before showing.
        Stage stage = (Stage) result.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/img/ic_launcher.png").toString()));

        stage.setAlwaysOnTop(true);
        // Modality and owner must be set before the dialog is first shown. JavaFX rejects them
        // afterwards.
        result.initModality(Modality.APPLICATION_MODAL);

        // A null owner falls back to the application's main stage, so every alert is owned by some
        // window.
        if (owner == null) {
            result.initOwner(Globals.APP.getStage());
        } else {
            result.initOwner(owner);
        }

        /*
            придется задавать код всех используемых иконок в формате SVGPath - посмотреть примеры в
            Globals.SVG_BUNDLE
         */
        SVGPath icon = new SVGPath();
        SVGPath background = new SVGPath();

        // Every branch below must assign all three values. Java's definite assignment rules reject
        // a new branch that leaves one unset.
        String backgroundColor;
        int width;
        int height;

        // не самое красивое решение (лучше бы если бы был полиморфизм)
        if (alertType == Alert.AlertType.ERROR) {
            icon.setContent(Globals.SVG_BUNDLE.getString("errorIcon"));
            background.setContent(Globals.SVG_BUNDLE.getString("circleBackground"));
            // The trailing semicolon is part of the value because it is appended directly into the
            // inline style below.
            backgroundColor = "#e41d1a;";
            width = 40;
            height = 40;
        } else if (alertType == Alert.AlertType.WARNING) {
            icon.setContent(Globals.SVG_BUNDLE.getString("exclamationIcon"));
            background.setContent(Globals.SVG_BUNDLE.getString("triangleBackground"));
            backgroundColor = "#ffa200;";
            width = 40;
            // The warning triangle is 40x35, while every circle variant is 40x40.
            height = 35;
        } else if (alertType == Alert.AlertType.CONFIRMATION) {
            icon.setContent(Globals.SVG_BUNDLE.getString("confirmationIcon"));
            background.setContent(Globals.SVG_BUNDLE.getString("circleBackground"));
            // "-green_2" is a JavaFX looked-up color. It resolves only through the theme
            // stylesheet added above, so that stylesheet must be attached to this dialog pane.
            backgroundColor = "-green_2;";
            width = 40;
            height = 40;
        } else {
            icon.setContent(Globals.SVG_BUNDLE.getString("infoIcon"));
            background.setContent(Globals.SVG_BUNDLE.getString("circleBackground"));
            backgroundColor = "-green_2;";
            width = 40;
            height = 40;
        }

        // задняя подграфика
        Region backgroundRegion = new Region();
        backgroundRegion.setShape(background);
        // Pref, min and max are all set to the same size so layout cannot stretch or shrink the
        // shape.
        backgroundRegion.setPrefSize(width, height);
        backgroundRegion.setMinSize(width, height);
        backgroundRegion.setMaxSize(width, height);
        backgroundRegion.setStyle("-fx-background-color: " + backgroundColor); // задается цвет заднего фона

        // сам символ подграфика
        Region iconRegion = new Region();
        iconRegion.setShape(icon);
        iconRegion.setPrefSize(width, height);
        iconRegion.setMinSize(width, height);
        iconRegion.setMaxSize(width, height);
        // The symbol is painted white on top of the colored background shape.
        iconRegion.setStyle("-fx-background-color: white;"); // закрашиваем цветом

        // StackPane рисует в последовательно что передавали в параметры
        result.getDialogPane().setGraphic(new StackPane(backgroundRegion, iconRegion));

        return result;
    }

    private void showSimpleDialog(final String title, @Nullable final String headerText, final String contentText,
                                  final Alert.AlertType alertType, final Callback callback) {
        // The owner is the application's main stage, via createAlert.
        final var alert = createAlert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);

        // The callback runs only after the dialog has closed, on the same thread. A null callback
        // is skipped.
        alert.showAndWait();
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Создание асинхронного диалога
     *
     * @param title заголовок диалога
     * @param headerText основное описание ошибки (дополнительно)
     * @param contentText описание ошибки
     * @param alertType тип диалога (информационный, подтверждения, ошибка)
     * @param callback действие выполняемое после закрытия диалога
     *
     * @return диалог
     */
    public Alert showDialogAsync(final String title, @Nullable final String headerText, final String contentText,
            final Alert.AlertType alertType, final Callback callback) {
        final var alert = createAlert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);

        ((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);

        // The handler fires on any close request, so the callback runs whichever button was
        // pressed.
        alert.setOnCloseRequest(event -> {
            if (callback != null) {
                callback.call();
            }
        });
        // show() returns at once. The alert is returned while still open so the caller can close
        // or inspect it.
        alert.show();

        return alert;
    }

    private GridPane createExceptionTraceView(final Throwable exception) {
        final var titleText = JournalGlobals.RESOURCE_BUNDLE.getString("error_stack_trace_was");
        // The text area shows the trace as produced by ExceptionUtils.
        final var exceptionText = ExceptionUtils.buildStackTrace(exception);
        return createExpandableView(titleText, exceptionText);
    }

    /**
     * Создание расширенного описания для {@code dialog}.
     *
     * @param text содержимое расширенного описания
     *
     * @return расширенное описание
     */
    private GridPane createExpandableView(final String text) {
        // The text is read-only and wrapped. It grows in both directions to fill the expandable
        // area.
        final var textArea = new TextArea(text);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        final var content = new GridPane();
        content.setMaxWidth(Double.MAX_VALUE);
        content.add(textArea, 0, 0);
        return content;
    }

    /**
     * Создание расширенного описания для {@code dialog}.
     *
     * @param title наименование расширенного описания
     * @param text содержимое расширенного описания
     *
     * @return расширенное описание
     */
    private GridPane createExpandableView(final String title, final String text) {
        final var label = new Label(title);

        final var textArea = new TextArea(text);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        final var content = new GridPane();
        content.setMaxWidth(Double.MAX_VALUE);
        // The label is on row 0 and the text area on row 1, so the title sits above the text.
        content.add(label, 0, 0);
        content.add(textArea, 0, 1);
        return content;
    }

    public void showAsyncConfirmationDialog(final String title, final String header, final String contentText,
                                            final Consumer<Boolean> callback) {
        final var alert = createAlert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(contentText);

        final var buttonTypeYes = new ButtonType(Globals.mBundle.getString("button_text_yes"), ButtonBar.ButtonData.YES);
        final var buttonTypeNo = new ButtonType(Globals.mBundle.getString("button_text_no"), ButtonBar.ButtonData.NO);
        alert.getButtonTypes().clear();
        alert.getButtonTypes().setAll(buttonTypeNo, buttonTypeYes);

        // The result is already set by the pressed button when the close request fires. Only YES
        // gives true; any other button gives false.
        alert.setOnCloseRequest(event -> {
            final ButtonType result = alert.getResult();
            if (result.getButtonData().equals(ButtonBar.ButtonData.YES)) {
                callback.accept(true);
            } else {
                callback.accept(false);
            }
        });
        // show() does not block. This method returns before the user answers.
        alert.show();
    }

}
