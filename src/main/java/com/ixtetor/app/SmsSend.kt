package com.ixtetor.app

/** ====== 短信验证 ====== */
data class SmsSend(val remainingSends: Int, val cooldown: Int, val devCode: String?)
