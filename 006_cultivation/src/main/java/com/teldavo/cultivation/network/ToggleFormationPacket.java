/*
 * Handles a client request to start or stop the formation bound to the menu the player has open.
 * The flag crosses the wire as one boolean. handle moves the work to the server thread, where
 * tryToggleFormation gets the block entity from the sender's open menu and does not rely on any
 * position from the client. Activation reports its result kind to the player, and deactivation
 * runs between the sect guard hooks. Both paths end by pushing the menu's changed data to the
 * client.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectArrayGuard274;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.inventory.FormationMenu;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端 -> 服务端：在阵法管理界面点击「启动」/「撤去」按钮。
 *
 * <p><b>服务端权威重验：</b>启停动的是服务端 {@link FormationCorePlateBlockEntity}，不可信客户端
 * 只说一句"我点了启动"。{@link #tryToggleFormation} 取菜单绑定的阵核 BE，复核菜单仍有效、
 * BE 与玩家同处一个世界且仍注册在其位置上，才执行启停。</p>
 */
public class ToggleFormationPacket {

    /**
     * True asks to start the formation and false asks to stop it; the packet sends no other data.
     */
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
        // The sender is read inside the queued task, and tryToggleFormation returns early when it
        // is null.
        ctx.enqueueWork(() -> tryToggleFormation(ctx.getSender(), msg.activate));
        ctx.setPacketHandled(true);
    }

    /**
     * 按玩家当前打开的阵法菜单启动或撤去阵法，并向玩家发送结果消息。
     * 校验不通过时返回 false；已处于目标状态或操作完成时返回 true。
     */
    public static boolean tryToggleFormation(ServerPlayer sender, boolean activate) {
        if (sender == null) return false;
        // 元神出窍期间拒绝操作阵法。
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(sender)) return false;
        // Only a formation menu that is open on the sender is accepted, so a packet that arrives
        // after the screen closed, or while another container is open, does nothing.
        if (!(sender.f_36096_ instanceof FormationMenu menu)) return false;

        FormationCorePlateBlockEntity be = menu.getBlockEntity();
        if (be == null) return false;
        // 复核菜单仍有效 + BE 与玩家同一世界 + BE 仍注册在自家位置。
        boolean valid = menu.m_6875_(sender)
                && be.m_58904_() == sender.m_9236_()
                && sender.m_9236_().m_7702_(be.m_58899_()) == be;
        // A failed check returns false and sends the player no message.
        if (!valid) return false;

        if (activate) {
            if (be.isActivated()) return true; // 幂等：已启动则忽略
            // Every result kind, success or failure, falls through to the reply and the menu
            // update, so this branch returns true even when activation was refused.
            FormationCorePlateBlockEntity.ActivationResult result = be.tryActivate(sender);
            // A null formation type is shown with the generic multiple-formations name instead of
            // a specific one.
            Component formationName = result.formationType() == null
                    ? Component.m_237115_("formation.teldavo_cultivation.multiple")
                    : Component.m_237115_(result.formationType().translationKey());
            Component reply = switch (result.kind()) {
                case SUCCESS -> Component.m_237110_(
                        "formation.teldavo_cultivation.activated",
                        formationName, result.flagCount()
                ).m_130940_(ChatFormatting.GREEN);
                case CONFLICT -> Component.m_237115_(
                        "formation.teldavo_cultivation.fail.conflict"
                ).m_130940_(ChatFormatting.RED);
                case PROTECTION_RECOVERING -> Component.m_237110_(
                        "formation.teldavo_cultivation.fail.protection_recovering",
                        (be.getProtectionRecoveryTicks() + 19) / 20
                ).m_130940_(ChatFormatting.RED);
                case NO_FLAGS -> Component.m_237115_(
                        "formation.teldavo_cultivation.fail.no_flags"
                ).m_130940_(ChatFormatting.RED);
                case TOO_FEW_FLAGS -> Component.m_237110_(
                        "formation.teldavo_cultivation.fail.too_few_flags",
                        result.detected(), result.required()
                ).m_130940_(ChatFormatting.RED);
                case NO_QI -> Component.m_237115_(
                        "formation.teldavo_cultivation.fail.no_qi"
                ).m_130940_(ChatFormatting.RED);
                case FORBIDDEN_DIMENSION -> Component.m_237115_(
                        "message.teldavo_cultivation.inner_world.deployment_forbidden"
                ).m_130940_(ChatFormatting.RED);
            };
            // False sends the reply to chat rather than the action bar.
            sender.m_5661_(reply, false);
            if (result.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS) {
                // 阵壳仍待放置时提示正在构筑。
                if (be.hasPendingShellPlacement()) {
                    sender.m_5661_(Component.m_237115_(
                            "formation.teldavo_cultivation.info.shell_building"
                    ).m_130940_(ChatFormatting.AQUA), false);
                }
                // A negative count selects the scanning notice, zero gives a red warning, and a
                // positive count is shown as the number of sources.
                if (result.sourcesInRange() < 0) {
                    sender.m_5661_(Component.m_237115_(
                            "formation.teldavo_cultivation.info.sources_scanning"
                    ).m_130940_(ChatFormatting.AQUA), false);
                } else if (result.sourcesInRange() == 0) {
                    sender.m_5661_(Component.m_237115_(
                            "formation.teldavo_cultivation.warn.no_sources"
                    ).m_130940_(ChatFormatting.RED), false);
                } else {
                    sender.m_5661_(Component.m_237110_(
                            "formation.teldavo_cultivation.info.sources", result.sourcesInRange()
                    ).m_130940_(ChatFormatting.AQUA), false);
                }
            }
        } else {
            if (!be.isActivated()) return true; // 幂等：本就未启动
            // The guard decision is taken while the formation is still active and is handed to the
            // after-hook, so the two hooks must stay on either side of deactivate.
            SectArrayGuard274.Decision disarmDecision = SectArrayGuard274.beforeManualDisarm(sender, be);
            be.deactivate();
            SectArrayGuard274.afterManualDisarm(sender, be, disarmDecision);
            sender.m_5661_(
                    Component.m_237115_("formation.teldavo_cultivation.deactivated")
                            .m_130940_(ChatFormatting.GRAY),
                    false
            );
        }
        // 让容器下发一轮状态变更。
        menu.m_38946_();
        return true;
    }
}
