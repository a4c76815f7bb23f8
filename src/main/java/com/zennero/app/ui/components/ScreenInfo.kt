/*
 * Sorts a dp size into fixed breakpoints, so a 700 dp width is narrow and very narrow but not
 * phone.
 */
package com.zennero.app.ui.components

class ScreenInfo(val widthDp: Int, val heightDp: Int) {
    val isNarrow get() = widthDp < 1150
    val isVeryNarrow get() = widthDp < 760
    val isPhone get() = widthDp < 600
    val isShort get() = heightDp < 700
}
