/*
 * Holds fixed in-memory sample data for the app: eight categories, fifteen menu items, twelve
 * tables, one staff profile and three empty order lists. Everything is built once, when the object
 * is first accessed, and exposed as read-only List references. Menu items point to their category
 * only through the category id string. Renaming an id in categories therefore needs the same
 * change in every menu item that uses it.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.StaffProfile
import com.zennero.app.model.TableStatus

object MockData {
    /**
     * No menu item below uses the first id, cat_all. Every other id here is used by at least one
     * menu item.
     */
    val categories = listOf(
        Category("cat_all", "All Items", "Restaurant", 0xFF1E293B),
        Category("cat_app", "Appetizers", "SoupKitchen", 0xFF10B981),
        Category("cat_grill", "Grills & Kebabs", "KebabDining", 0xFFEF4444),
        Category("cat_rice", "Rice & Biryani", "RiceBowl", 0xFFD97706),
        Category("cat_wraps", "Wraps & Burgers", "Fastfood", 0xFFEAB308),
        Category("cat_drinks", "Drinks & Juices", "LocalBar", 0xFF8B5CF6),
        Category("cat_desserts", "Desserts", "Icecream", 0xFFEC4899),
        Category("cat_pizza", "Pizza & Pasta", "LocalPizza", 0xFF06B6D4)
    )

    /**
     * Item ids run from m1 to m15 with no gaps. Each third argument is one of the category ids
     * above, giving these counts: rice 2, appetizers 3, grill 2, wraps 2, drinks 2, desserts 2 and
     * pizza 2, which add up to 15.
     */
    val menuItems = listOf(
        MenuItem("m1", "Chicken Mandi", "cat_rice", 7.50, false, true, "Aromatic basmati rice cooked with whole spices and tender chicken quarter.", "rice"),
        MenuItem("m2", "Mutton Mandi", "cat_rice", 9.50, false, true, "Traditional Omani mutton served over fragrant spiced mandi rice.", "rice"),
        MenuItem("m3", "Fattoush Salad", "cat_app", 2.50, true, false, "Fresh levantine salad with crisp greens, sumac, and toasted pita chips.", "appetizer"),
        MenuItem("m4", "Hummus with Pita", "cat_app", 1.80, true, false, "Smooth chickpeas dip topped with extra virgin olive oil.", "appetizer"),
        MenuItem("m5", "Samboosa Cheese (4 pcs)", "cat_app", 1.30, true, false, "Crispy golden fried pastry triangles stuffed with melted cheese.", "appetizer"),
        MenuItem("m6", "Mixed Grill Platter", "cat_grill", 8.50, false, true, "Chicken tikka, lamb kebab, and shish taouk served with garlic sauce.", "grill"),
        MenuItem("m7", "Chicken Tikka Grill", "cat_grill", 4.20, false, false, "Juicy charcoal grilled chicken pieces marinated in yogurt and spices.", "grill"),
        MenuItem("m8", "Crispy Chicken Wrap", "cat_wraps", 2.20, false, false, "Crispy chicken tenders with lettuce, pickles, and garlic mayo roll.", "burger"),
        MenuItem("m9", "Falafel Roll", "cat_wraps", 1.50, true, false, "Authentic falafel patties with tahini sauce and pickles wrapped in khubz.", "burger"),
        MenuItem("m10", "Fresh Mint Lemonade", "cat_drinks", 1.20, true, false, "Chilled refreshing crushed ice mint and lemon juice blend.", "drink"),
        MenuItem("m11", "Avocado Smoothie", "cat_drinks", 1.80, true, false, "Rich creamy avocado smoothie topped with honey and nuts.", "drink"),
        MenuItem("m12", "Kunafa with Cream", "cat_desserts", 3.20, true, true, "Crispy spun pastry layered with sweet cheese and thick cream syrup.", "dessert"),
        MenuItem("m13", "Um Ali Dessert", "cat_desserts", 2.80, true, false, "Warm Egyptian bread pudding with puff pastry, milk, raisins and nuts.", "dessert"),
        MenuItem("m14", "Margherita Pizza", "cat_pizza", 3.50, true, false, "Classic woodfired style pizza with rich tomato sauce and fresh mozzarella.", "pizza"),
        MenuItem("m15", "BBQ Chicken Pizza", "cat_pizza", 4.80, false, false, "Grilled chicken chunks, red onions, mozzarella and smoky BBQ drizzle.", "pizza")
    )

    /**
     * There are twelve tables, t1 to t12. In each one the second argument and the label repeat the
     * number in the id, so t7 has 7 and "Table 7". Every table starts with status AVAILABLE.
     */
    val sampleTables = listOf(
        RestaurantTable("t1", 1, "Table 1", 4, TableStatus.AVAILABLE),
        RestaurantTable("t2", 2, "Table 2", 2, TableStatus.AVAILABLE),
        RestaurantTable("t3", 3, "Table 3", 6, TableStatus.AVAILABLE),
        RestaurantTable("t4", 4, "Table 4", 4, TableStatus.AVAILABLE),
        RestaurantTable("t5", 5, "Table 5", 4, TableStatus.AVAILABLE),
        RestaurantTable("t6", 6, "Table 6", 8, TableStatus.AVAILABLE),
        RestaurantTable("t7", 7, "Table 7", 2, TableStatus.AVAILABLE),
        RestaurantTable("t8", 8, "Table 8", 4, TableStatus.AVAILABLE),
        RestaurantTable("t9", 9, "Table 9", 6, TableStatus.AVAILABLE),
        RestaurantTable("t10", 10, "Table 10", 4, TableStatus.AVAILABLE),
        RestaurantTable("t11", 11, "Table 11", 2, TableStatus.AVAILABLE),
        RestaurantTable("t12", 12, "Table 12", 4, TableStatus.AVAILABLE)
    )

    /**
     * The four values are all strings passed by position. If StaffProfile's parameters were
     * reordered, these values would shift without any compile error.
     */
    val sampleStaff = StaffProfile(
        "Cashier Ahmed",
        "Senior Staff",
        "Main Branch",
        "Shift A (08:00 - 16:00)"
    )

    /**
     * This list is empty, so table 12 starts with no order lines. The explicit List<OrderItem>
     * type gives emptyList its element type.
     */
    val defaultTable12Orders: List<OrderItem> = emptyList()

    /**
     * This list, like the one for table 3 on the next line, is empty, so tables 5 and 3 also start
     * with no order lines.
     */
    val defaultTable5Orders: List<OrderItem> = emptyList()
    val defaultTable3Orders: List<OrderItem> = emptyList()
}
