/*
 * Runs the same cleanup both before and after each named game test batch, so every batch starts
 * after a cleanup even if an earlier batch left entities or state behind. Each hook passes the
 * ServerLevel to a purge helper for that batch's fixtures, then resets static runtime state on the
 * handlers the batch exercises through their game-test clear or reset methods. Tag-driven purges
 * share one pattern: snapshot the level's players, clear time-stasis runtime and the shield of
 * each FakePlayer carrying the fixture tag, hand it to removeRegisteredOrQuarantineFakePlayer,
 * then purge the remaining fixtures with that tag. Hooks pair with batches only by the name string
 * in the annotation, so their order in the class does not matter.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JinyuDivineArts;
import com.teldavo.cultivation.entity.MossSeedEntangle;
import com.teldavo.cultivation.entity.QingxiaoYulinDivineArts;
import com.teldavo.cultivation.entity.XuanyuanDivineArts;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.FrostHowlHandler;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.MossJadeGuardHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.NaturalRespawnTicker;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import java.util.List;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/*
 * Batch hooks that clear leftover entities and runtime state before and after each game test batch.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {

    /**
     * The Kunlun sacred tree before and after hooks are identical and pass false, so the batch
     * runs between two equal cleanups whatever state the previous batch left.
     */
    @BeforeBatch(m_177037_ = "kunlunSacredTreeNpcBatch")
    public static void beforeKunlunSacredTreeNpcBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "kunlunSacredTreeNpcBatch")
    public static void afterKunlunSacredTreeNpcBatch(ServerLevel level) {
        purgeKunlunSacredTreeFixtures(level, false);
    }

    /**
     * All wooden guardian batches share purgeWoodenGuardianFixtures and differ only in the flag,
     * which is false here and in the AI, projectile, lifecycle, ruling and NPC hooks.
     */
    @BeforeBatch(m_177037_ = "woodenGuardianCoreBatch")
    public static void beforeWoodenGuardianCoreBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianCoreBatch")
    public static void afterWoodenGuardianCoreBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "woodenGuardianAiBatch")
    public static void beforeWoodenGuardianAiBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianAiBatch")
    public static void afterWoodenGuardianAiBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "woodenGuardianProjectileBatch")
    public static void beforeWoodenGuardianProjectileBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianProjectileBatch")
    public static void afterWoodenGuardianProjectileBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "woodenGuardianLifecycleBatch")
    public static void beforeWoodenGuardianLifecycleBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianLifecycleBatch")
    public static void afterWoodenGuardianLifecycleBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @BeforeBatch(m_177037_ = "woodenGuardianRulingBatch")
    public static void beforeWoodenGuardianRulingBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianRulingBatch")
    public static void afterWoodenGuardianRulingBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    // The dome batch also clears the dome registry.
    @BeforeBatch(m_177037_ = "woodenGuardianDomeBatch")
    public static void beforeWoodenGuardianDomeBatch(ServerLevel level) {
        // Passing true, here and in the matching after hook, is the only thing that sets this
        // batch apart from the other wooden guardian batches.
        purgeWoodenGuardianFixtures(level, true);
    }

    @AfterBatch(m_177036_ = "woodenGuardianDomeBatch")
    public static void afterWoodenGuardianDomeBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, true);
    }

    @BeforeBatch(m_177037_ = "woodenGuardianNpcBatch")
    public static void beforeWoodenGuardianNpcBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "woodenGuardianNpcBatch")
    public static void afterWoodenGuardianNpcBatch(ServerLevel level) {
        purgeWoodenGuardianFixtures(level, false);
    }

    /**
     * The after hook for this batch sits near the end of the class, which is harmless because
     * pairing is by batch name, not position.
     */
    @BeforeBatch(m_177037_ = "xuanGuiBatch")
    public static void beforeXuanGuiBatch(ServerLevel level) {
        purgeXuanGuiFixtures(level);
    }

    /**
     * Fixtures are purged before any static state is reset, and the after hook repeats the same
     * four calls in the same order.
     */
    @BeforeBatch(m_177037_ = "shuangyaXuelangBatch")
    public static void beforeShuangyaXuelangBatch(ServerLevel level) {
        purgeShuangyaXuelangFixtures(level);
        // The frost howl reset is the only call specific to this batch; the spell caster and loot
        // preview resets recur in most beast batches.
        FrostHowlHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
    }

    @AfterBatch(m_177036_ = "shuangyaXuelangBatch")
    public static void afterShuangyaXuelangBatch(ServerLevel level) {
        purgeShuangyaXuelangFixtures(level);
        FrostHowlHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
    }

    /**
     * Besides the shared spell caster and loot preview resets, this batch also clears moss jade
     * guard and moss seed entangle state, both before and after.
     */
    @BeforeBatch(m_177037_ = "taibeiLingheBatch")
    public static void beforeTaibeiLingheBatch(ServerLevel level) {
        purgeTaibeiLingheFixtures(level);
        MossJadeGuardHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        MossSeedEntangle.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "taibeiLingheBatch")
    public static void afterTaibeiLingheBatch(ServerLevel level) {
        purgeTaibeiLingheFixtures(level);
        MossJadeGuardHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        MossSeedEntangle.clearForGameTest();
    }

    /**
     * Jinyu, Qingxiao Yulin, Jiaoren and Xuanyuan batches all follow one shape: purge fixtures,
     * reset the spell caster and loot preview, reset the beast's own divine arts, and reset the
     * VFX sink last.
     */
    @BeforeBatch(m_177037_ = "jinyuXuanhuangBatch")
    public static void beforeJinyuXuanhuangBatch(ServerLevel level) {
        purgeJinyuXuanhuangFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JinyuDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jinyuXuanhuangBatch")
    public static void afterJinyuXuanhuangBatch(ServerLevel level) {
        purgeJinyuXuanhuangFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JinyuDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @BeforeBatch(m_177037_ = "qingxiaoYulinBatch")
    public static void beforeQingxiaoYulinBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "qingxiaoYulinBatch")
    public static void afterQingxiaoYulinBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * The fixture purge runs before the respawn ticker is cleared, in both hooks.
     */
    @BeforeBatch(m_177037_ = "naturalRespawnBatch")
    public static void beforeNaturalRespawnBatch(ServerLevel level) {
        purgeNaturalRespawnFixtures(level);
        NaturalRespawnTicker.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "naturalRespawnBatch")
    public static void afterNaturalRespawnBatch(ServerLevel level) {
        purgeNaturalRespawnFixtures(level);
        NaturalRespawnTicker.clearForGameTest();
    }

    /**
     * Follows the same steps as purgeTaggedPlayersAndFixtures with the natural respawn tag fixed
     * in place.
     */
    private static void purgeNaturalRespawnFixtures(ServerLevel level) {
        // Iterating a snapshot from List.copyOf means any change to the level's player list during
        // the loop cannot alter which players are visited.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            // The pattern binding keeps only fake players, so a real player that happens to carry
            // the tag is never removed here.
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:natural_respawn_fixture")) {
                // Runtime and shield state are cleared while the player is still in the level,
                // before it is handed off for removal or quarantine.
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        // The tag string must match exactly what the fixtures carry; a mismatch would make both
        // the player pass and this pass match nothing without any error.
        purgeTaggedFixtures(level, "teldavo_gametest:natural_respawn_fixture");
    }

    /**
     * This batch has no handler state to reset, so it relies only on the generic tagged purge.
     */
    @BeforeBatch(m_177037_ = "polish1534Batch")
    public static void beforePolish1534Batch(ServerLevel level) {
        purgeTaggedPlayersAndFixtures(level, "teldavo_gametest:polish_1534_fixture");
    }

    @AfterBatch(m_177036_ = "polish1534Batch")
    public static void afterPolish1534Batch(ServerLevel level) {
        purgeTaggedPlayersAndFixtures(level, "teldavo_gametest:polish_1534_fixture");
    }

    // Removes tagged fake players first, then every other fixture carrying the tag.
    private static void purgeTaggedPlayersAndFixtures(ServerLevel level, String tag) {
        // With no players in the level the loop does nothing, and the tagged fixture purge below
        // still runs.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            // Membership is an exact string test with contains, so tags differing in namespace or
            // spelling are not matched.
            if (player instanceof FakePlayer fakePlayer && player.m_19880_().contains(tag)) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        // Tagged fake players are handled first so that this pass deals with the tagged fixtures
        // that remain.
        purgeTaggedFixtures(level, tag);
    }

    /**
     * Unlike the plain Qingxiao Yulin hooks, the dome variant clears active domes for this level
     * and does not reset the loot preview cache.
     */
    @BeforeBatch(m_177037_ = "qingxiaoYulinDomeBatch")
    public static void beforeQingxiaoYulinDomeBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        // Dome clearing takes the level, unlike the static resets around it, and runs after the
        // divine arts reset and before the VFX sink reset.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "qingxiaoYulinDomeBatch")
    public static void afterQingxiaoYulinDomeBatch(ServerLevel level) {
        purgeQingxiaoYulinFixtures(level);
        BeastSpellCaster.clearForGameTest();
        QingxiaoYulinDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * Same sequence as the Qingxiao Yulin batch, with Jiaoren's divine arts reset in place of that
     * beast's.
     */
    @BeforeBatch(m_177037_ = "jiaorenBatch")
    public static void beforeJiaorenBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JiaorenDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jiaorenBatch")
    public static void afterJiaorenBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        JiaorenDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * Mirrors the Qingxiao Yulin dome hooks: domes for this level are cleared and the loot preview
     * cache is left alone.
     */
    @BeforeBatch(m_177037_ = "jiaorenDomeBatch")
    public static void beforeJiaorenDomeBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        JiaorenDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "jiaorenDomeBatch")
    public static void afterJiaorenDomeBatch(ServerLevel level) {
        purgeJiaorenFixtures(level);
        BeastSpellCaster.clearForGameTest();
        JiaorenDivineArts.clearForGameTest();
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * Fixtures go first, then all projections are released, then divine sense scans are cleared;
     * the after hook keeps that order.
     */
    @BeforeBatch(m_177037_ = "nascentSoulCombatBatch")
    public static void beforeNascentSoulCombatBatch(ServerLevel level) {
        purgeNascentSoulCombatFixtures(level);
        // The projection release receives level.m_7654_() rather than the level itself.
        NascentSoulOutOfBodyHandler.releaseAllProjectionsForGameTest(level.m_7654_());
        DivineSenseHandler.clearScansForGameTest();
    }

    @AfterBatch(m_177036_ = "nascentSoulCombatBatch")
    public static void afterNascentSoulCombatBatch(ServerLevel level) {
        purgeNascentSoulCombatFixtures(level);
        NascentSoulOutOfBodyHandler.releaseAllProjectionsForGameTest(level.m_7654_());
        DivineSenseHandler.clearScansForGameTest();
    }

    /**
     * Same five-step shape as the other divine arts batches, with Xuanyuan's arts reset.
     */
    @BeforeBatch(m_177037_ = "xuanyuanLongguiBatch")
    public static void beforeXuanyuanLongguiBatch(ServerLevel level) {
        purgeXuanyuanLongguiFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        XuanyuanDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "xuanyuanLongguiBatch")
    public static void afterXuanyuanLongguiBatch(ServerLevel level) {
        purgeXuanyuanLongguiFixtures(level);
        BeastSpellCaster.clearForGameTest();
        BeastLootPreview.clearCacheForGameTest();
        XuanyuanDivineArts.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * After the fixture purge, this batch resets bloodline trait, beast-player combat and spell
     * caster state and the VFX sink, and leaves the loot preview cache untouched.
     */
    @BeforeBatch(m_177037_ = "bloodlineParityBatch")
    public static void beforeBloodlineParityBatch(ServerLevel level) {
        purgeBloodlineParityFixtures(level);
        BloodlineTraitHandler.clearForGameTest();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    @AfterBatch(m_177036_ = "bloodlineParityBatch")
    public static void afterBloodlineParityBatch(ServerLevel level) {
        purgeBloodlineParityFixtures(level);
        BloodlineTraitHandler.clearForGameTest();
        BeastPlayerCombatHandler.clearForGameTest();
        BeastSpellCaster.clearForGameTest();
        BeastSpellVfx.resetSinkForGameTest();
    }

    /**
     * Identical in shape to purgeTaggedPlayersAndFixtures, with the bloodline parity tag fixed.
     */
    private static void purgeBloodlineParityFixtures(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player instanceof FakePlayer fakePlayer
                    && player.m_19880_().contains("teldavo_gametest:bloodline_parity_fixture")) {
                TimeStasisHandler.clearEntityRuntime(player);
                clearPersonalShieldIfLiving(player);
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
            }
        }
        // Runs even when no tagged fake player was found, so tagged fixtures are still purged.
        purgeTaggedFixtures(level, "teldavo_gametest:bloodline_parity_fixture");
    }

    /**
     * Race bloodline, bloodline trait, beast art family, demon form and beast blood essence hooks
     * reset no handler state here; each only calls its own purge helper.
     */
    @BeforeBatch(m_177037_ = "raceBloodlineBatch")
    public static void beforeRaceBloodlineBatch(ServerLevel level) {
        purgeRaceBloodlineFixtures(level);
    }

    @AfterBatch(m_177036_ = "raceBloodlineBatch")
    public static void afterRaceBloodlineBatch(ServerLevel level) {
        purgeRaceBloodlineFixtures(level);
    }

    @BeforeBatch(m_177037_ = "bloodlineTraitBatch")
    public static void beforeBloodlineTraitBatch(ServerLevel level) {
        purgeBloodlineTraitFixtures(level);
    }

    @AfterBatch(m_177036_ = "bloodlineTraitBatch")
    public static void afterBloodlineTraitBatch(ServerLevel level) {
        purgeBloodlineTraitFixtures(level);
    }

    @BeforeBatch(m_177037_ = "beastArtFamilyBatch")
    public static void beforeBeastArtFamilyBatch(ServerLevel level) {
        purgeBeastArtFamilyFixtures(level);
    }

    @AfterBatch(m_177036_ = "beastArtFamilyBatch")
    public static void afterBeastArtFamilyBatch(ServerLevel level) {
        purgeBeastArtFamilyFixtures(level);
    }

    @BeforeBatch(m_177037_ = "demonFormBatch")
    public static void beforeDemonFormBatch(ServerLevel level) {
        purgeDemonFormFixtures(level);
    }

    @AfterBatch(m_177036_ = "demonFormBatch")
    public static void afterDemonFormBatch(ServerLevel level) {
        purgeDemonFormFixtures(level);
    }

    @BeforeBatch(m_177037_ = "beastBloodEssenceBatch")
    public static void beforeBeastBloodEssenceBatch(ServerLevel level) {
        purgeBeastBloodEssenceFixtures(level);
    }

    @AfterBatch(m_177036_ = "beastBloodEssenceBatch")
    public static void afterBeastBloodEssenceBatch(ServerLevel level) {
        purgeBeastBloodEssenceFixtures(level);
    }

    /**
     * No fake-player pass runs for this tag, so the tagged fixture purge is the only entity
     * cleanup for rogue cave fixtures.
     */
    @BeforeBatch(m_177037_ = "rogueCaveBatch")
    public static void beforeRogueCaveBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:rogue_cave_fixture");
        // Morality runtime state is cleared after the fixtures are purged, in both hooks.
        MoralityEventHandler.clearRuntimeStateForGameTest();
    }

    @AfterBatch(m_177036_ = "rogueCaveBatch")
    public static void afterRogueCaveBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:rogue_cave_fixture");
        MoralityEventHandler.clearRuntimeStateForGameTest();
    }

    /**
     * Only the spell caster is reset after the tagged purge; no loot preview, divine arts or VFX
     * reset runs for this batch.
     */
    @BeforeBatch(m_177037_ = "xuantingSuanniBatch")
    public static void beforeXuantingSuanniBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:xuanting_suanni_fixture");
        BeastSpellCaster.clearForGameTest();
    }

    @AfterBatch(m_177036_ = "xuantingSuanniBatch")
    public static void afterXuantingSuanniBatch(ServerLevel level) {
        purgeTaggedFixtures(level, "teldavo_gametest:xuanting_suanni_fixture");
        BeastSpellCaster.clearForGameTest();
    }

    /**
     * Pairs with the before hook declared earlier; both call purgeXuanGuiFixtures and reset no
     * handler state.
     */
    @AfterBatch(m_177036_ = "xuanGuiBatch")
    public static void afterXuanGuiBatch(ServerLevel level) {
        purgeXuanGuiFixtures(level);
    }

    /**
     * Tide of renewal hooks pass false to their purge helper, both before and after the batch.
     */
    @BeforeBatch(m_177037_ = "tideOfRenewalCoreBatch")
    public static void beforeTideOfRenewalCoreBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

    @AfterBatch(m_177036_ = "tideOfRenewalCoreBatch")
    public static void afterTideOfRenewalCoreBatch(ServerLevel level) {
        purgeTideOfRenewalFixtures(level, false);
    }

}
