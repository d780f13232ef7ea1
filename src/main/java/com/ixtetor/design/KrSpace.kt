/*
 * Spacing scale in dp from 4 to 40, with steps growing from 2 to 8 dp apart.
 */
package com.ixtetor.design

import androidx.compose.ui.unit.dp

/** 间距系统。禁止散落硬 dp 值。 */
object KrSpace {
  val xxs   = 4.dp
  val xs    = 6.dp
  val sm    = 8.dp
  val md    = 12.dp
  val base  = 16.dp
  val lg    = 20.dp
  val xl    = 24.dp
  val xxl   = 32.dp
  val xxxl  = 40.dp
}
