/*
 * Finds a system app's provider for the emoji font intent and wraps a FontMetadataLoader for its
 * authority; null means no such provider is installed.
 */
package emoji

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import belnenex.tasks.FontMetadataLoader
import belnenex.tasks.MetadataLoader

/**
 * 查找系统的表情字体提供者。
 */
object EmojiSupport {
    class FontConfig(val loader: MetadataLoader)

    fun createFontConfig(context: Context): FontConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .map { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
        /**
         * The loader's executor is still unset here and must be assigned before load.
         */
        return FontConfig(FontMetadataLoader(context, provider.authority))
    }
}
