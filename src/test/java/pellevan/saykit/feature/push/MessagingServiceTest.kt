/*
 * Checks that creating MessagingService hands the current Firebase token to Adjust, which the stub
 * keeps in the adjust SharedPreferences, and that onNewToken replaces it.
 */
package pellevan.saykit.feature.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.consent.ServiceRegistry

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    @Test
    fun pushTokensReachAdjust() {
        val context = ServiceRegistry.context
        val adjust = context.getSharedPreferences("adjust", Context.MODE_PRIVATE)
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        assertEquals(FirebaseMessaging.getInstance(context).token, adjust.getString("push_token", null))
        service.onNewToken("second")
        assertEquals("second", adjust.getString("push_token", null))
        // A null token must leave the stored "second" in place.
        service.onNewToken(null)
        assertEquals("second", adjust.getString("push_token", null))
    }
}
