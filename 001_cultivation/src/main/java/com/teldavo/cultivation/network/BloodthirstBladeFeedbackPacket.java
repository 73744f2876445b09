/*
 * Sends bloodthirst blade feedback from the server to the client for display: an event type, two
 * amounts and a blade tier. The constructor cleans up every field: a null type becomes KILL_GAIN,
 * a non-finite or negative amount becomes 0, and a tier outside ItemTier's range becomes -1.
 * decode feeds its raw reads back through the same constructor, so the client always gets values
 * within those limits. The handler forwards them to BloodthirstBladeClientFeedback only on the
 * client distribution.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BloodthirstBladeClientFeedback;
import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Side-safe transport for bounded bloodthirst_blade feedback. Clients only display it. */
public final class BloodthirstBladeFeedbackPacket {
    public enum Type { KILL_GAIN, DEATH_GUARD }

    private final Type type;
    private final double amount;
    private final double remaining;
    private final int bladeTier;

    public BloodthirstBladeFeedbackPacket(Type type, double amount, double remaining, int bladeTier) {
        this.type = type == null ? Type.KILL_GAIN : type;
        // For example, -3.5, NaN and infinity all become 0, while 12.0 passes through unchanged.
        this.amount = finiteNonNegative(amount);
        this.remaining = finiteNonNegative(remaining);
        // Tiers outside ItemTier's range are stored as -1.
        this.bladeTier = validTier(bladeTier) ? bladeTier : -1;
    }

    public static void encode(BloodthirstBladeFeedbackPacket message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.type);
        buffer.writeDouble(message.amount);
        buffer.writeDouble(message.remaining);
        // The tier is written last, after the enum and both doubles; decode must read the fields
        // in this same order.
        buffer.m_130130_(message.bladeTier);
    }

    public static BloodthirstBladeFeedbackPacket decode(FriendlyByteBuf buffer) {
        return new BloodthirstBladeFeedbackPacket(buffer.m_130066_(Type.class), buffer.readDouble(),
                buffer.readDouble(), buffer.m_130242_());
    }

    public static void handle(BloodthirstBladeFeedbackPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor keeps the client-only display class from being touched on a dedicated
        // server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                BloodthirstBladeClientFeedback.show(message.type, message.amount, message.remaining, message.bladeTier)));
        context.setPacketHandled(true);
    }

    private static double finiteNonNegative(double value) { return Double.isFinite(value) ? Math.max(0, value) : 0; }
    /**
     * The range follows the length of ItemTier.values(), so adding or removing tiers changes which
     * indices are accepted.
     */
    private static boolean validTier(int tier) { return tier >= 0 && tier < ItemTier.values().length; }
}
