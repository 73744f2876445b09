/*
 * Extends the vanilla humanoid armor model with extra cubes described by an armor spec.
 * createBodyLayer builds the vanilla armor mesh and attaches each custom part to the root its spec
 * names. The constructor, given the part baked from that layer, finds those same parts again by
 * parent and name. Before a slot is rendered, prepareForSlot decides for each root whether it
 * draws its own cube, only carries custom parts, or is hidden.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/// Humanoid armor model with extra custom parts attached to the vanilla armor roots.
//
// The custom parts are resolved once at construction from the spec's parent and part names.
public final class SetArmorModel<T extends LivingEntity> extends HumanoidArmorModel<T> {

    /**
     * Kept so prepareForSlot can ask which roots draw a base cube or carry custom parts.
     */
    private final SetArmorVisualSpec spec;
    /**
     * Held in the same order as spec.customParts(), in a list that cannot be changed.
     */
    private final List<ModelPart> customParts;

    /**
     * root must come from a layer built by createBodyLayer with this same spec, because the
     * lookups use that spec's parent and part names.
     */
    public SetArmorModel(ModelPart root, SetArmorVisualSpec spec) {
        super(root);
        this.spec = spec;
        List<ModelPart> resolvedParts = new ArrayList<>(spec.customParts().size());
        for (SetArmorVisualSpec.CustomPart part : spec.customParts()) {
            resolvedParts.add(root.m_171324_(part.parent()).m_171324_(part.name()));
        }
        this.customParts = List.copyOf(resolvedParts);
    }

    /// Hides all base parts, resets the custom parts to their initial visible pose, and then shows
    /// only the roots that this spec draws or attaches custom parts to.
    public void prepareForSlot(EquipmentSlot slot) {
        // Rejects any slot other than the one tied to the spec's armor type, naming the spec id in
        // the message.
        if (slot != spec.armorType().m_266308_()) {
            throw new IllegalArgumentException(spec.id() + ": unexpected armor slot " + slot);
        }
        this.m_8009_(false);
        for (ModelPart part : this.customParts) {
            part.m_233569_();
            part.f_104207_ = true;
            part.f_233556_ = false;
        }
        // hat is checked separately from head, so a spec can draw one of these cubes without the
        // other.
        configureAnimatedRoot(this.f_102808_, "head");
        configureAnimatedRoot(this.f_102809_, "hat");
        configureAnimatedRoot(this.f_102810_, "body");
        configureAnimatedRoot(this.f_102811_, "right_arm");
        configureAnimatedRoot(this.f_102812_, "left_arm");
        configureAnimatedRoot(this.f_102813_, "right_leg");
        configureAnimatedRoot(this.f_102814_, "left_leg");
    }

    /**
     * There are three outcomes. A root that draws its cube is visible with the second flag false.
     * A root that only carries custom parts stays visible, so its children are reached, with the
     * flag true because its own cube is not drawn. A root with neither is hidden.
     */
    private void configureAnimatedRoot(ModelPart part, String name) {
        boolean drawsBaseCube = this.spec.rendersBasePart(name);
        part.f_104207_ = drawsBaseCube || this.spec.hasCustomPartsOn(name);
        part.f_233556_ = !drawsBaseCube;
    }

    public static ModelLayerLocation layerLocation(SetArmorVisualSpec spec) {
        return new ModelLayerLocation(spec.modelLayerId(), spec.modelLayer());
    }

    /**
     * Unlike the Dharma model, pivots are used as authored, relative to the named vanilla root.
     * The base deformation inflates the vanilla cubes, while each custom cube uses its own. A
     * parent name that is absent from the vanilla mesh gives null and throws with the spec id.
     */
    public static LayerDefinition createBodyLayer(SetArmorVisualSpec spec) {
        MeshDefinition mesh = HumanoidArmorModel.m_269566_(new CubeDeformation(spec.baseDeformation()));
        PartDefinition root = mesh.m_171576_();
        for (SetArmorVisualSpec.CustomPart part : spec.customParts()) {
            PartDefinition parent = root.m_171597_(part.parent());
            if (parent == null) {
                throw new IllegalStateException(spec.id() + ": missing armor parent " + part.parent());
            }
            SetArmorVisualSpec.TextureOffset uv = part.textureOffset();
            SetArmorVisualSpec.Point origin = part.origin();
            SetArmorVisualSpec.Dimensions size = part.dimensions();
            CubeListBuilder cube = CubeListBuilder.m_171558_()
                    .m_171514_(uv.u(), uv.v())
                    .m_171555_(part.mirror())
                    .m_171488_(origin.x(), origin.y(), origin.z(), size.x(), size.y(), size.z(), new CubeDeformation(part.deformation()));
            SetArmorVisualSpec.Point pivot = part.pivot();
            SetArmorVisualSpec.Point rotation = part.rotation();
            parent.m_171599_(part.name(), cube, PartPose.m_171423_(
                    pivot.x(), pivot.y(), pivot.z(), rotation.x(), rotation.y(), rotation.z()));
        }
        return LayerDefinition.m_171565_(mesh, spec.atlasWidth(), spec.atlasHeight());
    }
}
