// Stand-in for Mojang's Brigadier StringReader: a cursor over the typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public String readUnquotedString() {
        int start = cursor;
        // Stops only at a space; real Brigadier's unquoted strings stop at any character outside
        // digits, letters, '_', '-', '.' and '+'.
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') {
            return readUnquotedString();
        }
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == '\\' && canRead()) {
                out.append(read());
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw CommandSyntaxException.error("Unclosed quoted string", this);
    }

    public int readInt() throws CommandSyntaxException {
        String text = readUnquotedString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // The cursor is left after the bad word; real Brigadier moves it back to the word's
            // start before throwing.
            throw CommandSyntaxException.error("Invalid integer '" + text + "'", this);
        }
    }

    public long readLong() throws CommandSyntaxException {
        String text = readUnquotedString();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.error("Invalid long '" + text + "'", this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String text = readUnquotedString();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.error("Invalid double '" + text + "'", this);
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String text = readUnquotedString();
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        throw CommandSyntaxException.error("Invalid bool, expected true or false but found '" + text + "'", this);
    }
}
