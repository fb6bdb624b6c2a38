package com.community.tv

import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.unit.dp
import com.community.tv.data.RecentStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : AppHarness() {
    @Test fun homeShowsItsRows() {
        stub.versionCode = BuildConfig.VERSION_CODE
        RecentStore(app).watchedChannel(3)
        signedIn()
        waitFor("LIVE NOW")
        waitFor("New this week")
        waitFor("Recently watched")
        waitFor("Kids Corner")
        rule.onAllNodes(hasText("KC") and hasClickAction()).onFirst().assertWidthIsEqualTo(240.dp)
        scrollTo("featured")
        waitFor("Featured")
        scrollTo("lang3")
        waitFor("Urdu")
        waitFor("Evening Talk")
        rule.waitUntil(5_000) { vm.catalog.value != null }
        scrollTo("series")
        waitFor("The Long Road")
        waitFor("Home Kitchen")
        assertFalse(shown("Farsi"))
    }

    @Test fun liveTvListsAndFiltersByLanguage() {
        signedIn()
        click("Live TV")
        waitFor("6 channels")
        listOf("Morning News", "Quran Recitation", "Kids Corner", "Lecture Hall", "Documentary One", "Evening Talk")
            .forEach { waitFor(it) }
        click("Urdu")
        waitFor("Evening Talk")
        assertTrue(shown("Lecture Hall"))
        assertFalse(shown("Morning News"))
    }

    @Test fun moviesAndSeriesFilterByGenre() {
        signedIn()
        click("Movies")
        waitFor("Lost Reel")
        assertFalse(shown("Old City"))
        assertFalse(shown("Horror"))
        click("Family")
        waitFor("Bread and Salt")
        assertFalse(shown("The Long Road"))
        click("Series")
        waitFor("Old City")
        assertTrue(shown("Home Kitchen"))
        assertFalse(shown("Lost Reel"))
    }

    @Test fun searchFindsFromTwoLetters() {
        signedIn()
        click("Search")
        type("o")
        waitFor("Type at least two letters")
        type("ld")
        waitFor("Old City")
        assertFalse(shown("Morning News"))
        type("zz")
        waitFor("No results")
    }

    @Test fun searchFindsChannels() {
        signedIn()
        click("Search")
        type("news")
        waitFor("Morning News")
        assertFalse(shown("No results"))
    }

    @Test fun titleShowsDetails() {
        signedIn()
        click("Movies")
        click("The Long Road")
        waitFor("2019  ·  1h 52m  ·  HD  ·  English, Arabic")
        waitFor("Play")
        click("Back")
        click("Lost Reel")
        waitFor("No video is available for this title yet.")
        click("Series")
        click("Old City")
        waitFor("1. The Gate")
        click("Season 2")
        waitFor("3. The Market")
        assertFalse(shown("The Gate"))
    }

    @Test fun titleLoadFailureSaysSo() {
        signedIn()
        click("Series")
        waitFor("Home Kitchen")
        stub.stop()
        click("Home Kitchen")
        waitFor("Could not load this title.")
    }

    @Test fun backGoesHomeThenAsksToExit() {
        signedIn()
        click("Series")
        waitFor("Old City")
        back()
        waitFor("LIVE NOW")
        back()
        click("Stay")
        assertFalse(shown("Exit"))
        back()
        click("Exit")
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }
}
