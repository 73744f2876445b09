// Stand-in for Mojang's Brigadier LiteralCommandNode: a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    private Command<S> override;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Command<S> getCommand() {
        return override != null ? override : super.getCommand();
    }

    @Override
    void replaceCommand(CommandNode<S> node) {
        override = node.getCommand();
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            // Brigadier throws "Expected literal" followed by the literal here, but this stub
            // throws a generic message.
            throw CommandSyntaxException.error("Incorrect argument for command", reader);
        }
        return literal;
    }
}
