/*
 * Builds the body of the invoice design card: a bold heading, a divider, a grey explanation, then
 * two wrapping rows, one for the design cards and one for the action buttons. The two FlowRowScope
 * extensions let each row's content be called inside a FlowRow block, and each passes its
 * arguments to a builder and applies the result to the current row scope. The editing and
 * confirmDelete states belong to the caller and are passed down unchanged, so any change made
 * below is visible to the caller.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.InvoiceDesign
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.viewmodel.PosViewModel

/** The design cards of the flow row (DesignListItems). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DesignList(all: List<InvoiceDesign>, selected: InvoiceDesign, viewModel: PosViewModel) {
    // The builder's result is invoked with this FlowRowScope, so whatever it emits becomes
    // children of the enclosing FlowRow instead of a new layout.
    DesignListItems(all, selected, viewModel)(this)
}

/** The edit/copy/new/delete buttons of the flow row (DesignActionButtons). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DesignActions(selected: InvoiceDesign, editing: MutableState<InvoiceDesign?>, confirmDelete: MutableState<Boolean>) {
    // Same pattern as DesignList, with the two mutable states passed through untouched.
    DesignActionButtons(selected, editing, confirmDelete)(this)
}

/** Card body: header, description, the list of designs, and the action row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.InvoiceDesignCardContent(
    all: List<InvoiceDesign>,
    selected: InvoiceDesign,
    viewModel: PosViewModel,
    editing: MutableState<InvoiceDesign?>,
    confirmDelete: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Invoice Design", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = borderLight)
        Text(
            "Choose how the customer's bill looks on paper. You can change any design to suit your shop, " +
                "or make your own. It applies to every device of this store.",
            fontSize = 12.sp, color = Color.Gray
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DesignList(all, selected, viewModel)
        }
        // The action row keeps 10.dp between buttons but only 8.dp between wrapped lines, tighter
        // than the 10.dp of the design row above.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            DesignActions(selected, editing, confirmDelete)
        }
    }
}
