/*
 * Shows a two-panel client screen that lists stored guides on the left and the selected guide's
 * details on the right, and sends guide open and share requests to the server's HTTP API. Each
 * render rebuilds the layout from the current width and height and saves button hit boxes into
 * fields, which the mouse handler then reads, so clicks depend on the last frame drawn. While the
 * delete confirmation or the action dialog is shown, it takes all mouse and key input. Network
 * calls run on virtual threads and hand their results back to the client thread with execute,
 * where they set the toast or dialog text that rendering reads.
 */
package lanrotor.guide;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lanrotor.CraftVisualCodePy;
import lanrotor.util.ServerAddressHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Guide Library — two-panel screen for browsing, editing, previewing, deleting and sending guides.
 *
 * Detail panel tabs (shown only when a guide is selected):
 *
 *   [Info]            — id, page count, element count, update date, page list
 *
 *   [🐍 All]          — Run opens the guide for every player from /api/getPlayers
 *
 *   [🐍 One Player]   — Run opens the guide for a named player via /api/guide/open
 *
 *   [🐍 Share]        — Run shares the guide with a named player via /api/guide/share
 *
 * Each Python tab shows a syntax-coloured snippet and has:
 *   [📋 Copy]   — copies the snippet to the clipboard
 *   [▶ Run]     — (All) sends immediately; (One Player / Share) opens a dialog for the player name
 *   The snippet uses the guide's ID and the name typed into the player field.
 *
 * API calls are sent directly from Java via HttpClient.
 */
@Environment(EnvType.CLIENT)
public class GuideLibraryScreen extends class_437 {
    // ── Design tokens ─────────────────────────────────────────────────────────
    private static final int C_BG       = 0xFF1E1E2E;
    /**
     * Colours are ARGB ints with full alpha; the same palette supplies the fills, borders and text
     * colours in every render method below.
     */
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
    private static final int C_YELLOW   = 0xFFF9E2AF;
    private static final int C_PEACH    = 0xFFFAB387;
    private static final int C_SCROLLTHM= 0xFF89B4FA;
    private static final int C_SCROLLTRK= 0xFF313244;

    private static final int C_CODE_BG  = 0xFF11111B; // code block background

    /**
     * TITLE_H and FOOTER_H reserve the top and bottom strips, and both panels sit between them.
     * ITEM_H is one list row; rows are spaced ITEM_H+2 apart in drawing, hit testing and scroll
     * limits alike.
     */
    private static final int TITLE_H = 20;
    private static final int FOOTER_H = 24;
    private static final int ITEM_H   = 44;
    private static final int PAD      = 8;

    // ── Layout — computed from screen width ───────────────────────────────
    private int listW()      { return field_22789 < 320 ? Math.max(80, field_22789/3) : (field_22789 < 480 ? 140 : 200); }
    /**
     * listW() above picks the list width from the screen width: under 320 px it is a third of the
     * width but at least 80 (300 gives 100), under 480 it is 140, otherwise 200. These helpers are
     * recomputed on every call, so a resize changes the layout on the next frame without any
     * stored state.
     */
    private int listTop()    { return TITLE_H; }
    private int listBot()    { return field_22790 - FOOTER_H; }
    private int listH()      { return listBot() - listTop(); }

    /**
     * The detail panel starts 3 px past the list's border column. detailW() already subtracts PAD,
     * and renderDetail subtracts PAD again for its content width.
     */
    private int detailLeft() { return listW() + 3; }
    private int detailRight(){ return field_22789 - 2; }
    private int detailW()    { return detailRight() - detailLeft() - PAD; }
    private int detailTop()  { return TITLE_H; }
    private int detailBot()  { return field_22790 - FOOTER_H; }
    private int detailH()    { return detailBot() - detailTop(); }

    // ── State ─────────────────────────────────────────────────────────────────
    private List<GuideBook> guides      = new ArrayList<>();
    /**
     * -1 means nothing is selected; every read checks the index against guides.size() first,
     * because a reload or a delete can shrink the list.
     */
    private int selectedIdx             = -1;
    /**
     * Both scroll values are pixel offsets subtracted from the first y position. listScroll is
     * clamped in the wheel handler, while detailScroll is clamped only at the end of renderDetail.
     */
    private int listScroll              = 0;
    private int detailScroll            = 0;
    /**
     * Only chooses between the "..." and "No guides" hints shown when the list is empty.
     */
    private boolean loading             = false;
    /**
     * Counts render calls. The cursor blink and the 80-frame toast lifetime are measured in
     * frames, not milliseconds.
     */
    private long tick                   = 0;

    // detail panel tabs: 0=Info, 1=🐍All, 2=🐍One, 3=🐍Share
    private int detailTab               = 0;
    private String pythonTarget         = ""; // player name for tabs 2/3
    /**
     * While true, typed characters and Backspace edit pythonTarget. Enter, Escape, a tab switch, a
     * new selection or any click outside the field clears it.
     */
    private boolean targetFocused       = false;

    // Action dialog (for run-now button)
    private boolean showActionDlg       = false;
    /**
     * Holds detailTab from when the dialog opened, 2 or 3. The dialog treats 3 as share and any
     * other value as open.
     */
    private int actionDlgTab            = 0;
    /**
     * Kept apart from pythonTarget: the dialog is prefilled from it, but edits here leave the
     * snippet's player name unchanged.
     */
    private String actionTarget         = "";
    private String actionMsg            = "";
    /**
     * True while a dialog request is in flight; it disables both the OK button and Enter.
     */
    private boolean actionRunning       = false;

    // Copy feedback
    private String copiedMsg            = "";
    /**
     * copiedMsg is a toast that may carry § colour codes, and copiedAt is the tick when it was
     * set. It shows while tick - copiedAt < 80 and is cleared after that.
     */
    private long copiedAt               = 0L;

    // Delete confirm
    private boolean showDeleteConfirm   = false;
    /**
     * Records the row that was selected when Delete was pressed, so the dialog and doDelete act on
     * that row.
     */
    private int deleteIdx               = -1;

    /**
     * May be null; closeToReturn falls back to closing the screen in that case.
     */
    private final class_437 returnScreen;

    // ── Pre-computed hit boxes (rebuilt every render) ─────────────────────────
    private int _editBtnX, _editBtnY, _editBtnW, _editBtnH;
    private int _prevBtnX, _prevBtnY, _prevBtnW, _prevBtnH;
    private int _delBtnX,  _delBtnY,  _delBtnW,  _delBtnH;
    private int _tabsY;
    /**
     * The copy and run widths are overwritten on every render of a Python tab; their heights stay
     * at 14.
     */
    private int _copyBtnX, _copyBtnY, _copyBtnW = 50, _copyBtnH = 14;
    private int _runBtnX,  _runBtnY,  _runBtnW  = 50, _runBtnH  = 14;
    /**
     * _targetH is the fixed player-field height, used both for drawing and for the click test.
     */
    private int _targetX,  _targetY,  _targetW, _targetH = 12;

    public GuideLibraryScreen(class_437 returnScreen) {
        super(class_2561.method_43470("Guide Library"));
        this.returnScreen = returnScreen;
    }

    // ── Init ──────────────────────────────────────────────────────────────────
    @Override protected void method_25426() {
        // Reloads the guide list each time the screen initialises.
        loadGuides();
    }

    private void loadGuides() {
        // Loads the guides synchronously, then clamps the selection to the new size: if
        // selectedIdx was 5 and 3 guides remain it becomes 2, and if none remain it becomes -1.
        loading = true;
        guides  = GuideStorageManager.listServerGuides();
        loading = false;
        if (selectedIdx >= guides.size()) selectedIdx = guides.size() - 1;
    }

    // ── Cursor blink ──────────────────────────────────────────────────────────
    private boolean cursorVisible() { return (tick / 16L) % 2L == 0L; }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        // One tick per frame; cursorVisible() flips every 16 ticks through the parity of tick/16.
        tick++;
        // The order matters: the panels come first, the modals next so their dark overlay covers
        // the panels, then the toast so it stays visible above a dialog, and finally the
        // framework's own widgets.
        g.method_25294(0, 0, field_22789, field_22790, C_BG);
        renderTitleBar(g, mx, my);
        renderList(g, mx, my);
        renderDetail(g, mx, my);
        renderFooter(g, mx, my);
        if (showDeleteConfirm) renderDeleteConfirm(g, mx, my);
        if (showActionDlg)     renderActionDialog(g, mx, my);
        // The toast is centred 20 px above the footer, and its width is the unformatted text width
        // plus 10, capped at the screen width minus 10.
        if (!copiedMsg.isEmpty() && tick - copiedAt < 80) {
            // § codes take no space on screen, so they are removed before measuring the width.
            String plain = copiedMsg.replaceAll("§.", "");
            int tw = Math.min(field_22793.method_1727(plain) + 10, field_22789 - 10);
            int tx = (field_22789 - tw) / 2, ty = field_22790 - FOOTER_H - 20;
            // A message containing §a gets a green border and text; every other message, including
            // "Sending...", is drawn in red.
            boolean isGood = copiedMsg.contains("§a");
            g.method_25294(tx-2, ty-2, tx+tw+2, ty+12, 0xDD1E1E2E);
            border(g, tx-2, ty-2, tw+4, 14, isGood ? C_GREEN : C_RED);
            if (scissorSafe(g, tx+2, ty-2, tx+tw-2, ty+12)) g.method_51433(field_22793, copiedMsg, tx+5, ty, isGood ? C_GREEN : C_RED, false);
            g.method_44380();
        } else if (tick - copiedAt >= 80) copiedMsg = "";
        super.method_25394(g, mx, my, delta);
    }

    // ── Title bar ─────────────────────────────────────────────────────────────
    private void renderTitleBar(class_332 g, int mx, int my) {
        g.method_25294(0, 0, field_22789, TITLE_H, C_TITLEBAR);
        g.method_25294(0, TITLE_H-1, field_22789, TITLE_H, C_BORDER);
        // While a modal is open, hover highlights are suppressed so the panels underneath do not
        // react to the pointer.
        boolean block = showDeleteConfirm || showActionDlg;

        // The clip keeps the title from running under the +New and close buttons by reserving 110
        // px on the right.
        if (scissorSafe(g, PAD, 0, field_22789 - 110, TITLE_H)) {
            g.method_51433(field_22793, "§b📚 Guide Library  §8│  §7For Teachers", PAD, 6, C_TITLE_TXT, false);
        }
        g.method_44380();

        // +New is drawn only when the screen is at least 260 px wide; the click handler applies
        // the same test, so a hidden button cannot be clicked.
        if (field_22789 >= 260) {
            int nbX = field_22789 - 102;
            boolean hNew = inBox(mx,my,nbX,3,36,14) && !block;
            g.method_25294(nbX, 3, nbX+36, 17, hNew ? 0xFF2A5A2A : C_PANEL);
            border(g, nbX,3,36,14, hNew ? C_GREEN : C_BORDER);
            g.method_51433(field_22793,"§a+New",nbX+4,6,C_GREEN,false);
        }

        // The close button is an 11x12 box 15 px from the right edge, matched exactly by the click
        // handler.
        boolean hX = inBox(mx,my,field_22789-15,4,11,12) && !block;
        if (hX) g.method_25294(field_22789-15,4,field_22789-4,16, 0x44F38BA8);
        g.method_51433(field_22793,"✕",field_22789-13,6,hX?C_RED:C_DIM,false);
    }

    // ── Left list ─────────────────────────────────────────────────────────────
    private void renderList(class_332 g, int mx, int my) {
        int lw = listW();
        g.method_25294(0, listTop(), lw, listBot(), C_PANEL);
        g.method_25294(lw-1, listTop(), lw, listBot(), C_BORDER);
        boolean block = showDeleteConfirm || showActionDlg;

        // When the list is empty, the method returns before setting a clip and before drawing a
        // scrollbar.
        if (guides.isEmpty()) {
            String hint = loading ? "..." : "No guides";
            g.method_51433(field_22793,"§8"+hint, PAD, listTop()+14, C_DIM,false);
            return;
        }

        // Rows start 3 px below the title strip and move up by listScroll. Rows outside the panel
        // are skipped but still advance y, so their positions match the loop in the click handler.
        int y = listTop()+3-listScroll;
        // Clips to the list panel, excluding its 1 px right border.
        g.method_44379(0, listTop(), lw-1, listBot());
        for (int i=0; i<guides.size(); i++) {
            // A row is drawn if any part of it overlaps the panel between listTop() and listBot().
            if (y+ITEM_H >= listTop() && y <= listBot()) {
                GuideBook gb = guides.get(i);
                // The selected row never gets the hover colour; it keeps the selection colour and
                // the accent strip on its left edge.
                boolean sel=(i==selectedIdx), hov=inBox(mx,my,1,y,lw-3,ITEM_H)&&!sel&&!block;
                g.method_25294(1, y, lw-2, y+ITEM_H, sel?C_ITEM_SEL:(hov?C_ITEM_HOV:C_ITEM));
                if(sel) g.method_25294(1, y, 3, y+ITEM_H, C_ACCENT);
                int textX = PAD; int maxTw = lw - textX - 4;
                g.method_51433(field_22793,clipText("§f"+gb.title,maxTw),textX,y+4,sel?C_TITLE_TXT:C_TEXT,false);
                // Lists narrower than 120 px show only the title line. The author, page/date and
                // description lines at +14, +24 and +33 all fit inside the 44 px row.
                if (lw >= 120) {
                    String sub = gb.authorName.isEmpty() ? "" : "by "+gb.authorName;
                    g.method_51433(field_22793,clipText("§8"+sub,maxTw),textX,y+14,C_DIM,false);
                    g.method_51433(field_22793,"§8"+gb.pages.size()+"p · "+formatDate(gb.updatedAt),textX,y+24,C_DIM,false);
                    // Show description preview if wide enough
                    if (!gb.description.isEmpty() && lw >= 160) {
                        g.method_51433(field_22793,clipText("§8"+gb.description,maxTw),textX,y+33,C_DIM,false);
                    }
                }
                y += ITEM_H+2;
            } else { y += ITEM_H+2; }
        }
        g.method_44380();

        // Thumb size and position scale with the visible fraction: with listH 200 and 10 guides
        // (totalH 460), the thumb is max(14, 40000/460) = 86 px. At listScroll 130 its top is
        // listTop + 114*130/260 = listTop + 57.
        int totalH = guides.size()*(ITEM_H+2);
        if (totalH > listH()) {
            int sbH = Math.max(14, listH()*listH()/totalH);
            int sbY = listTop() + (listH()-sbH) * Math.max(0,listScroll) / Math.max(1,totalH-listH());
            g.method_25294(lw-3, listTop(), lw-1, listBot(), C_SCROLLTRK);
            g.method_25294(lw-3, sbY, lw-1, sbY+sbH, C_SCROLLTHM);
        }
    }

    // ── Right detail ──────────────────────────────────────────────────────────
    private void renderDetail(class_332 g, int mx, int my) {
        int dx = detailLeft(), dw = detailW();
        g.method_25294(dx, detailTop(), detailRight(), detailBot(), C_BG);
        // Below 40 px of detail width nothing is drawn, and the hit boxes keep their values from
        // the previous frame.
        if (dw < 40) return;

        // An empty list and an invalid selection get different prompts; the prompt is drawn only
        // if it fits the panel width.
        if (selectedIdx < 0 || selectedIdx >= guides.size()) {
            String msg = guides.isEmpty() ? "Press +New to create" : "Select a guide";
            int msgW = field_22793.method_1727(msg);
            if (msgW < dw) g.method_51433(field_22793,"§8"+msg, dx+(dw-msgW)/2, detailTop()+detailH()/2, C_DIM,false);
            return;
        }

        boolean block = showDeleteConfirm || showActionDlg;
        GuideBook gb = guides.get(selectedIdx);
        int x = dx + PAD, w = dw - PAD;
        // Content y starts PAD below the title strip and moves up by detailScroll. Everything
        // after this is clipped to the detail panel.
        int y = detailTop() + PAD - detailScroll;
        g.method_44379(dx, detailTop(), detailRight(), detailBot());

        // Title + meta
        g.method_51433(field_22793,clipText("§l§b"+gb.title, w), x, y, C_ACCENT,false); y+=13;
        // Page count, the short date and, when present, the author go on one dim line clipped to
        // the content width.
        String info = "§8"+gb.pages.size()+"p  "+formatDate(gb.updatedAt)+(gb.authorName.isEmpty()?"":"  by "+gb.authorName);
        g.method_51433(field_22793,clipText(info,w),x,y,C_DIM,false); y+=11;
        if (!gb.description.isEmpty()) {
            g.method_51433(field_22793,clipText("§7"+gb.description,w),x,y,C_TEXT,false); y+=10;
        }
        y += 5;

        // Action buttons row: Edit · Preview · Delete
        int btnH = 14, minBtnW = 38;
        String editLbl = w>=120?"§b✎ Edit":"§b✎";
        int eBw = Math.max(minBtnW, field_22793.method_1727(editLbl.replaceAll("§.",""))+10);
        boolean hEdit = inBox(mx,my,x,y,eBw,btnH)&&!block;
        g.method_25294(x,y,x+eBw,y+btnH,hEdit?C_ITEM:C_PANEL); border(g,x,y,eBw,btnH,hEdit?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,editLbl,x+4,y+3,C_ACCENT,false);
        // The hit box saved here is what the click handler tests for Edit.
        _editBtnX=x; _editBtnY=y; _editBtnW=eBw; _editBtnH=btnH;

        int bx2 = x+eBw+4;
        int pBw = 0;
        // Preview is shown only if it and a minimum-width Delete both still fit. For example, with
        // x=10, w=150 and an Edit width of 50, bx2 is 64, and 64+38+4+38 = 144 ≤ 160, so Preview
        // is drawn.
        if (bx2+minBtnW+4+minBtnW <= x+w) {
            String prevLbl = w>=120?"§7👁 Preview":"§7👁";
            pBw = Math.max(minBtnW, field_22793.method_1727(prevLbl.replaceAll("§.",""))+10);
            boolean hPrev = inBox(mx,my,bx2,y,pBw,btnH)&&!block;
            g.method_25294(bx2,y,bx2+pBw,y+btnH,hPrev?C_ITEM:C_PANEL); border(g,bx2,y,pBw,btnH,hPrev?C_ACCENT:C_BORDER);
            g.method_51433(field_22793,prevLbl,bx2+4,y+3,C_TEXT,false);
            _prevBtnX=bx2; _prevBtnY=y; _prevBtnW=pBw; _prevBtnH=btnH;
            bx2+=pBw+4;
        } else { _prevBtnW=0; }

        String delLbl = "§c✕ Delete";
        int dBw = Math.max(minBtnW+5, field_22793.method_1727(delLbl.replaceAll("§.",""))+12);
        // Delete follows the last button but is pulled left so its right edge never passes the
        // content edge.
        int dBx = Math.min(x+w-dBw, bx2);
        boolean hDel = inBox(mx,my,dBx,y,dBw,btnH)&&!block;
        g.method_25294(dBx,y,dBx+dBw,y+btnH,hDel?0x44F38BA8:C_PANEL); border(g,dBx,y,dBw,btnH,hDel?C_RED:C_BORDER);
        g.method_51433(field_22793,delLbl,dBx+4,y+3,C_RED,false);
        _delBtnX=dBx; _delBtnY=y; _delBtnW=dBw; _delBtnH=btnH;
        y += btnH+9;

        // Tab row
        _tabsY = y;
        // Content narrower than 300 px uses short labels. Tabs that would cross the right edge are
        // not drawn, and the loop breaks at the first one that does not fit.
        String[] tabLabels = w>=300
            ? new String[]{"Info","🐍 All","🐍 One Player","🐍 Share"}
            : new String[]{"i","All","One","Shr"};
        int[] tabColors = {C_TEXT, C_GREEN, C_ACCENT, C_PEACH};
        int tx = x, tabH = 13;
        for (int i=0; i<tabLabels.length; i++) {
            int tw2 = field_22793.method_1727(tabLabels[i])+8;
            if (tx+tw2 > x+w) break;
            boolean active=(detailTab==i), hTab=inBox(mx,my,tx,y,tw2,tabH)&&!block;
            g.method_25294(tx,y,tx+tw2,y+tabH, active?C_ITEM:(hTab?0xFF252536:C_PANEL));
            border(g,tx,y,tw2,tabH, active?tabColors[i]:C_BORDER);
            g.method_51433(field_22793,tabLabels[i],tx+4,y+2,active?tabColors[i]:C_DIM,false);
            tx+=tw2+2;
        }
        y += tabH+5;
        g.method_25294(x,y,x+w,y+1,C_BORDER); y+=5;

        // The Info tab lists the id, counts and full date, then one 11 px row per page with its
        // element count, spaced 13 px apart.
        if (detailTab == 0) {
            // ── Info tab ──────────────────────────────────────────────────────
            g.method_51433(field_22793,clipText("§8ID: "+gb.id,w),x,y,C_DIM,false); y+=11;
            g.method_51433(field_22793,"§7Pages: §f"+gb.pages.size(),x,y,C_TEXT,false); y+=11;
            g.method_51433(field_22793,"§7Elements: §f"+gb.totalElements(),x,y,C_TEXT,false); y+=11;
            g.method_51433(field_22793,clipText("§8Upd: "+formatDateFull(gb.updatedAt),w),x,y,C_DIM,false); y+=14;
            // Stops adding page rows once y passes detailBot()+detailScroll.
            for (int pi=0; pi<gb.pages.size()&&y<=detailBot()+detailScroll; pi++) {
                g.method_25294(x,y,x+w,y+11,C_ITEM); border(g,x,y,w,11,C_BORDER);
                g.method_51433(field_22793,clipText("§7Pg "+(pi+1)+"  §8"+gb.pages.get(pi).elements.size()+" el",w-4),x+3,y+2,C_TEXT,false);
                y+=13;
            }
        } else {
            // ── Python snippet tabs (tab 1=All, 2=One, 3=Share) ───────────────
            int snippetTab = detailTab - 1; // 0=All, 1=One, 2=Share

            // Player field (tabs 2 and 3)
            if (detailTab==2 || detailTab==3) {
                // Tabs 2 and 3 add a player field ahead of the buttons. The snippet index is
                // detailTab-1, so tab 1 builds the all-players snippet, tab 2 the one-player
                // snippet and tab 3 the share snippet.
                String lbl = detailTab==2 ? "Player:" : "Share with:";
                int lblW = field_22793.method_1727(lbl);
                g.method_51433(field_22793,"§8"+lbl,x,y+2,C_DIM,false);
                // The field takes the width left after the label, but never less than 40 px.
                int ifX=x+lblW+5, ifW=Math.max(40, w-lblW-5);
                if (ifW<20) ifW=w; // narrow fallback
                boolean tfFoc = targetFocused && !block;
                g.method_25294(ifX,y,ifX+ifW,y+_targetH, tfFoc?C_ITEM:C_CODE_BG);
                border(g,ifX,y,ifW,_targetH, tfFoc?C_ACCENT:C_BORDER);
                // When the field is focused, a blinking "|" follows the text. When it is empty and
                // unfocused, a dim "PlayerName" placeholder is shown instead.
                String cur = tfFoc&&cursorVisible()?"|":"";
                String disp = pythonTarget.isEmpty()&&!tfFoc ? "§8PlayerName" : pythonTarget+cur;
                if (scissorSafe(g,ifX+2,y,ifX+ifW-2,y+_targetH)) {
                    g.method_51433(field_22793,disp,ifX+3,y+2,pythonTarget.isEmpty()?C_DIM:C_TITLE_TXT,false);
                }
                g.method_44380();
                // Saves the field's box for the focus click; its height is always _targetH.
                _targetX=ifX; _targetY=y; _targetW=ifW;
                y += _targetH+5;
            }

            // Copy + Run buttons, right-aligned
            // Each button is 34 to 58 px wide. At w = 200 it is min(58, 98) = 58. At w = 60 it
            // would be 28, so it is raised to 34.
            int eachBtnW = Math.min(58, (w-4)/2);
            eachBtnW = Math.max(34, eachBtnW);
            // Both widths are saved for the click handler. The pair is right-aligned: with w = 200
            // and 58 px buttons, Copy starts at x+80 and Run at x+142.
            _copyBtnW=eachBtnW; _runBtnW=eachBtnW;
            _copyBtnX=x+w-eachBtnW*2-4; _copyBtnY=y;
            _runBtnX =x+w-eachBtnW;     _runBtnY=y;

            boolean hCopy = inBox(mx,my,_copyBtnX,_copyBtnY,_copyBtnW,_copyBtnH)&&!block;
            g.method_25294(_copyBtnX,_copyBtnY,_copyBtnX+_copyBtnW,_copyBtnY+_copyBtnH,hCopy?0xFF2A3A5A:0xFF16162A);
            border(g,_copyBtnX,_copyBtnY,_copyBtnW,_copyBtnH,hCopy?C_ACCENT:C_DIM);
            g.method_51433(field_22793,clipText("§b📋 Copy",_copyBtnW-4),_copyBtnX+3,_copyBtnY+3,hCopy?C_ACCENT:C_DIM,false);

            boolean hRun = inBox(mx,my,_runBtnX,_runBtnY,_runBtnW,_runBtnH)&&!block;
            int runBg = hRun?0xFF1A4A1A:0xFF0F2A0F;
            g.method_25294(_runBtnX,_runBtnY,_runBtnX+_runBtnW,_runBtnY+_runBtnH,runBg);
            border(g,_runBtnX,_runBtnY,_runBtnW,_runBtnH,hRun?C_GREEN:0xFF3A7A3A);
            // The share tab labels its Run button as Share; both labels are clipped to the button
            // width minus 4.
            String runLbl = detailTab==3?"§a⇄Share":"§a▶ Run";
            g.method_51433(field_22793,clipText(runLbl,_runBtnW-4),_runBtnX+3,_runBtnY+3,C_GREEN,false);
            y += _copyBtnH+4;

            // Code snippet
            String snippet = buildSnippet(gb, snippetTab);
            // The -1 limit keeps trailing empty strings. Each line takes 10 px plus 6 px of
            // padding, so the 11-line one-player snippet makes a block 116 px tall.
            String[] lines = snippet.split("\n", -1);
            int codeH = lines.length*10+6;
            g.method_25294(x,y,x+w,y+codeH, C_CODE_BG); border(g,x,y,w,codeH,C_BORDER);
            if (scissorSafe(g,x+1,y+1,x+w-1,y+codeH-1)) {
                int cy=y+3;
                for (String line:lines) {
                    // Each line gets its § colour codes before drawing; the base colour applies
                    // only where no code is set.
                    String colored = colorCodeLine(line);
                    g.method_51433(field_22793,colored,x+3,cy,C_TEXT,false);
                    cy+=10;
                }
                g.method_44380();
            }
            y += codeH+4;
        }

        g.method_44380();
        // Clamp scroll
        int contentH = y + detailScroll - detailTop() - PAD;
        // contentH is the unscrolled height of the content, so with 300 px of content and a 200 px
        // panel, maxScroll is 300-200+8 = 108. Clamping here also corrects a wheel scroll that
        // went too far.
        int maxScroll = Math.max(0, contentH - detailH() + PAD);
        detailScroll = Math.max(0, Math.min(detailScroll, maxScroll));
        // With detailH 200 and maxScroll 100, the thumb is max(12, 40000/300) = 133 px, and at
        // detailScroll 50 its top is detailTop + 67*50/100 = detailTop + 33.
        if (maxScroll > 0) {
            int sbX = detailRight()-3;
            g.method_25294(sbX,detailTop(),sbX+3,detailBot(),C_SCROLLTRK);
            int tH=Math.max(12,detailH()*detailH()/(detailH()+maxScroll));
            int tY=detailTop()+(detailH()-tH)*detailScroll/maxScroll;
            g.method_25294(sbX,tY,sbX+3,tY+tH,C_SCROLLTHM);
        }
    }

    // ── Footer ────────────────────────────────────────────────────────────────
    private void renderFooter(class_332 g, int mx, int my) {
        int fy = field_22790 - FOOTER_H;
        g.method_25294(0, fy, field_22789, field_22790, C_PANEL);
        g.method_25294(0, fy, field_22789, fy+1, C_BORDER);
        boolean block = showDeleteConfirm || showActionDlg;
        // Uses the singular "guide" only when exactly one guide is loaded.
        String status = guides.size()+(guides.size()==1?" guide":" guides")+"  |  Esc — back";
        // The clip reserves 76 px on the right for the Reload button.
        if (scissorSafe(g,PAD,fy,field_22789-76,fy+FOOTER_H))
            g.method_51433(field_22793,"§8"+status,PAD,fy+8,C_DIM,false);
        g.method_44380();
        // The Reload button is 64x14, 70 px from the right edge, the same box the click handler
        // tests.
        int rbX=field_22789-70;
        boolean hRef=inBox(mx,my,rbX,fy+5,64,14)&&!block;
        g.method_25294(rbX,fy+5,rbX+64,fy+19,hRef?C_ITEM:C_PANEL); border(g,rbX,fy+5,64,14,hRef?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"§7↺ Reload",rbX+4,fy+8,hRef?C_ACCENT:C_DIM,false);
    }

    // ── Delete confirm ────────────────────────────────────────────────────────
    private void renderDeleteConfirm(class_332 g, int mx, int my) {
        // A translucent black layer dims everything drawn earlier.
        g.method_25294(0,0,field_22789,field_22790, 0x88000000);
        // The dialog is 280 px wide (narrower on small screens) and 76 px tall, centred. The click
        // handler recomputes the same box and button offsets.
        int dw=Math.min(280,field_22789-20), dh=76;
        int dx=(field_22789-dw)/2, dy=(field_22790-dh)/2;
        g.method_25294(dx-1,dy-1,dx+dw+1,dy+dh+1,C_BORDER);
        g.method_25294(dx,dy,dx+dw,dy+dh,C_PANEL);
        // Shows "?" if deleteIdx no longer points at a guide.
        String name = deleteIdx>=0&&deleteIdx<guides.size()?guides.get(deleteIdx).title:"?";
        g.method_51433(field_22793,"§cDelete Guide?",dx+8,dy+8,C_RED,false);
        g.method_51433(field_22793,clipText("§7\""+name+"\"",dw-16),dx+8,dy+20,C_TEXT,false);
        g.method_51433(field_22793,"§8Cannot be undone.",dx+8,dy+30,C_DIM,false);
        boolean hY=inBox(mx,my,dx+8,dy+46,56,14), hN=inBox(mx,my,dx+70,dy+46,56,14);
        g.method_25294(dx+8,dy+46,dx+64,dy+60,hY?0x66F38BA8:0x33F38BA8); g.method_25294(dx+70,dy+46,dx+126,dy+60,hN?C_ITEM:C_PANEL);
        border(g,dx+8,dy+46,56,14,hY?C_RED:C_BORDER); border(g,dx+70,dy+46,56,14,hN?C_ACCENT:C_BORDER);
        g.method_51433(field_22793,"§cDelete",dx+12,dy+49,C_RED,false);
        g.method_51433(field_22793,"§7Cancel",dx+74,dy+49,C_DIM,false);
    }

    // ── Action dialog (Run button) ────────────────────────────────────────────
    private void renderActionDialog(class_332 g, int mx, int my) {
        // Green borders and labels mark the share variant (actionDlgTab 3); accent blue marks
        // open.
        g.method_25294(0,0,field_22789,field_22790, 0x88000000);
        int dw=Math.min(300,field_22789-16), dh=92;
        int dx=(field_22789-dw)/2, dy=(field_22790-dh)/2;
        int borderColor = actionDlgTab==3?C_GREEN:C_ACCENT;
        g.method_25294(dx-1,dy-1,dx+dw+1,dy+dh+1,borderColor);
        g.method_25294(dx,dy,dx+dw,dy+dh,C_PANEL);
        String title = actionDlgTab==3?"§a⇄ Share Guide":"§b▶ Open for Player";
        String label = actionDlgTab==3?"§8Share with:":"§8Open for:";
        g.method_51433(field_22793,title,dx+8,dy+8,C_TITLE_TXT,false);
        g.method_51433(field_22793,label,dx+8,dy+22,C_DIM,false);
        int ifX=dx+8,ifW=dw-16;
        g.method_25294(ifX,dy+33,ifX+ifW,dy+47,C_CODE_BG); border(g,ifX,dy+33,ifW,14,C_ACCENT);
        // The cursor blinks without a focus check because the dialog's field receives all typed
        // characters while the dialog is open.
        String cur=cursorVisible()?"|":"";
        String disp=actionTarget.isEmpty()?"§8PlayerName":actionTarget+cur;
        if (scissorSafe(g,ifX+2,dy+33,ifX+ifW-2,dy+47)) g.method_51433(field_22793,disp,ifX+4,dy+37,actionTarget.isEmpty()?C_DIM:C_TITLE_TXT,false);
        g.method_44380();
        // A result or error message takes the place of "Sending..." once it is set.
        if (!actionMsg.isEmpty()) {
            g.method_51433(field_22793,clipText(actionMsg,dw-16),dx+8,dy+51,C_DIM,false);
        } else if (actionRunning) {
            g.method_51433(field_22793,"§7Sending...",dx+8,dy+51,C_DIM,false);
        }
        // OK shows no hover while a request runs, matching the click handler, which ignores OK in
        // that state.
        boolean hOk=inBox(mx,my,dx+8,dy+64,60,14)&&!actionRunning, hCan=inBox(mx,my,dx+74,dy+64,56,14);
        g.method_25294(dx+8,dy+64,dx+68,dy+78,hOk?(actionDlgTab==3?0xFF2A5A2A:0xFF1E4A7A):C_PANEL);
        g.method_25294(dx+74,dy+64,dx+130,dy+78,hCan?C_ITEM:C_PANEL);
        border(g,dx+8,dy+64,60,14,actionDlgTab==3?C_GREEN:C_ACCENT);
        border(g,dx+74,dy+64,56,14,C_BORDER);
        String okLbl = actionDlgTab==3?"§aShare":"§bOpen";
        g.method_51433(field_22793,okLbl,dx+14,dy+67,actionDlgTab==3?C_GREEN:C_ACCENT,false);
        g.method_51433(field_22793,"§7Cancel",dx+78,dy+67,C_DIM,false);
    }

    // ── Input ─────────────────────────────────────────────────────────────────
    @Override public boolean method_25402(double mx, double my, int btn) {
        // Clicks are tested against boxes from the last render, so a layout change only takes
        // effect for clicks after the next frame.
        int x=(int)mx, y=(int)my;

        // While the action dialog is open, every click is consumed. Cancel also clears the message
        // and the typed name.
        if (showActionDlg) {
            int dw=Math.min(300,field_22789-16),dh=92;
            int dx=(field_22789-dw)/2,dy=(field_22790-dh)/2;
            if (inBox(x,y,dx+8,dy+64,60,14)&&!actionRunning) { doRunAction(); return true; }
            if (inBox(x,y,dx+74,dy+64,56,14)) { showActionDlg=false; actionMsg=""; actionTarget=""; return true; }
            return true;
        }
        // The delete confirmation is modal in the same way; Delete runs doDelete and Cancel just
        // hides the dialog.
        if (showDeleteConfirm) {
            int dw=Math.min(280,field_22789-20),dh=76;
            int dx=(field_22789-dw)/2,dy=(field_22790-dh)/2;
            if (inBox(x,y,dx+8,dy+46,56,14)) { doDelete(); return true; }
            if (inBox(x,y,dx+70,dy+46,56,14)) { showDeleteConfirm=false; return true; }
            return true;
        }

        if (inBox(x,y,field_22789-15,4,11,12)) { closeToReturn(); return true; }
        if (field_22789>=260&&inBox(x,y,field_22789-102,3,36,14)) {
            class_310.method_1551().method_1507(new GuideBuilderScreen()); return true;
        }
        // Reload re-reads storage without resetting the selection beyond clamping it.
        int fy=field_22790-FOOTER_H;
        if (inBox(x,y,field_22789-70,fy+5,64,14)) { loadGuides(); return true; }

        int lw=listW();
        // Any click in the list column is consumed, even below the last row. Row positions follow
        // the same formula as renderList.
        if (x<lw) {
            int iy=listTop()+3-listScroll;
            for (int i=0;i<guides.size();i++) {
                if (inBox(x,y,1,iy,lw-3,ITEM_H)) {
                    // Picking a different guide resets scroll, tab, player name and focus;
                    // clicking the row that is already selected keeps them.
                    if(selectedIdx!=i){detailScroll=0;detailTab=0;pythonTarget="";targetFocused=false;}
                    selectedIdx=i; return true;
                }
                iy+=ITEM_H+2;
            }
            return true;
        }

        // With no valid selection, the detail panel has no hit boxes worth testing.
        if (selectedIdx<0||selectedIdx>=guides.size()) return super.method_25402(mx,my,btn);
        GuideBook gb=guides.get(selectedIdx);

        // Edit and Preview replace this screen. The viewer receives this screen as its return
        // target.
        if (inBox(x,y,_editBtnX,_editBtnY,_editBtnW,_editBtnH)) {
            class_310.method_1551().method_1507(new GuideBuilderScreen(gb)); return true;
        }
        if (_prevBtnW>0&&inBox(x,y,_prevBtnX,_prevBtnY,_prevBtnW,_prevBtnH)) {
            class_310.method_1551().method_1507(new GuideViewerScreen(gb,this)); return true;
        }
        if (inBox(x,y,_delBtnX,_delBtnY,_delBtnW,_delBtnH)) {
            showDeleteConfirm=true; deleteIdx=selectedIdx; return true;
        }

        // Tab clicks
        String[] tabLabels = detailW()-PAD>=300
            ? new String[]{"Info","🐍 All","🐍 One Player","🐍 Share"}
            : new String[]{"i","All","One","Shr"};
        // Repeats renderDetail's tab layout: detailW()-PAD is its content width w, and
        // detailLeft()+detailW() is its right edge x+w.
        int tx=detailLeft()+PAD;
        for (int i=0;i<tabLabels.length;i++) {
            int tw2=field_22793.method_1727(tabLabels[i])+8;
            if (tx+tw2>detailLeft()+detailW()) break;
            if (inBox(x,y,tx,_tabsY,tw2,13)) {
                detailTab=i; detailScroll=0; targetFocused=false; return true;
            }
            tx+=tw2+2;
        }

        // Player field click (tabs 2/3)
        if ((detailTab==2||detailTab==3)&&inBox(x,y,_targetX,_targetY,_targetW,_targetH)) {
            targetFocused=true; return true;
        }
        // Any click that is not on the player field removes focus, even one that hits nothing
        // else.
        targetFocused=false;

        // Copy / Run
        if (detailTab>0&&inBox(x,y,_copyBtnX,_copyBtnY,_copyBtnW,_copyBtnH)) {
            // Rebuilds the snippet from the current pythonTarget, so the copied text matches what
            // is drawn.
            String snip=buildSnippet(gb,detailTab-1);
            copyToClipboard(snip);
            copiedMsg="§a📋 Copied!"; copiedAt=tick; return true;
        }
        if (detailTab>0&&inBox(x,y,_runBtnX,_runBtnY,_runBtnW,_runBtnH)) {
            handleRunButton(gb); return true;
        }

        return super.method_25402(mx,my,btn);
    }

    @Override public boolean method_25401(double mx,double my,double sdx,double sdy) {
        // The list's wheel scroll is clamped to [0, totalH-listH]. The detail scroll is clamped
        // here only at 0; renderDetail caps it on the next frame. One notch moves 14 px, and a
        // positive sdy scrolls up.
        int lw=listW();
        if ((int)mx<lw) listScroll=Math.max(0,Math.min(listScroll-(int)(sdy*14),Math.max(0,guides.size()*(ITEM_H+2)-listH())));
        else detailScroll=Math.max(0,detailScroll-(int)(sdy*14));
        return true;
    }

    @Override public boolean method_25404(int key,int scan,int mods) {
        // While the action dialog is open it consumes every key; only Escape, Enter when idle, and
        // Backspace do anything.
        if (showActionDlg) {
            if(key==GLFW.GLFW_KEY_ESCAPE){showActionDlg=false;actionMsg="";actionTarget="";return true;}
            if(key==GLFW.GLFW_KEY_ENTER&&!actionRunning){doRunAction();return true;}
            if(key==GLFW.GLFW_KEY_BACKSPACE&&!actionTarget.isEmpty()){actionTarget=actionTarget.substring(0,actionTarget.length()-1);return true;}
            return true;
        }
        // Escape first closes the delete confirmation, then removes focus from the player field,
        // and only then leaves the screen.
        if (key==GLFW.GLFW_KEY_ESCAPE) {
            if(showDeleteConfirm){showDeleteConfirm=false;return true;}
            if(targetFocused){targetFocused=false;return true;}
            closeToReturn(); return true;
        }
        // A focused field consumes all keys, so the navigation below never runs while typing.
        if (targetFocused) {
            if(key==GLFW.GLFW_KEY_BACKSPACE&&!pythonTarget.isEmpty()){pythonTarget=pythonTarget.substring(0,pythonTarget.length()-1);return true;}
            if(key==GLFW.GLFW_KEY_ENTER){targetFocused=false;return true;}
            return true;
        }
        // Up and Down move the selection and reset scroll, tab and player name. Enter opens the
        // builder for the selected guide.
        if (!showDeleteConfirm) {
            if(key==GLFW.GLFW_KEY_UP&&selectedIdx>0){selectedIdx--;detailScroll=0;detailTab=0;pythonTarget="";return true;}
            if(key==GLFW.GLFW_KEY_DOWN&&selectedIdx<guides.size()-1){selectedIdx++;detailScroll=0;detailTab=0;pythonTarget="";return true;}
            if(key==GLFW.GLFW_KEY_ENTER&&selectedIdx>=0){class_310.method_1551().method_1507(new GuideBuilderScreen(guides.get(selectedIdx)));return true;}
        }
        return super.method_25404(key,scan,mods);
    }

    @Override public boolean method_25400(char c,int mods) {
        // Characters below space are dropped. Text goes to the dialog first, then to the focused
        // field; otherwise the input is not consumed.
        if(showActionDlg){if(c>=' ')actionTarget+=c;return true;}
        if(targetFocused){if(c>=' ')pythonTarget+=c;return true;}
        return false;
    }

    // ── Run button ────────────────────────────────────────────────────────────
    private void handleRunButton(GuideBook gb) {
        // Tab 1 sends immediately. Tabs 2 and 3 open the dialog prefilled with the field's name
        // and with the tab recorded.
        if (detailTab==1) {
            sendToAllPlayers(gb);
        } else {
            actionDlgTab=detailTab;
            actionTarget=pythonTarget;
            actionMsg=""; actionRunning=false;
            showActionDlg=true;
        }
    }

    /** Builds a JSON object body from key/value pairs, escaping the values. */
    private static String jsonBody(String... kv) {
        // Key/value pairs become string properties through Gson, which escapes the values;
        // ("player","P1","guideId","g1") gives {"player":"P1","guideId":"g1"}. A trailing key
        // without a value is skipped.
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i+1]);
        return o.toString();
    }

    /** Fetches online players and sends open request for each. */
    private void sendToAllPlayers(GuideBook gb) {
        // Shows the toast at once; the final result replaces it when the background thread posts
        // back.
        copiedMsg = "§7Sending..."; copiedAt = tick;
        // The base address and the id are read on the client thread before the thread starts.
        final String apiBase = ServerAddressHelper.apiBase();
        final String guideId = gb.id;
        Thread.ofVirtual().start(() -> {
            try {
                HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5)).build();
                // 1. Get players
                HttpRequest list = HttpRequest.newBuilder()
                    .uri(URI.create(apiBase + "/api/getPlayers"))
                    .timeout(Duration.ofSeconds(5)).GET().build();
                HttpResponse<String> r = http.send(list, HttpResponse.BodyHandlers.ofString());
                List<String> players = new ArrayList<>();
                // A non-200 reply leaves the list empty. Malformed JSON throws and ends up in the
                // outer catch, which shows the error toast.
                if (r.statusCode() == 200) {
                    JsonObject json = new Gson().fromJson(r.body(), JsonObject.class);
                    if (json.has("players"))
                        for (JsonElement el : json.getAsJsonArray("players"))
                            players.add(el.getAsString());
                }
                // When no player names came back, the local player is the only target, if one
                // exists.
                if (players.isEmpty()) {
                    // Fallback: just use the local player
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null) players.add(mc.field_1724.method_5477().getString());
                }
                // 2. Send to each
                int sent = 0, failed = 0;
                // Each player gets its own POST. A non-200 status or an exception counts as
                // failed, and the loop goes on to the next player.
                for (String player : players) {
                    try {
                        String body = jsonBody("player", player, "guideId", guideId);
                        HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create(apiBase + "/api/guide/open"))
                            .timeout(Duration.ofSeconds(5))
                            .header("Content-Type","application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body)).build();
                        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                        if (resp.statusCode() == 200) sent++; else failed++;
                    } catch (Exception ignored) { failed++; }
                }
                final int s=sent,f=failed,t=players.size();
                // The counts are posted back to the client thread, where the screen fields are
                // safe to change. With 3 players and one failure, the toast reads "2 ok, 1 fail".
                class_310.method_1551().execute(() -> {
                    copiedMsg = f==0 ? "§a✔ Sent "+s+"/"+t : "§e✔ "+s+" ok, §c"+f+" fail";
                    copiedAt = tick;
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    copiedMsg = "§cError: "+e.getMessage(); copiedAt = tick;
                });
            }
        });
    }

    private void doRunAction() {
        // Does nothing for a blank name or an invalid selection, so Enter in an empty dialog has
        // no effect.
        if (actionTarget.isBlank()||selectedIdx<0||selectedIdx>=guides.size()) return;
        GuideBook gb=guides.get(selectedIdx);
        actionRunning=true; actionMsg="";
        final String apiBase=ServerAddressHelper.apiBase();
        final String guideId=gb.id;
        final String target=actionTarget.trim();
        final int tab=actionDlgTab;
        // The sender name for fromPlayer is captured on the client thread before the request
        // starts.
        final String from=class_310.method_1551().method_1548().method_1676();
        Thread.ofVirtual().start(() -> {
            try {
                HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
                String endpoint,body;
                // Tab 3 posts guideId, fromPlayer and targetPlayer to the share endpoint; any
                // other tab posts player and guideId to the open endpoint.
                if(tab==3){
                    endpoint=apiBase+"/api/guide/share";
                    body=jsonBody("guideId",guideId,"fromPlayer",from,"targetPlayer",target);
                } else {
                    endpoint=apiBase+"/api/guide/open";
                    body=jsonBody("player",target,"guideId",guideId);
                }
                HttpResponse<String> r=http.send(
                    HttpRequest.newBuilder().uri(URI.create(endpoint))
                        .timeout(Duration.ofSeconds(5))
                        .header("Content-Type","application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
                // Only status 200 counts as success; any other status shows its code in the
                // dialog.
                boolean ok=r.statusCode()==200;
                String rm=ok?(tab==3?"§a✔ Shared with "+target:"§a✔ Opened for "+target):"§cError "+r.statusCode();
                class_310.method_1551().execute(()->{
                    actionMsg=rm; actionRunning=false;
                    // On success the message is also copied to the toast, and a second virtual
                    // thread waits 1400 ms before closing and clearing the dialog. On failure the
                    // dialog stays open with the error.
                    if(ok){
                        copiedMsg=rm; copiedAt=tick;
                        Thread.ofVirtual().start(()->{
                            try{Thread.sleep(1400);}catch(Exception ignored){}
                            class_310.method_1551().execute(()->{showActionDlg=false;actionMsg="";actionTarget="";});
                        });
                    }
                });
            } catch(Exception e){
                // A connection or timeout exception shows a generic error and re-enables OK.
                class_310.method_1551().execute(()->{actionMsg="§cNetwork error";actionRunning=false;});
            }
        });
    }

    private void closeToReturn() {
        // Falls back to the screen's own close method when no return screen was given.
        if (returnScreen != null) class_310.method_1551().method_1507(returnScreen);
        else method_25419();
    }

    private void doDelete() {
        // A stale index just closes the confirmation.
        if (deleteIdx<0||deleteIdx>=guides.size()){showDeleteConfirm=false;return;}
        GuideBook gb=guides.get(deleteIdx);
        // File removal runs on a separate thread and only for ids that
        // GuideStorageManager.isPlainId accepts. It deletes the file from serverGuideDir() and
        // from a "guides" folder beside that directory.
        new Thread(()->{
            if(!GuideStorageManager.isPlainId(gb.id))return;
            try{
                Files.deleteIfExists(GuideStorageManager.serverGuideDir().resolve(gb.fileName()));
                Files.deleteIfExists(GuideStorageManager.serverGuideDir().getParent()
                    .resolve("guides").resolve(gb.fileName()));
            }catch(Exception e){CraftVisualCodePy.LOGGER.warn("[LanroTor] Delete failed: {}",e.getMessage());}
        }).start();
        // The row is removed from the list at once, without waiting for the disk. Reload re-reads
        // whatever actually remains in storage.
        guides.remove(deleteIdx);
        if(selectedIdx>=guides.size())selectedIdx=guides.size()-1;
        deleteIdx=-1; showDeleteConfirm=false;
    }

    // ── Clipboard ─────────────────────────────────────────────────────────────
    private void copyToClipboard(String text) {
        try {
            // Tries the GLFW clipboard for the game window first, then the AWT system clipboard.
            // If both fail, the error is only logged and the "Copied!" toast still shows.
            GLFW.glfwSetClipboardString(
                class_310.method_1551().method_22683().method_4490(), text);
        } catch (Exception e) {
            try {
                StringSelection ss = new StringSelection(text);
                Toolkit.getDefaultToolkit()
                    .getSystemClipboard().setContents(ss, null);
            } catch (Exception e2) {
                CraftVisualCodePy.LOGGER.warn("[LanroTor] Clipboard failed: {}", e2.getMessage());
            }
        }
    }

    // ── Python snippet builder ────────────────────────────────────────────────
    private String buildSnippet(GuideBook gb, int tab) {
        String id = gb.id;
        // A blank field puts the literal placeholder PlayerName into the snippet; the id, name and
        // base address are inserted into the quotes as they are.
        String player = pythonTarget.isBlank() ? "PlayerName" : pythonTarget;
        String apiBase = ServerAddressHelper.apiBase();
        // Index 0 is all players and 1 is one player; every other index, including 2, builds the
        // share snippet.
        return switch (tab) {
            case 0 -> // All players
                "# Open guide for ALL online players\n" +
                "import requests\n" +
                "from lanrotor_api import MinecraftAPI\n\n" +
                "mc = MinecraftAPI()\n" +
                "guide_id = \""+id+"\"\n\n" +
                "players = mc.getPlayers()\n" +
                "for player in players:\n" +
                "    requests.post(\n" +
                "        \""+apiBase+"/api/guide/open\",\n" +
                "        json={\"player\": player,\n" +
                "              \"guideId\": guide_id}\n" +
                "    )";
            case 1 -> // One player
                "# Open guide for a specific player\n" +
                "import requests\n\n" +
                "guide_id = \""+id+"\"\n" +
                "player   = \""+player+"\"\n\n" +
                "requests.post(\n" +
                "    \""+apiBase+"/api/guide/open\",\n" +
                "    json={\"player\": player,\n" +
                "          \"guideId\": guide_id}\n" +
                ")";
            default -> // Share
                "# Share guide (sends accept prompt to player)\n" +
                "import requests\n\n" +
                "guide_id    = \""+id+"\"\n" +
                "from_player = \""+class_310.method_1551().method_1548().method_1676()+"\"\n" +
                "to_player   = \""+player+"\"\n\n" +
                "requests.post(\n" +
                "    \""+apiBase+"/api/guide/share\",\n" +
                "    json={\"guideId\":      guide_id,\n" +
                "          \"fromPlayer\":   from_player,\n" +
                "          \"targetPlayer\": to_player}\n" +
                ")";
        };
    }

    private String colorCodeLine(String line) {
        // Comment lines turn dark grey; import and for lines, and any line starting with four
        // spaces, turn light grey. Only the lines left over get per-literal colours.
        String t = line.stripLeading();
        if (t.startsWith("#")) return "§8" + line;
        if (t.startsWith("import") || t.startsWith("for ")) return "§7" + line;
        if (line.startsWith("    ")) return "§7" + line; // indented lines
        // String literals
        String result = line;
        // Simple string highlight using § codes
        result = result.replace("\"http", "§a\"http");
        result = result.replace("\"guide", "§e\"guide");
        result = result.replace("\"player", "§b\"player");
        result = result.replace("\"Player", "§b\"Player");
        result = result.replace("\"from", "§b\"from");
        result = result.replace("\"target", "§b\"target");
        return result;
    }

    // ── Utilities ─────────────────────────────────────────────────────────────
    private String clipText(String s, int maxPx) {
        if (s==null) return "";
        // The width is measured without § codes; text that already fits is returned unchanged.
        if (field_22793.method_1727(s.replaceAll("§.","")) <= maxPx) return s;
        String prefix="", plain=s;
        // Only one leading two-character § code is kept as a prefix, and later codes stay in the
        // text being trimmed.
        if (s.length()>=2&&s.charAt(0)=='§'){prefix=s.substring(0,2);plain=s.substring(2);}
        // One character is dropped at a time until the text plus "…" fits; if nothing fits, just
        // the prefix and "…" remain.
        while (!plain.isEmpty()&&field_22793.method_1727(plain+"…")>maxPx)
            plain=plain.substring(0,plain.length()-1);
        return prefix+plain+"…";
    }

    private static String formatDate(long ms) {
        // Zero means no timestamp and shows a dash. Otherwise the date in the system time zone is
        // written as month/day/two-digit year, without zero padding.
        if (ms==0L) return "—";
        LocalDate d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
        return d.getMonth().getValue()+"/"+d.getDayOfMonth()+"/"+(d.getYear()%100);
    }

    private static String formatDateFull(long ms) {
        if (ms==0L) return "—";
        LocalDateTime d = Instant.ofEpochMilli(ms)
            .atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Writes day.month.year hours:minutes, zero-padded, in the system time zone.
        return String.format("%02d.%02d.%04d %02d:%02d",
            d.getDayOfMonth(), d.getMonth().getValue(), d.getYear(), d.getHour(), d.getMinute());
    }

    private static boolean inBox(int mx,int my,int x,int y,int w,int h) {
        // Both edges are inclusive, so a box of width w covers w+1 pixels.
        return mx>=x&&mx<=x+w&&my>=y&&my<=y+h;
    }

    private boolean scissorSafe(class_332 g,int x1,int y1,int x2,int y2) {
        // Returns false without clipping for an empty or inverted rectangle, so callers skip
        // drawing text that has no room.
        if (x2<=x1||y2<=y1) return false;
        g.method_44379(x1,y1,x2,y2); return true;
    }

    private static void border(class_332 g,int x,int y,int w,int h,int c) {
        // Draws four 1 px strips inside the w-by-h box; the corners are drawn twice.
        g.method_25294(x,y,x+w,y+1,c); g.method_25294(x,y+h-1,x+w,y+h,c);
        g.method_25294(x,y,x+1,y+h,c); g.method_25294(x+w-1,y,x+w,y+h,c);
    }

    @Override public boolean method_25421() { return true; }
}
