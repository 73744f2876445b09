package com.teldavo.cultivation.client.model.jianxian;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client registration for baked Jianxian armor geometry and cached layer instances. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class JianxianArmorClient {
	/**
	 * Only these four slots get a layer definition; id() throws for any other slot, so layer(),
	 * bakeRoot() and armorModel() accept only these.
	 */
	private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
			EquipmentSlot.LEGS, EquipmentSlot.FEET};
	private static final EnumMap<EquipmentSlot, JianxianArmorModel> CACHE =
			new EnumMap<>(EquipmentSlot.class);

	private JianxianArmorClient() {
	}

	/** Returns the location identifier for one armor slot. */
	public static String id(EquipmentSlot slot) {
		return switch (slot) {
			case HEAD -> "jianxian_crown";
			case CHEST -> "jianxian_robe";
			case LEGS -> "jianxian_leggings";
			case FEET -> "jianxian_boots";
			// Hand slots reach this arm, so asking for a layer for them fails fast.
			default -> throw new IllegalArgumentException("Armor slot required");
		};
	}

	/** Returns the Minecraft layer location used by Forge and `EntityModelSet`. */
	public static ModelLayerLocation layer(EquipmentSlot slot) {
		return new ModelLayerLocation(new ResourceLocation("teldavo_cultivation", id(slot)), "main");
	}

	@SubscribeEvent
	public static void register(EntityRenderersEvent.RegisterLayerDefinitions event) {
		for (EquipmentSlot slot : ARMOR_SLOTS) {
			// Each slot registers its own layer location, and each definition is built from that
			// slot.
			event.registerLayerDefinition(layer(slot), () -> JianxianArmorModel.createLayer(slot));
		}
	}

	/** Clears the cached model instances when the model layers are added again. */
	@SubscribeEvent
	public static void reload(EntityRenderersEvent.AddLayers event) {
		// armorModel() must bake each slot again from the current layer definitions; otherwise it
		// would keep roots baked before the layers were added again.
		CACHE.clear();
	}

	/** Bakes one authored layer into the root expected by {@code JianxianArmorModel}. */
	public static ModelPart bakeRoot(EquipmentSlot slot) {
		return Minecraft.m_91087_().m_167973_().m_171103_(layer(slot));
	}

	/**
	 * Selects the mesh for the requested equipment slot, copies the vanilla pose, and animates
	 * the streamers for this frame.
	 */
	public static Model armorModel(LivingEntity entity, EquipmentSlot slot,
			HumanoidModel<?> original) {
		// One model per slot is shared by every entity and frame, so its pose and streamers are
		// overwritten on each call. Use the returned model before the next call for that slot.
		JianxianArmorModel model = CACHE.computeIfAbsent(slot,
				s -> new JianxianArmorModel(bakeRoot(s), s));
		model.copyPoseFrom(original);
		model.animateStreamers(entity, Minecraft.m_91087_().m_91296_());
		return model;
	}
}
