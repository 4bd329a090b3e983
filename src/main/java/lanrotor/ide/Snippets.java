/*
 * Holds a fixed catalogue of code snippets, each with a label, a description, a category and a
 * body, in three groups: calls on the MinecraftAPI object from lanrotor_api, shape building, and
 * plain Python constructs. search filters the catalogue by text and categories derives the group
 * list from it, both walking the same ALL array in declaration order. There is no other state, and
 * neither method needs the other to run first.
 */
package lanrotor.ide;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class Snippets {

  /**
   * category is plain text compared exactly by categories(), so a value that differs only in case
   * or spacing, such as "Shapes " against "Shapes", would form a separate group.
   */
  @Environment(EnvType.CLIENT)
  public record Snippet(String label, String description, String category, String body) {}

  /**
   * The order here matters: search results follow it, and the first snippet of each category fixes
   * that category's place in categories(). Some bodies contain the marker "§0", which nothing in
   * this class reads or removes, so it reaches callers unchanged. Text-block bodies lose their
   * shared indentation and end with a newline only when the closing quotes stand on their own
   * line, as in mc_connect but not in mc_getblock.
   */
  public static final Snippet[] ALL = {

      // ── PyCraft API ───────────────────────────────────────────────────────────
      new Snippet(
          "mc_connect",
          "Connect to Minecraft API",
          "PyCraft API",
          """
            from lanrotor_api import MinecraftAPI

            mc = MinecraftAPI()  # localhost:25575
            """),
      new Snippet(
          "mc_chat",
          "Broadcast chat message",
          "PyCraft API",
          "mc.sendChat(\"Hello from Python!\")"),
      new Snippet(
          "mc_setblock",
          "Place a single block",
          "PyCraft API",
          "mc.setBlock(§0x, y, z, \"stone\")"),
      new Snippet(
          "mc_fill",
          "Fill region with block",
          "PyCraft API",
          "mc.fill(x1, y1, z1, x2, y2, z2, \"stone\")"),
      new Snippet(
          "mc_getblock",
          "Get block at position",
          "PyCraft API",
          """
            block = mc.getBlock(x, y, z)
            print(block)"""),
      new Snippet(
          "mc_getpos",
          "Get player position",
          "PyCraft API",
          """
            pos = mc.getPlayerPos("PlayerName")
            print(f"X={pos.x:.1f} Y={pos.y:.1f} Z={pos.z:.1f}")"""),
      new Snippet(
          "mc_tp",
          "Teleport player",
          "PyCraft API",
          "mc.teleportPlayer(\"PlayerName\", x, y, z)"),
      new Snippet(
          "mc_players",
          "List online players",
          "PyCraft API",
          """
            players = mc.getPlayers()
            for name in players:
                print(name)"""),
      new Snippet(
          "mc_gamemode",
          "Set player gamemode",
          "PyCraft API",
          "mc.setGameMode(\"PlayerName\", \"creative\")  # survival/creative/adventure/spectator"),
      new Snippet(
          "mc_give",
          "Give item to player",
          "PyCraft API",
          "mc.giveItem(\"PlayerName\", \"diamond\", 64)"),
      new Snippet(
          "mc_time",
          "Set world time",
          "PyCraft API",
          "mc.setTime(6000)   # 0=dawn 6000=noon 12000=dusk 18000=midnight"),
      new Snippet(
          "mc_weather",
          "Set weather",
          "PyCraft API",
          "mc.setWeather(\"clear\")  # clear / rain / thunder"),
      new Snippet(
          "mc_cmd",
          "Run server command",
          "PyCraft API",
          "mc.runCommand(\"/say Hello!\")"),

      // ── Shapes  ────────────────────────────────────────────────
      new Snippet(
          "shape_sphere",
          "Build a sphere",
          "Shapes",
          """
            # Build a hollow glass sphere
            cx, cy, cz = 0, 70, 0
            radius = 8
            mc.buildSphere(cx, cy, cz, radius, "glass", hollow=True)
            """),
      new Snippet(
          "shape_pyramid",
          "Build a pyramid",
          "Shapes",
          """
            # Build a sandstone pyramid
            mc.buildPyramid(0, 64, 0, base_size=9, block="sandstone")
            """),
      new Snippet(
          "shape_wall",
          "Build a wall/outline",
          "Shapes",
          """
            # Build a stone brick wall outline
            mc.buildWall(x1=-5, y=64, z1=-5, x2=5, z2=5, height=5, block="stone_bricks")
            """),
      new Snippet(
          "shape_floor",
          "Build a flat floor",
          "Shapes",
          """
            mc.buildFloor(-10, 63, -10, 10, 10, "oak_planks")
            """),
      new Snippet(
          "shape_ring",
          "Build a flat ring/circle",
          "Shapes",
          """
            import math
            cx, cy, cz = 0, 64, 0
            radius = 10
            block  = "quartz_block"
            for deg in range(0, 360, 5):
                rad = math.radians(deg)
                x = round(cx + radius * math.cos(rad))
                z = round(cz + radius * math.sin(rad))
                mc.setBlock(x, cy, z, block)
            """),

      // ── Python ────────────────────────────────────────────────────────────────
      new Snippet(
          "for_range",
          "for i in range loop",
          "Python",
          "for i in range(10):\n    §0pass"),
      new Snippet(
          "for_list",
          "for item in list loop",
          "Python",
          "for item in items:\n    §0pass"),
      new Snippet(
          "while",
          "while loop",
          "Python",
          "while §0condition:\n    pass"),
      new Snippet(
          "def",
          "Function definition",
          "Python",
          "def §0function_name(args):\n    pass"),
      new Snippet(
          "class",
          "Class definition",
          "Python",
          "class §0ClassName:\n    def __init__(self):\n        pass"),
      new Snippet(
          "try_except",
          "Try/except block",
          "Python",
          "try:\n    §0pass\nexcept Exception as e:\n    print(f\"Error: {e}\")"),
      new Snippet(
          "with_open",
          "Open and read file",
          "Python",
          "with open(\"§0file.txt\", \"r\") as f:\n    content = f.read()"),
      new Snippet(
          "fstring",
          "f-string",
          "Python",
          "f\"§0{variable}\""),
      new Snippet(
          "list_comp",
          "List comprehension",
          "Python",
          "[§0expr for x in iterable if condition]"),
      new Snippet(
          "import",
          "Import statement",
          "Python",
          "import §0module"),
      new Snippet(
          "from_import",
          "From import",
          "Python",
          "from §0module import name"),
      new Snippet(
          "if_main",
          "if __name__ == '__main__'",
          "Python",
          "if __name__ == \"__main__\":\n    §0main()"),
      new Snippet(
          "print",
          "Print statement",
          "Python",
          "print(f\"§0{value}\")"),
  };

  /** Filters snippets whose label or description contains the query (case-insensitive). */
  public static Snippet[] search(String query) {
    // A null or blank query returns the ALL array itself rather than a copy; any other query
    // builds a new array.
    if (query == null || query.isBlank()) return ALL;
    // The body and category are not searched, so "sphere" finds shape_sphere through its label and
    // description, but "glass" finds nothing even though shape_sphere's body uses it.
    String q = query.toLowerCase();
    List<Snippet> result = new ArrayList<>();
    for (Snippet s : ALL) {
      if (s.label().toLowerCase().contains(q)
          || s.description().toLowerCase().contains(q)) {
        result.add(s);
      }
    }
    // An empty array, never null, when nothing matches.
    return result.toArray(new Snippet[0]);
  }

  /** Returns all distinct categories in order of first appearance. */
  public static String[] categories() {
    // The LinkedHashSet drops repeats while keeping insertion order, giving "PyCraft API",
    // "Shapes", "Python" for the current list.
    LinkedHashSet<String> cats = new LinkedHashSet<>();
    for (Snippet s : ALL) {
      cats.add(s.category());
    }
    return cats.toArray(new String[0]);
  }
}
