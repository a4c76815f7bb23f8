/*
 * Renders one menu item as a tappable card in which a tap anywhere calls onAddClick, while the
 * optional delete and out-of-stock callbacks add their own controls only when they are passed.
 * FoodItemCard first chooses the display name by language, then draws a header holding either the
 * logo bitmap or an icon and tint that getFoodCardVisuals looks up from the item's imageCategory.
 * Discount, VEG and CHEF badges sit over the header. Below it come the name, an Arabic subtitle,
 * the price after any discount and, for stock-tracked items, a colored stock label. The card keeps
 * no state of its own; everything is derived from its parameters each time it recomposes.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesomeMosaic
import androidx.compose.material.icons.filled.BakeryDining
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Egg
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LunchDining
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.RiceBowl
import androidx.compose.material.icons.filled.SetMeal
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.catGreen
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.screens.pctText
import com.zennero.app.ui.theme.textSecondary

import java.util.Locale

/**
 * With highlighted set, the card's elevation rises from 2 to 6 dp and it gains a 3 dp maroon
 * border. A null discountPercent means no badge and the full price. Each nullable callback hides
 * its control when it is null.
 */
@Composable
fun FoodItemCard(
    menuItem: MenuItem,
    currentLanguage: String,
    onAddClick: () -> Unit,
    logoUrl: String? = null,
    highlighted: Boolean = false,
    onDeleteClick: (() -> Unit)? = null,
    onNotifyOutOfStock: (() -> Unit)? = null,
    discountPercent: Double? = null
) {
    // When this yields null, the header falls back to the category icon and also shrinks from 100
    // to 76 dp.
    val logoBitmap = rememberLogoBitmap(logoUrl)
    // Any category that getFoodCardVisuals does not list gets its grey default tint and the
    // generic Restaurant icon.
    val (accentColor, itemIcon) = getFoodCardVisuals(menuItem.imageCategory)
    // nameAr is used only in Arabic mode and only if it has non-whitespace text. Otherwise
    // Localization.getItemName resolves the English name, so an item with a blank nameAr still
    // gets that lookup in Arabic mode.
    val localizedItemName = if (currentLanguage == "Arabic" && menuItem.nameAr.isNotBlank()) {
        menuItem.nameAr
    } else {
        Localization.getItemName(menuItem.name, currentLanguage)
    }
    // canFocus = false keeps the card out of keyboard and directional focus traversal, while touch
    // clicks still reach onAddClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .focusProperties { canFocus = false }
            .clickable { onAddClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = if (highlighted) 6.dp else 2.dp),
        border = if (highlighted) BorderStroke(3.dp, primaryMaroon) else null
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // clip comes before background so the translucent accent tint follows the rounded
            // corners. At alpha 0.15 the accent shows only as a pale wash behind the icon.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (logoBitmap != null) 100.dp else 76.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(accentColor.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                if (logoBitmap != null) {
                    // Crop fills the whole header and trims the edges of logos whose aspect ratio
                    // differs from the box.
                    Image(
                        bitmap = logoBitmap,
                        contentDescription = localizedItemName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(imageVector = itemIcon, contentDescription = localizedItemName, modifier = Modifier.size(36.dp), tint = accentColor)
                }
                // This is a nested clickable, so a tap on the circle goes to onDeleteClick instead
                // of also adding the item through the card's own clickable.
                if (onDeleteClick != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.92f))
                            .clickable { onDeleteClick() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The red icon on a near-opaque white circle keeps the delete control
                        // readable over both logos and pale tints.
                        Icon(
                            imageVector = Icons.Default.DeleteOutline,
                            contentDescription = "Delete",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFFDC2626)
                        )
                    }
                }
                // The badges line up left to right in the order discount, VEG, CHEF, spaced 2 dp
                // apart in the top-right corner. Any combination of them can appear, including
                // none.
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // The badge reads as a minus, then pctText's rendering of the percent, then a
                    // percent sign.
                    if (discountPercent != null) Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFDC2626)).padding(horizontal = 4.dp, vertical = 1.dp)) { Text("-${pctText(discountPercent)}%", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                    if (menuItem.isVeg) Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(catGreen).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) { Text("VEG", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                    if (menuItem.isChefSpecial) Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(primaryMaroon).padding(horizontal = 4.dp, vertical = 1.dp), contentAlignment = Alignment.TopStart) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Star, null, modifier = Modifier.size(8.dp), tint = Color.Yellow); Spacer(modifier = Modifier.width(2.dp)); Text("CHEF", color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(localizedItemName, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The Arabic subtitle appears only when the title is not already Arabic. In Arabic
            // mode with a non-blank nameAr, the title above already shows nameAr, so it is not
            // repeated.
            if (menuItem.nameAr.isNotBlank() && !(currentLanguage == "Arabic")) androidx.compose.material3.Text(menuItem.nameAr, color = textSecondary, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(modifier = Modifier.height(2.dp))
            // Sized items show their cheapest option, for example sizes priced 1.2 and 1.8 give
            // "From OMR 1.200". The isNotEmpty check is required because minOf throws on an empty
            // list. Three decimals match the rial's 1000 baisa. Locale.ENGLISH keeps Western
            // digits and a '.' separator whatever the device locale.
            // An item on discount shows its price after the discount, as the bill charges it.
            val off = { p: Double -> if (discountPercent != null) ItemDiscount.priceAfter(p, discountPercent) else p }
            // Each sizeOptions entry carries its price in second. The discount is applied to the
            // single minimum, not to every size.
            val priceText = if (menuItem.sizeOptions.isNotEmpty()) "From OMR ${"%.3f".format(Locale.ENGLISH, off(menuItem.sizeOptions.minOf { it.second }))}" else "OMR ${"%.3f".format(Locale.ENGLISH, off(menuItem.price))}"
            Text(priceText, color = primaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            if (menuItem.trackStock) {
                Spacer(modifier = Modifier.height(3.dp))

                // The checks run in order, and stock <= 0 comes first. An empty item therefore
                // always gets the red pair even if isLowStock would also hold. Only stock above
                // zero can fall into the amber or green tiers.
                val (bg, fg) = when {
                    menuItem.stock <= 0 -> Color(0xFFFEE2E2) to Color(0xFF991B1B)
                    menuItem.isLowStock() -> Color(0xFFFEF3C7) to Color(0xFF92400E)
                    else -> Color(0xFFDCFCE7) to Color(0xFF166534)
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(bg)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Negative stock also reads "Out of stock". For example, stock -2 shows that
                    // text rather than "Stock -2". A stock of 5 shows "Stock 5" in whichever color
                    // the tier check above chose.
                    Text(
                        text = if (menuItem.stock <= 0) "Out of stock" else "Stock ${menuItem.stock}",
                        color = fg, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
            // Inventory cards offer telling the owner that the item ran out.
            if (onNotifyOutOfStock != null) {
                // Like the delete button, this text has its own clickable, so tapping it calls
                // only onNotifyOutOfStock and not onAddClick.
                Spacer(modifier = Modifier.height(3.dp))
                Text("Notify out of stock", color = Color(0xFF991B1B), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { onNotifyOutOfStock() })
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, so "Burger" falls through to the grey default. Several
 * categories share a pair: for example, "factorat" draws exactly like "biriyani", "thali" like
 * "mutton", and "vegetarian" like "salad".
 */
private fun getFoodCardVisuals(imageCategory: String): Pair<Color, ImageVector> = when (imageCategory) {
    "biriyani" -> Color(0xFFB5451B) to Icons.Default.SoupKitchen
    "burger" -> Color(0xFF8B5E3C) to Icons.Default.Fastfood
    "shawarma" -> Color(0xFFC0392B) to Icons.Default.LunchDining
    "fried-chicken" -> Color(0xFFD68910) to Icons.Default.Egg
    "noodles" -> Color(0xFF8E4A9B) to Icons.Default.AutoAwesomeMosaic
    "salad" -> Color(0xFF4CAF50) to Icons.Default.Grass
    "soup" -> Color(0xFF9C6B30) to Icons.Default.SoupKitchen
    "mutton" -> Color(0xFF8B2020) to Icons.Default.SetMeal
    "fish" -> Color(0xFF1A5276) to Icons.Default.SetMeal
    "egg" -> Color(0xFFF1C40F) to Icons.Default.Egg
    "drinks" -> Color(0xFF2471A3) to Icons.Default.LocalBar
    "sweet" -> Color(0xFFC0618A) to Icons.Default.Cake
    "kids" -> Color(0xFF1565C0) to Icons.Default.ChildCare
    "bread" -> Color(0xFFB5744E) to Icons.Default.BakeryDining
    "side" -> Color(0xFF6B9E4A) to Icons.Default.RestaurantMenu
    "factorat" -> Color(0xFFB5451B) to Icons.Default.SoupKitchen
    "paratha" -> Color(0xFF8B5E3C) to Icons.Default.Fastfood
    "kabab" -> Color(0xFFC0392B) to Icons.Default.LunchDining
    "thali" -> Color(0xFF8B2020) to Icons.Default.SetMeal
    "vegetarian" -> Color(0xFF4CAF50) to Icons.Default.Grass
    "dal" -> Color(0xFFD68910) to Icons.Default.Egg
    "main" -> Color(0xFF8E4A9B) to Icons.Default.RestaurantMenu
    "rice" -> Color(0xFF9C6B30) to Icons.Default.RiceBowl
    "snack" -> Color(0xFF1A5276) to Icons.Default.Fastfood
    else -> Color(0xFF78909C) to Icons.Default.Restaurant
}
