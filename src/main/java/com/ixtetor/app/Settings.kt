/*
 * The 我的 tab: profile, nickname and avatar, the local switches KrApi keeps, cache, guide, logout and
 * account deletion; and the eye-care rest reminder shown over the main shell.
 */
package com.ixtetor.app

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 连续使用多久后提醒休息。 */
internal const val EYE_CARE_MINUTES = 40L

@Composable
fun SettingsScreen(
    profile: UserProfile,
    onReplayGuide: () -> Unit,
    onLogout: () -> Unit,
    onProfileUpdated: (UserProfile) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var nickname by remember(profile.nickname) { mutableStateOf(profile.nickname) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Each switch starts from its stored value and writes straight back, so it survives a restart.
    var speech by remember { mutableStateOf(KrApi.speechOn) }
    var explain by remember { mutableStateOf(KrApi.autoExplain) }
    var motion by remember { mutableStateOf(KrApi.reduceMotion) }
    var eye by remember { mutableStateOf(KrApi.eyeCare) }
    var autoSec by remember { mutableIntStateOf(KrApi.autoNextSeconds) }
    // Tapping the avatar picks an image; it is sent as a data URI, the form UserAvatar decodes.
    val ctx = LocalContext.current
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            try {
                val avatar = withContext(Dispatchers.IO) {
                    val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    "data:${ctx.contentResolver.getType(uri) ?: "image/png"};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                }
                onProfileUpdated(KrApi.updateProfile(avatar = avatar))
                message = "头像已更新"
            } catch (e: Exception) { message = e.message }
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        TopBar("我的", "设置与账号")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = KrSpace.base)) {
            KrPanel(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(profile.avatar, 56.dp, Modifier.clickable { pickAvatar.launch("image/*") })
                    Spacer(Modifier.width(KrSpace.md))
                    Column {
                        Text(profile.nickname, color = KrColor.Paper.p100, style = KrType.title)
                        Text("Lv.${profile.level} · ${profile.stageName}", color = KrColor.Mist.m500, style = KrType.caption)
                    }
                }
                Spacer(Modifier.height(KrSpace.md))
                OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("昵称") }, shape = RoundedCornerShape(KrRadius.md), colors = krFieldColors())
                Spacer(Modifier.height(KrSpace.sm))
                GoldButton("保存昵称", enabled = !busy) {
                    // An empty nickname is refused here, before any request.
                    if (nickname.isBlank()) { message = "昵称不能为空"; return@GoldButton }
                    busy = true
                    scope.launch {
                        try {
                            onProfileUpdated(KrApi.updateProfile(nickname = nickname.trim()))
                            message = "昵称已保存"
                        } catch (e: Exception) { message = e.message }
                        busy = false
                    }
                }
            }
            Spacer(Modifier.height(KrSpace.md))
            KrPanel(Modifier.fillMaxWidth()) {
                SettingSwitch("语音讲解", speech) { speech = it; KrApi.speechOn = it }
                SettingSwitch("自动讲解", explain) { explain = it; KrApi.autoExplain = it }
                SettingSwitch("减少动效", motion) { motion = it; KrApi.reduceMotion = it }
                SettingSwitch("护眼提醒", eye) { eye = it; KrApi.eyeCare = it }
                Text("自动下一题", color = KrColor.Mist.m200, style = KrType.body)
                Row(horizontalArrangement = Arrangement.spacedBy(KrSpace.sm), modifier = Modifier.padding(top = KrSpace.xs)) {
                    listOf(0, 3, 5, 10).forEach { v ->
                        Tag(if (v == 0) "关闭" else "${v} 秒", if (autoSec == v) KrColor.Gold.g400 else KrColor.Mist.m600,
                            Modifier.clickable { autoSec = v; KrApi.autoNextSeconds = v })
                    }
                }
            }
            Spacer(Modifier.height(KrSpace.md))
            GhostButton("清除本地缓存") {
                KrApi.clearLocalCache()
                speech = KrApi.speechOn; explain = KrApi.autoExplain; motion = KrApi.reduceMotion; eye = KrApi.eyeCare
                message = "本地缓存已清除"
            }
            Spacer(Modifier.height(KrSpace.sm))
            GhostButton("重看新手引导") { onReplayGuide() }
            Spacer(Modifier.height(KrSpace.sm))
            GhostButton("退出登录") { onLogout() }
            Spacer(Modifier.height(KrSpace.sm))
            GhostButton("注销账号", enabled = !busy) { confirmDelete = true }
            message?.let {
                Spacer(Modifier.height(KrSpace.sm))
                Text(it, color = KrColor.Signal.warn, style = KrType.caption)
            }
            Spacer(Modifier.height(KrSpace.xl))
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        try { KrApi.deleteAccount(); onLogout() } catch (e: Exception) { message = e.message }
                    }
                }) { Text("确认注销") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
            title = { Text("注销账号") },
            text = { Text("账号与进度将被删除，且无法恢复。") },
            containerColor = KrColor.Ink.i800,
            titleContentColor = KrColor.Paper.p100,
            textContentColor = KrColor.Mist.m400,
        )
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = KrColor.Mist.m200, style = KrType.body, modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** 护眼：开着时每连续使用 [EYE_CARE_MINUTES] 分钟提醒一次休息；关闭时什么也不显示。 */
@Composable
fun EyeCareGuard() {
    var remind by remember { mutableStateOf(false) }
    LaunchedEffect(remind) {
        // The setting is read at the end of each stretch, so switching it off silences the next one.
        while (!remind) {
            delay(EYE_CARE_MINUTES * 60_000)
            remind = KrApi.eyeCare
        }
    }
    if (remind) {
        AlertDialog(
            onDismissRequest = { remind = false },
            confirmButton = { TextButton(onClick = { remind = false }) { Text("好的") } },
            title = { Text("休息一下") },
            text = { Text("已连续学习 $EYE_CARE_MINUTES 分钟，远眺片刻再继续吧。") },
            containerColor = KrColor.Ink.i800,
            titleContentColor = KrColor.Paper.p100,
            textContentColor = KrColor.Mist.m400,
        )
    }
}
