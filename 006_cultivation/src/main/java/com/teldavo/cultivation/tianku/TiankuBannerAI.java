/*
 * Server-side banner behaviour for leader Tianku entities. equip runs once per entity, guarded by
 * a persistent flag; it moves a held banner into natal slot 12 and purges placeholder skeleton
 * souls from the banner's account. tick runs every 20 ticks and calls maintain, which slots the
 * best unslotted souls into free banner slots. During combat it summons the best slotted soul
 * every 60 ticks, then recalls once 100 time units have passed since combat was last recorded.
 */
package com.teldavo.cultivation.tianku;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TiankuBannerAI {
    private static final String MIGRATED = "TiankuNatal215";
    private static final String COMBAT = "TiankuBannerCombat215";

    public static void equip(TiankuEntity entity) {
        // Non-leaders, non-server levels, entities failing m_6084_ and entities in NPC soul state
        // are skipped.
        if (!entity.leader() || !(entity.m_9236_() instanceof ServerLevel level)
            || !entity.m_6084_() || entity.isNpcSoulState()) return;
        if (entity.getPersistentData().m_128471_(MIGRATED)) return;
        ItemStack natal = entity.getCultivationNatalTreasure();
        ItemStack originalBanner = BannerSouls.held(entity);
        // When the natal slot holds no banner, the held banner moves into slot 12. This stops if
        // the inventory cannot accept a copy of the current treasure.
        if (!natal.m_150930_(TiankuContent.BANNER.get())) {
            if (originalBanner.m_41619_()) return;
            ItemStack previous = natal.m_41777_();
            if (!natal.m_41619_() && !entity.m_35311_()
                .m_19183_(previous)) return;
            if (!entity.trySetCultivationEquipmentSlot(12, originalBanner)) return;
            // The displaced treasure goes into the inventory only after slot 12 accepts the
            // banner, so a failed set loses nothing.
            if (!previous.m_41619_()) entity.m_35311_().m_19173_(previous);
            // The banner is cleared from the main hand if it is that exact stack, otherwise from
            // the offhand.
            entity.m_8061_(entity.m_21205_() == originalBanner
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            natal = entity.getCultivationNatalTreasure();
        }
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account account = ledger.account(natal, true);
        if (account != null) {
            // Only souls that match all default fields are removed: empty entity and profile tags,
            // skeleton type, empty name, health 60 and attack 8.
            boolean changed = account.souls.values().removeIf(soul ->
                soul.entity.m_128456_() && soul.profile.m_128456_()
                    && soul.type.equals("minecraft:skeleton")
                    && soul.name.isEmpty()
                    && soul.health == 60.0F && soul.attack == 8.0F);
            if (changed) BannerStorage.changed(ledger, account);
            BannerSouls.preview(natal, account);
        }
        // The flag is set even when no account exists, so equip does not repeat.
        entity.getPersistentData().m_128379_(MIGRATED, true);
    }

    public static void maintain(TiankuEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        ItemStack stack = BannerSafeguard.natal(entity);
        if (stack.m_41619_()) return;
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account account = ledger.account(stack, false);
        if (account == null) return;
        long now = BannerStorage.now(level);
        // Expiry runs first, so expired souls are never placed into a slot.
        BannerStorage.expire(ledger, account, now);
        List<BannerLedger.Soul> available = account.souls.values().stream()
            .filter(soul -> soul.slot < 0)
            .sorted(Comparator.comparingDouble(TiankuBannerAI::score).reversed())
            .toList();
        int next = 0;
        // Free slot indices are filled in ascending order with the highest-scoring unslotted
        // souls. With capacity 3, slot 1 occupied and two souls waiting, they go into slots 0 and
        // 2.
        for (int slot = 0; slot < BannerStorage.capacity(account.power)
            && next < available.size(); slot++) {
            int wanted = slot;
            if (account.souls.values().stream().anyMatch(soul -> soul.slot == wanted)) continue;
            BannerStorage.move(ledger, account, available.get(next++).id, slot, now);
        }
        BannerSouls.preview(stack, account);
    }

    /**
     * Attack weighs 8 and armor 4; health 20, attack 5 and armor 2 score 20 + 40 + 8 = 68.
     */
    private static double score(BannerLedger.Soul soul) {
        return soul.originalHealth + soul.originalAttack * 8.0F + soul.armor * 4.0F;
    }

    public static void tick(TiankuEntity entity) {
        if (!entity.leader() || entity.f_19797_ % 20 != 0
            || !(entity.m_9236_() instanceof ServerLevel level)) return;
        maintain(entity);
        ItemStack natal = BannerSafeguard.natal(entity);
        if (natal.m_41619_()) return;
        long now = BannerStorage.now(level);
        if (entity.m_5448_() != null && TiankuRules.canHit(entity, entity.m_5448_())) {
            // Each tick with a hittable target refreshes the combat timestamp that later triggers
            // the recall.
            entity.getPersistentData().m_128356_(COMBAT, now);
            if (entity.f_19797_ % 60 != 0) return;
            BannerLedger.Account account = BannerLedger.get(level).account(natal, false);
            if (account == null) return;
            // Slotted souls are tried from the highest score down, stopping at the first
            // successful summon.
            for (BannerLedger.Soul soul : account.souls.values().stream()
                .filter(value -> value.slot >= 0)
                .sorted(Comparator.comparingDouble(TiankuBannerAI::score).reversed())
                .toList()) if (BannerSouls.summonSelected(entity, natal, soul.id)) break;
            return;
        }
        long fought = entity.getPersistentData().m_128454_(COMBAT);
        // A missing key reads as 0, so recall fires only after recorded combat, and removing the
        // key makes it fire once.
        if (fought > 0 && now - fought >= 100) {
            BannerSouls.recall(entity, natal);
            entity.getPersistentData().m_128473_(COMBAT);
        }
    }
}
