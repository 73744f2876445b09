package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Emits ambient particles around tiered-pill ItemEntities. 1-in-15 chance per
 * tick per item, spawned at a tier-specific ambient particle colour.
 *
 * <p>Tier → particle mapping uses the already-registered ambient particle set:</p>
 * <ul>
 *   <li>LOW → {@link ModParticles#AMBIENT_QI}</li>
 *   <li>MID → {@link ModParticles#AMBIENT_QI_EARTH}</li>
 *   <li>HIGH → {@link ModParticles#AMBIENT_QI_ICE}</li>
 *   <li>SUPREME → {@link ModParticles#AMBIENT_QI_LIGHTNING}</li>
 *   <li>IMMORTAL → {@link ModParticles#AMBIENT_QI_FIRE}</li>
 * </ul>
 */
@Mod.EventBusSubscriber(
        modid = "teldavo_cultivation",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class PillItemEntityGlowHandler {

    /**
     * Shared generator used from the client tick only.
     */
    private static final Random RNG = new Random();

    private PillItemEntityGlowHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires for both START and END, so handling END alone runs this once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // No client level exists outside a world, e.g. on the title screen.
        if (mc.f_91073_ == null) return;

        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof ItemEntity ie)) continue;
            ItemStack stack = ie.m_32055_();
            if (!(stack.m_41720_() instanceof TieredPill pill)) continue;
            // 1-in-15 chance per tick → average ~1 spawn per 0.75s at 20 TPS
            if (RNG.nextInt(15) != 0) continue;
            ParticleOptions particle = particleForTier(pill.tier());
            // Offsets fall in [-0.3, 0.3) horizontally and [0.1, 0.4) above the item's position.
            double dx = (RNG.nextDouble() - 0.5) * 0.6;
            double dy = 0.1 + RNG.nextDouble() * 0.3;
            double dz = (RNG.nextDouble() - 0.5) * 0.6;
            // Only a small upward velocity is given, so particles drift straight up.
            mc.f_91073_.m_7106_(particle,
                    ie.m_20185_() + dx, ie.m_20186_() + dy, ie.m_20189_() + dz,
                    0.0, 0.02, 0.0);
        }
    }

    /**
     * The switch has no default, so a new PillTier constant must be added here before this
     * compiles.
     */
    private static ParticleOptions particleForTier(PillTier tier) {
        return switch (tier) {
            case LOW -> ModParticles.AMBIENT_QI.get();
            case MID -> ModParticles.AMBIENT_QI_EARTH.get();
            case HIGH -> ModParticles.AMBIENT_QI_ICE.get();
            case SUPREME -> ModParticles.AMBIENT_QI_LIGHTNING.get();
            case IMMORTAL -> ModParticles.AMBIENT_QI_FIRE.get();
        };
    }
}
