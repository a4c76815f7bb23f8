/*
 * Renders a danger-colored Delete button that hides the confirmation, sets busy and clears the old
 * result, then calls wipeData with the PIN and the chosen set. Its callback clears busy and stores
 * a result pair. All state lives in MutableState objects passed in by the caller and shared with
 * it.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteDataPanelConfirmButton(
    private val model: PosViewModel,
    private val confirm: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val result: MutableState<Pair<Boolean, String>?>,
    private val pin: MutableState<String>,
    private val chosen: MutableState<Set<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                setConfirm(confirm, false)
                setBusy(busy, true); setResult(result, null)
                // A null error means the wipe succeeded.
                model.wipeData(pin.value, readChosen(chosen)) { err ->
                    setBusy(busy, false)
                    setResult(result, if (err == null)
                        true to "✅ Deleted. Other devices clear their copy as soon as they are online."
                    else false to "❌ $err")
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Danger),
        ) {
            Text("Delete")
        }
    }
}
