/*
 * Requests focus for the number pad through the given FocusRequester and ignores any exception the
 * request throws.
 */
package com.zennero.app.ui.screens

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus for the number pad; any exception from the request is ignored.
 */
fun requestPadFocus(padFocus: FocusRequester) {
    try { padFocus.requestFocus() } catch (_: Exception) {}
}
