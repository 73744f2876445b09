/*
 * Tests each city-resident behaviour inside withCity, which swaps a fresh city register into the
 * level's data storage, registers one small city at x 32,100, z 100, runs the body and then
 * restores the original register. The resident helper spawns a cultivator carrying a slot's UUID
 * and city tags, and the zombie helper spawns a monster. Both record their entities in ADDED so
 * withCity can discard them afterwards. The tests cover a sentry returning to its post, a civilian
 * returning home, a sentry fighting without qi, a civilian fleeing and then evacuating through a
 * gate, and a taotie king keeping its target.
 */
package com.teldavo.cultivation.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The city's residents, joined through their own goals: guards keep their posts, civilians keep home and flee. */
class CityResidentGoalTest {
    /**
     * Key under which the level's data storage holds the city register; withCity puts a fresh
     * register there and the original back afterwards.
     */
    private static final String REGISTER = "teldavo_cities355";
    /**
     * Shared across tests, so tests must not run in parallel. It is emptied in the finally block,
     * so entities are discarded even when an assertion throws.
     */
    private static final List<Entity> ADDED = new ArrayList<>();

    /** A fresh city register holding one small city in this test's region; the old register goes back after. */
    private static void withCity(BiConsumer<Launcher, CitySavedData.Record> body) {
        Launcher host = TestHost.get();
        CitySavedData original = CitySavedData.get(host.level);
        CitySavedData fresh = new CitySavedData();
        host.level.m_8895_().m_164855_(REGISTER, fresh);
        try {
            // The site and its plan share the seed 4321. The body receives the record that
            // register returns for this site.
            body.accept(host, fresh.register(host.level, new CityFeature.Site(32_100, 100, 64, 4321L, CityPlan.create(4321L, CitySize.SMALL))));
        } finally {
            // Entities are discarded before the original register returns, while the fresh
            // register still holds their city.
            ADDED.forEach(Entity::m_146870_);
            ADDED.clear();
            host.level.m_8895_().m_164855_(REGISTER, original);
        }
    }

    private static CitySavedData.Slot slot(CitySavedData.Record city, Predicate<CitySavedData.Slot> which) {
        // Returns the first slot that matches, in the map's iteration order. If none matches,
        // orElseThrow throws NoSuchElementException and the test fails.
        return city.slots.values().stream().filter(which).findFirst().orElseThrow();
    }

    /** The slot's resident, as the population spawns it: the slot's UUID and the city tags, then added to the level. */
    private static WanderingCultivatorEntity resident(Launcher host, CitySavedData.Record city, CitySavedData.Slot slot, BlockPos at) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The slot UUID and both persistent tags are set before the entity joins the level.
        // CityDefense.member must then recognise it, or the helper fails at once.
        npc.m_20084_(slot.uuid);
        npc.getPersistentData().m_128359_("City355Id", city.id);
        npc.getPersistentData().m_128359_("City355Slot", slot.id);
        npc.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        host.level.m_7967_(npc);
        ADDED.add(npc);
        assertNotNull(CityDefense.member(npc));
        return npc;
    }

    /** A vanilla monster (the stand-in's monster-category zombie type). */
    private static Zombie zombie(Launcher host, BlockPos at) {
        Zombie zombie = EntityType.f_20566_.m_20615_(host.level);
        zombie.m_6034_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        host.level.m_7967_(zombie);
        ADDED.add(zombie);
        return zombie;
    }

    @Test
    void aSentryAwayFromItsPostWalksBackToIt() {
        withCity((host, city) -> {
            // Takes a sentry that is not in reserve, since this test needs one with a post.
            CitySavedData.Slot post = slot(city, s -> s.member.role() == CityDefenseAccess.Role.SENTRY && !s.member.reserve());
            BlockPos station = post.member.station();
            // Spawned away from its station at offset 10, so the test can see whether the guard's
            // goal heads back.
            WanderingCultivatorEntity guard = resident(host, city, post, station.m_122030_(10));
            host.tick(20);
            // After 20 ticks, the value read through m_21573_ must equal the station exactly, not
            // some nearby block.
            assertEquals(station, guard.m_21573_().m_26567_(), "the guard heads back to its station");
        });
    }

    @Test
    void aCivilianAwayFromHomeWalksBack() {
        withCity((host, city) -> {
            CitySavedData.Slot home = slot(city, s -> s.member.role() == CityDefenseAccess.Role.CIVILIAN);
            BlockPos station = home.member.station();
            WanderingCultivatorEntity civilian = resident(host, city, home, station.m_122030_(12));
            // Only 5 ticks here, against the sentry's 20, and no player or monster is near.
            host.tick(5);
            assertEquals(station, civilian.m_21573_().m_26567_(), "no player about: the civilian keeps to its station");
        });
    }

    @Test
    void aSentryFightsAMonsterAtItsPostAndDoesNotRunForWantOfQi() {
        withCity((host, city) -> {
            CitySavedData.Slot post = slot(city, s -> s.member.role() == CityDefenseAccess.Role.SENTRY && !s.member.reserve());
            BlockPos station = post.member.station();
            WanderingCultivatorEntity guard = resident(host, city, post, station);
            // The zombie stands two blocks off, inside reach of the guard at its post.
            Zombie zombie = zombie(host, station.m_122030_(2));
            float health = zombie.m_21223_();
            host.tick(20);
            assertEquals(zombie, guard.m_5448_());
            assertTrue(zombie.m_21223_() < health, "the guard struck the monster");
            // Qi is exactly 0. The next check shows that an empty guard still holds its post
            // instead of retreating.
            assertEquals(0, guard.getCurrentQi());
            assertFalse(guard.isEmergencyRetreating(), "a guard holds its post though it has no qi");
        });
    }

    @Test
    void aCivilianRunsFromAMonsterAndAnEvacueeMakesForTheGateUntilItIsOut() {
        withCity((host, city) -> {
            CitySavedData.Slot home = slot(city, s -> s.member.role() == CityDefenseAccess.Role.CIVILIAN);
            BlockPos station = home.member.station();
            WanderingCultivatorEntity civilian = resident(host, city, home, station);
            civilian.m_20242_(true); // no city is built here: no street holds it up
            civilian.m_217043_().m_188584_(7L);
            Zombie zombie = zombie(host, station.m_122030_(5));
            host.tick(10);
            // The flee target is read after 10 ticks with the monster five blocks off. It must
            // exist and lie farther from the monster than the civilian currently does.
            BlockPos away = civilian.m_21573_().m_26567_();
            assertNotNull(away, "the civilian flees");
            assertTrue(zombie.m_20238_(Vec3.m_82539_(away)) > zombie.m_20280_(civilian), "away from the monster");
            assertFalse(civilian.isEmergencyRetreating(), "it runs as a civilian, not as a fighter out of qi");
            // The monster is removed first, so only the evacuation order drives the next path.
            zombie.m_146870_();

            // The gate is the exit nearest the civilian's current position; orElseThrow fails the
            // test if the city has no exits.
            BlockPos gate = city.exits.stream().min(Comparator.comparingDouble(g -> civilian.m_20238_(Vec3.m_82539_(g)))).orElseThrow();
            BlockState threshold = host.level.m_8055_(gate.m_7495_());
            host.level.m_46597_(gate.m_7495_(), Blocks.f_50069_.m_49966_()); // the gate's threshold (no city is built here)
            try {
                // Evacuation is ordered through the register the level now returns, which is the
                // fresh one withCity installed.
                CitySavedData.get(host.level).evacuate(host.level, city.id);
                host.tick(16);
                assertEquals(gate, civilian.m_21573_().m_26567_(), "the evacuee makes for the nearest gate");
            } finally {
                // The threshold block is put back even if the gate assertion throws.
                host.level.m_46597_(gate.m_7495_(), threshold);
            }
            // Placed 30 beyond two of the bounds' coordinates, well outside the city; one tick
            // must be enough for the EXITED flag to appear.
            civilian.m_6034_(city.bounds.f_82291_ + 30, 64, city.bounds.f_82293_ + 30);
            host.tick(1);
            assertTrue(civilian.getPersistentData().m_128471_(CityFleeGoal.EXITED), "out of the city, the evacuee is marked out");
        });
    }

    @Test
    void aTaotieKingAtItsTargetCityKeepsItsFightWhenNoGuardIsInSight() {
        withCity((host, city) -> {
            // The assault data is saved so the finally block can put it back after the hand-built
            // campaign.
            TaotieCityAssault original = TaotieCityAssault.get(host.level);
            TaotieEntity king = ModEntities.TAOTIE.get().m_20615_(host.level);
            // The king stands 10.5 blocks along both axes from the city's site coordinates, inside
            // the city.
            king.m_6034_(32_110.5, 64, 110.5);
            // Adds 10,000 evolution through the beast capability before the king joins the level;
            // orElseThrow fails the test if the capability is absent.
            BeastCapability.get(king).orElseThrow().taotie.addEvolution(10_000);
            host.level.m_7967_(king);
            ADDED.add(king);
            Zombie zombie = zombie(host, new BlockPos(32_114, 64, 110));
            // The king's campaign on this city, as saved: a destination at the city's site.
            CompoundTag origin = new CompoundTag(), destination = new CompoundTag(), row = new CompoundTag(), saved = new CompoundTag();
            origin.m_128405_("RX", 64);
            origin.m_128405_("RZ", 64);
            destination.m_128405_("X", 32_100);
            destination.m_128405_("Z", 100);
            destination.m_128405_("Ground", 64);
            destination.m_128359_("Size", "SMALL");
            row.m_128362_("King", king.m_20148_());
            row.m_128365_("Origin", origin);
            row.m_128365_("Destination", destination);
            ListTag campaigns = new ListTag();
            campaigns.add(row);
            saved.m_128365_("Campaigns", campaigns);
            // The tag is loaded into a new assault instance and installed under its key, so
            // tickBeast finds this king's campaign.
            host.level.m_8895_().m_164855_("teldavo_taotie_city362", TaotieCityAssault.load(saved));
            try {
                king.m_6710_(zombie);
                // tickBeast must report true here. No residents were spawned, so no guard exists
                // to switch to and the zombie target must stay.
                assertTrue(TaotieCityAssault.tickBeast(king));
                assertEquals(zombie, king.m_5448_(), "with no guard to switch to, the king keeps its fight");
            } finally {
                host.level.m_8895_().m_164855_("teldavo_taotie_city362", original);
            }
        });
    }
}
