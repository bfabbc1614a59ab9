package norvivex.dc.window.tls;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.security.tls.CertificatePin;
import norvivex.security.tls.NorvivexTls;
import norvivex.security.tls.TlsTrustException;
import norvivex.security.tls.TlsTrustFailure;

/**
 * Asks the operator whether a server certificate that failed verification may be
 * trusted, and tells the operator when policy refused such a connection outright.
 */
public final class TlsTrustDialog implements NorvivexTls.TlsTrustPrompt {

    private static final Logger logger = LoggerFactory.getLogger(TlsTrustDialog.class.getName());

    /**
     * How long a connection may wait for a person to answer before it gives up.
     */
    private static final long ANSWER_TIMEOUT_MINUTES = 5;

    /**
     * Installs this dialog as the TLS trust prompt.
     */
    public static void register() {

        NorvivexTls.setPrompt(new TlsTrustDialog());
    }

    /**
     * Asks the operator and waits for the answer; usually called off the UI thread.
     */
    @Override
    public boolean confirm(final TlsTrustException failure) {

        // This check must come first: posting to the UI thread and then blocking that same thread
        // on answer.get would wait for a task that can never run.
        if (Platform.isFxApplicationThread()) {
            // Already on the UI thread: the modal dialog can be shown directly.
            return ask(failure);
        }

        final CompletableFuture<Boolean> answer = new CompletableFuture<>();

        try {

            // Platform.runLater throws IllegalStateException when the JavaFX toolkit was never
            // started; that case is caught below.
            Platform.runLater(() -> {

                try {

                    answer.complete(ask(failure));
                }
                catch (final Throwable t) {

                    // The waiting thread still needs an answer; a broken dialog counts as a refusal.
                    logger.error("TLS trust dialog failed", t);
                    answer.complete(Boolean.FALSE);
                }
            });

            // Boolean.TRUE.equals keeps a null result from unboxing. Waiting longer than
            // ANSWER_TIMEOUT_MINUTES (5) ends in the Exception branch, which counts as a refusal.
            return Boolean.TRUE.equals(answer.get(ANSWER_TIMEOUT_MINUTES, TimeUnit.MINUTES));
        }
        catch (final IllegalStateException noToolkit) {

            // No JavaFX toolkit is running, so nobody can be asked.
            logger.warn("TLS: cannot ask about {}: no UI is running", failure.getHost());
            return false;
        }
        catch (final Exception e) {

            logger.warn("TLS: no answer about {} ({}); treating it as a refusal", failure.getHost(), e.toString());
            // Restores the interrupt flag that get cleared, so callers further up still see the
            // interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    /**
     * Tells the operator that a connection was refused because policy forbids exceptions.
     */
    @Override
    public void reportBlocked(final TlsTrustException failure) {

        if (Platform.isFxApplicationThread()) {

            explain(failure);
            return;
        }

        try {

            // Unlike confirm, nothing waits for this notice; the caller returns at once.
            Platform.runLater(() -> {

                try {

                    explain(failure);
                }
                catch (final Throwable t) {

                    // The connection is refused regardless; only the notice is lost.
                    logger.error("TLS blocked-connection notice failed", t);
                }
            });
        }
        catch (final IllegalStateException noToolkit) {

            // No JavaFX toolkit is running, so there is nobody to tell.
            logger.warn("TLS: {} refused by policy and no UI is running to say so", failure.getHost());
        }
    }

    /**
     * Shows the refusal notice, with the certificate details when there is a certificate.
     */
    private void explain(final TlsTrustException failure) {

        logger.warn("TLS: telling the operator {} was refused ({}) because policy forbids exceptions", failure.getHost(), failure.getFailure());

        final Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(Globals.mBundle.getString("tls_dialog_title"));
        // The header bundle string is a format whose placeholder takes the host name.
        alert.setHeaderText(String.format(Globals.mBundle.getString(headerKey(failure.getFailure())), failure.getHost()));
        alert.getDialogPane().setContent(new Label(Globals.mBundle.getString("tls_blocked_note")));

        final X509Certificate certificate = failure.getServerCertificate();

        // Without a certificate the notice has no expandable details.
        if (certificate != null) {

            alert.getDialogPane().setExpandableContent(details(failure, certificate));
        }

        decorate(alert);
        alert.showAndWait();
    }

    /**
     * Shows the trust question and returns whether the operator chose to connect.
     */
    private boolean ask(final TlsTrustException failure) {

        final X509Certificate certificate = failure.getServerCertificate();

        final Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(Globals.mBundle.getString("tls_dialog_title"));
        alert.setHeaderText(String.format(Globals.mBundle.getString(headerKey(failure.getFailure())), failure.getHost()));
        alert.getDialogPane().setContent(new Label(Globals.mBundle.getString("tls_accept_note")));
        // The certificate may be null here; the details then hold only the stored pin text, or
        // nothing.
        alert.getDialogPane().setExpandableContent(details(failure, certificate));
        alert.getDialogPane().setExpanded(true);

        // The refusing button is the default button so that a stray Enter does not trust the server.
        final ButtonType connect = new ButtonType(Globals.mBundle.getString("tls_connect_anyway"), ButtonBar.ButtonData.OK_DONE);
        final ButtonType refuse = new ButtonType(Globals.mBundle.getString("tls_do_not_connect"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(connect, refuse);
        ((Button) alert.getDialogPane().lookupButton(connect)).setDefaultButton(false);
        ((Button) alert.getDialogPane().lookupButton(refuse)).setDefaultButton(true);
        alert.getDialogPane().lookupButton(refuse).requestFocus();

        decorate(alert);

        final Optional<ButtonType> answer = alert.showAndWait();

        // Closing the window or choosing the refuse button both give false; only the connect
        // button trusts the server.
        final boolean accepted = answer.isPresent() && answer.get() == connect;

        // Every decision is logged.
        logger.warn("TLS: operator {} {} ({})", accepted ? "accepted" : "refused", failure.getHost(), failure.getFailure());

        return accepted;
    }

    /**
     * Bundle key of the header text that names the failure.
     */
    private static String headerKey(final TlsTrustFailure failure) {

        // Any value not listed, untrusted issuer included, falls back to the untrusted issuer
        // text.
        switch (failure) {

            case EXPIRED:
                return "tls_expired";
            case NOT_YET_VALID:
                return "tls_not_yet_valid";
            case HOSTNAME_MISMATCH:
                return "tls_hostname_mismatch";
            case PINNED_KEY_CHANGED:
                return "tls_pinned_key_changed";
            default:
                return "tls_untrusted_issuer";
        }
    }

    /**
     * The certificate in plain language, plus the previously accepted one if there is a stored pin.
     */
    private static TextArea details(final TlsTrustException failure, final X509Certificate certificate) {

        final DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, Globals.getLocale());
        final StringBuilder text = new StringBuilder(512);

        if (certificate != null) {

            text.append(String.format(
                    Globals.mBundle.getString("tls_details"),
                    certificate.getSubjectX500Principal().getName(),
                    certificate.getIssuerX500Principal().getName(),
                    dates.format(certificate.getNotAfter()),
                    CertificatePin.certificateFingerprint(certificate)));
        }

        final CertificatePin previous = failure.getStoredPin();

        if (previous != null) {

            text.append("\n\n").append(String.format(
                    Globals.mBundle.getString("tls_previously_accepted"),
                    previous.getSubject(),
                    dates.format(new Date(previous.getAcceptedAt()))
            ));
        }

        final TextArea area = new TextArea(text.toString());
        area.setEditable(false);
        area.setWrapText(false);
        // Nine rows fit the certificate details plus the previously accepted block; five fit the
        // certificate alone.
        area.setPrefRowCount(previous != null ? 9 : 5);

        return area;
    }

    /**
     * Applies the application theme, icon, modality and owner to the dialog.
     */
    private static void decorate(final Alert alert) {

        // A failure at any step skips the rest, so a missing icon or stylesheet also leaves the
        // dialog without modality and owner.
        try {

            alert.getDialogPane().getStylesheets().add(Globals.class.getResource("/css/NorvivexTheme.css").toExternalForm());

            final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(new Image(TlsTrustDialog.class.getResource("/img/ic_launcher.png").toString()));
            stage.setAlwaysOnTop(true);

            // initModality and initOwner only work before the dialog is shown, so decorate must
            // run before showAndWait.
            alert.initModality(Modality.APPLICATION_MODAL);

            // Without the main stage the dialog has no owner but stays always on top.
            if (Globals.APP != null && Globals.APP.getStage() != null) {

                alert.initOwner(Globals.APP.getStage());
            }
        }
        catch (final Exception e) {

            // The dialog still works without its styling.
            logger.warn("TLS trust dialog is unstyled: {}", e.getMessage());
        }
    }
}
