package com.community.tv

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.community.stub.ApiStub
import com.community.tv.data.SessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SessionTest : AppHarness() {
    @Test fun sendsPinAndRefusesBadAddress() {
        launch()
        waitFor("Sign in or join")
        type("nope")
        click("Send me a PIN")
        waitFor("That doesn't look like an email address.")
        rule.onNode(hasSetTextAction()).performTextReplacement(email)
        click("Send me a PIN")
        waitFor("We've sent your 5-digit PIN to $email")
        assertNotNull(stub.accounts.getValue(email).pin)
        click("Send me a PIN")
        waitFor("Please wait a minute before asking again.")
    }

    @Test fun paywallShowsJoinCode() {
        launch()
        waitFor("Scan with your phone")
        waitFor("members.example.org/join")
    }

    @Test fun paywallWithoutJoinLinkShowsNoCode() {
        serve { it.replace("https://members.example.org/join", "") }
        launch()
        waitFor("Members watch every channel")
        assertFalse(shown("Scan with your phone"))
    }

    @Test fun signsInRemembered() {
        account()
        launch()
        waitFor("Sign in or join")
        enterPin()
        waitFor("Live TV")
        val store = SessionStore(app)
        assertEquals(listOf(email, PIN, session().token), listOf(store.contact, store.pin, store.token))
    }

    @Test fun signsInNotRemembered() {
        account()
        launch()
        waitFor("Sign in or join")
        enterPin(remember = false)
        waitFor("Live TV")
        val store = SessionStore(app)
        assertEquals(listOf(null, null, null), listOf(store.contact, store.pin, store.token))
    }

    @Test fun refusalsSayWhy() {
        launch()
        waitFor("Sign in or join")
        account("not_member")
        enterPin()
        waitFor("Scan the code to join and unlock.")
        account("expired")
        enterPin()
        waitFor("Your membership has expired.")
        account("revoked")
        enterPin()
        waitFor("This account has been disabled.")
        account().wrongPins = 4
        enterPin("11111")
        waitFor("don't match")
        enterPin()
        waitFor("Too many wrong attempts.")
    }

    @Test fun inUseThenRetry() {
        val other = ApiStub.Session("other", account(), "other-device", "firetv")
        stub.sessions[other.token] = other
        launch(saved = true)
        waitFor("Your account is in use on another device")
        waitFor("It is currently open on firetv.")
        other.lastSeen -= 61_000
        click("Retry")
        waitFor("Live TV")
    }

    @Test fun bootsWithSavedToken() {
        val saved = ApiStub.Session("saved", account(), "this-device", "androidtv")
        stub.sessions[saved.token] = saved
        SessionStore(app).token = saved.token
        launch()
        waitFor("Live TV")
        assertEquals(saved, session())
    }

    @Test fun bootsWithSavedPinSilently() {
        signedIn()
        assertEquals(session().token, SessionStore(app).token)
    }

    @Test fun heartbeatSeesSessionReplaced() {
        signedIn()
        session().ended = "session_replaced"
        pass(30)
        waitFor("Signed out on this device")
        click("Watch here instead")
        waitFor("Live TV")
    }

    @Test fun heartbeatSeesExpiry() {
        signedIn()
        account("expired")
        pass(30)
        waitFor("Your membership has expired.")
        assertNull(SessionStore(app).token)
    }

    @Test fun heartbeatSeesRevocation() {
        signedIn()
        account("revoked")
        pass(29)
        waitFor("Live TV")
        pass(1)
        waitFor("This account has been disabled.")
    }

    @Test fun signOutEndsSessionOnServer() {
        signedIn()
        val live = session()
        click("Sign out")
        waitFor("Sign in or join")
        rule.waitUntil(5_000) { live.ended == "signed_out" }
        assertNull(SessionStore(app).contact)
    }

    @Test fun unreachableServerThenTryAgain() {
        stub.stop()
        launch()
        waitFor("Something went wrong")
        stub = ApiStub(PORT, File("stubs/api-data.json"))
        click("Try again")
        waitFor("Sign in or join")
    }
}
