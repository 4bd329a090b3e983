// Plain stand-in for Minecraft's DrawContext (class_332) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws one frame into a BufferedImage, in GUI coordinates (the window's scale applied). The text it
 * draws is also kept in {@link #texts}, so that a headless run can read the screen.
 */
public class class_332 {
    /** Images by id, as the texture manager registers them; method_25290 draws them. */
    public static final Map<class_2960, BufferedImage> TEXTURES = new ConcurrentHashMap<>();
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
    private static boolean noFonts;

    /** A piece of text drawn, § codes left out, with its top-left corner. */
    public record Text(String text, int x, int y, int color) {}
    public final List<Text> texts = new ArrayList<>();
    private final BufferedImage image;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(BufferedImage image, int scale) {
        this.image = image;
        g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.scale(scale, scale);
        g.setFont(FONT);
    }

    public BufferedImage image() { return image; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws text; §0–§f change its colour and §r resets it, other codes are left out. Returns the x after it. */
    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        int rgb = (color >>> 24) == 0 ? color | 0xFF000000 : color;
        String visible = class_327.visible(text);
        Rectangle box = new Rectangle(x, y, renderer.method_1727(text), renderer.field_2000);
        if (!visible.isEmpty() && (scissors.isEmpty() || scissors.peek().intersects(box))) texts.add(new Text(visible, x, y, rgb));
        int cx = x, c = rgb;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§') {
                if (i >= text.length()) break;
                int code = Character.digit(text.charAt(i++), 16);
                if (code >= 0) c = (rgb & 0xFF000000) | class_124.values()[code].rgb;
                else if (text.charAt(i - 1) == 'r') c = rgb;
                continue;
            }
            if (shadow) glyph(cp, cx + 1, y + 1, (c & 0xFF000000) | (c & 0xFCFCFC) >> 2);
            glyph(cp, cx, y, c);
            cx += class_327.ADVANCE;
        }
        return cx;
    }

    private void glyph(int cp, int x, int y, int color) {
        if (Character.isWhitespace(cp)) return;
        g.setColor(new Color(color, true));
        if (!noFonts) {
            try { g.drawString(new String(Character.toChars(cp)), x, y + 8); return; }
            catch (Throwable t) { noFonts = true; }   // a machine without fonts gets blocks
        }
        g.fillRect(x, y + 1, 5, 7);
    }

    /** An item: a plain 16 by 16 square in the item's colour. */
    public void method_51427(class_1799 stack, int x, int y) {
        method_25294(x, y, x + 16, y + 16, 0xFF000000 | stack.item().color());
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        g.setClip(r);
    }

    public void method_44380() {
        scissors.pop();
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    /** Draws region (u, v, width, height) of the texture, scaled to textureWidth by textureHeight, tinted by the shader colour. */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        BufferedImage img = TEXTURES.get(texture);
        if (img == null) return;
        float[] tint = RenderSystem.shaderColor();
        if (tint[0] != 1 || tint[1] != 1 || tint[2] != 1 || tint[3] != 1) {
            BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.createGraphics().drawImage(img, 0, 0, null);
            img = new RescaleOp(tint, new float[4], null).filter(argb, null);
        }
        double sx = img.getWidth() / (double) textureWidth, sy = img.getHeight() / (double) textureHeight;
        g.drawImage(img, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy), (int) ((u + width) * sx), (int) ((v + height) * sy), null);
    }
}
