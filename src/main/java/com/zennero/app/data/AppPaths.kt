package com.zennero.app.data

import java.io.File

/**
 * Application file-root provider. "Data" directories are created under [dataRoot];
 * "Reports" is where user-facing exports land.
 */
object AppPaths {
    /** null → user home: user-home/<name>. */
    @Volatile var dataRoot: File? = null
    /** null → user-home/Downloads. */
    @Volatile var reportsRoot: File? = null

    private val userHome: File get() = File(System.getProperty("user.home")?.takeIf { it.isNotBlank() } ?: ".")

    fun dataDir(name: String): File { return File(dataRoot ?: userHome, name).apply { if (!exists()) mkdirs() } }
    fun reportsDir(): File { return (reportsRoot ?: File(userHome, "Downloads")).apply { if (!exists()) mkdirs() } }
}
