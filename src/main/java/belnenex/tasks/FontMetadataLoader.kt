/*
 * Builds a Typeface from the provider's emoji font file on the assigned executor and reports
 * either the font or any error to the callback.
 */
package belnenex.tasks

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import emoji.LoadCallback
import java.util.concurrent.Executor

/**
 * 在 executor 上从字体提供者取得表情字体文件。
 */
class FontMetadataLoader(private val context: Context, private val authority: String) : MetadataLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(callback: LoadCallback) {
        // executor must be set first: a null one throws here, on the caller's thread, without
        // reaching onFailed.
        synchronized(lock) { executor!! }.execute {
            try {
                val uri = Uri.parse("content://$authority/emojicompat-emoji-font")
                // A null descriptor also ends in onFailed; use closes the descriptor after the
                // Typeface is built.
                context.contentResolver.openFileDescriptor(uri, "r")!!.use {
                    callback.onLoaded(Typeface.Builder(it.fileDescriptor).build())
                }
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}
