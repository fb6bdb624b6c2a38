package com.community.tv.ui

/** The nav rail's tabs, in the order it lists them. */
enum class Tab(val label: String) {
    Home("Home"),
    Live("Live TV"),
    Movies("Movies"),
    Series("Series"),
    Search("Search"),
}
