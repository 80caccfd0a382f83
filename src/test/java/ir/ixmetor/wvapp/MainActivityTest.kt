/*
 * Robolectric tests that drive MainActivity through its real WebView. Each test finds the WebView
 * by walking the decor view, calls its WebViewClient, WebChromeClient or download listener as the
 * WebView would, and checks loaded URLs, started intents, toasts and views through shadows. After
 * each action, waitForIdle lets composition and posted work settle before the asserts. Every
 * answer the page gets from a file request is appended to picked, so tests can check the exact
 * sequence, nulls included.
 */
package ir.ixmetor.wvapp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Effects run on the main thread as in the app, so that retry's check resumes there
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * The URL the app loads at start, on a www subdomain of the allowed host.
     */
    private val site = "https://www.app-host.example/app/"
    private val activity get() = rule.activity
    /**
     * Searched again on every read, so it follows the current view tree; the assert fails the test
     * if no WebView is attached.
     */
    private val webView get() = findWebView(activity.window.decorView)!!
    /**
     * One entry per file-request answer; a null entry means the page received nothing.
     */
    private val picked = mutableListOf<List<Uri>?>()

    /**
     * Depth-first search that returns the first WebView met, or null for a leaf that is not one.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    private fun text(id: Int) = activity.getString(id)

    private fun assertToast(id: Int) = assertEquals(text(id), ShadowToast.getTextOfLatestToast())

    /**
     * Goes through the back dispatcher like a system back press, then waits so its effects are
     * visible.
     */
    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    /**
     * Only the URL and main-frame flag vary; the rest describe a user-tapped GET with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asks for a single image; capture decides whether the app goes straight to the camera
     * permission or shows the source picker.
     */
    private fun showFileChooser(capture: Boolean) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { picked += it?.toList() }, params)
        rule.waitForIdle()
    }

    /**
     * Replies to the last permission request with one result, after clearing started activities so
     * later lookups see only what the reply launches.
     */
    private fun answerPermission(result: Int) {
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity).clearNextStartedActivities()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        rule.waitForIdle()
    }

    /**
     * The start page loads with JavaScript on, the app's token appended to the user agent, and
     * mixed content refused.
     */
    @Test
    fun startLoadsTheSiteWithItsSettings() {
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" SampleShellApp/1.0"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    /**
     * Two history entries allow exactly one goBack. The first back stays in the app; the second,
     * with nothing left to go back to, finishes the activity.
     */
    @Test
    fun backGoesBackInTheWebViewThenExits() {
        shadowOf(webView).pushEntryToHistory(site)
        shadowOf(webView).pushEntryToHistory(site + "second")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    /**
     * Returning false lets the WebView load: allowed main-frame pages and any subframe stay in
     * place and start nothing. Other hosts, tel and mailto are taken over and open VIEW, DIAL or
     * SENDTO with the URL as data. notapp-host.example shows that a host must match at a name
     * boundary, not by bare suffix.
     */
    @Test
    fun linksStayOnAllowedHostsAndOpenTheirAppOtherwise() {
        val client = webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site + "page")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/frame", false)))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        for ((url, action) in listOf(
            "https://other.example/page" to Intent.ACTION_VIEW,
            "https://notapp-host.example/" to Intent.ACTION_VIEW,
            "tel:+982100000000" to Intent.ACTION_DIAL,
            "mailto:info@app-host.example" to Intent.ACTION_SENDTO
        )) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(url, started.dataString)
        }
        // An intent: URL becomes an intent limited to browsable targets.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")))
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    /**
     * A tapped link read from the hit test opens an allowed host in the same WebView and any other
     * host in an outside activity; onCreateWindow returns true both times.
     */
    @Test
    fun newWindowsLoadAllowedHostsInPlaceAndOthersInTheBrowser() {
        val chrome = webView.webChromeClient!!
        for (url in listOf("https://app-host.example/new", "https://other.example/new")) {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url))
            assertTrue(chrome.onCreateWindow(webView, false, true, null))
        }
        assertEquals("https://app-host.example/new", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://other.example/new", shadowOf(activity).nextStartedActivity.dataString)
        // A script's window, with the earlier tap still in the hit test: its own URL is loaded
        val transport = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, false, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        // The popup's client passes the requested URL back, and it lands in the main WebView.
        transport.webView!!.webViewClient.shouldOverrideUrlLoading(transport.webView, request("https://app-host.example/opened"))
        assertEquals("https://app-host.example/opened", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * An HTTPS download queues one DownloadManager request and confirms with a toast; an ftp URL,
     * which cannot be queued, gets the failure toast.
     */
    @Test
    fun downloadsAreQueuedOrReportFailure() {
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart(site + "files/report.pdf", "agent", "attachment; filename=report.pdf", "application/pdf", 10)
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        assertToast(R.string.download_started)
        listener.onDownloadStart("ftp://app-host.example/report.pdf", "agent", "", "application/pdf", 10)
        assertToast(R.string.download_failed)
    }

    /**
     * A main-page load error hides the WebView behind the error view; retry disables itself while
     * the check runs.
     */
    @Test
    fun loadErrorShowsTheErrorViewAndRetryChecksTheSite() {
        webView.webViewClient.onReceivedError(webView, -2, "host lookup", site)
        rule.waitForIdle()
        val retry = activity.findViewById<View>(R.id.retry_button)!!
        assertEquals(View.GONE, webView.visibility)
        assertTrue(retry.isShown)
        retry.performClick()
        assertFalse(retry.isEnabled)
        // Waits up to 30 s, longer than the checker's two 5 s timeouts, for the error toast, after
        // which retry is shown and enabled again.
        rule.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == text(R.string.error_message) }
        assertTrue(retry.isShown && retry.isEnabled)
    }

    @Test
    fun galleryPickReachesThePageAndDismissGivesNothing() {
        showFileChooser(capture = false)
        rule.onNodeWithText(text(R.string.source_camera)).assertExists()
        rule.onNodeWithText(text(R.string.source_file)).assertExists()
        rule.onNodeWithText(text(R.string.source_gallery)).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", started.type)
        val image = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(image))
        showFileChooser(capture = false)
        rule.onNodeWithText(text(R.string.cancel)).performClick()
        assertEquals(listOf(listOf(image), null), picked)
    }

    /**
     * Capture asks for the camera permission alone; refusing it shows a toast and answers the page
     * with null.
     */
    @Test
    fun captureWithTheCameraPermissionDeniedGivesThePageNothing() {
        showFileChooser(capture = true)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertToast(R.string.permission_denied)
        assertEquals(listOf(null), picked)
    }

    /**
     * Once permission is granted, the camera writes to a FileProvider URI under the package
     * authority. A success result with no data still delivers that saved URI.
     */
    @Test
    fun captureWithTheCameraPermissionGrantedTakesAPictureThroughTheFileProvider() {
        showFileChooser(capture = true)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        val photo = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("ir.ixmetor.wvapp.fileprovider", photo.authority)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), picked)
    }

    /**
     * The custom view covers the screen. Back reports it hidden through the callback instead of
     * leaving, and onHideCustomView removes it and shows the WebView again.
     */
    @Test
    fun fullscreenVideoShowsOverTheScreenUntilHidden() {
        val video = View(activity)
        var hidden = false
        val chrome = webView.webChromeClient!!
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        rule.waitForIdle()
        assertTrue(video.isShown)
        back()
        assertTrue(hidden)
        chrome.onHideCustomView()
        rule.waitForIdle()
        assertFalse(video.isAttachedToWindow)
        assertTrue(webView.isShown)
    }

    /**
     * A 300 px keyboard inset sent to the decor view shrinks the WebView's parent by 261 px, only
     * part of the keyboard's height.
     */
    @Test
    fun keyboardTakesItsFractionOffTheContent() {
        val content = webView.parent as View
        val height = content.height
        val ime = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, ime)
        rule.waitForIdle()
        assertEquals(height - 261, content.height)
    }
}
