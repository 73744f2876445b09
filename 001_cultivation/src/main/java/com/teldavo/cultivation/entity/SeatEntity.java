/*
 * Lets a player sit on a cushion block through an entity they ride. The seat is placed half a
 * block below the block's base, holds its rider at the block's base height, and on the server
 * removes itself once it has no passenger or the block it was placed for is no longer a
 * CushionBlock.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public class SeatEntity extends Entity {
    private static final double SEAT_Y_OFFSET = -0.5;

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(ModEntities.SEAT.get(), level);
        // Centres the seat on the block in x and z and puts it half a block below the block's
        // base, so a block at y 64 gives a seat at y 63.5.
        this.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + SEAT_Y_OFFSET, pos.m_123343_() + 0.5);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Cleanup runs only on the server side, so the client never discards a seat on its own.
        if (this.m_9236_().m_5776_()) return;
        // No passenger → discard the seat
        if (this.m_20197_().isEmpty()) {
            this.m_146870_();
            return;
        }
        // Block validation: discard if no longer on a cushion block
        BlockPos cushionPos = BlockPos.m_274561_(this.m_20185_(), this.m_20186_() - SEAT_Y_OFFSET, this.m_20189_());
        if (!(this.m_9236_().m_8055_(cushionPos).m_60734_() instanceof CushionBlock)) {
            // Eject the rider before discarding
            this.m_20153_();
            this.m_146870_();
        }
    }

    // === Not pickable ===
    @Override
    public boolean m_6087_() { return false; }

    // === Not pushable ===
    @Override
    public boolean m_6094_() { return false; }

    // === Passengers ===
    @Override
    public double m_6048_() { return 0.0; }

    protected void m_19956_(@NotNull Entity passenger, @NotNull MoveFunction callback) {
        // The rider is held at the seat's y minus the offset, which is the cushion block's base
        // (64.0 for a seat at 63.5).
        callback.m_20372_(passenger, this.m_20185_(), this.m_20186_() - SEAT_Y_OFFSET, this.m_20189_());
    }

    // === Dismount position: just above the cushion block ===
    @Override
    public @NotNull Vec3 m_7688_(@NotNull LivingEntity passenger) {
        Vec3 base = super.m_7688_(passenger);
        // Keeps the default horizontal dismount spot but sets the height to 0.05 above the cushion
        // base, which is 64.05 in the same example.
        return new Vec3(base.f_82479_, this.m_20186_() - SEAT_Y_OFFSET + 0.05, base.f_82481_);
    }

    // === Sync data / NBT (empty — no data to persist) ===
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(@NotNull CompoundTag tag) {}
    @Override protected void m_7380_(@NotNull CompoundTag tag) {}

    // === Spawn packet ===
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_142391_() { return false; }

    // === Helper ===
    public static boolean isSeat(Entity e) { return e instanceof SeatEntity; }
}
