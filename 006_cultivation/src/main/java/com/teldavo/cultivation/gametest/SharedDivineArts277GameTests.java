/*
 * Game tests check beast arts from two angles. The first test covers arts a lineage grants on its
 * own: they need books kept in a pool separate from ordinary spell books, with NPC classification
 * and a natural-loot grade that follows tier. It also checks that foreign creatures and
 * half-demons receive only the arts their body allows. The second test checks that cultivation
 * passed through BeastArtResources.gain stops at the receiver's own capacity. Every entity a test
 * spawns is removed before the test reports success.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastArtResources;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheEntity;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.BaiSuzhenEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SharedDivineArts277GameTests {
    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "divine277", m_177042_ = 100)
    public static void sharedBooksRetainEconomicAndBodyBoundaries(GameTestHelper helper) {
        // Collects the union of every lineage's exclusive spells across all realms, so an art
        // granted at any realm is checked once even if several lineages share it.
        EnumSet<Spell> automatic = EnumSet.noneOf(Spell.class);
        for (BeastLineage bloodline : BeastLineage.values()) {
            for (Realm realm : Realm.values()) {
                automatic.addAll(BeastKnowledgeRules.beastExclusiveSpellsFor(bloodline, realm));
            }
        }
        // A lineage-exclusive art must still be a demon-blood spell with a book item, so other
        // eligible creatures can learn it from the book.
        for (Spell art : automatic) {
            helper.m_246336_(art.isDemonBloodSpell() && ModItems.spellBookItem(art) != null,
                    "Lineage automatically grants this art, and eligible other creatures must have its book: " + art);
        }
        for (Spell art : Spell.values()) {
            // Basic beast arts must have no book, while other demon-blood arts except
            // DEMON_TRANSFORMATION must pass four checks.
            if (art.isBeastBasicArt()) {
                helper.m_246336_(ModItems.spellBookItem(art) == null, "physical input has no manual " + art);
            } else if (art.isDemonBloodSpell()
                    && art != Spell.DEMON_TRANSFORMATION) {
                NpcCombatCoverage.SpellMode mode = NpcCombatCoverage.spellRegistration(art).mode();
                helper.m_246336_(mode != NpcCombatCoverage.SpellMode.UNCLASSIFIED,
                        "NPC classification for learnable beast art " + art);
                Item item = ModItems.spellBookItem(art);
                // The book must appear in the demon-blood pool for the art's own tier and must
                // stay out of the ordinary spell-book pool of that tier.
                helper.m_246336_(item != null && CultivationRandomPools
                        .demonBloodSpellBookItemsForTier(art.tier()).contains(item), "obtainable book " + art);
                helper.m_246336_(!CultivationRandomPools.spellBookItemsForTier(art.tier()).contains(item),
                        "keeps separate NPC/book pool " + art);
                // Natural world loot may hold the book only when its tier ranks below SUPREME, and
                // must refuse it otherwise.
                helper.m_246336_(WorldNaturalLoot.allowed(Level.f_46428_, new ItemStack(item))
                                == art.tier().ordinal() < ItemTier.SUPREME.ordinal(), "real world grade " + art);
            }
        }

        BaisheEntity snake = ModEntities.BAISHE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(NpcCombatCoverage.threatRegistration(snake) != null, "snake has native living-threat classification");
        snake.m_146870_();
        BaiSuzhenEntity bai = ModEntities.BAI_SUZHEN.get().m_20615_(helper.m_177100_());
        helper.m_246336_(NpcCombatCoverage.threatRegistration(bai) != null, "Bai Suzhen has living-threat classification");
        bai.m_146870_();

        XuanGuiEntity nonWhite = ModEntities.XUAN_GUI.get().m_20615_(helper.m_177100_());
        // Feeds the Xuan Gui a snapshot holding both Baishe arts; the half form must be dropped
        // while the aqua burst is kept.
        BeastLearnedArts.acceptSnapshot(nonWhite, List.of(Spell.BAISHE_HALF_FORM.id(),
                Spell.BAISHE_AQUA_BURST.id()));
        helper.m_246336_(!nonWhite.knowsSpell(Spell.BAISHE_HALF_FORM)
                && nonWhite.knowsSpell(Spell.BAISHE_AQUA_BURST), "foreign NBT filters the form only");
        WanderingCultivatorEntity half = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        // A half-demon of the Baishe lineage raised to Nascent Soul must already hold the half
        // form in its spell ids. It must also refuse to be taught the aqua burst.
        half.setNpcRace(Race.HALF_DEMON, BeastLineage.BAISHE, true);
        half.setRealmForGameTest(Realm.NASCENT_SOUL);
        helper.m_246336_(half.getSpellIds().contains(Spell.BAISHE_HALF_FORM.id())
                && !half.canLearnTaughtSpell(Spell.BAISHE_AQUA_BURST), "half-demon snake learns at realm; duplicates refused");
        nonWhite.m_146870_();
        half.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty",
            m_177043_ = "divine277", m_177042_ = 100)
    public static void teachingDoesNotBypassGrowthBudgets(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.setRealmForGameTest(Realm.SOUL_FORMATION);
        long cap = npc.getMaxCultivation();
        // Progress appears to be kept in hundredths of a cultivation point: with a cap of 1000,
        // progress 99900 reads as 999, leaving exactly one point of room.
        npc.setCultivationProgress(cap * 100L - 100L);
        helper.m_246336_(npc.currentCultivation() == cap - 1L, "one point of room");
        // Adding 25 hundredths is accepted in full but does not yet round up to a whole point, so
        // the readable value stays at cap minus one.
        helper.m_246336_(BeastArtResources.gain(npc, 25L) == 25L
                && npc.currentCultivation() == cap - 1L, "first fractional transfer retained");
        // Only 75 of the next 100 fit, because 25 of the last point's 100 hundredths are already
        // used; the readable value then reaches the cap.
        helper.m_246336_(BeastArtResources.gain(npc, 100L) == 75L
                && npc.currentCultivation() == cap, "partially accepted source budget");
        helper.m_246336_(BeastArtResources.gain(npc, 100L) == 0L, "full NPC accepts nothing");

        MowuEntity mowu = ModEntities.MOWU.get().m_20615_(level);
        mowu.initialize(Realm.QI_REFINING, SubStage.EARLY, 0);
        long before = BeastArtResources.progress(mowu);
        // A Mowu accepts nothing from gain and its progress must not move.
        helper.m_246336_(BeastArtResources.gain(mowu, 100L) == 0L
                && BeastArtResources.progress(mowu) == before, "ordinary stolen or gifted progress cannot grant fusion");

        JiangshiEntity undead = ModEntities.JIANGSHI.get().m_20615_(level);
        undead.initialize(Realm.QI_REFINING, SubStage.EARLY, 0);
        before = undead.data().getCultivationProgress();
        // For a jiangshi, gain writes straight into the entity's own cultivation progress, so one
        // unit given shows up as exactly one more.
        helper.m_246336_(BeastArtResources.gain(undead, 1L) == 1L
                && undead.data().getCultivationProgress() == before + 1L, "jiangshi uses actual cultivation pool");

        npc.m_146870_();
        mowu.m_146870_();
        undead.m_146870_();
        helper.m_177412_();
    }
}
