package lanrotor.guide;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import lanrotor.guide.GuideBook.ElementType;
import lanrotor.guide.GuideBook.GuideElement;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Guide builder (F9, for teachers): title, author and description; pages added, removed and moved; on
 * the current page, elements of every type added, removed, moved and edited. Save writes the guide
 * through GuideStorageManager (client cache, world, API server); Preview shows it in the viewer; Library
 * lists the saved guides.
 */
@Environment(EnvType.CLIENT)
public class GuideBuilderScreen extends class_437 {

    private static final int C_BG       = 0xFF1E1E2E;
    private static final int C_PANEL    = 0xFF181825;
    private static final int C_ITEM     = 0xFF313244;
    private static final int C_ITEM_HOV = 0xFF45475A;
    private static final int C_ITEM_SEL = 0xFF094771;
    private static final int C_BORDER   = 0xFF45475A;
    private static final int C_TITLEBAR = 0xFF11111B;
    private static final int C_TITLE_TXT= 0xFFCDD6F4;
    private static final int C_TEXT     = 0xFFBAC2DE;
    private static final int C_DIM      = 0xFF585B70;
    private static final int C_ACCENT   = 0xFF89B4FA;
    private static final int C_GREEN    = 0xFFA6E3A1;
    private static final int C_RED      = 0xFFF38BA8;
    private static final int C_CODE_BG  = 0xFF11111B;

    private static final int TITLE_H = 20, FOOTER_H = 20, PAD = 6, ROW = 12, LIST_W = 170, LABEL_W = 72;
    /** Text colours offered by the Colour button; 0 is the viewer's default. */
    private static final int[] COLOURS = {0, C_TITLE_TXT, C_ACCENT, C_GREEN, 0xFFF9E2AF, 0xFFFAB387, C_RED, 0xFFCBA6F7};
    private static final String[] ALIGN = {"left", "center", "right"};

    private record Field(Supplier<String> get, Consumer<String> set, boolean multi) {}
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private final GuideBook guide;
    /** Buttons and fields of the last frame; clicks are matched against them. focus indexes fields. */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private int page, sel = -1, focus = -1, listScroll;
    private String imagePath = "", status = "";
    private long statusAt, tick;

    /** A new guide, written by the player. */
    public GuideBuilderScreen() {
        super(class_2561.method_43470("Guide Builder"));
        guide = new GuideBook();
        guide.authorName = class_310.method_1551().method_1548().method_1676();
    }

    /** Edits a copy of the guide; Save writes it back under the same id. */
    public GuideBuilderScreen(GuideBook toEdit) {
        super(class_2561.method_43470("Guide Builder"));
        guide = GuideBook.fromJson(toEdit.toJson());
    }

    private List<GuideElement> elements() { return guide.pages.get(page).elements; }

    // ── render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        tick++;
        hits.clear();
        fields.clear();
        int W = field_22789, bot = field_22790 - FOOTER_H;
        g.method_25294(0, 0, W, field_22790, C_BG);

        g.method_25294(0, 0, W, TITLE_H, C_TITLEBAR);
        g.method_25294(0, TITLE_H - 1, W, TITLE_H, C_BORDER);
        g.method_51433(field_22793, "§b🛠 Guide Builder  §8│  §7" + (guide.id.isEmpty() ? "new guide" : guide.id), PAD, 6, C_TITLE_TXT, false);
        int x = W - 24 - bw("§b📚 Library") - bw("§7👁 Preview") - bw("§a💾 Save");
        x = button(g, mx, my, x, 4, "§b📚 Library", C_ACCENT, () -> class_310.method_1551().method_1507(new GuideLibraryScreen(this)));
        x = button(g, mx, my, x, 4, "§7👁 Preview", C_TEXT, () -> class_310.method_1551().method_1507(new GuideViewerScreen(guide, this)));
        button(g, mx, my, x, 4, "§a💾 Save", C_GREEN, this::save);
        g.method_51433(field_22793, "✕", W - 13, 6, inBox(mx, my, W - 15, 4, 11, 12) ? C_RED : C_DIM, false);

        int y = TITLE_H + 4, half = W / 2;
        field(g, "Title", PAD, y, half - PAD * 2, ROW, () -> guide.title, v -> guide.title = v, false);
        field(g, "Author", half, y, half - PAD, ROW, () -> guide.authorName, v -> guide.authorName = v, false);
        y += ROW + 3;
        field(g, "Description", PAD, y, W - PAD * 2, ROW, () -> guide.description, v -> guide.description = v, false);
        y += ROW + 5;

        g.method_51433(field_22793, "§7Pages", PAD, y + 2, C_DIM, false);
        x = PAD + LABEL_W;
        for (int i = 0; i < guide.pages.size(); i++) {
            int p = i;
            x = button(g, mx, my, x, y, (i == page ? "§b" : "§7") + (i + 1), i == page ? C_ACCENT : C_TEXT, () -> selectPage(p));
        }
        x = button(g, mx, my, x + 6, y, "§a+ Page", C_GREEN, () -> { guide.pages.add(page + 1, new GuideBook.GuidePage()); selectPage(page + 1); });
        x = button(g, mx, my, x, y, "◀", C_TEXT, () -> movePage(-1));
        x = button(g, mx, my, x, y, "▶", C_TEXT, () -> movePage(1));
        button(g, mx, my, x, y, "§c✕ Page", C_RED, this::removePage);
        y += ROW + 5;
        g.method_25294(0, y - 2, W, y - 1, C_BORDER);

        renderList(g, mx, my, y, bot);
        renderEditor(g, mx, my, LIST_W + PAD, y + 2, W - LIST_W - PAD * 2, bot);

        g.method_25294(0, bot, W, field_22790, C_PANEL);
        g.method_25294(0, bot, W, bot + 1, C_BORDER);
        String foot = !status.isEmpty() && tick - statusAt < 120 ? status
                : "§8Click a field to type  |  Tab — next field  |  Enter — new line  |  Ctrl+V — paste  |  Esc — close";
        g.method_51433(field_22793, foot, PAD, bot + 6, C_DIM, false);
        super.method_25394(g, mx, my, delta);
    }

    /** Left column: the add buttons and the current page's elements. */
    private void renderList(class_332 g, int mx, int my, int top, int bot) {
        g.method_25294(0, top, LIST_W, bot, C_PANEL);
        g.method_25294(LIST_W - 1, top, LIST_W, bot, C_BORDER);
        int x = PAD, y = top + 2;
        for (ElementType t : ElementType.values()) {
            String l = "§a+" + t.name().charAt(0) + t.name().substring(1).toLowerCase();
            if (x + bw(l) > LIST_W - PAD) { x = PAD; y += ROW + 2; }
            x = button(g, mx, my, x, y, l, C_GREEN, () -> { elements().add(new GuideElement(t)); sel = elements().size() - 1; });
        }
        y += ROW + 4;
        List<GuideElement> els = elements();
        listScroll = Math.max(0, Math.min(listScroll, els.size() * (ROW + 2) - (bot - y)));
        g.method_44379(0, y, LIST_W - 1, bot);
        if (els.isEmpty()) g.method_51433(field_22793, "§8Empty page", PAD, y + 2, C_DIM, false);
        for (int i = 0; i < els.size(); i++) {
            int ry = y + i * (ROW + 2) - listScroll, idx = i;
            if (ry + ROW < y || ry > bot) continue;
            boolean hov = inBox(mx, my, 2, ry, LIST_W - 5, ROW) && my >= y;
            g.method_25294(2, ry, LIST_W - 3, ry + ROW, i == sel ? C_ITEM_SEL : hov ? C_ITEM_HOV : C_ITEM);
            g.method_51433(field_22793, clip("§8" + (i + 1) + " §b" + els.get(i).type.name().charAt(0) + " §7" + summary(els.get(i)), LIST_W - 10), 5, ry + 2, C_TEXT, false);
            if (ry >= y) hits.add(new Hit(2, ry, LIST_W - 5, ROW, () -> sel = idx));
        }
        g.method_44380();
    }

    private static String summary(GuideElement el) {
        String s = switch (el.type) {
            case TEXT -> el.text;
            case CODE -> el.codeLabel.isEmpty() ? el.code : el.codeLabel;
            case IMAGE -> el.imageBase64.isEmpty() ? "(no image)" : el.imageAlt + " " + el.imageWidth + "×" + el.imageHeight;
            case SEPARATOR -> "────";
            case SPACER -> el.spacerHeight + " px";
        };
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl) + "…";
    }

    /** Right side: the selected element's fields. */
    private void renderEditor(class_332 g, int mx, int my, int x, int y, int w, int bot) {
        if (sel < 0 || sel >= elements().size()) {
            g.method_51433(field_22793, "§8Add an element on the left, or select one to edit it.", x, y + 4, C_DIM, false);
            return;
        }
        GuideElement el = elements().get(sel);
        g.method_51433(field_22793, "§b" + el.type + "  §8" + (sel + 1) + " / " + elements().size(), x, y + 2, C_ACCENT, false);
        int bx = x + w - bw("▲") - bw("▼") - bw("§c✕ Remove") - 6;
        bx = button(g, mx, my, bx, y, "▲", C_TEXT, () -> moveElement(-1));
        bx = button(g, mx, my, bx, y, "▼", C_TEXT, () -> moveElement(1));
        button(g, mx, my, bx, y, "§c✕ Remove", C_RED, () -> { elements().remove(sel); sel = Math.min(sel, elements().size() - 1); });
        y += ROW + 6;
        switch (el.type) {
            case TEXT -> {
                field(g, "Text", x, y, w, Math.max(ROW, bot - y - ROW - 10), () -> el.text, v -> el.text = v, true);
                int by = bot - ROW - 4;
                bx = button(g, mx, my, x + LABEL_W, by, "Size " + el.fontSize, C_TEXT, () -> el.fontSize = el.fontSize % 3 + 1);
                bx = button(g, mx, my, bx, by, "§lB", el.bold ? C_ACCENT : C_DIM, () -> el.bold = !el.bold);
                bx = button(g, mx, my, bx, by, "§oI", el.italic ? C_ACCENT : C_DIM, () -> el.italic = !el.italic);
                bx = button(g, mx, my, bx, by, "§nU", el.underline ? C_ACCENT : C_DIM, () -> el.underline = !el.underline);
                bx = button(g, mx, my, bx, by, "Align " + el.alignment, C_TEXT, () -> el.alignment = next(ALIGN, el.alignment));
                bx = button(g, mx, my, bx, by, "Colour", C_TEXT, () -> el.textColor = COLOURS[(indexOf(el.textColor) + 1) % COLOURS.length]);
                g.method_25294(bx, by + 1, bx + 10, by + ROW - 1, el.textColor != 0 ? el.textColor : C_TEXT);
            }
            case CODE -> {
                field(g, "Label", x, y, w, ROW, () -> el.codeLabel, v -> el.codeLabel = v, false);
                field(g, "Language", x, y += ROW + 3, w, ROW, () -> el.language, v -> el.language = v, false);
                y += ROW + 3;
                field(g, "Code", x, y, w, Math.max(ROW, bot - y - 4), () -> el.code, v -> el.code = v, true);
            }
            case IMAGE -> {
                field(g, "PNG file", x, y, w - bw("§aLoad") - 3, ROW, () -> imagePath, v -> imagePath = v, false);
                button(g, mx, my, x + w - bw("§aLoad"), y, "§aLoad", C_GREEN, () -> loadImage(el));
                field(g, "Alt text", x, y += ROW + 3, w, ROW, () -> el.imageAlt, v -> el.imageAlt = v, false);
                g.method_51433(field_22793, el.imageBase64.isEmpty() ? "§8No image loaded"
                        : "§7" + el.imageWidth + "×" + el.imageHeight + " px", x + LABEL_W, y + ROW + 5, C_DIM, false);
            }
            case SEPARATOR -> g.method_51433(field_22793, "§8A horizontal rule between elements.", x, y + 2, C_DIM, false);
            case SPACER -> {
                g.method_51433(field_22793, "§7Height  §f" + el.spacerHeight + " px", x, y + 2, C_TEXT, false);
                bx = button(g, mx, my, x + LABEL_W + 40, y, "-", C_TEXT, () -> el.spacerHeight = Math.max(4, el.spacerHeight - 4));
                button(g, mx, my, bx, y, "+", C_TEXT, () -> el.spacerHeight += 4);
            }
        }
    }

    /** A labelled text box; a click focuses it. Multi-line boxes show their last lines while focused. */
    private void field(class_332 g, String label, int x, int y, int w, int h, Supplier<String> get, Consumer<String> set, boolean multi) {
        int idx = fields.size(), fx = x + LABEL_W, fw = w - LABEL_W;
        fields.add(new Field(get, set, multi));
        boolean foc = idx == focus;
        g.method_51433(field_22793, "§7" + label, x, y + 2, C_DIM, false);
        g.method_25294(fx, y, fx + fw, y + h, foc ? C_ITEM : C_CODE_BG);
        border(g, fx, y, fw, h, foc ? C_ACCENT : C_BORDER);
        String[] lines = (get.get() + (foc && tick / 16 % 2 == 0 ? "|" : "")).split("\n", -1);
        int vis = Math.max(1, (h - 2) / 10), first = foc ? Math.max(0, lines.length - vis) : 0;
        g.method_44379(fx + 1, y + 1, fx + fw - 1, y + h - 1);
        for (int i = first; i < Math.min(lines.length, first + vis); i++) {
            String line = lines[i];
            while (foc && line.length() > 1 && field_22793.method_1727(line) > fw - 6) line = line.substring(1);
            g.method_51433(field_22793, line, fx + 3, y + 2 + (i - first) * 10, C_TITLE_TXT, false);
        }
        g.method_44380();
        hits.add(new Hit(fx, y, fw, h, () -> focus = idx));
    }

    private int bw(String label) { return field_22793.method_1727(label) + 8; }

    /** Draws a button, records its action, and gives the x after it. */
    private int button(class_332 g, int mx, int my, int x, int y, String label, int c, Runnable run) {
        int w = bw(label);
        boolean hov = inBox(mx, my, x, y, w, ROW);
        g.method_25294(x, y, x + w, y + ROW, hov ? C_ITEM_HOV : C_PANEL);
        border(g, x, y, w, ROW, hov ? c : C_BORDER);
        g.method_51433(field_22793, label, x + 4, y + 2, c, false);
        hits.add(new Hit(x, y, w, ROW, run));
        return x + w + 3;
    }

    // ── actions ───────────────────────────────────────────────────────────────

    private void save() {
        if (guide.title.isBlank()) { show("§cGive the guide a title before saving."); focus = 0; return; }
        if (guide.id.isEmpty()) guide.id = UUID.randomUUID().toString();
        guide.updatedAt = System.currentTimeMillis();
        GuideStorageManager.saveGuide(guide, null);
        show("§a✔ Saved: " + guide.title);
    }

    private void selectPage(int p) { page = p; sel = -1; listScroll = 0; }

    private void movePage(int d) {
        if (page + d < 0 || page + d >= guide.pages.size()) return;
        Collections.swap(guide.pages, page, page + d);
        page += d;
    }

    private void removePage() {
        if (guide.pages.size() == 1) { show("§cA guide keeps at least one page."); return; }
        guide.pages.remove(page);
        selectPage(Math.min(page, guide.pages.size() - 1));
    }

    private void moveElement(int d) {
        if (sel + d < 0 || sel + d >= elements().size()) return;
        Collections.swap(elements(), sel, sel + d);
        sel += d;
    }

    /** Reads the PNG at the typed path into the element. */
    private void loadImage(GuideElement el) {
        try {
            Path p = Path.of(imagePath.trim());
            byte[] png = Files.readAllBytes(p);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') { show("§cNot a PNG file: " + p.getFileName()); return; }
            el.imageBase64 = Base64.getEncoder().encodeToString(png);
            el.imageWidth = img.getWidth();
            el.imageHeight = img.getHeight();
            if (el.imageAlt.isEmpty()) el.imageAlt = p.getFileName().toString();
            show("§a✔ Image loaded: " + el.imageWidth + "×" + el.imageHeight + " px");
        } catch (Exception e) {
            show("§cCannot read " + imagePath + ": " + e.getMessage());
        }
    }

    private static String next(String[] values, String v) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return values[(i + 1) % values.length];
        return values[0];
    }

    private static int indexOf(int colour) {
        for (int i = 0; i < COLOURS.length; i++) if (COLOURS[i] == colour) return i;
        return 0;
    }

    private void show(String msg) { status = msg; statusAt = tick; }

    // ── input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int x = (int) mx, y = (int) my;
        if (inBox(x, y, field_22789 - 15, 4, 11, 12)) { method_25419(); return true; }
        focus = -1;
        for (Hit h : List.copyOf(hits)) if (inBox(x, y, h.x(), h.y(), h.w(), h.h())) { h.run().run(); return true; }
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (mx < LIST_W) listScroll = Math.max(0, listScroll - (int) (dy * 14));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (focus < 0 || focus >= fields.size()) {
            if (key == GLFW.GLFW_KEY_TAB) { focus = 0; return true; }
            return super.method_25404(key, scan, mods);
        }
        Field f = fields.get(focus);
        String v = f.get().get();
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> focus = -1;
            case GLFW.GLFW_KEY_TAB -> focus = (focus + 1) % fields.size();
            case GLFW.GLFW_KEY_BACKSPACE -> { if (!v.isEmpty()) f.set().accept(v.substring(0, v.offsetByCodePoints(v.length(), -1))); }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (f.multi()) f.set().accept(v + "\n"); else focus = -1; }
            case GLFW.GLFW_KEY_V -> {
                String clip = (mods & GLFW.GLFW_MOD_CONTROL) != 0 ? class_310.method_1551().field_1774.method_1460() : null;
                if (clip != null) f.set().accept(v + (f.multi() ? clip : clip.replace("\n", " ")));
            }
            default -> {}
        }
        return true;
    }

    @Override
    public boolean method_25400(char c, int mods) {
        if (focus < 0 || focus >= fields.size() || c < ' ') return false;
        Field f = fields.get(focus);
        f.set().accept(f.get().get() + c);
        return true;
    }

    @Override public boolean method_25421() { return false; }

    private String clip(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) return s;
        while (s.length() > 3 && field_22793.method_1727(s + "…") > maxPx) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    private static void border(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + 1, c); g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c); g.method_25294(x + w - 1, y, x + w, y + h, c);
    }
}
