/*
 * Wraps app content in a Material 3 theme whose colors follow a single dark-or-light decision made
 * from the app's appearance mode and the system setting. Both color schemes, the corner shapes and
 * the type scale are fixed values built once at file level. Only the choice of scheme changes
 * between compositions. A side effect keeps the system bar icon contrast in step with the chosen
 * scheme, so the icons stay readable against the background.
 */
package dev.selsalio

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Light palette, used whenever the dark check is false; roles not set here keep the
 * lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2457F5),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE9EFFF),
    onPrimaryContainer = Color(0xFF14286B),
    secondary = Color(0xFF55627A),
    secondaryContainer = Color(0xFFECF1FF),
    onSecondaryContainer = Color(0xFF1F2F55),
    background = Color(0xFFFBFCFF),
    onBackground = Color(0xFF1B2230),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B2230),
    surfaceVariant = Color(0xFFEEF1F6),
    onSurfaceVariant = Color(0xFF667185),
    error = Color(0xFFB4342B),
    errorContainer = Color(0xFFFFF0EC),
    onErrorContainer = Color(0xFF7F251E),
    outline = Color(0xFF8A94A6),
    outlineVariant = Color(0xFFE2E6EE),
    surfaceContainer = Color(0xFFF2F4F8),
    surfaceContainerHigh = Color(0xFFEEF1F6),
    surfaceContainerHighest = Color(0xFFE6EAF1),
    surfaceContainerLow = Color(0xFFFAFBFC),
    surfaceContainerLowest = Color(0xFFFFFFFF)
)

/**
 * Dark counterpart that overrides the same set of roles, so switching modes changes every
 * customized role together.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9AC4FF),
    onPrimary = Color(0xFF0C2D54),
    primaryContainer = Color(0xFF233E5B),
    onPrimaryContainer = Color(0xFFDBEBFF),
    secondary = Color(0xFFB8C9DF),
    secondaryContainer = Color(0xFF2B3C50),
    onSecondaryContainer = Color(0xFFE2ECF8),
    background = Color(0xFF18212B),
    onBackground = Color(0xFFE8EEF6),
    surface = Color(0xFF202C39),
    onSurface = Color(0xFFE8EEF6),
    surfaceVariant = Color(0xFF2B394A),
    onSurfaceVariant = Color(0xFFB4C3D5),
    error = Color(0xFFFF9D92),
    errorContainer = Color(0xFF3A221E),
    onErrorContainer = Color(0xFFFFDAD3),
    outline = Color(0xFF91A3BA),
    outlineVariant = Color(0xFF405167),
    surfaceContainer = Color(0xFF243140),
    surfaceContainerHigh = Color(0xFF2B394A),
    surfaceContainerHighest = Color(0xFF34465A),
    surfaceContainerLow = Color(0xFF1C2733),
    surfaceContainerLowest = Color(0xFF141D27)
)

/**
 * Corner radii rise from 6 dp to 24 dp across the five Material shape sizes, for components that
 * read MaterialTheme.shapes.
 */
private val PalmShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

@Composable
fun SelsalioTheme(content: @Composable () -> Unit) {
    // appearanceIsDark turns AppAppearance.mode and the system dark flag into one boolean, which
    // drives both the color scheme and the bar icons.
    val dark = appearanceIsDark(AppAppearance.mode, isSystemInDarkTheme())
    val view = LocalView.current
    val activity = LocalActivity.current
    // SideEffect runs after every successful composition, so the window flags are applied again
    // whenever dark flips, not only on first display.
    SideEffect {
        // LocalActivity is null when no activity hosts this composition, and the bar styling is
        // then skipped.
        val window = activity?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            // A light bar appearance draws dark icons, so it is turned on only for the light
            // scheme; with the dark scheme the icons turn light.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    val scheme = if (dark) DarkColors else LightColors
    // Text styles not given to Typography keep the Material defaults; labelSmall is the only style
    // that uses a monospace family.
    MaterialTheme(
        colorScheme = scheme,
        shapes = PalmShapes,
        typography = Typography(
            headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 40.sp, letterSpacing = (-0.3).sp),
            titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp),
            titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
            bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 26.sp),
            bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
            bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 18.sp),
            labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp),
            labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp),
            labelSmall = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
        ),
        content = content
    )
}
