/*
 * Two-layer colour palette: the nested palette objects hold fully opaque ARGB ramps, and Semantic
 * re-exports them under role names, so editing a palette value changes every semantic token that
 * aliases it. A single shared tint alpha for subject colours sits alongside.
 */
package com.ixtetor.design

import androidx.compose.ui.graphics.Color

/**
 * 颜色 token。两套并存：
 *   1. Semantic — UI 用这套，调用方只关心语义（背景/表面/描边/文字/动作/焦点）。
 *   2. Ink/Paper/Gold/Mist/Signal/Subject — 调色盘原色，仅供 Semantic 实现使用，
 *      UI 层禁止直引！（铁律：禁止魔法色值 + 禁止跳级取色）
 *
 * 派生透明度（如 hairline 描边）下沉到 Semantic，调用方不写 alpha。
 */
object KrColor {

  // ---- 焦糖金王 · Gold ----
  // 400 = 强调文字；500 = 主按钮底；600 = 主按钮按下
  object Gold {
    /**
     * Step numbers rise as colours darken, and each literal is 0xAARRGGBB with alpha FF, so every
     * ramp colour is fully opaque.
     */
    val g300 = Color(0xFFFFD98F)
    val g400 = Color(0xFFF5C877)
    val g500 = Color(0xFFE8A94B)
    val g600 = Color(0xFFC9871F)
    val g700 = Color(0xFF8F5F14)
  }

  // ---- 星锦墨 · Ink ----
  object Ink {
    val i600 = Color(0xFF3A4C6E)
    val i650 = Color(0xFF2A3A57)
    val i700 = Color(0xFF22304A)
    val i750 = Color(0xFF1A2439)
    val i800 = Color(0xFF131C30)
    val i850 = Color(0xFF0E1526)
    val i900 = Color(0xFF0A0F1C)
    val i950 = Color(0xFF05080F)
  }

  // ---- 晨雾灰 · Mist（深色面上正文降级）----
  object Mist {
    val m200 = Color(0xFFE2E7F2)
    val m300 = Color(0xFFC2CADC)
    val m400 = Color(0xFF9AA4BE)
    val m500 = Color(0xFF7A84A0)
    val m600 = Color(0xFF5B657D)
  }

  // ---- 旧羊皮纸 · Paper ----
  object Paper {
    val p100 = Color(0xFFF8F1E2)
    val p200 = Color(0xFFEFE5D0)
    val p300 = Color(0xFFE2D4B8)
    val p400 = Color(0xFFCBB894)
  }

  // ---- 状态色 · Signal ----
  object Signal {
    val success = Color(0xFF46C99F)
    val warn    = Color(0xFFF0A93C)
    val danger  = Color(0xFFE2614F)
    val info    = Color(0xFF5FA8E8)
  }

  // ---- 符文色 · Rune ----
  object Rune {
    val r300 = Color(0xFFB9A6F2)
  }

  /** 白色叠加层，alpha 取 0–1。 */
  fun W(alpha: Float) = Color.White.copy(alpha = alpha)

  // ---- 学科色 · Subject ----
  object Subject {
    /**
     * Subject hues sit outside Semantic, and SUBJECT_TINT_ALPHA is the only alpha defined for
     * tinting them.
     */
    val chinese   = Color(0xFFE2604F) // 朱砂
    val math      = Color(0xFF4C8DFF) // 冰蓝
    val english   = Color(0xFF35BFA3) // 翠绿
    val physics   = Color(0xFF7B7BF5) // 紫罗兰
    val chemistry = Color(0xFFF2A03D) // 浅橙
    val biology   = Color(0xFF6FBF73) // 草绿
    val history   = Color(0xFFC9A063) // 陶土棕
    val geography = Color(0xFF47B8CC) // 天蓝
    val politics  = Color(0xFFD8739B)
  }

  // ---- 语义色 · Semantic（UI 唯一入口）----
  object Semantic {
    // 背景
    val bgCanvas = Ink.i900
    val bgAbyss  = Ink.i950

    // 表面
    val surfaceRaised      = Ink.i850
    /**
     * Semantic entries are plain references, so colours really are shared: Ink.i850 backs both
     * surfaceRaised and textOnPaper, and Ink.i750 backs both surfacePanelAlt and disabledBg.
     */
    val surfacePanel       = Ink.i800
    val surfacePanelAlt    = Ink.i750
    val surfacePaper       = Paper.p100
    val surfacePaperSunken = Paper.p200

    // 描边
    val strokeHairline = Color(0x1AF0D9A8)
    /**
     * Unlike strokeHairline, whose literal carries its own alpha byte 0x1A (about 10% opacity),
     * this stroke is an opaque palette colour.
     */
    val strokeStrong   = Ink.i600
    val strokePaper    = Paper.p400

    // 文字
    val textPrimary      = Mist.m200
    val textSecondary    = Mist.m400
    val textTertiary     = Mist.m500
    val textOnPaper      = Ink.i850
    val textOnPaperMuted = Ink.i700
    val textAccent       = Gold.g400

    // 动作
    val actionPrimaryBg      = Gold.g500
    /**
     * Text on primary buttons is the darkest ink, set on Gold.g500 backgrounds that become g600
     * when pressed.
     */
    val actionPrimaryText    = Ink.i950
    val actionPrimaryPressed = Gold.g600
    val disabledBg           = Ink.i750
    val disabledText         = Mist.m600

    // 焦点
    val focusRing = Signal.info
  }

  /** 派生透明度约定（避免散落 0.12/0.16 等魔法数）。 */
  const val SUBJECT_TINT_ALPHA = 0.12f
}
