/*
 * Exercises the demon siege rules inside Minecraft game tests: saved target geometry and its load
 * checks, how a target reports its defenders, the guard leash and retreat rules, when a victor
 * stays at a conquered town, which sect populations can be besieged, how a siege role stops a sect
 * journey, and what kind of fighters the army spawns. Tests that need campaign state build a
 * Scene, which puts a throwaway campaign into the server's siege data and takes it out again, with
 * its units and entities, on close. Tests that add sect records remove them in finally blocks.
 * Each test logs a pass marker before it succeeds.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectPopulation;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod's namespace. Prefixing is turned off, so the template name
 * "sect_cleanup_empty" is used as written, without the class name in front.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeSettlement1643GameTests {
    /**
     * Every test in this class uses this batch, so they run together as one group.
     */
    private static final String BATCH = "demonSiege1643";

    /**
     * Writes a fixed marker with the test's name, then marks the test succeeded. It is reached
     * only if no earlier assertion threw, so a log reader can count verified passes.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        helper.m_177412_();
    }

    /**
     * Builds a target with a random sect key, a literal name serialized to JSON and the helper
     * level's dimension id. The bounds are the single block at center grown by radius on both
     * horizontal axes and by 96 vertically, so radius 24 gives a box 49 blocks wide and 193 tall.
     */
    private static DemonSiegeTarget target(
        GameTestHelper h, BlockPos center, int radius
    ) {
        return new DemonSiegeTarget(
            "sect:" + UUID.randomUUID(),
            Component.Serializer.m_130703_(Component.m_237113_("Fixture")),
            h.m_177100_().m_46472_().m_135782_().toString(),
            center,
            radius,
            new AABB(center).m_82377_(radius, 96, radius)
        );
    }

    /**
     * Fixture for the siege-army tests. It owns a fresh campaign already in the WAVES phase and
     * each NPC made through it, and undoes all of it on close, so try-with-resources strips the
     * test records even when an assertion throws.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        /**
         * Fetched from the level's server. The campaign and units are written into it directly,
         * which is why close must remove them again.
         */
        final DemonSiegeData data;
        /**
         * Holds every entity made by npc() and any spawned entity a caller adds. On close, each
         * one loses its unit record and is discarded.
         */
        final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        final DemonSiegeData.Campaign campaign;

        Scene(GameTestHelper h) {
            this.h = h;
            this.data = DemonSiegeData
                .get(h.m_177100_().m_7654_());
            // The camp is relative (5,5,5) turned into an absolute position. The target sits 50
            // blocks east of it with radius 24 and is stored in its saved tag form.
            this.campaign = new DemonSiegeData.Campaign(
                UUID.randomUUID(), false
            );
            this.campaign.camp = h.m_177449_(
                new BlockPos(5, 5, 5)
            );
            this.campaign.target = target(
                h, campaign.camp.m_7918_(50, 0, 0), 24
            ).save();
            this.campaign.phase =
                DemonSiegeData.Phase.WAVES;
            // Keyed by the leader id, so lookups by leader find this campaign. Close removes the
            // same key.
            this.data.campaigns.put(
                campaign.leaderId, campaign
            );
        }

        /**
         * Creates the entity but does not add it to the level; callers that need a live entity add
         * it themselves. AI and gravity are off so it stays exactly where it is placed, at the
         * bottom center of the given block.
         */
        WanderingCultivatorEntity npc(BlockPos at) {
            WanderingCultivatorEntity npc =
                ModEntities
                    .WANDERING_CULTIVATOR.get().m_20615_(
                        h.m_177100_());
            // Fails the test at once if the registered type cannot create an entity, instead of
            // going on with null.
            h.m_246336_(npc != null,
                "Registered cultivator");
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.m_20242_(true);
            npc.m_146884_(Vec3.m_82539_(at));
            npcs.add(npc);
            return npc;
        }

        /**
         * Records the NPC as a unit of this campaign, keyed by the entity's UUID and placed at its
         * current block. The role given here is what the army checks inspect later.
         */
        DemonSiegeData.Unit member(
            WanderingCultivatorEntity npc,
            DemonSiegeData.Role role
        ) {
            DemonSiegeData.Unit unit =
                new DemonSiegeData.Unit(
                    npc.m_20148_(), campaign.leaderId,
                    campaign.battleId, role,
                    h.m_177100_().m_46472_().m_135782_()
                        .toString(),
                    npc.m_20183_()
                );
            data.units.put(unit.id, unit);
            return unit;
        }

        /**
         * Units go first, then the campaign and any leader entry for its id. The name reservation
         * keys are snapshotted for each NPC while it still exists, and released on the server's
         * name data after it is discarded. Last, the siege data is marked dirty so the removals
         * are saved.
         */
        @Override
        public void close() {
            for (WanderingCultivatorEntity npc : npcs)
                data.units.remove(npc.m_20148_());
            data.campaigns
                .remove(campaign.leaderId);
            data.leaders.remove(campaign.leaderId);
            for (WanderingCultivatorEntity npc : npcs) {
                Set<String> names =
                    CultivatorNameSavedData
                        .reservationKeysSnapshot(npc);
                npc.m_146870_();
                CultivatorNameSavedData
                    .get(h.m_177100_())
                    .releaseProvisionalReservations(
                        h.m_177100_().m_7654_(), names
                    );
            }
            data.m_77762_();
        }
    }

    /**
     * A radius-8 target with one detached building must survive a save and load unchanged. It must
     * keep both the circle and the building as territory and leave out the rest of its bounding
     * box.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH
    )
    public static void demon1643TargetKeepsCircleAndDetachedBuilding(
        GameTestHelper h
    ) {
        BlockPos center = h.m_177449_(
            new BlockPos(5, 5, 5)
        );
        // The building box runs from offset (20,-4,20) to (24,4,24). The bounds below are the
        // radius-8 box joined with it, so they span offsets -8 to 24 on both horizontal axes.
        AABB building = new AABB(
            center.m_7918_(20, -4, 20),
            center.m_7918_(24, 4, 24)
        );
        DemonSiegeTarget original =
            new DemonSiegeTarget(
            "sect:geometry",
            "\"Fixture\"",
            h.m_177100_().m_46472_().m_135782_()
                .toString(),
            center,
            8,
            new AABB(center).m_82377_(8, 96, 8)
                .m_82367_(building),
            List.of(building)
        );
        DemonSiegeTarget loaded =
            DemonSiegeTarget.load(original.save());
        h.m_246336_(loaded != null && loaded.equals(original),
            "Target NBT preserves identity and full geometry");
        // The center of block (8,0,0) is 8 blocks from the center block's center, exactly the
        // radius, so the check must be inclusive.
        h.m_246336_(loaded.contains(Vec3.m_82512_(
            center.m_7918_(8, 0, 0))),
            "Inclusive original block radius remains inside");
        // Block (7,0,7) lies inside the box but about 9.9 blocks from the center, beyond radius 8.
        h.m_246336_(!loaded.contains(
            Vec3.m_82512_(center.m_7918_(7, 0, 7))),
            "Envelope corner is not sect territory");
        // Block (21,0,21) is inside the building box and far outside the circle.
        h.m_246336_(loaded.contains(
            Vec3.m_82512_(center.m_7918_(21, 0, 21))),
            "Detached original building remains territory");
        // Block (16,0,16) is within the joined bounds, yet in neither the circle nor the building.
        h.m_246336_(!loaded.contains(
            Vec3.m_82512_(center.m_7918_(16, 0, 16))),
            "Gap between town and building is excluded");
        pass(h,
            "demon1643targetkeepscircleanddetachedbuilding");
    }

    /**
     * Each of four cases must make load return null: a removed center, a malformed dimension, NaN
     * in one bounds coordinate, or an empty tag.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH
    )
    public static void demon1643TargetRejectsMissingAndInvalidGeography(
        GameTestHelper h
    ) {
        CompoundTag saved = target(
            h, h.m_177449_(new BlockPos(5, 5, 5)), 8
        ).save();
        // Each case edits its own copy, so each tag has exactly one broken field.
        CompoundTag missing = saved.m_6426_();
        missing.m_128473_("Center");
        CompoundTag invalid = saved.m_6426_();
        invalid.m_128359_("Dimension", "bad dimension");
        CompoundTag nonfinite = saved.m_6426_();
        nonfinite.m_128469_("Bounds")
            .m_128347_("MaxX", Double.NaN);
        h.m_246336_(DemonSiegeTarget.load(missing) == null
            && DemonSiegeTarget.load(invalid) == null
            && DemonSiegeTarget.load(nonfinite) == null
            && DemonSiegeTarget.load(new CompoundTag())
            == null,
            "Broken saves cannot create a false settlement at origin");
        pass(h,
            "demon1643targetrejectsmissingandinvalidgeography");
    }

    /**
     * A target whose area is very far away and one in another dimension must both report UNKNOWN,
     * never zero defenders.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH
    )
    public static void demon1643UnknownColumnsNeverMeanTownDestroyed(
        GameTestHelper h
    ) {
        // Near the world border and far outside the test structure, so the test expects this area
        // not to be loaded.
        BlockPos cold =
            new BlockPos(27_000_000, 70, 27_000_000);
        DemonSiegeTarget target = target(h, cold, 8);
        h.m_246336_(
            target.defenderState(h.m_177100_())
                == DemonSiegeTarget.DefenderState.UNKNOWN,
            "A distant unloaded town has unknown defenders, not zero defenders");
        // Same key, name, center and geometry as the first target, with only the dimension id
        // changed to the End. The dimension alone decides the result.
        DemonSiegeTarget foreign =
            new DemonSiegeTarget(
            target.key(),
            target.nameJson(),
            "minecraft:the_end",
            target.center(),
            target.radius(),
            target.bounds()
        );
        h.m_246336_(
            foreign.defenderState(h.m_177100_())
                == DemonSiegeTarget.DefenderState.UNKNOWN,
            "Dimension mismatch cannot declare a conquest");
        pass(h,
            "demon1643unknowncolumnsnevermeantowndestroyed");
    }

    /**
     * A real villager inside a radius-4 target counts as a defender. Moved 12 blocks east, it is
     * beyond the bounds, which reach only 5 blocks east of the center block's corner, so it no
     * longer holds the town.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 5
    )
    public static void demon1643PhysicalVillagerHoldsOnlyItsTown(
        GameTestHelper h
    ) {
        BlockPos center = h.m_177449_(
            new BlockPos(6, 5, 6)
        );
        Villager villager = EntityType.f_20492_
            .m_20615_(h.m_177100_());
        // AI and gravity are off so the villager stays where it is set for both checks.
        h.m_246336_(villager != null, "Villager creates");
        villager.m_21557_(true);
        villager.m_20242_(true);
        villager.m_146884_(Vec3.m_82539_(center));
        // The finally discards the villager even if an assertion fails.
        try {
            h.m_246336_(
                h.m_177100_().m_7967_(villager),
                "Physical villager enters the level");
            DemonSiegeTarget target =
                target(h, center, 4);
            h.m_246336_(target.defenderState(
                h.m_177100_())
                == DemonSiegeTarget.DefenderState.PRESENT,
                "The local physical villager holds its settlement");
            villager.m_146884_(Vec3.m_82539_(
                center.m_7918_(12, 0, 0)));
            // Any state other than PRESENT passes here; the assertion only requires that the moved
            // villager stops counting.
            h.m_246336_(target.defenderState(
                h.m_177100_())
                != DemonSiegeTarget.DefenderState.PRESENT,
                "A villager outside the saved territory does not hold the old town");
        } finally {
            villager.m_146870_();
        }
        pass(h,
            "demon1643physicalvillagerholdsonlyitstown");
    }

    /**
     * Leash rules for one GUARD unit in a WAVES campaign. An enemy 10 blocks from camp may be
     * fought and one 25 blocks out may not. The FINAL_ASSAULT phase lifts that limit, and a
     * retreating unit refuses every target while the army claims its movement.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH
    )
    public static void demon1643GuardLeashFinalAssaultAndRetreat(
        GameTestHelper h
    ) {
        try (Scene scene = new Scene(h)) {
            WanderingCultivatorEntity guard =
                scene.npc(scene.campaign.camp);
            WanderingCultivatorEntity enemy =
                scene.npc(scene.campaign.camp
                    .m_7918_(10, 0, 0));
            DemonSiegeData.Unit unit =
                scene.member(guard,
                    DemonSiegeData.Role.GUARD);
            h.m_246336_(
                DemonSiegeArmy.allowsCombatTarget(
                    guard, enemy),
                "Nearby attacker can be fought while guarding");
            enemy.m_146884_(Vec3.m_82539_(
                scene.campaign.camp.m_7918_(25, 0, 0)));
            h.m_246336_(
                !DemonSiegeArmy.allowsCombatTarget(
                    guard, enemy),
                "Guards cannot chase beyond camp defense");
            // The registered campaign is changed in place, so the next allowsCombatTarget call
            // sees the new phase while the enemy is still 25 blocks out.
            scene.campaign.phase =
                DemonSiegeData.Phase.FINAL_ASSAULT;
            h.m_246336_(
                DemonSiegeArmy.allowsCombatTarget(
                    guard, enemy),
                "Final assault releases the camp leash");
            // Retreat is set on the unit record while FINAL_ASSAULT is still active, so it must
            // override the lifted leash.
            unit.retreat = true;
            h.m_246336_(
                !DemonSiegeArmy.allowsCombatTarget(
                    guard, enemy)
                    && DemonSiegeArmy
                        .ownsMovement(guard),
                "Retreat has movement authority and refuses retaliation");
            // Identity, health and realm are captured before release, to show that release changes
            // none of them.
            UUID id = guard.m_20148_();
            float health = guard.m_21223_();
            Realm realm = guard.getRealm();
            DemonSiegeArmy.release(guard);
            h.m_246336_(guard.m_6084_()
                && guard.m_20148_().equals(id)
                && guard.m_21223_() == health
                && guard.getRealm() == realm,
                "Releasing army orders preserves the original living entity and combat stats");
            // Release leaves the unit record in the siege data; the Scene's close removes it.
            h.m_246336_(
                scene.data.units.containsKey(id),
                "Only the controller removes durable membership");
        }
        pass(h,
            "demon1643guardleashfinalassaultandretreat");
    }

    /**
     * Decides whether a leader whose campaign has ended stays at the conquered town instead of its
     * home routine. It does not without a captured target, it does after one is captured, and it
     * does not for a max campaign.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH
    )
    public static void demon1643OrdinaryVictorStopsOldJourneyAfterArmyRelease(
        GameTestHelper h
    ) {
        try (Scene scene = new Scene(h)) {
            UUID id = scene.campaign.leaderId;
            scene.campaign.phase =
                DemonSiegeData.Phase.ENDED;
            h.m_246336_(
                !DemonSiegeArmy
                    .suppressesHomeRoutine(
                        h.m_177100_().m_7654_(), id),
                "An unconsummated campaign is not settlement");
            scene.campaign.capturedTargets.add(
                "sect:captured");
            h.m_246336_(
                DemonSiegeArmy
                    .suppressesHomeRoutine(
                        h.m_177100_().m_7654_(), id),
                "Ordinary victor stays at his conquered town");
            // Round-trips the siege data through its save tag to show that the captured target
            // list is persisted.
            DemonSiegeData restored =
                DemonSiegeData.load(
                    scene.data.m_7176_(
                        new CompoundTag()));
            h.m_246336_(
                restored.campaigns.get(id)
                    .capturedTargets
                    .contains("sect:captured"),
                "Settlement receipt survives restart");
            // Set after the reload check, so it changes only the live campaign.
            scene.campaign.max = true;
            h.m_246336_(
                !DemonSiegeArmy
                    .suppressesHomeRoutine(
                        h.m_177100_().m_7654_(), id),
                "MAX uses its ongoing campaign lifecycle");
        }
        pass(h,
            "demon1643ordinaryvictorstopsoldjourneyafterarmyrelease");
    }

    /**
     * Creates an isolated generated sect at relative (8,5,8) and switches its population to see
     * which ones siegeSites offers around that center. HUMAN and MIXED are offered; DEMON and
     * HALF_DEMON are not.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 5
    )
    public static void demon1643HumanSectFilterKeepsMixedAndRejectsDemon(
        GameTestHelper h
    ) {
        SectSavedData data = SectSavedData.get(
            h.m_177100_()
        );
        BlockPos center = h.m_177449_(
            new BlockPos(8, 5, 8)
        );
        SectSavedData.SectRecord sect =
            data.createIsolatedGeneratedSectForGameTest(
                h.m_177100_(), 1_458_945L, center,
                false, 8
            );
        // The finally removes the generated sect record even if an assertion fails.
        try {
            sect.population =
                SectPopulation.HUMAN;
            h.m_246336_(
                data.siegeSites(
                    h.m_177100_(), center
                ).stream().anyMatch(
                    site -> site.id().equals(sect.id)
                ),
                "Human town eligible");
            sect.population =
                SectPopulation.MIXED;
            h.m_246336_(
                data.siegeSites(
                    h.m_177100_(), center
                ).stream().anyMatch(
                    site -> site.id().equals(sect.id)
                ),
                "Human-majority mixed town eligible");
            sect.population =
                SectPopulation.DEMON;
            h.m_246336_(
                data.siegeSites(
                    h.m_177100_(), center
                ).stream().noneMatch(
                    site -> site.id().equals(sect.id)
                ),
                "Demon town excluded");
            sect.population =
                SectPopulation.HALF_DEMON;
            h.m_246336_(
                data.siegeSites(
                    h.m_177100_(), center
                ).stream().noneMatch(
                    site -> site.id().equals(sect.id)
                ),
                "Half-demon town excluded");
        } finally {
            data.removeGeneratedSectRecordForGameTest(
                sect.id);
        }
        pass(h,
            "demon1643humansectfilterkeepsmixedandrejectsdemon");
    }

    /**
     * A sect elder on a real GATHER journey who then becomes a siege COMMANDER must have that
     * journey yield. Neither enabled ticking nor the disabled-journey recall may change the
     * journey phase, move the entity or replace it, and the journey's tickets must be gone.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 5
    )
    public static void demon1643JourneyCannotReclaimLiveSiegeLeader(
        GameTestHelper h
    ) {
        SectSavedData sects =
            SectSavedData.get(h.m_177100_());
        BlockPos center =
            h.m_177449_(new BlockPos(8, 5, 8));
        SectSavedData.SectRecord sect =
            sects
                .createIsolatedGeneratedSectForGameTest(
                    h.m_177100_(), 1_458_946L,
                    center, true, 8
                );
        // The current journeys setting is saved so the finally can restore it, whatever the test
        // sets in between.
        boolean enabled =
            ModCommonConfig.sectJourneysEnabled();
        try (Scene scene = new Scene(h)) {
            WanderingCultivatorEntity npc = scene.npc(
                center
            );
            npc.setRealmForGameTest(
                Realm.GOLDEN_CORE
            );
            npc.assignSectMembershipForGameTest(
                sect.id, sect.name,
                SectRole.ELDER, center
            );
            // Added to the level so the later lookup by UUID can return this same object.
            h.m_246336_(h.m_177100_().m_7967_(npc),
                "Original member exists");
            sects.registerNpcMember(npc,
                sect.id, SectRole.ELDER,
                center, null, null, null);
            ModCommonConfig.overrideForGameTest(
                (ForgeConfigSpec.ConfigValue) ModCommonConfig.ENABLE_SECT_JOURNEYS,
                true
            );
            h.m_246336_(
                sects.beginJourneyForGameTest(
                    h.m_177100_(), sect.id,
                    npc.m_20148_(),
                    SectSavedData
                        .JourneyKind.GATHER,
                    new ItemStack(Items.f_151050_)
                ),
                "Real journey started");
            // Siege membership is given only after the journey has started, so the journey begins
            // from an ordinary elder.
            scene.member(npc,
                DemonSiegeData.Role.COMMANDER);
            // Phase and position are recorded before any journey ticking, for comparison
            // afterwards.
            String phase =
                sects
                    .journeyPhaseForGameTest(
                        sect.id, npc.m_20148_()
                    );
            Vec3 before = npc.m_20182_();
            sects
                .tickJourneyDataLayerPassForGameTest(
                    h.m_177100_()
                );
            // Both tick paths are expected to return false for an NPC that now holds a siege role.
            h.m_246336_(
                !SectSavedData
                    .tickNpcJourneyAcrossDimensions(
                        npc
                    )
                    && !sects.tickNpcJourney(npc),
                "Physical journey yields ownership");
            // Journeys are then switched off to run the recall pass used when they are disabled.
            ModCommonConfig.overrideForGameTest(
                (ForgeConfigSpec.ConfigValue) ModCommonConfig.ENABLE_SECT_JOURNEYS,
                false
            );
            sects
                .runDisabledGateRecallNowForGameTest(
                    h.m_177100_()
                );
            // The lookup by UUID returning the same object shows the body was not recreated.
            h.m_246336_(
                phase.equals(
                    sects
                        .journeyPhaseForGameTest(
                            sect.id, npc.m_20148_()
                        ))
                    && npc.m_20182_()
                        .equals(before)
                    && h.m_177100_()
                        .m_8791_(
                            npc.m_20148_()
                        ) == npc,
                "Neither enabled nor disabled journey may return, settle or recreate the original body");
            h.m_246336_(
                !sects
                    .journeyHasTicketForGameTest(
                        sect.id, npc.m_20148_()
                    ),
                "Former journey tickets released");
        } finally {
            // Runs after the Scene has closed: restores the saved setting and removes the sect
            // record.
            ModCommonConfig.overrideForGameTest(
                (ForgeConfigSpec.ConfigValue) ModCommonConfig.ENABLE_SECT_JOURNEYS,
                enabled
            );
            sects
                .removeGeneratedSectRecordForGameTest(
                    sect.id
                );
        }
        pass(h,
            "demon1643journeycannotreclaimlivesiegeleader");
    }

    /**
     * Spawns one guard and one raider through DemonSiegeArmy on a cleared pad for a max campaign.
     * It expects a demon guard without beast-form combat and a demon raider with it, both with AI
     * left on.
     */
    @GameTest(
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177042_ = 300,
        m_177047_ = 5
    )
    public static void demon1643SpawnedRaidersAreRealBeastsAndGuardsTransformed(
        GameTestHelper h
    ) {
        BlockPos at = h.m_177449_(
            new BlockPos(8, 5, 8)
        );
        // A unique ticket name, so release frees only this test's hold on the chunks.
        String ticket =
            "siege_test_spawn:" + UUID.randomUUID();
        // The first step requests a ticket for the chunk at the spawn point and asserts that the 3
        // by 3 chunk area around it is ready. The second step runs only after the first has
        // finished without a failed assertion.
        h.m_177425_().m_177552_(() -> {
            DemonSiegeTickets.request(
                h.m_177100_(), new ChunkPos(at),
                ticket
            );
            h.m_246336_(DemonSiegeTickets
                .ready3x3(
                    h.m_177100_(), new ChunkPos(at)
                ), "Troop area fully decoded");
        }).m_177562_(() -> {
            try (Scene scene = new Scene(h)) {
                // Offsets -3 to 3 make a 7 by 7 area: stone one block below the spawn point, and
                // air in the seven blocks from it upward, so both spawns get a floor and headroom.
                // Flag 2 sends each change to clients without neighbour updates.
                for (int x = -3; x <= 3; x++)
                    for (int z = -3; z <= 3; z++) {
                        h.m_177100_().m_7731_(
                            at.m_7918_(x, -1, z),
                            Blocks.f_50069_
                                .m_49966_(), 2
                        );
                        for (int y = 0; y < 7; y++)
                            h.m_177100_().m_7731_(
                                at.m_7918_(x, y, z),
                                Blocks.f_50016_
                                    .m_49966_(),
                                2
                            );
                    }
                // Max is set on the campaign before either spawn.
                scene.campaign.max = true;
                WanderingCultivatorEntity guard =
                    DemonSiegeArmy.spawn(
                        h.m_177100_(),
                        scene.campaign, at, true
                    );
                h.m_246336_(guard != null,
                    "Real guard spawned");
                // Added to the scene so close discards it and removes any unit record keyed by its
                // UUID.
                scene.npcs.add(guard);
                guard.makeEphemeralForGameTest();
                h.m_246336_(guard.race()
                    == Race.DEMON
                    && !guard.isBeastFormCombat()
                    && !guard.m_21525_(),
                    "Guard is transformed demon using ordinary active NPC combat");
                // Moved 12 blocks away before the raider spawns at the same point.
                guard.m_146884_(Vec3.m_82539_(
                    at.m_7918_(12, 0, 0)));
                WanderingCultivatorEntity raider =
                    DemonSiegeArmy.spawn(
                        h.m_177100_(),
                        scene.campaign, at, false
                    );
                h.m_246336_(raider != null,
                    "Real raider spawned");
                scene.npcs.add(raider);
                raider.makeEphemeralForGameTest();
                h.m_246336_(raider.race()
                    == Race.DEMON
                    && raider.isBeastFormCombat()
                    && !raider.m_21525_(),
                    "Raider is an untransformed demon with the true existing beast combat");
            } finally {
                // The ticket is released after the scene has closed, even when an assertion fails.
                DemonSiegeTickets.release(
                    h.m_177100_().m_7654_(),
                    ticket
                );
            }
            // Logged directly instead of through pass, because the sequence itself marks the test
            // succeeded once this step has run.
            TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS demon1643spawnedraidersarerealbeastsandguardstransformed"
            );
        }).m_177543_();
    }

}
