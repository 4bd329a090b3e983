/*
 * Keeps each editor file's undo and redo snapshots across sessions: saveFromTab copies a tab's
 * stacks into an in-memory cache keyed by project-relative path, loadIntoTab copies them back, and
 * flush writes the whole cache as one JSON file. init must run first; until storePath is set,
 * loading into tabs, saving and flushing return without doing anything. Writes are batched: saves
 * and removals of existing entries raise a dirty count, and only saveFromTab flushes once that
 * count reaches five, so callers that need the data on disk call flush themselves.
 */
package lanrotor.ide;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lanrotor.CraftVisualCodePy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Per-file undo and redo stacks, kept in memory and persisted as JSON at
 * projectsDir/.PyLanroTor/undo-history.json. Every public method is synchronized on the single
 * instance.
 */
@Environment(EnvType.CLIENT)
public class UndoHistoryStore {

  /**
   * Created lazily under the class lock in get().
   */
  private static UndoHistoryStore INSTANCE;

  public static synchronized UndoHistoryStore get() {
    if (INSTANCE == null) {
      INSTANCE = new UndoHistoryStore();
    }
    return INSTANCE;
  }

  private static final String DIR_NAME   = ".PyLanroTor";
  private static final String FILE_NAME  = "undo-history.json";
  /**
   * Dirty count at which saveFromTab flushes; removeFile raises the count but never flushes by
   * itself.
   */
  private static final int    DIRTY_FLUSH_THRESHOLD = 5;

  @Environment(EnvType.CLIENT)
  public record Snapshot(List<String> lines, int curLine, int curCol) {

    public static Snapshot of(IDEScreen.EditorTab.EditorSnapshot s) {
      return new Snapshot(new ArrayList<>(s.lines()), s.curLine(), s.curCol());
    }

    public IDEScreen.EditorTab.EditorSnapshot toTabSnapshot() {
      return new IDEScreen.EditorTab.EditorSnapshot(
          new ArrayList<>(lines), curLine, curCol);
    }
  }

  @Environment(EnvType.CLIENT)
  private static class FileHistory {
    /**
     * Filled in the tab's iteration order; trim removes from the tail end.
     */
    final Deque<Snapshot> undo = new ArrayDeque<>();
    final Deque<Snapshot> redo = new ArrayDeque<>();
  }

  private Path storePath;
  /**
   * 48 applies only until init or setMaxPerFile, and both clamp any value below 1, such as 0, up
   * to 1.
   */
  private int  maxPerFile  = 48;
  private int  dirtyCount  = 0;

  private final Map<String, FileHistory> cache = new LinkedHashMap<>();

  private UndoHistoryStore() {}

  /**
   * Calling init again clears the cache without flushing it, so unsaved history from the previous
   * projectsDir is lost. A failed createDirectories is only logged; storePath is still set, so
   * later flushes fail and log.
   */
  public synchronized void init(Path projectsDir, int maxActionsPerFile) {
    this.maxPerFile = Math.max(1, maxActionsPerFile);
    Path dir = projectsDir.resolve(DIR_NAME);
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      CraftVisualCodePy.LOGGER.warn("[UndoStore] Cannot create dir: {}", e.getMessage());
    }
    this.storePath = dir.resolve(FILE_NAME);
    cache.clear();
    load();
  }

  public synchronized void setMaxPerFile(int max) {
    // Lowering the limit trims every cached history at once but does not raise the dirty count, so
    // the shorter lists reach disk only at the next flush.
    this.maxPerFile = Math.max(1, max);

    for (FileHistory h : cache.values()) {
      trim(h.undo);
      trim(h.redo);
    }
  }

  public synchronized void loadIntoTab(Path filePath, IDEScreen.EditorTab tab) {
    if (storePath == null) return;
    String key = relKey(filePath);
    FileHistory h = cache.get(key);

    // A file with no stored history leaves the tab's stacks as they are rather than emptying them.
    if (h == null) return;

    tab.undoStack.clear();
    tab.redoStack.clear();

    for (Snapshot s : h.undo) {
      tab.undoStack.addLast(s.toTabSnapshot());
    }
    for (Snapshot s : h.redo) {
      tab.redoStack.addLast(s.toTabSnapshot());
    }
  }

  public synchronized void saveFromTab(Path filePath, IDEScreen.EditorTab tab) {
    if (storePath == null) return;
    String key = relKey(filePath);
    FileHistory h = cache.computeIfAbsent(key, k -> new FileHistory());

    // The cached history is replaced wholesale, not merged.
    h.undo.clear();
    h.redo.clear();

    for (IDEScreen.EditorTab.EditorSnapshot s : tab.undoStack) {
      h.undo.addLast(Snapshot.of(s));
    }
    for (IDEScreen.EditorTab.EditorSnapshot s : tab.redoStack) {
      h.redo.addLast(Snapshot.of(s));
    }

    // With maxPerFile 48 and 50 entries on the tab, the last 2 in iteration order are dropped.
    trim(h.undo);
    trim(h.redo);

    dirtyCount++;
    // After four saves nothing is written; the fifth flushes and resets the count to 0. The count
    // is reset only on success, so after a failed write every following save tries again.
    if (dirtyCount >= DIRTY_FLUSH_THRESHOLD) {
      flush();
    }
  }

  public synchronized void flush() {
    if (storePath == null) return;
    try {
      JsonObject root = new JsonObject();
      root.addProperty("maxPerFile", maxPerFile);

      JsonObject files = new JsonObject();
      for (Map.Entry<String, FileHistory> e : cache.entrySet()) {
        JsonObject fo = new JsonObject();
        fo.add("undo", snapshotsToJson(e.getValue().undo));
        fo.add("redo", snapshotsToJson(e.getValue().redo));
        files.add(e.getKey(), fo);
      }
      root.add("files", files);

      String json = new GsonBuilder().setPrettyPrinting().create().toJson(root);
      // The whole file is rewritten from the cache, so entries survive only if load put them there
      // or a save added them during this session.
      Files.writeString(storePath, json, StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
      dirtyCount = 0;
    } catch (IOException ex) {
      CraftVisualCodePy.LOGGER.warn("[UndoStore] Flush failed: {}", ex.getMessage());
    }
  }

  public synchronized void removeFile(Path filePath) {
    String key = relKey(filePath);
    // Only removing an existing key counts as a change; the entry leaves the file at the next
    // flush.
    if (cache.remove(key) != null) dirtyCount++;
  }

  private void load() {
    // The stored maxPerFile is never read back; histories are trimmed to the current limit
    // instead.
    if (!Files.exists(storePath)) return;
    try {
      String json = Files.readString(storePath, StandardCharsets.UTF_8);
      JsonObject root  = JsonParser.parseString(json).getAsJsonObject();
      JsonObject files = root.has("files") ? root.getAsJsonObject("files") : new JsonObject();

      for (Map.Entry<String, JsonElement> entry : files.entrySet()) {
        JsonObject fo      = entry.getValue().getAsJsonObject();
        FileHistory h      = new FileHistory();

        if (fo.has("undo")) parseSnapshots(fo.getAsJsonArray("undo"), h.undo);
        if (fo.has("redo")) parseSnapshots(fo.getAsJsonArray("redo"), h.redo);

        trim(h.undo);
        trim(h.redo);
        cache.put(entry.getKey(), h);
      }
    } catch (Exception ex) {
      // Malformed content, such as a non-object root or a non-string line, discards every entry
      // read so far, so loading is all or nothing.
      CraftVisualCodePy.LOGGER.warn("[UndoStore] Load failed (will start fresh): {}", ex.getMessage());
      cache.clear();
    }
  }

  private String relKey(Path filePath) {
    // Before init the key is the absolute path with the platform's separators, unlike the
    // forward-slash keys used after init.
    if (storePath == null) return filePath.toAbsolutePath().toString();
    // Keys are relative to the folder above .PyLanroTor, with forward slashes. For example,
    // /p/demo/main.py becomes "demo/main.py". relativize fails across different roots, such as
    // another Windows drive, and then the absolute path is used.
    Path projectsDir = storePath.getParent().getParent();
    try {
      return projectsDir.relativize(filePath.toAbsolutePath()).toString()
          .replace('\\', '/'); // normalise on Windows
    } catch (IllegalArgumentException e) {
      return filePath.toAbsolutePath().toString().replace('\\', '/');
    }
  }

  private void trim(Deque<Snapshot> deque) {
    // pollLast removes from the tail, so the first maxPerFile entries in iteration order are kept.
    while (deque.size() > maxPerFile) {
      deque.pollLast();
    }
  }

  private JsonArray snapshotsToJson(Deque<Snapshot> deque) {
    JsonArray arr = new JsonArray();
    for (Snapshot s : deque) {
      JsonObject so = new JsonObject();
      so.addProperty("curLine", s.curLine());
      so.addProperty("curCol",  s.curCol());
      JsonArray linesArr = new JsonArray();
      for (String ln : s.lines()) linesArr.add(ln);
      so.add("lines", linesArr);
      arr.add(so);
    }
    return arr;
  }

  private void parseSnapshots(JsonArray arr, Deque<Snapshot> target) {
    for (JsonElement el : arr) {
      JsonObject so = el.getAsJsonObject();
      // Missing cursor fields default to 0.
      int curLine = so.has("curLine") ? so.get("curLine").getAsInt() : 0;
      int curCol  = so.has("curCol")  ? so.get("curCol").getAsInt()  : 0;

      List<String> lines = new ArrayList<>();
      if (so.has("lines")) {
        for (JsonElement le : so.getAsJsonArray("lines")) {
          lines.add(le.getAsString());
        }
      }
      // Snapshots with no lines, or no "lines" field, are dropped rather than stored as empty
      // documents.
      if (!lines.isEmpty()) {
        target.addLast(new Snapshot(lines, curLine, curCol));
      }
    }
  }
}
