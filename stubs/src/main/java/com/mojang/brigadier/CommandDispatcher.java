// Stand-in for Mojang's Brigadier CommandDispatcher: holds the command tree, parses a line through
// it and runs the command of the last node reached.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = walk(root, reader, source, arguments);
        if (node == null || node == root) {
            throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        }
        if (node.getCommand() == null) {
            throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        }
        // All arguments parsed along the path, before and after a redirect, land in one context;
        // real Brigadier runs the command with a child context holding only the arguments parsed
        // after the redirect.
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Depth first: literals before arguments; the deepest node that consumes the whole line wins. */
    private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        CommandSyntaxException firstError = null;
        int start = reader.getCursor();
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                // Literal children are tried before argument children, and a failed literal path
                // falls back to the arguments; real Brigadier tries only the literal when the next
                // word matches one.
                if ((pass == 0) != (child instanceof LiteralCommandNode) || !child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                Map<String, Object> tried = new LinkedHashMap<>(arguments);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead()) {
                        if (reader.peek() != ' ') {
                            throw CommandSyntaxException.error("Expected whitespace to end one argument, but found trailing data", reader);
                        }
                        reader.skip();
                    }
                    if (child instanceof ArgumentCommandNode) {
                        tried.put(child.getName(), value);
                    }
                    CommandNode<S> end = walk(child.getRedirect() != null && reader.canRead() ? child.getRedirect() : child,
                            reader, source, tried);
                    if (end != null) {
                        arguments.clear();
                        arguments.putAll(tried);
                        return end;
                    }
                } catch (CommandSyntaxException e) {
                    if (firstError == null) {
                        firstError = e;
                    }
                }
            }
        }
        reader.setCursor(start);
        if (firstError != null && node != root) {
            throw firstError;
        }
        return null;
    }

    /**
     * parse: the nodes a line passes through, literals matched word by word from the root (arguments are
     * taken as matching any one word); stops at the first word no child matches. After a redirect the
     * nodes go into a child context that starts at the redirect's target.
     */
    public ParseResults<S> parse(String input, S source) {
        com.mojang.brigadier.context.CommandContextBuilder<S> context =
                new com.mojang.brigadier.context.CommandContextBuilder<>(source, root);
        com.mojang.brigadier.context.CommandContextBuilder<S> top = context;
        CommandNode<S> node = root;
        for (String word : input.trim().split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            if (node.getRedirect() != null) {
                com.mojang.brigadier.context.CommandContextBuilder<S> child =
                        new com.mojang.brigadier.context.CommandContextBuilder<>(source, node.getRedirect());
                context.withChild(child);
                context = child;
                node = node.getRedirect();
            }
            CommandNode<S> next = node.getChild(word);
            if (next == null) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child instanceof ArgumentCommandNode) {
                        next = child;
                        // The raw word is stored and no argument type runs, nor is any requirement
                        // checked, unlike real Brigadier's parse.
                        context.getArguments().put(child.getName(), word);
                        break;
                    }
                }
            }
            if (next == null) {
                break;
            }
            context.withNode(next);
            node = next;
        }
        return new ParseResults<>(top, input);
    }
}
