/*
 * Comparator that orders CustomerEntry elements by ascending at; non-null elements required.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CustomerEntry

class PosViewModelSendCustomerStatementSortedBy<T> : Comparator<T?> { override fun compare(a: T?, b: T?): Int = (a as CustomerEntry).at.compareTo((b as CustomerEntry).at) }
