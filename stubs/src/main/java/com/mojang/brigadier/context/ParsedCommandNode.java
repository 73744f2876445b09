// Stand-in for Mojang's Brigadier ParsedCommandNode: one node a parse went through.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;

    public ParsedCommandNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandNode<S> getNode() {
        return node;
    }
}
