/*
 * Runs the emoji font load as DispatchTask kind 0 on a new executor made for each call.
 */
package belnenex.tasks

import android.content.Context
import emoji.LoadCallback
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 在后台线程加载表情字体。
 */
class BackgroundFontLoader(val context: Context) {
    fun load(callback: LoadCallback) {
        // Zero core threads plus an unbounded queue means one worker at most, and it ends after 15
        // idle seconds.
        val executor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingDeque())
        executor.execute(DispatchTask(this, callback, executor, 0))
    }
}
