/*
 * Shared Compose pieces for a TV interface: a palette, a focusable card wrapper, channel and
 * poster cards, a page banner, a side navigation rail, a hero panel for a live channel, filter
 * chips and a channel picture with a fallback. ChannelCard and PosterCard both wrap TvCard, so
 * they get the same focus scale and border. ChannelCard and Hero both draw through ChannelPicture,
 * which chooses between a remote poster and LogoSquare. Selection is not stored here: NavRail and
 * FilterChip take the current selection and report clicks through callbacks. Hero moves focus to
 * its Watch button shortly after each channel change.
 */
package com.community.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import com.community.tv.R
import com.community.tv.data.CatalogTitle
import com.community.tv.data.Channel
import kotlinx.coroutines.delay

/** Brand palette. */
val Teal = Color(0xFF2EC4D6)
/**
 * The high byte 0xCC is the alpha, about 80% opacity, so whatever is behind a card still shows
 * through.
 */
val CardBg = Color(0xCC0E2A30)   // translucent card background
val LogoTile = Color(0xFFDCEBEC) // light tile colour

/** Banner image cropped to fill its bounds. */
@Composable
fun Backdrop(res: Int, modifier: Modifier = Modifier) =
    Image(painterResource(res), null, modifier, contentScale = ContentScale.Crop)

/**
 * The bottom padding is added after the caller's modifier, so every section title keeps a 10 dp
 * gap below its text.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        modifier = modifier.padding(bottom = 10.dp))

/**
 * Focusable card: gold border and a slight scale-up when focused.
 */
@Composable
fun TvCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    container: Color = CardBg,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card shape and the focused border use this one shape value, so the border follows the
    // card's rounded corners exactly.
    val shape = RoundedCornerShape(14.dp)
    // The container colour is the same with and without focus, so focus shows only through the
    // 1.08 scale and the 3 dp border.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(shape = shape),
        colors = CardDefaults.colors(containerColor = container, focusedContainerColor = container),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = CardDefaults.border(
            focusedBorder = Border(
                BorderStroke(3.dp, Gold),
                shape = shape,
            ),
        ),
        content = content,
    )
}

// ---------- Live channel card ----------

@Composable
fun ChannelCard(c: Channel, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The card's height comes from its full width at 16:9, so 320 dp wide gives 180 dp tall. The
    // channel name goes underneath on one line.
    Column(modifier) {
        TvCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f),
            container = Color.Transparent,
        ) {
            // The container is transparent, so this picture alone fills the whole 16:9 card area.
            ChannelPicture(c, Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(8.dp))
        Text(
            c.name, fontSize = 14.sp, maxLines = 1,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

// ---------- VOD poster card ----------

@Composable
fun PosterCard(t: CatalogTitle, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier) {
        // Poster art when present, otherwise a gradient tile with the title.
        TvCard(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f),
        ) {
            // A null, empty or whitespace-only URL counts as missing and falls through to the
            // gradient tile.
            if (!t.poster_url.isNullOrBlank()) {
                AsyncImage(
                    model = t.poster_url,
                    contentDescription = t.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Hash of the title picks a stable gradient hue.
                val hue = (0x7fffffff and t.title.fold(0) { a, ch -> a * 31 + ch.code }) % 360
                // The fold multiplies by 31 and adds each character code, and Int overflow wraps.
                // The mask clears the sign bit, so the remainder is always 0 to 359. For example,
                // "AB" gives 65*31+66 = 2081, and 2081 % 360 = 281, so the lower stop uses
                // (281+50) % 360 = 331. The same title therefore always gets the same colours, and
                // the bottom fades from value 0.5 to 0.2 behind the bottom-left title text.
                Box(
                    Modifier.fillMaxSize()
                        .background(Brush.verticalGradient(listOf(
                            Color.hsv(hue.toFloat(), 0.45f, 0.5f),
                            Color.hsv(((hue + 50) % 360).toFloat(), 0.6f, 0.2f))))
                        .padding(14.dp),
                    contentAlignment = Alignment.BottomStart,
                ) { Text(t.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 5) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            t.title, fontSize = 14.sp, maxLines = 1,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

// ---------- Page banner tile ----------

@Composable
fun PageBanner(
    res: Int,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The clip comes after the size, so the backdrop and the overlay are both cut to the same 150
    // dp tall box with 20 dp corners.
    Box(
        modifier
            .fillMaxWidth().height(150.dp)
            .clip(RoundedCornerShape(20.dp)),
    ) {
        Backdrop(res, Modifier.fillMaxSize())
        // The overlay runs from a nearly opaque dark tone on the left, through a lighter one, to
        // fully transparent on the right, so the left-aligned text stays readable over any image.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            listOf(Color(0xE6040E10), Color(0x66040E10), Color.Transparent))))
        Column(Modifier.align(Alignment.CenterStart).padding(start = 32.dp)) {
            Text(title, fontSize = 38.sp, fontWeight = FontWeight.Bold)
            // Only null hides the subtitle. An empty string still adds an empty Text.
            if (subtitle != null)
                Text(subtitle, fontSize = 16.sp, color = Color(0xFFB7CFC4))
        }
    }
}

// ---------- Side nav ----------

@Composable
private fun navColors(selected: Boolean) = ButtonDefaults.colors(
    containerColor = if (selected) Color(0x332EC4D6) else Color.Transparent,
    contentColor = if (selected) Gold else Color.White,
    focusedContainerColor = Teal,
    focusedContentColor = Color(0xFF04181C),
)

/**
 * One button is drawn per Tab value, in declaration order. The button equal to tab gets navColors'
 * selected style, with a translucent teal fill and Gold text, and bold text. When focused, any
 * button shows solid Teal whether selected or not. Clicking only calls onTab, so the highlight
 * moves only when the caller passes the new tab back in.
 */
@Composable
fun NavRail(
    tab: Tab,
    onTab: (Tab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rail has a fixed width of 150 dp and fills the available height.
    Column(
        modifier
            .fillMaxHeight().width(150.dp)
            .background(Color(0xB3030C0E))
            .padding(horizontal = 12.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        BrandMark(46.dp)
        Spacer(Modifier.height(22.dp))
        Tab.values().forEach { t ->
            Button(
                onClick = { onTab(t) },
                modifier = Modifier.fillMaxWidth(),
                colors = navColors(t == tab),
                shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
            ) {
                Text(
                    t.label,
                    fontSize = 16.sp,
                    fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

// ---------- Hero: programme text, Watch button, and the live picture ----------

@Composable
fun Hero(ch: Channel, onWatch: () -> Unit, modifier: Modifier = Modifier) {
    // remember keeps the same requester across recompositions, so the effect below and the
    // button's modifier refer to the same object.
    val focus = remember { FocusRequester() }
    // Keyed on ch.id, so focus moves to the Watch button again whenever a different channel is
    // shown. The 150 ms delay gives the button time to be attached, and runCatching swallows any
    // exception requestFocus throws if it is not attached yet.
    LaunchedEffect(ch.id) {
        delay(150)
        runCatching { focus.requestFocus() }
    }
    Box(
        modifier
            .fillMaxWidth().height(330.dp)
            .clip(RoundedCornerShape(22.dp)),
    ) {
        Backdrop(R.drawable.banner_hero, Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(
            listOf(Color(0xF2040E10), Color(0xB3040E10), Color(0x33040E10)))))
        // The text column's weight takes all the width left over beside the fixed 300 by 169 dp
        // picture, which is close to 16:9 (300*9/16 = 168.75).
        Row(Modifier.fillMaxSize().padding(36.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("\u25cf  LIVE NOW", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    color = Gold)
                Spacer(Modifier.height(6.dp))
                Text(ch.name, fontSize = 42.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // A missing or blank description drops both its text and its spacer, so no gap is
                // left under the name.
                ch.description?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        it,
                        fontSize = 16.sp,
                        color = Color(0xFFCADAD3),
                        maxLines = 2,
                    )
                }
                Spacer(Modifier.height(22.dp))
                // This is the button the focus requester is attached to, so it is the target of
                // the delayed focus request above.
                Button(
                    onClick = onWatch,
                    modifier = Modifier.focusRequester(focus),
                    colors = ButtonDefaults.colors(
                        containerColor = Gold,
                        contentColor = Color(0xFF241A02),
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color.Black,
                    ),
                    shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
                ) {
                    Text(
                        "▶   Watch now",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                    )
                }
            }
            Box(
                Modifier.size(300.dp, 169.dp)
                    .clip(RoundedCornerShape(18.dp)),
            ) {
                ChannelPicture(ch, Modifier.fillMaxSize())
            }
        }
    }
}

// ---------- Filter chip ----------

@Composable
fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill shape. Focus overrides
    // the selected Gold with Teal, so a focused chip looks the same whether selected or not.
    Button(
        onClick = onClick,
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Gold else Color(0x33FFFFFF),
            contentColor = if (selected) Color(0xFF241A02) else Color.White,
            focusedContainerColor = Teal,
            focusedContentColor = Color(0xFF04181C),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
    ) { Text(label, fontSize = 15.sp) }
}

// ---------- Channel picture: the poster when one exists, otherwise the logo
// square (also shown when the poster fails to load). ----------

@Composable
fun ChannelPicture(c: Channel, modifier: Modifier = Modifier) {
    // A poster that is blank or null skips the network load and shows LogoSquare directly.
    // Otherwise the poster is cropped to fill the bounds. On a load error, LogoSquare fills the
    // image's bounds through a fresh fillMaxSize, not the caller's modifier.
    if (c.poster_url.isNullOrBlank()) {
        LogoSquare(c.logo_url, c.name, modifier)
    } else {
        SubcomposeAsyncImage(
            model = c.poster_url,
            contentDescription = c.name,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            error = {
                LogoSquare(c.logo_url, c.name,
                    Modifier.fillMaxSize())
            },
        )
    }
}
