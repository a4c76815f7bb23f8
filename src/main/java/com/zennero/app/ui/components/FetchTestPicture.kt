/*
 * Fetches a camera snapshot, saves it under the order-photos data directory, points previewPath at
 * the file and returns the bytes.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraSnapshot
import com.zennero.app.data.IpCamera
import java.io.File

suspend fun fetchTestPicture(cam: IpCamera, previewPath: MutableState<String?>): ByteArray {
    val jpg = CameraSnapshot.fetch(cam)
    val dir = AppPaths.dataDir("order-photos")
    val f = File(dir, "test_${cam.id}.jpg")
    // Overwrites any earlier test picture for the same camera id. If fetching or writing throws,
    // previewPath keeps its old value.
    f.writeBytes(jpg)
    previewPath.value = f.absolutePath
    return jpg
}
