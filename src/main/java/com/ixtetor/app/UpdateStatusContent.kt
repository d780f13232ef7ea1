/*
 * Renders a column driven by three caller-owned state holders: a busy flag, a progress fraction
 * and an optional error message. The release supplies the notes and byte size, and the context
 * supplies the installed version.
 */
package com.ixtetor.app

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

// Body of the update dialog: release notes, version/size line, download progress and error.
@Composable
internal fun UpdateStatusContent(
    release: AppRelease,
    context: Context,
    updateBusy: MutableState<Boolean>,
    updateProgress: MutableFloatState,
    updateError: MutableState<String?>,
) {
    Column {
        // Empty release notes fall back to a fixed default message, so the dialog is never blank.
        Text(
            release.notes.ifEmpty { "本次更新带来更稳的联网答题与体验优化。" },
            style = KrType.small
        )
        Spacer(Modifier.height(KrSpace.sm))
        // Converts bytes to MB and rounds: 15,728,640 bytes shows as 15 MB, and anything under
        // half a MB shows as 0.
        Text(
            "当前 v${KrUpdate.currentVersion(context)} · 新包 ${Math.round(release.size / 1024f / 1024f)} MB",
            style = KrType.caption, color = KrColor.Mist.m500
        )
        if (updateBusy.value) {
            Spacer(Modifier.height(KrSpace.sm))
            // The lambda form reads the fraction when drawing.
            LinearProgressIndicator(
                progress = { updateProgress.floatValue },
                modifier = Modifier.fillMaxWidth(),
                color = KrColor.Gold.g500, trackColor = KrColor.Ink.i700,
            )
            Spacer(Modifier.height(KrSpace.xxs))
            // Truncates the percentage: 0.257 shows 25%.
            Text(
                "正在下载 ${(updateProgress.floatValue * 100).toInt()}%",
                style = KrType.caption, color = KrColor.Gold.g400
            )
        }
        // Appears whether or not a download is in progress.
        updateError.value?.let {
            Spacer(Modifier.height(KrSpace.sm))
            Text(it, style = KrType.caption, color = KrColor.Signal.warn)
        }
    }
}
