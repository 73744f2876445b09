/*
 * Runs cleanup around named GameTest batches so that each batch of tests starts from, and leaves
 * behind, a level with that feature's fixtures purged. Each hook is a static method that the
 * GameTest framework calls with the batch's ServerLevel. The hook passes that level to one purge
 * method per feature family (frost mirror armor, parasite spirit seed, spirit altar, rune thunder
 * trap, nine heavens thunder prison, five peaks, Kunlun sacred tree), with boolean flags chosen
 * per batch. Two batches add a second step: one clears sect protection domes and one resets the
 * saved thunder weather data. The class holds no fields, so hooks share state only through what
 * those calls reach from the level.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.event.NineHeavensThunderWeatherSavedData;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * GameTestHolder ties these hooks to the mod's game tests. Each hook runs only for tests whose
 * batch string matches its annotation value exactly. A hook whose string matches no test batch is
 * never called, so a renamed batch must be renamed in both places.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
@GameTestHolder("teldavo_cultivation")
public final class GameTestEntityIsolationHooks {

	/**
	 * frostMirrorArmorUnloadBatch is the only batch here with an after hook and no before hook, so
	 * nothing in this class clears state before it starts. It is also the only hook that makes two
	 * separate frost mirror calls.
	 */
	@AfterBatch(m_177036_ = "frostMirrorArmorUnloadBatch")
	public static void afterFrostMirrorArmorUnloadBatch(ServerLevel level) {
		// The ticket release runs before the fixture purge. Swapping the two lines changes the
		// order in which the level is cleaned after this batch.
		releaseFrostMirrorArmorUnloadTicket(level);
		purgeFrostMirrorArmorUnloadFixtures(level);
	}

	/**
	 * The three remaining frost mirror armor batches each use a different pair of flags.
	 * Projectile passes (false, true), dome passes (true, false) and npc passes (false, false). No
	 * frost mirror call passes true for both flags.
	 */
	@BeforeBatch(m_177037_ = "frostMirrorArmorProjectileBatch")
	public static void beforeFrostMirrorArmorProjectileBatch(ServerLevel level) {
		// The before and after hooks of a batch pass identical arguments. Leftovers from an
		// earlier batch are cleared on entry, and this batch's own are cleared on exit. Every
		// batch in this class follows that pairing except the unload batch above.
		purgeFrostMirrorArmorFixtures(level, false, true);
	}

	@AfterBatch(m_177036_ = "frostMirrorArmorProjectileBatch")
	public static void afterFrostMirrorArmorProjectileBatch(ServerLevel level) {
		purgeFrostMirrorArmorFixtures(level, false, true);
	}

	@BeforeBatch(m_177037_ = "frostMirrorArmorDomeBatch")
	public static void beforeFrostMirrorArmorDomeBatch(ServerLevel level) {
		purgeFrostMirrorArmorFixtures(level, true, false);
	}

	@AfterBatch(m_177036_ = "frostMirrorArmorDomeBatch")
	public static void afterFrostMirrorArmorDomeBatch(ServerLevel level) {
		purgeFrostMirrorArmorFixtures(level, true, false);
	}

	@BeforeBatch(m_177037_ = "frostMirrorArmorNpcBatch")
	public static void beforeFrostMirrorArmorNpcBatch(ServerLevel level) {
		purgeFrostMirrorArmorFixtures(level, false, false);
	}

	@AfterBatch(m_177036_ = "frostMirrorArmorNpcBatch")
	public static void afterFrostMirrorArmorNpcBatch(ServerLevel level) {
		purgeFrostMirrorArmorFixtures(level, false, false);
	}

	/**
	 * Every parasite spirit seed call passes true as its first flag, so the five seed batches
	 * (core, lifecycle, ruling, dome, npc) differ only in the second flag.
	 */
	@BeforeBatch(m_177037_ = "parasiteSpiritSeedCoreBatch")
	public static void beforeParasiteSpiritSeedCoreBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	@AfterBatch(m_177036_ = "parasiteSpiritSeedCoreBatch")
	public static void afterParasiteSpiritSeedCoreBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	/**
	 * The lifecycle batch uses the same (true, false) arguments as core, dome and npc. Moving a
	 * test among these four leaves its surrounding cleanup unchanged.
	 */
	@BeforeBatch(m_177037_ = "parasiteSpiritSeedLifecycleBatch")
	public static void beforeParasiteSpiritSeedLifecycleBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	@AfterBatch(m_177036_ = "parasiteSpiritSeedLifecycleBatch")
	public static void afterParasiteSpiritSeedLifecycleBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	// Only the seed ruling batch also clears the damage chain.
	@BeforeBatch(m_177037_ = "parasiteSpiritSeedRulingBatch")
	public static void beforeParasiteSpiritSeedRulingBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, true);
	}

	@AfterBatch(m_177036_ = "parasiteSpiritSeedRulingBatch")
	public static void afterParasiteSpiritSeedRulingBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, true);
	}

	@BeforeBatch(m_177037_ = "parasiteSpiritSeedDomeBatch")
	public static void beforeParasiteSpiritSeedDomeBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	@AfterBatch(m_177036_ = "parasiteSpiritSeedDomeBatch")
	public static void afterParasiteSpiritSeedDomeBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	@BeforeBatch(m_177037_ = "parasiteSpiritSeedNpcBatch")
	public static void beforeParasiteSpiritSeedNpcBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	@AfterBatch(m_177036_ = "parasiteSpiritSeedNpcBatch")
	public static void afterParasiteSpiritSeedNpcBatch(ServerLevel level) {
		purgeParasiteSpiritSeedFixtures(level, true, false);
	}

	/**
	 * Spirit altar cleanup takes one flag. It is true for the ruling and dome batches and false
	 * for core, lifecycle and npc. Moving a test from core into ruling, for example, changes the
	 * call on both sides of it from false to true.
	 */
	@BeforeBatch(m_177037_ = "spiritAltarCoreBatch")
	public static void beforeSpiritAltarCoreBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "spiritAltarCoreBatch")
	public static void afterSpiritAltarCoreBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "spiritAltarLifecycleBatch")
	public static void beforeSpiritAltarLifecycleBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "spiritAltarLifecycleBatch")
	public static void afterSpiritAltarLifecycleBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	/**
	 * Ruling and dome share the true variant. That flag is set consistently in both their before
	 * and after hooks.
	 */
	@BeforeBatch(m_177037_ = "spiritAltarRulingBatch")
	public static void beforeSpiritAltarRulingBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "spiritAltarRulingBatch")
	public static void afterSpiritAltarRulingBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, true);
	}

	@BeforeBatch(m_177037_ = "spiritAltarDomeBatch")
	public static void beforeSpiritAltarDomeBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "spiritAltarDomeBatch")
	public static void afterSpiritAltarDomeBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, true);
	}

	@BeforeBatch(m_177037_ = "spiritAltarNpcBatch")
	public static void beforeSpiritAltarNpcBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "spiritAltarNpcBatch")
	public static void afterSpiritAltarNpcBatch(ServerLevel level) {
		purgeSpiritAltarFixtures(level, false);
	}

	/**
	 * Each of the six rune thunder trap batches, from core through npc, runs the same purge with
	 * no flags. These batches differ only in how tests are grouped, not in cleanup, so a test
	 * moved among them keeps the same isolation.
	 */
	@BeforeBatch(m_177037_ = "runeThunderTrapCoreBatch")
	public static void beforeRuneThunderTrapCoreBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapCoreBatch")
	public static void afterRuneThunderTrapCoreBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@BeforeBatch(m_177037_ = "runeThunderTrapChainBatch")
	public static void beforeRuneThunderTrapChainBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapChainBatch")
	public static void afterRuneThunderTrapChainBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@BeforeBatch(m_177037_ = "runeThunderTrapLifecycleBatch")
	public static void beforeRuneThunderTrapLifecycleBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapLifecycleBatch")
	public static void afterRuneThunderTrapLifecycleBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@BeforeBatch(m_177037_ = "runeThunderTrapRulingBatch")
	public static void beforeRuneThunderTrapRulingBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapRulingBatch")
	public static void afterRuneThunderTrapRulingBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@BeforeBatch(m_177037_ = "runeThunderTrapDomeBatch")
	public static void beforeRuneThunderTrapDomeBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapDomeBatch")
	public static void afterRuneThunderTrapDomeBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@BeforeBatch(m_177037_ = "runeThunderTrapNpcBatch")
	public static void beforeRuneThunderTrapNpcBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	@AfterBatch(m_177036_ = "runeThunderTrapNpcBatch")
	public static void afterRuneThunderTrapNpcBatch(ServerLevel level) {
		purgeRuneThunderTrapFixtures(level);
	}

	/**
	 * All eight nine heavens thunder prison batches run the same purge. Only the aim and weather
	 * batches add a further step, and in both the extra step runs after the purge, on the already
	 * purged level.
	 */
	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonBatch")
	public static void beforeNineHeavensThunderPrisonBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonBatch")
	public static void afterNineHeavensThunderPrisonBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonCapBatch")
	public static void beforeNineHeavensThunderPrisonCapBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonCapBatch")
	public static void afterNineHeavensThunderPrisonCapBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonCadenceBatch")
	public static void beforeNineHeavensThunderPrisonCadenceBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonCadenceBatch")
	public static void afterNineHeavensThunderPrisonCadenceBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonAimBatch")
	public static void beforeNineHeavensThunderPrisonAimBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
		// This batch also clears the active sect protection domes.
		SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
	}

	/**
	 * The after hook repeats both of the before hook's steps in the same order: purge first, then
	 * dome clearing.
	 */
	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonAimBatch")
	public static void afterNineHeavensThunderPrisonAimBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
		SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
	}

	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonAmbientCapBatch")
	public static void beforeNineHeavensThunderPrisonAmbientCapBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonAmbientCapBatch")
	public static void afterNineHeavensThunderPrisonAmbientCapBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonAmbientFairnessBatch")
	public static void beforeNineHeavensThunderPrisonAmbientFairnessBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonAmbientFairnessBatch")
	public static void afterNineHeavensThunderPrisonAmbientFairnessBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	// The weather batch also resets the saved thunder weather state.
	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonWeatherBatch")
	public static void beforeNineHeavensThunderPrisonWeatherBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
		// Unlike every other call in this class, this reset receives level.m_7654_() instead of
		// the level itself. The result of that call is what NineHeavensThunderWeatherSavedData
		// works on.
		NineHeavensThunderWeatherSavedData.resetForGameTest(level.m_7654_());
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonWeatherBatch")
	public static void afterNineHeavensThunderPrisonWeatherBatch(ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
		NineHeavensThunderWeatherSavedData.resetForGameTest(level.m_7654_());
	}

	/**
	 * The deferred npc batch uses only the shared thunder prison purge. Its signature is merely
	 * wrapped across two lines.
	 */
	@BeforeBatch(m_177037_ = "nineHeavensThunderPrisonDeferredNpcBatch")
	public static void beforeNineHeavensThunderPrisonDeferredNpcBatch(
			ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	@AfterBatch(m_177036_ = "nineHeavensThunderPrisonDeferredNpcBatch")
	public static void afterNineHeavensThunderPrisonDeferredNpcBatch(
			ServerLevel level) {
		purgeNineHeavensThunderPrisonFixtures(level);
	}

	/**
	 * Five peaks cleanup passes true only for the dome batch. Core, movement, projectile, ruling,
	 * lifecycle and npc all pass false.
	 */
	@BeforeBatch(m_177037_ = "fivePeaksCoreBatch")
	public static void beforeFivePeaksCoreBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksCoreBatch")
	public static void afterFivePeaksCoreBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "fivePeaksMovementBatch")
	public static void beforeFivePeaksMovementBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksMovementBatch")
	public static void afterFivePeaksMovementBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "fivePeaksProjectileBatch")
	public static void beforeFivePeaksProjectileBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksProjectileBatch")
	public static void afterFivePeaksProjectileBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "fivePeaksRulingBatch")
	public static void beforeFivePeaksRulingBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksRulingBatch")
	public static void afterFivePeaksRulingBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "fivePeaksLifecycleBatch")
	public static void beforeFivePeaksLifecycleBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksLifecycleBatch")
	public static void afterFivePeaksLifecycleBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	/**
	 * As the sole five peaks batch with the flag set, the dome batch surrounds its tests with
	 * different cleanup than the other six. A test added here is isolated differently from one
	 * added to, say, the movement batch.
	 */
	@BeforeBatch(m_177037_ = "fivePeaksDomeBatch")
	public static void beforeFivePeaksDomeBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "fivePeaksDomeBatch")
	public static void afterFivePeaksDomeBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, true);
	}

	@BeforeBatch(m_177037_ = "fivePeaksNpcBatch")
	public static void beforeFivePeaksNpcBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "fivePeaksNpcBatch")
	public static void afterFivePeaksNpcBatch(ServerLevel level) {
		purgeFivePeaksFixtures(level, false);
	}

	/**
	 * Kunlun sacred tree batches split into two groups by flag. Core, projectile dome and dome
	 * pass true. Lifecycle, projectile, movement, eye ray and player pass false. A test in the
	 * core batch is wrapped by the true variant, while one in the lifecycle batch gets the false
	 * variant.
	 */
	@BeforeBatch(m_177037_ = "kunlunSacredTreeCoreBatch")
	public static void beforeKunlunSacredTreeCoreBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeCoreBatch")
	public static void afterKunlunSacredTreeCoreBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}

	/**
	 * Lifecycle is the first of the five false-flag Kunlun batches. Their before and after calls
	 * are identical, so none of them differs in cleanup from the others.
	 */
	@BeforeBatch(m_177037_ = "kunlunSacredTreeLifecycleBatch")
	public static void beforeKunlunSacredTreeLifecycleBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeLifecycleBatch")
	public static void afterKunlunSacredTreeLifecycleBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "kunlunSacredTreeProjectileBatch")
	public static void beforeKunlunSacredTreeProjectileBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeProjectileBatch")
	public static void afterKunlunSacredTreeProjectileBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	// Unlike the projectile batch, this batch shares the dome batch's
	// registry reset, before and after itself.
	@BeforeBatch(m_177037_ = "kunlunSacredTreeProjectileDomeBatch")
	public static void beforeKunlunSacredTreeProjectileDomeBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeProjectileDomeBatch")
	public static void afterKunlunSacredTreeProjectileDomeBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}

	/**
	 * Movement, eye ray and player batches all share the false variant with lifecycle and
	 * projectile. Moving a test among these five keeps its cleanup the same.
	 */
	@BeforeBatch(m_177037_ = "kunlunSacredTreeMovementBatch")
	public static void beforeKunlunSacredTreeMovementBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeMovementBatch")
	public static void afterKunlunSacredTreeMovementBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "kunlunSacredTreeEyeRayBatch")
	public static void beforeKunlunSacredTreeEyeRayBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeEyeRayBatch")
	public static void afterKunlunSacredTreeEyeRayBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@BeforeBatch(m_177037_ = "kunlunSacredTreePlayerBatch")
	public static void beforeKunlunSacredTreePlayerBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreePlayerBatch")
	public static void afterKunlunSacredTreePlayerBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, false);
	}

	/**
	 * The dome batch uses the true flag before and after, the same as core and projectile dome.
	 */
	@BeforeBatch(m_177037_ = "kunlunSacredTreeDomeBatch")
	public static void beforeKunlunSacredTreeDomeBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}

	@AfterBatch(m_177036_ = "kunlunSacredTreeDomeBatch")
	public static void afterKunlunSacredTreeDomeBatch(ServerLevel level) {
		purgeKunlunSacredTreeFixtures(level, true);
	}
}
