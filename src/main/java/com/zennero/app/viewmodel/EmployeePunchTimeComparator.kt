/*
 * Comparator that orders PunchEvent elements by ascending timeMs; non-null elements required.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PunchEvent

class EmployeePunchTimeComparator<T> : Comparator<T?> { override fun compare(a: T?, b: T?): Int = (a as PunchEvent).timeMs.compareTo((b as PunchEvent).timeMs) }
