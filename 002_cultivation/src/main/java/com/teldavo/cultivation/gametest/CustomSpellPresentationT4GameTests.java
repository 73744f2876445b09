/*
 * Game tests for custom-spell presentation. They check that every glyph the SPELL drawing context
 * allows resolves a packaged 32x32 icon with a readable catalog fallback, and that three locale
 * files define the listed translation keys. They also check that the unified loadout orders and
 * routes ordinary and custom spells through eight shared slots, and that the forget and cast
 * packet handlers either succeed fully or change nothing. Player tests build a RuntimeFakePlayer,
 * reset its data to a Golden Core baseline through preparedPlayerData, and tear it down in a
 * finally block through cleanupRuntimePlayer. Textures and language files are read straight from
 * the classpath under /assets.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellIconResolver;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.network.CastCustomSpellPacket;
import com.teldavo.cultivation.network.ForgetCustomSpellPacket;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The prefix template is switched off, so TEMPLATE names the structure as written and is not
 * combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellPresentationT4GameTests {

    /**
     * Every test in this class uses this batch name, so they are scheduled together.
     */
    public static final String BATCH = "customSpellT4Batch";
    /**
     * Structure that every test loads; the runtime players are placed at a position relative to
     * its origin.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Passed to markFixture so the isolation hooks can recognise the fake players these tests
     * create.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:custom_spell_t4";
    /**
     * Hash-shaped id that no fixture here learns; the forget test expects UNKNOWN_SPELL for it.
     */
    private static final String UNKNOWN_CANONICAL_HASH = "0".repeat(64);
    /**
     * assertTranslationKeys requires each of these keys in all three locale files, so a key added
     * here must be added to zh_tw, zh_cn and en_us together.
     */
    private static final List<String> T4_TRANSLATION_KEYS = List.of(
            "screen.teldavo_cultivation.filter.type.custom",
            "tooltip.teldavo_cultivation.custom_spell.glyph_sequence",
            "tooltip.teldavo_cultivation.custom_spell.glyph_separator",
            "tooltip.teldavo_cultivation.custom_spell.cast_qi",
            "screen.teldavo_cultivation.custom_spell.forget",
            "screen.teldavo_cultivation.custom_spell.forget.confirm.title",
            "screen.teldavo_cultivation.custom_spell.forget.confirm.body",
            "screen.teldavo_cultivation.custom_spell.forget.confirm.warning",
            "screen.teldavo_cultivation.custom_spell.forget.confirm.confirm",
            "screen.teldavo_cultivation.custom_spell.forget.confirm.cancel",
            "message.teldavo_cultivation.custom_spell.forget.success",
            "message.teldavo_cultivation.custom_spell.forget.failed",
            "message.teldavo_cultivation.custom_spell.cast_not_equipped");

    /**
     * Holds only static test methods and helpers, so instances are not needed.
     */
    private CustomSpellPresentationT4GameTests() {
    }

    /**
     * Checks icon resolution for every SPELL-visible glyph, the exact linked and imported counts,
     * and then the locale keys.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void iconResourcesCoverLinkedAndFortyEightIndependentRowsWithFallback(GameTestHelper helper) {
        // Only glyphs the SPELL context admits are checked; the totals asserted at the end are
        // counted over this filtered list.
        List<TalismanGlyphDefinition> spellGlyphs = TalismanGlyphCatalog.all().stream()
                .filter(TalismanDrawingContext.SPELL::allowsDefinition)
                .toList();
        int linkedCount = 0;
        int importedCount = 0;
        int independentManifestationCount = 0;
        int passiveFallbackKindCount = 0;
        for (TalismanGlyphDefinition definition : spellGlyphs) {
            // A glyph that supports ACTIVE is planned as ACTIVE, and any other as PASSIVE, so each
            // single-glyph plan is in a mode the glyph accepts.
            TalismanUseMode mode = definition.supports(TalismanUseMode.ACTIVE)
                    ? TalismanUseMode.ACTIVE
                    : TalismanUseMode.PASSIVE;
            CustomSpellIconResolver.IconChoice choice = CustomSpellIconResolver.resolve(
                            TalismanPlan.current(mode, List.of(definition.id())))
                    .orElse(null);
            // The resolved choice must exist and must name the same glyph it was built from.
            helper.m_246336_(
                    choice != null && choice.glyphId().equals(definition.id()),
                    "Every SPELL-visible glyph must resolve one allow-listed icon choice");
            assertReadableTexture(helper, choice.fallback());
            // A predicate that rejects every texture and a null predicate must both give the
            // fallback, so resolve treats a missing availability check as if nothing preferred
            // were packaged.
            helper.m_246336_(choice.resolve(ignored -> false).equals(choice.fallback())
                            && choice.resolve(null).equals(choice.fallback()),
                    "A missing preferred texture must resolve to the declared catalog fallback");
            // A link means the glyph shares its source with an ordinary spell. Such a glyph must
            // reuse that spell's 32x32 icon and must not also ship an imported file under
            // custom_spell_glyphs, so it never has two competing icons.
            TalismanManifestationSpellLinks.Link source = TalismanManifestationSpellLinks.find(definition.id())
                    .orElse(null);
            ResourceLocation importedTexture = importedTexture(definition.id());
            if (source != null) {
                linkedCount++;
                helper.m_246336_(
                        choice.kind() == CustomSpellIconResolver.BaseKind.SAME_SOURCE_SPELL
                                && choice.preferred().texture().equals(source.iconTexture())
                                && choice.preferred().width() == 32
                                && choice.preferred().height() == 32
                                && !resourceExists(importedTexture),
                        "A same-source manifestation must reuse its 32x32 spell icon only");
            } else {
                // Non-linked glyphs are split by behavior. Manifestation glyphs expect
                // INDEPENDENT_GLYPH and all others expect PASSIVE_TRIGGER_FALLBACK, and both kinds
                // need the imported texture named by registryFilename.
                importedCount++;
                boolean manifestation = definition.behavior()
                        instanceof TalismanGlyphBehavior.Manifestation;
                if (manifestation) {
                    independentManifestationCount++;
                } else {
                    passiveFallbackKindCount++;
                }
                CustomSpellIconResolver.BaseKind expectedKind = manifestation
                        ? CustomSpellIconResolver.BaseKind.INDEPENDENT_GLYPH
                        : CustomSpellIconResolver.BaseKind.PASSIVE_TRIGGER_FALLBACK;
                helper.m_246336_(
                        choice.kind() == expectedKind
                                && choice.preferred().texture().equals(importedTexture)
                                && choice.preferred().width() == 32
                                && choice.preferred().height() == 32,
                        "Each non-linked SPELL glyph must resolve its registry-named 32x32 import");
            }
            // The preferred texture must decode at its declared size. A predicate that accepts
            // exactly that path must then pick preferred over fallback, which is the opposite of
            // the all-false case above.
            assertReadableTexture(helper, choice.preferred());
            helper.m_246336_(
                    choice.resolve(texture -> texture.equals(choice.preferred().texture()))
                            .equals(choice.preferred()),
                    "A packaged preferred texture must win over the legacy catalog fallback");
        }
        // ON_HURT is resolved on its own as a PASSIVE plan, apart from the loop, to pin down the
        // trigger-fallback kind and its fallback-only resolution.
        CustomSpellIconResolver.IconChoice triggerFallback = CustomSpellIconResolver.resolve(
                        TalismanPlan.current(
                                TalismanUseMode.PASSIVE,
                                List.of(TalismanGlyphCatalog.ON_HURT)))
                .orElse(null);
        // The totals must tie together: 69 glyphs = 21 linked + 48 imported, and 48 = 7
        // independent manifestations + 41 passive fallbacks. Adding, removing or relinking a glyph
        // changes these numbers, and they must be updated together here.
        helper.m_246336_(
                spellGlyphs.size() == 69
                        && linkedCount == 21
                        && importedCount == 48
                        && independentManifestationCount == 7
                        && passiveFallbackKindCount == 41
                        && triggerFallback != null
                        && triggerFallback.kind()
                        == CustomSpellIconResolver.BaseKind.PASSIVE_TRIGGER_FALLBACK
                        && triggerFallback.glyphId().equals(TalismanGlyphCatalog.ON_HURT)
                        && triggerFallback.resolve(ignored -> false).equals(triggerFallback.fallback()),
                "T4 icon authority must remain 21 linked plus 48 imported SPELL glyphs");
        // Runs once, after the per-glyph checks, because the keys do not depend on any glyph.
        assertTranslationKeys(helper);
        helper.m_177412_();
    }

    /**
     * Uses a detached CultivationData with no player to check learned ordering and slot routing
     * between the ordinary and custom banks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void learnedProjectionAndEightSlotMixedRoutingAreCustomFirstAndAtomic(GameTestHelper helper) {
        CultivationData data = goldenCoreData();
        Spell earlierOrdinary = Spell.QI_SHIELD;
        Spell laterOrdinary = Spell.LIGHTNING_ARC;
        // The ordering checks below rely on QI_SHIELD preceding LIGHTNING_ARC by ordinal, so this
        // guard fails first if the enum is reordered.
        helper.m_246336_(earlierOrdinary.ordinal() < laterOrdinary.ordinal(),
                "The enum-order fixture must name the earlier ordinary spell first");
        // The later spell is learned first, so the ordering check passes only if ordinary rows are
        // sorted by enum ordinal and not by learn order.
        data.learnSpell(laterOrdinary);
        data.learnSpell(earlierOrdinary);
        CustomSpellDefinition custom = definition(
                activePlan(TalismanGlyphCatalog.REGENERATION),
                10);
        helper.m_246336_(
                data.learnCustomSpell(custom) == CultivationData.CustomSpellLearnResult.LEARNED,
                "The mixed-loadout fixture must learn its custom spell");

        // learned lists ordinary rows first and then custom rows.
        List<UnifiedSpellLoadout.Entry> learned = UnifiedSpellLoadout.learned(data);
        boolean sawCustom = false;
        int earlierIndex = -1;
        int laterIndex = -1;
        int learnedIndex = 0;
        // Once a custom entry has been seen, any later ordinary entry fails the check. The loop
        // also records where each of the two ordinary spells landed.
        for (UnifiedSpellLoadout.Entry entry : learned) {
            if (entry.kind() == UnifiedSpellLoadout.Kind.CUSTOM) {
                sawCustom = true;
            } else {
                helper.m_246336_(!sawCustom,
                        "Ordinary enum spells must remain before custom spells in learned order");
                if (entry.ordinary() == earlierOrdinary) {
                    earlierIndex = learnedIndex;
                }
                if (entry.ordinary() == laterOrdinary) {
                    laterIndex = learnedIndex;
                }
            }
            learnedIndex++;
        }
        // The earlier ordinal must come first, and the final row must be the custom spell just
        // learned.
        helper.m_246336_(earlierIndex >= 0 && laterIndex > earlierIndex
                        && !learned.isEmpty()
                        && learned.get(learned.size() - 1).kind()
                        == UnifiedSpellLoadout.Kind.CUSTOM
                        && learned.get(learned.size() - 1).id().equals(custom.id()),
                "Ordinary rows must keep enum order before the insertion-ordered custom book");

        // Slot 3 lies inside the eight-slot range; indexes -1 and 8 are probed as out of range
        // further down.
        int slot = 3;
        // The two low-level setters write the ordinary and custom banks independently, so together
        // they build a slot occupied in both banks.
        helper.m_246336_(data.trySetEquippedSpellAt(slot, laterOrdinary.id())
                        && data.trySetEquippedCustomSpellAt(slot, custom.id()),
                "The legacy fixture must install both persisted banks in one physical slot");
        // When both banks hold a valid id for a slot, resolve reports the custom entry.
        UnifiedSpellLoadout.Entry collision = UnifiedSpellLoadout.resolve(data, slot);
        helper.m_246336_(collision.kind() == UnifiedSpellLoadout.Kind.CUSTOM
                        && collision.id().equals(custom.id()),
                "A valid custom occupant must win a legacy dual-bank collision");

        // setSlot with a custom id must return CHANGED and empty the ordinary bank for that slot
        // in the same call.
        helper.m_246336_(UnifiedSpellLoadout.setSlot(data, slot, custom.id())
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getEquippedSpellAt(slot).isEmpty()
                        && data.getEquippedCustomSpellAt(slot).equals(custom.id()),
                "Re-equipping the visible custom row must atomically clear the hidden bank");
        // The ordinary bank is seeded again. Routing an ordinary id through setSlot must then
        // empty the custom bank, after which resolve reports ORDINARY.
        helper.m_246336_(data.trySetEquippedSpellAt(slot, laterOrdinary.id())
                        && UnifiedSpellLoadout.setSlot(data, slot, laterOrdinary.id())
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getEquippedCustomSpellAt(slot).isEmpty()
                        && data.getEquippedSpellAt(slot).equals(laterOrdinary.id())
                        && UnifiedSpellLoadout.resolve(data, slot).kind()
                        == UnifiedSpellLoadout.Kind.ORDINARY,
                "Ordinary routing must atomically replace a visible custom occupant");
        // An empty id clears both banks. Out-of-range indexes -1 and 8 resolve to an empty entry
        // and do not throw.
        helper.m_246336_(data.trySetEquippedCustomSpellAt(slot, custom.id())
                        && UnifiedSpellLoadout.setSlot(data, slot, "")
                        == UnifiedSpellLoadout.MutationResult.CHANGED
                        && data.getEquippedSpellAt(slot).isEmpty()
                        && data.getEquippedCustomSpellAt(slot).isEmpty()
                        && UnifiedSpellLoadout.resolve(data, slot).isEmpty()
                        && UnifiedSpellLoadout.resolve(data, -1).isEmpty()
                        && UnifiedSpellLoadout.resolve(data, 8).isEmpty(),
                "Clearing one visible slot must clear both banks and keep bounds fail-closed");
        helper.m_177412_();
    }

    /**
     * Checks that the forget handler rejects bad ids with no changes, removes every custom
     * reference on success, keeps ordinary state and frees capacity.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void forgetDelegateClearsCustomSlotsFreesCapacityAndPreservesOrdinaryState(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Suffix 20 gives this test's player its own UUID and name, separate from the cast test's
        // suffix 30.
        RuntimeFakePlayer player = runtimePlayer(helper, level, 20);
        try {
            CultivationData data = preparedPlayerData(player);
            // Four distinct single-glyph definitions with suffixes 20 to 23; the fixture expects a
            // Golden Core player to learn all four.
            List<CustomSpellDefinition> capacity = List.of(
                    definition(activePlan(TalismanGlyphCatalog.REGENERATION), 20),
                    definition(activePlan(TalismanGlyphCatalog.SWIFTNESS), 21),
                    definition(activePlan(TalismanGlyphCatalog.POISON), 22),
                    definition(activePlan(TalismanGlyphCatalog.EXPLOSION), 23));
            for (CustomSpellDefinition definition : capacity) {
                helper.m_246336_(
                        data.learnCustomSpell(definition) == CultivationData.CustomSpellLearnResult.LEARNED,
                        "Golden Core capacity fixture must admit four distinct custom spells");
            }
            CustomSpellDefinition forgotten = capacity.get(0);
            CustomSpellDefinition replacement = definition(
                    activePlan(TalismanGlyphCatalog.LIGHTNING_STRIKE),
                    24);
            Spell ordinary = Spell.QI_SHIELD;
            data.learnSpell(ordinary);
            // Slot 1 holds both an ordinary row and the custom spell to be forgotten, with the
            // custom occupant visible. Slot 6 holds a second reference, so the handler must clear
            // more than one slot.
            helper.m_246336_(
                    data.trySetEquippedSpellAt(1, ordinary.id())
                            && data.trySetEquippedCustomSpellAt(1, forgotten.id())
                            && data.trySetEquippedCustomSpellAt(6, forgotten.id()),
                    "Forget fixture must hold two custom references and one hidden ordinary row");
            // Selection, full Qi, count and copies of both banks are captured so that every failed
            // request can be compared against them.
            data.setSelectedSpellSlot(1);
            data.setCurrentQi(data.getMaxQi());
            int countBefore = data.getCustomSpellCount();
            long qiBefore = data.getCurrentQi();
            int selectedBefore = data.getSelectedSpellSlot();
            String[] ordinaryBefore = data.getEquippedSpells();
            String[] customBefore = data.getEquippedCustomSpells();

            // An ordinary spell id must give INVALID_REQUEST and an unlearned hash must give
            // UNKNOWN_SPELL. Neither may change count, Qi, selection or either bank.
            ForgetCustomSpellPacket.ForgetResult ordinaryAttempt =
                    ForgetCustomSpellPacket.handleRequest(player, ordinary.id());
            ForgetCustomSpellPacket.ForgetResult unknownAttempt =
                    ForgetCustomSpellPacket.handleRequest(player, UNKNOWN_CANONICAL_HASH);
            helper.m_246336_(
                    ordinaryAttempt == ForgetCustomSpellPacket.ForgetResult.INVALID_REQUEST
                            && unknownAttempt == ForgetCustomSpellPacket.ForgetResult.UNKNOWN_SPELL
                            && data.getCustomSpellCount() == countBefore
                            && data.getCurrentQi() == qiBefore
                            && data.getSelectedSpellSlot() == selectedBefore
                            && Arrays.equals(data.getEquippedSpells(), ordinaryBefore)
                            && Arrays.equals(data.getEquippedCustomSpells(), customBefore),
                    "Invalid or unknown forget requests must be complete zero-mutation failures");

            ForgetCustomSpellPacket.ForgetResult result =
                    ForgetCustomSpellPacket.handleRequest(player, forgotten.id());
            // Scans all custom slots, because a leftover reference in slot 6 would also be a
            // failure.
            boolean forgottenReferenceRemains = Arrays.stream(data.getEquippedCustomSpells())
                    .anyMatch(forgotten.id()::equals);
            // After forgetting, slot 1 resolves to the hidden QI_SHIELD row, selection stays on
            // slot 1, and the ordinary bank is unchanged. The count drops from 4 to 3.
            helper.m_246336_(
                    result == ForgetCustomSpellPacket.ForgetResult.FORGOTTEN
                            && data.getCustomSpellCount() == countBefore - 1
                            && !data.isCustomSpellKnown(forgotten.id())
                            && !forgottenReferenceRemains
                            && Arrays.equals(data.getEquippedSpells(), ordinaryBefore)
                            && data.getSelectedSpellSlot() == selectedBefore
                            && UnifiedSpellLoadout.resolve(data, 1).kind()
                            == UnifiedSpellLoadout.Kind.ORDINARY,
                    "Forgetting must clear every custom slot while preserving ordinary state");
            // Learning the replacement brings the count back to countBefore (4 - 1 + 1 = 4), which
            // shows the forget freed its row at once.
            helper.m_246336_(
                    data.learnCustomSpell(replacement) == CultivationData.CustomSpellLearnResult.LEARNED
                            && data.getCustomSpellCount() == countBefore
                            && data.isCustomSpellKnown(replacement.id()),
                    "A successful forget must immediately free one realm-capacity row");
            helper.m_177412_();
        } finally {
            // Runs even when a check throws, so the runtime player never outlives the test.
            cleanupRuntimePlayer(level, player);
        }
    }

    /**
     * Puts active custom, ordinary and passive custom spells in adjacent slots 3, 4 and 5, then
     * casts from each selection.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void wheelResolverCastsActiveCustomBesideOrdinaryAndRejectsPassive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RuntimeFakePlayer player = runtimePlayer(helper, level, 30);
        try {
            CultivationData data = preparedPlayerData(player);
            Spell ordinary = Spell.LIGHTNING_ARC;
            data.learnSpell(ordinary);
            CustomSpellDefinition active = definition(
                    activePlan(TalismanGlyphCatalog.REGENERATION),
                    30);
            // The passive fixture pairs the ON_HURT trigger with REGENERATION so it compiles as a
            // PASSIVE plan the cast handler must refuse.
            CustomSpellDefinition passive = definition(
                    TalismanPlan.current(
                            TalismanUseMode.PASSIVE,
                            List.of(TalismanGlyphCatalog.ON_HURT,
                                    TalismanGlyphCatalog.REGENERATION)),
                    31);
            helper.m_246336_(
                    data.learnCustomSpell(active) == CultivationData.CustomSpellLearnResult.LEARNED
                            && data.learnCustomSpell(passive) == CultivationData.CustomSpellLearnResult.LEARNED
                            && UnifiedSpellLoadout.setSlot(data, 3, active.id())
                            == UnifiedSpellLoadout.MutationResult.CHANGED
                            && UnifiedSpellLoadout.setSlot(data, 4, ordinary.id())
                            == UnifiedSpellLoadout.MutationResult.CHANGED
                            && UnifiedSpellLoadout.setSlot(data, 5, passive.id())
                            == UnifiedSpellLoadout.MutationResult.CHANGED,
                    "The wheel fixture must mix active custom, ordinary, and passive custom rows");

            data.setSelectedSpellSlot(3);
            UnifiedSpellLoadout.Entry selected = UnifiedSpellLoadout.selected(data);
            UnifiedSpellLoadout.Entry adjacent = UnifiedSpellLoadout.resolve(data, 4);
            // Also confirms the REGENERATION plan has no PROJECTILE capability, so zero
            // projectiles near the player is the expected result after casting.
            helper.m_246336_(
                    selected.kind() == UnifiedSpellLoadout.Kind.CUSTOM
                            && selected.id().equals(active.id())
                            && adjacent.kind() == UnifiedSpellLoadout.Kind.ORDINARY
                            && adjacent.ordinary() == ordinary
                            && !active.compile().hasManifestationCapability(
                            TalismanManifestationCapability.PROJECTILE),
                    "One wheel must resolve adjacent custom and ordinary slots without bank leaks");
            // Called before the cast so the effect check afterwards reflects this cast only.
            player.m_21219_();
            data.setCurrentQi(data.getMaxQi());
            long before = data.getCurrentQi();
            // Expected debit comes from the compiled plan's qiCost passed through the balance
            // table, so Qi must drop by exactly this amount.
            long cost = SpellBalanceTable.customSpellCastQiCost(active.compile().qiCost());
            CastCustomSpellPacket.CastResult cast =
                    CastCustomSpellPacket.handleCastRequest(player, selected.id());
            helper.m_246336_(
                    cast == CastCustomSpellPacket.CastResult.CAST
                            && data.getCurrentQi() == before - cost
                            && player.m_21023_(MobEffects.f_19605_)
                            && projectilesNear(level, player) == 0,
                    "Selected ACTIVE non-projectile custom casting must execute and debit exact Qi");

            // The active spell stays equipped in slot 3, but with slot 4 selected the handler
            // returns NOT_EQUIPPED and spends no Qi. Casting therefore depends on the current
            // selection, not on the id being anywhere in the loadout.
            data.setSelectedSpellSlot(4);
            long afterActive = data.getCurrentQi();
            helper.m_246336_(
                    UnifiedSpellLoadout.selected(data).kind()
                            == UnifiedSpellLoadout.Kind.ORDINARY
                            && CastCustomSpellPacket.handleCastRequest(player, active.id())
                            == CastCustomSpellPacket.CastResult.NOT_EQUIPPED
                            && data.getCurrentQi() == afterActive,
                    "An adjacent ordinary selection must not route into a hidden custom cast");

            // With the passive spell selected, the handler returns ACTIVE_ONLY and Qi is left
            // exactly as it was.
            data.setSelectedSpellSlot(5);
            long beforePassive = data.getCurrentQi();
            helper.m_246336_(
                    UnifiedSpellLoadout.selected(data).id().equals(passive.id())
                            && CastCustomSpellPacket.handleCastRequest(player, passive.id())
                            == CastCustomSpellPacket.CastResult.ACTIVE_ONLY
                            && data.getCurrentQi() == beforePassive,
                    "A selected PASSIVE custom spell must be rejected before any Qi debit");
            helper.m_177412_();
        } finally {
            cleanupRuntimePlayer(level, player);
        }
    }

    /**
     * Fresh data at Golden Core with every rune insight unlocked; used directly in the detached
     * test and as the template copied into players.
     */
    private static CultivationData goldenCoreData() {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.GOLDEN_CORE);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * copyFrom overwrites the player's capability data with the baseline; orElseThrow fails the
     * test if the player has no cultivation capability.
     */
    private static CultivationData preparedPlayerData(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(goldenCoreData());
        data.setSoulState(false);
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Single-glyph ACTIVE plan, the shape used by most fixtures here.
     */
    private static TalismanPlan activePlan(ResourceLocation glyph) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyph));
    }

    /**
     * Compiles the plan and uses its canonical hash as the spell id, so orElseThrow fails here if
     * the plan does not compile. The suffix is formatted into the last 12 hex digits of the
     * creator UUID and added to the final value, so each suffix yields a distinct creator.
     */
    private static CustomSpellDefinition definition(TalismanPlan plan, int suffix) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        UUID creator = UUID.fromString("00000000-0000-0000-0000-%012x"
                .formatted(0x00c74000L + suffix));
        return new CustomSpellDefinition(
                compiled.canonicalHash(), "", plan, creator, 20_000L + suffix);
    }

    /**
     * The UUID is built the same way as in definition but from its own base, and the name is
     * "CustomSpellT4" plus the suffix, e.g. CustomSpellT430. The player is centred on the block at
     * relative (8, 3, 8).
     */
    private static RuntimeFakePlayer runtimePlayer(GameTestHelper helper, ServerLevel level, int suffix) {
        UUID id = UUID.fromString("00000000-0000-0000-0000-%012x"
                .formatted(0x00c75000L + suffix));
        RuntimeFakePlayer player = new RuntimeFakePlayer(
                level, new GameProfile(id, "CustomSpellT4" + suffix));
        BlockPos position = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(position.m_123341_() + 0.5, position.m_123342_(),
                position.m_123343_() + 0.5, 0.0F, 0.0F);
        // The player is marked as a fixture before it is added to the level, and then it must be
        // found again by its entity id.
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        level.m_8834_(player);
        helper.m_246336_(
                level.m_6815_(player.m_19879_()) == player,
                "Runtime T4 player must enter the authoritative entity index");
        return player;
    }

    /**
     * Counts projectile entities that pass the entity predicate inside a zero-size box at the
     * player's position grown by 16 on each side.
     */
    private static int projectilesNear(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(
                TalismanProjectileEntity.class,
                new AABB(player.m_20182_(), player.m_20182_()).m_82400_(16.0),
                Entity::m_6084_).size();
    }

    /**
     * Clears persisted execution state owned by the player's UUID, resets the player's state and
     * replaces its cultivation data with a fresh instance, and only then removes or quarantines
     * the player.
     */
    private static void cleanupRuntimePlayer(ServerLevel level, RuntimeFakePlayer player) {
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), player.m_20148_());
        player.m_21219_();
        CultivationCapability.get(player).ifPresent(data -> data.copyFrom(new CultivationData()));
        GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
    }

    /**
     * Builds the expected imported icon location from the glyph's registry filename, e.g.
     * textures/gui/custom_spell_glyphs/<filename>.png in the mod namespace.
     */
    private static ResourceLocation importedTexture(ResourceLocation glyphId) {
        return ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation",
                "textures/gui/custom_spell_glyphs/"
                        + CustomSpellIconResolver.registryFilename(glyphId)
                        + ".png");
    }

    /**
     * A missing resource gives a null stream and fails the check instead of throwing. A decoded
     * image must match the declared width and height exactly.
     */
    private static void assertReadableTexture(
            GameTestHelper helper, CustomSpellIconResolver.TextureAsset asset) {
        String classpath = classpath(asset.texture());
        try (InputStream stream = CustomSpellPresentationT4GameTests.class
                .getResourceAsStream(classpath)) {
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            helper.m_246336_(
                    image != null
                            && image.getWidth() == asset.width()
                            && image.getHeight() == asset.height(),
                    "Declared custom-spell texture must be a readable packaged PNG: " + classpath);
        } catch (IOException exception) {
            throw new AssertionError("Could not decode custom-spell texture: " + classpath,
                    exception);
        }
    }

    /**
     * Reports presence only, without decoding, so the linked-glyph check can require that no
     * imported file exists.
     */
    private static boolean resourceExists(ResourceLocation texture) {
        try (InputStream stream = CustomSpellPresentationT4GameTests.class
                .getResourceAsStream(classpath(texture))) {
            return stream != null;
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect custom-spell texture: " + texture,
                    exception);
        }
    }

    /**
     * Maps namespace and path onto the classpath, e.g. teldavo_cultivation:textures/gui/a.png
     * becomes /assets/teldavo_cultivation/textures/gui/a.png.
     */
    private static String classpath(ResourceLocation texture) {
        return "/assets/" + texture.m_135827_() + "/" + texture.m_135815_();
    }

    /**
     * Each locale is loaded once, and each key in T4_TRANSLATION_KEYS is checked separately so the
     * message names both the locale and the key.
     */
    private static void assertTranslationKeys(GameTestHelper helper) {
        for (String locale : List.of("zh_tw", "zh_cn", "en_us")) {
            JsonObject language = readLocale(locale);
            for (String key : T4_TRANSLATION_KEYS) {
                helper.m_246336_(language.has(key),
                        locale + " must define T4 translation key " + key);
            }
        }
    }

    /**
     * A missing file raises AssertionError. The file is read as UTF-8, and its top level must be a
     * JSON object for getAsJsonObject to succeed.
     */
    private static JsonObject readLocale(String locale) {
        String classpath = "/assets/teldavo_cultivation/lang/" + locale + ".json";
        try (InputStream stream = CustomSpellPresentationT4GameTests.class
                .getResourceAsStream(classpath)) {
            if (stream == null) {
                throw new AssertionError("Missing locale: " + classpath);
            }
            return JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new AssertionError("Could not read locale: " + classpath, exception);
        }
    }

    /**
     * Subclass that adds no behavior to FakePlayer; it is the type the runtime-player helpers
     * accept.
     */
    private static final class RuntimeFakePlayer extends FakePlayer {
        private RuntimeFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }
    }
}
