/*
 * Turns incoming events into staff alerts: attendance punches from a terminal become check-out
 * notices with time worked, newly added kitchen items on open orders become a bell, a system
 * notification and a spoken announcement, and table or online requests become spoken prompts.
 * Kitchen alerts depend on kitchenSeen, which keeps each open order's last quantities, so every
 * call is compared against the previous one. All speech goes through spokenLang, which falls back
 * to English when the device reports it cannot speak the chosen language. When the platform speak
 * hook is null, speech is skipped.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.PunchEvent
import com.zennero.app.data.StaffRole
import com.zennero.app.data.TableRequest
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class PosViewModel : ViewModel() {
    /** Last seen quantity per item name, keyed by order id, for spotting newly added kitchen lines. */
    private val kitchenSeen = ConcurrentHashMap<String, Map<String, Int>>()
    /**
     * Orders whose statusText equals this are not announced, though their quantities are still
     * recorded in kitchenSeen.
     */
    private val READY_TEXT: String = "Ready"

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
                            tableRequestItems(request, menu, true)
                        "bill" -> "\u0627\u0644\u0637\u0627\u0648\u0644\u0629 $who" +
                            " \u062a\u0637\u0644\u0628 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629"
                        else -> "\u0627\u0644\u0637\u0627\u0648\u0644\u0629 $who" +
                            " \u062a\u0646\u0627\u062f\u064a \u0627\u0644\u0646\u0627\u062f\u0644"
                    }
                } else {
                    "\u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u0645\u0646 $who" +
                        ". \u0627\u0644\u0623\u0635\u0646\u0627\u0641: " + tableRequestItems(request, menu, true)
                }
                "Bengali" -> if (!online) {
                    when (request.type) {
                        "order" -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u09a5\u09c7\u0995\u09c7 \u09a8\u09a4\u09c1\u09a8 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u0964 \u0986\u0987\u099f\u09c7\u09ae: " +
                            tableRequestItems(request, menu, false)
                        "bill" -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u09ac\u09bf\u09b2 \u099a\u09be\u099a\u09cd\u099b\u09c7"
                        else -> "\u099f\u09c7\u09ac\u09bf\u09b2 $who" +
                            " \u0993\u09af\u09bc\u09c7\u099f\u09be\u09b0\u0995\u09c7 \u09a1\u09be\u0995\u099b\u09c7"
                    }
                } else {
                    who + " \u098f\u09b0 \u0995\u09be\u099b \u09a5\u09c7\u0995\u09c7 \u09a8\u09a4\u09c1\u09a8 \u0985\u09b0\u09cd\u09a1\u09be\u09b0\u0964 \u0986\u0987\u099f\u09c7\u09ae: " +
                        tableRequestItems(request, menu, false)
                }
                else -> if (!online) {
                    when (request.type) {
                        "order" -> "Table $who has a new order. Items: " + tableRequestItems(request, menu, false)
                        "bill" -> "Table $who wants the bill"
                        else -> "Table $who is calling a waiter"
                    }
                } else {
                    "New online order from $who. Items: " + tableRequestItems(request, menu, false)
                }
            }
            // Each request is spoken separately, in the order given, using the resolved language.
            speak(text, lang)
        }
    }
}
