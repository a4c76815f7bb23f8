/*
 * Renders the offer selector as buttons in a flow row: a filled "+ New" button, then one outlined
 * button for each offer in the current UI state. Every button calls loadOffer with the same draft
 * and price-text holders, so choosing one replaces the form's contents. The offer whose id equals
 * the draft's id gets a 2dp border in the primary color and a bold label.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zennero.app.data.Offer
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun FlowRowScope.OfferPickerRow(
    viewModel: PosViewModel,
    draft: MutableState<Offer>,
    oldPriceText: MutableState<String>,
    priceText: MutableState<String>,
    state: State<PosUiState>,
) {
    // gold holds primaryMaroon; it fills the new-offer button and colors the selected offer's
    // border.
    val gold = primaryMaroon
    val border = borderLight
    val shape = RoundedCornerShape(10.dp)
    // A new offer gets a fresh id and empty title and photo path, then loads through the same
    // path as existing offers.
    Button(onClick = { loadOffer(draft, oldPriceText, priceText, Offer(id = viewModel.newOfferId(), title = "", photoPath = "")) },
        colors = ButtonDefaults.buttonColors(containerColor = gold), shape = shape) {
        Text("+ New", fontWeight = FontWeight.Bold)
    }
    state.value.offers.forEach { o ->
        val on = o.id == draft.value.id
        OutlinedButton(onClick = { loadOffer(draft, oldPriceText, priceText, o) }, shape = shape,
            border = BorderStroke(if (on) 2.dp else 1.dp, if (on) gold else border)) { OfferButtonLabel(o, on) }
    }
}
