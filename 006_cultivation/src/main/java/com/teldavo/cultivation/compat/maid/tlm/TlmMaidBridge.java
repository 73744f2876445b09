/*
 * Connects the maid entity to the cultivation system. It keeps each maid's MaidCultivationState in
 * a task-data slot and answers the MaidCultivationAccess.Provider calls by casting the
 * LivingEntity to EntityMaid; non-maids get neutral results. ensure creates state lazily and
 * initializes it once on the server. livingTick calls ensure on each server tick, then drives the
 * hooks, flight, the soul-charm refresh, cushion reclaiming, periodic sync and expiry of pending
 * requests. Appearance changes flow through requestAppearance, an optional nonce confirmation,
 * confirmAppearance and apply, which share the pending map that server start and stop clear.
 * Item-transform, pickup and tombstone events rewrite saved NBT, route pickups into storage bags
 * and move extra equipment.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAndItemTransformEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidPickupEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTombstoneEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.config.subconfig.MaidConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.item.ItemFilm;
import com.github.tartaricacid.touhoulittlemaid.item.ItemSmartSlab;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCultivationStats;
import com.teldavo.cultivation.compat.maid.MaidFlight;
import com.teldavo.cultivation.compat.maid.MaidModelRules;
import com.teldavo.cultivation.compat.maid.MaidOrdinarySpellCaster;
import com.teldavo.cultivation.compat.maid.MaidPeriodicSync;
import com.teldavo.cultivation.compat.maid.MaidRampageRules;
import com.teldavo.cultivation.compat.maid.MaidStorageBags;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.event.InnateOriginHandler;
import com.teldavo.cultivation.hantian.HantianNpcCombat;
import com.teldavo.cultivation.maidspell.MaidSpellService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public final class TlmMaidBridge implements MaidCultivationAccess.Provider {
    /**
     * Persistent-data flag that fromSoulCharm sets on a released maid; livingTick consumes it
     * once.
     */
    private static final String SOUL_CHARM_RELEASE = "TeldavoSoulCharmRelease";
    public static final TlmMaidBridge INSTANCE = new TlmMaidBridge();
    /**
     * Save and load delegate to MaidCultivationState. Sync data is a MaidPeriodicSync snapshot,
     * which MaidPeriodicSync.remember records before it is returned.
     */
    public static final TaskDataKey<MaidCultivationState> DATA = new TaskDataKey<>() {
        @Override public ResourceLocation getKey() {
            return new ResourceLocation("teldavo_cultivation", "maid_cultivation");
        }
        @Override public CompoundTag writeSaveData(MaidCultivationState data) { return data.save(); }
        @Override public MaidCultivationState readSaveData(CompoundTag tag) { return MaidCultivationState.load(tag); }
        @Override public MaidCultivationState readSyncData(CompoundTag tag) { return MaidCultivationState.readSync(tag); }
        @Override public CompoundTag writeSyncData(MaidCultivationState data) {
            CompoundTag tag = MaidPeriodicSync.snapshot(data); MaidPeriodicSync.remember(data, tag); return tag; }
    };
    /**
     * Holds at most one pending appearance request per maid UUID. livingTick purges expired
     * entries every 200 ticks, and server start and stop empty the map.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    /**
     * owner is the player who asked, nonce must be echoed back on confirmation, next is the
     * appearance to apply, and expires is a game time.
     */
    private record Pending(UUID owner, String nonce, Appearance next, long expires) {}
    public record Appearance(boolean ysm, String model, String texture, Component name) {
        /**
         * Builds the identity compared with the stored appearance and fed to lineage
         * classification. For example, ysm with model "a" and texture "b" gives "ysm:a|b", while a
         * native model "a" gives "model:a" and ignores texture and name.
         */
        public String key() { return ysm ? "ysm:" + model + "|" + texture : "model:" + model; }
        public static Appearance nativeModel(String model) { return new Appearance(false, model, "", Component.m_237119_()); }
    }

    /**
     * True only while apply calls the model setters, and applying() reads it. Removing it in
     * finally restores the default false even if a setter throws.
     */
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private TlmMaidBridge() {}
    /** Lookup only; never initializes the maid's state. */
    @Override
    public MaidCultivationState find(LivingEntity entity) {
        // Returns null both for non-maids and for maids that have no state yet.
        return entity instanceof EntityMaid maid ? maid.getData(DATA) : null; }

    @Override
    public boolean rampageTask(LivingEntity entity) {
        // Because && binds tighter than ||, this is true for a native command task whose order is
        // RAMPAGE, or for any task whose uid equals MaidCommandTask.ID.
        return entity instanceof EntityMaid maid && (maid.getTask() instanceof MaidNativeCommandTask task
                && task.order() == MaidCommands.Order.RAMPAGE || maid.getTask().getUid().equals(MaidCommandTask.ID));
    }

    /**
     * On the client this only attaches an empty state. On the server it refreshes owner details on
     * every call, and the first call also records owner, appearance key and lineage, marks the
     * state initialized, installs combat, runs the initialize hook and syncs.
     */
    public MaidCultivationState ensure(EntityMaid maid) {
        MaidCultivationState data = maid.getData(DATA);
        if (data == null) { data = new MaidCultivationState(); maid.setData(DATA, data); }
        if (!maid.m_9236_().f_46443_) refreshOwner(maid, data);
        if (!data.initialized() && !maid.m_9236_().f_46443_) {
            data.owner(maid.m_21805_()); data.appearance(current(maid).key()); data.lineage(MaidModelRules.classify(data.appearance()));
            data.initialized(true); HantianNpcCombat.install(maid); MaidCultivationAccess.hooks().initialize(maid, data); sync(maid);
        }
        return data;
    }

    /**
     * The owner UUID is overwritten on every call, even with null. Name and account update only
     * when that owner is online on this server, and a non-empty cultivation custom name wins over
     * the display name.
     */
    private static void refreshOwner(EntityMaid maid, MaidCultivationState data) {
        data.owner(maid.m_21805_());
        if (data.owner() == null || maid.m_20194_() == null) return;
        ServerPlayer owner = maid.m_20194_().m_6846_().m_11259_(data.owner());
        if (owner == null) return;
        String custom = CultivationCapability.get(owner).map(CultivationData::getCustomName).orElse("");
        data.ownerName(custom.isEmpty() ? owner.m_7755_().getString() : custom);
        data.ownerAccount(owner.m_36316_().getName());
    }

    /**
     * The model id comes from the YSM or native getter depending on the flag. Texture and name are
     * read from the YSM getters either way; key() ignores them for native models.
     */
    public static Appearance current(EntityMaid maid) {
        return new Appearance(maid.isYsmModel(), maid.isYsmModel() ? maid.getYsmModelId() : maid.getModelId(),
                maid.getYsmModelTexture(), maid.getYsmModelName());
    }

    @Override public IItemHandler inventory(LivingEntity e) {
        // A zero-slot handler lets callers loop over non-maids without a null check.
        return e instanceof EntityMaid maid ? maid.getAvailableBackpackInv() : new ItemStackHandler(0); }

    @Override public MaidCultivationAccess.FlightContext flightContext(LivingEntity entity) {
        // Non-maids get a context with null entities and both flags false.
        if (!(entity instanceof EntityMaid maid)) return new MaidCultivationAccess.FlightContext(null, null, false, false);
        MaidCultivationState state = find(maid);
        // A maid without state is treated as STAY, which is not a ground order, so flight is
        // refused.
        MaidCommands.Order order = state == null ? MaidCommands.Order.STAY : MaidCommands.order(state);
        boolean groundOrder = order == MaidCommands.Order.NATIVE || order == MaidCommands.Order.FOLLOW || order == MaidCommands.Order.RAMPAGE;
        // Flight is only allowed while free to move: not harvesting, sitting, sleeping, riding or leashed.
        boolean allowed = groundOrder && !(maid.getTask() instanceof MaidHarvestTask) && !maid.isMaidInSittingPose()
                && !maid.m_5803_() && !maid.m_20159_() && !maid.m_21523_();
        // The last flag is true for FOLLOW or RAMPAGE, or for NATIVE with home mode off. A NATIVE
        // maid in home mode can therefore be allowed to fly while this flag is false.
        return new MaidCultivationAccess.FlightContext(maid.m_269323_(), maid.m_5448_(), allowed,
                order == MaidCommands.Order.FOLLOW || order == MaidCommands.Order.RAMPAGE
                        || order == MaidCommands.Order.NATIVE && !maid.isHomeModeEnable());
    }

    @Override public void haltGroundMovement(LivingEntity entity) {
        if (entity instanceof EntityMaid maid) TlmMaidCommands.halt(maid); }

    @Override public List<? extends LivingEntity> nearby(ServerLevel level, AABB box) {
        // Uses getData rather than ensure, so uninitialized maids are skipped and none is created
        // here.
        return level.m_6443_(EntityMaid.class, box, maid -> maid.getData(DATA) != null);
    }

    @Override public void sync(LivingEntity entity) {
        // Client-side calls and maids without state do nothing.
        if (entity instanceof EntityMaid maid && !maid.m_9236_().f_46443_) {
            MaidCultivationState data = maid.getData(DATA);
            if (data != null) { maid.setAndSyncData(DATA, data); }
        }
    }
    @Override public void cushionRemoved(ServerLevel level, BlockPos pos) {
        MaidCushionOwnership.removed(level, pos); }

    @Override
    public boolean companionOrder(LivingEntity entity, ServerPlayer player, String order) {
        // Returns false for non-maids, when the m_21830_ check against the player fails, or when
        // there is no state.
        if (!(entity instanceof EntityMaid maid) || !maid.m_21830_(player)) return false;
        MaidCultivationState state = find(maid); if (state == null) return false;
        // The current task id is saved only when the persistent data lacks CompanionOrder245;
        // otherwise an earlier saved id is overwritten here. Note that "free" runs after this
        // save, so it can restore the task that was just recorded.
        if (!entity.getPersistentData().m_128441_("CompanionOrder245"))
            state.command().m_128359_("CompanionPrevious245", maid.getTask().getUid().toString());
        if (order.equals("free")) {
            releaseCompanionOrder(maid); return true;
        }
        // The maid is first put in NATIVE order, the HerbHarvest208 progress entry is cleared, and
        // then the harvest task is set and observed.
        if (order.equals("harvest")) {
            TlmMaidCommands.apply(maid, player, MaidCommands.Order.NATIVE, null);
            state.progressState().m_128473_("HerbHarvest208");
            maid.setTask(MaidHarvestTask.INSTANCE); MaidHerbHarvest.observe(maid); return true;
        }
        // Any string other than "free", "harvest" or "stay" is treated as FOLLOW.
        return TlmMaidCommands.apply(maid, player,
                order.equals("stay") ? MaidCommands.Order.STAY : MaidCommands.Order.FOLLOW, null);
    }

    @Override
    public void releaseCompanionOrder(LivingEntity entity) {
        if (!(entity instanceof EntityMaid maid)) return;
        MaidCultivationState state = find(maid); if (state == null) return;
        // A null result falls back to the idle task, as does an id that TaskManager cannot find.
        ResourceLocation previous = ResourceLocation.m_135820_(state.command().m_128461_("CompanionPrevious245"));
        IMaidTask current = maid.getTask();
        // The task is reverted only from the harvest or command task. Any other task is left
        // alone, but the saved id is still cleared and the state synced.
        if (current instanceof MaidHarvestTask || current.getUid().equals(MaidCommandTask.ID)) {
            MaidFlight.stop(maid, state, false); state.command().m_128359_("Order", "NATIVE");
            TlmMaidCommands.halt(maid); maid.setTask(previous == null ? TaskManager.getIdleTask()
                    : TaskManager.findTask(previous).orElse(TaskManager.getIdleTask()));
        }
        state.command().m_128473_("CompanionPrevious245"); MaidCultivationAccess.sync(maid);
    }

    @Override
    public void companionNotice(LivingEntity entity, Component line) {
        if (entity instanceof EntityMaid maid)
            maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type1(line));
    }

    @Override
    public boolean command(LivingEntity maid, ServerPlayer player, MaidCommands.Order order, LivingEntity target) {
        return maid instanceof EntityMaid body && TlmMaidCommands.apply(body, player, order, target);
    }

    @Override
    public boolean validOwner(LivingEntity entity, ServerPlayer player) {
        // Requires the maid to pass its own checks, the player to own it, both to be in the same
        // level, and the m_20280_ result to be at most 64.0.
        return entity instanceof EntityMaid maid && maid.m_6084_() && maid.m_21830_(player)
                && player.m_9236_() == maid.m_9236_() && player.m_20280_(maid) <= 64.0D && !maid.m_5803_();
    }

    @Override public boolean friendly(LivingEntity e, LivingEntity o) {
        // While rampage rules are active they decide alone, even for the maid itself.
        if (MaidRampageRules.active(e)) return MaidRampageRules.protectedFrom(e, o);
        if (e == o || e.m_7307_(o)) return true;
        if (!(e instanceof EntityMaid maid)) return false;
        UUID owner = maid.m_21805_();
        // A summon is friendly if it belongs to the maid itself or to the maid's owner.
        if (o instanceof OwnedSummon summon) {
            UUID summonOwner = summon.ownerUuid();
            if (maid.m_20148_().equals(summonOwner) || owner != null && owner.equals(summonOwner)) return true;
        }
        // Otherwise only the owner, or a tamable animal with the same owner, is friendly. An
        // ownerless maid accepts neither.
        return owner != null && (owner.equals(o.m_20148_()) || o instanceof TamableAnimal tame && owner.equals(tame.m_21805_()));
    }
    @Override public boolean menuOpen(LivingEntity e) { return e instanceof EntityMaid maid && maid.guiOpening; }
    @Override public void setMenuOpen(LivingEntity e, boolean open) { if (e instanceof EntityMaid maid) maid.guiOpening = open; }
    @Override public void animate(LivingEntity e, int kind, int ticks) {
        if (!(e instanceof EntityMaid maid)) { return; }
        // The animation runs from the current game time to time plus max(1, ticks). For example,
        // time 1000 with ticks 0 gives 1000 to 1001. Kind 1 also calls m_6674_ with the main hand.
        ensure(maid).animation(kind, maid.m_9236_().m_46467_(), maid.m_9236_().m_46467_() + Math.max(1, ticks));
        if (kind == 1) maid.m_6674_(InteractionHand.MAIN_HAND); sync(maid);
    }

    @Override
    public void trialTarget(LivingEntity entity, LivingEntity demon) {
        if (!(entity instanceof EntityMaid maid)) return;
        Brain<EntityMaid> brain = maid.m_6274_();
        // The persistent UUID and the brain memory are set or cleared together so they stay
        // consistent.
        if (demon == null) {
            maid.getPersistentData().m_128473_("CultivationTrialTarget"); brain.m_21936_(MemoryModuleType.f_26372_);
        } else {
            maid.getPersistentData().m_128362_("CultivationTrialTarget", demon.m_20148_());
            brain.m_21879_(MemoryModuleType.f_26372_, demon);
        }
    }

    public void requestAppearance(EntityMaid maid, ServerPlayer owner, Appearance next) {
        // Unless the owner passes the m_7500_ check, the MAID_CHANGE_MODEL config must be enabled.
        if (!validOwner(maid, owner) || !owner.m_7500_() && !MaidConfig.MAID_CHANGE_MODEL.get()) return;
        if (appearanceBusy(maid)) { owner.m_213846_(Component.m_237115_("maid.teldavo_cultivation.progression.busy")); return; }
        MaidCultivationState data = ensure(maid);
        // Requesting the current appearance is ignored and uses none of the allowance.
        if (data.appearance().equals(next.key())) return;
        // At most 3 changes are allowed; apply increments the counter.
        if (data.appearanceChanges() >= 3) { owner.m_213846_(Component.m_237115_("maid.teldavo_cultivation.appearance_limit")); return; }
        // Confirmation is needed only once the maid has cultivated, meaning a realm other than
        // MORTAL or progress above 0. A fresh mortal maid changes at once.
        if (data.data().getRealm() != Realm.MORTAL || data.data().getCultivationProgress() > 0L) {
            Pending old = pending.get(maid.m_20148_());
            // A repeat request for the same key while the earlier one is unexpired is dropped, so
            // the nonce already sent stays valid. A different key replaces the entry and voids the
            // old nonce.
            if (old != null && old.next.key().equals(next.key()) && old.expires > maid.m_9236_().m_46467_()) return;
            String nonce = UUID.randomUUID().toString();
            // The request expires 1200 ticks later; for example, time 5000 gives an expiry of
            // 6200.
            pending.put(maid.m_20148_(), new Pending(owner.m_20148_(), nonce, next, maid.m_9236_().m_46467_() + 1_200L));
            MaidCultivationAccess.hooks().appearanceConfirmation(owner, maid, nonce, next.key());
        } else apply(maid, data, next);
    }

    @Override public void confirmAppearance(LivingEntity e, ServerPlayer owner, String nonce, boolean accept) {
        if (!(e instanceof EntityMaid maid) || !validOwner(maid, owner)) { return; }
        Pending p = pending.get(maid.m_20148_());
        // A wrong owner or nonce leaves the pending entry in place for the real reply.
        if (p == null || !p.owner.equals(owner.m_20148_()) || !p.nonce.equals(nonce)) { return; }
        // The entry is removed before the accept check, so a decline or a late accept also
        // consumes it.
        pending.remove(maid.m_20148_());
        // The check is inclusive. The tick purge removes only entries with expires below the
        // current time, so an entry at its exact expiry time can still be accepted.
        if (accept && p.expires >= maid.m_9236_().m_46467_()) {
            if (appearanceBusy(maid)) { owner.m_213846_(Component.m_237115_("maid.teldavo_cultivation.progression.busy")); return; }
            // The limit is checked again because other changes may have been applied since the
            // request.
            MaidCultivationState data = ensure(maid); if (data.appearanceChanges() < 3) { apply(maid, data, p.next); }
        }
    }

    private void apply(EntityMaid maid, MaidCultivationState data, Appearance next) {
        // The earlier lineage is captured before the change so the resetAppearance hook can
        // compare.
        if (appearanceBusy(maid)) { return; }
        MaidCultivationState.Lineage before = data.lineage();
        APPLYING.set(true);
        try {
            // Switch the model category before setting the model itself.
            maid.setIsYsmModel(next.ysm);
            if (next.ysm) maid.setYsmModel(next.model, next.texture, next.name);
            else maid.setModelId(next.model);
        } finally { APPLYING.remove(); }
        // Key, counter and lineage are updated only after the entity's model has been set.
        data.appearance(next.key()); data.appearanceChanges(data.appearanceChanges() + 1);
        data.lineage(MaidModelRules.classify(next.key()));
        MaidCultivationAccess.hooks().resetAppearance(maid, data, before); sync(maid);
    }
    public static boolean applying() { return APPLYING.get(); }

    private static boolean appearanceBusy(EntityMaid maid) {
        // Any one of the three busy states blocks appearance changes.
        return MaidCultivationProgression.busy(maid) || MaidOrdinarySpellCaster.isBusy(maid) || MaidSpellService.isBusy(maid);
    }

    /**
     * Clearing pending on start and on stop means no nonce survives a restart.
     */
    @SubscribeEvent public void serverStarted(ServerStartedEvent e) { MaidModelRules.reload(); pending.clear(); }
    @SubscribeEvent public void serverStopped(ServerStoppedEvent e) { pending.clear(); }

    @SubscribeEvent
    public void livingTick(LivingEvent.LivingTickEvent event) {
        // Only server-side maids that pass m_6084_ are processed.
        if (!(event.getEntity() instanceof EntityMaid maid) || maid.m_9236_().f_46443_ || !maid.m_6084_()) return;
        MaidCultivationState data = ensure(maid);
        // The tick hook is told whether the maid's vehicle is a SeatEntity.
        MaidCultivationAccess.hooks().tick(maid, data, maid.m_20202_() instanceof SeatEntity);
        // The two checks are repeated after the hook, so flight and the soul-charm step run only
        // if they still pass.
        if (!maid.m_213877_() && maid.m_6084_()) MaidFlight.tick(maid, data);
        // Stats are updated before attributes are refreshed, and health is then set to m_21233_.
        // Removing the flag makes this happen once per release.
        if (!maid.m_213877_() && maid.m_6084_() && maid.getPersistentData().m_128471_(SOUL_CHARM_RELEASE)) {
            MaidCultivationStats.update(maid, data);
            InnateOriginHandler.refreshAttributes(maid);
            maid.m_21153_(maid.m_21233_());
            maid.getPersistentData().m_128473_(SOUL_CHARM_RELEASE);
            sync(maid);
        }
        // Reclaim cushions once a second unless the maid is meditating.
        if (maid.f_19797_ % 20 == 0 && MaidCommands.order(data) != MaidCommands.Order.MEDITATE)
            MaidCushionOwnership.reclaim(maid, data);
        // Periodic sync runs every 20 ticks.
        if (maid.f_19797_ % 20 == 0) MaidCultivationAccess.syncPeriodic(maid);
        // Every 200 ticks, entries for all maids are purged using this maid's level time.
        if (maid.f_19797_ % 200 == 0) pending.entrySet().removeIf(row -> row.getValue().expires < maid.m_9236_().m_46467_());
    }

    @SubscribeEvent
    public void toItem(MaidAndItemTransformEvent.ToItem event) {
        // Only conversions into a film item are rewritten.
        if (!(event.getItem().m_41720_() instanceof ItemFilm)) return;
        // Walks down to the state's saved compound inside MaidTaskDataMaps, keyed by the DATA key
        // string.
        CompoundTag maidData = event.getData().m_128469_("MaidTaskDataMaps");
        CompoundTag state = maidData.m_128469_(DATA.getKey().toString());
        CompoundTag inventory = state.m_128469_("ExtraEquipment");
        ListTag retained = new ListTag();
        // List type 10 selects compound entries.
        for (Tag raw : inventory.m_128437_("Items", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            int slot = tag.m_128451_("Slot");
            // Keep only the extra equipment slots that are retained on death.
            if (slot >= 0 && slot < 14 && MaidCultivationState.retainedOnDeath(slot))
                retained.add(tag.m_6426_());
        }
        // An empty list drops the whole ExtraEquipment entry instead of saving an empty one.
        if (retained.isEmpty()) state.m_128473_("ExtraEquipment");
        else { inventory.m_128365_("Items", retained); state.m_128365_("ExtraEquipment", inventory); }
        // Reset any running animation; it should not persist in the stored maid.
        state.m_128405_("Animation", 0); state.m_128473_("AnimationUntil");
        // Both levels are written back so the edits stick even if a lookup returned a new,
        // detached compound.
        maidData.m_128365_(DATA.getKey().toString(), state);
        event.getData().m_128365_("MaidTaskDataMaps", maidData);
    }

    @SubscribeEvent
    public void fromSoulCharm(MaidAndItemTransformEvent.ToMaid event) {
        // Only server-side releases from a smart slab are flagged.
        if (event.getMaid().m_9236_().f_46443_ || !(event.getItem().m_41720_() instanceof ItemSmartSlab))
            return;
        // Flag the released maid so its stats, attributes and health are refreshed on its next tick.
        CompoundTag forge = event.getData().m_128469_("ForgeData");
        forge.m_128379_(SOUL_CHARM_RELEASE, true);
        event.getData().m_128365_("ForgeData", forge);
    }

    @SubscribeEvent
    public void pickup(MaidPickupEvent.ItemResultPre event) {
        EntityMaid maid = event.getMaid(); ItemEntity item = event.getEntityItem();
        if (maid.m_9236_().f_46443_ || !item.m_6084_() || item.m_32063_()) return;
        // The item entity is serialized so its Owner UUID can be read.
        CompoundTag raw = new CompoundTag(); item.m_20240_(raw);
        // Only pick up drops owned by nobody, the maid's owner, or the maid itself.
        if (raw.m_128403_("Owner") && !raw.m_128342_("Owner").equals(maid.m_21805_())
                && !raw.m_128342_("Owner").equals(maid.m_20148_())) { event.setCanceled(true); return; }
        ItemStack original = item.m_32055_();
        // Items that canInsertItem rejects are left to the default pickup handling.
        if (!EntityMaid.canInsertItem(original)) return;
        ItemStack leftover = MaidStorageBags.collect(maid, original, event.isSimulate());
        // For example, 64 items with 10 left over gives accepted 54; when nothing fits, default
        // handling continues.
        int accepted = original.m_41613_() - leftover.m_41613_();
        if (accepted <= 0) return;

        event.setCanPickup(true);
        // A simulated pickup only reports that it can pick up, then cancels without changing
        // anything.
        if (event.isSimulate()) { event.setCanceled(true); return; }
        // The post event receives a copy holding only the accepted count.
        ItemStack result = original.m_41777_(); result.m_41764_(accepted);
        maid.m_7938_(item, accepted); maid.tryPlayMaidPickupSound();
        // When everything was taken, the entity is discarded and the event cancelled. Otherwise
        // the ground item keeps the leftover stack.
        if (leftover.m_41619_()) { item.m_146870_(); event.setCanceled(true); }
        else item.m_32045_(leftover);
        MinecraftForge.EVENT_BUS.post(new MaidPickupEvent.ItemResultPost(maid, result));
    }

    /**
     * LOWEST priority runs this after other tombstone handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void tombstone(MaidTombstoneEvent event) {
        MaidCultivationState data = find(event.getMaid());
        if (data == null) {
            return;
        }
        // Move extra equipment that is not retained on death into the tombstone.
        for (int i = 0; i < data.extraEquipment().getSlots(); i++) {
            if (MaidCultivationState.retainedOnDeath(i)) continue;
            // Each slot that is not retained is drained, and empty results are skipped.
            ItemStack stack = data.drainExtraEquipmentForDeath(i);
            if (!stack.m_41619_()) event.getTombstone().insertItem(stack);
        }
    }
}
