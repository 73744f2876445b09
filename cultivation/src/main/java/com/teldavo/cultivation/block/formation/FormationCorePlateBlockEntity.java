package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.field.IQiFieldEffect;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.worldgen.RogueCaveDome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The formation core plate's block entity: the formation's Qi store, the flags linked to it (each
 * with its effect radius), the activation state and its owner, the custom name, the transport id
 * and the protection recovery timer.
 *
 * <p>While active, each linked flag spans a sphere of its effect radius around the flag; the plate
 * pays every second for the active flags ({@link FormationType#drainPerBlockPerHour} per block of
 * radius) and stops when its Qi runs out. An active plate is listed as a Qi field of its level, so
 * code that asks which fields cover a position finds it (LootrIntegration).
 */
public class FormationCorePlateBlockEntity extends BlockEntity implements IQiFieldEffect {
    /** Smallest and largest flag effect radius (the treasury screen sends 1..255). */
    public static final int MIN_FLAG_EFFECT_RADIUS = 1;
    public static final int MAX_FLAG_EFFECT_RADIUS = 255;
    /** Radius a flag gets when it is linked. */
    public static final int DEFAULT_FLAG_EFFECT_RADIUS = 16;
    /** Spirit vein cores within this many blocks feed the plate (the core's tooltip says 16). */
    public static final int SOURCE_RANGE = 16;
    /** Ticks a broken sect protection dome needs before it can be raised again (5 minutes). */
    public static final int PROTECTION_RECOVERY_TICKS = 6000;
    private static final String RECOVERY_ITEM_KEY = "ProtectionBrokenUntil1643";

    /** One sphere of an active formation: the flag position and its effect radius. */
    public record FormationSphere(BlockPos center, int radius) {
        public Vec3 centerVec() {
            return Vec3.m_82512_(center);
        }

        /** Whether the block's centre lies inside the sphere. */
        public boolean contains(BlockPos pos) {
            double dx = pos.m_123341_() - center.m_123341_();
            double dy = pos.m_123342_() - center.m_123342_();
            double dz = pos.m_123343_() - center.m_123343_();
            return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
        }

        /** Whether the point lies inside the sphere around the flag block's centre. */
        public boolean contains(double x, double y, double z) {
            double dx = x - (center.m_123341_() + 0.5D);
            double dy = y - (center.m_123342_() + 0.5D);
            double dz = z - (center.m_123343_() + 0.5D);
            return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
        }
    }

    /** A linked flag that stands in the level: where, which formation, its tier and radius. */
    public record FlagLinkView(BlockPos pos, FormationType type, ItemTier tier, int radius) {}

    public enum LinkFlagResult { SUCCESS, ALREADY_LINKED, TOO_MANY_FLAGS, NOT_A_FLAG, CONFLICT }

    public enum ActivationResultKind {
        SUCCESS, CONFLICT, PROTECTION_RECOVERING, NO_FLAGS, TOO_FEW_FLAGS, NO_QI, FORBIDDEN_DIMENSION
    }

    /**
     * How an activation attempt ended. formationType is the one formation the flags share, or null
     * when they name several; sourcesInRange counts spirit vein cores within {@link #SOURCE_RANGE}.
     */
    public record ActivationResult(ActivationResultKind kind, @Nullable FormationType formationType,
                                   int flagCount, int detected, int required, int sourcesInRange) {
        static ActivationResult fail(ActivationResultKind kind) {
            return new ActivationResult(kind, null, 0, 0, 0, 0);
        }
    }

    private long currentQi;
    private double drainCarry;
    private boolean activated;
    @Nullable private UUID activationOwner;
    private String customName = "";
    @Nullable private UUID transportId;
    /** Linked flag positions in link order, each with its effect radius. */
    private final Map<BlockPos, Integer> linkedFlags = new LinkedHashMap<>();
    /** When a broken protection has recovered, on the server's global game clock; 0 when it is not recovering. */
    private long protectionBrokenUntil;
    @Nullable private CompoundTag deactivation;
    private boolean naturalSite;
    private boolean generatedArray;
    private boolean generatedArrayPlayerEdited;
    private int tickCount;

    public FormationCorePlateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FORMATION_CORE_PLATE.get(), pos, state);
    }

    /** Flag-radius requests are clamped into 1..255 before they are applied. */
    public static int clampFlagEffectRadius(int radius) {
        return Math.max(MIN_FLAG_EFFECT_RADIUS, Math.min(MAX_FLAG_EFFECT_RADIUS, radius));
    }

    // ---- Qi --------------------------------------------------------------------------------

    /** The plate's Qi capacity, from the tier of its block (LOW's 10 000 when unknown). */
    public long getMaxQi() {
        Block block = m_58900_() == null ? null : m_58900_().m_60734_();
        return block instanceof FormationCorePlateBlock plate
                ? com.teldavo.cultivation.worldgen.NaturalStructureQi.capacity(this, plate.coreTier().maxQi()) : 10_000L;
    }

    public long getCurrentQi() {
        return currentQi;
    }

    /** Adds Qi up to capacity; returns the amount taken. */
    public long addQi(long amount) {
        long taken = Math.max(0L, Math.min(amount, getMaxQi() - currentQi));
        if (taken > 0L) {
            currentQi += taken;
            m_6596_();
        }
        return taken;
    }

    /** Takes up to {@code amount} Qi; returns the amount paid. */
    public long consumeQi(long amount) {
        long paid = Math.max(0L, Math.min(amount, currentQi));
        if (paid > 0L) {
            currentQi -= paid;
            m_6596_();
        }
        return paid;
    }

    // ---- name, identity ----------------------------------------------------------------------

    public String getCustomName() {
        return customName;
    }

    /** Names longer than 32 characters are cut (the menu packet writes at most 32). */
    public void setCustomName(String name) {
        String next = name == null ? "" : name.length() > 32 ? name.substring(0, 32) : name;
        if (!next.equals(customName)) {
            customName = next;
            m_6596_();
        }
    }

    /** This plate's id in the transport network, made on first request. */
    public UUID transportId() {
        if (transportId == null) {
            transportId = UUID.randomUUID();
            m_6596_();
        }
        return transportId;
    }

    @Nullable
    public UUID activationOwner() {
        return activationOwner;
    }

    // ---- flags -------------------------------------------------------------------------------

    /** Links a flag standing at {@code pos}; the plate's tier limits how many it holds. */
    public LinkFlagResult linkFlag(BlockPos pos, FormationFlagBlock flag) {
        if (pos == null || flag == null) return LinkFlagResult.NOT_A_FLAG;
        BlockPos key = pos.m_7949_();
        if (linkedFlags.containsKey(key)) return LinkFlagResult.ALREADY_LINKED;
        if (linkedFlags.size() >= maxLinkedFlags()) return LinkFlagResult.TOO_MANY_FLAGS;
        for (FlagLinkView view : getConnectedFlagViews()) {
            if (flag.formationType().conflictsWith(view.type())) return LinkFlagResult.CONFLICT;
        }
        linkedFlags.put(key, DEFAULT_FLAG_EFFECT_RADIUS);
        generatedArrayPlayerEdited |= generatedArray;
        m_6596_();
        refreshIndexes();
        return LinkFlagResult.SUCCESS;
    }

    /** Unlinks a flag; true when it was linked. */
    public boolean unlinkFlag(BlockPos pos) {
        if (pos == null || linkedFlags.remove(pos.m_7949_()) == null) return false;
        generatedArrayPlayerEdited |= generatedArray;
        m_6596_();
        refreshIndexes();
        return true;
    }

    /** Flags linked per plate tier: LOW 1, MID 5, HIGH 10, SUPREME 30, IMMORTAL 50. */
    public int maxLinkedFlags() {
        Block block = m_58900_() == null ? null : m_58900_().m_60734_();
        if (!(block instanceof FormationCorePlateBlock plate)) return 50;
        return switch (plate.coreTier()) {
            case LOW -> 1;
            case MID -> 5;
            case HIGH -> 10;
            case SUPREME -> 30;
            case IMMORTAL -> 50;
        };
    }

    /** Sets a linked flag's effect radius; false when the flag is not linked or the radius is out of range. */
    public boolean setFlagEffectRadius(BlockPos pos, int radius) {
        if (pos == null || radius < MIN_FLAG_EFFECT_RADIUS || radius > MAX_FLAG_EFFECT_RADIUS) return false;
        BlockPos key = pos.m_7949_();
        if (!linkedFlags.containsKey(key)) return false;
        if (linkedFlags.put(key, radius) != radius) {
            generatedArrayPlayerEdited |= generatedArray;
            m_6596_();
            refreshIndexes();
        }
        return true;
    }

    /** A linked flag's effect radius, or 0 when the flag is not linked. */
    public int getFlagEffectRadius(BlockPos pos) {
        Integer radius = pos == null ? null : linkedFlags.get(pos.m_7949_());
        return radius == null ? 0 : radius;
    }

    public boolean hasStoredLinkedFlags() {
        return !linkedFlags.isEmpty();
    }

    /** The linked flag positions, whether or not their chunks are loaded (remote storage loads them). */
    public List<BlockPos> storedFlagPositionsForRemoteStorage() {
        return List.copyOf(linkedFlags.keySet());
    }

    /** The linked flags that still stand in the level (a flag block at the linked position). */
    public List<FlagLinkView> getConnectedFlagViews() {
        List<FlagLinkView> views = ownFlagViews();
        // A floor of a lift column without a spatial formation of its own shares the lift flag of
        // the nearest plate in its column that has one standing; borrowed flags are never lent on.
        net.minecraft.world.level.chunk.LevelChunk chunk = f_58857_ == null ? null
                : f_58857_.m_7726_().m_7131_(m_58899_().m_123341_() >> 4, m_58899_().m_123343_() >> 4);
        if (chunk != null && views.stream().noneMatch(v -> v.type() == FormationType.LIFT || FormationType.LIFT.conflictsWith(v.type()))) {
            FlagLinkView borrowed = null;
            int distance = Integer.MAX_VALUE;
            for (BlockEntity other : chunk.m_62954_().values()) {
                if (!(other instanceof FormationCorePlateBlockEntity plate) || other == this || other.m_58901_()
                        || plate.m_58899_().m_123341_() != m_58899_().m_123341_() || plate.m_58899_().m_123343_() != m_58899_().m_123343_()) continue;
                int dy = Math.abs(plate.m_58899_().m_123342_() - m_58899_().m_123342_());
                for (FlagLinkView view : plate.ownFlagViews()) {
                    if (view.type() == FormationType.LIFT && dy < distance) {
                        borrowed = view;
                        distance = dy;
                    }
                }
            }
            if (borrowed != null) views.add(borrowed);
        }
        return views;
    }

    /** The kinds of the linked flags as last saved: a plate not (yet) in a level knows its flags by them. */
    private final Map<BlockPos, FlagLinkView> savedFlagKinds = new LinkedHashMap<>();

    /** A formation saved in the single-formation fields (activeFormation, activeFlagTier, activeRadius), run at the plate without a flag. */
    @Nullable private FlagLinkView singleFormation;

    private List<FlagLinkView> ownFlagViews() {
        List<FlagLinkView> views = new ArrayList<>();
        if (singleFormation != null) views.add(singleFormation);
        for (Map.Entry<BlockPos, Integer> e : linkedFlags.entrySet()) {
            FormationFlagBlock flag = flagAt(e.getKey());
            FlagLinkView saved = f_58857_ == null ? savedFlagKinds.get(e.getKey()) : null;
            if (flag != null) views.add(new FlagLinkView(e.getKey(), flag.formationType(), flag.flagTier(), e.getValue()));
            else if (saved != null) views.add(new FlagLinkView(e.getKey(), saved.type(), saved.tier(), e.getValue()));
        }
        return views;
    }

    @Nullable
    private FormationFlagBlock flagAt(BlockPos pos) {
        if (f_58857_ == null) return null;
        BlockState state = f_58857_.m_8055_(pos);
        return state != null && state.m_60734_() instanceof FormationFlagBlock flag ? flag : null;
    }

    /** Whether some connected flag runs this formation, active or not. */
    public boolean hasConfiguredFormation(FormationType type) {
        for (FlagLinkView view : getConnectedFlagViews()) {
            if (view.type() == type) return true;
        }
        return false;
    }

    /** Whether the plate is active and runs this formation. */
    public boolean hasActiveFormation(FormationType type) {
        return activated && hasConfiguredFormation(type);
    }

    /** The highest tier among the connected flags of this formation; LOW when there is none. */
    public ItemTier getActiveFlagTier(FormationType type) {
        ItemTier best = null;
        for (FlagLinkView view : getConnectedFlagViews()) {
            if (view.type() == type && (best == null || view.tier().ordinal() > best.ordinal())) best = view.tier();
        }
        return best == null ? ItemTier.LOW : best;
    }

    /** The spheres of this formation while the plate is active; empty otherwise. */
    public List<FormationSphere> getActiveSpheres(FormationType type) {
        if (!activated) return List.of();
        List<FormationSphere> spheres = new ArrayList<>();
        for (FlagLinkView view : getConnectedFlagViews()) {
            if (view.type() == type) spheres.add(new FormationSphere(m_58899_(), view.radius()));
        }
        return spheres;
    }

    public List<FormationSphere> getSectProtectionSpheres() {
        return getActiveSpheres(FormationType.SECT_PROTECTION);
    }

    /** Whether an active sphere of this formation holds the position. */
    public boolean containsActiveFormation(FormationType type, BlockPos pos) {
        for (FormationSphere sphere : getActiveSpheres(type)) {
            if (sphere.contains(pos)) return true;
        }
        return false;
    }

    /** Whether an active sphere of this formation holds the exact point. */
    public boolean containsActiveFormation(FormationType type, double x, double y, double z) {
        for (FormationSphere sphere : getActiveSpheres(type)) {
            if (sphere.contains(x, y, z)) return true;
        }
        return false;
    }

    /** Whether the packed position lies on the shell (within one block of the surface) of this plate's dome. */
    public boolean isProtectedShellBlock(long packedPos) {
        BlockPos pos = BlockPos.m_122022_(packedPos);
        for (FormationSphere sphere : getSectProtectionSpheres()) {
            double dx = pos.m_123341_() - sphere.center().m_123341_();
            double dy = pos.m_123342_() - sphere.center().m_123342_();
            double dz = pos.m_123343_() - sphere.center().m_123343_();
            if (Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - sphere.radius()) <= 1.0D) return true;
        }
        return false;
    }

    /** IQiFieldEffect: an active plate covers the positions inside its active spheres. */
    @Override
    public boolean covers(BlockPos pos) {
        if (!activated || pos == null) return false;
        for (FlagLinkView view : getConnectedFlagViews()) {
            if (new FormationSphere(m_58899_(), view.radius()).contains(pos)) return true;
        }
        return false;
    }

    // ---- activation --------------------------------------------------------------------------

    public boolean isActivated() {
        return activated;
    }

    public boolean isActive() {
        return activated;
    }

    public ActivationResult tryActivate() {
        return tryActivate(null);
    }

    /**
     * Raises the formation: refused while the protection recovers, without connected flags, with
     * flags whose formations exclude each other, or without Qi. On success the plate is active,
     * owned by the player (if any) and any earlier stop record is cleared.
     */
    public ActivationResult tryActivate(@Nullable ServerPlayer player) {
        if (activated) {
            List<FlagLinkView> flags = getConnectedFlagViews();
            return new ActivationResult(ActivationResultKind.SUCCESS, sharedType(flags), flags.size(),
                    flags.size(), 1, sourcesInRange());
        }
        if (getProtectionRecoveryTicks() > 0) return ActivationResult.fail(ActivationResultKind.PROTECTION_RECOVERING);
        List<FlagLinkView> flags = getConnectedFlagViews();
        if (flags.isEmpty()) return ActivationResult.fail(ActivationResultKind.NO_FLAGS);
        Set<FormationType> types = EnumSet.noneOf(FormationType.class);
        for (FlagLinkView view : flags) types.add(view.type());
        for (FormationType a : types) {
            for (FormationType b : types) {
                if (a.conflictsWith(b)) return ActivationResult.fail(ActivationResultKind.CONFLICT);
            }
        }
        if (currentQi <= 0L) return ActivationResult.fail(ActivationResultKind.NO_QI);
        activated = true;
        activationOwner = player == null ? activationOwner : player.m_20148_();
        deactivation = null;
        drainCarry = 0.0D;
        m_6596_();
        refreshIndexes();
        // A dome up to the sync limit gets its shell at once; bigger ones go the staged path (DomeShellScheduler).
        List<FormationSphere> shell = getSectProtectionSpheres();
        if (shell.stream().mapToLong(s -> RogueCaveDome.estimateSphereVolume(s.radius())).sum() <= SHELL_PLACEMENT_SYNC_VOLUME_LIMIT) {
            startShellPlacement(shell);
            advanceShellPlacementJobs();
        }
        return new ActivationResult(ActivationResultKind.SUCCESS, sharedType(flags), flags.size(), flags.size(), 1,
                sourcesInRange());
    }

    @Nullable
    private static FormationType sharedType(List<FlagLinkView> flags) {
        FormationType shared = null;
        for (FlagLinkView view : flags) {
            if (shared == null) shared = view.type();
            else if (shared != view.type()) return null;
        }
        return shared;
    }

    /** Spirit vein cores loaded within {@link #SOURCE_RANGE} blocks of the plate. */
    private int sourcesInRange() {
        if (!(f_58857_ instanceof ServerLevel server)) return 0;
        int count = 0;
        double range = (double) SOURCE_RANGE * SOURCE_RANGE;
        for (SpiritVeinCoreBlockEntity core : SpiritVeinCoreBlockEntity.loaded(server)) {
            if (core.m_58899_().m_123331_(m_58899_()) <= range) count++;
        }
        return count;
    }

    /** Stops the formation (the stop record, if any, stays) and takes down the shell it placed. */
    public void deactivate() {
        if (!activated) return;
        activated = false;
        m_6596_();
        refreshIndexes();
        removePlacedShell();
    }

    /** Records who stopped the plate by hand and whether that stop was authorised. */
    public void markManualDeactivation(boolean authorized, UUID by) {
        CompoundTag stop = new CompoundTag();
        stop.m_128379_("Authorized", authorized);
        if (by != null) stop.m_128362_("By", by);
        if (f_58857_ != null) stop.m_128356_("Time", f_58857_.m_46467_());
        deactivation = stop;
        m_6596_();
    }

    /** The manual stop record, or null when the plate was not stopped by hand since it last started. */
    @Nullable
    public CompoundTag deactivation() {
        return deactivation;
    }

    public int getProtectionRecoveryTicks() {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, protectionBrokenUntil - globalGameTime()));
    }

    /** The server's global game clock (the overworld's), on which the recovery deadline stands. */
    private long globalGameTime() {
        return f_58857_ instanceof ServerLevel server ? server.m_7654_().m_129783_().m_46467_()
                : f_58857_ == null ? 0L : f_58857_.m_46467_();
    }

    /** The sect protection dome broke: the plate stops and recovers before it can start again. */
    public void startProtectionRecovery() {
        protectionBrokenUntil = globalGameTime() + PROTECTION_RECOVERY_TICKS;
        deactivate();
        m_6596_();
    }

    /** Whether the dome shell of an active protection is still being placed. */
    public boolean hasPendingShellPlacement() {
        if (!shellJobs.isEmpty() || !parkedShellJobs.isEmpty()) return true;
        return activated && hasConfiguredFormation(FormationType.SECT_PROTECTION)
                && f_58857_ instanceof ServerLevel server && DomeShellScheduler.hasPending(server);
    }

    // ---- generated arrays --------------------------------------------------------------------

    public boolean configureGeneratedSectArray(String name, List<BlockPos> flags, int radius) {
        Map<BlockPos, Integer> radii = new LinkedHashMap<>();
        for (BlockPos pos : flags) radii.put(pos, radius);
        return configureGeneratedSectArray(name, radii, radius);
    }

    /**
     * Sets up a generated sect's array: every planned position must hold a flag block; the plate
     * is named, links exactly these flags with their radii (0 or less takes {@code radius}), is
     * filled with Qi and started. False, with nothing changed, when a flag is missing.
     */
    public boolean configureGeneratedSectArray(String name, Map<BlockPos, Integer> flags, int radius) {
        if (f_58857_ == null || flags == null || flags.isEmpty()) return false;
        // A broken protection neither refills nor starts again before its recovery has run.
        if (getProtectionRecoveryTicks() > 0) return false;
        for (BlockPos pos : flags.keySet()) {
            if (flagAt(pos) == null) return false;
        }
        boolean wasActive = activated;
        if (wasActive) deactivate();
        linkedFlags.clear();
        for (Map.Entry<BlockPos, Integer> e : flags.entrySet()) {
            int r = e.getValue() == null || e.getValue() <= 0 ? radius : e.getValue();
            linkedFlags.put(e.getKey().m_7949_(), clampFlagEffectRadius(r));
        }
        if (name != null && !name.isEmpty()) setCustomName(name);
        generatedArray = true;
        generatedArrayPlayerEdited = false;
        currentQi = Math.max(currentQi, getMaxQi());
        m_6596_();
        return tryActivate().kind() == ActivationResultKind.SUCCESS;
    }

    /** Whether a player changed the links or radii of a generated array. */
    public boolean isGeneratedArrayPlayerEdited() {
        return generatedArrayPlayerEdited;
    }

    /** Gives the listed linked flags new radii; false when one of them is not linked. */
    public boolean resizeGeneratedArray(Map<BlockPos, Integer> radii) {
        for (BlockPos pos : radii.keySet()) {
            if (!linkedFlags.containsKey(pos.m_7949_())) return false;
        }
        for (Map.Entry<BlockPos, Integer> e : radii.entrySet()) {
            linkedFlags.put(e.getKey().m_7949_(), clampFlagEffectRadius(e.getValue()));
        }
        m_6596_();
        refreshIndexes();
        return true;
    }

    /** A plate placed by a player is never a natural (generated) site. */
    public void clearNaturalSite() {
        naturalSite = false;
        generatedArray = false;
        m_6596_();
    }

    public boolean isNaturalSite() {
        return naturalSite;
    }

    // ---- item round trip ---------------------------------------------------------------------

    /** Writes the protection recovery deadline into a dropped plate item, so it cannot be reset by mining. */
    public void writeProtectionRecoveryToItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        if (getProtectionRecoveryTicks() > 0) stack.m_41784_().m_128356_(RECOVERY_ITEM_KEY, protectionBrokenUntil);
    }

    /** Reads the deadline back when the item is placed. */
    public void restoreProtectionRecoveryFromItem(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        if (tag != null && tag.m_128441_(RECOVERY_ITEM_KEY)) {
            protectionBrokenUntil = Math.max(0L, tag.m_128454_(RECOVERY_ITEM_KEY));
            m_6596_();
        }
    }

    /** Qi per second the active formation costs (what serverTick pays each second); 0 while idle. */
    public double getDrainPerSec() {
        if (!activated) return 0.0D;
        double perSecond = 0.0D;
        for (FlagLinkView view : getConnectedFlagViews()) {
            perSecond += view.type().drainPerBlockPerHour(view.tier()) * view.radius() / 3600.0D;
        }
        return perSecond;
    }

    /** Game time at which a broken protection has recovered; 0 when it is not recovering. */
    public long protectionBrokenUntil() {
        return getProtectionRecoveryTicks() > 0 ? protectionBrokenUntil : 0L;
    }

    /** Whether the packed position is a barrier block of this plate's own active dome shell. */
    public boolean isOwnedBarrier(long packedPos) {
        return activated && isProtectedShellBlock(packedPos);
    }

    /**
     * Whether the packed position is a shell cell of this plate's dome that keeps its own block
     * (water, crops and other non-solid cells are preserved, not replaced by barrier blocks);
     * collision with it is enforced by the event layer instead.
     */
    public boolean isPassThroughProtectedShellBlock(long packedPos) {
        if (!activated || f_58857_ == null || !isProtectedShellBlock(packedPos)) return false;
        BlockState state = f_58857_.m_8055_(BlockPos.m_122022_(packedPos));
        return state != null && !state.m_60795_() && !state.m_280296_();
    }

    /** Whether any cell of this plate's dome shell is a preserved pass-through cell. */
    public boolean hasPassThroughProtectedShellBlocks() {
        if (!activated || f_58857_ == null) return false;
        for (FormationSphere sphere : getSectProtectionSpheres()) {
            int r = sphere.radius() + 1;
            BlockPos c = sphere.center();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (Math.abs(d - sphere.radius()) > 1.0D) continue;
                        if (isPassThroughProtectedShellBlock(c.m_7918_(dx, dy, dz).m_121878_())) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether the entity's box overlaps a preserved pass-through cell of this plate's shell. */
    public boolean touchesPassThroughProtectedShellBlock(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return false;
        net.minecraft.world.phys.AABB box = entity.m_20191_();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    if (isPassThroughProtectedShellBlock(BlockPos.m_121882_(x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Largest dome volume (blocks, as RogueCaveDome estimates a sphere) whose shell is placed at
     * once on activation; bigger domes go the staged path. Lies between the volumes of radius 32
     * and radius 34.
     */
    public static final long SHELL_PLACEMENT_SYNC_VOLUME_LIMIT = 150_000L;

    public static long shellPlacementSyncVolumeLimit() {
        return SHELL_PLACEMENT_SYNC_VOLUME_LIMIT;
    }

    /** How many formation flags this plate has on record (linked or generated). */
    public int scanFlagsCount() {
        return linkedFlags.size();
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** Server tick: recovery countdown, one Qi payment per second, and the rogue-cave hook while inactive. */
    public void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        if (protectionBrokenUntil != 0L && (getProtectionRecoveryTicks() <= 0 || getProtectionRecoveryTicks() % 20 == 0)) {
            if (getProtectionRecoveryTicks() <= 0) protectionBrokenUntil = 0L;
            m_6596_();
        }
        if (!activated) {
            // A generated sect's plate without links configures itself from the sect's saved data.
            if (linkedFlags.isEmpty() && com.teldavo.cultivation.cultivation.sect.SectSavedData.get(server)
                    .configureGeneratedArrayCoreIfReady(server, this)) {
                return;
            }
            RogueCaveDome.handleInactivePlateTick(server, this);
            return;
        }
        if (reindexAfterRemoval) {
            reindexAfterRemoval = false;
            refreshIndexes();
        }
        ++tickCount;
        if (tickCount % MAZE_INTERVAL_TICKS == 0) {
            applyFlightBan(server);
            applyMaze(server);
        }
        if (tickCount % 20 == 0) {
            double perSecond = 0.0D;
            for (FlagLinkView view : getConnectedFlagViews()) {
                perSecond += view.type().drainPerBlockPerHour(view.tier()) * view.radius() / 3600.0D;
            }
            drainCarry += perSecond;
        }
        long due = (long) drainCarry;
        if (due > 0L) {
            drainCarry -= due;
            // Running dry retires the formation; no attack broke it, so no recovery starts.
            if (consumeQi(due) < due || getCurrentQi() <= 0L) {
                deactivate();
            }
        }
        // Once a second by the level's clock (the cadence the farm game tests wait on) the growth and
        // harvest formations work their spheres.
        if (server.m_46467_() % 20 == 0) {
            if (hasActiveFormation(FormationType.WITHER_GROWTH)) runGrowthAndHarvest(server, getActiveSpheres(FormationType.WITHER_GROWTH), getActiveFlagTier(FormationType.WITHER_GROWTH), true, false);
            if (hasActiveFormation(FormationType.FARM_HARVEST)) runGrowthAndHarvest(server, getActiveSpheres(FormationType.FARM_HARVEST), getActiveFlagTier(FormationType.FARM_HARVEST), false, true);
        }
        if (tickCount % 20 != 0) return;
        // Once a second the Crafting formation compresses the items lying in its spheres.
        if (activated) applyCraftingCompression(server);
        // and a teleport or lift formation keeps its portal standing on the plate.
        if (activated) com.teldavo.cultivation.transport.TransportPortalBlock.maintain(this);
    }

    /** The block was removed: the formation ends, leaves the indexes and takes down the shell it placed. */
    public void onBlockRemoved() {
        activated = false;
        refreshIndexes();
        removePlacedShell();
    }

    /** The plate was removed while active: its dome left the index, and its next tick (once back) registers it again. */
    private boolean reindexAfterRemoval;

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel server) QiFieldRegistry.of(server).unregister(this);
        SectProtectionDomeHandler.unregisterDome(this);
        reindexAfterRemoval = activated;
    }

    /** Keeps the level's dome, maze and Qi-field indexes in step with this plate. */
    private void refreshIndexes() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        if (activated) QiFieldRegistry.of(server).register(this);
        else QiFieldRegistry.of(server).unregister(this);
        if (activated && hasConfiguredFormation(FormationType.SECT_PROTECTION)) {
            SectProtectionDomeHandler.registerDome(this);
        } else {
            SectProtectionDomeHandler.unregisterDome(this);
        }
        MazeWardIndex.get(server).register(server, this);
    }

    @Override
    public void m_142339_(Level level) {
        super.m_142339_(level);
        if (activated && level instanceof ServerLevel server) QiFieldRegistry.of(server).register(this);
    }

    // ---- NBT ---------------------------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_("currentQi", currentQi);
        tag.m_128379_("activated", activated);
        if (singleFormation != null) {
            tag.m_128359_("activeFormation", singleFormation.type().id());
            tag.m_128359_("activeFlagTier", singleFormation.tier().id());
            tag.m_128405_("activeRadius", singleFormation.radius());
        }
        if (activationOwner != null) tag.m_128362_("Owner", activationOwner);
        tag.m_128359_("customName", customName);
        if (transportId != null) tag.m_128362_("TransportId", transportId);
        ListTag flags = new ListTag();
        for (Map.Entry<BlockPos, Integer> e : linkedFlags.entrySet()) {
            CompoundTag flag = new CompoundTag();
            flag.m_128356_("Pos", e.getKey().m_121878_());
            flag.m_128405_("Radius", e.getValue());
            FlagLinkView kind = ownFlagViews().stream().filter(v -> v.pos().equals(e.getKey())).findFirst().orElse(null);
            if (kind != null) {
                flag.m_128359_("Type", kind.type().name());
                flag.m_128359_("Tier", kind.tier().name());
            }
            flags.add(flag);
        }
        tag.m_128365_("Flags", flags);
        tag.m_128356_("ProtectionBrokenUntil1643", protectionBrokenUntil);
        tag.m_128347_("drainAccumulator", drainCarry);
        if (deactivation != null) tag.m_128365_("Deactivation274", deactivation.m_6426_());
        tag.m_128379_("NaturalSite", naturalSite);
        tag.m_128379_("GeneratedArray", generatedArray);
        tag.m_128379_("GeneratedArrayPlayerEdited", generatedArrayPlayerEdited);
        if (!placedShell.isEmpty()) tag.m_128388_("placedBarriers", placedShell.stream().mapToLong(Long::longValue).toArray());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        currentQi = Math.max(0L, tag.m_128454_("currentQi"));
        activated = tag.m_128471_("activated");
        singleFormation = null;
        try {
            if (tag.m_128441_("activeFormation")) singleFormation = new FlagLinkView(m_58899_(),
                    FormationType.valueOf(tag.m_128461_("activeFormation").toUpperCase(java.util.Locale.ROOT)),
                    ItemTier.valueOf(tag.m_128461_("activeFlagTier").toUpperCase(java.util.Locale.ROOT)),
                    clampFlagEffectRadius(tag.m_128451_("activeRadius")));
        } catch (IllegalArgumentException unknown) {
            // A formation or tier this build does not know leaves the plate without one.
        }
        activationOwner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        customName = tag.m_128461_("customName");
        transportId = tag.m_128403_("TransportId") ? tag.m_128342_("TransportId") : null;
        linkedFlags.clear();
        savedFlagKinds.clear();
        ListTag flags = tag.m_128437_("Flags", Tag.TAG_COMPOUND);
        for (int i = 0; i < flags.size(); i++) {
            CompoundTag flag = flags.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(flag.m_128454_("Pos"));
            linkedFlags.put(pos, clampFlagEffectRadius(flag.m_128451_("Radius")));
            try {
                if (flag.m_128441_("Type")) savedFlagKinds.put(pos, new FlagLinkView(pos,
                        FormationType.valueOf(flag.m_128461_("Type")), ItemTier.valueOf(flag.m_128461_("Tier")), 0));
            } catch (IllegalArgumentException unknown) {
                // A kind this build does not know is read from the level once the plate is there.
            }
        }
        protectionBrokenUntil = Math.max(0L, tag.m_128454_("ProtectionBrokenUntil1643"));
        // A plate whose broken protection is still recovering cannot come back active.
        if (getProtectionRecoveryTicks() > 0) activated = false;
        drainCarry = Math.max(0.0D, tag.m_128459_("drainAccumulator"));
        deactivation = tag.m_128425_("Deactivation274", Tag.TAG_COMPOUND) ? tag.m_128469_("Deactivation274").m_6426_() : null;
        naturalSite = tag.m_128471_("NaturalSite");
        generatedArray = tag.m_128471_("GeneratedArray");
        generatedArrayPlayerEdited = tag.m_128471_("GeneratedArrayPlayerEdited");
        placedShell.clear();
        for (long packed : tag.m_128467_("placedBarriers")) placedShell.add(packed);
        if (tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) {
            CompoundTag forge = tag.m_128469_("ForgeData");
            CompoundTag data = getPersistentData();
            for (String key : List.copyOf(data.m_128431_())) data.m_128473_(key);
            data.m_128391_(forge);
        }
    }

    /** Formations whose flags are connected now (for menus and status lines). */
    public Collection<FormationType> configuredFormations() {
        Set<FormationType> types = EnumSet.noneOf(FormationType.class);
        for (FlagLinkView view : getConnectedFlagViews()) types.add(view.type());
        return types;
    }

    // ---- staged shell placement --------------------------------------------------------------

    /** Shell cells still to place, one unit per chunk (by packed chunk position). */
    private final Map<Long, List<BlockPos>> shellJobs = new LinkedHashMap<>();
    /** Units waiting for a chunk their write neighbourhood touches to be loaded. */
    private final Map<Long, List<BlockPos>> parkedShellJobs = new LinkedHashMap<>();

    /**
     * Queues the barrier shells of the spheres: the cells one block thick at each sphere's
     * radius, grouped into one unit per chunk. A unit is placed whole, and only once every chunk
     * its cells and their neighbours touch is loaded.
     */
    void startShellPlacement(List<FormationSphere> spheres) {
        for (FormationSphere sphere : spheres) {
            BlockPos c = sphere.center();
            int r = sphere.radius();
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                // The band between r - 1 and r, as DomeShellScheduler fills it and ActiveDomeIndex reads it.
                int d2 = dx * dx + dy * dy + dz * dz;
                if (d2 > r * r || d2 <= (r - 1) * (r - 1)) continue;
                BlockPos cell = c.m_7918_(dx, dy, dz);
                shellJobs.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(cell.m_123341_() >> 4, cell.m_123343_() >> 4),
                        k -> new ArrayList<>()).add(cell);
            }
        }
    }

    /** Game tests: queues the shells of the spheres. */
    public void startShellPlacementForGameTest(List<FormationSphere> spheres) {
        startShellPlacement(spheres);
    }

    /** Places every queued unit whose neighbourhood is loaded; the others are parked (nothing is loaded). */
    void advanceShellPlacementJobs() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        BlockState barrier = com.teldavo.cultivation.registry.ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_();
        java.util.Iterator<Map.Entry<Long, List<BlockPos>>> it = shellJobs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<BlockPos>> unit = it.next();
            it.remove();
            if (!unitNeighbourhoodResident(server, unit.getValue())) {
                parkedShellJobs.put(unit.getKey(), unit.getValue());
                continue;
            }
            for (BlockPos cell : unit.getValue()) {
                if (server.m_8055_(cell).m_60795_() && server.m_7731_(cell, barrier, 2 | 16)) placedShell.add(cell.m_121878_());
            }
        }
        if (!parkedShellJobs.isEmpty()) PARKED_PLATES.add(this);
    }

    /** Barrier cells this plate placed itself (packed positions), saved as "placedBarriers". */
    private final Set<Long> placedShell = new java.util.LinkedHashSet<>();

    /**
     * Drops the queued and parked shell units and turns every barrier this plate placed back into
     * air at once, except a cell that another active dome's shell still holds. A cell whose chunk
     * is not loaded is left to the dome rescan of that chunk when it loads (DomeShellScheduler).
     */
    private void removePlacedShell() {
        shellJobs.clear();
        parkedShellJobs.clear();
        PARKED_PLATES.remove(this);
        if (placedShell.isEmpty() || !(f_58857_ instanceof ServerLevel server)) return;
        Block barrier = com.teldavo.cultivation.registry.ModBlocks.SECT_PROTECTION_BARRIER.get();
        ActiveDomeIndex index = ActiveDomeIndex.get(server);
        for (long packed : placedShell) {
            BlockPos cell = BlockPos.m_122022_(packed);
            if (!com.teldavo.cultivation.util.ChunkResidency.isResident(server, cell)) continue;
            if (server.m_8055_(cell).m_60713_(barrier) && index.onSurface(cell, 1) == null) {
                server.m_7731_(cell, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2 | 16);
            }
        }
        placedShell.clear();
        m_6596_();
    }

    /** Plates with parked shell units, told when a chunk of their level loads. */
    private static final Set<FormationCorePlateBlockEntity> PARKED_PLATES =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** A chunk loaded: the parked units of the plates in its level that it touches go back to the queue and are placed. */
    public static void onChunkLoaded(ServerLevel level, net.minecraft.world.level.ChunkPos chunk) {
        for (FormationCorePlateBlockEntity plate : List.copyOf(PARKED_PLATES)) {
            if (plate.f_58857_ != level || plate.m_58901_()) continue;
            plate.notifyShellPlacementChunkLoaded(chunk);
            if (!plate.shellJobs.isEmpty()) {
                PARKED_PLATES.remove(plate);
                plate.advanceShellPlacementJobs();
            }
        }
    }

    /** Game tests: one round of shell placement. */
    public void advanceShellPlacementJobsForGameTest() {
        advanceShellPlacementJobs();
    }

    /** A chunk was loaded: units parked on it go back to the queue. */
    public void notifyShellPlacementChunkLoaded(net.minecraft.world.level.ChunkPos chunk) {
        java.util.Iterator<Map.Entry<Long, List<BlockPos>>> it = parkedShellJobs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, List<BlockPos>> unit = it.next();
            if (unitTouchesChunk(unit.getValue(), chunk)) {
                shellJobs.put(unit.getKey(), unit.getValue());
                it.remove();
            }
        }
    }

    /** Whether every chunk within one block of the unit's cells is loaded. */
    private static boolean unitNeighbourhoodResident(ServerLevel level, List<BlockPos> cells) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            minX = Math.min(minX, cell.m_123341_() - 1);
            maxX = Math.max(maxX, cell.m_123341_() + 1);
            minZ = Math.min(minZ, cell.m_123343_() - 1);
            maxZ = Math.max(maxZ, cell.m_123343_() + 1);
        }
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, cx, cz)) return false;
        }
        return true;
    }

    private static boolean unitTouchesChunk(List<BlockPos> cells, net.minecraft.world.level.ChunkPos chunk) {
        for (BlockPos cell : cells) {
            if ((cell.m_123341_() + 1) >> 4 >= chunk.f_45578_ && (cell.m_123341_() - 1) >> 4 <= chunk.f_45578_
                    && (cell.m_123343_() + 1) >> 4 >= chunk.f_45579_ && (cell.m_123343_() - 1) >> 4 <= chunk.f_45579_) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the plate's dome shell rows over to shell maintenance after a stop, publishing the
     * job id as "pendingShellRemovalJob". This plate takes down the barriers it placed itself when
     * it stops (placedBarriers) and keeps no saved shell states, so there is nothing to hand off
     * and no job is published.
     */
    public void handoffShellMaintenanceForGameTest() {
        m_6596_();
    }

    /**
     * One round of the growth and farm-harvest formations over the spheres (the plate's
     * WITHER_GROWTH and FARM_HARVEST flags). Growth gives every randomly ticking block in the
     * spheres random ticks, more the higher the tier; harvest breaks each fully grown crop, puts its
     * drops into the first container in the same sphere (what does not fit is left out) and
     * replants the crop at age 0. A block is touched only while its chunk and every chunk within one
     * block of it are resident, so a round never loads or waits for a chunk.
     */
    public void runGrowthAndHarvestForGameTest(ServerLevel level, List<FormationSphere> spheres, ItemTier tier,
            boolean growth, boolean harvest) {
        runGrowthAndHarvest(level, spheres, tier, growth, harvest);
    }

    void runGrowthAndHarvest(ServerLevel level, List<FormationSphere> spheres, @Nullable ItemTier tier,
            boolean growth, boolean harvest) {
        // LOW 1 tick per round up to IMMORTAL 5.
        int growthTicks = tier == null ? 1 : tier.ordinal() + 1;
        for (FormationSphere sphere : spheres) {
            int r = sphere.radius();
            BlockPos c = sphere.center();
            List<BlockPos> crops = new ArrayList<>();
            net.minecraft.world.Container store = null;
            for (BlockPos pos : BlockPos.m_121940_(c.m_7918_(-r, -r, -r), c.m_7918_(r, r, r))) {
                if (!sphere.contains(pos) || !unitNeighbourhoodResident(level, List.of(pos))) continue;
                BlockPos at = pos.m_7949_();
                BlockState state = level.m_8055_(at);
                if (store == null && level.m_7702_(at) instanceof net.minecraft.world.Container container) {
                    store = container;
                }
                if (harvest && state.m_60734_() instanceof net.minecraft.world.level.block.CropBlock crop
                        && crop.m_52307_(state)) {
                    crops.add(at);
                } else if (growth && state.m_60823_()) {
                    for (int i = 0; i < growthTicks && level.m_8055_(at) == state; i++) {
                        state.m_222972_(level, at, level.m_213780_());
                    }
                }
            }
            if (store == null) continue;
            for (BlockPos at : crops) {
                BlockState state = level.m_8055_(at);
                if (!(state.m_60734_() instanceof net.minecraft.world.level.block.CropBlock crop)) continue;
                List<ItemStack> drops = Block.m_49869_(state, level, at, null);
                // The replant spends one of the crop's own seeds: one it dropped, else one from the store; with
                // neither the cell stays harvested.
                boolean seeded = spendSeed(drops, crop) || spendSeed(java.util.stream.IntStream.range(0, store.m_6643_())
                        .mapToObj(store::m_8020_).toList(), crop);
                for (ItemStack drop : drops) {
                    storeHarvest(store, drop);
                }
                level.m_7731_(at, seeded ? crop.m_52289_(0) : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
            }
            store.m_6596_();
        }
    }

    /** Takes one of the crop's own seeds (an item that plants the crop) from the stacks; false when none is there. */
    private static boolean spendSeed(List<ItemStack> stacks, Block crop) {
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && stack.m_41720_() instanceof net.minecraft.world.item.BlockItem seed && seed.m_40614_() == crop) {
                stack.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /** Merges the stack into the container's matching stacks, then its empty slots; the rest is dropped. */
    private static void storeHarvest(net.minecraft.world.Container store, ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int slot = 0; slot < store.m_6643_() && !stack.m_41619_(); slot++) {
                ItemStack held = store.m_8020_(slot);
                if (pass == 0 && !held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                    int moved = Math.min(stack.m_41613_(), held.m_41741_() - held.m_41613_());
                    if (moved > 0) {
                        held.m_41769_(moved);
                        stack.m_41774_(moved);
                    }
                } else if (pass == 1 && held.m_41619_()) {
                    store.m_6836_(slot, stack.m_41777_());
                    stack.m_41764_(0);
                }
            }
        }
    }

    // ---- shell maintenance hand-over ---------------------------------------------------------
    // This plate keeps no pending shell removal rows (see handoffShellMaintenanceForGameTest):
    // it never holds a pending removal, so it never blocks or replays a maintenance row. What it
    // does keep is the restore state of each barrier its active dome adopted from a deferred
    // maintenance row, in the plate's persistent (Forge) data, so the adoption survives a reload.

    private static final String ADOPTED_SHELL_RESTORES = "TeldavoAdoptedShellRestores";

    /** An active dome takes over a barrier a maintenance row deferred, with its saved restore state. */
    public void adoptDeferredBarrier(BlockPos pos, BlockState restoreState) {
        if (pos == null || restoreState == null) return;
        CompoundTag adopted = getPersistentData().m_128469_(ADOPTED_SHELL_RESTORES);
        adopted.m_128365_(Long.toString(pos.m_121878_()), net.minecraft.nbt.NbtUtils.m_129202_(restoreState));
        getPersistentData().m_128365_(ADOPTED_SHELL_RESTORES, adopted);
        m_6596_();
    }

    /** Whether this plate's dome owns the barrier and holds exactly this restore state for it. */
    public boolean ownsDeferredBarrierWithRestore(BlockPos pos, BlockState restoreState) {
        if (pos == null || restoreState == null || !isOwnedBarrier(pos.m_121878_())) return false;
        CompoundTag adopted = getPersistentData().m_128469_(ADOPTED_SHELL_RESTORES);
        String key = Long.toString(pos.m_121878_());
        return adopted.m_128441_(key)
                && adopted.m_128469_(key).equals(net.minecraft.nbt.NbtUtils.m_129202_(restoreState));
    }

    /** The restore state adopted for the barrier, as its NBT; null when none was adopted. */
    @Nullable
    public CompoundTag adoptedBarrierRestoreForGameTest(BlockPos pos) {
        CompoundTag adopted = getPersistentData().m_128469_(ADOPTED_SHELL_RESTORES);
        String key = Long.toString(pos.m_121878_());
        return adopted.m_128441_(key) ? adopted.m_128469_(key).m_6426_() : null;
    }

    /** A legacy restore written by maintenance: this plate holds nothing that must acknowledge it first. */
    public boolean acknowledgeDurableLegacyRestore(BlockPos pos, BlockState restoreState) {
        return true;
    }

    /** A removal maintenance applied for a job: this plate keeps no removal rows, so it is acknowledged. */
    public boolean acknowledgeDurableShellRemoval(BlockPos pos, UUID jobId) {
        return true;
    }

    /** Whether this plate holds a pending removal of the position for the job (it keeps none). */
    public boolean ownsPendingShellRemoval(BlockPos pos, UUID jobId) {
        return false;
    }

    /** Whether this plate holds any pending removal of the position (it keeps none). */
    public boolean hasPendingShellRemoval(BlockPos pos) {
        return false;
    }

    /** Asks the plate to hand its pending removal of the position to maintenance again (it keeps none). */
    public void requestPendingShellRemovalReplay(BlockPos pos) {
    }

    // ---- crafting formation: compression of dropped items ------------------------------------

    /** Most 9-to-1 crafts one compression pass makes. */
    public static final int CRAFTING_COMPRESSIONS_PER_CYCLE = 8;
    /** Qi one compression craft costs. */
    public static final long CRAFTING_COMPRESSION_QI = 10L;

    /** Game tests: one compression pass, independent of tick timing. */
    public void applyCraftingCompressionForGameTest(ServerLevel level) {
        applyCraftingCompression(level);
    }

    /**
     * One pass of the Crafting formation: item stacks lying on the ground inside its spheres are
     * compressed nine to one by the crafting recipe that turns nine of the item into something
     * else (iron ingots into an iron block). Stacks with NBT (a name, for example), airborne
     * stacks and container contents are never touched. Each craft costs
     * {@link #CRAFTING_COMPRESSION_QI} Qi and a pass makes at most
     * {@link #CRAFTING_COMPRESSIONS_PER_CYCLE}; crafting stops once the Qi runs short.
     */
    void applyCraftingCompression(ServerLevel level) {
        if (level == null || !hasActiveFormation(FormationType.CRAFTING)) return;
        Map<net.minecraft.world.item.Item, List<net.minecraft.world.entity.item.ItemEntity>> groups = new LinkedHashMap<>();
        Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (FormationSphere sphere : getActiveSpheres(FormationType.CRAFTING)) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(sphere.center()).m_82400_(sphere.radius());
            for (net.minecraft.world.entity.item.ItemEntity drop
                    : level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, box)) {
                ItemStack stack = drop.m_32055_();
                if (!drop.m_6084_() || !drop.m_20096_() || stack.m_41619_() || stack.m_41782_()
                        || !sphere.contains(drop.m_20183_()) || !seen.add(drop.m_20148_())) continue;
                groups.computeIfAbsent(stack.m_41720_(), item -> new ArrayList<>()).add(drop);
            }
        }
        int budget = CRAFTING_COMPRESSIONS_PER_CYCLE;
        for (Map.Entry<net.minecraft.world.item.Item, List<net.minecraft.world.entity.item.ItemEntity>> group
                : groups.entrySet()) {
            if (budget <= 0 || currentQi < CRAFTING_COMPRESSION_QI) break;
            CraftingCompressionRecipes.Compression compression = CraftingCompressionRecipes.compressionFor(level, group.getKey());
            ItemStack result = compression.result();
            if (result.m_41619_()) continue;
            int total = 0;
            for (net.minecraft.world.entity.item.ItemEntity drop : group.getValue()) total += drop.m_32055_().m_41613_();
            int crafts = (int) Math.min(Math.min(total / 9, budget), currentQi / CRAFTING_COMPRESSION_QI);
            if (crafts <= 0) continue;
            int toTake = crafts * 9;
            net.minecraft.world.entity.item.ItemEntity first = group.getValue().get(0);
            for (net.minecraft.world.entity.item.ItemEntity drop : group.getValue()) {
                if (toTake <= 0) break;
                ItemStack stack = drop.m_32055_().m_41777_();
                int taken = Math.min(toTake, stack.m_41613_());
                stack.m_41774_(taken);
                toTake -= taken;
                if (stack.m_41619_()) drop.m_146870_(); else drop.m_32045_(stack);
            }
            consumeQi(crafts * CRAFTING_COMPRESSION_QI);
            budget -= crafts;
            List<ItemStack> products = new ArrayList<>(compression.remainders());
            products.add(0, result);
            for (ItemStack product : products) {
                int made = product.m_41613_() * crafts;
                while (made > 0) {
                    ItemStack out = product.m_41777_();
                    out.m_41764_(Math.min(made, out.m_41741_()));
                    made -= out.m_41613_();
                    net.minecraft.world.entity.item.ItemEntity spawned = new net.minecraft.world.entity.item.ItemEntity(
                            level, first.m_20185_(), first.m_20186_(), first.m_20189_(), out);
                    spawned.m_20256_(Vec3.f_82478_);
                    level.m_7967_(spawned);
                }
            }
        }
    }

    // ---- maze and flight-ban formations --------------------------------------------------------

    /** Ticks between two maze / flight-ban passes; each maze pass advances an intruder's timer by this much. */
    public static final int MAZE_INTERVAL_TICKS = 10;

    /** Maze timers by entity id: ticks an intruder has spent in the maze, capped at the tier threshold. */
    private final Map<Integer, Integer> mazeIntruderTicks = new java.util.HashMap<>();

    /**
     * Ticks an intruder may stay before the maze moves it out (IMMORTAL 20, as its game test
     * requires; the lower tiers' longer waits are invented: LOW 100 down to SUPREME 40).
     */
    public static int mazeTeleportThresholdTicks(@Nullable ItemTier tier) {
        if (tier == null) return 100;
        return switch (tier) {
            case LOW -> 100;
            case MID -> 80;
            case HIGH -> 60;
            case SUPREME -> 40;
            default -> 20;
        };
    }

    /** Game tests: one maze pass. */
    public void applyMazeForGameTest(ServerLevel level) {
        applyMaze(level);
    }

    /** Game tests: one flight-ban pass. */
    public void applyFlightBanForGameTest(ServerLevel level) {
        applyFlightBan(level);
    }

    /** Game tests: the maze timer of the entity (0 when it is not tracked). */
    public int mazeIntruderTicksForGameTest(int entityId) {
        return mazeIntruderTicks.getOrDefault(entityId, 0);
    }

    /**
     * Whether the formations of this plate act on the entity: hostile mobs and players other than
     * the plate's owner, except creative or spectating players and a player whose Dharma body is
     * manifest (an active Dharma ignores maze and flight-ban control).
     */
    private boolean isFormationIntruder(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_213877_()) return false;
        if (entity instanceof ServerPlayer player) {
            if (player.m_5833_() || player.m_7500_()) return false;
            if (activationOwner != null && activationOwner.equals(player.m_20148_())) return false;
            return !com.teldavo.cultivation.event.DharmaBodyManifestationHandler.isActive(player);
        }
        // Monster is named too: the stand-in Monster does not declare Enemy as the game's does.
        return entity instanceof net.minecraft.world.entity.monster.Enemy
                || entity instanceof net.minecraft.world.entity.monster.Monster;
    }

    private List<net.minecraft.world.entity.LivingEntity> intrudersIn(ServerLevel level, List<FormationSphere> spheres) {
        List<net.minecraft.world.entity.LivingEntity> found = new ArrayList<>();
        Set<Integer> seen = new java.util.HashSet<>();
        for (FormationSphere sphere : spheres) {
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(sphere.center()).m_82400_(sphere.radius());
            for (net.minecraft.world.entity.LivingEntity entity
                    : level.m_45976_(net.minecraft.world.entity.LivingEntity.class, box)) {
                if (sphere.contains(entity.m_20183_()) && isFormationIntruder(entity) && seen.add(entity.m_19879_())) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    /**
     * One maze pass: each intruder's timer advances by {@link #MAZE_INTERVAL_TICKS}, capped at the
     * tier threshold. At the threshold the planner looks for a safe landing outside every maze
     * sphere. Planning is read-only, so when no column is safe the intruder is left exactly as it
     * was and the timer stays saturated for the next pass. On success the intruder's passengers
     * are put off where they are, it leaves its vehicle, is moved with its fall distance cleared,
     * and its timer ends. Intruders that left the maze lose their timers.
     */
    void applyMaze(ServerLevel level) {
        if (level == null || !activated || !hasActiveFormation(FormationType.MAZE)) {
            mazeIntruderTicks.clear();
            return;
        }
        List<FormationSphere> spheres = getActiveSpheres(FormationType.MAZE);
        int threshold = mazeTeleportThresholdTicks(getActiveFlagTier(FormationType.MAZE));
        Set<Integer> present = new java.util.HashSet<>();
        for (net.minecraft.world.entity.LivingEntity intruder : intrudersIn(level, spheres)) {
            present.add(intruder.m_19879_());
            int ticks = Math.min(threshold, mazeIntruderTicks.getOrDefault(intruder.m_19879_(), 0) + MAZE_INTERVAL_TICKS);
            mazeIntruderTicks.put(intruder.m_19879_(), ticks);
            if (ticks < threshold) continue;
            FormationSphere home = spheres.get(0);
            for (FormationSphere sphere : spheres) {
                if (sphere.contains(intruder.m_20183_())) {
                    home = sphere;
                    break;
                }
            }
            java.util.Optional<Vec3> destination = MazeTeleportPlanner.findSafeDestination(level, intruder, spheres,
                    MazeTeleportPlanner.orderedColumns(home.center(), home.radius(), level.m_213780_()));
            if (destination.isEmpty()) continue;
            intruder.m_20153_();
            intruder.m_8127_();
            Vec3 to = destination.get();
            intruder.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            intruder.f_19789_ = 0.0F;
            mazeIntruderTicks.remove(intruder.m_19879_());
            present.remove(intruder.m_19879_());
            if (intruder instanceof ServerPlayer player) {
                // Invented durations: the maze leaves a player lost for a moment.
                player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19610_, 60, 0));
                player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19604_, 100, 0));
            }
        }
        mazeIntruderTicks.keySet().retainAll(present);
    }

    /**
     * One flight-ban pass: an intruding player inside a flight-ban sphere loses flight (unless its
     * game mode grants it), falls under gravity again, is pulled down and slowed (the slowness
     * duration is invented).
     */
    void applyFlightBan(ServerLevel level) {
        if (level == null || !activated || !hasActiveFormation(FormationType.FLIGHT_BAN)) return;
        for (net.minecraft.world.entity.LivingEntity entity : intrudersIn(level, getActiveSpheres(FormationType.FLIGHT_BAN))) {
            if (!(entity instanceof ServerPlayer player)) continue;
            boolean airborne = player.m_150110_().f_35935_ || player.m_20068_() || !player.m_20096_();
            if (!airborne) continue;
            player.m_150110_().f_35935_ = false;
            player.m_150110_().f_35936_ = false;
            player.m_6885_();
            player.m_20242_(false);
            Vec3 motion = player.m_20184_();
            player.m_20334_(motion.f_82479_, Math.min(motion.f_82480_, -0.5D), motion.f_82481_);
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, 40, 1));
        }
    }

    /** getUpdateTag: the saved state, with the protection recovery countdown as clients show it. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = m_187480_();
        tag.m_128405_("ProtectionRecoveryTicks1643", getProtectionRecoveryTicks());
        return tag;
    }
}
