package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.NavTab
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Excerpt: this part of PosViewModel holds the branch login, the report and
// boss contact settings, the payment toggles, staff removal and the password login.
// Members declared elsewhere in the class and used here:
//   _uiState: MutableStateFlow<PosUiState>
//   final void rememberLogin(String id)
//   public final void startRealtimeOrderSync()
//   public final void syncSettingsToCloud()
//   final void forgetPreviousStore(String newEmail)
//   final void loadCashDrawer(String branchId)
//   public final void showSnackBar(String msg)
class PosViewModel : ViewModel() {

    fun enterBranch(data: Map<String, String>, loginId: String) {
        val email = data["storeEmail"].orEmpty()
        val branchId = data["branchId"].orEmpty()
        val branchName = data["branchName"].orEmpty()
        val restaurantName = data["restaurantName"].orEmpty().ifBlank { "RPOS Store" }
        val pin = data["pin"].orEmpty()
        val password = data["password"].orEmpty()
        if (!email.equals(_uiState.value.savedEmail, true)) forgetPreviousStore(email)
        LocalStore.saveConfig(true, email, pin, restaurantName, branchName, "", "", "", _uiState.value.logoImagePath, password)
        LocalStore.updateConfig(mapOf(
            "branchId" to branchId,
            "branchLoginId" to loginId
        ))
        
        val branchName1 = branchName
        loadCashDrawer(branchId)
        _uiState.update {
            it.copy(
                branchId = branchId,
                branchLoginId = loginId,
                checkoutOrders = it.ordersList.filter { o -> o.branchId == branchId },
                activeTab = NavTab.DASHBOARD,
                currentUser = StaffProfile(
                    name = branchName1.ifBlank { "Branch Manager" },
                    role = "Branch Manager",
                    store = "${restaurantName} - ${branchName1}",
                    shift = "All Day"
                ),
                restaurantName = restaurantName,
                branchName = branchName1,
                savedEmail = email,
                savedPassword = password,
                adminPasscode = pin,
                isClaimed = true,
                loadingMsg = null
            )
        }
        rememberLogin(loginId)
        showSnackBar("🔐 Branch login success! Welcome, $branchName1.")
        startRealtimeOrderSync()
    }

    // Main report mail: only the owner/main device may change it; a branch
    // device leaves it untouched.
    fun setMainReportMail(address: String) {
        if (_uiState.value.isBranchDevice) return
        val clean = address.trim().lowercase()
        _uiState.update { it.copy(mainReportMail = clean) }
        LocalStore.updateConfig(mapOf("mainReportMail" to clean))
        syncSettingsToCloud()
    }

    // The owner's device pushes the shared settings to the cloud for its
    // branches. The branch device is read-only here and never writes its own.
    fun shareTelegramWithBranches() {
        if (_uiState.value.isBranchDevice) return // read-only on a branch device
        syncSettingsToCloud()
    }

    // A branch device sends one extra copy to the main report mail; the
    // owner's device sends nothing extra.
    private fun mainCopyFor(s: PosUiState): List<String> =
        if (s.isBranchDevice && s.mainReportMail.isNotBlank()) listOf(s.mainReportMail) else emptyList()

    fun setBossWhatsapp(number: String) {
        _uiState.update { it.copy(bossWhatsapp = number) }
        LocalStore.updateConfig(mapOf("bossWhatsapp" to number.trim()))
        syncSettingsToCloud()
    }

    fun setPaymentEntryEnabled(enabled: Boolean) {
        _uiState.update { it.copy(paymentEntryEnabled = enabled) }
        LocalStore.updateConfig(mapOf("paymentEntry" to enabled.toString()))
        syncSettingsToCloud()
    }

    fun setAutoSendPurchasePdf(enabled: Boolean) {
        _uiState.update { it.copy(autoSendPurchasePdf = enabled) }
        LocalStore.updateConfig(mapOf("autoSendPurchasePdf" to enabled.toString()))
        syncSettingsToCloud()
    }

    // ─── Staff ───

    fun deleteStaff(id: String) {
        _uiState.update { it.copy(staffMembers = it.staffMembers.filter { s -> s.id != id }) }
        saveStaffList()
        showSnackBar("User removed.")
    }

    private fun saveStaffList() {
        LocalStore.updateConfig(mapOf("staff" to StaffCodec.encode(_uiState.value.staffMembers)))
        syncSettingsToCloud()
    }

    // ─── Password login ───

    fun loginWithPassword(emailInput: String, passwordInput: String) {
        val finalEmail = emailInput.trim()
        val finalPass = passwordInput.trim()
        if (finalEmail.isBlank() || finalPass.isBlank()) {
            _uiState.update { it.copy(loadingMsg = "Please enter valid Email and Password!") }
            return
        }

        _uiState.update { it.copy(loadingMsg = "Verifying Credentials with Cloud...") }

        // Matches the credentials already saved on this device
        val matchesEmail = finalEmail.equals(_uiState.value.savedEmail.trim(), ignoreCase = true)
        val matchesPassword = finalPass == _uiState.value.savedPassword.trim()

        if (matchesEmail && matchesPassword && !_uiState.value.isBranchDevice) {
            // OWNER LOGIN
            _uiState.update {
                it.copy(
                    isClaimed = true,
                    loadingMsg = null,
                    activeTab = NavTab.DASHBOARD, // restaurant dashboard
                    currentUser = StaffProfile(
                        name = ownerDisplayName(it.savedEmail),
                        role = "Owner",
                        store = "${it.restaurantName} - ${it.branchName}", // restaurant - branch
                        shift = "All Day"
                    )
                )
            }
            rememberLogin(finalEmail)
            showSnackBar("🔐 Logged in as Admin ($finalEmail)!")
            startRealtimeOrderSync()
            return
        }
        if (_uiState.value.isBranchDevice && finalEmail.equals(_uiState.value.branchLoginId, ignoreCase = true) && matchesPassword) {
            // BRANCH LOGIN
            _uiState.update {
                it.copy(
                    isClaimed = true,
                    loadingMsg = null,
                    activeTab = NavTab.DASHBOARD,
                    currentUser = StaffProfile(
                        name = it.branchName.ifBlank { "Branch Manager" },
                        role = "Branch Manager",
                        store = "${it.restaurantName} - ${it.branchName}",
                        shift = "All Day"
                    )
                )
            }
            rememberLogin(finalEmail)
            showSnackBar("🔐 Branch login success! Welcome, ${_uiState.value.branchName}.")
            startRealtimeOrderSync()
            return
        }

        // Not known on this device: ask the cloud
        FirebaseManager.verifyStoreLogin(finalEmail, finalPass) { success, ownerInfo ->
            viewModelScope.launch(Dispatchers.Main) {
                if (success && ownerInfo != null) {
                    // Cloud-verified branch credentials: switch this device to that branch
                    enterBranch(ownerInfo, finalEmail)
                } else {
                    _uiState.update {
                        it.copy(loadingMsg = "Register your account first before signing in!")
                    }
                }
            }
        }
    }

}
