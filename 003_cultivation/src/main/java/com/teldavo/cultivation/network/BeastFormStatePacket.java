/*
 * Sends a server-to-client snapshot of a player's beast form: UUID and entity id, race, bloodline,
 * human or beast shape, sex, and animation track, sequence and start time. The client hands it to
 * BeastFormClient.onStateSync. The constructors replace a null race with HUMAN and a null
 * bloodline with an empty string, so encode never meets null. Encode and decode must keep the same
 * field order and widths.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.cultivation.race.Race;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * 妖化状态同步包（服务端 → 客户端）。
 */
public final class BeastFormStatePacket {
    private static final int MAX_BLOODLINE_ID_LENGTH = 64;

    private final UUID playerId;
    private final int entityId;       // ServerPlayer entity id
    private final Race race;          // 兽族种类
    private final String bloodlineId; // 种族子血脉
    private final boolean humanForm;  // true=人形，false=兽形
    private final boolean male;      // true=男性，false=女性
    private final int animTrack;
    private final int animSequence;
    private final long animStartGameTime;

    public BeastFormStatePacket(UUID playerId, int entityId, Race race, String bloodlineId,
                                 boolean humanForm, int animTrack, int animSequence, long animStartGameTime) {
        // The shorter constructor sets male to true.
        this(playerId, entityId, race, bloodlineId, humanForm, true, animTrack, animSequence, animStartGameTime);
    }

    public BeastFormStatePacket(UUID playerId, int entityId, Race race, String bloodlineId,
                                 boolean humanForm, boolean male, int animTrack, int animSequence, long animStartGameTime) {
        this.playerId = playerId;
        this.entityId = entityId;
        this.race = race == null ? Race.HUMAN : race;
        this.bloodlineId = bloodlineId == null ? "" : bloodlineId;
        this.humanForm = humanForm;
        this.male = male;
        this.animTrack = animTrack;
        this.animSequence = animSequence;
        this.animStartGameTime = animStartGameTime;

    }

    public UUID playerId() { return playerId; }
    public int entityId() { return entityId; }
    public Race race() { return race; }
    public String bloodlineId() { return bloodlineId; }
    public boolean humanForm() { return humanForm; }
    public boolean male() { return male; }
    public int animTrack() { return animTrack; }
    public int animSequence() { return animSequence; }
    public long animStartGameTime() { return animStartGameTime; }

    public static void encode(BeastFormStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130130_(msg.entityId);
        // Race goes out as one byte; decode reads it back signed and falls back to HUMAN for
        // anything outside the enum, so the enum must stay under 128 constants to round-trip.
        buf.writeByte(msg.race.ordinal());
        // MAX_BLOODLINE_ID_LENGTH bounds both this write and the matching read in decode.
        buf.m_130072_(msg.bloodlineId, MAX_BLOODLINE_ID_LENGTH);
        buf.writeBoolean(msg.humanForm);
        buf.writeBoolean(msg.male);
        // animTrack keeps only its low 8 bits and comes back signed, so only -128 to 127 survive;
        // for example, 200 decodes as -56.
        buf.writeByte(msg.animTrack);
        buf.m_130130_(msg.animSequence);
        buf.m_130103_(msg.animStartGameTime);
    }

    public static BeastFormStatePacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        int entityId = buf.m_130242_();
        int raceOrdinal = buf.readByte();
        Race[] races = Race.values();
        Race race = (raceOrdinal >= 0 && raceOrdinal < races.length) ? races[raceOrdinal] : Race.HUMAN;
        String bloodlineId = buf.m_130136_(MAX_BLOODLINE_ID_LENGTH);
        boolean humanForm = buf.readBoolean();
        boolean male = buf.readBoolean();
        int animTrack = buf.readByte();
        int animSequence = buf.m_130242_();
        long animStartGameTime = buf.m_130258_();

        return new BeastFormStatePacket(playerId, entityId, race, bloodlineId, humanForm, male,
                animTrack, animSequence, animStartGameTime);
    }

    public static void handle(BeastFormStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Packets arriving in any other direction are marked handled and dropped without touching
        // client state.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        // onStateSync sits behind the DistExecutor CLIENT check and runs on the main thread
        // through enqueueWork.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> BeastFormClient.onStateSync(msg)));
        ctx.setPacketHandled(true);
    }
}
