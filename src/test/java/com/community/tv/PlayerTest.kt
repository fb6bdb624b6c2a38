package com.community.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import com.community.tv.data.RecentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerTest : AppHarness() {
    @OptIn(ExperimentalTestApi::class)
    private fun press(key: Key) = rule.onRoot().performKeyInput { pressKey(key) }
    private fun waitPlaying(url: String) = rule.waitUntil(5_000) { playing() == url }

    @Test fun playsHeroFromHomeAndMinimizes() {
        signedIn()
        click("Watch now")
        rule.waitUntil(5_000) { vm.liveChannelId != null }
        val id = vm.liveChannelId!!
        waitPlaying(stream("channel", id))
        back()
        waitFor("Open player")
        assertEquals(Mini(vm.home.value!!.channels.single { it.id == id }.name, true), vm.mini.value)
        waitFor("LIVE")
        waitFor("Recently watched")
        assertEquals(listOf(id), RecentStore(app).channels)
    }

    @Test fun playsFromLiveTvAndChangesChannel() {
        signedIn()
        click("Live TV")
        click("KC")
        waitPlaying(stream("channel", 3))
        press(Key.DirectionDown)
        waitPlaying(stream("channel", 4))
        waitFor("Lecture Hall")
        press(Key.DirectionUp)
        press(Key.DirectionUp)
        waitPlaying(stream("channel", 2))
        assertEquals(2, vm.liveChannelId)
        back()
        click("Open player")
        press(Key.DirectionDown)
        waitPlaying(stream("channel", 3))
        press(Key.DirectionUp)
        waitPlaying(stream("channel", 2))
    }

    @Test fun movieResumesThenStops() {
        signedIn()
        click("Movies")
        click("The Long Road")
        click("Play")
        waitPlaying(stream("source", 10))
        back()
        waitFor("Open player")
        assertEquals(Mini("The Long Road", false), vm.mini.value)
        vm.player.seekTo(60_000)
        click("Open player")
        rule.waitForIdle()
        assertEquals(60_000L, vm.player.currentPosition)
        back()
        click("Stop")
        assertNull(playing())
        assertFalse(shown("Open player"))
    }

    @Test fun backOnHomeStopsPlayback() {
        signedIn()
        click("Watch now")
        rule.waitUntil(5_000) { playing() != null }
        back()
        waitFor("Open player")
        back()
        assertNull(playing())
        assertNull(vm.mini.value)
        assertFalse(shown("Stay"))
    }

    @Test fun playsEpisodeAndRecentVideo() {
        RecentStore(app).watchedVideo(1)
        signedIn()
        click("Friday Sermon")
        waitPlaying(stream("video", 1))
        back()
        click("Series")
        click("Old City")
        click("The Gate")
        waitPlaying(stream("episode", 201))
    }

    @Test fun refusedStreamEndsSession() {
        signedIn()
        session().ended = "session_replaced"
        click("Watch now")
        waitFor("Signed out on this device")
        assertNull(vm.mini.value)
    }

    @Test fun unresolvableStreamsSaySo() {
        RecentStore(app).watchedVideo(2)
        signedIn()
        click("Watch now")
        rule.waitUntil(5_000) { playing() != null }
        back()
        stub.stop()
        click("Cooking Together")
        waitFor("This video can't be played right now.")
        assertNull(playing())
        back()
        click("Watch now")
        waitFor("This channel can't be played right now.")
    }
}
