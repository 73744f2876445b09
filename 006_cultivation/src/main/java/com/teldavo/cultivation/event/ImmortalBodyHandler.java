/*
 * Restores qi once per second for living entities whose ImmortalBody is not NONE, and purges
 * immune effects for loose-spirit bodies. The tick listener and the public recoverSecond(entity)
 * both go through the private recoverSecond. That method checks the server side, m_6084_, spirit
 * lock, time stasis and domain blocking, asks the body for an amount based on maxQi, then hands it
 * to the restore method for the entity type. maxQi picks the qi cap by entity type in a fixed
 * order and falls back to 0.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 仙体：每秒按仙体类型为生物恢复真气；body=NONE 时无任何额外行为。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ImmortalBodyHandler {
    private ImmortalBodyHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // The tick-count test comes first so all other work happens once every 20 ticks.
        if (entity.f_19797_ % 20 != 0) return;
        if (!(entity.m_9236_() instanceof ServerLevel)) return;

        ImmortalBody body = ImmortalBody.of(entity);
        if (body == ImmortalBody.NONE) return;

        recoverSecond(entity, body);

        // 散灵仙体每秒清除其免疫的状态效果
        if (body.looseSpirit()) {
            LooseSpiritEffects.purgeImmuneEffects(entity);
        }
    }

    /**
     * 按仙体为给定活体恢复一秒的真气，返回实际恢复量。
     */
    public static long recoverSecond(LivingEntity entity) {
        // A null entity gives 0 instead of failing.
        return entity == null ? 0L : recoverSecond(entity, ImmortalBody.of(entity));
    }

    private static long recoverSecond(LivingEntity entity, ImmortalBody body) {
        // Repeats the server-side and NONE checks so callers of the public entry point get the
        // same guards as the tick path.
        if (!(entity.m_9236_() instanceof ServerLevel) || !entity.m_6084_() || body == ImmortalBody.NONE) return 0L;
        // 被锁灵、时停或领域阻断自然回气时不恢复
        if (SpiritLockHandler.isEntityLocked(entity)
                || TimeStasisHandler.isEntityStopped(entity)
                || SustainedDomainCoordinator.blocksNaturalQiRecovery(entity)) return 0L;

        // A non-positive amount returns 0 before any restore call, so nothing is handed on to the
        // restore methods.
        long amount = body.recoveryFor(maxQi(entity));
        if (amount <= 0) return 0L;
        // 按实体类型走各自的恢复入口
        if (entity instanceof BeastCombatant beast) {
            // restoreQi takes an int, so amounts are capped at Integer.MAX_VALUE before the cast;
            // e.g. 3000000000 becomes 2147483647.
            return beast.restoreQi((int) Math.min(Integer.MAX_VALUE, amount));
        }
        if (entity instanceof BingyongEntity birth) {
            return birth.restoreImmortalForce(amount);
        }
        // Players and every other type not matched above go through EquipmentQiRestorationHelper,
        // and its result is returned as the recovered amount.
        return EquipmentQiRestorationHelper
                .restoreExact(entity, amount);
    }

    /** 按实体类型取真气上限，无则 0。 */
    static long maxQi(LivingEntity entity) {
        // Checks run in order, so a player never reaches the maid lookup and an entity matching
        // several types gets the first cap found.
        if (entity instanceof Player player) {
            // A player without capability data has a cap of 0.
            return CultivationCapability.get(player).map(CultivationData::getMaxQi).orElse(0L);
        }
        MaidCultivationState maid =
                MaidCultivationAccess.find(entity);
        if (maid != null) {
            return maid.data().getMaxQi();
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getMaxQi();
        }
        if (entity instanceof BeastCombatant beast) {
            return beast.getMaxQi();
        }
        if (entity instanceof BingyongEntity soldier) {
            return soldier.maxQi();
        }
        return 0L;
    }
}
