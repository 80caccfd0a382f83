/*
 * Hosts one long-lived WebView inside a Compose screen and routes everything the page asks for:
 * navigation, popups, downloads, file uploads and fullscreen video. The WebView is created once
 * and remembered. A DisposableEffect attaches its clients and download listener, loads the start
 * URL, and destroys the WebView on dispose. Client callbacks write Compose state (loading,
 * progress, fullscreen view, dialog flag), and recomposition turns that state into progress
 * indicators, the fullscreen overlay and the source dialog. Links are judged by
 * shouldStayInWebView against AppConfig.ALLOWED_HOSTS; other links go to tryOpenWithIntent, then
 * to openInExternalBrowser.
 */
package ir.ixmetor.wvapp.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.ixmetor.wvapp.R
import ir.ixmetor.wvapp.config.AppConfig
import ir.ixmetor.wvapp.util.ConnectivityChecker
import ir.ixmetor.wvapp.util.PermissionHelper
import ir.ixmetor.wvapp.util.rememberFileChooserHelper
import kotlinx.coroutines.launch

/**
 * Back goes from fullscreen video to WebView history and then to onExitRequested. onShowToast
 * receives already-resolved string resources.
 */
@Composable
fun WebViewScreen(
    onExitRequested: () -> Unit,
    onShowToast: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps the same WebView across recompositions. Only the effect's onDispose destroys
    // it, so nothing may use it after that.
    val webView = remember { createConfiguredWebView(context) }

    // Last URL the page finished loading
    val currentUrl = remember { mutableStateOf("https://www.app-host.example/app/") }

    // The retry check runs in this scope, so it is cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Fullscreen video
    var fullscreenView by remember { mutableStateOf<View?>(null) }
    // Kept with the custom view so BackHandler can ask WebView to leave fullscreen. Both values
    // are cleared only when onHideCustomView arrives.
    var fullscreenCallback by remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }

    // File chooser
    val helper = rememberFileChooserHelper()
    // True shows SourcePickerDialog. It is set directly, or from the storage permission callback
    // after a grant.
    var showSourceDialog by remember { mutableStateOf(false) }
    // Marks that the camera permission result should open the camera. The flag is cleared on both
    // grant and denial, so one request opens the camera at most once.
    var pendingCameraLaunch by remember { mutableStateOf(false) }

    // UI state
    var isLoading by remember { mutableStateOf(true) }
    // Ranges 0–100 from onProgressChanged. onPageStarted resets it to 0, which means "no update
    // yet" and selects the spinner rather than the bar.
    var progress by remember { mutableIntStateOf(0) }
    var showError by remember { mutableStateOf(false) }
    var isChecking by remember { mutableStateOf(false) }

    // These three refs are filled by the AndroidView factory and stay null until it runs. Until
    // then the null-safe calls in applyErrorState and onPageFinished do nothing.
    var errorViewManager by remember { mutableStateOf<ErrorViewManager?>(null) }
    var webViewInLayout by remember { mutableStateOf<WebView?>(null) }
    var swipeRefresh by remember { mutableStateOf<SwipeRefreshLayout?>(null) }

    // Permission launcher for camera
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Without the pending flag, a grant opens nothing.
            if (pendingCameraLaunch) {
                pendingCameraLaunch = false
                helper.onLaunchCamera()
            }
        } else {
            // On denial the pending chooser is cancelled through helper, and the flag is reset so
            // a later grant doesn't open the camera unasked.
            pendingCameraLaunch = false
            helper.cancel()
            onShowToast(context.getString(R.string.permission_denied))
        }
    }

    // Permission launcher for storage (legacy)
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // all() is true for an empty map, so an empty result also opens the dialog.
        if (allGranted) {
            showSourceDialog = true
        } else {
            onShowToast(context.getString(R.string.permission_denied))
            helper.cancel()
        }
    }

    // On API 33 (TIRAMISU) and above the dialog opens with no permission request. Below that, the
    // dialog opens at once if PermissionHelper reports media permission; otherwise it opens from
    // the storage launcher's callback.
    fun requestUploadPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            showSourceDialog = true
            return
        }
        if (PermissionHelper.hasMediaPermission(context)) {
            showSourceDialog = true
            return
        }
        storagePermissionLauncher.launch(PermissionHelper.mediaPermissions())
    }

    // With CAMERA granted the camera opens at once. Otherwise it waits for the permission result.
    fun launchCameraWithPermission() {
        if (PermissionHelper.hasCameraPermission(context)) {
            helper.onLaunchCamera()
            return
        }
        // Camera opens from the permission callback once granted
        pendingCameraLaunch = true
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // One place toggles the error state. showError hides the Compose progress indicators, and the
    // native error view and WebView visibility are flipped to match.
    fun applyErrorState(show: Boolean) {
        showError = show
        if (show) {
            errorViewManager?.showError()
            webViewInLayout?.visibility = View.GONE
            swipeRefresh?.isEnabled = false
        } else {
            errorViewManager?.hideError()
            webViewInLayout?.visibility = View.VISIBLE
            swipeRefresh?.isEnabled = false
        }
    }

    // isChecking and setChecking bracket the reachability check and are both reset after it,
    // whatever the outcome.
    fun retry() {
        isChecking = true
        errorViewManager?.setChecking(true)
        // State after the suspending check is written from the coroutine. On success, isLoading
        // true with progress 0 shows the spinner until the reload reports progress.
        scope.launch {
            val reachable = ConnectivityChecker.isSiteReachable("https://www.app-host.example/app/")
            isChecking = false
            errorViewManager?.setChecking(false)
            if (reachable) {
                applyErrorState(false)
                isLoading = true
                progress = 0
                webView.loadUrl("https://www.app-host.example/app/")
            } else {
                onShowToast(context.getString(R.string.error_message))
            }
        }
    }

    // Configure WebView clients
    DisposableEffect(webView) {
        // Clients are set inside the effect, so they are attached before the first loadUrl below.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                isLoading = true
                progress = 0
            }

            // Loading ends here, and any refresh spinner is stopped.
            override fun onPageFinished(view: WebView?, url: String?) {
                isLoading = false
                swipeRefresh?.isRefreshing = false
                // about:blank and null are skipped, so currentUrl keeps the last real page.
                if (url != null && url != "about:blank") {
                    currentUrl.value = url
                }
            }

            // This legacy overload takes an int error code and a failing URL. Any call not skipped
            // below swaps the WebView for the error view.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Failures of data:text/html documents never show the error view. The
                // case-insensitive match also covers an upper-case "DATA:TEXT/HTML".
                if (failingUrl?.startsWith("data:text/html", ignoreCase = true) == true) return
                isLoading = false
                applyErrorState(true)
            }

            // Returning false lets the WebView load the URL; returning true means the app handled
            // it. Examples: "tel:123" has scheme tel and goes to tryOpenWithIntent. An https link
            // to a host not in the list, in the main frame, opens outside the app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false

                // Scheme is compared case-sensitively, so only exactly "http" and "https" skip the
                // intent path.
                val scheme = request.url.scheme
                if (scheme != "http" && scheme != "https") {
                    // Try opening in compatible app via intent
                    return tryOpenWithIntent(context, url)
                }

                // If URL is allowed, continue in WebView
                if (shouldStayInWebView(url)) return false

                // Otherwise, try external intent on main frame only, fallback to browser
                if (request.isForMainFrame) {
                    // For http/https URLs, tryOpenWithIntent's else branch returns false, so this
                    // step always reaches openInExternalBrowser.
                    if (!tryOpenWithIntent(context, url)) {
                        openInExternalBrowser(context, url)
                    }
                    return true
                }

                // For iframes and subresources: allow
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // Updates arrive as 0–100. Reaching 100 ends loading even before onPageFinished.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress = newProgress
                if (newProgress >= 100) isLoading = false
            }

            // Storing the view makes the fullscreen AndroidView below appear on top of the screen.
            override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
                fullscreenView = view
                fullscreenCallback = callback
            }

            override fun onHideCustomView() {
                fullscreenView = null
                fullscreenCallback = null
            }

            // helper receives the callback first, so the later camera, gallery or file launch has
            // a request to answer. Returning true tells WebView the app owns the request.
            // Capture-enabled inputs skip the source dialog and go straight to the camera.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                helper.handleFileChooser(webView, filePathCallback, fileChooserParams)
                if (fileChooserParams?.isCaptureEnabled == true) {
                    launchCameraWithPermission()
                } else {
                    requestUploadPermissions()
                }
                return true
            }

            // Reached for window.open and target=_blank because multiple windows are enabled in
            // createConfiguredWebView.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: android.os.Message?
            ): Boolean {
                // A tapped link's own URL; a script's window or a stale tap goes through the transport below
                val href = view?.hitTestResult?.takeIf { isUserGesture && it.type == WebView.HitTestResult.SRC_ANCHOR_TYPE }?.extra
                // A user-tapped anchor is handled without a child window: hosts in the list load
                // in this WebView, others open in the browser.
                if (href != null) {
                    if (shouldStayInWebView(href)) {
                        view.loadUrl(href)
                        return true
                    }
                    openInExternalBrowser(context, href)
                    return true
                }
                // The child window is never shown, to avoid blank screens: it hands its first URL on
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // The child WebView is never attached to a layout. Its client takes the first
                // navigation, sends it to the parent WebView or to the browser, and returns true
                // so the child never loads it.
                transport.webView = WebView(context).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(child: WebView?, request: WebResourceRequest?): Boolean {
                            // A request with no URL is swallowed.
                            val target = request?.url?.toString() ?: return true
                            if (shouldStayInWebView(target)) view?.loadUrl(target) else openInExternalBrowser(context, target)
                            return true
                        }
                    }
                }
                // Delivering the transport hands the child to WebView, which then starts
                // navigating it.
                resultMsg.sendToTarget()
                return true
            }
        }

        // Downloads bypass the WebView and go to the system DownloadManager. The unused last
        // parameter is the content length.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // The file name is derived from the URL, Content-Disposition and MIME type. The
                // same name is used for the title and the destination.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url))
                request.setTitle(fileName)
                request.setDescription("در حال دانلود…")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved to the public Downloads directory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                request.addRequestHeader("User-Agent", userAgent)
                // The WebView's cookies for this URL are forwarded, so the download request
                // carries the same session as the page.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                onShowToast(context.getString(R.string.download_started))
            } catch (e: Exception) {
                onShowToast(context.getString(R.string.download_failed))
            }
        }

        // The effect is keyed on the remembered WebView, so the start URL loads once per WebView,
        // not on every recomposition.
        webView.loadUrl("https://www.app-host.example/app/")

        // The chooser is cancelled first, then loading stops, then the WebView is destroyed.
        onDispose {
            helper.cancel()
            webView.stopLoading()
            webView.destroy()
        }
    }

    // Checks run in priority order: close fullscreen video, then go back in WebView history, then
    // exit.
    BackHandler {
        if (fullscreenView != null) {
            fullscreenCallback?.onCustomViewHidden()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            onExitRequested()
        }
    }

    // These colours fill the status-bar and navigation-bar inset spacers above and below the
    // content.
    val statusBarColor = ComposeColor(0xFF2E7D32)
    val navigationBarColor = ComposeColor(0xFF1C1C1E)

    Column(modifier = modifier.fillMaxSize()) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(statusBarColor)
        )

        // weight(1f) gives the WebView area all the height between the two inset spacers.
        Box(
            modifier = Modifier.weight(1f).imePaddingFraction(0.87f),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory builds the native view tree once and publishes swipeRefresh,
            // webViewInLayout and errorViewManager into state for the callbacks above.
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // SwipeRefreshLayout wraps the WebView; pull-to-refresh stays disabled
                        val srl = SwipeRefreshLayout(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // Disabled here and in applyErrorState, so the refresh listener runs
                            // only if something enables it.
                            isEnabled = false
                            setColorSchemeColors(ComposeColor(0xFF1C1C1E).toArgb())
                            setOnRefreshListener {
                                webView.reload()
                            }
                            swipeRefresh = this
                            // The remembered WebView is attached here, so it must have no other
                            // parent when the factory runs.
                            addView(webView, ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            ))
                            webViewInLayout = webView
                        }
                        addView(srl, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ))

                        // Error view manager overlays the swipe refresh
                        val eView = ErrorViewManager(this) {
                            retry()
                        }
                        // The error root is added after the SwipeRefreshLayout, so the FrameLayout
                        // draws it on top.
                        addView(eView.root, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        ))
                        errorViewManager = eView
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Loading progress bar at top
            if (isLoading && progress in 1..99 && !showError) {
                // progress is an Int, so it is divided by 100f. For example, 45 gives a bar at
                // 0.45.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
                    color = ComposeColor(0xFF1C1C1E)
                )
            }

            // Spinner until the first progress update arrives
            if (isLoading && progress == 0 && !showError) {
                // The spinner and the bar never show together: the spinner needs progress == 0,
                // the bar needs 1–99.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = ComposeColor(0xFF1C1C1E)
                )
            }
        }

        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsBottomHeight(WindowInsets.navigationBars)
                .background(navigationBarColor)
        )
    }

    // Fullscreen video over the whole screen
    fullscreenView?.let { view ->
        AndroidView(
            factory = { ctx -> FrameLayout(ctx).apply { setBackgroundColor(Color.BLACK); addView(view) } },
            modifier = Modifier.fillMaxSize()
        )
    }

    // --- Source picker dialog for file chooser ---
    if (showSourceDialog) {
        SourcePickerDialog(
            onDismiss = { showSourceDialog = false; helper.cancel() },
            onCamera = { showSourceDialog = false; launchCameraWithPermission() },
            onGallery = { showSourceDialog = false; helper.onLaunchGallery() },
            onFile = { showSourceDialog = false; helper.onLaunchFile() }
        )
    }
}

/**
 * Builds the WebView used for the screen's whole life: full-size, white background, and settings
 * for a JavaScript app that opens windows and plays media.
 */
private fun createConfiguredWebView(context: Context): WebView {
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(Color.WHITE)

        settings.apply {
            javaScriptEnabled = true
            // Together with setSupportMultipleWindows(true) below, this routes script-opened
            // windows to onCreateWindow.
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = false
            // Media can play without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            // HTTPS pages may not load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(true)
            // The server sees the default agent string with this suffix appended.
            userAgentString = userAgentString + " SampleShellApp/1.0"
        }
    }
}

/**
 * Matching is case-insensitive, on the exact host or any subdomain. With allowed "a.test",
 * "x.a.test" matches but "xa.test" does not, because the suffix needs the dot. A URL without a
 * host, such as mailto:, returns false.
 */
private fun shouldStayInWebView(url: String): Boolean {
    return try {
        val parsed = Uri.parse(url)
        val rawHost = parsed.host ?: return false
        val host = rawHost.lowercase()
        val match = AppConfig.ALLOWED_HOSTS.any { allowed ->
            host == allowed.lowercase() || host.endsWith(".${allowed.lowercase()}")
        }
        Log.d("WebViewLink", "host=$host allowed=$match")
        match
    } catch (_: Exception) {
        false
    }
}

/**
 * Returns true only when startActivity succeeded. The shouldOverrideUrlLoading caller then
 * consumes the URL, and the main-frame path skips the browser fallback.
 */
private fun tryOpenWithIntent(context: Context, url: String): Boolean {
    return try {
        val intent = when {
            url.startsWith("tel:", ignoreCase = true) ->
                Intent(Intent.ACTION_DIAL, Uri.parse(url))
            url.startsWith("mailto:", ignoreCase = true) ->
                Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            url.startsWith("sms:", ignoreCase = true) || url.startsWith("smsto:", ignoreCase = true) ->
                Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            url.startsWith("geo:", ignoreCase = true) ->
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            url.startsWith("whatsapp:", ignoreCase = true) ->
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            url.startsWith("intent:", ignoreCase = true) ->
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)?.apply {
                    // Only what a browser may open: no component or selector chosen by the page
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
                    ?: return false
            else -> {
                val uri = Uri.parse(url)
                // A null scheme, or a web or browser-internal scheme, returns false so the caller
                // decides what to do.
                if (uri.scheme == null || uri.scheme in listOf("http", "https", "about", "javascript", "data", "file", "blob")) {
                    // Standard URLs and browser-internal schemes must not be handled here
                    return false
                }
                Intent(Intent.ACTION_VIEW, uri)
            }
        }

        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    } catch (e: Exception) {
        // Parse errors and missing handler apps end here and return false. For the main frame,
        // this sends http/https links on to the browser.
        Log.e("WebViewIntent", "Failed to open: $url", e)
        false
    }
}

/**
 * Hands the URL to whatever app handles ACTION_VIEW for it.
 */
private fun openInExternalBrowser(context: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Failures are only logged, so the link quietly does nothing.
        Log.e("WebViewIntent", "Failed to open in browser: $url", e)
    }
}
