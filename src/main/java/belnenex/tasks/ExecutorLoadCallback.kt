/*
 * Wraps a LoadCallback so that the executor running the load is shut down right after either
 * outcome is passed on.
 */
package belnenex.tasks

import android.graphics.Typeface
import emoji.LoadCallback
import java.util.concurrent.ThreadPoolExecutor

/**
 * 转交加载结果，然后关闭后台线程池。
 */
class ExecutorLoadCallback(private val callback: LoadCallback, private val executor: ThreadPoolExecutor) : LoadCallback {
    override fun onLoaded(font: Typeface) {
        try {
            callback.onLoaded(font)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
