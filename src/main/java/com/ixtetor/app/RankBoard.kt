package com.ixtetor.app

// ═══════════════════════════════════════════════════════════
//  排行数据类型
// ═══════════════════════════════════════════════════════════
data class RankBoard(
    val cp: List<RankRow>,
    val si: List<RankRow>,
    val st: List<RankRow>
)
