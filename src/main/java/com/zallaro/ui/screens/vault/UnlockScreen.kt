/*
 * Draws the vault unlock screen in Jetpack Compose. The layers are a painted background, then a
 * centered card holding a password field, an unlock button, an optional fingerprint button, a
 * fixed notice and an optional message banner, then a row of three labeled icons below the card.
 * UnlockScreen holds the only state, the typed password and whether it is shown, and passes both
 * down to stateless helpers. Unlock attempts, biometric requests and banner dismissal go out
 * through callbacks. The caller's busy flag and message decide what is enabled, what the button
 * says and whether a banner appears.
 */
package com.zallaro.ui.screens.vault

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallaro.ui.components.AppGlyph
import com.zallaro.ui.components.AppIcon
import com.zallaro.ui.components.LogoMark
import com.zallaro.ui.theme.telegramBg
import com.zallaro.ui.theme.telegramBorder
import com.zallaro.ui.theme.telegramDanger
import com.zallaro.ui.theme.telegramPrimary
import com.zallaro.ui.theme.telegramSubtext
import com.zallaro.ui.theme.telegramSurface
import com.zallaro.ui.theme.telegramText

/**
 * Keeps the password with remember, not rememberSaveable, so it survives recomposition but is
 * reset when the screen leaves composition or the activity is recreated. After onUnlock runs, the
 * typed text stays in the field, so the caller sees the result through busy and message alone.
 */
@Composable
fun UnlockScreen(
    busy: Boolean,
    message: String?,
    biometricEnabled: Boolean,
    biometricAvailable: Boolean,
    onUnlock: (String) -> Unit,
    onBiometricUnlock: () -> Unit,
    onClearMessage: () -> Unit
) {
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // A message equal to "App locked." in any letter case is hidden, because SecurityNotice always
    // shows that same text. The == true turns a null message into false. For example, "APP
    // LOCKED." hides the banner, while "App locked" without the period still shows it.
    val showingLockedMessage = message?.equals("App locked.", ignoreCase = true) == true
    val showMessage = message != null && !showingLockedMessage

    // imePadding on the outer box shrinks the usable area while the keyboard is open, so the
    // scrolling column below can bring the field and button into view.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(telegramBg)
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so it sits beneath everything else. It fills the whole box and ignores
        // system insets, while the content below is inset.
        LockScreenBackground()

        // Measures after the safe-drawing insets, so maxWidth and maxHeight are the space left for
        // content, not the raw screen size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // Widths below 370dp get 18dp side padding and all others get 24dp. For example, 360dp
            // gives 18dp, and exactly 370dp gives 24dp.
            val horizontalPadding = if (maxWidth < 370.dp) 18.dp else 24.dp
            // The top gap shrinks in steps with available height. At 820dp or more it is 116dp,
            // from 720dp up to 820dp it is 76dp, and below that it is 34dp. For example, a
            // 760dp-tall area gets 76dp.
            val topSpacer = when {
                maxHeight >= 820.dp -> 116.dp
                maxHeight >= 720.dp -> 76.dp
                else -> 34.dp
            }

            // The scroll state is remembered, so the scroll position holds across recompositions.
            // Scrolling lets the card stay reachable when the keyboard padding or a short screen
            // leaves less height than the content needs.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(topSpacer))

                LockCard {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LogoTile()

                        Spacer(Modifier.height(34.dp))

                        // Newlines are removed both here and inside LockPasswordField, so pasted
                        // text such as "abc\n" is stored as "abc". The field is locked while busy,
                        // so the text cannot change during an unlock attempt.
                        LockPasswordField(
                            password = password,
                            onPasswordChange = { password = it.replace("\n", "") },
                            passwordVisible = passwordVisible,
                            onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                            enabled = !busy
                        )

                        Spacer(Modifier.height(18.dp))

                        // The button is enabled only when not busy and the password has at least
                        // one non-whitespace character, so "   " keeps it disabled. The password
                        // reaches onUnlock untrimmed, with any leading or trailing spaces exactly
                        // as typed.
                        UnlockButton(
                            text = if (busy) "Unlocking..." else "Unlock",
                            enabled = !busy && password.isNotBlank(),
                            onClick = { onUnlock(password) }
                        )

                        // Both flags must be true. The divider and its spacers sit inside the
                        // condition, so no empty gap remains when the fingerprint option is
                        // hidden.
                        if (biometricEnabled && biometricAvailable) {
                            Spacer(Modifier.height(18.dp))

                            OrDivider()

                            Spacer(Modifier.height(16.dp))

                            // Unlike the unlock button, this one depends only on busy, so it can
                            // be used with an empty password field.
                            FingerprintButton(
                                text = "Use Fingerprint",
                                enabled = !busy,
                                onClick = onBiometricUnlock
                            )
                        }

                        Spacer(Modifier.height(22.dp))

                        SecurityNotice()

                        // The explicit null check next to showMessage lets message be used as a
                        // non-null String inside the block.
                        if (showMessage && message != null) {
                            Spacer(Modifier.height(14.dp))
                            // Error styling comes from keyword matching. Any message containing
                            // "failed", "error" or "incorrect" in any case, such as "Unlock
                            // failed" or "Incorrect password", is drawn in the danger color. Any
                            // other text uses the primary color.
                            InlineBanner(
                                text = message,
                                isError = message.contains("failed", ignoreCase = true) || message.contains("error", ignoreCase = true) || message.contains("incorrect", ignoreCase = true),
                                onDismiss = onClearMessage
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Placed outside LockCard, so it scrolls with the card but is not part of the
                // card's surface.
                TrustRow()

                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Paints in back-to-front order: a flat fill, a wave across the top, a shape on each side, then
 * two dot grids. Every coordinate is a fraction of the canvas size, so the pattern stretches with
 * the screen rather than keeping fixed positions.
 */
@Composable
private fun LockScreenBackground() {
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawRect(Color(0xFFF8FBFF))

        // Starts on the left edge 18% down and runs two cubic curves to the right edge at 3%
        // height. It then goes up to the top-right and top-left corners and closes, which fills
        // the band above the curve.
        val blueWash = Path().apply {
            moveTo(0f, size.height * 0.18f)
            cubicTo(
                size.width * 0.23f,
                size.height * 0.10f,
                size.width * 0.42f,
                size.height * 0.23f,
                size.width * 0.62f,
                size.height * 0.15f
            )
            cubicTo(
                size.width * 0.82f,
                size.height * 0.08f,
                size.width * 0.88f,
                size.height * 0.02f,
                size.width,
                size.height * 0.03f
            )
            lineTo(size.width, 0f)
            lineTo(0f, 0f)
            close()
        }
        drawPath(blueWash, Color(0xFFEAF4FF))

        // A single curve leaves the left edge at 30% height, bulges inward to about a fifth of the
        // width and returns to the left edge at 52%. close() seals it with a straight run along
        // that edge.
        val leftWash = Path().apply {
            moveTo(0f, size.height * 0.30f)
            cubicTo(
                size.width * 0.18f,
                size.height * 0.36f,
                size.width * 0.22f,
                size.height * 0.50f,
                0f,
                size.height * 0.52f
            )
            close()
        }
        drawPath(leftWash, Color(0xFFE6F2FF).copy(alpha = 0.82f))

        // Two curves go from the right edge at 13% height inward to a point at 70% width and 31%
        // height, then back out to the right edge at 32%. close() joins the right edge to form a
        // pointed shape.
        val rightWash = Path().apply {
            moveTo(size.width, size.height * 0.13f)
            cubicTo(
                size.width * 0.87f,
                size.height * 0.14f,
                size.width * 0.84f,
                size.height * 0.25f,
                size.width * 0.70f,
                size.height * 0.31f
            )
            cubicTo(
                size.width * 0.84f,
                size.height * 0.28f,
                size.width * 0.92f,
                size.height * 0.34f,
                size.width,
                size.height * 0.32f
            )
            close()
        }
        drawPath(rightWash, Color(0xFFE6F2FF).copy(alpha = 0.92f))

        val dotColor = Color(0xFF93C7F9).copy(alpha = 0.22f)
        // The radius is taken from the shorter side, so dots keep a similar size in portrait and
        // landscape. For example, a 400×800 canvas gives 0.0038 × 400 = 1.52px.
        val dotRadius = size.minDimension * 0.0038f
        val topDotsOrigin = Offset(size.width * 0.14f, size.height * 0.21f)
        // The horizontal step scales with width and the vertical step (0.009) with height. On
        // 400×800 that is 12.8px across and 7.2px down. The 9×12 grid of 108 dots starts at (56,
        // 168), and its last column sits at 56 + 11 × 12.8 = 196.8.
        val dotSpacing = size.width * 0.032f
        repeat(9) { row ->
            repeat(12) { col ->
                drawCircle(
                    color = dotColor,
                    radius = dotRadius,
                    center = Offset(
                        x = topDotsOrigin.x + col * dotSpacing,
                        y = topDotsOrigin.y + row * size.height * 0.009f
                    )
                )
            }
        }

        // This second 8×11 grid uses its own horizontal step of 0.026 × width, which is 10.4px
        // from x = 304 on a 400px canvas. copy(alpha = 0.18f) replaces the 0.22 alpha rather than
        // multiplying it, so these dots are slightly fainter.
        val rightDotsOrigin = Offset(size.width * 0.76f, size.height * 0.38f)
        repeat(8) { row ->
            repeat(11) { col ->
                drawCircle(
                    color = dotColor.copy(alpha = 0.18f),
                    radius = dotRadius,
                    center = Offset(
                        x = rightDotsOrigin.x + col * size.width * 0.026f,
                        y = rightDotsOrigin.y + row * size.height * 0.009f
                    )
                )
            }
        }
    }
}

/**
 * Modifier order matters here. The shadow comes before the background so it is painted behind the
 * fill, and padding comes last so it insets only the content. The same shape goes to the shadow,
 * background and border, so their outlines match.
 */
@Composable
private fun LockCard(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(34.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 28.dp,
                shape = shape,
                ambientColor = Color(0x17087BFF),
                spotColor = Color(0x17070C34)
            )
            .background(telegramSurface, shape)
            .border(1.dp, Color.White.copy(alpha = 0.86f), shape)
            .padding(horizontal = 22.dp, vertical = 20.dp)
    ) {
        content()
    }
}

/**
 * The 66dp mark sits centered in a 68dp tile, leaving 1dp on each side. Because clip follows the
 * background, it clips only the mark to the rounded corners, not the shadow.
 */
@Composable
internal fun LogoTile() {
    Box(
        modifier = Modifier
            .size(68.dp)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(22.dp),
                ambientColor = Color(0x1C087BFF),
                spotColor = Color(0x20070C34)
            )
            .background(Color.White, RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp)),
        contentAlignment = Alignment.Center
    ) {
        LogoMark(size = 66.dp)
    }
}

/**
 * Stateless: the caller owns the text and the visibility flag. Three children are stacked in a
 * fixed 48dp box. The lock icon is pinned to the start and the eye toggle to the end. The text
 * field between them has 38dp padding on both sides so its text does not run under either icon.
 */
@Composable
internal fun LockPasswordField(
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordVisible: Boolean,
    onTogglePasswordVisibility: () -> Unit,
    enabled: Boolean
) {
    val shape = RoundedCornerShape(17.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Color.White, shape)
            .border(1.4.dp, Color(0xFFB5D2F7), shape)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        AppIcon(
            glyph = AppGlyph.Lock,
            tint = Color(0xFF7B8799),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(23.dp)
        )
        BasicTextField(
            value = password,
            onValueChange = { onPasswordChange(it.replace("\n", "")) },
            enabled = enabled,
            textStyle = TextStyle(
                color = telegramText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            ),
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                .padding(start = 38.dp, end = 38.dp),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint depends on isBlank, so a password made only of spaces still shows
                    // it. innerTextField is placed after the hint in the same Box and is drawn on
                    // top of it.
                    if (password.isBlank()) {
                        Text(
                            text = "Vault password or PIN",
                            color = Color(0xFF9AA3B3),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 18.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    innerTextField()
                }
            }
        )
        // The Surface's onClick makes a 42dp circular touch target, larger than the 23dp eye drawn
        // inside it. The toggle is disabled along with the field while busy.
        Surface(
            onClick = onTogglePasswordVisibility,
            enabled = enabled,
            shape = CircleShape,
            color = Color.Transparent,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(42.dp)
        ) {
            Box(contentAlignment = Alignment.Center) {
                EyeIcon(
                    tint = if (passwordVisible) telegramPrimary else Color(0xFF7B8799),
                    modifier = Modifier.size(23.dp)
                )
            }
        }
    }
}

/**
 * The Surface only handles clicks and shape, with a transparent color. The inner Box paints the
 * gradient instead. When disabled, the same border color is listed twice, which gives a flat fill.
 */
@Composable
internal fun UnlockButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(17.dp),
        color = Color.Transparent,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        if (enabled) listOf(Color(0xFF1F8BFF), Color(0xFF006BFF))
                        else listOf(telegramBorder, telegramBorder)
                    ),
                    RoundedCornerShape(17.dp)
                )
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon is pinned to the start while the Text uses the Box's center alignment, so
            // the label stays centered across the full button width no matter where the icon sits.
            AppIcon(
                glyph = AppGlyph.Lock,
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(23.dp)
            )
            Text(
                text = text,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Unlike UnlockButton, this Surface paints its own white fill and border. Only the icon tint and
 * text color change when disabled.
 */
@Composable
internal fun FingerprintButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(17.dp)
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE0E5ED)),
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            FingerprintIcon(
                tint = if (enabled) telegramPrimary else telegramSubtext,
                modifier = Modifier.size(25.dp)
            )
            Spacer(Modifier.width(22.dp))
            Text(
                text = text,
                color = if (enabled) telegramText else telegramSubtext,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Both lines have weight 1, so they split the width left after the padded "or" label equally.
 */
@Composable
internal fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        DividerLine(modifier = Modifier.weight(1f))
        Text(
            text = "or",
            color = telegramSubtext,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            modifier = Modifier.padding(horizontal = 18.dp)
        )
        DividerLine(modifier = Modifier.weight(1f))
    }
}

/**
 * Width comes only from the caller's modifier. With the default Modifier the box has no width and
 * draws nothing, so callers pass something like weight.
 */
@Composable
private fun DividerLine(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(1.dp)
            .background(Color(0xFFE7ECF3))
    )
}

/**
 * Has no inputs and always shows the same two lines. The text Column takes the remaining width
 * through weight, so its single-line ellipsis cuts off at the row's edge instead of overflowing.
 */
@Composable
internal fun SecurityNotice() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF0F6FF), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(Color(0xFFE0F0FF), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            AppIcon(
                glyph = AppGlyph.Shield,
                tint = telegramPrimary,
                modifier = Modifier.size(22.dp)
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "App locked.",
                color = telegramText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "Your data is secure and encrypted.",
                color = Color(0xFF5E687B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The two dividers have a fixed 1dp width, so the three items, each with weight 1, split the rest
 * of the row equally.
 */
@Composable
private fun TrustRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        TrustItem(
            title = "Secure",
            glyph = TrustGlyph.Shield,
            modifier = Modifier.weight(1f)
        )
        VerticalTrustDivider()
        TrustItem(
            title = "Private",
            glyph = TrustGlyph.Lock,
            modifier = Modifier.weight(1f)
        )
        VerticalTrustDivider()
        TrustItem(
            title = "Encrypted",
            glyph = TrustGlyph.Diamond,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun VerticalTrustDivider() {
    Box(
        modifier = Modifier
            .height(44.dp)
            .width(1.dp)
            .background(Color(0xFFE6EDF7))
    )
}

/**
 * Shield and Lock use AppIcon glyphs, while Diamond is drawn by DiamondIcon in this file. All
 * three use the same tint and 22dp size, so the row looks uniform.
 */
@Composable
private fun TrustItem(
    title: String,
    glyph: TrustGlyph,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        when (glyph) {
            TrustGlyph.Shield -> AppIcon(AppGlyph.Shield, tint = Color(0xFF70AEE8), modifier = Modifier.size(22.dp))
            TrustGlyph.Lock -> AppIcon(AppGlyph.Lock, tint = Color(0xFF70AEE8), modifier = Modifier.size(22.dp))
            TrustGlyph.Diamond -> DiamondIcon(tint = Color(0xFF70AEE8), modifier = Modifier.size(22.dp))
        }
        Text(
            text = title,
            color = Color(0xFF6FAADE),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Two mirrored cubics meet at 8% and 92% of the width, at 52% height, forming a closed almond. It
 * is filled at 12% alpha and then stroked. For a 23dp icon the stroke is 2.3dp and the pupil
 * radius is 0.16 × 23 = 3.68dp.
 */
@Composable
private fun EyeIcon(
    tint: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.10f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        val eye = Path().apply {
            moveTo(size.width * 0.08f, size.height * 0.52f)
            cubicTo(size.width * 0.25f, size.height * 0.24f, size.width * 0.75f, size.height * 0.24f, size.width * 0.92f, size.height * 0.52f)
            cubicTo(size.width * 0.75f, size.height * 0.80f, size.width * 0.25f, size.height * 0.80f, size.width * 0.08f, size.height * 0.52f)
            close()
        }
        drawPath(eye, tint.copy(alpha = 0.12f))
        drawPath(eye, tint, style = stroke)
        drawCircle(
            color = tint,
            radius = size.minDimension * 0.16f,
            center = Offset(size.width * 0.50f, size.height * 0.52f),
            style = stroke
        )
    }
}

/**
 * Draws three nested arcs that narrow toward the center, a short vertical stem and two slanted
 * strokes at the bottom. Angles are in degrees, clockwise from the 3 o'clock position. The outer
 * arc runs from 196° through 196 + 238 = 434°, ending at 74°, so each arc is open at the bottom.
 */
@Composable
private fun FingerprintIcon(
    tint: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.09f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )

        // Converts a bounding box given as fractions into a pixel offset and size. On a 25px
        // canvas, the first arc's box runs from (3.75, 3) to (21.25, 22), giving a size of 17.5 ×
        // 19.
        fun arc(left: Float, top: Float, right: Float, bottom: Float, start: Float, sweep: Float) {
            drawArc(
                color = tint,
                startAngle = start,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(size.width * left, size.height * top),
                size = Size(size.width * (right - left), size.height * (bottom - top)),
                style = stroke
            )
        }

        arc(0.15f, 0.12f, 0.85f, 0.88f, 196f, 238f)
        arc(0.27f, 0.23f, 0.73f, 0.79f, 190f, 255f)
        arc(0.38f, 0.34f, 0.62f, 0.68f, 185f, 268f)
        // drawLine takes width separately from Stroke, so stroke.width is passed explicitly to
        // match the arcs.
        drawLine(
            color = tint,
            start = Offset(size.width * 0.50f, size.height * 0.51f),
            end = Offset(size.width * 0.50f, size.height * 0.78f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.34f, size.height * 0.78f),
            end = Offset(size.width * 0.30f, size.height * 0.92f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.62f, size.height * 0.74f),
            end = Offset(size.width * 0.58f, size.height * 0.92f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
    }
}

/**
 * The outline runs through the top point (50%, 12%), the right point (84%, 34%), the bottom point
 * (50%, 88%) and the left point (16%, 34%). It is filled faintly and then stroked. The three lines
 * that follow add a horizontal band at 34% and two facet lines from the top point down to 38% and
 * 62% along that band.
 */
@Composable
private fun DiamondIcon(
    tint: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(
            width = size.minDimension * 0.10f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        val diamond = Path().apply {
            moveTo(size.width * 0.50f, size.height * 0.12f)
            lineTo(size.width * 0.84f, size.height * 0.34f)
            lineTo(size.width * 0.50f, size.height * 0.88f)
            lineTo(size.width * 0.16f, size.height * 0.34f)
            close()
        }
        drawPath(diamond, tint.copy(alpha = 0.12f))
        drawPath(diamond, tint, style = stroke)
        drawLine(
            color = tint,
            start = Offset(size.width * 0.16f, size.height * 0.34f),
            end = Offset(size.width * 0.84f, size.height * 0.34f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.50f, size.height * 0.12f),
            end = Offset(size.width * 0.38f, size.height * 0.34f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.50f, size.height * 0.12f),
            end = Offset(size.width * 0.62f, size.height * 0.34f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round
        )
    }
}

/** A message line inside the lock card, red for errors; tapping OK clears it. */
@Composable
private fun InlineBanner(text: String, isError: Boolean, onDismiss: () -> Unit) {
    // One color drives the text, the OK button and the 10% alpha background, so all three switch
    // together between error and normal styling.
    val color = if (isError) telegramDanger else telegramPrimary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text takes the width left over after the OK button and has no line limit, so long
        // messages wrap instead of pushing the button off. The row pads only the start, and the
        // end spacing comes from TextButton's own content padding.
        Text(text, modifier = Modifier.weight(1f), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onDismiss) { Text("OK", color = color, fontWeight = FontWeight.Black) }
    }
}
