/*
 * Drives the back-office offers page, where an offer is drafted, turned into a poster picture and
 * sent to customers on WhatsApp. OffersScreenView owns the editor state: the draft offer, the two
 * price texts, the picker flag, the preview path and the ticked customer ids. On each
 * recomposition it derives the active offer from that state, with parsed prices and an automatic
 * badge. It hands the MutableState holders themselves to OffersScreenContent, which places the
 * form, preview and WhatsApp parts, so child parts can write back into the editor. A keyed
 * LaunchedEffect redraws the poster PNG off the main thread whenever the offer or the shop details
 * change. loadOffer, saveCurrent and defaultMessage move offers between the editor state and the
 * view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.ui.window.DialogProperties
import com.zennero.app.data.AppPaths
import com.zennero.app.data.Customer
import com.zennero.app.data.ItemImages
import com.zennero.app.data.Offer
import com.zennero.app.data.OfferPalettes
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** WhatsApp green for the send button. */
internal val WhatsAppGreen = Color(0xFF16A34A)

/** Prices with three decimals, as shown in the editor, the item list and the message. */
private fun fmt(v: Double): String = "%.3f".format(Locale.ENGLISH, v)

/** Adds a percentage-off badge when none is set and the old price is above the offer price. */
private fun withBadge(o: Offer): Offer {
    // All three conditions must hold: a typed badge always wins, and the price being positive
    // together with the old price above it guarantees the old price is non-zero, so the division
    // below cannot divide by zero.
    if (o.badge.isBlank() && o.oldPrice > o.price && o.price > 0.0) {
        // The percentage is truncated, not rounded. For example, old 5.000 and price 3.500 give
        // 1.5 / 5 × 100 = 30, so "-30%"; old 3.000 and price 2.000 give 33.33, so "-33%".
        val pct = ((o.oldPrice - o.price) / o.oldPrice * 100).toInt()
        return o.copy(badge = "-$pct%")
    }
    // If a badge was typed, or there is no real discount, the offer comes back unchanged, so the
    // poster shows no automatic badge.
    return o
}

/**
 * Back-office page for offers.
 *
 * One page with three panels:
 *
 *  1. Offer details  - title, items, prices, validity, badge and photo; items and prices
 *     can be filled from the menu item picker.
 *  2. Poster preview - the offer picture, drawn live, with a choice of colours. The shop
 *     name, logo, phone and address come from Settings automatically.
 *  3. Send on WhatsApp - pick customers and send.
 */
@Composable
fun OffersScreenView(viewModel: PosViewModel) {
    // collectAsState makes this composable recompose on every new view-model state, which also
    // recomputes activeOffer and the filtered customer list below.
    val uiState by viewModel.uiState.collectAsState()
    val offerSend by viewModel.offerSend.collectAsState()
    val clipboard = LocalClipboardManager.current
    val shopId = remember { viewModel.ensureQrId() }

    // The draft gets a fresh id from the view model once, when the screen enters composition.
    // remember keeps the same draft, and so the same id, across recompositions until loadOffer
    // replaces it.
    val draftState = remember { mutableStateOf(Offer(id = viewModel.newOfferId(), title = "", message = "")) }
    var draftOffer by draftState
    // Prices are kept as the raw typed text, so partial input such as "3." stays editable. They
    // are parsed only when activeOffer is built.
    val oldPriceState = remember { mutableStateOf("") }
    var oldPriceInput by oldPriceState
    val priceState = remember { mutableStateOf("") }
    var priceInput by priceState
    val showMenuPickerState = remember { mutableStateOf(false) }
    var showMenuPicker by showMenuPickerState
    // This is the path of the newest successfully rendered poster file. It stays null until the
    // first render succeeds.
    val previewPathState = remember { mutableStateOf<String?>(null) }
    var previewPath by previewPathState
    // A snapshot list, so ticking or unticking a customer recomposes the WhatsApp panel that reads
    // it.
    val selectedIds = remember { mutableStateListOf<String>() }

    // The offer being edited, with the prices the owner typed filled in.
    val activeOffer = withBadge(
        draftOffer.copy(
            oldPrice = oldPriceInput.toDoubleOrNull() ?: 0.0,
            price = priceInput.toDoubleOrNull() ?: 0.0,
        )
    )
    // Text that does not parse, such as "abc" or an empty field, becomes 0.0, so saving stays
    // disabled until a positive offer price is typed.
    val canSave = activeOffer.title.isNotBlank() && activeOffer.price > 0

    // Customers whose phone number has at least six digits.
    val customers = uiState.customers.filter { c -> c.phone.count { it.isDigit() } >= 6 }

    // Redraw the offer picture shortly after the offer or the shop details change.
    val keys = arrayOf<Any?>(
        activeOffer, uiState.restaurantName, uiState.restaurantNameAr, uiState.logoImagePath,
        uiState.contactPhone, uiState.fullAddress, uiState.qrId
    )
    // Any change in a key cancels the running effect and starts a new one. Because of that, the
    // 300 ms delay acts as a debounce: the poster is drawn only after input has paused for 300 ms.
    LaunchedEffect(*keys) {
        delay(300)
        // The timestamp gives each render its own file name, so a new render never overwrites the
        // file that is currently on screen.
        val out = File(
            AppPaths.dataDir("offers"), "preview_${System.nanoTime()}.png"
        )
        // The drawing runs on the IO dispatcher so the UI thread is not blocked.
        // renderOfferPreview reports success as a Boolean.
        val ok = withContext(Dispatchers.IO) { renderOfferPreview(viewModel, activeOffer, out) }
        // The path is swapped only on success. If rendering fails, the previous picture stays on
        // screen.
        if (ok) {
            // The old path is read before it is overwritten, so its file can be deleted once the
            // new picture is in place.
            val old = previewPath
            previewPath = out.absolutePath
            old?.let { withContext(Dispatchers.IO) { File(it).delete() } }
        }
    }

    // BoxWithConstraints supplies the maxWidth that OffersScreenContent uses to choose between the
    // side-by-side and stacked layouts.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The MutableState holders are passed instead of their values, so the form, preview and
        // send parts can write into the same editor state that this screen reads.
        OffersScreenContent(
            viewModel,
            draftState,
            oldPriceState,
            priceState,
            uiState,
            showMenuPickerState,
            canSave,
            activeOffer,
            clipboard,
            previewPathState,
            customers,
            selectedIds,
            offerSend,
        )
    }

    if (showMenuPicker) {
        // Picking closes the dialog and replaces the items text with the picked names, one per
        // line. The title is filled from the first name only when it is blank. When the picked
        // total is positive, the was-price text is set to that total with three decimals; the
        // offer price is left as typed.
        MenuItemPicker(
            viewModel,
            onDismiss = { showMenuPicker = false },
            onPicked = { names, price, photo ->
                showMenuPicker = false
                draftOffer =
                    draftOffer.copy(
                        items = names.joinToString("\n"),
                        title =
                            if (draftOffer.title.isBlank()) names.firstOrNull().orEmpty()
                            else draftOffer.title,
                        // Take the first picked item's own photo when it has one, so the
                        // poster shows the dish; otherwise keep the current photo.
                        photoPath =
                            photo?.let {
                                // The picked item's image is stored under a name built from the
                                // draft offer's id, and the draft keeps the absolute path of the
                                // returned file.
                                ItemImages.store(
                                    File(it),
                                    "offer_${draftOffer.id}",
                                )
                                    .absolutePath
                            }
                                ?: draftOffer.photoPath,
                    )
                if (price > 0) oldPriceInput = fmt(price)
            },
        )
    }
}

/**
 * The page itself: the saved offers and the offer form, the poster preview and the WhatsApp send.
 * Side by side on a wide window, one under the other on a narrow one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoxWithConstraintsScope.OffersScreenContent(
    viewModel: PosViewModel,
    draft: MutableState<Offer>,
    oldPriceText: MutableState<String>,
    priceText: MutableState<String>,
    uiState: PosUiState,
    pickItems: MutableState<Boolean>,
    ready: Boolean,
    shown: Offer,
    clipboard: ClipboardManager,
    previewPath: MutableState<String?>,
    phoneCustomers: List<Customer>,
    selected: SnapshotStateList<String>,
    send: PosViewModel.OfferSendProgress,
) {
    // rememberUpdatedState keeps one holder object across recompositions while its value tracks
    // the newest uiState. Parts that read state.value therefore always see the current shop
    // details.
    val state = rememberUpdatedState(uiState)
    // The same holder pattern is used for the send progress, so the WhatsApp part reads the latest
    // counts.
    val sendState = rememberUpdatedState(send)
    // The page parts are built as composable lambdas so that each layout branch below can place
    // the same parts.
    val form: @Composable () -> Unit = {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            OfferPickerRow(viewModel, draft, oldPriceText, priceText, state)
        }
        OfferFormBound(draft, oldPriceText, priceText, pickItems)
    }
    val preview: @Composable () -> Unit = {
        OffersPreviewContent(viewModel, ready, shown, state, clipboard, previewPath, draft, oldPriceText, priceText).Content()
    }
    val whatsApp: @Composable () -> Unit = {
        OffersWhatsAppContent(phoneCustomers, selected, ready, viewModel, shown, state, draft, sendState).Content()
        // The shop's menu link (the QR menu page) goes out on WhatsApp with a welcome line.
        OutlinedButton(onClick = { viewModel.shareMenuLink() }, shape = RoundedCornerShape(10.dp)) {
            Text("Share menu link on WhatsApp")
        }
    }
    // The breakpoint is 900 dp. A 1200 dp window gets two equal columns, each scrolling on its
    // own; an 800 dp window gets one column with a single scroll.
    if (maxWidth >= 900.dp) {
        Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { form() }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { preview(); whatsApp() }
        }
    } else {
        // In the stacked layout the padding comes after verticalScroll, so it scrolls along with
        // the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { form(); preview(); whatsApp() }
    }
}

// The screen state that the preview and WhatsApp parts read and write.
internal fun draftValue(draft: State<Offer>): Offer = draft.value
/**
 * Writing the value here recomposes OffersScreenView, which rebuilds activeOffer from the new
 * draft and, through the effect keys, redraws the poster.
 */
internal fun setDraftValue(draft: MutableState<Offer>, offer: Offer) { draft.value = offer }
internal fun uiStateValue(uiState: State<PosUiState>): PosUiState = uiState.value
/**
 * Returns null until the first poster render has succeeded.
 */
internal fun previewPathValue(previewPath: State<String?>): String? = previewPath.value
/**
 * Reads the current send progress from the holder kept up to date by rememberUpdatedState.
 */
internal fun sendProgressValue(send: State<PosViewModel.OfferSendProgress>): PosViewModel.OfferSendProgress = send.value

// --- Panels --------------------------------------------------------------------

@Composable
private fun Panel(title: String, content: @Composable () -> Unit) {
    // This is the shared frame for all three numbered panels: a white bordered card with a bold
    // title, followed by the panel's content in a column spaced 8 dp apart.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White,
            contentColor = Color(0xFF0F172A),
        ),
        border = BorderStroke(1.dp, borderLight),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            content()
        }
    }
}

// --- 1. Offer details ----------------------------------------------------------

@Composable
internal fun OfferForm(
    offer: Offer,
    onOffer: (Offer) -> Unit,
    oldPriceInput: String,
    onOldPriceInput: (String) -> Unit,
    priceInput: String,
    onPriceInput: (String) -> Unit,
    onPickItems: () -> Unit,
    onPickPhoto: () -> Unit,
) {
    // Each text field reports a copy of the whole offer with one field changed. The caller must
    // store that copy in the draft, or the typed text disappears on the next recomposition.
    Panel("1. Offer details") {
        OutlinedTextField(
            offer.title,
            onValueChange = { onOffer(offer.copy(title = it)) },
            label = { Text("Offer title (English)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            offer.titleAr,
            onValueChange = { onOffer(offer.copy(titleAr = it)) },
            label = { Text("Offer title (Arabic)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The menu item picker fills this field with names joined by newlines, and typing here
        // replaces that text.
        OutlinedTextField(
            offer.items,
            onValueChange = { onOffer(offer.copy(items = it)) },
            label = { Text("What is included") },
            minLines = 3,
            maxLines = 6,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(
            onClick = onPickItems,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text("Choose items from the photo list")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both price fields pass raw text upward. Parsing and the automatic badge are handled
            // where the active offer is built, not here.
            OutlinedTextField(
                oldPriceInput,
                onValueChange = onOldPriceInput,
                label = { Text("Was price") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                priceInput,
                onValueChange = onPriceInput,
                label = { Text("Offer price") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                offer.validUntil,
                onValueChange = { onOffer(offer.copy(validUntil = it)) },
                label = { Text("Valid until") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Anything typed here suppresses the automatic percentage badge from withBadge.
            // Clearing the field brings the automatic badge back.
            OutlinedTextField(
                offer.badge,
                onValueChange = { onOffer(offer.copy(badge = it)) },
                label = { Text("Badge") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onPickPhoto,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)) {
                Text("Offer photo")
            }
            // The remove button appears only when a photo path is set. Removing sets the path to
            // blank, which hides this button again.
            if (offer.photoPath.isNotBlank()) {
                OutlinedButton(
                    onClick = { onOffer(offer.copy(photoPath = "")) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Remove photo")
                }
            }
        }
        Text(
            "Shop name, logo, phone and address come from Settings automatically.",
            fontSize = 12.sp,
            color = Color.Gray,
        )
    }
}

// --- 2. Poster preview ---------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PosterPreview(
    previewPath: String?,
    palette: Int,
    onPalette: (Int) -> Unit,
    onSave: () -> Unit,
    onCopyLink: () -> Unit,
    onSaveOffer: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    Panel("2. Poster preview") {
        // While no bitmap is available for the current path, the placeholder text is shown instead
        // of an image.
        val bitmap = rememberLogoBitmap(previewPath)
        // The box's height comes from its width: a 400 dp wide box is 500 dp tall.
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(0.8f) // the poster is taller than wide
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFE2E8F0)),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(bitmap, "Offer poster", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                Text("Drawing the poster…", color = Color.Gray)
            }
        }

        // Colour choices for the poster; the chosen one gets a thick dark ring.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Colours", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Each swatch uses the first colour of its palette, converted to an ARGB Color. A
            // click reports the palette's index, and that index is compared with palette to draw
            // the ring.
            OfferPalettes.all.forEachIndexed { i, p ->
                val chosen = i == palette
                Box(
                    Modifier.size(30.dp)
                        .clip(CircleShape)
                        .background(Color(p.first.toInt()))
                        .border(if (chosen) 3.dp else 1.dp, if (chosen) Color(0xFF0F172A) else Color.White, CircleShape)
                        .clickable { onPalette(i) }
                )
            }
        }

        // FlowRow lets the buttons wrap onto extra lines when the panel is narrow.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Button(
                onClick = onSave,
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("Save picture")
            }
            Button(onClick = onSaveOffer, shape = RoundedCornerShape(10.dp),
                enabled = true) {
                Text("Save offer")
            }
            OutlinedButton(onClick = onCopyLink, shape = RoundedCornerShape(10.dp)) {
                Text("Copy offer link")
            }
            // The delete button appears only when the caller passes a delete action.
            if (onDelete != null) OutlinedButton(onClick = onDelete, shape = RoundedCornerShape(10.dp)) {
                Text("Delete offer")
            }
        }
        Text(
            "The QR on the poster opens the order page with this offer chosen. The order arrives " +
                "here on the POS with the customer's name, phone and location. Save the offer once " +
                "so the QR works.",
            fontSize = 12.sp,
            color = Color.Gray,
        )
    }
}

// --- 3. Send on WhatsApp -------------------------------------------------------

@Composable
internal fun WhatsAppPanel(
    message: String,
    onMessage: (String) -> Unit,
    customers: List<Customer>,
    selected: MutableList<String>,
    send: PosViewModel.OfferSendProgress,
    isDesktop: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onClearResult: () -> Unit,
) {
    Panel("3. Send on WhatsApp") {
        OutlinedTextField(
            message,
            onValueChange = onMessage,
            label = { Text("Message") },
            minLines = 3,
            maxLines = 6,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list is cleared before adding, so pressing Select all twice leaves each customer
            // id in the list only once.
            OutlinedButton(onClick = { selected.clear(); selected.addAll(customers.map { it.id }) },
                shape = RoundedCornerShape(10.dp)) { Text("Select all") }
            OutlinedButton(onClick = { selected.clear() }, shape = RoundedCornerShape(10.dp)) { Text("Clear") }
            // The count shows how many ids are ticked against how many customers are listed.
            Text("${selected.size}/${customers.size}", fontSize = 12.sp, color = Color.Gray)
        }
        if (customers.isEmpty()) {
            Text(
                "No saved customers with a phone number yet. Add customers (F10 on the billing " +
                    "screen) and they appear here.",
                fontSize = 12.sp,
                color = Color.Gray,
            )
        }
        // The list is capped at 260 dp tall and scrolls inside the panel once it has more
        // customers than fit.
        Column(
            Modifier.heightIn(max = 260.dp)
                .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                .verticalScroll(rememberScrollState())
        ) {
            customers.forEach { c ->
                val checked = c.id in selected
                // Clicking the row and clicking its checkbox both toggle the same id in the shared
                // selection list.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { if (c.id in selected) selected.remove(c.id) else selected.add(c.id) }
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked, onCheckedChange = { if (it) selected.add(c.id) else selected.remove(c.id) })
                    Text(c.name.ifBlank { "Customer" }, modifier = Modifier.weight(1f), fontSize = 14.sp)
                    Text(c.phone, fontSize = 12.sp, color = Color.Gray)
                }
            }
        }

        // Only the isDesktop flag from the caller decides whether the bulk-send button or this
        // note is shown.
        if (!isDesktop) {
            // Bulk sending is only offered on the desktop app.
            Text(
                "Sending to many customers at once works on the PC app (Windows). On this device, " +
                    "save the picture and share it.",
                fontSize = 12.sp,
                color = Color(0xFFB45309),
            )
        } else {
            val busy = send.running
            // Sending is allowed only when no send is running and at least one customer is ticked.
            Button(
                onClick = onSend,
                enabled = !busy && selected.isNotEmpty(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    if (selected.isEmpty()) "Send on WhatsApp"
                    else "Send on WhatsApp to ${selected.size} customer(s)",
                )
            }
            Text(
                "WhatsApp Desktop must be open and logged in. RPOS pastes the picture and presses " +
                    "Enter for each customer, with a pause between them. Don't use the keyboard or " +
                    "mouse while it sends.",
                fontSize = 12.sp,
                color = Color(0xFFB45309),
            )
        }

        // The progress box appears while a send runs and stays after it finishes, until it is
        // dismissed.
        if (send.running || send.finished) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF0FDF4))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val line =
                    if (send.running) {
                        // This counts the customer currently being sent. For example, done 3 and
                        // failed 1 with a total of 10 shows "Sending 5 of 10".
                        val n = send.done + send.failed + 1
                        "Sending $n of ${send.total}: ${send.current}"
                    } else {
                        "Finished: ${send.done} sent, ${send.failed} failed"
                    }
                Text(line, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (send.running) {
                    // While a send runs the box offers Stop; after the send finishes it offers
                    // Dismiss, which calls onClearResult.
                    TextButton(onClick = onStop) { Text("Stop after this one") }
                } else {
                    TextButton(onClick = onClearResult) { Text("Dismiss") }
                }
            }
        }
    }
}

// --- Menu item picker ------------------------------------------------------------

/** Pick menu items: their names fill the offer's items, their total fills the was price. */
@Composable
private fun MenuItemPicker(
    model: PosViewModel,
    onDismiss: () -> Unit,
    onPicked: (names: List<String>, totalPrice: Double, photoPath: String?) -> Unit,
) {
    // The picker reads the menu from the view model state itself, so it shows the current menu
    // items.
    val uiState by model.uiState.collectAsState()
    // Ticks are kept by item id, in the order they were made, and live only while the dialog is
    // shown.
    val picked = remember { mutableStateListOf<String>() }
    var search by remember { mutableStateOf("") }
    // A blank search shows every item. The English name is matched ignoring case, and the Arabic
    // name by a plain contains check.
    val items =
        uiState.allMenuItems.filter { item ->
            search.isBlank() ||
                item.name.contains(search, ignoreCase = true) ||
                item.nameAr.contains(search)
        }
    // On confirm, the ticked ids are mapped back to menu items in tick order, skipping any id no
    // longer found. The names, the summed price and the first chosen item that has an image are
    // passed on. For example, ticking 2.500 and 1.000 gives a total of 3.500.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Choose items for the offer") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    search,
                    onValueChange = { search = it },
                    label = { Text("Search") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The item list is capped at 360 dp tall and scrolls inside the dialog.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    items.forEach { item ->
                        val checked = item.id in picked
                        // Clicking the row toggles the same id as the checkbox, so either click
                        // picks or unpicks the item.
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                if (item.id in picked) picked.remove(item.id) else picked.add(item.id)
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked, onCheckedChange = {
                                if (it) picked.add(item.id) else picked.remove(item.id)
                            })
                            Text(item.name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                            Text(fmt(item.price), fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val chosen = picked.mapNotNull { id -> uiState.allMenuItems.find { it.id == id } }
                    onPicked(
                        chosen.map { it.name }, chosen.sumOf { it.price },
                        chosen.firstNotNullOfOrNull { uiState.itemImages[it.id] },
                    )
                },
                enabled = picked.isNotEmpty(),
            ) { Text(if (picked.isEmpty()) "Add" else "Add ${picked.size} items") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Put a saved offer into the editor for editing. */
internal fun loadOffer(
    draftState: MutableState<Offer>,
    oldPrice: MutableState<String>,
    priceState: MutableState<String>,
    o: Offer,
) {
    // Replacing the whole draft also replaces its id, so a later save writes to the loaded offer.
    draftState.value = o
    // A zero price becomes empty text rather than "0.000", so the field shows blank. A zero offer
    // price also leaves saving disabled until one is typed.
    oldPrice.value = if (o.oldPrice > 0) fmt(o.oldPrice) else ""
    priceState.value = if (o.price > 0) fmt(o.price) else ""
}

/**
 * Save what is in the editor, with the default message when none was typed. Returns false
 * (after telling the owner) when there is no title or no price to save.
 */
internal fun saveCurrent(
    canSave: Boolean,
    viewModel: PosViewModel,
    active: Offer,
    uiState: PosUiState,
    draft: MutableState<Offer>,
): Boolean {
    // The snackbar explains why nothing was saved, and the draft is left as it was.
    if (!canSave) {
        viewModel.showSnackBar("Type the offer title and the offer price first.")
        return false
    }
    // Only the saved copy gets the default message filled in; the draft keeps whatever message was
    // typed.
    viewModel.saveOffer(
        active.copy(
            message =
                active.message.ifBlank {
                    // The default is built from the shop name and currency as they are right now,
                    // and from the active offer with its parsed price and badge.
                    defaultMessage(uiState.restaurantName, active, uiState.currencySymbol)
                }
        )
    )
    // The draft takes the parsed prices but keeps the typed badge and message, blank or
    // not. A blank message is therefore rebuilt from the current shop name and offer on every
    // save, and is never frozen into the draft.
    draft.value = active.copy(badge = draft.value.badge)
    // Callers get true only after the offer has been passed to the view model and the draft has
    // been updated.
    return true
}

/** Default message: the shop, the offer, its price, its validity and how to order. */
internal fun defaultMessage(shop: String, o: Offer, currency: String): String =
    buildString {
        // For shop "Cafe", title "Lunch", price 3.5 and currency "$", the result is "Cafe", then
        // "Lunch - $ 3.500", then the order line, each on its own line.
        append(shop).append('\n')
        append(o.title)
        // With a zero price, the title line carries no price at all.
        if (o.price > 0) append(" - ").append(currency).append(' ').append(fmt(o.price))
        // The validity line is added only when a validity date is typed; otherwise the order line
        // follows the title directly.
        if (o.validUntil.isNotBlank()) append('\n').append("Valid until ").append(o.validUntil)
        append('\n').append("Scan the QR code on the picture, or tap the link, to order.")
    }
