package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.nbt.CompoundTag;
import java.util.function.Function;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Core Self-Destruct: the cultivator detonates their own core. Everything around takes a blast
 * that grows with the caster's realm; the caster lives on in the core's afterglow for
 * {@link #AFTERGLOW_TICKS} and then dies, unless the pending death is cancelled (for example by
 * leaving a trial cell). During the afterglow the soul cannot leave the body.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class CoreSelfDestructHandler {
    private CoreSelfDestructHandler() {}

    static final int AFTERGLOW_TICKS = 60;
    static final double RADIUS = 8.0D;
    /** Blast damage per major rank of the caster's realm (at least one rank). */
    static final float DAMAGE_PER_RANK = 20.0F;

    /** Caster → tick the pending death falls due. */
    private static final Map<UUID, Long> PENDING_DEATH = new ConcurrentHashMap<>();

    public static boolean cast(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level) || PENDING_DEATH.containsKey(caster.m_20148_())) {
            return false;
        }
        Realm realm = CultivationCapability.get(caster).map(d -> d.getRealm()).orElse(Realm.MORTAL);
        detonate(level, caster, realm, caster.m_20182_());
        if (caster instanceof ServerPlayer player) {
            beginPendingDeath(player, com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager
                    .isTrialSessionActive(player));
        } else {
            PENDING_DEATH.put(caster.m_20148_(), level.m_46467_() + AFTERGLOW_TICKS);
        }
        return true;
    }

    public static boolean isAfterglowActive(Entity entity) {
        return entity != null && PENDING_DEATH.containsKey(entity.m_20148_());
    }

    /**
     * Cancels a pending death (leaving a trial cell): the body comes back out of the afterglow,
     * also from an afterglow left only on disk by an unclean stop. True when there was one.
     */
    public static boolean cancelPendingDeath(Entity entity) {
        if (entity == null) return false;
        boolean pending = PENDING_DEATH.remove(entity.m_20148_()) != null;
        if (entity instanceof ServerPlayer player && hasPersistentAfterglowTag(player)) {
            endAfterglow(player, false);
            return true;
        }
        return pending;
    }

    /**
     * A caster who dies before the afterglow ends, however the death ends (even one a trial or the
     * soul state cancelled), has its afterglow ended and its mode handed back; that death is not
     * its self-destruct, so no second fatal blow follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event == null) return;
        PENDING_DEATH.remove(event.getEntity().m_20148_());
        if (event.getEntity() instanceof ServerPlayer player && hasPersistentAfterglowTag(player)) {
            endAfterglow(player, false);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The afterglow on the caster's body
    // ---------------------------------------------------------------------------------------

    /**
     * During the afterglow a player caster watches as a spectator and floats. What the body was
     * before (its game mode, where it stood, whether it was inside a trial) is kept on the player
     * under this key, so an afterglow cut short by an unclean stop can be put right at login.
     */
    public static final String AFTERGLOW_KEY = "teldavo_core_self_destruct_afterglow";

    private static int fatalHitsIssued;

    /** Starts the afterglow on a player caster: the pending death, the spectator body and its tag. */
    static void beginPendingDeath(ServerPlayer player, boolean inTrial) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("mode", player.f_8941_.m_9290_().name());
        tag.m_128347_("x", player.m_20185_());
        tag.m_128347_("y", player.m_20186_());
        tag.m_128347_("z", player.m_20189_());
        tag.m_128379_("trial", inTrial);
        player.getPersistentData().m_128365_(AFTERGLOW_KEY, tag);
        PENDING_DEATH.put(player.m_20148_(), player.m_9236_().m_46467_() + AFTERGLOW_TICKS);
        player.m_143403_(GameType.SPECTATOR);
        player.m_20242_(true);
    }

    public static void beginPendingDeathForGameTest(ServerPlayer player, boolean inTrial) {
        beginPendingDeath(player, inTrial);
    }

    public static boolean hasPersistentAfterglowTag(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128441_(AFTERGLOW_KEY);
    }

    public static int fatalHitsIssuedForGameTest() {
        return fatalHitsIssued;
    }

    /**
     * Hands the body back: its game mode (survival when none was kept), gravity on (a no-gravity
     * the body had only for the moment of the cast is never written back), the tag dropped. With
     * the fatal blow the afterglow ends as the self-destruct means it to: the caster dies.
     */
    private static void endAfterglow(ServerPlayer player, boolean fatal) {
        PENDING_DEATH.remove(player.m_20148_());
        CompoundTag tag = player.getPersistentData().m_128469_(AFTERGLOW_KEY);
        GameType mode = GameType.SURVIVAL;
        try {
            if (tag.m_128441_("mode")) mode = GameType.valueOf(tag.m_128461_("mode"));
        } catch (IllegalArgumentException ignored) {
            mode = GameType.SURVIVAL;
        }
        if (mode == GameType.SPECTATOR) mode = GameType.SURVIVAL;
        player.getPersistentData().m_128473_(AFTERGLOW_KEY);
        player.m_143403_(mode);
        player.m_20242_(false);
        if (fatal) {
            fatalHitsIssued++;
            player.m_6074_();
        }
    }

    /**
     * Settles a due afterglow: the fatal blow, except inside a trial, where it is only taken back
     * (as on logging out).
     */
    private static void settle(ServerPlayer player) {
        boolean trial = player.getPersistentData().m_128469_(AFTERGLOW_KEY).m_128471_("trial");
        endAfterglow(player, !trial);
    }

    /** Before the final save every afterglow that can be found is settled. Returns how many. */
    public static int settleAllForServerStopping(Function<UUID, ServerPlayer> resolver) {
        int settled = 0;
        for (UUID id : new java.util.ArrayList<>(PENDING_DEATH.keySet())) {
            ServerPlayer player = resolver.apply(id);
            if (player == null) continue;
            settle(player);
            settled++;
        }
        return settled;
    }

    public static int settleAllForServerStopping(MinecraftServer server) {
        return settleAllForServerStopping(id -> server.m_6846_().m_11259_(id));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerStopping(ServerStoppingEvent event) {
        settleAllForServerStopping(event.getServer());
    }

    /** Drops the in-memory countdown only: what an unclean stop leaves behind. */
    public static void simulateCrashForGameTest(ServerPlayer player) {
        if (player != null) PENDING_DEATH.remove(player.m_20148_());
    }

    /**
     * An afterglow found only on disk (the server went down during it) is forgiven: no death is
     * made up; the body goes back where it cast, in its own mode, with gravity and a short slow
     * fall. True when a tag was honoured.
     */
    public static boolean restoreFromPersistentTag(ServerPlayer player) {
        if (player == null || PENDING_DEATH.containsKey(player.m_20148_()) || !hasPersistentAfterglowTag(player)) {
            return false;
        }
        CompoundTag tag = player.getPersistentData().m_128469_(AFTERGLOW_KEY);
        if (tag.m_128441_("x")) {
            player.m_6021_(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
        }
        endAfterglow(player, false);
        player.f_19789_ = 0.0F;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, FORGIVEN_SLOW_FALL_TICKS, 0));
        return true;
    }

    /** Slow fall granted with a forgiven afterglow. */
    static final int FORGIVEN_SLOW_FALL_TICKS = 200;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restoreFromPersistentTag(player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_DEATH.isEmpty()) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            long now = level.m_46467_();
            for (Map.Entry<UUID, Long> entry : PENDING_DEATH.entrySet()) {
                if (entry.getValue() > now) continue;
                Entity entity = level.m_8791_(entry.getKey());
                if (entity == null) continue;
                PENDING_DEATH.remove(entry.getKey());
                if (entity instanceof ServerPlayer player && hasPersistentAfterglowTag(player)) {
                    PENDING_DEATH.put(entry.getKey(), entry.getValue());
                    settle(player);
                } else if (entity instanceof LivingEntity living && living.m_6084_()) {
                    living.m_6074_();
                }
            }
        }
    }

    /**
     * The detonation itself, at {@code center} with the caster's realm: everyone in
     * {@link #RADIUS} the caster may harm (not an ally, not someone its own dome shelters) takes a
     * blast that falls off with distance; the ground within the crater radius is blown away where
     * the world around it is loaded (a cell whose neighbourhood reaches an unloaded chunk is left,
     * so the blast never loads terrain); then a shockwave ring runs on outward. Returns the wave
     * (null when it could not join the level).
     */
    @Nullable
    public static ShockwaveEntity detonate(ServerLevel level, LivingEntity caster, Realm realm, Vec3 center) {
        int rank = Math.max(1, realm == null ? 1 : realm.majorRank());
        float damage = DAMAGE_PER_RANK * rank;
        AABB area = new AABB(center, center).m_82400_(RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            double distanceSq = target.m_20182_().m_82557_(center);
            if (target == caster || distanceSq > RADIUS * RADIUS) continue;
            if (com.teldavo.cultivation.entity.summon.SummonOwnerRules.isFriendlyTo(caster, target)) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)) continue;
            if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) continue;
            double falloff = 1.0D - Math.sqrt(distanceSq) / RADIUS * 0.5D;
            target.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.directSpell(caster),
                    Spell.CORE_SELF_DESTRUCT), (float) (damage * falloff));
        }
        carveCrater(level, caster, center, CRATER_RADIUS_BASE + rank);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 80,
                RADIUS * 0.3D, RADIUS * 0.3D, RADIUS * 0.3D, 0.3D);
        ShockwaveEntity wave = new ShockwaveEntity(level, center, caster.m_20148_());
        wave.setMaxRadius((float) RADIUS);
        wave.setBreaksTerrain(true);
        return level.m_7967_(wave) ? wave : null;
    }

    public static ShockwaveEntity detonateForGameTest(ServerLevel level, LivingEntity caster, Realm realm, Vec3 center) {
        return detonate(level, caster, realm, center);
    }

    /** The crater reaches this far plus one block per major rank. */
    static final int CRATER_RADIUS_BASE = 2;

    private static void carveCrater(ServerLevel level, LivingEntity caster, Vec3 center, int radius) {
        BlockPos middle = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        for (int dx = -radius; dx <= radius; dx++) for (int dy = -radius; dy <= radius; dy++) for (int dz = -radius; dz <= radius; dz++) {
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            BlockPos pos = middle.m_7918_(dx, dy, dz);
            if (!neighbourhoodLoaded(level, pos) || level.m_8055_(pos).m_60795_()
                    || SpellTerrainDestructionHelper.isPhysicalBarrier(level.m_8055_(pos))) continue;
            SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 3, caster);
        }
    }

    private static boolean neighbourhoodLoaded(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!level.m_46805_(pos.m_7918_(dx, 0, dz))) return false;
        }
        return true;
    }
}
