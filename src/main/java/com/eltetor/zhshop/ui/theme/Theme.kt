package com.eltetor.zhshop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 主色，与 res/values/colors.xml 的 primary 相同 */
val zhPrimary = Color(0xFF4FC3F7)

/** 深色配色，取自 res/values/colors.xml */
private val ZhColorScheme = darkColorScheme(
    primary = zhPrimary,
    onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFF0D4A66),
    onPrimaryContainer = Color(0xFFD6F2FF),
    secondary = Color(0xFF81C784),
    secondaryContainer = Color(0xFF1B4D2E),
    tertiary = Color(0xFFFFB74D),
    error = Color(0xFFEF5350),
    background = Color(0xFF0B0F13),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF161B20),
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFF2A323A),
    onSurfaceVariant = Color(0xFFB8C4CC),
    surfaceContainer = Color(0xFF1B2127),
    surfaceContainerHigh = Color(0xFF222A31),
    surfaceContainerHighest = Color(0xFF2A333B),
    outline = Color(0xFF3A4650),
    outlineVariant = Color(0xFF262E35),
)

/** 应用的 Compose 主题（关于页） */
@Composable
fun ZhShopTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ZhColorScheme, content = content)
}

/** Expressive 组件的主题：同一配色（弹簧动效见 ZhExpressiveMotion） */
@Composable
fun ExpressiveTheme(content: @Composable () -> Unit) = ZhShopTheme(content)
