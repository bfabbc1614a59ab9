/*
 * Pairs a fixed reason with optional server text and renders it for logs and for the user. The
 * user message comes from the plugin's resources, keyed by the reason.
 */
package norvivex.plugins.dguc.cross_server;

import java.util.Locale;

import norvivex.plugins.dguc.DGUCPlugin;

/**
 * Why a cross-server connection cannot be made, with the server's answer when there is one.
 */
public final class CrossConnectionReject {

    public enum Reason {PLUGIN_DISABLED, TRUNK_SERVICE_UNAVAILABLE, NO_LOCAL_TRUNK, TRUNK_LIST_FAILED}

    private final Reason reason;
    private final String detail;

    private CrossConnectionReject(Reason reason, String detail) {
        this.reason = reason;
        this.detail = detail;
    }

    public static CrossConnectionReject of(Reason reason) {
        return new CrossConnectionReject(reason, null);
    }

    public static CrossConnectionReject of(Reason reason, String detail) {
        return new CrossConnectionReject(reason, detail);
    }

    public Reason reason() {
        return reason;
    }

    public String logText() {
        // Example: NO_LOCAL_TRUNK with the detail "x" logs as "NO_LOCAL_TRUNK: x", and without a
        // detail it logs as just "NO_LOCAL_TRUNK".
        return detail == null ? reason.name() : reason.name() + ": " + detail;
    }

    public String userMessage() {
        // The key is "cross_reject_" plus the lower-cased reason, for example
        // cross_reject_trunk_list_failed. Locale.ROOT keeps the lower-casing independent of the
        // user's locale.
        return DGUCPlugin.getResourceByName("cross_reject_" + reason.name().toLowerCase(Locale.ROOT));
    }

    public String detail() {
        return detail != null ? detail : "";
    }
}
