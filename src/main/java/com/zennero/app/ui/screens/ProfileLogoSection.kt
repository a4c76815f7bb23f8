/*
 * Draws the profile logo row: an 80 dp preview tile on the left and, on the right, a title, a
 * status line and the upload actions. The logo path is read from the shared UI state during
 * composition, so a new path redraws both the preview and the status text. The preview falls back
 * in order from the bitmap for the path, to a default bitmap, to a restaurant icon. The view model
 * and the notification state are passed on to the upload actions.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class ProfileLogoSection(
    private val uiState: State<PosUiState>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>,
) {
    /**
     * The opt-in is needed for the FlowRow below.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(profileSection: ColumnScope) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the path once keeps the preview and the status line in agreement within one
        // composition.
        val logoImagePath = uiState.value.logoImagePath
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(primaryMaroon.copy(alpha = 0.1f))
                .border(1.dp, primaryMaroon.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null result here selects the next fallback branch.
            val dynamicLogo = com.zennero.app.data.rememberLogoBitmap(logoImagePath)
            if (dynamicLogo != null) {
                androidx.compose.foundation.Image(
                    bitmap = dynamicLogo,
                    contentDescription = "Logo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
            } else if (com.zennero.app.data.LogoLoader.defaultLogo != null) {
                // The default logo gets 6 dp of padding inside the tile, while an uploaded logo
                // fills it; Fit keeps the aspect ratio in both. The non-null assertion depends on
                // the check on the branch above.
                Image(
                    bitmap = com.zennero.app.data.LogoLoader.defaultLogo!!,
                    contentDescription = "RPOS",
                    modifier = Modifier.fillMaxSize().padding(6.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Icon(imageVector = Icons.Default.Restaurant, contentDescription = "Logo", modifier = Modifier.size(40.dp), tint = primaryMaroon)
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        // Weight 1 gives this column all the width left after the 80 dp tile and the 16 dp spacer.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Restaurant Brand Logo (PNG / JPG)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Only the file name is shown. For example, "/data/logos/brand.png" shows "brand.png"
            // on a system whose separator is "/", and a path with no separator shows whole.
            // Uploaded paths show in bold green, and the hint shows in plain gray.
            Text(
                text = if (logoImagePath != null) "Uploaded: ${logoImagePath.substringAfterLast(java.io.File.separator)}" else "Recommended resolution: 250x250 px",
                fontSize = 11.sp, color = if (logoImagePath != null) Color(0xFF15803D) else Color.Gray,
                fontWeight = if (logoImagePath != null) FontWeight.Bold else FontWeight.Normal
            )
            // The actions wrap onto a new line when the column is too narrow to fit them on one.
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                LogoUploadActions(viewModel, logoImagePath, notificationMsg)
            }
        }
    }
    }

    }
