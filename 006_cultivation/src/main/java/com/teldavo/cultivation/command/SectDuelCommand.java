/*
 * Registers "sectduel <invitation>", which lets a player open a pending sect duel by its id. The
 * command parses the id, reads the duel from the sect saved data, checks that the caller's sect is
 * in its workforce and is side A or B of the duel, and then sends only the caller a "duelopen"
 * snapshot packet that carries the invitation id.
 */
package com.teldavo.cultivation.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectLaborSnapshotPacket;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectDuelCommand {

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("sectduel")
                .then(Commands.m_82129_("invitation", StringArgumentType.word())
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            SectSavedData data = SectSavedData.get(
                                    player.f_8924_);
                            UUID id;
                            // A malformed id ends the command with 0 and sends no message.
                            try {
                                id = UUID.fromString(
                                        StringArgumentType.getString(context, "invitation"));
                            } catch (IllegalArgumentException invalid) {
                                return 0;
                            }
                            CompoundTag duel = data.duel.duel(id);
                            String sect = data.sectIdOf(player);
                            // Any of the three failures, whether it is the check on the duel tag,
                            // the workforce test or a sect on neither side, gets the same expired
                            // message and returns 0.
                            if (duel.m_128456_()
                                    || !data.workforceMember(player, sect)
                                    || (!sect.equals(duel.m_128461_("A"))
                                    && !sect.equals(duel.m_128461_("B")))) {
                                player.m_5661_(Component.m_237115_(
                                                "sect_duel.result.expired"),
                                        false);
                                return 0;
                            }
                            // The snapshot is taken for the caller's sect, and the invitation id
                            // is added so the client knows which duel it opens.
                            CompoundTag snapshot = data.duel.snapshot(player, sect, 0, 0);
                            snapshot.m_128359_("Invitation360", id.toString());
                            // Each packet gets a new random UUID and goes only to the calling
                            // player.
                            ModNetwork.CHANNEL.send(
                                    PacketDistributor.PLAYER.with(() -> player),
                                    new SectLaborSnapshotPacket(
                                            UUID.randomUUID(),
                                            "duelopen",
                                            snapshot));
                            return 1;
                        })));
    }

    private SectDuelCommand() {
    }
}
