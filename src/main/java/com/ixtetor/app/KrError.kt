package com.ixtetor.app

/** 服务端业务错误：message 即服务端返回的 error 文本。 */
class KrError(message: String) : Exception(message)
