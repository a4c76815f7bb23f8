/*
 * Connects the offer editor's poster preview to the view model. Content reads the shared preview
 * path, draft and UI state holders and gives PosterPreview callbacks for palette edits, saving,
 * poster export, link copying and deletion. Poster export first saves the draft through
 * saveCurrent and stops if that returns false. It then works from the offer passed in as shown.
 * Palette edits and deletion write back into the shared draft holder.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import com.zennero.app.data.AppPaths
import com.zennero.app.data.BulkImport
import com.zennero.app.data.Offer
import com.zennero.app.data.TableQr
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.io.File

/**
 * The constructor keeps Compose state holders rather than plain values. Callbacks call draftValue
 * or uiStateValue when they run, so they see the values at click time, not the values from when
 * the screen was composed.
 */
internal class OffersPreviewContent(
    private val viewModel: PosViewModel,
    private val ready: Boolean,
    private val shown: Offer,
    private val uiState: androidx.compose.runtime.State<PosUiState>,
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val previewPath: androidx.compose.runtime.MutableState<String?>,
    private val draft: androidx.compose.runtime.MutableState<Offer>,
    private val oldPriceText: androidx.compose.runtime.MutableState<String>,
    private val priceText: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    fun Content() {
        val path = previewPathValue(previewPath)
        // Delete is offered only when the draft's id is already in the saved offers list. A new,
        // unsaved draft passes null as onDelete.
        val shownExists = uiStateValue(uiState).offers.any { it.id == draftValue(draft).id }
        val deleteCurrent: (() -> Unit)? = if (shownExists) {
            remember(viewModel) {
                {
                    viewModel.deleteOffer(draftValue(draft).id)
                    // After deleting, the editor loads a blank offer with a fresh id from the view
                    // model, so it no longer points at the removed offer.
                    loadOffer(draft, oldPriceText, priceText, Offer(id = viewModel.newOfferId(), title = "", message = ""))
                }
            }
        } else {
            null
        }
        PosterPreview(
            previewPath = path,
            palette = draftValue(draft).palette,
            onPalette = remember { { palette -> setDraftValue(draft, draftValue(draft).copy(palette = palette)) } },
            onSave = remember(ready, viewModel, shown, uiState) {
                { renderPoster(shown, ready, viewModel, uiState, draft) }
            },
            onCopyLink = remember(clipboard, uiState, viewModel, shown) {
                { copyOrderLink(clipboard, viewModel, shown, uiState) }
            },
            onSaveOffer = remember(ready, viewModel, shown, uiState) { { saveCurrent(ready, viewModel, shown, uiStateValue(uiState), draft) } },
            onDelete = deleteCurrent,
        )
    }

    private fun renderPoster(
        shown: Offer,
        ready: Boolean,
        viewModel: PosViewModel,
        uiState: androidx.compose.runtime.State<PosUiState>,
        draft: androidx.compose.runtime.MutableState<Offer>,
    ) {
        // The draft is saved before rendering. If saveCurrent returns false, no poster is rendered
        // and no thread starts.
        if (!saveCurrent(ready, viewModel, shown, uiStateValue(uiState), draft)) return
        val folder = File(AppPaths.reportsDir(), "RPOS Offers")
        // Strip characters that are not allowed in file names.
        val safeName = shown.title.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(60).ifBlank { "offer" }
        // Offers whose titles clean up to the same name share one target path in the folder.
        val target = File(folder, "$safeName.png")
        // Rendering runs on a plain background thread so the click handler returns at once. Both
        // snackbar calls are made from that thread.
        Thread {
            if (viewModel.renderOfferPoster(shown, target)) {
                viewModel.showSnackBar("Poster saved: ${target.absolutePath}")
                // The target is passed to BulkImport.openFolder only after a successful render.
                BulkImport.openFolder(target)
            } else {
                viewModel.showSnackBar("Could not save the poster.")
            }
        }.start()
    }

    private fun copyOrderLink(
        clipboard: androidx.compose.ui.platform.ClipboardManager,
        viewModel: PosViewModel,
        shown: Offer,
        uiState: androidx.compose.runtime.State<PosUiState>,
    ) {
        // The link combines the current qrId from UI state, the view model's branch key and the
        // shown offer's id. Unlike the other actions, it is copied without saving the draft first.
        clipboard.setText(AnnotatedString(TableQr.offerUrl(uiStateValue(uiState).qrId, viewModel.qrBranchKey(), shown.id)))
        viewModel.showSnackBar("Order link copied. Open it to test what customers see.")
    }
}
