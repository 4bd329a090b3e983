/*
 * Draws a movable, resizable help window for a Python scripting API, with a column of chapter tabs
 * on the left and a scrollable page of styled lines on the right, in Russian or English. All page
 * text is built once at class load into two parallel arrays of ten chapters, each chapter a list
 * of typed lines whose type picks colour, indent and background at draw time. The render method
 * lays everything out from the shared fields winX, winY, winW, winH, selChapter and scrollOff, and
 * recomputes maxScroll from the selected chapter's total line height on every frame. The mouse and
 * key handlers only change that state: presses pick a tab, a language or close, drags move or
 * resize the window, and the wheel and arrow keys move scrollOff within the maxScroll of the last
 * frame drawn.
 */
package lanrotor.guide;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Marked for the client environment only. All window, scroll and input state lives in instance
 * fields, so each new instance starts from the defaults declared below.
 */
@Environment(EnvType.CLIENT)
public class GuideScreen extends class_437 {

    // ── Window geometry ───────────────────────────────────────────────────────
    private static final int MIN_W    = 280;
    private static final int MIN_H    = 180;
    private static final int MAX_W    = 480;
    private static final int MAX_H    = 330;
    /**
     * Width of the left tab column; the divider sits at TAB_W and the content area, its clip and
     * the tab hit boxes are all placed from this value.
     */
    private static final int TAB_W    = 82;
    /**
     * Height of the title bar; a one-pixel rule is drawn at TITLE_H and both tabs and content
     * begin at TITLE_H + 2, just below it.
     */
    private static final int TITLE_H  = 15;
    /**
     * Vertical pitch of the tabs; the drawn and clickable box of each tab is TAB_ENTRY - 1 tall,
     * which leaves a one-pixel gap between neighbours.
     */
    private static final int TAB_ENTRY= 19;   // per tab entry: icon + 2 lines
    /**
     * Height of ordinary content rows and the basis for code, tip and warn strips; H1 and BLANK
     * rows get their own heights in ContentLine.
     */
    private static final int LINE_H   = 11;
    /**
     * Side of the square in the bottom-right corner that starts a resize; both bounds are
     * inclusive, so the zone is RESIZE_Z + 1 pixels across.
     */
    private static final int RESIZE_Z = 9;

    // ── Colours ───────────────────────────────────────────────────────────────
    private static final int C_BG       = 0xFF1E1E2E;
    private static final int C_PANEL    = 0xFF181825;
    private static final int C_TAB_ACT  = 0xFF313244;
    private static final int C_TAB_HOV  = 0xFF252536;
    private static final int C_BORDER   = 0xFF45475A;
    private static final int C_TITLEBAR = 0xFF11111B;
    private static final int C_TITLE    = 0xFFCDD6F4;
    private static final int C_TEXT     = 0xFFBAC2DE;
    private static final int C_DIM      = 0xFF585B70;
    private static final int C_ACCENT   = 0xFF89B4FA;
    private static final int C_GREEN    = 0xFFA6E3A1;
    private static final int C_YELLOW   = 0xFFF9E2AF;
    private static final int C_RED      = 0xFFF38BA8;
    private static final int C_TEAL     = 0xFF94E2D5;
    private static final int C_MAUVE    = 0xFFCBA6F7;
    private static final int C_PEACH    = 0xFFFAB387;
    private static final int C_CODE_BG  = 0xFF11111B;
    /**
     * Track and thumb of the scroll bar, which is only drawn while maxScroll is above zero.
     */
    private static final int C_SCROLLTRK = 0xFF313244;
    private static final int C_SCROLLTHM = 0xFF89B4FA;

    // ── State ─────────────────────────────────────────────────────────────────
    private int winW = 390, winH = 255;
    private int winX, winY;

    /**
     * A press sets at most one of these, since the press handler returns after the first match;
     * the drag handler reads them and any release clears both.
     */
    private boolean resizing, dragging;
    /**
     * Distance from the pointer to the window's bottom-right corner when a resize starts, kept so
     * the corner doesn't jump to the pointer.
     */
    private int resOffX, resOffY;
    /**
     * Pointer position relative to the window's top-left corner when a title-bar drag starts, so
     * the grabbed point stays under the pointer.
     */
    private int dragOffX, dragOffY;

    /**
     * Index into whichever chapter array is showing; both arrays hold ten chapters in the same
     * order, so switching language keeps the same chapter selected.
     */
    private int selChapter = 0;
    /**
     * Pixels of page scrolled past the top of the content area; reset to zero on init, on a tab
     * change and on a language change, because the two languages' pages don't always have the same
     * height.
     */
    private int scrollOff  = 0;
    /**
     * Written only by render, from the chapter last drawn; the wheel and key handlers clamp
     * against this value, so before the first frame it is zero and scrolling has no effect.
     */
    private int maxScroll  = 0;
    /**
     * Picks CHAPS_RU when true and CHAPS_EN when false; a new screen starts with the Russian
     * pages.
     */
    private boolean langRu = true;

    // ── Content model ─────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    enum LineType {
        /**
         * Kinds of content row; renderLine switches over every one of them to choose colour,
         * indent and background, and ContentLine gives H1 and BLANK their own heights.
         */
        H1, H2, H3, TEXT, CODE, COMMENT, TIP, WARN, PARAM, BLANK
    }

    /**
     * One drawable row of a chapter. color, when non-zero, overrides the default colour only for
     * CODE and TEXT rows; height is the vertical space the row takes both when drawn and in the
     * page total that sets maxScroll.
     */
    @Environment(EnvType.CLIENT)
    record ContentLine(LineType type, String text, int color, int height) {
        /**
         * Shorthand used by every builder below: colour 0 means "use the default", and height is
         * 14 for H1 (room for its underline at LINE_H - 1), 5 for BLANK and LINE_H, 11, for the
         * rest.
         */
        ContentLine(LineType t, String txt) {
            this(t, txt, 0, t == LineType.H1 ? 14 : (t == LineType.BLANK ? 5 : LINE_H));
        }
    }

    /**
     * A tab plus its page: title and subtitle are the tab's two text rows, icon is drawn at the
     * tab's left in iconColor, and lines holds the page rows from top to bottom.
     */
    @Environment(EnvType.CLIENT)
    record Chapter(String title, String subtitle, String icon, int iconColor, List<ContentLine> lines) {}

    // ── Line builder shorthands ───────────────────────────────────────────────

    private static void h1(List<ContentLine> l, String t) { l.add(new ContentLine(LineType.H1,      t)); }
    /**
     * Each builder appends one row of its type to the given list, so page order is simply call
     * order; blank adds an empty spacer five pixels tall.
     */
    private static void h2(List<ContentLine> l, String t) { l.add(new ContentLine(LineType.H2,      t)); }
    private static void h3(List<ContentLine> l, String t) { l.add(new ContentLine(LineType.H3,      t)); }
    private static void txt(List<ContentLine> l, String t){ l.add(new ContentLine(LineType.TEXT,    t)); }
    private static void code(List<ContentLine> l, String t){ l.add(new ContentLine(LineType.CODE,   t)); }
    private static void cmt(List<ContentLine> l, String t){ l.add(new ContentLine(LineType.COMMENT, t)); }
    private static void tip(List<ContentLine> l, String t){ l.add(new ContentLine(LineType.TIP,     t)); }
    private static void warn(List<ContentLine> l,String t) { l.add(new ContentLine(LineType.WARN,    t)); }
    private static void param(List<ContentLine>l,String t) { l.add(new ContentLine(LineType.PARAM,   t)); }
    private static void blank(List<ContentLine>l)          { l.add(new ContentLine(LineType.BLANK,   "")); }

    // ── Chapter definitions ───────────────────────────────────────────────────

    private static final Chapter[] CHAPS_RU = buildAll(true);
    /**
     * Both arrays are built once at class load by running every chapter builder with the language
     * flag. The builders read LINE_H and the colour fields, which are compile-time constants, so
     * their values are already set whatever the declaration order.
     */
    private static final Chapter[] CHAPS_EN = buildAll(false);

    /**
     * Array order is tab order from top to bottom; a chapter added here becomes a tab, but the tab
     * loop shows only as many as fit the window height.
     */
    private static Chapter[] buildAll(boolean ru) {
        return new Chapter[]{
            ch1(ru), ch2(ru), ch3(ru), ch4(ru), ch5(ru),
            ch6(ru), ch7(ru), ch8(ru), ch9(ru), ch10(ru)
        };
    }

    // ── Chapter 1: Getting Started ────────────────────────────────────────────

    private static Chapter ch1(boolean ru) {
        // Each chapter builder fills one list with either the Russian or the English rows and
        // returns a Chapter whose tab title and subtitle follow the same flag. The two branches
        // are written separately, so their row counts, and with them the page heights, can differ.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Начало работы");
            blank(l);
            txt(l, "PyCraft позволяет управлять Minecraft из Python.");
            txt(l, "Мод запускает HTTP API-сервер на порту 25575.");
            blank(l);
            h2(l, "Требования");
            param(l, "Python 3.8+  (проверь: python --version)");
            param(l, "Minecraft с модом PyCraft запущен");
            param(l, "lanrotor_api.py  (создаётся автоматически)");
            blank(l);
            h2(l, "Первый скрипт");
            cmt(l, "# Открой IDE (F8), введи:");
            code(l, "from lanrotor_api import MinecraftAPI");
            code(l, "mc = MinecraftAPI()");
            code(l, "mc.sendChat(\"Привет!\")");
            blank(l);
            tip(l, "F8 — IDE,  ▶ — запустить скрипт");
            blank(l);
            h2(l, "Свой хост / порт");
            code(l, "mc = MinecraftAPI(host=\"192.168.1.5\", port=25575)");
            blank(l);
            h2(l, "Обработка ошибок");
            code(l, "from lanrotor_api import APIConnectionError");
            code(l, "try:");
            code(l, "    mc = MinecraftAPI()");
            code(l, "except APIConnectionError as e:");
            code(l, "    print(\"Нет подключения:\", e)");
            blank(l);
            warn(l, "Нужно быть внутри мира — иначе API не ответит");
        } else {
            h1(l, "Getting Started");
            blank(l);
            txt(l, "PyCraft lets you control Minecraft from Python.");
            txt(l, "The mod runs an HTTP API server on port 25575.");
            blank(l);
            h2(l, "Requirements");
            param(l, "Python 3.8+  (check: python --version)");
            param(l, "Minecraft running with the PyCraft mod");
            param(l, "lanrotor_api.py  (auto-placed in projects folder)");
            blank(l);
            h2(l, "Your first script");
            cmt(l, "# Open the IDE with F8, then type:");
            code(l, "from lanrotor_api import MinecraftAPI");
            code(l, "mc = MinecraftAPI()");
            code(l, "mc.sendChat(\"Hello Minecraft!\")");
            blank(l);
            tip(l, "F8 — open IDE,  ▶ — run the script");
            blank(l);
            h2(l, "Custom host / port");
            code(l, "mc = MinecraftAPI(host=\"192.168.1.5\", port=25575)");
            blank(l);
            h2(l, "Error handling");
            code(l, "from lanrotor_api import APIConnectionError");
            code(l, "try:");
            code(l, "    mc = MinecraftAPI()");
            code(l, "except APIConnectionError as e:");
            code(l, "    print(\"Not connected:\", e)");
            blank(l);
            warn(l, "Must be inside a world for the API to respond");
        }
        // Tab label, subtitle, icon glyph and icon colour for this chapter; the icon is drawn as
        // text with the same font call as the labels.
        return new Chapter(ru ? "Старт" : "Start",
                ru ? "Основы" : "Basics", "✦", C_ACCENT, l);
    }

    // ── Chapter 2: Chat ───────────────────────────────────────────────────────

    private static Chapter ch2(boolean ru) {
        // Both branches here list the same kinds of row in the same order, so the page height is
        // the same in either language.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Чат и сообщения");
            blank(l);
            h2(l, "mc.sendChat(*args, ...)");
            code(l, "mc.sendChat(\"Привет!\")");
            code(l, "mc.sendChat(\"Счёт:\", 42, color=\"gold\", bold=True)");
            code(l, "mc.sendChat(\"Hi!\", player=\"Steve\", color=\"aqua\")");
            code(l, "mc.sendChat(\"!\", color=\"#FF3333\", bold=True)");
            blank(l);
            h3(l, "Параметры");
            param(l, "*args    — значения, объединяются через sep");
            param(l, "sep      — разделитель (по умолчанию: пробел)");
            param(l, "color    — название цвета или #RRGGBB");
            param(l, "bold     — True / False");
            param(l, "italic   — True / False");
            param(l, "player   — имя игрока (None = всем)");
            blank(l);
            h3(l, "Цвета");
            txt(l, "black  dark_red  dark_green  gold");
            txt(l, "dark_aqua  dark_blue  dark_purple");
            txt(l, "red  green  yellow  aqua  blue  white");
            blank(l);
            h2(l, "mc.sendTitle(player, title, subtitle)");
            txt(l, "Крупный заголовок на экране игрока.");
            code(l, "mc.sendTitle(\"Steve\", \"Раунд 1\", \"Вперёд!\")");
            blank(l);
            tip(l, "sendChat — всем; sendTitle — для важных событий");
        } else {
            h1(l, "Chat & Messages");
            blank(l);
            h2(l, "mc.sendChat(*args, ...)");
            code(l, "mc.sendChat(\"Hello world!\")");
            code(l, "mc.sendChat(\"Score:\", 42, color=\"gold\", bold=True)");
            code(l, "mc.sendChat(\"Hi!\", player=\"Steve\", color=\"aqua\")");
            code(l, "mc.sendChat(\"!\", color=\"#FF3333\", bold=True)");
            blank(l);
            h3(l, "Parameters");
            param(l, "*args    — values joined with sep");
            param(l, "sep      — separator (default: space)");
            param(l, "color    — color name or #RRGGBB hex");
            param(l, "bold     — True / False");
            param(l, "italic   — True / False");
            param(l, "player   — player name (None = broadcast)");
            blank(l);
            h3(l, "Color names");
            txt(l, "black  dark_red  dark_green  gold");
            txt(l, "dark_aqua  dark_blue  dark_purple");
            txt(l, "red  green  yellow  aqua  blue  white");
            blank(l);
            h2(l, "mc.sendTitle(player, title, subtitle)");
            txt(l, "Shows a large on-screen title for one player.");
            code(l, "mc.sendTitle(\"Steve\", \"Round 1\", \"GO!\")");
            blank(l);
            tip(l, "sendChat for broadcasts, sendTitle for key events");
        }
        return new Chapter(ru ? "Чат" : "Chat",
                ru ? "Сообщения" : "Messages", "✉", C_GREEN, l);
    }

    // ── Chapter 3: Blocks ─────────────────────────────────────────────────────

    private static Chapter ch3(boolean ru) {
        // Rows added with code() are drawn on a dark strip and rows added with txt() in the plain
        // text colour, so the mix of calls here decides which rows get a background.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Работа с блоками");
            blank(l);
            h2(l, "mc.setBlock(x, y, z, block)");
            code(l, "mc.setBlock(0, 64, 0, \"stone\")");
            blank(l);
            h2(l, "mc.getBlock(x, y, z)  → str");
            code(l, "b = mc.getBlock(0, 64, 0)");
            code(l, "print(b)  # \"minecraft:stone\"");
            blank(l);
            h2(l, "mc.fill(x1,y1,z1, x2,y2,z2, block)");
            code(l, "mc.fill(-5,63,-5, 5,63,5, \"grass_block\")");
            txt(l, "Возвращает количество изменённых блоков.");
            blank(l);
            h2(l, "mc.getBlocksAround(x,y,z, range=5)");
            txt(l, "Список блоков вокруг точки, воздух пропускается.");
            code(l, "blocks = mc.getBlocksAround(0, 64, 0, range=4)");
            code(l, "for b in blocks:");
            code(l, "    print(b.x, b.y, b.z, b.block)");
            blank(l);
            warn(l, "Без namespace — minecraft: подставляется автоматически");
        } else {
            h1(l, "Block Manipulation");
            blank(l);
            h2(l, "mc.setBlock(x, y, z, block)");
            code(l, "mc.setBlock(0, 64, 0, \"stone\")");
            blank(l);
            h2(l, "mc.getBlock(x, y, z)  → str");
            code(l, "b = mc.getBlock(0, 64, 0)");
            code(l, "print(b)  # \"minecraft:stone\"");
            blank(l);
            h2(l, "mc.fill(x1,y1,z1, x2,y2,z2, block)");
            code(l, "mc.fill(-5,63,-5, 5,63,5, \"grass_block\")");
            txt(l, "Returns the number of blocks changed.");
            blank(l);
            h2(l, "mc.getBlocksAround(x,y,z, range=5)");
            txt(l, "List of non-air blocks around a point.");
            code(l, "blocks = mc.getBlocksAround(0, 64, 0, range=4)");
            code(l, "for b in blocks:");
            code(l, "    print(b.x, b.y, b.z, b.block)");
            blank(l);
            warn(l, "No namespace → minecraft: is assumed automatically");
        }
        return new Chapter(ru ? "Блоки" : "Blocks",
                ru ? "set/get/fill" : "set/get/fill", "▦", C_YELLOW, l);
    }

    // ── Chapter 4: Shapes ─────────────────────────────────────────────────────

    private static Chapter ch4(boolean ru) {
        // Long calls are split across two code() rows because renderLine draws each row as given,
        // with no wrapping; anything wider than the content area is cut off by the clip region set
        // in render.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Строительство фигур");
            blank(l);
            h2(l, "Сфера");
            code(l, "mc.buildSphere(cx,cy,cz, radius, block,");
            code(l, "               hollow=True)");
            code(l, "mc.buildSphere(0,70,0, 8, \"glass\", hollow=True)");
            blank(l);
            h2(l, "Цилиндр");
            code(l, "mc.buildCylinder(cx,cy,cz, radius, height,");
            code(l, "                 block, hollow=True)");
            code(l, "mc.buildCylinder(0,64,0, 5,10, \"stone\")");
            blank(l);
            h2(l, "Пол");
            code(l, "mc.buildFloor(x1,y,z1, x2,z2, block)");
            code(l, "mc.buildFloor(-10,63,-10, 10,10, \"oak_planks\")");
            blank(l);
            h2(l, "Стена (контур)");
            code(l, "mc.buildWall(x1,y,z1, x2,z2, height, block)");
            code(l, "mc.buildWall(-5,64,-5, 5,5, 4, \"stone_bricks\")");
            blank(l);
            h2(l, "Пирамида");
            code(l, "mc.buildPyramid(cx,cy,cz, base_size, block)");
            code(l, "mc.buildPyramid(0,64,0, 9, \"sandstone\")");
            blank(l);
            tip(l, "Все методы возвращают количество изменённых блоков");
        } else {
            h1(l, "Building Shapes");
            blank(l);
            h2(l, "Sphere");
            code(l, "mc.buildSphere(cx,cy,cz, radius, block,");
            code(l, "               hollow=True)");
            code(l, "mc.buildSphere(0,70,0, 8, \"glass\", hollow=True)");
            blank(l);
            h2(l, "Cylinder");
            code(l, "mc.buildCylinder(cx,cy,cz, radius, height,");
            code(l, "                 block, hollow=True)");
            code(l, "mc.buildCylinder(0,64,0, 5,10, \"stone\")");
            blank(l);
            h2(l, "Floor");
            code(l, "mc.buildFloor(x1,y,z1, x2,z2, block)");
            code(l, "mc.buildFloor(-10,63,-10, 10,10, \"oak_planks\")");
            blank(l);
            h2(l, "Wall (outline)");
            code(l, "mc.buildWall(x1,y,z1, x2,z2, height, block)");
            code(l, "mc.buildWall(-5,64,-5, 5,5, 4, \"stone_bricks\")");
            blank(l);
            h2(l, "Pyramid");
            code(l, "mc.buildPyramid(cx,cy,cz, base_size, block)");
            code(l, "mc.buildPyramid(0,64,0, 9, \"sandstone\")");
            blank(l);
            tip(l, "All methods return the number of blocks placed");
        }
        return new Chapter(ru ? "Фигуры" : "Shapes",
                ru ? "сфера/пол" : "sphere/floor", "◈", C_PEACH, l);
    }

    // ── Chapter 5: Players ────────────────────────────────────────────────────

    private static Chapter ch5(boolean ru) {
        // The mode list under setGameMode is one param() row, drawn with a marker glyph in front
        // and indented nine pixels.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Управление игроками");
            blank(l);
            h2(l, "mc.getPlayers()  → list[str]");
            code(l, "for p in mc.getPlayers():");
            code(l, "    print(p)");
            blank(l);
            h2(l, "mc.getPlayerPos(player)  → PlayerInfo");
            code(l, "info = mc.getPlayerPos(\"Steve\")");
            code(l, "print(info.x, info.y, info.z)");
            code(l, "x, y, z = info.pos  # Vec3");
            blank(l);
            h2(l, "mc.teleportPlayer(player, x, y, z)");
            code(l, "mc.teleportPlayer(\"Steve\", 0, 100, 0)");
            blank(l);
            h2(l, "Здоровье и еда");
            code(l, "h = mc.getPlayerHealth(\"Steve\")");
            code(l, "# h.health  h.max_health  h.food");
            code(l, "mc.setPlayerHealth(\"Steve\", 20.0)");
            blank(l);
            h2(l, "mc.setGameMode(player, mode)");
            code(l, "mc.setGameMode(\"Steve\", \"creative\")");
            param(l, "survival / creative / adventure / spectator");
            blank(l);
            h2(l, "mc.giveItem(player, item, count=1)");
            code(l, "mc.giveItem(\"Steve\", \"diamond\", 64)");
            blank(l);
            tip(l, "mc.runCommand() — любая /команда через Python");
        } else {
            h1(l, "Player Control");
            blank(l);
            h2(l, "mc.getPlayers()  → list[str]");
            code(l, "for p in mc.getPlayers():");
            code(l, "    print(p)");
            blank(l);
            h2(l, "mc.getPlayerPos(player)  → PlayerInfo");
            code(l, "info = mc.getPlayerPos(\"Steve\")");
            code(l, "print(info.x, info.y, info.z)");
            code(l, "x, y, z = info.pos  # Vec3 unpack");
            blank(l);
            h2(l, "mc.teleportPlayer(player, x, y, z)");
            code(l, "mc.teleportPlayer(\"Steve\", 0, 100, 0)");
            blank(l);
            h2(l, "Health & food");
            code(l, "h = mc.getPlayerHealth(\"Steve\")");
            code(l, "# h.health  h.max_health  h.food");
            code(l, "mc.setPlayerHealth(\"Steve\", 20.0)");
            blank(l);
            h2(l, "mc.setGameMode(player, mode)");
            code(l, "mc.setGameMode(\"Steve\", \"creative\")");
            param(l, "survival / creative / adventure / spectator");
            blank(l);
            h2(l, "mc.giveItem(player, item, count=1)");
            code(l, "mc.giveItem(\"Steve\", \"diamond\", 64)");
            blank(l);
            tip(l, "mc.runCommand() gives access to all /commands");
        }
        return new Chapter(ru ? "Игроки" : "Players",
                ru ? "pos/TP" : "pos/TP", "☻", C_TEAL, l);
    }

    // ── Chapter 6: World ──────────────────────────────────────────────────────

    private static Chapter ch6(boolean ru) {
        // Python comments inside code() strings are drawn in the code colour on the code strip,
        // unlike cmt() rows, which are drawn dimmed and indented with no strip.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Управление миром");
            blank(l);
            h2(l, "mc.setTime(ticks)  — 0..24000");
            code(l, "mc.setTime(0)      # рассвет");
            code(l, "mc.setTime(6000)   # полдень");
            code(l, "mc.setTime(18000)  # полночь");
            blank(l);
            h2(l, "mc.setWeather(weather)");
            code(l, "mc.setWeather(\"clear\")");
            code(l, "mc.setWeather(\"rain\")");
            code(l, "mc.setWeather(\"thunder\")");
            blank(l);
            h2(l, "mc.getWorldInfo()  → WorldInfo");
            code(l, "w = mc.getWorldInfo()");
            code(l, "# w.time  w.day_time  w.difficulty");
            code(l, "# w.player_count  w.seed  w.is_day");
            blank(l);
            h2(l, "mc.runCommand(cmd)");
            code(l, "mc.runCommand(\"/say Всем привет!\")");
            code(l, "mc.runCommand(\"/kill @e[type=zombie]\")");
            blank(l);
            h2(l, "mc.ping()  → bool");
            code(l, "if mc.ping(): print(\"Онлайн!\")");
            blank(l);
            h2(l, "Исключения");
            param(l, "MinecraftAPIError  — базовый класс");
            param(l, "APIConnectionError — нет подключения");
            param(l, "CommandError       — ошибка команды");
            param(l, "TaskError          — ошибка задания");
        } else {
            h1(l, "World Control");
            blank(l);
            h2(l, "mc.setTime(ticks)  — 0..24000");
            code(l, "mc.setTime(0)      # dawn");
            code(l, "mc.setTime(6000)   # noon");
            code(l, "mc.setTime(18000)  # midnight");
            blank(l);
            h2(l, "mc.setWeather(weather)");
            code(l, "mc.setWeather(\"clear\")");
            code(l, "mc.setWeather(\"rain\")");
            code(l, "mc.setWeather(\"thunder\")");
            blank(l);
            h2(l, "mc.getWorldInfo()  → WorldInfo");
            code(l, "w = mc.getWorldInfo()");
            code(l, "# w.time  w.day_time  w.difficulty");
            code(l, "# w.player_count  w.seed  w.is_day");
            blank(l);
            h2(l, "mc.runCommand(cmd)");
            code(l, "mc.runCommand(\"/say Hello everyone!\")");
            code(l, "mc.runCommand(\"/kill @e[type=zombie]\")");
            blank(l);
            h2(l, "mc.ping()  → bool");
            code(l, "if mc.ping(): print(\"Server online!\")");
            blank(l);
            h2(l, "Exceptions");
            param(l, "MinecraftAPIError  — base class");
            param(l, "APIConnectionError — cannot reach server");
            param(l, "CommandError       — server rejected command");
            param(l, "TaskError          — task operation failed");
        }
        return new Chapter(ru ? "Мир" : "World",
                ru ? "время/погода" : "time/weather", "☁", C_MAUVE, l);
    }

    // ── Chapter 7: Buttons ────────────────────────────────────────────────────

    private static Chapter ch7(boolean ru) {
        // The English branch folds the any-button and player-button examples into one section, so
        // this chapter is shorter in English and its maxScroll differs between languages.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Кнопки, рычаги, плиты");
            blank(l);
            txt(l, "Сервер запоминает каждое нажатие в очереди.");
            txt(l, "Python опрашивает её через blockEvents API.");
            blank(l);
            h2(l, "Ждать нажатия одной кнопки");
            code(l, "event = mc.waitForButton(10, 64, -5)");
            code(l, "if event:");
            code(l, "    print(event['player'], \"нажал!\")");
            blank(l);
            h3(l, "Параметры waitForButton");
            param(l, "x, y, z        — координаты блока");
            param(l, "timeout=30.0   — сек. ожидания");
            param(l, "poll_interval  — интервал опроса (сек)");
            blank(l);
            h2(l, "Ждать любую из нескольких кнопок");
            code(l, "event = mc.waitForAnyButton(");
            code(l, "    [(10,64,0), (15,64,0)], timeout=30)");
            blank(l);
            h2(l, "Ждать конкретного игрока");
            code(l, "event = mc.waitForPlayerButton(");
            code(l, "    \"Steve\", 0, 64, 0, timeout=120)");
            blank(l);
            h2(l, "Мгновенная проверка / кто нажал");
            code(l, "if mc.isButtonPressed(5, 64, 5):");
            code(l, "    mc.sendChat(\"Нажато!\")");
            code(l, "who = mc.getButtonPresser(0, 70, 0)");
            blank(l);
            h2(l, "Цикл-обработчик");
            code(l, "def on_press(e):");
            code(l, "    mc.sendChat(f\"{e['player']} нажал!\")");
            code(l, "mc.onButtonPressed(5,64,5, on_press,");
            code(l, "                   duration=120)");
            blank(l);
            h2(l, "Словарь события");
            param(l, "timestamp, player, x/y/z, block");
            param(l, "type — button/lever/pressure_plate");
            param(l, "powered — True = активировано");
            blank(l);
            tip(l, "Вызывай clearBlockEvents() в начале урока");
        } else {
            h1(l, "Buttons, Levers & Plates");
            blank(l);
            txt(l, "The server queues every interaction event.");
            txt(l, "Python polls the queue via the blockEvents API.");
            blank(l);
            h2(l, "Wait for a single button press");
            code(l, "event = mc.waitForButton(10, 64, -5)");
            code(l, "if event:");
            code(l, "    print(event['player'], \"pressed!\")");
            blank(l);
            h3(l, "waitForButton parameters");
            param(l, "x, y, z        — block coordinates");
            param(l, "timeout=30.0   — seconds to wait");
            param(l, "poll_interval  — polling interval (sec)");
            blank(l);
            h2(l, "Wait for any button / specific player");
            code(l, "mc.waitForAnyButton([(x,y,z),...], timeout=30)");
            code(l, "mc.waitForPlayerButton(\"Steve\",x,y,z)");
            blank(l);
            h2(l, "Instant check / who pressed");
            code(l, "if mc.isButtonPressed(5, 64, 5): ...");
            code(l, "who = mc.getButtonPresser(0, 70, 0)");
            blank(l);
            h2(l, "Callback loop");
            code(l, "def on_press(e):");
            code(l, "    mc.sendChat(f\"{e['player']} pressed!\")");
            code(l, "mc.onButtonPressed(5,64,5, on_press,");
            code(l, "                   duration=120)");
            blank(l);
            h2(l, "Event dict fields");
            param(l, "timestamp, player, x/y/z, block");
            param(l, "type — button/lever/pressure_plate");
            param(l, "powered — True = activated");
            blank(l);
            tip(l, "Call clearBlockEvents() at the start of each task");
        }
        return new Chapter(ru ? "Кнопки" : "Buttons",
                ru ? "рычаги/плиты" : "levers/plates", "⚙", C_ACCENT, l);
    }

    // ── Chapter 8: Block Breaks ───────────────────────────────────────────────

    private static Chapter ch8(boolean ru) {
        // The tip and the warning at the end follow each other with no blank row, so their
        // coloured strips sit one pixel apart.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Отслеживание сломанных блоков");
            blank(l);
            h2(l, "Ждать разрушения блока");
            code(l, "event = mc.waitForBlockBreak(10, 64, -5)");
            code(l, "if event:");
            code(l, "    mc.sendChat(f\"{event['player']} сломал!\")");
            blank(l);
            h2(l, "Ждать любой из нескольких позиций");
            code(l, "event = mc.waitForAnyBlockBreak(");
            code(l, "    [(10,64,0),(15,64,0)], block=\"log\")");
            blank(l);
            h2(l, "Ждать ВСЕ блоки");
            code(l, "done = mc.waitForAllBlocksBreak(");
            code(l, "    [(10,64,0),(15,64,0),(10,64,5)],");
            code(l, "    block=\"log\", timeout=300,");
            code(l, "    on_progress=lambda n,t,e:");
            code(l, "        mc.sendChat(f\"Срублено {n}/{t}\"))");
            code(l, "if done: mc.sendChat(\"Молодцы!\", color=\"gold\")");
            blank(l);
            h2(l, "Мгновенная проверка / кто сломал");
            code(l, "if mc.wasBlockBroken(10, 64, -5): ...");
            code(l, "who = mc.getBlockBreaker(10, 64, -5)");
            blank(l);
            h2(l, "Цикл-наблюдатель");
            code(l, "def on_break(e):");
            code(l, "    mc.sendChat(f\"{e['player']} сломал!\")");
            code(l, "mc.watchBlockBreaks(on_break,");
            code(l, "    block=\"diamond_ore\", duration=600)");
            blank(l);
            h2(l, "Фильтр block — частичное совпадение");
            txt(l, "\"log\" → oak_log, spruce_log и т.д.");
            txt(l, "\"minecraft:oak_log\" → точное совпадение.");
            blank(l);
            tip(l, "Вызывай clearBlockBreaks() в начале задания");
            warn(l, "Блок уже удалён когда событие регистрируется");
        } else {
            h1(l, "Block Break Tracking");
            blank(l);
            h2(l, "Wait for one block");
            code(l, "event = mc.waitForBlockBreak(10, 64, -5)");
            code(l, "if event:");
            code(l, "    mc.sendChat(f\"{event['player']} broke it!\")");
            blank(l);
            h2(l, "Wait for any block from a list");
            code(l, "event = mc.waitForAnyBlockBreak(");
            code(l, "    [(10,64,0),(15,64,0)], block=\"log\")");
            blank(l);
            h2(l, "Wait for ALL blocks");
            code(l, "done = mc.waitForAllBlocksBreak(");
            code(l, "    [(10,64,0),(15,64,0),(10,64,5)],");
            code(l, "    block=\"log\", timeout=300,");
            code(l, "    on_progress=lambda n,t,e:");
            code(l, "        mc.sendChat(f\"Cut {n}/{t} trees\"))");
            code(l, "if done: mc.sendChat(\"Great job!\", color=\"gold\")");
            blank(l);
            h2(l, "Instant check / who broke it");
            code(l, "if mc.wasBlockBroken(10, 64, -5): ...");
            code(l, "who = mc.getBlockBreaker(10, 64, -5)");
            blank(l);
            h2(l, "Callback loop");
            code(l, "def on_break(e):");
            code(l, "    mc.sendChat(f\"{e['player']} broke it!\")");
            code(l, "mc.watchBlockBreaks(on_break,");
            code(l, "    block=\"diamond_ore\", duration=600)");
            blank(l);
            h2(l, "Block filter — partial match");
            txt(l, "\"log\" matches oak_log, spruce_log, birch_log…");
            txt(l, "\"minecraft:oak_log\" — exact match only.");
            blank(l);
            tip(l, "Call clearBlockBreaks() at the start of each task");
            warn(l, "The block is already gone when the event fires");
        }
        return new Chapter(ru ? "Ломание" : "Breaks",
                ru ? "блок сломан" : "block broken", "⛏", C_RED, l);
    }

    // ── Chapter 9: Tasks (Teacher) ────────────────────────────────────────────

    private static Chapter ch9(boolean ru) {
        // The Russian branch also lists the TaskMeta fields and spells out each TaskSubmission
        // field on its own row, so the Russian page is taller than the English one and scrolls
        // further.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Система заданий (учитель)");
            blank(l);
            txt(l, "Учитель создаёт задания из Python-скрипта.");
            txt(l, "Ученики видят задания в F10, пишут код в F8.");
            txt(l, "Вывод перехватывается и сравнивается автоматически.");
            blank(l);
            h2(l, "Создать задание");
            code(l, "task_id = mc.createTask(");
            code(l, "    \"Hello World\",");
            code(l, "    \"Напечатай Hello, World!\",");
            code(l, "    expected_output=\"Hello, World!\",");
            code(l, "    match_mode=\"trim\",");
            code(l, "    starter_code=\"# Напиши код\\n\",");
            code(l, "    allow_minecraft_api=False,");
            code(l, "    created_by=\"Teacher\")");
            blank(l);
            h3(l, "match_mode — режимы сравнения");
            param(l, "trim     — без учёта пробелов (рекомендуется)");
            param(l, "exact    — байт в байт");
            param(l, "contains — ожидаемое содержится в выводе");
            param(l, "regex    — ожидаемое — регулярное выражение");
            blank(l);
            h2(l, "Выдать задание");
            code(l, "mc.assignTask(task_id, all_players=True)");
            code(l, "mc.assignTask(task_id,");
            code(l, "    players=[\"Steve\", \"Alex\"])");
            blank(l);
            h2(l, "Ждать пока ВСЕ сдадут");
            code(l, "players = mc.getPlayers()");
            code(l, "results = mc.waitForAllSubmissions(");
            code(l, "    task_id, players,");
            code(l, "    timeout=600,");
            code(l, "    on_submit=lambda s:");
            code(l, "        mc.sendChat(");
            code(l, "            f\"{'✅' if s.passed else '❌'}");
            code(l, "            {s.player}\", color=\"green\"))");
            blank(l);
            h3(l, "Параметр require_passed");
            txt(l, "Если True — ждать только правильных сдач.");
            code(l, "mc.waitForAllSubmissions(");
            code(l, "    task_id, players,");
            code(l, "    require_passed=True)");
            blank(l);
            h2(l, "Ждать одного ученика");
            code(l, "# Любой результат:");
            code(l, "s = mc.waitForSubmission(task_id, \"Steve\")");
            blank(l);
            code(l, "# Только правильный:");
            code(l, "s = mc.waitForPassedSubmission(");
            code(l, "    task_id, \"Steve\", timeout=600)");
            code(l, "if s:");
            code(l, "    mc.giveItem(\"Steve\", \"diamond\")");
            blank(l);
            h2(l, "Посмотреть результаты");
            code(l, "subs = mc.getTaskSubmissions(task_id)");
            code(l, "for s in subs:");
            code(l, "    icon = \"✅\" if s.passed else \"❌\"");
            code(l, "    print(f\"{icon} {s.player}: {s.output!r}\")");
            blank(l);
            h2(l, "Результат одного ученика");
            code(l, "s = mc.getTaskResult(task_id, \"Steve\")");
            code(l, "if s is None: print(\"Не сдавал\")");
            code(l, "elif s.passed: print(\"Выполнил!\")");
            code(l, "else: print(f\"Вывод: {s.output!r}\")");
            blank(l);
            h2(l, "Отчёт в терминале");
            code(l, "mc.printTaskReport(task_id)");
            cmt(l, "# Выводит таблицу ✅/❌ для всех учеников");
            blank(l);
            h2(l, "Наблюдатель (фоновый)");
            code(l, "def on_sub(s):");
            code(l, "    icon = \"✅\" if s.passed else \"❌\"");
            code(l, "    mc.sendChat(f\"{icon} {s.player}\")");
            code(l, "mc.watchSubmissions(task_id, on_sub,");
            code(l, "                    duration=3600)");
            blank(l);
            h2(l, "Список / удаление заданий");
            code(l, "tasks = mc.listTasks()");
            code(l, "for t in tasks: print(t.title, t.id[:8])");
            code(l, "mc.deleteTask(task_id)");
            blank(l);
            h2(l, "Класс TaskSubmission");
            param(l, "s.task_id      — id задания");
            param(l, "s.player       — имя ученика");
            param(l, "s.output       — реальный вывод программы");
            param(l, "s.passed       — True/False");
            param(l, "s.expected     — ожидаемый вывод");
            param(l, "s.submitted_at — unix ms когда сдал");
            param(l, "s.match_mode   — trim/exact/contains/regex");
            blank(l);
            h2(l, "Класс TaskMeta");
            param(l, "t.id, t.title, t.description");
            param(l, "t.created_by, t.match_mode");
            param(l, "t.allow_minecraft_api  — bool");
            blank(l);
            warn(l, "allow_minecraft_api=False: импорт lanrotor_api");
            warn(l, "будет заблокирован в коде ученика автоматически");
            blank(l);
            tip(l, "F10 — экран заданий ученика  F4 — учитель");
        } else {
            h1(l, "Task System (Teacher)");
            blank(l);
            txt(l, "Teachers create tasks from a Python script.");
            txt(l, "Students see tasks in F10, write code in F8.");
            txt(l, "stdout is captured and compared automatically.");
            blank(l);
            h2(l, "Create a task");
            code(l, "task_id = mc.createTask(");
            code(l, "    \"Hello World\",");
            code(l, "    \"Print Hello, World! using print()\",");
            code(l, "    expected_output=\"Hello, World!\",");
            code(l, "    match_mode=\"trim\",");
            code(l, "    starter_code=\"# Write code here\\n\",");
            code(l, "    allow_minecraft_api=False,");
            code(l, "    created_by=\"Teacher\")");
            blank(l);
            h3(l, "match_mode options");
            param(l, "trim     — strips whitespace (recommended)");
            param(l, "exact    — byte-for-byte match");
            param(l, "contains — expected is a substring");
            param(l, "regex    — expected is a regex pattern");
            blank(l);
            h2(l, "Assign the task");
            code(l, "mc.assignTask(task_id, all_players=True)");
            code(l, "mc.assignTask(task_id,");
            code(l, "    players=[\"Steve\", \"Alex\"])");
            blank(l);
            h2(l, "Wait for ALL students to submit");
            code(l, "players = mc.getPlayers()");
            code(l, "results = mc.waitForAllSubmissions(");
            code(l, "    task_id, players,");
            code(l, "    timeout=600,");
            code(l, "    on_submit=lambda s:");
            code(l, "        mc.sendChat(");
            code(l, "            f\"{'✅' if s.passed else '❌'}");
            code(l, "            {s.player}\", color=\"green\"))");
            blank(l);
            h3(l, "require_passed option");
            txt(l, "If True, only counts correct submissions.");
            code(l, "mc.waitForAllSubmissions(task_id, players,");
            code(l, "    require_passed=True)");
            blank(l);
            h2(l, "Wait for one student");
            code(l, "# Any result:");
            code(l, "s = mc.waitForSubmission(task_id, \"Steve\")");
            blank(l);
            code(l, "# Correct result only:");
            code(l, "s = mc.waitForPassedSubmission(");
            code(l, "    task_id, \"Steve\", timeout=600)");
            code(l, "if s:");
            code(l, "    mc.giveItem(\"Steve\", \"diamond\")");
            blank(l);
            h2(l, "View submissions");
            code(l, "subs = mc.getTaskSubmissions(task_id)");
            code(l, "for s in subs:");
            code(l, "    icon = \"✅\" if s.passed else \"❌\"");
            code(l, "    print(f\"{icon} {s.player}: {s.output!r}\")");
            blank(l);
            h2(l, "One student's result");
            code(l, "s = mc.getTaskResult(task_id, \"Steve\")");
            code(l, "if s is None: print(\"Not submitted\")");
            code(l, "elif s.passed: print(\"Passed!\")");
            code(l, "else: print(f\"Output: {s.output!r}\")");
            blank(l);
            h2(l, "Print report to terminal");
            code(l, "mc.printTaskReport(task_id)");
            cmt(l, "# Prints ✅/❌ table for all students");
            blank(l);
            h2(l, "Background watcher");
            code(l, "def on_sub(s):");
            code(l, "    icon = \"✅\" if s.passed else \"❌\"");
            code(l, "    mc.sendChat(f\"{icon} {s.player}\")");
            code(l, "mc.watchSubmissions(task_id, on_sub,");
            code(l, "                    duration=3600)");
            blank(l);
            h2(l, "List / delete tasks");
            code(l, "tasks = mc.listTasks()");
            code(l, "for t in tasks: print(t.title, t.id[:8])");
            code(l, "mc.deleteTask(task_id)");
            blank(l);
            h2(l, "TaskSubmission fields");
            param(l, "s.task_id, s.player, s.output");
            param(l, "s.passed  — True / False");
            param(l, "s.expected, s.submitted_at, s.match_mode");
            blank(l);
            warn(l, "allow_minecraft_api=False blocks lanrotor_api");
            warn(l, "import automatically inside student's code");
            blank(l);
            tip(l, "F10 — student tasks screen  F4 — teacher screen");
        }
        // Uses a literal icon colour instead of one of the named constants.
        return new Chapter(ru ? "Задания" : "Tasks",
                ru ? "учитель" : "teacher", "📋", 0xFFF5C2E7, l);
    }

    // ── Chapter 10: Examples ──────────────────────────────────────────────────

    private static Chapter ch10(boolean ru) {
        // At eleven pixels a row, this page is more than twice the 237-pixel content height of the
        // default window, so it relies on scrolling.
        List<ContentLine> l = new ArrayList<>();
        if (ru) {
            h1(l, "Примеры скриптов");
            blank(l);
            h2(l, "Урок: создать задание и раздать");
            code(l, "task_id = mc.createTask(");
            code(l, "    \"FizzBuzz\",");
            code(l, "    \"Напечатай числа 1-5, каждое с новой строки\",");
            code(l, "    expected_output=\"1\\n2\\n3\\n4\\n5\",");
            code(l, "    match_mode=\"trim\")");
            code(l, "mc.assignTask(task_id, all_players=True)");
            code(l, "mc.sendChat(\"Задание выдано!\", color=\"gold\")");
            blank(l);
            code(l, "results = mc.waitForAllSubmissions(");
            code(l, "    task_id, mc.getPlayers(), timeout=600,");
            code(l, "    on_submit=lambda s: mc.sendChat(");
            code(l, "        f\"{'✅' if s.passed else '❌'} {s.player}\"))");
            code(l, "mc.printTaskReport(task_id)");
            blank(l);
            h2(l, "Наградить за правильный ответ");
            code(l, "s = mc.waitForPassedSubmission(");
            code(l, "    task_id, \"Steve\", timeout=300)");
            code(l, "if s:");
            code(l, "    mc.giveItem(\"Steve\", \"diamond\", 3)");
            code(l, "    mc.sendTitle(\"Steve\", \"✅ Верно!\",");
            code(l, "                 \"Получи 3 алмаза!\")");
            blank(l);
            h2(l, "Задание: срубить 4 дерева");
            code(l, "TREES = [(10,64,0),(15,64,0),");
            code(l, "         (10,64,5),(15,64,5)]");
            code(l, "mc.clearBlockBreaks()");
            code(l, "mc.sendChat(\"Срубите 4 дерева!\", color=\"gold\")");
            code(l, "done = mc.waitForAllBlocksBreak(");
            code(l, "    TREES, block=\"log\", timeout=600,");
            code(l, "    on_progress=lambda n,t,e:");
            code(l, "        mc.sendChat(f\"{n}/{t} срублено!\"))");
            code(l, "if done: mc.sendChat(\"Молодцы!\", color=\"gold\")");
            blank(l);
            h2(l, "Радужный пол");
            code(l, "colors = [\"red_wool\",\"orange_wool\",");
            code(l, "  \"yellow_wool\",\"lime_wool\",\"cyan_wool\",");
            code(l, "  \"blue_wool\",\"purple_wool\"]");
            code(l, "for i, c in enumerate(colors):");
            code(l, "    mc.fill(-3,63,i*3, 3,63,i*3+2, c)");
            blank(l);
            h2(l, "Светящиеся следы");
            code(l, "import time");
            code(l, "while True:");
            code(l, "    for p in mc.getPlayers():");
            code(l, "        pos = mc.getPlayerPos(p)");
            code(l, "        mc.setBlock(pos.x, pos.y-1,");
            code(l, "                    pos.z, \"glowstone\")");
            code(l, "    time.sleep(0.5)");
            blank(l);
            tip(l, "Ctrl+Space — шаблоны кода в меню Snippets");
        } else {
            h1(l, "Full Examples");
            blank(l);
            h2(l, "Lesson: create task and assign");
            code(l, "task_id = mc.createTask(");
            code(l, "    \"FizzBuzz\",");
            code(l, "    \"Print numbers 1-5, one per line\",");
            code(l, "    expected_output=\"1\\n2\\n3\\n4\\n5\",");
            code(l, "    match_mode=\"trim\")");
            code(l, "mc.assignTask(task_id, all_players=True)");
            code(l, "mc.sendChat(\"Task sent!\", color=\"gold\")");
            blank(l);
            code(l, "results = mc.waitForAllSubmissions(");
            code(l, "    task_id, mc.getPlayers(), timeout=600,");
            code(l, "    on_submit=lambda s: mc.sendChat(");
            code(l, "        f\"{'✅' if s.passed else '❌'} {s.player}\"))");
            code(l, "mc.printTaskReport(task_id)");
            blank(l);
            h2(l, "Reward correct answer");
            code(l, "s = mc.waitForPassedSubmission(");
            code(l, "    task_id, \"Steve\", timeout=300)");
            code(l, "if s:");
            code(l, "    mc.giveItem(\"Steve\", \"diamond\", 3)");
            code(l, "    mc.sendTitle(\"Steve\", \"✅ Correct!\",");
            code(l, "                 \"You earned 3 diamonds!\")");
            blank(l);
            h2(l, "Quest: chop 4 trees");
            code(l, "TREES = [(10,64,0),(15,64,0),");
            code(l, "         (10,64,5),(15,64,5)]");
            code(l, "mc.clearBlockBreaks()");
            code(l, "mc.sendChat(\"Chop all 4 trees!\", color=\"gold\")");
            code(l, "done = mc.waitForAllBlocksBreak(");
            code(l, "    TREES, block=\"log\", timeout=600,");
            code(l, "    on_progress=lambda n,t,e:");
            code(l, "        mc.sendChat(f\"{n}/{t} chopped!\"))");
            code(l, "if done: mc.sendChat(\"Great job!\", color=\"gold\")");
            blank(l);
            h2(l, "Rainbow floor");
            code(l, "colors = [\"red_wool\",\"orange_wool\",");
            code(l, "  \"yellow_wool\",\"lime_wool\",\"cyan_wool\",");
            code(l, "  \"blue_wool\",\"purple_wool\"]");
            code(l, "for i, c in enumerate(colors):");
            code(l, "    mc.fill(-3,63,i*3, 3,63,i*3+2, c)");
            blank(l);
            h2(l, "Glowing footsteps");
            code(l, "import time");
            code(l, "while True:");
            code(l, "    for p in mc.getPlayers():");
            code(l, "        pos = mc.getPlayerPos(p)");
            code(l, "        mc.setBlock(pos.x, pos.y-1,");
            code(l, "                    pos.z, \"glowstone\")");
            code(l, "    time.sleep(0.5)");
            blank(l);
            tip(l, "Ctrl+Space — insert code templates from Snippets");
        }
        return new Chapter(ru ? "Примеры" : "Examples",
                ru ? "скрипты" : "scripts", "⚡", C_GREEN, l);
    }

    // ── Screen lifecycle ──────────────────────────────────────────────────────

    public GuideScreen() {
        // Passes a literal title to the base screen; the text shown in the title bar is drawn
        // separately in render and does not come from this value.
        super(class_2561.method_43470("PyCraft Guide"));
    }

    /**
     * Centres the window on the current screen each time init runs, keeping its current size: a
     * screen 854 pixels wide with winW 390 gives winX = (854 - 390) / 2 = 232, with integer
     * division flooring odd remainders. scrollOff is reset, while selChapter and langRu keep their
     * values.
     */
    @Override
    protected void method_25426() {
        winX = (field_22789 - winW) / 2;
        winY = (field_22790 - winH) / 2;
        scrollOff = 0;
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Draws the screen background first so the window is painted over it.
        method_25420(g, mx, my, delta);

        // Local copies of the window rectangle; every rectangle below is derived from these four
        // values, so moving or resizing only needs the fields changed.
        int x = winX, y = winY, w = winW, h = winH;

        // Shadow
        g.method_25294(x+4, y+4, x+w+4, y+h+4, 0x66000000);

        // Main bg + border
        g.method_25294(x, y, x+w, y+h, C_BG);
        border(g, x, y, w, h, C_BORDER);

        // Titlebar
        g.method_25294(x, y, x+w, y+TITLE_H, C_TITLEBAR);
        // One-pixel rule under the title bar; tabs and content start one pixel below it, at
        // TITLE_H + 2.
        g.method_25294(x, y+TITLE_H, x+w, y+TITLE_H+1, C_BORDER);
        // Section-sign formatting codes change colour within the one string, and the final false
        // draws the text without a shadow.
        g.method_51433(field_22793,
                "§bPyCraft §7Guide  §8│  §7craftcode_api.py",
                x+6, y+4, C_TITLE, false);

        // Language toggle RU / EN  (right side)
        int lx = x + w - 44, ly = y + 3;
        // lx is 44 pixels in from the right edge: RU sits at lx and EN at lx + 20, each 18 by 9.
        // The press handler tests the same boxes, so these positions and those there must change
        // together.
        boolean hRu = inBox(mx,my,lx,ly,18,9);
        boolean hEn = inBox(mx,my,lx+20,ly,18,9);
        langBtn(g, lx,    ly, "RU", langRu,  hRu);
        langBtn(g, lx+20, ly, "EN", !langRu, hEn);

        // Close button
        int cx2 = lx - 14, cy2 = ly;
        // Close box 14 pixels left of the RU button, highlighted while hovered; the press handler
        // tests the same 10 by 9 box.
        boolean hClose = inBox(mx,my,cx2,cy2,10,9);
        if (hClose) g.method_25294(cx2, cy2, cx2+10, cy2+9, 0x44F38BA8);
        g.method_51433(field_22793, "✕", cx2+2, cy2+1,
                hClose ? C_RED : C_DIM, false);

        // Tab panel and vertical divider
        g.method_25294(x, y+TITLE_H+1, x+TAB_W, y+h, C_PANEL);
        // One-pixel divider at TAB_W; the content area and its clip both start just to its right.
        g.method_25294(x+TAB_W, y+TITLE_H+1, x+TAB_W+1, y+h, C_BORDER);

        // Chapter tabs
        Chapter[] chaps = langRu ? CHAPS_RU : CHAPS_EN;
        // Walks the current language's chapters; the press handler sets selChapter from an index
        // into this same array.
        for (int i = 0; i < chaps.length; i++) {
            int ty = y + TITLE_H + 2 + i * TAB_ENTRY;
            // Stops at the first tab whose entry would pass the window bottom: at winH 180, tab 8
            // would end at 17 + 8 * 19 + 19 = 188 > 180, so only tabs 0 to 7 are drawn.
            if (ty + TAB_ENTRY > y + h) break;
            boolean active = selChapter == i;
            boolean hover  = inBox(mx,my,x,ty,TAB_W,TAB_ENTRY-1);
            // Active wins over hover, so the selected tab keeps its colour under the pointer.
            int bg = active ? C_TAB_ACT : hover ? C_TAB_HOV : C_PANEL;
            g.method_25294(x, ty, x+TAB_W, ty+TAB_ENTRY-1, bg);
            // A two-pixel accent stripe at the left edge marks the selected tab.
            if (active) g.method_25294(x, ty, x+2, ty+TAB_ENTRY-1, C_ACCENT);
            // Icon at ty + 5, between the title row at ty + 2 and the subtitle row at ty + 10,
            // which share the 17-pixel indent.
            g.method_51433(field_22793, chaps[i].icon, x+5, ty+5,
                    chaps[i].iconColor, false);
            g.method_51433(field_22793, chaps[i].title, x+17, ty+2,
                    active ? C_TITLE : C_TEXT, false);
            g.method_51433(field_22793, chaps[i].subtitle, x+17, ty+10,
                    C_DIM, false);
        }

        // Content area
        int contentX = x+TAB_W+5, contentY = y+TITLE_H+2;
        // Content is inset 5 pixels from the tab column, and the width leaves 12 pixels for
        // padding and the scroll bar; with the default height, contentH is 255 - 15 - 3 = 237.
        int contentW = w-TAB_W-12, contentH = h-TITLE_H-3;

        // Clip rectangle from the divider to five pixels short of the right edge, so rows scrolled
        // partly out of view, or wider than the page, are cut off and the scroll bar strip lies
        // outside it.
        g.method_44379(x+TAB_W+1, y+TITLE_H+1, x+w-5, y+h);

        // selChapter is used as a direct index; it starts at 0 and is only set from a tab index
        // inside the array.
        Chapter chap = chaps[selChapter];
        // dy starts scrollOff pixels above contentY, so with scrollOff 30 the first row is drawn
        // 30 pixels above the content top and clipped away.
        int dy = contentY - scrollOff;
        int total = 0;
        // Every row is walked to build the page total, including rows that are skipped for
        // drawing.
        for (ContentLine line : chap.lines()) {
            int lh = line.height();
            // Draws only rows overlapping the content area, ones ending at or below contentY and
            // starting no lower than its bottom; the clip trims the partial rows at either edge.
            if (dy + lh >= contentY && dy <= contentY + contentH) {
                renderLine(g, line, contentX, dy, contentW);
            }
            dy += lh; total += lh;
        }
        // Ends the clip begun above, before the scroll bar and resize grip, which lie outside it.
        g.method_44380();

        // Scroll bar
        maxScroll = Math.max(0, total - contentH);
        // maxScroll is how far the page overflows, e.g. a 400-pixel page in a 237-pixel area gives
        // 163. The offset is clamped after the rows are drawn, so a value left over from a longer
        // page is brought into range for the next frame and for the input handlers.
        scrollOff = clamp(scrollOff, 0, maxScroll);
        if (maxScroll > 0) {
            int sbX = x+w-5, sbY = contentY;
            g.method_25294(sbX, sbY, sbX+3, sbY+contentH, C_SCROLLTRK);
            // Thumb height is the visible share of the track, at least 10 pixels: 237 * 237 / (237
            // + 163) = 140 for the example above.
            int tH = Math.max(10, contentH*contentH/(contentH+maxScroll));
            // The thumb moves through the track's free space in proportion to the offset: at
            // scrollOff 163 it sits (237 - 140) * 163 / 163 = 97 pixels down, its bottom on the
            // track's bottom. maxScroll is above zero inside this branch, so the division is
            // defined.
            int tY = sbY + (contentH-tH)*scrollOff/maxScroll;
            g.method_25294(sbX, tY, sbX+3, tY+tH, C_SCROLLTHM);
        }

        // Resize grip
        boolean hRes = inResizeZone(mx, my);
        // The grip turns to the accent colour while hovered or while a resize drag is active.
        int rc = (hRes || resizing) ? C_ACCENT : C_DIM;
        // Five single pixels along the bottom edge and five along the right edge, forming an L
        // that meets just inside the corner.
        for (int d = 1; d <= 5; d++) {
            g.method_25294(x+w-1-d, y+h-2, x+w-d, y+h-1, rc);
            g.method_25294(x+w-2, y+h-1-d, x+w-1, y+h-d, rc);
        }

        // Lets the base screen do its own drawing after the window.
        super.method_25394(g, mx, my, delta);
    }

    /**
     * Draws one content row at (x, y) by its type; maxW only sets where background strips and the
     * H1 underline end, and text is not wrapped or cut here, only by the clip set in render.
     */
    private void renderLine(class_332 g, ContentLine line, int x, int y, int maxW) {
        switch (line.type()) {
            case H1 -> {
                g.method_51433(field_22793, line.text(), x, y, C_ACCENT, false);
                // Underline at the bottom of the LINE_H band; H1 rows are 14 tall, so a few pixels
                // remain below it before the next row.
                g.method_25294(x-2, y+LINE_H-1, x+maxW, y+LINE_H, C_ACCENT);
            }
            case H2 ->
                g.method_51433(field_22793, line.text(), x+2, y, C_YELLOW, false);
            case H3 ->
                g.method_51433(field_22793, line.text(), x+4, y, C_TEAL, false);
            case CODE -> {
                // The strip covers y - 1 up to y + LINE_H - 2 of the eleven-pixel row, so
                // consecutive code rows show a one-pixel gap between strips. The text falls back
                // to green unless the row carries its own colour.
                g.method_25294(x-2, y-1, x+maxW, y+LINE_H-2, C_CODE_BG);
                g.method_51433(field_22793, line.text(), x+3, y,
                        line.color() != 0 ? line.color() : C_GREEN, false);
            }
            case COMMENT ->
                g.method_51433(field_22793, line.text(), x+5, y, C_DIM, false);
            case TIP -> {
                // Two-pixel accent bar at the left, then a tinted strip from there to maxW behind
                // the text, which starts 6 pixels in.
                g.method_25294(x-2, y-1, x+2, y+LINE_H-2, C_ACCENT);
                g.method_25294(x+2, y-1, x+maxW, y+LINE_H-2, 0x1289B4FA);
                g.method_51433(field_22793, line.text(), x+6, y, C_ACCENT, false);
            }
            case WARN -> {
                // Same layout as TIP, using the yellow colour for bar and text.
                g.method_25294(x-2, y-1, x+2, y+LINE_H-2, C_YELLOW);
                g.method_25294(x+2, y-1, x+maxW, y+LINE_H-2, 0x12F9E2AF);
                g.method_51433(field_22793, line.text(), x+6, y, C_YELLOW, false);
            }
            case PARAM -> {
                // PARAM rows put a marker glyph at x and the text 9 pixels in.
                g.method_51433(field_22793, "▸", x, y, C_MAUVE, false);
                g.method_51433(field_22793, line.text(), x+9, y, C_TEXT, false);
            }
            case TEXT ->
                g.method_51433(field_22793, line.text(), x, y,
                        line.color() != 0 ? line.color() : C_TEXT, false);
            // BLANK rows draw nothing; they only add their 5-pixel height to the page in render.
            case BLANK -> { }
        }
    }

    /**
     * Draws one 18 by 9 language button: the fill prefers active over hover, and the outline and
     * label take the accent colour only when active.
     */
    private void langBtn(class_332 g, int x, int y, String label,
                          boolean active, boolean hover) {
        int bg = active ? 0x3389B4FA : hover ? 0x2289B4FA : 0x00000000;
        g.method_25294(x, y, x+18, y+9, bg);
        border(g, x, y, 18, 9, active ? C_ACCENT : C_BORDER);
        g.method_51433(field_22793, label, x+3, y+1,
                active ? C_ACCENT : C_DIM, false);
    }

    /**
     * Outlines a w by h box as four one-pixel strips, top, bottom, left and right, all inside the
     * box's bounds.
     */
    private void border(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x,     y,     x+w, y+1,   c);
        g.method_25294(x,     y+h-1, x+w, y+h,   c);
        g.method_25294(x,     y,     x+1, y+h,   c);
        g.method_25294(x+w-1, y,     x+w, y+h,   c);
    }

    /**
     * Both ends are inclusive, so a box of width w accepts w + 1 columns; a tab with TAB_W 82
     * accepts mx from x through x + 82.
     */
    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x+w && my >= y && my <= y+h;
    }

    /**
     * Square of side RESIZE_Z at the window's bottom-right corner, inclusive on every side; used
     * both for the grip highlight and as the first test in the press handler.
     */
    private boolean inResizeZone(int mx, int my) {
        return mx >= winX+winW-RESIZE_Z && mx <= winX+winW &&
               my >= winY+winH-RESIZE_Z && my <= winY+winH;
    }

    /**
     * When hi is below lo the result is lo, so a screen narrower than the window pins winX to 0
     * instead of a negative position.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Pointer coordinates are truncated to ints to match the pixel grid the controls were
        // drawn on.
        int ix=(int)mx, iy=(int)my;
        // Checks run in order: resize zone, title-bar drag, close, language, then tabs; the first
        // match takes the press and returns true, so the resize corner wins over anything beneath
        // it.
        if (inResizeZone(ix,iy)) {
            // Stores the pointer's offset from the bottom-right corner; a corner at 490 with a
            // press at 486 gives resOffX 4, kept for the whole drag.
            resizing=true; resOffX=winX+winW-ix; resOffY=winY+winH-iy; return true;
        }
        // The drag area is the title bar minus its right 95 pixels, leaving the close box, which
        // starts 58 pixels from the right edge, and the language buttons to the later checks.
        if (inBox(ix,iy,winX,winY,winW-95,TITLE_H)) {
            dragging=true; dragOffX=ix-winX; dragOffY=iy-winY; return true;
        }
        int lx=winX+winW-44;
        int cx2=lx-14, cy2=winY+3;
        // Closes the screen through the base class.
        if (inBox(ix,iy,cx2,cy2,10,9)) { method_25419(); return true; }
        // Row band of the language buttons; only their boxes switch the language, and switching
        // resets scrollOff because the other language's page can have a different height.
        if (iy>=winY+3 && iy<=winY+12) {
            if (inBox(ix,iy,lx,winY+3,18,9))    { langRu=true;  scrollOff=0; return true; }
            if (inBox(ix,iy,lx+20,winY+3,18,9)) { langRu=false; scrollOff=0; return true; }
        }
        // Same tab geometry and cut-off as render, so a press hits exactly the tab drawn at that
        // point; selChapter stays inside the array because it is only set from i.
        Chapter[] chaps = langRu ? CHAPS_RU : CHAPS_EN;
        for (int i=0;i<chaps.length;i++) {
            int ty=winY+TITLE_H+2+i*TAB_ENTRY;
            // Tabs that render leaves hidden below the bottom edge can't be picked either.
            if (ty+TAB_ENTRY>winY+winH) break;
            // Picking a tab also returns the page to its top.
            if (inBox(ix,iy,winX,ty,TAB_W,TAB_ENTRY-1)) {
                selChapter=i; scrollOff=0; return true;
            }
        }
        // Presses that miss every control go on to the base class.
        return super.method_25402(mx, my, btn);
    }

    /**
     * Called while a button is held; an active resize takes priority over a drag.
     */
    @Override
    public boolean method_25403(double mx, double my, int btn, double dx, double dy) {
        int ix=(int)mx, iy=(int)my;
        if (resizing) {
            // New size is pointer plus stored offset minus window origin, clamped to the size
            // bounds: with winX 100 and resOffX 4, dragging to 520 gives 520 + 4 - 100 = 424,
            // inside MAX_W 480.
            winW=clamp(ix+resOffX-winX, MIN_W, MAX_W);
            winH=clamp(iy+resOffY-winY, MIN_H, MAX_H);
            // Position is clamped again after the size change so the grown window stays on screen,
            // which can shift it left or up.
            winX=clamp(winX, 0, field_22789-winW);
            winY=clamp(winY, 0, field_22790-winH);
            return true;
        }
        if (dragging) {
            // Keeps the grabbed point under the pointer while keeping the whole window on screen.
            winX=clamp(ix-dragOffX, 0, field_22789-winW);
            winY=clamp(iy-dragOffY, 0, field_22790-winH);
            return true;
        }
        return super.method_25403(mx, my, btn, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int btn) {
        // Any release ends both modes, whichever button it was.
        dragging=false; resizing=false;
        return super.method_25406(mx, my, btn);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Each wheel step moves 10 pixels, with positive dy scrolling towards the top; the result
        // is clamped to the maxScroll of the last frame, and the event is always consumed.
        scrollOff=clamp(scrollOff-(int)(dy*10), 0, maxScroll);
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape closes; the arrow keys scroll 10 pixels and Page Up and Page Down 60, bounded by
        // 0 and the last computed maxScroll, and other keys go to the base class.
        if (key==GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        if (key==GLFW.GLFW_KEY_DOWN) { scrollOff=Math.min(maxScroll,scrollOff+10); return true; }
        if (key==GLFW.GLFW_KEY_UP) { scrollOff=Math.max(0,scrollOff-10);         return true; }
        if (key==GLFW.GLFW_KEY_PAGE_DOWN) { scrollOff=Math.min(maxScroll,scrollOff+60); return true; }
        if (key==GLFW.GLFW_KEY_PAGE_UP) { scrollOff=Math.max(0,scrollOff-60);         return true; }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Returns a constant false for this base-class query instead of the default answer.
     */
    @Override
    public boolean method_25421() { return false; }
}
