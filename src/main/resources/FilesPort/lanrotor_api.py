# -*- coding: utf-8 -*-
"""lanrotor_api — управление Minecraft из Python через HTTP API мода (порт 25575).

    from lanrotor_api import MinecraftAPI
    mc = MinecraftAPI()
    mc.sendChat("Привет!")

Только стандартная библиотека Python 3.8+.
"""
import json
import math
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
from collections import namedtuple

__all__ = ["MinecraftAPI", "MinecraftAPIError", "APIConnectionError", "CommandError",
           "TaskError", "Vec3", "BlockInfo", "PlayerInfo", "PlayerHealth", "WorldInfo",
           "TaskMeta", "TaskSubmission"]


# ── Исключения / Exceptions ──────────────────────────────────────────────────

class MinecraftAPIError(Exception):
    """Базовый класс ошибок API."""


class APIConnectionError(MinecraftAPIError):
    """Сервер не отвечает (мир не открыт, неверный хост/порт)."""


class CommandError(MinecraftAPIError):
    """Сервер ответил "status": "error" (или HTTP 4xx/5xx)."""


class TaskError(CommandError):
    """Ошибка операции с заданием (/api/task)."""


# ── Результаты / Result types ────────────────────────────────────────────────

Vec3 = namedtuple("Vec3", "x y z")
BlockInfo = namedtuple("BlockInfo", "x y z block")
PlayerHealth = namedtuple("PlayerHealth", "health max_health food")
WorldInfo = namedtuple("WorldInfo", "time day_time difficulty player_count seed is_day")
TaskMeta = namedtuple("TaskMeta", "id title description created_by match_mode allow_minecraft_api")
TaskSubmission = namedtuple("TaskSubmission",
                            "task_id player output passed expected submitted_at match_mode")


class PlayerInfo(namedtuple("PlayerInfo", "name x y z yaw pitch world")):
    """Позиция игрока; info.pos → Vec3(x, y, z)."""

    @property
    def pos(self):
        return Vec3(self.x, self.y, self.z)


def _i(v):
    """Координата блока: 10.7 → 10, -3.5 → -4."""
    return int(math.floor(v))


def _submission(d):
    return TaskSubmission(d.get("taskId", ""), d.get("player", ""), d.get("output", ""),
                          bool(d.get("passed")), d.get("expected", ""),
                          d.get("submittedAt", 0), d.get("matchMode", ""))


class MinecraftAPI:
    """Клиент HTTP API. Конструктор проверяет подключение (APIConnectionError)."""

    def __init__(self, host="localhost", port=25575, timeout=10.0):
        self.base = "http://%s:%d" % (host, port)
        self.timeout = timeout
        self._call("getPlayers")

    # ── HTTP ──────────────────────────────────────────────────────────────

    def _request(self, path, body=None, query=None, error=CommandError):
        url = self.base + path + ("?" + urllib.parse.urlencode(query) if query else "")
        data = None if body is None else json.dumps(body).encode("utf-8")
        req = urllib.request.Request(url, data=data, method="GET" if data is None else "POST",
                                     headers={"Content-Type": "application/json"})
        try:
            with urllib.request.urlopen(req, timeout=self.timeout) as r:
                ans = json.loads(r.read().decode("utf-8"))
        except urllib.error.HTTPError as e:
            try:
                msg = json.loads(e.read().decode("utf-8")).get("message")
            except ValueError:
                msg = None
            raise error(msg or "HTTP %d" % e.code) from None
        except OSError as e:  # URLError, отказ соединения, тайм-аут
            raise APIConnectionError("Нет подключения к %s: %s" % (self.base, e)) from None
        if ans.get("status") == "error":
            raise error(ans.get("message", "error"))
        return ans

    def _call(self, action, **params):
        return self._request("/api/" + action, {k: v for k, v in params.items() if v is not None})

    def _task(self, action, body=None, query=None):
        return self._request("/api/task/" + action, body, query, TaskError)

    def ping(self):
        """True, если сервер отвечает."""
        try:
            self._call("getPlayers")
            return True
        except MinecraftAPIError:
            return False

    # ── Чат ───────────────────────────────────────────────────────────────

    def sendChat(self, *args, sep=" ", color=None, bold=False, italic=False, player=None):
        """Сообщение в чат всем (или одному player). color: имя или #RRGGBB."""
        self._call("sendChat", message=sep.join(str(a) for a in args), color=color,
                   bold=bold, italic=italic, player=player)

    def sendTitle(self, player, title, subtitle=""):
        self._call("sendTitle", player=player, title=title, subtitle=subtitle)

    # ── Блоки ─────────────────────────────────────────────────────────────

    def setBlock(self, x, y, z, block):
        self._call("setBlock", x=_i(x), y=_i(y), z=_i(z), block=block)

    def getBlock(self, x, y, z):
        """→ "minecraft:stone"."""
        return self._call("getBlock", x=_i(x), y=_i(y), z=_i(z))["block"]

    def fill(self, x1, y1, z1, x2, y2, z2, block):
        """→ число изменённых блоков."""
        return self._call("fill", x1=_i(x1), y1=_i(y1), z1=_i(z1),
                          x2=_i(x2), y2=_i(y2), z2=_i(z2), block=block)["count"]

    def setBlocks(self, positions, block):
        """Ставит block в каждую (x, y, z) из списка; → количество."""
        for x, y, z in positions:
            self.setBlock(x, y, z, block)
        return len(positions)

    def getBlocksAround(self, x, y, z, range=5):
        """→ [BlockInfo(x, y, z, block)] без воздуха; range ≤ 16."""
        r = self._call("getBlocksAround", x=_i(x), y=_i(y), z=_i(z), range=range)
        return [BlockInfo(b["x"], b["y"], b["z"], b["block"]) for b in r["blocks"]]

    # ── Фигуры (каждая → число поставленных блоков) ───────────────────────

    def buildSphere(self, cx, cy, cz, radius, block, hollow=True):
        return self._call("buildSphere", cx=_i(cx), cy=_i(cy), cz=_i(cz), radius=radius,
                          block=block, hollow=hollow)["count"]

    def buildCylinder(self, cx, cy, cz, radius, height, block, hollow=True):
        return self._call("buildCylinder", cx=_i(cx), cy=_i(cy), cz=_i(cz), radius=radius,
                          height=height, block=block, hollow=hollow)["count"]

    def buildFloor(self, x1, y, z1, x2, z2, block):
        return self._call("buildFloor", x1=_i(x1), y=_i(y), z1=_i(z1), x2=_i(x2), z2=_i(z2),
                          block=block)["count"]

    def buildWall(self, x1, y, z1, x2, z2, height, block):
        """Контур прямоугольника (x1..x2, z1..z2) высотой height от y."""
        return self._call("buildWall", x1=_i(x1), y=_i(y), z1=_i(z1), x2=_i(x2), z2=_i(z2),
                          height=height, block=block)["count"]

    def buildPyramid(self, cx, cy, cz, base_size, block):
        return self._call("buildPyramid", cx=_i(cx), cy=_i(cy), cz=_i(cz),
                          base_size=base_size, block=block)["count"]

    def buildHouse(self, x, y, z, width=9, depth=7, height=5,
                   wall="oak_planks", floor="stone", roof="oak_planks"):
        """Дом с углом в (x, y, z): пол, стены, крыша и дверной проём; → число блоков."""
        x, y, z = _i(x), _i(y), _i(z)
        x2, z2 = x + width - 1, z + depth - 1
        n = self.buildFloor(x, y, z, x2, z2, floor)
        n += self.buildWall(x, y + 1, z, x2, z2, height, wall)
        n += self.buildFloor(x, y + height + 1, z, x2, z2, roof)
        self.fill(x + width // 2, y + 1, z, x + width // 2, y + 2, z, "air")
        return n

    # ── Игроки ────────────────────────────────────────────────────────────

    def getPlayers(self):
        """→ list[str] имён игроков онлайн."""
        return self._call("getPlayers")["players"]

    def getPlayerPos(self, player):
        """→ PlayerInfo (.x .y .z .yaw .pitch .world .pos)."""
        r = self._call("getPlayerPos", player=player)
        return PlayerInfo(player, r["x"], r["y"], r["z"], r["yaw"], r["pitch"], r["world"])

    def teleportPlayer(self, player, x, y, z):
        self._call("teleportPlayer", player=player, x=x, y=y, z=z)

    def getPlayerHealth(self, player):
        """→ PlayerHealth (.health .max_health .food)."""
        r = self._call("getPlayerHealth", player=player)
        return PlayerHealth(r["health"], r["maxHealth"], r["food"])

    def setPlayerHealth(self, player, health):
        self._call("setPlayerHealth", player=player, health=health)

    def setGameMode(self, player, mode):
        """mode: survival / creative / adventure / spectator."""
        self._call("setGameMode", player=player, mode=mode)

    def giveItem(self, player, item, count=1):
        self._call("giveItem", player=player, item=item, count=count)

    # ── Мир ───────────────────────────────────────────────────────────────

    def setTime(self, time):
        """0 = рассвет, 6000 = полдень, 18000 = полночь."""
        self._call("setTime", time=time)

    def setWeather(self, weather):
        """clear / rain / thunder."""
        self._call("setWeather", weather=weather)

    def getWorldInfo(self):
        """→ WorldInfo (.time .day_time .difficulty .player_count .seed .is_day)."""
        r = self._call("getWorldInfo")
        return WorldInfo(r["time"], r["dayTime"], r["difficulty"], r["playerCount"],
                         r["seed"], r["dayTime"] < 12000)

    def runCommand(self, command):
        """Любая команда сервера, например "/say Привет"."""
        self._call("runCommand", command=command)

    # ── События: кнопки, рычаги, плиты ───────────────────────────────────
    # Событие — dict: timestamp, player, x, y, z, block, type, powered, signal.
    # wait*/on* забирают события из очереди; is*/get* только смотрят.

    def _presses(self, consume=True, **flt):
        r = self._call("blockEvents", consume=consume, **flt)
        return [e for e in r["events"] if e["powered"]]

    def _breaks(self, consume=True, **flt):
        return self._call("blockBreaks", consume=consume, **flt)["events"]

    def _waitFor(self, fetch, positions, timeout, poll_interval, **flt):
        end = time.time() + timeout
        while True:
            for x, y, z in positions:
                events = fetch(x=_i(x), y=_i(y), z=_i(z), **flt)
                if events:
                    return events[0]
            if time.time() >= end:
                return None
            time.sleep(poll_interval)

    def _loop(self, fetch, callback, duration, poll_interval, **flt):
        end, n = time.time() + duration, 0
        while time.time() < end:
            for e in fetch(**flt):
                callback(e)
                n += 1
            time.sleep(poll_interval)
        return n

    def clearBlockEvents(self):
        """Очистить очередь нажатий (в начале урока)."""
        self._call("blockEventsClear")

    def waitForButton(self, x, y, z, timeout=30.0, poll_interval=0.25):
        """Ждёт нажатия (powered) в (x, y, z); → событие или None по тайм-ауту."""
        return self._waitFor(self._presses, [(x, y, z)], timeout, poll_interval)

    def waitForAnyButton(self, positions, timeout=30.0, poll_interval=0.25):
        """Ждёт нажатия в любой из позиций [(x, y, z), ...]."""
        return self._waitFor(self._presses, positions, timeout, poll_interval)

    def waitForPlayerButton(self, player, x, y, z, timeout=30.0, poll_interval=0.25):
        """Ждёт нажатия в (x, y, z) именно игроком player."""
        return self._waitFor(self._presses, [(x, y, z)], timeout, poll_interval, player=player)

    def isButtonPressed(self, x, y, z):
        """Есть ли в очереди нажатие в (x, y, z) (не забирает событие)."""
        return bool(self._presses(False, x=_i(x), y=_i(y), z=_i(z)))

    def getButtonPresser(self, x, y, z):
        """Имя последнего нажавшего в (x, y, z) или None."""
        events = self._presses(False, x=_i(x), y=_i(y), z=_i(z))
        return events[-1]["player"] if events else None

    def onButtonPressed(self, x, y, z, callback, duration=60.0, poll_interval=0.25):
        """duration секунд вызывает callback(event) на каждое нажатие; → их число."""
        return self._loop(self._presses, callback, duration, poll_interval,
                          x=_i(x), y=_i(y), z=_i(z))

    # ── События: сломанные блоки ──────────────────────────────────────────
    # block: "log" — часть id (oak_log, spruce_log…), "minecraft:oak_log" — точно.

    def clearBlockBreaks(self):
        """Очистить очередь сломанных блоков."""
        self._call("blockBreaksClear")

    def waitForBlockBreak(self, x, y, z, block=None, timeout=30.0, poll_interval=0.25):
        """Ждёт, пока блок в (x, y, z) сломают; → событие или None."""
        return self._waitFor(self._breaks, [(x, y, z)], timeout, poll_interval, block=block)

    def waitForAnyBlockBreak(self, positions, block=None, timeout=30.0, poll_interval=0.25):
        """Ждёт разрушения в любой из позиций."""
        return self._waitFor(self._breaks, positions, timeout, poll_interval, block=block)

    def waitForAllBlocksBreak(self, positions, block=None, timeout=300.0, on_progress=None,
                              poll_interval=0.25):
        """Ждёт, пока сломают все позиции; on_progress(n, total, event). → True/False."""
        left, total = [(_i(x), _i(y), _i(z)) for x, y, z in positions], len(positions)
        end = time.time() + timeout
        while left:
            for p in list(left):
                events = self._breaks(x=p[0], y=p[1], z=p[2], block=block)
                if events:
                    left.remove(p)
                    if on_progress:
                        on_progress(total - len(left), total, events[0])
            if not left:
                break
            if time.time() >= end:
                return False
            time.sleep(poll_interval)
        return True

    def wasBlockBroken(self, x, y, z, block=None):
        """Есть ли в очереди разрушение в (x, y, z) (не забирает событие)."""
        return bool(self._breaks(False, x=_i(x), y=_i(y), z=_i(z), block=block))

    def getBlockBreaker(self, x, y, z):
        """Имя последнего сломавшего блок в (x, y, z) или None."""
        events = self._breaks(False, x=_i(x), y=_i(y), z=_i(z))
        return events[-1]["player"] if events else None

    def watchBlockBreaks(self, callback, block=None, duration=60.0, poll_interval=0.25):
        """duration секунд вызывает callback(event) на каждый сломанный блок; → их число."""
        return self._loop(self._breaks, callback, duration, poll_interval, block=block)

    # ── Задания (учитель) ─────────────────────────────────────────────────

    def createTask(self, title, description, expected_output="", match_mode="trim",
                   starter_code="", allow_minecraft_api=False, created_by="Teacher"):
        """Создаёт задание; → task_id. match_mode: trim/exact/contains/regex/…"""
        return self._task("save", {
            "title": title, "description": description, "expectedOutput": expected_output,
            "matchMode": match_mode, "starterCode": starter_code,
            "allowMinecraftAPI": allow_minecraft_api, "createdBy": created_by})["id"]

    def assignTask(self, task_id, all_players=False, players=None):
        """Выдаёт задание всем (all_players=True) или списку players; → число игроков."""
        return self._task("assign", {"taskId": task_id, "all": all_players,
                                     "players": list(players or [])})["count"]

    def listTasks(self):
        """→ list[TaskMeta]."""
        return [TaskMeta(t["id"], t["title"], t["description"], t["createdBy"],
                         t["matchMode"], t["allowMinecraftAPI"])
                for t in self._task("list")["tasks"]]

    def deleteTask(self, task_id):
        self._task("delete", {"id": task_id})

    def getTaskSubmissions(self, task_id):
        """→ list[TaskSubmission]: сначала сдавшие верно."""
        r = self._task("submissions", query={"taskId": task_id})
        return [_submission(s) for s in r["submissions"]]

    def getTaskResult(self, task_id, player):
        """→ TaskSubmission или None, если игрок ещё не сдавал."""
        r = self._task("result", query={"taskId": task_id, "player": player})
        return _submission(r) if r.get("submitted") else None

    def waitForSubmission(self, task_id, player, timeout=300.0, poll_interval=1.0,
                          require_passed=False):
        """Ждёт сдачи игроком player; → TaskSubmission или None по тайм-ауту."""
        end = time.time() + timeout
        while True:
            s = self.getTaskResult(task_id, player)
            if s and (s.passed or not require_passed):
                return s
            if time.time() >= end:
                return None
            time.sleep(poll_interval)

    def waitForPassedSubmission(self, task_id, player, timeout=300.0, poll_interval=1.0):
        """Ждёт правильной сдачи игроком player."""
        return self.waitForSubmission(task_id, player, timeout, poll_interval, True)

    def waitForAllSubmissions(self, task_id, players, timeout=600.0, on_submit=None,
                              require_passed=False, poll_interval=1.0):
        """Ждёт сдачи всеми players; on_submit(s) на каждого. → {player: TaskSubmission}."""
        done, end = {}, time.time() + timeout
        while True:
            for s in self.getTaskSubmissions(task_id):
                if s.player in players and s.player not in done \
                        and (s.passed or not require_passed):
                    done[s.player] = s
                    if on_submit:
                        on_submit(s)
            if len(done) >= len(set(players)) or time.time() >= end:
                return done
            time.sleep(poll_interval)

    def watchSubmissions(self, task_id, callback, duration=600.0, poll_interval=1.0):
        """Фоновый поток: callback(s) на каждую сдачу и пересдачу в течение duration; → Thread."""
        def run():
            seen, end = {}, time.time() + duration
            while time.time() < end:
                for s in self.getTaskSubmissions(task_id):
                    if seen.get(s.player) != s.submitted_at:
                        seen[s.player] = s.submitted_at
                        callback(s)
                time.sleep(poll_interval)
        t = threading.Thread(target=run, name="watchSubmissions")
        t.start()
        return t

    def printTaskReport(self, task_id):
        """Печатает таблицу ✅/❌ по всем сдачам задания."""
        subs = self.getTaskSubmissions(task_id)
        print("Задание %s: %d/%d верно" % (task_id, sum(s.passed for s in subs), len(subs)))
        for s in subs:
            print("  %s %-16s %r" % ("✅" if s.passed else "❌", s.player, s.output))
