// Stand-in for Minecraft's ChatFormatting: the colours the mod uses, with their section-sign codes.
package net.minecraft;

public enum ChatFormatting {
    GRAY('7'), AQUA('b'), GREEN('a'), YELLOW('e'), RED('c');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
