package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Run a Telegram job off the UI thread and show its result message.
internal suspend fun runTelegramJob(job: suspend () -> String, message: MutableState<String?>, ok: MutableState<Boolean>, busy: MutableState<Boolean>) {
  // Any Exception becomes a "❌" message with ok false instead of escaping.
  try { message.value = withContext(Dispatchers.IO) { job() }; ok.value = true } catch (e: Exception) { message.value = "❌ ${e.message}"; ok.value = false }
  // Reached on success and failure alike, so busy is always cleared.
  busy.value = false
}
