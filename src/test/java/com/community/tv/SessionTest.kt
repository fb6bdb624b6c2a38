package com.community.tv

import androidx.compose.ui.test.performTextClearance
import com.community.tv.data.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SessionTest : AppHarness() {
    @Test fun sendsPinAndRefusesBadAddress() {
        launch()
        waitFor("Sign in or join")
        type("nope")
        click("Send me a PIN")
        waitFor("That doesn't look like an email address.")
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextClearance()
        type(email)
        click("Send me a PIN")
        waitFor("We've sent your 5-digit PIN to $email")
        assertNotNull(stub.accounts.getValue(email).pin)
    }

    @Test fun signsInWithPinRemembered() {
        account()
        launch()
        waitFor("Sign in or join")
        enterPin()
        waitFor("Live TV")
        assertEquals(email, SessionStore(app).contact)
    }
}
