/*
 * Computes completion suggestions for Python source held as a list of lines, given a cursor line
 * and column. getSuggestions cuts the line at the cursor and tries three regex cases in order: a
 * trailing "name.", then "name.partial", then a bare identifier. The two dot cases call
 * resolveVarClass to find the nearest "name = Class(" assignment and look that class up in
 * CLASS_METHODS. The word case merges import snippets, keywords, builtins and names found by
 * localIdentifiers, then orders them with kindPriority. kindIcon and kindColor map a Kind to the
 * short label and colour a popup can draw, and no state is kept between calls.
 */
package lanrotor.ide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Suggestion engine for PyCraft IDE.
 * Pure logic — renders nothing, handles nothing.
 */
@Environment(EnvType.CLIENT)
public class Autocomplete {
    /**
     * Category of a suggestion; it decides sort order through kindPriority and the icon and colour
     * returned by kindIcon and kindColor.
     */
    @Environment(EnvType.CLIENT)
    public enum Kind { KEYWORD, BUILTIN, FUNCTION, METHOD, CLASS, MODULE, SNIPPET }

    /**
     * label is what the typed prefix is matched against (case-insensitively) and what ties are
     * sorted by; detail is signature or description text; insert is the replacement text, which
     * can differ from label, as with the MinecraftAPI snippet that inserts a from-import plus an
     * mc assignment; kind picks priority, icon and colour.
     */
    @Environment(EnvType.CLIENT)
    public record Suggestion(String label, String detail, String insert, Kind kind) {}

    // ── Python keywords ───────────────────────────────────────────────────────
    private static final List<Suggestion> KEYWORDS = List.of(
            s("False",    "bool",        "False",              Kind.KEYWORD),
            s("None",     "NoneType",    "None",               Kind.KEYWORD),
            s("True",     "bool",        "True",               Kind.KEYWORD),
            s("and",      "operator",    "and ",               Kind.KEYWORD),
            s("as",       "keyword",     "as ",                Kind.KEYWORD),
            s("assert",   "keyword",     "assert ",            Kind.KEYWORD),
            s("async",    "keyword",     "async ",             Kind.KEYWORD),
            s("await",    "keyword",     "await ",             Kind.KEYWORD),
            s("break",    "keyword",     "break",              Kind.KEYWORD),
            s("class",    "keyword",     "class ",             Kind.KEYWORD),
            s("continue", "keyword",     "continue",           Kind.KEYWORD),
            s("def",      "keyword",     "def ",               Kind.KEYWORD),
            s("del",      "keyword",     "del ",               Kind.KEYWORD),
            s("elif",     "keyword",     "elif ",              Kind.KEYWORD),
            s("else",     "keyword",     "else:",              Kind.KEYWORD),
            s("except",   "keyword",     "except ",            Kind.KEYWORD),
            s("finally",  "keyword",     "finally:",           Kind.KEYWORD),
            s("for",      "keyword",     "for ",               Kind.KEYWORD),
            s("from",     "keyword",     "from ",              Kind.KEYWORD),
            s("global",   "keyword",     "global ",            Kind.KEYWORD),
            s("if",       "keyword",     "if ",                Kind.KEYWORD),
            s("import",   "keyword",     "import ",            Kind.KEYWORD),
            s("in",       "operator",    "in ",                Kind.KEYWORD),
            s("is",       "operator",    "is ",                Kind.KEYWORD),
            s("lambda",   "keyword",     "lambda ",            Kind.KEYWORD),
            s("not",      "operator",    "not ",               Kind.KEYWORD),
            s("or",       "operator",    "or ",                Kind.KEYWORD),
            s("pass",     "keyword",     "pass",               Kind.KEYWORD),
            s("raise",    "keyword",     "raise ",             Kind.KEYWORD),
            s("return",   "keyword",     "return ",            Kind.KEYWORD),
            s("try",      "keyword",     "try:",               Kind.KEYWORD),
            s("while",    "keyword",     "while ",             Kind.KEYWORD),
            s("with",     "keyword",     "with ",              Kind.KEYWORD),
            s("yield",    "keyword",     "yield ",             Kind.KEYWORD));

    // ── Built-in functions ────────────────────────────────────────────────────
    private static final List<Suggestion> BUILTINS = List.of(
            s("abs",         "(x) → number",            "abs()",          Kind.BUILTIN),
            s("all",         "(iter) → bool",            "all()",          Kind.BUILTIN),
            s("any",         "(iter) → bool",            "any()",          Kind.BUILTIN),
            s("bin",         "(x) → str",                "bin()",          Kind.BUILTIN),
            s("bool",        "(x) → bool",               "bool()",         Kind.BUILTIN),
            s("breakpoint",  "()",                       "breakpoint()",   Kind.BUILTIN),
            s("bytes",       "(src) → bytes",            "bytes()",        Kind.BUILTIN),
            s("callable",    "(obj) → bool",             "callable()",     Kind.BUILTIN),
            s("chr",         "(i) → str",                "chr()",          Kind.BUILTIN),
            s("dict",        "() → dict",                "dict()",         Kind.BUILTIN),
            s("dir",         "(obj) → list",             "dir()",          Kind.BUILTIN),
            s("divmod",      "(a,b) → tuple",            "divmod()",       Kind.BUILTIN),
            s("enumerate",   "(iter) → enum",            "enumerate()",    Kind.BUILTIN),
            s("eval",        "(expr) → any",             "eval()",         Kind.BUILTIN),
            s("filter",      "(fn,iter)",                "filter()",       Kind.BUILTIN),
            s("float",       "(x) → float",              "float()",        Kind.BUILTIN),
            s("format",      "(val,spec)",               "format()",       Kind.BUILTIN),
            s("frozenset",   "(iter)",                   "frozenset()",    Kind.BUILTIN),
            s("getattr",     "(obj,name)",               "getattr()",      Kind.BUILTIN),
            s("hasattr",     "(obj,name) → bool",        "hasattr()",      Kind.BUILTIN),
            s("hash",        "(obj) → int",              "hash()",         Kind.BUILTIN),
            s("help",        "(obj)",                    "help()",         Kind.BUILTIN),
            s("hex",         "(x) → str",               "hex()",          Kind.BUILTIN),
            s("id",          "(obj) → int",              "id()",           Kind.BUILTIN),
            s("input",       "(prompt) → str",           "input()",        Kind.BUILTIN),
            s("int",         "(x) → int",               "int()",          Kind.BUILTIN),
            s("isinstance",  "(obj,cls) → bool",         "isinstance()",   Kind.BUILTIN),
            s("issubclass",  "(cls,cls) → bool",         "issubclass()",   Kind.BUILTIN),
            s("iter",        "(obj)",                    "iter()",         Kind.BUILTIN),
            s("len",         "(s) → int",                "len()",          Kind.BUILTIN),
            s("list",        "(iter) → list",            "list()",         Kind.BUILTIN),
            s("map",         "(fn,iter)",                "map()",          Kind.BUILTIN),
            s("max",         "(iter) → any",             "max()",          Kind.BUILTIN),
            s("min",         "(iter) → any",             "min()",          Kind.BUILTIN),
            s("next",        "(iter)",                   "next()",         Kind.BUILTIN),
            s("object",      "base class",               "object()",       Kind.BUILTIN),
            s("open",        "(file,mode)",              "open()",         Kind.BUILTIN),
            s("ord",         "(c) → int",               "ord()",          Kind.BUILTIN),
            s("pow",         "(x,y) → number",           "pow()",          Kind.BUILTIN),
            s("print",       "(…) → None",              "print()",        Kind.BUILTIN),
            s("property",    "decorator",               "property()",     Kind.BUILTIN),
            s("range",       "(stop) → range",           "range()",        Kind.BUILTIN),
            s("repr",        "(obj) → str",             "repr()",         Kind.BUILTIN),
            s("reversed",    "(seq)",                    "reversed()",     Kind.BUILTIN),
            s("round",       "(x,n) → number",          "round()",        Kind.BUILTIN),
            s("set",         "(iter) → set",            "set()",          Kind.BUILTIN),
            s("setattr",     "(obj,name,val)",           "setattr()",      Kind.BUILTIN),
            s("slice",       "(stop)",                  "slice()",        Kind.BUILTIN),
            s("sorted",      "(iter) → list",           "sorted()",       Kind.BUILTIN),
            s("staticmethod","decorator",               "staticmethod()", Kind.BUILTIN),
            s("str",         "(obj) → str",             "str()",          Kind.BUILTIN),
            s("sum",         "(iter) → number",         "sum()",          Kind.BUILTIN),
            s("super",       "() → super",              "super()",        Kind.BUILTIN),
            s("tuple",       "(iter) → tuple",          "tuple()",        Kind.BUILTIN),
            s("type",        "(obj) → type",            "type()",         Kind.BUILTIN),
            s("vars",        "(obj) → dict",            "vars()",         Kind.BUILTIN),
            s("zip",         "(…iters)",                "zip()",          Kind.BUILTIN));

    // ── import snippets ───────────────────────────────────────────────────────
    private static final List<Suggestion> IMPORT_SNIPS = List.of(
            s("import math",        "math module",       "import math",        Kind.SNIPPET),
            s("import os",          "os module",         "import os",          Kind.SNIPPET),
            s("import sys",         "sys module",        "import sys",         Kind.SNIPPET),
            s("import time",        "time module",       "import time",        Kind.SNIPPET),
            s("import random",      "random module",     "import random",      Kind.SNIPPET),
            s("import json",        "json module",       "import json",        Kind.SNIPPET),
            s("import re",          "regex module",      "import re",          Kind.SNIPPET),
            s("import threading",   "threading module",  "import threading",   Kind.SNIPPET),
            s("import MinecraftAPI","PyCraft API",       "from lanrotor_api import MinecraftAPI\n\nmc = MinecraftAPI()", Kind.SNIPPET));

    // ── MinecraftAPI methods (shown after a variable assigned MinecraftAPI(), e.g. "mc.") ─
    public static final List<Suggestion> MINECRAFT_API_METHODS = List.of(
            s("sendChat",       "(message: str)",             "sendChat()",        Kind.METHOD),
            s("sendTitle",      "(player, title, subtitle='')","sendTitle()",      Kind.METHOD),
            s("setBlock",       "(x, y, z, block: str)",      "setBlock()",        Kind.METHOD),
            s("getBlock",       "(x, y, z) → str",           "getBlock()",        Kind.METHOD),
            s("fill",           "(x1,y1,z1, x2,y2,z2, block) → int","fill()",     Kind.METHOD),
            s("setBlocks",      "(positions: list, block: str)","setBlocks()",     Kind.METHOD),
            s("getBlocksAround","(x, y, z, range=5) → list","getBlocksAround()",Kind.METHOD),
            s("buildSphere",    "(cx,cy,cz, radius, block, hollow=True)","buildSphere()",Kind.METHOD),
            s("buildPyramid",   "(cx,cy,cz, base_size, block)","buildPyramid()",   Kind.METHOD),
            s("buildWall",      "(x1,y,z1, x2,z2, height, block)","buildWall()",   Kind.METHOD),
            s("buildFloor",     "(x1,y,z1, x2,z2, block)",   "buildFloor()",      Kind.METHOD),
            s("buildCylinder",  "(cx,cy,cz, radius, height, block, hollow=True)","buildCylinder()",Kind.METHOD),
            s("buildHouse",     "(x,y,z, width=9, depth=7, height=5, …)","buildHouse()",Kind.METHOD),
            s("getPlayerPos",   "(player: str) → PlayerInfo","getPlayerPos()",    Kind.METHOD),
            s("teleportPlayer", "(player, x, y, z)",          "teleportPlayer()",  Kind.METHOD),
            s("getPlayers",     "() → list[str]",             "getPlayers()",      Kind.METHOD),
            s("setGameMode",    "(player, mode: str)",        "setGameMode()",     Kind.METHOD),
            s("getPlayerHealth","(player) → PlayerHealth",   "getPlayerHealth()", Kind.METHOD),
            s("setPlayerHealth","(player, health: float)",    "setPlayerHealth()", Kind.METHOD),
            s("giveItem",       "(player, item, count=1)",    "giveItem()",        Kind.METHOD),
            s("setTime",        "(time: int)  0=dawn 6000=noon","setTime()",       Kind.METHOD),
            s("setWeather",     "(weather)  clear/rain/thunder","setWeather()",    Kind.METHOD),
            s("getWorldInfo",   "() → WorldInfo",             "getWorldInfo()",    Kind.METHOD),
            s("runCommand",     "(command: str)",             "runCommand()",      Kind.METHOD),
            s("ping",           "() → bool",                  "ping()",            Kind.METHOD));

    // ── class → methods map for dot-completion ────────────────────────────────
    private static final Map<String, List<Suggestion>> CLASS_METHODS = Map.of(
            "MinecraftAPI", MINECRAFT_API_METHODS);

    // ── main lookup ───────────────────────────────────────────────────────────

    /**
     * Returns suggestions for the current cursor position inside the editor.
     *
     * @param lines   all lines of the file
     * @param curLine 0-based current line index
     * @param curCol  0-based current column
     * @return ordered list of suggestions (dots → methods, words → keywords/builtins/locals)
     */
    public static List<Suggestion> getSuggestions(List<String> lines, int curLine, int curCol) {
        // An out-of-range line index, including any index into an empty list, yields no
        // suggestions rather than an exception.
        if (curLine < 0 || curLine >= lines.size()) return List.of();
        String line = lines.get(curLine);
        // Only text left of the cursor matters; a column past the line end counts as end of line,
        // e.g. column 10 on the 4-char line "mc.s" still gives "mc.s".
        String before = curCol <= line.length() ? line.substring(0, curCol) : line;

        // ── dot completion: "varName." ─────────────────────────────────────
        Matcher dotMatcher = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.$").matcher(before);
        // Checked before the partial case because "mc." ends in a dot and has no member text yet;
        // with chained access such as "a.b." only the last name, b, is resolved.
        if (dotMatcher.find()) {
            String varName = dotMatcher.group(1);
            // find class from variable assignment: varName = ClassName(
            String className = resolveVarClass(lines, curLine, varName);
            // A variable with no recognised constructor assignment, or one whose class has no
            // entry in CLASS_METHODS, gives an empty list instead of falling through to word
            // completion.
            if (className != null) {
                List<Suggestion> methods = CLASS_METHODS.get(className);
                // The whole method list is returned in declaration order, unsorted and not cut to
                // the 20-item limit that word completion applies.
                if (methods != null) return methods; // show ALL methods when just "mc."
            }
            return List.of();
        }

        // ── dot partial: "varName.partial" ────────────────────────────────
        Matcher dotPartial = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.([A-Za-z_][A-Za-z0-9_]*)$").matcher(before);
        // Example: "mc.set" with mc = MinecraftAPI() above keeps setBlock, setBlocks, setGameMode,
        // setPlayerHealth, setTime and setWeather in list order; the match is case-insensitive, so
        // "mc.SET" gives the same result.
        if (dotPartial.find()) {
            String varName  = dotPartial.group(1);
            String partial  = dotPartial.group(2).toLowerCase();
            String className = resolveVarClass(lines, curLine, varName);
            if (className != null) {
                List<Suggestion> methods = CLASS_METHODS.get(className);
                if (methods != null) return methods.stream()
                        .filter(s -> s.label().toLowerCase().startsWith(partial))
                        .toList();
            }
            return List.of();
        }

        // ── word completion ───────────────────────────────────────────────
        Matcher wordMatcher = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)$").matcher(before);
        // If the text before the cursor does not end in an identifier character, e.g. right after
        // a space or "(", nothing is suggested.
        if (!wordMatcher.find()) return List.of();
        // Lowercased once so every later comparison, always against lowercased labels and names,
        // is case-insensitive.
        String prefix = wordMatcher.group(1).toLowerCase();
        if (prefix.length() < 1) return List.of();

        List<Suggestion> result = new ArrayList<>();

        // import snippets if the prefix looks like "import"/"from"
        if ("import".startsWith(prefix) || "from".startsWith(prefix)
                || prefix.startsWith("im") || prefix.startsWith("fr")) {
            // Every snippet label begins with "import " and the prefix can hold no space, so
            // snippets are added only when the prefix is itself a prefix of "import": "imp" adds
            // all nine, while "fr" passes the outer test but adds none.
            for (Suggestion s : IMPORT_SNIPS)
                if (s.label().toLowerCase().startsWith(prefix)) result.add(s);
        }

        // keywords
        for (Suggestion s : KEYWORDS) if (s.label().toLowerCase().startsWith(prefix)) result.add(s);

        // builtins
        for (Suggestion s : BUILTINS) if (s.label().toLowerCase().startsWith(prefix)) result.add(s);

        // locally defined identifiers
        Set<String> seen = new HashSet<>();
        // Labels already collected block local names equal to them, so a file-level def print is
        // not listed twice; the comparison is case-sensitive, so a local Print would still be
        // added.
        for (Suggestion s : result) seen.add(s.label());
        // Local names arrive already deduplicated among themselves; this seen set only guards
        // against clashes with snippets, keywords and builtins.
        for (Suggestion s : localIdentifiers(lines, curLine, prefix)) {
            if (!seen.contains(s.label())) {
                result.add(s);
                seen.add(s.label());
            }
        }

        // sort by kind priority, then by label
        result.sort(Comparator
                .comparingInt((Suggestion s) -> kindPriority(s))
                .thenComparing(Suggestion::label));

        // Sorting happens before the cap, so the kept entries are the highest-priority ones:
        // prefix "i" gathers nine snippets, four keywords (if, import, in, is) and six builtins
        // (id, input, int, isinstance, issubclass, iter), 19 in all, so only one local name
        // starting with i survives.
        return result.stream().limit(20).toList();
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static String resolveVarClass(List<String> lines, int curLine, String varName) {
        // look for "varName = SomeClass(" anywhere in file up to curLine
        Pattern assign = Pattern.compile(
                "^\\s*" + Pattern.quote(varName) + "\\s*(?::[^=]+)?=\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");
        // Scans upward from the cursor line, clamped to the last line, so the nearest assignment
        // at or above the cursor wins and reassignments below it are ignored. The pattern allows a
        // type annotation ("mc: MinecraftAPI = MinecraftAPI()") and needs a call after '=', so "mc
        // == x(" and "mc = other" do not match; any called name is returned, e.g. "mc = print("
        // gives print, which CLASS_METHODS lacks.
        for (int i = Math.min(curLine, lines.size() - 1); i >= 0; i--) {
            Matcher m = assign.matcher(lines.get(i));
            if (m.find()) return m.group(1);
        }
        // Null means no matching assignment; both callers then return an empty list.
        return null;
    }

    /**
     * Collects def, class and simple assignment names from every line except the cursor line,
     * above and below it alike, keeping the first occurrence of each name. Each line is tried
     * against the def pattern, then class, then assignment, and the first hit ends that line, so
     * "def f(): x = 1" yields only f.
     */
    private static List<Suggestion> localIdentifiers(List<String> lines, int curLine, String prefix) {
        List<Suggestion> result = new ArrayList<>();
        Pattern defPat   = Pattern.compile("^\\s*def\\s+([A-Za-z_][A-Za-z0-9_]*)");
        Pattern classPat = Pattern.compile("^\\s*class\\s+([A-Za-z_][A-Za-z0-9_]*)");
        Pattern varPat   = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=");
        Set<String> seen  = new HashSet<>();

        for (int i = 0; i < lines.size(); i++) {
            // Skipping the cursor line keeps an assignment being typed, such as "count = ", from
            // suggesting its own name.
            if (i == curLine) continue; // skip the current line
            String ln = lines.get(i);
            Matcher dm = defPat.matcher(ln);
            if (dm.find()) {
                String name = dm.group(1);
                // seen.add returns false for a repeat, so a name defined twice is offered once
                // with the kind of its first occurrence; the insert text is the name plus an
                // opening parenthesis only.
                if (name.toLowerCase().startsWith(prefix) && seen.add(name))
                    result.add(s(name, "function (this file)", name + "(", Kind.FUNCTION));
                continue;
            }
            Matcher cm = classPat.matcher(ln);
            if (cm.find()) {
                String name = cm.group(1);
                if (name.toLowerCase().startsWith(prefix) && seen.add(name))
                    result.add(s(name, "class (this file)", name + "(", Kind.CLASS));
                continue;
            }
            Matcher vm = varPat.matcher(ln);
            if (vm.find()) {
                String name = vm.group(1);
                // Assignment targets get detail "variable" but Kind.FUNCTION, so they sort and
                // show with functions; the pattern needs only a leading name followed by '=', so a
                // line starting "x == y" also yields x, while "x += 1" and "a, b = 1" yield
                // nothing.
                if (name.toLowerCase().startsWith(prefix) && seen.add(name)
                        && !name.equals("True") && !name.equals("False") && !name.equals("None"))
                    result.add(s(name, "variable", name, Kind.FUNCTION));
            }
        }
        return result;
    }

    /**
     * Lower numbers sort first: snippets, keywords, builtins, local functions and variables,
     * classes, methods, modules; ties fall back to label in String order, where uppercase precedes
     * lowercase, so "True" comes before "try".
     */
    private static int kindPriority(Suggestion s) {
        return switch (s.kind()) {
            case SNIPPET   -> 0;
            case KEYWORD   -> 1;
            case BUILTIN   -> 2;
            case FUNCTION  -> 3;
            case CLASS     -> 4;
            case METHOD    -> 5;
            case MODULE    -> 6;
        };
    }

    /**
     * Short factory used by the constant tables and localIdentifiers to keep each row compact.
     */
    private static Suggestion s(String label, String detail, String insert, Kind kind) {
        return new Suggestion(label, detail, insert, kind);
    }

    /** Returns the 1-char icon for display in the popup. */
    public static String kindIcon(Kind k) {
        // Maps each kind to a one-character label; case keeps FUNCTION (f) apart from nothing else
        // but keeps METHOD (m) apart from MODULE (M).
        return switch (k) {
            case KEYWORD  -> "K";
            case BUILTIN  -> "B";
            case FUNCTION -> "f";
            case METHOD   -> "m";
            case CLASS    -> "C";
            case MODULE   -> "M";
            case SNIPPET  -> "S";
        };
    }
    /**
     * Returns a packed 32-bit colour int per kind; FUNCTION and METHOD share a value, as do
     * BUILTIN and CLASS, so only the icon tells those pairs apart.
     */
    public static int kindColor(Kind k) {
        return switch (k) {
            case KEYWORD  -> 0xFF569CD6;
            case BUILTIN  -> 0xFF4EC9B0;
            case FUNCTION -> 0xFFDCDCAA;
            case METHOD   -> 0xFFDCDCAA;
            case CLASS    -> 0xFF4EC9B0;
            case MODULE   -> 0xFFC586C0;
            case SNIPPET  -> 0xFFCE9178;
        };
    }
}
