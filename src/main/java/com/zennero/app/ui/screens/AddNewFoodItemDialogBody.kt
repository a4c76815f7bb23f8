/*
 * Lays out the body of a dialog for adding a food item. Every field reads from and writes straight
 * into MutableState holders owned by the caller, so the caller keeps the values and reads them
 * when saving. This body only edits state. Picking a photo and saving go through the onPick and
 * onSubmit callbacks, and the caller supplies isTranslating, nameSuggestions and photoError.
 * Pressing Enter walks focus through the single-line fields in layout order, and Enter in the
 * description field calls onSubmit. The flags nameTypedSincePick, arFromPick and arTypedByUser
 * record whether the names were typed or came from a chosen suggestion.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider

import com.zennero.app.data.FirebaseManager
import com.zennero.app.model.Category
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary

/**
 * All form values come in as MutableState, so an edit made here or by the caller shows on the next
 * recomposition. The categories and nameSuggestions lists are only read and are drawn in the order
 * given. Nothing is validated here: prices and names are kept exactly as typed, and only the stock
 * fields filter their input.
 */
@Composable
internal fun AddNewFoodItemDialogBody(
    focusMgr: FocusManager,
    photo: ImageBitmap?,
    onPick: () -> Unit,
    photoUri: MutableState<String?>,
    dialogFieldColors: TextFieldColors,
    newItemName: MutableState<String>,
    newItemNameAr: MutableState<String>,
    nameTypedSincePick: MutableState<Boolean>,
    arFromPick: MutableState<Boolean>,
    arTypedByUser: MutableState<Boolean>,
    isTranslating: MutableState<Boolean>,
    selectedCategory: MutableState<Category>,
    isCatExpandedDialog: MutableState<Boolean>,
    categories: List<Category>,
    newItemPrice: MutableState<String>,
    newItemDesc: MutableState<String>,
    newItemIsVeg: MutableState<Boolean>,
    newItemIsChefSpecial: MutableState<Boolean>,
    newItemPriceSmall: MutableState<String>,
    newItemPriceMedium: MutableState<String>,
    newItemPriceLarge: MutableState<String>,
    nameSuggestions: List<FirebaseManager.SharedItemName>,
    newItemStockEnabled: MutableState<Boolean>,
    newItemStockText: MutableState<String>,
    newItemLowStockText: MutableState<String>,
    photoError: MutableState<String?>,
    onSubmit: () -> Unit
) {
    // Enter in a single-line field moves focus to the next field
    val nextOnEnter = Modifier.onPreviewKeyEvent { ev ->
        if (ev.key == Key.Enter && ev.type == KeyEventType.KeyDown) {
            // The key is handled in the preview pass, before the text field sees it. A single-line
            // field would otherwise just drop the Enter, and the user could not move to the next
            // field from the keyboard.
            focusMgr.moveFocus(FocusDirection.Next)
            // Returning true consumes the key down. Only KeyDown is matched, so one press moves
            // focus one step, not two.
            true
        } else false
    }
    // The whole body scrolls vertically, so it still fits when the dialog is shorter than the
    // form, for example with the stock fields shown.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // ── Photo + main fields, side by side ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Compact photo picker on the left; tap to pick.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // The 78 dp box is clipped before the background and border are drawn, so both
                // follow the rounded corners. The whole square is the tap target for onPick.
                Box(
                    modifier = Modifier
                        .size(78.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(PrimaryMaroon.copy(alpha = 0.08f))
                        .border(1.dp, PrimaryMaroon.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                        .clickable { onPick() },
                    contentAlignment = Alignment.Center
                ) {
                    // When a bitmap is present it replaces the placeholder. Crop fills the square
                    // and cuts off whatever overflows, so a non-square photo keeps its aspect
                    // ratio.
                    if (photo != null) {
                        Image(
                            bitmap = photo,
                            contentDescription = "Food Photo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The placeholder icon and label are shown only when photo is null.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Icon(Icons.Default.Fastfood, null, modifier = Modifier.size(26.dp), tint = PrimaryMaroon)
                            Text("Photo", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = PrimaryMaroon)
                        }
                    }
                }
                // Remove clears photoUri but does not touch the photo parameter. The preview goes
                // away only when the caller passes a null photo on a later recomposition. The link
                // appears only while a photo is shown.
                if (photo != null) Text("Remove", fontSize = 10.sp, color = Color.Red, modifier = Modifier.clickable { photoUri.value = null })
            }

            // Right column: Name + AR, then Category + Price
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This row holds the English and Arabic names side by side, each taking half the
                // width.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Typing the name sets nameTypedSincePick. If the Arabic text came from a
                    // picked suggestion (arFromPick), both arFromPick and arTypedByUser are
                    // cleared. The Arabic text then counts as neither picked nor typed, and the
                    // caller can treat it as free to replace.
                    OutlinedTextField(value = newItemName.value, onValueChange = {
                        newItemName.value = it; nameTypedSincePick.value = true
                        if (arFromPick.value) { arFromPick.value = false; arTypedByUser.value = false }
                    }, label = { Text("Item name") }, modifier = Modifier.weight(1f).then(nextOnEnter), singleLine = true, shape = RoundedCornerShape(10.dp), colors = dialogFieldColors)
                    // Arabic name is entered right-to-left
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        // Only this field is wrapped in right-to-left layout, so its label and
                        // text line up from the right. Its place in the row does not change. Any
                        // edit marks arTypedByUser, and the field stays editable while the label
                        // reads Translating.
                        OutlinedTextField(
                            value = newItemNameAr.value,
                            onValueChange = { newItemNameAr.value = it; arTypedByUser.value = true },
                            label = { Text(if (isTranslating.value) "Translating…" else "Arabic name") },
                            modifier = Modifier.weight(1f).then(nextOnEnter),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = dialogFieldColors
                        )
                    }
                }
                // This row holds the category picker and the base price.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The Box anchors the DropdownMenu under the category field, so the menu opens
                    // at this field and not at the row.
                    Box(modifier = Modifier.weight(1f)) {
                        // The field is read-only and only shows selectedCategory's name. Opening
                        // the menu is done by tapping the field or its arrow icon, and both set
                        // isCatExpandedDialog to true.
                        OutlinedTextField(
                            value = selectedCategory.value.name,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Category") },
                            trailingIcon = {
                                Icon(Icons.Default.ArrowDropDown, contentDescription = null, modifier = Modifier.clickable { isCatExpandedDialog.value = true })
                            },
                            modifier = Modifier.fillMaxWidth().clickable { isCatExpandedDialog.value = true }.then(nextOnEnter),
                            shape = RoundedCornerShape(10.dp),
                            colors = dialogFieldColors
                        )
                        // The menu stays open only while isCatExpandedDialog is true. Dismissing
                        // it by tapping outside resets the flag.
                        DropdownMenu(expanded = isCatExpandedDialog.value, onDismissRequest = { isCatExpandedDialog.value = false }) {
                            // Choosing a category stores it and closes the menu in one step. If
                            // the list is empty the menu opens with no items and selectedCategory
                            // keeps its value.
                            categories.forEach { cat -> DropdownMenuItem(text = { Text(cat.name) }, onClick = { selectedCategory.value = cat; isCatExpandedDialog.value = false }) }
                        }
                    }
                    // The number keyboard is only a hint. The text is stored unfiltered, so
                    // letters or several dots can still reach newItemPrice.
                    OutlinedTextField(value = newItemPrice.value, onValueChange = { newItemPrice.value = it }, label = { Text("Price") }, modifier = Modifier.weight(1f).then(nextOnEnter), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(10.dp), colors = dialogFieldColors)
                }
            }
        }

        // Name suggestions; shown only when there are matches
        if (nameSuggestions.isNotEmpty()) {
            // The suggestions card is drawn only while the caller's list is non-empty. The card
            // appears and disappears as the caller updates nameSuggestions.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = CardSurface),
                border = androidx.compose.foundation.BorderStroke(1.dp, BorderLight)
            ) {
                // Each suggestion is a DropdownMenuItem used as a plain row inside the card, not
                // inside a menu. Choosing one copies its name into the name field and resets
                // nameTypedSincePick to false, so the name counts as picked until the next
                // keystroke.
                nameSuggestions.forEach { s ->
                    DropdownMenuItem(
                        text = { Text(s.name, fontWeight = FontWeight.Medium, fontSize = 12.sp) },
                        onClick = { newItemName.value = s.name; nameTypedSincePick.value = false }
                    )
                }
            }
        }

        // Optional size prices: leave blank for a one-price item
        Text("Sizes (optional): leave blank if the item has one price", fontSize = 11.sp, color = TextSecondary)
        // These are three size prices of equal width. Blank means the item has only the base
        // price.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Triple holds a label, the current text and a setter, which are destructured
            // below so one field definition serves all three sizes. The values are read at
            // composition, so the list is rebuilt on each recomposition with fresh text.
            listOf(
                Triple("Small", newItemPriceSmall.value, { v: String -> newItemPriceSmall.value = v }),
                Triple("Medium", newItemPriceMedium.value, { v: String -> newItemPriceMedium.value = v }),
                Triple("Large", newItemPriceLarge.value, { v: String -> newItemPriceLarge.value = v })
            ).forEach { (lbl, value, onChange) ->
                OutlinedTextField(value = value, onValueChange = onChange, label = { Text(lbl) }, modifier = Modifier.weight(1f).then(nextOnEnter), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(10.dp), colors = dialogFieldColors)
            }
        }

        // Stock toggle + quantity (optional)
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CardSurface)
                .border(1.dp, if (newItemStockEnabled.value) Color(0xFF2563EB) else BorderLight, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The toggle area takes weight 1.2, so when stock counting is off it fills the row
            // alone. Tapping anywhere in it flips the flag, just as the Switch does.
            Row(
                modifier = Modifier.weight(1.2f).clickable { newItemStockEnabled.value = !newItemStockEnabled.value },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The switch's on colors match the outer row's border color, so the on state shows
                // on both.
                Switch(checked = newItemStockEnabled.value, onCheckedChange = { newItemStockEnabled.value = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF2563EB), checkedBorderColor = Color(0xFF2563EB)))
                Column {
                    Text("Count stock", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text("Each sale takes it off; warns when low", fontSize = 10.sp, color = TextSecondary)
                }
            }
            // Turning stock off only hides these fields. The typed counts stay in newItemStockText
            // and newItemLowStockText and come back when the switch is turned on again.
            if (newItemStockEnabled.value) {
                // Input keeps only digits and at most six of them. For example, pasting
                // "12a345678" stores "123456", so the largest count is 999999. An empty string is
                // allowed.
                OutlinedTextField(
                    value = newItemStockText.value,
                    onValueChange = { newItemStockText.value = it.filter { c -> c.isDigit() }.take(6) },
                    label = { Text("In stock") },
                    modifier = Modifier.weight(1f).then(nextOnEnter),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = dialogFieldColors
                )
                // The warning threshold uses the same digit filter and six-character cap as the
                // stock count. Nothing here checks it against the stock value.
                OutlinedTextField(
                    value = newItemLowStockText.value,
                    onValueChange = { newItemLowStockText.value = it.filter { c -> c.isDigit() }.take(6) },
                    label = { Text("Warn at") },
                    modifier = Modifier.weight(1f).then(nextOnEnter),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = dialogFieldColors
                )
            }
        }

        // Description + flags on one row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The description field is the last field in the form. Instead of moving focus, Enter
            // here calls onSubmit and consumes the key, so the field gets no newline.
            OutlinedTextField(
                value = newItemDesc.value,
                onValueChange = { newItemDesc.value = it },
                label = { Text("Description") },
                // Enter on the description saves the item
                modifier = Modifier.weight(1.6f).onPreviewKeyEvent { ev ->
                    if (ev.key == Key.Enter && ev.type == KeyEventType.KeyDown) {
                        // onSubmit runs on KeyDown only, so one press submits once. Any checks
                        // before saving happen in the caller.
                        onSubmit()
                        true
                    } else false
                },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = dialogFieldColors
            )
            // The Veg flag is a tappable tile. A tap anywhere toggles newItemIsVeg, and the border
            // takes the switch's on color while the flag is set.
            Row(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(CardSurface)
                    .border(1.dp, if (newItemIsVeg.value) Color(0xFF22C55E) else BorderLight, RoundedCornerShape(10.dp))
                    .clickable { newItemIsVeg.value = !newItemIsVeg.value }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This is the label for the veg tile. SpaceBetween pushes the switch to the tile's
                // far edge.
                Text("Veg", fontWeight = FontWeight.Medium, fontSize = 12.sp)
                // The switch and the tile's click both write the same state, so they never
                // disagree.
                Switch(checked = newItemIsVeg.value, onCheckedChange = { newItemIsVeg.value = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF22C55E), checkedBorderColor = Color(0xFF22C55E)))
            }
            // The Chef Special tile works like the Veg tile. Its border and switch track use
            // PrimaryMaroon while newItemIsChefSpecial is true.
            Row(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(CardSurface)
                    .border(1.dp, if (newItemIsChefSpecial.value) PrimaryMaroon else BorderLight, RoundedCornerShape(10.dp))
                    .clickable { newItemIsChefSpecial.value = !newItemIsChefSpecial.value }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // This is the short label for the chef special tile.
                Text("Chef", fontWeight = FontWeight.Medium, fontSize = 12.sp)
                // The switch mirrors the tile's state and uses PrimaryMaroon for its track and
                // border when on.
                Switch(checked = newItemIsChefSpecial.value, onCheckedChange = { newItemIsChefSpecial.value = it }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = PrimaryMaroon, checkedBorderColor = PrimaryMaroon))
            }
        }

        // Error
        if (photoError.value != null) {
            // The caller's error message shows at the bottom of the form while photoError is
            // non-null. Setting it back to null hides it.
            Text(photoError.value!!, color = Color(0xFFDC2626), fontSize = 11.sp)
        }
    }
}
