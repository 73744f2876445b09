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

    /** The price a sect trade asks for the stack, or null for an empty stack or one not for sale. */
    @Nullable
    public static ItemStack[] sectTradePrice(@Nullable ItemStack stack) {
        return priceForInvItem(stack, false);
    }

    /**
     * What a trader asks for one of its stock items, or null when it is not for sale: nothing
     * for forbidden natural loot or the book of a realm-automatic spell; a spirit stone for its
     * worth in the next smaller money (ten of the stone below, ten copper coins for a low one); the NPC trade
     * table's price where it lists the item (isMortal: a mortal trader's list, see
     * {@link #listedPrice}); else the sect shop's quote in stones.
     */
    @Nullable
    public static ItemStack[] priceForInvItem(@Nullable ItemStack product, boolean isMortal) {
        if (product == null || product.m_41619_()) return null;
        net.minecraft.world.item.Item item = product.m_41720_();
        if (com.teldavo.cultivation.util.CultivationRandomPools.isForbiddenNaturalLootItem(item)
                || item instanceof com.teldavo.cultivation.item.SpellBookItem book
                && com.teldavo.cultivation.util.CultivationRandomPools.isRealmAutomaticSpell(book.spell())) return null;
        if (SectShopPricing.isSpiritStone(item)) {
            int value = SectShopPricing.spiritStoneValue(item);
            net.minecraft.world.item.Item below = value >= 10_000 ? com.teldavo.cultivation.registry.ModItems.HIGH_SPIRIT_STONE.get()
                    : value >= 1_000 ? com.teldavo.cultivation.registry.ModItems.MID_SPIRIT_STONE.get()
                    : value >= 100 ? com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get()
                    : com.teldavo.cultivation.registry.ModItems.COPPER_COIN.get();
            return value <= 0 ? null : new ItemStack[] {new ItemStack(below, 10)};
        }
        if (isMortal && com.teldavo.cultivation.registry.ModItems.RUNE_INSIGHT_ITEMS.stream()
                .anyMatch(manual -> manual.get() == item)) return null;
        ItemStack listed = listedPrice(item, isMortal);
        // A listed price above one stack is paid in two stacks (the table asks at most 128).
        if (listed != null) return listed.m_41613_() <= 64 ? new ItemStack[] {listed}
                : new ItemStack[] {listed.m_255036_(64), listed.m_255036_(listed.m_41613_() - 64)};
        // Formal equipment (set armor, treasures, accessories) is priced by its tier: 200, 1,000,
        // 5,000, 40,000 or 160,000 low-stone tenths (the favorability economy's tier values), in
        // the largest stone that does not exceed it.
        com.teldavo.cultivation.cultivation.ItemTier formalTier = NpcEquipmentRules.formalTradeTier(product);
        if (formalTier != null) {
            int value = switch (formalTier) {
                case LOW -> 200;
                case MID -> 1_000;
                case HIGH -> 5_000;
                case SUPREME -> 40_000;
                case IMMORTAL -> 160_000;
            };
            net.minecraft.world.item.Item stone = value >= 10_000 ? com.teldavo.cultivation.registry.ModItems.SUPREME_SPIRIT_STONE.get()
                    : value >= 1_000 ? com.teldavo.cultivation.registry.ModItems.HIGH_SPIRIT_STONE.get()
                    : com.teldavo.cultivation.registry.ModItems.MID_SPIRIT_STONE.get();
            return new ItemStack[] {new ItemStack(stone, value / SectShopPricing.spiritStoneValue(stone))};
        }
        SectShopPricing.Quote quote = SectShopPricing.quote(product);
        if (quote.spiritStone() == null || quote.spiritStoneCount() <= 0) return null;
        int count = quote.spiritStoneCount();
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
     * many trades as it holds; the priced item in its main hand, once; then its knowledge as books: the spell books of the spells it knows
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
            // A carried twin of a worn formal item is not listed apart: its formal row stands for it.
            if (npc.getRealm() != com.teldavo.cultivation.cultivation.realm.Realm.MORTAL && isFormalTwin(npc, stack)) continue;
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
        // A cultivator (not a mortal) sells its formal equipment too: the worn set armor and each
        // filled cultivation equipment slot, one row each, once (the interaction service clears
        // the slot when it is sold).
        if (npc.getRealm() != com.teldavo.cultivation.cultivation.realm.Realm.MORTAL) {
            java.util.List<ItemStack> formal = new java.util.ArrayList<>();
            for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                if (NpcEquipmentRules.formalTradeTier(npc.m_6844_(slot)) != null) formal.add(npc.m_6844_(slot));
            }
            for (int slot = 0; slot < 14; slot++) formal.add(npc.getCultivationEquipmentSlot(slot));
            for (ItemStack worn : formal) {
                ItemStack[] price = worn.m_41619_() ? null : priceForInvItem(worn, false);
                if (price == null || price.length == 0) continue;
                offers.add(new net.minecraft.world.item.trading.MerchantOffer(price[0],
                        price.length > 1 ? price[1] : ItemStack.f_41583_, worn.m_41777_(), 1, 0, 0.0F));
            }
        }
        // The weapon in its hand is for sale too, once (the interaction service takes it out of
        // the hand when it is sold).
        ItemStack held = npc.m_21205_();
        ItemStack[] heldPrice = held.m_41619_() ? null : priceForInvItem(held, false);
        if (heldPrice != null && heldPrice.length > 0) {
            offers.add(new net.minecraft.world.item.trading.MerchantOffer(heldPrice[0],
                    heldPrice.length > 1 ? heldPrice[1] : ItemStack.f_41583_, held.m_255036_(1), 1, 0, 0.0F));
        }
        for (String id : npc.getSpellIds()) {
            com.teldavo.cultivation.cultivation.spell.Spell spell = com.teldavo.cultivation.cultivation.spell.Spell.byId(id);
            if (spell == null || spell.isFactionBlessing()
                    || com.teldavo.cultivation.util.CultivationRandomPools.isRealmAutomaticSpell(spell)) continue;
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

    private static boolean isFormalTwin(WanderingCultivatorEntity npc, ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            if (NpcEquipmentRules.formalTradeTier(npc.m_6844_(slot)) != null && ItemStack.m_150942_(npc.m_6844_(slot), stack)) return true;
        }
        for (int slot = 0; slot < WanderingCultivatorEntity.CULTIVATION_EQUIPMENT_SLOTS; slot++) {
            if (ItemStack.m_150942_(npc.getCultivationEquipmentSlot(slot), stack)) return true;
        }
        return false;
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

    /**
     * One book of a known art, once per item, priced as the shop prices the book; a knowledge row
     * is infinite (Integer.MAX_VALUE uses) and takes no stock.
     */
    private static void addKnowledgeOffer(net.minecraft.world.item.trading.MerchantOffers offers,
                                          java.util.Set<net.minecraft.world.item.Item> listed,
                                          @Nullable net.minecraft.world.item.Item book) {
        if (book == null || !listed.add(book)) return;
        ItemStack stack = new ItemStack(book);
        ItemStack[] price = priceForInvItem(stack, false);
        if (price == null || price.length == 0) return;
        offers.add(new net.minecraft.world.item.trading.MerchantOffer(price[0],
                price.length > 1 ? price[1] : ItemStack.f_41583_, stack, Integer.MAX_VALUE, 0, 0.0F));
    }

    /**
     * The NPC trade table: the one price of an item whose trade price is not the shop's quote, or
     * null. Mortal traders ask emeralds for cinnabar and the refining materials; everything else
     * they list costs what a cultivator asks.
     */
    @Nullable
    private static ItemStack listedPrice(net.minecraft.world.item.Item item, boolean isMortal) {
        net.minecraft.world.item.Item low = com.teldavo.cultivation.registry.ModItems.LOW_SPIRIT_STONE.get();
        net.minecraft.world.item.Item mid = com.teldavo.cultivation.registry.ModItems.MID_SPIRIT_STONE.get();
        net.minecraft.world.item.Item high = com.teldavo.cultivation.registry.ModItems.HIGH_SPIRIT_STONE.get();
        net.minecraft.world.item.Item supreme = com.teldavo.cultivation.registry.ModItems.SUPREME_SPIRIT_STONE.get();
        net.minecraft.world.item.Item emerald = net.minecraft.world.item.Items.f_42616_;
        if (item instanceof com.teldavo.cultivation.item.CultivationPillItem pill) return switch (pill.tier()) {
            case LOW -> new ItemStack(emerald, 1);
            case MID -> new ItemStack(low, 5);
            case HIGH -> new ItemStack(mid, 5);
            case SUPREME -> new ItemStack(high, 5);
            case IMMORTAL -> new ItemStack(supreme, 1);
        };
        String path = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item) == null ? ""
                : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item).m_135815_();
        return switch (path) {
            case "cinnabar" -> isMortal ? new ItemStack(emerald, 1) : null;
            case "refined_iron" -> isMortal ? new ItemStack(emerald, 2) : new ItemStack(low, 2);
            case "refined_gold" -> isMortal ? new ItemStack(emerald, 3) : new ItemStack(low, 3);
            case "red_copper" -> isMortal ? new ItemStack(emerald, 3) : new ItemStack(low, 3);
            case "xuan_iron" -> isMortal ? new ItemStack(emerald, 12) : new ItemStack(mid, 2);
            case "cold_iron" -> isMortal ? new ItemStack(emerald, 16) : new ItemStack(mid, 3);
            case "flame_pepper" -> new ItemStack(low, 2);
            case "snow_soul_lotus" -> new ItemStack(mid, 1);
            case "sex_change_pill" -> new ItemStack(mid, 3);
            case "formation_compass" -> new ItemStack(mid, 2);
            case "tribulation_stone" -> new ItemStack(supreme, 128);
            default -> null;
        };
    }

    /**
     * The price of one of the item from a trader's inventory, as
     * {@link #priceForInvItem(ItemStack, boolean)} quotes it (isMortal: a mortal trader's list).
     */
    @Nullable
    public static ItemStack[] priceForInvItem(@Nullable net.minecraft.world.item.Item item, boolean isMortal) {
        return item == null ? null : priceForInvItem(new ItemStack(item), isMortal);
    }
}
