/*
 * A key function that returns null for every item, whatever its type.
 */
package com.zennero.app.ui.components

object CustomerDialogNullItemKey
    : Function1<@ParameterName(name = "it") Any?, @ParameterName(name = "it") Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
