/*
 * Splits one line of Python source into colored tokens for display. tokenize scans left to right
 * with one index and tries its branches in a fixed order: comment, string, number, word, operator,
 * decorator, then a single default character. Each branch consumes a run of characters and emits
 * one Token with a palette color, so joining the token texts in order gives back the input line.
 * The keyword and builtin sets are read only when coloring words, and no state outlives a call.
 */
package lanrotor.guide;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Minimal line-based Python syntax highlighter.
 *
 * Produces a list of (text, ARGB-color) token pairs from a Python source line.
 *
 * Token categories:
 *   keyword / decorator, builtin, string, number, comment,
 *   function call, self/cls, operator, default
 */
@Environment(EnvType.CLIENT)
public final class PyHighlighter {

    // ── Palette ───────────────────────────────────────────────────────────────
    public static final int C_DEFAULT  = 0xFFBAC2DE;   // default text
    public static final int C_KEYWORD  = 0xFFCBA6F7;   // keywords and decorators
    public static final int C_BUILTIN  = 0xFF94E2D5;   // builtins
    public static final int C_STRING   = 0xFFA6E3A1;   // string literals
    public static final int C_COMMENT  = 0xFF7F849C;   // comments
    public static final int C_NUMBER   = 0xFFFAB387;   // numbers
    public static final int C_FUNC     = 0xFF89B4FA;   // function calls
    public static final int C_SELF     = 0xFFF38BA8;   // self / cls
    public static final int C_OPERATOR = 0xFF89DCEB;   // operators
    public static final int C_CODE_BG  = 0xFF0D0D1A;   // dark background for code blocks

    // ── Keywords & builtins ────────────────────────────────────────────────────
    private static final Set<String> KEYWORDS = Set.of(
        "def","class","import","from","return","if","else","elif","for","while","in",
        "not","and","or","is","True","False","None","try","except","finally",
        "with","as","pass","break","continue","yield","raise","del","global",
        "nonlocal","assert","lambda","async","await","print"
    );

    /**
     * Words are checked against KEYWORDS before BUILTINS, so a name in both sets would get the
     * keyword color.
     */
    private static final Set<String> BUILTINS = Set.of(
        "len","range","int","str","float","list","dict","set","tuple","bool",
        "type","input","enumerate","zip","map","filter","sorted","reversed",
        "min","max","sum","abs","round","isinstance","hasattr","getattr","setattr",
        "open","super","object","Exception","ValueError","TypeError",
        "KeyError","IndexError","AttributeError","StopIteration","format",
        "repr","id","hex","bin"
    );

    private PyHighlighter() {}

    // ── Token ─────────────────────────────────────────────────────────────────
    @Environment(EnvType.CLIENT)
    public record Token(String text, int color) {}

    /**
     * Tokenise one line of Python code and return styled {@link Token}s.
     * Simple line-by-line, no multi-line string handling.
     */
    public static List<Token> tokenize(String line) {
        List<Token> out = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);

            // ── Comment ──────────────────────────────────────────────────────
            if (c == '#') {
                out.add(new Token(line.substring(i), C_COMMENT));
                break; // rest is comment
            }

            // ── String literal (single or double quotes, triple) ─────────────
            if (c == '"' || c == '\'') {
                char q = c;
                // Triple quotes need three matching quotes with room for them: for `""` at the end
                // of a line, i+2 < n fails, so it is read as an empty single-quoted string.
                boolean tri = i + 2 < n && line.charAt(i+1) == q && line.charAt(i+2) == q;
                int start = i;
                i += tri ? 3 : 1;
                while (i < n) {
                    char d = line.charAt(i);
                    // Skipping two characters keeps an escaped quote from closing the string, so
                    // in "a\"b" the token runs through the final quote. A string with no closing
                    // quote takes the rest of the line.
                    if (d == '\\') { i += 2; continue; }
                    if (tri) {
                        // For """a""" the scan starts at index 3, passes a, and at index 4 finds
                        // three quotes, so i becomes 7 and the whole literal is one token.
                        if (i+2 < n && d == q && line.charAt(i+1)==q && line.charAt(i+2)==q) { i+=3; break; }
                    } else {
                        if (d == q) { i++; break; }
                    }
                    i++;
                }
                // an escape at the end of the line can step past it
                out.add(new Token(line.substring(start, Math.min(i, n)), C_STRING));
                continue;
            }

            // ── Number ────────────────────────────────────────────────────────
            if (Character.isDigit(c)) {
                int start = i;
                // After 0x or 0b the loop takes hex letters too, so 0x1F gives one token 0x1F.
                // Other numbers take digits and dots only: in 1e5 the token is 1, and e5 is then
                // read as a word.
                if (c == '0' && i+1 < n && (line.charAt(i+1) == 'x' || line.charAt(i+1) == 'b')) {
                    i += 2;
                    while (i < n && isHexOrBin(line.charAt(i))) i++;
                } else {
                    while (i < n && (Character.isDigit(line.charAt(i)) || line.charAt(i) == '.')) i++;
                }
                out.add(new Token(line.substring(start, i), C_NUMBER));
                continue;
            }

            // ── Words (identifier / keyword / builtin / function call) ────────
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_')) i++;
                String word = line.substring(start, i);

                // peek ahead: if followed by '(' it's a function call
                int j = i;
                while (j < n && line.charAt(j) == ' ') j++;
                // Only spaces are skipped before the parenthesis, so foo (x) still counts as a
                // call.
                boolean isFuncCall = j < n && line.charAt(j) == '(';

                int col;
                // Order sets precedence: self and cls come first, then keywords, builtins and
                // calls. So print( gets the keyword color and len( the builtin color rather than
                // C_FUNC.
                if (word.equals("self") || word.equals("cls"))   col = C_SELF;
                else if (KEYWORDS.contains(word))                 col = C_KEYWORD;
                else if (BUILTINS.contains(word))                 col = C_BUILTIN;
                else if (isFuncCall)                              col = C_FUNC;
                else                                              col = C_DEFAULT;

                out.add(new Token(word, col));
                continue;
            }

            // ── Operators ────────────────────────────────────────────────────
            // An @ before a name is left to the decorator branch below.
            if ("+-*/%=<>!&|^~@".indexOf(c) >= 0 && !(c == '@' && i+1 < n && (Character.isLetter(line.charAt(i+1)) || line.charAt(i+1)=='_'))) {
                // Post-increment leaves start on the operator and moves i past its first
                // character.
                int start = i++;
                // multi-char operators
                if (i < n) {
                    char next = line.charAt(i);
                    // At most two characters are joined, so **= becomes the token ** followed by a
                    // separate = token.
                    if ((c=='*'&&next=='*')||(c=='/'&&next=='/')||
                        (c=='<'&&next=='=')||(c=='>'&&next=='=')||
                        (c=='='&&next=='=')||(c=='!'&&next=='=')||
                        (c=='-'&&next=='>')||(c=='+'&&next=='=')||
                        (c=='-'&&next=='=')||(c=='*'&&next=='=')||
                        (c=='/'&&next=='=')) i++;
                }
                out.add(new Token(line.substring(start, i), C_OPERATOR));
                continue;
            }

            // ── Decorator @ ──────────────────────────────────────────────────
            if (c == '@' && i+1 < n && (Character.isLetter(line.charAt(i+1)) || line.charAt(i+1)=='_')) {
                // Dots are part of the name here, so @app.route is one keyword-colored token. The
                // operator branch skips any @ that is followed by a letter or underscore, so such
                // an @ always reaches this branch.
                int start = i++;
                while (i < n && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i)=='_' || line.charAt(i)=='.')) i++;
                out.add(new Token(line.substring(start, i), C_KEYWORD));
                continue;
            }

            // ── Default (whitespace, brackets, etc.) ─────────────────────────
            out.add(new Token(String.valueOf(c), C_DEFAULT));
            // Whitespace, brackets, colons and commas each become their own one-character token.
            i++;
        }
        // An empty line still yields one empty token, so callers always get at least one token.
        if (out.isEmpty()) out.add(new Token("", C_DEFAULT));
        return out;
    }

    /**
     * Underscores count as digits, so 0xFF_FF stays one number token.
     */
    private static boolean isHexOrBin(char c) {
        return Character.isDigit(c) || (c>='a'&&c<='f') || (c>='A'&&c<='F') || c=='_';
    }
}
