/*
 * Sends a companion profile to the client for CompanionProfiles.accept. It holds the subject UUID,
 * intimacy, partner name, kind, realm, the known and bondLearned flags, practice rounds, gender,
 * lifespan and an NBT compound of mentorship data.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.CompanionProfiles;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CompanionProfilePacket(UUID subject, int intimacy, Component partnerName,
        String kind, Component realm, boolean known, boolean bondLearned, int practiceRounds,
        int gender, int lifespan, CompoundTag mentorship) {
    /**
     * Shorter constructor for profiles without mentorship data. It fills in an empty CompoundTag,
     * so encode always has a tag to write.
     */
    public CompanionProfilePacket(UUID subject, int intimacy, Component partnerName, String kind,
            Component realm, boolean known, boolean bondLearned, int practiceRounds,
            int gender, int lifespan) {
        this(subject, intimacy, partnerName, kind, realm, known, bondLearned,
                practiceRounds, gender, lifespan, new CompoundTag());
    }

    public static void encode(CompanionProfilePacket m, FriendlyByteBuf b) {
        b.m_130077_(m.subject); b.m_130130_(m.intimacy);
        // kind is limited to 16 characters in both encode and decode.
        b.m_130083_(m.partnerName); b.m_130072_(m.kind, 16);
        b.m_130083_(m.realm); b.writeBoolean(m.known); b.writeBoolean(m.bondLearned);
        b.m_130130_(m.practiceRounds); b.m_130130_(m.gender); b.m_130130_(m.lifespan);
        b.m_130079_(m.mentorship);
    }
    public static CompanionProfilePacket decode(FriendlyByteBuf b) {
        // The reads happen in the written order because Java evaluates arguments left to right.
        // practiceRounds is clamped at zero, so a sent -3 becomes 0, while gender and lifespan are
        // kept exactly as read.
        return new CompanionProfilePacket(b.m_130259_(), b.m_130242_(), b.m_130238_(),
                b.m_130136_(16), b.m_130238_(), b.readBoolean(), b.readBoolean(),
                Math.max(0, b.m_130242_()), b.m_130242_(), b.m_130242_(), b.m_130260_());
    }
    public static void handle(CompanionProfilePacket m, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CompanionProfiles.accept(m)));
        ctx.setPacketHandled(true);
    }
}
