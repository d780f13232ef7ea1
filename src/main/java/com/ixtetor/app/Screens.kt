/*
 * Turns internal codes for question types, skill types and effects into Chinese display labels,
 * and draws a three-star rating as text; every function is a pure lookup with no shared state.
 */
package com.ixtetor.app

/**
 * Any unrecognised code falls back to the single-choice label, the same label "single" gets.
 */
fun qtypeLabel(qtype: String): String = when (qtype) {
    "single" -> "单选"
    "match" -> "连线"
    "drag" -> "拖拽"
    "judge" -> "判断"
    "composite" -> "综合"
    "sort" -> "排序"
    "map" -> "地图"
    "figure" -> "图形"
    else -> "单选"
}

/** 技能类型中文标签：基础 / 专精 / 奥义。 */
fun skillTypeLabel(type: String): String = when (type) {
    "basic" -> "基础"
    "expert" -> "专精"
    "ultimate" -> "奥义"
    else -> "招式"
}

/** 效果码转中文，未知效果码原样返回。 */
fun effectLabel(effect: String): String = when (effect) {
    "traction" -> "对手答题时间 −20%"
    "guard60" -> "下回合减伤 40%"
    "heal8" -> "命中回复 8% 生命"
    "seal" -> "封锁对手一个招式"
    "ren" -> "累计减伤（叠 2 层）"
    "aoe" -> "团战对全体生效"
    "strict" -> "必须完全正确才算命中"
    "punish" -> "答错追加 30% 伤害"
    "pierce" -> "无视 10% 防御"
    "time_up" -> "下回合答题 +8 秒"
    "combo2", "combo" -> "连击加成"
    "atk_up" -> "本局攻击 +20%（叠 2 层）"
    "vulnerable" -> "3 回合内敌方承伤 +25%"
    "" -> ""
    else -> effect
}

/**
 * Both counts are clamped, so the result is always three characters. For example, star 5 gives
 * "★★★" and star −1 gives "☆☆☆".
 */
fun starText(star: Int): String {
    val full = "★".repeat(star.coerceIn(0, 3))
    val empty = "☆".repeat((3 - star).coerceIn(0, 3))
    return full + empty
}
