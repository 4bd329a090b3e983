/*
 * Shows a teacher screen in three modes: a task list with a detail panel, an edit form for a task
 * and its test cases, and a per-task list of student submissions. Task and submission data come as
 * JSON from a local HTTP service. Each request runs on a virtual thread, and its results are
 * applied through method_1551().execute instead of from that thread. Each render pass stores the
 * positions of buttons and fields in the underscore fields, and the click handlers read those
 * positions, so a click hit-tests against the layout of the last drawn frame. Key and character
 * input for the form goes through getFocusedValue, setFocusedValue and the cursor accessors, which
 * focusedSection, selectedTC and tcFocused steer.
 */
package lanrotor.task;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

// ════════════════════════════════════════════════════════════════════════
//  TeacherTaskScreen — экран учителя: список заданий, форма
//  редактирования с тест-кейсами и результаты учеников.
// ════════════════════════════════════════════════════════════════════════
@Environment(EnvType.CLIENT)
public class TeacherTaskScreen extends class_437 {

    // ── Палитра ────────────────────────────────────────────────────────
    private static final int C_BG      = 0xFF1E1E2E;
    /**
     * Colors are packed with the top byte as alpha, as the badge tint in renderEditForm shows by
     * masking it off and putting 0x33 in its place; all palette entries here use an opaque 0xFF
     * top byte.
     */
    private static final int C_PANEL   = 0xFF181825;
    private static final int C_ITEM    = 0xFF313244;
    private static final int C_ITEM_HOV= 0xFF45475A;
    private static final int C_ITEM_SEL= 0xFF094771;
    private static final int C_BORDER  = 0xFF45475A;
    private static final int C_TITLE   = 0xFFCDD6F4;
    private static final int C_TEXT    = 0xFFBAC2DE;
    private static final int C_DIM     = 0xFF6C7086;
    private static final int C_ACCENT  = 0xFF89B4FA;
    private static final int C_GREEN   = 0xFFA6E3A1;
    private static final int C_RED     = 0xFFF38BA8;
    private static final int C_YELLOW  = 0xFFF9E2AF;
    private static final int C_SCROLLTHM = 0xFF89B4FA;
    private static final int C_SCROLLTRK = 0xFF313244;
    private static final int C_CTX_BG  = 0xFF252526;
    private static final int C_CTX_BDR = 0xFF007ACC;
    private static final int C_CTX_HVR = 0xFF094771;

    // ── Размеры ────────────────────────────────────────────────────────
    private static final int TITLE_H = 20, FOOTER_H = 26;
    /**
     * List rows are ITEM_H tall and step by ITEM_H+2, so ten tasks take 420 px of scroll content;
     * renderList, the click loop in method_25402 and the wheel limit in method_25401 all use this
     * same step.
     */
    private static final int LIST_W = 200, ITEM_H = 40;
    private static final int PAD = 8;
    private static final int SUB_LIST_W = 220;

    // ── Режимы ────────────────────────────────────────────────────────
    private static final String[] MODE_IDS = {
            "trim","exact","contains","regex","tokens","set","numeric","lines_any","all_of"
    };
    /**
     * MODE_LABELS and MODE_HINTS are indexed in parallel with MODE_IDS, and modeLabel, modeIndex
     * and the _tcModeBtn arrays depend on that, so adding a mode means extending all three arrays
     * at the same index and giving modeColor a case for it.
     */
    private static final String[] MODE_LABELS = {
            "Trim","Точный","Содержит","Regex","Токены",
            "Множество","Число±","Строки↕","Все из"
    };
    private static final String[] MODE_HINTS = {
            "Сравнение после обрезки пробелов по краям строк",
            "Точное побайтное совпадение",
            "Вывод содержит указанную подстроку",
            "Вывод соответствует регулярному выражению",
            "Токены по пробелам, порядок важен",
            "Токены по пробелам, порядок неважен",
            "Числа с погрешностью (поле Погрешность ниже)",
            "Строки в любом порядке (пустые игнорируются)",
            "Каждая строка из «Ожидалось» должна быть в выводе"
    };

    // ── Состояние ──────────────────────────────────────────────────────
    private enum Mode { LIST, EDIT, SUBMISSIONS }
    /**
     * mode picks which panel method_25394 draws, which footer hint and title appear, and how
     * clicks, wheel and keys are routed.
     */
    private Mode mode = Mode.LIST;

    // Список
    private final List<TaskMeta> tasks = new ArrayList<>();
    /**
     * -1 means no task is selected; renderDetail and the title bar bound-check it against tasks
     * before use, and the detail buttons are only hit-tested while it is non-negative.
     */
    private int selectedIdx = -1;
    /**
     * Scroll offsets are in pixels and are subtracted from the first row's y; method_25401 bounds
     * them below at 0 and, for the list, above at the overflow height.
     */
    private int listScroll = 0, detailScroll = 0;
    /**
     * Counts rendered frames; the cursor blinks on (tick/15)%2 and a status message stays up for
     * 100 frames after showStatus stamps statusTick.
     */
    private long tick = 0;
    private boolean loading = false;
    private String statusMsg = ""; private long statusTick = 0;

    // ── Форма редактирования ───────────────────────────────────────────
    private String editId = "";
    private String editTitle = "";
    private String editDescription = "";
    private boolean editAllowApi = false;
    // Форма скроллится целиком (все поля в одном скролл-контейнере)
    private int editFormScroll = 0;

    // Поле на котором курсор
    // Основные секции формы
    private static final int SEC_TITLE=0, SEC_DESC=1, SEC_TC=2;
    /**
     * Chooses which string typing edits; SEC_TC only edits something while selectedTC points at an
     * existing case, otherwise getFocusedValue yields "" and setFocusedValue does nothing.
     */
    private int focusedSection = SEC_TITLE;

    // Тест-кейсы
    static class EditTC {
        /**
         * Mutable per-case form state; the five-argument constructor turns each null into "" and a
         * null or blank match mode into "trim", so the render and save code can call string
         * methods without null checks.
         */
        String label="", stdin="", expected="", matchMode="trim", tolerance="";
        EditTC() {}
        EditTC(String l, String s, String e, String m, String t) {
            label=l!=null?l:""; stdin=s!=null?s:""; expected=e!=null?e:"";
            matchMode=m!=null&&!m.isBlank()?m:"trim"; tolerance=t!=null?t:"";
        }
    }
    /**
     * Working copy of the task's test cases; it is filled by startEditTask or startNewTask and is
     * only sent to the service by saveTask.
     */
    private final List<EditTC> editTestCases = new ArrayList<>();
    /**
     * -1 means no case is open in the editor; a valid index makes renderEditForm draw the case
     * editor and makes editFormContentH add its height.
     */
    private int selectedTC = -1;
    /**
     * Index into tcCursors and the TC field arrays, using the TCF_ constants declared on the next
     * line.
     */
    private int tcFocused = TCF_LABEL; // 0=label 1=stdin 2=expected 3=tolerance
    private static final int TCF_LABEL=0, TCF_STDIN=1, TCF_EXPECTED=2, TCF_TOL=3, TC_FIELD_COUNT=4;

    // Курсоры для каждого поля
    private final int[] mainCursors = new int[2]; // title, desc
    /**
     * One cursor per test-case field, shared by all cases rather than kept per case; selecting or
     * adding a case resets these, so switching cases never carries a cursor over from another
     * case's text.
     */
    private final int[] tcCursors   = new int[TC_FIELD_COUNT];

    // ── Подменю сдач ─────────────────────────────────────────────────
    private final List<SubmissionEntry> submissions = new ArrayList<>();
    /**
     * -1 means no submission is shown in the detail panel; loadSubmissions sets it to 0 once rows
     * arrive.
     */
    private int selectedSubIdx = -1;
    private int subDetailScroll = 0;
    private int subListScroll   = 0;

    // ── Контекстное меню сдач (ПКМ) ──────────────────────────────────
    private boolean ctxSubOpen = false;
    /**
     * The menu is anchored at the right-click point, and ctxSubIdx records the row clicked, so
     * menu actions apply to that row even if it is not the selected one.
     */
    private int ctxSubX, ctxSubY, ctxSubIdx = -1;
    /**
     * An entry starting with "─" is drawn as a separator and is not clickable; handleSubCtxClick
     * dispatches on the exact label text, so renaming an entry here needs the matching case label
     * changed too.
     */
    private static final String[] CTX_SUB = {
            "📋 Скопировать код",
            "📄 Скопировать вывод",
            "───",
            "🗑 Удалить ответ",
    };

    // ── Размеры полей (для хит-тестов) ──────────────────────────────
    // Вычисляются в renderEditForm, используются в handleEditClick
    private int _titleFieldY, _descFieldY, _apiToggleY;
    /**
     * Edit-form positions are stored in content coordinates (screen y plus editFormScroll), so
     * handleEditClick subtracts the current scroll and still hits correctly if the wheel moved the
     * form since the last frame.
     */
    private int _addTcBtnY, _tcListStartY, _tcEditorY;
    private int _saveBtnY, _cancelBtnY;

    /**
     * List-mode positions are plain screen coordinates written by renderList and renderDetail each
     * frame.
     */
    private int _newBtnY;
    private int _editBtnX,_editBtnW,_editBtnY;
    private int _subsBtnX,_subsBtnW,_subsBtnY;
    private int _assignBtnX,_assignBtnW,_assignBtnY;
    private int _delBtnX,_delBtnW,_delBtnY;
    private static final int _detailBtnH=15;

    /**
     * Submission-view positions, also in screen coordinates; the click handler derives the list
     * top from _subBackBtnY plus 18, matching renderSubmissions.
     */
    private int _subBackBtnY;
    private int _subCopyCodeBtnX,_subCopyCodeBtnY;
    private int _subCopyOutBtnX,_subCopyOutBtnY;
    private int _subDeleteBtnX,_subDeleteBtnY;
    private static final int DETAIL_BTN_H=13;

    // Кнопки режима проверки (позиции из последнего рендера)
    private final int[]   _tcModeBtnX = new int[MODE_IDS.length];
    /**
     * Positions of the match-mode buttons from the last render, one slot per entry of MODE_IDS;
     * the Y values are in content coordinates like the other edit-form fields.
     */
    private final int[]   _tcModeBtnY = new int[MODE_IDS.length];
    private final int[]   _tcModeBtnW = new int[MODE_IDS.length];
    // Поля TC (все абс.)
    private final int[]   _tcFieldY = new int[TC_FIELD_COUNT];
    /**
     * Heights indexed by the TCF_ constants: the label and tolerance are one-line fields of 14 px,
     * and stdin and expected are 50 px multi-line fields.
     */
    private final int[]   _tcFieldH = {14,50,50,14}; // single,multi,multi,single

    // ── Records ────────────────────────────────────────────────────────
    record TaskMeta(String id, String title, String description,
                    String createdBy, String matchMode, boolean allowApi, int testCount) {}
    /**
     * testResults stays null when the service sends none; renderSubmissions and renderSubDetail
     * fall back to the passed flag and the expected and output strings in that case.
     */
    record SubmissionEntry(String player, boolean passed, String output,
                           String expected, String playerCode, long firstPassedAt, long submittedAt,
                           JsonArray testResults) {}

    // ════════════════════════════════════════════════════════════════════
    public TeacherTaskScreen() {
        // The title text passed to the superclass constructor is a fixed Russian label.
        super(class_2561.method_43470("Задания — учитель"));
    }

    /**
     * Starts a task list fetch every time method_25426 is called; tasks stays empty until the
     * background request finishes.
     */
    protected void method_25426() {
        refreshTasks();
    }

    // ════════════════════════════════════════════════════════════════════
    //  Line-wrapper — разбиение текста поля на визуальные строки
    //  Возвращает список VisLine с bufStart (позиция старта в полном тексте)
    //  Используется и в drawField (рендер), и в moveCursorLine (навигация)
    // ════════════════════════════════════════════════════════════════════
    private record VisLine(String text, int bufStart) {}

    /**
     * Wraps text into visual lines that fit maxW minus an 8 px inset (at least 10 px). Each
     * VisLine keeps bufStart, its index in the full string, so drawField and moveCursorLine can
     * map a cursor index to a row and column. Paragraphs split at newlines are word-wrapped on
     * single spaces; a space consumed at a wrap appears on neither line. For example, "ab\n\ncd"
     * yields ("ab",0), ("",3) and ("cd",4).
     */
    private List<VisLine> buildVisLines(String value, int maxW) {
        List<VisLine> result = new ArrayList<>();
        // A null or empty value still yields one empty line at index 0, so callers can always take
        // the first and last line; non-empty input also produces at least one line.
        if (value == null || value.isEmpty()) { result.add(new VisLine("", 0)); return result; }
        int innerW = Math.max(10, maxW - 8);
        int offset = 0;
        // The -1 limit keeps trailing empty pieces, so a value ending in "\n" gets a final empty
        // line where the cursor can be placed after the newline.
        for (String para : value.split("\n", -1)) {
            if (para.isEmpty()) { result.add(new VisLine("", offset)); offset++; continue; }
            String[] words = para.split(" ", -1);
            StringBuilder line = new StringBuilder();
            int lineStart = offset;
            boolean firstWord = true;
            for (String word : words) {
                // Empty words come from leading, trailing or doubled spaces. The space is kept
                // (leading ones too, only the first word has none before it) so that line's length
                // still counts the source characters used for later offsets.
                if (word.isEmpty()) { if (line.length()>0||!firstWord) line.append(" "); firstWord=false; continue; }
                // Builds the candidate line with the next word and checks its measured pixel width
                // against innerW before committing it.
                String test = line.length()==0 ? word : line+" "+word;
                if (field_22793.method_1727(test) <= innerW) {
                    if (line.length()>0) line.append(" ");
                    line.append(word);
                } else {
                    if (line.length()>0) {
                        result.add(new VisLine(line.toString(), lineStart));
                        // The wrap eats the separating space, so the next line starts one index
                        // later; for "hello world" split after "hello", the second line starts at
                        // 6, not 5.
                        lineStart += line.length()+1; // +1 за разделитель
                        line.setLength(0);
                    }
                    // слово длиннее строки — разбиваем по символам
                    if (field_22793.method_1727(word) <= innerW) { line.append(word); }
                    else {
                        // A single word too wide for any line is broken by code point, so a
                        // surrogate pair is never split. No separator is skipped here, so
                        // charOffset advances by exactly the characters emitted.
                        int charOffset = lineStart; int ci=0;
                        while (ci<word.length()) {
                            int cp=word.codePointAt(ci); int len=Character.charCount(cp);
                            String ch=word.substring(ci,ci+len);
                            String tryLine=line.length()>0?line+ch:ch;
                            // The line.length()>0 guard lets a single glyph wider than innerW sit
                            // on its own line instead of looping without progress.
                            if (field_22793.method_1727(tryLine)>innerW&&line.length()>0) {
                                result.add(new VisLine(line.toString(), charOffset));
                                charOffset+=line.length(); line.setLength(0);
                            }
                            line.append(ch); ci+=len;
                        }
                        // After the split, lineStart points at the leftover fragment still in
                        // line, so later words on the same paragraph append to it with the right
                        // offset.
                        lineStart=charOffset;
                    }
                }
            }
            // Flushes the last partial line of the paragraph, keeping its start offset.
            if (line.length()>0) result.add(new VisLine(line.toString(), lineStart));
            // Advances past the paragraph and its newline; the last paragraph has no newline, but
            // nothing reads offset after the loop.
            offset += para.length()+1; // +1 за \n
        }
        return result;
    }

    // ════════════════════════════════════════════════════════════════════
    //  Рендер
    // ════════════════════════════════════════════════════════════════════
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // One tick per frame drives cursor blink and status timeout.
        tick++;
        // Draw order: background, title bar, mode panel, footer, then the context menu and status
        // toast last so they cover everything under them.
        g.method_25294(0,0,field_22789,field_22790,C_BG);
        renderTitleBar(g,mx,my);

        switch (mode) {
            case LIST -> { renderList(g,mx,my); renderDetail(g,mx,my); }
            case EDIT -> renderEditForm(g,mx,my);
            case SUBMISSIONS -> renderSubmissions(g,mx,my);
        }

        renderFooter(g,mx,my);
        if (ctxSubOpen) renderSubCtxMenu(g,mx,my);

        // The toast lasts 100 frames. Its width is measured with "§." pairs removed, because those
        // two-character formatting codes are not drawn; e.g. a 100 px message on a 400 px wide
        // screen gives tw 116 and tx 142, centered 18 px above the footer.
        if (!statusMsg.isEmpty() && tick-statusTick<100) {
            int tw=field_22793.method_1727(statusMsg.replaceAll("§.",""))+16, tx=(field_22789-tw)/2, ty=field_22790-FOOTER_H-18;
            g.method_25294(tx-2,ty-2,tx+tw+2,ty+14,0xEE1E1E2E);
            border(g,tx-2,ty-2,tw+4,16,C_ACCENT);
            g.method_51433(field_22793,statusMsg,tx+8,ty+2,C_GREEN,false);
        }
        // The superclass draw runs after the custom drawing.
        super.method_25394(g,mx,my,delta);
    }

    // ── Шапка ──────────────────────────────────────────────────────────
    private void renderTitleBar(class_332 g, int mx, int my) {
        g.method_25294(0,0,field_22789,TITLE_H,C_PANEL);
        g.method_25294(0,TITLE_H-1,field_22789,TITLE_H,C_BORDER);
        // The SUBMISSIONS title bound-checks selectedIdx, since the task list may be reloaded
        // while that view is open.
        String label = switch (mode) {
            case LIST -> "§b📋 Задания — учитель";
            case EDIT -> editId.isBlank() ? "§b➕ Новое задание" : "§b✏ Редактировать задание";
            case SUBMISSIONS -> "§b📊 Результаты: "+(selectedIdx>=0&&selectedIdx<tasks.size()?tasks.get(selectedIdx).title():"");
        };
        g.method_51433(field_22793,label,PAD,6,C_TITLE,false);
        // The same close box (width-14, 4, 10×12) is hit-tested in method_25402.
        boolean hClose=inBox(mx,my,field_22789-14,4,10,12);
        g.method_51433(field_22793,"✕",field_22789-13,6,hClose?C_RED:C_DIM,false);
        if (loading) g.method_51433(field_22793,"§8⟳",field_22789-28,6,C_DIM,false);
    }

    // ── Список ────────────────────────────────────────────────────────
    private int listTop(){return TITLE_H;} private int listBot(){return field_22790-FOOTER_H;} private int listH(){return listBot()-listTop();}

    private void renderList(class_332 g, int mx, int my) {
        g.method_25294(0,listTop(),LIST_W,listBot(),C_PANEL);
        g.method_25294(LIST_W-1,listTop(),LIST_W,listBot(),C_BORDER);
        if (tasks.isEmpty()&&!loading)
            g.method_51433(field_22793,"§8Нет заданий",PAD,listTop()+20,C_DIM,false);

        // The first row starts 4 px below the list top, shifted by listScroll; method_25402 uses
        // the same formula and step to find the clicked row.
        int y=listTop()+4-listScroll;
        for (int i=0;i<tasks.size();i++){
            // Only rows overlapping the list area are drawn, but hidden rows still advance y so
            // every row keeps its position for the click math.
            if (y+ITEM_H>=listTop()&&y<=listBot()){
                TaskMeta t=tasks.get(i);
                boolean sel=i==selectedIdx, hov=inBox(mx,my,2,y,LIST_W-6,ITEM_H)&&!sel;
                g.method_25294(2,y,LIST_W-4,y+ITEM_H,sel?C_ITEM_SEL:hov?C_ITEM_HOV:C_ITEM);
                g.method_51433(field_22793,"§f"+trunc(t.title(),22),PAD,y+4,C_TITLE,false);
                // With test cases the badge shows the mode and the case count; without any it
                // shows the mode and a lock icon for allowApi.
                String badge=t.testCount()>0?"§8"+t.matchMode()+" §7("+t.testCount()+"т)":"§8"+t.matchMode()+(t.allowApi()?" 🔓":" 🔒");
                g.method_51433(field_22793,badge,PAD,y+15,C_DIM,false);
                g.method_51433(field_22793,"§8"+t.createdBy(),PAD,y+27,C_DIM,false);
                y+=ITEM_H+2;
            } else { y+=ITEM_H+2; }
        }
        // Кнопка "Новое задание" прибита к низу списка
        int nbY=listBot()-20;
        // The "new task" button is pinned 20 px above the list bottom and drawn after the rows, so
        // it covers any row under it; method_25402 checks it before the rows.
        boolean hn=inBox(mx,my,4,nbY,LIST_W-8,16);
        g.method_25294(4,nbY,LIST_W-4,nbY+16,hn?C_ITEM_HOV:C_ITEM);
        border(g,4,nbY,LIST_W-8,16,hn?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"§b+ Новое задание",4+(LIST_W-8-field_22793.method_1727("+ Новое задание"))/2,nbY+4,C_ACCENT,false);
        _newBtnY=nbY;
    }

    // ── Детали ────────────────────────────────────────────────────────
    private int detailLeft(){return LIST_W+4;} private int detailW(){return field_22789-detailLeft();}

    /**
     * Draws the selected task and its four action buttons. It writes the button positions to the
     * _edit/_subs/_assign/_del fields, which the list-mode click handler reads.
     */
    private void renderDetail(class_332 g, int mx, int my) {
        g.method_25294(detailLeft(),listTop(),field_22789,listBot(),C_BG);
        if (selectedIdx<0||selectedIdx>=tasks.size()){
            String m="Выбери задание"; g.method_51433(field_22793,"§8"+m,detailLeft()+(detailW()-field_22793.method_1727(m))/2,listTop()+(listBot()-listTop())/2,C_DIM,false);return;
        }
        TaskMeta t=tasks.get(selectedIdx);
        int x=detailLeft()+PAD, y=listTop()+PAD;
        // Drawing is bounded by the region opened with method_44379 and closed with method_44380
        // at the end of the method.
        g.method_44379(detailLeft(),listTop(),field_22789-2,listBot());

        g.method_51433(field_22793,"§l§b"+trunc(t.title(),40),x,y,C_ACCENT,false); y+=15;
        g.method_51433(field_22793,"§8от §7"+t.createdBy()+"  §8режим: §7"+t.matchMode(),x,y,C_DIM,false); y+=12;
        g.method_51433(field_22793,t.allowApi()?"§a🔓 API разрешён":"§e🔒 API отключён",x,y,C_DIM,false); y+=12;
        // Description lines stop once y passes 60 px above the list bottom, leaving room for the
        // buttons below; each line is cut to 52 characters.
        for (String dl : t.description().split("\n",-1)){
            if (y>listBot()-60) break;
            g.method_51433(field_22793,"§8"+trunc(dl,52),x,y,C_DIM,false); y+=11;
        }
        if (t.testCount()>0){ g.method_51433(field_22793,"§b📝 "+t.testCount()+" тест-кейса(ов)",x,y,C_ACCENT,false); y+=12; }

        y+=6;
        String[] btnLabels={"§b✏ Редактировать","§a📊 Результаты","§6📤 Раздать","§c🗑 Удалить"};
        int[] btnColors={C_ACCENT,C_GREEN,C_YELLOW,C_RED};
        int bx=x; var bxArr=new int[4]; var bwArr=new int[4]; var byArr=new int[4];
        // Each button is as wide as its label with "§" codes removed plus 14 px. After placing a
        // button, bx moves right; if it passes width-50 and buttons remain, the next one wraps to
        // a new row 19 px lower. So the button just drawn may overhang; only the next one moves.
        for (int i=0;i<4;i++){
            int bw=field_22793.method_1727(btnLabels[i].replaceAll("§.",""))+14;
            bxArr[i]=bx; bwArr[i]=bw; byArr[i]=y;
            boolean hov=inBox(mx,my,bx,y,bw,_detailBtnH);
            g.method_25294(bx,y,bx+bw,y+_detailBtnH,hov?C_ITEM_HOV:C_ITEM);
            border(g,bx,y,bw,_detailBtnH,hov?btnColors[i]:C_BORDER);
            g.method_51433(field_22793,btnLabels[i],bx+5,y+3,btnColors[i],false);
            bx+=bw+5;
            if (bx>field_22789-50&&i<3){ bx=x; y+=19; }
        }
        _editBtnX=bxArr[0];_editBtnW=bwArr[0];_editBtnY=byArr[0];
        _subsBtnX=bxArr[1];_subsBtnW=bwArr[1];_subsBtnY=byArr[1];
        _assignBtnX=bxArr[2];_assignBtnW=bwArr[2];_assignBtnY=byArr[2];
        _delBtnX=bxArr[3];_delBtnW=bwArr[3];_delBtnY=byArr[3];

        g.method_44380();
    }

    // ── Форма редактирования ──────────────────────────────────────────
    private static final int FIELD_H=16, LABEL_H=12;
    /**
     * Estimates the edit form height so scrolling can be bounded without a layout pass; the
     * constants mirror renderEditForm's spacing. For two cases with none open:
     * 10+34+68+22+32+52+34 = 252 px; opening a case adds 274, giving 526.
     */
    private int editFormContentH() {
        // Приблизительная высота всего контента формы (для скролла)
        int h=10;
        h+=LABEL_H+FIELD_H+6;              // title
        h+=LABEL_H+50+6;                    // description (multiline)
        h+=14+8;                             // api toggle
        h+=16+16;                            // "тест-кейсы" label + кнопка добавления
        int nTc=editTestCases.size();
        h+=nTc>0?(nTc*24+4):(20+2);         // список TC
        if (selectedTC>=0) {
            h+=42+64+32+68+68;               // редактор выбранного TC
        }
        h+=34; // кнопки
        return h;
    }

    /**
     * Lays out the whole form as one scrolling column. Every field and button y is stored plus
     * editFormScroll, so handleEditClick can hit-test against the current scroll.
     */
    private void renderEditForm(class_332 g, int mx, int my) {
        int fTop=TITLE_H+2, fBot=field_22790-FOOTER_H-2;
        int fH=fBot-fTop, cH=editFormContentH();
        int maxSc=Math.max(0,cH-fH);
        // Clamping here keeps the offset valid when content shrinks (a case deleted or closed) or
        // the window is resized, since the wheel and key handlers clamp only against their own
        // estimate.
        editFormScroll=Math.max(0,Math.min(editFormScroll,maxSc));

        // Скроллбар
        if (maxSc>0) {
            // The thumb is proportional with a 20 px minimum. With fH 200 and cH 526, sbH is
            // 200*200/526 = 76 and maxSc is 326; at scroll 163 the thumb sits at fTop +
            // 124*163/326 = fTop+62.
            int sbH=Math.max(20,fH*fH/cH);
            int sbY=fTop+(fH-sbH)*editFormScroll/maxSc;
            g.method_25294(field_22789-4,fTop,field_22789,fBot,C_SCROLLTRK);
            g.method_25294(field_22789-4,sbY,field_22789,sbY+sbH,C_SCROLLTHM);
        }
        // When the form scrolls, 7 px is kept free for the scrollbar and fw shrinks by that much;
        // handleEditClick recomputes the same gap to size the test-case cards.
        int sbGap=maxSc>0?7:0;

        int x=16, fw=field_22789-x-8-sbGap;
        g.method_44379(0,fTop,field_22789-sbGap,fBot);
        // y is a screen coordinate, so each recorded hit position adds editFormScroll back to
        // store it in content coordinates.
        int y=fTop+10-editFormScroll;

        // ── Название задания ──────────────────────────────────────────
        y=drawLabel(g,"Название задания  [Tab — следующее поле]",x,y,C_DIM);
        // Recorded before drawField advances y, so it is the top of the input box, not the label.
        _titleFieldY=y+editFormScroll;
        y=drawField(g,editTitle,mainCursors[0],x,fw,y,FIELD_H,focusedSection==SEC_TITLE,false);
        y+=6;

        // ── Условие ───────────────────────────────────────────────────
        y=drawLabel(g,"Описание / условие задания  [Enter — новая строка]",x,y,C_DIM);
        _descFieldY=y+editFormScroll;
        y=drawField(g,editDescription,mainCursors[1],x,fw,y,50,focusedSection==SEC_DESC,true);
        y+=6;

        // ── Переключатель MinecraftAPI ────────────────────────────────
        g.method_25294(x,y,x+170,y+14,C_ITEM);
        border(g,x,y,170,14,editAllowApi?C_GREEN:C_BORDER);
        g.method_51433(field_22793,editAllowApi?"§a✅ MinecraftAPI разрешён":"§c🔒 MinecraftAPI отключён",x+5,y+3,editAllowApi?C_GREEN:C_RED,false);
        _apiToggleY=y+editFormScroll;
        y+=14+4;

        // ── Тест-кейсы ────────────────────────────────────────────────
        g.method_25294(x,y+6,x+fw,y+7,C_BORDER);
        // The "test cases" heading is drawn over a 1 px rule at y+6.
        g.method_51433(field_22793,"§b📝 Тест-кейсы",x,y,C_ACCENT,false); y+=LABEL_H+2;

        int addW=field_22793.method_1727("+ Добавить тест")+14;
        boolean hAdd=inBox(mx,my,x,y,addW,14);
        g.method_25294(x,y,x+addW,y+14,hAdd?C_ITEM_HOV:C_ITEM);
        border(g,x,y,addW,14,hAdd?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"§b+ Добавить тест",x+5,y+3,C_ACCENT,false);
        // The add button width is recomputed from the same label text in handleEditClick, so both
        // places must use identical strings.
        _addTcBtnY=y+editFormScroll;
        y+=14+4;

        // Start of the card list; cards are 22 px tall and step by 24, the same step
        // handleEditClick walks.
        _tcListStartY=y+editFormScroll;
        if (editTestCases.isEmpty()) {
            g.method_51433(field_22793,"§8Нет тест-кейсов.",x+4,y+5,C_DIM,false);
            y+=22;
        } else {
            for (int i=0;i<editTestCases.size();i++) {
                EditTC tc=editTestCases.get(i);
                boolean selTc=i==selectedTC, hovTc=inBox(mx,my,x,y,fw-22,22)&&!selTc;
                g.method_25294(x,y,x+fw-22,y+22,selTc?C_ITEM_SEL:hovTc?C_ITEM_HOV:C_ITEM);
                border(g,x,y,fw-22,22,selTc?C_ACCENT:C_BORDER);
                // Режим badge
                String mm=modeLabel(tc.matchMode); int mmW=field_22793.method_1727(mm)+6;
                int mmColor=modeColor(tc.matchMode);
                // The badge background is the mode color with its alpha replaced by 0x33, a faint
                // tint behind the label text drawn in the full color.
                g.method_25294(x+fw-22-mmW-4,y+4,x+fw-24,y+16,(mmColor&0xFFFFFF)|0x33000000);
                g.method_51433(field_22793,mm,x+fw-22-mmW-1,y+5,mmColor,false);
                // A blank label is shown as "Тест N" with the 1-based index, the same fallback
                // saveTask writes to the service.
                String lbl=tc.label.isBlank()?"Тест "+(i+1):tc.label;
                g.method_51433(field_22793,"§8#"+(i+1)+" §f"+trunc(lbl,18),x+5,y+3,C_TITLE,false);
                String prev=tc.stdin.isBlank()?"(нет stdin)":trunc(tc.stdin,20);
                g.method_51433(field_22793,"§8stdin: "+prev,x+5,y+13,C_DIM,false);
                // The delete box sits 18 px from the right edge of fw, just right of the card,
                // which is fw-22 wide.
                boolean hDel=inBox(mx,my,x+fw-18,y+4,14,14);
                g.method_25294(x+fw-18,y+4,x+fw-4,y+18,hDel?0xFF5A1A1A:C_ITEM);
                border(g,x+fw-18,y+4,14,14,hDel?C_RED:C_BORDER);
                g.method_51433(field_22793,"§c×",x+fw-13,y+5,C_RED,false);
                y+=24;
            }
        }

        // ── Редактор выбранного тест-кейса ────────────────────────────
        y+=4;
        // The editor is drawn only for a valid selection, so editFormContentH and this section
        // agree on whether the extra height exists.
        if (selectedTC>=0&&selectedTC<editTestCases.size()) {
            EditTC tc=editTestCases.get(selectedTC);
            _tcEditorY=y+editFormScroll;

            g.method_25294(x-2,y-2,x+fw+2,y+15,0xFF1A1A2A);
            border(g,x-2,y-2,fw+4,17,C_ACCENT);
            g.method_51433(field_22793,"§b✏ Тест #"+(selectedTC+1)+"  §8[Tab — следующее поле]",x+3,y+3,C_ACCENT,false);
            y+=20;

            // Метка
            y=drawLabel(g,"Метка теста:",x,y,C_DIM);
            _tcFieldY[TCF_LABEL]=y+editFormScroll;
            y=drawField(g,tc.label,tcCursors[TCF_LABEL],x,fw,y,_tcFieldH[TCF_LABEL],
                    focusedSection==SEC_TC&&tcFocused==TCF_LABEL,false);
            y+=6;

            // matchMode кнопки
            y=drawLabel(g,"Режим проверки:",x,y,C_DIM);
            int modeX=x;
            // Buttons flow left to right; a button that would pass the right edge starts a new row
            // 17 px down before it is drawn. Each position is stored so a click can set that mode.
            for (int mi=0;mi<MODE_IDS.length;mi++){
                int modeW=field_22793.method_1727(MODE_LABELS[mi])+10;
                if (modeX+modeW>x+fw){y+=17;modeX=x;}
                boolean selM=tc.matchMode.equals(MODE_IDS[mi]), hovM=inBox(mx,my,modeX,y,modeW,14);
                g.method_25294(modeX,y,modeX+modeW,y+14,selM?C_ITEM_SEL:hovM?C_ITEM_HOV:C_ITEM);
                border(g,modeX,y,modeW,14,selM?C_ACCENT:C_BORDER);
                g.method_51433(field_22793,(selM?"§b":"§8")+MODE_LABELS[mi],modeX+4,y+3,selM?C_ACCENT:C_DIM,false);
                _tcModeBtnX[mi]=modeX;_tcModeBtnY[mi]=y+editFormScroll;_tcModeBtnW[mi]=modeW;
                modeX+=modeW+4;
            }
            y+=18;

            // A mode id not in MODE_IDS, e.g. one loaded from the service, gives -1 and shows no
            // hint line.
            int mi=modeIndex(tc.matchMode);
            if (mi>=0){ g.method_51433(field_22793,"§8ℹ "+MODE_HINTS[mi],x,y,C_DIM,false); y+=12; }

            // Tolerance
            boolean isNum="numeric".equals(tc.matchMode);
            // When the mode is not numeric the tolerance field is dimmed and cannot take focus,
            // matching the Tab skip and the click check in handleEditClick.
            int tolColor=isNum?C_DIM:0xFF3A3A4A;
            y=drawLabel(g,"Погрешность"+(isNum?"":" (только для режима Число±)"),x,y,tolColor);
            _tcFieldY[TCF_TOL]=y+editFormScroll;
            y=drawField(g,tc.tolerance,tcCursors[TCF_TOL],x,fw,y,_tcFieldH[TCF_TOL],
                    focusedSection==SEC_TC&&tcFocused==TCF_TOL&&isNum,false);
            // drawField has already returned the field's bottom, so y minus the field height is
            // its top; the translucent shade goes over the drawn field.
            if (!isNum){
                g.method_25294(x,y-_tcFieldH[TCF_TOL],x+fw,y,0xAA1E1E2E);
                g.method_51433(field_22793,"§8н/д",x+4,y-_tcFieldH[TCF_TOL]+3,0xFF3A3A5A,false);
            }
            y+=6;

            // stdin (многострочный)
            y=drawLabel(g,"Входные данные stdin  [Enter — новая строка]",x,y,C_DIM);
            _tcFieldY[TCF_STDIN]=y+editFormScroll;
            y=drawField(g,tc.stdin,tcCursors[TCF_STDIN],x,fw,y,_tcFieldH[TCF_STDIN],
                    focusedSection==SEC_TC&&tcFocused==TCF_STDIN,true);
            y+=6;

            // expected (многострочный)
            y=drawLabel(g,"Ожидаемый вывод  [Enter — новая строка]",x,y,C_DIM);
            _tcFieldY[TCF_EXPECTED]=y+editFormScroll;
            y=drawField(g,tc.expected,tcCursors[TCF_EXPECTED],x,fw,y,_tcFieldH[TCF_EXPECTED],
                    focusedSection==SEC_TC&&tcFocused==TCF_EXPECTED,true);
            y+=6;
        }

        // ── Кнопки ────────────────────────────────────────────────────
        y+=4;
        // handleEditClick rebuilds the save and cancel widths from "Сохранить"-style labels the
        // same way, so label changes must be made in both places.
        int saveW=field_22793.method_1727("💾 Сохранить")+14, cancelW=field_22793.method_1727("Отмена")+14;
        boolean hSave=inBox(mx,my,x,y,saveW,16), hCancel=inBox(mx,my,x+saveW+8,y,cancelW,16);
        g.method_25294(x,y,x+saveW,y+16,hSave?0xFF1A3A1A:0xFF0A1E0A); border(g,x,y,saveW,16,hSave?C_GREEN:C_BORDER);
        g.method_51433(field_22793,"§a💾 Сохранить",x+5,y+4,C_GREEN,false);
        g.method_25294(x+saveW+8,y,x+saveW+8+cancelW,y+16,hCancel?0xFF3A1A1A:0xFF1E0A0A); border(g,x+saveW+8,y,cancelW,16,hCancel?C_RED:C_BORDER);
        g.method_51433(field_22793,"§cОтмена",x+saveW+8+5,y+4,C_RED,false);
        // Both buttons share one row, so a single y serves both; cancel is offset by saveW+8 on x.
        _saveBtnY=y+editFormScroll; _cancelBtnY=y+editFormScroll;

        g.method_44380();
        // Drawn after the bounded region ends, so the scroll hint stays at the form bottom
        // regardless of scroll.
        if (maxSc>0) g.method_51433(field_22793,"§8↑↓ или колёсико — прокрутка",x,fBot-10,C_DIM,false);
    }

    /**
     * Returns the y for the next element, LABEL_H below the label's top.
     */
    private int drawLabel(class_332 g, String text, int x, int y, int color) {
        g.method_51433(field_22793,"§7"+text,x,y,color,false); return y+LABEL_H;
    }

    /** Рисует поле ввода, возвращает y+height */
    private int drawField(class_332 g, String value, int cursor, int x, int fw, int y, int fh, boolean focused, boolean multiline) {
        // Expects a non-null value. Multi-line fields wrap through buildVisLines and show a window
        // of rows that follows the cursor; one-line fields show only the text after the last
        // newline and scroll sideways to keep the cursor visible.
        g.method_25294(x,y,x+fw,y+fh,0xFF11111B);
        border(g,x,y,fw,fh,focused?C_ACCENT:C_BORDER);
        // нижний подчёркнутый акцент для фокуса
        if(focused) g.method_25294(x,y+fh-1,x+fw,y+fh,C_ACCENT);

        // The stored cursor may exceed the text after external edits, so it is clamped before use.
        int safeC = Math.max(0, Math.min(cursor, value.length()));

        if (multiline) {
            // fw is passed whole; buildVisLines takes its own 8 px off for the inset.
            List<VisLine> visLines = buildVisLines(value, fw);

            // Найдём визуальную строку и позицию курсора
            int curVisLine=0, curVisCol=0;
            // A cursor equal to a line's end belongs to that line, so after "hello world" wraps
            // into "hello" and "world", cursor 5 is row 0 column 5 and cursor 6 is row 1 column 0.
            // The last row takes any cursor at or past its start.
            for (int vi=0;vi<visLines.size();vi++){
                VisLine vl=visLines.get(vi);
                int lineEnd=vl.bufStart()+vl.text().length();
                if (vi==visLines.size()-1){
                    if (safeC>=vl.bufStart()){curVisLine=vi;curVisCol=safeC-vl.bufStart();}
                    break;
                }
                if (safeC<=lineEnd){curVisLine=vi;curVisCol=safeC-vl.bufStart();break;}
            }

            // Скролл чтобы курсор был виден
            int lineH=10;
            // Rows are 10 px, so a 50 px field shows (50-6)/10 = 4 rows and a 14 px field shows 1.
            int maxVis=Math.max(1,(fh-6)/lineH);
            // The window ends at the cursor row, then is clamped so it never runs past the last
            // row; cursor on row 6 with 4 visible rows shows rows 3 to 6.
            int startVis=Math.max(0,curVisLine-maxVis+1);
            startVis=Math.max(0,Math.min(startVis,Math.max(0,visLines.size()-maxVis)));

            int ly=y+3;
            // Text drawing is bounded 1 px inside the border so long or scrolled rows do not
            // spill.
            g.method_44379(x+1,y+1,x+fw-1,y+fh-1);
            for (int vi=startVis;vi<visLines.size()&&vi<startVis+maxVis;vi++){
                String ln=visLines.get(vi).text();
                g.method_51433(field_22793,ln,x+4,ly,C_TEXT,false);
                if (focused&&vi==curVisLine){
                    // Blink toggles every 15 frames, so the cursor shows for 15 and hides for 15.
                    boolean blink=(tick/15)%2==0;
                    if (blink){
                        // Column is clamped to the row text so the substring used to measure the
                        // cursor x stays in range.
                        int safeCol=Math.max(0,Math.min(curVisCol,ln.length()));
                        int cx=x+4+field_22793.method_1727(ln.substring(0,safeCol));
                        g.method_25294(cx,ly-1,cx+1,ly+lineH-1,C_ACCENT);
                    }
                }
                ly+=lineH;
            }
            g.method_44380();

        } else {
            // ── однострочное поле ────────────────────────────────────
            String display=value;
            // Показываем только последнюю строку (после последнего \n в value)
            int lastNl=display.lastIndexOf('\n');
            // A one-line field can still receive newlines, e.g. by paste, so only the part after
            // the last one is shown.
            if(lastNl>=0) display=display.substring(lastNl+1);
            // The cursor is made relative to the shown tail; a cursor before the last newline
            // clamps to 0.
            int safeSingleC=Math.max(0,Math.min(safeC-Math.max(0,lastNl+1),display.length()));

            // Скроллим чтобы курсор был виден
            int curPx=field_22793.method_1727(display.substring(0,safeSingleC));
            int maxPx=fw-12;
            // scroll is how many pixels the cursor overhangs the box. Leading characters are
            // dropped until their width reaches it, e.g. with fw 300 (maxPx 288) and the cursor at
            // 320 px, about 32 px of text is removed from the left.
            int scroll=Math.max(0,curPx-maxPx);
            String sub=display;
            int scrolledC=safeSingleC;
            if(scroll>0){
                int trimStart=0;
                while(trimStart<display.length()&&field_22793.method_1727(display.substring(0,trimStart))<scroll) trimStart++;
                sub=display.substring(trimStart);
                // scrolledC moves the cursor into the trimmed string's index space.
                scrolledC=safeSingleC-trimStart;
            }
            // Обрезаем до ширины
            while(sub.length()>0&&field_22793.method_1727(sub)>maxPx+4) sub=sub.substring(0,sub.length()-1);

            // Before this draw the text has been cut from the right until it is no wider than
            // maxPx+4, so it stays inside the box.
            g.method_51433(field_22793,sub,x+4,y+3,C_TEXT,false);
            if(focused){
                boolean blink=(tick/15)%2==0;
                if(blink){
                    // The cursor x is measured within the shown substring; the min keeps the index
                    // in range if the right cut removed the cursor's position.
                    int cx=x+4+field_22793.method_1727(sub.substring(0,Math.min(scrolledC,sub.length())));
                    g.method_25294(cx,y+1,cx+1,y+fh-1,C_ACCENT);
                }
            }
        }
        return y+fh;
    }

    // ── Подменю сдач ──────────────────────────────────────────────────
    private void renderSubmissions(class_332 g, int mx, int my) {
        // Draws the back button, the student list on the left and the selected submission on the
        // right. The back button's y is stored because the click and wheel handlers place the list
        // 18 px below it.
        int x=PAD, y=TITLE_H+8;
        int backW=field_22793.method_1727("← Назад")+12;
        boolean hBack=inBox(mx,my,x,y,backW,14);
        g.method_25294(x,y,x+backW,y+14,hBack?C_ITEM_HOV:C_ITEM); border(g,x,y,backW,14,hBack?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"§7← Назад",x+5,y+3,C_DIM,false); _subBackBtnY=y; y+=18;

        // With no submissions only the back button and a notice are drawn.
        if (submissions.isEmpty()){
            g.method_51433(field_22793,"§8Нет сдач",x,y+10,C_DIM,false); return;
        }

        // Левая: список учеников  |  Правая: детали
        int listPanelW=SUB_LIST_W, ITEM2H=36, SUB2H=ITEM2H+1;
        // Rows are 36 px and step by 37; the click handler's literals 218, 36 and 37 and the
        // wheel's 37 mirror these sizes and SUB_LIST_W.
        int lTop=y, lBot=field_22790-FOOTER_H-2, lH=lBot-lTop;

        // Фон списка
        g.method_25294(x,lTop,x+listPanelW,lBot,C_PANEL);
        border(g,x,lTop,listPanelW,lH,C_BORDER);
        g.method_25294(x,lTop,x+listPanelW,lTop+14,0xFF252540);
        g.method_51433(field_22793,"§8Ученики ("+submissions.size()+")",x+4,lTop+3,C_DIM,false);

        // The first row starts 15 px below the list top to clear the 14 px header strip.
        int iy=lTop+15-subListScroll;
        g.method_44379(x,lTop+14,x+listPanelW,lBot);
        for (int i=0;i<submissions.size();i++){
            SubmissionEntry s=submissions.get(i);
            if (iy+ITEM2H>=lTop&&iy<=lBot){
                boolean sel=i==selectedSubIdx, hov=inBox(mx,my,x+1,iy,listPanelW-2,ITEM2H)&&!sel;
                g.method_25294(x+1,iy,x+listPanelW-1,iy+ITEM2H,sel?C_ITEM_SEL:hov?C_ITEM_HOV:C_ITEM);
                g.method_51433(field_22793,"§8#"+(i+1),x+4,iy+4,C_DIM,false);
                g.method_51433(field_22793,(s.passed()?"§a✅":"§c❌")+" §f"+s.player(),x+22,iy+4,C_TITLE,false);
                // Показываем кол-во пройденных/всех тестов или время
                if (s.testResults()!=null&&s.testResults().size()>0) {
                    // Counts passed entries and shows them green only when every test passed, e.g.
                    // 3 of 4 shows a red "3/4".
                    int tot=s.testResults().size(), pass=0;
                    for (JsonElement el:s.testResults()) if(el.getAsJsonObject().get("passed").getAsBoolean()) pass++;
                    g.method_51433(field_22793,(pass==tot?"§a":"§c")+pass+"/"+tot,x+22,iy+15,C_DIM,false);
                } else {
                    // A passed submission shows its first pass time when one was recorded;
                    // otherwise the last submission time; formatTime turns 0 into an empty string.
                    long ts=s.passed()&&s.firstPassedAt()>0?s.firstPassedAt():s.submittedAt();
                    g.method_51433(field_22793,"§8"+formatTime(ts),x+22,iy+15,C_DIM,false);
                }
                // Newlines become "↵" so the output preview stays on one row.
                g.method_51433(field_22793,"§8"+trunc(s.output().replace("\n","↵"),22),x+22,iy+26,C_DIM,false);
                iy+=SUB2H;
            } else iy+=SUB2H;
        }
        g.method_44380();

        // Скроллбар списка
        int totH=submissions.size()*SUB2H;
        // A scrollbar appears only when rows overflow the visible height lH-15. With 10 rows (370
        // px) and lH 215, the thumb is max(12, 200*200/370) = 108 px and the scroll range is 170
        // px.
        if (totH>lH-15){
            int sbH=Math.max(12,(lH-15)*(lH-15)/totH);
            // Math.max(1, …) guards the divisor, and the max(0, …) on the scroll keeps the thumb
            // from rising above the track.
            int sbY=lTop+15+(lH-15-sbH)*Math.max(0,subListScroll)/Math.max(1,totH-(lH-15));
            g.method_25294(x+listPanelW-3,lTop+14,x+listPanelW,lBot,C_SCROLLTRK);
            g.method_25294(x+listPanelW-3,sbY,x+listPanelW,sbY+sbH,C_SCROLLTHM);
        }

        // Правая панель деталей
        int dX=x+listPanelW+4, dW=field_22789-dX-4;
        g.method_25294(dX,lTop,dX+dW,lBot,C_BG); border(g,dX,lTop,dW,lBot-lTop,C_BORDER);
        // Details appear only for a valid selection; otherwise a centered hint is drawn.
        if (selectedSubIdx>=0&&selectedSubIdx<submissions.size())
            renderSubDetail(g,mx,my,dX+PAD,lTop,dW-PAD*2,lBot-lTop);
        else {
            String hint="Выбери ученика"; g.method_51433(field_22793,"§8"+hint,dX+(dW-field_22793.method_1727(hint))/2,lTop+(lBot-lTop)/2,C_DIM,false);
        }
    }

    /**
     * Lays out three action buttons that wrap to a new row 16 px lower when the next one would
     * pass the right edge, storing their positions for the click handler. Below them it shows
     * pass/fail, per-test results, the output and the student's code, scrolled by subDetailScroll.
     */
    private void renderSubDetail(class_332 g, int mx, int my, int dX, int dTop, int dW, int dH) {
        SubmissionEntry s=submissions.get(selectedSubIdx);
        int dBot=dTop+dH;

        // Кнопки действий
        int ccW=field_22793.method_1727("📋 Скопировать код")+10;
        int coW=field_22793.method_1727("📄 Скопировать вывод")+10;
        int cdW=field_22793.method_1727("🗑 Удалить")+10;
        int bx=dX, btnY=dTop+3;
        _subCopyCodeBtnX=bx;_subCopyCodeBtnY=btnY; renderBtn(g,mx,my,bx,btnY,ccW,DETAIL_BTN_H,"§b📋 Скопировать код",C_ACCENT,C_ITEM); bx+=ccW+4;
        if(bx+coW>dX+dW){bx=dX;btnY+=16;}
        _subCopyOutBtnX=bx;_subCopyOutBtnY=btnY; renderBtn(g,mx,my,bx,btnY,coW,DETAIL_BTN_H,"§7📄 Скопировать вывод",C_DIM,C_ITEM); bx+=coW+4;
        if(bx+cdW>dX+dW){bx=dX;btnY+=16;}
        _subDeleteBtnX=bx;_subDeleteBtnY=btnY; renderBtn(g,mx,my,bx,btnY,cdW,DETAIL_BTN_H,"§c🗑 Удалить",C_RED,C_ITEM);
        btnY+=16;

        int cTop=btnY;
        // Content below the buttons is bounded so scrolling does not draw over them.
        g.method_44379(dX,cTop,dX+dW,dBot-2);

        // subDetailScroll is only bounded below by the wheel handler, so scrolling far enough can
        // move all content out of view.
        int y=cTop-subDetailScroll;
        g.method_51433(field_22793,"§l"+(s.passed()?"§a✅":"§c❌")+" §f"+s.player(),dX,y,C_TITLE,false); y+=13;
        long ts=s.passed()&&s.firstPassedAt()>0?s.firstPassedAt():s.submittedAt();
        g.method_51433(field_22793,"§8"+formatTime(ts),dX,y,C_DIM,false); y+=14;

        // Результаты по тестам (если есть)
        if (s.testResults()!=null&&s.testResults().size()>0) {
            g.method_51433(field_22793,"§7Результаты по тестам:",dX,y,C_DIM,false); y+=11;
            for (JsonElement el:s.testResults()){
                JsonObject tr=el.getAsJsonObject();
                // Each result field is read defensively: a missing "passed" counts as failed and
                // missing strings become defaults.
                boolean tp=tr.has("passed")&&tr.get("passed").getAsBoolean();
                String tlbl=tr.has("label")?tr.get("label").getAsString():"Тест";
                String tA=tr.has("actual")?tr.get("actual").getAsString():"";
                String tE=tr.has("expected")?tr.get("expected").getAsString():"";
                // A passed row is 14 px. A failed row has a 26 px base for the title and one line
                // each of expected and actual, plus 10 px per extra wrapped line that
                // countExtraLines estimates for each, e.g. an expected text wrapping to three
                // lines adds 20 px, giving 46.
                int rH=tp?14:26+countExtraLines(tE,dW-12)*10+countExtraLines(tA,dW-12)*10;
                // Low-alpha 0x22 tints under the pass or fail border.
                g.method_25294(dX,y,dX+dW,y+rH,tp?0x2200CC44:0x22CC0022);
                border(g,dX,y,dW,rH,tp?C_GREEN:C_RED);
                g.method_51433(field_22793,(tp?"§a✅ ":"§c❌ ")+tlbl,dX+4,y+2,tp?C_GREEN:C_RED,false);
                if (!tp) {
                    int subY=y+14;
                    // drawWrappedSmall returns the y after its last line, so the "received" text
                    // starts right under the expected text.
                    subY=drawWrappedSmall(g,"→ожидалось: "+tE,dX+4,subY,dW-8,C_DIM);
                    drawWrappedSmall(g,"  получено: "+tA,dX+4,subY,dW-8,C_RED);
                }
                y+=rH+2;
            }
            y+=4;
        } else if (s.passed()) {
            g.method_25294(dX,y,dX+dW,y+12,0x44A6E3A1); border(g,dX,y,dW,12,C_GREEN);
            g.method_51433(field_22793,"§a✅ Верный ответ",dX+4,y+2,C_GREEN,false); y+=16;
        } else {
            g.method_25294(dX,y,dX+dW,y+12,0x44F38BA8); border(g,dX,y,dW,12,C_RED);
            g.method_51433(field_22793,"§c❌ Неверный ответ",dX+4,y+2,C_RED,false); y+=16;
            // The expected/received pair is shown only when the service sent a non-blank expected
            // value.
            if (!s.expected().isBlank()){
                y=drawWrappedSmall(g,"Ожидалось: "+s.expected(),dX,y,dW,C_GREEN);
                y=drawWrappedSmall(g,"Получено:  "+s.output(),dX,y,dW,C_RED); y+=4;
            }
        }

        // Окно вывода
        g.method_51433(field_22793,"§7Вывод:",dX,y,C_DIM,false); y+=11;
        // An empty output gets a placeholder so the block still has a visible line.
        String outText=s.output().isEmpty()?"(пусто)":s.output();
        y=drawTextBlock(g, outText, dX, y, dW, 0xFF11111B, C_BORDER, 0xFFEFEFEF);
        y+=6;

        // Код ученика
        if (!s.playerCode().isBlank()) {
            // The code block appears only for non-blank code; nothing is drawn below it, so its
            // returned y is not needed.
            g.method_51433(field_22793,"§7Код:",dX,y,C_DIM,false); y+=11;
            drawTextBlock(g, s.playerCode(), dX, y, dW, 0xFF0E0E1A, C_ACCENT, 0xFF9CDCFE);
        }

        g.method_44380();
    }

    /**
     * Рисует многострочный текстовый блок с переносом по ширине.
     * Возвращает итоговый y после блока.
     */
    private int drawTextBlock(class_332 g, String text, int dX, int y, int dW,
                              int bgColor, int borderColor, int textColor) {
        // Unlike buildVisLines, lines too wide are broken by code point, not at spaces, which
        // suits code and program output. The block is 10 px per line plus 4, so three lines give
        // 34 px.
        int innerW = dW - 8;
        // Разбиваем на строки: сначала по \n, потом по ширине
        List<String> visLines = new ArrayList<>();
        for (String raw : text.split("\n", -1)) {
            // A line that already fits is kept whole; empty lines from "\n\n" stay as empty rows.
            if (field_22793.method_1727(raw) <= innerW) { visLines.add(raw); continue; }
            // По символам
            StringBuilder cur = new StringBuilder();
            int ci = 0;
            while (ci < raw.length()) {
                int cp = raw.codePointAt(ci); int len = Character.charCount(cp);
                String ch = raw.substring(ci, ci+len);
                // The cur.length()>0 guard lets an over-wide single glyph take a row by itself
                // instead of looping.
                if (field_22793.method_1727(cur.toString()+ch) > innerW && cur.length()>0) {
                    visLines.add(cur.toString()); cur.setLength(0);
                }
                cur.append(ch); ci += len;
            }
            if (cur.length()>0) visLines.add(cur.toString());
        }
        int blockH = visLines.size()*10 + 4;
        g.method_25294(dX, y, dX+dW, y+blockH, bgColor);
        border(g, dX, y, dW, blockH, borderColor);
        int ly = y+2;
        for (String line : visLines) {
            g.method_51433(field_22793, line, dX+4, ly, textColor, false);
            ly += 10;
        }
        return y+blockH;
    }

    /**
     * Word-wraps on single spaces to dW-4 and draws rows 10 px apart, returning the y after the
     * last row. A word wider than the line is placed on its own row and overflows it.
     */
    private int drawWrappedSmall(class_332 g, String text, int dX, int y, int dW, int color) {
        int innerW=dW-4;
        String[] words=text.split(" ",-1);
        StringBuilder line=new StringBuilder();
        for (String word:words){
            String test=line.length()>0?line+" "+word:word;
            if (field_22793.method_1727(test)>innerW&&line.length()>0){
                // The word that did not fit starts the next row.
                g.method_51433(field_22793,line.toString(),dX,y,color,false); y+=10; line=new StringBuilder(word);
            } else {
                if (line.length()>0) line.append(" ");
                line.append(word);
            }
        }
        // Flushes the remaining text; a text that ends in an empty word still draws its partial
        // row.
        if (line.length()>0){ g.method_51433(field_22793,line.toString(),dX,y,color,false); y+=10; }
        return y;
    }

    /**
     * Estimates how many extra rows a text needs, counting each wrap. With maxW 100, a space 4 px
     * wide and three 40 px words, acc reaches 44, then 88, then 88+40 > 100 triggers one wrap, so
     * it returns 1; null or empty returns 0.
     */
    private int countExtraLines(String text, int maxW) {
        if (text==null||text.isEmpty()) return 0;
        int lines=0,acc=0;
        for (String word:text.split(" ",-1)){
            int ww=field_22793.method_1727(word);
            if (acc+ww>maxW&&acc>0){lines++;acc=ww+field_22793.method_1727(" ");}
            else acc+=ww+field_22793.method_1727(" ");
        }
        return lines;
    }

    // ── Контекстное меню сдач ────────────────────────────────────────
    private void renderSubCtxMenu(class_332 g, int mx, int my) {
        // Four entries make the menu 4*14+4 = 60 px tall; px and py are pulled back so it stays on
        // screen, and handleSubCtxClick repeats the same math to find the item.
        int ih=14, pw=190, ph=CTX_SUB.length*ih+4;
        int px=Math.min(ctxSubX,field_22789-pw-2), py=Math.min(ctxSubY,field_22790-ph-2);
        g.method_25294(px-1,py-1,px+pw+1,py+ph+1,C_CTX_BDR);
        g.method_25294(px,py,px+pw,py+ph,C_CTX_BG);
        int iy=py+2;
        for (String item:CTX_SUB){
            // Separators get a centered 1 px rule and no hover highlight.
            boolean sep=item.startsWith("─"), hov=!sep&&inBox(mx,my,px,iy,pw,ih);
            if(sep) g.method_25294(px+4,iy+ih/2,px+pw-4,iy+ih/2+1,C_BORDER);
            else {
                if(hov) g.method_25294(px,iy,px+pw,iy+ih,C_CTX_HVR);
                g.method_51433(field_22793,item,px+8,iy+3,C_TEXT,false);
            }
            iy+=ih;
        }
    }

    // ── Подвал ────────────────────────────────────────────────────────
    private void renderFooter(class_332 g, int mx, int my) {
        // The hint text changes with mode and lists the keys method_25404 handles there.
        int fy=field_22790-FOOTER_H;
        g.method_25294(0,fy,field_22789,field_22790,C_PANEL);
        g.method_25294(0,fy,field_22789,fy+1,C_BORDER);
        String hint=switch(mode){
            case LIST      -> "§8Enter — редактировать  |  Esc — закрыть";
            case EDIT      -> "§8Tab — след.поле  |  Ctrl+A — в конец  |  ←→ — курсор  |  Ctrl+←→ — слово  |  Home/End  |  Esc — отмена";
            case SUBMISSIONS -> "§8ЛКМ — выбрать  |  ПКМ — меню  |  Колёсико — прокрутка  |  Esc — назад";
        };
        g.method_51433(field_22793,hint,PAD,fy+8,C_DIM,false);
    }

    // ── Кнопка ────────────────────────────────────────────────────────
    private void renderBtn(class_332 g,int mx,int my,int bx,int by,int bw,int bh,String label,int lc,int bg){
        // Hovering swaps the fill for the hover color and draws the border in the label color.
        boolean hov=inBox(mx,my,bx,by,bw,bh);
        g.method_25294(bx,by,bx+bw,by+bh,hov?C_ITEM_HOV:bg); border(g,bx,by,bw,bh,hov?lc:C_BORDER);
        g.method_51433(field_22793,label,bx+5,by+3,lc,false);
    }

    // ════════════════════════════════════════════════════════════════════
    //  Ввод
    // ════════════════════════════════════════════════════════════════════

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // While the context menu is open, any click is handed to handleSubCtxClick and then closes
        // the menu, including clicks outside it.
        int x=(int)mx, y=(int)my;
        if (ctxSubOpen){ handleSubCtxClick(x,y); ctxSubOpen=false; return true; }
        // The close box is checked before mode-specific hits so it works from every mode.
        if (inBox(x,y,field_22789-14,4,10,12)){ method_25419(); return true; }

        switch (mode){
            case LIST -> {
                // Checked before the rows because the button overlaps the bottom of the list area.
                if (inBox(x,y,4,_newBtnY,LIST_W-8,16)){ startNewTask(); return true; }
                if (x<LIST_W){
                    // Walks rows with the same start and step as renderList, including rows
                    // scrolled out of view; those lie outside the panel, so the bounds test skips
                    // them.
                    int iy=listTop()+4-listScroll;
                    for (int i=0;i<tasks.size();i++){
                        if (inBox(x,y,2,iy,LIST_W-6,ITEM_H)){ selectedIdx=i;detailScroll=0;return true; }
                        iy+=ITEM_H+2;
                    }
                }
                // Button hits use the positions renderDetail stored on the last frame.
                if (selectedIdx>=0){
                    if (inBox(x,y,_editBtnX,_editBtnY,_editBtnW,_detailBtnH))   { startEditTask(tasks.get(selectedIdx)); return true; }
                    // Opening results resets selection and scroll; loadSubmissions fills the list
                    // later, so the view shows "no submissions" until the request finishes.
                    if (inBox(x,y,_subsBtnX,_subsBtnY,_subsBtnW,_detailBtnH))   { loadSubmissions(tasks.get(selectedIdx).id()); mode=Mode.SUBMISSIONS; subDetailScroll=0;subListScroll=0;selectedSubIdx=-1; return true; }
                    if (inBox(x,y,_assignBtnX,_assignBtnY,_assignBtnW,_detailBtnH)) { assignToAll(tasks.get(selectedIdx).id()); return true; }
                    if (inBox(x,y,_delBtnX,_delBtnY,_delBtnW,_detailBtnH))      { deleteTask(tasks.get(selectedIdx).id()); return true; }
                }
            }

            // handleEditClick returns nothing, so after it runs the click still reaches
            // super.method_25402.
            case EDIT -> handleEditClick(x,y,btn);

            case SUBMISSIONS -> {
                int backW=field_22793.method_1727("← Назад")+12;
                // Leaving the results view clears the submission selection but keeps the task
                // selection.
                if (inBox(x,y,PAD,_subBackBtnY,backW,14)){ mode=Mode.LIST;selectedSubIdx=-1; return true; }
                // Клик по списку сдач
                int lTop=_subBackBtnY+18, lBot=field_22790-FOOTER_H-2;
                // lTop here equals the list top in renderSubmissions, which is the back button's y
                // plus 18.
                if (inBox(x,y,PAD,lTop,SUB_LIST_W,lBot-lTop)){
                    int subIy=lTop+15-subListScroll;
                    for (int i=0;i<submissions.size();i++){
                        // Button 1 is the right mouse button in GLFW numbering; it opens the
                        // context menu at the pointer for that row, while other buttons select the
                        // row and reset the detail scroll.
                        if (inBox(x,y,PAD+1,subIy,218,36)){
                            if(btn==1){ ctxSubOpen=true;ctxSubX=x;ctxSubY=y;ctxSubIdx=i; }
                            else { selectedSubIdx=i;subDetailScroll=0; }
                            return true;
                        }
                        subIy+=37;
                    }
                }
                // Кнопки деталей
                if (selectedSubIdx>=0){
                    // Widths are rebuilt from the labels without the "§" prefix, which are the
                    // same strings renderSubDetail measures.
                    if (inBox(x,y,_subCopyCodeBtnX,_subCopyCodeBtnY,field_22793.method_1727("📋 Скопировать код")+10,DETAIL_BTN_H)){ copyCode(selectedSubIdx); return true; }
                    if (inBox(x,y,_subCopyOutBtnX,_subCopyOutBtnY,field_22793.method_1727("📄 Скопировать вывод")+10,DETAIL_BTN_H)){ copyOutput(selectedSubIdx); return true; }
                    if (inBox(x,y,_subDeleteBtnX,_subDeleteBtnY,field_22793.method_1727("🗑 Удалить")+10,DETAIL_BTN_H)){ deleteSubmission(selectedSubIdx); return true; }
                }
            }
        }
        // Clicks not handled above go to the superclass.
        return super.method_25402(mx,my,btn);
    }

    /** Обработка кликов в форме редактирования (все хит-тесты в абсолютных координатах с поправкой на скролл) */
    private void handleEditClick(int x, int y, int btn) {
        // fx matches x in renderEditForm. Checks run top to bottom and the first hit wins, so
        // order matters where areas overlap.
        int fx=16;

        // Поле "Название"
        if (inBox(x,y,fx,_titleFieldY-editFormScroll,field_22789-fx-8,FIELD_H)){ focusedSection=SEC_TITLE; return; }
        // Поле "Описание"
        if (inBox(x,y,fx,_descFieldY-editFormScroll,field_22789-fx-8,50)){ focusedSection=SEC_DESC; return; }
        // MinecraftAPI toggle
        if (inBox(x,y,fx,_apiToggleY-editFormScroll,170,14)){ editAllowApi=!editAllowApi; return; }
        // Добавить тест кейс
        int addW=field_22793.method_1727("+ Добавить тест")+14;
        // The add button width is measured from the same label renderEditForm uses.
        if (inBox(x,y,fx,_addTcBtnY-editFormScroll,addW,14)){ addTestCase(); return; }
        // Список тест-кейсов
        int tcY=_tcListStartY-editFormScroll;
        // Walks the cards with the 24 px step renderEditForm uses.
        for (int i=0;i<editTestCases.size();i++){
            // Как в renderEditForm: карточка шириной fw-22, а fw меньше на зазор скроллбара (7), когда форма прокручивается
            int tcW=field_22789-fx-8-(editFormContentH()>field_22790-TITLE_H-FOOTER_H-4?7:0)-22;
            // Кнопка удалить
            if (inBox(x,y,fx+tcW+4,tcY+4,14,14)){ deleteTestCase(i); return; }
            // Выбор тест кейса
            if (inBox(x,y,fx,tcY,tcW,22)){
                // Clicking the open card closes it (selectedTC back to -1); clicking another card
                // opens that one.
                selectedTC=selectedTC==i?-1:i;
                // Opening a case focuses its stdin, and each field cursor is put at the end of
                // that field's text; the fill to zero only matters if the index check below fails.
                if (selectedTC==i){ tcFocused=TCF_STDIN; focusedSection=SEC_TC; Arrays.fill(tcCursors,0);
                    if(selectedTC>=0&&selectedTC<editTestCases.size()){EditTC tc=editTestCases.get(selectedTC);tcCursors[TCF_LABEL]=tc.label.length();tcCursors[TCF_STDIN]=tc.stdin.length();tcCursors[TCF_EXPECTED]=tc.expected.length();tcCursors[TCF_TOL]=tc.tolerance.length();} }
                return;
            }
            // Advances to the next card's top.
            tcY+=24;
        }

        // Редактор выбранного тест кейса
        if (selectedTC>=0&&selectedTC<editTestCases.size()){
            EditTC tc=editTestCases.get(selectedTC);
            // matchMode кнопки
            for (int mi=0;mi<MODE_IDS.length;mi++){
                // Mode buttons are hit-tested at their stored positions; choosing one also moves
                // focus to the test-case section.
                if (inBox(x,y,_tcModeBtnX[mi],_tcModeBtnY[mi]-editFormScroll,_tcModeBtnW[mi],14)){
                    tc.matchMode=MODE_IDS[mi]; focusedSection=SEC_TC; return;
                }
            }
            // Метка
            if (inBox(x,y,fx,_tcFieldY[TCF_LABEL]-editFormScroll,field_22789-fx-8,FIELD_H)){ focusedSection=SEC_TC;tcFocused=TCF_LABEL; return; }
            // Tolerance
            if (inBox(x,y,fx,_tcFieldY[TCF_TOL]-editFormScroll,field_22789-fx-8,FIELD_H)&&"numeric".equals(tc.matchMode)){ focusedSection=SEC_TC;tcFocused=TCF_TOL; return; }
            // stdin
            if (inBox(x,y,fx,_tcFieldY[TCF_STDIN]-editFormScroll,field_22789-fx-8,50)){ focusedSection=SEC_TC;tcFocused=TCF_STDIN; return; }
            // expected
            if (inBox(x,y,fx,_tcFieldY[TCF_EXPECTED]-editFormScroll,field_22789-fx-8,50)){ focusedSection=SEC_TC;tcFocused=TCF_EXPECTED; return; }
        }

        // Кнопки сохранить/отмена
        int saveW=field_22793.method_1727("💾 Сохранить")+14, cancelW=field_22793.method_1727("Отмена")+14;
        // Save runs validation and the request in saveTask; on failure the form stays open with a
        // status message.
        if (inBox(x,y,fx,_saveBtnY-editFormScroll,saveW,16))   { saveTask(); return; }
        // Cancel only changes mode; the unsaved edits stay in the fields until startNewTask or
        // startEditTask overwrites them.
        if (inBox(x,y,fx+saveW+8,_cancelBtnY-editFormScroll,cancelW,16)){ mode=Mode.LIST; return; }
    }

    /**
     * Recomputes the menu geometry from renderSubCtxMenu; a click outside does nothing here, and
     * the caller closes the menu either way.
     */
    private void handleSubCtxClick(int x, int y) {
        int ih=14, pw=190, ph=CTX_SUB.length*ih+4;
        int px=Math.min(ctxSubX,field_22789-pw-2), py=Math.min(ctxSubY,field_22790-ph-2);
        if(x<px||x>px+pw||y<py||y>py+ph) return;
        int iy=py+2;
        for (String item:CTX_SUB){
            boolean sep=item.startsWith("─");
            if (!sep&&inBox(x,y,px,iy,pw,ih)){
                // Dispatch is by label text, so these cases must match CTX_SUB exactly; each
                // action uses ctxSubIdx from the right-click.
                switch(item){
                    case "📋 Скопировать код"  -> copyCode(ctxSubIdx);
                    case "📄 Скопировать вывод" -> copyOutput(ctxSubIdx);
                    case "🗑 Удалить ответ"     -> deleteSubmission(ctxSubIdx);
                    default -> {}
                }
                return;
            }
            iy+=ih;
        }
    }

    /**
     * d is the negated vertical delta cast to int, so a fractional delta below 1 becomes 0 and
     * moves nothing. Each step scrolls 12 px (10 for the student list), and the event is always
     * consumed.
     */
    public boolean method_25401(double mx, double my, double dx, double dy) {
        int d=(int)-dy;
        switch (mode){
            // The list limit is rows*(ITEM_H+2) minus the list height, e.g. 10 tasks (420 px) in a
            // 200 px list give 220; detailScroll has no upper bound here.
            case LIST -> { if ((int)mx<LIST_W){ int max=Math.max(0,tasks.size()*(ITEM_H+2)-listH()); listScroll=Math.max(0,Math.min(listScroll+d*12,max)); } else detailScroll=Math.max(0,detailScroll+d*12); }
            // The visible height subtracts 4 more than the title and footer, matching addTestCase
            // and Page Down.
            case EDIT -> { int maxS=Math.max(0,editFormContentH()-(field_22790-TITLE_H-FOOTER_H-4)); editFormScroll=Math.max(0,Math.min(editFormScroll+d*12,maxS)); }
            // Scrolls the student list when the pointer is over its column, using the same 37 px
            // step as the layout; otherwise it scrolls the detail panel.
            case SUBMISSIONS -> { int lTop=_subBackBtnY+18, lBot=field_22790-FOOTER_H-2; if((int)mx>=PAD&&(int)mx<PAD+SUB_LIST_W){int tot=submissions.size()*37,vis=lBot-lTop-15;subListScroll=Math.max(0,Math.min(subListScroll+d*10,Math.max(0,tot-vis)));}else subDetailScroll=Math.max(0,subDetailScroll+d*12); }
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Control is read from the modifier bitmask for word moves, Home/End jumps and the
        // clipboard keys.
        boolean ctrl=(mods&GLFW.GLFW_MOD_CONTROL)!=0, shift=(mods&GLFW.GLFW_MOD_SHIFT)!=0;
        // Any key just closes an open context menu.
        if (ctxSubOpen){ ctxSubOpen=false; return true; }
        // Esc leaves edit or results mode for the list without saving; from the list it closes the
        // screen.
        if (key==GLFW.GLFW_KEY_ESCAPE){
            if (mode!=Mode.LIST){ mode=Mode.LIST;selectedSubIdx=-1; return true; }
            method_25419(); return true;
        }
        // Enter in the list opens the selected task for editing, the same as the edit button.
        if (mode==Mode.LIST&&selectedIdx>=0&&(key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER)){
            startEditTask(tasks.get(selectedIdx)); return true;
        }
        if (mode==Mode.EDIT){
            // Tab — переключение секций
            if (key==GLFW.GLFW_KEY_TAB){
                // Tab goes title → description → the open case's label, or back to title if no
                // case is open. Inside a case it goes label → stdin → expected → tolerance →
                // title, skipping tolerance unless the mode is numeric.
                if      (focusedSection==SEC_TITLE)  focusedSection=SEC_DESC;
                else if (focusedSection==SEC_DESC)   {
                    if (selectedTC>=0){focusedSection=SEC_TC;tcFocused=TCF_LABEL;}
                    else focusedSection=SEC_TITLE;
                }
                else { // SEC_TC: label→stdin→expected→tolerance→название
                    boolean isNum=selectedTC>=0&&selectedTC<editTestCases.size()&&
                            "numeric".equals(editTestCases.get(selectedTC).matchMode);
                    int next=tcFocused+1;
                    // Skipping index 3 makes next 4, which is TC_FIELD_COUNT, so focus returns to
                    // the title.
                    if(!isNum&&next==TCF_TOL) next++; // пропускаем tolerance если не numeric
                    if(next>=TC_FIELD_COUNT){focusedSection=SEC_TITLE;tcFocused=TCF_LABEL;}
                    else tcFocused=next;
                }
                return true;
            }
            // Enter/NP_ENTER
            if (key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){
                // Enter inserts a newline only in the description, stdin and expected fields; in
                // one-line fields it is consumed and does nothing.
                boolean isMultiline=focusedSection==SEC_DESC||(focusedSection==SEC_TC&&(tcFocused==TCF_STDIN||tcFocused==TCF_EXPECTED));
                // The value is set before the cursor because setCursorInFocused clamps against the
                // current text; in the other order pos+1 would be clamped to the old length.
                if (isMultiline){String v=getFocusedValue();int pos=getCursorInFocused();setFocusedValue(v.substring(0,pos)+"\n"+v.substring(pos));setCursorInFocused(pos+1);}
                return true;
            }
            // Backspace
            if (key==GLFW.GLFW_KEY_BACKSPACE){ doBackspace(); return true; }
            // Delete
            if (key==GLFW.GLFW_KEY_DELETE){ doDelete(); return true; }
            // Стрелки
            if (key==GLFW.GLFW_KEY_LEFT) { moveCursor(-1,ctrl); return true; }
            if (key==GLFW.GLFW_KEY_RIGHT){ moveCursor(+1,ctrl); return true; }
            if (key==GLFW.GLFW_KEY_UP)   { moveCursorLine(-1); return true; }
            if (key==GLFW.GLFW_KEY_DOWN) { moveCursorLine(+1); return true; }
            // Plain Home and End move within the logical line, split at newlines; with Control
            // they go to the start or end of the whole field.
            if (key==GLFW.GLFW_KEY_HOME) { if(ctrl) setCursorInFocused(0); else moveCursorLineHome(); return true; }
            if (key==GLFW.GLFW_KEY_END)  { if(ctrl) setCursorInFocused(getFocusedValue().length()); else moveCursorLineEnd(); return true; }
            // Ctrl+A
            if (ctrl&&key==GLFW.GLFW_KEY_A){ setCursorInFocused(getFocusedValue().length()); return true; }
            // Ctrl+C
            if (ctrl&&key==GLFW.GLFW_KEY_C){ String v=getFocusedValue(); if(!v.isBlank()) class_310.method_1551().field_1774.method_1455(v); return true; }
            // Ctrl+X
            if (ctrl&&key==GLFW.GLFW_KEY_X){ String v=getFocusedValue(); if(!v.isBlank()){class_310.method_1551().field_1774.method_1455(v);setFocusedValue("");setCursorInFocused(0);} return true; }
            // Ctrl+V
            if (ctrl&&key==GLFW.GLFW_KEY_V){
                // Paste inserts at the cursor and moves the cursor after the inserted text; pasted
                // newlines also land in one-line fields, which then show only their last line.
                String clip=class_310.method_1551().field_1774.method_1460();
                if(clip!=null&&!clip.isEmpty()){String v=getFocusedValue();int pos=getCursorInFocused();setFocusedValue(v.substring(0,pos)+clip+v.substring(pos));setCursorInFocused(pos+clip.length());}
                return true;
            }
            // PgDn/PgUp — скролл формы
            if (key==GLFW.GLFW_KEY_PAGE_DOWN){ int maxS=Math.max(0,editFormContentH()-(field_22790-TITLE_H-FOOTER_H-4)); editFormScroll=Math.min(editFormScroll+30,maxS); return true; }
            // Page keys move the form 30 px; Page Down clamps to the same content estimate as the
            // wheel.
            if (key==GLFW.GLFW_KEY_PAGE_UP)  { editFormScroll=Math.max(0,editFormScroll-30); return true; }
        }
        // Keys not handled above, or any key outside edit mode, go to the superclass.
        return super.method_25404(key,scan,mods);
    }

    /**
     * In edit mode each typed character of code 32 or above is inserted at the cursor of the
     * focused field; control characters and input in other modes return false.
     */
    public boolean method_25400(char c, int mods) {
        if (mode==Mode.EDIT&&c>=32){
            String v=getFocusedValue(); int pos=getCursorInFocused();
            setFocusedValue(v.substring(0,pos)+c+v.substring(pos));
            setCursorInFocused(pos+1);
            return true;
        }
        return false;
    }

    // ── Доступ к фокусированному полю ────────────────────────────────
    private String getFocusedValue(){
        // Maps focusedSection and tcFocused to the backing string; with SEC_TC and no valid
        // selected case it returns "", which makes the editing helpers work on an empty value.
        if (focusedSection==SEC_TITLE) return editTitle;
        if (focusedSection==SEC_DESC)  return editDescription;
        if (focusedSection==SEC_TC&&selectedTC>=0&&selectedTC<editTestCases.size()){
            EditTC tc=editTestCases.get(selectedTC);
            return switch(tcFocused){
                case TCF_LABEL    -> tc.label;
                case TCF_STDIN    -> tc.stdin;
                case TCF_EXPECTED -> tc.expected;
                case TCF_TOL      -> tc.tolerance;
                default           -> "";
            };
        }
        return "";
    }
    /**
     * Writes into the same field getFocusedValue reads; with no valid case in SEC_TC the write is
     * dropped.
     */
    private void setFocusedValue(String v){
        if (focusedSection==SEC_TITLE)     editTitle=v;
        else if (focusedSection==SEC_DESC) editDescription=v;
        else if (focusedSection==SEC_TC&&selectedTC>=0&&selectedTC<editTestCases.size()){
            EditTC tc=editTestCases.get(selectedTC);
            switch(tcFocused){
                case TCF_LABEL    -> tc.label=v;
                case TCF_STDIN    -> tc.stdin=v;
                case TCF_EXPECTED -> tc.expected=v;
                case TCF_TOL      -> tc.tolerance=v;
                default -> {}
            }
        }
    }
    /**
     * Title and description cursors come straight from mainCursors; a test-case cursor is capped
     * at its field length.
     */
    private int getCursorInFocused(){
        if (focusedSection==SEC_TITLE) return mainCursors[0];
        if (focusedSection==SEC_DESC)  return mainCursors[1];
        // курсор тест-кейса может устареть после удаления кейса — держим в пределах значения
        if (focusedSection==SEC_TC)    return Math.min(tcCursors[tcFocused],getFocusedValue().length());
        return 0;
    }
    /**
     * Clamps to 0..length of the current value, so every caller that changes the text must set the
     * value first and the cursor second.
     */
    private void setCursorInFocused(int pos){
        String v=getFocusedValue();
        int safe=Math.max(0,Math.min(pos,v.length()));
        if (focusedSection==SEC_TITLE) mainCursors[0]=safe;
        else if (focusedSection==SEC_DESC) mainCursors[1]=safe;
        else if (focusedSection==SEC_TC)   tcCursors[tcFocused]=safe;
    }

    /**
     * Removes the one char unit before the cursor and moves it back; at position 0 nothing
     * changes.
     */
    private void doBackspace(){
        String v=getFocusedValue(); int pos=getCursorInFocused();
        if(pos<=0) return;
        setFocusedValue(v.substring(0,pos-1)+v.substring(pos)); setCursorInFocused(pos-1);
    }
    /**
     * Removes the char unit at the cursor and leaves the cursor where it is; at the end nothing
     * changes.
     */
    private void doDelete(){
        String v=getFocusedValue(); int pos=getCursorInFocused();
        if(pos>=v.length()) return;
        setFocusedValue(v.substring(0,pos)+v.substring(pos+1));
    }

    /**
     * Word moves: leftward it skips spaces, then non-space characters up to a space or newline, so
     * "foo bar" with the cursor at 7 goes to 4. Rightward it skips spaces and newlines, then a
     * word. A plain step is one char clamped to the text.
     */
    private void moveCursor(int dir, boolean byWord) {
        String v=getFocusedValue(); int pos=getCursorInFocused();
        if (byWord){
            if(dir<0){ while(pos>0&&v.charAt(pos-1)==' ') pos--; while(pos>0&&v.charAt(pos-1)!=' '&&v.charAt(pos-1)!='\n') pos--; }
            else { while(pos<v.length()&&(v.charAt(pos)==' '||v.charAt(pos)=='\n')) pos++; while(pos<v.length()&&v.charAt(pos)!=' '&&v.charAt(pos)!='\n') pos++; }
        } else pos=Math.max(0,Math.min(v.length(),pos+dir));
        setCursorInFocused(pos);
    }

    /** ↑↓ — двигаем курсор по визуальным строкам */
    private void moveCursorLine(int dir) {
        // Up and Down move by visual row: the cursor's row is found as in drawField and the column
        // is kept by char index.
        String v=getFocusedValue(); int pos=getCursorInFocused();
        // fw matches renderEditForm's field width when the 7 px scrollbar gap is present.
        int fw=field_22789-16-8-7;
        List<VisLine> vl=buildVisLines(v, fw);
        // найти текущую визуальную строку и колонку
        int curIdx=0;
        // A cursor at a row's end belongs to that row, the same rule drawField uses to place the
        // cursor.
        for(int i=0;i<vl.size();i++){
            VisLine line=vl.get(i);
            int lineEnd=line.bufStart()+line.text().length();
            if(i==vl.size()-1){ curIdx=i; break; }
            if(pos<=lineEnd){ curIdx=i; break; }
        }
        // On the first row Up goes to index 0, and on the last row Down goes to the end of the
        // text.
        int targetIdx=Math.max(0,Math.min(vl.size()-1,curIdx+dir));
        if(targetIdx==curIdx){
            // уже первая/последняя — в начало/конец
            setCursorInFocused(dir<0?0:v.length()); return;
        }
        // The column is a char count, not a pixel offset, clamped to the target row's length; from
        // column 8 onto a 5-char row the cursor lands at that row's end.
        int colInLine=pos-vl.get(curIdx).bufStart();
        VisLine target=vl.get(targetIdx);
        int newCol=Math.min(colInLine,target.text().length());
        setCursorInFocused(target.bufStart()+newCol);
    }
    /**
     * Finds the start of the logical line: the index after the previous newline, or 0 when there
     * is none (pos 0 searches from -1 and gets -1). For "ab\ncd" at 5, the newline at 2 gives 3.
     */
    private void moveCursorLineHome(){ String v=getFocusedValue();int pos=getCursorInFocused();int lineStart=v.lastIndexOf('\n',pos-1)+1;setCursorInFocused(lineStart); }
    /**
     * Moves to the next newline at or after the cursor, or to the text end if there is none.
     */
    private void moveCursorLineEnd(){  String v=getFocusedValue();int pos=getCursorInFocused();int lineEnd=v.indexOf('\n',pos);setCursorInFocused(lineEnd<0?v.length():lineEnd); }

    // ── Управление тест-кейсами ───────────────────────────────────────
    private void addTestCase() {
        // New cases start as "trim" with a numbered label, are selected, and get stdin focus; all
        // cursors go to 0, which is the end of the empty stdin.
        EditTC tc=new EditTC();
        tc.label="Тест "+(editTestCases.size()+1);
        tc.matchMode="trim";
        editTestCases.add(tc);
        selectedTC=editTestCases.size()-1;
        tcFocused=TCF_STDIN; focusedSection=SEC_TC;
        Arrays.fill(tcCursors,0);
        // скроллим к добавленному тест кейсу
        int maxS=Math.max(0,editFormContentH()-(field_22790-TITLE_H-FOOTER_H-4));
        // Jumps to the bottom, using the content height that already counts the new card and the
        // open editor.
        editFormScroll=maxS;
    }
    /**
     * Keeps the selection on the same case where possible. Deleting a case above it shifts the
     * index down; deleting the selected case leaves the index on the case that moves into its
     * place, clamped to the end or -1 when none remain. E.g. three cases, selected 2, delete 0
     * gives 1.
     */
    private void deleteTestCase(int idx){
        if(idx<0||idx>=editTestCases.size()) return;
        editTestCases.remove(idx);
        if(idx<selectedTC) selectedTC--; // выбранный кейс сдвинулся вверх
        if(selectedTC>=editTestCases.size()) selectedTC=editTestCases.size()-1;
    }

    // ── Редактирование ────────────────────────────────────────────────
    private void startNewTask(){
        // Resets every form field so nothing carries over from a previous edit; editId empty marks
        // the task as new.
        editId=""; editTitle=""; editDescription=""; editAllowApi=false;
        editFormScroll=0;
        editTestCases.clear();
        selectedTC=-1;
        Arrays.fill(mainCursors,0); Arrays.fill(tcCursors,0);
        focusedSection=SEC_TITLE;
        // Starts with one case so the form already meets saveTask's non-empty rule.
        addTestCase(); // начинаем с одного тест кейса
        mode=Mode.EDIT;
    }

    private void startEditTask(TaskMeta t){
        // Fetches the full task on a virtual thread and fills the form through execute; the screen
        // switches to edit mode only after the data arrives, and on failure it stays in the list
        // with an error status.
        Thread.ofVirtual().start(()->{
            try {
                var full=fetchJson("http://localhost:25575/api/task/get?id="+enc(t.id()));
                class_310.method_1551().execute(()->{
                    editId=t.id(); editTitle=getString(full,"title"); editDescription=getString(full,"description");
                    editAllowApi=full.has("allowMinecraftAPI")&&full.get("allowMinecraftAPI").getAsBoolean();
                    editTestCases.clear(); selectedTC=-1; editFormScroll=0;
                    Arrays.fill(mainCursors,0); Arrays.fill(tcCursors,0);
                    mainCursors[0]=editTitle.length(); mainCursors[1]=editDescription.length();
                    // A non-empty testCases array is used as given; otherwise a single "Тест 1"
                    // case is built from the top-level stdinData, expectedOutput and matchMode
                    // fields.
                    if(full.has("testCases")&&full.getAsJsonArray("testCases").size()>0){
                        for(JsonElement el:full.getAsJsonArray("testCases")){
                            var tc=el.getAsJsonObject();
                            editTestCases.add(new EditTC(getString(tc,"label"),getString(tc,"stdin"),getString(tc,"expected"),getString(tc,"matchMode"),getString(tc,"tolerance")));
                        }
                    } else {
                        EditTC tc=new EditTC("Тест 1",getString(full,"stdinData"),getString(full,"expectedOutput"),getString(full,"matchMode"),"");
                        if(tc.matchMode.isBlank()) tc.matchMode="trim";
                        editTestCases.add(tc);
                    }
                    // The first case opens with each field cursor at its text end, while focus
                    // stays on the title.
                    if(!editTestCases.isEmpty()){
                        selectedTC=0; EditTC tc=editTestCases.get(0);
                        tcCursors[TCF_LABEL]=tc.label.length(); tcCursors[TCF_STDIN]=tc.stdin.length();
                        tcCursors[TCF_EXPECTED]=tc.expected.length(); tcCursors[TCF_TOL]=tc.tolerance.length();
                    }
                    focusedSection=SEC_TITLE; mode=Mode.EDIT;
                });
            } catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка загрузки: "+e.getMessage()));}
        });
    }

    /**
     * Refuses to send without a non-blank title or with no cases and says why in the status line.
     */
    private void saveTask(){
        if (editTitle.isBlank()){showStatus("§cВведи название задания");return;}
        if (editTestCases.isEmpty()){showStatus("§cДобавь хотя бы один тест-кейс");return;}
        // The creator name is the current player's name when a player is present, otherwise
        // "Teacher".
        String tName=class_310.method_1551().field_1724!=null?class_310.method_1551().field_1724.method_5477().getString():"Teacher";
        JsonObject body=new JsonObject();
        // The id goes into the body only when an existing task is being edited.
        if(!editId.isBlank()) body.addProperty("id",editId);
        body.addProperty("title",editTitle); body.addProperty("description",editDescription);
        body.addProperty("allowMinecraftAPI",editAllowApi); body.addProperty("createdBy",tName);

        // Старые поля заполняются из первого тест-кейса
        EditTC first=editTestCases.get(0);
        // The top-level expectedOutput, stdinData and matchMode come from the first case; these
        // are the same names startEditTask reads when a task has no testCases array.
        body.addProperty("expectedOutput",first.expected); body.addProperty("stdinData",first.stdin); body.addProperty("matchMode",first.matchMode);

        // Тест-кейсы
        JsonArray tcArr=new JsonArray();
        for(int i=0;i<editTestCases.size();i++){
            EditTC tc=editTestCases.get(i); JsonObject tco=new JsonObject();
            // Blank labels are saved as "Тест N" with the 1-based index, the same name the card
            // list shows.
            tco.addProperty("label",tc.label.isBlank()?"Тест "+(i+1):tc.label);
            tco.addProperty("stdin",tc.stdin); tco.addProperty("expected",tc.expected);
            tco.addProperty("matchMode",tc.matchMode); tco.addProperty("tolerance",tc.tolerance);
            tcArr.add(tco);
        }
        body.add("testCases",tcArr);

        // The body is serialized on the calling thread, before the background request starts.
        String bs=body.toString();
        Thread.ofVirtual().start(()->{
            try{
                String r=postJsonResponse("http://localhost:25575/api/task/save",bs);
                // Failure is reported two ways: postJsonResponse throws on HTTP 400 or above, and
                // a body with status "error" throws with its message; both end in the catch that
                // shows it.
                JsonObject rj=GSON.fromJson(r,JsonObject.class);
                if("error".equals(getString(rj,"status"))) throw new RuntimeException(getString(rj,"message"));
                // On success it returns to the list and reloads it, so the saved task appears with
                // its updated counts.
                class_310.method_1551().execute(()->{showStatus("§aЗадание сохранено!");mode=Mode.LIST;refreshTasks();});
            }catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка: "+e.getMessage()));}
        });
    }

    private void assignToAll(String taskId){
        // Sends the task id with all set to true; success and failure are reported only through
        // the status line.
        JsonObject b=new JsonObject();b.addProperty("taskId",taskId);b.addProperty("all",true);
        Thread.ofVirtual().start(()->{try{postJson("http://localhost:25575/api/task/assign",b.toString());class_310.method_1551().execute(()->showStatus("§aРаздано всем!"));}catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка: "+e.getMessage()));}});
    }

    private void deleteTask(String taskId){
        JsonObject b=new JsonObject();b.addProperty("id",taskId);
        // After deletion the selection is cleared before the reload, so the detail panel shows the
        // "choose a task" hint.
        Thread.ofVirtual().start(()->{try{postJson("http://localhost:25575/api/task/delete",b.toString());class_310.method_1551().execute(()->{showStatus("§aУдалено");selectedIdx=-1;refreshTasks();});}catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка: "+e.getMessage()));}});
    }

    private void loadSubmissions(String taskId){
        // Old rows are cleared immediately; the new ones are added later through execute.
        submissions.clear();
        Thread.ofVirtual().start(()->{
            try{
                var r=fetchJson("http://localhost:25575/api/task/submissions?taskId="+enc(taskId));
                List<SubmissionEntry> ld=new ArrayList<>();
                if(r.has("submissions")) for(JsonElement el:r.getAsJsonArray("submissions")){
                    JsonObject s=el.getAsJsonObject();
                    // Per-test results are kept as the raw JSON array, or null when the entry has
                    // none.
                    JsonArray tr=s.has("testResults")?s.getAsJsonArray("testResults"):null;
                    ld.add(new SubmissionEntry(getString(s,"player"),s.has("passed")&&s.get("passed").getAsBoolean(),
                            getString(s,"output"),getString(s,"expected"),getString(s,"playerCode"),
                            s.has("firstPassedAt")?s.get("firstPassedAt").getAsLong():0,
                            s.has("submittedAt")?s.get("submittedAt").getAsLong():0, tr));
                }
                // The first submission is selected automatically when any arrived.
                class_310.method_1551().execute(()->{submissions.addAll(ld);if(!submissions.isEmpty())selectedSubIdx=0;});
            }catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка: "+e.getMessage()));}
        });
    }

    /**
     * Both copy actions ignore an out-of-range index and report a blank value instead of copying
     * it; they copy with the same method_1455 call the form's Ctrl+C uses.
     */
    private void copyCode(int idx){ if(idx<0||idx>=submissions.size()) return; String c=submissions.get(idx).playerCode(); if(c.isBlank()){showStatus("§8Код пустой");return;} class_310.method_1551().field_1774.method_1455(c); showStatus("§a📋 Скопировано: "+submissions.get(idx).player()); }
    private void copyOutput(int idx){ if(idx<0||idx>=submissions.size()) return; String c=submissions.get(idx).output(); if(c.isBlank()){showStatus("§8Вывод пустой");return;} class_310.method_1551().field_1774.method_1455(c); showStatus("§a📄 Скопировано: "+submissions.get(idx).player()); }

    /**
     * Needs a selected task, since the request names the task by tasks[selectedIdx] and the
     * student by player.
     */
    private void deleteSubmission(int idx){
        if(idx<0||idx>=submissions.size()||selectedIdx<0) return;
        String tid=tasks.get(selectedIdx).id(), pl=submissions.get(idx).player();
        JsonObject b=new JsonObject();b.addProperty("taskId",tid);b.addProperty("player",pl);
        Thread.ofVirtual().start(()->{
            try{postJson("http://localhost:25575/api/task/deletesubmission",b.toString());
                // The row is removed only after the service accepts, and the selection is clamped
                // to the new size or set to -1 when the list is empty.
                class_310.method_1551().execute(()->{showStatus("§aУдалено: "+pl);submissions.remove(idx);selectedSubIdx=submissions.isEmpty()?-1:Math.min(selectedSubIdx,submissions.size()-1);subDetailScroll=0;});
            }catch(Exception e){class_310.method_1551().execute(()->showStatus("§cОшибка: "+e.getMessage()));}
        });
    }

    /**
     * loading is set while the request runs, which shows the "⟳" mark in the title bar and hides
     * the "no tasks" text; both the success and failure paths clear it.
     */
    private void refreshTasks(){
        loading=true;
        Thread.ofVirtual().start(()->{
            try{
                var r=fetchJson("http://localhost:25575/api/task/list");
                List<TaskMeta> ld=new ArrayList<>();
                if(r.has("tasks")) for(JsonElement el:r.getAsJsonArray("tasks")){
                    JsonObject t=el.getAsJsonObject();
                    ld.add(new TaskMeta(getString(t,"id"),getString(t,"title"),getString(t,"description"),
                            getString(t,"createdBy"),getString(t,"matchMode"),
                            t.has("allowMinecraftAPI")&&t.get("allowMinecraftAPI").getAsBoolean(),
                            t.has("testCaseCount")?t.get("testCaseCount").getAsInt():0));
                }
                // The list is replaced in one step, so rows from the old and new lists are never
                // mixed.
                class_310.method_1551().execute(()->{tasks.clear();tasks.addAll(ld);loading=false;if(tasks.isEmpty())showStatus("§8Заданий нет");});
            }catch(Exception e){class_310.method_1551().execute(()->{loading=false;showStatus("§cОшибка: "+e.getMessage());});}
        });
    }

    // ── HTTP ──────────────────────────────────────────────────────────
    private static final Gson GSON=new Gson();

    /**
     * Creates a new client for each request and parses the body as a JSON object; unlike
     * postJsonResponse, the status code is not examined here.
     */
    private JsonObject fetchJson(String url) throws Exception {
        var c=HttpClient.newHttpClient();
        var r=c.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),HttpResponse.BodyHandlers.ofString());
        return GSON.fromJson(r.body(),JsonObject.class);
    }
    /**
     * Used where only success or failure matters; the response body is ignored.
     */
    private void postJson(String u, String b) throws Exception {
        postJsonResponse(u,b);
    }
    /**
     * Sends the body with a JSON content type; a status of 400 or higher throws with the code and
     * body, which callers show in the status line.
     */
    private String postJsonResponse(String url, String body) throws Exception {
        var c=HttpClient.newHttpClient();
        var r=c.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type","application/json").build(),HttpResponse.BodyHandlers.ofString());
        if(r.statusCode()>=400) throw new RuntimeException("HTTP "+r.statusCode()+": "+r.body());
        return r.body();
    }

    /**
     * Stamps the current tick so method_25394 shows the message for the next 100 frames.
     */
    private void showStatus(String msg){statusMsg=msg;statusTick=tick;}

    // ── Утилиты ───────────────────────────────────────────────────────
    private static boolean inBox(int mx,int my,int x,int y,int w,int h){return mx>=x&&mx<=x+w&&my>=y&&my<=y+h;}
    /**
     * Draws a 1 px frame inside the w×h box from four thin rectangles.
     */
    private static void border(class_332 g,int x,int y,int w,int h,int c){g.method_25294(x,y,x+w,y+1,c);g.method_25294(x,y+h-1,x+w,y+h,c);g.method_25294(x,y,x+1,y+h,c);g.method_25294(x+w-1,y,x+w,y+h,c);}
    /**
     * Newlines become " ↵ " before the length check, so they count toward max; longer results keep
     * max-1 chars plus "…", e.g. "abcdefghij" with max 5 becomes "abcd…". null gives "".
     */
    private static String trunc(String s,int max){if(s==null)return "";s=s.replace("\n"," ↵ ");return s.length()>max?s.substring(0,max-1)+"…":s;}
    /**
     * A missing key or JSON null gives "", so values parsed through it never hold null strings.
     */
    private static String getString(JsonObject o,String k){return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}
    /**
     * UTF-8 URL-encodes ids put into query strings.
     */
    private static String enc(String s){return URLEncoder.encode(s,StandardCharsets.UTF_8);}
    /**
     * 0 means no time and gives ""; other values are epoch milliseconds shown in the system zone
     * as day.month and time.
     */
    private static String formatTime(long ms){if(ms==0)return "";return ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms),ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM HH:mm:ss"));}
    /**
     * An unknown mode id is shown as the raw id, so modes outside MODE_IDS still get a badge.
     */
    private static String modeLabel(String m){for(int i=0;i<MODE_IDS.length;i++)if(MODE_IDS[i].equals(m))return MODE_LABELS[i];return m;}
    private static int modeIndex(String m){for(int i=0;i<MODE_IDS.length;i++)if(MODE_IDS[i].equals(m))return i;return -1;}
    /**
     * Unknown modes fall back to grey.
     */
    private static int modeColor(String m){return switch(m){case "trim"->C_ACCENT;case "exact"->C_RED;case "contains"->C_GREEN;case "regex"->C_YELLOW;case "tokens"->0xFF74C7EC;case "set"->0xFF94E2D5;case "numeric"->0xFFCBA6F7;case "lines_any"->0xFFEBA0AC;case "all_of"->0xFFDFE090;default->0xFF888888;};}

    public boolean method_25421(){return false;}
}
