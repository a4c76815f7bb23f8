package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.AuthMode
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    // Set once a store is newly registered in this session.
    var registeredThisSession = false

    fun updateRestaurantProfile(name: String, branch: String, phone: String, email: String, pin: String, vat: String, address: String, footer: String, nameAr: String) {
        val oldEmail = _uiState.value.savedEmail
        val emailChanged = !email.trim().equals(oldEmail.trim(), ignoreCase = true)
        // Only accept a real 4-digit PIN; otherwise keep the saved one.
        val pinOk = pin.length == 4 && pin.all { it.isDigit() }
        val effectivePin = if (pinOk) pin else _uiState.value.savedPin
        LocalStore.updateConfig(mapOf("receiptFooter" to footer, "restaurantNameAr" to nameAr.trim()))
        LocalStore.saveConfig(true, email, effectivePin, name, branch, phone, vat, address, _uiState.value.logoImagePath, _uiState.value.savedPassword)
        _uiState.update { state ->
            state.copy(
                activeStaff = StaffProfile(if (state.isBranchDevice) state.activeStaff.name else ownerDisplayName(email), state.activeStaff.role.ifBlank { "Owner" }, "$name - $branch", "All Day"),
                restaurantName = name,
                restaurantNameAr = nameAr.trim(),
                branchName = branch,
                branchPhone = phone,
                taxVat = vat,
                address = address,
                receiptFooter = footer,
                savedEmail = email,
                savedPin = effectivePin
            )
        }
        // Keep the cloud store config in sync with the new details
        if (email.isNotBlank() && !_uiState.value.isBranchDevice) {
            try { FirebaseManager.saveStoreConfig(email, name, branch, effectivePin, _uiState.value.savedPassword) } catch (e: Exception) { e.printStackTrace() }
        }
        syncSettingsToCloud()
        // If the account email changed, restart the realtime sync for the new account.
        if (emailChanged) startRealtimeOrderSync()
        showSnackBar(if (pinOk) "✅ Restaurant Profile & Settings Saved Successfully!" else "✅ Settings saved. PIN not changed: it must be exactly 4 digits.")
    }

    fun setPrintBillOnPay(on: Boolean) {
        _uiState.update { it.copy(printBillOnPay = on) }
        LocalStore.updateConfig(mapOf("printBillOnPay" to on.toString()))
        syncSettingsToCloud()
    }

    fun setShopHours(on: Boolean, openMin: Int, closeMin: Int) {
        // Push the shop hours into the shared business-day settings.
        BusinessDay.configure(on, openMin, closeMin)
        _uiState.update { it.copy(shopHoursEnabled = on, shopOpenMinutes = openMin, shopCloseMinutes = closeMin) }
        LocalStore.updateConfig(mapOf(
            "shopHoursOn" to on.toString(),
            "shopOpenMin" to openMin.toString(),
            "shopCloseMin" to closeMin.toString()
        ))
        syncSettingsToCloud()
    }

    fun setKotOnlyForTables(on: Boolean) {
        _uiState.update { it.copy(kotOnlyForTables = on) }
        LocalStore.updateConfig(mapOf("kotOnlyForTables" to on.toString()))
        syncSettingsToCloud()
    }

    fun registerStore(brandName: String, branchName: String, email: String, password: String, pin: String) {
        if (brandName.isBlank() || email.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(db_errorMessage = "Please fill in all store registration fields!") }
            return
        }
        // The store PIN doubles as the password-recovery code, so it must be exactly 4 digits.
        if (pin.length != 4 || !pin.all { it.isDigit() }) {
            _uiState.update { it.copy(db_errorMessage = "Please set a 4-digit PIN.") }
            return
        }
        if (brandName.isNotBlank() && email.isNotBlank() && password.isNotBlank()) {
            LocalStore.saveConfig(
                true,
                email,
                pin,
                brandName,
                branchName,
                "",
                "",
                "",
                null,
                password
            )
            registeredThisSession = true
            // Mirror the store credentials to Firebase
            try {
                FirebaseManager.saveStoreConfig(email, brandName, branchName, pin, password)
            } catch (e: Exception) {
                // Non-fatal: the store is registered locally.
                e.printStackTrace()
            }

            _uiState.update {
                it.copy(
                    isAuthenticated = true, savedEmail = email, savedPassword = password,
                    savedPin = pin, restaurantName = brandName, branchName = branchName,
                    branchPhone = "", taxVat = "", address = "",
                    activeDialog = null, db_errorMessage = null,
                    menuItems = emptyList(), categories = emptyList(), tables = emptyList(), activeOrders = emptyList(),
                    posPrinters = emptyList(), cashMovements = emptyList(), staffAccounts = emptyList(), customers = emptyList(),
                    pauseOrderId = null, branches = emptyList(),
                    heldOrders = emptyList(), kitchenTickets = emptyList(), shiftLogs = emptyList(),
                    tableCarts = emptyMap(), stockLevels = emptyMap(),
                    drawerOpeningCash = 0.0, drawerCashIn = 0.0, drawerCashOut = 0.0
                )
            }

            // Fresh store: start every store-scoped area empty so nothing carries over from the
            // previous account, then clear the matching local caches.
            LocalPosStorage.saveOrders(email, emptyList())
            LocalPosStorage.saveCatalog(email, emptyList(), emptyList(), emptyList(), false)
            LocalStore.updateConfig(mapOf("customers" to "", "staff" to "", "branches" to ""))
            savePrinters()
            saveCashDrawer()
            startRealtimeOrderSync()
            addDefaultTablesIfNone(email)
            showSnackBar("🎉 Store Account Registered & POS Launched!")
            return
        }
    }

    fun resetPassword(email: String, storePin: String, newPassword: String) {
        val state = _uiState.value
        val cleanPassword = newPassword.trim()

        if (email.isBlank() || storePin.isBlank() || cleanPassword.isBlank()) {
            _uiState.update { it.copy(db_errorMessage = "Please enter Email, Store PIN and New Password!") }
            return
        }

        // Security Gate: ensure the email and code match THIS device's account (rejects a
        // mismatched account)
        if (state.savedEmail.isNotBlank() && email.trim().equals(state.savedEmail.trim(), ignoreCase = true) && storePin == state.savedPin) {
            // 1. Update local storage
            LocalStore.updateConfig(mapOf("password" to cleanPassword))

            // 2. Sync credential pointer in memory to ensure seamless login
            FirebaseManager.useCredentials(state.savedEmail, cleanPassword, state.branchLoginId)

            // 3. Mirror the update to Firebase
            try {
                FirebaseManager.saveStoreConfig(state.savedEmail, state.restaurantName, state.branchName, state.savedPin, cleanPassword)
            } catch (e: Exception) {
                // Non-fatal: the password is already updated in local storage.
                e.printStackTrace()
            }

            // 4. Store the new password and return to the password login view
            _uiState.update {
                it.copy(
                    savedPassword = cleanPassword,
                    authMode = AuthMode.LOGIN_PASSWORD,
                    db_errorMessage = null
                )
            }
            showSnackBar("✅ Password reset successfully! Please log in with your new password.")
        } else {
            _uiState.update {
                it.copy(db_errorMessage = "Email or Store PIN does not match this device's store account.")
            }
        }
    }

    fun switchAuthMode(mode: AuthMode) {
        _uiState.update { it.copy(authMode = mode, password = "", db_errorMessage = null) }
    }

    fun lockTerminal() {
        _uiState.update { it.copy(isAuthenticated = false, authMode = AuthMode.LOGIN_PIN, password = "", db_errorMessage = null) }
        showSnackBar("🔒 Terminal Locked. Enter PIN to unlock.")
    }

}
