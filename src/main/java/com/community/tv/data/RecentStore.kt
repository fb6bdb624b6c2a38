package com.community.tv.data

import android.content.Context

/** Recently watched channel and video ids, most recent first without repeats, kept across launches. */
class RecentStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("recent", Context.MODE_PRIVATE)

    val channels: List<Int> get() = read("channels")
    val videos: List<Int> get() = read("videos")

    fun watchedChannel(id: Int) = push("channels", id)
    fun watchedVideo(id: Int) = push("videos", id)

    private fun read(key: String): List<Int> =
        prefs.getString(key, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }

    private fun push(key: String, id: Int) =
        prefs.edit().putString(key, (listOf(id) + read(key).filter { it != id }).joinToString(",")).apply()
}
