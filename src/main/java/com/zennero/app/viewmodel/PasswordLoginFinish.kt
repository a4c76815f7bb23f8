/*
 * Completes a password login. When the result succeeds and carries data, it builds owner session
 * state, saves it locally and starts realtime order sync. Otherwise it retries the same
 * credentials as a branch login. Contact details and logo carry over only when the email matches
 * the saved one. A different email calls forgetPreviousStore first and starts with those fields
 * empty.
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

internal fun finishPasswordLogin(
    success: Boolean,
    data: Map<String, String>?,
    model: PosViewModel,
    cleanPass: String,
    cleanEmail: String
) {
    if (success && data != null) {
        val cur = model._uiState.value
        // A missing or blank pin keeps the pin already saved in state. Blank restaurant and branch
        // names fall back to fixed defaults.
        val pin = data["pin"]?.takeIf { it.isNotBlank() } ?: cur.savedPin
        val restName = data["restaurantName"]?.takeIf { it.isNotBlank() } ?: "RPOS Store"
        val branchName = data["branchName"]?.takeIf { it.isNotBlank() } ?: "Main Branch"
        val pass = data["password"] ?: cleanPass
        val isSameRestaurant = cleanEmail.equals(cur.savedEmail, ignoreCase = true)
        val ph = if (isSameRestaurant) cur.contactPhone else ""
        val vat = if (isSameRestaurant) cur.vatId else ""
        val addr = if (isSameRestaurant) cur.fullAddress else ""
        val logo = if (isSameRestaurant) cur.logoImagePath else null

        if (!isSameRestaurant) {
            model.forgetPreviousStore(cleanEmail)
        }

        // The config is saved before the state update, using the same values that the state
        // receives below.
        LocalStore.saveConfig(true, cleanEmail, pin, restName, branchName, ph, vat, addr, logo, pass)

        model._uiState.update {
            it.copy(
                isAuthenticated = true,
                savedEmail = cleanEmail,
                restaurantName = restName,
                branchName = branchName,
                contactPhone = ph,
                vatId = vat,
                fullAddress = addr,
                logoImagePath = logo,
                savedPassword = pass,
                savedPin = pin,
                branchId = "",
                activeTab = NavTab.DASHBOARD,
                authErrorMessage = null,
                pinInput = "",
                activeStaff = StaffProfile(
                    name = ownerDisplayName(cleanEmail),
                    role = "Owner",
                    store = "$restName - $branchName",
                    shift = "All Day"
                )
            )
        }
        // An owner login clears any branch identity, both in state and in stored config, and then
        // loads the cash drawer for the empty branch id.
        LocalStore.updateConfig(mapOf("branchId" to "", "branchLoginId" to ""))
        model.loadCashDrawer("")
        model.rememberLogin(cleanEmail)
        model.showSnackBar("🔐 Cloud Login Success! Welcome back, $restName ($cleanEmail)!")
        model.startRealtimeOrderSync()
    } else {
        // Falls back to checking the credentials as a branch login. The callback switches to the
        // main dispatcher before it touches state or calls enterBranch.
        FirebaseManager.verifyBranchLogin(cleanEmail, cleanPass) { branchSuccess, branchData ->
            model.viewModelScope.launch(Dispatchers.Main) {
                if (branchSuccess && branchData != null) {
                    model.enterBranch(branchData, cleanEmail)
                } else {
                    model._uiState.update { it.copy(authErrorMessage = "Invalid Email or Password!") }
                }
            }
        }
    }
}
