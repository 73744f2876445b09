/*
 * Loads a fixed catalog of branching companion chat topics from a bundled JSON resource during
 * class initialization, and picks a random subset for an actor. Each topic is a graph of nodes
 * keyed by id, starting at root, whose choices lead to another node or to end. Display text comes
 * from translation keys built from the topic id, node id and choice position. A malformed catalog
 * throws during class initialization, so the class cannot be used at all rather than serving
 * partial data.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

public final class CompanionChats {
    private static final List<Topic> TOPICS = load();

    private CompanionChats() {
    }

    public static List<Topic> all() {
        return TOPICS;
    }

    /**
     * Shuffles the topics eligible for the actor in place with a Fisher–Yates pass, then keeps the
     * first one to four of them. Fewer are kept when fewer are eligible, and an actor with no
     * eligible topics gets an empty list.
     */
    public static List<Topic> choose(LivingEntity actor, RandomSource random) {
        List<Topic> eligible = new ArrayList<>(TOPICS.stream()
                .filter(t -> t.eligible(actor)).toList());
        for (int i = eligible.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            Topic swap = eligible.get(i);
            eligible.set(i, eligible.get(j));
            eligible.set(j, swap);
        }
        return List.copyOf(eligible.subList(0, Math.min(
                eligible.size(), 1 + random.m_188503_(4))));
    }

    /**
     * Validates while parsing: each node needs 2–4 choices and a unique id, each topic needs a
     * root node, and every choice target must be end or a node in the same topic. Every failure,
     * including I/O and JSON shape errors, is rethrown as IllegalStateException.
     */
    private static List<Topic> load() {
        try (InputStream stream = CompanionChats.class.getResourceAsStream(
                "/data/teldavo_cultivation/companion/chat_topics.json")) {
            if (stream == null) throw new IllegalStateException("Missing companion chat catalog");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Topic> result = new ArrayList<>();
            for (JsonElement value : root.getAsJsonArray("topics")) {
                JsonObject topic = value.getAsJsonObject();
                String id = topic.get("id").getAsString();
                Map<String, Node> nodes = new LinkedHashMap<>();
                for (JsonElement nodeValue : topic.getAsJsonArray("nodes")) {
                    JsonObject node = nodeValue.getAsJsonObject();
                    String nodeId = node.get("id").getAsString();
                    // Keys take the form companion.chat.topic.node.body and
                    // companion.chat.topic.node.choice.n, where n is the choice's position.
                    // Reordering choices in the JSON therefore pairs each target with a different
                    // translation.
                    String prefix = "companion.chat." + id + "." + nodeId;
                    List<Choice> choices = new ArrayList<>();
                    int n = 0;
                    for (JsonElement edge : node.getAsJsonArray("choices")) {
                        choices.add(new Choice(prefix + ".choice." + (n++), edge.getAsString()));
                    }
                    // put returns the earlier node when an id repeats, so duplicate node ids fail
                    // in the same check as a bad choice count.
                    if (choices.size() < 2 || choices.size() > 4 || nodes.put(
                            nodeId, new Node(nodeId, prefix + ".body", List.copyOf(choices))) != null) {
                        throw new IllegalArgumentException("Invalid chat node " + id + "/" + nodeId);
                    }
                }
                if (!nodes.containsKey("root")) {
                    throw new IllegalArgumentException("Missing chat root " + id);
                }
                for (Node node : nodes.values()) {
                    for (Choice choice : node.choices()) {
                        if (!choice.next().equals("end") && !nodes.containsKey(choice.next())) {
                            throw new IllegalArgumentException("Missing chat edge " + id + "/" + choice.next());
                        }
                    }
                }
                result.add(new Topic(id, topic.get("gender").getAsString(), Map.copyOf(nodes)));
            }
            return List.copyOf(result);
        } catch (Exception failure) {
            throw new IllegalStateException("Invalid bundled companion chat catalog", failure);
        }
    }

    public record Topic(String id, String gender, Map<String, Node> nodes) {
        /**
         * Requires a humanoid actor. A gender of any matches everyone, male needs
         * CompanionFacts.gender to be 1, and female needs 2; any other gender string never
         * matches.
         */
        public boolean eligible(LivingEntity actor) {
            int actual = CompanionFacts.gender(actor);
            return CompanionActors.humanoid(actor)
                    && (gender.equals("any")
                    || gender.equals("male") && actual == 1
                    || gender.equals("female") && actual == 2);
        }

        public Component title() {
            return Component.m_237115_("companion.chat." + id + ".title");
        }
    }

    public record Node(String id, String key, List<Choice> choices) {
        public Component body() {
            return Component.m_237115_(key);
        }
    }

    public record Choice(String key, String next) {
        public Component label() {
            return Component.m_237115_(key);
        }
    }
}
