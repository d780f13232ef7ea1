/*
 * Defines a fixed scale of eight Compose text styles, held as vals on a singleton and built once
 * on first access: the four smaller use the default family at normal weight, the four larger use
 * serif at semibold or bold.
 */
package com.ixtetor.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.font.SystemFontFamily
import androidx.compose.ui.unit.sp

object KrType {
    private val ui: SystemFontFamily = FontFamily.Default
    private val serif: GenericFontFamily = FontFamily.Serif

    val caption: TextStyle = TextStyle(fontFamily = ui, fontWeight = FontWeight.Normal, fontSize = 11.sp, lineHeight = 16.sp)
    val small: TextStyle = TextStyle(fontFamily = ui, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp)
    /**
     * Most body sizes set line height at 1.5 times font size, e.g. 14sp gives 21sp and 16sp gives
     * 24sp.
     */
    val body: TextStyle = TextStyle(fontFamily = ui, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 21.sp)
    val bodyLg: TextStyle = TextStyle(fontFamily = ui, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp)
    /**
     * Serif headings tighten leading as size grows: 20sp takes 28sp (1.4x), while hero's 40sp
     * takes 46sp (1.15x).
     */
    val title: TextStyle = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 28.sp)
    val headline: TextStyle = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 32.sp)
    val display: TextStyle = TextStyle(fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = 30.sp, lineHeight = 38.sp)
    val hero: TextStyle = TextStyle(fontFamily = serif, fontWeight = FontWeight.Bold, fontSize = 40.sp, lineHeight = 46.sp)
}
