package com.community.tv.data

import android.content.Context
import java.util.UUID

/** The session token, the saved contact and PIN, and this device's id, kept across launches. */
class SessionStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var pin: String?
        get() = prefs.getString("pin", null)
        set(value) = prefs.edit().putString("pin", value).apply()

    var contact: String?
        get() = prefs.getString("contact", null)
        set(value) = prefs.edit().putString("contact", value).apply()

    /** Made once, then the same for every session of this install. */
    val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}
