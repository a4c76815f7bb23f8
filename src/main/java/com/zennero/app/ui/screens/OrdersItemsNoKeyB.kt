package com.zennero.app.ui.screens

// Default per-item lambda: yields null for every item.
private object OrdersItemsNoKeyB : (Any?) -> Any? {
  /**
   * Ignores its argument, so one shared instance serves every list.
   */
  override fun invoke(it: Any?): Any? = null
}
