/*
 * Game tests for a protected spawn zone in which spell-driven terrain changes are refused. Each
 * test snapshots the shared ModCommonConfig settings and then arms the zone through armZone. The
 * zone's centre is the template-relative CENTER. The test then drives the terrain helpers,
 * explosions, zone geometry, dimension resolution or hint throttling, and restores the snapshot in
 * a finally block. The snapshot must be taken before armZone and restored afterwards, because the
 * config is static and the handler also holds a static per-player hint table that outlives a
 * single test.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SpawnTerrainProtectionHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 出生点法术地形保护区的 GameTest。
 *
 * 每个用例把保护区中心钉到模板内的固定相对坐标，按给定半径启用，
 * 然后逐一检查受保护区约束的地形修改入口；跑完恢复原配置。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpawnTerrainProtectionGameTests {
    /**
     * Every test in this class uses this batch name, so they run as one group.
     */
    public static final String BATCH = "spawnTerrainProtectionBatch";

    /**
     * Structure template that each test is placed into. Every BlockPos literal below is relative
     * to its origin and is turned into world coordinates through helper.absolutePos.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /** 模板内的相对中心；保护区中心一律钉在这里。 */
    private static final BlockPos CENTER = new BlockPos(16, 2, 16);
    /** 大多数用例使用的保护区半径。 */
    private static final int RADIUS = 6;

    /**
     * Holds only static test methods and is never instantiated.
     */
    private SpawnTerrainProtectionGameTests() {}

    /** 每个用例把受影响的公共配置整包存取，跑完逐键回拨。 */
    private record ConfigSnapshot(
            boolean enabled,
            int radius,
            String dimension,
            boolean useWorldSpawn,
            int centerX,
            int centerZ,
            boolean notifyCaster,
            boolean forceDisabled,
            boolean defaultEnabled) {

        /**
         * Reads exactly the nine settings that armZone and the test bodies overwrite. Any new
         * setting a test changes must be added here and in restore, or its value leaks into later
         * tests.
         */
        static ConfigSnapshot take() {
            return new ConfigSnapshot(
                    ModCommonConfig.spawnSpellTerrainProtectionEnabled(),
                    ModCommonConfig.spawnSpellTerrainProtectionRadius(),
                    ModCommonConfig.spawnSpellTerrainProtectionDimension(),
                    ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn(),
                    ModCommonConfig.spawnSpellTerrainProtectionCenterX(),
                    ModCommonConfig.spawnSpellTerrainProtectionCenterZ(),
                    ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster(),
                    ModCommonConfig.spellTerrainDestructionForceDisabled(),
                    ModCommonConfig.spellTerrainDestructionDefaultEnabled());
        }

        /**
         * Writes every captured value back, including after a failed assertion, because each test
         * calls this from finally.
         */
        void restore() {
            ModCommonConfig.setSpawnSpellTerrainProtectionEnabled(enabled);
            ModCommonConfig.setSpawnSpellTerrainProtectionRadius(radius);
            ModCommonConfig.setSpawnSpellTerrainProtectionDimension(dimension);
            ModCommonConfig.setSpawnSpellTerrainProtectionUseWorldSpawn(useWorldSpawn);
            // The centre is restored as an X/Z pair through a single setter, matching how armZone
            // writes it.
            ModCommonConfig.setSpawnSpellTerrainProtectionCenter(centerX, centerZ);
            ModCommonConfig.setSpawnSpellTerrainProtectionNotifyCaster(notifyCaster);
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(forceDisabled);
            ModCommonConfig.setSpellTerrainDestructionDefaultEnabled(defaultEnabled);
            // Empties the handler's per-player hint table as well, so throttling state from one
            // test cannot suppress or allow a hint in the next.
            SpawnTerrainProtectionHandler.clearForGameTest();
        }
    }

    /** 把中心钉到 CENTER、按给定半径启用，并清空提示预算。 */
    private static void armZone(GameTestHelper helper, int radius) {
        // The template is placed at a world position chosen per run, so the relative CENTER must
        // be converted first. Only its X and Z reach the config, and the geometry test confirms
        // that height plays no part.
        BlockPos center = helper.absolutePos(CENTER);
        ModCommonConfig.setSpawnSpellTerrainProtectionEnabled(true);
        ModCommonConfig.setSpawnSpellTerrainProtectionRadius(radius);
        // The dimension is stored as the current level's resource location string, so the zone
        // applies to the level the test runs in, whichever that is.
        ModCommonConfig.setSpawnSpellTerrainProtectionDimension(
                helper.getLevel().dimension().location().toString());
        // With world-spawn mode off, the explicit centre written on the next line is used. The
        // dimension test later switches this on to check that the centre then follows
        // getSharedSpawnPos.
        ModCommonConfig.setSpawnSpellTerrainProtectionUseWorldSpawn(false);
        ModCommonConfig.setSpawnSpellTerrainProtectionCenter(center.getX(), center.getZ());
        // Hints are switched on so that notifyRefused takes its sending path. The hint test later
        // switches them off to cover the other branch.
        ModCommonConfig.setSpawnSpellTerrainProtectionNotifyCaster(true);
        // 保护区之外的总开关敞开，保证用例测的是保护区本身而不是别的关卡。
        ModCommonConfig.setSpellTerrainDestructionForceDisabled(false);
        ModCommonConfig.setSpellTerrainDestructionDefaultEnabled(true);
        // Resets the hint budget so that every test starts with no player throttled.
        SpawnTerrainProtectionHandler.clearForGameTest();
    }

    /** 造一个带修仙数据的假玩家，放在模板内的相对位置。 */
    private static ServerPlayer caster(GameTestHelper helper, String uuid, String name,
                                       BlockPos local, boolean terrainEnabled) {
        ServerLevel level = helper.getLevel();
        // Each test passes its own fixed UUID, so fake players never share a hint-budget entry.
        FakePlayer player = new FakePlayer(level, new GameProfile(java.util.UUID.fromString(uuid), name));
        BlockPos abs = helper.absolutePos(local);
        // The +0.5 offsets put the player in the middle of the target block on X and Z.
        player.moveTo(abs.getX() + 0.5D, abs.getY(), abs.getZ() + 0.5D, 0.0f, 0.0f);
        // orElseThrow makes the test fail loudly if the capability is not attached, instead of
        // going on with a player that has no toggle.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // The server-forced-off flag is cleared before the toggle is set. The assertion below then
        // checks that the requested toggle value is really what the data reports.
        data.setSpellTerrainDestructionForcedOffByServer(false);
        data.setSpellTerrainDestructionEnabled(terrainEnabled);
        helper.assertTrue(data.isSpellTerrainDestructionEnabled() == terrainEnabled,
                "Fixture player terrain toggle must stick");
        return player;
    }

    /** 按模板内相对坐标判定是否受保护。 */
    private static boolean protectedAt(GameTestHelper helper, int x, int y, int z) {
        // Converts template-relative coordinates to world coordinates before asking the handler,
        // the same way armZone converted the centre.
        return SpawnTerrainProtectionHandler.isProtected(helper.getLevel(), helper.absolutePos(new BlockPos(x, y, z)));
    }

    /**
     * 区域内：所有地形修改助手、爆炸交互筛选、方块筛选都不放行，方块保持原样；
     * 法术占用方块的复原仍可进行。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void insideZoneRefusesEveryHelperMutation(GameTestHelper helper) {
        // Snapshot first, so that restore in finally puts back the pre-test values even if armZone
        // or an assertion throws.
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.getLevel();
            // The caster stands at relative (4,2,4), which is dx=12 and dz=12 from CENTER. That
            // gives 144+144=288 > 36, so the caster is outside the radius-6 zone, and the
            // precondition below tests the caster away from the zone.
            ServerPlayer caster = caster(helper, "00000000-0000-0000-0000-000000015321",
                    "SpawnGuardInside", new BlockPos(4, 2, 4), true);
            // The target sits at dx=2, dz=0 from CENTER. That gives 4 <= 36, so it is inside,
            // while Y=3 does not matter.
            BlockPos inside = new BlockPos(18, 3, 16);
            helper.setBlock(inside, Blocks.STONE);
            BlockPos abs = helper.absolutePos(inside);
            BlockState air = Blocks.AIR.defaultBlockState();

            // 前提：同一个 caster 本身可以改地形 → 后面的拒绝都来自保护区。
            helper.assertTrue(SpellTerrainDestructionHelper.canModifyBlocks(level, caster),
                    "Precondition: outside the zone this caster may modify terrain");

            // Every overload is checked, with and without a caster, so that no entry point slips
            // past the zone. Flag 3 is Minecraft's neighbour-update plus client-sync flag
            // combination.
            helper.assertFalse(
                    SpellTerrainDestructionHelper.setBlock(level, abs, air, 3, caster),
                    "setBlock(caster) must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.setBlock(level, abs, air, 3),
                    "setBlock() must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.setBlockAndUpdate(level, abs, air, caster),
                    "setBlockAndUpdate(caster) must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.setBlockAndUpdate(level, abs, air),
                    "setBlockAndUpdate() must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.destroyBlock(level, abs, false, caster),
                    "destroyBlock(breaker) must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.destroyBlock(level, abs, false, caster, caster),
                    "destroyBlock(breaker, caster) must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.destroyBlockSilently(level, abs, caster, caster),
                    "destroyBlockSilently must refuse inside the zone");
            helper.assertFalse(
                    SpellTerrainDestructionHelper.canBreakTerrainBlock(level, abs),
                    "canBreakTerrainBlock must refuse inside the zone");
            // An explosion centred inside the zone asks for MOB interaction but must be downgraded
            // to NONE, so it breaks no blocks at all.
            helper.assertTrue(
                    SpellTerrainDestructionHelper.explosionInteraction(level, caster,
                            Vec3.atCenterOf(abs), Level.ExplosionInteraction.MOB)
                            == Level.ExplosionInteraction.NONE,
                    "A spell explosion centred inside the zone must not interact with blocks");
            helper.assertTrue(SpellTerrainDestructionHelper.isSpawnProtected(level, abs),
                    "isSpawnProtected must agree with the handler");

            // 复原法术占用的方块在区域内仍然放行。
            helper.assertBlockPresent(Blocks.STONE, inside);
            // GameTestHelper.setBlock bypasses the spell helpers, so this clears the stone
            // directly. That leaves restoreSpellOwnedBlock with something to put back.
            helper.setBlock(inside, Blocks.AIR);
            helper.assertTrue(
                    SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, abs,
                            Blocks.STONE.defaultBlockState()),
                    "restoreSpellOwnedBlock must still compensate inside the zone");
            // Confirms that the restore really placed stone, not just that it returned true.
            helper.assertBlockPresent(Blocks.STONE, inside);

            helper.succeed();
        } finally {
            // Runs on every exit path, so a failing assertion cannot leave the zone armed for
            // later tests.
            snapshot.restore();
        }
    }

    /**
     * 区域外：保护区不介入，玩家开关照常生效（开=破、关=不破），
     * 全局硬锁仍然优先。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void outsideZoneStillFollowsPlayerToggle(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.getLevel();
            // Two casters that differ only in their terrain toggle, so any difference in outcome
            // outside the zone comes from the toggle.
            ServerPlayer on = caster(helper, "00000000-0000-0000-0000-000000015322",
                    "SpawnGuardOn", new BlockPos(4, 2, 4), true);
            ServerPlayer off = caster(helper, "00000000-0000-0000-0000-000000015323",
                    "SpawnGuardOff", new BlockPos(4, 2, 6), false);

            // Eight squared is 64, which is greater than 36, so the distance alone puts this block
            // outside the zone.
            BlockPos outside = new BlockPos(24, 3, 16); // dx=8，在区域外
            helper.setBlock(outside, Blocks.STONE);
            BlockPos abs = helper.absolutePos(outside);

            helper.assertFalse(SpellTerrainDestructionHelper.isSpawnProtected(level, abs),
                    "Eight blocks out of a radius-6 zone is outside");
            helper.assertTrue(SpellTerrainDestructionHelper.canBreakTerrainBlock(level, abs),
                    "The per-block filter must pass plain stone outside the zone");
            // The refused attempt must leave the stone in place. The next assertion checks this
            // before the enabled caster removes it.
            helper.assertFalse(
                    SpellTerrainDestructionHelper.destroyBlock(level, abs, false, off, off),
                    "A player with the toggle off must still be refused outside the zone");
            helper.assertBlockPresent(Blocks.STONE, outside);
            // 区域外的法术爆炸保持原有交互。
            helper.assertTrue(
                    SpellTerrainDestructionHelper.explosionInteraction(level, on, Vec3.atCenterOf(abs),
                            Level.ExplosionInteraction.MOB) == Level.ExplosionInteraction.MOB,
                    "A spell explosion centred outside the zone keeps its interaction");
            // This call comes after the refusal and the explosion check because it removes the
            // stone, and those earlier steps need the stone present.
            helper.assertTrue(
                    SpellTerrainDestructionHelper.destroyBlock(level, abs, false, on, on),
                    "A player with the toggle on must break terrain outside the zone");
            helper.assertBlockNotPresent(Blocks.STONE, outside);

            // 全局硬锁在区域外仍然优先。
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(true);
            // The stone was broken above, so it is placed again before checking that the global
            // lock beats the enabled toggle.
            helper.setBlock(outside, Blocks.STONE);
            helper.assertFalse(
                    SpellTerrainDestructionHelper.destroyBlock(level, abs, false, on, on),
                    "The global hard lock must still win outside the zone");
            helper.assertBlockPresent(Blocks.STONE, outside);

            helper.succeed();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 边界与几何：判定只看 x/z 平面上的圆（含边界），高度不影响结论；
     * 连续坐标按所在方块判定；半径 0 时区域不生效。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void boundaryIsInclusiveAndIgnoresHeight(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.getLevel();

            // Each case below applies the inclusive test dx*dx + dz*dz <= radius*radius, with
            // radius 6 giving a limit of 36.
            helper.assertTrue(protectedAt(helper, 16, 2, 16), "The centre is protected");
            helper.assertTrue(protectedAt(helper, 22, 2, 16), "dx=6 on a radius-6 zone is inclusive");
            helper.assertFalse(protectedAt(helper, 23, 2, 16), "dx=7 is outside");
            helper.assertTrue(protectedAt(helper, 20, 2, 20), "dx=4,dz=4 (32 <= 36) is inside");
            helper.assertFalse(protectedAt(helper, 21, 2, 20), "dx=5,dz=4 (41 > 36) is outside");
            // Y=14 and Y=0 sit above and below the centre's Y=2 but share its X/Z, so they stay
            // protected.
            helper.assertTrue(protectedAt(helper, 16, 14, 16), "Height above the centre is ignored");
            helper.assertTrue(protectedAt(helper, 16, 0, 16), "Height below the centre is ignored");

            // 连续坐标的方块取整：边界方块内的点仍在区域内，再出一块才在区域外。
            BlockPos edge = helper.absolutePos(new BlockPos(22, 2, 16));
            // Relative (23,2,16) is dx=7 from CENTER, one block past the inclusive edge at dx=6.
            BlockPos beyond = helper.absolutePos(new BlockPos(23, 2, 16));
            // X = edge + 0.9 floors to the edge block, where dx=6 and 36 <= 36, so it is inside.
            // Y=40 shows the continuous overload ignores height too.
            helper.assertTrue(
                    SpawnTerrainProtectionHandler.isProtected(level,
                            new Vec3(edge.getX() + 0.9D, 40.0D, edge.getZ() + 0.5D)),
                    "A continuous position inside the edge block floors to the edge block");
            // X = beyond + 0.1 floors to the dx=7 block, and 49 > 36, so it is outside. Y=-20
            // plays no part.
            helper.assertFalse(
                    SpawnTerrainProtectionHandler.isProtected(level,
                            new Vec3(beyond.getX() + 0.1D, -20.0D, beyond.getZ() + 0.5D)),
                    "A continuous position just past the edge is outside");

            // 半径 0 时区域不生效。
            ModCommonConfig.setSpawnSpellTerrainProtectionRadius(0);
            // Even the centre, where 0 <= 0, is unprotected. A zero radius is treated as switched
            // off, not as a single-column zone.
            helper.assertFalse(protectedAt(helper, 16, 2, 16), "Radius 0 disables the zone");
            // appliesTo gives the level-wide answer, so callers can skip per-position checks while
            // the zone is switched off.
            helper.assertFalse(SpawnTerrainProtectionHandler.appliesTo(level),
                    "Radius 0 means the zone does not apply at all");

            helper.succeed();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 总开关关闭、维度指向别处时不保护；维度 id 无法解析时回退到主世界；
     * 出生点模式下中心取世界出生点。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void disabledOrOtherDimensionLeavesSpawnUnprotected(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.getLevel();
            // CENTER.above() is one block over the centre at dx=0 and dz=0, so it is protected
            // whenever the zone applies.
            BlockPos abs = helper.absolutePos(CENTER.above());

            helper.assertTrue(SpawnTerrainProtectionHandler.isProtected(level, abs),
                    "Armed zone protects");

            ModCommonConfig.setSpawnSpellTerrainProtectionEnabled(false);
            helper.assertFalse(SpawnTerrainProtectionHandler.isProtected(level, abs),
                    "The master switch off leaves everything unprotected");
            ModCommonConfig.setSpawnSpellTerrainProtectionEnabled(true);

            // Picks the Nether when this level is the Overworld and the Overworld otherwise, so
            // the configured dimension always differs from the test level.
            String other = level.dimension().equals(Level.OVERWORLD)
                    ? Level.NETHER.location().toString() : Level.OVERWORLD.location().toString();
            ModCommonConfig.setSpawnSpellTerrainProtectionDimension(other);
            helper.assertFalse(SpawnTerrainProtectionHandler.isProtected(level, abs),
                    "A zone pinned to another dimension does not protect this one");

            // 无法解析的 id 回退到主世界。
            ModCommonConfig.setSpawnSpellTerrainProtectionDimension("not a dimension id!!");
            // The test level may or may not be the Overworld, so the expected result of the
            // fallback is worked out instead of fixed.
            boolean expectFallback = level.dimension().equals(Level.OVERWORLD);
            // protectedDimension must resolve the unparsable string to the Overworld key, not
            // leave it unset.
            helper.assertTrue(
                    SpawnTerrainProtectionHandler.protectedDimension().equals(Level.OVERWORLD),
                    "An unparsable dimension id falls back to the overworld");
            helper.assertTrue(
                    SpawnTerrainProtectionHandler.isProtected(level, abs) == expectFallback,
                    "The overworld fallback protects exactly when this level is the overworld");

            // 出生点模式：中心跟着 getSharedSpawnPos 走。
            ModCommonConfig.setSpawnSpellTerrainProtectionDimension(level.dimension().location().toString());
            // In world-spawn mode, the centre X/Z written by armZone stays in config but must be
            // ignored.
            ModCommonConfig.setSpawnSpellTerrainProtectionUseWorldSpawn(true);
            BlockPos spawn = level.getSharedSpawnPos();
            // center(level) must return the shared spawn position itself, Y included, since
            // BlockPos equality compares all three axes.
            helper.assertTrue(SpawnTerrainProtectionHandler.center(level).equals(spawn),
                    "World-spawn mode centres the zone on getSharedSpawnPos");
            // The spawn block is at distance 0 from the centre it defines, so it must be
            // protected.
            helper.assertTrue(SpawnTerrainProtectionHandler.isProtected(level, spawn),
                    "The world spawn block itself is protected in world-spawn mode");

            helper.succeed();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 法术爆炸只炸掉区域外的方块，区域内的方块原封未动。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void spellExplosionOnlyLosesBlocksInsideTheZone(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            // Radius 3 gives a limit of 9. Sand at dx=3 gives 9 <= 9 and counts as inside, while
            // dx=4 gives 16 > 9 and counts as outside.
            armZone(helper, 3);
            ServerLevel level = helper.getLevel();

            // 一排沙子 x=17..22（dx=1..6）：18/19 在区域内、20/21 在区域外。
            for (int x = 17; x <= 22; x++) {
                // All the sand sits at relative Y=2, one block under the explosion centre, so only
                // dx decides which blocks are inside the zone.
                helper.setBlock(new BlockPos(x, 2, 16), Blocks.SAND);
            }
            // The explosion point lies on the dx=3/dx=4 boundary plane, one block above the sand.
            // Radius 2.5 reaches both sides, as the non-spell test shows by losing blocks 19 and
            // 20.
            Vec3 centre = helper.absoluteVec(new Vec3(20.0D, 3.5D, 16.5D));
            // The marker is active only inside this try-with-resources scope. The explode call
            // must run inside it for the zone filter to apply.
            try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion()) {
                helper.assertTrue(SpellExplosionMarker.isSpellExplosionActive(),
                        "The marker must report an active spell explosion inside its scope");
                // There is no source entity. The BLOCK interaction asks for full block
                // destruction, so any surviving block must have been spared by the zone.
                level.explode(null, centre.x, centre.y, centre.z, 2.5F,
                        Level.ExplosionInteraction.BLOCK);
            }
            // If the scope leaked, later non-spell explosions would be filtered wrongly.
            helper.assertFalse(SpellExplosionMarker.isSpellExplosionActive(),
                    "The marker must clear when the scope closes");

            // Blocks 18 and 19 (dx=2 and 3) survive, while 20 and 21 (dx=4 and 5) are destroyed.
            // The ends at x=17 and x=22 are not checked.
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(19, 2, 16));
            helper.assertBlockPresent(Blocks.SAND, new BlockPos(18, 2, 16));
            helper.assertBlockNotPresent(Blocks.SAND, new BlockPos(20, 2, 16));
            helper.assertBlockNotPresent(Blocks.SAND, new BlockPos(21, 2, 16));

            helper.succeed();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 非法术爆炸不受保护区筛选：没有法术爆炸标记时，区域内外的方块都会被炸掉。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void nonSpellExplosionIsNotFilteredByTheZone(GameTestHelper helper) {
        // The same zone, sand row and explosion as the spell test, with no marker scope. Only the
        // marker differs between the two tests.
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, 3);
            ServerLevel level = helper.getLevel();
            for (int x = 17; x <= 22; x++) {
                helper.setBlock(new BlockPos(x, 2, 16), Blocks.SAND);
            }
            Vec3 centre = helper.absoluteVec(new Vec3(20.0D, 3.5D, 16.5D));
            // Confirms that no scope from an earlier test is still open, since that would make
            // this explosion count as a spell explosion.
            helper.assertFalse(SpellExplosionMarker.isSpellExplosionActive(),
                    "Precondition: no spell explosion scope is open");
            level.explode(null, centre.x, centre.y, centre.z, 2.5F,
                    Level.ExplosionInteraction.BLOCK);
            // 区域内外各一块都被炸掉。
            helper.assertBlockNotPresent(Blocks.SAND, new BlockPos(19, 2, 16));
            // Block 19 (dx=3) falls inside the radius-3 zone and is still destroyed, so the zone
            // filters only marked explosions.
            helper.assertBlockNotPresent(Blocks.SAND, new BlockPos(20, 2, 16));
            helper.succeed();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 区域提示按玩家独立节流（间隔 100 tick）；清空表会重置预算；
     * notifyRefused 对 null 施法者和关闭的提示开关都能安全调用。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            template = TEMPLATE,
            batch = BATCH,
            timeoutTicks = 60,
            setupTicks = 2
    )
    public static void casterHintIsRateLimitedPerPlayer(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.getLevel();
            SpawnTerrainProtectionHandler.clearForGameTest();
            java.util.UUID playerA = java.util.UUID.fromString("00000000-0000-0000-0000-000000015324");
            java.util.UUID playerB = java.util.UUID.fromString("00000000-0000-0000-0000-000000015325");
            // Timestamps are built from this value, but shouldNotify is not given it. These checks
            // pass only if the handler's own interval is 100 ticks.
            long interval = 100L;

            // At 1000 the hint goes out. At 1050 and 1099 it is suppressed. At 1100 the elapsed
            // time is 100, so it is allowed.
            helper.assertTrue(SpawnTerrainProtectionHandler.shouldNotify(playerA, 1000L), "First hint goes out");
            helper.assertFalse(SpawnTerrainProtectionHandler.shouldNotify(playerA, 1000L + interval / 2L),
                    "A second hint inside the interval is suppressed");
            // This is the last suppressed tick, one before the interval is complete.
            helper.assertFalse(SpawnTerrainProtectionHandler.shouldNotify(playerA, 1000L + interval - 1L),
                    "One tick before the interval ends is still suppressed");
            // 边界含端点：间隔满 100 即放行。
            helper.assertTrue(SpawnTerrainProtectionHandler.shouldNotify(playerA, 1000L + interval),
                    "The interval boundary allows the next hint");
            // The boundary pass at 1100 also shows that suppressed calls do not move the last-sent
            // time. Had the call at 1099 reset it, 1100 - 1099 = 1 would still be suppressed.
            helper.assertTrue(SpawnTerrainProtectionHandler.shouldNotify(playerB, 1000L + interval),
                    "Another player has an independent budget");

            // Player A was last allowed at 1100, so without this clear another call at 1100
            // (elapsed 0) would be suppressed.
            SpawnTerrainProtectionHandler.clearForGameTest();
            helper.assertTrue(SpawnTerrainProtectionHandler.shouldNotify(playerA, 1000L + interval),
                    "Clearing the table (server stop) resets the budget");

            ServerPlayer caster = caster(helper, "00000000-0000-0000-0000-000000015326",
                    "SpawnGuardHint", new BlockPos(4, 2, 4), true);
            // Only checks that no exception is thrown with a null caster. Nothing about the
            // message is asserted.
            SpawnTerrainProtectionHandler.notifyRefused(level, null); // 必须不崩
            SpawnTerrainProtectionHandler.notifyRefused(level, caster);
            ModCommonConfig.setSpawnSpellTerrainProtectionNotifyCaster(false);
            // Covers the branch with hints disabled. As above, the test only checks that the call
            // returns normally.
            SpawnTerrainProtectionHandler.notifyRefused(level, caster);
            // Reached only if every earlier assertion passed and no notifyRefused call threw.
            helper.succeed();
        } finally {
            // Also clears the hint entries these calls may have recorded for the fake caster.
            snapshot.restore();
        }
    }
}
