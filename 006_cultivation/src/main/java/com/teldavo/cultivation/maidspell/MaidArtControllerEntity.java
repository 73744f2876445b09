/*
 * Runs one immortal-maid technique as a server-side entity that lives alongside its caster and
 * drives the technique from its own tick. The server constructor captures the caster, aim and cast
 * origin, and begin must be called once afterwards, because the tick removes any controller that
 * has not begun. Each tick then advances an age counter that schedules the chosen art: a fire aura
 * that follows the caster, a timed rain of projectile balls, or a snow vortex that pulls and
 * damages targets while shards fall. Removal unregisters the controller, sends a final visual
 * phase and may release the caster's pose.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server-authoritative controller for art-specific immortal-maid techniques. */
public final class MaidArtControllerEntity extends Entity {
    /**
     * casterId stays null on the type-only constructor, so owner() and ownedBy() report no owner
     * until the server constructor sets it; castId is shared by every visual packet and projectile
     * of this cast.
     */
    private UUID casterId, castId = UUID.randomUUID();
    private MaidSpellArt art = MaidSpellArt.RED_FIRE_DOMAIN;
    private Vec3 aim = new Vec3(0, 0, 1), castOrigin = Vec3.f_82478_;
    /**
     * age counts only ticks in which the caster is not time-stopped, so every schedule below
     * pauses with the caster.
     */
    private int age, ballSequence;
    private boolean groundedStart, expired, began;
    private MaidSpellTerrain.SnowField snow;
    private final Set<UUID>
            wineBalls = new HashSet<>();
    private boolean wineHandsReturned;
    /**
     * Cached snow targets, rebuilt every 10 ticks and reused by the ticks in between.
     */
    private final List<LivingEntity> snowVictims = new ArrayList<>();
    private final Set<UUID>
            snowShards = new HashSet<>();
    /**
     * Shard numbers start at 1000 so they never overlap the small sequence numbers handed to wine
     * balls, which stop at 24.
     */
    private int shardSequence = 1000;

    public MaidArtControllerEntity(
            EntityType<? extends MaidArtControllerEntity> type, Level level) {
        super(type, level);
        // Marks the controller as passing through blocks and ignoring gravity, since it only
        // anchors the technique and never moves by physics.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    MaidArtControllerEntity(
            ServerLevel level, LivingEntity caster,
            MaidSpellArt art, UUID castId, Vec3 aim) {
        this(ModEntities.MAID_ART_CONTROLLER.get(), level);
        this.casterId = caster.m_20148_();
        this.art = art;
        this.castId = castId;
        this.aim = aim;
        this.castOrigin = caster.m_20182_();
        this.groundedStart = caster.m_20096_();
        this.m_6034_(castOrigin.f_82479_, castOrigin.f_82480_, castOrigin.f_82481_);
    }

    /**
     * Must run once after spawning; it sets the began flag the tick requires and registers the
     * controller with the service.
     */
    void begin(LivingEntity caster) {
        this.began = true;
        MaidSpellService.track(this, true);
        // For immortal arts the caster's data records this controller's UUID and the caster's
        // prior gravity flag before gravity is switched off; the removal hook later compares that
        // UUID to decide whether to release the pose.
        if (art.immortal()) {
            caster.getPersistentData().m_128362_(
                    "TeldavoMaidArtController",
                    this.m_20148_());
            caster.getPersistentData().m_128379_(
                    "TeldavoMaidArtOriginalGravity",
                    caster.m_20068_());
            caster.m_20242_(true);
        }
        // The snow field is seeded from the cast id, so its terrain layout follows the cast id
        // rather than the tick it was built on.
        if (art == MaidSpellArt.SNOW_IMMORTAL_GLACIER)
            snow = new MaidSpellTerrain.SnowField(
                    castOrigin,
                    castId.getLeastSignificantBits());
        // Plays an animation chosen by art on the caster, lasting the whole technique.
        MaidCultivationAccess.animate(
                caster,
                art == MaidSpellArt.RED_FIRE_DOMAIN
                        ? 4
                        : art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN
                        ? 5
                        : 6,
                duration());
        publish(caster, (byte) 0);
    }

    public MaidSpellArt art() {
        return art;
    }

    public boolean ownedBy(LivingEntity caster) {
        return casterId != null && casterId.equals(caster.m_20148_());
    }

    @Nullable
    public LivingEntity owner() {
        if (!(m_9236_() instanceof ServerLevel level) || casterId == null)
            return null;
        Entity entity = level.m_8791_(casterId);
        return entity instanceof LivingEntity living
                && living.m_6084_()
                && !living.m_213877_()
                ? living
                : null;
    }

    /**
     * Compares squared distance to 256, so a point counts as inside when it is at most 16 blocks
     * from the controller.
     */
    public boolean contains(Vec3 point) {
        return point.m_82557_(m_20182_())
                <= 256.0;
    }

    /**
     * Immortal arts last 440 ticks and the rest 240; the tick removes the controller once age
     * exceeds this, so the last active age equals the duration.
     */
    private int duration() {
        return art.immortal()
                ? 440
                : 240;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level))
            return;
        LivingEntity caster = owner();
        // Any failed precondition ends the technique outright: a controller loaded from a save,
        // one never begun, a dead or missing caster, or a caster whose lineage no longer permits
        // the art.
        if (expired
                || !began
                || caster == null
                || MaidCultivationAccess.find(caster) == null
                || !art.allows(MaidCultivationAccess.find(caster)
                .lineage())) {
            m_146870_();
            return;
        }
        // A time-stopped caster pauses the technique without removing it; returning before the age
        // increment freezes every schedule.
        if (TimeStasisHandler.isEntityStopped(caster))
            return;
        if (MaidSpellService.restrained(caster)) {
            m_146870_();
            return;
        }
        if (++age > duration()) {
            m_146870_();
            return;
        }
        if (art.immortal())
            holdPose(caster);
        // The fire domain keeps the controller at the caster's mid-height, so contains() and the
        // published centre follow the caster.
        if (art == MaidSpellArt.RED_FIRE_DOMAIN) {
            m_6034_(caster.m_20185_(),
                    caster.m_20186_()
                            + caster.m_20206_() * .5,
                    caster.m_20189_());
            if (age % 20 == 0)
                firePulse(level, caster);
        } else if (art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN) {
            // Balls spawn on ages 20, 23 and so on up to 89, exactly 24 ticks, and the sequence
            // cap also stops early if balls were skipped or the age window is ever widened.
            if (age >= 20
                    && age < 92
                    && age % 3 == 2
                    && ballSequence < 24)
                spawnWineBall(level, caster);
            if (age == 120)
                MaidCultivationAccess.animate(
                        caster,
                        7,
                        duration() - age + 1);
            // From age 155 the set of ball UUIDs is pruned each tick, and once every ball is gone
            // the return animation plays exactly once.
            if (age >= 155
                    && !wineHandsReturned) {
                wineBalls.removeIf(id -> level.m_8791_(id) == null
                        || level.m_8791_(id).m_213877_());
                if (wineBalls.isEmpty()) {
                    wineHandsReturned = true;
                    MaidCultivationAccess.animate(
                            caster,
                            9,
                            duration() - age + 1);
                }
            }
        } else if (art == MaidSpellArt.SNOW_IMMORTAL_GLACIER
                && age >= 100
                && age < duration()
                - 80) {
            snowVortex(level, caster);
            if (snow != null)
                snow.tick(level, caster, this, age);
            if (age % 4 == 0)
                spawnSnowShards(level, caster);
        }
        // Refreshes the visual state every 10 ticks.
        if (age % 10 == 0)
            publish(caster, (byte) 0);
    }

    /**
     * Pins an immortal caster in place: navigation stops, velocity is cleared and horizontal drift
     * back to the cast origin is applied every tick.
     */
    private void holdPose(LivingEntity caster) {
        if (caster instanceof Mob mob)
            mob.m_21573_().m_26573_();
        caster.m_20256_(Vec3.f_82478_);
        caster.m_6478_(MoverType.SELF, new Vec3(
                castOrigin.f_82479_ - caster.m_20185_(),
                0,
                castOrigin.f_82481_ - caster.m_20189_()));
        // The last 80 ticks are the descent; a caster that started on the ground sinks 0.3 blocks
        // per tick, and the snow art switches animation on the first of those ticks.
        if (age > duration() - 80) {
            if (age == duration()
                    - 80 + 1
                    && art == MaidSpellArt.SNOW_IMMORTAL_GLACIER)
                MaidCultivationAccess.animate(
                        caster,
                        8,
                        80);
            if (groundedStart)
                caster.m_6478_(
                        MoverType.SELF,
                        new Vec3(0, -.3, 0));
        } else if (groundedStart
                && age <= 80) {
            // Rise curve for grounded casts over the first 80 ticks: at age 40, t is 0.5 and arc
            // is 24 * 0.25 * 2 = 12 blocks above the origin, reaching 24 at age 80.
            double t = age
                    / 80.0;
            double arc = 24.0
                    * t * t * (3 - 2 * t);
            // The target height is capped one block plus the caster's height below the level's
            // upper limit, and the move is clamped to zero or more so the caster is only ever
            // lifted here.
            double target = Math.min(
                    m_9236_().m_151558_()
                            - caster.m_20206_() - 1,
                    castOrigin.f_82480_ + arc);
            caster.m_6478_(
                    MoverType.SELF,
                    new Vec3(0, Math.max(0,
                            target - caster.m_20186_()), 0));
        }
        // Resets the fall distance and flags the caster's motion as changed, so the hover and
        // descent do not build up fall damage.
        caster.f_19789_ = 0;
        caster.f_19864_ = true;
    }

    private void spawnWineBall(ServerLevel level,
                               LivingEntity caster) {
        // Each ball turns by a fixed step of about 137.5 degrees, so successive balls spread
        // around the centre instead of lining up.
        double angle = ballSequence
                * 2.399963229728653;
        // The first two balls land 2 blocks from the centre; later ones spread out with the square
        // root of the sequence, for example ball 5 at 14 + 0.5 * 64 = 46 blocks and ball 23 at 78.
        double radius = ballSequence < 2
                ? 2.0
                : 14.0
                + Math.sqrt((ballSequence + 1D)
                / 24.0)
                * 64.0;
        Vec3 center = castOrigin.m_82520_(
                aim.f_82479_ * 12.0, 0,
                aim.f_82481_ * 12.0);
        Vec3 position = center.m_82520_(
                Math.cos(angle) * radius,
                48.0
                        + f_19796_.m_188500_()
                        * 52.0,
                Math.sin(angle) * radius);
        // A position in an unloaded chunk is skipped but still consumes a sequence number, so
        // fewer than 24 balls may appear.
        if (!level.m_46805_(BlockPos.m_274446_(position))) {
            ballSequence++;
            return;
        }
        // Scale lies between 3 and 7, so the damage factor 0.7 + scale * 0.1 ranges from 1.0 to
        // 1.4.
        float scale = 3
                + f_19796_.m_188501_()
                * 4.0F;
        MaidArtProjectileEntity projectile =
                new MaidArtProjectileEntity(
                        level,
                        caster,
                        art,
                        castId,
                        ballSequence++,
                        position,
                        Vec3.f_82478_,
                        scale,
                        120
                                - age,
                        MaidSpellService.damage(
                                caster,
                                art,
                                art.spell().damage())
                                * (0.7F
                                + scale
                                * 0.1F));
        // Only balls the level actually accepted are tracked, so the hand-return check cannot wait
        // on a ball that never existed.
        if (level.m_7967_(projectile))
            wineBalls.add(projectile.m_20148_());
    }

    private void firePulse(ServerLevel level,
                           LivingEntity caster) {
        int burned = 0;
        // The box is inflated by 16 and then filtered by the spherical contains() check, and at
        // most 64 targets are burned per pulse.
        for (LivingEntity target : level.m_45976_(
                LivingEntity.class,
                m_20191_()
                        .m_82400_(16.0))) {
            if (burned
                    >= 64)
                break;
            if (contains(target.m_20182_())
                    && MaidSpellService.canHarm(caster, target)) {
                MaidSpellService.burn(
                        caster,
                        target,
                        45,
                        MaidSpellService.damage(
                                caster,
                                art,
                                art.spell().damage()));
                burned++;
            }
        }
        // After each pulse a fire patch is placed on the terrain around the controller, using 16
        // for both size arguments.
        MaidSpellTerrain.firePatch(
                level,
                caster,
                BlockPos.m_274446_(m_20182_()),
                16,
                16);
    }

    private void snowVortex(ServerLevel level,
                            LivingEntity caster) {
        double radius = MaidSpellArt.snowRadius(age);
        double power = MaidSpellArt.snowStrength(age);
        // Refreshes the victim list every 10 ticks over a square of the current radius spanning 24
        // blocks below to 120 above the origin; the circular and per-tick checks below do the
        // exact filtering.
        if (age % 10 == 0) {
            snowVictims.clear();
            snowVictims.addAll(level.m_6443_(
                    LivingEntity.class,
                    new AABB(
                            castOrigin.f_82479_ - radius,
                            castOrigin.f_82480_
                                    - 24.0,
                            castOrigin.f_82481_ - radius,
                            castOrigin.f_82479_ + radius,
                            castOrigin.f_82480_
                                    + 120.0,
                            castOrigin.f_82481_ + radius),
                    target -> MaidSpellService.canHarm(
                            caster,
                            target)));
        }
        for (LivingEntity target : snowVictims) {
            // Cached victims are rechecked each tick, skipping removed, unharmable, time-stopped,
            // creative-mode, warded and forced-movement-immune targets.
            if (target.m_213877_()
                    || !MaidSpellService.canHarm(
                    caster,
                    target)
                    || TimeStasisHandler
                    .isEntityStopped(target)
                    || target instanceof Player player
                    && player.m_7500_()
                    || SpiritUnbindingHandler
                    .isWarded(target)
                    || DharmaBodyControlImmunityHandler
                    .isImmune(
                            target,
                            DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT,
                            caster))
                continue;
            Vec3 offset =
                    target.m_20182_().m_82546_(castOrigin);
            double distance = offset.m_165924_();
            if (distance > radius
                    || offset.f_82480_
                    < -24.0
                    || offset.f_82480_
                    > 120.0)
                continue;
            // Unit vector from the origin to the target; a target within 0.1 blocks of the axis
            // uses the x direction to avoid dividing by near zero.
            double x = distance
                    > 0.1
                    ? offset.f_82479_ / distance
                    : 1;
            double z = distance
                    > 0.1
                    ? offset.f_82481_ / distance
                    : 0;
            // Each target gets its own preferred ring radius of 18 to 76 blocks from its entity
            // id; inward pull is positive outside min(0.62 * radius, ring) and pushes outward
            // inside it, e.g. distance 50, radius 60, ring 30 gives (50 - 30) * 0.045 = 0.9.
            double ring = 18.0
                    + Math.floorMod(
                    target.m_19879_(),
                    59);
            double inward = Mth.m_14008_(
                    (distance
                            - Math.min(radius
                            * 0.62,
                            ring))
                            * 0.045,
                    -0.7,
                    1.65);
            double swirl = 0.65
                    + power
                    * 1.85;
            // Lift steers each target towards its own height between 24 and 72 above the origin,
            // clamped to -0.6 to 0.85 per tick.
            double lift = Mth.m_14008_(
                    (24.0
                            + Math.floorMod(
                            target.m_19879_(),
                            49)
                            - offset.f_82480_)
                            * 0.055,
                    -0.6,
                    0.85);
            // Motion combines a tangential swirl, the perpendicular (-z, x) scaled by swirl, with
            // the radial pull.
            Vec3 motion = new Vec3(
                    -z * swirl - x * inward,
                    lift,
                    x * swirl - z * inward);
            // Players get the motion as velocity plus an explicit motion packet so their client
            // applies it; other entities are moved directly and have velocity zeroed so their own
            // movement does not add to it.
            if (target instanceof ServerPlayer)
                target.m_20256_(motion);
            else {
                target.m_6478_(MoverType.SELF, motion);
                target.m_20256_(Vec3.f_82478_);
            }
            target.f_19864_ = true;
            if (target instanceof ServerPlayer serverPlayer)
                serverPlayer.f_8906_.m_9829_(
                        new ClientboundSetEntityMotionPacket(
                                target));
            target.f_19789_ = 0;
            if (target instanceof Mob mob)
                mob.m_21573_().m_26573_();
            // Every 20 ticks each victim's value read by m_146888_ is raised to at least 100 and
            // it takes a hit based on 9.0 damage scaled by the service.
            if (age % 20 == 0) {
                target.m_146917_(Math.max(
                        target.m_146888_(),
                        100));
                MaidSpellService.hit(
                        this,
                        caster,
                        target,
                        art,
                        MaidSpellService.damage(
                                caster,
                                art,
                                9.0));
            }
        }
    }

    private void spawnSnowShards(ServerLevel level,
                                 LivingEntity caster) {
        // Despawned shards are pruned first so the 96 cap counts only live shards.
        snowShards.removeIf(id -> level.m_8791_(id) == null
                || level.m_8791_(id).m_213877_());
        double radius = MaidSpellArt.snowRadius(age);
        // No shards fall while the vortex radius is below 6.
        if (radius
                < 6.0)
            return;
        // At most six shards per call, spawned at 20 to 95 percent of the radius and 42 to 112
        // blocks above the origin.
        for (int i = 0;
             i < 6
                     && snowShards.size()
                     < 96;
             i++) {
            double orbit = f_19796_.m_188500_() * Math.PI * 2;
            double offset = radius
                    * (0.2
                    + f_19796_.m_188500_()
                    * 0.75);
            Vec3 position = castOrigin.m_82520_(
                    Math.cos(orbit) * offset,
                    42.0
                            + f_19796_.m_188500_()
                            * 70.0,
                    Math.sin(orbit) * offset);
            if (!level.m_46805_(
                    BlockPos.m_274446_(position)))
                continue;
            MaidArtProjectileEntity projectile =
                    new MaidArtProjectileEntity(
                            level,
                            caster,
                            art,
                            castId,
                            shardSequence++,
                            position,
                            Vec3.f_82478_,
                            0.65F
                                    + f_19796_.m_188501_()
                                    * 0.85F,
                            0,
                            MaidSpellService.damage(
                                    caster,
                                    art,
                                    32.0));
            // Each shard is told this controller's UUID and the cast origin before it is added to
            // the level.
            projectile.orbit(this.m_20148_(),
                    castOrigin);
            if (level.m_7967_(projectile))
                snowShards.add(projectile.m_20148_());
        }
    }

    /**
     * True only while the controller exists and age is in the same window in which the tick runs
     * the vortex.
     */
    boolean snowActive() {
        return !m_213877_()
                && age >= 100
                && age < duration()
                - 80;
    }

    /**
     * The fire domain reports the moving controller position with radius 16; other arts report the
     * fixed cast origin with radius 170.
     */
    private void publish(LivingEntity caster, byte phase) {
        MaidSpellService.visual(
                caster,
                castId,
                art,
                phase,
                age,
                duration(),
                0,
                art == MaidSpellArt.RED_FIRE_DOMAIN
                        ? m_20182_() : castOrigin,
                aim,
                art == MaidSpellArt.RED_FIRE_DOMAIN
                        ? 16.0F
                        : 170.0F);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        MaidSpellService.track(this, false);
        LivingEntity caster = owner();
        // On the server, a final phase 3 visual closes the effect for clients.
        if (!m_9236_().f_46443_ && caster != null) {
            publish(caster, (byte) 3);
            // The pose is released only if the caster's stored controller UUID is still this one,
            // so a newer controller that replaced the tag keeps control of the caster.
            if (art.immortal()
                    && caster.getPersistentData()
                    .m_128403_(
                            "TeldavoMaidArtController")
                    && m_20148_().equals(
                    caster.getPersistentData()
                            .m_128342_(
                                    "TeldavoMaidArtController")))
                MaidSpellService.releasePose(caster);
        }
        super.m_142687_(reason);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Any controller read back from saved data is marked expired, so its first tick removes it
        // rather than resuming a half-run technique.
        expired = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128379_("TransientCombatSession", true);
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawn packet so clients can create this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
