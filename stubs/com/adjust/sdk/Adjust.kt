/*
 * Stand-in for the Adjust SDK, which is not served as a jar: the push token is kept in the app's
 * SharedPreferences instead of being sent to Adjust's servers.
 */
package com.adjust.sdk

import android.content.Context

object Adjust {
    fun setPushToken(token: String, context: Context) {
        context.getSharedPreferences("adjust", Context.MODE_PRIVATE).edit().putString("push_token", token).apply()
    }
}
