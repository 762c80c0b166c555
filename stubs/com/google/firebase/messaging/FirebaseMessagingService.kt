/*
 * Stand-in for Firebase Messaging's service, which is not served as a jar: an Android Service that
 * Firebase would tell of new tokens through onNewToken.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String?) {}
}
