/*
 * Draws one row of a lazy list of store expenses: invoke looks up the entry at the given index and
 * wraps ExpenseCardContent in a full-width card with 10 dp rounded corners, the theme's card
 * surface color and a 1 dp light border. The view model and the notification message state are
 * passed through to the body, so it can act on the entry and post messages.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.data.StoreExpense
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel

/**
 * Item content of the store expense list in SettingsScreenView.
 *
 * Renders one expense entry as a bordered card whose body is drawn by
 * [ExpenseCardContent].
 */
internal class ExpenseItemContent(
    private val items: List<StoreExpense>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items is read directly by position, so the index must lie in 0 until items.size, and any
        // other value throws IndexOutOfBoundsException.
        val entry = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            border = BorderStroke(1.dp, borderLight),
        ) {
                // notificationMsg is the same MutableState the caller holds, so a message the body
                // writes is seen wherever that state is read.
                ExpenseCardContent(entry, viewModel, notificationMsg)
        }
    }
}
