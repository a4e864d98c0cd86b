/*
 * Shared Compose building blocks for the phone screens, drawn with colors from Ink and text
 * through Label. Btn picks its accent, fill and text color from a BtnKind, while Chip, HeaderBtn
 * and NameChip are smaller pill or header controls. BottomSheet stacks a full-screen backdrop
 * under a bottom-anchored panel and runs the caller's content inside the panel's column.
 * SheetLines is meant to be called from that content, because it needs the ColumnScope that
 * BottomSheet provides to take the leftover height and scroll.
 */
package de.zenlavia.cabo.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.lighten

/**
 * Shared controls for the phone UI over the shared [Ink] tokens: a bottom sheet with a drag handle,
 * tappable name chips, and roomy touch targets.
 */

/** Tap-friendly button: primary (gold), quiet (translucent), or danger (red). */
@Composable
internal fun Btn(
    caption: String,
    kind: BtnKind = BtnKind.PRIMARY,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Both whens are exhaustive over BtnKind, so adding a kind means extending this one and the
    // textColor one below. The compiler flags any case that is missing.
    val accent = when (kind) {
        BtnKind.PRIMARY -> Ink.gold
        BtnKind.DANGER -> Color(0xFFC06E5B)
        BtnKind.QUIET -> Color(0xFF8A93A6)
    }
    // Only QUIET is unfilled. It gets a faint translucent gradient and border instead of the
    // accent ones.
    val filled = kind != BtnKind.QUIET
    val textColor = when (kind) {
        BtnKind.PRIMARY -> Color(0xFF22202A)
        BtnKind.DANGER -> Color(0xFFFFF2DF)
        BtnKind.QUIET -> Ink.text
    }
    val shape = RoundedCornerShape(14.dp)
    // The caller's modifier comes first, so its sizing applies outside. Clip comes before
    // background and clickable, which keeps the fill and the ripple inside the rounded shape.
    // Padding comes after clickable, so the padded area stays tappable. heightIn guarantees at
    // least 54dp of touch height.
    Box(
        modifier
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(
                if (filled) Brush.verticalGradient(listOf(accent.lighten(), accent))
                else Brush.verticalGradient(listOf(Color(0x14FFFFFF), Color(0x0AFFFFFF))),
            )
            .border(1.dp, if (filled) accent.lighten(0.5f) else Color(0x3DFFFFFF), shape)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button keeps its colors and only fades the caption to 40% alpha, while
        // clickable(enabled = false) stops onClick. maxLines = 2 lets a long caption wrap once.
        Label(
            caption, 15.dp,
            if (!enabled) textColor.copy(alpha = 0.4f) else textColor,
            weight = FontWeight.Bold, align = TextAlign.Center, maxLines = 2,
        )
    }
}

/** Small status chip. */
@Composable
fun Chip(text: String, color: Color = Ink.dim, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, which turns any chip size into a pill.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x4D101822))
            .border(1.dp, Ink.panelEdge, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) { Label(text, 12.dp, color, weight = FontWeight.Bold) }
}

/** Gold header button, roomy enough for a thumb. */
@Composable
fun HeaderBtn(caption: String, onClick: () -> Unit) {
    // There is no enabled flag, so this button always reacts to taps. Clip before clickable keeps
    // the ripple rounded.
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(11.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Label(caption, 12.dp, Ink.goldLight, weight = FontWeight.Bold) }
}

/**
 * Player-name chip. [active] colors the status dot, [highlighted] colors the border and the name.
 */
@Composable
fun NameChip(name: String, active: Boolean, highlighted: Boolean) {
    // The two flags are independent. For example, active = true with highlighted = false gives a
    // colored dot with the plain panel border and normal text color.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x66101822))
            .border(
                1.dp, if (highlighted) Color(0x8C82C6A1) else Ink.panelEdge, RoundedCornerShape(50),
            )
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // drawCircle without a radius uses half the canvas's smaller side, so the dot fills the
        // 7dp square.
        Canvas(Modifier.size(7.dp)) { drawCircle(if (active) Ink.good else Color(0xFF5A5F5A)) }
        Spacer(Modifier.width(6.dp))
        Label(name, 12.dp, if (highlighted) Ink.good else Ink.text, weight = FontWeight.Bold)
    }
}

/**
 * Bottom sheet spanning the full width, with a grip and rounded top corners. Tapping the backdrop
 * dismisses it when [onDismiss] is provided.
 */
@Composable
fun BottomSheet(title: String, onDismiss: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The backdrop is the first child, so it is drawn beneath the sheet and covers the whole
    // parent.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Ink.backdrop)
                .then(if (onDismiss != null) Modifier.clickable { onDismiss() } else Modifier),
        )
        // The panel is anchored to the bottom at full width and 88% of the parent height. Clip and
        // border share the same top-rounded shape so their edges line up.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFA1B2A32), Color(0xFC0B1019))))
                .border(1.dp, Color(0x4DF0D59A), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The grip is a 44 by 4dp bar with no gesture handling attached.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(44.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x40F0D59A)),
            )
            Spacer(Modifier.height(14.dp))
            Label(title, 20.dp, Ink.goldLight, weight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // content runs in this Column's ColumnScope, which is what lets SheetLines use weight.
            content()
        }
    }
}

/**
 * Scrollable body for a [BottomSheet]: takes the remaining height and scrolls only on overflow.
 */
@Composable
fun ColumnScope.SheetLines(lines: List<String>) {
    // weight(1f) claims the height left after the grip, title and spacers. Because that height is
    // bounded, verticalScroll scrolls only when the lines overflow. An empty list renders an empty
    // column.
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) { for (line in lines) Label(line, 14.dp, Ink.dim) }
}
