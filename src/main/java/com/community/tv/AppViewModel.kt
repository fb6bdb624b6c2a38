package com.community.tv

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.community.tv.data.ApiClient
import com.community.tv.data.AppConfig
import com.community.tv.data.CatalogResponse
import com.community.tv.data.ErrorBody
import com.community.tv.data.HomeResponse
import com.community.tv.data.ResendRequest
import com.community.tv.data.SessionStore
import com.community.tv.data.StartRequest
import com.community.tv.data.TitleDetail
import com.community.tv.data.UpdateInfo
import com.community.tv.update.Updater
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Owns the whole app's network state: boot, session start, PIN requests, the
 * 30s heartbeat, catalog loading and clean sign-out.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /** Shared so every screen reaches the same player. */
    val player: ExoPlayer = ExoPlayer.Builder(app).build()
    val mini = MutableStateFlow<Mini?>(null)
    var liveChannelId: Int? = null

    /**
     * Clearing the mini player and live channel keeps the UI from pointing at stopped playback.
     */
    fun stopPlayback() {
        player.stop()
        player.clearMediaItems()
        mini.value = null
        liveChannelId = null
    }
    private val store = SessionStore(app)
    private val platform =
        if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "firetv" else "androidtv"

    val stage = MutableStateFlow<Stage>(Stage.Loading)
    val home = MutableStateFlow<HomeResponse?>(null)
    val catalog = MutableStateFlow<CatalogResponse?>(null)
    val config = MutableStateFlow(AppConfig())
    val update = MutableStateFlow<UpdateInfo?>(null)

    val savedContact: String?
        get() = store.contact

    private var heartbeat: Job? = null

    /**
     * Booting in init means the config fetch starts as soon as the view model is created.
     */
    init {
        boot()
    }

    fun boot() {
        viewModelScope.launch {
            stage.value = Stage.Loading
            try {
                config.value = ApiClient.api.config()
            } catch (e: Exception) {
                stage.value = Stage.Failed("Can't reach the server. Check your internet connection.")
                return@launch
            }
            update.value = Updater.checkForUpdate()

            val stored = store.token
            // Set before ping() so the check runs with the saved token.
            if (stored != null) ApiClient.token = stored

            // Any non-200 ping drops the stored token below, including offline, where ping reports
            // code 0.
            if (store.token != null && ping().first == 200) {
                enter()
                return@launch
            }

            // No live session: drop the token and, if a contact and PIN are
            // saved, quietly start a new session with them.
            store.token = null
            ApiClient.token = null
            val contact = store.contact
            val pin = store.pin
            if (contact != null && pin != null) {
                startSession(contact, pin)
            } else {
                stage.value = Stage.NeedPin(null)
            }
        }
    }

    /** Sends the customer a fresh 5-digit PIN by email. */
    fun requestPin(contact: String) {
        viewModelScope.launch {
            val resp = try {
                // A bad HTTP status comes back as the Response and is handled below; only network
                // failures are caught here.
                ApiClient.api.requestPin(ResendRequest(contact = contact.trim()))
            } catch (e: IOException) {
                stage.value = Stage.NeedPin("Can't reach the server. Check your internet connection.")
                return@launch
            }
            stage.value = when (resp.code()) {
                200 -> Stage.NeedPin(
                    "We've sent your 5-digit PIN to ${contact.trim()}. Check your inbox " +
                        "(and spam folder), then enter it below.",
                    isError = false,
                )
                400 -> Stage.NeedPin("That doesn't look like an email address.")
                429 -> Stage.NeedPin("Please wait a minute before asking again.")
                503 -> Stage.NeedPin("We can't send PINs right now. Please try again later.")
                else -> Stage.NeedPin("Something went wrong. Please try again.")
            }
        }
    }

    fun submitPin(contact: String, pin: String, remember: Boolean) {
        viewModelScope.launch {
            stage.value = Stage.Loading
            // Only the contact is trimmed; the PIN is sent as typed.
            startSession(contact.trim(), pin, remember)
        }
    }

    /** User-initiated sign-out: end the session, forget everything, back to PIN entry. */
    fun signOut() {
        stopPlayback()
        // Read before the token is cleared below, so the server logout only runs if a session
        // existed.
        val hadSession = ApiClient.token != null
        store.pin = null
        store.contact = null
        store.token = null
        // Cancelled before clearing state so a pending heartbeat can't call onSessionLost after
        // sign-out.
        heartbeat?.cancel()
        if (hadSession) endSessionAsync()
        ApiClient.token = null
        stage.value = Stage.NeedPin(null)
    }

    /** Lazy-loads the browse catalogue once. */
    suspend fun loadCatalog(): Boolean {
        // Cached after the first success; a failure leaves it null so the next call retries.
        if (catalog.value != null) return true
        return try {
            catalog.value = ApiClient.api.catalog()
            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun titleDetail(id: Int): TitleDetail? = try {
        ApiClient.api.title(id)
    } catch (e: Exception) {
        null
    }

    suspend fun sourceUrl(id: Int): String? = streamUrl {
        ApiClient.api.sourceStream(id).url
    }

    suspend fun episodeUrl(id: Int): String? = streamUrl {
        ApiClient.api.episodeStream(id).url
    }

    suspend fun channelUrl(id: Int): String? = streamUrl {
        ApiClient.api.channelStream(id).url
    }

    suspend fun videoUrl(id: Int): String? = streamUrl {
        ApiClient.api.videoStream(id).url
    }

    /**
     * Shared URL-resolution plumbing: a 401 here means the session is gone.
     */
    private suspend fun streamUrl(block: suspend () -> String): String? = try {
        block()
    } catch (e: HttpException) {
        // Only a 401 ends the session; other HTTP errors and network failures just yield null.
        // Other exception types are not caught here.
        if (e.code() == 401) {
            val body = e.response()?.errorBody()?.string()
            val reason = body?.let {
                runCatching { ApiClient.json.decodeFromString<ErrorBody>(it).error }.getOrNull()
            }
            onSessionLost(reason)
        }
        null
    } catch (e: IOException) {
        null
    }

    /** @param remember whether the contact+PIN are saved for one-tap entry. */
    private suspend fun startSession(contact: String, pin: String, remember: Boolean = true) {
        val resp = try {
            ApiClient.api.start(
                StartRequest(
                    deviceId = store.deviceId,
                    platform = platform,
                    model = Build.MODEL,
                    contact = contact,
                    pin = pin,
                ),
            )
        } catch (e: IOException) {
            stage.value = Stage.Failed("Can't reach the server. Check your internet connection.")
            return
        }
        if (resp.isSuccessful) {
            // A successful reply with no body returns without changing stage, so it stays Loading.
            val session = resp.body() ?: return
            ApiClient.token = session.token
            // With remember off, the store is cleared, token included, so the next boot asks for a
            // PIN again.
            if (remember) {
                store.token = session.token
                store.pin = pin          // only save a PIN the server has accepted
                store.contact = contact  // saved alongside it, same way
            } else {
                store.token = null
                store.pin = null
                store.contact = null
            }
            enter()
            return
        }

        // null when there is no body or it isn't an ErrorBody; the branches below then use their
        // generic text.
        val err = resp.errorBody()?.string()?.let {
            runCatching { ApiClient.json.decodeFromString<ErrorBody>(it) }.getOrNull()
        }
        when (resp.code()) {
            // Any 403 drops the saved PIN.
            403 -> {
                store.pin = null // the PIN is no good, and we know it
                // A wrong PIN doesn't mean the contact isn't ours, so keep it
                // in that case only.
                if (err?.error != "invalid_pin") store.contact = null
                stage.value = Stage.NeedPin(
                    when (err?.error) {
                        "not_member" -> "Scan the code to join and unlock. Your PIN stays the same."
                        "expired" -> "Your membership has expired. Scan the code to renew; " +
                            "your PIN stays the same."
                        "revoked" -> "This account has been disabled."
                        else -> "That email/number and PIN don't match."
                    },
                )
            }
            // The server may name the other device's platform; if it doesn't, a generic phrase is
            // shown.
            409 -> stage.value = Stage.InUse(err?.platform ?: "another device")
            429 -> stage.value = Stage.NeedPin(
                "Too many wrong attempts. Please try again in 15 minutes.",
            )
            else -> stage.value = Stage.Failed("Server error (${resp.code()}). Please try again.")
        }
    }

    private suspend fun enter() {
        try {
            home.value = ApiClient.api.home()
        } catch (e: HttpException) {
            // A 401 passes no reason, so onSessionLost shows Displaced.
            if (e.code() == 401) onSessionLost(null) else {
                stage.value = Stage.Failed("Could not load channels.")
            }
            return
        } catch (e: IOException) {
            stage.value = Stage.Failed("Could not load channels. Check your internet connection.")
            return
        } catch (e: Exception) {
            // Anything else (e.g. a serialization mismatch) is shown in-app.
            stage.value = Stage.Failed(
                "Could not read the channel list (${e.javaClass.simpleName}: " +
                    "${e.message?.take(160)}).",
            )
            return
        }
        stage.value = Stage.Ready
        // The heartbeat only starts once home has loaded.
        startHeartbeat()
    }

    private fun startHeartbeat() {
        // Cancels any earlier loop so only one heartbeat runs.
        heartbeat?.cancel()
        heartbeat = viewModelScope.launch {
            // The first ping comes only after one full interval.
            while (isActive) {
                // For example, entering Ready at t=0 pings at 30s, 60s, 90s and so on.
                delay(30_000)
                val (code, error) = ping()
                when {
                    code == 200 -> Unit
                    code == 401 -> {
                        onSessionLost(error)
                        return@launch
                    }
                    // anything else (429 rate limit, 5xx) or a network blip:
                    // don't tear the player down; the next beat retries.
                }
            }
        }
    }

    private suspend fun ping(): Pair<Int, String?> {
        val resp = try {
            ApiClient.api.ping()
        } catch (e: IOException) {
            // 0 is never an HTTP code, so the heartbeat treats it as "retry next beat".
            return 0 to null // offline: stay up, try again next beat
        }
        // The error body is parsed only for failed replies; a 200 yields null.
        val error = if (!resp.isSuccessful) errorOf(resp)?.error else null
        return resp.code() to error
    }

    /**
     * Only the token is cleared; a saved contact and PIN stay, so the next boot can start a new
     * session silently.
     */
    private fun onSessionLost(error: String?) {
        heartbeat?.cancel()
        stopPlayback()
        // Whatever got us here, the stored session token is dead.
        store.token = null
        ApiClient.token = null

        // A null or unparsable reason also lands on Displaced.
        stage.value = when (error) {
            "pin_expired" -> Stage.NeedPin(
                "Your membership has expired. Scan the code to renew; your PIN stays the same.",
            )
            "account_revoked" -> Stage.NeedPin("This account has been disabled.")
            // Any other reason is treated as being displaced.
            else -> Stage.Displaced
        }
    }

    private fun errorOf(resp: Response<*>): ErrorBody? =
        resp.errorBody()?.string()?.let {
            runCatching { ApiClient.json.decodeFromString<ErrorBody>(it) }.getOrNull()
        }

    /**
     * Best-effort server logout on a plain thread, so it isn't tied to
     * viewModelScope.
     */
    private fun endSessionAsync() {
        // runCatching swallows any failure; close() releases the response. The token is read here,
        // since the caller clears ApiClient.token right after the thread starts.
        val token = ApiClient.token
        Thread {
            runCatching {
                ApiClient.client.newCall(
                    Request.Builder()
                        .url(ApiClient.base + "api/session/end")
                        .header("Authorization", "Bearer $token")
                        .post(ByteArray(0).toRequestBody())
                        .build(),
                ).execute().close()
            }
        }.start()
    }

    override fun onCleared() {
        // The player is released here rather than stopped, since the view model is going away.
        player.release()
        // End the server session if one is still open.
        if (ApiClient.token != null) endSessionAsync()
    }
}
