package com.zennero.app.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** CustomerImport's reading of contact files, and the balances of a customer's ledger. */
class CustomerRulesTest {
    private fun csv(text: String) = File.createTempFile("contacts", ".csv").apply { writeText(text, Charsets.UTF_8) }

    @Test
    fun importFindsThePhoneColumnByItsHeader() {
        // Byte-order mark, phone column first, quoted cells with spaces.
        val rows = CustomerImport.read(csv("\uFEFFWhatsApp , Full Name\n\"96891234567\", \"Salim\"\n\n96870001122,Hamed\n"))
        assertEquals(listOf("Salim" to "96891234567", "Hamed" to "96870001122"), rows)
    }

    @Test
    fun importWithoutHeaderReadsNameThenPhoneAndSplitsOnTabsOrSemicolons() {
        val rows = CustomerImport.read(csv("Salim;96891234567\nHamed\t96870001122\n96855554444\n"))
        // A single cell is a phone alone.
        assertEquals(listOf("Salim" to "96891234567", "Hamed" to "96870001122", "" to "96855554444"), rows)
    }

    @Test
    fun importSwapsANumberFoundUnderTheNameColumn() {
        val rows = CustomerImport.read(csv("name,phone\n96891234567,Salim\nAisha,96899887766\n"))
        assertEquals(listOf("Salim" to "96891234567", "Aisha" to "96899887766"), rows)
    }

    @Test
    fun importOfAFileThatCannotBeReadIsEmpty() {
        assertTrue(CustomerImport.read(File("/nonexistent/contacts.csv")).isEmpty())
    }

    @Test
    fun balanceIsDuesLessPaymentsToThreePlaces() {
        fun e(kind: String, amount: Double, method: String = "") = CustomerEntry("e$amount$kind", kind, amount, 0L, method = method)
        val c = Customer("c1", "Salim", "96891234567", listOf(e("due", 0.1), e("due", 0.2), e("paid", 0.3)))
        assertEquals(0.0, c.balance, 0.0)
        // Returned items are a payment (kind "paid", method "Return"); an unknown kind counts nowhere.
        val d = Customer("c2", "Hamed", "96870001122", listOf(e("due", 10.0), e("paid", 2.5, "Cash"), e("paid", 1.25, "Return"), e("refund", 5.0)))
        assertEquals(10.0, d.totalDue, 1e-9)
        assertEquals(3.75, d.totalPaid, 1e-9)
        assertEquals(6.25, d.balance, 1e-9)
        // Paying more than owed leaves a credit: a negative balance.
        val credit = d.copy(entries = d.entries + e("paid", 7.0, "Card"))
        assertEquals(-0.75, credit.balance, 1e-9)
    }
}
