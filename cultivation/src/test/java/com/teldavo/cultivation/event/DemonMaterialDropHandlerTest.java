/*
 * Spawns a cultivated beast beside the shared test host, has the player kill it and checks that
 * its realm's demon core is held back on the body for the corpse handler; a second test checks
 * that a cultivated Xuan Gui counts as a source of armor shards. The first test borrows the shared
 * player, so its cultivation data is snapshotted to NBT first and restored in the finally block,
 * together with discarding the beast and any item entities gathered near it.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

/** A cultivated beast the player slays leaves its realm's intact core where it fell. */
class DemonMaterialDropHandlerTest {
    @Test
    void aSlainFoundationBeastDropsItsIntactCore() {
        Launcher host = TestHost.get();
        TaibeiLingheEntity beast = ModEntities.TAIBEI_LINGHE.get().m_20615_(host.level);
        // Starts empty so the cleanup can still run when an assertion fails before the nearby
        // drops are gathered.
        List<ItemEntity> drops = List.of();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // The player gets a fixed identity, and one tick runs before the fight so the kill
            // happens with it in place; the saved NBT puts the original back.
            data.setIdentityId("farmer");
            host.tick(1);
            beast.m_7678_(134_010.5D, 80.0D, 120.5D, 0.0F, 0.0F);
            // Fixing the realm at Foundation Building makes the expected core below depend on that
            // realm alone, not on whatever realm the beast would otherwise get at spawn.
            beast.setInnateRealmOverrideForGameTest(Realm.FOUNDATION_BUILDING);
            beast.m_21557_(true);
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            assertTrue(host.level.m_7967_(beast));
            // The expected core comes from the same rule table the handler reads, and the next
            // line guards against a realm that maps to an empty stack, which would make the drop
            // check meaningless.
            Item core = DemonMaterialDropRules.demonCoreForRealm(beast.getRealm()).m_41720_();
            assertFalse(new net.minecraft.world.item.ItemStack(core).m_41619_(), "the realm has a core");
            beast.m_21153_(0.0F);
            beast.m_6667_(host.player.m_269291_().m_269075_(host.player));
            assertTrue(beast.m_21224_(), "the player's blow kills it");
            // Item entities within four blocks are collected only so the finally block can discard
            // them, not to assert on them.
            drops = host.level.m_45976_(ItemEntity.class, beast.m_20191_().m_82400_(4.0D));
            // A non-empty claim shows the core was kept on the body for the corpse rather than
            // being spilled as a loose item.
            assertFalse(BeastCorpseHandler.claimHuntDrops(beast, core, 64).isEmpty(), "its core is kept on the body for its corpse");
        } finally {
            beast.m_146870_();
            drops.forEach(ItemEntity::m_146870_);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aCultivatedXuanGuiIsACarapaceSource() {
        Launcher host = TestHost.get();
        XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(host.level);
        // The beast is never added to the level; setting a realm on its beast capability is enough
        // for the hunt-target check to pass.
        BeastCapability.get(beast).orElseThrow().setRealm(Realm.QI_REFINING);
        assertTrue(DemonMaterialDropRules.isHuntTarget(beast, ModItems.XUAN_ARMOR_SHARD.get()));
    }
}
