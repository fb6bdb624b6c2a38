package com.community.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.community.tv.data.UpdateInfo
import com.community.tv.data.Video
import com.community.tv.update.Updater
import kotlinx.coroutines.delay

suspend fun resolveVideoUrl(vm: AppViewModel, v: Video): String? =
    vm.videoUrl(v.id)

/**
 * The Update button's flow: reuse the known update or check for one now, say so when there is none,
 * otherwise download it (with a live %) and open the installer, telling the user when the download
 * fails or when installs from this source must be allowed first.
 */
suspend fun runUpdate(
    ctx: Context,
    update: State<UpdateInfo?>,
    vm: AppViewModel,
    notice: MutableState<String?>,
    progress: MutableState<Int?>,
) {
    // A stored update skips the check; a fresh result is saved to vm.update so later presses reuse
    // it.
    val u = update.value ?: Updater.checkForUpdate().also { vm.update.value = it }
        ?: run { notice.value = "You're up to date (v${BuildConfig.VERSION_NAME}).";  delay(4000);  notice.value = null;  return }

    notice.value = null
    progress.value = 0
    val file = Updater.download(ctx, u) { progress.value = it }
    // Progress is cleared before the null check, so the bar hides on failure too.
    progress.value = null
    if (file == null) {
        notice.value = "The update could not be downloaded. Try again later."
        delay(4000)
        notice.value = null
        return
    }
    // When install returns false, the user must first allow installs from this source.
    if (Updater.install(ctx, file)) return
    notice.value = "Turn on “Allow from this source” for Shia TV Box, press Back, then press Update again."
    delay(10_000)
    notice.value = null
}

/** Download then hand the APK to the system installer; does nothing more when the download fails. */
suspend fun downloadAndInstall(ctx: Context, u: UpdateInfo, progress: MutableState<Int?>) {
    progress.value = 0
    val file = Updater.download(ctx, u) { progress.value = it }
    progress.value = null
    // No notice here; a failed download only leaves progress cleared.
    if (file != null) Updater.install(ctx, file)
}
