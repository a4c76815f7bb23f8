/*
 * Renders a shared observable address list as pill-shaped chips in a flow row, each with a cross
 * that deletes its entry. The list, note text and error flag are owned elsewhere; a removal
 * changes the list first, then persists it and sets a non-error note.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Aktive Adress-Zeile: jede Adresse als kleine Plakette, Antippen des
 * Kreuzes entfernt sie. Beim Entfernen wird die Liste sofort gespeichert
 * und eine Meldung gesetzt.
 */
internal class AddressChips(
    private val addresses: SnapshotStateList<String>,
    private val note: MutableState<String>,
    private val noteIsError: MutableState<Boolean>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Loops over a copy, so a click-driven removal never alters the list being walked;
        // recomposition then rebuilds the chips from the new contents.
        for (address in addresses.toList()) {
            // Keyed on the address, so the handler survives recomposition and is rebuilt only when
            // that slot's address changes; with duplicate addresses, remove drops just the first
            // match.
            val remove =
                remember(address) {
                    {
                        addresses.remove(address)
                        persist(addresses)
                        say(note, noteIsError, "Removed $address.", isError = false)
                    }
                }

            Row(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFDCFCE7))
                        .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "✉️ $address",
                    color = Color(0xFF166534),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Only the cross reacts to taps; its 4 dp padding plus the row's 6 dp end padding
                // leaves 10 dp after the glyph.
                Text(
                    "✕",
                    modifier =
                        Modifier
                            .clickable(onClick = remove)
                            .padding(horizontal = 4.dp),
                    color = Color(0xFFB91C1C),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
