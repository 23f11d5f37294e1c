/*
 * Robolectric tests for DispatchTask's font-load and WebView-load kinds. The font test registers a
 * fake system provider through the shadow package manager and Robolectric's content provider
 * setup, and checks the outcome before and after. The WebView test calls from a background thread
 * and checks that nothing loads until the main looper is idled.
 */
package belnenex.tasks

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.belnenex.jindouyunjiasuqi.RustWebView
import emoji.LoadCallback
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    /**
     * The application whose package manager shadow and content resolver the loader queries.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** Stands in for the system's emoji font provider: serves a font file that the machine has. */
    class FontProvider : ContentProvider() {
        // Opens a font file from the test machine read-only, so this test needs that file to be
        // present.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onCreate() = true
        // Unused by the loader; these minimal answers only satisfy ContentProvider.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Runs kind 0 as BackgroundFontLoader does, on an executor that must be shut down once the outcome is reported. */
    private fun loadFont(): Any {
        // Thread-safe queue because the callback runs on the executor's thread.
        val outcome = LinkedBlockingQueue<Any>()
        // Same settings as BackgroundFontLoader uses.
        val executor = ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, LinkedBlockingDeque())
        val callback = object : LoadCallback {
            override fun onLoaded(font: Typeface) { outcome += font }
            override fun onFailed(throwable: Throwable) { outcome += throwable }
        }
        executor.execute(DispatchTask(BackgroundFontLoader(context), callback, executor, 0))
        // awaitTermination returns true only after a shutdown and the task's end; the 15-second
        // keep-alive alone never terminates the pool.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // single() fails unless exactly one outcome was reported.
        return outcome.single()
    }

    @Test
    fun emojiFontLoadsFromTheSystemProviderOnly() {
        // Before any provider is registered, the load fails with this message.
        assertEquals("EmojiCompat font provider not available on this device.", (loadFont() as Throwable).message)
        // FLAG_SYSTEM is needed because EmojiSupport.createFontConfig keeps only providers from
        // system apps.
        val provider = ProviderInfo().apply {
            authority = "com.example.fonts"
            packageName = "com.example.fonts"
            name = FontProvider::class.java.name
            applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
        }
        // Makes queryIntentContentProviders return this provider for the emoji font intent.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent("androidx.content.action.LOAD_EMOJI_FONT"), ResolveInfo().apply { providerInfo = provider },
        )
        // Binds the authority so openFileDescriptor reaches FontProvider.openFile.
        Robolectric.setupContentProvider(FontProvider::class.java, provider.authority)
        assertTrue(loadFont() is Typeface)
    }

    @Test
    fun webViewLoadsTheUrlOnTheMainThread() {
        val webView = RustWebView(context)
        // join makes sure the post has happened before the checks.
        thread { webView.loadUrlMainThread("http://tauri.localhost/", mapOf("A" to "1", "B" to "2")) }.join()
        // Robolectric's paused main looper has not run the posted task yet.
        assertEquals(null, shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://tauri.localhost/", shadowOf(webView).lastLoadedUrl)
        assertEquals(mapOf("A" to "1", "B" to "2"), shadowOf(webView).lastAdditionalHttpHeaders)
    }
}
