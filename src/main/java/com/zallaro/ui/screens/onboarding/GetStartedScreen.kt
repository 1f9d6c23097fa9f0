/*
 * Draws a full-screen welcome image with two tappable areas laid over its bottom edge, one calling
 * onGetStarted and one calling onLogin. The navigation bar's bottom inset is read once and added
 * to the image's padding and to both buttons' bottom padding, so all three sit above the system
 * bar together.
 */
package com.zallaro.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zallaro.R
import com.zallaro.ui.theme.telegramPrimary

/**
 * Holds no state: both actions come from the caller, and this screen only invokes them when
 * tapped.
 */
@Composable
fun GetStartedScreen(
    onGetStarted: () -> Unit,
    onLogin: () -> Unit,
) {
    // Converts the bar's pixel inset to dp with the current density; for example, 63 px at density
    // 2.625 gives 24.dp.
    val navigationBottom = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4FAFF)),
    ) {
        // Crop fills the area while keeping the aspect ratio, so the image's edges may be cut off.
        // The null description keeps the image out of accessibility, since each target carries its
        // own label.
        Image(
            painter = painterResource(R.drawable.welcome_onboarding),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = navigationBottom),
            contentScale = ContentScale.Crop,
        )

        // Hit targets placed over the image; the placeholder image draws no buttons, so each names itself.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 28.dp, end = 28.dp, bottom = 50.dp + navigationBottom)
                .fillMaxWidth()
                .height(48.dp)
                .background(telegramPrimary, RoundedCornerShape(24.dp))
                .semantics { contentDescription = "Get Started" }
                .clickable(onClick = onGetStarted),
            contentAlignment = Alignment.Center,
        ) {
            Text("Get Started", color = Color.White, fontWeight = FontWeight.Bold)
        }
        // Sits below the Get Started bar, at 8.dp above the inset against 50.dp. It has no
        // background of its own, so its white text is drawn straight over the image.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp + navigationBottom)
                .width(190.dp)
                .height(36.dp)
                .semantics { contentDescription = "Login" }
                .clickable(onClick = onLogin),
            contentAlignment = Alignment.Center,
        ) {
            Text("Login", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
