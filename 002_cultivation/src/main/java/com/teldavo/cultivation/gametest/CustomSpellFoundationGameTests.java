/*
 * Exercises the custom-spell feature end to end inside game tests: learning and storing spell
 * definitions, the realm capacity and Qi cost tables, the rejections of the cast request handler,
 * which carrier entity a spell cast spawns, how the execution source survives NBT, spawn data and
 * split copies, contact damage, and capability NBT and sync round trips. Shared helpers build
 * deterministic data and definitions, and spawn a fake player into the test level. Probes
 * registered on the Forge event bus record joining entities and played sounds, and the tests
 * compare their counts before and after each cast. Every runtime test unregisters its probes and
 * removes its player in a finally block or on its error path. The contact test runs its cases one
 * after another through scheduled callbacks instead of a loop.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.network.CastCustomSpellPacket;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;
import com.teldavo.cultivation.talisman.TalismanTerrainCarveSavedData;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, each test loads the structure named by TEMPLATE directly, instead of a name
 * built from the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellFoundationGameTests {

    /**
     * BATCH holds the foundation tests and T5_BATCH the carrier tests.
     */
    public static final String BATCH = "customSpellT1Batch";
    public static final String T5_BATCH = "customSpellT5Batch";

    /**
     * The one structure template that every test in this class uses. Only the advanced-carrier
     * test places extra blocks in it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Label passed to markFixture for every runtime player and zombie target this class spawns.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:custom_spell_t1";

    /**
     * Holds static tests only and is never instantiated.
     */
    private CustomSpellFoundationGameTests() {
    }

    /**
     * The attributes choose the shared template, the batch and a tick budget (80 here). This test
     * stays pure data: no entity is spawned and no level state is touched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void learningStoresCanonicalDefinitionAndFullPlan(GameTestHelper helper) {
        CultivationData data = goldenCoreData();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.REGENERATION);
        CustomSpellDefinition definition = definition("Renewal", plan, 1);
        // learnCustomSpell reports its outcome as an enum. LEARNED must coincide with the id
        // becoming known and the book holding exactly one row.
        helper.m_246336_(data.learnCustomSpell(definition) == CultivationData.CustomSpellLearnResult.LEARNED
                        && data.isCustomSpellKnown(definition.id()) && data.getCustomSpellCount() == 1,
                "Learning must store exactly one canonical custom spell");
        // Absence is turned into null so that the combined check below fails, instead of throwing
        // here.
        CustomSpellDefinition stored = data.findCustomSpell(definition.id()).orElse(null);
        // The definition's id is the canonical hash of its compiled plan. Recompiling the stored
        // plan must reproduce that same id, which proves the whole plan was stored and not just
        // its hash.
        helper.m_246336_(definition.equals(stored) && stored != null
                        && stored.useMode() == TalismanUseMode.ACTIVE
                        && stored.compile().canonicalHash().equals(definition.id()),
                "Stored definition must preserve the full recompilable canonical plan");
        // Reached only if every check above passed.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void duplicateCanonicalHashIsIdempotent(GameTestHelper helper) {
        CultivationData data = goldenCoreData();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.SWIFTNESS);
        CustomSpellDefinition first = definition("First Name", plan, 2);
        // Same id and same creator UUID as first (suffix 2 formats to ...000000c51002), but a
        // different name and timestamp. Only the metadata differs.
        CustomSpellDefinition retry = new CustomSpellDefinition(
                first.id(), "Retry Name", plan,
                UUID.fromString("00000000-0000-0000-0000-000000c51002"), 9999L);
        helper.m_246336_(data.learnCustomSpell(first) == CultivationData.CustomSpellLearnResult.LEARNED,
                "Initial learn must succeed");
        // The second learn must return ALREADY_KNOWN and leave the first row in place. The kept
        // name "First Name" shows that the first write wins and the retry changes nothing.
        helper.m_246336_(data.learnCustomSpell(retry) == CultivationData.CustomSpellLearnResult.ALREADY_KNOWN
                        && data.getCustomSpellCount() == 1
                        && data.findCustomSpell(first.id()).orElseThrow().name().equals("First Name"),
                "Duplicate learning must not replace metadata or create another row");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void realmCapacityLimitsAreExact(GameTestHelper helper) {
        // All twelve realms in ascending order, paired index by index with the expected array
        // below.
        Realm[] realms = {
                Realm.MORTAL, Realm.QI_REFINING, Realm.FOUNDATION_BUILDING,
                Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION,
                Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL
        };
        // Capacity is 0 up to Foundation Building, 4 at Golden Core, then grows by 2 per realm
        // until it caps at 16 from Tribulation Transcendence onward.
        int[] expected = {0, 0, 0, 4, 6, 8, 10, 12, 14, 16, 16, 16};
        for (int index = 0; index < realms.length; index++) {
            helper.m_246336_(SpellBalanceTable.customSpellCapacity(realms[index]) == expected[index],
                    "Custom-spell capacity table drifted at " + realms[index]);
        }
        // For a plan Qi of 17, the cast cost 43 equals ceil(17 × 2.5) = ceil(42.5), which pins the
        // ceiling rounding. The creation cost 170 is ten times 17.
        helper.m_246336_(SpellBalanceTable.customSpellCastQiCost(17L) == 43L
                        && SpellBalanceTable.customSpellCreationQiCost(17L) == 170L,
                "Custom-spell multipliers, ceiling rule, or complexity tier drifted");

        // The capacity table gives Foundation Building 0, yet this test still expects LEARNED for
        // a basic unlinked spell. So this check pins a learn path that does not rest only on the
        // table value.
        CultivationData foundation = new CultivationData();
        foundation.setRealm(Realm.FOUNDATION_BUILDING);
        foundation.unlockAllRuneInsights();
        helper.m_246336_(foundation.learnCustomSpell(definition("FoundationBasic",
                        activePlan(TalismanGlyphCatalog.REGENERATION), 3))
                        == CultivationData.CustomSpellLearnResult.LEARNED,
                "Foundation Building must learn an unlinked basic custom spell (P12)");
        // This data is left at its defaults apart from the realm, and the expected result is
        // REALM_LOCKED rather than LIMIT_REACHED.
        CultivationData mortalLocked = new CultivationData();
        mortalLocked.setRealm(Realm.MORTAL);
        helper.m_246336_(mortalLocked.learnCustomSpell(definition("MortalLocked",
                        activePlan(TalismanGlyphCatalog.REGENERATION), 43))
                        == CultivationData.CustomSpellLearnResult.REALM_LOCKED,
                "Mortals must not learn a custom spell");

        // At Golden Core the table allows 4 spells. Five plans with five different glyphs give
        // five different hashes, so the fifth learn is new and not a duplicate.
        CultivationData capped = goldenCoreData();
        List<TalismanPlan> plans = List.of(
                activePlan(TalismanGlyphCatalog.REGENERATION),
                activePlan(TalismanGlyphCatalog.SWIFTNESS),
                activePlan(TalismanGlyphCatalog.POISON),
                activePlan(TalismanGlyphCatalog.EXPLOSION),
                activePlan(TalismanGlyphCatalog.FIREBALL));
        for (int i = 0; i < 4; i++) {
            helper.m_246336_(capped.learnCustomSpell(definition("Capacity " + i, plans.get(i), 10 + i))
                            == CultivationData.CustomSpellLearnResult.LEARNED,
                    "Golden Core must admit custom spell " + i);
        }
        // The fifth learn must report LIMIT_REACHED, and the count must still read 4, proving the
        // rejection left the book unchanged.
        helper.m_246336_(capped.learnCustomSpell(definition("Overflow", plans.get(4), 14))
                        == CultivationData.CustomSpellLearnResult.LIMIT_REACHED
                        && capped.getCustomSpellCount() == 4,
                "Golden Core must reject the fifth distinct custom spell without mutation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void insufficientQiAndUnsupportedPlansFailWithoutMutation(GameTestHelper helper) {
        // From here on the test drives the real cast handler, so it needs a live player in the
        // test level.
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 20);
        try {
            // Resets the player's capability to Golden Core with every rune insight unlocked, so
            // earlier tests cannot leak state into this one.
            CultivationData data = preparedPlayerData(player);
            CustomSpellDefinition active = definition("Active", activePlan(TalismanGlyphCatalog.REGENERATION), 20);
            // A PASSIVE plan with an ON_HURT trigger. It is learned and equipped below only to
            // show that the cast handler refuses non-active spells.
            CustomSpellDefinition passive = definition("Passive", TalismanPlan.current(TalismanUseMode.PASSIVE,
                    List.of(TalismanGlyphCatalog.ON_HURT, TalismanGlyphCatalog.REGENERATION)), 21);
            data.learnCustomSpell(active);
            data.learnCustomSpell(passive);
            // Equips the active spell in slot 0 and selects that slot, so the request below names
            // the selected spell.
            UnifiedSpellLoadout.setSlot(data, 0, active.id());
            data.setSelectedSpellSlot(0);
            // The expected debit is the handler's multiplier applied to the compiled plan's Qi.
            long activeCost = SpellBalanceTable.customSpellCastQiCost(active.compile().qiCost());
            // One Qi short of the cost. The handler must refuse before debiting anything, so Qi
            // must still read cost minus 1 afterwards.
            data.setCurrentQi(activeCost - 1L);
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, active.id())
                            == CastCustomSpellPacket.CastResult.INSUFFICIENT_QI
                            && data.getCurrentQi() == activeCost - 1L,
                    "Insufficient Qi must reject without a partial debit");
            // Refills Qi so that the later rejections can be checked against an exact full value.
            data.setCurrentQi(data.getMaxQi());
            long fullQi = data.getCurrentQi();
            // Any charging spell id counts as a global restraint. The handler must return
            // CAST_RESTRAINED with Qi still full.
            data.setChargingSpellId("custom_spell_t1_fixture");
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, active.id())
                            == CastCustomSpellPacket.CastResult.CAST_RESTRAINED
                            && data.getCurrentQi() == fullQi,
                    "Global cast restraints must reject custom spells before Qi debit");
            // Clears charging so that the restraint is not what rejects the passive spell. The
            // passive spell goes into slot 0 so the request names the equipped spell.
            data.clearCharging();
            UnifiedSpellLoadout.setSlot(data, 0, passive.id());
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, passive.id())
                            == CastCustomSpellPacket.CastResult.ACTIVE_ONLY
                            && data.getCurrentQi() == fullQi,
                    "PASSIVE plans must not enter the T1 active cast path");
            // Also checks that the packet's wire format carries the hash intact.
            assertCastPacketRoundTrip(helper, active.id());
            helper.m_177412_();
        } finally {
            cleanupRuntimePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = T5_BATCH, m_177042_ = 160)
    public static void spellContextSelectsNativeCarrierForFlightProjectiles(GameTestHelper helper) {
        // Purged before and after, so that entities left by other tests cannot join the probes'
        // counts.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 60);
        // Collects only talisman projectiles that join this level and whose living owner has this
        // player's UUID.
        CarrierJoinProbe carrierProbe = new CarrierJoinProbe(level, player.m_20148_());
        SpellCarrierSoundProbe soundProbe = new SpellCarrierSoundProbe(level);
        // Both probes stay registered for the whole test. The finally block unregisters them, or
        // they would keep counting during later tests.
        MinecraftForge.EVENT_BUS.register(carrierProbe);
        MinecraftForge.EVENT_BUS.register(soundProbe);
        try {
            List<ProjectileCase> cases = projectileCases();
            for (int index = 0; index < cases.size(); index++) {
                ProjectileCase fixture = cases.get(index);
                // Re-prepared on every round, so each case starts from the same Golden Core
                // baseline.
                CultivationData data = preparedPlayerData(player);
                // The 60 + index suffix gives each case a distinct creator UUID and timestamp.
                CustomSpellDefinition spell = definition("T5 Projectile " + index,
                        activePlan(fixture.glyph()), 60 + index);
                // Teaches the source spell that the glyph is linked to, if any, so that learning
                // the custom spell is not blocked by a missing prerequisite.
                grantRequiredSourceSpell(helper, data, fixture.glyph(), fixture.type());
                helper.m_246336_(data.learnCustomSpell(spell)
                                == CultivationData.CustomSpellLearnResult.LEARNED,
                        "T5 projectile fixture must learn " + fixture.type());
                helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, spell.id())
                                == UnifiedSpellLoadout.MutationResult.CHANGED,
                        "T5 projectile fixture must equip " + fixture.type());
                data.setSelectedSpellSlot(0);
                data.setCurrentQi(data.getMaxQi());
                long beforeQi = data.getCurrentQi();
                long expectedCost = SpellBalanceTable.customSpellCastQiCost(spell.compile().qiCost());
                // Snapshot of the probe's list length. singleSince then checks that exactly one
                // carrier joined after this point.
                int joinedBefore = carrierProbe.size();
                CastCustomSpellPacket.CastResult result =
                        CastCustomSpellPacket.handleCastRequest(player, spell.id());
                // Asserts that the cast added exactly one owned carrier, and returns that carrier.
                TalismanProjectileEntity carrier = carrierProbe.singleSince(
                        helper, joinedBefore, fixture.type().name());
                // The carrier must be tagged SPELL, carry the fixture's manifestation type, be
                // owned by this player, stand at cursor 1 and hold an encoded plan. Qi must have
                // dropped by exactly one cost.
                helper.m_246336_(result == CastCustomSpellPacket.CastResult.CAST
                                && data.getCurrentQi() == beforeQi - expectedCost
                                && carrier.executionSource() == TalismanExecutionSource.SPELL
                                && carrier.manifestationType() == fixture.type()
                                && carrier.ownerLiving() == player
                                && carrier.cursor() == 1 && !carrier.encodedPlan().m_128456_(),
                        "SPELL must select one source-tagged native flight carrier for " + fixture.type());
                // The sound counters are cumulative and never reset. After case index they must
                // read index + 1, one core sound and one chime per cast. The throw counter must
                // stay at 0 across all cases.
                helper.m_246336_(soundProbe.spellCoreCount() == index + 1
                                && soundProbe.spellChimeCount() == index + 1
                                && soundProbe.throwCount() == 0,
                        "Each SPELL projectile must emit one non-throw two-layer cast cue");
                // Removes the carrier before the next case, so it cannot hit anything or add
                // sounds later.
                carrier.m_146870_();
            }

            // Control run: the same fireball glyph cast from an inscribed paper talisman instead
            // of a spell.
            TalismanPlan paperPlan = activePlan(TalismanGlyphCatalog.FIREBALL);
            ItemStack paper = InscribedTalismanItem.create(paperPlan);
            // Fresh snapshots, because the spell cases above already moved the probes' counters.
            int joinedBefore = carrierProbe.size();
            int coreSoundsBefore = soundProbe.spellCoreCount();
            int chimeSoundsBefore = soundProbe.spellChimeCount();
            // The stack must be non-empty and the ACTIVE executor must accept it.
            helper.m_246336_(!paper.m_41619_() && TalismanExecutor.executeActive(player, paper),
                    "Paper control must enter the unchanged ACTIVE talisman path");
            TalismanProjectileEntity paperCarrier = carrierProbe.singleSince(
                    helper, joinedBefore, "paper control");
            // The paper carrier must be tagged TALISMAN, and neither spell sound counter may move.
            helper.m_246336_(paperCarrier.executionSource() == TalismanExecutionSource.TALISMAN
                            && soundProbe.spellCoreCount() == coreSoundsBefore
                            && soundProbe.spellChimeCount() == chimeSoundsBefore,
                    "TALISMAN carrier and sound identity must remain unchanged");
            paperCarrier.m_146870_();
            helper.m_177412_();
        } finally {
            // Unregisters before removing the player. The purge runs last so that leftovers
            // spawned during cleanup are swept too.
            MinecraftForge.EVENT_BUS.unregister(soundProbe);
            MinecraftForge.EVENT_BUS.unregister(carrierProbe);
            cleanupRuntimePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = T5_BATCH, m_177042_ = 140)
    public static void spellProjectileSourceSurvivesNbtSpawnAndSplit(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 70);
        CarrierJoinProbe probe = new CarrierJoinProbe(level, player.m_20148_());
        MinecraftForge.EVENT_BUS.register(probe);
        // Unpooled buffer used for the spawn-data round trip. It is released in the finally block,
        // even on failure.
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        // Declared outside the try so that the finally block can remove whichever of these
        // entities were spawned.
        TalismanProjectileEntity carrier = null;
        TalismanProjectileEntity malformed = null;
        try {
            CultivationData data = preparedPlayerData(player);
            CustomSpellDefinition spell = definition("T5 Durable Source",
                    activePlan(TalismanGlyphCatalog.FIREBALL), 70);
            data.learnCustomSpell(spell);
            UnifiedSpellLoadout.setSlot(data, 0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(data.getMaxQi());
            int joinedBefore = probe.size();
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, spell.id())
                            == CastCustomSpellPacket.CastResult.CAST,
                    "Durability fixture must cast through the production packet delegate");
            // The root carrier whose saved image feeds every copy below.
            carrier = probe.singleSince(helper, joinedBefore, "durability root");

            // Saves the carrier's state into a new tag. Each use below works on a copy of it, so
            // no reader mutates the shared image.
            CompoundTag saved = carrier.m_20240_(new CompoundTag());
            TalismanProjectileEntity restored = newProjectile(level);
            // Loads a copy of the saved image into a fresh projectile that was never added to the
            // level.
            restored.m_20258_(saved.m_6426_());
            // Writes the spawn data into the wire buffer and reads it back into another fresh
            // projectile. This covers the path used for late tracking.
            carrier.writeSpawnData(wire);
            TalismanProjectileEntity lateTracker = newProjectile(level);
            lateTracker.readSpawnData(wire);
            TalismanProjectileEntity splitChild = newProjectile(level);
            // Builds a continuation from the live carrier, using its position and velocity and a
            // 0.75 factor. The child must inherit the SPELL tag.
            splitChild.configureSplitChildFrom(carrier, player, 0, 1, 0,
                    carrier.m_20182_(), carrier.m_20184_(), 0.75);
            // An image with the ExecutionSource key removed. Loading it must fall back to
            // TALISMAN.
            CompoundTag legacyTag = saved.m_6426_();
            legacyTag.m_128473_("ExecutionSource");
            TalismanProjectileEntity legacy = newProjectile(level);
            legacy.m_20258_(legacyTag);
            // Also requires the spawn-data reader to consume every byte that the writer produced.
            helper.m_246336_(saved.m_128461_("ExecutionSource").equals("spell")
                            && restored.executionSource() == TalismanExecutionSource.SPELL
                            && lateTracker.executionSource() == TalismanExecutionSource.SPELL
                            && splitChild.executionSource() == TalismanExecutionSource.SPELL
                            && legacy.executionSource() == TalismanExecutionSource.TALISMAN
                            && wire.readableBytes() == 0,
                    "NBT, late tracking and split continuations must retain SPELL while legacy images default to TALISMAN");

            // Same image, but with an ExecutionSource value that matches no known source.
            CompoundTag malformedTag = saved.m_6426_();
            malformedTag.m_128359_("ExecutionSource", "forged_source");
            malformed = newProjectile(level);
            malformed.m_20258_(malformedTag);
            // A new random UUID keeps the copy from colliding with the still-live root carrier
            // when it is added to the level.
            malformed.m_20084_(UUID.randomUUID());
            // Adding to the level must succeed, so that the rejection below comes from the
            // entity's own tick and not from the add.
            helper.m_246336_(level.m_7967_(malformed),
                    "Malformed source fixture must reach the exact reload admission boundary");
            // Ticks once by hand. The entity must be gone right after that first tick.
            malformed.m_8119_();
            helper.m_246336_(malformed.m_213877_(),
                    "Unknown persisted execution sources must fail closed on the first tick");
            helper.m_177412_();
        } finally {
            wire.release();
            MinecraftForge.EVENT_BUS.unregister(probe);
            // Removes only the entities that are still present. Either may already be gone, or
            // never created if an earlier check threw.
            if (malformed != null && !malformed.m_213877_()) {
                malformed.m_146870_();
            }
            if (carrier != null && !carrier.m_213877_()) {
                carrier.m_146870_();
            }
            cleanupRuntimePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = T5_BATCH, m_177042_ = 220)
    public static void spellProjectileFlightAndContactUseSharedTerminalRuntime(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 80);
        CarrierJoinProbe probe = new CarrierJoinProbe(level, player.m_20148_());
        MinecraftForge.EVENT_BUS.register(probe);
        // Three flight manifestations, each expected to travel to a target and resolve its effect
        // on contact.
        List<ProjectileCase> cases = List.of(
                new ProjectileCase(TalismanGlyphCatalog.LIGHTNING_ARC,
                        TalismanManifestationType.LIGHTNING_ARC),
                new ProjectileCase(TalismanGlyphCatalog.ICE_SWORD,
                        TalismanManifestationType.ICE_SWORD),
                new ProjectileCase(TalismanGlyphCatalog.FIREBALL,
                        TalismanManifestationType.FIREBALL));
        // Starts the chain on the next tick. The test has no final success call here; the chain's
        // last step makes it. With up to 40 waiting ticks per case and three cases, the chain fits
        // within the 220-tick budget.
        helper.m_177306_(1L, () -> runProjectileContactCase(
                helper, level, player, probe, cases, 0));
    }

    /**
     * One step of the case chain. It either finishes the fixture and succeeds once every case has
     * run, or casts the case at index and hands it to awaitProjectileContact.
     */
    private static void runProjectileContactCase(GameTestHelper helper, ServerLevel level,
                                                 RuntimeFakePlayer player, CarrierJoinProbe probe,
                                                 List<ProjectileCase> cases, int index) {
        if (index >= cases.size()) {
            finishProjectileContactFixture(helper, level, player, probe);
            helper.m_177412_();
            return;
        }
        ProjectileCase fixture = cases.get(index);
        // Declared outside the try so the catch can remove whichever of these already exists.
        Zombie target = null;
        TalismanProjectileEntity carrier = null;
        try {
            CultivationData data = preparedPlayerData(player);
            CustomSpellDefinition spell = definition("T5 Contact " + index,
                    projectileContactPlan(fixture), 80 + index);
            grantRequiredSourceSpell(helper, data, fixture.glyph(), fixture.type());
            helper.m_246336_(data.learnCustomSpell(spell)
                            == CultivationData.CustomSpellLearnResult.LEARNED,
                    "Contact fixture must learn " + fixture.type());
            helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, spell.id())
                            == UnifiedSpellLoadout.MutationResult.CHANGED,
                    "Contact fixture must equip " + fixture.type());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(data.getMaxQi());
            // A zombie 6 blocks along +z from the player, with a raised health ceiling, marked as
            // a fixture.
            target = durableTarget(helper, player, index);
            // Only the fireball case loads chunks, 32 blocks in each horizontal direction around
            // the target, because its impact footprint is checked below.
            if (fixture.type() == TalismanManifestationType.FIREBALL) {
                loadImpactFootprint(level, target.m_20183_(), 32);
            }
            // Health, probe size and Qi are snapshotted before the cast, so that the awaiting step
            // can compare against them.
            float healthBefore = target.m_21223_();
            int joinedBefore = probe.size();
            long qiBefore = data.getCurrentQi();
            long expectedCost = SpellBalanceTable.customSpellCastQiCost(spell.compile().qiCost());
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, spell.id())
                            == CastCustomSpellPacket.CastResult.CAST,
                    "Contact fixture must cast " + fixture.type());
            carrier = probe.singleSince(helper, joinedBefore, fixture.type().name());
            // Confirms that the executor can resolve a fireball impact at a point inside the
            // target's bounding box, which relies on the chunks loaded above.
            if (fixture.type() == TalismanManifestationType.FIREBALL) {
                helper.m_246336_(TalismanExecutor.canResolveFireballImpact(carrier,
                                target.m_20191_().m_82399_()),
                        "Fireball fixture must preload its complete impact footprint");
            }
            // Effectively final copies, so the scheduled lambda can capture them.
            TalismanProjectileEntity awaitedCarrier = carrier;
            Zombie awaitedTarget = target;
            // Hands off to polling with a budget of 40 ticks. This method returns at once, and any
            // later failure surfaces in the scheduled step.
            helper.m_177306_(1L, () -> awaitProjectileContact(
                    helper, level, player, probe, cases, index, fixture, data,
                    awaitedCarrier, awaitedTarget, healthBefore, qiBefore, expectedCost, 40));
        } catch (RuntimeException error) {
            if (carrier != null && !carrier.m_213877_()) {
                carrier.m_146870_();
            }
            if (target != null) {
                IceShellRestraintHandler.controllerShellsForTarget(level, target).forEach(Entity::m_146870_);
                target.m_146870_();
            }
            finishProjectileContactFixture(helper, level, player, probe);
            throw error;
        }
    }

    /**
     * Polls once per tick until the carrier is gone or ticksRemaining reaches 0, then checks the
     * contact results and schedules the next case. Each reschedule passes ticksRemaining - 1, so a
     * carrier that never terminates stops the polling after 40 ticks.
     */
    private static void awaitProjectileContact(GameTestHelper helper, ServerLevel level,
                                               RuntimeFakePlayer player, CarrierJoinProbe probe,
                                               List<ProjectileCase> cases, int index,
                                               ProjectileCase fixture, CultivationData data,
                                               TalismanProjectileEntity carrier, Zombie target,
                                               float healthBefore, long qiBefore, long expectedCost,
                                               int ticksRemaining) {
        // Still in flight with budget left: check again on the next tick and return without
        // asserting.
        if (!carrier.m_213877_() && ticksRemaining > 0) {
            helper.m_177306_(1L, () -> awaitProjectileContact(
                    helper, level, player, probe, cases, index, fixture, data,
                    carrier, target, healthBefore, qiBefore, expectedCost, ticksRemaining - 1));
            return;
        }
        try {
            // Reached with the carrier still present only when the budget ran out. This first
            // check then fails the case.
            helper.m_246336_(carrier.m_213877_(),
                    "Shared flight carrier must terminate on contact for " + fixture.type());
            // Qi is compared to the pre-cast snapshot, so a second debit during flight or contact
            // would be caught.
            helper.m_246336_(data.getCurrentQi() == qiBefore - expectedCost,
                    "Shared flight cast must charge Qi exactly once for " + fixture.type());
            // The raised health ceiling from durableTarget leaves room for this drop to show
            // without the target dying.
            helper.m_246336_(target.m_21223_() < healthBefore,
                    "Shared terminal contact must damage one legal target for " + fixture.type());
            // Per-type checks: lightning and ice must leave the effect the messages call a slow,
            // with amplifiers 4 and 6. Ice must also leave exactly one live lance shell bound to
            // this zombie's UUID. Fireball ignition is checked only as a positive counter, not its
            // exact length.
            if (fixture.type() == TalismanManifestationType.LIGHTNING_ARC) {
                helper.m_246336_(target.m_21023_(MobEffects.f_19597_)
                                && target.m_21124_(MobEffects.f_19597_).m_19564_() == 4,
                        "Lightning Arc must retain its 40-tick amplifier-4 contact slow");
            } else if (fixture.type() == TalismanManifestationType.ICE_SWORD) {
                helper.m_246336_(target.m_21023_(MobEffects.f_19597_)
                                && target.m_21124_(MobEffects.f_19597_).m_19564_() == 6,
                        "Ice Sword must retain its amplifier-6 active-shell slow");
                // Keeps only lance shells. Other Ice Shell controllers on the target do not count
                // toward the single shell required.
                List<IceShellEntity> shells = IceShellRestraintHandler.controllerShellsForTarget(level, target)
                        .stream().filter(IceShellEntity::isIceLanceShell).toList();
                helper.m_246336_(shells.size() == 1 && !shells.get(0).m_213877_()
                                && target.m_20148_().equals(shells.get(0).targetUuid()),
                        "Ice Sword must retain one active Ice Shell contact controller");
            } else if (fixture.type() == TalismanManifestationType.FIREBALL) {
                helper.m_246336_(target.m_20094_() > 0,
                        "Fireball terminal contact must retain its five-second ignition");
            }
        } catch (RuntimeException error) {
            if (!carrier.m_213877_()) {
                carrier.m_146870_();
            }
            cleanupProjectileContactTarget(level, target);
            finishProjectileContactFixture(helper, level, player, probe);
            throw error;
        }
        // On success only the target is cleared, and the next index is scheduled one tick later.
        // The probe stays registered for the next case.
        cleanupProjectileContactTarget(level, target);
        helper.m_177306_(1L, () -> runProjectileContactCase(
                helper, level, player, probe, cases, index + 1));
    }

    /**
     * Removes every Ice Shell controller tied to the target, then the target itself. Ice Sword
     * shells would otherwise outlive the case.
     */
    private static void cleanupProjectileContactTarget(ServerLevel level, Zombie target) {
        IceShellRestraintHandler.controllerShellsForTarget(level, target).forEach(Entity::m_146870_);
        target.m_146870_();
    }

    /**
     * Shared teardown for the contact chain, used both at the end and on every error path. It also
     * clears the owner's terrain-carve records, which the fireball case can create.
     */
    private static void finishProjectileContactFixture(GameTestHelper helper, ServerLevel level,
                                                       RuntimeFakePlayer player, CarrierJoinProbe probe) {
        MinecraftForge.EVENT_BUS.unregister(probe);
        TalismanTerrainCarveSavedData.clearOwnerForGameTest(level.m_7654_(), player.m_20148_());
        cleanupRuntimePlayer(level, player);
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

    /**
     * Touches every chunk column that the square of center ± extent overlaps. For center x = 8 and
     * extent 32, x runs from -24 to 40, giving chunk columns -2 (the shift floors negatives)
     * through 2, five per axis, 25 in all.
     */
    private static void loadImpactFootprint(ServerLevel level, BlockPos center, int extent) {
        BlockPos min = center.m_7918_(-extent, 0, -extent);
        BlockPos max = center.m_7918_(extent, 0, extent);
        // Block coordinates shifted by 4 give chunk coordinates.
        for (int chunkX = min.m_123341_() >> 4; chunkX <= max.m_123341_() >> 4; chunkX++) {
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= max.m_123343_() >> 4; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    /**
     * The fireball case adds PRESERVE_TERRAIN after its glyph, so its plan and hash differ from
     * the plain fireball plans used elsewhere. The other cases use their single glyph.
     */
    private static TalismanPlan projectileContactPlan(ProjectileCase fixture) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE,
                fixture.type() == TalismanManifestationType.FIREBALL
                        ? List.of(fixture.glyph(), TalismanGlyphCatalog.PRESERVE_TERRAIN)
                        : List.of(fixture.glyph()));
    }

    /**
     * Tier-5 counterpart of the direct test in the first batch, here with a carrier probe
     * registered to prove that no carrier spawns.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = T5_BATCH, m_177042_ = 100)
    public static void spellDirectManifestationRemainsCarrierFree(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 90);
        CarrierJoinProbe probe = new CarrierJoinProbe(level, player.m_20148_());
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            CultivationData data = preparedPlayerData(player);
            CustomSpellDefinition spell = definition("T5 Direct Control",
                    activePlan(TalismanGlyphCatalog.REGENERATION), 90);
            data.learnCustomSpell(spell);
            UnifiedSpellLoadout.setSlot(data, 0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(data.getMaxQi());
            long beforeQi = data.getCurrentQi();
            long expectedCost = SpellBalanceTable.customSpellCastQiCost(spell.compile().qiCost());
            // The regeneration manifestation must apply its effect to the player in the same call
            // and charge once. probe.size() == 0 shows that no owned carrier joined.
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, spell.id())
                            == CastCustomSpellPacket.CastResult.CAST
                            && data.getCurrentQi() == beforeQi - expectedCost
                            && player.m_21023_(MobEffects.f_19605_)
                            && probe.size() == 0,
                    "Direct SPELL manifestation must remain immediate, charged once and carrier-free");
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            cleanupRuntimePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = T5_BATCH, m_177042_ = 220)
    public static void spellContextKeepsAdvancedProjectileShapedNativeCarriers(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 100);
        try {
            // Requests the chunk holding the player, so the native entities spawn into a loaded
            // area.
            level.m_46745_(player.m_20183_());
            // Places a 5 × 5 patch at y = 2, centered on the player's column at relative (8, 3,
            // 8), so the player stands on a solid surface.
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
                }
            }
            List<NativeProjectileCase> cases = nativeProjectileCases();
            for (int index = 0; index < cases.size(); index++) {
                NativeProjectileCase fixture = cases.get(index);
                CultivationData data = preparedPlayerData(player);
                // preparedPlayerData sets Golden Core, so the realm is raised here, after
                // preparation, on every round.
                data.setRealm(Realm.TRUE_IMMORTAL);
                CustomSpellDefinition spell = definition("T5 Native " + index,
                        activePlan(fixture.glyph()), 100 + index);
                grantRequiredSourceSpell(helper, data, fixture.glyph(), fixture.type());
                helper.m_246336_(data.learnCustomSpell(spell)
                                == CultivationData.CustomSpellLearnResult.LEARNED,
                        "Advanced fixture must learn " + fixture.type());
                helper.m_246336_(UnifiedSpellLoadout.setSlot(data, 0, spell.id())
                                == UnifiedSpellLoadout.MutationResult.CHANGED,
                        "Advanced fixture must equip " + fixture.type());
                data.setSelectedSpellSlot(0);
                data.setCurrentQi(data.getMaxQi());
                long beforeQi = data.getCurrentQi();
                long expectedCost = SpellBalanceTable.customSpellCastQiCost(spell.compile().qiCost());
                // A new probe for each case, watching only that case's expected entity class.
                NativeJoinProbe probe = new NativeJoinProbe(level, player.m_20148_(), fixture.entityClass());
                MinecraftForge.EVENT_BUS.register(probe);
                try {
                    CastCustomSpellPacket.CastResult result =
                            CastCustomSpellPacket.handleCastRequest(player, spell.id());
                    helper.m_246336_(result == CastCustomSpellPacket.CastResult.CAST,
                            "Advanced fixture must cast " + fixture.type());
                    helper.m_246336_(data.getCurrentQi() == beforeQi - expectedCost,
                            "Advanced SPELL must charge exact Qi for " + fixture.type());
                    // No shared talisman carrier may appear. The advanced manifestations keep
                    // their own entity types.
                    helper.m_246336_(probe.genericCarriers().isEmpty(),
                            "Advanced SPELL must not admit a shared carrier for " + fixture.type());
                    helper.m_246336_(probe.nativeEntities().size() == 1,
                            "Advanced SPELL must retain exactly one native carrier for " + fixture.type());
                    // Removes the native entities so they cannot act during the next case.
                    probe.nativeEntities().forEach(Entity::m_146870_);
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(probe);
                }
                // Clears the owner's persistent executions after each case, so none carries over
                // into the next cast.
                TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                        level.m_7654_(), player.m_20148_());
            }
            helper.m_177412_();
        } finally {
            cleanupRuntimePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Covers the immediate non-projectile path and a delayed continuation, both cast through the
     * production handler.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void spellContextDirectManifestationExecutesAndChargesExactQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 30);
        try {
            CultivationData data = preparedPlayerData(player);
            CustomSpellDefinition definition = definition("Direct Renewal",
                    activePlan(TalismanGlyphCatalog.REGENERATION), 30);
            helper.m_246336_(data.learnCustomSpell(definition)
                            == CultivationData.CustomSpellLearnResult.LEARNED,
                    "Direct manifestation fixture must learn its spell");
            UnifiedSpellLoadout.setSlot(data, 0, definition.id());
            data.setSelectedSpellSlot(0);
            player.m_21219_();
            data.setCurrentQi(data.getMaxQi());
            long before = data.getCurrentQi();
            long cost = SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost());
            CastCustomSpellPacket.CastResult result =
                    CastCustomSpellPacket.handleCastRequest(player, definition.id());
            // Two checks: the handler must report CAST, and Qi must have dropped by exactly one
            // cost.
            helper.m_246336_(result == CastCustomSpellPacket.CastResult.CAST
                            && data.getCurrentQi() == before - cost,
                    "Production cast path must debit exactly ceil(plan Qi * 2.5)");
            // The effect must already be on the player and no live talisman projectile may be
            // within 16 blocks, so the effect came from a direct manifestation.
            helper.m_246336_(player.m_21023_(MobEffects.f_19605_)
                            && projectilesNear(level, player) == 0,
                    "SPELL context must execute the real non-projectile manifestation runtime");
            // The DELAY glyph defers execution. The assertion below reads the pending record's
            // source instead of an immediate effect.
            CustomSpellDefinition delayed = definition("Delayed Renewal",
                    TalismanPlan.current(TalismanUseMode.ACTIVE,
                            List.of(TalismanGlyphCatalog.REGENERATION, TalismanGlyphCatalog.DELAY)), 31);
            // Learned without checking the result. Slot 0 stays selected from above, so equipping
            // this spell makes it the one cast.
            data.learnCustomSpell(delayed);
            UnifiedSpellLoadout.setSlot(data, 0, delayed.id());
            // The owner's pending persistent execution must be tagged SPELL. A missing record
            // turns into null and fails the check.
            helper.m_246336_(CastCustomSpellPacket.handleCastRequest(player, delayed.id())
                            == CastCustomSpellPacket.CastResult.CAST
                            && TalismanPersistentExecutionSavedData.pendingSourceForOwnerForGameTest(
                            level.m_7654_(), player.m_20148_()).orElse(null)
                            == TalismanExecutionSource.SPELL,
                    "Delayed continuations must durably retain the SPELL invocation source");
            helper.m_177412_();
        } finally {
            cleanupRuntimePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void customSpellBookNbtRoundTripPreservesPlanAndEquipment(GameTestHelper helper) {
        // Pure data test: everything goes through serializeNBT and deserializeNBT, with no level
        // involved.
        CultivationData source = goldenCoreData();
        CustomSpellDefinition definition = definition("Persistent Renewal",
                activePlan(TalismanGlyphCatalog.REGENERATION), 40);
        source.learnCustomSpell(definition);
        // Slot 3 gets a custom spell and an ordinary spell side by side, because the two slot
        // arrays are parallel.
        source.trySetEquippedCustomSpellAt(3, definition.id());
        helper.m_246336_(source.trySetEquippedSpellAt(3, "qi_shield"),
                "Fixture must install one ordinary spell beside the parallel custom slot");
        source.setSelectedSpellSlot(3);
        CompoundTag encoded = source.serializeNBT();
        CultivationData restored = new CultivationData();
        // Loads a copy, so that the encoded tag stays untouched for the tampered variant built
        // later.
        restored.deserializeNBT(encoded.m_6426_());
        CustomSpellDefinition decoded = restored.findCustomSpell(definition.id()).orElse(null);
        helper.m_246336_(definition.equals(decoded) && restored.getCustomSpellCount() == 1
                        && restored.getEquippedCustomSpellAt(3).equals(definition.id())
                        && restored.getEquippedSpellAt(3).equals("qi_shield")
                        && restored.getSelectedSpellSlot() == 3
                        && decoded != null
                        && decoded.compile().canonicalHash().equals(definition.id()),
                "Capability NBT must preserve metadata, full plan, hash, and custom equipment");
        // Forgetting must empty the custom slot while the ordinary spell in the same slot and the
        // selected slot index both survive.
        helper.m_246336_(restored.forgetCustomSpell(definition.id())
                        && restored.getEquippedCustomSpellAt(3).isEmpty()
                        && restored.getEquippedSpellAt(3).equals("qi_shield")
                        && restored.getSelectedSpellSlot() == 3,
                "Forgetting a parallel custom slot must not clear ordinary selection state");
        // Built from the untouched encoded tag, so this load starts from a book that still holds
        // the spell.
        CompoundTag tampered = encoded.m_6426_();
        // Tag type 10 is a compound tag.
        ListTag rows = tampered.m_128469_("customSpellBook").m_128437_("Definitions", 10);
        // Overwrites the stored PlanHash of the first definition row with a 64-character run of
        // zeros.
        rows.m_128728_(0).m_128469_("Plan").m_128359_("PlanHash", "0".repeat(64));
        restored.deserializeNBT(tampered);
        // Reloading over the already restored data must leave no custom spells and an empty custom
        // slot. The ordinary slot and the selection must survive.
        helper.m_246336_(restored.getCustomSpellCount() == 0
                        && restored.getEquippedCustomSpellAt(3).isEmpty()
                        && restored.getEquippedSpellAt(3).equals("qi_shield")
                        && restored.getSelectedSpellSlot() == 3,
                "Tampered custom data must fail closed without clearing ordinary selection state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void twoPlayersReceiveIsolatedFullSyncSnapshots(GameTestHelper helper) {
        TalismanPlan sharedPlan = activePlan(TalismanGlyphCatalog.SWIFTNESS);
        CustomSpellDefinition alpha = definition("Alpha Flow", sharedPlan, 50);
        // Same canonical hash as alpha, but a different name, creator UUID and timestamp. The two
        // players' books hold different metadata for one id.
        CustomSpellDefinition beta = new CustomSpellDefinition(
                alpha.id(), "Beta Flow", sharedPlan,
                UUID.fromString("00000000-0000-0000-0000-000000c51051"), 50051L);
        CultivationData serverAlpha = goldenCoreData();
        CultivationData serverBeta = goldenCoreData();
        serverAlpha.learnCustomSpell(alpha);
        serverBeta.learnCustomSpell(beta);
        // Each client copy is decoded from its own packet bytes, so the two share no objects.
        CultivationData clientAlpha = decodeSync(helper, serverAlpha);
        CultivationData clientBeta = decodeSync(helper, serverBeta);
        helper.m_246336_(clientAlpha.findCustomSpell(alpha.id()).orElseThrow().name().equals("Alpha Flow")
                        && clientBeta.findCustomSpell(beta.id()).orElseThrow().name().equals("Beta Flow"),
                "Per-player full sync payloads must preserve distinct metadata for one hash");
        // Only player A forgets and is re-synced. Player B's decoded copy must keep its single
        // row.
        serverAlpha.forgetCustomSpell(alpha.id());
        clientAlpha.deserializeNBT(roundTripSync(helper, serverAlpha));
        helper.m_246336_(clientAlpha.getCustomSpellCount() == 0
                        && clientBeta.getCustomSpellCount() == 1
                        && clientBeta.findCustomSpell(beta.id()).isPresent(),
                "Updating player A's client cache must not mutate player B's cache");
        helper.m_177412_();
    }

    /**
     * Golden Core is the lowest realm with non-zero capacity in the table (4), and unlocking every
     * rune insight removes that gate from learning.
     */
    private static CultivationData goldenCoreData() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Single-glyph ACTIVE plan at the current plan version.
     */
    private static TalismanPlan activePlan(ResourceLocation glyph) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyph));
    }

    /**
     * Compiles the plan and uses its canonical hash as the id. orElseThrow fails the test if the
     * plan does not compile. Suffix 1 formats 0xc51001 into
     * "00000000-0000-0000-0000-000000c51001", with timestamp 10001, so equal suffixes give equal
     * creators.
     */
    private static CustomSpellDefinition definition(String name, TalismanPlan plan, int suffix) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        UUID creator = UUID.fromString(String.format("00000000-0000-0000-0000-%012x", 0xc51000L + suffix));
        return new CustomSpellDefinition(compiled.canonicalHash(), name, plan, creator, 10000L + suffix);
    }

    /**
     * Suffix 20 gives UUID ...000000c52014 (0xc52000 + 0x14) and the name "CustomSpell20". The
     * 0xc52000 base keeps player UUIDs apart from the creator UUIDs.
     */
    private static RuntimeFakePlayer runtimePlayer(GameTestHelper helper, ServerLevel level, int suffix) {
        UUID id = UUID.fromString(String.format("00000000-0000-0000-0000-%012x", 0xc52000L + suffix));
        RuntimeFakePlayer player = new RuntimeFakePlayer(level, new GameProfile(id, "CustomSpell" + suffix));
        // Converts the relative spot (8, 3, 8) to world coordinates. The + 0.5 on x and z centers
        // the player in the block.
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        // Marked before it joins the level, so the isolation hooks can recognize it from the
        // moment it exists.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        level.m_8834_(player);
        // Looks the player up by entity id and requires the very same object back.
        helper.m_246336_(level.m_6815_(player.m_19879_()) == player,
                "Runtime custom-spell player must enter the authoritative entity index");
        return player;
    }

    private static CultivationData preparedPlayerData(ServerPlayer player) {
        // The capability must be attached. orElseThrow fails fast otherwise.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(goldenCoreData());
        data.setSoulState(false);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Both lookups, by glyph and by manifestation type, must return the same link, or both none.
     * When a link exists its source spell is learned. Afterwards firstMissing must report nothing
     * absent for the glyph, including when neither lookup found a link.
     */
    private static void grantRequiredSourceSpell(GameTestHelper helper, CultivationData data,
                                                 ResourceLocation glyph, TalismanManifestationType type) {
        Optional<TalismanManifestationSpellLinks.Link> byGlyph =
                TalismanManifestationSpellLinks.find(glyph);
        Optional<TalismanManifestationSpellLinks.Link> byType =
                TalismanManifestationSpellLinks.find(type);
        helper.m_246336_(byGlyph.equals(byType),
                "T5 fixture glyph and manifestation must share one source-spell authority");
        byGlyph.ifPresent(link -> data.learnSpell(link.sourceSpell()));
        helper.m_246336_(TalismanManifestationSpellLinks.firstMissing(data, List.of(glyph)).isEmpty(),
                "T5 fixture must satisfy every source-spell prerequisite for " + type);
    }

    /**
     * Counts talisman projectiles in a box that extends 16 blocks in every direction from the
     * player's position, filtered by the entity predicate passed.
     */
    private static int projectilesNear(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(TalismanProjectileEntity.class,
                new AABB(player.m_20182_(), player.m_20182_()).m_82400_(16.0),
                Entity::m_6084_).size();
    }

    /**
     * Encodes and decodes on one buffer. The hash must come back equal with no bytes left over, so
     * the decoder reads exactly what the encoder wrote.
     */
    private static void assertCastPacketRoundTrip(GameTestHelper helper, String hash) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CastCustomSpellPacket.encode(new CastCustomSpellPacket(hash), buffer);
            CastCustomSpellPacket decoded = CastCustomSpellPacket.decode(buffer);
            helper.m_246336_(decoded.canonicalHash().equals(hash) && buffer.readableBytes() == 0,
                    "Custom-spell cast packet must consume one bounded canonical hash exactly");
        } finally {
            buffer.release();
        }
    }

    /**
     * The three shared-carrier flight cases. The sound checks rely on counts, not on this order.
     */
    private static List<ProjectileCase> projectileCases() {
        return List.of(
                new ProjectileCase(TalismanGlyphCatalog.FIREBALL, TalismanManifestationType.FIREBALL),
                new ProjectileCase(TalismanGlyphCatalog.LIGHTNING_ARC, TalismanManifestationType.LIGHTNING_ARC),
                new ProjectileCase(TalismanGlyphCatalog.ICE_SWORD, TalismanManifestationType.ICE_SWORD));
    }

    /**
     * Eight advanced manifestations, each paired with the one entity class its cast must spawn
     * instead of a shared carrier.
     */
    private static List<NativeProjectileCase> nativeProjectileCases() {
        return List.of(
                new NativeProjectileCase(TalismanGlyphCatalog.STONE_ORB,
                        TalismanManifestationType.STONE_ORB, StoneBulletEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.HEAVEN_DRILL,
                        TalismanManifestationType.HEAVEN_DRILL, HeavenPiercingConeEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN,
                        TalismanManifestationType.CRIMSON_LOTUS_DOMAIN, BuddhaFireLotusEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.THUNDER_ORB,
                        TalismanManifestationType.THUNDER_ORB, PalmThunderOrbEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.STARFALL,
                        TalismanManifestationType.STARFALL, MeteorEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.SWORDMARK,
                        TalismanManifestationType.SWORDMARK, SwordAuraEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.SURGING_TIDE,
                        TalismanManifestationType.SURGING_TIDE, SurgingWaveProjectileEntity.class),
                new NativeProjectileCase(TalismanGlyphCatalog.BLOOD_SPIKE,
                        TalismanManifestationType.BLOOD_SPIKE, BloodSpikeEntity.class));
    }

    /**
     * The entity factory can return null, so that case becomes an immediate exception instead of a
     * later null dereference.
     */
    private static TalismanProjectileEntity newProjectile(ServerLevel level) {
        TalismanProjectileEntity projectile =
                ModEntities.TALISMAN_PROJECTILE.get().m_20615_(level);
        if (projectile == null) {
            throw new IllegalStateException("talisman projectile factory");
        }
        return projectile;
    }

    /**
     * Spawns a zombie 6 blocks along +z from the player, with yaw 180 so it faces back toward the
     * player. The maximum health is raised to 1024 + suffix and the current health filled to it,
     * so one hit cannot kill it.
     */
    private static Zombie durableTarget(GameTestHelper helper, ServerPlayer player, int suffix) {
        ServerLevel level = helper.m_177100_();
        Zombie target = EntityType.f_20501_.m_20615_(level);
        if (target == null) {
            throw new IllegalStateException("zombie factory");
        }
        Vec3 position = player.m_20182_().m_82520_(0.0, 0.0, 6.0);
        target.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180f, 0f);
        target.m_21557_(true);
        AttributeInstance maximumHealth = target.m_21051_(Attributes.f_22276_);
        // The attribute lookup can return null, in which case the default ceiling stays.
        if (maximumHealth != null) {
            maximumHealth.m_22100_(1024.0 + suffix);
        }
        target.m_21153_(target.m_21233_());
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(target),
                "T5 contact target must enter the authoritative entity index");
        return target;
    }

    /**
     * Each native entity type exposes its owner differently: an owner entity, a stored UUID, or a
     * level lookup. A missing owner entity yields false, and so does a class not listed here.
     */
    private static boolean ownedByNative(Entity entity, UUID owner, ServerLevel level) {
        if (entity instanceof StoneBulletEntity stoneBullet) {
            return stoneBullet.m_19749_() != null
                    && owner.equals(stoneBullet.m_19749_().m_20148_());
        }
        if (entity instanceof HeavenPiercingConeEntity cone) {
            return owner.equals(cone.getOwnerUuid());
        }
        if (entity instanceof BuddhaFireLotusEntity lotus) {
            return lotus.getOwnerEntity(level) != null
                    && owner.equals(lotus.getOwnerEntity(level).m_20148_());
        }
        if (entity instanceof PalmThunderOrbEntity orb) {
            return orb.getOwnerEntity(level) != null
                    && owner.equals(orb.getOwnerEntity(level).m_20148_());
        }
        if (entity instanceof MeteorEntity meteor) {
            return meteor.getOwnerEntity(level) != null
                    && owner.equals(meteor.getOwnerEntity(level).m_20148_());
        }
        if (entity instanceof SwordAuraEntity aura) {
            return aura.getOwnerEntity(level) != null
                    && owner.equals(aura.getOwnerEntity(level).m_20148_());
        }
        if (entity instanceof SurgingWaveProjectileEntity wave) {
            return wave.getOwnerEntity(level) != null
                    && owner.equals(wave.getOwnerEntity(level).m_20148_());
        }
        return entity instanceof BloodSpikeEntity spike && owner.equals(spike.ownerUuid());
    }

    /**
     * A fresh CultivationData filled only from the bytes of a sync packet, standing for one
     * client's cache.
     */
    private static CultivationData decodeSync(GameTestHelper helper, CultivationData source) {
        CultivationData decoded = new CultivationData();
        decoded.deserializeNBT(roundTripSync(helper, source));
        return decoded;
    }

    /**
     * Encodes a full sync packet, decodes it from the same buffer, and requires every byte to be
     * consumed. It returns a copy of the decoded tag so that callers can load or keep it
     * independently.
     */
    private static CompoundTag roundTripSync(GameTestHelper helper, CultivationData source) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SyncCultivationDataPacket.encode(new SyncCultivationDataPacket(source), buffer);
            SyncCultivationDataPacket decoded = SyncCultivationDataPacket.decode(buffer);
            helper.m_246336_(buffer.readableBytes() == 0,
                    "Full cultivation sync packet must be consumed exactly once");
            return decoded.getData().m_6426_();
        } finally {
            buffer.release();
        }
    }

    /**
     * Clears the owner's persistent executions and resets the capability to a fresh
     * CultivationData. Only then is the player handed to the isolation hook, which removes it or
     * quarantines it.
     */
    private static void cleanupRuntimePlayer(ServerLevel level, RuntimeFakePlayer player) {
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                level.m_7654_(), player.m_20148_());
        player.m_21219_();
        CultivationCapability.get(player).ifPresent(data -> data.copyFrom(new CultivationData()));
        GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
    }

    private record ProjectileCase(ResourceLocation glyph, TalismanManifestationType type) {
    }

    private record NativeProjectileCase(
            ResourceLocation glyph, TalismanManifestationType type,
            Class<? extends Entity> entityClass) {
    }

    /**
     * Shared across a test's casts. It keeps every owned talisman projectile that joins the level,
     * in join order, so that list indexes line up with earlier size() snapshots.
     */
    private static final class CarrierJoinProbe {

        private final ServerLevel level;
        private final UUID owner;
        private final List<TalismanProjectileEntity> observed = new ArrayList<>();

        private CarrierJoinProbe(ServerLevel level, UUID owner) {
            this.level = level;
            this.owner = owner;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Skips other levels, non-carrier entities, carriers without a living owner, and
            // carriers owned by anyone else.
            if (event.getLevel() != level
                    || !(event.getEntity() instanceof TalismanProjectileEntity carrier)
                    || carrier.ownerLiving() == null
                    || !owner.equals(carrier.ownerLiving().m_20148_())) {
                return;
            }
            observed.add(carrier);
        }

        private int size() {
            return observed.size();
        }

        /**
         * Requires exactly one join since the snapshot, then returns the entry at that snapshot
         * index. A failed check throws before the list is read.
         */
        private TalismanProjectileEntity singleSince(GameTestHelper helper,
                                                     int before, String label) {
            helper.m_246336_(observed.size() == before + 1,
                    label + " must admit exactly one shared projectile carrier");
            return observed.get(before);
        }
    }

    /**
     * Single-case probe. It records both owned shared carriers and owned entities of the expected
     * native class, so a test can require none of the first and exactly one of the second.
     */
    private static final class NativeJoinProbe {

        private final ServerLevel level;
        private final UUID owner;
        private final Class<? extends Entity> entityClass;
        private final List<Entity> nativeEntities = new ArrayList<>();
        private final List<TalismanProjectileEntity> genericCarriers = new ArrayList<>();

        private NativeJoinProbe(ServerLevel level, UUID owner,
                                Class<? extends Entity> entityClass) {
            this.level = level;
            this.owner = owner;
            this.entityClass = entityClass;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getLevel() != level) {
                return;
            }
            Entity entity = event.getEntity();
            // A shared carrier is recorded whatever its manifestation, so any fallback to the
            // shared path shows up in genericCarriers.
            if (entity instanceof TalismanProjectileEntity carrier
                    && carrier.ownerLiving() != null
                    && owner.equals(carrier.ownerLiving().m_20148_())) {
                genericCarriers.add(carrier);
            }
            if (entityClass.isInstance(entity)
                    && CustomSpellFoundationGameTests.ownedByNative(entity, owner, level)) {
                nativeEntities.add(entity);
            }
        }

        /**
         * Returns a copy, so callers can iterate or remove entities while new joins keep adding to
         * the probe's own list.
         */
        private List<Entity> nativeEntities() {
            return List.copyOf(nativeEntities);
        }

        private List<TalismanProjectileEntity> genericCarriers() {
            return List.copyOf(genericCarriers);
        }
    }

    /**
     * Counts positioned sound events in this level for three groups: two spell-cast sounds and two
     * throw sounds. The counters only ever increase, so callers compare them against snapshots or
     * running totals.
     */
    private static final class SpellCarrierSoundProbe {

        private final ServerLevel level;
        private int spellCoreCount;
        private int spellChimeCount;
        private int throwCount;

        private SpellCarrierSoundProbe(ServerLevel level) {
            this.level = level;
        }

        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            // Events from other levels, or with no sound holder, are ignored.
            if (event.getLevel() != level || event.getSound() == null) {
                return;
            }
            SoundEvent sound = event.getSound().m_203334_();
            if (sound == SoundEvents.f_11887_) {
                spellCoreCount++;
            }
            if (sound == SoundEvents.f_144243_) {
                spellChimeCount++;
            }
            // Either of the two throw sounds adds to the same counter.
            if (sound == SoundEvents.f_12473_
                    || sound == SoundEvents.f_12520_) {
                throwCount++;
            }
        }

        private int spellCoreCount() {
            return spellCoreCount;
        }

        private int spellChimeCount() {
            return spellChimeCount;
        }

        private int throwCount() {
            return throwCount;
        }
    }

    /**
     * Adds nothing beyond FakePlayer. The private constructor leaves runtimePlayer as the only
     * place that builds one in this class.
     */
    private static final class RuntimeFakePlayer extends FakePlayer {

        private RuntimeFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }
    }
}
