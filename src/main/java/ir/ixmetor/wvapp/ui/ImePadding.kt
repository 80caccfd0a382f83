/*
 * Turns the keyboard's bottom inset, in pixels, into a partial bottom padding in dp; composed lets
 * the modifier read the current density. For example, 300 px at fraction 0.5 and density 2 gives
 * 75 dp.
 */
package ir.ixmetor.wvapp.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity

// Pads the content at the bottom by a fraction of the on-screen keyboard's height
fun Modifier.imePaddingFraction(fraction: Float): Modifier = composed {
    val density = LocalDensity.current
    padding(bottom = with(density) { (WindowInsets.ime.getBottom(density) * fraction).toDp() })
}
