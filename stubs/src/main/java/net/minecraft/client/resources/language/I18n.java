// Stand-in for Minecraft's I18n: the client's translation lookup; here it knows only the keys the mod's en_us language file holds.
package net.minecraft.client.resources.language;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class I18n {
    private static Set<String> keys;

    private static synchronized Set<String> keys() {
        if (keys == null) {
            keys = new HashSet<>();
            try (InputStream in = I18n.class.getResourceAsStream("/assets/teldavo_cultivation/lang/en_us.json")) {
                if (in != null) {
                    JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    keys.addAll(object.keySet());
                }
            } catch (Exception ignored) {
                // No language file: nothing is translated.
            }
        }
        return keys;
    }

    /** exists: whether a translation is known for the key */
    public static boolean m_118936_(String key) {
        return keys().contains(key);
    }
}
