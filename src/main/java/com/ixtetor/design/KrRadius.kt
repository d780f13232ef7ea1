/*
 * Corner radius scale in dp, where pill's 999.dp rounds the ends fully.
 */
package com.ixtetor.design

import androidx.compose.ui.unit.dp

object KrRadius {
  val xs    = 4.dp
  val sm    = 6.dp
  val md    = 10.dp
  val lg    = 14.dp
  val xl    = 20.dp
  val sheet = 24.dp
  val pill  = 999.dp
}
