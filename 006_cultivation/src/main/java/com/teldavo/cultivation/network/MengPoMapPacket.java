/*
 * Carries one horizontal strip of a square 128-pixel rift map, plus a list of pupil rows, to the
 * client. The compact constructor rejects any strip whose scale, start row or pixel count cannot
 * fit the 128 by 128 grid. decode applies the same limits before it allocates, so a bad buffer
 * fails before any pixels are read. encode and decode must keep the same field order, and handle
 * passes the decoded strip to MengPoRiftMapScreen.open on the client main thread.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.screen.MengPoRiftMapScreen;
import com.teldavo.cultivation.cultivation.companion.MentorPupils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One strip of the Meng Po rift map, {@value #SIZE} pixels wide and starting at {@code firstRow}.
 */
public record MengPoMapPacket(UUID nonce, int x, int z, int[] pixels, List<MentorPupils.Row> pupils,
                              int blocksPerPixel, int firstRow) {

    /**
     * Serves as both the row width and the row count, and pixels always holds whole rows of this
     * width.
     */
    public static final int SIZE = 128;
    public static final int LOCAL_SCALE = 2;

    public MengPoMapPacket(UUID nonce, int x, int z, int[] pixels) {
        // Defaults to an empty pupil list.
        this(nonce, x, z, pixels, List.of());
    }

    public MengPoMapPacket(UUID nonce, int x, int z, int[] pixels, List<MentorPupils.Row> pupils) {
        // Both shorter forms use scale 16 and start at row 0.
        this(nonce, x, z, pixels, pupils, 16, 0);
    }

    public MengPoMapPacket {
        // For example, firstRow 120 leaves 8 rows, so at most 1024 pixels fit. An empty array
        // passes, and 130 pixels fails because it is not a multiple of 128.
        if (!validScale(blocksPerPixel) || firstRow < 0 || firstRow >= SIZE || pixels.length % SIZE != 0
                || pixels.length > (SIZE - firstRow) * SIZE) throw new IllegalArgumentException(
                "Invalid rift map strip");
        // Copies into an unmodifiable list, so later changes to the caller's list do not reach the
        // packet, and a null element throws.
        pupils = List.copyOf(pupils);
    }

    public static boolean validScale(int scale) {
        // Accepts only 2, 4, 8 and 16.
        return scale == LOCAL_SCALE || scale == 4 || scale == 8 || scale == 16;
    }

    public static void encode(MengPoMapPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.nonce);
        b.writeInt(m.x);
        b.writeInt(m.z);
        // Scale and first row are written as single bytes, which every accepted value fits, and
        // decode reads them back unsigned.
        b.writeByte(m.blocksPerPixel);
        b.writeByte(m.firstRow);
        b.m_130130_(m.pixels.length);
        for (int pixel : m.pixels) b.writeInt(pixel);
        b.m_130130_(m.pupils.size());
        for (MentorPupils.Row pupil : m.pupils) {
            b.m_130077_(pupil.id());
            b.m_130083_(pupil.name());
            b.m_130083_(pupil.realm());
            b.m_130072_(pupil.dimension(), 256);
            b.writeDouble(pupil.position().f_82479_);
            b.writeDouble(pupil.position().f_82480_);
            b.writeDouble(pupil.position().f_82481_);
            b.writeBoolean(pupil.known());
            b.writeBoolean(pupil.danger());
            b.writeBoolean(pupil.dead());
        }
    }

    public static MengPoMapPacket decode(FriendlyByteBuf b) {
        UUID nonce = b.m_130259_();
        int x = b.readInt(), z = b.readInt();
        // The unsigned reads keep both values in 0 to 255, so only the upper bound on firstRow
        // needs checking here.
        int blocksPerPixel = b.readUnsignedByte(), firstRow = b.readUnsignedByte(), length = b.m_130242_();
        if (!validScale(blocksPerPixel) || firstRow >= SIZE || length < 0 || length % SIZE != 0
                || length > (SIZE - firstRow) * SIZE) throw new IllegalArgumentException("Invalid rift map strip");
        int[] pixels = new int[length];
        for (int i = 0; i < pixels.length; i++) pixels[i] = b.readInt();
        int count = b.m_130242_();
        // Caps the count at 16384 before the ArrayList is sized from this received value.
        if (count < 0 || count > 16384) throw new IllegalArgumentException("Invalid disciple count");
        List<MentorPupils.Row> pupils = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            pupils.add(new MentorPupils.Row(b.m_130259_(), b.m_130238_(), b.m_130238_(), b.m_130136_(256),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readBoolean(), b.readBoolean(),
                    b.readBoolean()));
        // Goes back through the compact constructor, which checks the strip again and copies the
        // list.
        return new MengPoMapPacket(nonce, x, z, pixels, pupils, blocksPerPixel, firstRow);
    }

    public static void handle(MengPoMapPacket m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the call to the main thread, and DistExecutor runs the inner supplier
        // only on the client, so a server never touches the screen class.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MengPoRiftMapScreen.open(m)));
        c.setPacketHandled(true);
    }
}
