/*
 * Defines the app's colour names in two groups: fixed values set once when the file loads, and
 * getter properties that read AppLook.accent and AppLook.dark each time they are accessed. Those
 * reads go through AppLook's mutableStateOf fields, so a composable that uses a getter is
 * recomposed when AppLook.choose changes the accent or night mode. Turning a getter into a plain
 * val would lock it to the choice that was active when it was first read.
 */
package com.zennero.app.ui.theme

import androidx.compose.ui.graphics.Color

// Palet konstan — tidak berubah per-accent/siang/malam.
val SecondaryNavy = Color(0xFF1E293B)
val NavyLight = Color(0xFF334155)

val StatusAvailableGreen = Color(0xFF10B981)
val StatusOccupiedRed = Color(0xFFEF4444)
val StatusReservedBlue = Color(0xFF3B82F6)
val TextMuted = Color(0xFF94A3B8)

val CatGreen = Color(0xFF10B981)
val CatRed = Color(0xFFEF4444)
val CatBrown = Color(0xFFD97706)
val CatYellow = Color(0xFFEAB308)
val CatPurple = Color(0xFF8B5CF6)
val CatCyan = Color(0xFF06B6D4)
val CatPink = Color(0xFFEC4899)

// Warna-warna yang mengikuti pilihan tema (accent & mode siang/malam). Getter — baca
// AppLook.accent / AppLook.dark supaya berubah saat pilihan diganti; komposisi yang
// membacanya otomatis menggambar ulang.
val PrimaryMaroon: Color get() = if (AppLook.dark && AppLook.accent.id == "black") Color(0xFF64748B) else if (AppLook.dark) AppLook.accent.light else AppLook.accent.main
val PrimaryMaroonDark: Color get() = AppLook.accent.dark
val PrimaryMaroonLight: Color get() = AppLook.accent.light
/**
 * In dark mode the soft tint comes from the accent's main colour at 25% alpha instead of its
 * stored soft colour. For example, blue's 0xFF1424D0 becomes a translucent blue that takes on the
 * darker background behind it.
 */
val MaroonBgSoft: Color get() = if (AppLook.dark) AppLook.accent.main.copy(alpha = 0.25f) else AppLook.accent.soft

/**
 * Each status pair flips between modes: the Bg colour is deep in dark mode and pale in light mode,
 * and the matching Dark colour goes the opposite way.
 */
val StatusAvailableBg: Color get() = Color(if (AppLook.dark) 0xFF064E3B else 0xFFD1FAE5)
val StatusAvailableDark: Color get() = Color(if (AppLook.dark) 0xFF6EE7B7 else 0xFF047857)
val StatusOccupiedBg: Color get() = Color(if (AppLook.dark) 0xFF7F1D1D else 0xFFFEE2E2)
val StatusOccupiedDark: Color get() = Color(if (AppLook.dark) 0xFFFCA5A5 else 0xFFB91C1C)
val StatusReservedBg: Color get() = Color(if (AppLook.dark) 0xFF1E3A8A else 0xFFDBEAFE)
val StatusReservedDark: Color get() = Color(if (AppLook.dark) 0xFF93C5FD else 0xFF1D4ED8)

/**
 * These surface and text colours depend only on night mode, never on the accent, and each chooses
 * between two fixed values.
 */
val AppBackground: Color get() = Color(if (AppLook.dark) 0xFF0B1220 else 0xFFF1F5F9)
val CardSurface: Color get() = Color(if (AppLook.dark) 0xFF1E293B else 0xFFFFFFFF)
val SurfaceSoft: Color get() = Color(if (AppLook.dark) 0xFF172033 else 0xFFF8FAFC)
val TextPrimary: Color get() = Color(if (AppLook.dark) 0xFFF1F5F9 else 0xFF0F172A)
val TextSecondary: Color get() = Color(if (AppLook.dark) 0xFF94A3B8 else 0xFF64748B)
val BorderLight: Color get() = Color(if (AppLook.dark) 0xFF334155 else 0xFFE2E8F0)
