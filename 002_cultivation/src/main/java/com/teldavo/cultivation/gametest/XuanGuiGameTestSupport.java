/*
 * Gives the Xuan Gui game tests shared fixtures and checks: spawning marked entities at block
 * centres, reading attributes and beast data, ticking by hand, and staging block changes that are
 * undone afterwards. Every block edit goes through setTrackedBlock, which records the first state
 * seen at each position in an originals map, and each scenario restores that map on its way out.
 * The spawn-bank check is asynchronous: it builds the terrain, waits tick by tick for enough
 * light, then runs three predicate cases in sequence on the same terrain. The other scenarios run
 * synchronously and clean up in finally blocks.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class XuanGuiGameTestSupport {
    /**
     * Tolerance shared by attribute comparisons, the collision-box shrink before manual ticking,
     * and the wall-contact check in the charge test.
     */
    static final double EPSILON = 1.0E-6D;
    /**
     * Extra ticks awaitSpawnBankLight will wait for brightness to rise before failing; with 20 the
     * light is sampled at most 21 times.
     */
    private static final int LIGHT_PROPAGATION_TIMEOUT_TICKS = 20;

    private XuanGuiGameTestSupport() {
    }

    /**
     * Builds a Xuan Gui, positions and marks it, and runs spawn finalisation with the difficulty
     * at its own block position and the given reason, but never adds it to the level. Callers
     * decide whether and when it enters the world.
     */
    static XuanGuiEntity finalizedFixture(GameTestHelper helper, ServerLevel level, MobSpawnType reason, BlockPos relativePos) {
        XuanGuiEntity result = requireXuanGui(level);
        placeAndMark(helper, result, relativePos);
        result.m_6518_(level, level.m_6436_(result.m_20183_()), reason, null, null);
        return result;
    }

    /**
     * Unlike finalizedFixture, this adds the entity to the level directly and skips spawn
     * finalisation, turning a rejected add into a test failure.
     */
    static XuanGuiEntity addXuanGui(GameTestHelper helper, ServerLevel level, BlockPos relativePos) {
        XuanGuiEntity result = requireXuanGui(level);
        placeAndMark(helper, result, relativePos);
        if (!level.m_7967_(result)) {
            throw new AssertionError("Could not add Xuan Gui fixture");
        }
        return result;
    }

    /**
     * The zombie has its AI switched off before being added, so it stays where placed and serves
     * as a passive target or damage source.
     */
    static Zombie addZombie(GameTestHelper helper, ServerLevel level, BlockPos relativePos) {
        Zombie result = EntityType.f_20501_.m_20615_(level);
        if (result == null) {
            throw new AssertionError("Could not create zombie fixture");
        }
        placeAndMark(helper, result, relativePos);
        result.m_21557_(true);
        if (!level.m_7967_(result)) {
            throw new AssertionError("Could not add zombie fixture");
        }
        return result;
    }

    /**
     * Centres the entity on the block's X and Z but keeps the block's floor Y, converting the
     * test-relative position to absolute first, and tags it so the isolation hooks recognise it as
     * a fixture.
     */
    static void placeAndMark(GameTestHelper helper, Entity entity, BlockPos relativePos) {
        BlockPos absolute = helper.m_177449_(relativePos);
        entity.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:xuan_gui_fixture");
    }

    static XuanGuiEntity requireXuanGui(ServerLevel level) {
        XuanGuiEntity entity = ModEntities.XUAN_GUI.get().m_20615_(level);
        if (entity == null) {
            throw new AssertionError("Could not create Xuan Gui");
        }
        return entity;
    }

    static BeastCultivationData beastData(XuanGuiEntity entity) {
        return BeastCapability.get(entity).orElseThrow(() -> new AssertionError("Xuan Gui is missing BeastCapability"));
    }

    static AttributeInstance requireAttribute(XuanGuiEntity entity, Attribute attribute) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            throw new AssertionError("Missing Xuan Gui attribute " + attribute);
        }
        return instance;
    }

    /**
     * Compares the attribute's current value within EPSILON rather than exactly, because the value
     * is a computed double.
     */
    static void assertAttribute(GameTestHelper helper, XuanGuiEntity entity, Attribute attribute, double expected) {
        double actual = requireAttribute(entity, attribute).m_22115_();
        helper.m_246336_(Math.abs(actual - expected) < EPSILON, attribute + " expected " + expected + " but got " + actual);
    }

    /**
     * Calls the entity's tick directly, independent of the server's tick loop, so a test can
     * advance an entity a precise number of ticks.
     */
    static void tickManually(XuanGuiEntity entity, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            entity.m_8119_();
        }
    }

    /**
     * The box is shrunk by EPSILON so touching a neighbouring block face does not count as a
     * collision; the entity must also not be inside a wall, not in water and not overlapping any
     * liquid before ticking by hand is trusted.
     */
    static void assertSafeManualTickFixture(GameTestHelper helper, ServerLevel level, XuanGuiEntity entity, String label) {
        AABB bounds = entity.m_20191_().m_82406_(EPSILON);
        helper.m_246336_(!entity.m_5830_() && level.m_45756_(entity, bounds) && !entity.m_20072_()
                        && !level.m_46855_(bounds), label + " must be collision-free and outside water before manual ticking");
    }

    /**
     * The column is placed at the level's sea level above relative (15, 15), not at the test
     * structure's height. Water already within radius six is cleared before one water block is put
     * exactly six blocks east, because clearing afterwards would remove that block again. If
     * building fails midway, the partial edits are undone before rethrowing; otherwise ownership
     * of the originals map passes to awaitSpawnBankLight, which restores it.
     */
    static void assertRegisteredSpawnPredicateOnBuiltBank(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos anchor = helper.m_177449_(new BlockPos(15, 0, 15));
        BlockPos center = new BlockPos(anchor.m_123341_(), level.m_5736_(), anchor.m_123343_());
        BlockPos radiusSix = center.m_7918_(6, 0, 0);
        BlockPos radiusSeven = center.m_7918_(7, 0, 0);
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        try {
            clearWaterCylinder(level, originals, center, 6);
            setTrackedBlock(level, originals, center.m_7495_(), Blocks.f_50069_.m_49966_());
            setTrackedBlock(level, originals, center, Blocks.f_152480_.m_49966_());
            setTrackedBlock(level, originals, center.m_7494_(), Blocks.f_50016_.m_49966_());
            setTrackedBlock(level, originals, radiusSix, Blocks.f_49990_.m_49966_());
        } catch (RuntimeException | Error exception) {
            restoreTrackedBlocks(level, originals);
            throw exception;
        }
        awaitSpawnBankLight(helper, level, center, radiusSix, radiusSeven, originals, LIGHT_PROPAGATION_TIMEOUT_TICKS);
    }

    private static void awaitSpawnBankLight(GameTestHelper helper, ServerLevel level, BlockPos center, BlockPos radiusSix,
                                            BlockPos radiusSeven, Map<BlockPos, BlockState> originals, int remainingTicks) {
        // Reschedules itself one tick later while the brightness at the centre is 8 or less,
        // counting remainingTicks down to zero, because light updates after setBlock are not
        // applied immediately.
        int brightness = level.m_45524_(center, 0);
        if (brightness <= 8) {
            if (remainingTicks <= 0) {
                restoreTrackedBlocks(level, originals);
                helper.m_177284_("Timed out waiting for the spawn-bank light fixture: brightness=" + brightness);
                return;
            }
            helper.m_177306_(1L, () -> awaitSpawnBankLight(helper, level, center, radiusSix, radiusSeven,
                    originals, remainingTicks - 1));
            return;
        }
        // Blocks are restored even when an assertion throws, and succeed is reached only if all
        // three cases passed.
        try {
            assertSpawnBankPredicates(helper, level, center, radiusSix, radiusSeven, originals);
        } finally {
            restoreTrackedBlocks(level, originals);
        }
        helper.m_177412_();
    }

    private static void assertSpawnBankPredicates(GameTestHelper helper, ServerLevel level, BlockPos center,
                                                  BlockPos radiusSix, BlockPos radiusSeven,
                                                  Map<BlockPos, BlockState> originals) {
        // Each case calls the entity's own spawn check and the registered placement lookup with
        // the same seed, so both receive identical random sequences and must agree.
        helper.m_246336_(directSpawnPredicate(level, center, 610L)
                        && registeredSpawnPredicate(level, center, 610L),
                "A lit sturdy sea-level bank with water at radius six must pass the registered predicate");

        // The radius-six water is cleared and water is placed seven blocks east, which lies
        // outside the cleared disc (49 > 36) and so survives; hasWaterWithin must then report
        // nothing within six.
        clearWaterCylinder(level, originals, center, 6);
        setTrackedBlock(level, originals, radiusSeven, Blocks.f_49990_.m_49966_());
        helper.m_246336_(!XuanGuiEntity.hasWaterWithin(level, center, 6)
                        && !directSpawnPredicate(level, center, 711L)
                        && !registeredSpawnPredicate(level, center, 711L),
                "Water only at radius seven must fail the full registered predicate");

        // Water moves back to radius six, which would pass again on its own, so the solid block
        // now placed above the centre is the only reason for failure in this third case.
        setTrackedBlock(level, originals, radiusSeven, Blocks.f_50016_.m_49966_());
        setTrackedBlock(level, originals, radiusSix, Blocks.f_49990_.m_49966_());
        setTrackedBlock(level, originals, center.m_7494_(), Blocks.f_50069_.m_49966_());
        helper.m_246336_(!directSpawnPredicate(level, center, 612L)
                        && !registeredSpawnPredicate(level, center, 612L),
                "A solid head-space obstruction must fail the full registered predicate");
    }

    private static void restoreTrackedBlocks(ServerLevel level, Map<BlockPos, BlockState> originals) {
        // Flag 3 makes each restore notify neighbours and clients; the originals map keeps
        // insertion order, so blocks return in the order they were first changed.
        originals.forEach((pos, state) -> level.m_7731_(pos, state, 3));
    }

    private static boolean directSpawnPredicate(ServerLevel level, BlockPos pos, long seed) {
        EntityType<XuanGuiEntity> type = ModEntities.XUAN_GUI.get();
        return XuanGuiEntity.checkXuanGuiSpawnRules(type, level, MobSpawnType.NATURAL, pos, RandomSource.m_216335_(seed));
    }

    private static boolean registeredSpawnPredicate(ServerLevel level, BlockPos pos, long seed) {
        return SpawnPlacements.m_217074_(ModEntities.XUAN_GUI.get(), level, MobSpawnType.NATURAL,
                pos, RandomSource.m_216335_(seed));
    }

    /**
     * Scans a five-block-tall slab, two above and two below the centre, keeping only columns where
     * dx² + dz² ≤ radius². With radius 6, (6, 0) gives 36 and is cleared, while (5, 4) gives 41
     * and is skipped. Only positions holding fluid are replaced with air, so dry blocks are
     * neither changed nor tracked.
     */
    private static void clearWaterCylinder(ServerLevel level, Map<BlockPos, BlockState> originals,
                                           BlockPos center, int radius) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    if (!level.m_6425_(pos).m_76178_()) {
                        setTrackedBlock(level, originals, pos, Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
    }

    /**
     * A two-block-high wall at relative x = 12 stands between the charger at 10 and the zombie at
     * 14, both on row z = 8. Gravity and AI are off so that only the charge timeline moves the
     * charger across the 13 hand ticks.
     */
    static void assertChargeStopsAtSolidObstacle(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        XuanGuiEntity charger = addXuanGui(helper, level, new BlockPos(10, 2, 8));
        Zombie target = addZombie(helper, level, new BlockPos(14, 2, 8));
        BlockPos wall = helper.m_177449_(new BlockPos(12, 2, 8));
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        try {
            setTrackedBlock(level, originals, wall, Blocks.f_50069_.m_49966_());
            setTrackedBlock(level, originals, wall.m_7494_(), Blocks.f_50069_.m_49966_());
            charger.m_21557_(true);
            charger.m_20242_(true);
            target.m_20242_(true);

            double startX = charger.m_20185_();
            float healthBefore = target.m_21223_();
            helper.m_246336_(charger.beginAttackForGameTest(XuanGuiEntity.AnimationTrack.CHARGE_IMPACT, target),
                    "The obstacle fixture must start a real charge timeline");
            tickManually(charger, 13);

            // The wall's box spans one block wide and two blocks tall, matching the two stacked
            // blocks placed above.
            AABB wallBounds = new AABB(wall.m_123341_(), wall.m_123342_(), wall.m_123343_(),
                    wall.m_123341_() + 1.0D, wall.m_123342_() + 2.0D, wall.m_123343_() + 1.0D);
            // The charger must have moved forward, its box's maximum X must stop at the wall face
            // within EPSILON, it must have no collisions, and the zombie's health must be
            // unchanged.
            helper.m_246336_(charger.m_20185_() > startX
                            && !charger.m_20191_().m_82381_(wallBounds)
                            && charger.m_20191_().f_82291_ <= wall.m_123341_() + EPSILON
                            && level.m_45756_(charger, charger.m_20191_())
                            && target.m_21223_() == healthBefore,
                    "Charge movement must approach but never enter or damage through a solid wall");
        } finally {
            // Both entities are discarded before the blocks are restored, so neither is left
            // standing inside restored terrain.
            charger.m_146870_();
            target.m_146870_();
            originals.forEach((pos, state) -> level.m_7731_(pos, state, 3));
        }
    }

    /**
     * Fills a 3×3 area, two blocks high, with water around relative (20, 3, 8) and puts the
     * swimmer in its bottom centre.
     */
    static void assertActualWaterTravelMotion(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(20, 3, 8));
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        XuanGuiEntity swimmer = requireXuanGui(level);
        try {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        setTrackedBlock(level, originals, center.m_7918_(dx, dy, dz), Blocks.f_49990_.m_49966_());
                    }
                }
            }
            placeAndMark(helper, swimmer, new BlockPos(20, 3, 8));
            swimmer.m_20242_(true);
            helper.m_246336_(level.m_7967_(swimmer), "The water-travel fixture must enter the server level");
            // One normal tick lets the entity register that it is in water; navigation is then
            // stopped and velocity zeroed so the single travel call with a forward Z input is the
            // only source of motion.
            swimmer.m_8119_();
            swimmer.m_21573_().m_26573_();
            swimmer.m_20256_(Vec3.f_82478_);
            Vec3 before = swimmer.m_20182_();
            swimmer.m_7023_(new Vec3(0.0D, 0.0D, 1.0D));
            Vec3 traveled = swimmer.m_20182_().m_82546_(before);
            Vec3 velocity = swimmer.m_20184_();
            // A horizontal squared length above 1.0E-4 means more than 0.01 blocks, and this is
            // required of both the displacement and the resulting velocity.
            helper.m_246336_(swimmer.m_20069_() && traveled.m_165925_() > 1.0E-4D
                            && velocity.m_165925_() > 1.0E-4D,
                    "Actual server water travel input must produce horizontal motion and velocity");
        } finally {
            swimmer.m_146870_();
            originals.forEach((pos, state) -> level.m_7731_(pos, state, 3));
        }
    }

    /**
     * Items already near the victim are captured first so only drops from this death are counted;
     * the mob-loot rule is forced on and restored to its previous value in finally.
     */
    static void assertActualDeathDropsExactlyOneShard(GameTestHelper helper, XuanGuiEntity victim) {
        ServerLevel level = helper.m_177100_();
        AABB observation = victim.m_20191_().m_82400_(2.0D);
        List<ItemEntity> existingItems = level.m_45976_(ItemEntity.class, observation);
        Zombie killer = addZombie(helper, level, new BlockPos(3, 2, 2));
        GameRules.BooleanValue mobLoot = level.m_46469_().m_46170_(GameRules.f_46135_);
        boolean originalMobLoot = mobLoot.m_46223_();
        try {
            mobLoot.m_46246_(true, level.m_7654_());
            helper.m_246336_(level.m_7967_(victim), "The actual death-drop victim must enter the server level");
            // Clearing this counter keeps the damage from being ignored by a recent-hit cooldown,
            // and 10,000 damage from the zombie's mob-attack source is meant to kill in one hit.
            victim.f_19802_ = 0;
            helper.m_246336_(victim.m_6469_(level.m_269111_().m_269333_(killer), 10_000.0F)
                            && victim.m_21224_(),
                    "The actual mob attack must commit Xuan Gui death");
            // Only items that were not present beforehand and match the shard item count, so a
            // pre-existing shard cannot satisfy the check.
            List<ItemEntity> shards = level.m_6443_(ItemEntity.class, observation,
                    item -> !existingItems.contains(item) && item.m_32055_().m_150930_(ModItems.XUAN_ARMOR_SHARD.get()));
            helper.m_246336_(shards.size() == 1 && shards.get(0).m_32055_().m_41613_() >= 1
                            && shards.get(0).m_32055_().m_41613_() <= 3
                            && DemonMaterialDropRules.areDropsCommitted(victim),
                    "One actual death must emit exactly one dedicated Xuan shard stack of 1-3");
        } finally {
            mobLoot.m_46246_(originalMobLoot, level.m_7654_());
            // Cleanup discards every item that appeared during the test, not only shards.
            level.m_6443_(ItemEntity.class, observation, item -> !existingItems.contains(item))
                    .forEach(Entity::m_146870_);
            killer.m_146870_();
        }
    }

    static boolean contains(List<ItemStack> stacks, Item item) {
        return stacks.stream().anyMatch(stack -> stack.m_150930_(item));
    }

    static void setTrackedBlock(ServerLevel level, Map<BlockPos, BlockState> originals,
                                BlockPos pos, BlockState replacement) {
        // putIfAbsent keeps the state from before the first change, so setting one position
        // several times still restores its true original. The key is made immutable so a mutable
        // position reused by a caller cannot change it inside the map.
        originals.putIfAbsent(pos.m_7949_(), level.m_8055_(pos));
        level.m_7731_(pos, replacement, 3);
    }

    /**
     * Fills the parameters the entity loot context set uses: the victim as this-entity, its
     * position as origin, a mob-attack damage source from the killer, and the killer as both
     * killer entity and direct killer.
     */
    static LootParams lootParams(ServerLevel level, XuanGuiEntity victim, Zombie killer) {
        return new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, victim)
                .m_287286_(LootContextParams.f_81460_, victim.m_20182_())
                .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269333_(killer))
                .m_287286_(LootContextParams.f_81458_, killer)
                .m_287286_(LootContextParams.f_81459_, killer)
                .m_287235_(LootContextParamSets.f_81415_);
    }

    /**
     * Passes only when there is exactly one stack, it is the Xuan armour shard, and its count is
     * between 1 and maxCount inclusive; the seed and full drop list go into the failure message.
     */
    static void assertDedicatedLoot(GameTestHelper helper, List<ItemStack> drops, int maxCount,
                                    String label, long seed) {
        helper.m_246336_(drops.size() == 1
                        && drops.get(0).m_150930_(ModItems.XUAN_ARMOR_SHARD.get())
                        && drops.get(0).m_41613_() >= 1
                        && drops.get(0).m_41613_() <= maxCount,
                label + " dedicated loot was invalid at seed " + seed + ": " + drops);
    }

    /**
     * The path is resolved against this class, so a leading slash means the classpath root; a
     * missing resource and an I/O error both become assertion failures.
     */
    static JsonObject resourceJson(String path) {
        try (InputStream stream = XuanGuiGameTestSupport.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new AssertionError("Missing classpath resource " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new AssertionError("Could not read classpath resource " + path, exception);
        }
    }

    static String classBytesAsLatin1(Class<?> type) {
        // Turns the binary class name into its .class resource path, so a.b.C becomes
        // /a/b/C.class.
        String resource = "/" + type.getName().replace('.', '/') + ".class";
        try (InputStream stream = type.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps each byte to exactly one char, so the returned string has the
            // bytecode's length and byte sequences can be searched for as substrings.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
