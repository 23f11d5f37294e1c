// Stand-in for Tauri's Android library, which no registry here serves: the activity a Tauri app's MainActivity extends.
package app.tauri

import android.app.Activity

abstract class TauriActivity : Activity()
