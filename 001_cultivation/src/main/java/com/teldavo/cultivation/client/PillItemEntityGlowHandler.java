/*
 * On the end of each client tick, scans the entities of the loaded world and, for dropped item
 * entities holding a PillItem, now and then spawns one rising particle near them. The particle
 * type depends on the pill's tier. onClientTick does the filtering and random placement, and
 * particleForTier does the tier lookup.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 丹药掉落物漂浮粒子 - 客户端滴答事件
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PillItemEntityGlowHandler {

    private static final Random RNG = new Random();

    private PillItemEntityGlowHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases, so handling only END gives each pill
        // entity at most one roll per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // There is nothing to scan while f_91073_ is null.
        if (mc.f_91073_ == null) return;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!(e instanceof ItemEntity ie)) continue;
            ItemStack stack = ie.m_32055_();
            if (!(stack.m_41720_() instanceof PillItem pill)) continue;
            // 每个 tick 约 1/15 概率出现粒子（降低密度）
            if (RNG.nextInt(15) != 0) continue;
            ParticleOptions particle = particleForTier(pill.tier());
            // x and z are offset within ±0.3 blocks and y is raised 0.1 to 0.4 blocks. For
            // example, nextDouble 0.9 gives dx = (0.9 - 0.5) * 0.6 = 0.24.
            double dx = (RNG.nextDouble() - 0.5) * 0.6;
            double dy = 0.1 + RNG.nextDouble() * 0.3;
            double dz = (RNG.nextDouble() - 0.5) * 0.6;
            // The velocity is (0, 0.02, 0), so each particle drifts straight up.
            mc.f_91073_.m_7106_(particle,
                    ie.m_20185_() + dx, ie.m_20186_() + dy, ie.m_20189_() + dz,
                    0, 0.02, 0);
        }
    }

    private static ParticleOptions particleForTier(PillTier tier) {
        // This switch over PillTier has no default, so adding a tier constant stops compilation
        // until that tier is mapped here.
        return switch (tier) {
            case LOW      -> ModParticles.AMBIENT_QI.get();
            case MID      -> ModParticles.AMBIENT_QI_EARTH.get();
            case HIGH     -> ModParticles.AMBIENT_QI_ICE.get();
            case SUPREME  -> ModParticles.AMBIENT_QI_LIGHTNING.get();
            case IMMORTAL -> ModParticles.AMBIENT_QI_FIRE.get();
        };
    }
}
