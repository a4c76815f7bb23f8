/*
 * Keeps the point-of-sale screen's state in a ViewModel. A private or internal MutableStateFlow
 * backs each public StateFlow (uiState, clock, offerSend), so observers read snapshots while only
 * code inside the module writes them. Background work is tracked through nullable Job fields, and
 * one-time starts through plain Boolean flags. Per-table and per-order bookkeeping lives in maps
 * and sets keyed by string ids. The ConcurrentHashMap ones can be shared across threads, while the
 * HashMap, HashSet and LinkedHashMap ones must not be written from several threads at once.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.AppUpdate
import com.zennero.app.data.BackupExport
import com.zennero.app.data.BossMail
import com.zennero.app.data.Branch
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BranchMenu
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.BulkImport
import com.zennero.app.data.CallRecord
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.CashHandover
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.DeviceLocation
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.HealthLog
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.ItemImages
import com.zennero.app.data.ItemOverride
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.ItemPhotoSync
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.MailSettings
import com.zennero.app.data.Offer
import com.zennero.app.data.OfferCodec
import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.OnlineOrderItem
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.OrderPhotos
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.Plans
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.PunchEvent
import com.zennero.app.data.RecordSync
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffAccounts
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StoreExpense
import com.zennero.app.data.SyncStatus
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.data.TelegramRoutes
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.data.WhatsApp
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.HeldOrder
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.KotMark
import com.zennero.app.model.MenuItem
import com.zennero.app.model.MonoImage
import com.zennero.app.model.NavTab
import com.zennero.app.model.OfferPosterInfo
import com.zennero.app.model.OfferPosterRenderer
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderNumbers
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.PurchaseItem
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.QrCardInfo
import com.zennero.app.model.QrCardRenderer
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.model.dailyOrderNumbers
import com.zennero.app.model.fullKotLines
import com.zennero.app.model.kotPrinterWants
import com.zennero.app.model.phoneWaiterWants
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/*
 * Free-trial lengths, in days, for new and existing stores.
 */
// ── Free trial ──
private const val NEW_STORE_TRIAL_DAYS = 15L
private const val EXISTING_STORE_DAYS = 30L

class PosViewModel : ViewModel() {

    /*
     * A ViewModel that defines only nested types: progress counters for sending offers, a QR request's
     * origin, and a cached result paired with the inputs it came from.
     */
    /**
     * All defaults form the idle state: not running, zero counts, empty current, not finished.
     */
    data class OfferSendProgress(val running: Boolean = false, val total: Int = 0, val done: Int = 0, val failed: Int = 0, val current: String = "", val finished: Boolean = false)
    private data class QrOrigin(val requestId: String, val qrId: String, val branchKey: String, val lines: Map<String, Pair<String, Int>>)
    /**
     * A plain class, unlike the others, so equality is by reference and there is no generated
     * copy.
     */
    private class SentCache(val orders: List<OrderRecord>, val editingId: String?, val tableId: String?, val orderId: String?, val branchId: String, val result: Pair<Map<String, Int>, Map<String, Int>>)

    @Volatile private var addItemOnly = false
    /**
     * Replaced with the deduplicated item list each time a catalog snapshot is applied.
     */
    @Volatile private var baseCatalogItems: List<MenuItem>? = null
    private var bellReminderStarted = false
    /**
     * While true on a branch device, this branch's local menu and item overrides beat the remote
     * ones. applySharedSettings resets it once the remote entries equal the local ones.
     */
    @Volatile private var branchEditsPending = false
    /**
     * When true, holdForCancelApproval lets every action run without a hold.
     */
    private var cancelApproved = false
    /**
     * While true, incoming catalog snapshots are not applied and the local catalog save is
     * skipped. A push via syncCatalogWithCloud(false) happens instead.
     */
    @Volatile internal var catalogDirty = false
    /**
     * Each Job field is null until its work is launched; keeping the reference allows that work to
     * be cancelled, or checked before a second copy starts.
     */
    private var catalogPollJob: Job? = null
    private var hrBridgeStarted = false
    private var itemPhotoJob: Job? = null
    private var lanJob: Job? = null
    // بصمة الشعار الأخير المرفوع للسحابة
    @Volatile private var lastAppliedLogoHash = 0
    // وقت آخر رفع للإعدادات إلى السحابة
    @Volatile private var lastSettingsPushAt = 0L
    /**
     * Limits trial creation in applyLicense to one attempt per view model instance.
     */
    private var licenseCreateTried = false
    /**
     * Cancelled and cleared at the start of every startLicenseSync.
     */
    private var licenseHeartbeat: Job? = null
    /**
     * Ensures the license heartbeat coroutine is launched only once.
     */
    private var licenseTouched = false
    // Debounced job that sends the collected orders to the server backup.
    private var liveServerJob: Job? = null
    /** Set to ask a running offer send to stop. */
    @Volatile private var offerSendStop = false
    private var orderPollJob: Job? = null

    /** Cancel action waiting for approval. */
    private var pendingCancel: (() -> Unit)? = null
    /**
     * Set before launching so repeat calls never start a second loop for this view model.
     */
    private var periodicBackupStarted = false
    /**
     * Guards startPrinterWatch so its two endless loops are launched only once per ViewModel.
     */
    private var printerWatchStarted = false
    /**
     * Once true, applyPrinterBackup never restores remote printers, and encodePrinterBackups
     * writes this device's entry even for an empty list, so removing every printer is also backed
     * up.
     */
    @Volatile private var printersEditedHere = false
    /**
     * Stays false until the first order batch of a session has been merged, so orders that were
     * already ready at startup never ring the bell.
     */
    @Volatile private var readyArmed = false
    /**
     * Chooses the trial length: 15 days if the account registered this session, otherwise 30.
     */
    private var registeredThisSession = false
    /**
     * Set true only once the settings listener has delivered, and reset at every start.
     */
    @Volatile internal var remoteSettingsSeen = false
    /**
     * Marked volatile so a tally written on one thread is seen by the next reader on another
     * thread.
     */
    @Volatile private var sentCache: SentCache? = null
    private var serverBackupJob: Job? = null
    /**
     * Guards the table-status collector so repeated calls to startRealtimeOrderSync launch it only
     * once.
     */
    private var tableStatusWatcherStarted = false

    /**
     * Internal so other classes in the module can update the state; everything outside sees only
     * the read-only uiState view below.
     */
    internal val _uiState = MutableStateFlow(PosUiState())
    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    /**
     * Maps tableStatusBranchKey() to the last table summary string recorded for that key. It is
     * cleared at every start.
     */
    private val sharedTableStatus = ConcurrentHashMap<String, String>()

    /**
     * Last status seen locally per table id, used to tell a real change from a first sighting.
     */
    private val lastLocalTableStatus = ConcurrentHashMap<String, String>()

    /**
     * Millis of the last local change per table; a table with no entry counts as 0, so any cloud
     * stamp for it is accepted.
     */
    private val localTableChangedAt = ConcurrentHashMap<String, Long>()

    /**
     * While false, the watcher ignores summaries. It is reset before the table-status listener is
     * attached.
     */
    @Volatile private var tableStatusReady = false

    // Last local catalog edit time, restored from the saved config (0 if missing or unreadable).
    @Volatile internal var catalogEditedAt: Long =
        runCatching { LocalStore.loadConfig()["catalogEditedAt"]?.toLongOrNull() ?: 0L }.getOrDefault(0L)

    // Monotonic catalog write stamp.
    private val catalogVersion = AtomicLong(0L)
    // True while a catalog push is in flight.
    private val catalogPushInFlight = AtomicBoolean(false)

    // Catalog store id currently loaded into state.
    @Volatile private var loadedCatalogStore = ""

    /**
     * mutableSetOf returns a LinkedHashSet, so ids keep the order they were added in; it is not
     * safe for concurrent writes.
     */
    internal val cloudOrderIds: MutableSet<String> = mutableSetOf()
    // Signature of the last QR-menu push, so an unchanged menu isn't published again.
    @Volatile private var lastPublishedQrMenu = ""
    // request ids the kitchen bell has already announced — make a phone request ring
    // exactly once.
    private val announcedRequestIds = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    // orderId → (item name → last seen qty), so the bell chimes only for new items or a qty rise.
    private val kitchenSeen = ConcurrentHashMap<String, Map<String, Int>>()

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

    @Volatile private var planEmail = ""

    /**
     * A hex SHA-256 digest that checkMasterPin compares against, so the PIN itself is not kept in
     * the class.
     */
    // Kept as the pieces gave it (placeholder); the other copy read BuildConfig.DEFAULT_PIN_HASH,
    // which the build does not define. No PIN matches it, so master-PIN actions stay refused.
    private val masterPinHash: String = "MASTER_PIN_SHA256_PLACEHOLDER"

    /**
     * Both start empty and are replaced as whole values; the map is swapped, never changed in
     * place, so readers on other threads see either the old or the new one.
     */
    @Volatile private var remoteTimeZone: String = ""

    // بيانات الهوية المشتركة (يستخدمها جهاز الفرع بدلاً من المحلية)
    @Volatile private var remoteProfile: Map<String, String> = emptyMap()

    // Config keys that hold app preferences.
    private val APP_PREF_KEYS = listOf(
        "autoSendPurchasePdf", "paymentEntry", "whatsappBill", "tablesOnDashboard", "tablesFullPage",
        "hiddenPayButtons", "pinOff", "printBillOnPay", "kotOnlyForTables", "whatsappCountryCode",
        "receiptFooter", "shopHoursOn", "shopOpenMin", "shopCloseMin"
    )

    // Pending online orders, persisted across restarts.
    /**
     * Kept newest first and capped at 500 entries by rememberOnlineOrders.
     */
    val onlineOrders = kotlinx.coroutines.flow.MutableStateFlow(OnlineOrderStore.load())

    /**
     * Starts empty, while localTerminals is read from TerminalSettingsStore once at construction.
     */
    private var hrDevices: List<TerminalDevice> = emptyList()
    // Terminals stored on this computer.
    private var localTerminals: List<TerminalDevice> = TerminalSettingsStore.load()
    /**
     * Same pattern as uiState, except the backing flow is private, so only this class can publish
     * send progress.
     */
    private val _offerSend = MutableStateFlow(OfferSendProgress())
    /**
     * Exposed with the read-only type so only this class can change the progress.
     */
    val offerSend: StateFlow<OfferSendProgress> = _offerSend.asStateFlow()
    // tableId → origin of the QR order that was accepted at that table
    private val qrOrigins = HashMap<String, QrOrigin>()
    /**
     * Kitchen status is matched by text. READY_TEXT is an exact value, and PARTLY_PREFIX begins a
     * status that carries more text after the colon.
     */
    private val READY_TEXT = "Kitchen Ready"
    private val PARTLY_PREFIX = "Kitchen Partly:"
    /**
     * Ids of calls already acted on. add returns false for an id seen before, so a call listed
     * again never rings twice.
     */
    private val handledCalls = HashSet<String>()
    // 45 minutes
    private val lateAfterMs = 2_700_000L
    /**
     * Last parsed remote backups keyed by device key; keys whose value is not a JSON object are
     * dropped.
     */
    @Volatile private var remotePrinterBackups: Map<String, JSONObject> = emptyMap()
    /**
     * Concurrent map, so it can be written from background coroutines without extra locking.
     */
    private val phoneKotState = ConcurrentHashMap<String, String>()
    /**
     * LinkedHashMap keeps orders in key insertion order; putting an existing key again replaces
     * the value without moving its position.
     */
    private val liveServerOrders = LinkedHashMap<String, OrderRecord>()
    /**
     * Taken once at construction, so it marks when this view model was created.
     */
    private val appStartedAt = System.currentTimeMillis()
    /**
     * Defaults ON: only a saved "false" turns mobile auto-printing off.
     */
    // When off, phonePrintState() removes the main cash printer and unassigned printers
    // from the copy of the state used for auto-printing mobile orders.
    @get:JvmName("isAutoPrintMobile")
    var autoPrintMobile: Boolean = LocalStore.loadConfig()["autoPrintMobile"] != "false"
        set(on) {
            field = on
            // Every assignment is saved to the config as "true" or "false", even when the value
            // does not change.
            LocalStore.updateConfig(mapOf("autoPrintMobile" to on.toString()))
        }
    // JvmName: the property's own setter already takes the JVM name setAutoPrintMobile.
    @JvmName("changeAutoPrintMobile")
    fun setAutoPrintMobile(on: Boolean) { autoPrintMobile = on }
    /**
     * Restored from a comma-separated config value. LinkedHashSet drops duplicate ids and keeps
     * them in the order they were saved.
     */
    private val autoPrintedIds: MutableSet<String> =
        (LocalStore.loadConfig()["autoPrintedIds"] ?: "").split(',').filter { it.isNotBlank() }
            .toCollection(LinkedHashSet())
    // Order id -> time we started waiting for the phone to print its own ticket.
    private val awaitingPhone = HashMap<String, Long>()
    /**
     * Maps order id to the time it was deleted in the cloud; the hub loop reads and prunes it
     * while synchronized on the map.
     */
    private val deletedByCloud = HashMap<String, Long>()

    /** Lock guarding order number assignment. */
    private val orderNoLock = Any()
    @Volatile private var nextBillPaymentLines: List<Pair<String, String>> = emptyList()

    /** True when this login may take cash handovers (the Receive Cash permission). */
    val canReceiveStaffCash: Boolean get() = _uiState.value.perms.receiveCash

    /** Changing the payment needs no PIN when the owner switched PIN off for "transfer";
     *  otherwise only a Branch Manager or Owner may do it without one. */
    val canChangePaymentWithoutPin: Boolean
        get() = _uiState.value.pinOff.contains("transfer") ||
            _uiState.value.activeStaff.role == "Owner" ||
            _uiState.value.activeStaff.role == "Branch Manager"

    // May the cashier return / void bills without the admin PIN?
    val canReturnWithoutPin: Boolean
        get() = "return" in _uiState.value.pinOff ||
            _uiState.value.activeStaff.role == "Owner" ||
            _uiState.value.activeStaff.role == "Branch Manager"

    // ===== Client change tracking (last applied cloud/local snapshot) =====
    private val deviceId: String
        get() = RecState.deviceId

    /**
     * The order is [collected, cashIn, withdrawn], as set in syncCashSnapshot and read by
     * emitCashChange.
     */
    private var cashSnap: DoubleArray
        get() = CashSnapState.snap
        set(v) {
            CashSnapState.snap = v
        }

    private val cashSnapLogIds: HashSet<String>
        get() = CashSnapState.logIds

    private val appliedRecs: LinkedHashSet<String>
        get() = RecState.appliedRecs

    private var recordSyncJob: Job?
        get() = RecState.recordSyncJob
        set(v) {
            RecState.recordSyncJob = v
        }

    private var orderDeliveryJob: Job?
        get() = RecState.orderDeliveryJob
        set(v) {
            RecState.orderDeliveryJob = v
        }

    private var recordKick: Channel<Unit>?
        get() = RecState.recordKick
        set(v) {
            RecState.recordKick = v
        }

    /**
     * Both properties return the same flow, so writes through the private one are seen by
     * collectors of the public one.
     */
    private val _storeExpenses: MutableStateFlow<List<StoreExpense>>
        get() = RecState.expenses

    val storeExpenses: StateFlow<List<StoreExpense>>
        get() = RecState.expenses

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
            _uiState.update { state -> state.copy(ordersList = savedOrders) }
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
                currentLanguage = config["language"]?.takeIf { it in listOf("English", "Arabic", "Bengali") } ?: "English",
                totalCashCollected = (config["cashCollected" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                billDateOverride = (config["billDateOverride"] ?: "").toLongOrNull()?.takeIf { it > 0L },
                totalCashWithdrawn = (config["cashWithdrawn" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                totalCashIn = (config["cashIn" + cashSuffix(config["branchId"] ?: "")] ?: "").toDoubleOrNull() ?: 0.0,
                cashWithdrawalLogs = com.zennero.app.data.SettingsCodec.decodeWithdrawals(config["cashWithdrawals" + cashSuffix(config["branchId"] ?: "")]),
                fullAddress = address,
                restaurantName = restaurantName,
                restaurantNameAr = config["restaurantNameAr"] ?: "",
                staffMembers = com.zennero.app.data.StaffCodec.decode(config["staff"]),
                lastLoginId = config["lastLoginId"] ?: "",
                branches = com.zennero.app.data.BranchCodec.decode(config["branches"]),
                branchId = config["branchId"] ?: "",
                branchLoginId = config["branchLoginId"] ?: "",
                itemOverrides = ItemOverrideCodec.decode(config["branchItems"]),
                branchMenus = BranchMenuCodec.decode(config["branchMenu"]),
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
                paymentEntryEnabled = config["paymentEntry"] == "true",  // default OFF
                whatsappBillEnabled = config["whatsappBill"] == "true",   // default OFF
                tablesOnDashboard = config["tablesOnDashboard"] != "false",  // default ON
                tablesFullPage = config["tablesFullPage"] == "true",  // default OFF
                hiddenPayButtons = (config["hiddenPayButtons"] ?: "").split(",").filter { it.isNotBlank() }.toSet(),
                pinOff = (config["pinOff"] ?: "").split(",").filter { it.isNotBlank() }.toSet(),
                printBillOnPay = config["printBillOnPay"] != "false",  // default ON
                shopHoursOn = config["shopHoursOn"] == "true",
                shopOpenMin = config["shopOpenMin"]?.toIntOrNull() ?: 600,   // 10:00
                shopCloseMin = config["shopCloseMin"]?.toIntOrNull() ?: 120, // 02:00
                kotOnlyForTables = config["kotOnlyForTables"] != "false", // default ON
                whatsappCountryCode = config["whatsappCountryCode"]?.takeIf { it.isNotBlank() } ?: "968",
                branchName = branchName,
                contactPhone = phone,
                vatId = taxNumber,
                crNumber = config["crNumber"] ?: "",
                receiptFooterNote = config["receiptFooter"]?.takeIf { it.isNotBlank() } ?: state.receiptFooterNote,
                invoiceDesigns = com.zennero.app.model.InvoiceDesignCodec.decode(config["invoiceDesigns"]),
                invoiceDesignId = config["invoiceDesignId"]?.takeIf { it.isNotBlank() } ?: state.invoiceDesignId,
                quickNotes = com.zennero.app.model.QuickNotes.decode(config["quickNotes"]),
                purchaseItems = com.zennero.app.model.PurchaseItemCodec.decode(config["purchaseItems"]),
                printersList = com.zennero.app.data.SettingsCodec.decodePrinters(config["printers"]),
                savedEmail = email,
                savedPassword = password,
                savedPin = pin,
                logoImagePath = config["logoPath"]?.takeIf { it.isNotBlank() },
                payQrPath = config["payQrPath"]?.takeIf { it.isNotBlank() && java.io.File(it).exists() },
                licenseChecked = config["licenseChecked"] == "true",
                licenseActive = config["licenseActive"] != "false",    // default ON
                licenseExpiresAt = config["licenseExpiresAt"]?.toLongOrNull() ?: 0L,
                licensePlan = config["licensePlan"] ?: "",
                supportPhone = config["supportPhone"] ?: "",
                qrId = config["qrId"] ?: "",
                bellSoundPath = config["bellSound"]?.takeIf { it.isNotBlank() && java.io.File(it).isFile },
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
                    store = "$restaurantName - $branchName",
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
            _uiState.update { it.copy(isAuthenticated = false, authMode = AuthMode.SETUP_WIZARD) }
        } else {
            _uiState.update { it.copy(isAuthenticated = false, authMode = AuthMode.LOGIN_PIN) }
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
            _uiState.update { it.copy(activeStaff = com.zennero.app.model.StaffProfile(sessionName, sessionRole, "$restaurantName - $branchName", "All Day"), isAuthenticated = true) }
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

    /*
     * Manages the point-of-sale screen's background work: checking for and installing app updates,
     * remembering login ids, polling the server for orders and catalog changes, and pushing catalog or
     * wipe requests to the server. Every result is written into the shared UI state flow with atomic
     * `update` calls, often from plain threads or the Default dispatcher rather than the main thread.
     * The update install runs as one sequence: a download on a worker thread reports progress into the
     * state, then the file goes to the platform installer. Each polling starter cancels its earlier
     * job first, so only one loop of each kind runs.
     */

    // ── Update ──────────────────────────────────────────────────────────────

    private fun checkForUpdate() {
        if (PlatformHooks.storeBuild) return     // Play/App Store builds update via the store
        Thread {
            val update = AppUpdate.check()
            // A previously dismissed banner stays hidden only for the same version.
            _uiState.update {
                // The dismissed flag survives only when the new version matches the stored one. For
                // example, if 2.1 was dismissed and the check returns 2.1 again, it stays hidden; if
                // it returns 2.2, the flag resets to false.
                it.copy(
                    availableUpdate = update,
                    updateDismissed = if (update?.version == it.availableUpdate?.version) it.updateDismissed else false
                )
            }
        }.start()
    }

    fun dismissUpdate() {
        if (_uiState.value.availableUpdate?.required == true) return   // blocking upgrades can't be dismissed
        _uiState.update { it.copy(updateDismissed = true) }
    }

    fun installAvailableUpdate() {
        val update = _uiState.value.availableUpdate ?: return
        // A non-null progress means a download is running, so a second tap is ignored.
        if (_uiState.value.updateProgress != null) return
        // Progress is set to 0 before the thread starts, so the guard above already rejects a repeat
        // call made in the meantime.
        _uiState.update { it.copy(updateProgress = 0) }
        Thread {
            val ext = if (AppPaths.dataRoot != null) "apk" else "exe"   // Android vs Windows desktop
            // Files left from earlier downloads are deleted before the new file is written.
            val dir = AppPaths.dataDir("updates").apply { listFiles()?.forEach { it.delete() } }
            val dest = File(dir, "RPOS_Update_${update.version}.$ext")
            val ok = AppUpdate.download(update.url, dest) { pct ->
                _uiState.update { it.copy(updateProgress = pct.toInt()) }
            }
            // Progress is cleared before the result is checked, so the progress display ends and a
            // retry is allowed whether or not the download worked.
            _uiState.update { it.copy(updateProgress = null) }
            if (!ok) {
                showSnackBar("⚠️ Update download failed. Check the internet and try again.")
                return@Thread
            }
            // Hand the downloaded file to the platform installer; it returns an error text or null.
            val error = PlatformHooks.installUpdate.let { if (it == null) "Updating is not supported on this device." else it(dest) }
            showSnackBar(if (error == null) "Installing RPOS ${update.version}…" else "⚠️ $error")
        }.start()
    }

    // ── “Remember login” ────────────────────────────────────────────────────

    internal fun rememberLogin(id: String) {
        _uiState.update { it.copy(savedEmail = id) }
        // Keep the 12 most recent distinct ids, newest first.
        val ids = (listOf(id) + knownLoginIds())
            .distinctBy { it.lowercase() }
            .take(12)
        // The ids are saved as one newline-joined string, which `knownLoginIds` splits again. For
        // example, "Bob" with stored "bob\nann" gives ["Bob", "ann"], because case-insensitive
        // dedupe keeps the first occurrence.
        LocalStore.updateConfig(mapOf(
            "lastLoginId" to id,
            "loginIds" to ids.joinToString("\n"),
        ))
    }

    /** The login ids remembered on this machine (most recent first), plus the saved email
     *  and the branch login id when they are set. */
    fun knownLoginIds(): List<String> {
        val s = _uiState.value
        // Stored ids come first, then the saved email and branch id, and duplicates are removed
        // ignoring case, so earlier entries win.
        return ((LocalStore.loadConfig()["loginIds"] ?: "").split("\n").map { it.trim() }.filter { it.isNotBlank() } +
            listOf(s.savedEmail, s.branchLoginId).filter { it.isNotBlank() }).distinctBy { it.lowercase() }
    }

    // ── Background order and catalog polling ──

    private fun startOrderPolling(
        email: String,
        onReset: (Long, String) -> Unit,
        onOrdersUpdated: (List<OrderRecord>) -> Unit
    ) {
        // Cancelling the old job first ensures that a restart, for example with another email,
        // never leaves two loops polling.
        orderPollJob?.cancel()
        orderPollJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            pollOrders(email, onReset, onOrdersUpdated)
        }
    }

    /**
     * Polls the server's catalog every 5s (each fetch limited to 30s) and applies it when its
     * version changes. Pending local catalog edits are synced first.
     */
    private fun startCatalogPolling(
        email: String,
        onCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        catalogPollJob?.cancel()
        catalogPollJob = viewModelScope.launch(Dispatchers.Default) {
            // The version starts at 0, so the first fetch that returns a catalog with a non-zero
            // version is applied.
            var lastVersion = 0L
            while (true) {
                if (catalogDirty) {
                    try {
                        // A failed sync is swallowed so that the loop keeps polling.
                        syncCatalogWithCloud(false)
                    } catch (e: Exception) {
                    }
                }
                // A timeout gives null here, which turns into version 0 and no catalog, so nothing
                // is applied on that pass.
                val state = kotlinx.coroutines.withTimeoutOrNull(30_000) {
                    catalogStatePoll(email, lastVersion)
                }
                val version = state?.version ?: 0L
                val catalog = state?.catalog
                // With lastVersion 7, a fetch returning version 7 is skipped, while version 8 is
                // applied and becomes the new lastVersion.
                if (catalog != null && version != lastVersion) {
                    lastVersion = version
                    // Tables decoded from the JSON are dropped, and the callback always receives
                    // an empty table list.
                    val (cats, items, _) = LocalPosStorage.catalogFromJson(catalog)
                    onCatalog(cats, items, emptyList())
                }
                delay(5_000)
            }
        }
    }

    /** Catalog JSON with its last edit time, for the LAN server. */
    internal fun lanCatalogJson(s: PosUiState) =
        LocalPosStorage.catalogToJson(catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables)
            .put("at", catalogEditedAt)

    /**
     * The platform label sent with the catalog follows the same dataRoot test that picks the
     * update file type.
     */
    private fun pushCatalogToServer(email: String, s: PosUiState, onDone: (Boolean) -> Unit = {}) {
        val catalog = LocalPosStorage.catalogToJson(catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables)
        // Sends the catalog with the backup token; reports false when there is no token.
        FirebaseManager.backupToken { token ->
            if (token != null) ServerBackup.sendCatalogNow(email, token, if (AppPaths.dataRoot != null) "android" else "pc", catalog, onDone)
            else onDone(false)
        }
    }

    private fun wipeOrdersEverywhere(
        email: String,
        at: Long,
        what: String,
        deleteOrders: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        // Without a backup token, the wipe reports false and no request is sent.
        FirebaseManager.backupToken { token ->
            if (token == null) { onDone(false); return@backupToken }
            com.zennero.app.data.ServerBackup.wipeOrders(email, token, at, what, deleteOrders, onDone)
        }
    }

    /*
     * Starts live sync for one store account. Each call resets per-session flags, cancels the previous
     * polling jobs and listeners, rebinds credentials and then wires the order, catalog, handover,
     * call, settings and table-status sources. Order batches from polling and LAN sync all pass
     * through onOrders. It filters them by branch and by the reset cutoff, finds cloud deletions on
     * full snapshots, merges them into the UI state, raises ready alerts and persists the result.
     * Catalog snapshots pass through loadCatalog, which is skipped while local catalog edits are
     * pending. A single table-status watcher runs for the lifetime of the instance.
     */

    fun startRealtimeOrderSync() {
        readyArmed = false
        kitchenSeen.clear()
        startPrinterWatch()
        remoteSettingsSeen = false
        remotePrinterBackups = emptyMap()
        printersEditedHere = false
        // Bir onceki oturumun dongu/dinleyicileri hala calisiyorsa durdur.
        orderPollJob?.cancel()
        catalogPollJob?.cancel()
        itemPhotoJob?.cancel()
        FirebaseManager.stopListening()
        // Credentials are applied before the blank-email check. With a blank email, only
        // cancellation and the credential update happen, and no listener is started.
        FirebaseManager.useCredentials(
            _uiState.value.savedEmail, _uiState.value.savedPassword, _uiState.value.branchLoginId
        )
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        if (loadedCatalogStore != email.trim().lowercase()) loadLocalCatalog(email)
        // Baska dukkan icin kaydedilmis QR kodu bu hesapta kullanilmasin.
        if (_uiState.value.qrId.isNotBlank()) {
            val onbellek = LocalStore.loadConfig()
            // The QR id is kept only if it was saved for this same normalized email. Otherwise
            // both the UI and the stored qrId/qrStore pair are cleared.
            if (onbellek["qrStore"] != email.trim().lowercase()) {
                _uiState.update { currentState -> currentState.copy(qrId = "", qrOrders = emptyList()) }
                LocalStore.updateConfig(mapOf("qrId" to "", "qrStore" to ""))
                lastPublishedQrMenu = ""
            }
        }
        // Pending local catalog edits are pushed before any listener can deliver an older cloud
        // catalog.
        if (catalogDirty) syncCatalogWithCloud(false)
        // Clearing the set means the first full snapshot after a start can never report deletions,
        // because the diff starts from an empty set.
        synchronized(cloudOrderIds) { cloudOrderIds.clear() }
        val onOrders: (List<OrderRecord>, Boolean) -> Unit = { orders, full ->
            var gelenSiparisler = orders
            val current = _uiState.value
            if (current.isBranchDevice) gelenSiparisler = orders.filter { it.branchId == current.branchId }
            // Veri sifirlamasindan once olusturulmus siparisler alinmaz.
            val ilkCubuk = LocalStore.loadConfig()["dataResetSeen"]?.toLongOrNull() ?: 0L
            gelenSiparisler = gelenSiparisler.filter { !(ilkCubuk != 0L && it.createdAt > 0L && it.createdAt < ilkCubuk) }
            val gelenKayitlar = gelenSiparisler.associateBy { it.id }
            // Tam listede artik bulunmayan siparisler bulutta silinmis sayilir.
            val silinenler: Set<String> = if (!full) {
                emptySet()
            } else {
                synchronized(cloudOrderIds) {
                    // Example: previous {A,B,C} and incoming {A,C,D} give deleted {B}, and the
                    // stored set becomes {A,C,D}.
                    val fark = cloudOrderIds - gelenKayitlar.keys
                    cloudOrderIds.clear()
                    cloudOrderIds.addAll(gelenKayitlar.keys)
                    fark
                }
            }
            if (silinenler.isNotEmpty()) {
                synchronized(deletedByCloud) {
                    val simdi = System.currentTimeMillis()
                    for (id in silinenler) deletedByCloud[id] = simdi
                }
            }
            if (gelenSiparisler.isNotEmpty() || silinenler.isNotEmpty()) {
                _uiState.update { s ->
                    val kayitlar = if (silinenler.isEmpty()) s.ordersList else s.ordersList.filter { it.id !in silinenler }
                    val mevcutIdler = kayitlar.map { it.id }.toSet()
                    val yeniler = gelenSiparisler.filter { it.id !in mevcutIdler }
                    val guncellenenler = kayitlar.map { kayit ->
                        val uzak = gelenKayitlar[kayit.id] ?: return@map kayit
                        // Local records from another branch are always replaced. On a partial
                        // batch, an open, unpaid order keeps its local data but takes the
                        // differing remote order number, which is also recorded. Otherwise the
                        // remote record wins if it is paid while the local one is not, if it is
                        // cancelled while the local one is open, or if the role is kitchen and the
                        // local record is unpaid. When the local record is kept, only a differing
                        // kitchen-mark status is copied onto it.
                        when {
                            kayit.branchId != s.branchId -> uzak
                            !full && !kayit.isPaid && !uzak.isPaid && !uzak.isCancelled &&
                                uzak.orderNo.isNotBlank() && kayit.orderNo.isNotBlank() &&
                                uzak.orderNo != kayit.orderNo -> {
                                OrderNumbers.remember(kayit.id, uzak.orderNo, true)
                                kayit.copy(orderNo = uzak.orderNo)
                            }
                            (!uzak.isPaid || kayit.isPaid) && (!uzak.isCancelled || !kayit.isOpen) &&
                                (s.activeStaff.role != StaffRole.KITCHEN.label || kayit.isPaid) ->
                                if (!kayit.isPaid && isKitchenMark(uzak.statusText) && uzak.statusText != kayit.statusText) {
                                    kayit.copy(statusText = uzak.statusText)
                                } else {
                                    kayit
                                }
                            else -> uzak
                        }
                    }
                    // New orders come first. distinctBy keeps the first occurrence of each id, so
                    // a new order shadows any duplicate among the updated ones.
                    s.copy(ordersList = (yeniler + guncellenenler).distinctBy { it.id })
                }
                // Ilk dalgada uyari verilmez; sonraki dalgalarda hazira gecen siparisler bildirilir.
                val zilCal = readyArmed
                readyArmed = true
                if (zilCal) {
                    // Statuses are compared against current, the state read before the merge. An
                    // order therefore counts only if it was known locally with another status, is
                    // now ready and unpaid, and is served by the active staff member.
                    val cizilenler = gelenSiparisler.filter { kayit ->
                        kayit.statusText == READY_TEXT && !kayit.isPaid &&
                            kayit.servedBy.equals(current.activeStaff.name, ignoreCase = true) &&
                            current.ordersList.firstOrNull { it.id == kayit.id }
                                ?.let { it.statusText != READY_TEXT } == true
                    }.map { it.id }
                    // Staff with the kitchen role never receive ready alerts or the bell.
                    if (cizilenler.isNotEmpty() && current.activeStaff.role != StaffRole.KITCHEN.label) {
                        _uiState.update { s -> s.copy(readyAlerts = (s.readyAlerts + cizilenler).distinct()) }
                        ringBell()
                        announceReady(gelenSiparisler.filter { it.id in cizilenler })
                    }
                }
                // This call receives the armed flag of the batch, so it knows whether this is the
                // session's first batch.
                announceKitchenOrders(gelenSiparisler, current, zilCal)
                // These ids come from the pre-merge list, so autoPrintRemoteOrders can tell which
                // incoming orders were previously unknown.
                val zatenVar = current.ordersList.mapTo(HashSet()) { it.id }
                autoPrintRemoteOrders(gelenSiparisler, zatenVar)
                // Saves the merged list, not the incoming batch.
                LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
            }
        }
        // Polling always delivers complete lists, so every polled batch takes part in deletion
        // detection.
        startOrderPolling(email, { time, reason -> applyDataReset(time, reason) }) { onOrders(it, true) }
        val loadCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit = catalog@{ firmaKategorileri, firmaUrunleri, masalar ->
            if (catalogDirty) {
                syncCatalogWithCloud(false)
                return@catalog
            }
            _uiState.update { s ->
                val kategoriler = firmaKategorileri.ifEmpty { s.rawCategories.ifEmpty { s.categories } }
                val urunler = firmaUrunleri.ifEmpty { s.rawItems.ifEmpty { s.allMenuItems } }.distinctBy { it.id }
                // Tables come from the snapshot, but a table with the same id keeps its local
                // status, occupied minutes and active order.
                val list2 = masalar.ifEmpty { s.tables }.map { t ->
                    // Mevcut masalarin canli durumu korunur.
                    s.tables.firstOrNull { it.id == t.id }
                        ?.let { t.copy(status = it.status, occupiedDurationMinutes = it.occupiedDurationMinutes, activeOrderId = it.activeOrderId) }
                        ?: t
                }
                baseCatalogItems = urunler
                val yeniGorunum = s.copy(rawCategories = kategoriler, rawItems = urunler)
                // effectiveItems receives the state that already holds the new raw categories and
                // items.
                yeniGorunum.copy(
                    tables = list2,
                    categories = visibleCategories(kategoriler, s),
                    allMenuItems = effectiveItems(urunler, yeniGorunum)
                )
            }
            updateFilteredMenuItems()
            if (!catalogDirty) {
                val current = _uiState.value
                LocalPosStorage.saveCatalog(
                    email, catalogCategoriesForPush(current),
                    catalogItemsForPush(current), current.tables,
                    false
                )
            }
            publishQrMenuIfChanged()
            // Default tables are added only when the merged table list is still empty.
            if (!catalogDirty && _uiState.value.tables.isEmpty()) addDefaultTablesIfNone(email)
        }
        // This listener forwards only tables, so categories and items fall back to what the state
        // already holds.
        FirebaseManager.listenForCatalog(email) { _, _, tables -> loadCatalog(emptyList(), emptyList(), tables) }
        startCatalogPolling(email, loadCatalog)
        startItemPhotoSync()
        // LAN sync feeds the same two callbacks, so its batches follow the same filtering and
        // merge rules.
        startLanSync(email, onOrders, loadCatalog)
        startRecordSync(email)
        startOrderDelivery(email)
        FirebaseManager.listenForHandovers(email) { devirler ->
            val liste = if (_uiState.value.isBranchDevice) devirler.filter { it.branchId == _uiState.value.branchId } else devirler
            _uiState.update { it.copy(handovers = liste.sortedByDescending { h -> h.at }) }
            // The list is sorted newest first, so the 2000-entry cap keeps the most recent
            // handovers.
            LocalStore.updateConfig(mapOf("handovers" to HandoverCodec.encodeList(_uiState.value.handovers.take(2000))))
        }
        FirebaseManager.listenForCalls(email, tableStatusBranchKey()) {
            handleCalls(it)
        }
        FirebaseManager.listenForSettings(email) { ayarlar ->
            remoteTimeZone = ayarlar["timeZone"].orEmpty()
            remoteSettingsSeen = true
            applyPrinterBackup(ayarlar)
            applyRemoteSettings(ayarlar)
        }
        // The shared status is cleared and marked not ready before the listener attaches, so no
        // stale summary from the previous session is used.
        sharedTableStatus.clear(); tableStatusReady = false
        FirebaseManager.listenForTableStatus(email, tableStatusBranchKey()) {
            applyRemoteTableStatus(it)
        }
        startLicenseSync(email)
        startPeriodicServerBackup()
        startTableRequestSync()
        publishQrMenuIfChanged()
        startHrBridge()

        // Masa durumu degisikliklerini tek bir izleyici takip eder.
        if (!tableStatusWatcherStarted) {
            tableStatusWatcherStarted = true
            viewModelScope.launch {
                _uiState
                    .map { s ->
                        s.tables.map { t -> "${t.status}:${t.occupiedDurationMinutes}:${t.activeOrderId}" }.joinToString("\u0001")
                    }
                    .distinctUntilChanged()
                    .collect { ozet ->
                        if (!tableStatusReady) return@collect
                        val key = tableStatusBranchKey()
                        val eski = sharedTableStatus[key]
                        // An unchanged summary for the same key is not written again.
                        if (eski == ozet) return@collect
                        sharedTableStatus[key] = ozet
                    }
            }
        }
    }

    /*
     * Handles the subscription side of the point-of-sale screen. It tracks which store account the
     * license belongs to, loads the plan and payment-method catalogs with a cached fallback, submits
     * manual payment requests, applies remote account resets and checks a master PIN. startLicenseSync
     * is the entry point: it sets planEmail, listens for license updates, fetches the support phone
     * and calls loadPlans, which then calls loadPayRequests. loadPayRequests and sendPayRequest both
     * read planEmail, so they depend on startLicenseSync having run first. Every result goes into the
     * ui state through update, and catalogs are also cached in LocalStore config.
     */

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
    fun openPlans() { _uiState.update { it.copy(showPlans = true, payRequestMessage = null) }; loadPlans() }
    fun closePlans() { _uiState.update { it.copy(showPlans = false, payRequestMessage = null) } }

    /** Pull this store's pay requests and remember the most recent one. */
    private fun loadPayRequests() {
        // A null result leaves the previously stored payRequest in place.
        FirebaseManager.fetchPayRequests(planEmail) { p ->
            if (p != null) _uiState.update { it.copy(latestPayRequest = Plans.latestRequest(p)) }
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
            val tables = it.tables.map { t -> t.copy(status = TableStatus.AVAILABLE, guestCount = 0, activeOrderId = null) }
            it.copy(
                tables = tables,
                selectedTable = null,
                tableOrders = emptyMap(),
                activeCart = emptyList(),
                cartSubtotal = 0.0,
                cartTotal = 0.0,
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

    /*
     * Holds the POS screen state and ties it to local storage and the cloud for three jobs: data
     * wipes, license handling and shared table status. A wipe starts in wipeData, which validates the
     * request, wipes orders remotely and finishes on the main thread, while applyDataReset clears each
     * named part from the UI state and persists it. applyLicense creates a trial once, starts one
     * heartbeat coroutine and mirrors license fields into state and config. pushTableStatusChanges
     * always records local change times, but pushes only once tableStatusReady is set and an email
     * exists.
     */

    /**
     * Delete the chosen data with the master PIN, across every linked device.
     */
    fun wipeData(pin: String, parts: Set<String>, onResult: (String?) -> Unit) {
        val s = _uiState.value
        // The checks run in this order, so a wrong PIN is reported before the branch or
        // empty-selection messages.
        if (!checkMasterPin(pin)) { onResult("Wrong master PIN."); return }
        if (s.isBranchDevice) { onResult("Data can only be deleted from the main store's device."); return }
        if (parts.isEmpty()) { onResult("Tick at least one thing to delete."); return }
        val eid = s.savedEmail
        val at = System.currentTimeMillis()
        // setOf("orders", "cash") becomes "orders,cash", the same format applyDataReset splits.
        val what = parts.joinToString(",")
        // The wipe callback is moved to the main dispatcher so wipeDataStep runs on the main thread.
        wipeOrdersEverywhere(eid, at, what, parts.contains("orders")) { ok ->
            viewModelScope.launch(Dispatchers.Main) { wipeDataStep(ok, onResult, parts, at, what, eid) }
        }
    }

    /**
     * Applies a data reset once per timestamp. `what` is a comma-separated list of the parts
     * to clear ("orders", "cash", "customers", "credit", "stock").
     */
    internal fun applyDataReset(at: Long, what: String, fromThisDevice: Boolean = false) {
        // A missing or unparsable marker counts as 0, so any positive reset time is applied.
        val seen = LocalStore.loadConfig()["dataResetSeen"]?.toLongOrNull() ?: 0L
        // With seen = 1000, a reset at 1000 is skipped and one at 1500 proceeds and stores 1500,
        // so a repeated reset does nothing.
        if (at <= seen) return
        LocalStore.updateConfig(mapOf("dataResetSeen" to at.toString()))
        // Names are trimmed, so "orders, cash" also works; unknown names match no branch below.
        val parts = what.split(',').map { it.trim() }.toSet()
        val email = _uiState.value.savedEmail

        if (parts.contains("orders")) {
            FirebaseManager.dropPendingOrders(email)
            synchronized(cloudOrderIds) {
                cloudOrderIds.clear()
            }
            _uiState.update { s ->
                s.copy(
                    tables = s.tables.map { it.copy(status = TableStatus.AVAILABLE, guestCount = 0, activeOrderId = null) },
                    currentOrder = null,
                    paymentDrafts = emptyMap(),
                    activeCart = emptyList(),
                    discountAmount = 0.0,
                    serviceCharge = 0.0,
                    heldOrders = emptyList(),
                    selectedHistoryOrder = null,
                    customerDrafts = emptyMap(),
                    // Orders created after the reset instant are kept.
                    ordersList = s.ordersList.filter { it.createdAt >= at }
                )
            }
            // Persists only the orders kept by the createdAt filter.
            LocalPosStorage.saveOrders(email, _uiState.value.ordersList)
        }

        if (parts.contains("cash")) {
            _uiState.update {
                it.copy(
                    openingCash = 0.0,
                    totalCashCollected = 0.0,
                    totalCashIn = 0.0,
                    totalCashWithdrawn = 0.0,
                    cashWithdrawalLogs = emptyList()
                )
            }
            saveCashDrawer()
        }

        // "credit" alone keeps customers but empties their credit entries, while "customers"
        // removes every customer and clears the selection.
        if (parts.contains("customers") || parts.contains("credit")) {
            _uiState.update { s ->
                s.copy(
                    customers = if (parts.contains("customers")) emptyList()
                    else s.customers.map { it.copy(entries = emptyList()) },
                    selectedCustomerId = if (parts.contains("customers")) null else s.selectedCustomerId
                )
            }
            // Only the device that started the reset calls saveCustomers; other devices rewrite
            // just the local config copy.
            if (fromThisDevice) {
                saveCustomers()
            } else {
                LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(_uiState.value.customers)))
            }
        }

        if (parts.contains("stock")) {
            // Only items that track stock are zeroed; the rest keep their stock.
            _uiState.update { s ->
                s.copy(allMenuItems = s.allMenuItems.map { if (it.trackStock) it.copy(stock = 0) else it })
            }
            updateFilteredMenuItems()
            if (fromThisDevice) {
                // Only the device that started the reset syncs the catalog to the cloud.
                syncCatalogWithCloud()
            }
        }

        // The backup and snack bar always run, even when no known part name was given.
        scheduleServerBackup()
        showSnackBar(
            if (fromThisDevice) "\uD83D\uDDD1 The chosen data was deleted."
            else "\uD83D\uDDD1 Data was deleted with the master PIN on another device. This device is cleared too."
        )
    }

    /**
     * A null license means none exists yet; only a non-branch device tries to create a trial, and
     * only once.
     */
    private fun applyLicense(email: String, license: Map<String, String>?) {
        val s = _uiState.value
        if (license == null) {
            // No license yet: the main device creates a trial once.
            if (!s.isBranchDevice && !licenseCreateTried) {
                licenseCreateTried = true
                // A 15-day trial adds 15 × 86_400_000 = 1_296_000_000 ms to the current time.
                val days = if (registeredThisSession) NEW_STORE_TRIAL_DAYS else EXISTING_STORE_DAYS
                FirebaseManager.createTrialLicense(email, s.restaurantName, System.currentTimeMillis() + days * 86_400_000L)
            }
            return
        }

        // resetAt is parsed as a double and then a long, so a value such as "1500.0" works;
        // missing, zero or negative values skip the account reset.
        license["resetAt"]?.toDoubleOrNull()?.toLong()?.takeIf { it > 0L }?.let { applyAccountReset(email, it) }

        if (!licenseTouched) {
            licenseTouched = true
            FirebaseManager.touchLicense(email)
            // Heartbeat: first report after 20 s, then every 5 minutes.
            licenseHeartbeat = viewModelScope.launch {
                delay(20_000L)
                reportDeviceHealth(email)
                shareTimeZoneIfChanged()
                while (true) {
                    delay(300_000L)
                    FirebaseManager.touchLicense(email)
                    reportDeviceHealth(email)
                    shareTimeZoneIfChanged()
                }
            }
        }

        // Any value except exactly "false", including a missing one, counts as active.
        val active = license["active"] != "false"
        // A missing or unparsable expiry becomes 0.
        val expiresAt = license["expiresAt"]?.toDoubleOrNull()?.toLong() ?: 0L
        val plan = license["plan"] ?: ""
        // State and config are written on the first check or when any field differs, which avoids
        // redundant writes.
        if (!s.licenseChecked || s.licenseActive != active || s.licenseExpiresAt != expiresAt || s.licensePlan != plan) {
            _uiState.update {
                it.copy(
                    licenseChecked = true,
                    licenseActive = active,
                    licenseExpiresAt = expiresAt,
                    licensePlan = plan
                )
            }
            LocalStore.updateConfig(
                mapOf(
                    "licenseChecked" to "true",
                    "licenseActive" to active.toString(),
                    "licenseExpiresAt" to expiresAt.toString(),
                    "licensePlan" to plan
                )
            )
        }
    }

    /**
     * Returns true and shows a snack bar when the license blocks new bills; the message depends on
     * whether the license is inactive or expired.
     */
    private fun licenseBlocks(): Boolean {
        val s = _uiState.value
        if (!s.isLicenseBlocked()) return false
        val contact = if (s.supportPhone.isNotBlank()) " Contact: ${s.supportPhone}" else ""
        showSnackBar(
            if (!s.licenseActive) "\u26D4 This POS subscription is not active. New bills are disabled.$contact"
            else "\u26D4 Subscription expired. New bills are disabled until it is renewed.$contact"
        )
        return true
    }

    /** Branch key for shared table status; characters not allowed in database keys become "_". */
    private fun tableStatusBranchKey(): String =
        _uiState.value.branchId.ifBlank { "main" }.replace(Regex("[.#$\\[\\]/]"), "_")

    /** Records local table status changes and pushes the ones that differ from the shared state. */
    internal fun pushTableStatusChanges(current: Map<String, String>) {
        // A first sighting (previous == null) is stored without a change time; only a different
        // later status stamps localTableChangedAt.
        val now = System.currentTimeMillis()
        for ((tableId, status) in current) {
            val previous = lastLocalTableStatus.put(tableId, status)
            if (previous != null && previous != status) {
                localTableChangedAt[tableId] = now
            }
        }
        // Before readiness, the change times above are still recorded, so nothing local is lost.
        if (!tableStatusReady) return
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        // A branch id of "north.1" gives the key "north_1", and a blank id gives "main".
        val branchKey = tableStatusBranchKey()
        for ((tableId, status) in current) {
            // If shared says "FREE" and current says "BUSY", shared is updated first and one push
            // is sent; matching entries send nothing.
            if (sharedTableStatus[tableId] != status) {
                sharedTableStatus[tableId] = status
                FirebaseManager.pushTableStatus(email, branchKey, tableId, status, System.currentTimeMillis())
            }
        }
    }

    /*
     * Keeps restaurant tables, shared settings and server backups in step with a cloud record keyed by
     * the saved email. Table states from the cloud are accepted per table only when they are not older
     * than the last local change, then merged into `_uiState`, and local table states are pushed back
     * when the cloud is behind. Settings are gathered into a flat string map, with images as hex and
     * identity fields chosen by device role, and pushed on the IO dispatcher after a bounded state
     * refresh. Backups are debounced through a single pending job.
     */

    /**
     * يطبّق حالات الطاولات القادمة من السحابة (الحالة + وقت التغيير)، متجاهلاً
     * ما هو أقدم من آخر تغيير محلي، ثم يرفع الحالات المحلية عند الحاجة.
     */
    private fun applyRemoteTableStatus(cloud: Map<String, Pair<String, Long>>) {
        val wasReady = tableStatusReady
        // Ties go to the cloud: a local change at 1000 drops a remote stamp of 900 but accepts a
        // remote stamp of 1000.
        val accepted = cloud.filter { (id, remote) -> (localTableChangedAt[id] ?: 0L) <= remote.second }
        for ((id, remote) in accepted) {
            sharedTableStatus[id] = remote.first
        }
        val now = System.currentTimeMillis()

        fun withRemote(table: RestaurantTable): RestaurantTable {
            val (statusName, changedAt) = accepted[table.id] ?: return table
            // An unknown status name parses to null and leaves the table as it is.
            val status = runCatching { TableStatus.valueOf(statusName) }.getOrNull()
            if (status == null || status == table.status) return table
            lastLocalTableStatus[table.id] = status.name
            // دقائق الإشغال: من وقت التغيير للطاولة المشغولة (دقيقة على الأقل)، وصفر لغيرها
            val minutes = when {
                // Worked example: a change 150,000 ms ago gives 2 minutes; one 30,000 ms ago gives
                // 0, which is raised to 1.
                status == TableStatus.OCCUPIED && changedAt > 0L ->
                    ((now - changedAt) / 60_000).toInt().coerceAtLeast(1)
                status == TableStatus.OCCUPIED -> 1
                else -> 0
            }
            return table.copy(status = status, occupiedDurationMinutes = minutes)
        }

        // `withRemote` returns the same instance when nothing differs, so the identity check skips
        // the state update when the cloud brings no change.
        if (_uiState.value.tables.any { withRemote(it) !== it }) {
            _uiState.update { st ->
                st.copy(
                    tables = st.tables.map { withRemote(it) },
                    selectedTable = st.selectedTable?.let { withRemote(it) }
                )
            }
        }
        tableStatusReady = true
        // The push is skipped only on later calls where every cloud entry was accepted. The first
        // call, or any entry rejected as older than a local change, sends the statuses of
        // `myTables` so the cloud catches up.
        if (wasReady && cloud.size == accepted.size) return
        pushTableStatusChanges(_uiState.value.myTables.associate { it.id to it.status.name })
    }

    private fun bytesToHex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            val v = x.toInt() and 0xff
            // Each byte becomes two lowercase hex digits, high nibble first; for example, 0xAB
            // becomes "ab".
            sb.append("0123456789abcdef"[v shr 4]).append("0123456789abcdef"[v and 0xf])
        }
        return sb.toString()
    }
    private fun hexToBytes(h: String): ByteArray =
        ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** يحفظ الإعدادات المشتركة على السحابة. */
    fun syncSettingsToCloud() {
        val s = _uiState.value
        // Nothing is pushed without a saved email, because it keys the cloud record.
        if (s.savedEmail.isBlank()) return
        // Stamped before the asynchronous push starts, not when it finishes.
        lastSettingsPushAt = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            // تحديث الحالة قبل الرفع (بمهلة 8 ثوانٍ)
            kotlinx.coroutines.withTimeoutOrNull(8000) { waitForRemoteSettings(this@PosViewModel) }
            // Re-reads `_uiState` after the refresh, while the email still comes from the earlier
            // snapshot `s`.
            val payload = sharedSettings(_uiState.value)
            lastAppliedLogoHash = (payload["logoHex"] ?: "").hashCode()
            FirebaseManager.pushSettings(s.savedEmail, payload)
            // `afterRemoteSettings` runs on the main dispatcher, only after `pushSettings` returns.
            kotlinx.coroutines.withContext(Dispatchers.Main) { afterRemoteSettings(this@PosViewModel) }
        }
    }

    /** مجموعة الإعدادات المشتركة التي تُرفع للسحابة. */
    private fun sharedSettings(s: PosUiState): Map<String, String> {
        // الشعار كـ hex (يُتجاهل إن تجاوز 150 ألف بايت).
        val logoHex = s.logoImagePath?.let { path ->
            try {
                val f = java.io.File(path)
                // A missing file, a file over the limit, or any read error yields an empty string.
                if (f.exists() && f.length() <= 150_000) bytesToHex(f.readBytes()) else ""
            } catch (e: Exception) {
                ""
            }
        } ?: ""
        // صورة الدفع الإلكتروني كـ hex (حد 250 ألف بايت)
        val payQrHex = s.payQrPath?.let { path ->
            try {
                val f = java.io.File(path)
                if (f.exists() && f.length() <= 250_000) bytesToHex(f.readBytes()) else ""
            } catch (e: Exception) {
                ""
            }
        } ?: ""
        // جهاز الفرع يعيد قناة التقارير المحفوظة محلياً ولا ينشر مساراته.
        val telegramRoutes = if (s.isBranchDevice) {
            // A branch device re-sends its stored `mainTg` value unchanged.
            LocalStore.loadConfig()["mainTg"].orEmpty()
        } else {
            // If the mail settings fail to load, `publish` receives null.
            val mail: MailSettings? = try { CameraSettingsStore.load().mail } catch (e: Exception) { null }
            TelegramRoutes.publish(mail)
        }
        val publicContactPhone =
            if (s.isBranchDevice) remoteProfile["contactPhone"].orEmpty()
            else s.contactPhone
        val publicAddress =
            if (s.isBranchDevice) remoteProfile["fullAddress"].orEmpty()
            else s.fullAddress
        val publicVatId =
            if (s.isBranchDevice) remoteProfile["vatId"].orEmpty()
            else s.vatId
        val publicCrNumber =
            if (s.isBranchDevice) remoteProfile["crNumber"].orEmpty()
            else s.crNumber
        val publicTimeZone =
            if (s.isBranchDevice) {
                // A branch keeps the cloud time zone and falls back to the device default until
                // one has been received.
                remoteTimeZone.takeIf { it.isNotBlank() } ?: TimeZone.getDefault().id
            } else {
                // جهاز المكتب/الأندرويد هو مصدر توقيت السحابة العام.
                TimeZone.getDefault().id
            }
        // Every value is a string; lists and objects go through their codecs.
        return mapOf(
            "staff" to StaffCodec.encode(s.staffMembers),
            "customers" to CustomerCodec.encode(s.customers),
            "restaurantNameAr" to s.restaurantNameAr,
            "bossWhatsapp" to s.bossWhatsapp,
            "mainReportMail" to s.mainReportMail,
            "mainTg" to telegramRoutes,
            "contactPhone" to publicContactPhone,
            "fullAddress" to publicAddress,
            "vatId" to publicVatId,
            "crNumber" to publicCrNumber,
            "branches" to BranchCodec.encode(s.branches),
            "branchItems" to ItemOverrideCodec.encode(s.itemOverrides),
            "branchMenu" to BranchMenuCodec.encode(s.branchMenus),
            "itemDiscounts" to ItemDiscountCodec.encode(s.itemDiscounts),
            "logoHex" to logoHex,
            "payQrHex" to payQrHex,
            "qrId" to s.qrId,
            "invoiceDesigns" to InvoiceDesignCodec.encode(s.invoiceDesigns),
            "invoiceDesignId" to s.invoiceDesignId,
            "quickNotes" to QuickNotes.encode(s.quickNotes),
            "purchaseItems" to PurchaseItemCodec.encode(s.purchaseItems),
            // نسخة احتياطية من إعدادات طابعات الجهاز
            "devicePrinters" to encodePrinterBackups(s),
            // تفضيلات التطبيق
            "appPrefs" to appPrefsJson(),
            "timeZone" to publicTimeZone
        )
    }

    /** يرفع مجموعة الإعدادات للسحابة عند تغيّر المنطقة الزمنية على المكتب/الأندرويد. */
    private fun shareTimeZoneIfChanged() {
        val s = _uiState.value
        // Runs only after cloud settings have arrived, so `remoteTimeZone` is a real value; branch
        // devices never push time-zone changes.
        if (!remoteSettingsSeen || s.isBranchDevice || s.savedEmail.isBlank()) return
        // For example, a remote "UTC" against a device zone of "Asia/Riyadh" triggers a full
        // settings push, not just a time-zone field.
        if (remoteTimeZone != TimeZone.getDefault().id) syncSettingsToCloud()
    }

    internal fun scheduleServerBackup() {
        if (_uiState.value.savedEmail.isBlank()) return
        // Cancelling the pending job restarts the 30-second window, so a burst of edits produces
        // one backup 30 s after the last edit.
        serverBackupJob?.cancel()
        serverBackupJob = viewModelScope.launch {
            kotlinx.coroutines.delay(30_000L) // يجمّع عدة تغييرات في نسخة واحدة
            backupToServerNow(false)
        }
    }

    /*
     * Runs the server backup and restore flow for the signed-in store, keyed by its saved email. A
     * periodic loop and manual calls first get a cloud token, then send or fetch the catalog, shared
     * settings and orders. Results go into the shared UI state through atomic updates, and
     * finishServerBackup ends every run. A restore merges into local data rather than replacing it,
     * then pushes the merged data back out. lastSettingsPushAt marks a 12-second window in which
     * remote settings are taken as echoes of a local push.
     */

    /**
     * Refreshes the last-backup time on every call, even when the loop is already running; the
     * loop lives in viewModelScope, so it stops when the view model is cleared.
     */
    private fun startPeriodicServerBackup() {
        _uiState.update { it.copy(lastServerBackupAt = ServerBackup.lastBackupAt(it.savedEmail)) }
        if (periodicBackupStarted) return
        periodicBackupStarted = true
        viewModelScope.launch {
            // First backup one minute after start, then every six hours.
            delay(60_000L)
            while (true) {
                backupToServerNow(false)
                delay(21_600_000L)
            }
        }
    }

    /**
     * Always clears the running flag. An automatic run keeps the previous message and shows no
     * snackbar, so only manual runs report to the user.
     */
    private fun finishServerBackup(message: String?, manual: Boolean) {
        _uiState.update {
            it.copy(
                serverBackupBusy = false,
                serverBackupMessage = if (manual) message else it.serverBackupMessage
            )
        }
        if (manual && message != null) {
            showSnackBar(message)
        }
    }

    /**
     * A blank email returns with no state change. Automatic runs never set the running flag, so
     * only manual runs show progress.
     */
    fun backupToServerNow(manual: Boolean = true) {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        if (manual) {
            _uiState.update { it.copy(serverBackupBusy = true, serverBackupMessage = null) }
        }
        FirebaseManager.backupToken { token ->
            if (token == null) {
                finishServerBackup(
                    "\u26a0\ufe0f Backup failed: not connected to the cloud. Check the internet.",
                    manual
                )
                return@backupToken
            }
            // The state is read again after the token arrives, so the upload reflects data current
            // at send time rather than at call time.
            val state = _uiState.value
            // The signed-in store changed while waiting for the token.
            if (state.savedEmail != email) return@backupToken
            ServerBackup.backup(
                email,
                token,
                if (AppPaths.dataRoot != null) "android" else "pc",
                LocalPosStorage.catalogToJson(
                    catalogCategoriesForPush(state),
                    catalogItemsForPush(state),
                    state.tables
                ),
                sharedSettings(state),
                state.ordersList
            ) { error: String? ->
                if (error == null) {
                    // The timestamp is refreshed only on success; a failure leaves the previous
                    // one in place.
                    _uiState.update { it.copy(lastServerBackupAt = ServerBackup.lastBackupAt(email)) }
                }
                finishServerBackup(
                    if (error == null) "\u2705 Backup saved on the server." else "\u26a0\ufe0f Backup failed: $error",
                    manual
                )
            }
        }
    }

    fun restoreFromServerBackup() {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        // A restore is always treated as manual, so its outcome is always shown.
        _uiState.update { it.copy(serverBackupBusy = true, serverBackupMessage = null) }
        FirebaseManager.backupToken { token ->
            if (token == null) {
                finishServerBackup(
                    "\u26a0\ufe0f Restore failed: not connected to the cloud. Check the internet.",
                    true
                )
                return@backupToken
            }
            ServerBackup.restore(email, token) { restored, error ->
                if (restored == null || _uiState.value.savedEmail != email) {
                    // When the store changed, error may be null, so the fallback text names the
                    // cause.
                    finishServerBackup("\u26a0\ufe0f Restore failed: " + (error ?: "store changed"), true)
                    return@restore
                }
                val (categories, items, tables) = LocalPosStorage.catalogFromJson(restored.catalog)
                val hasCatalog = categories.isNotEmpty() || items.isNotEmpty() || tables.isNotEmpty()
                // This is assigned inside the update lambda. Because update can rerun the lambda
                // on contention, the value left after it returns matches the state that was
                // actually committed.
                var missingOrders: List<OrderRecord> = emptyList()
                _uiState.update { current ->
                    // Only orders this device doesn't have yet (and, on a branch device, only its branch's).
                    val knownIds = current.ordersList.map { it.id }.toSet()
                    missingOrders = restored.orders.filter { record ->
                        !knownIds.contains(record.id) &&
                            (!current.isBranchDevice || record.branchId == current.branchId)
                    }
                    if (hasCatalog) {
                        baseCatalogItems = items
                    }
                    val withCatalog = if (hasCatalog) {
                        current.copy(rawCategories = categories, rawItems = items)
                    } else {
                        current
                    }
                    // Without a restored catalog, the current derived lists are kept unchanged.
                    val visible = if (hasCatalog) visibleCategories(categories, current) else current.categories
                    val effective = if (hasCatalog) effectiveItems(items, withCatalog) else current.allMenuItems
                    // Restored tables keep the live status of matching local tables.
                    val mergedTables = if (hasCatalog) {
                        tables.map { table ->
                            current.tables.firstOrNull { it.id == table.id }?.let { existing ->
                                table.copy(
                                    status = existing.status,
                                    occupiedDurationMinutes = existing.occupiedDurationMinutes,
                                    activeOrderId = existing.activeOrderId
                                )
                            } ?: table
                        }
                    } else {
                        current.tables
                    }
                    // Missing orders are placed before existing ones in the list.
                    withCatalog.copy(
                        tables = mergedTables,
                        categories = visible,
                        allMenuItems = effective,
                        ordersList = missingOrders + current.ordersList
                    )
                }
                // After the atomic update, the filtered menu is refreshed and the restored catalog
                // is pushed to the cloud.
                updateFilteredMenuItems()
                if (hasCatalog) {
                    syncCatalogWithCloud()
                }
                if (missingOrders.isNotEmpty()) {
                    // Orders are saved locally first, then each restored order is pushed
                    // individually under the captured email.
                    LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
                    for (record in missingOrders) {
                        pushOrderEverywhere(email, record)
                    }
                }
                if (restored.settings.isNotEmpty()) {
                    lastSettingsPushAt = 0L
                    applyRemoteSettings(restored.settings)
                    syncSettingsToCloud()
                }
                // The counts are the restored totals, not the changes; missing orders counts only
                // orders that were newly added.
                finishServerBackup(
                    "\u2705 Restored " + categories.size + " categories, " + items.size +
                        " items, " + tables.size + " tables and " + missingOrders.size +
                        " missing orders.",
                    true
                )
            }
        }
    }

    /**
     * When remote is empty, local settings are pushed only if at least one local setting is set.
     * Otherwise, remote values are applied unless a local push happened within 12 s.
     */
    private fun applyRemoteSettings(remote: Map<String, String>) {
        val state = _uiState.value
        if (remote.isEmpty()) {
            // Nothing in the cloud yet: push local settings if there are any.
            if (state.staffMembers.isNotEmpty() || state.customers.isNotEmpty() ||
                state.restaurantNameAr.isNotBlank() || state.logoImagePath != null ||
                state.branches.isNotEmpty() || state.qrId.isNotBlank()
            ) {
                syncSettingsToCloud()
            }
        } else if (System.currentTimeMillis() - lastSettingsPushAt >= 12_000L) {
            // Remote settings arriving within 12 s of a local push are ignored.
            val remoteQrId = remote["qrId"] ?: ""
            if (remoteQrId.isNotBlank() && remoteQrId != state.qrId) {
                setQrId(remoteQrId)
            }
            // Computed from the snapshot taken before setQrId. A blank remote ID with a local ID
            // set means the local ID gets pushed after applying.
            val pushLocalQrId = remoteQrId.isBlank() && state.qrId.isNotBlank()
            applySharedSettings(remote, state)
            if (pushLocalQrId) {
                syncSettingsToCloud()
            }
        }
    }

    /**
     * Builds JSON from only the keys present in the config; absent keys are omitted, so an empty
     * key list yields "{}".
     */
    private fun appPrefsJson(): String {
        val config = LocalStore.loadConfig()
        val json = JSONObject()
        for (key in APP_PREF_KEYS) {
            val value = config[key]
            if (value != null) {
                json.put(key, value)
            }
        }
        return json.toString()
    }

    /*
     * Merges a map of settings received from the remote side into the local config and the UI state
     * flow. applySharedSettings first applies the app preferences, then picks a remote or current
     * value for each key. It keeps this device's branch edits while branchEditsPending is set and
     * writes the logo and pay-QR images to files. Only if something differs does it save everything
     * through LocalStore.updateConfig, push one state update and refresh the filtered items. The
     * volatile fields carry data from one sync call to the next.
     */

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
                shopHoursOn     = cfg["shopHoursOn"] == "true",
                shopOpenMin     = cfg["shopOpenMin"]?.toIntOrNull() ?: 600,
                shopCloseMin    = cfg["shopCloseMin"]?.toIntOrNull() ?: 120,
                autoSendPurchasePdf = cfg["autoSendPurchasePdf"] != "false",
                paymentEntryEnabled   = cfg["paymentEntry"] == "true",
                whatsappBillEnabled   = cfg["whatsappBill"] == "true",
                tablesOnDashboard= cfg["tablesOnDashboard"] != "false",
                tablesFullPage   = cfg["tablesFullPage"] == "true",
                hiddenPayButtons = cfg["hiddenPayButtons"].orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
                pinOff        = cfg["pinOff"].orEmpty().split(",").filter { it.isNotBlank() }.toSet(),
                printBillOnPay   = cfg["printBillOnPay"] != "false",
                kotOnlyForTables = cfg["kotOnlyForTables"] != "false",
                whatsappCountryCode = cfg["whatsappCountryCode"].orEmpty().ifBlank { "968" },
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

    /*
     * Keeps POS settings (purchase items, quick notes, invoice designs, QR menu id) in the shared UI
     * state. Each change is written with LocalStore.updateConfig, then copied into _uiState, then
     * pushed through syncSettingsToCloud. Invoice design choices split on isBranchDevice: a branch
     * device records its choice on its own branch entry, and other devices change the global selected
     * id. Changing the QR id clears the published-menu cache and restarts order sync. Incoming table
     * requests that are online orders are merged into a capped list, saved on a background thread and
     * turned into customers.
     */

    fun setPurchaseItems(list: List<PurchaseItem>) {
        // A list that is equal element by element skips the config write and the cloud sync.
        if (list == _uiState.value.purchaseItems) return
        LocalStore.updateConfig(mapOf("purchaseItems" to PurchaseItemCodec.encode(list)))
        _uiState.update { it.copy(purchaseItems = list) }
        syncSettingsToCloud()
    }

    /** Replace the quick-add notes list (cleaned: trimmed, blanks removed, deduped). */
    fun setQuickNotes(list: List<String>) {
        // Trimming comes before distinct, so [" Tea ", "", "Tea", "Milk"] becomes ["Tea", "Milk"].
        // The comparison is case-sensitive, so "tea" and "Tea" both stay.
        val cleaned = list.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        LocalStore.updateConfig(mapOf("quickNotes" to QuickNotes.encode(cleaned)))
        _uiState.update { it.copy(quickNotes = cleaned) }
        syncSettingsToCloud()
    }

    private fun saveInvoiceDesignState(
        designs: List<InvoiceDesign>,
        selectedId: String
    ) {
        // Both keys go in one updateConfig call, so the design list and the selected id are stored
        // together.
        LocalStore.updateConfig(
            mapOf(
                "invoiceDesigns" to InvoiceDesignCodec.encode(designs),
                "invoiceDesignId" to selectedId
            )
        )
        _uiState.update {
            it.copy(
                invoiceDesigns = designs,
                invoiceDesignId = selectedId
            )
        }
        syncSettingsToCloud()
    }

    fun selectInvoiceDesign(id: String) {
        val s = _uiState.value
        // On a branch device the global invoiceDesignId is left unchanged. Only that branch's
        // entry points at the new design.
        if (s.isBranchDevice) {
            setBranchInvoiceDesign(s.branchId, id)
        } else {
            saveInvoiceDesignState(s.invoiceDesigns, id)
        }
        showSnackBar("Invoice design changed")
    }

    /** Give one branch its own invoice design. */
    fun setBranchInvoiceDesign(branchId: String, designId: String) {
        // Only the branch with a matching id changes. An unknown id leaves the list as it is, but
        // saveBranchList still runs.
        _uiState.update { s ->
            s.copy(branches = s.branches.map {
                if (it.id == branchId) it.copy(invoiceDesignId = designId) else it
            })
        }
        saveBranchList()
    }

    fun saveInvoiceDesign(design: InvoiceDesign) {
        // A saved copy is always marked as not built in, even when a built-in design was edited.
        val clean = design.copy(builtIn = false)
        val s = _uiState.value
        // A design with the same id is removed and the new one is appended, so an edited design
        // moves to the end of the list.
        val designs = (s.invoiceDesigns.filterNot { it.id == clean.id } + clean)
        if (s.isBranchDevice) {
            // Keep every other design; save this one and point THIS branch at it
            saveInvoiceDesignState(designs, s.invoiceDesignId)
            setBranchInvoiceDesign(s.branchId, clean.id)
        } else {
            saveInvoiceDesignState(designs, clean.id)
        }
        showSnackBar("Invoice design saved")
    }

    fun deleteInvoiceDesign(id: String) {
        val s = _uiState.value
        val designs = s.invoiceDesigns.filterNot { it.id == id }
        // Deleting the selected design falls back to the CLASSIC id.
        val selected = if (s.invoiceDesignId == id) InvoiceDesigns.CLASSIC.id else s.invoiceDesignId
        saveInvoiceDesignState(designs, selected)
        showSnackBar("Invoice design deleted")
    }

    /** Sets the QR menu id and restarts realtime order sync. */
    private fun setQrId(id: String) {
        if (id == _uiState.value.qrId) return
        // Parts tied to the old id are cleared along with the id change.
        _uiState.update { it.copy(qrId = id, qrAiParts = emptyList()) }
        // The store key is the saved email, trimmed and lowercased, and it is stored alongside the
        // id.
        LocalStore.updateConfig(
            mapOf("qrId" to id, "qrStore" to _uiState.value.savedEmail.trim().lowercase())
        )
        // Clearing the cache makes the next publish send the menu even if its JSON matches the
        // last one sent.
        lastPublishedQrMenu = ""
        startRealtimeOrderSync()
    }

    /** Existing QR id, or a new one (synced to cloud). */
    fun ensureQrId(): String {
        var id = _uiState.value.qrId
        // A cloud sync happens only when a new id is created here.
        if (id.isBlank()) {
            id = TableQr.newQrId()
            setQrId(id)
            syncSettingsToCloud()
        }
        return id
    }

    fun qrBranchKey(): String = TableQr.branchKey(_uiState.value.branchId)

    /** Web QR URL for a table. */
    fun tableQrUrl(table: RestaurantTable): String =
        TableQr.tableUrl(ensureQrId(), TableQr.branchKey(table.branchId), table.id)

    /**
     * ensureQrId may create and sync a new id, so building this link can write config.
     */
    fun menuLinkUrl(): String = TableQr.menuLinkUrl(ensureQrId(), qrBranchKey())

    /** Sends the menu link over WhatsApp. */
    fun shareMenuLink(phone: String = "") {
        val s = _uiState.value
        val number = WhatsApp.normalizePhone(phone, s.whatsappCountryCode)
        val name = s.restaurantName.ifBlank { "our restaurant" }
        val link = menuLinkUrl()
        val body = "Welcome to $name! See our full menu and order from home " +
            "(delivery or pickup):\n$link"
        // The snackbar shows only when WhatsApp.open returns false.
        if (!WhatsApp.open(number, body)) showSnackBar("Could not open WhatsApp.")
    }

    /** Publishes the QR menu JSON when it differs from the last published one. */
    internal fun publishQrMenuIfChanged() {
        val s = _uiState.value
        // Nothing is published until both a QR id and a saved email exist.
        if (s.qrId.isBlank() || s.savedEmail.isBlank()) return
        // The "main" pair is added last, so it overrides any branch whose key is also "main".
        val qrBranches = s.branches.associate { TableQr.branchKey(it.id) to it.name } +
            ("main" to s.restaurantName)
        // Menu-image versions for items whose image file exists
        val imageVers = s.itemImages.mapNotNull { (menuId, path) ->
            val f = File(path)
            if (f.exists()) menuId to ItemImages.versionOf(f) else null
        }.toMap()
        val menu = TableQr.menuJson(
            restaurantName = s.restaurantName,
            restaurantNameAr = s.restaurantNameAr,
            currency = s.currencySymbol,
            categories = s.categories,
            items = s.allMenuItems,
            tables = s.tables,
            offers = s.offers,
            branches = qrBranches,
            imageVersions = imageVers
        )
        val json = menu.toString()
        // The whole JSON string is compared, so any change in name, prices, tables, offers or
        // image versions triggers a publish.
        if (json == lastPublishedQrMenu) return
        lastPublishedQrMenu = json
        FirebaseManager.publishQrMenu(s.savedEmail, s.qrId, menu)
    }

    /** Stores online (menu-link / offer) orders that are not already known. */
    private fun rememberOnlineOrders(requests: List<TableRequest>) {
        // Only requests that are of type "order" and are offers become online orders.
        val online = requests.filter { it.type == "order" && it.isOffer }
        if (online.isEmpty()) return
        val known = onlineOrders.value.map { it.id }.toHashSet()
        // New requests are checked by id against orders already held, so a repeated delivery of
        // the same request is ignored.
        val fresh = online.filter { it.id !in known }
        val merged = fresh.map { r ->
            OnlineOrder(
                id = r.id,
                createdAt = if (r.createdAt > 0) r.createdAt else System.currentTimeMillis(),
                kind = if (r.isLink) "Menu link" else "Offer",
                type = if (r.isLink) r.linkType else "D",
                name = r.customerName,
                phone = r.customerPhone,
                location = r.customerLocation,
                note = r.note,
                items = r.items.map { OnlineOrderItem(it.name, it.quantity, it.price) },
                total = r.total
            )
        }
        if (merged.isNotEmpty()) {
            // For example, 3 new orders plus 499 held ones give 502 after sorting newest first.
            // take(500) then drops the two oldest.
            val updated = (merged + onlineOrders.value)
                .sortedByDescending { it.createdAt }
                .take(500)
            onlineOrders.value = updated
            // The saved list is the same snapshot that was just put in the flow, and it is written
            // on a separate thread.
            Thread { OnlineOrderStore.save(updated) }.start()
            // Auto-save customers from online (menu-link / offer) orders.
            for (o in merged) {
                // At least six digits are needed, so "+1 234-56" qualifies. Short or empty phones
                // create no customer.
                val digits = o.phone.count { it.isDigit() }
                if (digits >= 6) {
                    // The address joins the non-blank address and mapLink with a newline, and
                    // select = false keeps the current customer selection.
                    addCustomer(
                        o.name.trim(),
                        o.phone.trim(),
                        select = false,
                        address = listOf(o.address, o.mapLink)
                            .filter { it.isNotBlank() }
                            .joinToString("\n")
                    )
                }
            }
        }
    }

    /*
     * Keeps a list of online orders in a state flow and links each order to a courier delivery job
     * held in _uiState. Every order change goes through changeOnlineOrder or deleteOnlineOrder, which
     * replace the whole list and save it on a new thread. Assigning, delivering and resetting an order
     * add, mark or remove the job whose id is the order id and courier id joined by an underscore, and
     * then save the jobs. Orders can also be copied into customers or shared as text, and table
     * requests are watched with a repeating bell reminder.
     */

    /**
     * Keep a copy of every ONLINE customer (name + phone + address)
     * in the normal customer list. Adds only NEW numbers (at least six
     * digits) — a number already held by a customer with an address is
     * left untouched.
     */
    fun saveOnlineCustomers() {
        // Only customers with a non-blank address feed the known set, so a number held only by an
        // address-less customer does not block an order.
        val withAddress = _uiState.value.customers.filter { it.address.isNotBlank() }
        val known = kotlin.collections.mutableSetOf<String>()
        for (it in withAddress) { val key = phoneKey(it.phone); known.add(key) }
        val fresh = ArrayList<OnlineOrder>()
        // Digits are counted on the raw phone, so "+1 234-56" has six digits and passes if its key
        // is not known.
        for (o in onlineOrders.value.filter {
            val d = it.phone.count { c -> c.isDigit() }
            d >= 6 && !known.contains(phoneKey(it.phone))
        }) { fresh.add(o) }
        // When two orders share a phone key, only the first in list order becomes a customer.
        val uniq = fresh.distinctBy { phoneKey(it.phone) }
        // Blank parts are dropped before joining, so a blank address with a map link stores just
        // the link.
        for (o in uniq) { addCustomer(o.name.trim(), o.phone.trim(), false, listOf(o.address, o.mapLink).filter { it.isNotBlank() }.joinToString("\n")) }
    }
    private fun changeOnlineOrder(id: String, edit: (OnlineOrder) -> OnlineOrder) {
        // Only the order with the matching id is edited; an unknown id leaves the list's contents
        // unchanged, but it is still published and saved.
        val changed = onlineOrders.value.map { if (it.id == id) edit(it) else it }
        onlineOrders.value = changed
        val toSave = changed
        // The same list that was just published is saved on a new thread, so the caller does not
        // wait for storage.
        Thread { com.zennero.app.data.OnlineOrderStore.save(toSave) }.start()
    }

    /**
     * A null man clears the courier fields but still stamps outAt, and no job is created.
     */
    fun giveOnlineOrderToMan(o: OnlineOrder, man: com.zennero.app.data.DeliveryMan?) {
        changeOnlineOrder(o.id) {
            it.copy(
                courierId = man?.id ?: "",
                courierName = man?.name ?: "",
                outAt = System.currentTimeMillis()
            )
        }
        if (man != null) {
            // For example, order "o1" and man "m7" give job "o1_m7".
            val jobId = "${o.id}_${man.id}"
            // This check means giving the order to the same man again adds no second job.
            if (_uiState.value.deliveryJobs.none { it.id == jobId }) {
                _uiState.update {
                    it.copy(
                        deliveryJobs = it.deliveryJobs + DeliveryJob(
                            jobId, man.id, o.name, o.phone, o.location, o.total, System.currentTimeMillis()
                        )
                    )
                }
                saveDeliveryJobs()
            }
        }
        showSnackBar("🛵 Order given to ${man?.name ?: "the delivery man"}.")
    }

    /**
     * Marks an online order delivered: keeps (or sets) the time it went
     * out, records when it was delivered, and marks the courier's matching
     * open delivery job as delivered.
     */
    fun markOnlineOrderDelivered(o: OnlineOrder) {
        val now = System.currentTimeMillis()
        // An earlier outAt of 1000 is kept; if outAt is 0, both times become now.
        changeOnlineOrder(o.id) { it.copy(outAt = if (it.outAt > 0L) it.outAt else now, deliveredAt = now) }
        if (o.courierId.isBlank()) return
        // An already delivered job is not found here, so its deliveredAt stays as it was.
        val job = _uiState.value.deliveryJobs.find { it.id == "${o.id}_${o.courierId}" && !it.delivered }
        if (job != null) {
            _uiState.update {
                it.copy(
                    deliveryJobs = it.deliveryJobs.map { dj ->
                        if (dj.id == "${o.id}_${o.courierId}")
                            dj.copy(delivered = true, deliveredAt = now)
                        else dj
                    }
                )
            }
            saveDeliveryJobs()
        }
    }

    /**
     * Takes an online order back from its courier: clears courier and times,
     * and drops the courier's job if it is neither delivered nor paid.
     */
    fun resetOnlineOrderDelivery(o: OnlineOrder) {
        changeOnlineOrder(o.id) { it.copy(courierId = "", courierName = "", outAt = 0L, deliveredAt = 0L) }
        if (o.courierId.isBlank()) return
        // Jobs already delivered or paid are kept, and the method returns early.
        val job = _uiState.value.deliveryJobs.find { it.id == "${o.id}_${o.courierId}" && !it.delivered && !it.paid } ?: return
        _uiState.update {
            it.copy(deliveryJobs = it.deliveryJobs.filter { dj -> dj.id != "${o.id}_${o.courierId}" })
        }
        saveDeliveryJobs()
    }

     fun deleteOnlineOrder(id: String) {
        val updated = onlineOrders.value.filter { it.id != id }
        onlineOrders.value = updated
        Thread { com.zennero.app.data.OnlineOrderStore.save(updated) }.start()
    }

    fun shareOnlineOrder(o: OnlineOrder, what: String) {
        val curr = _uiState.value.currencySymbol

        val who = "Customer"
        // "location" falls back to the address when there is no map link, and any value other than
        // "location" or "phone" shares the full order text.
        val text = when (what) {
            "location" -> "${o.name.ifBlank { who }} location:\n${o.mapLink.ifBlank { o.address }}"
            "phone" -> "${o.name.ifBlank { who }}: ${o.phone}"
            else -> o.text(curr)
        }
                 // A false result from WhatsApp.open is reported with a snackbar.
                 if (!com.zennero.app.data.WhatsApp.open("", text)) {
            showSnackBar("Could not open WhatsApp.")
        }
    }

    fun onlineOrderText(o: OnlineOrder): String = o.text(_uiState.value.currencySymbol)
    // ─── Online Order / Table Request Firebase Sync ───────────────────────────

    private fun startTableRequestSync() {
        val qrId = _uiState.value.qrId
        // Without a qrId neither the listener nor the reminder starts.
        if (qrId.isBlank()) return
        val branchKey = qrBranchKey()
        FirebaseManager.listenForTableRequests(qrId, branchKey) { data ->
            applyTableRequests(qrId, branchKey, data)
        }
        // Aik reminder loop har 45s baad bell check karega agar requests pending hain
        if (!bellReminderStarted) {
            // The flag is set before launching, so repeated calls start only one loop, which
            // runs until viewModelScope is cancelled.
            bellReminderStarted = true
            viewModelScope.launch {
                while (true) {
                    kotlinx.coroutines.delay(45_000L)
                    if (_uiState.value.tableRequests.isNotEmpty()) ringBell()
                }
            }
            }
        }

    /*
     * Handles two feeds: QR table requests arriving as Firebase snapshots, and attendance punches
     * pulled from terminals on the desktop POS. applyTableRequests cleans up old request nodes, closes
     * delivered dispatch jobs, then announces and publishes the active requests into the UI state.
     * startHrBridge subscribes to the HR-dashboard device list and starts one IO loop that calls
     * pullHrPunches every minute. That loop reads hrDevices (written by the Firebase listener) and
     * localTerminals (written by reloadHrTerminals). Per-device read positions are kept in LocalStore,
     * so pulls resume across restarts.
     */

    /**
     * Snapshots for any QR id other than the current one are ignored.
     */
    private fun applyTableRequests(qrId: String, branchKey: String, obj: JSONObject?) {
        val st = _uiState.value
        if (qrId != st.qrId) return
        val now = System.currentTimeMillis()
        // Garbage-collect answered or stale requests so old rows don't
        // pile up in Firebase. A settled reply (accepted/done/rejected)
        // is deleted after a 20-minute grace.
        obj?.keys()?.asSequence()?.toList()?.forEach { id ->
            val node = obj.optJSONObject(id)
            // A missing createdAt reads as 0, so a settled node without it counts as older than 20
            // minutes and is deleted on the first pass.
            val createdAt = node?.optLong("createdAt", 0L) ?: 0L
            val settled = node != null &&
                node.optString("status") in setOf("accepted", "done", "rejected")
            // Rider-trip stage, timed from when it entered the stage (tripAt).
            val trip = node?.optString("trip") ?: ""
            val tripAt = node?.optLong("tripAt", 0L) ?: 0L
            // Trip stages are tested before status, so a settled request with a trip uses the trip
            // timing. Example: assigned, createdAt 10:00, tripAt 12:00 is stale only after 16:00.
            val stale = when {
                trip == "assigned" || trip == "onway" ->
                    now - maxOf(createdAt, tripAt) > 4 * 3_600_000L   // stuck: 4h
                trip.isNotEmpty() ->
                    // Any other stage is removed 15 minutes after tripAt;
                    // without tripAt it can't be timed, so leave it alone.
                    tripAt > 0L && now - tripAt > 15 * 60_000L
                settled -> now - createdAt > 20 * 60_000L
                else -> false
            }
            // Anything over 12 hours old goes regardless of status, except assigned or onway
            // trips, which only the 4-hour rule above can remove.
            val absurd = createdAt > 0L && now - createdAt > 12 * 3_600_000L &&
                !(trip == "assigned" || trip == "onway")
            // Deletion does not change obj, so these nodes are still parsed in this same pass.
            if (node == null || stale || absurd)
                FirebaseManager.deleteTableRequest(qrId, branchKey, id)
            // A rider marked the trip delivered: close the matching,
            // still open dispatch job for this order.
            if (trip == "delivered") {
                // Dispatch job ids are the request id, an underscore, then the driverId; a missing
                // driverId gives an id ending in the underscore.
                val job = st.deliveryJobs.firstOrNull {
                    it.id == "${id}_${node?.optString("driverId")}" && !it.delivered
                }
                job?.let { markDelivered(it.id) }
            }
        }
        // Waits until the menu is loaded, because parsing needs the items. A null snapshot still
        // passes, so an empty node clears the list.
        if (st.allMenuItems.isEmpty() && obj != null) return
        val all = TableQr.parseRequests(
            obj, st.allMenuItems,
            st.tables, st.offers,
        )
        // Only new and seen requests stay in the UI; accepted, done and rejected drop out here.
        val active = all.filter { it.status == "new" || it.status == "seen" }
        rememberOnlineOrders(active)
        // Popup + bell for any request not announced before — derived from
        // the list itself, not a "loaded yet" flag.
        val fresh = active.filter { announcedRequestIds.add(it.id) }
        // Mark fresh requests as 'seen' so the popup stops repeating.
        fresh.filter { it.status == "new" }.forEach { newOne ->
            FirebaseManager.setTableRequestStatus(qrId, branchKey, newOne.id, "seen")
        }
        // One bell covers however many fresh requests arrived in this snapshot.
        if (fresh.isNotEmpty()) {
            ringBell()
            announceTableRequests(fresh, st.allMenuItems)
        }
        // Each fresh request also gets its own system notice.
        fresh.forEach { r ->
            val title = if (r.isLink) "🍽️ Menu order · ${r.customerName.ifBlank { "customer" }}"
                else when (r.type) {
                    "order" -> "🛎️ ${r.tableName}: new order"
                    "bill" -> "🧾 ${r.tableName} wants the bill"
                    else -> "🔔 ${r.tableName} is calling a waiter"
                }
            // Two teas and one cake give "2 × Tea, 1 × Cake"; a call or bill request with no items
            // shows "Tap to open".
            val text = r.items.joinToString(", ") { "${it.quantity} × ${it.name}" }
                .ifBlank { "Tap to open" }
            PlatformHooks.notifyOrder?.invoke(title, text)
        }
        // Skips the state update when the list is unchanged.
        if (active != st.tableRequests) {
            _uiState.update { it.copy(tableRequests = active) }
        }
    }

    // ═════════════════ ATTENDANCE BRIDGE ═══════════════════
    // Pulls punches from the configured attendance terminals and pushes
    // them to Firebase. Runs only on the desktop POS.

    /**
     * Entries that are not objects or have a blank ip are dropped. The device id is the Firebase
     * key, and a port outside 1..65535 falls back to 80.
     */
    private fun parseHrDevices(obj: JSONObject?): List<TerminalDevice> {
        if (obj == null) return emptyList()
        return obj.keys().asSequence().mapNotNull { key ->
            val n = obj.optJSONObject(key) ?: return@mapNotNull null
            val ip = n.optString("ip").trim()
            if (ip.isBlank()) return@mapNotNull null
            TerminalDevice(
                id = key,
                name = n.optString("name").ifBlank { ip },
                ip = ip,
                port = n.optInt("port", 80).let { if (it in 1..65535) it else 80 },
                username = n.optString("username").ifBlank { "admin" },
                password = n.optString("password"),
                branchId = n.optString("branchId"),
                type = n.optString("type").ifBlank { "hikvision" },
            )
        }.toList()
    }

    /**
     * The device listener is registered on every call, but the pull loop starts once. Returning
     * before the flag is set lets a later call start the loop once an email exists.
     */
    private fun startHrBridge() {
        if (!PlatformHooks.isDesktop) return
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        FirebaseManager.listenForHrDevices(email) { hrDevices = parseHrDevices(it) }
        if (hrBridgeStarted) return
        hrBridgeStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(20_000L)                       // first pull after 20 s
            while (true) {
                // A failed pull is logged and the loop keeps going until viewModelScope is
                // cancelled.
                try { pullHrPunches() } catch (e: Exception) { HealthLog.error("Attendance: ${e.message}") }
                delay(60_000L)                   // re-pull every minute
            }
        }
    }

    // Re-reads this computer's terminal list; the next pull uses it.
    fun reloadHrTerminals() { localTerminals = TerminalSettingsStore.load() }

    private fun pullHrPunches() {
        val st = _uiState.value
        val email = st.savedEmail
        if (email.isBlank()) return
        // Heartbeat: report this bridge with its host name and version.
        val myHost = System.getenv("COMPUTERNAME")
            ?: try { InetAddress.getLocalHost().hostName } catch (e: Exception) { null }
            ?: "POS PC"
        // The host name comes from COMPUTERNAME, then the local host name, then "POS PC".
        FirebaseManager.reportHrBridge(email, myHost, "1.0.142", st.branchId)
        // Merge this computer's own list with the HR-dashboard mirror. Only
        // mirrored devices of this POS's branch are pulled, and a mirrored
        // device at the same ip and port as a local one is skipped.
        val local = localTerminals
        val localIds = local.map { it.id }.toHashSet()
        val devices = local + hrDevices.filter { d ->
            d.branchId == st.branchId &&
                local.none { it.ip == d.ip && it.port == d.port }   // same box → one entry
        }
        devices.forEach { dev ->
            val isLocal = dev.id in localIds
            val now = System.currentTimeMillis()
            val watermarkKey = "hrLast_${dev.id}"
            val eventWatermarkKey = "hrLastEvent_${dev.id}"
            // The config is reloaded for each device, so watermarks saved for earlier devices are
            // current. The start is the saved watermark minus 5 minutes; on a first pull it is 30
            // days and 5 minutes back.
            val cfg = LocalStore.loadConfig()
            // First ever pull looks back 30 days; afterwards resume from the
            // saved watermark, re-reading the last 5 minutes.
            var lastPull = (cfg[watermarkKey]?.toLongOrNull() ?: (now - 30L * 86_400_000L)) - 300_000L
            // Highest device event time known before this pull.
            val knownEventAt = cfg[eventWatermarkKey]?.toLongOrNull() ?: 0L
            try {
                // Highest device event time seen, reported as the device's
                // last activity.
                var lastEventAt = knownEventAt
                val fresh = mutableListOf<PunchEvent>()
                // Walk the window in 3-day chunks; ZKTeco devices are read
                // in one request.
                val chunkMs = if (dev.type == "zkteco") (now - lastPull + 60_000L) else 3L * 86_400_000L
                do {
                    // A first pull on another type takes 11 requests: ten 3-day chunks reach now
                    // minus 5 minutes, and the eleventh is clipped to now plus 60 seconds.
                    val chunkEnd = minOf(lastPull + chunkMs, now + 60_000L)
                    val chunk = TerminalClients.fetchPunches(dev, lastPull, chunkEnd)
                    lastPull = chunkEnd
                    // Punches from the 5-minute overlap are pushed again under the same day and
                    // key.
                    for (p in chunk) FirebaseManager.pushAttendance(email, p.day, p.key, p.toJson(dev.id))
                    // Only punches later than the saved event time count as new, so the overlap
                    // brings no repeat notices.
                    fresh.addAll(chunk.filter { it.timeMs > knownEventAt })
                    lastEventAt = maxOf(lastEventAt, chunk.maxOfOrNull { it.timeMs } ?: 0L)
                    // Persist the watermarks after each chunk so an
                    // interrupted pull resumes where it stopped.
                    LocalStore.updateConfig(mapOf(
                        watermarkKey to minOf(lastPull, now).toString(),
                        eventWatermarkKey to lastEventAt.toString(),
                    ))
                } while (lastPull < now + 60_000L)
                // Local terminals keep their status on this computer; mirrored ones report to
                // Firebase with the last event time.
                if (isLocal) {
                    TerminalSettingsStore.saveStatus(dev.id, true, "Connected")
                } else {
                    FirebaseManager.reportHrDeviceStatus(email, dev.id, true, "Connected", lastEventAt)
                }
                // Notify only about new scans of the last 30 minutes, so the
                // 30-day backfill of a first pull sends no notices.
                val recent = fresh.filter { it.timeMs >= now - 30 * 60_000L }
                // Example: with now at 09:00, a scan at 08:31 gets a notice and one at 08:29 does
                // not.
                if (recent.isNotEmpty()) {
                    // A failed notice is caught here, so the device is still reported connected.
                    try {
                        notifyHrCheckOuts(dev, email, recent)
                    } catch (e: Exception) {
                        HealthLog.error("Attendance notice: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // Watermarks saved for chunks that already finished are kept, so the next pull
                // resumes after them. The status report still carries the event time from before
                // this pull.
                val msg = e.message ?: "Could not read the terminal."
                HealthLog.error("Attendance terminal ${dev.name}: $msg")
                if (isLocal) {
                    TerminalSettingsStore.saveStatus(dev.id, false, msg)
                } else {
                    FirebaseManager.reportHrDeviceStatus(email, dev.id, false, msg, knownEventAt)
                }
            }
        }
    }

    /*
     * Turns incoming events into staff alerts: attendance punches from a terminal become check-out
     * notices with time worked, newly added kitchen items on open orders become a bell, a system
     * notification and a spoken announcement, and table or online requests become spoken prompts.
     * Kitchen alerts depend on kitchenSeen, which keeps each open order's last quantities, so every
     * call is compared against the previous one. All speech goes through spokenLang, which falls back
     * to English when the device reports it cannot speak the chosen language. When the platform speak
     * hook is null, speech is skipped.
     */

    /**
     * Fetches today's punches for the device and matches each recent punch against its employee's
     * de-duplicated day list; the matched position decides whether it is a check-out. If the fetch
     * throws, the recent punches alone stand in for the day.
     */
    private fun notifyHrCheckOuts(d: TerminalDevice, email: String, recent: List<PunchEvent>) {
        // State is read once, so every notice in this call uses the same branch id and name.
        val state = _uiState.value
        val now = System.currentTimeMillis()
        val dayStart = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val punches = try {
            // The window runs from local midnight to one minute after now, so punches stamped up
            // to a minute ahead are included.
            TerminalClients.fetchPunches(d, dayStart, now + 60_000L)
        } catch (e: Exception) {
            recent
        }
        // Today's punches per employee, in time order, dropping repeats within a minute of the last kept one.
        val byEmployee = punches.groupBy { it.employeeNo }.mapValues { (_, events) ->
            val kept = ArrayList<PunchEvent>()
            for (event in events.sortedBy { it.timeMs }) {
                // Example: punches at 09:00:00, 09:00:40 and 09:01:30 keep 09:00:00, drop 09:00:40
                // (40 s later) and keep 09:01:30 (90 s after the last kept punch).
                if (kept.isNotEmpty() && event.timeMs - kept.last().timeMs < 60_000L) continue
                kept.add(event)
            }
            kept
        }
        val fmt = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
        for (event in recent.sortedBy { it.timeMs }) {
            val day = byEmployee[event.employeeNo] ?: continue
            // Matching within a minute also finds the kept neighbour of a recent punch that was
            // itself dropped as a repeat.
            val idx = day.indexOfFirst { it.key == event.key || abs(it.timeMs - event.timeMs) < 60_000L }
            if (idx < 0) continue
            val status = event.status.lowercase(Locale.ROOT)
            // Without an explicit status, every second punch of the day is taken as a check-out.
            if (status == "checkout" || (status != "checkin" && idx % 2 == 1)) {
                val name = event.name.ifBlank { "Employee ${event.employeeNo}" }
                // The previous kept punch counts as the check-in only if it is 1 minute to 20
                // hours (72,000,000 ms) earlier; otherwise the worked part is left out. Example:
                // 09:15 to 17:40 gives 505 minutes, shown as "worked 8h 25m".
                val checkIn = day.getOrNull(idx - 1)
                    ?.takeIf { event.timeMs - it.timeMs in 60_000L..72_000_000L }
                val worked = checkIn?.let {
                    val mins = (event.timeMs - it.timeMs) / 60_000L
                    " \u00b7 in ${fmt.format(Date(it.timeMs))} \u00b7 worked ${mins / 60}h ${mins % 60}m"
                } ?: ""
                val msg = "\ud83d\udeaa $name left at ${fmt.format(Date(event.timeMs))}$worked \u00b7 ${d.name}"
                showSnackBar(msg)
                ringBell()
                FirebaseManager.pushNotice(
                    email,
                    "hr_" + event.key.replace(Regex("[^A-Za-z0-9_-]"), "_"),
                    msg,
                    state.branchId,
                    state.branchName,
                    "Attendance"
                )
            }
        }
    }

    /**
     * Records every open order's current quantities, even when not armed, so later calls diff
     * against the latest state. New items are announced only when armed, the staff role is kitchen
     * and the order is not ready.
     */
    private fun announceKitchenOrders(relevant: List<OrderRecord>, start: PosUiState, armed: Boolean) {
        class News(val order: OrderRecord, val added: List<Pair<String, Int>>)

        fun items(news: News, lang: String): String = news.added.joinToString(", ") { (name, count) ->
            val spoken = if (lang == "Arabic") {
                // The Arabic name is looked up by case-insensitive name match; a missing or blank
                // nameAr falls back to the plain name.
                start.allMenuItems.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?.nameAr?.takeIf { it.isNotBlank() } ?: name
            } else {
                name
            }
            "$count $spoken"
        }

        // A member is passed to kitchenItemsFor only when their role is kitchen; its item names
        // limit which added items are announced.
        val cook = start.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
        // This compares the role label string, not the enum.
        val isKitchen = start.activeStaff.role == StaffRole.KITCHEN.label
        val fresh = ArrayList<News>()
        for (record in relevant) {
            // Paid or cancelled orders are forgotten, so a reused id starts fresh.
            if (record.isPaid || record.isCancelled) {
                kitchenSeen.remove(record.id)
                continue
            }
            // Lines with the same name are summed and non-positive quantities ignored, e.g. Burger
            // 2 and Burger 1 give Burger 3.
            val quantities = record.itemsList
                .filter { it.quantity > 0 }
                .groupBy { it.name }
                .mapValues { (_, lines) -> lines.sumOf { it.quantity } }
            // put returns the previous map, which is null the first time an order is seen, so all
            // of its items count as added.
            val before = kitchenSeen.put(record.id, quantities)
            if (armed && isKitchen && record.statusText != READY_TEXT) {
                val mine = kitchenItemsFor(record, cook, start).map { it.name }.toSet()
                val added = quantities.mapNotNull { (name, count) ->
                    val diff = count - (before?.get(name) ?: 0)
                    if (diff > 0 && name in mine) name to diff else null
                }
                if (added.isNotEmpty()) fresh.add(News(record, added))
            }
        }
        if (fresh.isEmpty()) return

        // One bell for the whole batch, before the per-order notifications.
        ringBell()
        for (news in fresh) {
            val order = news.order
            // The number falls back from orderNo to dailyOrderNo, then to the text after the last
            // hyphen of the id.
            val no = order.orderNo.ifBlank {
                dailyOrderNo(order.id).ifBlank { order.id.substringAfterLast('-') }
            }
            // The hook is optional; a null hook skips the notification. The body reads like "2 ×
            // Burger".
            PlatformHooks.notifyOrder?.invoke(
                "\ud83c\udf73 New order #$no \u00b7 ${order.source}",
                news.added.joinToString(", ") { (name, count) -> "$count \u00d7 $name" }
            )
        }

        // Without a speak hook, only the bell and notifications happen.
        val speak = PlatformHooks.speak ?: return
        for (news in fresh) {
            val order = news.order
            val no = order.orderNo.ifBlank {
                dailyOrderNo(order.id).ifBlank { order.id.substringAfterLast('-') }
            }
            // Everything on the order is new: announce it as a new order rather than added items.
            val whole = news.added.sumOf { it.second } ==
                order.itemsList.filter { it.quantity > 0 }.sumOf { it.quantity }
            // The resolved language picks one of three phrase sets, each with a whole-order and an
            // added-items form.
            when (spokenLang(start.currentLanguage)) {
                "Arabic" -> {
                    val text = if (whole) {
                        "\u0637\u0644\u0628 \u062c\u062f\u064a\u062f. \u0631\u0642\u0645 \u0627\u0644\u0637\u0644\u0628 " +
                            "$no. ${order.source}. \u0627\u0644\u0623\u0635\u0646\u0627\u0641: " + items(news, "Arabic")
                    } else {
                        "\u0627\u0644\u0637\u0644\u0628 \u0631\u0642\u0645 $no" +
                            " \u0641\u064a\u0647 \u0623\u0635\u0646\u0627\u0641 \u062c\u062f\u064a\u062f\u0629: " + items(news, "Arabic")
                    }
                    speak(text, "Arabic")
                }
                "Bengali" -> {
                    val text = if (whole) {
                        "\u09a8\u09a4\u09c1\u09a8 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u098f\u09b8\u09c7\u099b\u09c7\u0964 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u09a8\u09ae\u09cd\u09ac\u09b0 " +
                            "$no\u0964 ${order.source}\u0964 \u0986\u0987\u099f\u09c7\u09ae: " + items(news, "Bengali")
                    } else {
                        "$no \u09a8\u09ae\u09cd\u09ac\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u09c7 \u09a8\u09a4\u09c1\u09a8 \u0986\u0987\u099f\u09c7\u09ae: " +
                            items(news, "Bengali")
                    }
                    speak(text, "Bengali")
                }
                else -> {
                    val text = if (whole) {
                        "New order. Order number $no. ${order.source}. Items: " + items(news, "English")
                    } else {
                        "Order number $no has new items: " + items(news, "English")
                    }
                    speak(text, "English")
                }
            }
        }
    }

    /** Falls back to English when the device cannot speak [lang]. */
    private fun spokenLang(lang: String): String {
        // English is never checked. When canSpeak is null, the chosen language is assumed
        // speakable.
        if (lang != "English") {
            val canSpeak = PlatformHooks.canSpeak
            if (canSpeak != null && !canSpeak(lang)) return "English"
        }
        return lang
    }

    /**
     * A request is online when it is an offer or a link, and is then named by customer (blank
     * becomes "customer"). Table requests are named by table and phrased by type: "order", "bill",
     * or anything else as a waiter call.
     */
    private fun announceTableRequests(fresh: List<TableRequest>, menu: List<MenuItem>) {
        val speak = PlatformHooks.speak ?: return
        val lang = spokenLang(_uiState.value.currentLanguage)
        for (request in fresh) {
            val online = request.isOffer || request.isLink
            val who = if (!online) request.tableName else request.customerName.ifBlank { "customer" }
            val text = when (lang) {
                "Arabic" -> if (!online) {
                    when (request.type) {
                        "order" -> "\u0627\u0644\u0637\u0627\u0648\u0644\u0629 $who" +
                            "\u060c \u0637\u0644\u0628 \u062c\u062f\u064a\u062f. \u0627\u0644\u0623\u0635\u0646\u0627\u0641: " +
                            tableRequestItemsText(request, menu, true)
                        "bill" -> "\u0627\u0644\u0637\u0627\u0648\u0644\u0629 $who" +
                            " \u062a\u0637\u0644\u0628 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629"
                        else -> "\u0627\u0644\u0637\u0627\u0648\u0644\u0629 $who" +
                            " \u062a\u0646\u0627\u062f\u064a \u0627\u0644\u0646\u0627\u062f\u0644"
                    }
                } else {
                    "\u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u0645\u0646 $who" +
                        ". \u0627\u0644\u0623\u0635\u0646\u0627\u0641: " + tableRequestItemsText(request, menu, true)
                }
                "Bengali" -> if (!online) {
                    when (request.type) {
                        "order" -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u09a5\u09c7\u0995\u09c7 \u09a8\u09a4\u09c1\u09a8 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u0964 \u0986\u0987\u099f\u09c7\u09ae: " +
                            tableRequestItemsText(request, menu, false)
                        "bill" -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u09ac\u09bf\u09b2 \u099a\u09be\u099a\u09cd\u099b\u09c7"
                        else -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u0993\u09af\u09bc\u09c7\u099f\u09be\u09b0\u0995\u09c7 \u09a1\u09be\u0995\u099b\u09c7"
                    }
                } else {
                    who + " \u098f\u09b0 \u0995\u09be\u099b \u09a5\u09c7\u0995\u09c7 \u09a8\u09a4\u09c1\u09a8 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u0964 \u0986\u0987\u099f\u09c7\u09ae: " +
                        tableRequestItemsText(request, menu, false)
                }
                else -> if (!online) {
                    when (request.type) {
                        "order" -> "Table $who has a new order. Items: " + tableRequestItemsText(request, menu, false)
                        "bill" -> "Table $who wants the bill"
                        else -> "Table $who is calling a waiter"
                    }
                } else {
                    "New online order from $who. Items: " + tableRequestItemsText(request, menu, false)
                }
            }
            // Each request is spoken separately, in the order given, using the resolved language.
            speak(text, lang)
        }
    }

    /*
     * Exports and merge-restores the full backup, announces orders that have become ready, and manages
     * a custom bell sound. Export and restore start from a snapshot of `_uiState`. Restore merges in a
     * fixed order: categories first, so items can be remapped onto matched category ids, then items,
     * tables, customers, and finally photos, whose keys are checked against the ids of the uploaded
     * items. Choosing a bell keeps one file in the sounds folder and saves its path to config and to
     * state, where `ringBell` reads it.
     */

    /** "qty name, qty name" text for a table request; with [arabic], a matching menu item's Arabic name is used when set. */
    private fun tableRequestItemsText(request: TableRequest, menu: List<MenuItem>, arabic: Boolean): String =
        request.items.joinToString(", ") { i ->
            val name = if (arabic) {
                // An item matches by id or by case-insensitive name, and a missing or blank Arabic
                // name falls back to the request's name, so quantity 2 of "Tea" always yields "2
                // Tea".
                menu.firstOrNull { it.id == i.itemId || it.name.equals(i.name, ignoreCase = true) }
                    ?.nameAr?.takeIf { it.isNotBlank() } ?: i.name
            } else i.name
            "${i.quantity} $name"
        }

    /**
     * Writes a full "All Backup" (categories, items, tables, customers, photos). Returns the result and an empty
     * string, or null and the error message.
     */
    fun exportFullBackup(): Pair<BackupExport.Result?, String> {
        val s = _uiState.value
        return try {
            // The raw lists are preferred, and the display lists are used only when the raw ones
            // are empty.
            val cats = s.rawCategories.ifEmpty { s.categories }
            // `distinctBy` keeps the first item for each id, so no id is written twice.
            val items = s.rawItems.ifEmpty { s.allMenuItems }.distinctBy { it.id }
            BackupExport.write(s.restaurantName, cats, items, s.tables, s.customers, s.itemImages) to ""
        } catch (e: Exception) {
            // A null exception message becomes "unknown error", so the caller always gets text.
            null to (e.message ?: "unknown error")
        }
    }

    /**
     * RESTORE a full "All Backup" zip (menu + photos + customers + tables). MERGES by id/name/number — never overwrites
     * what already exists — and remaps imported items onto THIS shop's category ids, so categories never duplicate.
     * Returns a human summary.
     */
    fun restoreFullBackup(zip: File): String {
        // A branch device is refused before the zip is read, so nothing is unpacked.
        if (_uiState.value.isBranchDevice) return "A backup can only be restored on the main store."
        // When `read` returns null the method returns before the try, so the `finally` cleanup
        // only runs for a parsed backup.
        val parsed = BackupExport.read(zip) ?: return "This is not an RPOS All Backup file."
        return try {
            val cur = _uiState.value

            // ── CATEGORIES: add only ones we don't already have (match by id OR name); remember old id → current id ──
            val catMap = HashMap<String, String>()
            val newCats = ArrayList<Category>()
            parsed.categories.forEach { c ->
                val hit = cur.categories.firstOrNull { it.id == c.id || it.name.equals(c.name, ignoreCase = true) }
                // A matched category records its old-to-current id mapping and is not added. An
                // unmatched one is added with its own id and stays out of `catMap`, so its items
                // keep their original `categoryId`.
                if (hit != null) catMap[c.id] = hit.id else newCats.add(c)
            }

            // ── ITEMS: skip any whose name already exists; map categoryId to current ids ──
            val mappedItems = parsed.items.map { mi -> val ni = catMap[mi.categoryId]; if (ni != null) mi.copy(categoryId = ni) else mi }
            // Names are compared trimmed and lower-cased, so a backup item named " Tea " is
            // skipped when "tea" already exists.
            val existing  = cur.allMenuItems.map { it.name.trim().lowercase() }.toSet()
            val toUpload  = mappedItems.filter { it.name.trim().lowercase() !in existing }
            // The upload call is skipped when there are no new items and no new categories.
            if (toUpload.isNotEmpty() || newCats.isNotEmpty()) bulkUploadMenuItems(toUpload, newCats)

            // ── TABLES: add only ones whose number doesn't already exist on this branch; give clashing ids a new one ──
            val addedTables = parsed.tables.filter { t -> cur.tables.none { it.number == t.number && it.branchId == t.branchId } }
                .map { t -> if (cur.tables.any { it.id == t.id }) t.copy(id = "t_${System.currentTimeMillis()}_${t.number}") else t }
            // A table is new only if no existing table has the same number on the same branch. A
            // new table whose id clashes gets "t_<millis>_<number>" as its id.
            if (addedTables.isNotEmpty()) {
                _uiState.update { it.copy(tables = it.tables + addedTables) }
                syncCatalogWithCloud()
            }

            // ── CUSTOMERS: add new, merge ledger entries into ones matched by phone ──
            val merged = _uiState.value.customers.toMutableList()
            var addedCust = 0
            parsed.customers.forEach { b ->
                val idx = merged.indexOfFirst { phoneKey(it.phone) == phoneKey(b.phone) && b.phone.isNotBlank() }
                if (idx < 0) { merged.add(b); addedCust++ }
                else {
                    val have = merged[idx].entries.map { it.id }.toSet()
                    val newE = b.entries.filter { it.id !in have }
                    if (newE.isNotEmpty()) merged[idx] = merged[idx].copy(entries = merged[idx].entries + newE)
                }
            }
            _uiState.update { it.copy(customers = merged) }
            saveCustomers()

            // ── PHOTOS: unpack into the image store for ids not yet imaged; set the paths ──
            val added = HashMap<String, String>()
            val liveIds = toUpload.map { it.id }.toSet()
            parsed.photos.forEach { (key, bytes) ->
                val knownLive = key in liveIds
                // A photo is stored for an uploaded item, or for an existing named item that has
                // no image yet. All other keys are ignored.
                val neutralNeedsPhoto = !knownLive && cur.allMenuItems.any { it.id == key && it.name.isNotBlank() } && !cur.itemImages.containsKey(key)
                if (knownLive || neutralNeedsPhoto) {
                    try {
                        // If storing one photo fails, that photo is silently skipped and not
                        // counted, and the loop goes on to the next.
                        added[key] = ItemImages.store(bytes, key).absolutePath
                    } catch (e: Exception) {
                    }
                }
            }
            if (added.isNotEmpty()) setItemImages(added)
            "✅ Backup restored: ${toUpload.size} items, ${newCats.size} categories, ${addedTables.size} tables, $addedCust customers, ${added.size} photos added."
        } catch (e: Exception) {
            "Could not restore the backup: ${e.message}"
        } finally {
            // The unpacked folder is deleted whether the restore succeeded or failed.
            parsed.dir.deleteRecursively()
        }
    }

    /** Orders that just became ready: a notification for each, then each is spoken aloud in the spoken language. */
    private fun announceReady(orders: List<OrderRecord>) {
        for (o in orders) {
            // The number falls back from `orderNo`, to `dailyOrderNo`, to the text after the id's
            // last '-'. For example, "ord-42" becomes "42" when the first two are blank.
            val no = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
            PlatformHooks.notifyOrder?.invoke("✅ Order #$no is ready", o.source)
        }
        // Every notification is posted before any speech. Without a speak hook, nothing is spoken.
        val speak = PlatformHooks.speak
        if (speak != null) {
            val lang = spokenLang(_uiState.value.currentLanguage)
            for (o in orders) {
                val no = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
                // Any language other than Arabic or Bengali gets the English phrase, and the
                // resolved language is passed along with the text.
                speak.invoke(
                    when (lang) {
                        "Arabic" -> "الطلب رقم $no جاهز"
                        "Bengali" -> "$no নম্বর অর্ডার রেডি"
                        else -> "Order number $no is ready"
                    },
                    lang
                )
            }
        }
    }

    fun ringBell() {
        PlatformHooks.playBell?.invoke(_uiState.value.bellSoundPath)
    }

    /**
     * Lets the owner pick an mp3/wav bell sound; the chosen file is copied into the app's own sounds folder
     * (replacing the previous bell) and its path saved as `bellSound`. An EMPTY bellSound = the built-in bell.
     */
    fun chooseBellSound() {
        BulkImport.pickSoundAsync { src ->
            if (src == null) return@pickSoundAsync
            try {
                // Any extension other than mp3 or wav is saved under an .mp3 name.
                val ext = src.extension.lowercase().let { if (it == "mp3" || it == "wav") it else "mp3" }
                val dir = AppPaths.dataDir("sounds")
                // ONE bell sound at a time: drop any previous bell file(s) so stale picks don't pile up.
                dir.listFiles()?.forEach { it.delete() }
                val dest = File(dir, "bell_${System.currentTimeMillis()}.$ext")
                src.copyTo(dest, overwrite = true)
                // Config, then state, then `ringBell` must run in this order, so the bell that
                // plays reads the new path.
                LocalStore.updateConfig(mapOf("bellSound" to dest.absolutePath))
                _uiState.update { it.copy(bellSoundPath = dest.absolutePath) }
                ringBell()   // play the NEW bell now so the owner hears it
                showSnackBar("🔔 Bell sound set: ${src.name}")
            } catch (e: Exception) {
                e.printStackTrace()
                showSnackBar("Could not use that sound file.")
            }
        }
    }

    /** Restore the built-in bell (clears the custom file). */
    fun useDefaultBellSound() {
        AppPaths.dataDir("sounds").listFiles()?.forEach { it.delete() }
        // The config gets an empty string while the state gets null, and both stand for the
        // built-in bell.
        LocalStore.updateConfig(mapOf("bellSound" to ""))
        _uiState.update { it.copy(bellSoundPath = null) }
        ringBell()
    }

    /*
     * Holds the point-of-sale screen's actions for per-item discounts, offers and their posters, guest
     * table requests and the progress of sending offers. Each change first rewrites the shared UI
     * state flow, then reads the updated value back to encode and store it through LocalStore, and for
     * offers also republishes the QR menu. The order matters because the save steps serialise the
     * current state rather than the change itself. Offer sending reports through its own progress
     * flow, and a volatile flag lets another caller ask a running send to stop.
     */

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

    /*
     * This part of the view model sends an offer to customers over WhatsApp and keeps the records of
     * delivery jobs and delivery men. Sending runs on a plain background thread. That thread publishes
     * its progress through a state flow, and it checks a volatile stop flag between customers. Each
     * delivery change first updates the shared UI state. It then re-encodes the whole list from that
     * updated state into the local config, so every save holds the complete list and not only the
     * change.
     */

    /**
     * يبعث صورة العرض مع نص العرض ورابط الصفحة لكل عميل محدد عبر واتساب، في خيط خلفي،
     * ويحدّث تقدّم الإرسال بعد كل عميل.
     */
    fun sendOfferToCustomers(offer: Offer, customers: List<Customer>) {
        if (_offerSend.value.running) return
        // The state is read once here, so the country code, QR id and restaurant name stay fixed
        // for the whole run.
        val st = _uiState.value
        // نستبعد كل عميل ليس في رقمه 6 أرقام على الأقل.
        val targets = customers.filter { it.phone.count(Char::isDigit) >= 6 }
        if (targets.isEmpty()) {
            showSnackBar("No customer with a phone number is selected.")
            return
        }
        // The flag is cleared before starting, so a stop requested during an earlier run does not
        // end this one at once.
        offerSendStop = false
        _offerSend.value = OfferSendProgress(running = true, total = targets.size)
        Thread {
            var sent = 0
            var failed = 0
            for (customer in targets) {
                if (offerSendStop) break
                val nm = customer.name.ifBlank { customer.phone }
                _offerSend.value = _offerSend.value.copy(current = nm)
                val phone = WhatsApp.normalizePhone(customer.phone, st.whatsappCountryCode)
                // The same file path is used for every customer of this offer, and a poster with
                // this customer's name and phone is rendered into it just before the send.
                val img = java.io.File(AppPaths.dataDir("offers"), "send_${offer.id}.png")
                val link = TableQr.offerUrl(st.qrId, qrBranchKey(), offer.id, customer.name, phone)
                // The message is the trimmed offer text, or "restaurant - title" when that text is
                // blank, with the link on the next line.
                val msg = listOf(
                    offer.message.trim().ifBlank { "${st.restaurantName} - ${offer.title}" },
                    link
                ).joinToString("\n")
                // Because of the short-circuit, a failed render skips the WhatsApp send and counts
                // as a failure.
                val ok = renderOfferPoster(offer, img, customer.name, phone) &&
                    WhatsApp.sendFile(phone, img, msg, true)
                if (ok) sent++ else failed++
                _offerSend.value = _offerSend.value.copy(done = sent, failed = failed)
                // The pause is skipped once a stop is requested, so the loop ends at once;
                // otherwise it also follows the last customer.
                if (!offerSendStop) Thread.sleep(6000)  // مهلة بين رسالة وأخرى
            }
            // Finished is set even after an early stop, and the sent and failed counts are kept.
            _offerSend.value = _offerSend.value.copy(running = false, current = "", finished = true)
        }.start()
    }

    /** يحفظ آخر 1000 طلب توصيل في الإعدادات. */
    private fun saveDeliveryJobs() {
        // Only the saved copy is trimmed. With 1200 jobs in memory, the last 1000 are written and
        // all 1200 stay in the state.
        LocalStore.updateConfig(
            mapOf("deliveryJobs" to DeliveryManCodec.encodeJobs(_uiState.value.deliveryJobs.takeLast(1000)))
        )
    }

    fun setDeliveryJob(jobId: String, change: (DeliveryJob) -> DeliveryJob) {
        _uiState.update { st -> st.copy(deliveryJobs = st.deliveryJobs.map { if (it.id == jobId) change(it) else it }) }
        saveDeliveryJobs()
    }

    /** يعلّم طلب التوصيل مُسلّماً ويسجّل وقت التسليم. */
    fun markDelivered(jobId: String) {
        // An unknown id does nothing, not even a save.
        val job = _uiState.value.deliveryJobs.find { it.id == jobId }
        if (job != null) {
            setDeliveryJob(jobId) { it.copy(delivered = true, deliveredAt = System.currentTimeMillis()) }
            // طلب غير يدوي: نحدّث حالة الرحلة في طلب الطاولة الأصلي.
            if (!job.isManual) {
                // For manId "dm_5", the id "T7_dm_5" gives the table request key "T7".
                val order = job.id.removeSuffix("_" + job.manId)
                FirebaseManager.updateTableRequest(_uiState.value.qrId, qrBranchKey(), order,
                    mapOf("trip" to "delivered", "tripAt" to System.currentTimeMillis()))
            }
        }
    }

    /** سجّل دفع مستحقات التوصيل لمندوب — تُعلَّم طلباته المُسلّمة مدفوعة. */
    fun payDeliveryMan(manId: String) {
        // Jobs that are not yet delivered stay unpaid, even for this man.
        _uiState.update { st -> st.copy(deliveryJobs = st.deliveryJobs.map {
            if (it.manId == manId && it.delivered) it.copy(paid = true) else it
        }) }
        saveDeliveryJobs()
    }

    /** أضف طلب توصيل يدوياً لمندوب — يرجع رسالة الخطأ، أو null عند النجاح. */
    fun addManualDeliveryJob(manId: String, amount: Double, customer: String, note: String, orderRef: String = ""): String? {
        if (amount <= 0) return "Type the amount of the order."
        val st = _uiState.value
        // With orderRef "42" and manId "dm_9", the id is "o_42_dm_9", so the same order cannot be
        // added twice for the same man.
        val jobId = if (orderRef.isNotBlank()) "o_${orderRef}_$manId" else "m_${System.currentTimeMillis()}"
        if (st.deliveryJobs.any { it.id == jobId }) return "This order is already on his list."
        // The amount is rounded to three decimals, so 2.34567 becomes 2.346.
        _uiState.update { s -> s.copy(deliveryJobs = s.deliveryJobs + DeliveryJob(
            id = jobId, manId = manId, customerName = customer.trim(), customerPhone = "", location = "",
            amount = Math.round(amount * 1000.0) / 1000.0, createdAt = System.currentTimeMillis(),
            orderRef = orderRef, note = note.trim()
        )) }
        saveDeliveryJobs()
        return null
    }

    /** احذف جلسة توصيل واحدة. */
    fun deleteDeliveryJob(jobId: String) {
        // An id that is not found leaves the list as it is, but it is still saved.
        _uiState.update { st -> st.copy(deliveryJobs = st.deliveryJobs.filter { it.id != jobId }) }
        saveDeliveryJobs()
    }

    /** عدّل أجرة التوصيل لمندوب — تُحفظ فوراً في الإعدادات. */
    fun setDeliveryFee(id: String, fee: Double) {
        _uiState.update { st -> st.copy(deliveryMen = st.deliveryMen.map { if (it.id == id) it.copy(fee = fee) else it }) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(_uiState.value.deliveryMen)))
    }

    /**
     * مندوب توصيل لفرعٍ بعينه (الافتراضي فرع العمل الحالي).
     */
    fun addDeliveryMan(name: String, phone: String, fee: Double = 0.0, branchId: String = _uiState.value.branchId) {
        // Only the count of digits matters here, so "+1 (555) 12" passes with six digits.
        if (name.isBlank() || phone.count { it.isDigit() } < 6) { showSnackBar("Type the delivery man's name and WhatsApp number."); return }
        _uiState.update { st -> st.copy(deliveryMen = st.deliveryMen + com.zennero.app.data.DeliveryMan("dm_" + System.currentTimeMillis(), name.trim(), phone.trim(), fee)) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(_uiState.value.deliveryMen)))
    }

    fun removeDeliveryMan(id: String) {
        // Jobs that belong to this man stay in deliveryJobs.
        _uiState.update { st -> st.copy(deliveryMen = st.deliveryMen.filter { it.id != id }) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(_uiState.value.deliveryMen)))
    }

    /*
     * Handles remote orders for the point-of-sale screen. Table QR orders and offer or menu-link
     * orders are accepted into the active cart and customer, or rejected and cancelled by writing
     * status and trip fields through FirebaseManager.updateTableRequest, keyed by qrId and
     * qrBranchKey(). Sharing to a driver sends a WhatsApp message. When a driver and qrId exist, it
     * also stamps a fresh driver key on the request and records a DeliveryJob whose
     * "<requestId>_<manId>" id cancelDeliveryJob later splits. Each method reads _uiState.value as a
     * snapshot and changes state through update. The accept paths reset tab and payment state before
     * filling the cart and call finishTableRequest last.
     */
    /**
     * qrOrigins lives only in this instance, outside the UI state, so it is not part of any state
     * copy.
     */

    // Share an order on WhatsApp; when a driver is given, also bind a trip link
    // for him to the order and register his delivery job
    fun shareOfferOrderToDelivery(request: TableRequest, man: DeliveryMan?) {
        val s = _uiState.value
        // Always three decimals with Locale.ENGLISH, so the separator is a dot whatever the device
        // locale: 2.5 becomes "<symbol> 2.500".
        fun money(v: Double) = "${s.currencySymbol} ${"%.3f".format(Locale.ENGLISH, v)}"
        // Blank fields are left out entirely, and trim drops the trailing newline that the last
        // appendLine leaves.
        val msg = buildString {
            appendLine("*${s.restaurantName} - Delivery*")
            if (request.customerName.isNotBlank()) appendLine("Customer: ${request.customerName}")
            if (request.customerPhone.isNotBlank()) appendLine("Phone: ${request.customerPhone}")
            request.items.forEach { appendLine("${it.quantity} x ${it.name}") }
            appendLine("Total: ${money(request.total)}")
            if (request.note.isNotBlank()) appendLine("Note: ${request.note}")
            if (request.customerLocation.isNotBlank()) {
                appendLine("Location: ${request.customerLocation}")
            }
        }.trim()

        // Bind this driver's own trip link to the order
        val driverLink = run {
            // An empty link means the message below is sent without trip instructions, and the
            // request is not touched.
            if (man == null || s.qrId.isBlank()) return@run ""
            // A new key is made on every share, so sharing the same order again writes a new dk
            // and yields a different URL.
            val key = TableQr.newDriverKey()
            // The driver name is cut to 60 characters and the phone to digits and '+' (at most
            // 24). The write's result is discarded, so the link is built whatever its outcome.
            FirebaseManager
                .updateTableRequest(s.qrId, qrBranchKey(), request.id, mapOf(
                    "driverId" to man.id,
                    "driverName" to man.name.take(60),
                    "driverPhone" to man.phone.filter { it.isDigit() || it == '+' }.take(24),
                    "dk" to key,
                    "trip" to "assigned",
                    "tripAt" to System.currentTimeMillis()
                ))
            TableQr.driverUrl(s.qrId, qrBranchKey(), request.id, key)
        }

        // Register the job (id "<requestId>_<manId>", so cancelling can strip the suffix
        // back to the request id, and the same pair is not added twice)
        if (man != null && s.deliveryJobs.none { it.id == "${request.id}_${man.id}" }) {
            // The duplicate check reads the snapshot s taken at the start, not the state after
            // this update.
            _uiState.update { it.copy(
                deliveryJobs = it.deliveryJobs + DeliveryJob(
                    id = "${request.id}_${man.id}",
                    manId = man.id,
                    customerName = request.customerName,
                    customerPhone = request.customerPhone,
                    location = request.customerLocation,
                    amount = request.total,
                    createdAt = System.currentTimeMillis()))
            }
            // Persisted only after the job is in the state, so the saved list includes it.
            saveDeliveryJobs()
        }

        // With no driver the phone is empty.
        val phone = man?.phone?.let { WhatsApp.normalizePhone(it, s.whatsappCountryCode) } ?: ""
        val body = if (driverLink.isNotBlank())
            "$msg\n\nOpen this link, press *Start trip*, and keep the page open so the customer can follow you:\n$driverLink"
        else msg
        if (!WhatsApp.open(phone, body)) showSnackBar("Could not open WhatsApp.")
    }

    // Accept an offer order: fill the cart from it so the cashier bills it.
    private fun acceptOfferOrder(request: TableRequest) {
        val s = _uiState.value
        // The license check comes before any state change, so a blocked license leaves the cart
        // and tab untouched.
        if (licenseBlocks()) return
        // Refusing a non-empty cart keeps the offer's lines from being merged into another bill.
        if (s.activeCart.isNotEmpty()) {
            showSnackBar("Finish or clear the current bill first, then add this offer order.")
            return
        }
        // activeTable is cleared because offer orders are billed as takeaway or delivery, not at a
        // table.
        _uiState.update {
            it.copy(
                selectedTable = null,
                activeTab = NavTab.DASHBOARD,
                activeHeldReceiptId = null,
                isPaymentDialogOpen = false
            )
        }
        request.items.forEach { item ->
            val offer = s.offers.firstOrNull { "offer:${it.id}" == item.itemId }
            // Items with itemId "offer:<id>" are priced from the current offer rather than the
            // ordered price. Other ids resolve against the menu, and ids that resolve to nothing
            // add nothing.
            val itemModel = if (offer != null)
                MenuItem(item.itemId, offer.title, "", offer.price, nameAr = offer.titleAr)
            else MenuItem.resolve(s.allMenuItems, item.itemId)
            // addToCart is called once per unit, so a quantity of 3 makes three calls.
            if (itemModel != null) repeat(item.quantity) { addToCart(itemModel) }
        }
        // Select the customer matching the phone, or add a new one
        val phone = request.customerPhone.filter { it.isDigit() }
        if (phone.isNotBlank() || request.customerName.isNotBlank()) {
            // Lookup needs at least 6 digits and compares the last 8 digits in both directions, so
            // "96551234567" matches a stored "51234567".
            val existing = if (phone.length >= 6)
                _uiState.value.customers.firstOrNull {
                    val p = it.phone.filter(Char::isDigit)
                    p.isNotEmpty() && (p.endsWith(phone.takeLast(8)) || phone.endsWith(p.takeLast(8)))
                } else null
            if (existing != null) {
                selectCustomer(existing.id)
            } else {
                // Shorter phones still reach here and are stored with the new customer; a blank
                // name becomes "Offer customer".
                addCustomer(request.customerName.ifBlank { "Offer customer" }, phone)
            }
        }
        // Put the order's details on the first cart line as a note
        val detail = listOfNotNull(
            when {
                // Only linkType "P" counts as pickup; any other link type is labelled delivery.
                request.isLink && request.linkType == "P" -> "Menu link order (Pickup)"
                request.isLink -> "Menu link order (Delivery)"
                else -> "Offer order"
            },
            request.customerName.ifBlank { null },
            phone.ifBlank { null }?.let { "Tel $it" },
            request.customerLocation.ifBlank { null }?.let { "Location: $it" },
            request.note.ifBlank { null }?.let { "Customer: $it" }
        ).joinToString(" / ")
        // Because the cart was empty, the first line is the first item added. If nothing resolved,
        // no note is written.
        _uiState.value.activeCart.firstOrNull()?.let { updateCartItemNotes(it, detail) }
        // The accepted status is written only after the cart and customer are set up.
        finishTableRequest(request, "accepted")
        showSnackBar("Offer order from ${request.customerName.ifBlank { "a customer" }} added to the cart. Choose Takeaway or Delivery and bill it.")
    }

    // Reception accepted an order: seat the customer at their QR table and fill their cart.
    // Offer orders go straight into the cart instead.
    fun acceptTableOrder(request: TableRequest) {
        // Offer orders take the separate path, with no table seating and no qrOrigins entry.
        if (request.isOffer) {
            acceptOfferOrder(request)
            return
        }
        // Add the customer when the phone has at least 6 digits
        request.customerPhone.filter { it.isDigit() }.takeIf { it.length >= 6 }
            ?.let { addCustomer(request.customerName, it, false) }
        // The customer is added before this check, so it happens even when the table is gone or
        // the license blocks.
        val table = _uiState.value.tables.firstOrNull { it.id == request.tableId }
        if (table == null) {
            showSnackBar("${request.tableName} no longer exists. The order was not added.")
            return
        }
        if (licenseBlocks()) return
        _uiState.update {
            it.copy(
                activeTab = NavTab.DASHBOARD,
                activeHeldReceiptId = null,
                isPaymentDialogOpen = false
            )
        }
        // selectTable runs after the tab reset so the cart filled below belongs to this table.
        selectTable(table)
        // Fill the cart from the customer's order; items that no longer resolve are skipped.
        request.items.forEach { item ->
            val itemModel = MenuItem.resolve(_uiState.value.allMenuItems, item.itemId)
                ?: return@forEach
            repeat(item.quantity) { addToCart(itemModel) }
        }
        // Customer note → comment on the cart line of the first ordered item
        if (request.note.isNotBlank()) {
            // The note attaches only if the first ordered item resolved. Any existing notes are
            // kept and joined with " / ".
            val firstCartItem = _uiState.value.activeCart.firstOrNull { cartItem ->
                cartItem.menuItem.id == request.items.firstOrNull()?.itemId }
            if (firstCartItem != null) {
                val allNotes = listOf(firstCartItem.notes, "Customer: ${request.note}")
                    .filter { it.isNotBlank() }.joinToString(" / ")
                updateCartItemNotes(firstCartItem, allNotes)
            }
        }
        // Remember where this table's order came from: base item id → (name, qty)
        qrOrigins[table.id] = QrOrigin(
            request.id,
            _uiState.value.qrId,
            qrBranchKey(),
            request.items.groupBy { it.itemId.substringBefore("::") }
                .mapValues { (_, v) -> v.first().name to v.sumOf { it.quantity } }
        )
        // The qrOrigins entry above groups variants by the id part before "::". For example,
        // "12::L" ×1 and "12::S" ×2 become "12" → (first name, 3).
        finishTableRequest(request, "accepted")
        showSnackBar("🛎️ ${request.tableName}: order added to the cart. Check it and send the KOT.")
    }

    // Reject a table order; for an offer order, also mark its trip cancelled
    fun rejectTableOrder(request: TableRequest) {
        // A rejection writes only the status.
        finishTableRequest(request, "rejected")
        // Offer orders may carry a driver trip, so their trip is cancelled as well.
        if (request.isOffer) markTripCancelled(request.id)
    }

    // Cancel a delivery job; for a live order, also reject it and cancel its trip
    fun cancelDeliveryJob(job: DeliveryJob) {
        // Manual jobs have no remote request, so only the local job is removed.
        if (job.isManual) {
            deleteDeliveryJob(job.id)
            showSnackBar("Order removed from his list.")
            return
        }
        // The job id is "<requestId>_<manId>"
        val requestId = job.id.removeSuffix("_${job.manId}")
        val qrId = _uiState.value.qrId
        val branchKey = qrBranchKey()
        // Status and trip change in a single write.
        FirebaseManager.updateTableRequest(
            qrId, branchKey, requestId,
            mapOf("status" to "rejected",
                "trip" to "cancelled",
                "tripAt" to System.currentTimeMillis()))
        // Remove the request from the list right away
        _uiState.update { state ->
            state.copy(tableRequests = state.tableRequests.filter { it.id != requestId })
        }
        // The local job goes after the remote write and the list update.
        deleteDeliveryJob(job.id)
        showSnackBar("Order cancelled. The customer has been told.")
    }

    // Mark a trip cancelled (status unchanged)
    private fun markTripCancelled(requestId: String) {
        val s = _uiState.value
        // Only trip fields are written, so rejectTableOrder's status stays as set.
        FirebaseManager.updateTableRequest(
            s.qrId, qrBranchKey(), requestId,
            mapOf("trip" to "cancelled",
                "tripAt" to System.currentTimeMillis()))
    }

    /*
     * Holds the POS screen state and changes it only through _uiState.update, so each change builds a
     * new copy of the state. It opens or finishes customer table requests and reports items taken off
     * a customer-QR tab. It makes table QR cards as PNG files or printer rasters, working on a
     * background thread from a snapshot of the state. It also loads a store's local catalog and
     * derives the visible categories from the selected branch and that branch's menu overlay.
     * Switching store clears the old store's lists first and then loads the new store's catalog.
     */
    /**
     * Shared ViewModel — holds ALL state and business logic.
     */

    /**
     * Reports the lines removed from a customer-QR tab's original order as
     * cancelled, then forgets the tab.
     */
    private fun reportQrChanges(tableId: String?, cart: List<OrderItem>) {
        if (tableId == null) return
        // Only tables with an entry in qrOrigins are reported. Any other table returns without
        // doing anything.
        val o = qrOrigins[tableId] ?: return
        val now = HashMap<String, Int>()
        for (it in cart) {
            // Cart quantities are summed by base id, the text before "::", so variants of one item
            // count together. For example, "burger::large" ×1 plus "burger" ×2 gives burger = 3.
            val base = it.menuItem.id.substringBefore("::")
            now.merge(base, it.quantity, Int::plus)
        }
        val changes = o.lines.mapNotNull { (base, qa) ->
            val removed = (qa.second - (now[base] ?: 0))
            if (removed > 0) "${qa.first} ×$removed" else null
        }
        // The tab is forgotten even when nothing was removed, so a second call for the same table
        // reports nothing.
        qrOrigins.remove(tableId)
        if (changes.isNotEmpty()) {
            FirebaseManager.setTableRequestCancelled(o.qrId, o.branchKey, o.requestId, changes.joinToString(", "))
        }
    }

    fun openTableFromRequest(request: TableRequest) {
        // When the table no longer exists, the request is still finished as "done" and no table
        // opens.
        val table = _uiState.value.tables.firstOrNull { it.id == request.tableId } ?: run {
            finishTableRequest(request, "done")
            return
        }
        // The dashboard is shown and the open order and request list are cleared before
        // selectTable runs.
        _uiState.update { it.copy(activeTab = NavTab.DASHBOARD, selectedOrder = null, showTableRequests = false) }
        selectTable(table)
        finishTableRequest(request, "done")
    }

    fun dismissTableRequest(request: TableRequest) {
        finishTableRequest(request, "done")
    }

    /**
     * Saves the given tables' QR cards as PNGs in an "RPOS QR Codes" folder
     * under the reports directory, one subfolder per branch, then tries to
     * open the folder. Runs on a background thread.
     */
    fun downloadTableQrCards(tables: List<RestaurantTable>) {
        // An empty list returns before any snackbar is shown or any thread is started.
        if (tables.isEmpty()) return
        // State and URLs are taken on the calling thread, so the worker never sees later state
        // changes.
        val s = _uiState.value
        val items = tables.map { it to tableQrUrl(it) }
        showSnackBar("Saving ${tables.size} QR card(s)…")
        Thread {
            val baseOut = AppPaths.reportsDir()
            val root = File(baseOut, "RPOS QR Codes")
            var saved = 0
            var savedDir: File? = null
            items.forEach { (t, url) ->
                val branchName = s.branches.firstOrNull { it.id == t.branchId }?.name.orEmpty()
                // A branch name that is blank or not found becomes "Main Store". Characters not
                // allowed in file names become "_".
                val safeBranch = branchName.ifBlank { "Main Store" }
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val dir = File(root, safeBranch)
                // The name is the table code alone when the table name is blank or equals its
                // number. For example, table 5 named "5" gets only the code.
                val name = TableQr.tableCode(t.number) +
                    if (t.name.isNotBlank() && t.name != t.number.toString()) " - ${t.name}" else ""
                val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val out = File(dir, "$safe.png")
                // A failing card is logged and counted as not saved, and the loop goes on with the
                // next table.
                val ok = runCatching {
                    QrCardRenderer.savePng(
                        QrCardInfo(
                            restaurantName = s.invoiceName,
                            restaurantNameAr = s.invoiceNameAr,
                            branchName = if (s.isBranchDevice) "" else branchName,
                            tableLabel = name,
                            qr = TableQr.matrix(url)
                        ),
                        out
                    )
                }.getOrElse {
                    it.printStackTrace()
                    false
                }
                // savedDir ends as the folder of the last card saved, and that folder is the one
                // opened or shown.
                if (ok) { saved++; savedDir = dir }
            }
            if (saved == 0) {
                showSnackBar("Could not save the QR cards.")
            } else {
                // Best-effort: pop the folder open like receipt reports do.
                val opened = runCatching {
                    // Desktop is reached by reflection. Any failure, including a missing class,
                    // only changes the message to show the folder path instead.
                    val desktop = Class.forName("java.awt.Desktop")
                        .getMethod("getDesktop").invoke(null)
                    desktop.javaClass.getMethod("open", File::class.java)
                        .invoke(desktop, savedDir)
                    "."
                }.getOrElse { " in ${savedDir?.absolutePath}" }
                showSnackBar("📥 $saved QR card(s) saved$opened")
            }
        }.start()
    }

    fun printTableQr(table: RestaurantTable) = printTableQrCards(listOf(table))

    /**
     * Prints a QR card for each table on the main cash printer, or on the
     * first configured printer if none is marked as main.
     */
    fun printTableQrCards(tables: List<RestaurantTable>) {
        val s = _uiState.value
        // If no printer is marked as the main cash printer, the first in the list is used.
        val printer = s.printersList.firstOrNull { it.isMainCashPrinter }
            ?: s.printersList.firstOrNull()
        // The printer check comes before the empty check, so an empty list with no printer still
        // shows this message.
        if (printer == null) { showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup."); return }
        if (tables.isEmpty()) return
        val items = tables.map { it to tableQrUrl(it) }
        Thread {
            var done = 0
            items.forEach { (t, url) ->
                val branchName = s.branches.firstOrNull { it.id == t.branchId }?.name.orEmpty()
                val bmp = runCatching {
                    val m = TableQr.matrix(url)
                    // The card is drawn at the chosen printer's dot width.
                    ReceiptRenderer.render(printer.dotsWidth) {
                        ReceiptLayout.drawTableQr(
                            it,
                            restaurantName = s.invoiceName,
                            arabicName = s.invoiceNameAr,
                            branchName = if (s.isBranchDevice) "" else branchName,
                            tableLabel = "Table ${t.number}",
                            tableName = t.name,
                            qr = m
                        )
                    }
                }.getOrElse { it.printStackTrace(); null }
                // done counts the bitmaps handed to sendRasterPrintData. A card whose rendering
                // failed is skipped.
                if (bmp != null) { PrinterUtils.sendRasterPrintData(printer.address, bmp); done++ }
            }
            showSnackBar(if (done == 0) "Could not make the QR card." else "🖨️ $done QR card(s) sent to ${printer.name}.")
        }.start()
    }

    private fun loadLocalCatalog(email: String) {
        // The trimmed, lower-case e-mail is stored, while loadCatalog receives the e-mail as
        // given.
        val store = email.trim().lowercase()
        loadedCatalogStore = store
        val catalog = LocalPosStorage.loadCatalog(email)
        // Dirty only if the saved catalog was marked as having unsaved edits.
        catalogDirty = catalog?.dirty == true
        baseCatalogItems = catalog?.menuItems ?: emptyList()
        _uiState.update {
            // The first copy sets the raw lists so that effectiveItems sees the new catalog in
            // loaded. visibleCategories reads only the branch fields from the previous state.
            val loaded = it.copy(
                rawCategories = catalog?.categories ?: emptyList(),
                rawItems = catalog?.menuItems ?: emptyList()
            )
            loaded.copy(
                tables = catalog?.tables ?: emptyList(),
                categories = visibleCategories(catalog?.categories ?: emptyList(), it),
                allMenuItems = effectiveItems(catalog?.menuItems ?: emptyList(), loaded)
            )
        }
        // The filtered list is rebuilt after the update, from the new menuItems.
        updateFilteredMenuItems()
    }

    private fun categoryVisible(c: Category, branchId: String): Boolean =
        if (branchId.isBlank()) c.branchId.isBlank()
        else (c.branchId.isBlank() || c.branchId == branchId)

    /** Reset a previous store's page state synchronously on store switch. */
    internal fun forgetPreviousStore(newEmail: String) {
        _uiState.update {
            // Only orders are reloaded for the new store. The other per-store lists and the
            // selection are emptied.
            it.copy(
                ordersList = LocalPosStorage.loadOrders(newEmail) ?: emptyList(),
                selectedTable = null, tableOrders = emptyMap(), activeCart = emptyList(),
                selectedOrder = null, customers = emptyList(),
                expenses = emptyList(), orderHistory = emptyList(),
                salesReceipts = emptyList(), dailyReports = emptyList()
            )
        }
        // The customers, staff and branches config entries are blanked so the previous store's
        // values are not reused.
        LocalStore.updateConfig(mapOf("customers" to "", "staff" to "", "branches" to ""))
        // The catalog is loaded last, so it is applied to the already-cleared state.
        loadLocalCatalog(newEmail)
    }

    /** Active menu = store catalog filtered to the selected branch + its overlay. */
    private fun visibleCategories(all: List<Category>, s: PosUiState): List<Category> {
        val base = all.filter { categoryVisible(it, s.branchId) }
        // Without a selected branch or an overlay for it, the branch-filtered store list is
        // returned unchanged.
        val menu = branchMenuOf(s) ?: return base
        // Hide the categories this branch doesn't offer and apply its
        // name and subcategory overrides.
        val edited = base.filter { it.id !in menu.hiddenCats }.map {
            val c = menu.catNames[it.id]
            // A name override that is blank keeps the original name; the Arabic name is always
            // taken from the override.
            val withName = if (c != null) it.copy(name = c.first.ifBlank { it.name }, nameAr = c.second) else it
            val subs = menu.catSubs[it.id]
            if (subs != null) withName.copy(subCategories = subs) else withName
        }
        // The branch's own categories come after the edited store categories, with no check for
        // duplicates.
        return edited + menu.categories   // plus this branch's own categories
    }

    /** The selected branch's menu overlay, if a branch is selected. */
    private fun branchMenuOf(s: PosUiState): com.zennero.app.data.BranchMenu? =
        if (s.branchId.isBlank()) null else s.branchMenus[s.branchId]

    /** Ids of the store categories not shown for the selected branch. */
    private fun hiddenCategoryIds(s: PosUiState): Set<String> =
        s.rawCategories.filterNot { categoryVisible(it, s.branchId) }.mapTo(HashSet()) { it.id }

    /*
     * Builds the menu a branch device shows from a base catalog, saves catalog edits locally and
     * pushes them to two remote back ends, and picks which open orders and line items the kitchen
     * sees. The base catalog stored by commitRawCatalog is the reference that effectiveItems layers
     * filters and per-branch overrides onto, and that saveBranchItemOverride compares edits against.
     * syncCatalogWithCloud uses a version counter, an in-flight flag and a dirty flag so that the
     * catalog is stored as clean only when both pushes succeed for the latest edit and the same
     * account. Kitchen queries read an order's status text to tell fully ready orders from partly done
     * ones.
     */

    /**
     * Steps run in a fixed order: category hiding, branch-menu hiding, overrides, then appending
     * branch-menu items, so overrides never touch the appended items. For example, a base item in
     * a hidden category is dropped, and an item with a branch override is replaced by applyTo's
     * result.
     */
    private fun effectiveItems(base: List<MenuItem>, s: PosUiState): List<MenuItem> {
        var out = base
        val hidden = hiddenCategoryIds(s)
        if (hidden.isNotEmpty()) out = out.filter { it.categoryId !in hidden }
        // Drop categories and items that the branch menu hides.
        val bm = branchMenuOf(s)
        if (bm != null && (bm.hiddenCats.isNotEmpty() || bm.hiddenItems.isNotEmpty())) {
            out = out.filter { it.categoryId !in bm.hiddenCats && it.id !in bm.hiddenItems }
        }
        // Overrides are keyed by branch id and then item id, and a blank branch id means no
        // overrides apply.
        val branchItemOv = if (s.branchId.isBlank()) null else s.itemOverrides[s.branchId]
        if (!branchItemOv.isNullOrEmpty()) {
            out = out.map { it -> branchItemOv[it.id]?.applyTo(it) ?: it }
        }
        // Append the branch menu's own items.
        if (bm != null && bm.items.isNotEmpty()) out = out + bm.items
        return out
    }

    /** Items sent to the cloud catalog. Without a branch: the current menu plus the items
     * of hidden categories. With a branch: the base catalog, taking only this branch's stock. */
    private fun catalogItemsForPush(s: PosUiState): List<MenuItem> {
        // Before commitRawCatalog has run, there is no base, so the whole current item list is
        // pushed.
        val base = baseCatalogItems ?: return s.allMenuItems
        if (s.branchId.isBlank()) {
            // Items of hidden categories are not in the current menu, so add them back.
            val hidden = hiddenCategoryIds(s)
            return if (hidden.isEmpty()) s.allMenuItems
                   else s.allMenuItems + base.filter { it.categoryId in hidden }
        }
        // Keep the shared catalog intact for other branches, but let this branch persist
        // its own stock changes.
        val latestByIdAllBranches = s.allMenuItems.associateBy { it.id }
        // The result has exactly the base items, so items whose ids are absent from base are not
        // pushed. Example: base price 5 and stock 10, with current state overridden to price 6 and
        // stock 3, is pushed as price 5 and stock 3.
        return base.map { b ->
            val latest = latestByIdAllBranches[b.id]
            if (latest != null) b.copy(stock = latest.stock) else b
        }
    }

    /** Categories sent to the cloud catalog: the raw list on branch devices, otherwise the
     * visible categories followed by those hidden for this branch. */
    private fun catalogCategoriesForPush(s: PosUiState): List<Category> =
        if (s.isBranchDevice && s.rawCategories.isNotEmpty()) s.rawCategories
        else if (s.rawCategories.isEmpty()) s.categories
        else {
            // Preserve categories currently hidden from this branch in the shared catalog.
            val hidden = s.rawCategories.filterNot { categoryVisible(it, s.branchId) }
            // Visible categories come first, then the hidden ones in raw-list order.
            s.categories + hidden
        }

    /**
     * The base is stored before the state update so that later override diffs compare against the
     * new catalog. Items are rebuilt from the state that already holds the new raw lists.
     */
    private fun commitRawCatalog(cats: List<Category>, items: List<MenuItem>) {
        baseCatalogItems = items
        _uiState.update { state ->
            state.copy(rawCategories = cats, rawItems = items)
                .let { it.copy(categories = visibleCategories(cats, state),
                               allMenuItems = effectiveItems(items, it)) }
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
    }

    private fun saveBranchItemOverride(edited: MenuItem) {
        branchEditsPending = true
        val s = _uiState.value
        // Stops if no base is loaded or the item has no base entry, such as an item that exists
        // only in the branch menu.
        val base = baseCatalogItems ?: return
        val original = base.firstOrNull { it.id == edited.id } ?: return
        val ov = ItemOverride.diff(original, edited)
        val map = s.itemOverrides.toMutableMap()
        val mine = (map[s.branchId] ?: emptyMap()).toMutableMap()
        // An empty diff means the edit matches the base, so the stale override is removed instead
        // of stored empty.
        if (ov.isEmpty()) mine.remove(edited.id) else mine[edited.id] = ov
        map[s.branchId] = mine
        val next = s.copy(itemOverrides = map)
        // The encoded map covers every branch, not only this one.
        LocalStore.updateConfig(mapOf("branchItems" to ItemOverrideCodec.encode(map)))
        // Rebuild the menu from the current state rather than the earlier snapshot and
        // only replace the edited item in the cart.
        _uiState.update { latest ->
            val latestBase = baseCatalogItems ?: latest.allMenuItems
            // The override map comes from next, and the base and cart come from the latest state.
            // Only cart lines for the edited item get a new menuItem, built through
            // keepBillOnlyPrice.
            val menu = effectiveItems(latestBase, next)
            val updatedCart = latest.activeCart.map { line ->
                if (line.menuItem.id == edited.id)
                    line.copy(menuItem = keepBillOnlyPrice(line, latest.allMenuItems, edited))
                else line
            }
            latest.copy(allMenuItems = menu, itemOverrides = map, activeCart = updatedCart)
        }
        updateFilteredMenuItems()
        syncSettingsToCloud()
    }

    /** Saves the catalog locally (when [saveLocally]) and pushes it to the server and to Firebase. */
    fun syncCatalogWithCloud(
        saveLocally: Boolean = true,
        editedAt: Long = System.currentTimeMillis(),
    ) {
        val s = _uiState.value
        // With no saved account, nothing is saved, broadcast or pushed.
        if (s.savedEmail.isBlank()) return
        loadedCatalogStore = s.savedEmail.trim().lowercase(Locale.ROOT)
        if (saveLocally) {
            // An older timestamp does not move catalogEditedAt back and skips the LAN send.
            // Example: editedAt 100 against a stored 200. The catalog is still saved and pushed.
            if (editedAt >= catalogEditedAt) {
                catalogEditedAt = editedAt
                LocalStore.updateConfig(
                    mapOf("catalogEditedAt" to editedAt.toString())
                )
                try {
                    LanSync.sendCatalog(lanCatalogJson(s).toString(), PlatformHooks.isDesktop)
                } catch (e: Exception) {
                }
            }
            // A newer local edit always advances the version, even while an older
            // upload is still in flight.
            catalogVersion.incrementAndGet()
            catalogDirty = true
            LocalPosStorage.saveCatalog(s.savedEmail, catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables, dirty = true)
            scheduleServerBackup()
            publishQrMenuIfChanged()
            // Take the guard even if an upload already started.
            catalogPushInFlight.set(true)
        } else if (!catalogPushInFlight.compareAndSet(false, true)) {
            return
        }

        // Captured before the asynchronous pushes so that finish compares against the state at
        // push time.
        val pushedVersion = catalogVersion.get()
        val pushedEmail = s.savedEmail
        val renderDone = AtomicInteger(0) // 0=pending 1=ok 2=fail
        val cloudDone = AtomicInteger(0)

        fun finish() {
            // Called from both callbacks, and only the second one to arrive gets past this check.
            // Example: the server succeeds and Firebase fails, so the flag is released and the
            // catalog stays dirty.
            if (renderDone.get() == 0 || cloudDone.get() == 0) return
            catalogPushInFlight.set(false)
            // Only mark clean when both pushes succeeded for the still-current version
            // and the same account.
            if (renderDone.get() != 1 || cloudDone.get() != 1 || catalogVersion.get() != pushedVersion
                || _uiState.value.savedEmail != pushedEmail) return
            // Example: version 3 is pushed and an edit raises it to 4, so this is not reached and
            // the newer save's push settles the flag.
            catalogDirty = false
            // The clean copy is rebuilt from fresh state, not the snapshot taken at push time.
            val fresh = _uiState.value
            LocalPosStorage.saveCatalog(
                pushedEmail, catalogCategoriesForPush(fresh), catalogItemsForPush(fresh), fresh.tables, dirty = false
            )
        }

        // Push to the server.
        pushCatalogToServer(pushedEmail, s) { ok -> renderDone.set(if (ok) 1 else 2); finish() }
        // Push to Firebase.
        FirebaseManager.pushCatalog(
            pushedEmail,
            catalogCategoriesForPush(s),
            catalogItemsForPush(s),
            s.tables
        ) { ok -> cloudDone.set(if (ok) 1 else 2); finish() }
    }

    /**
     * Compares the role with the KITCHEN label string.
     */
    fun isKitchenUser(): Boolean = _uiState.value.activeStaff.role == StaffRole.KITCHEN.label

    private fun isKitchenMark(t: String) = t == READY_TEXT || t.startsWith(PARTLY_PREFIX)
    /** IDs of the cooks who have already marked their line-items done. */
    private fun doneCooks(o: OrderRecord): Set<String> =
        if (o.statusText.startsWith(PARTLY_PREFIX))
            /**
             * Example: the prefix followed by "c1,,c2" gives {c1, c2}, with blank entries dropped.
             */
            o.statusText.removePrefix(PARTLY_PREFIX).split(",").filter { it.isNotBlank() }.toSet()
        else emptySet()

    private fun categoryIdOfItem(name: String, s: PosUiState): String? {
        // Strip size suffix " (Small)" etc. before matching
        val base = name.replace(Regex(" \\((Small|Medium|Large)\\)$"), "").trim()
        return s.allMenuItems.firstOrNull { it.name.equals(base, true) }?.categoryId
    }

    /** Line items of [o] with a quantity above zero, limited to [cook]'s kitchen
     * categories when it has any. */
    fun kitchenItemsFor(o: OrderRecord, cook: StaffMember?, s: PosUiState = _uiState.value): List<OrderItemRecord> {
        val qtyItems = o.itemsList.filter { it.quantity > 0 }
        // With no cook, or a cook without kitchen categories, every line with a positive quantity
        // is returned.
        if (cook == null || cook.kitchenCats.isNullOrEmpty()) return qtyItems
        return qtyItems.filter { item ->
            val catId = categoryIdOfItem(item.name, s)
            // Lines whose names match no menu item are left out for cooks who have categories.
            catId != null && catId in cook.kitchenCats!!
        }
    }

    fun kitchenOrders(s: PosUiState = _uiState.value): List<OrderRecord> {
        // Accept orders saved by any device on this branch
        val cook = s.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
        // The cutoff is eight hours before now. A createdAt of zero or less is kept rather than
        // aged out.
        val cutoff = System.currentTimeMillis() - 8 * 60 * 60 * 1000L
        // Results are sorted oldest first.
        return s.ordersList.filter {
            it.isOpen && it.branchId == s.branchId && !it.hasReturn &&
                (it.createdAt <= 0L || it.createdAt >= cutoff) &&
                kitchenItemsFor(it, cook, s).isNotEmpty()
        }.sortedBy { it.createdAt }
    }

    /** Ready = the whole order is marked ready, or the active member's part is done. */
    fun isReady(o: OrderRecord): Boolean {
        if (o.statusText == READY_TEXT) return true
        // With no active member, only a whole-order ready mark counts.
        val me = _uiState.value.activeMember?.id ?: return false
        return me in doneCooks(o)
    }

    /*
     * Keeps per-kitchen readiness of orders, waiter calls and late unpaid orders in the shared UI
     * state. Marking or unmarking a kitchen rewrites the order's statusText. The order is then pushed
     * remotely, and after that the whole order list is saved locally. Incoming calls for the active
     * member are checked against handledCalls, removed remotely and shown with an alert, a
     * notification and a repeated bell. Late orders are found by comparing createdAt with the start of
     * the business day.
     */
    // ── Kitchen / waiter: piece-by-piece readiness for multi-kitchen orders ──
    // An order is only "ready" when every kitchen with items on it has finished
    // its part; until then its status lists the kitchens that are already done.

    /** Marks the acting kitchen's part of an order as ready. */
    fun markKitchenReady(orderId: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return
        // Paid orders keep their status.
        if (order.isPaid) return
        val actingKitchen = s.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
        val orderKitchens = s.staffMembers.filter {
            it.role == StaffRole.KITCHEN && it.branchId == s.branchId && kitchenItemsFor(order, it, s).isNotEmpty()
        }
        // Joins the kitchens that doneCooks reports for this order with the acting kitchen's id.
        val done = doneCooks(order) + listOfNotNull(actingKitchen?.id)
        // Example: k1 and k2 have items and k1 marks, so done is {k1} and the order is only partly
        // ready. When k2 marks, done is {k1,k2} and the order is ready. If no kitchen has items,
        // all() is true.
        val allDone = (actingKitchen == null) || orderKitchens.all { it.id in done }
        // At most five ids are written, comma-joined after PARTLY_PREFIX.
        val newStatus = if (allDone) READY_TEXT else "$PARTLY_PREFIX${done.take(5).joinToString(",")}"
        val updated = order.copy(statusText = newStatus)
        _uiState.update { st -> st.copy(ordersList = st.ordersList.map { if (it.id == orderId) updated else it }) }
        pushOrderEverywhere(s.savedEmail, updated)
        // The list is read after the update, so the saved copy includes the new status.
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
        val label = orderLabel(order)
        showSnackBar(if (allDone) "✅ $label is ready. ${order.servedBy.ifBlank { "The waiter" }} is told." else "✅ Your part of $label is ready. The waiter is told when the other kitchens finish too.")
    }

    /** Undo the mark — this kitchen is still preparing these items. */
    fun unmarkKitchenReady(orderId: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return
        val mine = s.activeMember?.id
        // Drop this kitchen from the done set (or, if the order was fully
        // ready, count every other kitchen with items on it as done).
        val newDone: Set<String> =
            if (order.statusText == READY_TEXT)
                // A fully ready status holds no kitchen ids, so the set is rebuilt as every other
                // kitchen with items. Example: k1, k2 and k3 are ready and k2 unmarks, which
                // leaves {k1,k3}.
                s.staffMembers.filter {
                    it.role == StaffRole.KITCHEN && it.branchId == s.branchId && it.id != mine &&
                        kitchenItemsFor(order, it, s).isNotEmpty()
                }.map { it.id }.toSet()
            else doneCooks(order) - listOfNotNull(mine)
        // When no kitchen is left as done, the order goes back to the preparing status.
        val newStatus = if (newDone.isEmpty()) "Preparing KOT" else "$PARTLY_PREFIX${newDone.take(5).joinToString(",")}"
        val updated = order.copy(statusText = newStatus)
        _uiState.update { st -> st.copy(ordersList = st.ordersList.map { if (it.id == orderId) updated else it }) }
        pushOrderEverywhere(s.savedEmail, updated)
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
    }

    fun dismissReadyAlerts() { _uiState.update { it.copy(readyAlerts = emptyList()) } }

    fun dismissReadyAlert(id: String) { _uiState.update { it.copy(readyAlerts = it.readyAlerts - id) } }

    /** Waiters on the current branch who can be called. */
    fun waitersToCall(s: PosUiState = _uiState.value): List<StaffMember> =
        s.staffMembers.filter { it.role == StaffRole.WAITER && it.branchId == s.branchId }

    fun callWaiter(m: StaffMember) {
        val s = _uiState.value
        // The id is "c_", then the time in base 36, then a random three-digit number.
        val id = "c_${System.currentTimeMillis().toString(36)}${(100..999).random()}"
        FirebaseManager.pushCall(s.savedEmail, tableStatusBranchKey(), id, m.id, m.name, s.activeStaff.name.ifBlank { "The counter" })
        showSnackBar("📣 Calling ${m.name}...")
    }

    /** Call on MY device → repeated bell + an alert + a system notification. */
    private fun handleCalls(list: List<CallRecord>) {
        val s = _uiState.value
        // With no active member, nothing is recorded, so the same calls can still be handled
        // later.
        val myId = s.activeMember?.id ?: return
        val now = System.currentTimeMillis()
        list.forEach { call ->
            if (call.to == myId && handledCalls.add(call.id)) {
                // Acknowledge by removing it, so it doesn't chime again
                FirebaseManager.removeCall(s.savedEmail, tableStatusBranchKey(), call.id)
                // Calls older than five minutes (300,000 ms) are still removed and recorded, but
                // raise no alert.
                if (now - call.at > 5 * 60_000L) return@forEach      // ignore stale calls
                val msg = "${call.from.ifBlank { "The counter" }} is calling you"
                _uiState.update { it.copy(callAlerts = it.callAlerts + msg) }
                PlatformHooks.notify?.invoke("📣 $msg", "Please come now")
                // Rings three times, 2.5 s apart. The coroutine is tied to viewModelScope.
                viewModelScope.launch { repeat(3) { ringBell(); delay(2_500) } }
            }
        }
    }

    fun dismissCallAlerts() { _uiState.update { it.copy(callAlerts = emptyList()) } }

    // ── Late unpaid orders ──────────────────────────────────────────────

    private fun startOfToday(): Long = BusinessDay.startOfToday()

    /**
     * Open orders placed before today, or open for longer than [lateAfterMs].
     * Works from the order's own timestamp.
     */
    fun lateUnpaidOrders(s: PosUiState = _uiState.value, now: Long = System.currentTimeMillis()): List<OrderRecord> {
        val startOfToday = startOfToday()
        return s.ordersList
            .filter { it.isOpen && it.createdAt > 0 && (it.createdAt < startOfToday || now - it.createdAt > lateAfterMs) }
            .sortedBy { it.createdAt }
    }

    /*
     * Holds the state of the point-of-sale screen in one UI state flow, which each action changes by
     * copying the current value. The category, food-filter and search setters each write their own
     * field and then rebuild filteredMenuItems from allMenuItems, so the filtered list always follows
     * the latest choices. Branch menu edits go through changeBranchMenu. It saves the encoded map
     * locally, rebuilds items and categories from the cloud base, filters again and syncs. Two loops
     * in viewModelScope, a clock and an unpaid-order reminder, run until that scope is cancelled.
     */

    /** Open the orders tab, unless the current role may not see it. */
    fun showPendingOrders() {
        // Without the ORDERS tab the user only sees a snack bar, and the state stays unchanged.
        if (!_uiState.value.allowedTabs.contains(NavTab.ORDERS)) {
            showSnackBar("Ask the owner or a manager to check the unpaid orders.")
            return
        }
        // Bumping pendingFocusToken makes each call produce a state unlike the last one. A repeat
        // call while already on ORDERS still emits, because StateFlow skips values equal to the
        // current one.
        _uiState.update { it.copy(activeTab = NavTab.ORDERS, pendingFocusToken = it.pendingFocusToken + 1) }
    }

    /**
     * Human label for an unpaid order: its number plus the order source.
     */
    private fun orderLabel(o: OrderRecord): String {
        // Stored number first, then the daily number, else the id suffix.
        val num = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
        // Example: a blank orderNo, a blank daily number and id "a-b-42" give "#42 " followed by
        // the source.
        return "#$num ${o.source}"
    }

    private fun startPendingReminder() {
        viewModelScope.launch {
            // Nothing is checked during the first five minutes after this loop starts.
            delay(5 * 60 * 1000L) // first reminder after 5 min
            while (true) {
                val s = _uiState.value
                // Checks are skipped while logged out or for the kitchen role. The loop and its
                // delay keep running, so checks resume once the state allows them.
                if (s.isAuthenticated && s.activeStaff.role != StaffRole.KITCHEN.label) {
                    val late = lateUnpaidOrders(s)
                    if (late.isNotEmpty()) {
                        // Example: five late orders list the labels of the first three, followed
                        // by " ...", and report the count 5.
                        val names = late.take(3).joinToString(", ") { orderLabel(it) }
                        val more = if (late.size > 3) " ..." else ""
                        showSnackBar("⏰ ${late.size} unpaid order(s) waiting: $names$more")
                    }
                }
                delay(15 * 60 * 1000L) // repeat every 15 min
            }
        }
    }

    private fun startClockTimer() {
        viewModelScope.launch {
            while (true) {
                // Resetting the zone on every tick lets a device time-zone change show up within
                // about a second.
                dateFormat.timeZone = TimeZone.getDefault()
                _clock.value = dateFormat.format(Date())
                delay(1000)
            }
        }
    }

    // ==========================================
    // MENU SELECTION AND FILTERS
    // ==========================================

    fun selectCategory(categoryId: String?) {
        _uiState.update { it.copy(selectedCategoryId = categoryId) }
        // Every setter refilters right after writing its field, so filteredMenuItems never lags
        // behind the selection.
        updateFilteredMenuItems()
    }

    fun selectFilter(filter: FoodFilter) {
        _uiState.update { it.copy(selectedFilter = filter) }
        updateFilteredMenuItems()
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        updateFilteredMenuItems()
    }

    private fun updateFilteredMenuItems() {
        _uiState.update { s ->
            // Category, food filter and search all apply together (search may match name,
            // Arabic name or description). When "ALL CATEGORIES" is selected (or null) we skip
            // the category filter so every section shows; otherwise we show only the selected category.
            val filtered = s.allMenuItems.filter { item ->
                val matchCat = s.selectedCategoryId == null ||
                    s.selectedCategoryId == "cat_all" ||
                    item.categoryId == s.selectedCategoryId
                val matchFilter = when (s.selectedFilter) {
                    FoodFilter.ALL -> true
                    FoodFilter.VEG -> item.isVeg
                    FoodFilter.NON_VEG -> !item.isVeg
                    FoodFilter.CHEF_SPECIAL -> item.isChefSpecial
                }
                // A blank query, including one made only of spaces, matches every item.
                val matchSearch = s.searchQuery.isBlank() ||
                    item.name.contains(s.searchQuery, ignoreCase = true) ||
                    item.nameAr.contains(s.searchQuery, ignoreCase = true) ||
                    item.description.contains(s.searchQuery, ignoreCase = true)
                matchCat && matchFilter && matchSearch
            }
            s.copy(filteredMenuItems = filtered)
        }
    }

    // Apply a branch-specific menu change for the CURRENT branch only. Persisted
    // locally and synced to the cloud.
    private fun changeBranchMenu(change: (BranchMenu) -> BranchMenu) {
        // This is set before any work, even when the change leaves the branch menu the same.
        branchEditsPending = true
        val current = _uiState.value
        // A branch with no entry starts from an empty BranchMenu.
        val cur = current.branchMenus[current.branchId] ?: BranchMenu()
        val updated = change(cur)
        val newMap = current.branchMenus.toMutableMap().apply {
            // An empty result removes the entry, so the map only holds branch menus that change
            // something.
            if (updated.isEmpty()) remove(current.branchId) else put(current.branchId, updated)
        }
        // The encoded map is persisted before the UI state is updated.
        LocalStore.updateConfig(mapOf("branchMenu" to BranchMenuCodec.encode(newMap)))
        _uiState.update { s ->
            val branchCats = if (s.rawCategories.isEmpty()) s.categories
                else visibleCategories(s.rawCategories, s.copy(branchMenus = newMap))
            // Re-apply onto the cloud base when known, else onto the current items.
            val baseForReapply = baseCatalogItems ?: s.allMenuItems
            // The state is copied with newMap because s still holds the old branch menus.
            val baked = effectiveItems(baseForReapply, s.copy(branchMenus = newMap))
            val wasAll = s.selectedCategoryId == "cat_all"
            // If the change REMOVED the selected category, reset the selection to
            // avoid an empty grid.
            val sel = s.selectedCategoryId
            // Example: if "cat_5" is selected and is no longer among the branch categories, the
            // selection becomes null. "cat_all" is always kept.
            val safeSel = if (!wasAll && sel != null && branchCats.none { it.id == sel }) null else sel
            s.copy(
                branchMenus = newMap,
                allMenuItems = baked,
                categories = branchCats,
                selectedCategoryId = safeSel
            )
        }
        // This runs after the update so the filter sees the newly rebuilt allMenuItems.
        updateFilteredMenuItems()
        syncSettingsToCloud()
    }

    fun addNewMenuItem(item: MenuItem) {
        // On a branch device the new item goes into that branch's menu only;
        // otherwise it is added to the shared catalog.
        val isBranchDevice = _uiState.value.isBranchDevice
        if (isBranchDevice) {
            // On a branch device the item is appended to the current branch's items through
            // changeBranchMenu, which also persists and syncs.
            changeBranchMenu { it.copy(items = it.items + item) }
            showSnackBar("Food item '${item.name}' added for this branch only.")
            return
        }
        // On other devices the item is appended to allMenuItems, which is then refiltered and
        // synced to the cloud catalog.
        _uiState.update { s ->
            val updatedAll = s.allMenuItems + item
            s.copy(allMenuItems = updatedAll)
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item '${item.name}' added successfully!")
    }

    /*
     * Edits, deletes and adds menu items and categories. On a branch device each change goes to this
     * branch's own menu, either through changeBranchMenu or as a per-branch override. Otherwise it
     * goes to the shared catalog in the UI state, which is then refiltered and pushed to the cloud.
     * Item photos live in the state's itemImages map, and every change to that map is written to
     * LocalStore as an encoded config entry before any cloud work starts. Cloud photo sync needs a
     * saved email and a backup token, and its result comes back through applyItemPhotos, which saves
     * again and republishes the QR menu.
     */
    // This part of PosViewModel handles editing, adding and removing menu items
    // and categories, and keeps the item photos in step with the saved state and
    // the cloud.

    fun updateMenuItem(item: MenuItem) {
        // Branch-defined item → patch this branch's menu; shared item → per-branch override.
        if (_uiState.value.isBranchDevice) {
            // An item counts as branch-defined only if its id is in this branch's own item list;
            // with no branch menu the comparison with true yields false, so the edit becomes an
            // override.
            val isBranchDefined = branchMenuOf(_uiState.value)
                ?.items?.any { it.id == item.id } == true
            if (isBranchDefined) {
                changeBranchMenu { bm ->
                    bm.copy(items = bm.items.map { if (it.id == item.id) item else it })
                }
            } else {
                saveBranchItemOverride(item)   // shared-item edit → per-branch override
            }
            showSnackBar("Food item '${item.name}' updated for this branch only.")
            // Returning here keeps branch edits away from allMenuItems, the cart and the catalog
            // sync below.
            return
        }
        _uiState.update { state ->
            val newAll = state.allMenuItems.map { if (it.id == item.id) item else it }
            // Cart lines of this item take the edited item, keeping any bill-only price.
            val newCart = state.activeCart.map {
                if (it.menuItem.id != item.id) it
                else it.copy(menuItem = keepBillOnlyPrice(it, state.allMenuItems, item))
            }
            state.copy(allMenuItems = newAll, activeCart = newCart)
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item '${item.name}' updated successfully!")
    }

    // === Item photos ====================================================
    // Sets or (with a null path) removes an item's photo: state first, then
    // disk, then the cloud.
    fun setItemImage(itemId: String, path: String?) {
        _uiState.update { s ->
            val m = s.itemImages
            // Removal is map minus key, so clearing a photo that was never set leaves the map as
            // it was.
            s.copy(itemImages = if (path == null) m - itemId else m + (itemId to path))
        }
        // Reads the state after the update, so the encoded map already includes this change.
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        // Removed photo: delete it from cloud storage too.
        if (path == null) {
            // With a blank saved email nothing is deleted in the cloud, though the local removal
            // above still stands.
            _uiState.value.savedEmail.takeIf { it.isNotBlank() }?.let { email ->
                FirebaseManager.backupToken { t ->
                    if (t != null) ItemPhotoSync.delete(email, t, itemId)
                }
            }
        } else {
            requestItemPhotoSync()
        }
        // A photo got removed/changed → republish the QR menu if needed.
        publishQrMenuIfChanged()
    }

    /** Adds several item photos at once. */
    fun setItemImages(photos: Map<String, String>) {
        if (photos.isEmpty()) return
        // Map plus map, so an id already present takes the new path from photos.
        _uiState.update { it.copy(itemImages = it.itemImages + photos) }
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        requestItemPhotoSync()
        publishQrMenuIfChanged()
    }

    private fun requestItemPhotoSync() {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        FirebaseManager.backupToken { token ->
            if (token != null) {
                // itemImages and the item ids are read when the token arrives, not when the
                // request was made; the callback hands back linked paths and removed ids.
                ItemPhotoSync.sync(
                    email,
                    token,
                    _uiState.value.itemImages,
                    _uiState.value.allMenuItems.map { it.id }.toSet(),
                    _uiState.value.qrId,
                ) { linked, removed -> applyItemPhotos(linked, removed) }
            }
        }
    }

    /** Applies a sync result: linked photos are added, removed ones dropped;
     *  then the photos are saved and the QR menu republished if needed. */
    private fun applyItemPhotos(linked: Map<String, String>, removed: Set<String>) {
        // Removed ids are dropped before linked ones are added, so an id in both sets ends up with
        // the linked path.
        _uiState.update { s ->
            s.copy(itemImages = (s.itemImages - removed) + linked)
        }
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        publishQrMenuIfChanged()
    }

    /** Syncs item photos after 8 s, then every 3 minutes. */
    private fun startItemPhotoSync() {
        // Cancelling first keeps at most one polling loop running when this is called again.
        itemPhotoJob?.cancel()
        // Launched in viewModelScope, so the loop ends when the ViewModel is cleared.
        itemPhotoJob = viewModelScope.launch(Dispatchers.Default) {
            delay(8_000)
            while (true) {
                requestItemPhotoSync()
                delay(180_000)
            }
        }
    }

    fun deleteMenuItem(itemId: String) {
        // Branch-defined item → remove it from this branch's menu only.
        if (_uiState.value.isBranchDevice) {
            val isBranchDefined = branchMenuOf(_uiState.value)
                ?.items?.any { it.id == itemId } == true
            // A shared item is not deleted from a branch; its id goes into hiddenItems instead.
            changeBranchMenu { bm ->
                if (isBranchDefined) bm.copy(items = bm.items.filter { it.id != itemId })
                else bm.copy(hiddenItems = bm.hiddenItems + itemId)   // hide the shared item here
            }
            showSnackBar("Food item removed from this branch.")
            return
        }
        // Clearing the photo through setItemImage also updates the saved map and deletes the cloud
        // copy; items without a photo skip this.
        if (_uiState.value.itemImages.containsKey(itemId)) setItemImage(itemId, null)
        _uiState.update { state ->
            state.copy(
                allMenuItems = state.allMenuItems.filter { it.id != itemId }
            )
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item removed.")
    }

    fun addNewCategory(category: Category) {
        // Branch device → branch-defined category (this branch only).
        if (_uiState.value.isBranchDevice) {
            // The copy is stamped with this device's branchId before it is appended.
            val bc = category.copy(branchId = _uiState.value.branchId)
            changeBranchMenu { bm -> bm.copy(categories = bm.categories + bc) }
            showSnackBar("Category '${category.name}' added for this branch only.")
            return
        }
        _uiState.update { state ->
            state.copy(categories = state.categories + category)
        }
        syncCatalogWithCloud()
        showSnackBar("Category '${category.name}' added successfully!")
    }

    /*
     * Edits the menu categories, menu items and tables held in UI state. Category edits and deletions
     * take one of two paths, chosen by whether the device is a branch device. On a branch device they
     * go through changeBranchMenu into a per-branch menu, where a category the branch owns is changed
     * outright and a shared one is overridden or hidden. On the main store the state lists are
     * replaced and syncCatalogWithCloud runs. A rename is carried into printer assignments, whose
     * entries hold a category name alone or followed by " › " and a sub-part, and the printers are
     * then saved.
     */

    fun updateCategory(category: Category) {
        if (_uiState.value.isBranchDevice) {
            // Branch: override kept in the branch menu; printer assignments follow a rename
            val oldName = _uiState.value.categories.find { it.id == category.id }?.name
            // A missing branch menu counts as not owned, so the edit is stored as name and
            // sub-category overrides keyed by id.
            val isOwned  = branchMenuOf(_uiState.value)?.categories?.any { it.id == category.id } == true
            changeBranchMenu { m -> if (isOwned)
                // The branch's own copy is replaced and stamped with the current branchId.
                m.copy(categories = m.categories.map { if (it.id == category.id) category.copy(branchId = _uiState.value.branchId) else it })
            else
                m.copy(catNames = m.catNames + (category.id to (category.name.trim() to category.nameAr.trim())),
                       catSubs = m.catSubs + (category.id to category.subCategories))
            }
            if (oldName != null && oldName != category.name.trim()) {
                _uiState.update { s ->
                    s.copy(printersList = s.printersList.map { pc ->
                        if (pc.assignedCategories.any { it == oldName || it.startsWith("$oldName › ") })
                            pc.copy(assignedCategories = pc.assignedCategories.map { name ->
                                when {
                                    name == oldName                -> category.name.trim()
                                    // For example, renaming "Drinks" to "Beverages" turns "Drinks
                                    // › Hot" into "Beverages › Hot", because removePrefix leaves "
                                    // › Hot".
                                    name.startsWith("$oldName › ") -> category.name.trim() + name.removePrefix(oldName)
                                    else -> name
                                }
                            })
                        else pc
                    })
                }
                savePrinters()
            }
            showSnackBar("Category '${category.name}' updated for this branch only.")
            return
        }
        // Main store: replace the category and rename it in printer assignments
        val old = _uiState.value.categories.find { it.id == category.id } ?: return
        val oldName = old.name
        // Unlike the branch path, names are compared and written untrimmed here.
        val nameChanged = oldName != category.name
        _uiState.update { state ->
            state.copy(
                categories = state.categories.map { if (it.id == category.id) category else it },
                printersList = if (nameChanged) {
                    state.printersList.map { pc ->
                        if (pc.assignedCategories.any { it == oldName || it.startsWith("$oldName › ") })
                            pc.copy(assignedCategories = pc.assignedCategories.map { name ->
                                when {
                                    name == oldName                -> category.name
                                    name.startsWith("$oldName › ") -> category.name + name.removePrefix(oldName)
                                    else -> name
                                }
                            })
                        else pc
                    }
                } else state.printersList
            )
        }
        // Printers are saved only when the name changed, while the catalogue is synced on every
        // update.
        if (nameChanged) savePrinters()
        syncCatalogWithCloud()
        showSnackBar("Category '${category.name}' updated.")
    }

    fun deleteCategory(categoryId: String) {
        if (_uiState.value.isBranchDevice) {
            // Branch: drop an own category with its items, or hide a shared one
            val isOwned = branchMenuOf(_uiState.value)?.categories?.any { it.id == categoryId } == true
            changeBranchMenu { m -> if (isOwned) {
                // Deleting an owned category also drops the branch items in it; a shared category
                // is only added to hiddenCats.
                m.copy(categories = m.categories.filter { it.id != categoryId },
                       items = m.items.filter { it.categoryId != categoryId })
            } else m.copy(hiddenCats = m.hiddenCats + categoryId) }
            showSnackBar("Category removed from this branch.")
            return
        }
        // Main store: remove the category and sync
        _uiState.update { it.copy(categories = it.categories.filter { c -> c.id != categoryId }) }
        syncCatalogWithCloud()
        showSnackBar("Category removed.")
    }

    fun bulkUploadMenuItems(items: List<MenuItem>, newCategories: List<Category> = emptyList()) {
        if (_uiState.value.isBranchDevice) { showSnackBar("Bulk import is only available on the main store."); return }
        _uiState.update { state ->
            val incomingById = items.associateBy { it.id }
            // Incoming items replace existing ones with the same id in place, and new ids are
            // appended: existing [A, B] with incoming [B', C] gives [A, B', C].
            val updatedExisting = state.allMenuItems.map { incomingById[it.id] ?: it }
            val brandNew = items.filter { nm -> state.allMenuItems.none { it.id == nm.id } }
            val updatedAll = updatedExisting + brandNew
            // New categories are added only when their id is absent; existing categories are kept
            // as they are.
            val allCats = state.categories + newCategories.filter { nc -> state.categories.none { it.id == nc.id } }
            state.copy(allMenuItems = updatedAll, categories = allCats)
        }
        // Runs after the update so the filtered list is rebuilt from the new allMenuItems.
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("1-Click Bulk Upload: ${items.size} food items uploaded & imported successfully!")
    }

    fun addTable(table: RestaurantTable) {
        // The table is appended as given, on either device type, and then synced.
        _uiState.update { state ->
            state.copy(tables = state.tables + table)
        }
        syncCatalogWithCloud()
        showSnackBar("Table '${table.name}' added successfully!")
    }

    /*
     * Keeps the restaurant's tables and per-table carts inside one UI state, and every change replaces
     * that state through a single _uiState.update. Carts for tables that are not on screen are cached
     * in tableOrders, keyed by table id. tableOrderIds links a table to an existing order record, and
     * selectTable and transferTable keep both maps aligned with activeCart. pendingOrderFor finds an
     * open order for a table by matching the text in the order's source. Changes to the table list are
     * followed by syncCatalogWithCloud and a snack bar message.
     */

    /**
     * The whole batch is added in one state update, and all new ids share one timestamp. A count
     * of zero or less adds no tables, but the sync and the snack bar still run.
     */
    fun addBulkTables(count: Int, branchId: String = "") {
        val timestamp = System.currentTimeMillis()

        _uiState.update { state ->
            var tablesCopy = state.tables.toMutableList()

            val branchTables =
                tablesCopy.filter { it.branchId == branchId }
            // Numbering continues from the highest number in this branch only. For example, if the
            // branch has tables 1 to 6 and count is 3, the new tables are numbered 7, 8 and 9,
            // whatever numbers other branches use.
            val lastNum = branchTables.maxOfOrNull { it.number } ?: 0
            repeat(count) { index ->
                val new = lastNum + index + 1

                val newId =
                    "t_${timestamp}_${branchId.ifBlank { "main" }}_$new"

                tablesCopy.add(
                    RestaurantTable(
                        id = newId,
                        number = new,
                        name = "$new",
                        capacity = 4,
                        status = TableStatus.AVAILABLE,
                        branchId = branchId
                    )
                )
            }

            state.copy(tables = tablesCopy)
        }
        syncCatalogWithCloud()
        showSnackBar("$count tables added.")
    }

    /** If an account (store) has no tables yet, auto-add 10 for it once. The store is remembered
     *  in the config so it is not seeded again. */
    private fun addDefaultTablesIfNone(email: String) {
        // The email is trimmed and lower-cased, so variants of the same address in case or spacing
        // count as one store.
        val key = email.trim().lowercase()
        if (key.isBlank()) return
        if (_uiState.value.tables.isNotEmpty()) return
        if (_uiState.value.isBranchDevice) return   // never auto-seed a branch device
        if (com.zennero.app.data.LocalStore.loadConfig()["defaultTablesStore"] == key) return
        // The marker is written before seeding and holds a single store key, so a repeat call for
        // the same store returns at the check above.
        com.zennero.app.data.LocalStore.updateConfig(mapOf("defaultTablesStore" to key))
        // Only the default blank branch is used here, and the table list is known to be empty, so
        // the new tables are numbered 1 to 10.
        addBulkTables(10)
    }

    /**
     * Only the table list changes here; entries in tableOrders and tableOrderIds under this id are
     * left as they are.
     */
    fun deleteTable(tableId: String) {
        _uiState.update { state ->
            state.copy(tables = state.tables.filterNot { it.id == tableId })
        }
        syncCatalogWithCloud()
        showSnackBar("Table removed successfully!")
    }

    /**
     * Switch the active table-level context. The previous table's live cart is
     * cached so jumping between tables doesn't lose work.
     */
    fun selectTable(table: RestaurantTable) {
        // Swaps activeCart for the chosen table's cart and resets the discount and tip. Selecting
        // the table that is already selected parks its cart and reads the same cart back.
        _uiState.update { state ->
            val currentTable = state.selectedTable
            var currentCart = state.activeCart
            val updatedCacheMap = state.tableOrders.toMutableMap()
            // The unsaved cart moves to the new table when that table has nothing of its own.
            val isMergingTables =
                currentTable != null &&
                        currentTable.id != table.id &&
                        currentCart.isNotEmpty() &&
                        state.activeEditingOrderId == null &&
                        state.tableOrderIds[currentTable.id]?.let { id ->
                            state.ordersList.firstOrNull { it.id == id }?.isOpen == true
                        } != true &&
                        pendingOrderFor(currentTable, state) == null &&
                        !((updatedCacheMap[table.id]?.isNotEmpty() == true) || pendingOrderFor(table, state) != null)

            // The unsaved cart is moved from the old table's key to the new one, and the old table
            // is freed below if it was occupied.
            if (isMergingTables) {
                updatedCacheMap.remove(currentTable!!.id)
                updatedCacheMap[table.id] = currentCart
            } else {
                // With no table selected yet, a loose cart is taken by the chosen table and
                // replaces anything cached for it.
                if (currentTable == null && currentCart.isNotEmpty()) {
                    updatedCacheMap[table.id] = currentCart
                } else {
                    // The current cart is parked under its own table before being replaced, so
                    // switching tables keeps it.
                    if (currentTable != null && currentCart.isNotEmpty()) {
                        updatedCacheMap[currentTable.id] = currentCart
                    }
                    // Order of fallbacks: the non-empty cached cart, then a cart rebuilt from the
                    // pending order's items (which is also cached), then an empty cart.
                    currentCart = updatedCacheMap[table.id]?.takeIf { it.isNotEmpty() }
                        ?: pendingOrderFor(table, state)?.let { record ->
                            cartFromRecords(record.itemsList, state.allMenuItems)
                                .also { if (it.isNotEmpty()) updatedCacheMap[table.id] = it }
                        }
                            ?: emptyList()
                }
            }
            // A pending order becomes linked in tableOrderIds only when the table has no linked id
            // yet and there is a cart to show.
            val pendingOrderId = if (
                state.tableOrderIds[table.id] == null && currentCart.isNotEmpty()
            ) pendingOrderFor(table, state)?.id else null

            val updatedTables = state.tables.map { item ->
                when {
                    // The positional copy sets status to AVAILABLE and resets the next two
                    // constructor arguments to 0 and null.
                    isMergingTables && item.id == currentTable!!.id && item.status == TableStatus.OCCUPIED -> item.copy(
                        item.id,
                        item.number,
                        item.name,
                        item.capacity,
                        TableStatus.AVAILABLE,
                        0,
                        null
                    )
                    else -> item
                }
            }

            // The editing order id survives only when the same table is selected again.
            // freeingTableIfIdle is applied to the finished state for the chosen table.
            freeingTableIfIdle(state.copy(
                tables = updatedTables,
                selectedTable = updatedTables.firstOrNull { it.id == table.id } ?: table,
                tableOrders = updatedCacheMap,
                activeCart = currentCart,
                discountAmount = 0.0,
                tipAmount = 0.0,
                activeEditingOrderId = if (state.selectedTable?.id == table.id) state.activeEditingOrderId
                else null,
                tableOrderIds = pendingOrderId?.let { state.tableOrderIds + (table.id to it) }
                    ?: state.tableOrderIds,
                showTablePicker = false
            ), table.id)
        }
    }

    /** Move a table's live cart to a vacant table and free the source table. */
    fun transferTable(from: RestaurantTable, to: RestaurantTable) {
        // The permission check runs before any state is read or changed.
        if (denied(_uiState.value.perms.moveTable)) return
        val targetState = _uiState.value
        val freshTo = targetState.tables.firstOrNull { it.id == to.id }
        // The target must exist in the current state and be AVAILABLE. A move to the same table or
        // to an unknown table is rejected.
        if (from.id == to.id || freshTo?.status != TableStatus.AVAILABLE) {
            showSnackBar("Choose a vacant table")
            return
        }
        // Use the latest table state, falling back to the given table.
        val freshFrom = targetState.tables.firstOrNull { it.id == from.id } ?: from
        // The pending order is looked up from the snapshot taken before the update, and the same
        // result is used again after it.
        val pendingOrder = pendingOrderFor(freshFrom, targetState)
        val destinationLabel = "Table ${to.number} (${to.name})"

        _uiState.update { state ->
            val fromIsActive = state.selectedTable?.id == from.id
            // The source cart is the live activeCart only when the source table is selected;
            // otherwise the cached cart is used, or an empty one.
            val cart = if (fromIsActive) state.activeCart else state.tableOrders[from.id] ?: emptyList()
            val orderId = state.tableOrderIds[from.id] ?: pendingOrder?.id
            val updatedTables = state.tables.map { table ->
                when (table.id) {
                    from.id -> table.copy(
                        table.id,
                        table.number,
                        table.name,
                        table.capacity,
                        TableStatus.AVAILABLE,
                        0,
                        null
                    )
                    // The source's occupied minutes are carried over with a minimum of 1. For
                    // example, 0 becomes 1.
                    to.id -> table.copy(
                        status = TableStatus.OCCUPIED,
                        occupiedDurationMinutes = freshFrom.occupiedDurationMinutes.coerceAtLeast(1)
                    )
                    else -> table
                }
            }
            // The selection follows the moved table only if the source table was the one being
            // viewed.
            val updatedSelectedTable = if (fromIsActive) {
                updatedTables.firstOrNull { it.id == to.id }
            } else {
                state.selectedTable
            }
            // The target always gets a tableOrders entry, even an empty cart. It gets a
            // tableOrderIds entry only when an order id was found.
            state.copy(
                tables = updatedTables,
                selectedTable = updatedSelectedTable,
                tableOrders = (state.tableOrders - from.id) + (to.id to cart),
                tableOrderIds = (state.tableOrderIds - from.id)
                    .let { ids -> orderId?.let { ids + (to.id to it) } ?: ids },
                // Point the moved order's source at the new table.
                ordersList = state.ordersList.map { record ->
                    if (record.id == orderId) record.copy(source = destinationLabel) else record
                }
            )
        }
        // These reads happen after the update, so the order is found by its pending id or by the
        // id that is now linked to the target table.
        _uiState.value.ordersList.firstOrNull {
            it.id == pendingOrder?.id || it.id == _uiState.value.tableOrderIds[to.id]
        }?.let { syncedOrder -> pushOrderEverywhere(_uiState.value.savedEmail, syncedOrder) }
        // The full orders list is saved, including the rewritten source.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        showSnackBar("${from.name} moved to ${to.name}")
    }

    /**
     * The newest matching order wins, by createdAt.
     */
    private fun pendingOrderFor(table: RestaurantTable, state: PosUiState): OrderRecord? =
        state.ordersList
            .filter {
                // Only open orders with items count, and only those from the current branch or
                // with a blank branch.
                it.isOpen &&
                    it.itemsList.isNotEmpty() &&
                    (it.branchId.isBlank() || it.branchId == state.branchId)
            }
            .filter { order ->
                order.source.startsWith("Table ${table.number} (") ||
                    order.source.equals(table.name, ignoreCase = true) ||
                    order.source.endsWith("(${table.name})")
            }
            .maxByOrNull { it.createdAt }

    /*
     * Builds and edits the active cart in the UI state and keeps the selected table's saved cart in
     * step with it. It also works out how many units of each item were already sent or returned on the
     * current order. sentAndReturned reads that order's rows and memoizes the tallies in sentCache,
     * and sentUnitsOf, returnableUnitsOf, canUndoReturn and updateCartQuantity all build on those
     * tallies. When a cut would go below the sent units, updateCartQuantity passes it to returnItem
     * instead. holdForCancelApproval parks one cancel action and raises the cancelPending flag.
     */
    // Part of the PosViewModel class: cart building and editing, the sent and returned
    // unit tallies for an order, and the cancel approval hold.
    // Members used here but declared elsewhere in the class:
    //   val _uiState: MutableStateFlow<PosUiState>
    //   private fun licenseBlocks(): Boolean
    //   private fun pendingOrderFor(table: RestaurantTable, state: PosUiState): OrderRecord?
    //   fun returnItem(orderItem: OrderItem, qty: Int)
    //   private fun freeingTableIfIdle(state: PosUiState, tableId: String): PosUiState
    //   fun showSnackBar(msg: String)
    //   private class SentCache

    /** Rebuilds cart lines from order rows, matching menu items by name and keeping
     *  the row's unit price; unknown names become a custom item. */
    private fun cartFromRecords(records: List<OrderItemRecord>, menu: List<MenuItem>): List<OrderItem> =
        records.map { r ->
            val mi = menu.find { it.name.equals(r.name, true) }?.let {
                // The row's price wins only when it is positive and differs from the menu price: a
                // menu price of 5.0 and a row price of 4.5 give a copy at 4.5, while a row price
                // of 0 keeps 5.0. An unmatched name gets an id built from the name's hash, so the
                // same name always gets the same id.
                if (r.unitPrice > 0 && r.unitPrice != it.price) it.copy(price = r.unitPrice) else it
            } ?: MenuItem(
                id = "m_${r.name.hashCode()}", name = r.name, categoryId = "cat_app",
                price = r.unitPrice, description = "Custom ordered item"
            )
            OrderItem(mi, r.quantity, r.notes)
        }

    /** Shows the denial prompt and returns true when blocked. */
    private fun denied(allowed: Boolean): Boolean =
        if (!allowed) { showSnackBar("🔒 You don't have permission for this. Ask the owner or manager."); true } else false

    /** An order already sent: one being edited, or one with sent units. */
    private fun isSentOrder(state: PosUiState): Boolean =
        state.activeEditingOrderId != null || sentUnits(state).isNotEmpty()

    /** Applies the active item discount (percent) to an item's price, rounded to
     *  three decimals. The discount key is the id before any "::" suffix. */
    private fun discounted(item: MenuItem): MenuItem {
        // Variant ids share the base id's discount, and an item with no discount entry is returned
        // unchanged.
        val pct = _uiState.value.activeItemDiscounts[item.id.substringBefore("::")] ?: return item
        // For example, a price of 9.99 with 33 percent off gives 6.6933, then 6693.3 after
        // multiplying by 1000, which rounds to 6693 and ends as 6.693.
        return item.copy(price = ItemDiscount.priceAfter(item.price, pct))
    }

    fun addToCart(itemIn: MenuItem) {
        val item = discounted(itemIn)
        if (licenseBlocks()) return
        // Only an order that was already sent needs the editOrders permission, so a fresh order
        // skips this check.
        if (isSentOrder(_uiState.value) && denied(_uiState.value.perms.editOrders)) return
        // A car delivery is never stored against the selected table.
        val tableRef = _uiState.value.selectedTable?.takeIf { !_uiState.value.isCarDelivery }
        _uiState.update { state ->
            // A new unit goes right after the last positive line of the same item,
            // or at the end of the cart when there is none.
            val at = state.activeCart.indexOfLast {
                // Return lines are skipped. Adding A to the cart [A(2), B(1)] gives [A(2), A(1),
                // B(1)], because each added unit becomes its own line.
                it.menuItem.id == item.id && it.quantity > 0
            }
            val updated = if (at >= 0)
                state.activeCart.toMutableList().apply {
                    add(at + 1, OrderItem(menuItem = item, quantity = 1))
                }
            else state.activeCart + OrderItem(menuItem = item, quantity = 1)
            if (tableRef != null) {
                // The table is re-read from the current list so that selectedTable is not left
                // stale.
                val freshTable = state.tables.find { it.id == tableRef.id } ?: tableRef
                val newMap = state.tableOrders.toMutableMap().apply { put(tableRef.id, updated) }
                state.copy(tables = state.tables, selectedTable = freshTable,
                    tableOrders = newMap, activeCart = updated)
            } else state.copy(activeCart = updated)
        }
    }

    /** Sent-unit and saved-return tallies (lowercased name → units) for the current
     *  order, memoized on their inputs. */
    private fun sentUnits(state: PosUiState): Map<String, Int> = sentAndReturned(state).first
    private fun savedReturns(state: PosUiState): Map<String, Int> = sentAndReturned(state).second

    private fun sentAndReturned(state: PosUiState): Pair<Map<String, Int>, Map<String, Int>> {
        // The order being edited comes first; otherwise the table's own order id is used.
        val tableOrder = state.activeEditingOrderId
            ?: state.selectedTable?.id?.let { state.tableOrderIds[it] }

        val hit = sentCache
        // The orders list is compared by reference, so any new list instance forces a new count.
        if (hit != null && hit.orders === state.ordersList &&
            hit.editingId == state.activeEditingOrderId &&
            hit.tableId == state.selectedTable?.id &&
            hit.orderId == tableOrder &&
            hit.branchId == state.branchId) return hit.result

        val ref = state.ordersList.find { it.id == tableOrder }
            ?: state.selectedTable?.let { pendingOrderFor(it, state) }
        val rows = ref?.itemsList ?: emptyList()
        // With rows Soup 2, soup 1 and Soup -1, the result is sent {soup: 3} and saved {soup: 1}.
        val sent = rows.filter { it.quantity > 0 }
            .groupBy { it.name.lowercase(Locale.ROOT) }
            .mapValues { (_, r) -> r.sumOf { it.quantity } }
        val saved = rows.filter { it.quantity < 0 }
            .groupBy { it.name.lowercase(Locale.ROOT) }
            .mapValues { (_, r) -> -r.sumOf { it.quantity } }
        val result = sent to saved
        sentCache = SentCache(state.ordersList, state.activeEditingOrderId,
            state.selectedTable?.id, tableOrder, state.branchId, result)
        return result
    }

    /** Units of one cart line that were already sent. Earlier lines of the same
     *  item take the sent units first. */
    fun sentUnitsOf(item: OrderItem): Int {
        val state = _uiState.value
        // Return lines and empty lines never hold sent units.
        if (item.quantity <= 0) return 0
        val key = item.menuItem.name.lowercase(Locale.ROOT)
        var baseSent = sentUnits(state)[key] ?: 0
        if (baseSent <= 0) return 0
        // Matching lines take sent units in cart order, each up to its own quantity. With 3 units
        // sent and lines A(2) then A(2), the first line gets 2 and the second gets 1.
        for (cl in state.activeCart) {
            if (cl.quantity <= 0 || !cl.menuItem.name.equals(item.menuItem.name, true)) continue
            val c = minOf(cl.quantity, baseSent)
            if (cl.uid == item.uid) return c
            baseSent -= c
        }
        return 0
    }

    /** Sent units of a line that may still be returned, less the units of an
     *  existing return line for the same item. */
    fun returnableUnitsOf(item: OrderItem): Int {
        val state = _uiState.value
        // Only the first return line for the same menu id is counted.
        val explicit = state.activeCart.find { it.menuItem.id == item.menuItem.id && it.quantity < 0 }
            ?.let { -it.quantity } ?: 0
        val sentTotal = sentUnits(state)[item.menuItem.name.lowercase(Locale.ROOT)] ?: 0
        val remaining = sentTotal - explicit
        // With 3 units sent, a -1 return line and 2 sent units on this line, the remaining count
        // is 2 and the result is min(2, 2), which is 2.
        return minOf(sentUnitsOf(item), remaining).coerceAtLeast(0)
    }

    /** True when a return line holds more units than the saved returns for its item. */
    fun canUndoReturn(item: OrderItem): Boolean {
        val state = _uiState.value
        if (item.quantity >= 0) return false
        // With 1 saved return, a line of -2 gives true and a line of -1 gives false.
        return -item.quantity > (savedReturns(state)[item.menuItem.name.lowercase(Locale.ROOT)] ?: 0)
    }

    /**
     * Writes the new cart to the table's saved carts as well, then lets freeingTableIfIdle clear
     * the table when it is idle.
     */
    private fun withCart(state: PosUiState, newCart: List<OrderItem>): PosUiState {
        val table = state.selectedTable
        return if (table != null) {
            val newMap = state.tableOrders.toMutableMap().apply { put(table.id, newCart) }
            freeingTableIfIdle(state.copy(tableOrders = newMap, activeCart = newCart), table.id)
        } else state.copy(activeCart = newCart)
    }

    fun updateCartQuantity(orderItem: OrderItem, delta: Int) {
        // Reducing a line below its sent units becomes a return, not a removal.
        if (orderItem.quantity > 0 && delta < 0 && orderItem.quantity + delta < sentUnitsOf(orderItem)) {
            returnItem(orderItem, -delta)
            return
        }
        _uiState.update { state ->
            val isNeg = orderItem.quantity < 0
            val newQty = orderItem.quantity + delta
            // A line that reaches 0 or crosses its sign is removed.
            val newCart = if (newQty == 0 || (!isNeg && newQty < 0) || (isNeg && newQty > 0))
                state.activeCart.filterNot { isSameLine(orderItem, it) }
            else state.activeCart.map { if (isSameLine(orderItem, it)) it.copy(quantity = newQty) else it }

            withCart(state, newCart)
        }
    }

    /** Sets a line to [newQty] units (updateCartQuantity takes the change). */
    fun updateItemQty(item: OrderItem, newQty: Int) = updateCartQuantity(item, newQty - item.quantity)

    /**
     * Lines are matched by uid rather than by menu item, so split lines of the same item are
     * edited separately.
     */
    private fun isSameLine(a: OrderItem, b: OrderItem) = b.uid == a.uid

    /** Holds [action] for manager approval when a waiter cancels and the approval
     *  is not switched off. Returns true if the action was held. */
    private fun holdForCancelApproval(action: () -> Unit): Boolean {
        val s = _uiState.value
        // Nothing is held when the cancel is already approved, when approval is switched off by
        // "waitercancel", when the staff role is not Waiter, or when there is no active member.
        if (cancelApproved || s.pinOff.contains("waitercancel") || s.activeStaff.role != "Waiter" || s.activeMember == null) return false
        pendingCancel = action
        _uiState.update { it.copy(cancelPending = true) }
        return true
    }

    /*
     * Runs the point-of-sale cart and table workflow on a single `_uiState` flow, which each action
     * replaces by copying the whole state inside `update`. Actions on lines that were already sent are
     * gated by `denied` and `holdForCancelApproval`. A held action is stored in `pendingCancel` and is
     * replayed by `approveCancel` once a manager-level PIN is accepted. Clearing or setting aside a
     * bill moves its lines into table orders or parked bills. The freeing helpers then return idle
     * occupied tables to available.
     */

    /** Accepts [pin] if it is the device PIN, the branch PIN on a branch device,
     *  or the PIN of a manager of this branch (or of no branch). On success the
     *  waiting cancel action runs with approval. */
    fun approveCancel(pin: String): Boolean {
        // The state is read once, so every PIN check in this call uses the same branch and staff
        // list.
        val state = _uiState.value
        val entered = pin.trim()
        if (entered.isEmpty()) return false
        // A manager whose branchId is blank is accepted on any branch.
        val authorized = entered == state.savedPin ||
            (state.isBranchDevice && state.currentBranch?.pin == entered) ||
            state.staffMembers.any { member ->
                member.role == StaffRole.MANAGER && member.pin == entered &&
                    (member.branchId == state.branchId || member.branchId.isBlank())
            }
        if (!authorized) return false
        // The action is taken and `pendingCancel` is cleared before it runs, so the held action
        // runs once only, even if it triggers another approval prompt.
        val action = pendingCancel
        pendingCancel = null
        _uiState.update { it.copy(cancelPending = false) }
        cancelApproved = true
        // `cancelApproved` is true only for the length of the replayed call, and `finally` resets
        // it even if the action throws.
        try {
            action?.invoke()
        } finally {
            cancelApproved = false
        }
        return true
    }

    fun dismissCancelApproval() {
        pendingCancel = null
        _uiState.update { it.copy(cancelPending = false) }
    }

    /** Remove a line. Lines already sent need the returnItems permission and
     *  manager approval before they can be removed. */
    fun removeFromCart(orderItem: OrderItem) {
        // A line with quantity 0 or below, such as a refund row, or a line with nothing sent skips
        // both checks and is removed at once.
        if (orderItem.quantity > 0 && sentUnitsOf(orderItem) > 0 &&
            denied(_uiState.value.perms.returnItems)) return
        // When approval is needed, the lambda re-enters this method later, and the same checks run
        // again.
        if (orderItem.quantity > 0 && sentUnitsOf(orderItem) > 0 &&
            holdForCancelApproval { removeFromCart(orderItem) }) return
        _uiState.update { st ->
            val newCart = st.activeCart.filter { it.uid != orderItem.uid }
            withCart(st, newCart)
        }
    }

    fun removeItem(item: OrderItem) = removeFromCart(item)

    /** Return up to [qty] units of an already-sent cart line. The returned
     *  units go into one negative refund row per menu item, capped by what was
     *  sent. Needs the returnItems permission and manager approval. */
    fun returnItem(orderItem: OrderItem, qty: Int) {
        if (denied(_uiState.value.perms.returnItems) ||
            holdForCancelApproval { returnItem(orderItem, qty) }) return
        _uiState.update { st ->
            val line = st.activeCart.find { it.uid == orderItem.uid && it.quantity > 0 } ?: return@update st
            val sent = sentUnitsOf(line)
            // Match by menu item, not line uid, so all returns of one item
            // merge into a single refund row.
            val ret = st.activeCart.firstOrNull { it.menuItem.id == line.menuItem.id && it.quantity < 0 }
            val returned = if (ret != null) -ret.quantity else 0
            val allSent = sentUnits(st)[line.menuItem.name.lowercase()] ?: 0
            // For example, with 3 units sent, 1 already returned, 3 sent in total under the
            // lowercase name, and qty 5, take = min(5, min(3, 3 − 1)) = 2, so the refund row
            // becomes −3.
            val take = minOf(qty, minOf(sent, allSent - returned))
            if (take <= 0) return@update st
            // The existing refund row's uid is reused so the merged row keeps its identity. A new
            // uid is only drawn for an item's first return.
            val negative = OrderItem(line.menuItem, -(returned + take), uid = ret?.uid ?: OrderItem.nextUid())
            // The old refund row is dropped from its position. The new one is placed directly
            // after the source line, whose quantity is set to the sent count.
            val without = st.activeCart.filter { it.uid != ret?.uid }
            val withRet = buildList {
                for (it in without) {
                    if (it.uid == line.uid) { add(it.copy(quantity = sent)); add(negative) } else add(it)
                }
            }
            withCart(st, withRet)
        }
        showSnackBar("${orderItem.menuItem.name} returned")
    }

    /** Empty cart, no held table order and no pending order: turn an occupied
     *  table back to available and select the freed table. */
    private fun freeingTableIfIdle(state: PosUiState, tableId: String): PosUiState {
        // Any failed condition returns the input state unchanged: table missing, not occupied,
        // cart non-empty, a held order id, or a pending order.
        val idle = state.tables.firstOrNull { it.id == tableId }
        if (idle == null || idle.status != TableStatus.OCCUPIED || state.activeCart.isNotEmpty() ||
            state.tableOrderIds[tableId] != null || pendingOrderFor(idle, state) != null) return state
        val freed = state.tables.map {
            if (it.id == tableId) {
                it.copy(status = TableStatus.AVAILABLE, guestCount = 0, activeOrderId = null)
            } else it
        }
        // The selected table is replaced by the freed copy so the selection shows the new status.
        // When the table is not found, the old selection is kept.
        return state.copy(tables = freed,
            selectedTable = freed.find { it.id == tableId } ?: state.selectedTable)
    }

    /** Like [freeingTableIfIdle] but frees the table even while the cart still
     *  has lines, and leaves the selected table as it is. */
    private fun freeingTableIfIdleKeepingCart(state: PosUiState, tableId: String): PosUiState {
        // This applies the same idle checks as `freeingTableIfIdle`, except for the cart check.
        val idle = state.tables.firstOrNull { it.id == tableId }
        if (idle == null || idle.status != TableStatus.OCCUPIED ||
            state.tableOrderIds[tableId] != null ||
            pendingOrderFor(idle, state) != null) return state
        val freed = state.tables.map {
            if (it.id == tableId) {
                it.copy(status = TableStatus.AVAILABLE, guestCount = 0, activeOrderId = null)
            } else it
        }
        return state.copy(tables = freed)
    }

    fun clearActiveCart() {
        // The table id is captured before `update`, because the copy below clears the selection.
        val supersededAttemptTableId = _uiState.value.selectedTable?.id
        reportQrChanges(supersededAttemptTableId, emptyList())
        _uiState.update { state ->
            var cleared = state.copy(
                activeCart = emptyList(),
                activeEditingOrderId = null,
                isCarDelivery = false,
                carNumber = "",
                carMobile = "",
                discountAmount = 0.0,
                discountPercentage = 0.0,
                selectedCustomerId = null,
            )
            // The selected table's queued lines are emptied first, so that `freeingTableIfIdle`
            // can treat it as idle.
            if (supersededAttemptTableId != null) {
                val queued = state.tableOrders.toMutableMap()
                queued[supersededAttemptTableId] = emptyList()
                cleared = freeingTableIfIdle(
                    cleared.copy(tableOrders = queued),
                    supersededAttemptTableId
                )
            }
            // The selection is cleared before the sweep, because the cart is already empty at this
            // point.
            cleared = cleared.copy(selectedTable = null)
            // Free every occupied table that has no held order left.
            cleared.tables.filter { it.status == TableStatus.OCCUPIED }.forEach { table ->
                val held = cleared.tableOrders[table.id]
                // A table is only considered for freeing when it has no queued lines, or when its
                // entry is absent.
                if (held.isNullOrEmpty()) {
                    cleared = freeingTableIfIdle(cleared, table.id)
                }
            }
            // `freeingTableIfIdle` selects each table it frees, so the selection is cleared again
            // at the end.
            cleared.copy(selectedTable = null)
        }
        showSnackBar("Bill cleared")
    }

    /** Set the current bill aside and start a fresh one. A table bill stays
     *  with its table; a bill without a table is parked. */
    fun nextBill() {
        val state = _uiState.value
        // A bill counts as empty only when it has no lines, no table and no order being edited. In
        // that case, nothing is set aside.
        if (state.activeCart.isEmpty() && state.selectedTable == null &&
            state.activeEditingOrderId == null) {
            showSnackBar("This bill is empty already")
            return
        }
        _uiState.update { before -> withBillAside(before) }
        val parked = _uiState.value.pendingBillCount
        showSnackBar(if (parked > 0) "New bill ready · $parked pending" else "New bill ready")
    }

    /** Moves the active bill out of the way: a table's lines go to its table
     *  order, a bill without a table is parked, and a fresh bill is left. */
    private fun withBillAside(state: PosUiState): PosUiState {
        val held = state.selectedTable
        var parked = state.parkedBills
        if (held == null && state.activeCart.isNotEmpty()) {
            // The parked id comes from `System.nanoTime()`. The last argument records the
            // wall-clock time at which the bill was parked.
            parked = parked + ParkedBill("PK-${System.nanoTime()}",
                state.activeCart, state.activeEditingOrderId,
                state.isCarDelivery, state.carNumber,
                state.carMobile, state.discountAmount,
                state.discountPercentage,
                state.selectedCustomerId,
                System.currentTimeMillis())
        }
        var next = state.copy(
            selectedTable = null,
            tableOrders = if (held != null && state.activeCart.isNotEmpty()) {
                // The table's lines replace any lines already stored for that table, rather than
                // being added to them.
                state.tableOrders + (held.id to state.activeCart)
            } else state.tableOrders,
            activeCart = emptyList(),
            activeEditingOrderId = null,
            isCarDelivery = false,
            carNumber = "", carMobile = "",
            discountAmount = 0.0, discountPercentage = 0.0,
            selectedCustomerId = null,
            parkedBills = parked,
        )
        // A table selected with an empty cart is released here, if it is idle. This is checked
        // against `next`, where the cart is already empty.
        if (held != null && state.activeCart.isEmpty()) {
            next = freeingTableIfIdle(next, held.id)
        }
        return next
    }

    /*
     * Keeps the point-of-sale screen state in a single UI state flow and changes it through copy-based
     * updates, plus three concurrent maps that record table status changes by table id. Parking the
     * current cart comes before resuming a parked bill, opening a pending order or paying one, so the
     * order already in progress is not lost. Paying a pending order reopens its items as an edit
     * session, checks out against it, then may free its dine-in table, record that change in the maps
     * and push it to other users. The remaining methods cycle categories and open or close dialogs
     * after permission and empty-cart checks.
     */

  /**
   * Resume a parked/pending bill. Whatever is on the cart right now is parked first (instead of
   * cleared), then the selected bill is loaded, so neither order is lost.
   */
  public fun resumeParkedBill(id: String) {
    // If the id is not among the parked bills, the lambda returns the state unchanged.
    _uiState.update { s ->
      val bill = s.parkedBills.firstOrNull { it.id == id } ?: return@update s
      val withAside = if (s.activeCart.isNotEmpty()) withBillAside(s) else s
      withAside.copy(
        parkedBills = withAside.parkedBills.filter { it.id != id },
        selectedTable = null,
        activeCart = bill.items,
        discountAmount = bill.discountAmount,
        discountPercentage = bill.discountPercentage,
        activeEditingOrderId = bill.editingOrderId,
        isCarDelivery = bill.isCarDelivery,
        carNumber = bill.carNumber,
        carMobile = bill.carMobile,
        selectedCustomerId = bill.customerId,
      )
    }
  }

  /**
   * Open a pending order record and drop its items into the cart in edit mode. Any in-progress
   * cart is parked aside first.
   */
  public fun openPendingOrder(order: OrderRecord) {
    var s = _uiState.value
    if (s.activeCart.isNotEmpty()) s = withBillAside(s)
    // Stores the parked state before editOrderInPos runs, so that call starts from a state where
    // the earlier cart is already set aside.
    _uiState.value = s
    editOrderInPos(order.id, order.source, cartFromRecords(order.itemsList, s.allMenuItems))
  }

  /**
   * Pay an OPEN pending order straight from the Orders list. The order's items are reopened into
   * an edit session and checkout runs against it; the in-progress cart is parked aside first. A
   * dine-in table with nothing else open on it is freed afterwards.
   */
  public fun payPendingOrder(
    orderId: String,
    mode: PaymentMode,
  ) {
    if (licenseBlocks()) return
    if (denied(_uiState.value.perms.quickPay)) return
    // Only an order that is still open can be paid here; any other id returns silently.
    val order = _uiState.value.ordersList.firstOrNull { it.id == orderId && it.isOpen } ?: return
    var s = _uiState.value
    if (s.activeCart.isNotEmpty()) _uiState.value = withBillAside(s)
    val items = cartFromRecords(order.itemsList, _uiState.value.allMenuItems)
    // Parking has already happened by this point, so an order with no item details still leaves
    // the earlier cart parked.
    if (items.isEmpty()) {
      showSnackBar("This order has no saved item details, so it can't be paid from here.")
      return
    }
    editOrderInPos(order.id, order.source, items)
    _uiState.update { it.copy(activeTab = NavTab.ORDERS) }
    // Read before finalizePayment, so the snackbar shows the total of the reopened order.
    val payAmount = _uiState.value.grandTotal
    finalizePayment(mode, true)
    // A paid dine-in frees its table once no other open order holds it.
    var freedTableId: String? = null
    // The table is found first by a number prefix, then by its name; for example, the source
    // "Table 4 (Patio)" matches table number 4. freedTableId carries the match out of the lambda.
    _uiState.update { cur ->
      val t = cur.myTables.firstOrNull { order.source.startsWith("Table ${it.number} (") }
        ?: cur.myTables.firstOrNull { order.source.endsWith("(${it.name})") || order.source.equals(it.name, true) }
      if (t == null) return@update cur
      val hasMergedSession = !cur.tableOrders[t.id].isNullOrEmpty()
      // The table stays occupied while it still has a merged session or another pending order.
      if (hasMergedSession || pendingOrderFor(t, cur) != null) return@update cur // other open orders still hold it
      val nt = t.id
      freedTableId = nt
      val freedTables = cur.tables.map {
        if (it.id == nt) {
          it.copy(
            status = TableStatus.AVAILABLE,
            guestCount = 0,
            activeOrderId = null,
          )
        } else {
          it
        }
      }
      // Removes the freed table's entry from tableOrderIds, and a selection pointing at it is
      // cleared.
      var tid = cur.tableOrderIds - nt
      var selT = cur.selectedTable
      if (selT?.id == nt) selT = null
      cur.copy(tables = freedTables, tableOrderIds = tid, selectedTable = selT)
    }
    // Record the freed table locally and push its status to all POS users.
    val freedId = freedTableId
    if (freedId != null) {
      val stamp = System.currentTimeMillis()
      lastLocalTableStatus[freedId] = "AVAILABLE"
      localTableChangedAt[freedId] = stamp
      sharedTableStatus[freedId] = "AVAILABLE"
      val email = _uiState.value.savedEmail
      // The local maps are always updated, but the push only happens when an email is saved.
      if (email.isNotBlank()) {
        FirebaseManager.pushTableStatus(email, tableStatusBranchKey(), freedId, "AVAILABLE", stamp)
      }
    }
    // Falls back to the raw order id when there is no daily number.
    val daily = dailyOrderNo(orderId).ifBlank { orderId }
    showSnackBar("✅ #$daily paid (${mode.label}): OMR ${String.format(Locale.ENGLISH, "%.3f", payAmount)}. It is in Reports now.")
  }

  /** Drop a parked bill without opening it. */
  public fun discardParkedBill(id: String) {
    _uiState.update { s -> s.copy(parkedBills = s.parkedBills.filter { it.id != id }) }
    showSnackBar("Pending bill removed")
  }

  /**
   * Step to the previous (delta -1) or next (+1) category, wrapping around. "All" (null) comes
   * first, then the categories in order.
   */
  public fun stepCategory(delta: Int) {
    val s = _uiState.value
    val chain = buildList {
      add(null)
      s.categories.mapTo(this) { it.id }
    }
    // With no categories the chain is just [null], so there is nothing to step to.
    if (chain.size < 2) return
    val cur = (if (s.selectedCategoryId == "cat_all") null else s.selectedCategoryId).let {
      chain.indexOf(it)
    }.coerceAtLeast(0)
    // Adding the chain size keeps the sum non-negative for delta -1. For example, with chain
    // [null, a, b], stepping -1 from All gives (0-1+3)%3 = 2, which is b, and stepping +1 from b
    // gives 0, which is All.
    val next = (cur + delta + chain.size) % chain.size
    selectCategory(chain[next])
  }

  /** Open the discount entry dialog for the whole bill. */
  public fun openDiscountDialog() {
    if (!_uiState.value.perms.discount) {
      showSnackBar("Your role does not have access to this action.")
      return
    }
    if (_uiState.value.activeCart.isEmpty()) {
      showSnackBar("Active cart is empty")
      return
    }
    _uiState.update { it.copy(isDiscountDialogOpen = true) }
  }

  public fun closeDiscountDialog() {
    _uiState.update { it.copy(isDiscountDialogOpen = false) }
  }

  /** Apply a discount — fixed OMR (pct=0) or percentage-based (pct>0) — and close the dialog. */
  public fun applyDiscount(amount: Double, percentage: Double) {
    _uiState.update { it.copy(discountAmount = amount, discountPercentage = percentage, isDiscountDialogOpen = false) }
    // Locale.ENGLISH keeps a dot as the decimal separator; for example, 1.5 formats as "OMR
    // 1.500".
    val desc = if (percentage > 0) "${percentage}%" else "OMR ${String.format(Locale.ENGLISH, "%.3f", amount)}"
    showSnackBar("Discount ($desc) applied successfully!")
  }

  /** Open the Split Bill dialog for a quick equal split. */
  public fun openSplitBillDialog() {
    if (!_uiState.value.perms.splitBill) {
      showSnackBar("Your role does not have access to this action.")
      return
    }
    if (_uiState.value.activeCart.isEmpty()) {
      showSnackBar("No items to split!")
      return
    }
    _uiState.update { it.copy(isSplitBillDialogOpen = true) }
  }

  public fun closeSplitBillDialog() {
    _uiState.update { it.copy(isSplitBillDialogOpen = false) }
  }

  /** Open the hold-order dialog. */
  public fun openHoldOrderDialog() {
    if (denied(_uiState.value.perms.holdOrder)) return
    _uiState.update { it.copy(isHoldOrderDialogOpen = true) }
  }

    /*
     * Keeps point-of-sale UI state for parking and resuming table orders, and for backing up each
     * device's printer list next to other devices' backups. Holding moves a table's cart into the held
     * list and frees the table, while resuming puts the items back on a table and marks it occupied.
     * Printer backups form one JSON object keyed by device key. applyPrinterBackup restores this
     * device's printers only while the local list is empty and unedited, and otherwise pushes local
     * changes. savePrinters sets printersEditedHere, so later remote data can no longer replace local
     * printers.
     */

    fun closeHoldOrderDialog() { _uiState.update { it.copy(isHoldOrderDialogOpen = false) } }

    fun holdCurrentOrder() {
        val state = _uiState.value
        val selectedTable = state.selectedTable
        if (selectedTable != null && state.activeCart.isNotEmpty()) {
            val heldOrder = HeldOrder("HOLD-" + System.currentTimeMillis(), selectedTable.number, selectedTable.name, state.activeCart, SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date()), state.subtotal, state.grandTotal)
            _uiState.update {
                // Dropping the table's order and resetting it to AVAILABLE with zero guests frees
                // it; selectedTable is re-read from the new list so it carries that status.
                val newTableOrders = it.tableOrders.toMutableMap(); newTableOrders.remove(selectedTable.id)
                val newTables = it.tables.map { t -> if (t.id == selectedTable.id) t.copy(status = TableStatus.AVAILABLE, guestCount = 0) else t }
                it.copy(tables = newTables, selectedTable = newTables.find { t -> t.id == selectedTable.id }, tableOrders = newTableOrders, activeCart = emptyList(), heldOrders = it.heldOrders + heldOrder)
            }
            showSnackBar("Order for ${selectedTable.name} held successfully")
        } else { showSnackBar("No active order to hold") }
    }

    fun resumeHeldOrder(heldOrder: HeldOrder) {
        _uiState.update {
            // Prefer the table with the held order's number, then the selected table
            val targetTable = it.tables.firstOrNull { t -> t.number == heldOrder.tableNumber } ?: it.selectedTable
            // With no matching number and no selected table, the order lands on table id "t1".
            val targetId = targetTable?.id ?: "t1"
            val newTableOrders = it.tableOrders.toMutableMap(); newTableOrders[targetId] = heldOrder.items
            val currentTables = it.tables.map { t -> if (t.id == targetId) t.copy(status = TableStatus.OCCUPIED, guestCount = 1) else t }
            it.copy(tables = currentTables, selectedTable = currentTables.find { t -> t.id == targetId }, tableOrders = newTableOrders, activeCart = heldOrder.items, heldOrders = it.heldOrders.filter { ho -> ho.id != heldOrder.id }, isHoldOrderDialogOpen = false)
        }
        showSnackBar("Resumed order for Table ${heldOrder.tableNumber}")
    }

    /**
     * Name falls back from the platform hook to the COMPUTERNAME variable, then to "POS PC".
     */
    private fun getThisDeviceName(): String = PlatformHooks.deviceName ?: System.getenv("COMPUTERNAME") ?: "POS PC"
    /**
     * For example, a name of " Front Desk " gives the key "pc:front desk".
     */
    private fun getThisDeviceKey(): String = PlatformHooks.deviceKey ?: ("pc:" + getThisDeviceName().trim().lowercase())

    private fun encodePrinterBackups(s: PosUiState): String {
        val all = JSONObject(); remotePrinterBackups.forEach { (k, v) -> all.put(k, v) }
        // Other devices' entries are copied first, so this device's entry replaces any older copy
        // under its own key.
        if (s.printersList.isNotEmpty() || printersEditedHere) all.put(getThisDeviceKey(), JSONObject().put("name", getThisDeviceName()).put("printers", SettingsCodec.encodePrinters(s.printersList)))
        return all.toString()
    }

    private fun applyPrinterBackup(remote: Map<String, String>) {
        remotePrinterBackups = try {
            // A missing or blank field parses as an empty object, and any parse failure leaves an
            // empty map.
            val all = JSONObject(remote["devicePrinters"].orEmpty().ifBlank { "{}" })
            all.keys().asSequence().mapNotNull { k -> all.optJSONObject(k)?.let { k to it } }.toMap()
        } catch (e: Exception) { emptyMap() }
        // Falls back to a case-insensitive name match, so a device whose key changed can still
        // find its backup.
        val mine = remotePrinterBackups[getThisDeviceKey()] ?: remotePrinterBackups.values.firstOrNull { it.optString("name").equals(getThisDeviceName(), true) }
        val currentPrinters = _uiState.value.printersList
        if (currentPrinters.isEmpty() && !printersEditedHere) {
            val restored = SettingsCodec.decodePrinters(mine?.optString("printers"))
            if (restored.isNotEmpty()) {
                _uiState.update { it.copy(printersList = restored) }
                LocalStore.updateConfig(mapOf("printers" to SettingsCodec.encodePrinters(restored)))
                checkAllPrintersStatus { _, _ -> }
                showSnackBar("✅ Your printers are connected again.")
            }
        } else if (currentPrinters.isNotEmpty()) {
            val currentEncoded = SettingsCodec.encodePrinters(currentPrinters)
            // Pushes only when the stored copy differs from the current encoding, which avoids a
            // sync on every read.
            if (remotePrinterBackups[getThisDeviceKey()]?.optString("printers") != currentEncoded) syncSettingsToCloud()
        }
    }

    private fun startPrinterWatch() {
        if (printerWatchStarted) return
        printerWatchStarted = true
        // Checks printer status every 30 seconds, skipping the check while no printers exist.
        viewModelScope.launch { while (true) { if (_uiState.value.printersList.isNotEmpty()) checkAllPrintersStatus { _, _ -> }; delay(30_000) } }
        // Every 30 minutes on the IO dispatcher, printers whose maintain call returns false are
        // logged by name; exceptions are swallowed so the loop keeps running.
        viewModelScope.launch(Dispatchers.IO) { while (true) { delay(30 * 60 * 1000L); try { val silent = _uiState.value.printersList.filter { !PrinterUtils.maintain(it.address) }; if (silent.isNotEmpty()) HealthLog.error("Printer reset: no answer from " + silent.joinToString { it.name }) } catch (e: Exception) { /* retried on the next round */ } } }
    }

    private fun savePrinters() { printersEditedHere = true; publishPictureStyles(); LocalStore.updateConfig(mapOf("printers" to SettingsCodec.encodePrinters(_uiState.value.printersList))); syncSettingsToCloud() }
    /**
     * The printer is appended and saved before its status is refreshed.
     */
    fun addPrinter(printer: PrinterConfig) { _uiState.update { it.copy(printersList = it.printersList + printer) }; savePrinters(); refreshPrinterStatus(printer.id) }

    /*
     * Keeps the printer list and orders in a shared UI state flow. It also checks whether printers are
     * reachable and builds a device health report for Firebase. Printer edits go through
     * `_uiState.update` and then call `savePrinters`. Status checks run on the IO dispatcher and write
     * the online flag back into the entry with the same id, re-reading the latest state. The
     * health report and order ids are built from a snapshot of the current state.
     */

    // Hand the print module a lookup that resolves a printer address to its
    // picture style, defaulting to "Bands".
    private fun publishPictureStyles() {
        // The lambda reads `_uiState.value` each time it is called, so later printer edits are
        // seen without publishing it again.
        PrinterUtils.setStyleLookup { addr ->
            _uiState.value.printersList.firstOrNull { it.address == addr }?.pictureStyle ?: "Bands"
        }
    }

    fun updatePrinter(updatedPrinter: PrinterConfig) {
        // Only the entry with a matching id is replaced. If no id matches, the list stays the same
        // but is still saved, and the status refresh returns early.
        _uiState.update { s -> s.copy(printersList = s.printersList.map { if (it.id == updatedPrinter.id) updatedPrinter else it }) }
        savePrinters()
        // This must run after the update so the refresh reads the new address, port and connection
        // type.
        refreshPrinterStatus(updatedPrinter.id)
    }

    fun removePrinter(printerId: String) {
        _uiState.update { s -> s.copy(printersList = s.printersList.filter { it.id != printerId }) }
        savePrinters()
    }

    fun updatePrintersList(newList: List<PrinterConfig>) {
        _uiState.update { it.copy(printersList = newList) }
        savePrinters()
    }

    // Re-check one printer's reachability and store the result.
    private fun refreshPrinterStatus(printerId: String) {
        // A printer removed before this call ends the refresh here without starting any work.
        val p = _uiState.value.printersList.firstOrNull { it.id == printerId } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // USB printers are counted as online without a network check.
            val online = p.connectionType == "usb" ||
                PrinterUtils.checkPrinterOnlineStatus(p.address)
            // The result is mapped onto the latest state by id, so a printer removed during the
            // check is not added back.
            _uiState.update { s -> s.copy(printersList = s.printersList.map { pr ->
                if (pr.id == printerId) pr.copy(isOnline = online) else pr
            }) }
        }
    }

    // Check all printers with per-printer feedback: each one is pinged
    // individually, the results are stored in printersList and the counts
    // are reported to the UI via [onDone].
    fun checkAllPrintersStatus(onDone: (online: Int, total: Int) -> Unit) {
        // The list is captured before launching. Printers added later are not checked, and `total`
        // is the size of this snapshot.
        val list = _uiState.value.printersList
        viewModelScope.launch(Dispatchers.IO) {
            var online = 0
            // Printers are checked one after another, and each result is stored as soon as it
            // arrives, so the UI updates printer by printer.
            list.forEach { p ->
                val ok = p.connectionType == "usb" ||
                    PrinterUtils.checkPrinterOnlineStatus(p.address)
                if (ok) online++
                _uiState.update { s -> s.copy(printersList = s.printersList.map { pr ->
                    if (pr.id == p.id) pr.copy(isOnline = ok) else pr
                }) }
            }
            // The callback runs on the IO dispatcher, not on the main thread.
            onDone(online, list.size)
        }
    }

    /** Sends [p] a test page on a worker thread. The outcome comes later as a snackbar, so the
     *  result now is null (still checking). */
    fun TestPrint(p: PrinterConfig): String? {
        Thread {
            val ok = PrinterUtils.sendPrintData(p.address, PrinterUtils.generateTestPageText(p.name, p.address, p.assignedStation))
            showSnackBar(if (ok) "🖨️ Test page sent to ${p.name} (${p.address})!" else "❌ No printer answers at ${p.address}.")
            refreshPrinterStatus(p.id)
        }.start()
        return null
    }

    /** Puts this PC on the printer's network ([hostSubnet].x) on a worker thread (Windows asks for
     *  administrator rights); the outcome comes as a snackbar. */
    fun addWindowsRoute(hostSubnet: String?, p: PrinterConfig): String? {
        Thread {
            val err = com.zennero.app.data.PrinterNetwork.connectToPrinterNetwork(p.address.substringBefore(':'))
            showSnackBar(if (err != null) "❌ $err" else "🟢 This PC joined $hostSubnet.x for ${p.name}.")
            refreshPrinterStatus(p.id)
        }.start()
        return "Adding this PC to $hostSubnet.x…"
    }

    /** Logs a printer event in the send log (Settings). */
    fun InstantBillLogger(orderId: String?, event: String, target: String, channel: String, detail: String) =
        com.zennero.app.data.SendLog.add(channel, listOfNotNull(orderId, event, target).joinToString(" · "), true, detail)

    // Daily order number for orderId, computed from the ids of all stored orders.
    private fun dailyOrderNo(orderId: String): String {
        // The ids are passed in the order `ordersList` holds them.
        val oldestFirst = _uiState.value.ordersList.map { it.id }
        return com.zennero.app.model.dailyOrderNo(orderId, oldestFirst)
    }

    // Build the health report on the IO dispatcher and publish it to Firebase;
    // failures are logged.
    private suspend fun reportDeviceHealth(email: String) {
        try {
            // Building the report pings every printer, so it runs off the caller's thread. An
            // exception from the build or the push is logged, not rethrown.
            val h = withContext(Dispatchers.IO) { buildHealthJson() }
            FirebaseManager.pushDeviceHealth(email, h)
        } catch (e: Exception) {
            HealthLog.error("Health report failed: ${e.message}")
        }
    }

    // Builds the structured health report: OS, memory, branch, printer status,
    // app version, plus a list of issues.
    private fun buildHealthJson(): JSONObject {
        val s = _uiState.value
        val isAndroid = (System.getProperty("java.vm.name") ?: "").contains("Dalvik", true) ||
                (System.getProperty("java.vendor") ?: "").contains("Android", true)
        // Falls back from the platform hook to the COMPUTERNAME variable, then the local host
        // name, then "Unknown".
        val devName = PlatformHooks.deviceName ?: System.getenv("COMPUTERNAME")
            ?: (try { InetAddress.getLocalHost().hostName } catch (e: Exception) { null }) ?: "Unknown"
        val rt = Runtime.getRuntime()
        // For example, a maxMemory of 268435456 bytes gives 256 MB, which adds the low-memory
        // issue.
        val memMb = (rt.maxMemory() / (1024 * 1024)).toInt()
        val issues = org.json.JSONArray()
        val printersArr = org.json.JSONArray()
        var online = 0
        s.printersList.forEach { pr ->
            val ok = try { PrinterUtils.checkPrinterOnlineStatus(pr.address) } catch (e: Exception) { false }
            if (ok) online++ else issues.put("Printer \"${pr.name}\" is not reachable")
            printersArr.put(JSONObject().put("name", pr.name).put("online", ok).put("station", pr.assignedStation))
        }
        if (s.printersList.isEmpty()) issues.put("No printer is set up")
        if (s.licenseChecked && !s.licenseActive) issues.put("Subscription is switched off - billing is blocked")
        // The range starts at 1, so an expiry of 0 never counts as ended.
        if (s.licenseChecked && s.licenseActive && s.licenseExpiresAt in 1..System.currentTimeMillis())
            issues.put("Subscription has ended - billing is blocked")
        // A value of 0 is outside the range and adds no issue.
        if (memMb in 1..300) issues.put("Very little memory for the app (${memMb} MB)")
        // Report a clock skew of more than three minutes as an issue.
        DeviceLocation.clockOffsetMs?.let { off ->
            if (kotlin.math.abs(off) > 3 * 60_000L) {
                val mins = kotlin.math.abs(off) / 60_000L
                // For example, an offset of -8,100,000 ms is 135 minutes, which becomes "2 h
                // ahead" through integer division. A positive offset is reported as behind.
                val span = if (mins >= 120) "${mins / 60} h" else "${mins} min"
                issues.put("Device clock is $span ${if (off > 0) "behind" else "ahead"} - bill times are wrong")
            }
        }
        val crash = HealthLog.lastCrash()
        val json = JSONObject()
            .put("type", if (isAndroid) "android" else "pc")
            .put("name", devName)
            .put("os", "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}".trim())
            .put("version", "1.0.142")
            .put("branch", s.branchName)
            .put("role", if (!s.isBranchDevice) "owner" else "branch")
            .put("memoryMb", memMb)
            .put("cpus", rt.availableProcessors())
            .put("printersTotal", s.printersList.size)
            .put("printersOnline", online)
            .put("printers", printersArr)
            .put("issues", issues)
            .put("errors", HealthLog.recent())
            .put("location", DeviceLocation.toHealthJson())
        // The crash pair's first value is stored as the time and its second as the text. The keys
        // are omitted when there is no crash.
        crash?.let { json.put("lastCrashAt", it.first).put("lastCrash", it.second) }
        return json
    }

    private fun nextOrderId(): String {
        // The id has one-second resolution. If the base id is taken, a suffix is added: with the
        // base and "-2" both taken, the result ends in "-3".
        val base = "#ORD-" + SimpleDateFormat("yyMMdd-HHmmss", Locale.ENGLISH).format(Date())
        val taken = _uiState.value.ordersList.map { it.id }.toSet()
        if (base !in taken) return base
        var n = 2
        while ("$base-$n" in taken) n++
        return "$base-$n"
    }

    /*
     * Sends a cart's bill and kitchen tickets to network printers from one snapshot of the UI state,
     * taken on the calling thread. Before printing, it works out which units the kitchen has not yet
     * had, using per-name counts of units already sent and returns already saved. A background thread
     * then loops over the staff member's printers: the main cash printer gets the bill and can open
     * the drawer, and each printer gets the items its category routing takes. Phone-kitchen outcomes
     * are recorded per order id, and on a phone an unprinted bill can fall back to a print app.
     */
    /**
     * Printing uses only values copied from the UI state before the thread starts, so edits made while
     * printing do not change what prints.
     */

    // Whether this printer's category routing takes the item.
    private fun makesItem(state: PosUiState, printer: PrinterConfig, item: OrderItem): Boolean =
        kotPrinterWants(
            printer = printer,
            allPrinters = state.printersList,
            category = state.categories.firstOrNull { it.id == item.menuItem.categoryId }?.name,
            subCategory = item.menuItem.subCategory
        )

    /**
     * Prints the bill (if asked), the kitchen ticket (if asked) and optionally opens the cash drawer.
     * The printing runs on a background thread.
     */
    fun printKotAndCashierCopy(
        printInvoice: Boolean = true,
        printKot: Boolean = true,
        orderIdOverride: String? = null,
        openDrawer: Boolean = false,
        billViaAppIfNoPrinter: Boolean = false
    ) {
        // Returns before any state is read, so a blocked call neither prints nor creates an order
        // id.
        if (licenseBlocks()) return
        val state = _uiState.value
        val currentCart = state.activeCart
        if (currentCart.isEmpty()) {
            showSnackBar("Cannot print KOT for an empty order!")
            return
        }

        // Snapshot everything now; the printing itself runs on a background thread.
        val isCar = state.isCarDelivery
        val tableName = when {
            isCar -> "Car Delivery"
            // A selected table with a null name still prints as takeaway.
            state.selectedTable != null -> state.selectedTable.name ?: "Takeaway"
            else -> "Takeaway"
        }
        // Car number and mobile stay blank unless the order is a car delivery, so they never print
        // on other tickets.
        val snapCarNo = if (isCar) state.carNumber.trim() else ""
        val snapCarMobile = if (isCar) state.carMobile.trim() else ""

        // The order id comes from the first of these that exists: the explicit override, the order
        // being edited, the selected table's open order, and only then a new id from nextOrderId.
        val targetOrderId = orderIdOverride ?: state.activeEditingOrderId ?: (state.selectedTable?.id?.let { state.tableOrderIds[it] } ?: nextOrderId())
        val tokenNo = dailyOrderNo(targetOrderId)
        val pendingLines = nextBillPaymentLines
        val isArabic = state.currentLanguage == "Arabic"
        val printers = state.printersList

        // Take off the units the kitchen already got (sale lines) or already saved as returns
        // (return lines); what is left of each line still needs a kitchen ticket.
        var retCountRemaining = sentUnits(state).toMutableMap()
        var retRemaining = savedReturns(state).toMutableMap()
        val splitItems = currentCart.mapNotNull { ci ->
            val key = ci.menuItem.name.lowercase()
            if (ci.quantity > 0) {
                // Example: a cart line of 3 with 2 sent gives sale 2, the budget drops to 0, and a
                // line of 1 remains; a second line with that name then gets nothing deducted.
                val sale = minOf(ci.quantity, retCountRemaining[key] ?: 0)
                retCountRemaining[key] = (retCountRemaining[key] ?: 0) - sale
                val saleLeft = ci.quantity - sale
                if (saleLeft > 0) ci.copy(quantity = saleLeft) else null
            } else {
                // Return lines carry negative quantities; example: -2 with 1 saved return gives
                // want 2, ret 1, and a line of -1 remains.
                val want = -ci.quantity
                val ret = minOf(want, retRemaining[key] ?: 0)
                retRemaining[key] = (retRemaining[key] ?: 0) - ret
                val retLeft = want - ret
                if (retLeft > 0) ci.copy(quantity = -retLeft) else null
            }
        }
        // When every unit was already sent or saved, the whole cart prints again instead of an
        // empty ticket.
        val effectiveCart = if (splitItems.isEmpty()) currentCart else splitItems

        // Marked lines of the whole cart against what was sent before, when something new is left
        // and something was sent already.
        val sentBefore = sentUnits(state)
        // Stays null on a first send or a full reprint, so those tickets carry no marks.
        val fullLines = if (splitItems.isNotEmpty() && sentBefore.isNotEmpty()) fullKotLines(currentCart, sentBefore) else null

        // Printers with assigned categories may also be served by a waiter's phone.
        val hasPhoneKitchen = printKot && !PlatformHooks.isDesktop &&
            printers.any { it.assignedCategories.isNotEmpty() }
        // Mark the phone-kitchen state before the print thread starts.
        if (hasPhoneKitchen) phoneKotState[targetOrderId] = "phone?"
        Thread {
            // Which category printers answer right now.
            val reachable = if (hasPhoneKitchen) {
                // Only printers with assigned categories are probed; when none answers, the
                // phone-kitchen outcome is reported as failed right away and printing still goes
                // on.
                val r = PrinterUtils.reachableNow(printers.filter { it.assignedCategories.isNotEmpty() }.map { it.address })
                if (r.isEmpty()) finishPhoneKot(targetOrderId, false, false)
                r
            } else emptySet()
            val myRole = state.activeStaff.name
            // A role scoped to specific printer(s) sends its copies only there; unscoped = all.
            val myPrinters = printers.filter { phoneWaiterWants(it, printers, myRole) }.ifEmpty { printers }
            var billPrinted = false    // did the bill actually reach a printer?
            var kotSentOk = false      // was a kitchen ticket attempted?
            var kotFailed = false      // a kitchen ticket reached no printer

            for (printer in myPrinters) {
                // ── Bill copy (main cash printer only) ──
                if (printer.isMainCashPrinter && printInvoice) {
                    val info = ReceiptInfo(
                        orderId = targetOrderId,
                        tableName = tableName,
                        items = currentCart,
                        subtotal = state.subtotal,
                        taxAmount = state.taxAmount,
                        discountAmount = state.calculatedDiscount,
                        grandTotal = state.grandTotal,
                        taxPercentage = state.taxPercentage,
                        restaurantName = state.invoiceName,
                        arabicName = state.invoiceNameAr,
                        branchName = state.invoiceBranchLine,
                        phone = state.invoicePhone,
                        taxId = state.vatId,
                        footerNote = state.receiptFooterNote,
                        logoPath = state.invoiceLogoPath,
                        payQrPath = state.payQrPath,
                        carNumber = snapCarNo,
                        carMobile = snapCarMobile,
                        customerName = billCustomer(state).first,
                        customerPhone = billCustomer(state).second,
                        servedBy = state.activeStaff.name,
                        orderNo = tokenNo,
                        design = state.activeInvoiceDesign,
                        paymentLines = pendingLines
                    )
                    val billBmp = try { ReceiptRenderer.render(printer.dotsWidth) { c -> ReceiptLayout.drawInvoice(c, info) } } catch (e: Throwable) { null }
                    if (billBmp != null) {
                        if (PrinterUtils.sendRasterPrintData(printer.address, billBmp)) billPrinted = true
                        else HealthLog.error("Bill did not print on ${printer.name}")
                    } else {
                        HealthLog.error("Could not draw the bill for printing")
                    }
                }

                // Open the drawer on the main cash printer when asked.
                if (printer.isMainCashPrinter && openDrawer) PrinterUtils.openCashDrawer(printer.address)

                // ── Kitchen ticket ──
                if (printKot) {
                    // Only a category printer missing from the probe result counts as unreachable;
                    // without phone-kitchen mode nothing is probed and reachable is empty.
                    val unreachable = hasPhoneKitchen && printer.assignedCategories.isNotEmpty()
                        && printer.address !in reachable
                    // When no printer takes any item by category, the main (or else the first)
                    // printer gets the whole slip.
                    val wholeSlip = myPrinters.none { p -> effectiveCart.any { makesItem(state, p, it) } }
                    val fallbackMain = myPrinters.firstOrNull { it.isMainCashPrinter }
                        ?: myPrinters.firstOrNull()
                    // Compared by address, so only one printer gets the whole slip even when
                    // several are marked as main.
                    val isMainTicketPrinter = wholeSlip && printer.address == fallbackMain?.address
                    val kot = if (isMainTicketPrinter) {
                        effectiveCart
                    } else {
                        effectiveCart.filter { item -> makesItem(state, printer, item) }
                    }
                    // An unreachable printer with items to print gets nothing sent, and the ticket
                    // is recorded as both tried and failed.
                    if (kot.isNotEmpty() && unreachable) {
                        // This kitchen printer did not answer: the ticket counts as tried and failed.
                        kotSentOk = true
                        kotFailed = true
                    } else if (kot.isNotEmpty()) {
                        // Marked lines scoped to this printer.
                        val lines = fullLines?.filter { (item, _) ->
                            isMainTicketPrinter || makesItem(state, printer, item)
                        }
                        // Lines marked CANCELLED still appear on the ticket but are left out of
                        // its total.
                        val total = if (lines != null) {
                            lines.filter { it.second != KotMark.CANCELLED }.sumOf { it.first.totalPrice }
                        } else {
                            kot.sumOf { it.totalPrice }
                        }
                        val info = ReceiptInfo(
                            orderId = targetOrderId,
                            tableName = tableName,
                            items = kot,
                            grandTotal = total,
                            restaurantName = state.restaurantName,
                            branchName = printer.name,
                            carNumber = snapCarNo,
                            carMobile = snapCarMobile,
                            orderNo = tokenNo,
                            servedBy = state.activeStaff.name,
                            arabic = isArabic,
                            lineAnnotations = if (lines != null && lines.isNotEmpty()) lines else null
                        )
                        val kotBmp = try { ReceiptRenderer.render(printer.dotsWidth) { c -> ReceiptLayout.drawKot(c, info) } } catch (e: Throwable) { null }
                        // Set before drawing or sending, so a ticket that fails to draw still
                        // counts as tried.
                        kotSentOk = true
                        if (kotBmp != null) {
                            // A false result from sendRasterPrintData marks the kitchen tickets as
                            // failed but does not stop the loop; the remaining printers still get
                            // their copies.
                            if (!PrinterUtils.sendRasterPrintData(printer.address, kotBmp)) {
                                kotFailed = true
                                HealthLog.error("Kitchen ticket did not print on ${printer.name}")
                            }
                        } else {
                            kotFailed = true
                            HealthLog.error("Could not draw the kitchen ticket for printing")
                        }
                    }
                }
            }
            // Report whether the kitchen tickets and the bill printed.
            if (hasPhoneKitchen) finishPhoneKot(targetOrderId, kotSentOk && !kotFailed, billPrinted)

            // No printer took the bill on a phone: hand it to a print app.
            if (billViaAppIfNoPrinter && printInvoice && !billPrinted && !PlatformHooks.isDesktop && PlatformHooks.printViaApp != null) {
                val billMain = printers.firstOrNull { it.isMainCashPrinter } ?: printers.firstOrNull()
                // The main cash printer's width is used, else the first printer's; the fixed width
                // applies only when there are no printers.
                val billWidth = billMain?.dotsWidth ?: 384
                val info = ReceiptInfo(
                    orderId = targetOrderId,
                    tableName = tableName,
                    items = currentCart,
                    subtotal = state.subtotal,
                    taxAmount = state.taxAmount,
                    discountAmount = state.calculatedDiscount,
                    grandTotal = state.grandTotal,
                    taxPercentage = state.taxPercentage,
                    restaurantName = state.invoiceName,
                    arabicName = state.invoiceNameAr,
                    branchName = state.invoiceBranchLine,
                    phone = state.invoicePhone,
                    taxId = state.vatId,
                    footerNote = state.receiptFooterNote,
                    logoPath = state.invoiceLogoPath,
                    payQrPath = state.payQrPath,
                    carNumber = snapCarNo,
                    carMobile = snapCarMobile,
                    customerName = billCustomer(state).first,
                    customerPhone = billCustomer(state).second,
                    servedBy = state.activeStaff.name,
                    orderNo = tokenNo,
                    design = state.activeInvoiceDesign,
                    paymentLines = pendingLines
                )
                val billBmp = try { ReceiptRenderer.render(billWidth) { c -> ReceiptLayout.drawInvoice(c, info) } } catch (e: Throwable) { null }
                if (billBmp != null) {
                    // A missing hook, a false result and a thrown error all end as not ok, and
                    // each shows the same snack bar message.
                    val ok = try { PlatformHooks.printViaApp?.invoke(billBmp, "Bill #${tokenNo}") ?: false } catch (e: Throwable) { false }
                    if (!ok) showSnackBar("No printer answered and no print app was found on this phone.")
                } else HealthLog.error("Could not draw the bill for the print app")
            }
        }.start()
    }

    /*
     * Builds and prints customer bills and orders reports from one snapshot of the UI state, sending
     * each printout straight to the configured printers. Every print method picks its printers the
     * same way: main cash printers first, else the first printer in the list. It renders a raster
     * image per printer at that printer's width and sends it from a background thread. When no printer
     * accepts a bill, it tries the platform's in-app print hook, and it reports the outcome through
     * the snack bar. The orders report also starts a second thread that mails a PDF copy, and the
     * paid-bill re-print is gated by a short code taken from the order id.
     */

    /** Print the customer's unpaid bill on the main cash printer, or on the
     *  printers the phone waiter wants when there are any. */
    fun printCheckBill() {
        // Every field of the bill is read from this single state snapshot on the calling thread,
        // so state changes made while the print thread runs do not alter the printout.
        val s = _uiState.value
        val items = s.activeCart
        if (items.isEmpty()) {
            showSnackBar("No items on the bill to print.")
            return
        }
        // Main cash printer = bill printer
        val mainPrinters = s.printersList.filter { it.isMainCashPrinter }
        // If no printer is flagged as main cash printer, the first configured printer is used
        // instead; with no printers at all the list is empty and only the in-app fallback below
        // can print.
        val printTargets = mainPrinters.ifEmpty { s.printersList.take(1) }
        // Prefer the printers the phone waiter wants; else the main targets.
        val phoneWaiterTargets = printTargets.filter { phoneWaiterWants(it, s.printersList, s.activeStaff.name) }
        // The phone-waiter filter only narrows the main targets and never adds other printers, so
        // the fallback keeps at least the original targets.
        val targets = phoneWaiterTargets.ifEmpty { printTargets }
        // Order id of the bill; empty for a fresh cart (the order number then shows as "-").
        val checkOrderId = s.activeEditingOrderId
            ?: s.selectedTable?.let { s.tableOrderIds[it.id] }
            ?: ""
        val servedBy  = s.activeStaff.name
        // Car delivery takes priority over any selected table, and a cart with neither is labelled
        // "Takeaway".
        val billSource = if (s.isCarDelivery) "Car Delivery"
                         else s.selectedTable?.name ?: "Takeaway"
        val billSubtotal   = s.subtotal
        val billTax        = s.taxAmount
        val billDiscount   = s.calculatedDiscount
        // The bill total is the calculated grand total.
        val billGrandTotal = s.grandTotal
        val billTaxPct     = s.taxPercentage
        val billRestName   = s.invoiceName
        val billArName     = s.invoiceNameAr
        val billBranch     = s.invoiceBranchLine
        val billPhone      = s.invoicePhone
        val billVat        = s.vatId
        val billFooter     = s.receiptFooterNote
        val billLogoPath   = s.invoiceLogoPath
        val billQrPath     = s.payQrPath
        // Car-delivery plate + mobile print on the customer's bill too.
        val billCarNo      = if (s.isCarDelivery) s.carNumber.trim() else ""
        val billCarMobile  = if (s.isCarDelivery) s.carMobile.trim() else ""
        // Customer name + phone for the bill.
        val _billCustomerName  = billCustomer(s).first
        val _billCustomerPhone = billCustomer(s).second
        val _billOrderNoDisp = if (checkOrderId.isNotBlank()) dailyOrderNo(checkOrderId) else "-"

        val billInfo = com.zennero.app.model.ReceiptInfo(
            orderId        = checkOrderId,
            tableName      = billSource,
            items          = items,
            subtotal       = billSubtotal,
            taxAmount      = billTax,
            discountAmount = billDiscount,
            grandTotal     = billGrandTotal,
            taxPercentage  = billTaxPct,
            restaurantName = billRestName,
            arabicName     = billArName,
            branchName     = billBranch,
            phone          = billPhone,
            taxId          = billVat,
            footerNote     = billFooter,
            logoPath       = billLogoPath,
            payQrPath      = billQrPath,
            carNumber      = billCarNo,
            carMobile      = billCarMobile,
            customerName   = _billCustomerName,
            customerPhone  = _billCustomerPhone,
            servedBy       = servedBy,
            orderNo        = _billOrderNoDisp,
            design         = s.activeInvoiceDesign,
        )

        // Each target is rendered at its own dotsWidth, so a 58 mm and an 80 mm printer each get
        // an image that fits. A render failure yields null and skips only that printer.
        Thread {
            var anyOk = false
            for (printer in targets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, billInfo)
                    }
                } catch (_: Throwable) { null }
                // anyOk becomes true as soon as one printer accepts the data, and later failures
                // do not reset it.
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            // No printer answered → fall back to printing through the app (not on desktop).
            if (!anyOk && !PlatformHooks.isDesktop && PlatformHooks.printViaApp != null) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(
                        widthDots = targets.firstOrNull()?.dotsWidth ?: 384
                    ) { canvas -> com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, billInfo) }
                } catch (_: Throwable) { null }
                if (mono != null) {
                    // invoke can return null through the safe call, and "== true" counts that,
                    // false or a thrown error all as not sent.
                    val sent = try { (PlatformHooks.printViaApp?.invoke(mono, "Bill (unpaid)") == true) } catch (_: Throwable) { false }
                    if (sent) anyOk = true
                }
            }
            // The snack bar is the only report of the outcome, because the method has already
            // returned by the time the thread finishes.
            showSnackBar(if (anyOk) "🧾 Bill printed for the customer (UNPAID). Press Cash / Card when they pay."
                         else "No printer answered. Check the bill printer.")
        }.start()
    }

    // Print an orders report on the main cash printer and mail a PDF copy to the boss.
    fun printOrdersReport(orders: List<OrderRecord>, filterLabel: String, includeOrderList: Boolean = false) {
        val s = _uiState.value
        // An empty list stops before any printing or mailing starts.
        if (orders.isEmpty()) {
            showSnackBar("No orders to print.")
            return
        }
        val mainPrinters = s.printersList.filter { it.isMainCashPrinter }
        val printTargets = mainPrinters.ifEmpty { s.printersList.take(1) }
        // Unlike the bill print, this method stops here when no printer exists, so the boss mail
        // below is then not sent either.
        if (printTargets.isEmpty()) {
            showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup.")
            return
        }
        // These values are captured before the thread starts so the render lambda uses this
        // snapshot rather than later state.
        val billerName  = s.activeStaff.name
        val restName    = s.invoiceName
        val branchLine  = s.invoiceBranchLine
        Thread {
            var anyOk = false
            for (printer in printTargets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawOrdersReport(
                            c              = canvas,
                            restaurantName = restName,
                            branchLine     = branchLine,
                            filterLabel    = filterLabel,
                            orders         = orders,
                            billerName     = billerName,
                            includeList    = includeOrderList
                        )
                    }
                } catch (e: Throwable) { e.printStackTrace(); null }
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            showSnackBar(if (anyOk) "🧾 Orders report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
        // Boss copy: the report as a PDF by mail.
        Thread {
            try {
                val summary = ReportExporter.exportOrdersPdf(
                    orders, filterLabel, s.restaurantName, s.branchName
                )
                // The order count covers every order, but the sales total sums only paid orders;
                // for example 5 orders with 3 paid show "Orders: 5 (paid 3)".
                val paid = orders.filter { it.isPaid }
                val oTotal = paid.sumOf { SalesReportCalculator.amountOf(it) }
                val body =
                    "${s.invoiceName}\n" +
                    "Orders report: $filterLabel\n" +
                    "Orders: ${orders.size} (paid ${paid.size})\n" +
                    "Total sales: OMR ${"%.3f".format(java.util.Locale.ENGLISH, oTotal)}\n" +
                    "Printed by: ${s.activeStaff.name}\n\n" +
                    "The full report (items sold, every order, cash / card / online totals) " +
                    "is attached as a PDF."
                // The result of exportOrdersPdf is passed as the attachment, and any message from
                // the mailer is shown in the snack bar.
                BossMail.sendPdf(
                    s.savedEmail,
                    s.invoiceName,
                    "Orders report · $filterLabel",
                    body,
                    summary,
                    mainCopyFor(s)
                ) { msg -> showSnackBar(msg) }
            } catch (e: Exception) {
                // Export or mail errors are only logged, so the user sees no message for them.
                HealthLog.error("Boss mail (orders report): ${e.message}")
            }
        }.start()
    }

    // --- PAID-BILL RE-PRINT -----------------------------------------------
    // The re-print PIN is the last 3 digits of the bill's order id.
    fun reprintCodeFor(orderId: String): String =
        orderId.filter { it.isDigit() }.takeLast(3)

    /** Re-print a PAID order's bill on the main cash printer. Returns an error
     *  message, or null once the print is started. Needs the last 3 digits of
     *  the bill number unless the PIN is switched off for "reprint". */
    fun reprintPaidBill(ord: OrderRecord, code: String): String? {
        // The code check runs unless "reprint" is in pinOff, and the input is trimmed, so " 847 "
        // matches. A wrong code returns the message and nothing prints.
        if ("reprint" !in _uiState.value.pinOff && code.trim() != reprintCodeFor(ord.id)) return "Wrong code. Use the last 3 digits of the bill number."
        val s = _uiState.value
        // The order's own branch (looked up, not used further).
        val ob = s.branches.firstOrNull { it.id == ord.branchId }
        val items = cartFromRecords(ord.itemsList, s.allMenuItems)
        // The stored total is stripped to digits and dots, so "OMR 12.500" parses as 12.5. When no
        // number can be parsed, the sum of the rebuilt items is used.
        val total = ord.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
            ?: items.sumOf { it.totalPrice }
        // The subtotal is always rebuilt from the items, not taken from the stored order.
        val sub = items.sumOf { it.totalPrice }
        // Parse the car plate + mobile back out of the stored source string.
        // source format: "Car Delivery (PLATE) · MOBILE"  or  "Table NN (table name)" / free text
        val isCar = ord.source.startsWith("Car Delivery")
        // For "Car Delivery (AB 123) · 91234567" this gives plate "AB 123" and mobile "91234567".
        // A missing "(" or " · " gives an empty string instead of the whole source.
        val carNo = if (isCar) ord.source.substringAfter("(", "").substringBefore(")", "").trim() else ""
        val carMo = if (isCar) ord.source.substringAfter(" · ", "").trim() else ""
        // Table name matched from the source; otherwise the source itself.
        val table = if (isCar) "Car Delivery"
                    else s.tables.firstOrNull { ord.source.startsWith("Table ${it.number} (") }?.name
                         ?: s.tables.firstOrNull { ord.source.equals(it.name, true) || ord.source.endsWith("(${it.name})") }?.name
                         ?: ord.source
        val fmtO: (Double) -> String = { "OMR " + "%.3f".format(java.util.Locale.ENGLISH, it) }
        // The first matching case wins. A recorded card part splits the total, e.g. total 10.000
        // with card 4.000 prints cash 6.000 and card 4.000. Other modes print one line, and
        // unknown modes print no payment lines.
        val payLines: List<Pair<String, String>> = when {
            // Actually split (card amount entered) - re-print the real cash/card split.
            ord.mixedCardAmount > 0.0005 -> listOf(
                "Cash received" to fmtO((total - ord.mixedCardAmount).coerceAtLeast(0.0)),
                "Card" to fmtO(ord.mixedCardAmount))
            ord.paymentMode.contains("card", true) -> listOf("Card" to fmtO(total))
            ord.paymentMode.equals("Cash", true) -> listOf("Cash received" to fmtO(total))
            else -> emptyList()
        }
        val info = com.zennero.app.model.ReceiptInfo(
            orderId        = ord.id,
            tableName      = table,
            items          = items,
            subtotal       = sub,
            taxAmount      = ord.taxAmount,
            // Discount recovered as sub + tax - total, never below 0.
            discountAmount = (sub + ord.taxAmount - total).coerceAtLeast(0.0),
            grandTotal     = total,
            taxPercentage  = s.taxPercentage,
            restaurantName = if (s.isBranchDevice) s.invoiceName else s.restaurantName,
            arabicName     = if (s.isBranchDevice) s.invoiceNameAr else s.invoiceNameAr,
            branchName     = s.invoiceBranchLine,
            phone          = s.invoicePhone,
            taxId          = s.vatId,
            footerNote     = s.receiptFooterNote,
            logoPath       = s.invoiceLogoPath,
            payQrPath      = s.payQrPath,
            carNumber      = carNo,
            carMobile      = carMo,
            customerName   = ord.customerName,
            customerPhone  = ord.customerPhone,
            servedBy       = ord.servedBy.ifBlank { s.activeStaff.name },
            orderNo        = dailyOrderNo(ord.id),
            design         = s.activeInvoiceDesign,
            paymentLines   = payLines
        )
        // This uses the same main-cash-printer rule as the bill print, but without the
        // phone-waiter narrowing.
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        Thread {
            var anyOk = false
            for (printer in targets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, info)
                    }
                } catch (e: Throwable) { null }
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            // No printer answered → fall back to printing through the app (not on desktop).
            if (!anyOk && !PlatformHooks.isDesktop && PlatformHooks.printViaApp != null) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(
                        widthDots = targets.firstOrNull()?.dotsWidth ?: 384
                    ) { canvas -> com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, info) }
                } catch (e: Throwable) { null }
                if (mono != null) {
                    val viaApp = try { PlatformHooks.printViaApp?.invoke(mono, "Bill ${info.orderNo}") == true } catch (e: Throwable) { false }
                    if (viaApp) anyOk = true
                }
            }
            showSnackBar(if (anyOk) "🖨️ Bill printed again." else "No printer answered. Check the bill printer.")
        }.start()
        // Null only means the print was started. Whether a printer answered is reported later
        // through the snack bar.
        return null
    }

    /*
     * Keeps orders in sync and auto-prints mobile orders on a desktop till. Every pushed order goes to
     * the pending queue, to LAN peers and into a batch that a 150 ms debounced job sends to the server
     * backup. If there is no token or the send fails, the order falls back to the scheduled backup.
     * The phone's KOT outcome for each order is remembered and stamped into kotPrintedBy whenever that
     * order is pushed again. Incoming remote orders are filtered under the autoPrintedIds lock, then
     * printed per printer on a separate thread, with a desk bill for unpaid ones.
     */
    /**
     * Its state is touched from coroutines, server callbacks and a raw Thread. For that reason
     * phoneKotState is a concurrent map and liveServerOrders is only read or written inside
     * synchronized blocks.
     */

    // Records the outcome of a phone KOT print and pushes the tagged order out again.
    private fun finishPhoneKot(orderId: String, ok: Boolean, billDone: Boolean) {
        val s = if (billDone) "phone+bill" else "phone"
        // On failure the entry is removed, so pushOrderTagged later sends the order without a tag.
        if (ok) phoneKotState[orderId] = s else phoneKotState.remove(orderId)
        val value = _uiState.value
        val record = value.ordersList.firstOrNull { it.id == orderId }
        if (record != null) {
            // A failed print is pushed with an empty kotPrintedBy, which clears any earlier tag.
            // Orders missing from ordersList are not pushed at all.
            pushOrderEverywhere(value.savedEmail, record.copy(kotPrintedBy = if (!ok) "" else s))
        }
    }

    // Push an order to the pending queue, the LAN and (debounced) the server backup.
    private fun pushOrderEverywhere(email: String, orderIn: OrderRecord) {
        // A blank orderNo is filled from the id, so every copy sent out carries a number.
        val s = orderIn.orderNo.ifBlank { dailyOrderNo(orderIn.id) }
        val record = if (s == orderIn.orderNo) orderIn else orderIn.copy(orderNo = s)
        // Without a saved email nothing is queued, sent over the LAN or backed up.
        if (email.isBlank()) return
        PendingOrders.add(record)
        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
        // Android sends to its LAN target, while a desktop sends to its peers.
        if (!PlatformHooks.isDesktop) LanSync.send(record) else LanSync.sendToPeers(record)
        synchronized(liveServerOrders) {
            // The map is keyed by id, so pushing order A twice and order B once within the window
            // sends two records, each in its latest version.
            liveServerOrders[record.id] = record
        }
        // Cancelling the earlier job restarts the 150 ms wait. Its orders stay in the map, so the
        // new job sends them.
        liveServerJob?.cancel()
        liveServerJob = viewModelScope.launch {
            delay(150L)
            val list = synchronized(liveServerOrders) {
                // The batch is copied and cleared under the lock, so any order added afterwards
                // goes into the next batch.
                liveServerOrders.values.toList().also { liveServerOrders.clear() }
            }
            // The batch is empty when an earlier job has already taken the orders.
            if (list.isEmpty()) return@launch
            FirebaseManager.backupToken { token ->
                if (token == null) {
                    // The batch has left the map but is still in PendingOrders, so the scheduled
                    // backup can send it.
                    scheduleServerBackup()
                    return@backupToken
                }
                // The platform label is "android" when dataRoot is set and "pc" otherwise.
                ServerBackup.sendOrdersNow(email, token, if (AppPaths.dataRoot != null) "android" else "pc", list) { ok ->
                    if (ok) {
                        // Only this batch is confirmed. Orders queued meanwhile stay pending.
                        PendingOrders.confirmed(list)
                        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                    } else {
                        // The callback may run outside the coroutine, so the fallback is launched
                        // in a new coroutine.
                        viewModelScope.launch { scheduleServerBackup() }
                    }
                }
            }
        }
    }

    // Push an order, tagged with the phone's KOT state when one is known.
    private fun pushOrderTagged(order: OrderRecord) {
        val s = phoneKotState[order.id]
        pushOrderEverywhere(_uiState.value.savedEmail, if (s != null) order.copy(kotPrintedBy = s) else order)
    }

    // Printer copy of the state for auto-printing mobile orders: keeps 'WIN:' printers and
    // category-assigned printers that are not the main cash printer. No-op when autoPrintMobile is on.
    fun phonePrintState(s: PosUiState): PosUiState {
        // The state is returned as is, so every printer stays available.
        if (autoPrintMobile) return s
        return s.copy(printersList = s.printersList.filter {
            // A "WIN:" printer is kept even when it is the main cash printer. A main cash printer
            // with categories is dropped, and so is any other printer without categories.
            it.address.startsWith("WIN:") || (!it.isMainCashPrinter && it.assignedCategories.isNotEmpty())
        })
    }

    // Auto-print newly arrived remote orders of this branch on a desktop: kitchen tickets
    // per printer plus a desk bill for unpaid ones, on a background thread.
    private fun autoPrintRemoteOrders(remote: List<OrderRecord>, knownBefore: Set<String>) {
        if (!PlatformHooks.isDesktop) return
        if (remote.isEmpty() || licenseBlocks()) return
        val s = phonePrintState(_uiState.value)
        // With no usable printers nothing is marked either, so these orders can still be printed
        // on a later call.
        if (s.printersList.isEmpty()) return

        val now = System.currentTimeMillis()
        var marked = false
        val toPrint = ArrayList<OrderRecord>()
        val kotOnly = ArrayList<OrderRecord>()
        // awaitingPhone is only changed inside this lock as well.
        synchronized(autoPrintedIds) {
            remote.forEach { o ->
                if (o.id in autoPrintedIds) return@forEach
                // already known orders are skipped unless still waiting for the phone
                if (o.id in knownBefore && o.id !in awaitingPhone) return@forEach
                if (o.branchId != s.branchId || o.itemsList.isEmpty()) return@forEach
                // 120_000 ms is two minutes, so a backlog of older orders loaded after a restart
                // is not printed.
                if (o.createdAt < appStartedAt - 120_000L) return@forEach
                when (o.kotPrintedBy) {
                    "phone+bill" -> {
                        // phone printed its ticket and its bill — nothing to print here
                        awaitingPhone.remove(o.id)
                        autoPrintedIds += o.id
                    }
                    "phone?" -> {
                        // phone is expected to print; wait up to 20 s, then print here
                        val first = awaitingPhone.getOrPut(o.id) { now }
                        // If the order is first seen at t, a call at t+5 s skips it and a call at
                        // t+21 s prints it. The order stays eligible in between because
                        // awaitingPhone overrides knownBefore.
                        if (now - first < 20_000L) return@forEach
                        awaitingPhone.remove(o.id)
                        autoPrintedIds += o.id
                        toPrint += o
                    }
                    "pc" -> {
                        // The PC already printed it, so the order is only marked as handled.
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id
                    }
                    "phone" -> {
                        // phone printed the kitchen ticket; only the desk bill of an unpaid order is left
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id
                        if (!o.isPaid) kotOnly += o
                    }
                    else -> {
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id; toPrint += o
                    }
                }
                // Set whenever an order reaches this point, so the set is trimmed and saved only
                // when something changed.
                marked = true
            }
            if (marked) {
                // A LinkedHashSet iterates in insertion order, so first() is the oldest id. The
                // 300 newest are kept and saved as one comma-joined string.
                while (autoPrintedIds.size > 300) autoPrintedIds.remove(autoPrintedIds.first())
                LocalStore.updateConfig(mapOf("autoPrintedIds" to autoPrintedIds.joinToString(",")))
            }
        }
        if (toPrint.isEmpty() && kotOnly.isEmpty()) return

        // daily numbers are counted against all orders in the state
        val allIds = s.ordersList.map { it.id }

        // Printing runs on its own thread over the snapshot, so slow printers do not hold up the
        // caller.
        Thread {
            kotOnly.forEach { o -> printDeskBill(o, s) }

            toPrint.forEach { o ->
            // map the saved lines onto menu items: exact name first, then "<name> (" prefix
            val items = o.itemsList.map { li ->
                val known = s.allMenuItems.firstOrNull { it.name.equals(li.name, true) }
                    ?: s.allMenuItems.firstOrNull { li.name.startsWith(it.name + " (", true) }
                // A line with no matching menu item becomes an ad-hoc item with its name and unit
                // price. Its id is taken from the hash of the name.
                OrderItem(
                    known ?: MenuItem("m_" + li.name.hashCode(), li.name, "", li.unitPrice),
                    li.quantity)
            }
            val n = com.zennero.app.model.dailyOrderNo(o.id, allIds)

            s.printersList.forEach { p ->
                if (!phoneWaiterWants(p, s.printersList, o.servedBy)) return@forEach
                val pItems = items.filter { ci ->
                    val cat = s.categories.firstOrNull { it.id == ci.menuItem.categoryId }?.name
                    // An item whose category is not found goes to every printer that has any
                    // assigned categories.
                    if (cat == null) p.assignedCategories.isNotEmpty()
                    else kotPrinterWants(p, s.printersList, cat, ci.menuItem.subCategory)
                }
                if (pItems.isNotEmpty()) {
                    // Orders with no waiter named print the active staff member instead.
                    val servedBy = o.servedBy.ifBlank { s.activeStaff.name }
                    val info = ReceiptInfo(
                        orderId = o.id, tableName = o.source,
                        items = pItems, grandTotal = pItems.sumOf { it.totalPrice },
                        restaurantName = s.restaurantName, branchName = p.name,
                        servedBy = servedBy, orderNo = n, arabic = s.currentLanguage == "Arabic")
                    val bytes: MonoImage? = try {
                        ReceiptRenderer.render(p.dotsWidth) { canvas ->
                            ReceiptLayout.drawKot(canvas, info)
                        }
                    } catch (e: Throwable) {
                        // A render error becomes null. One bad ticket is then logged without
                        // ending the thread, and the remaining printers and orders still print.
                        null
                    }
                    if (bytes == null) {
                        HealthLog.error("Could not draw the kitchen ticket for mobile order ${o.id}")
                    } else if (!PrinterUtils.sendRasterPrintData(p.address, bytes)) {
                        HealthLog.error("Mobile order ticket did not print on ${p.name}")
                        showSnackBar(
                            "⚠️ Kitchen ticket of order #$n did NOT print on ${p.name}. Check the printer, then press Print KOT on that order.")
                        ringBell()
                    }
                }
            }
            // The desk bill of an unpaid order prints after all its kitchen tickets.
            if (!o.isPaid) printDeskBill(o, s)
            }
        }.start()
    }

    // Mark ids as already auto-printed without printing them.
    private fun noAutoPrint(ids: List<String>) {
        synchronized(autoPrintedIds) {
            // The same lock and the same 300 cap apply here, but the set is not saved to the
            // config.
            autoPrintedIds.addAll(ids)
            while (autoPrintedIds.size > 300) autoPrintedIds.remove(autoPrintedIds.first())
        }
    }

    /*
     * Keeps this device's order list and catalogue in step with other devices on the local network. On
     * the desktop it starts a LAN hub, passing lambdas that read the current orders and catalogue JSON
     * and route incoming orders and catalogue text. It also runs a one-second loop that refreshes and
     * flushes peers, polls peer changes and, on alternate ticks, pulls peer orders. Other devices run
     * a simpler loop that fetches peer orders every second. Single peer orders are merged into
     * _uiState and saved with LocalPosStorage. Orders sent to the hub get a free order number under
     * orderNoLock.
     */

    /** Merges an order pushed by a LAN peer into the local order list. */
    private fun lanPeerOrderReceived(incoming: OrderRecord, fromPhone: Boolean) {
        val s = _uiState.value
        if (licenseBlocks()) return
        // Branch devices drop orders belonging to other branches.
        if (s.isBranchDevice && incoming.branchId != s.branchId) return
        // Orders created before the last data reset are stale and ignored.
        val resetAt = LocalStore.loadConfig()["dataResetSeen"]?.toLongOrNull() ?: 0L
        // The range starts at 1, so orders with createdAt 0 are kept: with resetAt 5000, createdAt
        // 4999 is dropped and 0 is kept.
        if (resetAt != 0L && incoming.createdAt in 1 until resetAt) return
        // Ids known before insertion, so autoPrintRemoteOrders can tell new orders from known
        // ones.
        val knownBefore = s.ordersList.mapTo(HashSet()) { it.id }
        val existing = s.ordersList.firstOrNull { it.id == incoming.id }
        if (existing == null) {
            // Re-checks the id inside update because another thread may have added it since s was
            // read; paid orders do not mark a table.
            _uiState.update { st ->
                if (st.ordersList.any { it.id == incoming.id }) st
                else st.copy(
                    tables = if (incoming.isPaid) st.tables else markTableFor(st.tables, incoming),
                    ordersList = listOf(incoming) + st.ordersList
                )
            }
            // Only unpaid orders print: those from a phone are auto-printed and the rest are
            // flagged noAutoPrint.
            if (!incoming.isPaid) {
                if (fromPhone) {
                    autoPrintRemoteOrders(listOf(incoming), knownBefore)
                } else {
                    noAutoPrint(listOf(incoming.id))
                }
            }
        } else {
            // A paid order is never reopened by an unpaid copy.
            if (existing.isPaid && !incoming.isPaid) return
            // Keeps the local creation time unless it is 0, and keeps the local order number
            // unless it is blank.
            val createdAt = existing.createdAt.takeIf { it > 0L } ?: incoming.createdAt
            val merged = incoming.copy(
                createdAt = createdAt,
                orderNo = existing.orderNo.ifBlank { incoming.orderNo }
            )
            // Skips the state update and save when the merge changes nothing.
            if (merged == existing) return
            _uiState.update { st ->
                st.copy(ordersList = st.ordersList.map { if (it.id == merged.id) merged else it })
            }
        }
        // Persists under savedEmail after either branch.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
    }

    /** Applies a catalogue sent over LAN when it is newer than the local edit. */
    private fun lanCatalogReceived(
        text: String,
        applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        // Malformed text is ignored silently.
        val obj = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        val at = obj.optLong("at", 0L)
        // With at = 200 and catalogEditedAt = 150 the catalogue is applied; an equal value is not.
        if (at > catalogEditedAt) {
            val (categories, items, tables) = LocalPosStorage.catalogFromJson(obj)
            // A catalogue with neither categories nor items leaves the local one untouched.
            if (categories.isNotEmpty() || items.isNotEmpty()) {
                catalogDirty = false
                applyCatalog(categories, items, tables)
                syncCatalogWithCloud(true, at)
            }
        }
    }

    private fun startLanSync(
        email: String,
        handleOrders: (List<OrderRecord>, Boolean) -> Unit,
        applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        // Cancels any earlier loop first so that only one runs; a blank email leaves none running.
        lanJob?.cancel()
        if (email.isBlank()) return
        LanSync.setStore(email)
        if (PlatformHooks.isDesktop) {
            // The desktop acts as the LAN hub.
            LanSync.startHub(
                { _uiState.value.ordersList },
                { lanCatalogJson(_uiState.value).toString() },
                { o, fromPhone -> lanPeerOrderReceived(o, fromPhone) },
                { o -> lanOrderReceived(o) },
                { text -> lanCatalogReceived(text, applyCatalog) }
            )
            // Runs until lanJob is cancelled or the scope ends; exceptions are swallowed so one
            // failed round does not stop the loop.
            lanJob = viewModelScope.launch(Dispatchers.IO) {
                var tick = 0
                while (true) {
                    try {
                        LanSync.refreshPeers()
                        LanSync.flushPeers()
                        LanSync.pollPeerChanges { o, fromPhone -> lanPeerOrderReceived(o, fromPhone) }
                        // Pull peer orders every second tick.
                        if (tick++ % 2 == 0 && LanSync.hasPeers()) {
                            val now = System.currentTimeMillis()
                            // Orders deleted in the cloud stay ignored for 15 minutes.
                            val recentlyDeleted = synchronized(deletedByCloud) {
                                deletedByCloud.entries.removeAll { now - it.value > 900_000L }
                                deletedByCloud.keys.toSet()
                            }
                            val localById = _uiState.value.ordersList.associateBy { it.id }
                            val fresh = LanSync.fetchPeerOrders()
                                .filter { it.id !in recentlyDeleted }
                                .filter { remote ->
                                    val local = localById[remote.id]
                                    // Keeps orders unknown here, or paid remotely while still
                                    // unpaid locally; if both copies are unpaid, the remote one is
                                    // dropped.
                                    local == null || (remote.isPaid && !local.isPaid)
                                }
                                .distinctBy { it.id }
                            if (fresh.isNotEmpty()) {
                                // Pulled orders are flagged not to auto-print before being handed
                                // on with fromPhone false.
                                noAutoPrint(fresh.map { it.id })
                                handleOrders(fresh, false)
                            }
                        }
                    } catch (e: Exception) {
                    }
                    delay(1000L)
                }
            }
            return
        }
        LanSync.onHubFound = {
            showSnackBar("\ud83d\udcf6 Connected to the shop PC over Wi-Fi \u2014 orders sync even without internet.")
        }
        // On non-hub devices every fetched order goes to handleOrders, without the deletion and
        // known-order filters the hub uses.
        lanJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    LanSync.refreshPeers()
                    LanSync.flushPeers()
                    val orders = LanSync.fetchPeerOrders()
                    if (orders.isNotEmpty()) {
                        handleOrders(orders, false)
                    }
                } catch (e: Exception) {
                }
                delay(1000L)
            }
        }
    }

    /** Gives a new order the next free number when its number is already taken on the same business day. */
    private fun withFreeOrderNo(o: OrderRecord): OrderRecord {
        fun noOf(record: OrderRecord): String = record.orderNo.ifBlank { OrderNumbers.stored(record.id) }

        val orders = _uiState.value.ordersList
        // Orders without a number, or whose id is already held, are returned unchanged.
        if (o.orderNo.isBlank()) return o
        if (orders.any { it.id == o.id }) return o
        // Ids with no business day are returned unchanged.
        val day = BusinessDay.idDay(o.id) ?: return o
        val sameDay = orders.filter { BusinessDay.idDay(it.id) == day }
        if (sameDay.none { noOf(it) == o.orderNo }) return o
        // Same-day numbers "3" and "7" with an incoming "3" give max(3, 7, 3) + 1 = 8; non-numeric
        // numbers are ignored, so the result is 1 when none parse.
        val next = ((sameDay.mapNotNull { noOf(it).toIntOrNull() } + (o.orderNo.toIntOrNull() ?: 0)).maxOrNull() ?: 0) + 1
        // Records the new number against the order id.
        OrderNumbers.remember(o.id, next.toString(), true)
        return o.copy(orderNo = next.toString())
    }

    private fun lanOrderReceived(incoming: OrderRecord) {
        // Holds the lock across numbering and insertion, so choosing a number and adding the order
        // happen together.
        synchronized(orderNoLock) {
            lanOrderReceivedInner(withFreeOrderNo(incoming))
        }
    }

    /*
     * Takes phone orders arriving over the LAN into the shared UI state and sorts each into one of
     * three cases: a new order, a change to a known unpaid order, or an update to one already paid.
     * New unpaid orders mark their table occupied, ring the bell and are auto-printed once. Changes
     * print kitchen tickets only for added quantities or changed notes. Printing runs off the calling
     * thread and walks every configured printer, routing dishes by category and reporting failures to
     * the health log and a snackbar. The stored copy is then passed to pushOrderTagged and the whole
     * list is saved.
     */

    // ── Phone-order ingest ────────────────────────────────────────────────
    private fun lanOrderReceivedInner(incoming: OrderRecord) {
        // Signature of an order's contents, used to tell whether anything changed.
        fun sig(record: OrderRecord): String =
            record.itemsList.joinToString("|") {
                // Names are compared case-insensitively, but line order counts, so the same dishes
                // listed in a different order give a different signature.
                it.name.lowercase(Locale.ROOT) + "x" + it.quantity + "@" + it.unitPrice + "#" + it.notes
            } + "=" + record.totalAmount

        if (!autoPrintMobile) {
            LanSync.markPhoneOrder(incoming.id)
        }
        // Taken before any update; it is used to find the stored copy and to check for printers
        // before the merge lands.
        val snapshot = _uiState.value
        if (licenseBlocks()) return

        val existing = snapshot.ordersList.firstOrNull { it.id == incoming.id }
        if (existing == null) {
            // New paid or empty orders are only listed, with no bell or print; the id is
            // re-checked inside the update so a concurrent ingest of the same id is not added
            // twice.
            if (!incoming.isPaid && incoming.itemsList.isNotEmpty()) {
                _uiState.update { s ->
                    s.copy(
                        tables = markTableFor(s.tables, incoming),
                        ordersList = listOf(incoming) + s.ordersList
                    )
                }
                ringBell()
                printNewPhoneOrder(incoming)
            } else {
                _uiState.update { s ->
                    if (s.ordersList.any { it.id == incoming.id }) s
                    else s.copy(ordersList = listOf(incoming) + s.ordersList)
                }
            }
        } else {
            // Once stored as paid, later copies are ignored entirely and nothing is saved or
            // pushed.
            if (existing.isPaid) return
            if (!incoming.isPaid) {
                // Quantities and notes already known per dish name.
                val prevQty = HashMap<String, Int>()
                for (r in existing.itemsList) {
                    val key = r.name.lowercase(Locale.ROOT)
                    // Lines sharing a name are summed, e.g. two "Tea" lines of 1 and 2 give tea =
                    // 3.
                    prevQty[key] = (prevQty[r.name.lowercase(Locale.ROOT)] ?: 0) + r.quantity
                }
                val prevNotes = HashMap<String, String>()
                for (r in existing.itemsList) {
                    // If several lines share a name, the last line's notes win.
                    prevNotes[r.name.lowercase(Locale.ROOT)] = r.notes
                }
                // Only the added quantities, or dishes whose notes changed.
                val added = incoming.itemsList.mapNotNull { r ->
                    val extra = r.quantity - (prevQty[r.name.lowercase(Locale.ROOT)] ?: 0)
                    // With stored tea = 3 and incoming tea = 5, the ticket gets tea x2. A line
                    // that did not grow is printed whole only if its non-blank notes differ from
                    // the stored ones; a reduced quantity prints nothing.
                    when {
                        extra > 0 -> r.copy(quantity = extra)
                        r.notes.isNotBlank() ->
                            if (r.notes == (prevNotes[r.name.lowercase(Locale.ROOT)] ?: "")) null else r
                        else -> null
                    }
                }
                val sameItems = sig(incoming) == sig(existing)
                // Returns without saving when items, status and printer stamp are unchanged; a
                // blank incoming kotPrintedBy counts as unchanged.
                if (sameItems && incoming.statusText == existing.statusText &&
                    (incoming.kotPrintedBy.isBlank() || incoming.kotPrintedBy == existing.kotPrintedBy)
                ) return

                // Keeps the first createdAt and orderNo, using the incoming ones only when the
                // stored values are 0 or blank.
                val createdAt = existing.createdAt.takeIf { it > 0L } ?: incoming.createdAt
                val orderNo = existing.orderNo.ifBlank { incoming.orderNo }
                val merged = incoming.copy(
                    createdAt = createdAt,
                    kotPrintedBy = incoming.kotPrintedBy.ifBlank { existing.kotPrintedBy },
                    orderNo = orderNo
                )
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map { if (it.id == merged.id) merged else it })
                }
                // The bell rings on any item change, even a pure reduction where added is empty.
                // Print state is re-read after the update so the daily number sees the merged
                // list.
                if (!sameItems && phonePrintState(snapshot).printersList.isNotEmpty()) {
                    ringBell()
                    val printState = phonePrintState(_uiState.value)
                    if (added.isNotEmpty()) {
                        // Runs on its own thread so ingest does not wait on network printers.
                        Thread { printKotForRecords(merged, added, printState) }.start()
                    }
                }
            } else {
                // A paid incoming copy replaces the stored one wholesale, without printing.
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map { if (it.id == incoming.id) incoming else it })
                }
            }
        }
        // Re-reads the list so the merged or kept copy is what gets pushed.
        _uiState.value.ordersList.firstOrNull { it.id == incoming.id }?.let { pushOrderTagged(it) }
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
    }

    private fun printNewPhoneOrder(order: OrderRecord) {
        if (order.isPaid || order.itemsList.isEmpty() || licenseBlocks()) return
        // Check-and-add happens under the lock, so only one of two concurrent calls for the same
        // id goes on to print.
        synchronized(autoPrintedIds) {
            if (autoPrintedIds.contains(order.id)) return
            autoPrintedIds.add(order.id)
            if (autoPrintMobile && order.kotPrintedBy.isBlank()) {
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map {
                        if (it.id == order.id) it.copy(kotPrintedBy = "pc") else it
                    })
                }
            }
            // mutableSetOf keeps insertion order, so first() is the oldest id; the set is trimmed
            // to 300 and stored as a comma-joined config value.
            while (autoPrintedIds.size > 300) {
                autoPrintedIds.remove(autoPrintedIds.first())
            }
            LocalStore.updateConfig(mapOf("autoPrintedIds" to autoPrintedIds.joinToString(",")))
        }
        // Printing starts after the lock is released and reads state at launch time.
        viewModelScope.launch(Dispatchers.Default) {
            val state = phonePrintState(_uiState.value)
            if (state.printersList.isNotEmpty()) {
                printKotForRecords(order, order.itemsList, state)
            }
        }
    }

    // Marks the table named in the order's source ("Table N (...") as occupied.
    private fun markTableFor(tables: List<RestaurantTable>, order: OrderRecord): List<RestaurantTable> =
        tables.map { table ->
            if (order.source.startsWith("Table " + table.number + " (") && table.status != TableStatus.OCCUPIED) {
                table.copy(status = TableStatus.OCCUPIED, guestCount = 1)
            } else table
        }

    internal fun printKotForRecords(order: OrderRecord, recs: List<OrderItemRecord>, state: PosUiState) {
        val cart = cartFromRecords(recs, state.allMenuItems)
        val orderNo = com.zennero.app.model.dailyOrderNo(order.id, state.ordersList.map { it.id })
        for (printer in state.printersList) {
            // Skips printers that do not serve this order's waiter.
            if (!phoneWaiterWants(printer, state.printersList, order.servedBy)) continue
            val items = cart.filter { item ->
                val categoryName = state.categories.firstOrNull { it.id == item.menuItem.categoryId }?.name
                // A dish whose category id matches no category goes to every printer that has any
                // assigned categories.
                if (categoryName == null) printer.assignedCategories.isNotEmpty()
                else kotPrinterWants(printer, state.printersList, categoryName, item.menuItem.subCategory)
            }
            if (items.isEmpty()) continue
            val waiter = order.servedBy.ifBlank { state.activeStaff.name }
            // Each printer's total covers only the dishes routed to it.
            var total = 0.0
            for (item in items) {
                total += item.totalPrice
            }
            val info = ReceiptInfo(
                order.id, order.source, items,
                grandTotal = total,
                restaurantName = state.restaurantName,
                branchName = printer.name,
                servedBy = waiter,
                orderNo = orderNo,
                arabic = state.currentLanguage == "Arabic"
            )
            // A render failure becomes null and is handled like a failed send.
            val image: MonoImage? = try {
                ReceiptRenderer.render(printer.dotsWidth) { canvas -> ReceiptLayout.drawKot(canvas, info) }
            } catch (e: Throwable) {
                null
            }
            // Failure is reported per printer, so one bad printer does not stop the others.
            if (image != null && PrinterUtils.sendRasterPrintData(printer.address, image)) continue
            HealthLog.error("Added-dish ticket for " + order.id + " did not print on " + printer.name)
            showSnackBar(
                "\u26a0\ufe0f The added dishes of order " + order.id + " did NOT print on " +
                    printer.name + ". Check the printer."
            )
            ringBell()
        }
    }

    /*
     * Turns the active cart into kitchen orders, takes quick cash payments and prints desk bills, all
     * by reading and replacing the shared UI state held in _uiState. createActiveKotOrder sends the
     * KOT first, then in one state update rebuilds the order record, the table's cart and status, and
     * the table-to-order map, and clears the cart fields; only after that does it push, save and back
     * up the order. printKotAndCompleteOrder and quickCashPayment check the licence and permissions
     * before doing anything. printDeskBill rebuilds a priced receipt from a stored order and renders
     * it once for each chosen printer.
     */

    /**
     * Prints the full priced bill of an order on the main cash printers, preferring the
     * ones set up for the order's waiter and falling back to all main cash printers.
     */
    internal fun printDeskBill(order: OrderRecord, state: PosUiState) {
        if (!autoPrintMobile) return
        // Main cash printers that phoneWaiterWants accepts for the order's waiter are used; if
        // none are accepted, every main cash printer is used instead.
        val printers = state.printersList.filter { it.isMainCashPrinter }
            .filter { phoneWaiterWants(it, state.printersList, order.servedBy) }
            .ifEmpty { state.printersList.filter { it.isMainCashPrinter } }
        // Nothing prints when no main cash printer exists or the order has no item records.
        if (printers.isEmpty() || order.itemsList.isEmpty()) return
        val cart = cartFromRecords(order.itemsList, state.allMenuItems)
        // The stored total is text such as "OMR 9.500", so only digits and dots are kept, leaving
        // "9.500"; if that does not parse, the cart's own sum is used.
        val savedTotalNum = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
            ?: cart.sumOf { it.totalPrice }
        val subTotal = cart.sumOf { it.totalPrice }
        // Discount is derived, not stored: subtotal 10.0 plus tax 0.5 against a saved total of 9.5
        // gives 1.0, and a saved total above subtotal plus tax gives 0.0 rather than a negative
        // discount.
        val info = ReceiptInfo(
            orderId = order.id, tableName = order.source, items = cart,
            subtotal = subTotal, taxAmount = order.taxAmount,
            discountAmount = (subTotal + order.taxAmount - savedTotalNum).coerceAtLeast(0.0),
            grandTotal = savedTotalNum, taxPercentage = state.taxPercentage,
            restaurantName = state.invoiceName, arabicName = state.invoiceNameAr,
            branchName = state.invoiceBranchLine, phone = state.invoicePhone,
            taxId = state.vatId, footerNote = state.receiptFooterNote,
            logoPath = state.invoiceLogoPath, payQrPath = state.payQrPath,
            customerName = order.customerName, customerPhone = order.customerPhone,
            servedBy = order.servedBy.ifBlank { state.activeStaff.name },
            orderNo = com.zennero.app.model.dailyOrderNo(order.id, state.ordersList.map { it.id }),
            design = state.activeInvoiceDesign,
        )
        // Each printer is tried on its own, so one failing printer does not stop the others.
        for (printer in printers) {
            // The receipt is rendered as a bitmap sized to the printer's dot width;
            // a failed render counts as a failed print.
            val bmp: MonoImage? = try {
                ReceiptRenderer.render(printer.dotsWidth) { c ->
                    ReceiptLayout.drawInvoice(c, info)
                }
            } catch (_: Throwable) { null }
            // Only a rendered bitmap that sendRasterPrintData accepts counts as printed; every
            // other outcome is logged with the order id and printer name.
            if (bmp != null && PrinterUtils.sendRasterPrintData(printer.address, bmp)) continue
            HealthLog.error("Desk bill for ${order.id} did not print on ${printer.name}")
        }
    }

    /** Source label for a car delivery order, with the optional car number and mobile number. */
    private fun carDeliverySource(car: String, mobile: String): String {
        // Blank parts are left out: car " AB 12 " with a blank mobile gives "Car Delivery (AB
        // 12)", and adding mobile "555" gives "Car Delivery (AB 12) · 555".
        val plate = if (car.isNotBlank()) " (${car.trim()})" else ""
        val tel = if (mobile.isNotBlank()) " \u00b7 ${mobile.trim()}" else ""
        return "Car Delivery$plate$tel"
    }

    /** Sends the active cart to the kitchen as a KOT order and records it in the orders list. */
    fun createActiveKotOrder() {
        // Car delivery orders are not tied to a table.
        val selectedTable = if (_uiState.value.isCarDelivery) null else _uiState.value.selectedTable
        val cart = _uiState.value.activeCart
        reportQrChanges(selectedTable?.id, cart)

        // The empty-cart message is picked by currentLanguage, with English as the default.
        if (cart.isEmpty()) {
            val lang = _uiState.value.currentLanguage
            showSnackBar(
                if (lang == "Bengali") "অর্ডার করার জন্য কোনো আইটেম যোগ করা হয়নি!"
                else if (lang == "Arabic") "السلة فارغة! يرجى إضافة عناصر أولاً"
                else "Active order is empty! Please add items first."
            )
            return
        }

        val editingId = _uiState.value.activeEditingOrderId
        // A table that already has an open order adds to it instead of starting a second
        // one; an id that points to an order that is no longer open is ignored.
        val sheetId = selectedTable?.let { t ->
            _uiState.value.tableOrderIds[t.id]
                ?.takeIf { id -> _uiState.value.ordersList.find { it.id == id }?.isOpen == true }
        }
        // An order being edited wins over the table's open order, and a fresh id is drawn only
        // when neither exists.
        val currentOrderId = editingId ?: sheetId ?: nextOrderId()

        // Only a brand-new order counts as new; an edit or an open table order does not.
        printKotAndCashierCopy(
            printInvoice = editingId == null && sheetId == null && (selectedTable == null || !_uiState.value.kotOnlyForTables),
            orderIdOverride = currentOrderId
        )
        cameraShot(
            "Print KOT",
            currentOrderId,
            if (selectedTable != null)
                "Table ${selectedTable.number} (${selectedTable.name})"
            else
                "Takeaway / Parcel",
            cart,
            _uiState.value.grandTotal
        )

        // Everything below runs inside one state update, so the order, the table map and the table
        // list change together.
        _uiState.update { state ->
            val subTotal = state.grandTotal
            // Locale.ENGLISH keeps the decimal point, so 12.5 becomes "OMR 12.500", the form
            // printDeskBill later parses back into a number.
            val totalAmountStr = String.format(Locale.ENGLISH, "OMR %.3f", subTotal)
            val itemsRecords = state.activeCart.map {
                OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes)
            }
            val itemsStr = state.activeCart.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" }

            // A cart whose quantities add up to zero or less voids the order instead of
            // sending it, and frees its table.
            val clearedOrderIsCancelled =
                state.activeCart.isNotEmpty() && state.activeCart.sumOf { it.quantity } <= 0

            val editedOrder = state.ordersList.find { it.id == currentOrderId }
            // An existing order keeps its creation time; a new one gets a fresh stamp.
            val bornAt = (editedOrder?.createdAt?.takeIf { it > 0L }) ?: billStamp()
            val sendStatus = if (clearedOrderIsCancelled) "Cancelled" else "Preparing KOT"
            val freshOrder = OrderRecord(
                id = currentOrderId,
                source = if (selectedTable != null)
                    "Table ${selectedTable.number} (${selectedTable.name})"
                else if (state.isCarDelivery)
                    carDeliverySource(state.carNumber, state.carMobile)
                else
                    "Takeaway / Parcel",
                itemsSummary = itemsStr,
                itemsList = itemsRecords,
                totalAmount = totalAmountStr,
                paymentMode = "Pending",
                isPaid = false,
                statusText = sendStatus,
                timeAgo = "Just now",
                createdAt = bornAt,
                taxAmount = state.taxAmount,
                branchId = state.branchId,
                branchName = state.branchName,
                servedBy = editedOrder?.servedBy.takeUnless { it.isNullOrBlank() } ?: state.activeStaff.name,
            )

            // The new record goes to the front and replaces any earlier record with the same id,
            // so an edit never leaves a duplicate.
            val updatedOrdersList = listOf(freshOrder) + state.ordersList.filter { it.id != currentOrderId }

            // Keep the table's cart, or drop it when the order is voided.
            val updatedTableOrders = if (selectedTable != null) {
                if (clearedOrderIsCancelled) {
                    state.tableOrders - selectedTable.id
                } else {
                    state.tableOrders.toMutableMap().apply { put(selectedTable.id, cart) }
                }
            } else {
                state.tableOrders
            }

            val updatedTables = if (selectedTable != null) {
                state.tables.map { t ->
                    if (t.id == selectedTable.id) {
                        if (clearedOrderIsCancelled) {
                            // Free the table when its order is voided.
                            t.copy(
                                status = TableStatus.AVAILABLE,
                                guestCount = 0,
                                occupiedDurationMinutes = 0
                            )
                        } else {
                            t.copy(
                                status = TableStatus.OCCUPIED,
                                guestCount = 1
                            )
                        }
                    } else t
                }
            } else {
                state.tables
            }

            // Remove table from active orders IDs map if its order is cancelled
            val updatedTableOrderIds = if (selectedTable != null) {
                if (clearedOrderIsCancelled) {
                    state.tableOrderIds - selectedTable.id
                } else {
                    // Map plus a pair overwrites the table's earlier id, so each table points to
                    // at most one order.
                    state.tableOrderIds + (selectedTable.id to currentOrderId)
                }
            } else {
                state.tableOrderIds
            }

            // After sending, the cart, discount, tip, car details, selected table and editing id
            // all reset, so the next order starts clean.
            state.copy(
                ordersList = updatedOrdersList,
                tableOrders = updatedTableOrders,
                activeCart = emptyList(),
                appliedDiscountType = null,
                activeTipPct = 0.0,
                tipAmount = 0.0,
                isCarDelivery = false,
                carNumber = "",
                carMobile = "",

                tables = updatedTables,
                tableOrderIds = updatedTableOrderIds,
                selectedTable = null,
                activeEditingOrderId = null
            )
        }
        // The record is read back from the updated state, because the update block has already
        // replaced it.
        val freshlySent = _uiState.value.ordersList.find { it.id == currentOrderId }
        freshlySent?.let { pushOrderTagged(it) }
        // The whole orders list is saved under savedEmail before the server backup is scheduled.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()

        val clearedAsCancelled = _uiState.value.ordersList
            .find { it.id == currentOrderId }?.isCancelled == true
        // A voided order gets its own message and skips the sent-to-kitchen message.
        if (clearedAsCancelled) {
            showSnackBar("🚫 Order cancelled: the kitchen was told, the table is free and it is listed in Reports under Cancelled.")
            return
        }

        val lang = _uiState.value.currentLanguage
        showSnackBar(
            if (lang == "Bengali") "✅অর্ডার সফলভাবে কিচেনে পাঠানো হয়েছে ও অর্ডার তালিকায় যুক্ত হয়েছে!"
            else if (lang == "Arabic") "✅ تم إرسال الطلب وإضافته إلى القائمة بنجاح!"
            else "✅ Order Sent to Kitchen & Added to Orders List!"
        )
    }

    /**
     * KOT and completion are done only through createActiveKotOrder, and only when the licence
     * check passes.
     */
    fun printKotAndCompleteOrder() {
        if (licenseBlocks()) return
        createActiveKotOrder()
    }

    /**
     * Pays the active order in cash right away, unless the payment entry screen
     * takes over the payment.
     */
    fun quickCashPayment() {
        if (licenseBlocks()) return
        // Payment needs both a valid licence and the quickPay permission, and both are checked
        // before the cart is looked at.
        if (denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active order is empty!")
            return
        }
        // When the payment entry screen opens, it handles the payment and this method stops.
        if (openPaymentEntry(startWithCard = false, printBill = true)) return
        // The total is read before completePayment runs, so the message shows the same amount that
        // was passed to it.
        val finalTotal = _uiState.value.grandTotal
        completePayment(PaymentMode.CASH, finalTotal)
        // Three decimals with a dot, for example 4.2 becomes "4.200".
        val totalCash = String.format(Locale.ENGLISH, "%.3f", finalTotal)
        showSnackBar("💵 Cash Payment of OMR $totalCash Completed & Cashier Copy Printed!")
    }

    /*
     * Runs the checkout and cash actions of the POS screen: quick cash, card and online payments, an
     * optional popup for manual cash/card entry, opening the cash drawer, and recording cash handed
     * over by staff. Every action reads the shared _uiState first and usually checks role permissions
     * and licenseBlocks() before doing anything. Payments end in finalizePayment, completePayment or
     * completePaymentWithoutPrinting, and the result is reported with showSnackBar. The popup flow has
     * two steps: openPaymentEntry stores a PaymentEntryRequest in the state, and confirmPaymentEntry
     * later reads and clears it. Handovers are kept newest first in the state, saved to LocalStore and
     * pushed through FirebaseManager.
     */

    /**
     * quiet=true skips the permission check, the camera shot and every snackbar, but still
     * respects the license and the printer setup.
     */
    fun openCashDrawer(quiet: Boolean = false) {
        if (!quiet && !_uiState.value.perms.openDrawer) {
            showSnackBar("Your role does not have access to this action.")
            return
        }
        if (licenseBlocks()) return
        // Only printers flagged isMainCashPrinter are used. With none, the call ends and shows a
        // message only when not quiet.
        val cashPrinters = _uiState.value.printersList.filter { it.isMainCashPrinter }
        if (cashPrinters.isEmpty()) {
            if (!quiet) {
                showSnackBar("No cash bill printer set. Mark a printer as \"Print Cash Bill\" in Settings > Printers.")
            }
            return
        }
        if (!quiet) {
            val st = _uiState.value
            // For the order id, the editing order is tried first, then the selected table's order,
            // then "". The total is 0.0 when the cart is empty.
            cameraShot(
                "Open Drawer",
                st.activeEditingOrderId
                    ?: (st.selectedTable?.let { st.tableOrderIds[it.id] } ?: ""),
                st.selectedTable?.name ?: "No order",
                st.activeCart,
                if (st.activeCart.isEmpty()) 0.0 else st.grandTotal
            )
        }
        // Printer calls run on a new thread so the caller does not wait on them. Every cash
        // printer is tried, and the drawer counts as opened if any one call returns true.
        Thread {
            val results = cashPrinters.map { PrinterUtils.openCashDrawer(it.address) }
            if (!quiet) {
                val ok = results.any { it }
                showSnackBar(
                    if (ok) "\uD83D\uDCB0 Cash drawer opened"
                    else "Could not reach the cash printer to open the drawer."
                )
            }
        }.start()
    }

    // Instant cash payment with NO bill printed (accounting still counts).
    fun quickCashPaymentNoBill() {
        if (!_uiState.value.perms.cashNoBill) { showSnackBar("Your role does not have access to this action."); return }
        if (licenseBlocks()) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        // Optional manual payment popup (mixed cash/card)
        if (openPaymentEntry(startWithCard = false, printBill = false)) return
        // The total is captured before finalizing, so the snackbar shows the amount that was
        // charged.
        val t = _uiState.value.grandTotal
        finalizePayment(PaymentMode.CASH, print = true, printBill = false)
        // English locale with three decimals keeps a dot separator, e.g. 5.5 becomes "5.500".
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83D\uDCB5 Cash Payment of OMR $tot Saved (No Bill Printed)")
    }

    // Instant card payment of the whole bill.
    fun quickCardPayment() {
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        // Optional manual payment popup (mixed cash/card)
        if (openPaymentEntry(startWithCard = true, printBill = true)) return
        val t = _uiState.value.grandTotal
        completePayment(PaymentMode.CARD, t)
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83D\uDCB3 Card Payment of OMR $tot Completed!")
    }

    // Open the optional payment popup for the manual cash/card selection. Returns false when the
    // feature is off (caller then pays straight through, the default behaviour).
    private fun openPaymentEntry(startWithCard: Boolean, printBill: Boolean): Boolean {
        if (!_uiState.value.paymentEntryEnabled) return false
        // The popup is driven by paymentEntry in the state. The request keeps the starting tab and
        // the printBill choice for confirmPaymentEntry.
        _uiState.update { it.copy(paymentEntry = PaymentEntryRequest(startWithCard, printBill)) }
        return true
    }

    fun closePaymentEntry() {
        _uiState.update { it.copy(paymentEntry = null) }
    }

    /**
     * Confirm the manual payment with the cash handed over and the amount taken by card.
     * Ignored if no popup is open or the license blocks it.
     */
    fun confirmPaymentEntry(cashGiven: Double, card: Double) {
        // Does nothing unless a popup request is pending.
        val req = _uiState.value.paymentEntry ?: return
        if (licenseBlocks()) return
        val st = _uiState.value
        if (st.activeCart.isEmpty()) { closePaymentEntry(); showSnackBar("Active order is empty!"); return }
        val total = st.grandTotal
        // Rounds to three decimals: 1.23456 becomes 1235 thousandths, so 1.235.
        val r3: (Double) -> Double = { Math.round(it * 1000.0) / 1000.0 }

        // Card is capped at the bill total; the cash handed over must cover at least the
        // remainder of the bill once the card part is taken off.
        val chargeCard = r3(card.coerceIn(0.0, total))
        // Example: total 10.500, card 4.000, cash 7.000 gives chargeCard 4.0 and cashNeeded 6.5. A
        // card value of 12 would be capped at 10.5, making cashNeeded 0.
        val cashNeeded = r3(total - chargeCard)
        val received = r3(cashGiven.coerceAtLeast(0.0))
        // The 0.0005 margin (half of the third decimal) absorbs floating-point error. Too little
        // cash leaves the popup open and shows the amount still owed.
        if (received + 0.0005 < cashNeeded) {
            val short = String.format(java.util.Locale.ENGLISH, "%.3f", cashNeeded - received)
            showSnackBar("Still to pay: OMR $short")
            return
        }
        // Change to hand back: the cash tendered beyond what the bill still needs after card.
        val ourCash = r3(received - cashNeeded)

        // No card part means CASH, no cash part means CARD, and anything else is MIXED.
        val mode = when {
            chargeCard <= 0.0005 -> PaymentMode.CASH
            cashNeeded <= 0.0005 -> PaymentMode.CARD
            else -> PaymentMode.MIXED
        }
        val fmt: (Double) -> String = {
            "OMR " + String.format(java.util.Locale.ENGLISH, "%.3f", it)
        }
        // Lines under the 0.0005 margin are left out, so a card-only payment lists just "Card".
        val lines = mutableListOf<Pair<String, String>>()
        if (received > 0.0005) lines += "Cash received" to fmt(received)
        if (chargeCard > 0.0005) lines += "Card" to fmt(chargeCard)
        if (ourCash > 0.0005) lines += "Change" to fmt(ourCash)
        nextBillPaymentLines = lines

        _uiState.update { it.copy(paymentEntry = null) }
        // Only MIXED passes the card portion on; CASH and CARD pass 0.0. printBill comes from the
        // request saved when the popup opened.
        finalizePayment(
            mode,
            true,
            req.printBill,
            if (mode == PaymentMode.MIXED) chargeCard else 0.0
        )
        nextBillPaymentLines = emptyList()

        // Clear, money-honest confirmation.
        val msg: String = when (mode) {
            PaymentMode.CARD -> "\uD83D\uDCB3 Card Payment of ${fmt(total)} Completed!"
            PaymentMode.MIXED -> {
                // The message shows the cash the bill needed (cashNeeded), not the cash received;
                // change is listed separately.
                val tot=fmt(total); val c=fmt(cashNeeded); val cd=fmt(chargeCard)
                val change = if (ourCash > 0.0005) " \u00B7 Give change ${fmt(ourCash)}" else ""
                "\u2705 Paid $tot: Cash $c + Card $cd$change"
            }
            else -> {
                val tot=fmt(total)
                val change = if (ourCash > 0.0005) " \u00B7 Give change ${fmt(ourCash)}" else ""
                "\uD83D\uDCB5 Cash $tot paid$change"
            }
        }
        showSnackBar(msg)
    }

    // Instant online-accounting payment with NO bill printed.
    fun quickOnlinePayment() {
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        val t = _uiState.value.grandTotal
        // Charges the full total as ONLINE through the path that does not print.
        completePaymentWithoutPrinting(PaymentMode.ONLINE, t)
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83C\uDF10 Online Payment of OMR $tot Completed (No Print)!")
    }

    // ===================== MY CASH · handover to manager/owner =====================

    fun openMyAccount(open: Boolean) {
        _uiState.update { it.copy(showMyAccount = open) }
    }

    // ===================== SECURITY · PIN gate on launch =====================
    fun setPinOnStart(on: Boolean) {
        _uiState.update { it.copy(pinLockOnStart = on) }
        // Saved as the text "true" or "false" in the local config.
        LocalStore.updateConfig(mapOf("pinOnStart" to on.toString()))
    }

    private fun saveHandovers() {
        // The list is newest first, so take(2000) keeps the latest 2000 handovers.
        val payload = HandoverCodec.encodeList(_uiState.value.handovers.take(2000))
        LocalStore.updateConfig(mapOf("handovers" to payload))
    }

    // Manager/owner accepts a cashier's cash
    fun recordHandover(staff: String, branchId: String, branchName: String, amount: Double, note: String = ""): String? {
        // Returns null on success, or a message explaining why nothing was recorded.
        if (!canReceiveStaffCash) return "Only the owner or a manager can receive cash."
        // The NaN check is needed because NaN <= 0.0 is false.
        if (amount.isNaN() || amount <= 0.0) return "Enter the amount received."
        val st = _uiState.value
        // The id is the current millis in base 36 plus a random four-digit number. The amount is
        // rounded to three decimals, the receiver is the active staff member, and the note is
        // trimmed to 120 characters.
        val h = CashHandover(
            "h_${System.currentTimeMillis().toString(36)}${(1000..9999).random()}",
            staff.trim(),
            branchId,
            branchName,
            Math.round(amount * 1000.0) / 1000.0,
            System.currentTimeMillis(),
            st.activeStaff.name,
            note.trim().take(120)
        )
        // The new handover goes to the front of the list, which keeps the list newest first.
        _uiState.update { it.copy(handovers = listOf(h) + it.handovers) }
        saveHandovers()
        // Pushed under the saved login email after the local save.
        FirebaseManager.pushHandover(st.savedEmail, h.id, h)
        showSnackBar("\u2705 ${st.currencySymbol} ${"%.3f".format(java.util.Locale.ENGLISH, h.amount)} received from ${h.staff}.")
        return null
    }

    /*
     * Shift handover, owner notices, order snapshots, stock deduction and PIN settings all read the
     * current snapshot from _uiState and write changes back through _uiState.update. Ending a shift
     * runs in a fixed order: check for open orders, resolve the receiver PIN, validate the amount,
     * record and push a CashHandover, then close the dialog and lock the terminal. Deducting stock
     * changes allMenuItems first, then refreshes the filtered menu and syncs the catalog. PIN
     * exemptions live in pinOff, a set of keys saved locally as one comma-joined string and synced to
     * the cloud.
     */

    /** End the shift: hand the cash over to the Owner, a Branch Manager or another staff
     *  member allowed to receive cash, identified by PIN.
     *  Refuses while any order is still unpaid/open.
     *  Returns null on success (then locks the terminal) or an error message. */
    fun endShift(receiverPin: String, amount: Double, note: String): String? {
        val cur = _uiState.value
        val active = cur.activeStaff

        // Guard 1 — no open bills. Owners and Branch Managers see all of the branch, others only their own.
        val pendingRole = active.role
        // Every role other than Owner and Branch Manager counts as a cashier, so the open-order
        // check then only covers orders whose servedBy matches the active staff name, ignoring
        // case.
        val isCashier = (pendingRole != "Owner" && pendingRole != "Branch Manager")
        val pending = cur.ordersList.filter {
            it.isOpen && it.branchId == cur.branchId &&
                (!isCashier || it.servedBy.equals(active.name, true))
        }
        if (pending.isNotEmpty()) {
            // At most four order labels are listed, with " ..." added when there are more; six
            // open orders show four labels and then " ...".
            return " unpaid order(s) are still open (" +
                pending.take(4).joinToString(", ") { orderLabel(it) } +
                (if (pending.size > 4) " ..." else "") +
                "). Take their payment or cancel them before ending the shift."
        }
        // Guard 2 — receiver PIN: Owner always; the branch PIN on a branch device; otherwise
        // another staff account with receive-cash permission.
        val pin = receiverPin.trim()
        // The branches are tried in order: a blank PIN matches nobody, the owner PIN wins next,
        // the branch PIN counts only on a branch device, and last comes a staff member with
        // receiveCash. A member whose name and role label both equal the active staff's is
        // skipped, so the giver cannot receive their own cash.
        val receiver: String? = when {
            pin.isEmpty() -> null
            pin == cur.savedPin ->
                ownerDisplayName(cur.savedEmail).takeIf { it.isNotBlank() } ?: "Owner"
            cur.isBranchDevice && cur.currentBranch?.pin == pin ->
                cur.branchName.ifBlank { "Branch Manager" }
            else -> cur.staffMembers.firstOrNull { m ->
                m.pin == pin && !(m.name == active.name && m.role.label == active.role) &&
                    StaffAccess.permsFor(m.role.label, m).receiveCash
            }?.name
        }
        if (receiver == null) {
            return "Wrong PIN, or this person may not receive cash. The owner or a manager types their PIN."
        }
        // NaN and negative amounts are rejected, but zero passes and ends the shift without a
        // handover record.
        if (amount.isNaN() || amount < 0) return "Enter the amount handed over."
        // Record the handover (skip zero-cash shifts).
        if (amount > 0.0005) {
            // The id is "h_", then the current millis in base 36, then a random four-digit number.
            val h = CashHandover(
                id = "h_" + System.currentTimeMillis().toString(36) + (1000..9999).random(),
                staff = active.name.trim(),
                branchId = cur.branchId,
                branchName = cur.branchName,
                amount = Math.round(amount * 1000.0) / 1000.0,
                at = System.currentTimeMillis(),
                by = receiver,
                note = note.trim().ifBlank { "End of shift" }.take(120)
            )
            // The new handover is put first so the list stays newest-first. It is saved locally
            // before it is pushed to the cloud.
            _uiState.update { it.copy(handovers = listOf(h) + it.handovers) }
            saveHandovers()
            FirebaseManager.pushHandover(cur.savedEmail, h.id, h)
        }
        // The shift is over — staff signs out (terminal returns to browsable).
        // The end-shift form is part of the My Account dialog: both close.
        _uiState.update { it.copy(showEndShiftDialog = false, showMyAccount = false) }
        lockTerminal()
        // The message uses the cur snapshot taken at the start and the unrounded amount, formatted
        // to three decimals.
        showSnackBar("✅ Shift ended: ${cur.currencySymbol} ${"%.3f".format(java.util.Locale.ENGLISH, amount)} handed to $receiver.")
        return null
    }

    /** Cashier sends an operational note to the owner's dashboard inbox (cloud). */
    fun sendNoticeToOwner(text: String): Boolean {
        val cur = _uiState.value
        val clean = text.trim()
        // Nothing is sent when the text is blank or no owner email is saved. A true result only
        // means the push call was made.
        if (clean.isEmpty() || cur.savedEmail.isBlank()) return false
        val id = "n_" + System.currentTimeMillis().toString(36) + (1000..9999).random()
        FirebaseManager.pushNotice(
            email = cur.savedEmail, id = id, text = clean,
            branchId = cur.branchId, branchName = cur.branchName.ifBlank { "Main Branch" },
            from = cur.activeStaff.name
        )
        showSnackBar("✅ Message sent to the owner.")
        return true
    }

    /** Tells the owner's inbox that an item ran out; [onResult] gets the outcome. */
    fun notifyOutOfStock(itemId: String, onResult: (String) -> Unit) {
        val item = _uiState.value.allMenuItems.firstOrNull { it.id == itemId } ?: return
        onResult(if (sendNoticeToOwner("Out of stock: ${item.name}")) "Owner told: ${item.name} is out of stock." else "Could not send: no owner account on this device.")
    }

    // ----- Order camera snapshots -----

    private fun cameraShot(action: String, orderId: String, source: String, cart: List<OrderItem>, total: Double, staff: String = "") {
        val cur = _uiState.value
        val fmt = { v: Double -> "%.3f".format(java.util.Locale.ENGLISH, v) }
        // Each line reads like "2 × Tea @ 0.500 = 1.000", with any notes added in parentheses.
        val items = if (cart.isEmpty()) "No items on the order." else
            cart.joinToString("\n") {
                "${it.quantity} × ${it.menuItem.name} @ ${fmt(it.menuItem.price)} = ${fmt(it.totalPrice)}" +
                    (if (!it.notes.isNullOrBlank()) " (${it.notes})" else "")
            }
        // The total label always carries the "OMR" prefix, not cur.currencySymbol.
        OrderPhotos.capture(
            email = cur.savedEmail, action = action, orderId = orderId,
            source = source, total = "OMR ${fmt(total)}",
            staff = staff.ifBlank { cur.activeStaff.name }, items = items,
            shop = cur.restaurantName
        )
    }

    /** Subtract sold quantities from stock and warn about items running low. */
    private fun deductStock(lines: List<OrderItem>) {
        val sold = HashMap<String, Int>()
        // Everything after "::" is cut from the id so variants add up under their base item;
        // "tea::large" ×2 plus "tea" ×1 gives sold["tea"] = 3.
        for (l in lines) sold.merge(l.menuItem.id.substringBefore("::"), l.quantity) { a, b -> a + b }
        val all = _uiState.value.allMenuItems
        if (all.isEmpty()) return
        // Returning early skips the state update and the cloud sync when no stock-tracked item was
        // sold.
        if (all.none { it.trackStock && it.id in sold }) return
        val low = mutableListOf<String>()
        val updated = all.map { m ->
            val q = sold[m.id]
            if (q != null && m.trackStock) {
                // Stock never goes below zero: stock 2 with 5 sold becomes 0.
                val nm = m.copy(stock = (m.stock - q).coerceAtLeast(0))
                if (nm.isLowStock()) low += "${nm.name} (${nm.stock})"
                nm
            } else m
        }
        _uiState.update { it.copy(allMenuItems = updated) }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        // The low-stock warning appears 3.5 s later and runs in viewModelScope, so it is cancelled
        // if the view model is cleared first.
        if (low.isNotEmpty()) viewModelScope.launch {
            delay(3500)
            showSnackBar("⚠ Low stock: ${low.joinToString(", ")}")
        }
    }

    fun setPinRequired(key: String, required: Boolean) {
        val set = _uiState.value.pinOff
        // pinOff holds the keys that need no PIN, so requiring a PIN removes the key and waiving
        // it adds the key.
        val next = if (required) set - key else set + key
        _uiState.update { it.copy(pinOff = next) }
        LocalStore.updateConfig(mapOf("pinOff" to next.joinToString(",")))
        syncSettingsToCloud()
    }

    /**
     * Accepts the owner PIN, the branch PIN on a branch device, or the PIN of a MANAGER-role staff
     * member of this same branch. A blank PIN never matches.
     */
    private fun isManagerPin(pin: String): Boolean {
        val cur = _uiState.value
        if (pin.isBlank()) return false
        if (pin == cur.savedPin) return true
        if (cur.isBranchDevice && cur.currentBranch?.pin == pin) return true
        return cur.staffMembers.any { it.pin == pin && it.role == StaffRole.MANAGER && it.branchId == cur.branchId }
    }

    /*
     * Manages changes to already-paid bills: switching a bill's payment method, and returning some or
     * all of its items for a proportional refund. Both operations read one snapshot of `_uiState`,
     * validate it, update the order list and drawer total in a single `update`, and then persist in a
     * fixed order: push the order, save locally, schedule a backup, and save the cash drawer when its
     * balance moved. Returns also put stock back, credit due customers and record a camera event.
     */
    // This file shows one part of the PosViewModel class: the handling of payment method changes
    // and of item returns on paid bills, with their PIN checks, stock, customer and cash drawer updates.

    /**
     * Checks run in a fixed order (PIN, order exists, paid, not due, different mode), and the
     * first failure's message is returned; null means the change was applied.
     */
    fun changePaymentMethod(orderId: String, newMode: PaymentMode, pin: String): String? {
        val state = _uiState.value
        // The PIN is checked only when `canChangePaymentWithoutPin` is false, and it is trimmed
        // first, so " 1234 " is treated the same as "1234".
        if (!canChangePaymentWithoutPin && !isManagerPin(pin.trim()))
            return "Wrong PIN. Type the owner's or a manager's PIN."
        val order = state.ordersList.firstOrNull { it.id == orderId }
            ?: return "Order not found."
        if (!order.isPaid) return "Only a paid bill can be changed."
        if (order.paymentMode == PaymentMode.DUE.label)
            return "A credit (due) bill is settled from the customer's account, not here."
        if (order.paymentMode.equals(newMode.label, ignoreCase = true))
            return "The bill is already paid that way."
        val gross = SalesReportCalculator.amountOf(order)
        // Cash to remove from the drawer: cash leg of the old payment...
        val cashOut = when {
            // For a mixed bill only the cash leg leaves the drawer: gross 10.000 with mixedCardAmount
            // 4.000 gives cashOut 6.000, and a card part larger than gross gives 0.
            order.paymentMode == PaymentMode.MIXED.label ->
                (gross - order.mixedCardAmount).coerceAtLeast(0.0)
            order.paymentMode.equals(PaymentMode.CASH.label, true) -> gross
            else -> 0.0
        }
        // ...and cash to add for the new payment (only Cash brings cash in).
        val cashIn = if (newMode == PaymentMode.CASH) gross else 0.0

        // `updated` is built from the pre-update snapshot, so the notice and snackbar below can
        // still show the old mode from `order`.
        val updated = order.copy(paymentMode = newMode.label)
        _uiState.update { s ->
            s.copy(
                ordersList = s.ordersList.map { if (it.id == orderId) updated else it },
                totalCashCollected = (s.totalCashCollected + cashIn - cashOut).coerceAtLeast(0.0),
            )
        }
        // Saving locally reads `_uiState.value` again so it stores the list that already holds
        // `updated`; the drawer is saved only when the net drawer change is non-zero, for example
        // Card to Card-like modes.
        pushOrderEverywhere(state.savedEmail, updated)
        LocalPosStorage.saveOrders(state.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()
        if (cashIn != cashOut) saveCashDrawer()

        val money: (Double) -> String = { String.format(Locale.ENGLISH, "%.3f", it) }
        val who = state.activeStaff.name.ifBlank { "Staff" }
        // If the bill has no number, the text after the last dash of the id is shown, so id
        // "o-17-42" gives "#42".
        val no = order.orderNo.ifBlank { order.id.substringAfterLast('-') }
        if (state.savedEmail.isNotBlank()) {
            // A branch device keeps its branch name even when blank; other devices fall back to
            // "Main".
            val branchName = if (state.isBranchDevice) state.branchName
                else state.branchName.ifBlank { "Main" }
            // The notice id is stamped with the current milliseconds, and a notice is sent only
            // when an account email is saved.
            FirebaseManager.pushNotice(
                state.savedEmail, "pay_${System.currentTimeMillis()}",
                "Payment method changed: bill #$no (OMR ${money(gross)}) " +
                    "${order.paymentMode} -> ${newMode.label}, by $who",
                state.branchId, branchName, who,
            )
        }
        showSnackBar("🔁 Bill #$no: ${order.paymentMode} → ${newMode.label} (OMR ${money(gross)})")
        return null
    }

    // ===== RETURNS / REFUND =====

    // Return some (or all) items of a PAID bill, settling the refund.
    // `returnQty` maps line-index -> quantity to return (≤ bill quantity).
    // Returns null on success, or an error message.
    fun returnOrderItems(
        orderId: String,
        returnQty: Map<Int, Int>,
        reason: String,
        adminPin: String,
    ): String? {
        // A blank saved PIN refuses the return outright, so an empty PIN entry can never match it;
        // here the PIN is compared exactly, without trimming.
        val s = _uiState.value
        if (!canReturnWithoutPin) {
            if (s.savedPin.isBlank()) return "No admin PIN is set on this device."
            if (adminPin != s.savedPin) return "Wrong admin PIN."
        }
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return "Order not found."
        if (!order.isPaid) return "Only a paid bill can be returned. Edit the open order instead."

        // The items that are actually being returned.
        val returnedLines = order.itemsList.mapIndexedNotNull { i, li ->
            val q = (returnQty[i] ?: 0).coerceIn(0, li.quantity)
            // Each requested quantity is clamped to 0..line quantity: asking for 5 of 3 returns 3,
            // and a negative or missing index returns nothing.
            if (q > 0) li.copy(quantity = q) else null
        }
        if (returnedLines.isEmpty()) return "Choose at least one item to return."

        // What stays on the bill (quantity reduced across all lines).
        val keptLines = order.itemsList.mapIndexedNotNull { i, li ->
            val q = li.quantity - (returnQty[i] ?: 0).coerceIn(0, li.quantity)
            // The same clamp is used here, so for each line the returned and kept quantities add
            // up to the original quantity.
            if (q > 0) li.copy(quantity = q) else null
        }

        // Refund the charged total in proportion to the returned lines' share
        // of the bill's line totals.
        val charged = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
        val lineTotal = order.itemsList.sumOf { it.totalPrice }
        val refund = when {
            // A full return refunds the whole charged amount whatever the line totals are. A
            // partial return on lines that total zero refunds nothing.
            keptLines.isEmpty() -> 1.0   // whole bill is being returned
            lineTotal > 0 -> returnedLines.sumOf { it.totalPrice } / lineTotal
            else -> 0.0
        }
        // Rounds half up to three decimals, which matches the OMR format used in the totals text.
        fun r3(v: Double) = Math.round(v * 1000.0) / 1000.0
        val refundAmount = r3(charged * refund)
        val newTotal = if (keptLines.isEmpty()) 0.0 else r3((charged - refundAmount).coerceAtLeast(0.0))
        val newTotalText = "OMR ${String.format(Locale.ENGLISH, "%.3f", newTotal)}"
        // Tax is scaled by the share that stays on the bill, so a share of 0.25 leaves 75% of the
        // earlier tax.
        val newTax = r3(order.taxAmount * (1 - refund))

        // Earlier returns are merged with this one by name and unit price, adding up their
        // quantities. The order note is replaced with the reason, staff name and time, and blank
        // parts such as an empty reason are dropped.
        val updated = order.copy(
            itemsList = keptLines,
            itemsSummary = if (keptLines.isEmpty()) "Returned: " + returnedLines.joinToString(", ") { "${it.name} x${it.quantity}" }
                        else keptLines.joinToString(", ") { "${it.name} x${it.quantity}" },
            totalAmount = newTotalText,
            // A fully emptied bill is a cancelled/returned bill, not a zero-value sale.
            statusText = if (keptLines.isEmpty()) "Returned / Cancelled" else "Partly Returned",
            taxAmount = newTax,
            returnedItems = (order.returnedItems + returnedLines)
                .groupBy { it.name to it.unitPrice }
                .map { (k, v) -> OrderItemRecord(k.first, v.sumOf { it.quantity }, k.second) },
            refundAmount = r3(order.refundAmount + refundAmount),
            returnNote = listOf(reason.trim(), "by ${s.activeStaff.name}",
                SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(Date()))
                .filter { it.isNotBlank() }.joinToString(" · "),
        )

        // Only a cash or mixed settlement touches the drawer (cash returned to the customer).
        val isCash = order.paymentMode.equals(PaymentMode.CASH.label, true) ||
            order.paymentMode == PaymentMode.MIXED.label
        // The full refund is taken out of the drawer total for cash and mixed bills, and the total
        // never goes below zero.
        _uiState.update { cur ->
            cur.copy(
                ordersList = cur.ordersList.map { if (it.id == orderId) updated else it },
                totalCashCollected = if (isCash) (cur.totalCashCollected - refundAmount).coerceAtLeast(0.0)
                                     else cur.totalCashCollected,
            )
        }

        // Put the returned stock back into inventory.
        restoreStock(returnedLines)

        // A credit (due) bill: credit the refund back to the customer's account.
        if (order.paymentMode == PaymentMode.DUE.label) {
            // The customer is the one whose ledger has any entry linked to this order; if there is
            // none, no credit is recorded.
            val customer = s.customers.firstOrNull { c -> c.entries.any { it.orderId == order.id } }
            if (customer != null) {
                // A "paid" entry for the refund amount, tagged with the order id, is added to that
                // customer's ledger.
                changeCustomer(customer.id) { c ->
                    c.copy(entries = c.entries + CustomerEntry(
                        id = newEntryId(), kind = "paid", amount = refundAmount,
                        at = System.currentTimeMillis(),
                        note = "Returned items" + if (reason.isBlank()) "" else ": ${reason.trim()}",
                        orderId = order.id, by = s.activeStaff.name,
                    ))
                }
            }
        }

        // The persistence order is the same as for payment changes; the drawer is saved and opened
        // only for cash or mixed bills.
        pushOrderEverywhere(s.savedEmail, updated)
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()
        if (isCash) {
            saveCashDrawer()
            openCashDrawer(quiet = true)  // refunding cash pops the drawer
        }
        // Camera: clip the return.
        cameraShot(
            action = if (keptLines.isEmpty()) "Bill Cancelled / Returned" else "Items Returned",
            orderId = order.id,
            source = order.source,
            cart = returnedLines.map { li ->
                OrderItem(
                    menuItem = MenuItem(
                        id = "r_" + li.name.hashCode(),
                        name = li.name,
                        categoryId = "",
                        price = li.unitPrice,
                    ),
                    quantity = li.quantity,
                )
            },
            total = refundAmount,
        )
        // The message shows the rounded refund and mentions the cash drawer only when cash was
        // taken from it.
        showSnackBar("↩ ${order.id}: OMR ${String.format(Locale.ENGLISH, "%.3f", refundAmount)} returned${if (isCash) " from the cash drawer" else ""}")
        return null
    }

    /*
     * Ends a sale in the point-of-sale screen state and puts returned stock back. finalizePayment
     * turns the active cart into a paid order record, updating a held order or adding a new one, then
     * frees the table and clears the cart. restoreStock adds returned quantities back to stock-tracked
     * menu items. Both read and replace the shared _uiState snapshot through update. restoreStock then
     * refreshes the filtered menu and syncs the catalog. finalizePayment prints or opens the drawer
     * first, then deducts stock, pushes and saves orders, backs up, and may send a PDF bill on a
     * background thread.
     */

    /**
     * Puts the quantities of returned order lines back into the stock of
     * stock-tracked menu items (a size suffix such as " (Small)" is ignored).
     */
    private fun restoreStock(lines: List<OrderItemRecord>) {
        // The pattern strips a trailing size tag, so "Latte (Large)" and "Latte" count as the same
        // item.
        val sizeSuffix = Regex(" \\((Small|Medium|Large)\\)$")
        // Keys are trimmed and lowercased. For example, lines "Tea (Small)" x2 and "tea" x1 become
        // {"tea": 3}.
        val grouped = lines.groupBy {
            sizeSuffix.replace(it.name, "").trim().lowercase()
        }.mapValues { it.value.sumOf { l -> l.quantity } }

        val items = _uiState.value.allMenuItems
        // With no menu loaded there is nothing to restore, so no state update or cloud sync
        // happens.
        if (items.isEmpty()) return

        // This check returns early when no tracked item matches, which skips the state update and
        // the catalog sync.
        val hasAny = items.any { it.trackStock && grouped.containsKey(it.name.trim().lowercase()) }
        if (!hasAny) return

        val newAll = items.map { item ->
            if (!item.trackStock) return@map item
            // The menu name is normalized the same way as the group keys. Items with no returned
            // lines stay unchanged. A stock of 5 with 3 returned becomes 8.
            val qty = grouped[item.name.trim().lowercase()] ?: return@map item
            item.copy(stock = item.stock + qty)
        }

        _uiState.update { it.copy(allMenuItems = newAll) }
        // The filtered list is derived from allMenuItems, so it is recomputed after the update.
        updateFilteredMenuItems()
        syncCatalogWithCloud()
    }

    /**
     * Finalizes the payment and clears the active table/cart.
     * If the order was already saved (dine-in KOT flow), updates the
     * existing record instead of creating a duplicate Order ID.
     */
    private fun finalizePayment(mode: PaymentMode, print: Boolean, printBill: Boolean = print, mixedCardSplit: Double = 0.0): String? {
        val state = _uiState.value
        // An empty cart returns null without printing, touching the drawer or changing state.
        if (state.activeCart.isEmpty()) return null

        val table = state.selectedTable
        reportQrChanges(table?.id, state.activeCart)
        // Does this sale update an existing (held) order or start a new one?
        val editing: String? = state.activeEditingOrderId
            ?: table?.let { state.tableOrderIds[it.id] }

        // Only update an existing order if it is still in the order list.
        val existingOrder = state.ordersList.find { it.id == editing }
        // If the resolved id is not found in ordersList, a fresh id is used and the sale is
        // treated as new.
        val orderId = existingOrder?.id ?: nextOrderId()
        val isNewOrder = existingOrder == null

        val openDrawer = mode == PaymentMode.CASH || mode == PaymentMode.MIXED
        val billForReceipt = printBill && state.printBillOnPay
        // KOT prints only for new orders, and the bill prints only when both flags allow it. For
        // example, a held order paid by card with printBill false prints nothing and opens no
        // drawer.
        if (print && (billForReceipt || isNewOrder)) {
            printKotAndCashierCopy(
                printInvoice      = billForReceipt,
                printKot          = isNewOrder,
                orderIdOverride   = orderId,
                openDrawer        = openDrawer,
                billViaAppIfNoPrinter = billForReceipt
            )
        } else if (openDrawer) {
            // This branch still opens the drawer for cash or mixed payments when nothing is
            // printed.
            openCashDrawer(quiet = true)
        }

        // One timestamp is taken here and reused for both createdAt and paidAt, so they match on
        // new orders.
        val backAt = billStamp()
        _uiState.update { s ->
            val newTableOrders = s.tableOrders.toMutableMap().apply { if (table != null) remove(table.id) }
            val newTableIds    = s.tableOrderIds.toMutableMap().apply { if (table != null) remove(table.id) }
            val updatedTables  = if (table != null) s.tables.map { if (it.id == table.id) it.copy(status = TableStatus.AVAILABLE, guestCount = 0) else it } else s.tables

            // Only the cash share is added. A MIXED total of 10.000 with 4.000 on card adds 6.000.
            // The coercion keeps the added amount from going negative if the card share exceeds
            // the total.
            val updatedTotalCash = when (mode) {
                PaymentMode.CASH -> s.totalCashCollected + s.grandTotal
                PaymentMode.MIXED -> s.totalCashCollected + (s.grandTotal - mixedCardSplit).coerceAtLeast(0.0)
                else -> s.totalCashCollected
            }

            val summary = s.activeCart.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" }
            val orderLines = s.activeCart.map { OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes) }
            // The English locale forces a dot decimal separator whatever the device locale, so 2.5
            // becomes "OMR 2.500".
            val totalStr = "OMR ${"%.3f".format(Locale.ENGLISH, s.grandTotal)}"

            val updatedOrders = if (existingOrder != null) {
                // Update the existing held order
                s.ordersList.map { o ->
                    if (o.id == existingOrder.id) {
                        o.copy(
                            itemsSummary  = summary,
                            itemsList     = orderLines,
                            totalAmount   = totalStr,
                            paymentMode   = mode.label,
                            isPaid        = true,
                            statusText    = "Paid & Completed",
                            timeAgo       = "Just now",
                            // A back-dated bill can only move the creation time earlier.
                            createdAt     = (o.createdAt.takeIf { it > 0 } ?: backAt).let {
                                // The original creation time is kept unless it is zero. With an
                                // override, the earlier value wins: an original of 1000 and a
                                // backAt of 800 give 800, but without an override 1000 stays.
                                if (s.billDateOverride != null) minOf(it, backAt) else it
                            },
                            taxAmount     = s.taxAmount,
                            branchId      = o.branchId.ifBlank { s.branchId },
                            branchName    = o.branchName.ifBlank { s.branchName },
                            servedBy      = o.servedBy.ifBlank { s.activeStaff.name },
                            mixedCardAmount = mixedCardSplit,
                            // Record WHO collected the money.
                            collector     = s.activeStaff.name,
                            paidBy        = s.activeStaff.name,
                            customerName  = buildList { add(billCustomer(s).first.ifBlank { o.customerName }) }.first(),
                            customerPhone = billCustomer(s).second.ifBlank { o.customerPhone },
                            dayTime       = backAt
                        )
                    } else o
                }
            } else {
                // New in-and-out / delivery order
                val orderSource = if (s.isCarDelivery) carDeliverySource(s.carNumber, s.carMobile)
                                  else if (table != null) "Table ${table.number} (${table.name})" else "Takeaway"
                // The new record is placed before the existing orders, so the list stays newest
                // first.
                listOf(OrderRecord(
                    id = orderId,
                    source = orderSource,
                    itemsSummary = summary,
                    itemsList = orderLines,
                    totalAmount = totalStr,
                    paymentMode = mode.label,
                    isPaid = true,
                    statusText = "Paid & Completed",
                    timeAgo = "Just now",
                    createdAt = backAt,
                    taxAmount = s.taxAmount,
                    branchId = s.branchId,
                    branchName = s.branchName,
                    servedBy = s.activeStaff.name,
                    mixedCardAmount = mixedCardSplit,
                    // POS sales are taken by the logged-in staff member.
                    collector = s.activeStaff.name,
                    // The cash goes to the same person's pocket (StaffAccounts).
                    paidBy = s.activeStaff.name,
                    customerName = billCustomer(s).first,
                    customerPhone = billCustomer(s).second,
                    dayTime = backAt
                )) + s.ordersList
            }

            // selectedTable is replaced by the freed copy, so the screen sees it as AVAILABLE with
            // zero guests instead of the old object.
            val clearedTable = table?.let { t -> updatedTables.find { it.id == t.id } }
            s.copy(
                tables          = updatedTables,
                selectedTable   = clearedTable,
                activeCart      = emptyList(),
                isPaymentDialogOpen = false,
                totalCashCollected = updatedTotalCash,
                tableOrders     = newTableOrders,
                tableOrderIds   = newTableIds,
                ordersList      = updatedOrders,
                activeEditingOrderId = null,
                billDateOverride = null,
                isCarDelivery   = false,
                carNumber       = "",
                carMobile       = ""
            )
        }
        // The bill was backdated — persist the cleared override.
        if (backAt != 0L) LocalStore.updateConfig(mapOf("billDateOverride" to "0"))
        // Deduct stock unless this order had already been paid before.
        val firstPay = state.ordersList.none { it.id == editing && it.isPaid }
        // firstPay is read from the snapshot taken before the update. After the update this order
        // is marked paid and would block the deduction. With no editing id, none() is true, so
        // stock is deducted.
        if (firstPay) deductStock(state.activeCart)
        // The record is read back from the updated state, so the pushed copy is the one just
        // stored.
        _uiState.value.ordersList.find { it.id == orderId }?.let { pushOrderTagged(it) }

        // Log this sale against this device's camera.
        _uiState.value.ordersList.find { it.id == orderId }?.let {
            cameraShot(
                when {
                    // Order matters here: cash without a bill must be checked before the general
                    // cash case.
                    mode == PaymentMode.CASH && !printBill -> "Cash, No Bill"
                    mode == PaymentMode.CASH -> "Cash + Bill"
                    mode == PaymentMode.ONLINE -> "Online Pay"
                    mode == PaymentMode.DUE -> "Credit (Due)"
                    mode == PaymentMode.MIXED -> "Cash + Card"
                    else -> "Card Pay"
                },
                it.id, it.source, state.activeCart, state.grandTotal, it.servedBy
            )
        }

        // Persist the final, paid orders and schedule a server backup.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()

        // Persist the cash drawer.
        saveCashDrawer()

        // ── WhatsApp the bill to the customer (if enabled) ───────────────
        // Prefer the saved customer profile's phone; fall back to a mobile
        // number typed on a car-delivery order. Build the PDF bill and
        // send it as a file.
        val customer = state.customers.firstOrNull { it.id == state.selectedCustomerId }
        // The selected customer was already read into customer, so clearing it here keeps the next
        // sale from inheriting it.
        _uiState.update { it.copy(selectedCustomerId = null) }
        // The pair is (display name, phone), and the name falls back to the phone when blank.
        val custPhone = customer
            ?.let { listOf(it.phone, "").firstOrNull { p -> p.isNotBlank() }?.let { ph -> it.name.ifBlank { ph } to ph } }
            ?: run {
                // Car orders: message the mobile number entered on the car-number form.
                val phone = if (state.isCarDelivery) state.carMobile else ""
                // A car order qualifies only if its mobile has at least six digits. Its display
                // name becomes "car " plus the car number.
                if (state.isCarDelivery && phone.trim().count { it.isDigit() } >= 6)
                    ("car " + state.carNumber.trim()).trim() to phone else null
            }
        if (state.whatsappBillEnabled && custPhone != null) {
            val e164 = WhatsApp.normalizePhone(custPhone.second, state.whatsappCountryCode)
            // Build the PDF off the main thread, then hand it to WhatsApp.
            showSnackBar("📲 Preparing the bill PDF for ${custPhone.first}...")
            // The thread works from the snapshot taken before the cart was cleared, so the PDF
            // reflects the paid cart.
            Thread {
                // Any failure building the PDF is printed and becomes a null path, which selects
                // the last message below.
                val path = runCatching { buildBillPdf(state, orderId) }.onFailure { it.printStackTrace() }.getOrNull()
                val ok = path != null && WhatsApp.sendFile(
                    e164, File(path), "${state.restaurantName} - Bill $orderId", state.autoSendPurchasePdf)
                showSnackBar(when {
                    ok -> "📲 Bill PDF sent to ${custPhone.first}"
                    path != null -> "Could not open WhatsApp for ${custPhone.first}. PDF saved: $path"
                    else -> "Could not make the bill PDF for ${custPhone.first}."
                })
            }.start()
        }

        // This returns before the background WhatsApp send finishes, so the caller never waits on
        // it.
        return orderId  // stable id the UI shows for "reprint bill"
    }

    /*
     * Holds the point-of-sale screen state and the actions that change it: building a bill PDF from
     * the current order, switching the order into car delivery, and keeping the customer list. Every
     * change goes through `_uiState.update` with copied state, and each customer change then calls
     * `saveCustomers`, which reads the updated state, so a save must always follow its update.
     * Customers are matched by the last eight digits of their phone number rather than by the full
     * string. A credit sale finalizes the payment first and only then posts a due entry on the
     * selected customer's account.
     */

    /**
     * Copies everything the receipt needs from one state snapshot into a `ReceiptInfo`, renders it
     * 1152 pixels wide and exports it. Returns null when rendering yields no bitmap. Car number
     * and mobile stay blank unless the order is a car delivery, and the table name falls back to
     * "Takeaway" when no table is selected.
     */
    private fun buildBillPdf(s: PosUiState, orderId: String): String? {
        val orderNo = dailyOrderNo(orderId)
        val info = ReceiptInfo(
            orderId = orderId,
            tableName = if (s.isCarDelivery) "Car Delivery" else (s.selectedTable?.name ?: "Takeaway"),
            items = s.activeCart,
            subtotal = s.subtotal, taxAmount = s.taxAmount, discountAmount = s.calculatedDiscount,
            grandTotal = s.grandTotal, taxPercentage = s.taxPercentage,
            restaurantName = s.invoiceName, arabicName = s.invoiceNameAr,
            branchName = s.invoiceBranchLine, phone = s.invoicePhone,
            taxId = s.vatId, footerNote = s.receiptFooterNote, logoPath = s.invoiceLogoPath,
            payQrPath = s.payQrPath,
            carNumber = if (s.isCarDelivery) s.carNumber.trim() else "",
            carMobile = if (s.isCarDelivery) s.carMobile.trim() else "",
            customerName = billCustomer(s).first, customerPhone = billCustomer(s).second,
            servedBy = s.activeStaff.name,
            orderNo = orderNo,
            design = s.activeInvoiceDesign
        )
        // Render the invoice to a bitmap, then export it as a PDF.
        val bmp = ReceiptRenderer.render(1152) { c -> ReceiptLayout.drawInvoice(c, info) } ?: return null
        return ReportExporter.exportBillPdf(bmp, orderId)
    }

    fun setCarDelivery(active: Boolean, car: String, mobile: String) {
        _uiState.update { st ->
            val t = st.selectedTable
            // The table is released only on the switch into car delivery while a table is
            // selected; turning the mode off, or editing car details while already on, just
            // overwrites the flags.
            if (active && !st.isCarDelivery && t != null) {
                // Clear the table's held order and free the table; the cart moves to the car order.
                val updOrders = st.tableOrders.toMutableMap().apply { put(t.id, emptyList()) }
                freeingTableIfIdleKeepingCart(st.copy(selectedTable = null, tableOrders = updOrders, isCarDelivery = true, carNumber = car, carMobile = mobile),
                    t.id)
            } else {
                st.copy(isCarDelivery = active, carNumber = car, carMobile = mobile)
            }
        }
    }

    fun addCustomer(name: String, phone: String, select: Boolean = true, address: String = "") {
        // An empty key (a phone with no digits) never matches, so such a customer is always added
        // as new.
        val key = phoneKey(phone)
        val existing = if (key.isNotEmpty()) _uiState.value.customers.firstOrNull { phoneKey(it.phone) == key } else null
        if (existing != null) {
            // Already a known customer — just update the details (never a duplicate).
            _uiState.update {
                it.copy(
                    customers = it.customers.map { c ->
                        if (c.id == existing.id) c.copy(
                            name = if (c.name.isBlank() && name.isNotBlank()) name else c.name,
                            address = address.ifBlank { c.address }
                        ) else c
                    },
                    selectedCustomerId = if (select) existing.id else it.selectedCustomerId
                )
            }
            saveCustomers()
            return
        }
        // The id combines the current millisecond with a random 0..999 suffix, so two adds in the
        // same millisecond can still get different ids.
        val c = Customer(id = "cust_${System.currentTimeMillis()}_${(0..999).random()}", name = name, phone = phone, address = address)
        _uiState.update { it.copy(customers = it.customers + c, selectedCustomerId = if (select) c.id else it.selectedCustomerId) }
        saveCustomers()
    }

    /**
     * Keeps the digits and takes the last eight, so "+968 9123-4567" and "91234567" both give
     * "91234567". A number with fewer than eight digits is kept whole.
     */
    private fun phoneKey(p: String): String =
        p.filter { it.isDigit() }.takeLast(8)

    // Returns (customerName, customerPhone) for the receipt header; blank when no customer is selected.
    private fun billCustomer(s: PosUiState): Pair<String, String> {
        val c = s.customers.firstOrNull { it.id == s.selectedCustomerId } ?: return "" to ""
        return c.name.trim() to c.phone.trim()
    }

    /** Bulk-import customers (PHONE REQUIRED): add new ones, update names only when numbers match. Returns (added, renamed, skipped). */
    fun importCustomers(rows: List<Pair<String, String>>): Triple<Int, Int, Int> {
        val list = _uiState.value.customers.toMutableList()
        var added = 0; var updated = 0; var skipped = 0
        // Rows are matched against the growing list, so a phone repeated later in the same import
        // finds the customer added earlier and counts as renamed or skipped.
        for ((name, phone) in rows) {
            val k = phoneKey(phone)
            // The digit count is checked before matching, so "12-345" (five digits) is skipped,
            // while six or seven digits pass and are matched as they are.
            if (phone.count { it.isDigit() } < 6) { skipped++; continue }   // phone is required
            val idx = list.indexOfFirst { phoneKey(it.phone) == k }
            if (idx >= 0) {
                if (name.isNotBlank() && list[idx].name != name) { list[idx] = list[idx].copy(name = name); updated++ }
                else skipped++
            } else {
                // The `added` counter keeps ids unique when several rows are imported in the same
                // millisecond.
                list.add(Customer(id = "cust_${System.currentTimeMillis()}_${added}", name = name, phone = phone.trim()))
                added++
            }
        }
        // The list is written back even when nothing changed, but it is saved only when something
        // was added or renamed.
        _uiState.update { it.copy(customers = list) }
        if (added + updated > 0) saveCustomers()
        return Triple(added, updated, skipped)
    }

    fun deleteCustomer(id: String) {
        _uiState.update {
            // Clears the selection when the deleted customer was the selected one, so no selection
            // points at a missing customer.
            it.copy(customers = it.customers.filter { c -> c.id != id },
                selectedCustomerId = if (it.selectedCustomerId == id) null else it.selectedCustomerId)
        }
        saveCustomers()
    }

    fun selectCustomer(id: String?) { _uiState.update { it.copy(selectedCustomerId = id) } }

    private fun saveCustomers() {
        // Writes the whole encoded customer list under "customers" and then syncs settings to the
        // cloud. It reads the current state, so callers update first and save afterwards.
        LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(_uiState.value.customers)))
        syncSettingsToCloud()
    }

    // ---------------------------------------------------------------------------------------------
    // Due payments: a bill can be taken on credit; its total is posted as a due entry on the
    // selected customer's account.
    // ---------------------------------------------------------------------------------------------

    /** Format a due amount as money (3dp). */
    private fun money3(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)

    /** Update one customer, refresh the UI, and persist. */
    private fun changeCustomer(id: String, change: (Customer) -> Customer) {
        // Every customer whose id matches is replaced, and the list is saved afterwards even when
        // no id matched.
        _uiState.update { it.copy(customers = it.customers.map { c -> if (c.id == id) change(c) else c }) }
        saveCustomers()
    }

    /**
     * Builds an entry id from the current millisecond and a random three-digit suffix.
     */
    private fun newEntryId() = "e_${System.currentTimeMillis()}_${(100..999).random()}"

    /** Bills the active order on credit without showing the cash-bill preview first, and posts
     *  the whole total as a due entry on the selected customer's account. Requires the
     *  cash-without-bill permission. Returns false only when no customer is selected. */
    fun quickDuePayment(): Boolean {
        // Every early exit here returns true, even when nothing was billed, so a false result
        // always means a missing customer.
        if (!_uiState.value.perms.cashNoBill) { showSnackBar("Your role does not have access to this action."); return true }
        if (licenseBlocks()) return true
        val s = _uiState.value
        if (s.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return true }
        val cust = s.customers.firstOrNull { it.id == s.selectedCustomerId }
            ?: run { showSnackBar("Choose the customer first: the bill goes on their account."); return false }
        // Rounds the pre-finalize total to three decimals: 1.23456 × 1000 = 1234.56, rounds to
        // 1235, giving 1.235.
        val total = Math.round(s.grandTotal * 1000.0) / 1000.0
        // The order id returned by finalizing is stored on the due entry, which ties the debt to
        // that bill.
        val id = finalizePayment(PaymentMode.DUE, true, true)
            ?: return true   // payment was not finalized
        changeCustomer(cust.id) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), kind = "due", amount = total, at = System.currentTimeMillis(),
                note = "Bill", orderId = id, by = s.activeStaff.name))
        }
        // Reads the balance after the entry is posted; if the customer is no longer found, it
        // shows the bill total instead.
        val nowOwes = _uiState.value.customers.firstOrNull { it.id == cust.id }?.balance ?: total
        showSnackBar("📒 ${money3(total)} put on ${cust.name}'s account. Now owes ${money3(nowOwes)}.")
        return true
    }

    /*
     * Records payments and dues in each customer's ledger, edits or removes those entries, and sends a
     * customer's account statement through WhatsApp. It also switches the WhatsApp bill and
     * tables-page settings. Every ledger change goes through changeCustomer, so the entry lists are
     * only replaced through copies. Cash payments also raise totalCashCollected and then persist the
     * drawer. Setting changes update _uiState first, then write a "true"/"false" string to LocalStore
     * config, then call syncSettingsToCloud.
     */
    // This part handles customer ledger actions (payments, dues, entry edits, statements)
    // and the WhatsApp bill settings.
    // Members used here and declared elsewhere in the class:
    //   val _uiState: MutableStateFlow<PosUiState>
    //   fun syncSettingsToCloud()
    //   private fun money3(v: Double): String
    //   private fun changeCustomer(id: String, change: (Customer) -> Customer)
    //   private fun newEntryId(): String
    //   private fun saveCashDrawer()
    //   fun showSnackBar(msg: String)
    /**
     * Non-positive amounts, unknown ids and customers with a null name return with nothing
     * recorded. Otherwise a "paid" entry is appended with the current time and the active staff
     * name.
     */
    fun receiveCustomerPayment(customerId: String, amount: Double, method: String, note: String) {
        if (amount <= 0.0) return
        val state = _uiState.value
        val customer = state.customers.firstOrNull { it.id == customerId } ?: return
        val name = customer.name ?: return
        changeCustomer(customerId) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), kind = "paid", amount = amount, at = System.currentTimeMillis(),
                note = note.trim(), method = method, by = state.activeStaff.name
            ))
        }
        // Only the cash label adds to the drawer total, and saveCashDrawer runs after the update
        // so the saved total already includes this amount.
        if (method == PaymentMode.CASH.label) {
            _uiState.update { it.copy(totalCashCollected = it.totalCashCollected + amount) }
            saveCashDrawer()
        }
        // The balance is read again after the entry is appended, so it reflects this payment.
        // Overpayment is clamped: a balance of 5 paid with 8 gives -3, and the message shows 0.
        val remaining = _uiState.value.customers.firstOrNull { it.id == customerId }?.balance ?: 0.0
        showSnackBar("✅ ${money3(amount)} received from $name. Still owes ${money3(remaining.coerceAtLeast(0.0))}.")
    }

    /**
     * A blank or whitespace note is stored as "Old due". Non-positive amounts are ignored.
     */
    fun addCustomerDue(customerId: String, amount: Double, note: String) {
        if (amount <= 0.0) return
        val staff = _uiState.value.activeStaff.name
        changeCustomer(customerId) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), kind = "due", amount = amount, at = System.currentTimeMillis(),
                note = note.trim().ifBlank { "Old due" }, by = staff
            ))
        }
    }

    /**
     * Only the amount and trimmed note change, while kind, time, method and staff are kept. An
     * entryId that is not found leaves the list unchanged.
     */
    fun editCustomerEntry(customerId: String, entryId: String, amount: Double, note: String) {
        if (amount <= 0.0) return
        changeCustomer(customerId) { c ->
            c.copy(entries = c.entries.map {
                if (it.id == entryId) it.copy(amount = amount, note = note.trim()) else it
            })
        }
    }

    /**
     * Every entry with a matching id is removed, and an unknown id does nothing.
     */
    fun deleteCustomerEntry(customerId: String, entryId: String) {
        changeCustomer(customerId) { c -> c.copy(entries = c.entries.filterNot { it.id == entryId }) }
    }

    /**
     * Returns an error message, or null on success. At least six digits are needed anywhere in the
     * text, so "+968 12" (five digits) is rejected. The name is not checked.
     */
    fun updateCustomer(id: String, name: String, phone: String, note: String = ""): String? {
        if (phone.count { it.isDigit() } < 6) return "Please enter a valid WhatsApp number."
        changeCustomer(id) { it.copy(name = name.trim(), phone = phone.trim(), note = note.trim()) }
        return null
    }

    /** Rings the customer through the platform's dialer (a tel: link). */
    fun callCustomer(c: Customer) {
        if (PlatformHooks.openUrl?.invoke("tel:" + c.phone.filter { it.isDigit() || it == '+' }) != true) showSnackBar("Could not start the call.")
    }

    /**
     * Attaching the customer and jumping to the dashboard ties the next order to this customer.
     */
    fun startOrderForCustomer(id: String) {
        _uiState.update { it.copy(selectedCustomerId = id, activeTab = NavTab.DASHBOARD) }
    }

    fun sendCustomerStatement(customerId: String) {
        val state = _uiState.value
        val customer = state.customers.firstOrNull { it.id == customerId } ?: return
        // Uses the same six-digit rule as updateCustomer, checked against the stored phone.
        if (customer.phone.count { it.isDigit() } < 6) {
            showSnackBar("${customer.name} has no WhatsApp number."); return
        }
        val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        // Bill lines look up each entry's orderId in this map. Orders missing from ordersList fall
        // back to printing the raw order id.
        val numbers = dailyOrderNumbers(state.ordersList.map { it.id })
        val sb = StringBuilder()
        sb.append("*${state.invoiceName}*\n")
        if (state.invoiceNameAr.isNotBlank()) sb.append("*${state.invoiceNameAr}*\n")
        sb.append("Account of ${customer.name}\n")
        sb.append(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(Date())).append("\n")
        sb.append("--------------------------------\n")
        // Entries run oldest first. A due with an orderId prints as a bill, any other due prints
        // its note or "Due", and every non-"due" kind prints as Paid with its method when present.
        customer.entries.sortedBy { it.at }.forEach { e ->
            val what = if (e.kind == "due") {
                if (!e.orderId.isNullOrBlank())
                    "Bill ${numbers[e.orderId]?.let { "#$it" } ?: e.orderId}"
                else e.note.ifBlank { "Due" }
            } else "Paid" + if (!e.method.isNullOrBlank()) " (${e.method})" else ""
            val sign = if (e.kind == "due") "+" else "-"
            sb.append("${df.format(Date(e.at))}  $what  ${sign}${money3(e.amount)}\n")
        }
        sb.append("--------------------------------\n")
        // Totals come from the customer's own totalDue, totalPaid and balance, with the final
        // figure clamped at zero like the payment message.
        sb.append("Total bills: ${money3(customer.totalDue)}\n")
        sb.append("Paid: ${money3(customer.totalPaid)}\n")
        sb.append("*Still to pay: ${money3(customer.balance.coerceAtLeast(0.0))}*\n")
        sb.append(state.receiptFooterNote.ifBlank { "Thank you!" })
        // The snackbar reports failure whenever WhatsApp.open returns false.
        val opened = WhatsApp.open(WhatsApp.normalizePhone(customer.phone, state.whatsappCountryCode), sb.toString())
        showSnackBar(if (opened) "📲 Account sent to ${customer.name} on WhatsApp" else "Could not open WhatsApp on this device.")
    }

    // ---- WhatsApp bill ----
    fun toggleWhatsappBill() {
        val now = !_uiState.value.whatsappBillEnabled
        setWhatsappBillEnabled(now)
        // This only needs one digit in the selected customer's phone, which is looser than the six
        // digits the statement requires.
        val hasPhone = _uiState.value.customers
            .firstOrNull { it.id == _uiState.value.selectedCustomerId }?.phone
            ?.any { it.isDigit() } == true
        showSnackBar(
            when {
                !now -> "WhatsApp bill: OFF"
                hasPhone -> "📲 WhatsApp bill: ON. The bill goes to the customer as soon as it is paid."
                else -> "📲 WhatsApp bill: ON. Choose the customer (top of the bill) so it knows where to send."
            }
        )
    }

    /**
     * Builds the bill text from the current cart and totals in s. Amounts print with three
     * decimals, so price 0.25 × quantity 3 gives "OMR 0.750".
     */
    private fun buildWhatsappBill(s: PosUiState, orderId: String): String {
        fun money(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)
        val sb = StringBuilder()
        sb.append("*${s.invoiceName}*\n")
        if (s.invoiceNameAr.isNotBlank()) sb.append("*${s.invoiceNameAr}*\n")
        if (s.invoiceBranchLine.isNotBlank()) sb.append("${s.invoiceBranchLine}\n")
        sb.append("Bill #$orderId\n")
        sb.append(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(Date())).append("\n")
        // The car line appears only for car delivery with a non-blank number.
        if (s.isCarDelivery && s.carNumber.isNotBlank())
            sb.append("Car No: ${s.carNumber.trim()}\n")
        sb.append("--------------------------------\n")
        s.activeCart.forEach { i ->
            sb.append("${i.menuItem.name} x${i.quantity}  ${money(i.menuItem.price * i.quantity)}\n")
        }
        sb.append("--------------------------------\n")
        sb.append("Subtotal: ${money(s.subtotal)}\n")
        // Discount and tax lines are left out when they are zero.
        if (s.calculatedDiscount > 0.0) sb.append("Discount: -${money(s.calculatedDiscount)}\n")
        if (s.taxAmount > 0.0) sb.append("Tax: ${money(s.taxAmount)}\n")
        sb.append("*Total: ${money(s.grandTotal)}*\n")
        sb.append("--------------------------------\n")
        sb.append(s.receiptFooterNote.ifBlank { "Thank you for dining with us!" })
        return sb.toString()
    }

    fun dismissWhatsappBill() {
        _uiState.update { it.copy(pendingWhatsappBill = null) }
    }

    /**
     * The value is stored as the string "true" or "false" under "whatsappBill" before the cloud
     * sync.
     */
    fun setWhatsappBillEnabled(enabled: Boolean) {
        _uiState.update { it.copy(whatsappBillEnabled = enabled) }
        LocalStore.updateConfig(mapOf("whatsappBill" to enabled.toString()))
        syncSettingsToCloud()
    }

    // Tables page layout setting, saved locally and synced to the cloud
    fun setTablesFullPage(enabled: Boolean) {
        // Same order as setWhatsappBillEnabled: state, then local config under "tablesFullPage",
        // then cloud sync.
        _uiState.update { it.copy(tablesFullPage = enabled) }
        LocalStore.updateConfig(mapOf("tablesFullPage" to enabled.toString()))
        syncSettingsToCloud()
    }

    /*
     * Holds the POS screen state and writes each setting change to LocalStore config before pushing it
     * to the cloud. Cash drawer totals are stored per branch under suffixed config keys. After each
     * drawer change, the difference from a shared snapshot is queued as a "cash" record in RecordSync,
     * and a channel signal wakes the record sync loop. A separate background loop tries every 20
     * seconds to deliver pending orders using a backup token. The snapshot, the jobs and the expense
     * flow live in RecState and CashSnapState rather than in the instance, so every instance shares
     * them.
     */

    fun setTablesOnDashboard(enabled: Boolean) {
        _uiState.update { it.copy(tablesOnDashboard = enabled) }
        LocalStore.updateConfig(mapOf("tablesOnDashboard" to enabled.toString()))
        syncSettingsToCloud()
    }

    fun setPayButtonVisible(key: String, visible: Boolean) {
        // The set is copied so the value already in the state is replaced, not changed in place.
        // It is saved as one comma-joined string.
        val h = _uiState.value.hiddenPayButtons.toMutableSet()
        if (visible) h.remove(key) else h.add(key)
        _uiState.update { it.copy(hiddenPayButtons = h) }
        LocalStore.updateConfig(mapOf("hiddenPayButtons" to h.joinToString(",")))
        syncSettingsToCloud()
    }

    fun setWhatsappCountryCode(code: String) {
        // Only digits are kept, and at most four of them: "+44 1234" becomes "4412".
        val cc = code.filter { it.isDigit() }.take(4)
        _uiState.update { it.copy(whatsappCountryCode = cc) }
        LocalStore.updateConfig(mapOf("whatsappCountryCode" to cc))
        syncSettingsToCloud()
    }

    /**
     * A blank branch uses the bare keys, such as "cashCollected", while branch "b2" uses
     * "cashCollected_b2".
     */
    private fun cashSuffix(branchId: String): String = if (branchId.isBlank()) "" else "_$branchId"

    /**
     * Missing or unparsable totals load as 0.0. The snapshot is then reset to the loaded values,
     * so loading never counts as a change to send.
     */
    internal fun loadCashDrawer(branchId: String) {
        val c = LocalStore.loadConfig(); val s = cashSuffix(branchId)
        _uiState.update {
            it.copy(
                totalCashCollected = c["cashCollected$s"]?.toDoubleOrNull() ?: 0.0,
                totalCashWithdrawn = c["cashWithdrawn$s"]?.toDoubleOrNull() ?: 0.0,
                totalCashIn = c["cashIn$s"]?.toDoubleOrNull() ?: 0.0,
                cashWithdrawalLogs = SettingsCodec.decodeWithdrawals(c["cashWithdrawals$s"])
            )
        }
        syncCashSnapshot()
    }

    // Stamp reference for a new bill: "today's date at the current time" by default,
    // or the date override (if set) with the current clock time applied.
    private fun billStamp(): Long {
        // Example: with the override at the start of some day and the clock at 14:05:30, the
        // result is that day at 14:05:30. Milliseconds stay as they were in the override.
        val now = System.currentTimeMillis()
        val ov = _uiState.value.billDateOverride ?: return now
        val od = Calendar.getInstance().apply { timeInMillis = ov }
        val nw = Calendar.getInstance()
        od.set(Calendar.HOUR_OF_DAY, nw.get(Calendar.HOUR_OF_DAY))
        od.set(Calendar.MINUTE, nw.get(Calendar.MINUTE))
        od.set(Calendar.SECOND, nw.get(Calendar.SECOND))
        return od.timeInMillis
    }
    fun setBillDate(dayStartMillis: Long?) {
        _uiState.update { it.copy(billDateOverride = dayStartMillis) }
        // Clearing the override writes "0", not an empty value.
        LocalStore.updateConfig(mapOf("billDateOverride" to (dayStartMillis ?: 0L).toString()))
    }

    /// Persist the drawer totals and publish the change since the last snapshot.
    private fun saveCashDrawer() { persistCash(); emitCashChange() }
    /**
     * All four drawer keys are written in one call, using the current branch's suffix.
     */
    private fun persistCash() {
        val s = _uiState.value
        LocalStore.updateConfig(mapOf(
            "cashCollected${cashSuffix(s.branchId)}" to s.totalCashCollected.toString(),
            "cashWithdrawn${cashSuffix(s.branchId)}" to s.totalCashWithdrawn.toString(),
            "cashIn${cashSuffix(s.branchId)}" to s.totalCashIn.toString(),
            "cashWithdrawals${cashSuffix(s.branchId)}" to SettingsCodec.encodeWithdrawals(s.cashWithdrawalLogs)))
    }

    private fun syncCashSnapshot() {
        val s = _uiState.value
        cashSnap = doubleArrayOf(s.totalCashCollected, s.totalCashIn, s.totalCashWithdrawn)
        cashSnapLogIds.clear(); s.cashWithdrawalLogs.forEach { cashSnapLogIds.add(it.id) }
    }

    private fun logJson(l: CashWithdrawalRecord) = JSONObject()
        .put("id", l.id).put("amount", l.amount).put("reason", l.reason)
        .put("by", l.withdrawnBy).put("at", l.timestamp).put("in", l.isCashIn)

    /**
     * Only deltas are sent. With a snapshot of collected 100 and a current value of 150, dc is 50.
     * Differences below 0.0005 count as unchanged.
     */
    private fun emitCashChange() {
        val s = _uiState.value
        // An empty/uninitialized drawer (e.g. before first load) is only baselined, never pushed.
        if (s.totalCashCollected == 0.0 && s.totalCashIn == 0.0 && s.totalCashWithdrawn == 0.0 && s.cashWithdrawalLogs.isEmpty()) { syncCashSnapshot(); return }
        val dc = s.totalCashCollected - cashSnap[0]
        val di = s.totalCashIn - cashSnap[1]
        val dw = s.totalCashWithdrawn - cashSnap[2]
        val newLogs = s.cashWithdrawalLogs.filterNot { it.id in cashSnapLogIds }
        if (kotlin.math.abs(dc) < 0.0005 && kotlin.math.abs(di) < 0.0005 && kotlin.math.abs(dw) < 0.0005 && newLogs.isEmpty()) return
        // The snapshot advances before the account check, so a change made without an account is
        // never sent later.
        syncCashSnapshot()
        // No account: the change is only baselined, nothing is queued.
        if (s.savedEmail.isBlank()) return
        val ts = System.currentTimeMillis()
        val payload = JSONObject().put("dev", deviceId).put("dc", dc).put("di", di).put("do", dw)
            .put("logs", JSONArray().also { a -> newLogs.forEach { a.put(logJson(it)) } })
        // The id joins the device, the millisecond and a random three-digit number, so two records
        // from one device rarely clash.
        RecordSync.enqueue(RecordSync.Rec("cash", "c_${deviceId}_${ts}_${(100..999).random()}", s.branchId, ts, deleted = false, data = payload.toString()))
        kickRecordSync()
    }

    /**
     * Any running loop is cancelled first, so at most one runs. A blank email just stops delivery.
     */
    private fun startOrderDelivery(email: String) {
        orderDeliveryJob?.cancel()
        if (email.isBlank()) return
        orderDeliveryJob = viewModelScope.launch(Dispatchers.IO) {
            var i = 0
            while (true) {
                try {
                    // The platform label depends only on whether AppPaths.dataRoot is set.
                    val platform = if (AppPaths.dataRoot != null) "android" else "pc"
                    val pending = PendingOrders.all()
                    // Every 15th pass runs even when no orders are pending.
                    val periodic = i % 15 == 0
                    if (pending.isNotEmpty() || periodic) {
                        // With no token the pass does nothing. Delivery runs in its own coroutine,
                        // so the loop does not wait for it. It gets the pending list read in this
                        // pass.
                        FirebaseManager.backupToken { token ->
                            if (token == null) return@backupToken
                            viewModelScope.launch(Dispatchers.IO) {
                                orderDelivery(pending, periodic, email, token, platform)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                // The status count is refreshed on every pass, even after an exception cut the
                // pass short.
                SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                i++
                delay(20000L)
            }
        }
    }

    /**
     * trySend does not suspend. If no channel is set, the call does nothing.
     */
    private fun kickRecordSync() {
        recordKick?.trySend(Unit)
    }

    /**
     * The whole list is re-encoded and stored under one key on every save.
     */
    private fun persistExpenses() {
        LocalStore.updateConfig(mapOf("storeExpensesV2" to StoreExpense.encodeList(_storeExpenses.value)))
    }

    /**
     * Expenses become records of kind "expense" keyed by the expense id. The value v goes where
     * cash records put their timestamp, and deletion travels as a flag on the record.
     */
    private fun expenseRecord(e: StoreExpense, deleted: Boolean): RecordSync.Rec =
        RecordSync.Rec("expense", e.id, e.branch, e.v, deleted, e.toJson().toString())

    /*
     * Keeps the store's cash expenses in step with the cash drawer, local storage and record sync.
     * Adding or deleting an expense changes the expense flow, persists it, queues a sync record, adds
     * a drawer log entry and updates the totals, saves the drawer and then starts the sync. Expenses
     * from other devices arrive through applyRemoteExpense, where the version `v` decides which copy
     * wins. A one-time migration pulls expenses from the old config blob, and printExpenses renders
     * and sends a report on a background thread.
     */

    // Records a cash expense paid from the drawer. Returns an error message, or null on success.
    fun addStoreExpense(note: String, amount: Double, billReference: String): String? {
        // Both checks return before any state changes, so rejected input leaves the list, drawer
        // and sync queue untouched; an amount of 0.0 or less is rejected.
        if (note.isBlank()) return "Please write what the money was spent on."
        if (amount <= 0.0) return "Please enter the amount."
        val st = _uiState.value
        // This one timestamp is both the id suffix and the record version `v` that
        // applyRemoteExpense compares.
        val nowV = System.currentTimeMillis()
        val staffName = st.activeStaff.name.ifBlank { "Store Owner" }
        val exp = StoreExpense(
            "exp_" + deviceId + "_" + nowV,
            note.trim(),
            amount,
            billReference.trim().ifBlank { "CASH-BILL" },
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date(BusinessDay.startOfToday())),
            staffName,
            st.branchId,
            nowV
        )
        _storeExpenses.update { it + exp }
        persistExpenses()
        RecordSync.enqueue(expenseRecord(exp, false))
        val payoutEntry = CashWithdrawalRecord(
            id = "ex_" + nowV,
            amount = amount,
            reason = "Expense: ${exp.title} · Ref ${exp.billRef}",
            withdrawnBy = staffName,
            timestamp = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date()),
            isCashIn = false
        )
        // An expense counts as cash withdrawn, and its log entry goes at the front so the newest
        // entry comes first.
        _uiState.update { s ->
            s.copy(totalCashWithdrawn = s.totalCashWithdrawn + amount, cashWithdrawalLogs = listOf(payoutEntry) + s.cashWithdrawalLogs)
        }
        saveCashDrawer()
        kickRecordSync()
        val amountText = String.format(Locale.ENGLISH, "%.3f", amount)
        val drawerText = String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
        showSnackBar("🧾 Expense OMR $amountText recorded. Cash in Drawer: OMR $drawerText")
        return null
    }

    // Removes a cash expense. The removal is synced as a deleted record and shows up
    // in the drawer as a cash-in entry (the money is back in the drawer).
    fun deleteStoreExpense(id: String) {
        // An unknown id does nothing: no sync record and no drawer entry are created.
        val exp = _storeExpenses.value.firstOrNull { it.id == id } ?: return
        val nowV = System.currentTimeMillis()
        _storeExpenses.update { list -> list.filter { it.id != id } }
        persistExpenses()
        // The deleted record is stamped with the current time so it outranks older copies under
        // the version check in applyRemoteExpense.
        RecordSync.enqueue(expenseRecord(exp.copy(v = nowV), deleted = true))
        val staffName = _uiState.value.activeStaff.name.ifBlank { "Store Owner" }
        val refundEntry = CashWithdrawalRecord(
            id = "exr_" + nowV,
            amount = exp.amount,
            reason = "Expense removed: ${exp.title}",
            withdrawnBy = staffName,
            timestamp = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date()),
            isCashIn = true
        )
        // The removal is booked as cash in rather than taken off totalCashWithdrawn, so both
        // totals grow: adding 5.000 and then deleting it leaves withdrawn +5.000 and cash in
        // +5.000.
        _uiState.update { s ->
            s.copy(totalCashIn = s.totalCashIn + exp.amount, cashWithdrawalLogs = listOf(refundEntry) + s.cashWithdrawalLogs)
        }
        saveCashDrawer()
        kickRecordSync()
    }

    // Applies an expense record received through record sync. A `deleted` record removes
    // the expense from the list.
    private fun applyRemoteExpense(rec: RecordSync.Rec) {
        // A record whose data fails to parse is dropped without any message.
        val remote = try { StoreExpense.fromJson(JSONObject(rec.data)) } catch (e: Exception) { return }
        val local = _storeExpenses.value.firstOrNull { it.id == remote.id }
        // Equal versions let the remote copy win: local v 200 against remote 150 keeps the local
        // copy, while remote 200 replaces it.
        if (local != null && local.v > rec.v) return // our copy is newer — don't let it be undone
        // Filtering out the id and then appending either replaces the expense or removes it; a
        // deleted record for an unknown id changes nothing.
        _storeExpenses.update { list -> list.filterNot { it.id == remote.id } + (if (rec.deleted) emptyList() else listOf(remote)) }
        persistExpenses()
    }

    // One-time import of expenses saved in the old local config blob: tag them with the
    // current branch and queue each one for record sync.
    private fun migrateLocalExpensesOnce() {
        val st = _uiState.value
        val key = "expensesMigrated" + cashSuffix(st.branchId)
        val prefs = LocalStore.loadConfig()
        // The flag is written before the blob is read, so the import runs at most once per branch
        // even if parsing fails.
        if (prefs[key] == "1") return
        LocalStore.updateConfig(mapOf(key to "1"))
        // A blank branch reads the unsuffixed key.
        val blobKey = if (st.branchId.isBlank()) "storeExpenses" else "storeExpenses_" + st.branchId
        val legacy = try {
            val arr = JSONArray((prefs[blobKey] ?: "[]").ifBlank { "[]" })
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                StoreExpense(o.optString("id"), o.optString("title"), o.optDouble("amount", 0.0), o.optString("billRef"), o.optString("date"), "", st.branchId, System.currentTimeMillis())
            } }
        } catch (e: Exception) { emptyList() }
        val have = _storeExpenses.value.map { it.id }.toSet()
        // Ids already in the list and blank ids are skipped, so a rerun cannot duplicate entries.
        val fresh = legacy.filter { it.id !in have && it.id.isNotBlank() }
        if (fresh.isNotEmpty()) {
            _storeExpenses.update { it + fresh }
            persistExpenses()
            for (e in fresh) RecordSync.enqueue(expenseRecord(e, false))
        }
    }

    // Prints an expenses report to the Main Cash Printers, or to the first printer
    // when none is marked as one.
    fun printExpenses(label: String, only: List<StoreExpense>? = null) {
        val st = _uiState.value
        // A list passed in `only` is used as given, without the branch filter.
        val list = (only ?: _storeExpenses.value.filter { it.branch == st.branchId })
            .sortedBy { it.date }
        val allPrinters = st.printersList
        // With three printers and none marked, only the first gets the report.
        val targets = allPrinters.filter { it.isMainCashPrinter }.ifEmpty { allPrinters.take(1) }
        if (targets.isEmpty()) { showSnackBar("No printer is set up."); return }
        val rows = list.map { ReceiptLayout.ExpenseLine(it.date, it.title, it.billRef, it.by, it.amount) }
        // Rendering and sending run on a new thread and use the state captured in `st` at the time
        // of the call.
        Thread {
            var any = false
            for (cfg in targets) {
                val img = try {
                    ReceiptRenderer.render(cfg.dotsWidth) { c ->
                        ReceiptLayout.drawExpensesReport(
                            c, st.invoiceName, st.invoiceBranchLine, label, rows,
                            st.cashInDrawer, st.activeStaff.name
                        )
                    }
                } catch (e: Throwable) { e.printStackTrace(); null } ?: continue
                if (PrinterUtils.sendRasterPrintData(cfg.address, img)) any = true
            }
            // The success message appears when at least one printer accepted the data.
            showSnackBar(if (any) "🧾 Expenses report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
    }

    /*
     * Runs the point-of-sale payment flow and a background loop that swaps cash and expense records
     * with a remote store. Payment calls check the license (and, for the printed path, the quickPay
     * permission) before touching the shared UI state. startRecordSync cancels any earlier loop and
     * reloads the applied record ids from config. It then runs one-time opening and migration steps.
     * After that it repeatedly flushes queued records, pulls newer ones from a per-email cursor,
     * merges them through applyRemoteCash or applyRemoteExpense, and saves the cursor.
     */

    fun openPaymentDialog() {
        if (licenseBlocks()) return
        // An empty cart shows a message and leaves the dialog hidden.
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active cart is empty!")
            return
        }
        _uiState.update { it.copy(isPaymentDialogOpen = true) }
    }

    fun closePaymentDialog() {
        _uiState.update { it.copy(isPaymentDialogOpen = false) }
    }

    fun completePayment(paymentMode: PaymentMode, amountPaid: Double) {
        // Both the license check and the quickPay permission must pass before anything changes.
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active order is empty!")
            return
        }
        finalizePayment(paymentMode, true)
        // The snackbar text follows the current language, and any unmatched value falls back to
        // the English message.
        val lang = _uiState.value.currentLanguage
        val successMsg = when (lang) {
            "Bengali" -> "\u2705 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09df\u09c7\u099b\u09c7 \u0993 KOT \u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f \u09b9\u09df\u09c7\u099b\u09c7!"
            "Arabic" -> "\u2705 \u062a\u0645 \u062a\u0642\u062f\u064a\u0645 \u0627\u0644\u0637\u0644\u0628 \u0648\u0637\u0628\u0627\u0639\u0629 KOT \u0628\u0646\u062c\u0627\u062d!"
            else -> "\u2705 Order Placed & KOT Printed Successfully!"
        }
        showSnackBar(successMsg)
    }

    fun completePaymentWithoutPrinting(paymentMode: PaymentMode, amountPaid: Double) {
        // Only the license check applies here, and no snackbar follows.
        if (licenseBlocks()) return
        finalizePayment(paymentMode, false)
    }

    fun printKot() {
        printKotAndCashierCopy()
    }

    private fun startRecordSync(email: String) {
        // The old job is cancelled before the blank check, so a blank email stops syncing
        // altogether.
        recordSyncJob?.cancel()
        if (email.isBlank()) return
        syncCashSnapshot()
        appliedRecs.clear()
        (LocalStore.loadConfig()["appliedRecs"] ?: "").split(',')
            .filter { it.isNotBlank() }
            .forEach { appliedRecs.add(it) }
        // A conflated channel folds several kicks into one wake-up, and storing it in recordKick
        // lets other code trigger an early round.
        val kick = Channel<Unit>(Channel.CONFLATED)
        recordKick = kick
        val cursorKey = "recSince_" + email.trim().lowercase(Locale.ROOT)
        recordSyncJob = viewModelScope.launch(Dispatchers.IO) {
            sendCashOpeningOnce()
            migrateLocalExpensesOnce()
            while (true) {
                try {
                    FirebaseManager.backupToken { token ->
                        if (token == null) return@backupToken
                        RecordSync.flush(email, token)
                        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                        val since = LocalStore.loadConfig()[cursorKey]?.toLongOrNull() ?: 0L
                        val pulled = RecordSync.pull(email, token, since, listOf("cash", "expense"))
                            ?: return@backupToken
                        var appliedNew = false
                        for (rec in pulled.first) {
                            if (rec.kind == "cash") {
                                // add returns false for an id already applied. Each cash record
                                // therefore adds to the totals only once, even when the
                                // overlapping cursor pulls it again.
                                if (appliedRecs.add(rec.id)) {
                                    applyRemoteCash(rec)
                                    appliedNew = true
                                }
                                continue
                            }
                            if (rec.kind == "expense") {
                                applyRemoteExpense(rec)
                            }
                        }
                        // Keep only the most recent applied record ids.
                        while (appliedRecs.size > 3000) {
                            appliedRecs.remove(appliedRecs.first())
                        }
                        // The stored cursor lags the pulled one by 8 seconds.
                        val updates = mutableMapOf(cursorKey to maxOf(0L, pulled.second - 8000L).toString())
                        if (appliedNew) {
                            // The id list is written back only when a new cash record was applied.
                            updates["appliedRecs"] = appliedRecs.joinToString(",")
                        }
                        LocalStore.updateConfig(updates)
                    }
                } catch (_: Exception) { }
                // Wait for a kick, or poll again after the timeout.
                withTimeoutOrNull(8000L) { kick.receive() }
            }
        }
    }

    /** Queues this device's opening cash figures and logs once per branch. */
    private fun sendCashOpeningOnce() {
        val state = _uiState.value
        // The sent flag is kept per branch through cashSuffix.
        val sentKey = "cashOpeningSent" + cashSuffix(state.branchId)
        if (LocalStore.loadConfig()[sentKey] == "1") return
        // The flag is set before the zero check, so a session that starts empty never sends an
        // opening record later.
        LocalStore.updateConfig(mapOf(sentKey to "1"))
        if (state.totalCashCollected == 0.0 && state.totalCashIn == 0.0 &&
            state.totalCashWithdrawn == 0.0 && state.cashWithdrawalLogs.isEmpty()) return
        val at = System.currentTimeMillis()
        val data = JSONObject()
            .put("dev", deviceId)
            .put("opening", true)
            .put("dc", state.totalCashCollected)
            .put("di", state.totalCashIn)
            .put("do", state.totalCashWithdrawn)
        val logs = JSONArray()
        // At most 300 withdrawal logs go into the payload.
        state.cashWithdrawalLogs.take(300).forEach { cw ->
            logs.put(logJson(cw))
        }
        data.put("logs", logs)
        // The id depends only on device and branch, with a blank branch becoming "main", so a
        // device sends the same id for each branch.
        val id = "open_" + deviceId + "_" + state.branchId.ifBlank { "main" }
        RecordSync.enqueue(RecordSync.Rec("cash", id, state.branchId, at, false, data.toString()))
    }

    private fun applyRemoteCash(rec: RecordSync.Rec) {
        // Data that does not parse is ignored.
        val obj = try { JSONObject(rec.data) } catch (_: Exception) { return }
        // Records from this device or from another branch leave state unchanged.
        if (obj.optString("dev") == deviceId) return
        if (rec.branch != _uiState.value.branchId) return
        // An opening snapshot is applied only while this session has no cash activity yet.
        if (obj.optBoolean("opening")) {
            val cur = _uiState.value
            val sessionFresh = cur.totalCashCollected == 0.0 && cur.totalCashIn == 0.0 &&
                cur.totalCashWithdrawn == 0.0 && cur.cashWithdrawalLogs.isEmpty()
            if (!sessionFresh) return
        }
        // Remote log entries are rebuilt field by field, and a missing "logs" array gives an empty
        // list.
        val remoteLogs = obj.optJSONArray("logs")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                CashWithdrawalRecord(
                    it.optString("id"), it.optDouble("amount"), it.optString("reason"),
                    it.optString("by"), it.optString("at"), it.optBoolean("in"))
            }
        } ?: emptyList()
        _uiState.update { s ->
            val knownIds = s.cashWithdrawalLogs.map { it.id }.toHashSet()
            // Remote logs whose ids are not known yet go in front of the existing logs. The dc, do
            // and di amounts are added to the running totals, with 0.0 when a field is missing.
            val mergedLogs = remoteLogs.filter { it.id !in knownIds } + s.cashWithdrawalLogs
            s.copy(
                totalCashCollected = s.totalCashCollected + obj.optDouble("dc", 0.0),
                totalCashWithdrawn = s.totalCashWithdrawn + obj.optDouble("do", 0.0),
                totalCashIn = s.totalCashIn + obj.optDouble("di", 0.0),
                cashWithdrawalLogs = mergedLogs
            )
        }
        // The merged state is then snapshotted and persisted.
        syncCashSnapshot()
        persistCash()
    }

    /*
     * Records cash going into and out of the branch drawer, and produces the slips, reports and emails
     * that go with each movement. A drawer spend is settled against staff who still hold cash. It is
     * stored as handover entries, saved locally and pushed to Firebase. A cash-in is logged and saved,
     * then passed to mailBossCashMovement, which prints a slip through printCashSlip and emails a PDF.
     * cashSalesSummary builds the day's sales snapshot that both the slips and the day report print.
     * Printing and mailing run on plain background threads, using state values read on the calling
     * thread before each thread starts.
     */
    // This file shows part of the class PosViewModel. This part handles the cash drawer:
    // settling staff cash, cash-in and cash-out records, cash sales summaries, and printing
    // and mailing of cash reports and slips. Members used here and declared in other parts:
    //   val _uiState: MutableStateFlow<PosUiState>
    //   private fun saveHandovers()
    //   private fun saveCashDrawer()
    //   private fun mainCopyFor(s: PosUiState): List<String>
    //   fun showSnackBar(msg: String)

    // =====================================================================
    // CASH DRAWER — shift spend, cash in/out at any time, boss emailed PDF
    // =====================================================================

    /**
     * Settle staff cash against a drawer spend: staff who still owe cash are
     * credited in turn until the amount is used up, and a branch-drawer entry
     * records the full withdrawal.
     */
    private fun settleStaffFromDrawer(amount: Double, by: String, reason: String) {
        // One snapshot feeds every entry, so all entries share the same branch and timestamp.
        val s0 = _uiState.value
        // Only this branch's orders, handovers and staff are counted.
        val accounts = StaffAccounts.build(
            periodOrders = s0.ordersList.filter { it.branchId == s0.branchId },
            allOrders = s0.ordersList.filter { it.branchId == s0.branchId },
            handovers = s0.handovers.filter { it.branchId == s0.branchId },
            periodStart = 0L, periodEnd = 0L, mainName = s0.branchName,
            staff = s0.staffMembers.filter { it.branchId == s0.branchId })
        // 0.0005 is half of the smallest three-decimal unit, so anything that would round to zero
        // is ignored.
        val debtors = accounts.filter { it.isStaff && it.cashToHandOver > 0.0005 }
        val now = System.currentTimeMillis()
        var left = amount
        // Debtors are credited greedily in list order. For example, with amount 10 and debts of 6
        // and 7, the first gets 6, the second gets 4, and any later debtor yields null and is
        // dropped. If the amount exceeds all debts, the surplus is covered only by the drawer
        // entry.
        val drawn = debtors.mapIndexedNotNull { i, a ->
            if (left <= 0.0005) null else {
                // Rounds to three decimals, so 1.23456 becomes 1.235.
                val take = ((min(a.cashToHandOver, left) * 1000.0).roundToLong()) / 1000.0
                left -= take
                CashHandover(
                    id = "h_${now.toString(36)}${i}${(100..999).random()}", staff = a.staff, branchId = s0.branchId,
                    branchName = s0.branchName, amount = take, at = now, by = by,
                    note = "Cash drawer withdrawal")
            }
        }
        // The drawer balance from the snapshot, rounded to three decimals, is stored as
        // drawerAfter on the drawer entry.
        val rem = ((s0.cashInDrawer * 1000.0).roundToLong()) / 1000.0
        // The drawer entry carries the full requested amount, not the sum of the staff takes.
        val ourPart = CashHandover(
            id = "h_${now.toString(36)}b${(100..999).random()}", staff = "__branch_drawer__",
            branchId = s0.branchId, branchName = s0.branchName, amount = amount,
            at = now, by = by,
            note = reason, drawerLeft = rem)
        val entries = drawn + ourPart
        // New entries are prepended, so handovers stay newest first.
        _uiState.update { it.copy(handovers = entries + it.handovers) }
        saveHandovers()
        // Each entry is pushed separately under the saved email after the local save.
        entries.forEach { FirebaseManager.pushHandover(s0.savedEmail, it.id, it) }
    }

    /** Add cash into the drawer. Returns null on success or error msg. */
    fun cashIn(amount: Double, breakdown: String, note: String): String? {
        if (amount <= 0.0) return "Please enter a valid cash-in amount!"
        // A blank active staff name is logged as "Store Owner".
        val who = _uiState.value.activeStaff.name.ifBlank { "Store Owner" }
        val whenNow = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date())
        val title = note.trim().ifBlank { "Cash In" }
        // Note and breakdown are joined with " · ", which reprintCashSlip later splits on. "Float"
        // and "5x1" give "Float · 5x1", and a blank breakdown leaves just the title.
        val detail = listOf(title, breakdown.trim()).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        // The timestamp is stored as formatted text, and cashSalesSummary later groups records by
        // day from that text.
        val rec = CashWithdrawalRecord(id = "ci_${System.currentTimeMillis()}", amount = amount, reason = detail, withdrawnBy = who, timestamp = whenNow, isCashIn = true)
        _uiState.update { it.copy(totalCashIn = it.totalCashIn + amount, cashWithdrawalLogs = listOf(rec) + it.cashWithdrawalLogs) }
        saveCashDrawer()
        // The drawer figure is read after the state update above.
        showSnackBar("\uD83D\uDCB5 OMR " + String.format(Locale.ENGLISH, "%.3f", amount) + " added to the drawer. Cash in Drawer: OMR " + String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer))
        mailBossCashMovement("CASH IN", amount, breakdown, title, who, whenNow)
        return null
    }

    /** Sales snapshot of one business day for the cash slips and the cash day report. */
    private fun cashSalesSummary(s: PosUiState, dayText: String? = null): ReceiptLayout.CashSalesSummary {
        val fmt = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        // dayText is a day label ("MMM dd, yyyy"); a missing or unparsable one
        // falls back to the current date.
        val d = dayText?.let { try { fmt.parse(it) } catch (e: Exception) { null } } ?: Date()
        // With no dayText the business-day start comes from startOfToday. An unparsable dayText
        // instead uses startOfDate on the current time.
        val start = if (dayText == null) BusinessDay.startOfToday() else BusinessDay.startOfDate(d.time)
        val end = BusinessDay.nextDayStart(start)
        val sales = SalesReportCalculator.build(s.ordersList, start, end)
        val dayLabel = fmt.format(Date(start))
        // Cash movements belong to the day when their text timestamp maps to the same day label.
        val dayMoves = s.cashWithdrawalLogs.filter { BusinessDay.cashDayLabel(it.timestamp) == dayLabel }
        return ReceiptLayout.CashSalesSummary(
            cashSales = sales.cashSales, cardSales = sales.cardSales, onlineSales = sales.onlineSales,
            dueSales = sales.dueSales, grossSales = sales.grossSales, pendingCount = sales.pendingCount,
            pendingAmount = sales.pendingAmount,
            cashInToday = dayMoves.filter { it.isCashIn }.sumOf { it.amount },
            cashOutToday = dayMoves.filter { !it.isCashIn }.sumOf { it.amount })
    }

    fun printCashDayReport(dayLabel: String, logs: List<CashWithdrawalRecord>) {
        val s = _uiState.value
        // The day is taken from the first log's timestamp. With no logs or a blank label, the
        // current business day is summarised.
        val btc = logs.firstOrNull()?.timestamp?.let { BusinessDay.cashDayLabel(it) }?.takeIf { it.isNotBlank() }
        val salesSnap = cashSalesSummary(s, btc)
        // Printers marked as main cash printers are used, and if none is marked, the first
        // configured printer.
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        if (targets.isEmpty()) { showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup."); return }
        // The balance is captured now, so the report shows the drawer as it was when the print was
        // requested.
        val drawerRem = s.cashInDrawer
        // Every target is tried in turn, and the run counts as sent if at least one printer
        // accepted the image.
        Thread {
            var anyOk = false
            targets.forEach { p ->
                val img = runCatching { ReceiptRenderer.render(p.dotsWidth) { ReceiptLayout.drawCashDayReport(it, s.invoiceName, s.invoiceBranchLine, dayLabel, logs, drawerRem, s.activeStaff.name, salesSnap) } }
                    .onFailure { it.printStackTrace() }.getOrNull()
                if (img != null && PrinterUtils.sendRasterPrintData(p.address, img)) anyOk = true
            }
            showSnackBar(if (anyOk) "\uD83E\uDDFE Cash drawer report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
    }

    private fun printCashSlip(kind: String, amount: Double, breakdown: String, note: String, by: String, whenText: String, drawerAfter: Double) {
        val s = _uiState.value
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        // Without a printer the slip is silently skipped, unlike the day report, which shows a
        // message.
        if (targets.isEmpty()) return
        // Slips always carry today's sales, whatever the date of the movement.
        val sales = cashSalesSummary(s)
        Thread {
            var anyOk = false
            targets.forEach { p ->
                val img = runCatching { ReceiptRenderer.render(p.dotsWidth) { ReceiptLayout.drawCashSlip(it, s.invoiceName, s.invoiceBranchLine, kind, amount, breakdown, note, by, whenText, drawerAfter, sales) } }
                    .onFailure { it.printStackTrace() }.getOrNull()
                if (img != null && PrinterUtils.sendRasterPrintData(p.address, img)) anyOk = true
            }
            // Only failure is reported here, and callers show their own success message.
            if (!anyOk) showSnackBar("The $kind slip could not be printed. Check the bill printer.")
        }.start()
    }

    /** Re-print a cash-movement slip on demand. */
    fun reprintCashSlip(log: CashWithdrawalRecord) {
        // With limit 2, the text before the first separator becomes the note and the rest the
        // breakdown. A reason with no separator gives an empty breakdown.
        val parts = log.reason.split(" \u00b7 ", limit = 2)
        val note = parts.getOrElse(0) { "" }
        val breakdown = parts.getOrElse(1) { "" }
        // The slip shows the drawer balance at reprint time, not the balance after the original
        // movement.
        printCashSlip(if (log.isCashIn) "CASH IN" else "CASH OUT", log.amount, breakdown, note, log.withdrawnBy, log.timestamp, _uiState.value.cashInDrawer)
        // This message appears at once, before printing finishes, and a later failure message may
        // follow.
        showSnackBar("\uD83E\uDDFE Slip sent to the printer.")
    }

    private fun mailBossCashMovement(kind: String, amount: Double, breakdown: String, note: String, by: String, whenText: String) {
        val s = _uiState.value
        // One balance reading is shared by the slip and the email so both show the same figure.
        val drawerRem = s.cashInDrawer
        printCashSlip(kind, amount, breakdown, note, by, whenText, drawerRem)
        val amtStr = String.format(Locale.ENGLISH, "%.3f", amount)
        Thread {
            try {
                // Building the PDF happens on the background thread, and any exception from it or
                // from sending is caught below.
                val file = ReportExporter.exportCashMovementPdf(kind, amount, breakdown, note, by, whenText, drawerRem, s.invoiceName, s.invoiceBranchLine)
                val bodyText = "${s.invoiceName}\n${if (s.invoiceBranchLine.isNotBlank()) s.invoiceBranchLine + "\n" else ""}$kind: OMR $amtStr\nBy: $by\nNote: $note\nTime: $whenText\nCash in drawer now: OMR ${String.format(Locale.ENGLISH, "%.3f", drawerRem)}\n\nThe PDF is attached."
                // BossMail's result messages are shown through the snack bar callback.
                BossMail.sendPdf(s.savedEmail, s.invoiceName, "$kind OMR $amtStr", bodyText, file, mainCopyFor(s)) { msg -> showSnackBar(msg) }
            } catch (e: Exception) {
                // Failures are only written to HealthLog, and the user sees no message.
                HealthLog.error("Boss mail ($kind): ${e.message}")
            }
        }.start()
    }

    /*
     * Records owner cash withdrawals, loads saved orders back into the billing cart and handles PIN
     * keypad input, all by reading and replacing the shared `_uiState` through `update` and `copy`. A
     * withdrawal runs in a fixed order: it checks the password and amount, logs any top-up, logs the
     * withdrawal, then calls `saveCashDrawer`, `settleStaffFromDrawer`, `showSnackBar` and
     * `mailBossCashMovement`. Editing an order parks the current table's cart, binds the order's items
     * to the matched table and switches to the dashboard. Typing the fourth PIN digit hands the PIN to
     * `submitPin`.
     */

    /** Returns an error message, or null when the withdrawal was recorded. */
    fun withdrawCash(
        amount: Double,
        reason: String,
        withdrawnBy: String,
        adminPassword: String,
        breakdown: String = ""
    ): String? {
        // Captured before any update, so the top-up and the snackbar compare against the drawer as
        // it was when the call started.
        val drawerBefore = _uiState.value.cashInDrawer
        val savedPassword = _uiState.value.savedPassword.trim()
        // The check is skipped whenever `pinOff` contains "withdraw". Otherwise an empty saved
        // password rejects every attempt, and both sides are trimmed before they are compared.
        if (!_uiState.value.pinOff.contains("withdraw") &&
            (savedPassword.isEmpty() || adminPassword.trim() != savedPassword)
        ) {
            return "\u274C Wrong admin password. Withdrawal not allowed."
        }
        // Runs after the password check, so a wrong password is reported before a bad amount. Zero
        // and negative amounts are rejected.
        if (amount <= 0.0) {
            return "Please enter a valid withdrawal amount!"
        }
        // One timestamp is shared by both log records and the mail.
        val whenText = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date())
        // With 3.000 in the drawer and 5.000 withdrawn, the shortfall is 2.000. With 8.000 in the
        // drawer it is clamped to 0.
        val shortfall = (amount - drawerBefore).coerceAtLeast(0.0)
        // When the drawer holds less than the amount taken out, the missing part is logged as an automatic Cash In first.
        if (shortfall > 0.0005) {
            val topUpRecord = CashWithdrawalRecord(
                "ci_" + System.currentTimeMillis(),
                shortfall,
                "Auto top-up: drawer had OMR " + String.format(Locale.ENGLISH, "%.3f", drawerBefore) +
                    ", withdraw OMR " + String.format(Locale.ENGLISH, "%.3f", amount),
                withdrawnBy.ifBlank { "Store Owner" },
                whenText,
                true
            )
            // The top-up is prepended first, so the withdrawal record ends up above it in the
            // newest-first log.
            _uiState.update {
                it.copy(
                    totalCashIn = it.totalCashIn + shortfall,
                    cashWithdrawalLogs = listOf(topUpRecord) + it.cashWithdrawalLogs
                )
            }
        }
        // A blank reason becomes the default text and a blank breakdown is dropped. For example,
        // reason "" with breakdown " " yields just "Owner Cash Withdrawal".
        val note = listOf(reason.ifBlank { "Owner Cash Withdrawal" }, breakdown.trim())
            .filter { it.isNotBlank() }
            .joinToString(" \u00B7 ")
        val record = CashWithdrawalRecord(
            "cw_" + System.currentTimeMillis(),
            amount,
            note,
            withdrawnBy.ifBlank { "Store Owner" },
            whenText
        )
        _uiState.update {
            it.copy(
                totalCashWithdrawn = it.totalCashWithdrawn + amount,
                cashWithdrawalLogs = listOf(record) + it.cashWithdrawalLogs
            )
        }
        // Called after both state updates, so the saved drawer includes the top-up and the
        // withdrawal.
        saveCashDrawer()
        settleStaffFromDrawer(
            amount,
            withdrawnBy.ifBlank { "Store Owner" },
            reason.ifBlank { "Owner Cash Withdrawal" }
        )
        if (shortfall > 0.0005) {
            showSnackBar(
                "\uD83D\uDCB8 Drawer had OMR " + String.format(Locale.ENGLISH, "%.3f", drawerBefore) +
                    " \u00B7 withdrawn OMR " + String.format(Locale.ENGLISH, "%.3f", amount) +
                    " \u00B7 OMR " + String.format(Locale.ENGLISH, "%.3f", shortfall) +
                    " was added (Cash In) to cover it. Drawer now: OMR " +
                    String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
            )
        } else {
            showSnackBar(
                "\uD83D\uDCB8 OMR" + String.format(Locale.ENGLISH, "%.3f", amount) +
                    " Cash Withdrawn! Remaining Cash in Drawer: OMR " +
                    String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
            )
        }
        // The mail receives the untrimmed breakdown and the full amount, not the shortfall.
        mailBossCashMovement(
            "CASH OUT",
            amount,
            breakdown,
            reason.ifBlank { "Owner Cash Withdrawal" },
            withdrawnBy.ifBlank { "Store Owner" },
            whenText
        )
        // Null is the success signal for callers.
        return null
    }

    fun editOrderInPos(orderId: String, sourceName: String, cartItems: List<OrderItem>) {
        // An empty cart leaves the whole state untouched.
        if (cartItems.isEmpty()) {
            showSnackBar("This order has no saved item details, so it can't be loaded into the cart.")
            return
        }
        val myTables = _uiState.value.myTables
        // Match "Table N (...)" first, then the table's own name.
        val table = myTables.firstOrNull { sourceName.startsWith("Table " + it.number + " (") }
            ?: myTables.firstOrNull {
                // "Takeaway (Patio)" matches a table named "Patio" by suffix. "patio" matches it
                // by case-insensitive name. If nothing matches, `table` is null.
                sourceName.equals(it.name, ignoreCase = true) || sourceName.endsWith("(" + it.name + ")")
            }
        // Only the matched table is marked OCCUPIED. When no table matched, `table?.id` is null.
        val tables = _uiState.value.tables.map {
            if (it.id == table?.id) it.copy(status = TableStatus.OCCUPIED) else it
        }
        val state = _uiState.value
        // Park the cart of the currently selected table before switching to the edited order's table.
        val parkedOrders = if (state.selectedTable != null &&
            state.selectedTable.id != table?.id &&
            state.activeCart.isNotEmpty()
        ) {
            // The cart is parked only when switching to a different table with a non-empty cart.
            // When the same table is matched, its entry is replaced below.
            state.tableOrders + (state.selectedTable.id to state.activeCart)
        } else {
            state.tableOrders
        }
        // The edited items overwrite any parked cart for that table. With no table they live only
        // in `activeCart`.
        val tableOrders = if (table != null) parkedOrders + (table.id to cartItems) else parkedOrders
        // Discounts are reset so the reloaded order starts undiscounted, and `editingOrderId`
        // marks the cart as an edit of `orderId`.
        _uiState.update {
            it.copy(
                tables = tables,
                selectedTable = tables.firstOrNull { t -> t.id == table?.id },
                tableOrders = tableOrders,
                activeCart = cartItems,
                discountPercentage = 0.0,
                discountAmount = 0.0,
                activeTab = NavTab.DASHBOARD,
                activeEditingOrderId = orderId,
                isCarDelivery = sourceName.startsWith("Car Delivery"),
                carNumber = if (sourceName.startsWith("Car Delivery")) {
                    // "Car Delivery (AB12) …" gives "AB12". Without parentheses the car number is
                    // empty.
                    sourceName.substringAfter("(", "").substringBefore(")", "")
                } else {
                    ""
                },
                carMobile = if (sourceName.startsWith("Car Delivery")) {
                    // Takes the text after the same separator `withdrawCash` uses, or empty if it
                    // is absent.
                    sourceName.substringAfter(" \u00B7 ", "").trim()
                } else {
                    ""
                }
            )
        }
        showSnackBar("\u270F\uFE0F Order " + orderId + " loaded into POS Billing Cart! You can modify items, add dishes, or checkout.")
    }

    fun onPinKeyPress(digit: String) {
        if (digit == "CLEAR") {
            _uiState.update { it.copy(pinInput = "", authErrorMessage = null) }
        } else if (digit == "BACK") {
            // `dropLast` on an empty PIN leaves it empty.
            _uiState.update { it.copy(pinInput = it.pinInput.dropLast(1), authErrorMessage = null) }
        } else {
            val newPin = _uiState.value.pinInput + digit
            // Digits past the fourth are ignored, so `pinInput` never exceeds four characters.
            if (newPin.length <= 4) {
                _uiState.update { it.copy(pinInput = newPin, authErrorMessage = null) }
            }
            // A full 4-digit PIN is submitted right away.
            if (newPin.length == 4) {
                // `pinInput` already holds the four digits when `submitPin` runs.
                submitPin(newPin)
                return
            }
        }
    }

    fun clearAuthError() {
        // Skips the update when there is no error, avoiding a redundant state emission.
        if (_uiState.value.authErrorMessage != null) {
            _uiState.update { it.copy(authErrorMessage = null) }
        }
    }

    /*
     * PosViewModel drives terminal unlocking, staff editing and branch editing on top of the shared UI
     * state in _uiState. Each public method reads one snapshot of _uiState.value, checks the input
     * against the staff and branch lists in that snapshot, and then writes the new state. After that
     * it saves the lists locally, pushes login or terminal data through FirebaseManager and reports
     * the outcome with showSnackBar. The save methods return an error message on the first failed
     * check, or null once the change has been applied.
     */

    fun submitPin(newPin: String) {
        val state = _uiState.value
        // A staff PIN only unlocks the device if it belongs to a member of this device's branch;
        // the same PIN stored under another branch is ignored.
        val existingStaff = state.staffMembers.find { it.pin == newPin && it.branchId == state.branchId }
        val shopLabel = "${state.restaurantName} - ${state.branchName}"
        // The saved owner PIN is checked before any staff match. If a staff record somehow shared
        // it, the device would unlock as Owner or Branch Manager, never as that staff member.
        if (newPin == state.savedPin) {
            val ownerName = if (state.isBranchDevice) {
                state.branchName.ifBlank { "Branch Manager" }
            } else ownerDisplayName(state.savedEmail)
            val role = if (state.isBranchDevice) "Branch Manager" else "Owner"
            _uiState.update {
                it.copy(
                    activeTab = NavTab.DASHBOARD,
                    activeStaff = StaffProfile(ownerName, role, shopLabel, "All Day"),
                    isAuthenticated = true,
                    pinInput = "",
                    authErrorMessage = null,
                )
            }
            showSnackBar("\uD83D\uDD13 Terminal Unlocked! Welcome, $ownerName.")
        } else if (existingStaff != null) {
            _uiState.update {
                it.copy(
                    activeTab = NavTab.DASHBOARD,
                    activeStaff = StaffProfile(existingStaff.name, existingStaff.role.label, shopLabel, "All Day"),
                    isAuthenticated = true,
                    pinInput = "",
                    authErrorMessage = null,
                )
            }
            showSnackBar("\uD83D\uDD13 Welcome, ${existingStaff.name} (${existingStaff.role.label})")
        } else {
            // Clearing enteredPin makes the user type all four digits again after a wrong attempt.
            _uiState.update { it.copy(pinInput = "", authErrorMessage = "Incorrect PIN!") }
        }
    }

    /**
     * Validation runs in order and stops at the first failure, returning its message. On success
     * it returns null after updating state, saving, and optionally pushing the user to the
     * terminals.
     */
    fun saveStaff(input: StaffMember, sendToTerminal: Boolean = false): String? {
        val state = _uiState.value
        // Branch devices always assign staff to this branch
        val scoped = if (state.isBranchDevice) input.copy(branchId = state.branchId) else input
        // Trimming here means every later terminal-number comparison and the cloud push see the
        // same value.
        var saved = scoped.copy(terminalNo = scoped.terminalNo.trim())
        // Auto-assign the next free terminal number if blank when sending to the terminal
        if (sendToTerminal && saved.terminalNo.isBlank()) {
            val used = state.staffMembers.mapNotNull { it.terminalNo.trim().toLongOrNull() }.toSet()
            // Picks the smallest positive number not yet in use, ignoring non-numeric entries. For
            // example, used numbers {1, 2, 4} give 3, and an empty list gives 1.
            val next = generateSequence(1L) { it + 1 }.first { it !in used }
            saved = saved.copy(terminalNo = next.toString())
        }
        // Leading zeros are ignored, so "007" clashes with "7". The member's own record is skipped
        // by id, so re-saving an unchanged number passes.
        if (saved.terminalNo.isNotBlank() && state.staffMembers.any {
                it.id != saved.id && it.terminalNo.trim().trimStart('0') == saved.terminalNo.trimStart('0')
            }) return "Another user already has this terminal number."
        if (saved.name.isBlank()) return "Please enter the name."
        if (saved.phone.count { it.isDigit() } < 6) return "Please enter a valid phone number."
        if (saved.pin.length != 4 || !saved.pin.all { it.isDigit() }) return "PIN must be exactly 4 digits."
        // The owner PIN and every branch PIN are reserved, and staff PINs must be unique across
        // all branches, not only this one.
        if (saved.pin != state.savedPin) {
            if (state.branches.any { it.pin == saved.pin }) return "This PIN is used by the store owner. Choose another."
            if (state.staffMembers.any { it.id != saved.id && it.pin == saved.pin }) return "This PIN is already used by another user."
        } else return "This PIN is used by the store owner. Choose another."
        // previous decides both whether to replace or append and whether the terminal copy needs
        // updating.
        val previous = state.staffMembers.find { it.id == saved.id }
        val updatedList = if (previous != null)
            state.staffMembers.map { if (it.id == saved.id) saved else it }
        else
            state.staffMembers + saved
        _uiState.update { it.copy(staffMembers = updatedList) }
        saveStaffList()
        showSnackBar("User '${saved.name}' saved successfully!")
        // The cloud mapping is pushed on every save with a terminal number. The fingerprint
        // terminal is only written when the user is new or their name or number changed.
        if (saved.terminalNo.isNotBlank()) {
            // Register this terminal number on the cloud
            FirebaseManager.pushEmployeeTerminalNo(state.savedEmail, saved.id, saved.terminalNo)
            // Only push to the fingerprint terminal when the user or No. actually changed
            val needsTerminal = previous == null ||
                previous.name != saved.name || previous.terminalNo != saved.terminalNo
            if (sendToTerminal && needsTerminal) sendStaffToTerminals(saved)
        }
        return null
    }

    /**
     * Writes to the terminals happen only on desktop builds with at least one configured terminal;
     * otherwise the user gets manual instructions instead.
     */
    private fun sendStaffToTerminals(saved: StaffMember) {
        val terminals = localTerminals
        if (!PlatformHooks.isDesktop || terminals.isEmpty()) {
            showSnackBar(
                "No fingerprint terminal on this PC. Add it in Settings > IP Cameras > Fingerprint, " +
                    "or add ${saved.name} (No. ${saved.terminalNo}) on the terminal."
            )
            return
        }
        // Terminal calls run on the IO dispatcher one after another. A failure on one terminal is
        // recorded as "failed" and the remaining terminals are still tried.
        viewModelScope.launch(Dispatchers.IO) {
            val lines = terminals.map { t ->
                val zk = runCatching { TerminalClients.addUser(t, saved.terminalNo, saved.name) }
                if (zk.isSuccess) "${t.name}: done" else "${t.name}: failed"
            }
            showSnackBar("${saved.name} (No. ${saved.terminalNo}) → ${lines.joinToString(", ")}")
        }
    }

    fun saveBranch(input: Branch): String? {
        val state = _uiState.value
        val b = input.copy(name = input.name.trim(), loginId = input.loginId.trim(), password = input.password.trim())
        if (b.name.isBlank()) return "Please enter the branch name."
        if (b.loginId.length < 3) return "Login ID must be at least 3 characters."
        // A branch login must differ, ignoring case, from the owner's email and from every other
        // branch's login.
        if (b.loginId.equals(state.savedEmail.trim(), ignoreCase = true)) return "This login ID is already the main store login."
        // the same login must not be given to two branches
        if (state.branches.any { it.id != b.id && it.loginId.equals(b.loginId, ignoreCase = true) })
            return "This login ID is already used by another branch."
        if (b.password.length < 4) return "Password must be at least 4 characters."
        if (b.pin.length != 4 || !b.pin.all { it.isDigit() }) return "PIN must be exactly 4 digits."
        // Uses the same PIN rules as saveStaff. The staff check needs no id exclusion because
        // branches and staff are separate lists.
        if (b.pin != state.savedPin) {
            if (state.branches.any { it.id != b.id && it.pin == b.pin }) return "This PIN is already used. Choose another."
            if (state.staffMembers.any { it.pin == b.pin }) return "This PIN is already used. Choose another."
        } else return "This PIN is already used. Choose another."
        val previous = state.branches.find { it.id == b.id }
        val updatedBranches = if (previous != null)
            state.branches.map { if (it.id == b.id) b else it }
        else
            state.branches + b
        _uiState.update { it.copy(branches = updatedBranches) }
        // Register the branch login on the cloud; drop the old mapping if the login changed
        if (previous != null && !previous.loginId.equals(b.loginId, ignoreCase = true)) {
            FirebaseManager.removeBranchLogin(previous.loginId)
        }
        FirebaseManager.pushBranchLogin(b, state.savedEmail, state.restaurantName)
        saveBranchList()
        showSnackBar("Branch '${b.name}' saved successfully!")
        return null
    }

    /**
     * An unknown id returns silently with no cloud call or state change.
     */
    fun deleteBranch(id: String) {
        val branch = _uiState.value.branches.find { it.id == id } ?: return
        // Revoke the branch login from the cloud
        FirebaseManager.removeBranchLogin(branch.loginId)
        // Deleting a branch also drops every staff member assigned to it, so both lists are saved
        // afterwards.
        _uiState.update { state ->
            state.copy(
                branches = state.branches.filterNot { it.id == id },
                staffMembers = state.staffMembers.filterNot { it.branchId == id },
            )
        }
        saveBranchList()
        saveStaffList()
        showSnackBar("Branch removed.")
    }

    private fun saveBranchList() {
        val s = _uiState.value
        // The whole branch list is re-encoded under the "branches" config key each time, then the
        // settings are synced to the cloud.
        LocalStore.updateConfig(mapOf("branches" to BranchCodec.encode(s.branches)))
        syncSettingsToCloud()
    }

    // Excerpt: this part of PosViewModel holds the branch login, the report and
    // boss contact settings, the payment toggles, staff removal and the password login.
    // Members declared elsewhere in the class and used here:
    //   _uiState: MutableStateFlow<PosUiState>
    //   final void rememberLogin(String id)
    //   public final void startRealtimeOrderSync()
    //   public final void syncSettingsToCloud()
    //   final void forgetPreviousStore(String newEmail)
    //   final void loadCashDrawer(String branchId)
    //   public final void showSnackBar(String msg)

    fun enterBranch(data: Map<String, String>, loginId: String) {
        val email = data["storeEmail"].orEmpty()
        val branchId = data["branchId"].orEmpty()
        val branchName = data["branchName"].orEmpty()
        val restaurantName = data["restaurantName"].orEmpty().ifBlank { "RPOS Store" }
        val pin = data["pin"].orEmpty()
        val password = data["password"].orEmpty()
        if (!email.equals(_uiState.value.savedEmail, true)) forgetPreviousStore(email)
        LocalStore.saveConfig(true, email, pin, restaurantName, branchName, "", "", "", _uiState.value.logoImagePath, password)
        LocalStore.updateConfig(mapOf(
            "branchId" to branchId,
            "branchLoginId" to loginId
        ))

        val branchName1 = branchName
        loadCashDrawer(branchId)
        _uiState.update {
            it.copy(
                branchId = branchId,
                branchLoginId = loginId,
                checkoutOrders = it.ordersList.filter { o -> o.branchId == branchId },
                activeTab = NavTab.DASHBOARD,
                activeStaff = StaffProfile(
                    name = branchName1.ifBlank { "Branch Manager" },
                    role = "Branch Manager",
                    store = "${restaurantName} - ${branchName1}",
                    shift = "All Day"
                ),
                restaurantName = restaurantName,
                branchName = branchName1,
                savedEmail = email,
                savedPassword = password,
                savedPin = pin,
                isAuthenticated = true,
                authErrorMessage = null
            )
        }
        rememberLogin(loginId)
        showSnackBar("🔐 Branch login success! Welcome, $branchName1.")
        startRealtimeOrderSync()
    }

    // Main report mail: only the owner/main device may change it; a branch
    // device leaves it untouched.
    fun setMainReportMail(address: String) {
        if (_uiState.value.isBranchDevice) return
        val clean = address.trim().lowercase()
        _uiState.update { it.copy(mainReportMail = clean) }
        LocalStore.updateConfig(mapOf("mainReportMail" to clean))
        syncSettingsToCloud()
    }

    // The owner's device pushes the shared settings to the cloud for its
    // branches. The branch device is read-only here and never writes its own.
    fun shareTelegramWithBranches() {
        if (_uiState.value.isBranchDevice) return // read-only on a branch device
        syncSettingsToCloud()
    }

    // A branch device sends one extra copy to the main report mail; the
    // owner's device sends nothing extra.
    private fun mainCopyFor(s: PosUiState): List<String> =
        if (s.isBranchDevice && s.mainReportMail.isNotBlank()) listOf(s.mainReportMail) else emptyList()

    fun setBossWhatsapp(number: String) {
        _uiState.update { it.copy(bossWhatsapp = number) }
        LocalStore.updateConfig(mapOf("bossWhatsapp" to number.trim()))
        syncSettingsToCloud()
    }

    fun setPaymentEntryEnabled(enabled: Boolean) {
        _uiState.update { it.copy(paymentEntryEnabled = enabled) }
        LocalStore.updateConfig(mapOf("paymentEntry" to enabled.toString()))
        syncSettingsToCloud()
    }

    fun setAutoSendPurchasePdf(enabled: Boolean) {
        _uiState.update { it.copy(autoSendPurchasePdf = enabled) }
        LocalStore.updateConfig(mapOf("autoSendPurchasePdf" to enabled.toString()))
        syncSettingsToCloud()
    }

    // ─── Staff ───

    fun deleteStaff(id: String) {
        _uiState.update { it.copy(staffMembers = it.staffMembers.filter { s -> s.id != id }) }
        saveStaffList()
        showSnackBar("User removed.")
    }

    private fun saveStaffList() {
        LocalStore.updateConfig(mapOf("staff" to StaffCodec.encode(_uiState.value.staffMembers)))
        syncSettingsToCloud()
    }

    // ─── Password login ───

    fun loginWithPassword(emailInput: String, passwordInput: String) {
        val finalEmail = emailInput.trim()
        val finalPass = passwordInput.trim()
        if (finalEmail.isBlank() || finalPass.isBlank()) {
            _uiState.update { it.copy(authErrorMessage = "Please enter valid Email and Password!") }
            return
        }

        _uiState.update { it.copy(authErrorMessage = "Verifying Credentials with Cloud...") }

        // Matches the credentials already saved on this device
        val matchesEmail = finalEmail.equals(_uiState.value.savedEmail.trim(), ignoreCase = true)
        val matchesPassword = finalPass == _uiState.value.savedPassword.trim()

        if (matchesEmail && matchesPassword && !_uiState.value.isBranchDevice) {
            // OWNER LOGIN
            _uiState.update {
                it.copy(
                    isAuthenticated = true,
                    authErrorMessage = null,
                    activeTab = NavTab.DASHBOARD, // restaurant dashboard
                    activeStaff = StaffProfile(
                        name = ownerDisplayName(it.savedEmail),
                        role = "Owner",
                        store = "${it.restaurantName} - ${it.branchName}", // restaurant - branch
                        shift = "All Day"
                    )
                )
            }
            rememberLogin(finalEmail)
            showSnackBar("🔐 Logged in as Admin ($finalEmail)!")
            startRealtimeOrderSync()
            return
        }
        if (_uiState.value.isBranchDevice && finalEmail.equals(_uiState.value.branchLoginId, ignoreCase = true) && matchesPassword) {
            // BRANCH LOGIN
            _uiState.update {
                it.copy(
                    isAuthenticated = true,
                    authErrorMessage = null,
                    activeTab = NavTab.DASHBOARD,
                    activeStaff = StaffProfile(
                        name = it.branchName.ifBlank { "Branch Manager" },
                        role = "Branch Manager",
                        store = "${it.restaurantName} - ${it.branchName}",
                        shift = "All Day"
                    )
                )
            }
            rememberLogin(finalEmail)
            showSnackBar("🔐 Branch login success! Welcome, ${_uiState.value.branchName}.")
            startRealtimeOrderSync()
            return
        }

        // Not known on this device: ask the cloud
        FirebaseManager.verifyStoreLogin(finalEmail, finalPass) { success, ownerInfo ->
            viewModelScope.launch(Dispatchers.Main) {
                // Owner credentials log in here; otherwise the branch logins are tried
                finishPasswordLogin(success, ownerInfo, this@PosViewModel, finalPass, finalEmail)
            }
        }
    }

    fun updateRestaurantProfile(name: String, branch: String, phone: String, email: String, pin: String, vat: String, address: String, footer: String, nameAr: String) {
        val oldEmail = _uiState.value.savedEmail
        val emailChanged = !email.trim().equals(oldEmail.trim(), ignoreCase = true)
        // Only accept a real 4-digit PIN; otherwise keep the saved one.
        val pinOk = pin.length == 4 && pin.all { it.isDigit() }
        val effectivePin = if (pinOk) pin else _uiState.value.savedPin
        LocalStore.updateConfig(mapOf("receiptFooter" to footer, "restaurantNameAr" to nameAr.trim()))
        LocalStore.saveConfig(true, email, effectivePin, name, branch, phone, vat, address, _uiState.value.logoImagePath, _uiState.value.savedPassword)
        _uiState.update { state ->
            state.copy(
                activeStaff = StaffProfile(if (state.isBranchDevice) state.activeStaff.name else ownerDisplayName(email), state.activeStaff.role.ifBlank { "Owner" }, "$name - $branch", "All Day"),
                restaurantName = name,
                restaurantNameAr = nameAr.trim(),
                branchName = branch,
                contactPhone = phone,
                vatId = vat,
                fullAddress = address,
                receiptFooterNote = footer,
                savedEmail = email,
                savedPin = effectivePin
            )
        }
        // Keep the cloud store config in sync with the new details
        if (email.isNotBlank() && !_uiState.value.isBranchDevice) {
            try { FirebaseManager.saveStoreConfig(email, name, branch, effectivePin, _uiState.value.savedPassword) } catch (e: Exception) { e.printStackTrace() }
        }
        syncSettingsToCloud()
        // If the account email changed, restart the realtime sync for the new account.
        if (emailChanged) startRealtimeOrderSync()
        showSnackBar(if (pinOk) "✅ Restaurant Profile & Settings Saved Successfully!" else "✅ Settings saved. PIN not changed: it must be exactly 4 digits.")
    }

    fun setPrintBillOnPay(on: Boolean) {
        _uiState.update { it.copy(printBillOnPay = on) }
        LocalStore.updateConfig(mapOf("printBillOnPay" to on.toString()))
        syncSettingsToCloud()
    }

    fun setShopHours(on: Boolean, openMin: Int, closeMin: Int) {
        // Push the shop hours into the shared business-day settings.
        BusinessDay.configure(on, openMin, closeMin)
        _uiState.update { it.copy(shopHoursOn = on, shopOpenMin = openMin, shopCloseMin = closeMin) }
        LocalStore.updateConfig(mapOf(
            "shopHoursOn" to on.toString(),
            "shopOpenMin" to openMin.toString(),
            "shopCloseMin" to closeMin.toString()
        ))
        syncSettingsToCloud()
    }

    fun setKotOnlyForTables(on: Boolean) {
        _uiState.update { it.copy(kotOnlyForTables = on) }
        LocalStore.updateConfig(mapOf("kotOnlyForTables" to on.toString()))
        syncSettingsToCloud()
    }

    fun registerStore(brandName: String, branchName: String, email: String, password: String, pin: String) {
        if (brandName.isBlank() || email.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(authErrorMessage = "Please fill in all store registration fields!") }
            return
        }
        // The store PIN doubles as the password-recovery code, so it must be exactly 4 digits.
        if (pin.length != 4 || !pin.all { it.isDigit() }) {
            _uiState.update { it.copy(authErrorMessage = "Please set a 4-digit PIN.") }
            return
        }
        if (brandName.isNotBlank() && email.isNotBlank() && password.isNotBlank()) {
            LocalStore.saveConfig(
                true,
                email,
                pin,
                brandName,
                branchName,
                "",
                "",
                "",
                null,
                password
            )
            registeredThisSession = true
            // Mirror the store credentials to Firebase
            try {
                FirebaseManager.saveStoreConfig(email, brandName, branchName, pin, password)
            } catch (e: Exception) {
                // Non-fatal: the store is registered locally.
                e.printStackTrace()
            }

            _uiState.update {
                it.copy(
                    isAuthenticated = true, savedEmail = email, savedPassword = password,
                    savedPin = pin, restaurantName = brandName, branchName = branchName,
                    activeStaff = StaffProfile(ownerDisplayName(email), "Owner", "$brandName - $branchName", "All Day"),
                    contactPhone = "", vatId = "", fullAddress = "",
                    activeDialog = null, authErrorMessage = null,
                    allMenuItems = emptyList(), categories = emptyList(), tables = emptyList(), activeOrders = emptyList(),
                    printersList = emptyList(), cashWithdrawalLogs = emptyList(), staffAccounts = emptyList(), customers = emptyList(),
                    pauseOrderId = null, branches = emptyList(),
                    heldOrders = emptyList(), kitchenTickets = emptyList(), shiftLogs = emptyList(),
                    tableOrders = emptyMap(), stockLevels = emptyMap(),
                    openingCash = 0.0, totalCashIn = 0.0, totalCashWithdrawn = 0.0
                )
            }

            // Fresh store: start every store-scoped area empty so nothing carries over from the
            // previous account, then clear the matching local caches.
            LocalPosStorage.saveOrders(email, emptyList())
            LocalPosStorage.saveCatalog(email, emptyList(), emptyList(), emptyList(), false)
            LocalStore.updateConfig(mapOf("customers" to "", "staff" to "", "branches" to ""))
            savePrinters()
            saveCashDrawer()
            startRealtimeOrderSync()
            addDefaultTablesIfNone(email)
            showSnackBar("🎉 Store Account Registered & POS Launched!")
            return
        }
    }

    fun resetPassword(email: String, storePin: String, newPassword: String) {
        val state = _uiState.value
        val cleanPassword = newPassword.trim()

        if (email.isBlank() || storePin.isBlank() || cleanPassword.isBlank()) {
            _uiState.update { it.copy(authErrorMessage = "Please enter Email, Store PIN and New Password!") }
            return
        }

        // Security Gate: ensure the email and code match THIS device's account (rejects a
        // mismatched account)
        if (state.savedEmail.isNotBlank() && email.trim().equals(state.savedEmail.trim(), ignoreCase = true) && storePin == state.savedPin) {
            // 1. Update local storage
            LocalStore.updateConfig(mapOf("password" to cleanPassword))

            // 2. Sync credential pointer in memory to ensure seamless login
            FirebaseManager.useCredentials(state.savedEmail, cleanPassword, state.branchLoginId)

            // 3. Mirror the update to Firebase
            try {
                FirebaseManager.saveStoreConfig(state.savedEmail, state.restaurantName, state.branchName, state.savedPin, cleanPassword)
            } catch (e: Exception) {
                // Non-fatal: the password is already updated in local storage.
                e.printStackTrace()
            }

            // 4. Store the new password and return to the password login view
            _uiState.update {
                it.copy(
                    savedPassword = cleanPassword,
                    authMode = AuthMode.LOGIN_PASSWORD,
                    authErrorMessage = null
                )
            }
            showSnackBar("✅ Password reset successfully! Please log in with your new password.")
        } else {
            _uiState.update {
                it.copy(authErrorMessage = "Email or Store PIN does not match this device's store account.")
            }
        }
    }

    fun switchAuthMode(mode: AuthMode) {
        _uiState.update { it.copy(authMode = mode, password = "", authErrorMessage = null) }
    }

    fun lockTerminal() {
        _uiState.update { it.copy(isAuthenticated = false, authMode = AuthMode.LOGIN_PIN, password = "", authErrorMessage = null) }
        showSnackBar("🔒 Terminal Locked. Enter PIN to unlock.")
    }

    /*
     * Applies user actions from the point-of-sale screen to one shared immutable state held in
     * _uiState, replacing it with a modified copy through update on each call. Setting handlers also
     * write a key to LocalStore and, for the payment QR and logo, call syncSettingsToCloud. Cart edits
     * rewrite both the active cart and the saved per-table orders so the two stay consistent. User
     * feedback travels through the state as snackMessage until it is dismissed, and clearing the view
     * model stops the Firebase listener.
     */
    // This file shows part of the class PosViewModel: its handlers that update pay QR and logo paths,
    // cart item prices and notes, the language, the invoice preview, tabs and snack bar messages.
    // Members used here and declared in other parts of the class:
    //   val _uiState: MutableStateFlow<PosUiState>
    //   fun syncSettingsToCloud()
    //   fun updateMenuItem(item: MenuItem)
    //   private fun denied(allowed: Boolean): Boolean

    // ── Payment QR image (shown at the bottom of the Customer Bill) ───────────
    /** Saves/clears the payment QR image path and persists it. */
    fun updatePayQrPath(path: String?) {
        _uiState.update   { it.copy(payQrPath = path) }
        // The UI state keeps null for a removed image, but the config map only holds strings, so
        // removal is written to LocalStore as an empty string.
        LocalStore.updateConfig(mapOf("payQrPath" to (path ?: "")))
        syncSettingsToCloud()
        showSnackBar(if (path == null) "Payment QR removed."
            else "✅ Payment QR saved. It prints at the bottom of the customer bill.")
    }

    // ── Logo image ────────────────────────────────────────────────────────────
    fun updateLogoImagePath(path: String?) {
        _uiState.update { it.copy(logoImagePath = path) }
        LocalStore.updateConfig(mapOf("logoPath" to (path ?: "")))
        syncSettingsToCloud()
        showSnackBar("🖼️ Brand Logo Image updated successfully!")
    }

    // ── Cart price edit ───────────────────────────────────────────────────────
    // For VARIANT items: if saveToMenu=true → saves price to the SPECIFIC size field.
    // Editing "Small" price NEVER overwrites Medium or Large.
    fun updateCartItemPrice(line: OrderItem, newPrice: Double, saveToMenu: Boolean = true) {
        // A zero or negative price returns before the permission check, so nothing is saved and no
        // snack bar is shown.
        if (newPrice <= 0.0 || line.quantity < 0) return
        if (denied(_uiState.value.perms.changePrice)) return
        // A sized line's id has the form "base::Size", for example "42::Small", while a
        // single-price line carries the plain menu id such as "42".
        val key = line.menuItem.id
        if (saveToMenu) {
            // For "42::Small" this gives baseId "42" and sizePart "Small"; for "42" it gives "42"
            // and null. If no menu item has the base id, the method returns without changing
            // anything.
            val baseId = key.substringBefore("::")
            val menuItem = _uiState.value.allMenuItems.find { it.id == baseId } ?: return
            val sizePart = if (key.contains("::")) key.substringAfter("::") else null
            // Only the one field for the matched size is replaced, and an unrecognised suffix such
            // as "42::Huge" returns without saving.
            val updatedMenuItem = when (sizePart) {
                "Small"  -> menuItem.copy(priceSmall  = newPrice)
                "Medium" -> menuItem.copy(priceMedium = newPrice)
                "Large"  -> menuItem.copy(priceLarge  = newPrice)
                null     -> menuItem.copy(price = newPrice)   // single-price item
                else     -> return
            }
            // The edited menu item goes to updateMenuItem first, and the cart lines are refreshed
            // afterwards.
            updateMenuItem(updatedMenuItem)
            // A sized line is given the result of forSize for its size and new price instead of
            // the full multi-price menu item.
            val displayMenuItem = if (sizePart != null) updatedMenuItem.forSize(sizePart, newPrice)
                                  else updatedMenuItem
            _uiState.update { state ->
                val newCart = setMenuItemInCart(key, displayMenuItem, state.activeCart)
                // Every table's saved order is rewritten, not only the selected table's, so each
                // open order that holds this id gets the new item.
                val newTableOrders = state.tableOrders.mapValues { (_, items) ->
                    setMenuItemInCart(key, displayMenuItem, items)
                }
                state.copy(activeCart = newCart, tableOrders = newTableOrders)
            }
        } else {
            // This branch changes the price only on the lines' copies of the item, and the menu is
            // left untouched.
            _uiState.update { state ->
                val newCart = setPriceInCart(key, newPrice, state.activeCart)
                val ti = state.selectedTable
                // Keep the edited cart saved under its table too (dine-in), so it
                // stays correct if you switch tables and come back.
                val newTableOrders = if (ti != null && state.tableOrders.containsKey(ti.id))
                    state.tableOrders + (ti.id to newCart) else state.tableOrders
                state.copy(activeCart = newCart, tableOrders = newTableOrders)
            }
        }
    }

    // Changes ONLY the price on the matching lines' copy of the menu item — never touches
    // the underlying menu item. Matched by variant key, same as [updateCartItemPrice].
    private fun setPriceInCart(key: String, price: Double, list: List<OrderItem>): List<OrderItem> =
        list.map { line ->
            if (line.menuItem.id != key || line.quantity <= 0) line
            else line.copy(menuItem = line.menuItem.copy(price = price))
        }

    // Applies an edited MenuItem to the matching lines in a cart list.
    private fun setMenuItemInCart(key: String, mi: MenuItem, list: List<OrderItem>): List<OrderItem> =
        list.map { line ->
            if (line.menuItem.id != key || line.quantity <= 0) line
            else line.copy(menuItem = mi)
        }

    // Keeps the line's own base price on the edited item when it differs from the
    // old menu price; otherwise returns the edited item unchanged.
    private fun keepBillOnlyPrice(oldLine: OrderItem, oldAllMenu: List<MenuItem>, newMi: MenuItem): MenuItem {
        val old = oldAllMenu.find { it.id == newMi.id } ?: return newMi
        val baseChanged = oldLine.menuItem.price != old.price
        return if (baseChanged) newMi.copy(price = oldLine.menuItem.price) else newMi
    }

    /**
     * Lines are matched by uid, so only this one line changes, whereas price edits change every
     * line that shares the item id.
     */
    fun updateCartItemNotes(item: OrderItem, notes: String) {
        _uiState.update { state ->
            val newCart = state.activeCart.map { line ->
                if (line.uid == item.uid) line.copy(notes = notes) else line
            }
            val ti = state.selectedTable
            // Unlike the price edit, this stores the cart under the selected table even when that
            // table had no entry yet.
            val newTableOrders = if (ti != null) state.tableOrders + (ti.id to newCart) else state.tableOrders
            state.copy(activeCart = newCart, tableOrders = newTableOrders)
        }
    }

    // ── Language ──────────────────────────────────────────────────────────────
    fun setLanguage(lang: String) {
        _uiState.update { it.copy(currentLanguage = lang) }
        // The language is written to LocalStore, but unlike the image settings it does not call
        // syncSettingsToCloud.
        LocalStore.updateConfig(mapOf("language" to lang))
        showSnackBar("Language switched to $lang")
    }

    // ── Invoice preview ────────────────────────────────────────────────────────
    fun openInvoicePreview() {
        // The preview flag is set only when the cart has at least one line; otherwise the user
        // gets a message instead.
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        _uiState.update { it.copy(isInvoicePreviewDialogOpen = true) }
    }

    fun closeInvoicePreview() {
        _uiState.update { it.copy(isInvoicePreviewDialogOpen = false) }
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    fun switchTab(tab: NavTab) {
        // Permission gating: a role may only switch to screens it's allowed.
        if (tab !in _uiState.value.allowedTabs) {
            showSnackBar("Your role does not have access to this screen.")
            return
        }
        _uiState.update { it.copy(activeTab = tab) }
    }

    // ── Snack bar ─────────────────────────────────────────────────────────────
    fun showSnackBar(msg: String) {
        // Only one message is held at a time, so a new call replaces any message that has not been
        // shown yet.
        _uiState.update { it.copy(snackBarMessage = msg) }
    }

    fun dismissSnackBar() {
        _uiState.update { it.copy(snackBarMessage = null) }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────
    override fun onCleared() {
        // The Firebase listener is stopped before super.onCleared runs.
        FirebaseManager.stopListening()
        super.onCleared()
    }
}
