/*
 * This part of the view model sends an offer to customers over WhatsApp and keeps the records of
 * delivery jobs and delivery men. Sending runs on a plain background thread. That thread publishes
 * its progress through a state flow, and it checks a volatile stop flag between customers. Each
 * delivery change first updates the shared UI state. It then re-encodes the whole list from that
 * updated state into the local config, so every save holds the complete list and not only the
 * change.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.AppPaths
import com.zennero.app.data.Customer
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.Offer
import com.zennero.app.data.TableQr
import com.zennero.app.data.WhatsApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /**
     * The running flag in this progress also blocks a second send from starting while one is
     * active.
     */
    private val _offerSend = MutableStateFlow(OfferSendProgress())
    /**
     * Volatile, so a stop set from another thread is seen by the worker at the top of each loop
     * and before each pause.
     */
    @Volatile
    private var offerSendStop = false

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
                _offerSend.value = _offerSend.value.copy(currentName = nm)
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
                _offerSend.value = _offerSend.value.copy(sent = sent, failed = failed)
                // The pause is skipped once a stop is requested, so the loop ends at once;
                // otherwise it also follows the last customer.
                if (!offerSendStop) Thread.sleep(6000)  // مهلة بين رسالة وأخرى
            }
            // Done is set even after an early stop, and the sent and failed counts are kept.
            _offerSend.value = _offerSend.value.copy(running = false, currentName = "", done = true)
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
            id = jobId, manId = manId, customer = customer.trim(), phone = "", address = "",
            amount = Math.round(amount * 1000.0) / 1000.0, at = System.currentTimeMillis(),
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
        _uiState.update { st -> st.copy(deliveryMen = st.deliveryMen + com.zennero.app.data.DeliveryMan("dm_" + System.currentTimeMillis(), name.trim(), phone.trim(), fee, branchId)) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(_uiState.value.deliveryMen)))
    }

    fun removeDeliveryMan(id: String) {
        // Jobs that belong to this man stay in deliveryJobs.
        _uiState.update { st -> st.copy(deliveryMen = st.deliveryMen.filter { it.id != id }) }
        LocalStore.updateConfig(mapOf("deliveryMen" to DeliveryManCodec.encode(_uiState.value.deliveryMen)))
    }

}
