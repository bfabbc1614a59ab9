/*
 * Shows user notifications as JavaFX dialogs by turning each UserNotificationManager call into a
 * call on one NotificationDialogFactory. Error, warning, information, async-confirmation and
 * async-dialog methods post their work with Platform.runLater, so they return at once from any
 * thread and the dialog appears later on the JavaFX thread. The confirmation and checkbox methods
 * call the factory directly and block until the user answers, so they must run on the JavaFX
 * application thread. Short overloads fill in null details, empty callbacks or resource-bundle
 * titles and delegate to the fuller ones.
 */
package norvivex.dc.journal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import norvivex.dc.common.Callback;
import norvivex.dc.common.Wrapper;
import norvivex.dc.journal.dialogs.NotificationDialogFactory;

/**
 * Стандартная (на JavaFx) реализация {@link UserNotificationManager}, которая отображает уведомления пользователю.
 */
public class StandardUserNotificationManger implements UserNotificationManager {

    /**
     * One factory serves every dialog; it holds no per-dialog state, so dialogs queued together do
     * not interfere.
     */
    private final NotificationDialogFactory dialogFactory = new NotificationDialogFactory();

    @Override
    public void error(final String shortDescription, final String errorDescription) {
        Platform.runLater(
                () -> dialogFactory.showErrorDialog(JournalGlobals.RESOURCE_BUNDLE.getString("error"), shortDescription,
                                                    errorDescription));
    }

    @Override
    public void error(final String shortDescription) {
        // The cast selects the two-String overload; a bare null would also match error(String,
        // Throwable) and not compile.
        error(shortDescription, (String)null);
    }

    @Override
    public void errorWithRetryButton(final String description, final Runnable onRetryButton) {
        // The description becomes the header and the content stays null; without a retry action
        // the factory keeps the default buttons.
        Platform.runLater(
                () -> dialogFactory.showErrorDialogWithRetryButton(JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                                                                   description, null, onRetryButton));
    }

    @Override
    public void error(final String title, final String contentText, final String expandableTitle,
                      final String expandableText) {
        // Unlike most overloads, the caller's own title is used instead of the bundle's error
        // title.
        Platform.runLater(() -> dialogFactory.showExpandableDialog(title, contentText, expandableTitle, expandableText,
                                                                   Alert.AlertType.ERROR));
    }

    @Override
    public void warning(final String title, final String headerText, final String expandableText) {
        Platform.runLater(() -> dialogFactory.showExpandableDialog(title, headerText, expandableText,
                                                                   Alert.AlertType.WARNING));
    }


    @Override
    public void warning(final String shortDescription, final String warningDescription, final Callback callback) {
        Platform.runLater(
                () -> dialogFactory.showWarningDialog(JournalGlobals.RESOURCE_BUNDLE.getString("warning"),
                                                      shortDescription, warningDescription, callback));
    }

    @Override
    public void warning(final String shortDescription, final Callback callback) {
        warning(shortDescription, null, callback);
    }

    @Override
    public void warning(final String shortDescription) {
        // A no-op callback means nothing runs when the dialog closes.
        warning(shortDescription, null, () -> {});
    }

    @Override
    public void warning(final String shortDescription, final String warningDescription, final Throwable exception) {
        // The exception's stack trace is placed in the dialog's expandable area.
        Platform.runLater(
                () -> dialogFactory.showWarningExceptionDialog(JournalGlobals.RESOURCE_BUNDLE.getString("warning"),
                                                               shortDescription, warningDescription, exception));
    }

    @Override
    public void warning(final String shortDescription, final Throwable exception) {
        warning(shortDescription, null, exception);
    }

    @Override
    public void showInformationDialog(final String title, final String headerText, final String contentText) {
        // A null callback is skipped by the factory, so closing the dialog triggers nothing.
        showInformationDialog(title, headerText, contentText, null);
    }

    @Override
    public void showInformationDialog(final String title, final String headerText, final String contentText,
                                      final Callback callback) {
        Platform.runLater(() -> dialogFactory.showInformationDialog(title, headerText, contentText, callback));
    }

    @Override
    public boolean showConfirmationDialog(final String title, final String header, final String contentText) {
        // A null owner makes the factory attach the dialog to the application's main stage.
        return showConfirmationDialog(title, header, contentText, null);
    }

    @Override
    public boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                          final Stage owner) {
        return dialogFactory.showConfirmationDialog(title, header, contentText, owner);
    }

    @Override
    public boolean showConfirmationDialog(final String title, final String header, final String contentText,
                                          final Image contentImage, final StringBuilder resultText) {
        // resultText receives the typed comment only when contentImage is non-null, because the
        // text field is built only together with the image.
        return dialogFactory.showConfirmationDialog(title, header, contentText, contentImage, resultText, null);
    }

    @Override
    public void showAsyncConfirmationDialog(final String title, final String header, final String contentText,
                                            final Consumer<Boolean> callback) {
        // The callback gets true only if the pressed button is the YES one; any other close gives
        // false.
        Platform.runLater(
                () -> dialogFactory.showAsyncConfirmationDialog(title, header, contentText, callback));
    }
    
    @Override
    public boolean showCheckboxDialog(final String title, final String contentText, final String checkboxText,
                                      final AtomicBoolean checked) {
        // After the dialog closes, checked holds the checkbox state the user left.
        return dialogFactory.showCheckboxDialog(title, contentText, checkboxText, checked);
    }

    @Override
    public void error(final String shortDescription, final Throwable exception) {
        error(shortDescription, null, exception);
    }

    @Override
    public void error(final Throwable exception) {
        // Both texts come from the bundle, so the dialog shows the error title, the
        // "unexpected_error" text and the trace.
        error(
                JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                JournalGlobals.RESOURCE_BUNDLE.getString("unexpected_error"),
                exception
             );
    }

    @Override
    public void error(final String shortDescription, final String longDescription, final Throwable exception) {
        // showDialog picks the layout on the JavaFX thread from whether exception is null.
        Platform.runLater(() -> showDialog(shortDescription, longDescription, exception));
    }

    @Override
    public Wrapper<Alert> showAsyncDialog(final String shortDescription, final String errorDescription,
                                          final Alert.AlertType alertType, final Callback callback) {
        // The wrapper is returned empty and filled only once the queued runnable runs, so callers
        // reading it right away may find no Alert.
        final var alertWrapper = new Wrapper<Alert>();
        Platform.runLater(() ->
            alertWrapper.set(dialogFactory.showDialogAsync(JournalGlobals.RESOURCE_BUNDLE.getString("error"),
                                                           shortDescription, errorDescription, alertType, callback)));
        return alertWrapper;
    }

    private void showDialog(final String shortDescription, final String longDescription, final Throwable exception) {
        // With no exception there is no trace, so a plain error dialog shows the two descriptions.
        if (exception == null) {
            dialogFactory.showErrorDialog(JournalGlobals.RESOURCE_BUNDLE.getString("error"), shortDescription,
                                   longDescription);
        } else {
            dialogFactory.showErrorExceptionDialog(shortDescription, longDescription, exception);
        }
    }
}
