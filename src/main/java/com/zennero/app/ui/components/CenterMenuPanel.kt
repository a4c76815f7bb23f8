package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.maroonMid
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft

internal val CategoryTabColors = listOf(
    Color(0xFF4F46E5), Color(0xFFF97316), Color(0xFF10B981), Color(0xFFE11D48),
    Color(0xFF0EA5E9), Color(0xFF7C3AED), Color(0xFFD97706), Color(0xFF0D9488),
    Color(0xFFDB2777), Color(0xFF65A30D)
)

@Composable
fun CenterMenuPanel(
    categories: List<Category>,
    selectedCategoryId: String?,
    menuItems: List<MenuItem>,
    searchQuery: String,
    selectedFilter: FoodFilter,
    onCategorySelect: (String) -> Unit,
    onFilterSelect: (FoodFilter) -> Unit,
    onSearchChange: (String) -> Unit,
    onItemAddToCart: (MenuItem) -> Unit,
    modifier: Modifier = Modifier,
    currentLanguage: String = "English",
    itemImages: Map<String, String> = emptyMap(),
    searchFocus: FocusRequester? = null,
    onSearchFocusChanged: (Boolean) -> Unit = {},
    onSearchKey: (KeyEvent) -> Boolean = { false },
    itemDiscounts: Map<String, Double> = emptyMap()
) {
    // Item waiting for a size choice before it is added to the cart.
    var sizePickerItem by remember { mutableStateOf<MenuItem?>(null) }
    // The dialog stays up while sizePickerItem is non-null. Both picking and dismissing clear it,
    // so it closes after exactly one outcome.
    sizePickerItem?.let { item ->
        SizePickerDialog(
            menuItem = item,
            currentLanguage = currentLanguage,
            onPick = { sizeLabel, sizePrice ->
                onItemAddToCart(item.forSize(sizeLabel, sizePrice))
                sizePickerItem = null
            },
            onDismiss = { sizePickerItem = null }
        )
    }

    /**
     * Single branching helper for "user wants to add [item]". If the item has
     * size options, the size picker is shown so the cashier can pick the
     * variant; otherwise the item is added directly. Used by mouse click and
     * keyboard Enter so behavior stays consistent.
     */
    fun addItem(item: MenuItem) {
        if (item.sizeOptions.isNotEmpty()) {
            sizePickerItem = item
        } else {
            onItemAddToCart(item)
        }
    }

    // Local field value, so the cursor and selection survive recompositions
    // while `searchQuery` stays the source of the text.
    var localSearchText by remember {
        mutableStateOf(TextFieldValue(searchQuery))
    }

    // Keep cursor position stable if text is modified by local typing input or external state changes.
    // Reset text selection to match new length when external state changes.
    val actualValue =
        if (localSearchText.text != searchQuery) {
            // When the text comes from outside (for example a clear to ""), the cursor goes to the
            // end of it, so a query "ab" gets selection 2..2. localSearchText is left as it was,
            // so this branch keeps applying until the next onValueChange.
            TextFieldValue(text = searchQuery, selection = TextRange(searchQuery.length))
        } else {
            localSearchText
        }

    // Keyboard/scanner navigation: index into menuItems for the highlighted card
    // under the cursor. Driven by arrow keys (handled in the search field's onPreviewKeyEvent)
    // and consumed by FoodItemCard via `highlighted`. Reset to 0 whenever the query
    // changes so a fresh search always starts at the top match.
    val gridState = rememberLazyGridState()
    // The state is keyed on searchQuery, so any query change, including the clears from Enter,
    // Escape or the clear button, starts again at index 0.
    var highlightedIndex by remember(searchQuery) { mutableStateOf(0) }
    // Scroll the highlighted card into view whenever it changes (including
    // resets after a new search) so arrow-key navigation stays visible.
    val highlightedId = if (searchQuery.isNotBlank()) menuItems.getOrNull(highlightedIndex)?.id else null
    LaunchedEffect(highlightedId) {
        // The index is checked again because menuItems may have shrunk since the id was read. A
        // blank query gives a null id, so no scroll happens.
        if (highlightedId != null && highlightedIndex in menuItems.indices) {
            gridState.animateScrollToItem(highlightedIndex)
        }
    }

    val screenInfo = LocalScreenInfo.current

    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(cardSurface)
            .padding(12.dp)
    ) {
        // Top header: Title, Filters Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any language other than Arabic or Bengali falls back to English.
            val titleText = when (currentLanguage) {
                "Arabic" -> "قائمة الطعام والطلبات"
                "Bengali" -> "মেনু ও অর্ডার এন্ট্রি"
                else -> "Menu & Order Entry"
            }
            // A non-filling weight lets the title shrink and ellipsize on one line, so the filter
            // dropdown keeps its full width. Narrow screens get the smaller titleLarge style.
            Text(
                text = titleText,
                style = if (screenInfo.isNarrow) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Filter dropdown
            FilterDropdownMenu(
                filter = selectedFilter,
                onFilterSelect = onFilterSelect
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Search field
        // Keyboard bindings:
        //   - DOWN / UP / LEFT / RIGHT : move highlight cursor over the menu grid
        //   - ENTER / NUMPAD_ENTER : add highlighted item to cart and stay in search
        //   - ESC : clear search and reset highlight
        OutlinedTextField(
            value = actualValue,
            onValueChange = { updated ->
                localSearchText = updated
                if (updated.text != searchQuery) {
                    // Only text changes are forwarded. Cursor or selection moves alone do not call
                    // onSearchChange, so they never reset the highlight through the
                    // remember(searchQuery) key.
                    onSearchChange(updated.text)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .let { if (searchFocus != null) it.focusRequester(searchFocus) else it }
                .onFocusChanged { onSearchFocusChanged(it.isFocused) }
                .onPreviewKeyEvent { event ->
                    // External scanner / global key intercept first.
                    if (onSearchKey(event)) return@onPreviewKeyEvent true
                    // Only KeyDown is handled, so one press moves the highlight once rather than
                    // once on down and again on up. Other event types fall through to the field.
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        // The highlight moves by one grid row and is clamped to the last index.
                        // Returning false on an empty list leaves the key to the text field.
                        Key.DirectionDown -> {
                            if (menuItems.isNotEmpty()) {
                                // Advance by 1 row of the adaptive grid for natural 2D nav.
                                highlightedIndex = (highlightedIndex + gridColumns(gridState))
                                    .coerceAtMost(menuItems.size - 1)
                                true
                            } else false
                        }
                        Key.DirectionUp -> {
                            if (menuItems.isNotEmpty()) {
                                // The highlight moves up one grid row and is clamped at the
                                // first item.
                                highlightedIndex = (highlightedIndex - gridColumns(gridState)).coerceAtLeast(0)
                                true
                            } else false
                        }
                        Key.DirectionLeft -> {
                            if (menuItems.isNotEmpty()) {
                                // While items exist, Left and Right are consumed here, so they do
                                // not move the text cursor in the field.
                                highlightedIndex = (highlightedIndex - 1).coerceAtLeast(0)
                                true
                            } else false
                        }
                        Key.DirectionRight -> {
                            if (menuItems.isEmpty()) false else {
                                highlightedIndex = (highlightedIndex + 1).coerceAtMost(menuItems.size - 1)
                                true
                            }
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            // This branch is only reached when highlightedIndex has no item in the
                            // list. addItem may open the size picker instead of adding, and the
                            // query is cleared either way.
                            val item = if (searchQuery.isNotBlank()) menuItems.getOrNull(highlightedIndex) else null
                            if (item != null) {
                                addItem(item)
                                // Clear search for next scan.
                                onSearchChange("")
                                // Reset explicitly even though the query change also resets it,
                                // because when the query was already empty the remember key does
                                // not change and the index would otherwise stay where it was.
                                highlightedIndex = 0
                                true
                            } else {
                                // No highlighted item: if the query exactly matches a SKU, auto-add it.
                                val skuMatch = menuItems.find {
                                    // Matches on id, or on the name ignoring case.
                                    // find returns the first match in list order, so duplicates
                                    // resolve to the earliest item.
                                    it.id == searchQuery || it.name.equals(searchQuery, ignoreCase = true)
                                }
                                if (skuMatch != null) {
                                    addItem(skuMatch)
                                    onSearchChange("")
                                    true
                                } else false
                            }
                        }
                        // Escape is consumed only when there is text to clear. Otherwise it
                        // propagates to outer handlers.
                        Key.Escape -> {
                            if (searchQuery.isNotEmpty()) {
                                onSearchChange("")
                                highlightedIndex = 0
                                true
                            } else false
                        }
                        else -> false
                    }
                },
            placeholder = {
                val placeholderText = when (currentLanguage) {
                    "Arabic" -> "بحث عن الوجبات..."
                    "Bengali" -> "খাবারের নাম দিয়ে খুঁজুন..."
                    else -> "Search food item or code..."
                }
                Text(text = placeholderText, fontSize = 13.sp)
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null
                )
            },
            trailingIcon = {
                if (searchQuery.isNotEmpty()) {
                    // This only clears the query. The highlight returns to 0 through the
                    // remember(searchQuery) key.
                    IconButton(onClick = {
                        onSearchChange("")
                    }) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = "Clear",
                            tint = maroonMid
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = primaryMaroon,
                unfocusedBorderColor = Color(0xFFCBD5E1),
                focusedContainerColor = surfaceSoft,
                unfocusedContainerColor = surfaceSoft
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Categories Row (clickable tabs)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys are category ids, and Compose requires keys to be unique within the list, so
            // duplicate ids are not allowed here.
            items(categories.size, key = { categories[it].id }) { index ->
                val category = categories[index]
                val isSelected = category.id == selectedCategoryId
                
                // The colour follows the tab's position, not the category, and cycles through 10
                // entries. Index 12 takes entry 2. Reordering categories changes their colours.
                CategoryBadgeTab(
                    category = category,
                    index = index,
                    selected = isSelected,
                    language = currentLanguage,
                    onClick = { onCategorySelect(category.id) }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Display List of Filtered Menu Items (adaptive grid)
        if (menuItems.isEmpty()) {
            // The grid is not composed while the list is empty. The key handlers also return false
            // in that case.
            Box(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "No food items found matching criteria.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.Gray
                )
            }
        } else {
            LazyVerticalGrid(
                modifier = Modifier.fillMaxSize(),
                columns = GridCells.Adaptive(minSize = 150.dp),
                state = gridState,
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Item ids serve both as lazy keys, which must be unique, and as the highlight
                // identity compared with highlightedId.
                items(menuItems.size, key = { menuItems[it].id }) { index ->
                    val item = menuItems[index]
                    // The item's photo, if one is saved under its id, replaces the category icon.
                    FoodItemCard(
                        menuItem = item,
                        currentLanguage = currentLanguage,
                        // Items with size options open the size picker
                        // before being added to the cart.
                        onAddClick = { addItem(item) },
                        logoUrl = itemImages[item.id],
                        highlighted = item.id == highlightedId,
                        discountPercent = itemDiscounts[item.id]
                    )
                }
            }
        }
    }
}

// Number of columns currently laid out by the grid, taken from the visible items.
private fun gridColumns(state: LazyGridState): Int =
    (state.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 4) + 1
