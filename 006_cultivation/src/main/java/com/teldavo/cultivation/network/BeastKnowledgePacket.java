/*
 * Sends the spell ids an entity has learned, plus a body bonus, to the client, tagged with the
 * entity id and UUID. Decode caps the list length at the number of Spell constants and copies the
 * list into an unmodifiable one. On the client, the data is applied only to a living entity whose
 * id and UUID both match.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BeastKnowledgePacket(int entityId, UUID actor, List<String> spells, int bodyBonus) {
    public static void encode(BeastKnowledgePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130077_(packet.actor);
        buf.m_130130_(packet.spells.size());
        // Each id uses a limit of 128, matching the read in decode.
        for (String id : packet.spells) buf.m_130072_(id, 128);
        // Negative bonuses are clamped to 0 both here and in decode. For example, -3 is sent and
        // read back as 0.
        buf.m_130130_(Math.max(0, packet.bodyBonus));
    }

    public static BeastKnowledgePacket decode(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        UUID actor = buf.m_130259_();
        int count = buf.m_130242_();
        // The count is checked before any string is read. With N Spell constants, N is accepted
        // and N+1 or any negative count throws. Duplicate ids are not checked.
        if (count < 0 || count > Spell.values().length) {
            throw new IllegalArgumentException("Beast knowledge count");
        }
        ArrayList<String> spells = new ArrayList<>(count);
        for (int i = 0; i < count; i++) spells.add(buf.m_130136_(128));
        // The bonus is read last, matching encode, and the copied list cannot be modified
        // afterwards.
        return new BeastKnowledgePacket(id, actor, List.copyOf(spells), Math.max(0, buf.m_130242_()));
    }

    private static final class Client {
        static void accept(BeastKnowledgePacket packet) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity entity = level.m_6815_(packet.entityId);
            // Both a LivingEntity and a matching UUID are required. Otherwise neither the snapshot
            // nor the bonus is applied.
            if (entity instanceof LivingEntity actor && entity.m_20148_().equals(packet.actor)) {
                BeastLearnedArts.acceptSnapshot(actor, packet.spells);
                // The bonus is stored under a fixed persistent-data key after the learned-art
                // snapshot has been handed over.
                actor.getPersistentData().m_128405_("teldavo_cultivation:learned_art_body_bonus", packet.bodyBonus);
            }
        }
    }

    public static void handle(BeastKnowledgePacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.accept(packet)));
        context.setPacketHandled(true);
    }
}
