/*
 * Checks that a naturally spawned beast is swapped for a demon rogue cultivator only when its
 * realm is strong enough and the substitution rule for its position agrees. The helpers build a
 * beast at a chosen spot, find a spot where the rule gives the wanted answer, and list the rogues
 * near a spot. The test tries a weak beast and then a strong one at a yes-spot, and then a strong
 * one at a no-spot. It removes each survivor before the next step, so the rogue count near each
 * spot starts empty.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A naturally spawned beast of Nascent Soul or higher may appear as a demon cultivator in human form instead. */
class BeastRogueSubstitutionHandlerTest {
    /**
     * Returns a beast centred in the block, set up as a NATURAL spawn and not yet added to the
     * level, with its realm set last. The test relies on its pending substitution flag being set
     * at this point.
     */
    private static HuangshulangEntity beast(Launcher host, BlockPos pos, Realm realm) {
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        beast.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        beast.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.NATURAL, null, null);
        beast.initializeRealm(realm);
        return beast;
    }

    /**
     * Scans x upward from 19,000 at fixed y and z and returns the first position whose rule answer
     * equals the wanted one. It keeps looping until it finds one.
     */
    private static BlockPos spot(Launcher host, boolean substitutes) {
        for (int x = 19_000; ; x++) {
            BlockPos pos = new BlockPos(x, 80, 300);
            if (BeastRogueSubstitutionRules.substitutes(host.level.m_7328_(), pos) == substitutes) return pos;
        }
    }

    private static List<WanderingCultivatorEntity> rogues(Launcher host, BlockPos pos) {
        // Counts every rogue cultivator in a small box around the spot, with no further filter.
        return host.level.m_6443_(WanderingCultivatorEntity.class, new AABB(pos).m_82400_(2), e -> true);
    }

    @Test
    void aStrongBeastIsReplacedOnlyWhereTheSeedSaysSoAndAWeakOneNever() {
        Launcher host = TestHost.get();
        BlockPos yes = spot(host, true);
        HuangshulangEntity weak = beast(host, yes, Realm.QI_REFINING);
        assertTrue(weak.pendingNaturalSpawnSubstitution());
        assertTrue(host.level.m_7967_(weak), "a weak beast keeps its spawn");
        // The flag is spent by the spawn attempt even when the beast stays, so each beast is
        // checked only once.
        assertFalse(weak.pendingNaturalSpawnSubstitution(), "the flag is spent whatever the outcome");
        weak.m_146870_();

        HuangshulangEntity strong = beast(host, yes, Realm.NASCENT_SOUL);
        assertEquals(Realm.NASCENT_SOUL, strong.getRealm());
        // A strong beast at a yes-spot is refused, and exactly one demon rogue of the same realm
        // stands in its place.
        assertFalse(host.level.m_7967_(strong), "the beast's spawn gives way to the rogue");
        List<WanderingCultivatorEntity> found = rogues(host, yes);
        assertEquals(1, found.size());
        assertEquals(Race.DEMON, found.get(0).race());
        assertEquals(Realm.NASCENT_SOUL, found.get(0).getRealm());
        found.get(0).m_146870_();

        // The same strong realm at a no-spot keeps the beast and brings no rogue, which shows the
        // position rule decides.
        BlockPos no = spot(host, false);
        HuangshulangEntity kept = beast(host, no, Realm.NASCENT_SOUL);
        assertTrue(host.level.m_7967_(kept));
        assertTrue(rogues(host, no).isEmpty());
        kept.m_146870_();
    }
}
