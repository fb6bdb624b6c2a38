package com.community.tv.ui

// Key for each row of the live screen list.
private fun liveScreenRowKey(index: Int): String = "r$index"
