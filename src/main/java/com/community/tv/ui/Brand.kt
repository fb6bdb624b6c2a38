/*
 * Supplies the app's shared brand visuals: a gold accent colour, the wordmark image, two
 * channel-logo composables and an animated splash screen. ChannelLogo and LogoSquare load a remote
 * logo with Coil's SubcomposeAsyncImage. When the URL is null or blank, or loading fails, they
 * show up to two uppercase initials over a gradient hashed from the channel name, so a given name
 * always gets the same colours. ChannelLogo draws its gradient only in the fallback, while
 * LogoSquare always paints the logoGradient plate and puts the image or initials on top.
 * SplashScreen starts two independent animations on first composition, one for the art's fade and
 * zoom and one for the progress fill.
 */
package com.community.tv.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.community.tv.R

/**
 * Used as the fill colour of the splash progress bar.
 */
val Gold = Color(0xFFE3B54C)

/**
 * Pre-rendered brand wordmark.
 */
@Composable
fun BrandMark(height: Dp = 40.dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.brand_logo),
        contentDescription = "Acme Media",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Channel logo with an initials fallback for channels whose logo URL is
 * missing or fails to load.
 */
@Composable
fun ChannelLogo(
    url: String?,
    name: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // The hash wraps on Int overflow, and masking with 0x7fffffff clears the sign bit so the
    // modulo falls in 0..359. For "AB" it is 0*31+65=65, then 65*31+66=2081, giving hue 281 and a
    // second stop at 321. Initials split on spaces and hyphens, so "a-b c" gives "AB".
    val fallback: @Composable () -> Unit = {
        // Deterministic gradient from the name + its initials.
        val hue = (name.fold(0) { acc, c -> acc * 31 + c.code } and 0x7fffffff) % 360
        val initials = name.split(" ", "-").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().toString().uppercase() }
        Box(
            modifier = modifier.clip(RoundedCornerShape(12.dp)).background(
                Brush.linearGradient(listOf(Color.hsv(hue.toFloat(), 0.55f, 0.55f),
                    Color.hsv(((hue + 40) % 360).toFloat(), 0.65f, 0.30f))),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // A name with no non-blank words yields no initials, so "TV" is shown instead.
            Text(
                text = initials.ifBlank { "TV" },
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    // Returning here keeps the image request from being composed when there is no URL. The
    // caller's modifier is applied to whichever branch runs.
    if (url.isNullOrBlank()) { fallback(); return }
    // If the load fails, the error slot renders the same initials fallback, clipped to 12dp
    // rounded corners.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = name,
        modifier = modifier,
        error = { fallback() },
        contentScale = contentScale,
        filterQuality = FilterQuality.High,
    )
}

/** Deterministic brand-tone gradient for a channel logo plate. */
fun logoGradient(name: String): Brush {
    // Uses seed 7 and multiplier 37, so its colours differ from ChannelLogo's fallback for the
    // same name. For "AB" it is 7*37+65=324, then 324*37+66=12054, giving hue 174 and a second
    // stop at 229.
    val hue = (name.fold(7) { acc, c -> acc * 37 + c.code } and 0x7fffffff) % 360
    return Brush.linearGradient(
        listOf(Color.hsv(hue.toFloat(), 0.50f, 0.85f), Color.hsv(((hue + 55) % 360).toFloat(), 0.60f, 0.55f)),
    )
}

/**
 * Channel-logo plate: a gradient plate with the logo fit inside via
 * ContentScale.Inside so it is never cropped. Shows initials when the URL is
 * missing or the logo fails to load.
 */
@Composable
fun LogoSquare(url: String?, name: String, modifier: Modifier = Modifier) {
    // The plate is painted in every case, so transparent areas of a logo show the gradient behind
    // them.
    Box(modifier = modifier.background(logoGradient(name)), contentAlignment = Alignment.Center) {
        if (url.isNullOrBlank()) {
            val initials = name.split(" ", "-").filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().toString().uppercase() }
            Text(initials.ifBlank { "TV" }, color = Color.White,
                fontSize = 28.sp, fontWeight = FontWeight.Bold)
        } else {
            // The 14dp inset keeps the logo off the plate edges. Inside scales large images down
            // but never enlarges small ones.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize().padding(14.dp),
                error = {
                    val initials = name.split(" ", "-").filter { it.isNotBlank() }.take(2)
                        .joinToString("") { it.first().toString().uppercase() }
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The error content fills the padded image area, so the initials stay
                        // centred on the plate.
                        Text(initials.ifBlank { "TV" }, color = Color.White,
                            fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                },
                contentScale = ContentScale.Inside,
                filterQuality = FilterQuality.High,
            )
        }
    }
}

@Composable
fun SplashScreen() {
    // The splash art fades in (with a slight zoom) while a progress bar fills.
    val t = remember { Animatable(0f) }
    // Each LaunchedEffect is keyed on Unit, so each animation starts once and both run
    // concurrently. The art settles after 1000ms and the bar after 2200ms.
    val bar = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        t.animateTo(1f, tween(1000))
    }
    LaunchedEffect(Unit) {
        bar.animateTo(
            1f,
            tween(
                2200,
                easing = LinearEasing
            ),
        )
    }
    // Full-screen brand art as a background image, with a thin gold progress
    // bar at the bottom.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF04141A)), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.splash_full),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(t.value).graphicsLayer {
                // As t goes from 0 to 1, the scale grows from 1.0 to 1.04 while the alpha rises in
                // step.
                scaleX = 1f + (0.04f * t.value); scaleY = 1f + (0.04f * t.value)
            },
            contentScale = ContentScale.Crop,
        )
        // The track is 260dp by 4dp, placed 56dp above the bottom in faint translucent white.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 56.dp)
                .width(260.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0x33FFFFFF)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill width is 260dp times bar.value. Because the easing is linear, at 1100ms it
            // is 0.5, or 130dp.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = bar.value)
                    .background(Gold)
            )
        }
    }
}
