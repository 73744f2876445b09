/*
 * Game tests that pin down how CultivationData manages technique slots: capacity per realm, equip
 * and slot-action result codes, locked and dormant slots, the soul-state ghost slot, two pills,
 * bonus stacking, and loading older NBT layouts. Most tests build detached CultivationData through
 * dataAt and fill slots through learnAndEquip. The breakthrough and pill tests instead take the
 * capability data of a fake player, reset it with copyFrom(new CultivationData()), and drive the
 * server packet handlers or the item directly. Each test passes a condition and a message to
 * helper.m_246336_ for each check, then calls helper.m_177412_ after its last check.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutHelper;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Deterministic NBT/logic proof for the multi-slot loadout, 5-element resonance,
 * dispersal pill, marrow pill, and destiny stacking (additive sum
 * capped, multiplier takes MAX, pure destiny multiplies on top).
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false) // names stay full to match the @GameTest templates
public final class TechniqueLoadoutGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private TechniqueLoadoutGameTests() {
    }

    /**
     * The data built here belongs to no player. Tests that need packet or item routes use a fake
     * player's capability data instead.
     */
    private static CultivationData dataAt(final Realm realm, final SubStage subStage) {
        final CultivationData data = new CultivationData();
        data.setRealm(realm);
        data.setSubStage(subStage);
        return data;
    }

    /**
     * Learning comes before equipping because equipTechnique is expected to accept only learned
     * ids. Techniques are equipped in argument order, so the first one lands in slot 0, the main
     * slot, and the rest fill auxiliaries in order. The nine-slot test relies on this when it
     * reads BASIC_BODY at index 0 and FROST_DEW_INTRO at index 8. Any result other than EQUIPPED
     * is reported as a broken fixture rather than a failed rule.
     */
    private static void learnAndEquip(
            final GameTestHelper helper,
            final CultivationData data,
            final Technique... techniques
    ) {
        // With a single technique, as in the marrow and ghost tests, this loop runs once and fills
        // only slot 0.
        for (final Technique technique : techniques) {
            data.learnTechnique(technique.id());
            helper.m_246336_(
                    data.equipTechnique(technique.id()) == CultivationData.TechniqueEquipResult.EQUIPPED,
                    "Fixture must equip " + technique.id()
            );
        }
    }

    /**
     * Checks capacity against a table indexed by Realm ordinal rather than by name. For example,
     * index 0 expects 1 slot, index 8 expects 9, and indices 9 to 11 stay at 9, which is the
     * absolute cap. Every SubStage of a realm must give the same value, so capacity depends only
     * on the major realm. The table length is checked first, so adding or removing a Realm
     * constant fails here until the table is updated.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void capacityStartsAtOneAndUnlocksEachMajorRealmUpToNine(final GameTestHelper helper) {
        final int[] expectedByRealm = {1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9};
        final Realm[] realms = Realm.values();
        helper.m_246336_(
                expectedByRealm.length == realms.length,
                "The capacity table must cover every realm and expose an absolute nine-slot cap"
        );
        // A length mismatch is reported by the check above but does not stop this loop. If realms
        // outnumbered the table, indexing expectedByRealm would throw instead.
        for (int realmIndex = 0; realmIndex < realms.length; realmIndex++) {
            final Realm realm = realms[realmIndex];
            final int expected = expectedByRealm[realmIndex];
            for (final SubStage subStage : SubStage.values()) {
                final int actual = dataAt(realm, subStage).humanTechniqueCapacity();
                helper.m_246336_(
                        actual == expected,
                        realm.id() + "/" + subStage.name() + " capacity expected "
                                + expected + " but was " + actual
                );
            }
        }
        helper.m_177412_();
    }

    /**
     * Goes through the production packet handlers rather than calling CultivationData directly, so
     * routing, validation and capacity checks are covered together. The same EquipTechniquePacket
     * for BASIC_BODY is sent several times: at capacity 1 it is rejected, after breakthrough it
     * equips, a repeat removes it, and a further repeat equips it again. That sequence shows the
     * packet acts as a toggle on an already equipped auxiliary.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void mortalBreakthroughImmediatelyUnlocksSecondTechniqueSlot(final GameTestHelper helper) {
        final net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        // Each fake-player test uses its own profile id and name, so the three tests that need a
        // player do not share one.
        final net.minecraft.server.level.ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.fromString("00000000-0000-0000-0000-000000001702"), "QiSlotUnlock"
                ));
        final CultivationData data = com.teldavo.cultivation.cultivation.CultivationCapability
                .get(player).orElse(null);
        // If data were null, the later calls would throw, so this check must come before any use
        // of data.
        helper.m_246336_(data != null, "Fake players must expose cultivation data");
        // Resetting to a default instance removes any state the capability held before, so the
        // test starts from a known mortal state.
        data.copyFrom(new CultivationData());
        data.learnTechnique(Technique.BASIC_MIND.id());
        data.learnTechnique(Technique.BASIC_BODY.id());

        // The first equip fills the only mortal slot. The second equip for BASIC_BODY is the
        // forged request that the capacity of 1 must reject.
        com.teldavo.cultivation.network.EquipTechniquePacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.EquipTechniquePacket(Technique.BASIC_MIND.id())
        );
        com.teldavo.cultivation.network.EquipTechniquePacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.EquipTechniquePacket(Technique.BASIC_BODY.id())
        );
        helper.m_246336_(
                data.humanTechniqueCapacity() == 1
                        && data.getEquippedTechniqueIds().equals(java.util.List.of(Technique.BASIC_MIND.id())),
                "A mortal must keep one slot and reject a forged second equip request"
        );
        // Filling progress to the maximum is the precondition the breakthrough handler needs
        // before it advances the realm.
        data.setCultivationProgress(data.getMaxCultivation());
        com.teldavo.cultivation.network.RequestBreakthroughPacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.RequestBreakthroughPacket()
        );
        // Capacity must rise to 2 in the same call that advances the realm to Qi Refining early,
        // with no extra refresh step.
        helper.m_246336_(
                data.getRealm() == Realm.QI_REFINING && data.getSubStage() == SubStage.EARLY
                        && data.humanTechniqueCapacity() == 2,
                "The production breakthrough route must expose the second slot immediately"
        );
        com.teldavo.cultivation.network.EquipTechniquePacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.EquipTechniquePacket(Technique.BASIC_BODY.id())
        );
        // A locked count of 0 shows the newly unlocked slot starts usable. activeTechniques having
        // two entries shows both slots feed gameplay.
        helper.m_246336_(
                data.getEquippedTechniqueIds()
                        .equals(java.util.List.of(Technique.BASIC_MIND.id(), Technique.BASIC_BODY.id()))
                        && data.activeTechniques().size() == 2
                        && data.getLockedTechniqueCount() == 0,
                "The production equip route must fill the newly unlocked Qi Refining slot"
        );
        // This second send of the same equip packet toggles BASIC_BODY off again, leaving only the
        // main technique.
        com.teldavo.cultivation.network.EquipTechniquePacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.EquipTechniquePacket(Technique.BASIC_BODY.id())
        );
        helper.m_246336_(
                data.getEquippedTechniqueIds().equals(java.util.List.of(Technique.BASIC_MIND.id())),
                "The newly unlocked auxiliary must remain freely removable after breakthrough"
        );
        com.teldavo.cultivation.network.EquipTechniquePacket.handleServerForGameTest(
                player, new com.teldavo.cultivation.network.EquipTechniquePacket(Technique.BASIC_BODY.id())
        );
        helper.m_246336_(
                data.getEquippedTechniqueIds()
                        .equals(java.util.List.of(Technique.BASIC_MIND.id(), Technique.BASIC_BODY.id())),
                "The removed auxiliary must remain freely re-equippable through production routing"
        );
        helper.m_177412_();
    }

    /**
     * Walks one Mahayana loadout through every slot action and result code, so each step depends
     * on the slots left by the step before. Slot action calls take a source index and a target
     * index, with -1 meaning none: -1 as the source for a place from the learned list, and -1 as
     * the target for an unequip. The technique id passed with each action is a snapshot of what
     * the caller believes is in the source slot. The data is later dropped to Body Integration to
     * test locked slots. Separate Void Refining fixtures cover soul-state guards and dormant high
     * slots.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void nineSlotsEquipAndTenthTechniqueIsRejected(final GameTestHelper helper) {
        final CultivationData data = dataAt(Realm.MAHAYANA, SubStage.EARLY);
        // Nine distinct techniques exactly fill Mahayana's nine slots, from index 0 through index
        // 8.
        final Technique[] nineSlots = {
                Technique.BASIC_BODY,
                Technique.BASIC_MIND,
                Technique.IRON_SKIN,
                Technique.SHARP_METAL_INTRO,
                Technique.VERDANT_WOOD_INTRO,
                Technique.FLOWING_WATER_INTRO,
                Technique.BLAZING_FIRE_INTRO,
                Technique.SOLID_EARTH_INTRO,
                Technique.FROST_DEW_INTRO
        };
        learnAndEquip(helper, data, nineSlots);
        helper.m_246336_(
                data.getEquippedTechniqueIds().size() == 9
                        && Technique.BASIC_BODY.id().equals(data.getEquippedTechniqueIds().get(0))
                        && Technique.FROST_DEW_INTRO.id().equals(data.getEquippedTechniqueIds().get(8)),
                "Mahayana must hold one main and eight ordered auxiliary techniques"
        );
        helper.m_246336_(
                data.equipTechnique(Technique.BASIC_BODY.id())
                        == CultivationData.TechniqueEquipResult.ALREADY_EQUIPPED,
                "Equipping the same technique twice must be rejected"
        );
        // THUNDER_SPARK_INTRO is learned but cannot be equipped. It becomes the replacement
        // technique in the slot-action steps below.
        data.learnTechnique(Technique.THUNDER_SPARK_INTRO.id());
        helper.m_246336_(
                data.equipTechnique(Technique.THUNDER_SPARK_INTRO.id())
                        == CultivationData.TechniqueEquipResult.CAPACITY_FULL,
                "The tenth human technique must be rejected after all nine slots are occupied"
        );
        helper.m_246336_(
                data.getEquippedTechniqueIds().size() == 9
                        && !data.isTechniqueEquipped(Technique.THUNDER_SPARK_INTRO.id()),
                "A rejected tenth technique must not mutate the loadout"
        );
        // The loadout has empty string entries for free slots, so an empty id must not match one
        // of them as stored or equipped, and unequipping it must report NOT_EQUIPPED.
        helper.m_246336_(
                !data.isTechniqueEquipped("") && !data.isTechniqueStored("")
                        && data.unequipTechnique("")
                        == CultivationData.TechniqueUnequipResult.NOT_EQUIPPED,
                "Empty ids must never alias one of the sparse empty slots or the empty ghost slot"
        );

        // This replaces FROST_DEW_INTRO in slot 8 with THUNDER_SPARK_INTRO. FROST_DEW_INTRO stays
        // learned, which lets it be placed again at slot 3 below.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        8,
                        Technique.THUNDER_SPARK_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "Dropping a learned technique onto an occupied unlocked slot must replace it"
        );
        helper.m_246336_(
                data.getLearnedTechniques().contains(Technique.FROST_DEW_INTRO.id())
                        && Technique.THUNDER_SPARK_INTRO.id().equals(data.getEquippedTechniqueSlots().get(8)),
                "Replacing a slot must leave the previous technique learned in the library"
        );
        // BASIC_BODY is still in slot 0, so placing it at slot 2 reports DUPLICATE instead of
        // holding one technique in two slots.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        2,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.DUPLICATE,
                "A learned-list drag must not duplicate a technique already equipped elsewhere"
        );
        // This swap leaves THUNDER_SPARK_INTRO at slot 0 and BASIC_BODY at slot 8. The
        // stale-source and locked-slot checks below depend on that layout.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                        0,
                        8,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && Technique.THUNDER_SPARK_INTRO.id().equals(data.getEquippedTechniqueSlots().get(0))
                        && Technique.BASIC_BODY.id().equals(data.getEquippedTechniqueSlots().get(8)),
                "Moving onto an occupied slot must atomically swap both exact positions"
        );
        // Slot 3 becomes an empty hole while VERDANT_WOOD_INTRO stays at index 4. Slots are
        // positional, so removing one does not compact the list.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.UNEQUIP,
                        3,
                        -1,
                        Technique.SHARP_METAL_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && data.getEquippedTechniqueSlots().get(3).isEmpty()
                        && Technique.VERDANT_WOOD_INTRO.id().equals(
                                data.getEquippedTechniqueSlots().get(4)
                        ),
                "Unequipping must clear only the chosen slot and never shift later auxiliaries"
        );
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        3,
                        Technique.FROST_DEW_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "The replaced technique must remain available to place into the exact empty slot"
        );
        // The caller claims FROST_DEW_INTRO is in slot 0, but slot 0 now holds
        // THUNDER_SPARK_INTRO. The mismatch yields STALE_SOURCE, so an outdated client view cannot
        // move a different technique.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                        0,
                        1,
                        Technique.FROST_DEW_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.STALE_SOURCE,
                "A stale drag snapshot must not move whichever technique now occupies the source"
        );

        // Only the realm changes and the nine stored ids remain. By the capacity table Body
        // Integration unlocks fewer than nine slots, and these checks treat slot 8, which holds
        // BASIC_BODY after the swap, as locked.
        data.setRealm(Realm.BODY_INTEGRATION);
        // Comparing this snapshot after the rejected move checks that the rejection does not
        // partly apply the swap.
        final java.util.List<String> beforeLockedMove = data.getEquippedTechniqueSlots();
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                        0,
                        8,
                        Technique.THUNDER_SPARK_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.SLOT_LOCKED
                        && data.getEquippedTechniqueSlots().equals(beforeLockedMove),
                "Body Integration must reject slot 8 as a locked target without partial mutation"
        );
        // The direction is reversed from the check above: a locked slot is also refused as a
        // source, not only as a target.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                        8,
                        0,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.SLOT_LOCKED,
                "A dormant locked source must not enter a swap transaction"
        );
        // Unequip is the one action allowed on a locked slot. It clears slot 8, and BASIC_BODY
        // stays in the learned list.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.UNEQUIP,
                        8,
                        -1,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && data.getEquippedTechniqueSlots().get(8).isEmpty()
                        && data.getLearnedTechniques().contains(Technique.BASIC_BODY.id()),
                "Unequip must allow clearing a dormant locked slot without forgetting its knowledge"
        );

        // Void Refining unlocks slot 6 by the capacity table, so a technique can be placed there
        // while slot 0 stays empty. This gives a sparse layout to test soul-state rules on.
        final CultivationData soulGuard = dataAt(Realm.VOID_REFINING, SubStage.EARLY);
        soulGuard.learnTechnique(Technique.BASIC_BODY.id());
        soulGuard.learnTechnique(Technique.BASIC_MIND.id());
        helper.m_246336_(
                soulGuard.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        6,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "Soul-state guard fixture must start with a sparse slot-6 technique"
        );
        // In soul state, place and move must return INVALID_STATE. The slot snapshot taken next
        // confirms that neither call changed any slot.
        soulGuard.setSoulState(true);
        final java.util.List<String> beforeSoulMutation = soulGuard.getEquippedTechniqueSlots();
        helper.m_246336_(
                soulGuard.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        1,
                        Technique.BASIC_MIND.id()
                ) == CultivationData.TechniqueSlotActionResult.INVALID_STATE
                        && soulGuard.applyTechniqueSlotAction(
                                CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                                6,
                                0,
                                Technique.BASIC_BODY.id()
                        ) == CultivationData.TechniqueSlotActionResult.INVALID_STATE
                        && soulGuard.getEquippedTechniqueSlots().equals(beforeSoulMutation),
                "A soul must not place, move, or swap dormant human slots through forged intent"
        );
        // Even in soul state, unequipping slot 6 is allowed, so storage can still be emptied.
        helper.m_246336_(
                soulGuard.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.UNEQUIP,
                        6,
                        -1,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "A soul may still remove a dormant human technique from storage"
        );
        // After leaving soul state, slot 6 is empty again. The three chained actions place
        // BASIC_BODY at 6 and BASIC_MIND at 2, then swap them, and the && stops at the first call
        // that is not APPLIED.
        soulGuard.setSoulState(false);
        helper.m_246336_(
                soulGuard.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        6,
                        Technique.BASIC_BODY.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && soulGuard.applyTechniqueSlotAction(
                                CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                                -1,
                                2,
                                Technique.BASIC_MIND.id()
                        ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && soulGuard.applyTechniqueSlotAction(
                                CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                                6,
                                2,
                                Technique.BASIC_BODY.id()
                        ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "Returning to life must restore exact place and atomic swap operations"
        );
        // Index -2 is rejected as a source, while -1 is reserved for no slot. Index 9 is one past
        // the nine-slot cap. Both report INVALID_SLOT, even though data is still at Body
        // Integration with locked slots.
        helper.m_246336_(
                data.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.MOVE_OR_SWAP,
                        -2,
                        0,
                        Technique.SOLID_EARTH_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.INVALID_SLOT
                        && data.applyTechniqueSlotAction(
                                CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                                -1,
                                9,
                                Technique.SOLID_EARTH_INTRO.id()
                        ) == CultivationData.TechniqueSlotActionResult.INVALID_SLOT,
                "Negative and post-cap indices must fail closed"
        );

        // The dormant fixture puts SKY_DEVOURING alone in slot 6. Its 10.0 qiAbsorbMult is then
        // the whole aggregated value, which makes it easy to see whether the slot counts.
        final CultivationData dormant = dataAt(Realm.VOID_REFINING, SubStage.EARLY);
        dormant.learnTechnique(Technique.SKY_DEVOURING.id());
        helper.m_246336_(
                dormant.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        6,
                        Technique.SKY_DEVOURING.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED
                        && Math.abs(dormant.getAggregatedTechniqueBonus().qiAbsorbMult - 10.0) < 1.0e-6,
                "The sixth auxiliary slot must be active while Void Refining keeps it unlocked"
        );
        // Dropping to Soul Formation locks slot 6. The technique stays stored, but every read path
        // must skip it, and the multiplier falls back to the neutral 1.0.
        dormant.setRealm(Realm.SOUL_FORMATION);
        helper.m_246336_(
                dormant.isTechniqueStored(Technique.SKY_DEVOURING.id())
                        && !dormant.isTechniqueEquipped(Technique.SKY_DEVOURING.id())
                        && !dormant.hasEquippedTechnique()
                        && dormant.activeTechniques().isEmpty()
                        && dormant.getEquippedTechniqueId().isEmpty()
                        && Math.abs(dormant.getAggregatedTechniqueBonus().qiAbsorbMult - 1.0) < 1.0e-6,
                "A high slot retained after realm loss must be dormant in every gameplay read path"
        );
        // Restoring Void Refining with no slot action must make the same slot-6 entry count again,
        // back to a 10.0 multiplier.
        dormant.setRealm(Realm.VOID_REFINING);
        helper.m_246336_(
                dormant.isTechniqueEquipped(Technique.SKY_DEVOURING.id())
                        && Math.abs(dormant.getAggregatedTechniqueBonus().qiAbsorbMult - 10.0) < 1.0e-6,
                "Regaining the required realm must reactivate the exact retained high slot"
        );
        helper.m_177412_();
    }

    /**
     * Runs the dispersal pill through the item itself on a fake player at Mahayana middle with all
     * nine slots full. The pill must reset to Mortal early, keep all nine learned techniques, keep
     * only slot 0, and zero the attribute pool. The message check ties the pill being consumed to
     * m_41619_ on the main-hand stack. The second use, already at Mortal, must leave that stack in
     * place.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void dispersalPillReturnsToMortalKeepingKnowledge(final GameTestHelper helper) {
        final net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        final net.minecraft.server.level.ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.fromString("00000000-0000-0000-0000-000000001700"), "DispersalPill"
                ));
        final CultivationData data = com.teldavo.cultivation.cultivation.CultivationCapability
                .get(player).orElse(null);
        helper.m_246336_(data != null, "Fake players must expose cultivation data");
        data.copyFrom(new CultivationData());
        data.setRealm(Realm.MAHAYANA);
        data.setSubStage(SubStage.MIDDLE);
        // BASIC_MIND comes first here, unlike the nine-slot test, so it lands in slot 0. It is the
        // one technique expected to survive dispersal.
        final Technique[] nineSlots = {
                Technique.BASIC_MIND, Technique.IRON_SKIN, Technique.BASIC_BODY,
                Technique.SHARP_METAL_INTRO,
                Technique.VERDANT_WOOD_INTRO, Technique.FLOWING_WATER_INTRO,
                Technique.BLAZING_FIRE_INTRO, Technique.SOLID_EARTH_INTRO,
                Technique.FROST_DEW_INTRO
        };
        learnAndEquip(helper, data, nineSlots);

        // A new pill stack is put in the main hand before each use, because the item's m_7203_ is
        // then called directly with the level, player and that hand.
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(com.teldavo.cultivation.registry.ModItems.DISPERSAL_PILL.get()));
        com.teldavo.cultivation.registry.ModItems.DISPERSAL_PILL.get()
                .m_7203_(level, player, InteractionHand.MAIN_HAND);

        helper.m_246336_(
                data.getRealm() == Realm.MORTAL && data.getSubStage() == SubStage.EARLY,
                "The dispersal pill must drop the realm straight to Mortal, got "
                        + data.getRealm() + "/" + data.getSubStage()
        );
        helper.m_246336_(
                data.getLearnedTechniques().size() == nineSlots.length
                        && java.util.Arrays.stream(nineSlots)
                                .allMatch(technique -> data.getLearnedTechniques().contains(technique.id())),
                "Dispersal must preserve all nine learned techniques"
        );
        // subList(1, 9) covers indexes 1 through 8, the eight auxiliaries. Each must be the empty
        // string, not a removed entry, so the list keeps all nine positions.
        helper.m_246336_(
                data.getEquippedTechniqueIds().equals(
                        java.util.List.of(Technique.BASIC_MIND.id())
                ) && data.getEquippedTechniqueSlots().subList(1, 9).stream().allMatch(String::isEmpty),
                "Dispersal must keep only slot 0 and clear all eight auxiliary slots"
        );
        helper.m_246336_(
                data.getUnallocatedZhenyuan() == 0 && data.getAttrConstitution() == 0,
                "Attribute points must reset to the mortal baseline"
        );
        helper.m_246336_(
                player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "The pill must be consumed"
        );

        // a mortal has nothing to disperse
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(com.teldavo.cultivation.registry.ModItems.DISPERSAL_PILL.get()));
        com.teldavo.cultivation.registry.ModItems.DISPERSAL_PILL.get()
                .m_7203_(level, player, InteractionHand.MAIN_HAND);
        // At Mortal the pill has nothing to undo, so the main-hand stack must not be consumed.
        helper.m_246336_(
                !player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(),
                "A mortal must not consume the dispersal pill"
        );
        helper.m_177412_();
    }

    /**
     * Sets Nascent Soul late, aligns the attribute pool to that realm's baseline, and records the
     * baseline. It then moves 5 points from the free pool into constitution. For example, with a
     * free baseline B and constitution baseline A, the state becomes B-5 free and A+5
     * constitution, and the pill must restore exactly B and A. Realm, sub-stage and the single
     * equipped technique must not change.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40
    )
    public static void marrowCleansingPillRefundsAllocations(final GameTestHelper helper) {
        final net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        final net.minecraft.server.level.ServerPlayer player = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.fromString("00000000-0000-0000-0000-000000001701"), "MarrowPill"
                ));
        final CultivationData data = com.teldavo.cultivation.cultivation.CultivationCapability
                .get(player).orElse(null);
        helper.m_246336_(data != null, "Fake players must expose cultivation data");
        data.copyFrom(new CultivationData());
        data.setRealm(Realm.NASCENT_SOUL);
        data.setSubStage(SubStage.LATE);
        learnAndEquip(helper, data, Technique.BASIC_MIND);
        // The baseline values are read only after this sync, so the refund is compared against the
        // realm baseline and not the default-data values.
        data.syncZhenyuanToRealmBaseline(Realm.NASCENT_SOUL, SubStage.LATE);
        final int baselineFree = data.getUnallocatedZhenyuan();
        final int baselineAttr = data.getAttrConstitution();
        // simulate allocations burned into attributes
        data.setAttrConstitution(baselineAttr + 5);
        data.setUnallocatedZhenyuan(baselineFree - 5);

        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(com.teldavo.cultivation.registry.ModItems.MARROW_CLEANSING_PILL.get()));
        com.teldavo.cultivation.registry.ModItems.MARROW_CLEANSING_PILL.get()
                .m_7203_(level, player, InteractionHand.MAIN_HAND);

        helper.m_246336_(
                data.getRealm() == Realm.NASCENT_SOUL && data.getSubStage() == SubStage.LATE,
                "The marrow pill must never move the realm"
        );
        helper.m_246336_(
                data.getAttrConstitution() == baselineAttr
                        && data.getUnallocatedZhenyuan() == baselineFree,
                "The marrow pill must refund manual allocations to the free pool, got attr="
                        + data.getAttrConstitution() + ", free=" + data.getUnallocatedZhenyuan()
        );
        helper.m_246336_(
                data.getEquippedTechniqueIds().size() == 1,
                "The marrow pill must not touch equipped techniques any more"
        );
        helper.m_177412_();
    }

    /**
     * Checks the two stacking rules for aggregated bonuses. For qiAbsorbMult, the highest
     * multiplier wins and is then scaled: the dormant test shows SKY_DEVOURING alone gives 10.0,
     * and the message puts the extra factor on a pure destiny, so 10 x 1.1 = 11.0. For attack,
     * contributions add up but the total is capped at 15. These four techniques at Soul Formation
     * are expected to sum past that cap.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void stackingLawsTakeMaxCultivationAndCapAdditiveSums(final GameTestHelper helper) {
        final CultivationData cultivator = dataAt(Realm.SOUL_FORMATION, SubStage.EARLY);
        learnAndEquip(
                helper,
                cultivator,
                Technique.BASIC_MIND,
                Technique.HEART_SUTRA,
                Technique.SKY_DEVOURING
        );
        // Multipliers are compared within 1e-6 because results such as 10 x 1.1 are not exact in
        // double arithmetic.
        final Technique.Bonus aggregated = cultivator.getAggregatedTechniqueBonus();
        helper.m_246336_(
                Math.abs(aggregated.qiAbsorbMult - 11.0) < 1.0e-6,
                "Cultivation multipliers must take MAX 10 then apply PURE destiny x1.1, got "
                        + aggregated.qiAbsorbMult
        );

        final CultivationData bruiser = dataAt(Realm.SOUL_FORMATION, SubStage.EARLY);
        learnAndEquip(
                helper,
                bruiser,
                Technique.FIRE_YANG,
                Technique.METAL_SWORD,
                Technique.SWORD_HEART,
                Technique.DEMON_SLAYER
        );
        helper.m_246336_(
                bruiser.getAggregatedTechniqueBonus().attack == 15,
                "Additive attack must cap at 15, got " + bruiser.getAggregatedTechniqueBonus().attack
        );
        helper.m_177412_();
    }

    /**
     * Checks that five-element resonance is applied after base stacking, using one technique of
     * each element with METAL_SWORD in the main slot. Per the messages: qiAbsorbMult is the max
     * 1.3 times 1.15, so 1.495. The metal spell multiplier is the main-slot 1.30 plus 0.08, so
     * 1.38. Spell qi cost becomes 0.92. Earth's defense of 5 and the metal main destiny's crit of
     * 10 still appear alongside the resonance bonus.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void fiveElementResonanceAndMainDestinyLayerAfterBaseStacking(final GameTestHelper helper) {
        // one technique of every element triggers five-element resonance on top of the base stacking
        final CultivationData cycle = dataAt(Realm.SOUL_FORMATION, SubStage.EARLY);
        learnAndEquip(
                helper,
                cycle,
                Technique.METAL_SWORD,
                Technique.WATER_STREAM,
                Technique.WOOD_SPRING,
                Technique.FIRE_YANG,
                Technique.EARTH_MOUNTAIN
        );
        final Technique.Bonus bonus = cycle.getAggregatedTechniqueBonus();

        helper.m_246336_(
                Math.abs(bonus.qiAbsorbMult - 1.495) < 1.0e-6,
                "Cultivation must be MAX 1.3 then five-elements x1.15, got "
                        + bonus.qiAbsorbMult
        );
        helper.m_246336_(
                Math.abs(bonus.spellMultFor(QiElement.METAL) - 1.38) < 1.0e-6,
                "Metal must be main-slot 1.30 plus five-elements 0.08, got "
                        + bonus.spellMultFor(QiElement.METAL)
        );
        helper.m_246336_(
                Math.abs(bonus.qiCostMult - 0.92) < 1.0e-6,
                "Five-elements resonance must reduce all spell qi cost to x0.92, got " + bonus.qiCostMult
        );
        helper.m_246336_(
                bonus.defense == 5 && bonus.critRate == 10,
                "Earth defense and METAL main destiny crit must remain; defense="
                        + bonus.defense + ", crit=" + bonus.critRate
        );
        helper.m_177412_();
    }

    /**
     * Checks that the ghost slot is stored apart from the human slots. In soul state, the human
     * BASIC_BODY in slot 0 goes dormant. GHOST_DAO_BASIC then equips into the ghost slot, and the
     * human id list still holds only BASIC_BODY. After leaving soul state, only BASIC_BODY is
     * active, and getGhostTechniqueId still returns the ghost technique.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void ghostSlotIsIndependentOfHumanHistory(final GameTestHelper helper) {
        final CultivationData data = dataAt(Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        learnAndEquip(helper, data, Technique.BASIC_BODY);
        data.learnTechnique(Technique.GHOST_DAO_BASIC.id());
        data.setSoulState(true);
        helper.m_246336_(
                !data.hasEquippedTechnique() && data.activeTechniques().isEmpty(),
                "Human slots must lie dormant in soul state"
        );
        helper.m_246336_(
                data.equipTechnique(Technique.GHOST_DAO_BASIC.id())
                        == CultivationData.TechniqueEquipResult.EQUIPPED
                        && data.activeTechniques().size() == 1,
                "The ghost slot must accept ghost-dao techniques in soul state"
        );
        helper.m_246336_(
                data.getEquippedTechniqueIds().size() == 1
                        && Technique.BASIC_BODY.id().equals(data.getEquippedTechniqueIds().get(0)),
                "Equipping into the ghost slot must never consume a human history slot"
        );
        data.setSoulState(false);
        helper.m_246336_(
                data.activeTechniques().size() == 1
                        && data.activeTechniques().get(0) == Technique.BASIC_BODY
                        && Technique.GHOST_DAO_BASIC.id().equals(data.getGhostTechniqueId()),
                "Returning to life must restore human slots and retain the ghost slot"
        );
        helper.m_177412_();
    }

    /**
     * Builds tags in older layouts by removing the new slot keys from a fresh serialization and
     * writing older ones, then loads them into new instances. Cases covered: a single human
     * technique under equippedTechnique; a soul-state save whose ghost technique sits in
     * equippedTechnique with the human one in preSoulEquippedTechnique; a dense five-entry
     * equippedTechniques list; a sparse nine-slot save; and a corrupted over-cap slot list. The
     * last check expects bad rows to come back as empty slots and a tenth row to be ignored.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 20
    )
    public static void legacySingleSlotNbtMigratesIntoTheSlotModel(final GameTestHelper helper) {
        final CultivationData humanLegacy = new CultivationData();
        humanLegacy.setRealm(Realm.QI_REFINING);
        humanLegacy.learnTechnique(Technique.BASIC_BODY.id());
        humanLegacy.learnTechnique(Technique.BASIC_MIND.id());
        final CompoundTag humanTag = humanLegacy.serializeNBT();
        // All four newer keys are removed, so the loader can only fall back to the single
        // equippedTechnique string. The fallback must place it in slot 0 with a locked count of 0.
        humanTag.m_128473_("equippedTechniqueSlots");
        humanTag.m_128473_("equippedTechniques");
        humanTag.m_128473_("lockedTechniqueCount");
        humanTag.m_128473_("ghostTechnique");
        humanTag.m_128359_("equippedTechnique", Technique.BASIC_BODY.id());
        final CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(humanTag);
        helper.m_246336_(
                loaded.getEquippedTechniqueIds().size() == 1
                        && Technique.BASIC_BODY.id().equals(loaded.getEquippedTechniqueIds().get(0))
                        && loaded.getLockedTechniqueCount() == 0,
                "A legacy human save must migrate its single technique into slot 0, unlocked"
        );
        // Capacity is worked out from the realm on load, so the migrated Qi Refining save has two
        // slots and accepts BASIC_MIND with no stored migration flag.
        helper.m_246336_(
                loaded.humanTechniqueCapacity() == 2
                        && loaded.equipTechnique(Technique.BASIC_MIND.id())
                                == CultivationData.TechniqueEquipResult.EQUIPPED
                        && loaded.getEquippedTechniqueIds().size() == 2,
                "A legacy Qi Refining save must gain its second slot without a migration flag"
        );

        final CompoundTag ghostTag = new CultivationData().serializeNBT();
        ghostTag.m_128473_("equippedTechniqueSlots");
        ghostTag.m_128473_("equippedTechniques");
        ghostTag.m_128473_("lockedTechniqueCount");
        ghostTag.m_128473_("ghostTechnique");
        ghostTag.m_128359_("equippedTechnique", Technique.GHOST_DAO_BASIC.id());
        // In this older soul layout, equippedTechnique held the ghost technique and
        // preSoulEquippedTechnique held the human one. The loader must split them into the ghost
        // slot and human slot 0.
        ghostTag.m_128359_("preSoulEquippedTechnique", Technique.BASIC_MIND.id());
        final CultivationData ghostLoaded = new CultivationData();
        ghostLoaded.deserializeNBT(ghostTag);
        helper.m_246336_(
                Technique.GHOST_DAO_BASIC.id().equals(ghostLoaded.getGhostTechniqueId())
                        && ghostLoaded.getEquippedTechniqueIds().size() == 1
                        && Technique.BASIC_MIND.id().equals(
                                ghostLoaded.getEquippedTechniqueIds().get(0)
                        ),
                "A legacy soul-state save must split into ghost slot + human slot 0"
        );

        final CultivationData fiveSlotSave = dataAt(Realm.SOUL_FORMATION, SubStage.EARLY);
        learnAndEquip(
                helper,
                fiveSlotSave,
                Technique.BASIC_BODY,
                Technique.BASIC_MIND,
                Technique.IRON_SKIN,
                Technique.SHARP_METAL_INTRO,
                Technique.VERDANT_WOOD_INTRO
        );
        // Only equippedTechniqueSlots is removed, and equippedTechniques is replaced with a dense
        // list in the original equip order. The loader must then rebuild positions 0 through 4
        // from that list.
        final CompoundTag legacyDenseTag = fiveSlotSave.serializeNBT();
        legacyDenseTag.m_128473_("equippedTechniqueSlots");
        final net.minecraft.nbt.ListTag legacyDenseLoadout = new net.minecraft.nbt.ListTag();
        legacyDenseLoadout.add(net.minecraft.nbt.StringTag.m_129297_(Technique.BASIC_BODY.id()));
        legacyDenseLoadout.add(net.minecraft.nbt.StringTag.m_129297_(Technique.BASIC_MIND.id()));
        legacyDenseLoadout.add(net.minecraft.nbt.StringTag.m_129297_(Technique.IRON_SKIN.id()));
        legacyDenseLoadout.add(
                net.minecraft.nbt.StringTag.m_129297_(Technique.SHARP_METAL_INTRO.id())
        );
        legacyDenseLoadout.add(
                net.minecraft.nbt.StringTag.m_129297_(Technique.VERDANT_WOOD_INTRO.id())
        );
        legacyDenseTag.m_128365_("equippedTechniques", legacyDenseLoadout);
        final CultivationData fiveSlotLoaded = new CultivationData();
        fiveSlotLoaded.deserializeNBT(legacyDenseTag);
        // Normalization runs with a fixed seed, so any random choice it makes is the same on every
        // run and the equality check below stays stable.
        TechniqueLoadoutHelper.normalizeForCurrentState(
                fiveSlotLoaded, net.minecraft.util.RandomSource.m_216335_(1316L)
        );
        helper.m_246336_(
                fiveSlotLoaded.getEquippedTechniqueIds()
                        .equals(fiveSlotSave.getEquippedTechniqueIds())
                        && fiveSlotLoaded.getEquippedTechniqueSlots().subList(5, 9).stream()
                                .allMatch(String::isEmpty),
                "A valid five-slot legacy save must remain byte-order equivalent after expansion"
        );

        // BLAZING_FIRE_INTRO is placed straight into slot 6 while slot 0 stays empty. BASIC_BODY
        // and BASIC_MIND are learned but not equipped, so they can be used as valid ids in the
        // corrupted tag later.
        final CultivationData sparseSave = dataAt(Realm.VOID_REFINING, SubStage.EARLY);
        sparseSave.learnTechnique(Technique.BLAZING_FIRE_INTRO.id());
        sparseSave.learnTechnique(Technique.BASIC_BODY.id());
        sparseSave.learnTechnique(Technique.BASIC_MIND.id());
        helper.m_246336_(
                sparseSave.applyTechniqueSlotAction(
                        CultivationData.TechniqueSlotAction.PLACE_OR_REPLACE,
                        -1,
                        6,
                        Technique.BLAZING_FIRE_INTRO.id()
                ) == CultivationData.TechniqueSlotActionResult.APPLIED,
                "Sparse NBT fixture must place directly into the highest auxiliary slot"
        );
        final CompoundTag sparseTag = sparseSave.serializeNBT();
        // The slot list has one entry per slot, holes included, so it has nine. The dense
        // equippedTechniques list has only the one equipped id.
        helper.m_246336_(
                sparseTag.m_128437_("equippedTechniqueSlots", net.minecraft.nbt.Tag.TAG_STRING)
                        .size() == 9
                        && sparseTag.m_128437_("equippedTechniques", net.minecraft.nbt.Tag.TAG_STRING)
                                .size() == 1,
                "New saves must write nine sparse slots plus a compact legacy projection"
        );
        final CultivationData sparseLoaded = new CultivationData();
        sparseLoaded.deserializeNBT(sparseTag);
        helper.m_246336_(
                sparseLoaded.getEquippedTechniqueSlots().get(0).isEmpty()
                        && Technique.BLAZING_FIRE_INTRO.id().equals(
                                sparseLoaded.getEquippedTechniqueSlots().get(6)
                        )
                        && sparseLoaded.getEquippedTechniqueIds().equals(
                                java.util.List.of(Technique.BLAZING_FIRE_INTRO.id())
                        ),
                "Sparse NBT round-trip must preserve the exact slot-6 hole layout"
        );
        // copyFrom must carry the positional layout and the learned list unchanged, not only the
        // equipped ids.
        final CultivationData sparseCopied = new CultivationData();
        sparseCopied.copyFrom(sparseLoaded);
        helper.m_246336_(
                sparseCopied.getEquippedTechniqueSlots()
                        .equals(sparseLoaded.getEquippedTechniqueSlots())
                        && sparseCopied.getLearnedTechniques()
                                .equals(sparseLoaded.getLearnedTechniques()),
                "Capability clone must preserve every sparse hole, slot 6, and learned technique"
        );
        // Edits to the copy's slot list set BASIC_BODY twice, a ghost-dao technique in a human
        // slot, an unknown id at slot 3, BASIC_MIND at slot 5, and a tenth row. Slot 6 keeps
        // BLAZING_FIRE_INTRO from the sparse save.
        final CompoundTag overCapTag = sparseTag.m_6426_();
        final net.minecraft.nbt.ListTag overCapLoadout = overCapTag
                .m_128437_("equippedTechniqueSlots", net.minecraft.nbt.Tag.TAG_STRING);
        overCapLoadout.set(0, net.minecraft.nbt.StringTag.m_129297_(Technique.BASIC_BODY.id()));
        overCapLoadout.set(1, net.minecraft.nbt.StringTag.m_129297_(Technique.BASIC_BODY.id()));
        overCapLoadout.set(
                2, net.minecraft.nbt.StringTag.m_129297_(Technique.GHOST_DAO_BASIC.id())
        );
        overCapLoadout.set(
                3, net.minecraft.nbt.StringTag.m_129297_("unknown_corrupt_technique")
        );
        overCapLoadout.set(5, net.minecraft.nbt.StringTag.m_129297_(Technique.BASIC_MIND.id()));
        overCapLoadout.add(
                net.minecraft.nbt.StringTag.m_129297_(Technique.SOLID_EARTH_INTRO.id())
        );
        final CultivationData boundedLoaded = new CultivationData();
        boundedLoaded.deserializeNBT(overCapTag);
        // The expected result is: slot 0 keeps the first BASIC_BODY; slots 1 to 3 come back empty
        // for the duplicate, the ghost-dao id and the unknown id; slots 5 and 6 keep their valid
        // ids; and the tenth-row SOLID_EARTH_INTRO is not stored at all.
        helper.m_246336_(
                Technique.BASIC_BODY.id().equals(
                        boundedLoaded.getEquippedTechniqueSlots().get(0)
                )
                        && boundedLoaded.getEquippedTechniqueSlots().get(1).isEmpty()
                        && boundedLoaded.getEquippedTechniqueSlots().get(2).isEmpty()
                        && boundedLoaded.getEquippedTechniqueSlots().get(3).isEmpty()
                        && Technique.BASIC_MIND.id().equals(
                                boundedLoaded.getEquippedTechniqueSlots().get(5)
                        )
                        && Technique.BLAZING_FIRE_INTRO.id().equals(
                                boundedLoaded.getEquippedTechniqueSlots().get(6)
                        )
                        && !boundedLoaded.isTechniqueStored(Technique.SOLID_EARTH_INTRO.id()),
                "Sparse NBT must fail closed per slot and ignore every row beyond the nine-slot cap"
        );
        helper.m_177412_();
    }

}
