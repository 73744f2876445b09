/*
 * Server-side game tests checking that talisman manifestations tied to a source spell need the
 * player to know that spell, while the seven independent manifestations stay open. The first test
 * audits the link table against the glyph catalog, the packaged icons and three locale files. The
 * other three tests drive TalismanDrawingMenu draft actions and tryComplete at the seal table and
 * at the SPELL table, then hand the forged book to another player. Each scenario builds fake
 * players, resets their cultivation data through resetCultivation, installs materials, and builds
 * the draft with selectMode, appendGlyph or applyPlan before completing it.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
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

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) keeps Forge from prefixing the template name with the class name,
 * so every test loads TEMPLATE as written under the teldavo_cultivation namespace.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellSourceT3GameTests {
    /**
     * Every test in this class names this batch.
     */
    public static final String BATCH = "customSpellT3Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * The first test requires each checked locale to define this key with exactly one %s
     * placeholder.
     */
    private static final String TOOLTIP_KEY =
            "gui.teldavo_cultivation.talisman.tooltip.requires_source_spell";
    /**
     * The seven manifestation types that have no source spell. The first test requires this set to
     * be disjoint from the linked types and, together with them, to cover the whole enum.
     */
    private static final EnumSet<TalismanManifestationType> INDEPENDENT =
            EnumSet.of(TalismanManifestationType.FIREBALL, TalismanManifestationType.EXPLOSION,
                    TalismanManifestationType.LIGHTNING_STRIKE, TalismanManifestationType.REGENERATION,
                    TalismanManifestationType.SWIFTNESS, TalismanManifestationType.POISON,
                    TalismanManifestationType.SWORDMARK);

    private CustomSpellSourceT3GameTests() {
    }

    /**
     * Runs without driving a menu: each link must point at its catalog glyph, an ACTIVE source
     * spell, that spell's own icon at size 32 and a readable 32 by 32 image, and each locale must
     * name the glyph and its card exactly as it names the source spell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 80)
    public static void mappingCoversAuditAndUsesExactNamesAndIcons(GameTestHelper helper) {
        Map<TalismanManifestationType, TalismanGlyphDefinition> definitions =
                manifestationDefinitions();
        List<TalismanManifestationSpellLinks.Link> links = TalismanManifestationSpellLinks.all();
        // Both sets fill up as links are checked, so a repeated type or glyph makes add return
        // false and fails that link's check.
        Set<TalismanManifestationType> linkedTypes = EnumSet.noneOf(TalismanManifestationType.class);
        Set<ResourceLocation> linkedGlyphs = new HashSet<>();
        for (TalismanManifestationSpellLinks.Link link : links) {
            TalismanGlyphDefinition definition = definitions.get(link.manifestationType());
            // The add calls come last in the conjunction, so a link that fails an earlier clause
            // is never recorded, and its type then also drops out of the coverage check below.
            helper.m_246336_(definition != null && definition.id().equals(link.glyphId())
                    && link.sourceSpell().type() == SpellType.ACTIVE
                    && link.iconTexture().equals(link.sourceSpell().iconTexture())
                    && link.iconSize() == 32
                    && linkedTypes.add(link.manifestationType())
                    && linkedGlyphs.add(link.glyphId()),
                    "Every same-source row must map one glyph/type to one active spell/icon");
            // Runs for every link even when the check above fails, since it reads only the link's
            // icon fields.
            assertReadableIcon(helper, link);
        }
        // linkedTypes is itself an EnumSet, so copyOf also works when no link was recorded.
        EnumSet<TalismanManifestationType> audited =
                EnumSet.copyOf(linkedTypes);
        audited.addAll(INDEPENDENT);
        // Worked count: 28 definitions, 21 links and 7 independent types; with the sets disjoint
        // and their union equal to the whole enum, 21 + 7 = 28 puts each manifestation in exactly
        // one group. LIGHTNING_ARC is also pinned to its same-named spell.
        helper.m_246336_(definitions.size() == 28 && links.size() == 21
                && audited.equals(EnumSet.allOf(TalismanManifestationType.class))
                && Collections.disjoint(linkedTypes, INDEPENDENT)
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.LIGHTNING_ARC)
                .map(TalismanManifestationSpellLinks.Link::sourceSpell)
                .filter(source -> source == Spell.LIGHTNING_ARC).isPresent()
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.EXPLOSION).isEmpty()
                && TalismanManifestationSpellLinks.find(TalismanManifestationType.SWORDMARK).isEmpty(),
                "The 21 same-source and 7 independent rows must cover all 28 manifestations exactly once");

        for (String locale : List.of("zh_tw", "zh_cn", "en_us")) {
            JsonObject language = readLocale(locale);
            // The key count 6027 must match in all three locales, so adding or removing one key in
            // any of them fails here; count then demands a single %s in the tooltip text.
            helper.m_246336_(language.size() == 6027 && language.has(TOOLTIP_KEY)
                    && count(language.get(TOOLTIP_KEY).getAsString(), "%s") == 1,
                    locale + " must carry the synchronized T3 prerequisite tooltip");
            for (TalismanManifestationSpellLinks.Link link : links) {
                TalismanGlyphDefinition definition = definitions.get(link.manifestationType());
                // The expected name is the translated string of the source spell's id key; a
                // missing key makes get return null and getAsString throw before the check runs.
                String sourceKey = "spell.teldavo_cultivation." + link.sourceSpell().id();
                String expected = language.get(sourceKey).getAsString();
                // Both displayNameKey and the same key with .card appended must equal that spell
                // name exactly.
                helper.m_246336_(language.get(definition.displayNameKey()).getAsString().equals(expected)
                        && language.get(definition.displayNameKey() + ".card").getAsString().equals(expected),
                        locale + " same-source glyph/card name drifted: " + link.glyphId());
            }
        }
        helper.m_177412_();
    }

    /**
     * Without the source spell the server must refuse to add LIGHTNING_ARC and must refuse to
     * complete a draft that already holds it, in both the seal and SPELL contexts, leaving qi,
     * materials, inventory and the draft unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void unlearnedServerRejectsAppendAndPreloadedDraftWithoutMutation(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // One-glyph ACTIVE plan; its glyph list is compared with the server draft after each
        // refused completion.
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.LIGHTNING_ARC);
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c731", "T3SealLocked");
        BlockPos sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer,
                new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 731L);
        // f_36096_ points at the menu under test here and is set to f_36095_ before the method
        // ends.
        sealPlayer.f_36096_ = sealMenu;
        CultivationData sealData = resetCultivation(sealPlayer, 10000L);
        // Mode selection from an empty draft must succeed, then the append, sent with expected
        // draft ACTIVE and no glyphs, must be refused and leave no glyphs in the server draft.
        helper.m_246336_(selectMode(sealMenu, sealPlayer, 731L)
                && !appendGlyph(sealMenu, sealPlayer, 731L, TalismanDraft.of(TalismanUseMode.ACTIVE,
                        List.of()), TalismanGlyphCatalog.LIGHTNING_ARC)
                && sealMenu.serverDraftForGameTest().glyphs().isEmpty(),
                "An unlearned player must not forge a same-source append packet");
        // learnSpell acts on the live capability data returned by resetCultivation, so the same
        // append now succeeds and leaves LIGHTNING_ARC in the server draft.
        sealData.learnSpell(Spell.LIGHTNING_ARC);
        helper.m_246336_(appendGlyph(sealMenu, sealPlayer, 731L, TalismanDraft.of(TalismanUseMode.ACTIVE,
                List.of()), TalismanGlyphCatalog.LIGHTNING_ARC),
                "Learning the source spell must admit the same append");
        // The reset swaps in fresh data, so the spell learned above no longer counts while the
        // draft still holds the linked glyph; this preloaded draft is what the completion below
        // must refuse.
        sealData = resetCultivation(sealPlayer, 10000L);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1,
                (Item) ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        // Qi is read before tryComplete so the check can show nothing was debited.
        long sealQi = sealData.getCurrentQi();
        boolean sealed = sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                sealMenu.revision(), 731L, false, "T3 Locked");
        // A refused seal must leave one paper, one cinnabar, a brush m_41773_ of 0, no inscribed
        // talisman and the draft unchanged.
        helper.m_246336_(!sealed && sealData.getCurrentQi() == sealQi && sealMenu.paperCount() == 1
                && sealMenu.cinnabarCount() == 1 && sealMenu.brushStack().m_41773_() == 0
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer,
                (Item) ModItems.INSCRIBED_TALISMAN.get()) == 0
                && sealMenu.serverDraftForGameTest().glyphs().equals(plan.glyphs()),
                "Final sealing must recheck a preloaded linked draft before any debit/output");

        ServerPlayer forgePlayer = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c732", "T3ForgeLocked");
        // The same sequence at a SPELL table placed at (12, 3, 12), with its own fake player and
        // nonce 732.
        BlockPos forgePos = placeSpellTable(helper, forgePlayer, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(forgePlayer, forgePos, 732L);
        forgePlayer.f_36096_ = forgeMenu;
        CultivationData forgeData = resetCultivation(forgePlayer, 10000L);
        helper.m_246336_(selectMode(forgeMenu, forgePlayer, 732L)
                && !appendGlyph(forgeMenu, forgePlayer, 732L, TalismanDraft.of(TalismanUseMode.ACTIVE,
                        List.of()), TalismanGlyphCatalog.LIGHTNING_ARC),
                "SPELL context must enforce the same append prerequisite");
        forgeData.learnSpell(Spell.LIGHTNING_ARC);
        helper.m_246336_(appendGlyph(forgeMenu, forgePlayer, 732L, TalismanDraft.of(TalismanUseMode.ACTIVE,
                List.of()), TalismanGlyphCatalog.LIGHTNING_ARC),
                "Learned SPELL-context append must be admitted");
        forgeData = resetCultivation(forgePlayer, 10000L);
        // Forge materials sit in the player inventory, one of each, not in menu slots.
        installForgeMaterials(forgePlayer, 1);
        long forgeQi = forgeData.getCurrentQi();
        boolean forged = forgeMenu.tryComplete(forgePlayer, plan.useMode(), plan.glyphs(),
                forgeMenu.revision(), 732L, false, "T3 Locked Book");
        // allForgeMaterialCounts(forgePlayer, 1) shows the refused forge consumed neither
        // material.
        helper.m_246336_(!forged && forgeData.getCurrentQi() == forgeQi && allForgeMaterialCounts(forgePlayer, 1)
                && TalismanTableGameTestSupport.countInventoryItem(forgePlayer,
                (Item) ModItems.CUSTOM_SPELL_BOOK.get()) == 0
                && forgeMenu.serverDraftForGameTest().glyphs().equals(plan.glyphs()),
                "Final book forging must recheck a preloaded linked draft before mutation");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        forgePlayer.f_36096_ = forgePlayer.f_36095_;
        helper.m_177412_();
    }

    /**
     * With LIGHTNING_ARC learned, sealing yields one talisman and forging yields a book whose
     * definition reads back; a copy of that book is learned by a third player only after that
     * player also knows the spell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void learnedSourceAllowsSealForgeAndTransferredBookLearning(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.LIGHTNING_ARC);
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c733", "T3SealKnown");
        BlockPos sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer,
                new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 733L);
        sealPlayer.f_36096_ = sealMenu;
        CultivationData sealData = resetCultivation(sealPlayer, 10000L);
        // Learning before applyPlan lets its append pass; otherwise applyPlan would throw
        // IllegalStateException.
        sealData.learnSpell(Spell.LIGHTNING_ARC);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1,
                (Item) ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        applyPlan(sealMenu, sealPlayer, 733L, plan);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                sealMenu.revision(), 733L, false, "T3 Known")
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer,
                (Item) ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Learning the source spell must allow sealing the linked manifestation");

        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c734", "T3KnownAuthor");
        BlockPos forgePos = placeSpellTable(helper, author, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(author, forgePos, 734L);
        author.f_36096_ = forgeMenu;
        CultivationData authorData = resetCultivation(author, 10000L);
        authorData.learnSpell(Spell.LIGHTNING_ARC);
        installForgeMaterials(author, 1);
        applyPlan(forgeMenu, author, 734L, plan);
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(),
                forgeMenu.revision(), 734L, false, "T3 Known Book"),
                "Learning the source spell must allow forging the linked custom-spell book");
        // findStack returns ItemStack.f_41583_ when no slot holds a book; the check below needs
        // m_41619_ false and a readable definition.
        ItemStack book = findStack(author, (Item) ModItems.CUSTOM_SPELL_BOOK.get());
        helper.m_246336_(!book.m_41619_() && CustomSpellBookItem.readDefinition(book).isPresent(),
                "The admitted linked forge must output one valid book");

        ServerPlayer recipient = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c735", "T3BookRecipient");
        CultivationData recipientData = resetCultivation(recipient, 10000L);
        // The recipient gets m_41777_ of the author's book, not the author's stack itself.
        recipient.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, recipient,
                InteractionHand.MAIN_HAND);
        // Using the book without the source spell must add no custom spell and leave the stack in
        // hand.
        helper.m_246336_(recipientData.getCustomSpellCount() == 0
                && !recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A transferred linked book must not bypass the recipient's source knowledge");
        // After learning, the same use must add exactly one custom spell and leave the main hand
        // m_41619_.
        recipientData.learnSpell(Spell.LIGHTNING_ARC);
        recipient.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, recipient,
                InteractionHand.MAIN_HAND);
        helper.m_246336_(recipientData.getCustomSpellCount() == 1
                && recipient.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "The same transferred book must learn and consume after its source is known");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    /**
     * Control case with EXPLOSION, which has no link: no player learns any spell, yet sealing,
     * forging and reading the book all succeed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 100)
    public static void independentManifestationRemainsUnlockedEverywhere(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanPlan plan = activePlan(TalismanGlyphCatalog.EXPLOSION);
        // Checked first, since the rest of the test relies on EXPLOSION having no source spell.
        helper.m_246336_(TalismanManifestationSpellLinks.find(TalismanManifestationType.EXPLOSION)
                .isEmpty(), "The audit anchor EXPLOSION must remain independent");
        ServerPlayer sealPlayer = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c736", "T3IndependentSeal");
        BlockPos sealPos = TalismanTableGameTestSupport.placeNearbyTable(helper, sealPlayer,
                new BlockPos(6, 3, 6));
        TalismanDrawingMenu sealMenu = TalismanTableGameTestSupport.menuAt(sealPlayer, sealPos, 736L);
        sealPlayer.f_36096_ = sealMenu;
        // No learnSpell call follows any reset in this test, so each success below shows the glyph
        // needs no spell knowledge.
        resetCultivation(sealPlayer, 10000L);
        TalismanTableGameTestSupport.setMaterials(sealMenu, 1, 1,
                (Item) ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        applyPlan(sealMenu, sealPlayer, 736L, plan);
        helper.m_246336_(sealMenu.tryComplete(sealPlayer, plan.useMode(), plan.glyphs(),
                sealMenu.revision(), 736L, false, "Independent Seal")
                && TalismanTableGameTestSupport.countInventoryItem(sealPlayer,
                (Item) ModItems.INSCRIBED_TALISMAN.get()) == 1,
                "Independent manifestations must seal without unrelated spell knowledge");

        ServerPlayer author = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c737", "T3IndAuthor");
        BlockPos forgePos = placeSpellTable(helper, author, new BlockPos(12, 3, 12));
        TalismanDrawingMenu forgeMenu = spellMenu(author, forgePos, 737L);
        author.f_36096_ = forgeMenu;
        resetCultivation(author, 10000L);
        installForgeMaterials(author, 1);
        applyPlan(forgeMenu, author, 737L, plan);
        helper.m_246336_(forgeMenu.tryComplete(author, plan.useMode(), plan.glyphs(),
                forgeMenu.revision(), 737L, false, "Independent Book"),
                "Independent manifestations must forge without unrelated spell knowledge");
        ItemStack book = findStack(author, (Item) ModItems.CUSTOM_SPELL_BOOK.get());

        // A fresh reader with no learned spells must learn the book on first use.
        ServerPlayer reader = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-00000000c738", "T3IndReader");
        CultivationData readerData = resetCultivation(reader, 10000L);
        reader.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());
        reader.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, reader,
                InteractionHand.MAIN_HAND);
        helper.m_246336_(readerData.getCustomSpellCount() == 1
                && reader.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "Independent custom-spell books must learn without a false source lock");
        sealPlayer.f_36096_ = sealPlayer.f_36095_;
        author.f_36096_ = author.f_36095_;
        helper.m_177412_();
    }

    /**
     * Indexes catalog glyphs by manifestation type, taking only MANIFESTATION-category definitions
     * with Manifestation behavior. put returns the previous value, so a second definition for one
     * type throws IllegalStateException instead of replacing the first.
     */
    private static Map<TalismanManifestationType, TalismanGlyphDefinition> manifestationDefinitions() {
        Map<TalismanManifestationType, TalismanGlyphDefinition> result =
                new EnumMap<>(TalismanManifestationType.class);
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.all()) {
            // put sits last in the conjunction, so it runs only for definitions that pass both the
            // category and the behavior test.
            if (definition.category() == TalismanGlyphCategory.MANIFESTATION
                    && definition.behavior() instanceof TalismanGlyphBehavior.Manifestation behavior
                    && result.put(behavior.type(), definition) != null) {
                throw new IllegalStateException("Duplicate manifestation definition: "
                        + behavior.type());
            }
        }
        return result;
    }

    private static void assertReadableIcon(GameTestHelper helper,
            TalismanManifestationSpellLinks.Link link) {
        // Builds the classpath path /assets/<m_135827_>/<m_135815_> from the link's icon texture.
        String classpath = "/assets/" + link.iconTexture().m_135827_() + "/"
                + link.iconTexture().m_135815_();
        try (InputStream stream = CustomSpellSourceT3GameTests.class.getResourceAsStream(classpath)) {
            // A missing resource gives a null stream, and ImageIO.read returns null for data it
            // cannot decode; both leave image null and fail the check instead of throwing.
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            helper.m_246336_(image != null && image.getWidth() == 32 && image.getHeight() == 32,
                    "Same-source icon must be a packaged 32x32 PNG: " + classpath);
        } catch (IOException exception) {
            // Read errors become AssertionError, so the test fails with the resource path
            // attached.
            throw new AssertionError("Could not decode same-source icon: " + classpath, exception);
        }
    }

    /**
     * Parses a bundled locale file as a UTF-8 JSON object; a missing file or read error throws
     * IllegalStateException naming the path.
     */
    private static JsonObject readLocale(String locale) {
        String path = "/assets/teldavo_cultivation/lang/" + locale + ".json";
        try (InputStream stream = CustomSpellSourceT3GameTests.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing locale: " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read locale: " + path, exception);
        }
    }

    /**
     * Counts non-overlapping occurrences by jumping past each match. Example: value "a %s and %s",
     * token "%s": matches at offsets 2 and 9, offset moves to 4 then 11, the next indexOf returns
     * -1, result 2.
     */
    private static int count(String value, String token) {
        int result = 0;
        for (int offset = 0; (offset = value.indexOf(token, offset)) >= 0; offset += token.length()) {
            result++;
        }
        return result;
    }

    /**
     * Sets the SPELL_TABLE m_49966_ state at m_177449_ of the relative position, then has the
     * support class set the player's horizontal distance from it to 1.0.
     */
    private static BlockPos placeSpellTable(GameTestHelper helper, ServerPlayer player,
            BlockPos relativePos) {
        BlockPos pos = helper.m_177449_(relativePos);
        helper.m_177100_().m_7731_(pos, ((Block) ModBlocks.SPELL_TABLE.get()).m_49966_(), 3);
        TalismanTableGameTestSupport.setHorizontalDistance(player, pos, 1.0D);
        return pos;
    }

    /**
     * Builds a SPELL-context menu directly; menuAt from the support class serves only the seal
     * table here. The container id is 1_468_000 plus the nonce, so nonce 732 gives 1_468_732, and
     * the tests pass the same nonce to every later draft action and tryComplete.
     */
    private static TalismanDrawingMenu spellMenu(ServerPlayer player, BlockPos pos, long nonce) {
        return new TalismanDrawingMenu(1_468_000 + (int) nonce, player.m_150109_(),
                ContainerLevelAccess.m_39289_(player.m_9236_(), pos), pos, nonce,
                TalismanDrawingContext.SPELL);
    }

    /**
     * Copies fresh data at TRUE_IMMORTAL realm with the given qi into the player's capability and
     * returns the live capability object, so later learnSpell calls reach the player; the locked
     * test relies on this reset to forget LIGHTNING_ARC. orElseThrow fails at once if the player
     * has no capability.
     */
    private static CultivationData resetCultivation(ServerPlayer player, long qi) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.TRUE_IMMORTAL);
        fresh.setCurrentQi(qi);
        data.copyFrom(fresh);
        // The three fields are set again on the live object after copyFrom, so they hold whichever
        // fields copyFrom carries over.
        data.setIdentityId("gametest");
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    private static void installForgeMaterials(ServerPlayer player, int count) {
        // Calls m_6211_ on the inventory, then puts count of Items.f_42517_ in slot 0 and count
        // HIGH_SPIRIT_STONE in slot 1, the two inputs allForgeMaterialCounts later recounts.
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42517_, count));
        player.m_150109_().m_6836_(1, new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get(), count));
    }

    /**
     * True only when both forge materials still total count across the inventory.
     */
    private static boolean allForgeMaterialCounts(ServerPlayer player, int count) {
        return TalismanTableGameTestSupport.countInventoryItem(player, Items.f_42517_) == count
                && TalismanTableGameTestSupport.countInventoryItem(player,
                (Item) ModItems.HIGH_SPIRIT_STONE.get()) == count;
    }

    /**
     * Sends the ACTIVE mode action with an empty expected draft; the tests call it only on menus
     * they have just built.
     */
    private static boolean selectMode(TalismanDrawingMenu menu, ServerPlayer player, long nonce) {
        return menu.applyDraftAction(player, TalismanDraftActions.selectMode(TalismanUseMode.ACTIVE),
                nonce, TalismanDraft.empty());
    }

    /**
     * Sends one append action with the draft the caller expects the server to hold; the result
     * tells whether the server admitted it.
     */
    private static boolean appendGlyph(TalismanDrawingMenu menu, ServerPlayer player, long nonce,
            TalismanDraft expected, ResourceLocation glyph) {
        return menu.applyDraftAction(player, TalismanDraftActions.appendGlyph(glyph), nonce, expected);
    }

    /**
     * Builds a draft step by step, keeping expected in step with the server after each admitted
     * action. Example for [LIGHTNING_ARC]: select mode with an empty draft, append with (ACTIVE,
     * []), then expected becomes (ACTIVE, [LIGHTNING_ARC]). Any refused action throws
     * IllegalStateException, so callers make sure the glyphs are allowed first.
     */
    private static void applyPlan(TalismanDrawingMenu menu, ServerPlayer player, long nonce,
            TalismanPlan plan) {
        TalismanDraft expected = TalismanDraft.empty();
        if (!menu.applyDraftAction(player, TalismanDraftActions.selectMode(plan.useMode()), nonce,
                expected)) {
            throw new IllegalStateException("Failed to select mode");
        }
        expected = TalismanDraft.of(plan.useMode(), List.of());
        for (ResourceLocation glyph : plan.glyphs()) {
            if (!appendGlyph(menu, player, nonce, expected, glyph)) {
                throw new IllegalStateException("Failed to append glyph: " + glyph);
            }
            // A new list is built each step because the first glyph list comes from List.of(),
            // which cannot be modified.
            List<ResourceLocation> next = new ArrayList<>(expected.glyphs());
            next.add(glyph);
            expected = TalismanDraft.of(plan.useMode(), next);
        }
    }

    /**
     * Wraps the glyphs into a current ACTIVE-mode plan; List.of rejects null glyphs.
     */
    private static TalismanPlan activePlan(ResourceLocation... glyphs) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyphs));
    }

    /**
     * Scans slots in order up to m_6643_ and returns the first stack for which m_150930_ holds for
     * the item.
     */
    private static ItemStack findStack(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        // Reached only when no slot matched.
        return ItemStack.f_41583_;
    }
}
