// Stand-in for Mojang's Brigadier StringArgumentType: a word, a quotable string or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    /**
     * The real class keeps the kind as an enum with a public getType(); this stub holds a bare
     * number and has no getter.
     */
    public static StringArgumentType word() {
        return new StringArgumentType(0);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(1);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(2);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 2) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        return kind == 1 ? reader.readString() : reader.readUnquotedString();
    }
}
