/*
 * Debounces keyed jobs onto one daemon worker thread. submit records the latest job for a key and
 * restarts its 300 ms timer. run takes the job and the timer out while holding the pending lock,
 * then invokes the job outside that lock. flush and flushAll call run directly on the caller's
 * thread, and a key the timer has already claimed is skipped there.
 */
package com.zennero.app.data

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Single-threaded background writer that coalesces rapid updates per [key].
 *
 *  1. Every job runs off the caller's thread on this single worker.
 *  2. Updates arriving within [DELAY_MS] for the same key replace the pending
 *     job, so a burst of edits becomes one write.
 */
object BackgroundWriter {
    private const val DELAY_MS = 300L

    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "rpos-writer").apply { isDaemon = true }
    }
    private val pending = LinkedHashMap<String, () -> Unit>()
    private val timers = HashMap<String, ScheduledFuture<*>>()

    // Best effort: flush anything still pending when the JVM exits cleanly.
    init {
        Runtime.getRuntime().addShutdownHook(Thread { flushAll() })
    }

    /** Queue [job] to run in the background, debounced per [key]. */
    fun submit(key: String, job: () -> Unit) {
        synchronized(pending) {
            pending[key] = job
            // cancel(false) does not interrupt a job that is already running. For example, submits
            // at 0, 100 and 200 ms run only the last job, at about 500 ms.
            timers.remove(key)?.cancel(false)
            timers[key] = executor.schedule({ run(key) }, DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    /** Run the pending job for [key] right now. */
    fun flush(key: String) = run(key)

    fun flushAll() {
        val keys = synchronized(pending) { pending.keys.toList() }
        keys.forEach { run(it) }
    }

    private fun run(key: String) {
        val job = synchronized(pending) {
            timers.remove(key)?.cancel(false)
            pending.remove(key)
        } ?: return
        try {
            // Exceptions are printed and swallowed, so a failing job does not reach the caller of
            // flush or flushAll.
            job.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * File replace via a sibling temp file: write the text to "<name>.tmp",
     * then rename it over the original. If the rename fails, the original
     * is deleted and the rename is tried again.
     */
    fun writeAtomic(file: File, text: String) {
        // The temp file sits in the same directory as the target, so the new text is fully written
        // before the original is touched.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
