/*
 * Maps stage names to StageInfo descriptions; unknown names yield an empty-desc StageInfo.
 */
package com.ixtetor.app

/** 段位解读：按段位名取 /api/path 返回的 desc，未加载时为空。 */
class StageInfo(val desc: String) {
    companion object {
        internal val byName = mutableMapOf<String, StageInfo>()
        fun of(name: String): StageInfo = byName[name] ?: StageInfo("")
    }
}
