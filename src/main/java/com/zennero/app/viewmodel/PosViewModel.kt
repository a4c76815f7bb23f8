/*
 * Free-trial lengths, in days, for new and existing stores.
 */
package com.zennero.app.viewmodel

// ── Free trial ──
private const val NEW_STORE_TRIAL_DAYS = 15L
private const val EXISTING_STORE_DAYS = 30L
