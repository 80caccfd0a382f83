/*
 * Answers a WebView file request from the camera, the gallery or a document picker. The caller
 * first stores the page's callback and params with handleFileChooser, then calls one launch method
 * or cancel. Results come back through the launchers registered in rememberFileChooserHelper and
 * pass to deliver, which answers the stored callback once. The launchers are lateinit, so that
 * composable must run before any launch.
 */
package ir.ixmetor.wvapp.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun rememberFileChooserHelper(): FileChooserHelper {
    val context = LocalContext.current
    val helper = remember { FileChooserHelper(context) }
    // Launchers are registered again on every composition against the one remembered helper.
    // TakePicture only reports success, so the URI saved before launch is what the page receives.
    helper.cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        helper.deliver(if (taken) helper.photoUri?.let { arrayOf(it) } else null)
    }
    helper.pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        helper.deliver(pickedUris(it))
    }
    return helper
}

class FileChooserHelper(private val context: Context) {
    lateinit var cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>
    lateinit var pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
    var photoUri: Uri? = null
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: FileChooserParams? = null

    fun handleFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?) {
        this.callback = callback
        this.params = params
    }

    fun onLaunchCamera() {
        // The timestamped name makes each capture a new file in the cache's camera folder, which
        // mkdirs creates on first use.
        val file = File(context.cacheDir, "camera/photo_${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        photoUri = uri
        cameraLauncher.launch(uri)
    }

    fun onLaunchGallery() = launchPicker("image/*")

    fun onLaunchFile() =
        launchPicker(*params?.acceptTypes?.filter { "/" in it }.orEmpty().ifEmpty { listOf("*/*") }.toTypedArray())

    fun cancel() = deliver(null)

    /**
     * Clearing the callback means a late result or cancel after the first answer does nothing.
     */
    fun deliver(uris: Array<Uri>?) {
        callback?.onReceiveValue(uris)
        callback = null
    }

    private fun launchPicker(vararg mimeTypes: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mimeTypes.singleOrNull() ?: "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
        pickerLauncher.launch(intent)
    }
}

/**
 * Returns null for a cancelled result or one with no data. Multi-select answers arrive as clipData
 * and a single pick as data.
 */
private fun pickedUris(result: ActivityResult): Array<Uri>? {
    val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK } ?: return null
    val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
    return Array(clip.itemCount) { clip.getItemAt(it).uri }
}
