package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

/**
 * Row label content; appends ".x" so a subnet prefix reads as a wildcard address.
 */
private class ConnectPcLabel(private val net: String) : (RowScope, Composer?, Int) -> Unit {
        override fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
            Text("Connect PC to $net.x", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
