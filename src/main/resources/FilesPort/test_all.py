# -*- coding: utf-8 -*-
# test_all.py — проверка PyCraft API по частям / PyCraft API checks, one block at a time.
# Блоки: 1 чат, 2 блоки, 3 игроки, 4 мир, 5 события, 6 гайды, 7 задания.
# Раскомментируй ОДИН блок (убери "# " в начале его строк), остальные закомментируй.
# Uncomment ONE block (remove the leading "# "), keep the others commented out.

import json
import urllib.request

from lanrotor_api import MinecraftAPI, APIConnectionError

try:
    mc = MinecraftAPI()
except APIConnectionError as e:
    print("Нет подключения / Not connected:", e)
    raise SystemExit(1)

players = mc.getPlayers()
PLAYER = players[0] if players else "Steve"
print("Игроки онлайн / players online:", players)

# ── 1. Чат / Chat ─────────────────────────────────────────────────────────────
mc.sendChat("PyCraft:", "проверка чата", color="gold", bold=True)
mc.sendChat("Только тебе / only you", player=PLAYER, color="#55FFFF", italic=True)
mc.sendTitle(PLAYER, "PyCraft", "работает!")
print("OK: чат / chat")

# ── 2. Блоки / Blocks ─────────────────────────────────────────────────────────
# mc.setBlock(0, 100, 0, "stone")
# print("getBlock:", mc.getBlock(0, 100, 0))              # minecraft:stone
# print("fill:", mc.fill(2, 100, 0, 4, 100, 2, "glass"))  # 9
# print("setBlocks:", mc.setBlocks([(6, 100, 0), (7, 100, 0)], "sand"))
# for b in mc.getBlocksAround(0, 100, 0, range=3):
#     print("  ", b.x, b.y, b.z, b.block)
# print("floor:", mc.buildFloor(-3, 99, -3, 3, 3, "oak_planks"))
# print("OK: блоки / blocks")

# ── 3. Игроки / Players ───────────────────────────────────────────────────────
# info = mc.getPlayerPos(PLAYER)
# x, y, z = info.pos
# print("pos:", round(x, 1), round(y, 1), round(z, 1))
# h = mc.getPlayerHealth(PLAYER)
# print("health:", h.health, "/", h.max_health, "food:", h.food)
# mc.setPlayerHealth(PLAYER, 20.0)
# mc.giveItem(PLAYER, "diamond", 1)
# mc.setGameMode(PLAYER, "creative")
# mc.teleportPlayer(PLAYER, x, y + 1, z)
# print("OK: игроки / players")

# ── 4. Мир / World ────────────────────────────────────────────────────────────
# mc.setTime(6000)
# mc.setWeather("clear")
# w = mc.getWorldInfo()
# print("time:", w.time, "day:", w.is_day, "difficulty:", w.difficulty, "seed:", w.seed)
# mc.runCommand("/say PyCraft test_all")
# print("ping:", mc.ping())
# print("OK: мир / world")

# ── 5. События / Events ───────────────────────────────────────────────────────
# p = mc.getPlayerPos(PLAYER)
# bx, by, bz = int(p.x) + 2, int(p.y), int(p.z)
# mc.setBlock(bx, by, bz, "lever")
# mc.clearBlockEvents()
# mc.sendChat("Нажми рычаг рядом с собой (30 с) / Flip the lever next to you")
# e = mc.waitForButton(bx, by, bz, timeout=30)
# print("кнопка / button:", e)
# mc.setBlock(bx, by, bz + 1, "oak_log")
# mc.clearBlockBreaks()
# mc.sendChat("Сломай бревно (30 с) / Break the log")
# e = mc.waitForBlockBreak(bx, by, bz + 1, timeout=30)
# print("сломан / broken:", e)
# print("OK: события / events")

# ── 6. Гайды / Guides (как во вкладках 🐍 библиотеки гайдов) ───────────────────
# API = "http://localhost:25575"
#
# def call(path, data=None):
#     body = None if data is None else json.dumps(data).encode("utf-8")
#     req = urllib.request.Request(API + path, data=body,
#                                  headers={"Content-Type": "application/json"})
#     with urllib.request.urlopen(req, timeout=10) as r:
#         return json.loads(r.read().decode("utf-8"))
#
# guides = call("/api/guide/list")["guides"]
# for g in guides:
#     print("  ", g["id"], g["title"])
# if guides:
#     guide_id = guides[0]["id"]
#     print(call("/api/guide/share", {"guideId": guide_id, "fromPlayer": "Teacher",
#                                     "targetPlayer": PLAYER}))
#     for player in mc.getPlayers():            # открыть всем / open for all
#         print(call("/api/guide/open", {"player": player, "guideId": guide_id}))
# else:
#     print("Гайдов нет: создай гайд (F9) / No guides yet: make one with F9")
# print("OK: гайды / guides")

# ── 7. Задания / Tasks ────────────────────────────────────────────────────────
# task_id = mc.createTask("Hello World", "Напечатай Hello, World!",
#                         expected_output="Hello, World!", match_mode="trim",
#                         starter_code="# Напиши код\n", created_by="test_all")
# print("task:", task_id, "assigned:", mc.assignTask(task_id, players=[PLAYER]))
# for t in mc.listTasks():
#     print("  ", t.id[:8], t.title)
# print("Сдай задание в F10 (60 с) / Submit it from F10")
# s = mc.waitForSubmission(task_id, PLAYER, timeout=60)
# print("result:", s)
# mc.printTaskReport(task_id)
# mc.deleteTask(task_id)
# print("OK: задания / tasks")
