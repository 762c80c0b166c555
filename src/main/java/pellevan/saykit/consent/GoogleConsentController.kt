/*
 * Runs the consent flow through consentSdk: it refreshes consent info, checks the status, then
 * loads and shows the consent form, all within a timeout taken from remote config. show picks what
 * to bind and how to tag analytics events, depending on whether the call comes from settings.
 * consentWaitWithTimeout does the waiting and returns a ConsentResult, which show turns into a
 * Boolean. The bound handle is held during the update and each load, and is disposed before any
 * return and before the form is shown. Failures go through logWarning, which sends them to both
 * the log and analytics.
 */
package pellevan.saykit.consent

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class GoogleConsentController(provider: ServiceLocator) : ConsentController, ConsentControllerDependencies by provider {
    fun getStatus() = consentSdk.getStatus().also {
        logger.debug("[GoogleConsentController][getStatus] status=$it")
    }

    /**
     * Returns the loaded form, or null on FormLoadFailure, so callers treat null as a failed load
     * instead of catching an error.
     */
    suspend fun load() = when(val result = consentSdk.loadForm()) {
        is FormLoadFailure -> null.also {
            logWarning("[GoogleConsentController][load] result=$result")
        }
        is FormLoadSuccess -> result.form.also {
            logger.debug("[GoogleConsentController][load] result=$result")
        }
    }

    /**
     * requestUpdate yields an error object or null, and null means success, so this returns true
     * only when no error came back.
     */
    suspend fun update() = consentSdk.requestUpdate().let {
        if (it == null) {
            logger.debug("[GoogleConsentController][update] error=$it")
            true
        }
        else {
            logWarning("[GoogleConsentController][update] error=$it")
            false
        }
    }

    suspend fun show(fromSettings: Boolean): Boolean {
        logger.debug("[GoogleConsentController][show] fromSettings=$fromSettings")
        return when (fromSettings) {
            false -> {
                // This handle does nothing, but consentWaitWithTimeout still needs something it
                // can bind and dispose.
                val handle = object : DisposableHandle {
                    override fun dispose() {}
                }

                when (consentWaitWithTimeout { handle }) {
                    is ConsentFailed -> {
                        analytics.track("sk_consent_error")
                        false
                    }
                    is ConsentTimedOut -> {
                        analytics.track("sk_consent_error", text2 = "timeout")
                        false
                    }
                    is ConsentCompleted -> true
                }
            }
            true -> {
                // Each bind retains store, and consentWaitWithTimeout disposes the returned handle
                // after the update and after every load.
                when (consentWaitWithTimeout {
                    store.retain()
                }) {
                    is ConsentFailed -> {
                        analytics.track("sk_consent_error", text1 = "settings")
                        false
                    }
                    is ConsentTimedOut -> {
                        analytics.track("sk_consent_error", text1 = "settings", text2 = "timeout")
                        false
                    }
                    is ConsentCompleted -> true
                }
            }
        }
    }

    suspend fun consentWaitWithTimeout(bind: () -> DisposableHandle): ConsentResult {
        // Bound before update so the handle covers the update step; disposeLastHandle sets it to
        // null so the same handle is never disposed twice.
        var lastHandle: DisposableHandle? = bind()

        fun disposeLastHandle() {
            lastHandle?.dispose()
            lastHandle = null
        }

        // The same number of seconds bounds the update and each later load.
        val consentTimeout = RemoteConfigCache.config.runtime
            .consent_request_timeout
            .seconds

        val startTime = currentDuration.value
        val completed = try {
            withTimeout(consentTimeout) {
                update()
            }
        } catch (e: TimeoutCancellationException) {
            disposeLastHandle()
            return ConsentTimedOut()
        }
        val endTime = currentDuration.value

        if (!completed) {
            disposeLastHandle()
            return ConsentFailed()
        }

        // Measured with currentDuration as well as withTimeout; e.g. with a 10 s timeout, 10 s
        // elapsed counts as ConsentTimedOut because the first load would have no time left.
        val elapsed = endTime - startTime
        if (elapsed >= consentTimeout) {
            disposeLastHandle()
            return ConsentTimedOut()
        }

        // NotRequired and Obtained end in success and Unknown in failure; only Required goes on to
        // load and show the form.
        when (getStatus()) {
            is NotRequiredStatus -> {
                disposeLastHandle()
                return ConsentCompleted()
            }
            is RequiredStatus -> Unit
            is ObtainedStatus -> {
                disposeLastHandle()
                return ConsentCompleted()
            }
            is UnknownStatus -> {
                disposeLastHandle()
                return ConsentFailed()
            }
        }

        var isFirst = true

        while (true) {
            // The handle is null after every load, so each retry binds again before loading.
            if (lastHandle == null) {
                lastHandle = bind()
            }

            // The first attempt only gets the time left over from the update step
            val form = try {
                if (isFirst) {
                    // E.g. timeout 10 s and update took 3 s: the first load may take 7 s, and
                    // every retry gets the full 10 s.
                    withTimeout(consentTimeout - elapsed) {
                        load()
                    }
                } else {
                    withTimeout(consentTimeout) {
                        load()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                disposeLastHandle()
                return ConsentTimedOut()
            } catch (e: Throwable) {
                disposeLastHandle()
                throw e
            }
            // Disposed before the form is shown, so the handle is not held while the user is on
            // the form.
            disposeLastHandle()

            if (form == null) {
                return ConsentFailed()
            }

            // Tracked once per call, after the first successful load, even if the form is shown
            // several times.
            if (isFirst) {
                analytics.track("gdpr_show_consent", text1 = "admob")
            }

            // A failed show loops back to load a new form; the loop ends only on a completed show,
            // a failed load, a timeout or an exception.
            when (showForm(form)) {
                true -> return ConsentCompleted()
                false -> isFirst = false
            }
        }
    }

    suspend fun showForm(form: ConsentForm): Boolean {
        return consentSdk.showForm(form).let {
            if (it == null) {
                logger.debug("[GoogleConsentController][showForm] error=$it")
                true
            }
            else {
                logWarning("[GoogleConsentController][showForm] error=$it")
                false
            }
        }
    }

    /**
     * Each warning goes to the logger and is also tracked as an sk_warning event that carries the
     * message text.
     */
    fun logWarning(message: String) {
        logger.warning(message)
        analytics.track("sk_warning", text1 = message)
    }
}
