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
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.TerminalDevice
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class PosViewModel : ViewModel() {

    @Volatile private var addItemOnly = false
    @Volatile private var baseCatalogItems: List<MenuItem>? = null
    private var bellReminderStarted = false
    @Volatile private var branchEditsPending = false
    private var cancelApproved = false
    @Volatile internal var catalogDirty = false
    /**
     * Each Job field is null until its work is launched; keeping the reference allows that work to
     * be cancelled, or checked before a second copy starts.
     */
    private var catalogPollJob: Job? = null
    private var hrBridgeStarted = false
    private var itemPhotoJob: Job? = null
    private var lanJob: Job? = null
    @Volatile private var lastAppliedLogoHash = 0
    @Volatile private var lastSettingsPushAt = 0L
    private var licenseCreateTried = false
    private var licenseHeartbeat: Job? = null
    private var licenseTouched = false
    private var liveServerJob: Job? = null
    @Volatile private var offerSendStop = false
    private var orderPollJob: Job? = null

    /** Cancel action waiting for approval. */
    private var pendingCancel: (() -> Unit)? = null
    private var periodicBackupStarted = false
    private var printerWatchStarted = false
    @Volatile private var printersEditedHere = false
    @Volatile private var readyArmed = false
    private var registeredThisSession = false
    @Volatile internal var remoteSettingsSeen = false
    @Volatile private var sentCache: SentCache? = null
    private var serverBackupJob: Job? = null
    private var tableStatusWatcherStarted = false

    /**
     * Internal so other classes in the module can update the state; everything outside sees only
     * the read-only uiState view below.
     */
    internal val _uiState = MutableStateFlow(PosUiState())
    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    /** Shared status of each table, keyed by table id. */
    private val sharedTableStatus = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Last status set locally per table, keyed by table id. */
    private val lastLocalTableStatus = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Time of the last local status change per table, keyed by table id. */
    private val localTableChangedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    @Volatile private var tableStatusReady = false

    @Volatile internal var catalogEditedAt = 0L

    /**
     * AtomicLong and AtomicBoolean allow increment and compare-and-set from several threads
     * without a lock; the version starts at 0 and the in-flight flag at false.
     */
    private val catalogVersion = java.util.concurrent.atomic.AtomicLong(0)
    private val catalogPushInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Store whose catalog was last loaded. */
    @Volatile private var loadedCatalogStore: String? = null

    /**
     * mutableSetOf returns a LinkedHashSet, so ids keep the order they were added in; it is not
     * safe for concurrent writes.
     */
    internal val cloudOrderIds: MutableSet<String> = mutableSetOf()
    @Volatile private var lastPublishedQrMenu: String? = null
    private val announcedRequestIds: MutableSet<String> = mutableSetOf()
    private val kitchenSeen = ConcurrentHashMap<String, Map<String, Int>>()

    /**
     * Seeded with the time at construction, formatted as 24-hour HH:mm:ss with Locale.US digits
     * (for example 14:07:09), so the clock has a value before any update.
     */
    private val _clock = MutableStateFlow(java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date()))
    val clock = _clock.asStateFlow()

    /**
     * SimpleDateFormat keeps mutable state while formatting, so this single instance must not be
     * used by two threads at once; the pattern gives a four-digit year, then two-digit month and
     * day, joined by hyphens.
     */
    private val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)

    @Volatile private var planEmail: String? = null

    /** Hash of the master PIN. */
    private val masterPinHash: String = com.zennero.app.BuildConfig.DEFAULT_PIN_HASH

    /** Time zone of the current branch, or null until it is loaded. */
    @Volatile private var remoteTimeZone: String? = null

    @Volatile private var remoteProfile: Map<String, String>? = null

    private val APP_PREF_KEYS: List<String>

    private val onlineOrders = MutableStateFlow<List<OnlineOrder>>(emptyList())

    private var hrDevices: List<TerminalDevice> = emptyList()
    private var localTerminals: List<TerminalDevice> = emptyList()
    /**
     * Same pattern as uiState, except the backing flow is private, so only this class can publish
     * send progress.
     */
    private val _offerSend = MutableStateFlow(OfferSendProgress())
    val offerSend: StateFlow<OfferSendProgress> = _offerSend.asStateFlow()
    private val qrOrigins = HashMap<String, QrOrigin>()
    private val READY_TEXT: String
    private val PARTLY_PREFIX: String
    private val handledCalls = HashSet<String>()
    private val lateAfterMs: Long
    @Volatile private var remotePrinterBackups: Map<String, JSONObject> = emptyMap()
    private val phoneKotState = ConcurrentHashMap<String, String>()
    /**
     * LinkedHashMap keeps orders in key insertion order; putting an existing key again replaces
     * the value without moving its position.
     */
    private val liveServerOrders = LinkedHashMap<String, OrderRecord>()
    private val appStartedAt: Long
    private var autoPrintMobile: Boolean
    private val autoPrintedIds: MutableSet<String> = mutableSetOf()
    private val awaitingPhone = HashMap<String, Long>()
    private val deletedByCloud = HashMap<String, Long>()

    /** Lock guarding order number assignment. */
    private val orderNoLock = Any()
    @Volatile private var nextBillPaymentLines: List<Pair<String, String>> = emptyList()
}
