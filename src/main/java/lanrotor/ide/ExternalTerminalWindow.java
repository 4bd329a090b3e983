/*
 * Shows a TerminalManager's output and takes its input in a standalone Swing window kept as one
 * shared instance. open() queues creation and display on the event-dispatch thread, and a 150 ms
 * timer then calls refresh, which replaces the whole text with terminal.getLines() and updates the
 * status label. Typed lines go to terminal.sendLine, and the buttons run the IDE's current file,
 * restart or stop the terminal, copy the output or hand the terminal back to the IDE dock.
 */
package lanrotor.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ExternalTerminalWindow {
    private static final int MIN_WIDTH = 420;
    private static final int MIN_HEIGHT = 260;

    /**
     * Created lazily in open and reused afterwards, so a later open with a different terminal or
     * IDE still shows the first pair. Cleared only in windowClosed, which fires on dispose rather
     * than on the hide the close button performs, so isOpen stays true while the frame is hidden.
     */
    private static ExternalTerminalWindow instance;

    private final TerminalManager terminal;
    private final IDEScreen ide;
    private final JFrame frame;
    private final JTextArea output;
    private final JTextField input;
    private final JLabel status;
    private final Timer refreshTimer;

    private ExternalTerminalWindow(TerminalManager terminal, IDEScreen ide) {
        this.terminal = terminal;
        this.ide = ide;
        this.frame = new JFrame("PyCraft Terminal");
        this.frame.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        this.frame.setSize(720, 420);
        this.frame.setLocationByPlatform(true);
        this.frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        this.output = new JTextArea();
        this.output.setEditable(false);
        this.output.setLineWrap(true);
        this.output.setWrapStyleWord(false);
        this.output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.output.setForeground(new Color(212, 212, 212));
        this.output.setBackground(new Color(12, 12, 12));
        this.output.setCaretColor(new Color(212, 212, 212));
        this.output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        this.input = new JTextField();
        this.input.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        this.input.setForeground(new Color(212, 212, 212));
        this.input.setBackground(new Color(30, 30, 30));
        this.input.setCaretColor(new Color(212, 212, 212));
        this.input.addActionListener(event -> sendInput());

        this.status = new JLabel(" ");
        this.status.setForeground(new Color(255, 204, 0));

        JButton run = button("Run");
        run.addActionListener(event -> IDEScreen.runCurrentFromHud(ide));
        JButton restart = button("Restart");
        restart.addActionListener(event -> terminal.restart());
        JButton kill = button("Kill");
        kill.addActionListener(event -> terminal.stop());
        JButton copy = button("Copy");
        copy.addActionListener(event -> copyOutput());
        JButton dock = button("Dock");
        // Docking hides rather than disposes the frame, so the instance survives for the next
        // open.
        dock.addActionListener(event -> {
            ide.restoreTerminalDock();
            this.frame.setVisible(false);
        });

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        actions.setBackground(new Color(37, 37, 38));
        actions.add(run);
        actions.add(restart);
        actions.add(kill);
        actions.add(copy);
        actions.add(dock);
        actions.add(status);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(new Color(12, 12, 12));
        root.add(new JScrollPane(this.output), BorderLayout.CENTER);
        root.add(actions, BorderLayout.NORTH);
        root.add(this.input, BorderLayout.SOUTH);
        this.frame.setContentPane(root);
        this.frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                ExternalTerminalWindow.this.refreshTimer.stop();
                instance = null;
            }
        });

        // Assigned last; the windowClosed listener above reads it only when that event fires,
        // after construction is done. Swing timers run their action on the event-dispatch thread,
        // the same thread as the other component updates.
        this.refreshTimer = new Timer(150, event -> refresh());
    }

    private static JButton button(String text) {
        JButton button = new JButton(text);
        button.setMargin(new Insets(2, 8, 2, 8));
        return button;
    }

    public static boolean open(TerminalManager terminal, IDEScreen ide) {
        // Returns false when no display exists; otherwise returns true as soon as the work is
        // queued, before the frame is actually shown.
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        SwingUtilities.invokeLater(() -> {
            if (instance == null) {
                instance = new ExternalTerminalWindow(terminal, ide);
            }
            instance.frame.setVisible(true);
            instance.frame.toFront();
            instance.frame.requestFocus();
            instance.refresh();
            // Refreshing once before starting the timer fills the window at once instead of after
            // the first 150 ms tick.
            instance.refreshTimer.start();
        });
        return true;
    }

    public static void close() {
        SwingUtilities.invokeLater(() -> {
            if (instance != null) {
                // Only hides the frame; the instance and its running timer are kept.
                instance.frame.setVisible(false);
            }
        });
    }

    public static boolean isOpen() {
        return instance != null;
    }

    private void sendInput() {
        String command = this.input.getText();
        // Empty input is ignored, though whitespace-only text is still sent; the field is cleared
        // before sending and the view refreshed at once rather than on the next timer tick.
        if (command.isEmpty()) return;
        this.input.setText("");
        this.terminal.sendLine(command);
        refresh();
    }

    private void copyOutput() {
        // Copies the text as of the last refresh, not a fresh read of the terminal.
        Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(this.output.getText()), null);
    }

    private void refresh() {
        String[] lines = this.terminal.getLines();
        this.output.setText(String.join("\n", lines));
        // Moving the caret to the end makes the scroll pane follow the newest output after each
        // full text replacement.
        this.output.setCaretPosition(this.output.getDocument().getLength());
        // Python state is checked first; only when isPythonRunning is false does the label show
        // whether the shell itself is running or stopped.
        this.status.setText(this.terminal.isPythonRunning() ? "Python работает" :
            (this.terminal.isRunning() ? "Shell готов" : "Shell остановлен"));
    }
}
