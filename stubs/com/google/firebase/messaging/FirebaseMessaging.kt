/*
 * Stand-in for Firebase Messaging's token call, which is not served as a jar: the token is made at
 * random once per install and kept in the app's SharedPreferences.
 */
package com.google.firebase.messaging

import android.content.Context
import java.util.UUID

class FirebaseMessaging private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)

    val token: String
        get() = preferences.getString("token", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }

    companion object {
        fun getInstance(context: Context) = FirebaseMessaging(context)
    }
}
