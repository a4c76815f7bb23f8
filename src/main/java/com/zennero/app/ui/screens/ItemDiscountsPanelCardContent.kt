/*
 * Renders the body of the new-discount card and turns the cashier's choices into one call to
 * viewModel.applyItemDiscounts. All editable state is passed in as Compose state holders: the
 * percent and date text, the error, the picked item ids, and the search and category. This code
 * only reads and writes those holders. The filtered item list and the map of active discounts come
 * from the caller as plain values. Chips and the add and clear buttons fill picked; the apply
 * button validates the fields, hands over a copy of picked, then empties it.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.ItemDiscount
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Content of the new-discount card: percent and end date, item selection and the apply button. */
@Composable
internal fun ColumnScope.ItemDiscountsPanelCardContent(
    now: Long,
    viewModel: PosViewModel,
    percentText: MutableState<String>,
    error: MutableState<String?>,
    dateText: MutableState<String>,
    picked: SnapshotStateList<String>,
    search: MutableState<String>,
    catId: MutableState<String?>,
    state: State<PosUiState>,
    shown: List<MenuItem>,
    activeById: Map<String, ItemDiscount>,
    cur: String,
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SectionHeader(
            number = "1",
            title = "New discount",
            hint = "The percent comes off these items on every bill until the end date. The menu " +
                "shows the new price with a red badge.",
        )

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) { NewDiscountFields(percentText, error, dateText) }

        // ── Items ───────────────────────────────────────────────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "ITEMS", color = Color(0xFF64748B), fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
            )
            // The count chip is grey while nothing is picked and turns maroon-tinted once at least
            // one item is chosen.
            Chip(
                "${picked.size} chosen",
                if (picked.isEmpty()) Color(0xFFF1F5F9) else PrimaryMaroon.copy(alpha = 0.12f),
                if (picked.isEmpty()) Color(0xFF64748B) else PrimaryMaroon,
            )
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // These chips edit search and catId only; shown is passed in ready-filtered, so the
            // list below reflects them only through the caller.
            SearchAndCategoryChips(search, catId, state)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Keyed on shown so the lambda captures the current filtered list; without the key it
            // would keep adding items from an older filter. Only absent ids are added, so with
            // picked = [a] and shown = [a, b], picked becomes [a, b] with no duplicate. Picks
            // outside the filter are kept. The trailing Unit makes the lambda fit onClick.
            val addThese = remember(shown) {
                {
                    shown.forEach { item -> if (item.id !in picked) picked.add(item.id) }
                    Unit
                }
            }
            OutlinedButton(
                onClick = addThese,
                shape = RoundedCornerShape(50),
                border = BorderStroke(1.dp, PrimaryMaroon.copy(alpha = 0.5f)),
            ) { AddAllLabel(shown) }
            // Empties the whole selection, including ids picked under an earlier search or
            // category that are not on screen now.
            val clearPicked = remember { { picked.clear(); Unit } }
            OutlinedButton(onClick = clearPicked, shape = RoundedCornerShape(50)) {
                Text("Clear selection")
            }
        }

        // Cap the chip list's height and let it scroll on its own: the rest of the panel stays put.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF8FAFC))
                .border(1.dp, BorderLight, RoundedCornerShape(14.dp))
                .touchVerticalScroll(rememberScrollState())
                .padding(10.dp),
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chips sit in the height-capped box above, so a long menu scrolls here rather
                // than pushing the apply button down.
                ActiveDiscountList(shown, picked, activeById, cur)
            }
        }

        // ── Save ────────────────────────────────────────────────────────────────
        error.value?.let {
            // The banner exists only while error is non-null.
            Text(
                "⚠ $it",
                modifier = Modifier.fillMaxWidth()
                    .background(Color(0xFFFEF2F2), RoundedCornerShape(10.dp)).padding(10.dp),
                color = Color(0xFFB91C1C), fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The holders are read through value when the click runs, so the latest typed text and
        // selection are validated, not the values from the last composition.
        val apply = remember(now, viewModel) {
            {
                // Empty or non-numeric text becomes 0.0, which the first check rejects.
                val percent = percentText.value.toDoubleOrNull() ?: 0.0
                // The checks below treat null as an unreadable date and 0L as no end date.
                val endsAt = parseEnd(dateText.value)
                // Checks run in order and the first failure wins, so only one message is set per
                // click. For example, an empty percent reports the percent error even when no item
                // is picked.
                when {
                    percent <= 0 || percent > 100 -> error.value = "Type a percent between 1 and 100."
                    endsAt == null ->
                        error.value = "The date must look like 25/12/2026 (or leave it empty for no end date)."
                    // 0L is exempt from the past-date test because it means the discount never
                    // ends.
                    endsAt != 0L && endsAt < now -> error.value = "That date has already passed."
                    picked.isEmpty() -> error.value = "Choose at least one item."
                    else -> {
                        // toList passes a separate copy, so the clear on the next line cannot
                        // empty the list the view model received.
                        viewModel.applyItemDiscounts(picked.toList(), percent, endsAt)
                        picked.clear()
                        error.value = null
                    }
                }
            }
        }
        // The label is built from picked and percentText, so it updates as items are chosen or the
        // percent is edited.
        Button(
            onClick = apply,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PrimaryMaroon,
            ),
        ) { ApplyButtonLabel(picked, percentText) }
    }
}

/** A numbered step title with a grey hint under it. */
@Composable
internal fun SectionHeader(number: String, title: String, hint: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).background(PrimaryMaroon, CircleShape), contentAlignment = Alignment.Center) {
            Text(number, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(hint, color = Color(0xFF64748B), fontSize = 12.sp)
        }
    }
}

/** The percent and the end date; editing either clears the error. */
@Composable
private fun FlowRowScope.NewDiscountFields(
    percentText: MutableState<String>,
    error: MutableState<String?>,
    dateText: MutableState<String>,
) {
    OutlinedTextField(
        value = percentText.value,
        onValueChange = { percentText.value = it; error.value = null },
        modifier = Modifier.width(180.dp),
        label = { Text("Percent off (%)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
    OutlinedTextField(
        value = dateText.value,
        onValueChange = { dateText.value = it; error.value = null },
        modifier = Modifier.width(240.dp),
        label = { Text("Ends on (dd/mm/yyyy)") },
        placeholder = { Text("Empty: no end date") },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

/** A small rounded label. */
@Composable
internal fun Chip(text: String, bg: Color, fg: Color) {
    Text(
        text,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

/** A percent without a needless ".0": 25.0 gives "25", 12.5 stays "12.5". */
internal fun pctText(pct: Double): String = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()

/**
 * The end of the typed day (dd/MM/yyyy, this device's time zone) in milliseconds; 0 for an empty
 * text (no end date), null when the text is not such a date.
 */
internal fun parseEnd(text: String): Long? {
    val t = text.trim()
    if (t.isEmpty()) return 0L
    val day = try {
        SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).apply { isLenient = false }.parse(t)
    } catch (_: ParseException) {
        null
    } ?: return null
    val nextDay = Calendar.getInstance().apply { time = day; add(Calendar.DAY_OF_MONTH, 1) }
    return nextDay.timeInMillis - 1
}
