/*
 * Starts live sync for one store account. Each call resets per-session flags, cancels the previous
 * polling jobs and listeners, rebinds credentials and then wires the order, catalog, handover,
 * call, settings and table-status sources. Order batches from polling and LAN sync all pass
 * through onOrders. It filters them by branch and by the reset cutoff, finds cloud deletions on
 * full snapshots, merges them into the UI state, raises ready alerts and persists the result.
 * Catalog snapshots pass through loadCatalog, which is skipped while local catalog edits are
 * pending. A single table-status watcher runs for the lifetime of the instance.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffRole
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderNumbers
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class PosViewModel : ViewModel() {
    /**
     * Stays false until the first order batch of a session has been merged, so orders that were
     * already ready at startup never ring the bell.
     */
    @Volatile private var readyArmed = false
    private val kitchenSeen: ConcurrentHashMap<String, Map<String, Int>>
    private var orderPollJob: Job? = null
    private var catalogPollJob: Job? = null
    @Volatile private var lastPublishedQrMenu: String? = null
    private var itemPhotoJob: Job? = null

    @Volatile private var remotePrinterBackups: Map<String, JSONObject> = emptyMap()
    @Volatile private var printersEditedHere = false
    /**
     * Set true only once the settings listener has delivered, and reset at every start.
     */
    @Volatile internal var remoteSettingsSeen = false
    /**
     * Filled from the "timeZone" settings key, and becomes empty when that key is absent.
     */
    @Volatile private var remoteTimeZone: String = ""

    /**
     * While true, incoming catalog snapshots are not applied and the local catalog save is
     * skipped. A push via syncCatalogWithCloud(false) happens instead.
     */
    @Volatile internal var catalogDirty = false
    /**
     * Holds the trimmed, lowercased email whose local catalog is loaded, so switching accounts
     * triggers a reload.
     */
    @Volatile private var loadedCatalogStore: String? = null

    /**
     * Replaced with the deduplicated item list each time a catalog snapshot is applied.
     */
    @Volatile private var baseCatalogItems: List<MenuItem>? = null

    /**
     * Guards the table-status collector so repeated calls to startRealtimeOrderSync launch it only
     * once.
     */
    private var tableStatusWatcherStarted = false
    /**
     * Maps tableStatusBranchKey() to the last table summary string recorded for that key. It is
     * cleared at every start.
     */
    private val sharedTableStatus = ConcurrentHashMap<String, String>()
    /**
     * While false, the watcher ignores summaries. It is reset before the table-status listener is
     * attached.
     */
    @Volatile private var tableStatusReady = false

    /**
     * Holds the order ids of the latest full snapshot. Every access is synchronized, because the
     * next full snapshot is diffed against it to detect deletions.
     */
    internal val cloudOrderIds: MutableSet<String>
    /**
     * Maps each order id deleted in the cloud to the millisecond time its deletion was detected.
     */
    private val deletedByCloud: HashMap<String, Long>
    private val READY_TEXT: String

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
        val loadCatalog: (List<String>, List<MenuItem>, List<RestaurantTable>) -> Unit = catalog@{ firmaKategorileri, firmaUrunleri, masalar ->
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
            _uiState.update { it.copy(handovers = liste.sortedByDescending { h -> h.createdAt }) }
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

}
