/*
 * Renders a restaurant's table-picking panel in two layouts: a wide one with a status legend and
 * three tiles per row, and a narrow one with per-status counters and two tiles per row. Neither
 * layout holds any state. The caller passes in the table list and the current selection. A tap on
 * a tile only passes that table to onTableSelect, and the highlight follows whatever selection the
 * caller sends back, matched by id. Each tile takes its colours and caption from the table's
 * status, and the wide tile also draws a Canvas picture whose chair count grows with capacity.
 * Labels come from Localization using the currentLanguage string.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.statusAvailableBg
import com.zennero.app.ui.theme.statusAvailableDark
import com.zennero.app.ui.theme.statusAvailableGreen
import com.zennero.app.ui.theme.statusOccupiedBg
import com.zennero.app.ui.theme.statusOccupiedDark
import com.zennero.app.ui.theme.statusOccupiedRed
import com.zennero.app.ui.theme.statusReservedBg
import com.zennero.app.ui.theme.statusReservedBlue
import com.zennero.app.ui.theme.statusReservedDark
import com.zennero.app.ui.theme.surfaceSoft

/**
 * Tables appear in list order, three per row. selectedTable is the current selection, matched by id, and
 * may be null.
 */
@Composable
fun LeftTablePanel(
    tables: List<RestaurantTable>,
    selectedTable: RestaurantTable?,
    onTableSelect: (RestaurantTable) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String = "English",
    /** Optional: when supplied, the panel header shows a small keyboard button that invokes it. */
    onShowShortcuts: (() -> Unit)? = null
) {
    // Stacks header, legend and grid top to bottom. The grid's fillMaxSize takes the height left
    // below the legend, and the grid scrolls within that space when there are more tables than
    // fit.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(surfaceSoft)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header — "Table management" title with a small keyboard-shortcut button on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight with fill = false lets the title shrink to its text width. When the shortcut
            // button is present, the title and the spacer split the free width equally, so a long
            // title is cut off at about half the width left after the button.
            Text(
                text = Localization.get("Table Management", currentLanguage),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f, fill = false)
            )
            // Without a callback, neither the spacer nor the button is composed, so the title sits
            // alone at the start of the row.
            if (onShowShortcuts != null) {
                androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                // The clip comes before background and clickable, so both the tint and the press
                // ripple keep the rounded shape.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(primaryMaroon.copy(alpha = 0.08f))
                        .clickable(onClick = onShowShortcuts)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.Keyboard,
                        contentDescription = "Keyboard shortcuts",
                        tint = primaryMaroon,
                        modifier = Modifier.size(14.dp)
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                    // The F12 caption is fixed text and is not localized. This panel does not
                    // listen for the key itself; only a click on the chip calls onShowShortcuts.
                    Text(
                        text = "F12",
                        color = primaryMaroon,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip uses the same accent colour that TableCard uses for that status, so the
            // legend matches the tile borders.
            LegendChip(Localization.get("Available", currentLanguage), statusAvailableGreen)
            LegendChip(Localization.get("Occupied", currentLanguage), statusOccupiedRed)
            LegendChip(Localization.get("Reserved", currentLanguage), statusReservedBlue)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))

        // Grid of all tables, three per row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 8.dp)
        ) {
            // The id is used as the item key, and Compose requires keys to be unique within the
            // list. Selection also compares ids rather than objects, so a fresh copy of the
            // selected table is still highlighted.
            items(items = tables, key = { it.id }) { tbl ->
                TableCard(
                    table = tbl,
                    isSelected = selectedTable?.id == tbl.id,
                    currentLanguage = currentLanguage,
                    onClick = { onTableSelect(tbl) }
                )
            }
        }
    }
}

/**
 * One colour drives the whole chip: a 10 % tint for the background, the solid colour for the dot
 * and the solid colour for the label text.
 */
@Composable
private fun LegendChip(label: String, dot: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(dot.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dot)
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            color = dot
        )
    }
}

/**
 * Table tile for the table-management grid. The card is tinted by table status,
 * outlined in the status accent (or the brand maroon when selected), and shows the
 * status caption, a dining-table illustration and the table number.
 */
@Composable
fun TableCard(
    table: RestaurantTable,
    isSelected: Boolean,
    currentLanguage: String = "English",
    onClick: () -> Unit
) {
    // The when expression maps the status to four values, destructured in order as background,
    // accent, caption and text colour. It has no else branch, so it must cover every TableStatus
    // value.
    val (bgColor, accentColor, label, textColor) = when (table.status) {
        TableStatus.AVAILABLE -> Quad(statusAvailableBg, statusAvailableGreen, Localization.get("Vacant", currentLanguage), statusAvailableDark)
        // The occupied caption is the raw minute count plus " mins" and is not localized. A table
        // occupied for 0 minutes shows "0 mins".
        TableStatus.OCCUPIED  -> Quad(statusOccupiedBg,  statusOccupiedRed,  table.occupiedDurationMinutes.toString() + " mins", statusOccupiedDark)
        TableStatus.RESERVED  -> Quad(statusReservedBg,  statusReservedBlue, Localization.get("Reserved", currentLanguage),   statusReservedDark)
    }
    // Selection shows as a thicker 3 dp maroon border and a raised elevation of 6 dp instead of 2
    // dp. Unselected tiles keep the 1.5 dp status-colour border.
    val borderColor = if (isSelected) primaryMaroon else accentColor
    val borderWidth = if (isSelected) 3.dp else 1.5.dp

    // focusProperties is placed before clickable so that it applies to the focus target clickable
    // adds.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // Keep table tiles out of the Tab-focus traversal.
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            // Occupied tables are filled with the status accent itself.
            containerColor = if (table.status == TableStatus.OCCUPIED)
                accentColor
            else
                bgColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isSelected) 6.dp else 2.dp
        ),
        border = BorderStroke(borderWidth, borderColor)
    ) {
        // The caption, the picture and the "Table n" line are each one line, so the tile height
        // stays the same whatever the status.
        Column(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                color = textColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // The picture is drawn in the same accent colour as the border, and its chair layout
            // depends on the table's capacity.
            DiningTableIcon(
                count = table.capacity,
                color = accentColor,
                modifier = Modifier.fillMaxWidth().height(44.dp)
            )
            Text(
                text = Localization.get("Table", currentLanguage) + " " + table.number,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Small dining-table illustration: a rounded table in [color] with chairs along the
 * top and bottom (more of them for a larger [count]) and one chair at each end.
 */
@Composable
private fun DiningTableIcon(
    count: Int,
    color: Color,
    modifier: Modifier = Modifier
) {
    // All sizes inside the Canvas are in pixels. The 2f gaps, the 3f inset and the 1.5f stroke are
    // raw pixels, so unlike the dp sizes they do not grow with screen density.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Round-rect "table" anchored in the centre.
        val tableW = minOf(w * 0.92f, h * 1.25f) * 0.74f
        // The table is 56 % of the height, centred, so tableTop = 0.22 h. The chair rows above and
        // below use the remaining space.
        val tableH = h * 0.56f
        val tableLeft = (w - tableW) / 2f
        val tableTop = (h - tableH) / 2f

        // Chair colour — slightly muted vs the table itself so the silhouette reads.
        val chairColor = color.copy(alpha = 0.55f)
        // Top and bottom chairs are 30 % of the table width and 15 % of the canvas height. In the
        // example above that is about 12.2 × 6.6 px.
        val chairW = tableW * 0.30f
        val chairH = h * 0.15f
        val chairCorner = CornerRadius(chairH * 0.45f, chairH * 0.45f)

        // Chair seats per side (top and bottom) by count:
        // - below 3 → none
        // - 3 to 5  → 1
        // - 6 or 7  → 2
        // - 8+      → 3
        val seatsPerSide = when {
            count >= 8 -> 3
            count >= 6 -> 2
            count >= 3 -> 1
            else -> 0
        }

        // Top + bottom rows.
        for (i in 0 until seatsPerSide) {
            // Chairs divide the table width into seatsPerSide + 1 equal gaps. With 2 seats, their
            // centres sit at 1/3 and 2/3 of tableW from the table's left edge.
            val cx = tableLeft + tableW * (i + 1) / (seatsPerSide + 1f)
            // The top chair starts at tableTop − chairH − 2, which is 0.07 h − 2. With h = 44 that
            // is about 1.1 px. The value goes negative, and the chair is clipped at the edge, when
            // h is below about 28.6 px. The bottom chair mirrors this.
            drawChair(chairColor, chairCorner, cx - chairW / 2f, tableTop - chairH - 2f, chairW, chairH)
            drawChair(chairColor, chairCorner, cx - chairW / 2f, tableTop + tableH + 2f, chairW, chairH)
        }
        // End chairs (left + right).
        val sideW = chairH
        // End chairs are turned sideways: their width is chairH, their height is 42 % of the table
        // height, and they are centred vertically on the table.
        val sideH = tableH * 0.42f
        val sideTop = tableTop + (tableH - sideH) / 2f
        // End chairs are always drawn, so a table with a capacity below 3 still shows two chairs,
        // one at each end.
        drawChair(chairColor, chairCorner, tableLeft - sideW - 2f, sideTop, sideW, sideH)
        drawChair(chairColor, chairCorner, tableLeft + tableW + 2f, sideTop, sideW, sideH)

        // Table on top, filled with the given colour.
        val tableCorner = CornerRadius(tableH * 0.3f, tableH * 0.3f)
        // The table is drawn after the chairs, so it paints over anything they share. The 2 px
        // gaps normally keep them apart.
        drawRoundRect(
            color = color,
            topLeft = Offset(tableLeft, tableTop),
            size = Size(tableW, tableH),
            cornerRadius = tableCorner
        )
        // Thin white inner outline so the table doesn't look flat.
        val highlightInset = 3f
        // The inset is 3 px on each side, so the outline's size is 6 px smaller. Its corner radius
        // of 0.27 h is a little tighter than the table's 0.3 h, so it follows the inner curve.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.35f),
            topLeft = Offset(tableLeft + highlightInset, tableTop + highlightInset),
            size = Size(tableW - highlightInset * 2, tableH - highlightInset * 2),
            cornerRadius = CornerRadius(tableH * 0.27f, tableH * 0.27f),
            style = Stroke(width = 1.5f)
        )
    }
}

/**
 * Every chair shares one colour and one corner radius. The radius is 0.45 × chairH, so end chairs,
 * which are only chairH wide, come out almost pill-shaped.
 */
private fun DrawScope.drawChair(
    color: Color,
    corner: CornerRadius,
    x: Float,
    y: Float,
    w: Float,
    h: Float
) {
    drawRoundRect(
        color = color,
        topLeft = Offset(x, y),
        size = Size(w, h),
        cornerRadius = corner
    )
}

/**
 * A count below 6 gives four chairs (one top, one bottom, two in the middle row). A count of 6 or
 * more gives six. Any value above 6 changes nothing.
 */
@Composable
private fun ChairLayoutVisual(count: Int) {
    // Three rows of chairs: the top and bottom rows get a second chair for 6+ seats,
    // the middle row has one chair at each end.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(0.6f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            ChairNode()
            if (count >= 6) ChairNode()
        }
        Spacer(modifier = Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            ChairNode()
            ChairNode()
        }
        Spacer(modifier = Modifier.height(2.dp))
        Row(
            modifier = Modifier.fillMaxWidth(0.6f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            ChairNode()
            if (count >= 6) ChairNode()
        }
    }
}

/** A single chair: a small rounded bar filled with translucent grey. */
@Composable
private fun ChairNode() {
    // Every chair is a fixed 12 × 6 dp bar with no parameters, so all three rows look the same.
    Box(
        modifier = Modifier
            .size(12.dp, 6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(Color.Gray.copy(alpha = 0.35f))
    )
}

/**
 * Narrow variant of [LeftTablePanel]: a two-column grid of compact tiles with status
 * counters in the header instead of the legend.
 */
@Composable
fun CompactTablePanel(
    tables: List<RestaurantTable>,
    selectedTable: RestaurantTable?,
    onTableSelect: (RestaurantTable) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String = "English",
    onShowShortcuts: (() -> Unit)? = null
) {
    // Padding is tighter than the wide panel's 12 dp on all sides: 6 dp horizontal and 8 dp
    // vertical, to suit a narrow column.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(surfaceSoft)
            .padding(horizontal = 6.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f with the default fill lets the title take all free width, which pushes the
            // shortcut chip to the right edge without a separate spacer.
            Text(
                text = Localization.get("Tables", currentLanguage),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .weight(1f)
            )
            if (onShowShortcuts != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(primaryMaroon.copy(alpha = 0.08f))
                        .clickable(onClick = onShowShortcuts)
                        .padding(horizontal = 5.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Keyboard,
                        contentDescription = "Keyboard shortcuts",
                        tint = primaryMaroon,
                        modifier = Modifier.size(13.dp)
                    )
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = "F12",
                        color = primaryMaroon,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        // Per-status counters.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Each count scans the whole list once. Since the status when expressions in this file
            // have no else branch, these three counts together cover every table.
            CountDot(tables.count { it.status == TableStatus.AVAILABLE }, statusAvailableGreen)
            CountDot(tables.count { it.status == TableStatus.OCCUPIED }, statusOccupiedRed)
            CountDot(tables.count { it.status == TableStatus.RESERVED }, statusReservedBlue)
        }
        Spacer(Modifier.height(8.dp))

        // The message is shown above the grid rather than in its place. The grid is still
        // composed, with zero items.
        if (tables.isEmpty()) {
            Text(
                text = "No tables yet",
                color = Color.Gray,
                fontSize = 11.sp
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(bottom = 8.dp)
        ) {
            // Same id rules as the wide grid: ids must be unique, and selection matches by id, so
            // a null selectedTable selects no tile.
            items(items = tables, key = { it.id }) { tbl ->
                CompactTableTile(
                    table = tbl,
                    isSelected = selectedTable?.id == tbl.id,
                    currentLanguage = currentLanguage,
                    onClick = { onTableSelect(tbl) }
                )
            }
        }
    }
}

/**
 * Same pattern as LegendChip, with a 12 % tint, but it shows a number instead of a label.
 */
@Composable
private fun CountDot(count: Int, color: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = count.toString(),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
internal fun CompactTableTile(
    table: RestaurantTable,
    isSelected: Boolean,
    currentLanguage: String,
    onClick: () -> Unit
) {
    val isOccupied = table.status == TableStatus.OCCUPIED
    // For an occupied table the roles swap compared with the other statuses. The tile is filled
    // with the solid red, the text is white, and the darker red is used only for the border.
    val (bgColor, textColor, accentColor) = when (table.status) {
        TableStatus.AVAILABLE -> Triple(statusAvailableBg, statusAvailableDark, statusAvailableGreen)
        TableStatus.OCCUPIED  -> Triple(statusOccupiedRed, Color.White, statusOccupiedDark)
        TableStatus.RESERVED  -> Triple(statusReservedBg, statusReservedDark, statusReservedBlue)
    }
    val label = when (table.status) {
        TableStatus.AVAILABLE -> Localization.get("Vacant", currentLanguage)
        // The minute count is raised to at least 1. For example, 0 shows "1m" and 45 shows "45m".
        // The wide TableCard shows the raw value instead.
        TableStatus.OCCUPIED  -> maxOf(1, table.occupiedDurationMinutes).toString() + "m"
        TableStatus.RESERVED  -> Localization.get("Reserved", currentLanguage)
    }
    val borderWidth = if (isSelected) 3.dp else 1.dp
    // The unselected border uses the accent at 70 % opacity. When selected, it is a solid 3 dp
    // maroon border.
    val borderColor = if (isSelected) primaryMaroon else accentColor.copy(alpha = 0.7f)

    // The order of the modifiers matters. Clipping before background rounds the fill, and the
    // border uses the same 10 dp shape. focusProperties precedes clickable so the tile cannot be
    // focused. Padding comes last, so the whole tile, padding included, responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(BorderStroke(borderWidth, borderColor), RoundedCornerShape(10.dp))
            // Keep table tiles out of the Tab-focus traversal.
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The table number is the main content of the compact tile, at 22 sp, with the status
        // caption in smaller text below it.
        Text(
            text = table.number.toString(),
            color = textColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
        // The ellipsis keeps a long localized status caption on one line within the narrow
        // two-column tile.
        Text(
            text = label,
            color = if (isOccupied) Color.White else textColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
