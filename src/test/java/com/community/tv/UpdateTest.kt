/*
 * Checks the in-app update flow: each test prepares the package manager or the API stub, signs in,
 * presses an update control, then asserts on the Intent the app starts (read through
 * startedIntent) or on the text that appears.
 */
package com.community.tv

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppHarness() {
    /** FileProvider keeps each authority's paths for the process; each test has its own files. */
    @Before fun forgetFileProviderPaths() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun startedIntent(): Intent {
        // Polls until a started activity is recorded, letting Compose settle on each try; peek
        // leaves the Intent queued so the next line can take it, and the wait fails after 5
        // seconds.
        rule.waitUntil(5_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun bannerInstallsNewerVersion() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        signedIn()
        click("Update available: v0.2.36")
        val intent = startedIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.community.tv.fileprovider", intent.data!!.authority)
        // 200,000 bytes is the body size the API stub's update/apk route sends, so the cached file
        // holds the whole download.
        assertEquals(200_000L, File(app.cacheDir, "updates/update.apk").length())
    }

    @Test fun updateAsksToAllowInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        signedIn()
        click("⬇ Update available")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedIntent().action)
        waitFor("Allow from this source")
    }

    @Test fun updateSaysUpToDate() {
        // The offered version code equals the build's own, so nothing newer is on offer.
        stub.versionCode = BuildConfig.VERSION_CODE
        signedIn()
        click("Update")
        waitFor("You're up to date")
    }

    @Test fun failedDownloadSaysSo() {
        signedIn()
        // Stopping the stub after sign-in leaves the download with no server to reach.
        stub.stop()
        click("⬇ Update available")
        waitFor("The update could not be downloaded.")
    }
}
