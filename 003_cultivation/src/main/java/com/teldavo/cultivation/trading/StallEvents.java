/*
 * Forge event handlers that turn clicks on a trading stall into purchases and guard stalls against
 * non-owners. A left click cancels the break and sends a StallBuyPacket from the client. purchase
 * is the server side of that request: it checks the request again and calls stall.buy. A sneaking
 * owner's right click is sent to the block instead of the held item, and a break by anyone but the
 * owner is cancelled. holdingPayment is shared by the client-side click check and the server-side
 * purchase check.
 */
package com.teldavo.cultivation.trading;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StallBuyPacket;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class StallEvents {
    private StallEvents() {}

    /** 左键摊位时取消破坏，并由客户端向服务器发送购买请求；店主蹲下且未持付款物时照常处理。 */
    @SubscribeEvent
    public static void click(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof TradingStallBlockEntity stall)) return;
        Player player = event.getEntity();
        // The event is not cancelled in this case, so a sneaking owner with empty or non-payment
        // hands can still break the stall normally.
        if (stall.owns(player) && player.m_6144_() && !holdingPayment(stall, player)) return;
        event.setCanceled(true);
        // Only the START action sends a packet, so each press sends one request rather than one
        // per later action of the same click.
        if (event.getLevel().f_46443_ && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            ModNetwork.CHANNEL.sendToServer(new StallBuyPacket(event.getPos()));
        }
    }

    /** 服务端处理购买请求：校验区块、距离、视线与冷却后以主手付款购买。 */
    public static void purchase(ServerPlayer sp, BlockPos pos) {
        // Requests are dropped for blocks in non-resident chunks, beyond the 36 limit from the
        // block centre, or without a stall there.
        if (!ChunkResidency.isResident(sp.m_284548_(), pos) || sp.m_20238_(Vec3.m_82512_(pos)) > 36
                || !(sp.m_9236_().m_7702_(pos) instanceof TradingStallBlockEntity stall)) return;
        var eye = sp.m_146892_();
        // The ray runs 6 blocks along the look vector from the eye, and it must hit exactly this
        // position, so a stall hidden behind another block cannot be bought from.
        var hit = ChunkResidency.residentClip(sp.m_284548_(), eye, eye.m_82549_(sp.m_20154_().m_82490_(6)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp);
        if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(pos)) return;
        long now = sp.m_9236_().m_46467_();
        long last = sp.getPersistentData().m_128454_("StallPurchaseTick");
        // Requests within 5 ticks of the last accepted one are dropped: with last=100, tick 104 is
        // ignored and 105 goes through. A stored tick above now, or none stored, never blocks.
        if (last > 0 && now >= last && now - last < 5) return;
        // The tick is stored before the remaining checks, so a request that fails later still
        // starts the cooldown.
        sp.getPersistentData().m_128356_("StallPurchaseTick", now);
        // 以服务器侧的主手物品与玩家状态为准。
        if (sp.m_21205_().m_41619_() || !sp.m_6084_() || sp.m_5833_()
                || !TalismanExecutor.canUseOrdinaryTalisman(sp)) return;
        boolean paying = holdingPayment(stall, sp);
        if (!paying) { sp.m_5661_(TradingStallBlockEntity.text("hold_payment"), true); return; }
        // Sneaking asks for 64 units at once, otherwise for 1.
        int times = sp.m_6144_() ? 64 : 1;
        stall.buy(sp, times);
    }

    public static boolean holdingPayment(TradingStallBlockEntity stall, Player player) {
        // A price matches the held item either exactly or, when that price is in copper coins
        // (value 1), whenever the held item is any coin.
        return !player.m_21205_().m_41619_() && stall.prices.stream().anyMatch(price ->
                price.matches(player.m_21205_())
                        || StallTrading.coinValue(price.item) == 1 && StallTrading.coinValue(player.m_21205_()) > 0);
    }

    /** 店主蹲下右键摊位时使用方块而不使用手中物品。 */
    @SubscribeEvent
    public static void manage(PlayerInteractEvent.RightClickBlock event) {
        if (event.getUseBlock() == Event.Result.DENY) return;
        if (!event.getEntity().m_6144_()
                || !(event.getLevel().m_7702_(event.getPos()) instanceof TradingStallBlockEntity stall)
                || !stall.owns(event.getEntity())) return;
        event.setUseBlock(Event.Result.ALLOW);
        event.setUseItem(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_7702_(event.getPos()) instanceof TradingStallBlockEntity stall
                && !stall.owns(event.getPlayer())) {
            event.setCanceled(true);
        }
    }
}
