/*
 * Charges players lifespan as world pressure. tick charges YEARS_PER_SECOND every 20 server ticks
 * outside the Overworld, and paidPlayerCast charges YEARS_PER_CAST after a cast that consumed Qi;
 * both paths require eligible, which also asks WorldRealmRules.pressured about the dimension and
 * realm. Both end in spend, which adds the years to the player's WorldCultivationState, moves an
 * exhausted player into soul state and syncs the client. data and realm resolve across several
 * body types, and npcLifespan derives a wandering cultivator's remaining years.
 */
package com.teldavo.cultivation.cultivation.world;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.tower.TowerEnemyRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.qinglong.QinglongGifts;
import com.teldavo.cultivation.tianku.BannerProjections;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WorldRealmPressure
{
    /**
     * Maps each charged body to the server tick of its last periodic charge; weak keys let entries
     * vanish along with the entity.
     */
    private static final Map<LivingEntity, Integer> LAST_SECOND = new WeakHashMap<>();

    private WorldRealmPressure()
    {
    }

    public static CultivationData data(LivingEntity body)
    {
        if (body instanceof Player player)
            return CultivationCapability.get(player).orElse(null);
        if (body instanceof MowuEntity mowu)
            return mowu.data();
        if (body instanceof JiangshiEntity jiangshi)
            return jiangshi.data();
        // Bodies without maid cultivation state yield no data.
        MaidCultivationState maid = MaidCultivationAccess.find(body);
        return maid == null ? null : maid.data();
    }

    public static Realm realm(LivingEntity body)
    {
        if (body instanceof WanderingCultivatorEntity npc)
            return npc.getRealm();
        if (body instanceof BeastCombatant beast)
            return beast.getRealm();
        CultivationData data = data(body);
        return data == null ? Realm.MORTAL : data.getRealm();
    }

    private static boolean eligible(LivingEntity body)
    {
        // Only living, not-removed, server-side players outside spectator and creative mode
        // qualify; every non-player fails the first test, so the second pattern match only ever
        // sees players.
        if (!(body instanceof Player) || body.m_9236_().f_46443_ || !body.m_6084_() || body.m_213877_()
                || body instanceof Player playerState && (playerState.m_5833_() || playerState.m_7500_()))
            return false;
        // Banner projections and tower-marked bodies pay no pressure.
        return !BannerProjections.isProjection(body) && !TowerEnemyRules.marked(body)
                && WorldRealmRules.pressured(body.m_9236_().m_46472_(), realm(body));
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event)
    {
        LivingEntity body = event.getEntity();
        if (!(body instanceof Player) || body.m_9236_().f_46443_
                || body.m_20194_() == null)
            return;
        int tick = body.m_20194_().m_129921_();
        // The entity id staggers players across the 20 ticks: id 7 is charged on ticks 13, 33, 53
        // and so on, since (13 + 7) mod 20 = 0.
        if (Math.floorMod(tick + body.m_19879_(), 20) != 0 || !eligible(body))
            return;
        // The Overworld charges no periodic cost.
        if (Level.f_46428_.equals(body.m_9236_().m_46472_()))
            return;
        // put records this tick and returns the previous one, so a second tick event for the same
        // body within one server tick charges nothing.
        Integer previous = LAST_SECOND.put(body, tick);
        if (previous != null && previous == tick)
            return;
        spend(body, WorldRealmConfig.YEARS_PER_SECOND.get());
    }

    public static void successfulCast(LivingEntity body)
    {
        // Intentionally empty: cast costs are charged through paidPlayerCast.
    }

    /** Charged only after a player cast is known to have consumed a positive Qi payment. */
    public static void paidPlayerCast(ServerPlayer player, long paidQi)
    {
        // Unlike tick, this has no Overworld exclusion, so paid casts cost lifespan there too.
        if (paidQi > 0L && eligible(player))
            spend(player, WorldRealmConfig.YEARS_PER_CAST.get());
    }

    public static void spend(LivingEntity body, double years)
    {
        if (!(body instanceof Player player) || body.m_9236_().f_46443_
                || !Double.isFinite(years) || years <= 0.0D)
            return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Players in soul state or without a chosen identity are never charged.
        if (data == null || data.isSoulState() || !data.hasChosenIdentity())
            return;
        data.worldCultivation().spendLifespan(years);
        if (player instanceof ServerPlayer serverPlayer)
        {
            if (LifespanHelper.isExhausted(data))
            {
                serverPlayer.m_213846_(Component.m_237115_("message.teldavo_cultivation.lifespan.exhausted_death"));
                SoulStateHandler.enterSoulState(serverPlayer);
            }
            // The sync runs after every charge, not only on exhaustion, so the client sees the new
            // spent lifespan.
            CapabilityEvents.syncToClient(serverPlayer);
        }
    }

    public static int npcLifespan(WanderingCultivatorEntity npc)
    {
        // The cast binds to the race multiplier alone, before it multiplies the realm's base
        // lifespan; the product is then passed with the bloodline to
        // QinglongGifts.naturalLifespan.
        long base = QinglongGifts.naturalLifespan(
                (long) RaceBonusHelper.lifespanMultiplier(npc.race()) * npc.getRealm().baseLifespan(), npc.bloodline());
        base += (long) (npc.getFoundationDao().lifespanBonus() + npc.getGoldenCoreDao().lifespanBonus());
        // Essence years add to the base, and remainingCap subtracts the whole years spent from
        // persistent data, clamped to 0..Integer.MAX_VALUE.
        return WorldCultivationState.remainingCap(base + npc.essenceYears(), WorldCultivationState.npcSpent(npc));
    }
}
