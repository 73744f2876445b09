/*
 * Event hooks and entry points that link banner ledger accounts to the living world. Kills by an
 * entity with a collector banner defer a BannerStorage.collect reward through
 * CommittedDeathLedger. Lethal deaths are first offered to BannerSafeguard at HIGH priority, and
 * the cooldown keys survive player respawn via clonePlayer. summon, summonSelected and recall
 * drive BannerProjections and the lease fields, with the summoning paths running
 * BannerStorage.expire first. preview mirrors account power and soul count onto the banner stack.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.event.CommittedDeathLedger;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerSouls {
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone ev) {
        // Copies both keys from the dead player to the new one; a missing key is read as 0 and
        // written as 0.
        for (String key : new String[]{"WanhunDeathReady130", "TiankuSoulEscape130"}) {
            ev.getEntity().getPersistentData().m_128356_(key, ev.getOriginal().getPersistentData().m_128454_(key));
        }
    }

    /**
     * Checks the m_21205_ stack first, then m_21206_; if neither is the banner item, f_41583_ is
     * returned.
     */
    public static ItemStack held(LivingEntity entity) {
        return entity.m_21205_().m_150930_(TiankuContent.BANNER.get()) ? entity.m_21205_()
                : entity.m_21206_().m_150930_(TiankuContent.BANNER.get()) ? entity.m_21206_() : ItemStack.f_41583_;
    }

    public static void preview(ItemStack treasure, BannerLedger.Account acc) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Quota fields are refreshed only when a server and its m_129783_ level exist; power and
        // soul count are written regardless.
        if (server != null && server.m_129783_() != null) {
            BannerSafeguard.preview(treasure, acc, server.m_129783_().m_46467_());
        }
        treasure.m_41784_().m_128356_("SoulPowerPreview130", acc.power);
        treasure.m_41784_().m_128405_("SoulCountPreview130", acc.souls.size());
    }

    /**
     * LOWEST priority with receiveCanceled means this runs after preventDeath and sees the event
     * whether canceled or not; CommittedDeathLedger.mayStillCommit decides whether the death still
     * counts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void killed(LivingDeathEvent ev) {
        if (!CommittedDeathLedger.mayStillCommit(ev)) {
            return;
        }
        // Kills on the client side, self-kills, and kills of OwnedSummon entities or banner
        // projections grant nothing.
        if (!(ev.getEntity().m_9236_() instanceof ServerLevel level)
                || !(ev.getSource().m_7639_() instanceof LivingEntity killer)
                || ev.getEntity() instanceof OwnedSummon || ev.getEntity() == killer
                || BannerProjections.isProjection(ev.getEntity())) {
            return;
        }
        ItemStack treasure = BannerNatal.collector(killer);
        if (treasure.m_41619_()) {
            return;
        }
        BannerLedger.Soul soul = CommittedDeathLedger.bannerSoul(ev);
        // The soul record is built now but collected only when CommittedDeathLedger runs the
        // deferred reward.
        CommittedDeathLedger.deferReward(ev, ev.getEntity(), () -> BannerStorage.collect(level, treasure, soul));
    }

    public static int summon(LivingEntity owner, ItemStack treasure) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !owner.m_6084_()) {
            return 0;
        }
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account acc = ledger.account(treasure, false);
        if (acc == null) {
            return 0;
        }
        BannerStorage.expire(ledger, acc, BannerStorage.now(level));
        int count = 0;
        // Every soul record is tried, and only those BannerProjections.summon accepted are
        // counted, so 0 means none were raised or no account exists.
        for (BannerLedger.Soul record : acc.souls.values()) {
            if (BannerProjections.summon(owner, treasure, record)) {
                count++;
            }
        }
        return count;
    }

    public static void recall(LivingEntity owner, ItemStack treasure) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account acc = ledger.account(treasure, false);
        if (acc == null) {
            return;
        }
        // Leases are cleared in the ledger first, so any BannerSoul still alive fails its lease
        // check on its next tick, even outside the search boxes below.
        for (BannerLedger.Soul soul : acc.souls.values()) {
            soul.lease = null;
            soul.leaseOwner = null;
            soul.expires = 0L;
        }
        BannerStorage.changed(ledger, acc);
        preview(treasure, acc);
        // Projections are searched within 128 around the owner and BannerSoul mobs within 96; both
        // are matched by BannerLedger.key of the stack.
        for (LivingEntity projection : level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(128.0),
                entity -> BannerProjections.isProjection(entity)
                        && Objects.equals(BannerLedger.key(treasure), BannerProjections.banner(entity)))) {
            BannerProjections.dismiss(projection);
        }
        for (BannerSoul soul : level.m_6443_(BannerSoul.class, owner.m_20191_().m_82400_(96.0),
                entity -> Objects.equals(BannerLedger.key(treasure), entity.bannerId()))) {
            soul.m_146870_();
        }
    }

    public static boolean summonSelected(LivingEntity owner, ItemStack treasure, UUID soulId) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account acc = ledger.account(treasure, false);
        if (acc == null) {
            return false;
        }
        BannerStorage.expire(ledger, acc, BannerStorage.now(level));
        BannerLedger.Soul soul = acc.souls.get(soulId);
        // Records with a negative slot are refused.
        return soul != null && soul.slot >= 0 && BannerProjections.summon(owner, treasure, soul);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preventDeath(LivingDeathEvent ev) {
        LivingEntity target = ev.getEntity();
        // Canceled events and sources in DamageTypeTags.f_268738_ are not offered to the
        // safeguard.
        if (!(target.m_9236_() instanceof ServerLevel level) || ev.isCanceled()
                || ev.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        if (BannerSafeguard.tryPrevent(target, ev.getSource())) {
            // Canceling the death leaves the entity alive with the health tryPrevent set.
            ev.setCanceled(true);
        }
    }
}
