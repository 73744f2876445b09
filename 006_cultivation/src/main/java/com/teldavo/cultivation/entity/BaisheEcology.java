/*
 * Decides where BaisheEntity and the Bai Suzhen NPC may appear. A spawn placement predicate keeps
 * BaisheEntity to two dimensions and out of volcanic areas. spawnWhiteLady builds and adds one Bai
 * Suzhen in LingjieContent.WORLD when none is nearby. A Forge FinalizeSpawn listener cancels
 * environmental Bai Suzhen spawns in every other dimension.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.npc.BaiSuzhenEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;
import com.teldavo.cultivation.worldgen.lingjie.LingjieVolcanicRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BaisheEcology {
    public static final int WHITE_LADY_CHANCE = 100;

    private BaisheEcology() {}

    public static boolean naturalWorld(Level level) {
        return level.m_46472_().equals(Level.f_46428_)
                || level.m_46472_().equals(LingjieContent.WORLD);
    }

    /**
     * Checks in order: dimension, then volcanic exclusion, then the Animal spawn rule, so the
     * Animal rule only runs for allowed positions.
     */
    public static boolean placement(EntityType<BaisheEntity> type, ServerLevelAccessor level,
                                    MobSpawnType reason, BlockPos position, RandomSource random) {
        return naturalWorld(level.m_6018_()) && !LingjieVolcanicRules.contains(level, position)
                && Animal.m_218104_(type, level, reason, position, random);
    }

    /**
     * Each refusal returns null: wrong dimension, a failed halo-residency check at 8, a volcanic
     * position, any BaiSuzhenEntity within the block box grown by 128, a null entity, failed
     * placement checks or a rejected add. The LingjieNativeV1 tag is set before the add, so a
     * returned NPC carries it.
     */
    public static BaiSuzhenEntity spawnWhiteLady(ServerLevel level, BlockPos position) {
        if (!level.m_46472_().equals(LingjieContent.WORLD)
                || !ChunkResidency.isHaloResident(level, position, 8)
                || LingjieVolcanicRules.contains(level, position)) return null;
        if (!level.m_45976_(BaiSuzhenEntity.class,
                new AABB(position).m_82400_(128.0)).isEmpty()) return null;
        BaiSuzhenEntity npc = ModEntities.BAI_SUZHEN.get().m_20615_(level);
        if (npc == null) return null;
        // Centres the NPC on the block, with a random yaw below 360 degrees and zero pitch.
        npc.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        npc.m_6518_(level, level.m_6436_(position), MobSpawnType.NATURAL,
                null, null);
        npc.getPersistentData().m_128379_("LingjieNativeV1", true);
        if (!level.m_45786_(npc) || level.m_46855_(npc.m_20191_())) return null;
        return level.m_7967_(npc) ? npc : null;
    }

    /**
     * Only BaiSuzhenEntity spawns of a type LingjieVolcanicRules.environmental accepts are
     * checked, and those outside LingjieContent.WORLD are cancelled.
     */
    @SubscribeEvent
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof BaiSuzhenEntity)
                || !LingjieVolcanicRules.environmental(event.getSpawnType())) return;
        if (!event.getLevel().m_6018_().m_46472_().equals(LingjieContent.WORLD))
            event.setSpawnCancelled(true);
    }
}
