/*
 * Keeps GameTest fixtures from acting outside the test cell they were spawned in, and tears down
 * fixture entities and per-ability handler state between runs. markFixture and
 * inheritGameTestFixtureOwnership write a cell tag built from the test origin onto entities. The
 * two allows predicates read those tags back to accept or reject entity and block targets. The
 * purge helpers work on a snapshot of the level's entities: they end each ability's own entities,
 * then clear, quarantine or end the entities carrying that ability's fixture tag.
 * CURRENT_RUN_FIXTURES is the shared record of entities stamped in this run; both stamping methods
 * add to it, and purgeFixtureEntity starts by calling forgetFixture.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodFlameRaimentHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Test-only hooks that keep GameTest fixtures inside their own cell. Ownership is a tag of the
 * form "teldavo_gametest:cell:x:y:z" built from the test origin. The purge helpers undo
 * per-ability state between runs.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {
    /** Tracked by object identity so this bookkeeping remains safe with entities implementing non-identity equality. */
    private static final Set<Entity> CURRENT_RUN_FIXTURES = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Handles fake players carrying the shuangya_xuelang fixture tag, then hands the same tag to
     * purgeTaggedFixtures. The player loop runs over a copy, so removing a player inside the loop
     * does not disturb the list being walked.
     */
    private static void purgeShuangyaXuelangFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            // Only FakePlayer instances with the tag are handled here; a real ServerPlayer with
            // the same tag is skipped by this loop.
            if (player instanceof FakePlayer fake
                    && player.m_19880_().contains("teldavo_gametest:shuangya_xuelang_fixture")) {
                // Runtime and shield state are cleared while the player is still in the level,
                // before it is removed or moved aside.
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fake);
            }
        }
        purgeTaggedFixtures(level, "teldavo_gametest:shuangya_xuelang_fixture");
    }

    /**
     * Stamps an entity as owned by the helper's cell and records it in CURRENT_RUN_FIXTURES. A
     * null helper or a null entity makes the call a no-op.
     */
    public static void markFixture(GameTestHelper helper, Entity entity, String fixtureTag) {
        if (helper == null || entity == null) {
            return;
        }
        // Any earlier cell tag is stripped first, so an entity stamped by two tests ends up owned
        // only by the last one. The loop walks a copy, so dropping a tag inside the loop does not
        // disturb the iteration.
        for (String tag : List.copyOf(entity.m_19880_())) {
            if (tag.startsWith("teldavo_gametest:cell:")) {
                entity.m_20137_(tag);
            }
        }
        // Only fixture tags in the teldavo_gametest namespace are added; null or foreign tags
        // are ignored, but the cell tag is still applied.
        if (fixtureTag != null && fixtureTag.startsWith("teldavo_gametest:")) {
            entity.m_20049_(fixtureTag);
        }
        // The cell tag is added after the cleanup loop, so that loop never strips it. For a test
        // whose origin resolves to 10, -60, 20, the tag is teldavo_gametest:cell:10:-60:20.
        entity.m_20049_(fixtureOwnerTag(helper));
        // The set compares by identity, so stamping the same entity twice stores it once.
        CURRENT_RUN_FIXTURES.add(entity);
    }

    /**
     * Restricts server-side target queries issued by a stamped GameTest fixture to the same cell.
     * Non-GameTest servers and unstamped entities retain normal Minecraft/Forge behaviour.
     */
    public static boolean allowsGameTestFixtureInteraction(Entity source, Entity candidate) {
        // Outside a GameTest server, or with no source, every candidate is allowed. A null
        // candidate against a real source is rejected.
        if (!ForgeGameTestHooks.isGametestServer() || source == null) {
            return true;
        }
        if (candidate == null) {
            return false;
        }
        // sourceOwned records whether the source carries any cell tag at all; an untagged source
        // keeps unrestricted targeting.
        boolean sourceOwned = false;
        for (String tag : source.m_19880_()) {
            if (!tag.startsWith("teldavo_gametest:cell:")) {
                continue;
            }
            sourceOwned = true;
            // A candidate passes if it shares any one of the source's cell tags, so a source
            // tagged for two cells can reach candidates in either.
            if (candidate.m_19880_().contains(tag)) {
                return true;
            }
        }
        // Reached only when no tag matched. It returns true for an unowned source and false for an
        // owned one, so untagged bystanders are out of reach for stamped fixtures.
        return !sourceOwned;
    }

    /**
     * Transfers the parent's cell ownership to a child entity.
     */
    public static void inheritGameTestFixtureOwnership(Entity source, Entity child) {
        // Does nothing outside a GameTest server or when either entity is null, so trackChild is
        // also skipped in those cases.
        if (!ForgeGameTestHooks.isGametestServer() || source == null || child == null) {
            return;
        }
        // The child's own cell tags are removed first, over a copy, so it ends up with exactly the
        // parent's cells rather than a mix of both.
        for (String tag : List.copyOf(child.m_19880_())) {
            if (tag.startsWith("teldavo_gametest:cell:")) {
                child.m_20137_(tag);
            }
        }
        // Every cell tag of the source is copied. The child joins CURRENT_RUN_FIXTURES only if at
        // least one tag was copied, and the identity set keeps a single entry even when several
        // are copied.
        for (String tag : source.m_19880_()) {
            if (tag.startsWith("teldavo_gametest:cell:")) {
                child.m_20049_(tag);
                CURRENT_RUN_FIXTURES.add(child);
            }
        }
        // Runs even when the source had no cell tag, so TalismanFixtureLifecycle sees every
        // non-null parent and child pair on a GameTest server.
        TalismanFixtureLifecycle.trackChild(source, child);
    }

    /** Restricts block interactions of a stamped fixture to the area around its own cell. */
    public static boolean allowsGameTestFixtureBlockInteraction(Entity source, BlockPos candidate) {
        // Uses the same gate as the entity check: non-GameTest servers and null sources allow
        // everything, and null positions are refused.
        if (!ForgeGameTestHooks.isGametestServer() || source == null) {
            return true;
        }
        if (candidate == null) {
            return false;
        }
        boolean sourceOwned = false;
        for (String tag : source.m_19880_()) {
            if (!tag.startsWith("teldavo_gametest:cell:")) {
                continue;
            }
            sourceOwned = true;
            // The suffix after the prefix must split into exactly three parts. The -1 limit keeps
            // trailing empty parts, so a suffix like 1:2:3: gives four parts and is skipped rather
            // than parsed.
            String[] parts = tag.substring("teldavo_gametest:cell:".length()).split(":", -1);
            if (parts.length != 3) {
                continue;
            }
            try {
                int originX = Integer.parseInt(parts[0]);
                int originZ = Integer.parseInt(parts[2]);
                // Only the first and third fields are parsed; the middle one is never read, so
                // height is not constrained. Example: suffix 100:-60:200 accepts positions whose
                // m_123341_ is 98 to 133 and whose m_123343_ is 197 to 233, both inclusive. The
                // first owned tag that parses decides the result.
                return candidate.m_123341_() >= originX - 2 && candidate.m_123341_() < originX + 34
                        && candidate.m_123343_() >= originZ - 3 && candidate.m_123343_() < originZ + 34;
            } catch (NumberFormatException ignored) {
                // Malformed owner tag; try the next one.
            }
        }
        // Reached when no owned tag parsed. An unowned source is allowed, while a source whose
        // every cell tag was malformed is refused at every position.
        return !sourceOwned;
    }

    /**
     * Builds the cell tag from the position m_177449_ returns for BlockPos.f_121853_, joining its
     * three coordinates with colons in the order allowsGameTestFixtureBlockInteraction parses
     * them.
     */
    private static String fixtureOwnerTag(GameTestHelper helper) {
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        return "teldavo_gametest:cell:" + origin.m_123341_() + ":" + origin.m_123342_() + ":" + origin.m_123343_();
    }

    /**
     * Tears down one fixture entity, choosing the route by type. Sacred trees go through the
     * handler's retire path and seeds only get m_146870_, so clearPersonalShieldIfLiving is not
     * called for either. Real players that are not fake or runtime players are left in place, with
     * only their runtime state cleared.
     */
    static void purgeFixtureEntity(ServerLevel level, Entity entity) {
        forgetFixture(entity);
        TimeStasisHandler.clearEntityRuntime(entity);
        if (entity instanceof KunlunSacredTreeEntity tree) {
            KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
        } else if (entity instanceof KunlunSacredTreeSeedEntity seed) {
            seed.m_146870_();
        } else {
            clearPersonalShieldIfLiving(entity);
            // RuntimePlayer is tested before FakePlayer, so an entity matching both is cleaned by
            // TalismanExpandedRuntimeGameTestSupport and never quarantined here.
            if (entity instanceof TalismanExpandedRuntimeGameTestSupport.RuntimePlayer) {
                TalismanExpandedRuntimeGameTestSupport.cleanup(level, entity);
            } else if (entity instanceof FakePlayer fake) {
                // A fake player still carrying a fixture tag may be removed outright; one without
                // such a tag is only moved aside.
                if (hasFixtureTag(entity)) {
                    removeRegisteredOrQuarantineFakePlayer(level, fake);
                } else {
                    quarantineFakePlayer(level, fake);
                }
            } else if (!(entity instanceof Player)) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    static void quarantineFakePlayer(ServerLevel level, Player player) {
        // Moves any player, not only fake ones, to 0.5, 64 above m_151558_, 0.5, with both float
        // arguments zero; the entity stays in the level.
        player.m_7678_(0.5D, level.m_151558_() + 64.0D, 0.5D, 0.0F, 0.0F);
    }

    /**
     * Removes the fake player if the level still lists it; otherwise moves it out of the way instead.
     */
    static void removeRegisteredOrQuarantineFakePlayer(ServerLevel level, FakePlayer fake) {
        if (level.m_6907_().contains(fake)) {
            level.m_143261_(fake, Entity.RemovalReason.DISCARDED);
        } else {
            quarantineFakePlayer(level, fake);
        }
    }

    /**
     * Clears flame-dash handler state, optionally the dome registry, then walks a snapshot of the
     * level's entities. Every FlameDashEntity in the level is expired with reason MANUAL whether
     * or not it is tagged, so dashes from other tests end too. Tagged fixtures have runtime and
     * shield state cleared; fake players are moved aside rather than removed.
     */
    private static void purgeFlameDashFixtures(ServerLevel level, boolean clearDomeRegistry) {
        FlameDashHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        // The loop works on a copy, so entities ended inside the loop do not alter the sequence
        // being walked.
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof FlameDashEntity dash) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            } else if (entity.m_19880_().contains("teldavo_gametest:flame_dash_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    // FakePlayer has already been handled above, so this guard only spares real
                    // players.
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Follows the same sweep as the flame-dash purge but with no handler reset and no runtime
     * clear. Every VerdantBindEntity gets m_146870_, and tagged fixtures only have their shield
     * cleared before being moved aside or ended.
     */
    private static void purgeVerdantBindFixtures(ServerLevel level, boolean clearDomeRegistry) {
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof VerdantBindEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:verdant_bind_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the verdant-bind purge for WaterPrisonEntity and the water_prison fixture tag, again
     * without clearing runtime state.
     */
    private static void purgeWaterPrisonFixtures(ServerLevel level, boolean clearDomeRegistry) {
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof WaterPrisonEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:water_prison_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Resets GlacialWallHandler first, then ends every wall segment in the level. Tagged fixtures
     * get only the shield clear, not a runtime clear.
     */
    private static void purgeGlacialWallFixtures(ServerLevel level, boolean clearDomeRegistry) {
        GlacialWallHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof GlacialWallSegmentEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:glacial_wall_fixture")) {
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }


    /**
     * Takes no dome flag and never touches the dome registry. It resets the handler, ends every
     * field entity, and clears both runtime and shield state on tagged fixtures.
     */
    private static void purgeMagneticReversalFixtures(ServerLevel level) {
        MagneticReversalHandler.clearForGameTest(level);
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof MagneticReversalFieldEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:magnetic_reversal_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Resets the reflection handler and, on request, the dome registry. It then ends every
     * reflection field and clears runtime and shield state on tagged fixtures.
     */
    private static void purgeSpellReflectionFixtures(ServerLevel level, boolean clearDomeRegistry) {
        SpellReflectionHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof SpellReflectionFieldEntity) {
                entity.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:spell_reflection_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Has the same shape as the spell-reflection purge, for thunder-blink handler state and strike
     * entities.
     */
    private static void purgeThunderBlinkFixtures(ServerLevel level, boolean clearDomeRegistry) {
        ThunderBlinkHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof ThunderBlinkStrikeEntity thunder) {
                // Strikes are ended through their own expire() method rather than m_146870_.
                thunder.expire();
            } else if (entity.m_19880_().contains("teldavo_gametest:thunder_blink_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                clearPersonalShieldIfLiving(entity);
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Ends every raiment in the level. Tagged owners are reset through the raiment handler and
     * have their shield cleared through PersonalSpiritShieldHandler directly, not through
     * clearPersonalShieldIfLiving.
     */
    private static void purgeBloodFlameRaimentFixtures(ServerLevel level) {
        BloodFlameRaimentHandler.clearForGameTest(level);
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof BloodFlameRaimentEntity raiment) {
                // finish runs only for a raiment in its active phase, with reason TEST_CLEANUP.
                // m_146870_ follows in every case, so inactive raiments are ended without it.
                if (raiment.isActivePhase()) {
                    BloodFlameRaimentHandler.finish(raiment, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
                }
                raiment.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:blood_flame_raiment_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                // Both resets need a LivingEntity; a tagged non-living entity still gets the
                // runtime clear and the removal below.
                if (entity instanceof LivingEntity living) {
                    BloodFlameRaimentHandler.resetOwnerForGameTest(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Calls the level-wide clear methods of the dash, shield and dome handlers with no flag, so
     * the dome registry is always cleared here.
     */
    private static void purgeBlood02Fixtures(ServerLevel level) {
        BloodShadowDashHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            // An entity is processed if it is one of the three blood entity types or carries the
            // blood02 tag. Both kinds get identical treatment, so spikes, dashes and blades also
            // have runtime and shield state cleared before m_146870_.
            boolean blood02Entity = entity instanceof BloodSpikeEntity
                    || entity instanceof BloodShadowDashEntity
                    || entity instanceof BloodDemonBladeArtEntity;
            boolean fixture = entity.m_19880_().contains("teldavo_gametest:blood02_fixture");
            if (!blood02Entity && !fixture) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            clearPersonalShieldIfLiving(entity);
            if (entity instanceof FakePlayer fake) {
                quarantineFakePlayer(level, fake);
            } else {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                if (!(entity instanceof Player)) {
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Has the same shape as the raiment purge, with one extra step for each clone.
     */
    private static void purgeMirrorWaterCloneFixtures(ServerLevel level, boolean clearDomeRegistry) {
        MirrorWaterCloneHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> entities = new ArrayList<>();
        level.m_8583_().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof MirrorWaterCloneEntity clone) {
                if (clone.isActivePhase()) {
                    MirrorWaterCloneHandler.finish(clone, MirrorWaterCloneEntity.ReleaseReason.TEST_CLEANUP);
                }
                // The forced-chunk release runs for every clone, active or not, before m_146870_,
                // so it happens even when finish is skipped.
                MirrorWaterCloneHandler.releaseForcedChunk(clone);
                clone.m_146870_();
            } else if (entity.m_19880_().contains("teldavo_gametest:mirror_water_clone_fixture")) {
                TimeStasisHandler.clearEntityRuntime(entity);
                // Owner reset and shield clear apply only to living fixtures and go through the
                // clone handler and PersonalSpiritShieldHandler directly.
                if (entity instanceof LivingEntity living) {
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                    PersonalSpiritShieldHandler.clearShieldForTest(living);
                }
                if (entity instanceof FakePlayer fake) {
                    quarantineFakePlayer(level, fake);
                } else {
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        SectSavedData.get(level).removeNpcMember(npc);
                    }
                    if (!(entity instanceof Player)) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

}
