/*
 * Registers the mod's custom sound events, each with a fixed range, through one deferred register.
 * The fixed helper adds each entry, and register attaches the whole set to the mod event bus.
 */
package com.teldavo.cultivation.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 全局自定义音效（范围固定） */
public final class ModSounds {

    /**
     * All sound IDs share the "teldavo_cultivation" namespace, which must match the namespace used
     * inside fixed.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "teldavo_cultivation");

    public static final RegistryObject<SoundEvent> JIANMU_CAST = fixed("jianmu_cast", 64.0F);
    public static final RegistryObject<SoundEvent> JIANMU_GERMINATE = fixed("jianmu_germinate", 80.0F);
    public static final RegistryObject<SoundEvent> JIANMU_GROWTH = fixed("jianmu_growth", 48.0F);
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_LAUNCH = fixed("jianmu_root_launch", 64.0F);
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_TRAVEL = fixed("jianmu_root_travel", 48.0F);
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_ENTITY_HIT = fixed("jianmu_root_entity_hit", 72.0F);
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_BREACH = fixed("jianmu_root_breach", 80.0F);
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_IMPACT_NEAR = fixed("jianmu_root_impact_near", 96.0F);
    /**
     * The far impact uses 192.0F, twice the near impact's 96.0F and the largest range in this
     * list.
     */
    public static final RegistryObject<SoundEvent> JIANMU_ROOT_IMPACT_FAR = fixed("jianmu_root_impact_far", 192.0F);
    public static final RegistryObject<SoundEvent> DHARMA_BODY_MANIFESTATION_CAST = fixed("dharma_body_manifestation_cast", 96.0F);
    public static final RegistryObject<SoundEvent> DHARMA_SWORD_GATHER = fixed("dharma_sword_gather", 48.0F);
    public static final RegistryObject<SoundEvent> DHARMA_SWORD_IMPACT = fixed("dharma_sword_impact", 96.0F);
    public static final RegistryObject<SoundEvent> DHARMA_SWORD_COMPANION = fixed("dharma_sword_companion", 64.0F);

    private ModSounds() {}

    /**
     * Registers one sound whose registry name and location are the same ID. For example,
     * "jianmu_cast" gives teldavo_cultivation:jianmu_cast, so the sound's resource definition must
     * use that name.
     */
    private static RegistryObject<SoundEvent> fixed(final String id, final float range) {
        final ResourceLocation location = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", id);
        // The location is built eagerly, but the SoundEvent is created only when the registry
        // event runs this supplier, with range passed through unchanged.
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262856_(location, range));
    }

    /**
     * Call this once with the mod event bus during setup. Until then none of the RegistryObject
     * fields above can be resolved.
     */
    public static void register(final IEventBus eventBus) {
        SOUND_EVENTS.register(eventBus);
    }
}
