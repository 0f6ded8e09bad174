/*
 * Picks a Material3 color scheme and wraps content in MaterialTheme. Wallpaper-based dynamic
 * colors are used only when dynamicColor is set and the device runs Android 12 or later. In every
 * other case, including a dynamic request on an older device, the default dark or light scheme
 * follows darkTheme.
 */
package cn.quatatix.flowmix.ui

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Flowmix 主题（Material3）
 * @param dynamicColor Android 12 起使用壁纸取色
 */
@Composable
fun FlowmixTheme(darkTheme: Boolean, dynamicColor: Boolean, content: @Composable () -> Unit) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
