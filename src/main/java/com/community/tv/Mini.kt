package com.community.tv

/** A short label and whether it belongs to a live channel. */
data class Mini(val label: String, val live: Boolean)
