/*
 * Fixed dp sizes, where the 56.dp battleButton height stays above the 44.dp tapMin floor.
 */
package com.ixtetor.design

import androidx.compose.ui.unit.dp

/** 设计真值 / 关键尺寸。组件直接用，禁止散落字面量。 */
object KrSize {
  val tapMin          = 44.dp   // 触控最小命中
  val battleButton    = 56.dp   // 答题按钮标准高度
  val tabBar          = 64.dp   // 底部 Tab 不含 insets
  val frameWidth      = 390.dp  // 设计基准机宽
}
