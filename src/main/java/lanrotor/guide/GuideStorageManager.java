package lanrotor.guide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import lanrotor.CraftVisualCodePy;
import lanrotor.util.ServerAddressHelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_5218;

/**
 * Manager for {@link GuideBook} persistence and distribution.
 *
 * <h3>Storage layout</h3>
 * <pre>
 *   &lt;gameDir&gt;/lanrotor-projects/guides/           ← client cache
 *   &lt;gameDir&gt;/lanrotor-projects/portfolio/        ← per-player portfolio files
 *   &lt;worldSaveRoot&gt;/lanrotor-guides/               ← per-world server dir (integrated server only)
 *   &lt;api-server&gt;/api/guide/save                     ← API endpoint receiving saved guides
 * </pre>
 *
 * <h3>Load order</h3>
 * <ol>
 *   <li>Client cache: {@code <gameDir>/lanrotor-projects/guides/<id>.json}.</li>
 *   <li>World server dir: {@code <worldSaveRoot>/lanrotor-guides/<id>.json}
 *       &mdash; only while an integrated server is running; guides found here are
 *       copied into the client cache.</li>
 * </ol>
 *
 * <h3>Portfolio</h3>
 * The personal portfolio JSON
 * {@code <gameDir>/lanrotor-projects/portfolio/<playerName>.json}
 * lists the guide IDs the player has collected.
 * {@link #addToPortfolio} adds an existing client-cache entry to the portfolio (no file copy).
 */
@Environment(EnvType.CLIENT)
public class GuideStorageManager {

    /**
     * One client is shared by every push thread. The 5-second limit covers only connecting; the
     * 8-second request timeout in pushToApiServer bounds the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    // ── Directory helpers ──────────────────────────────────────────────────────

    /**
     * Client-side guide cache directory.
     * All saved guides are written here.
     * {@code <gameDir>/lanrotor-projects/guides/}
     */
    private static Path clientGuideDir() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("lanrotor-projects").resolve("guides");
    }

    /**
     * IDs are used verbatim as file names, with no escaping, so the same rule must be used
     * everywhere a guide path is built.
     */
    private static String guideFileName(String id) {
        return id + ".json";
    }

    /**
     * Whether the file of id lies directly in its guide directory. An id with a path in it, such as
     * ../x, would lead out of the directory; such a guide is neither written nor deleted.
     */
    static boolean isPlainId(String id) {
        return Path.of(guideFileName(id)).getParent() == null;
    }

    /**
     * The world-level server guide directory
     * ({@code <worldSaveRoot>/lanrotor-guides/}) while an integrated server
     * is running; otherwise the client guide cache directory.
     */
    public static Path serverGuideDir() {
        // The choice is made again on every call, so the result follows whichever world is running
        // at that moment.
        class_310 mc = class_310.method_1551();
        if (mc.method_1576() != null) {
            return mc.method_1576().method_27050(class_5218.field_24188)
                    .resolve("lanrotor-guides");
        }
        return clientGuideDir();
    }

    // ── Personal portfolio ─────────────────────────────────────────────────────

    /**
     * The file listing the guide IDs present in the current player's guide portfolio.
     * Canonical path: {@code <gameDir>/lanrotor-projects/portfolio/<playerName>.json}
     */
    private static Path portfolioFile() {
        class_310 mc   = class_310.method_1551();
        // The player name is used as the file name exactly as returned.
        String    name = mc.method_1548().method_1676();
        return FabricLoader.getInstance().getGameDir()
                .resolve("lanrotor-projects").resolve("portfolio")
                .resolve(name + ".json");
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    /** Creates all required directories. Safe to call multiple times. */
    public static void ensureDirs() {
        try {
            Files.createDirectories(clientGuideDir());
            // Resolving the portfolio path reads the player name, so this call needs the client
            // state to be available.
            Files.createDirectories(portfolioFile().getParent());
        } catch (IOException e) {
            CraftVisualCodePy.LOGGER.error(
                    "[LanroTor] Cannot create guide dirs: {}", e.getMessage());
        }
    }

    // ── Export / Save ─────────────────────────────────────────────────────────

    /**
     * Serialises a guide to its canonical cache location and optionally exports
     * it to an additional path.
     *
     * @param guide     the guide to persist
     * @param extraPath an additional file to write to (may be {@code null})
     */
    public static void saveGuide(GuideBook guide, Path extraPath) {
        if (!isPlainId(guide.id)) return;
        ensureDirs();
        String json = guide.toJson();

        // Always write to client cache (canonical home for all guides).
        writeFile(clientGuideDir().resolve(guideFileName(guide.id)), json);

        // If an integrated server is running, also write to the world server dir.
        if (class_310.method_1551().method_1576() != null) {
            Path serverDir = serverGuideDir();
            // A failed mkdir is ignored here because writeFile creates the parent directories
            // again and logs if the write itself fails.
            try { Files.createDirectories(serverDir); } catch (IOException ignored) {}
            writeFile(serverDir.resolve(guideFileName(guide.id)), json);
        }

        // Async push copy to API server — fire-and-forget on a virtual thread.
        final String apiBase     = ServerAddressHelper.apiBase();
        // The lambda captures the string that was already written to disk, so the API receives
        // exactly that content.
        // This is fire-and-forget: saveGuide returns before the POST completes, and no push
        // failure reaches the caller.
        Thread.ofVirtual().start(() -> pushToApiServer(guide.id, json, apiBase));

        // A null extraPath skips the extra export. When it is written, the push thread has already
        // started.
        if (extraPath != null) {
            writeFile(extraPath, json);
        }
    }

    /**
     * POST the guide JSON to {@code /api/guide/save} on the API server.
     * Failures are only logged at debug level.
     */
    private static void pushToApiServer(String guideId, String json, String apiBase) {
        try {
            HttpResponse<Void> resp = HTTP.send(
                    HttpRequest.newBuilder()
                            .uri(URI.create(apiBase + "/api/guide/save"))
                            .timeout(Duration.ofSeconds(8))
                            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                            .header("Content-Type", "application/json")
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
            // Only 200 counts as success; any other status, including other 2xx codes, is logged
            // as a warning.
            if (resp.statusCode() == 200) {
                CraftVisualCodePy.LOGGER.info("[LanroTor] Guide pushed to API server: {}", guideId);
            } else {
                CraftVisualCodePy.LOGGER.warn("[LanroTor] Guide API push returned HTTP {}: {}", resp.statusCode(), guideId);
            }
        } catch (Exception e) {
            // Connection errors, timeouts and a malformed URI built from apiBase all end up here,
            // at debug level only.
            CraftVisualCodePy.LOGGER.debug("[LanroTor] Guide API push failed for {}: {}", guideId, e.getMessage());
        }
    }

    // ── Load ──────────────────────────────────────────────────────────────────

    /**
     * Loads a guide by id from client cache first, then world server dir.
     * If found in server dir only, promotes it to the client cache.
     *
     * @param id guide id (filename without .json)
     * @return the loaded guide, or empty if not found or I/O fails
     */
    public static Optional<GuideBook> loadGuide(String id) {
        Path clientPath = clientGuideDir().resolve(guideFileName(id));
        // A cached file that exists but fails to parse falls through to the server directory
        // instead of returning empty at once.
        if (Files.exists(clientPath)) {
            try {
                String json = Files.readString(clientPath, StandardCharsets.UTF_8);
                return Optional.of(GuideBook.fromJson(json));
            } catch (Exception e) {
                CraftVisualCodePy.LOGGER.error(
                        "[LanroTor] Could not read guide {} from client cache: {}", id, e.getMessage());
            }
        }

        // Fallback: server dir (integrated server running)
        if (class_310.method_1551().method_1576() != null) {
            Path serverPath = serverGuideDir().resolve(guideFileName(id));
            if (Files.exists(serverPath)) {
                try {
                    String json = Files.readString(serverPath, StandardCharsets.UTF_8);
                    GuideBook gb = GuideBook.fromJson(json);
                    // Promote: copy to client cache for future access & editing
                    ensureDirs();
                    // The promoted copy is serialised again from the parsed guide rather than
                    // copied byte for byte.
                    writeFile(clientPath, gb.toJson());
                    CraftVisualCodePy.LOGGER.info(
                            "[LanroTor] Promoted guide {} from server dir to client cache", id);
                    return Optional.of(gb);
                } catch (Exception e) {
                    CraftVisualCodePy.LOGGER.error(
                            "[LanroTor] Could not read guide {} from server dir: {}", id, e.getMessage());
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns all readable guide books in {@link #serverGuideDir()}, sorted by file path.
     * Unreadable files are skipped.
     */
    public static List<GuideBook> listServerGuides() {
        List<GuideBook> result = new ArrayList<>();
        // With no integrated server, serverGuideDir falls back to the client cache, so this then
        // lists local guides.
        Path dir = serverGuideDir();
        // A missing directory gives an empty list instead of an I/O error.
        if (!Files.exists(dir)) return result;
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorting by path orders the files by name within this single directory, keeping the
            // result order stable between calls.
            stream.filter(p -> p.toString().endsWith(".json"))
                  .sorted()
                  .forEach(p -> {
                      try {
                          String json = Files.readString(p, StandardCharsets.UTF_8);
                          result.add(GuideBook.fromJson(json));
                      } catch (Exception ignored) {}
                  });
        } catch (IOException ignored) {}
        return result;
    }

    // ── Portfolio ────────────────────────────────────────────────────────────

    /**
     * Returns the set of guide IDs currently in the player's guide portfolio.
     * Returns an empty set if the portfolio file does not exist or cannot be read.
     */
    public static Set<String> getPortfolioIds() {
        Path f = portfolioFile();
        // A new mutable set is always returned, so callers such as addToPortfolio can add to it.
        // Insertion order keeps the order of the file.
        if (!Files.exists(f)) return new LinkedHashSet<>();
        try {
            String json = Files.readString(f, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            String[] arr = gson.fromJson(json, String[].class);
            // Gson yields null for empty input, so that case also becomes an empty set. Duplicate
            // IDs in the file collapse here.
            return arr != null ? new LinkedHashSet<>(Arrays.asList(arr)) : new LinkedHashSet<>();
        } catch (Exception e) {
            // Unreadable or malformed JSON is treated as an empty portfolio. The next
            // savePortfolioIds call then overwrites the file with the set held in memory.
            return new LinkedHashSet<>();
        }
    }

    /**
     * Adds {@code guideId} to the player's portfolio.
     * The guide file must already exist in the client cache; otherwise the
     * ID is not stored.
     *
     * @return {@code true} if added (was not already present), {@code false} otherwise
     */
    public static boolean addToPortfolio(String guideId) {
        Path clientPath = clientGuideDir().resolve(guideFileName(guideId));
        if (!Files.exists(clientPath)) {
            CraftVisualCodePy.LOGGER.warn(
                    "[LanroTor] addToPortfolio({}) skipped — file not in client cache", guideId);
            return false;
        }
        Set<String> ids = getPortfolioIds();
        if (ids.contains(guideId)) return false;
        ids.add(guideId);
        savePortfolioIds(ids);
        return true;
    }

    /** Returns {@code true} if {@code guideId} is in the player's portfolio. */
    public static boolean hasInPortfolio(String guideId) {
        return getPortfolioIds().contains(guideId);
    }

    /**
     * The portfolio is written as a pretty-printed JSON string array, the shape getPortfolioIds
     * parses back.
     */
    private static void savePortfolioIds(Set<String> ids) {
        ensureDirs();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        writeFile(portfolioFile(), gson.toJson(ids.toArray(new String[0])));
    }

    /**
     * Loads all guides whose IDs are listed in the player's portfolio.
     * If a portfolio-listed guide cannot be loaded, the ID is automatically
     * removed from the portfolio.
     */
    public static List<GuideBook> loadPortfolioGuides() {
        Set<String> ids     = getPortfolioIds();
        Set<String> missing = new LinkedHashSet<>();
        List<GuideBook> result = new ArrayList<>();
        for (String id : ids) {
            // loadGuide can also write: a guide found only in the world directory is copied into
            // the client cache here.
            Optional<GuideBook> opt = loadGuide(id);
            if (opt.isPresent()) {
                result.add(opt.get());
            } else {
                missing.add(id);
                CraftVisualCodePy.LOGGER.warn(
                        "[LanroTor] Portfolio guide {} not found on disk — removing from portfolio", id);
            }
        }
        // The file is rewritten only when an ID was dropped, so a load with nothing missing does
        // no write.
        if (!missing.isEmpty()) {
            ids.removeAll(missing);
            savePortfolioIds(ids);
        }
        return result;
    }

    // ── Guide acquisition ──────────────────────────────────────────────────────

    /**
     * Loads a guide via {@link #loadGuide}, writes it to the client cache and
     * adds it to the player's portfolio.
     *
     * @param guideId the unique guide identifier
     * @return {@code true} if the guide was successfully acquired
     */
    public static boolean receiveGuide(String guideId) {
        ensureDirs();

        Optional<GuideBook> opt = loadGuide(guideId);
        if (opt.isEmpty()) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] receiveGuide({}) failed — guide not found", guideId);
            return false;
        }

        GuideBook guide = opt.get();
        // The destination uses the id stored in the guide, while the portfolio entry below uses
        // the requested guideId. A stored id that would lead out of the cache is refused.
        if (!isPlainId(guide.id)) return false;
        Path dest = clientGuideDir().resolve(guideFileName(guide.id));
        writeFile(dest, guide.toJson());
        // writeFile logs instead of throwing, so whether the file exists is the only failure
        // signal available here.
        if (!Files.exists(dest)) {
            CraftVisualCodePy.LOGGER.error("[LanroTor] receiveGuide({}) — write to client cache failed", guideId);
            return false;
        }

        // Add to the player's own portfolio (not merely the client cache).
        addToPortfolio(guideId);
        // The result of addToPortfolio is ignored, so an ID that was already in the portfolio
        // still counts as acquired.
        return true;
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    private static void writeFile(Path path, String content) {
        try {
            // Parent directories are created here, so callers such as the extraPath export need
            // not create them.
            Files.createDirectories(path.getParent());
            // CREATE together with TRUNCATE_EXISTING replaces any previous content completely.
            Files.writeString(path, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            CraftVisualCodePy.LOGGER.error(
                    "[LanroTor] Could not write {}: {}", path, e.getMessage());
        }
    }
}
