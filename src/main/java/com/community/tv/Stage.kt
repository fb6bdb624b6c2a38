package com.community.tv

/** Where the app stands: what App shows for the session. */
sealed interface Stage {
    data object Loading : Stage
    data class Failed(val message: String) : Stage
    /** Sign-in; [message] shows as an error unless [isError] is false (a notice). */
    data class NeedPin(val message: String?, val isError: Boolean = true) : Stage
    /** The session was ended by a newer one on another device. */
    data object Displaced : Stage
    /** Another device holds the account; [platform] names it. */
    data class InUse(val platform: String) : Stage
    data object Ready : Stage
}
