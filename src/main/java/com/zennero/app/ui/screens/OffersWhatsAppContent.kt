/*
 * Connects the offer's WhatsApp panel to the view model. Content shows the draft message, or a
 * generated default when it is blank. It lists the phone customers with the shared selected-id
 * list and shows send progress from the view model. Sending saves the draft first, then gives the
 * view model the offer with the resolved message and the chosen customers. Stop and clear-result
 * go straight to the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.Customer
import com.zennero.app.data.Offer
import com.zennero.app.data.PlatformHooks
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class OffersWhatsAppContent(
    private val phoneCustomers: List<Customer>,
    private val selected: SnapshotStateList<String>,
    private val ready: Boolean,
    private val viewModel: PosViewModel,
    private val shown: Offer,
    private val uiState: androidx.compose.runtime.State<PosUiState>,
    private val draft: androidx.compose.runtime.MutableState<Offer>,
    private val send: androidx.compose.runtime.State<PosViewModel.OfferSendProgress>,
) {
    @Composable
    fun Content() {
        WhatsAppPanel(
            message = draftValue(draft).message.ifBlank {
                defaultMessage(uiStateValue(uiState).restaurantName, shown, uiStateValue(uiState).currencySymbol)
            },
            onMessage = remember { { message -> setDraftValue(draft, draftValue(draft).copy(message = message)) } },
            customers = phoneCustomers,
            selected = selected,
            send = sendProgressValue(send),
            isDesktop = PlatformHooks.isDesktop,
            onSend = remember(ready, viewModel, shown, uiState, phoneCustomers) {
                { sendToSelected(shown, viewModel, phoneCustomers, ready, uiState, draft, selected) }
            },
            onStop = remember(viewModel) { { viewModel.stopOfferSend() } },
            onClearResult = remember(viewModel) { { viewModel.clearOfferSend() } },
        )
    }

    private fun sendToSelected(
        shown: Offer,
        viewModel: PosViewModel,
        phoneCustomers: List<Customer>,
        ready: Boolean,
        uiState: androidx.compose.runtime.State<PosUiState>,
        draft: androidx.compose.runtime.MutableState<Offer>,
        selected: SnapshotStateList<String>,
    ) {
        // Sending is dropped if saving the draft returns false.
        if (!saveCurrent(ready, viewModel, shown, uiStateValue(uiState), draft)) return
        // The copy keeps every field of shown but replaces the message with the resolved text. The
        // draft itself is not changed.
        val whatsappOffer = shown.copy(
            message = draftValue(draft).message.ifBlank {
                defaultMessage(uiStateValue(uiState).restaurantName, shown, uiStateValue(uiState).currencySymbol)
            },
        )
        // Recipients are the phone customers whose id is in selected. For example, with customers
        // A, B and C and selected [C, X], only C is sent to, because X is not among the phone
        // customers.
        viewModel.sendOfferToCustomers(whatsappOffer, phoneCustomers.filter { selected.contains(it.id) })
    }
}
