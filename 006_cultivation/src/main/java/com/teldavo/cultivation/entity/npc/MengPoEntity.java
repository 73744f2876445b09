/*
 * Runs a stationary cultivator NPC that keeps a home beside a bound bridge, chases one remembered
 * enemy at a time and plays short timed actions that are mirrored through synced entity data. Code
 * that wants an action started calls beginMengPoAction, which stamps ACTION, ACTION_START and
 * ACTION_SEQUENCE; each server tick ends a timed action once its duration has passed and otherwise
 * sets the action to 0 or 1 from the entity's motion. Damage from players is first held in a
 * DamageContact during m_6469_ and judged only after health has changed, so a few harmless hits
 * are tolerated before rememberEnemy starts a pursuit. Pursuit state is split between the
 * pursuedTargetId field and counters in persistent data, and completePursuit resets both together
 * with the running action. m_7380_ and m_7378_ save and restore all of this, storing the action as
 * elapsed ticks and clamping every value on load.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.mengpo.MengPoBowlInteraction;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPose;
import com.teldavo.cultivation.event.MengPoBridgeHandler;
import com.teldavo.cultivation.event.MengPoCombatHooks;
import com.teldavo.cultivation.event.MengPoReincarnationHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.damagesource.DamageSource;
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

public final class MengPoEntity extends WanderingCultivatorEntity {
    /**
     * Immutable list handed out unchanged by getSpellIds.
     */
    public static final List<String> SPELL_IDS = List.of(
            "mengpo_soup", "strength_law", "earth_suppression", "earth_upheaval", "shrink_earth", "shatter_void",
            "qi_shield", "spirit_vision", "yin_yang_eye", "clear_mind", "spirit_unlock",
            "time_stasis", "healing_touch", "clear_mind_incantation", "divine_sense",
            "realm_pressure", "personal_spirit_shield", "spell_reflection"
    );
    /**
     * Current action id: 0 and 1 are the locomotion states set by the tick, values above 1 are
     * timed actions, and both beginMengPoAction and m_7378_ keep it within 0 to 14.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time at which the current action began; elapsed ticks are always computed as current
     * game time minus this value.
     */
    private static final EntityDataAccessor<Long> ACTION_START =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Incremented by every accepted beginMengPoAction, so starting the same action id twice still
     * yields a changed value.
     */
    private static final EntityDataAccessor<Integer> ACTION_SEQUENCE =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Body yaw copied from f_20883_ on each server tick and read back into f_20883_ in m_8119_
     * when f_46443_ is set.
     */
    private static final EntityDataAccessor<Float> BODY_YAW =
            SynchedEntityData.m_135353_(MengPoEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Stays null until bindBridge or a load sets it; getHomeDimension then falls back to the
     * current dimension.
     */
    private ResourceKey<Level> homeDimension;
    private BlockPos homePosition;
    private BlockPos bridgeOrigin;
    private UUID pursuedTargetId;
    /**
     * Kept only as a field, not synced; 0 after any reset, which lets the next tick end a timed
     * action at once.
     */
    private int actionDuration;
    /**
     * Makes configureMengPoRole run once, whichever of m_6518_ or bindBridge comes first.
     */
    private boolean configured;
    /**
     * Set to 1 whenever the role is configured; a configured entity loaded with a lower value is
     * upgraded in m_8119_.
     */
    private int loadoutRevision;

    /**
     * Counter in persistent data that rises whenever the pursued target changes or a pursuit
     * completes, so callers can tell that the pursuit they saw earlier is over.
     */
    public long pursuitEpoch() {
        return getPersistentData().m_128454_("MengPoPursuitEpoch0289");
    }

    /**
     * On a ServerLevel the time comes from the level returned by the server's m_129783_ rather
     * than the entity's own level, so hostility timestamps share one clock in every dimension.
     */
    public long hostilityClock() {
        return m_9236_() instanceof ServerLevel server ? server.m_7654_().m_129783_().m_46467_() : m_9236_().m_46467_();
    }

    public MengPoEntity(final EntityType<? extends WanderingCultivatorEntity> type, final Level level) {
        super(type, level);
        // Never despawns.
        this.m_21530_();
    }

    @Override
    protected void m_8097_() {
        // The four synced values are registered after the base class's own, with an idle action,
        // start 0 and yaw 0.
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, 0);
        this.f_19804_.m_135372_(ACTION_START, 0L);
        this.f_19804_.m_135372_(ACTION_SEQUENCE, 0);
        this.f_19804_.m_135372_(BODY_YAW, 0.0F);
    }

    @Override
    protected void m_8099_() {
        // No goals; behaviour is driven from the tick hooks.
    }

    /**
     * Marks the spawn with its reason, configures the role only on the first call, and sets the
     * display name every time; spawnData is returned unchanged.
     */
    @Override
    public @Nullable SpawnGroupData m_6518_(final ServerLevelAccessor level,
                                            final DifficultyInstance difficulty,
                                            final MobSpawnType reason,
                                            final @Nullable SpawnGroupData spawnData,
                                            final @Nullable CompoundTag tag) {
        NaturalSedimentation.mark(this, reason);
        if (!this.configured) {
            this.configureMengPoRole();
            this.configured = true;
            this.loadoutRevision = 1;
        }
        this.m_6593_(this.getCultivatorName());
        return spawnData;
    }

    /**
     * Records the home dimension, bridge origin and standing spot, then turns to face the arrival
     * point; the one-time configuration matches m_6518_, so either call order ends in the same
     * state.
     */
    public void bindBridge(final ServerLevel home, final BlockPos origin, final BlockPos standingPosition) {
        this.homeDimension = home.m_46472_();
        this.bridgeOrigin = origin.m_7949_();
        this.homePosition = standingPosition.m_7949_();
        this.faceBridgeArrival();
        if (!this.configured) {
            this.configureMengPoRole();
            this.configured = true;
            this.loadoutRevision = 1;
        }
        this.m_6593_(this.getCultivatorName());
    }

    /**
     * Points the body from the home position toward NaiheBridgeBuilder.defaultArrival, and only
     * while the entity is in its home dimension with both positions known. With yaw = atan2(-dx,
     * dz), a direction of (0, 0, +1) gives 0 degrees and (+1, 0, 0) gives -90 degrees. The same
     * yaw is written to all three rotation fields and to BODY_YAW so the body does not swing back
     * on the next tick.
     */
    private void faceBridgeArrival() {
        if (this.bridgeOrigin == null
                || this.homePosition == null
                || !this.m_9236_().m_46472_().equals(this.getHomeDimension())) {
            return;
        }
        final Vec3 arrival = Vec3.m_82539_(NaiheBridgeBuilder.defaultArrival(this.bridgeOrigin));
        final Vec3 direction = arrival.m_82546_(Vec3.m_82539_(this.homePosition));
        final float yaw = (float)Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        this.m_146922_(yaw);
        this.f_20883_ = yaw;
        this.f_20885_ = yaw;
        this.f_19804_.m_135381_(BODY_YAW, yaw);
    }

    public ResourceKey<Level> getHomeDimension() {
        return this.homeDimension == null ? this.m_9236_().m_46472_() : this.homeDimension;
    }

    /**
     * An unbound entity treats the block it stands on as home, so the idle homing check in m_8119_
     * still has a target.
     */
    public BlockPos getHomePosition() {
        return this.homePosition == null ? this.m_20183_() : this.homePosition;
    }

    public @Nullable BlockPos getBridgeOrigin() {
        return this.bridgeOrigin;
    }

    public @Nullable UUID pursuedTargetId() {
        return this.pursuedTargetId;
    }

    /**
     * Null and the entity's own id are ignored. The epoch only rises when the target differs from
     * the current one, but the hostility start time is rewritten and reported to
     * MengPoBridgeHandler on every call, including repeat hits from the same enemy.
     */
    public void rememberEnemy(final UUID id) {
        if (id == null || id.equals(this.m_20148_())) {
            return;
        }
        if (!id.equals(this.pursuedTargetId)) {
            this.getPersistentData().m_128356_("MengPoPursuitEpoch0289", this.pursuitEpoch() + 1L);
        }
        this.pursuedTargetId = id;
        // Same value as hostilityClock, stored before it is read back on the next line.
        this.getPersistentData().m_128356_("MengPoHostilitySince", this.m_9236_() instanceof ServerLevel server
                ? server.m_7654_().m_129783_().m_46467_() : this.m_9236_().m_46467_());
        MengPoBridgeHandler.recordPursuit(this, id, this.getPersistentData().m_128454_("MengPoHostilitySince"));
    }

    /**
     * Clears the pursuit in a fixed order: the target id and its harmless record, then the
     * inherited hostility, targeting and navigation, any committed cast and travel, and finally
     * the action, which drops to 0 with duration 0 before MengPoBridgeHandler is told.
     */
    public void completePursuit() {
        final UUID old = this.pursuedTargetId;
        this.pursuedTargetId = null;
        if (old != null) {
            this.getPersistentData().m_128356_("MengPoPursuitEpoch0289", this.pursuitEpoch() + 1L);
            this.harmlessContacts.remove(old);
            // The base-class method is called directly; this class's override would check
            // pursuedTargetId again, and that field is already null.
            super.clearHostilityTowardPlayer(old);
        }
        this.m_6710_(null);
        this.m_6703_(null);
        this.m_6598_(null);
        this.m_21561_(false);
        this.m_21573_().m_26573_();
        this.getPersistentData().m_128473_("MengPoCommittedCast");
        MengPoTravelHandler.cancel(this);
        this.f_19804_.m_135381_(ACTION, 0);
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
        this.actionDuration = 0;
        MengPoBridgeHandler.completePursuit(this);
    }

    /**
     * Blends from f_20884_ to f_20883_ by the partial tick; on the f_46443_ side m_8119_ fills
     * those two from the previous yaw and BODY_YAW, and a partial of 1.0 gives the current yaw.
     */
    public float mengPoBodyYaw(final float partial) {
        return Mth.m_14189_(partial, this.f_20884_, this.f_20883_);
    }

    public int mengPoAction() {
        return this.f_19804_.m_135370_(ACTION);
    }

    public long mengPoActionStartGameTime() {
        return this.f_19804_.m_135370_(ACTION_START);
    }

    public int mengPoActionSequence() {
        return this.f_19804_.m_135370_(ACTION_SEQUENCE);
    }

    /**
     * Refuses when f_46443_ is set, when m_6084_ is false, in soul state, for an action outside 0
     * to 14, for fewer than 1 tick, or while time stasis holds the entity.
     */
    public boolean beginMengPoAction(final int action, final int ticks) {
        if (this.m_9236_().f_46443_
                || !this.m_6084_()
                || this.isNpcSoulState()
                || action < 0
                || action > 14
                || ticks < 1
                || TimeStasisHandler.isEntityStopped(this)) {
            return false;
        }
        // A non-locomotion action that is still running cannot be interrupted.
        if (this.mengPoAction() > 1
                && this.m_9236_().m_46467_() < this.mengPoActionStartGameTime() + this.actionDuration) {
            return false;
        }
        this.f_19804_.m_135381_(ACTION, action);
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
        this.f_19804_.m_135381_(ACTION_SEQUENCE, this.mengPoActionSequence() + 1);
        this.actionDuration = ticks;
        return true;
    }

    @Override
    public List<String> getSpellIds() {
        return SPELL_IDS;
    }

    @Override
    public MutableComponent getCultivatorName() {
        return Component.m_237115_("entity.teldavo_cultivation.meng_po");
    }

    @Override
    public Component getSectIdentityComponent() {
        return Component.m_237115_("identity.teldavo_cultivation.houtu_benevolent_corpse");
    }

    @Override
    public Component stageDisplayName() {
        return this.getSubStage().displayName();
    }

    @Override
    public boolean m_6785_(final double distance) {
        return false;
    }

    public boolean m_6573_(final Player player) {
        return false;
    }

    /**
     * True only while a pursuit is active and the base class also agrees.
     */
    @Override
    public boolean m_6094_() {
        return this.pursuedTargetId != null && super.m_6094_();
    }

    @Override
    public boolean canFly() {
        return false;
    }

    @Override
    public boolean m_7327_(final Entity target) {
        // Soul state blocks melee; otherwise the attack is handed to MengPoCombatHooks.beginMelee,
        // whose result becomes the return value.
        return !this.isNpcSoulState()
                && target instanceof LivingEntity living
                && MengPoCombatHooks.beginMelee(this, living);
    }

    @Override
    public void enterNpcSoulState() {
        // Whether this is a fresh entry is read before super changes the state, so the cleanup
        // below runs once and not on repeated calls.
        final boolean entering = !this.isNpcSoulState();
        super.enterNpcSoulState();
        if (!this.m_9236_().f_46443_ && entering) {
            MengPoTravelHandler.cancel(this);
            this.getPersistentData().m_128473_("MengPoCommittedCast");
            this.f_19804_.m_135381_(ACTION, 0);
            this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
            this.actionDuration = 0;
        }
    }

    /**
     * How many harmless hits a player has landed and the hostilityClock time of the latest one.
     */
    private record HarmlessContact(int count, long lastHit) {
    }

    /**
     * Insertion order matters: acceptDamageThreat removes and re-puts an entry on each hit, so the
     * first key is always the player whose last tolerated hit is oldest.
     */
    private final LinkedHashMap<UUID, HarmlessContact> harmlessContacts = new LinkedHashMap<>();
    private static final int MAX_HARMLESS_PLAYERS = 64;
    /**
     * A harmless record older than this many ticks is dropped, so the player starts again from one
     * tolerated hit.
     */
    public static final long PEACE_TIMEOUT_TICKS = 6000L;
    /**
     * Non-null only while an m_6469_ call runs on the server side.
     */
    private DamageContact damageContact;

    @Override
    public boolean clearHostilityTowardPlayer(final UUID id) {
        // Reports true if the base class, the harmless map or an ended pursuit changed anything;
        // clearing the pursued player ends the pursuit completely.
        boolean changed = super.clearHostilityTowardPlayer(id);
        changed |= this.harmlessContacts.remove(id) != null;
        if (id != null && id.equals(this.pursuedTargetId)) {
            this.completePursuit();
            changed = true;
        }
        return changed;
    }

    // Collects the player attacker of the hurt call in progress, so the threat is judged after the damage lands.
    private static final class DamageContact {
        LivingEntity attacker;
    }

    /**
     * Calls made while f_46443_ is set skip the threat logic. The previous contact is saved and
     * restored so a nested m_6469_ call cannot overwrite the outer one. Health before is compared
     * with health after: 20 before and 20 after counts as no health lost. The finally block judges
     * the player even when super throws.
     */
    @Override
    public boolean m_6469_(final DamageSource source, final float amount) {
        if (this.m_9236_().f_46443_) {
            return super.m_6469_(source, amount);
        }
        final DamageContact previous = this.damageContact;
        final DamageContact contact = new DamageContact();
        this.damageContact = contact;
        final float before = this.m_21223_();
        try {
            return super.m_6469_(source, amount);
        } finally {
            this.damageContact = previous;
            if (contact.attacker != null) {
                this.acceptDamageThreat(contact.attacker, this.m_21223_() < before);
            }
        }
    }

    @Override
    public void rememberDamageThreat(final @Nullable LivingEntity attacker) {
        // Ignores threats when f_46443_ is set, in soul state, from itself, from attackers for
        // which m_6084_ is false or that are in another level, from players for whom m_7500_ or
        // m_5833_ holds, and from anyone the combat policy forbids.
        if (this.m_9236_().f_46443_ || this.isNpcSoulState() || attacker == null
                || attacker == this || !attacker.m_6084_() || attacker.m_9236_() != this.m_9236_()
                || attacker instanceof Player player && (player.m_7500_() || player.m_5833_())
                || !this.canTargetUnderCombatPolicy(attacker)) {
            return;
        }
        // During m_6469_ the player is only noted; m_6469_ judges it once the health change is
        // known.
        if (attacker instanceof Player && this.damageContact != null) {
            this.damageContact.attacker = attacker;
            return;
        }
        // A non-player goes straight to pursuit; a player reported outside m_6469_ arrives here
        // with lostHealth false and is treated as harmless.
        this.acceptDamageThreat(attacker, false);
    }

    /**
     * A player who has not hurt the entity and is not already pursued is tolerated three times.
     * Example: harmless hits at times 100, 200 and 300 give counts 1, 2 and 3; a fourth at 400
     * gives 4, which falls through to rememberEnemy. A gap of 6000 ticks resets the count to 1.
     */
    private void acceptDamageThreat(final LivingEntity attacker, final boolean lostHealth) {
        if (this.isNpcSoulState() || !this.m_6084_()) {
            return;
        }
        final UUID id = attacker.m_20148_();
        // Up to three harmless hits from a player within the peace timeout are tolerated.
        if (attacker instanceof Player && !lostHealth && !id.equals(this.pursuedTargetId)) {
            final long now = this.hostilityClock();
            // Also drops entries stamped later than now, so a clock that went backwards cannot
            // keep stale counts alive.
            this.harmlessContacts.entrySet().removeIf(entry ->
                    now < entry.getValue().lastHit()
                            || now - entry.getValue().lastHit() >= PEACE_TIMEOUT_TICKS);
            final HarmlessContact old = this.harmlessContacts.remove(id);
            final int count = old == null ? 1 : old.count() + 1;
            if (count <= 3) {
                // At 64 tracked players the oldest entry is evicted before the new one is added.
                if (this.harmlessContacts.size() >= MAX_HARMLESS_PLAYERS) {
                    this.harmlessContacts.remove(this.harmlessContacts.keySet().iterator().next());
                }
                this.harmlessContacts.put(id, new HarmlessContact(count, now));
                // Clears the attacker references only when the tolerated player is the one
                // reported by m_21188_, so another real attacker stays remembered.
                if (this.m_21188_() == attacker) {
                    this.m_6703_(null);
                    this.m_6598_(null);
                }
                return;
            }
        }
        // A player who turns into an enemy loses the harmless record, so ending this pursuit later
        // starts the count again.
        this.harmlessContacts.remove(id);
        this.rememberEnemy(id);
        super.rememberDamageThreat(attacker);
    }

    /**
     * Pursuit is reconciled before super so the base tick works with the current target. When
     * f_46443_ is set, the previous body yaw is kept as the interpolation start and the synced yaw
     * becomes the current one.
     */
    @Override
    public void m_8119_() {
        final float previousBodyYaw = this.f_20883_;
        if (!this.m_9236_().f_46443_) {
            MengPoCombatHooks.reconcilePursuit(this);
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.f_20884_ = previousBodyYaw;
            this.f_20883_ = this.f_19804_.m_135370_(BODY_YAW);
            return;
        }
        if (this.m_213877_()) {
            return;
        }
        // Upgrades a configured entity with a low revision; the revision is set only when
        // upgradeMengPoLoadout reports success, so a failed upgrade is tried again on the next
        // tick.
        if (this.configured && this.loadoutRevision < 1 && !this.isNpcSoulState()
                && this.upgradeMengPoLoadout()) {
            this.loadoutRevision = 1;
        }
        this.f_19804_.m_135381_(BODY_YAW, this.f_20883_);
        // Runs every 20 ticks and before the soul-state check, so the bridge handler still
        // observes an entity in soul state.
        if (this.f_19797_ % 20 == 0) {
            MengPoBridgeHandler.observe(this);
        }
        if (this.isNpcSoulState()) {
            return;
        }
        // Example: start 1000 at time 1010 gives 10 elapsed; one tick later start becomes 1001 at
        // time 1011, still 10 elapsed.
        if (TimeStasisHandler.isEntityStopped(this)) {
            // Shift the start so the running action stays frozen.
            this.f_19804_.m_135381_(ACTION_START, this.mengPoActionStartGameTime() + 1L);
            return;
        }
        // A timed action whose duration has passed returns to idle and restarts the clock.
        if (this.mengPoAction() > 1
                && this.m_9236_().m_46467_() >= this.mengPoActionStartGameTime() + this.actionDuration) {
            this.f_19804_.m_135381_(ACTION, 0);
            this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
        }
        MengPoCombatHooks.tick(this);
        // Without any target the entity halts navigation and horizontal motion; vertical motion is
        // kept only while m_20096_ is false, so it can still fall.
        if (this.pursuedTargetId == null && this.m_5448_() == null) {
            this.m_21573_().m_26573_();
            this.m_20334_(
                    0.0,
                    this.m_20096_() ? 0.0 : this.m_20184_().f_82480_,
                    0.0
            );
            // 0.36 equals 0.6 squared, so this compares against 0.6 blocks; the entity turns back
            // to the bridge only when idle or moving.
            if (this.mengPoAction() <= 1
                    && this.m_20182_().m_82557_(Vec3.m_82539_(this.getHomePosition())) <= 0.36) {
                this.faceBridgeArrival();
            }
        }
        if (this.mengPoAction() <= 1) {
            // 0.0004 equals 0.02 squared; motion above it sets action 1 and anything else sets 0,
            // and the clock restarts only when the value changes.
            final int movementAction = this.m_20184_().m_165925_() > 0.0004 ? 1 : 0;
            if (movementAction != this.mengPoAction()) {
                this.f_19804_.m_135381_(ACTION, movementAction);
                this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_());
            }
        }
        // Written again because the steps above can turn the body after the earlier write.
        this.f_19804_.m_135381_(BODY_YAW, this.f_20883_);
    }

    public InteractionResult m_7111_(final Player player,
                                     final Vec3 localHit,
                                     final InteractionHand hand) {
        if (this.isNpcSoulState()) {
            return InteractionResult.PASS;
        }
        // localHit is relative to the entity, so adding the position gives the world point that
        // MengPoPose.hitsBowl tests against the current pose.
        final Vec3 worldHit = this.m_20182_().m_82549_(localHit);
        final double elapsed = Math.max(0L, this.m_9236_().m_46467_() - this.mengPoActionStartGameTime());
        if (MengPoPose.hitsBowl(this.mengPoAction(), elapsed, this.mengPoBodyYaw(1.0F), this.m_20182_(), worldHit)) {
            // Soup is given only to a ServerPlayer whose bowl pick resolves to this entity; a bowl
            // hit is still reported as handled on both sides.
            if (player instanceof ServerPlayer serverPlayer
                    && MengPoBowlInteraction.pick(player, 1.0F)
                            .filter(pick -> pick.npc() == this)
                            .isPresent()) {
                MengPoReincarnationHandler.giveSoup(this, serverPlayer);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult m_6071_(final Player player,
                                     final InteractionHand hand) {
        return super.m_6071_(player, hand);
    }

    @Override
    public void m_7380_(final CompoundTag tag) {
        // Optional positions and the target are written only when set, and harmless contacts are
        // kept in map order.
        super.m_7380_(tag);
        tag.m_128379_("MengPoConfigured", this.configured);
        tag.m_128405_("MengPoLoadoutRevision", this.loadoutRevision);
        if (this.homeDimension != null) {
            tag.m_128359_("MengPoHomeDimension", this.homeDimension.m_135782_().toString());
        }
        if (this.homePosition != null) {
            tag.m_128356_("MengPoHome", this.homePosition.m_121878_());
        }
        if (this.bridgeOrigin != null) {
            tag.m_128356_("MengPoBridge", this.bridgeOrigin.m_121878_());
        }
        if (this.pursuedTargetId != null) {
            tag.m_128362_("MengPoTarget", this.pursuedTargetId);
        }
        final ListTag contacts = new ListTag();
        this.harmlessContacts.forEach((id, contact) -> {
            final CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", id);
            entry.m_128405_("Count", contact.count());
            entry.m_128356_("LastHit", contact.lastHit());
            contacts.add(entry);
        });
        tag.m_128365_("MengPoHarmlessContacts0289", contacts);
        tag.m_128405_("MengPoAction", this.mengPoAction());
        // The action is saved as elapsed ticks rather than a start time, so it can be rebuilt
        // against whatever game time the level has when it is loaded.
        tag.m_128356_("MengPoActionElapsed", Math.max(0L, this.m_9236_().m_46467_() - this.mengPoActionStartGameTime()));
        tag.m_128405_("MengPoActionDuration", this.actionDuration);
        tag.m_128405_("MengPoActionSequence", this.mengPoActionSequence());
    }

    @Override
    public void m_7378_(final CompoundTag tag) {
        // Missing optional keys leave their fields null.
        super.m_7378_(tag);
        this.configured = tag.m_128471_("MengPoConfigured");
        this.loadoutRevision = tag.m_128451_("MengPoLoadoutRevision");
        final ResourceLocation dim = tag.m_128441_("MengPoHomeDimension")
                ? ResourceLocation.m_135820_(tag.m_128461_("MengPoHomeDimension")) : null;
        this.homeDimension = dim == null ? null : ResourceKey.m_135785_(Registries.f_256858_, dim);
        this.homePosition = tag.m_128441_("MengPoHome") ? BlockPos.m_122022_(tag.m_128454_("MengPoHome")) : null;
        this.bridgeOrigin = tag.m_128441_("MengPoBridge") ? BlockPos.m_122022_(tag.m_128454_("MengPoBridge")) : null;
        this.pursuedTargetId = tag.m_128403_("MengPoTarget") ? tag.m_128342_("MengPoTarget") : null;
        this.harmlessContacts.clear();
        // 10 is the compound tag type.
        for (final Tag raw : tag.m_128437_("MengPoHarmlessContacts0289", 10)) {
            final CompoundTag entry = (CompoundTag)raw;
            // Loading stops at 64 players; counts of 0 or less are skipped and higher counts are
            // capped at 3.
            if (this.harmlessContacts.size() >= MAX_HARMLESS_PLAYERS) {
                break;
            }
            if (entry.m_128403_("Player") && entry.m_128451_("Count") > 0) {
                this.harmlessContacts.put(
                        entry.m_128342_("Player"),
                        new HarmlessContact(Math.min(3, entry.m_128451_("Count")), entry.m_128454_("LastHit"))
                );
            }
        }
        // Action is clamped to 0 to 14, and duration and elapsed to 0 to 200. A timed action whose
        // elapsed reached its duration loads as idle. Example: action 6, duration 40, elapsed 15
        // loaded at time 5000 gets start 4985 and ends at 5025; elapsed 50 would load as action 0.
        final int action = Math.max(0, Math.min(14, tag.m_128451_("MengPoAction")));
        this.actionDuration = Math.max(0, Math.min(200, tag.m_128451_("MengPoActionDuration")));
        final long elapsed = Math.max(0L, Math.min(200L, tag.m_128454_("MengPoActionElapsed")));
        this.f_19804_.m_135381_(ACTION, action > 1 && elapsed >= this.actionDuration
                ? 0 : action);
        this.f_19804_.m_135381_(ACTION_START, this.m_9236_().m_46467_() - elapsed);
        this.f_19804_.m_135381_(ACTION_SEQUENCE, Math.max(0, tag.m_128451_("MengPoActionSequence")));
    }
}
