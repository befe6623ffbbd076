/*
 * Switches the app language both ways and sets the dark theme from the settings page, checking
 * that the text and the status bar change at once.
 */
package dev.selsalio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.core.view.WindowCompat
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsTest : AppTest() {
  @Test
  fun languageAndAppearanceChangeTheScreenAtOnce() {
    waitFor(tr("连接电脑上的官方 Codex，继续同一个会话。"))
    openDrawer()
    click(tr("设置"))
    scrollTo(tr("应用语言"))
    click(tr("应用语言"))
    scrollTo("简体中文")
    click("简体中文")
    // The whole page switches to Chinese at once (sections keyed by their titles fold up again).
    waitFor("应用语言")
    waitFor("设置")
    click("应用语言")
    scrollTo("English")
    click("English")
    waitFor("App language")
    scrollTo("Dark")
    click("Dark")
    settle()
    compose.onNode(hasText("Dark") and isSelected()).assertExists()
    val window = compose.activity.window
    // In dark theme the status bar uses light icons, so its light-appearance flag must be off.
    assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
  }
}
