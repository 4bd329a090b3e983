/*
 * Shows a GuideBook as a movable, resizable window, one page at a time, with text, image,
 * separator, spacer and code elements. Each render call draws the background, title bar, canvas,
 * footer, resize handle and a timed toast. The canvas stacks elements top to bottom using
 * elemHeight and scrollY, then clamps scrollY to the content height. The mouse and key handlers
 * share the window geometry, page index and scroll fields with rendering, and the click handler
 * repeats the canvas layout arithmetic to find a code block's copy button, so layout changes must
 * be made in both places. When returnScreen is a GuideBuilderScreen the screen shows a preview tag
 * and a back button and skips GuideStorageManager.addToPortfolio.
 */
package lanrotor.guide;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The window is the rectangle winX, winY, winW, winH; every hit test is recomputed from these
 * fields, so the drawing and input offsets must stay identical.
 */
@Environment(EnvType.CLIENT)
public class GuideViewerScreen extends class_437 {

    // ── colours ───────────────────────────────────────────────────────────────
    private static final int C_BG         = 0xFF1E1E2E;
    private static final int C_PANEL      = 0xFF181825;
    private static final int C_TAB_ACT    = 0xFF313244;
    private static final int C_BORDER     = 0xFF45475A;
    private static final int C_TITLEBAR   = 0xFF11111B;
    private static final int C_TITLE_TXT  = 0xFFCDD6F4;
    private static final int C_TEXT       = 0xFFBAC2DE;
    private static final int C_DIM        = 0xFF585B70;
    private static final int C_ACCENT     = 0xFF89B4FA;
    private static final int C_GREEN      = 0xFFA6E3A1;
    private static final int C_RED        = 0xFFF38BA8;
    private static final int C_SCROLLTRK  = 0xFF313244;
    /**
     * Also used for the small centre mark on SEPARATOR elements.
     */
    private static final int C_SCROLLTHM  = 0xFF89B4FA;

    // ── layout ────────────────────────────────────────────────────────────────
    private static final int TITLE_H = 16;
    /**
     * Footer buttons sit at fy+4 with height 14, which fits inside this height.
     */
    private static final int FOOTER_H = 22;
    private static final int ELEM_PAD = 8;
    /**
     * When the screen-derived cap is below the minimum, clamp returns the minimum; with
     * field_22789 = 250 the cap is min(560, 240) = 240, and winW still becomes 300.
     */
    private static final int MIN_W = 300, MIN_H = 220;
    private static final int MAX_W = 560, MAX_H = 420;
    /**
     * Side of the square at the bottom-right corner where a press starts resizing.
     */
    private static final int RESIZE_Z = 9;

    /**
     * Shared by renderCodeElement and elemHeight, so a code block's reserved height matches what
     * it draws.
     */
    private static final int CODE_LINE_H = 10;
    private static final int CODE_PAD    = 5;
    private static final int CODE_HDR_H  = 12;

    // ── state ─────────────────────────────────────────────────────────────────
    private int winW = 0, winH = 0;
    /**
     * Top-left corner of the window inside the field_22789 × field_22790 area.
     */
    private int winX, winY;
    private boolean dragging, resizing;
    /**
     * dragOff is the pointer's offset from the window origin and resOff its offset from the
     * bottom-right corner, so the window does not jump when a drag or resize starts.
     */
    private int dragOffX, dragOffY, resOffX, resOffY;

    private final GuideBook  guide;
    private final class_437  returnScreen;
    /**
     * scrollY is a pixel offset into the current page; it is reset on page change and on each
     * method_25426 call.
     */
    private int currentPage = 0, scrollY = 0;

    // Copy feedback
    private String copiedMsg = "";
    /**
     * tick counts render calls, not time, so the toast lasts 60 frames whatever the frame rate.
     */
    private long   copiedAt  = 0;
    private long   tick      = 0;

    // ── constructor ───────────────────────────────────────────────────────────

    public GuideViewerScreen(GuideBook guide, class_437 returnScreen) {
        super(class_2561.method_43470(guide.title));
        this.guide        = guide;
        this.returnScreen = returnScreen;
    }

    /**
     * With no return screen the viewer is not a preview, so the back button is hidden and the
     * portfolio call runs.
     */
    public GuideViewerScreen(GuideBook guide) { this(guide, null); }

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        // The first call sizes the window to 75% of the area, and later calls keep the user's size
        // but re-clamp it; with field_22789 = 640, winW = clamp(480, 300, min(560, 630)) = 480.
        if (winW == 0 || winH == 0) {
            winW = clamp((int)(this.field_22789 * 0.75), MIN_W, Math.min(MAX_W, this.field_22789 - 10));
            winH = clamp((int)(this.field_22790 * 0.75), MIN_H, Math.min(MAX_H, this.field_22790 - 10));
        } else {
            winW = clamp(winW, MIN_W, Math.min(MAX_W, this.field_22789 - 10));
            winH = clamp(winH, MIN_H, Math.min(MAX_H, this.field_22790 - 10));
        }
        // Centres the window; the Math.max(0, …) keeps the upper bound non-negative, so an
        // oversized window is pinned at 0.
        winX = clamp((this.field_22789 - winW) / 2, 0, Math.max(0, this.field_22789 - winW));
        winY = clamp((this.field_22790 - winH) / 2, 0, Math.max(0, this.field_22790 - winH));
        this.scrollY = 0;
        // Preview mode, opened from the builder, is kept out of the portfolio.
        if (!(returnScreen instanceof GuideBuilderScreen)) {
            GuideStorageManager.addToPortfolio(guide.id);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    // ── text helpers ──────────────────────────────────────────────────────────

    /**
     * Word-wrap text into lines that fit within maxW pixels.
     *
     * @param text   raw element text (may contain \n for explicit line breaks)
     * @param prefix formatting prefix e.g. "§l" – measured as having zero pixel width
     * @param maxW   maximum pixel width available for the text content
     * @return list of display lines (may be just {""} for empty text)
     */
    private List<String> wrapText(String text, String prefix, int maxW) {
        List<String> result = new ArrayList<>();
        // Null or empty text still yields one empty line, so the element reserves one line of
        // height.
        if (text == null || text.isEmpty()) { result.add(""); return result; }
        // Formatting codes are measured once and subtracted from every measurement below, so only
        // visible characters count toward maxW.
        int prefixW = field_22793.method_1727(prefix);
        // The 10 px floor keeps wrapping working when the window is narrower than the padding.
        int safeW = Math.max(10, maxW);

        // Split on explicit newlines first, then wrap each paragraph
        String[] paragraphs = text.split("\n", -1);
        for (String para : paragraphs) {
            if (para.isEmpty()) { result.add(""); continue; }
            // Word-wrap this paragraph
            String[] words = para.split(" ", -1);
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                if (word.isEmpty()) { if (line.length()>0) line.append(" "); continue; }
                String test = line.length()>0 ? line+" "+word : word;
                int testW = field_22793.method_1727(prefix + test) - prefixW;
                if (testW <= safeW) {
                    if (line.length()>0) line.append(" ");
                    line.append(word);
                } else {
                    // The word does not fit after the current text, so the current line is flushed
                    // and the word is tried on a fresh line.
                    if (line.length()>0) { result.add(line.toString()); line.setLength(0); }
                    int wordW = field_22793.method_1727(prefix+word) - prefixW;
                    if (wordW <= safeW) { line.append(word); }
                    else {
                        // Character-break very long word using codepoint-safe iteration
                        int step;
                        // step is set in the body before the loop increments; stepping by code
                        // point keeps surrogate pairs together.
                        for (int ci = 0; ci < word.length(); ci += step) {
                            int cp = word.codePointAt(ci);
                            step = Character.charCount(cp);
                            String ch = word.substring(ci, ci+step);
                            String tryLine = line.toString() + ch;
                            int tryW = field_22793.method_1727(prefix + tryLine) - prefixW;
                            // A line is flushed before the character that would overflow it, but
                            // never left empty, so a single glyph wider than safeW still gets its
                            // own line.
                            if (tryW > safeW && line.length() > 0) {
                                result.add(line.toString()); line.setLength(0);
                            }
                            line.append(ch);
                        }
                    }
                }
            }
            // The last partial line of each paragraph is flushed here; a broken long word's tail
            // stays in line, so later words can join it.
            if (line.length()>0) result.add(line.toString());
        }
        return result;
    }

    /** Count wrapped lines for an element at the given pixel width. */
    private int countWrappedLines(GuideBook.GuideElement el, int w) {
        // Uses the same prefix as renderTextElement, so the line count here matches the lines
        // drawn.
        String prefix = buildFormatPrefix(el);
        return wrapText(el.text, prefix, w).size();
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        tick++;

        // ── window background ─────────────────────────────────────────────────
        g.method_25294(winX, winY, winX+winW, winY+winH, C_BG);
        border(g, winX, winY, winW, winH, C_BORDER);

        // ── title bar ─────────────────────────────────────────────────────────
        renderTitleBar(g, mx, my);

        // ── canvas ────────────────────────────────────────────────────────────
        renderCanvas(g, mx, my);

        // ── footer ────────────────────────────────────────────────────────────
        renderFooter(g, mx, my);

        // ── resize handle ─────────────────────────────────────────────────────
        renderResizeHandle(g, mx, my);

        // ── copy feedback toast ───────────────────────────────────────────────
        if (!copiedMsg.isEmpty() && tick - copiedAt < 60) {
            int tw = field_22793.method_1727(copiedMsg)+10;
            int tx = winX+(winW-tw)/2, ty2 = winY+winH-FOOTER_H-18;
            g.method_25294(tx-2, ty2-2, tx+tw+2, ty2+12, 0xDD1E1E2E);
            border(g, tx-2, ty2-2, tw+4, 14, C_GREEN);
            g.method_51433(field_22793, "§a"+copiedMsg, tx+5, ty2, C_GREEN, false);
        } else if (tick - copiedAt >= 60) {
            copiedMsg = "";
        }
    }

    // ── title bar ─────────────────────────────────────────────────────────────

    private void renderTitleBar(class_332 g, int mx, int my) {
        g.method_25294(winX, winY, winX+winW, winY+TITLE_H, C_TITLEBAR);
        g.method_25294(winX, winY+TITLE_H-1, winX+winW, winY+TITLE_H, C_BORDER);

        String titleStr = "§b"+guide.title;
        if (!guide.authorName.isEmpty()) titleStr += "  §8by §7"+guide.authorName;
        g.method_51433(field_22793, titleStr, winX+6, winY+4, C_TITLE_TXT, false);

        // Centred tag shown only in preview mode.
        if (returnScreen instanceof GuideBuilderScreen) {
            String tag = "§8[PREVIEW]";
            g.method_51433(field_22793, tag, winX+winW/2-field_22793.method_1727(tag)/2, winY+4, C_DIM, false);
        }

        // Same box as the close check in method_25402: winX+winW-12, winY+3, 9×10.
        boolean hX = inBox(mx,my, winX+winW-12, winY+3, 9,10);
        if (hX) g.method_25294(winX+winW-12, winY+3, winX+winW-3, winY+13, 0x44F38BA8);
        g.method_51433(field_22793, "✕", winX+winW-11, winY+3, hX ? C_RED : C_DIM, false);
    }

    // ── canvas / page ──────────────────────────────────────────────────────────

    private int canvasY() { return winY+TITLE_H; }
    /**
     * Space between the title bar and the footer.
     */
    private int canvasH() { return winH-TITLE_H-FOOTER_H; }

    private void renderCanvas(class_332 g, int mx, int my) {
        // cw leaves a 6 px strip on the right for the scrollbar, though the background spans the
        // full width.
        int cx=winX, cy=canvasY(), cw=winW-6, ch=canvasH();
        g.method_25294(cx, cy, cx+winW, cy+ch, C_BG);

        // Math.min keeps an out-of-range currentPage on the last page.
        GuideBook.GuidePage page = guide.pages.get(Math.min(currentPage, guide.pages.size()-1));
        int y = cy+ELEM_PAD-scrollY, totalH=0;

        g.method_44379(cx, cy, cx+winW-6, cy+ch);
        for (int i=0; i<page.elements.size(); i++) {
            GuideBook.GuideElement el = page.elements.get(i);
            int elH = elemHeight(el, cw-ELEM_PAD*2);
            // Only elements overlapping the canvas are drawn, but totalH adds up every element so
            // the scroll range is correct.
            if (y+elH >= cy && y <= cy+ch)
                renderElement(g, mx, my, el, cx+ELEM_PAD, y, cw-ELEM_PAD*2, elH, i);
            // A 5 px gap follows each element, including the last; method_25402 uses the same
            // step.
            y+=elH+5; totalH+=elH+5;
        }
        if (page.elements.isEmpty()) {
            String msg="This page has no content.";
            g.method_51433(field_22793,"§8"+msg, cx+(winW-field_22793.method_1727(msg))/2, cy+ch/2, C_DIM, false);
        }
        g.method_44380();

        // The down-arrow handler adds to scrollY with no upper limit, so scrollY is clamped here
        // on every frame; with totalH = 400 and ch = 200, maxScroll = 208.
        int maxScroll = Math.max(0, totalH-ch+ELEM_PAD);
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));
        if (maxScroll>0) {
            int sbX=cx+winW-5;
            g.method_25294(sbX, cy, sbX+4, cy+ch, C_SCROLLTRK);
            // Thumb height is proportional with a 10 px minimum; with ch = 200 and maxScroll =
            // 200, tH = 40000/400 = 100, and at scrollY = 100, tY = cy + 100·100/200 = cy + 50.
            int tH=Math.max(10,(ch*ch)/(ch+maxScroll));
            int tY=cy+(ch-tH)*scrollY/maxScroll;
            g.method_25294(sbX, tY, sbX+4, tY+tH, C_SCROLLTHM);
        }
    }

    /**
     * idx is passed on so renderImage can build a per-element cache key.
     */
    private void renderElement(class_332 g, int mx, int my,
                                GuideBook.GuideElement el, int x, int y, int w, int h, int idx) {
        switch (el.type) {
            case TEXT     -> renderTextElement(g, el, x, y, w);
            case IMAGE    -> renderImage(g, el, x, y, w, h, idx);
            // A 1 px line at mid-height with a 16×3 mark in the centre, inside the 8 px that
            // elemHeight reserves.
            case SEPARATOR-> { g.method_25294(x,y+h/2,x+w,y+h/2+1,C_BORDER);
                                g.method_25294(x+w/2-8,y+h/2-1,x+w/2+8,y+h/2+2,C_SCROLLTHM); }
            case CODE     -> renderCodeElement(g, mx, my, el, x, y, w, h);
            // SPACER falls through here and draws nothing; its space comes only from elemHeight.
            default -> {}
        }
    }

    private void renderTextElement(class_332 g, GuideBook.GuideElement el,
                                    int x, int y, int w) {
        // A textColor of 0 means "use the default colour".
        int c = el.textColor!=0 ? el.textColor : C_TEXT;
        String prefix = buildFormatPrefix(el);
        int prefixW = field_22793.method_1727(prefix);
        // Must equal the lineH in elemHeight, or text overflows or leaves gaps.
        int lineH = field_22793.field_2000+2;

        // Use word-wrapped lines
        List<String> lines = wrapText(el.text, prefix, w);
        int ly=y;
        for (String line : lines) {
            int lineW = field_22793.method_1727(prefix+line)-prefixW;
            // Math.max(0, …) keeps lines wider than w, from single-glyph overflow, starting at x
            // rather than left of it.
            int lx = "center".equals(el.alignment) ? x+Math.max(0,(w-lineW)/2) :
                     "right".equals(el.alignment)   ? x+Math.max(0,w-lineW) : x;
            g.method_51433(field_22793, prefix+line, lx, ly, c, false);
            if (el.underline && lineW>0)
                g.method_25294(lx, ly+field_22793.field_2000, lx+lineW, ly+field_22793.field_2000+1, c);
            ly+=lineH;
        }
        // Separator under headings
        if (el.fontSize>=2) {
            // With lineH = field_2000+2 this equals ly, directly below the last line and inside
            // the 3 px added by elemHeight.
            int decorY = ly - lineH + field_22793.field_2000+2;
            g.method_25294(x-2, decorY, x+w, decorY+1, el.fontSize==3 ? C_ACCENT : C_BORDER);
        }
    }

    private void renderCodeElement(class_332 g, int mx, int my,
                                     GuideBook.GuideElement el, int x, int y, int w, int h) {
        // Code box background
        g.method_25294(x, y, x+w, y+h, PyHighlighter.C_CODE_BG);
        border(g, x, y, w, h, C_BORDER);

        // Header bar: language badge + label + copy button
        g.method_25294(x, y, x+w, y+CODE_HDR_H, C_TITLEBAR);
        g.method_25294(x, y+CODE_HDR_H, x+w, y+CODE_HDR_H+1, C_BORDER);
        // Language badge at the left of the header; a null language prints as "null".
        String lang = "🐍 "+el.language;
        g.method_51433(field_22793, "§8"+lang, x+CODE_PAD, y+2, 0xFFCBA6F7, false);
        if (el.codeLabel!=null && !el.codeLabel.isEmpty()) {
            String lbl = el.codeLabel;
            g.method_51433(field_22793,"§8"+lbl, x+(w-field_22793.method_1727(lbl))/2, y+2, C_DIM, false);
        }

        // Copy button (top-right)
        int copyW=46, copyH=10, copyX=x+w-copyW-3, copyY=y+1;
        boolean hCopy = inBox(mx,my,copyX,copyY,copyW,copyH);
        g.method_25294(copyX, copyY, copyX+copyW, copyY+copyH, hCopy?0xFF2A3A5A:0xFF16162A);
        border(g, copyX, copyY, copyW, copyH, hCopy?C_ACCENT:C_DIM);
        g.method_51433(field_22793,"§b📋 Copy", copyX+3, copyY+1, hCopy?C_ACCENT:C_DIM, false);

        // Body lines with syntax colouring + line numbers
        int lineY = y+CODE_HDR_H+CODE_PAD;
        // The clip area is inside the border and below the header, so long lines and extra rows do
        // not spill out.
        int clipX1=x+1, clipX2=x+w-1, clipY1=y+CODE_HDR_H+1, clipY2=y+h-1;

        g.method_44379(clipX1, clipY1, clipX2, clipY2);
        // split with -1 gives one entry per '\n' plus one, the same count elemHeight uses, so
        // every line has reserved height.
        String[] lines = (el.code==null?"":el.code).split("\n",-1);
        for (int li=0; li<lines.length; li++) {
            // Line number
            String lnStr = (li+1)+" ";
            // The number column is fixed to the width of "99 ", so numbers of three or more digits
            // run into the code.
            int lnW = field_22793.method_1727("99 ");
            g.method_51433(field_22793, "§8"+lnStr, x+CODE_PAD, lineY, C_DIM, false);

            // Tokenised line
            int cx2 = x+CODE_PAD+lnW;
            // Tokens are drawn left to right, each advancing cx2 by its measured width, in the
            // colour the tokenizer gave.
            List<PyHighlighter.Token> tokens = PyHighlighter.tokenize(lines[li]);
            for (PyHighlighter.Token tok : tokens) {
                g.method_51433(field_22793, tok.text(), cx2, lineY, tok.color(), false);
                cx2 += field_22793.method_1727(tok.text());
            }
            lineY += CODE_LINE_H;
        }
        g.method_44380();
    }

    private void renderImage(class_332 g, GuideBook.GuideElement el,
                              int x, int y, int w, int h, int idx) {
        // Empty data shows a placeholder filling the 24 px that elemHeight reserves for this case.
        if (el.imageBase64.isEmpty()) {
            g.method_25294(x,y,x+w,y+h,0xFF0D0D1A); border(g,x,y,w,h,C_DIM);
            String ph="No image";
            g.method_51433(field_22793,ph,x+(w-field_22793.method_1727(ph))/2,y+h/2-4,C_DIM,false); return;
        }
        // The key combines guide id, page and element index, so reordering elements changes which
        // cache entry is used.
        String key = guide.id+"-p"+currentPage+"-"+idx;
        class_2960 loc = GuideImageCache.get(el.imageBase64, key);
        // Scaled down to fit w with aspect kept; 400×300 at w = 200 gives dw = 200 and dh =
        // 200·300/400 = 150, and the long multiply avoids int overflow.
        int dw=Math.min(el.imageWidth,w);
        int dh=el.imageWidth>0?(int)((long)dw*el.imageHeight/el.imageWidth):el.imageHeight;
        // The shader colour is reset to opaque white before drawing so the texture is not tinted.
        if (loc!=null) { RenderSystem.setShaderColor(1,1,1,1); g.method_25290(loc,x,y,0,0,dw,dh,dw,dh); }
        else {
            // Shown while GuideImageCache.get returns null, using the same dw×dh box.
            g.method_25294(x,y,x+dw,y+dh,0xFF0D0D1A); border(g,x,y,dw,dh,C_ACCENT);
            g.method_51433(field_22793,"🖼 "+el.imageAlt,x+4,y+4,C_ACCENT,false);
            g.method_51433(field_22793,el.imageWidth+"×"+el.imageHeight+" px",x+4,y+14,C_DIM,false);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /**
     * Returns the style prefix (bold/italic codes) prepended to element text.
     */
    private String buildFormatPrefix(GuideBook.GuideElement el) {
        StringBuilder sb = new StringBuilder();
        // Headings are always bold, whatever el.bold says.
        if (el.fontSize>=2||el.bold) sb.append("§l");
        if (el.italic)               sb.append("§o");
        return sb.toString();
    }

    /**
     * Must match what each render method draws; renderCanvas and method_25402 both lay out with
     * it.
     */
    private int elemHeight(GuideBook.GuideElement el, int w) {
        return switch (el.type) {
            case TEXT -> {
                int lineCount = countWrappedLines(el, w);
                int lineH = field_22793.field_2000+2;
                int extra = el.fontSize>=2 ? 3 : 0;
                // At least one line; a two-line heading takes 2·lineH + 3, the extra 3 holding the
                // rule from renderTextElement.
                yield Math.max(lineH, lineCount*lineH+extra);
            }
            case IMAGE -> {
                // The "No image" placeholder box: one text line with room around it.
                if (el.imageBase64.isEmpty()) yield 24;
                int dw=Math.min(el.imageWidth,w);
                int dh=el.imageWidth>0?(int)((long)dw*el.imageHeight/el.imageWidth):el.imageHeight;
                // 4 px of space below the image.
                yield dh+4;
            }
            case SEPARATOR -> 8;
            case SPACER    -> Math.max(4,el.spacerHeight);
            case CODE      -> {
                String src = el.code==null?"":el.code;
                // Counting '\n' plus one matches the split in renderCodeElement; two lines give 12
                // + 10 + 20 + 2 = 44.
                int lineCount = (int)src.chars().filter(c->c=='\n').count()+1;
                yield CODE_HDR_H + CODE_PAD*2 + lineCount*CODE_LINE_H + 2;
            }
        };
    }

    // ── footer ────────────────────────────────────────────────────────────────

    private void renderFooter(class_332 g, int mx, int my) {
        int fy=winY+winH-FOOTER_H;
        g.method_25294(winX,fy,winX+winW,winY+winH,C_PANEL);
        g.method_25294(winX,fy,winX+winW,fy+1,C_BORDER);

        // The page label starts at the centre rather than being centred; the prev button is at
        // cx2-30 and the next button 4 px after the label, both recomputed in method_25402.
        int cx2=winX+winW/2;
        String pageLabel=(currentPage+1)+" / "+guide.pages.size();
        boolean hPrev=inBox(mx,my,cx2-30,fy+4,12,14), hNext=inBox(mx,my,cx2+field_22793.method_1727(pageLabel)+4,fy+4,12,14);
        g.method_25294(cx2-30,fy+4,cx2-18,fy+18,hPrev?C_TAB_ACT:C_PANEL);
        // The accent border shows only when hovered and a move in that direction is possible.
        border(g,cx2-30,fy+4,12,14,hPrev&&currentPage>0?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"◀",cx2-28,fy+7,currentPage>0?(hPrev?C_ACCENT:C_TEXT):C_DIM,false);
        g.method_51433(field_22793,pageLabel,cx2,fy+7,C_TEXT,false);
        int nx=cx2+field_22793.method_1727(pageLabel)+4;
        g.method_25294(nx,fy+4,nx+12,fy+18,hNext?C_TAB_ACT:C_PANEL);
        border(g,nx,fy+4,12,14,hNext&&currentPage<guide.pages.size()-1?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"▶",nx+2,fy+7,currentPage<guide.pages.size()-1?(hNext?C_ACCENT:C_TEXT):C_DIM,false);
        if (!guide.description.isEmpty())
            g.method_51433(field_22793,"§8"+guide.description,winX+6,fy+7,C_DIM,false);
        // Back button only in preview mode, matching the click check.
        if (returnScreen instanceof GuideBuilderScreen) {
            boolean hBack=inBox(mx,my,winX+winW-70,fy+4,64,14);
            g.method_25294(winX+winW-70,fy+4,winX+winW-6,fy+18,hBack?C_TAB_ACT:C_PANEL);
            border(g,winX+winW-70,fy+4,64,14,hBack?C_ACCENT:C_BORDER);
            g.method_51433(field_22793,"§b← Builder",winX+winW-66,fy+7,C_ACCENT,false);
        }
    }

    private void renderResizeHandle(class_332 g, int mx, int my) {
        boolean hov=inResizeZone(mx,my)||resizing;
        int c=hov?C_ACCENT:C_DIM;
        // Draws an L of 5 px along the bottom and right edges at the corner.
        for (int d=1;d<=5;d++) {
            g.method_25294(winX+winW-1-d, winY+winH-2, winX+winW-d, winY+winH-1,c);
            g.method_25294(winX+winW-2, winY+winH-1-d, winX+winW-1, winY+winH-d,c);
        }
    }

    // ── input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int x=(int)mx, y=(int)my;
        // The resize zone is checked first because it overlaps the window corner; the title drag
        // excludes the last 20 px so the close box still gets clicks.
        if (inResizeZone(x,y)) { resizing=true; resOffX=(winX+winW)-x; resOffY=(winY+winH)-y; return true; }
        if (inBox(x,y,winX,winY,winW-20,TITLE_H)) { dragging=true; dragOffX=x-winX; dragOffY=y-winY; return true; }
        if (inBox(x,y,winX+winW-12,winY+3,9,10)) { method_25419(); return true; }

        int fy=winY+winH-FOOTER_H, cx2=winX+winW/2;
        String pageLabel=(currentPage+1)+" / "+guide.pages.size();
        // Page changes reset scrollY, as the key handler does.
        if (inBox(x,y,cx2-30,fy+4,12,14)&&currentPage>0)                          { currentPage--;scrollY=0; return true; }
        if (inBox(x,y,cx2+field_22793.method_1727(pageLabel)+4,fy+4,12,14)&&currentPage<guide.pages.size()-1) { currentPage++;scrollY=0; return true; }
        if (returnScreen instanceof GuideBuilderScreen && inBox(x,y,winX+winW-70,fy+4,64,14)) {
            // Switches straight to the builder screen instead of calling method_25419.
            class_310.method_1551().method_1507(returnScreen); return true;
        }

        // Copy code buttons
        if (inBox(x,y,winX,canvasY(),winW-6,canvasH())) {
            GuideBook.GuidePage page=guide.pages.get(Math.min(currentPage,guide.pages.size()-1));
            int cy=canvasY()+ELEM_PAD-scrollY, cw=winW-6-ELEM_PAD*2;
            for (GuideBook.GuideElement el : page.elements) {
                int elH=elemHeight(el,cw);
                if (el.type==GuideBook.ElementType.CODE) {
                    int copyW=46,copyH=10,copyX=winX+ELEM_PAD+cw-copyW-3,copyY=cy+1;
                    if (inBox(x,y,copyX,copyY,copyW,copyH)) {
                        // A null code field copies as an empty string; the toast is set even if
                        // both clipboard paths fail.
                        copyToClipboard(el.code==null?"":el.code);
                        copiedMsg="Code Copied!"; copiedAt=tick; return true;
                    }
                }
                cy+=elH+5;
            }
        }
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double dx, double dy) {
        int x=(int)mx, y=(int)my;
        if (resizing) {
            // The offset keeps the corner under the pointer; the cap stops 4 px short of the
            // area's edge and falls back to the minimum when the cap is smaller.
            winW=clamp(x+resOffX-winX,MIN_W,Math.min(MAX_W,this.field_22789-winX-4));
            winH=clamp(y+resOffY-winY,MIN_H,Math.min(MAX_H,this.field_22790-winY-4));
            return true;
        }
        if (dragging) {
            // If the window is wider than the area the upper bound is negative and clamp returns
            // 0.
            winX=clamp(x-dragOffX,0,this.field_22789-winW);
            winY=clamp(y-dragOffY,0,this.field_22790-winH);
            return true;
        }
        return super.method_25403(mx, my, btn, dx, dy);
    }

    @Override public boolean method_25406(double mx, double my, int btn) {
        // Any release ends both drag and resize.
        resizing=false; dragging=false; return super.method_25406(mx, my, btn);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Positive dy moves up by 12 px per unit; the upper limit comes from renderCanvas's clamp.
        scrollY=Math.max(0,scrollY-(int)(dy*12)); return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> { method_25419(); return true; }
            case GLFW.GLFW_KEY_LEFT,GLFW.GLFW_KEY_PAGE_UP -> { if(currentPage>0){currentPage--;scrollY=0;} return true; }
            case GLFW.GLFW_KEY_RIGHT,GLFW.GLFW_KEY_PAGE_DOWN -> { if(currentPage<guide.pages.size()-1){currentPage++;scrollY=0;} return true; }
            // No upper limit here; renderCanvas clamps on the next frame.
            case GLFW.GLFW_KEY_DOWN -> { scrollY+=12; return true; }
            case GLFW.GLFW_KEY_UP -> { scrollY=Math.max(0,scrollY-12); return true; }
        }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Tries the GLFW clipboard for the game window first and falls back to AWT; a second failure
     * is ignored.
     */
    private void copyToClipboard(String text) {
        try {
            long window = class_310.method_1551().method_22683().method_4490();
            GLFW.glfwSetClipboardString(window, text);
        } catch (Exception e) {
            try {
                StringSelection ss = new StringSelection(text);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
            } catch (Exception ee) { /* ignore */ }
        }
    }

    // ── utilities ─────────────────────────────────────────────────────────────

    private boolean inResizeZone(int mx,int my){
        // Inclusive bounds make the zone 10 px on each side.
        return mx>=winX+winW-RESIZE_Z&&mx<=winX+winW&&my>=winY+winH-RESIZE_Z&&my<=winY+winH;
    }
    private static boolean inBox(int mx,int my,int x,int y,int w,int h){
        // Edges are inclusive, so a box matches w+1 by h+1 pixels.
        return mx>=x&&mx<=x+w&&my>=y&&my<=y+h;
    }
    /**
     * When lo > hi the result is lo, which the window sizing relies on.
     */
    private static int clamp(int v,int lo,int hi){return Math.max(lo,Math.min(hi,v));}
    /**
     * Four 1 px strips drawn inside the w×h rectangle.
     */
    private static void border(class_332 g,int x,int y,int w,int h,int c){
        g.method_25294(x,y,x+w,y+1,c); g.method_25294(x,y+h-1,x+w,y+h,c);
        g.method_25294(x,y,x+1,y+h,c); g.method_25294(x+w-1,y,x+w,y+h,c);
    }
}
