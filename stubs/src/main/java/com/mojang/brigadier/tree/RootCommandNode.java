// Stand-in for Mojang's Brigadier RootCommandNode: the tree's root.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * Reads nothing from the reader, as Brigadier's root node does, but this stub returns an empty
     * string where Brigadier's parse returns nothing.
     */
    @Override
    public Object parse(StringReader reader) {
        return "";
    }

    @Override
    void replaceCommand(CommandNode<S> node) {
    }
}
