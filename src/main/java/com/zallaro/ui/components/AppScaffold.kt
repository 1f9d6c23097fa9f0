/*
 * Builds the shell shared by the main screens: an optional status message at the top, the screen's
 * content in the space left below it, and a bottom navigation bar drawn over that content. Tab
 * state is hoisted, so the bar only reports taps through onTabSelected, and the highlighted tab
 * changes only when the caller passes a new selectedTab back in. The scaffold also owns the
 * message timeout and asks the caller to clear the message, while the caller still holds the
 * message state. The bar leaves an empty middle slot, and a separate circular upload button is
 * drawn over that slot.
 */
package com.zallaro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.ui.navigation.MainTab
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramBlue
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurface
import com.zallaro.ui.theme.telegramText
import kotlinx.coroutines.delay

@Composable
fun AppScaffold(
    selectedTab: MainTab,
    message: String?,
    onTabSelected: (MainTab) -> Unit,
    onClearMessage: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Keyed on the message text, a new non-null message cancels any pending delay and starts a
    // fresh 1.5 s timer. Setting the same string again does not restart the effect, and a null
    // message cancels the pending clear.
    LaunchedEffect(message) {
        if (message != null) {
            delay(1_500)
            onClearMessage()
        }
    }
    // The order sets the slot positions. Upload is third of five equal-weight slots, so its empty
    // slot is the exact centre, under the TopCenter-aligned upload button. Telegram is left out,
    // so it never appears in the bar.
    val tabs = listOf(MainTab.Home, MainTab.Files, MainTab.Upload, MainTab.Gallery, MainTab.Settings)
    Surface(Modifier.fillMaxSize(), color = telegramBg) {
        // The safe-drawing inset padding applies to everything inside this box, so the message,
        // the content and the bar all avoid the system bars and cutouts.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Column(Modifier.fillMaxSize()) {
                if (message != null) {
                    StatusMessage(
                        message = message,
                        onClear = onClearMessage,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    )
                }
                // The weight gives content all the height that the status message, when shown,
                // does not use.
                Box(Modifier.weight(1f)) {
                    // The bar is drawn on top of this area, not below it, so content must use the
                    // 96 dp bottom padding to keep its last items out from under the bar's 78 dp
                    // row.
                    content(PaddingValues(bottom = 96.dp))
                }
            }
            // It is declared after the Column, so it draws over the content.
            BottomNavBar(
                tabs = tabs,
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

@Composable
private fun BottomNavBar(
    tabs: List<MainTab>,
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 0.dp),
    ) {
        // All three modifiers use the same top-rounded shape, so the shadow, the fill and the
        // outline share their corners. The shadow comes first, so it is drawn beneath the fill.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(78.dp)
                .shadow(
                    elevation = 24.dp,
                    shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                    ambientColor = Color(0x26070C34),
                    spotColor = Color(0x22087BFF),
                )
                .background(
                    color = telegramSurface,
                    shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                )
                .border(
                    1.dp,
                    telegramBorder.copy(alpha = 0.72f),
                    RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (tab in tabs) {
                // The Upload tab gets a weighted spacer instead of an item, so it still takes one
                // of the five equal widths.
                if (tab == MainTab.Upload) {
                    // Empty slot; the raised upload button is drawn over it
                    Spacer(Modifier.weight(1f))
                } else {
                    BottomNavItem(
                        tab = tab,
                        selected = selectedTab == tab,
                        enabled = true,
                        onClick = { onTabSelected(tab) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // It is declared after the Row, so it draws on top of the spacer. TopCenter only lines it
        // up with the Upload gap while that gap is the middle slot.
        BottomUploadButton(
            selected = selectedTab == MainTab.Upload,
            onClick = { onTabSelected(MainTab.Upload) },
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

@Composable
private fun BottomUploadButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection inverts the scheme: a primary fill with a faint white outline, or a white fill
    // with a border-coloured outline.
    val containerColor = if (selected) telegramPrimary else Color.White
    val outlineColor = if (selected) Color.White.copy(alpha = 0.42f) else telegramBorder.copy(alpha = 0.82f)
    // The Surface itself is transparent and only provides the circular click target and the
    // shadow. The visible fill and outline come from the inner Box.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = Color.Transparent,
        modifier = modifier
            .size(68.dp)
            .shadow(
                elevation = if (selected) 18.dp else 8.dp,
                shape = CircleShape,
                ambientColor = if (selected) Color(0x40087BFF) else Color(0x18070C34),
                spotColor = if (selected) Color(0x52087BFF) else Color(0x14070C34),
            ),
    ) {
        Box(
            Modifier
                .background(containerColor, CircleShape)
                .border(1.dp, outlineColor, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The logo and the label share one centred Box, so the label is drawn over the logo.
            // When unselected, the logo is dimmed to 36% opacity under the text.
            CloudLogo(
                Modifier
                    .size(58.dp)
                    .alpha(if (selected) 1f else 0.36f),
                animated = false,
            )
            Text("Upload", color = if (selected) Color.White else telegramText, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun BottomNavItem(
    tab: MainTab,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One tint drives the icon, the label and the selection state, so they always change together.
    val tint = if (selected) telegramPrimary else telegramSubtext
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        color = Color.Transparent,
    ) {
        Column(
            Modifier.padding(horizontal = 2.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppIcon(tab.glyph(), tint, Modifier.size(24.dp))
            // Each item gets only a fifth of the row width, so long labels are cut to one line
            // with an ellipsis instead of wrapping and making the item taller.
            Text(
                tab.label,
                color = tint,
                fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            // The indicator always takes up its 20×3 dp and is only made transparent when the item
            // is not selected, so item height stays the same as selection moves.
            Box(
                Modifier
                    .size(width = 20.dp, height = 3.dp)
                    .background(
                        if (selected) telegramBlue else Color.Transparent,
                        RoundedCornerShape(99.dp),
                    ),
            )
        }
    }
}

/**
 * Maps each tab to its icon. Telegram has a glyph even though the bar's tab list leaves it out,
 * and Upload's glyph is never drawn because that slot renders a spacer.
 */
private fun MainTab.glyph(): AppGlyph = when (this) {
    MainTab.Home -> AppGlyph.Home
    MainTab.Files -> AppGlyph.Folder
    MainTab.Upload -> AppGlyph.Upload
    MainTab.Gallery -> AppGlyph.Image
    MainTab.Settings -> AppGlyph.Settings
    MainTab.Telegram -> AppGlyph.Cloud
}
