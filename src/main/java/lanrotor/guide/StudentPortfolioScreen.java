package lanrotor.guide;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lanrotor.client.GuideOpenHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The student's portfolio (F6): the guides collected so far, each opened in the viewer, and the guides
 * other players shared, each accepted into the portfolio or declined.
 */
@Environment(EnvType.CLIENT)
public class StudentPortfolioScreen extends class_437 {

    private static final int C_BG       = 0xFF1E1E2E;
    private static final int C_PANEL    = 0xFF181825;
    private static final int C_ITEM     = 0xFF313244;
    private static final int C_ITEM_HOV = 0xFF45475A;
    private static final int C_BORDER   = 0xFF45475A;
    private static final int C_TITLEBAR = 0xFF11111B;
    private static final int C_TITLE_TXT= 0xFFCDD6F4;
    private static final int C_TEXT     = 0xFFBAC2DE;
    private static final int C_DIM      = 0xFF585B70;
    private static final int C_ACCENT   = 0xFF89B4FA;
    private static final int C_GREEN    = 0xFFA6E3A1;
    private static final int C_RED      = 0xFFF38BA8;

    private static final int TITLE_H = 20, FOOTER_H = 20, ITEM_H = 26, SHARE_H = 36, PAD = 8;

    public record Share(String fromPlayer, String guideId, String guideTitle) {}

    /** Pending shares. The server hands each one out once, so they are kept here until accepted or declined. */
    private static final List<Share> SHARES = new CopyOnWriteArrayList<>();
    private static final GuideOpenHandler.Poller PENDING_SHARES = new GuideOpenHandler.Poller(4000);

    private List<GuideBook> guides = new ArrayList<>();
    private int scroll;
    private String status = "";
    private long statusAt, tick;

    public StudentPortfolioScreen() { super(class_2561.method_43470("My Portfolio")); }

    @Override protected void method_25426() { guides = GuideStorageManager.loadPortfolioGuides(); }

    /** Every client tick: polls the pending shares every few seconds while the player is in a world. */
    public static void tickAll(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        PENDING_SHARES.poll(client, player -> {
            JsonObject r = GuideOpenHandler.apiGet("/api/guide/pending-shares?player=" + GuideOpenHandler.enc(player));
            if (r != null) for (JsonElement e : r.getAsJsonArray("shares")) {
                JsonObject o = e.getAsJsonObject();
                Share s = new Share(o.get("fromPlayer").getAsString(), o.get("guideId").getAsString(), o.get("guideTitle").getAsString());
                if (SHARES.stream().noneMatch(x -> x.guideId().equals(s.guideId()))) SHARES.add(s);
            }
        });
    }

    // ── layout ────────────────────────────────────────────────────────────────
    private int shareX() { return field_22789 * 3 / 5; }
    private int guideY(int i) { return TITLE_H + 4 + i * (ITEM_H + 2) - scroll; }
    private int shareY(int i) { return TITLE_H + 18 + i * (SHARE_H + 2); }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        tick++;
        g.method_25294(0, 0, field_22789, field_22790, C_BG);
        g.method_25294(0, 0, field_22789, TITLE_H, C_TITLEBAR);
        g.method_25294(0, TITLE_H - 1, field_22789, TITLE_H, C_BORDER);
        g.method_51433(field_22793, "§b🎒 My Portfolio  §8│  §7" + class_310.method_1551().method_1548().method_1676(), PAD, 6, C_TITLE_TXT, false);
        boolean hX = inBox(mx, my, field_22789 - 15, 4, 11, 12);
        g.method_51433(field_22793, "✕", field_22789 - 13, 6, hX ? C_RED : C_DIM, false);

        // own guides
        int sx = shareX(), bot = field_22790 - FOOTER_H;
        g.method_44379(0, TITLE_H, sx, bot);
        if (guides.isEmpty()) g.method_51433(field_22793, "§8No guides yet. Guides you open or accept land here.", PAD, TITLE_H + 10, C_DIM, false);
        for (int i = 0; i < guides.size(); i++) {
            GuideBook gb = guides.get(i);
            int y = guideY(i);
            boolean hov = inBox(mx, my, 4, y, sx - 8, ITEM_H) && my < bot;
            g.method_25294(4, y, sx - 4, y + ITEM_H, hov ? C_ITEM_HOV : C_ITEM);
            g.method_51433(field_22793, clip("§f" + gb.title, sx - 20), PAD + 2, y + 4, C_TEXT, false);
            String sub = (gb.authorName.isEmpty() ? "" : "by " + gb.authorName + " · ") + gb.pages.size() + "p" + (gb.description.isEmpty() ? "" : " · " + gb.description);
            g.method_51433(field_22793, clip("§8" + sub, sx - 20), PAD + 2, y + 15, C_DIM, false);
        }
        g.method_44380();

        // pending shares
        g.method_25294(sx, TITLE_H, field_22789, bot, C_PANEL);
        g.method_25294(sx, TITLE_H, sx + 1, bot, C_BORDER);
        g.method_51433(field_22793, "§7Shared with you §8(" + SHARES.size() + ")", sx + PAD, TITLE_H + 5, C_TEXT, false);
        g.method_44379(sx + 1, TITLE_H, field_22789, bot);
        for (int i = 0; i < SHARES.size(); i++) {
            Share s = SHARES.get(i);
            int y = shareY(i), w = field_22789 - sx - PAD * 2;
            g.method_25294(sx + PAD, y, sx + PAD + w, y + SHARE_H, C_ITEM);
            g.method_51433(field_22793, clip("§f" + s.guideTitle(), w - 6), sx + PAD + 3, y + 3, C_TEXT, false);
            g.method_51433(field_22793, clip("§8from " + s.fromPlayer(), w - 6), sx + PAD + 3, y + 13, C_DIM, false);
            button(g, mx, my, sx + PAD + 3, y + 23, "§a✔ Accept", C_GREEN);
            button(g, mx, my, sx + PAD + 57, y + 23, "§c✕ Decline", C_RED);
        }
        g.method_44380();

        g.method_25294(0, bot, field_22789, field_22790, C_PANEL);
        g.method_25294(0, bot, field_22789, bot + 1, C_BORDER);
        String foot = !status.isEmpty() && tick - statusAt < 120 ? status
                : "§8" + guides.size() + (guides.size() == 1 ? " guide" : " guides") + "  |  Click — open  |  Esc — close";
        g.method_51433(field_22793, foot, PAD, bot + 6, C_DIM, false);
        super.method_25394(g, mx, my, delta);
    }

    private void button(class_332 g, int mx, int my, int x, int y, String label, int c) {
        boolean hov = inBox(mx, my, x, y, 52, 11);
        g.method_25294(x, y, x + 52, y + 11, hov ? C_ITEM_HOV : C_PANEL);
        border(g, x, y, 52, 11, hov ? c : C_BORDER);
        g.method_51433(field_22793, label, x + 3, y + 2, c, false);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int x = (int) mx, y = (int) my, sx = shareX();
        if (inBox(x, y, field_22789 - 15, 4, 11, 12)) { method_25419(); return true; }
        if (y < TITLE_H || y >= field_22790 - FOOTER_H) return super.method_25402(mx, my, btn);
        if (x < sx) {
            for (int i = 0; i < guides.size(); i++)
                if (inBox(x, y, 4, guideY(i), sx - 8, ITEM_H)) {
                    class_310.method_1551().method_1507(new GuideViewerScreen(guides.get(i), this));
                    return true;
                }
        } else {
            for (int i = 0; i < SHARES.size(); i++) {
                Share s = SHARES.get(i);
                if (inBox(x, y, sx + PAD + 3, shareY(i) + 23, 52, 11)) { accept(s); return true; }
                if (inBox(x, y, sx + PAD + 57, shareY(i) + 23, 52, 11)) { SHARES.remove(s); show("§7Declined: " + s.guideTitle()); return true; }
            }
        }
        return super.method_25402(mx, my, btn);
    }

    /** Fetches the guide into the cache when it is not there, then receives it into the portfolio. */
    private void accept(Share s) {
        show("§7Receiving " + s.guideTitle() + "...");
        Thread.ofVirtual().start(() -> {
            boolean ok = GuideOpenHandler.loadOrFetch(s.guideId()).isPresent() && GuideStorageManager.receiveGuide(s.guideId());
            class_310.method_1551().execute(() -> {
                if (ok) { SHARES.remove(s); guides = GuideStorageManager.loadPortfolioGuides(); }
                show(ok ? "§a✔ Added to your portfolio: " + s.guideTitle() : "§cGuide not found: " + s.guideTitle());
            });
        });
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        int max = Math.max(0, guides.size() * (ITEM_H + 2) + 8 - (field_22790 - TITLE_H - FOOTER_H));
        scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 14)));
        return true;
    }

    @Override public boolean method_25421() { return false; }

    private void show(String msg) { status = msg; statusAt = tick; }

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
