package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.BranchMenu
import com.zennero.app.data.CashHandover
import com.zennero.app.data.Customer
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemOverride
import com.zennero.app.data.Offer
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.PayRequest
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.SalesReport
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffAccount
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffPerms
import com.zennero.app.data.StoreExpense
import com.zennero.app.data.TableRequest
import com.zennero.app.data.UpdateInfo
import com.zennero.app.model.AuthMode
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.HeldOrder
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PurchaseItem
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile

/**
 * An immutable snapshot of the whole POS screen, changed by making copies. Totals are worked out
 * on each call from activeCart and the discount, tax and service fields, so they always match the
 * current cart.
 */
data class PosUiState(
    val tables: List<RestaurantTable> = emptyList(),
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String? = null,
    val selectedFilter: FoodFilter = FoodFilter.ALL,
    val searchQuery: String = "",
    val allMenuItems: List<MenuItem> = emptyList(),
    val filteredMenuItems: List<MenuItem> = emptyList(),
    val printersList: List<PrinterConfig> = emptyList(),
    val selectedTable: RestaurantTable? = null,
    // Table ID -> order items for that table
    val tableOrders: Map<String, List<OrderItem>> = emptyMap(),
    val activeCart: List<OrderItem> = emptyList(),
    val taxPercentage: Double = 5.0,
    val isTaxEnabled: Boolean = true,
    val taxRateSetting: Double = 5.0,
    val serviceCharge: Double = 0.0,
    val discountAmount: Double = 0.0,
    val discountPercentage: Double = 0.0,
    val currencySymbol: String = "OMR",
    val activeTab: NavTab = NavTab.DASHBOARD,
    val currentTime: String = "",
    val activeStaff: StaffProfile = StaffProfile("Store Admin", "Owner", "Main Branch", "All Day"),
    val heldOrders: List<HeldOrder> = emptyList(),
    val notificationsCount: Int = 0,
    val isDiscountDialogOpen: Boolean = false,
    val isSplitBillDialogOpen: Boolean = false,
    val isHoldOrderDialogOpen: Boolean = false,
    val isPaymentDialogOpen: Boolean = false,
    val isInvoicePreviewDialogOpen: Boolean = false,
    val currentLanguage: String = "English",
    val snackBarMessage: String? = null,
    val totalCashCollected: Double = 0.0,
    // Cash taken out of the drawer.
    val totalCashWithdrawn: Double = 0.0,
    val cashWithdrawalLogs: List<CashWithdrawalRecord> = emptyList(),
    val activeEditingOrderId: String? = null,
    val tableOrderIds: Map<String, String> = emptyMap(),
    val ordersList: List<OrderRecord> = emptyList(),
    val restaurantName: String = "RPOS Store",
    val restaurantNameAr: String = "",
    val staffMembers: List<StaffMember> = emptyList(),
    val lastLoginId: String = "",

    // ── Branches ─────────────────────────────────────────────────────
    val branches: List<Branch> = emptyList(),
    /** Branch id; blank when this device is not a branch device. */
    val branchId: String = "",
    /** The login id that logged in on this device. */
    val branchLoginId: String = "",
    val itemImages: Map<String, String> = emptyMap(),
    val bossWhatsapp: String = "",
    /** Auto-send the day's purchase PDF to the boss's WhatsApp. */
    val autoSendPurchasePdf: Boolean = true,
    /** Delivery-car assignment for each order at this restaurant. */
    val isCarDelivery: Boolean = false,
    val carNumber: String = "",
    val carMobile: String = "",
    val customers: List<Customer> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val deliveryMen: List<DeliveryMan> = emptyList(),
    val deliveryJobs: List<DeliveryJob> = emptyList(),
    val selectedCustomerId: String? = null,
    val whatsappBillEnabled: Boolean = false,
    /** Default dial code so a typed local number becomes an international one. */
    val whatsappCountryCode: String = "968",
    val pendingWhatsappBill: String? = null,

    // ── Branding ─────────────────────────────────────────────────────
    val branchName: String = "Main Branch",
    val contactPhone: String = "",
    val vatId: String = "",
    val fullAddress: String = "",
    val receiptFooterNote: String = "Thank you for dining with us! Visit again.",
    val invoiceDesigns: List<InvoiceDesign> = emptyList(),
    val invoiceDesignId: String = InvoiceDesigns.CLASSIC.id,
    val quickNotes: List<String> = QuickNotes.defaults,

    // ── Auth ─────────────────────────────────────────────────────────
    val isAuthenticated: Boolean = false,
    val authMode: AuthMode = AuthMode.LOGIN_PIN,
    val savedEmail: String = "",
    val savedPassword: String = "",
    val savedPin: String = "",
    val pinInput: String = "",
    val authErrorMessage: String? = null,
    /** Path of the logo image, or null if none. */
    val logoImagePath: String? = null,

    // ── Licensing ────────────────────────────────────────────────────
    /** True once the licence has been checked. */
    val licenseChecked: Boolean = false,
    /** Whether this restaurant may use the app. */
    val licenseActive: Boolean = true,
    /** Epoch-ms the licence expires (0 = open ended); at or past this the app is blocked. */
    val licenseExpiresAt: Long = 0L,
    val licensePlan: String = "",
    /** Support contact number. */
    val supportPhone: String = "",

    // ── Plans and payment requests ───────────────────────────────────
    val planPackages: List<PlanPackage> = emptyList(),
    val paymentMethods: List<PaymentMethod> = emptyList(),
    /** Shows the plan / buy screen. */
    val showPlans: Boolean = false,
    /** Restaurant's most recent pay-request. */
    val latestPayRequest: PayRequest? = null,
    /** True while a request is being submitted to the server. */
    val payRequestBusy: Boolean = false,
    /** Result message shown after a submit. */
    val payRequestMessage: String? = null,

    // ── Server backup ────────────────────────────────────────────────
    val lastServerBackupAt: Long = 0L,
    val serverBackupBusy: Boolean = false,
    val serverBackupMessage: String? = null,

    // ── QR id and table requests ─────────────────────────────────────
    val qrId: String = "",
    val tableRequests: List<TableRequest> = emptyList(),

    // ── Bell sound ───────────────────────────────────────────────────
    val bellSoundPath: String? = null,

    // ── App update ───────────────────────────────────────────────────
    /** A newer version, or null when none is known. */
    val availableUpdate: UpdateInfo? = null,
    /** Set once the user dismisses the update prompt. */
    val updateDismissed: Boolean = false,
    /** Download progress, null when idle. */
    val updateProgress: Int? = null,

    // ── Cash drawer ──────────────────────────────────────────────────
    /** Cash put into the drawer (cash-in entries). */
    val totalCashIn: Double = 0.0,
    val handovers: List<CashHandover> = emptyList(),
    val openingCash: Double = 0.0,

    // ── Branch overlays and catalog ──────────────────────────────────
    /** Item overrides per branch id. */
    val itemOverrides: Map<String, Map<String, ItemOverride>> = emptyMap(),
    /** Menu overlay per branch id. */
    val branchMenus: Map<String, BranchMenu> = emptyMap(),
    val itemDiscounts: List<ItemDiscount> = emptyList(),
    /** The catalog as loaded, before branch filters and overrides. */
    val rawCategories: List<Category> = emptyList(),
    val rawItems: List<MenuItem> = emptyList(),
    val purchaseItems: List<PurchaseItem> = emptyList(),

    // ── Store profile and preferences ────────────────────────────────
    val crNumber: String = "",
    val mainReportMail: String = "",
    val payQrPath: String? = null,
    val paymentEntryEnabled: Boolean = false,
    val tablesOnDashboard: Boolean = true,
    val tablesFullPage: Boolean = false,
    val hiddenPayButtons: Set<String> = emptySet(),
    /** Actions the owner allows without a PIN. */
    val pinOff: Set<String> = emptySet(),
    val printBillOnPay: Boolean = true,
    val kotOnlyForTables: Boolean = true,
    val shopHoursOn: Boolean = false,
    val shopOpenMin: Int = 600,
    val shopCloseMin: Int = 120,
    /** Start of the day new bills are dated to, or null for today. */
    val billDateOverride: Long? = null,
    val pinLockOnStart: Boolean = true,
    val displayZoom: Float = 1f,

    // ── Billing ──────────────────────────────────────────────────────
    val paymentEntry: PaymentEntryRequest? = null,
    val parkedBills: List<ParkedBill> = emptyList(),
    val activeHeldReceiptId: String? = null,
    val carNote: String = "",
    val tipAmount: Double = 0.0,
    val activeTipPct: Double = 0.0,
    val appliedDiscountType: String? = null,
    val cancelPending: Boolean = false,
    val selectedOrder: OrderRecord? = null,
    val showTablePicker: Boolean = false,
    val showTableRequests: Boolean = false,
    val showMyAccount: Boolean = false,
    val showEndShiftDialog: Boolean = false,
    /** Raised on every request to focus the pending orders. */
    val pendingFocusToken: Int = 0,
    /** Ids of orders the kitchen marked ready. */
    val readyAlerts: List<String> = emptyList(),
    val callAlerts: List<String> = emptyList(),
    val password: String = "",

    // ── Licence screen ───────────────────────────────────────────────
    val showPaywall: Boolean = false,
    val licenseChecking: Boolean = false,
    val demoEndsAt: Long = 0L,
    val paywallMessage: String = "",

    // ── Cleared on resets and registration ───────────────────────────
    val checkoutOrders: List<OrderRecord> = emptyList(),
    val activeDialog: String? = null,
    val activeOrders: List<OrderRecord> = emptyList(),
    val cartSubtotal: Double = 0.0,
    val cartTotal: Double = 0.0,
    val totalRevenue: Double = 0.0,
    val cashTotal: Double = 0.0,
    val cardTotal: Double = 0.0,
    val recentOrders: List<OrderRecord> = emptyList(),
    val lastOrder: OrderRecord? = null,
    val pendingRevisions: Map<String, Int> = emptyMap(),
    val cashDrawerOpen: Boolean = false,
    val cashOpening: String = "",
    val cashCounted: String = "",
    val currentOrder: OrderRecord? = null,
    val paymentDrafts: Map<String, String> = emptyMap(),
    val selectedHistoryOrder: OrderRecord? = null,
    val customerDrafts: Map<String, String> = emptyMap(),
    val expenses: List<StoreExpense> = emptyList(),
    val orderHistory: List<OrderRecord> = emptyList(),
    val salesReceipts: List<OrderRecord> = emptyList(),
    val dailyReports: List<SalesReport> = emptyList(),
    val staffAccounts: List<StaffAccount> = emptyList(),
    val pauseOrderId: String? = null,
    val kitchenTickets: List<OrderRecord> = emptyList(),
    val shiftLogs: List<String> = emptyList(),
    val stockLevels: Map<String, Int> = emptyMap(),
    val qrAiParts: List<String> = emptyList(),
    val qrOrders: List<OnlineOrder> = emptyList()
) {
    /** Days left on the shop's plan (negative = overdue), or null when unknown / open-ended. */
    fun licenseDaysLeft(now: Long = System.currentTimeMillis()): Long? =
        if (!licenseChecked || licenseExpiresAt <= 0L) null else {
            // A positive diff means time remains, and a negative one means the licence is overdue.
            val diff = licenseExpiresAt - now
            // Whole days left. Positive gaps round down and overdue gaps round up in size, so any
            // overdue part counts as a full day. For example, 1.5 days left gives 1, 1 ms overdue
            // gives -1, and 1.5 days overdue gives -2.
            if (diff >= 0) diff / 86_400_000L else -((-diff + 86_399_999L) / 86_400_000L)
        }

    /** True when the licence is inactive or expired; false until it has been checked. */
    fun isLicenseBlocked(now: Long = System.currentTimeMillis()): Boolean =
        licenseChecked && (!licenseActive || (licenseExpiresAt > 0L && now >= licenseExpiresAt))

    /** Tabs this user may see. The Inventory tab is hidden on branch devices. */
    val allowedTabs: List<NavTab> get() {
        // Visible tabs depend only on the active staff member's role.
        val base = StaffAccess.tabsFor(activeStaff.role)
        // Branch devices lose the Inventory tab whatever the role allows.
        return if (isBranchDevice) base.filterNot { it == NavTab.INVENTORY } else base
    }

    val activeInvoiceDesign: InvoiceDesign get() = InvoiceDesigns.find(invoiceDesignId, invoiceDesigns)

    // Permissions come from the role (or the member's own set), not from the branch or device.
    val perms: StaffPerms get() = StaffAccess.permsFor(activeStaff.role, activeMember)

    // A blank or whitespace-only branchId means this device is not a branch device. This decides
    // whether Inventory is hidden in allowedTabs.
    val isBranchDevice: Boolean get() = branchId.isNotBlank()

    /** Tables belonging to this branch. */
    val myTables: List<RestaurantTable> get() =
        tables.filter { it.branchId == branchId }

    /** Cash that should be physically in the drawer = collected + cash in − withdrawn. */
    val cashInDrawer: Double get() = (totalCashCollected + totalCashIn - totalCashWithdrawn).coerceAtLeast(0.0)

    // An empty cart gives 0, so discount and tax are 0 as well.
    val subtotal: Double get() = activeCart.sumOf { it.totalPrice }

    // A percentage above zero takes over and discountAmount is ignored. For example, a subtotal of
    // 20 at 10% gives a discount of 2. Only when the percentage is 0 does the fixed amount apply,
    // and it may exceed the subtotal.
    val calculatedDiscount: Double get() = if (discountPercentage > 0) (subtotal * discountPercentage / 100.0) else discountAmount

    // Clamped at zero so a fixed discount larger than the cart never gives a negative bill. For
    // example, a subtotal of 5 with a discount of 8 gives 0.
    val subtotalAfterDiscount: Double get() = (subtotal - calculatedDiscount).coerceAtLeast(0.0)

    // Tax is charged on the discounted amount, not the raw subtotal. For example, 18 after
    // discount at 5% gives 0.9.
    val taxAmount: Double get() = subtotalAfterDiscount * taxPercentage / 100.0

    // The service charge is a flat amount added after tax, so it is never taxed or discounted. For
    // example, 18 + 0.9 + 1 gives 19.9. With an empty cart this equals serviceCharge.
    val grandTotal: Double get() = subtotalAfterDiscount + taxAmount + serviceCharge

    /** This device's branch record; null on the main store. */
    val currentBranch: Branch? get() = branches.find { it.id == branchId }

    /** The staff record of the person logged in, matched by name and role in this branch. */
    val activeMember: StaffMember? get() =
        staffMembers.find { it.name == activeStaff.name && it.role.label == activeStaff.role && it.branchId == branchId }

    /** Item id -> percent of the discounts running now. */
    val activeItemDiscounts: Map<String, Double> get() {
        val now = System.currentTimeMillis()
        return itemDiscounts.filter { it.activeAt(now) }.associate { it.itemId to it.percent }
    }

    /** This branch's orders that are still open. */
    val myOpenOrders: List<OrderRecord> get() = ordersList.filter { it.isOpen && it.branchId == branchId }

    /** Bills parked aside, waiting to be resumed. */
    val pendingBillCount: Int get() = parkedBills.size

    // What the invoice header prints: the store profile.
    val invoiceName: String get() = restaurantName
    val invoiceNameAr: String get() = restaurantNameAr
    val invoiceBranchLine: String get() = branchName
    val invoicePhone: String get() = contactPhone
    val invoiceAddress: String get() = fullAddress
    val invoiceLogoPath: String? get() = logoImagePath
}
