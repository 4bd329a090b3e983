/*
 * Tests the client entry point by driving the shared test client through its keyboard and mouse
 * handlers and checking which screen is open afterwards. Each test first calls inWorld, which
 * takes the client from TestServer, sets an 854x480 window at GUI scale 2 and clears any open
 * screen; the static mc field then serves the key, click, shown and ticksUntil helpers. The tests
 * cover the function-key hotkeys, the six pause-screen buttons, the guide chat marker sent through
 * the HTTP API, the menu blur option written to options.txt, and the mini terminal HUD together
 * with terminal shutdown on client stop.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lanrotor.guide.GuideBuilderScreen;
import lanrotor.guide.GuideScreen;
import lanrotor.guide.GuideViewerScreen;
import lanrotor.guide.StudentPortfolioScreen;
import lanrotor.ide.IDEScreen;
import lanrotor.ide.TerminalManager;
import lanrotor.ide.terminal.MiniTerminalHud;
import lanrotor.ide.terminal.MiniTerminalScreen;
import lanrotor.task.StudentTaskScreen;
import lanrotor.task.TeacherTaskScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_433;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client entry point (C1–C4, C7, C14) as the client launcher loads it, on the stand-in client. */
class ClientEntryTest {
    /**
     * Maps each GLFW key to the screen it must open; the LinkedHashMap keeps insertion order, so
     * keys are always tried F8, F7, F6, F9, F10, F4.
     */
    private static final Map<Integer, Class<?>> HOTKEYS = new LinkedHashMap<>();
    static {
        HOTKEYS.put(GLFW.GLFW_KEY_F8, IDEScreen.class);
        HOTKEYS.put(GLFW.GLFW_KEY_F7, GuideScreen.class);
        HOTKEYS.put(GLFW.GLFW_KEY_F6, StudentPortfolioScreen.class);
        HOTKEYS.put(GLFW.GLFW_KEY_F9, GuideBuilderScreen.class);
        HOTKEYS.put(GLFW.GLFW_KEY_F10, StudentTaskScreen.class);
        HOTKEYS.put(GLFW.GLFW_KEY_F4, TeacherTaskScreen.class);
    }
    /**
     * Set by inWorld, which each test calls first, so every helper below acts on the same client.
     */
    private static class_310 mc;

    /**
     * Scale 2 matters because click doubles its GUI coordinates into window pixels; closing the
     * screen keeps one test's leftover screen out of the next.
     */
    private static class_310 inWorld() {
        mc = TestServer.client();
        mc.resize(854, 480, 2);
        mc.method_1507(null);
        return mc;
    }
    /**
     * Sends a press and then a release, so no key is left held for later input.
     */
    private static void key(int k) { mc.field_1774.onKey(k, GLFW.GLFW_PRESS, 0); mc.field_1774.onKey(k, GLFW.GLFW_RELEASE, 0); }
    /** A left click at GUI coordinates (the window's scale is 2). */
    private static void click(int x, int y) {
        // GUI coordinates are doubled for the mouse handler, so click(10, 20) moves the cursor to
        // (20, 40).
        mc.field_1729.onMove(x * 2, y * 2);
        mc.field_1729.method_1601(1L, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        mc.field_1729.method_1601(1L, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }
    /**
     * Renders a fresh frame on each call, so the answer reflects the client's current state.
     */
    private static boolean shown(String s) { return mc.render().texts.stream().anyMatch(t -> t.text().contains(s)); }
    /**
     * Ticks the client before each check of the condition and returns TestServer.await's result,
     * which the tests assert to be true.
     */
    private static boolean ticksUntil(java.util.function.BooleanSupplier c) { return TestServer.await(() -> { mc.tick(); return c.getAsBoolean(); }); }

    /**
     * Each hotkey is tested from a closed screen with one tick, then the server restart leaves no
     * world (field_1687 is null) and pressing all the keys must open nothing.
     */
    @Test void eachHotkeyOpensItsScreenOnlyInAWorld() {
        inWorld();
        HOTKEYS.forEach((k, screen) -> {
            mc.method_1507(null);
            key(k);
            mc.tick();
            assertInstanceOf(screen, mc.field_1755, "key " + k);
        });
        mc.method_1507(null);
        TestServer.restart();
        assertNull(mc.field_1687);
        HOTKEYS.keySet().forEach(ClientEntryTest::key);
        mc.tick();
        assertNull(mc.field_1755);
    }

    @Test void thePauseScreenGetsSixIconButtonsWithTooltipsThatOpenTheirScreens() {
        inWorld();
        key(GLFW.GLFW_KEY_ESCAPE);
        List<class_339> buttons = List.copyOf(Screens.getButtons(mc.field_1755));
        assertEquals(6, buttons.size());
        // Hovers 5 GUI pixels inside the second button so its tooltip for the IDE is drawn.
        mc.field_1729.onMove((buttons.get(1).method_46426() + 5) * 2, (buttons.get(1).method_46427() + 5) * 2);
        assertTrue(shown("Code IDE") && shown("Write and run Python scripts (F8)"));
        // Lists the screens in pause-button order, which differs from the HOTKEYS order: the guide
        // comes first and the IDE second.
        List<Class<?>> screens = List.of(GuideScreen.class, IDEScreen.class, GuideBuilderScreen.class,
                StudentPortfolioScreen.class, StudentTaskScreen.class, TeacherTaskScreen.class);
        for (int i = 0; i < 6; i++) {
            // The pause screen is reopened for each button because the previous click replaced it.
            mc.method_1507(null);
            key(GLFW.GLFW_KEY_ESCAPE);
            assertInstanceOf(class_433.class, mc.field_1755);
            class_339 b = Screens.getButtons(mc.field_1755).get(i);
            click(b.method_46426() + 10, b.method_46427() + 10);
            assertInstanceOf(screens.get(i), mc.field_1755);
        }
    }

    @Test void theGuideMarkerIsHiddenAndOpensTheGuideAnEmptyOneStaysVisible() {
        inWorld();
        // A guide opened for Player through the API must show in GuideViewerScreen, and its marker
        // line must not reach the chat output.
        api("/api/guide/save", "{\"id\":\"entry-guide\",\"title\":\"Entry guide\",\"pages\":[{\"elements\":[{\"type\":\"TEXT\",\"text\":\"sent to the class\"}]}]}");
        api("/api/guide/open", "{\"player\":\"Player\",\"guideId\":\"entry-guide\"}");
        assertTrue(ticksUntil(() -> mc.field_1755 instanceof GuideViewerScreen && shown("sent to the class")));
        assertFalse(TestServer.OUT.contains("[Player] [LANROTOR_OPEN_GUIDE:entry-guide]"));
        mc.method_1507(null);
        // A marker with an empty guide id stays visible as ordinary chat and opens no screen.
        api("/api/sendChat", "{\"message\":\"[LANROTOR_OPEN_GUIDE:]\",\"player\":\"Player\"}");
        assertTrue(ticksUntil(() -> TestServer.OUT.contains("[Player] [LANROTOR_OPEN_GUIDE:]")));
        assertTrue(shown("[LANROTOR_OPEN_GUIDE:]"));
        assertNull(mc.field_1755);
    }

    /**
     * The first tick sets blur to 0 and writes options.txt with that single line; after setting 7,
     * a later tick must leave it at 7.
     */
    @Test void blurIsTurnedOffOnTheFirstTickOnlyAndTheOptionsAreSaved() throws Exception {
        inWorld().tick();
        assertEquals(0, mc.field_1690.method_57702().method_41753());
        assertEquals(List.of("menuBackgroundBlurriness:0"), Files.readAllLines(TestServer.GAME_DIR.resolve("options.txt")));
        mc.field_1690.method_57702().method_41748(7);
        mc.tick();
        assertEquals(7, mc.field_1690.method_57702().method_41753());
        // Restores 0 so other tests start from the value the first tick set.
        mc.field_1690.method_57702().method_41748(0);
    }

    @Test void theHudIconAndLeftAltOpenTheMiniTerminalAndStoppingShutsTheTerminalDown() {
        inWorld();
        MiniTerminalHud hud = MiniTerminalHud.get();
        hud.setVisible(true);
        try {
            // The click below aims at the icon drawn by this render.
            mc.render();
            click(hud.getIconX() + 3, hud.getIconY() + 3);
            assertInstanceOf(MiniTerminalScreen.class, mc.field_1755);
            mc.method_1507(null);
            // Holding left Alt opens the mini terminal on the next tick; the release keeps Alt
            // from staying held.
            mc.field_1774.onKey(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_PRESS, 0);
            mc.tick();
            assertInstanceOf(MiniTerminalScreen.class, mc.field_1755);
            mc.field_1774.onKey(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_RELEASE, 0);
            mc.method_1507(null);
            hud.setVisible(false);
            // Once the HUD is hidden, clicking where the icon was opens nothing.
            click(hud.getIconX() + 3, hud.getIconY() + 3);
            assertNull(mc.field_1755);
        } finally {
            // Hides the HUD even if an assertion fails, so it does not stay visible for other
            // tests.
            hud.setVisible(false);
        }
        TerminalManager terminal = TerminalManager.get();
        assertTrue(terminal.isRunning());
        // The stopping event stops the terminal, and TerminalManager.get() then hands out a new
        // instance.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        assertFalse(terminal.isRunning());
        assertNotSame(terminal, TerminalManager.get());
    }
}
