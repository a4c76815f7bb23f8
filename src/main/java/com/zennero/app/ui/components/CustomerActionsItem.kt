/*
 * Draws one row of three customer action buttons inside a lazy list item. Pay and Due only set
 * caller-owned MutableState flags to true, so whoever holds those flags must react to them and
 * reset them. Statement calls the view model directly with this customer's id. The row's weights
 * decide how wide each button is.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Customer
import com.zennero.app.viewmodel.PosViewModel

/**
 * The LazyItemScope receiver means this can only be called from lazy list item content. The
 * weights in the body come from the Row's scope, not the list's.
 */
@Composable
internal fun LazyItemScope.CustomerActionsItem(
    paying: MutableState<Boolean>,
    addingDue: MutableState<Boolean>,
    customer: Customer,
    viewModel: PosViewModel
) {
    // The space left after the two 8.dp gaps is split by weight 1, 1 and 1.3, out of a total of
    // 3.3. Pay and Due each get about 30% and Statement gets about 39%. Top alignment lines the
    // buttons up at their top edge if their heights differ.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Setting paying to true is the button's only effect; nothing here sets it back to false.
        Button(
            onClick = { paying.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            content = {
                Icon(Icons.Default.AccountBalance, null, Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text("Pay", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        )
        // This only sets addingDue to true. No colors are passed, so the outlined button keeps its
        // default colors.
        OutlinedButton(
            onClick = { addingDue.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            content = {
                Icon(Icons.Default.AddCircleOutline, null, Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text("Due", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        )
        // Sending a statement only makes sense once the customer has entries
        Button(
            onClick = { viewModel.sendCustomerStatement(customer.id) },
            modifier = Modifier.weight(1.3f),
            shape = RoundedCornerShape(10.dp),
            enabled = customer.entries.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366)),
            content = {
                Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text("Statement", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        )
    }
}
