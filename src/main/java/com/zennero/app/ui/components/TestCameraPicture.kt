package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import com.zennero.app.data.IpCamera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes a snapshot from ONE camera, replaces the preview so you can judge
 * the angle and focus, and reports whether the camera answered.
 */
internal suspend fun testCameraPicture(
    cam: IpCamera,
    previewPath: MutableState<String?>, previewName: MutableState<String>,
    status: MutableState<String>, statusOk: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // The capture runs on the IO dispatcher so the blocking camera call stays off the caller's
        // thread.
        val jpg = withContext(Dispatchers.IO) { fetchTestPicture(cam, previewPath) }
        // The preview name changes only after a capture succeeds.
        setPreviewName(previewName, cam.name)
        say(status, statusOk,
            "✅ ${cam.name}: picture received (${jpg.size / 1024} KB).", true)
    } catch (e: Exception) {
        say(status, statusOk, "❌ ${cam.name}: ${e.message}", false)
    }
    // Runs after both success and a caught failure, so busy is cleared either way.
    setBusy(busy, false)
}
