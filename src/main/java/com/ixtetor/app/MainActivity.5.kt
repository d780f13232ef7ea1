/*
 * Runs the sign-in screen's guest, login, SMS-code and registration actions against KrApi, using
 * Compose state holders and a coroutine scope supplied by the caller. Each action returns at once
 * while busy is set, and checks input synchronously by writing a message and returning. Only then
 * does it set busy, clear the message and launch the network call. Success reports the UserProfile
 * through onDone, or sets countdown and hint for SMS; an exception's message goes into message,
 * and busy is reset afterwards either way.
 */
package com.ixtetor.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sign-in screen actions: guest entry, password login, SMS code sending and registration.

private fun doGuest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    onDone: (UserProfile) -> Unit,
) {
    // Prevents a repeated tap from starting a second request while one is still running.
    if (busy.value) return
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val (_, user) = KrApi.guest()
            onDone(user)
        } catch (e: Exception) {
            message.value = e.message
        }
        // Sits after the try/catch so busy is cleared on both success and failure.
        busy.value = false
    }
}

private fun doLogin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    mode: MutableIntState,
    account: MutableState<String>,
    phone: MutableState<String>,
    message: MutableState<String?>,
    password: MutableState<String>,
    onDone: (UserProfile) -> Unit,
    remember: MutableState<Boolean>,
) {
    if (busy.value) return
    // Mode 1 reads the account field and any other mode reads the phone field; trimming first
    // makes whitespace-only input count as empty.
    val loginAccount = if (mode.intValue == 1) account.value else phone.value
    val acct = loginAccount.trim()
    if (acct.isEmpty()) {
        message.value = if (mode.intValue == 1) "请输入管理员账号" else "请输入手机号"
        return
    }
    if (password.value.isEmpty()) {
        message.value = "请输入密码"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val (_, user) = KrApi.login(acct, password.value)
            // mode is read again after the request returns, so its value at that moment decides
            // the admin check.
            if (mode.intValue == 1 && user.role != "admin") {
                // Reject a non-admin going through the admin channel — don't keep the token.
                KrApi.setToken("")
                message.value = "该账号不是管理员，请切换为用户登录"
            } else {
                // Persist (or clear) the account + password based on the remember toggle.
                if (remember.value) {
                    KrApi.setSavedAccount(acct)
                    KrApi.setSavedPassword(password.value)
                    KrApi.setRememberPwd(true)
                } else {
                    // With remember off, any previously stored credentials are cleared through
                    // forgetPassword.
                    KrApi.forgetPassword()
                }
                onDone(user)
            }
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}

private fun sendCode(
    validPhone: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    countdown: MutableIntState,
    message: MutableState<String?>,
    phone: MutableState<String>,
    smsHint: MutableState<String?>,
) {
    // A positive countdown, taken from the server's cooldown, blocks resending until the caller
    // brings it to zero.
    if (busy.value || countdown.intValue > 0) return
    if (!validPhone) {
        message.value = "请输入正确的 11 位手机号"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            val p = phone.value.trim()
            val resp = KrApi.sendSms(p, "register")
            countdown.intValue = resp.cooldown
            // A devCode, when present, takes priority over every other hint. Otherwise
            // remainingSends of 0 selects the pause notice, and anything else reports the
            // cooldown, so a cooldown of 60 gives a 60-second message.
            smsHint.value = when {
                resp.devCode != null -> "联调验证码：${resp.devCode}（发送成功后 5 分钟内有效）"
                resp.remainingSends == 0 -> "验证码已发送，本次为第 3 次，校验未完成将暂停发送 60 分钟"
                else -> "验证码已发送，${resp.cooldown} 秒后可重新发送"
            }
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}

private fun doRegister(
    validPhone: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    phone: MutableState<String>,
    message: MutableState<String?>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    code: MutableState<String>,
    onDone: (UserProfile) -> Unit,
) {
    if (busy.value) return
    val p = phone.value.trim()
    // validPhone is computed by the caller, while the trimmed phone value is what gets sent.
    if (!validPhone) {
        message.value = "请输入正确的 11 位手机号"
        return
    }
    // Passwords shorter than six characters are rejected here, before the confirmation comparison.
    if (password.value.length < 6) {
        message.value = "密码长度需为 6–32 位"
        return
    }
    if (password.value != confirm.value) {
        message.value = "两次输入的密码不一致"
        return
    }
    if (code.value.trim().isEmpty()) {
        message.value = "请输入短信验证码"
        return
    }
    busy.value = true
    message.value = null
    scope.launch {
        try {
            // Both password and confirm are sent, together with the trimmed code.
            val (_, user) = KrApi.register(p, password.value, confirm.value, code.value.trim())
            onDone(user)
        } catch (e: Exception) {
            message.value = e.message
        }
        busy.value = false
    }
}
