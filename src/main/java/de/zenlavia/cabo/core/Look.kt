/*
 * Compose pieces that draw cards and text for the table. CardFace picks an image key from the
 * value and faceUp, and falls back to a plain drawn card when there is no image. Turning animates
 * a rotation and switches CardFace between back and face at the halfway point. FlipCard and
 * FlipInPlace wrap Turning, one with slot decorations and one with a single reveal. Label sizes
 * text in dp through LocalDensity, and Ink holds the colours they all share.
 */
package de.zenlavia.cabo.core

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The shared colour tokens: gold on dark felt. */
object Ink {
    val gold = Color(0xFFD7AD66)
    val goldLight = Color(0xFFF0D59A)
    val text = Color(0xFFEDE6D6)
    val dim = Color(0xFFA9ADA6)
    val panelEdge = Color(0x33F0D59A)
    val good = Color(0xFF82C6A1)
    val bad = Color(0xFFE0806B)
    val backdrop = Color(0xB3050A12)
    val spy = Color(0xFFA784C9)
}

/**
 * Mixes toward white: 0 keeps the colour, 1 gives white, and the default 0.25 goes a quarter of
 * the way.
 */
fun Color.lighten(amount: Float = 0.25f) = lerp(this, Color.White, amount)

/** Text whose size is given in dp, so it keeps its place in the layout at any font scale. */
@Composable
fun Label(
    text: String,
    size: Dp,
    color: Color,
    weight: FontWeight? = null,
    align: TextAlign? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // toSp divides by the font scale, so the text is drawn at size dp whatever the user's font
    // setting.
    val style = TextStyle(color, with(LocalDensity.current) { size.toSp() }, weight, textAlign = align ?: TextAlign.Unspecified)
    BasicText(text, modifier, style, overflow = TextOverflow.Ellipsis, maxLines = maxLines)
}

/** Width to height of a card. */
const val CARD_RATIO = 0.6667f
/**
 * One shape serves for clipping and for every border, so outlines follow the rounded corners.
 */
private val CARD = RoundedCornerShape(8.dp)

/**
 * One card of [height]: its image from [art] (the face by value, else "back"), or a plain face
 * that shows the number where [art] has none. [movable] outlines a card that may be taken.
 */
@Composable
fun CardFace(
    art: Map<String, ImageBitmap>,
    value: Int?,
    faceUp: Boolean,
    height: Dp,
    movable: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A null value shows the back even when faceUp is true.
    val key = if (faceUp && value != null) "$value" else "back"
    // Width follows height by CARD_RATIO, so a 120 dp card is about 80 dp wide.
    Box(
        modifier.size(height * CARD_RATIO, height).clip(CARD)
            .border(if (movable) 2.dp else 1.dp, if (movable) Ink.gold else Ink.panelEdge, CARD),
        contentAlignment = Alignment.Center,
    ) {
        val image = art[key]
        when {
            // FillBounds stretches the image to the card box without keeping the image's own
            // ratio.
            image != null -> Image(image, key, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            key == "back" -> Box(Modifier.fillMaxSize().background(Color(0xFF2B3A67)))
            else -> {
                Box(Modifier.fillMaxSize().background(Color(0xFFF4ECDA)))
                Label(key, height / 4, Color(0xFF22202A), FontWeight.Bold)
            }
        }
    }
}

/** A card that turns about its vertical axis between back and face. */
@Composable
private fun Turning(art: Map<String, ImageBitmap>, value: Int?, face: Boolean, height: Dp, modifier: Modifier) {
    // Animates to 180 for the face and back to 0 for the back, over 380 ms.
    val turn by animateFloatAsState(if (face) 180f else 0f, tween(380), label = "flip")
    // Past 90 the face is drawn and rotated 180 less, so it reads unmirrored; at 135 the face
    // shows turned by -45.
    CardFace(
        art, value, turn > 90f, height,
        modifier = modifier.graphicsLayer { rotationY = if (turn > 90f) turn - 180f else turn },
    )
}

/**
 * A hand card: turns with [face], outlined in [eye] while [highlighted], with its slot number
 * [caption], the [eyeLabel] of whoever looks at it, and a dot while [changed].
 */
@Composable
fun FlipCard(
    art: Map<String, ImageBitmap>,
    value: Int?,
    face: Boolean,
    height: Dp,
    highlighted: Boolean,
    caption: Int,
    changed: Boolean,
    eye: Color,
    eyeLabel: String?,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        // The caller's modifier sits on the Box, so its size and place apply to the card and the
        // decorations together.
        Turning(art, value, face, height, Modifier)
        // The outline, tags and dot come after the card, so they are drawn on top of it.
        if (highlighted) Box(Modifier.matchParentSize().border(2.dp, eye, CARD))
        Tag("$caption", Color(0xB3101822), Ink.text, Modifier.align(Alignment.TopStart))
        eyeLabel?.let { Tag(it, eye, Color(0xFF101822), Modifier.align(Alignment.TopEnd)) }
        if (changed) {
            Box(Modifier.align(Alignment.BottomEnd).padding(6.dp).size(9.dp).clip(CircleShape).background(Ink.gold))
        }
    }
}

@Composable
private fun Tag(text: String, back: Color, color: Color, modifier: Modifier) {
    // The outer padding keeps the tag off the card's edge; the inner padding spaces the text from
    // the tag's rim.
    Box(modifier.padding(4.dp).clip(RoundedCornerShape(6.dp)).background(back).padding(horizontal = 5.dp, vertical = 1.dp)) {
        Label(text, 11.dp, color, FontWeight.Bold)
    }
}

/** The held card: shown face down first, then turned over where it lies. */
@Composable
fun FlipInPlace(art: Map<String, ImageBitmap>, value: Int?, height: Dp, modifier: Modifier = Modifier) {
    // The first frame draws the back. The effect runs once after composition and flips the flag,
    // which starts the turn. A null value stays face down.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    Turning(art, value, shown && value != null, height, modifier)
}

/** Keeps the place of a card that is not there. */
@Composable
fun EmptySlot(height: Dp) {
    // Same size and border as a card, with nothing inside.
    Box(Modifier.size(height * CARD_RATIO, height).border(1.dp, Ink.panelEdge, CARD))
}
