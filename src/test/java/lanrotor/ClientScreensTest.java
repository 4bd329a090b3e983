/*
 * Tests the guide screen, the teacher and student task screens and the API address helper by
 * rendering the shared test client and pressing the mouse and keys on text found on screen. find
 * and shown render a frame and search its drawn texts, so click and field target labels by their
 * content; the guide and task tests use GUI scale 1, so mouse coordinates equal GUI coordinates.
 * The task tests also call the HTTP API through TestServer.api to create, read, submit to and
 * delete tasks and to check what the screens saved.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;

import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import lanrotor.guide.GuideScreen;
import lanrotor.task.StudentTaskScreen;
import lanrotor.task.TeacherTaskScreen;
import lanrotor.util.ServerAddressHelper;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_642;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client screens issue 4 brings in (C4, C5, C9), driven through the stand-in client's mouse and keyboard. */
class ClientScreensTest {
    private static class_310 mc;

    /** The first piece of text on screen that contains s. */
    private static class_332.Text find(String s) {
        // Throws an AssertionError naming the text, so a missing label fails with its content.
        return mc.render().texts.stream().filter(t -> t.text().contains(s)).findFirst().orElseThrow(() -> new AssertionError("Not on screen: " + s));
    }
    private static boolean shown(String s) { return mc.render().texts.stream().anyMatch(t -> t.text().contains(s)); }
    /**
     * Button 0 is GLFW's left button; press and release are separate so the drag steps can move
     * the mouse between them.
     */
    private static void press(int x, int y) { mc.field_1729.onMove(x, y); mc.field_1729.method_1601(1L, 0, GLFW.GLFW_PRESS, 0); }
    private static void release() { mc.field_1729.method_1601(1L, 0, GLFW.GLFW_RELEASE, 0); }
    private static void click(int x, int y) { press(x, y); release(); }
    /**
     * The 2-pixel offset lands inside the text rather than on its corner.
     */
    private static void click(String s) { class_332.Text t = find(s); click(t.x() + 2, t.y() + 2); }
    /** Clicks the input field under the label s. */
    private static void field(String s) { class_332.Text t = find(s); click(t.x() + 5, t.y() + 17); }
    private static void key(int k) { mc.field_1774.onKey(k, GLFW.GLFW_PRESS, 0); mc.field_1774.onKey(k, GLFW.GLFW_RELEASE, 0); }
    /**
     * Each character goes through the char handler as typed text; Enter and arrows go through key
     * instead.
     */
    private static void type(String s) { s.chars().forEach(c -> mc.field_1774.onChar((char) c, 0)); }
    private static boolean ticksUntil(BooleanSupplier c) { return TestServer.await(() -> { mc.tick(); return c.getAsBoolean(); }); }

    @Test void guideSwitchesChapterAndLanguageScrollsMovesAndResizes() {
        mc = TestServer.client();
        mc.resize(854, 480, 1);
        mc.method_1507(new GuideScreen());
        class_332.Text caption = find("PyCraft Guide");
        // The window's corner is found from the caption: the caption at x 238 puts the left edge
        // at 232 in an 854-wide window.
        int x = caption.x() - 6, y = caption.y() - 4;
        assertEquals(232, x);
        java.awt.image.BufferedImage img = mc.render().image();
        // At least one of the 54 pixels in the 6x9 block at the caption's position must differ
        // from 0xFF11111B.
        assertTrue(IntStream.range(0, 54).anyMatch(i -> img.getRGB(caption.x() + i % 6, caption.y() + i / 6) != 0xFF11111B), "caption drawn");
        assertEquals(y + 17, find("Начало работы").y());

        // The chapter title moves to x + 87, and switching to EN keeps the chapter with its title
        // at y + 17.
        click("Чат");
        assertEquals(x + 87, find("Чат и сообщения").x());
        click("EN");
        assertEquals(y + 17, find("Chat & Messages").y());
        assertTrue(shown("Blocks"));
        // Half a scroll step down over the content moves the title up 5 pixels, from y + 17 to y +
        // 12.
        mc.field_1729.onMove(x + 150, y + 100);
        mc.field_1729.onScroll(0, -0.5);
        assertEquals(y + 12, find("Chat & Messages").y());

        // Dragging from the title bar by (-100, +30) moves the window, so the caption sits at the
        // new x + 6.
        press(x + 20, y + 5);
        mc.field_1729.onMove(x - 80, y + 35);
        release();
        assertEquals(x - 100 + 6, find("PyCraft Guide").x());
        x -= 100; y += 30;
        // A drag of (+40, +20) from (x + 388, y + 253) resizes the window, which puts the EN label
        // at x + 409.
        press(x + 388, y + 253);
        mc.field_1729.onMove(x + 428, y + 273);
        release();
        assertEquals(x + 430 - 21, find("EN").x());
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.field_1755);
    }

    @Test void teacherCreatesAssignsSeesASubmissionAndDeletesATask() {
        mc = TestServer.client();
        mc.resize(1000, 1200, 1);
        mc.method_1507(new TeacherTaskScreen());
        click("+ Новое задание");
        field("Название задания");
        type("Sum of two");
        field("Описание / условие задания");
        // Up from column 5 of "bcdef" lands at the end of the 4-character first line, so X follows
        // "a", giving "   aX\nbcdef" as checked below.
        type("   a");
        key(GLFW.GLFW_KEY_ENTER);
        type("bcdef");
        key(GLFW.GLFW_KEY_UP);
        type("X");
        field("Входные данные stdin");
        type("1 2");
        field("Ожидаемый вывод");
        type("3");
        click("+ Добавить тест");
        // Typing right after adding a case, with no click, fills the new case's stdin, as the
        // saved "2 5" shows.
        type("2 5");
        field("Ожидаемый вывод");
        type("7");
        // A third case, deleted by its button while the form is short enough to scroll.
        click("+ Добавить тест");
        // At height 500 the form scrolls; the third "×" drawn is the delete button of the third
        // case, and the height is restored before saving.
        mc.resize(1000, 500, 1);
        class_332.Text del = mc.render().texts.stream().filter(t -> t.text().equals("×")).toList().get(2);
        click(del.x() + 2, del.y() + 2);
        mc.resize(1000, 1200, 1);
        click("Сохранить");
        assertTrue(ticksUntil(() -> shown("Задания — учитель") && shown("Sum of two")));
        String id = null;
        // The id is looked up by title through the API because the screen does not show it.
        for (JsonElement t : api("/api/task/list", "").json().getAsJsonArray("tasks"))
            if (t.getAsJsonObject().get("title").getAsString().equals("Sum of two")) id = t.getAsJsonObject().get("id").getAsString();
        StringBuilder cases = new StringBuilder();
        for (JsonElement c : api("/api/task/get?id=" + id, "").json().getAsJsonArray("testCases"))
            cases.append(c.getAsJsonObject().get("stdin").getAsString()).append(" -> ").append(c.getAsJsonObject().get("expected").getAsString()).append("; ");
        // Only two cases remain, showing the third was deleted.
        assertEquals("1 2 -> 3; 2 5 -> 7; ", cases.toString());
        assertEquals("   aX\nbcdef", api("/api/task/get?id=" + id, "").json().get("description").getAsString());

        click("Sum of two");
        click("Раздать");
        assertTrue(ticksUntil(() -> TestServer.OUT.contains("[Player] §6[LanroTor] §fНовое задание: §eSum of two §7→ §fF10 §7для просмотра")));
        // Sam's output lists results "3" and "8"; the first matches 3 and the second misses 7, so
        // the results show ❌ and 1/2.
        api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Sam\",\"output\":\"{\\\"type\\\":\\\"multi\\\",\\\"results\\\":[\\\"3\\\",\\\"8\\\"]}\"}");
        click("Результаты");
        assertTrue(ticksUntil(() -> shown("❌ Sam")));
        assertTrue(shown("1/2"));

        key(GLFW.GLFW_KEY_ESCAPE);
        click("Удалить");
        assertTrue(ticksUntil(() -> !shown("Sum of two")));
        // After deletion the API answers 400 for the task's id.
        assertEquals(400, api("/api/task/get?id=" + id, "").code());
    }

    @Test void aStudentTaskListShortenedByARefreshLeavesNoSelectionPastItsEnd() {
        mc = TestServer.client();
        mc.resize(1000, 600, 1);
        // Adds a task, scrolls far down (-100) to reach it, selects it, deletes it through the API
        // and refreshes; Enter afterwards must leave the student screen open.
        api("/api/task/save", "{\"id\":\"zz_last\",\"title\":\"Последнее задание\",\"description\":\"\",\"createdBy\":\"T\"}");
        mc.method_1507(new StudentTaskScreen());
        assertTrue(ticksUntil(() -> shown("Выбери задание слева")));
        mc.field_1729.onMove(100, 100);
        mc.field_1729.onScroll(0, -100);
        click("Последнее задание");
        api("/api/task/delete", "{\"id\":\"zz_last\"}");
        click("Обновить");
        assertTrue(ticksUntil(() -> !shown("Последнее задание")));
        key(GLFW.GLFW_KEY_ENTER);
        assertInstanceOf(StudentTaskScreen.class, mc.field_1755);
    }

    @Test void apiBaseFollowsTheServerTheClientPlaysOn() {
        mc = TestServer.client();
        // The address is localhost both in the integrated world and after the restart, before any
        // server is joined.
        assertEquals("http://localhost:25575", ServerAddressHelper.apiBase());
        TestServer.restart();
        assertEquals("http://localhost:25575", ServerAddressHelper.apiBase());
        // Each row is an address and its expected base: the game port is replaced, a bare host is
        // kept, and a blank address falls back to localhost.
        String[][] rules = {{"example.org:25565", "http://example.org:25575"}, {"10.0.0.5", "http://10.0.0.5:25575"},
                {"  ", "http://localhost:25575"}};
        for (String[] r : rules) {
            mc.connect(TestServer.get(), new class_642(r[0]));
            assertEquals(r[1], ServerAddressHelper.apiBase(), r[0]);
        }
        // Leaves the joined server so later tests do not start connected.
        mc.leaveWorld();
    }
}
