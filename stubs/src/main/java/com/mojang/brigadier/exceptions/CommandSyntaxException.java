// Stand-in for Mojang's Brigadier CommandSyntaxException: a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException error(String text, StringReader reader) {
        return new CommandSyntaxException(() -> text, reader == null ? null : reader.getString(), reader == null ? -1 : reader.getCursor());
    }

    public Message getRawMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        // This stub shows all input before the cursor. Brigadier shows at most ten characters and
        // puts "..." in front when it cuts.
        return input == null || cursor < 0 ? text : text + " at position " + cursor + ": " + input.substring(0, Math.min(input.length(), cursor)) + "<--[HERE]";
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
