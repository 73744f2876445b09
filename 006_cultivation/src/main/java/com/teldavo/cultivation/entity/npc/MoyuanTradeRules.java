/*
 * Reprices a merchant offer in spirit stones and works out the trust it needs. The value of both
 * costs is multiplied by four, then raised to at least a floor built from the supreme stone value
 * and any premium on the result. The code then picks a denomination and rounds the total up to a
 * whole number of stones. MengPoTradeRules.quotedOffer builds the returned offer. identifyStock
 * runs on its own and gives every equipped and inventory stack a catalog artifact id.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.tianji.TianjiCatalog;
import com.teldavo.cultivation.tianji.TianjiObservation;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * 按货物价值重新选择灵石面额与数量，并计算所需好感。
 */
final class MoyuanTradeRules {
    private MoyuanTradeRules() {}

    /**
     * Covers both the equipment list and every inventory slot, so no stock stack is left without
     * an artifact id.
     */
    static void identifyStock(WanderingCultivatorEntity npc) {
        TianjiObservation.equipment(npc).forEach(TianjiCatalog::ensureArtifactId);
        SimpleContainer inventory = npc.m_35311_();
        for (int i = 0; i < inventory.m_6643_(); i++) TianjiCatalog.ensureArtifactId(inventory.m_8020_(i));
    }

    static MerchantOffer quote(MerchantOffer offer) {
        ItemStack result = offer.m_45368_();
        long refined = 4L * (valueOf(NpcRefinedPrice.costA(offer))
                + valueOf(NpcRefinedPrice.costB(offer)));
        int preciousContribution = preciousPrice(result);
        // The floor is the supreme stone value times NpcRefinementRules.price of the premium. The
        // cast to long makes this a long multiplication.
        refined = Math.max(refined, (long)
                SectShopPricing.spiritStoneValue(ModItems.SUPREME_SPIRIT_STONE.get())
                * NpcRefinementRules.price(preciousContribution, result));
        Item denomination = ModItems.LOW_SPIRIT_STONE.get();
        // Any premium forces supreme stones. The tests are strict, so a total exactly equal to 64
        // mid stones' value is not promoted to high stones.
        if (preciousContribution > 0 || refined > 64L
                * SectShopPricing.spiritStoneValue(ModItems.HIGH_SPIRIT_STONE.get())) {
            denomination = ModItems.SUPREME_SPIRIT_STONE.get();
        } else if (refined > 64L
                * SectShopPricing.spiritStoneValue(ModItems.MID_SPIRIT_STONE.get())) {
            denomination = ModItems.HIGH_SPIRIT_STONE.get();
        } else if (refined > 64L * SectShopPricing.spiritStoneValue(denomination)) {
            denomination = ModItems.MID_SPIRIT_STONE.get();
        }
        int denominationValue = SectShopPricing.spiritStoneValue(denomination);
        // Rounds up. A total of 130 in a denomination worth 64 gives (130 + 63) / 64 = 3 stones.
        // The result is clamped to between 1 and Integer.MAX_VALUE, so a zero total still costs
        // one stone.
        int stones = (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                (refined + denominationValue - 1L) / denominationValue));
        // Takes the larger of the two. For example, 3 stones worth 64 each give 3 × 64 / 4 = 48,
        // which is compared with four times the result's favorability cost. The outcome is then
        // capped at 1,000,000.
        long trustCost = Math.max(4L * NpcFavorabilityEconomy.tradeFavorabilityCost(result),
                (long) stones * denominationValue / 4L);
        return MengPoTradeRules.quotedOffer(offer, denomination, stones,
                (int) Math.min(1_000_000L, trustCost));
    }

    /**
     * An empty stack counts as 0. A non-stone item with stone value 0 uses its sect shop buy
     * contribution instead. The per-item value is multiplied by the stack count.
     */
    private static long valueOf(ItemStack cost) {
        if (cost.m_41619_()) return 0L;
        int value = SectShopPricing.spiritStoneValue(cost.m_41720_());
        if (value == 0) value = SectShopPricing.quote(cost).buyContribution();
        return (long) value * cost.m_41613_();
    }

    /** 稀有物品、功法、法术与武器的额外溢价；无溢价时返回 0。 */
    private static int preciousPrice(ItemStack result) {
        // The checks run in order and the first match wins. Duanchen, Taixuan Extinction and
        // Moyuan arts have fixed premiums ahead of the tier lookup. Items that match none of these
        // fall back to the formal trade tier, or 0 if there is none.
        if (result.m_150930_(ModItems.DUANCHEN.get())) return 384;
        if (result.m_41720_() instanceof TechniqueBookItem book) {
            return book.technique() == Technique.TAIXUAN_EXTINCTION
                    ? 320 : tierPrice(book.technique().tier());
        }
        if (result.m_41720_() instanceof SpellBookItem spell) {
            return spell.spell().isMoyuanArt()
                    ? 192 : tierPrice(spell.spell().tier());
        }
        if (result.m_41720_() instanceof TieredWeapon weapon) {
            return tierPrice(weapon.tier());
        }
        ItemTier eligible = NpcEquipmentRules.formalTradeTier(result);
        return eligible == null ? 0 : tierPrice(eligible);
    }

    private static int tierPrice(ItemTier tier) {
        // This switch expression has no default, so each ItemTier constant must have a case.
        return switch (tier) {
            case LOW -> 8;
            case MID -> 24;
            case HIGH -> 64;
            case SUPREME -> 192;
            case IMMORTAL -> 256;
        };
    }

}
