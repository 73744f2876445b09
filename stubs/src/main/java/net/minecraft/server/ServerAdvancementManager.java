// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    /** Host use: makes an advancement known. */
    public void register(Advancement advancement) {
        advancements.put(advancement.m_138327_(), advancement);
    }

    /** getAdvancement: null for an unknown id */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
