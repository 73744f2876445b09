/*
 * Holds per-statue state for one floor of the sealed tower: the floor number, a beast profile, a
 * saved display tag and an optional structure seed. On tick, a statue with no display first fills
 * its profile from the nine-entry roster that SealedTowerData builds for the tower origin. It then
 * asks SealedBeastFactory for a Mob and stores that Mob's display tag. Each change calls m_6596_
 * and m_7260_, and the state round-trips through the tags written in m_183515_ and read in
 * m_142466_. Pillars share this class, but tick and ensureProfile both refuse them.
 */
package com.teldavo.cultivation.block.tower;

import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.tower.SealedBeastProfile;
import com.teldavo.cultivation.cultivation.tower.SealedTowerData;
import com.teldavo.cultivation.registry.TowerContent;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SealedStatueBlockEntity extends BlockEntity {
    /**
     * When null, ensureProfile seeds the roster with server.m_7328_() XOR
     * towerOrigin().m_121878_().
     */
    private Long structureSeed;
    private int floor;
    /**
     * An empty tag means no beast is assigned yet. Once the tag is filled, ensureProfile only
     * checks it and never rolls it again.
     */
    private CompoundTag profile = new CompoundTag();
    /**
     * Stays empty until a body has been built, and tick keeps retrying for as long as it is empty.
     */
    private CompoundTag display = new CompoundTag();
    /**
     * Raised on every display change and every load, so a reader can compare values to notice new
     * data.
     */
    private int visualRevision;
    private long retryAfter;
    /**
     * Static, so every statue in every level shares it: at most one statue passes the preparation
     * step for each m_46467_() value.
     */
    private static long preparedAt = Long.MIN_VALUE;
    /**
     * Per-floor z offsets used by towerOrigin, indexed by floor minus one.
     */
    private static final int[] Z = {17, 18, 19, 19, 20, 20, 21, 21, 22};

    public int visualRevision() { return visualRevision; }

    public static void tick(Level level, BlockPos pos, BlockState state, SealedStatueBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel server) || blockEntity.pillar() || !blockEntity.display.m_128456_() || blockEntity.retryAfter > level.m_46467_()) return;
        // The halo check with radius 17 runs before the shared slot is claimed, so a statue that
        // fails it does not use up the slot for that time value.
        if (preparedAt == level.m_46467_() || !ChunkResidency.isHaloResident(server, pos, 17)) return;
        preparedAt = level.m_46467_();
        // The backoff is set before the attempt, so a failed profile or a null body also waits
        // 200. A failed attempt at time 1000 next retries at 1200.
        blockEntity.retryAfter = level.m_46467_() + 200;
        if (!blockEntity.ensureProfile()) return;
        Mob body = SealedBeastFactory.create(server, pos, blockEntity.profile());
        if (body != null) blockEntity.display(SealedBeastFactory.display(body));
    }

    public SealedStatueBlockEntity(BlockPos pos, BlockState state) {
        super(state.m_60713_(TowerContent.PILLAR.get()) ? TowerContent.PILLAR_ENTITY.get() : TowerContent.STATUE_ENTITY.get(), pos, state);
    }

    public boolean pillar() { return m_58900_().m_60713_(TowerContent.PILLAR.get()); }
    public int floor() { return floor; }
    public CompoundTag display() { return display.m_6426_(); }
    public boolean hasDisplay() { return !display.m_128456_(); }
    public SealedBeastProfile profile() { return SealedBeastProfile.load(profile); }
    /**
     * Example: floor 3 at (100, 64, 200) gives a y offset of -(8 + 20) = -28 and a z offset of
     * Z[2] = 19, so the origin is (75, 36, 181). Floors outside 1..9 have the Z index clamped to
     * 0..8, but the y offset is not clamped.
     */
    public BlockPos towerOrigin() { return f_58858_.m_7918_(-25, -(8 + (floor - 1) * 10), -Z[Math.max(0, Math.min(8, floor - 1))]); }

    public boolean ensureProfile() {
        if (pillar() || floor < 1 || floor > 9 || !(f_58857_ instanceof ServerLevel server)) return false;
        // An existing profile is only validated through SealedBeastProfile.load, never replaced.
        if (!profile.m_128456_()) return profile() != null;
        List<SealedBeastProfile> profiles = SealedTowerData.get(server.m_7654_())
                .roster(server, towerOrigin(), structureSeed == null ? server.m_7328_() ^ towerOrigin().m_121878_() : structureSeed);
        // The roster must hold exactly one profile per floor, and floor 1 takes index 0.
        if (profiles.size() != 9) return false;
        profile = profiles.get(floor - 1).save();
        m_6596_();
        server.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        return true;
    }

    public void display(CompoundTag tag) {
        display = tag.m_6426_();
        ++visualRevision;
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (structureSeed != null) tag.m_128356_("StructureSeed274", structureSeed);
        // Species copies the profile's Type string; m_142466_ never reads it back.
        tag.m_128359_("Species", profile.m_128461_("Type"));
        tag.m_128405_("Floor", floor);
        tag.m_128365_("Profile274", profile.m_6426_());
        tag.m_128365_("Display274", display.m_6426_());
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Without a StructureSeed274 entry of the expected tag type, the seed loads as null, and
        // the origin-based seed then applies.
        structureSeed = tag.m_128425_("StructureSeed274", 4) ? tag.m_128454_("StructureSeed274") : null;
        ++visualRevision;
        floor = tag.m_128451_("Floor");
        profile = tag.m_128469_("Profile274").m_6426_();
        display = tag.m_128469_("Display274").m_6426_();
    }

    @Override public CompoundTag m_5995_() { return m_187482_(); }
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82400_(6); }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
