// Stand-in for Minecraft's StructureTemplateManager: the structure templates known by id, read from the data packs'
// data/NS/structures/PATH.nbt (empty templates are made on first ask for one no pack holds).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    /** Concurrent, as the game's: the mods plan structures off the server thread. */
    private final Map<ResourceLocation, StructureTemplate> templates = new java.util.concurrent.ConcurrentHashMap<>();

    /** getOrCreate */
    public StructureTemplate m_230359_(ResourceLocation id) {
        return m_230407_(id).orElseGet(() -> templates.computeIfAbsent(id, k -> new StructureTemplate()));
    }

    /** get */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        StructureTemplate known = templates.get(id);
        return known != null ? Optional.of(known) : Optional.ofNullable(load(id));
    }

    /** A template the data packs hold (data/NS/structures/PATH.nbt, gzipped), kept once read; null when none. */
    private StructureTemplate load(ResourceLocation id) {
        try (java.io.InputStream in = StructureTemplateManager.class.getResourceAsStream(
                "/data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt")) {
            if (in == null) {
                return null;
            }
            StructureTemplate template = new StructureTemplate();
            template.setData(net.minecraft.nbt.NbtIo.m_128939_(in));
            templates.put(id, template);
            return template;
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
