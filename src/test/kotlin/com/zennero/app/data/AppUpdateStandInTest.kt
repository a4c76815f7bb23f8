package com.zennero.app.data

import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppUpdate against the update server's stand-in, which serves the files of its updates/ folder. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateStandInTest {
    @get:Rule val tmp = TemporaryFolder()
    private val folder = File(StandIns.dir, "updates")
    private val version = File(folder, "version.json")
    /**
     * This is read at construction, before the test writes anything. Null means no version.json
     * existed.
     */
    private val kept = version.takeIf { it.exists() }?.readBytes()
    /**
     * The nanoTime suffix keeps the installer name from clashing with other files in the folder.
     */
    private val installer = File(folder, "rpos-test-${System.nanoTime()}.bin")

    @After fun putBack() {
        installer.delete()
        if (kept != null) version.writeBytes(kept) else version.delete()
    }

    @Test
    fun checkOffersTheNewerVersionAndDownloadsItsFile() {
        val url = "https://updates.example/${installer.name}"
        version.writeText("""{"latest":"1.0.42","android":"$url","windows":"$url"}""")
        // The test expects no update to be offered when the file names 1.0.42 as latest.
        assertNull(AppUpdate.check())

        // The 200,000 random bytes let the download be checked byte for byte against the served
        // file.
        val bytes = Random.nextBytes(200_000)
        installer.writeBytes(bytes)
        version.writeText("""{"latest":"1.0.50","minimum":"1.0.43","notes":"Faster printing","android":"$url","windows":"$url"}""")
        // The file now also carries a minimum of 1.0.43 and notes. The expected UpdateInfo holds
        // the version, the notes, the url and true.
        assertEquals(UpdateInfo("1.0.50", "Faster printing", url, true), AppUpdate.check())

        val target = File(tmp.root, "rpos.apk")
        val progress = mutableListOf<Int>()
        assertTrue(AppUpdate.download(url, target) { progress += it })
        assertArrayEquals(bytes, target.readBytes())
        // The progress callback's last value must be 100.
        assertEquals(100, progress.last())
        // The same file name on a different host is expected to make download return false.
        assertFalse(AppUpdate.download("https://backup.example/${installer.name}", File(tmp.root, "other")) {})
    }
}
