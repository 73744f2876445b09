// Stand-in for Mojang's Brigadier CommandContextBuilder: what a parse found (source, root, the nodes passed,
// the arguments) before the command runs. Redirects are not modelled, so there is no child context.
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

    /** The context of a redirected command (none here). */
    public CommandContextBuilder<S> getChild() {
        return null;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node) {
        nodes.add(new ParsedCommandNode<>(node));
        return this;
    }
}
