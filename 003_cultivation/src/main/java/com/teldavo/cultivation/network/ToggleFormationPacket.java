/*
 * Carries a client request to switch the formation behind the sender's open formation menu on or
 * off. handle queues tryToggleFormation, which can also be called directly. Activation reports the
 * result of tryActivate as one colored chat line per result kind; on success, notes about shell
 * building and sources follow. Deactivation sends one grey line. Both paths then call m_38946_ on
 * the menu, unless the formation was already in the requested state.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.inventory.FormationMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to activate or deactivate the formation of the player's open formation menu.
 * Calls FormationCorePlateBlockEntity.tryActivate() / deactivate().
 */
public class ToggleFormationPacket {
    private final boolean activate;

    public ToggleFormationPacket(boolean activate) {
        this.activate = activate;
    }

    public static void encode(ToggleFormationPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.activate);
    }

    public static ToggleFormationPacket decode(FriendlyByteBuf buf) {
        return new ToggleFormationPacket(buf.readBoolean());
    }

    public static void handle(ToggleFormationPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> tryToggleFormation(ctx.getSender(), msg.activate));
        ctx.setPacketHandled(true);
    }

    /**
     * Returns false when there is no player, the out-of-body check refuses, the open menu is not a
     * FormationMenu, or it has no block entity. It returns true otherwise, including for failed
     * activations and requests that change nothing.
     */
    public static boolean tryToggleFormation(ServerPlayer player, boolean activate) {
        if (player == null) return false;
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        if (!(player.f_36096_ instanceof FormationMenu menu)) {
            return false;
        }
        FormationCorePlateBlockEntity be = menu.getBlockEntity();
        if (be == null) return false;
        if (activate) {
            // Already active: no message is sent and m_38946_ is not called.
            if (be.isActivated()) {
                return true;
            }
            FormationCorePlateBlockEntity.ActivationResult result = be.tryActivate();
            // When the result has no formation type, the name shown comes from the multiple key.
            Component formationName = result.formationType() == null
                    ? Component.m_237115_("formation.teldavo_cultivation.multiple")
                    : Component.m_237115_(result.formationType().translationKey());
            // This switch has no default, so every ActivationResultKind constant needs its own
            // branch here or the switch fails to compile.
            Component reply = switch (result.kind()) {
                case SUCCESS -> Component.m_237110_(
                                "formation.teldavo_cultivation.activated",
                                formationName,
                                result.flagCount())
                        .m_130940_(ChatFormatting.GREEN);
                case CONFLICT -> Component.m_237115_("formation.teldavo_cultivation.fail.conflict")
                        .m_130940_(ChatFormatting.RED);
                case PROTECTION_RECOVERING -> Component.m_237110_(
                                "formation.teldavo_cultivation.fail.protection_recovering",
                                (be.getProtectionRecoveryTicks() + 19) / 20)
                        .m_130940_(ChatFormatting.RED);
                case NO_FLAGS -> Component.m_237115_(
                                "formation.teldavo_cultivation.fail.no_flags")
                        .m_130940_(ChatFormatting.RED);
                case TOO_FEW_FLAGS -> Component.m_237110_(
                                "formation.teldavo_cultivation.fail.too_few_flags",
                                result.detected(),
                                result.required())
                        .m_130940_(ChatFormatting.RED);
                case NO_QI -> Component.m_237115_("formation.teldavo_cultivation.fail.no_qi")
                        .m_130940_(ChatFormatting.RED);
                case FORBIDDEN_DIMENSION -> Component.m_237115_(
                                "message.teldavo_cultivation.inner_world.deployment_forbidden")
                        .m_130940_(ChatFormatting.RED);
            };
            player.m_5661_(reply, false);
            // The extra lines come only after a success and always follow the main reply.
            if (result.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS) {
                if (be.hasPendingShellPlacement()) {
                    player.m_5661_(Component.m_237115_(
                                    "formation.teldavo_cultivation.info.shell_building")
                            .m_130940_(ChatFormatting.AQUA), false);
                }
                // A negative count selects the sources_scanning message, zero the red no_sources
                // warning, and a positive count is shown as a number.
                if (result.sourcesInRange() < 0) {
                    player.m_5661_(Component.m_237115_(
                                    "formation.teldavo_cultivation.info.sources_scanning")
                            .m_130940_(ChatFormatting.AQUA), false);
                } else if (result.sourcesInRange() == 0) {
                    player.m_5661_(Component.m_237115_(
                                    "formation.teldavo_cultivation.warn.no_sources")
                            .m_130940_(ChatFormatting.RED), false);
                } else {
                    player.m_5661_(Component.m_237110_(
                                    "formation.teldavo_cultivation.info.sources",
                                    result.sourcesInRange())
                            .m_130940_(ChatFormatting.AQUA), false);
                }
            }
        } else {
            // Already inactive: no message is sent and m_38946_ is not called.
            if (!be.isActivated()) {
                return true;
            }
            be.deactivate();
            player.m_5661_(Component.m_237115_(
                    "formation.teldavo_cultivation.deactivated")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // Reached only after an activation attempt, successful or not, or an actual deactivation.
        menu.m_38946_();
        return true;
    }
}
