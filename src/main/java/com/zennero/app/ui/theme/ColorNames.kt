package com.zennero.app.ui.theme

import androidx.compose.ui.graphics.Color

// Lower-case names the screens import: each reads its Capitalised getter in Color.kt, so it follows
// the chosen look the same way. They live in their own file because on the JVM a lower-case name
// and its Capitalised twin in one file would both compile to the same getter (getPrimaryMaroon).
val primaryMaroon: Color get() = PrimaryMaroon
val primaryMaroonDark: Color get() = PrimaryMaroonDark
val cardSurface: Color get() = CardSurface
val surfaceSoft: Color get() = SurfaceSoft
val textPrimary: Color get() = TextPrimary
val textSecondary: Color get() = TextSecondary
val borderLight: Color get() = BorderLight
val statusAvailableBg: Color get() = StatusAvailableBg
val statusAvailableDark: Color get() = StatusAvailableDark
val statusAvailableGreen: Color get() = StatusAvailableGreen
val statusOccupiedBg: Color get() = StatusOccupiedBg
val statusOccupiedDark: Color get() = StatusOccupiedDark
val statusOccupiedRed: Color get() = StatusOccupiedRed
val statusReservedBg: Color get() = StatusReservedBg
val statusReservedDark: Color get() = StatusReservedDark
val statusReservedBlue: Color get() = StatusReservedBlue
val catGreen: Color get() = CatGreen
// Search-clear icon tint; placeholder and hint text; dim notes; delete icon.
val maroonMid: Color get() = PrimaryMaroonLight
val textHint: Color get() = TextMuted
val textDim: Color get() = TextSecondary
val Scarlet: Color get() = StatusOccupiedRed
