/*
 * Composable label, invoked with a row scope, that names the network prefix the PC should join.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

internal class ConnectPcLabel(private val net: String) {
        @Composable
        operator fun invoke(p1: RowScope) {
            // For net 192.168.1 the text reads Connect PC to 192.168.1.x.
            Text("Connect PC to $net.x", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
