/*
 * Connects an offer form to state holders owned by the caller. Each input writes straight back
 * into its holder. Picking items only sets the pick flag. A picked photo is passed to
 * ItemImages.store under a key built from the draft's id, and the resulting absolute path is saved
 * on the draft.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zennero.app.data.BulkImport
import com.zennero.app.data.ItemImages
import com.zennero.app.data.Offer

@Composable
internal fun OfferFormBound(
    draft: MutableState<Offer>,
    oldPriceText: MutableState<String>,
    priceText: MutableState<String>,
    pickItems: MutableState<Boolean>,
) {
    OfferForm(
        offer = draft.value,
        onOffer = { draft.value = it },
        oldPriceInput = oldPriceText.value,
        onOldPriceInput = { oldPriceText.value = it },
        priceInput = priceText.value,
        onPriceInput = { priceText.value = it },
        onPickItems = { pickItems.value = true },
        onPickPhoto = {
            BulkImport.pickImageAsync { uri ->
                if (uri != null) {
                    // The storage key is "offer_" followed by the draft id, so id 7 gives
                    // "offer_7". A null uri leaves the draft unchanged.
                    val path = ItemImages.store(uri, itemId = "offer_${draft.value.id}").absolutePath
                    // draft.value is read again when the callback runs, so the photo path goes
                    // onto the draft as it is when the picker returns.
                    draft.value = draft.value.copy(photoPath = path)
                }
            }
        },
    )
}
