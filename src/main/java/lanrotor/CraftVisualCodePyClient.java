/*
 * Client entry point that connects keyboard input, chat traffic, per-tick work and pause-screen
 * widgets to the mod's screens. Key bindings are stored in static fields and polled in the
 * END_CLIENT_TICK handler, which also runs the guide-open queue and the portfolio tick, and hands
 * a queued TaskContext.pendingOpenFile to the IDE screen once it is showing. Incoming chat and
 * game messages are checked by handleGuideMarker, which passes guide ids to GuideOpenHandler and
 * suppresses the matching messages. A screen init hook adds a row of IconButton widgets to
 * class_433 screens.
 */
package lanrotor;

import lanrotor.client.GuideOpenHandler;
import lanrotor.guide.GuideBuilderScreen;
import lanrotor.guide.GuideScreen;
import lanrotor.guide.StudentPortfolioScreen;
import lanrotor.ide.IDEScreen;
import lanrotor.ide.TerminalManager;
import lanrotor.ide.terminal.MiniTerminalKeyHandler;
import lanrotor.task.StudentTaskScreen;
import lanrotor.task.TaskContext;
import lanrotor.task.TeacherTaskScreen;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_433;
import net.minecraft.class_6382;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side entry point — key bindings, screen buttons and chat marker handling.
 *
 * Hotkeys:
 *   F8  → Code IDE              (key.lanrotor.open_ide)
 *   F7  → Guide Viewer          (key.lanrotor.open_guide)
 *   F6  → Student Portfolio     (key.lanrotor.open_portfolio)
 *   F9  → Guide Builder/Teacher (key.lanrotor.open_builder)
 *   F10 → Student Tasks         (key.lanrotor.student_tasks)
 *   F4  → Teacher Tasks         (key.lanrotor.teacher_tasks)
 *
 * Icon buttons (bottom-left of the pause screen):
 *   Guide Viewer, Code IDE, Guide Builder, Student Portfolio,
 *   Student Tasks, Teacher Tasks
 *
 * Chat marker handler:
 *   "[LANROTOR_OPEN_GUIDE:<id>]" in any incoming message → hides the
 *   message and schedules the guide to be opened.
 */
@Environment(EnvType.CLIENT)
public class CraftVisualCodePyClient implements ClientModInitializer {

    /**
     * The tick handler reads these keys, so they must be assigned here before the first tick runs.
     */
    public static class_304 openIDEKey;
    public static class_304 openGuideKey;
    public static class_304 openPortfolioKey;
    public static class_304 openBuilderKey;
    public static class_304 openStudentTasksKey;
    public static class_304 openTeacherTasksKey;

    /**
     * Only the prefix is stored; handleGuideMarker checks the closing "]" separately and treats
     * the text between the two as the guide id.
     */
    private static final String GUIDE_MARKER = "[LANROTOR_OPEN_GUIDE:";
    /**
     * This flag is static and is never reset, so the blur change happens at most once per client
     * process.
     */
    private static boolean blurFixApplied = false;

    @Override
    public void onInitializeClient() {

        // ── Key bindings ──────────────────────────────────────────────────────
        openIDEKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.open_ide",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F8,
                "category.lanrotor"));

        openGuideKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.open_guide",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F7,
                "category.lanrotor"));

        openPortfolioKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.open_portfolio",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                "category.lanrotor"));

        openBuilderKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.open_builder",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F9,
                "category.lanrotor"));

        openStudentTasksKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.student_tasks",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F10,
                "category.lanrotor"));

        openTeacherTasksKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.lanrotor.teacher_tasks",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F4,
                "category.lanrotor"));

        // Mini editor-terminal
        MiniTerminalKeyHandler.register();

        // ── Guide-open marker interceptor ─────────────────────────────────────
        // Fires for EVERY incoming chat/game message.
        // Returns false (= block the message from the chat HUD) when marker found.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> !handleGuideMarker(message));
        // Player chat goes through the same check as game messages, so a marker sent as an
        // ordinary chat line also opens a guide and stays hidden.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, timestamp) -> !handleGuideMarker(message));

        // ── Tick: hotkeys + pending file open + guide-open queue ─────────────
        ClientTickEvents.END_CLIENT_TICK.register(client -> {

            // Remove the blur behind menus — runs once, on the first client tick.
            if (!blurFixApplied) {
                // The flag is set before the call, so BlurFix is not retried on later ticks even
                // if it returns early because the options are not ready yet.
                blurFixApplied = true;
                BlurFix.disableMenuBackgroundBlur();
            }

            // Guide-open queue
            GuideOpenHandler.onClientTick(client);

            // Portfolio tick — runs regardless of the active screen
            StudentPortfolioScreen.tickAll(client);

            // Pending file open, once the IDE screen is showing
            if (TaskContext.pendingOpenFile != null) {
                // The path stays queued across ticks until an IDEScreen is the current screen; any
                // other screen leaves it untouched.
                if (client.field_1755 instanceof IDEScreen ide) {
                    Path toOpen = TaskContext.pendingOpenFile;
                    // The field is cleared before opening, so the file is handed over once even if
                    // opening it leads back into this tick handler.
                    TaskContext.pendingOpenFile = null;
                    IDEScreen.openFileFromExternal(ide, toOpen);
                }
            }

            // F8 → Code IDE
            while (openIDEKey.method_1436()) {
                // The while loop drains every press queued since the last tick. Screens open only
                // when client.field_1687 is non-null, and presses made without it are consumed and
                // dropped. The other five keys follow the same pattern.
                if (client.field_1687 != null) client.method_1507(new IDEScreen());
            }
            // F7 → Guide Viewer
            while (openGuideKey.method_1436()) {
                if (client.field_1687 != null) client.method_1507(new GuideScreen());
            }
            // F6 → Student Portfolio
            while (openPortfolioKey.method_1436()) {
                if (client.field_1687 != null) client.method_1507(new StudentPortfolioScreen());
            }
            // F9 → Guide Builder (teachers primarily)
            while (openBuilderKey.method_1436()) {
                if (client.field_1687 != null) client.method_1507(new GuideBuilderScreen());
            }
            // F10 → Student Tasks
            while (openStudentTasksKey.method_1436()) {
                if (client.field_1687 != null) client.method_1507(new StudentTaskScreen());
            }
            // F4 → Teacher Task Catalog
            while (openTeacherTasksKey.method_1436()) {
                if (client.field_1687 != null) client.method_1507(new TeacherTaskScreen());
            }
        });

        // ── Icon buttons on the pause screen ─────────────────────────────────
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            // Only class_433 screens get the buttons. AFTER_INIT fires again whenever that screen
            // is re-initialised, and it then receives a fresh set.
            if (!(screen instanceof class_433)) return;

            final int BTN    = 20;
            final int GAP    = 3;
            final int MARG   = 6;
            final int bx     = MARG;
            // The buttons sit in one row along the bottom-left corner. With sh = 240, by = 240 -
            // 20 - 6 = 214, so each 20-pixel button ends 6 pixels above the bottom edge.
            final int by     = sh - BTN - MARG;

            // Unlike the other five buttons, this action does not check client.field_1687 before
            // opening GuideScreen.
            IconButton guideBtn = new IconButton(bx, by, BTN,
                new class_1799(class_1802.field_8361),
                class_2561.method_43471("lanrotor.guide.tooltip.title"),
                class_2561.method_43471("lanrotor.guide.tooltip.desc"),
                () -> client.method_1507(new GuideScreen()));

            // Each button is offset by BTN + GAP = 23 pixels, so the six buttons start at x = 6,
            // 29, 52, 75, 98 and 121.
            IconButton ideBtn = new IconButton(bx + BTN + GAP, by, BTN,
                new class_1799(class_1802.field_8674),
                class_2561.method_43471("lanrotor.ide.tooltip.title"),
                class_2561.method_43471("lanrotor.ide.tooltip.desc"),
                () -> { if (client.field_1687 != null) client.method_1507(new IDEScreen()); });

            // From here on the titles and descriptions are literal text rather than translation
            // keys, so they appear the same whatever language is selected.
            IconButton builderBtn = new IconButton(bx + 2 * (BTN + GAP), by, BTN,
                new class_1799(class_1802.field_16312),
                class_2561.method_43470("Guide Builder"),
                class_2561.method_43470("For Teachers — Create guides (F9)"),
                () -> { if (client.field_1687 != null) client.method_1507(new GuideBuilderScreen()); });

            IconButton portfolioBtn = new IconButton(bx + 3 * (BTN + GAP), by, BTN,
                new class_1799(class_1802.field_8657),
                class_2561.method_43470("My Portfolio"),
                class_2561.method_43470("Student — View your guides (F6)"),
                () -> { if (client.field_1687 != null) client.method_1507(new StudentPortfolioScreen()); });

            // Student tasks button (F10)
            IconButton studentTaskBtn = new IconButton(bx + 4 * (BTN + GAP), by, BTN,
                new class_1799(class_1802.field_8407),
                class_2561.method_43470("Мои задания"),
                class_2561.method_43470("Ученик — список заданий (F10)"),
                () -> { if (client.field_1687 != null) client.method_1507(new StudentTaskScreen()); });

            // Teacher tasks button (F4)
            IconButton teacherTaskBtn = new IconButton(bx + 5 * (BTN + GAP), by, BTN,
                new class_1799(class_1802.field_8866),
                class_2561.method_43470("Задания (учитель)"),
                class_2561.method_43470("Создавать и проверять задания (F4)"),
                () -> { if (client.field_1687 != null) client.method_1507(new TeacherTaskScreen()); });

            // The buttons are appended in left-to-right order, which is also the order in which
            // they receive focus.
            Screens.getButtons(screen).add(guideBtn);
            Screens.getButtons(screen).add(ideBtn);
            Screens.getButtons(screen).add(builderBtn);
            Screens.getButtons(screen).add(portfolioBtn);
            Screens.getButtons(screen).add(studentTaskBtn);
            Screens.getButtons(screen).add(teacherTaskBtn);
        });

        CraftVisualCodePy.LOGGER.info("[LanroTor] Client ready — F8 IDE | F7 Guide | F6 Portfolio | F9 Builder | F10 StudentTasks | F4 TeacherTasks | guide-open handler active");

        // ── Shut down terminals on client shutdown ────────────────────────────
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> TerminalManager.shutdown());
    }

    // ── Guide-open marker parsing ─────────────────────────────────────────────

    /**
     * Strips § colour/format codes, then checks for [LANROTOR_OPEN_GUIDE:...].
     *
     * @return true if the marker was found and will be intercepted (= message blocked).
     */
    private static boolean handleGuideMarker(class_2561 message) {
        // A null message returns false, so the message is allowed through unchanged.
        if (message == null) return false;
        // Strip § formatting codes before matching
        String clean = message.getString().replaceAll("§.", "").trim();
        // The marker must make up the whole message after stripping and trimming.
        // "§a[LANROTOR_OPEN_GUIDE: intro ]" becomes "[LANROTOR_OPEN_GUIDE: intro ]" and matches,
        // while "hi [LANROTOR_OPEN_GUIDE:intro]" fails startsWith and is shown normally.
        if (clean.startsWith(GUIDE_MARKER) && clean.endsWith("]")) {
            // The id is taken from after the prefix up to, but not including, the final "]", then
            // trimmed. In the example above it yields "intro".
            String guideId = clean.substring(GUIDE_MARKER.length(), clean.length() - 1).trim();
            // An empty or blank id, as in "[LANROTOR_OPEN_GUIDE:]", leaves the message visible
            // and schedules nothing.
            if (!guideId.isEmpty()) {
                CraftVisualCodePy.LOGGER.info("[LanroTor] Guide open marker: {}", guideId);
                GuideOpenHandler.scheduleOpen(guideId);
                return true;   // block from chat HUD
            }
        }
        return false;
    }

    // ── Square icon button with tooltip ───────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class IconButton extends class_339 {
        /**
         * These fields are set once in the constructor; the same stack and texts are used every
         * time the button is drawn.
         */
        private final class_1799  itemStack;
        private final class_2561  tooltipTitle;
        private final class_2561  tooltipDesc;
        private final Runnable   action;

        /**
         * The colours are ARGB. Backgrounds use 0xCC alpha, so the button and tooltip fills are
         * translucent, while the borders and text use 0xFF and are opaque.
         */
        private static final int C_BG        = 0xCC1E1E2E;
        private static final int C_BG_HOV    = 0xCC313244;
        private static final int C_BORDER    = 0xFF45475A;
        private static final int C_BDR_HOV   = 0xFF89B4FA;
        private static final int C_TT_BG     = 0xEE11111B;
        private static final int C_TT_BDR    = 0xFF45475A;
        private static final int C_TITLE     = 0xFFCDD6F4;
        private static final int C_DESC      = 0xFF6C7086;

        public IconButton(int x, int y, int size,
                          class_1799 stack, class_2561 title, class_2561 desc, Runnable action) {
            // The title is also passed as the widget's message, so default narration reads the
            // tooltip title.
            super(x, y, size, size, title);
            this.itemStack   = stack;
            this.tooltipTitle = title;
            this.tooltipDesc  = desc;
            this.action       = action;
        }

        @Override
        public void method_48579(class_332 g, int mx, int my, float delta) {
            // The hover state is read once per frame, and that single value picks the fill colour,
            // the border colour and whether the tooltip is drawn.
            boolean hov = method_49606();
            g.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759,
                   hov ? C_BG_HOV : C_BG);
            border(g, method_46426(), method_46427(), field_22758, field_22759, hov ? C_BDR_HOV : C_BORDER);
            // The item is centred on the assumption that its icon is 16 pixels. With the 20-pixel
            // size used here, the offset is (20 - 16) / 2 = 2 on each axis.
            int ix = method_46426() + (field_22758  - 16) / 2;
            int iy = method_46427() + (field_22759 - 16) / 2;
            g.method_51427(itemStack, ix, iy);
            // The tooltip is drawn inside this button's own render call, so widgets drawn later in
            // the same frame can cover it.
            if (hov) renderTooltip(g, mx, my);
        }

        private void renderTooltip(class_332 g, int mx, int my) {
            class_310 mc   = class_310.method_1551();
            class_327 font = mc.field_1772;
            String title = tooltipTitle.getString();
            String desc  = tooltipDesc.getString();
            int tw = Math.max(font.method_1727(title), font.method_1727(desc)) + 2;
            int th = desc.isEmpty() ? 9 : 20;
            int tx = mx + 8;
            int ty = my - th - 8;
            // The tooltip flips to the left of the cursor when it would overflow the right edge.
            // With mx = 300, tw = 100 and a width of 400, 308 + 108 = 416 > 400, so tx becomes 300
            // - 112 = 188.
            if (tx + tw + 8 > mc.method_22683().method_4486()) tx = mx - tw - 12;
            // The tooltip moves below the cursor when it would run off the top. With my = 20 and
            // th = 20, ty = -8 < 2, so ty becomes 34.
            if (ty < 2) ty = my + 14;
            // The background extends 4 pixels past the text on every side, and the border call
            // uses the same rectangle, so the outline sits on the padding's outer edge.
            g.method_25294(tx - 4, ty - 4, tx + tw + 4, ty + th + 4, C_TT_BG);
            border(g, tx - 4, ty - 4, tw + 8, th + 8, C_TT_BDR);
            g.method_51433(font, title, tx, ty,    C_TITLE, false);
            if (!desc.isEmpty())
                g.method_51433(font, desc, tx, ty + 11, C_DESC, false);
        }

        /**
         * The action runs on each click with no further check; any guard, such as the field_1687
         * test, lives inside the Runnable passed in.
         */
        @Override public void method_25348(double mx, double my) { action.run(); }
        /**
         * This delegates to the widget's default narration, which is built from the message set in
         * the constructor.
         */
        @Override protected void method_47399(class_6382 out) {
            method_37021(out);
        }

        /**
         * The outline is four 1-pixel fills (top, bottom, left and right), all drawn inside the w
         * by h box, so it never extends past x + w or y + h.
         */
        private static void border(class_332 g, int x, int y, int w, int h, int c) {
            g.method_25294(x,       y,       x + w, y + 1,     c);
            g.method_25294(x,       y+h-1,  x + w, y + h,     c);
            g.method_25294(x,       y,       x + 1, y + h,     c);
            g.method_25294(x+w-1,  y,        x + w, y + h,     c);
        }
    }
}
