/*
 * Runs Meng Po as a bridge keeper whose animation state lives in four synced values: an action id
 * from 0 to 14, the game tick it started, a sequence counter bumped on every accepted start, and a
 * body yaw. Server code starts actions through beginMengPoAction. Each server tick expires
 * finished actions, switches between idle (0) and walk (1) from horizontal movement, and writes
 * the yaw out, while clients only read the synced yaw back. Home, bridge and pursuit data come
 * from bindBridge and rememberEnemy, are reported to MengPoBridgeHandler, and are saved with
 * elapsed time rather than an absolute start tick.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.mengpo.MengPoBowlInteraction;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPose;
import com.teldavo.cultivation.event.MengPoBridgeHandler;
import com.teldavo.cultivation.event.MengPoCombatHooks;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Server-authoritative Meng Po with a synced movement/action state. */
public final class MengPoEntity extends WanderingCultivatorEntity {
    /**
     * Spell list that getSpellIds returns unchanged for every Meng Po.
     */
    public static final List<String> SPELL_IDS = List.of(
            "mengpo_soup", "strength_law", "earth_suppression", "earth_upheaval",
            "shrink_earth", "shatter_void", "qi_shield", "spirit_vision", "yin_yang_eye",
            "clear_mind", "spirit_unlock", "time_stasis", "healing_touch", "clear_mind_incantation",
            "divine_sense", "realm_pressure", "personal_spirit_shield", "spell_reflection");
    /**
     * Current action id: 0 and 1 are the interruptible idle and walk states, and 2 to 14 are
     * committed for actionDuration ticks.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game tick at which the current action began; elapsed time is the level time minus this.
     */
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Incremented on each accepted beginMengPoAction, so restarting the same action id still
     * changes a synced value.
     */
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Body yaw written by the server each tick and read back on clients in m_8119_.
     */
    private static final EntityDataAccessor<Float> BODY_YAW =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Null until bindBridge or a load sets it; getHomeDimension and getHomePosition then fall back
     * to the current dimension and block position.
     */
    private ResourceKey<Level> homeDimension;
    private BlockPos homePosition;
    private BlockPos bridgeOrigin;
    private UUID pursuedTargetId;
    /**
     * Length of the committed action in ticks. It is kept only on the server and is never synced,
     * so on clients it stays 0.
     */
    private int actionDuration;
    /**
     * Guards the one-time role setup; loadoutRevision 1 tells m_8119_ the loadout needs no
     * upgrade.
     */
    private boolean configured;
    private int loadoutRevision;

    public MengPoEntity(EntityType<? extends WanderingCultivatorEntity> type, Level level) {
        super(type, level);
        m_21530_();
    }

    /**
     * Registers the starting values of the four synced entries: idle action, start tick 0,
     * sequence 0 and yaw 0.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ACTION, 0);
        f_19804_.m_135372_(ACTION_START, 0L);
        f_19804_.m_135372_(ACTION_SEQUENCE, 0);
        f_19804_.m_135372_(BODY_YAW, 0f);
    }
    /**
     * Empty override, so none of the parent's m_8099_ logic runs for Meng Po.
     */
    @Override protected void m_8099_() {}

    @Override @Nullable public SpawnGroupData m_6518_(ServerLevelAccessor level,
            DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData group, @Nullable CompoundTag tag) {
        // Role setup runs once. bindBridge uses the same guard, so whichever runs first configures
        // and the other only sets the name.
        if (!configured) { configureMengPoRole(); configured = true; loadoutRevision = 1; }
        m_6593_(getCultivatorName());
        return group;
    }

    public void bindBridge(ServerLevel home, BlockPos origin, BlockPos standingPosition) {
        homeDimension = home.m_46472_();
        bridgeOrigin = origin.m_7949_();
        homePosition = standingPosition.m_7949_();
        faceBridgeArrival();
        if (!configured) { configureMengPoRole(); configured = true; loadoutRevision = 1; }
        m_6593_(getCultivatorName());
    }

    /**
     * Turns to face the bridge's default arrival point from home, only when both are known and the
     * entity is in its home dimension. Yaw is atan2(-dx, dz) in degrees: an arrival 4 blocks
     * toward +x of home gives atan2(-4, 0) = -90. The same yaw goes to the rotation, f_20883_,
     * f_20885_ and BODY_YAW.
     */
    private void faceBridgeArrival() {
        if (bridgeOrigin == null || homePosition == null || !m_9236_().m_46472_().equals(getHomeDimension())) return;
        Vec3 arrival = Vec3.m_82539_(NaiheBridgeBuilder.defaultArrival(bridgeOrigin));
        Vec3 direction = arrival.m_82546_(Vec3.m_82539_(homePosition));
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        m_146922_(yaw); f_20883_ = yaw; f_20885_ = yaw; f_19804_.m_135381_(BODY_YAW, yaw);
    }

    public ResourceKey<Level> getHomeDimension() {
        return homeDimension == null ? m_9236_().m_46472_() : homeDimension;
    }
    public BlockPos getHomePosition() { return homePosition == null ? m_20183_() : homePosition; }
    @Nullable public BlockPos getBridgeOrigin() { return bridgeOrigin; }
    @Nullable public UUID pursuedTargetId() { return pursuedTargetId; }

    /**
     * Ignores null and its own UUID. Stamps the pursuit start under "MengPoHostilitySince", using
     * the game time of level.m_7654_().m_129783_() on a server level and of its own level
     * otherwise, then passes that same stamp to MengPoBridgeHandler.recordPursuit.
     */
    public void rememberEnemy(UUID id) {
        if (id == null || id.equals(m_20148_())) return;
        pursuedTargetId = id;
        getPersistentData().m_128356_("MengPoHostilitySince",
                m_9236_() instanceof ServerLevel level ? level.m_7654_().m_129783_().m_46467_() : m_9236_().m_46467_());
        MengPoBridgeHandler.recordPursuit(this, id,
                getPersistentData().m_128454_("MengPoHostilitySince"));
    }

    /**
     * Clears the remembered pursuit and calls m_6710_ with null before telling
     * MengPoBridgeHandler, so m_6094_ returns false again.
     */
    public void completePursuit() {
        pursuedTargetId = null;
        m_6710_(null);
        MengPoBridgeHandler.completePursuit(this);
    }

    /**
     * Feeds partial, f_20884_ and f_20883_ to Mth.m_14189_; on clients, m_8119_ fills these two
     * fields with the previous yaw and the synced yaw.
     */
    public float mengPoBodyYaw(float partial) { return Mth.m_14189_(partial, f_20884_, f_20883_); }
    public int mengPoAction() { return f_19804_.m_135370_(ACTION); }
    public long mengPoActionStartGameTime() { return f_19804_.m_135370_(ACTION_START); }
    public int mengPoActionSequence() { return f_19804_.m_135370_(ACTION_SEQUENCE); }

    /**
     * Starts an action only on the server, only for ids 0 to 14 lasting at least one tick, and not
     * in soul state or time stasis. A committed action blocks new starts until its duration
     * passes: action 5 started at tick 1000 for 30 ticks refuses a call at tick 1029 and accepts
     * one at tick 1030.
     */
    public boolean beginMengPoAction(int action, int ticks) {
        if (m_9236_().f_46443_ || !m_6084_() || isNpcSoulState()
                || action < 0 || action > 14 || ticks < 1)
            return false;
        // Idle (0) and walk (1) are interruptible; any other action runs
        // for its full duration before another may start.
        if (TimeStasisHandler.isEntityStopped(this)) return false;
        boolean committed = mengPoAction() > 1;
        if (committed && m_9236_().m_46467_() < mengPoActionStartGameTime() + actionDuration) return false;
        f_19804_.m_135381_(ACTION, action);
        f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        f_19804_.m_135381_(ACTION_SEQUENCE, mengPoActionSequence() + 1);
        // Also written for idle and walk, but it is only read while the action is above 1.
        actionDuration = ticks;
        return true;
    }

    @Override public List<String> getSpellIds() { return SPELL_IDS; }
    @Override public MutableComponent getCultivatorName() {
        return Component.m_237115_("entity.teldavo_cultivation.meng_po");
    }
    @Override public Component getSectIdentityComponent() {
        return Component.m_237115_("identity.teldavo_cultivation.houtu_benevolent_corpse");
    }
    @Override public Component stageDisplayName() {
        return getSubStage().displayName();
    }

    /**
     * Fixed answers: m_6785_ is false for any distance and m_6573_ is false for any player, while
     * m_6094_ is true only during a pursuit and only when the parent agrees.
     */
    @Override public boolean m_6785_(double distance) { return false; }
    public boolean m_6573_(Player player) { return false; }
    @Override public boolean m_6094_() { return pursuedTargetId != null && super.m_6094_(); }
    @Override public boolean canFly() { return false; }

    /**
     * Melee is allowed only outside soul state and only against living targets;
     * MengPoCombatHooks.beginMelee decides the result.
     */
    @Override public boolean m_7327_(Entity target) {
        return !isNpcSoulState() && target instanceof LivingEntity living
                && MengPoCombatHooks.beginMelee(this, living);
    }

    @Override public void enterNpcSoulState() {
        // Read before super changes the state, so the cleanup below runs only on the server and
        // only on entry into soul state, not on repeat calls.
        boolean entering = !isNpcSoulState();
        super.enterNpcSoulState();
        if (m_9236_().f_46443_ || !entering) return;
        MengPoTravelHandler.cancel(this);
        // Drop any queued cast.
        getPersistentData().m_128473_("MengPoCommittedCast");
        // Forces idle at once and zeroes the duration, so a committed action can't block later
        // starts.
        f_19804_.m_135381_(ACTION, 0);
        f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        actionDuration = 0;
    }

    @Override public void rememberDamageThreat(@Nullable LivingEntity attacker) {
        // The parent always records the threat; the filters below only decide whether Meng Po also
        // pursues it.
        super.rememberDamageThreat(attacker);
        if (m_9236_().f_46443_ || isNpcSoulState() || attacker == null || attacker == this
                || !attacker.m_6084_() || attacker.m_9236_() != m_9236_()
                || attacker instanceof Player player && (player.m_7500_() || player.m_5833_())
                || !canTargetUnderCombatPolicy(attacker)) return;
        // Pursue living attackers in the same level, ignoring creative and spectator players.
        rememberEnemy(attacker.m_20148_());
    }

    @Override public void m_8119_() {
        // Saved before super so that, on clients, f_20884_ can hold last tick's yaw while f_20883_
        // takes the synced value.
        float previousBodyYaw = f_20883_;
        super.m_8119_();
        if (m_9236_().f_46443_) {
            f_20884_ = previousBodyYaw;
            f_20883_ = f_19804_.m_135370_(BODY_YAW);
            return;
        }
        if (m_213877_()) return;
        // Retries the loadout upgrade on every server tick while configured is set and the
        // revision is below 1, such as a loaded tag with MengPoConfigured but no revision. Retries
        // stop once upgradeMengPoLoadout returns true.
        if (configured && loadoutRevision < 1 && !isNpcSoulState() && upgradeMengPoLoadout()) loadoutRevision = 1;
        // Written here before the handlers run and again at the end, after faceBridgeArrival may
        // have turned the body.
        f_19804_.m_135381_(BODY_YAW, f_20883_);
        // Runs once every 20 ticks of f_19797_, including while in soul state.
        if (f_19797_ % 20 == 0)
            MengPoBridgeHandler.observe(this);
        if (isNpcSoulState()) return;
        if (TimeStasisHandler.isEntityStopped(this)) {
            // Shift the action start forward so the current action stays frozen.
            f_19804_.m_135381_(ACTION_START, mengPoActionStartGameTime() + 1L);
            return;
        }
        // A committed action whose duration has passed falls back to idle, with its start reset to
        // now.
        if (mengPoAction() > 1 && m_9236_().m_46467_() >= mengPoActionStartGameTime() + actionDuration) {
            f_19804_.m_135381_(ACTION, 0);
            f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
        }

        MengPoCombatHooks.tick(this);
        if (pursuedTargetId == null && m_5448_() == null) {
            m_21573_().m_26573_();
            // Stand still; keep vertical velocity only while airborne.
            m_20334_(0.0, m_20096_() ? 0.0 : m_20184_().f_82480_, 0.0);
            // Re-faces the arrival point only while idle or walking and within 0.36 of the home
            // point by m_82557_, so a playing action keeps its facing.
            if (mengPoAction() <= 1
                    && m_20182_().m_82557_(Vec3.m_82539_(getHomePosition())) <= 0.36)
                faceBridgeArrival();
        }
        if (mengPoAction() <= 1) {
            // Chooses walk (1) or idle (0) by comparing m_165925_ of the velocity with 0.0004. It
            // writes only on a change, so the start tick marks the last gait change.
            int locomotion = m_20184_().m_165925_() > 0.0004
                    ? 1 : 0;
            if (locomotion != mengPoAction()) {
                f_19804_.m_135381_(ACTION, locomotion);
                f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_());
            }
        }
        f_19804_.m_135381_(BODY_YAW, f_20883_);
    }

    /**
     * Moves the local hit into world space and asks MengPoPose.hitsBowl whether it lands on the
     * bowl, given the current action, the elapsed ticks (clamped to 0), the body yaw and the
     * position. A bowl hit is answered on both sides even when no soup is given; any other hit
     * passes.
     */
    public InteractionResult m_7111_(Player player, Vec3 localHit, InteractionHand hand) {
        if (isNpcSoulState()) return InteractionResult.PASS;
        Vec3 worldHit = m_20182_().m_82549_(localHit);
        double elapsed = Math.max(0L, m_9236_().m_46467_() - mengPoActionStartGameTime());
        if (MengPoPose.hitsBowl(mengPoAction(), elapsed, mengPoBodyYaw(1f), m_20182_(), worldHit)) {
            // Serve soup only when the server-side crosshair pick confirms this NPC's bowl.
            if (player instanceof ServerPlayer serverPlayer
                    && MengPoBowlInteraction.pick(player, 1f)
                    .filter(pick -> pick.npc() == this).isPresent())
                MengPoReincarnationHandler.giveSoup(this, serverPlayer);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return super.m_6071_(player, hand);
    }

    /**
     * Saves elapsed ticks rather than the start tick, so the action can be rebuilt against the
     * level time at load; home, bridge and target are written only when set.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("MengPoConfigured", configured);
        tag.m_128405_("MengPoLoadoutRevision", loadoutRevision);
        if (homeDimension != null) tag.m_128359_("MengPoHomeDimension", homeDimension.m_135782_().toString());
        if (homePosition != null) tag.m_128356_("MengPoHome", homePosition.m_121878_());
        if (bridgeOrigin != null) tag.m_128356_("MengPoBridge", bridgeOrigin.m_121878_());
        if (pursuedTargetId != null) tag.m_128362_("MengPoTarget", pursuedTargetId);
        tag.m_128405_("MengPoAction", mengPoAction());
        tag.m_128356_("MengPoActionElapsed", Math.max(0L,
                m_9236_().m_46467_() - mengPoActionStartGameTime()));
        tag.m_128405_("MengPoActionDuration", actionDuration);
        tag.m_128405_("MengPoActionSequence", mengPoActionSequence());
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        configured = tag.m_128471_("MengPoConfigured");
        loadoutRevision = tag.m_128451_("MengPoLoadoutRevision");
        ResourceLocation dim = tag.m_128441_("MengPoHomeDimension")
                ? ResourceLocation.m_135820_(tag.m_128461_("MengPoHomeDimension")) : null;
        homeDimension = dim == null ? null : ResourceKey.m_135785_(Registries.f_256858_, dim);
        homePosition = tag.m_128441_("MengPoHome") ? BlockPos.m_122022_(tag.m_128454_("MengPoHome")) : null;
        bridgeOrigin = tag.m_128441_("MengPoBridge") ? BlockPos.m_122022_(tag.m_128454_("MengPoBridge")) : null;
        pursuedTargetId = tag.m_128403_("MengPoTarget") ? tag.m_128342_("MengPoTarget") : null;
        // Clamps the action to 0..14 and the duration and elapsed time to 0..200, turns a finished
        // committed action into idle, and sets the start to now minus elapsed. For example, action
        // 6 with duration 40 and elapsed 25 loads with 15 ticks left, while elapsed 40 loads as
        // idle.
        int action = Math.max(0, Math.min(14, tag.m_128451_("MengPoAction")));
        actionDuration = Math.max(0, Math.min(200, tag.m_128451_("MengPoActionDuration")));
        long elapsed = Math.max(0L, Math.min(200L, tag.m_128454_("MengPoActionElapsed")));
        f_19804_.m_135381_(ACTION, action > 1 && elapsed >= actionDuration
                ? 0 : action);
        f_19804_.m_135381_(ACTION_START, m_9236_().m_46467_() - elapsed);
        f_19804_.m_135381_(ACTION_SEQUENCE, Math.max(0, tag.m_128451_("MengPoActionSequence")));
    }
}
