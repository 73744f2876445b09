/*
 * Draws the armor an entity wears over a posed Dharma Body. For each qualifying slot it picks or
 * creates a cached armor mesh sized to the piece's texture, copies the body model's pose into it
 * and limits which parts it draws. It then draws the base texture, a dye overlay for dyeable
 * pieces, any set-armor decoration and, at full detail, the armor trim. Three caches live on the
 * instance: meshes by texture profile, decoration models by set visual id, and parsed texture
 * locations by path. Each render type drawn is recorded, and endBatch must be called after the
 * frame's render calls to flush and forget them.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;
import com.teldavo.cultivation.client.HeartDemonVisualResolver;
import com.teldavo.cultivation.client.model.DharmaBodyArmorModel;
import com.teldavo.cultivation.client.model.DharmaBodyModel;
import com.teldavo.cultivation.client.model.DharmaBodySetArmorModel;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableLeatherItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Shared armor-layer submission for all Dharma Body render types.
 *
 * <p>Only {@link ArmorItem} instances worn in their own slot are rendered. Layers
 * are drawn on split armor models posed from the Dharma Body model, and the
 * resulting render types are batched until {@link #endBatch} is called.</p>
 */
final class DharmaBodyArmorRenderer {

    /**
     * Slots are visited in this order, and the body transform is begun when the first one holding
     * valid armor is found.
     */
    private static final EquipmentSlot[] SLOT_ORDER = new EquipmentSlot[]{
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.HEAD
    };

    // Armor layers are drawn slightly transparent and tinted toward cyan.
    private static final float ARMOR_ALPHA_SCALE = 0.9F;
    private static final float ARMOR_RED = 0.82F;
    private static final float ARMOR_GREEN = 0.97F;
    private static final float ARMOR_BLUE = 0.94F;

    /**
     * Keyed by record equality, so every plain 64x32 chest piece shares one mesh with deformation
     * 1.0, while leggings share another with 0.5.
     */
    private final Map<ArmorProfile, DharmaBodyArmorModel> splitModels = new HashMap<>();
    /**
     * Decoration models are keyed by the set visual's id; the first spec seen for an id builds the
     * model.
     */
    private final Map<String, DharmaBodySetArmorModel> setDecorationModels = new HashMap<>();
    private final Map<String, ResourceLocation> armorLocations = new HashMap<>();
    /**
     * Insertion-ordered and duplicate-free, so endBatch flushes each render type once, in
     * first-use order.
     */
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();
    /**
     * The trim atlas is looked up once when the renderer is built, so the Minecraft instance and
     * its model manager must already exist then.
     */
    private final TextureAtlas trimAtlas = Minecraft.m_91087_()
            .m_91304_().m_119428_(Sheets.f_265912_);

    DharmaBodyArmorRenderer() {
    }

    /** Renders the worn armor layers over the posed body model. */
    void render(
            PoseStack poseStack,
            MultiBufferSource buffers,
            LivingEntity wearer,
            DharmaBodyModel bodyModel,
            Vec3 ownerPosition,
            Vec3 cameraPosition,
            float yaw,
            DharmaBodyAnimationTimeline.PoseFrame poseFrame,
            float presentationScale,
            int detailLevel,
            float appearanceAlpha
    ) {
        // Detail level 2 or higher draws no armor; level 1 draws armor without trims, and level 0
        // adds trims.
        if (detailLevel >= 2) {
            return;
        }
        // The three alphas multiply, for example pose alpha 1.0 and appearance alpha 0.5 give 1.0
        // * 0.5 * 0.9 = 0.45.
        float armorAlpha = poseFrame.alpha() * appearanceAlpha * ARMOR_ALPHA_SCALE;
        if (armorAlpha <= 0.002F) {
            return;
        }
        // The body transform is started lazily, so an entity wearing no qualifying armor pushes
        // nothing; the one pop after the loop closes it.
        boolean transformed = false;
        for (EquipmentSlot slot : SLOT_ORDER) {
            ItemStack stack = wearer.m_6844_(slot);
            // Skips empty slots, non-armor items and armor whose own slot differs from the slot it
            // is worn in.
            if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) {
                continue;
            }
            if (!transformed) {
                DharmaBodyVisualRenderer.beginBodyTransform(
                        poseStack, ownerPosition, cameraPosition, yaw, presentationScale, 1.0F);
                transformed = true;
            }

            ArmorProfile profile = profile(stack, slot);
            DharmaBodyArmorModel split = splitModels.computeIfAbsent(
                    profile,
                    key -> DharmaBodyArmorModel.create(
                            key.textureWidth,
                            key.textureHeight,
                            key.deformation
                    )
            );
            // Meshes are shared across slots and wearers, so each use must copy the current body
            // pose before drawing.
            split.copyPoseFrom(bodyModel);
            // Only the parts the piece covers are enabled, so a shared mesh does not draw, say, a
            // helmet shell for a boot.
            BaseParts baseParts = baseParts(stack, slot);
            split.prepareForParts(
                    baseParts.head,
                    baseParts.hat,
                    baseParts.body,
                    baseParts.leftArm,
                    baseParts.rightArm,
                    baseParts.leftLeg,
                    baseParts.rightLeg
            );
            // Leggings use the inner layer, which selects layer_2 textures and the inner trim
            // sprite.
            boolean inner = slot == EquipmentSlot.LEGS;

            // Dyeable armor draws its base layer tinted only by the dye color, without the cyan
            // tint. For example 0xA06540 splits into 160, 101 and 64, giving red 0.627, green
            // 0.396 and blue 0.251.
            if (armor instanceof DyeableLeatherItem dyeable) {
                int color = dyeable.m_41121_(stack);
                float red = (color >> 16 & 0xFF) / 255.0F;
                float green = (color >> 8 & 0xFF) / 255.0F;
                float blue = (color & 0xFF) / 255.0F;
                renderTextured(
                        split,
                        poseStack,
                        buffers,
                        armorLocation(wearer, stack, armor, slot, inner, null),
                        red,
                        green,
                        blue,
                        armorAlpha
                );
                // The "overlay" type adds an "_overlay" suffix to the texture path, and this layer
                // gets the standard armor tint.
                renderTextured(
                        split,
                        poseStack,
                        buffers,
                        armorLocation(wearer, stack, armor, slot, inner, "overlay"),
                        ARMOR_RED,
                        ARMOR_GREEN,
                        ARMOR_BLUE,
                        armorAlpha
                );
            } else {
                renderTextured(
                        split,
                        poseStack,
                        buffers,
                        armorLocation(wearer, stack, armor, slot, inner, null),
                        ARMOR_RED,
                        ARMOR_GREEN,
                        ARMOR_BLUE,
                        armorAlpha
                );
            }
            // Set decorations are drawn at detail levels 0 and 1 for every piece; non-set items
            // return at once.
            renderSetArmorDecorations(poseStack, buffers, wearer, stack, bodyModel, armorAlpha);
            if (detailLevel == 0) {
                // The trim mesh always uses a 64x32 texture layout with the piece's deformation.
                // For plain armor this is the same key as the base profile, so it is the same mesh
                // object; a 128x128 legacy piece gets a separate mesh.
                DharmaBodyArmorModel trimSplit = splitModels.computeIfAbsent(
                        new ArmorProfile(64, 32, profile.deformation),
                        key -> DharmaBodyArmorModel.create(
                                key.textureWidth,
                                key.textureHeight,
                                key.deformation
                        )
                );
                // Posed and limited again because this may be a different mesh from the one drawn
                // above.
                trimSplit.copyPoseFrom(bodyModel);
                trimSplit.prepareForParts(
                        baseParts.head,
                        baseParts.hat,
                        baseParts.body,
                        baseParts.leftArm,
                        baseParts.rightArm,
                        baseParts.leftLeg,
                        baseParts.rightLeg
                );
                renderTrim(
                        trimSplit,
                        poseStack,
                        buffers,
                        wearer,
                        stack,
                        armor,
                        inner,
                        armorAlpha
                );
            }
        }
        if (transformed) {
            poseStack.m_85849_();
        }
    }

    /**
     * render() only queues vertices; this flushes every type used since the last call and empties
     * the set.
     */
    void endBatch(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : usedTypes) {
            buffers.m_109912_(type);
        }
        usedTypes.clear();
    }

    /**
     * Records the render type for endBatch, then draws the whole mesh with the given tint and
     * alpha.
     */
    private void renderTextured(
            Model mesh,
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        RenderType type = RenderType.m_110473_(texture);
        usedTypes.add(type);
        mesh.m_7695_(
                poseStack,
                buffers.m_6299_(type),
                15728880,
                OverlayTexture.f_118083_,
                red,
                green,
                blue,
                alpha
        );
    }

    private void renderTrim(
            DharmaBodyArmorModel mesh,
            PoseStack poseStack,
            MultiBufferSource buffers,
            LivingEntity wearer,
            ItemStack stack,
            ArmorItem armor,
            boolean inner,
            float alpha
    ) {
        // The trim is read from the stack using the level's registry access; a stack with no trim
        // draws nothing.
        Optional<ArmorTrim> trim = ArmorTrim.m_266285_(
                wearer.m_9236_().m_9598_(),
                stack
        );
        if (trim.isEmpty()) {
            return;
        }
        // Inner pieces take the trim's inner texture, all others the outer one, both chosen by the
        // armor material.
        ResourceLocation spriteId = inner
                ? trim.get().m_267774_(armor.m_40401_())
                : trim.get().m_267606_(armor.m_40401_());
        // The sprite wraps the buffer so the mesh's UVs are mapped into that sprite's region of
        // the shared trim atlas, letting all trims use one render type.
        TextureAtlasSprite sprite = trimAtlas.m_118316_(spriteId);
        RenderType type = RenderType.m_110473_(Sheets.f_265912_);
        usedTypes.add(type);
        // Trims are drawn untinted at 86% of the armor alpha, for example 0.45 * 0.86 = 0.387.
        mesh.m_7695_(
                poseStack,
                sprite.m_118381_(buffers.m_6299_(type)),
                15728880,
                OverlayTexture.f_118083_,
                1.0F,
                1.0F,
                1.0F,
                alpha * 0.86F
        );
    }

    private void renderSetArmorDecorations(
            PoseStack poseStack,
            MultiBufferSource buffers,
            LivingEntity wearer,
            ItemStack stack,
            DharmaBodyModel bodyModel,
            float alpha
    ) {
        if (!(stack.m_41720_() instanceof SetArmorItem setArmorItem)) {
            return;
        }
        if (alpha <= 0.002F) {
            return;
        }
        SetArmorVisualSpec visual = setArmorItem.visualSpec();
        // The decoration model is posed like the body and drawn with the same tint as the armor.
        DharmaBodySetArmorModel model = setDecorationModels.computeIfAbsent(
                visual.id(),
                ignored -> DharmaBodySetArmorModel.create(visual)
        );
        model.copyPoseFrom(bodyModel);
        // A heart-demon-trial cultivator gets the filtered texture instead of the set's own.
        ResourceLocation texture = heartDemonTexture(
                wearer,
                visual.texture()
        );
        renderTextured(
                model,
                poseStack,
                buffers,
                texture,
                ARMOR_RED,
                ARMOR_GREEN,
                ARMOR_BLUE,
                alpha
        );
    }

    /**
     * Set armor takes its texture size and base deformation from its visual spec. Legacy set armor
     * uses 128x128 and plain armor 64x32, both with deformation 0.5 for leggings and 1.0 for other
     * slots.
     */
    private ArmorProfile profile(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41720_() instanceof SetArmorItem setArmorItem) {
            SetArmorVisualSpec visual = setArmorItem.visualSpec();
            return new ArmorProfile(
                    visual.atlasWidth(),
                    visual.atlasHeight(),
                    visual.baseDeformation()
            );
        }
        if (stack.m_41720_() instanceof LegacySetArmorItem) {
            return new ArmorProfile(128, 128, slot == EquipmentSlot.LEGS ? 0.5F : 1.0F);
        }
        return new ArmorProfile(64, 32, slot == EquipmentSlot.LEGS ? 0.5F : 1.0F);
    }

    /**
     * Set armor asks its visual spec about each part by name; other armor uses fixed part choices
     * per slot.
     */
    private BaseParts baseParts(
            ItemStack stack,
            EquipmentSlot slot
    ) {
        if (stack.m_41720_() instanceof SetArmorItem setArmorItem) {
            SetArmorVisualSpec visual = setArmorItem.visualSpec();
            return new BaseParts(
                    visual.rendersBasePart("head"),
                    visual.rendersBasePart("hat"),
                    visual.rendersBasePart("body"),
                    visual.rendersBasePart("left_arm"),
                    visual.rendersBasePart("right_arm"),
                    visual.rendersBasePart("left_leg"),
                    visual.rendersBasePart("right_leg")
            );
        }
        return switch (slot) {
            case HEAD -> new BaseParts(true, true, false, false, false, false, false);
            case CHEST -> new BaseParts(false, false, true, true, true, false, false);
            case LEGS -> new BaseParts(false, false, true, false, false, true, true);
            case FEET -> new BaseParts(false, false, false, false, false, true, true);
            // Any other slot enables no parts.
            default -> new BaseParts(false, false, false, false, false, false, false);
        };
    }

    /**
     * For example material "iron" with inner false and no type gives
     * "minecraft:textures/models/armor/iron_layer_1.png", while "mymod:jade" with inner true and
     * type "overlay" gives "mymod:textures/models/armor/jade_layer_2_overlay.png".
     */
    private ResourceLocation armorLocation(
            LivingEntity wearer,
            ItemStack stack,
            ArmorItem armor,
            EquipmentSlot slot,
            boolean inner,
            String type
    ) {
        // Split an optional namespace off the material name to build the
        // <namespace>:textures/models/armor/... default texture path.
        String material = armor.m_40401_().m_6082_();
        String namespace = "minecraft";
        int namespaceEnd = material.indexOf(':');
        if (namespaceEnd >= 0) {
            namespace = material.substring(0, namespaceEnd);
            material = material.substring(namespaceEnd + 1);
        }
        String defaultTexture = String.format(
                Locale.ROOT,
                "%s:textures/models/armor/%s_layer_%d%s.png",
                namespace,
                material,
                inner ? 2 : 1,
                type == null ? "" : "_" + type
        );
        // Forge's hook may replace the default path with an item-specific one; the returned string
        // is what gets parsed.
        String resolved = ForgeHooksClient.getArmorTexture(
                wearer,
                stack,
                defaultTexture,
                slot,
                type
        );
        // Parsed texture locations are cached by their resolved path.
        ResourceLocation location = armorLocations.get(resolved);
        if (location == null) {
            // A null parse result means the resolved path is not a valid resource location, so it
            // is thrown instead of cached.
            location = ResourceLocation.m_135820_(resolved);
            if (location == null) {
                throw new IllegalArgumentException("invalid armor texture: " + resolved);
            }
            armorLocations.put(resolved, location);
        }
        // The cache holds the unfiltered location; the heart demon filter is applied on every
        // call.
        return heartDemonTexture(wearer, location);
    }

    /**
     * Only a wandering cultivator in a heart demon trial gets the filtered texture; any other
     * wearer keeps the source texture.
     */
    private static ResourceLocation heartDemonTexture(
            LivingEntity wearer,
            ResourceLocation source
    ) {
        return wearer instanceof WanderingCultivatorEntity cultivator
                && cultivator.isHeartDemonTrial()
                ? HeartDemonVisualResolver.filteredTexture(source) : source;
    }

    /**
     * Cache key for split meshes: texture width, texture height and deformation.
     */
    private record ArmorProfile(int textureWidth, int textureHeight, float deformation) {
    }

    /**
     * Flags for which base model parts an armor mesh draws.
     */
    private record BaseParts(
            boolean head,
            boolean hat,
            boolean body,
            boolean leftArm,
            boolean rightArm,
            boolean leftLeg,
            boolean rightLeg
    ) {
    }
}
