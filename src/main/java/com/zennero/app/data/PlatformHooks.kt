package com.zennero.app.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Platform hooks set at startup so shared code can use platform-specific
 * behaviour.
 */
object PlatformHooks {
    /** True on desktop builds. */
    @Volatile
    var isDesktop: Boolean = false
    /** True on Play/App Store builds, which update through the store. */
    @Volatile
    var storeBuild: Boolean = false
    /**
     * Shared on-screen touch keyboard switch. Persisted in config by
     * [toggleTouchKeyboard].
     */
    val touchKeyboardOn: MutableState<Boolean> = mutableStateOf(false)
    /** Registers or unregisters run-on-login. */
    @Volatile
    var setAutoStart: ((Boolean) -> Boolean)? = null
    /** Current login-startup state. */
    @Volatile
    var autoStartEnabled: (() -> Boolean)? = null
    /** Open a file in the OS default handler. */
    @Volatile
    var openFile: ((File) -> Boolean)? = null
    /** Open a URL in the OS default browser. */
    @Volatile
    var openUrl: ((String) -> Boolean)? = null
    /** Open the share sheet with a file. (fileName, file, mimeType) -> Boolean */
    @Volatile
    var shareFile: ((String, File, String) -> Boolean)? = null
    /** Prints a rendered slip through a print app on the phone. (image, job label) -> printed */
    @Volatile
    var printViaApp: ((com.zennero.app.model.MonoImage, String) -> Boolean)? = null
    /** Open the system file picker. onPicked receives a local file. */
    @Volatile
    var pickFile: ((mime: String, onPicked: (File) -> Unit) -> Unit)? = null
    /** Apply a downloaded update. Returns a user-facing error line, or null once the installer has it. */
    @Volatile
    var installUpdate: ((File) -> String?)? = null
    /** Device display name. */
    @Volatile
    var deviceName: String? = null
    /** Stable key of this device. */
    @Volatile
    var deviceKey: String? = null
    /** Show a system notification. (title, text) */
    @Volatile
    var notify: ((String, String) -> Unit)? = null
    /** Show an order notification. (title, text) */
    @Volatile
    var notifyOrder: ((String, String) -> Unit)? = null
    /** Speak a text aloud. (text, language) */
    @Volatile
    var speak: ((String, String) -> Unit)? = null
    /** Whether the device can speak a language. */
    @Volatile
    var canSpeak: ((String) -> Boolean)? = null
    /** Plays or controls the order bell sound. */
    @Volatile
    var playBell: ((String?) -> Unit)? = null

    /** Opens the file via [openFile]; false if no hook is set or it fails. */
    fun openDocument(file: File): Boolean {
        // A missing hook gives null, which "== true" turns into false. An exception thrown by the
        // hook also yields false.
        return runCatching {
            openFile?.invoke(file) == true
        }.getOrDefault(false)
    }

    /** Flip the touch-keyboard switch and persist it. */
    fun toggleTouchKeyboard() {
        // The in-memory switch flips first, so the UI updates even if saving fails.
        touchKeyboardOn.value = !touchKeyboardOn.value
        // Save errors are ignored. The switch stays changed for this session but may not survive a
        // restart.
        try {
            // Stored as "1" or "0".
            LocalStore.updateConfig(mapOf("touchKeyboard" to if (touchKeyboardOn.value) "1" else "0"))
        } catch (e: Exception) {
        }
    }
}
