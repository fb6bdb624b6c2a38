package com.community.tv

import com.community.tv.data.Channel

/** What the player is showing. */
sealed interface Playing {
    /** A single video whose URL is resolved on demand; [resume] asks to restore the last position. */
    data class Vod(val title: String, val resolve: suspend () -> String?, val resume: Boolean = false) : Playing
    /** A live channel list and the index of the channel being played. */
    data class Live(val channels: List<Channel>, val index: Int) : Playing
}
