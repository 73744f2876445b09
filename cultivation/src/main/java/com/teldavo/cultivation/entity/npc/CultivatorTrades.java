package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.sect.SectShopPricing;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * What cultivators ask in spirit stones for a stack: the sect shop's quote, paid in the largest
 * stone that does not exceed it (stacks of at most 64 stones). Spirit stones themselves are money
 * and have no listing.
 */
public final class CultivatorTrades {
    private CultivatorTrades() {
    }

    /** The stones a sect trade asks for the stack, or null for an empty stack or money. */
    @Nullable
    public static ItemStack[] sectTradePrice(@Nullable ItemStack stack) {
        return priceForInvItem(stack, false);
    }

    /**
     * The stones a cultivator asks for one of its stock items, or null when it is not for sale.
     * selling: the price the cultivator pays for the item instead (the shop's sell share).
     */
    @Nullable
    public static ItemStack[] priceForInvItem(@Nullable ItemStack product, boolean selling) {
        if (product == null || product.m_41619_() || SectShopPricing.isSpiritStone(product.m_41720_())) return null;
        SectShopPricing.Quote quote = SectShopPricing.quote(product);
        if (quote.spiritStone() == null || quote.spiritStoneCount() <= 0) return null;
        int count = quote.spiritStoneCount();
        if (selling) count = Math.max(1, count * SectShopPricing.SELL_PERCENT / 100);
        int stacks = (count + 63) / 64;
        ItemStack[] price = new ItemStack[stacks];
        for (int i = 0; i < stacks; i++) {
            price[i] = new ItemStack(quote.spiritStone(), Math.min(64, count - i * 64));
        }
        return price;
    }

    /**
     * The value of the cheapest stone listing of the stack in low spirit stones (a mid stone is
     * worth ten low ones, a high one a hundred), or 0 when it has no listing.
     */
    public static int cheapestStoneListingValue(@Nullable ItemStack stack) {
        ItemStack[] price = priceForInvItem(stack, false);
        if (price == null) return 0;
        long total = 0L;
        for (ItemStack coin : price) {
            total += (long) SectShopPricing.spiritStoneValue(coin.m_41720_()) / 10L * coin.m_41613_();
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Shop price of a reroll pill in supreme spirit stones: the three very rare pills (root
     * cleansing, heaven mending, blood changing) 12, the two rare ones (bone changing, rebirth
     * bone) 6; 0 for any other item.
     */
    public static int rerollPillSupremeStones(@Nullable net.minecraft.world.item.Item item) {
        if (item == null) return 0;
        java.util.List<net.minecraft.world.item.Item> pills =
                com.teldavo.cultivation.cultivation.reroll.RerollPillRules.chestPillItems();
        int index = pills.indexOf(item);
        if (index < 0) return 0;
        return index < 3 ? com.teldavo.cultivation.cultivation.reroll.RerollPillRules.VERY_RARE_PRICE_SUPREME_STONES
                : com.teldavo.cultivation.cultivation.reroll.RerollPillRules.RARE_PRICE_SUPREME_STONES;
    }

    /**
     * Everything the cultivator offers: each priced stack of its inventory (talisman papers once
     * per plan, see addTalismanOffer), one at a time for as
     * many trades as it holds; then its knowledge as books: the spell books of the spells it knows
     * (realm-automatic spells excepted), the technique books of its techniques and a book of each
     * of its own custom spells.
     */
    public static net.minecraft.world.item.trading.MerchantOffers generateOffers(WanderingCultivatorEntity npc) {
        net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();
        if (npc == null) return offers;
        net.minecraft.world.SimpleContainer inventory = npc.m_35311_();
        java.util.Set<net.minecraft.world.item.Item> stocked = new java.util.HashSet<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (NpcTalismanRules.isTalisman(stack)) {
                addTalismanOffer(offers, stack);
                continue;
            }
            ItemStack[] price = priceForInvItem(stack, false);
            if (price == null || price.length == 0) continue;
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);
            offers.add(new net.minecraft.world.item.trading.MerchantOffer(price[0],
                    price.length > 1 ? price[1] : ItemStack.f_41583_, one, stack.m_41613_(), 0, 0.0F));
            stocked.add(stack.m_41720_());
        }
        for (String id : npc.getSpellIds()) {
            com.teldavo.cultivation.cultivation.spell.Spell spell = com.teldavo.cultivation.cultivation.spell.Spell.byId(id);
            if (spell == null || com.teldavo.cultivation.util.CultivationRandomPools.isRealmAutomaticSpell(spell)) continue;
            addKnowledgeOffer(offers, stocked, com.teldavo.cultivation.registry.ModItems.spellBookItem(spell));
        }
        for (String id : npc.getTechniqueIds()) {
            addKnowledgeOffer(offers, stocked, com.teldavo.cultivation.registry.ModItems.techniqueBookItem(
                    com.teldavo.cultivation.cultivation.technique.Technique.byId(id)));
        }
        for (com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition definition : npc.getCustomSpellDefinitions()) {
            ItemStack book = com.teldavo.cultivation.item.CustomSpellBookItem.create(definition,
                    npc.getCultivatorName().getString());
            ItemStack[] price = priceForInvItem(book, false);
            ItemStack costA = price != null && price.length > 0 ? price[0]
                    : new ItemStack(com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get(),
                    (int) Math.max(1L, Math.min(64L, NpcSpellCaster.customSpellCost(definition))));
            offers.add(new net.minecraft.world.item.trading.MerchantOffer(costA,
                    price != null && price.length > 1 ? price[1] : ItemStack.f_41583_, book, 1, 0, 0.0F));
        }
        return offers;
    }

    /**
     * Carried talisman papers: one offer per exact plan (its papers from every slot together), at
     * the talisman's flow-aware price in low spirit stones; a paper without a priced plan is not
     * for sale.
     */
    private static void addTalismanOffer(net.minecraft.world.item.trading.MerchantOffers offers, ItemStack stack) {
        int stones = NpcTalismanRules.tradeLowSpiritStoneCost(stack);
        if (stones <= 0) return;
        for (int i = 0; i < offers.size(); i++) {
            net.minecraft.world.item.trading.MerchantOffer listed = offers.get(i);
            if (ItemStack.m_150942_(listed.m_45368_(), stack)) {
                offers.set(i, new net.minecraft.world.item.trading.MerchantOffer(listed.m_45358_(), ItemStack.f_41583_,
                        listed.m_45368_(), listed.m_45373_() + stack.m_41613_(), 0, 0.0F));
                return;
            }
        }
        offers.add(new net.minecraft.world.item.trading.MerchantOffer(
                new ItemStack(com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get(), stones),
                ItemStack.f_41583_, stack.m_255036_(1), stack.m_41613_(), 0, 0.0F));
    }

    /** One book of a known art, once per item, priced as the shop prices the book. */
    private static void addKnowledgeOffer(net.minecraft.world.item.trading.MerchantOffers offers,
                                          java.util.Set<net.minecraft.world.item.Item> listed,
                                          @Nullable net.minecraft.world.item.Item book) {
        if (book == null || !listed.add(book)) return;
        ItemStack stack = new ItemStack(book);
        ItemStack[] price = priceForInvItem(stack, false);
        if (price == null || price.length == 0) return;
        offers.add(new net.minecraft.world.item.trading.MerchantOffer(price[0],
                price.length > 1 ? price[1] : ItemStack.f_41583_, stack, 1, 0, 0.0F));
    }

    /** Most a mortal trader asks in emeralds; dearer goods are not on a mortal's list. */
    public static final int MORTAL_MAX_EMERALDS = 64;

    /**
     * The price of one of the item from a trader's inventory. A cultivator asks spirit stones (as
     * {@link #priceForInvItem(ItemStack, boolean)} quotes them); a mortal trader (isMortal) asks one
     * emerald per low-spirit-stone of value, and does not list goods worth more than
     * {@link #MORTAL_MAX_EMERALDS}. Null when the item is not for sale.
     */
    @Nullable
    public static ItemStack[] priceForInvItem(@Nullable net.minecraft.world.item.Item item, boolean isMortal) {
        if (item == null) return null;
        ItemStack[] stones = priceForInvItem(new ItemStack(item), false);
        if (!isMortal || stones == null) return stones;
        long lowStones = 0L;
        for (ItemStack coin : stones) {
            lowStones += (long) SectShopPricing.spiritStoneValue(coin.m_41720_()) / 10L * coin.m_41613_();
        }
        if (lowStones <= 0L || lowStones > MORTAL_MAX_EMERALDS) return null;
        return new ItemStack[] {new ItemStack(net.minecraft.world.item.Items.f_42616_, (int) lowStones)};
    }
}
