package com.zennero.app.viewmodel

/**
 * Day counts, typed Long so multiplying them does not overflow Int.
 */
private const val EXISTING_STORE_DAYS = 30L

private const val NEW_STORE_TRIAL_DAYS = 15L
