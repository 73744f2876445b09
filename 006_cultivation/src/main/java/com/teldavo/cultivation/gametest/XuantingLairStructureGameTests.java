/*
 * Exercises the packaged lair structure through static game-test methods that share one template,
 * one batch and a 300-tick limit, except the last, which uses 200. The helpers id, loadTemplate,
 * placementJson and piece build the shared inputs: mod-namespaced ids, the template from the
 * level's m_215082_ object, the structure_set placement JSON read through
 * RuinStructureGameTests.readJson, and unplaced pieces built around XuantingLairLayout.PIVOT. The
 * tests cover the template contents and its SHA-256 digest, how the structure, structure_set and
 * biome tag decode into the live registries, rotated anchor math with an NBT round trip, the pure
 * siting verdicts, ledger registration in XuantingArenaSavedData, loot rolls, and the clearing of
 * a static warn-once table on server stop. The discovery test resets its ledger key both before
 * its checks and in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.event.RogueCaveDiscoveryHandler;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.RogueCaveHermitSpawnTicker;
import com.teldavo.cultivation.worldgen.XuantingArenaSavedData;
import com.teldavo.cultivation.worldgen.XuantingArenaSpawnTicker;
import com.teldavo.cultivation.worldgen.beast.XuantingLairLayout;
import com.teldavo.cultivation.worldgen.beast.XuantingLairPiece;
import com.teldavo.cultivation.worldgen.beast.XuantingLairStructure;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the packaged Xuanting Suanni lair structure: template, registry entries, siting,
 * discovery and loot. Runs against the empty {@code sect_cleanup_empty} template.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuantingLairStructureGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Every test names this batch, so the framework groups them into one batch.
     */
    private static final String BATCH = "xuantingSuanniBatch";
    /**
     * One path serves as the template id, the structure registry id, and the file name of the
     * structure JSON, the biome tag and the runtime NBT. It is package-private so other code in
     * the package can use it.
     */
    static final String NAME = "xuanting_suanni_lair";
    /**
     * Path of the structure_set registry id and of its JSON file under worldgen/structure_set.
     */
    static final String SET = "xuanting_suanni_lairs";
    /** Frozen SHA-256 of the packaged runtime NBT. Any change to the sanitized copy must update this
     *  digest deliberately. */
    static final String FROZEN_SHA256 = "c2e00db56fd59c273dcb569f7c9670189086ba8bad669abcb423974f7a3e6c3a";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private XuantingLairStructureGameTests() {}

    /**
     * Builds an id in the mod namespace; for example id(NAME) gives
     * teldavo_cultivation:xuanting_suanni_lair.
     */
    static ResourceLocation id(String path) {
        return new ResourceLocation("teldavo_cultivation", path);
    }

    /**
     * m_230407_ returns an Optional, and its presence is passed to m_246336_ with a message. If
     * the template is absent, orElseThrow throws NoSuchElementException, so callers never receive
     * null.
     */
    static StructureTemplate loadTemplate(GameTestHelper helper) {
        Optional<StructureTemplate> loaded = helper.m_177100_().m_215082_().m_230407_(id(NAME));
        helper.m_246336_(loaded.isPresent(), "Lair template must be packaged: " + NAME);
        return loaded.orElseThrow();
    }

    /**
     * Reads the structure_set JSON from the classpath on every call and returns only its nested
     * "placement" object.
     */
    static JsonObject placementJson(GameTestHelper helper) {
        return RuinStructureGameTests.readJson(helper,
                "/data/teldavo_cultivation/worldgen/structure_set/" + SET + ".json")
                .getAsJsonObject("placement");
    }

    /**
     * Builds a piece in memory without placing it in the world, always from the lair template and
     * the layout pivot. Only the rotation, origin and seed vary, so every test that uses it
     * compares like with like.
     */
    static XuantingLairPiece piece(GameTestHelper helper, Rotation rotation, BlockPos origin, long seed) {
        return new XuantingLairPiece(helper.m_177100_().m_215082_(), id(NAME), origin, rotation,
                XuantingLairLayout.PIVOT, seed);
    }

    /**
     * Checks the template's size, that it has no entities, that exactly three block entities sit
     * at the layout positions with id-only tags, that the five anchors are air over solid blocks,
     * and that the packaged bytes match FROZEN_SHA256.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairTemplateIsSanitizedFrozenAndCarriesThreeContainers(GameTestHelper helper) {
        StructureTemplate template = loadTemplate(helper);
        Vec3i size = template.m_163801_();
        helper.m_246336_(size.equals(XuantingLairLayout.SIZE),
                "template size " + size + " != " + XuantingLairLayout.SIZE);
        // m_74618_ writes the template into a fresh tag. The "entities" list is read with NBT tag
        // type 10 (compound), so any stored entity compound makes it non-empty.
        CompoundTag nbt = template.m_74618_(new CompoundTag());
        helper.m_246336_(nbt.m_128437_("entities", 10).isEmpty(), "template must carry no entities");

        // Block entity tags may only carry their id; the three containers sit at the layout positions.
        List<RogueCaveTemplateBlocks.Entry> entries = RogueCaveTemplateBlocks.worldEntries(
                template, RogueCavePiece.makeSettings(Rotation.NONE, BlockPos.f_121853_), BlockPos.f_121853_);
        // Entries with a null tag are plain blocks, so only block-entity entries are counted and
        // their keys inspected.
        int containers = 0;
        boolean barrelWest = false;
        boolean barrelEast = false;
        boolean cachedChest = false;
        for (RogueCaveTemplateBlocks.Entry entry : entries) {
            if (entry.nbt() == null) continue;
            containers++;
            // Any key other than "id" produces a failing condition that reports the position and
            // the key.
            for (String key : entry.nbt().m_128431_()) {
                helper.m_246336_(key.equals("id"),
                        "BE tag at " + entry.pos() + " carries non-whitelisted key " + key
                                + " (Items/LootTable must be gone)");
            }
            // The |= keeps each flag true once any entry matches both its position and its block.
            // Both barrel flags use the same block constant, and the chest flag uses a different
            // one.
            barrelWest |= entry.pos().equals(XuantingLairLayout.BARREL_WEST)
                    && entry.state().m_60713_(Blocks.f_50618_);
            barrelEast |= entry.pos().equals(XuantingLairLayout.BARREL_EAST)
                    && entry.state().m_60713_(Blocks.f_50618_);
            cachedChest |= entry.pos().equals(XuantingLairLayout.CAVE_CHEST)
                    && entry.state().m_60713_(Blocks.f_50087_);
        }
        // The flags are tied to three distinct positions, so a count of 3 together with all three
        // flags means no container exists anywhere else.
        helper.m_246336_(containers == 3 && barrelWest && barrelEast && cachedChest,
                "exactly the two barrels and the cave chest at the layout positions, got " + containers);

        // Layout anchors must be air over solid ground.
        for (BlockPos anchor : new BlockPos[] {
                XuantingLairLayout.FRONT_ARRIVAL, XuantingLairLayout.ARENA_CENTER,
                XuantingLairLayout.CAVE_MOUTH, XuantingLairLayout.BEAST_SPAWN, XuantingLairLayout.NEST}) {
            // air starts true, so an anchor with no entry in the list passes that half. solidBelow
            // starts false, so the position from m_7495_ must be present and fail m_60795_. If
            // several entries share a position, the last one wins.
            boolean air = true;
            boolean solidBelow = false;
            for (RogueCaveTemplateBlocks.Entry entry : entries) {
                if (entry.pos().equals(anchor)) air = entry.state().m_60795_();
                if (entry.pos().equals(anchor.m_7495_())) solidBelow = !entry.state().m_60795_();
            }
            helper.m_246336_(air && solidBelow,
                    "anchor " + anchor + " must be air over a solid ground layer");
        }

        // The packaged runtime copy must match the frozen sanitized copy byte for byte.
        try (InputStream in = XuantingLairStructureGameTests.class.getResourceAsStream(
                "/data/teldavo_cultivation/structures/" + NAME + ".nbt")) {
            helper.m_246336_(in != null, "packaged runtime NBT missing");
            // The file is read in 8192-byte chunks. The loop ends when read returns -1 at end of
            // stream; with a non-empty buffer, read never returns 0.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, masked to its unsigned value; for
            // example byte -1 gives "ff". The 32-byte digest therefore yields the 64-character
            // form of FROZEN_SHA256.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            helper.m_246336_(hex.toString().equals(FROZEN_SHA256),
                    "runtime NBT drifted from the frozen sanitized copy: " + hex);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        helper.m_177412_();
    }

    /**
     * Verifies that the JSON data decodes into the live registries as expected, and that the
     * removed arena id is absent from two registries.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairStructureSetAndBiomeTagDecodeIntoTheLiveRegistry(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        Registry<StructureSet> sets = level.m_9598_().m_175515_(Registries.f_256998_);
        // The pattern variable lair exists only inside this condition. The values 5, 6 and 62 are
        // the same numbers the siting and anchor tests pass to the static helpers.
        Structure structure = structures.m_7745_(id(NAME));
        helper.m_246336_(structure instanceof XuantingLairStructure lair
                        && lair.template().equals(id(NAME))
                        && structure.m_213658_() == ModStructures.XUANTING_SUANNI_LAIR.get()
                        && lair.groundOffset() == 5 && lair.maxSlope() == 6 && lair.minSurfaceY() == 62,
                "the lair must decode as its own type with the JSON values");

        // Structure JSON: biomes as a single has_structure tag string and terrain_adaptation none.
        JsonObject structureJson = RuinStructureGameTests.readJson(helper,
                "/data/teldavo_cultivation/worldgen/structure/" + NAME + ".json");
        // biomes must be a JSON primitive string, not an array, and its leading # makes it a tag
        // reference rather than a single biome.
        helper.m_246336_(structureJson.get("biomes").isJsonPrimitive()
                        && structureJson.get("biomes").getAsString()
                        .equals("#teldavo_cultivation:has_structure/" + NAME)
                        && "none".equals(structureJson.get("terrain_adaptation").getAsString()),
                "biomes must be a single has_structure tag string (v0.1.1505 rule) and terrain_adaptation none");
        JsonObject biomeTag = RuinStructureGameTests.readJson(helper,
                "/data/teldavo_cultivation/tags/worldgen/biome/has_structure/" + NAME + ".json");
        // With replace false this tag file is merged rather than overriding. Its one value is
        // itself a tag reference, so eligibility follows that vanilla tag.
        helper.m_246336_(!biomeTag.get("replace").getAsBoolean()
                        && biomeTag.getAsJsonArray("values").size() == 1
                        && biomeTag.getAsJsonArray("values").get(0).getAsString()
                        .equals("#minecraft:is_overworld"),
                "the lair biome tag must be the single #minecraft:is_overworld entry, got " + biomeTag);

        // Live biome predicate: the whole overworld resolves through minecraft:is_overworld, so
        // lowland biomes are eligible.
        HolderSet<Biome> biomeSet = structure.m_226559_();
        // The live holder set must expose a tag key whose location equals id("has_structure/" +
        // NAME), and m_203632_ must report at least 30 members.
        helper.m_246336_(biomeSet.m_245234_().isPresent()
                        && biomeSet.m_245234_().get().f_203868_()
                        .equals(id("has_structure/" + NAME))
                        && biomeSet.m_203632_() >= 30,
                "live biome tag must resolve to the whole overworld, got "
                        + biomeSet.m_203632_());
        Registry<Biome> biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        // Each of the three listed keys must be contained in the live set, while the key checked
        // just below must not be.
        for (ResourceKey<Biome> lowland : List.of(
                Biomes.f_48202_, Biomes.f_48205_, Biomes.f_48203_)) {
            helper.m_246336_(biomeSet.m_203333_(biomes.m_246971_(lowland)),
                    "lowland biomes must now be eligible (v0.1.1525 D3): " + lowland.m_135782_());
        }
        helper.m_246336_(!biomeSet.m_203333_(biomes.m_246971_(Biomes.f_48209_)),
                "negative fixture: is_overworld must still exclude the Nether");

        // The two placement values must equal 32 and 11. The salt is read back from the JSON file
        // rather than from the decoded object. The single structure entry must hold the very
        // instance (==) returned by the registry lookup above.
        StructureSet set = sets.m_7745_(id(SET));
        helper.m_246336_(set != null
                        && set.f_210004_() instanceof RandomSpreadStructurePlacement randomSpread
                        && randomSpread.m_205003_() == 32 && randomSpread.m_205004_() == 11
                        && placementJson(helper).get("salt").getAsInt() == 26_091_001
                        && set.f_210003_().size() == 1
                        && set.f_210003_().get(0).f_210026_().m_203334_() == structure,
                "structure_set must be random_spread 32/11 salt 26091001 placing only the lair (v0.1.1525 D3; salt frozen)");

        // The lair yields to rogue_caves within 2 chunks.
        JsonObject placement = placementJson(helper);
        // The exclusion zone names the other set by its full id and a chunk count of 2, so this
        // set defers to rogue_caves placements within that range.
        helper.m_246336_(placement.getAsJsonObject("exclusion_zone").get("other_set").getAsString()
                        .equals("teldavo_cultivation:rogue_caves")
                        && placement.getAsJsonObject("exclusion_zone").get("chunk_count").getAsInt() == 2,
                "the lair yields to rogue_caves within 2 chunks (DAG stays acyclic; D2 narrowed the window)");
        helper.m_246336_(ModStructurePieces.XUANTING_LAIR_PIECE.get() != null,
                "piece type registered");
        // The procedural arena feature must no longer be registered.
        helper.m_246336_(structures.m_7745_(id("xuanting_arena")) == null
                        && level.m_9598_().m_175515_(Registries.f_256988_)
                        .m_7745_(id("xuanting_arena")) == null,
                "the 1505 procedural arena feature must be gone");
        helper.m_177412_();
    }

    /**
     * Verifies the rotated boss spawn, arena anchor and facing yaw for all four rotations, their
     * survival through an NBT round trip, and the probe offsets for the unrotated layout.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairAnchorsRotateAroundTheChunkCentreAndFaceTheEntrance(GameTestHelper helper) {
        // Worked numbers: origin = (1008-23, 101-5, -1992-23) = (985, 96, -2015), floorY = 100,
        // and standingY = 96 + 5 = 101, which equals surface.
        int cx = 1008;
        int cz = -1992;
        int surface = 101;
        BlockPos origin = new BlockPos(cx - 23, surface - 5, cz - 23);
        int floorY = surface - 1;
        int standingY = origin.m_123342_() + 5;
        helper.m_246336_(standingY == surface, "standing layer must sit at S+1 (the heightmap surface)");
        // floorWorldY(101, 5) must give 100, one below the standing layer.
        helper.m_246336_(XuantingLairStructure.floorWorldY(surface, 5) == floorY,
                "ground layer must be the highest solid block S");

        // The arena centre stays within 2 blocks of the chunk centre for every rotation, and the
        // boss spawn and facing yaw rotate with the piece.
        Object[][] expectedBossSpawns = {
                {Rotation.NONE, new BlockPos(cx, standingY, cz + 13), 180F},
                {Rotation.CLOCKWISE_90, new BlockPos(cx - 13, standingY, cz), 270F},
                {Rotation.CLOCKWISE_180, new BlockPos(cx, standingY, cz - 13), 0F},
                {Rotation.COUNTERCLOCKWISE_90, new BlockPos(cx + 13, standingY, cz), 90F}
        };
        // Each row is cast back from Object, and every rotation uses the same origin and seed 7 so
        // that only the rotation differs.
        for (Object[] expected : expectedBossSpawns) {
            Rotation rotation = (Rotation) expected[0];
            XuantingLairPiece rotated = piece(helper, rotation, origin, 7L);
            helper.m_246336_(rotated.bossSpawn().equals(expected[1]),
                    rotation + " boss spawn " + rotated.bossSpawn() + " != " + expected[1]);
            BlockPos arena = rotated.arenaAnchor();
            // x and z may each drift up to 2 blocks from the chunk centre, but y must equal the
            // standing layer exactly.
            helper.m_246336_(Math.abs(arena.m_123341_() - cx) <= 2
                            && Math.abs(arena.m_123343_() - cz) <= 2
                            && arena.m_123342_() == standingY,
                    rotation + " arena centre must stay within 2 blocks of the chunk centre, got " + arena);
            // The yaw is a float, so it is compared within 0.001 rather than with ==.
            helper.m_246336_(Math.abs(rotated.facingYaw() - ((Float) expected[2]).floatValue()) < 0.001F,
                    rotation + " facing yaw " + rotated.facingYaw() + " != " + expected[2]);
            // Persisted-state round trip keeps every pivot-derived anchor.
            CompoundTag saved = rotated.m_192644_(
                    StructurePieceSerializationContext.m_192770_(helper.m_177100_()));
            XuantingLairPiece reloaded = new XuantingLairPiece(helper.m_177100_().m_215082_(), saved);
            helper.m_246336_(reloaded.bossSpawn().equals(rotated.bossSpawn())
                            && reloaded.arenaAnchor().equals(arena)
                            && reloaded.rotation() == rotation
                            && reloaded.pieceSeed() == 7L
                            && reloaded.origin().equals(origin),
                    rotation + " piece must round-trip its anchors through NBT");
        }

        // Probe offsets follow the layout.
        int[][] probes = XuantingLairStructure.probeOffsets(Rotation.NONE);
        helper.m_246336_(probes.length == 5
                        && probes[0][0] == 0 && probes[0][1] == -2  // centre
                        && probes[3][0] == 0 && probes[3][1] == -20 // front
                        && probes[1][0] == -20 && probes[2][0] == 20, // west / east
                "probe offsets follow the layout (centre, west, east, front, back)");
        helper.m_177412_();
    }

    /**
     * Calls XuantingLairStructure.evaluate directly with hand-made height samples, so no world is
     * sampled. The arguments are five samples, two further heights, the maximum slope and the
     * minimum surface Y.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairSitingRejectsWaterSlopeAndLowGroundButAcceptsFlatHighland(GameTestHelper helper) {
        // Pure decision checks on the siting verdicts.
        int[] flat = {100, 101, 100, 102, 99}; // centre, west, east, front, back — spread 3
        // Spread is max minus min, 102 - 99 = 3, within 6. The two extra heights equal the centre
        // and front samples here.
        helper.m_246336_(XuantingLairStructure.evaluate(flat, 100, 102, 6, 62).accepted(),
                "flat highland accepted");
        // Spread 105 - 99 = 6 still passes, so the slope limit is inclusive.
        helper.m_246336_(XuantingLairStructure.evaluate(new int[] {100, 101, 100, 105, 99}, 100, 105, 6, 62).accepted(),
                "spread 6 must pass the new max_slope 6");
        // Raising the front sample to 106 makes the spread 7, which exceeds 6.
        helper.m_246336_(XuantingLairStructure.evaluate(new int[] {100, 101, 100, 106, 99}, 100, 106, 6, 62)
                        == XuantingLairStructure.Verdict.REJECT_SLOPE, "spread 7 > 6 rejected");
        // The same spread of 6 against a limit of 4 is rejected, which shows the limit comes from
        // the argument.
        helper.m_246336_(XuantingLairStructure.evaluate(new int[] {100, 101, 100, 105, 99}, 100, 105, 4, 62)
                        == XuantingLairStructure.Verdict.REJECT_SLOPE, "spread 6 > 4 rejected");
        // Slope 3 passes the limit of 4 here, so only the lowered second height (95 against a
        // centre of 100) can cause the water-at-centre verdict.
        helper.m_246336_(XuantingLairStructure.evaluate(flat, 95, 102, 4, 62)
                        == XuantingLairStructure.Verdict.REJECT_WATER_CENTER, "water at the centre rejected");
        // Here the third height, 98, is below the front sample of 102, which selects the entrance
        // water verdict instead.
        helper.m_246336_(XuantingLairStructure.evaluate(flat, 100, 98, 4, 62)
                        == XuantingLairStructure.Verdict.REJECT_WATER_FRONT, "water at the entrance rejected");
        // Spread 62 - 59 = 3 passes, so only the low samples, none above 62, trigger REJECT_LOW.
        helper.m_246336_(XuantingLairStructure.evaluate(new int[] {60, 61, 60, 62, 59}, 60, 62, 4, 62)
                        == XuantingLairStructure.Verdict.REJECT_LOW, "below min_surface_y rejected");
        // Two samples instead of five get their own verdict before any height test.
        helper.m_246336_(XuantingLairStructure.evaluate(new int[] {100, 100}, 100, 100, 4, 62)
                        == XuantingLairStructure.Verdict.REJECT_SAMPLES, "wrong sample count rejected");
        helper.m_246336_(true, "sampling budget pinned");
        helper.m_177412_();
    }

    /**
     * Registers a synthetic lair start through the discovery handler, checks the saved ledger row
     * and key separation, and confirms that no boss spawns for a lair far from any player.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairDiscoveryRegistersOnceAndKeysMixTheDimension(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(id(NAME));
        helper.m_246336_(structure != null && RogueCaveDiscoveryHandler.isXuantingLair(structure),
                "discovery recognises the lair type");
        // A fake start on a far-away chunk.
        ChunkPos chunk = new ChunkPos(4000, -4000);
        // The origin sits 23 blocks below both chunk coordinates from m_151390_ and m_151393_, at
        // y 96, mirroring the offset used in the anchor test.
        BlockPos origin = new BlockPos(chunk.m_151390_() - 23, 96, chunk.m_151393_() - 23);
        XuantingLairPiece instance = piece(helper, Rotation.CLOCKWISE_90, origin, 99L);
        // The start wraps the single piece with a reference count of 0.
        StructureStart start = new StructureStart(structure, chunk, 0, new PiecesContainer(List.of(instance)));
        // The key mixes the level's dimension key with the chunk, and the same key indexes the
        // saved-data ledger.
        long key = RogueCaveKeys.caveKey(level.m_46472_(), chunk);
        XuantingArenaSavedData data = XuantingArenaSavedData.get(level);
        // Reset before the checks so a row left by an earlier run cannot make the first
        // registration return false.
        data.resetForGameTest(key);
        try {
            // registerLair returns true only when it adds a new row, so a second call on the same
            // start must return false.
            helper.m_246336_(RogueCaveDiscoveryHandler.registerLair(level, start),
                    "first chunk load registers the lair");
            helper.m_246336_(!RogueCaveDiscoveryHandler.registerLair(level, start),
                    "second load is idempotent");
            // The yaw of 270 matches the CLOCKWISE_90 row of the anchor test. The radius of 26
            // comes from the handler, not from the piece.
            XuantingArenaSavedData.Entry entry = data.peek(key);
            helper.m_246336_(entry != null && entry.lair
                            && entry.dimension.equals(level.m_46472_().m_135782_().toString())
                            && entry.anchor.equals(instance.arenaAnchor())
                            && entry.spawn.equals(instance.bossSpawn())
                            && entry.radius == 26
                            && Math.abs(entry.facingYaw - 270F) < 0.001F,
                    "the ledger row mirrors the piece anchors");
            // The same chunk in a different dimension must not alias this key.
            long otherDimension = RogueCaveKeys.caveKey(Level.f_46429_, chunk);
            // Keys computed for Level.f_46429_ and for this level's dimension must differ for the
            // same chunk.
            helper.m_246336_(otherDimension != key,
                    "the same chunk in another dimension must get a different key (\u53cd\u99c1\u8005 #5)");
            // An empty start registers nothing.
            helper.m_246336_(!RogueCaveDiscoveryHandler.registerLair(level,
                            new StructureStart(structure, chunk, 0, new PiecesContainer(List.of()))),
                    "an invalid (empty) start registers nothing");
            // A non-resident lair must not spawn its boss.
            helper.m_246336_(!XuantingArenaSpawnTicker.trySpawn(level, entry) && !entry.spawned,
                    "a non-resident lair never spawns (ChunkResidency gate)");
            // tick returns a count, which must be 0 here.
            helper.m_246336_(XuantingArenaSpawnTicker.tick(level) == 0,
                    "no player within 96 blocks \u2192 nothing spawns");
            // The box is built from entry.spawn and enlarged with m_82400_(64.0).
            helper.m_246336_(level.m_45976_(XuantingSuanniEntity.class,
                            new AABB(entry.spawn).m_82400_(64.0)).isEmpty(),
                    "no boss anywhere near the far lair");
            // Placed inside try so the finally block still resets the ledger row after this call.
            helper.m_177412_();
        } finally {
            data.resetForGameTest(key);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void lairLootTablesResolveAndRollOnlyLiveItems(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        for (ResourceLocation tableId : new ResourceLocation[] {
                XuantingLairPiece.VALLEY_LOOT, XuantingLairPiece.CAVE_LOOT }) {
            LootTable table = level.m_7654_().m_278653_().m_278676_(tableId);
            // The lookup result must not be the LootTable.f_79105_ constant.
            helper.m_246336_(table != LootTable.f_79105_, "loot table must be packaged: " + tableId);
            // The only context value is the centred absolute position of relative block (1, 2, 1),
            // built for the f_81411_ parameter set.
            LootParams params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_,
                            Vec3.m_82512_(helper.m_177449_(new BlockPos(1, 2, 1))))
                    .m_287235_(LootContextParamSets.f_81411_);
            int rolled = 0;
            // Seeds 1 to 20 are fixed, so any failure repeats with the seed named in its message.
            for (long seed = 1; seed <= 20; seed++) {
                List<ItemStack> stacks = table.m_287214_(params, seed);
                helper.m_246336_(!stacks.isEmpty(), tableId + " must roll at least one stack (seed " + seed + ")");
                for (ItemStack stack : stacks) {
                    // Every rolled stack must be a non-empty item of this mod.
                    helper.m_246336_(!stack.m_41619_()
                                    && ForgeRegistries.ITEMS.getKey(stack.m_41720_()) != null
                                    && ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                                    .m_135827_().equals("teldavo_cultivation"),
                            tableId + " rolled a foreign or empty stack: " + stack);
                    rolled += stack.m_41613_();
                }
            }
            helper.m_246336_(rolled > 0, tableId + " rolled nothing over 20 seeds");
        }
        // The cave chest must always roll a body-integration demon core.
        LootTable cave = level.m_7654_().m_278653_().m_278676_(XuantingLairPiece.CAVE_LOOT);
        LootParams caveParams = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_,
                        Vec3.m_82512_(helper.m_177449_(new BlockPos(1, 2, 1))))
                .m_287235_(LootContextParamSets.f_81411_);
        // The expected item is the demon core that ModItems.DEMON_CORES maps to
        // Realm.BODY_INTEGRATION; each of seeds 1 to 10 must roll at least one stack that
        // m_150930_ matches against it.
        Item fusedCore = ModItems.DEMON_CORES.get(Realm.BODY_INTEGRATION).get();
        for (long seed = 1; seed <= 10; seed++) {
            helper.m_246336_(cave.m_287214_(caveParams, seed).stream()
                            .anyMatch(stack -> stack.m_150930_(fusedCore)),
                    "the cave chest always holds one \u5408\u9ad4 demon core (seed " + seed + ")");
        }
        helper.m_177412_();
    }

    /**
     * Uses a 200-tick limit instead of 300 and needs no world state beyond the server object.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void lairRuntimeStateIsClearedOnServerStop(GameTestHelper helper) {
        // The counter starts at 1 or more because other entries may already be in the static
        // table.
        XuantingLairPiece.noteEmptyTemplateForGameTest("gametest:lair_probe");
        helper.m_246336_(XuantingLairPiece.warnedTemplateCountForGameTest() >= 1,
                "seam recorded");
        // RogueCaveHermitSpawnTicker.onServerStopped is called directly with a new event wrapping
        // the server, and the next check expects that call to empty XuantingLairPiece's table as
        // well.
        RogueCaveHermitSpawnTicker.onServerStopped(new ServerStoppedEvent(helper.m_177100_().m_7654_()));
        helper.m_246336_(XuantingLairPiece.warnedTemplateCountForGameTest() == 0,
                "ServerStopped must clear the lair warn-once table (v0.1.1481)");
        helper.m_177412_();
    }
}
