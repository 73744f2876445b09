/*
 * Carries one divine-sense scan result from server to client. The constructor takes copies of the
 * three lists, encode writes the fields in exactly the order decode reads them, and handle passes
 * the rebuilt packet to DivineSenseClientEffects on the client. Both block lists share
 * writePositions and readPositions. Each of the three list counts goes through checkedCount before
 * any list is sized, so a bad count fails the decode instead of allocating.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.DivineSenseClientEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the result of one divine-sense scan, for the caster's client to highlight.
 * Wire order: four doubles (origin and radius), two varints (how long the highlight lasts and the
 * cooldown shown by the countdown), then counted lists of entity ids, storage blocks and
 * cultivation-fruit blocks.
 */
public class DivineSenseScanPacket {
    /** Most entries read for any one list. */
    public static final int MAX_ENTRIES = 4096;

    private final double x;
    private final double y;
    private final double z;
    private final double radius;
    private final int durationTicks;
    private final int cooldownTicks;
    private final List<Integer> entityIds;
    private final List<BlockPos> storagePositions;
    private final List<BlockPos> fruitPositions;

    public DivineSenseScanPacket(double x, double y, double z, double radius, int durationTicks, int cooldownTicks,
                                 List<Integer> entityIds, List<BlockPos> storagePositions,
                                 List<BlockPos> fruitPositions) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.durationTicks = durationTicks;
        this.cooldownTicks = cooldownTicks;
        // List.copyOf throws on a null list or null element, and later changes to the caller's
        // lists do not reach the packet.
        this.entityIds = List.copyOf(entityIds);
        this.storagePositions = List.copyOf(storagePositions);
        this.fruitPositions = List.copyOf(fruitPositions);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public double radius() { return radius; }
    public int durationTicks() { return durationTicks; }
    public int cooldownTicks() { return cooldownTicks; }
    public List<Integer> entityIds() { return entityIds; }
    public List<BlockPos> storagePositions() { return storagePositions; }
    public List<BlockPos> fruitPositions() { return fruitPositions; }

    public static void encode(DivineSenseScanPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeDouble(msg.radius);
        buf.m_130130_(msg.durationTicks);
        buf.m_130130_(msg.cooldownTicks);
        // The entity ids are written inline, count first, and decode mirrors this; changing the
        // order on one side shifts every field read after it.
        buf.m_130130_(msg.entityIds.size());
        for (int id : msg.entityIds) buf.m_130130_(id);
        writePositions(buf, msg.storagePositions);
        writePositions(buf, msg.fruitPositions);
    }

    public static DivineSenseScanPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        double radius = buf.readDouble();
        int duration = buf.m_130242_();
        int cooldown = buf.m_130242_();
        int count = checkedCount(buf);
        List<Integer> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buf.m_130242_());
        // Storage is read before fruit to match encode. Both lists use one format, so swapping
        // either pair moves blocks into the wrong list without any error.
        List<BlockPos> storage = readPositions(buf);
        List<BlockPos> fruit = readPositions(buf);
        return new DivineSenseScanPacket(x, y, z, radius, duration, cooldown, ids, storage, fruit);
    }

    public static void handle(DivineSenseScanPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // enqueueWork moves the work off the network thread, and DistExecutor runs the inner
        // lambda only on the client, so a dedicated server never loads the client effects class.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DivineSenseClientEffects.accept(msg)));
        ctx.setPacketHandled(true);
    }

    private static void writePositions(FriendlyByteBuf buf, List<BlockPos> positions) {
        buf.m_130130_(positions.size());
        for (BlockPos pos : positions) buf.m_130064_(pos);
    }

    private static List<BlockPos> readPositions(FriendlyByteBuf buf) {
        int count = checkedCount(buf);
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) positions.add(buf.m_130135_());
        return positions;
    }

    private static int checkedCount(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // For example, a count of 5000 throws and fails the whole packet, while 4096 is still
        // accepted; a negative count is rejected the same way.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Bad divine sense list size: " + count);
        return count;
    }
}
