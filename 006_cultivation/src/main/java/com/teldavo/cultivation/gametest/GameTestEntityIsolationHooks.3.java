/*
 * Resets shared game-test state around named test batches for each feature, so fixture entities
 * and handler state from one batch do not carry into the next. The framework calls each
 * @BeforeBatch method before the tests of the batch named in its m_177037_ attribute, and each
 * @AfterBatch method after them, passing the ServerLevel the batch runs in. Every hook calls at
 * least one per-feature purge routine. Where that routine takes a boolean, it is true only for
 * dome batches. A few spell reflection batches also clear magnetic reversal and personal spirit
 * shield handler state. The one purge routine defined here copies the level's entities, skips any
 * without the dun guang fixture tag, and sends tagged fake players down a separate removal path.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Registers the class with Forge's game-test discovery under the mod's namespace, which is how the
 * batch hooks below get found. All hooks are static, so the framework needs no instance to call
 * them.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {

    // Water prison batches: purge the shared fixtures around each batch; the dome batch also
    // clears the dome registry.
    @AfterBatch(m_177036_ = "waterPrisonCoreBatch")
    public static void afterWaterPrisonCoreBatch(ServerLevel level) {
        // The water prison core batch has only this after hook in this class. Its purge runs once
        // the core tests finish and passes false, as every non-dome water prison hook does.
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "waterPrisonMovementBatch")
    public static void beforeWaterPrisonMovementBatch(ServerLevel level) {
        // Purging on both sides clears leftovers from whatever ran before this batch, and the
        // after hook keeps its own fixtures from reaching the next batch. The before call also
        // covers batches that declare no after hook.
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "waterPrisonMovementBatch")
    public static void afterWaterPrisonMovementBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "waterPrisonProjectileBatch")
    public static void beforeWaterPrisonProjectileBatch(ServerLevel level) {
        // Same purge and flag as the movement batch, so projectile tests start from the same
        // cleared level.
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "waterPrisonProjectileBatch")
    public static void afterWaterPrisonProjectileBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "waterPrisonRulingBatch")
    public static void beforeWaterPrisonRulingBatch(ServerLevel level) {
        // The ruling batch shares the plain water prison cleanup; nothing ruling-specific is
        // cleared here.
        purgeWaterPrisonFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "waterPrisonRulingBatch")
    public static void afterWaterPrisonRulingBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "waterPrisonDomeBatch")
    public static void beforeWaterPrisonDomeBatch(ServerLevel level) {
        // The dome batch is the only water prison batch that passes true, and it does so in both
        // its before and after hooks.
        purgeWaterPrisonFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "waterPrisonDomeBatch")
    public static void afterWaterPrisonDomeBatch(ServerLevel level) {
        purgeWaterPrisonFixtures(level, true);
    }

    // Glacial wall batches: purge the shared fixtures before and after each batch; the dome batch
    // also clears the dome registry.
    @BeforeBatch(m_177037_ = "glacialWallCoreBatch")
    public static void beforeGlacialWallCoreBatch(ServerLevel level) {
        // Unlike the water prison core batch, the glacial wall core batch is bracketed by a purge
        // on both sides.
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "glacialWallCoreBatch")
    public static void afterGlacialWallCoreBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "glacialWallMovementBatch")
    public static void beforeGlacialWallMovementBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "glacialWallMovementBatch")
    public static void afterGlacialWallMovementBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "glacialWallProjectileBatch")
    public static void beforeGlacialWallProjectileBatch(ServerLevel level) {
        // The glacial wall projectile batch passes false, like its core, movement and ruling
        // siblings.
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "glacialWallProjectileBatch")
    public static void afterGlacialWallProjectileBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "glacialWallRulingBatch")
    public static void beforeGlacialWallRulingBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "glacialWallRulingBatch")
    public static void afterGlacialWallRulingBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "glacialWallDomeBatch")
    public static void beforeGlacialWallDomeBatch(ServerLevel level) {
        // True only for the glacial wall dome batch. The four non-dome glacial wall batches all
        // pass false.
        purgeGlacialWallFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "glacialWallDomeBatch")
    public static void afterGlacialWallDomeBatch(ServerLevel level) {
        purgeGlacialWallFixtures(level, true);
    }

    // Magnetic reversal batches: purge the shared fixtures before and after each batch.
    @BeforeBatch(m_177037_ = "magneticReversalCoreBatch")
    public static void beforeMagneticReversalCoreBatch(ServerLevel level) {
        // The magnetic reversal purge takes only the level. All four magnetic reversal batches,
        // core through NPC, therefore get identical cleanup before and after.
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = "magneticReversalCoreBatch")
    public static void afterMagneticReversalCoreBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = "magneticReversalProjectileBatch")
    public static void beforeMagneticReversalProjectileBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = "magneticReversalProjectileBatch")
    public static void afterMagneticReversalProjectileBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = "magneticReversalRulingBatch")
    public static void beforeMagneticReversalRulingBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = "magneticReversalRulingBatch")
    public static void afterMagneticReversalRulingBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    @BeforeBatch(m_177037_ = "magneticReversalNpcBatch")
    public static void beforeMagneticReversalNpcBatch(ServerLevel level) {
        // The NPC batch uses the same routine as the other magnetic reversal batches, with no
        // extra handler calls.
        purgeMagneticReversalFixtures(level);
    }

    @AfterBatch(m_177036_ = "magneticReversalNpcBatch")
    public static void afterMagneticReversalNpcBatch(ServerLevel level) {
        purgeMagneticReversalFixtures(level);
    }

    // Spell reflection batches: purge the shared fixtures before and after each batch. The ruling
    // batch also clears the magnetic reversal and personal spirit shield state, the magnetic batch
    // the magnetic reversal state, and the dome batch the dome registry.
    @BeforeBatch(m_177037_ = "spellReflectionCoreBatch")
    public static void beforeSpellReflectionCoreBatch(ServerLevel level) {
        // Spell reflection core tests get only the shared purge with false. Extra handler clears
        // appear only in the ruling and magnetic batches.
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionCoreBatch")
    public static void afterSpellReflectionCoreBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "spellReflectionLockBatch")
    public static void beforeSpellReflectionLockBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionLockBatch")
    public static void afterSpellReflectionLockBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "spellReflectionDeathBatch")
    public static void beforeSpellReflectionDeathBatch(ServerLevel level) {
        // The death batch takes the plain purge, same as the core and lock batches.
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionDeathBatch")
    public static void afterSpellReflectionDeathBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "spellReflectionStasisBatch")
    public static void beforeSpellReflectionStasisBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionStasisBatch")
    public static void afterSpellReflectionStasisBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "spellReflectionProjectileBatch")
    public static void beforeSpellReflectionProjectileBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionProjectileBatch")
    public static void afterSpellReflectionProjectileBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "spellReflectionRulingBatch")
    public static void beforeSpellReflectionRulingBatch(ServerLevel level) {
        // The shared purge runs first, and the handler clears follow only after it has returned.
        purgeSpellReflectionFixtures(level, false);
        // Magnetic reversal state is cleared here in addition to the fixture purge. This call is
        // repeated in the after hook and in both magnetic batch hooks.
        MagneticReversalHandler.clearForGameTest(level);
        // The personal spirit shield clear appears only in the two ruling batch hooks. No other
        // batch in this class resets that handler.
        PersonalSpiritShieldHandler.clearForGameTest(level);
    }

    @AfterBatch(m_177036_ = "spellReflectionRulingBatch")
    public static void afterSpellReflectionRulingBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        // Mirrors the before hook step for step, so the ruling batch ends with the same three
        // clears it started with.
        MagneticReversalHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
    }

    @BeforeBatch(m_177037_ = "spellReflectionMagneticBatch")
    public static void beforeSpellReflectionMagneticBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        // The magnetic batch clears magnetic reversal state but leaves personal spirit shield
        // state alone.
        MagneticReversalHandler.clearForGameTest(level);
    }

    @AfterBatch(m_177036_ = "spellReflectionMagneticBatch")
    public static void afterSpellReflectionMagneticBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
        MagneticReversalHandler.clearForGameTest(level);
    }

    @BeforeBatch(m_177037_ = "spellReflectionDomeBatch")
    public static void beforeSpellReflectionDomeBatch(ServerLevel level) {
        // The only spell reflection batch that passes true, in both hooks.
        purgeSpellReflectionFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "spellReflectionDomeBatch")
    public static void afterSpellReflectionDomeBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "spellReflectionNpcBatch")
    public static void beforeSpellReflectionNpcBatch(ServerLevel level) {
        // The NPC batch falls back to the plain spell reflection purge with false.
        purgeSpellReflectionFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "spellReflectionNpcBatch")
    public static void afterSpellReflectionNpcBatch(ServerLevel level) {
        purgeSpellReflectionFixtures(level, false);
    }

    // Dun guang batch: clear the handler state and purge the tagged fixture entities before and
    // after the batch.
    @BeforeBatch(m_177037_ = "dunGuangBatch")
    public static void beforeDunGuangBatch(ServerLevel level) {
        // Delegates to the routine defined just below, the only purge routine whose body lives in
        // this class.
        purgeDunGuangFixtures(level);
    }

    @AfterBatch(m_177036_ = "dunGuangBatch")
    public static void afterDunGuangBatch(ServerLevel level) {
        purgeDunGuangFixtures(level);
    }

    private static void purgeDunGuangFixtures(ServerLevel level) {
        // Handler state is reset before any entity is inspected or removed, so the entity loop
        // runs against already-cleared handler state.
        DunGuangHandler.clearForGameTest(level);
        // Copy the loaded entities first, since purging removes entities from the level.
        List<Entity> loadedEntities = new ArrayList<>();
        // The list fills in the level's iteration order. Removals in the loop change the level but
        // not this list, so each captured entity is visited exactly once.
        level.m_8583_().forEach(loadedEntities::add);
        for (Entity entity : loadedEntities) {
            // The check is set membership, not equality. An entity carrying this tag alongside
            // others still matches, while any entity without it is left in the level untouched.
            if (!entity.m_19880_().contains("teldavo_gametest:dun_guang_fixture")) {
                continue;
            }
            // The pattern match binds the entity as a FakePlayer only when it is one, so the
            // removal helper below gets the narrower type.
            if (entity instanceof FakePlayer fakePlayer) {
                // Tagged fake players never reach purgeFixtureEntity. They go to a dedicated
                // routine that also receives the level.
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            } else {
                // Every other tagged entity, whatever its type, goes through the generic fixture
                // purge.
                purgeFixtureEntity(level, entity);
            }
        }
    }

    // Thunder blink batches: purge the shared fixtures before and after each batch; the dome batch
    // also clears the dome registry.
    @BeforeBatch(m_177037_ = "thunderBlinkCoreBatch")
    public static void beforeThunderBlinkCoreBatch(ServerLevel level) {
        // Thunder blink hooks follow the water prison pattern: false for core, movement, ruling
        // and NPC batches.
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "thunderBlinkCoreBatch")
    public static void afterThunderBlinkCoreBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "thunderBlinkMovementBatch")
    public static void beforeThunderBlinkMovementBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "thunderBlinkMovementBatch")
    public static void afterThunderBlinkMovementBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "thunderBlinkRulingBatch")
    public static void beforeThunderBlinkRulingBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "thunderBlinkRulingBatch")
    public static void afterThunderBlinkRulingBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "thunderBlinkDomeBatch")
    public static void beforeThunderBlinkDomeBatch(ServerLevel level) {
        // True only for the thunder blink dome batch, on both sides.
        purgeThunderBlinkFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "thunderBlinkDomeBatch")
    public static void afterThunderBlinkDomeBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "thunderBlinkNpcBatch")
    public static void beforeThunderBlinkNpcBatch(ServerLevel level) {
        // The NPC batch passes false, like the other non-dome thunder blink batches.
        purgeThunderBlinkFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "thunderBlinkNpcBatch")
    public static void afterThunderBlinkNpcBatch(ServerLevel level) {
        purgeThunderBlinkFixtures(level, false);
    }

    // Blood flame raiment batches: purge the shared fixtures before and after each batch.
    @BeforeBatch(m_177037_ = "bloodFlameRaimentCoreBatch")
    public static void beforeBloodFlameRaimentCoreBatch(ServerLevel level) {
        // The blood flame raiment purge takes no flag, so core, lifecycle, ruling and NPC batches
        // get the same cleanup.
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodFlameRaimentCoreBatch")
    public static void afterBloodFlameRaimentCoreBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = "bloodFlameRaimentLifecycleBatch")
    public static void beforeBloodFlameRaimentLifecycleBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodFlameRaimentLifecycleBatch")
    public static void afterBloodFlameRaimentLifecycleBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = "bloodFlameRaimentRulingBatch")
    public static void beforeBloodFlameRaimentRulingBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodFlameRaimentRulingBatch")
    public static void afterBloodFlameRaimentRulingBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @BeforeBatch(m_177037_ = "bloodFlameRaimentNpcBatch")
    public static void beforeBloodFlameRaimentNpcBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodFlameRaimentNpcBatch")
    public static void afterBloodFlameRaimentNpcBatch(ServerLevel level) {
        purgeBloodFlameRaimentFixtures(level);
    }

    // Blood 02 batches: purge the shared fixtures before and after each batch.
    @BeforeBatch(m_177037_ = "blood02CoreBatch")
    public static void beforeBlood02CoreBatch(ServerLevel level) {
        // The blood 02 purge also takes only the level. Its three batches differ only in which
        // tests run between the hooks.
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = "blood02CoreBatch")
    public static void afterBlood02CoreBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "blood02LifecycleBatch")
    public static void beforeBlood02LifecycleBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = "blood02LifecycleBatch")
    public static void afterBlood02LifecycleBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @BeforeBatch(m_177037_ = "blood02RulingBatch")
    public static void beforeBlood02RulingBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    @AfterBatch(m_177036_ = "blood02RulingBatch")
    public static void afterBlood02RulingBatch(ServerLevel level) {
        purgeBlood02Fixtures(level);
    }

    // Mirror water clone batches: purge the shared fixtures before and after each batch; the dome
    // batch also clears the dome registry.
    @BeforeBatch(m_177037_ = "mirrorWaterCloneCoreBatch")
    public static void beforeMirrorWaterCloneCoreBatch(ServerLevel level) {
        // Mirror water clone core tests pass false. Among the mirror water clone batches, only the
        // dome batch passes true.
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "mirrorWaterCloneCoreBatch")
    public static void afterMirrorWaterCloneCoreBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "mirrorWaterCloneRulingBatch")
    public static void beforeMirrorWaterCloneRulingBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "mirrorWaterCloneRulingBatch")
    public static void afterMirrorWaterCloneRulingBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "mirrorWaterCloneLifecycleBatch")
    public static void beforeMirrorWaterCloneLifecycleBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "mirrorWaterCloneLifecycleBatch")
    public static void afterMirrorWaterCloneLifecycleBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "mirrorWaterCloneDomeBatch")
    public static void beforeMirrorWaterCloneDomeBatch(ServerLevel level) {
        // True on both sides of the mirror water clone dome batch.
        purgeMirrorWaterCloneFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "mirrorWaterCloneDomeBatch")
    public static void afterMirrorWaterCloneDomeBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "mirrorWaterCloneNpcBatch")
    public static void beforeMirrorWaterCloneNpcBatch(ServerLevel level) {
        // The mirror water clone NPC batch returns to false, matching core, ruling and lifecycle.
        purgeMirrorWaterCloneFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "mirrorWaterCloneNpcBatch")
    public static void afterMirrorWaterCloneNpcBatch(ServerLevel level) {
        purgeMirrorWaterCloneFixtures(level, false);
    }

    // Frost mirror armor batches: purge the shared fixtures before and after each batch.
    @BeforeBatch(m_177037_ = "frostMirrorArmorCoreBatch")
    public static void beforeFrostMirrorArmorCoreBatch(ServerLevel level) {
        // The frost mirror armor purge takes two flags, and every frost mirror armor call in this
        // class passes false for both.
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = "frostMirrorArmorCoreBatch")
    public static void afterFrostMirrorArmorCoreBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @BeforeBatch(m_177037_ = "frostMirrorArmorRulingBatch")
    public static void beforeFrostMirrorArmorRulingBatch(ServerLevel level) {
        // The ruling batch uses the same two false flags as core.
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = "frostMirrorArmorRulingBatch")
    public static void afterFrostMirrorArmorRulingBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @BeforeBatch(m_177037_ = "frostMirrorArmorLifecycleBatch")
    public static void beforeFrostMirrorArmorLifecycleBatch(ServerLevel level) {
        // The lifecycle batch uses the same two false flags.
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    @AfterBatch(m_177036_ = "frostMirrorArmorLifecycleBatch")
    public static void afterFrostMirrorArmorLifecycleBatch(ServerLevel level) {
        purgeFrostMirrorArmorFixtures(level, false, false);
    }

    // Release the unload ticket and purge the unload fixtures before the unload batch.
    @BeforeBatch(m_177037_ = "frostMirrorArmorUnloadBatch")
    public static void beforeFrostMirrorArmorUnloadBatch(ServerLevel level) {
        // Releasing the ticket happens before the purge. This batch does not use the general frost
        // mirror armor purge that the other three frost mirror armor batches share.
        releaseFrostMirrorArmorUnloadTicket(level);
        // The unload-specific purge takes only the level. This batch has a before hook only; no
        // after hook for it is declared in this class.
        purgeFrostMirrorArmorUnloadFixtures(level);
    }

}
