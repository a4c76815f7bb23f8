/*
 * Stores app setup and settings in a UTF-8 properties file and reads them back as a plain string
 * map. saveConfig turns its arguments into string entries and passes them to updateConfig.
 * updateConfig rereads the file, overlays the given keys and rewrites the whole file, so keys it
 * is not given keep their old values. Both public reads and writes are synchronized on the object.
 * Any failure is printed and swallowed.
 */
package com.zennero.app.data

import java.io.File
import java.util.Properties

object LocalStore {
    /**
     * This is the properties file itself, not a folder, and it is rebuilt from AppPaths.dataDir on
     * every access.
     */
    private val dir: File get() = File(AppPaths.dataDir(".rpos_billing"), "rpos_config.properties")

    fun saveConfig(
        isSetupComplete: Boolean,
        email: String,
        pin: String,
        restaurantName: String,
        branchName: String,
        phone: String,
        taxNumber: String,
        address: String,
        logoPath: String?,
        password: String = ""
    ) {
        // Properties holds only strings, so a null logo path is stored as an empty string and the
        // flag is stored as its text form.
        updateConfig(
            mapOf(
                "isSetupComplete" to isSetupComplete.toString(),
                "email" to email,
                "pin" to pin,
                "password" to password,
                "restaurantName" to restaurantName,
                "branchName" to branchName,
                "phone" to phone,
                "taxNumber" to taxNumber,
                "address" to address,
                "logoPath" to (logoPath ?: "")
            )
        )
    }

    @Synchronized
    fun updateConfig(values: Map<String, String>) {
        try {
            val props = readProps()
            values.forEach { (key, value) -> props.setProperty(key, value) }
            val file = dir
            file.writer(Charsets.UTF_8).use { props.store(it, "RPOS Local State Configuration") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun loadConfig(): Map<String, String> {
        return try {
            val props = readProps()
            props.stringPropertyNames().associate { key -> key to (props.getProperty(key) ?: "") }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    private fun readProps(): Properties {
        val props = Properties()
        val file = dir
        // When the file is missing, empty Properties are returned, so loadConfig gives an empty
        // map before the first save.
        if (file.exists()) {
            file.reader(Charsets.UTF_8).use { props.load(it) }
        }
        return props
    }
}
