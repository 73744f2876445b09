package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A cultivator born at a forced Qi Refining sub-stage is born at that sub-stage's layer, unless the spawn forces a layer too. */
class WanderingCultivatorSpawnTest {
    private static WanderingCultivatorEntity born(Launcher host, SubStage stage, Integer layer) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.QI_REFINING.id());
        forced.m_128359_("forcedSubStageId", stage.id());
        if (layer != null) forced.m_128405_("forcedQiLayer", layer);
        npc.m_6518_(host.level, new DifficultyInstance(host.level.m_46791_(), 0L, 0L, 0F), MobSpawnType.COMMAND, null, forced);
        return npc;
    }

    @Test
    void aForcedQiRefiningSubStageSetsTheLayerAndAForcedLayerWins() {
        Launcher host = TestHost.get();
        assertEquals(13L, born(host, SubStage.PEAK, null).qiLayer());
        assertEquals(7L, born(host, SubStage.LATE, null).qiLayer());
        assertEquals(9L, born(host, SubStage.LATE, 9).qiLayer());
    }
}
