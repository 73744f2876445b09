/*
 * Builds a site record by hand for an ancestral guard and checks that QingqiuSettlementNpc.spawn
 * creates an entity under the record's Id as a demon guard. It then reads the site copy kept in
 * the guard's persistent data. It also counts the sect tokens in its inventory that link to the
 * core, splitting them into the guard's own token and temporary guest tokens. The guard is
 * discarded in finally only if the lookup found it.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.item.SectTokenItem;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A guard of an ancestral Qingqiu site is spawned from its site record as a fox demon carrying its sect tokens. */
class QingqiuSettlementNpcTest {
    @Test
    void anAncestralGuardSpawnsAsAFoxWithItsOwnTokenAndGuestTokens() {
        Launcher host = TestHost.get();
        // Core and home are stored in the record as long values; home is 4 blocks east of the
        // core, and Site and Core hold the same value.
        BlockPos core = new BlockPos(22_200, 70, 200);
        BlockPos home = core.m_7918_(4, 0, 0);
        UUID id = new UUID(0x5117E5L, 42L); // fixed: its talisman plan is rolled from its UUID
        CompoundTag site = new CompoundTag();
        site.m_128356_("Site", core.m_121878_());
        site.m_128356_("Region", 42L);
        site.m_128356_("Core", core.m_121878_());
        site.m_128356_("Home", home.m_121878_());
        site.m_128362_("Id", id);
        site.m_128359_("Role", "GUARD");
        site.m_128379_("Ancestral", true);
        // Spawned is set on the record that is passed in; the copy kept on the guard is expected
        // to lack it.
        site.m_128379_("Spawned", true);
        WanderingCultivatorEntity guard = null;
        try {
            assertTrue(QingqiuSettlementNpc.spawn(host.level, site));
            // The cast assumes that spawn placed the entity under the record's Id; if it did not,
            // the lookup yields null and the role check fails.
            guard = (WanderingCultivatorEntity) host.level.m_8791_(id);
            assertEquals(QingqiuRole.GUARD, guard.getQingqiuRole());
            assertEquals(Race.DEMON, guard.race());
            // Ordinals 4 and 5 are the two realms the test accepts for a guard after its natural
            // rolls.
            assertTrue(guard.getRealm().ordinal() == 4 || guard.getRealm().ordinal() == 5,
                    "a guard keeps its role's realm through the natural rolls, not " + guard.getRealm());
            CompoundTag kept = guard.getPersistentData().m_128469_(QingqiuSettlementNpc.DATA);
            assertFalse(kept.m_128441_("Spawned"), "the kept site copy drops Spawned");
            assertTrue(kept.m_128471_("Ancestral"));
            // Only stacks linked to this core are counted, and each adds its whole count, so own
            // == 1 means one item in total, not one stack.
            int own = 0, guest = 0;
            for (int i = 0; i < guard.m_35311_().m_6643_(); i++) {
                ItemStack stack = guard.m_35311_().m_8020_(i);
                if (!SectTokenItem.isLinkedToCore(stack, host.level, core)) continue;
                if (SectTokenItem.isTemporaryLinked(stack)) guest += stack.m_41613_();
                else own += stack.m_41613_();
            }
            assertEquals(1, own, "its own token is kept, not pushed out by the guest tokens");
            assertTrue(guest > 0, "it carries guest tokens for visitors");
            // A guard compared with itself is the simplest case, and it must still pass the
            // same-settlement check.
            assertTrue(QingqiuSettlementNpc.sameSettlement(guard, guard));
        } finally {
            if (guard != null) guard.m_146870_();
        }
    }
}
