package com.zennero.app.data

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CameraSnapshot against the IP camera's stand-in on 127.0.0.1:80 (ISAPI snapshot, ONVIF for Ezviz). */
@RunWith(RobolectricTestRunner::class)
class CameraStandInTest {
    private val cfg = StandIns.config.getJSONObject("camera")
    private val cam = IpCamera("c1", "Till", ip = "127.0.0.1", port = 80, user = cfg.getString("user"), password = cfg.getString("password"))

    /**
     * This checks the JPEG start marker FF D8 and end marker FF D9. Each byte is masked with 0xFF
     * because a Kotlin Byte is signed, so 0xFF would otherwise read as -1.
     */
    private fun assertJpeg(b: ByteArray) =
        assertEquals(listOf(0xFF, 0xD8, 0xFF, 0xD9), listOf(b[0], b[1], b[b.size - 2], b[b.size - 1]).map { it.toInt() and 0xFF })

    @Test
    fun snapshotAfterSignIn() {
        assertJpeg(CameraSnapshot.fetch(cam))
        assertJpeg(CameraSnapshot.fetch(cam.copy(brand = IpCamera.BRAND_EZVIZ)))
        try {
            CameraSnapshot.fetch(cam.copy(password = "wrong"))
            // This line is reached only if the wrong password produced no exception.
            fail("wrong password taken")
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.startsWith("Wrong user name or password"))
        }
    }
}
