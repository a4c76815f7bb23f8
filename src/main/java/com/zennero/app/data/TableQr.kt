package com.zennero.app.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import java.net.URLEncoder
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared vocabulary for the QR Tables (table-QR → phone order) feature.
 *
 * A QR prints  <ORDER_PAGE_URL>?q=<qrId>&b=<branchKey>&t=<tableId>.
 * The customer order page renders from the menu payload built by [menuJson];
 * requests the customer submits are read back with [parseRequests].
 */
object TableQr {

    /** Fixed customer ordering page. */
    const val ORDER_PAGE_URL = "https://order.example/order/"

    /** Request lifecycle. */
    const val STATUS_NEW = "new"
    const val STATUS_SEEN = "seen"
    const val STATUS_ACCEPTED = "accepted"
    const val STATUS_REJECTED = "rejected"
    const val STATUS_DONE = "done"

    /** What a customer asked for. */
    const val TYPE_ORDER = "order"
    const val TYPE_BILL = "bill"
    const val TYPE_CALL = "call"

    /** Short code per table: number 1 → "T-01", 12 → "T-12". */
    fun tableCode(number: Int): String = "T-%02d".format(number)

    /** A fresh random 20-character QR id (embedded in the printed QR). */
    fun newQrId(): String {
        // A 32-symbol alphabet over 20 characters gives 32^20 = 2^100 possible ids.
        val chars = "abcdefghijkmnpqrstuvwxyz23456789" // no ambiguous l/o/0/1
        val sr = SecureRandom()
        return (1..20).map { chars[sr.nextInt(chars.length)] }.joinToString("")
    }

    /** Firebase keys can't contain . # $ [ ] / — make a branch id safe. */
    fun branchKey(branchId: String): String {
        // A blank id becomes "main". Each forbidden character maps to "_", so "a.b/c" becomes
        // "a_b_c", and "a.b" and "a_b" yield the same key.
        return (branchId.takeIf { it.isNotBlank() } ?: "main")
            .replace(Regex("[.#\$\\[\\]/]"), "_")
    }

    /**
     * Form encoding: a space becomes "+", and reserved characters become %XX.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The exact URL a QR encodes — the fixed page + the three query params. */
    fun tableUrl(qrId: String, branchKey: String, tableId: String): String =
        "$ORDER_PAGE_URL?q=${enc(qrId)}&b=${enc(branchKey)}&t=${enc(tableId)}"

    /** Table id reserved for walk-up orders — never matches a real table. */
    const val OFFER_TABLE_ID = "offer"

    /** Prefix marking a saved-offer row inside an order request's items list. */
    const val OFFER_ITEM_PREFIX = "offer:"

    /** Prefix of an offer order's `note`, laid out as
     *  "OFFER|name|phone|pickupText|customerNote". */
    const val OFFER_NOTE_PREFIX = "OFFER|"

    /** Offer QR: a deep link for ONE saved offer, not tied to a table.
     *  Optional customer prefill: n=name, p=phone digits. */
    fun offerUrl(
        qrId: String,
        branchKey: String,
        offerId: String,
        name: String = "",
        phone: String = "",
    ): String {
        val core =
            "${ORDER_PAGE_URL}?q=${enc(qrId)}&b=${enc(branchKey)}&o=${enc(offerId)}"
        // The name is trimmed and capped at 40 characters before encoding. The phone keeps only
        // digits, at most 20.
        val n = name.trim().take(40)
        val namePart = if (n.isBlank()) "" else "&n=${enc(n)}"
        val phonePart = if (phone.isBlank()) "" else "&p=" + enc(
            phone.filter { it.isDigit() }.take(20),
        )
        return core + namePart + phonePart
    }

    /** Menu link: the order page for a branch, not tied to a table. */
    fun menuLinkUrl(qrId: String, branchKey: String): String =
        "${ORDER_PAGE_URL}?q=${enc(qrId)}&b=${enc(branchKey)}"

    /** Driver QR: a deep link that opens a delivery request's drive page,
     *  carrying the request id and a driver key. */
    fun driverUrl(qrId: String, branchKey: String, requestId: String, dk: String): String =
        "${ORDER_PAGE_URL}drive.html?q=${enc(qrId)}&b=${enc(branchKey)}&r=${enc(requestId)}&k=${enc(dk)}"

    /** Fresh driver QR key. */
    fun newDriverKey(): String = newQrId() + newQrId().take(6)

    // ── QR → pixel matrix (zxing core) ──
    /** Returns a square boolean matrix (true = dark module). */
    fun matrix(text: String): Array<BooleanArray> {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2,
        )
        // Size 0×0 lets zxing use the minimum size, one pixel per module. The 2-module quiet zone
        // is part of the returned matrix.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = bits.height
        // The bit matrix is indexed [x, y] (column, row); the result is row-major.
        return Array(n) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    }

    // ── Self-contained menu payload for the order page ─────
    /**
     * The order page renders only from this blob, so it carries the catalog
     * (categories, items with sizes), the table labels and the saved offers, plus
     * the branch names by branch key and the item photo versions by item id.
     */
    fun menuJson(
        restaurantName: String,
        restaurantNameAr: String,
        currency: String,
        categories: List<Category>,
        items: List<MenuItem>,
        tables: List<RestaurantTable>,
        offers: List<Offer> = emptyList(),
        branches: Map<String, String> = emptyMap(),
        imageVersions: Map<String, Long> = emptyMap(),
    ): JSONObject {
        val catsArr = JSONArray()
        categories.forEach {
            catsArr.put(
                JSONObject().put("id", it.id).put("name", it.name).put("nameAr", it.nameAr),
            )
        }
        val itemsArr = JSONArray()
        items.forEach { it ->
            val sizesArr = JSONArray()
            it.sizeOptions.forEach { (size, price) ->
                sizesArr.put(JSONObject().put("size", size).put("price", price))
            }
            itemsArr.put(
                JSONObject()
                    .put("id", it.id).put("name", it.name).put("nameAr", it.nameAr)
                    .put("categoryId", it.categoryId).put("price", it.price)
                    .put("isVeg", it.isVeg).put("description", it.description)
                    .put("sizes", sizesArr),
            )
        }
        val tablesObj = JSONObject()
        // Keyed by table id; with duplicate ids the last table wins.
        tables.forEach { tableEntry ->
            tablesObj.put(
                tableEntry.id,
                JSONObject().put("number", tableEntry.number).put("name", tableEntry.name),
            )
        }
        // Walk-up "offer" destination — always present, never a real table.
        tablesObj.put(
            OFFER_TABLE_ID,
            JSONObject().put("number", 0).put("name", "Offer"),
        )
        val offersObj = JSONObject()
        offers.forEach { o ->
            offersObj.put(
                o.id,
                JSONObject()
                    .put("title", o.title).put("titleAr", o.titleAr)
                    .put("items", JSONArray(o.itemLines)).put("price", o.price)
                    .put("oldPrice", o.oldPrice).put("validUntil", o.validUntil)
                    .put("badge", o.badge),
            )
        }
        return JSONObject()
            .put("restaurantName", restaurantName)
            .put("restaurantNameAr", restaurantNameAr)
            .put("currency", currency)
            .put("categories", catsArr)
            .put("items", itemsArr)
            .put("tables", tablesObj)
            .put("offers", offersObj)
            .put("branches", JSONObject(branches))
            .put("imageVersions", JSONObject(imageVersions))
    }

    /** Parse the submitted table requests into the confirmation sheet's model. */
    fun parseRequests(
        root: JSONObject?,
        menu: List<MenuItem>,
        tables: List<RestaurantTable>,
        offers: List<Offer> = emptyList(),
    ): List<TableRequest> {
        if (root == null) return emptyList()
        val byId = tables.associateBy { it.id }
        // Cut-off is now minus 43,200,000 ms (12 h); only positive timestamps before it are
        // dropped.
        val horizon = System.currentTimeMillis() - 12 * 3_600_000L
        return root.keys().asSequence().mapNotNull { key ->
            val o = root.optJSONObject(key) ?: return@mapNotNull null
            val type = o.optString("type")
            // Any other or missing type is ignored.
            if (type != TYPE_ORDER && type != TYPE_BILL && type != TYPE_CALL) return@mapNotNull null
            val tableId = o.optString("tableId")
            val table = byId[tableId]
            // A missing createdAt reads as 0, which falls outside the age window below, so
            // requests without a timestamp are kept rather than hidden.
            val createdAt = o.optLong("createdAt", 0L)
            // Hide stale junk: anything older than 12h never reaches the dialog.
            if (createdAt in 1 until horizon) return@mapNotNull null
            // Items are resolved against the current menu and offers; names and
            // prices sent by the webpage are never used.
            val resolvedItems = if (type == TYPE_ORDER) {
                // At most the first 40 lines are read; non-object entries and unknown ids are
                // skipped.
                val arr = o.optJSONArray("items") ?: JSONArray()
                (0 until minOf(arr.length(), 40)).mapNotNull { i ->
                    val ol = arr.optJSONObject(i) ?: return@mapNotNull null
                    val rawId = ol.optString("id")
                    // Only the upper bound is clamped here; zero and negative quantities are
                    // dropped in each branch below.
                    val qty = ol.optInt("qty", 0).coerceAtMost(50) // clamp absurd qty
                    when {
                        // Saved offer: resolve id+qty against the branch offers.
                        rawId.startsWith(OFFER_ITEM_PREFIX) -> {
                            val offer = offers.firstOrNull {
                                it.id == rawId.removePrefix(OFFER_ITEM_PREFIX)
                            } ?: return@mapNotNull null
                            if (qty <= 0) return@mapNotNull null
                            TableRequestItem(rawId, offer.title, qty, offer.price)
                        }
                        else -> {
                            val m = MenuItem.resolve(menu, rawId) ?: return@mapNotNull null
                            if (qty <= 0) return@mapNotNull null
                            // Name and price come from the current menu, and the stored id is the
                            // resolved item's id rather than the raw one sent.
                            TableRequestItem(m.id, m.name, qty, m.price)
                        }
                    }
                }
            } else emptyList()
            // Orders without any resolvable item never reach the dialog.
            if (type == TYPE_ORDER && resolvedItems.isEmpty()) return@mapNotNull null

            // Offer orders carry their payload in `note` (see OFFER_NOTE_PREFIX).
            val rawNote = o.optString("note")
            // Offer labelling needs both conditions: the first resolved item is an offer row and
            // the note has the OFFER| layout. Otherwise the note is shown as sent and the table is
            // labelled normally.
            val offerLabels = resolvedItems.firstOrNull()?.itemId?.startsWith(OFFER_ITEM_PREFIX) == true &&
                rawNote.startsWith(OFFER_NOTE_PREFIX)
            val offerParts = if (offerLabels)
                // Limit 4 keeps any '|' inside the customer note. For example,
                // "OFFER|Sam|0551|6pm|no ice|lemon" gives name "Sam", phone "0551", pickup "6pm"
                // and note "no ice|lemon". Absent fields fall back to "".
                rawNote.removePrefix(OFFER_NOTE_PREFIX).split("|", limit = 4) else emptyList()

            val tableLabel = when {
                offerLabels -> "Offer order"
                table != null -> tableCode(table.number) +
                    if (table.name.isNotBlank() && table.name != table.number.toString())
                        " (${table.name})" else ""
                else -> o.optString("tableName").take(40).ifBlank { "T-??" }
            }
            val note = (if (offerLabels) offerParts.getOrElse(3) { "" }.trim() else rawNote)
                .take(200)
            TableRequest(
                id = key,
                type = type,
                tableId = tableId,
                tableName = tableLabel,
                items = resolvedItems,
                note = note,
                createdAt = createdAt,
                status = o.optString("status", STATUS_NEW),
                offerId = if (offerLabels) resolvedItems.first().itemId!!
                    .removePrefix(OFFER_ITEM_PREFIX) else "",
                customerName = offerParts.getOrElse(0) { "" }.trim().take(40),
                customerPhone = offerParts.getOrElse(1) { "" }.filter { it.isDigit() || it == '+' }.take(20),
                customerLocation = offerParts.getOrElse(2) { "" }.trim().take(120),
            )
        }.sortedBy { it.createdAt }.toList()
    }

}
