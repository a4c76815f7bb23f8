/*
 * Orders StoreExpense elements by date; compareValues places null dates first.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.StoreExpense

class PosViewModelPrintExpensesSortedBy<T> : Comparator<T?> { override fun compare(a: T?, b: T?): Int = compareValues((a as StoreExpense).date, (b as StoreExpense).date) }
