/*
 * Holds the point-of-sale screen's actions for per-item discounts, offers and their posters, guest
 * table requests and the progress of sending offers. Each change first rewrites the shared UI
 * state flow, then reads the updated value back to encode and store it through LocalStore, and for
 * offers also republishes the QR menu. The order matters because the save steps serialise the
 * current state rather than the change itself. Offer sending reports through its own progress
 * flow, and a volatile flag lets another caller ask a running send to stop.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.data.Offer
import com.zennero.app.data.OfferCodec
import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.model.OfferPosterInfo
import com.zennero.app.model.OfferPosterRenderer
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /** Set to ask a running offer send to stop. */
    @Volatile
    private var offerSendStop = false
    /**
     * Private mutable progress, exposed read-only as offerSend. It starts as a default
     * OfferSendProgress.
     */
    private val _offerSend = MutableStateFlow(OfferSendProgress())
    val offerSend: StateFlow<OfferSendProgress> = _offerSend.asStateFlow()

    /** Marks a guest table request with [status] in the cloud and drops it from the local list. */
    private fun finishTableRequest(request: TableRequest, status: String) {
        // The cloud status is written first, then every local request with this id is filtered
        // out, so the request leaves the list even when the id repeats.
        FirebaseManager.setTableRequestStatus(_uiState.value.qrId, qrBranchKey(), request.id, status)
        _uiState.update { state ->
            state.copy(tableRequests = state.tableRequests.filter { it.id != request.id })
        }
    }

    /** Random 8-character offer id; the alphabet leaves out look-alike characters (l, o, 0, 1). */
    fun newOfferId(): String {
        // The 32-character alphabet and 8 draws give 32^8, which is 2^40, possible ids.
        val random = SecureRandom()
        val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
        return (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    private fun saveItemDiscounts() {
        // The encoded list is read from the already-updated state, so every caller changes
        // itemDiscounts before calling this.
        LocalStore.updateConfig(
            mapOf("itemDiscounts" to ItemDiscountCodec.encode(_uiState.value.itemDiscounts))
        )
        syncSettingsToCloud()
    }

    /** Puts a [percent] discount on every item in [itemIds], replacing any discount they already had. */
    fun applyItemDiscounts(itemIds: Collection<String>, percent: Double, endsAt: Long) {
        // Clamping sends 150 to 100 and -5 to 0, and a 0 is then rejected by the check below.
        val pct = percent.coerceIn(0.0, 100.0)
        if (itemIds.isEmpty() || pct <= 0.0) {
            showSnackBar("Choose the items and type a percent.")
            return
        }
        // An item id that is not on the menu gets an empty name instead of failing.
        val names = _uiState.value.allMenuItems.associate { it.id to it.name }
        val now = System.currentTimeMillis()
        // All ids in one call share the same timestamp, so the index suffix keeps them distinct.
        // For example, d_<now>_0 and d_<now>_1.
        val added = itemIds.mapIndexed { i, itemId ->
            ItemDiscount("d_${now}_$i", itemId, names[itemId] ?: "", pct, endsAt, now)
        }
        // Old discounts for the chosen items are dropped before the new ones are appended, so each
        // chosen item ends with the discount from this call.
        _uiState.update { state ->
            state.copy(itemDiscounts = state.itemDiscounts.filter { it.itemId !in itemIds } + added)
        }
        saveItemDiscounts()
        // A whole percent prints without decimals, so 25.0 shows as "25" while 12.5 stays "12.5".
        val pctText = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()
        // An endsAt of 0 or less means there is no end date, so the message just ends with a full
        // stop.
        val until = if (endsAt > 0L) {
            " until " + SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date(endsAt))
        } else {
            "."
        }
        showSnackBar("${added.size} item(s): $pctText% off$until")
    }

    fun updateItemDiscount(id: String, percent: Double, endsAt: Long) {
        _uiState.update { state ->
            state.copy(itemDiscounts = state.itemDiscounts.map {
                // This clamps the percent like applyItemDiscounts does, but does not reject 0, so
                // a discount can be set to 0% here.
                if (it.id == id) it.copy(percent = percent.coerceIn(0.0, 100.0), endsAt = endsAt) else it
            })
        }
        saveItemDiscounts()
    }

    fun removeItemDiscount(id: String) {
        _uiState.update { state ->
            state.copy(itemDiscounts = state.itemDiscounts.filter { it.id != id })
        }
        saveItemDiscounts()
    }

    fun clearExpiredItemDiscounts() {
        val now = System.currentTimeMillis()
        // Only discounts whose activeAt(now) is true are kept. The result is saved even when
        // nothing was removed.
        _uiState.update { state ->
            state.copy(itemDiscounts = state.itemDiscounts.filter { it.activeAt(now) })
        }
        saveItemDiscounts()
    }

    /** Replaces the offer with the same id, or adds it at the top, then republishes the QR menu. */
    fun saveOffer(offer: Offer) {
        _uiState.update { state ->
            val offers = if (state.offers.any { it.id == offer.id }) {
                state.offers.map { if (it.id == offer.id) offer else it }
            } else {
                listOf(offer) + state.offers
            }
            state.copy(offers = offers)
        }
        LocalStore.updateConfig(mapOf("offers" to OfferCodec.encode(_uiState.value.offers)))
        ensureQrId()
        publishQrMenuIfChanged()
        showSnackBar("Offer saved. The QR code on its poster now opens it.")
    }

    fun deleteOffer(id: String) {
        _uiState.update { state ->
            state.copy(offers = state.offers.filter { it.id != id })
        }
        LocalStore.updateConfig(mapOf("offers" to OfferCodec.encode(_uiState.value.offers)))
        publishQrMenuIfChanged()
    }

    fun offerPosterInfo(offer: Offer, customerName: String = "", customerPhone: String = ""): OfferPosterInfo {
        val state = _uiState.value

        // Always three decimals with an English locale, so 2.5 becomes "<symbol> 2.500" with a dot
        // separator whatever the device locale is.
        fun money(amount: Double): String =
            state.currencySymbol + " " + String.format(Locale.ENGLISH, "%.3f", amount)

        // The poster QR needs a till id, so one is made if none exists yet.
        val qrId = state.qrId.ifBlank { ensureQrId() }
        val palette = OfferPalettes.of(offer.palette)
        // The customer name and phone go into the QR link. Both default to empty for a general
        // poster.
        val url = TableQr.offerUrl(qrId, qrBranchKey(), offer.id, customerName, customerPhone)
        return OfferPosterInfo(
            state.invoiceName,
            state.invoiceNameAr,
            state.invoiceBranchLine,
            state.invoicePhone,
            state.invoiceAddress,
            state.logoImagePath ?: "",
            offer.photoPath,
            offer.title,
            offer.titleAr,
            offer.itemLines,
            if (offer.oldPrice > 0.0) money(offer.oldPrice) else "",
            money(offer.price),
            offer.badge,
            offer.validUntil,
            palette.first,
            palette.second,
            palette.third,
            TableQr.matrix(url)
        )
    }

    /**
     * Returns whatever OfferPosterRenderer.savePng reports for writing the PNG to file.
     */
    fun renderOfferPoster(
        offer: Offer,
        file: File,
        customerName: String = "",
        customerPhone: String = ""
    ): Boolean = OfferPosterRenderer.savePng(offerPosterInfo(offer, customerName, customerPhone), file)

    fun stopOfferSend() {
        // This only raises the flag and does not reset it.
        offerSendStop = true
    }

    /** Resets the send progress, but only once no send is running. */
    fun clearOfferSend() {
        // While a send is running, the call does nothing, so its progress is not lost.
        if (!_offerSend.value.running) {
            _offerSend.value = OfferSendProgress()
        }
    }
}
