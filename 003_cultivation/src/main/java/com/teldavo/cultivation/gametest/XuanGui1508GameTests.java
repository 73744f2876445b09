/*
 * A game test that spawns one 玄龜 on a stone pad and checks its state at birth: base and effective
 * max health, full health, a 真元 allocation matching the realm total, the unknown 解靈術 spell, and
 * the qi recovery number on the panel. It then advances the beast capability to 築基 and ticks the
 * entity by hand until the entity's realm catches up. After that it checks the new allocation,
 * that no axis lost points, the new maxQi and a full qi refill. The fixture builder tags the beast
 * so a purge can remove it, and a finally block discards and purges even when an assertion throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 玄龜: health, 真元 allocation, qi recovery and realm advancement of a freshly spawned beast. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class XuanGui1508GameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuanGuiBatch";

    private XuanGui1508GameTests() {}

    /** Ticks the entity by hand to advance time deterministically. */
    private static void tickOnce(Entity entity) {
        entity.f_19797_++; // tickCount
        entity.m_8119_();  // tick
    }

    /**
     * Builds a 9-by-9 stone floor at relative y=1 covering x and z from 0 to 8, so a beast placed
     * at y=2 inside it stands on stone.
     */
    private static XuanGuiEntity fresh(GameTestHelper helper, BlockPos relative) {
        ServerLevel level = helper.m_177100_();
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(level);
        // Fails immediately if the entity type returns no entity.
        if (beast == null) {
            throw new AssertionError("Could not create 玄龜");
        }
        BlockPos absolute = helper.m_177449_(relative);
        beast.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D,
                0.0F, 0.0F);
        // Tag the beast as a test fixture so it can be purged afterwards.
        GameTestEntityIsolationHooks.markFixture(helper, beast,
                "teldavo_gametest:xuan_gui_fixture");
        // Runs spawn finalization as a spawn-egg spawn with no group data or tag before the beast
        // is added to the level.
        beast.m_6518_(level, level.m_6436_(absolute), MobSpawnType.SPAWN_EGG, null, null);
        // Adding the beast returns whether the level accepted it; a refusal fails the test here.
        helper.m_246336_(level.m_7967_(beast), "玄龜 must enter the level");
        // Turns off the beast's AI so that only the manual ticks below act on it.
        beast.m_21557_(true);
        return beast;
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 120)
    public static void xuanGuiIsBornAtFullHealthAndReallocatesZhenyuanWhenItAdvances(
            GameTestHelper helper) {
        // Purges fixtures left by earlier runs before spawning a new one.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        XuanGuiEntity beast = fresh(helper, new BlockPos(3, 2, 3));
        try {
            // Base MAX_HEALTH stays 60; technique and 體質×10 bonuses ride the effective max health.
            double base = beast.m_21051_(Attributes.f_22276_).m_22115_();
            helper.m_246336_(Math.abs(base - 60.0D) < 0.000001D, "base MAX_HEALTH stays 60");
            int[] attrs = beast.getZhenyuanAttrs();
            int[] effective = beast.getEffectiveZhenyuanAttrs();
            // The expected effective max is the base of 60, plus the aggregated technique bonus,
            // plus the 體質 bonus computed from the effective allocation.
            double expectedMax = 60.0D + beast.getAggregatedTechniqueBonus().maxHp
                    + BeastZhenyuanRules.maxHealthBonus(effective);
            helper.m_246336_(Math.abs(beast.m_21233_() - expectedMax) < 0.01D,
                    "煉氣 玄龜 max health = 60 + technique + 體質×10, expected " + expectedMax
                            + " got " + beast.m_21233_());
            // Born at full effective health.
            helper.m_246336_(Math.abs(beast.m_21223_() - beast.m_21233_()) < 0.01F,
                    "a fresh 玄龜 is born at full effective health, got " + beast.m_21223_()
                            + "/" + beast.m_21233_());
            helper.m_246336_(BeastZhenyuanRules.sum(attrs)
                            == BeastZhenyuanRules.expectedTotal(Realm.QI_REFINING, beast.getSubStage()),
                    "煉氣 allocation conserves the realm total");
            helper.m_246336_(!beast.knowsSpell(Spell.SPIRIT_UNLOCK),
                    "煉氣 玄龜 does not know 解靈術 yet (元嬰 threshold)");
            // Natural qi recovery shown on the panel matches the rules.
            long panel = beast.getNaturalQiRecoveryPerSecond();
            helper.m_246336_(panel > 0L
                            && panel == BeastQiRecoveryRules.perSecond(beast),
                    "回氣 panel number is the rules number");
            // Advance the capability to 築基, then tick until the entity mirrors the new realm.
            BeastCultivationData data = BeastCapability.get(beast).orElseThrow(
                    () -> new AssertionError("missing BeastCapability"));
            // Adds only the shortfall up to the 築基 cost, never a negative amount. With a cost of
            // 1000 and 300 already accumulated, it adds 700; if 1200 were already accumulated, it
            // adds 0.
            data.addQi(Math.max(0L, BeastProgressionRules.advanceCost(Realm.FOUNDATION_BUILDING)
                    - data.getQiAccumulated()));
            data.advance();
            helper.m_246336_(data.getRealm() == Realm.FOUNDATION_BUILDING,
                    "capability advanced to 築基");
            // Ticks until tickCount % 20 is 19, so the following tick runs with a count that is a
            // multiple of 20; the next assertion expects the mirror to have updated by then. For
            // example, from 5 it ticks 14 times to reach 19, and the extra tick then runs at 20.
            while (beast.f_19797_ % 20 != 19) {
                tickOnce(beast);
            }
            tickOnce(beast);
            helper.m_246336_(beast.getRealm() == Realm.FOUNDATION_BUILDING,
                    "mirror caught up with the capability");
            int[] after = beast.getZhenyuanAttrs();
            helper.m_246336_(BeastZhenyuanRules.sum(after)
                            == BeastZhenyuanRules.expectedTotal(Realm.FOUNDATION_BUILDING, beast.getSubStage()),
                    "築基 allocation conserves the new total, got " + BeastZhenyuanRules.sum(after));
            // Compares each axis against the allocation taken before the advance, so promotion may
            // add to an axis but never take from it.
            for (int i = 0; i < after.length; i++) {
                helper.m_246336_(after[i] >= attrs[i],
                        "promotion only adds points (axis " + i + ")");
            }
            helper.m_246336_(beast.getMaxQi() == BeastZhenyuanRules.maxQiFor(
                            Realm.FOUNDATION_BUILDING, beast.getSubStage(),
                            beast.getEffectiveZhenyuanAttrs()),
                    "氣海 folded into the new realm's maxQi (妖族氣海 ×0.5)");
            helper.m_246336_(beast.getCurrentQi() == beast.getMaxQi(),
                    "realm change refills qi (existing 晉階即圓滿 rule)");
            helper.m_177412_();
        } finally {
            // Runs on both success and failure, so the beast and any tagged fixtures never outlive
            // the test.
            beast.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
