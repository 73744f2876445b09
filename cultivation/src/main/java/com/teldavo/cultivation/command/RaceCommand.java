package com.teldavo.cultivation.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin command {@code /teldavo race set <player> <race> [bloodline]} (permission level 2): converts
 * a player to another race. The conversion keeps the player's data consistent with the new race:
 * the physique moves into the race's pool, beast-blooded races get a bloodline (the named one, else
 * one seeded by the player's UUID) and own no spirit root, a human loses any bloodline and gets a
 * real spirit root back (seeded by the UUID, so a round trip lands on the same root), and the form
 * resets (a human reads as human form, every other race starts in its own form).
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RaceCommand {

    private RaceCommand() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("teldavo")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("race")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("race", StringArgumentType.word())
                                                .executes(ctx -> set(ctx, null))
                                                .then(Commands.m_82129_("bloodline", StringArgumentType.word())
                                                        .executes(ctx -> set(ctx,
                                                                StringArgumentType.getString(ctx, "bloodline")))))))));
    }

    private static int set(CommandContext<CommandSourceStack> ctx, @Nullable String bloodlineId)
            throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String raceId = StringArgumentType.getString(ctx, "race");
        Race race = Race.fromId(raceId);
        BeastLineage lineage = BeastLineage.byId(bloodlineId);
        // An unknown race or bloodline id is refused before anything changes.
        if (!race.id().equals(raceId)) {
            ctx.getSource().m_81352_(Component.m_237110_("command.teldavo_cultivation.race.unknown", raceId));
            return 0;
        }
        if (bloodlineId != null && lineage == null) {
            ctx.getSource().m_81352_(Component.m_237110_("command.teldavo_cultivation.race.unknown_bloodline", bloodlineId));
            return 0;
        }
        CultivationData data = CultivationCapability.get(target).orElse(null);
        if (data == null) return 0;
        applyRace(target, data, race, lineage);
        ctx.getSource().m_288197_(() -> Component.m_237110_("command.teldavo_cultivation.race.set",
                target.m_5446_(), Component.m_237115_(race.translationKey())), true);
        return 1;
    }

    /** Converts the player to {@code race}, with {@code lineage} as the bloodline when one is named. */
    public static void applyRace(ServerPlayer player, CultivationData data, Race race, @Nullable BeastLineage lineage) {
        Race next = race == null ? Race.HUMAN : race;
        long seed = seed(player.m_20148_());
        // setRace resets the blood share on a real change and drops a bloodline the race cannot have.
        data.setRace(next);
        List<Physique> pool = Physique.selectableValues(next);
        if (!pool.isEmpty() && !pool.contains(data.getPhysique())) {
            data.setPhysique(pool.get((int) Math.floorMod(seed, (long) pool.size())));
        }
        if (next.hasBeastBloodline()) {
            if (lineage != null) {
                data.setBloodline(lineage);
            } else if (data.getBloodline() == null) {
                BeastLineage[] initial = BeastLineage.initialValues();
                data.setBloodline(initial[(int) Math.floorMod(seed, (long) initial.length)]);
            }
            // Beast blood owns no spirit root.
            data.setSpiritRoot(SpiritRoot.NONE);
        } else if (next == Race.HUMAN) {
            data.setBloodline(null);
            if (!data.getSpiritRoot().isSelectableRoot()) {
                List<SpiritRoot> roots = SpiritRoot.selectableValues();
                data.setSpiritRoot(roots.get((int) Math.floorMod(seed, (long) roots.size())));
            }
        } else if (!next.hasSpiritRoot()) {
            data.setSpiritRoot(SpiritRoot.NONE);
        }
        // Any change of race resets the form; a human is always in human form.
        data.setHumanForm(next == Race.HUMAN);
        CapabilityEvents.syncToClient(player);
    }

    private static long seed(UUID id) {
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }
}
