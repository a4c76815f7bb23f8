/*
 * Deletes the file at the given path and discards whether deletion succeeded.
 */
package com.zennero.app.ui.screens

import java.io.File

private fun deleteOldPoster(old: String) { File(old).delete() }
