// Stand-in for Mojang's Brigadier CommandContextBuilder: what a parse found (source, root, the nodes passed,
// the arguments) before the command runs; the nodes after a redirect are in a child context.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final Map<String, Object> arguments = new LinkedHashMap<>();

    public CommandContextBuilder(S source, CommandNode<S> rootNode) {
        this.source = source;
        this.rootNode = rootNode;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    private CommandContextBuilder<S> child;

    /** The context of a redirected command (null when none). */
    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node) {
        nodes.add(new ParsedCommandNode<>(node));
        return this;
    }
}
