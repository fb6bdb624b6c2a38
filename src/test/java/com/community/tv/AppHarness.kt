package com.community.tv

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.community.stub.ApiStub
import com.community.tv.data.SessionStore
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs MainActivity against a fresh API stand-in on this machine; each test has its own viewer. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    /** Effects run on the main thread, as in the app (the player may only be used there). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    lateinit var stub: ApiStub
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val email = "viewer${next++}@example.org"
    val vm: AppViewModel get() { lateinit var v: AppViewModel; scenario!!.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }; return v }

    @Before fun startStub() {
        // The default view model factory is a process-wide singleton holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        stub = ApiStub(PORT, File("stubs/api-data.json"))
    }
    @After fun stopStub() { scenario?.close(); stub.stop() }

    /** Serves, from now on, the data file as [edit] changes it. */
    fun serve(edit: (String) -> String) {
        stub.stop()
        val data = File.createTempFile("api-data", ".json").apply { deleteOnExit(); writeText(edit(File("stubs/api-data.json").readText())) }
        stub = ApiStub(PORT, data)
    }

    /** The viewer's account on the stand-in, with PIN 24680 and the given status. */
    fun account(status: String = "member") =
        stub.accounts.getOrPut(email) { ApiStub.Account(email) }.apply { pin = PIN; this.status = status }

    /** Starts the app (with the viewer's contact and PIN saved, if [saved]) and waits out the splash. */
    fun launch(saved: Boolean = false) {
        if (saved) SessionStore(app).run { contact = email; pin = PIN }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        pass(3)
    }

    /** A member, signed in silently, on Home. */
    fun signedIn() { account(); launch(saved = true); waitFor("Live TV") }

    fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { shown(text) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; on screen: ${screenTexts(rule)}")
    }
    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun click(text: String) = waitFor(text).let {
        rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performClick()
    }
    fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    fun scrollTo(key: Any) = rule.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(key)

    /** Signs in through the sign-in screen with [pin]. */
    fun enterPin(pin: String = PIN, remember: Boolean = true) {
        rule.onNode(hasSetTextAction()).performTextReplacement(email)
        repeat(5) { click("⌫") }
        if (!remember) click("Remember me")
        pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
        click("Sign in")
    }

    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    /** The stream that the player holds. */
    fun playing() = vm.player.currentMediaItem?.localConfiguration?.uri?.toString()
    fun stream(kind: String, id: Int) = "http://127.0.0.1:$PORT/media/$kind/$id"

    /** The viewer's one live session on the stand-in. */
    fun session() = stub.sessions.values.single { it.account.email == email && it.ended == null }

    /** Lets the app's own clock (the heartbeat's) run on. */
    fun pass(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); rule.waitForIdle() }

    companion object {
        const val PIN = "24680"
        private var next = 0
        val PORT = ServerSocket(0).use { it.localPort }.also { System.setProperty("api.base", "http://127.0.0.1:$it/") }
    }
}

/** Every text on screen, in layout order. */
fun screenTexts(rule: ComposeTestRule): List<String> =
    rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
