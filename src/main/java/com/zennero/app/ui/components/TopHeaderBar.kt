/*
 * Draws the top header bar of the billing screen: logo and title on the left, a clock in the
 * centre on wider screens, and a row of controls on the right. TopHeaderBar keeps only its own UI
 * state (which menus and dialogs are open) in remembered flags. Real actions go back to the caller
 * through callbacks, while theme choices go straight to AppLook and the keyboard toggle to
 * PlatformHooks. Sign-out takes two steps: the profile menu opens a confirmation dialog, and only
 * that dialog's confirm button calls onSignOut. The support dialog shows fixed contact details and
 * opens mail, web or a WhatsApp chat through the platform URI handler, and it ignores any failure
 * to launch.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.rememberLogoBitmap
import com.zennero.app.model.StaffProfile
import com.zennero.app.ui.theme.AppLook
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.ui.theme.textPrimary

/**
 * Header composable for the whole width of the screen, with a fixed height of 60dp. Only
 * notificationCount, staff, currentTime and the callbacks come from outside. The open or closed
 * state of the language menu, support dialog, profile menu and sign-out confirmation lives here
 * and resets when the bar leaves composition. Omitted callbacks default to no-ops, except
 * onNotificationClick, which is required, and onMyAccount, whose null value hides its menu item.
 */
@Composable
fun TopHeaderBar(
    currentTime: () -> String,
    staff: StaffProfile,
    notificationCount: Int,
    modifier: Modifier = Modifier,
    language: String = "English",
    title: String = "RPOS Billing System",
    logoUrl: String? = null,
    onLanguageChange: (String) -> Unit = {},
    onHelpClick: () -> Unit = {},
    onNotificationClick: () -> Unit,
    onSignOut: () -> Unit = {},
    callButton: @Composable () -> Unit = {},
    onMyAccount: (() -> Unit)? = null
) {
    // The screen-size flags read here drive the padding, the spacing, the title style, whether the
    // store line and the clock are shown, and the width cap on the staff name.
    val info = LocalScreenInfo.current
    // SpaceBetween pushes the left and right sections to the edges, with the optional clock
    // between them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(primaryMaroonDark)
            .padding(horizontal = if (info.isNarrow) 8.dp else 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // --- Left Section: Logo & Title ---
        Row(
            modifier = Modifier.weight(1f, fill = false),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Logo when a logo URL is set (circular, fit); otherwise the
            // restaurant icon.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (logoUrl != null) Color.White else primaryMaroon)
                    .border(1.dp, Color.Yellow.copy(alpha = 0.8f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Whenever this returns null the restaurant icon is shown instead.
                val logo = rememberLogoBitmap(logoUrl)
                if (logo != null) {
                    Image(
                        bitmap = logo,
                        contentDescription = "Logo",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().padding(4.dp).clip(CircleShape)
                    )
                } else {
                    // The tint follows logoUrl rather than the bitmap. With a URL but no bitmap,
                    // the maroon icon sits on the white circle; without a URL, a white icon sits
                    // on the maroon circle.
                    Icon(Icons.Default.Restaurant, "Logo", modifier = Modifier.size(24.dp), tint = if (logoUrl != null) primaryMaroon else Color.White)
                }
            }
            // The gap shrinks from 12dp to 8dp on narrow screens, matching the tighter outer
            // padding.
            Spacer(modifier = Modifier.width(if (info.isNarrow) 8.dp else 12.dp))
            // Weighted without fill, so the column takes what width is left after the other
            // children and ellipsizes the title instead of pushing the right-hand controls off the
            // bar.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f, fill = false)
            ) {
                // A blank title, such as an empty string or only spaces, falls back to the same
                // default as the parameter, so the bar never shows an empty heading.
                val resolvedTitle = if (title.isBlank()) "RPOS Billing System" else title
                Text(
                    text = resolvedTitle,
                    style = if (info.isNarrow) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The store line is dropped only on very narrow screens. On merely narrow ones the
                // title just uses the smaller titleMedium style.
                if (!info.isVeryNarrow) {
                    Text(
                        text = staff.store,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // --- Center Section: date/time, hidden on narrow screens. ---
        if (!info.isNarrow) Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .padding(horizontal = 20.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // currentTime is called here, so the time is read only when this section is shown. An
            // empty string is shown as is, leaving the clock blank.
            Text(
                text = currentTime(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
                letterSpacing = 0.5.sp
            )
        }

        // --- Right Section: Keyboard, Theme, Language, Support, Notifications, & Staff Profile ---
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (info.isNarrow) 6.dp else 12.dp)
        ) {
            // The caller's slot comes first in the right-hand row. It defaults to an empty
            // composable, which adds nothing.
            callButton()
            // On-screen keyboard toggle, desktop only.
            if (com.zennero.app.data.PlatformHooks.isDesktop) {
                // A single read of the toggle state drives the pill background, the icon tint and
                // the ON/OFF label, so all three always agree.
                val kbOn = com.zennero.app.data.PlatformHooks.touchKeyboardOn.value
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (kbOn) Color.White else Color.White.copy(alpha = 0.2f))
                        .clickable { com.zennero.app.data.PlatformHooks.toggleTouchKeyboard() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon and label share one fixed colour when on, set against the white
                    // pill background.
                    Icon(
                        Icons.Default.Keyboard,
                        contentDescription = "On-screen keyboard",
                        modifier = Modifier.size(18.dp),
                        tint = if (kbOn) Color(0xFF1424D0) else Color.White
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = if (kbOn) "ON" else "OFF",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (kbOn) Color(0xFF1424D0) else Color.White
                    )
                }
            }

            // Theme picker
            ThemePickerButton()

            // Language selector
            val langMenuExpanded = remember { mutableStateOf(false) }
            // The delegate and langMenuExpanded refer to the same state object. The raw object is
            // what LanguageMenuItems receives, while the delegate is used locally for the open and
            // close assignments.
            var languageMenuExpanded by langMenuExpanded
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                        .clickable { languageMenuExpanded = true }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                    Spacer(modifier = Modifier.width(4.dp))
                    // Only "Arabic" and "Bengali" get native-script labels. Any other value,
                    // including an unknown or misspelled language, shows "English" here, whatever
                    // the caller passed.
                    Text(
                        text = when (language) {
                            "Arabic" -> "العربية"
                            "Bengali" -> "বাংলা"
                            else -> "English"
                        },
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Anchored to the enclosing Box, so the menu opens under the language pill.
                DropdownMenu(
                    expanded = languageMenuExpanded,
                    onDismissRequest = { languageMenuExpanded = false }
                ) {
                    // Each item collapses the menu through langMenuExpanded; onLanguageChange is
                    // passed through unchanged.
                    LanguageMenuItems(onLanguageChange, langMenuExpanded)
                }
            }

            // Support info dialog.
            var supportOpen by remember { mutableStateOf(false) }
            // The dialog is composed while supportOpen is true. Tapping outside it or pressing
            // Close sets the flag back to false.
            if (supportOpen) SupportDialog(onDismiss = { supportOpen = false })
            // The click first opens the local support dialog and then calls onHelpClick. A
            // caller's help handler therefore runs in addition to the dialog, not instead of it.
            IconButton(
                onClick = { supportOpen = true; onHelpClick() },
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
            ) {
                helpIcon()
            }

            // Notifications
            IconButton(
                onClick = onNotificationClick,
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
            ) {
                // The badge content is built from notificationCount alone. Clicks on the whole
                // button still go to onNotificationClick.
                BadgedBox(
                    badge = { BadgeContent(notificationCount) }
                ) {
                    notificationIcon()
                }
            }

            // Extra gap before the profile chip, added to the row's own spacedBy spacing.
            Spacer(modifier = Modifier.width(4.dp))

            // Staff User Profile
            var profileMenuExpanded by remember { mutableStateOf(false) }
            // confirmLock is kept separate from the menu flag, so the confirmation dialog can stay
            // open after the menu has closed.
            var confirmLock by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.15f))
                        .clickable { profileMenuExpanded = true }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Avatar Placeholder
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(cardSurface),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.Person,
                            contentDescription = "Staff Avatar",
                            modifier = Modifier.size(20.dp),
                            tint = primaryMaroon
                        )
                    }
                    // Separates the avatar circle from the name and role column.
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = staff.name,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            // Width-capped so long names are ellipsized.
                            modifier = Modifier.widthIn(max = if (info.isNarrow) 90.dp else 160.dp)
                        )
                        // The role text has no width cap, unlike the name above it.
                        Text(
                            text = staff.role,
                            style = MaterialTheme.typography.labelMedium,
                            color = Color.Yellow,
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp
                        )
                    }
                    Icon(
                        Icons.Default.ArrowDropDown,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
                // The menu repeats the name and role at full width, so a name that was ellipsized
                // in the chip can be read in full here.
                DropdownMenu(
                    expanded = profileMenuExpanded,
                    onDismissRequest = { profileMenuExpanded = false }
                ) {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(staff.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text(staff.role, color = Color.Gray, fontSize = 12.sp)
                    }
                    HorizontalDivider()
                    // The item appears only when a handler is supplied. It closes the menu before
                    // calling onMyAccount.
                    if (onMyAccount != null) DropdownMenuItem(
                        text = { Text("My Account") },
                        onClick = { profileMenuExpanded = false; onMyAccount() }
                    )
                    // This item never signs out directly. It closes the menu and raises the
                    // confirmation dialog, so onSignOut needs a second, explicit tap.
                    DropdownMenuItem(
                        text = { signOutLabel() },
                        onClick = {
                            profileMenuExpanded = false
                            confirmLock = true
                        },
                        leadingIcon = { signOutIcon() }
                    )
                }
            }

            // Confirm sign-out.
            if (confirmLock) {
                // Tapping outside the dialog and pressing Cancel both only clear confirmLock.
                // onSignOut is reached solely through SignOutConfirmButton.
                AlertDialog(
                    onDismissRequest = { confirmLock = false },
                    icon = { confirmDialogIcon() },
                    title = { confirmDialogTitle() },
                    text = { Text("${staff.name} will be signed out and the POS will need a sign-in again.") },
                    confirmButton = {
                        SignOutConfirmButton(
                            onSignOut = onSignOut,
                            onDismiss = { confirmLock = false },
                        )
                    },
                    dismissButton = { TextButton(onClick = { confirmLock = false }) { cancelLabel() } }
                )
            }
        }
    }
}

/** Confirms sign-out: closes the confirmation first, then signs out. */
@Composable
internal fun SignOutConfirmButton(onSignOut: () -> Unit, onDismiss: () -> Unit) {
    // Because the dismiss callback runs first, the caller's confirmLock is already cleared by the
    // time onSignOut runs, even if onSignOut throws or replaces the screen.
    Button(
        onClick = {
            onDismiss()
            onSignOut()
        },
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
    ) { signOutLabel() }
}

/**
 * A 20dp white help glyph, sized to fit the 38dp round header button.
 */
@Composable
private fun helpIcon() {
    Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Help", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * Same size and tint as the help icon, so the header buttons look alike.
 */
@Composable
private fun notificationIcon() {
    Icon(Icons.Default.Notifications, contentDescription = "Notifications", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * The glyph for ThemePickerButton, styled like the other header icons.
 */
@Composable
private fun themeIcon() {
    Icon(Icons.Default.Palette, contentDescription = "Theme", modifier = Modifier.size(20.dp), tint = Color.White)
}

/**
 * Used only by SupportIconButton, with the default size and tint.
 */
@Composable
private fun supportIcon() {
    Icon(Icons.Default.SupportAgent, contentDescription = "Support")
}

/**
 * Leading icon of the Sign out menu item. Its contentDescription is null because the "Sign out"
 * label beside it already names the action.
 */
@Composable
private fun signOutIcon() {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
}

/**
 * Shared by the menu item and the confirm button, so both show the same wording.
 */
@Composable
private fun signOutLabel() {
    Text("Sign out")
}

/**
 * Same logout glyph as the menu item, tinted maroon for the dialog.
 */
@Composable
private fun confirmDialogIcon() {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = primaryMaroon)
}

/**
 * Title of the sign-out confirmation dialog.
 */
@Composable
private fun confirmDialogTitle() {
    Text("Sign out?", fontWeight = FontWeight.Bold)
}

/**
 * Label of the button that only closes the sign-out confirmation.
 */
@Composable
private fun cancelLabel() {
    Text("Cancel")
}

/**
 * Header icon of SupportDialog, tinted maroon to match the sign-out dialog.
 */
@Composable
private fun supportDialogIcon() {
    Icon(Icons.Default.SupportAgent, contentDescription = null, tint = primaryMaroon)
}

/**
 * Title of SupportDialog.
 */
@Composable
private fun supportDialogTitle() {
    Text("Support", fontWeight = FontWeight.Bold)
}

/**
 * Label of the green confirm button in SupportDialog, which starts a WhatsApp chat.
 */
@Composable
private fun callButtonLabel() {
    Text("WhatsApp", color = Color.White)
}

/**
 * Label of the button that dismisses SupportDialog.
 */
@Composable
private fun closeLabel() {
    Text("Close")
}

/**
 * Fixed contact details shown in SupportDialog. The phone value is also passed to
 * openWhatsAppChat, which keeps only its digits.
 */
private const val SUPPORT_WHATSAPP = "+10005550100"
private const val SUPPORT_MAIL = "support@helpdesk.example"
private const val SUPPORT_WEB = "www.helpdesk.example"
private const val SUPPORT_NAME = "HELPDESK SUPPORT LLC"

/**
 * Theme picker — Light / Night mode row plus a colour-scheme grid, shown as a
 * header icon with a dropdown.
 */
@Composable
fun ThemePickerButton() {
    // The theme menu has its own open flag, separate from the header's other menus.
    var themeMenuExpanded by remember { mutableStateOf(false) }
    // look.dark marks the selected mode, and look.choose applies a new one.
    val look = AppLook
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { themeMenuExpanded = true },
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.12f))
        ) { themeIcon() }

        // The menu stays open after a mode is picked, because the click handlers below never reset
        // themeMenuExpanded.
        DropdownMenu(
            expanded = themeMenuExpanded,
            onDismissRequest = { themeMenuExpanded = false }
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Mode", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each pair holds a mode's dark flag and its label. A chip counts as selected
                    // when its flag equals look.dark, so exactly one of the two chips is
                    // highlighted at any time.
                    listOf(false to "☀ Light", true to "🌙 Night").forEach { (dark, label) ->
                        val selected = look.dark == dark
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) primaryMaroon else Color.Transparent)
                                .border(
                                    1.dp,
                                    if (selected) primaryMaroon else borderLight,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { look.choose(night = dark) }
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = label,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (selected) Color.White else textPrimary
                            )
                        }
                    }
                }
                Text("Colour", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                // The width cap of 230dp makes the swatches wrap onto several rows instead of
                // stretching the menu.
                FlowRow(
                    modifier = Modifier.widthIn(max = 230.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) { com.zennero.app.ui.theme.ColourSwatches(look) }
            }
        }
    }
}

/**
 * Support shortcut — tap to open the support dialog.
 */
@Composable
fun SupportIconButton() {
    // This flag is independent of the one in TopHeaderBar, so each entry point opens its own
    // dialog.
    var open by remember { mutableStateOf(false) }
    if (open) SupportDialog(onDismiss = { open = false })
    IconButton(onClick = { open = true }) { supportIcon() }
}

/** Support contact dialog — number is selectable, mail/web open externally. */
@Composable
private fun SupportDialog(onDismiss: () -> Unit) {
    // The handler must be read here, during composition, because the click lambdas below run
    // outside composition and cannot read a CompositionLocal themselves.
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { supportDialogTitle() },
        icon = { supportDialogIcon() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The heading, then one row per contact.
                Text(SUPPORT_NAME, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // No onClick is passed, so SupportRow shows the number as selectable text that can
                // be copied.
                SupportRow("Mobile & WhatsApp", SUPPORT_WHATSAPP)
                // runCatching swallows a failure to open the mail client, and the dialog stays
                // open either way.
                SupportRow(
                    "Mail",
                    SUPPORT_MAIL,
                    onClick = {
                        runCatching { uriHandler.openUri("mailto:$SUPPORT_MAIL") }
                    }
                )
                // The https scheme is added here because SUPPORT_WEB holds no scheme of its own.
                SupportRow(
                    "Web",
                    SUPPORT_WEB,
                    onClick = {
                        runCatching { uriHandler.openUri("https://$SUPPORT_WEB") }
                    }
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { openWhatsAppChat(SUPPORT_WHATSAPP, uriHandler) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366))
            ) { callButtonLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { closeLabel() } }
    )
}

/**
 * The fixed 120dp label width lines up every value in one column. Whether onClick is null decides
 * between a tappable link and copyable text.
 */
@Composable
private fun SupportRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, modifier = Modifier.width(120.dp), color = Color.Gray, fontSize = 13.sp)
        if (onClick != null) {
            // Clickable rows get the maroon link colour. Their text cannot be selected.
            Text(
                value,
                modifier = Modifier.clickable { onClick() },
                color = primaryMaroon,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        } else {
            SelectionContainer {
                Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Opens a WhatsApp chat. On Windows prefers the WhatsApp Desktop handler
 * (whatsapp://) and falls back to wa.me when no desktop app is registered or
 * it fails to launch; elsewhere it tries whatsapp:// and then wa.me.
 */
private fun openWhatsAppChat(phone: String, uriHandler: androidx.compose.ui.platform.UriHandler) {
    // Keeps only digits, so the links carry a bare number. For example, "+12-34" becomes "1234". A
    // phone with no digits gives empty links.
    val digits = phone.filter { it.isDigit() }
    val whatsapp = "whatsapp://send?phone=$digits"
    val web = "https://wa.me/$digits"
    // orEmpty turns a missing property into an empty string, which then takes the non-Windows
    // branch.
    val os = System.getProperty("os.name").orEmpty()
    if (os.contains("Windows", ignoreCase = true)) {
        // The work runs on a new thread because waitFor blocks until the registry query ends,
        // which would otherwise freeze the UI.
        Thread {
            val hasApp = runCatching {
                // reg returns exit code 0 only when the key exists, so a registered whatsapp:
                // handler counts as an installed app. Any exception reads as false.
                ProcessBuilder("reg", "query", "HKCR\\whatsapp").start().waitFor() == 0
            }.getOrDefault(false)
            // The && short-circuit skips rundll32 when no handler is registered. isSuccess only
            // means the process started, not that the chat opened.
            val launched = hasApp && runCatching {
                ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", whatsapp).start()
            }.isSuccess
            // Falls back to the web link when there is no handler or the launch threw. Errors from
            // the web link are also ignored.
            if (!launched) {
                runCatching { uriHandler.openUri(web) }
            }
        }.start()
    } else {
        // If the app link throws, recoverCatching tries the web link. A failure there stays inside
        // the discarded Result, so nothing is thrown to the caller.
        runCatching { uriHandler.openUri(whatsapp) }
            .recoverCatching { uriHandler.openUri(web) }
    }
}
