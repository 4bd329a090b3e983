package lanrotor.guide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A guide: pages of elements, stored as JSON (&lt;id&gt;.json). id, title, authorName, description and
 * updatedAt sit at the top level, where the guide API's list reads them.
 */
@Environment(EnvType.CLIENT)
public class GuideBook {

    public enum ElementType { TEXT, CODE, IMAGE, SEPARATOR, SPACER }

    /** One element; the viewer reads only the fields of its type. */
    public static class GuideElement {
        public ElementType type = ElementType.TEXT;
        // TEXT: fontSize 1 body, 2 heading, 3 title; alignment left/center/right; textColor 0 = default
        public String text = "";
        public int fontSize = 1;
        public boolean bold, italic, underline;
        public String alignment = "left";
        public int textColor;
        // CODE
        public String code = "", language = "python", codeLabel = "";
        // IMAGE: PNG bytes in base64
        public String imageBase64 = "", imageAlt = "";
        public int imageWidth, imageHeight;
        // SPACER
        public int spacerHeight = 12;

        public GuideElement() {}
        public GuideElement(ElementType type) { this.type = type; }
    }

    public static class GuidePage {
        public List<GuideElement> elements = new ArrayList<>();
    }

    public String id = "", title = "", authorName = "", description = "";
    public long updatedAt;
    public List<GuidePage> pages = new ArrayList<>(List.of(new GuidePage()));

    /** Reads a JSON null string as "", so no string field is null after fromJson. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(String.class, new TypeAdapter<String>() {
                @Override public void write(JsonWriter out, String s) throws IOException { out.value(s); }
                @Override public String read(JsonReader in) throws IOException {
                    if (in.peek() != JsonToken.NULL) return in.nextString();
                    in.nextNull(); return "";
                }
            }).create();

    public String toJson() { return GSON.toJson(this); }

    public static GuideBook fromJson(String json) {
        GuideBook g = GSON.fromJson(json, GuideBook.class);
        if (g.pages == null || g.pages.isEmpty()) g.pages = new ArrayList<>(List.of(new GuidePage()));
        return g;
    }

    public String fileName() { return id + ".json"; }

    public int totalElements() { return pages.stream().mapToInt(p -> p.elements.size()).sum(); }
}
