/*
 * Drives the guide screens by feeding mouse moves, clicks, key presses and typed characters to the
 * client from TestServer, then checks what the last frame drew, what the server's guide API lists
 * and which guide files exist on disk. The helpers find text in the most recent render and click
 * just inside its origin, so each step depends on the screen as the previous input left it. Every
 * test first reassigns the static mc. Where an effect arrives later, TestServer.await polls for
 * it; ticksUntil also ticks the client on each poll so that tick handlers can open screens.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import lanrotor.client.GuideOpenHandler;
import lanrotor.guide.GuideBook;
import lanrotor.guide.GuideBook.ElementType;
import lanrotor.guide.GuideBook.GuideElement;
import lanrotor.guide.GuideBuilderScreen;
import lanrotor.guide.GuideLibraryScreen;
import lanrotor.guide.GuideStorageManager;
import lanrotor.guide.GuideViewerScreen;
import lanrotor.guide.StudentPortfolioScreen;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5218;
import net.minecraft.class_642;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The guide half of the client (C3, C10–C13) on the stand-in client, against the server's guide API. */
class GuideScreensTest {
    private static class_310 mc;
    /**
     * Matches the whole text exactly, unlike shown, and takes the first match in draw order. If
     * nothing matches it throws an AssertionError naming the string, so a failed lookup stops the
     * test at the step that needed it.
     */
    private static class_332.Text find(String s) {
        return mc.render().texts.stream().filter(t -> t.text().equals(s)).findFirst().orElseThrow(() -> new AssertionError("Not on screen: " + s));
    }
    /**
     * Substring match, so a check such as Saved: Loops 101 passes whatever else shares that text
     * line.
     */
    private static boolean shown(String s) { return mc.render().texts.stream().anyMatch(t -> t.text().contains(s)); }
    /**
     * The move has to come first because the press and release of button 0 (on window handle 1)
     * land wherever the pointer is.
     */
    private static void click(int x, int y) {
        mc.field_1729.onMove(x, y);
        mc.field_1729.method_1601(1L, 0, GLFW.GLFW_PRESS, 0);
        mc.field_1729.method_1601(1L, 0, GLFW.GLFW_RELEASE, 0);
    }
    /**
     * Adding 2 to the text's top-left corner puts the click inside the label's box rather than on
     * its edge.
     */
    private static void click(String s) { class_332.Text t = find(s); click(t.x() + 2, t.y() + 2); }
    /** Clicks the builder's text box right of the label s, and types. */
    private static void field(String s, String text) { class_332.Text t = find(s); click(t.x() + 76, t.y()); type(text); }
    /**
     * Press then release with no modifiers, so a key never stays held between steps.
     */
    private static void key(int k) { mc.field_1774.onKey(k, GLFW.GLFW_PRESS, 0); mc.field_1774.onKey(k, GLFW.GLFW_RELEASE, 0); }
    /**
     * Each character goes through onChar, not onKey, so a newline here is not Enter; Enter has to
     * be sent with key.
     */
    private static void type(String s) { s.chars().forEach(c -> mc.field_1774.onChar((char) c, 0)); }
    /** Client ticks, with the guide tick handlers the client entry point registers. */
    private static boolean ticksUntil(BooleanSupplier c) { return TestServer.await(() -> { mc.tick(); return c.getAsBoolean(); }); }
    /**
     * Fetches the full list on every call and returns the first entry whose title matches exactly,
     * or null. Callers poll it through await until a guide appears or disappears.
     */
    private static JsonObject listed(String title) {
        for (JsonElement e : api("/api/guide/list", "").json().getAsJsonArray("guides"))
            if (e.getAsJsonObject().get("title").getAsString().equals(title)) return e.getAsJsonObject();
        return null;
    }
    /**
     * The pages are cleared first so the page count equals the number of texts given. For example,
     * guide("x", "t", "one", "two") yields two pages, each holding a single TEXT element.
     */
    private static GuideBook guide(String id, String title, String... pageTexts) {
        GuideBook g = new GuideBook();
        g.id = id; g.title = title; g.pages.clear();
        for (String t : pageTexts) {
            GuideBook.GuidePage p = new GuideBook.GuidePage();
            GuideElement e = new GuideElement(ElementType.TEXT); e.text = t;
            p.elements.add(e);
            g.pages.add(p);
        }
        return g;
    }
    /**
     * The resize to 854×480 at scale 1 happens before the screen is set, so the layout, and with
     * it the coordinates find returns, are worked out for that size.
     */
    private static void show(class_437 s) { mc.resize(854, 480, 1); mc.method_1507(s); }

    @Test void builderMakesEveryElementSavesPreviewsAndTheApiListsIt() throws Exception {
        mc = TestServer.client();
        // Writes a 4 by 2 PNG whose 8 pixels are all opaque red: i % 4 gives x from 0 to 3 and i /
        // 4 gives y from 0 to 1. The builder later reports it as 4×2 px, and the preview scan
        // looks for this exact colour.
        Path png = Files.createTempFile("guide", ".png");
        BufferedImage red = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 8; i++) red.setRGB(i % 4, i / 4, 0xFFFF0000);
        ImageIO.write(red, "png", png.toFile());
        GuideBuilderScreen builder = new GuideBuilderScreen();
        show(builder);
        // The author field starts out as the local player's name, which the saved metadata must
        // also carry.
        assertEquals("Player", find("Player").text());
        // Saving before a title is given must be refused with a prompt.
        click("💾 Save");
        assertTrue(shown("Give the guide a title"));
        field("Title", "Loops 101");
        field("Description", "for and while");
        click("+Text");
        field("Text", "Hello");
        // The saved first element is checked for font size 2, so this single click must raise it
        // from 1.
        click("Size 1");
        click("+Code");
        field("Code", "for i in range(2):");
        // Enter inside the code box inserts a newline, which is how the saved code becomes the two
        // lines checked at the end.
        key(GLFW.GLFW_KEY_ENTER);
        type("    print(i)");
        field("Label", "loop");
        click("+Image");
        field("PNG file", png.toString());
        click("Load");
        assertTrue(shown("4×2 px"));
        click("+Separator");
        click("+Spacer");
        // Raises the spacer's height; the 16 px label confirms the change.
        click("+");
        assertTrue(shown("16 px"));
        // A sixth element is added and removed again, so page one ends with exactly the five types
        // checked later.
        click("+Text");
        click("✕ Remove");
        // Selects the first element by its list label and moves it down and back up, which leaves
        // the order unchanged.
        click("1 T Hello");
        click("▼");
        click("▲");
        // The third page made by the second + Page is removed again by the steps that follow, so
        // two pages are saved and the second holds Page two.
        click("+ Page");
        click("+Text");
        field("Text", "Page two");
        click("+ Page");
        click("◀");
        click("✕ Page");
        click("💾 Save");
        assertTrue(shown("Saved: Loops 101"));

        // The save reaches the server asynchronously, so the listing is polled rather than read
        // once.
        assertTrue(TestServer.await(() -> listed("Loops 101") != null));
        JsonObject meta = listed("Loops 101");
        assertEquals("Player", meta.get("authorName").getAsString());
        assertEquals("for and while", meta.get("description").getAsString());
        assertTrue(meta.get("updatedAt").getAsLong() > 0);
        String id = meta.get("id").getAsString();
        // The server keeps its copy under lanrotor-guides in the world folder, while the next line
        // reads the client's copy under lanrotor-projects/guides; both have to exist.
        assertTrue(Files.exists(TestServer.get().method_27050(class_5218.field_24188).resolve("lanrotor-guides/" + id + ".json")));
        GuideBook saved = GuideBook.fromJson(Files.readString(TestServer.GAME_DIR.resolve("lanrotor-projects/guides/" + id + ".json")));
        assertEquals("TEXT CODE IMAGE SEPARATOR SPACER", String.join(" ", saved.pages.get(0).elements.stream().map(e -> e.type.name()).toList()));
        assertEquals("Page two", saved.pages.get(1).elements.get(0).text);
        assertEquals(2, saved.pages.size());
        assertEquals(2, saved.pages.get(0).elements.get(0).fontSize);
        assertEquals("for i in range(2):\n    print(i)", saved.pages.get(0).elements.get(1).code);

        // The preview must show the page contents, the [PREVIEW] marker and the loaded image.
        click("👁 Preview");
        assertTrue(shown("[PREVIEW]") && shown("Hello"));
        BufferedImage frame = mc.render().image();
        boolean drawn = false;
        // Walks the frame row by row for a pixel exactly equal to the image's red; the outer loop
        // stops at the end of the first row in which one is found.
        for (int y = 0; y < frame.getHeight() && !drawn; y++) for (int x = 0; x < frame.getWidth(); x++) drawn |= frame.getRGB(x, y) == 0xFFFF0000;
        assertTrue(drawn, "image drawn");
        click("← Builder");
        // Going back returns the same builder instance, not a rebuilt one.
        assertSame(builder, mc.field_1755);
        // Saving and previewing a guide does not add it to the portfolio, whereas viewing one does
        // in the viewer test.
        assertFalse(GuideStorageManager.hasInPortfolio(id));
    }

    @Test void libraryListsEditsOpensForAllAndOneSharesAndDeletes() {
        mc = TestServer.client();
        GuideBook g = guide("lib-guide", "Library guide", "one", "two");
        GuideStorageManager.saveGuide(g, null);
        // Two more players join through the console so the one-player and share actions have
        // targets; TestServer.OUT records what each player receives, prefixed with [Name].
        TestServer.console("join Alex");
        TestServer.console("join Sam");
        show(new GuideLibraryScreen(null));
        click("Library guide");
        assertTrue(shown("Pages: 2"));
        click("✎ Edit");
        assertTrue(mc.field_1755 instanceof GuideBuilderScreen && shown("Library guide"));
        click("📚 Library");
        click("Library guide");
        click("🐍 All");
        click("▶ Run");
        // Sent to every player online, the local one too: the guide opens here as well.
        assertTrue(ticksUntil(() -> mc.field_1755 instanceof GuideViewerScreen));
        // Alex receives the marker line that carries the guide's id.
        assertTrue(TestServer.await(() -> TestServer.OUT.contains("[Alex] [LANROTOR_OPEN_GUIDE:lib-guide]")));
        show(new GuideLibraryScreen(null));
        click("Library guide");
        click("🐍 One Player");
        click("▶ Run");
        // The typed name goes into the player-name prompt that Run opened.
        type("Sam");
        click("Open");
        assertTrue(ticksUntil(() -> shown("Opened for Sam")));
        // The dialog closes once the open is confirmed, which removes its Cancel button.
        assertTrue(ticksUntil(() -> !shown("Cancel")));
        assertTrue(TestServer.OUT.contains("[Sam] [LANROTOR_OPEN_GUIDE:lib-guide]"));
        TestServer.console("join Bob");
        click("🐍 Share");
        click("📋 Copy");
        // Copy places a Python snippet on the clipboard that names the local player as sender.
        assertTrue(mc.field_1774.method_1460().contains("from_player = \"Player\""));
        click("⇄Share");
        type("Bob");
        click("Share");
        assertTrue(ticksUntil(() -> shown("Shared with Bob")));
        assertTrue(ticksUntil(() -> !shown("Cancel")));
        assertTrue(TestServer.OUT.stream().anyMatch(l -> l.startsWith("[Bob]") && l.contains("wants to share a guide with you") && l.contains("Library guide")));
        click("✕ Delete");
        // The second click confirms the deletion in the dialog.
        click("Delete");
        assertFalse(shown("Library guide"));
        // The deletion also reaches the server's list, though only after a delay, hence the
        // polling.
        assertTrue(TestServer.await(() -> listed("Library guide") == null));
    }

    @Test void viewerPagesThroughAndCopiesCodeAndTheGuideLandsInThePortfolio() {
        mc = TestServer.client();
        GuideBook g = guide("view-guide", "Viewer guide", "First page", "Second page");
        GuideElement code = new GuideElement(ElementType.CODE); code.code = "print('hi')";
        // Image data that does not load, so the viewer draws the alt text with an icon in its
        // place, as the first assertion checks.
        GuideElement broken = new GuideElement(ElementType.IMAGE); broken.imageBase64 = "bm90IGEgcG5n"; broken.imageAlt = "broken";
        broken.imageWidth = 20; broken.imageHeight = 10;
        g.pages.get(0).elements.add(code);
        g.pages.get(0).elements.add(broken);
        GuideStorageManager.saveGuide(g, null);
        show(new GuideViewerScreen(g));
        assertTrue(shown("First page") && shown("1 / 2") && shown("🖼 broken"));
        click("📋 Copy");
        // Copy places exactly the code element's text on the clipboard, with no added lines.
        assertEquals("print('hi')", mc.field_1774.method_1460());
        assertTrue(shown("Code Copied!"));
        click("▶");
        assertTrue(shown("Second page") && shown("2 / 2"));
        // The Left arrow key pages back just as the ◀ button would.
        key(GLFW.GLFW_KEY_LEFT);
        assertTrue(shown("First page"));
        // Viewing a guide is enough to add it to the portfolio, unlike the builder's preview.
        assertTrue(GuideStorageManager.hasInPortfolio("view-guide"));
        show(new StudentPortfolioScreen());
        click("Viewer guide");
        assertTrue(mc.field_1755 instanceof GuideViewerScreen && shown("First page"));
    }

    @Test void portfolioAcceptsAndDeclinesSharesFromAnotherPlayer() throws Exception {
        mc = TestServer.client();
        // Both guides are saved straight through the API, as another player would save them, with
        // no client screen involved.
        for (String id : new String[]{"shared-a", "shared-b"})
            assertEquals("ok", api("/api/guide/save", guide(id, "Shared " + id, "from Alex").toJson()).str("status"));
        api("/api/guide/share", "{\"guideId\":\"shared-a\",\"fromPlayer\":\"Alex\",\"targetPlayer\":\"Player\"}");
        api("/api/guide/share", "{\"guideId\":\"shared-b\",\"fromPlayer\":\"Alex\",\"targetPlayer\":\"Player\"}");
        show(new StudentPortfolioScreen());
        // The first screen is ticked until both shares have arrived; a fresh screen is then shown
        // and must list them with their sender and a count of two.
        assertTrue(ticksUntil(() -> shown("Shared shared-a") && shown("Shared shared-b")));
        show(new StudentPortfolioScreen());
        assertTrue(shown("from Alex") && shown("Shared with you (2)"));
        // Accepts the first listed share; the count drops from 2 to 1 and shared-a enters the
        // portfolio.
        click("✔ Accept");
        assertTrue(ticksUntil(() -> shown("Added to your portfolio: Shared shared-a")));
        assertTrue(GuideStorageManager.hasInPortfolio("shared-a") && shown("Shared with you (1)"));
        click("✕ Decline");
        assertTrue(shown("Shared with you (0)") && !shown("from Alex"));
        assertFalse(GuideStorageManager.hasInPortfolio("shared-b"));
        // A guide file in the world folder whose stored id leads out of the guide cache is not received.
        GuideBook out = guide("../shared-c", "Shared shared-c", "from Alex");
        Files.writeString(TestServer.get().method_27050(class_5218.field_24188).resolve("lanrotor-guides/shared-c.json"), out.toJson());
        api("/api/guide/share", "{\"guideId\":\"shared-c\",\"fromPlayer\":\"Alex\",\"targetPlayer\":\"Player\"}");
        assertTrue(ticksUntil(() -> shown("Shared shared-c")));
        click("✔ Accept");
        assertTrue(ticksUntil(() -> shown("Guide not found: Shared shared-c")));
        assertFalse(Files.exists(TestServer.GAME_DIR.resolve("lanrotor-projects/shared-c.json")));
    }

    @Test void markerAndPendingOpenOpenAGuideOnceAndAnUnknownOneIsSkipped() {
        mc = TestServer.client();
        // The server restarts, and the open request is posted before the client connects, so it
        // has to be held and delivered when the player joins.
        TestServer.restart();
        assertEquals("ok", api("/api/guide/save", guide("remote-guide", "Remote guide", "sent by the teacher").toJson()).str("status"));
        api("/api/guide/open", "{\"player\":\"Player\",\"guideId\":\"remote-guide\"}");
        try {
            mc.connect(TestServer.get(), new class_642("localhost"));
            assertTrue(ticksUntil(() -> mc.field_1755 instanceof GuideViewerScreen && shown("sent by the teacher")));
            // Opening a remote guide also caches it among the client's guides.
            assertTrue(Files.exists(TestServer.GAME_DIR.resolve("lanrotor-projects/guides/remote-guide.json")));
            mc.method_1507(null);
            // A second request, sent while connected, must open the viewer again.
            api("/api/guide/open", "{\"player\":\"Player\",\"guideId\":\"remote-guide\"}");
            assertTrue(ticksUntil(() -> mc.field_1755 instanceof GuideViewerScreen));
            mc.method_1507(null);
            GuideOpenHandler.scheduleOpen("no-such-guide");
            // An unknown id opens nothing, so ticksUntil runs out and returns false instead of
            // ever seeing a screen.
            assertFalse(ticksUntil(() -> mc.field_1755 != null));
        } finally {
            // Leaves the world even after a failed assertion, so the next test starts
            // disconnected.
            mc.leaveWorld();
        }
    }
}
