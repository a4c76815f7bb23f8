package com.zennero.app.model

import com.zennero.app.data.StandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** PrinterUtils against the ESC/POS printer stand-in on 127.0.0.1:9100: each job holds the bytes sent. */
class PrinterStandInTest {
    /**
     * Job files are kept in a folder named after the printer host.
     */
    private val jobs = File(StandIns.dir, "printer/127.0.0.1/jobs")

    /** Runs [print] and returns the one job the printer kept for it. */
    private fun job(print: () -> Boolean): ByteArray {
        val before = jobs.list()?.toSet() ?: emptySet()
        assertTrue(print())
        // singleOrNull keeps polling while there is none yet, and also while there is more than
        // one new file.
        return StandIns.eventually { jobs.listFiles()?.singleOrNull { it.name !in before && !it.name.startsWith(".") } }
            .readBytes()
    }

    @After fun bands() = PrinterUtils.setStyleLookup { "Bands" }

    @Test
    fun textJobIsTheTextWithUnixLineEnds() {
        // A CRLF and a lone CR are appended to check that both are rewritten.
        val text = PrinterUtils.generateTestPageText("Kitchen", "127.0.0.1", "KOT") + "\r\nEnd\r"
        val sent = job { PrinterUtils.sendPrintData("127.0.0.1", text) }
        // Both CRLF and CR become LF, and the text goes out as ASCII bytes.
        assertArrayEquals(text.replace("\r\n", "\n").replace("\r", "\n").toByteArray(Charsets.US_ASCII), sent)
    }

    @Test
    fun pictureJobIsBandsOrRasterByThePrinterStyle() {
        // 16 by 30 pixels, set where row plus column is a multiple of 3, giving diagonal stripes.
        val img = MonoImage(16, 30, BooleanArray(16 * 30) { (it / 16 + it % 16) % 3 == 0 })
        // With the default lookup, the job is the bands encoding.
        assertArrayEquals(PrinterUtils.monoImageToEscPosBands(img), job { PrinterUtils.sendRasterPrintData("127.0.0.1:9100", img) })
        // The lookup is keyed by host and port as passed to sendRasterPrintData.
        PrinterUtils.setStyleLookup { if (it == "127.0.0.1:9100") "Raster" else "Bands" }
        assertArrayEquals(PrinterUtils.monoImageToEscPosRaster(img), job { PrinterUtils.sendRasterPrintData("127.0.0.1:9100", img) })
    }
}
