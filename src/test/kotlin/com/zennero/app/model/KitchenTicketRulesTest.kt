/*
 * Checks pure rules from the model package. dailyOrderNo and dailyOrderNumbers count order ids
 * within groups sharing the id's middle segment, and numbers stored with OrderNumbers.remember
 * override the count. kotPrinterWants and phoneWaiterWants decide, given all printers, whether one
 * printer takes a dish or a waiter's ticket. fullKotLines splits items into already sent, new and
 * returned lines.
 */
package com.zennero.app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Order numbers per business day and which KOT lines go to which printer. */
class KitchenTicketRulesTest {
    @Test
    fun orderNumbersCountPerDayAndRememberedNumbersWin() {
        // The list is unordered; within each middle-segment group, numbers follow the last
        // segment.
        val ids = listOf("#ORD-261216-101500", "#ORD-261215-230000", "#ORD-261216-090000", "#ORD-261215-120000")
        // In its group, 090000 comes first and 101500 second.
        assertEquals("2", dailyOrderNo("#ORD-261216-101500", ids))
        assertEquals("1", dailyOrderNo("#ORD-261215-120000", ids))
        assertEquals("3", dailyOrderNo("#ORD-261216-120000", ids))   // not listed yet: the next one
        // An id without that pattern gets no number.
        assertEquals("", dailyOrderNo("T5", ids))
        assertEquals(mapOf("#ORD-261216-090000" to "1", "#ORD-261216-101500" to "2",
            "#ORD-261215-120000" to "1", "#ORD-261215-230000" to "2"), dailyOrderNumbers(ids))
        // The remembered 7 wins over the counted 2; OrderNumbers keeps it beyond this call.
        OrderNumbers.remember("#ORD-261216-101500", "7")
        assertEquals("7", dailyOrderNo("#ORD-261216-101500", ids))
    }

    /**
     * The id doubles as the name; type, host and role are fixed.
     */
    private fun printer(id: String, cats: List<String> = emptyList(), phones: List<String> = emptyList()) =
        PrinterConfig(id, id, "Network", "127.0.0.1", "Kitchen", cats, phones = phones)

    @Test
    fun subCategoryTickedOnOnePrinterLeavesTheOthers() {
        // bar takes only the Hot sub-category of Drinks; kitchen takes Drinks and Food whole.
        val hot = printer("bar", listOf(subCategoryKey("Drinks", "Hot")))
        val kitchen = printer("kitchen", listOf("Drinks", "Food"))
        val all = listOf(hot, kitchen)
        assertTrue(kotPrinterWants(hot, all, "Drinks", "Hot"))
        // Kitchen gives up Hot because another printer ticked that sub-category, but keeps Cold.
        assertFalse(kotPrinterWants(kitchen, all, "Drinks", "Hot"))
        assertTrue(kotPrinterWants(kitchen, all, "Drinks", "Cold"))
        assertFalse(kotPrinterWants(hot, all, "Food", ""))
        // A dish with no category goes to a printer that has categories.
        assertTrue(kotPrinterWants(hot, all, null, ""))
    }

    @Test
    fun waiterTickedOnAPrinterIsServedOnlyThere() {
        val ali = printer("a", phones = listOf("Ali"))
        val rest = printer("b")
        val all = listOf(ali, rest)
        // Waiter names match without regard to case.
        assertTrue(phoneWaiterWants(ali, all, "ali"))
        assertFalse(phoneWaiterWants(rest, all, "Ali"))
        // A printer with no waiters ticked serves every waiter that no printer names.
        assertTrue(phoneWaiterWants(rest, all, "Sara"))
        assertFalse(phoneWaiterWants(ali, all, "Sara"))
    }

    @Test
    fun printerWithoutCategoriesTakesNoDishAndSubKeysMatchTrimmed() {
        val none = printer("none")
        val grill = printer("grill", listOf("Food", subCategoryKey("Drinks", "Cold")))
        val all = listOf(none, grill)
        // A printer with an empty category list takes no dish, not even an uncategorised one.
        assertFalse(kotPrinterWants(none, all, "Food", ""))
        assertFalse(kotPrinterWants(none, all, null, ""))
        // The dish's sub-category is trimmed before matching.
        assertTrue(kotPrinterWants(grill, all, "Drinks", " Cold "))
        assertFalse(kotPrinterWants(grill, all, "Drinks", "Hot"))
    }

    @Test
    fun waiterTickedOnTwoPrintersIsServedByBothAndUntickedPrintersServeTheRest() {
        // Names are trimmed and case is ignored, so one waiter ticked on two printers is served by
        // both.
        val a = printer("a", phones = listOf(" Ali "))
        val b = printer("b", phones = listOf("ALI", "Sara"))
        val open = printer("c")
        val all = listOf(a, b, open)
        assertTrue(phoneWaiterWants(a, all, "ali"))
        assertTrue(phoneWaiterWants(b, all, "Ali "))
        assertFalse(phoneWaiterWants(open, all, "Ali"))
        assertTrue(phoneWaiterWants(open, all, "Omar"))
        assertFalse(phoneWaiterWants(b, all, "Omar"))
    }

    @Test
    fun kotLinesMarkSentNewAndReturnedUnits() {
        val soup = MenuItem("1", "Soup", "c", 2.0)
        val tea = MenuItem("2", "Tea", "c", 1.0)
        // The sent map is keyed by lower-case name. Soup 3 with 2 sent gives 2 normal and 1 new;
        // tea gives +1 new and -1 cancelled.
        val lines = fullKotLines(listOf(OrderItem(soup, 3), OrderItem(tea, 1), OrderItem(tea, -1)), mapOf("soup" to 2))
        assertEquals(listOf("Soup" to 2 to KotMark.NORMAL, "Soup" to 1 to KotMark.NEW,
            "Tea" to 1 to KotMark.NEW, "Tea" to -1 to KotMark.CANCELLED),
            lines.map { (item, mark) -> item.menuItem.name to item.quantity to mark })
    }
}
