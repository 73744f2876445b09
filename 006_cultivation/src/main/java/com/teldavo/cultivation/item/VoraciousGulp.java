/*
 * Lets a player whose VORACIOUS_GULP spell is usable consume supported food and pills quickly
 * while holding use. intent records a press or release, tagged with a sequence number, into a
 * per-player Session that remembers the hand, selected slot, held stack and a copy of it. The
 * RightClickItem handler sends each click through use, which consumes at most once per tick under
 * 20-tick gates and stops the hold by sending a GulpStopPacket. Eating durations are cut to 1
 * while a session is valid. A per-tick check stops sessions that became invalid, and sessions are
 * dropped on logout and server stop.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.GulpStopPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * 贪食：按住右键迅速吞下手中消耗品。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class VoraciousGulp {

    /**
     * Weak keys let an entry vanish once its Player is unreachable; logout and server stop also
     * remove entries explicitly.
     */
    private static final Map<Player, Session> SESSIONS = new WeakHashMap<>();

    private static final class Session {

        /**
         * Both start at Long.MIN_VALUE. first is set at the first consumption of a hold and last
         * at the most recent consumption.
         */
        long first = Long.MIN_VALUE;
        long last = Long.MIN_VALUE;
        /**
         * began is the tick the hold was pressed. sequence ties a release and the stop packet to
         * that hold.
         */
        long began;
        int sequence;
        int slot;
        boolean held;
        boolean consumed;
        boolean stopped;
        InteractionHand hand;
        /**
         * stack is the live held instance, compared by identity in valid. fingerprint is a copy
         * made at press time, compared with ItemStack.m_150942_.
         */
        ItemStack stack = ItemStack.f_41583_;
        ItemStack fingerprint = ItemStack.f_41583_;
        Level level;
    }

    private VoraciousGulp() {
    }

    /**
     * A missing player or capability counts as disabled. Soul state, or the spell not being
     * usable, also disables it.
     */
    public static boolean enabled(Player p) {
        return p != null && p.m_6084_() && !p.m_5833_() && CultivationCapability.get(p)
                .map(d -> !d.isSoulState() && d.isSpellUsable(Spell.VORACIOUS_GULP)).orElse(false);
    }

    public static boolean supported(ItemStack stack) {
        if (stack.m_41619_()
                || stack.m_41720_() instanceof LifeCreationPillItem
                || stack.m_41720_() instanceof SpiritRootCleansingPillItem)
            return false;
        return stack.m_41614_()
                || stack.m_41720_() instanceof CultivationFruitItem
                || stack.m_41720_() instanceof PillItem
                || stack.m_41720_() instanceof LifespanPillItem
                || stack.m_41720_() instanceof RerollPillItem
                || stack.m_41720_() instanceof ProgressionPillItem
                || stack.m_41720_() instanceof EternalQiPillItem
                || stack.m_41720_() instanceof FoundationMaterialItem
                || stack.m_41720_() instanceof GoldenCoreMaterialItem material && material.edible()
                || stack.m_41720_() instanceof HumanBloodEssenceItem
                || stack.m_41720_() instanceof BeastBloodEssenceItem;
    }

    private static long now(Player p) {
        return p.m_20194_().m_129783_().m_46467_();
    }

    public static void intent(ServerPlayer p, int sequence, InteractionHand hand, boolean down) {
        Session s = SESSIONS.computeIfAbsent(p, ignored -> new Session());
        // A release applies only if its sequence matches the current hold, so a late release from
        // an older hold cannot end a newer one.
        if (!down) {
            if (s.sequence == sequence) {
                s.held = false;
                s.stopped = true;
            }
            return;
        }
        // A press is ignored while a hold is active, when the spell or item is not allowed, or
        // when f_36096_ is not f_36095_.
        if (s.held || !enabled(p) || !supported(p.m_21120_(hand)) || p.f_36096_ != p.f_36095_) {
            return;
        }
        s.sequence = sequence;
        s.hand = hand;
        s.slot = p.m_150109_().f_35977_;
        s.stack = p.m_21120_(hand);
        // The copy is taken before any consumption changes the stack, so valid can detect later
        // changes.
        s.fingerprint = s.stack.m_41777_();
        s.level = p.m_9236_();
        s.held = true;
        s.stopped = false;
        s.consumed = false;
        s.began = now(p);
    }

    /**
     * A session stays valid only while the spell is usable, the hold is active, and the level and
     * menu match. The selected slot must not have moved, and the hand must hold the same instance
     * that still matches the fingerprint.
     */
    private static boolean valid(Player p, Session s) {
        return enabled(p) && s.held && s.level == p.m_9236_() && p.f_36096_ == p.f_36095_
                && s.slot == p.m_150109_().f_35977_
                && p.m_21120_(s.hand) == s.stack
                && ItemStack.m_150942_(s.stack, s.fingerprint);
    }

    /**
     * The stopped flag makes this run once per hold. limit only decides whether the player gets a
     * message; the packet carrying the hold's sequence is sent in both cases.
     */
    private static void stop(ServerPlayer p, Session s, boolean limit) {
        if (s.stopped) return;
        s.stopped = true;
        if (limit) {
            p.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.gulp.stopped"), true);
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new GulpStopPacket(s.sequence));
    }

    public static InteractionResultHolder<ItemStack> use(Level level, Player p,
                                                         InteractionHand hand) {
        // Null tells rightClick not to take over the click; every non-null result cancels the
        // event.
        if (!enabled(p) || !supported(p.m_21120_(hand))) return null;
        if (level.f_46443_) return InteractionResultHolder.m_19090_(p.m_21120_(hand));
        if (!(p instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19100_(p.m_21120_(hand));
        }
        Session s = SESSIONS.get(p);
        // Without an active hold, m_19100_ is returned and the event is still cancelled, so the
        // item's own use does not run while gulping applies.
        if (s == null || s.stopped || !s.held) {
            return InteractionResultHolder.m_19100_(p.m_21120_(hand));
        }
        // A click with the other hand, or a session that is no longer valid, ends the hold without
        // a message.
        if (s.hand != hand || !valid(p, s)) {
            stop(sp, s, false);
            return InteractionResultHolder.m_19100_(p.m_21120_(hand));
        }
        long tick = now(p);
        // last limits consumption to once per game tick, and GameTimeSentinel.due checks first
        // against 20. After the first item of a hold, nothing more is consumed until 20 ticks past
        // began. For example, with began at 100 the second item comes no earlier than tick 120.
        if (s.last == tick || !GameTimeSentinel.due(s.first, tick, 20L)
                || (s.consumed && tick - s.began < 20L)) {
            return InteractionResultHolder.m_19100_(p.m_21120_(hand));
        }
        FoodProperties food = s.stack.getFoodProperties(p);
        // Food the player cannot eat under m_36391_ ends the hold with a message;
        // CultivationFruitItem skips this check.
        if (food != null && !(s.stack.m_41720_() instanceof CultivationFruitItem)
                && !p.m_36391_(food.m_38747_())) {
            stop(sp, s, true);
            return InteractionResultHolder.m_19100_(s.stack);
        }
        // From the second item on, GulpBenefits.nextEffective must agree, or the hold stops with a
        // message.
        if (s.consumed && !GulpBenefits.nextEffective(sp, s.stack)) {
            stop(sp, s, true);
            return InteractionResultHolder.m_19100_(s.stack);
        }
        // first is set only at the first consumption of each hold, because intent resets consumed
        // on every press.
        if (!s.consumed) s.first = tick;
        s.consumed = true;
        s.last = tick;
        // Edible stacks go through m_41682_, and the eating handler then cuts their duration.
        // Other items call m_41671_ directly, and the returned stack replaces the hand contents.
        if (s.stack.m_41614_()) return s.stack.m_41682_(level, p, hand);
        ItemStack result = s.stack.m_41671_(level, p);
        p.m_21008_(hand, result);
        p.m_150109_().m_6596_();
        return InteractionResultHolder.m_19090_(result);
    }

    @SubscribeEvent
    public static void eating(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !event.getItem().m_41614_()) return;
        Session session = SESSIONS.get(p);
        if (session != null && !session.stopped && valid(p, session)
                && event.getDuration() > 1) {
            event.setDuration(1);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void rightClick(PlayerInteractEvent.RightClickItem e) {
        var result = use(e.getLevel(), e.getEntity(), e.getHand());
        if (result != null) {
            // The holder's m_19089_ value becomes the cancellation result. HIGH priority lets this
            // run before normal-priority listeners.
            e.setCancellationResult(result.m_19089_());
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(p);
        // Runs only in the END phase for server players. Held, unstopped sessions that fail valid
        // are stopped without a message, which still sends the stop packet.
        if (s != null && s.held && !s.stopped && !valid(p, s)) stop(p, s, false);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        SESSIONS.remove(e.getEntity());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // All sessions are dropped when the server stops, so no Player entries carry over into a
        // later server run.
        SESSIONS.clear();
    }
}
