/*
 * Server side of the banner's selection wheel. An open request (action 0) checks the player,
 * applies a five-tick cooldown and replies with the banner's permanent souls plus a new session. A
 * summon request (action 1) must carry that session's server nonce, arrive within 2400 ticks and
 * name a soul still in the slot the client saw; action 2 just closes the session. Ledger, expiry
 * and preview work is reused from BannerStorage. While a banner is held in either hand, attacks
 * and left-clicks on blocks are cancelled.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.network.BannerWheelActionPacket;
import com.teldavo.cultivation.network.BannerWheelPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerWheel {

    /**
     * request is the client's id for the open call and nonce the server's; a close accepts either,
     * a summon only nonce. expires is a tick deadline.
     */
    private record Session(
            UUID request,
            UUID nonce,
            UUID banner,
            InteractionHand hand,
            long expires
    ) {
    }

    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Time of each player's last open request, for the five-tick cooldown.
     */
    private static final Map<ServerPlayer, Long> LAST = new WeakHashMap<>();

    /**
     * The main hand wins when both hands hold a banner; null means neither does.
     */
    public static InteractionHand hand(LivingEntity player) {
        return player.m_21205_().m_150930_(TiankuContent.BANNER.get())
                ? InteractionHand.MAIN_HAND
                : player.m_21206_().m_150930_(TiankuContent.BANNER.get())
                ? InteractionHand.OFF_HAND
                : null;
    }

    public static void action(ServerPlayer player, BannerWheelActionPacket packet) {
        var time = BannerStorage.now(player.m_284548_());
        if (packet.action() == 0) {
            var hand = hand(player);
            if (hand == null
                    || !player.m_6084_()
                    || player.m_5833_()
                    || player.f_36096_ != player.f_36095_
                    || time - LAST.getOrDefault(player, -100L) < 5) {
                return;
            }
            LAST.put(player, time);
            var banner = player.m_21120_(hand);
            var data = BannerLedger.get(player.m_284548_());
            var account = data.account(banner, true);
            BannerStorage.expire(data, account, time);
            var session = new Session(
                    packet.nonce(),
                    UUID.randomUUID(),
                    BannerLedger.key(banner),
                    hand,
                    time + 2400L
            );
            SESSIONS.put(player, session);
            var tag = new CompoundTag();
            tag.m_128362_("Request", session.request);
            tag.m_128362_("Nonce", session.nonce);
            tag.m_128362_("Banner", session.banner);
            tag.m_128356_("Power", account.power);
            tag.m_128405_("Cost", YinluoSetEffects.summonCost(player));
            tag.m_128405_("Hand", hand.ordinal());
            var rows = new ListTag();
            for (var soul : account.souls.values()) {
                if (soul.slot >= 0) {
                    var row = BannerStorage.preview(soul);
                    // Replaces preview's Active flag: a lease alone is not enough, its expires
                    // must also be after the current time.
                    row.m_128379_("Active", soul.lease != null && soul.expires > time);
                    rows.add(row);
                }
            }
            tag.m_128365_("Souls", rows);
            BannerSouls.preview(banner, account);
            player.f_36096_.m_38946_();
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BannerWheelPacket(tag));
            return;
        }
        var session = SESSIONS.get(player);
        if (session == null) {
            return;
        }
        if (packet.action() == 2
                && (session.request.equals(packet.nonce()) || session.nonce.equals(packet.nonce()))) {
            SESSIONS.remove(player);
            return;
        }
        if (packet.action() != 1 || !session.nonce.equals(packet.nonce())) {
            return;
        }
        // Removed before the checks, so one session gives at most one summon attempt, whether or
        // not it succeeds.
        SESSIONS.remove(player);
        if (!player.m_6084_()
                || player.m_5833_()
                || player.f_36096_ != player.f_36095_
                || time > session.expires
                || !session.banner.equals(BannerLedger.key(player.m_21120_(session.hand)))
                || !player.m_21120_(session.hand).m_150930_(TiankuContent.BANNER.get())) {
            return;
        }
        var data = BannerLedger.get(player.m_284548_());
        var account = data.account(session.banner);
        var soul = account == null ? null : account.souls.get(packet.soul());
        // The slot must equal the one the client was shown, so a soul moved since opening is
        // refused.
        if (soul == null || soul.slot < 0 || soul.slot != packet.slot()) {
            return;
        }
        var summoned = BannerSouls.summonSelected(player, player.m_21120_(session.hand), soul.id);
        // Reports the outcome in the player's action bar using a translation key with the soul's
        // name.
        player.m_5661_(Component.m_237110_(summoned
                ? "wanhun.wheel.summoned"
                : "wanhun.wheel.unavailable", soul.name), true);
    }

    /**
     * Highest priority so the cancel runs before normal-priority listeners; a banner in either
     * hand stops the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (hand(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }

    /**
     * Same rule for left-clicking blocks, so a held banner cannot start mining.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (hand(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }
}
