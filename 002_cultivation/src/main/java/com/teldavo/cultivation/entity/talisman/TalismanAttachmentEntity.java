/*
 * Represents a placed talisman paper that sits on one face of a block or follows a living entity,
 * holding its own copy of an encoded plan. Configuring it sets the anchor, writes the kind and
 * face into synced entity data, copies the plan and derives a display key from it. Only after that
 * does it configure the TalismanAttachmentRuntimeController, which holds the owner, trigger and
 * recovery logic. Most public queries and offer methods forward to that controller, which is
 * ticked only on the server. Saving, loading and spawn data go through
 * TalismanAttachmentPersistence, using package-level accessors for the stored fields.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanHasher;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanMechanismTriggerRuntime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Talisman paper attached to a block face or a living entity, carrying an encoded plan.
 */
public final class TalismanAttachmentEntity extends Entity implements IEntityAdditionalSpawnData {
    public static final int ORPHAN_GRACE_TICKS = 100;
    public static final int SCAN_INTERVAL_TICKS = 10;
    public static final double TRIGGER_RADIUS = 6.0;
    public static final double CONTACT_TRIGGER_RADIUS = 1.0;
    public static final double BLOCK_PAPER_HALF_EXTENT = 0.24;

    /**
     * Stored in synced data as its ordinal, so reordering these values changes how the synced
     * numbers map to kinds.
     */
    public enum AnchorKind {
        BLOCK,
        LIVING
    }

    /**
     * The entity's own copy of the plan: encodedPlan() hands out copies, while encodedPlanInternal
     * gives the package this live tag.
     */
    private CompoundTag encodedPlan = new CompoundTag();
    /**
     * A placeholder until refreshVisualPlanKey runs; after that it is either the SHA-256 hex of
     * the decoded plan or "invalid".
     */
    private String visualPlanKey = "{}";
    /**
     * Stored anchor fields; the public anchorKind() and anchorFace() read the synced copies
     * instead, which syncAnchorData keeps in step.
     */
    private AnchorKind anchorKind = AnchorKind.BLOCK;
    private BlockPos anchorBlockPos = BlockPos.f_121853_;
    private Direction anchorFace = Direction.UP;
    /**
     * Set only for LIVING anchors; configureBlock clears it.
     */
    @Nullable
    private UUID anchorLivingUuid;
    /**
     * One controller per entity, created in the constructor with this entity as its host.
     */
    private final TalismanAttachmentRuntimeController runtime;

    public TalismanAttachmentEntity(EntityType<? extends TalismanAttachmentEntity> type,
            Level level) {
        super(type, level);
        this.runtime = new TalismanAttachmentRuntimeController(this);
        this.f_19794_ = true;
    }

    public void configureBlock(@Nullable LivingEntity owner, CompoundTag encodedPlan,
            BlockPos pos, Direction face, TalismanExecutionGuard.Context context) {
        this.anchorKind = AnchorKind.BLOCK;
        // A null position or face falls back to a default so the anchor fields are never null.
        this.anchorBlockPos = pos == null ? BlockPos.f_121853_ : pos.m_7949_();
        this.anchorFace = face == null ? Direction.UP : face;
        this.anchorLivingUuid = null;
        syncAnchorData();
        // The runtime is configured after the anchor fields are set, and the mechanism check below
        // must come after this call because isMechanismTrigger asks the runtime.
        configureCommon(owner, encodedPlan, context);
        // The entity sits at the block centre; surfacePosition adds the face offset when the point
        // on the paper's surface is needed.
        Vec3 paper = Vec3.m_82512_(anchorBlockPos);
        m_6034_(paper.f_82479_, paper.f_82480_, paper.f_82481_);
        // When a power reading is present, it is passed to the runtime at configuration time
        // rather than waiting for a later change.
        if (m_9236_() instanceof ServerLevel server && isMechanismTrigger()) {
            TalismanMechanismTriggerRuntime.sampleLoadedPower(server, anchorBlockPos)
                    .ifPresent(this::observeMechanismPower);
        }
    }

    public void configureLiving(@Nullable LivingEntity owner, CompoundTag encodedPlan,
            LivingEntity anchor, TalismanExecutionGuard.Context context) {
        // A living anchor is required; a null one throws before any state changes.
        if (anchor == null) {
            throw new IllegalArgumentException("anchor");
        }
        this.anchorKind = AnchorKind.LIVING;
        // anchorBlockPos and anchorFace keep their earlier values; matchesLivingAnchor does not
        // read them.
        this.anchorLivingUuid = anchor.m_20148_();
        syncAnchorData();
        configureCommon(owner, encodedPlan, context);
        // Places the paper on its anchor right away, before any tick runs.
        followAnchor(anchor);
    }

    private void configureCommon(@Nullable LivingEntity owner, CompoundTag encodedPlan,
            TalismanExecutionGuard.Context context) {
        // Copied so later changes to the caller's tag do not reach this entity; a null plan
        // becomes an empty tag.
        this.encodedPlan = encodedPlan == null ? new CompoundTag() : encodedPlan.m_6426_();
        refreshVisualPlanKey();
        runtime.configure(owner, context);
    }

    @Override
    protected void m_8097_() {
        // These defaults match the field defaults, BLOCK and UP, until syncAnchorData overwrites
        // them.
        f_19804_.m_135372_(DATA_ANCHOR_KIND, AnchorKind.BLOCK.ordinal());
        f_19804_.m_135372_(DATA_ANCHOR_FACE, Direction.UP.m_122411_());
    }

    @Override
    public void m_8119_() {
        // No base entity tick: only the server runtime drives this entity.
        this.f_19803_ = false;
        // Client copies and non-server levels return here, so the runtime advances only on the
        // server.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        runtime.tickServer(server);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Only LIVING-anchored paper is marked for regular ticks; block-anchored paper gets none,
        // so its work arrives through runScheduledTriggerCheck and the offer methods.
        canUpdate(anchorKind() == AnchorKind.LIVING);
        if (m_9236_() instanceof ServerLevel server) {
            runtime.onAddedToServer(server);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        if (m_9236_() instanceof ServerLevel) {
            // The runtime is told about the removal before the base removal runs.
            runtime.onRemovedFromServer();
        }
        super.onRemovedFromWorld();
    }

    public void runScheduledTriggerCheck(long gameTime) {
        runtime.runScheduledTriggerCheck(gameTime);
    }

    void followAnchor(LivingEntity anchor) {
        // Sit at about half of the anchor's height.
        Vec3 followAnchor = anchor.m_20182_().m_82520_(0.0, anchor.m_20206_() * 0.52, 0.0);
        // For an anchor 1.8 tall, this puts the paper 0.936 above its feet.
        m_6034_(followAnchor.f_82479_, followAnchor.f_82480_, followAnchor.f_82481_);
    }

    @Nullable
    public LivingEntity resolveOwner(ServerLevel server) {
        return runtime.resolveOwner(server);
    }

    public CompoundTag encodedPlan() {
        // Returns a copy, so callers can change it without affecting the entity.
        return encodedPlan.m_6426_();
    }

    public String visualPlanKey() {
        return visualPlanKey;
    }

    public Vec3 surfacePosition() {
        // For block paper this is a point just outside the anchored face: for UP on block (10, 64,
        // 10), the centre (10.5, 64.5, 10.5) plus 0.501 upward gives (10.5, 65.001, 10.5).
        return anchorKind() == AnchorKind.BLOCK
                ? Vec3.m_82512_(anchorBlockPos)
                        .m_82549_(Vec3.m_82528_(anchorFace().m_122436_()).m_82490_(0.501D))
                : m_20182_();
    }

    /**
     * Origin of the activated effect: just off the paper surface for block
     * anchors, the entity position otherwise.
     */
    public Vec3 activationOrigin() {
        // Adds another 0.03 along the face normal, so the UP example becomes (10.5, 65.031, 10.5).
        return anchorKind() == AnchorKind.BLOCK
                ? surfacePosition().m_82549_(Vec3.m_82528_(anchorFace().m_122436_()).m_82490_(0.03D))
                : m_20182_();
    }

    public int cursor() {
        return runtime.cursor();
    }

    @Nullable
    public UUID ownerUuid() {
        return runtime.ownerUuid();
    }

    public long nextTriggerScanAt() {
        return runtime.nextTriggerScanAt();
    }

    public boolean maintenanceScanForScheduler() {
        return runtime.maintenanceScan();
    }

    public boolean schedulerWorkRequired() {
        return runtime.schedulerWorkRequired();
    }

    /**
     * Reports whether a trigger signal is pending; always false outside a
     * GameTest server.
     */
    public boolean hasPendingTriggerSignalForGameTest() {
        return ForgeGameTestHooks.isGametestServer() && runtime.hasPendingTriggerSignalForGameTest();
    }

    public BlockPos anchorBlockPos() {
        return anchorBlockPos;
    }

    public boolean isMechanismTrigger() {
        return runtime.isMechanismTrigger();
    }

    public boolean isBlockInteractionTrigger() {
        return runtime.isBlockInteractionTrigger();
    }

    public void observeMechanismPower(boolean powered) {
        runtime.observeMechanismPower(powered);
    }

    public TalismanExecutionGuard.Context executionContext() {
        return runtime.executionContext();
    }

    public boolean offerDivineSenseWave(UUID sourceId) {
        return runtime.offerDivineSenseWave(sourceId);
    }

    public boolean offerBlockInteraction(UUID playerId,
            TalismanExecutionGuard.Context context, long gameTime) {
        return runtime.offerBlockInteraction(playerId, context, gameTime);
    }

    public boolean offerTriggerEvent(
            TalismanTriggerType trigger,
            @Nullable UUID actorId, Vec3 origin,
            TalismanExecutionGuard.Context context, long gameTime) {
        return runtime.offerAttachmentEvent(trigger, actorId, origin, context, gameTime);
    }

    public boolean matchesLivingAnchor(UUID owner) {
        // Compares the stored kind field, not the synced kind, and never matches a null UUID.
        return owner != null && anchorKind == AnchorKind.LIVING
                && owner.equals(anchorLivingUuid);
    }

    public boolean matchesBlockAnchor(BlockPos pos, Direction face) {
        // Uses the synced kind and face but the stored position, and turns down papers that are
        // resolved or already removed, so a spent paper no longer claims its face.
        return pos != null && face != null && anchorKind() == AnchorKind.BLOCK
                && anchorBlockPos.equals(pos)
                && anchorFace() == face && !runtime.isResolved() && !m_213877_();
    }

    public ItemStack recoverySnapshot(UUID playerId) {
        return runtime.recoverySnapshot(playerId);
    }

    public boolean commitRecovery(UUID playerId, ItemStack expectedSnapshot) {
        return runtime.commitRecovery(playerId, expectedSnapshot);
    }

    public boolean destroyByPlayer() {
        return runtime.destroyByPlayer();
    }

    public AnchorKind anchorKind() {
        // Clamps the synced number into the enum's range, so an out-of-range value maps to the
        // nearest kind instead of throwing.
        int value = Mth.m_14045_(f_19804_.m_135370_(DATA_ANCHOR_KIND),
                0, AnchorKind.values().length - 1);
        return AnchorKind.values()[value];
    }

    public Direction anchorFace() {
        // The face index is clamped to 0 through 5 before the lookup, for the same reason.
        int value = Mth.m_14045_(f_19804_.m_135370_(DATA_ANCHOR_FACE), 0, 5);
        return Direction.m_122376_(value);
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Reading and writing both go through TalismanAttachmentPersistence, which also receives
        // the runtime so it can handle the runtime's state.
        TalismanAttachmentPersistence.readAdditional(this, runtime, tag);
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        TalismanAttachmentPersistence.writeAdditional(this, runtime, tag);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // Rendered only while the given distance value is below 1024.
        return distance < 1024.0D;
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet carries the writeSpawnData output to clients, where readSpawnData
        // applies it.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        TalismanAttachmentPersistence.writeSpawn(this, runtime, buffer);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        TalismanAttachmentPersistence.readSpawn(this, runtime, buffer);
    }

    CompoundTag encodedPlanInternal() {
        // Live tag, not a copy; changes made through it bypass refreshVisualPlanKey.
        return encodedPlan;
    }

    AnchorKind configuredAnchorKind() {
        return anchorKind;
    }

    Direction configuredAnchorFace() {
        return anchorFace;
    }

    @Nullable
    UUID anchorLivingUuidInternal() {
        return anchorLivingUuid;
    }

    /**
     * Restores the saved identity and resyncs it; only BLOCK anchors are moved to their block
     * centre here, while LIVING anchors keep their loaded position.
     */
    void restorePersistentIdentity(CompoundTag plan, AnchorKind kind, BlockPos pos,
            Direction face, @Nullable UUID livingUuid) {
        this.encodedPlan = plan;
        refreshVisualPlanKey();
        this.anchorKind = kind;
        this.anchorBlockPos = pos;
        this.anchorFace = face;
        this.anchorLivingUuid = livingUuid;
        syncAnchorData();
        if (anchorKind == AnchorKind.BLOCK) {
            Vec3 paper = Vec3.m_82512_(anchorBlockPos);
            m_6034_(paper.f_82479_, paper.f_82480_, paper.f_82481_);
        }
    }

    /**
     * Leaves the kind and face fields untouched and decides tick eligibility from the synced kind.
     */
    void restoreSpawnIdentity(CompoundTag plan, BlockPos pos, @Nullable UUID livingUuid) {
        this.encodedPlan = plan;
        refreshVisualPlanKey();
        this.anchorBlockPos = pos;
        this.anchorLivingUuid = livingUuid;
        canUpdate(anchorKind() == AnchorKind.LIVING);
    }

    private void syncAnchorData() {
        // Values are clamped before they are written, matching the clamping on read.
        f_19804_.m_135381_(DATA_ANCHOR_KIND, Mth.m_14045_(anchorKind.ordinal(), 0, AnchorKind.values().length - 1));
        f_19804_.m_135381_(DATA_ANCHOR_FACE, Mth.m_14045_(anchorFace.m_122411_(), 0, 5));
    }

    private void refreshVisualPlanKey() {
        TalismanPlanCodec.DecodeResult decoded = TalismanPlanCodec.decode(encodedPlan);
        // A plan that fails to decode gets the key "invalid", so every undecodable plan shares one
        // display key.
        this.visualPlanKey = decoded.plan().map(TalismanPlanHasher::sha256Hex).orElse("invalid");
    }

    /**
     * Both values are registered against this class; defineSynchedData gives them their starting
     * values.
     */
    private static final EntityDataAccessor<Integer> DATA_ANCHOR_KIND =
            SynchedEntityData.m_135353_(TalismanAttachmentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ANCHOR_FACE =
            SynchedEntityData.m_135353_(TalismanAttachmentEntity.class, EntityDataSerializers.f_135028_);
}
