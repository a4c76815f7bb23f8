/*
 * Writes a sample name/phone CSV and parses customer files back into name-phone pairs. read picks
 * a separator for each line. It treats the first non-blank line as a header only if some cell
 * mentions a phone-like word; otherwise it keeps the default columns, name 0 and phone 1. An
 * unreadable file yields an empty list.
 */
package com.zennero.app.data

import java.io.File

/**
 * Shared CSV template writer and parser for bulk-importing customers from a CSV / Excel-exported CSV.
 * Expects a phone column (auto-detected) and optionally a name.
 */
object CustomerImport {

    /** Writes a sample customer import CSV template and returns the file. */
    fun writeTemplate(): File {
        // The fixed file name means each call replaces the previous template.
        val f = File(AppPaths.reportsDir(), "RPOS_Customers_Template.csv")
        // read strips this same leading U+FEFF mark, so the template parses as a header plus two
        // customers.
        f.writeText(
            "\uFEFFname,phone\n" +
            "Sample Customer One,96800000001\n" +
            "Sample Customer Two,96800000002\n", Charsets.UTF_8
        )
        return f
    }

    /**
     * Reads a CSV of customers and returns (name, phone) pairs. Handles a header row,
     * with/without spaces around commas. If there is no header, the first column is treated
     * as name and the second as phone.
     */
    fun read(file: File): List<Pair<String, String>> {
        val lines = try {
            file.readText(Charsets.UTF_8).removePrefix("\uFEFF").lines()
        } catch (_: Exception) { return emptyList() }
        val rows = ArrayList<Pair<String, String>>()
        var headerDone = false
        var phoneIdx = 1
        var nameIdx = 0
        for (raw in lines) {
            if (raw.isBlank()) continue
            // A tab always wins; a semicolon is used only when the line has no comma, e.g.
            // "Ali;968" splits on ';' but "Ali;x,968" on ','.
            val sepChar = when {
                raw.contains('\t') -> '\t'
                raw.contains(';') && !raw.contains(',') -> ';'
                else -> ','
            }
            // Trims spaces and surrounding double quotes from each cell, e.g. ' "Ali" ' becomes
            // Ali.
            val cells = raw.split(sepChar).map { it.trim().trim('"').trim() }
            if (!headerDone) {
                headerDone = true
                val low = cells.map { it.lowercase() }
                val pi = low.indexOfFirst { it.contains("phone") || it.contains("mobile") ||
                    it.contains("number") || it.contains("whatsapp") || it.contains("contact") }
                if (pi >= 0) {
                    phoneIdx = pi
                    // The name column must differ from the phone column; for header "Contact
                    // Name,Mobile" both match index 0, so nameIdx is -1 and every name is empty.
                    nameIdx = low.indexOfFirst { it.contains("name") }.let { if (it >= 0 && it != pi) it else -1 }
                    continue // skip the header row
                }
            }
            val phone: String
            val name: String
            when {
                // A single-cell row is taken as a phone alone, whatever the detected indices.
                cells.size == 1 -> { name = ""; phone = cells[0] }
                else -> {
                    val maybePhone = cells.getOrNull(phoneIdx).orEmpty()
                    val digits = maybePhone.count { it.isDigit() }
                    // The elvis applies before the comparison; with header name,phone, the row
                    // "96800000001,Ali" has no digits under phone, so the cells are swapped.
                    if (digits < 6 && cells.getOrNull(nameIdx)?.count { it.isDigit() } ?: 0 >= 6) {
                        // phone column holds no number but the name column does — swap them
                        phone = cells[nameIdx]; name = maybePhone
                    } else {
                        phone = maybePhone
                        name = cells.getOrNull(nameIdx).orEmpty()
                    }
                }
            }
            // Every non-header row is added, including ones with an empty phone or a duplicate.
            rows.add(name to phone)
        }
        return rows
    }
}
