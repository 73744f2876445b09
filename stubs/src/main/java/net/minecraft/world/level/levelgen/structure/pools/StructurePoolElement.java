// Stand-in for Minecraft's StructurePoolElement: one template a pool can place, known by its template id.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

public class StructurePoolElement {
    private final String location;
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(String location, StructureTemplatePool.Projection projection) {
        this.location = location;
        this.projection = projection;
    }

    /** single: an element placing the named template, given its projection. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> m_210526_(String location) {
        return projection -> new StructurePoolElement(location, projection);
    }

    /** The template id this element places. */
    public String location() {
        return location;
    }

    /** getProjection */
    public StructureTemplatePool.Projection m_210539_() {
        return projection;
    }

    /** getBoundingBox: where the element's template lies when placed at the position with the rotation */
    public net.minecraft.world.level.levelgen.structure.BoundingBox m_214015_(
            net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Rotation rotation) {
        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template =
                templates.m_230359_(new net.minecraft.resources.ResourceLocation(location));
        return template.m_74633_(new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().m_74379_(rotation), pos);
    }
}
