package com.teldavo.cultivation.client.model.feature;

import com.teldavo.cultivation.client.model.HuangshulangLayer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 现实兽形态: the 黄鼠狼 feature — the two ears of {@link HuangshulangLayer}'s head on the
 * player's head, and its first tail segment, scaled down, on the player's body.
 */
public final class HuangshulangFeatureModel implements BloodlineFeatureModel {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "huangshulang_features"), "main");

    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart tail;

    public static LayerDefinition createBodyLayer() {
        // Reuses the full 黄鼠狼 definition; the constructor keeps only the ears and first tail
        // segment, so those bone names must stay.
        return HuangshulangLayer.create();
    }

    public HuangshulangFeatureModel(ModelPart baked) {
        // The path root/body/chest/neck/head and the ear and tail names must match
        // HuangshulangLayer's definition.
        ModelPart root = baked.m_171324_("root");
        ModelPart chest = root.m_171324_("body");
        ModelPart animalHead = chest.m_171324_("chest").m_171324_("neck").m_171324_("head");
        ModelPart left = animalHead.m_171324_("ear_l");
        ModelPart right = animalHead.m_171324_("ear_r");
        // Move the ears onto the player's head.
        left.m_104227_(3.6f, -8.2f, 0.4f);
        right.m_104227_(-3.6f, -8.2f, 0.4f);
        // The ears move into a new cubeless group, so their pose is taken relative to the player's
        // head instead of the animal's.
        this.head = new ModelPart(List.of(), Map.of("ear_l", left, "ear_r", right));
        // Hang the tail from the player's lower back, tilted and scaled down.
        this.tail = chest.m_171324_("tail_1");
        this.tail.m_104227_(0f, 10f, 2.1f);
        this.tail.f_104203_ = -0.55f;
        // Scale 0.65 on all three axes keeps the tail's proportions.
        this.tail.f_233553_ = 0.65f;
        this.tail.f_233554_ = 0.65f;
        this.tail.f_233555_ = 0.65f;
        this.body = new ModelPart(List.of(), Map.of("tail", tail));
    }

    @Override
    public ModelPart headParts() {
        return head;
    }

    @Override
    public ModelPart bodyParts() {
        return body;
    }

    @Override
    public ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                "textures/entity/huangshulang.png");
    }

    @Override
    public void setup(LivingEntity entity, float age) {
        // Idle tail sway.
        tail.f_104204_ = (float) Math.sin(age * 0.065f) * 0.17f;
    }
}
