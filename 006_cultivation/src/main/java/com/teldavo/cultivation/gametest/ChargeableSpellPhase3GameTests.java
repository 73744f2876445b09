/*
 * Regression game tests for charged spells: the per-dimension charged-Qi caps, the
 * charge-to-damage curve, HUD percentages, NPC thresholds, saturation and NBT round-trips, plus
 * real releases in the Overworld and the Nether. The tests drive the production handlers directly
 * (ChargeableSpellHandler.fireChargedSpell, onPlayerTick,
 * CapabilityEvents.onPlayerChangedDimension) against fake players whose CultivationData is rebuilt
 * by prepareCharge before each scenario. Each test saves the player's NBT first and restores it in
 * a finally block, then quarantines the fake players and purges tagged fixtures so later tests in
 * the batch start clean. Released sword auras are found either by a box search around the owner or
 * through AuraJoinProbe, which records the aura that actually joined the level.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.ChargeProgressMath;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-path regressions for exact 100% charge completion and dimension caps.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ChargeableSpellPhase3GameTests {
    /**
     * Batch name shared by every test in the class, so they are grouped together.
     */
    private static final String BATCH = "chargeable_spell_phase3_charge_100";
    /**
     * Tag passed to GameTestEntityIsolationHooks.markFixture for each fake player, so purgeFixture
     * and quarantine can locate them afterwards.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:charge_phase3_fixture";

    private ChargeableSpellPhase3GameTests() {
    }

    /**
     * Pure table and math checks with no entities; every failed condition goes to m_246336_ with a
     * message naming the spell or value involved.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 40
    )
    public static void chargeRulesDamageHudAndNpcAuthorityAreExact(GameTestHelper helper) {
        // LinkedHashMap keeps insertion order, so failures report spells in the same order on
        // every run. The Overworld caps are 1000 Qi for the two large spells and 100 for the other
        // three.
        Map<Spell, Long> overworldCaps = new LinkedHashMap<>();
        overworldCaps.put(Spell.SKY_SPLITTING_SWORD_AURA, 1000L);
        overworldCaps.put(Spell.BUDDHA_FIRE_LOTUS, 1000L);
        overworldCaps.put(Spell.GREAT_FIREBALL, 100L);
        overworldCaps.put(Spell.SWORD_CONVERGENCE, 100L);
        overworldCaps.put(Spell.HEAVEN_PIERCING_CONE, 100L);
        for (Map.Entry<Spell, Long> entry : overworldCaps.entrySet()) {
            Spell spell = entry.getKey();
            helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, spell)
                    == entry.getValue(), "Overworld cap mismatch for " + spell.id());
            // The same spells must return 0 (no cap) for both other dimension keys, which the
            // message treats as non-Overworld.
            helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46429_, spell) == 0L
                            && ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46430_, spell) == 0L,
                    "Non-Overworld dimensions must uncap " + spell.id());
        }
        // STAR_FALL and TIME_STASIS have no table entry, so they read 0 even where other spells
        // are capped.
        helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, Spell.STAR_FALL) == 0L
                        && ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, Spell.TIME_STASIS) == 0L,
                "STAR_FALL and TIME_STASIS must remain outside the dimension cap table");

        // Expected values up to full charge follow 16 + 0.006 per Qi: 100 gives 16.6, 300 gives
        // 17.8, 999 gives 21.994, 1000 gives 22.
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(0L), 16.0F, "zero-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(100L), 16.6F,
                "100-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(300L), 17.8F,
                "300-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(999L), 21.994F,
                "999-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(1000L), 22.0F,
                "full-charge damage");
        // Past full charge the expected growth slows: 1370 Qi adds only about 1.62 over 22, and
        // doubling to 2000 adds 3.
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(1370L), 23.620438F,
                "137% overcharge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(2000L), 25.0F,
                "200% overcharge damage");
        // Long.MAX_VALUE is reachable because uncapped charges saturate there, so the curve must
        // not yield infinity or NaN.
        helper.m_246336_(Float.isFinite(SpellBalanceTable.skySplittingChargedBaseDamage(Long.MAX_VALUE)),
                "Uncapped charge damage must remain finite at the long boundary");

        // The percent rounds down (999 of 1000 shows 99, not 100). The boolean chooses between
        // uncapped display (1370 shows 137) and clamping to 100.
        helper.m_246336_(ChargeProgressMath.displayPercent(999L, 1000L, true) == 99
                        && ChargeProgressMath.displayPercent(1000L, 1000L, true) == 100
                        && ChargeProgressMath.displayPercent(1370L, 1000L, true) == 137
                        && ChargeProgressMath.displayPercent(1370L, 1000L, false) == 100,
                "HUD percentage must show 99%, 100%, and uncapped 137% without overflowing the bar");
        // The bar fraction is clamped separately from the label: 1370 of 1000 fills it to 1.0
        // while the uncapped label can still read 137.
        assertClose(helper, ChargeProgressMath.cappedProgress(999L, 1000L), 0.999F, "999 HUD progress");
        assertClose(helper, ChargeProgressMath.cappedProgress(1370L, 1000L), 1.0F, "overcharge HUD bar clamp");

        // The player's full-strength threshold and the NPC mega cost are checked together, so the
        // two paths cannot drift apart.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.SKY_SPLITTING_SWORD_AURA) == 1000L
                        && PlayerChargeTimeline.fullChargeTicks(Spell.SKY_SPLITTING_SWORD_AURA) == 9
                        && NpcSpellCaster.megaCost(Spell.SKY_SPLITTING_SWORD_AURA) == 120L,
                "NPC SKY completion must match the player's 100% threshold");
        // Here the player threshold is 1200 rather than 1000, while the NPC cost stays 120 like
        // SKY's.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.BUDDHA_FIRE_LOTUS) == 1200L
                        && PlayerChargeTimeline.fullChargeTicks(Spell.BUDDHA_FIRE_LOTUS) == 18
                        && NpcSpellCaster.megaCost(Spell.BUDDHA_FIRE_LOTUS) == 120L,
                "NPC Buddha Fire Lotus must preserve its legal 120% overcharge semantics");
        // TIME_STASIS readiness is compared with TimeStasisHandler.domainChargeQi() rather than a
        // literal, so both read the same source.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.STAR_FALL) == 1_000L
                        && PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS)
                        == TimeStasisHandler.domainChargeQi(),
                "STAR_FALL and TIME_STASIS readiness must stay at their existing 1000-Qi authority");

        // MAX_VALUE - 5 plus 10 would wrap to a negative long with plain addition; the expected
        // result is exactly Long.MAX_VALUE.
        CultivationData saturated = new CultivationData();
        saturated.setChargedQi(Long.MAX_VALUE - 5L);
        saturated.addChargedQi(10L);
        helper.m_246336_(saturated.getChargedQi() == Long.MAX_VALUE,
                "Uncapped chargedQi accumulation must saturate instead of wrapping negative");

        // Only the charging spell id and charged Qi are set, so the check shows the id alone makes
        // isCharging true after restore and that 1370 survives unclamped.
        CultivationData nbtSource = new CultivationData();
        nbtSource.setChargingSpellId(Spell.SKY_SPLITTING_SWORD_AURA.id());
        nbtSource.setChargedQi(1_370L);
        CultivationData nbtRestored = new CultivationData();
        nbtRestored.deserializeNBT(nbtSource.serializeNBT());
        helper.m_246336_(nbtRestored.isCharging() && nbtRestored.getChargedQi() == 1_370L,
                "NBT/network snapshots must preserve an uncapped 137% charge exactly");
        helper.m_177412_();
    }

    /**
     * Fires real Overworld releases at 999, 1000 and a forced 1370 and inspects the spawned aura
     * each time.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 60
    )
    public static void overworldSkySplittingRequiresExactFullCapForMega(GameTestHelper helper) {
        // Purging first removes fixtures left by an earlier failed run that would otherwise be
        // counted by requireOwnedAura.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000031001",
                "Charge100Overworld", helper.m_177449_(new BlockPos(8, 3, 8)));
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Snapshot of the capability before any change; the finally block deserializes it back so
        // the fake player's state does not leak.
        CompoundTag original = data.serializeNBT();
        SkySplittingSwordAuraEntity normal = null;
        SkySplittingSwordAuraEntity mega = null;
        try {
            // 999 of the 1000 cap with 2000 current Qi: one Qi short, so the release must be the
            // normal aura at the 999 curve value.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 999L, 2_000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            normal = requireOwnedAura(helper, level, player);
            helper.m_246336_(!normal.isMega(),
                    "Overworld 999/1000 charge must release the normal sword aura");
            assertClose(helper, normal.getDamage(), SpellScalingHelper.scaledDamageFloat(
                            player,
                            Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(999L)),
                    "production normal aura damage");
            // The aura is discarded and the local cleared before the next release, so
            // requireOwnedAura sees exactly one owned aura and the finally block does not touch it
            // twice.
            normal.m_146870_();
            normal = null;

            // Exactly 1000 reaches the cap, so the release must be mega at the 22.0 full-charge
            // base, scaled for this player.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1_000L, 2_000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            mega = requireOwnedAura(helper, level, player);
            helper.m_246336_(mega.isMega(),
                    "Overworld 1000/1000 charge must release the mega sword aura");
            assertClose(helper, mega.getDamage(), SpellScalingHelper.scaledDamageFloat(
                            player,
                            Spell.SKY_SPLITTING_SWORD_AURA,
                            22.0F),
                    "production 100% mega aura damage");
            mega.m_146870_();
            mega = null;

            // Direct capability mutation deliberately races the production cap handler.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1_370L, 2_000L);
            // 1370 is written directly, skipping the tick that would clamp to the Overworld cap;
            // the release must still be mega with damage clamped back to the 100% value.
            ChargeableSpellHandler.fireChargedSpell(player);
            mega = requireOwnedAura(helper, level, player);
            helper.m_246336_(mega.isMega(),
                    "A raced Overworld release must remain mega after defensive normalization");
            assertClose(helper, mega.getDamage(), SpellScalingHelper.scaledDamageFloat(
                            player,
                            Spell.SKY_SPLITTING_SWORD_AURA,
                            22.0F),
                    "Overworld release defense must clamp 137% back to 100% damage");
            helper.m_177412_();
        } finally {
            // Runs only when a check failed before the explicit discard, so an aura created
            // mid-test is not left in the level.
            if (normal != null && !normal.m_213877_()) {
                normal.m_146870_();
            }
            if (mega != null && !mega.m_213877_()) {
                mega.m_146870_();
            }
            data.deserializeNBT(original);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Checks that caps do not apply in the Nether, through both manual release and release on Qi
     * exhaustion.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 80
    )
    public static void nonOverworldCappedSpellsChargePastCapAndSkyExtrapolates(GameTestHelper helper) {
        // The Nether level is taken from the server; if it is missing the failed check is recorded
        // and the method returns before creating any fixture.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(level != null, "Non-Overworld charge regression requires the Nether level");
        if (level == null) {
            return;
        }
        BlockPos base = level.m_220360_().m_6630_(64);
        level.m_46745_(base);
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000031002",
                "Charge100Nether", base);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CompoundTag original = data.serializeNBT();
        // The probe is registered before any release so it records the aura at the moment it joins
        // the Nether level, not via a later area search.
        AuraJoinProbe probe = new AuraJoinProbe(level, player);
        SkySplittingSwordAuraEntity aura = null;
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            Map<Spell, Long> oldCaps = new LinkedHashMap<>();
            oldCaps.put(Spell.SKY_SPLITTING_SWORD_AURA, 1000L);
            oldCaps.put(Spell.BUDDHA_FIRE_LOTUS, 1000L);
            oldCaps.put(Spell.GREAT_FIREBALL, 100L);
            oldCaps.put(Spell.SWORD_CONVERGENCE, 100L);
            oldCaps.put(Spell.HEAVEN_PIERCING_CONE, 100L);
            // Each spell starts exactly at its old Overworld cap with 2000 Qi; one production tick
            // must push chargedQi above the cap and lower current Qi, which shows the extra charge
            // is paid for.
            for (Map.Entry<Spell, Long> entry : oldCaps.entrySet()) {
                prepareCharge(data, entry.getKey(), entry.getValue(), 2_000L);
                long qiBefore = data.getCurrentQi();
                tickPlayer(player);
                helper.m_246336_(data.isCharging()
                                && data.getChargedQi() > entry.getValue()
                                && data.getCurrentQi() < qiBefore,
                        "Nether production tick must exceed the old cap using paid Qi: "
                                + entry.getKey().id());
            }

            // 1370 of 1000 in the Nether is legal, so the expected damage is the extrapolated
            // curve value for 1370 (about 23.62 before scaling) rather than 22.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1_370L, 2_000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            // takeJoinedAura also clears the slot, so the later Qi-exhaustion release cannot be
            // confused with this aura.
            aura = probe.takeJoinedAura();
            helper.m_246336_(aura != null && !aura.m_213877_() && aura.isMega(),
                    "A 137% Nether release must commit one mega EntityJoinLevel transaction");
            assertClose(helper, aura.getDamage(), SpellScalingHelper.scaledDamageFloat(
                            player,
                            Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(1_370L)),
                    "production 137% extrapolated damage");
            aura.m_146870_();
            aura = null;

            // 1000 charged with only 1 Qi left: the first tick must turn that last Qi into charge
            // (1001, current 0) and keep charging.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1_000L, 1L);
            tickPlayer(player);
            helper.m_246336_(data.isCharging()
                            && data.getChargedQi() == 1_001L
                            && data.getCurrentQi() == 0L,
                    "The final available Qi must become real overcharge before auto-release");
            // The second tick finds no Qi left and must release on its own, ending the charge and
            // producing one mega aura at the 1001-Qi damage.
            tickPlayer(player);
            aura = probe.takeJoinedAura();
            helper.m_246336_(!data.isCharging() && aura != null && !aura.m_213877_()
                            && aura.isMega(),
                    "Qi exhaustion must auto-release one overcharged Nether mega transaction");
            assertClose(helper, aura.getDamage(), SpellScalingHelper.scaledDamageFloat(
                            player,
                            Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(1_001L)),
                    "production 1001-Qi extrapolated damage");
            helper.m_177412_();
        } finally {
            // The probe is unregistered first so cleanup discards cannot trigger it, then any aura
            // still held is discarded.
            MinecraftForge.EVENT_BUS.unregister(probe);
            if (aura != null && !aura.m_213877_()) {
                aura.m_146870_();
            }
            probe.discardCapturedAura();
            cleanupNonOverworldFixture(level, player, data, original);
        }
    }

    /**
     * Calls the dimension-change handler directly to see which charge sessions are cancelled when
     * the cap table changes across dimensions.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177042_ = 80
    )
    public static void overworldCapTransitionsCancelOnlyListedChargeSessions(GameTestHelper helper) {
        // Two fake players are used so each direction of travel starts from its own capability
        // state.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel overworld = helper.m_177100_();
        ServerLevel nether = overworld.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(nether != null, "Dimension transition regression requires the Nether level");
        if (nether == null) {
            return;
        }
        BlockPos netherBase = nether.m_220360_().m_6630_(64);
        nether.m_46745_(netherBase);
        ServerPlayer overworldPlayer = fakePlayer(helper, overworld,
                "00000000-0000-0000-0000-000000031003", "Charge100Return",
                helper.m_177449_(new BlockPos(12, 3, 12)));
        ServerPlayer netherPlayer = fakePlayer(helper, nether,
                "00000000-0000-0000-0000-000000031004", "Charge100Leave", netherBase);
        CultivationData overworldData = CultivationCapability.get(overworldPlayer).orElseThrow();
        CultivationData netherData = CultivationCapability.get(netherPlayer).orElseThrow();
        CompoundTag overworldOriginal = overworldData.serializeNBT();
        CompoundTag netherOriginal = netherData.serializeNBT();
        try {
            // The constructor arguments are the player, the dimension left and the dimension
            // entered; here the player enters the Overworld holding a 1370 charge, over its 1000
            // cap.
            prepareCharge(overworldData, Spell.SKY_SPLITTING_SWORD_AURA, 1_370L, 777L);
            long returnQi = overworldData.getCurrentQi();
            CapabilityEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    overworldPlayer, Level.f_46429_, Level.f_46428_));
            // Cancellation must leave the 777 Qi untouched and spawn no aura, so the overcharge is
            // neither fired nor refunded.
            helper.m_246336_(!overworldData.isCharging() && overworldData.getCurrentQi() == returnQi
                            && ownedAuras(overworld, overworldPlayer).isEmpty(),
                    "Nether-to-Overworld cap transition must cancel without firing or charging Qi");

            // 100 is exactly the Overworld fireball cap; on entering the Nether the session is
            // still dropped with Qi unchanged, so the uncapped charge begins anew.
            prepareCharge(netherData, Spell.GREAT_FIREBALL, 100L, 555L);
            long leaveQi = netherData.getCurrentQi();
            CapabilityEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    netherPlayer, Level.f_46428_, Level.f_46429_));
            helper.m_246336_(!netherData.isCharging() && netherData.getCurrentQi() == leaveQi,
                    "Overworld-to-Nether cap transition must start a fresh uncapped session");

            // Spells outside the cap table keep their 900 charge when entering the Overworld,
            // which shows the cancel applies only to listed spells.
            prepareCharge(overworldData, Spell.STAR_FALL, 900L, 444L);
            CapabilityEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    overworldPlayer, Level.f_46429_, Level.f_46428_));
            helper.m_246336_(overworldData.isCharging() && overworldData.getChargedQi() == 900L,
                    "Dimension cap handling must not alter STAR_FALL auto-fire semantics");
            prepareCharge(overworldData, Spell.TIME_STASIS, 900L, 333L);
            CapabilityEvents.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    overworldPlayer, Level.f_46429_, Level.f_46428_));
            helper.m_246336_(overworldData.isCharging() && overworldData.getChargedQi() == 900L,
                    "Dimension cap handling must not alter TIME_STASIS domain readiness semantics");
            helper.m_177412_();
        } finally {
            // Both snapshots are restored before quarantine so the fake players leave with their
            // original capability data.
            overworldData.deserializeNBT(overworldOriginal);
            netherData.deserializeNBT(netherOriginal);
            GameTestEntityIsolationHooks.quarantineFakePlayer(overworld, overworldPlayer);
            GameTestEntityIsolationHooks.quarantineFakePlayer(nether, netherPlayer);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * The player is centred on the block by adding 0.5 to x and z, with zero rotations, then
     * tagged so cleanup can find it.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid,
                                           String name, BlockPos position) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                0.0f, 0.0f);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * copyFrom with a fresh CultivationData wipes leftover state from the previous scenario before
     * the realm, spell set, current Qi and charge fields are set. The charge is written straight
     * into the capability, so no cap is applied on the way in.
     */
    private static void prepareCharge(CultivationData data, Spell spell, long chargedQi, long currentQi) {
        data.copyFrom(new CultivationData());
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.ensureSpellsForRealm();
        data.setCurrentQi(currentQi);
        data.setChargingSpellId(spell.id());
        data.setChargedQi(chargedQi);
    }

    /**
     * Calls the handler with an END-phase tick event directly, so each call runs one production
     * charge tick on demand without waiting for the server.
     */
    private static void tickPlayer(ServerPlayer player) {
        ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * Throws after the failed check so the caller never continues with a missing or ambiguous
     * aura.
     */
    private static SkySplittingSwordAuraEntity requireOwnedAura(GameTestHelper helper,
                                                                ServerLevel level,
                                                                ServerPlayer player) {
        List<SkySplittingSwordAuraEntity> auras = ownedAuras(level, player);
        helper.m_246336_(auras.size() == 1,
                "Expected exactly one production SKY aura, found " + auras.size());
        if (auras.size() != 1) {
            throw new IllegalStateException("Expected exactly one owned SKY aura");
        }
        return auras.get(0);
    }

    /**
     * Searches a box around the player's block, grown by 96.0 in every direction, keeping only
     * auras owned by this player and not flagged by m_213877_.
     */
    private static List<SkySplittingSwordAuraEntity> ownedAuras(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(SkySplittingSwordAuraEntity.class,
                new AABB(player.m_20183_()).m_82400_(96.0),
                aura -> aura.isOwnedBy(player) && !aura.m_213877_());
    }

    private static void discardOwnedAuras(ServerLevel level, ServerPlayer player) {
        ownedAuras(level, player).forEach(Entity::m_146870_);
    }

    /**
     * Discards the auras first, then restores the capability, then quarantines the player; there
     * is no purgeFixture here because the fixture lives in the Nether.
     */
    private static void cleanupNonOverworldFixture(ServerLevel level, ServerPlayer player,
                                                   CultivationData data, CompoundTag original) {
        discardOwnedAuras(level, player);
        data.deserializeNBT(original);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Event-bus listener that holds the latest sword aura owned by one player that joined one
     * level.
     */
    private static final class AuraJoinProbe {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private SkySplittingSwordAuraEntity joinedAura;

        private AuraJoinProbe(ServerLevel level, ServerPlayer owner) {
            this.level = level;
            this.owner = owner;
        }

        /**
         * LOWEST priority with receiveCanceled false means the probe sees the join only after
         * every other listener ran and none cancelled it, so a recorded aura is one that really
         * joined.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getLevel() == level
                    && event.getEntity() instanceof SkySplittingSwordAuraEntity aura
                    && aura.isOwnedBy(owner)) {
                joinedAura = aura;
            }
        }

        /**
         * Returns the captured aura and clears the slot, so each release is read exactly once and
         * a null means nothing joined since the last take.
         */
        private SkySplittingSwordAuraEntity takeJoinedAura() {
            SkySplittingSwordAuraEntity result = joinedAura;
            joinedAura = null;
            return result;
        }

        /**
         * Cleanup for an aura captured but never taken, for example when a check failed between
         * release and take.
         */
        private void discardCapturedAura() {
            if (joinedAura != null && !joinedAura.m_213877_()) {
                joinedAura.m_146870_();
            }
            joinedAura = null;
        }
    }

    /**
     * Absolute tolerance of 0.01: 21.994 passes against 22.0 only by being within that range. The
     * finite check makes NaN or infinite damage fail with the label and both values in the
     * message.
     */
    private static void assertClose(GameTestHelper helper, float actual, float expected, String label) {
        helper.m_246336_(Float.isFinite(actual) && Math.abs(actual - expected) <= 0.01F,
                label + " expected=" + expected + ", actual=" + actual);
    }
}
