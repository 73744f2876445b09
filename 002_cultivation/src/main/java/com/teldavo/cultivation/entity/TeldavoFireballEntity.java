/*
 * Defines a fireball projectile whose impact either deals spell damage with an explosion or, in a
 * terrain-only mode, breaks up to four planned blocks for an NPC caster. The casting constructor
 * aims it from the owner's position, and m_8119_ ends it when its Difu reaper owner stops matching
 * or when its lifetime runs out. On impact, m_6532_ sends ordinary hits through the entity gate
 * and extra damage in m_5790_, then settles domes and personal shields before a marked explosion.
 * The terrainOnlyObstacleBreach flag is shared by several methods and turns off contact damage in
 * each of them. The breach lease is set by setTerrainOnlyObstacleBreach, checked again at impact,
 * and carried through m_7380_ and m_7378_.
 */
package com.teldavo.cultivation.entity;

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
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
 * Has two constructors: the (type, level) one serves create, and the owner-based one serves
 * casting.
 */
public class TeldavoFireballEntity extends LargeFireball {
    /** Spells serialize elapsed lifetime, so unload/reload paths must retain the same deadline. */
    private static final int MAX_LIFETIME_TICKS = 300;

    /**
     * Kept non-negative by every setter and by loading, and forced to 0 wherever
     * terrainOnlyObstacleBreach is set.
     */
    private int extraDamage = 0;
    /**
     * Defaults to 1 for the registry constructor; the casting constructor and loading clamp
     * negatives to 0.
     */
    private int configuredExplosionPower = 1;
    private int lifetimeTicks = 0;
    /**
     * Written only by the m_5602_ override and by loading; while non-null, m_8119_ ties this
     * projectile's life to that caster.
     */
    private UUID difuReaperOwnerUuid;
    /**
     * No code in this class sets it back to false, and m_7378_ ORs in the current value, so the
     * mode survives every save and reload.
     */
    private boolean terrainOnlyObstacleBreach;
    /**
     * Unmodifiable, holding 1 to 4 cells while a lease exists and empty otherwise; index 0 must be
     * the block actually hit.
     */
    private List<BlockPos> obstacleBreachBlocks = List.of();
    /**
     * Caster and target are both null whenever no lease is held; at impact the caster must equal
     * the owner's m_20148_.
     */
    private UUID obstacleBreachCasterUuid;
    private UUID obstacleBreachTargetUuid;

    /**
     * Sets no owner or direction, so every field keeps its default until m_7378_ or the setters
     * fill it.
     */
    public TeldavoFireballEntity(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    /**
     * Takes position and rotation from owner and scales the direction to a step of 0.1; the fields
     * stay at their super values for a zero vector.
     */
    public TeldavoFireballEntity(Level level, LivingEntity owner,
                                   double dx, double dy, double dz, int explosionPower) {
        super(ModEntities.TELDAVO_FIREBALL.get(), level);
        m_5602_(owner);
        m_19915_(owner.m_146908_(), owner.m_146909_());
        m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
        m_20090_();
        // Worked example: dx=3, dy=0, dz=4 gives a length of 5, so the three fields become 0.06, 0
        // and 0.08.
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length != 0) {
            this.f_36813_ = dx / length * 0.1;
            this.f_36814_ = dy / length * 0.1;
            this.f_36815_ = dz / length * 0.1;
        }
        this.configuredExplosionPower = Math.max(0, explosionPower);
    }

    /**
     * Once terrain-only, any value gives 0; otherwise negatives clamp, so -5 becomes 0 and 7 stays
     * 7.
     */
    public void setExtraDamage(int v) {
        this.extraDamage = terrainOnlyObstacleBreach ? 0 : Math.max(0, v);
    }

    public int getExtraDamage() {
        return extraDamage;
    }

    /**
     * Converts this projectile into a terrain-only NPC obstacle breach: no direct
     * contact damage survives.
     */
    public boolean setTerrainOnlyObstacleBreach(@NotNull UUID targetId,
                                                List<BlockPos> plannedBlocks) {
        // The flag goes up before any validation, so even a rejected lease leaves the projectile
        // terrain-only with no extra damage; a false return only means no blocks were recorded.
        this.terrainOnlyObstacleBreach = true;
        this.extraDamage = 0;
        // A lease needs a WanderingCultivatorEntity owner already set, a target and 1 to 4 planned
        // cells; anything else falls through to the clearing below.
        if (m_19749_() instanceof WanderingCultivatorEntity npc
                && targetId != null
                && plannedBlocks != null
                && !plannedBlocks.isEmpty()
                && plannedBlocks.size() <= 4) {
            // A single null element throws the whole plan away instead of being skipped.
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
            // List.copyOf makes the lease unmodifiable, and the list is separate from the caller's
            // list.
            this.obstacleBreachBlocks = List.copyOf(copy);
            this.obstacleBreachCasterUuid = npc.m_20148_();
            this.obstacleBreachTargetUuid = targetId;
            this.extraDamage = 0;
            return true;
        }
        // Reached when the owner, target or size check fails; it clears any earlier lease but
        // keeps the terrain-only flag.
        this.obstacleBreachBlocks = List.of();
        this.obstacleBreachCasterUuid = null;
        this.obstacleBreachTargetUuid = null;
        return false;
    }

    public boolean isTerrainOnlyObstacleBreach() { return terrainOnlyObstacleBreach; }

    /**
     * While terrain-only, living candidates are always refused; other candidates still get the
     * super decision.
     */
    @Override protected boolean m_5603_(Entity candidate) {
        if (terrainOnlyObstacleBreach && candidate instanceof LivingEntity) return false;
        return super.m_5603_(candidate);
    }

    /**
     * Hands out the stored list itself, which cannot be modified because it comes from List.copyOf
     * or List.of.
     */
    public List<BlockPos> obstacleBreachBlocksForGameTest() { return obstacleBreachBlocks; }

    /**
     * Recomputed on each call, so passing a non-reaper owner clears an earlier reaper UUID.
     */
    @Override public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        // Remember a Difu reaper caster so the fireball can die together with it.
        difuReaperOwnerUuid = owner instanceof WanderingCultivatorEntity npc
                && npc.isDifuReaper() ? owner.m_20148_() : null;
    }

    /** Applies dynamic spell rules without letting non-finite bindings corrupt the projectile. */
    public void multiplyExtraDamage(double multiplier) {
        // A terrain-only breach never deals extra damage.
        if (terrainOnlyObstacleBreach) {
            extraDamage = 0;
            return;
        }
        // Non-finite values act as 1.0 and negatives as 0: extraDamage 7 with 1.5 gives
        // round(10.5)=11, with NaN it stays 7, and with -2 it becomes 0.
        double safeMultiplier = Double.isFinite(multiplier) ? Math.max(0.0, multiplier) : 1.0;
        extraDamage = Math.max(0, (int) Math.round(extraDamage * safeMultiplier));
    }

    @Override
    public void m_8119_() {
        // Runs before the lifetime count, so paused ticks neither age the projectile nor check the
        // owner.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        if (!m_9236_().f_46443_) {
            // A Difu reaper's fireball only lives while that exact caster is alive and still a reaper.
            Entity owner = m_19749_();
            // Ends the projectile if the owner is missing or is another entity, has a different
            // UUID, is no longer a reaper, fails m_6084_ or reports m_213877_.
            if (difuReaperOwnerUuid != null
                    && !(owner instanceof WanderingCultivatorEntity npc
                    && difuReaperOwnerUuid.equals(npc.m_20148_())
                    && npc.isDifuReaper()
                    && npc.m_6084_() && !npc.m_213877_())) {
                this.m_146870_(); return;
            }
            // Pre-increment: a count loaded as 299 reaches 300 on the first tick and ends there.
            if (++lifetimeTicks >= MAX_LIFETIME_TICKS) {
                this.m_146870_();
                return;
            }
        }
        // Reached only when stasis did not pause the tick and neither server-side check ended it.
        super.m_8119_();
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        // Terrain-only projectiles ignore entity impacts entirely, skipping super as well.
        if (terrainOnlyObstacleBreach) return;
        // Skip the whole impact on targets the owner is not allowed to affect.
        Entity owner = m_19749_();
        // The gate applies only to living targets; with a non-living owner, only the
        // SoulStateHandler check decides.
        if (!m_9236_().f_46443_
                && result.m_82443_() instanceof LivingEntity target
                && (!SoulStateHandler.canOrdinaryAffect(owner, target)
                || owner instanceof LivingEntity ownerLiving
                && !SectCombatHandler.canApplyOffensiveEffect(ownerLiving, target))) return;
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Extra damage is a second hit that comes after super's own impact handling, and it
        // happens only on the non-f_46443_ side.
        if (extraDamage <= 0) return;
        // m_6084_ is checked again because super's hit may already have changed the target.
        if (result.m_82443_() instanceof LivingEntity target
                && target.m_6084_()
                && (!(owner instanceof LivingEntity ownerLiving)
                    || SectCombatHandler.canApplyOffensiveEffect(ownerLiving, target))) {
            // f_19802_ is zeroed right before m_6469_, and the damage source is marked as a spell
            // and built from this projectile and its owner.
            target.f_19802_ = 0;
            target.m_6469_(SpellDamageSourceHelper.markSpell(
                    m_269291_().m_269453_(this, m_19749_())), extraDamage);
        }
    }

    @Override
    protected void m_6532_(@NotNull HitResult result) {
        // The breach path replaces the whole impact, with no entity dispatch and no explosion.
        if (terrainOnlyObstacleBreach) {
            handleTerrainOnlyObstacleBreach(result);
            return;
        }
        // Calls this class's m_5790_ override, so its soul and sect gate also applies here.
        if (result instanceof EntityHitResult entityHit) {
            this.m_5790_(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            this.m_8060_(blockHit);
        }
        if (m_9236_().f_46443_) return;
        // The whole blast section is skipped when the level is not a ServerLevel, and m_146870_ is
        // then not called here.
        if (m_9236_() instanceof ServerLevel server) {
            boolean mobGriefing = server.m_46469_().m_46207_(GameRules.f_46132_);
            Entity spellOwner = m_19749_();
            LivingEntity livingOwner = spellOwner instanceof LivingEntity living ? living : null;
            // Fall back to the projectile itself while the owner is not resolved.
            Entity terrainCaster = spellOwner != null ? spellOwner : this;
            float explosionPower = configuredExplosionPower;
            // The dome call below uses radius max(2, power+2) and strength max(1, extraDamage):
            // power 1 with no extra damage gives 3.0 and 1.0, and power 4 with 9 extra gives 6.0
            // and 9.0.
            Vec3 explosionCenter = m_20182_();
            // Let sect domes and personal shields settle the blast before the explosion itself.
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(server, result.m_82450_(),
                    Math.max(2.0D, configuredExplosionPower + 2.0D), terrainCaster,
                    Math.max(1.0F, getExtraDamage()));
            // The filter exempts targets under the caster's own dome, targets the soul state
            // forbids, and, with a living owner, friendly targets or those sect rules protect; the
            // returned owner set is then handed to the explosion marker.
            Set<UUID> shieldResolvedOwners = PersonalSpiritShieldHandler
                    .settlePersonalBarrierAreaHits(server, explosionCenter,
                            SpellExplosionMarker.vanillaEntityEffectRadius(explosionPower),
                            this, SpellExplosionMarker.conservativeVanillaDamageEquivalent(explosionPower),
                            target -> !SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                                    target, terrainCaster)
                                    && SoulStateHandler.canOrdinaryAffect(terrainCaster, target)
                                    && (livingOwner == null
                                    || (!SummonOwnerRules.isFriendlyTo(livingOwner, target)
                                    && SectCombatHandler.canApplyOffensiveEffect(
                                            livingOwner, target))));
            // try-with-resources closes the marker scope even if m_255391_ throws, so the mark
            // never spreads past this one explosion.
            try (SpellExplosionMarker.Scope ignored =
                            SpellExplosionMarker.spellExplosion(shieldResolvedOwners)) {
                // The boolean argument is false, and with mobGriefing off the interaction is
                // always NONE; with it on, SpellTerrainDestructionHelper picks the interaction
                // from MOB for terrainCaster.
                server.m_255391_(this, m_20185_(), m_20186_(), m_20189_(),
                        explosionPower,
                        false,
                        mobGriefing
                                ? SpellTerrainDestructionHelper.explosionInteraction(
                                        server, terrainCaster,
                                        net.minecraft.world.level.Level.ExplosionInteraction.MOB)
                                : net.minecraft.world.level.Level.ExplosionInteraction.NONE);
            }
            // Runs after the explosion, so the projectile is ended only once on the server path.
            this.m_146870_();
        }
    }

    /**
     * After the opening type checks, every path ends by calling m_146870_, whether it succeeds or
     * fails.
     */
    private void handleTerrainOnlyObstacleBreach(HitResult result) {
        // An entity hit returns without m_146870_, so the projectile itself stays in the world.
        if (result instanceof EntityHitResult) return;
        if (!(result instanceof BlockHitResult blockHit)
                || !(m_9236_() instanceof ServerLevel server)) return;
        Entity owner = m_19749_();
        // Any failed check ends the projectile before any block is touched, and a lease lost on
        // reload, with a null caster UUID, lands here.
        if (!(owner instanceof WanderingCultivatorEntity npc)
                || !npc.m_6084_() || npc.m_213877_()
                || npc.m_9236_() != server
                || obstacleBreachCasterUuid == null
                || !obstacleBreachCasterUuid.equals(npc.m_20148_())
                || obstacleBreachTargetUuid == null
                || obstacleBreachBlocks.isEmpty()
                || obstacleBreachBlocks.size() > 4
                || !NpcObstacleBreaching.worldAllowsNpcFireballBreach(server, npc)) {
            this.m_146870_();
            return;
        }
        // The impact must land on the first planned block while the lease and
        // trajectory still hold.
        if (!obstacleBreachBlocks.get(0).equals(blockHit.m_82425_())
                || !isValidRemainingObstacleLease(server, npc, 0)
                || !NpcObstacleBreaching.impactTraceMatchesLease(
                        npc, obstacleBreachTargetUuid, obstacleBreachBlocks, 0)) {
            this.m_146870_();
            return;
        }
        // The lease and trace are checked again before each cell because breaking the earlier
        // cells changes the world; passing i requires cells 0..i-1 to be m_60795_ now.
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            if (!NpcObstacleBreaching.worldAllowsNpcFireballBreach(server, npc)
                    || !isValidRemainingObstacleLease(server, npc, i)
                    || !NpcObstacleBreaching.impactTraceMatchesLease(
                            npc, obstacleBreachTargetUuid, obstacleBreachBlocks, i)) {
                this.m_146870_();
                return;
            }
            BlockPos pos = obstacleBreachBlocks.get(i);
            // A failed break ends the projectile at once, and cells broken earlier in this loop
            // stay broken.
            if (!SpellTerrainDestructionHelper.destroyBlock(
                    server, pos, true, this, npc)) {
                this.m_146870_();
                return;
            }
        }
        // A single particle at the exact hit point, followed by one sound at the hit block, marks
        // a complete breach.
        server.m_8767_(ParticleTypes.f_123813_,
                blockHit.m_82450_().f_82479_, blockHit.m_82450_().f_82480_,
                blockHit.m_82450_().f_82481_, 1, 0, 0, 0, 0);
        server.m_5594_(null, blockHit.m_82425_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.75F, 1.15F);
        // Ends the projectile after a full breach as well, so one fireball breaches at most once.
        this.m_146870_();
    }

    /**
     * processedCount is how many leading cells should already be cleared; a value out of 0..size,
     * or a list that is empty or longer than 4, fails at once.
     */
    private boolean isValidRemainingObstacleLease(ServerLevel server,
                                                  WanderingCultivatorEntity npc,
                                                  int processedCount) {
        if (processedCount < 0 || processedCount > obstacleBreachBlocks.size()
                || obstacleBreachBlocks.isEmpty()
                || obstacleBreachBlocks.size() > 4) {
            return false;
        }
        // A duplicate cell fails through the result of unique.add, and the set is used again in
        // the feet check below.
        Set<BlockPos> unique = new HashSet<>(obstacleBreachBlocks.size());
        // eyeRowY ends up as the largest m_123342_ among the cells, so the eye row is the top row
        // of the plan.
        int eyeRowY = Integer.MIN_VALUE;
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            BlockPos pos = obstacleBreachBlocks.get(i);
            if (pos == null || !unique.add(pos)) return false;
            eyeRowY = Math.max(eyeRowY, pos.m_123342_());
            // Reject cells outside the build height or world border, or in chunks that aren't loaded.
            if (pos.m_123342_() < server.m_141937_()
                    || pos.m_123342_() >= server.m_151558_()
                    || !server.m_6857_().m_61937_(pos)
                    || server.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                return false;
            }
        }
        // The planned cells are an eye row of one or two adjacent cells, followed by
        // feet-row cells that each sit directly below a distinct eye cell, listed in
        // reverse eye-row order.
        List<BlockPos> eyeRow = new ArrayList<>(2);
        boolean sawFeetRow = false;
        // Each feet cell must match an eye index strictly lower than the one before it, so feet
        // cells list eye cells in descending order.
        int previousFeetEyeIndex = Integer.MAX_VALUE;
        // Example: eye cells A then B one step apart, then feet under B, then feet under A, pass
        // with indexes 1 then 0; feet under A before feet under B fail, because 1 >= 0.
        for (BlockPos pos : obstacleBreachBlocks) {
            if (pos.m_123342_() == eyeRowY) {
                // An eye cell after any feet cell, or a third eye cell, fails the plan.
                if (sawFeetRow || eyeRow.size() >= 2) return false;
                if (!eyeRow.isEmpty()
                        && eyeRow.get(eyeRow.size() - 1).m_123333_(pos) != 1) {
                    return false;
                }
                eyeRow.add(pos);
            } else if (pos.m_123342_() == eyeRowY - 1) {
                sawFeetRow = true;
                int matchingEye = eyeRow.indexOf(pos.m_7494_());
                // A feet cell with no eye cell in that column fails with index -1, and a repeated
                // column fails the strict order.
                if (matchingEye < 0 || matchingEye >= previousFeetEyeIndex) return false;
                previousFeetEyeIndex = matchingEye;
            } else {
                // Cells more than one row below eyeRowY are never allowed.
                return false;
            }
        }
        // The loop above already limits the eye row to two cells, and eyeRowY comes from the list,
        // so this check only confirms the 1 to 2 range.
        if (eyeRow.size() < 1 || eyeRow.size() > 2) return false;
        for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
            BlockPos pos = obstacleBreachBlocks.get(i);
            if (i < processedCount) {
                // Cells already processed must now be m_60795_, which catches blocks restored
                // between breaks.
                if (!server.m_8055_(pos).m_60795_()) return false;
                continue;
            }
            // Cells still to break must block movement, must not be a personal
            // shield barrier, and must be breakable terrain.
            BlockState state = server.m_8055_(pos);
            // A remaining cell fails if its collision shape for the NPC is empty, if it is a
            // personal shield barrier, or if SpellTerrainDestructionHelper refuses to break it.
            if (state.m_60742_(server, pos, CollisionContext.m_82750_(npc)).m_83281_()
                    || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(state)
                    || !SpellTerrainDestructionHelper.canBreakTerrainBlock(server, pos)) {
                return false;
            }
        }
        // Each eye cell needs a cell below it that is either planned for breaking
        // or already passable.
        for (BlockPos eyeCell : eyeRow) {
            BlockPos feetCell = eyeCell.m_7495_();
            // A feet cell outside the plan must pass the same world checks and have an empty
            // collision shape for the NPC; a plan with no feet cells therefore passes only when
            // the cells below are already open.
            if (unique.contains(feetCell)
                    || (feetCell.m_123342_() >= server.m_141937_()
                    && server.m_6857_().m_61937_(feetCell)
                    && server.m_7726_().m_7131_(
                            feetCell.m_123341_() >> 4, feetCell.m_123343_() >> 4) != null
                    && server.m_8055_(feetCell).m_60742_(
                            server, feetCell, CollisionContext.m_82750_(npc)).m_83281_())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the base data first and then rebuilds the Teldavo state on top of it, clamping every
     * number it reads.
     */
    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Prefer Teldavo's own key and fall back to vanilla's ExplosionPower byte.
        if (tag.m_128441_("TeldavoExplosionPower")) {
            configuredExplosionPower = Math.max(0, tag.m_128451_("TeldavoExplosionPower"));
        } else if (tag.m_128441_("ExplosionPower")) {
            // The vanilla fallback reads a byte through m_128445_, so it applies only to tags
            // without the Teldavo int key.
            configuredExplosionPower = Math.max(0, tag.m_128445_("ExplosionPower"));
        }
        this.extraDamage = Math.max(0, tag.m_128451_("TeldavoExtraDamage"));
        // The loaded lifetime is clamped to 0..300, so a corrupt negative count cannot extend the
        // deadline.
        this.lifetimeTicks = Math.max(0, Math.min(MAX_LIFETIME_TICKS,
                tag.m_128451_("TeldavoLifetimeTicks")));
        this.difuReaperOwnerUuid = tag.m_128403_("TeldavoDifuReaperOwner")
                ? tag.m_128342_("TeldavoDifuReaperOwner") : null;
        // Any field that indicates a breach attempt disables ordinary splash even
        // if some participants or the block profile are corrupt.
        boolean claimedTerrainOnly = terrainOnlyObstacleBreach
                || tag.m_128441_("TeldavoTerrainOnlyBreach")
                || tag.m_128441_("TeldavoTerrainOnlyBreachCaster")
                || tag.m_128441_("TeldavoTerrainOnlyBreachTarget")
                || tag.m_128441_("TeldavoTerrainOnlyBreachBlocks");
        // 12 is the long array tag type, 1 the byte tag type.
        long[] packedBreachBlocks = tag.m_128425_("TeldavoTerrainOnlyBreachBlocks", 12)
                ? tag.m_128467_("TeldavoTerrainOnlyBreachBlocks") : new long[0];
        // Only the byte-typed flag set to true, together with both UUIDs and 1 to 4 packed cells,
        // restores a lease; the cell layout is checked only later, at impact.
        boolean validBreach = tag.m_128425_("TeldavoTerrainOnlyBreach", 1)
                && tag.m_128471_("TeldavoTerrainOnlyBreach")
                && tag.m_128403_("TeldavoTerrainOnlyBreachCaster")
                && tag.m_128403_("TeldavoTerrainOnlyBreachTarget")
                && packedBreachBlocks.length >= 1
                && packedBreachBlocks.length <= 4;
        if (validBreach) {
            List<BlockPos> decoded = new ArrayList<>(packedBreachBlocks.length);
            for (long packed : packedBreachBlocks) decoded.add(BlockPos.m_122022_(packed));
            // Restores the lease exactly as it was stored, and as in the setter, extra damage is
            // reset to 0.
            this.terrainOnlyObstacleBreach = true;
            this.obstacleBreachBlocks = List.copyOf(decoded);
            this.obstacleBreachCasterUuid = tag.m_128342_("TeldavoTerrainOnlyBreachCaster");
            this.obstacleBreachTargetUuid = tag.m_128342_("TeldavoTerrainOnlyBreachTarget");
            this.extraDamage = 0;
        } else {
            // Unknown, partial, malformed, or oversized breach persistence
            // fails closed as a non-damaging terrain projectile rather than
            // degrading into ordinary NPC splash damage.
            this.terrainOnlyObstacleBreach = claimedTerrainOnly;
            this.obstacleBreachBlocks = List.of();
            this.obstacleBreachCasterUuid = null;
            this.obstacleBreachTargetUuid = null;
            if (claimedTerrainOnly) this.extraDamage = 0;
        }
    }

    /**
     * Writes the base data first, so keys it shares with this method are overwritten or removed
     * afterwards.
     */
    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        // Clear stale breach keys before writing the current state.
        tag.m_128473_("TeldavoTerrainOnlyBreach");
        tag.m_128473_("TeldavoTerrainOnlyBreachCaster");
        tag.m_128473_("TeldavoTerrainOnlyBreachTarget");
        tag.m_128473_("TeldavoTerrainOnlyBreachBlocks");
        // Write the exact field consumed by m_7378_.
        tag.m_128405_("TeldavoExplosionPower", configuredExplosionPower);
        tag.m_128405_("TeldavoExtraDamage", extraDamage);
        tag.m_128405_("TeldavoLifetimeTicks", lifetimeTicks);
        if (difuReaperOwnerUuid != null) {
            tag.m_128362_("TeldavoDifuReaperOwner", difuReaperOwnerUuid);
        }
        // The flag is written even without a complete lease, so the terrain-only mode is never
        // lost on save.
        if (terrainOnlyObstacleBreach) tag.m_128379_("TeldavoTerrainOnlyBreach", true);
        if (terrainOnlyObstacleBreach
                && obstacleBreachCasterUuid != null
                && obstacleBreachTargetUuid != null
                && !obstacleBreachBlocks.isEmpty()
                && obstacleBreachBlocks.size() <= 4) {
            tag.m_128362_("TeldavoTerrainOnlyBreachCaster", obstacleBreachCasterUuid);
            tag.m_128362_("TeldavoTerrainOnlyBreachTarget", obstacleBreachTargetUuid);
            // Cells are packed with m_121878_ in list order, and m_7378_ decodes them in the same
            // order with m_122022_, so index 0 stays the first block to be hit.
            long[] packed = new long[obstacleBreachBlocks.size()];
            for (int i = 0; i < obstacleBreachBlocks.size(); i++) {
                packed[i] = obstacleBreachBlocks.get(i).m_121878_();
            }
            tag.m_128388_("TeldavoTerrainOnlyBreachBlocks", packed);
        }
    }

    /**
     * Both accessors only read state, exposing the counter and the 300-tick cap without changing
     * either.
     */
    public int lifetimeTicksForGameTest() { return lifetimeTicks; }
    public static int maxLifetimeTicksForGameTest() { return MAX_LIFETIME_TICKS; }

    /**
     * A static form of the (type, level) constructor; no owner, direction or power is applied.
     */
    public static TeldavoFireballEntity create(
            net.minecraft.world.
                    entity.EntityType<TeldavoFireballEntity> type,
            net.minecraft.world.
                    level.Level level) {
        return new TeldavoFireballEntity(type, level);
    }

    /**
     * Casts through a wildcard EntityType to narrow the registered type to this class; the cast is
     * not checked at run time.
     */
    public static net.minecraft.world.
    entity.EntityType<TeldavoFireballEntity> typeRef() {
        return (net.minecraft
                .world.entity.EntityType<TeldavoFireballEntity>)
                (net.minecraft
                        .world.entity.EntityType<?>)
                ModEntities.TELDAVO_FIREBALL.get();
    }
}
