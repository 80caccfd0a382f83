/*
 * Hosts the app's single Compose screen, WebViewScreen, and turns its two requests into activity
 * actions: finishing the activity and showing short toasts.
 */
package ir.ixmetor.wvapp

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ir.ixmetor.wvapp.ui.WebViewScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WebViewScreen paints the status-bar and navigation-bar strips itself
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        setContent {
            WebViewScreen(
                onExitRequested = { finish() },
                onShowToast = { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
            )
        }
    }
}
