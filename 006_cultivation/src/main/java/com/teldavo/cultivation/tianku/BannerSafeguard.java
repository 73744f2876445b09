/*
 * Lets a natal banner spend its stored soul power to stop a lethal hit. natal finds the banner on
 * a maid, player or wandering cultivator. tryPrevent checks the damage source and two cooldown
 * stores, calls consume on the ledger account, then sets health, plays effects and syncs. Each
 * save costs up to 100 power and counts against a quota taken from BannerStorage.capacity; the
 * save that fills the quota sets deathReady, and until that time passes remaining reports zero.
 * tick writes the quota fields onto the banner's tag and resyncs only when they changed.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.SoulStateHandler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BannerSafeguard {
    /**
     * Cooldown length added to the BannerStorage.now time when the last save of a quota is spent;
     * the sum is stored in deathReady.
     */
    public static final long COOLDOWN = 6000L;

    /**
     * The maid state is checked before the Player and NPC cases, so a maid wins even if another
     * cast would match. Any stack that is not the banner item, including a missing capability,
     * yields f_41583_, so callers need only one emptiness test.
     */
    public static ItemStack natal(LivingEntity entity) {
        ItemStack n = ItemStack.f_41583_;
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) {
            n = maid.data().getNatalTreasure();
        } else if (entity instanceof Player p) {
            n = CultivationCapability.get(p).map(CultivationData::getNatalTreasure).orElse(ItemStack.f_41583_);
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            n = npc.getCultivationNatalTreasure();
        }
        return n.m_150930_(TiankuContent.BANNER.get()) ? n : ItemStack.f_41583_;
    }

    /**
     * After a cooldown has passed (deathReady set and t has reached it), or when no quota is fixed
     * yet, the quota is recomputed from current power. Otherwise the stored guardQuota holds, even
     * while cooling.
     */
    public static int quota(BannerLedger.Account acc, long t) {
        return acc.deathReady > 0L && t >= acc.deathReady || acc.guardQuota <= 0 ? BannerStorage.capacity(acc.power) : acc.guardQuota;
    }

    /**
     * Example: guardQuota 3, guardUsed 1 and deathReady 0 give 2. While t < deathReady the result
     * is 0. Once t reaches deathReady, guardUsed is ignored, matching the reset consume will do,
     * so the full fresh capacity is reported.
     */
    public static int remaining(BannerLedger.Account acc, long t) {
        return acc.deathReady > t ? 0 : Math.max(0, quota(acc, t) - (acc.deathReady > 0L ? 0 : acc.guardUsed));
    }

    public static boolean consume(BannerLedger.Account acc, long t) {
        if (acc == null || acc.power <= 0L || acc.deathReady > t) {
            return false;
        }
        // A past cooldown starts a new round; clearing guardQuota forces the next block to
        // recompute it from current power.
        if (acc.deathReady > 0L) {
            acc.deathReady = 0L;
            acc.guardQuota = 0;
            acc.guardUsed = 0;
        }
        if (acc.guardQuota <= 0) {
            acc.guardQuota = BannerStorage.capacity(acc.power);
            acc.guardUsed = 0;
        }
        if (acc.guardUsed >= acc.guardQuota) {
            return false;
        }
        // Example: power 250 drops to 150. Power 40 drops to 0, and the next call then fails at
        // the power check.
        acc.power -= Math.min(100L, acc.power);
        acc.guardUsed++;
        // Last guard of the quota starts the cooldown
        if (acc.guardUsed >= acc.guardQuota) {
            acc.deathReady = t + COOLDOWN;
        }
        return true;
    }

    public static boolean tryPrevent(LivingEntity entity, DamageSource source) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.m_213877_()) {
            return false;
        }
        if (!LethalSaveDamageRules.canPrevent(source) || SoulStateHandler.isSoulRealmEntity(entity)) {
            return false;
        }
        ItemStack treasure = natal(entity);
        if (treasure.m_41619_()) {
            return false;
        }
        BannerLedger ledger = BannerLedger.get(level);
        // A null account means the banner has nothing in the ledger, so there is no power to
        // spend.
        BannerLedger.Account acc = ledger.account(treasure, false);
        if (acc == null) {
            return false;
        }
        long t = BannerStorage.now(level);
        BannerStorage.expire(ledger, acc, t);
        // The cooldown is kept twice: per UUID in the ledger, and in the entity's persistent data,
        // which BannerSouls.clonePlayer carries across a player respawn. Either one still in the
        // future blocks the save.
        if (ledger.deathCooldowns.getOrDefault(entity.m_20148_(), 0L) > t || entity.getPersistentData().m_128454_("WanhunDeathReady130") > t) {
            return false;
        }
        if (!consume(acc, t)) {
            return false;
        }
        // Only the save that ended the quota records the cooldown on the entity.
        if (acc.deathReady > t) {
            ledger.deathCooldowns.put(entity.m_20148_(), acc.deathReady);
            entity.getPersistentData().m_128356_("WanhunDeathReady130", acc.deathReady);
        }
        BannerStorage.changed(ledger, acc);
        BannerSouls.preview(treasure, acc);
        sync(entity);
        // Health becomes 10% of m_21233_, at least 1 and at most m_21233_. A maximum of 20 gives
        // 2; a maximum of 6 gives 1, because 0.6 is raised to the floor of 1.
        entity.m_21153_(Math.min(entity.m_21233_(), Math.max(1.0f, entity.m_21233_() * 0.1f)));
        entity.f_19802_ = 20;
        TiankuCombat.breakCasts(entity);
        level.m_8767_(ParticleTypes.f_123746_, entity.m_20185_(), entity.m_20186_() + (double) entity.m_20206_() * 0.6, entity.m_20189_(), 12, 0.4, 0.5, 0.4, 0.025);
        level.m_8767_(ParticleTypes.f_123762_, entity.m_20185_(), entity.m_20186_() + (double) entity.m_20206_() * 0.5, entity.m_20189_(), 18, 0.4, 0.5, 0.4, 0.02);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11868_, SoundSource.PLAYERS, 0.6f, 0.8f);
        if (entity instanceof ServerPlayer sp) {
            // Players get a status message: the cooldown key once the quota is spent, otherwise
            // the saved key, both with remaining and guardQuota as arguments.
            sp.m_5661_(Component.m_237110_(acc.deathReady > t ? "wanhun.save.cooldown_message" : "wanhun.save.saved", remaining(acc, t), acc.guardQuota), true);
        }
        return true;
    }

    /**
     * Writes quota, remaining and the cooling flag to the stack tag. It reports whether any of
     * them, or SoulPowerPreview130, differs from the account. It does not write the power key
     * itself; BannerSouls.preview does that after calling this.
     */
    public static boolean preview(ItemStack treasure, BannerLedger.Account acc, long t) {
        CompoundTag tag = treasure.m_41784_();
        int q = quota(acc, t), r = remaining(acc, t);
        boolean cooling = acc.deathReady > t;
        boolean changed = tag.m_128451_("SoulSaveQuota211") != q || tag.m_128451_("SoulSaveRemaining211") != r
                || tag.m_128471_("SoulSaveCooling211") != cooling || tag.m_128454_("SoulPowerPreview130") != acc.power;
        tag.m_128405_("SoulSaveQuota211", q);
        tag.m_128405_("SoulSaveRemaining211", r);
        tag.m_128379_("SoulSaveCooling211", cooling);
        return changed;
    }

    /**
     * Players sync through CapabilityEvents and maids through MaidCultivationAccess. Other
     * entities, such as wandering cultivators, get no sync here.
     */
    private static void sync(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (MaidCultivationAccess.find(entity) != null) {
            MaidCultivationAccess.sync(entity);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent ev) {
        LivingEntity entity = ev.getEntity();
        // Runs only on the server, and only when f_19797_ is a multiple of 20.
        if (!(entity.m_9236_() instanceof ServerLevel level) || entity.f_19797_ % 20 != 0) {
            return;
        }
        ItemStack treasure = natal(entity);
        if (treasure.m_41619_()) {
            return;
        }
        BannerLedger.Account acc = BannerLedger.get(level).account(treasure, false);
        // The full refresh and sync happen only when preview saw a change, so unchanged banners
        // trigger no sync.
        if (acc != null && preview(treasure, acc, BannerStorage.now(level))) {
            BannerSouls.preview(treasure, acc);
            sync(entity);
        }
    }
}
