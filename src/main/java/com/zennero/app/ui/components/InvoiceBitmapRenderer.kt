package com.zennero.app.ui.components

import androidx.compose.ui.graphics.ImageBitmap

import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer

/** Render an invoice to a bitmap for the preview. */
suspend fun renderInvoiceBitmap(info: ReceiptInfo): ImageBitmap? =
    ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawInvoice(canvas, info) }?.toImageBitmap()
