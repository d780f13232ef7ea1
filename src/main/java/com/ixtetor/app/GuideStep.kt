package com.ixtetor.app

/** Guide steps: kicker → title → body → flowing. */
data class GuideStep(
    val kicker: String,
    val title: String,
    val body: String,
    val flowing: String,
)
