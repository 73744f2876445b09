/*
 * Checks which spells and techniques each cultivation realm may learn, first as pure rule tables
 * and then by using real spell and technique books held by fake players. The tables are positional
 * arrays indexed by enum ordinals, so they pin down both the rules and the order of the enum
 * constants. Pure-data tests also cover how the opt-out preference survives NBT save and load,
 * capability cloning and new-life reset. The two book tests each reset a fake player's capability
 * to defaults, change the realm and preference step by step, and clear and quarantine the player
 * in a finally block even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** GameTests for the realm learning boundary exercised through real inventory use. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RealmLearningRestrictionGameTests {
    /**
     * Batch name that every test in this class passes to its annotation, so they are scheduled
     * together.
     */
    public static final String BATCH = "realmLearningRestrictionBatch";

    private RealmLearningRestrictionGameTests() {}

    /**
     * Pure rule-table test: it only calls static rules and makes no use of the empty template's
     * world.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 20)
    public static void techniquesAreUngatedWhileSpellBoundariesRemain(GameTestHelper helper) {
        // Expected highest learnable spell tier, indexed by Realm ordinal; for example, the realm
        // with ordinal 3 expects MID, and the last four realms all expect IMMORTAL.
        ItemTier[] spellMaximums = {ItemTier.LOW, ItemTier.LOW, ItemTier.LOW,
                ItemTier.MID, ItemTier.MID, ItemTier.HIGH, ItemTier.HIGH,
                ItemTier.SUPREME, ItemTier.IMMORTAL, ItemTier.IMMORTAL,
                ItemTier.IMMORTAL, ItemTier.IMMORTAL};
        Realm[] realms = Realm.values();
        // Guards the positional table: adding or removing a Realm constant fails here first, not
        // as an out-of-bounds index in the loop.
        helper.m_246336_(realms.length == spellMaximums.length,
                "The explicit spell-learning table must cover every realm exactly once");
        for (Realm realm : realms) {
            ItemTier expectedSpellMaximum = spellMaximums[realm.ordinal()];
            helper.m_246336_(RealmLearningRules.maximumSpellTier(realm) == expectedSpellMaximum,
                    realm.id() + " spell ceiling must be " + expectedSpellMaximum);
            for (Spell spell : Spell.values()) {
                // Admission is an ordinal comparison, so a spell is accepted when its tier sits at
                // or below the ceiling; a MID spell passes at a MID or higher ceiling and fails at
                // LOW.
                boolean expected = spell.tier().ordinal() <= expectedSpellMaximum.ordinal();
                helper.m_246336_(RealmLearningRules.canLearnSpellAtRealm(realm, spell) == expected,
                        realm.id() + " spell admission mismatch for " + spell.id());
            }
            // Techniques have no realm ceiling, so every realm must accept every Technique
            // constant.
            for (Technique technique : Technique.values()) {
                helper.m_246336_(RealmLearningRules.canLearnTechniqueAtRealm(realm, technique),
                        realm.id() + " must admit every non-null technique, including " + technique.id());
            }
        }
        // Lowest realm at which each spell tier may be learned, indexed by ItemTier ordinal; an
        // extra ItemTier constant would throw an index error instead of failing a helper check.
        Realm[] spellFloors = {Realm.MORTAL, Realm.GOLDEN_CORE, Realm.SOUL_FORMATION,
                Realm.BODY_INTEGRATION, Realm.MAHAYANA};
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(RealmLearningRules.requiredRealmForSpellTier(tier)
                            == spellFloors[tier.ordinal()],
                    tier.id() + " spell floor must match the ratified table");
        }
        // Null inputs: spells fall back to the lowest tier, techniques are rejected only when null.
        helper.m_246336_(RealmLearningRules.maximumSpellTier(null) == ItemTier.LOW
                        && !RealmLearningRules.canLearnSpellAtRealm(null, null)
                        && !RealmLearningRules.canLearnTechniqueAtRealm(null, null)
                        && !RealmLearningRules.canLearnTechniqueAtRealm(Realm.MORTAL, null)
                        && RealmLearningRules.canLearnTechniqueAtRealm(null,
                        Technique.BLOODTHIRST_DEMON_ART),
                "Technique content must fail closed only on null; spell defaults remain unchanged");
        // Casting is gated apart from learning: Star Fall is refused one realm below Mahayana,
        // while Immortal Incantation stays usable at Mortal.
        helper.m_246336_(!Spell.canUseAtRealm(Spell.STAR_FALL, Realm.BODY_INTEGRATION)
                        && Spell.canUseAtRealm(Spell.STAR_FALL, Realm.MAHAYANA)
                        && Spell.STAR_FALL.requiredCastRealm() == Realm.MAHAYANA
                        && Spell.canUseAtRealm(Spell.IMMORTAL_INCANTATION, Realm.MORTAL),
                "Immortal active casting must start at Mahayana without gating passive arts");
        // Reached only if no earlier check threw, which completes the test.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 20)
    public static void preferencePersistsAndIsTheOnlyStateKeptByNewLifeReset(GameTestHelper helper) {
        CultivationData fresh = new CultivationData();
        helper.m_246336_(fresh.isRealmLearningRestrictionsEnabled(),
                "Fresh characters must default to realm learning restrictions enabled");
        // Disables the preference so every later step checks that the non-default value is carried
        // through.
        fresh.setRealmLearningRestrictionsEnabled(false);

        CultivationData restored = new CultivationData();
        restored.deserializeNBT(fresh.serializeNBT());
        helper.m_246336_(!restored.isRealmLearningRestrictionsEnabled(),
                "The disabled preference must survive NBT round-trip");
        // Builds a save in the older format by removing the preference key from a fresh
        // serialization.
        CompoundTag legacy = fresh.serializeNBT();
        legacy.m_128473_("realmLearningRestrictionsEnabled");
        CultivationData legacyLoaded = new CultivationData();
        // Set to false before loading so that an enabled result can only come from deserializeNBT
        // defaulting a missing key, not from the constructor default.
        legacyLoaded.setRealmLearningRestrictionsEnabled(false);
        legacyLoaded.deserializeNBT(legacy);
        helper.m_246336_(legacyLoaded.isRealmLearningRestrictionsEnabled(),
                "A legacy save with no preference key must migrate to enabled");
        CultivationData copied = new CultivationData();
        // copyFrom must carry the flag over; restored still holds the disabled value from the
        // round-trip above.
        copied.copyFrom(restored);
        helper.m_246336_(!copied.isRealmLearningRestrictionsEnabled(),
                "Capability cloning must preserve the preference");

        // Moves every other piece of state away from its default so the reset below has something
        // to clear in each field.
        copied.setRealm(Realm.TRUE_IMMORTAL);
        copied.setSubStage(SubStage.PEAK);
        copied.setCurrentQi(copied.getMaxQi());
        copied.setSpiritRoot(SpiritRoot.HEAVENLY_WOOD);
        copied.setPhysique(Physique.IMMORTAL_BODY);
        copied.learnSpell(Spell.STAR_FALL);
        copied.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
        copied.setDifuReincarnationEntries(4);
        copied.setReincarnationPending(true);
        copied.setBodyDefenseEnabled(false);
        copied.setSpellTerrainDestructionEnabled(false);

        copied.resetForNewLifePreservingPreferences();
        helper.m_246336_(!copied.isRealmLearningRestrictionsEnabled(),
                "New-life reset must preserve the player's realm-learning preference");
        // Each field must be back at its default, including the terrain-destruction preference,
        // which must also count as not yet initialized.
        helper.m_246336_(copied.getRealm() == Realm.MORTAL
                        && copied.getSubStage() == SubStage.EARLY
                        && copied.getCurrentQi() == 0
                        && copied.getSpiritRoot() == SpiritRoot.NONE
                        && copied.getPhysique() == Physique.MORTAL_BODY
                        && copied.getLearnedSpells().isEmpty()
                        && copied.getLearnedTechniques().isEmpty()
                        && copied.getDifuReincarnationEntries() == 0
                        && !copied.isReincarnationPending()
                        && copied.isBodyDefenseEnabled()
                        && copied.isSpellTerrainDestructionEnabled()
                        && !copied.isSpellTerrainDestructionPreferenceInitialized(),
                "New-life reset must not accidentally preserve any other cultivation state");
        helper.m_177412_();
    }

    /**
     * Book-use test on a real fake player; it needs a level, unlike the two pure-data tests.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 30)
    public static void techniqueBooksIgnoreRealmWhileSpellBooksRemainGated(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(level, "00000000-0000-0000-0000-000000014671",
                "RealmBookBoundary");
        // The fake player must carry the cultivation capability; if it is absent, orElseThrow
        // fails the test at once.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Resets the capability to defaults, so restrictions start enabled no matter what a cached
        // fake player held before.
        data.copyFrom(new CultivationData());
        // The finally block runs even when a helper check throws, so the player's inventory and
        // isolation are always cleaned up.
        try {
            data.setRealm(Realm.BODY_INTEGRATION);
            // A returned count of 1 means the book stayed in hand, so a blocked use must leave
            // both the spell list and the stack untouched.
            int blockedSpellCount = useSpellBook(helper, level, player, Spell.STAR_FALL);
            helper.m_246336_(!data.hasSpell(Spell.STAR_FALL) && blockedSpellCount == 1,
                    "Body Integration must reject an immortal spell book without consuming it");

            data.setRealm(Realm.MAHAYANA);
            // Mahayana is the floor for the immortal tier, so the same book is now learned and its
            // stack drops to 0.
            int learnedSpellCount = useSpellBook(helper, level, player, Spell.STAR_FALL);
            helper.m_246336_(data.hasSpell(Spell.STAR_FALL) && learnedSpellCount == 0,
                    "Mahayana must learn and consume an immortal spell book");

            // The technique branch remains outside the realm gate while spell
            // books above retain theirs.
            data.setRealm(Realm.MORTAL);
            // Dropping back to Mortal shows that the technique book is learned despite the lowest
            // realm.
            int learnedTechniqueCount = useTechniqueBook(helper, level, player,
                    Technique.BLOODTHIRST_DEMON_ART);
            helper.m_246336_(data.getLearnedTechniques().contains(
                            Technique.BLOODTHIRST_DEMON_ART.id()) && learnedTechniqueCount == 0,
                    "A Mortal must learn and consume a generic immortal technique book");
            helper.m_177412_();
        } finally {
            // Empties the inventory so leftover books cannot carry over to the next test that gets
            // this fake player.
            player.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 30)
    public static void disabledGateBypassesOnlyLearningTierNotOtherPrerequisites(GameTestHelper helper) {
        // Distinct profile from the other book test, so the two tests get separate fake players.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(level, "00000000-0000-0000-0000-000000014672",
                "RealmBookOptOut");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(new CultivationData());
        // Opt-out set before any book use; the rest of the test checks what this switch does not
        // bypass.
        data.setRealmLearningRestrictionsEnabled(false);
        try {
            // The player is still Mortal here, so learning Star Fall shows the book gate is off,
            // while isSpellUsable and canCastAtRealm stay false.
            int starFallCount = useSpellBook(helper, level, player, Spell.STAR_FALL);
            helper.m_246336_(data.hasSpell(Spell.STAR_FALL)
                            && !data.isSpellUsable(Spell.STAR_FALL)
                            && !Spell.canCastAtRealm(Spell.STAR_FALL, Realm.MORTAL)
                            && starFallCount == 0,
                    "Opt-out may consume and learn Star Fall early but must not bypass its cast gate");

            // A charge authorized while in Mahayana is a live server-side action.
            // Demoting the character must stop and discard it immediately instead
            // of allowing stale hold or release packets to use the old authority.
            data.setRealm(Realm.MAHAYANA);
            // Builds a live charge while authorized: full Qi, Star Fall as the charging spell and
            // 1000 charged Qi.
            data.setCurrentQi(data.getMaxQi());
            data.setChargingSpellId(Spell.STAR_FALL.id());
            data.setChargedQi(1000L);
            // Demotes below the cast floor while the charge is still marked active.
            data.setRealm(Realm.BODY_INTEGRATION);
            // Qi is read after demotion, so the check proves that cancelling neither spends nor
            // refunds Qi.
            long tickBlockedQi = data.getCurrentQi();
            // The enforcement hook must return false and clear the charging state in the same
            // call.
            helper.m_246336_(!ChargeableSpellHandler.enforceChargingRealmForGameTest(player)
                            && !data.isCharging() && data.getCurrentQi() == tickBlockedQi,
                    "Server charge tick must cancel an Immortal hold immediately after demotion");
            // The previous step cleared the charge, so it is rebuilt the same way to test the
            // release path on its own.
            data.setRealm(Realm.MAHAYANA);
            data.setCurrentQi(data.getMaxQi());
            data.setChargingSpellId(Spell.STAR_FALL.id());
            data.setChargedQi(1000L);
            data.setRealm(Realm.BODY_INTEGRATION);
            long releaseBlockedQi = data.getCurrentQi();
            // Counts meteors in a box grown by 128 around the player before release, so a spawn
            // would show up as a change in count.
            int meteorCount = level.m_45976_(MeteorEntity.class,
                    player.m_20191_().m_82400_(128.0)).size();
            // Fires the release path directly; the character is now in Body Integration.
            ChargeableSpellHandler.fireChargedSpell(player);
            helper.m_246336_(!data.isCharging() && data.getCurrentQi() == releaseBlockedQi
                            && level.m_45976_(MeteorEntity.class,
                                    player.m_20191_().m_82400_(128.0)).size() == meteorCount,
                    "Release packet must fail closed after demotion without spawning a meteor");

            // Technique books ignore the preference, but aptitude failures still apply.
            data.setRealmLearningRestrictionsEnabled(true);
            // Realm is still Body Integration and restrictions are enabled again, yet this
            // technique book is learned and consumed.
            int demonArtCount = useTechniqueBook(helper, level, player, Technique.WANJIAN_GUIXU);
            helper.m_246336_(data.getLearnedTechniques().contains(Technique.WANJIAN_GUIXU.id())
                            && demonArtCount == 0,
                    "Technique books must ignore the preference and realm while spell gates remain enabled");
            // Mortal with no spirit root gives the Qingdi technique an aptitude to fail on,
            // separate from any realm rule.
            data.setRealm(Realm.MORTAL);
            data.setSpiritRoot(SpiritRoot.NONE);
            int qingdiCount = useTechniqueBook(helper, level, player, Technique.QINGDI_LONGEVITY);
            // A count of 1 shows the failed attempt kept the book as well as refusing the
            // technique.
            helper.m_246336_(!data.getLearnedTechniques().contains(
                            Technique.QINGDI_LONGEVITY.id()) && qingdiCount == 1,
                    "Realm-free technique learning must not bypass Qingdi aptitude failures");

            // With the opt-out on again, Soul Hook must still fail, and stay unconsumed, because
            // of a prerequisite other than realm in this Mortal, rootless state.
            data.setRealmLearningRestrictionsEnabled(false);
            int soulHookCount = useSpellBook(helper, level, player, Spell.SOUL_HOOK);
            helper.m_246336_(!data.hasSpell(Spell.SOUL_HOOK) && soulHookCount == 1,
                    "Opt-out must not consume or bypass Soul Hook prerequisite failures");
            helper.m_177412_();
        } finally {
            player.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    /**
     * Gets a fake player for the given profile and changes one ability flag before returning it.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, String uuid, String name) {
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(uuid), name));
        player.m_150110_().f_35937_ = false;
        return player;
    }

    /**
     * Puts a new one-item stack of the spell's book in the main hand, uses it, and returns what is
     * left in hand: 1 when the use was refused, 0 when the book was consumed.
     */
    private static int useSpellBook(GameTestHelper helper, ServerLevel level,
                                    ServerPlayer player, Spell spell) {
        Item book = ModItems.spellBookItem(spell);
        // A missing book item fails the check here, before use is attempted on null.
        helper.m_246336_(book != null, "Missing spell book fixture for " + spell.id());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(book));
        book.m_7203_(level, player, InteractionHand.MAIN_HAND);
        return player.m_21205_().m_41613_();
    }

    private static int useTechniqueBook(GameTestHelper helper, ServerLevel level,
                                        ServerPlayer player, Technique technique) {
        // Same flow as useSpellBook, using the technique's book item instead.
        Item book = ModItems.techniqueBookItem(technique);
        helper.m_246336_(book != null, "Missing technique book fixture for " + technique.id());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(book));
        book.m_7203_(level, player, InteractionHand.MAIN_HAND);
        return player.m_21205_().m_41613_();
    }
}
