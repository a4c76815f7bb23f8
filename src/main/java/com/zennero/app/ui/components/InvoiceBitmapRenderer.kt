package com.zennero.app.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.zennero.app.model.MonoImage
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer

/** Render an invoice to a bitmap for the preview. */
suspend fun renderInvoiceBitmap(info: ReceiptInfo): ImageBitmap? =
    ReceiptRenderer.render(576) { canvas -> ReceiptLayout.drawInvoice(canvas, info) }?.toImageBitmap()

/** The printer's dots as a picture: black where a dot prints, white elsewhere. */
fun MonoImage.toImageBitmap(): ImageBitmap =
    Bitmap.createBitmap(
        IntArray(width * height) { if (dots[it]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() },
        width, height, Bitmap.Config.ARGB_8888
    ).asImageBitmap()
