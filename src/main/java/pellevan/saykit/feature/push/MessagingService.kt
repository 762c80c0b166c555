/*
 * Forwards Firebase push tokens to Adjust. When the service is created, it asks the registry's
 * token provider for the current token. Whenever Firebase issues a new token, it passes that one
 * on too. Both paths use the application context from the registry's app component, and null
 * tokens are dropped.
 */
package pellevan.saykit.feature.push

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService
import pellevan.saykit.consent.ServiceRegistry

class MessagingService : FirebaseMessagingService() {
    init {
        // Touches the registry object so it is initialized before use
        ServiceRegistry
    }

    /**
     * Requests the existing token each time the service is created, so Adjust receives it even
     * when no new token is issued.
     */
    override fun onCreate() {
        super.onCreate()

        ServiceRegistry.pushTokenProvider.value.requestToken(
            processToken = { token ->
                if (token != null) {
                    Adjust.setPushToken(token, ServiceRegistry.appComponent.value.appContext.context)
                }
            },
            processError = { }
        )
    }

    /**
     * Firebase calls this when the token changes, so Adjust is kept in step with the latest token.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        if (token != null) {
            Adjust.setPushToken(token, ServiceRegistry.appComponent.value.appContext.context)
        }
    }
}
