package com.zennero.app.viewmodel

import com.zennero.app.data.Branch
import com.zennero.app.data.Customer
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.Offer
import com.zennero.app.data.PayRequest
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffPerms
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
import com.zennero.app.model.PrinterConfig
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
    val updateProgress: Int? = null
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
    fun getAllowedTabs(): List<NavTab> {
        // Visible tabs depend only on the active staff member's role.
        val base = StaffAccess.tabsFor(activeStaff.role)
        // Branch devices lose the Inventory tab whatever the role allows.
        return if (isBranchDevice) base.filterNot { it == NavTab.INVENTORY } else base
    }

    fun getActiveInvoiceDesign(): InvoiceDesign = InvoiceDesigns.find(invoiceDesignId, invoiceDesigns)

    // Permissions come from the role alone, not from the branch or device.
    fun getPerms(): StaffPerms = StaffAccess.permsFor(activeStaff.role)

    // A blank or whitespace-only branchId means this device is not a branch device. This decides
    // whether Inventory is hidden in getAllowedTabs.
    val isBranchDevice: Boolean get() = branchId.isNotBlank()

    /** Tables belonging to this branch. */
    fun getMyTables(): List<RestaurantTable> =
        tables.filter { it.branchId == branchId }

    /** Cash that should be physically in the drawer = collected − withdrawn. */
    fun getCashInDrawer(): Double = (totalCashCollected - totalCashWithdrawn).coerceAtLeast(0.0)

    // An empty cart gives 0, so discount and tax are 0 as well.
    fun getSubtotal(): Double = activeCart.sumOf { it.totalPrice }

    // A percentage above zero takes over and discountAmount is ignored. For example, a subtotal of
    // 20 at 10% gives a discount of 2. Only when the percentage is 0 does the fixed amount apply,
    // and it may exceed the subtotal.
    fun getCalculatedDiscount(): Double = if (discountPercentage > 0) (getSubtotal() * discountPercentage / 100.0) else discountAmount

    // Clamped at zero so a fixed discount larger than the cart never gives a negative bill. For
    // example, a subtotal of 5 with a discount of 8 gives 0.
    fun getSubtotalAfterDiscount(): Double = (getSubtotal() - getCalculatedDiscount()).coerceAtLeast(0.0)

    // Tax is charged on the discounted amount, not the raw subtotal. For example, 18 after
    // discount at 5% gives 0.9.
    fun getTaxAmount(): Double = getSubtotalAfterDiscount() * taxPercentage / 100.0

    // The service charge is a flat amount added after tax, so it is never taxed or discounted. For
    // example, 18 + 0.9 + 1 gives 19.9. With an empty cart this equals serviceCharge.
    fun getGrandTotal(): Double = getSubtotalAfterDiscount() + getTaxAmount() + serviceCharge
}
