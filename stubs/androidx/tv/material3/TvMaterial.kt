/*
 * Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry serves.
 * Only the members that the app calls, handed on to Compose Material 3 and foundation: focusable
 * buttons and cards that show the colours, shapes, scale and border their callers give for focus
 * and press, Text, and a dark MaterialTheme as a TV screen wants.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

private val DarkScheme = darkColorScheme()
private val DefaultTypography = Typography()

/** The colour that Text takes when its caller gives none; buttons set it to their content colour. */
private val LocalContentColor = compositionLocalOf { Color.Unspecified }

/**
 * In this stub both getters always return the fixed dark scheme and a default Typography, so no
 * enclosing theme can change them, unlike the library's MaterialTheme, which reads the values an
 * enclosing MaterialTheme composable provides.
 */
object MaterialTheme {
    val colorScheme: ColorScheme @Composable get() = DarkScheme
    val typography: Typography @Composable get() = DefaultTypography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = TextStyle.Default,
) = androidx.compose.material3.Text(
    text, modifier,
    color = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current.takeOrElse { DarkScheme.onSurface } } },
    fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign, maxLines = maxLines, style = style,
)

/** A border drawn around a focused card. */
class Border(val border: BorderStroke, val inset: Dp = 0.dp, val shape: Shape = RoundedCornerShape(8.dp))

class ButtonColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
    val pressedContainerColor: Color, val pressedContentColor: Color,
)

class ButtonShape(val shape: Shape)

object ButtonDefaults {
    fun shape(shape: Shape = RoundedCornerShape(50)) = ButtonShape(shape)

    @Composable
    fun colors(
        containerColor: Color = Color(0x33FFFFFF),
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color(0xFF101010),
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors = ButtonDefaults.colors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    val (container, text) = when {
        pressed -> colors.pressedContainerColor to colors.pressedContentColor
        focused -> colors.focusedContainerColor to colors.focusedContentColor
        else -> colors.containerColor to colors.contentColor
    }
    Row(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .graphicsLayer { if (focused) { scaleX = 1.05f; scaleY = 1.05f } }
            .clip(shape.shape)
            .background(container)
            .clickable(interaction, null, enabled, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides text) { content() }
    }
}

class CardShape(val shape: Shape)
/**
 * This stub's card colours hold only a resting and a focused container colour, and Card never
 * changes when pressed, while the library's CardColors also carries content and pressed colours.
 */
class CardColors(val containerColor: Color, val focusedContainerColor: Color)
class CardScale(val scale: Float, val focusedScale: Float)
class CardBorder(val focusedBorder: Border?)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = CardShape(shape)

    @Composable
    fun colors(containerColor: Color = DarkScheme.surfaceVariant, focusedContainerColor: Color = containerColor) =
        CardColors(containerColor, focusedContainerColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = CardScale(scale, focusedScale)

    fun border(focusedBorder: Border? = null) = CardBorder(focusedBorder)
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val factor = if (focused) scale.focusedScale else scale.scale
    val edge = border.focusedBorder?.takeIf { focused }
    Box(
        modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .then(if (edge != null) Modifier.border(edge.border, edge.shape).padding(edge.inset) else Modifier)
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            .clickable(interaction, null, onClick = onClick),
    ) {
        Column(content = content)
    }
}
