/*
 * Starts the emoji font load in the background when the activity is created; onCreate does not
 * wait for it, and the outcome is only logged.
 */
package com.belnenex.jindouyunjiasuqi

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import app.tauri.TauriActivity
import belnenex.tasks.BackgroundFontLoader
import emoji.LoadCallback

class MainActivity : TauriActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundFontLoader(this).load(object : LoadCallback {
            override fun onLoaded(font: Typeface) {
                Log.i("BelneNex", "表情字体已加载")
            }

            override fun onFailed(throwable: Throwable) {
                // A null message logs as the text null.
                Log.w("BelneNex", "表情字体加载失败 error=${throwable.message}")
            }
        })
    }
}
