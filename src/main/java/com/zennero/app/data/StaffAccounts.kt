/*
 * Turns order, handover and drawer-take records into per-person cash accounts for a reporting
 * period. build first gathers the people to show from the period's orders. It then replays the
 * whole history as timed events into a shared pocket map, keyed by trimmed, lowercased name plus
 * branch id. Finally it assembles one StaffAccount per person from the period totals and the
 * replayed balances. forPerson and clearedAt use the same key rule, so names that differ only in
 * case or surrounding spaces map to one person, and drawerTakes turns withdrawal log lines into
 * the DrawerTake input that build takes.
 */
package com.zennero.app.data

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.OrderRecord
import java.util.Locale

/**
 * Per-person cash accounts built from orders, cash handovers and drawer
 * takes.
 */
object StaffAccounts {

    /** Lookup key of a person in a branch: trimmed, lowercased name plus branch id. */
    private fun key(name: String, branchId: String): String =
        name.trim().lowercase(Locale.ROOT) + "|" + branchId

    /**
     * Builds one account per person who served or collected orders in the
     * period, plus staff members still holding cash. The cash pocket is
     * replayed over the full history: cash orders collected add at
     * `dayTime`, [CashHandover]s deduct, and [DrawerTake]s deduct from the
     * pockets of the take's branch, largest balance first. Staff come
     * first, then by cash to hand over and by amount received.
     */
    fun build(
        periodOrders: List<OrderRecord>,
        allOrders: List<OrderRecord>,
        handovers: List<CashHandover>,
        periodStart: Long,
        periodEnd: Long,
        mainName: String,
        staff: List<StaffMember>,
        drawerTakes: List<DrawerTake> = emptyList(),
    ): List<StaffAccount> {
        // Active staff by key; if two members share a key, the later one in the list wins. Only
        // these keys ever receive pocket credit.
        val active = staff.associateBy { key(it.name, it.branchId) }

        // People shown in the view: servers and collectors of the period's
        // orders.
        val seen = LinkedHashMap<String, Pair<String, String>>() // key → (name, branchId)
        val branchNames = HashMap<String, String>()
        fun note(name: String, branchId: String, branchName: String) {
            if (name.isBlank()) return
            // Kotlin's lowercase() is locale-invariant, so this string equals key(name, branchId);
            // the first spelling seen becomes the display name.
            seen.getOrPut("${name.trim().lowercase()}|$branchId") { name.trim() to branchId }
            // Later period orders overwrite a branch name, whereas the all-history pass below only
            // fills names still missing.
            if (branchName.isNotBlank()) branchNames[branchId] = branchName
        }
        periodOrders.forEach { o ->
            note(o.servedBy, o.branchId, o.branchName)
            // Unpaid orders name only their server; the collector is counted once the order is
            // paid.
            if (o.isPaid) note(o.collector, o.branchId, o.branchName)
        }

        // ---- pocket events ----------
        val pocket = LinkedHashMap<String, Double>()    // "name|branchId" (trimmed, lowercased)
        // Per-person amounts taken out of the pocket (handovers and drawer
        // takes), with their times.
        val handedOver = HashMap<String, MutableList<Pair<Long, Double>>>()
        // Sorting by time and then kind means that at equal times orders credit first, handovers
        // deduct next and drawer takes run last.
        val events = ArrayList<Triple<Long, Int, () -> Unit>>() // time, kind(0=order,1=handover,2=drawer take), apply
        // Pocket credit goes to paidBy, not the collector, and only for active staff.
        allOrders.filter { it.isPaid && it.paidBy.isNotBlank() && active.containsKey(key(it.paidBy, it.branchId)) }
            .forEach { o ->
                val key = key(o.paidBy, o.branchId)
                val cash = SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CASH)
                if (o.branchName.isNotBlank()) branchNames.putIfAbsent(o.branchId, o.branchName)
                // Skips zero and rounding-level cash amounts.
                if (cash > 0.0005) {
                    events += Triple(o.dayTime, 0) { pocket[key] = (pocket[key] ?: 0.0) + cash }
                }
            }
        handovers.filter { active.containsKey(key(it.staff, it.branchId)) }.forEach { h ->
            val key = key(h.staff, h.branchId)
            events += Triple(h.at, 1) {
                // Example: pocket 30, handover 50 → 30 taken, pocket left at 0.
                val taken = minOf(pocket[key] ?: 0.0, h.amount)
                pocket[key] = (pocket[key] ?: 0.0) - taken   // never below zero
                // Records the full handover amount, including any part beyond what the pocket
                // held.
                handedOver.getOrPut(key) { mutableListOf() }.add(h.at to h.amount)
            }
        }
        // Drawer takes: deduct from the pockets of the take's branch,
        // largest balance first.
        drawerTakes.forEach { tk ->
            events += Triple(tk.at, 2) {
                var remaining = tk.amount
                // filter returns the map's own entries, so setValue below writes through to
                // pocket. Example: a take of 100 with pockets A=70 and B=50 → A drops to 0 and B
                // to 20. Any amount beyond all pockets goes unassigned.
                pocket.entries
                    .filter { it.key.endsWith("|${tk.branchId}") && it.value > 0.0005 }
                    .sortedByDescending { it.value }
                    .forEach fill@{ entry ->
                        if (remaining <= 0.0005) return@fill
                        val moved = minOf(entry.value, remaining)
                        entry.setValue(entry.value - moved)
                        remaining -= moved
                        handedOver.getOrPut(entry.key) { mutableListOf() }.add(tk.at to moved)
                    }
            }
        }
        // The closures run only here, so pocket and handedOver stay empty until this replay.
        events.sortedWith(compareBy({ it.first }, { it.second })).forEach { it.third() }

        // Make sure any staff member still holding cash shows up even if no
        // order names them in the period.
        (pocket.filterValues { it > 0.0005 }.keys + seen.keys).distinct().forEach { key ->
            if (key !in seen) {
                val s = active[key]
                // Pocket keys come only from active staff, so this adds staff who still hold cash
                // but served or collected nothing in the period.
                if (s != null) seen[key] = s.name.trim() to s.branchId
            }
        }

        // Handovers per person, for the latest one.
        val lastByKey = handovers.groupBy { key(it.staff, it.branchId) }

        return seen.map { (key, pair) ->
            val (name, branchId) = pair
            // The served count includes unpaid orders, but the served amount sums only paid ones.
            val mine = periodOrders.filter { key(it.servedBy, it.branchId) == key }
            val collected = periodOrders.filter { it.isPaid && key(it.collector, it.branchId) == key }
            // Handed-over totals count only events in [periodStart, periodEnd), while the pocket
            // balance covers the whole history; non-staff always show zero cash to hand over. The
            // branch name falls back to mainName for a blank branch id, and to the raw id
            // otherwise.
            StaffAccount(
                name,
                branchId,
                branchNames[branchId] ?: if (branchId.isBlank()) mainName else branchId,
                mine.size,
                mine.filter { it.isPaid }.sumOf { SalesReportCalculator.amountOf(it) },
                collected.size,
                collected.sumOf { SalesReportCalculator.amountOf(it) },
                collected.sumOf { SalesReportCalculator.amountIn(it, SalesReportCalculator.PaymentGroup.CASH) },
                collected.sumOf { SalesReportCalculator.amountIn(it, SalesReportCalculator.PaymentGroup.CARD) },
                collected.sumOf { SalesReportCalculator.amountIn(it, SalesReportCalculator.PaymentGroup.ONLINE) },
                handedOver[key].orEmpty()
                    .filter { it.first in periodStart until periodEnd }.sumOf { it.second },
                if (key in active) (pocket[key] ?: 0.0).coerceAtLeast(0.0) else 0.0,
                lastByKey[key]?.maxByOrNull { it.at },
                key in active,
            )
        }.sortedWith(compareByDescending<StaffAccount> { it.isStaff }.thenByDescending { it.cashToHandOver }.thenByDescending { it.received })
    }

    /** Time just after the person's cash pocket last dropped to zero
     *  through a handover, replayed over the full order and handover
     *  history; 0 if that never happened. */
    fun clearedAt(name: String, branchId: String, allOrders: List<OrderRecord>, handovers: List<CashHandover>): Long {
        val key = key(name, branchId)
        val events = ArrayList<Pair<Long, Double>>()
        // Unlike build, this has no active-staff check and ignores drawer takes.
        allOrders.filter { it.isPaid && it.paidBy.isNotBlank() && key(it.paidBy, it.branchId) == key }
            .forEach { val cash = SalesReportCalculator.amountIn(it, SalesReportCalculator.PaymentGroup.CASH)
                if (cash > 0.0005) events += it.dayTime to cash }
        handovers.filter { key(it.staff, it.branchId) == key }
            .forEach { events += it.at to -it.amount }
        var balance = 0.0
        var cleared = 0L
        // At equal times orders come before handovers, and the balance floors at zero after each
        // step. Example: +50 at 10, −30 at 20, −40 at 30 → balance 0 at 30, so the result is 31; a
        // later order does not reset it.
        events.sortedWith(compareBy({ it.first }, { if (it.second < 0) 1 else 0 })).forEach { (at, delta) ->
            balance = (balance + delta).coerceAtLeast(0.0)
            // A handover on an already empty pocket also counts as clearing.
            if (delta < 0 && balance <= 0.0005) cleared = at + 1L
        }
        return cleared
    }

    /** A single person's account from [build]; when [build] has none, an
     *  empty account carrying their latest handover. */
    fun forPerson(
        name: String,
        branchId: String,
        periodOrders: List<OrderRecord>,
        allOrders: List<OrderRecord>,
        handovers: List<CashHandover>,
        periodStart: Long,
        periodEnd: Long,
        mainName: String,
        staff: List<StaffMember>,
        drawerTakes: List<DrawerTake> = emptyList(),
    ): StaffAccount {
        val key = key(name, branchId)
        // Reruns the whole build for one person. The fallback account uses mainName as its branch
        // name whatever the branch id is.
        return build(periodOrders, allOrders, handovers, periodStart, periodEnd, mainName, staff, drawerTakes)
            .firstOrNull { key(it.staff, it.branchId) == key }
            ?: StaffAccount(name, branchId, mainName, 0, 0.0, 0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                handovers.filter { key(it.staff, it.branchId) == key }.maxByOrNull { it.at },
                staff.any { s -> key(s.name, s.branchId) == key })
    }

    /** Drawer takes from cash-withdrawal log lines: the time comes from
     *  the `cw_` id, and only positive amounts count. */
    fun drawerTakes(logs: List<CashWithdrawalRecord>, branchId: String): List<DrawerTake> =
        logs.mapNotNull { c ->
            val at = c.id.removePrefix("cw_").toLongOrNull() ?: return@mapNotNull null
            // removePrefix leaves an id without the prefix unchanged, so a purely numeric id also
            // parses as a time.
            if (c.amount <= 0.0) return@mapNotNull null
            // Every take gets the caller's branchId, whichever branch the log line came from.
            DrawerTake(branchId = branchId, at = at, amount = c.amount)
        }

    /** Sentinel staff value standing for the branch drawer. */
    const val BRANCH_DRAWER = "__branch_drawer__"
}
