/*
 * Shows the customer attached to the bill, or a prompt to add one, as a single full-width strip.
 * The whole strip is one click target for onAdd, so tapping it starts the add flow whether or not
 * a customer is set. Only the close button, which is present only when a customer is set, calls
 * onClear.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary

/**
 * Strip above the bill showing the customer attached to it. Tapping the strip calls onAdd; with a
 * customer shown, the close button calls onClear.
 */
@Composable
fun CustomerBar(
    customer: Customer?,
    onAdd: () -> Unit,
    onClear: () -> Unit
) {
    // Clickable comes before padding, so the padded area also reacts to taps and the ripple fills
    // the whole strip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceSoft)
            .clickable(onClick = onAdd)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon only signals which of the two states is shown. Its contentDescription is null
        // because the text beside it carries the meaning.
        Icon(
            imageVector = if (customer == null) Icons.Default.PersonAdd else Icons.Default.Person,
            contentDescription = null,
            tint = primaryMaroon,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        if (customer == null) {
            Text(
                text = "Add customer",
                color = textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
        } else {
            // Weight gives the name column the width left after the icon and the close button, so
            // a long name is cut with an ellipsis instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = customer.name,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank phone, including one made only of spaces, drops the second line, so the
                // strip becomes one line shorter.
                if (customer.phone.isNotBlank()) {
                    Text(text = customer.phone, color = textSecondary, fontSize = 11.sp, maxLines = 1)
                }
            }
            // The close button handles its own tap, so clearing the customer does not also trigger
            // the strip's onAdd.
            IconButton(onClick = onClear, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Clear customer", tint = textSecondary, modifier = Modifier.size(18.dp))
            }
        }
    }
}
