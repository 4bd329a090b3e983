/*
 * Keeps one shared object for a small terminal icon: its visibility, position, animation tick and
 * the last IDEScreen seen. render draws the icon only when a TerminalManager exists, the current
 * screen is not an IDEScreen and visible is true, and it first clamps the stored position into the
 * given width and height. openTerminalScreen records any current IDEScreen in lastIDE before
 * replacing the screen with a MiniTerminalScreen. isIconClick tests a point against the same
 * rectangle that render fills.
 */
package lanrotor.ide.terminal;

import lanrotor.ide.IDEScreen;
import lanrotor.ide.TerminalManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * HUD widget kecil di pojok kiri atas layar.
 * Tampil saat visible, tidak dirender saat IDE terbuka.
 * Klik ikon untuk buka miniterminal.
 */
@Environment(EnvType.CLIENT)
public class MiniTerminalHud {

    // ── Singleton
    private static MiniTerminalHud INSTANCE;

    public static MiniTerminalHud get() {
        // Created lazily on the first call, and every later call returns that same object.
        if (INSTANCE == null) INSTANCE = new MiniTerminalHud();
        return INSTANCE;
    }

    // ── State visibility
    private boolean visible = false;

    public boolean isVisible()                    { return visible; }
    public void    setVisible(boolean v)          { this.visible = v; }
    public void    toggleVisible()                { this.visible = !visible; }

    // ── Last active IDE screen
    private IDEScreen lastIDE = null;

    public IDEScreen getLastIDE()                 { return lastIDE; }
    public void      registerIDE(IDEScreen ide)   { this.lastIDE = ide; }

    /**
     * Perbarui referensi IDE terakhir saat screen berganti.
     */
    public void onScreenChanged() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof IDEScreen ide) {
            lastIDE = ide; // update ke IDE terbaru
            // Jangan null-kan jika bukan IDE — tetap simpan referensi lama
        }
    }

    // ── Posisi ikon
    private int iconX = 8;
    private int iconY = 8;
    private static final int ICON_W = 26;
    private static final int ICON_H = 14;

    public int getIconX() { return iconX; }
    public int getIconY() { return iconY; }
    public void setIconPos(int x, int y) { iconX = x; iconY = y; }

    // ── Animasi
    private long tick = 0;

    // ── Colors
    private static final int C_ICON_BG     = 0xEE0C0C0C;

    // ─────────────────────────────────────────
    // OPEN SCREEN
    // ─────────────────────────────────────────

    public void openTerminalScreen() {
        class_310 mc = class_310.method_1551();

        if (TerminalManager.get() == null) return;
        // Returning here means a repeated open request while the terminal is already showing does
        // not build another MiniTerminalScreen.
        if (mc.field_1755 instanceof MiniTerminalScreen) return;

        // Simpan IDE yang aktif sebelum membuka terminal
        if (mc.field_1755 instanceof IDEScreen ide) {
            lastIDE = ide;
        }

        // TerminalManager.get() is called again here; the null check above relies on it returning
        // the same manager.
        mc.method_1507(new MiniTerminalScreen(TerminalManager.get()));
    }

    // ─────────────────────────────────────────
    // RENDER
    // ─────────────────────────────────────────

    public void render(class_332 g, int sw, int sh) {
        if (TerminalManager.get() == null) return;
        // Jangan render jika IDE terbuka
        if (class_310.method_1551().field_1755 instanceof IDEScreen) return;
        // Hanya render jika visible
        if (!visible) return;

        // The tick advances once per drawn frame, so the blink speed below is counted in render
        // calls.
        tick++;
        // The clamped values are written back to iconX and iconY, so a smaller width or height
        // permanently moves the stored position.
        clampPosition(sw, sh);

        class_327 font = class_310.method_1551().field_1772;
        int x = iconX, y = iconY;

        // Shadow
        g.method_25294(x + 2, y + 2, x + ICON_W + 2, y + ICON_H + 2, 0x55000000);

        // Background
        g.method_25294(x, y, x + ICON_W, y + ICON_H, C_ICON_BG);

        // Border
        boolean termOpen = class_310.method_1551().field_1755 instanceof MiniTerminalScreen;
        int bdr = termOpen ? 0xFF007ACC : 0xFF555555;
        // The four one-pixel strips are the top, bottom, left and right edges, all drawn inside
        // the ICON_W by ICON_H box.
        g.method_25294(x,           y,           x + ICON_W, y + 1,        bdr);
        g.method_25294(x,           y+ICON_H-1,  x + ICON_W, y + ICON_H,   bdr);
        g.method_25294(x,           y,           x + 1,      y + ICON_H,   bdr);
        g.method_25294(x+ICON_W-1,  y,           x + ICON_W, y + ICON_H,   bdr);

        // >_ label
        g.method_51433(font, ">_", x+4, y+3, 0xFF00FF88, false);

        // Status dot
        if (TerminalManager.get().isPythonRunning()) {
            // With tick 0 to 7 the dot is bright and with 8 to 15 it is dim, so the colour flips
            // every 8 renders.
            boolean blink = (tick / 8) % 2 == 0;
            // A 4 by 4 dot set 1 pixel in from the top-right corner.
            g.method_25294(x+ICON_W-5, y+1, x+ICON_W-1, y+5, blink ? 0xFFFFCC00 : 0xFF886600); // yellow = python running
        } else if (TerminalManager.get().isRunning()) {
            g.method_25294(x+ICON_W-5, y+1, x+ICON_W-1, y+5, 0xFF336633); // green = idle
        }
    }

    // ─────────────────────────────────────────
    // HIT TEST
    // ─────────────────────────────────────────

    public boolean isIconClick(double mx, double my) {
        // The bounds are half-open to match the fill: with iconX 8 the accepted x range is from 8
        // up to but not including 34.
        return mx >= iconX && mx < iconX + ICON_W
            && my >= iconY && my < iconY + ICON_H;
    }

    private void clampPosition(int sw, int sh) {
        // With sw 320 and iconX 310, min gives 294. With sw 20, min gives -6 and max lifts it to
        // 0, so the left edge wins when the screen is narrower than the icon.
        iconX = Math.max(0, Math.min(sw - ICON_W, iconX));
        iconY = Math.max(0, Math.min(sh - ICON_H, iconY));
    }
}
