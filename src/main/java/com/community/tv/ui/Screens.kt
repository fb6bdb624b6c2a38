/*
 * Builds the app's TV screens in Compose: a centred message screen with an optional button, a QR
 * code drawn on a canvas, and the combined sign-in/join screen. AuthScreen keeps the typed email,
 * the PIN and the remember-me choice in its own remembered state. It passes them out only through
 * onRequestPin and onSubmit, while the caller reports the outcome back through message and
 * isError. When the config enables the paywall and has a non-blank membership URL, AuthScreen also
 * shows a QR code of that URL. MessageScreen stands alone and shares no state with the others.
 */
package com.community.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.community.tv.R
import com.community.tv.data.AppConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Always shows the title; the body and the button appear only when their arguments are non-null,
 * so onAction can never be called if action is null.
 */
@Composable
fun MessageScreen(title: String, body: String? = null, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        if (body != null) { Spacer(Modifier.height(12.dp)); Text(body) }
        if (action != null) { Spacer(Modifier.height(24.dp)); Button(onClick = onAction) { Text(action) } }
    }
}

/** A QR code of [text] (scan-to-join on the paywall screen), drawn black-on-white. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // The matrix is keyed on text, so it is encoded again only when the text changes, not on every
    // recomposition. Asking for 0×0 lets QRCodeWriter size the matrix to the code's own module
    // count plus the 2-module quiet zone on each side, so each bit is one module.
    val matrix = remember(text) {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2)
        )
    }
    Canvas(modifier.background(Color.White)) {
        // Cells are sized from the smaller canvas side, so the code stays square and sits in the
        // top-left square of a non-square canvas. For example, a 300 px canvas with a 25-module
        // matrix gives 12 px cells. Both loops use the width because QR matrices are square.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.width) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    // Each cell is drawn 0.5 px larger than its step, so neighbouring dark cells
                    // overlap slightly and no hairline gaps show where fractional cell sizes
                    // round.
                    drawRect(
                        Color.Black,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

/**
 * The login / join flow as one screen: an email field with a "Send me a PIN" button,
 * a remember-me toggle and a 5-digit PIN pad. When the paywall is enabled, a card with
 * the lock message and a QR code to the membership page is shown beside it.
 */
@Composable
fun AuthScreen(
    config: AppConfig,
    savedContact: String?,
    message: String?,
    isError: Boolean,
    onSubmit: (contact: String, pin: String, keepSignedIn: Boolean) -> Unit,
    onRequestPin: (contact: String) -> Unit,
) {
    // The state has no remember key, so savedContact only seeds the field on first composition; a
    // later change to savedContact does not replace what is already shown.
    var contact by remember { mutableStateOf(savedContact.orEmpty()) }
    var pin by remember { mutableStateOf("") }
    // Remember-me starts switched on; the current value is read only when Sign in submits.
    var keepSignedIn by remember { mutableStateOf(true) }
    val paywall = config.paywallEnabled

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Backdrop(R.drawable.bg_splash, Modifier.fillMaxSize())
        val center = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally)
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalArrangement = center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (paywall) {
                // Paywall card: lock message and a QR code linking to the membership page.
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color(0xB30E211A))
                        .padding(24.dp),
                ) {
                    Text("Unlock Shia TV Box", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    // A blank lock message, including one made only of whitespace, falls back to
                    // the built-in line.
                    Text(config.lockMessage.ifBlank { "Join to unlock the streams." }, fontSize = 14.sp)
                    // With no (or a blank) membership URL, the card shows only the title and lock message.
                    config.membershipUrl?.takeIf { it.isNotBlank() }?.let { link ->
                        Spacer(Modifier.height(12.dp))
                        QrCode(link, Modifier.size(150.dp))
                        Spacer(Modifier.height(8.dp))
                        Text("Scan with your phone", fontSize = 14.sp)
                        // The scheme is dropped only for display; the QR code above still encodes
                        // the full link.
                        Text(link.removePrefix("https://").removePrefix("http://"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        Text(
                            "Your PIN stays the same after joining.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // The sign-in / create card: email field + remember-me on the left, PIN pad right.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xB30E211A))
                    .padding(28.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Email field + remember-me.
                Column(modifier = Modifier.width(340.dp)) {
                    BrandMark(height = 52.dp)
                    Spacer(Modifier.height(14.dp))
                    Text("Sign in or join", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        message ?: "Enter your email address, then press “Send me a PIN”. " +
                            "New here? That creates your account.",
                        color = when {
                            // A null message shows the default instructions in the muted colour.
                            // isError only decides between the error and primary colours once the
                            // caller has supplied a message.
                            message == null -> MaterialTheme.colorScheme.onSurfaceVariant
                            isError -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.primary
                        },
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // onValueChange trims every edit, so leading or trailing spaces can never stay
                    // in the field; a space typed at the end disappears at once.
                    BasicTextField(
                        value = contact,
                        onValueChange = { contact = it.trim() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, Color(0x99FFFFFF), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is drawn under the inner text field and only
                                // while the field is empty.
                                if (contact.isEmpty()) Text("Email address", color = Color.Gray)
                                inner()
                            }
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                    // An empty field does nothing and shows no message. Because the text is
                    // already trimmed, blank here means empty.
                    Button(onClick = { if (contact.isNotBlank()) onRequestPin(contact) }) { Text("Send me a PIN") }
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = { keepSignedIn = !keepSignedIn }) {
                        Text(if (keepSignedIn) "☑ Remember me on this device" else "☐ Remember me on this device", fontSize = 14.sp)
                    }
                }

                // The PIN pad.
                Column(modifier = Modifier.width(300.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Your 5-digit PIN", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    // The PIN is padded with bullets to five characters and the characters are
                    // spaced out. For example, "12" displays as "1  2  •  •  •". A PIN longer than
                    // five cannot occur, because the keys stop at five.
                    Text(
                        pin.padEnd(5, '•').toList().joinToString("  "),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Digit keypad: two rows of five narrow buttons.
                    for (row in "1234567890".chunked(5)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            for (d in row) {
                                // Each key appends its digit only while the PIN is shorter than
                                // five, so a sixth press is ignored.
                                Button(
                                    onClick = { if (pin.length < 5) pin += d },
                                    modifier = Modifier.width(52.dp),
                                    contentPadding = PaddingValues(vertical = 6.dp),
                                ) { Text(d.toString(), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // dropLast(1) on an empty PIN returns an empty string, so pressing Back
                        // with nothing entered leaves the PIN unchanged.
                        Button(
                            onClick = { pin = pin.dropLast(1) },
                        ) { Text("⌫ Back") }
                        // Submitting needs exactly five digits and a non-blank email; otherwise
                        // the press is ignored with no feedback. The PIN and email are not cleared
                        // after a submit, so the caller's message is the only sign of the result.
                        Button(
                            onClick = { if (pin.length == 5 && contact.isNotBlank()) onSubmit(contact, pin, keepSignedIn) },
                        ) { Text("Sign in") }
                    }
                }
            }
        }
    }
}
