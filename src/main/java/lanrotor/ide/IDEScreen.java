/*
 * Runs a full-screen Python editor with a file tree, tabs, a docked terminal and popups, drawing
 * them and routing mouse and keyboard input to them. Each frame empties the list of clickable
 * areas and rebuilds it while drawing: the bars, the tree, the tab strip and text, the terminal,
 * then any popup. Clicks are matched against that list from the last-drawn area back, so a popup
 * wins over what lies under it. Every text change first calls edit(), which pushes an undo
 * snapshot, and then splices the text in with insert(). Keys go first to an open snippet list,
 * then to the autocomplete popup, then to the global shortcuts, then to whichever field holds
 * focus.
 */
package lanrotor.ide;

import lanrotor.guide.PyHighlighter;
import lanrotor.ide.terminal.MiniTerminalHud;
import lanrotor.task.StudentTaskScreen;
import lanrotor.task.TaskContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * The in-game Python IDE (F8): project file tree, tabs, a highlighting editor whose undo/redo
 * survives restarts, autocomplete, snippets, the docked terminal, task mode and the Python/Jedi
 * setup bar. Each job is done by the existing part named where it is used; this screen only draws
 * them and routes input to them.
 */
@Environment(EnvType.CLIENT)
public class IDEScreen extends class_437 {

    // ── Palette (as in the other screens) ─────────────────────────────────────
    private static final int C_BG = 0xFF1E1E2E, C_PANEL = 0xFF181825, C_ITEM = 0xFF313244, C_ITEM_HOV = 0xFF45475A,
            C_SEL = 0xFF094771, C_BORDER = 0xFF45475A, C_TITLE = 0xFFCDD6F4, C_TEXT = 0xFFBAC2DE,
            C_DIM = 0xFF6C7086, C_ACCENT = 0xFF89B4FA, C_RED = 0xFFF38BA8, C_YELLOW = 0xFFF9E2AF,
            C_TERM_BG = 0xEE0C0C0C, C_INPUT_BG = 0xFF1E1E1E, C_CURSOR = 0xFFAEAFAD, C_TERM_SEL = 0xFF264F78,
            C_POPUP = 0xFF252526, C_POPUP_BDR = 0xFF007ACC, C_RUN = 0xFF2D6A2D, C_KILL = 0xFF6A2020, C_RST = 0xFF0A3A60;
    /**
     * Layout sizes in pixels. ROW is the height of one text row in the editor, the tree, the
     * terminal and the popups, so every row count below is a pixel span divided by ROW.
     */
    private static final int TITLE_H = 16, BAR_H = 14, BTN_H = 12, TREE_W = 130, TAB_H = 13, GUTTER = 26, ROW = 10;
    /**
     * DOT matches "object.partial" ending at the cursor: group 1 is the object and group 2 is the
     * member typed so far, which may be empty. WORD matches the identifier ending at the cursor.
     * For "player.ge", DOT gives "player" and "ge".
     */
    private static final Pattern DOT = Pattern.compile("([A-Za-z_]\\w*)\\.(\\w*)$"), WORD = Pattern.compile("[A-Za-z_]\\w*$");

    /** One open file: its lines, cursor, scroll and undo/redo stacks (newest first). */
    @Environment(EnvType.CLIENT)
    public static class EditorTab {
        /**
         * A whole editor state. Undo and redo restore the lines and the cursor together from one
         * of these.
         */
        public record EditorSnapshot(List<String> lines, int curLine, int curCol) {}

        /**
         * Always absolute, because open() calls toAbsolutePath. It is used to find an already open
         * tab and as the key for saving, for the symbol index and for the undo history.
         */
        final Path path;
        /**
         * open() fills this from a split with limit -1, which yields at least one element. None of
         * the edits in this screen removes the last remaining line, so lines.get(curLine) has a
         * line to return.
         */
        final List<String> lines = new ArrayList<>();
        /**
         * curLine is an index into lines and curCol is a character offset into that line. scroll
         * is the index of the first line drawn.
         */
        int curLine, curCol, scroll;
        /**
         * dirty adds the dot to the tab label until a save succeeds. typing is true while the last
         * change was a typed character, which lets edit() merge a run of typing into one undo
         * step.
         */
        boolean dirty, typing;
        public final Deque<EditorSnapshot> undoStack = new ArrayDeque<>();
        public final Deque<EditorSnapshot> redoStack = new ArrayDeque<>();

        EditorTab(Path path) { this.path = path; }
        String name() { return path.getFileName().toString(); }
        /**
         * Copies the list so that later edits to lines leave the snapshot unchanged.
         */
        EditorSnapshot snapshot() { return new EditorSnapshot(new ArrayList<>(lines), curLine, curCol); }
    }

    /** A clickable area drawn in the last frame. */
    private record Btn(int x, int y, int w, int h, Runnable action) {}

    /**
     * Which field receives keys and typed characters: the editor, the new-name box above the tree,
     * or the terminal input line.
     */
    private enum Focus { EDITOR, NAME, TERMINAL }

    private final Path projectsDir;
    private final TerminalManager terminal = TerminalManager.get();
    private final List<EditorTab> tabs = new ArrayList<>();
    /**
     * -1 means no tab is open. tab() range-checks this value and returns null instead of throwing.
     */
    private int active = -1;
    /**
     * The drawing methods rebuild this every frame. method_25402 tests clicks against the areas
     * drawn in the most recent frame.
     */
    private final List<Btn> buttons = new ArrayList<>();
    private List<FileManager.FileEntry> tree = List.of();
    /**
     * The tree entry last clicked. It decides the folder for new files and the path that
     * deleteSelected removes.
     */
    private Path selected;
    private Focus focus = Focus.EDITOR;
    /**
     * status is the title-bar message. taskStatus holds the last submit verdict. paramHint is the
     * signature drawn above the cursor, and an empty string hides it.
     */
    private String nameInput = "", termInput = "", status = "", taskStatus = "", paramHint = "";
    private int treeScroll, termScroll;
    private boolean termDragging;
    /**
     * volatile so that a write from any thread is seen by the drawing code. When this is false,
     * the terminal is not drawn and termTop() returns the full height, so the editor reaches the
     * bottom.
     */
    private volatile boolean docked = true;
    // Autocomplete popup: the suggestions, the selected one, and the column where the replaced word starts
    private final List<Autocomplete.Suggestion> suggestions = new ArrayList<>();
    /**
     * accept() replaces the text between sugFrom and the cursor with the suggestion at sugIdx.
     */
    private int sugIdx, sugFrom;
    // Snippet list (Ctrl+Space)
    private boolean snippetsOpen;
    private String snippetQuery = "";
    /**
     * An index into snippetList(), not into the drawn rows, which also contain category headers.
     */
    private int snippetIdx;

    public IDEScreen() {
        super(class_2561.method_43470("PyCraft IDE"));
        projectsDir = FileManager.getProjectsDir();
        // The undo store and the symbol index are initialised here, before any tab opens, because
        // open(), save() and closeTab() all call into them.
        UndoHistoryStore.get().init(projectsDir, 48);
        ProjectSymbolIndex.get().init(projectsDir, TaskContext.pendingOpenFile);
        PythonSetupManager.get().begin(projectsDir);
        MiniTerminalHud.get().registerIDE(this);
        refreshTree();
    }

    // ── Entry points for the other parts ──────────────────────────────────────

    /** Opens (or focuses) the file in a tab. */
    public static void openFileFromExternal(IDEScreen ide, Path file) { ide.open(file); }

    /** Saves the active tab and runs it in the terminal. */
    public static void runCurrentFromHud(IDEScreen ide) { ide.runActive(); }

    /** Shows the docked terminal again (the external window's Dock button). */
    public void restoreTerminalDock() { docked = true; }

    // ── Files and tabs ────────────────────────────────────────────────────────

    private void refreshTree() {
        // Dot folders (.PyLanroTor, .venv) and their contents stay out of the tree.
        tree = FileManager.listTree().stream().filter(e -> {
            // relativize yields the path's parts below projectsDir. An entry is dropped if any of
            // its parts starts with a dot. For example, ".venv/lib/x.py" is hidden because ".venv"
            // is one of its parts.
            for (Path part : projectsDir.relativize(e.path())) if (part.toString().startsWith(".")) return false;
            return true;
        }).toList();
    }

    /**
     * Returns null when no tab is open or active is out of range. Every caller checks for null
     * before using the result.
     */
    private EditorTab tab() { return active >= 0 && active < tabs.size() ? tabs.get(active) : null; }

    private void open(Path file) {
        Path p = file.toAbsolutePath();
        closePopups();
        focus = Focus.EDITOR;
        // A file that is already open only becomes active again. Its unsaved lines are kept and
        // not reread from disk.
        for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).path.equals(p)) { active = i; return; }
        EditorTab t = new EditorTab(p);
        try {
            // Stripping "\r" turns CRLF files into plain lines. Limit -1 keeps trailing empty
            // strings: "a\n" becomes ["a", ""], and save() joins that back into "a\n".
            t.lines.addAll(Arrays.asList(FileManager.readFile(p).replace("\r", "").split("\n", -1)));
        } catch (IOException e) {
            // When the read fails, no tab is added and active stays as it was.
            status = "§cНе открыт: " + e.getMessage();
            return;
        }
        // History is loaded after the lines are filled and before the tab becomes visible.
        UndoHistoryStore.get().loadIntoTab(p, t);
        tabs.add(t);
        active = tabs.size() - 1;
    }

    private void closeTab(int i, boolean keepHistory) {
        EditorTab t = tabs.remove(i);
        if (keepHistory) UndoHistoryStore.get().saveFromTab(t.path, t);
        // Keeps active pointing at the same tab, or at a neighbour. With three tabs and active 2,
        // closing tab 0 gives active 1. Closing the active last tab (index 2) leaves size 2, so
        // active becomes 1. Closing the only tab gives -1.
        if (active > i || active >= tabs.size()) active--;
        closePopups();
    }

    private boolean save(EditorTab t) {
        try {
            // Lines are joined with "\n", so the file is written with LF endings whatever it had
            // when read.
            FileManager.writeFile(t.path, String.join("\n", t.lines));
        } catch (IOException e) {
            status = "§cНе сохранено: " + e.getMessage();
            return false;
        }
        // These take effect only after a successful write. Clearing typing makes the next typed
        // character start a new undo step. The index and the history are updated to match the
        // saved file.
        t.dirty = t.typing = false;
        ProjectSymbolIndex.get().onFileSaved(t.path);
        UndoHistoryStore.get().saveFromTab(t.path, t);
        status = "§aСохранено: " + t.name();
        return true;
    }

    private void runActive() {
        EditorTab t = tab();
        // With no open tab, only a message is printed to the terminal.
        if (t == null) { terminal.appendLinePublic("  [Нет открытого файла — выбери скрипт слева]"); return; }
        // A failed save stops the run, so the terminal never runs stale file contents.
        if (!save(t)) return;
        // Jumps the terminal to its newest output and clears the previous verdict before the new
        // run.
        termScroll = 0;
        taskStatus = "";
        terminal.runFile(t.path);
    }

    /** New files and folders go into the selected folder, or beside the selected file. */
    private Path targetDir() {
        if (selected == null) return projectsDir;
        // When the selection is a file, its parent folder is used. With nothing selected, the
        // project root is used.
        return Files.isDirectory(selected) ? selected : selected.getParent();
    }

    private void create(boolean folder) {
        // A blank name does nothing, and the name is trimmed before use. A new folder is only
        // selected, while a new file is also opened.
        if (nameInput.isBlank()) return;
        try {
            Path p = folder ? FileManager.newFolder(targetDir(), nameInput.trim()) : FileManager.createNewFile(targetDir(), nameInput.trim());
            nameInput = "";
            selected = p;
            refreshTree();
            if (!folder) open(p);
        } catch (IOException e) {
            status = "§c" + e.getMessage();
        }
    }

    private void deleteSelected() {
        if (selected == null) return;
        Path p = selected;
        try {
            // The index, the history and the tabs are changed only after the file itself has been
            // deleted.
            FileManager.deleteFile(p);
        } catch (IOException e) {
            status = "§cНе удалено: " + e.getMessage();
            return;
        }
        ProjectSymbolIndex.get().onFileDeleted(p);
        UndoHistoryStore.get().removeFile(p);
        // Runs backwards so that removing a tab doesn't shift tabs that are still to be checked.
        // History is not saved for a file that no longer exists.
        for (int i = tabs.size() - 1; i >= 0; i--) if (tabs.get(i).path.equals(p)) closeTab(i, false);
        selected = null;
        status = "§7Удалено";
        refreshTree();
    }

    private String rel(Path p) { return projectsDir.relativize(p).toString().replace('\\', '/'); }

    // ── Editing ───────────────────────────────────────────────────────────────

    /** Records the state before a change; a run of typed characters is one undo step. */
    private void edit(EditorTab t, boolean typing) {
        // The snapshot is taken before the change. When typing "abc", the first character pushes a
        // snapshot because t.typing was false, and the next two characters skip the push. One undo
        // therefore removes all three. Any other edit pushes a snapshot and empties the redo
        // stack.
        if (!(typing && t.typing)) { t.undoStack.push(t.snapshot()); t.redoStack.clear(); }
        t.typing = typing;
        t.dirty = true;
    }

    private void undo(EditorTab t, boolean redo) {
        // Undo and redo are mirror images: the current state goes onto the opposite stack, and the
        // popped state replaces it.
        Deque<EditorTab.EditorSnapshot> from = redo ? t.redoStack : t.undoStack, to = redo ? t.undoStack : t.redoStack;
        if (from.isEmpty()) return;
        to.push(t.snapshot());
        EditorTab.EditorSnapshot s = from.pop();
        t.lines.clear();
        t.lines.addAll(s.lines());
        // Clamps the cursor so that it lies inside the restored lines.
        t.curLine = Math.min(s.curLine(), t.lines.size() - 1);
        t.curCol = Math.min(s.curCol(), t.lines.get(t.curLine).length());
        // The next typed character will start a fresh undo step.
        t.typing = false;
        t.dirty = true;
    }

    /** Inserts text (which may hold newlines) at the cursor and leaves the cursor after it. */
    private static void insert(EditorTab t, String text) {
        // Example: with line "abcd", cursor at column 2 and text "x\ny", the tail is "cd". The
        // line becomes "abx", then "y" is added below it with the cursor at column 1, and then the
        // tail is appended to make "ycd".
        String line = t.lines.get(t.curLine), tail = line.substring(t.curCol);
        String[] parts = text.split("\n", -1);
        t.lines.set(t.curLine, line.substring(0, t.curCol) + parts[0]);
        for (int i = 1; i < parts.length; i++) t.lines.add(++t.curLine, parts[i]);
        t.curCol = t.lines.get(t.curLine).length();
        t.lines.set(t.curLine, t.lines.get(t.curLine) + tail);
    }

    /** Inserts a snippet body indented like the current line; "§0" in it marks where the cursor goes. */
    private void insertSnippet(EditorTab t, String body) {
        String line = t.lines.get(t.curLine);
        // The leading whitespace of the current line.
        String indent = line.substring(0, line.length() - line.stripLeading().length());
        // Each newline in the body gets that indent, so the continuation lines line up with the
        // line the snippet starts on.
        body = body.replace("\n", "\n" + indent);
        int mark = body.indexOf("§0");
        // One snapshot covers both inserts below, so one undo removes the whole snippet.
        edit(t, false);
        if (mark < 0) { insert(t, body); return; }
        insert(t, body.substring(0, mark));
        // Records the position right after the text before "§0". The rest is then inserted (the +2
        // skips the two-character marker), and the cursor is moved back to the recorded spot.
        int l = t.curLine, c = t.curCol;
        insert(t, body.substring(mark + 2));
        t.curLine = l;
        t.curCol = c;
    }

    private void editorKey(EditorTab t, int key, boolean ctrl) {
        List<String> L = t.lines;
        String line = L.get(t.curLine);
        // Ctrl+Z undoes and Ctrl+Y redoes through the same method.
        if (ctrl && key == GLFW.GLFW_KEY_Z) undo(t, false);
        else if (ctrl && key == GLFW.GLFW_KEY_Y) undo(t, true);
        else if (ctrl && key == GLFW.GLFW_KEY_V) {
            String clip = class_310.method_1551().field_1774.method_1460();
            // Lone CR and CRLF become "\n" and tabs become four spaces. The whole paste is one
            // undo step.
            if (clip != null && !clip.isEmpty()) { edit(t, false); insert(t, clip.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ")); }
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Copies the current line's leading spaces, but only up to the cursor. For "    x = 1"
            // with the cursor at column 2, the new line gets 2 spaces.
            int n = 0;
            while (n < line.length() && n < t.curCol && line.charAt(n) == ' ') n++;
            edit(t, false);
            insert(t, "\n" + " ".repeat(n));
        } else if (key == GLFW.GLFW_KEY_TAB) {
            edit(t, false);
            // Pads to the next multiple of 4. Column 6 gets 2 spaces, and column 8 gets 4.
            insert(t, " ".repeat(4 - t.curCol % 4));
        } else if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // At column 0 the line joins the end of the previous line instead. Deleting a
            // character returns early, so an open popup is refilled for the shorter word instead
            // of being cleared by the common tail below.
            if (t.curCol > 0) {
                edit(t, false);
                L.set(t.curLine, line.substring(0, t.curCol - 1) + line.substring(t.curCol));
                t.curCol--;
                if (!suggestions.isEmpty()) updateSuggestions(t);
                return;
            } else if (t.curLine > 0) {
                edit(t, false);
                L.remove(t.curLine--);
                t.curCol = L.get(t.curLine).length();
                L.set(t.curLine, L.get(t.curLine) + line);
            }
        } else if (key == GLFW.GLFW_KEY_DELETE) {
            // Delete removes the character under the cursor, or at the end of a line pulls the
            // next line up. The last line has nothing to pull.
            if (t.curCol < line.length()) {
                edit(t, false);
                L.set(t.curLine, line.substring(0, t.curCol) + line.substring(t.curCol + 1));
            } else if (t.curLine < L.size() - 1) {
                edit(t, false);
                L.set(t.curLine, line + L.remove(t.curLine + 1));
            }
        } else if (key == GLFW.GLFW_KEY_LEFT) {
            if (t.curCol > 0) t.curCol--;
            else if (t.curLine > 0) t.curCol = L.get(--t.curLine).length();
        } else if (key == GLFW.GLFW_KEY_RIGHT) {
            if (t.curCol < line.length()) t.curCol++;
            else if (t.curLine < L.size() - 1) { t.curLine++; t.curCol = 0; }
        } else if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            // Moving up or down clamps to the first and last line, and the column is clamped to
            // the new line's length.
            t.curLine = Math.max(0, Math.min(L.size() - 1, t.curLine + (key == GLFW.GLFW_KEY_UP ? -1 : 1)));
            t.curCol = Math.min(t.curCol, L.get(t.curLine).length());
        } else if (key == GLFW.GLFW_KEY_HOME) t.curCol = 0;
        else if (key == GLFW.GLFW_KEY_END) t.curCol = line.length();
        else return;
        // Any handled key ends a typing run, hides the hint and the suggestions, and scrolls the
        // cursor into view.
        t.typing = false;
        paramHint = "";
        suggestions.clear();
        reveal(t);
    }

    private void reveal(EditorTab t) {
        // Scrolls by the smallest amount that shows the cursor. With rows() = 20, scroll 0 and
        // curLine 25, scroll becomes 6.
        if (t.curLine < t.scroll) t.scroll = t.curLine;
        if (t.curLine >= t.scroll + rows()) t.scroll = t.curLine - rows() + 1;
    }

    // ── Autocomplete and snippets ─────────────────────────────────────────────

    /** Keywords, builtins and API methods from Autocomplete, then project symbols from the index. */
    private void updateSuggestions(EditorTab t) {
        suggestions.clear();
        sugIdx = 0;
        String before = t.lines.get(t.curLine).substring(0, t.curCol);
        // Starts from the Autocomplete results. Project symbols are then added below them.
        List<Autocomplete.Suggestion> out = new ArrayList<>(Autocomplete.getSuggestions(t.lines, t.curLine, t.curCol));
        ProjectSymbolIndex index = ProjectSymbolIndex.get();
        Matcher dot = DOT.matcher(before), word = WORD.matcher(before);
        String typed = "";
        // After a dot, only the member part is replaced. Project members are looked up only when
        // Autocomplete found nothing, and are matched by case-insensitive prefix.
        if (dot.find()) {
            typed = dot.group(2);
            sugFrom = t.curCol - typed.length();
            // Not a MinecraftAPI object: members of a project class, or of the class it was made from
            if (out.isEmpty()) for (ProjectSymbolIndex.SymbolEntry e : index.queryMembers(classOf(t, dot.group(1))))
                if (e.name.toLowerCase().startsWith(dot.group(2).toLowerCase())) out.add(suggestion(e));
        } else if (word.find()) {
            // For a plain word, project symbols are added unless their name already appeared as a
            // label, which the seen set tracks.
            typed = word.group();
            sugFrom = word.start();
            Set<String> seen = new HashSet<>();
            out.forEach(s -> seen.add(s.label()));
            for (ProjectSymbolIndex.SymbolEntry e : index.query(word.group(), rel(t.path), t.curLine, null))
                if (seen.add(e.name)) out.add(suggestion(e));
        }
        // A suggestion equal to the word already typed completes nothing (and would take the Enter).
        for (Autocomplete.Suggestion s : out) if (!s.label().equals(typed)) suggestions.add(s);
    }

    private String classOf(EditorTab t, String name) {
        // If the name itself is a project class, that class is used.
        var entry = ProjectSymbolIndex.get().findExact(name);
        if (entry.isPresent() && entry.get().kind == ProjectSymbolIndex.SymKind.CLASS) return entry.get().name;
        // Otherwise the nearest "name = Something(" at or above the cursor line gives the class.
        // With "p = Player(1)" above the cursor, classOf(t, "p") returns "Player". Pattern.quote
        // makes the name match literally, and the name itself is returned when nothing matches.
        Pattern assign = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*=\\s*([A-Za-z_]\\w*)\\s*\\(");
        for (int i = t.curLine; i >= 0; i--) {
            Matcher m = assign.matcher(t.lines.get(i));
            if (m.find()) return m.group(1);
        }
        return name;
    }

    private static Autocomplete.Suggestion suggestion(ProjectSymbolIndex.SymbolEntry e) {
        // Methods and properties are shown as METHOD, imports as MODULE, and every other kind as
        // FUNCTION. The detail text also names the symbol's file.
        Autocomplete.Kind kind = switch (e.kind) {
            case CLASS -> Autocomplete.Kind.CLASS;
            case METHOD, PROPERTY -> Autocomplete.Kind.METHOD;
            case IMPORT -> Autocomplete.Kind.MODULE;
            default -> Autocomplete.Kind.FUNCTION;
        };
        return new Autocomplete.Suggestion(e.name, e.detail + "  " + e.file, e.insert, kind);
    }

    private void accept(EditorTab t) {
        Autocomplete.Suggestion s = suggestions.get(sugIdx);
        String line = t.lines.get(t.curLine);
        edit(t, false);
        // Removes the partly typed word between sugFrom and the cursor, and then inserts the
        // suggestion in its place.
        t.lines.set(t.curLine, line.substring(0, sugFrom) + line.substring(t.curCol));
        t.curCol = sugFrom;
        insert(t, s.insert());
        // For a call insert such as "print()", typed after a word starting at column 0, the cursor
        // ends at column 6, between the parentheses.
        if (s.insert().endsWith("()")) t.curCol--;
        suggestions.clear();
        // Only an insert ending in "(" produces a hint, because hint() checks for that ending.
        hint(s.label(), s.insert());
        reveal(t);
    }

    /** After "name(" shows the parameters the index knows for name. */
    private void hint(String name, String typed) {
        // A null result from getParams hides the hint.
        List<String> params = typed.endsWith("(") ? ProjectSymbolIndex.get().getParams(name) : null;
        paramHint = params == null ? "" : name + "(" + String.join(", ", params) + ")";
    }

    /** The snippets matching the query, grouped by category. */
    private List<Snippets.Snippet> snippetList() {
        List<Snippets.Snippet> out = new ArrayList<>();
        Snippets.Snippet[] found = Snippets.search(snippetQuery);
        // Orders the search results by categories(). A snippet whose category isn't listed there
        // is not returned.
        for (String cat : Snippets.categories()) for (Snippets.Snippet s : found) if (s.category().equals(cat)) out.add(s);
        return out;
    }

    private void closePopups() {
        suggestions.clear();
        snippetsOpen = false;
        paramHint = "";
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    private boolean setupVisible() {
        // The setup bar shows only in these four states. Any other state hides it and frees its
        // row.
        return switch (PythonSetupManager.get().state()) {
            case NEED_PYTHON, CHOOSE_SCOPE, INSTALLING, FAILED -> true;
            default -> false;
        };
    }

    private boolean taskMode() { EditorTab t = tab(); return t != null && TaskContext.isActiveForFile(t.path); }
    /**
     * The title, then the setup bar, then the task bar are stacked at the top, and each optional
     * bar adds BAR_H.
     */
    private int top() { return TITLE_H + (setupVisible() ? BAR_H : 0) + (taskMode() ? BAR_H : 0); }
    private int editX() { return TREE_W + 1; }
    private int textTop() { return top() + TAB_H + 3; }
    /**
     * When docked, the terminal takes max(70, a third of the height). At a height of 300 it takes
     * 100 px, so the terminal starts at 200.
     */
    private int termTop() { return docked ? field_22790 - Math.max(70, field_22790 / 3) : field_22790; }
    private int editBottom() { return termTop() - 1; }
    /**
     * Never less than 1, so reveal() and the row loops still work in a very short window.
     */
    private int rows() { return Math.max(1, (editBottom() - textTop()) / ROW); }
    private int termOutTop() { return termTop() + BAR_H + 1; }
    private int termOutBot() { return field_22790 - BAR_H; }
    private int termRows() { return Math.max(1, (termOutBot() - termOutTop()) / ROW); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The verdict is read before drawing, so it appears this frame. The buttons are cleared
        // because every drawing method adds its areas again. The popups are drawn last, which puts
        // their areas on top for clicks.
        pollSubmit();
        buttons.clear();
        g.method_25294(0, 0, field_22789, field_22790, C_BG);
        renderBars(g, mx, my);
        renderTree(g, mx, my);
        renderEditor(g, mx, my);
        if (docked) renderTerminal(g, mx, my);
        if (!suggestions.isEmpty()) renderSuggestions(g);
        if (snippetsOpen) renderSnippets(g, mx, my);
        super.method_25394(g, mx, my, delta);
    }

    /** The task result comes from the terminal's submit; it is shown once and then reset. */
    private void pollSubmit() {
        if (!terminal.isSubmitDone()) return;
        // Only the string "passed" counts as a pass. With no TaskContext, the toast gets an empty
        // title.
        boolean passed = "passed".equals(terminal.getSubmitResult());
        TaskContext ctx = TaskContext.get();
        StudentTaskScreen.showToast(passed, ctx != null ? ctx.getTaskTitle() : "");
        taskStatus = passed ? "§a✅ Выполнено!" : "§c❌ Не принято — смотри терминал";
        // Resetting the terminal's status makes each verdict show only once.
        terminal.resetSubmitStatus();
    }

    private void renderBars(class_332 g, int mx, int my) {
        g.method_25294(0, 0, field_22789, TITLE_H, C_PANEL);
        g.method_25294(0, TITLE_H - 1, field_22789, TITLE_H, C_BORDER);
        g.method_51433(field_22793, "§b🐍 PyCraft IDE", 6, 4, C_TITLE, false);
        // btn() returns the x after the button, so the buttons chain left to right and the status
        // text follows the last one.
        int x = btn(g, mx, my, 100, 2, taskMode() ? "▶ Запустить и отправить (F5)" : "▶ Run (F5)", C_RUN, this::runActive);
        x = btn(g, mx, my, x, 2, "■ Stop", C_KILL, terminal::stopPython);
        x = btn(g, mx, my, x, 2, "{ } Сниппеты (Ctrl+Space)", C_ITEM, () -> { closePopups(); snippetsOpen = true; snippetQuery = ""; snippetIdx = 0; });
        g.method_51433(field_22793, status, x + 6, 4, C_TEXT, false);
        btn(g, mx, my, field_22789 - 16, 2, "✕", C_PANEL, this::method_25419);
        int y = TITLE_H;
        if (setupVisible()) {
            PythonSetupManager psm = PythonSetupManager.get();
            g.method_25294(0, y, field_22789, y + BAR_H, 0xFF2A2A1A);
            int bx = 4;
            // Each state draws its own buttons first, and its message is placed after the last of
            // them.
            String msg = switch (psm.state()) {
                case NEED_PYTHON -> {
                    bx = btn(g, mx, my, bx, y + 1, "Скачать Python", C_ITEM, psm::openPythonDownloadPage);
                    bx = btn(g, mx, my, bx, y + 1, "Повторить", C_ITEM, psm::retry);
                    bx = btn(g, mx, my, bx, y + 1, "Пропустить", C_ITEM, psm::skip);
                    yield "§ePython 3 не найден: установи его (Add Python to PATH) и нажми «Повторить»";
                }
                case CHOOSE_SCOPE -> {
                    bx = btn(g, mx, my, bx, y + 1, "Глобально", C_ITEM, () -> psm.choose(PythonSetupManager.Scope.GLOBAL));
                    bx = btn(g, mx, my, bx, y + 1, "В .venv", C_ITEM, () -> psm.choose(PythonSetupManager.Scope.VENV));
                    bx = btn(g, mx, my, bx, y + 1, "Пропустить", C_ITEM, psm::skip);
                    yield "§eУстановить Jedi для автодополнения";
                }
                case FAILED -> {
                    bx = btn(g, mx, my, bx, y + 1, "Повторить", C_ITEM, psm::retry);
                    bx = btn(g, mx, my, bx, y + 1, "Пропустить", C_ITEM, psm::skip);
                    yield "§cОшибка установки Jedi: " + psm.error();
                }
                default -> "§e⏳ Установка Jedi...";
            };
            g.method_51433(field_22793, msg, bx + 4, y + 3, C_YELLOW, false);
            y += BAR_H;
        }
        if (taskMode()) {
            TaskContext ctx = TaskContext.get();
            g.method_25294(0, y, field_22789, y + BAR_H, 0xFF1A2A3A);
            // Shows the number of test cases for a multi-test task, and 1 otherwise. While a
            // submit is pending, the verdict is replaced by a progress text.
            int tests = ctx.isMultiTest() ? ctx.getTestCases().size() : 1;
            String st = terminal.isSubmitPending() ? "§e⏳ Проверка..." : taskStatus;
            g.method_51433(field_22793, "§e📝 Задание: §f" + ctx.getTaskTitle() + "  §7тестов: " + tests + "   " + st, 6, y + 3, C_TEXT, false);
        }
    }

    private void renderTree(class_332 g, int mx, int my) {
        int y0 = top();
        g.method_25294(0, y0, TREE_W, field_22790, C_PANEL);
        g.method_25294(TREE_W, y0, TREE_W + 1, field_22790, C_BORDER);
        boolean f = focus == Focus.NAME;
        g.method_25294(3, y0 + 3, TREE_W - 3, y0 + 15, f ? C_INPUT_BG : C_ITEM);
        String shown = nameInput.isEmpty() && !f ? "§8имя нового файла/папки" : nameInput + (f && blink() ? "_" : "");
        g.method_51433(field_22793, shown, 6, y0 + 5, C_TEXT, false);
        // The whole name box is a click area that moves focus to the name field.
        buttons.add(new Btn(3, y0 + 3, TREE_W - 6, 12, () -> focus = Focus.NAME));
        int bx = btn(g, mx, my, 3, y0 + 18, "+Файл", C_ITEM, () -> create(false));
        bx = btn(g, mx, my, bx, y0 + 18, "+Папка", C_ITEM, () -> create(true));
        btn(g, mx, my, bx, y0 + 18, "Удалить", C_KILL, this::deleteSelected);
        // The list starts 33 px below the bar. treeScroll shifts it up by whole rows.
        int listTop = y0 + 33, y = listTop - treeScroll * ROW;
        g.method_44379(0, listTop, TREE_W, field_22790);
        for (FileManager.FileEntry e : tree) {
            // Rows above the list top or below the screen are not drawn and get no click area.
            if (y >= listTop && y < field_22790) {
                if (e.path().equals(selected)) g.method_25294(0, y, TREE_W, y + ROW, C_SEL);
                else if (inBox(mx, my, 0, y, TREE_W, ROW - 1)) g.method_25294(0, y, TREE_W, y + ROW, C_ITEM);
                // Each level of depth indents the row by 8 px.
                g.method_51433(field_22793, (e.isDirectory() ? "▾ " : "  ") + e.name(), 3 + e.depth() * 8, y + 1,
                        e.isDirectory() ? C_ACCENT : C_TEXT, false);
                // Clicking a folder only selects it. Clicking a file also opens it.
                buttons.add(new Btn(0, y, TREE_W, ROW - 1, () -> {
                    selected = e.path();
                    if (!e.isDirectory()) open(e.path());
                }));
            }
            y += ROW;
        }
        g.method_44380();
    }

    private void renderEditor(class_332 g, int mx, int my) {
        int x0 = editX(), ty = top();
        g.method_25294(x0, ty, field_22789, ty + TAB_H, C_PANEL);
        for (int i = 0, x = x0; i < tabs.size(); i++) {
            EditorTab t = tabs.get(i);
            String label = t.name() + (t.dirty ? " ●" : "");
            // Each tab is as wide as its label plus 18 px. The right 11 px are the close area and
            // the rest activates the tab. Because the areas are rebuilt every frame, the captured
            // idx always matches the current list.
            int w = field_22793.method_1727(label) + 18, idx = i;
            g.method_25294(x, ty, x + w, ty + TAB_H, i == active ? C_BG : C_ITEM);
            g.method_51433(field_22793, label, x + 4, ty + 3, i == active ? C_TITLE : C_DIM, false);
            g.method_51433(field_22793, "×", x + w - 9, ty + 3, C_DIM, false);
            buttons.add(new Btn(x, ty, w - 11, TAB_H, () -> { active = idx; closePopups(); focus = Focus.EDITOR; }));
            buttons.add(new Btn(x + w - 11, ty, 11, TAB_H, () -> closeTab(idx, true)));
            x += w + 1;
        }
        EditorTab t = tab();
        int y0 = textTop(), bottom = editBottom();
        if (t == null) {
            g.method_51433(field_22793, "§8Открой файл в дереве слева или создай новый", x0 + 10, y0 + 10, C_DIM, false);
            g.method_51433(field_22793, "§8Ctrl+S — сохранить, F5 — запустить, Ctrl+Space — сниппеты", x0 + 10, y0 + 22, C_DIM, false);
            return;
        }
        g.method_44379(x0, y0 - 1, field_22789, bottom);
        // Draws from scroll onward until the visible rows or the lines run out.
        for (int r = 0; r < rows() && t.scroll + r < t.lines.size(); r++) {
            int ln = t.scroll + r, y = y0 + r * ROW, x = x0 + GUTTER;
            if (ln == t.curLine) g.method_25294(x0, y - 1, field_22789, y + ROW - 1, 0x18FFFFFF);
            String num = String.valueOf(ln + 1);
            // Right-aligns the 1-based line number 5 px left of where the text starts.
            g.method_51433(field_22793, num, x - 5 - field_22793.method_1727(num), y, C_DIM, false);
            // Tokens are drawn one after another, each advancing x by its own width.
            for (PyHighlighter.Token tok : PyHighlighter.tokenize(t.lines.get(ln))) {
                g.method_51433(field_22793, tok.text(), x, y, tok.color(), false);
                x += field_22793.method_1727(tok.text());
            }
        }
        // The cursor and the hint are drawn only while the editor has focus and the cursor line is
        // on screen. The hint sits one row above the cursor.
        if (focus == Focus.EDITOR && t.curLine >= t.scroll && t.curLine < t.scroll + rows()) {
            int cx = cursorX(t), cy = y0 + (t.curLine - t.scroll) * ROW;
            if (blink()) g.method_25294(cx, cy - 1, cx + 1, cy + ROW - 1, C_CURSOR);
            if (!paramHint.isEmpty()) {
                int w = field_22793.method_1727(paramHint) + 6;
                g.method_25294(cx, cy - ROW - 3, cx + w, cy - 1, C_POPUP);
                g.method_51433(field_22793, paramHint, cx + 3, cy - ROW - 1, C_YELLOW, false);
            }
        }
        g.method_44380();
    }

    private void renderTerminal(class_332 g, int mx, int my) {
        int x0 = editX(), y0 = termTop();
        g.method_25294(x0, y0, field_22789, field_22790, C_TERM_BG);
        g.method_25294(x0, y0, field_22789, y0 + BAR_H, C_PANEL);
        g.method_25294(x0, y0, field_22789, y0 + 1, C_POPUP_BDR);
        g.method_51433(field_22793, ">_ Терминал", x0 + 4, y0 + 3, C_TEXT, false);
        int x = btn(g, mx, my, x0 + 70, y0 + 1, "Clear", C_ITEM, terminal::clearOutput);
        x = btn(g, mx, my, x, y0 + 1, "⟳ Restart", C_RST, terminal::restart);
        x = btn(g, mx, my, x, y0 + 1, "Copy", C_ITEM, this::copySelection);
        // The terminal stays docked when the external window can't be opened.
        x = btn(g, mx, my, x, y0 + 1, "⇱ Detach", C_ITEM, () -> {
            if (ExternalTerminalWindow.open(terminal, this)) docked = false;
            else status = "§7Внешнее окно недоступно";
        });
        btn(g, mx, my, x, y0 + 1, MiniTerminalHud.get().isVisible() ? "HUD: вкл" : "HUD: выкл", C_ITEM,
                () -> MiniTerminalHud.get().toggleVisible());
        String[] lines = terminal.getLines();
        int top = termOutTop(), start = Math.max(0, lines.length - termRows() - termScroll);
        g.method_44379(x0, top, field_22789, termOutBot());
        for (int i = start, y = top; i < lines.length && y < termOutBot(); i++, y += ROW) {
            if (terminal.isLineSelected(i)) g.method_25294(x0, y - 1, field_22789, y + ROW - 1, C_TERM_SEL);
            // A line containing "Error", "Traceback" or "[ERROR]" is drawn in red.
            boolean err = lines[i].contains("Error") || lines[i].contains("Traceback") || lines[i].contains("[ERROR]");
            g.method_51433(field_22793, lines[i], x0 + 4, y, err ? C_RED : C_TEXT, false);
        }
        g.method_44380();
        int iy = termOutBot();
        boolean f = focus == Focus.TERMINAL;
        g.method_25294(x0, iy, field_22789, field_22790, C_INPUT_BG);
        g.method_25294(x0, iy, field_22789, iy + 1, f ? C_POPUP_BDR : C_BORDER);
        // While the program waits for input, the terminal's own prompt replaces "$ ".
        String prompt = terminal.isWaitingForInput() ? terminal.getPendingInputPrompt() : "$ ";
        g.method_51433(field_22793, prompt + termInput + (f && blink() ? "_" : ""), x0 + 4, iy + 3, C_TEXT, false);
        // The whole input strip is clickable and moves focus to the terminal.
        buttons.add(new Btn(x0, iy, field_22789 - x0, field_22790 - iy, () -> focus = Focus.TERMINAL));
    }

    private void renderSuggestions(class_332 g) {
        EditorTab t = tab();
        if (t == null) return;
        // Shows up to 8 rows and keeps the selected row near the fourth. With 20 suggestions and
        // sugIdx 10, rows 7 to 14 are shown. With sugIdx 18, rows 12 to 19 are shown.
        int n = Math.min(8, suggestions.size()), first = Math.max(0, Math.min(sugIdx - 3, suggestions.size() - n));
        // The popup opens one row below the cursor line. It is moved left when needed so its 220
        // px width fits on screen.
        int x = cursorX(t), y = textTop() + (t.curLine - t.scroll + 1) * ROW, w = 220;
        x = Math.min(x, field_22789 - w);
        g.method_25294(x - 1, y - 1, x + w + 1, y + n * ROW + 1, C_POPUP_BDR);
        for (int i = first; i < first + n; i++) {
            Autocomplete.Suggestion s = suggestions.get(i);
            int ry = y + (i - first) * ROW;
            g.method_25294(x, ry, x + w, ry + ROW, i == sugIdx ? C_SEL : C_POPUP);
            g.method_51433(field_22793, Autocomplete.kindIcon(s.kind()), x + 2, ry + 1, Autocomplete.kindColor(s.kind()), false);
            g.method_51433(field_22793, s.label(), x + 12, ry + 1, C_TITLE, false);
            g.method_51433(field_22793, s.detail(), x + 20 + field_22793.method_1727(s.label()), ry + 1, C_DIM, false);
        }
    }

    private void renderSnippets(class_332 g, int mx, int my) {
        List<Snippets.Snippet> list = snippetList();
        // The popup is centred, at most 220 px tall, and kept 40 px shorter than the screen.
        int w = 320, h = Math.min(field_22790 - 40, 220), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, C_POPUP_BDR);
        g.method_25294(x, y, x + w, y + h, C_POPUP);
        g.method_51433(field_22793, "§bСниппеты: §f" + snippetQuery + (blink() ? "_" : ""), x + 4, y + 3, C_TITLE, false);
        g.method_51433(field_22793, "§8↑↓ Enter — вставить, Esc — закрыть", x + w - 170, y + 3, C_DIM, false);
        // Rows are category headers and snippets; the window follows the selected snippet.
        List<Object> rows = new ArrayList<>();
        for (String cat : Snippets.categories()) {
            boolean any = false;
            for (Snippets.Snippet s : list) if (s.category().equals(cat)) { if (!any) rows.add(cat); any = true; rows.add(s); }
        }
        // Converts the selected snippet's index into its row among the headers.
        int visible = (h - 16) / ROW, selRow = list.isEmpty() ? 0 : rows.indexOf(list.get(snippetIdx));
        // Keeps the selected row near the bottom of the window. With 20 visible rows and the
        // selection on row 25, drawing starts at row 7. The result is never below 0.
        int first = Math.max(0, Math.min(selRow - visible + 2, rows.size() - visible));
        g.method_44379(x, y + 14, x + w, y + h);
        for (int r = first, ry = y + 15; r < rows.size() && ry < y + h; r++, ry += ROW) {
            if (rows.get(r) instanceof Snippets.Snippet s) {
                // A click maps the drawn row back to its index in the list and inserts that
                // snippet.
                int idx = list.indexOf(s);
                if (idx == snippetIdx) g.method_25294(x, ry - 1, x + w, ry + ROW - 1, C_SEL);
                g.method_51433(field_22793, s.label(), x + 12, ry, C_TITLE, false);
                g.method_51433(field_22793, s.description(), x + 110, ry, C_DIM, false);
                buttons.add(new Btn(x, ry - 1, w, ROW, () -> { snippetIdx = idx; insertSelectedSnippet(); }));
            } else {
                g.method_51433(field_22793, "§l" + rows.get(r), x + 4, ry, C_ACCENT, false);
            }
        }
        g.method_44380();
        if (list.isEmpty()) g.method_51433(field_22793, "§8Ничего не найдено", x + 12, y + 16, C_DIM, false);
    }

    private int cursorX(EditorTab t) {
        // The pixel x of the cursor: the editor's left edge, plus the gutter, plus the drawn width
        // of the text before the cursor.
        return editX() + GUTTER + field_22793.method_1727(t.lines.get(t.curLine).substring(0, t.curCol));
    }

    private int btn(class_332 g, int mx, int my, int x, int y, String label, int color, Runnable action) {
        // The button is its label's width plus 8 px, and hovering swaps its colour. The returned x
        // leaves a 3 px gap before the next button.
        int w = field_22793.method_1727(label) + 8;
        g.method_25294(x, y, x + w, y + BTN_H, inBox(mx, my, x, y, w, BTN_H) ? C_ITEM_HOV : color);
        g.method_51433(field_22793, label, x + 4, y + 2, C_TITLE, false);
        buttons.add(new Btn(x, y, w, BTN_H, action));
        return x + w + 3;
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        // Both edges count, so a box of width w accepts w + 1 pixel columns.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Toggles every 500 ms, which makes the cursors blink.
     */
    private static boolean blink() { return System.currentTimeMillis() / 500 % 2 == 0; }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int x = (int) mx, y = (int) my;
        // The last drawn area is on top.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);
            if (inBox(x, y, b.x(), b.y(), b.w(), b.h())) { b.action().run(); return true; }
        }
        closePopups();
        EditorTab t = tab();
        // A click in the terminal output starts a new line selection. termDragging lets a drag
        // extend it.
        if (docked && x > editX() && y >= termOutTop() && y < termOutBot()) {
            terminal.clearSelection();
            terminal.startOrExtendSelection(terminalLineAt(y));
            termDragging = true;
            focus = Focus.TERMINAL;
            return true;
        }
        if (t != null && x > editX() && y >= textTop() && y < editBottom()) {
            // The line comes from the scroll plus the row clicked, clamped to the last line.
            t.curLine = Math.min(t.lines.size() - 1, t.scroll + (y - textTop()) / ROW);
            String line = t.lines.get(t.curLine);
            int px = x - editX() - GUTTER, col = 0;
            while (col < line.length() && field_22793.method_1727(line.substring(0, col + 1)) <= px + 2) col++;
            t.curCol = col;
            t.typing = false;
            focus = Focus.EDITOR;
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Converts a pixel y into an absolute terminal line, using the rows shown and the current
     * scroll.
     */
    private int terminalLineAt(int y) { return terminal.absLineFromRow((y - termOutTop()) / ROW, termRows(), termScroll); }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Moves the selection's end only while a drag that started in the output is in progress.
        if (termDragging) terminal.updateSelection(terminalLineAt((int) my));
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        termDragging = false;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // Moving the wheel up (a positive vertical value) gives a step of -3.
        int step = vertical > 0 ? -3 : 3;
        EditorTab t = tab();
        // Tree scroll is clamped to 0 through size-1. An empty tree gives max(0, -1), which is 0.
        if (mx < TREE_W) treeScroll = Math.max(0, Math.min(treeScroll + step, tree.size() - 1));
        else if (docked && my >= termTop()) termScroll = Math.max(0, Math.min(termScroll - step, terminal.getLineCount()));
        else if (t != null) t.scroll = Math.max(0, Math.min(t.scroll + step, t.lines.size() - 1));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
        EditorTab t = tab();
        // An open snippet list takes every key. Typing a query or deleting from it resets the
        // selection to the first snippet.
        if (snippetsOpen) {
            int n = snippetList().size();
            if (key == GLFW.GLFW_KEY_ESCAPE) snippetsOpen = false;
            else if (key == GLFW.GLFW_KEY_UP && snippetIdx > 0) snippetIdx--;
            else if (key == GLFW.GLFW_KEY_DOWN && snippetIdx < n - 1) snippetIdx++;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !snippetQuery.isEmpty()) { snippetQuery = snippetQuery.substring(0, snippetQuery.length() - 1); snippetIdx = 0; }
            else if (enter && n > 0) insertSelectedSnippet();
            return true;
        }
        // Up and Down wrap around the list: Up from the first suggestion goes to the last. Enter
        // and Tab accept the selected suggestion.
        if (!suggestions.isEmpty() && t != null && focus == Focus.EDITOR) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { suggestions.clear(); return true; }
            if (key == GLFW.GLFW_KEY_UP) { sugIdx = (sugIdx + suggestions.size() - 1) % suggestions.size(); return true; }
            if (key == GLFW.GLFW_KEY_DOWN) { sugIdx = (sugIdx + 1) % suggestions.size(); return true; }
            if (enter || key == GLFW.GLFW_KEY_TAB) { accept(t); return true; }
        }
        if (key == GLFW.GLFW_KEY_F5) { runActive(); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_S) { if (t != null) save(t); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_SPACE) { closePopups(); snippetsOpen = true; snippetQuery = ""; snippetIdx = 0; return true; }
        // The name field and the terminal take every key except Escape, which falls through to the
        // base handling.
        if (focus == Focus.NAME && key != GLFW.GLFW_KEY_ESCAPE) {
            if (enter) create(false);
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !nameInput.isEmpty()) nameInput = nameInput.substring(0, nameInput.length() - 1);
            return true;
        }
        if (focus == Focus.TERMINAL && key != GLFW.GLFW_KEY_ESCAPE) {
            // Sending clears the input line and jumps the terminal to its newest output.
            if (enter) { terminal.sendLine(termInput); termInput = ""; termScroll = 0; }
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !termInput.isEmpty()) termInput = termInput.substring(0, termInput.length() - 1);
            else if (ctrl && key == GLFW.GLFW_KEY_C) copySelection();
            else if (ctrl && key == GLFW.GLFW_KEY_V) {
                String clip = class_310.method_1551().field_1774.method_1460();
                // Pasted newlines become spaces, because the input is a single line.
                if (clip != null) termInput += clip.replace("\r", "").replace('\n', ' ');
            }
            return true;
        }
        if (focus == Focus.EDITOR && t != null && key != GLFW.GLFW_KEY_ESCAPE) {
            editorKey(t, key, ctrl);
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char c, int mods) {
        // Characters below 32 are ignored here. Enter, Tab and Backspace arrive as keys instead.
        if (c < 32) return false;
        if (snippetsOpen) { snippetQuery += c; snippetIdx = 0; return true; }
        if (focus == Focus.NAME) { nameInput += c; return true; }
        if (focus == Focus.TERMINAL) { termInput += c; return true; }
        EditorTab t = tab();
        if (t == null) return false;
        // Passing true lets a run of typed characters share a single undo step.
        edit(t, true);
        insert(t, String.valueOf(c));
        reveal(t);
        // Identifier characters and "." refresh the popup, and any other character closes it.
        if (Character.isLetterOrDigit(c) || c == '_' || c == '.') updateSuggestions(t);
        else suggestions.clear();
        if (c == '(') {
            // Looks at the text before the "(" just typed, so "print(" gives the word "print".
            Matcher m = WORD.matcher(t.lines.get(t.curLine).substring(0, t.curCol - 1));
            if (m.find()) hint(m.group(), "(");
        } else if (c == ')') paramHint = "";
        return true;
    }

    private void insertSelectedSnippet() {
        List<Snippets.Snippet> list = snippetList();
        // The list closes even when there is no tab or no match, in which case nothing is
        // inserted.
        snippetsOpen = false;
        EditorTab t = tab();
        if (t == null || list.isEmpty()) return;
        insertSnippet(t, list.get(snippetIdx).body());
        focus = Focus.EDITOR;
        reveal(t);
    }

    private void copySelection() {
        String text = terminal.getSelectedText();
        // An empty selection leaves the clipboard and the status unchanged.
        if (!text.isEmpty()) { class_310.method_1551().field_1774.method_1455(text); status = "§7Скопировано"; }
    }

    /** Closing keeps every tab's undo history on disk. */
    @Override
    public void method_25419() {
        // Saves every open tab's history and flushes the store before the screen closes.
        for (EditorTab t : tabs) UndoHistoryStore.get().saveFromTab(t.path, t);
        UndoHistoryStore.get().flush();
        super.method_25419();
    }

    @Override
    public boolean method_25421() { return false; }
}
