/*
 * Game tests checking that the same-source links between talisman manifestations and spells are
 * complete and consistent, and that the server enforces them. The first test audits the link table
 * against the glyph catalog, the packaged 32x32 icons and three locale files. The others drive
 * real table menus with fake players through an append, seal or forge, and a book use. The
 * recurring order is: build the menu, attach it to the player, reset cultivation, add materials,
 * apply a draft, then complete. Helpers at the bottom share that setup, and each test restores the
 * players' menu field before it finishes.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftActions;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies that manifestations linked to a source spell require that spell at the
 * table, while independent manifestations stay unlocked.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellSourceT3GameTests {
    /** Same-source glyphs whose compact English card name is an approved alias. */
    private static final Map<String, String> EN_US_COMPACT_SAME_SOURCE_CARDS = Map.ofEntries(
        Map.entry("talisman/glyph/fire_lotus_protection", "Fire Ward"),
        Map.entry("talisman/glyph/lotus_steps", "Lotus Step"),
        Map.entry("talisman/glyph/fire_lotus_shield", "Lotus Guard"),
        Map.entry("talisman/glyph/lightning_arc", "Arc"),
        Map.entry("talisman/glyph/heaven_drill", "Heaven Drill"),
        Map.entry("talisman/glyph/crimson_lotus_domain", "Fire Lotus"),
        Map.entry("talisman/glyph/thunder_orb", "Thunder Orb"),
        Map.entry("talisman/glyph/surging_tide", "Surge Wave"),
        Map.entry("talisman/glyph/verdant_seed", "Vine Bind"),
        Map.entry("talisman/glyph/water_prison", "Water Cage"),
        Map.entry("talisman/glyph/polarity_field", "Polarity"),
        Map.entry("talisman/glyph/spellreturn_mirror", "Spell Mirror"),
        Map.entry("talisman/glyph/thunderstep", "Blink"),
        Map.entry("talisman/glyph/mirrorwater_clone", "Water Clone"),
        Map.entry("talisman/glyph/frostmirror_aegis", "Frost Aegis"),
        Map.entry("talisman/glyph/wooden_dao_soldier", "Dao Soldier"),
        Map.entry("talisman/glyph/five_peaks_seal", "Five Peaks"));

    /**
     * Batch name shared by every test here, so they are grouped together.
     */
    public static final String BATCH = "customSpellT3Batch";
    /**
     * Structure template each test runs in; the tests place every block they need themselves.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Locale key of the prerequisite tooltip; every locale must define it with exactly one %s
     * placeholder.
     */
    private static final String TOOLTIP_KEY = "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell";
    /**
     * The nine manifestation types with no source spell. Together with the 28 linked types they
     * must cover all 37 types, and none may also appear in the link table.
     */
    private static final EnumSet<TalismanManifestationType> INDEPENDENT = EnumSet.of(
        TalismanManifestationType.FIREBALL,
        TalismanManifestationType.EXPLOSION,
        TalismanManifestationType.LIGHTNING_STRIKE,
        TalismanManifestationType.REGENERATION,
        TalismanManifestationType.SWIFTNESS,
        TalismanManifestationType.POISON,
        TalismanManifestationType.SWORDMARK,
        TalismanManifestationType.SELECT_TELEPORT,
        TalismanManifestationType.BOUND_TELEPORT);

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private CustomSpellSourceT3GameTests() {}

    /**
     * Audits the link table, its icons and its names in three locales against the glyph catalog.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void mappingCoversAuditAndUsesExactNamesAndIcons(GameTestHelper helper) {
        // Manifestation type to glyph definition, built once and used both for the structural
        // checks and for the locale name checks.
        Map<TalismanManifestationType, TalismanGlyphDefinition> definitions = manifestationDefinitions();
        List<TalismanManifestationSpellLinks.Link> links = TalismanManifestationSpellLinks.all();
        Set<TalismanManifestationType> linkedTypes = EnumSet.noneOf(TalismanManifestationType.class);
        Set<net.minecraft.resources.ResourceLocation> linkedGlyphs = new HashSet<>();
        for (TalismanManifestationSpellLinks.Link link : links) {
            var definition = definitions.get(link.manifestationType());
            // Each row is checked in one expression: the glyph for its type exists and has the
            // row's id, and the source is active or one of three listed spells. The icon must also
            // match the spell's icon at size 32. The two add calls return false on a repeated type
            // or glyph, so a duplicate row fails this check.
            helper.m_246336_(definition != null
                && definition.id().equals(link.glyphId())
                && (link.sourceSpell().type() == SpellType.ACTIVE
                || link.sourceSpell() == Spell.WARD_DOMAIN
                || link.sourceSpell() == Spell.FIRE_LOTUS_PROTECTION
                || link.sourceSpell() == Spell.LOTUS_STEPS)
                && link.iconTexture().equals(link.sourceSpell().iconTexture())
                && link.iconSize() == 32
                && linkedTypes.add(link.manifestationType())
                && linkedGlyphs.add(link.glyphId()),
                "Every same-source row must map one glyph/type to one active spell/icon");
            // Runs only once the row's structure has passed, so an icon path is built only from a
            // row whose fields were verified.
            assertReadableIcon(helper, link);
        }
        // The union of linked and independent types, copied so that adding INDEPENDENT does not
        // alter linkedTypes.
        EnumSet<TalismanManifestationType> audited = EnumSet.copyOf(linkedTypes);
        audited.addAll(INDEPENDENT);
        // The counts check the 28 + 9 = 37 split. Equality with allOf plus disjointness proves
        // each type is either linked or independent, never both or neither. LIGHTNING_ARC,
        // EXPLOSION and SWORDMARK are spot checks on find.
        helper.m_246336_(definitions.size() == 37
                && links.size() == 28
                && audited.equals(EnumSet.allOf(TalismanManifestationType.class))
                && Collections.disjoint(linkedTypes, INDEPENDENT)
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.LIGHTNING_ARC)
                    .map(TalismanManifestationSpellLinks.Link::sourceSpell)
                    .filter(source -> source == Spell.LIGHTNING_ARC)
                    .isPresent()
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.EXPLOSION).isEmpty()
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.SWORDMARK).isEmpty(),
                "The 28 same-source and 9 independent rows must cover all 37 manifestations exactly once");
        // Each locale file must hold the same key count, 16069, which is how these checks treat
        // the three files as kept in step.
        for (String locale : List.of("zh_tw", "zh_cn", "en_us")) {
            JsonObject language = readLocale(locale);
            helper.m_246336_(language.size() == 16069
                    && language.has(TOOLTIP_KEY)
                    && count(language.get(TOOLTIP_KEY).getAsString(), "%s") == 1,
                locale + " must carry the synchronized T3 prerequisite tooltip");
            for (TalismanManifestationSpellLinks.Link link : links) {
                var definition = definitions.get(link.manifestationType());
                // The expected name is the source spell's own translated name, looked up by its id
                // under the spell.teldavo_cultivation prefix.
                String sourceKey = "spell.teldavo_cultivation." + link.sourceSpell().id();
                String expected = language.get(sourceKey).getAsString();
                String card = language.get(definition.displayNameKey() + ".card").getAsString();
                // Only en_us may shorten a card name, and only to the alias listed for that glyph
                // path. Other locales get null, so their card must equal the spell name exactly.
                String compactAlias = "en_us".equals(locale) ? EN_US_COMPACT_SAME_SOURCE_CARDS.get(link.glyphId().m_135815_()) : null;
                // The full glyph name must always equal the spell name. The card may use the alias
                // instead, for example "Arc" for lightning_arc in en_us.
                helper.m_246336_(language.get(definition.displayNameKey()).getAsString().equals(expected)
                        && (card.equals(expected)
                        || compactAlias != null && card.equals(compactAlias)),
                    locale + " same-source glyph/card name drifted: " + link.glyphId()
                        + " card=" + card + " expected=" + expected + " compactAlias=" + compactAlias);
            }
        }
        TeldavoCultivationMod.LOGGER.info("Authored1546 COMPAT PASS mappingCoversAuditAndUsesExactNamesAndIcons");
        helper.m_177412_();
    }

    /**
     * A player who lacks the source spell is refused on append and again on final seal or forge,
     * even when the draft already holds the linked glyph.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void unlearnedServerRejectsAppendAndPreloadedDraftWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.LIGHTNING_ARC);

        // Fixed UUID and name so the fake player is the same on every run; the nonce 731 is reused
        // for this player's menu and actions.
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c731", "T3SealLocked");
        var sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer, new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 731L);
        sealPlayer.f_36096_ = sealMenu;
        // Starts from a clean True Immortal state with 10,000 qi, so only the missing source spell
        // can cause a refusal.
        CultivationData sealData = resetCultivation(sealPlayer, 10_000L);
        // Selecting ACTIVE mode must succeed, while appending LIGHTNING_ARC to the empty ACTIVE
        // draft is refused and leaves the server draft empty.
        helper.m_246336_(selectMode(sealMenu, sealPlayer, 731L)
                && !appendGlyph(sealMenu, sealPlayer, 731L, TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()),
                    TalismanGlyphCatalog.LIGHTNING_ARC)
                && sealMenu.serverDraftForGameTest().glyphs().isEmpty(),
                "An unlearned player must not forge a same-source append packet");
        // Learning the spell flips the same append to admitted, which also leaves LIGHTNING_ARC in
        // the server draft.
        sealData.learnSpell(Spell.LIGHTNING_ARC);
        helper.m_246336_(appendGlyph(sealMenu, sealPlayer, 731L, TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()),
                TalismanGlyphCatalog.LIGHTNING_ARC), "Learning the source spell must admit the same append");
        // Resetting here wipes the learned spell but keeps the admitted glyph in the menu,
        // producing the preloaded linked draft that final sealing has to catch.
        sealData = resetCultivation(sealPlayer, 10_000L);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // Qi is recorded after the reset so that any debit by a wrongly accepted seal would show
        // up as a difference.
        long sealQi = sealData.getCurrentQi();
        boolean sealed = sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(), sealMenu.revision(), 731L, false, "T3 Locked");
        // A refused seal must leave every resource as it was: qi, one paper, one cinnabar, an
        // undamaged brush, no inscribed talisman and the draft unchanged.
        helper.m_246336_(!sealed
                && sealData.getCurrentQi() == sealQi
                && sealMenu.paperCount() == 1L
                && sealMenu.cinnabarCount() == 1L
                && sealMenu.brushStack().m_41773_() == 0
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 0
                && sealMenu.serverDraftForGameTest().glyphs().equals(plan.glyphs()),
                "Final sealing must recheck a preloaded linked draft before any debit/output");

        ServerPlayer forgePlayer = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c732", "T3ForgeLocked");
        // Same sequence at a spell table, whose menu uses the SPELL drawing context instead of the
        // talisman table.
        var forgePos = placeSpellTable(helper, forgePlayer, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(forgePlayer, forgePos, 732L);
        forgePlayer.f_36096_ = forgeMenu;
        CultivationData forgeData = resetCultivation(forgePlayer, 10_000L);
        helper.m_246336_(selectMode(forgeMenu, forgePlayer, 732L)
                && !appendGlyph(forgeMenu, forgePlayer, 732L, TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()),
                    TalismanGlyphCatalog.LIGHTNING_ARC),
                "SPELL context must enforce the same append prerequisite");
        forgeData.learnSpell(Spell.LIGHTNING_ARC);
        helper.m_246336_(appendGlyph(forgeMenu, forgePlayer, 732L, TalismanDraft.of(TalismanUseMode.ACTIVE, List.of()),
                TalismanGlyphCatalog.LIGHTNING_ARC), "Learned SPELL-context append must be admitted");
        forgeData = resetCultivation(forgePlayer, 10_000L);
        // One of each forge material; allForgeMaterialCounts later checks that neither count
        // moved.
        installForgeMaterials(forgePlayer, 1);
        long forgeQi = forgeData.getCurrentQi();
        boolean forged = forgeMenu.tryComplete(forgePlayer, plan.useMode(), plan.glyphs(), forgeMenu.revision(), 732L, false, "T3 Locked Book");
        // A refused forge keeps qi and both materials, gives no book and keeps the preloaded
        // draft.
        helper.m_246336_(!forged
                && forgeData.getCurrentQi() == forgeQi
                && allForgeMaterialCounts(forgePlayer, 1)
                && TalismanTableGameTestSupport.countInventoryItem(forgePlayer, ModItems.CUSTOM_SPELL_BOOK.get()) == 0
                && forgeMenu.serverDraftForGameTest().glyphs().equals(plan.glyphs()),
                "Final book forging must recheck a preloaded linked draft before mutation");
        // Puts each player's f_36096_ back to its f_36095_ value, undoing the assignment made
        // after the menu was built.
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        forgePlayer.f_36096_ = forgePlayer.f_36095_;
        helper.m_177412_();
    }

    /**
     * With the source spell learned, sealing and forging succeed; the forged book can then be
     * learned by a player who never learned the source.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void learnedSourceAllowsSealForgeAndTransferredBookLearning(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.LIGHTNING_ARC);
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c733", "T3SealKnown");
        var sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer, new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 733L);
        sealPlayer.f_36096_ = sealMenu;
        CultivationData sealData = resetCultivation(sealPlayer, 10_000L);
        // The spell is learned after the reset and before the plan is applied, so every append and
        // the final seal pass the prerequisite.
        sealData.learnSpell(Spell.LIGHTNING_ARC);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // applyPlan throws on any refused step, so a refusal during drafting fails here rather
        // than at tryComplete.
        applyPlan(sealMenu, sealPlayer, 733L, plan);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(), sealMenu.revision(), 733L, false, "T3 Known")
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Learning the source spell must allow sealing the linked manifestation");

        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c734", "T3KnownAuthor");
        var forgePos = placeSpellTable(helper, author, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(author, forgePos, 734L);
        author.f_36096_ = forgeMenu;
        CultivationData authorData = resetCultivation(author, 10_000L);
        authorData.learnSpell(Spell.LIGHTNING_ARC);
        installForgeMaterials(author, 1);
        applyPlan(forgeMenu, author, 734L, plan);
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(), forgeMenu.revision(), 734L, false, "T3 Known Book"),
                "Learning the source spell must allow forging the linked custom-spell book");
        // findStack returns the first matching stack, or the empty stack when no book was
        // produced, which the next check rejects.
        ItemStack book = findStack(author, ModItems.CUSTOM_SPELL_BOOK.get());
        helper.m_246336_(!book.m_41619_() && CustomSpellBookItem.readDefinition(book).isPresent(),
                "The admitted linked forge must output one valid book");

        ServerPlayer recipient = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c735", "T3BookRecipient");
        CultivationData recipientData = resetCultivation(recipient, 10_000L);
        // The recipient gets a copy of the book, so the author's stack is untouched.
        recipient.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        // Using the book teaches one custom spell and consumes it, yet the recipient still lacks
        // LIGHTNING_ARC: book learning does not check the source spell.
        helper.m_246336_(!recipientData.hasSpell(Spell.LIGHTNING_ARC)
                && recipientData.getCustomSpellCount() == 1
                && recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A transferred linked book must learn and consume without the recipient knowing the source");
        // firstMissing reports the recipient's missing source spell, so the same plan would still
        // be refused at a table.
        helper.m_246336_(TalismanManifestationSpellLinks.firstMissing(recipientData, plan.glyphs()).isPresent(),
                "the recipient still lacks the source spell, so the table would still refuse this plan");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    /**
     * The realm restriction on learning a book still applies to linked manifestations, based on
     * the tier of their source spell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void realmRestrictionStillGatesTransferredLinkedBooksByComponentTier(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN);
        // The realm check alone: Foundation Building is refused, True Immortal accepted, and an
        // empty glyph list is accepted even at Mortal.
        helper.m_246336_(!RealmLearningRules.canLearnCustomSpellAtRealm(Realm.FOUNDATION_BUILDING, plan.glyphs())
                && RealmLearningRules.canLearnCustomSpellAtRealm(Realm.TRUE_IMMORTAL, plan.glyphs())
                && RealmLearningRules.canLearnCustomSpellAtRealm(Realm.MORTAL, List.of()),
                "the pure gate follows the linked source spell's tier and ignores free glyphs");
        ServerPlayer recipient = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c736", "T3RealmGated");
        // Clears the f_35937_ flag on the player's m_150110_() object before the book is used.
        recipient.m_150110_().f_35937_ = false;
        CultivationData data = resetCultivation(recipient, 10_000L);
        // Overrides the True Immortal realm set by resetCultivation, and turns on the restriction,
        // so the lower realm is what the book use is checked against.
        data.setRealm(Realm.FOUNDATION_BUILDING);
        data.setRealmLearningRestrictionsEnabled(true);
        // The book is built directly from a compiled definition, without any table, so only the
        // book-use path is tested.
        ItemStack book = CustomSpellBookItem.create(bookDefinition("Realm Gated", plan, 736), "T3Author");
        recipient.m_21008_(InteractionHand.MAIN_HAND, book);
        book.m_41720_().m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        // The refused use teaches nothing, and the book stays in hand with a count of 1.
        helper.m_246336_(data.getCustomSpellCount() == 0 && book.m_41613_() == 1,
            "築基玩家在境界限制開啟時不得學會含仙品來源顯化的書，且書保留");
        // With restrictions off, the same stack in hand is used again and must now be learned and
        // consumed.
        data.setRealmLearningRestrictionsEnabled(false);
        book.m_41720_().m_7203_(level, recipient, InteractionHand.MAIN_HAND);
        helper.m_246336_(data.getCustomSpellCount() == 1 && recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
            "限制關閉後同一本書可學並消耗（來源法術仍未學會）");
        helper.m_177412_();
    }

    /**
     * An independent manifestation needs no spell knowledge to seal, forge or learn from a book.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void independentManifestationRemainsUnlockedEverywhere(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.EXPLOSION);
        // Guards the test's premise: if EXPLOSION ever gained a link, the checks below would no
        // longer be testing the independent case.
        helper.m_246336_(TalismanManifestationSpellLinks.find(TalismanManifestationType.EXPLOSION).isEmpty(),
                "The audit anchor EXPLOSION must remain independent");
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c736", "T3IndependentSeal");
        var sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer, new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 736L);
        sealPlayer.f_36096_ = sealMenu;
        // The return value is ignored: only the clean state matters, and no spell is learned
        // anywhere in this test.
        resetCultivation(sealPlayer, 10_000L);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1, ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        applyPlan(sealMenu, sealPlayer, 736L, plan);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(), sealMenu.revision(), 736L, false, "Independent Seal")
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer, ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Independent manifestations must seal without unrelated spell knowledge");

        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c737", "T3IndAuthor");
        var forgePos = placeSpellTable(helper, author, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(author, forgePos, 737L);
        author.f_36096_ = forgeMenu;
        resetCultivation(author, 10_000L);
        installForgeMaterials(author, 1);
        applyPlan(forgeMenu, author, 737L, plan);
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(), forgeMenu.revision(), 737L, false, "Independent Book"),
                "Independent manifestations must forge without unrelated spell knowledge");
        // The author's inventory holds only the two forge materials before forging, so the book
        // found here is the forged one.
        ItemStack book = findStack(author, ModItems.CUSTOM_SPELL_BOOK.get());
        ServerPlayer reader = TalismanTableGameTestSupport.fakePlayer(level,
            "00000000-0000-0000-0000-00000000c738", "T3IndReader");
        CultivationData readerData = resetCultivation(reader, 10_000L);
        reader.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        reader.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, reader, InteractionHand.MAIN_HAND);
        helper.m_246336_(readerData.getCustomSpellCount() == 1
                && reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "Independent custom-spell books must learn without a false source lock");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    /**
     * Maps each manifestation type to its glyph and throws IllegalStateException if two glyphs
     * share a type. Glyphs in other categories, or with a non-manifestation behavior, are skipped.
     */
    private static Map<TalismanManifestationType, TalismanGlyphDefinition> manifestationDefinitions() {
        Map<TalismanManifestationType, TalismanGlyphDefinition> result = new EnumMap<>(TalismanManifestationType.class);
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            // put returns the earlier definition for a repeated type, so a non-null result means
            // two glyphs claim that type.
            if (definition.category() == TalismanGlyphCategory.MANIFESTATION
                    && definition.behavior() instanceof TalismanGlyphBehavior.Manifestation manifestation
                    && result.put(manifestation.type(), definition) != null) {
                throw new IllegalStateException("Duplicate manifestation definition: " + manifestation.type());
            }
        }
        return result;
    }

    /**
     * Loads the link's icon from the classpath and requires a decodable 32x32 image.
     */
    private static void assertReadableIcon(GameTestHelper helper, TalismanManifestationSpellLinks.Link link) {
        // Resource path is /assets/<namespace>/<path> of the icon texture.
        String classpath = "/assets/" + link.iconTexture().m_135827_() + "/" + link.iconTexture().m_135815_();
        try (InputStream stream = CustomSpellSourceT3GameTests.class.getResourceAsStream(classpath)) {
            // A missing resource gives a null image, which fails the check below instead of
            // throwing.
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            helper.m_246336_(image != null && image.getWidth() == 32 && image.getHeight() == 32,
                    "Same-source icon must be a packaged 32x32 PNG: " + classpath);
        } catch (IOException e) {
            // An unreadable stream is a hard test failure, carrying the path for diagnosis.
            throw new AssertionError("Could not decode same-source icon: " + classpath, e);
        }
    }

    /**
     * Reads one locale file from the mod's lang folder as a JSON object; a missing file or read
     * error throws IllegalStateException.
     */
    private static JsonObject readLocale(String locale) {
        String path = "/assets/teldavo_cultivation/lang/" + locale + ".json";
        try (InputStream stream = CustomSpellSourceT3GameTests.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing locale: " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read locale: " + path, e);
        }
    }

    /**
     * Counts non-overlapping occurrences of token; for example "%s and %s" gives 2, and a value
     * without the token gives 0.
     */
    private static int count(String value, String token) {
        int result = 0;
        // After each match the search restarts just past it, so indexOf never finds the same match
        // twice.
        for (int offset = 0; (offset = value.indexOf(token, offset)) >= 0; offset += token.length()) {
            result++;
        }
        return result;
    }

    /**
     * Places a spell table at the given relative position and moves the player 1.0 block away
     * horizontally from it.
     */
    private static net.minecraft.core.BlockPos placeSpellTable(
        GameTestHelper helper, ServerPlayer player, net.minecraft.core.BlockPos relativePos
    ) {
        var pos = helper.m_177449_(relativePos);
        // Flag 3 updates neighbours and sends the block change to clients.
        helper.m_177100_().m_7731_(pos, ModBlocks.SPELL_TABLE.get().m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0);
        return pos;
    }

    /**
     * Builds a SPELL-context drawing menu; the container id is 1,468,000 plus the nonce, so nonce
     * 732 gives id 1,468,732, distinct per test player.
     */
    private static TalismanDrawingMenu spellMenu(
        ServerPlayer player, net.minecraft.core.BlockPos pos, long nonce
    ) {
        return new TalismanDrawingMenu(1_468_000 + (int) nonce, player.m_150109_(),
            ContainerLevelAccess.m_39289_(player.m_9236_(), pos), pos, nonce,
            TalismanDrawingContext.SPELL);
    }

    /**
     * Replaces the player's cultivation state with a fresh one, wiping learned spells and custom
     * spells. It then sets identity "gametest", realm True Immortal and the given qi.
     */
    private static CultivationData resetCultivation(ServerPlayer player, long qi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.TRUE_IMMORTAL);
        fresh.setCurrentQi(qi);
        // copyFrom loads the fresh state into the player's live data; the same three fields are
        // set again afterwards on that live data.
        data.copyFrom(fresh);
        data.setIdentityId("gametest");
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    /**
     * Empties the inventory, then puts count of each forge material in slots 0 and 1, so later
     * counts reflect only what a forge consumed.
     */
    private static void installForgeMaterials(ServerPlayer player, int count) {
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, count));
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), count));
    }

    /**
     * True only if both forge materials still total exactly count across the inventory.
     */
    private static boolean allForgeMaterialCounts(ServerPlayer player, int count) {
        return TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == count
            && TalismanTableGameTestSupport.countInventoryItem(player, ModItems.HIGH_SPIRIT_STONE.get()) == count;
    }

    /**
     * Selects ACTIVE mode, sent against an empty draft as the expected server state.
     */
    private static boolean selectMode(TalismanDrawingMenu menu, ServerPlayer player, long nonce) {
        return menu.applyDraftAction(player, TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE),
            nonce, TalismanDraft.empty());
    }

    private static boolean appendGlyph(
        TalismanDrawingMenu menu, ServerPlayer player, long nonce,
        TalismanDraft expected, net.minecraft.resources.ResourceLocation glyph
    ) {
        // Sends one append action together with the draft the caller expects the server to hold.
        return menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph), nonce, expected);
    }

    /**
     * Builds the whole plan through real draft actions and throws IllegalStateException on the
     * first refused step.
     */
    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce, TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.empty();
        if (!menu.applyDraftAction(player, TalismanDraftActions.selectMode(plan.useMode()), nonce, expected)) {
            throw new IllegalStateException("Failed to select mode");
        }
        // expected tracks what the earlier actions built: for glyphs [A, B], A is sent against
        // (mode, []) and B against (mode, [A]).
        expected = TalismanDraft.of(plan.useMode(), List.of());
        for (net.minecraft.resources.ResourceLocation glyph : plan.glyphs()) {
            if (!appendGlyph(menu, player, nonce, expected, glyph)) {
                throw new IllegalStateException("Failed to append glyph: " + glyph);
            }
            // A fresh list is built each time so the earlier expected draft is left unchanged.
            List<net.minecraft.resources.ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }

    /**
     * Wraps the glyphs in a current-format ACTIVE plan.
     */
    private static TalismanPlan activePlan(net.minecraft.resources.ResourceLocation... glyphs) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyphs));
    }

    /**
     * Compiles the plan and throws if compilation yields no plan. The canonical hash becomes the
     * definition id, and the creator UUID ends in 0xC70000 + suffix: 736 gives ...000000c702e0,
     * with 20,736 as the last argument.
     */
    private static CustomSpellDefinition bookDefinition(String name, TalismanPlan plan, int suffix) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        UUID creator = UUID.fromString(String.format("00000000-0000-0000-0000-%012x", 0xC70000L + suffix));
        return new CustomSpellDefinition(compiled.canonicalHash(), name, plan, creator, 20_000L + suffix);
    }

    /**
     * Linear scan of every inventory slot; ItemStack.EMPTY is returned when no stack holds the
     * item.
     */
    private static ItemStack findStack(ServerPlayer player, net.minecraft.world.item.Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
