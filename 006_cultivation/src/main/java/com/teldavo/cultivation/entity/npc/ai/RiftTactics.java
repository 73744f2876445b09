/*
 * Decides when a rift-capable wandering cultivator flees a losing fight by rift, chases an enemy
 * that has moved out of reach, and later rifts back to where the chase began. All state lives in
 * the NPC's persistent data: a combat record (enemy, start tick, both starting healths, last hit),
 * a pursuit record (return point, enemy, jump count, next allowed jump, return state), an escape
 * record, a retry tick and a travel flag. Damage events stamp hits into these records, and every
 * fifth living tick runs tick. tick first clears interrupted travel and resolves the enemy, then
 * tries escape, then finishing or returning, then pursuit, stopping at the first that acts.
 * Joining a level drops travel and combat state and turns any leftover pursuit into a return.
 */
package com.teldavo.cultivation.entity.npc.ai;

import com.teldavo.cultivation.city.CityDefense;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatTactics;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.fumo.FumoSquad;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** NPC escape and pursuit tactics implemented as rift travel. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RiftTactics {
    /**
     * ESCAPE holds the fled enemy and an Until tick, PURSUIT the chase record, COMBAT the current
     * encounter, and RETRY the earliest tick at which another rift request may be made.
     */
    public static final String ESCAPE = "RiftEscape273";
    public static final String PURSUIT = "RiftPursuit273";
    private static final String COMBAT = "RiftCombat273";
    private static final String RETRY = "RiftRetry273";

    private RiftTactics() {}

    /**
     * Uses overworld game time, so every stored tick is compared on one clock whatever dimension
     * the NPC is in; callers check for a ServerLevel before this cast is reached.
     */
    private static long now(WanderingCultivatorEntity npc) {
        return ((ServerLevel) npc.m_9236_()).m_7654_().m_129783_().m_46467_();
    }

    /**
     * Needs both the travel flag and a trip still pending in the travel handler; a flag with no
     * pending trip is what tick treats as interrupted travel.
     */
    public static boolean ownsTravel(WanderingCultivatorEntity npc) {
        return npc != null && npc.getPersistentData().m_128471_("RiftTravel273")
            && MengPoTravelHandler.isPending(npc);
    }

    /** True while a recent rift escape from this enemy is still in effect. */
    public static boolean suppresses(WanderingCultivatorEntity npc, LivingEntity enemy) {
        if (enemy == null || !(npc.m_9236_() instanceof ServerLevel)) return false;
        // With no escape record this reads an empty compound without an Enemy, so the result is
        // false.
        CompoundTag r = npc.getPersistentData().m_128469_(ESCAPE);
        return r.m_128403_("Enemy") && r.m_128342_("Enemy").equals(enemy.m_20148_())
            && now(npc) < r.m_128454_("Until");
    }

    /**
     * Lowest priority runs after other listeners, so the amount tested is the one they leave; zero
     * or negative damage is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0f || !(event.getEntity().m_9236_() instanceof ServerLevel server)) return;
        var attacker = CombatAttackerResolver.resolve(server, event.getSource());
        var victim = event.getEntity();
        if (attacker == null || attacker == victim) return;
        if (victim instanceof WanderingCultivatorEntity npc && !(npc instanceof MengPoEntity) && riftCapable(npc)) {
            // Being hit again by the enemy it fled from ends the escape suppression, so the NPC
            // may fight or flee anew.
            if (suppresses(npc, attacker)) npc.getPersistentData().m_128473_(ESCAPE);
            rememberHit(npc, attacker);
        }
        // Both sides are handled, so a fight between two such NPCs updates each one's record of
        // the other.
        if (attacker instanceof WanderingCultivatorEntity npc && !(npc instanceof MengPoEntity) && riftCapable(npc)) {
            rememberHit(npc, victim);
        }
    }

    /**
     * Requires a realm that can cast Shatter Void, and neither holding a city nor squad duty.
     */
    private static boolean riftCapable(WanderingCultivatorEntity npc) {
        return !CityDefense.holdsCity(npc)
            && Spell.canCastAtRealm(Spell.SHATTER_VOID, npc.getRealm()) && !FumoSquad.onDuty(npc);
    }

    /** Records the time of a hit exchanged with the enemy in the combat and pursuit records. */
    private static void rememberHit(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        if (!npc.canTargetForRiftPursuit(enemy)) return;
        // sample swaps in a fresh record when the enemy changed, so the hit is always stored
        // against this enemy.
        var combat = sample(npc, enemy);
        combat.m_128356_("Hit", now(npc));
        var next = npc.getPersistentData().m_128469_(PURSUIT);
        // The pursuit's Hit only moves for its own enemy, keeping finishOrReturn's 600-tick window
        // open while that chase trades blows.
        if (next.m_128403_("Enemy") && next.m_128342_("Enemy").equals(enemy.m_20148_()))
            next.m_128356_("Hit", now(npc));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc) || npc instanceof MengPoEntity
            || !(event.getLevel() instanceof ServerLevel) || MengPoTravelHandler.isPending(npc)) return;
        // A join with no pending trip leaves the travel flag and combat record stale, so both are
        // dropped.
        npc.getPersistentData().m_128473_("RiftTravel273");
        npc.getPersistentData().m_128473_(COMBAT);
        var pursuit = npc.getPersistentData().m_128469_(PURSUIT);
        // A pursuit left over from before the join turns into a return home.
        if (!pursuit.m_128456_()) {
            pursuit.m_128379_("Returning", true);
            // An earlier ReturnStarted is kept so the 20-minute give-up limit counts from the
            // first return, not from each rejoin.
            if (!pursuit.m_128441_("ReturnStarted")) pursuit.m_128356_("ReturnStarted", now(npc));
        }
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
            || npc.m_21525_() || !(npc.m_9236_() instanceof ServerLevel) || npc.f_19797_ % 5 != 0) return;
        tick(npc);
    }

    public static void tick(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel) || npc instanceof MengPoEntity || !npc.m_6084_()) return;
        var data = npc.getPersistentData();
        // NPCs that lost rift ability still go on while the travel flag is set, so their leftover
        // travel state gets cleaned up.
        if (!riftCapable(npc) && !data.m_128471_("RiftTravel273")) return;
        if (ownsTravel(npc)) {
            // A pending trip that is still eligible is left alone; otherwise it is cancelled and
            // the code falls through to the cleanup below.
            if (NpcRiftTravel.eligible(npc)) return;
            MengPoTravelHandler.cancel(npc);
        }
        if (data.m_128471_("RiftTravel273")) {
            // Travel was interrupted: back off before retrying and drop a pursuit that never left.
            data.m_128473_("RiftTravel273");
            // 200 ticks is ten seconds at twenty ticks per second.
            data.m_128356_(RETRY, now(npc) + 200);
            var resumablePursuit = data.m_128469_(PURSUIT);
            // A pursuit with no completed jump that is not returning has nothing to return from,
            // so it is discarded.
            if (resumablePursuit.m_128451_("Count") == 0 && !resumablePursuit.m_128471_("Returning")) {
                data.m_128473_(PURSUIT);
            }
        }

        LivingEntity current = npc.m_5448_();
        // A removed target may be matched by another living entity with the same UUID in some
        // other level; find searches every level for it.
        if (current != null && current.m_213877_()) {
            LivingEntity replacement = find(npc, current.m_20148_());
            if (replacement != null) current = replacement;
        }
        // With no live target, an enemy from the combat record that hit within the last 200 ticks
        // is taken up again.
        if (current == null || !current.m_6084_()) {
            var r = data.m_128469_(COMBAT);
            if (r.m_128403_("Enemy") && r.m_128441_("Hit") && now(npc) - r.m_128454_("Hit") <= 200)
                current = find(npc, r.m_128342_("Enemy"));
        }
        if (current != null && current.m_9236_() == npc.m_9236_()) sample(npc, current);

        // Escape outranks returning, and returning outranks a new pursuit; each returns true once
        // it has acted.
        if (tryEscape(npc, current)) return;
        if (finishOrReturn(npc)) return;
        if (current != null) tryPursue(npc, current);
    }

    private static CompoundTag sample(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        var data = npc.getPersistentData();
        var r = data.m_128469_(COMBAT);
        if (!r.m_128403_("Enemy") || !r.m_128342_("Enemy").equals(enemy.m_20148_())) {
            // Damage must not count against a fresh enemy using an older encounter.
            r = new CompoundTag();
            r.m_128362_("Enemy", enemy.m_20148_());
            r.m_128356_("Started", now(npc));
            r.m_128350_("OwnHealth", npc.m_21223_());
            r.m_128350_("EnemyHealth", enemy.m_21223_());
            data.m_128365_(COMBAT, r);
        }
        return r;
    }

    private static boolean losing(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        // Losses are fractions of max health, floored at one to avoid dividing by zero: own health
        // 40 to 28 of 40 gives 0.3, enemy 100 to 90 of 100 gives 0.1; elapsed ticks are clamped to
        // fit an int.
        var r = sample(npc, enemy);
        long elapsed = now(npc) - r.m_128454_("Started");
        float ownLoss = Math.max(0, r.m_128457_("OwnHealth") - npc.m_21223_())
            / Math.max(1, npc.effectiveMaxHealth());
        float enemyLoss = Math.max(0, r.m_128457_("EnemyHealth") - enemy.m_21223_())
            / Math.max(1, enemy.m_21233_());
        return NpcCombatTactics.shortTermCannotWin(npc, enemy, (int) Math.min(Integer.MAX_VALUE, elapsed),
            enemyLoss, ownLoss);
    }

    public static boolean tryEscape(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        // City holders never flee by rift.
        if (CityDefense.holdsCity(npc)
            || FumoSquad.onDuty(npc) || !NpcRiftTravel.eligible(npc) || enemy == null
            || enemy.m_9236_() != npc.m_9236_() || !npc.canTargetUnderCombatPolicy(enemy)
            || ownsTravel(npc) || now(npc) < npc.getPersistentData().m_128454_(RETRY)
            || now(npc) < npc.getPersistentData().m_128454_("RiftEscapeCooldown273")) return false;
        // With an effective max of 50 the health branch needs 14 or less and a losing exchange; an
        // emergency retreat alone is enough.
        boolean forced = npc.shouldEmergencyRetreatFrom(enemy)
            || npc.m_21223_() <= npc.effectiveMaxHealth() * 0.28f && losing(npc, enemy);
        if (!forced) return false;

        var anchor = escapePoint(npc, enemy);
        var enemyId = enemy.m_20148_();
        // The first lambda keeps the trip valid only while the enemy lives and may be targeted;
        // the second, handed the NPC as moved, clears its targets, writes a 1200-tick escape
        // suppression and a 600-tick escape cooldown, and drops the combat record.
        boolean savedCooldown = NpcRiftTravel.request(npc, (ServerLevel) npc.m_9236_(), anchor, false,
            () -> enemy.m_6084_() && npc.canTargetUnderCombatPolicy(enemy),
            moved -> {
                moved.m_6710_(null);
                moved.m_6703_(null);
                moved.endEmergencyRetreat();
                var record = new CompoundTag();
                record.m_128362_("Enemy", enemyId);
                record.m_128356_("Until", now(moved) + 1200);
                moved.getPersistentData().m_128365_(ESCAPE, record);
                moved.getPersistentData().m_128356_("RiftEscapeCooldown273", now(moved) + 600);
                moved.getPersistentData().m_128473_(COMBAT);
            });
        if (!savedCooldown) npc.getPersistentData().m_128356_(RETRY, now(npc) + 200);
        return savedCooldown;
    }

    /**
     * Home is used only when it lies at least 100 blocks from the enemy horizontally; otherwise
     * the point is 160 blocks straight away, e.g. NPC at x=0,z=0 and enemy at x=3,z=4 gives
     * x=-96,z=-128 at the NPC's height.
     */
    private static Vec3 escapePoint(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        BlockPos home = npc.riftHome();
        if (home != null && Vec3.m_82539_(home).m_82546_(enemy.m_20182_()).m_82542_(1, 0, 1).m_82556_() >= 10_000)
            return Vec3.m_82539_(home);
        var away = npc.m_20182_().m_82546_(enemy.m_20182_()).m_82542_(1, 0, 1);
        // An enemy standing on the same column gives no direction, so +X is used.
        if (away.m_82556_() < 0.001) away = new Vec3(1, 0, 0);
        return npc.m_20182_().m_82549_(away.m_82541_().m_82490_(160));
    }

    public static boolean tryPursue(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        if (CityDefense.holdsCity(npc)
            || FumoSquad.onDuty(npc) || !NpcRiftTravel.eligible(npc) || !pursuitReady(npc, enemy)
            || ownsTravel(npc) || MengPoTravelHandler.isPending(npc)
            || now(npc) < npc.getPersistentData().m_128454_(RETRY)) return false;
        var hit = sample(npc, enemy);
        var data = npc.getPersistentData();
        var pursuit = data.m_128469_(PURSUIT);
        // The last hit counts, else the encounter start; more than 6000 ticks before now blocks
        // pursuit.
        long firstHit = hit.m_128441_("Hit") ? hit.m_128454_("Hit") : hit.m_128454_("Started");
        // Pursue only after a recent hit, and at most three jumps after the same enemy.
        if (now(npc) - firstHit > 6000
            || !pursuit.m_128456_() && (pursuit.m_128471_("Returning") || pursuit.m_128451_("Count") >= 3
            || !enemy.m_20148_().equals(pursuit.m_128342_("Enemy"))
            || now(npc) < pursuit.m_128454_("Next"))) return false;

        // A new chase stores the home dimension id and the block position packed into a long as
        // its return point.
        boolean startedThisPhase = pursuit.m_128456_();
        if (startedThisPhase) {
            pursuit = new CompoundTag();
            pursuit.m_128359_("ReturnDim", npc.m_9236_().m_46472_().m_135782_().toString());
            pursuit.m_128356_("ReturnPos", npc.m_20183_().m_121878_());
            pursuit.m_128362_("Enemy", enemy.m_20148_());
            pursuit.m_128356_("Hit", firstHit);
            data.m_128365_(PURSUIT, pursuit);
        }
        var level = (ServerLevel) enemy.m_9236_();
        // The target point is four blocks from the enemy on the side facing the NPC.
        Vec3 anchor = enemy.m_20182_()
            .m_82549_(npc.m_20182_().m_82546_(enemy.m_20182_()).m_82541_().m_82490_(4.0));
        // The trip stays valid while the enemy is within 16 blocks (256 squared) of that point in
        // the same level; the second lambda counts the jump, spaces the next by 200 ticks and
        // retargets the enemy by UUID.
        boolean requested = NpcRiftTravel.request(npc, level, anchor, false,
            () -> pursuitReady(npc, enemy) && enemy.m_9236_() == level
                && enemy.m_20182_().m_82557_(anchor) <= 256,
            moved -> {
                var saved = moved.getPersistentData().m_128469_(PURSUIT);
                saved.m_128405_("Count", saved.m_128451_("Count") + 1);
                saved.m_128356_("Next", now(moved) + 200);
                var exactEnemy = find(moved, saved.m_128342_("Enemy"));
                if (exactEnemy != null && exactEnemy.m_9236_() == moved.m_9236_()
                    && moved.canTargetUnderCombatPolicy(exactEnemy)) moved.m_6710_(exactEnemy);
            });
        if (!requested) {
            // Only a record made by this call is dropped, so an ongoing chase keeps its jump
            // count.
            if (startedThisPhase) data.m_128473_(PURSUIT);
            data.m_128356_(RETRY, now(npc) + 200);
        }
        return requested;
    }

    private static boolean pursuitReady(WanderingCultivatorEntity npc, net.minecraft.world.entity.LivingEntity enemy) {
        // Only enemies more than 48 blocks away (2304 squared) or in another level qualify, and
        // the NPC needs more than half its effective max health.
        if (enemy == null || !(enemy.m_9236_() instanceof ServerLevel)
            || !npc.canTargetForRiftPursuit(enemy) || npc.isEmergencyRetreating()
            || npc.m_21223_() <= npc.effectiveMaxHealth() * 0.5f
            || enemy.m_9236_() == npc.m_9236_() && npc.m_20280_(enemy) <= 2304) return false;
        var hit = npc.getPersistentData().m_128469_(COMBAT);
        boolean recentWound = hit.m_128403_("Enemy") && hit.m_128342_("Enemy").equals(enemy.m_20148_())
            && hit.m_128441_("Hit") && now(npc) - hit.m_128454_("Hit") <= 200;
        boolean currentWound = npc.m_5448_() != null && npc.m_5448_().m_20148_().equals(enemy.m_20148_());
        if (!currentWound && !recentWound) return false;
        // Cast cost must leave the survival reserve: cost 30 with reserve 50 needs at least 80 qi.
        long cost = NpcSpellCaster.spellCostForCast(npc, Spell.SHATTER_VOID);
        return npc.getCurrentQi() >= cost
            && npc.getCurrentQi() - cost >= NpcCombatTactics.survivalReserve(npc);
    }

    /**
     * Returns true while it is busy with a return, which keeps tick from starting a new pursuit.
     */
    private static boolean finishOrReturn(WanderingCultivatorEntity npc) {
        var data = npc.getPersistentData();
        var pursuit = data.m_128469_(PURSUIT);
        if (pursuit.m_128456_()) return false;
        var enemy = pursuit.m_128403_("Enemy") ? find(npc, pursuit.m_128342_("Enemy")) : null;
        // Losing the enemy, or 600 ticks without a hit on it, switches the chase to returning.
        if (enemy == null || !enemy.m_6084_() || now(npc) - pursuit.m_128454_("Hit") >= 600) {
            pursuit.m_128379_("Returning", true);
            if (!pursuit.m_128441_("ReturnStarted")) pursuit.m_128356_("ReturnStarted", now(npc));
        }
        if (!pursuit.m_128471_("Returning")) return false;
        // 20 * 60 * 20 is 24000 ticks, twenty minutes, after which the return is abandoned.
        if (now(npc) - pursuit.m_128454_("ReturnStarted") >= 20 * 60 * 20) {
            data.m_128473_(PURSUIT);
            return false;
        }
        var current = npc.m_5448_();
        // A live usable target holds the return without dropping it.
        if (current != null && current.m_6084_() && npc.canUseCombatTarget(current)) return true;
        if (now(npc) < data.m_128454_(RETRY)) return true;

        var dimension = ResourceLocation.m_135820_(pursuit.m_128461_("ReturnDim"));
        var home = dimension == null ? null
            : ((ServerLevel) npc.m_9236_()).m_7654_()
                .m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        var destination = Vec3.m_82539_(BlockPos.m_122022_(pursuit.m_128454_("ReturnPos")));
        // An unknown home dimension, or being within 64 blocks of the return point in the home
        // level, ends the pursuit without travel.
        if (home == null || home == npc.m_9236_()
            && npc.m_20182_().m_82557_(destination) <= 64 * 64) {
            data.m_128473_(PURSUIT);
            return true;
        }
        // The retry is set before requesting, so the next attempt waits 200 ticks whether or not
        // this one succeeds.
        data.m_128356_(RETRY, now(npc) + 200);
        NpcRiftTravel.request(npc, home, destination, true,
            () -> npc.m_5448_() == null || !npc.m_5448_().m_6084_(),
            moved -> {
            moved.getPersistentData().m_128473_(PURSUIT);
            moved.getPersistentData().m_128473_(COMBAT);
            moved.m_6710_(null);
            moved.m_6703_(null);
        });
        return true;
    }

    /**
     * Searches every loaded level by UUID, returning null when nothing is found or the entity is
     * not living.
     */
    private static net.minecraft.world.entity.LivingEntity find(WanderingCultivatorEntity npc, UUID id) {
        for (var level : ((ServerLevel) npc.m_9236_()).m_7654_().m_129785_()) {
            if (level.m_8791_(id) instanceof net.minecraft.world.entity.LivingEntity living) return living;
        }
        return null;
    }
}
