/*
 * Base class for fragments: each fragment is a CoroutineScope whose single SupervisorJob parents
 * both its JavaFX-thread coroutines and its IO-dispatcher bgScope, so onDestroy ends all of them.
 * transactionalRefill runs a load-then-apply sequence and afterwards gives back any subscription
 * the apply step left out. FragmentParameters stores named values in FragmentSettings under a key
 * prefix.
 */
package norvivex.kotlin.ui.base.fragments

import javafx.scene.Node
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.javafx.JavaFx
import norvivex.dc.core.NorvivexDC
import norvivex.kotlin.ui.base.interfaces.IFragment
import norvivex.settings.Settings

/**
 * Base of the fragments. A fragment is a CoroutineScope on the JavaFX thread; its background work
 * runs on bgDispatcher, or one job at a time on bgSingleDispatcher. All jobs end in onDestroy.
 *
 * @param C the controller of the fragment's view
 * @param I the interface under which the host sees the fragment
 */
abstract class BaseFragment<C, I : IFragment> : IFragment, CoroutineScope {

    /**
     * As a supervisor, this job keeps one child's failure from cancelling the other children or
     * the fragment.
     */
    private val job = SupervisorJob()

    /**
     * Coroutines launched on the fragment itself run on the JavaFX thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.JavaFx

    protected val bgDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** Background jobs launched on it run one after the other, never at the same time. */
    protected val bgSingleDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Sharing the fragment's job makes the bgScope coroutines its children, so onDestroy cancels
     * them too.
     */
    protected val bgScope: CoroutineScope = CoroutineScope(job + bgDispatcher)

    abstract fun getController(): C

    abstract override fun getView(): Node

    override fun onBeforeShow() {
    }

    override fun onAfterShow() {
    }

    override fun onDestroy() {
        // After cancel the fragment cannot launch again; new coroutines in either scope are
        // cancelled at once.
        job.cancel()
    }

    /**
     * Which subscriptions the apply step of [transactionalRefill] has already given back; the
     * others are given back when the refill ends.
     */
    class SubscriptionRestoreState(
        var channelListenerReturned: Boolean = false,
        var userObserverReturned: Boolean = false,
    )

    /**
     * Builds a new channel/user snapshot and applies it. The caller has taken its subscriptions
     * away before. Steps run in order: prepare, channels, favourites, users, the restore state,
     * then apply with the loaded values. A failure (not a cancellation) goes to onError and keeps
     * what is shown. Whatever happens, a subscription that apply has not given back is given back
     * at the end.
     */
    protected suspend fun <CH, US, FV> transactionalRefill(
        prepare: suspend () -> Unit,
        loadChannels: suspend () -> CH,
        loadFavourites: suspend () -> FV,
        loadUsers: suspend () -> US,
        restoreState: () -> SubscriptionRestoreState,
        apply: suspend (CH, US, FV, SubscriptionRestoreState) -> Unit,
        onError: (Throwable) -> Unit,
        restoreChannelListener: () -> Unit,
        restoreUserObserver: () -> Unit,
    ) {
        /**
         * state stays null until restoreState runs, so a failure in prepare or any load leaves it
         * null and the finally block gives back both subscriptions.
         */
        var state: SubscriptionRestoreState? = null
        try {
            prepare()
            val channels = loadChannels()
            val favourites = loadFavourites()
            val users = loadUsers()
            state = restoreState()
            apply(channels, users, favourites, state)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e)
        } finally {
            // For example, if apply set channelListenerReturned to true and then threw, only the
            // user observer is restored here.
            if (state?.channelListenerReturned != true) restoreChannelListener()
            if (state?.userObserverReturned != true) restoreUserObserver()
        }
    }

    companion object {
        /** Prefix of the fragments' stored parameters. */
        const val SETTINGS_TAG_PREFIX = "fragment."
        const val SETTINGS_TAG_SORTMETHOD = "sortMethod"

        /** The stored parameters of the fragments, by settings tag prefix. */
        val SALC_MAP: Map<String, FragmentParameters> = mapOf(SETTINGS_TAG_PREFIX to FragmentParameters(SETTINGS_TAG_PREFIX))
    }

    /** Named parameters kept in the settings of the active profile under one prefix. */
    class FragmentParameters(private val prefix: String) {

        /** The stored value, or defaultValue when none is stored. */
        fun getParameterValue(name: String, defaultValue: Any?): Any? =
            settings().getApplicationSetting(0, prefix + name) ?: defaultValue

        fun setParameterValue(name: String, value: Any) {
            // The value is stored as its toString text, under a key such as "fragment.sortMethod".
            settings().putApplicationSetting(0, prefix + name, value.toString())
        }

        /**
         * The settings are looked up on each call instead of being kept in a field.
         */
        private fun settings() = NorvivexDC.SETTINGS.getSettings(FragmentSettings::class.java)
    }

    /** One setting, with the prefixed parameter name as argument. */
    class FragmentSettings : Settings() {
        init {
            // The fragment settings use the single setting id 0; the parameter name, with its
            // prefix, is passed as the argument.
            registerSetting(0, "fragmentParameter", null, null)
        }
    }
}
