package com.zennero.app.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.data.AppPaths
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.AuthMode
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * PosViewModel's sale rules, with the view model made the way the app makes it (a ViewModelStore
 * owner, fresh data folder), a store registered through the setup call and the owner signed in
 * with the PIN pad. The Firebase stand-in is one tree per process, so every test uses its own email.
 */
@RunWith(RobolectricTestRunner::class)
class PosViewModelRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val owner = ViewModelStore()
    private val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)
    private val cake = MenuItem("i_cake", "Cake", "c_sweet", 4.0)

    @Before fun dataFolder() {
        AppPaths.dataRoot = tmp.newFolder("data")
        AppPaths.reportsRoot = tmp.newFolder("reports")
    }

    /** As when the activity goes: onCleared runs and viewModelScope (clock, polling, LAN loop) is cancelled. */
    @After fun finish() = owner.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pin(vm: PosViewModel, digits: String) = digits.forEach { vm.onPinKeyPress(it.toString()) }

    private fun newVm(): PosViewModel =
        ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())[PosViewModel::class.java]

    /** The app closed and opened again on the same data folder: the PIN screen, then the store PIN. */
    private fun restart(): PosViewModel {
        owner.clear()
        val vm = newVm()
        idle()
        assertEquals(AuthMode.LOGIN_PIN, vm.uiState.value.authMode)
        pin(vm, "1234")
        assertTrue(vm.uiState.value.isAuthenticated)
        return vm
    }

    /** First start → setup wizard → registerStore, then lock and unlock with the store PIN. */
    private fun openShop(email: String): PosViewModel {
        val vm = newVm()
        idle()
        assertEquals(AuthMode.SETUP_WIZARD, vm.uiState.value.authMode)
        assertFalse(vm.uiState.value.isAuthenticated)
        vm.registerStore("Karak House", "Main Branch", email, "secret", "1234")
        idle()
        vm.lockTerminal()
        pin(vm, "9999")
        assertEquals("Incorrect PIN!", vm.uiState.value.authErrorMessage)
        pin(vm, "1234")
        idle()
        val s = vm.uiState.value
        assertTrue(s.isAuthenticated)
        assertEquals("Owner", s.activeStaff.role)
        return vm
    }

    @Test
    fun cartTotalsTakeDiscountThenTax() {
        val vm = openShop("totals@shop.om")
        vm.addToCart(tea); vm.addToCart(cake); vm.addToCart(tea)
        var s = vm.uiState.value
        // Each unit is its own line, placed after the last line of the same item.
        assertEquals(listOf("Tea", "Tea", "Cake"), s.activeCart.map { it.menuItem.name })
        assertEquals(7.0, s.subtotal, 1e-9)
        // The VM has no call that changes the rate: the state's 5 % applies.
        assertEquals(5.0, s.taxPercentage, 0.0)
        assertEquals(0.35, s.taxAmount, 1e-9)
        assertEquals(7.35, s.grandTotal, 1e-9)

        vm.applyDiscount(0.0, 10.0)
        s = vm.uiState.value
        assertEquals(0.7, s.calculatedDiscount, 1e-9)
        assertEquals(0.315, s.taxAmount, 1e-9)          // tax on 6.3, after the discount
        assertEquals(6.615, s.grandTotal, 1e-9)

        vm.applyDiscount(1.0, 0.0)                        // fixed amount when the percent is 0
        s = vm.uiState.value
        assertEquals(0.3, s.taxAmount, 1e-9)
        assertEquals(6.3, s.grandTotal, 1e-9)
    }

    @Test
    fun cashPaymentSavesAPaidOrderWithTheDaysNumber() {
        val email = "pay${System.nanoTime()}@shop.om"   // new each run: the backup stand-in keeps its stores
        val vm = openShop(email)
        vm.addToCart(tea); vm.addToCart(cake)
        vm.quickCashPayment()
        vm.addToCart(tea)
        vm.quickCardPayment()
        idle()

        val s = vm.uiState.value
        assertTrue(s.activeCart.isEmpty())
        val (second, first) = s.ordersList                 // newest first
        assertTrue(first.isPaid && second.isPaid)
        assertEquals(PaymentMode.CASH.label, first.paymentMode)
        assertEquals(PaymentMode.CARD.label, second.paymentMode)
        assertEquals("Takeaway", first.source)
        assertEquals("OMR 5.775", first.totalAmount)        // 5.5 + 5 % tax
        assertEquals(5.775, s.totalCashCollected, 1e-9)     // only the cash sale
        val ids = s.ordersList.map { it.id }
        assertEquals("1", dailyOrderNo(first.id, ids))
        assertEquals("2", dailyOrderNo(second.id, ids))
        // The copies sent out carry the number.
        assertEquals(mapOf(first.id to "1", second.id to "2"), PendingOrders.all().associate { it.id to it.orderNo })

        val saved = LocalPosStorage.loadOrders(email)!!
        assertEquals(ids, saved.map { it.id })
        assertEquals(listOf(true, true), saved.map { it.isPaid })
        assertEquals(PaymentMode.CASH.label, saved.last().paymentMode)
        assertEquals(listOf("Tea", "Cake"), saved.last().itemsList.map { it.name })
        assertEquals(ids, restart().uiState.value.ordersList.map { it.id })
    }

    /** A data reset of the cash part empties the drawer, the cash of the day's sales included. */
    @Test
    fun cashResetEmptiesTheDrawer() {
        val vm = openShop("reset${System.nanoTime()}@shop.om")
        vm.addToCart(tea)
        vm.quickCashPayment()
        idle()
        assertEquals(1.575, vm.uiState.value.cashInDrawer, 1e-9)
        vm.applyDataReset(System.currentTimeMillis(), "cash")
        assertEquals(0.0, vm.uiState.value.cashInDrawer, 0.0)
        assertEquals(0.0, restart().uiState.value.cashInDrawer, 0.0)
    }

    @Test
    fun parkedAndHeldBillsComeBack() {
        val vm = openShop("hold@shop.om")
        // Takeaway bill: parked by "next bill", resumed later with its discount.
        vm.addToCart(cake); vm.applyDiscount(0.0, 10.0)
        vm.nextBill()
        assertTrue(vm.uiState.value.activeCart.isEmpty())
        val parked = vm.uiState.value.parkedBills.single()
        vm.addToCart(tea)                                   // another customer meanwhile
        vm.resumeParkedBill(parked.id)
        var s = vm.uiState.value
        assertEquals(listOf("Cake"), s.activeCart.map { it.menuItem.name })
        assertEquals(10.0, s.discountPercentage, 0.0)
        // The bill that was on the till is parked in its place.
        assertEquals(listOf("Tea"), s.parkedBills.single().items.map { it.menuItem.name })
        vm.clearActiveCart()

        // Table bill: held, table freed, then resumed onto its table.
        val table = vm.uiState.value.tables.first { it.number == 3 }
        vm.selectTable(table)
        vm.addToCart(tea); vm.addToCart(tea)
        vm.holdCurrentOrder()
        s = vm.uiState.value
        assertTrue(s.activeCart.isEmpty())
        val held = s.heldOrders.single()
        assertEquals(3, held.tableNumber)
        assertEquals(3.15, held.grandTotal, 1e-9)
        assertEquals(TableStatus.AVAILABLE, s.tables.first { it.id == table.id }.status)

        vm.resumeHeldOrder(held)
        s = vm.uiState.value
        assertEquals(listOf("Tea", "Tea"), s.activeCart.map { it.menuItem.name })
        assertEquals(table.id, s.selectedTable?.id)
        assertEquals(TableStatus.OCCUPIED, s.selectedTable?.status)
        assertTrue(s.heldOrders.isEmpty())
    }

    @Test
    fun expiredLicenceRefusesNewSales() {
        val email = "late@shop.om"
        val vm = openShop(email)
        // Registration wrote a 15-day trial; selling works.
        assertEquals("trial", vm.uiState.value.licensePlan)
        assertFalse(vm.uiState.value.isLicenseBlocked())
        vm.addToCart(tea)

        val past = System.currentTimeMillis() - 60_000L
        FirebaseDatabase.getInstance().reference.child("licenses/late@shop_om").setValue(
            mapOf("email" to email, "restaurantName" to "Karak House", "active" to true, "plan" to "monthly", "expiresAt" to past)
        )
        idle()
        var s = vm.uiState.value
        assertEquals(past, s.licenseExpiresAt)
        assertTrue(s.isLicenseBlocked())

        vm.addToCart(cake)
        vm.quickCashPayment()
        vm.completePayment(PaymentMode.CARD, 1.575)
        s = vm.uiState.value
        assertEquals(listOf("Tea"), s.activeCart.map { it.menuItem.name })
        assertTrue(s.ordersList.isEmpty())
        assertTrue(s.snackBarMessage!!.startsWith("\u26D4 Subscription expired."))

        // Still refused after a restart: the checked licence was kept in the config.
        val again = restart()
        again.addToCart(tea)
        assertTrue(again.uiState.value.activeCart.isEmpty())
        assertTrue(again.uiState.value.isLicenseBlocked())
    }

    @Test
    fun staffRoleOnlyReachesItsTabs() {
        val vm = openShop("roles@shop.om")
        assertEquals(NavTab.entries, vm.uiState.value.allowedTabs)
        vm.switchTab(NavTab.SETTINGS)
        assertEquals(NavTab.SETTINGS, vm.uiState.value.activeTab)

        assertEquals(null, vm.saveStaff(StaffMember("st1", "Wafa", "96891234567", StaffRole.WAITER, "5678")))
        vm.lockTerminal()
        pin(vm, "5678")
        var s = vm.uiState.value
        assertEquals("Waiter", s.activeStaff.role)
        assertEquals(listOf(NavTab.DASHBOARD, NavTab.ORDERS), s.allowedTabs)
        assertEquals(NavTab.DASHBOARD, s.activeTab)

        vm.switchTab(NavTab.REPORTS)
        s = vm.uiState.value
        assertEquals(NavTab.DASHBOARD, s.activeTab)
        assertEquals("Your role does not have access to this screen.", s.snackBarMessage)
        vm.switchTab(NavTab.ORDERS)
        assertEquals(NavTab.ORDERS, vm.uiState.value.activeTab)
    }
}
