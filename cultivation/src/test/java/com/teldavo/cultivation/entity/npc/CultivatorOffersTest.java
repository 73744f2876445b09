/*
 * Checks the offer list that regenerateOffers builds from a cultivator's stock, worn equipment and
 * known spells. assertCost reads each expected price and use count from that list. The first test
 * stocks items directly and checks prices, the one-off weapon row and the items that must not
 * appear. It then drops the realm to MORTAL and checks again. The second test finds a UUID whose
 * refining-material roll is not empty and finalizes a natural spawn under it. The third checks
 * that a known spell appears as a book row with Integer.MAX_VALUE uses.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import host.Launcher;
import java.util.Arrays;
import java.util.UUID;
import com.teldavo.cultivation.cultivation.realm.Realm;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import org.junit.jupiter.api.Test;

/** A cultivator's stock, formal equipment and held weapon are offered at the NPC trade table's prices; forbidden loot and realm spell books are not for sale. */
class CultivatorOffersTest {
    @Test
    void stockIsOfferedAtTheTradeTablePricesAndUnsellableGoodsAreNotListed() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The realm spell book comes from the first spell that CultivationRandomPools treats as
        // realm-automatic and that has a non-null book item; orElseThrow fails the test when no
        // spell qualifies.
        Item realmBook = Arrays.stream(Spell.values()).filter(CultivationRandomPools::isRealmAutomaticSpell)
                .map(ModItems::spellBookItem).filter(book -> book != null).findFirst().orElseThrow();
        npc.m_35311_().m_19173_(new ItemStack(ModItems.PILL_CULTIVATION_LOW.get(), 3));
        npc.m_35311_().m_19173_(new ItemStack(ModItems.PILL_CULTIVATION_IMMORTAL.get()));
        npc.m_35311_().m_19173_(new ItemStack(ModItems.XUAN_IRON.get(), 4));
        npc.m_35311_().m_19173_(new ItemStack(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get()));
        npc.m_35311_().m_19173_(new ItemStack(realmBook));
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.UNBREAKABLE_SHIELD.get()));
        // The Qi Refining realm is set before the head piece and the cultivation slot 4 pendant
        // are equipped; the MORTAL check below shows the realm decides whether formal equipment is
        // listed.
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
        assertTrue(npc.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.CLEAR_HEART_PENDANT.get())));
        npc.regenerateOffers();

        // Each row pairs a price in one coin item with one use per unit held. For example, 3 low
        // pills give 1 Items.f_42616_ each over 3 uses, and 4 xuan iron give 2 mid spirit stones
        // each over 4 uses.
        assertCost(npc, ModItems.PILL_CULTIVATION_LOW.get(), Items.f_42616_, 1, 3);
        assertCost(npc, ModItems.PILL_CULTIVATION_IMMORTAL.get(), ModItems.SUPREME_SPIRIT_STONE.get(), 1, 1);
        assertCost(npc, ModItems.XUAN_IRON.get(), ModItems.MID_SPIRIT_STONE.get(), 2, 4);
        assertCost(npc, ModItems.GUIYUAN_CAP.get(), ModItems.HIGH_SPIRIT_STONE.get(), 1, 1);
        assertCost(npc, ModItems.CLEAR_HEART_PENDANT.get(), ModItems.MID_SPIRIT_STONE.get(), 2, 1);
        // The shield in the main hand must be offered with exactly 1 use.
        assertTrue(npc.m_6616_().stream().anyMatch(offer -> offer.m_45368_().m_150930_(ModItems.UNBREAKABLE_SHIELD.get())
                && offer.m_45373_() == 1), "the weapon in its hand is sold once");
        assertTrue(npc.m_6616_().stream().noneMatch(offer -> offer.m_45368_().m_150930_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get())
                || offer.m_45368_().m_150930_(realmBook)), "forbidden loot and realm spell books are not sold");
        // After the realm drops to MORTAL and the offers are rebuilt, no row may sell the worn
        // cap.
        npc.setRealmForGameTest(Realm.MORTAL);
        npc.regenerateOffers();
        assertTrue(npc.m_6616_().stream().noneMatch(offer -> offer.m_45368_().m_150930_(ModItems.GUIYUAN_CAP.get())),
                "a mortal does not sell its formal equipment");
    }

    @Test
    void aNaturallySpawnedCultivatorCarriesAndOffersItsRealmsRefiningMaterialRolledFromItsUuid() {
        Launcher host = TestHost.get();
        UUID id = null;
        ItemStack expected = ItemStack.f_41583_;
        // UUIDs (60000, n) are tried for n = 0, 1, 2 and so on until the Golden Core refining roll
        // for that UUID gives a non-empty stack; that stack is what the spawned cultivator should
        // carry.
        for (long n = 0; id == null; n++) {
            expected = CultivationRandomPools.rollNpcRefiningMaterial(Realm.GOLDEN_CORE,
                    WanderingCultivatorEntity.refiningMaterialStockRandom(new UUID(60_000L, n), Realm.GOLDEN_CORE));
            if (!expected.m_41619_()) id = new UUID(60_000L, n);
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The UUID is set before the spawn is finalized, so the spawn code rolls from the same
        // seed the loop used.
        npc.m_20084_(id);
        CompoundTag forced = new CompoundTag();
        // forcedRealmId pins the realm to Golden Core, matching the realm the loop rolled with.
        forced.m_128359_("forcedRealmId", Realm.GOLDEN_CORE.id());
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.NATURAL, null, forced);
        Item material = expected.m_41720_();
        int count = expected.m_41613_();
        // The exact rolled count must be in the inventory, and the offer for that material must
        // have the same number of uses.
        assertEquals(count, npc.m_35311_().m_18947_(material), "the rolled stock is in its inventory");
        npc.regenerateOffers();
        assertTrue(npc.m_6616_().stream().anyMatch(offer -> offer.m_45368_().m_150930_(material)
                && offer.m_45373_() == count), "and for sale, one at a time");
    }

    @Test
    void aKnownArtIsAnInfiniteKnowledgeRowThatTakesNoStock() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.regenerateOffers();
        Item book = ModItems.spellBookItem(Spell.FIREBALL);
        // A known spell is sold as its book with Integer.MAX_VALUE uses, rather than a count tied
        // to stock.
        assertTrue(npc.m_6616_().stream().anyMatch(offer -> offer.m_45368_().m_150930_(book)
                && offer.m_45373_() == Integer.MAX_VALUE), "the service reads such a row as knowledge, not stock");
    }

    /**
     * Finds the first offer whose result matches sold and asserts three things. It must be paid in
     * a single stack of cost with no second cost. That stack must hold count items. The offer must
     * allow uses trades.
     */
    private static void assertCost(WanderingCultivatorEntity npc, Item sold, Item cost, int count, int uses) {
        MerchantOffer offer = npc.m_6616_().stream().filter(o -> o.m_45368_().m_150930_(sold)).findFirst().orElse(null);
        assertNotNull(offer, "offered: " + sold);
        assertTrue(offer.m_45358_().m_150930_(cost) && offer.m_45364_().m_41619_(), "paid in one stack of the listed coin: " + sold);
        assertEquals(count, offer.m_45358_().m_41613_(), "price of " + sold);
        assertEquals(uses, offer.m_45373_(), "one trade per item held: " + sold);
    }
}
