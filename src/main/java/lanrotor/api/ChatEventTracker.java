package lanrotor.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChatEventTracker — categorises all server messages into four independent queues:
 *
 *  "player"         — messages sent by players in chat
 *  "command"        — commands executed by players
 *  "system"         — server/system messages
 *  "command_block"  — messages detected as coming from a command block
 *
 * Semantics match BlockEventTracker:
 *  • DROP  — event timestamp is before `since` → permanently removed (expired)
 *  • SKIP  — filter mismatch only             → stays in queue for future polls
 *  • HIT   — matches all filters              → returned; removed only when consume=true
 *
 * Matching filters (all optional, AND-combined):
 *  player    — exact username (player/command categories)
 *  players   — allowlist: message.player() must be in the list
 *  contains  — plain substring of the message text
 *  pattern   — Java regex find() on the message text
 *
 * clear(category) wipes the named queue, or all queues when category is null.
 */
public class ChatEventTracker {

    private static final Logger LOGGER    = LoggerFactory.getLogger("lanrotor");
    /**
     * Each of the four queues is capped separately, so up to 4096 events can be held in total.
     */
    private static final int    MAX_QUEUE = 1024; // per queue

    // ------------------------------------------------------------------ category constants
    public static final String CAT_PLAYER        = "player";
    public static final String CAT_COMMAND       = "command";
    public static final String CAT_SYSTEM        = "system";
    public static final String CAT_CMD_BLOCK     = "command_block";

    // ------------------------------------------------------------------ event record

    /**
     * A captured server message.
     *
     * @param timestamp  milliseconds since epoch
     * @param category   one of CAT_PLAYER / CAT_COMMAND / CAT_SYSTEM / CAT_CMD_BLOCK
     * @param player     username of the sender; empty for system / command-block
     * @param message    plain text with § formatting stripped
     * @param rawMessage original text
     * @param command    the command string without the leading "/"; empty for non-commands
     * @param source     human-readable source label:
     *                     player name · "CommandBlock" · "Server"
     */
    public record ChatEvent(
            long   timestamp,
            String category,
            String player,
            String message,
            String rawMessage,
            String command,
            String source
    ) {}

    // ------------------------------------------------------------------ queues

    private final ConcurrentLinkedDeque<ChatEvent> playerQueue   = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<ChatEvent> commandQueue  = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<ChatEvent> systemQueue   = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<ChatEvent> cmdBlockQueue = new ConcurrentLinkedDeque<>();

    private final Map<String, ConcurrentLinkedDeque<ChatEvent>> allQueues;

    private final MinecraftServer server;

    public ChatEventTracker(MinecraftServer server) {
        this.server    = server;
        // Insertion order fixes the order query walks the queues, the order categories() returns,
        // and so the tie order in merged results. The map is only written here.
        this.allQueues = new LinkedHashMap<>();
        allQueues.put(CAT_PLAYER,    playerQueue);
        allQueues.put(CAT_COMMAND,   commandQueue);
        allQueues.put(CAT_SYSTEM,    systemQueue);
        allQueues.put(CAT_CMD_BLOCK, cmdBlockQueue);
    }

    // ------------------------------------------------------------------ registration

    public void register() {
        registerChatHook();
        registerCommandHook();
        LOGGER.info("[LanroTor] ChatEventTracker registered (player + command + system + command_block)");
    }

    // ----------------------------------------------------------------- chat hook (player chat)

    /**
     * CHAT_MESSAGE fires when a player sends a normal chat message.
     * Commands are NOT included here (they go through COMMAND_MESSAGE).
     */
    private void registerChatHook() {
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // raw keeps the original string and text the stripped one. query filters look only at
            // text.
            String raw  = message.method_46291().getString();
            String text = stripFormatting(raw);
            String name = sender.method_5477().getString();

            // The sender name fills both player and source.
            enqueue(playerQueue, new ChatEvent(
                    System.currentTimeMillis(), CAT_PLAYER,
                    name, text, raw, "", name));

            LOGGER.debug("[LanroTor] Chat: {} → {}", name, text);
        });

        /*
         * GAME_MESSAGE covers everything that is NOT a player-sent chat message,
         * including overlay (action-bar) text.
         */
        ServerMessageEvents.GAME_MESSAGE.register((server, message, overlay) -> {
            // Every non-chat message lands in exactly one of the command-block and system queues.
            // Overlay text is queued like any other message.
            String raw  = message.getString();
            String text = stripFormatting(raw);

            // Heuristic to detect command-block origin: see isCommandBlockMessage.
            if (isCommandBlockMessage(text, raw)) {
                enqueue(cmdBlockQueue, new ChatEvent(
                        System.currentTimeMillis(), CAT_CMD_BLOCK,
                        "", text, raw, "", "CommandBlock"));
                LOGGER.debug("[LanroTor] CommandBlock message: {}", text);
            } else {
                enqueue(systemQueue, new ChatEvent(
                        System.currentTimeMillis(), CAT_SYSTEM,
                        "", text, raw, "", "Server"));
                LOGGER.debug("[LanroTor] System message: {}", text);
            }
        });
    }

    // ------------------------------------------------------------------ command hook (player commands)

    /**
     * COMMAND_MESSAGE fires for message-type commands.
     * We filter to player-sourced commands only.
     */
    private void registerCommandHook() {
        ServerMessageEvents.COMMAND_MESSAGE.register((message, source, params) -> {
            // Only register player-sourced commands in the command queue.
            class_1297 entity = source.method_9228();
            // Commands whose source has no entity, or a non-player entity, are not recorded at
            // all.
            if (!(entity instanceof class_3222 sp)) return;

            String raw  = message.method_46291().getString();
            String text = stripFormatting(raw);
            String name = sp.method_5477().getString();
            // Strip the leading "/" for the command field
            String command = text.startsWith("/") ? text.substring(1) : text;

            // message keeps any leading "/"; only command has it removed.
            enqueue(commandQueue, new ChatEvent(
                    System.currentTimeMillis(), CAT_COMMAND,
                    name, text, raw, command, name));

            LOGGER.debug("[LanroTor] Command: {} → /{}", name, command);
        });
    }

    // ------------------------------------------------------------------ public API

    /**
     * Query one or all message queues.
     *
     * @param category category to query (CAT_* constant), or null for all
     * @param player    exact username filter (applies to player/command categories)
     * @param players   allowlist of usernames (HIT if message.player() is in the list)
     * @param contains  plain substring that must appear in the message text
     * @param pattern   Java regex (java.util.regex dialect) matched against message text
     * @param since     milliseconds since epoch (0 = no lower bound)
     * @param consume   remove matched entries from the queue when true
     */
    public List<ChatEvent> query(String category, String player,
                                  List<String> players, String contains,
                                  String pattern, long since, boolean consume) {
        // Pre-compile regex once
        Pattern compiled = null;
        // A blank pattern is ignored. A pattern that fails to compile is logged, and the query
        // then runs with no regex filter instead of failing. DOTALL lets "." cross line breaks in
        // multi-line messages.
        if (pattern != null && !pattern.isBlank()) {
            try {
                compiled = Pattern.compile(pattern,
                        Pattern.DOTALL);
            } catch (Exception e) {
                LOGGER.warn("[LanroTor] Invalid chat regex '{}': {}", pattern, e.getMessage());
            }
        }
        final Pattern finalPattern = compiled;

        // Build allowlist set for O(1) lookups
        Set<String> playerSet = (players != null && !players.isEmpty())
                ? new HashSet<>(players)
                : Collections.emptySet();

        Collection<ConcurrentLinkedDeque<ChatEvent>> queues;
        if (category != null && !category.isBlank()) {
            ConcurrentLinkedDeque<ChatEvent> q = allQueues.get(category);
            // An unknown category selects no queue. The result is empty and nothing is dropped.
            queues = q != null ? List.of(q) : List.of();
        } else {
            queues = allQueues.values();
        }

        // Results are gathered queue by queue and sorted afterwards. List.sort is stable, so
        // events with equal timestamps keep the queue walk order.
        List<ChatEvent> result = new ArrayList<>();
        for (ConcurrentLinkedDeque<ChatEvent> queue : queues) {
            result.addAll(drainQueue(queue, e -> {
                // Expiry is checked first and only in the queues being walked. A query for one
                // category therefore deletes old events from that category alone.
                if (since > 0 && e.timestamp() < since) return Match.DROP;
                // Exact match only. System and command-block events carry an empty player, so a
                // non-empty player filter never hits them.
                if (player != null && !player.equals(e.player())) return Match.SKIP;
                // An empty players list behaves like null. This filter and the player filter
                // combine with AND.
                if (!playerSet.isEmpty() && !playerSet.contains(e.player())) return Match.SKIP;
                if (contains != null && !e.message().contains(contains)) return Match.SKIP;
                if (finalPattern != null && !finalPattern.matcher(e.message()).find())
                    return Match.SKIP;
                return Match.HIT;
            }, consume));
        }
        // Sort merged results chronologically
        result.sort(Comparator.comparingLong(ChatEvent::timestamp));
        return result;
    }

    /**
     * Clear one queue (or all queues when category is null / blank).
     */
    public void clear(String category) {
        if (category == null || category.isBlank()) {
            // Null or blank clears every queue. An unknown name clears nothing.
            allQueues.values().forEach(ConcurrentLinkedDeque::clear);
            LOGGER.debug("[LanroTor] All chat queues cleared");
        } else {
            ConcurrentLinkedDeque<ChatEvent> q = allQueues.get(category);
            if (q != null) {
                q.clear();
                LOGGER.debug("[LanroTor] Chat queue cleared: {}", category);
            }
        }
    }

    /** Registered category names. */
    public Set<String> categories() {
        return Collections.unmodifiableSet(allQueues.keySet());
    }

    // ------------------------------------------------------------------ internal helpers

    private enum Match { HIT, SKIP, DROP }

    @FunctionalInterface
    private interface Matcher<T> { Match test(T event); }

    private <T> List<T> drainQueue(ConcurrentLinkedDeque<T> queue,
                                    Matcher<T> matcher, boolean consume) {
        List<T> result = new ArrayList<>();
        Iterator<T> it = queue.iterator();
        while (it.hasNext()) {
            T e = it.next();
            switch (matcher.test(e)) {
                case HIT  -> { result.add(e); if (consume) it.remove(); }
                case DROP -> it.remove();
                case SKIP -> {}
            }
        }
        return result;
    }

    private void enqueue(ConcurrentLinkedDeque<ChatEvent> queue, ChatEvent ev) {
        // Trimming from the head keeps the newest MAX_QUEUE events in this queue.
        queue.addLast(ev);
        while (queue.size() > MAX_QUEUE) queue.pollFirst();
    }

    /**
     * Heuristic to identify messages originating from Command Blocks:
     * a leading "@", or "CommandBlock" / "command_block" in the raw text,
     * or "[CommandBlock]" in the plain text.
     */
    private boolean isCommandBlockMessage(String text, String raw) {
        // text is stripped and trimmed, so "@" is tested after §-codes and leading spaces are
        // gone. "§e@a hi" counts because it becomes "@a hi".
        return text.startsWith("@") ||
               raw.contains("CommandBlock") ||
               raw.contains("command_block") ||
               text.contains("[CommandBlock]");
    }

    /** Strip Minecraft §-codes from text. */
    private String stripFormatting(String s) {
        // Removes § plus one code character, then trims. "§aHello §lworld " becomes "Hello world",
        // and a § followed by any other character is kept.
        return s.replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
    }
}
