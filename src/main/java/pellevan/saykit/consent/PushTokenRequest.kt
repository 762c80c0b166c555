/*
 * Gives the current push token, asked of Firebase Messaging, to processToken, or its failure to
 * processError. AppContextHolder gives the registry's application context.
 */
package pellevan.saykit.consent

import com.google.firebase.messaging.FirebaseMessaging

interface PushTokenRequest {
    fun requestToken(processToken: (String?) -> Unit, processError: (Throwable) -> Unit)
}

class FirebasePushTokenRequest(private val appContext: ServiceLocator) : PushTokenRequest {
    override fun requestToken(processToken: (String?) -> Unit, processError: (Throwable) -> Unit) {
        runCatching { FirebaseMessaging.getInstance(appContext.context).token }
            .fold(processToken, processError)
    }
}

class AppContextHolder(val appContext: ServiceLocator)
