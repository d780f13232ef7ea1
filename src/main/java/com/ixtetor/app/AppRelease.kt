/*
 * Release metadata: version name, build number, notes, download link, size and SHA-256.
 */
package com.ixtetor.app

data class AppRelease(
    val version: String,
    val build: Int,
    val notes: String,
    val downloadUrl: String,
    val size: Long,
    val sha256: String,
)
