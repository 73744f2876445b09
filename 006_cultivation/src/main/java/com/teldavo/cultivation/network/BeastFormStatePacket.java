/*
 * Holds an immutable snapshot of a player's beast-form state for the client: ids, race, bloodline,
 * form flags, animation track, sequence and start time, growth stage and skin index. The
 * constructors form a chain in which each shorter one fills one default and delegates, ending at
 * the twelve-argument constructor that normalises its inputs. encode writes the fields in a fixed
 * order, and decode reads them back and rebuilds through that full constructor. handle ignores any
 * packet not going server to client and queues BeastFormClient.onStateSync on the client side.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.race.Race;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class BeastFormStatePacket {

    /** Maximum length of the bloodline id on the wire. */
    private static final int MAX_BLOODLINE_ID_LENGTH = 64;

    private final UUID playerId;
    private final int entityId;

    /** Race; falls back to HUMAN when null or unknown. */
    private final Race race;

    /** Beast bloodline id; empty when none. */
    private final String bloodlineId;

    private final boolean humanForm;
    private final boolean male;

    /**
     * True only when it was requested, humanForm is true and the bloodline is exactly "baishe".
     */
    private final boolean halfForm;
    /**
     * Set to -1 by every constructor that does not take a skin argument.
     */
    private final int humanSkin;

    /**
     * Sent as one byte and read back signed, so values outside -128 to 127 do not survive. For
     * example, 200 arrives as -56.
     */
    private final int animTrack;

    private final int animSequence;

    /** Animation start game time. */
    private final long animStartGameTime;

    /**
     * Already passed through BeastBodyGrowth.safeStage. It is sent as one byte and read unsigned,
     * so the wire range is 0 to 255.
     */
    private final int growthStage;

    public int humanSkin() { return humanSkin; }

    public boolean halfForm() { return halfForm; }

    public int growthStage() { return growthStage; }

    /**
     * Shortest form. It sets male to true, and the chain then adds growth stage 0, halfForm false
     * and skin -1.
     */
    public BeastFormStatePacket(UUID playerId,
                                int entityId,
                                Race race,
                                String bloodlineId,
                                boolean humanForm,
                                int animTrack,
                                int animSequence,
                                long animStartGameTime) {
        this(playerId, entityId, race, bloodlineId, humanForm, true, animTrack, animSequence, animStartGameTime);
    }

    /** Growth stage defaults to 0. */
    public BeastFormStatePacket(UUID playerId,
                                int entityId,
                                Race race,
                                String bloodlineId,
                                boolean humanForm,
                                boolean male,
                                int animTrack,
                                int animSequence,
                                long animStartGameTime) {
        this(playerId, entityId, race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, 0);
    }

    /** Half form defaults to false. */
    public BeastFormStatePacket(UUID playerId,
                                int entityId,
                                Race race,
                                String bloodlineId,
                                boolean humanForm,
                                boolean male,
                                int animTrack,
                                int animSequence,
                                long animStartGameTime,
                                int growthStage) {
        this(playerId, entityId, race, bloodlineId, humanForm, male, animTrack, animSequence,
                animStartGameTime, growthStage, false);
    }

    /**
     * Delegates with a skin index of -1.
     */
    public BeastFormStatePacket(UUID playerId,
                                int entityId,
                                Race race,
                                String bloodlineId,
                                boolean humanForm,
                                boolean male,
                                int animTrack,
                                int animSequence,
                                long animStartGameTime,
                                int growthStage,
                                boolean halfForm) {
        this(playerId, entityId, race, bloodlineId, humanForm, male, animTrack, animSequence,
                animStartGameTime, growthStage, halfForm, -1);
    }

    /**
     * Every other constructor ends here, so the normalising rules below apply to each instance,
     * decoded ones included.
     */
    public BeastFormStatePacket(UUID playerId,
                                int entityId,
                                Race race,
                                String bloodlineId,
                                boolean humanForm,
                                boolean male,
                                int animTrack,
                                int animSequence,
                                long animStartGameTime,
                                int growthStage,
                                boolean halfForm,
                                int humanSkin) {
        this.humanSkin = humanSkin;
        // This uses the raw bloodlineId, so a null bloodline yields false. For example, humanForm
        // false with "baishe" also gives false.
        this.halfForm = halfForm && humanForm && "baishe".equals(bloodlineId);
        // safeStage receives the raw bloodlineId, which may still be null because the empty-string
        // substitution happens later.
        this.growthStage = BeastBodyGrowth.safeStage(bloodlineId, growthStage);
        this.playerId = playerId;
        this.entityId = entityId;
        // A null race becomes HUMAN and a null bloodline becomes "", so encode never writes a
        // null.
        this.race = race == null ? Race.HUMAN : race;
        this.bloodlineId = bloodlineId == null ? "" : bloodlineId;
        this.humanForm = humanForm;
        this.male = male;
        this.animTrack = animTrack;
        this.animSequence = animSequence;
        this.animStartGameTime = animStartGameTime;
    }

    public UUID playerId() {
        return playerId;
    }

    public int entityId() {
        return entityId;
    }

    public Race race() {
        return race;
    }

    public String bloodlineId() {
        return bloodlineId;
    }

    public boolean humanForm() {
        return humanForm;
    }

    public boolean male() {
        return male;
    }

    public int animTrack() {
        return animTrack;
    }

    public int animSequence() {
        return animSequence;
    }

    public long animStartGameTime() {
        return animStartGameTime;
    }

    public static void encode(BeastFormStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130130_(msg.entityId);
        // Race is sent as its declaration ordinal in one byte, so both sides must share the same
        // Race constant order.
        buf.writeByte(msg.race.ordinal());
        buf.m_130072_(msg.bloodlineId, MAX_BLOODLINE_ID_LENGTH);
        buf.writeBoolean(msg.humanForm);
        buf.writeBoolean(msg.male);
        buf.writeByte(msg.animTrack);
        buf.m_130130_(msg.animSequence);
        buf.m_130103_(msg.animStartGameTime);
        buf.writeByte(msg.growthStage);
        buf.writeBoolean(msg.halfForm);
        buf.m_130130_(msg.humanSkin);
    }

    public static BeastFormStatePacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        int entityId = buf.m_130242_();
        // The byte is read signed, so a negative ordinal or one past the last constant falls back
        // to HUMAN.
        int raceOrdinal = buf.readByte();
        Race[] races = Race.values();
        Race race = raceOrdinal >= 0 && raceOrdinal < races.length ? races[raceOrdinal] : Race.HUMAN;
        String bloodlineId = buf.m_130136_(MAX_BLOODLINE_ID_LENGTH);
        boolean humanForm = buf.readBoolean();
        boolean male = buf.readBoolean();
        int animTrack = buf.readByte();
        int animSequence = buf.m_130242_();
        long animStartGameTime = buf.m_130258_();
        int growthStage = buf.readUnsignedByte();
        boolean halfForm = buf.readBoolean();
        int humanSkin = buf.m_130242_();
        // Rebuilding through the full constructor applies the halfForm and growth-stage rules
        // again on the receiving side.
        return new BeastFormStatePacket(playerId, entityId, race, bloodlineId, humanForm, male, animTrack, animSequence, animStartGameTime, growthStage, halfForm, humanSkin);
    }

    public static void handle(BeastFormStatePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Packets arriving in any other direction are marked handled and dropped without queuing
        // work.
        if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            ctx.setPacketHandled(true);
            return;
        }
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BeastFormClient.onStateSync(msg)));
        ctx.setPacketHandled(true);
    }
}
