/*
 * Runs a heart-demon breakthrough trial for a maid companion in the inner world dimension, with
 * the owning player taken along as an observer who may help once. begin queues preparation, and
 * beginPrepared then writes two linked tags: a session tag in the maid's progress state and a
 * watch tag in the player's persistent data. Both tags share a random nonce, and each also holds
 * the saved position its entity returns to. The maid, the player and a spawned demon are placed in
 * an allocated cell. tick and tickObserver keep the cell loaded, hold everyone inside its bounds
 * and abort when any link breaks. commit and finish record a success, abort and returnNow bring
 * the maid back, recoverObserver brings the player back, and the event handlers filter damage and
 * replace deaths during a session.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldPreparation;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.InnateOriginHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MaidHeartTrial {
    /**
     * Key of the session compound in the maid's progress state; the compound starts as the maid's
     * saved return point and gains trial fields on top.
     */
    private static final String SESSION = "HeartTrial";
    /**
     * Key of the watch compound in the player's persistent data; while it is present, the player
     * counts as an observer.
     */
    private static final String OBSERVER = "TeldavoMaidTrialObserver";
    /**
     * Key on the demon's persistent data that holds the session nonce, so authority can reject a
     * demon belonging to an older session.
     */
    private static final String NONCE = "MaidTrialNonce";
    /**
     * Chunk ticket keyed by the session nonce; the 40 is the ticket's lifespan, so the cell stays
     * loaded only while keepTrialTicking keeps re-adding it.
     */
    private static final TicketType<UUID> SOLO_TICKET = TicketType.m_9465_(
            "teldavo_maid_trial",
            UUID::compareTo,
            40
    );

    private MaidHeartTrial() {
    }

    /**
     * A session exists only when the key holds a compound, not just any tag.
     */
    public static boolean hasSession(MaidCultivationState state) {
        return state.progressState().m_128425_(SESSION, 10);
    }

    /**
     * When the key is missing, the NBT getter returns a new empty compound that is not stored, so
     * writes to it are lost; callers check hasSession first wherever a write must persist.
     */
    private static CompoundTag session(MaidCultivationState state) {
        return state.progressState().m_128469_(SESSION);
    }

    public static boolean isObserver(ServerPlayer player) {
        return player.getPersistentData().m_128441_(OBSERVER);
    }

    /**
     * begin submits its preparation job under the maid's UUID, so this reports whether that job is
     * still pending.
     */
    public static boolean preparing(LivingEntity maid) {
        return InnerWorldPreparation.pending(maid.m_20148_());
    }

    /**
     * The player may fight the demon only while the demon is in COMBAT and belongs to this
     * session, the player owns the maid, and the watch points at this maid with the session's
     * nonce. Neither tag may be marked spent or recovering. A player with no cultivation
     * capability is refused, because the orElse(true) is negated.
     */
    public static boolean helper(ServerPlayer player, LivingEntity maid, WanderingCultivatorEntity demon) {
        if (!authority(maid, demon)
                || !player.m_6084_()
                || player.m_5833_()
                || player.m_7500_()
                || player.m_9236_() != maid.m_9236_()
                || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.COMBAT) {
            return false;
        }
        // authority already returned false for a null state or a missing session, so both are
        // present here.
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        CompoundTag watch = player.getPersistentData().m_128469_(OBSERVER);
        CompoundTag tag = session(state);
        return !tag.m_128471_("HelperSpent")
                && !watch.m_128471_("Spent")
                && !watch.m_128471_("Recovering")
                && player.m_20148_().equals(state.owner())
                && watch.m_128403_("Maid")
                && watch.m_128342_("Maid").equals(maid.m_20148_())
                && watch.m_128403_("Nonce")
                && watch.m_128342_("Nonce").equals(tag.m_128342_("Nonce"))
                && !NascentSoulOutOfBodyHandler.isActive(player)
                && !CultivationCapability.get(player)
                .map(data -> data.isSoulState() || data.isVoidEscapeActive())
                .orElse(true);
    }

    /**
     * Marks the helper as used in both tags; the nonce check makes sure only the session this
     * observer was bound to gets HelperSpent.
     */
    private static void detachHelper(ServerPlayer observer) {
        CompoundTag watch = observer.getPersistentData().m_128469_(OBSERVER);
        ServerLevel inner = observer.f_8924_.m_129880_(ModDimensions.INNER_WORLD);
        Entity found = inner != null && watch.m_128403_("Maid") ? inner.m_8791_(watch.m_128342_("Maid")) : null;
        if (found instanceof LivingEntity maid) {
            MaidCultivationState state = CompanionCultivationAccess.find(maid);
            if (state != null && hasSession(state)
                    && watch.m_128403_("Nonce")
                    && watch.m_128342_("Nonce").equals(session(state).m_128342_("Nonce"))) {
                // hasSession was checked just above, so this write lands in the stored session
                // tag.
                session(state).m_128379_("HelperSpent", true);
            }
        }
        // The helper is out of the fight for good and is sent back.
        watch.m_128379_("Spent", true);
        // Recovering makes the next tickObserver hand the player to recoverObserver, which sends
        // them home.
        watch.m_128379_("Recovering", true);
        observer.m_20095_();
        observer.f_19789_ = 0.0F;
    }

    /**
     * Checks the trial's preconditions and only queues the work; true means the job was queued,
     * not that the trial started. At least one question-heart pill credit is required here, but it
     * is spent later in beginPrepared.
     */
    public static boolean begin(LivingEntity maid, MaidCultivationState state, ServerPlayer observer) {
        if (maid == null || observer == null
                || preparing(maid)
                || InnerWorldTrialManager.isTrialSessionActive(observer)
                || isObserver(observer)
                || hasSession(state)
                || !maid.m_6084_() || maid.m_213877_()
                || !(maid.m_9236_() instanceof ServerLevel origin)
                || observer.m_9236_() != origin
                || origin.m_46472_().equals(ModDimensions.INNER_WORLD)
                || !BreakthroughChance.questionHeart(state.data())
                || !state.data().canBreakthrough()
                || state.data().progression().credit("question_heart_pill") < 1L) return false;
        ServerLevel inner = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) return false;
        // A one-slot array lets the spawn callback pass the created demon to the completion
        // callback.
        WanderingCultivatorEntity[] preparedDemon = new WanderingCultivatorEntity[1];
        // The validity callback restates begin's conditions against the live entities: the same
        // maid object is still registered in origin with the same state, the same player object is
        // still online there, and no session has started.
        boolean queued = InnerWorldPreparation.submit(
                inner,
                maid.m_20148_(),
                observer.m_20148_(),
                null,
                List.of(maid.m_20148_(), observer.m_20148_()),
                () -> maid.m_6084_() && !maid.m_213877_() && maid.m_9236_() == origin
                        && origin.m_8791_(maid.m_20148_()) == maid
                        && CompanionCultivationAccess.find(maid) == state
                        && observer.m_6084_() && !observer.m_213877_() && observer.m_9236_() == origin
                        && origin.m_7654_().m_6846_().m_11259_(observer.m_20148_()) == observer
                        && CompanionCultivationAccess.validOwner(maid, observer)
                        && !hasSession(state)
                        && !isObserver(observer)
                        && !state.data().isSoulState()
                        && !TimeStasisHandler.isEntityStopped(maid),
                () -> preparedDemon[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(inner),
                () -> beginPrepared(maid, state, observer, preparedDemon[0]),
                () -> {
                    observer.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.inner_world.entry_rejected"), true);
                }
        );
        // The preparing notice is shown only when the job was accepted; a rejection later shows
        // the entry_rejected message instead.
        if (queued) {
            observer.m_5661_(Component.m_237115_("transport.teldavo_cultivation.preparing"), true);
        }
        return queued;
    }

    /**
     * Re-checks the pill, breakthrough and observer conditions, because state may have changed
     * while preparation was pending.
     */
    private static boolean beginPrepared(LivingEntity maid, MaidCultivationState state, ServerPlayer observer,
                                         WanderingCultivatorEntity demon) {
        if (hasSession(state)
                || !BreakthroughChance.questionHeart(state.data())
                || !state.data().canBreakthrough()
                || state.data().progression().credit("question_heart_pill") < 1L
                || observer == null
                || observer.getPersistentData().m_128441_(OBSERVER)
                || InnerWorldTrialManager.isTrialSessionActive(observer)
                || maid.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
                || !(maid.m_9236_() instanceof ServerLevel origin)) return false;
        ServerLevel inner = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) return false;
        // The nonce links the session, the watch, the demon and the chunk ticket; a mismatch
        // anywhere marks a stale link.
        UUID nonce = UUID.randomUUID();
        // Capturing the point before the move makes the session tag also hold the maid's return
        // position and facing.
        CompoundTag tag = point(maid);
        tag.m_128362_("Nonce", nonce);
        tag.m_128362_("Identity", state.identity());
        tag.m_128362_("Observer", observer.m_20148_());
        tag.m_128359_("Phase", "entering");
        // Both tags are stored before any move, so every failure path below must remove them
        // again.
        state.progressState().m_128365_(SESSION, tag);
        CompoundTag watch = point(observer);
        watch.m_128362_("Maid", maid.m_20148_());
        watch.m_128362_("Nonce", nonce);
        observer.getPersistentData().m_128365_(OBSERVER, watch);
        // Stop any running spell and trial runtime before the maid leaves for the inner world.
        MaidSpellService.cancel(maid);
        MaidOrdinarySpellCaster.cancel(maid);
        InnerWorldTrialManager.clearQuestionHeartEntityRuntime(maid);
        InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.prepareMaidCell(
                inner, maid.m_20148_(), observer.m_20148_());
        tag.m_128405_("CellX", center.x());
        tag.m_128405_("CellZ", center.z());
        watch.m_128405_("CellX", center.x());
        watch.m_128405_("CellZ", center.z());
        // The pill is spent up front and refunded on every failed entry below.
        if (!state.data().progression().spendCredit("question_heart_pill", 1L)) {
            state.progressState().m_128473_(SESSION);
            observer.getPersistentData().m_128473_(OBSERVER);
            return false;
        }
        // Positions come from the cell center: for a center of (1000, 2000) the maid lands at
        // (1000.5, 80, 2012.5), the player at (1019.5, 81, 2000.5) and the demon at (1000.5, 80,
        // 1988.5). All three lie inside the 22-block bounds that outside() checks.
        LivingEntity moved = move(maid, inner, new Vec3(center.x() + 0.5, 80.0, center.z() + 12.5));
        // move can return a new entity in the inner world, so the state is looked up again and its
        // identity must match the original's.
        MaidCultivationState movedState = moved == null ? null : CompanionCultivationAccess.find(moved);
        if (movedState == null || !movedState.identity().equals(state.identity())) {
            state.data().progression().addCredit("question_heart_pill", 1L);
            state.progressState().m_128473_(SESSION);
            observer.getPersistentData().m_128473_(OBSERVER);
            return false;
        }
        // From here on, session writes go to the relocated maid's state.
        CompoundTag active = session(movedState);
        observer.m_8999_(inner, center.x() + 19.5, 81.0, center.z() + 0.5, 90.0F, 0.0F);
        // Once the maid is inside, failures refund through abort; Exit then makes the next tick
        // run returnNow.
        if (demon == null) {
            movedState.data().progression().addCredit("question_heart_pill", 1L);
            abort(moved, movedState, false);
            return false;
        }

        demon.m_7678_(center.x() + 0.5, 80.0, center.z() - 11.5, 0.0F, 0.0F);
        demon.configureHeartDemonTrialParticipant(
                moved,
                movedState.data(),
                HeartDemonTrialProfile.resolve(movedState.data().getMorality(), movedState.data().getRealm()));
        demon.getPersistentData().m_128362_(NONCE, nonce);
        active.m_128362_("Demon", demon.m_20148_());
        active.m_128359_("Phase", "active");
        // The ticket is placed at once, so the cell is not dropped before the first tick.
        keepTrialTicking(inner, active);
        if (!inner.m_7967_(demon)) {
            movedState.data().progression().addCredit("question_heart_pill", 1L);
            abort(moved, movedState, false);
            return false;
        }
        // Status is only set after the demon is successfully added.
        movedState.progressState().m_128469_("CurrentProgression").m_128359_("status", "heart_trial");
        CompanionCultivationAccess.trialTarget(moved, demon);
        CompanionCultivationAccess.sync(moved);
        return true;
    }

    /**
     * Single gate for every trial action: the demon must sit with the maid in the inner world, be
     * owned by her, and match the session's Demon UUID and nonce. The session must be active and
     * have no Exit set.
     */
    public static boolean authority(LivingEntity maid, WanderingCultivatorEntity demon) {
        if (maid == null || demon == null || maid.m_213877_() || !maid.m_6084_()
                || maid.m_9236_() != demon.m_9236_()
                || !maid.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
                || !demon.isHeartDemonOwnedBy(maid)) return false;
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null || !hasSession(state)) return false;
        CompoundTag tag = session(state);
        return tag.m_128461_("Phase").equals("active")
                && !tag.m_128441_("Exit")
                && tag.m_128403_("Identity")
                && state.identity().equals(tag.m_128342_("Identity"))
                && tag.m_128403_("Demon")
                && demon.m_20148_().equals(tag.m_128342_("Demon"))
                && tag.m_128403_("Nonce")
                && demon.getPersistentData().m_128403_(NONCE)
                && tag.m_128342_("Nonce").equals(demon.getPersistentData().m_128342_(NONCE));
    }

    /**
     * Expects the maid to be in a server level and to have a session. Once Exit is set, every tick
     * retries returnNow until the return point is loaded.
     */
    public static void tick(LivingEntity maid, MaidCultivationState state) {
        CompoundTag tag = session(state);
        ServerLevel level = (ServerLevel) maid.m_9236_();
        if (tag.m_128441_("Exit")) {
            returnNow(maid, state);
            return;
        }
        keepTrialTicking(level, tag);
        ServerPlayer owner = tag.m_128403_("Observer")
                ? level.m_7654_().m_6846_().m_11259_(tag.m_128342_("Observer"))
                : null;
        Entity found = tag.m_128403_("Demon") ? level.m_8791_(tag.m_128342_("Demon")) : null;
        // && binds tighter than ||, so an invalid demon always aborts, while a missing or departed
        // observer aborts only while the helper is unspent.
        if (!(found instanceof WanderingCultivatorEntity demon)
                || !authority(maid, demon)
                || !tag.m_128471_("HelperSpent")
                        && (owner == null || owner.m_9236_() != level
                        || !owner.getPersistentData().m_128441_(OBSERVER))) {
            // The demon is gone or invalid, or the unspent helper has left the trial.
            abort(maid, state, false);
            return;
        }
        boundary(maid, demon);
        if (demon.heartDemonPhase() == WanderingCultivatorEntity.HeartDemonPhase.COMBAT) {
            CompanionCultivationAccess.trialTarget(maid, demon);
        }
        if (demon.heartDemonPhase() == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT) {
            // Keep the maid briefly invulnerable while the demon's defeat plays out.
            maid.f_19802_ = Math.max(20, maid.f_19802_);
        }
        // Every 20 game ticks the view is refreshed and synced, so this work is not done every
        // tick.
        if (level.m_46467_() % 20L == 0L) {
            MaidCultivationProgression.refreshView(maid, state);
            CompanionCultivationAccess.syncPeriodic(maid);
        }
    }

    /**
     * Cell coordinates are block coordinates, so BlockPos is used to find the chunk; for example
     * CellX 1000 falls in chunk 62. Renewing the ticket on each call keeps it from lapsing after
     * its lifespan.
     */
    private static void keepTrialTicking(ServerLevel level, CompoundTag tag) {
        if (tag.m_128403_("Nonce")) {
            level.m_7726_().m_8387_(
                    SOLO_TICKET,
                    new ChunkPos(new BlockPos(tag.m_128451_("CellX"), 0, tag.m_128451_("CellZ"))),
                    4,
                    tag.m_128342_("Nonce")
            );
        }
    }

    /**
     * Pulls a stray maid back to 10 blocks south of the center and a stray demon to 10 blocks
     * north, keeping the two apart when they return.
     */
    public static void boundary(LivingEntity maid, WanderingCultivatorEntity demon) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null || !hasSession(state)) {
            return;
        }
        CompoundTag tag = session(state);
        Vec3 center = new Vec3(tag.m_128451_("CellX") + 0.5, 80.0, tag.m_128451_("CellZ") + 0.5);
        if (outside(maid, center)) {
            maid.m_6021_(center.f_82479_, center.f_82480_, center.f_82481_ + 10.0);
        }
        if (outside(demon, center)) {
            demon.m_6021_(center.f_82479_, center.f_82480_, center.f_82481_ - 10.0);
        }
    }

    /**
     * The bounds are 22 blocks each way on x and z, and y from 77 to 170 around the y-80 center;
     * for example, an actor at y 76.5 counts as outside.
     */
    private static boolean outside(LivingEntity actor, Vec3 center) {
        return Math.abs(actor.m_20185_() - center.f_82479_) > 22.0
                || Math.abs(actor.m_20189_() - center.f_82481_) > 22.0
                || actor.m_20186_() < center.f_82480_ - 3.0
                || actor.m_20186_() > center.f_82480_ + 90.0;
    }

    /**
     * Sends the message only if the maid's owner is online; it does nothing when the maid has no
     * state or owner.
     */
    public static void message(LivingEntity maid, Component message, boolean actionBar) {
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null || state.owner() == null || !(maid.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(state.owner());
        if (owner != null) {
            owner.m_5661_(message, actionBar);
        }
    }

    /**
     * Clears effects and runtime, but does not set Exit, so the session still passes authority for
     * commit and finish.
     */
    public static void defeated(LivingEntity maid, WanderingCultivatorEntity demon) {
        if (!authority(maid, demon)) {
            return;
        }
        cleanup(maid, false);
        InnerWorldTrialManager.clearQuestionHeartEntityRuntime(demon);
        CompanionCultivationAccess.trialTarget(maid, null);
    }

    /**
     * Needs the demon to have spent at least 64 ticks of phase age in DEFEAT. Once Committed is
     * set, later calls return true without calling heartSuccess again. If the breakthrough is no
     * longer possible, it returns false and stays uncommitted.
     */
    public static boolean commit(LivingEntity maid, WanderingCultivatorEntity demon) {
        if (!authority(maid, demon)
                || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
                || demon.heartDemonPhaseAge() < 64) {
            return false;
        }
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        CompoundTag tag = session(state);
        if (tag.m_128471_("Committed")) {
            return true;
        }
        if (BreakthroughChance.questionHeart(state.data())
                && state.data().canBreakthrough()) {
            MaidCultivationProgression.heartSuccess(maid, state);
            tag.m_128379_("Committed", true);
            return true;
        }
        return false;
    }

    public static void finish(LivingEntity maid, WanderingCultivatorEntity demon) {
        if (!authority(maid, demon)) {
            return;
        }
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        // Finishing without a commit is refused, so a success exit always comes after
        // heartSuccess.
        if (!session(state).m_128471_("Committed")) {
            return;
        }
        session(state).m_128359_("Exit", "success");
        returnNow(maid, state);
    }

    /**
     * Does nothing without a session. Setting Exit makes authority fail and cancels all further
     * damage, and the next tick performs the actual return.
     */
    public static void abort(LivingEntity maid, MaidCultivationState state, boolean wounded) {
        if (!hasSession(state)) {
            return;
        }
        session(state).m_128359_("Exit", wounded ? "failed" : "interrupted");
        if (wounded) {
            // A lost trial leaves the maid at half health with a dao heart wound.
            maid.m_21153_(Math.max(1.0F, maid.m_21233_() * 0.5F));
            // The wound lasts 1200 ticks; cleanup is told to keep it only in this wounded case.
            maid.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 1200));
        }
        cleanup(maid, wounded);
        CompanionCultivationAccess.sync(maid);
    }

    /**
     * Uses a snapshot of the session because the session is removed before the move and must be
     * put back if the move fails. The demon is discarded on every attempt, retries included.
     */
    private static void returnNow(LivingEntity maid, MaidCultivationState state) {
        CompoundTag tag = session(state).m_6426_();
        ServerLevel level = (ServerLevel) maid.m_9236_();
        // Only a failed exit keeps the dao heart wound through cleanup.
        cleanup(maid, tag.m_128461_("Exit").equals("failed"));
        CompanionCultivationAccess.trialTarget(maid, null);
        if (tag.m_128403_("Demon")) {
            Entity demon = level.m_8791_(tag.m_128342_("Demon"));
            if (demon != null) {
                demon.m_146870_();
            }
        }
        ServerLevel destination = destination(level, tag);
        if (destination == null) {
            // With no return dimension, the session stays as it is.
            return;
        }
        Vec3 target = position(tag);
        // Wait until the return point is loaded; the session stays in place and is retried later.
        if (!InnerWorldPreparation.awaitResident(
                destination, BlockPos.m_274446_(target), maid.m_20148_(), 2)) {
            return;
        }
        // The session is removed before the move, so it is not present when the maid's data is
        // carried to the returning entity.
        state.progressState().m_128473_(SESSION);
        state.progressState().m_128469_("CurrentProgression").m_128359_(
                "status",
                tag.m_128461_("Exit")
        );
        LivingEntity moved = move(maid, destination, target);
        if (moved == null) {
            // Restore the session so the return is attempted again.
            state.progressState().m_128365_(SESSION, tag);
            return;
        }
        // The maid's facing is restored from the point saved when the trial began.
        moved.m_146922_(tag.m_128457_("Yaw"));
        moved.m_146926_(tag.m_128457_("Pitch"));
        MaidCultivationState restored = CompanionCultivationAccess.find(moved);
        if (restored != null) {
            MaidCultivationProgression.refreshView(moved, restored);
            CompanionCultivationAccess.sync(moved);
        }
        if (tag.m_128403_("Observer")) {
            ServerPlayer observer = level.m_7654_().m_6846_().m_11259_(tag.m_128342_("Observer"));
            if (observer != null && isObserver(observer)
                    && observer.getPersistentData().m_128469_(OBSERVER).m_128403_("Nonce")
                    && tag.m_128342_("Nonce").equals(observer.getPersistentData().m_128469_(OBSERVER).m_128342_("Nonce"))) {
                // Removing Maid sends recoverObserver straight to the player's own return,
                // skipping its maid branch.
                observer.getPersistentData().m_128469_(OBSERVER).m_128473_("Maid");
                recoverObserver(observer);
            }
        }
    }

    /**
     * Returns false only for players without a watch compound; any other path returns true to
     * report the observer as handled. Broken links, such as a missing maid, a missing session or a
     * nonce mismatch, send the player to recovery.
     */
    public static boolean tickObserver(ServerPlayer observer) {
        if (!observer.getPersistentData().m_128425_(OBSERVER, 10)) {
            return false;
        }
        CompoundTag watch = observer.getPersistentData().m_128469_(OBSERVER);
        if (watch.m_128471_("Recovering")) {
            recoverObserver(observer);
            return true;
        }
        ServerLevel inner = observer.f_8924_.m_129880_(ModDimensions.INNER_WORLD);
        Entity found = inner != null && watch.m_128403_("Maid") ? inner.m_8791_(watch.m_128342_("Maid")) : null;
        if (!(found instanceof LivingEntity maid)) {
            recoverObserver(observer);
            return true;
        }
        MaidCultivationState state = CompanionCultivationAccess.find(maid);
        if (state == null || !hasSession(state)
                || !watch.m_128403_("Nonce") || !session(state).m_128342_("Nonce").equals(watch.m_128342_("Nonce"))) {
            recoverObserver(observer);
            return true;
        }
        if (observer.m_9236_() != inner) {
            // The observer left the inner world, so the trial is interrupted.
            abort(maid, state, false);
            recoverObserver(observer);
            return true;
        }
        CompoundTag tag = session(state);
        Vec3 center = new Vec3(tag.m_128451_("CellX") + 0.5, 80.0, tag.m_128451_("CellZ") + 0.5);
        if (outside(observer, center)) {
            // A stray observer is put back at their spawn spot beside the cell, 19 blocks east of
            // the center and one block up.
            observer.m_6021_(center.f_82479_ + 19.0, center.f_82480_ + 1.0, center.f_82481_);
        }
        observer.f_19789_ = 0.0F;
        Entity demon = tag.m_128403_("Demon") ? inner.m_8791_(tag.m_128342_("Demon")) : null;
        // Observers that may not fight right now stay invulnerable.
        if (!(demon instanceof WanderingCultivatorEntity heart) || !helper(observer, maid, heart)) {
            observer.f_19802_ = Math.max(20, observer.f_19802_);
        }
        return true;
    }

    /**
     * Sets Recovering, so tickObserver calls this again every tick until the watch is removed.
     * While the helper is unspent and the maid is known, it waits for the cell to load and then
     * ends her session through abort and returnNow, which recover the player as well.
     */
    public static boolean recoverObserver(ServerPlayer observer) {
        if (!observer.getPersistentData().m_128425_(OBSERVER, 10)) {
            return false;
        }
        CompoundTag watch = observer.getPersistentData().m_128469_(OBSERVER);
        watch.m_128379_("Recovering", true);
        ServerLevel inner = observer.f_8924_.m_129880_(ModDimensions.INNER_WORLD);
        if (!watch.m_128471_("Spent") && watch.m_128403_("Maid") && inner != null) {
            if (!InnerWorldPreparation.awaitResident(
                    inner, new BlockPos(watch.m_128451_("CellX"), 80, watch.m_128451_("CellZ")),
                    observer.m_20148_(), 3)) {
                return true;
            }
            Entity found = inner.m_8791_(watch.m_128342_("Maid"));
            if (found instanceof LivingEntity maid) {
                MaidCultivationState state = CompanionCultivationAccess.find(maid);
                if (state != null && hasSession(state)
                        && session(state).m_128403_("Nonce")
                        && session(state).m_128342_("Nonce").equals(watch.m_128342_("Nonce"))) {
                    abort(maid, state, false);
                    // returnNow calls recoverObserver again with Maid removed; if the return point
                    // is not yet loaded, the session stays and the next call repeats these steps.
                    returnNow(maid, state);
                    return true;
                }
            } else if (watch.m_128451_("RecoveryTicks") < 100) {
                // Give the maid's entity some ticks to show up before returning without her.
                watch.m_128405_("RecoveryTicks", watch.m_128451_("RecoveryTicks") + 1);
                return true;
            }
        }
        // The watch was built by point(observer), so it holds the player's own pre-trial dimension
        // and position.
        ServerLevel destination = destination(observer.m_284548_(), watch);
        if (destination == null) {
            return true;
        }
        Vec3 point = position(watch);
        // Wait until the saved return point is loaded before moving the player.
        if (!InnerWorldPreparation.awaitResident(
                destination, BlockPos.m_274446_(point), observer.m_20148_(), 2)) {
            return true;
        }
        observer.m_8999_(destination, point.f_82479_, point.f_82480_, point.f_82481_, watch.m_128457_("Yaw"),
                watch.m_128457_("Pitch"));
        // Removing the watch ends observer status, which stops tickObserver and the damage
        // isolation for this player.
        observer.getPersistentData().m_128473_(OBSERVER);
        observer.f_19789_ = 0.0F;
        return true;
    }

    @SubscribeEvent
    public static void observerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out counts as using the helper, and recovery is attempted at once; if chunks are
        // not loaded yet, the Recovering flag is left for later calls.
        if (event.getEntity() instanceof ServerPlayer observer && isObserver(observer)) {
            detachHelper(observer);
            recoverObserver(observer);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void isolateDamage(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (event.getEntity() instanceof ServerPlayer observer
                && observer.getPersistentData().m_128441_(OBSERVER)) {
            LivingEntity actor = observer.m_9236_() instanceof ServerLevel level
                    ? SummonOwnerRules.combatActor(event.getSource().m_7639_(), level)
                    : null;
            // An observer can be hurt only by a demon whose participant passes helper for them;
            // every other attack on an observer is cancelled.
            if (!(actor instanceof WanderingCultivatorEntity demon)
                    || !helper(observer, demon.serverHeartDemonParticipant(), demon)) {
                event.setCanceled(true);
            }
            return;
        }
        MaidCultivationState state = CompanionCultivationAccess.find(event.getEntity());
        if (state == null || !hasSession(state)) return;
        if (session(state).m_128441_("Exit")) {
            event.setCanceled(true);
            return;
        }
        Entity source = event.getSource().m_7639_();
        // Attacks with no source entity are not filtered here; any attack from an entity other
        // than this session's demon is cancelled.
        if (source != null && (!(source instanceof WanderingCultivatorEntity demon)
                || !authority(event.getEntity(), demon))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void helperDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer observer) || !isObserver(observer)) {
            return;
        }
        event.setCanceled(true);
        observer.m_21153_(1.0F);
        observer.m_20256_(Vec3.f_82478_);
        detachHelper(observer);
        observer.m_5661_(Component.m_237115_(
                "maid.teldavo_cultivation.progression.helper_spent"), false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void trialDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        MaidCultivationState state = CompanionCultivationAccess.find(event.getEntity());
        if (state == null || !hasSession(state)) return;
        event.setCanceled(true);
        abort(event.getEntity(), state, true);
    }

    /**
     * Stops spells and trial runtime and clears motion. Harmful effects are then removed from a
     * copy of the effect list, because removing entries while iterating the live collection would
     * fail.
     */
    private static void cleanup(LivingEntity maid, boolean preserveWound) {
        MaidSpellService.cancel(maid);
        MaidOrdinarySpellCaster.cancel(maid);
        InnerWorldTrialManager.clearQuestionHeartEntityRuntime(maid);
        maid.m_20095_();
        maid.f_19789_ = 0.0F;
        maid.m_20256_(Vec3.f_82478_);
        for (MobEffectInstance effect : List.copyOf(maid.m_21220_())) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    && (!preserveWound || effect.m_19544_() != ModEffects.DAO_HEART_WOUND.get())) {
                maid.m_21195_(effect.m_19544_());
            }
        }
    }

    /**
     * Saves the dimension id, position as doubles and facing as floats; both the session and the
     * watch start from this shape.
     */
    private static CompoundTag point(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", entity.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("X", entity.m_20185_());
        tag.m_128347_("Y", entity.m_20186_());
        tag.m_128347_("Z", entity.m_20189_());
        tag.m_128350_("Yaw", entity.m_146908_());
        tag.m_128350_("Pitch", entity.m_146909_());
        return tag;
    }

    private static Vec3 position(CompoundTag tag) {
        return new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
    }

    /**
     * An unparsable id or a dimension the server does not know gives null.
     */
    private static ServerLevel destination(ServerLevel level, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        return id == null ? null : level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Within one level this teleports and returns the same entity. Across levels it builds a copy
     * in the target and returns it, or returns null with the original untouched, so callers can
     * retry.
     */
    private static LivingEntity move(LivingEntity actor, ServerLevel target, Vec3 point) {
        if (actor.m_9236_() == target) {
            actor.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
            return actor;
        }
        if (!(actor.m_9236_() instanceof ServerLevel source)
                || actor.m_213877_()
                || !ForgeHooks.onTravelToDimension(actor, target.m_46472_())) {
            return null;
        }

        // Keep the old actor alive until the destination is loaded; the caller retries on failure.
        if (!InnerWorldPreparation.awaitResident(
                target, BlockPos.m_274446_(point), actor.m_20148_(), 2)) return null;

        Entity created = actor.m_6095_().m_20615_(target);
        if (!(created instanceof LivingEntity moved)) return null;
        // The copy takes over the original's data, UUID included, which the lookup by the
        // original's UUID below relies on.
        moved.m_20361_(actor);
        moved.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, actor.m_146908_(), actor.m_146909_());
        moved.m_20256_(Vec3.f_82478_);

        MaidCultivationState before = CompanionCultivationAccess.find(actor);
        MaidCultivationState after = CompanionCultivationAccess.find(moved);
        // A copy whose cultivation identity differs from the original's is discarded, so
        // cultivation data cannot end up split between two entities.
        if (before == null || after == null || !before.identity().equals(after.identity())) {
            moved.m_146870_();
            return null;
        }

        MaidCultivationStats.update(moved, after);
        InnateOriginHandler.refreshAttributes(moved);
        // Health carries over but is capped at the copy's maximum; for example, 30 health with a
        // new maximum of 20 becomes 20.
        moved.m_21153_(Math.min(actor.m_21223_(), moved.m_21233_()));
        // The copy must be added, stay alive and be the entity found under the original's UUID;
        // otherwise it is discarded and the original stays.
        if (!target.m_8847_(moved) || !moved.isAddedToWorld() || moved.m_213877_()
                || target.m_8791_(actor.m_20148_()) != moved) {
            moved.m_146870_();
            return null;
        }
        // The copy is registered in the target level; retire the original.
        actor.m_8127_();
        actor.m_20153_();
        // CHANGED_DIMENSION is the removal reason for the retired original.
        actor.m_142467_(Entity.RemovalReason.CHANGED_DIMENSION);
        source.m_8886_();
        target.m_8886_();
        return moved;
    }
}
