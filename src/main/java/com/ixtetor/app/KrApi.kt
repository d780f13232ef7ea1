/*
 * Wraps a JSON HTTP backend for a quiz battle game and keeps local settings and credentials in the
 * SharedPreferences file "kr". init must run before any property or request is used, because the
 * settings properties read and write prefs directly, with no in-memory copy. Most endpoint methods
 * go through call. call relies on execute, which builds the request on the IO dispatcher against
 * baseUrl, adds the stored token as a Bearer header and parses the reply; call then throws KrError
 * unless the reply has ok:true. Auth methods store the returned token for later requests, and
 * logout and deleteAccount clear it.
 */
package com.ixtetor.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * A singleton, so prefs, client and the token are shared by every caller in the process.
 */
object KrApi {
    /** 默认服务端地址；系统属性 kr.baseUrl 可改指本机服务 */
    val DEFAULT_BASE_URL: String = System.getProperty("kr.baseUrl") ?: "http://203.0.113.10"

    /**
     * Set only by init; any property or request used before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * One client serves both JSON calls and APK downloads. It uses an 8 s connect timeout and a 20
     * s read timeout, and the read timeout applies to each read during a download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * The content type for every JSON body sent by execute, including the empty body used for
     * bodiless POST or PATCH.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Opens the private "kr" file; calling it again only swaps in the same preferences.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("kr", Context.MODE_PRIVATE)
    }

    // ===== 持久化配置 =====
    var baseUrl: String
        get() = prefs.getString("baseUrl", null) ?: DEFAULT_BASE_URL
        set(v) { prefs.edit().putString("baseUrl", v.trim().trimEnd('/')).apply() }

    /**
     * An empty string means signed out; execute sends no Authorization header then.
     */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }
    /**
     * Checks only that a token is stored locally; the server is not asked whether it is still
     * valid.
     */
    val loggedIn: Boolean get() = token.isNotEmpty()

    // —— UX 状态（设置页）——
    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) { prefs.edit().putBoolean("onboarded", v).apply() }
    /** 语音讲解 */
    var speechOn: Boolean
        get() = prefs.getBoolean("speech", true)
        set(v) { prefs.edit().putBoolean("speech", v).apply() }
    /** 自动讲解 */
    var autoExplain: Boolean
        get() = prefs.getBoolean("autoExplain", true)
        set(v) { prefs.edit().putBoolean("autoExplain", v).apply() }
    /** 减少动效 */
    var reduceMotion: Boolean
        get() = prefs.getBoolean("reduceMotion", false)
        set(v) { prefs.edit().putBoolean("reduceMotion", v).apply() }
    /** 自动下一题的倒计时秒数 */
    var autoNextSeconds: Int
        get() = prefs.getInt("autoNextSeconds", 0)
        set(v) { prefs.edit().putInt("autoNextSeconds", v).apply() }

    // —— 账号记忆（账号 + 可选密码，仅保存在本机）——
    var rememberPwd: Boolean
        get() = prefs.getBoolean("rememberPwd", false)
        set(v) { prefs.edit().putBoolean("rememberPwd", v).apply() }
    /**
     * Set by the caller; forgetPassword clears it together with the password.
     */
    var savedAccount: String
        get() = prefs.getString("savedAccount", "") ?: ""
        set(v) { prefs.edit().putString("savedAccount", v).apply() }
    /**
     * Held as given in prefs; forgetPassword removes it.
     */
    var savedPassword: String
        get() = prefs.getString("savedPassword", "") ?: ""
        set(v) { prefs.edit().putString("savedPassword", v).apply() }
    /**
     * Removes account and password and turns off rememberPwd in one edit, so the three are never
     * left half-updated.
     */
    fun forgetPassword() {
        prefs.edit().remove("savedPassword").remove("savedAccount")
            .putBoolean("rememberPwd", false).apply()
    }

    /** 护眼模式 */
    var eyeCare: Boolean
        get() = prefs.getBoolean("eyeCare", true)
        set(v) { prefs.edit().putBoolean("eyeCare", v).apply() }

    /** 清本地缓存（只清本机偏好） */
    fun clearLocalCache() {
        // Resets only these five UX keys to their getter defaults; token, baseUrl, autoNextSeconds
        // and the remembered account stay.
        listOf("onboarded", "speech", "autoExplain", "reduceMotion", "eyeCare").forEach {
            prefs.edit().remove(it).apply()
        }
    }

    // ===== 底层请求（走 IO 线程；服务端错误体 {ok:false,error} 转 KrError）=====
    private suspend fun execute(method: String, path: String, body: JSONObject? = null) =
        withContext(Dispatchers.IO) {
            // The getter already falls back when the key is missing, but a stored empty value (the
            // setter given "/" trims to "") still reaches here, so ifEmpty covers it.
            val b = baseUrl.ifEmpty { DEFAULT_BASE_URL }
            val req = Request.Builder()
                .url("$b$path")
                .method(
                    method,
                    body?.toString()?.toRequestBody(JSON)
                        ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(JSON)
                )
                .apply {
                    // The token is read on every request, so a login or logout affects the very
                    // next call.
                    val t = token
                    if (t.isNotEmpty()) header("Authorization", "Bearer $t")
                }
                .build()
            // Network failures surface as IOException from execute and are not turned into
            // KrError; use closes the response either way.
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A body that is not a JSON object, such as an HTML error page or an empty reply,
                // becomes an empty object, so call reports it through its HTTP-code fallback
                // message.
                val j = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                // Returns the status code alongside the parsed body so callers can put it into
                // error text.
                resp.code to j
            }
        }

    /**
     * Success depends only on the "ok" field, not the HTTP status: a 200 reply without ok:true
     * still throws.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val (code, j) = execute(method, path, body)
        if (!j.optBoolean("ok", false)) {
            // Uses the server's "error" text when present. Otherwise, an HTTP 502 with an empty
            // body, for example, yields "请求失败（HTTP 502）".
            throw KrError(j.optString("error", "请求失败（HTTP $code）"))
        }
        return j
    }

    // ===== 认证 =====
    suspend fun guest(nickname: String = ""): Pair<String, UserProfile> {
        // The nickname is always sent, as an empty string when none is given.
        val j = call("POST", "/api/auth/guest", JSONObject().put("nickname", nickname))
        // A reply without "token" stores an empty string, which leaves loggedIn false.
        token = j.optString("token")
        // getJSONObject throws JSONException, not KrError, if "user" is missing.
        return token to j.getJSONObject("user").toProfile()
    }

    /** 发送验证码；返回剩余次数、冷却秒数与可选的 devCode */
    suspend fun sendSms(phone: String, scene: String): SmsSend {
        // Uses execute directly instead of call, so the fallback error text can be specific to
        // sending SMS.
        val (code, j) = execute("POST", "/api/auth/sms", JSONObject().put("phone", phone).put("scene", scene))
        if (!j.optBoolean("ok", false)) {
            throw KrError(j.optString("error", "验证码发送失败（HTTP $code）"))
        }
        // Missing counters default to 0 remaining sends and a 60-second cooldown.
        return SmsSend(
            remainingSends = j.optInt("remainingSends", 0),
            cooldown = j.optInt("cooldown", 60),
            devCode = if (j.isNull("devCode")) null else j.optString("devCode"),
        )
    }

    /**
     * Same token handling as guest: the returned token is saved first and then returned with the
     * parsed user.
     */
    suspend fun login(phone: String, password: String): Pair<String, UserProfile> {
        val j = call("POST", "/api/auth/login", JSONObject().put("phone", phone).put("password", password))
        token = j.optString("token")
        return token to j.getJSONObject("user").toProfile()
    }

    /**
     * All four fields are sent to the server as given, and any check that the two passwords match
     * happens there.
     */
    suspend fun register(phone: String, password: String, confirmPassword: String, code: String): Pair<String, UserProfile> {
        val j = call(
            "POST", "/api/auth/register",
            JSONObject().put("phone", phone).put("password", password)
                .put("confirmPassword", confirmPassword).put("code", code)
        )
        // A successful registration also signs the user in by saving the returned token.
        token = j.optString("token")
        return token to j.getJSONObject("user").toProfile()
    }

    /**
     * Any exception from the server call is swallowed, so local sign-out always happens.
     */
    suspend fun logout() {
        // 服务端登出失败也照样清本地凭证
        try {
            call("POST", "/api/auth/logout")
        } catch (e: Exception) {
        }
        // Clearing the token stops the Authorization header on later requests.
        token = ""
    }

    /** 注销当前账号，成功后清凭证。 */
    suspend fun deleteAccount() {
        // If the server call fails, KrError propagates and the token is kept.
        call("DELETE", "/api/me")
        token = ""
    }

    /**
     * Throws JSONException if the reply lacks "user".
     */
    suspend fun me(): UserProfile = call("GET", "/api/me").getJSONObject("user").toProfile()

    /**
     * Only non-null arguments are sent, so the server receives a partial update of just those
     * fields.
     */
    suspend fun updateProfile(nickname: String? = null, avatar: String? = null): UserProfile {
        val body = JSONObject()
        nickname?.let { body.put("nickname", it) }
        avatar?.let { body.put("avatar", it) }
        // With both arguments null the body is "{}", which is non-null, so the PATCH still carries
        // an empty JSON object.
        return call("PATCH", "/api/me", body).getJSONObject("user").toProfile()
    }

    // ===== APP 发现与升级 =====
    /** 最新发布版本；服务端没有时返回 null */
    suspend fun latestRelease(): AppRelease? {
        // Any failure throws KrError; null is returned only when the reply has no "latest" object.
        val j = call("GET", "/api/app/version")
        val l = j.optJSONObject("latest") ?: return null
        // Missing fields become "" or 0 through opt defaults instead of failing.
        return AppRelease(
            l.optString("version"),
            l.optInt("build", 0),
            l.optString("notes"),
            l.optString("downloadUrl"),
            l.optLong("size", 0L),
            l.optString("sha256")
        )
    }

    /** 下载 APK 到 dest（IO 线程，阻塞体写盘）；onProgress(已下, 总) 总字节未知时为 -1 */
    suspend fun downloadApk(url: String, dest: File, onProgress: (Long, Long) -> Unit = { _, _ -> }) =
        withContext(Dispatchers.IO) {
            // Same empty-baseUrl fallback as execute.
            val b = baseUrl.ifEmpty { DEFAULT_BASE_URL }
            // Absolute URLs, including https ones, are used unchanged; a relative path such as
            // "/files/a.apk" is joined onto the base URL.
            val full = if (url.startsWith("http")) url else "$b$url"
            // This request carries no Authorization header, unlike those sent through execute.
            client.newCall(Request.Builder().url(full).build()).execute().use { resp ->
                val body = resp.body?.takeIf { resp.isSuccessful } ?: throw KrError("下载失败（HTTP ${resp.code}）")
                // contentLength is -1 when the server sends no length, and that value is passed on
                // to onProgress as the total.
                val total = body.contentLength()
                // outputStream replaces any existing content of dest.
                dest.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    body.byteStream().use { inp ->
                        while (true) {
                            // Each read returns at most 65536 bytes; -1 marks the end of the
                            // stream.
                            val n = inp.read(buf)
                            if (n == -1) break
                            out.write(buf, 0, n)
                            done += n
                            // Called on the IO thread after every chunk, so a 150000-byte file
                            // gives several calls whose last one reports 150000; UI callers must
                            // switch threads themselves.
                            onProgress(done, total)
                        }
                    }
                }
            }
            // Returns the written file as the withContext result.
            dest
        }

    // ===== 静态资料 =====
    suspend fun heroes(): List<Hero> =
        call("GET", "/api/heroes").getJSONArray("heroes").toObjects().map { it.toHero() }

    /** 图鉴怪物 */
    suspend fun codex(): List<Monster> =
        call("GET", "/api/codex").getJSONArray("monsters").toObjects().map { it.toMonster() }

    /** 征途关卡 */
    suspend fun stages(): List<Stage> =
        call("GET", "/api/path").getJSONArray("stages").toObjects().map { o ->
            Stage(
                id = o.optString("id"), name = o.optString("name"), levels = o.optString("levels"),
                minLevel = o.optInt("minLevel", 1), exp = o.optInt("exp"), city = o.optString("city"),
                index = o.optInt("index"), reached = o.optBoolean("reached"),
                current = o.optBoolean("current"), requirement = o.optString("requirement"),
                maxLevel = o.optInt("maxLevel")
            ).also { StageInfo.byName[it.name] = StageInfo(o.optString("desc")) }
        }

    /** 各科知识力（含正确率） */
    suspend fun subjects(): List<SubjectStat> =
        call("GET", "/api/subjects").getJSONArray("subjects").toObjects().map { o ->
            SubjectStat(
                id = o.optString("id"), name = o.optString("name"), scene = o.optString("scene"),
                colorHex = o.optString("color"), field = o.optString("field"), si = o.optInt("si"),
                cp = o.optInt("cp"), attempts = o.optInt("attempts"), correct = o.optInt("correct"),
                accuracy = o.optDouble("accuracy", 0.0)
            )
        }

    /** 排行榜：cp 综合战力 / si 该科知识力 / st 征途关卡 */
    suspend fun rank(subject: String? = null): RankBoard {
        // The subject is inserted into the query string without URL encoding.
        val path = if (subject.isNullOrEmpty()) "/api/rank" else "/api/rank?subject=$subject"
        // The cp and si arrays are required and throw JSONException if absent, while st falls back
        // to an empty list.
        val j = call("GET", path)
        return RankBoard(
            cp = j.getJSONArray("cp").toObjects().map { it.toRankRow() },
            si = j.getJSONArray("si").toObjects().map { it.toRankRow() },
            st = j.optJSONArray("st")?.toObjects()?.map { it.toRankRow() } ?: emptyList()
        )
    }

    /**
     * A missing level defaults to 1, and the other missing numbers default to 0.
     */
    private fun JSONObject.toRankRow() = RankRow(
        id = optString("id"), nickname = optString("nickname"), exp = optInt("exp"),
        cp = optInt("cp"), si = optInt("si"), st = optInt("st"),
        stage = optString("stage"), level = optInt("level", 1), me = optBoolean("me")
    )

    // ===== 战斗 =====
    suspend fun startBattle(monsterId: String, heroId: String, source: String? = null): BattleData {
        // source is added only when non-null.
        val body = JSONObject().put("monsterId", monsterId).put("heroId", heroId)
        source?.let { body.put("source", it) }
        // staminaLeft comes from the outer reply, not from the battle object.
        val j = call("POST", "/api/battle/start", body)
        val b = j.getJSONObject("battle")
        return BattleData(
            id = b.optString("id"), subject = b.optString("subject"), mode = b.optString("mode"),
            round = b.optInt("round"), maxRounds = b.optInt("maxRounds", 8),
            playerHp = b.optInt("playerHp"), maxPlayerHp = b.optInt("maxPlayerHp"),
            enemyHp = b.optInt("enemyHp"), maxEnemyHp = b.optInt("maxEnemyHp"),
            enemyAtk = b.optInt("enemyAtk"), enemyDef = b.optInt("enemyDef"),
            energy = b.optInt("energy"), maxEnergy = b.optInt("maxEnergy", 10),
            combo = b.optInt("combo"), status = b.optString("status"),
            hero = b.getJSONObject("hero").toBattleHero(),
            monster = b.getJSONObject("monster").toBattleFoe(),
            skills = b.getJSONArray("skills").toObjects().map { it.toSkill() },
            staminaLeft = j.optInt("stamina")
        )
    }

    /** 抽技能题 */
    suspend fun pickSkill(battleId: String, skillId: String): SkillPick {
        // The returned seq identifies the question; answer must send it back.
        val j = call("POST", "/api/battle/skill",
            JSONObject().put("battleId", battleId).put("skillId", skillId))
        // reused is read straight from the server's "reused" flag, which defaults to false.
        return SkillPick(
            seq = j.optInt("seq"),
            round = j.optInt("round"),
            skill = j.getJSONObject("skill").toSkill(),
            question = j.getJSONObject("question").toBattleQuestion(),
            reused = j.optBoolean("reused")
        )
    }

    /** 答题结算 */
    suspend fun answer(battleId: String, seq: Int, choice: Int, elapsedMs: Long): AnswerResult {
        // choice and elapsedMs go to the server as given, and the server decides correctness and
        // timeout.
        val j = call(
            "POST", "/api/battle/answer",
            JSONObject().put("battleId", battleId).put("seq", seq).put("choice", choice).put("elapsedMs", elapsedMs)
        )
        // Without a "q" object, deal and take default to 1.0 and label to "".
        val q = j.optJSONObject("q") ?: JSONObject()
        // mastery stays null when the reply has no wrongbook data, which separates "not tracked"
        // from 0.
        val wb = j.optJSONObject("wrongbook")
        val cdObj = j.optJSONObject("cooldowns")
        val cooldowns = mutableMapOf<String, Int>()
        // Copies every key of the cooldowns object, reading non-numeric values as 0.
        if (cdObj != null) cdObj.keys().forEach { cooldowns[it] = cdObj.optInt(it) }
        return AnswerResult(
            correct = j.optBoolean("correct"),
            correctIndex = j.optInt("correctIndex", -1),
            explain = j.optString("explain"),
            chosen = j.optInt("chosen", choice),
            timeout = j.optBoolean("timeout"),
            qRatio = j.optDouble("qratio", 0.0),
            qLabel = q.optString("label"),
            qDeal = q.optDouble("deal", 1.0),
            qTake = q.optDouble("take", 1.0),
            damage = j.optInt("damage"),
            damageTaken = j.optInt("damageTaken"),
            siGain = j.optInt("siGain"),
            combo = j.optInt("combo"),
            maxCombo = j.optInt("maxCombo"),
            energy = j.optInt("energy"),
            playerHp = j.optInt("playerHp"),
            enemyHp = j.optInt("enemyHp"),
            maxPlayerHp = j.optInt("maxPlayerHp"),
            maxEnemyHp = j.optInt("maxEnemyHp"),
            finished = j.optBoolean("finished"),
            answeredCount = j.optInt("answeredCount"),
            round = j.optInt("round"),
            maxRounds = j.optInt("maxRounds", 8),
            mastery = wb?.optInt("mastery"),
            mastered = wb?.optBoolean("mastered") ?: false,
            cooldowns = cooldowns,
            skills = j.optJSONArray("skills")?.toObjects()?.map { it.toSkill() } ?: emptyList()
        )
    }

    /**
     * Throws JSONException if "result" is missing.
     */
    suspend fun settle(battleId: String): SettleResult {
        val j = call("POST", "/api/battle/settle", JSONObject().put("battleId", battleId))
        val r = j.getJSONObject("result")
        // When "stage" is absent, isNull reports true for the missing keys, so nextExp and
        // nextName become null and toNext 0.
        val st = j.optJSONObject("stage") ?: JSONObject()
        return SettleResult(
            win = r.optBoolean("win"), star = r.optInt("star"),
            expGain = r.optInt("expGain"), siGain = r.optInt("siGain"), coinGain = r.optInt("coinGain"),
            correct = r.optInt("correct"), total = r.optInt("total"), accuracy = r.optDouble("accuracy", 0.0),
            hpLeft = r.optInt("hpLeft"), maxPlayerHp = r.optInt("maxPlayerHp"), maxCombo = r.optInt("maxCombo"),
            levelUp = r.optBoolean("levelUp"), stageUp = r.optBoolean("stageUp"),
            stageName = r.optString("stageName"), level = r.optInt("level", 1),
            nextExp = if (st.isNull("nextExp")) null else st.optInt("nextExp"),
            nextName = if (st.isNull("nextName")) null else st.optString("nextName"),
            toNext = st.optInt("toNext"), wrongOpen = j.optInt("wrongOpen")
        )
    }

    // ===== 错题本 =====
    suspend fun wrongbook(): List<WrongItem> =
        call("GET", "/api/wrongbook").getJSONArray("items").toObjects().map { o ->
            WrongItem(
                id = o.optString("id"), questionId = o.optString("questionId"),
                subject = o.optString("subject"), stem = o.optString("stem"),
                options = o.optJSONArray("options")?.toStrings().orEmpty(),
                answer = o.optInt("answer"), explain = o.optString("explain"),
                qtype = o.optString("qtype"), knowledge = o.optString("knowledge"),
                wrongCount = o.optInt("wrongCount"), streak = o.optInt("streak"),
                mastery = o.optInt("mastery"), mastered = o.optBoolean("mastered"),
                nextReviewAt = if (o.isNull("nextReviewAt")) null else o.optString("nextReviewAt")
            )
        }

    /**
     * wid is placed straight into the URL path.
     */
    suspend fun reviewWrong(wid: String, choice: Int): ReviewResult {
        val j = call("POST", "/api/wrongbook/$wid/review", JSONObject().put("choice", choice))
        // Missing wrongbook data yields zeros and mastered false instead of nulls.
        val wb = j.optJSONObject("wrongbook") ?: JSONObject()
        return ReviewResult(
            correct = j.optBoolean("correct"), correctIndex = j.optInt("correctIndex", -1),
            explain = j.optString("explain"),
            wrongCount = wb.optInt("wrongCount"), mastery = wb.optInt("mastery", 0),
            mastered = wb.optBoolean("mastered"), streak = wb.optInt("streak", 0)
        )
    }

    /**
     * The reply body is discarded; the call only throws KrError when the server does not report
     * ok.
     */
    suspend fun masterWrong(wid: String) { call("POST", "/api/wrongbook/$wid/master") }
}
