/*
 * Fireball projectile that casts the FIREBALL spell and has two modes. In the normal mode it can
 * add extra direct-hit damage and replaces the parent impact with an explosion of configured
 * power; that explosion checks protection and friendship rules for each target and breaks terrain
 * only when mob griefing allows it. In the terrain-only breach mode, set through
 * setTerrainOnlyObstacleBreach with a wandering cultivator as owner, it ignores living entities
 * and, on hitting the first planned block, re-checks a lease of one to four block positions and
 * breaks them in order. Server-side ticks end the fireball after MAX_LIFETIME_TICKS, or when a
 * recorded Difu reaper owner no longer qualifies. Breach state, power, damage and age persist
 * through m_7380_ and m_7378_.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.NpcObstacleBreaching;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.NotNull;

/**
 * Custom fireball projectile for spells.
 *
 * <p>Can carry an extra direct-hit {@link #extraDamage} value on top of the
 * normal fireball behavior. Set to 0 by default.
 */
public class TeldavoFireballEntity extends LargeFireball implements ElementalSpellCarrier {
    /**
     * Server-side tick budget; lifetimeTicks is counted against it in m_8119_ and clamped to it on
     * load.
     */
    private static final int MAX_LIFETIME_TICKS = 300;

    @Override
    public Spell originatingSpell() {
        return Spell.FIREBALL;
    }

    @Override
    public SpellElement spellElement() {
        return SpellElement.FIRE;
    }

    /**
     * Direct-hit damage added after the parent hit; kept at zero whenever
     * terrainOnlyObstacleBreach is set.
     */
    private int extraDamage = 0;
    /**
     * Explosion power used at impact instead of the parent's own; never negative, since each place
     * that writes it clamps to zero or more.
     */
    private int configuredExplosionPower = 1;
    private int lifetimeTicks = 0;
    /**
     * UUID of a Difu reaper owner, set only when m_5602_ receives such an NPC; while non-null,
     * each server tick checks that the owner still matches.
     */
    private UUID difuReaperOwnerUuid;
    private boolean terrainOnlyObstacleBreach;
    /**
     * Breach lease: ordered, immutable block positions with the first one expected to be the block
     * hit. It is empty whenever the lease was rejected or not restored, and an empty lease makes a
     * terrain-only fireball end on impact.
     */
    private List<BlockPos> obstacleBreachBlocks = List.of();
    private UUID obstacleBreachCasterUuid;
    private UUID obstacleBreachTargetUuid;

    public TeldavoFireballEntity(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    /**
     * The owner must be set first, because it also supplies the rotation and start position. The
     * direction is normalised and scaled to 0.1 per unit: dx=3, dy=0, dz=4 gives length 5, so the
     * stored components are 0.06, 0 and 0.08. A zero vector leaves those fields unchanged.
     */
    public TeldavoFireballEntity(Level level, LivingEntity owner, double dx, double dy, double dz, int explosionPower) {
        super(ModEntities.TELDAVO_FIREBALL.get(), level);
        this.m_5602_(owner);
        this.m_19915_(owner.m_146908_(), owner.m_146909_());
        this.m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
        this.m_20090_();
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length != 0.0) {
            this.f_36813_ = dx / length * 0.1;
            this.f_36814_ = dy / length * 0.1;
            this.f_36815_ = dz / length * 0.1;
        }
        this.configuredExplosionPower = Math.max(0, explosionPower);
    }

    /**
     * Set direct-hit extra damage (added on top of normal fireball behavior).
     */
    public void setExtraDamage(int v) {
        // Negative values clamp to 0, and a terrain-only fireball always stores 0.
        this.extraDamage = terrainOnlyObstacleBreach ? 0 : Math.max(0, v);
    }

    public int getExtraDamage() {
        return extraDamage;
    }

    /** Configure this fireball as a terrain-only NPC path breach; returns whether the planned blocks were accepted. */
    public boolean setTerrainOnlyObstacleBreach(@NotNull UUID targetId, List<BlockPos> plannedBlocks) {
        // The terrain-only flag is set before validation and stays set even on rejection. A
        // rejected fireball therefore still ignores living entities, carries an empty lease and is
        // ended at impact without breaking anything.
        this.terrainOnlyObstacleBreach = true;
        this.extraDamage = 0;
        // Accepts only a wandering cultivator owner, so m_5602_ must have been called before this.
        // The target must be non-null, and the plan must hold between 1 and 4 blocks.
        if (!(this.m_19749_() instanceof WanderingCultivatorEntity npc)
                || targetId == null || plannedBlocks == null || plannedBlocks.isEmpty()
                || plannedBlocks.size() > 4) {
            this.obstacleBreachBlocks = List.of();
            this.obstacleBreachCasterUuid = null;
            this.obstacleBreachTargetUuid = null;
            return false;
        }
        // Each position is stored through m_7949_ in a new list, so later changes to the caller's
        // list or positions do not alter the lease. A single null entry rejects the whole plan.
        List<BlockPos> copy = new ArrayList<>(plannedBlocks.size());
        for (BlockPos pos : plannedBlocks) {
            if (pos == null) {
                this.obstacleBreachBlocks = List.of();
                this.obstacleBreachCasterUuid = null;
                this.obstacleBreachTargetUuid = null;
                return false;
            }
            copy.add(pos.m_7949_());
        }
        this.terrainOnlyObstacleBreach = true;
        this.obstacleBreachBlocks = List.copyOf(copy);
        this.obstacleBreachCasterUuid = npc.m_20148_();
        this.obstacleBreachTargetUuid = targetId;
        this.extraDamage = 0;
        return true;
    }

    public boolean isTerrainOnlyObstacleBreach() {
        return terrainOnlyObstacleBreach;
    }

    @Override
    protected boolean m_5603_(Entity candidate) {
        // A breaching fireball passes through living entities and can still collide with anything
        // else that the parent accepts.
        if (terrainOnlyObstacleBreach && candidate instanceof LivingEntity) {
            return false;
        }
        return super.m_5603_(candidate);
    }

    public List<BlockPos> obstacleBreachBlocksForGameTest() {
        return obstacleBreachBlocks;
    }

    @Override
    public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        // Any other owner, or a cultivator that is not a reaper, clears the UUID, so the per-tick
        // owner check is then skipped.
        this.difuReaperOwnerUuid = owner instanceof WanderingCultivatorEntity npc && npc.isDifuReaper()
                ? owner.m_20148_() : null;
    }

    /** Scales the extra damage; non-finite multipliers are ignored and terrain-only breaches stay at zero. */
    public void multiplyExtraDamage(double multiplier) {
        // Breach fireballs never gain damage from multipliers.
        if (terrainOnlyObstacleBreach) {
            extraDamage = 0;
            return;
        }
        // NaN or infinite values count as 1, and negatives count as 0. Example: extraDamage 7
        // times 1.5 gives 10.5, which rounds to 11; times -2 gives 0.
        double factor = Double.isFinite(multiplier) ? Math.max(0.0, multiplier) : 1.0;
        extraDamage = Math.max(0, (int) Math.round(extraDamage * factor));
    }

    @Override
    public void m_8119_() {
        // Time stasis is checked before any counting, so a paused fireball neither ages nor reacts
        // to its owner.
        if (com.teldavo.cultivation.event.TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        if (!this.m_9236_().f_46443_) {
            Entity owner = this.m_19749_();
            // The fireball ends when a recorded reaper owner is gone, has changed identity, has
            // lost reaper status, fails m_6084_ or reports m_213877_.
            if (difuReaperOwnerUuid != null && (!(owner instanceof WanderingCultivatorEntity npc)
                    || !difuReaperOwnerUuid.equals(npc.m_20148_())
                    || !npc.isDifuReaper() || !npc.m_6084_() || npc.m_213877_())) {
                this.m_146870_();
                return;
            }
            // Pre-increment means the 300th counted server tick ends the fireball. A value loaded
            // at 300 ends it on the next server tick.
            if (++lifetimeTicks >= MAX_LIFETIME_TICKS) {
                this.m_146870_();
                return;
            }
        }
        super.m_8119_();
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        // Breach fireballs neither damage nor trigger the parent hit logic on entities.
        if (terrainOnlyObstacleBreach) {
            return;
        }
        // Skip the direct hit entirely for targets the soul state or sect rules protect.
        Entity owner = this.m_19749_();
        if (!this.m_9236_().f_46443_
                && result.m_82443_() instanceof LivingEntity living) {
            if (!SoulStateHandler.canOrdinaryAffect(owner, living)
                    || (owner instanceof LivingEntity livingOwner
                            && !SectCombatHandler.canApplyOffensiveEffect(
                                    livingOwner, living))) {
                return;
            }
        }
        super.m_5790_(result);
        // Extra damage is applied only on the server and only when positive, after the parent's
        // own hit has run.
        if (this.m_9236_().f_46443_) return;
        if (extraDamage <= 0) return;

        // The sect rule is checked again against the current target, and only a target that passes
        // m_6084_ takes the extra damage.
        if (result.m_82443_() instanceof LivingEntity living && living.m_6084_()) {
            if (owner instanceof LivingEntity livingOwner
                    && !SectCombatHandler.canApplyOffensiveEffect(
                            livingOwner, living)) {
                return;
            }
            // f_19802_ is zeroed just before this second m_6469_ call. The damage source comes
            // from m_269453_ with this fireball and its owner, and is tagged through
            // SpellDamageSourceHelper.markSpell.
            living.f_19802_ = 0;
            living.m_6469_(SpellDamageSourceHelper.markSpell(
                    this.m_269291_().m_269453_(this, this.m_19749_())),
                    extraDamage);
        }
    }

    /**
     * Override the impact point: replace the vanilla explosion with a
     * configured-power explosion that breaks terrain only if mob griefing is
     * enabled in the level's gamerules; otherwise it only affects entities.
     */
    @Override
    protected void m_6532_(@NotNull HitResult result) {
        // Breach mode uses its own impact path and never explodes.
        if (terrainOnlyObstacleBreach) {
            handleTerrainOnlyObstacleBreach(result);
            return;
        }

        // We still hit the entity damage path.
        if (result instanceof EntityHitResult er) {
            // Entity and block hits are dispatched before the explosion, so direct-hit damage
            // lands first.
            this.m_5790_(er);
        } else if (result instanceof BlockHitResult br) {
            this.m_8060_(br);
        }

        if (this.m_9236_().f_46443_) return;

        if (this.m_9236_() instanceof ServerLevel sl) {
            boolean mobGriefing = sl.m_46469_().m_46207_(GameRules.f_46132_);
            // Terrain breaking uses MOB interaction; without mob griefing the explosion is entity-only.
            Entity spellOwner = this.m_19749_();
            LivingEntity livingOwner = spellOwner instanceof LivingEntity living ? living : null;
            // Ownerless fireballs act as their own caster for barrier, dome and terrain checks.
            Entity terrainCaster = spellOwner != null ? spellOwner : this;
            float explosionPower = configuredExplosionPower;
            Vec3 explosionCenter = this.m_20182_();
            // Barrier radius is power + 2 with a floor of 2: power 1 gives 3, and power 0 gives 2.
            // Barrier damage floors at 1, so a fireball with 0 extra damage still reports 1.
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(sl,
                    result.m_82450_(),
                    Math.max(2.0, configuredExplosionPower + 2.0),
                    terrainCaster, Math.max(1.0F, this.getExtraDamage()));
            float explosionCenterDamage = Math.max(1.0F,
                    this.getExtraDamage());
            // Dome and soul-state checks apply to every target. The friendliness and sect checks
            // apply only when the owner is a living entity, so an ownerless fireball skips them.
            Predicate<LivingEntity> eligible = target ->
                    !SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                            target, terrainCaster)
                            && SoulStateHandler.canOrdinaryAffect(terrainCaster, target)
                            && (livingOwner == null
                                    || (!SummonOwnerRules.isFriendlyTo(livingOwner, target)
                                            && SectCombatHandler.canApplyOffensiveEffect(
                                                    livingOwner, target)));
            // Personal shields inside the explosion's entity radius are settled first. The owner
            // UUIDs returned are passed to the explosion marker so it can treat those entities as
            // already resolved.
            Set<UUID> shieldResolvedOwners =
                            PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(sl,
                            explosionCenter, SpellExplosionMarker.
                                    vanillaEntityEffectRadius(explosionPower),
                            this, explosionCenterDamage, eligible);
            // With mob griefing off, no terrain is touched. Otherwise the terrain helper picks the
            // interaction starting from MOB, and it may return NONE, which also leads to the
            // entity-only path.
            Level.ExplosionInteraction interaction = mobGriefing
                    ? SpellTerrainDestructionHelper.explosionInteraction(sl,
                            terrainCaster, this.m_20182_(),
                            Level.ExplosionInteraction.MOB)
                    : Level.ExplosionInteraction.NONE;
            // The marker scope is closed by try-with-resources once the explosion call returns or
            // throws.
            try (var ignored = SpellExplosionMarker.spellExplosion(
                    shieldResolvedOwners, explosionCenter, explosionPower,
                    explosionCenterDamage, eligible)) {
                if (interaction == Level.ExplosionInteraction.NONE) {
                    SpellExplosionMarker.explodeEntitiesOnly(sl, this,
                            this.m_20182_(), explosionPower);
                } else {
                    sl.m_255391_(
                            this,
                            this.m_20185_(), this.m_20186_(), this.m_20189_(),
                            explosionPower,
                            false,
                            interaction);
                }
            }
            // After exploding, the fireball ends itself.
            this.m_146870_();
            return;
        }
    }

    private void handleTerrainOnlyObstacleBreach(HitResult result) {
        // An entity hit is ignored and does not end the fireball, so it can keep flying toward its
        // planned block.
        if (result instanceof EntityHitResult) {
            return;
        }
        if (!(result instanceof BlockHitResult blockHit)
                || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Any change since launch ends the fireball without breaking blocks. That covers the owner
        // (identity, m_6084_, m_213877_, level), the stored caster and target, the lease size, and
        // the world rule for NPC breaches.
        if (!(this.m_19749_() instanceof WanderingCultivatorEntity npc)
                || !npc.m_6084_() || npc.m_213877_()
                || npc.m_9236_() != level || obstacleBreachCasterUuid == null
                || !obstacleBreachCasterUuid.equals(npc.m_20148_())
                || obstacleBreachTargetUuid == null || obstacleBreachBlocks.isEmpty()
                || obstacleBreachBlocks.size() > 4
                || !NpcObstacleBreaching.worldAllowsNpcFireballBreach(level, npc)) {
            this.m_146870_();
            return;
        }
        // The hit block must be the first lease block, and the full lease plus the NPC's trace
        // must still hold before anything is broken.
        if (!obstacleBreachBlocks.get(0).equals(blockHit.m_82425_())
                || !isValidRemainingObstacleLease(level, npc, 0)
                || !NpcObstacleBreaching.impactTraceMatchesLease(npc,
                obstacleBreachTargetUuid, obstacleBreachBlocks, 0)) {
            this.m_146870_();
            return;
        }
        // Before each block, the world rule, the lease and the trace are checked again, with i
        // blocks counted as already processed. A failure or refused destroy stops the loop and
        // leaves earlier blocks broken.
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            if (!NpcObstacleBreaching.worldAllowsNpcFireballBreach(level, npc)
                    || !isValidRemainingObstacleLease(level, npc, i)
                    || !NpcObstacleBreaching.impactTraceMatchesLease(npc,
                            obstacleBreachTargetUuid, obstacleBreachBlocks, i)) {
                this.m_146870_();
                return;
            }
            BlockPos pos = obstacleBreachBlocks.get(i);
            if (!SpellTerrainDestructionHelper.destroyBlock(level, pos, true,
                    this, npc)) {
                this.m_146870_();
                return;
            }
        }
        // Particle and sound are played only after every lease block has been broken, at the hit
        // point and block.
        level.m_8767_(ParticleTypes.f_123813_,
                blockHit.m_82450_().f_82479_, blockHit.m_82450_().f_82480_,
                blockHit.m_82450_().f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, blockHit.m_82425_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.75F, 1.15F);
        this.m_146870_();
    }

    private boolean isValidRemainingObstacleLease(ServerLevel level,
                                                  WanderingCultivatorEntity npc,
                                                  int processedCount) {
        // Checks that the lease still has a breachable two-row shape. processedCount blocks must
        // already be clear, and the rest must still be solid and breakable.
        if (processedCount < 0
                || processedCount > obstacleBreachBlocks.size()
                || obstacleBreachBlocks.isEmpty()
                || obstacleBreachBlocks.size() > 4) {
            return false;
        }
        Set<BlockPos> unique = new HashSet<>(obstacleBreachBlocks.size());
        int eyeRowY = Integer.MIN_VALUE;
        // Every position must be unique, lie within the level's height range, pass m_6857_ and sit
        // in a chunk that m_7131_ returns. Chunk coordinates come from shifting by 4: x=-1 gives
        // chunk -1, and x=33 gives chunk 2.
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            BlockPos pos = obstacleBreachBlocks.get(i);
            if (pos == null || !unique.add(pos)) {
                return false;
            }
            eyeRowY = Math.max(eyeRowY, pos.m_123342_());
            if (pos.m_123342_() < level.m_141937_()
                    || pos.m_123342_() >= level.m_151558_()
                    || !level.m_6857_().m_61937_(pos)
                    || level.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                return false;
            }
        }
        // The eye row is the highest Y, and every block must lie on it or one below. Up to two eye
        // blocks come first, and two eye blocks must be at m_123333_ distance 1.
        List<BlockPos> eyeRow = new ArrayList<>(2);
        boolean sawFeetRow = false;
        int previousFeetEyeIndex = Integer.MAX_VALUE;
        for (BlockPos pos : obstacleBreachBlocks) {
            if (pos.m_123342_() == eyeRowY) {
                if (sawFeetRow || eyeRow.size() >= 2) {
                    return false;
                }
                if (!eyeRow.isEmpty()
                        && eyeRow.get(eyeRow.size() - 1).m_123333_(pos) != 1) {
                    return false;
                }
                eyeRow.add(pos);
            } else if (pos.m_123342_() == eyeRowY - 1) {
                sawFeetRow = true;
                int matchingEye = eyeRow.indexOf(pos.m_7494_());
                if (matchingEye < 0 || matchingEye >= previousFeetEyeIndex) {
                    return false;
                }
                previousFeetEyeIndex = matchingEye;
            } else {
                return false;
            }
        }
        if (eyeRow.isEmpty() || eyeRow.size() > 2) {
            return false;
        }
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            BlockPos pos = obstacleBreachBlocks.get(i);
            // Blocks already processed must pass m_60795_. Remaining blocks are rejected if their
            // collision shape for the NPC passes m_83281_, if they are a physical personal shield
            // barrier, or if the terrain helper refuses to break them.
            if (i < processedCount) {
                if (!level.m_8055_(pos).m_60795_()) return false;
            } else {
                var state = level.m_8055_(pos);
                if (state.m_60742_(level, pos,
                                net.minecraft.world.phys.shapes.CollisionContext.m_82750_(npc))
                        .m_83281_()
                        || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(
                                state)
                        || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)) {
                    return false;
                }
            }
        }
        // Every eye cell needs a passable cell below it, unless that cell is itself part of the breach.
        for (BlockPos eyeCell : eyeRow) {
            BlockPos feetCell = eyeCell.m_7495_();
            if (unique.contains(feetCell)) {
                continue;
            }
            // The cell below an eye cell is checked only against the level's minimum height. Its
            // NPC collision shape must pass m_83281_, which is the opposite of the test applied to
            // remaining breach blocks.
            if (!(feetCell.m_123342_() >= level.m_141937_()
                    && level.m_6857_().m_61937_(feetCell)
                    && level.m_7726_().m_7131_(
                    feetCell.m_123341_() >> 4, feetCell.m_123343_() >> 4) != null
                    && level.m_8055_(feetCell).m_60742_(level, feetCell,
                            net.minecraft.world.phys.shapes.CollisionContext.m_82750_(npc))
                    .m_83281_())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // The mod's integer key takes priority, and the parent's ExplosionPower key is used as a
        // fallback.
        if (tag.m_128441_("TeldavoExplosionPower")) {
            this.configuredExplosionPower = Math.max(0, tag.m_128451_(
                    "TeldavoExplosionPower"));
        } else if (tag.m_128441_("ExplosionPower")) {
            this.configuredExplosionPower = Math.max(0, (int) tag.m_128445_(
                    "ExplosionPower"));
        }
        this.extraDamage = Math.max(0, tag.m_128451_("TeldavoExtraDamage"));
        // The saved age is clamped to 0..300, so a corrupt value cannot extend or reverse the
        // lifetime.
        this.lifetimeTicks = Math.max(0, Math.min(MAX_LIFETIME_TICKS,
                tag.m_128451_("TeldavoLifetimeTicks")));
        this.difuReaperOwnerUuid = tag.m_128403_("TeldavoDifuReaperOwner")
                ? tag.m_128342_("TeldavoDifuReaperOwner") : null;
        // Any breach key counts as a claim of breach mode. A claim that fails full validation
        // keeps the fireball terrain-only with an empty lease and zero damage, so it ends on
        // impact harmlessly.
        boolean claimedTerrainOnly = terrainOnlyObstacleBreach
                || tag.m_128441_("TeldavoTerrainOnlyBreach")
                || tag.m_128441_("TeldavoTerrainOnlyBreachCaster")
                || tag.m_128441_("TeldavoTerrainOnlyBreachTarget")
                || tag.m_128441_("TeldavoTerrainOnlyBreachBlocks");
        // 12 = long array tag type
        long[] packedBreachBlocks = tag.m_128425_("TeldavoTerrainOnlyBreachBlocks",
                12)
                ? tag.m_128467_("TeldavoTerrainOnlyBreachBlocks") : new long[0];
        // 1 = byte tag type
        boolean validBreach = tag.m_128425_("TeldavoTerrainOnlyBreach",
                1)
                && tag.m_128471_("TeldavoTerrainOnlyBreach")
                && tag.m_128403_("TeldavoTerrainOnlyBreachCaster")
                && tag.m_128403_("TeldavoTerrainOnlyBreachTarget")
                && packedBreachBlocks.length >= 1 && packedBreachBlocks.length <= 4;
        // Decoded positions are not shape-checked here, since isValidRemainingObstacleLease checks
        // them at impact.
        if (validBreach) {
            List<BlockPos> decoded = new ArrayList<>(packedBreachBlocks.length);
            for (long packed : packedBreachBlocks) {
                decoded.add(BlockPos.m_122022_(packed));
            }
            terrainOnlyObstacleBreach = true;
            obstacleBreachBlocks = List.copyOf(decoded);
            obstacleBreachCasterUuid = tag.m_128342_("TeldavoTerrainOnlyBreachCaster");
            obstacleBreachTargetUuid = tag.m_128342_("TeldavoTerrainOnlyBreachTarget");
            extraDamage = 0;
        } else {
            terrainOnlyObstacleBreach = claimedTerrainOnly;
            obstacleBreachBlocks = List.of();
            obstacleBreachCasterUuid = null;
            obstacleBreachTargetUuid = null;
            if (claimedTerrainOnly) extraDamage = 0;
        }
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Breach keys are removed first, because on load the mere presence of any of them marks
        // the fireball as terrain-only.
        tag.m_128473_("TeldavoTerrainOnlyBreach");
        tag.m_128473_("TeldavoTerrainOnlyBreachCaster");
        tag.m_128473_("TeldavoTerrainOnlyBreachTarget");
        tag.m_128473_("TeldavoTerrainOnlyBreachBlocks");
        tag.m_128405_("TeldavoExplosionPower", configuredExplosionPower);
        tag.m_128405_("TeldavoExtraDamage", extraDamage);
        tag.m_128405_("TeldavoLifetimeTicks", lifetimeTicks);
        if (difuReaperOwnerUuid != null) {
            tag.m_128362_("TeldavoDifuReaperOwner", difuReaperOwnerUuid);
        }
        if (terrainOnlyObstacleBreach) {
            tag.m_128379_("TeldavoTerrainOnlyBreach", true);
        }
        // Lease details are written only under the same conditions that loading accepts. Each
        // position is packed with m_121878_, and loading decodes it with m_122022_.
        if (terrainOnlyObstacleBreach && obstacleBreachCasterUuid != null
                && obstacleBreachTargetUuid != null && !obstacleBreachBlocks.isEmpty()
                && obstacleBreachBlocks.size() <= 4) {
            tag.m_128362_("TeldavoTerrainOnlyBreachCaster", obstacleBreachCasterUuid);
            tag.m_128362_("TeldavoTerrainOnlyBreachTarget", obstacleBreachTargetUuid);
            long[] packed = new long[obstacleBreachBlocks.size()];
            for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
                packed[i] = obstacleBreachBlocks.get(i).m_121878_();
            }
            tag.m_128388_("TeldavoTerrainOnlyBreachBlocks", packed);
        }
    }

    public int lifetimeTicksForGameTest() {
        return lifetimeTicks;
    }

    public static int maxLifetimeTicksForGameTest() {
        return MAX_LIFETIME_TICKS;
    }

    /**
     * Factory with the two-argument constructor's signature, which leaves power 1, no owner and no
     * extra damage.
     */
    public static TeldavoFireballEntity create(
            EntityType<TeldavoFireballEntity> type, Level level) {
        return new TeldavoFireballEntity(type, level);
    }

    public static EntityType<TeldavoFireballEntity> typeRef() {
        return ModEntities.TELDAVO_FIREBALL.get();
    }
}
