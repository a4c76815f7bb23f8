/*
 * Two lookup tables turn string keys into Compose Material icons, and for food cards into a
 * background color paired with an icon. Each is a `when` over exact, case-sensitive strings with a
 * default branch, so any unmatched key still gets a usable result. They share no state and can be
 * called in any order.
 */
package com.zennero.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Icecream
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.LocalPizza
import androidx.compose.material.icons.filled.RiceBowl
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zennero.app.ui.theme.CatBrown
import com.zennero.app.ui.theme.CatCyan
import com.zennero.app.ui.theme.CatGreen
import com.zennero.app.ui.theme.CatPink
import com.zennero.app.ui.theme.CatPurple
import com.zennero.app.ui.theme.CatRed
import com.zennero.app.ui.theme.CatYellow
import com.zennero.app.ui.theme.PrimaryMaroon

// Maps a category icon name to its icon; unknown names fall back to the fast food icon.
internal fun getCategoryIcon(iconName: String): ImageVector {
    // Matching is exact, so "localpizza" falls to the Fastfood default. "KebabDining" also uses
    // Fastfood, so it looks the same as an unknown name.
    return when (iconName) {
        "SoupKitchen" -> Icons.Default.SoupKitchen
        "RiceBowl" -> Icons.Default.RiceBowl
        "LocalPizza" -> Icons.Default.LocalPizza
        "Icecream" -> Icons.Default.Icecream
        "KebabDining" -> Icons.Default.Fastfood
        "Fastfood" -> Icons.Default.Fastfood
        "LocalBar" -> Icons.Default.LocalBar
        else -> Icons.Default.Fastfood
    }
}

// Maps a food image category to the card's background color and icon.
private fun getFoodCardVisuals(imageCategory: String): Pair<Color, ImageVector> {
    // Keys are lowercase, so "Burger" gets PrimaryMaroon with Fastfood. "grill" shares burger's
    // icon, and only its CatRed color sets it apart.
    return when (imageCategory) {
        "burger" -> CatYellow to Icons.Default.Fastfood
        "rice" -> CatBrown to Icons.Default.RiceBowl
        "drink" -> CatPurple to Icons.Default.LocalBar
        "grill" -> CatRed to Icons.Default.Fastfood
        "pizza" -> CatCyan to Icons.Default.LocalPizza
        "dessert" -> CatPink to Icons.Default.Icecream
        "appetizer" -> CatGreen to Icons.Default.SoupKitchen
        else -> PrimaryMaroon to Icons.Default.Fastfood
    }
}
