/*
 * The services behind ServiceLocator. Logger and Analytics write to android.util.Log; Store counts
 * the handles that hold it; CurrentDuration is the time since boot; RemoteConfigCache holds the
 * config that the app replaces when remote config arrives.
 */
package pellevan.saykit.consent

import android.os.SystemClock
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.DisposableHandle

class Logger {
    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warning(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }

    private companion object {
        const val TAG = "SayKit"
    }
}

class Analytics {
    fun track(name: String, text1: String? = null, text2: String? = null) {
        Log.i("Analytics", "$name ${listOf(text1, text2)}")
    }
}

class Store {
    private val retained = AtomicInteger()

    val count get() = retained.get()

    fun retain(): DisposableHandle {
        retained.incrementAndGet()
        return DisposableHandle { retained.decrementAndGet() }
    }
}

class CurrentDuration {
    val value: Duration get() = SystemClock.elapsedRealtime().milliseconds
}

class CrashlyticsReporter : CrashReporter {
    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
}

data class RuntimeConfig(val consent_request_timeout: Int = 10)

data class RemoteConfig(val runtime: RuntimeConfig = RuntimeConfig())

object RemoteConfigCache {
    @Volatile
    var config = RemoteConfig()
}
