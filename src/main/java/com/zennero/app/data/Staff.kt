package com.zennero.app.data

/**
 * Display name for the base owner account, derived from the email's
 * local part ("sam.lee@mail.example" → "Sam Lee").
 */
fun ownerDisplayName(email: String): String {
    val local = email.trim().substringBefore('@')
    // Runs of dots, underscores or hyphens become one space, e.g. "sam..lee" gives "sam lee".
    val words = local.replace(Regex("[._-]+"), " ").trim()
    // Covers local parts made only of separators.
    if (words.isBlank()) return "Store Admin"
    return words.split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
}
