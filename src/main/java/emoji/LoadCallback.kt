/*
 * Receives either the loaded emoji Typeface or the error that stopped the load.
 */
package emoji

import android.graphics.Typeface

/**
 * 表情字体加载结果的回调。
 */
interface LoadCallback {
    fun onLoaded(font: Typeface)

    fun onFailed(throwable: Throwable)
}
