#!/usr/bin/env python3
"""Stand-in for the game server that the app talks to (the real one is not part of this project).

Python 3 standard library only. It serves the paths and JSON fields that KrApi sends and reads,
keeps accounts, battles and wrongbooks in memory, and computes every answer from its input and
from stubs/data.json. Every body is {"ok": true, ...} or {"ok": false, "error": "..."}.

    python3 stubs/server.py 8765        # listens on 127.0.0.1:8765
"""
import hashlib, io, json, os, random, re, secrets, sys, threading, time, zipfile
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
HEROES = {h["id"]: h for h in DATA["heroes"]}
MONSTERS = {m["id"]: m for m in DATA["monsters"]}
QUESTIONS = {q["id"]: q for q in DATA["questions"]}
STAGES = DATA["stages"]
STAMINA_MAX, BATTLE_COST, MAX_ROUNDS, MAX_ENERGY, LIMIT_SECONDS = 120, 6, 8, 10, 15
SMS_MAX, SMS_COOLDOWN, SMS_VALID = 3, 60, 300

lock = threading.Lock()
users, tokens, sms, battles = {}, {}, {}, {}
ids = iter(range(1, 10 ** 9))


class Fail(Exception):
    def __init__(self, error, status=400):
        super().__init__(error)
        self.status = status


def build_package():
    """The release package offered by /api/app/version: a small zip, built once."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        info = zipfile.ZipInfo("release.txt", (2026, 1, 1, 0, 0, 0))
        z.writestr(info, "{version} build {build}\n{notes}\n".format(**DATA["release"]))
    return buf.getvalue()


PACKAGE = build_package()


def now_iso():
    return datetime.now().isoformat(timespec="seconds")


def new_user(phone, password, nickname, role):
    uid = str(next(ids))
    u = dict(id=uid, phone=phone, password=password, nickname=nickname, role=role, avatar=None,
             lastLoginAt=None, exp=0, coins=0, stamina=STAMINA_MAX, battles=0, wins=0,
             today=[], stats={}, seen={}, wrong={})
    users[uid] = u
    return u


def sign_in(u):
    u["lastLoginAt"] = now_iso()
    t = secrets.token_hex(16)
    tokens[t] = u["id"]
    return {"token": t, "user": profile(u)}


def level_of(exp):
    return min(80, 1 + exp // 100)


def stage_of(u):
    lv = level_of(u["exp"])
    i = (lv - 1) // 10
    nxt = i + 1 if i + 1 < len(STAGES) else None
    top = lv >= 80
    return dict(name=STAGES[i]["name"], index=i, levels="%d–%d" % (10 * i + 1, 10 * i + 10),
                nextExp=nxt * 1000 if nxt else None, nextName=STAGES[nxt]["name"] if nxt else None,
                toNext=max(0, nxt * 1000 - u["exp"]) if nxt else 0,
                levelExp=100 if top else u["exp"] % 100, levelNeed=100)


def si_of(u, subject=None):
    return sum(s["si"] for k, s in u["stats"].items() if subject in (None, k))


def st_of(u):
    return sum(1 for d in u["today"] if d == date.today().isoformat())


def profile(u):
    return dict(id=u["id"], phone=u["phone"], nickname=u["nickname"], role=u["role"], minor=False,
                avatar=u["avatar"], lastLoginAt=u["lastLoginAt"], exp=u["exp"], level=level_of(u["exp"]),
                coins=u["coins"], stamina=u["stamina"], staminaMax=STAMINA_MAX, battles=u["battles"],
                wins=u["wins"], cpTotal=si_of(u), stage=stage_of(u))


def check_phone(phone):
    if not re.fullmatch(r"1\d{10}", phone or ""):
        raise Fail("请输入正确的 11 位手机号")


def find_account(account):
    return next((u for u in users.values() if u["phone"] and u["phone"] == account), None)


# ===== auth =====
def auth_guest(u, b, q):
    nick = (b.get("nickname") or "").strip() or "游客%04d" % random.randint(0, 9999)
    return sign_in(new_user("", "", nick, "guest"))


def auth_sms(u, b, q):
    phone = b.get("phone", "")
    check_phone(phone)
    if b.get("scene") == "register" and find_account(phone):
        raise Fail("该手机号已注册")
    s = sms.setdefault(phone, {"sent": 0, "last": 0.0, "code": None, "until": 0.0})
    wait = int(s["last"] + SMS_COOLDOWN - time.time())
    if wait > 0:
        raise Fail("发送过于频繁，请 %d 秒后再试" % wait)
    if s["sent"] >= SMS_MAX:
        raise Fail("今日验证码发送次数已用完")
    s.update(sent=s["sent"] + 1, last=time.time(), code="%06d" % random.randint(0, 999999), until=time.time() + SMS_VALID)
    return {"remainingSends": SMS_MAX - s["sent"], "cooldown": SMS_COOLDOWN, "devCode": s["code"]}


def auth_register(u, b, q):
    phone, pwd = b.get("phone", ""), b.get("password", "")
    check_phone(phone)
    if not 6 <= len(pwd) <= 32:
        raise Fail("密码长度需为 6–32 位")
    if pwd != b.get("confirmPassword"):
        raise Fail("两次输入的密码不一致")
    s = sms.get(phone)
    if not s or s["code"] != b.get("code") or time.time() > s["until"]:
        raise Fail("验证码错误或已过期")
    if find_account(phone):
        raise Fail("该手机号已注册")
    s["code"] = None
    return sign_in(new_user(phone, pwd, "知友" + phone[-4:], "user"))


def auth_login(u, b, q):
    found = find_account(b.get("phone", ""))
    if not found or found["password"] != b.get("password"):
        raise Fail("账号或密码错误")
    return sign_in(found)


def auth_logout(u, b, q):
    tokens.pop(q["token"], None)
    return {}


# ===== me =====
def me_get(u, b, q):
    return {"user": profile(u)}


def me_patch(u, b, q):
    if "nickname" in b:
        nick = (b["nickname"] or "").strip()
        if not nick:
            raise Fail("昵称不能为空")
        if len(nick) > 16:
            raise Fail("昵称最多 16 个字")
        u["nickname"] = nick
    if "avatar" in b:
        u["avatar"] = b["avatar"] or None
    return {"user": profile(u)}


def me_delete(u, b, q):
    users.pop(u["id"], None)
    for t in [t for t, uid in tokens.items() if uid == u["id"]]:
        tokens.pop(t)
    return {}


# ===== app =====
def app_version(u, b, q):
    r = DATA["release"]
    return {"latest": dict(version=r["version"], build=r["build"], notes=r["notes"], downloadUrl="/api/app/download",
                           size=len(PACKAGE), sha256=hashlib.sha256(PACKAGE).hexdigest())}


# ===== static data =====
def skills_of(h, cooldowns=None, energy=None):
    """Each hero has three skills: basic (main subject), special (second subject) and ultimate (battle subject)."""
    out = []
    for i, (kind, subject, ratio, cost, cd) in enumerate([("basic", h["mainSubject"], 1.0, 0, 0),
                                                          ("special", h["subSubject"], 1.5, 3, 2),
                                                          ("ultimate", "", 2.2, 6, 3)]):
        left = (cooldowns or {}).get("%s_%d" % (h["id"], i), 0)
        out.append(dict(id="%s_%d" % (h["id"], i), name=h["skills"][i], type=kind, subject=subject, qtype="single",
                        ratio=ratio, energy=cost, cooldown=cd, effect="伤害 ×%.1f" % ratio,
                        desc="消耗 %d 能量，%s" % (cost, "出%s题" % DATA_SUBJECT_NAMES.get(subject, "本战科目")),
                        cooldownLeft=left, usable=left == 0 and (energy is None or energy >= cost)))
    return out


DATA_SUBJECT_NAMES = {s["id"]: s["name"] for s in DATA["subjects"]}


def heroes(u, b, q):
    out = []
    for h in DATA["heroes"]:
        d = {k: v for k, v in h.items() if k != "skills"}
        d.update(subject=h["mainSubject"], avatar="char_" + h["id"], unlocked=not h["extended"],
                 unlock=h.get("unlock"), skills=skills_of(h))
        out.append(d)
    return {"heroes": out}


def codex(u, b, q):
    return {"monsters": [dict(m, seen=m["id"] in u["seen"], defeated=u["seen"].get(m["id"], 0)) for m in DATA["monsters"]]}


def path(u, b, q):
    cur = stage_of(u)["index"]
    return {"stages": [dict(id="stage%d" % i, name=s["name"], levels="%d–%d" % (10 * i + 1, 10 * i + 10), minLevel=10 * i + 1,
                            maxLevel=10 * i + 10, exp=1000 * i, city=s["city"], index=i, reached=u["exp"] >= 1000 * i,
                            current=i == cur, requirement="达到 Lv.%d" % (10 * i + 1), desc=s["desc"])
                       for i, s in enumerate(STAGES)]}


def subjects(u, b, q):
    out = []
    for s in DATA["subjects"]:
        st = u["stats"].get(s["id"], {"si": 0, "attempts": 0, "correct": 0})
        out.append(dict(s, si=st["si"], cp=st["si"], attempts=st["attempts"], correct=st["correct"],
                        accuracy=round(st["correct"] / st["attempts"], 3) if st["attempts"] else 0.0))
    return {"subjects": out}


def rank(u, b, q):
    subject = (q.get("subject") or [None])[0]
    rows = [dict(id=p["id"], nickname=p["nickname"], exp=p["exp"], cp=si_of(p), si=si_of(p, subject), st=st_of(p),
                 stage=stage_of(p)["name"], level=level_of(p["exp"]), me=p["id"] == u["id"])
            for p in users.values() if p["role"] != "admin" and stage_of(p)["index"] == stage_of(u)["index"]]
    board = {k: sorted(rows, key=lambda r: -r[k])[:50] for k in ("cp", "si", "st")}
    board["st"] = [r for r in board["st"] if r["st"] > 0]
    return board


# ===== battle =====
def battle_of(u, b):
    bt = battles.get(b.get("battleId"))
    if not bt or bt["user"] != u["id"]:
        raise Fail("战斗不存在")
    return bt


def battle_start(u, b, q):
    h, m = HEROES.get(b.get("heroId")), MONSTERS.get(b.get("monsterId"))
    if not m:
        raise Fail("雾兽不存在")
    if not h:
        raise Fail("先贤不存在")
    lv = level_of(u["exp"])
    if h["extended"] or h["unlockLevel"] > lv:
        raise Fail("先贤未解锁（Lv.%d）" % h["unlockLevel"])
    if u["stamina"] < BATTLE_COST:
        raise Fail("专注不足，需要 %d 点" % BATTLE_COST)
    u["stamina"] -= BATTLE_COST
    u["seen"].setdefault(m["id"], 0)
    hp = round(100 * h["hpCoef"] * (1 + 0.05 * (lv - 1)))
    ehp = round(m["hp"] * m["difficulty"])
    bid = "b%d" % next(ids)
    bt = battles[bid] = dict(id=bid, user=u["id"], hero=h, monster=m, subject=m["subject"],
                             mode="wrongbook" if b.get("source") == "wrongbook" else "normal",
                             round=0, playerHp=hp, maxPlayerHp=hp, enemyHp=ehp, maxEnemyHp=ehp,
                             enemyAtk=round(12 * m["difficulty"]), enemyDef=round(3 * m["difficulty"]),
                             energy=3, combo=0, maxCombo=0, cooldowns={}, seq=0, pending=None, asked=[],
                             answered=0, correct=0, si=0, finished=False, result=None)
    view = {k: bt[k] for k in ("id", "subject", "mode", "round", "playerHp", "maxPlayerHp", "enemyHp", "maxEnemyHp",
                               "enemyAtk", "enemyDef", "energy", "combo")}
    view.update(maxRounds=MAX_ROUNDS, maxEnergy=MAX_ENERGY, status="active",
                hero=dict(id=h["id"], name=h["name"], avatar="char_" + h["id"], color=h["color"], subject=h["mainSubject"],
                          mainSubject=h["mainSubject"], role=h["role"], atkCoef=h["atkCoef"], hpCoef=h["hpCoef"]),
                monster={k: m[k] for k in ("id", "name", "avatar", "color", "core", "difficulty")},
                skills=skills_of(h, energy=bt["energy"]))
    return {"battle": view, "stamina": u["stamina"]}


def draw_question(u, bt, subject):
    """Open wrongbook questions first in a wrongbook battle, then unasked ones of the subject."""
    if bt["mode"] == "wrongbook":
        open_ = [w["questionId"] for w in u["wrong"].values() if not w["mastered"] and w["questionId"] not in bt["asked"]]
        if open_:
            return QUESTIONS[open_[0]], False
    pool = [x for x in DATA["questions"] if x["subject"] == subject]
    degraded = not pool
    if degraded:
        pool = [x for x in DATA["questions"] if x["subject"] == bt["subject"]]
    fresh = [x for x in pool if x["id"] not in bt["asked"]] or pool
    return random.choice(fresh), degraded


def question_view(x, degraded):
    return dict(id=x["id"], subject=x["subject"], stem=x["stem"], options=x["options"], qtype="single",
                degraded=degraded, difficulty=x["difficulty"], knowledge=x["knowledge"], limitSeconds=LIMIT_SECONDS)


def battle_skill(u, b, q):
    bt = battle_of(u, b)
    if bt["finished"]:
        raise Fail("战斗已结束")
    skill = next((s for s in skills_of(bt["hero"], bt["cooldowns"], bt["energy"]) if s["id"] == b.get("skillId")), None)
    if not skill:
        raise Fail("技能不存在")
    p = bt["pending"]
    if p and p["skill"]["id"] == skill["id"]:
        return dict(seq=p["seq"], round=bt["round"], skill=skill, question=question_view(p["q"], p["degraded"]), reused=True)
    if skill["cooldownLeft"] > 0:
        raise Fail("%s 冷却中，还需 %d 回合" % (skill["name"], skill["cooldownLeft"]))
    if bt["energy"] < skill["energy"]:
        raise Fail("能量不足")
    bt["energy"] -= skill["energy"]
    x, degraded = draw_question(u, bt, skill["subject"] or bt["subject"])
    bt["seq"] += 1
    bt["asked"].append(x["id"])
    bt["pending"] = dict(seq=bt["seq"], skill=skill, q=x, degraded=degraded, at=time.time())
    return dict(seq=bt["seq"], round=bt["round"], skill=skill, question=question_view(x, degraded), reused=False)


def review(w, right):
    w["streak"] = w["streak"] + 1 if right else 0
    if not right:
        w["wrongCount"] += 1
    w["mastery"] = min(100, w["streak"] * 50)
    w["mastered"] = w["mastered"] or w["streak"] >= 2
    w["nextReviewAt"] = None if w["mastered"] else (date.today() + timedelta(days=1 + w["streak"])).isoformat()
    return {k: w[k] for k in ("wrongCount", "mastery", "mastered", "streak")}


def battle_answer(u, b, q):
    bt = battle_of(u, b)
    p = bt["pending"]
    if not p or p["seq"] != b.get("seq"):
        raise Fail("题目已失效，请重新出招")
    bt["pending"] = None
    x, skill, h = p["q"], p["skill"], bt["hero"]
    choice, elapsed = b.get("choice", -1), b.get("elapsedMs", 0)
    timeout = choice == -1 or elapsed > LIMIT_SECONDS * 1000 + 1000
    right = not timeout and choice == x["answer"]
    share = elapsed / (LIMIT_SECONDS * 1000)
    label, deal = ("神速", 1.3) if share <= 1 / 3 else ("迅捷", 1.1) if share <= 2 / 3 else ("稳健", 1.0)
    damage = taken = si = 0
    if right:
        bt["combo"] += 1
        bt["maxCombo"] = max(bt["maxCombo"], bt["combo"])
        lv = level_of(u["exp"])
        damage = max(1, round((20 + 2 * lv) * h["atkCoef"] * skill["ratio"] * deal * (1 + 0.1 * (bt["combo"] - 1)) - bt["enemyDef"]))
        bt["enemyHp"] = max(0, bt["enemyHp"] - damage)
        bt["energy"] = min(MAX_ENERGY, bt["energy"] + 2)
        si = round(5 * x["difficulty"])
        bt["correct"] += 1
        bt["si"] += si
    else:
        bt["combo"] = 0
        taken = bt["enemyAtk"]
        bt["playerHp"] = max(0, bt["playerHp"] - taken)
    st = u["stats"].setdefault(x["subject"], {"si": 0, "attempts": 0, "correct": 0})
    st["attempts"] += 1
    st["correct"] += right
    st["si"] += si
    w = next((w for w in u["wrong"].values() if w["questionId"] == x["id"]), None)
    if w or not right:
        if not w:
            wid = "w%d" % next(ids)
            w = u["wrong"][wid] = dict(id=wid, questionId=x["id"], wrongCount=0, streak=0, mastery=0, mastered=False, nextReviewAt=None)
        wb = review(w, right)
    else:
        wb = None
    for k in list(bt["cooldowns"]):
        bt["cooldowns"][k] = max(0, bt["cooldowns"][k] - 1)
    if skill["cooldown"]:
        bt["cooldowns"][skill["id"]] = skill["cooldown"]
    bt["round"] += 1
    bt["answered"] += 1
    bt["finished"] = bt["enemyHp"] <= 0 or bt["playerHp"] <= 0 or bt["round"] >= MAX_ROUNDS
    return dict(correct=right, correctIndex=x["answer"], explain=x["explain"], chosen=choice, timeout=timeout,
                qratio=round(min(share, 1.0), 3), q=dict(label=label, deal=deal, take=1.0), damage=damage, damageTaken=taken,
                siGain=si, combo=bt["combo"], maxCombo=bt["maxCombo"], energy=bt["energy"], playerHp=bt["playerHp"],
                enemyHp=bt["enemyHp"], maxPlayerHp=bt["maxPlayerHp"], maxEnemyHp=bt["maxEnemyHp"], finished=bt["finished"],
                answeredCount=bt["answered"], round=bt["round"], maxRounds=MAX_ROUNDS, wrongbook=wb,
                cooldowns=bt["cooldowns"], skills=skills_of(h, bt["cooldowns"], bt["energy"]))


def battle_settle(u, b, q):
    bt = battle_of(u, b)
    if not bt["finished"]:
        raise Fail("战斗尚未结束")
    if not bt["result"]:
        win = bt["enemyHp"] <= 0
        total = bt["answered"]
        acc = round(bt["correct"] / total, 3) if total else 0.0
        star = (1 + (bt["playerHp"] * 2 >= bt["maxPlayerHp"]) + (acc >= 0.8)) if win else 0
        exp_gain = bt["correct"] * 10 + (30 if win else 5)
        before_lv, before_stage = level_of(u["exp"]), stage_of(u)["index"]
        u["exp"] += exp_gain
        u["coins"] += star * 5 + bt["correct"] * 2
        u["battles"] += 1
        u["wins"] += win
        u["today"].append(date.today().isoformat())
        if win:
            u["seen"][bt["monster"]["id"]] += 1
        s = stage_of(u)
        bt["result"] = dict(result=dict(win=win, star=star, expGain=exp_gain, siGain=bt["si"], coinGain=star * 5 + bt["correct"] * 2,
                                        correct=bt["correct"], total=total, accuracy=acc, hpLeft=bt["playerHp"],
                                        maxPlayerHp=bt["maxPlayerHp"], maxCombo=bt["maxCombo"],
                                        levelUp=level_of(u["exp"]) > before_lv, stageUp=s["index"] > before_stage,
                                        stageName=s["name"], level=level_of(u["exp"])),
                            stage={k: s[k] for k in ("nextExp", "nextName", "toNext")})
    return dict(bt["result"], wrongOpen=sum(1 for w in u["wrong"].values() if not w["mastered"]))


# ===== wrongbook =====
def wrong_item(u, q):
    wid = q["path"].split("/")[3]
    w = u["wrong"].get(wid)
    if not w:
        raise Fail("错题不存在")
    return w


def wrongbook(u, b, q):
    items = []
    for w in u["wrong"].values():
        x = QUESTIONS[w["questionId"]]
        items.append(dict(w, subject=x["subject"], stem=x["stem"], options=x["options"], answer=x["answer"],
                          explain=x["explain"], qtype="single", knowledge=x["knowledge"]))
    return {"items": items}


def wrong_review(u, b, q):
    w = wrong_item(u, q)
    x = QUESTIONS[w["questionId"]]
    right = b.get("choice") == x["answer"]
    return dict(correct=right, correctIndex=x["answer"], explain=x["explain"], wrongbook=review(w, right))


def wrong_master(u, b, q):
    w = wrong_item(u, q)
    w.update(mastered=True, mastery=100, nextReviewAt=None)
    return {}


ROUTES = {
    ("POST", "/api/auth/guest"): (auth_guest, False), ("POST", "/api/auth/sms"): (auth_sms, False),
    ("POST", "/api/auth/register"): (auth_register, False), ("POST", "/api/auth/login"): (auth_login, False),
    ("POST", "/api/auth/logout"): (auth_logout, True),
    ("GET", "/api/me"): (me_get, True), ("PATCH", "/api/me"): (me_patch, True), ("DELETE", "/api/me"): (me_delete, True),
    ("GET", "/api/app/version"): (app_version, False),
    ("GET", "/api/heroes"): (heroes, True), ("GET", "/api/codex"): (codex, True), ("GET", "/api/path"): (path, True),
    ("GET", "/api/subjects"): (subjects, True), ("GET", "/api/rank"): (rank, True),
    ("POST", "/api/battle/start"): (battle_start, True), ("POST", "/api/battle/skill"): (battle_skill, True),
    ("POST", "/api/battle/answer"): (battle_answer, True), ("POST", "/api/battle/settle"): (battle_settle, True),
    ("GET", "/api/wrongbook"): (wrongbook, True),
    ("POST", "/api/wrongbook/*/review"): (wrong_review, True), ("POST", "/api/wrongbook/*/master"): (wrong_master, True),
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urlparse(self.path)
        if self.command == "GET" and url.path == "/api/app/download":
            return self.send(200, PACKAGE, "application/vnd.android.package-archive")
        key = re.sub(r"^/api/wrongbook/[^/]+/", "/api/wrongbook/*/", url.path)
        status, out = 200, None
        try:
            route = ROUTES.get((self.command, key))
            if not route:
                raise Fail("接口不存在", 404)
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}") if n else {}
            token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
            q = dict(parse_qs(url.query), path=url.path, token=token)
            with lock:
                u = users.get(tokens.get(token))
                if route[1] and not u:
                    raise Fail("未登录或登录已过期", 401)
                out = route[0](u, body, q)
            out = dict(out, ok=True)
        except Fail as e:
            status, out = e.status, {"ok": False, "error": str(e)}
        except (ValueError, KeyError, TypeError) as e:
            status, out = 400, {"ok": False, "error": "请求有误：%s" % e}
        self.send(status, json.dumps(out, ensure_ascii=False).encode("utf-8"))

    do_GET = do_POST = do_PATCH = do_DELETE = handle_any


def main():
    a = DATA["admin"]
    new_user(a["account"], a["password"], a["nickname"], "admin")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler)
    print("stand-in server on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
