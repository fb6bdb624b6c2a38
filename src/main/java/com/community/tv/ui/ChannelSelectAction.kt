package com.community.tv.ui

import com.community.tv.data.Channel

/**
 * Passes the whole list with the tapped position rather than the channel alone.
 */
private fun ChannelSelectAction(
    onChannel: (List<Channel>, Int) -> Unit,
    list: List<Channel>,
    iv: IndexedValue<Channel>,
): () -> Unit = { onChannel(list, iv.index) }
