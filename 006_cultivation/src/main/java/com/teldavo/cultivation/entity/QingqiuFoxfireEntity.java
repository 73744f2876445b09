/*
 * Runs the fox-fire spell projectile through separate entity phases: an optional charging orb held
 * at the caster, a flying shot (plain, falling rain, guided or cannon), and a stationary impact
 * entity spawned where the shot lands. Each server tick the shot ray-casts blocks and living
 * entities along its velocity, lets sect barriers claim the hit first, and on contact spawns the
 * impact entity, deals falloff damage and burning in a radius, then removes itself. The impact
 * entity then carves terrain a bounded number of blocks per tick. Phase timing is a synced start
 * game time, so the client derives animation clips from it without extra packets.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTerrainPolicy;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.ElementalSpellCarrier;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

/**
 * Block physics and gravity are off, so all motion comes from tick; client and server share only
 * the synced accessors, while the private fields are server state kept in save data.
 */
public final class QingqiuFoxfireEntity extends Projectile implements ElementalSpellCarrier {
    @Override public Spell originatingSpell() { return Spell.QINGQIU_FOXFIRE; }
    @Override public SpellElement spellElement() { return SpellElement.FIRE; }
    /**
     * Phase lengths in ticks: appear (skipped for rain shots), impact animation, then vanish;
     * flight is capped at FLIGHT_TICKS after appearing, so a plain shot is removed at age 84.
     */
    public static final int APPEAR_TICKS = 4, IMPACT_TICKS = 18, VANISH_TICKS = 6, FLIGHT_TICKS = 80;
    /**
     * Counted by countLive; a launch fails at this many live shots, a barrage at one fewer.
     */
    public static final int PER_CASTER_CAP = 32;
    /**
     * Within one terrain tick the 1st and 17th broken blocks may emit debris, capped at two
     * bursts.
     */
    private static final int DEBRIS_SAMPLE_INTERVAL = 16;
    private static final int DEBRIS_BURSTS_PER_IMPACT_TICK = 2;
    private static final EntityDataAccessor<Boolean> IMPACT = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Game time at which the current phase began; phaseAge measures from it.
     */
    private static final EntityDataAccessor<Long> START = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Default 0.4 is the same reference scale launchInternal divides by.
     */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> RAIN = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Added downward each tick to unguided, non-cannon rain shots on both sides, so the client's
     * extrapolation matches the server.
     */
    private static final double RAIN_GRAVITY = 0.035;
    private static final EntityDataAccessor<Boolean> GUIDED = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CANNON = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> CHARGING = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135035_);
    // The caster's entity id, synced so the client can resolve the owner.
    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.m_135353_(QingqiuFoxfireEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 until an owner is set on the server.
     */
    public int casterId() { return f_19804_.m_135370_(CASTER); }
    @Override public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        // Mirror the owner's entity id; -1 when there is no owner.
        if (!m_9236_().f_46443_) f_19804_.m_135381_(CASTER, owner == null ? -1 : owner.m_19879_());
    }
    /**
     * Unit launch direction, the reference that guidance checks targets against; saved and
     * normalized on load.
     */
    private Vec3 launchForward = Vec3.f_82478_;
    /**
     * Not saved; guidance reacquires it within five ticks.
     */
    private LivingEntity seekTarget;
    /**
     * loadedCharge marks an orb loaded while charging, removed on its first tick; consumed makes
     * contact run at most once per shot.
     */
    private boolean loadedCharge, consumed;
    /**
     * Already multiplied by the tier damage factor at launch.
     */
    private float damage;
    /**
     * Server-side motion per tick, also the ray-cast length each tick.
     */
    private Vec3 velocity = Vec3.f_82478_;
    /**
     * terrainCursor is the linear index of the next cell in the terrain scan cube.
     */
    private int bloodlineTier, terrainCursor;
    private boolean terrainBlast;

    /** True when the bloodline tier is immortal or above. */
    @Override public boolean immortalTierOrigin() { return bloodlineTier >= ItemTier.IMMORTAL.ordinal(); }

    /**
     * Tier is clamped to 0..4 before indexing, so out-of-range tiers use the nearest end; tier 2
     * gives size 1.15, radius 4.0 and damage factor 2.5.
     */
    public static float tierSize(int tier) { return new float[]{0.65F, 0.85F, 1.15F, 1.6F, 2.3F}[Mth.m_14045_(tier, 0, 4)]; }
    public static float tierRadius(int tier) { return new float[]{1.5F, 2.5F, 4.0F, 6.0F, 10.0F}[Mth.m_14045_(tier, 0, 4)]; }
    public static float tierDamage(int tier) { return new float[]{1.0F, 1.6F, 2.5F, 4.0F, 7.0F}[Mth.m_14045_(tier, 0, 4)]; }
    /**
     * A cannon doubles the tier radius, so a tier-4 cannon blasts 20 blocks.
     */
    public float blastRadius() { return tierRadius(bloodlineTier) * (isCannon() ? 2.0F : 1.0F); }
    public boolean isCannon() { return f_19804_.m_135370_(CANNON); }
    public boolean isCharging() { return f_19804_.m_135370_(CHARGING); }
    public boolean isGuided() { return f_19804_.m_135370_(GUIDED); }
    /**
     * Impact entity lifetime: 24 ticks (18 impact plus 6 vanish), or 50 for cannon; tick keeps it
     * past this while terrain carving runs, up to 120.
     */
    public int impactLife() { return isCannon() ? 50 : IMPACT_TICKS + VANISH_TICKS; }

    public QingqiuFoxfireEntity(EntityType<? extends QingqiuFoxfireEntity> type, Level level) { super(type, level); f_19794_ = true; m_20242_(true); }
    @Override protected void m_8097_() { f_19804_.m_135372_(CASTER, -1); f_19804_.m_135372_(GUIDED, false); f_19804_.m_135372_(CANNON, false); f_19804_.m_135372_(CHARGING, false); f_19804_.m_135372_(RAIN, false); f_19804_.m_135372_(IMPACT, false); f_19804_.m_135372_(START, 0L); f_19804_.m_135372_(SCALE, 0.4F); }
    public boolean isRain() { return f_19804_.m_135370_(RAIN); }
    private int appearTicks() { return isRain() ? 0 : APPEAR_TICKS; }
    public boolean isImpact() { return f_19804_.m_135370_(IMPACT); }
    public float visualScale() { return f_19804_.m_135370_(SCALE); }
    /**
     * Ticks since START, clamped to 0..1000 so a start ahead of the clock reads as 0.
     */
    public int phaseAge() { return (int) Mth.m_14036_(m_9236_().m_46467_() - f_19804_.m_135370_(START), 0F, 1000F); }
    /**
     * Impact entities play impact for 18 ticks then vanish; shots play appear then fly; an impact
     * at age 20 is in vanish.
     */
    public String clip() { return isImpact() ? phaseAge() < IMPACT_TICKS ? "impact" : "vanish" : phaseAge() < appearTicks() ? "appear" : "fly"; }
    /**
     * Subtracts the earlier clip's length: impact age 20 with partial 0.5 gives 2.5 ticks into
     * vanish; rain has no appear clip, so fly time equals age.
     */
    public float clipTicks(float partial) { int a = phaseAge(); return a + partial - (isImpact() ? a >= IMPACT_TICKS ? IMPACT_TICKS : 0 : a >= appearTicks() ? appearTicks() : 0); }

    @Override public void m_8119_() {
        // Under time stasis the tick is skipped and the server pushes START forward one tick,
        // freezing phaseAge and every age-based limit.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) { if (!m_9236_().f_46443_) f_19804_.m_135381_(START, f_19804_.m_135370_(START) + 1L); return; }
        super.m_8119_();
        if (loadedCharge) { if (!m_9236_().f_46443_) m_146870_(); return; }
        if (isCharging()) {
            // A charging orb is removed after 25 ticks unless released, or as soon as its caster
            // is missing or dead.
            if (!m_9236_().f_46443_ && (phaseAge() > 25 || !(m_19749_() instanceof LivingEntity caster) || !caster.m_6084_())) m_146870_();
            return;
        }
        // The client only extrapolates position from synced motion after the appear phase; impact
        // entities stay still.
        if (m_9236_().f_46443_) {
            if (!isImpact()) {
                if (phaseAge() >= appearTicks()) { if (isRain() && !isGuided() && !isCannon()) m_20256_(m_20184_().m_82520_(0,-RAIN_GRAVITY,0)); m_146884_(m_20182_().m_82549_(m_20184_())); }
            } return;
        }
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Removed once its life has passed and carving is finished, or after 120 ticks regardless.
        if (isImpact()) { tickTerrain(server); if ((phaseAge() >= impactLife() && !terrainBlast) || phaseAge() > 120) m_146870_(); return; }
        // A shot ends when consumed, out of flight time, or when its owner is missing or dead.
        if (consumed || phaseAge() >= appearTicks() + FLIGHT_TICKS || !(m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) { m_146870_(); return; }
        if (phaseAge() < appearTicks()) return;
        // A non-rain shot sits still while appearing and gets its stored velocity on the first
        // flight tick; otherwise current motion is adopted so changes made since the last tick
        // carry into this step.
        if (!isRain() && phaseAge() == appearTicks()) m_20256_(velocity);
        else velocity = m_20184_();
        if (isGuided()) guide(server, owner);
        else if (isRain() && !isCannon()) {
            velocity = velocity.m_82520_(0,-RAIN_GRAVITY,0); m_20256_(velocity);
        }
        if (velocity.m_82556_() > 1.0E-8) {
            // Facing follows velocity; a near-zero velocity skips this so a stalled shot keeps its
            // last facing.
            m_146922_((float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_))); m_146926_((float) Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_())));
        }
        Vec3 from = m_20182_(), to = from.m_82549_(velocity);
        // The shot is removed rather than moved into unloaded chunks (wider check for cannon),
        // past the world border, or outside build height.
        if (!ChunkResidency.areaColumnsResident(server, to, isCannon() ? 4.0D : 1.0D) || !server.m_6857_().m_61937_(BlockPos.m_274446_(to)) || to.f_82480_ < server.m_141937_() || to.f_82480_ >= server.m_151558_()) { m_146870_(); return; }
        // Cannon shots use their own swept test with the growing collision radius; others use a
        // plain block ray cast that ignores fluids.
        BlockHitResult block = isCannon()
            ? QingqiuCannonCollision.block(server, this, from, to, collisionRadius())
            : server.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult entity = isCannon()
            ? QingqiuCannonCollision.living(server, this, from, to, collisionRadius(), this::m_5603_)
            : ProjectileUtil.m_37304_(server, this, from, to, m_20191_().m_82369_(velocity).m_82400_(0.2), this::m_5603_);
        // A block miss counts as infinitely far, so any entity hit then wins.
        double blockDistance = block.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : QingqiuCannonCollision.along(from, velocity, block.m_82450_());
        // The entity hit dominates only if it lies closer along the path than the block hit.
        HitResult dominant = entity != null && QingqiuCannonCollision.along(from, velocity, entity.m_82450_()) < blockDistance ? entity : block;
        // Sect barriers are checked against whichever hit comes first along the path.
        SectProtectionDomeHandler.BarrierHit barrier =
            SectProtectionDomeHandler.touchProjectileBarrier(
                server, this, from, to, owner, damage, collisionRadius(),
                dominant);
        // A barrier stops the shot at the barrier point and is passed on so contact can exclude
        // it.
        if (barrier != null) { contact(server, owner, null, barrier.hitPos(), barrier); return; }
        // A cancelled impact event returns before the move, leaving the shot in place this tick.
        if (entity != null && QingqiuCannonCollision.along(from, velocity, entity.m_82450_()) < blockDistance
            && entity.m_82443_() instanceof LivingEntity victim) {
            if (ForgeEventFactory.onProjectileImpact(this, entity)) return;
            contact(server, owner, victim, entity.m_82450_()); return;
        }
        if (block.m_6662_() != HitResult.Type.MISS) {
            if (!ForgeEventFactory.onProjectileImpact(this, block))
                contact(server, owner, null, block.m_82450_());
            return;
        }
        // Nothing hit: advance to the end of this tick's path.
        m_146884_(to);
    }

    private void contact(ServerLevel server, LivingEntity owner, LivingEntity victim, Vec3 point) {
        contact(server, owner, victim, point, null);
    }

    /**
     * Replaces the shot with a new impact entity at point that copies cannon, rain, scale, tier
     * and owner and starts its clock now, then deals area damage here and removes the shot.
     */
    private void contact(ServerLevel server, LivingEntity owner, LivingEntity victim, Vec3 point, SectProtectionDomeHandler.BarrierHit paidBarrier) {
        // Zeroing motion keeps a second contact in the same tick from doing anything, since
        // consumed is already set.
        if (consumed) return; consumed = true; m_20256_(Vec3.f_82478_);
        QingqiuFoxfireEntity impact = new QingqiuFoxfireEntity(ModEntities.QINGQIU_FOXFIRE.get(), server);
        impact.f_19804_.m_135381_(CANNON, isCannon());
        impact.f_19804_.m_135381_(RAIN, isRain()); impact.f_19804_.m_135381_(IMPACT, true); impact.f_19804_.m_135381_(START, server.m_46467_());
        impact.f_19804_.m_135381_(SCALE, visualScale()); impact.m_146884_(point); impact.bloodlineTier = bloodlineTier;
        impact.m_5602_(owner);
        // Terrain carving is enabled unless the siege policy protects this cast.
        impact.terrainBlast = !DemonSiegeTerrainPolicy.castProtected(this);
        server.m_7967_(impact);
        float radius = blastRadius();
        // The dome already paid for by this shot is excluded from the area notification.
        SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
            server, point, radius, owner, damage,
            core -> paidBarrier == null || paidBarrier.dome() == null
                || !paidBarrier.dome().m_58899_().equals(core),
            null);
        // The query box is a cube of half-width radius; the checks below narrow it to a sphere
        // against each target's box.
        for (LivingEntity e : server.m_45976_(LivingEntity.class, new AABB(point, point).m_82400_(radius))) {
            // The shield owner whose personal shield already absorbed this shot takes no area
            // damage.
            if (paidBarrier != null && paidBarrier.isPersonalShield()
                && e.m_20148_().equals(
                    paidBarrier.personalShieldHit().shieldOwnerId())) {
                continue;
            }
            // Guided and cannon shots spare the owner's allies; every shot also needs
            // BeastArtRules.hits.
            if (((isGuided() || isCannon()) && owner.m_7307_(e)) || !BeastArtRules.hits(owner, e)) continue;
            // The direct victim is always included; others need their box within radius, e.g.
            // radius 4 and a nearest box point 3 away gives 9 ≤ 16, kept.
            if (e != victim && distanceToBoxSquared(point, e.m_20191_()) > radius * radius) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(e, owner)) continue;
            Vec3 c = e.m_20191_().m_82399_();
            // Blocks between the blast point and a target's center shield it, except for the
            // direct victim.
            if (e != victim && server.m_45547_(new ClipContext(point, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
            // Falls from full damage at the center to half at radius or beyond: damage 10, radius
            // 4, center 2 away gives 10 × 0.75 = 7.5.
            float amount = damage * (float) (1.0 - 0.5 * Math.min(1.0, c.m_82554_(point) / radius));
            // Skipped if a personal spirit shield intercepts the reflection-scaled amount or the
            // hurt call reports no damage, so only damaged targets catch fire.
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    e, point,
                    ProjectileReflectionSupport.scaleGenericDamage(this, amount),
                    owner, null,
                    SpellDamageSourceHelper.indirectSpell(this, owner))
                || !e.m_6469_(SpellDamageSourceHelper.indirectSpell(this, owner), amount)) continue;
            // Burn seconds are 5 plus 2 per tier (20 base for cannon); a tier-3 plain shot burns
            // 11 seconds.
            SpellDotOriginHandler.igniteSeconds(e, owner, (isCannon() ? 20 : 5) + bloodlineTier * 2,
                Spell.QINGQIU_FOXFIRE, immortalTierOrigin());
        }
        // Pitch drops 0.08 per tier, from 0.9 at tier 0 to 0.58 at tier 4.
        server.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.9F - bloodlineTier * 0.08F);
        m_146870_();
    }

    /**
     * Squared distance from point to the nearest point of box: each axis gap is zero when the
     * point lies within that axis span, so a point inside gives 0.
     */
    private static double distanceToBoxSquared(Vec3 point, AABB box) {
        double dx = Math.max(0.0, Math.max(box.f_82288_ - point.f_82479_, point.f_82479_ - box.f_82291_));
        double dy = Math.max(0.0, Math.max(box.f_82289_ - point.f_82480_, point.f_82480_ - box.f_82292_));
        double dz = Math.max(0.0, Math.max(box.f_82290_ - point.f_82481_, point.f_82481_ - box.f_82293_));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Stops carving for good when the owner is gone, may not modify blocks, or is a non-player
     * while the checked game rule is off.
     */
    private void tickTerrain(ServerLevel server) {
        if (!terrainBlast) return;
        Entity owner = m_19749_();
        if (owner == null || owner.m_213877_()
            || !SpellTerrainDestructionHelper.canModifyBlocks(server, owner)
            || (!(owner instanceof Player)
                && !server.m_46469_().m_46207_(GameRules.f_46132_))) {
            terrainBlast = false; return;
        }
        // Scans a cube of side 2r+1 around the block position with r the ceiling of the blast
        // radius; radius 4 gives side 9 and 729 cells.
        int r = Mth.m_14167_(blastRadius()), side = r * 2 + 1, total = side * side * side;
        // Per-tick limits on cells scanned and blocks changed, larger for cannon; the cursor
        // resumes next tick.
        BlockPos origin = m_20183_(); int scanBudget = isCannon() ? 4096 : 2048, changeBudget = isCannon() ? 384 : 128,
            changed = 0, broken = 0, debris = 0;
        // The cursor is saved with the entity, so large cannon radii resume
        // after a reload and the server advances a bounded amount every tick.
        for (int scans = 0; scans < scanBudget && terrainCursor < total && changed < changeBudget; scans++) {
            // x varies fastest, then y, then z: with side 9, index 100 gives dx −3, dy −2, dz −3.
            int encoded = terrainCursor++; int dx = encoded % side - r, dy = encoded / side % side - r, dz = encoded / (side*side) - r;
            // Corners outside the sphere still advance the cursor and use scan budget.
            if (dx*dx + dy*dy + dz*dz > blastRadius()*blastRadius()) continue;
            BlockPos pos = origin.m_7918_(dx,dy,dz);
            if (!server.m_6857_().m_61937_(pos) || pos.m_123342_() < server.m_141937_() || pos.m_123342_() >= server.m_151558_()) continue;
            if (ChunkResidency.residentChunk(server, pos) == null) continue;
            if (SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(server, pos)) continue;
            if (SpellTerrainDestructionHelper.canBreakTerrainBlock(server, pos)) {
                BlockState before = server.m_8055_(pos);
                if (SpellTerrainDestructionHelper.destroyBlockSilently(server, pos, this, owner)) {
                    changed++;
                    // broken counts per tick, so bursts come from the 1st and 17th breaks at most.
                    if (broken++ % DEBRIS_SAMPLE_INTERVAL == 0
                        && debris < DEBRIS_BURSTS_PER_IMPACT_TICK) {
                        debris++;
                        FoxfireImpactDebris.emit(server, pos, before);
                    }
                }
            }
            // Empty cells, including ones just broken, get fire with a one-in-five chance if still
            // unprotected, placeable and within the change budget.
            if (server.m_46859_(pos) && server.f_46441_.m_188503_(5) == 0
                && !SectProtectionDomeHandler.isProtectedByAnySectProtectionDome(server, pos)) {
                BlockState fire = BaseFireBlock.m_49245_(server, pos);
                if (changed < changeBudget && fire.m_60710_(server, pos)
                    && SpellTerrainDestructionHelper.setBlock(server, pos, fire,
                        3, owner)) changed++;
            }
        }
        // Carving ends once every cell has been visited.
        if (terrainCursor >= total) terrainBlast = false;
    }

    /**
     * Only live, non-spectator living entities during flight; plain and rain shots may hit allies,
     * guided and cannon shots may not.
     */
    @Override protected boolean m_5603_(Entity entity) {
        return !consumed && !isImpact() && !isCharging() && entity instanceof LivingEntity e && e.m_6084_() && !e.m_5833_()
            && m_19749_() instanceof LivingEntity owner && (((!isGuided() && !isCannon()) || !owner.m_7307_(e))
                && BeastArtRules.hits(owner, e)
                && super.m_5603_(entity));
    }

    /**
     * Counts flying, not-removed shots of this owner within 96 blocks of the owner's box; shots
     * farther away are not counted.
     */
    public static int countLive(ServerLevel level, LivingEntity owner) {
        return level.m_6443_(QingqiuFoxfireEntity.class, owner.m_20191_().m_82400_(96.0), p -> !p.isImpact() && !p.m_213877_() && owner.equals(p.m_19749_())).size();
    }

    /**
     * Normalizes the direction to speed 0.65; a zero or non-finite direction returns null.
     */
    public static QingqiuFoxfireEntity launch(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 direction, float damage, float scale) { return Double.isFinite(direction.m_82556_()) && direction.m_82556_() >= 1.0E-8 ? launchInternal(level, owner, origin, direction.m_82541_().m_82490_(0.65), damage, scale, false, false, false, false) : null; }
    private static QingqiuFoxfireEntity launchInternal(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 direction, float damage, float scale, boolean rain) { return launchInternal(level, owner, origin, direction, damage, scale, rain, false, false, false); }
    private static QingqiuFoxfireEntity launchInternal(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 direction, float damage, float scale, boolean rain, boolean guided, boolean cannon, boolean charging) {
        // Returns null for a bad direction, when the owner is at the cap, or when the origin area
        // is not loaded.
        if (!Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-8 || countLive(level, owner) >= PER_CASTER_CAP || !ChunkResidency.areaColumnsResident(level, origin, 1.0D)) return null;
        QingqiuFoxfireEntity shot = new QingqiuFoxfireEntity(ModEntities.QINGQIU_FOXFIRE.get(), level);
        // Power scales with the caster's nine-tail tier, snapshotted at launch.
        shot.bloodlineTier = QingqiuFoxRules.tier(QingqiuFoxRules.tails(owner)).ordinal();
        shot.m_5602_(owner); shot.m_146884_(origin); shot.f_19804_.m_135381_(GUIDED, guided); shot.f_19804_.m_135381_(CANNON, cannon); shot.f_19804_.m_135381_(CHARGING, charging); shot.launchForward = direction.m_82541_();
        // Non-finite damage becomes 0 and negatives clamp to 0 before the tier factor.
        shot.damage = Float.isFinite(damage) ? Math.max(0,damage) * tierDamage(shot.bloodlineTier) : 0;
        shot.velocity = direction;
        // Rain shots move from the first tick because they have no appear phase.
        shot.f_19804_.m_135381_(RAIN, rain); if (rain) shot.m_20256_(direction);
        shot.f_19804_.m_135381_(START, level.m_46467_());
            // Tier size times scale/0.4 clamped to 0.5..1.4; tier 1 with scale 0.8 gives 0.85 ×
            // 1.4 = 1.19, and non-finite scale uses factor 1.
            shot.f_19804_.m_135381_(SCALE, tierSize(shot.bloodlineTier) * (Float.isFinite(scale) ? Mth.m_14036_(scale / 0.4F, 0.5F, 1.4F) : 1));
        // Returns null if the level refuses the new entity.
        shot.m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_))); shot.m_146926_((float) Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_()))); return level.m_7967_(shot) ? shot : null;
    }

    public static QingqiuFoxfireEntity launchRain(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 velocity, float damage, float scale) {
        // Rain velocity must be finite with length at most 1.
        return Double.isFinite(velocity.m_82556_()) && velocity.m_82556_() <= 1 ? launchInternal(level, owner, origin, velocity, damage, scale, true) : null;
    }

    /** Cannon shots widen their hit radius as they fly. */
    private double collisionRadius() {
        // Grows 0.3 per tick from 0.5 and reaches the 2.5 cap at age 7.
        return isCannon() ? Math.min(2.5, 0.5 + phaseAge() * 0.3) : 0.2;
    }

    /** Guided rain bolt; keeps one slot below the per-caster cap. */
    public static QingqiuFoxfireEntity launchBarrage(ServerLevel level, LivingEntity owner, Vec3 origin, Vec3 velocity, float damage) {
        // Refuses at one below the cap, leaving one slot for other launches.
        if (countLive(level, owner) >= PER_CASTER_CAP - 1) return null;
        // Guided rain shot at the default scale.
        return launchInternal(level, owner, origin, velocity, damage, 0.4F, true, true, false, false);
    }

    /**
     * Player owners need a clear origin; spawns a charging cannon facing the owner's look with
     * damage times 8, capped at the float maximum.
     */
    public static QingqiuFoxfireEntity chargeCannon(ServerLevel level, LivingEntity owner, Vec3 origin, float damage) {
        if (owner instanceof ServerPlayer player) {
            if (!QingqiuRainChannel.clearOrigin(player, origin)) return null;
        }
        return launchInternal(level, owner, origin, owner.m_20154_(), (float) Math.min(Float.MAX_VALUE, damage * 8.0), 0.4F, true, false, true, true);
    }
    /**
     * Each call re-anchors the orb at origin, faces look and grows scale from 0.3 to 6.0 with
     * progress; 0.5 gives 3.15. Non-player owners or a blocked origin remove it.
     */
    public void updateCharge(Vec3 origin, Vec3 look, float progress) {
        if (m_9236_().f_46443_ || !isCharging()) return;
        if (!(m_19749_() instanceof ServerPlayer player)
                || !QingqiuRainChannel.clearOrigin(player, origin)) { m_146870_(); return; }
        m_146884_(origin); m_20256_(Vec3.f_82478_);
        m_146922_((float) Math.toDegrees(Math.atan2(look.f_82479_, look.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(look.f_82480_, look.m_165924_())));
        f_19804_.m_135381_(SCALE, 0.3F + 5.7F * Mth.m_14036_(progress, 0F, 1F));
    }
    public void releaseCannon(Vec3 look) {
        if (m_9236_().f_46443_ || !isCharging() || m_213877_()) return;
        // Restarting the clock means flight time and the cannon collision radius count from
        // release; cannon shots carry the rain flag, so they skip appear.
        f_19804_.m_135381_(CHARGING, false); f_19804_.m_135381_(START, m_9236_().m_46467_());
        // Speed 3.2 along the look; the impulse flag syncs the new motion.
        velocity = look.m_82541_().m_82490_(3.2); m_20256_(velocity); f_19812_ = true;
    }

    private void guide(ServerLevel server, LivingEntity owner) {
        // A reflected shot stops seeking.
        if (ProjectileReflectionSupport.genericDamageMultiplier(this) > 1.0F) { seekTarget = null; return; }
        if (!QingqiuRainGuidance.valid(this, owner, seekTarget, launchForward)) seekTarget = null;
        if (f_19797_ % 5 == 1)
            seekTarget = QingqiuRainGuidance.acquire(server, this, owner, launchForward);
        if (seekTarget != null) {
            Vec3 wanted = seekTarget.m_20191_().m_82399_().m_82546_(m_20182_()).m_82541_();
            // Blends 82% current heading with 18% toward the target's center, then sets speed to
            // 1.25.
            velocity = velocity.m_82541_().m_82490_(0.82).m_82549_(wanted.m_82490_(0.18)).m_82541_().m_82490_(1.25);
        } else velocity = velocity.m_82520_(0, -0.012, 0);
        m_20256_(velocity); f_19812_ = true;
    }

    /**
     * Age is stored rather than START so loading rebases it onto the current game time.
     */
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("Guided", isGuided()); tag.m_128379_("Cannon", isCannon()); tag.m_128379_("Charging", isCharging()); tag.m_128347_("ForwardX", launchForward.f_82479_); tag.m_128347_("ForwardY", launchForward.f_82480_); tag.m_128347_("ForwardZ", launchForward.f_82481_); tag.m_128379_("Rain", isRain()); tag.m_128379_("Impact", isImpact()); tag.m_128405_("Age", phaseAge()); tag.m_128350_("Scale", visualScale()); tag.m_128350_("Damage", damage); tag.m_128379_("Consumed", consumed); tag.m_128405_("BloodlineTier", bloodlineTier); tag.m_128405_("TerrainCursor", terrainCursor); tag.m_128379_("TerrainBlast", terrainBlast); tag.m_128347_("VelocityX", velocity.f_82479_); tag.m_128347_("VelocityY", velocity.f_82480_); tag.m_128347_("VelocityZ", velocity.f_82481_); }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); f_19804_.m_135381_(GUIDED, tag.m_128471_("Guided"));
        // Cannon is read before Scale because the scale clamp depends on it.
        f_19804_.m_135381_(CANNON, tag.m_128471_("Cannon")); loadedCharge = tag.m_128471_("Charging"); f_19804_.m_135381_(CHARGING, loadedCharge);
        launchForward = new Vec3(tag.m_128459_("ForwardX"), tag.m_128459_("ForwardY"), tag.m_128459_("ForwardZ"));
        if (!Double.isFinite(launchForward.m_82556_())) launchForward = Vec3.f_82478_;
        launchForward = launchForward.m_82541_(); f_19804_.m_135381_(RAIN, tag.m_128471_("Rain"));
        // Age is clamped to 0..1000, then START is rebuilt as now minus age.
        f_19804_.m_135381_(IMPACT, tag.m_128471_("Impact")); f_19804_.m_135381_(START, m_9236_().m_46467_() - Mth.m_14045_(tag.m_128451_("Age"), 0, 1000));
        bloodlineTier = Mth.m_14045_(tag.m_128451_("BloodlineTier"), 0, 4);
        terrainCursor = Mth.m_14045_(tag.m_128451_("TerrainCursor"), 0, 100000);
        terrainBlast = tag.m_128471_("TerrainBlast");
        float scale = tag.m_128457_("Scale");
        // Non-finite scale falls back to 0.4; otherwise clamped to 0.2..3.3, or up to 9 for
        // cannon.
        f_19804_.m_135381_(SCALE, Float.isFinite(scale) ? Mth.m_14036_(scale, 0.2F, isCannon() ? 9 : 3.3F) : 0.4F);
        float loadedDamage = tag.m_128457_("Damage");
        damage = Float.isFinite(loadedDamage) ? Math.max(0, loadedDamage) : 0;
        consumed = tag.m_128471_("Consumed");
        velocity = new Vec3(tag.m_128459_("VelocityX"),tag.m_128459_("VelocityY"),tag.m_128459_("VelocityZ"));
        // Velocity over speed 1 (4 for rain, which covers the 3.2 cannon) or non-finite is zeroed
        // and the shot marked consumed, ending it next tick.
        if (!Double.isFinite(velocity.m_82556_()) || velocity.m_82556_() > (isRain() ? 16 : 1)) { velocity = Vec3.f_82478_; consumed = true; }
        // Motion is restored only for a shot already in flight.
        if (!isImpact() && phaseAge() >= appearTicks()) m_20256_(velocity);
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Render cutoff compares squared distance: 160 blocks for cannon, 96 otherwise.
     */
    @Override public boolean m_6783_(double distance) { return distance < (isCannon() ? 160 * 160 : 96 * 96); }
}
