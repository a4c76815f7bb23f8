/*
 * Comparator that orders OnlineOrder elements by createdAt, largest first, because its arguments
 * are swapped.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.OnlineOrder

class PosViewModelRememberOnlineOrdersSortedByDescending<T> : Comparator<T?> { override fun compare(a: T?, b: T?): Int = (b as OnlineOrder).createdAt.compareTo((a as OnlineOrder).createdAt) }
