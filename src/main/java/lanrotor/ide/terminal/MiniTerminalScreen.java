package lanrotor.ide.terminal;

import lanrotor.ide.IDEScreen;
import lanrotor.ide.TerminalManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Мини-терминал — свободно перемещаемый оконный экран поверх Minecraft.
 * <p>
 * Можно перетаскивать за заголовок.
 * Позиция сохраняется в static-полях между открытиями.
 * <p>
 * НЕ ставит игру на паузу.
 */
@Environment(EnvType.CLIENT)
public class MiniTerminalScreen extends class_437 {

    // ── Window geometry (persisted) ───────────────────────────────
    private static final int W = 380;
    private static final int H = 220;
    private static int savedX = -1, savedY = -1;

    private int winX, winY;
    private boolean dragging = false;
    private int dragOffX, dragOffY;

    // ── Terminal output ───────────────────────────────────────────
    private final TerminalManager terminal;
    private String input = "";
    private int inputCursor = 0;
    private long tick = 0;
    private int termScroll = 0;

    // ── Layout constants ──────────────────────────────────────────
    private static final int HEADER_H = 18;
    private static final int INPUT_H = 16;
    private static final int BTN_H = 14;
    private static final int PADDING = 6;

    // Colors
    private static final int C_BG = 0xEE0C0C0C;
    private static final int C_HEADER = 0xEE1A1A1A;
    private static final int C_BORDER = 0xFF007ACC;
    private static final int C_TEXT = 0xFFD4D4D4;
    private static final int C_DIM = 0xFF858585;
    private static final int C_INPUT_BG = 0xFF1E1E1E;
    private static final int C_CURSOR = 0xFFAEAFAD;
    private static final int C_RUN = 0xFF2D6A2D;
    private static final int C_KILL = 0xFF6A2020;
    private static final int C_RST = 0xFF0A3A60;
    private static final int C_SEL_BG = 0xFF264F78;

    // ── Terminal selection state ──────────────────────────────────
    private int tSelStartLine = -1, tSelStartCol = 0;
    private int tSelEndLine = -1, tSelEndCol = 0;
    private long tSelLastClick = 0;
    private int tSelLastLine = -1;

    // ── Geometry for mini-terminal ────────────────────────────────
    private int _termVisN = 0;
    private int _termLineH = 10;
    private int _termContentTop = 0;
    private int _termTextLeft = 0;

    public MiniTerminalScreen(TerminalManager terminal) {
        super(class_2561.method_43470("Terminal"));
        this.terminal = terminal;
    }

    @Override
    protected void method_25426() {
        // Центрируем, если позиция не задана или вышла за экран
        if (savedX < 0 || savedX > field_22789 - W) savedX = (field_22789 - W) / 2;
        if (savedY < 0 || savedY > field_22790 - H) savedY = (field_22790 - H) / 2;
        winX = savedX;
        winY = savedY;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        tick++;
        // Затемнение поверх игры (не полная чёрная завеса)
        g.method_25294(0, 0, field_22789, field_22790, 0x55000000);
        renderWindow(g, mx, my);
        // Подсказка «Alt — вернуться в игру»
        String hint = "Alt — вернуться в игру  |  Esc — закрыть";
        g.method_51433(field_22793, hint, (field_22789 - field_22793.method_1727(hint)) / 2,
                field_22790 - 14, C_DIM, false);
        super.method_25394(g, mx, my, delta);
    }

    private void renderWindow(class_332 g, int mx, int my) {
        int x = winX, y = winY, w = W, h = H;

        // Тень
        g.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, 0x88000000);
        // Рамка
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, C_BORDER);
        // Фон
        g.method_25294(x, y, x + w, y + h, C_BG);
        // Заголовок
        g.method_25294(x, y, x + w, y + HEADER_H, C_HEADER);
        g.method_25294(x, y + HEADER_H - 1, x + w, y + HEADER_H, C_BORDER);
        boolean pythonRunning = terminal.isPythonRunning();
        boolean shellRunning = terminal.isRunning();
        String dot;
        int dotCol;
        if (pythonRunning) {
            dot = (tick / 8) % 2 == 0 ? "●" : "○";
            dotCol = 0xFFFFCC00;
        } else if (shellRunning) {
            dot = "●";
            dotCol = 0xFF33AA33;
        } else {
            dot = "■";
            dotCol = 0xFF555555;
        }
        g.method_51433(field_22793, dot, x + 5, y + 4, dotCol, false);
        g.method_51433(field_22793, ">_ Terminal", x + 15, y + 4, C_TEXT, false);

        // Кнопка закрытия
        boolean hovX = mx >= x + w - 14 && mx < x + w - 2 && my >= y + 2 && my < y + HEADER_H - 2;
        g.method_25294(x + w - 14, y + 2, x + w - 2, y + HEADER_H - 2, hovX ? 0xFF7A2020 : C_HEADER);
        g.method_51433(field_22793, "×", x + w - 11, y + 4, hovX ? 0xFFFF8888 : C_DIM, false);

        // Область вывода
        int outTop = y + HEADER_H + 2;
        int btnAreaH = BTN_H + 4;
        int outBot = y + h - INPUT_H - 2 - btnAreaH - 2;
        int lh = 10;
        int visN = Math.max(1, (outBot - outTop) / lh);

        // Сохраняем геометрию для selection
        _termVisN = visN;
        _termLineH = lh;
        _termContentTop = outTop;
        _termTextLeft = x + PADDING;

        String[] lines = terminal.getLines();
        int start = Math.max(0, lines.length - visN - termScroll);

        g.method_44379(x, outTop, x + w, outBot);
        for (int i = start, ty = outTop + 1; i < lines.length && ty < outBot; i++, ty += lh)
            renderTermLine(g, lines[i], i, x + PADDING, ty, lh, x + w - PADDING);
        g.method_44380();

        // Кнопки
        int bx = x + PADDING;
        int btnY = outBot + 2;
        bx = tBtn(g, mx, my, bx, btnY, "▶ Run",     C_RUN) + 3;
        bx = tBtn(g, mx, my, bx, btnY, "■ Kill",    C_KILL) + 3;
        bx = tBtn(g, mx, my, bx, btnY, "⟳ Restart", C_RST) + 3;
        tBtn(g, mx, my, bx, btnY, "Copy",   0xFF0E4A7A);

        // Строка ввода
        int inpY = y + h - INPUT_H;
        g.method_25294(x, inpY, x + w, y + h, C_INPUT_BG);
        g.method_25294(x, inpY, x + w, inpY + 1, C_BORDER);

        String prompt = shellRunning ? "$ " : "✗ ";
        int pw = field_22793.method_1727(prompt);
        g.method_51433(field_22793, prompt, x + PADDING, inpY + 3, C_TEXT, false);

        int inputX = x + PADDING + pw;
        String display = input;
        // Не даём вводу выходить за правый край
        while (display.length() > 0 && field_22793.method_1727(display) > w - 2 * PADDING - pw - 2)
            display = display.substring(1);
        g.method_51433(field_22793, display, inputX, inpY + 3, C_TEXT, false);

        boolean showCur = (tick / 15) % 2 == 0;
        if (showCur) {
            int offset = input.length() - display.length();
            String beforeCur = inputCursor > offset
                    ? input.substring(offset, Math.min(inputCursor, input.length()))
                    : "";
            int cx = inputX + field_22793.method_1727(beforeCur);
            g.method_25294(cx, inpY + 2, cx + 1, inpY + INPUT_H - 2, C_CURSOR);
        }
    }

    /** Рисует строку терминала с поддержкой selection. */
    private void renderTermLine(class_332 g, String line, int absLine, int drawX, int drawY, int lh, int maxX) {
        int textColor = tCol(line);
        if (!tSelHas()) {
            g.method_51433(field_22793, line, drawX, drawY, textColor, false);
            return;
        }
        int[] n = tSelNorm();
        int sl = n[0], sc = n[1], el = n[2], ec = n[3];
        if (absLine < sl || absLine > el) {
            g.method_51433(field_22793, line, drawX, drawY, textColor, false);
            return;
        }
        int selFrom = (absLine == sl) ? sc : 0;
        int selTo   = (absLine == el) ? ec : line.length();
        selFrom = Math.max(0, Math.min(selFrom, line.length()));
        selTo   = Math.max(0, Math.min(selTo,   line.length()));
        if (selFrom > selTo) { int t = selFrom; selFrom = selTo; selTo = t; }
        if (selFrom > 0)
            g.method_51433(field_22793, line.substring(0, selFrom), drawX, drawY, textColor, false);
        if (selTo > selFrom) {
            int x1 = drawX + field_22793.method_1727(line.substring(0, selFrom));
            int x2 = Math.min(drawX + field_22793.method_1727(line.substring(0, selTo)), maxX - 1);
            if (x2 > x1) g.method_25294(x1, drawY - 1, x2, drawY + lh - 1, C_SEL_BG);
            g.method_51433(field_22793, line.substring(selFrom, selTo), x1, drawY, 0xFFFFFFFF, false);
        }
        if (selTo < line.length()) {
            int postX = drawX + field_22793.method_1727(line.substring(0, selTo));
            g.method_51433(field_22793, line.substring(selTo), postX, drawY, textColor, false);
        }
    }

    // ── Selection helpers ─────────────────────────────────────────

    private boolean tSelHas() {
        return tSelStartLine >= 0 && tSelEndLine >= 0
                && !(tSelStartLine == tSelEndLine && tSelStartCol == tSelEndCol);
    }

    /** Возвращает нормализованы: {startLine, startCol, endLine, endCol}. */
    private int[] tSelNorm() {
        if (tSelStartLine < tSelEndLine
                || (tSelStartLine == tSelEndLine && tSelStartCol <= tSelEndCol))
            return new int[]{tSelStartLine, tSelStartCol, tSelEndLine, tSelEndCol};
        return new int[]{tSelEndLine, tSelEndCol, tSelStartLine, tSelStartCol};
    }

    private void tSelClear() {
        tSelStartLine = tSelEndLine = -1;
        tSelStartCol  = tSelEndCol  = 0;
    }

    /** Преобразует мышиные координаты экрана в {absLine, charCol}. */
    private int[] tSelMouseToLineCol(int mx, int my) {
        String[] lines = terminal.getLines();
        if (lines.length == 0 || _termLineH <= 0) return null;
        int row = (my - _termContentTop) / _termLineH;
        if (row < 0) row = 0;
        int abs = terminal.absLineFromRow(row, _termVisN, termScroll);
        if (abs < 0 || abs >= lines.length) return null;
        String line = lines[abs];
        int relX = mx - _termTextLeft;
        if (relX <= 0) return new int[]{abs, 0};
        int acc = 0;
        for (int i = 0; i < line.length(); i++) {
            int cw = field_22793.method_1727(String.valueOf(line.charAt(i)));
            if (relX < acc + cw / 2) return new int[]{abs, i};
            acc += cw;
            if (relX < acc) return new int[]{abs, i + 1};
        }
        return new int[]{abs, line.length()};
    }

    /** Выделяет слово под курсором (двойной клик). */
    private void tSelSelectWord(int absLine, int col) {
        String[] lines = terminal.getLines();
        if (absLine < 0 || absLine >= lines.length) return;
        String line = lines[absLine];
        if (line.isEmpty()) return;
        col = Math.max(0, Math.min(col, line.length() - 1));
        int lo = col, hi = col;
        while (lo > 0 && isWordChar(line.charAt(lo - 1))) lo--;
        while (hi < line.length() && isWordChar(line.charAt(hi))) hi++;
        if (lo == hi && hi < line.length()) hi++;
        tSelStartLine = tSelEndLine = absLine;
        tSelStartCol = lo;
        tSelEndCol   = hi;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private String tSelGetText() {
        if (!tSelHas()) return "";
        String[] lines = terminal.getLines();
        int[] n = tSelNorm();
        int sl = Math.max(0, Math.min(n[0], lines.length - 1));
        int el = Math.max(0, Math.min(n[2], lines.length - 1));
        StringBuilder sb = new StringBuilder();
        for (int i = sl; i <= el; i++) {
            String ln = lines[i];
            int from = (i == n[0]) ? Math.min(n[1], ln.length()) : 0;
            int to   = (i == n[2]) ? Math.min(n[3], ln.length()) : ln.length();
            if (from > to) { int t = from; from = to; to = t; }
            if (sb.length() > 0) sb.append('\n');
            sb.append(ln, from, to);
        }
        return sb.toString();
    }

    // ── Geometry helpers ──────────────────────────────────────────

    private int btnLeft(int btnIdx) {
        int bx = winX + PADDING;
        String[] labels = {"▶ Run", "■ Kill", "⟳ Restart", "Copy"};
        for (int i = 0; i < btnIdx; i++) bx += field_22793.method_1727(labels[i]) + 6 + 3;
        return bx;
    }

    private int outBot() {
        return winY + H - INPUT_H - 2 - BTN_H - 4 - 2;
    }

    private int btnYCoord() {
        return outBot() + 2;
    }

    // ── Input handling ────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int x = winX, y = winY, w = W, h = H;

        // Кнопка закрытия
        if (mx >= x + w - 14 && mx < x + w - 2 && my >= y + 2 && my < y + HEADER_H - 2) {
            method_25419();
            return true;
        }
        // Перетаскивание окна — строго только за заголовок
        if (mx >= x && mx < x + w && my >= y && my < y + HEADER_H) {
            dragging = true;
            dragOffX = (int) mx - x;
            dragOffY = (int) my - y;
            return true;
        }
        // Клик внутри окна но вне хедера
        if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
            int bY = btnYCoord();

            if (hitBtn(mx, my, btnLeft(0), bY, "▶ Run"))             { runCurrentFile(); return true; }
            if (hitBtn(mx, my, btnLeft(1), bY, "■ Kill"))            { terminal.stopPython(); return true; }
            if (hitBtn(mx, my, btnLeft(2), bY, "⟳ Restart"))        { terminal.restart(); return true; }
            if (hitBtn(mx, my, btnLeft(3), bY, "Copy")) {
                String text = tSelGetText();
                if (!text.isEmpty()) {
                    class_310.method_1551().field_1774.method_1455(text);
                }
                tSelClear();
                return true;
            }

            // Клик на область вывода — selection
            int outTop = winY + HEADER_H + 2;
            int outBot = outBot();
            if (my >= outTop && my < outBot) {
                int[] lc = tSelMouseToLineCol((int) mx, (int) my);
                if (lc != null) {
                    long now = System.currentTimeMillis();
                    boolean dbl = (now - tSelLastClick < 400) && lc[0] == tSelLastLine;
                    tSelLastClick = now;
                    tSelLastLine  = lc[0];
                    if (dbl) {
                        tSelSelectWord(lc[0], lc[1]);
                    } else {
                        tSelStartLine = tSelEndLine = lc[0];
                        tSelStartCol  = tSelEndCol  = lc[1];
                    }
                }
                return true;
            }
            return true;
        }
        // Клик вне окна — просто закрыть
        method_25419();
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double ddx, double ddy) {
        if (dragging) {
            winX = Math.max(0, Math.min(field_22789 - W, (int) mx - dragOffX));
            winY = Math.max(0, Math.min(field_22790 - H, (int) my - dragOffY));
            savedX = winX;
            savedY = winY;
            return true;
        }
        // Drag-select terminal text
        int[] lc = tSelMouseToLineCol((int) mx, (int) my);
        if (lc != null && tSelStartLine >= 0) {
            tSelEndLine = lc[0];
            tSelEndCol  = lc[1];
        }
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int btn) {
        dragging = false;
        return super.method_25406(mx, my, btn);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        termScroll = Math.max(0, Math.min(termScroll + (int) dy, terminal.getLineCount()));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        if (key == GLFW.GLFW_KEY_LEFT_ALT || key == GLFW.GLFW_KEY_RIGHT_ALT) { method_25419(); return true; } // Alt — закрыть мини-терминал
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; } // Esc — закрыть мини-терминал

        // ── Ctrl+A — select all ───────────────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_A) {
            String[] all = terminal.getLines();
            if (all.length > 0) {
                tSelStartLine = 0;       tSelStartCol = 0;
                tSelEndLine   = all.length - 1;
                tSelEndCol    = all[all.length - 1].length();
            }
            return true;
        }
        // ── Ctrl+C — copy selection or soft interrupt ─────────
        if (ctrl && key == GLFW.GLFW_KEY_C) {
            if (tSelHas()) {
                String text = tSelGetText();
                if (!text.isEmpty()) {
                    class_310.method_1551().field_1774.method_1455(text);
                }
                tSelClear();
            } else {
                terminal.sendLine("\u0003");
            }
            return true;
        }

        // ── Ctrl+V — paste from clipboard ─────────────────────
        if (ctrl && key == GLFW.GLFW_KEY_V) {
            String cl = class_310.method_1551().field_1774.method_1460();
            if (cl != null && !cl.isEmpty()) {
                cl = cl.replace("\r\n", " ").replace("\r", " ").replace("\n", " ");
                input = input.substring(0, inputCursor) + cl + input.substring(inputCursor);
                inputCursor += cl.length();
            }
            return true;
        }

        if (key == GLFW.GLFW_KEY_F5 || (ctrl && key == GLFW.GLFW_KEY_ENTER)) { // F5 or Ctrl+Enter = запустить в мини-терминале
            runCurrentFile();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            terminal.sendLine(input);
            input = "";
            inputCursor = 0;
            termScroll = 0;
            tSelClear();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (inputCursor > 0) {
                input = input.substring(0, inputCursor - 1) + input.substring(inputCursor);
                inputCursor--;
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_DELETE) {
            if (inputCursor < input.length())
                input = input.substring(0, inputCursor) + input.substring(inputCursor + 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT && inputCursor > 0) { inputCursor--; return true; }
        if (key == GLFW.GLFW_KEY_RIGHT && inputCursor < input.length()) { inputCursor++; return true; }
        if (key == GLFW.GLFW_KEY_HOME) { inputCursor = 0;              return true; }
        if (key == GLFW.GLFW_KEY_END) { inputCursor = input.length(); return true; }
        if (key == GLFW.GLFW_KEY_UP) {
            termScroll = Math.min(termScroll + 1, terminal.getLineCount());
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN) { termScroll = Math.max(0, termScroll - 1); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char c, int mods) {
        if (c >= 32) {
            if (tSelHas()) tSelClear(); // снимаем selection при вводе
            input = input.substring(0, inputCursor) + c + input.substring(inputCursor);
            inputCursor++;
            return true;
        }
        return false;
    }

    /** Запускает текущий открытый в IDE файл в мини-терминале. */
    private void runCurrentFile() {
        IDEScreen ide = MiniTerminalHud.get().getLastIDE();
        if (ide != null) {
            IDEScreen.runCurrentFromHud(ide);
            termScroll = 0;
        } else {
            terminal.appendLinePublic("  [Нет открытого файла. Открой IDE (F8) и выбери скрипт]");
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override public boolean method_25422() { return false; }

    // ── Helpers ───────────────────────────────────────────────────

    /** Рисует кнопку и возвращает x после кнопки. */
    private int tBtn(class_332 g, int mx, int my, int x, int y, String lbl, int base) {
        int w = field_22793.method_1727(lbl) + 6;
        boolean h = mx >= x && mx <= x + w && my >= y && my <= y + BTN_H;
        g.method_25294(x, y, x + w, y + BTN_H, h ? brighten(base) : base);
        g.method_51433(field_22793, lbl, x + 3, y + 2, C_TEXT, false);
        return x + w;
    }

    /** Только проверяет hit — не рисует. */
    private boolean hitBtn(double mx, double my, int x, int y, String lbl) {
        int w = field_22793.method_1727(lbl) + 6;
        return mx >= x && mx <= x + w && my >= y && my <= y + BTN_H;
    }

    private int brighten(int c) {
        int r = Math.min(255, ((c >> 16) & 0xFF) + 40);
        int g = Math.min(255, ((c >> 8)  & 0xFF) + 40);
        int b = Math.min(255, ((c)       & 0xFF) + 40);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private int tCol(String l) {
        if (l == null) return C_TEXT;
        if (l.contains("[ERROR]") || l.contains("Error") || l.contains("Traceback")) return 0xFFFF6B6B;
        if (l.startsWith("$") || l.startsWith("PS"))  return 0xFF569CD6;
        if (l.contains("warning") || l.contains("Warning")) return 0xFFDCDCAA;
        if (l.startsWith("  [") || l.startsWith("╔") || l.startsWith("║") || l.startsWith("╚")) return C_DIM;
        return C_TEXT;
    }
}
