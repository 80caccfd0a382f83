/*
 * Offers camera, gallery or file as the source for a page's file request, and only reports the
 * choice through callbacks. The dialog stays up until the caller stops composing it.
 */
package ir.ixmetor.wvapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ir.ixmetor.wvapp.R

@Composable
fun SourcePickerDialog(
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onFile: () -> Unit
) {
    // Tapping outside, pressing back and tapping Cancel all call onDismiss, so the caller can
    // treat each one as a single cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.source_picker_title)) },
        text = {
            Column {
                TextButton(onClick = onCamera) { Text(stringResource(R.string.source_camera)) }
                TextButton(onClick = onGallery) { Text(stringResource(R.string.source_gallery)) }
                TextButton(onClick = onFile) { Text(stringResource(R.string.source_file)) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}
