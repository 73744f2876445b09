/*
 * Checks lifespan caps from LifespanHelper and the spell-creation age budget from
 * SpellBalanceTable on CultivationData records built in memory. Each test builds a fresh record
 * with fixture, sets bone age and other fields, then passes a condition and a message to
 * helper.m_246336_ and ends with helper.m_177412_. The cap is the realm's base lifespan times the
 * race multiplier, plus foundation-dao and essence bonuses. The creation budget is whatever life
 * is left above a 5-year reserve, and a record at or past its cap counts as exhausted in every
 * realm.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 壽元上限與凝書餘壽預算的回歸測試。
 *
 * <p>仙境壽元隨種族倍率縮放，道統與精血壽元在乘完之後疊上去；<b>任何境界都沒有豁免</b>，
 * 骨齡達上限即壽盡；凝書預算扣掉 5 年保留閘，凡人與築基照舊會被擋下。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LifespanImmortalGameTests {

    /**
     * Public, unlike TEMPLATE; all four tests use this batch name.
     */
    public static final String BATCH = "lifespanImmortal1531Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private LifespanImmortalGameTests() {
    }

    /**
     * 骨齡 10,695 的人族散仙：壽元上限 60,000、未壽盡，凝書預算完整且任何槽數都能通過保留閘。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void looseImmortalAtBoneAgeTenThousandSixHundredNinetyFiveCanStillForgeASpell(GameTestHelper helper) {
        // A human with no lineage; fixture skips setBloodline when the lineage is null.
        CultivationData loose = fixture(Race.HUMAN, null, Realm.LOOSE_IMMORTAL);
        loose.setBoneAge(10_695.0);
        helper.m_246336_(
                LifespanHelper.lifespanCap(loose) == 60_000,
                "散仙人族無道統的壽元上限必須是 60,000，實得 " + LifespanHelper.lifespanCap(loose));
        // Exhaustion depends only on bone age against the cap; 10,695 is far below 60,000.
        helper.m_246336_(!LifespanHelper.isExhausted(loose),
                "骨齡 10,695 遠低於 60,000，不該壽盡");
        // 餘壽預算：60,000 − 10,695 − 5 年保留＝49,300 年（每年 24,000 tick）
        long expectedBudgetTicks = 49_300L * 24_000;
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(loose) == expectedBudgetTicks,
                "凝書預算必須恢復成 49,300 年，實得 " + SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(loose)
                        + " tick");
        // Slot counts 0, 4 and 12 all have to fit inside the 49,300-year budget.
        helper.m_246336_(SpellBalanceTable.canAffordCustomSpellCreationAge(loose, 0)
                        && SpellBalanceTable.canAffordCustomSpellCreationAge(loose, 4)
                        && SpellBalanceTable.canAffordCustomSpellCreationAge(loose, 12),
                "空槽到滿槽的凝書都必須通過 5 年保留閘——這正是 v0.1.1531 之前被擋住的那一格");
        helper.m_177412_();
    }

    /**
     * 仙境基礎壽元與種族倍率：半妖 ×2、妖族 ×5，道統與精血壽元加在乘完之後。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void immortalRealmLifespanCapsScaleWithTheRaceMultiplier(GameTestHelper helper) {
        // 基礎壽元表本身：地仙 10 萬、散仙 6 萬、渡劫 6,000
        helper.m_246336_(Realm.TRUE_IMMORTAL.baseLifespan() == 100_000
                        && Realm.LOOSE_IMMORTAL.baseLifespan() == 60_000
                        && Realm.TRIBULATION_TRANSCENDENCE.baseLifespan() == 6_000,
                "基礎壽元表：地仙 100,000、散仙 60,000、渡劫維持 6,000");

        // 100,000 base, ×2 for a half-demon (200,000) and ×5 for a demon (500,000); XUAN_WU is the
        // lineage for both non-human cases.
        helper.m_246336_(LifespanHelper.lifespanCap(fixture(Race.HUMAN, null, Realm.TRUE_IMMORTAL)) == 100_000
                        && LifespanHelper.lifespanCap(fixture(Race.HALF_DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL)) == 200_000
                        && LifespanHelper.lifespanCap(fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL)) == 500_000,
                "地仙壽元 100,000／×2／×5");
        helper.m_246336_(LifespanHelper.lifespanCap(fixture(Race.HUMAN, null, Realm.LOOSE_IMMORTAL)) == 60_000
                        && LifespanHelper.lifespanCap(fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.LOOSE_IMMORTAL)) == 300_000,
                "散仙壽元 60,000／妖族 ×5");

        // 道統與精血壽元是照舊的加法，乘完之後疊上去
        CultivationData demonImmortal = fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL);
        // Demon true immortal: 100,000 × 5 = 500,000 before bonuses.
        demonImmortal.setFoundationDao(FoundationDao.HEAVEN);
        demonImmortal.setEssenceLifespanBonus(100);
        // 500,250 minus the 100 essence bonus leaves 150 from FoundationDao.HEAVEN, and that sum
        // only comes out this way if the bonuses are added after the ×5.
        helper.m_246336_(LifespanHelper.lifespanCap(demonImmortal) == 500_250,
                "道統與精血壽元照舊加在乘完之後，實得 " + LifespanHelper.lifespanCap(demonImmortal));
        helper.m_177412_();
    }

    /**
     * 每個境界到了自己的上限都必須壽盡，沒有任何境界是例外，包括地仙與散仙。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void noRealmIsExemptFromTheLifespanCapIncludingBothImmortalRealms(GameTestHelper helper) {
        // Each call gets a fresh fixture, because the helper leaves the record it checks at cap +
        // 500.
        assertAgesOutAtItsOwnCap(helper, fixture(Race.HUMAN, null, Realm.TRUE_IMMORTAL), 100_000);
        assertAgesOutAtItsOwnCap(helper, fixture(Race.HUMAN, null, Realm.LOOSE_IMMORTAL), 60_000);
        assertAgesOutAtItsOwnCap(helper, fixture(Race.DEMON, BeastLineage.XUAN_WU, Realm.TRUE_IMMORTAL), 500_000);
        // A non-immortal realm is included so the same rule is shown below the immortal realms,
        // with a cap of 4,000.
        assertAgesOutAtItsOwnCap(helper, fixture(Race.HUMAN, null, Realm.MAHAYANA), 4_000);
        // 地仙在保留線上：凝書預算歸零
        CultivationData immortal = fixture(Race.HUMAN, null, Realm.TRUE_IMMORTAL);
        // 100,000 − 99,995 leaves exactly the 5-year reserve, so the budget is 0 and even zero
        // slots fail.
        immortal.setBoneAge(99_995.0);
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(immortal) == 0L
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(immortal, 0),
                "地仙走到保留線上時，凝書預算必須跟凡人一樣歸零");
        helper.m_177412_();
    }

    /**
     * 凡人與築基的餘壽不足 5 年時，凝書必須被保留閘擋下；餘壽充足時放行。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void mortalAndFoundationBuildingStillHitTheFiveYearCreationReserve(GameTestHelper helper) {
        // 凡人壽元 100：骨齡 80 還剩 15 年；骨齡 96 只剩 4 年，凝書必須被 5 年保留閘攔下。
        CultivationData mortal = fixture(Race.HUMAN, null, Realm.MORTAL);
        // A mortal's cap comes from this stored lifespan, not from a realm table.
        mortal.setMortalLifespan(100);
        helper.m_246336_(LifespanHelper.lifespanCap(mortal) == 100, "凡人壽元照舊是開局抽的數字");
        // 100 − 80 = 20 years left, minus the 5-year reserve gives 15 usable years for 4 slots.
        mortal.setBoneAge(80.0);
        helper.m_246336_(SpellBalanceTable.canAffordCustomSpellCreationAge(mortal, 4),
                "80 歲的凡人還剩 15 年可用，1.2 歲的凝書必須放行");
        // Only 4 years left, below the reserve, so the budget is 0 and zero slots are refused.
        mortal.setBoneAge(96.0);
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(mortal) == 0L
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(mortal, 0),
                "96 歲的凡人只剩 4 年，必須被 5 年保留閘擋下");

        // 築基壽元 150 + 人道 30
        CultivationData foundation = fixture(Race.HUMAN, null, Realm.FOUNDATION_BUILDING);
        // Foundation building base 150 plus 30 for FoundationDao.HUMAN gives 180.
        foundation.setFoundationDao(FoundationDao.HUMAN);
        helper.m_246336_(LifespanHelper.lifespanCap(foundation) == 180,
                "人道築基壽元 150 + 30 = 180，實得 " + LifespanHelper.lifespanCap(foundation));
        // 180 − 100 − 5 = 75 usable years, enough for 12 slots.
        foundation.setBoneAge(100.0);
        helper.m_246336_(SpellBalanceTable.canAffordCustomSpellCreationAge(foundation, 12),
                "100 歲的築基還剩 75 年，滿槽凝書必須放行");
        // 180 − 176 = 4 years left, under the reserve, so creation is blocked.
        foundation.setBoneAge(176.0);
        helper.m_246336_(SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(foundation) == 0L
                        && !SpellBalanceTable.canAffordCustomSpellCreationAge(foundation, 0),
                "176 歲的築基只剩 4 年，必須被 5 年保留閘擋下");
        helper.m_177412_();
    }

    /**
     * Checks one record at cap − 1 (alive), exactly at cap (exhausted) and at cap + 500 (still
     * exhausted), so the boundary is inclusive at the cap. It changes the bone age of the record
     * passed in.
     */
    private static void assertAgesOutAtItsOwnCap(GameTestHelper helper, CultivationData data, int expectedCap) {
        int cap = LifespanHelper.lifespanCap(data);
        helper.m_246336_(cap == expectedCap, data.getRealm().id() + " 壽元上限應為 " + expectedCap + "，實得 " + cap);
        data.setBoneAge(cap - 1.0);
        helper.m_246336_(!LifespanHelper.isExhausted(data), data.getRealm().id() + " 在 cap 前一年不該壽盡");
        data.setBoneAge(cap);
        helper.m_246336_(LifespanHelper.isExhausted(data), data.getRealm().id() + " 骨齡達 cap 必須壽盡——沒有任何境界豁免大限");
        data.setBoneAge(cap + 500.0);
        helper.m_246336_(LifespanHelper.isExhausted(data), data.getRealm().id() + " 超過 cap 之後仍必須維持壽盡");
    }

    /**
     * Fills identity, race, optional bloodline and realm on a new CultivationData; bone age and
     * bonuses are left for the caller to set.
     */
    private static CultivationData fixture(Race race, BeastLineage lineage, Realm realm) {
        CultivationData data = new CultivationData();
        data.setIdentityId("gametest");
        data.setRace(race);
        if (lineage != null) {
            data.setBloodline(lineage);
        }
        data.setRealm(realm);
        return data;
    }
}
