/*
 * Turns English UI labels, bottom-nav tabs, menu item names and category names into Arabic or
 * Bengali display text. When no translation applies, it returns the English input unchanged.
 * General labels go through get, which tries the built-in when-table in legacyGet first and asks
 * LocalizationExtra.lookup only after a miss. Nav tabs, categories and items each have their own
 * table and never reach get or LocalizationExtra, so a string translated in one table is not
 * translated in another. The language comes in on every call as a plain name compared
 * case-sensitively, and the object keeps no mutable state of its own, so calls need no particular
 * order.
 */
package com.zennero.app.model

/**
 * Lightweight runtime translation layer.
 *
 * All new UI strings go through [get]. For English, [get] is a passthrough.
 * For other languages, [get] looks up the value in the built-in table and then in
 * [LocalizationExtra], and falls back to the original English text if no translation
 * exists, so the app never shows a blank label even when a translation is missing.
 */
object Localization {

    /**
     * Resolves one label in three stages: the early return, the built-in table, then the extra
     * dictionary. For example, get("Close", "Bengali") returns "বন্ধ করুন" from legacyGet. By
     * contrast, get("Close", "French") gets "Close" back from legacyGet, so it asks
     * LocalizationExtra and returns that answer, or "Close" when lookup yields null.
     */
    fun get(text: String, lang: String): String {
        // The language check is an exact, case-sensitive match, so "english" or "EN" is not
        // treated as English and goes on to both lookups. Blank or whitespace-only text returns
        // here before any lookup, so an empty label never reaches either dictionary.
        if (lang == "English" || text.isBlank()) return text
        // Local exact matches first, delegating the remaining dictionary lookups to LocalizationExtra
        val local = legacyGet(text, lang)
        // A built-in hit is detected only by the result differing from the input. A table entry
        // whose translation is identical to its English key would therefore look like a miss and
        // fall through to LocalizationExtra. Built-in entries take precedence over
        // LocalizationExtra for the same key.
        if (local != text) return local
        // lookup returns a nullable value. The elvis operator turns null into the English text, so
        // callers always receive a non-null label.
        return LocalizationExtra.lookup(text, lang) ?: text
    }

    /**
     * Keys match the English text exactly, including case, spacing and punctuation: "Grand Total:"
     * matches but "Grand Total" does not. Every key covers only Arabic and Bengali. Its inner else
     * returns the input, which get reads as a miss and passes on to LocalizationExtra.
     */
    private fun legacyGet(text: String, lang: String): String {
        // Keys differing only in case are separate entries with different translations: "RETURN"
        // yields "مرتجع" in Arabic while "Return" yields "إرجاع". The same English key can also
        // translate differently here than in another table. For example, "All Items" becomes "جميع
        // العناصر" here but "الكل" through getCategoryName. A when takes only the first matching
        // branch, so a key repeated further down would never be reached.
        return when (text) {
            "Comprehensive revenue, order volume & payment mode reports" -> when (lang) {
                "Arabic" -> "تقارير شاملة للإيرادات وحجم الطلبات وطرق الدفع"
                "Bengali" -> "রাজস্ব, অর্ডার সংখ্যা এবং পেমেন্ট রিপোর্ট"
                else -> text
            }
            "Withdraw Cash Now" -> when (lang) {
                "Arabic" -> "سحب نقد الآن"
                "Bengali" -> "এখনই ক্যাশ উইথড্র করুন"
                else -> text
            }
            "Subtotal" -> when (lang) {
                "Arabic" -> "المجموع الفرعي"
                "Bengali" -> "সাবটোটাল"
                else -> text
            }
            "Average Ticket Size" -> when (lang) {
                "Arabic" -> "متوسط قيمة الفاتورة"
                "Bengali" -> "গড় টিকিট সাইজ"
                else -> text
            }
            "Save Changes" -> when (lang) {
                "Arabic" -> "حفظ التغييرات"
                "Bengali" -> "পরিবর্তন সংরক্ষণ করুন"
                else -> text
            }
            "RETURN" -> when (lang) {
                "Arabic" -> "مرتجع"
                "Bengali" -> "রিটার্ন"
                else -> text
            }
            "All Orders" -> when (lang) {
                "Arabic" -> "جميع الطلبات"
                "Bengali" -> "সকল অর্ডার"
                else -> text
            }
            "Edit Order" -> when (lang) {
                "Arabic" -> "تعديل الطلب"
                "Bengali" -> "অর্ডার এডিট করুন"
                else -> text
            }
            "Security & System" -> when (lang) {
                "Arabic" -> "الأمان والنظام"
                "Bengali" -> "সিকিউরিটি ও সিস্টেম"
                else -> text
            }
            "Return" -> when (lang) {
                "Arabic" -> "إرجاع"
                "Bengali" -> "রিটার্ন"
                else -> text
            }
            "Add New Food Item" -> when (lang) {
                "Arabic" -> "إضافة عنصر جديد"
                "Bengali" -> "নতুন খাবার আইটেম যুক্ত করুন"
                else -> text
            }
            "Vacant" -> when (lang) {
                "Arabic" -> "شاغرة"
                "Bengali" -> "খালি"
                else -> text
            }
            "Add New Category" -> when (lang) {
                "Arabic" -> "إضافة فئة جديدة"
                "Bengali" -> "নতুন ক্যাটাগরি যুক্ত করুন"
                else -> text
            }
            "Reports" -> when (lang) {
                "Arabic" -> "التقارير"
                "Bengali" -> "রিপোর্ট"
                else -> text
            }
            "Food Items List" -> when (lang) {
                "Arabic" -> "قائمة عناصر الطعام"
                "Bengali" -> "খাবারের আইটেম লিস্ট"
                else -> text
            }
            "Net Cash in Drawer" -> when (lang) {
                "Arabic" -> "صافي النقد في الصندوق"
                "Bengali" -> "ক্যাশ ড্রয়ারের নিট ব্যালেন্স"
                else -> text
            }
            "Full Store Address" -> when (lang) {
                "Arabic" -> "عنوان المتجر الكامل"
                "Bengali" -> "দোকানের পুরো ঠিকানা"
                else -> text
            }
            "Tax Collected (VAT 5%)" -> when (lang) {
                "Arabic" -> "الضريبة المحصلة (5%)"
                "Bengali" -> "সংগৃহীত ট্যাক্স (৫%)"
                else -> text
            }
            "Owner Cash Withdrawals" -> when (lang) {
                "Arabic" -> "سحوبات المالك النقدية"
                "Bengali" -> "মালিকের ক্যাশ উইথড্র"
                else -> text
            }
            "Branch Location / City" -> when (lang) {
                "Arabic" -> "موقع الفرع / المدينة"
                "Bengali" -> "শাখার স্থান / শহর"
                else -> text
            }
            "Restaurant Profile" -> when (lang) {
                "Arabic" -> "ملف المطعم"
                "Bengali" -> "রেস্তোরাঁ প্রোফাইল"
                else -> text
            }
            "Manage Food Items, Categories, Bulk Import/Export & Stock" -> when (lang) {
                "Arabic" -> "إدارة عناصر الطعام والفئات والرفع الجماعي والمخزون"
                "Bengali" -> "খাবারের আইটেম, ক্যাটাগরি ও বাল্ক আপলোড ম্যানেজ করুন"
                else -> text
            }
            "Bulk Upload / Download" -> when (lang) {
                "Arabic" -> "الرفع والتنزيل الجماعي"
                "Bengali" -> "বাল্ক আপলোড / ডাউনলোড"
                else -> text
            }
            "Categories Setup" -> when (lang) {
                "Arabic" -> "إعداد الفئات"
                "Bengali" -> "ক্যাটাগরি সেটআপ"
                else -> text
            }
            "Dine-In" -> when (lang) {
                "Arabic" -> "محلي"
                "Bengali" -> "ডাইন-ইন"
                else -> text
            }
            "Custom Range" -> when (lang) {
                "Arabic" -> "فترة مخصصة"
                "Bengali" -> "নির্দিষ্ট তারিখ"
                else -> text
            }
            "Online Payments" -> when (lang) {
                "Arabic" -> "المدفوعات الإلكترونية"
                "Bengali" -> "অনলাইন পেমেন্ট"
                else -> text
            }
            "Admin / Manager Password / PIN" -> when (lang) {
                "Arabic" -> "كلمة مرور / رمز المدير"
                "Bengali" -> "এডমিন / ম্যানেজার পাসওয়ার্ড"
                else -> text
            }
            "Cash, No Bill" -> when (lang) {
                "Arabic" -> "نقداً بدون فاتورة"
                "Bengali" -> "ক্যাশ, বিল ছাড়া"
                else -> text
            }
            "Orders History & Active KOT Management" -> when (lang) {
                "Arabic" -> "سجل الطلبات وإدارة المطبخ المباشرة"
                "Bengali" -> "অর্ডার হিস্ট্রি ও সক্রিয় KOT পরিচালনা"
                else -> text
            }
            "Email Address" -> when (lang) {
                "Arabic" -> "البريد الإلكتروني"
                "Bengali" -> "ইমেইল এড্রেস"
                else -> text
            }
            "Table Management" -> when (lang) {
                "Arabic" -> "إدارة الطاولات"
                "Bengali" -> "টেবিল ম্যানেজমেন্ট"
                else -> text
            }
            "Orders & KOT" -> when (lang) {
                "Arabic" -> "الطلبات والمطبخ"
                "Bengali" -> "অর্ডার ও KOT"
                else -> text
            }
            "View and edit pending KOT orders or inspect completed bills" -> when (lang) {
                "Arabic" -> "عرض وتعديل الطلبات القائمة ومعاينة الفواتير المكتملة"
                "Bengali" -> "চলতি KOT দেখুন বা সম্পন্ন বিলসমূহ পরিদর্শন করুন"
                else -> text
            }
            "Contact Phone Number" -> when (lang) {
                "Arabic" -> "رقم هاتف التواصل"
                "Bengali" -> "যোগাযোগের ফোন নাম্বার"
                else -> text
            }
            "Chef Special" -> when (lang) {
                "Arabic" -> "خاص الشيف"
                "Bengali" -> "শেফ স্পেশাল"
                else -> text
            }
            "Takeaway" -> when (lang) {
                "Arabic" -> "سفري"
                "Bengali" -> "টেকঅ্যাওয়ে"
                else -> text
            }
            "Non-Veg" -> when (lang) {
                "Arabic" -> "غير نباتي"
                "Bengali" -> "নন-ভেজ"
                else -> text
            }
            "CR / Tax Reg Number" -> when (lang) {
                "Arabic" -> "رقم السجل التجاري / الضريبي"
                "Bengali" -> "সিআর / ট্যাক্স নাম্বার"
                else -> text
            }
            "Reserved" -> when (lang) {
                "Arabic" -> "محجوز"
                "Bengali" -> "সংরক্ষিত"
                else -> text
            }
            "Car Delivery" -> when (lang) {
                "Arabic" -> "توصيل للسيارة"
                "Bengali" -> "কার ডেলিভারি"
                else -> text
            }
            "Menu & Order Entry" -> when (lang) {
                "Arabic" -> "قائمة الطعام والطلبات"
                "Bengali" -> "মেনু ও অর্ডার এন্ট্রি"
                else -> text
            }
            "Receipt Footer Note" -> when (lang) {
                "Arabic" -> "ملاحظة أسفل الفاتورة"
                "Bengali" -> "রসিদের নিচের বার্তা"
                else -> text
            }
            "Cash Withdrawal History Logs" -> when (lang) {
                "Arabic" -> "سجل سحوبات النقدية"
                "Bengali" -> "ক্যাশ উইথড্রল হিস্ট্রি লগ"
                else -> text
            }
            "This Month" -> when (lang) {
                "Arabic" -> "هذا الشهر"
                "Bengali" -> "এই মাস"
                else -> text
            }
            "Inventory" -> when (lang) {
                "Arabic" -> "المخزون"
                "Bengali" -> "ইনভেন্টরি"
                else -> text
            }
            "Out of Stock" -> when (lang) {
                "Arabic" -> "نفذت الكمية"
                "Bengali" -> "স্টক শেষ"
                else -> text
            }
            "To" -> when (lang) {
                "Arabic" -> "إلى"
                "Bengali" -> "শেষ"
                else -> text
            }
            "Day" -> when (lang) {
                "Arabic" -> "يوم"
                "Bengali" -> "দিন"
                else -> text
            }
            "From" -> when (lang) {
                "Arabic" -> "من"
                "Bengali" -> "শুরু"
                else -> text
            }
            "Year" -> when (lang) {
                "Arabic" -> "سنة"
                "Bengali" -> "বছর"
                else -> text
            }
            "Owner Cash Withdrawal / Payout" -> when (lang) {
                "Arabic" -> "سحب نقدية للمالك"
                "Bengali" -> "মালিকের ক্যাশ উইথড্র / পেআউট"
                else -> text
            }
            "Tax & Pricing Setup" -> when (lang) {
                "Arabic" -> "إعدادات الضريبة والأسعار"
                "Bengali" -> "ট্যাক্স ও প্রাইসিং সেটআপ"
                else -> text
            }
            "Card Pay" -> when (lang) {
                "Arabic" -> "دفع بالبطاقة"
                "Bengali" -> "কার্ড পে"
                else -> text
            }
            "Stock Purchase Order" -> when (lang) {
                "Arabic" -> "طلب شراء المخزون"
                "Bengali" -> "স্টক পারচেজ অর্ডার"
                else -> text
            }
            "Close" -> when (lang) {
                "Arabic" -> "إغلاق"
                "Bengali" -> "বন্ধ করুন"
                else -> text
            }
            "All Items" -> when (lang) {
                "Arabic" -> "جميع العناصر"
                "Bengali" -> "সব আইটেম"
                else -> text
            }
            "Month" -> when (lang) {
                "Arabic" -> "شهر"
                "Bengali" -> "মাস"
                else -> text
            }
            "Print" -> when (lang) {
                "Arabic" -> "طباعة"
                "Bengali" -> "প্রিন্ট"
                else -> text
            }
            "Today" -> when (lang) {
                "Arabic" -> "اليوم"
                "Bengali" -> "আজ"
                else -> text
            }
            "Cash Pay" -> when (lang) {
                "Arabic" -> "دفع نقداً"
                "Bengali" -> "ক্যাশ পে"
                else -> text
            }
            "Gross Sales" -> when (lang) {
                "Arabic" -> "إجمالي المبيعات"
                "Bengali" -> "মোট বিক্রি"
                else -> text
            }
            "Settings Menu" -> when (lang) {
                "Arabic" -> "قائمة الإعدادات"
                "Bengali" -> "সেটিংস মেনু"
                else -> text
            }
            "Open Drawer" -> when (lang) {
                "Arabic" -> "فتح الدرج"
                "Bengali" -> "ড্রয়ার খুলুন"
                else -> text
            }
            "Print KOT" -> when (lang) {
                "Arabic" -> "طباعة KOT"
                "Bengali" -> "প্রিন্ট KOT"
                else -> text
            }
            "Total Cash Collected" -> when (lang) {
                "Arabic" -> "إجمالي النقد المحصل"
                "Bengali" -> "মোট সংগৃহীত ক্যাশ"
                else -> text
            }
            "Paid & Completed" -> when (lang) {
                "Arabic" -> "المدفوعة والمكتملة"
                "Bengali" -> "পেইড ও সম্পন্ন"
                else -> text
            }
            "Card Transactions" -> when (lang) {
                "Arabic" -> "مدفوعات البطاقة"
                "Bengali" -> "কার্ড ট্রানজেকশন"
                else -> text
            }
            "Available in POS" -> when (lang) {
                "Arabic" -> "متوفر في النظام"
                "Bengali" -> "POS এ উপলব্ধ"
                else -> text
            }
            "Occupied" -> when (lang) {
                "Arabic" -> "مشغول"
                "Bengali" -> "ব্যস্ত"
                else -> text
            }
            "Dashboard" -> when (lang) {
                "Arabic" -> "لوحة القيادة"
                "Bengali" -> "ড্যাশবোর্ড"
                else -> text
            }
            "Cash + Bill" -> when (lang) {
                "Arabic" -> "نقداً + فاتورة"
                "Bengali" -> "ক্যাশ + বিল"
                else -> text
            }
            "Search food item or code..." -> when (lang) {
                "Arabic" -> "بحث عن الوجبات أو الكود..."
                "Bengali" -> "খাবারের নাম বা কোড দিয়ে খুঁজুন..."
                else -> text
            }
            "Pending / Active KOT" -> when (lang) {
                "Arabic" -> "طلبات نشطة في المطبخ"
                "Bengali" -> "চলতি / পেন্ডিং KOT"
                else -> text
            }
            "Available" -> when (lang) {
                "Arabic" -> "متاح"
                "Bengali" -> "ফাঁকা"
                else -> text
            }
            "Sales & Analytics Overview" -> when (lang) {
                "Arabic" -> "نظرة عامة على المبيعات والتحليلات"
                "Bengali" -> "সেলস ও অ্যানালিটিক্স ওভারভিউ"
                else -> text
            }
            "Transfer" -> when (lang) {
                "Arabic" -> "نقل"
                "Bengali" -> "ট্রান্সফার"
                else -> text
            }
            "Product & Inventory Management" -> when (lang) {
                "Arabic" -> "إدارة المنتجات والمخزون"
                "Bengali" -> "পণ্য ও ইনভেন্টরি ম্যানেজমেন্ট"
                else -> text
            }
            "This Year" -> when (lang) {
                "Arabic" -> "هذه السنة"
                "Bengali" -> "এই বছর"
                else -> text
            }
            "Cash Payments" -> when (lang) {
                "Arabic" -> "المبيعات النقدية"
                "Bengali" -> "ক্যাশ পেমেন্ট"
                else -> text
            }
            "Settings" -> when (lang) {
                "Arabic" -> "الإعدادات"
                "Bengali" -> "সেটিংস"
                else -> text
            }
            "Online Pay" -> when (lang) {
                "Arabic" -> "دفع إلكتروني"
                "Bengali" -> "অনলাইন পে"
                else -> text
            }
            "Top Seller Item" -> when (lang) {
                "Arabic" -> "المنتج الأكثر مبيعاً"
                "Bengali" -> "সর্বোচ্চ বিক্রিত আইটেম"
                else -> text
            }
            "Store Expenses" -> when (lang) {
                "Arabic" -> "مصاريف المتجر"
                "Bengali" -> "স্টোর খরচ"
                else -> text
            }
            "Download PDF Report" -> when (lang) {
                "Arabic" -> "تحميل التقرير PDF"
                "Bengali" -> "পিডিএফ রিপোর্ট ডাউনলোড"
                else -> text
            }
            "Cash Drawer" -> when (lang) {
                "Arabic" -> "صندوق النقد"
                "Bengali" -> "ক্যাশ ড্রয়ার"
                else -> text
            }
            "Multi-Printer Setup" -> when (lang) {
                "Arabic" -> "إعداد الطابعات المتعددة"
                "Bengali" -> "মাল্টি-প্রিন্টার সেটআপ"
                else -> text
            }
            "Veg Only" -> when (lang) {
                "Arabic" -> "نباتي فقط"
                "Bengali" -> "ভেজ অনলি"
                else -> text
            }
            "Current Bill & Checkout" -> when (lang) {
                "Arabic" -> "الفاتورة الحالية والدفع"
                "Bengali" -> "বর্তমান বিল ও চেকআউট"
                else -> text
            }
            "Drawer" -> when (lang) {
                "Arabic" -> "الدرج"
                "Bengali" -> "ড্রয়ার"
                else -> text
            }
            "Grand Total:" -> when (lang) {
                "Arabic" -> "المجموع الكلي:"
                "Bengali" -> "গ্র্যান্ড টোটাল:"
                else -> text
            }
            "Restaurant / Company Name" -> when (lang) {
                "Arabic" -> "اسم المطعم / الشركة"
                "Bengali" -> "কোম্পানি / রেস্তোরাঁর নাম"
                else -> text
            }
            else -> text
        }
    }

    /** Localized bottom-nav tab label. */
    fun getNavTabLabel(tab: NavTab, lang: String): String {
        // Tab labels have their own table and never call get, so neither legacyGet nor
        // LocalizationExtra is consulted for tabs. The DASHBOARD, ORDERS, REPORTS, INVENTORY and
        // SETTINGS strings repeat legacyGet wording for "Dashboard", "Orders & KOT", "Reports",
        // "Inventory" and "Settings", and must be kept in step by hand if either side changes.
        if (lang == "Arabic") {
            // This when has no else branch, so as an expression it must cover every NavTab value.
            // Adding a tab stops compilation until a case is added here and in the Bengali branch
            // below.
            return when (tab) {
                NavTab.DASHBOARD -> "لوحة القيادة"
                NavTab.ORDERS -> "الطلبات والمطبخ"
                NavTab.REPORTS -> "التقارير"
                NavTab.INVENTORY -> "المخزون"
                NavTab.OFFERS -> "العروض"
                NavTab.SETTINGS -> "الإعدادات"
            }
        } else if (lang == "Bengali") {
            return when (tab) {
                NavTab.DASHBOARD -> "ড্যাশবোর্ড"
                NavTab.ORDERS -> "অর্ডার ও KOT"
                NavTab.REPORTS -> "রিপোর্ট"
                NavTab.INVENTORY -> "ইনভেন্টরি"
                NavTab.OFFERS -> "অফার"
                NavTab.SETTINGS -> "সেটিংস"
            }
        }
        // Any language other than exactly "Arabic" or "Bengali", including English and
        // unrecognised names, gets the tab's own label property with no translation at all.
        return tab.label
    }

    /** Localized display name for a menu item. */
    fun itemName(item: MenuItem, lang: String): String {
        // For Arabic, a non-blank per-item nameAr wins over the built-in table, so user-entered
        // items can carry their own Arabic. A blank or whitespace-only nameAr falls back to
        // translating the English name. There is no per-item Bengali field, so Bengali always uses
        // the table.
        if (lang == "Arabic" && item.nameAr.isNotBlank()) return item.nameAr
        // Items whose English name is not in getItemName's table, such as dishes added later, come
        // back with their English name in every language.
        return getItemName(item.name, lang)
    }

    /** Localized display name for a category. */
    fun categoryName(cat: Category, lang: String): String {
        // Same precedence as itemName: a non-blank nameAr on the category overrides the table, and
        // only for Arabic.
        if (lang == "Arabic" && cat.nameAr.isNotBlank()) return cat.nameAr
        // For example, a category named "Drinks" with an empty nameAr shows "مشروبات وعصائر" in
        // Arabic, while one named "Soups" shows "Soups" because the table has no entry for it.
        return getCategoryName(cat.name, lang)
    }

    // ── Built-in translations for the default menu categories and items ──

    fun getCategoryName(catName: String, lang: String): String {
        // Unlike get, this does not skip blank names and never consults LocalizationExtra.
        // Non-matching names and languages other than Arabic and Bengali return the input.
        if (lang == "English") return catName
        // Some branches accept two English names that share one translation. Renaming a category
        // between "Pizza" and "Pizza & Pasta", or between "Drinks" and "Drinks & Juices",
        // therefore keeps the same localized heading. "Wraps & Burgers" and "Burgers" likewise
        // show identical Arabic and Bengali text.
        return when (catName) {
            "All Items" -> when (lang) { "Arabic" -> "الكل"; "Bengali" -> "সব আইটেম"; else -> catName }
            "Appetizers" -> when (lang) { "Arabic" -> "مقبلات"; "Bengali" -> "অ্যাপেটাইজার"; else -> catName }
            "Drinks", "Drinks & Juices" -> when (lang) { "Arabic" -> "مشروبات وعصائر"; "Bengali" -> "ড্রিংকস ও জুস"; else -> catName }
            "Desserts" -> when (lang) { "Arabic" -> "حلويات"; "Bengali" -> "ডেজার্ট ও মিষ্টি"; else -> catName }
            "Grills & Kebabs" -> when (lang) { "Arabic" -> "مشاوي وكباب"; "Bengali" -> "গ্রিল ও কাবাব"; else -> catName }
            "Rice & Biryani" -> when (lang) { "Arabic" -> "أرز وبرياني"; "Bengali" -> "রাইস ও বিরিয়ানি"; else -> catName }
            "Wraps & Burgers", "Burgers" -> when (lang) { "Arabic" -> "برجر ووجبات"; "Bengali" -> "বার্গার"; else -> catName }
            "Pizza & Pasta", "Pizza" -> when (lang) { "Arabic" -> "بيتزا"; "Bengali" -> "পিজ্জা"; else -> catName }
            else -> catName
        }
    }

    /**
     * Translates only the fixed item names listed below. Matching is exact, so editing part of an
     * item's name, such as its "(4 pcs)" portion note, stops it from being translated.
     */
    fun getItemName(itemName: String, lang: String): String {
        // Returning early for English only skips the when. Every inner else already returns
        // itemName, so the English result would be the same without it.
        if (lang == "English") return itemName
        return when (itemName) {
            "Samboosa Cheese (4 pcs)" -> when (lang) { "Arabic" -> "سمبوسة جبن (4 قطع)"; "Bengali" -> "সাম্বুসা চিজ (৪ পিস)"; else -> itemName }
            "Hummus with Pita" -> when (lang) { "Arabic" -> "حمص مع خبز"; "Bengali" -> "হুমমুস উইথ পিটা"; else -> itemName }
            "Fattoush Salad" -> when (lang) { "Arabic" -> "سلطة فتوش"; "Bengali" -> "ফাত্তুস সালাদ"; else -> itemName }
            "Mixed Grill Platter" -> when (lang) { "Arabic" -> "مشاوي مشكلة"; "Bengali" -> "মিক্সড গ্রিল প্লাটার"; else -> itemName }
            "Margherita Pizza" -> when (lang) { "Arabic" -> "بيتزا مارغريتا"; "Bengali" -> "মার্গেরিটা পিজ্জা"; else -> itemName }
            "BBQ Chicken Pizza" -> when (lang) { "Arabic" -> "بيتزا دجاج باربكيو"; "Bengali" -> "বারবিকিউ চিকেন পিজ্জা"; else -> itemName }
            "Kunafa with Cream" -> when (lang) { "Arabic" -> "كنافة بالقشطة"; "Bengali" -> "কুনাফা উইথ ক্রিম"; else -> itemName }
            "Um Ali Dessert" -> when (lang) { "Arabic" -> "أم علي"; "Bengali" -> "উম আলী ডেজার্ট"; else -> itemName }
            "Mutton Mandi" -> when (lang) { "Arabic" -> "لحم مندي"; "Bengali" -> "মাটন মান্দি"; else -> itemName }
            "Chicken Mandi" -> when (lang) { "Arabic" -> "دجاج مندي"; "Bengali" -> "চিকেন মান্দি"; else -> itemName }
            "Chicken Tikka Grill" -> when (lang) { "Arabic" -> "دجاج تيكا مشوي"; "Bengali" -> "চিকেন টিক্কা গ্রিল"; else -> itemName }
            "Crispy Chicken Wrap" -> when (lang) { "Arabic" -> "راب دجاج مقرمش"; "Bengali" -> "ক্রিস্পি চিকেন র\u200d্যাপ"; else -> itemName }
            "Falafel Roll" -> when (lang) { "Arabic" -> "ساندويتش فلافل"; "Bengali" -> "ফালাফেল রোল"; else -> itemName }
            "Fresh Mint Lemonade" -> when (lang) { "Arabic" -> "عصير ليمون بالنعناع"; "Bengali" -> "ফ্রেশ মিন্ট লেমনেড"; else -> itemName }
            "Avocado Smoothie" -> when (lang) { "Arabic" -> "عصير أفوكادو سموذي"; "Bengali" -> "অ্যাভোকাডো স্মুদি"; else -> itemName }
            else -> itemName
        }
    }
}
