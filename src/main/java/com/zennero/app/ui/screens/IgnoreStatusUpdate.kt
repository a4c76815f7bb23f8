/*
 * Shared two-integer status callback with an empty body, so it discards every update.
 */
package com.zennero.app.ui.screens

internal object IgnoreStatusUpdate : (Int, Int) -> Unit {
                    override fun invoke(p1: Int, p2: Int) {}
                }
