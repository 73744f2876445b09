/*
 * Runs the wood entangle spell: it works out qi cost and damage, decides when a Taibei beast may
 * start a cast, and creates and resolves MossSeedEntity projectiles. Player and humanoid casts go
 * through beginWindup, which plays the windup VFX and queues a Windup in the shared static WINDUPS
 * list. onServerTick, or tickWindupsForGameTest, later drains each due entry into launchFrom, and
 * launchFrom calls spawn. When a seed strikes a living entity, the entity calls applyHit, which
 * checks eligible, deals damage, applies MOSS_ROOT_BIND and notifies a TAI_BEI owner.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Shared wood entangle logic for players, Taibei and humanoid casters.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MossSeedEntangle {
    /**
     * Used both as the beast cast distance limit and as the seed's travel limit in MossSeedEntity;
     * both checks compare squared distances against 36.
     */
    public static final double RANGE = 6.0D;
    public static final float SPEED = 0.75F;
    /**
     * A seed calls fizzle once its server-side tick counter goes past this value, so on its 61st
     * counted tick.
     */
    public static final int LIFETIME_TICKS = 60;
    /**
     * Share of maximum qi charged per cast. For example, max qi 100 costs ceil(8.0) = 8.
     */
    public static final double QI_FRACTION = 0.08D;
    public static final int BEAST_COOLDOWN_TICKS = 7 * 20;
    /**
     * Duration of the MOSS_ROOT_BIND effect that applyHit applies.
     */
    public static final int SLOW_TICKS = 40;

    private static final DustParticleOptions LEAF_DUST =
            new DustParticleOptions(new Vector3f(0.33F, 0.71F, 0.51F), 0.9F);

    private MossSeedEntangle() {
    }

    /**
     * Floors the cost at 1, so a small pool still pays something. For example, max qi 5 gives
     * ceil(0.4) = 1.
     */
    public static int beastQiCost(BeastCombatant beast) {
        return Math.max(1, (int) Math.ceil(beast.getMaxQi() * QI_FRACTION));
    }

    /**
     * Charges the larger of the spell's flat qiCost and 8% of max qi, so a large pool pays
     * proportionally. For example, max qi 1000 costs 80 unless the flat cost is higher.
     */
    public static long playerQiCost(CultivationData data) {
        return Math.max(Spell.MOSS_SEED_ENTANGLE.qiCost(),
                (long) Math.ceil(data.getMaxQi() * QI_FRACTION));
    }

    /**
     * Beasts use their own formula: base damage × realm factor × zhenyuan multiplier + attack
     * bonus, then the global multiplier. For example, base 10, factors 1.5 and 1.2 and bonus 2
     * give 20, and 20 at a global 1.0. Every other caster goes through SpellScalingHelper.
     */
    public static float damage(LivingEntity caster) {
        if (caster instanceof BeastCombatant beast) {
            double realmFactor = SpellBalanceTable.realmDamageFactor(beast.getRealm(),
                    beast.combatQiLayer(), beast.getLooseImmortalTribulations());
            double zhenyuanFactor = BeastZhenyuanRules.spellDamageMultiplier(
                    beast.getEffectiveZhenyuanAttrs());
            double scaled = Spell.MOSS_SEED_ENTANGLE.damage()
                    * realmFactor * zhenyuanFactor
                    + beast.beastAttackBonus();
            // Clamping in double before the cast turns a negative product into 0 and caps an
            // oversized one at Float.MAX_VALUE.
            return (float) Math.min(Float.MAX_VALUE,
                    Math.max(0.0D, scaled * ModCommonConfig.spellDamageGlobalMultiplier()));
        }
        return SpellScalingHelper.scaledDamageFloat(caster,
                Spell.MOSS_SEED_ENTANGLE, Spell.MOSS_SEED_ENTANGLE.damage());
    }

    /**
     * Gate for a Taibei seed cast. Only TAI_BEI lineage qualifies. The mob must pass m_6084_, not
     * be movement-locked, and have a valid threat target in a ServerLevel. The distance and
     * terrain checks follow.
     */
    public static boolean canStartBeast(BeastCombatant beast) {
        if (beast == null || beast.beastLineage() != BeastLineage.TAI_BEI) {
            return false;
        }
        Mob mob = beast.asMob();
        if (!mob.m_6084_() || beast.isMovementLocked()) {
            return false;
        }
        LivingEntity target = mob.m_5448_();
        if (target == null || !beast.isValidThreat(target)
                || !(mob.m_9236_() instanceof ServerLevel server)) {
            return false;
        }
        double distanceSqr = mob.m_20280_(target);
        // Accepts squared distances from 1 to 36, so 1 to 6 blocks. A target 7 blocks away (49) or
        // 0.5 blocks away (0.25) is rejected.
        if (distanceSqr > RANGE * RANGE || distanceSqr < 1.0D) {
            return false;
        }
        return !terrainBlocked(server, mob, target);
    }

    /**
     * Re-reads the target after the gate passes; the result comes from tryBeginSeedCast, not from
     * this class.
     */
    public static boolean startBeast(BeastCombatant beast) {
        if (!canStartBeast(beast)) {
            return false;
        }
        LivingEntity target = beast.asMob().m_5448_();
        return beast.tryBeginSeedCast(target);
    }

    /** Fires a seed from the caster's cast socket toward the target, or along its look direction. */
    public static void launchFrom(LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.MOSS_SEED_ENTANGLE);
        Vec3 aim;
        // The aim vector is left unnormalised here; spawn normalises it and falls back to +Z when
        // its length is near zero.
        if (target != null && target.m_6084_()) {
            aim = target.m_20191_().m_82399_().m_82546_(origin);
        } else {
            aim = caster.m_20154_();
        }
        // Damage is computed at launch time, so changes during a windup are reflected.
        spawn(server, caster, origin, aim, damage(caster));
    }

    /** Immediate launch from a Taibei caster. */
    public static void launchFromBeast(TaibeiLingheEntity caster, LivingEntity target) {
        // Skips the WINDUPS queue entirely; the seed spawns immediately.
        launchFrom(caster, target);
    }

    // ---- Windup: the seed spawns once the cast schedule's windup delay has passed ----

    private record Windup(LivingEntity caster, ServerLevel level, long dueTick) {
    }

    /**
     * Shared, unsynchronized static state that holds caster references until a windup fires, is
     * dropped, or the server stops.
     */
    private static final List<Windup> WINDUPS = new ArrayList<>();

    /** Player cast: same socket windup as beasts before the seed spawns. */
    public static boolean castPlayer(ServerPlayer player) {
        return beginWindup(player);
    }

    public static boolean castHumanoid(LivingEntity caster) {
        return beginWindup(caster);
    }

    /**
     * Returns false only on the same caster and level checks launchFrom makes; otherwise it always
     * queues and returns true.
     */
    private static boolean beginWindup(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server)
                || !caster.m_6084_()) {
            return false;
        }
        BeastSpellVfx.Schedule schedule =
                BeastSpellVfx.schedule(
                        Spell.MOSS_SEED_ENTANGLE);
        // Without a schedule the windup is 0, so dueTick is the current game time and the seed
        // fires at the next drain.
        int windup = schedule == null ? 0 : schedule.windupTicks();
        WINDUPS.add(new Windup(caster, server, server.m_46467_() + windup));
        BeastSpellVfx.cast(server, caster)
                .atSocket(Spell.MOSS_SEED_ENTANGLE)
                .run(BeastSpellVfx.Program
                        .MOSS_SEED_WINDUP);
        return true;
    }

    /**
     * Drains only in the END phase. Removal goes through the iterator so entries can leave during
     * the loop. The target is resolved at fire time and only for a Mob, so a player caster gets
     * null and fires along m_20154_.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WINDUPS.isEmpty()) {
            return;
        }
        Iterator<Windup> iterator = WINDUPS.iterator();
        while (iterator.hasNext()) {
            Windup windup = iterator.next();
            LivingEntity caster = windup.caster();
            if (!alive(windup)) {
                iterator.remove();
                continue;
            }
            // Compares against the windup's own level clock, so entries from different levels each
            // use their own time.
            if (windup.level().m_46467_() < windup.dueTick()) {
                continue;
            }
            // Removed before launching, so each windup fires at most once.
            iterator.remove();
            launchFrom(caster, caster instanceof Mob mob ? mob.m_5448_() : null);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Prevents queued casters from carrying over into the next server run.
        WINDUPS.clear();
    }

    public static void clearForGameTest() {
        WINDUPS.clear();
    }

    public static int pendingWindupsForGameTest() {
        return WINDUPS.size();
    }

    /**
     * Drops the entry if the caster is null, fails m_6084_, reports m_213877_, or is no longer in
     * the level where the windup began.
     */
    private static boolean alive(Windup windup) {
        LivingEntity caster = windup.caster();
        return caster != null && caster.m_6084_() && !caster.m_213877_()
                && caster.m_9236_() == windup.level();
    }

    /**
     * Mirrors onServerTick but ignores tick phase and touches only entries for the given level;
     * entries in other levels stay queued.
     */
    public static void tickWindupsForGameTest(ServerLevel level) {
        if (level == null || WINDUPS.isEmpty()) {
            return;
        }
        for (Iterator<Windup> iterator = WINDUPS.iterator(); iterator.hasNext();) {
            Windup windup = iterator.next();
            if (windup.level() != level) {
                continue;
            }
            if (!alive(windup)) {
                iterator.remove();
                continue;
            }
            if (level.m_46467_() < windup.dueTick()) {
                continue;
            }
            iterator.remove();
            launchFrom(windup.caster(),
                    windup.caster() instanceof Mob mob ? mob.m_5448_() : null);
        }
    }

    public static MossSeedEntity spawn(ServerLevel server, LivingEntity owner, Vec3 origin,
            Vec3 direction, float damage) {
        MossSeedEntity seed = new MossSeedEntity(server, owner);
        // A direction with squared length below 1.0E-8 cannot be normalised, so +Z is used
        // instead.
        Vec3 safe = direction.m_82556_() < 1.0E-8D
                ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        seed.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        seed.setDamage(damage);
        seed.m_6686_(safe.f_82479_, safe.f_82480_, safe.f_82481_, SPEED, 0.0F);
        // Must run after m_6034_ so launchPos is the origin the travel limit measures from.
        seed.recordLaunch();
        server.m_7967_(seed);
        BeastSpellVfx.cast(server, owner)
                .at(origin).direction(safe)
                .run(BeastSpellVfx.Program
                        .MOSS_SEED_LAUNCH);
        return seed;
    }

    /**
     * An ineligible target gets the miss effect and no damage. The root bind and the Taibei
     * notification happen only when m_6469_ accepts the damage.
     */
    public static void applyHit(ServerLevel server, MossSeedEntity seed, LivingEntity owner,
            LivingEntity target, Vec3 hitPos) {
        if (!eligible(owner, target)) {
            spawnImpactFx(server, owner, hitPos, false);
            return;
        }
        net.minecraft.world.damagesource.DamageSource halt =
                SpellDamageSourceHelper.indirectSpell(seed, owner);
        boolean accepted = target.m_6469_(halt, seed.getDamage());
        spawnImpactFx(server, owner, hitPos, accepted);
        if (!accepted) {
            return; // damage was rejected; skip the root bind
        }
        // Amplifier 0 with the three flags false, false, true, credited to the owner.
        target.m_147207_(new MobEffectInstance(ModEffects.MOSS_ROOT_BIND.get(),
                SLOW_TICKS, 0, false, false, true), owner);
        // BeastCombatant.of returns null for owners that are not beasts, which the null check
        // covers.
        BeastCombatant seedOwner = BeastCombatant.of(owner);
        if (seedOwner != null && seedOwner.beastLineage() == BeastLineage.TAI_BEI) {
            seedOwner.onSeedLanded();
        }
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_5833_()) {
            return false;
        }
        // Player targets are excluded when m_7500_ is true, or when the owner is a player and
        // m_7099_ against the target returns false.
        if (target instanceof Player player && (player.m_7500_()
                || (owner instanceof Player source
                && !source.m_7099_(player)))) {
            return false;
        }
        // A null owner skips the friendly check; the soul, sect and dome checks still receive it.
        if (owner != null && SummonOwnerRules.isFriendlyTo(owner, target)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canApplyOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner);
    }

    /**
     * Blocked when TaibeiLingheEntity.residentBetween fails, or when a ray from caster to target
     * hits any collider block. Fluids do not block the ray.
     */
    private static boolean terrainBlocked(ServerLevel server, LivingEntity caster,
            LivingEntity target) {
        if (!TaibeiLingheEntity.residentBetween(server, caster.m_20183_(), target.m_20183_())) {
            return true;
        }
        Vec3 start = caster.m_146892_();
        Vec3 end = target.m_20191_().m_82399_();
        return server.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                .m_6662_() != HitResult.Type.MISS;
    }

    /**
     * With no owner, this overload always uses the inline particles and sound.
     */
    public static void spawnImpactFx(ServerLevel server, Vec3 pos, boolean landed) {
        spawnImpactFx(server, null, pos, landed);
    }

    /**
     * Owner VFX are used only while the owner passes m_6084_. Otherwise a hit gives 14 dust plus 8
     * secondary particles and a sound, and a miss gives 6 plus 3 and no sound.
     */
    public static void spawnImpactFx(ServerLevel server, @Nullable LivingEntity owner,
            Vec3 pos, boolean landed) {
        // Prefer the owner's cast VFX; the inline leaf-dust fallback only runs
        // for impacts with no live owner entity.
        if (owner != null && owner.m_6084_()) {
            BeastSpellVfx.cast(server, owner)
                    .at(pos)
                    .run(landed
                            ? BeastSpellVfx.Program
                                    .MOSS_SEED_IMPACT_HIT
                            : BeastSpellVfx.Program
                                    .MOSS_SEED_IMPACT_MISS);
            return;
        }
        server.m_8767_(LEAF_DUST, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                landed ? 14 : 6, 0.18D, 0.18D, 0.18D, 0.04D);
        server.m_8767_(ParticleTypes.f_123749_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                landed ? 8 : 3, 0.2D, 0.1D, 0.2D, 0.02D);
        if (landed) {
            server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    SoundEvents.f_144073_, SoundSource.NEUTRAL, 0.9F, 0.9F);
        }
    }

    /**
     * Converts the position to a BlockPos and defers to ChunkResidency.
     */
    static boolean resident(ServerLevel server, Vec3 pos) {
        return ChunkResidency.isResident(server,
                BlockPos.m_274446_(pos));
    }
}
