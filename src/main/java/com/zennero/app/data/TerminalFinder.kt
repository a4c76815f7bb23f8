package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Auto-finds attendance terminals on the local network — no IP needed.
 *  - Hikvision: piggy-backs on [CameraFinder] and surfaces every device it
 *    reports with maker "Hikvision".
 *  - ZKTeco / eSSL: a quick TCP sweep for the device port (4370) across
 *    the local subnets.
 */
object TerminalFinder {

    /**
     * Reports each IP at most once. A device found by both the port sweep and the camera scan
     * surfaces only once, first finder wins. onFound runs on pool threads and on the calling
     * thread, so it must be thread-safe.
     */
    fun scan(onFound: (FoundTerminal) -> Unit) {
        val seen = ConcurrentHashMap.newKeySet<String>()
        fun emit(t: FoundTerminal) {
            if (seen.add(t.ip)) onFound(t)
        }

        // ZKTeco sweep (TCP 4370) in a background thread.
        val sweep = Thread {
            val subnets = PrinterUtils.localSubnets().ifEmpty { listOf("192.168.1") }
            // Probes hosts .1 to .254 of every subnet, so two subnets mean 508 connection
            // attempts.
            val ips = subnets.flatMap { base -> (1..254).map { "$base.$it" } }
            val pool = Executors.newFixedThreadPool(64)
            for (ip in ips) {
                pool.submit {
                    try {
                        // A 600 ms connect timeout; refused or timed-out hosts are silently
                        // skipped.
                        Socket().use { it.connect(InetSocketAddress(ip, 4370), 600) }
                        emit(FoundTerminal(ip, 4370, "zkteco", "ZKTeco / eSSL attendance machine"))
                    } catch (_: Exception) {}
                }
            }
            pool.shutdown()
            // Gives probes up to 25 s in total, then interrupts whatever is still queued or
            // running.
            pool.awaitTermination(25, TimeUnit.SECONDS)
            pool.shutdownNow()
        }
        sweep.start()

        // Hikvision: reuse the camera discovery.
        try {
            CameraFinder.scan { c ->
                if (c.maker == "Hikvision") {
                    emit(FoundTerminal(c.ip, c.port, "hikvision", "Hikvision" + if (c.model.isNotBlank()) " · ${c.model}" else ""))
                }
            }
        } catch (_: Exception) {}

        // Waits at most 30 s for the sweep; if it is still running, onFound may fire after scan
        // returns.
        sweep.join(30000)
    }
}
