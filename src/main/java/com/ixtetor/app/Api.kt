/*
 * Converts org.json objects into the app's model types, with one extension function per type. Hero
 * parsing reuses skill parsing, and the two array helpers turn nested arrays into lists before
 * mapping. Missing keys fall back to the opt* defaults (empty string, zero, false) or to the
 * explicit defaults written per field, so a partial payload still yields a model. A few nullable
 * fields turn both an absent key and a JSON null into Kotlin null.
 */
package com.ixtetor.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps indices 0 until length; getJSONObject throws JSONException for any element that is not an
 * object, so one bad entry fails the whole list.
 */
fun JSONArray.toObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/**
 * Index walk like toObjects; an empty array yields an empty list.
 */
fun JSONArray.toStrings(): List<String> = (0 until length()).map { getString(it) }

/**
 * "qtype" defaults to "single";
 * usable defaults to true, so a skill is usable unless the payload says otherwise.
 */
fun JSONObject.toSkill(): Skill = Skill(
    id = optString("id"), name = optString("name"), type = optString("type"), subject = optString("subject"),
    qtype = optString("qtype", "single"), ratio = optDouble("ratio", 1.0), energy = optInt("energy"),
    cooldown = optInt("cooldown"), effect = optString("effect"), desc = optString("desc"),
    cooldownLeft = optInt("cooldownLeft"), usable = optBoolean("usable", true))

fun JSONObject.toHero(): Hero {
    val ratingObj = optJSONObject("rating")
    val rating = mutableMapOf<String, String>()
    // Copies each rating key as a string value; without a rating object the map stays empty.
    ratingObj?.let { o -> o.keys().forEach { k -> rating[k] = o.optString(k) } }
    // mainSubject falls back to "subject" when "mainSubject" is absent, while subject reads
    // "subject" directly; unlock becomes null for a missing key, a JSON null or an empty
    // string.
    return Hero(
        id = optString("id"), name = optString("name"), en = optString("en"),
        life = optString("life"), field = optString("field"),
        mainSubject = optString("mainSubject", optString("subject")), subSubject = optString("subSubject"),
        rating = rating, hpCoef = optDouble("hpCoef", 1.0), atkCoef = optDouble("atkCoef", 1.0),
        speed = optDouble("speed", 1.0), role = optString("role"), subject = optString("subject"),
        school = optString("school"), avatar = optString("avatar"), color = optString("color"),
        motto = optString("motto"), intro = optString("intro"),
        unlockLevel = optInt("unlockLevel", 1), unlocked = optBoolean("unlocked", true),
        extended = optBoolean("extended", false), unlock = if (isNull("unlock")) null else optString("unlock").ifEmpty { null },
        skills = optJSONArray("skills")?.toObjects()?.map { it.toSkill() } ?: emptyList(),
        works = optString("works"), affinityNote = optString("affinityNote"), grade = optString("grade"))
}

/**
 * Missing counts become 0.
 */
fun JSONObject.toMonster(): Monster = Monster(
    id = optString("id"), name = optString("name"), subject = optString("subject"),
    core = optString("core"), hp = optInt("hp"), difficulty = optDouble("difficulty", 1.0),
    avatar = optString("avatar"), color = optString("color"), desc = optString("desc"),
    seen = optBoolean("seen"), defeated = optInt("defeated"))

fun JSONObject.toProfile(): UserProfile {
    // A missing stage object is replaced by an empty one, so each stage field takes its default,
    // for example levelNeed 1 and nextExp null.
    val stage = optJSONObject("stage") ?: JSONObject()
    return UserProfile(
        id = optString("id"), phone = optString("phone"), nickname = optString("nickname"),
        role = optString("role"), minor = optBoolean("minor"),
        avatar = if (isNull("avatar")) null else optString("avatar").ifEmpty { null },
        lastLoginAt = if (isNull("lastLoginAt")) null else optString("lastLoginAt").ifEmpty { null },
        exp = optInt("exp"), level = optInt("level", 1), coins = optInt("coins"),
        stamina = optInt("stamina"), staminaMax = optInt("staminaMax", 120), battles = optInt("battles"),
        wins = optInt("wins"), cpTotal = optInt("cpTotal"),
        stageName = stage.optString("name"), stageIndex = stage.optInt("index"), stageLevels = stage.optString("levels"),
        nextExp = if (stage.isNull("nextExp")) null else stage.optInt("nextExp"),
        nextName = if (stage.isNull("nextName")) null else stage.optString("nextName"),
        toNext = stage.optInt("toNext"), levelExp = stage.optInt("levelExp"),
        levelNeed = stage.optInt("levelNeed", 1))
}

/**
 * Both coefficients default to 1.0 when the payload omits them.
 */
fun JSONObject.toBattleHero(): BattleHero = BattleHero(
    id = optString("id"), name = optString("name"), avatar = optString("avatar"),
    color = optString("color"), subject = optString("subject"), mainSubject = optString("mainSubject"),
    role = optString("role"), atkCoef = optDouble("atkCoef", 1.0), hpCoef = optDouble("hpCoef", 1.0))

/**
 * Only identity, display and difficulty fields are read; difficulty defaults to 1.0.
 */
fun JSONObject.toBattleFoe(): BattleFoe = BattleFoe(
    id = optString("id"), name = optString("name"), avatar = optString("avatar"),
    color = optString("color"), core = optString("core"), difficulty = optDouble("difficulty", 1.0))

/**
 * A question without options gets an empty list; difficulty defaults to 1.5 and limitSeconds to
 * 15.
 */
fun JSONObject.toBattleQuestion(): BattleQuestion = BattleQuestion(
    id = optString("id"), subject = optString("subject"), stem = optString("stem"),
    options = optJSONArray("options")?.toStrings() ?: emptyList(),
    qtype = optString("qtype", "single"), degraded = optBoolean("degraded"),
    difficulty = optDouble("difficulty", 1.5), knowledge = optString("knowledge"),
    limitSeconds = optInt("limitSeconds", 15))
