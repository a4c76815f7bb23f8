/*
 * PosViewModel drives terminal unlocking, staff editing and branch editing on top of the shared UI
 * state in _uiState. Each public method reads one snapshot of _uiState.value, checks the input
 * against the staff and branch lists in that snapshot, and then writes the new state. After that
 * it saves the lists locally, pushes login or terminal data through FirebaseManager and reports
 * the outcome with showSnackBar. The save methods return an error message on the first failed
 * check, or null once the change has been applied.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.Branch
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffMember
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.NavTab
import com.zennero.app.model.StaffProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {
    /**
     * Fingerprint terminals that sendStaffToTerminals writes users to. The list starts empty, and
     * while it is empty no staff record is ever sent to a terminal.
     */
    private var localTerminals: List<TerminalDevice> = emptyList()

    fun submitPin(newPin: String) {
        val state = _uiState.value
        // A staff PIN only unlocks the device if it belongs to a member of this device's branch;
        // the same PIN stored under another branch is ignored.
        val existingStaff = state.staffMembers.find { it.pin == newPin && it.branchId == state.branchId }
        val shopLabel = "${state.restaurantName} - ${state.branchName}"
        // The saved owner PIN is checked before any staff match. If a staff record somehow shared
        // it, the device would unlock as Owner or Branch Manager, never as that staff member.
        if (newPin == state.savedPin) {
            val ownerName = if (state.isBranchDevice) {
                state.branchName.ifBlank { "Branch Manager" }
            } else ownerDisplayName(state.savedEmail)
            val role = if (state.isBranchDevice) "Branch Manager" else "Owner"
            _uiState.update {
                it.copy(
                    selectedTab = NavTab.DASHBOARD,
                    staffProfile = StaffProfile(ownerName, role, shopLabel, "All Day"),
                    isUnlocked = true,
                    enteredPin = "",
                    pinError = null,
                )
            }
            showSnackBar("\uD83D\uDD13 Terminal Unlocked! Welcome, $ownerName.")
        } else if (existingStaff != null) {
            _uiState.update {
                it.copy(
                    selectedTab = NavTab.DASHBOARD,
                    staffProfile = StaffProfile(existingStaff.name, existingStaff.role.label, shopLabel, "All Day"),
                    isUnlocked = true,
                    enteredPin = "",
                    pinError = null,
                )
            }
            showSnackBar("\uD83D\uDD13 Welcome, ${existingStaff.name} (${existingStaff.role.label})")
        } else {
            // Clearing enteredPin makes the user type all four digits again after a wrong attempt.
            _uiState.update { it.copy(enteredPin = "", pinError = "Incorrect PIN!") }
        }
    }

    /**
     * Validation runs in order and stops at the first failure, returning its message. On success
     * it returns null after updating state, saving, and optionally pushing the user to the
     * terminals.
     */
    fun saveStaff(input: StaffMember, sendToTerminal: Boolean = false): String? {
        val state = _uiState.value
        // Branch devices always assign staff to this branch
        val scoped = if (state.isBranchDevice) input.copy(branchId = state.branchId) else input
        // Trimming here means every later terminal-number comparison and the cloud push see the
        // same value.
        var saved = scoped.copy(terminalNo = scoped.terminalNo.trim())
        // Auto-assign the next free terminal number if blank when sending to the terminal
        if (sendToTerminal && saved.terminalNo.isBlank()) {
            val used = state.staffMembers.mapNotNull { it.terminalNo.trim().toLongOrNull() }.toSet()
            // Picks the smallest positive number not yet in use, ignoring non-numeric entries. For
            // example, used numbers {1, 2, 4} give 3, and an empty list gives 1.
            val next = generateSequence(1L) { it + 1 }.first { it !in used }
            saved = saved.copy(terminalNo = next.toString())
        }
        // Leading zeros are ignored, so "007" clashes with "7". The member's own record is skipped
        // by id, so re-saving an unchanged number passes.
        if (saved.terminalNo.isNotBlank() && state.staffMembers.any {
                it.id != saved.id && it.terminalNo.trim().trimStart('0') == saved.terminalNo.trimStart('0')
            }) return "Another user already has this terminal number."
        if (saved.name.isBlank()) return "Please enter the name."
        if (saved.phone.count { it.isDigit() } < 6) return "Please enter a valid phone number."
        if (saved.pin.length != 4 || !saved.pin.all { it.isDigit() }) return "PIN must be exactly 4 digits."
        // The owner PIN and every branch PIN are reserved, and staff PINs must be unique across
        // all branches, not only this one.
        if (saved.pin != state.savedPin) {
            if (state.branches.any { it.pin == saved.pin }) return "This PIN is used by the store owner. Choose another."
            if (state.staffMembers.any { it.id != saved.id && it.pin == saved.pin }) return "This PIN is already used by another user."
        } else return "This PIN is used by the store owner. Choose another."
        // previous decides both whether to replace or append and whether the terminal copy needs
        // updating.
        val previous = state.staffMembers.find { it.id == saved.id }
        val updatedList = if (previous != null)
            state.staffMembers.map { if (it.id == saved.id) saved else it }
        else
            state.staffMembers + saved
        _uiState.update { it.copy(staffMembers = updatedList) }
        saveStaffList()
        showSnackBar("User '${saved.name}' saved successfully!")
        // The cloud mapping is pushed on every save with a terminal number. The fingerprint
        // terminal is only written when the user is new or their name or number changed.
        if (saved.terminalNo.isNotBlank()) {
            // Register this terminal number on the cloud
            FirebaseManager.pushEmployeeTerminalNo(state.savedEmail, saved.id, saved.terminalNo)
            // Only push to the fingerprint terminal when the user or No. actually changed
            val needsTerminal = previous == null ||
                previous.name != saved.name || previous.terminalNo != saved.terminalNo
            if (sendToTerminal && needsTerminal) sendStaffToTerminals(saved)
        }
        return null
    }

    /**
     * Writes to the terminals happen only on desktop builds with at least one configured terminal;
     * otherwise the user gets manual instructions instead.
     */
    private fun sendStaffToTerminals(saved: StaffMember) {
        val terminals = localTerminals
        if (!PlatformHooks.isDesktop() || terminals.isEmpty()) {
            showSnackBar(
                "No fingerprint terminal on this PC. Add it in Settings > IP Cameras > Fingerprint, " +
                    "or add ${saved.name} (No. ${saved.terminalNo}) on the terminal."
            )
            return
        }
        // Terminal calls run on the IO dispatcher one after another. A failure on one terminal is
        // recorded as "failed" and the remaining terminals are still tried.
        viewModelScope.launch(Dispatchers.IO) {
            val lines = terminals.map { t ->
                val zk = ZktecoTerminal(t.ip)
                if (zk.setUser(saved)) "${t.name}: done" else "${t.name}: failed"
            }
            showSnackBar("${saved.name} (No. ${saved.terminalNo}) → ${lines.joinToString(", ")}")
        }
    }

    fun saveBranch(input: Branch): String? {
        val state = _uiState.value
        val b = input.copy(name = input.name.trim(), loginId = input.loginId.trim(), password = input.password.trim())
        if (b.name.isBlank()) return "Please enter the branch name."
        if (b.loginId.length < 3) return "Login ID must be at least 3 characters."
        // A branch login must differ, ignoring case, from the owner's email and from every other
        // branch's login.
        if (b.loginId.equals(state.savedEmail.trim(), ignoreCase = true)) return "This login ID is already the main store login."
        // the same login must not be given to two branches
        if (state.branches.any { it.id != b.id && it.loginId.equals(b.loginId, ignoreCase = true) })
            return "This login ID is already used by another branch."
        if (b.password.length < 4) return "Password must be at least 4 characters."
        if (b.pin.length != 4 || !b.pin.all { it.isDigit() }) return "PIN must be exactly 4 digits."
        // Uses the same PIN rules as saveStaff. The staff check needs no id exclusion because
        // branches and staff are separate lists.
        if (b.pin != state.savedPin) {
            if (state.branches.any { it.id != b.id && it.pin == b.pin }) return "This PIN is already used. Choose another."
            if (state.staffMembers.any { it.pin == b.pin }) return "This PIN is already used. Choose another."
        } else return "This PIN is already used. Choose another."
        val previous = state.branches.find { it.id == b.id }
        val updatedBranches = if (previous != null)
            state.branches.map { if (it.id == b.id) b else it }
        else
            state.branches + b
        _uiState.update { it.copy(branches = updatedBranches) }
        // Register the branch login on the cloud; drop the old mapping if the login changed
        if (previous != null && !previous.loginId.equals(b.loginId, ignoreCase = true)) {
            FirebaseManager.removeBranchLogin(previous.loginId)
        }
        FirebaseManager.pushBranchLogin(b, state.savedEmail, state.restaurantName)
        saveBranchList()
        showSnackBar("Branch '${b.name}' saved successfully!")
        return null
    }

    /**
     * An unknown id returns silently with no cloud call or state change.
     */
    fun deleteBranch(id: String) {
        val branch = _uiState.value.branches.find { it.id == id } ?: return
        // Revoke the branch login from the cloud
        FirebaseManager.removeBranchLogin(branch.loginId)
        // Deleting a branch also drops every staff member assigned to it, so both lists are saved
        // afterwards.
        _uiState.update { state ->
            state.copy(
                branches = state.branches.filterNot { it.id == id },
                staffMembers = state.staffMembers.filterNot { it.branchId == id },
            )
        }
        saveBranchList()
        saveStaffList()
        showSnackBar("Branch removed.")
    }

    private fun saveBranchList() {
        val s = _uiState.value
        // The whole branch list is re-encoded under the "branches" config key each time, then the
        // settings are synced to the cloud.
        LocalStore.updateConfig(mapOf("branches" to BranchCodec.encode(s.branches)))
        syncSettingsToCloud()
    }

}
