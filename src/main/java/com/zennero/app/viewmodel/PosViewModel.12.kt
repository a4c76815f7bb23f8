/*
 * Keeps a list of online orders in a state flow and links each order to a courier delivery job
 * held in _uiState. Every order change goes through changeOnlineOrder or deleteOnlineOrder, which
 * replace the whole list and save it on a new thread. Assigning, delivering and resetting an order
 * add, mark or remove the job whose id is the order id and courier id joined by an underscore, and
 * then save the jobs. Orders can also be copied into customers or shared as text, and table
 * requests are watched with a repeating bell reminder.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.OnlineOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {

    private val onlineOrders = MutableStateFlow<List<OnlineOrder>>(emptyList())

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
        changeOnlineOrder(o.id) { it.copy(outAt = if (it.outAt > 0L) it.outAt else now, inAt = now) }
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
        changeOnlineOrder(o.id) { it.copy(courierId = "", courierName = "", outAt = 0L, inAt = 0L) }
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
        private var bellReminderStarted = false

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

}
