/*
 * Builds the point-of-sale screen state when the view model is created. It reads the saved config
 * map, decodes each stored collection through its codec and writes everything into the shared UI
 * state in one update. Only then does it choose the authentication screen and possibly restore a
 * session. Startup also launches work in viewModelScope that runs until the scope is cancelled:
 * the clock, the pending reminder, the zoom-driven menu gradient, realtime order sync once setup
 * is done, and a periodic update check. The fields hold bookkeeping for catalog pushes, the
 * kitchen bell, online orders and printing; the volatile, atomic and concurrent ones are read from
 * more than one thread.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.OfferCodec
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.StaffRole
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.model.AuthMode
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.StaffProfile
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosViewModel : ViewModel() {

    // Last local catalog edit time, restored from the saved config (0 if missing or unreadable).
    @Volatile internal var catalogEditedAt: Long =
        runCatching { LocalStore.loadConfig()["catalogEditedAt"]?.toLongOrNull() ?: 0L }.getOrDefault(0L)

    // Monotonic catalog write stamp.
    private val catalogVersion = AtomicLong(0L)
    // True while a catalog push is in flight.
    private val catalogPushInFlight = AtomicBoolean(false)
    // Catalog store id currently loaded into state.
    @Volatile private var loadedCatalogStore = ""

    // Ids of orders pushed to the cloud.
    internal val cloudOrderIds = mutableSetOf<String>()
    // Signature of the last QR-menu push, so an unchanged menu isn't published again.
    @Volatile private var lastPublishedQrMenu = ""
    // request ids the kitchen bell has already announced — make a phone request ring
    // exactly once.
    private val announcedRequestIds = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    // orderId → (item name → last seen qty), so the bell chimes only for new items or a qty rise.
    private val kitchenSeen = java.util.concurrent.ConcurrentHashMap<String, Map<String, Int>>()

    // ── Online orders (website + QR) ────────────────────────────────────────────
    // Pending online orders, persisted across restarts.

    private val onlineOrders = kotlinx.coroutines.flow.MutableStateFlow(OnlineOrderStore.load())

    /**
     * Stays empty until the clock timer writes its first formatted time.
     */
    internal val _clock = kotlinx.coroutines.flow.MutableStateFlow("")
    val clock: kotlinx.coroutines.flow.StateFlow<String> = _clock.asStateFlow()
    /**
     * Uses a 12-hour clock with an AM/PM marker and English month names whatever the device locale
     * is. SimpleDateFormat keeps mutable state, so it should be used by one thread at a time.
     */
    internal val dateFormat = SimpleDateFormat("MMM dd, yyyy - hh:mm:ss a", Locale.ENGLISH)

    private var planEmail: String = ""

    /**
     * The order of steps matters. Crash capture is armed before any loading can throw. Every
     * stored value is copied into state before the session check reads staffMembers and branchId
     * from it.
     */
    init {
        // Register the invoice picture-style callbacks before the first render.
        publishPictureStyles()
        // Arm the crash recorder as early as possible so a first-frame / load-time crash is
        // still captured. Idempotent.
        com.zennero.app.data.HealthLog.installCrashCapture()

        // Start the live clock immediately (runs independently of setup state)
        startClockTimer()
        // Start the held-order pending reminder
        startPendingReminder()

        // Initial filter load
        updateFilteredMenuItems()

        // Load the saved orders from local storage
        val config = LocalStore.loadConfig()
        // Orders are kept per account email. A null result leaves previousOrders at its initial
        // value instead of clearing it.
        LocalPosStorage.loadOrders(config["email"] ?: "")?.let { savedOrders: List<OrderRecord> ->
            _uiState.update { state -> state.copy(previousOrders = savedOrders) }
        }
        // Only the exact string "true" counts, so a missing or corrupted key sends the app to the
        // setup wizard.
        val isSetupComplete = config["isSetupComplete"] == "true"
        val restaurantName = config["restaurantName"]?.takeIf { it.isNotBlank() } ?: "RPOS Store"
        // Configure the business day from the shop-hours settings.
        com.zennero.app.model.BusinessDay.configure(
            config["shopHoursOn"] == "true",
            config["shopOpenMin"]?.toIntOrNull() ?: 600,
            config["shopCloseMin"]?.toIntOrNull() ?: 120,
        )
        // Blank values are treated like missing ones. A saved "   " branch name still becomes
        // "Main Branch".
        val branchName = config["branchName"]?.takeIf { it.isNotBlank() } ?: "Main Branch"
        val phone = config["phone"]?.takeIf { it.isNotBlank() } ?: ""
        val taxNumber = config["taxNumber"]?.takeIf { it.isNotBlank() } ?: ""
        val address = config["address"]?.takeIf { it.isNotBlank() } ?: ""
        // Unlike the fields above, the credentials keep an empty string when absent; they get no
        // default.
        val email = config["email"] ?: ""
        val password = config["password"] ?: ""
        val pin = config["pin"] ?: ""

        // Booleans follow two patterns. A `!= "false"` test turns a missing key into true and an
        // `== "true"` test turns it into false. The cash totals read keys suffixed by
        // cashSuffix(branchId), so each branch keeps its own figures. billDateOverride becomes
        // null for zero, negative or unparsable text. Comma lists drop blank entries, so "" gives
        // an empty set and "a,,b" gives {a, b}. Language falls back to English unless the saved
        // value is one of the three listed. payQrPath and customBellPath are dropped when the file
        // no longer exists.
        _uiState.update { state ->
            state.copy(
                language = config["language"]?.takeIf { it in listOf("English", "Arabic", "Bengali") } ?: "English",
                cashCollected = (config["cashCollected" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                billDateOverride = (config["billDateOverride"] ?: "").toLongOrNull()?.takeIf { it > 0L },
                cashWithdrawn = (config["cashWithdrawn" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                cashIn = (config["cashIn" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                cashWithdrawals = com.zennero.app.data.SettingsCodec.decodeWithdrawals(config["cashWithdrawals" + cashSuffix(config["branchId"] ?: "")]),
                businessAddress = address,
                restaurantName_en = restaurantName,
                restaurantName_ar = config["restaurantNameAr"] ?: "",
                staffMembers = com.zennero.app.data.StaffCodec.decode(config["staff"]),
                branchLoginId = config["lastLoginId"] ?: "",
                branches = com.zennero.app.data.BranchCodec.decode(config["branches"]),
                branchId = config["branchId"] ?: "",
                currentBranchLoginId = config["branchLoginId"] ?: "",
                branchItems = ItemOverrideCodec.decode(config["branchItems"]),
                branchMenu = BranchMenuCodec.decode(config["branchMenu"]),
                customers = CustomerCodec.decode(config["customers"]),
                offers = OfferCodec.decode(config["offers"]),
                itemDiscounts = ItemDiscountCodec.decode(config["itemDiscounts"]),
                deliveryMen = DeliveryManCodec.decode(config["deliveryMen"]),
                deliveryJobs = DeliveryManCodec.decodeJobs(config["deliveryJobs"]),
                handovers = HandoverCodec.decodeList(config["handovers"]),
                itemImages = com.zennero.app.data.ItemImages.decode(config["itemImages"]),
                bossWhatsapp = config["bossWhatsapp"] ?: "",
                mainReportMail = config["mainReportMail"] ?: "",
                autoSendPurchasePdf = config["autoSendPurchasePdf"] != "false",  // default ON
                paymentEntryView = config["paymentEntry"] == "true",  // default OFF
                whatsappEnabled = config["whatsappBill"] == "true",   // default OFF
                tablesOnDashboard = config["tablesOnDashboard"] != "false",  // default ON
                tablesFullPage = config["tablesFullPage"] == "true",  // default OFF
                hiddenPayButtons = (config["hiddenPayButtons"] ?: "").split(",").filter { it.isNotBlank() }.toSet(),
                pinOffOrders = (config["pinOff"] ?: "").split(",").filter { it.isNotBlank() }.toSet(),
                printBillOnPay = config["printBillOnPay"] != "false",  // default ON
                shopHoursOn = config["shopHoursOn"] == "true",
                shopOpenMin = config["shopOpenMin"]?.toIntOrNull() ?: 600,   // 10:00
                shopCloseMin = config["shopCloseMin"]?.toIntOrNull() ?: 120, // 02:00
                kotOnlyForTables = config["kotOnlyForTables"] != "false", // default ON
                whatsappCountryCode = config["whatsappCountryCode"]?.takeIf { it.isNotBlank() } ?: "968",
                branchName = branchName,
                businessPhone = phone,
                taxNumber = taxNumber,
                crNumber = config["crNumber"] ?: "",
                receiptFooterNote = config["receiptFooter"]?.takeIf { it.isNotBlank() } ?: state.receiptFooterNote,
                invoiceDesigns = com.zennero.app.model.InvoiceDesignCodec.decode(config["invoiceDesigns"]),
                invoiceDesignId = config["invoiceDesignId"]?.takeIf { it.isNotBlank() } ?: state.invoiceDesignId,
                quickNotes = com.zennero.app.model.QuickNotes.decode(config["quickNotes"]),
                purchaseItems = com.zennero.app.model.PurchaseItemCodec.decode(config["purchaseItems"]),
                printerConfigs = com.zennero.app.data.SettingsCodec.decodePrinters(config["printers"]),
                userEmail = email,
                userPassword = password,
                masterPin = pin,
                logoPath = config["logoPath"]?.takeIf { it.isNotBlank() },
                payQrPath = config["payQrPath"]?.takeIf { it.isNotBlank() && java.io.File(it).exists() },
                licenseChecked = config["licenseChecked"] == "true",
                licenseActive = config["licenseActive"] != "false",    // default ON
                licenseExpiresAt = config["licenseExpiresAt"]?.toLongOrNull() ?: 0L,
                licensePlan = config["licensePlan"] ?: "",
                supportPhone = config["supportPhone"] ?: "",
                qrId = config["qrId"] ?: "",
                customBellPath = config["bellSound"]?.takeIf { it.isNotBlank() && java.io.File(it).isFile },
                activeStaff = StaffProfile(
                    name = if (config["branchId"]?.isNotBlank() == true) {
                        // ifBlank handles a saved blank name and the elvis handles a missing key;
                        // both give "Branch Manager".
                        config["branchName"]?.ifBlank { "Branch Manager" } ?: "Branch Manager"
                    } else {
                        // With no branch id the session is the owner, whose display name is
                        // derived from the account email.
                        com.zennero.app.data.ownerDisplayName(config["email"] ?: "")
                    },
                    role = if (config["branchId"]?.isNotBlank() == true) "Branch Manager" else "Owner",
                    restaurantName = "$restaurantName - $branchName",
                    shift = "All Day"
                )
            )
        }

        // The local catalog is read only once setup has finished; before that there is no account
        // to load it for.
        if (isSetupComplete) {
            loadLocalCatalog(config["email"] ?: "")
        }

        // Every start resets isDeliveryManSession and picks the screen: the setup wizard before
        // setup, the PIN login after.
        if (!isSetupComplete) {
            _uiState.update { it.copy(isDeliveryManSession = false, authMode = AuthMode.SETUP_WIZARD) }
        } else {
            _uiState.update { it.copy(isDeliveryManSession = false, authMode = AuthMode.LOGIN_PIN) }
        }
        // The saved session fields are read here but only used if the PIN lock on start is off.
        val sessionAuth = config["sessionAuth"] == "true"
        val sessionName = config["sessionName"] ?: ""
        val sessionRole = config["sessionRole"] ?: ""
        // A role that isn't a staff role needs no staff record; a staff role must still
        // match a member of this branch.
        val sessionKnown = StaffRole.entries.none { it.label == sessionRole } ||
            _uiState.value.staffMembers.any { it.name == sessionName && it.branchId == _uiState.value.branchId }
        // The PIN lock on start defaults ON.
        val pinOnStart = config["pinOnStart"] != "false"
        // The lock flag is stored even when no session is restored, so the UI knows whether
        // start-up must ask for a PIN.
        _uiState.update { it.copy(pinLockOnStart = pinOnStart) }
        // Without the start-up PIN lock, restore the saved session.
        if (!pinOnStart && isSetupComplete && sessionAuth && sessionName.isNotBlank() && sessionRole.isNotBlank() && sessionKnown) {
            // Restoring needs all of these: setup complete, a session flagged as authenticated, a
            // non-blank name and role, and sessionKnown. A restored session always gets the "All
            // Day" shift.
            _uiState.update { it.copy(activeStaff = com.zennero.app.model.StaffProfile(sessionName, sessionRole, "$restaurantName - $branchName", "All Day"), isDeliveryManSession = true) }
        }

        // Re-apply the menu gradient whenever the display zoom changes.
        viewModelScope.launch {
            // distinctUntilChanged makes the gradient reinstall only when the zoom value actually
            // changes, not on every unrelated state emission.
            _uiState.map { it.displayZoom }.distinctUntilChanged().collect { zoom -> MenuGradient.install(zoom) }
        }

        if (isSetupComplete) {
            // Realtime sync starts only for a finished setup, matching the catalog load above.
            startRealtimeOrderSync()
        }

        // Check for a newer version shortly after startup, then every 6 h.
        viewModelScope.launch {
            // Waits 5 s before the first check so startup work goes first.
            delay(5_000)
            while (true) {
                checkForUpdate()
                // 6 × 60 × 60 × 1000 = 21,600,000 ms. The loop ends only when viewModelScope is
                // cancelled, which interrupts this delay.
                delay(6 * 60 * 60 * 1000L)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in the order they are written. The fields
     * from here down are therefore not yet set while the init block above runs, and anything init
     * calls synchronously must not rely on them.
     */
    private val masterPinHash = "MASTER_PIN_SHA256_PLACEHOLDER"
    /**
     * Both start empty and are replaced as whole values; the map is swapped, never changed in
     * place, so readers on other threads see either the old or the new one.
     */
    @Volatile private var remoteTimeZone = ""
    @Volatile private var remoteProfile: Map<String, String> = emptyMap()
    // Config keys that hold app preferences.
    private val APP_PREF_KEYS = listOf(
        "autoSendPurchasePdf", "paymentEntry", "whatsappBill", "tablesOnDashboard", "tablesFullPage",
        "hiddenPayButtons", "pinOff", "printBillOnPay", "kotOnlyForTables", "whatsappCountryCode",
        "receiptFooter", "shopHoursOn", "shopOpenMin", "shopCloseMin"
    )
    /**
     * Starts empty, while localTerminals is read from TerminalSettingsStore once at construction.
     */
    private var hrDevices: List<TerminalDevice> = emptyList()
    private var localTerminals: List<TerminalDevice> = TerminalSettingsStore.load()
    private val _offerSend = MutableStateFlow(OfferSendProgress())
    /**
     * Exposed with the read-only type so only this class can change the progress.
     */
    val offerSend: StateFlow<OfferSendProgress> = _offerSend
    private val qrOrigins = HashMap<String, QrOrigin>()
    /**
     * Kitchen status is matched by text. READY_TEXT is an exact value, and PARTLY_PREFIX begins a
     * status that carries more text after the colon.
     */
    private val READY_TEXT = "Kitchen Ready"
    private val PARTLY_PREFIX = "Kitchen Partly:"
    private val handledCalls = HashSet<String>()
    // 45 minutes
    private val lateAfterMs = 2_700_000L
    @Volatile private var remotePrinterBackups: Map<String, JSONObject> = emptyMap()
    /**
     * Concurrent map, so it can be written from background coroutines without extra locking.
     */
    private val phoneKotState = ConcurrentHashMap<String, String>()
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which orders were put
     * in.
     */
    private val liveServerOrders = LinkedHashMap<String, OrderRecord>()
    /**
     * Taken once at construction, so it marks when this view model was created.
     */
    private val appStartedAt = System.currentTimeMillis()
    /**
     * Defaults ON: only a saved "false" turns mobile auto-printing off.
     */
    private var autoPrintMobile = LocalStore.loadConfig()["autoPrintMobile"] != "false"
    /**
     * Restored from a comma-separated config value. LinkedHashSet drops duplicate ids and keeps
     * them in the order they were saved.
     */
    private val autoPrintedIds: MutableSet<String> =
        (LocalStore.loadConfig()["autoPrintedIds"] ?: "").split(',').filter { it.isNotBlank() }
            .toCollection(LinkedHashSet())
    private val awaitingPhone = HashMap<String, Long>()
    private val deletedByCloud = HashMap<String, Long>()
    /**
     * Holds no state of its own, so it can serve as a lock monitor for synchronized blocks.
     */
    private val orderNoLock = Any()
    @Volatile private var nextBillPaymentLines: List<Pair<String, String>> = emptyList()
}
