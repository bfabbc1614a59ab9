/*
 * Provides two process-wide coroutine scopes, one on the JavaFX thread and one on the IO
 * dispatcher, each with its own SupervisorJob, and a single call that cancels both.
 */
package norvivex.kotlin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx

/**
 * Application-wide coroutine scopes. A failing job does not cancel its siblings; both scopes are
 * cancelled when the application stops.
 */
class KContext {
    /**
     * The scopes are companion values, so every caller shares the same two scopes.
     */
    companion object {
        /** Jobs that touch the UI, run on the JavaFX application thread. */
        val appFxScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx)

        /** Background jobs (server requests, disk). */
        val appBgScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * A cancelled scope cannot be restarted; anything launched in these scopes afterwards is
         * cancelled at once.
         */
        fun cancelation() {
            appFxScope.cancel()
            appBgScope.cancel()
        }
    }
}
