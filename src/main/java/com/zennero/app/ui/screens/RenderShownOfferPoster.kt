package com.zennero.app.ui.screens

import com.zennero.app.data.Offer
import com.zennero.app.viewmodel.PosViewModel

import java.io.File

/** Render the shown offer's poster to [file], using a placeholder title when the title is blank. */
internal fun renderOfferPreview(viewModel: PosViewModel, shown: Offer, file: File): Boolean =
    viewModel.renderOfferPoster(
        shown.copy(
            title = shown.title.ifBlank { "Offer title" },
            price = if (shown.price > 0) shown.price else 0.0,
        ),
        file,
    )
