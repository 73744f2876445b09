/*
 * Gives faction members, meaning server players and wandering cultivator NPCs, a save against a
 * lethal hit drawn from up to two cooldown slots. The number of slots depends on FactionFortune
 * points for their path. A righteous save restores health and qi to 30% and, with two charges,
 * deals a burst of damage to nearby enemies. An evil save starts a blood debt that cuts max health
 * by a 20% multiplier, heals to 50% and kills a nearby mortal as an offering. It also moves the
 * owner away from the damage source and, with two charges, purges control effects and starts a
 * frenzy. Every timer is an absolute game time stored in NBT. The join and tick handlers keep the
 * max-health modifier in step with the stored debt end and clear expired keys.
 */
package com.teldavo.cultivation.cultivation.faction;

import com.teldavo.cultivation.block.formation.FormationMovementGuard;
import com.teldavo.cultivation.block.formation.MazeTeleportPlanner;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollService;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.EscapeMotionHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.tianku.BannerProjections;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Faction lethal saves and the Senluo blood debt that follows them. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FactionSurvival {
    /**
     * Per-slot cooldown in ticks, added to the current game time when a slot is used.
     */
    public static final int COOLDOWN = 18_000;
    private static final String CHARGE_ONE = "FactionSaveOne";
    private static final String CHARGE_TWO = "FactionSaveTwo";
    private static final String BLOOD_DEBT = "FactionBloodDebtUntil";
    private static final String FRENZY = "FactionFrenzyUntil";
    private static final UUID DEBT_MODIFIER =
        UUID.fromString("b0eb1a13-fddf-41aa-94ab-3e81564a86af");

    private FactionSurvival() {}

    /**
     * Players read the "PlayerPersisted" subtag, which may not be attached when absent, so changes
     * go through save(); for non-players the root tag is live and save() does nothing.
     */
    private static CompoundTag state(LivingEntity owner) {
        return owner instanceof Player
            ? owner.getPersistentData().m_128469_("PlayerPersisted")
            : owner.getPersistentData();
    }

    private static void save(LivingEntity owner, CompoundTag tag) {
        if (owner instanceof Player) owner.getPersistentData().m_128365_("PlayerPersisted", tag);
    }

    private static boolean participant(LivingEntity owner) {
        return owner instanceof ServerPlayer || owner instanceof WanderingCultivatorEntity;
    }

    /**
     * A missing FRENZY key reads as 0 and so never counts; the owner must also still be an active
     * evil member.
     */
    public static boolean isFrenzied(LivingEntity owner) {
        if (participant(owner) && owner.m_9236_() instanceof ServerLevel level) {
            return state(owner).m_128454_(FRENZY) > level.m_7654_()
                .m_129783_().m_46467_() && FactionMembership.active(owner, MoralityHelper.Path.EVIL);
        }
        return false;
    }

    /** Tries to prevent a lethal hit with a ready faction save charge; returns whether it did. */
    public static boolean trySave(LivingEntity owner, DamageSource source) {
        // Only participants on a server level qualify, and only for damage LethalSaveDamageRules
        // can prevent; soul-realm entities and banner projections are excluded.
        if (!participant(owner) || !(owner.m_9236_() instanceof ServerLevel level)
            || !LethalSaveDamageRules.canPrevent(source)
            || SoulStateHandler.isSoulRealmEntity(owner)
            || BannerProjections.isProjection(owner)) return false;
        MoralityHelper.Path path = FactionMembership.active(owner);
        if (path == MoralityHelper.Path.NEUTRAL) return false;
        int charges = FactionFortune.charges(
            FactionFortune.points(level, path));
        long now = level.m_7654_().m_129783_().m_46467_();
        CompoundTag tag = state(owner);
        String slot;
        // Slot one is preferred and slot two needs two charges; a missing timestamp reads 0 and
        // counts as ready. Example: charges 2, slot one busy until now+500, slot two 0, so slot
        // two is used.
        if (charges >= 1 && tag.m_128454_(CHARGE_ONE) <= now) slot = CHARGE_ONE;
        else if (charges >= 2 && tag.m_128454_(CHARGE_TWO) <= now) slot = CHARGE_TWO;
        else return false;
        tag.m_128356_(slot, now + COOLDOWN);
        if (path == MoralityHelper.Path.EVIL) {
            // The debt lasts 1200 ticks, and a 200-tick frenzy starts only when both charges
            // exist.
            tag.m_128356_(BLOOD_DEBT, now + 20 * 60);
            if (charges == 2) tag.m_128356_(FRENZY, now + 200);
        }
        // The state is written back before the fortune loss and the effects run.
        save(owner, tag);
        FactionFortune.transferLoss(level, path, FactionFortune.realm(owner), false,
            FortuneMerit.opponent(level, source, owner, path));
        // Raises f_19802_ to at least 10 and never lowers it.
        owner.f_19802_ = Math.max(10, owner.f_19802_);
        if (path == MoralityHelper.Path.RIGHTEOUS) {
            // Heals to 30% of max health with a floor of 1; for example max 20 gives 6.
            owner.m_21153_(Math.max(1.0f, owner.m_21233_() * .3f));
            long capacity = EquipmentQiRestorationHelper.maxQi(owner);
            // Qi is only topped up, never drained: capacity 1000 with 100 current restores 200;
            // with 400 current the difference is negative and nothing happens.
            long missing = (long) (capacity * .3) - EquipmentQiRestorationHelper.currentQi(owner);
            if (missing > 0) EquipmentQiRestorationHelper.restoreExact(owner, missing);
            level.m_8767_(ParticleTypes.f_123767_, owner.m_20185_(), owner.m_20227_(.55),
                owner.m_20189_(), 48, .5, .65, .5, .14);
            if (charges == 2) goldBurst(level, owner, source);
        } else {
            // The debt modifier is applied before healing, so the 50% uses the reduced maximum:
            // max 20 becomes 16, so health is set to 8.
            refreshDebt(owner, true);
            owner.m_21153_(Math.max(1.0f, owner.m_21233_() * .5f));
            // With both charges, control effects are purged as well.
            if (charges == 2) {
                DharmaBodyControlImmunityHandler.cleanseForActivation(owner);
                TimeStasisHandler.clearStoppedTarget(owner);
                owner.m_21195_(MobEffects.f_19620_);
            }
            // The offering is chosen around the hit position before the move, and it is killed
            // only after the escape.
            LivingEntity offering = nearestOffering(level, owner);
            Vec3 start = owner.m_20182_();
            bloodMist(level, owner);
            Vec3 destination = escapePoint(level, owner, source);
            // With no destination the owner stays put; a second mist appears only if the owner
            // moved more than one block, measured by squared distance.
            if (destination != null) {
                EscapeMotionHandler.moveValidated(owner, destination);
                owner.f_19789_ = 0.0f;
                if (start.m_82557_(owner.m_20182_()) > 1.0D) bloodMist(level, owner);
            }
            if (offering != null) offering.m_6074_();
        }
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(path == MoralityHelper.Path.RIGHTEOUS
                ? "faction.teldavo_cultivation.heart_light"
                : "faction.teldavo_cultivation.blood_substitute"), true);
        }
        return true;
    }

    private static void goldBurst(
        ServerLevel level, LivingEntity owner, DamageSource source) {
        // Hits use the spell damage source; the 8-block box combined with a squared distance of at
        // most 64 gives a radius of 8.
        LivingEntity actor = SummonOwnerRules.combatActor(source.m_7639_(), level);
        level.m_8767_(ParticleTypes.f_123810_, owner.m_20185_(), owner.m_20227_(.55),
            owner.m_20189_(), 64, 2.5, .7, 2.5, .3);
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
            owner.m_20191_().m_82400_(8), e -> e.m_6084_() && e.m_20280_(owner) <= 64
            && !e.m_5833_())) {
            // The attacker's combat actor, Enemy mobs, Mowu targets, evil-path entities and mobs
            // targeting the owner count as enemies.
            boolean enemy = target == actor || target instanceof Enemy
                || MowuRules.applies(target)
                || FactionFortune.path(target) == MoralityHelper.Path.EVIL
                || target instanceof Mob mob && mob.m_5448_() == owner;
            if (!enemy || !canAffect(level, owner, target)) continue;
            // Only a hit that lands sets the fire and the push of 1.5; the push direction comes
            // from the owner-minus-target offsets and is skipped for targets immune to forced
            // movement.
            if (target.m_6469_(SpellDamageSourceHelper.indirectSpell(owner, owner), 6)) {
                target.m_20254_(4);
                if (!DharmaBodyControlImmunityHandler.isImmune(target,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
                    target.m_147240_(1.5, owner.m_20185_() - target.m_20185_(),
                        owner.m_20189_() - target.m_20189_());
                }
            }
        }
    }

    private static void bloodMist(ServerLevel level, LivingEntity owner) {
        CorpseRerollService.bloodMist(level, owner.m_20185_(), owner.m_20227_(.55),
            owner.m_20189_());
    }

    private static boolean canAffect(
        ServerLevel level, LivingEntity owner, LivingEntity target) {
        // Each rule must pass, including no spell barrier between the owner's and the target's
        // m_146892_ positions.
        return !FactionCombat.preventFriendlyDamage(owner, target)
            && SummonOwnerRules.canHarm(level, owner, target)
            && !SummonOwnerRules.isFriendlyTo(owner, target)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
            && SectProtectionDomeHandler.findSpellBarrier(
            level, owner, owner.m_146892_(), target.m_146892_()) == null;
    }

    private static LivingEntity nearestOffering(ServerLevel level, LivingEntity owner) {
        // Candidates lie within 16 blocks (squared 256) and are mortal realm, unowned and
        // affectable, and are either mobs or players for whom m_7500_ is false. The nearest wins,
        // with ties broken by m_20148_ so the choice is deterministic.
        return level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(16), e ->
            e != owner && e.m_6084_() && !e.m_5833_() && !e.m_20147_()
            && (e instanceof Mob || e instanceof Player p && !p.m_7500_())
            && !(e instanceof OwnedSummon) && !BannerProjections.isProjection(e)
            && owner.m_20280_(e) <= 256 && !SoulStateHandler.isSoulRealmEntity(e)
            && FactionFortune.realm(e) == Realm.MORTAL
            && canAffect(level, owner, e)).stream()
            .min(Comparator.comparingDouble((LivingEntity e) -> owner.m_20280_(e))
                .thenComparing(Entity::m_20148_))
            .orElse(null);
    }

    private static Vec3 escapePoint(ServerLevel level, LivingEntity owner, DamageSource source) {
        Vec3 origin = owner.m_20182_();
        // The heading points away from the damage source position, or opposite m_20154_ when the
        // source has none.
        Vec3 away = source.m_7270_() == null
            ? owner.m_20154_().m_82490_(-1) : origin.m_82546_(source.m_7270_());
        double heading = Math.atan2(away.f_82481_, away.f_82479_);
        // Radii are tried from far to near. Eight angles fan out from the heading: i=0 is 0°, 1 is
        // +45°, 2 is -45°, 3 is +90°, and so on up to i=7 at +180°. The first acceptable spot
        // wins.
        for (int radius : new int[]{12, 8, 4}) for (int i = 0; i < 8; i++) {
            double angle = heading + ((i + 1) / 2) * (i % 2 == 0 ? -1 : 1) * Math.PI / 4.0;
            BlockPos column = BlockPos.m_274446_(origin.m_82520_(
                radius * Math.cos(angle), 0, radius * Math.sin(angle)));
            Vec3 destination = MazeTeleportPlanner.findSafeDestination(
                level, owner, List.of(), List.of(new MazeTeleportPlanner.Column(
                    column.m_123341_(), column.m_123343_()))).orElse(null);
            // A spot is accepted only within 6 blocks vertically, when the formation guard allows
            // it and the shield clamp leaves it unchanged within a squared distance of 1e-8.
            if (destination != null && Math.abs(destination.f_82480_ - origin.f_82480_) <= 6
                && !FormationMovementGuard.denies(owner, level, destination)
                && PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                    level, owner, origin, destination).m_82557_(destination) <= 1.0E-8) {
                return destination;
            }
        }
        return null;
    }

    private static void refreshDebt(LivingEntity owner, boolean active) {
        AttributeInstance health = owner.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        // Idempotent: the modifier is added only if absent and removed only if present, and health
        // is clamped to the new maximum after.
        AttributeModifier modifier = health.m_22111_(DEBT_MODIFIER);
        if (active && modifier == null) health.m_22118_(new AttributeModifier(DEBT_MODIFIER,
            "Senluo blood debt", -.2, AttributeModifier.Operation.MULTIPLY_TOTAL));
        else if (!active && modifier != null) health.m_22120_(DEBT_MODIFIER);
        if (owner.m_21223_() > owner.m_21233_()) owner.m_21153_(owner.m_21233_());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity owner && participant(owner)
            && event.getLevel() instanceof ServerLevel level) {
            // A missing debt reads 0 and is skipped; an expired debt only removes the modifier and
            // leaves its keys for tick to clear.
            long until = state(owner).m_128454_(BLOOD_DEBT);
            if (until > 0) refreshDebt(owner, until > level.m_7654_().m_129783_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity owner = event.getEntity();
        if (!participant(owner) || !(owner.m_9236_() instanceof ServerLevel level)) return;
        // While frenzied, m_146888_ is reset to 0 every tick; the rest runs once every 20 values
        // of f_19797_.
        if (owner.m_146888_() > 0 && isFrenzied(owner)) owner.m_146917_(0);
        if (owner.f_19797_ % 20 != 0) return;
        CompoundTag tag = state(owner);
        if (!tag.m_128441_(BLOOD_DEBT)) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        boolean active = now < tag.m_128454_(BLOOD_DEBT);
        refreshDebt(owner, active);
        // When the debt ends, the debt and frenzy keys are removed together and saved.
        if (!active) {
            tag.m_128473_(BLOOD_DEBT); tag.m_128473_(FRENZY); save(owner, tag);
        }
    }

    /** Records a death-time snapshot for faction members while the victim is still intact. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (participant(victim) && FactionFortune.path(victim) != MoralityHelper.Path.NEUTRAL
            && !SoulStateHandler.isSoulRealmEntity(victim)) {
            // HIGHEST priority records the snapshot before later handlers change the victim.
            CommittedDeathLedger
                .recordDeathTimeSnapshot(event, victim);
        }
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Frenzied entities take no knockback.
        if (isFrenzied(event.getEntity())) event.setCanceled(true);
    }

    public static void directDeath(ServerPlayer player, Realm deathRealm) {
        if (player.m_9236_() instanceof ServerLevel level) {
            // The path may be NEUTRAL here, and the trailing true marks this as a direct death.
            FactionFortune.transferLoss(level, FactionFortune.path(player), deathRealm, true);
        }
    }
}
