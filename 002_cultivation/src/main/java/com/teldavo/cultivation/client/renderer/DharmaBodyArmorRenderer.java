/*
 * Draws a wearer's equipped armor over a DharmaBodyModel pose, one slot at a time in SLOT_ORDER.
 * render first checks the level of detail and alpha, then applies the body transform once, for the
 * first piece that qualifies. For each piece it reuses a cached DharmaBodyArmorModel keyed by
 * texture size and deformation, copies the body pose into it and enables the parts the piece
 * covers. It then draws the texture, any dye overlay, set decorations and, at the finest detail,
 * trim. Every render type drawn is recorded in usedTypes, so endBatch must follow render to flush
 * those types and clear the record.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

final class DharmaBodyArmorRenderer {
    /**
     * Order in which slots are drawn; HEAD comes last.
     */
    private static final EquipmentSlot[] SLOT_ORDER = {
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.HEAD
    };
    /**
     * Multiplies the frame alpha for every armor layer.
     */
    private static final float ARMOR_ALPHA_SCALE = 0.90F;
    /**
     * Tint used for undyed base textures, the dye overlay pass and set decorations; trim is drawn
     * white.
     */
    private static final float ARMOR_RED = 0.82F;
    private static final float ARMOR_GREEN = 0.97F;
    private static final float ARMOR_BLUE = 0.94F;
    /**
     * Keyed by ArmorProfile value equality, so pieces sharing a texture size and deformation share
     * one model; pose and parts are reset before every draw.
     */
    private final Map<ArmorProfile, DharmaBodyArmorModel> splitModels = new HashMap<>();
    /**
     * One decoration model per spec id, built from the spec on first use.
     */
    private final Map<String, DharmaBodySetArmorModel> setDecorationModels = new HashMap<>();
    /**
     * Parsed texture locations, keyed by the final path string the Forge hook returns.
     */
    private final Map<String, ResourceLocation> armorLocations = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so endBatch flushes each type once, in first-use
     * order.
     */
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();
    private final TextureAtlas trimAtlas;

    DharmaBodyArmorRenderer() {
        // The trim atlas is resolved once, from the same Sheets constant that render type lookups
        // use for trim.
        this.trimAtlas = Minecraft.m_91087_().m_91304_().m_119428_(Sheets.f_265912_);
    }

    void render(PoseStack pose, MultiBufferSource buffers, LivingEntity wearer,
                DharmaBodyModel bodyModel, Vec3 bodyPosition, Vec3 cameraPosition, float bodyYaw,
                DharmaBodyAnimationTimeline.PoseFrame frame,
                float visualScale, int lod, float alphaScale) {
        // Level of detail 2 or higher draws no armor at all.
        if (lod >= 2) {
            return;
        }
        // For example, frame alpha 1.0 and alphaScale 0.5 give 0.45; a result at or below 0.002
        // draws nothing.
        float alpha = frame.alpha() * alphaScale * ARMOR_ALPHA_SCALE;
        if (alpha <= 0.002F) {
            return;
        }
        // Records whether beginBodyTransform ran, so the closing pose call is made only then and
        // stays paired with it; a wearer with no qualifying armor leaves the pose untouched.
        boolean transformed = false;

        for (EquipmentSlot slot : SLOT_ORDER) {
            ItemStack stack = wearer.m_6844_(slot);
            // Skips empty or non-armor stacks, and armor whose own slot differs from the slot it
            // occupies.
            if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) {
                continue;
            }
            if (!transformed) {
                DharmaBodyVisualRenderer.beginBodyTransform(
                        pose, bodyPosition, cameraPosition, bodyYaw, visualScale, 1.0F);
                transformed = true;
            }
            ArmorProfile profile = profile(stack, slot);
            DharmaBodyArmorModel armorModel = splitModels.computeIfAbsent(profile,
                    key -> DharmaBodyArmorModel.create(key.textureWidth, key.textureHeight,
                            key.deformation));
            // The pose is copied and the parts reselected on every draw, because the model may be
            // shared with other slots.
            armorModel.copyPoseFrom(bodyModel);
            BaseParts baseParts = baseParts(stack, slot);
            armorModel.prepareForParts(
                    baseParts.head, baseParts.hat, baseParts.body,
                    baseParts.leftArm, baseParts.rightArm,
                    baseParts.leftLeg, baseParts.rightLeg);

            // Leggings use the layer_2 texture; every other slot uses layer_1.
            boolean inner = slot == EquipmentSlot.LEGS;
            if (armor instanceof DyeableLeatherItem dyeable) {
                // The dye color is unpacked byte by byte; for example, 0xA06540 gives 160/255 ≈
                // 0.63, 101/255 ≈ 0.40 and 64/255 ≈ 0.25. A second pass then draws the "overlay"
                // texture with the standard tint.
                int color = dyeable.m_41121_(stack);
                renderTextured(armorModel, pose, buffers,
                        armorLocation(wearer, stack, armor, slot, inner, null),
                        ((color >> 16) & 0xFF) / 255.0F,
                        ((color >> 8) & 0xFF) / 255.0F,
                        (color & 0xFF) / 255.0F,
                        alpha);
                renderTextured(armorModel, pose, buffers,
                        armorLocation(wearer, stack, armor, slot, inner, "overlay"),
                        ARMOR_RED, ARMOR_GREEN, ARMOR_BLUE, alpha);
            } else {
                renderTextured(armorModel, pose, buffers,
                        armorLocation(wearer, stack, armor, slot, inner, null),
                        ARMOR_RED, ARMOR_GREEN, ARMOR_BLUE, alpha);
            }
            // Decorations are drawn after each piece's base texture; the call returns early for
            // anything that is not a SetArmorItem.
            renderSetArmorDecorations(pose, buffers, wearer, stack, bodyModel, alpha);

            if (lod == 0) {
                // Trim always uses a 64x32 model with the piece's deformation. For ordinary armor
                // this key equals the base profile, so the same cached instance is reused.
                DharmaBodyArmorModel warpedArmorModel = splitModels.computeIfAbsent(
                        new ArmorProfile(64, 32, profile.deformation),
                        key -> DharmaBodyArmorModel.create(key.textureWidth, key.textureHeight,
                                key.deformation));
                warpedArmorModel.copyPoseFrom(bodyModel);
                warpedArmorModel.prepareForParts(
                        baseParts.head, baseParts.hat, baseParts.body,
                        baseParts.leftArm, baseParts.rightArm,
                        baseParts.leftLeg, baseParts.rightLeg);
                renderTrim(warpedArmorModel, pose, buffers, wearer, stack, armor, inner, alpha);
            }
        }
        if (transformed) {
            pose.m_85849_();
        }
    }

    /**
     * Flushes every render type used since the last call, then empties the record. The parameter
     * must be a BufferSource rather than a plain MultiBufferSource.
     */
    void endBatch(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : usedTypes) {
            buffers.m_109912_(type);
        }
        usedTypes.clear();
    }

    private void renderTextured(Model model, PoseStack pose, MultiBufferSource buffers,
                                ResourceLocation texture, float red, float green, float blue, float alpha) {
        // The type is recorded so endBatch can flush it; light is fixed at 0xF000F0 and the
        // overlay at its default.
        RenderType type = RenderType.m_234338_(texture);
        usedTypes.add(type);
        model.m_7695_(pose, buffers.m_6299_(type), 0xF000F0, OverlayTexture.f_118083_,
                red, green, blue, alpha);
    }

    private void renderTrim(DharmaBodyArmorModel model, PoseStack pose, MultiBufferSource buffers,
                            LivingEntity wearer, ItemStack stack, ArmorItem armor, boolean inner,
                            float alpha) {
        // Nothing is drawn when the stack has no trim. The inner flag chooses between the two
        // sprite ids the trim provides for the armor material.
        ArmorTrim.m_266285_(wearer.m_9236_().m_9598_(), stack).ifPresent(trim -> {
            ResourceLocation spriteId = inner
                    ? trim.m_267774_(armor.m_40401_())
                    : trim.m_267606_(armor.m_40401_());
            TextureAtlasSprite sprite = trimAtlas.m_118316_(spriteId);
            RenderType type = RenderType.m_234338_(Sheets.f_265912_);
            usedTypes.add(type);
            VertexConsumer consumer = sprite.m_118381_(buffers.m_6299_(type));
            // Trim is drawn untinted, at 0.86 times the armor alpha.
            model.m_7695_(pose, consumer, 0xF000F0, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, alpha * 0.86F);
        });
    }

    private void renderSetArmorDecorations(PoseStack pose, MultiBufferSource buffers,
                                           LivingEntity wearer, ItemStack stack,
                                           DharmaBodyModel bodyModel, float alpha) {
        if (!(stack.m_41720_() instanceof SetArmorItem setArmor)) {
            return;
        }
        if (alpha <= 0.002F) {
            return;
        }
        SetArmorVisualSpec spec = setArmor.visualSpec();
        // Cached by spec id, so a later spec with the same id reuses the model built from the
        // first one.
        DharmaBodySetArmorModel model = setDecorationModels.computeIfAbsent(spec.id(),
                ignored -> DharmaBodySetArmorModel.create(spec));
        model.copyPoseFrom(bodyModel);
        // The decoration texture passes through the same heart-demon filter as the armor textures.
        renderTextured(model, pose, buffers, heartDemonTexture(wearer, spec.texture()),
                ARMOR_RED, ARMOR_GREEN, ARMOR_BLUE, alpha);
    }

    /**
     * Set armor takes its texture size and deformation from its spec. Legacy set armor uses
     * 128x128 and other armor 64x32; for both, leggings get deformation 0.5 and other slots 1.0.
     */
    private ArmorProfile profile(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41720_() instanceof SetArmorItem setArmor) {
            SetArmorVisualSpec spec = setArmor.visualSpec();
            return new ArmorProfile(spec.atlasWidth(), spec.atlasHeight(), spec.baseDeformation());
        }
        if (stack.m_41720_() instanceof LegacySetArmorItem) {
            return new ArmorProfile(128, 128, slot == EquipmentSlot.LEGS ? 0.5F : 1.0F);
        }
        return new ArmorProfile(64, 32, slot == EquipmentSlot.LEGS ? 0.5F : 1.0F);
    }

    /**
     * Set armor asks its spec about each body part by name, while other armor follows the slot
     * table below.
     */
    private BaseParts baseParts(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41720_() instanceof SetArmorItem setArmor) {
            SetArmorVisualSpec spec = setArmor.visualSpec();
            return new BaseParts(
                    spec.rendersBasePart("head"),
                    spec.rendersBasePart("hat"),
                    spec.rendersBasePart("body"),
                    spec.rendersBasePart("left_arm"),
                    spec.rendersBasePart("right_arm"),
                    spec.rendersBasePart("left_leg"),
                    spec.rendersBasePart("right_leg"));
        }
        // HEAD shows head and hat, CHEST shows body and both arms, LEGS shows body and both legs,
        // FEET shows both legs, and any other slot shows nothing.
        return switch (slot) {
            case HEAD -> new BaseParts(true, true, false, false, false, false, false);
            case CHEST -> new BaseParts(false, false, true, true, true, false, false);
            case LEGS -> new BaseParts(false, false, true, false, false, true, true);
            case FEET -> new BaseParts(false, false, false, false, false, true, true);
            default -> new BaseParts(false, false, false, false, false, false, false);
        };
    }

    private ResourceLocation armorLocation(LivingEntity wearer, ItemStack stack, ArmorItem armor,
                                           EquipmentSlot slot, boolean inner, String type) {
        String materialName = armor.m_40401_().m_6082_();
        String domain = "minecraft";
        // A material name carrying a namespace is split at its first colon; without one, the
        // minecraft namespace is used.
        int separator = materialName.indexOf(':');
        if (separator >= 0) {
            domain = materialName.substring(0, separator);
            materialName = materialName.substring(separator + 1);
        }
        // For example, material "example:jade" on the outer layer with type "overlay" gives
        // "example:textures/models/armor/jade_layer_1_overlay.png"; a null type adds no suffix.
        String fallback = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d%s.png",
                domain, materialName, inner ? 2 : 1, type == null ? "" : "_" + type);
        // Forge may replace the default path, so the cache is keyed by whatever path comes back.
        String path = ForgeHooksClient.getArmorTexture(wearer, stack, fallback, slot, type);
        ResourceLocation location = armorLocations.get(path);
        if (location == null) {
            location = ResourceLocation.m_135820_(path);
            // A path that fails to parse throws IllegalArgumentException and nothing is cached.
            if (location == null) {
                throw new IllegalArgumentException("invalid armor texture: " + path);
            }
            armorLocations.put(path, location);
        }
        // The cache holds unfiltered locations; the heart-demon filter is applied afresh on every
        // call.
        return heartDemonTexture(wearer, location);
    }

    /**
     * Swaps in a filtered texture only for a WanderingCultivatorEntity in its heart-demon trial;
     * every other wearer gets the source unchanged.
     */
    private static ResourceLocation heartDemonTexture(LivingEntity wearer, ResourceLocation source) {
        return wearer instanceof WanderingCultivatorEntity cultivator && cultivator.isHeartDemonTrial()
                ? HeartDemonVisualResolver.filteredTexture(source)
                : source;
    }

    /**
     * Used as a map key, so record equality compares all three components, including the float
     * deformation.
     */
    private record ArmorProfile(int textureWidth, int textureHeight, float deformation) {
    }

    /**
     * Flags in the same order prepareForParts takes them.
     */
    private record BaseParts(boolean head, boolean hat, boolean body,
                             boolean leftArm, boolean rightArm,
                             boolean leftLeg, boolean rightLeg) {
    }
}
