/*
 * Seat entity that holds one rider at the station of a non-spirit siege machine. It is tied to the
 * machine by an anchor position and the machine's identity UUID; both are synced to clients and
 * saved. On each server tick it looks the machine up again and ejects the rider and discards
 * itself if any of these hold: the machine is missing or not resident, the machine is a spirit
 * kind, another seat already holds the machine, the rider fails its checks, or the station space
 * is blocked. Otherwise it pins itself to the station and turns the rider to the machine's yaw.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class SiegeSeatEntity extends Entity {
    private static final EntityDataAccessor<BlockPos> ANCHOR =
            SynchedEntityData.m_135353_(SiegeSeatEntity.class, EntityDataSerializers.f_135038_);
    private static final EntityDataAccessor<Optional<UUID>> ID =
            SynchedEntityData.m_135353_(SiegeSeatEntity.class, EntityDataSerializers.f_135041_);

    public SiegeSeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // These defaults stay in place until bind is called, either after spawning or on load.
        f_19804_.m_135372_(ANCHOR, BlockPos.f_121853_);
        f_19804_.m_135372_(ID, Optional.empty());
    }

    public void bind(BlockPos pos, UUID id) {
        f_19804_.m_135381_(ANCHOR, pos);
        f_19804_.m_135381_(ID, Optional.of(id));
    }

    public UUID identity() {
        return f_19804_.m_135370_(ID).orElse(new UUID(0, 0));
    }

    public BlockPos anchor() {
        return f_19804_.m_135370_(ANCHOR);
    }

    public SiegeBlockEntity machine() {
        // On the server, a machine whose anchor chunk is not resident yields null without the
        // block entity being looked up.
        if (m_9236_() instanceof ServerLevel serverLevel
                && !ChunkResidency.isResident(serverLevel, anchor())) {
            return null;
        }
        // The identity check keeps a seat from attaching to a different machine later placed at
        // the same position.
        return m_9236_().m_7702_(anchor()) instanceof SiegeBlockEntity machine
                && identity().equals(machine.identity) ? machine : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        SiegeBlockEntity machine = machine();
        Entity rider = m_146895_();
        // The rider leaves if the machine does not permit them, or if they crouch, die or are
        // time-stopped.
        if (machine == null || machine.kind().spirit || rider == null || !machine.permits(rider)
                || rider.m_6144_() || !rider.m_6084_() || TimeStasisHandler.isEntityStopped(rider)) {
            m_20153_();
            m_146870_();
            return;
        }
        Vec3 station = machine.station();
        // The first seat to tick claims the machine by storing its UUID and marking the machine
        // dirty. A second seat for the same machine finds a different id and removes itself.
        if (machine.seatId == null) {
            machine.seatId = m_20148_();
            machine.m_6596_();
        } else if (!machine.seatId.equals(m_20148_())) {
            m_20153_();
            m_146870_();
            return;
        }
        if (rider instanceof LivingEntity living) {
            // This shifts the rider's bounding box by the offset from their position to the
            // station and checks that the shifted box has no collisions.
            AABB box = living.m_20191_().m_82383_(station.m_82546_(living.m_20182_()));
            if (!m_9236_().m_45756_(living, box)) {
                m_20153_();
                m_146870_();
                return;
            }
        }
        m_146884_(station);
        // Fall distance is cleared every tick, so the repositioning never builds up fall damage.
        rider.f_19789_ = 0.0f;
        if (rider instanceof LivingEntity living) {
            living.f_20883_ = machine.yaw;
            living.f_20885_ = machine.yaw;
        }
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        // The rider sits exactly at the seat position, with no vertical offset.
        callback.m_20372_(passenger, m_20185_(), m_20186_(), m_20189_());
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected boolean m_7310_(Entity entity) {
        // The seat accepts a passenger only when it has none, which keeps it to one rider.
        return m_20197_().isEmpty();
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // The dismount search tries rings at radius 0–3, each at heights 0–2 above the seat; the
        // check on the next line keeps only each ring's edge, so radius 2 tests 16 of 25 cells. On
        // the server, cells without resident chunks within 2 are skipped. If no safe spot turns
        // up, the rider is left at the seat's own position.
        for (int radius = 0; radius <= 3; radius++) {
            for (int y = 0; y <= 2; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        BlockPos pos = m_20183_().m_7918_(x, y, z);
                        if (m_9236_() instanceof ServerLevel serverLevel
                                && !ChunkResidency.isHaloResident(serverLevel, pos, 2)) continue;
                        Vec3 safe = DismountHelper.m_38441_(passenger.m_6095_(), m_9236_(), pos, true);
                        if (safe != null) return safe;
                    }
                }
            }
        }
        return m_20182_();
    }

    // Only kept while carrying a non-player passenger.
    @Override
    public boolean m_142391_() {
        return super.m_142391_() && m_20197_().stream().anyMatch(passenger -> !(passenger instanceof Player));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The anchor is stored as a packed long.
        tag.m_128356_("Anchor", anchor().m_121878_());
        tag.m_128362_("Identity", identity());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag without Identity leaves the seat unbound; the next server tick finds no machine
        // and the seat removes itself.
        if (tag.m_128403_("Identity")) bind(BlockPos.m_122022_(tag.m_128454_("Anchor")), tag.m_128342_("Identity"));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Spawning goes through Forge's spawn packet so that clients create this custom entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
