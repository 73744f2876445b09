// Stand-in for Minecraft's TagParser: reads the text form of NBT (SNBT) that commands take, e.g. {Motion:[0.0d,0.0d,1.5d]}:
// compounds, lists, int arrays ([I;..], as a UUID is written), quoted or bare strings, and numbers by their suffix (b, s, l, f,
// d; a bare whole number an int, a bare decimal a double; true and false bytes).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: the compound the whole text holds */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.cursor != text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String message) {
        String at = message + " at position " + cursor + ": " + text;
        return new CommandSyntaxException(() -> at);
    }

    private void skip() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (cursor >= text.length() || text.charAt(cursor) != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private boolean next(char c) {
        skip();
        if (cursor < text.length() && text.charAt(cursor) == c) {
            cursor++;
            return true;
        }
        return false;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (next('}')) {
            return tag;
        }
        // A comma before the closing brace, as in {a:1,}, fails here with Expected key; Minecraft
        // accepts it.
        do {
            skip();
            String key = string();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.m_128365_(key, value());
        } while (next(','));
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (cursor >= text.length()) {
            throw error("Expected value");
        }
        char c = text.charAt(cursor);
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return list();
        }
        if (c == '"' || c == '\'') {
            return StringTag.m_129297_(string());
        }
        String word = string();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return typed(word);
    }

    private static Tag typed(String word) {
        try {
            if (FLOAT.matcher(word).matches()) return new FloatTag(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (BYTE.matcher(word).matches()) return new ByteTag(Byte.parseByte(word.substring(0, word.length() - 1)));
            if (LONG.matcher(word).matches()) return LongTag.m_128882_(Long.parseLong(word.substring(0, word.length() - 1)));
            if (SHORT.matcher(word).matches()) return new ShortTag(Short.parseShort(word.substring(0, word.length() - 1)));
            if (INT.matcher(word).matches()) return new IntTag(Integer.parseInt(word));
            // A word with no dot and no d suffix, such as 05 or 1e3, still becomes a double here;
            // Minecraft reads such words as strings.
            if (DOUBLE.matcher(word).matches()) {
                boolean suffix = Character.toLowerCase(word.charAt(word.length() - 1)) == 'd';
                return DoubleTag.m_128500_(Double.parseDouble(suffix ? word.substring(0, word.length() - 1) : word));
            }
        } catch (NumberFormatException e) {
            // out of the type's range: read as a string, as the game does
        }
        if (word.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (word.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return StringTag.m_129297_(word);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Only int arrays are recognised here; Minecraft also reads [B; byte arrays and [L; long
        // arrays, which fail to parse in this stub.
        if (cursor + 1 < text.length() && text.charAt(cursor) == 'I' && text.charAt(cursor + 1) == ';') {
            cursor += 2;
            List<Integer> values = new ArrayList<>();
            if (!next(']')) {
                do {
                    skip();
                    String word = string();
                    try {
                        values.add(Integer.parseInt(word));
                    } catch (NumberFormatException e) {
                        throw error("Invalid array element '" + word + "'");
                    }
                } while (next(','));
                expect(']');
            }
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        if (next(']')) {
            return list;
        }
        // Likewise [1,] fails here with Expected value, while Minecraft accepts a trailing comma
        // in a list.
        do {
            Tag element = value();
            try {
                list.add(element);
            } catch (UnsupportedOperationException e) {
                throw error("Can't insert " + element + " into a list of another type");
            }
        } while (next(','));
        expect(']');
        return list;
    }

    /** A quoted string (with backslash escapes), or a bare run of the characters a bare word may hold. */
    private String string() throws CommandSyntaxException {
        skip();
        if (cursor < text.length() && (text.charAt(cursor) == '"' || text.charAt(cursor) == '\'')) {
            char quote = text.charAt(cursor++);
            StringBuilder out = new StringBuilder();
            while (cursor < text.length()) {
                char c = text.charAt(cursor++);
                // Any character after a backslash is kept literally here; Minecraft allows only
                // the quote or a backslash to be escaped and rejects any other.
                if (c == '\\' && cursor < text.length()) {
                    out.append(text.charAt(cursor++));
                } else if (c == quote) {
                    return out.toString();
                } else {
                    out.append(c);
                }
            }
            throw error("Unclosed quoted string");
        }
        int start = cursor;
        // isLetterOrDigit also admits non-ASCII letters and digits, which Minecraft allows only
        // inside quoted strings.
        while (cursor < text.length() && (Character.isLetterOrDigit(text.charAt(cursor)) || "_-.+".indexOf(text.charAt(cursor)) >= 0)) {
            cursor++;
        }
        return text.substring(start, cursor);
    }
}
