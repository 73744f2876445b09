/*
 * Keeps fox entities from dying by severing one of their tails, and keeps clients told of each
 * fox's tail count and mask. trySave takes the incoming damage, severs a tail, drops it as an item
 * and restores the entity. broadcast sends a snapshot packet and stores a numeric signature in
 * persistent data. tick compares that signature every 20 f_19797_ to spot changes. Tracking,
 * login, dimension change and respawn push fresh snapshots, and clone carries the tail compound
 * onto the new player.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.QingqiuTailPacket;
import com.teldavo.cultivation.registry.QingqiuItems;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** 殒命护身：生命将归零时断尾顶命，并把尾巴状态同步给客户端。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuTailHandler {
    /**
     * Holds tails * 1024 + mask from the last broadcast, so tick can tell whether anything changed
     * since.
     */
    private static final String SENT = "teldavo_cultivation:qingqiu_tail_sent";
    /**
     * Level time of the last successful save, read by the same-tick guard in trySave.
     */
    private static final String SAVED_AT = "teldavo_cultivation:qingqiu_tail_saved_at";

    private QingqiuTailHandler() {
    }

    /** 返回 true 表示真身已经被保住。 */
    public static boolean trySave(LivingEntity entity, DamageSource source) {
        // Only server-side foxes hit by damage that LethalSaveDamageRules allows to be prevented
        // qualify; anything else is left to die normally.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !QingqiuFoxRules.isFox(entity)
                || !LethalSaveDamageRules.canPrevent(source)) {
            return false;
        }

        // A successful DemonBurstHandler burst counts as the save, so no tail is spent.
        if (DemonBurstHandler.tryBurst(entity, source)) return true;
        long now = level.m_46467_();
        // 同一 tick 内已断过尾且仍存活时，不再重复断尾
        if (entity.getPersistentData().m_128441_(SAVED_AT)
                && entity.getPersistentData().m_128454_(SAVED_AT) == now && entity.m_21223_() > 0.F) return true;

        // A negative slot means no tail could be severed, so the entity is not saved.
        int slot = QingqiuTailState.sever(entity);
        if (slot < 0) return false;
        // The tail count picks the item's tier and is written into the stack with the slot, so the
        // dropped tail records both.
        int endured = QingqiuFoxRules.tails(entity);
        ItemStack stack = new ItemStack(QingqiuItems.TAILS.get(QingqiuFoxRules.tier(endured)).get());
        stack.m_41784_().m_128405_("FoxTails", endured);
        stack.m_41784_().m_128405_("FoxTailSlot", slot);
        ItemEntity drop = new ItemEntity(level, entity.m_20185_(), entity.m_20186_() + .35D, entity.m_20189_(), stack);
        drop.m_32060_();
        drop.m_20334_(entity.m_217043_().m_188583_() * .08D, .2D,
                entity.m_217043_().m_188583_() * .08D);
        // If the level refuses the item, the slot is handed back through restoreReservation so no
        // tail is lost without a drop.
        if (!level.m_7967_(drop)) { QingqiuTailState.restoreReservation(entity, slot); return false; }

        // Recorded only after the drop succeeds, so a failed spawn leaves the same-tick guard
        // unarmed.
        entity.getPersistentData().m_128356_(SAVED_AT, now);
        // Never below 1: an m_21233_ of 20 gives 5, and an m_21233_ of 2 gives 1 rather than 0.5.
        entity.m_21153_(Math.max(1.F, entity.m_21233_() * .25F));
        entity.f_19802_ = 20;
        entity.m_20095_();
        level.m_8767_(ParticleTypes.f_123767_, entity.m_20185_(), entity.m_20186_() + .6D, entity.m_20189_(),
                25, .4D, .5D, .4D, .06D);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12513_, SoundSource.NEUTRAL, .6F, 1.35F);
        if (entity instanceof ServerPlayer player) {
            // The number in the message is the count of set bits left in the mask after severing.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.qingqiu_tail.severed",
                    Integer.bitCount(QingqiuTailState.mask(entity))), false);
        }
        // Clients are told at once instead of waiting for the next 20-tick check in tick.
        broadcast(entity);
        return true;
    }

    private static QingqiuTailPacket snapshot(LivingEntity entity) {
        return new QingqiuTailPacket(entity.m_20148_(), QingqiuFoxRules.tails(entity), QingqiuTailState.mask(entity));
    }

    public static void broadcast(LivingEntity entity) {
        QingqiuTailPacket packet = snapshot(entity);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
        // Example: 3 tails with mask 0b101 gives 3 * 1024 + 5 = 3077; the mask must stay below
        // 1024 for the tail count to decode by division.
        entity.getPersistentData().m_128405_(SENT, packet.tails() * 1024 + packet.mask());
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // The online clock advances for every server-side player, fox or not, before the fox
        // filter.
        if (entity instanceof Player player) QingqiuTailState.tickOnlineClock(player);
        if (!QingqiuFoxRules.isFox(entity) || entity.f_19797_ % 20 != 0) return;

        QingqiuTailPacket packet = snapshot(entity);
        int signature = packet.tails() * 1024 + packet.mask();
        int oldSignature = entity.getPersistentData().m_128451_(SENT);
        // Also rebroadcasts while f_19797_ is at most 20, so a fresh entity syncs even when its
        // signature matches the stored one.
        if (signature != oldSignature || entity.f_19797_ <= 20) {
            int oldTails = oldSignature / 1024;
            // Regrowth is announced only when the tail count is unchanged and more mask bits are
            // set than before, with the old mask taken from its low nine bits; example: 3077 then
            // 3079 goes from 2 bits to 3, so the message fires.
            if (oldTails == packet.tails() && Integer.bitCount(packet.mask()) > Integer.bitCount(oldSignature & 0b111_111_111)
                    && entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.qingqiu_tail.regrown",
                        Integer.bitCount(packet.mask()), packet.tails()), true);
                entity.m_5496_(SoundEvents.f_144243_, .5F, 1.2F);
            }
            broadcast(entity);
        }
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // Sends only to the player who began tracking, not to everyone already tracking the
        // target.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity target
                && QingqiuFoxRules.isFox(target)) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), snapshot(target));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { syncPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { syncPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { syncPlayer(event.getEntity()); }

    private static void syncPlayer(Player player) {
        // Client-side and non-fox players get nothing.
        if (player instanceof ServerPlayer && QingqiuFoxRules.isFox(player)) broadcast(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Moves the tail compound from the old player onto the new one so severed tails persist;
        // with no such compound the new player keeps its own.
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128425_("teldavo_cultivation:qingqiu_tails", Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().m_128365_("teldavo_cultivation:qingqiu_tails",
                    old.m_128469_("teldavo_cultivation:qingqiu_tails").m_6426_());
        }
    }
}
