/*
 * Runs the server-side combat arts of the Xuanting beast and of other casters that learn them: a
 * fan of lightning bolts, a three-wave expanding roar, and a lethal-save jade armor that restores
 * health and Qi. Casting checks gate each spell. A Session then holds the aim and the per-wave hit
 * sets, and tickSession advances it with the elapsed channel time. Casters without a channel use
 * castThunderCall instead, which queues bolts in a static list that tickPendingStrikes drains.
 * Humanoid jade armor timing lives in persistent NBT under two keys, and activation, the per-tick
 * release and expiry all read the stored end tick.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.XuantingRoarWavePacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellLightningHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the private constructor blocks instantiation, and the pending strike queue
 * below is shared by every level and caller.
 */
public final class XuantingDivineArts {
    /**
     * Fan reach is clamped between these two distances in blocks by clampReach; opportunistic
     * casting also needs the target inside this band.
     */
    public static final double THUNDER_CALL_MIN_DISTANCE = 6.0D;
    public static final double THUNDER_CALL_MAX_DISTANCE = 48.0D;
    /**
     * Bolt i falls at channel tick 10 + 3*i, so the twelve bolts land at ticks 10 through 43.
     */
    public static final int THUNDER_CALL_BOLTS = 12;
    public static final int THUNDER_CALL_FIRST_BOLT_TICK = 10;
    public static final int THUNDER_CALL_BOLT_INTERVAL = 3;
    /**
     * fanStrikePosition spreads bolts from -32 to +32 degrees around the aim line.
     */
    public static final double THUNDER_CALL_HALF_ANGLE_DEG = 32.0D;

    /**
     * Wave w starts at tick 6 + 12*w (6, 18, 30) and grows over 8 ticks to ROAR_WAVE_RADII[w]; the
     * array must hold at least ROAR_WAVES entries.
     */
    public static final int ROAR_WAVES = 3;
    public static final int ROAR_FIRST_WAVE_TICK = 6;
    public static final int ROAR_WAVE_INTERVAL = 12;
    public static final int ROAR_WAVE_EXPAND_TICKS = 8;
    public static final double[] ROAR_WAVE_RADII = {8.0D, 11.0D, 14.0D};
    public static final float ROAR_KNOCKBACK = 1.35F;
    /**
     * Forty ticks of slowness is two seconds.
     */
    public static final int ROAR_SLOWDOWN_TICKS = 40;
    /**
     * Squared and compared with the target distance in tryOpportunisticCast; it is also the radius
     * of the crowd check there.
     */
    public static final double ROAR_TRIGGER_DISTANCE = 9.0D;
    /**
     * Clients within this many blocks of the mouth receive the wave packet.
     */
    public static final double ROAR_WAVE_VISUAL_DISTANCE = 96.0D;

    /**
     * 600 ticks gives 30 seconds of armor; the 1200-tick cooldown starts only when humanoid armor
     * expires in tickHumanoidJadeArmor.
     */
    public static final int JADE_ARMOR_DURATION_TICKS = 600;
    public static final int JADE_ARMOR_COOLDOWN_TICKS = 1200;
    public static final float JADE_ARMOR_DAMAGE_TAKEN_MULTIPLIER = 0.01F;
    /**
     * Used by jadeArmorRider to size the lightning rider from the host hit.
     */
    public static final float JADE_ARMOR_LIGHTNING_RIDER_FRACTION = 0.50F;
    public static final int JADE_ARMOR_RIDER_STUN_TICKS = 20;
    /**
     * Fractions of max Qi and max health restored once per full second while the armor runs.
     */
    public static final double JADE_ARMOR_QI_REGEN_FRACTION = 0.05D;
    public static final double JADE_ARMOR_HEALTH_REGEN_FRACTION = 0.01D;

    private XuantingDivineArts() {}

    /**
     * Returns true only for a live server-side caster when the spell has something to hit right
     * now. The Xuanting boss also needs a free animation channel, uses its own thunder target
     * fallback and measures the roar from its mouth. Other beasts need a live Mob target that is a
     * qualifying threat within 48 blocks. Any spell other than the two channelled ones returns
     * false.
     */
    public static boolean canCast(BeastCombatant beast, Spell spell) {
        if (beast == null || spell == null) return false;
        LivingEntity body = beast.asEntity();
        if (body == null || !(body.level() instanceof ServerLevel level) || !body.isAlive()) return false;

        if (beast instanceof XuantingSuanniEntity boss) {
            XuantingSuanniEntity.AnimationTrack track = channelTrackFor(spell);
            // A null track means the spell has no channel, so it cannot start here.
            if (track == null || !boss.combat().canBeginChannel(track)) return false;
            return switch (spell) {
                case XUANYU_THUNDER_CALL -> thunderCallTarget(boss) != null;
                // The roar needs just one qualifying victim inside the first wave's 8-block radius
                // of the mouth; the empty set excludes nobody.
                case QUAKE_ROAR -> !collectRoarVictims(
                        level, boss, boss.mouthPosition(), ROAR_WAVE_RADII[0], Set.of()).isEmpty();
                default -> false;
            };
        }

        return switch (spell) {
            // Compared squared, 48*48 = 2304, which avoids a square root.
            case XUANYU_THUNDER_CALL -> body instanceof Mob mob
                    && mob.getTarget() != null
                    && mob.getTarget().isAlive()
                    && BeastSpellCaster.isQualifyingThreat(beast, mob.getTarget())
                    && body.distanceToSqr(mob.getTarget()) <= THUNDER_CALL_MAX_DISTANCE * THUNDER_CALL_MAX_DISTANCE;
            case QUAKE_ROAR -> !collectRoarVictims(level, beast, castOrigin(beast),
                    ROAR_WAVE_RADII[0], Set.of()).isEmpty();
            default -> false;
        };
    }

    /**
     * Roar origin for any beast, taken from the shared cast geometry. tickQuakeRoar recomputes it
     * for every wave tick, so the waves follow the caster as it moves.
     */
    static Vec3 castOrigin(BeastCombatant caster) {
        return BeastCastGeometry.castOrigin(caster.asEntity(), Spell.QUAKE_ROAR);
    }

    /**
     * Maps the two channelled spells to boss animation tracks; every other spell, and null, yields
     * null.
     */
    @Nullable
    static XuantingSuanniEntity.AnimationTrack channelTrackFor(Spell spell) {
        if (spell == null) return null;
        return switch (spell) {
            case XUANYU_THUNDER_CALL -> XuantingSuanniEntity.AnimationTrack.THUNDER_CALL;
            case QUAKE_ROAR -> XuantingSuanniEntity.AnimationTrack.ROAR;
            default -> null;
        };
    }

    /**
     * Prefers the current target and falls back to the last mob that hurt the boss when the target
     * fails the range or threat test; returns null when neither qualifies.
     */
    @Nullable
    static LivingEntity thunderCallTarget(XuantingSuanniEntity boss) {
        LivingEntity target = boss.getTarget();
        if (!isThunderCallTarget(boss, target)) target = boss.getLastHurtByMob();
        return isThunderCallTarget(boss, target) ? target : null;
    }

    /**
     * Only the 48-block maximum applies here; the 6-block minimum is enforced separately in
     * tryOpportunisticCast.
     */
    private static boolean isThunderCallTarget(XuantingSuanniEntity boss, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || !BeastSpellCaster.isQualifyingThreat(boss, target)) return false;
        double maxSqr = THUNDER_CALL_MAX_DISTANCE * THUNDER_CALL_MAX_DISTANCE;
        return boss.distanceToSqr(target) <= maxSqr;
    }

    /**
     * Tries the roar first and then the thunder call, returning true on the first successful cast.
     * distanceSqr is the caller's squared distance to the target. The roar needs that distance
     * within 9 blocks (81 squared) and either the melee move on cooldown or at least two victims
     * within 9 blocks of the mouth. The thunder call needs 36 <= distanceSqr <= 2304 and either
     * the pounce on cooldown or no line of sight.
     */
    public static boolean tryOpportunisticCast(
            XuantingSuanniEntity boss,
            LivingEntity target,
            double distanceSqr
    ) {
        if (!(boss.level() instanceof ServerLevel level) || target == null) return false;
        if (distanceSqr <= ROAR_TRIGGER_DISTANCE * ROAR_TRIGGER_DISTANCE
                && boss.knowsSpell(Spell.QUAKE_ROAR)) {
            boolean meleeBusy = boss.rivingPeakCooldown() > 0;
            boolean crowd = meleeBusy
                    || collectRoarVictims(level, boss, boss.mouthPosition(), ROAR_TRIGGER_DISTANCE, Set.of()).size() >= 2;
            // If tryCast refuses, control falls through to the thunder call check instead of
            // returning.
            if (crowd && BeastSpellCaster.tryCast(boss, Spell.QUAKE_ROAR)) return true;
        }

        double minSqr = THUNDER_CALL_MIN_DISTANCE * THUNDER_CALL_MIN_DISTANCE;
        double maxSqr = THUNDER_CALL_MAX_DISTANCE * THUNDER_CALL_MAX_DISTANCE;
        if (distanceSqr >= minSqr
                && distanceSqr <= maxSqr
                && boss.knowsSpell(Spell.XUANYU_THUNDER_CALL)) {
            boolean pounceBusy = boss.pounceCooldown() > 0 || !boss.hasLineOfSight(target);
            boolean farAway = distanceSqr > 50.0D * 50.0D;
            if ((pounceBusy || farAway) && BeastSpellCaster.tryCast(boss, Spell.XUANYU_THUNDER_CALL)) {
                return true;
            }
        }
        return false;
    }

    /** Per-channel mutable spell state. */
    public static final class Session {
        /**
         * The spell chooses which tick routine runs. The target is kept by UUID and resolved again
         * for each bolt, so a target that dies or despawns just stops steering the fan.
         */
        final Spell spell;
        @Nullable final UUID targetId;
        /**
         * Mutable aim state: tickThunderCall points it at a live target before each bolt, and
         * fanStrikePosition reads it.
         */
        Vec3 aimOrigin;
        Vec3 aimDirection;
        double reach;
        /**
         * Counts only bolts that actually fired; bolts dropped over non-resident chunks are not
         * counted.
         */
        int boltsFired;
        /**
         * One set of entity ids per roar wave, so an entity is hit at most once per wave while the
         * radius grows over several ticks. The constructor fills exactly ROAR_WAVES sets, so
         * waveHits.get(wave) never fails for a valid wave.
         */
        final List<Set<Integer>> waveHits = new ArrayList<>();

        Session(Spell spell, @Nullable LivingEntity target, Vec3 origin, Vec3 direction, double reach) {
            this.spell = spell;
            this.targetId = target == null ? null : target.getUUID();
            this.aimOrigin = origin;
            this.aimDirection = direction;
            this.reach = reach;
            for (int i = 0; i < ROAR_WAVES; i++) waveHits.add(new HashSet<>());
        }

        int boltsFired() {
            return boltsFired;
        }
    }

    /**
     * The thunder call aims at thunderCallTarget, the roar at the plain current target. With no
     * target, reach falls back to the 6-block minimum and direction to the boss's flat look.
     * Example: a target 20 blocks away horizontally gives reach 20, and one 60 away is clamped to
     * 48.
     */
    static Session openSession(XuantingSuanniEntity boss, Spell spell) {
        LivingEntity target = spell == Spell.XUANYU_THUNDER_CALL ? thunderCallTarget(boss) : boss.getTarget();
        Vec3 origin = boss.position();
        Vec3 direction = horizontalDirection(boss, target);
        double reach = target == null ? THUNDER_CALL_MIN_DISTANCE
                : clampReach(horizontalDistance(origin, target.position()));
        return new Session(spell, target, origin, direction, reach);
    }

    /** Opens a roar channel for any beast, facing along its look direction. */
    public static Session openRoarSession(BeastCombatant caster) {
        // tickQuakeRoar reads only waveHits from a session and takes its centre from castOrigin
        // each tick, so these aim values do not shape the roar.
        LivingEntity body = caster.asEntity();
        return new Session(Spell.QUAKE_ROAR, null, body.position(), body.getLookAngle(), THUNDER_CALL_MIN_DISTANCE);
    }

    /**
     * elapsed is the tick count since the channel opened, and both routines derive their firing
     * moments from it. Passing the same value twice repeats a bolt or a wave start, and skipping a
     * value skips the bolt due on it.
     */
    public static void tickSession(BeastCombatant caster, Session session, int elapsed) {
        LivingEntity body = caster.asEntity();
        if (body == null || !(body.level() instanceof ServerLevel level) || !body.isAlive()) return;
        switch (session.spell) {
            case XUANYU_THUNDER_CALL -> {
                // The thunder routine needs boss aim state, so a thunder session on any other
                // caster does nothing here.
                if (caster instanceof XuantingSuanniEntity boss) tickThunderCall(level, boss, session, elapsed);
            }
            case QUAKE_ROAR -> tickQuakeRoar(level, caster, session, elapsed);
            default -> {}
        }
    }

    /**
     * Fires at most one bolt per call. Example: elapsed 16 gives sinceFirst 6 and index 2; elapsed
     * 17 leaves remainder 2 and returns; elapsed 46 gives index 12 and stops, since only indices 0
     * to 11 fire.
     */
    private static void tickThunderCall(
            ServerLevel level, XuantingSuanniEntity boss, Session session, int elapsed) {
        if (elapsed < THUNDER_CALL_FIRST_BOLT_TICK) return;
        int sinceFirst = elapsed - THUNDER_CALL_FIRST_BOLT_TICK;
        if (sinceFirst % THUNDER_CALL_BOLT_INTERVAL != 0) return;
        int index = sinceFirst / THUNDER_CALL_BOLT_INTERVAL;
        if (index >= THUNDER_CALL_BOLTS) return;

        LivingEntity target = null;
        // Resolving the target again for each bolt lets the fan follow a moving target; if it is
        // gone, the last stored aim is kept.
        if (session.targetId != null
                && level.getEntity(session.targetId) instanceof LivingEntity living
                && living.isAlive()) {
            target = living;
        }
        if (target != null) {
            session.aimOrigin = boss.position();
            session.aimDirection = horizontalDirection(boss, target);
            session.reach = clampReach(horizontalDistance(session.aimOrigin, target.position()));
        }

        // The first bolt lands on the live target itself, raised by a quarter of its height capped
        // at half a block. Later bolts, and the first one when there is no target, come from the
        // fan pattern.
        Vec3 strike = index == 0 && target != null
                ? target.position().add(0.0D, Math.min(0.5D, target.getBbHeight() * 0.25D), 0.0D)
                : fanStrikePosition(level, session, index);
        // A null position means the fan column sits in a non-resident chunk; that bolt is skipped
        // and not counted.
        if (strike == null) return;
        session.boltsFired++;
        // Damage is recomputed for each bolt, so a realm change during the channel applies to the
        // remaining bolts.
        fireThunderBolt(level, boss, strike, thunderCallDamage(boss), index == 0);
    }

    /**
     * Shared by the boss channel and the queued pending strikes. The lightning helper damages only
     * victims accepted by thunderCallHits, and the opening visual at the caster's feet plays only
     * with the first bolt.
     */
    static void fireThunderBolt(
            ServerLevel level, LivingEntity caster, Vec3 strike, float damage, boolean first) {
        BeastSpellVfx.cast(level, caster).at(strike)
                .run(BeastSpellVfx.Program.XUANYU_THUNDER_CALL_BOLT);
        SpellLightningHelper.strike(level, caster, strike, damage,
                victim -> thunderCallHits(caster, victim));
        if (first) {
            BeastSpellVfx.cast(level, caster).atFeet()
                    .run(BeastSpellVfx.Program.XUANYU_THUNDER_CALL_OPEN);
        }
    }

    /**
     * Beast casters use the beast threat rules; any other caster falls back to the player-attack
     * hostility rules.
     */
    static boolean thunderCallHits(LivingEntity caster, LivingEntity victim) {
        BeastCombatant beast = BeastCombatant.of(caster);
        return beast != null
                ? BeastSpellCaster.isQualifyingThreat(beast, victim)
                : BeastPlayerAttackRules.hostileToCaster(caster, victim);
    }

    /**
     * Beasts scale the spell's base damage by realm and Zhenyuan factors and then add a flat
     * attack bonus. Example: base 10, realm factor 1.5, Zhenyuan 1.2 and bonus 2 give 10*1.5*1.2 +
     * 2 = 20. Other casters use the generic spell scaling helper.
     */
    static float thunderCallDamage(LivingEntity caster) {
        BeastCombatant beast = BeastCombatant.of(caster);
        if (beast != null) {
            double realmFactor = SpellBalanceTable.realmDamageFactor(
                    beast.getRealm(), beast.combatQiLayer(), beast.getLooseImmortalTribulations());
            double zhenyuanFactor = com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules
                    .spellDamageMultiplier(beast.getEffectiveZhenyuanAttrs());
            return (float) (Spell.XUANYU_THUNDER_CALL.damage() * realmFactor * zhenyuanFactor)
                    + beast.beastAttackBonus();
        }
        return com.teldavo.cultivation.util.SpellScalingHelper.scaledDamageFloat(
                caster, Spell.XUANYU_THUNDER_CALL, Spell.XUANYU_THUNDER_CALL.damage());
    }

    /** Deterministic per-index offset from the aim line, across ±32° and 35–100% of reach. */
    @Nullable
    static Vec3 fanStrikePosition(ServerLevel level, Session session, int index) {
        // 5 and 7 are both coprime to 12, so indices 0 to 11 visit every angle slot and every
        // distance slot exactly once, in scattered order so that neighbouring bolts land apart.
        // Example: index 3 gives angle slot 15 mod 12 = 3 and distance slot 21 mod 12 = 9.
        int angleOrder = (index * 5) % THUNDER_CALL_BOLTS;
        int distanceOrder = (index * 7) % THUNDER_CALL_BOLTS;
        // t and d map slots 0..11 onto 0..1. For index 3, t = 3/11 gives an angle of -32 + 64*3/11
        // ≈ -14.5 degrees, and d = 9/11 gives a distance of reach * (0.35 + 0.65*0.818) ≈ 0.88 *
        // reach.
        double t = angleOrder / (double) (THUNDER_CALL_BOLTS - 1);
        double angle = Math.toRadians(-THUNDER_CALL_HALF_ANGLE_DEG
                + 2.0D * THUNDER_CALL_HALF_ANGLE_DEG * t);
        double d = distanceOrder / (double) (THUNDER_CALL_BOLTS - 1);
        double distance = session.reach * (0.35D + 0.65D * d);
        Vec3 dir = session.aimDirection;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Rotates the flat aim direction about the vertical axis with the standard 2D rotation; y
        // stays zero, so the offset is horizontal.
        Vec3 rotated = new Vec3(dir.x * cos - dir.z * sin, 0.0D, dir.x * sin + dir.z * cos);
        Vec3 flat = session.aimOrigin.add(rotated.scale(distance));
        BlockPos column = BlockPos.containing(flat);
        // The heightmap is queried only in resident chunks; otherwise null tells callers to skip
        // this bolt.
        if (!ChunkResidency.isResident(level, column)) return null;
        // The strike lands on top of the highest motion-blocking block in the column, ignoring
        // leaves.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        return new Vec3(flat.x, y, flat.z);
    }

    /**
     * Each call checks all three waves, so windows could overlap; with starts at 6, 18 and 30 and
     * 8 ticks of growth, they do not. Example: elapsed 21 is step 3 of wave 1, giving a radius of
     * 11*4/8 = 5.5 blocks.
     */
    private static void tickQuakeRoar(
            ServerLevel level, BeastCombatant boss, Session session, int elapsed) {
        for (int wave = 0; wave < ROAR_WAVES; wave++) {
            int start = ROAR_FIRST_WAVE_TICK + wave * ROAR_WAVE_INTERVAL;
            int step = elapsed - start;
            if (step < 0 || step >= ROAR_WAVE_EXPAND_TICKS) continue;
            Vec3 mouth = castOrigin(boss);
            double fullRadius = ROAR_WAVE_RADII[wave];
            // The step + 1 term means the first step already has a radius and the last step (step
            // 7, 8/8) reaches the full radius.
            double radius = fullRadius * (step + 1) / (double) ROAR_WAVE_EXPAND_TICKS;
            // Same damage formula as thunderCallDamage for beasts, but with the roar's base
            // damage; it is recomputed on every tick of every wave.
            double realmFactor = SpellBalanceTable.realmDamageFactor(
                    boss.getRealm(), boss.combatQiLayer(), boss.getLooseImmortalTribulations());
            double zhenyuanFactor = com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules
                    .spellDamageMultiplier(boss.getEffectiveZhenyuanAttrs());
            float damage = (float) (Spell.QUAKE_ROAR.damage() * realmFactor * zhenyuanFactor)
                    + boss.beastAttackBonus();
            Set<Integer> hits = session.waveHits.get(wave);

            // On a wave's first tick, personal barriers over the full radius settle their blocked
            // hits at once. Those entities go into the wave's hit set so the growing ring does not
            // strike them again. The visual and the client packet are also sent once per wave
            // here.
            if (step == 0) {
                Set<UUID> blocked = com.teldavo.cultivation.event.PersonalSpiritShieldHandler
                        .settlePersonalBarrierAreaHits(level, mouth, fullRadius, boss.asEntity(),
                                damage, victim -> BeastSpellCaster.isQualifyingThreat(boss, victim)
                                        && !com.teldavo.cultivation.event.SectProtectionDomeHandler
                                        .isEntityProtectedByOwnDome(victim, boss.asEntity()));
                // waveHits tracks runtime entity ids, so each blocked UUID is resolved to its
                // entity first; entities no longer loaded are skipped.
                for (UUID id : blocked) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) hits.add(entity.getId());
                }
                BeastSpellVfx.cast(level, boss.asEntity()).at(mouth).variant(wave)
                        .scalar((float) fullRadius)
                        .run(BeastSpellVfx.Program.QUAKE_ROAR_WAVE);
                sendRoarWave(level, mouth, fullRadius, wave);
            }

            DamageSource source = SpellDamageSourceHelper.markOrigin(
                    SpellDamageSourceHelper.directSpell(boss.asEntity()), Spell.QUAKE_ROAR);
            // Only entities not yet in this wave's set are returned. Each is recorded before the
            // shield check, so an intercepted or refused hit still uses up its one hit for the
            // wave.
            for (LivingEntity victim : collectRoarVictims(level, boss, mouth, radius, hits)) {
                hits.add(victim.getId());
                if (com.teldavo.cultivation.event.PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        victim, victim.getBoundingBox().getCenter(), damage,
                        boss.asEntity(), null, source)) {
                    continue;
                }
                // Clearing invulnerableTime lets each wave land even if the victim was hurt just
                // before, such as by the previous wave.
                victim.invulnerableTime = 0;
                // Knockback and slowness follow only a hit that hurt accepted.
                if (!victim.hurt(source, damage)) continue;
                Vec3 away = victim.position().subtract(boss.asEntity().position());
                if (!com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.isImmune(
                        victim,
                        com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler
                                .ControlKind.FORCED_MOVEMENT,
                        boss.asEntity())) {
                    // knockback pushes opposite to the vector it is given, so the negated offset
                    // pushes the victim away from the caster.
                    victim.knockback(ROAR_KNOCKBACK, -away.x, -away.z);
                }
                // Amplifier 1 is Slowness II for 40 ticks.
                com.teldavo.cultivation.cultivation.ImmortalBodyEffects.add(victim,
                        new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                                ROAR_SLOWDOWN_TICKS, 1), boss.asEntity());
            }
        }
    }

    /**
     * Sends the wave to clients within 96 blocks of the mouth in the same dimension, with the
     * 8-tick expansion time, so they can draw the ring growing.
     */
    static void sendRoarWave(ServerLevel level, Vec3 mouth, double fullRadius, int wave) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        mouth.x, mouth.y, mouth.z,
                        ROAR_WAVE_VISUAL_DISTANCE, level.dimension())),
                new XuantingRoarWavePacket(mouth.x, mouth.y, mouth.z, (float) fullRadius,
                        ROAR_WAVE_EXPAND_TICKS, wave));
    }

    /**
     * The query box is the caster's bounding box grown by radius + 2, a broad search. The exact
     * test measures each entity's box centre against the sphere around center, since the mouth may
     * sit off the body. alreadyHit holds entity ids to skip; the checks pass an empty set.
     */
    static List<LivingEntity> collectRoarVictims(
            ServerLevel level, BeastCombatant boss, Vec3 center, double radius, Set<Integer> alreadyHit) {
        double radiusSqr = radius * radius;
        return level.getEntitiesOfClass(LivingEntity.class,
                boss.asEntity().getBoundingBox().inflate(radius + 2.0D),
                entity -> !alreadyHit.contains(entity.getId())
                        && entity.getBoundingBox().getCenter().distanceToSqr(center) <= radiusSqr
                        && BeastSpellCaster.isQualifyingThreat(boss, entity));
    }

    // -----------------------------------------------------------------
    // Jade Armor rules
    // -----------------------------------------------------------------
    public static boolean tryTriggerJadeArmor(XuantingSuanniEntity boss, DamageSource source) {
        // Boss lethal save: it returns true only when the damage source can be prevented, the boss
        // knows the spell and combat().activateJadeArmor() agrees. On success it drains all
        // current Qi.
        if (!(boss.level() instanceof ServerLevel level) || !boss.isAlive()) return false;
        if (!boss.knowsSpell(Spell.XUANYU_JADE_ARMOR)) return false;
        if (!LethalSaveDamageRules.canPrevent(source)) return false;
        if (!boss.combat().activateJadeArmor()) return false;
        boss.drainQi(boss.getCurrentQi());
        // Brief invulnerability window after the trigger.
        boss.invulnerableTime = 20;
        BeastSpellVfx.cast(level, boss).atBodyCentre()
                .run(BeastSpellVfx.Program.XUANYU_JADE_ARMOR_TRIGGER);
        return true;
    }

    /**
     * remainingTicks counts down from 600, so elapsed counts up from 0. Every 20 ticks after the
     * start it restores 5% of max Qi, rounded up, and 1% of max health; 2000 max Qi restores 100.
     * The ripple plays every 4 ticks, including elapsed 0.
     */
    static void tickJadeArmor(XuantingSuanniEntity boss, int remainingTicks) {
        if (!(boss.level() instanceof ServerLevel level) || !boss.isAlive()) return;
        int elapsed = JADE_ARMOR_DURATION_TICKS - remainingTicks;
        if (elapsed > 0 && elapsed % 20 == 0) {
            boss.restoreQi((int) Math.ceil(boss.getMaxQi() * JADE_ARMOR_QI_REGEN_FRACTION));
            boss.heal((float) (boss.getMaxHealth() * JADE_ARMOR_HEALTH_REGEN_FRACTION));
        }
        if (elapsed % 4 == 0) tickJadeArmorRipple(level, boss, elapsed);
    }

    /**
     * The phase runs from 0 to 0.975 over each 40-tick period, so the ripple pattern repeats every
     * two seconds.
     */
    static void tickJadeArmorRipple(ServerLevel level, LivingEntity body, int elapsed) {
        BeastSpellVfx.cast(level, body).atFeet()
                .phase((elapsed % 40) / 40.0D)
                .run(BeastSpellVfx.Program.XUANYU_JADE_ARMOR_RIPPLE);
    }

    /**
     * Plays only the end visual; no timers or effects change here.
     */
    static void onJadeArmorEnd(LivingEntity body) {
        if (!(body.level() instanceof ServerLevel level)) return;
        BeastSpellVfx.cast(level, body).atBodyCentre()
                .run(BeastSpellVfx.Program.XUANYU_JADE_ARMOR_END);
    }

    // -----------------------------------------------------------------
    // Thunder Rider rules
    // -----------------------------------------------------------------
    public static final double JADE_ARMOR_RIDER_TIER_BASE = Spell.XUANYU_THUNDER_CALL.damage();
    /**
     * Spacing in blocks between chunk residency samples along the aim line in residentReach;
     * AIM_RANGE is the furthest distance the aim search looks.
     */
    public static final double AIM_RESIDENCY_STEP = 4.0D;
    public static final double AIM_RANGE = 48.0D;

    /**
     * Rider = 50% of the host hit. Non-positive or non-finite host hits yield no rider.
     */
    public static float jadeArmorRider(float hostDamage) {
        // Float.isFinite rejects NaN and both infinities. Example: a 12-damage host hit gives a
        // 6-damage rider.
        if (!Float.isFinite(hostDamage) || hostDamage <= 0.0F) {
            return 0.0F;
        }
        return hostDamage * JADE_ARMOR_LIGHTNING_RIDER_FRACTION;
    }

    /**
     * The cap is the thunder call base damage times the realm factor, floored at zero; unlike
     * thunderCallDamage, it leaves out Zhenyuan and the attack bonus.
     */
    public static float jadeArmorRiderCap(XuantingSuanniEntity boss) {
        double factor = SpellBalanceTable.realmDamageFactor(
                boss.getRealm(), boss.combatQiLayer(), boss.getLooseImmortalTribulations());
        return (float) Math.max(0.0D, JADE_ARMOR_RIDER_TIER_BASE * factor);
    }

    /** One second of rooted plus Slowness V, unless the victim is control-immune. */
    public static void applyJadeArmorStun(
            ServerLevel level, @Nullable LivingEntity armorHost, LivingEntity victim) {
        // Twenty ticks is one second, amplifier 4 is Slowness V and rooted uses amplifier 0. The
        // stun visual plays even when the victim is immune. armorHost may be null and is passed on
        // as the effect source.
        if (victim == null || !victim.isAlive()) return;
        final boolean controlImmune = DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.PALM_THUNDER_STUN, armorHost);
        if (!controlImmune) {
            ImmortalBodyEffects.add(victim, new MobEffectInstance(
                    ModEffects.ROOTED.get(),
                    JADE_ARMOR_RIDER_STUN_TICKS, 0, false, true, true), armorHost);
            ImmortalBodyEffects.add(victim, new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    JADE_ARMOR_RIDER_STUN_TICKS, 4, false, true, true), armorHost);
        }
        BeastSpellVfx.cast(level, victim).atBodyCentre().body(victim)
                .run(BeastSpellVfx.Program.XUANYU_JADE_ARMOR_STUN);
    }

    // -----------------------------------------------------------------
    // Thunder Call rules
    // -----------------------------------------------------------------
    public static final double RIDER_TIER_BASE = Spell.XUANYU_THUNDER_CALL.damage();
    public static final double RIDER_PERCENT = 50.0D;

    /**
     * A server-wide queue shared across dimensions: castThunderCall appends to it and
     * tickPendingStrikes drains it. It is a plain ArrayList, so both must run on the same thread.
     */
    private static final List<PendingStrike> PENDING_STRIKES = new ArrayList<>();

    /**
     * Keeps the caster by UUID and the dimension by its id string so the strike can be checked
     * against wherever the caster is now; dueTick is an absolute game time.
     */
    private record PendingStrike(UUID casterId, String dimension, Vec3 pos, float damage,
                                 long dueTick, boolean first) {}

    /**
     * Thunder call without a channel, for any living caster. It aims once, builds a short-lived
     * Session only to feed fanStrikePosition, and queues all bolts due at now+10, now+13, up to
     * now+43. The fan does not follow the target after casting.
     */
    public static void castThunderCall(LivingEntity caster, Spell spell) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return;
        Vec3 origin = caster.position();
        Vec3 aim = aimPoint(level, caster);
        Vec3 flat = new Vec3(aim.x - origin.x, 0.0D, aim.z - origin.z);
        // An aim point straight above or below the caster gives a near-zero flat vector that
        // cannot be normalised, so the caster's flat look is used.
        if (flat.lengthSqr() < 1.0E-6D) flat = BeastCastGeometry.flatLook(caster);
        flat = flat.normalize();
        Session session = new Session(
                spell == null ? Spell.XUANYU_THUNDER_CALL : spell,
                null, origin, flat, clampReach(horizontalDistance(origin, aim)));
        // Damage is fixed at cast time for every queued bolt.
        float damage = thunderCallDamage(caster);
        long now = level.getGameTime();
        String dimension = level.dimension().location().toString();
        for (int index = 0; index < THUNDER_CALL_BOLTS; index++) {
            // Bolt 0 lands on the aim point itself; fan bolts over non-resident chunks are dropped
            // before queueing.
            Vec3 strike = index == 0 ? aim : fanStrikePosition(level, session, index);
            if (strike == null) continue;
            PENDING_STRIKES.add(new PendingStrike(caster.getUUID(), dimension, strike, damage,
                    now + THUNDER_CALL_FIRST_BOLT_TICK + index * THUNDER_CALL_BOLT_INTERVAL,
                    index == 0));
        }
    }

    /** Resident reach along the look line, sampled every {@link #AIM_RESIDENCY_STEP}. If both
     *  the range end and the midpoint past the resident prefix are resident, the full range counts. */
    static double residentReach(ServerLevel level, Vec3 eye, Vec3 look, double maxRange) {
        // Example with step 4 and range 48: if samples 0 through 20 are resident and 24 is not,
        // reach is 20, and it jumps to 48 only if both the point at 48 and the midpoint at 34 are
        // resident. If the eye itself is not resident, reach stays 0.
        double reach = 0.0D;
        // d starts at 0, so the eye position must be resident for any reach; with step 4, the last
        // sample is exactly 48.
        for (double d = 0.0D; d <= maxRange; d += AIM_RESIDENCY_STEP) {
            if (!ChunkResidency.isResident(level, BlockPos.containing(eye.add(look.scale(d))))) {
                break;
            }
            reach = d;
        }
        if (reach < maxRange) {
            Vec3 end = eye.add(look.scale(maxRange));
            if (ChunkResidency.isResident(level, BlockPos.containing(end))
                    && ChunkResidency.isResident(level,
                    BlockPos.containing(eye.add(look.scale((reach + maxRange) * 0.5D))))) {
                reach = maxRange;
            }
        }
        return reach;
    }

    /**
     * A Mob with a live target aims straight at it and ignores the look line. Otherwise it traces
     * the look line, blocks first and then any living non-spectator entity up to the block hit. An
     * entity hit wins over the block, the block wins over open air, and with neither it picks a
     * ground point 4 to 24 blocks ahead.
     */
    private static Vec3 aimPoint(ServerLevel level, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        if (caster instanceof Mob mob && mob.getTarget() != null && mob.getTarget().isAlive()) {
            LivingEntity target = mob.getTarget();
            return target.position().add(0.0D, Math.min(0.5D, target.getBbHeight() * 0.25D), 0.0D);
        }
        // Clip and target only as far as the resident reach; a zero reach skips the block clip.
        double reach = residentReach(level, eye, look, AIM_RANGE);
        Vec3 end = eye.add(look.scale(reach));
        HitResult block = reach <= 0.0D ? null : level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
        Vec3 blockEnd = block != null && block.getType() != HitResult.Type.MISS ? block.getLocation() : end;
        // The sweep box covers the caster's path to the block end, padded by one block, so
        // entities beside the line are candidates for the entity ray test.
        AABB sweep = caster.getBoundingBox().expandTowards(blockEnd.subtract(eye)).inflate(1.0D);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, caster, eye, blockEnd,
                sweep, candidate -> candidate instanceof LivingEntity living
                        && living.isAlive() && !candidate.isSpectator() && candidate != caster);
        if (entityHit != null) {
            Entity target = entityHit.getEntity();
            return target.position().add(0.0D, Math.min(0.5D, target.getBbHeight() * 0.25D), 0.0D);
        }
        if (block != null && block.getType() != HitResult.Type.MISS) return blockEnd;
        // The resident reach is clamped to 4..24, so a reach of 0 still aims 4 blocks ahead and a
        // reach of 48 aims 24. The point snaps to the ground only when that column is resident.
        Vec3 far = eye.add(look.scale(Math.min(24.0D, Math.max(4.0D, reach))));
        BlockPos column = BlockPos.containing(far);
        if (ChunkResidency.isResident(level, column)) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            return new Vec3(far.x, y, far.z);
        }
        return far;
    }

    /**
     * Each call finds every queued strike's caster by UUID across all levels. A missing or dead
     * caster, or one now in another dimension, discards the strike. A due strike is removed
     * whether or not it fires, and one over a non-resident chunk is dropped silently.
     */
    public static void tickPendingStrikes(net.minecraft.server.MinecraftServer server) {
        if (server == null || PENDING_STRIKES.isEmpty()) return;
        java.util.Iterator<PendingStrike> iterator = PENDING_STRIKES.iterator();
        while (iterator.hasNext()) {
            PendingStrike strike = iterator.next();
            Entity found = null;
            // The record holds only the caster's UUID, so every level is searched; the dimension
            // string is compared afterwards.
            for (ServerLevel candidate : server.getAllLevels()) {
                found = candidate.getEntity(strike.casterId);
                if (found != null) break;
            }
            if (!(found instanceof LivingEntity caster) || !caster.isAlive()
                    || !(caster.level() instanceof ServerLevel level)
                    || !level.dimension().location().toString().equals(strike.dimension)) {
                iterator.remove();
                continue;
            }
            // Strikes not yet due stay queued. The caster's level time is used because dueTick was
            // computed from the same level's game time.
            if (level.getGameTime() < strike.dueTick) continue;
            iterator.remove();
            if (!ChunkResidency.isResident(level, BlockPos.containing(strike.pos))) continue;
            fireThunderBolt(level, caster, strike.pos, strike.damage, strike.first);
        }
    }

    /**
     * Drops every queued bolt in all dimensions at once.
     */
    public static void clearPendingStrikes() {
        PENDING_STRIKES.clear();
    }

    public static int pendingStrikeCountForGameTest() {
        return PENDING_STRIKES.size();
    }

    /**
     * Both values are absolute game ticks. The end tick is set while the armor runs and removed at
     * expiry, and the ready tick marks the end of the cooldown. A missing key reads as 0, which
     * each reader treats as inactive or ready.
     */
    public static final String TAG_JADE_ARMOR_END_TICK =
            "teldavo_cultivation:jade_armor_end_tick";
    public static final String TAG_JADE_ARMOR_READY_TICK =
            "teldavo_cultivation:jade_armor_ready_tick";

    /**
     * For players, writes go to the persisted sub-compound, which Forge copies when a player is
     * cloned; it is created on first use so putLong has a target. Other entities use their root
     * persistent data.
     */
    private static CompoundTag armorTag(LivingEntity body) {
        CompoundTag root = body.getPersistentData();
        if (!(body instanceof Player)) return root;
        // Players keep the armor state inside the PlayerPersisted compound.
        if (!root.contains(Player.PERSISTED_NBT_TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            root.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.getCompound(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Read-only counterpart of armorTag: it never creates the player sub-compound and returns 0
     * when it is absent.
     */
    static long persistedLong(LivingEntity body, String key) {
        if (body instanceof Player player) {
            CompoundTag root = player.getPersistentData();
            if (!root.contains(Player.PERSISTED_NBT_TAG, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                return 0L;
            }
            return root.getCompound(Player.PERSISTED_NBT_TAG).getLong(key);
        }
        return body.getPersistentData().getLong(key);
    }

    /** Clears the jade-armor timer state. */
    public static void clearJadeArmorState(LivingEntity body) {
        // Removes both timers at once without running the expiry step in tickHumanoidJadeArmor.
        if (body == null) return;
        CompoundTag tag = armorTag(body);
        tag.remove(TAG_JADE_ARMOR_END_TICK);
        tag.remove(TAG_JADE_ARMOR_READY_TICK);
    }

    /**
     * Always false on the client side. Active means an end tick is set and game time has not yet
     * reached it.
     */
    public static boolean isJadeArmorActive(LivingEntity body) {
        if (body == null || body.level().isClientSide) return false;
        long end = persistedLong(body, TAG_JADE_ARMOR_END_TICK);
        return end > 0 && body.level().getGameTime() < end;
    }

    /**
     * Example: an end tick of 1600 at game time 1450 gives 150.
     */
    public static int jadeArmorRemainingTicks(LivingEntity body) {
        if (!isJadeArmorActive(body)) return 0;
        return (int) Math.max(0, persistedLong(body, TAG_JADE_ARMOR_END_TICK)
                - body.level().getGameTime());
    }

    public static long jadeArmorReadyTick(LivingEntity body) {
        return body == null ? 0 : persistedLong(body, TAG_JADE_ARMOR_READY_TICK);
    }

    /** Humanoid activation: drain all Qi, start the 30-second window and attach the
     *  {@link ModEffects#JADE_ARMOR_BODY} marker (amplifier 0). Returns false when the hit
     *  cannot be prevented, the spell is unknown, or the armor is active or cooling down. */
    public static boolean tryTriggerHumanoidJadeArmor(LivingEntity body, @Nullable DamageSource source) {
        if (body == null || !(body.level() instanceof ServerLevel level)) return false;
        if (!LethalSaveDamageRules.canPrevent(source)) return false;
        if (!knowsHumanoidJadeArmor(body)) return false;
        long now = level.getGameTime();
        // The ready tick is written at expiry, so a new activation waits 1200 ticks after the
        // previous window ends. Example: armor expiring at tick 5000 sets ready tick 6200; a
        // trigger at 6100 returns false and one at 6200 succeeds.
        if (isJadeArmorActive(body) || now < jadeArmorReadyTick(body)) return false;

        drainAllQi(body);
        armorTag(body).putLong(TAG_JADE_ARMOR_END_TICK, now + JADE_ARMOR_DURATION_TICKS);
        // Health is kept at 1 or above, and 20 ticks of invulnerability follow the trigger.
        body.setHealth(Math.max(1.0F, body.getHealth()));
        body.invulnerableTime = 20;
        body.addEffect(new MobEffectInstance(ModEffects.JADE_ARMOR_BODY.get(),
                JADE_ARMOR_DURATION_TICKS, 0, false, false, true));
        if (body instanceof ServerPlayer player) {
            // Syncs the capability so the client sees the drained Qi.
            com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable(
                            "message.teldavo_cultivation.xuanyu_jade_armor.triggered"), true);
        }
        BeastSpellVfx.cast(level, body).atBodyCentre()
                .run(BeastSpellVfx.Program.XUANYU_JADE_ARMOR_TRIGGER);
        return true;
    }

    /**
     * Players need the spell learned, enabled and its prerequisites met; beasts and wandering
     * cultivators only need to know it. Any other entity cannot use it.
     */
    private static boolean knowsHumanoidJadeArmor(LivingEntity body) {
        if (body instanceof BeastCombatant beast) return beast.knowsSpell(Spell.XUANYU_JADE_ARMOR);
        if (body instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data != null && data.hasSpell(Spell.XUANYU_JADE_ARMOR)
                    && data.isSpellEnabled(Spell.XUANYU_JADE_ARMOR)
                    && SpellPrerequisites.canCast(data, Spell.XUANYU_JADE_ARMOR);
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            return NpcSpellCaster.knows(npc, Spell.XUANYU_JADE_ARMOR);
        }
        return false;
    }

    /**
     * Each supported type empties its current Qi through its own API; other entity types are left
     * unchanged.
     */
    private static void drainAllQi(LivingEntity body) {
        if (body instanceof BeastCombatant beast) {
            beast.drainQi(beast.getCurrentQi());
        } else if (body instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> data.setCurrentQi(0));
        } else if (body instanceof WanderingCultivatorEntity npc) {
            npc.deductQi(npc.getCurrentQi());
        }
    }

    /**
     * Unlike isJadeArmorActive, this ignores the clock, so it stays true after the end tick passes
     * until tickHumanoidJadeArmor removes the key.
     */
    public static boolean hasRunningJadeArmor(LivingEntity body) {
        return body != null && persistedLong(body, TAG_JADE_ARMOR_END_TICK) > 0;
    }

    /** Humanoid release curve (server tick): 1% health and 5% Qi every full second. */
    public static void tickHumanoidJadeArmor(LivingEntity body) {
        // Expiry runs on the first call at or past the end tick. The end key is removed, the
        // 1200-tick cooldown starts from now, the marker effect is removed and the end visual
        // plays.
        if (body == null || !(body.level() instanceof ServerLevel level)) return;
        long end = persistedLong(body, TAG_JADE_ARMOR_END_TICK);
        if (end <= 0) return;
        long now = level.getGameTime();
        if (now >= end) {
            CompoundTag tag = armorTag(body);
            tag.remove(TAG_JADE_ARMOR_END_TICK);
            tag.putLong(TAG_JADE_ARMOR_READY_TICK, now + JADE_ARMOR_COOLDOWN_TICKS);
            body.removeEffect(ModEffects.JADE_ARMOR_BODY.get());
            if (body instanceof ServerPlayer player) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable(
                                "message.teldavo_cultivation.xuanyu_jade_armor.expired"), true);
            }
            onJadeArmorEnd(body);
            return;
        }
        // Example: end 1600 at time 1400 leaves 200 ticks, so elapsed is 400, a multiple of 20,
        // and a release pulse fires.
        int elapsed = (int) (JADE_ARMOR_DURATION_TICKS - (end - now));
        if (elapsed > 0 && elapsed % 20 == 0) {
            restoreJadeArmorQi(body);
            body.heal((float) (body.getMaxHealth() * JADE_ARMOR_HEALTH_REGEN_FRACTION));
        }
        if (elapsed % 4 == 0) tickJadeArmorRipple(level, body, elapsed);
    }

    /**
     * Rounds up, so 1000 max Qi restores 50 and 1010 restores 51. The player branch caps Qi at the
     * maximum and syncs; beasts and cultivators pass the amount to their own restore or add
     * method.
     */
    private static void restoreJadeArmorQi(LivingEntity body) {
        if (body instanceof BeastCombatant beast) {
            beast.restoreQi((int) Math.ceil(beast.getMaxQi() * JADE_ARMOR_QI_REGEN_FRACTION));
        } else if (body instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                long maxQi = data.getMaxQi();
                long restore = (long) Math.ceil(maxQi * JADE_ARMOR_QI_REGEN_FRACTION);
                data.setCurrentQi(Math.min(maxQi, data.getCurrentQi() + restore));
                com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
            });
        } else if (body instanceof WanderingCultivatorEntity npc) {
            npc.addQi((long) Math.ceil(npc.getMaxQi() * JADE_ARMOR_QI_REGEN_FRACTION));
        }
    }

    /**
     * Example: 3 becomes 6, 30 stays 30 and 70 becomes 48.
     */
    public static double clampReach(double distance) {
        return Math.max(THUNDER_CALL_MIN_DISTANCE, Math.min(THUNDER_CALL_MAX_DISTANCE, distance));
    }

    /**
     * Falls back to +Z when the target stands straight above or below or the look is vertical, so
     * normalize never gets a zero vector.
     */
    private static Vec3 horizontalDirection(XuantingSuanniEntity boss, @Nullable LivingEntity target) {
        Vec3 dir;
        if (target != null) {
            dir = new Vec3(target.getX() - boss.getX(), 0.0D, target.getZ() - boss.getZ());
        } else {
            Vec3 look = boss.getLookAngle();
            dir = new Vec3(look.x, 0.0D, look.z);
        }
        if (dir.lengthSqr() < 1.0E-6D) dir = new Vec3(0.0D, 0.0D, 1.0D);
        return dir.normalize();
    }

    /**
     * Ignores height, so a target on a ledge or in a pit does not change the fan's reach.
     */
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
