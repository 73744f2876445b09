/*
 * Game tests that check stored name tokens stay locale-independent in saved data and turn into
 * translatable components only when shown. The first test feeds fixed sect and cultivator tokens,
 * a mixed argument array, and legacy, malformed and null strings to StoredNameResolver. The second
 * places an immortal formation core plate and saves and reloads its NBT. It then carries the same
 * token through the name editor policy, a linked sect token item, a wandering cultivator and its
 * corpse. Every component check goes through assertResolved, which requires the expected
 * translation key and forbids the raw token.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationNameEditPolicy;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Runtime proof for canonical storage and locale-dependent sect-name display. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectNameDisplayGameTests {
    /**
     * Both tests share this batch name and the sect_cleanup_empty template.
     */
    private static final String BATCH = "sectNameDisplayBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Canonical token fixtures. Each one is paired with an expected translation key in the first
     * test, so changing a token means changing that expectation too.
     */
    private static final String SECT_FULL = "$sect:v2:full:0";
    private static final String SECT_PARTS = "$sect:v2:parts:0:4";
    private static final String CULTIVATOR_MALE = "$cultivator:v2:male:10:80:0";
    private static final String CULTIVATOR_FEMALE = "$cultivator:v2:female:75:5:0";
    /**
     * Unlike the male and female tokens, this one must resolve through the suffixed cultivator key
     * rather than name.format.v2.
     */
    private static final String CULTIVATOR_NEUTRAL_SUFFIXED = "$cultivator:v2:neutral:109:119:2";

    private SectNameDisplayGameTests() {}

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 20)
    public static void storedNameTokensResolveOnlyAtPresentationBoundaries(
            GameTestHelper helper) {
        // Each call passes the raw token alongside its displayed component, so assertResolved can
        // confirm the token text itself never reaches the output.
        assertResolved(
                helper,
                SECT_FULL,
                StoredNameResolver.display(SECT_FULL),
                "sect.teldavo_cultivation.generated_name.full.0");
        assertResolved(
                helper,
                SECT_PARTS,
                StoredNameResolver.display(SECT_PARTS),
                "sect.teldavo_cultivation.generated_name.format");
        assertResolved(
                helper,
                CULTIVATOR_MALE,
                StoredNameResolver.display(CULTIVATOR_MALE),
                "cultivator.teldavo_cultivation.name.format.v2");
        assertResolved(
                helper,
                CULTIVATOR_FEMALE,
                StoredNameResolver.display(CULTIVATOR_FEMALE),
                "cultivator.teldavo_cultivation.name.format.v2");
        assertResolved(
                helper,
                CULTIVATOR_NEUTRAL_SUFFIXED,
                StoredNameResolver.display(CULTIVATOR_NEUTRAL_SUFFIXED),
                "cultivator.teldavo_cultivation.name.suffixed");

        // A ready-made literal component, used to show that displayArguments passes existing
        // components through as the same object.
        Component preserved = Component.m_237113_("already-component");
        // Two tokens, a plain string, a component and an int are passed in that order, so each
        // slot of the result can be checked by position.
        Object[] arguments = StoredNameResolver.displayArguments(
                CULTIVATOR_MALE,
                SECT_PARTS,
                "PlayerLiteral",
                preserved,
                7);
        // Expected: the length stays 5 and both token slots become components. The plain string
        // becomes a component whose text is still PlayerLiteral, the preserved component is the
        // identical object, and the Integer 7 is unchanged.
        helper.m_246336_(
                arguments.length == 5
                        && arguments[0] instanceof Component
                        && arguments[1] instanceof Component
                        && arguments[2] instanceof Component literal
                        && "PlayerLiteral".equals(literal.getString())
                        && arguments[3] == preserved
                        && Integer.valueOf(7).equals(arguments[4]),
                "Name-only translatable arguments must resolve tokens without changing other arguments");

        // A plain literal with no token prefix, treated as a legacy name; display must return it
        // as is.
        String legacy = "\u820a\u5b58\u6a94\u5b97\u9580";
        String malformedSect = "$sect:v2:parts:not-a-number:4";
        // Replacing ":10:" yields $cultivator:v2:male:not-a-number:80:0, so one numeric field
        // fails to parse while the prefix stays valid.
        String malformedCultivator = CULTIVATOR_MALE.replace(":10:", ":not-a-number:");
        // Unparseable names must come back verbatim as text instead of throwing, and a null name
        // must display as an empty string.
        helper.m_246336_(
                legacy.equals(StoredNameResolver.display(legacy).getString())
                        && malformedSect.equals(StoredNameResolver.display(malformedSect).getString())
                        && malformedCultivator.equals(
                                StoredNameResolver.display(malformedCultivator).getString())
                        && StoredNameResolver.display(null).getString().isEmpty(),
                "Legacy, malformed, and null names must remain visible and crash-free");
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = BATCH,
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 1L,
            m_177042_ = 40)
    public static void generatedSectArrayNameTokenSurvivesSaveLoadWithoutPresentationLeak(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        level.m_7731_(
                corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(),
                3);
        // The block entity is read back and its type checked before the cast that follows.
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(
                blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected an immortal formation core block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        core.setCustomName(SECT_PARTS);

        // The saved tag's customName string must hold the token itself, not any translated form.
        CompoundTag saved = core.m_187480_();
        helper.m_246336_(
                SECT_PARTS.equals(saved.m_128461_("customName")),
                "Formation NBT must retain the locale-independent sect token");

        // A fresh block entity with the same position and state loads the saved tag, giving a
        // save/load round trip without reloading the world.
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(
                corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(saved);
        helper.m_246336_(
                SECT_PARTS.equals(reloaded.getCustomName()),
                "Formation save/load must not replace the canonical token with one client language");

        // The tokenized value can enter UI/chat only as one exact complete
        // translation reference, never embedded inside another string.
        assertResolved(
                helper,
                SECT_PARTS,
                SectNameGenerator.display(reloaded.getCustomName()),
                "sect.teldavo_cultivation.generated_name.format");

        // A GUI round trip may display the translated baseline, but saving it
        // unchanged must not overwrite the locale-independent token.
        String editorBaseline = FormationNameEditPolicy.displayBaseline(
                reloaded.getCustomName());
        // The editor baseline must not contain the raw token. Confirming it unchanged must not
        // persist, while appending " Edited" must persist, so only a real edit replaces the token.
        helper.m_246336_(
                !editorBaseline.contains(SECT_PARTS)
                        && !FormationNameEditPolicy.shouldPersist(
                                editorBaseline, editorBaseline)
                        && FormationNameEditPolicy.shouldPersist(
                                editorBaseline, editorBaseline + " Edited"),
                "Opening or confirming an unchanged localized formation name must not overwrite its token");
        // Links a sect token item to the core position, carrying the reloaded sect token and the
        // male cultivator token. Its hover name is then checked for both.
        ItemStack credential = SectTokenItem.createLinked(
                level,
                corePos,
                reloaded.getCustomName(),
                CULTIVATOR_MALE,
                false,
                1);
        // Presentation arguments, not just generator bookkeeping, must resolve
        // without leaking the raw token into the serialized component.
        assertResolved(
                helper,
                SECT_PARTS,
                credential.m_41786_(),
                "sect.teldavo_cultivation.generated_name.format");
        // The same hover name is checked against the cultivator key, so both tokens must resolve
        // inside one component.
        assertResolved(
                helper,
                CULTIVATOR_MALE,
                credential.m_41786_(),
                "cultivator.teldavo_cultivation.name.format.v2");

        // The same owner-boundary contract must hold for text copied from an
        // entity, not just for names minted fresh by the generator: the owner
        // is stored canonical and authorizes.
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // The explicit throw after the check stops the test before a null fixture is dereferenced.
        helper.m_246336_(owner != null, "Expected a cultivator fixture for canonical owner-name checks");
        if (owner == null) {
            throw new IllegalStateException("Missing cultivator fixture");
        }
        // NameRef(MALE, 10, 80, 0) must be stored as exactly CULTIVATOR_MALE, which ties the
        // record fields to the token's field order. isUsableBy then has to match that stored token
        // against the credential's owner.
        owner.setCultivatorName(new CultivatorNames.NameRef(CultivatorNames.NamePool.MALE, 10, 80, 0));
        helper.m_246336_(
                CULTIVATOR_MALE.equals(owner.getCultivatorNameStorage())
                        && SectTokenItem.isUsableBy(credential, owner),
                "New sect credentials must retain and authorize their canonical cultivator owner token");

        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        helper.m_246336_(corpse != null, "Expected a corpse fixture for canonical owner-name checks");
        if (corpse == null) {
            throw new IllegalStateException("Missing corpse fixture");
        }
        // The corpse copies its owner name from the cultivator. It must keep the raw token in
        // getOwnerName and resolve it only in getOwnerDisplayName.
        corpse.setupNpcCorpse(owner);
        helper.m_246336_(
                CULTIVATOR_MALE.equals(corpse.getOwnerName()),
                "NPC corpse data must retain the canonical cultivator owner token");
        assertResolved(
                helper,
                CULTIVATOR_MALE,
                corpse.getOwnerDisplayName(),
                "cultivator.teldavo_cultivation.name.format.v2");

        // Player-authored plate names intentionally remain literal.
        String playerAuthoredName = "Player Authored Plate";
        // Renaming the same plate to plain text checks that non-token names pass through
        // SectNameGenerator unchanged.
        reloaded.setCustomName(playerAuthoredName);
        helper.m_246336_(
                playerAuthoredName.equals(
                        SectNameGenerator.display(reloaded.getCustomName()).getString()),
                "Ordinary player-authored formation names must remain literal");
        helper.m_177412_();
    }

    /**
     * Serializes the component and requires four things. Serialization must produce text, neither
     * the serialized form nor the flattened display string may contain the raw token, and the
     * serialized form must name the expected key. The key check is a substring test, so a key
     * nested as an argument of another translatable component also passes.
     */
    private static void assertResolved(
            GameTestHelper helper,
            String token,
            Component component,
            String expectedTranslationKey) {
        String serialized = Component.Serializer.m_130703_(component);
        helper.m_246336_(
                serialized != null
                        && !serialized.contains(token)
                        && !component.getString().contains(token)
                        && serialized.contains(expectedTranslationKey),
                "Presentation component leaked token or missed translation key: " + token);
    }
}
