// Stand-in for Minecraft's PartDefinition: a named tree of parts (boxes + pose + children), baked into ModelParts.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeListBuilder.CubeDef> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeListBuilder.CubeDef> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** addOrReplaceChild: adds (or replaces) the named child and returns it. */
    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(new ArrayList<>(cubes.cubes), pose);
        children.put(name, child);
        return child;
    }

    /** getChild: the named child; throws when there is none. */
    public PartDefinition m_171597_(String name) {
        PartDefinition child = children.get(name);
        if (child == null) {
            throw new IllegalArgumentException("No child with name: " + name);
        }
        return child;
    }

    /** bake: builds the ModelPart tree for a texture of the given size. */
    public ModelPart m_171583_(int textureWidth, int textureHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeListBuilder.CubeDef c : cubes) {
            baked.add(new ModelPart.Cube(c.texU, c.texV, c.x, c.y, c.z, c.width, c.height, c.depth,
                    c.grow.growX, c.grow.growY, c.grow.growZ, c.mirror, textureWidth * c.uScale, textureHeight * c.vScale));
        }
        Map<String, ModelPart> bakedChildren = new LinkedHashMap<>();
        children.forEach((name, child) -> bakedChildren.put(name, child.m_171583_(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(baked, bakedChildren);
        part.applyBakedPose(pose);
        return part;
    }
}
