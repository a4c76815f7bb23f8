/*
 * Merges a map of settings received from the remote side into the local config and the UI state
 * flow. applySharedSettings first applies the app preferences, then picks a remote or current
 * value for each key. It keeps this device's branch edits while branchEditsPending is set and
 * writes the logo and pay-QR images to files. Only if something differs does it save everything
 * through LocalStore.updateConfig, push one state update and refresh the filtered items. The
 * volatile fields carry data from one sync call to the next.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.AppPaths
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffCodec
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.MenuItem
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.QuickNotes
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File

class PosViewModel : ViewModel() {

    /**
     * When set, this is the base list that effectiveItems re-derives allMenuItems from, instead of
     * the list already held in the state.
     */
    @Volatile private var baseCatalogItems: List<MenuItem>? = null
    /**
     * While true on a branch device, this branch's local menu and item overrides beat the remote
     * ones. applySharedSettings resets it once the remote entries equal the local ones.
     */
    @Volatile private var branchEditsPending = false

    /**
     * Rewritten on every sync with the four profile fields (empty string when a field is missing),
     * even on devices that keep their own profile.
     */
    @Volatile private var remoteProfile: Map<String, String>? = null
    /**
     * Hash of the last logo hex written to a file. Starts at 0, so the first logo received after
     * construction is always written.
     */
    @Volatile private var lastAppliedLogoHash = 0
    // Keys of the app preferences taken from the remote "appPrefs" blob.
    private val APP_PREF_KEYS: List<String>

    /** Applies the app preferences from the remote "appPrefs" blob that differ from the local config. */
    private fun applyAppPrefs(remote: Map<String, String>) {
        // No appPrefs key means there is nothing to apply.
        val json = remote["appPrefs"] ?: return
        // Malformed JSON is ignored, and no preference changes.
        val obj = try { JSONObject(json) } catch (e: Exception) { return }
        val current = LocalStore.loadConfig()
        // A missing local key counts as "". Example: local has no printBillOnPay, so remote "" is
        // not a change but remote "false" is.
        val changed = APP_PREF_KEYS.filter { k -> obj.has(k) && obj.optString(k) != (current[k] ?: "") }
        if (changed.isEmpty()) return
        // Only the differing keys are written, each with the remote string value.
        LocalStore.updateConfig(changed.associateWith { obj.optString(it) })
        // Re-apply hours so the business-day boundary stays in sync.
        val cfg = LocalStore.loadConfig()
        // Reads the saved config again, so a missing hours value falls back to 600 or 120 even if
        // only other keys changed.
        BusinessDay.configure(
            cfg["shopHoursOn"] == "true",
            cfg["shopOpenMin"]?.toIntOrNull() ?: 600,
            cfg["shopCloseMin"]?.toIntOrNull() ?: 120
        )
        // Flags tested with != "false" default to on when the key is missing, and those tested
        // with == "true" default to off. Lists like "a,,b" become {a, b}. A blank footer keeps the
        // current one.
        _uiState.update { s ->
            s.copy(
                hoursEnabled     = cfg["shopHoursOn"] == "true",
                hoursOpenMin     = cfg["shopOpenMin"]?.toIntOrNull() ?: 600,
                hoursCloseMin    = cfg["shopCloseMin"]?.toIntOrNull() ?: 120,
                autoSendPurchPdf = cfg["autoSendPurchasePdf"] != "false",
                paymentEntryOn   = cfg["paymentEntry"] == "true",
                whatsappBillOn   = cfg["whatsappBill"] == "true",
                tablesOnDashboard= cfg["tablesOnDashboard"] != "false",
                tablesFullPage   = cfg["tablesFullPage"] == "true",
                hiddenPayButtons = cfg["hiddenPayButtons"].orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
                pinOffOps        = cfg["pinOff"].orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
                printBillOnPay   = cfg["printBillOnPay"] != "false",
                kotOnlyForTables = cfg["kotOnlyForTables"] != "false",
                whatsAppCountryCode = cfg["whatsappCountryCode"].orEmpty().ifBlank { "968" },
                receiptFooterNote = cfg["receiptFooter"].orEmpty().ifBlank { s.receiptFooterNote }
            )
        }
    }

    // ── Shared settings ─────────────────────────────────────────────────────

    private fun applySharedSettings(remote: Map<String, String>, state: PosUiState) {
        // Runs first and on its own: it can change the config and state even when the rest returns
        // early at the no-change check below.
        applyAppPrefs(remote)
        val staff     = StaffCodec.decode(remote["staff"])
        val customers = CustomerCodec.decode(remote["customers"])
        val nameAr    = remote["restaurantNameAr"].orEmpty()
        val ws        = remote["bossWhatsapp"].orEmpty()
        // A branch device mirrors the main-branch Telegram setting from the remote side.
        if (state.isBranchDevice && remote.containsKey("mainTg")) {
            val mainTg = remote["mainTg"].orEmpty()
            if ((LocalStore.loadConfig()["mainTg"].orEmpty()) != mainTg)
                LocalStore.updateConfig(mapOf("mainTg" to mainTg))
        }
        // Same for the main branch report e-mail.
        val mainReportMail = when {
            state.isBranchDevice && remote.containsKey("mainReportMail") ->
                remote["mainReportMail"].orEmpty()
            else -> state.mainReportMail
        }
        // Keep the profile fields as received.
        remoteProfile = mapOf(
            "contactPhone" to remote["contactPhone"].orEmpty(),
            "fullAddress" to remote["fullAddress"].orEmpty(),
            "vatId" to remote["vatId"].orEmpty(),
            "crNumber" to remote["crNumber"].orEmpty()
        )
        // The profile is taken from the remote side only on a non-branch device that received a contact phone.
        val useRemoteProfile = !state.isBranchDevice && remote.containsKey("contactPhone")
        // Example: a branch device keeps its own state.contactPhone even when the remote map
        // carries one.
        val phone  = if (useRemoteProfile)
            remote["contactPhone"].orEmpty() else state.contactPhone
        val adr    = if (useRemoteProfile)
            remote["fullAddress"].orEmpty() else state.fullAddress
        val vat    = if (useRemoteProfile)
            remote["vatId"].orEmpty() else state.vatId
        val cr     = if (useRemoteProfile)
            remote["crNumber"].orEmpty() else state.crNumber
        // Always decoded from the remote value, with no keep-local fallback like the one used for
        // overrides and menus.
        val branches  = BranchCodec.decode(remote["branches"])
        // An absent key keeps the local overrides.
        var overrides = if (remote.containsKey("branchItems"))
            ItemOverrideCodec.decode(remote["branchItems"]) else state.itemOverrides
        // Per-branch menu: same keep-local rule.
        var bmenu = if (remote.containsKey("branchMenu"))
            BranchMenuCodec.decode(remote["branchMenu"]) else state.branchMenus
        // Clear a pending edit flag the moment the server state matches ours.
        if (branchEditsPending && state.isBranchDevice &&
            bmenu[state.branchId] == state.branchMenus[state.branchId] &&
            overrides[state.branchId] == state.itemOverrides[state.branchId]) {
            // Once cleared here, the two guards below skip this round and the remote entries are
            // accepted.
            branchEditsPending = false
        }
        // Preserve local branch menu edits until the server state matches them.
        if (branchEditsPending && state.isBranchDevice) {
            // If there is no local entry, the remote one is dropped, so a local removal also
            // survives until the server agrees.
            state.branchMenus[state.branchId]?.let { bmenu += state.branchId to it }
            ?: run { bmenu = bmenu - state.branchId }
        }
        // Same guard for the item overrides (branchItems blob).
        if (branchEditsPending && state.isBranchDevice) {
            // The let block yields Unit, so run only executes when the local entry is null.
            state.itemOverrides[state.branchId]?.let { overrides += state.branchId to it }
            ?: run { overrides = overrides - state.branchId }
        }
        // Same keep-local rule when the key is absent, but not guarded by branchEditsPending.
        val discounts = if (remote.containsKey("itemDiscounts"))
            ItemDiscountCodec.decode(remote["itemDiscounts"]) else state.itemDiscounts

        var logoPath = state.logoImagePath
        val logoHex  = remote["logoHex"].orEmpty()
        // Compares only String.hashCode, so a repeat of the same hex skips the write.
        if (logoHex.isNotEmpty() && logoHex.hashCode() != lastAppliedLogoHash) {
            try {
                // The absolute hash in the file name gives each logo its own file name.
                val file = File(AppPaths.dataDir("logo"), "logo_${logoHex.hashCode().let { kotlin.math.abs(it) }}.png")
                // If anything throws before the next lines, logoPath and lastAppliedLogoHash stay
                // unchanged, so the next sync tries again.
                file.writeBytes(hexToBytes(logoHex))
                logoPath = file.absolutePath
                lastAppliedLogoHash = logoHex.hashCode()
            } catch (e: Exception) { e.printStackTrace() }
        }
        // Pay-QR: only touched when the key is present; an empty value clears it.
        var payQrPath = state.payQrPath
        if (remote.containsKey("payQrHex")) {
            val qrHex = remote["payQrHex"].orEmpty()
            // An existing file with the same name is reused without rewriting. On a failure the
            // previous path is kept.
            payQrPath = if (qrHex.isEmpty()) null else try {
                val file = File(AppPaths.dataDir("logo"), "payqr_${kotlin.math.abs(qrHex.hashCode())}.png")
                if (!file.exists()) file.writeBytes(hexToBytes(qrHex))
                file.absolutePath
            } catch (e: Exception) { e.printStackTrace(); state.payQrPath }
        }

        // Invoice-designer fields — applied only when the server actually sent them.
        val designs   = if (remote.containsKey("invoiceDesigns"))
            InvoiceDesignCodec.decode(remote["invoiceDesigns"]) else state.invoiceDesigns
        // A blank remote id keeps the current one, so the remote side cannot clear it.
        val designId  = remote["invoiceDesignId"].orEmpty().ifBlank { state.invoiceDesignId }
        // Quick-notes library — same only-when-sent rule.
        val quickNotes = if (remote.containsKey("quickNotes"))
            QuickNotes.decode(remote["quickNotes"]) else state.quickNotes
        // Purchase-entry item catalog — same only-when-sent rule.
        val purchaseItems = if (remote.containsKey("purchaseItems"))
            PurchaseItemCodec.decode(remote["purchaseItems"]) else state.purchaseItems

        // Nothing changed → bail out without touching the config or the UI state flow.
        if (staff == state.staffMembers && customers == state.customers &&
            nameAr == state.restaurantNameAr && purchaseItems == state.purchaseItems && ws == state.bossWhatsapp &&
            mainReportMail == state.mainReportMail &&
            phone == state.contactPhone && adr == state.fullAddress && vat == state.vatId &&
            cr == state.crNumber && logoPath == state.logoImagePath && payQrPath == state.payQrPath &&
            branches == state.branches && overrides == state.itemOverrides &&
            bmenu == state.branchMenus && discounts == state.itemDiscounts &&
            designs == state.invoiceDesigns && designId == state.invoiceDesignId &&
            quickNotes == state.quickNotes) return

        // Profile fields are saved under the keys phone, address and taxNumber, not the remote
        // names. The config is saved before the state is updated.
        LocalStore.updateConfig(mapOf(
            "staff" to StaffCodec.encode(staff),
            "customers" to CustomerCodec.encode(customers),
            "restaurantNameAr" to nameAr,
            "bossWhatsapp" to ws,
            "mainReportMail" to mainReportMail,
            "phone" to phone, "address" to adr, "taxNumber" to vat, "crNumber" to cr,
            "branches" to BranchCodec.encode(branches),
            "branchItems" to ItemOverrideCodec.encode(overrides),
            "branchMenu" to BranchMenuCodec.encode(bmenu),
            "itemDiscounts" to ItemDiscountCodec.encode(discounts),
            "logoPath" to logoPath.orEmpty(),
            "payQrPath" to payQrPath.orEmpty(),
            "invoiceDesigns" to InvoiceDesignCodec.encode(designs),
            "invoiceDesignId" to designId,
            "quickNotes" to QuickNotes.encode(quickNotes),
            "purchaseItems" to PurchaseItemCodec.encode(purchaseItems)
        ))
        // MutableStateFlow.update may rerun this lambda on contention, so it copies from the
        // current value it, not from the state parameter.
        _uiState.update {
            val next = it.copy(
                staffMembers = staff, customers = customers, restaurantNameAr = nameAr,
                bossWhatsapp = ws, mainReportMail = mainReportMail, contactPhone = phone, fullAddress = adr,
                vatId = vat, crNumber = cr, logoImagePath = logoPath, payQrPath = payQrPath,
                branches = branches, itemOverrides = overrides, branchMenus = bmenu, itemDiscounts = discounts,
                invoiceDesigns = designs, invoiceDesignId = designId, quickNotes = quickNotes,
                purchaseItems = purchaseItems
            )
            // Re-derive the visible categories and items from the new branch settings.
            next.copy(
                categories = if (next.rawCategories.isEmpty()) next.categories
                    else visibleCategories(next.rawCategories, next),
                allMenuItems = effectiveItems(baseCatalogItems ?: next.allMenuItems, next)
            )
        }
        // Called after the state update, so it sees the new allMenuItems.
        updateFilteredMenuItems()
    }

}
