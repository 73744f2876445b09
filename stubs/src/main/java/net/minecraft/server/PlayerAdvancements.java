// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** award: grants one criterion; true when it was newly granted */
    public boolean m_135988_(Advancement advancement, String criterion) {
        return m_135996_(advancement).m_8196_(criterion);
    }

    /**
     * save: the progress to the player's advancements file (advancements/<uuid>.json), as the game writes it: each
     * advancement with a granted criterion by id, its criteria with when they were granted and whether it is done.
     */
    public void save(java.nio.file.Path file) throws java.io.IOException {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", java.util.Locale.ROOT);
        progress.entrySet().stream().sorted(java.util.Comparator.comparing(e -> e.getKey().m_138327_().toString())).forEach(e -> {
            com.google.gson.JsonObject criteria = new com.google.gson.JsonObject();
            for (String name : e.getValue().m_8220_()) {
                criteria.addProperty(name, format.format(e.getValue().obtained(name)));
            }
            if (criteria.size() > 0) {
                com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
                entry.add("criteria", criteria);
                entry.addProperty("done", e.getValue().m_8193_());
                out.add(e.getKey().m_138327_().toString(), entry);
            }
        });
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(out));
    }

    /** revoke: takes one criterion back; true when it had been granted */
    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).revokeCriterion(criterion);
    }
}
