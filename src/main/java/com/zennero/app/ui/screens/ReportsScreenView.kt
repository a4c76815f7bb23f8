package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Branch
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text

/**
 * Reports screen (NavTab.REPORTS), built from the orders list and branch data. Its body is not in
 * the build yet, so only the title shows.
 */
@Composable
fun ReportsScreenView(
    currentLanguage: String,
    @Suppress("UNUSED_PARAMETER") ordersList: List<OrderRecord>,
    @Suppress("UNUSED_PARAMETER") restaurantName: String,
    @Suppress("UNUSED_PARAMETER") branchName: String,
    @Suppress("UNUSED_PARAMETER") branches: List<Branch>,
    @Suppress("UNUSED_PARAMETER") isBranchDevice: Boolean,
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            text = Localization.getNavTabLabel(NavTab.REPORTS, currentLanguage),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
