/*
 * Holds the display zoom the menu gradient is drawn at. The view model installs the zoom each time
 * it changes; composables that read [zoom] are redrawn with it.
 */
package com.zennero.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

internal object MenuGradient {
    /** Zoom of the menu gradient (1 = 100 %). */
    var zoom by mutableFloatStateOf(1f)
        private set

    fun install(zoom: Float) {
        this.zoom = zoom
    }
}
