/*
 * Applies the result of an owner login. On success it merges the returned fields with the current
 * UI state, saves them through LocalStore, updates the state, clears any branch selection, and
 * starts the cash drawer and order sync. On failure, or when no data comes back, it tries branch
 * credentials instead. Contact details, VAT id, address and logo carry over only when the email
 * matches the previously saved one. The config is saved before the state update, and the branch
 * ids are cleared in both places.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.NavTab
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun PosViewModel.handleLoginResult(success: Boolean, data: Map<String, String>?, cleanPass: String, cleanEmail: String) {
            if (success && data != null) {
                val state = _uiState.value

                // Get PIN or keep the saved one if missing
                var savedPin = data["pin"]?.takeIf { it.isNotBlank() } ?: state.savedPin

                // Get basic store details
                var restaurantName = data["restaurantName"]?.takeIf { it.isNotBlank() } ?: "RPOS Store"
                val branchName = data["branchName"]?.takeIf { it.isNotBlank() } ?: "Main Branch"
                // Unlike the PIN and the names, a blank password from the data is kept as it is;
                // cleanPass is used only when the key is absent.
                val savedPass = data["password"] ?: cleanPass

                val oldEmail = state.savedEmail
                // Store details carry over only when the same owner logs in again
                val sameStore = cleanEmail.equals(oldEmail, ignoreCase = true)
                val contactPhone = if (sameStore) state.contactPhone else ""
                val vatId = if (sameStore) state.vatId else ""
                val fullAddress = if (sameStore) state.fullAddress else ""
                val logoImagePath = if (sameStore) state.logoImagePath else null
                // This is called only when the owner changes, and it runs before the new config is
                // saved.
                if (!sameStore) forgetPreviousStore(cleanEmail)
                LocalStore.saveConfig(
                    isSetupComplete = true,
                    email = cleanEmail,
                    pin = savedPin,
                    restaurantName = restaurantName,
                    branchName = branchName,
                    phone = contactPhone,
                    taxNumber = vatId,
                    address = fullAddress,
                    logoPath = logoImagePath,
                    password = savedPass
                )

                _uiState.update {
                    val ownerName = ownerDisplayName(cleanEmail)
                    it.copy(
                        configured = true,
                        savedEmail = cleanEmail,
                        savedPass = savedPass,
                        savedPin = savedPin,
                        restaurantName = restaurantName,
                        branchName = branchName,
                        currentUser = StaffProfile(ownerName, "Owner", "$restaurantName - $branchName", "All Day"),
                        activeBranchId = "",
                        activeBranchLoginId = "",
                        contactPhone = contactPhone,
                        vatId = vatId,
                        fullAddress = fullAddress,
                        logoImagePath = logoImagePath,
                        loginError = null,
                        selectedTab = NavTab.DASHBOARD
                    )
                }

                // The persisted branch ids are blanked as well, so the stored config matches the
                // owner-level state set above.
                LocalStore.updateConfig(mapOf("branchId" to "", "branchLoginId" to ""))

                // The empty id matches the branch selection cleared above.
                loadCashDrawer("")

                rememberLogin(cleanEmail)
                showSnackBar("🔐 Cloud Login Success! Welcome back, $restaurantName ($cleanEmail)!")
                startRealtimeOrderSync()
            } else {
                // Not an owner login: try the branch credentials instead
                FirebaseManager.verifyBranchLogin(cleanEmail, cleanPass) { bSuccess, branchData ->
                    viewModelScope.launch(Dispatchers.Main) {
                        handleBranchLoginResult(bSuccess, branchData, cleanEmail)
                    }
                }
            }
}
