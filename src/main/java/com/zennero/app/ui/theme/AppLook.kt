package com.zennero.app.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.LocalStore

/**
 * Menyimpan pilihan warna (accent) & mode siang/malam yang dipakai [RPOSTheme].
 * Nilainya disimpan di mutableStateOf: ubah nilainya, komposisi yang membacanya
 * otomatis menggambar ulang. Pilihan disimpan & dibaca kembali lewat LocalStore.
 */
object AppLook {

    data class Accent(val id: String, val name: String, val main: Color, val dark: Color, val light: Color, val soft: Color)

    val accents = listOf(
        Accent("blue",   "Blue",   Color(0xFF1424D0), Color(0xFF0A0F8C), Color(0xFF3D4BFF), Color(0xFFEEF0FF)),
        Accent("green",  "Green",  Color(0xFF047857), Color(0xFF064E3B), Color(0xFF10B981), Color(0xFFE7F7EF)),
        Accent("maroon", "Maroon", Color(0xFF9F1239), Color(0xFF6B0F27), Color(0xFFE11D48), Color(0xFFFDECEF)),
        Accent("purple", "Purple", Color(0xFF6D28D9), Color(0xFF4C1D95), Color(0xFF8B5CF6), Color(0xFFF1EBFE)),
        Accent("orange", "Orange", Color(0xFFC2410C), Color(0xFF7C2D12), Color(0xFFF97316), Color(0xFFFFF1E7)),
        Accent("teal",   "Teal",   Color(0xFF0F766E), Color(0xFF134E4A), Color(0xFF14B8A6), Color(0xFFE6F7F5)),
        Accent("black",  "Black",  Color(0xFF1F2937), Color(0xFF030712), Color(0xFF4B5563), Color(0xFFEEF0F3)),
    )

    /**
     * Stays accents[0] until init restores a saved choice. It also stays accents[0] if loading
     * fails.
     */
    private val _accentId = mutableStateOf(accents[0])
    val accent: Accent get() = _accentId.value

    private val _dark = mutableStateOf(false)
    val dark: Boolean get() = _dark.value

    /**
     * Passing both arguments as null still writes the current choice to LocalStore. Save errors
     * are swallowed, so the new choice still applies for this session.
     */
    fun choose(accentId: String? = null, night: Boolean? = null) {
        // An unknown id leaves the current accent unchanged.
        if (accentId != null) _accentId.value = accents.firstOrNull { it.id == accentId } ?: _accentId.value
        if (night != null) _dark.value = night
        // Simpan lewat LocalStore, supaya pilihan bisa dibaca lagi saat aplikasi dibuka.
        try { LocalStore.updateConfig(mapOf("ui_accent" to _accentId.value.id, "ui_dark" to if (_dark.value) "1" else "0")) } catch (_: Throwable) {}
    }

    init {
        // Baca pilihan yang tersimpan saat aplikasi pertama kali hidup.
        try {
            val m = LocalStore.loadConfig()
            // A missing or unrecognised saved id falls back to accents[0]. Night mode is on only
            // when the stored value is exactly "1".
            _accentId.value = accents.firstOrNull { it.id == m["ui_accent"] } ?: accents[0]
            _dark.value = m["ui_dark"] == "1"
        } catch (_: Throwable) {}
    }
}
