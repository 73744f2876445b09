// Stand-in for Mojang's Brigadier ArgumentCommandNode: a named, typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private Command<S> override;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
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
        // Brigadier's parse also records the argument and this node in a CommandContextBuilder,
        // but here the value is only returned.
        return type.parse(reader);
    }
}
