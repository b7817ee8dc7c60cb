// Stand-in for Brigadier's StringArgumentType: one word, a quotable string, or the rest of the input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (kind == Kind.GREEDY) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        boolean quoted = kind == Kind.QUOTABLE && reader.canRead() && StringReader.isQuotedStringStart(reader.peek());
        String value = kind == Kind.QUOTABLE ? reader.readString() : reader.readUnquotedString();
        // Brigadier's StringArgumentType returns the empty string here instead of throwing, so
        // only this stub rejects an empty unquoted value.
        if (value.isEmpty() && !quoted) throw new CommandSyntaxException("Expected a string", reader.getString(), start);
        return value;
    }
}
