// Stand-in for Minecraft's chat Component: literal and translatable text with appended siblings.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translatable parts resolved from the loaded lang files. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
