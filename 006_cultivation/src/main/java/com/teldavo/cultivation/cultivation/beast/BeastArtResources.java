/*
 * Reads and changes cultivation resources for any living entity by dispatching on what it is.
 * Entities with CultivationData from JiangshiRules.data come first, then wandering cultivators,
 * then beasts through BeastCapability or BeastCombatant. Entities matching none get zero, MORTAL
 * or no change. Beast body bonuses live in persistent data under BODY_BONUS and are added back by
 * augment.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Resource accounting for learned arts across players, wandering cultivators and beasts. */
public final class BeastArtResources {
    public static final String BODY_BONUS = "teldavo_cultivation:learned_art_body_bonus";

    private BeastArtResources() {}

    public static Realm realm(LivingEntity e) {
        // CultivatorLike is the fallback for entities without CultivationData.
        CultivationData d = JiangshiRules.data(e); if (d != null) return d.getRealm();
        return e instanceof CultivatorLike c ? c.getRealm() : Realm.MORTAL;
    }
    public static long progress(LivingEntity e) {
        CultivationData d = JiangshiRules.data(e); if (d != null) return d.getCultivationProgress();
        if (e instanceof WanderingCultivatorEntity n) return n.currentCultivation();
        // Beasts report their current stage progress, and an entity without the capability reports
        // 0.
        return BeastCapability.get(e).map(BeastCultivationData::currentStageProgress).orElse(0L);
    }
    public static long spend(LivingEntity e, long amount) {
        // Clamped to [0, progress], so negative or oversized requests never go below zero.
        long used = Math.min(Math.max(0, amount), progress(e));
        if (used == 0) return 0;
        CultivationData d = JiangshiRules.data(e);
        if (d != null) d.setCultivationProgress(d.getCultivationProgress() - used);
        else if (e instanceof WanderingCultivatorEntity n) n.setCultivationProgress(n.currentCultivation() - used);
        else return BeastCapability.get(e).map(v -> v.spendCultivation(used)).orElse(0L);
        return used;
    }
    public static long remainingStage(LivingEntity e) {
        CultivationData d = JiangshiRules.data(e); if (d != null) return Math.max(0, d.getMaxCultivation() - d.getCultivationProgress());
        if (e instanceof WanderingCultivatorEntity n) return Math.max(0, n.getMaxCultivation() - n.currentCultivation());
        // For beasts this is the next realm's advance cost minus accumulated qi, floored at 0.
        return BeastCapability.get(e).map(v -> Math.max(0, BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(v.getRealm())) - v.getQiAccumulated())).orElse(0L);
    }
    public static long gain(LivingEntity e, long amount) {
        // Gains happen only on the server side, and the return value is the amount actually
        // retained.
        if (amount <= 0 || e.m_9236_().f_46443_) return 0;
        CultivationData d = JiangshiRules.data(e);
        if (d != null) {
            long retained = d.addCultivationProgressAccounted(amount);
            // Players are synced only when something was retained.
            if (retained > 0 && e instanceof ServerPlayer p) CapabilityEvents.syncToClient(p);
            return retained;
        }
        if (e instanceof WanderingCultivatorEntity n) {
            long before = n.currentCultivation();
            int remainder = n.getPersistentData().m_128469_("WorldCultivation277").m_128451_("Remainder");
            // Capping at Long.MAX_VALUE - before keeps before + raw from overflowing.
            long raw = admit(n, n.getRealm(), remainingStage(n), remainder, Math.min(amount, Long.MAX_VALUE - before));
            if (raw > 0) n.setCultivationProgress(before + raw);
            return raw;
        }
        return BeastCapability.get(e).map(v -> {
            long raw = admit(e, v.getRealm(), v.remainingGainRoom(), v.worldCultivation().remainder(), amount);
            if (raw > 0) v.addQi(raw);
            return raw;
        }).orElse(0L);
    }
    /**
     * Without slow gains, the room is the cap. With them, the cap is (room-1)·100 + last. For
     * example, room 3 and remainder 40 give last 60 and cap 260, and the overflow check swaps the
     * product for Long.MAX_VALUE.
     */
    private static long admit(LivingEntity e, Realm realm, long room, int remainder, long requested) {
        if (room <= 0) return 0;
        if (!WorldRealmRules.slowGains(e.m_9236_().m_46472_(), realm)) return Math.min(room, requested);
        int last = 100 - Math.floorMod(remainder, 100);
        long cap = room - 1 > (Long.MAX_VALUE - last) / 100 ? Long.MAX_VALUE : (room - 1) * 100 + last;
        return Math.min(cap, requested);
    }
    public static void restoreQi(LivingEntity e, long amount) {
        if (amount <= 0) return;
        CultivationData d = JiangshiRules.data(e);
        // The addition saturates at Long.MAX_VALUE, and beasts receive at most Integer.MAX_VALUE.
        if (d != null) d.setCurrentQi(d.getCurrentQi() + Math.min(amount, Long.MAX_VALUE - d.getCurrentQi()));
        else if (e instanceof WanderingCultivatorEntity n) n.addQi(amount);
        else if (e instanceof BeastCombatant b) b.restoreQi((int) Math.min(Integer.MAX_VALUE, amount));
    }
    public static void attributes(LivingEntity e, int amount) {
        if (amount <= 0) return;
        CultivationData d = JiangshiRules.data(e);
        if (d != null) {
            // Constitution and physique each rise by amount, saturating at Integer.MAX_VALUE.
            d.setAttrConstitution(d.getAttrConstitution() + Math.min(amount, Integer.MAX_VALUE - d.getAttrConstitution()));
            d.setAttrPhysique(d.getAttrPhysique() + Math.min(amount, Integer.MAX_VALUE - d.getAttrPhysique()));
        } else if (e instanceof WanderingCultivatorEntity n) {
            n.grantTaotieMeal(new TaotieFeeding.Meal(0, 0, amount, 0));
        } else if (e instanceof BeastCombatant b) {
            int before = Math.max(0, e.getPersistentData().m_128451_(BODY_BONUS));
            // The stored bonus is floored at 0 before adding and saturates like the player path.
            e.getPersistentData().m_128405_(BODY_BONUS, before + Math.min(amount, Integer.MAX_VALUE - before));
            // Reapply zhenyuan effects and resync learned arts with the new bonus.
            BeastZhenyuanEffects.apply(e, b.getEffectiveZhenyuanAttrs());
            BeastLearnedArts.sync(b);
        }
    }
    public static int[] augment(Entity e, int[] base) {
        // With no bonus the same base array is returned. Otherwise the normalized copy gets the
        // bonus added to its first two entries.
        int bonus = Math.max(0, e.getPersistentData().m_128451_(BODY_BONUS));
        if (bonus == 0) return base;
        int[] v = BeastZhenyuanRules.normalize(base);
        for (int i = 0; i < 2; i++) v[i] += Math.min(bonus, Integer.MAX_VALUE - v[i]);
        return v;
    }
    public static int consumeMowu(LivingEntity e, int stage) {
        // Entities without CultivationData keep their MowuState in persistent data, which is
        // loaded, consumed and written back on every call.
        CultivationData d = JiangshiRules.data(e); if (d != null) return d.mowu.consume(stage);
        MowuState state = new MowuState();
        state.load(e.getPersistentData().m_128469_("teldavo_cultivation:learned_mowu_state"));
        int gain = state.consume(stage);
        e.getPersistentData().m_128365_("teldavo_cultivation:learned_mowu_state", state.save());
        return gain;
    }
}
