/*
 * Checks, through the host's text commands and the mod's network channel, that a cultivator placed
 * from its Qi Refining spawn egg takes one of its favourite sundries from the menu's sell slot and
 * rejects one it does not favour. The test first finds the new cultivator in the level and gives
 * it enough stock to pay. It then runs two trades through the same open menu and compares the
 * favourites after an NBT save and load. The finally block removes the cultivator and returns the
 * player to the spot recorded at the start.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.ExecuteSundryTradePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A cultivator born from its egg favours a few sundries: it buys one of them from the sell slot, refuses another, and keeps them saved. */
class CultivatorFavoriteSundryTest {
    @Test
    void anEggBornCultivatorBuysAFavouriteRefusesAnotherAndSavesThem() {
        // The player's starting spot is kept in at so the finally block can put the player back
        // after the teleport far out on the x axis.
        Launcher host = TestHost.get();
        net.minecraft.world.phys.Vec3 at = host.player.m_20182_();
        host.run("/tp Dev 171900.5 65 2.5");
        host.run("hold teldavo_cultivation:wandering_cultivator_spawn_egg_qi_refining");
        host.run("click 171900 64 0");
        WanderingCultivatorEntity npc = null;
        // The egg was used near x 171900, so the first entity check that passes 171000 picks out
        // the new cultivator. If several match, the last one wins; if none matches, npc stays
        // null.
        for (Entity entity : host.level.m_8583_()) {
            if (entity instanceof WanderingCultivatorEntity found && found.m_20185_() > 171_000) npc = found;
        }
        try {
            assertEquals(WanderingCultivatorEntity.FAVORITE_ITEM_COUNT, npc.getFavoriteItems().size(), TestHost.output());
            java.util.List<Item> favorites = npc.getFavoriteItems();
            Item liked = favorites.get(0);
            // The item to refuse is the first accepted sundry that is not a favourite. orElseThrow
            // fails the test if every accepted sundry is a favourite.
            Item other = SundryPricing.allAccepted().stream().filter(item -> !favorites.contains(item)).findFirst().orElseThrow();
            ItemStack price = SundryPricing.priceFor(new ItemStack(liked));
            // A copy of the favourite's price goes into the cultivator's own container, so the
            // assertion below can expect the player to receive exactly price's count of that item.
            npc.m_35311_().m_19173_(price.m_41777_());
            host.run("interact " + npc.m_19879_());
            WanderingCultivatorMenu menu = (WanderingCultivatorMenu) host.player.f_36096_;
            // The intimacy is read before the sale, so the check after it can expect exactly one
            // more point.
            int intimacy = CompanionIntimacy.value(npc, host.player);

            menu.getSellContainer().m_6836_(0, new ItemStack(liked));
            // The trade packet travels to the server, and one tick lets it run before the sell
            // slot and the inventories are read.
            ModNetwork.CHANNEL.sendToServer(new ExecuteSundryTradePacket());
            host.run("tick 1");
            assertTrue(menu.getSellContainer().m_8020_(0).m_41619_(), TestHost.output());
            assertEquals(price.m_41613_(), host.player.m_150109_().m_18947_(price.m_41720_()), "the player was paid");
            assertEquals(1, npc.m_35311_().m_18947_(liked), "the cultivator keeps what it bought");
            assertEquals(intimacy + 1, CompanionIntimacy.value(npc, host.player), "the trade drew them closer");

            menu.getSellContainer().m_6836_(0, new ItemStack(other));
            ModNetwork.CHANNEL.sendToServer(new ExecuteSundryTradePacket());
            host.run("tick 1");
            // A refused sundry must stay in the slot, and the host's output must name the
            // sundry_disliked message.
            assertTrue(menu.getSellContainer().m_8020_(0).m_150930_(other), "a sundry it does not favour stays in the slot");
            assertTrue(TestHost.output().contains("sundry_disliked"));

            // The cultivator is written to a fresh tag and read into a newly built cultivator, and
            // both must report the same favourite list.
            CompoundTag saved = new CompoundTag();
            npc.m_7380_(saved);
            WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            loaded.m_7378_(saved);
            assertEquals(npc.getFavoriteItems(), loaded.getFavoriteItems());
        } finally {
            host.player.m_6915_();
            npc.m_146870_();
            host.player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
