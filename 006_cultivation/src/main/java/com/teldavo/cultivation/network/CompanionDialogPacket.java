/*
 * Sends a companion dialogue from the server to the client: a nonce and revision, an entity id, a
 * name and body, and parallel lists of choices and reasons, which the client hands to
 * CompanionDialogs.receive.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.CompanionDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CompanionDialogPacket(UUID nonce, int revision, int entityId, Component name,
        Component body, List<Component> choices, List<Component> reasons) {
    /**
     * Both lists go through List.copyOf, so the record holds unmodifiable lists, and a null list
     * or a null element throws here.
     */
    public CompanionDialogPacket { choices = List.copyOf(choices); reasons = List.copyOf(reasons); }
    /**
     * Upper bound on the number of choices that decode accepts.
     */
    static final int MAX_LINES = 24;
    public static void encode(CompanionDialogPacket m, FriendlyByteBuf b) {
        b.m_130077_(m.nonce); b.m_130130_(m.revision); b.m_130130_(m.entityId);
        // Only choices.size() is written as the count, and each choice is followed by the reason
        // at the same index. Reasons must therefore be at least as long as choices, and any extra
        // reasons are not sent. Encoding more than MAX_LINES choices works but makes decode throw.
        b.m_130083_(m.name); b.m_130083_(m.body); b.m_130130_(m.choices.size());
        for (int i = 0; i < m.choices.size(); i++) {
            b.m_130083_(m.choices.get(i)); b.m_130083_(m.reasons.get(i));
        }
    }
    public static CompanionDialogPacket decode(FriendlyByteBuf b) {
        UUID nonce = b.m_130259_(); int revision = b.m_130242_();
        int entityId = b.m_130242_(); Component name = b.m_130238_();
        Component body = b.m_130238_(); int n = b.m_130242_();
        if (n < 0 || n > MAX_LINES) throw new IllegalArgumentException("Invalid conversation size");
        List<Component> choices = new ArrayList<>(), reasons = new ArrayList<>();
        for (int i = 0; i < n; i++) { choices.add(b.m_130238_()); reasons.add(b.m_130238_()); }
        return new CompanionDialogPacket(nonce, revision, entityId, name, body, choices, reasons);
    }
    public static void handle(CompanionDialogPacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CompanionDialogs.receive(m)));
        ctx.setPacketHandled(true);
    }
}
