/*
 * Keeps an inflated error layout that starts hidden and is shown or hidden on demand. While a
 * retry check runs, it shows a progress view and disables the retry button.
 */
package ir.ixmetor.wvapp.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import ir.ixmetor.wvapp.R

// The error view over the WebView; WebViewScreen attaches root to the container
class ErrorViewManager(container: FrameLayout, onRetry: () -> Unit) {
    /**
     * Inflated without attaching, so the container's owner adds it; the layout must hold both ids
     * below or the non-null asserts fail at construction.
     */
    val root: View = LayoutInflater.from(container.context).inflate(R.layout.error_view, container, false)
    private val retryButton = root.findViewById<View>(R.id.retry_button)!!
    private val progress = root.findViewById<View>(R.id.retry_progress)!!

    init {
        root.visibility = View.GONE
        retryButton.setOnClickListener { onRetry() }
    }

    fun showError() {
        root.visibility = View.VISIBLE
    }

    fun hideError() {
        root.visibility = View.GONE
    }

    fun setChecking(checking: Boolean) {
        progress.visibility = if (checking) View.VISIBLE else View.GONE
        retryButton.isEnabled = !checking
    }
}
