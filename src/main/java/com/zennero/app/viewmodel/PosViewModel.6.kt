/*
 * Handles the subscription side of the point-of-sale screen. It tracks which store account the
 * license belongs to, loads the plan and payment-method catalogs with a cached fallback, submits
 * manual payment requests, applies remote account resets and checks a master PIN. startLicenseSync
 * is the entry point: it sets planEmail, listens for license updates, fetches the support phone
 * and calls loadPlans, which then calls loadPayRequests. loadPayRequests and sendPayRequest both
 * read planEmail, so they depend on startLicenseSync having run first. Every result goes into the
 * ui state through update, and catalogs are also cached in LocalStore config.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.Plans
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {
    /**
     * A hex SHA-256 digest that checkMasterPin compares against, so the PIN itself is not kept in
     * the class.
     */
    private val masterPinHash: String = "MASTER_PIN_SHA256_PLACEHOLDER"
    /**
     * Cancelled and cleared at the start of every startLicenseSync.
     */
    private var licenseHeartbeat: Job? = null
    private var licenseTouched = false; @Volatile private var planEmail = ""; private var licenseCreateTried = false

    private fun startLicenseSync(email: String) {
        licenseHeartbeat?.cancel(); licenseHeartbeat = null
        if (LocalStore.loadConfig()["licenseStore"] != email.trim().lowercase()) {
            _uiState.update { it.copy(showPaywall = false, licenseChecking = true, demoEndsAt = 0L, paywallMessage = "") }
            LocalStore.updateConfig(mapOf("licenseStore" to email.trim().lowercase(), "licenseChecked" to "false"))
        }
        licenseCreateTried = false
        licenseTouched = false
        planEmail = email
        // Each license result is passed to applyLicense together with the email it was requested
        // for.
        FirebaseManager.listenForLicense(email) { lic ->
            applyLicense(email, lic)
        }
        FirebaseManager.fetchSupportPhone { ph ->
            if (ph != null && ph != _uiState.value.supportPhone) {
                _uiState.update { it.copy(supportPhone = ph) }
                LocalStore.updateConfig(mapOf("supportPhone" to ph))
            }
        }
        // Fresh plans + the latest pay-request status
        loadPlans()
    }

    /** Load the plan catalog (platform → offline cache),
     * payment methods (platform → cache) and own latest
     * pay-request. */
    fun loadPlans() {
        val cfg = LocalStore.loadConfig()
        // Returns null when the key is missing or holds invalid JSON, so a corrupt cache never
        // throws here.
        fun cached(key: String): org.json.JSONObject? = cfg[key]?.let { runCatching { org.json.JSONObject(it) }.getOrNull() }
        _uiState.update {
            // The cache fills a list only when that list is still empty, so data already loaded is
            // not replaced by older cached data. The platform fetches below overwrite either
            // source.
            it.copy(planPackages = if (it.planPackages.isNotEmpty()) it.planPackages else Plans.parsePackages(cached("planPackages")),
                paymentMethods = if (it.paymentMethods.isNotEmpty()) it.paymentMethods else Plans.parseMethods(cached("paymentMethods")))
        }
        // A null result means the fetch failed and the current list stays. A success replaces the
        // state and refreshes the offline cache. The two fetches may finish in either order.
        FirebaseManager.fetchPlatformJson("packages") { p ->
            if (p != null) {
                _uiState.update { it.copy(planPackages = Plans.parsePackages(p)) }
                LocalStore.updateConfig(mapOf("planPackages" to p.toString()))
            }
        }
        FirebaseManager.fetchPlatformJson("paymentMethods") { p ->
            if (p != null) {
                _uiState.update { it.copy(paymentMethods = Plans.parseMethods(p)) }
                LocalStore.updateConfig(mapOf("paymentMethods" to p.toString()))
            }
        }
        loadPayRequests()
    }

    /**
     * Clears the old payRequestMessage so a previous result is not shown when the dialog reopens.
     */
    fun openPlans() { _uiState.update { it.copy(showPlansDialog = true, payRequestMessage = null) }; loadPlans() }
    fun closePlans() { _uiState.update { it.copy(showPlansDialog = false, payRequestMessage = null) } }

    /** Pull this store's pay requests and remember the most recent one. */
    private fun loadPayRequests() {
        // A null result leaves the previously stored payRequest in place.
        FirebaseManager.fetchPayRequests(planEmail) { p ->
            if (p != null) _uiState.update { it.copy(payRequest = Plans.latestRequest(p)) }
        }
    }

    /** Submit a manual payment request. */
    fun sendPayRequest(pkg: PlanPackage, method: PaymentMethod?, reference: String, note: String, onSent: () -> Unit) {
        // The busy flag blocks a second submission while one is still in flight.
        if (_uiState.value.payRequestBusy) return
        if (planEmail.isBlank()) { _uiState.update { it.copy(payRequestMessage = "Sign in to the store first.") }; return }
        // The id is built as "r", then the base-36 milliseconds, then a four-digit random number.
        // For example, 36 ms and 1234 give "r101234".
        val rid = "r" + System.currentTimeMillis().toString(36) + (1000..9999).random()
        val json = Plans.requestJson(pkg, method, reference, note, _uiState.value.restaurantName, planEmail)
        _uiState.update { it.copy(payRequestBusy = true, payRequestMessage = null) }
        FirebaseManager.sendPayRequest(planEmail, rid, json) { ok ->
            _uiState.update {
                it.copy(payRequestBusy = false,
                    payRequestMessage = if (ok) "Sent. Your subscription is extended as soon as the payment is confirmed." else "Could not send. Check the internet connection and try again.")
            }
            // On success, reloading makes the new request the latest one. onSent runs only after a
            // successful send.
            if (ok) { loadPayRequests(); onSent() }
        }
    }

    // ----------------------------------------------------------
    // ACCOUNT RESET — fresh start
    // ----------------------------------------------------------

    /**
     * When [resetAt] is newer than the last reset this store already applied,
     * it drops the store's old data locally (orders and handovers from before
     * the reset, carts and totals; every table is freed) so it starts fresh.
     * Each store remembers the last reset it handled, so an older reset never
     * triggers twice, but a NEWER one resets it again.
     */
    private fun applyAccountReset(email: String, resetAt: Long) {
        // A missing or non-numeric value counts as 0, so the first positive resetAt always
        // applies.
        val seen = LocalStore.loadConfig()["accountResetSeen"]?.toLongOrNull() ?: 0L
        if (resetAt <= seen) return // already reset for this (or a newer) cut-off
        // The marker is saved before clearing, so a repeated delivery of the same resetAt returns
        // early.
        LocalStore.updateConfig(mapOf("accountResetSeen" to resetAt.toString()))
        _uiState.update {
            // Keep only orders and handovers made since the reset
            val cleaned = it.ordersList.filter { o -> o.createdAt >= resetAt }
            val cleanedHandovers = it.handovers.filter { h -> h.at >= resetAt }
            // Release every table
            val tables = it.tables.map { t -> t.copy(status = TableStatus.AVAILABLE, guestCount = 0, currentOrderId = null) }
            it.copy(
                tables = tables,
                selectedTableForCart = null,
                tableCarts = emptyMap(),
                cart = emptyList(),
                cartSubtotal = 0.0,
                cartTotal = 0.0,
                orders = emptyList(),
                totalRevenue = 0.0,
                cashTotal = 0.0,
                cardTotal = 0.0,
                recentOrders = emptyList(),
                lastOrder = null,
                pendingRevisions = emptyMap(),
                ordersList = cleaned,
                cashDrawerOpen = false,
                cashOpening = "",
                cashCounted = "",
                handovers = cleanedHandovers
            )
        }
        // Saves the filtered orders under this email and the emptied drawer, so the reset survives
        // a restart.
        LocalPosStorage.saveOrders(email, _uiState.value.ordersList)
        saveCashDrawer()
        showSnackBar("Accounts were reset. Starting fresh!")
    }

    /**
     * The PIN is trimmed and prefixed before hashing, so " 1234 " matches "1234". Each digest byte
     * becomes two lowercase hex digits, 64 characters in all.
     */
    fun checkMasterPin(pin: String): Boolean {
        val hash = java.security.MessageDigest.getInstance("SHA-256")
            .digest("rpos-master:${pin.trim()}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return hash == masterPinHash
    }


}
