/*
 * Shows a two-pane dashboard of programming tasks fetched over HTTP, with each task's submission
 * result and a button that copies the task into a local Python file and opens the IDE screen on
 * it. Every network call runs on a virtual thread and hands its outcome back through the client's
 * execute queue, so the task list, result map and server address are only changed on the thread
 * that renders them. Opening the screen starts the server-address lookup and a task refresh; each
 * refresh then requests a result for every listed task, and rendering repeats the refresh every
 * five seconds. The render methods compute the close, refresh and open-button hit areas, and the
 * click handler reuses them, so the two must agree. The toast message is static, so it outlives
 * any one instance of the screen.
 */
package lanrotor.task;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lanrotor.CraftVisualCodePy;
import lanrotor.ide.FileManager;
import lanrotor.ide.IDEScreen;
import lanrotor.util.ServerAddressHelper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Client screen: student task dashboard.
 *
 * Layout:
 *
 *  ┌─────────────────────────────────────────────────────────────────┐
 *  │  Title bar  (height=20)  :  "Мои задания"          [X]         │
 *  ├──────────────────┬──────────────────────────────────────────────┤
 *  │  Task list       │  Task detail panel                          │
 *  │  (left, w=230)   │  • name + description                       │
 *  │                  │  • status badge                             │
 *  │  [task 1]        │  • result details (if submitted)            │
 *  │  [task 2]        │  • "Открыть в IDE" button                   │
 *  │  [task 3]        │                                             │
 *  ├──────────────────┴──────────────────────────────────────────────┤
 *  │  Hint bar (F8 = IDE, F10 = этот экран, Esc = закрыть)          │
 *  └─────────────────────────────────────────────────────────────────┘
 *
 * Data flow:
 *   Open  → GET /api/task/list  → TaskMeta list
 *   Per-task → GET /api/task/result?taskId=&player=
 *   Click "Открыть в IDE" → GET /api/task/get?id= → build TaskContext → open IDEScreen
 */
@Environment(EnvType.CLIENT)
public class StudentTaskScreen extends class_437 {

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int C_BG       = 0xFF1E1E2E;
    /**
     * All palette values are fully opaque ARGB; the translucent badge fills in renderDetail use
     * literal colours with lower alpha bytes instead.
     */
    private static final int C_PANEL    = 0xFF181825;
    private static final int C_ITEM     = 0xFF313244;
    private static final int C_ITEM_HOV = 0xFF45475A;
    private static final int C_ITEM_SEL = 0xFF094771;
    private static final int C_BORDER   = 0xFF45475A;
    private static final int C_TITLE    = 0xFFCDD6F4;
    private static final int C_TEXT     = 0xFFBAC2DE;
    private static final int C_DIM      = 0xFF6C7086;
    private static final int C_ACCENT   = 0xFF89B4FA;
    private static final int C_GREEN    = 0xFFA6E3A1;
    private static final int C_RED      = 0xFFF38BA8;
    private static final int C_YELLOW   = 0xFFF9E2AF;
    private static final int C_SCROLLTHM= 0xFF89B4FA;
    private static final int C_SCROLLTRK= 0xFF313244;

    /**
     * Pixel sizes; each list row is ITEM_H plus a 2-pixel gap, so rows advance 50 pixels in
     * renderList, the click handler and the scroll limit alike.
     */
    private static final int TITLE_H  = 20;
    private static final int FOOTER_H = 24;
    private static final int LIST_W   = 230;
    private static final int ITEM_H   = 48;
    private static final int PAD      = 10;

    // ── Toast (static — survives screen lifecycle) ───────────────────────────
    private static volatile String  toastMsg   = "";
    /**
     * An empty toastMsg means no toast is shown; toastShown is the epoch millisecond the current
     * toast started. The fields are volatile because the public static showToast can be called
     * from any thread while rendering reads them.
     */
    private static volatile boolean toastPass  = false;
    private static volatile long    toastShown = 0L;
    private static final long      TOAST_MS   = 5000L;

    /** Shows a result notification. */
    public static void showToast(boolean passed, String taskTitle) {
        // The § colour codes stay in the stored message; renderToastOverlay strips them only to
        // measure the width.
        toastMsg   = passed
                ? "§a✅ «" + taskTitle + "» — Выполнено!"
                : "§c❌ «" + taskTitle + "» — Вывод не совпадает";
        toastPass  = passed;
        toastShown = System.currentTimeMillis();
    }

    /** Shows a notice that is not a result (connecting, an error). */
    private static void showNotice(String msg) {
        // Restarts the five-second timer, so a notice replaces any toast still fading and always
        // uses the red style.
        toastMsg = msg; toastPass = false; toastShown = System.currentTimeMillis();
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private final List<TaskMeta>                    tasks       = new ArrayList<>();
    // Map taskId → submission result (absent until loaded)
    private final Map<String, SubmissionResult>     results     = new HashMap<>();
    /**
     * Index into tasks, or -1 for no selection; a refresh that returns a shorter list resets it to
     * -1.
     */
    private int     selectedIdx  = -1;
    /**
     * Pixels the list is scrolled; mouse scrolling clamps it between 0 and the content height
     * minus the panel height.
     */
    private int     listScroll   = 0;
    /**
     * Pixels the detail panel is scrolled; it is only floored at 0, and clicking a list row resets
     * it.
     */
    private int     detailScroll = 0;
    /**
     * Set when a refresh starts, not when it finishes, so a slow reply cannot trigger overlapping
     * refreshes faster than every five seconds.
     */
    private long    lastRefresh  = 0;
    /**
     * True from construction until the first list reply or failure; it drives the spinner and
     * holds back the "no tasks" message while a load is pending.
     */
    private boolean loading      = true;
    /**
     * Counts rendered frames; nothing else in the class reads it.
     */
    private long    tick         = 0;
    /**
     * Fixed at construction and sent with every result request and into TaskContext.
     */
    private final String playerName;

    // Server address — loaded async from /api/task/serveraddr on first open,
    // then baked into TaskContext.
    private String  serverHost     = "localhost";
    /**
     * Defaults used until loadServerAddr finishes; it overwrites both the host and the port on
     * success and on failure.
     */
    private int     serverPort     = 25575;
    /**
     * Gates openInIDE and controls whether apiBase uses serverHost instead of the
     * connection-derived base.
     */
    private boolean serverAddrLoaded = false;

    // ── Data records ─────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    record TaskMeta(String id, String title, String description,
                    String createdBy, boolean allowApi) {}

    /**
     * Per-task result summary.
     * For simple submissions: passed + output + expected (one test).
     * For multi-test submissions: testResults contains per-test breakdown.
     */
    @Environment(EnvType.CLIENT)
    record SubmissionResult(boolean submitted, boolean passed,
                            String output, String expected, long submittedAt,
                            JsonArray testResults) {
        /** How many tests passed (if testResults present). */
        int passedTests() {
            // Without testResults a single result counts as one test, passed or not; otherwise the
            // flagged elements are counted, so flags true, false, true give 2.
            if (testResults == null) return passed ? 1 : 0;
            int n = 0;
            for (JsonElement el : testResults)
                if (el.getAsJsonObject().get("passed").getAsBoolean()) n++;
            return n;
        }
        /** Total tests (if testResults present). */
        int totalTests() {
            // With no testResults there is exactly one test; an empty array gives 0, which is why
            // both render paths treat an empty array as a single-test result.
            return testResults == null ? 1 : testResults.size();
        }
    }

    public StudentTaskScreen() {
        super(class_2561.method_43470("Мои задания"));
        class_310 mc = class_310.method_1551();
        // Falls back to "Unknown" when no player entity exists yet, which then becomes the player
        // name in result queries.
        this.playerName = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "Unknown";
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // Both calls only start background work and return at once, so the first refresh usually
        // runs before the address is resolved and uses the base from ServerAddressHelper.
        loadServerAddr();
        refreshTasks();
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Runs once per frame.
        tick++;
        // Auto-refresh every 5 s
        if (System.currentTimeMillis() - lastRefresh > 5000) refreshTasks();

        // Draw order matters: each later panel paints over the earlier ones, and the toast goes
        // last so it covers them all.
        g.method_25294(0, 0, field_22789, field_22790, C_BG);
        renderTitleBar(g, mx, my);
        renderList(g, mx, my);
        renderDetail(g, mx, my);
        renderFooter(g, mx, my);
        renderToastOverlay(g);   // notification — drawn after the panels so it's on top
        // The superclass draws after the custom panels, so anything it renders appears on top of
        // them.
        super.method_25394(g, mx, my, delta);
    }

    // ── Title bar ─────────────────────────────────────────────────────────────

    private void renderTitleBar(class_332 g, int mx, int my) {
        g.method_25294(0,           0, field_22789,    TITLE_H,   C_PANEL);
        // A one-pixel border row along the bottom edge of the title bar.
        g.method_25294(0, TITLE_H-1, field_22789, TITLE_H,        C_BORDER);
        g.method_51433(field_22793,
            "§b📋 Мои задания  §8— §7" + playerName,
            PAD, 6, C_TITLE, false);

        // Server addr indicator
        if (!serverAddrLoaded) {
            // Stays visible until loadServerAddr sets serverAddrLoaded, whether the lookup
            // succeeded or fell back.
            g.method_51433(field_22793, "§8подключение...", field_22789 - 130, 6, C_DIM, false);
        }

        // The hit box spans x from width-14 to width-4 and y from 4 to 16 inclusive; method_25402
        // tests the same box, so both must change together.
        boolean hoverClose = inBox(mx, my, field_22789 - 14, 4, 10, 12);
        g.method_51433(field_22793, "✕", field_22789 - 13, 6, hoverClose ? C_RED : C_DIM, false);
        // The spinner shows while a refresh is in flight, including the automatic ones.
        if (loading)
            g.method_51433(field_22793, "§8⟳", field_22789 - 28, 6, C_DIM, false);
    }

    // ── Task list ─────────────────────────────────────────────────────────────

    private int listTop()  { return TITLE_H; }
    /**
     * The list and the detail panel share the space between the title bar and the footer.
     */
    private int listBot()  { return field_22790 - FOOTER_H; }
    private int listH()    { return listBot() - listTop(); }

    private void renderList(class_332 g, int mx, int my) {
        // Panel background
        g.method_25294(0, listTop(), LIST_W, listBot(), C_PANEL);
        g.method_25294(LIST_W-1, listTop(), LIST_W, listBot(), C_BORDER);

        // The empty message waits for loading to clear, so a pending first load shows a blank
        // panel instead.
        if (tasks.isEmpty() && !loading) {
            g.method_51433(field_22793, "§8Нет заданий", PAD, listTop() + 20, C_DIM, false);
            return;
        }

        // Rows start 4 pixels below the title bar and shift up by the scroll offset; the click
        // handler repeats this formula to map clicks to rows.
        int y = listTop() + 4 - listScroll;
        // Opened with the list panel's bounds and closed by method_44380 after the loop.
        g.method_44379(0, listTop(), LIST_W-1, listBot());

        for (int i = 0; i < tasks.size(); i++) {
            // Rows wholly above or below the panel are skipped, but y still advances so later rows
            // keep their positions.
            if (y + ITEM_H < listTop() || y > listBot()) { y += ITEM_H+2; continue; }

            TaskMeta t    = tasks.get(i);
            boolean  sel  = (i == selectedIdx);
            // A selected row never shows the hover colour, so the selection colour wins.
            boolean  hov  = inBox(mx, my, 2, y, LIST_W-6, ITEM_H) && !sel;

            g.method_25294(2, y, LIST_W-4, y+ITEM_H, sel ? C_ITEM_SEL : hov ? C_ITEM_HOV : C_ITEM);

            // Status dot
            SubmissionResult res = results.get(t.id());
            // Grey when no result has loaded or the task is unsubmitted; green, yellow or red once
            // a submitted result arrives.
            String dot = "§7●";
            if (res != null && res.submitted()) {
                // An empty testResults array counts as a single-test result, as in the detail panel.
                if (res.testResults() != null && !res.testResults().isEmpty()) {
                    // Multi-test: green=all pass, yellow=not all pass
                    dot = res.passedTests() == res.totalTests() ? "§a●" : "§e●";
                } else {
                    // A single-test result is only pass or fail, so red replaces the yellow used
                    // for a partial multi-test result.
                    dot = res.passed() ? "§a●" : "§c●";
                }
            }
            // The text colour is white, but the § code in dot overrides it.
            g.method_51433(field_22793, dot, 8, y + 5, 0xFFFFFFFF, false);

            // Title
            g.method_51433(field_22793, "§f" + truncate(t.title(), 22), 20, y + 5, C_TITLE, false);
            // Description snippet
            g.method_51433(field_22793, "§8" + truncate(t.description(), 28), 20, y + 16, C_DIM, false);
            // API badge
            if (!t.allowApi())
                g.method_51433(field_22793, "§8🔒 без API", 20, y + 28, C_DIM, false);
            // Created by
            g.method_51433(field_22793, "§8от " + t.createdBy(), 20, y + 37, C_DIM, false);

            // Advances by the same 50-pixel stride as the culling step above.
            y += ITEM_H+2;
        }

        g.method_44380();

        // Scrollbar
        int totalH = tasks.size() * (ITEM_H+2);
        // A scrollbar appears only when rows overflow the panel height.
        if (totalH > listH()) {
            // The thumb is proportional but at least 16 pixels; with a 300-pixel panel and 10 rows
            // (500 pixels) it is 300*300/500 = 180.
            int sbH = Math.max(16, listH() * listH() / totalH);
            // Maps scroll onto the free track; in that example a scroll of 100 gives 20 +
            // 120*100/200 = 80, and the max(1, …) avoids dividing by zero.
            int sbY = listTop() + (listH() - sbH) * Math.max(0, listScroll) / Math.max(1, totalH - listH());
            g.method_25294(LIST_W-4, listTop(), LIST_W, listBot(), C_SCROLLTRK);
            g.method_25294(LIST_W-4, sbY, LIST_W, sbY+sbH, C_SCROLLTHM);
        }
    }

    // ── Detail panel ─────────────────────────────────────────────────────────

    private int detailLeft()  { return LIST_W + 4; }
    /**
     * The detail panel starts 4 pixels right of the list and runs to the screen's right edge.
     */
    private int detailW()     { return field_22789 - detailLeft(); }
    private int detailTop()   { return TITLE_H; }
    private int detailBot()   { return field_22790 - FOOTER_H; }
    private int detailH()     { return detailBot() - detailTop(); }

    private void renderDetail(class_332 g, int mx, int my) {
        g.method_25294(detailLeft(), detailTop(), field_22789, detailBot(), C_BG);

        // The "loading" text is also shown when the list loaded empty.
        if (selectedIdx < 0 || selectedIdx >= tasks.size()) {
            String msg = tasks.isEmpty() ? "Загрузка..." : "Выбери задание слева";
            g.method_51433(field_22793, "§8" + msg,
                detailLeft() + (detailW() - field_22793.method_1727(msg)) / 2,
                detailTop() + detailH() / 2, C_DIM, false);
            return;
        }

        // The range check above guarantees selectedIdx is valid here; res stays null until
        // loadResult answers for this task.
        TaskMeta       task = tasks.get(selectedIdx);
        SubmissionResult res = results.get(task.id());
        int x = detailLeft() + PAD;
        // Content scrolls up by detailScroll; nothing clamps it against the content height.
        int y = detailTop() + PAD - detailScroll;
        // Badge and wrap width leaves padding on both sides plus 6 pixels at the right.
        int w = detailW() - PAD * 2 - 6;

        // Bounded to the detail panel so scrolled content does not spill over the title bar or
        // footer.
        g.method_44379(detailLeft(), detailTop(), field_22789 - 4, detailBot());

        // ── Task name ─────────────────────────────────────────────────────────
        g.method_51433(field_22793, "§l§b" + task.title(), x, y, C_ACCENT, false);
        // Each single line advances y by a fixed step, so the button's final y depends on which
        // optional blocks were drawn.
        y += 14;

        // ── Metadata ──────────────────────────────────────────────────────────
        g.method_51433(field_22793, "§8от §7" + task.createdBy(), x, y, C_DIM, false);
        y += 14;

        // API status
        if (!task.allowApi()) {
            // A translucent yellow fill under the API warning border.
            g.method_25294(x, y, x+w, y+13, 0x44F9E2AF);
            border(g, x, y, w, 13, C_YELLOW);
            g.method_51433(field_22793, "§e🔒 MinecraftAPI отключён в этом задании", x+4, y+3, C_YELLOW, false);
            y += 17;
        }

        y += 4;

        // Description
        g.method_51433(field_22793, "§7Задание:", x, y, C_DIM, false); y += 11;
        // drawWrapped returns the y below its last line, so the result block follows however many
        // lines the description took.
        y = drawWrapped(g, task.description(), x+4, y, w-4, C_TEXT);
        y += 8;

        // ── Result badge ──────────────────────────────────────────────────────
        if (res != null && res.submitted()) {
            if (res.testResults() != null && !res.testResults().isEmpty()) {
                // ── Multi-test display ────────────────────────────────────────
                int passed = res.passedTests();
                int total  = res.totalTests();
                // Every test must pass for green; any failure turns the summary yellow.
                boolean allPassed = passed == total;

                // Summary badge
                g.method_25294(x, y, x+w, y+14, allPassed ? 0x44A6E3A1 : 0x44F9E2AF);
                border(g, x, y, w, 14, allPassed ? C_GREEN : C_YELLOW);
                String summary = allPassed
                        ? "§a✅ Все тесты пройдены! (" + total + "/" + total + ")"
                        : "§e⚠ " + passed + "/" + total + " тестов пройдено";
                g.method_51433(field_22793, summary, x+4, y+3, allPassed ? C_GREEN : C_YELLOW, false);
                y += 18;

                // Per-test cards
                for (JsonElement el : res.testResults()) {
                    JsonObject tr = el.getAsJsonObject();
                    // Missing keys fall back to defaults instead of throwing, unlike passedTests.
                    boolean tp = tr.has("passed") && tr.get("passed").getAsBoolean();
                    String label = tr.has("label") ? tr.get("label").getAsString() : "Тест";
                    String actual = tr.has("actual") ? tr.get("actual").getAsString() : "";
                    String expected = tr.has("expected") ? tr.get("expected").getAsString() : "";

                    // Failed cards are taller to fit the expected/actual line drawn 10 pixels
                    // below the label.
                    int rh = tp ? 14 : 25;
                    g.method_25294(x, y, x+w, y+rh, tp ? 0x22A6E3A1 : 0x22F38BA8);
                    border(g, x, y, w, rh, tp ? C_GREEN : C_RED);

                    // Label + pass/fail icon (both on one line)
                    g.method_51433(field_22793, (tp ? "§a✅" : "§c❌") + " §8" + label,
                            x + 4, y + 3, tp ? C_GREEN : C_RED, false);

                    // Show expected/actual only on failure (second line)
                    if (!tp && !expected.isBlank()) {
                        // Newlines become ↵ so each value stays on one line, and each is cut to 24
                        // characters.
                        g.method_51433(field_22793,
                                "§8ожидалось: §7" + truncate(expected.replace("\n","↵"), 24)
                                        + "  §8получено: §c" + truncate(actual.replace("\n","↵"), 24),
                                x + 14, y + 13, C_DIM, false);
                    }
                    // Cards are separated by a 2-pixel gap.
                    y += rh + 2;
                }
                y += 4;

            } else if (res.passed()) {
                // ── Single-test passed ────────────────────────────────────────
                g.method_25294(x, y, x+w, y+14, 0x44A6E3A1);
                border(g, x, y, w, 14, C_GREEN);
                g.method_51433(field_22793, "§a✅ Задание выполнено!", x+4, y+3, C_GREEN, false);
                y += 18;
            } else {
                // ── Single-test failed ────────────────────────────────────────
                g.method_25294(x, y, x+w, y+14, 0x44F38BA8);
                border(g, x, y, w, 14, C_RED);
                g.method_51433(field_22793, "§c❌ Вывод не совпадает — попробуй снова", x+4, y+3, C_RED, false);
                y += 18;
                // output and expected come through getString, so missing fields show as empty
                // instead of failing here.
                g.method_51433(field_22793, "§8Твой вывод:  §c" + truncate(res.output().replace("\n","↵"), 35), x, y, C_DIM, false); y += 11;
                g.method_51433(field_22793, "§8Ожидается:   §a" + truncate(res.expected().replace("\n","↵"), 35), x, y, C_DIM, false); y += 11;
                y += 4;
            }
        } else {
            // Not submitted
            g.method_25294(x, y, x+w, y+13, 0x22FFFFFF);
            border(g, x, y, w, 13, C_ITEM_HOV);
            g.method_51433(field_22793, "§8Ещё не сдано", x+4, y+3, C_DIM, false);
            y += 17;
        }

        // The button sits 6 pixels below whichever result block was drawn.
        y += 6;

        // ── "Open in IDE" button ──────────────────────────────────────────────
        int btnW = 160, btnH = 16;
        // Hover uses the same 160x16 box that is cached below for clicks.
        boolean hBtn = inBox(mx, my, x, y, btnW, btnH);
        g.method_25294(x, y, x+btnW, y+btnH, hBtn ? 0xFF1E4A7A : 0xFF0A2A4A);
        border(g, x, y, btnW, btnH, hBtn ? C_ACCENT : C_ITEM_HOV);
        String btnLabel = "▶ Открыть в IDE (F8)";
        g.method_51433(field_22793, "§b" + btnLabel,
                x + (btnW - field_22793.method_1727(btnLabel)) / 2, y + 4, C_ACCENT, false);
        // Cached so method_25402 can hit-test the button at wherever it was last drawn, which
        // shifts with the description length and scroll.
        _openBtnX = x; _openBtnY = y; _openBtnW = btnW; _openBtnH = btnH;

        g.method_44380();
    }

    /**
     * Valid only after a frame with a selected task has been drawn; the 140 default is replaced by
     * 160 on the first such frame.
     */
    private int _openBtnX, _openBtnY;
    private int _openBtnW = 140, _openBtnH = 16;

    // ── Toast overlay (centre-bottom floating notification) ───────────────────

    private void renderToastOverlay(class_332 g) {
        // An empty message means no toast, and the expiry check below sets it back to empty.
        if (toastMsg.isEmpty()) return;
        long elapsed = System.currentTimeMillis() - toastShown;
        // Expiry is checked here rather than by a timer, so a toast is only cleared while some
        // instance renders.
        if (elapsed > TOAST_MS) { toastMsg = ""; return; }

        // Fade out in last 800ms
        float alpha = elapsed > TOAST_MS - 800
                ? 1f - (elapsed - (TOAST_MS - 800)) / 800f : 1f;
        // Alpha holds at 1 until the last 800 ms, then falls linearly; at 4600 ms it is 1 -
        // 400/800 = 0.5, giving an alpha byte of 110 out of a 220 maximum.
        int alphaByte = (int)(alpha * 220);

        // Measure text width (strip colour codes for measurement)
        String plain = toastMsg.replaceAll("§.", "");
        // The width is measured on the text without its § codes, plus 10 pixels of padding each
        // side.
        int tw = field_22793.method_1727(plain) + 20;
        int th = 18;
        int tx = (field_22789 - tw) / 2;
        // Centred horizontally and placed 12 pixels above the footer.
        int ty = field_22790 - FOOTER_H - th - 12;

        // The fading alpha goes into the top byte of otherwise alpha-free colours.
        int bg  = (alphaByte << 24) | (toastPass ? 0x001E2E1E : 0x002E1E1E);
        int bdr = (alphaByte << 24) | (toastPass ? 0x00A6E3A1 : 0x00F38BA8);

        g.method_25294(tx-2, ty-2, tx+tw+2, ty+th+2, bg);
        border(g, tx-2, ty-2, tw+4, th+4, bdr);
        // The § codes in the message override this base colour for the glyphs, but the alpha still
        // fades them.
        g.method_51433(field_22793, toastMsg, tx+10, ty+5,
                (alphaByte << 24) | (toastPass?0xA6E3A1:0xF38BA8), false);
    }

    // ── Footer ───────────────────────────────────────────────────────────────

    private void renderFooter(class_332 g, int mx, int my) {
        // The footer spans FOOTER_H pixels at the bottom, matching listBot and detailBot.
        int fy = field_22790 - FOOTER_H;
        g.method_25294(0, fy, field_22789, field_22790, C_PANEL);
        g.method_25294(0, fy, field_22789, fy+1,   C_BORDER);

        g.method_51433(field_22793,
                "§8F8 — IDE  |  F10 — этот экран  |  Esc — закрыть  |  ↑↓ — навигация",
                PAD, fy + 8, C_DIM, false);

        int rbW = 80;
        // The refresh button sits PAD pixels from the right edge; its 80x14 size is repeated as
        // literals in method_25402.
        int rbX = field_22789 - rbW - PAD;
        boolean hRef = inBox(mx, my, rbX, fy+5, rbW, 14);
        g.method_25294(rbX, fy+5, rbX+rbW, fy+19, hRef ? C_ITEM_HOV : C_ITEM);
        border(g, rbX, fy+5, rbW, 14, hRef ? C_ACCENT : C_BORDER);
        g.method_51433(field_22793, "§7⟳ Обновить", rbX+6, fy+8, C_TEXT, false);
        // Stored each frame for the click handler, like the open-button fields.
        _refreshBtnX = rbX; _refreshBtnY = fy+5;
    }

    /**
     * These stay 0 until the first footer render, so a click before then tests a box at the
     * top-left corner.
     */
    private int _refreshBtnX, _refreshBtnY;

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Checks run in order (close, refresh, list row, open button), and the first hit consumes
        // the click.
        int x = (int)mx, y = (int)my;

        // Close
        if (inBox(x, y, field_22789-14, 4, 10, 12)) { method_25419(); return true; }

        // Refresh button
        if (inBox(x, y, _refreshBtnX, _refreshBtnY, 80, 14)) {
            // Manual refresh also resets lastRefresh, which pushes back the next automatic one.
            refreshTasks(); return true;
        }

        // Task list click
        if (x < LIST_W) {
            // Repeats renderList's row layout, including the 4-pixel offset, scroll and 50-pixel
            // stride, so clicks land on the row drawn there.
            int itemY = listTop() + 4 - listScroll;
            for (int i = 0; i < tasks.size(); i++) {
                // Rows are hit-tested even when scrolled outside the panel.
                if (inBox(x, y, 2, itemY, LIST_W-6, ITEM_H)) {
                    selectedIdx  = i;
                    // A new selection starts at the top of the detail panel, and its result is
                    // fetched again at once rather than waiting for the next refresh.
                    detailScroll = 0;
                    // Fetch result for this task
                    loadResult(tasks.get(i).id());
                    return true;
                }
                itemY += ITEM_H + 2;
            }
        }

        // "Открыть в IDE" button
        if (selectedIdx >= 0) {
            // Uses the box cached by the last renderDetail call.
            if (inBox(x, y, _openBtnX, _openBtnY, _openBtnW, _openBtnH)) {
                openInIDE(tasks.get(selectedIdx)); return true;
            }
        }

        // Unhandled clicks go to the superclass.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // The pointer's x decides which pane scrolls.
        if ((int)mx < LIST_W) {
            int max = Math.max(0, tasks.size() * (ITEM_H+2) - listH());
            // Each wheel step moves 14 pixels; a positive dy scrolls toward the top.
            listScroll = Math.max(0, Math.min(listScroll - (int)(dy * 14), max));
        } else {
            detailScroll = Math.max(0, detailScroll - (int)(dy * 14));
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape closes the screen through method_25419, as the close box does.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        if (key == GLFW.GLFW_KEY_F8) {
            // F8 opens the IDE without a task context.
            class_310.method_1551().method_1507(new IDEScreen()); return true;
        }
        // Up stops at the first task; moving the selection also refetches the result for it.
        if (key == GLFW.GLFW_KEY_UP && selectedIdx > 0) {
            selectedIdx--; loadResult(tasks.get(selectedIdx).id()); return true;
        }
        // With no selection, Down selects index 0, since -1 is below size-1 whenever the list is
        // non-empty.
        if (key == GLFW.GLFW_KEY_DOWN && selectedIdx < tasks.size()-1) {
            selectedIdx++; loadResult(tasks.get(selectedIdx).id()); return true;
        }
        // Enter acts like the open button for the current selection.
        if (key == GLFW.GLFW_KEY_ENTER && selectedIdx >= 0) {
            openInIDE(tasks.get(selectedIdx)); return true;
        }
        return super.method_25404(key, scan, mods);
    }

    // Does not pause the game
    @Override public boolean method_25421() { return false; }

    // ── Open in IDE ───────────────────────────────────────────────────────────

    private void openInIDE(TaskMeta task) {
        // The IDE needs the resolved host and port for TaskContext, so opening waits until
        // loadServerAddr has finished.
        if (!serverAddrLoaded) {
            showNotice("§e⏳ Подключение к серверу...");
            return;
        }
        // Fetch the full task (starterCode, stdinData, testCases) in the background
        Thread.ofVirtual().start(() -> {
            // Any failure (network, JSON shape, file write) is logged and shown as a red notice on
            // the client thread.
            try {
                // 1. Get full task data
                JsonObject full = fetchJson(apiBase() + "/api/task/get?id=" + enc(task.id()));

                // Missing starterCode or stdinData become empty strings.
                String starterCode = full.has("starterCode") ? full.get("starterCode").getAsString() : "";
                String stdinData   = full.has("stdinData")   ? full.get("stdinData").getAsString()   : "";
                List<TaskContext.TestCase> testCases = new ArrayList<>();
                if (full.has("testCases")) {
                    for (JsonElement el : full.getAsJsonArray("testCases")) {
                        JsonObject tc = el.getAsJsonObject();
                        // Missing or null test-case fields become empty strings through getString.
                        testCases.add(new TaskContext.TestCase(
                                getString(tc,"label"), getString(tc,"stdin"), getString(tc,"expected"),
                                getString(tc,"matchMode"), getString(tc,"tolerance")));
                    }
                }

                // 2. Write task file to projects/ dir
                Path projDir  = FileManager.getProjectsDir();
                // Named after the sanitized task id, so the same task reopens the same file.
                Path taskFile = projDir.resolve("task_" + sanitize(task.id()) + ".py");

                // Builds a Python comment header between two separator lines; the description's
                // newlines are prefixed with "# " so every line stays a comment, and the test
                // count appears only for more than one case.
                String header = "# \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n"
                        + "# Задание: " + task.title() + "\n"
                        + "# " + task.description().replace("\n", "\n# ") + "\n"
                        + (task.allowApi() ? "" : "# 🔒 MinecraftAPI отключён\n")
                        + (testCases.size() > 1 ? "# 📝 " + testCases.size() + " тест-кейса(ов)\n" : "")
                        + "# \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n";
                // A blank starterCode is replaced by a placeholder comment.
                String content = header + (starterCode.isBlank()
                        ? "# Напиши свой код здесь\n" : starterCode);
                // The header and starter code are written only on the first open; a file that
                // already exists keeps the student's earlier code.
                if (!Files.exists(taskFile)) Files.writeString(taskFile, content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

                // 3. Build TaskContext with server addr
                TaskContext ctx = new TaskContext(
                        task.id(), task.title(), playerName,
                        task.allowApi(), serverHost, serverPort,
                        stdinData, testCases.isEmpty() ? null : testCases);
                // The context is published statically before the IDE is created, so the new
                // IDEScreen can read it.
                ctx.setTaskFilePath(taskFile);
                TaskContext.set(ctx);

                // 4. Open IDE on main thread
                TaskContext.pendingOpenFile = taskFile;
                // Screens change only on the client thread, so the open is queued there.
                class_310.method_1551().execute(() ->
                        class_310.method_1551().method_1507(new IDEScreen()));

            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                CraftVisualCodePy.LOGGER.error("[LanroTor] openInIDE failed: {}", e.getMessage());
                class_310.method_1551()
                        .execute(() -> showNotice("§cОшибка: " + e.getMessage()));
            }
        });
    }

    // ── Data fetching ─────────────────────────────────────────────────────────

    /** Returns the best API base URL: server-returned addr if loaded, else derived from connection. */
    private String apiBase() {
        // A resolved "localhost" (when the derived host was loopback) is not used; the
        // connection-derived base from ServerAddressHelper is used instead.
        if (serverAddrLoaded && !serverHost.equals("localhost")) {
            return "http://" + serverHost + ":" + serverPort;
        }
        return ServerAddressHelper.apiBase();
    }

    /**
     * Always ends with serverAddrLoaded set to true, either with the server's answer or with the
     * derived host and the default port.
     */
    private void loadServerAddr() {
        // Derive a default from the current connection, then try to fetch the
        // authoritative addr from the server's HTTP API in the background.
        Thread.ofVirtual().start(() -> {
            String initialBase = ServerAddressHelper.apiBase();
            // Strips the scheme so the host can be split from the port.
            String hostPort = initialBase.replace("http://","").replace("https://","");
            int colonIdx = hostPort.lastIndexOf(':');
            // Cuts at the last colon; with no colon, or one at index 0, the whole remainder is
            // taken as the host.
            String derivedHost = colonIdx > 0 ? hostPort.substring(0, colonIdx) : hostPort;

            CraftVisualCodePy.LOGGER.info("[LanroTor] loadServerAddr: trying {} (derivedHost={})", initialBase, derivedHost);
            try {
                // The lookup goes to the connection-derived base, since no server address is known
                // yet.
                JsonObject reply = fetchJson(initialBase + "/api/task/serveraddr");
                String host = reply.has("host") ? reply.get("host").getAsString() : "localhost";
                // Missing fields fall back to localhost and 25575, and a localhost answer is then
                // replaced by the derived host below.
                int    port = reply.has("port") ? reply.get("port").getAsInt() : 25575;
                // If server returns a loopback address, use the derived host instead
                String finalHost = (host.equals("localhost") || host.equals("127.0.0.1")) ? derivedHost : host;
                // Logs only when the loopback answer was replaced.
                if (!finalHost.equals(host)) {
                    CraftVisualCodePy.LOGGER.info("[LanroTor] Server returned localhost, overriding with derivedHost: {}", finalHost);
                }
                // The fields are assigned on the client thread, where rendering and apiBase read
                // them.
                class_310.method_1551().execute(() -> {
                    serverHost       = finalHost;
                    serverPort       = port;
                    serverAddrLoaded = true;
                    CraftVisualCodePy.LOGGER.info("[LanroTor] Task server addr resolved: {}:{}", serverHost, serverPort);
                });
            } catch (Exception e) {
                // Server API not reachable — fall back to the derived host
                CraftVisualCodePy.LOGGER.warn("[LanroTor] loadServerAddr failed ({}): {}", initialBase, e.getMessage());
                // On failure the derived host is used with the default port.
                class_310.method_1551().execute(() -> {
                    serverHost       = derivedHost;
                    serverPort       = 25575;
                    serverAddrLoaded = true;
                });
            }
        });
    }

    /**
     * Runs at init, every five seconds from rendering, and on the refresh button; each run costs
     * one list request plus one result request per task.
     */
    private void refreshTasks() {
        loading = true;
        lastRefresh = System.currentTimeMillis();
        Thread.ofVirtual().start(() -> {
            try {
                // If apiBase changes between calls, requests already started keep the base they
                // were built with.
                JsonObject reply = fetchJson(apiBase() + "/api/task/list");
                List<TaskMeta> loaded = new ArrayList<>();
                if (reply.has("tasks")) {
                    for (JsonElement el : reply.getAsJsonArray("tasks")) {
                        JsonObject t = el.getAsJsonObject();
                        // allowApi is true only when the server sends a true allowMinecraftAPI
                        // flag; missing means false.
                        loaded.add(new TaskMeta(
                            getString(t,"id"), getString(t,"title"), getString(t,"description"),
                            getString(t,"createdBy"),
                            t.has("allowMinecraftAPI") && t.get("allowMinecraftAPI").getAsBoolean()
                        ));
                    }
                }
                // The task list is replaced on the client thread because rendering iterates it
                // there. A selection past the end of a shorter list is dropped. Results are then
                // fetched for every task in the new list.
                class_310.method_1551().execute(() -> {
                    tasks.clear(); tasks.addAll(loaded); loading = false;
                    // A selection that is still in range keeps its index even if a different task
                    // now sits there.
                    if (selectedIdx >= tasks.size()) selectedIdx = -1;
                    // Load result for each task
                    for (TaskMeta tm : tasks) loadResult(tm.id());
                });
            } catch (Exception e) {
                CraftVisualCodePy.LOGGER.warn("[LanroTor] refreshTasks failed: {}", e.getMessage());
                // A failed refresh keeps the previous list and only clears the spinner.
                class_310.method_1551().execute(() -> loading = false);
            }
        });
    }

    /**
     * Each call runs independently; when replies for the same task overlap, whichever lands last
     * wins in results.
     */
    private void loadResult(String taskId) {
        Thread.ofVirtual().start(() -> {
            try {
                JsonObject reply = fetchJson(apiBase()
                        + "/api/task/result?taskId=" + enc(taskId) + "&player=" + enc(playerName));
                // Anything but an explicit true submitted flag gives an empty, unsubmitted result.
                boolean submitted = reply.has("submitted") && reply.get("submitted").getAsBoolean();
                SubmissionResult res;
                if (submitted) {
                    // A missing testResults gives null, which the render code treats as a
                    // single-test result.
                    JsonArray tr = reply.has("testResults")
                            ? reply.getAsJsonArray("testResults") : null;
                    res = new SubmissionResult(
                        true,
                        reply.has("passed")    && reply.get("passed").getAsBoolean(),
                        getString(reply,"output"),
                        getString(reply,"expected"),
                        reply.has("submittedAt") ? reply.get("submittedAt").getAsLong() : 0L,
                        tr
                    );
                } else {
                    // Stored too, so the detail panel can show "not submitted" instead of waiting.
                    res = new SubmissionResult(false, false, "", "", 0L, null);
                }
                // Failures are dropped silently, leaving the previous entry, if any, in place.
                class_310.method_1551().execute(() -> results.put(taskId, res));
            } catch (Exception ignored) {}
        });
    }

    private static final Gson GSON = new Gson();
    
    /**
     * Creates a new HttpClient per call and parses the body whatever the status code; a body that
     * is not a JSON object makes Gson throw, which callers catch.
     */
    private JsonObject fetchJson(String url) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        return GSON.fromJson(resp.body(), JsonObject.class);
    }
    // ── Drawing helpers ───────────────────────────────────────────────────────

    private int drawWrapped(class_332 g, String text, int x, int y, int maxW, int color) {
        // Returns the starting y unchanged for null or blank text, so nothing is drawn and no
        // space is taken.
        if (text == null || text.isBlank()) return y;
        // Split on newlines first, then word-wrap each paragraph
        for (String paragraph : text.split("\n", -1)) {
            // The -1 split keeps empty paragraphs; each blank one adds a 5-pixel gap instead of a
            // 10-pixel line.
            if (paragraph.isBlank()) { y += 5; continue; }
            String[] words = paragraph.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                // A candidate line is built word by word and measured in pixels, not characters.
                String test = line.isEmpty() ? word : line + " " + word;
                // A word that overflows starts a new line; a single word wider than maxW still
                // goes on its own line, because the check requires a non-empty line.
                if (field_22793.method_1727(test) > maxW && !line.isEmpty()) {
                    g.method_51433(field_22793, line.toString(), x, y, color, false); y += 10;
                    line = new StringBuilder(word);
                } else { line = new StringBuilder(test); }
            }
            // Flushes the last partial line of each paragraph.
            if (!line.isEmpty()) { g.method_51433(field_22793, line.toString(), x, y, color, false); y += 10; }
        }
        return y;
    }

    /**
     * Null becomes empty; newlines become " ↵ " before measuring, so the cap counts them.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        s = s.replace("\n", " ↵ ");
        // The cap includes the ellipsis: a 30-character title with max 22 yields 21 characters
        // plus "…".
        return s.length() > max ? s.substring(0, max-1) + "…" : s;
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // Inclusive on all edges, so a box reaches one pixel past x+w-1 and y+h-1.
        return mx >= x && mx <= x+w && my >= y && my <= y+h;
    }

    private static void border(class_332 g, int x, int y, int w, int h, int c) {
        // Draws four one-pixel strips inside the rectangle's bounds.
        g.method_25294(x, y, x+w, y+1, c); g.method_25294(x, y+h-1, x+w, y+h, c);
        g.method_25294(x, y, x+1, y+h, c); g.method_25294(x+w-1, y, x+w, y+h, c);
    }

    private static String getString(JsonObject o, String k) {
        // Missing keys and JSON nulls both become empty strings.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Encodes as UTF-8 form data, so spaces become '+'.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String sanitize(String id) {
        // Replaces every character outside letters, digits, underscore and hyphen with '_', then
        // keeps at most 32 characters.
        return id.replaceAll("[^a-zA-Z0-9_-]","_").substring(0, Math.min(id.length(), 32));
    }
}
