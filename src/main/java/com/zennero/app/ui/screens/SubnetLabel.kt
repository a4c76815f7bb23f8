package com.zennero.app.ui.screens

// Shows a subnet prefix as a wildcard address, e.g. "192.168.1" -> "192.168.1.x".
internal object SubnetLabel : (String) -> CharSequence {
                    /**
                     * Fits joinToString's transform, which must return a CharSequence.
                     */
                    override fun invoke(p1: String) = "$p1.x"
                }
