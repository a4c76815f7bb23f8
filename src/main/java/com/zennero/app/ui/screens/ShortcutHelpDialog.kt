package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

/** English, Arabic or Bengali text for lang; any other language gets English. */
internal fun shortcutHelpDialogTr(lang: String, en: String, ar: String, bn: String): String =
    when (lang) {
        "Arabic" -> ar
        "Bengali" -> bn
        else -> en
    }

/** The dashboard's keyboard shortcuts (F12), as handled by handleShortcut. */
@Composable
internal fun ShortcutHelpDialog(lang: String, onDismiss: () -> Unit) {
    val rows = listOf(
        "F1" to shortcutHelpDialogTr(lang, "Search the menu", "البحث في القائمة", "মেনুতে খুঁজুন"),
        "F2" to shortcutHelpDialogTr(lang, "Send KOT to the kitchen", "إرسال الطلب إلى المطبخ", "কিচেনে KOT পাঠান"),
        "F3" to shortcutHelpDialogTr(lang, "Quick cash payment", "دفع نقدي سريع", "দ্রুত নগদ পেমেন্ট"),
        "F4" to shortcutHelpDialogTr(lang, "Quick card payment", "دفع سريع بالبطاقة", "দ্রুত কার্ড পেমেন্ট"),
        "F5" to shortcutHelpDialogTr(lang, "Payment", "الدفع", "পেমেন্ট"),
        "F6" to shortcutHelpDialogTr(lang, "Discount", "خصم", "ছাড়"),
        "F7" to shortcutHelpDialogTr(lang, "Split bill", "تقسيم الفاتورة", "বিল ভাগ করুন"),
        "F8" to shortcutHelpDialogTr(lang, "Hold order", "تعليق الطلب", "অর্ডার হোল্ড করুন"),
        "F9" to shortcutHelpDialogTr(lang, "New bill (sets this one aside)", "فاتورة جديدة (تأجيل الحالية)", "নতুন বিল (এটি সরিয়ে রাখে)"),
        "F10" to shortcutHelpDialogTr(lang, "Customers", "العملاء", "গ্রাহক"),
        "F11" to shortcutHelpDialogTr(lang, "Invoice preview", "معاينة الفاتورة", "ইনভয়েস প্রিভিউ"),
        "F12" to shortcutHelpDialogTr(lang, "Keyboard shortcuts", "اختصارات لوحة المفاتيح", "কীবোর্ড শর্টকাট"),
        "PgUp / PgDn" to shortcutHelpDialogTr(lang, "Previous / next category", "الفئة السابقة / التالية", "আগের / পরের ক্যাটাগরি"),
        "0-9, Enter" to shortcutHelpDialogTr(lang, "Open a table by its number", "فتح طاولة برقمها", "নম্বর দিয়ে টেবিল খুলুন"),
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { ShortcutHelpCloseText(lang) } },
        title = {
            Text(
                shortcutHelpDialogTr(lang, "Keyboard shortcuts", "اختصارات لوحة المفاتيح", "কীবোর্ড শর্টকাট"),
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(key, modifier = Modifier.width(100.dp), color = primaryMaroon, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Text(label, fontSize = 13.sp)
                    }
                }
            }
        }
    )
}
