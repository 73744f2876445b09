/*
 * Game tests that check the demon siege breach logic against real NPCs, placed blocks and sect
 * protection domes. Each test builds a Scene, which registers a throwaway campaign in the server's
 * shared DemonSiegeData, lays a stone floor under a cleared air volume and spawns demon NPCs as
 * siege units. The test then drives DemonSiegeBreach.tick, update and demolish, either at once or
 * in scheduled sequence steps, and asserts on blocks, positions, persistent tags, breach plans and
 * core qi. Every Scene is listed in LIVE until it is closed. Closing removes everything the scene
 * added, and the AfterBatch hooks close any scene still open on that level.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeBreach;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeCensus;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.AttackBonusHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonSiegeBreach1643GameTests {
    /**
     * Batch for the ordinary breach tests; its AfterBatch hook below closes scenes left open on
     * the batch's level.
     */
    private static final String BATCH = "demonSiegeBreach1643";
    /**
     * The global write budget test runs under its own batch name, with a separate cleanup hook
     * that does the same work.
     */
    private static final String BUDGET_BATCH = "demonSiegeBreachBudget1643";
    /**
     * Scenes not yet closed, shared by every test in the class. The Scene constructor adds to it
     * and close removes from it, so a scene left here after a failure or timeout is torn down by
     * the batch hook.
     */
    private static final List<Scene> LIVE = new ArrayList<>();

    @AfterBatch(batch = BATCH)
    public static void cleanup(ServerLevel level) { closeScenes(level); }

    @AfterBatch(batch = BUDGET_BATCH)
    public static void cleanupBudget(ServerLevel level) { closeScenes(level); }

    /**
     * Iterates a copy because Scene.close removes itself from LIVE, and removing while iterating
     * the live list would throw. Only scenes built on the finished batch's level are closed,
     * compared by identity.
     */
    private static void closeScenes(ServerLevel level) {
        for (Scene scene : List.copyOf(LIVE)) {
            if (scene.level == level) scene.close();
        }
    }

    /**
     * One test's fixture: a campaign in the WAVES phase, its units, dome cores and placed blocks.
     * close undoes all of it so later tests start from an empty siege state. It is also
     * AutoCloseable, so the synchronous tests can use try-with-resources.
     */
    private static final class Scene implements AutoCloseable {
        final GameTestHelper h;
        final ServerLevel level;
        final DemonSiegeData data;
        final DemonSiegeData.Campaign campaign;
        final List<WanderingCultivatorEntity> npcs = new ArrayList<>();
        final List<FormationCorePlateBlockEntity> cores = new ArrayList<>();
        final List<BlockPos> blocks = new ArrayList<>();
        /**
         * Makes close idempotent. close can be reached from a failed step, from pass, from
         * try-with-resources, from the fixture lifecycle callback and from the batch hook, and
         * only the first call does work.
         */
        boolean closed;

        Scene(GameTestHelper h) {
            this.h = h;
            this.level = h.getLevel();
            this.data = DemonSiegeData.get(level.getServer());
            // A random leader id keys this campaign in data.campaigns and data.leaders, so close
            // removes only this test's entries.
            this.campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
            this.campaign.phase = DemonSiegeData.Phase.WAVES;
            // The camp sits at the west edge of the floor, and the default destination sits 17
            // blocks east on the same row. The NPCs are placed between them at x 6 to 8.
            this.campaign.camp = at(1, 5, 10);
            destination(at(18, 5, 10));
            data.campaigns.put(campaign.leaderId, campaign);
            LIVE.add(this);
            // Stone floor with a cleared air volume above it
            for (int x = 1; x < 23; x++) {
                for (int z = 2; z < 17; z++) {
                    level.setBlock(at(x, 4, z), Blocks.STONE.defaultBlockState(), 2);
                    for (int y = 5; y <= 11; y++) level.setBlock(at(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }

        /**
         * Converts template-relative coordinates to absolute world positions. All fixture
         * positions in this class go through it.
         */
        BlockPos at(int x, int y, int z) { return h.absolutePos(new BlockPos(x, y, z)); }

        /**
         * Replaces campaign.target with a saved DemonSiegeTarget centred on the given block. It
         * uses radius 20 and a box inflated 20 horizontally and 96 vertically, so a centre below
         * the floor still counts as inside the site. tick reloads the target from this tag on
         * every call, so later changes such as the Breach sub-tag are seen.
         */
        void destination(BlockPos center) {
            campaign.target = new DemonSiegeTarget("sect:" + campaign.leaderId,
                    Component.Serializer.toJson(Component.literal("Breach fixture")),
                    level.dimension().location().toString(), center, 20,
                    new AABB(center).inflate(20.0, 96.0, 20.0))
                    .save();
        }

        /**
         * Spawns a real demon NPC with vanilla AI and gravity off and automatic targeting
         * disabled, so it only moves or strikes when breach code drives it. Base attack damage is
         * fixed at 2.0 and the loadout is a single technique, which keeps the melee damage checked
         * in the dome test stable.
         */
        WanderingCultivatorEntity npc(int x, int y, int z, DemonSiegeData.Role role) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().create(level);
            h.assertTrue(npc != null, "Real NPC creates");
            npc.makeEphemeralForGameTest();
            npc.setNoAi(true);
            npc.setNoGravity(true);
            npc.setNpcRace(Race.DEMON, BeastLineage.TAI_BEI, true);
            GameTestEntityIsolationHooks.markFixture(h, npc, "teldavo_gametest:demon_breach1643");
            TalismanFixtureLifecycle.track(h, npc);
            // Only the first NPC registers the scene's close as its cleanup callback, so a scene
            // hooks into the fixture lifecycle once however many NPCs it spawns.
            if (npcs.isEmpty()) TalismanFixtureLifecycle.onCleanup(npc, Scene.this::close);
            // Checked before the NPC joins the level: the fixture must be in demon form and not in
            // beast-form combat, and the census must never see it as a defender.
            h.assertTrue(npc.race() == Race.DEMON && !npc.isBeastFormCombat()
                            && !DemonSiegeCensus.isDefender(npc),
                    "Breach fixture is a real transformed demon, never a human defender");
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.moveTo(Vec3.atBottomCenterOf(at(x, y, z)));
            npc.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_BODY));
            npc.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(2.0D);
            h.assertTrue(level.addFreshEntity(npc), "Real NPC enters the level");
            npcs.add(npc);
            // The unit is keyed by the NPC's UUID, which is how tick finds it again. Its position
            // is the block the NPC was just moved to.
            DemonSiegeData.Unit unit = new DemonSiegeData.Unit(npc.getUUID(), campaign.leaderId,
                    campaign.battleId, role, level.dimension().location().toString(), npc.blockPosition());
            data.units.put(unit.id, unit);
            // Registering a troop must leave this campaign's known defender count at zero,
            // otherwise the breach logic would be reacting to its own attackers.
            h.assertTrue(DemonSiegeCensus.knownDefenders(level.getServer(), campaign) == 0,
                    "Troop admission cannot populate its own defender census");
            return npc;
        }

        /**
         * Runs one breach step for one NPC, with its unit and a freshly loaded target. The tests
         * treat a true result as the breach taking over the NPC's movement.
         */
        boolean tick(WanderingCultivatorEntity npc) {
            return DemonSiegeBreach.tick(npc, campaign, data.units.get(npc.getUUID()),
                    DemonSiegeTarget.load(campaign.target));
        }

        /**
         * Builds a protection dome through the shared fixture using blocks at relative (x,5,8) and
         * (x,5,10). Both positions are recorded so close deactivates any core still there and then
         * clears them.
         */
        FormationCorePlateBlockEntity dome(int x) {
            FormationCorePlateBlockEntity core = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(h, level,
                    new BlockPos(x, 5, 8), new BlockPos(x, 5, 10), 4);
            cores.add(core);
            blocks.add(at(x, 5, 8));
            blocks.add(at(x, 5, 10));
            return core;
        }

        /**
         * Every block a test places goes through here or into blocks directly, so close can reset
         * it to air.
         */
        void stone(BlockPos pos) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            blocks.add(pos);
        }

        // Tears the scene down before rethrowing so a failed step leaves no fixtures behind
        void step(Runnable body) {
            try { body.run(); }
            catch (RuntimeException | Error failure) { close(); throw failure; }
        }

        /**
         * Closes before reporting success, so the fixtures are gone before the framework moves on.
         * The log line is a marker naming the test.
         */
        void pass(String name) {
            close();
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
            h.succeed();
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            LIVE.remove(this);
            // Breach state is released while the units still exist, and the units are then dropped
            // from the shared data so the census and later tests do not see them.
            for (WanderingCultivatorEntity npc : npcs) {
                DemonSiegeBreach.release(npc);
                data.units.remove(npc.getUUID());
            }
            data.campaigns.remove(campaign.leaderId);
            data.leaders.remove(campaign.leaderId);
            DemonSiegeCensus.forget(campaign);
            // Cores are deactivated twice: from the list, and again from whatever core block
            // entity still stands at a recorded position. Both happen before the blocks are
            // replaced with air.
            for (FormationCorePlateBlockEntity core : cores) core.deactivate();
            for (BlockPos pos : blocks) {
                if (level.getBlockEntity(pos) instanceof FormationCorePlateBlockEntity core) core.deactivate();
            }
            for (BlockPos pos : blocks) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            for (WanderingCultivatorEntity npc : npcs) npc.discard();
            // Drops from broken blocks, such as the core loot in the live dome test, are cleared
            // within relative (0,2,0) to (24,13,20). That box covers the whole floor and headroom.
            for (ItemEntity item : level.getEntitiesOfClass(
                    ItemEntity.class, new AABB(at(0, 2, 0), at(24, 13, 20)))) item.discard();
            // The shared siege data changed, so it is marked dirty to be saved.
            data.setDirty();
        }
    }

    /**
     * The NPC stands one block west of a stone wall. The first tick only starts a windup and the
     * wall stays. Six ticks later the hit removes the wall without moving the NPC. A replacement
     * stone placed in that same step survives a further tick, so one windup breaks at most one
     * block.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachWindupHitsOneRealBlockOnce(GameTestHelper h) {
        Scene s = new Scene(h);
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        BlockPos wall = s.at(7, 5, 10);
        s.stone(wall);
        Vec3 before = npc.position();
        s.step(() -> {
            h.assertTrue(s.tick(npc), "Wall takes movement ownership");
            h.assertTrue(!s.level.isEmptyBlock(wall), "Windup cannot erase the wall immediately");
        });
        // Six ticks is the gap the test relies on for the windup to finish before the next tick
        // settles the hit.
        h.startSequence().thenExecuteAfter(6, () -> s.step(() -> {
            s.tick(npc);
            h.assertTrue(s.level.isEmptyBlock(wall), "Actual melee hit destroys the blocking stone");
            h.assertTrue(npc.position().equals(before), "No teleport through the wall");
            s.stone(wall);
            s.tick(npc);
            h.assertTrue(!s.level.isEmptyBlock(wall),
                    "Repeated same hit tick cannot break a second replacement block");
            s.pass("demon1643breachwinduphitsonerealblockonce");
        }));
    }

    /**
     * Timeline: windup starts at tick 0, a stun is applied and ticked at 3, the stun is removed
     * and ticked at 9, and the wall must still stand. At 15 the wall finally breaks. A control
     * effect discards the pending strike instead of holding it until the stun ends.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachControlCancelsLateHit(GameTestHelper h) {
        Scene s = new Scene(h);
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        BlockPos wall = s.at(7, 5, 10);
        s.stone(wall);
        s.tick(npc);
        h.startSequence().thenExecuteAfter(3, () -> s.step(() -> {
            // The stun lasts 100 ticks, far past the next step, so it only ends when the test
            // removes it at tick 9.
            npc.addEffect(new MobEffectInstance(ModEffects.PALM_THUNDER_STUN.get(), 100));
            h.assertTrue(npc.isCombatActionSuppressedByControl(), "Real control effect installed");
            s.tick(npc);
        })).thenExecuteAfter(6, () -> s.step(() -> {
            npc.removeEffect(ModEffects.PALM_THUNDER_STUN.get());
            s.tick(npc);
            h.assertTrue(!s.level.isEmptyBlock(wall),
                    "Removing stun starts a new windup, never settles an expired strike");
        })).thenExecuteAfter(6, () -> s.step(() -> {
            s.tick(npc);
            h.assertTrue(s.level.isEmptyBlock(wall), "New complete windup can hit normally");
            s.pass("demon1643breachcontrolcancelslatehit");
        }));
    }

    /**
     * Widens the NPC's collider to 4 by 4.6 blocks, centred on its position. With the NPC centred
     * at relative x 6.5 and z 10.5 at floor height 5, the box spans x 4.5 to 8.5, y 5 to 9.6 and z
     * 8.5 to 12.5. The roof block at (8,9,11) overlaps that box, so breach clearance must cover
     * the whole collider.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachClearsWideBodyRoofWithoutTeleport(GameTestHelper h) {
        Scene s = new Scene(h);
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        Vec3 p = npc.position();
        npc.setBoundingBox(new AABB(p.x - 2.0D, p.y, p.z - 2.0D, p.x + 2.0D, p.y + 4.6D, p.z + 2.0D));
        BlockPos roof = s.at(8, 9, 11);
        s.stone(roof);
        s.tick(npc);
        h.startSequence().thenExecuteAfter(6, () -> s.step(() -> {
            s.tick(npc);
            h.assertTrue(s.level.isEmptyBlock(roof), "Shoulder/head clearance covers full actual collider above the old three-ray height");
            h.assertTrue(npc.position().equals(p), "Breaking roof clearance does not move the body through it");
            s.pass("demon1643breachclearswidebodyroofwithoutteleport");
        }));
    }

    /**
     * The destination moves to y 1, below the floor. The stone directly under the NPC at y 4,
     * already floor, is recorded so close clears it. One windup must remove that block while the
     * NPC's Y stays at 5.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachDigsTowardBuriedDefender(GameTestHelper h) {
        Scene s = new Scene(h);
        s.destination(s.at(6, 1, 10));
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        BlockPos soil = s.at(6, 4, 10);
        s.stone(soil);
        s.tick(npc);
        h.startSequence().thenExecuteAfter(6, () -> s.step(() -> {
            s.tick(npc);
            h.assertTrue(s.level.isEmptyBlock(soil), "Downward siege route removes the real floor above buried defenders");
            h.assertTrue(npc.getY() == s.at(6, 5, 10).getY(),
                    "Excavation itself cannot teleport the attacker downward");
            s.pass("demon1643breachdigstowardburieddefender");
        }));
    }

    /**
     * Forty bedrock blocks fill x 4 to 11 and z 8 to 12 at y 5, all within the NPC's enlarged 10
     * by 8 collider. They are demolished in one tick while spell terrain destruction is
     * force-disabled and mobGriefing is off. Exactly 32 must break that tick and the other 8 on
     * the next, so the cap is shared across calls within a tick rather than given per block.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BUDGET_BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachGlobalBudgetAndAnyBlockIgnoresSpellToggle(GameTestHelper h) {
        Scene s = new Scene(h);
        WanderingCultivatorEntity npc = s.npc(8, 5, 10, DemonSiegeData.Role.RAIDER);
        // Both settings are captured before being changed, and the finally block restores them
        // even if an assertion throws, so later tests see the server's real configuration.
        boolean previous = ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED.get();
        GameRules.BooleanValue griefing = s.level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING);
        boolean griefingBefore = griefing.get();
        Vec3 p = npc.position();
        npc.setBoundingBox(new AABB(p.x - 5.0D, p.y, p.z - 4.0D,
                p.x + 5.0D, p.y + 2.0D, p.z + 4.0D));
        List<BlockPos> candidates = new ArrayList<>();
        try {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, true);
            griefing.set(false, s.level.getServer());
            for (int x = 4; x < 12; x++) {
                for (int z = 8; z < 13; z++) {
                    BlockPos pos = s.at(x, 5, z);
                    candidates.add(pos);
                    // Added to the scene's blocks so close turns the bedrock back to air,
                    // including any blocks that survive a failure.
                    s.blocks.add(pos);
                    s.level.setBlock(pos, Blocks.BEDROCK.defaultBlockState(), 2);
                }
            }
            int destroyed = 0;
            for (BlockPos pos : candidates) {
                if (DemonSiegeBreach.demolish(s.level, npc, pos, 3.0D)) destroyed++;
            }
            h.assertTrue(destroyed == 32,
                    "A shared frame destroys exactly 32 distinct real blocks, including unmineable obstruction");
            // Counting empty positions instead of trusting the return values proves that exactly
            // 32 blocks were physically removed.
            h.assertTrue(candidates.stream().filter(s.level::isEmptyBlock).count() == 32L,
                    "The remaining eight blocks remain physical");
        } finally {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, previous);
            griefing.set(griefingBefore, s.level.getServer());
        }
        // One tick later the same 40 positions are retried. Only the 8 still standing can succeed,
        // and all of them must.
        h.startSequence().thenExecuteAfter(1, () -> s.step(() -> {
            int remaining = 0;
            for (BlockPos pos : candidates) {
                if (DemonSiegeBreach.demolish(s.level, npc, pos, 3.0D)) remaining++;
            }
            h.assertTrue(remaining == 8, "Next server tick owns a fresh write allowance");
            s.pass("demon1643breachglobalbudgetandanyblockignoresspelltoggle");
        }));
    }

    /**
     * A dome core at x 12 makes update issue a shield order that even the stationary commander
     * follows. After the windup, the expected hit is computed with the host melee formula and
     * checked against a real cow's health loss. The dome must then be charged ceil(max(1, damage)
     * times the immortal-tier qi rate) exactly once. For example, a 2.5 damage hit at 10 qi per
     * damage would cost 25, and a 0.4 hit is billed as 1.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachDomeHitMatchesNpcMeleeAndChargesOnce(GameTestHelper h) {
        Scene s = new Scene(h);
        FormationCorePlateBlockEntity core = s.dome(12);
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.COMMANDER);
        DemonSiegeBreach.update(s.level, s.campaign, DemonSiegeTarget.load(s.campaign.target));
        s.step(() -> {
            h.assertTrue(DemonSiegeBreach.ownsMovement(npc), "The shield recruits even the stationary commander");
            s.tick(npc);
        });
        h.startSequence().thenExecuteAfter(6, () -> s.step(() -> {
            float base = (float) npc.getAttributeValue(Attributes.ATTACK_DAMAGE);
            float expected = AttackBonusHandler.npcMeleeHostDamage(npc, base, false);
            Cow cow = EntityType.COW.create(s.level);
            h.assertTrue(cow != null, "Real damage target creates");
            GameTestEntityIsolationHooks.markFixture(h, cow, "teldavo_gametest:demon_breach1643");
            TalismanFixtureLifecycle.track(h, cow);
            cow.moveTo(Vec3.atBottomCenterOf(s.at(4, 5, 5)));
            // The cow gets 100 health so a single hit cannot kill it, which keeps 100 minus its
            // health equal to the damage actually dealt.
            cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
            cow.setHealth(100.0F);
            try {
                h.assertTrue(s.level.addFreshEntity(cow), "Damage target enters level");
                h.assertTrue(cow.hurt(npc.damageSources().mobAttack(npc), base),
                        "Ordinary real NPC melee event accepted");
                h.assertTrue(Math.abs(100.0F - cow.getHealth() - expected) < 0.01,
                        "Extracted host formula matches actual LivingHurt damage");
            } finally {
                // The cow is discarded in finally so it never outlives this step, even when an
                // assertion fails.
                cow.discard();
            }
            long before = core.getCurrentQi();
            s.tick(npc);
            long cost = (long) Math.ceil(Math.max(1.0F, expected)
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL));
            h.assertTrue(before - core.getCurrentQi() == cost,
                    "Shield pays the same final host melee including technique bonus");
            // A second tick within the same windup must leave qi unchanged, so one strike is never
            // billed twice.
            long once = core.getCurrentQi();
            s.tick(npc);
            h.assertTrue(core.getCurrentQi() == once, "Same windup can spend dome qi only once");
            s.pass("demon1643breachdomehitmatchesnpcmeleeandchargesonce");
        }));
    }

    /**
     * All three roles follow the shield order. The commander carries a stale return epoch of 99
     * and a random battle id. Draining the core to 1 qi lets the next paid hit break it, which
     * must leave qi at 0 and install 6000 recovery ticks. The plan then drops Active, keeps the
     * core and sets ReturnEpoch 1. The stale tags do not count as a return, and only reaching the
     * camp writes the current battle id and epoch.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L, timeoutTicks = 80)
    public static void demon1643BreachBreakCooldownReturnsGuardsAndLinksCore(GameTestHelper h) {
        Scene s = new Scene(h);
        FormationCorePlateBlockEntity core = s.dome(12);
        WanderingCultivatorEntity commander = s.npc(6, 5, 10, DemonSiegeData.Role.COMMANDER);
        WanderingCultivatorEntity guard = s.npc(6, 5, 12, DemonSiegeData.Role.GUARD);
        WanderingCultivatorEntity raider = s.npc(6, 5, 8, DemonSiegeData.Role.RAIDER);
        // Moves the camp to the floor's south-west corner, so the return order has a place away
        // from the NPCs to walk to.
        s.campaign.camp = s.at(1, 5, 2);
        DemonSiegeBreach.update(s.level, s.campaign, DemonSiegeTarget.load(s.campaign.target));
        s.step(() -> {
            h.assertTrue(DemonSiegeBreach.ownsMovement(commander)
                            && DemonSiegeBreach.ownsMovement(guard)
                            && DemonSiegeBreach.ownsMovement(raider),
                    "Every role joins the shield order");
            commander.getPersistentData().putLong("DemonSiegeReturnEpoch", 99L);
            commander.getPersistentData().putUUID("DemonSiegeReturnBattle", UUID.randomUUID());
            s.tick(commander);
        });
        h.startSequence().thenExecuteAfter(6, () -> s.step(() -> {
            // Leaves exactly 1 qi, so the next hit's cost, which is at least 1, empties and breaks
            // the shield.
            core.consumeQi(core.getCurrentQi() - 1L);
            s.tick(commander);
            h.assertTrue(!core.isActive() && core.getCurrentQi() == 0L
                            && core.getProtectionRecoveryTicks() == 6000,
                    "Paid shield break installs the configured full protection recovery");
            DemonSiegeBreach.update(s.level, s.campaign, DemonSiegeTarget.load(s.campaign.target));
            CompoundTag plan = s.campaign.target.getCompound("Breach");
            h.assertTrue(!plan.contains("Active")
                            && plan.getLong("ReturnEpoch") == 1L
                            && !plan.getList("Cores", Tag.TAG_COMPOUND).isEmpty(),
                    "Broken shield retains its linked core and creates a return order");
            DemonSiegeBreach.cancel(commander);
            // After cancel, the tick still reports control and the commander stays put. The
            // foreign battle id and epoch 99 on the commander must not be taken as an earlier
            // return.
            Vec3 before = commander.position();
            h.assertTrue(s.tick(commander) && commander.position().equals(before),
                    "Old battle epoch cannot bypass this battle's physical return");
            // The commander is placed on the camp block by hand, since the breach code is only
            // expected to record the return on arrival, not to move the NPC through the test.
            commander.moveTo(Vec3.atBottomCenterOf(s.campaign.camp));
            s.tick(commander);
            h.assertTrue(commander.getPersistentData().getUUID("DemonSiegeReturnBattle")
                            .equals(s.campaign.battleId)
                            && commander.getPersistentData().getLong("DemonSiegeReturnEpoch") == 1L,
                    "Only arrival records the current battle return");
            h.assertTrue(DemonSiegeBreach.ownsMovement(raider), "Raider retains priority on the original linked core");
            s.pass("demon1643breachbreakcooldownreturnsguardsandlinkscore");
        }));
    }

    /**
     * Runs synchronously inside try-with-resources, so the scene closes on any exit. While the
     * dome is active, even a reach of 10 cannot remove a block between the NPC and the core. After
     * deactivation the NPC is moved next to the core, and normal block destruction must remove the
     * block entity, unregister the dome and drop loot.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L)
    public static void demon1643BreachCannotCutThroughLiveDomeButDropsBrokenCore(GameTestHelper h) {
        try (Scene s = new Scene(h)) {
        FormationCorePlateBlockEntity core = s.dome(12);
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        BlockPos protectedBlock = s.at(10, 5, 10);
        s.stone(protectedBlock);
        h.assertTrue(!DemonSiegeBreach.demolish(s.level, npc, protectedBlock, 10.0D)
                        && !s.level.isEmptyBlock(protectedBlock),
                "Active virtual dome protects the route before technical shell completion");
        core.deactivate();
        npc.moveTo(Vec3.atBottomCenterOf(s.at(11, 5, 8)));
        h.assertTrue(DemonSiegeBreach.demolish(s.level, npc, core.getBlockPos(), 3.0D),
                "Physical melee reaches and breaks deactivated core");
        h.assertTrue(s.level.getBlockEntity(core.getBlockPos()) == null
                        && !SectProtectionDomeHandler.isDomeRegistered(core),
                "Normal onRemove retires block entity and shield registration");
        h.assertTrue(!s.level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(core.getBlockPos()).inflate(2.0D)).isEmpty(),
                "Normal destroyBlock creates core loot rather than clearing without drops");
        s.pass("demon1643breachcannotcutthroughlivedomebutdropsbrokencore");
        }
    }

    /**
     * Two cores, inner at x 16 and outer at x 12. A hand-built plan marks only the inner core as
     * Active and linked. Twenty ownsMovement calls must leave the target tag, the NPC's tags and
     * the outer core's qi untouched. A tick then switches Active to the outer core while keeping
     * both linked. Once the outer core is deactivated, update falls back to the inner one.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L)
    public static void demon1643BreachNestedShieldsKeepBothCoresAndPurePredicate(GameTestHelper h) {
        try (Scene s = new Scene(h)) {
        FormationCorePlateBlockEntity inner = s.dome(16);
        FormationCorePlateBlockEntity outer = s.dome(12);
        WanderingCultivatorEntity commander = s.npc(6, 5, 10, DemonSiegeData.Role.COMMANDER);
        CompoundTag plan = new CompoundTag();
        CompoundTag entry = new CompoundTag();
        ListTag cores = new ListTag();
        plan.putLong("Active", inner.getBlockPos().asLong());
        entry.putLong("Position", inner.getBlockPos().asLong());
        cores.add(entry);
        plan.put("Cores", cores);
        s.campaign.target.put("Breach", plan);
        // Snapshots taken before the predicate loop. Equality afterwards proves that ownsMovement
        // only reads state.
        CompoundTag original = s.campaign.target.copy();
        CompoundTag npcBefore = commander.getPersistentData().copy();
        long qi = outer.getCurrentQi();
        for (int i = 0; i < 20; i++) {
            h.assertTrue(DemonSiegeBreach.ownsMovement(commander), "Shield order has movement priority");
        }
        h.assertTrue(original.equals(s.campaign.target)
                        && npcBefore.equals(commander.getPersistentData())
                        && qi == outer.getCurrentQi(),
                "Pure predicate cannot mutate orders, actor tags or shield qi");
        s.tick(commander);
        plan = s.campaign.target.getCompound("Breach");
        h.assertTrue(plan.getLong("Active") == outer.getBlockPos().asLong()
                        && plan.getList("Cores", Tag.TAG_COMPOUND).size() == 2,
                "A newly encountered outer shield takes priority without losing the inner linked core");
        outer.deactivate();
        DemonSiegeBreach.update(s.level, s.campaign, DemonSiegeTarget.load(s.campaign.target));
        plan = s.campaign.target.getCompound("Breach");
        h.assertTrue(plan.getLong("Active") == inner.getBlockPos().asLong()
                        && plan.getList("Cores", Tag.TAG_COMPOUND).size() == 2,
                "The second still-live shield remains an army-wide order after the first breaks");
        s.pass("demon1643breachnestedshieldskeepbothcoresandpurepredicate");
        }
    }

    /**
     * Stone at x 7 and x 8 forms a two-layer wall in front of the NPC, and another stone sits at x
     * 18, the default destination. With reach 3, the block behind the wall and the distant block
     * both fail. The outer layer then breaks, after which the inner one becomes reachable.
     */
    @GameTest(template = "sect_cleanup_empty", batch = BATCH, setupTicks = 5L)
    public static void demon1643BreachCannotReachThroughAnUnbrokenWall(GameTestHelper h) {
        try (Scene s = new Scene(h)) {
        WanderingCultivatorEntity npc = s.npc(6, 5, 10, DemonSiegeData.Role.RAIDER);
        BlockPos near = s.at(7, 5, 10);
        BlockPos behind = s.at(8, 5, 10);
        BlockPos far = s.at(18, 5, 10);
        s.stone(near);
        s.stone(behind);
        s.stone(far);
        h.assertTrue(!DemonSiegeBreach.demolish(s.level, npc, behind, 3.0D),
                "Reach does not grant a melee ray through an earlier wall");
        h.assertTrue(!DemonSiegeBreach.demolish(s.level, npc, far, 3.0D),
                "Distant obstruction remains beyond physical melee reach");
        h.assertTrue(DemonSiegeBreach.demolish(s.level, npc, near, 3.0D)
                        && DemonSiegeBreach.demolish(s.level, npc, behind, 3.0D),
                "Successive real layers become reachable only after the preceding layer is destroyed");
        s.pass("demon1643breachcannotreachthroughanunbrokenwall");
        }
    }
}
