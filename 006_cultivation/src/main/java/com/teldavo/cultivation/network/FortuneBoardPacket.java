/*
 * Sends a fortune board to the client: a menu id, a righteous value and up to 20 merit rows. Each
 * row holds an actor (id, side, player flag, name, realm, portrait) and three counts. Encode and
 * decode must keep the same field order. On the client the decoded packet goes to
 * FortuneAstrolabeScreen.receive.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.FortuneAstrolabeScreen;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.faction.FortuneMerit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record FortuneBoardPacket(int menu, int righteous, List<FortuneMerit.Row> rows) {
    /**
     * The row limit is checked when decoding, so a board of more than 20 rows sent by encode is
     * rejected on arrival.
     */
    private static final int MAX_ROWS = 20;

    public static void encode(FortuneBoardPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.menu);
        buf.writeShort(packet.righteous);
        buf.m_130130_(packet.rows.size());
        for (FortuneMerit.Row row : packet.rows) {
            FortuneMerit.Actor actor = row.actor();
            buf.m_130077_(actor.id());
            // Side travels as one boolean, true for RIGHTEOUS; decode maps false to EVIL, so any
            // other path arrives as EVIL.
            buf.writeBoolean(actor.side() == MoralityHelper.Path.RIGHTEOUS);
            buf.writeBoolean(actor.player());
            buf.m_130083_(actor.name());
            buf.m_130083_(actor.realm());
            buf.m_130072_(actor.portrait(), 192);
            buf.m_130103_(row.kills());
            buf.m_130103_(row.wards());
            buf.m_130103_(row.points());
        }
    }

    public static FortuneBoardPacket decode(FriendlyByteBuf buf) {
        int menu = buf.m_130242_();
        // The righteous value is read into points, with the same 0 to 10000 bound as
        // FactionFortunePacket.
        int points = buf.readUnsignedShort();
        int count = buf.m_130242_();
        if (points > 10000 || count < 0 || count > MAX_ROWS) {
            throw new IllegalArgumentException("Invalid fortune board");
        }
        ArrayList<FortuneMerit.Row> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow the write
            // order in encode; reordering the arguments would misread the row.
            FortuneMerit.Actor actor = new FortuneMerit.Actor(buf.m_130259_(),
                    buf.readBoolean() ? MoralityHelper.Path.RIGHTEOUS : MoralityHelper.Path.EVIL,
                    buf.readBoolean(), buf.m_130238_(), buf.m_130238_(), buf.m_130136_(192));
            rows.add(new FortuneMerit.Row(actor, buf.m_130258_(), buf.m_130258_(), buf.m_130258_()));
        }
        // List.copyOf gives the record a list that cannot be modified.
        return new FortuneBoardPacket(menu, points, List.copyOf(rows));
    }

    public static void handle(FortuneBoardPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FortuneAstrolabeScreen.receive(packet)));
        ctx.get().setPacketHandled(true);
    }
}
