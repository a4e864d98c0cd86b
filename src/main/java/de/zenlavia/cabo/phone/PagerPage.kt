/*
 * Renders one pager page: the table page shows the shared table field, and any other page shows a
 * hand, the opponent's for PAGE_OPP and this player's own otherwise, with the same armed flags
 * passed to both.
 */
package de.zenlavia.cabo.phone

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry

internal class PagerPage(private val s: GameState, private val art: Map<String, ImageBitmap>, private val st: PhoneState, private val geo: Geometry, private val keepArmed: Boolean, private val powerArmed: Boolean, private val revealed: Map<Int, Int>, private val opp: Int, private val me: Int) { @Composable operator fun invoke(pager: PagerScope, page: Int) = if (page == PAGE_TABLE) TableField(s, art, st, geo, keepArmed, powerArmed) else HandField(s, art, st, revealed, keepArmed, powerArmed, if (page == PAGE_OPP) opp else me, geo) }
