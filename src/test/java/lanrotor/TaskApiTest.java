/*
 * Covers the task routes over HTTP: saving tasks, assigning them to joined players, grading
 * submissions, reading results, and deleting submissions and tasks. Grading is checked through the
 * submit reply's "passed", "passedCount" and "totalCount" fields, and player notices through lines
 * in TestServer.OUT.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static lanrotor.TestServer.await;
import static lanrotor.TestServer.console;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import lanrotor.TestServer.Reply;

import org.junit.jupiter.api.Test;

/** The task API (S10): save, assign, submit with grading, results, deletion. */
class TaskApiTest {

    private static String save(String json) { return api("/api/task/save", json).str("id"); }

    /**
     * Saves a fresh task with only a title, match mode and expected output, submits output as
     * "Grader", and returns "passed". Each call saves its own task.
     */
    private static boolean passes(String mode, String expected, String output) {
        JsonObject task = new JsonObject();
        task.addProperty("title", mode);
        task.addProperty("matchMode", mode);
        task.addProperty("expectedOutput", expected);
        JsonObject sub = new JsonObject();
        sub.addProperty("taskId", save(task.toString()));
        sub.addProperty("player", "Grader");
        sub.addProperty("output", output);
        return api("/api/task/submit", sub.toString()).json().get("passed").getAsBoolean();
    }

    @Test void tasksAreSavedListedAssignedAndReported() {
        console("join Sam");
        console("join Tia");
        String id = save("{\"title\":\"Sum\",\"description\":\"add\",\"createdBy\":\"T\",\"expectedOutput\":\"3\",\"matchMode\":\"trim\"}");
        assertEquals("Sum", api("/api/task/get?id=" + id, "").str("title"));
        assertTrue(api("/api/task/list", "").json().getAsJsonArray("tasks").toString().contains("\"id\":\"" + id + "\""));
        Reply addr = api("/api/task/serveraddr", "");
        assertEquals("localhost", addr.str("host"));
        assertEquals(25575, addr.json().get("port").getAsInt());

        // "all":true assigns the task to every online player, which on the shared server includes
        // players from other tests, hence at least 2.
        assertTrue(api("/api/task/assign", "{\"taskId\":\"" + id + "\",\"all\":true}").json().get("count").getAsInt() >= 2);
        assertTrue(api("/api/task/pending?player=Sam", "").json().getAsJsonArray("taskIds").toString().contains(id));
        // Pending task ids are handed out once; the second read is empty.
        assertEquals(0, api("/api/task/pending?player=Sam", "").json().get("count").getAsInt());
        assertTrue(await(() -> TestServer.OUT.contains("[Tia] §6[LanroTor] §fНовое задание: §eSum §7→ §fF10 §7для просмотра")));

        assertFalse(api("/api/task/result?taskId=" + id + "&player=Sam", "").json().get("submitted").getAsBoolean());
        assertFalse(api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Sam\",\"output\":\"4\"}").json().get("passed").getAsBoolean());
        // Trim mode ignores the spaces and trailing newline around 3.
        assertTrue(api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Tia\",\"output\":\"  3\\n\",\"playerCode\":\"print(1+2)\"}").json().get("passed").getAsBoolean());
        Reply result = api("/api/task/result?taskId=" + id + "&player=Tia", "");
        assertTrue(result.json().get("submitted").getAsBoolean());
        assertEquals("print(1+2)", result.str("playerCode"));
        assertTrue(await(() -> TestServer.OUT.contains("[Tia] §a✅ Задание «Sum» выполнено!")));
        // Passed submissions come first.
        Reply subs = api("/api/task/submissions?taskId=" + id, "");
        // Tia submitted after Sam but is listed first because she passed.
        assertEquals("Tia", subs.json().getAsJsonArray("submissions").get(0).getAsJsonObject().get("player").getAsString());

        // Deleting Sam's submission leaves only Tia's, so the count is 1.
        assertTrue(api("/api/task/deletesubmission", "{\"taskId\":\"" + id + "\",\"player\":\"Sam\"}").json().get("deleted").getAsBoolean());
        assertEquals(1, api("/api/task/submissions?taskId=" + id, "").json().get("count").getAsInt());
        api("/api/task/delete", "{\"id\":\"" + id + "\"}");
        assertEquals(400, api("/api/task/get?id=" + id, "").code());
    }

    @Test void eachMatchModeGrades() {
        // Trim strips each line and drops trailing blank lines, so " a \nb\n\n" matches "a\n b".
        assertTrue(passes("trim", "a\n b", " a \nb\n\n"));
        // Spaces inside a line are kept, so "a  b" differs from "a b".
        assertFalse(passes("trim", "a b", "a  b"));
        assertTrue(passes("exact", "x\n", "x\n"));
        // Exact mode compares the whole text, so the extra newline fails.
        assertFalse(passes("exact", "x", "x\n"));
        assertTrue(passes("contains", "ell", "hello"));
        assertTrue(passes("regex", "\\d+ items", "12 items"));
        // An invalid pattern fails the submission rather than producing an error reply.
        assertFalse(passes("regex", "[", "["));
        // Tokens split on any whitespace and must match in order; set mode ignores the order.
        assertTrue(passes("tokens", "1 2  3", "1\t2\n3"));
        assertFalse(passes("tokens", "1 2 3", "3 2 1"));
        assertTrue(passes("set", "1 2 3", "3 2 1"));
        // Numeric mode compares values, so 0.30000000000000004 matches 0.3 and 2.0 matches 2;
        // words and NaN fail.
        assertTrue(passes("numeric", "0.3 2", "0.30000000000000004 2.0"));
        assertFalse(passes("numeric", "1", "one"));
        assertFalse(passes("numeric", "1 2", "NaN 2"));
        // lines_any accepts the lines in any order and skips the blank line.
        assertTrue(passes("lines_any", "a\nb", "b\n\na"));
        // all_of needs every expected line somewhere in the output.
        assertTrue(passes("all_of", "a\nc", "a\nb\nc"));
        assertFalse(passes("all_of", "a\nd", "a\nb\nc"));
        // An empty expected output in trim mode passes any output.
        assertTrue(passes("trim", "", "anything"));
    }

    @Test void testCasesAreGradedOneByOne() {
        String id = save("{\"title\":\"Multi\",\"matchMode\":\"trim\",\"testCases\":["
                + "{\"expected\":\"4\",\"label\":\"two plus two\"},"
                + "{\"expected\":\"3.14\",\"matchMode\":\"numeric\",\"tolerance\":\"0.01\"},"
                + "{\"expected\":\"yes\"}]}");
        // A multi output is JSON whose "results" array holds one output per test case, in order.
        Reply r = api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Uma\","
                + "\"output\":\"{\\\"type\\\":\\\"multi\\\",\\\"results\\\":[\\\"4\\\",\\\"3.141\\\",\\\"no\\\"]}\"}");
        assertFalse(r.json().get("passed").getAsBoolean());
        // 4 matches; |3.141 − 3.14| = 0.001 is within 0.01; "no" fails against "yes". That makes 2
        // of 3, so the task fails.
        assertEquals(2, r.json().get("passedCount").getAsInt());
        assertEquals(3, r.json().get("totalCount").getAsInt());
        assertEquals("two plus two", r.json().getAsJsonArray("testResults").get(0).getAsJsonObject().get("label").getAsString());
        // The unlabeled third case gets "Тест 3", numbered from 1.
        assertEquals("Тест 3", r.json().getAsJsonArray("testResults").get(2).getAsJsonObject().get("label").getAsString());
        // A plain output for a task with test cases and no expectedOutput does not pass.
        assertFalse(api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Uma\",\"output\":\"4\"}").json().get("passed").getAsBoolean());
        // Output that starts as JSON but does not parse gives HTTP 400.
        assertEquals(400, api("/api/task/submit", "{\"taskId\":\"" + id + "\",\"player\":\"Uma\",\"output\":\"{\\\"type\\\": oops\"}").code());
    }
}
