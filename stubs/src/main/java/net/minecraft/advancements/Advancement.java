// Stand-in for Minecraft's Advancement: an id with the names of its criteria.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, List<String> criteria) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    /** The names of the criteria that complete it. */
    public List<String> criteria() {
        return criteria;
    }
}
