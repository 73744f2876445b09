/*
 * Game tests that drive the cultivation charge system with fake players and check exact numbers:
 * dimension charge caps, charged SKY damage, HUD percent and bar math, NPC readiness thresholds,
 * chargedQi saturation and NBT round trips. The three world tests share a pattern: create a fake
 * player, snapshot its CultivationData as NBT, call prepareCharge to reset the data and load a
 * charge, drive a production entry point (fireChargedSpell, onPlayerTick or
 * onPlayerChangedDimension), then inspect the resulting aura and Qi. Auras are found either by
 * scanning the level with ownedAuras or by the AuraJoinProbe listener on the Forge event bus. Each
 * world test restores its NBT snapshot and hands its fake players to GameTestEntityIsolationHooks
 * in a finally block, so a failed check still cleans up.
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
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Charge tests: per-dimension charge caps, charged damage formula, HUD display arithmetic,
 * NPC readiness, NBT round trips, and the production release, tick and dimension-change paths.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ChargeableSpellPhase3GameTests {
    private static final String BATCH = "chargeable_spell_phase3_charge_100";
    /**
     * Tag that fakePlayer passes to GameTestEntityIsolationHooks.markFixture for every fake player
     * created here.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:charge_phase3_fixture";

    /**
     * The class holds only static test methods, so the private constructor keeps it from being
     * instantiated.
     */
    private ChargeableSpellPhase3GameTests() {
    }

    /**
     * Tests the dimension cap table, the charged SKY damage formula at boundary charges, HUD
     * display arithmetic, the NPC's full-readiness rule, chargedQi saturation and NBT round trips.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void chargeRulesDamageHudAndNpcAuthorityAreExact(GameTestHelper helper) {
        // Expected Overworld caps per spell. LinkedHashMap keeps insertion order, so the spells
        // are checked in the listed order.
        Map<Spell, Long> overworldCaps = new LinkedHashMap<>();
        overworldCaps.put(Spell.SKY_SPLITTING_SWORD_AURA, 1000L);
        overworldCaps.put(Spell.BUDDHA_FIRE_LOTUS, 1000L);
        overworldCaps.put(Spell.GREAT_FIREBALL, 100L);
        overworldCaps.put(Spell.SWORD_CONVERGENCE, 100L);
        overworldCaps.put(Spell.HEAVEN_PIERCING_CONE, 100L);
        for (Map.Entry<Spell, Long> entry : overworldCaps.entrySet()) {
            Spell spell = entry.getKey();
            // Each listed spell must report its exact cap under the Overworld key and 0 under both
            // other keys; the failure message treats 0 as uncapped.
            helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, spell) == entry.getValue(),
                    "Overworld cap mismatch for " + spell.id());
            helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46429_, spell) == 0L
                            && ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46430_, spell) == 0L,
                    "Non-Overworld dimensions must uncap " + spell.id());
        }
        // STAR_FALL and TIME_STASIS also return 0 in the Overworld, so unlike the five listed
        // spells they are not capped even there.
        helper.m_246336_(ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, Spell.STAR_FALL) == 0L
                        && ChargeableSpellHandler.chargedQiCapForDimension(Level.f_46428_, Spell.TIME_STASIS) == 0L,
                "STAR_FALL and TIME_STASIS must remain outside the dimension cap table");

        // The expected damages fit 200 plus one tenth of the charge: 0 gives 200, 1000 gives 300,
        // and 1370 gives 200 + 137 = 337. The formula itself has no clamp at 1000.
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(0L), 200.0F, "zero-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(100L), 210.0F, "100-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(300L), 230.0F, "300-charge damage");
        // 999 gives 299.9, which a float cannot hold exactly; the 0.01 tolerance in assertClose
        // absorbs that difference.
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(999L), 299.9F, "999-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(1000L), 300.0F, "full-charge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(1370L), 337.0F, "137% overcharge damage");
        assertClose(helper, SpellBalanceTable.skySplittingChargedBaseDamage(2000L), 400.0F, "200% overcharge damage");
        // Long.MAX_VALUE stands for an unbounded charge. Only a finite result is required here,
        // not a specific number.
        helper.m_246336_(Float.isFinite(SpellBalanceTable.skySplittingChargedBaseDamage(Long.MAX_VALUE)),
                "Uncapped charge damage must remain finite at the long boundary");

        // displayPercent truncates rather than rounds: 999 of 1000 is 99.9% but must show 99. With
        // the third argument true the percent can pass 100 (1370 shows 137); with false it stops
        // at 100.
        helper.m_246336_(ChargeProgressMath.displayPercent(999L, 1000L, true) == 99
                        && ChargeProgressMath.displayPercent(1000L, 1000L, true) == 100
                        && ChargeProgressMath.displayPercent(1370L, 1000L, true) == 137
                        && ChargeProgressMath.displayPercent(1370L, 1000L, false) == 100,
                "HUD percentage must show 99%, 100%, and uncapped 137% without overflowing the bar");
        // cappedProgress is the bar fill fraction. 999/1000 gives 0.999, while 1370/1000 = 1.37
        // must be clamped to 1.0 so the bar never overflows.
        assertClose(helper, ChargeProgressMath.cappedProgress(999L, 1000L), 0.999F, "999 HUD progress");
        assertClose(helper, ChargeProgressMath.cappedProgress(1370L, 1000L), 1.0F, "overcharge HUD bar clamp");

        // The NPC mega cost must equal the player's full-strength charge, so an NPC counts as
        // ready exactly when a player would be at 100%. For SKY that is 1000 Qi, reached in 9
        // full-charge ticks.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.SKY_SPLITTING_SWORD_AURA) == 1000L
                        && PlayerChargeTimeline.fullChargeTicks(Spell.SKY_SPLITTING_SWORD_AURA) == 9
                        && NpcSpellCaster.megaCost(Spell.SKY_SPLITTING_SWORD_AURA) == 1000L,
                "NPC SKY completion must match the player's 100% threshold");
        // Buddha Fire Lotus is full at 1200 Qi, 120% of its 1000 cap, over 18 ticks. The NPC cost
        // must follow that same 1200.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.BUDDHA_FIRE_LOTUS) == 1200L
                        && PlayerChargeTimeline.fullChargeTicks(Spell.BUDDHA_FIRE_LOTUS) == 18
                        && NpcSpellCaster.megaCost(Spell.BUDDHA_FIRE_LOTUS) == 1200L,
                "NPC Buddha Fire Lotus must preserve its legal 120% overcharge semantics");
        // TIME_STASIS is compared with TimeStasisHandler.domainChargeQi() rather than a literal,
        // which ties readiness to the handler's own value.
        helper.m_246336_(PlayerChargeTimeline.fullStrengthBaseCharge(Spell.STAR_FALL) == 1000L
                        && PlayerChargeTimeline.fullStrengthBaseCharge(Spell.TIME_STASIS)
                        == TimeStasisHandler.domainChargeQi(),
                "STAR_FALL and TIME_STASIS readiness must stay at their existing 1000-Qi authority");

        // With plain long addition, Long.MAX_VALUE - 5 plus 10 would wrap to a negative number.
        // addChargedQi must stop at Long.MAX_VALUE instead.
        CultivationData saturated = new CultivationData();
        saturated.setChargedQi(Long.MAX_VALUE - 5L);
        saturated.addChargedQi(10L);
        helper.m_246336_(saturated.getChargedQi() == Long.MAX_VALUE,
                "Uncapped chargedQi accumulation must saturate instead of wrapping negative");

        // 1370 lies above the Overworld cap, so this round trip checks that serializing and
        // deserializing do not clamp the value. It also checks that the charging state, set
        // through the spell id, survives.
        CultivationData nbtSource = new CultivationData();
        nbtSource.setChargingSpellId(Spell.SKY_SPLITTING_SWORD_AURA.id());
        nbtSource.setChargedQi(1370L);
        CultivationData nbtRestored = new CultivationData();
        nbtRestored.deserializeNBT(nbtSource.serializeNBT());
        helper.m_246336_(nbtRestored.isCharging() && nbtRestored.getChargedQi() == 1370L,
                "NBT/network snapshots must preserve an uncapped 137% charge exactly");

        helper.m_177412_();
    }

    /**
     * Fires the production charged release in the Overworld: 999 Qi gives a normal aura, 1000 Qi a
     * mega aura, and 1370 Qi a mega aura clamped to 100% damage. Each aura is discarded before the
     * next release so exactly one owned aura exists at a time.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 60)
    public static void overworldSkySplittingRequiresExactFullCapForMega(GameTestHelper helper) {
        // purgeFixture runs both here and in finally, so it brackets the whole test.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000031001",
                "Charge100Overworld", helper.m_177449_(new BlockPos(8, 3, 8)));
        // orElseThrow stops the test at once if the fake player has no cultivation capability. The
        // cast requires the capability's value to be a CultivationData.
        CultivationData data = (CultivationData) CultivationCapability.get(player).orElseThrow();
        // Snapshot of the player's state before the test. finally deserializes it back, because
        // prepareCharge replaces the data wholesale.
        CompoundTag original = data.serializeNBT();
        // These are held outside try so that finally can still reach an aura left alive when a
        // check throws midway.
        SkySplittingSwordAuraEntity normal = null;
        SkySplittingSwordAuraEntity mega = null;
        try {
            // 999 Qi charged, one short of the 1000 Overworld cap, with 2000 current Qi.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 999L, 2000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            normal = requireOwnedAura(helper, level, player);
            helper.m_246336_(!normal.isMega(), "Overworld 999/1000 charge must release the normal sword aura");
            // Below full charge the linear formula still applies: base 299.9 for 999 Qi, then
            // scaled for this player by SpellScalingHelper.
            assertClose(helper, normal.getDamage(),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(999L)),
                    "production normal aura damage");
            normal.m_146870_();
            // Nulled so that finally skips this aura. requireOwnedAura on the next release then
            // sees only the new aura.
            normal = null;

            // Exactly 1000 reaches the cap, the smallest charge that must release a mega aura
            // here; its base damage is 300.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1000L, 2000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            mega = requireOwnedAura(helper, level, player);
            helper.m_246336_(mega.isMega(), "Overworld 1000/1000 charge must release the mega sword aura");
            assertClose(helper, mega.getDamage(),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.SKY_SPLITTING_SWORD_AURA, 300.0F),
                    "production 100% mega aura damage");
            mega.m_146870_();
            mega = null;

            // A charge above the Overworld cap must still release as a 100% mega aura.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1370L, 2000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            mega = requireOwnedAura(helper, level, player);
            helper.m_246336_(mega.isMega(), "A raced Overworld release must remain mega after defensive normalization");
            // The expected base is 300, not the 337 the formula gives for 1370, because the
            // Overworld release must treat the charge as capped at 1000.
            assertClose(helper, mega.getDamage(),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.SKY_SPLITTING_SWORD_AURA, 300.0F),
                    "Overworld release defense must clamp 137% back to 100% damage");
            helper.m_177412_();
        } finally {
            // Either aura can still be live if a check threw between its release and its removal.
            // An aura whose m_213877_ already reports true is left alone.
            if (normal != null && !normal.m_213877_()) {
                normal.m_146870_();
            }
            if (mega != null && !mega.m_213877_()) {
                mega.m_146870_();
            }
            // The data is put back before the player is quarantined.
            data.deserializeNBT(original);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Executes production ticks in the Nether for every old-cap spell and checks that paid Qi
     * crosses the former threshold, then checks the extrapolated damage of an overcharged SKY
     * release and of the auto-release triggered when Qi runs out.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80)
    public static void nonOverworldCappedSpellsChargePastCapAndSkyExtrapolates(GameTestHelper helper) {
        // The test template lives in the Overworld, so the Nether level is looked up from the
        // server by its key, and that lookup can return null.
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(level != null, "Non-Overworld charge regression requires the Nether level");
        // The early return after the report keeps everything below from dereferencing a null
        // level.
        if (level == null) {
            return;
        }
        BlockPos base = level.m_220360_().m_6630_(64);
        level.m_46745_(base);
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000031002",
                "Charge100Nether", base);
        CultivationData data = (CultivationData) CultivationCapability.get(player).orElseThrow();
        CompoundTag original = data.serializeNBT();
        // The probe captures the aura as it joins the level. It is registered before any release
        // and unregistered in finally, so it stops listening once the test ends.
        AuraJoinProbe probe = new AuraJoinProbe(level, player);
        SkySplittingSwordAuraEntity aura = null;
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            // Same spells and caps as the Overworld table. Here they are the values each Nether
            // charge must rise past.
            Map<Spell, Long> oldCaps = new LinkedHashMap<>();
            oldCaps.put(Spell.SKY_SPLITTING_SWORD_AURA, 1000L);
            oldCaps.put(Spell.BUDDHA_FIRE_LOTUS, 1000L);
            oldCaps.put(Spell.GREAT_FIREBALL, 100L);
            oldCaps.put(Spell.SWORD_CONVERGENCE, 100L);
            oldCaps.put(Spell.HEAVEN_PIERCING_CONE, 100L);
            for (Map.Entry<Spell, Long> entry : oldCaps.entrySet()) {
                // Each spell starts exactly at its old cap with 2000 current Qi. A single tick
                // must then raise chargedQi above the cap and spend current Qi.
                prepareCharge(data, entry.getKey(), entry.getValue(), 2000L);
                long qiBefore = data.getCurrentQi();
                tickPlayer(player);
                helper.m_246336_(data.isCharging() && data.getChargedQi() > entry.getValue()
                                && data.getCurrentQi() < qiBefore,
                        "Nether production tick must exceed the old cap using paid Qi: " + entry.getKey().id());
            }

            // In the Nether 1370 is not clamped, so the mega aura's base damage is the
            // extrapolated 337 instead of 300.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1370L, 2000L);
            ChargeableSpellHandler.fireChargedSpell(player);
            // takeJoinedAura clears the probe, so the later auto-release check cannot reuse this
            // aura.
            aura = probe.takeJoinedAura();
            helper.m_246336_(aura != null && !aura.m_213877_() && aura.isMega(),
                    "A 137% Nether release must commit one mega EntityJoinLevel transaction");
            assertClose(helper, aura.getDamage(),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(1370L)),
                    "production 137% extrapolated damage");
            aura.m_146870_();
            aura = null;

            // Charge 1000 with only 1 Qi left. The first tick must turn that last Qi into charge
            // (1000 + 1 = 1001, Qi 0), and the second tick, finding no Qi, must release.
            prepareCharge(data, Spell.SKY_SPLITTING_SWORD_AURA, 1000L, 1L);
            tickPlayer(player);
            helper.m_246336_(data.isCharging() && data.getChargedQi() == 1001L && data.getCurrentQi() == 0L,
                    "The final available Qi must become real overcharge before auto-release");
            tickPlayer(player);
            aura = probe.takeJoinedAura();
            helper.m_246336_(!data.isCharging() && aura != null && !aura.m_213877_() && aura.isMega(),
                    "Qi exhaustion must auto-release one overcharged Nether mega transaction");
            // Base damage is 200 + 1001/10 = 300.1, just above full charge.
            assertClose(helper, aura.getDamage(),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.SKY_SPLITTING_SWORD_AURA,
                            SpellBalanceTable.skySplittingChargedBaseDamage(1001L)),
                    "production 1001-Qi extrapolated damage");
            helper.m_177412_();
        } finally {
            // Unregistered first so that no join event during cleanup refills the probe.
            MinecraftForge.EVENT_BUS.unregister(probe);
            if (aura != null && !aura.m_213877_()) {
                aura.m_146870_();
            }
            // Covers an aura that joined but was never taken because a check threw first.
            probe.discardCapturedAura();
            cleanupNonOverworldFixture(level, player, data, original);
        }
    }

    /**
     * Exercises both dimension-transition directions through the production PlayerChangedDimension
     * handler. Listed capped sessions cancel without firing or spending Qi, while STAR_FALL and
     * TIME_STASIS sessions keep their charge.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 80)
    public static void overworldCapTransitionsCancelOnlyListedChargeSessions(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel overworld = helper.m_177100_();
        // The Nether is taken from the same server as the Overworld test level.
        ServerLevel nether = overworld.m_7654_().m_129880_(Level.f_46429_);
        helper.m_246336_(nether != null, "Dimension transition regression requires the Nether level");
        if (nether == null) {
            return;
        }
        BlockPos netherBase = nether.m_220360_().m_6630_(64);
        nether.m_46745_(netherBase);
        // One fake player per level, so each transition direction starts from its own player and
        // its own data.
        ServerPlayer overworldPlayer = fakePlayer(helper, overworld, "00000000-0000-0000-0000-000000031003",
                "Charge100Return", helper.m_177449_(new BlockPos(12, 3, 12)));
        ServerPlayer netherPlayer = fakePlayer(helper, nether, "00000000-0000-0000-0000-000000031004",
                "Charge100Leave", netherBase);
        CultivationData overworldData = (CultivationData) CultivationCapability.get(overworldPlayer).orElseThrow();
        CultivationData netherData = (CultivationData) CultivationCapability.get(netherPlayer).orElseThrow();
        CompoundTag overworldOriginal = overworldData.serializeNBT();
        CompoundTag netherOriginal = netherData.serializeNBT();
        try {
            // Overcharged SKY at 1370 with 777 Qi. The event below goes from the Nether to the
            // Overworld, the direction in which the cap starts to apply.
            prepareCharge(overworldData, Spell.SKY_SPLITTING_SWORD_AURA, 1370L, 777L);
            long returnQi = overworldData.getCurrentQi();
            // The handler is called directly with a built event instead of a real teleport. The
            // arguments are the player, the from-key and the to-key.
            CapabilityEvents.onPlayerChangedDimension(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerChangedDimensionEvent(overworldPlayer, Level.f_46429_, Level.f_46428_));
            // Cancelling means charging stops, current Qi stays at 777 with nothing spent or
            // refunded, and the player owns no aura afterwards.
            helper.m_246336_(!overworldData.isCharging() && overworldData.getCurrentQi() == returnQi
                            && ownedAuras(overworld, overworldPlayer).isEmpty(),
                    "Nether-to-Overworld cap transition must cancel without firing or charging Qi");

            // GREAT_FIREBALL at its 100 cap with 555 Qi, moving from the Overworld to the Nether
            // where the cap no longer applies. The session must still end, with Qi unchanged.
            prepareCharge(netherData, Spell.GREAT_FIREBALL, 100L, 555L);
            long leaveQi = netherData.getCurrentQi();
            CapabilityEvents.onPlayerChangedDimension(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerChangedDimensionEvent(netherPlayer, Level.f_46428_, Level.f_46429_));
            helper.m_246336_(!netherData.isCharging() && netherData.getCurrentQi() == leaveQi,
                    "Overworld-to-Nether cap transition must start a fresh uncapped session");

            // Same Nether-to-Overworld move as the first case, but STAR_FALL must keep charging
            // with chargedQi still at 900.
            prepareCharge(overworldData, Spell.STAR_FALL, 900L, 444L);
            CapabilityEvents.onPlayerChangedDimension(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerChangedDimensionEvent(overworldPlayer, Level.f_46429_, Level.f_46428_));
            helper.m_246336_(overworldData.isCharging() && overworldData.getChargedQi() == 900L,
                    "Dimension cap handling must not alter STAR_FALL auto-fire semantics");
            // TIME_STASIS gets the same move and must likewise stay charging at 900.
            prepareCharge(overworldData, Spell.TIME_STASIS, 900L, 333L);
            CapabilityEvents.onPlayerChangedDimension(new net.minecraftforge.event.entity.player
                    .PlayerEvent.PlayerChangedDimensionEvent(overworldPlayer, Level.f_46429_, Level.f_46428_));
            helper.m_246336_(overworldData.isCharging() && overworldData.getChargedQi() == 900L,
                    "Dimension cap handling must not alter TIME_STASIS domain readiness semantics");
            helper.m_177412_();
        } finally {
            overworldData.deserializeNBT(overworldOriginal);
            netherData.deserializeNBT(netherOriginal);
            GameTestEntityIsolationHooks.quarantineFakePlayer(overworld, overworldPlayer);
            GameTestEntityIsolationHooks.quarantineFakePlayer(nether, netherPlayer);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Gets a fake player for the given profile and passes x and z plus 0.5, the middle of the
     * position's block. It is then tagged as a fixture with FIXTURE_TAG.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level, String uuid, String name,
                                           BlockPos position) {
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Resets the data to a fresh CultivationData so nothing from an earlier step leaks in. It then
     * sets the TRUE_IMMORTAL realm and calls ensureSpellsForRealm before loading the Qi and the
     * charge. The reset must come first, since it would wipe anything set before it.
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
     * Calls the handler directly with an END-phase tick, so ChargeableSpellHandler runs exactly
     * once and no other tick listeners take part.
     */
    private static void tickPlayer(ServerPlayer player) {
        ChargeableSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * A count other than one is reported through the helper and then thrown, so callers never
     * index an empty list or pick one of several auras.
     */
    private static SkySplittingSwordAuraEntity requireOwnedAura(GameTestHelper helper, ServerLevel level,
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
     * The search box is built from the player's block position with 96.0. Only auras owned by this
     * player whose m_213877_ is false are kept.
     */
    private static List<SkySplittingSwordAuraEntity> ownedAuras(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(SkySplittingSwordAuraEntity.class,
                new AABB(player.m_20183_()).m_82400_(96.0D),
                aura -> aura.isOwnedBy(player) && !aura.m_213877_());
    }

    /**
     * Called only from the Nether cleanup, to remove any aura the player still owns near its
     * position.
     */
    private static void discardOwnedAuras(ServerLevel level, ServerPlayer player) {
        ownedAuras(level, player).forEach(Entity::m_146870_);
    }

    /**
     * The aura search uses the player's current position, so it runs before the player is
     * quarantined. The data snapshot is restored in between.
     */
    private static void cleanupNonOverworldFixture(ServerLevel level, ServerPlayer player, CultivationData data,
                                                   CompoundTag original) {
        discardOwnedAuras(level, player);
        data.deserializeNBT(original);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /** Records the owner's SKY aura when it joins the level, without cancelling or changing it. */
    private static final class AuraJoinProbe {
        private final ServerLevel level;
        private final ServerPlayer owner;
        /**
         * Holds the last matching aura seen; a later join replaces it, and takeJoinedAura or
         * discardCapturedAura clear it.
         */
        private SkySplittingSwordAuraEntity joinedAura;

        private AuraJoinProbe(ServerLevel level, ServerPlayer owner) {
            this.level = level;
            this.owner = owner;
        }

        /**
         * LOWEST priority and receiveCanceled = false make the probe run after other listeners and
         * skip joins that another listener cancelled. It therefore records only auras that do
         * join.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Only auras in the probe's own level and owned by its owner are kept; other players'
            // auras and other levels are ignored.
            if (event.getLevel() == level && event.getEntity() instanceof SkySplittingSwordAuraEntity aura
                    && aura.isOwnedBy(owner)) {
                joinedAura = aura;
            }
        }

        /**
         * Returns null when no aura has joined since the last take.
         */
        private SkySplittingSwordAuraEntity takeJoinedAura() {
            SkySplittingSwordAuraEntity result = joinedAura;
            joinedAura = null;
            return result;
        }

        private void discardCapturedAura() {
            if (joinedAura != null && !joinedAura.m_213877_()) {
                joinedAura.m_146870_();
            }
            joinedAura = null;
        }
    }

    /**
     * Passes only when actual is finite and within 0.01 of expected, so a NaN or infinite actual
     * always fails. The message carries both numbers.
     */
    private static void assertClose(GameTestHelper helper, float actual, float expected, String label) {
        helper.m_246336_(Float.isFinite(actual) && Math.abs(actual - expected) <= 0.01F,
                label + " expected=" + expected + ", actual=" + actual);
    }
}
