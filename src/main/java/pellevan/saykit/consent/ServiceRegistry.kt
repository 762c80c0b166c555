/*
 * The program's one ServiceLocator. start takes the application context, launches the consent flow
 * and then the init steps, which wait for consent before they report power-save mode and thermal
 * state. It holds the consent controller that the start and a settings screen share.
 */
package pellevan.saykit.consent

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ServiceRegistry : ServiceLocator {
    @Volatile
    override lateinit var context: Context
        private set
    override val consentSdk: ConsentSdk get() = GoogleConsentSdk(context)
    override val logger = Logger()
    override val analytics = Analytics()
    override val store = Store()
    override val currentDuration = CurrentDuration()
    override val crashReporter: CrashReporter = CrashlyticsReporter()

    val consentController = GoogleConsentController(this)
    val pushTokenProvider: Lazy<PushTokenRequest> = lazy { FirebasePushTokenRequest(this) }
    val appComponent: Lazy<AppContextHolder> = lazy { AppContextHolder(this) }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start(context: Context) {
        this.context = context.applicationContext ?: context
        ConsentWaiter.consentFlow = scope.launch {
            logger.debug("[ServiceRegistry][start] consent=${consentController.show(false)}")
        }
        scope.launch {
            IteratingProcessor(this, listOf(ConsentWaitLambda(), { _ ->
                PowerHandler(this@ServiceRegistry).run {
                    initPowerSaveMode { logger.debug("[ServiceRegistry][start] powerSaveMode=$it") }
                    initThermalState { logger.debug("[ServiceRegistry][start] thermalState=$it") }
                }
            })).run()
        }
    }
}
