package lanrotor.ide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side index of symbols in the project's .py files, keyed by project-relative path and
 * persisted as JSON under the project root.
 */
@Environment(EnvType.CLIENT)
public class ProjectSymbolIndex {

    //  Singleton 
    private static volatile ProjectSymbolIndex INSTANCE;

    public static ProjectSymbolIndex get() {
        // Double-checked locking. The volatile field makes the fully constructed instance visible
        // to other threads.
        if (INSTANCE == null) synchronized (ProjectSymbolIndex.class) {
            if (INSTANCE == null) INSTANCE = new ProjectSymbolIndex();
        }
        return INSTANCE;
    }

    //  Data Model 

    @Environment(EnvType.CLIENT)
    public enum SymKind {
        FUNCTION, CLASS, METHOD, VARIABLE, PARAMETER, IMPORT, CONSTANT, PROPERTY
    }

    @Environment(EnvType.CLIENT)
    public static final class SymbolEntry {
        public final String   name;
        public final SymKind  kind;
        public final String   detail;       // display: "(a, b)", "class X", "local var", ...
        public final String   insert;       // text inserted on accept (default: name)
        public final String   file;         // relative project path
        public final int      line;
        public final String   scope;        // class name if member, else ""
        /** Parameter names for functions/methods (null-safe, never null). Empty = no params. */
        public final List<String> params;
        /** Enclosing function name for local variables/params. Empty = module-level. */
        public final String funcScope;
        /** Line range of the enclosing function body (startLine, endLine inclusive). -1 = unlimited. */
        public final int scopeStart;
        public final int scopeEnd;

        public SymbolEntry(String name, SymKind kind, String detail, String insert,
                            String file, int line, String scope, List<String> params) {
            this(name, kind, detail, insert, file, line, scope, params, "", -1, -1);
        }

        public SymbolEntry(String name, SymKind kind, String detail, String insert,
                            String file, int line, String scope, List<String> params,
                            String funcScope, int scopeStart, int scopeEnd) {
            this.name       = name;
            this.kind       = kind;
            this.detail     = detail;
            this.insert     = insert;
            this.file       = file;
            this.line       = line;
            this.scope      = scope;
            // Wrapped as a read-only view. Null becomes an empty list, so params is never null.
            this.params     = params == null ? List.of() : Collections.unmodifiableList(params);
            this.funcScope  = funcScope == null ? "" : funcScope;
            this.scopeStart = scopeStart;
            this.scopeEnd   = scopeEnd;
        }

        /** True if this symbol is visible at the given cursor line in the given file. */
        public boolean isVisibleAt(String queryFile, int cursorLine) {
            // Check order matters: unscoped entries pass before the file comparison, so globals
            // are visible from any file.
            if (scopeStart < 0) return true; // global or class-level: always visible
            if (!file.equals(queryFile)) return false; // locals don't cross files
            return cursorLine >= scopeStart && cursorLine <= scopeEnd;
        }
    }

    //  State 

    /** fileRelPath → list of symbols in that file */
    private final Map<String, List<SymbolEntry>> fileSymbols = Collections.synchronizedMap(new LinkedHashMap<>());

    /** fileRelPath → SHA-256 of last-indexed content */
    private final Map<String, String> fileHashes = Collections.synchronizedMap(new HashMap<>());

    /** prefix-index: lowercase-name → entries (rebuilt after each change) */
    private volatile Map<String, List<SymbolEntry>> prefixIndex = new HashMap<>();

    /** Project root on disk (absolute) */
    private Path projectRoot = null;

    /** Index folder on disk */
    private Path indexDir = null;

    private static final String INDEX_DIR_NAME = ".PyLanroTor";
    private static final String SYMBOLS_FILE   = "symbols.json";
    private static final String HASHES_FILE    = "hashes.json";

    /**
     * A single worker runs every reindex, rebuild and persist in submission order, so these never
     * interleave. The thread is a daemon so it cannot keep the JVM alive.
     */
    private volatile ExecutorService bg = newExecutor();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    //  Lifecycle 

    private ProjectSymbolIndex() {}

    private static ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PyCraft-Indexer");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Called when the editor opens to a project. Indexes the project root.
     */
    public void init(Path projectRoot) { init(projectRoot, null); }

    /**
     * Like init() but accepts the currently-open file so it is parsed
     * before the rest of the project is scanned.
     */
    public void init(Path projectRoot, Path priorityFile) {
        if (projectRoot == null) return;
        this.projectRoot = projectRoot;
        this.indexDir = projectRoot.resolve(INDEX_DIR_NAME);
        bg.submit(() -> {
            try {
                // Starts from this project's saved index alone, so no other project's symbols stay.
                fileSymbols.clear();
                fileHashes.clear();
                ensureIndexDir();
                loadPersistedIndex();
                // Parse priority file first, then the rest of the project
                if (priorityFile != null && Files.exists(priorityFile)) {
                    reindexFile(priorityFile);
                    rebuildPrefixIndex();
                }
                fullScan(priorityFile);
                persist();
            } catch (Exception e) { log("Init error: " + e.getMessage()); }
        });
    }

    /** Called on file save — re-indexes that file + updates persisted JSON. */
    public void onFileSaved(Path absFile) {
        if (projectRoot == null || bg.isShutdown()) return;
        // Drop the stored hash so the file is always re-parsed
        String relKey = relPath(absFile);
        // The hash is dropped on the caller thread before submitting, so reindexFile cannot skip
        // the file on a hash match even if its content is unchanged.
        fileHashes.remove(relKey);
        bg.submit(() -> {
            try {
                reindexFile(absFile);
                rebuildPrefixIndex();
                persist();
            } catch (Exception e) { log("onFileSaved error: " + e.getMessage()); }
        });
    }

    /** Called when a file is deleted — removes its symbols. */
    public void onFileDeleted(Path absFile) {
        if (projectRoot == null) return;
        String relKey = relPath(absFile);
        // Runs on the worker so it is ordered after any pending reindex of the same file.
        bg.submit(() -> {
            fileSymbols.remove(relKey);
            fileHashes.remove(relKey);
            rebuildPrefixIndex();
            persist();
        });
    }

    /** Shut down the background thread and prepare a fresh one, which waits for the old one to finish. */
    public void shutdown() {
        ExecutorService old = bg;
        old.shutdown();
        bg = newExecutor();
        bg.submit(() -> old.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS));
    }

    //  Query API 

    /**
     * Returns completions for the given prefix.
     * Elements are sorted: current file first, same-file locals first, then by name length and name.
     *
     * @param prefix      typed identifier prefix (case-insensitive)
     * @param currentFile relative project path of the file being edited (for scope filtering)
     * @param cursorLine  cursor line, used to decide visibility of locals
     * @param filterScope if non-null and non-empty, only return symbols whose scope equals this class name
     */
    public List<SymbolEntry> query(String prefix, String currentFile, int cursorLine, String filterScope) {
        // Reads the volatile field once. The map is unmodifiable and replaced whole, so this call
        // sees one consistent snapshot even if a rebuild finishes meanwhile.
        Map<String, List<SymbolEntry>> idx = prefixIndex;
        // prefix must be non-null. An empty prefix matches every key.
        String low = prefix.toLowerCase();

        List<SymbolEntry> out = new ArrayList<>();

        // prefix-match in index
        idx.forEach((k, list) -> {
            if (k.startsWith(low)) {
                for (SymbolEntry e : list) {
                    // class scope filter
                    if (filterScope != null && !filterScope.isEmpty()) {
                        if (!filterScope.equals(e.scope)) continue;
                    }
                    // visibility: locals only visible in their function body
                    if (e.scopeStart >= 0 && !e.file.equals(currentFile)) continue;
                    if (e.scopeStart >= 0 && (cursorLine < e.scopeStart || cursorLine > e.scopeEnd)) continue;
                    out.add(e);
                }
            }
        });

        // Also scan the current file's symbols directly for completeness
        if (currentFile != null && !currentFile.isEmpty()) {
            // A second pass over the current file's own list. Entries already collected are
            // skipped using a name|file|line key.
            List<SymbolEntry> fileEntries = fileSymbols.get(currentFile);
            if (fileEntries != null) {
                Set<String> seen = new HashSet<>();
                out.forEach(e -> seen.add(e.name + "|" + e.file + "|" + e.line));
                for (SymbolEntry e : fileEntries) {
                    if (!e.name.toLowerCase().startsWith(low)) continue;
                    if (seen.contains(e.name + "|" + e.file + "|" + e.line)) continue;
                    if (!e.isVisibleAt(currentFile, cursorLine)) continue;
                    out.add(e);
                }
            }
        }

        // Sort: current file first, same-file locals first, then by name length and name
        out.sort(Comparator
            .comparing((SymbolEntry e) -> e.file.equals(currentFile) ? 0 : 1)
            .thenComparing(e -> {
                // locals in function scope come first among same-file
                return (e.file.equals(currentFile) && e.scopeStart >= 0) ? 0 : 1;
            })
            .thenComparing(e -> e.name.length())
            .thenComparing(e -> e.name));

        return out;
    }

    /** Convenience overload without line info. */
    public List<SymbolEntry> query(String prefix, String currentFile, String filterScope) {
        // With cursorLine -1, every entry with scopeStart >= 0 fails the line-range check, so
        // locals and parameters are never returned.
        return query(prefix, currentFile, -1, filterScope);
    }

    /** Returns the methods, properties and fields of a specific class scope. */
    public List<SymbolEntry> queryMembers(String className) {
        Map<String, List<SymbolEntry>> idx = prefixIndex;
        List<SymbolEntry> out = new ArrayList<>();
        idx.values().forEach(list -> list.stream()
            .filter(e -> className.equals(e.scope) && e.funcScope.isEmpty() &&
                         (e.kind == SymKind.METHOD || e.kind == SymKind.PROPERTY
                             || e.kind == SymKind.VARIABLE))
            .forEach(out::add));
        return out;
    }

    /** Looks up an exact-name symbol (case-insensitive). */
    public Optional<SymbolEntry> findExact(String name) {
        // Case-insensitive keys merge names such as "Foo" and "foo" into one bucket. The first
        // entry follows fileSymbols insertion order, then source order within the file.
        List<SymbolEntry> bucket = prefixIndex.get(name.toLowerCase());
        if (bucket == null || bucket.isEmpty()) return Optional.empty();
        return Optional.of(bucket.get(0));
    }

    /**
     * Returns the parameter list (names only, self/cls already stripped) for
     * the function or method called {@code name}. Null if not found.
     */
    public List<String> getParams(String name) {
        // Null means no symbol of that name. A symbol with no parameters yields an empty list.
        return findExact(name).map(e -> e.params).orElse(null);
    }

    //  Internal: Scanning 

    private void fullScan(Path priorityFile) throws IOException {
        if (projectRoot == null) return;
        String priorityRel = priorityFile != null ? relPath(priorityFile) : null;
        try (Stream<Path> walk = Files.walk(projectRoot)) {
            // Only .py files are scanned. The index folder and the already-indexed priority file
            // are skipped.
            walk.filter(p -> p.toString().endsWith(".py"))
                .filter(p -> !p.startsWith(indexDir))
                .filter(p -> priorityRel == null || !relPath(p).equals(priorityRel)) // already indexed
                .forEach(p -> {
                    // A failing file is logged and the scan continues with the rest.
                    try { reindexFile(p); } catch (Exception e) { log("Scan error " + p + ": " + e.getMessage()); }
                });
        }
        rebuildPrefixIndex();
    }

    private void reindexFile(Path absFile) throws IOException {
        // A vanished file is treated as deleted. The removal is queued behind the current task on
        // the same single thread.
        if (!Files.exists(absFile)) { onFileDeleted(absFile); return; }
        String content = Files.readString(absFile, StandardCharsets.UTF_8);
        String hash    = sha256(content);
        String relKey  = relPath(absFile);

        // Unchanged content is not parsed again. Hashes loaded from disk let a restart skip every
        // file that has not changed.
        if (hash.equals(fileHashes.get(relKey))) return;

        List<SymbolEntry> symbols = parseSymbols(content, relKey);
        // The hash is stored only after a successful parse, so a file whose parse throws is
        // retried on the next pass.
        fileSymbols.put(relKey, symbols);
        fileHashes.put(relKey, hash);
    }

    //  Parser 

    /**
     * Stateful Python symbol parser.
     * Tracks indent depth to determine class/function scope.
     * Keeps a stack of active blocks: [(indentLevel, blockType, blockName, bodyStart)].
     */
    private List<SymbolEntry> parseSymbols(String content, String relFile) {
        List<SymbolEntry> out = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so array indices equal 0-based line numbers.
        // A trailing \r from CRLF input is removed by strip().
        String[] lines = content.split("\n", -1);

        // Regex patterns
        Pattern classPat  = Pattern.compile("^(\\s*)class\\s+([A-Za-z_]\\w*)");
        Pattern defPat    = Pattern.compile("^(\\s*)(?:async\\s+)?def\\s+([A-Za-z_]\\w*)\\s*\\(");
        Pattern decPat    = Pattern.compile("^(\\s*)@([A-Za-z_][\\w.]*)");
        Pattern importPat = Pattern.compile("^\\s*import\\s+([A-Za-z_][\\w., ]*)");
        Pattern fromImport= Pattern.compile("^\\s*from\\s+(\\S+)\\s+import\\s+(.+)");
        // Matches plain or annotated assignment such as "x = 1" or "x: int = 1". The lookahead
        // rejects "==", and "x += 1" or "self.x = 1" fail because the name must be followed
        // directly by '=' or ':'.
        Pattern assignPat = Pattern.compile("^(\\s*)([A-Za-z_]\\w*)\\s*(?::[^=]+)?=(?!=)");
        Pattern constPat  = Pattern.compile("^([A-Z_][A-Z0-9_]*)\\s*=");

        // Scope stack:
        Deque<Block> blockStack = new ArrayDeque<>();

        // A decorator applies only to the next line. A blank or comment line, or any other
        // statement, clears it.
        String lastDecorator = "";

        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i];
            String stripped = ln.strip();
            if (stripped.isEmpty() || stripped.startsWith("#")) {
                lastDecorator = "";
                continue;
            }

            // Only spaces are counted, so a tab-indented line has indent 0.
            int indent = leadingSpaces(ln);

            // Pop scopes we've exited (by indentation)
            while (!blockStack.isEmpty() && blockStack.peek().indent() >= indent) {
                blockStack.pop();
            }
            String currentClass = "", currentFunc = "";
            int funcStart = -1, funcEnd = -1;
            // ArrayDeque iterates from the most recently pushed block, so the innermost func and
            // class win. In a method, currentFunc is the method and currentClass its class.
            for (Block b : blockStack) {
                if ("func".equals(b.kind()) && currentFunc.isEmpty()) {
                    currentFunc  = b.name();
                    funcStart    = b.bodyStart();
                    // Estimate func end by scanning for next line at same/lower indent
                    funcEnd      = findBlockEnd(lines, b.bodyStart(), b.indent());
                }
                if ("class".equals(b.kind()) && currentClass.isEmpty()) {
                    currentClass = b.name();
                }
            }

            // Decorator
            Matcher dm = decPat.matcher(ln);
            // Lowercased dotted name: "@foo.setter" gives "foo.setter", which the def branch
            // checks with endsWith.
            if (dm.find()) { lastDecorator = dm.group(2).toLowerCase(); continue; }

            // import statements
            Matcher im = importPat.matcher(ln);
            if (im.find()) {
                for (String mod : im.group(1).split(",")) {
                    String name = mod.trim();
                    // "numpy as np" is indexed as "np". A dotted "os.path" is kept whole.
                    if (name.contains(" as ")) name = name.substring(name.lastIndexOf(" as ") + 4).trim();
                    if (!name.isEmpty())
                        out.add(new SymbolEntry(name, SymKind.IMPORT, "module " + name, name, relFile, i, "", List.of()));
                }
                lastDecorator = ""; continue;
            }
            Matcher fim = fromImport.matcher(ln);
            if (fim.find()) {
                String fromMod = fim.group(1);
                String imports = fim.group(2).trim();
                // A list in brackets may run on over later lines up to its ')'. The brackets are not
                // part of the names.
                if (imports.startsWith("(")) while (!imports.contains(")") && i + 1 < lines.length) imports += " " + lines[++i];
                imports = imports.replace("(", "").replace(")", "").trim();
                // A star import adds no symbols.
                if (!imports.equals("*")) {
                    for (String item : imports.split(",")) {
                        String name = item.trim();
                        if (name.contains(" as ")) name = name.substring(name.lastIndexOf(" as ") + 4).trim();
                        if (!name.isEmpty())
                            out.add(new SymbolEntry(name, SymKind.IMPORT, "from " + fromMod, name, relFile, i, "", List.of()));
                    }
                }
                lastDecorator = ""; continue;
            }

            // class
            Matcher cm = classPat.matcher(ln);
            if (cm.find()) {
                String name = cm.group(2);
                // Classes insert "Name(" so accepting one starts a constructor call.
                out.add(new SymbolEntry(name, SymKind.CLASS, "class " + name, name + "(", relFile, i, "", List.of()));
                blockStack.push(new Block(indent, "class", name, i + 1));
                lastDecorator = ""; continue;
            }

            // function / method
            Matcher fm = defPat.matcher(ln);
            if (fm.find()) {
                String name = fm.group(2);
                List<String> allParams   = extractParams(lines, i);
                List<String> cleanParams = allParams.stream()
                    .filter(p -> !p.equals("self") && !p.equals("cls"))
                    .collect(Collectors.toList());
                boolean isMethod = !currentClass.isEmpty();
                SymKind kind = isMethod ? SymKind.METHOD : SymKind.FUNCTION;
                // Any decorator ending in "property" or "setter" makes the def a PROPERTY,
                // overriding METHOD or FUNCTION.
                if (lastDecorator.endsWith("property")) kind = SymKind.PROPERTY;
                else if (lastDecorator.endsWith("setter")) kind = SymKind.PROPERTY;

                int bodyStart = i + 1;
                int bodyEnd   = findBlockEnd(lines, bodyStart, indent);

                // Index the function itself as global/class symbol
                out.add(new SymbolEntry(name, kind, "(" + String.join(", ", cleanParams) + ")",
                                        name + "(", relFile, i, currentClass, cleanParams));

                // Index each parameter as a PARAMETER local symbol
                for (String p : allParams) {
                    // Parameters are scoped to bodyStart..bodyEnd, so they are not visible on the
                    // def header line itself.
                    if (!p.isEmpty() && !p.equals("self") && !p.equals("cls")) {
                        out.add(new SymbolEntry(p, SymKind.PARAMETER, "param of " + name, p,
                                relFile, i, currentClass, List.of(),
                                name, bodyStart, bodyEnd));
                    }
                }

                // Pushed after the parameters are indexed, so nested defs and locals on later
                // lines see this function as their scope.
                blockStack.push(new Block(indent, "func", name, bodyStart));
                lastDecorator = ""; continue;
            }

            // Variable assignment (module-level, class-level or local)
            Matcher am = assignPat.matcher(ln);
            if (am.find() && !stripped.startsWith("return") && !stripped.startsWith("yield")) {
                String name = am.group(2);
                if (name.equals("self") || name.equals("cls") || isKeyword(name)) {
                    lastDecorator = ""; continue;
                }
                boolean isLocal = !currentFunc.isEmpty();
                // A name starting with an uppercase letter or underscore and made only of A–Z, 0–9
                // and _ is a CONSTANT: "MAX_SIZE" qualifies, "Max" does not.
                boolean isConst = constPat.matcher(name + " =").find();
                SymKind varKind = isConst ? SymKind.CONSTANT : SymKind.VARIABLE;
                // Locals get the range of the innermost enclosing function, not just their own
                // line onward.
                if (isLocal) {
                    // Local variable — only visible inside this function body
                    out.add(new SymbolEntry(name, varKind, (isConst ? "constant" : "local var"),
                                            name, relFile, i, currentClass, List.of(),
                                            currentFunc, funcStart, funcEnd));
                } else {
                    // Global/class-level variable — visible everywhere (or class-level)
                    out.add(new SymbolEntry(name, varKind, (isConst ? "constant" : (currentClass.isEmpty() ? "module var" : "field")),
                                            name, relFile, i, currentClass, List.of()));
                }
            }
            lastDecorator = "";
        }

        return out;
    }

    /**
     * Estimate the line at which a block ends (the last non-blank line
     * whose indentation is greater than parentIndent).
     */
    private int findBlockEnd(String[] lines, int bodyStart, int parentIndent) {
        // Returns the 0-based index of the block's last line. With a def at line 3, body at 4–5, a
        // blank at 6 and the next def at 7, the result is max(5, 6) = 6. An empty body returns
        // bodyStart.
        int last = bodyStart;
        for (int i = bodyStart; i < lines.length; i++) {
            String ln = lines[i];
            if (ln.isBlank()) continue;
            int ind = leadingSpaces(ln);
            if (ind <= parentIndent) {
                return Math.max(last, i - 1);
            }
            last = i;
        }
        return Math.max(last, lines.length - 1);
    }



    /** Extracts parameter names (without type annotations / defaults) from a def statement. */
    private List<String> extractParams(String[] lines, int startLine) {
        List<String> out = new ArrayList<>();
        // Collect the full def header across lines (handle multi-line)
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        outer:
        for (int i = startLine; i < Math.min(startLine + 20, lines.length); i++) {
            String ln = lines[i];
            sb.append(ln).append(" ");
            for (char c : ln.toCharArray()) {
                if (c == '(') depth++;
                if (c == ')') { depth--; if (depth == 0) break outer; }
            }
        }
        String full = sb.toString();
        int open  = full.indexOf('(');
        int close = findMatchingParen(full, open);
        if (open < 0 || close < 0) return out;
        String inside = full.substring(open + 1, close);
        // Bracketed parts of annotations and defaults are dropped first, innermost first, so their
        // commas split no parameter: "a: Dict[str, int], b=(1, 2)" becomes "a: Dict, b=".
        for (String prev = ""; !inside.equals(prev); ) inside = (prev = inside).replaceAll("[(\\[{][^()\\[\\]{}]*[)\\]}]", "");
        for (String p : inside.split(",")) {
            p = p.trim();
            // Strip type annotation, default value, leading *args/**kwargs markers
            p = p.replaceAll(":.*", "").replaceAll("=.*", "").replaceAll("^[*]+", "").trim();
            // "a: int = 3" becomes "a", "*args" becomes "args" and "**kw" becomes "kw". A bare "*"
            // strips to empty and is dropped.
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }

    private int findMatchingParen(String s, int open) {
        if (open < 0 || open >= s.length()) return -1;
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    /**
     * Includes self and cls so they are never indexed as variables.
     */
    private boolean isKeyword(String w) {
        return switch (w) {
            case "def","class","if","else","elif","for","while","try","except","finally",
                 "with","return","yield","pass","break","continue","raise","import","from",
                 "as","in","is","and","or","not","lambda","True","False","None","global",
                 "nonlocal","del","assert","async","await","self","cls" -> true;
            default -> false;
        };
    }

    //  Persistence 

    private void rebuildPrefixIndex() {
        // A fresh map is built and then published by one volatile write, so readers never see a
        // half-built index. Keys are lowercased names.
        Map<String, List<SymbolEntry>> idx = new HashMap<>();
        fileSymbols.forEach((file, entries) -> {
            for (SymbolEntry e : entries) {
                String key = e.name.toLowerCase();
                idx.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
            }
        });
        prefixIndex = Collections.unmodifiableMap(idx);
    }

    private void ensureIndexDir() throws IOException {
        if (indexDir != null && !Files.exists(indexDir))
            Files.createDirectories(indexDir);
    }

    /**
     * Loaded entries are merged into the existing maps. Entries of files no longer on disk, deleted
     * or renamed while the editor was closed, are then dropped. Gson returns null for an empty
     * file, which is ignored.
     */
    private void loadPersistedIndex() {
        if (indexDir == null) return;
        Path sf = indexDir.resolve(SYMBOLS_FILE);
        Path hf = indexDir.resolve(HASHES_FILE);
        try {
            if (Files.exists(hf)) {
                Type t = new TypeToken<Map<String,String>>(){}.getType();
                Map<String,String> h = gson.fromJson(Files.readString(hf, StandardCharsets.UTF_8), t);
                if (h != null) fileHashes.putAll(h);
            }
            if (Files.exists(sf)) {
                Type t = new TypeToken<Map<String,List<SymbolEntryJson>>>(){}.getType();
                Map<String,List<SymbolEntryJson>> raw = gson.fromJson(Files.readString(sf, StandardCharsets.UTF_8), t);
                if (raw != null) {
                    raw.forEach((file, entries) -> {
                        List<SymbolEntry> list = entries.stream()
                            .map(SymbolEntryJson::toEntry).collect(Collectors.toList());
                        fileSymbols.put(file, list);
                    });
                }
            }
            fileSymbols.keySet().removeIf(f -> !Files.exists(projectRoot.resolve(f)));
            fileHashes.keySet().removeIf(f -> !Files.exists(projectRoot.resolve(f)));
            rebuildPrefixIndex();
        } catch (Exception e) {
            log("Load index error: " + e.getMessage());
        }
    }

    /**
     * The whole index and all hashes are rewritten on every call.
     */
    private void persist() {
        if (indexDir == null) return;
        try {
            Map<String, List<SymbolEntryJson>> out = new LinkedHashMap<>();
            fileSymbols.forEach((file, entries) ->
                out.put(file, entries.stream().map(SymbolEntryJson::fromEntry).collect(Collectors.toList()))
            );
            Files.writeString(indexDir.resolve(SYMBOLS_FILE), gson.toJson(out), StandardCharsets.UTF_8);
            Files.writeString(indexDir.resolve(HASHES_FILE),  gson.toJson(new HashMap<>(fileHashes)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("Persist error: " + e.getMessage());
        }
    }

    //  JSON-serializable mirror 

    @Environment(EnvType.CLIENT)
    private static class SymbolEntryJson {
        String name, kind, detail, insert, file, scope, funcScope;
        int    line, scopeStart, scopeEnd;
        List<String> params;

        static SymbolEntryJson fromEntry(SymbolEntry e) {
            SymbolEntryJson j = new SymbolEntryJson();
            j.name       = e.name;
            j.kind       = e.kind.name();
            j.detail     = e.detail;
            j.insert     = e.insert;
            j.file       = e.file;
            j.line       = e.line;
            j.scope      = e.scope;
            j.params     = new ArrayList<>(e.params);
            j.funcScope  = e.funcScope;
            j.scopeStart = e.scopeStart;
            j.scopeEnd   = e.scopeEnd;
            return j;
        }

        SymbolEntry toEntry() {
            SymKind k;
            // An unknown or missing kind name loads as VARIABLE instead of failing the whole load.
            try { k = SymKind.valueOf(kind); } catch (Exception ex) { k = SymKind.VARIABLE; }
            return new SymbolEntry(name, k, detail, insert, file, line, scope,
                params != null ? params : List.of(),
                funcScope != null ? funcScope : "",
                scopeStart, scopeEnd);
        }
    }

    //  Utils 

    private static int leadingSpaces(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return i;
    }

    /**
     * Keys use forward slashes so they match across platforms. If relativize throws, the absolute
     * path string is used as the key.
     */
    private String relPath(Path abs) {
        if (projectRoot == null) return abs.toString();
        try { return projectRoot.relativize(abs).toString().replace('\\', '/'); }
        catch (Exception e) { return abs.toString(); }
    }

    private static String sha256(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so 32 digest bytes give a 64-character
            // key.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(content.hashCode()); }
    }

    private static void log(String msg) {
        System.out.println("[PyCraftIndex] " + msg);
    }
}
