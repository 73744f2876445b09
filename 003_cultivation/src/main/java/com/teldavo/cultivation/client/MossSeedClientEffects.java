/*
 * Keeps one sprout position per entity id, reported through recordSprout and stamped with the
 * level's m_46467_() value. On every END client tick it draws particles at each entry that is
 * still fresh. An entry is dropped once more than 2 ticks pass without a new report, so the effect
 * lasts only while reports keep arriving. The map is cleared when there is no level or on logout.
 */
package com.teldavo.cultivation.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * 苔种气根的客户端粒子：按实体记录最近一次上报的位置，在该处绘制绿色呼吸粒子与生机粒子；
 * 超过 2t 未刷新的记录即被移除。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MossSeedClientEffects {

    private MossSeedClientEffects() {
    }

    /**
     * Pale green dust of size 0.55, used for the two orbiting motes.
     */
    private static final DustParticleOptions BUD_DUST =
            new DustParticleOptions(new Vector3f(0.55F, 0.86F, 0.52F), 0.55F);

    private record Record(Vec3 position, long recordedAt) {
    }

    /**
     * Keyed by entity id; a new report for the same id replaces the old one, so each entity has at
     * most one sprout.
     */
    private static final Map<Integer, Record> SPROUTS = new HashMap<>();

    public static void recordSprout(int entityId, Vec3 sprout) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Reports are ignored without a level, since there would be no stamp to record.
        if (level == null || sprout == null) return;
        SPROUTS.put(entityId, new Record(sprout, level.m_46467_()));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            SPROUTS.clear();
            return;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<Integer, Record>> it = SPROUTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Record> entry = it.next();
            Record record = entry.getValue();
            // Expiry example: an entry recorded at 100 is drawn at 101 and 102 and removed at 103.
            if (now - record.recordedAt() > 2L) {
                it.remove();
                continue;
            }
            Vec3 p = record.position();
            // 绿呼吸：两颗尘粒以 12t 为周期绕点旋转，每 3t 再升起一颗生机粒子。
            double phase = (now % 12L) / 12.0 * (Math.PI * 2.0);
            for (int i = 0; i < 2; i++) {
                // The second mote sits π away, on the opposite side of the 0.15-radius circle.
                double a = phase + i * Math.PI;
                level.m_7106_(BUD_DUST, p.f_82479_ + Math.cos(a) * 0.15, p.f_82480_ + 0.12,
                        p.f_82481_ + Math.sin(a) * 0.15, 0.0D, 0.01D, 0.0D);
            }
            // Fires on ticks divisible by 3, whatever tick the entry was recorded on.
            if ((now % 3L) == 0L) {
                level.m_7106_(ParticleTypes.f_123748_, p.f_82479_, p.f_82480_ + 0.15, p.f_82481_, 0.0D, 0.02D, 0.0D);
            }
        }
    }

    /** 登出时清空缓冲。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SPROUTS.clear();
    }
}
