/*
 * Labels an offer button with the offer's title, or "Offer" when the title is blank, and uses bold
 * text when that offer is the selected one.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.zennero.app.data.Offer
import com.zennero.app.ui.components.Text

@Composable
internal fun RowScope.OfferButtonLabel(o: Offer, on: Boolean) {
    Text(o.title.ifBlank { "Offer" }, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
}
