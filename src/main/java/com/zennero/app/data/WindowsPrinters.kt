package com.zennero.app.data

import java.io.ByteArrayInputStream
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit

/**
 * Lists the printers installed in Windows via the JDK's javax.print
 * service (PrintServiceLookup) and prints raw data to them.
 *
 * These printers are addressed with the prefix "WIN:" followed by the
 * printer name.
 */
object WindowsPrinters {

    /**
     * Addresses look like "WIN:Kitchen"; the prefix matches in any letter case.
     */
    const val PREFIX = "WIN:"

    /** Queued-job count at which a printer is treated as not working. */
    const val STUCK_QUEUE = 3

    fun isWindowsAddress(address: String): Boolean =
        address.startsWith(PREFIX, ignoreCase = true)

    /**
     * Expects an address that passes isWindowsAddress; the first four characters are dropped
     * regardless. Example: "WIN: Bar " gives "Bar".
     */
    fun nameOf(address: String): String = address.substring(PREFIX.length).trim()

    // --- javax.print, reached only through reflection. ---

    private val serviceInterface: Class<*>? by lazy {
        try {
            Class.forName("javax.print.PrintService")
        } catch (e: Throwable) {
            // Null when the runtime lacks javax.print; serviceMethod then throws, and the callers'
            // catch blocks absorb it.
            null
        }
    }

    private fun services(): List<Any> {
        return try {
            val lookupCls = Class.forName("javax.print.PrintServiceLookup")
            val docFlavourCls = Class.forName("javax.print.DocFlavor")
            val attrSetCls = Class.forName("javax.print.attribute.AttributeSet")
            val method = lookupCls.getMethod("lookupPrintServices", docFlavourCls, attrSetCls)
            // Static method, so no receiver; a null flavor and null attributes ask for every print
            // service.
            val array = method.invoke(null, null, null) as Array<*>
            array.filterNotNull()
        } catch (e: Throwable) {
            // Any failure, including a missing javax.print, yields an empty list rather than an
            // error.
            emptyList()
        }
    }

    /** Looks up a method of javax.print.PrintService; throws if it can't be found. */
    private fun serviceMethod(name: String, vararg params: Class<*>): Method =
        serviceInterface!!.getMethod(name, *params)

    private fun nameOfService(service: Any): String {
        return serviceMethod("getName").invoke(service) as String
    }

    /** Sorted names of the installed Windows printers, minus virtual
     *  printers (PDF, XPS, OneNote, fax, ...) matched by [virtualPrinters]. */
    fun installed(): List<String> {
        return try {
            // The exclusion is a case-insensitive substring match: "Office PDF Printer" is
            // dropped.
            services().map { nameOfService(it) }
                .filterNot { name ->
                    virtualPrinters.any { name.contains(it, ignoreCase = true) }
                }
                .sorted()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    fun exists(name: String): Boolean =
        installed().any { it.equals(name, ignoreCase = true) }

    /** The spooler's "QueuedJobCount" printer attribute for [name].
     *  null means the attribute couldn't be read at all (printer not
     *  found, service unavailable) rather than "0 jobs". */
    fun queuedJobs(name: String): Int? {
        return try {
            // Names match ignoring case; the first matching service wins.
            val service = services().find { nameOfService(it).equals(name, ignoreCase = true) } ?: return null
            val attrCls = Class.forName("javax.print.attribute.standard.QueuedJobCount")
            val method = serviceMethod("getAttribute", Class::class.java)
            // A service that doesn't report the attribute gives null, not 0.
            val attr = method.invoke(service, attrCls) ?: return null
            val valueMethod = Class.forName("javax.print.attribute.IntegerSyntax")
                .getMethod("getValue")
            valueMethod.invoke(attr) as? Int
        } catch (e: Throwable) {
            null
        }
    }

    /** True only when the printer is installed and its queue holds fewer
     *  than [STUCK_QUEUE] jobs. */
    fun isWorking(name: String): Boolean {
        if (!exists(name)) return false
        // An unreadable count is taken as an empty queue. Example: 2 jobs is working, 3 is not.
        val pending = queuedJobs(name) ?: 0
        return pending < STUCK_QUEUE
    }

    /**
     * Removes the queued jobs from [name]'s print queue via PowerShell's
     * Get-PrintJob/Remove-PrintJob, then returns the remaining job count
     * (null when anything fails).
     */
    fun clearQueue(name: String): Int? {
        return try {
            // PowerShell treats ' and the typographic single quotes alike inside a
            // single-quoted string; doubling each keeps the name literal.
            val safeName = name.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
            val script = "Get-PrintJob -PrinterName '$safeName' | Remove-PrintJob -ErrorAction SilentlyContinue"
            val proc = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .start()
            // Draining the merged output first keeps PowerShell from blocking on a full pipe.
            proc.inputStream.readBytes()
            // The count is re-read whether or not PowerShell finished within 30 seconds.
            proc.waitFor(30, TimeUnit.SECONDS)
            Thread.sleep(500)
            queuedJobs(name)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Sends [bytes] to the printer as raw data (DocFlavor.INPUT_STREAM /
     * AUTOSENSE).
     *
     * Returns true if the print job was handed to the spooler without
     * throwing, false if the printer isn't found or any step fails.
     */
    fun printRaw(name: String, bytes: ByteArray): Boolean {
        return try {
            val service = services().find { nameOfService(it).equals(name, ignoreCase = true) }
                ?: return false
            val docFlavourCls = Class.forName("javax.print.DocFlavor")
            val inputStreamFlavour = Class.forName("javax.print.DocFlavor\$INPUT_STREAM")
            val autosense = inputStreamFlavour.getField("AUTOSENSE").get(null)
            val attrSetCls = Class.forName("javax.print.attribute.DocAttributeSet")
            val simpleDocCtor = Class.forName("javax.print.SimpleDoc")
                .getConstructor(Any::class.java, docFlavourCls, attrSetCls)
            // The whole array is wrapped as a stream, with no document attributes.
            val doc = simpleDocCtor.newInstance(ByteArrayInputStream(bytes), autosense, null)
            val job = serviceMethod("createPrintJob").invoke(service)
            val printMethod = Class.forName("javax.print.DocPrintJob")
                .getMethod("print", Class.forName("javax.print.Doc"), Class.forName("javax.print.attribute.PrintRequestAttributeSet"))
            // No request attributes are passed.
            printMethod.invoke(job, doc, null)
            true
        } catch (e: Throwable) {
            // The failure goes to stderr and the caller only sees false.
            e.printStackTrace()
            false
        }
    }

    /** Name fragments of virtual printers, excluded from [installed]. */
    private val virtualPrinters = listOf(
        "pdf",
        "xps",
        "onenote",
        "fax",
        "anydesk",
        "send to",
    )
}
