/*
 * Runs the server-side combat rules for Moyuan arts: starting casts as MoyuanCastEntity instances,
 * ending sustained ones, raising the guard automatically, absorbing attacks and stacking soul
 * marks. A caster's casts are found by scanning for MoyuanCastEntity within 128 blocks of it whose
 * owner is that caster, so owned() is the shared view used by dismiss, begin, the guard checks and
 * the damage handlers. State between calls lives in persistent NBT: on the caster, the guard
 * cooldown, a rotating sequence counter and the tick of the last quick cast; on the target, the
 * soul mark. begin() checks restraints, qi and limits but deducts no qi, so callers such as
 * passive() and castNpc() deduct after it returns true.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.entity.npc.MoyuanEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.LiveEntityCount;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge subscriber whose three static handlers (passive, guard, injury) share the helpers below.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoyuanCombat {

    /**
     * Key for the game time before which the guard cannot be raised; passive and beginAllowed both
     * refuse while it lies in the future.
     */
    private static final String GUARD_READY = "MoyuanGuardReady103";

    private MoyuanCombat() { }

    /** Ends the caster's casts of a sustained spell; formation and barrage wind down, others are removed at once. */
    public static boolean dismiss(LivingEntity caster, Spell spell) {
        // Spells that MoyuanRules does not mark as sustained return false without any scan.
        if (!MoyuanRules.sustained(spell)) {
            return false;
        }
        boolean found = false;
        // Every matching cast is ended, not just the first, and found reports whether at least one
        // existed.
        for (MoyuanCastEntity cast : owned(caster)) {
            if (cast.originatingSpell() == spell) {
                if (spell == Spell.MOYUAN_GUARD) {
                    // Dismissing the guard also starts its cooldown, so passive() will not raise
                    // it again at once.
                    guardSpent(caster);
                }
                if (spell == Spell.MOYUAN_FORMATION || spell == Spell.MOYUAN_BARRAGE) {
                    cast.finish();
                } else {
                    cast.m_146870_();
                }
                found = true;
            }
        }
        return found;
    }
    public static void guardSpent(LivingEntity caster) {
        // Stores the earliest game time at which the guard may be raised, 600 ticks (30 seconds at
        // 20 ticks per second) ahead; for example, spent at 12000, ready again from 12600.
        caster.getPersistentData().m_128356_(GUARD_READY, caster.m_9236_().m_46467_() + 600L);
    }
    /**
     * Wandering cultivators qualify if they know the guard spell; maids and players need
     * cultivation data that reports it usable, and any other entity, or a player whose capability
     * is absent, is not enabled.
     */
    public static boolean guardEnabled(LivingEntity caster) {
        if (caster instanceof WanderingCultivatorEntity npc) {
            return NpcSpellCaster.knows(npc, Spell.MOYUAN_GUARD);
        }
        // A maid's state is checked before the player capability, so maid data takes priority.
        MaidCultivationState maid = MaidCultivationAccess.find(caster);
        CultivationData data = maid != null
                ? maid.data()
                : caster instanceof Player player
                ? CultivationCapability.get(player).orElse(null)
                : null;
        return data != null && data.isSpellUsable(Spell.MOYUAN_GUARD);
    }
    @SubscribeEvent
    public static void passive(LivingEvent.LivingTickEvent event) {
        LivingEntity caster = event.getEntity();
        // This fires for every living entity on every tick, so the cheap checks come first and
        // real work happens only on the server, once every 10 ticks.
        if (caster.m_9236_().f_46443_ || caster.f_19797_ % 10 != 0
                || !guardEnabled(caster)
                || !TaixuanTechnique.canCast(caster, Spell.MOYUAN_GUARD)
                || SoulStateHandler.isSoulRealmEntity(caster)) {
            return;
        }
        // The caster is in combat if it is a mob with a target, or was hurt by or hurt another
        // entity within the last 200 of its own ticks; for example, hit at tickCount 1000, it
        // still counts at 1190 but not at 1200.
        boolean combat = caster instanceof Mob mob && mob.m_5448_() != null
                || caster.m_21188_() != null && caster.f_19797_ - caster.m_21213_() < 200
                || caster.m_21214_() != null && caster.f_19797_ - caster.m_21215_() < 200;
        // Also skipped while the cooldown is pending or a guard cast already exists, so this path
        // raises at most one guard at a time.
        if (!combat || caster.getPersistentData().m_128454_(GUARD_READY) > caster.m_9236_().m_46467_()
                || owned(caster).stream().anyMatch(e -> e.originatingSpell() == Spell.MOYUAN_GUARD)) {
            return;
        }
        long cost = cost(caster, Spell.MOYUAN_GUARD, Spell.MOYUAN_GUARD.qiCost());
        if (caster instanceof WanderingCultivatorEntity npc) {
            // NPCs go through castNpc, which checks and deducts their own qi pool.
            castNpc(npc, Spell.MOYUAN_GUARD);
            return;
        }
        MaidCultivationState maid = MaidCultivationAccess.find(caster);
        CultivationData data = maid != null
                ? maid.data()
                : caster instanceof Player player
                ? CultivationCapability.get(player).orElse(null)
                : null;
        // Qi is consumed only after begin succeeds, so a refused cast costs nothing.
        if (data != null && data.getCurrentQi() >= cost
                && begin(caster, Spell.MOYUAN_GUARD)) {
            data.consumeQi(cost);
            // Players are resynced so the client sees the reduced qi.
            if (caster instanceof ServerPlayer serverPlayer) {
                CapabilityEvents.syncToClient(serverPlayer);
            }
        }
    }

    /**
     * Applies the caster-specific modifier to a base qi cost: the NPC channel cost, the player's
     * technique quote or the maid stats; other entities pay the base unchanged.
     */
    public static long cost(LivingEntity caster, Spell spell, long base) {
        if (caster instanceof WanderingCultivatorEntity npc) {
            return NpcSpellCaster.channelQiCost(npc, spell, base);
        }
        if (caster instanceof Player player) {
            return TechniqueBonusHelper.quoteSpellQiCost(player, spell, base).finalCost();
        }
        MaidCultivationState maid = MaidCultivationAccess.find(caster);
        return maid != null ? MaidCultivationStats.spellCost(caster, maid, spell, base) : base;
    }

    public static List<MoyuanCastEntity> owned(LivingEntity caster) {
        // When the level reports no live Moyuan casts, the entity search is skipped and an empty
        // ArrayList is returned.
        if (!LiveEntityCount.MOYUAN_CAST.any(caster.m_9236_())) {
            return new ArrayList<>();
        }
        // The search box is the caster's bounding box inflated by 128 blocks, so a cast farther
        // than that from its owner is missed by dismiss, guard absorption and the duplicate
        // checks.
        return caster.m_9236_().m_6443_(MoyuanCastEntity.class, caster.m_20191_().m_82400_(128.0),
                e -> e.owner() == caster && !e.m_213877_());
    }

    public static boolean begin(LivingEntity caster, Spell spell) {
        // Checks run in order: side, liveness, art type, technique and soul realm, then
        // restraints, then qi, then the per-spell limits in beginAllowed.
        if (caster.m_9236_().f_46443_ || !caster.m_6084_()
                || !spell.isMoyuanArt()
                || !TaixuanTechnique.canCast(caster, spell)
                || SoulStateHandler.isSoulRealmEntity(caster)) {
            return false;
        }
        if (!actionAllowed(caster)) {
            return false;
        }
        // Only verifies that enough qi is available; nothing is deducted here.
        if (!hasCastingQi(caster, cost(caster, spell, spell.qiCost()))) {
            return false;
        }
        boolean started = beginAllowed(caster, spell);
        if (started) {
            // Practice is recorded only when beginAllowed either spawns a cast or appends to one.
            TaixuanTechnique.practiced(caster, spell);
        }
        return started;
    }

    /**
     * NPCs use their own qi; others read TaixuanTechnique data, and a caster without data cannot
     * afford any cast.
     */
    private static boolean hasCastingQi(LivingEntity caster, long amount) {
        if (caster instanceof WanderingCultivatorEntity npc) {
            return npc.getCurrentQi() >= amount;
        }
        CultivationData data =
                TaixuanTechnique.data(caster);
        return data != null && data.getCurrentQi() >= amount;
    }

    /**
     * Returns false while any restraint handler or the meridian-frozen effect holds the caster.
     */
    public static boolean actionAllowed(LivingEntity caster) {
        if (HantianGrip.isRestrained(caster)) {
            return false;
        }
        if (SoulStateHandler.isSoulRealmEntity(caster)) {
            return false;
        }
        return !TimeStasisHandler.isEntityStopped(caster)
                && !SpiritLockHandler.isEntityLocked(caster)
                && !SoulHookHandler.isActionLocked(caster)
                && !WaterPrisonHandler.isImprisoned(caster)
                && !IceShellRestraintHandler.isRestrained(caster)
                && !caster.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Applies per-spell limits, then either appends to an existing innate quick cast or spawns a
     * new MoyuanCastEntity; the sequence and quick-time keys are written only on success.
     */
    private static boolean beginAllowed(LivingEntity caster, Spell spell) {
        if (spell == Spell.MOYUAN_DESCENT) {
            // Descent needs a resolvable target point and is refused once two descents of any
            // owner exist within 192 blocks.
            if (MoyuanDescent.target(caster) == null
                    || caster.m_9236_().m_6443_(MoyuanCastEntity.class,
                    caster.m_20191_().m_82400_(192.0), e -> e.originatingSpell() == spell).size() >= 2) {
                return false;
            }
        }
        List<MoyuanCastEntity> active = owned(caster);
        for (MoyuanCastEntity cast : active) {
            if (cast.originatingSpell() == spell && MoyuanRules.sustained(spell)) {
                // A sustained art that is already running blocks a second cast of it.
                return false;
            }
        }
        // The guard cooldown is checked here too because begin can be called directly, not only
        // from passive().
        if (spell == Spell.MOYUAN_GUARD
                && caster.getPersistentData().m_128454_(GUARD_READY) > caster.m_9236_().m_46467_()) {
            return false;
        }
        // A non-innate cast that controls the body blocks every new cast until it ends.
        if (active.stream().anyMatch(c -> !c.innate() && c.controlsBody())) {
            return false;
        }
        if (MoyuanRules.quick(spell)) {
            long now = caster.m_9236_().m_46467_();
            // A quick art can start at most once per game tick, since MoyuanQuick105 holds the
            // tick of the last one.
            if (caster.getPersistentData().m_128441_("MoyuanQuick105")
                    && caster.getPersistentData().m_128454_("MoyuanQuick105") == now) {
                return false;
            }
            // An innate, non-weapon cast of the same quick spell is extended instead of spawning a
            // new entity; if it refuses to append, the cast fails rather than falling through to a
            // spawn.
            MoyuanCastEntity previous = active.stream().filter(c -> c.innate()
                    && !c.weaponCast()
                    && c.originatingSpell() == spell).findFirst().orElse(null);
            if (previous != null) {
                if (!previous.canAppendInnate()) {
                    return false;
                }
                // The counter picks a variant 0 to 2 by remainder; for example, serial 7 appends
                // variant 1 and stores 8.
                int serial = caster.getPersistentData().m_128451_("MoyuanSequence103");
                previous.appendInnate(caster, serial % 3);
                caster.getPersistentData().m_128405_("MoyuanSequence103", serial + 1);
                caster.getPersistentData().m_128356_("MoyuanQuick105", now);
                return true;
            }
        }
        // Global cap: no new cast while 12 or more Moyuan casts of any owner lie within 192
        // blocks; appends above are exempt.
        if (caster.m_9236_().m_45976_(MoyuanCastEntity.class,
                caster.m_20191_().m_82400_(192.0)).size() >= 12) {
            return false;
        }
        // Rain, like descent, is limited to two casts of any owner within 192 blocks.
        if (spell == Spell.MOYUAN_RAIN
                && caster.m_9236_().m_6443_(MoyuanCastEntity.class,
                caster.m_20191_().m_82400_(192.0), e -> e.originatingSpell() == spell).size() >= 2) {
            return false;
        }
        MoyuanCastEntity effect = new MoyuanCastEntity(ModEntities.MOYUAN_CAST.get(),
                caster.m_9236_());
        int serial = caster.getPersistentData().m_128451_("MoyuanSequence103");
        // floorMod keeps the variant within 0 to 2 even if the stored counter is negative.
        effect.configure(caster, spell, Math.floorMod(serial, 3));
        if (MoyuanRules.quick(spell)) {
            effect.configureInnate(caster, Math.floorMod(serial, 3));
        }
        // If the level rejects the entity, the counter and quick time stay unchanged.
        if (!caster.m_9236_().m_7967_(effect)) {
            return false;
        }
        if (spell == Spell.MOYUAN_DESCENT) {
            // The descent locks its target only once the entity is in the level.
            effect.acquireTargetLock();
        }
        caster.getPersistentData().m_128405_("MoyuanSequence103", serial + 1);
        if (MoyuanRules.quick(spell)) {
            caster.getPersistentData().m_128356_("MoyuanQuick105", caster.m_9236_().m_46467_());
        }
        return true;
    }

    public static boolean castNpc(WanderingCultivatorEntity caster, Spell spell) {
        // Casting domain while one is active switches it off and counts as success at no qi cost.
        if (spell == Spell.MOYUAN_DOMAIN && dismiss(caster, spell)) {
            return true;
        }
        // Qi is checked against the NPC channel cost first and deducted only after begin succeeds.
        long cost = NpcSpellCaster.channelQiCost(caster, spell, spell.qiCost());
        if (caster.getCurrentQi() < cost) {
            return false;
        }
        if (!begin(caster, spell)) {
            return false;
        }
        // Stationary arts stop the NPC's navigation and zero its velocity so it stays put while
        // casting.
        if (MoyuanRules.stationary(spell)) {
            caster.m_21573_().m_26573_();
            caster.m_20256_(Vec3.f_82478_);
        }
        caster.deductQi(cost);
        return true;
    }

    /**
     * Returns the stacked count, capped at 6, only if this caster placed the mark and its expiry
     * is still ahead; a mark from another caster or an expired one counts as 0.
     */
    public static int markCount(LivingEntity caster, LivingEntity target) {
        CompoundTag tag = target.getPersistentData().m_128469_("MoyuanSoulMark103");
        return tag.m_128403_("Caster") && tag.m_128342_("Caster").equals(caster.m_20148_())
                && tag.m_128454_("Until") > target.m_9236_().m_46467_()
                ? Math.min(6, tag.m_128451_("Count")) : 0;
    }

    public static void mark(LivingEntity caster, LivingEntity target) {
        if (!MoyuanRules.mainTechnique(caster) && !MoyuanRules.hasSword(caster)) {
            return;
        }
        // The whole tag is replaced on each call: a mark from another caster restarts at 1,
        // otherwise the count grows by one up to 6 (6 stays 6), and the expiry moves to 160 ticks
        // from now.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Caster", caster.m_20148_());
        tag.m_128405_("Count", Math.min(6, markCount(caster, target) + 1));
        tag.m_128356_("Until", target.m_9236_().m_46467_() + 160L);
        target.getPersistentData().m_128365_("MoyuanSoulMark103", tag);
    }

    /**
     * Highest priority, so an absorbed hit is canceled before lower-priority handlers that skip
     * canceled events run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guard(LivingAttackEvent event) {
        // Ignored on the client, for non-positive amounts, for sources in the checked damage-type
        // tag, and for sources without a direct entity unless they are mod spell damage.
        if (event.getEntity().m_9236_().f_46443_
                || event.getAmount() <= 0.0F
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || event.getSource().m_7640_() == null
                        && !SpellDamageSourceHelper.isModSpell(event.getSource())) {
            return;
        }
        for (MoyuanCastEntity cast : owned(event.getEntity())) {
            // The first guard cast that absorbs the source cancels the attack, and no later guard
            // is consulted.
            if (cast.originatingSpell() == Spell.MOYUAN_GUARD && cast.absorb(event.getSource())) {
                event.setCanceled(true);
                // A Moyuan boss still reacts to the resolved attacker even though the hit was
                // absorbed.
                if (event.getEntity() instanceof MoyuanEntity boss
                        && boss.m_9236_() instanceof ServerLevel level) {
                    SectCombatHandler.handleVerifiedNpcAttack(boss,
                            CombatAttackerResolver.resolve(level, event.getSource()), false);
                }
                return;
            }
        }
    }

    /**
     * Lowest priority, so it sees the final damage after other handlers have adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void injury(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        // Any positive damage ends the victim's dependent casts, unless steadfast armor holds.
        for (MoyuanCastEntity cast : owned(event.getEntity())) {
            if (!MoyuanRules.independent(cast.originatingSpell())
                    // Steadfast armor keeps the caster's dependent casts alive through damage.
                    && !MoyuanArmorRules.steadfast(event.getEntity())) {
                cast.m_146870_();
            }
        }
        // Only a direct hit by a sword-bearing caster, with the direct entity being the caster
        // itself and the damage not mod spell damage, stacks a soul mark.
        if (event.getSource().m_7639_() instanceof LivingEntity caster
                && MoyuanRules.hasSword(caster)
                && event.getSource().m_7640_() == caster
                && !SpellDamageSourceHelper.isModSpell(event.getSource())) {
            mark(caster, event.getEntity());
        }
    }
}
