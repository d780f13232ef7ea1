/*
 * Six ascending duration constants, from 90 to 900, kept as compile-time Ints.
 */
package com.ixtetor.design

object KrMotion {
  // 时长
  const val INSTANT   = 90
  const val FAST      = 140
  const val BASE      = 220
  const val SLOW      = 340
  const val SCENE     = 560
  const val CINEMATIC = 900
}
