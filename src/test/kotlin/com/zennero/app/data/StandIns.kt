package com.zennero.app.data

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The stand-ins for the outside servers and devices (stubs/servers/, started by tools/test.sh):
 * their data folder, their config, and their command line (a person at a terminal or a bot chat).
 */
object StandIns {
    val dir = File(System.getProperty("standins.dir") ?: "target/standins")
    val config: JSONObject get() = JSONObject(File(dir, "config.json").readText())

    /** Runs `standins.py ARGS` and returns what it printed. */
    fun cli(vararg args: String): String {
        val p = ProcessBuilder(listOf("python3", "-B", "stubs/servers/standins.py", "--dir", dir.path) + args)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0) { "standins.py ${args.toList()}: $out" }
        return out.trim()
    }

    /** Waits for a callback-style result. */
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        start { value = it; latch.countDown() }
        check(latch.await(30, TimeUnit.SECONDS)) { "no answer within 30 s" }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Polls until [read] gives a non-null value (files a stand-in writes after the call returns). */
    fun <T : Any> eventually(read: () -> T?): T {
        repeat(100) { read()?.let { return it }; Thread.sleep(50) }
        return read() ?: error("the stand-in kept nothing")
    }
}
