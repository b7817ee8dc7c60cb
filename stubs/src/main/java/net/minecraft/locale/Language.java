// Stand-in for Minecraft's Language: en_us texts of every mod on the class path (assets/<mod id>/lang/en_us.json).
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        try {
            ClassLoader loader = Language.class.getClassLoader();
            // This stub reads only the en_us files of mods that have a fabric.mod.json on the
            // class path and never changes them. Minecraft's Language loads the game's own en_us
            // texts and is replaced by the language chosen in resource packs.
            for (Enumeration<URL> mods = loader.getResources("fabric.mod.json"); mods.hasMoreElements(); ) {
                String id = read(mods.nextElement().openStream()).get("id").getAsString();
                InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json");
                if (lang != null) {
                    read(lang).entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load lang files", e);
        }
    }

    private static JsonObject read(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The key's text with %s (in order) and %n$s (by position) replaced; the key itself when unknown. */
    public String format(String key, Object[] args) {
        String pattern = texts.getOrDefault(key, key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) end++;
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else if (pattern.startsWith("s", end) || pattern.startsWith("$s", end)) {
                int index = end > i + 1 ? Integer.parseInt(pattern.substring(i + 1, end)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                i = pattern.startsWith("s", end) ? end : end + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
