package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** The mod's particle types: all plain particles with no settings. */
public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, TeldavoCultivationMod.MODID);

    public static final RegistryObject<SimpleParticleType> AMBIENT_QI = PARTICLE_TYPES.register("ambient_qi", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_EARTH = PARTICLE_TYPES.register("ambient_qi_earth", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_FIRE = PARTICLE_TYPES.register("ambient_qi_fire", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_ICE = PARTICLE_TYPES.register("ambient_qi_ice", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_LIGHTNING = PARTICLE_TYPES.register("ambient_qi_lightning", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_LOTUS = PARTICLE_TYPES.register("ambient_qi_lotus", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_METAL = PARTICLE_TYPES.register("ambient_qi_metal", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_WATER = PARTICLE_TYPES.register("ambient_qi_water", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> AMBIENT_QI_WOOD = PARTICLE_TYPES.register("ambient_qi_wood", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BLEEDING_DROP = PARTICLE_TYPES.register("bleeding_drop", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> BREAKTHROUGH = PARTICLE_TYPES.register("breakthrough", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> QI_ABSORB = PARTICLE_TYPES.register("qi_absorb", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SMALL_HEART = PARTICLE_TYPES.register("small_heart", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> WAVE_FOAM_FLECK = PARTICLE_TYPES.register("wave_foam_fleck", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> WAVE_MIST = PARTICLE_TYPES.register("wave_mist", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> YIN_QI = PARTICLE_TYPES.register("yin_qi", () -> new SimpleParticleType(false));

    private ModParticles() {
    }

    public static void register(IEventBus modBus) {
        PARTICLE_TYPES.register(modBus);
    }
}
