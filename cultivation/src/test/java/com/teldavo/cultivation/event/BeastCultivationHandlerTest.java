/*
 * Checks how beast cultivation acts on a Xuanyuan Longgui, with each test at its own distant x.
 * The first sets an innate Golden Core override before spawn setup. It then expects the health and
 * attack base values to stay at the adult constants, with the realm adding health on top and the
 * beast starting at full health. The second forces the beast's saved data to the Golden Core gate
 * and watches BeastMetamorphosisHandler start and finish the change to human form. The third calls
 * updateBeast directly with enough qi to advance and listens on the Forge bus for a single chime
 * at the beast's x. Each finally discards the beast and ticks once.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import org.junit.jupiter.api.Test;

/** A beast's realm raises its health through modifiers; the bases its body sets stay as they are. */
class BeastCultivationHandlerTest {
    @Test
    void aGoldenCoreLongguiKeepsItsBaseHealthAndAttackAndGainsOnTop() {
        Launcher host = TestHost.get();
        XuanyuanLongguiEntity beast = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(host.level);
        try {
            beast.m_6034_(90_100.5D, 64.0D, 100.5D);
            beast.setInnateRealmOverrideForGameTest(Realm.GOLDEN_CORE);
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            host.level.m_7967_(beast);
            host.tick(25);
            assertEquals(Realm.GOLDEN_CORE, beast.getRealm());
            // The base values must equal the adult constants within 1e-9, so any realm gain has to
            // come on top of the base, which the total checked next shows.
            assertEquals(XuanyuanLongguiEntity.ADULT_MAX_HEALTH, beast.m_21051_(Attributes.f_22276_).m_22115_(), 1.0E-9);
            assertEquals(XuanyuanLongguiEntity.ADULT_ATTACK_DAMAGE, beast.m_21051_(Attributes.f_22281_).m_22115_(), 1.0E-9);
            assertTrue(beast.m_21233_() > XuanyuanLongguiEntity.ADULT_MAX_HEALTH, "the realm still adds health on top");
            assertEquals(beast.m_21233_(), beast.m_21223_(), 1.0E-3F, "born at full health");
        } finally {
            beast.m_146870_();
            host.tick(1);
        }
    }

    /** A beast whose Qi reaches the Golden Core gate goes through its metamorphosis into human form, then climbs on. */
    @Test
    void aBeastAtTheGoldenCoreGateUndergoesItsMetamorphosis() {
        Launcher host = TestHost.get();
        XuanyuanLongguiEntity beast = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(host.level);
        try {
            beast.m_6034_(270_100.5D, 64.0D, 100.5D);
            host.level.m_7967_(beast);
            BeastCultivationData data = BeastCapability.get(beast).orElseThrow();
            // Whatever realm the join rolled, the beast stands at the gate with the next realm's qi.
            CompoundTag gate = data.serializeNBT();
            // The realm, the qi and the metamorphosis flag are written into the saved tag and read
            // back, which puts the data at the gate in one step.
            gate.m_128359_("realm", Realm.GOLDEN_CORE.id());
            // The qi equals the advance cost of the realm after Golden Core, exactly what crossing
            // the gate needs.
            gate.m_128356_("qiAccumulated", BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(Realm.GOLDEN_CORE)));
            gate.m_128379_("MetamorphosisComplete", false);
            data.deserializeNBT(gate);
            assertTrue(data.needsMetamorphosis());
            // 20 ticks for the START key to appear in the persistent data, then 380 more, 400 in
            // all, for the change to finish and the realm to move past Golden Core.
            host.tick(20);
            assertTrue(beast.getPersistentData().m_128441_(BeastMetamorphosisHandler.START), "the metamorphosis began");
            host.tick(380);
            assertTrue(beast.humanForm(), "it ends in human form");
            assertNotEquals(Realm.GOLDEN_CORE, data.getRealm(), "and past the gate");
        } finally {
            beast.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void aBeastsAdvanceChimesWhereItStands() {
        Launcher host = TestHost.get();
        XuanyuanLongguiEntity beast = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(host.level);
        List<Double> cues = new ArrayList<>();
        // Records the x of each positioned sound of the chosen SoundEvents entry, so the last
        // check can count the chimes and where each one played.
        Consumer<PlayLevelSoundEvent.AtPosition> probe = event -> {
            if (event.getSound() != null && event.getSound().m_203334_() == SoundEvents.f_12275_) cues.add(event.getPosition().f_82479_);
        };
        try {
            beast.m_6034_(180_100.5D, 64.0D, 100.5D);
            host.level.m_7967_(beast);
            host.tick(2);
            BeastCultivationData data = BeastCapability.get(beast).orElseThrow();
            data.setRealm(Realm.QI_REFINING);
            Realm before = data.getRealm();
            data.addQi(BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(before)));
            // Registered after the beast's earlier ticks, just before updateBeast, so sounds from
            // those ticks are not counted.
            MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, PlayLevelSoundEvent.AtPosition.class, probe);
            // A single direct call with 1L as its last argument, so exactly one update runs.
            BeastCultivationHandler.updateBeast(beast, data, 1L);
            assertNotEquals(before, data.getRealm());
            // The list must hold exactly one x, the beast's own, so a second chime or one played
            // elsewhere fails.
            assertEquals(List.of(beast.m_20185_()), cues, "one chime, where the beast stands");
        } finally {
            // Removed even on failure, so the probe stops listening on the shared bus before later
            // tests.
            MinecraftForge.EVENT_BUS.unregister(probe);
            beast.m_146870_();
            host.tick(1);
        }
    }
}
