/*
 * Keeps restaurant tables, shared settings and server backups in step with a cloud record keyed by
 * the saved email. Table states from the cloud are accepted per table only when they are not older
 * than the last local change, then merged into `_uiState`, and local table states are pushed back
 * when the cloud is behind. Settings are gathered into a flat string map, with images as hex and
 * identity fields chosen by device role, and pushed on the IO dispatcher after a bounded state
 * refresh. Backups are debounced through a single pending job.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ItemDiscountCodec
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.data.MailSettings
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.TelegramRoutes
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {

    // بصمة الشعار الأخير المرفوع للسحابة
    @Volatile private var lastAppliedLogoHash = 0
    // وقت آخر رفع للإعدادات إلى السحابة
    @Volatile private var lastSettingsPushAt = 0L
    // هل وصلت إعدادات من السحابة
    @Volatile internal var remoteSettingsSeen = false
    private var serverBackupJob: kotlinx.coroutines.Job? = null // جدولة نسخة خلفية مؤجلة
    // الحالة المشتركة بين الأجهزة (تُقرأ من السحابة)
    @Volatile private var tableStatusReady = false          // true بعد أول قراءة من السحابة
    /**
     * Status names accepted from the cloud, keyed by table id.
     */
    private val sharedTableStatus = ConcurrentHashMap<String, String>()
    // آخر حالة عرفناها محلياً لكل طاولة + متى تغيّرت
    private val lastLocalTableStatus = ConcurrentHashMap<String, String>()
    /**
     * Millis of the last local change per table; a table with no entry counts as 0, so any cloud
     * stamp for it is accepted.
     */
    private val localTableChangedAt = ConcurrentHashMap<String, Long>()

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
            return table.copy(status = status, occupiedMinutes = minutes)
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

    @Volatile private var remoteTimeZone: String = ""

    // بيانات الهوية المشتركة (يستخدمها جهاز الفرع بدلاً من المحلية)
    @Volatile private var remoteProfile: Map<String, String> = emptyMap()

    /** يحفظ الإعدادات المشتركة على السحابة. */
    fun syncSettingsToCloud() {
        val s = _uiState.value
        // Nothing is pushed without a saved email, because it keys the cloud record.
        if (s.savedEmail.isBlank()) return
        // Stamped before the asynchronous push starts, not when it finishes.
        lastSettingsPushAt = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            // تحديث الحالة قبل الرفع (بمهلة 8 ثوانٍ)
            kotlinx.coroutines.withTimeoutOrNull(8000) { refreshSettingsState() }
            // Re-reads `_uiState` after the refresh, while the email still comes from the earlier
            // snapshot `s`.
            val payload = sharedSettings(_uiState.value)
            lastAppliedLogoHash = (payload["logoHex"] ?: "").hashCode()
            FirebaseManager.pushSettings(s.savedEmail, payload)
            // `settingsPushed` runs on the main dispatcher, only after `pushSettings` returns.
            kotlinx.coroutines.withContext(Dispatchers.Main) { settingsPushed() }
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
}
