package com.zennero.app.data

import com.zennero.app.model.PrinterUtils
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Reaches a receipt printer that sits on a different IPv4 subnet than this PC by adding
 * a helper address on the printer's subnet to the adapter that carries the default route.
 *
 * Everything here is Windows-only and gated by [isWindows]. All changes go through
 * `netsh`, which needs Administrator, so each call raises its own UAC prompt; a refused
 * prompt surfaces as a null result.
 */
object PrinterNetwork  {
    // Subnets a printer may still be on with a fixed factory IP.
    val factorySubnets = listOf(
        "192.168.123", "192.168.100", "192.168.1", "192.168.0",
        "192.168.192", "192.168.2", "192.168.10", "10.10.10",
    )

    // Puts the default-route adapter's alias into `$if` (exit 3 if there is none) and
    // lets that adapter hold static addresses beside its DHCP one.
    private val pickInterface =
        "${'$'}ErrorActionPreference = 'SilentlyContinue'\n" +
            "${'$'}if = (Get-NetRoute -DestinationPrefix '0.0.0.0/0' | Sort-Object RouteMetric, InterfaceMetric | Select-Object -First 1).InterfaceAlias\n" +
            "if (-not ${'$'}if) { exit 3 }\n" +
            "netsh interface ipv4 set interface interface=\"${'$'}if\" dhcpstaticipcoexistence=enabled | Out-Null"

    /**
     * Holds only on Windows and only when AppPaths.dataRoot is null; every public entry point
     * checks this first.
     */
    private fun isWindows(): Boolean {
        val os = System.getProperty("os.name").orEmpty()
        return os.startsWith("Windows", true) && AppPaths.dataRoot == null
    }

    /** The `a.b.c` part of `a.b.c.d`, else null. */
    fun subnetOf(ip: String): String? =
        Regex("""^(\d{1,3}\.\d{1,3}\.\d{1,3})\.\d{1,3}$""").find(ip.trim())?.groupValues?.get(1)

    /**
     * True when [address] (optionally with a `:port` suffix) sits on an IPv4 subnet this
     * PC does not serve, so [connectToPrinterNetwork] would have to add an address.
     * Always false off Windows.
     */
    fun needsHelperAddress(address: String): Boolean {
        val net = subnetOf(address.substringBefore(':')) ?: return false
        return isWindows() && net !in PrinterUtils.localSubnets()
    }

    /**
     * The address to put beside the printer's fixed IP, on the printer's own subnet:
     * `.249`, or `.248` when `.249` is the address to avoid.
     */
    private fun helperIp(net: String, avoid: String? = null): String {
        val preferred = "$net.249"
        return if (avoid == preferred) "$net.248" else preferred
    }

    private fun runElevated(script: String): String? {
        if (!isWindows()) return null
        val dir = AppPaths.dataDir(".rpos_data")
        val path = File(dir, "printer_network.ps1")
        val result = File(dir, "printer_network.txt")
        // Cleared first so a result file from an earlier run is never read as this run's answer.
        result.delete()
        // Single quotes are doubled because the path lands inside a single-quoted PowerShell
        // string.
        val body = script.replace("RESULT_FILE", result.absolutePath.replace("'", "''"))
        path.writeText(body, Charsets.UTF_8)
        val arg = path.absolutePath.replace("'", "''")
        // The script path is wrapped in double quotes so a path with spaces reaches -File as one
        // argument. A refused prompt makes Start-Process throw, which gives exit 1.
        val launcher = "try { Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden " +
                "-ArgumentList @('-NoProfile','-ExecutionPolicy','Bypass','-File',('\"' + '" + arg + "' + '\"')); exit 0 } " +
                "catch { exit 1 }"
        return try {
            val p = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command", launcher,
            ).redirectErrorStream(true).start()
            // Drains output on a background thread so the child cannot stall on a full pipe.
            thread(isDaemon = true) { runCatching { p.inputStream.readBytes() } }
            // If the process is still running after 3 minutes, exitValue throws and the catch
            // returns null.
            p.waitFor(3, TimeUnit.MINUTES)
            when {
                p.exitValue() != 0 -> null
                // Exit 0 with no result file returns "". This happens when the script stops early,
                // for example at exit 3 in pickInterface.
                result.exists() -> result.readText(Charsets.UTF_8)
                else -> ""
            }
        } catch (_: Exception) {
            null
        } finally {
            // Only the script is removed; the result file stays until the next run deletes it.
            path.delete()
        }
    }

    /**
     * Bring the printer's fixed-IP network into reach by adding one more IPv4 address to
     * this PC, on the printer's own subnet, beside the main LAN address.
     *
     * @return null on success, otherwise a human-readable reason.
     */
    fun connectToPrinterNetwork(printerIp: String): String? {
        if (!isWindows()) return "Only possible on a Windows PC."
        val net = subnetOf(printerIp) ?: return "Not a valid IP address: $printerIp"
        // Already on its subnet: nothing to add.
        if (net in PrinterUtils.localSubnets()) return null
        val helper = helperIp(net, printerIp.trim())
        val out = runElevated(
            "$pickInterface\nnetsh interface ipv4 add address name=\"${'$'}if\" address=$helper" +
                " mask=255.255.255.0 | Out-Null\nSet-Content -Path 'RESULT_FILE' -Value 'ok'\n",
        ) ?: return "Windows permission was not given (choose Yes on the prompt)."
        // An empty result from runElevated lands here and returns the failure message.
        return if ("ok" in out) null else "Windows could not add the network address."
    }

    /**
     * Scan the factory-default subnets for a printer that still holds a fixed IP.
     *
     * Adds a temporary `.249` address (`store=active`) on each subnet this PC is not on,
     * tries port 9100 on every host, then removes the temporary addresses and re-adds
     * `.249` only on subnets where a printer answered.
     *
     * @return printer addresses (`ip:9100`); an empty list means nothing answered;
     *         null means the elevated run failed or was refused.
     */
    fun findFixedIpPrinters(): List<String>? {
        // Off Windows the result is an empty list, never null.
        if (!isWindows()) return emptyList()
        // Only scan the subnets this machine is not already on.
        val local = PrinterUtils.localSubnets()
        val foreign = factorySubnets.filter { it !in local }
        if (foreign.isEmpty()) return emptyList()
        // Quotes each subnet for a PowerShell array, e.g. "'192.168.1','10.10.10'".
        val sub = foreign.joinToString(",") { "'$it'" }
        val out = runElevated(
            pickInterface + "\n" +
                """
            ${'$'}nets = @($sub)
            foreach (${'$'}n in ${'$'}nets) { netsh interface ipv4 add address name="${'$'}if" address="${'$'}n.249" mask=255.255.255.0 store=active | Out-Null }
            Start-Sleep -Seconds 4
            ${'$'}found = @()
            foreach (${'$'}n in ${'$'}nets) {
                ${'$'}tries = foreach (${'$'}i in 1..254) { if (${'$'}i -ne 249) { ${'$'}c = New-Object Net.Sockets.TcpClient; [pscustomobject]@{ ip = "${'$'}n.${'$'}i"; c = ${'$'}c; t = ${'$'}c.ConnectAsync("${'$'}n.${'$'}i", 9100) } } }
                Start-Sleep -Milliseconds 2500
                ${'$'}found += ${'$'}tries | Where-Object { ${'$'}_.t.Status -eq 'RanToCompletion' -and ${'$'}_.c.Connected } | ForEach-Object { ${'$'}_.ip }
                ${'$'}tries | ForEach-Object { ${'$'}_.c.Close() }
            }
            foreach (${'$'}n in ${'$'}nets) {
                netsh interface ipv4 delete address name="${'$'}if" address="${'$'}n.249" | Out-Null
                if (${'$'}found | Where-Object { ${'$'}_.StartsWith("${'$'}n.") }) {
                    netsh interface ipv4 add address name="${'$'}if" address="${'$'}n.249" mask=255.255.255.0 | Out-Null
                }
            }
            Set-Content -Path 'RESULT_FILE' -Value ((@('done') + ${'$'}found) -join "`n")
        """.trimIndent(),
        ) ?: return null
        return out.lines().map { it.trim() }
            .filter { subnetOf(it) != null }
            .map { "$it:9100" }
    }
}
