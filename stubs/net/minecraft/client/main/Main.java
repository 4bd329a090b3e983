// Plain stand-in for Minecraft's client launcher (Minecraft and Fabric cannot be had here); not their code.
// It does the game's part and no more: starts the server in this JVM as the integrated server (world
// under <game dir>/saves/world) with the local player in it and its console on standard input, calls
// the mods' main then client entrypoints as Fabric does, and shows the stand-in client in a Swing
// window of 854×480 pixels at GUI scale 2, ticked 20 times a second by class_310.method_1514.
package net.minecraft.client.main;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.MixinHeads;
import net.minecraft.class_310;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class Main {
    private static final int PRESS = 1, RELEASE = 0;
    /** The chat line being typed after T, or null. */
    private static volatile StringBuilder chatLine;
    /** The T that opened the chat line is also typed; it is not part of the line. */
    private static boolean skipTyped;

    /**
     * Unlike the game's launcher, which opens the title screen and starts an integrated server
     * only when a world is chosen, this starts the world at once under run, takes only --username
     * from the arguments and ends the JVM when the tick loop returns.
     */
    public static void main(String[] args) throws Exception {
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--username")) name = args[i + 1];
        Path gameDir = Path.of("run");
        FabricLoader.getInstance().setGameDir(gameDir);
        MixinHeads.client = true;
        net.minecraft.server.Main.initMods();
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        class_310 mc = class_310.method_1551();
        mc.setUserName(name);
        mc.resize(854, 480, 2);
        mc.startWorld(gameDir);
        startConsole(mc);
        SwingUtilities.invokeAndWait(() -> openWindow(mc));
        mc.method_1514();
        System.exit(0);
    }

    /** The server's console on standard input, as the dedicated launcher reads it; "stop" closes the game. */
    private static void startConsole(class_310 mc) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                System.out.println("Console: " + net.minecraft.server.Main.HELP);
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().equals("stop")) { mc.stop(); return; }
                    if (!line.isBlank() && mc.method_1576() != null) System.out.println(net.minecraft.server.Main.command(mc.method_1576(), line.trim()));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }, "Console");
        t.setDaemon(true);
        t.start();
    }

    private static void openWindow(class_310 mc) {
        JFrame frame = new JFrame("Minecraft 1.21 (stand-in)");
        JPanel panel = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                g.drawImage(mc.method_22683().image(), 0, 0, null);
                StringBuilder line = chatLine;
                if (line != null) {
                    g.setColor(new Color(0, 0, 0, 160));
                    g.fillRect(4, getHeight() - 28, getWidth() - 8, 24);
                    g.setColor(Color.WHITE);
                    g.drawString("> " + line + "_", 10, getHeight() - 11);
                }
            }
        };
        panel.setPreferredSize(new Dimension(854, 480));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        panel.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (chatLine != null) { chatKey(mc, e); return; }
                // T opens a chat line that this window keeps and draws itself, not the game's chat
                // screen; while that line is open, no key or character reaches the game's keyboard
                // handler.
                if (e.getKeyCode() == KeyEvent.VK_T && mc.field_1755 == null && mc.field_1687 != null) { chatLine = new StringBuilder(); skipTyped = true; return; }
                int key = glfwKey(e), mods = mods(e);
                if (key >= 0) mc.execute(() -> mc.field_1774.onKey(key, PRESS, mods));
            }
            @Override public void keyReleased(KeyEvent e) {
                int key = glfwKey(e);
                if (key >= 0) mc.execute(() -> mc.field_1774.onKey(key, RELEASE, 0));
            }
            @Override public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (skipTyped) { skipTyped = false; return; }
                if (chatLine != null) { if (c >= 32 && c != 127) chatLine.append(c); return; }
                int mods = mods(e);
                if (c >= 32 && c != 127 && (mods & 2) == 0) mc.execute(() -> mc.field_1774.onChar(c, mods));
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { button(mc, e, PRESS); panel.requestFocusInWindow(); }
            @Override public void mouseReleased(MouseEvent e) { button(mc, e, RELEASE); }
            @Override public void mouseMoved(MouseEvent e) { mc.execute(() -> mc.field_1729.onMove(e.getX(), e.getY())); }
            @Override public void mouseDragged(MouseEvent e) { mouseMoved(e); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) { mc.execute(() -> mc.field_1729.onScroll(0, -e.getPreciseWheelRotation())); }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { mc.stop(); }
        });
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
        panel.requestFocusInWindow();
        new Timer(50, e -> panel.repaint()).start();
    }

    /** Enter sends the typed line as the local player's chat (or command, after /), as the console's chat does; Esc drops it. */
    private static void chatKey(class_310 mc, KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) chatLine = null;
        else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && chatLine.length() > 0) chatLine.setLength(chatLine.length() - 1);
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            String text = chatLine.toString().trim(), name = mc.method_1548().method_1676();
            chatLine = null;
            if (!text.isEmpty() && mc.method_1576() != null)
                CompletableFuture.runAsync(() -> net.minecraft.server.Main.command(mc.method_1576(), "chat " + name + " " + text));
        }
    }

    private static void button(class_310 mc, MouseEvent e, int action) {
        // Every button other than left and right becomes 2, where GLFW gives the middle button 2
        // and further buttons higher numbers.
        int button = switch (e.getButton()) { case MouseEvent.BUTTON1 -> 0; case MouseEvent.BUTTON3 -> 1; default -> 2; };
        int mods = mods(e);
        mc.execute(() -> {
            mc.field_1729.onMove(e.getX(), e.getY());
            mc.field_1729.method_1601(mc.method_22683().method_4490(), button, action, mods);
        });
    }

    private static int mods(InputEvent e) {
        return (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
    }

    /** The GLFW key code (GLFW's published values) of an AWT key, or -1. */
    private static int glfwKey(KeyEvent e) {
        int c = e.getKeyCode();
        boolean right = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT;
        if (c >= KeyEvent.VK_F1 && c <= KeyEvent.VK_F12) return 290 + c - KeyEvent.VK_F1;
        return switch (c) {
            case KeyEvent.VK_ESCAPE -> 256; case KeyEvent.VK_ENTER -> 257; case KeyEvent.VK_TAB -> 258;
            case KeyEvent.VK_BACK_SPACE -> 259; case KeyEvent.VK_INSERT -> 260; case KeyEvent.VK_DELETE -> 261;
            case KeyEvent.VK_RIGHT -> 262; case KeyEvent.VK_LEFT -> 263; case KeyEvent.VK_DOWN -> 264; case KeyEvent.VK_UP -> 265;
            case KeyEvent.VK_PAGE_UP -> 266; case KeyEvent.VK_PAGE_DOWN -> 267; case KeyEvent.VK_HOME -> 268; case KeyEvent.VK_END -> 269;
            case KeyEvent.VK_SHIFT -> right ? 344 : 340; case KeyEvent.VK_CONTROL -> right ? 345 : 341; case KeyEvent.VK_ALT -> right ? 346 : 342;
            case KeyEvent.VK_QUOTE -> 39; case KeyEvent.VK_BACK_QUOTE -> 96;
            // Any other key passes its AWT code when that lies in 32 to 96, which matches GLFW for
            // letters, digits and space; keys outside this table and range give -1, though GLFW
            // has codes for many of them.
            default -> c >= 32 && c <= 96 ? c : -1;
        };
    }
}
