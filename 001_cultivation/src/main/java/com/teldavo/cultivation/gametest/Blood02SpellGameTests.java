/*
 * Server-side game tests that pin the exact rules of three Blood Path spells: Blood Spike, Blood
 * Shadow Dash and Blood Demon Blade Art. They also cover the escape-technique loadout and
 * eight-slot wheel that carry the dash. Each test builds fake players and husk targets through
 * shared fixture helpers and tags every entity it creates with one fixture tag. It then asserts at
 * once or schedules checks on later ticks through the test helper. Listener probes attached to the
 * dash and blade controllers record per-tick movement, completion, expiry and per-slash health
 * loss, so the delayed checks can compare exact numbers. Every path, passing or failing, ends by
 * expiring or discarding its entities, clearing hold, stasis and shield state and quarantining its
 * players; the terrain test also puts back every block it changed.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.EscapeTechniqueInputHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.BloodDemonBladeArtFlashLogic;
import com.teldavo.cultivation.util.SpellScalingHelper;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds the static game tests of this class under the mod namespace. With template prefixing
 * switched off, the template named in each annotation is used as written rather than with a
 * class-derived prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Blood02SpellGameTests {
    /**
     * Every fake player, target and spell entity these tests create is marked with this one tag
     * through the isolation hooks, including the carriers that appear during a test.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:blood02_fixture";
    /**
     * Tooltip lines are matched against this key through the component's string form. The check
     * therefore finds the translatable key itself, not the translated text, and stays independent
     * of the active language.
     */
    private static final String BLOOD_PATH_TRANSLATION_KEY =
            "spell_path.teldavo_cultivation.blood_path";
    /**
     * Tolerance for health and damage comparisons. It absorbs float rounding but is far below the
     * quarter-point steps the tests assert, such as the 11.75 health after lifesteal.
     */
    private static final float FLOAT_EPSILON = 0.045F;
    /**
     * Tolerance for distances, vector components and travel totals, tight enough that a
     * twelve-block route must really measure twelve.
     */
    private static final double DOUBLE_EPSILON = 1.0E-7D;

    /**
     * Only the static test methods are used, so no instance is ever created.
     */
    private Blood02SpellGameTests() {
    }

    /**
     * Checks contracts that need no ticking: the three spell definitions, the fixed four-spell
     * escape taxonomy, escape loadout persistence and legacy migration, escape input direction
     * resolution, the dome-versus-block tie rule, compact tooltips, blade-art flash masks and
     * fade, and weapon-scaled damage and Qi. Everything runs synchronously inside the try, so
     * success is declared at its end and the finally releases the player whether an assertion
     * threw or not.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02CoreBatch", m_177047_ = 2, m_177042_ = 45)
    public static void definitionsAndHighBladeScalingSeamsAreExact(GameTestHelper helper) {
        // The purge runs before any fixture entity of this test exists, so it can only touch
        // leftovers and never this test's own player.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Each test in the file uses its own fixed UUID and name, so no two tests create the same
        // player identity.
        ServerPlayer player = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021601", "Blood02Scaling", new BlockPos(4, 3, 4), 0.0F);
        // The integer is the starting Qi and the listed spells are learned. This player knows only
        // the three blood spells, which the later loadout checks rely on when Flame Dash counts as
        // unlearned.
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(helper, player, 1000,
                Spell.BLOOD_SPIKE, Spell.BLOOD_SHADOW_DASH, Spell.BLOOD_DEMON_BLADE_ART);
        try {
            // The arguments after the id are tier, base damage and Qi cost: Blood Spike is Low
            // with 15 damage and 8 Qi, the dash is Mid with 20 and 15.
            assertSpellDefinition(helper, Spell.BLOOD_SPIKE, "blood_spike", ItemTier.LOW, 15, 8);
            assertSpellDefinition(helper, Spell.BLOOD_SHADOW_DASH, "blood_shadow_dash", ItemTier.MID, 20, 15);
            // A chargeable spell would fire on release. The dash must stay immediate so that
            // holding its key can mean continuation instead.
            helper.m_246336_(!Spell.BLOOD_SHADOW_DASH.chargeable(),
                    "Held Blood Shadow Dash must remain an immediate spell, never a release-to-fire charge spell");
            // The list must match exactly and in this order, and each member must report itself as
            // an escape technique. Shadow Step and Void Step are named as negatives, so the
            // taxonomy cannot come from broad movement rules.
            helper.m_246336_(Spell.escapeTechniques().equals(List.of(
                            Spell.FLAME_DASH, Spell.BLOOD_SHADOW_DASH,
                            Spell.THUNDER_BLINK, Spell.VOID_ESCAPE))
                            && Spell.escapeTechniques().stream().allMatch(Spell::isEscapeTechnique)
                            && !Spell.SHADOW_STEP.isEscapeTechnique()
                            && !Spell.VOID_STEP.isEscapeTechnique(),
                    "The dedicated escape wheel must use one explicit stable four-spell taxonomy, never translated names or broad movement heuristics");
            // The live data has learned the dash, so equipping it in the dedicated slot succeeds
            // before it is serialized.
            data.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            CultivationData restoredLoadout = new CultivationData();
            // A fresh object restored from the saved tag checks that the dedicated slot is stored
            // by stable id.
            restoredLoadout.deserializeNBT(data.serializeNBT());
            // The conjunction is evaluated left to right, so the restored id is read before the
            // set call changes it. Flame Dash is unlearned here, yet the setter is expected to
            // return true and leave the slot empty: an unlearned id clears the choice rather than
            // keeping the old one.
            helper.m_246336_(Spell.BLOOD_SHADOW_DASH.id()
                            .equals(restoredLoadout.getEquippedEscapeTechniqueId())
                            && restoredLoadout.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id())
                            && restoredLoadout.getEquippedEscapeTechniqueId().isEmpty(),
                    "The dedicated escape loadout must round-trip by stable id and reject an unlearned escape technique fail-closed");
            // Slot 0 first takes Blood Spike. The follow-up attempt to put the dash into the same
            // slot must return false and leave Blood Spike in place.
            helper.m_246336_(data.trySetEquippedSpellAt(0, Spell.BLOOD_SPIKE.id())
                            && !data.trySetEquippedSpellAt(0, Spell.BLOOD_SHADOW_DASH.id())
                            && Spell.BLOOD_SPIKE.id().equals(data.getEquippedSpellAt(0)),
                    "An escape technique must never enter or overwrite one of the eight ordinary spell slots");
            // Builds a save in the older shape: both escape techniques learned, a dedicated choice
            // present, and Flame Dash also sitting in ordinary slot 1 as the selected spell.
            CultivationData legacyLoadout = new CultivationData();
            legacyLoadout.learnSpell(Spell.BLOOD_SHADOW_DASH);
            legacyLoadout.learnSpell(Spell.FLAME_DASH);
            legacyLoadout.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            CompoundTag legacyTag = legacyLoadout.serializeNBT();
            // Type 8 is the NBT string tag type. When the stored list has that type, the list
            // returned is the one inside the tag, so setting element 1 edits the save itself.
            ListTag legacySlots = legacyTag.m_128437_("equippedSpells", 8);
            legacySlots.set(1, StringTag.m_129297_(Spell.FLAME_DASH.id()));
            // Marks the legacy slot 1 entry as selected, the case the migration must undo.
            legacyTag.m_128405_("selectedSpellSlot", 1);
            CultivationData migratedLoadout = new CultivationData();
            // On load the valid dedicated dash wins. Ordinary slot 1 must be emptied and the
            // selection reset to -1, which stands for no selected slot, while other ordinary slots
            // keep their order.
            migratedLoadout.deserializeNBT(legacyTag);
            helper.m_246336_(Spell.BLOOD_SHADOW_DASH.id()
                            .equals(migratedLoadout.getEquippedEscapeTechniqueId())
                            && migratedLoadout.getEquippedSpellAt(1).isEmpty()
                            && migratedLoadout.getSelectedSpellSlot() == -1,
                    "A valid dedicated choice must outrank and clear a selected legacy escape slot without reordering ordinary spells");
            // Dropping the dedicated key turns the same tag into a save from before the dedicated
            // slot existed. The selected learned escape in slot 1 must then move into the
            // dedicated slot instead of being lost.
            legacyTag.m_128473_("equippedEscapeTechniqueId");
            CultivationData preDedicatedLoadout = new CultivationData();
            preDedicatedLoadout.deserializeNBT(legacyTag);
            helper.m_246336_(Spell.FLAME_DASH.id()
                            .equals(preDedicatedLoadout.getEquippedEscapeTechniqueId())
                            && preDedicatedLoadout.getEquippedSpellAt(1).isEmpty()
                            && preDedicatedLoadout.getSelectedSpellSlot() == -1,
                    "A pre-dedicated save must preserve its selected learned escape in the new slot and clear the old ordinary entry");

            // Yaw 0 faces +Z, and pitch 80 looks steeply down while standing on ground. Any
            // direction that followed the crosshair would dive into the floor.
            player.m_146922_(0.0F);
            player.m_146926_(80.0F);
            player.m_6853_(true);
            // The byte arguments are input masks. The assertions below fix what each one must
            // resolve to: 1 gives +Z, 4 gives +X (left when facing +Z), 2 gives -Z, 33 gives a
            // unit diagonal with both y and z above 0.70, and 0 and 63 both give level +Z.
            Vec3 forward = EscapeTechniqueInput.resolveDirection(player, (byte) 1);
            Vec3 left = EscapeTechniqueInput.resolveDirection(player, (byte) 4);
            Vec3 back = EscapeTechniqueInput.resolveDirection(player, (byte) 2);
            Vec3 diagonal = EscapeTechniqueInput.resolveDirection(player, (byte) 33);
            Vec3 neutral = EscapeTechniqueInput.resolveDirection(player, (byte) 0);
            Vec3 canceled = EscapeTechniqueInput.resolveDirection(player, (byte) 63);
            // Movement intent is resolved separately from the final direction. Mask 11 must leave
            // a residual -X intent, which is right when facing +Z.
            Vec3 residualRight = EscapeTechniqueInput.resolveMovementIntent(player, (byte) 11);
            // Forward must have no vertical part despite the 80 degree pitch, and the diagonal
            // must have length one. A diagonal with y and z both above 0.70 is roughly 45 degrees,
            // so the two inputs are mixed and then normalized rather than added.
            helper.m_246336_(forward.f_82481_ > 0.999D && Math.abs(forward.f_82480_) < DOUBLE_EPSILON
                            && left.f_82479_ > 0.999D && back.f_82481_ < -0.999D
                            && close(diagonal.m_82553_(), 1.0D)
                            && diagonal.f_82480_ > 0.70D && diagonal.f_82481_ > 0.70D
                            && Math.abs(neutral.f_82480_) < DOUBLE_EPSILON && neutral.f_82481_ > 0.999D
                            && canceled.f_82481_ > 0.999D && residualRight.f_82479_ < -0.999D,
                    "Every escape press must use normalized movement intent, with neutral/opposing input fixed to horizontal yaw instead of crosshair pitch");
            // The cases show the first argument is the block contact and the second the dome
            // contact. A 5e-7 lead for the dome still counts as a tie that the block wins, while a
            // 2e-6 lead or a clearly earlier dome (0.75 against 1.0) lets the dome win, so the tie
            // tolerance lies between those two gaps.
            helper.m_246336_(!BloodShadowDashHandler.domePrecedesBlockForGameTest(0.50D, 0.50D)
                            && !BloodShadowDashHandler.domePrecedesBlockForGameTest(0.50D, 0.4999995D)
                            && BloodShadowDashHandler.domePrecedesBlockForGameTest(0.50D, 0.499998D)
                            && BloodShadowDashHandler.domePrecedesBlockForGameTest(1.0D, 0.75D),
                    "A physical block must win an epsilon tie while a genuinely earlier or unobstructed dome contact wins");
            // The blade art is High tier with base damage 20 and a 30 Qi cost, the anchors the
            // scaling checks below build on.
            assertSpellDefinition(helper, Spell.BLOOD_DEMON_BLADE_ART,
                    "blood_demon_blade_art", ItemTier.HIGH, 20, 30);
            // Each compact tooltip must have exactly six lines: name, a position line at index 1
            // that also carries the Blood Path key, and four description lines.
            for (Spell spell : List.of(Spell.BLOOD_SPIKE, Spell.BLOOD_SHADOW_DASH,
                    Spell.BLOOD_DEMON_BLADE_ART)) {
                List<Component> tooltip = spell.tooltipLines(false);
                helper.m_246336_(spell.usesFactoryCompactTooltip() && tooltip.size() == 6
                                && tooltip.get(1).toString().contains(BLOOD_PATH_TRANSLATION_KEY),
                        spell.id() + " must render name, position and four moderate lines, "
                                + "with Blood Path inline on its position line");
            }

            // Flash masks use bit 0 for the third slash's flash and bit 1 for the fourth.
            int thirdBit = 1;
            int fourthBit = 1 << 1;
            // The arguments are the mask already queued, the resolution sequence and the slash
            // index. Trace: with nothing queued, sequence 3 at index 2 queues bit 0; repeating
            // that with bit 0 already set queues nothing. A snapshot that jumps straight to
            // sequence 4 at index 3 with nothing queued must queue both bits, value 3, so a
            // skipped update never loses a flash.
            helper.m_246336_(BloodDemonBladeArtFlashLogic.newlyConfirmedFlashMask(0, 3, 2) == thirdBit
                            && BloodDemonBladeArtFlashLogic.newlyConfirmedFlashMask(thirdBit, 3, 2) == 0
                            && BloodDemonBladeArtFlashLogic.newlyConfirmedFlashMask(thirdBit, 4, 3) == fourthBit
                            && BloodDemonBladeArtFlashLogic.newlyConfirmedFlashMask(0, 4, 3)
                            == (thirdBit | fourthBit),
                    "Synchronized slash sequence/index facts must queue the third and fourth local flashes exactly once, including jumped snapshots");
            // The first argument is the slash index (2 for the third slash, 3 for the fourth) and
            // the second is elapsed wall-clock time. The third flash starts at alpha 38, is partly
            // faded at 80 and gone by 160. The fourth starts brighter at 52 and is gone by 220.
            helper.m_246336_(BloodDemonBladeArtFlashLogic.alpha(2, 0L) == 38
                            && BloodDemonBladeArtFlashLogic.alpha(3, 0L) == 52
                            && BloodDemonBladeArtFlashLogic.alpha(2, 80L) > 0
                            && BloodDemonBladeArtFlashLogic.alpha(2, 80L) < 38
                            && BloodDemonBladeArtFlashLogic.alpha(2, 160L) == 0
                            && BloodDemonBladeArtFlashLogic.alpha(3, 220L) == 0,
                    "Third/fourth full-screen blood flashes must escalate from alpha 38 "
                            + "to 52 and expire on a wall-clock fade independent of stasis");

            // Both hands are emptied so the neutral baseline carries no Bloodthirst Blade bonus.
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            float[] neutralDamage = {
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_SPIKE, 15.0F),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_SHADOW_DASH, 20.0F),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_DEMON_BLADE_ART, 20.0F)};
            // The Qi arrays use the definition costs 8, 15 and 30 as input, so the neutral case
            // must return them unchanged.
            long[] neutralQi = {
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_SPIKE, 8L),
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_SHADOW_DASH, 15L),
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_DEMON_BLADE_ART, 30L)};
            // Only the main hand changes between the two snapshots, so any difference comes from
            // the High-Grade blade.
            player.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.BLOODTHIRST_BLADE_HIGH.get()));
            float[] highDamage = {
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_SPIKE, 15.0F),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_SHADOW_DASH, 20.0F),
                    SpellScalingHelper.scaledDamageFloat(player, Spell.BLOOD_DEMON_BLADE_ART, 20.0F)};
            long[] highQi = {
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_SPIKE, 8L),
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_SHADOW_DASH, 15L),
                    TechniqueBonusHelper.applySpellQiCostMultiplier(player, Spell.BLOOD_DEMON_BLADE_ART, 30L)};
            helper.m_246336_(close(neutralDamage[0], 15.0F) && close(neutralDamage[1], 20.0F)
                            && close(neutralDamage[2], 20.0F) && neutralQi[0] == 8L && neutralQi[1] == 15L
                            && neutralQi[2] == 30L,
                    "A neutral BLOOD-02 fixture must preserve the approved 15/20/20 damage and 8/15/30 Qi anchors");
            // A single 1.3 multiplier gives 15 to 19.5 and 20 to 26. Comparing with both the
            // neutral value times 1.3 and the literal results catches a multiplier applied twice
            // as well as a wrong base.
            helper.m_246336_(close(highDamage[0], neutralDamage[0] * 1.3F)
                            && close(highDamage[1], neutralDamage[1] * 1.3F)
                            && close(highDamage[2], neutralDamage[2] * 1.3F)
                            && close(highDamage[0], 19.5F) && close(highDamage[1], 26.0F)
                            && close(highDamage[2], 26.0F),
                    "A High-Grade Bloodthirst Blade must multiply each formal Blood Path damage snapshot exactly once");
            // The expected costs fit 70 percent rounded up: 8 gives 5.6, so 6; 15 gives 10.5, so
            // 11; 30 gives exactly 21.
            helper.m_246336_(highQi[0] == 6L && highQi[1] == 11L && highQi[2] == 21L,
                    "High-Grade Qi reductions must use sequential ceil: 8->6, 15->11, 30->21");
            // Success is declared only after every synchronous assertion; the finally still
            // releases the player if one of them threw.
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Checks the eight-slot escape wheel: it rejects bad ids, places newly learned techniques
     * automatically on fixed slots, moves entries on placement, survives save and reload, migrates
     * older saves, and falls back to a free slot when the usual one is taken. The messages call
     * slot 1 north, slot 4 east and slot 6 south. These are the fixed homes of Flame Dash, Blood
     * Shadow Dash and Thunder Blink.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02CoreBatch", m_177047_ = 2, m_177042_ = 45)
    public static void escapeWheelCustomLayoutContractIsExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level, "00000000-0000-0000-0000-000000021613",
                "Blood02WheelLayout", new BlockPos(4, 3, 4), 0.0F);
        // Only Blood Spike is learned, so every escape technique starts unlearned and the wheel
        // starts empty.
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, player, 1000, Spell.BLOOD_SPIKE);
        try {
            // Ids are held once so the expected layouts below read as eight-string rows, with the
            // empty string meaning an empty slot.
            String flame = Spell.FLAME_DASH.id();
            String blood = Spell.BLOOD_SHADOW_DASH.id();
            String thunder = Spell.THUNDER_BLINK.id();

            // Unlearned, learned-ordinary and unknown ids are all rejected fail-closed.
            helper.m_246336_(!data.trySetEscapeWheelSlotAt(0, thunder)
                            && !data.trySetEscapeWheelSlotAt(0, Spell.BLOOD_SPIKE.id())
                            && !data.trySetEscapeWheelSlotAt(0, "no_such_spell")
                            && escapeWheelIs(data, "", "", "", "", "", "", "", ""),
                    "The escape wheel must reject an unlearned escape technique, a learned "
                            + "ordinary spell and an unknown id fail-closed");
            // Learning an escape technique is what places it: Flame Dash lands on slot 1 without
            // any explicit set call.
            data.learnSpell(Spell.FLAME_DASH);
            helper.m_246336_(escapeWheelIs(data, "", flame, "", "", "", "", "", ""),
                    "First learning Flame Dash must auto-place it exactly once on its traditional north slot");
            data.learnSpell(Spell.BLOOD_SHADOW_DASH);
            data.learnSpell(Spell.BLOOD_SHADOW_DASH); // re-learning must never re-place
            helper.m_246336_(escapeWheelIs(data, "", flame, "", "", blood, "", "", ""),
                    "First learning Blood Shadow Dash must auto-place it on its traditional "
                            + "east slot while a repeated learn never re-places anything");
            // Moving it onto slot 1 overwrites Flame Dash, which stays learned.
            helper.m_246336_(data.trySetEscapeWheelSlotAt(1, blood)
                            && escapeWheelIs(data, "", blood, "", "", "", "", "", "")
                            && data.hasSpell(Spell.FLAME_DASH),
                    "Placement must move, not copy: the old east slot empties and the "
                            + "overwritten Flame Dash leaves the wheel while staying learned");
            // Slots 9 and -1 fall outside 0 to 7 and must be refused, yet reading slot 9 must
            // return an empty id instead of throwing. Setting the empty id on slot 1 clears it and
            // returns true, leaving the wheel fully empty with both techniques still learned.
            helper.m_246336_(!data.trySetEscapeWheelSlotAt(9, blood)
                            && !data.trySetEscapeWheelSlotAt(-1, blood)
                            && data.escapeWheelSlotAt(9).isEmpty()
                            && data.trySetEscapeWheelSlotAt(1, "")
                            && escapeWheelIs(data, "", "", "", "", "", "", "", ""),
                    "An out-of-range slot must fail-closed while clearing a slot with the "
                            + "empty id always succeeds");
            // Only the newly learned Thunder Blink is placed, on slot 6. Flame Dash and Blood
            // Shadow Dash stay off the wheel because learning one spell must not reseed others.
            data.learnSpell(Spell.THUNDER_BLINK);
            helper.m_246336_(escapeWheelIs(data, "", "", "", "", "", "", thunder, ""),
                    "Learning Thunder Blink after manual removals must auto-place only itself "
                            + "on its traditional south slot, never re-adding a removed technique");

            // Round-trip keeps the custom layout including the two taken-down techniques.
            CultivationData restored = new CultivationData();
            // Saving and loading must keep the partly empty layout rather than treating empty
            // slots as missing data to be seeded again.
            restored.deserializeNBT(data.serializeNBT());
            helper.m_246336_(escapeWheelIs(restored, "", "", "", "", "", "", thunder, "")
                            && restored.hasSpell(Spell.FLAME_DASH)
                            && restored.hasSpell(Spell.BLOOD_SHADOW_DASH),
                    "An NBT round-trip must preserve both the custom placement and the "
                            + "taken-down state without re-seeding removed techniques");

            // A pre-wheel save (no layout key) seeds every learned escape on its
            // traditional slot; unlearned ids, duplicates and ordinary spells are
            // cleaned on deserialisation.
            CompoundTag legacyTag = data.serializeNBT();
            // Without the layout key the loader must treat the save as older and seed every
            // learned escape on its home slot: Flame Dash on 1, Blood Shadow Dash on 4 and Thunder
            // Blink on 6.
            legacyTag.m_128473_("escapeWheelLayout");
            CultivationData migrated = new CultivationData();
            migrated.deserializeNBT(legacyTag);
            helper.m_246336_(escapeWheelIs(migrated, "", flame, "", "", blood, "", thunder, ""),
                    "A pre-wheel save without the layout key must seed every learned escape "
                            + "technique on its traditional compass slot");

            // Corrupts a saved wheel three ways: an ordinary spell on slot 0, the unlearned Void
            // Escape on slot 2, and a second Thunder Blink on slot 7 besides the one on slot 6.
            CompoundTag corruptTag = data.serializeNBT();
            ListTag corruptWheel = corruptTag.m_128437_("escapeWheelLayout", 8);
            corruptWheel.set(0, StringTag.m_129297_(Spell.BLOOD_SPIKE.id()));
            corruptWheel.set(2, StringTag.m_129297_(Spell.VOID_ESCAPE.id()));
            corruptWheel.set(7, StringTag.m_129297_(thunder));
            CultivationData cleaned = new CultivationData();
            cleaned.deserializeNBT(corruptTag);
            // After cleanup only slot 6 keeps Thunder Blink; the later duplicate on slot 7 is
            // dropped because the first valid occurrence wins.
            helper.m_246336_(escapeWheelIs(cleaned, "", "", "", "", "", "", thunder, ""),
                    "Deserialization must clear ordinary-spell, unlearned and duplicate "
                            + "wheel entries while keeping the first valid occurrence");

            // When its traditional east slot is occupied, a newly learned escape
            // falls back to the first free compass-order slot without displacing
            // anyone.
            CultivationData occupied = new CultivationData();
            // Flame Dash is learned first and then moved from its home slot 1 onto slot 4, the
            // dash's home slot.
            occupied.learnSpell(Spell.FLAME_DASH);
            helper.m_246336_(occupied.trySetEscapeWheelSlotAt(4, flame)
                            && escapeWheelIs(occupied, "", "", "", "", flame, "", "", ""),
                    "The occupied-slot fixture must hold Flame Dash on the east slot "
                            + "before Blood Shadow Dash is learned");
            occupied.learnSpell(Spell.BLOOD_SHADOW_DASH);
            // Blood Shadow Dash is expected on slot 1, not slot 0, although both are free. The
            // fallback search therefore walks compass order starting at the north slot, not raw
            // index order.
            helper.m_246336_(escapeWheelIs(occupied, "", blood, "", "", flame, "", "", ""),
                    "When its traditional east slot is occupied, a newly learned escape "
                            + "must fall back to the first free compass-order slot without "
                            + "displacing anyone");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Compares a wheel against exactly eight expected ids through both the whole-layout getter and
     * the per-slot getter, so the two views must agree. Any other count returns false rather than
     * indexing past the array. Because the expected string is the receiver of equals, a null entry
     * in the layout counts as a mismatch instead of throwing.
     */
    private static boolean escapeWheelIs(CultivationData data, String... expected) {
        if (expected.length != 8) {
            return false;
        }
        String[] layout = data.getEscapeWheelLayout();
        if (layout.length != 8) {
            return false;
        }
        for (int slot = 0; slot < 8; slot++) {
            if (!expected[slot].equals(layout[slot])
                    || !expected[slot].equals(data.escapeWheelSlotAt(slot))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Checks each spell's health gate and cost. A cast is admitted only when current health is
     * strictly above a threshold (4, 8 or 12). A caster held in time stasis is refused. Health is
     * spent (2, 4 or 6) only once the spell entity exists. The three casters stand six blocks
     * apart so their entities do not meet.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02CoreBatch", m_177047_ = 2, m_177042_ = 45)
    public static void strictHealthThresholdsAndSuccessfulCostsAreExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // Each spell gets its own caster so the health set for one probe never leaks into another.
        ServerPlayer spikeCaster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021602", "Blood02SpikeCost",
                new BlockPos(3, 3, 3), 0.0F);
        ServerPlayer dashCaster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021603", "Blood02DashCost",
                new BlockPos(9, 3, 3), 0.0F);
        ServerPlayer bladeCaster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021604", "Blood02BladeCost",
                new BlockPos(15, 3, 3), 0.0F);
        // Every caster starts with 100 Qi and knows only the one spell under test.
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, spikeCaster, 100, Spell.BLOOD_SPIKE);
        MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, dashCaster, 100, Spell.BLOOD_SHADOW_DASH);
        MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, bladeCaster, 100, Spell.BLOOD_DEMON_BLADE_ART);
        // Spell entity references live outside the try so the finally can remove whatever was
        // created before a failing assertion.
        BloodSpikeEntity spike = null;
        BloodShadowDashEntity dash = null;
        BloodDemonBladeArtEntity blade = null;
        try {
            // Blood Spike: strictly more than 4.000 current health is eligible, 4.000 is not.
            spikeCaster.m_21153_(4.0F);
            // The spike is aimed straight up with 15 damage. At exactly 4 health the refusal must
            // be LOW_HEALTH with health still at 4.
            BloodSpikeHandler.CastResult spikeRejected = BloodSpikeHandler.cast(
                    spikeCaster, new Vec3(0, 1, 0), 15.0F);
            helper.m_246336_(!spikeRejected.success()
                            && spikeRejected.stopReason() == BloodSpikeHandler.StopReason.LOW_HEALTH
                            && close(spikeCaster.m_21223_(), 4.0F),
                    "Blood Spike must reject health exactly four without spending health");
            spikeCaster.m_21153_(5.0F);
            // Health is raised to 5, which passes the gate, before the caster is frozen for 20
            // ticks. A CASTER_STOPPED refusal then proves the stasis check, not the health check,
            // blocked the cast.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(spikeCaster, 20),
                    "The Blood Spike cast-lock probe must enter stopped time");
            BloodSpikeHandler.CastResult stoppedSpike = BloodSpikeHandler.cast(
                    spikeCaster, new Vec3(0, 1, 0), 15.0F);
            helper.m_246336_(!stoppedSpike.success()
                            && stoppedSpike.stopReason() == BloodSpikeHandler.StopReason.CASTER_STOPPED
                            && close(spikeCaster.m_21223_(), 5.0F),
                    "A stopped caster must not spawn Blood Spike or spend its two health");
            // Stasis is lifted directly rather than by waiting 20 ticks, keeping the whole check
            // in one tick.
            TimeStasisHandler.clearEntityRuntime(spikeCaster);
            // With 5 health the cast succeeds and the recorded cost is 2, leaving 3, which is
            // below the threshold a next cast would need.
            BloodSpikeHandler.CastResult spikeAccepted = BloodSpikeHandler.cast(
                    spikeCaster, new Vec3(0, 1, 0), 15.0F);
            spike = spikeAccepted.projectile();
            helper.m_246336_(spikeAccepted.success() && spike != null
                            && close(spikeCaster.m_21223_(), 3.0F)
                            && close(spikeAccepted.healthSpent(), 2.0F),
                    "Blood Spike must admit health above four and spend exactly two only after spawn");
            mark(helper, spike);

            // Blood Shadow Dash: strictly more than 8.000 current health is eligible, 8.000 is not.
            dashCaster.m_21153_(8.0F);
            // The dash takes only a direction; its damage comes from the spell. Exactly 8 health
            // must give INSUFFICIENT_HEALTH with nothing spent.
            BloodShadowDashHandler.CastResult dashRejected = BloodShadowDashHandler.cast(
                    dashCaster, new Vec3(0, 0, 1));
            helper.m_246336_(!dashRejected.success()
                            && dashRejected.stopReason()
                            == BloodShadowDashHandler.StopReason.INSUFFICIENT_HEALTH
                            && close(dashCaster.m_21223_(), 8.0F),
                    "Blood Shadow Dash must reject health exactly eight without spending health");
            dashCaster.m_21153_(9.0F);
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(dashCaster, 20),
                    "The Blood Shadow Dash cast-lock probe must enter stopped time");
            BloodShadowDashHandler.CastResult stoppedDash = BloodShadowDashHandler.cast(
                    dashCaster, new Vec3(0, 0, 1));
            helper.m_246336_(!stoppedDash.success()
                            && stoppedDash.stopReason()
                            == BloodShadowDashHandler.StopReason.CASTER_STOPPED
                            && close(dashCaster.m_21223_(), 9.0F),
                    "A stopped caster must not start Blood Shadow Dash or spend its four health");
            TimeStasisHandler.clearEntityRuntime(dashCaster);
            // At 9 health the dash is accepted and costs 4, leaving 5.
            BloodShadowDashHandler.CastResult dashAccepted = BloodShadowDashHandler.cast(
                    dashCaster, new Vec3(0, 0, 1));
            dash = dashAccepted.dash();
            helper.m_246336_(dashAccepted.success() && dash != null
                            && close(dashCaster.m_21223_(), 5.0F),
                    "Blood Shadow Dash must admit health above eight and spend exactly four after spawn");
            mark(helper, dash);
            // While the blood dash controls the caster, a Flame Dash must be refused as
            // ALREADY_DASHING, so two escape techniques never move the same player at once.
            FlameDashHandler.CastResult overlappingFlame =
                    FlameDashHandler.cast(dashCaster, new Vec3(0, 0, 1));
            helper.m_246336_(!overlappingFlame.success()
                            && overlappingFlame.stopReason()
                            == FlameDashHandler.StopReason.ALREADY_DASHING,
                    "Flame Dash must symmetrically reject a caster already controlled by Blood Shadow Dash");

            // Blood Demon Blade Art: strictly more than 12.000 current health is eligible.
            bladeCaster.m_21153_(12.0F);
            // At exactly 12 health the blade art must fail with INSUFFICIENT_HEALTH. This handler
            // reports a failure reason where the other two report a stop reason.
            BloodDemonBladeArtHandler.CastResult bladeRejected = BloodDemonBladeArtHandler.cast(
                    bladeCaster, new Vec3(0, 0, 1));
            helper.m_246336_(!bladeRejected.success()
                            && bladeRejected.reason()
                            == BloodDemonBladeArtHandler.FailureReason.INSUFFICIENT_HEALTH
                            && close(bladeCaster.m_21223_(), 12.0F),
                    "Blood Demon Blade Art must reject health exactly twelve without spending health");
            bladeCaster.m_21153_(13.0F);
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(bladeCaster, 20),
                    "The Blood Demon Blade Art cast-lock probe must enter stopped time");
            BloodDemonBladeArtHandler.CastResult stoppedBlade = BloodDemonBladeArtHandler.cast(
                    bladeCaster, new Vec3(0, 0, 1));
            helper.m_246336_(!stoppedBlade.success()
                            && stoppedBlade.reason()
                            == BloodDemonBladeArtHandler.FailureReason.CASTER_LOCKED
                            && close(bladeCaster.m_21223_(), 13.0F),
                    "A stopped caster must not start Blood Demon Blade Art or spend its six health");
            TimeStasisHandler.clearEntityRuntime(bladeCaster);
            // At 13 health the blade art is accepted and costs 6, leaving 7.
            BloodDemonBladeArtHandler.CastResult bladeAccepted = BloodDemonBladeArtHandler.cast(
                    bladeCaster, new Vec3(0, 0, 1));
            blade = bladeAccepted.entity();
            helper.m_246336_(bladeAccepted.success() && blade != null
                            && close(bladeCaster.m_21223_(), 7.0F),
                    "Blood Demon Blade Art must admit health above twelve and spend exactly six after spawn");
            mark(helper, blade);
            helper.m_177412_();
        } finally {
            // Each entity kind is ended through its own path: the spike is discarded, the dash is
            // expired as MANUAL, and the blade uses its immediate discard. The removed-check
            // avoids ending anything twice.
            if (spike != null && !spike.m_213877_()) {
                spike.m_146870_();
            }
            if (dash != null && !dash.m_213877_()) {
                dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
            if (blade != null && !blade.m_213877_()) {
                blade.discardImmediately();
            }
            // Handler-wide dash state for this level is cleared before the players are released.
            BloodShadowDashHandler.clearForGameTest(level);
            cleanupPlayer(level, spikeCaster);
            cleanupPlayer(level, dashCaster);
            cleanupPlayer(level, bladeCaster);
        }
    }

    /**
     * Checks that an unobstructed Blood Spike fired straight up stops after exactly 24 blocks:
     * both its own travel counter and the straight-line distance from launch must equal 24 once it
     * has been removed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02RulingBatch", m_177047_ = 2, m_177042_ = 35)
    public static void bloodSpikeFlightEndsAtExactlyTwentyFourBlocks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021605", "Blood02SpikeRange",
                new BlockPos(4, 3, 4), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, caster, 100, Spell.BLOOD_SPIKE);
        // Twenty health is well above the gate of 4, so the cast can only fail for some other
        // reason.
        caster.m_21153_(20.0F);
        BloodSpikeHandler.CastResult cast = BloodSpikeHandler.cast(
                caster, new Vec3(0, 1, 0), 15.0F);
        BloodSpikeEntity spike = cast.projectile();
        helper.m_246336_(cast.success() && spike != null,
                "The exact-range probe requires a committed Blood Spike");
        if (spike == null) {
            return;
        }
        mark(helper, spike);
        // The launch point is captured before any tick so the displacement check measures the
        // whole flight.
        Vec3 launch = spike.m_20182_();
        // Sixteen ticks later the spike must already be gone. Cleanup sits in the scheduled
        // callback's finally because the test body has returned by then.
        helper.m_177306_(16, () -> {
            try {
                helper.m_246336_(spike.m_213877_()
                                && close(spike.travelledDistance(), 24.0D)
                                && close(launch.m_82554_(spike.m_20182_()), 24.0D),
                        "An unobstructed Blood Spike must travel and record exactly twenty-four blocks "
                                + "before removal; travelled=" + spike.travelledDistance()
                                + ", displacement=" + launch.m_82554_(spike.m_20182_()));
                helper.m_177412_();
            } finally {
                if (!spike.m_213877_()) {
                    spike.m_146870_();
                }
                cleanupPlayer(level, caster);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02RulingBatch", m_177047_ = 2, m_177042_ = 40)
    public static void bloodSpikeDamageBleedLifestealAndNoLossRulingsAreExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021606", "Blood02SpikeHit",
                new BlockPos(4, 3, 4), 0.0F);
        // The shielded player stands in the far corner facing yaw 180 and knows Personal Spirit
        // Shield.
        ServerPlayer shielded = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021607", "Blood02SpikeShield",
                new BlockPos(18, 3, 18), 180.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, caster, 100, Spell.BLOOD_SPIKE);
        MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, shielded, 100, Spell.PERSONAL_SPIRIT_SHIELD);
        // Targets are husks with raised maximum health. The 80-health one is made invulnerable for
        // the zero-loss case; the 100-health victim stands six blocks ahead of the caster along +Z
        // for the live flight.
        Zombie invulnerable = spawnTarget(helper, level, new BlockPos(18, 3, 14),
                "Blood Spike zero-loss target", 80.0F);
        Zombie victim = spawnTarget(helper, level, new BlockPos(4, 3, 10),
                "Blood Spike real target", 100.0F);
        // This spike is never added to the level; it only serves as the projectile argument for
        // the direct hit-resolution calls, and it is discarded in every cleanup path.
        BloodSpikeEntity probe = new BloodSpikeEntity(level, caster);
        probe.setDamage(15.0F);
        BloodSpikeEntity live = null;
        try {
            caster.m_21153_(20.0F);
            float casterBeforeShield = caster.m_21223_();
            float shieldHealth = shielded.m_21223_();
            // Hit resolution is called directly at the shielded player's box centre, so no flight
            // is needed. The shield must stop the hit, with neither player's health changing and
            // zero healing.
            BloodSpikeHandler.TargetHitResult shieldResult = BloodSpikeHandler.resolveTargetHit(
                    level, probe, caster, shielded, shielded.m_20191_().m_82399_(), 15.0F);
            helper.m_246336_(shieldResult.stopReason()
                            == BloodSpikeHandler.HitStopReason.PERSONAL_SHIELD
                            && close(shielded.m_21223_(), shieldHealth)
                            && close(caster.m_21223_(), casterBeforeShield)
                            && close(shieldResult.actualHealing(), 0.0F),
                    "A personal shield must consume the direct Blood Spike without body loss or lifesteal");
            // The shield is cleared right away so it cannot affect later steps or other tests.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);

            // The invulnerable husk accepts selection but loses nothing. The result must report
            // DAMAGE_REJECTED with zero loss, zero healing and unchanged caster health.
            invulnerable.m_20331_(true);
            float casterBeforeZeroLoss = caster.m_21223_();
            BloodSpikeHandler.TargetHitResult zeroLoss = BloodSpikeHandler.resolveTargetHit(
                    level, probe, caster, invulnerable, invulnerable.m_20191_().m_82399_(), 15.0F);
            helper.m_246336_(zeroLoss.stopReason()
                            == BloodSpikeHandler.HitStopReason.DAMAGE_REJECTED
                            && close(zeroLoss.actualHealthLost(), 0.0F)
                            && close(zeroLoss.actualHealing(), 0.0F)
                            && close(caster.m_21223_(), casterBeforeZeroLoss),
                    "Accepted target selection with zero real health loss must never mint lifesteal");
            // Invulnerability is turned off again in case anything touches the husk before it is
            // discarded.
            invulnerable.m_20331_(false);

            // Starting the live shot at 10 health makes the lifesteal easy to read. The aim runs
            // from the caster's eyes to the victim's box centre, and after the cost of 2 the
            // caster holds 8.
            caster.m_21153_(10.0F);
            Vec3 direction = victim.m_20191_().m_82399_().m_82546_(caster.m_146892_());
            BloodSpikeHandler.CastResult cast = BloodSpikeHandler.cast(caster, direction, 15.0F);
            live = cast.projectile();
            helper.m_246336_(cast.success() && live != null && close(caster.m_21223_(), 8.0F),
                    "The real Blood Spike fixture must commit its two-health cost before flight");
            mark(helper, live);
        } catch (RuntimeException | Error failure) {
            probe.m_146870_();
            if (live != null && !live.m_213877_()) {
                live.m_146870_();
            }
            cleanupPlayer(level, caster);
            cleanupPlayer(level, shielded);
            invulnerable.m_146870_();
            victim.m_146870_();
            throw failure;
        }

        // The lambda needs an effectively final reference, so the possibly reassigned variable is
        // copied once.
        BloodSpikeEntity committed = live;
        // Seven ticks later the spike must have hit and been removed. Bleeding amplifier 0 is
        // Bleeding I. Trace: 10 health minus the cost of 2 gives 8, and a quarter of the 15 real
        // damage, 3.75, gives 11.75.
        helper.m_177306_(7, () -> {
            try {
                MobEffectInstance bleeding = victim.m_21124_(ModEffects.BLEEDING.get());
                helper.m_246336_(committed != null && committed.m_213877_()
                                && bleeding != null && bleeding.m_19564_() == 0,
                        "A body hit must terminate the projectile and apply Bleeding I");
                helper.m_246336_(close(caster.m_21223_(), 11.75F),
                        "Fifteen real direct damage must heal 3.75 after the two-health cast cost; health="
                                + caster.m_21223_());
                helper.m_177412_();
            } finally {
                probe.m_146870_();
                if (committed != null && !committed.m_213877_()) {
                    committed.m_146870_();
                }
                cleanupPlayer(level, caster);
                cleanupPlayer(level, shielded);
                invulnerable.m_146870_();
                victim.m_146870_();
            }
        });
    }


    /**
     * Follows one held Blood Shadow Dash session through three twelve-block carriers. The press
     * pays 15 Qi and 4 health once. Each held completion spawns the next carrier in the same tick
     * for 15 Qi only. Steering bends the current carrier, release stops future carriers without
     * cutting the live one, and each carrier's mist ends 40 active ticks after its own completion.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02LifecycleBatch", m_177047_ = 2, m_177042_ = 100)
    public static void bloodShadowDashCurvePathMistAndSlowAreExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021608", "Blood02DashLifecycle",
                new BlockPos(4, 3, 3), 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, player, 100, Spell.BLOOD_SHADOW_DASH);
        // The dash sits in the dedicated escape slot, so the press below takes the dedicated-key
        // path that may open a hold lease.
        data.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
        // With no live carrier, a forged hold must be refused and leave holding false.
        helper.m_246336_(!BloodShadowDashHandler.setPlayerHolding(player, true)
                        && !BloodShadowDashHandler.isPlayerHolding(player),
                "A forged hold heartbeat without an active carrier must not arm a future dash");
        // Thirty health passes the gate of 8 and leaves 26 after the single blood sacrifice.
        player.m_21153_(30.0F);
        Zombie target = spawnTarget(helper, level, new BlockPos(4, 3, 9),
                "Blood Shadow Dash route target", 120.0F);
        // The target's movement speed is read before any mist so the 20 percent slow can be
        // checked against it.
        double baseMovementSpeed = target.m_21133_(Attributes.f_22279_);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // Yaw 0 and pitch 0 with a neutral mask dash along +Z, through the target five blocks
        // ahead.
        EscapeTechniqueInputHandler.handle(player, EscapeTechniqueInput.Action.PRESS, (byte) 0);
        helper.m_246336_(BloodShadowDashHandler.activeDash(player) != null,
                "The sustained lifecycle requires a committed production-path first segment");
        BloodShadowDashEntity dash = BloodShadowDashHandler.activeDash(player);
        // After the press Qi is 100 - 15 = 85, health 30 - 4 = 26, and the lease is open. The
        // carrier still uses tap easing because no HOLD heartbeat has arrived yet.
        helper.m_246336_(dash != null
                        && close(player.m_21223_(), 26.0F)
                        && data.getCurrentQi() == 85L
                        && BloodShadowDashHandler.isPlayerHolding(player)
                        && !dash.usesContinuousMotionProfile(),
                "The X-key press must pay fifteen Qi and one four-health blood sacrifice while "
                        + "preserving tap easing until a HOLD heartbeat");
        if (dash == null) {
            return;
        }
        mark(helper, dash);
        // One-element arrays act as mutable flags and slots the per-tick lambda can update; each
        // flag makes its block of checks run exactly once.
        final DashProbe probe = new DashProbe();
        dash.addLifecycleListenerForGameTest(probe);
        final boolean[] completionChecked = {false};
        final boolean[] secondCompletionChecked = {false};
        final boolean[] thirdCompletionChecked = {false};
        final boolean[] aimTurned = {false};
        final boolean[] secondAimTurned = {false};
        final boolean[] released = {false};
        final boolean[] finished = {false};
        final BloodShadowDashEntity[] secondDash = {null};
        final DashProbe[] secondProbe = {null};
        final BloodShadowDashEntity[] thirdDash = {null};
        final DashProbe[] thirdProbe = {null};
        // This callback runs every tick until the test ends. The finished flag turns later calls
        // into no-ops after success or failure cleanup.
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // HOLD refreshes are held back until the first carrier reaches active age 2, so
                // its two opening tap ticks stay as they were. Later carriers are refreshed from
                // their first tick.
                BloodShadowDashEntity active = BloodShadowDashHandler.activeDash(player);
                // Keep refreshing the hold heartbeat while a held segment is live.
                if (!released[0] && active != null && (active != dash || dash.activeAge() >= 2)) {
                    EscapeTechniqueInputHandler.handle(
                            player, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                    helper.m_246336_(BloodShadowDashHandler.isPlayerHolding(player),
                            "A live held segment must refresh its authoritative hold heartbeat");
                }
                // At age seven, steer the first carrier upward, then turn the
                // camera and send a neutral heartbeat.
                if (!aimTurned[0] && dash.activeAge() >= 7 && dash.isDashing()) {
                    // Mask 32 steers the carrier upward. The camera then turns to yaw -90, which
                    // faces +X, and a neutral heartbeat follows: neutral input must not overwrite
                    // the upward course.
                    aimTurned[0] = true;
                    EscapeTechniqueInputHandler.handle(
                            player, EscapeTechniqueInput.Action.HOLD, (byte) 32);
                    player.m_146926_(0.0F);
                    player.m_146922_(-90.0F);
                    EscapeTechniqueInputHandler.handle(
                            player, EscapeTechniqueInput.Action.HOLD, (byte) 0);
                }
                // Mid-flight on the second carrier, face +X and steer forward.
                if (!secondAimTurned[0] && secondDash[0] != null && secondDash[0].activeAge() >= 7
                        && secondDash[0].isDashing()) {
                    // On the second carrier the player now faces +X and presses forward (mask 1),
                    // bending the live carrier toward +X in the same tick.
                    secondAimTurned[0] = true;
                    player.m_146926_(0.0F);
                    player.m_146922_(-90.0F);
                    EscapeTechniqueInputHandler.handle(
                            player, EscapeTechniqueInput.Action.HOLD, (byte) 1);
                }
                if (probe.completed && !completionChecked[0]) {
                    // The second carrier must already exist in the tick the first one completes;
                    // it is tagged and given its own probe right away.
                    completionChecked[0] = true;
                    secondDash[0] = BloodShadowDashHandler.activeDash(player);
                    helper.m_246336_(secondDash[0] != null && secondDash[0] != dash,
                            "A held full completion must create its next carrier in the same server tick");
                    if (secondDash[0] != null) {
                        mark(helper, secondDash[0]);
                        secondProbe[0] = new DashProbe();
                        secondDash[0].addLifecycleListenerForGameTest(secondProbe[0]);
                    }
                    MobEffectInstance bleeding = target.m_21124_(ModEffects.BLEEDING.get());
                    MobEffectInstance slow = target.m_21124_(ModEffects.BLOOD_MIST_SLOW.get());
                    List<BloodShadowDashHandler.TargetHit> hits = dash.targetHits();
                    // Completion at active age 8 with exactly 12 blocks both travelled and
                    // displaced.
                    helper.m_246336_(probe.completionAge == 8 && dash.completionAge() == 8
                                    && dash.stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(dash.travelDistance(), 12.0D)
                                    && close(player.m_20182_().m_82554_(dash.start()), 12.0D),
                            "A held first carrier must finish all twelve blocks as soon as cruise "
                                    + "reaches its endpoint");
                    // Trace: the two tap ticks move 2.64 and 2.40 (5.04), five cruise ticks move
                    // 1.20 each (6.00), and the last tick moves the remaining 0.96, for 12.00 in
                    // eight ticks. No shrinking tail follows the latch.
                    helper.m_246336_(probe.movedDistances.size() == 8
                                    && close(probe.movedDistances.get(0), 2.64D)
                                    && close(probe.movedDistances.get(1), 2.40D)
                                    && close(probe.movedDistances.get(2), 1.20D)
                                    && close(probe.movedDistances.get(7), 0.96D)
                                    && close(sum(probe.movedDistances), 12.0D)
                                    && dash.usesContinuousMotionProfile(),
                            "The first real HOLD must latch from the live distance: preserve the two "
                                    + "punchy tap ticks, then cruise without a near-zero tail");
                    // The route passes the target once, for exactly the spell's 20 damage;
                    // bleeding amplifier 1 is Bleeding II.
                    helper.m_246336_(hits.size() == 1
                                    && hits.get(0).targetId().equals(target.m_20148_())
                                    && close(hits.get(0).attemptedDamage(), 20.0F)
                                    && hits.get(0).hurtAccepted()
                                    && hits.get(0).bleedingApplied()
                                    && bleeding != null && bleeding.m_19564_() == 1,
                            "One route target must be resolved exactly once for twenty damage and Bleeding II");
                    // The mist lasts 40 ticks and ends at active age 48, which is completion 8
                    // plus 40. Slow amplifier 0 must leave the target at 0.80 times its base
                    // speed.
                    helper.m_246336_(dash.effectiveMistDurationTicks() == 40
                                    && dash.mistEndActiveAge() == 48
                                    && dash.isMistActive() && dash.isInternalContinuation()
                                    && slow != null
                                    && slow.m_19564_() == 0
                                    && close(target.m_21133_(Attributes.f_22279_), baseMovementSpeed * 0.80D),
                            "Arrival must start an exact forty-tick mist with an exact twenty-percent speed penalty");
                    // A fresh controller from the registered type, never added to the level, loads
                    // the completed carrier's saved data. It must keep the continuation and mist
                    // flags so later mist cues stay silent, and it is discarded at once.
                    BloodShadowDashEntity internalReload = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                    helper.m_246336_(internalReload != null,
                            "An internal continuation must be recreatable for its silent-mist NBT seam");
                    if (internalReload != null) {
                        internalReload.m_20258_(dash.m_20240_(new CompoundTag()));
                        helper.m_246336_(internalReload.isInternalContinuation() && internalReload.isMistActive(),
                                "A successful handoff must keep all later blood-mist cues silent after save/reload");
                        internalReload.m_146870_();
                    }
                    // The second carrier starts exactly where the first ended and points straight
                    // up. Qi falls only to 70 and health stays at 26, so continuations cost Qi but
                    // no further blood.
                    helper.m_246336_(secondDash[0] != null
                                    && close(secondDash[0].start().m_82554_(dash.m_20182_()), 0.0D)
                                    && secondDash[0].direction().f_82480_ > 0.999D
                                    && data.getCurrentQi() == 70L
                                    && close(player.m_21223_(), 26.0F),
                            "The next segment must keep the last explicit upward world direction "
                                    + "across neutral heartbeats and camera turns, then pay only fifteen Qi");
                }
                // The second carrier completes after ten ticks, since 12 blocks at 1.2 per tick
                // takes ten. The third carrier then exists and Qi stands at 55.
                if (secondProbe[0] != null && secondProbe[0].completed && !secondCompletionChecked[0]) {
                    secondCompletionChecked[0] = true;
                    thirdDash[0] = BloodShadowDashHandler.activeDash(player);
                    helper.m_246336_(thirdDash[0] != null && thirdDash[0] != secondDash[0],
                            "A continuously held second completion must create a third carrier");
                    if (thirdDash[0] != null) {
                        mark(helper, thirdDash[0]);
                        thirdProbe[0] = new DashProbe();
                        thirdDash[0].addLifecycleListenerForGameTest(thirdProbe[0]);
                    }
                    helper.m_246336_(secondProbe[0].completionAge == 10
                                    && secondDash[0].stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(secondDash[0].travelDistance(), 12.0D)
                                    && secondProbe[0].movedDistances.size() == 10
                                    && close(sum(secondProbe[0].movedDistances), 12.0D)
                                    && steadyCruise(secondProbe[0].movedDistances)
                                    && secondDash[0].usesContinuousMotionProfile()
                                    && secondDash[0].isInternalContinuation()
                                    && thirdDash[0] != null
                                    && close(thirdDash[0].start().m_82554_(secondDash[0].m_20182_()), 0.0D)
                                    && thirdDash[0].direction().f_82479_ > 0.999D
                                    && data.getCurrentQi() == 55L
                                    && close(player.m_21223_(), 26.0F),
                            "Every continued segment must cruise at 1.2 blocks per tick and hand the "
                                    + "steered +X course to the next carrier");
                    // The straight-line distance from start to end must be under 11 while the arc
                    // length stays 12. Rising more than 7 and drifting more than 2 along +X shows
                    // the carrier climbed first and then turned.
                    Vec3 secondBend = secondDash[0].m_20182_().m_82546_(secondDash[0].start());
                    helper.m_246336_(secondBend.f_82480_ > 7.0D && secondBend.f_82479_ > 2.0D
                                    && secondBend.m_82553_() < 11.0D,
                            "Held steering must bend the CURRENT carrier same-tick: the second segment "
                                    + "climbs on its spawn course, then turns +X mid-flight while its arc "
                                    + "length stays exactly twelve");
                }
                // Release is sent once the third carrier is three ticks old. Holding must turn off
                // at once while the third carrier keeps dashing.
                if (thirdDash[0] != null && !released[0] && thirdDash[0].activeAge() >= 3) {
                    released[0] = true;
                    EscapeTechniqueInputHandler.handle(
                            player, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
                    helper.m_246336_(!BloodShadowDashHandler.isPlayerHolding(player)
                                    && thirdDash[0].isDashing(),
                            "Releasing the key must stop only future segments, not truncate the current carrier");
                    // A forged hold after release must not revive the session.
                    helper.m_246336_(!BloodShadowDashHandler.setPlayerHolding(player, true)
                                    && !BloodShadowDashHandler.isPlayerHolding(player)
                                    && BloodShadowDashHandler.activeDash(player) == thirdDash[0],
                            "Re-pressing during the already released carrier must not resume "
                                    + "the old blood-sacrifice session");
                }
                // The released third carrier still finishes its 12 blocks in ten cruise ticks. It
                // is not marked as a continuation, no fourth carrier appears, and Qi stays at 55.
                if (thirdProbe[0] != null && thirdProbe[0].completed && !thirdCompletionChecked[0]) {
                    thirdCompletionChecked[0] = true;
                    helper.m_246336_(thirdProbe[0].completionAge == 10
                                    && thirdDash[0].stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(thirdDash[0].travelDistance(), 12.0D)
                                    && thirdProbe[0].movedDistances.size() == 10
                                    && close(sum(thirdProbe[0].movedDistances), 12.0D)
                                    && steadyCruise(thirdProbe[0].movedDistances)
                                    && thirdDash[0].usesContinuousMotionProfile()
                                    && !thirdDash[0].isInternalContinuation()
                                    && BloodShadowDashHandler.activeDash(player) == null
                                    && data.getCurrentQi() == 55L
                                    && close(player.m_21223_(), 26.0F),
                            "The released third segment must finish its exact curve without creating "
                                    + "a fourth carrier or another health cost");
                }
                // The final check waits for all three expiries. Expiry ages 48, 50 and 50 are each
                // completion age plus 40, and no mist may remain for the owner.
                if (probe.expired && secondProbe[0] != null && secondProbe[0].expired
                        && thirdProbe[0] != null && thirdProbe[0].expired) {
                    helper.m_246336_(completionChecked[0] && secondCompletionChecked[0]
                                    && thirdCompletionChecked[0]
                                    && probe.expirationReason
                                    == BloodShadowDashEntity.ExpirationReason.DURATION_COMPLETE
                                    && secondProbe[0].expirationReason
                                    == BloodShadowDashEntity.ExpirationReason.DURATION_COMPLETE
                                    && thirdProbe[0].expirationReason
                                    == BloodShadowDashEntity.ExpirationReason.DURATION_COMPLETE
                                    && probe.expirationAge == 48 && secondProbe[0].expirationAge == 50
                                    && thirdProbe[0].expirationAge == 50
                                    && BloodShadowDashHandler.activeMistCountForOwnerForGameTest(
                                    level, player.m_20148_()) == 0,
                            "All three route mists must expire independently exactly forty active ticks "
                                    + "after their own completion");
                    finished[0] = true;
                    cleanupSustainedDash(level, player, target, dash, secondDash[0], thirdDash[0]);
                    helper.m_177412_();
                }
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanupSustainedDash(level, player, target, dash, secondDash[0], thirdDash[0]);
                throw failure;
            }
        });
    }

    /**
     * Covers controller details in several probes that share one scheduled timeline. It checks
     * hold-lease admission, duplicate-carrier rejection, the six-tick heartbeat lifetime, quick
     * taps, and grounded looks and inputs. It also checks step-up and wall stops on real stone, a
     * time-stasis freeze with save and load, clamping of corrupt or impossible save and spawn
     * data, and a held continuation refused for lack of Qi.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02LifecycleBatch", m_177047_ = 2, m_177042_ = 50)
    public static void bloodShadowDashControllerNbtAndTimeStasisPauseAreExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Map<BlockPos, BlockState> originalTerrain = new LinkedHashMap<>();
        final List<ServerPlayer> cleanupPlayers = new ArrayList<>();
        final List<BloodShadowDashEntity> cleanupDashes = new ArrayList<>();
        final AtomicBoolean cleanupDone = new AtomicBoolean();
        // This one cleanup is shared by every guarded callback, the final callback and the setup
        // catch. The compare-and-set lets only the first caller run it.
        final Runnable cleanup = () -> {
            if (cleanupDone.compareAndSet(false, true)) {
                cleanupDashTerrainFixtures(level, originalTerrain, cleanupPlayers, cleanupDashes);
            }
        };
        try {
            // Stone floor strips under the routes of the grounded probes.
            prepareStoneFloor(helper, level, 4, 18, 30, originalTerrain);
            prepareStoneFloor(helper, level, 10, 18, 30, originalTerrain);
            prepareStoneFloor(helper, level, 16, 18, 30, originalTerrain);
            prepareStoneFloor(helper, level, 28, 18, 30, originalTerrain);

            ServerPlayer player = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021609", "Blood02DashStasis",
                    new BlockPos(4, 3, 4), 0.0F);
            cleanupPlayers.add(player);
            // Starting with 29 Qi, one 15-Qi segment leaves 14, one short of the next segment. The
            // final check relies on that to prove a continuation is refused.
            CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, player, 29, Spell.BLOOD_SHADOW_DASH);
            data.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            player.m_21153_(30.0F);
            // This cast goes through the ordinary spell path, not the dedicated escape key, so it
            // must not grant a hold lease by itself.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            player, Spell.BLOOD_SHADOW_DASH),
                    "The stasis regression requires a production-path Blood Shadow Dash controller");
            // Each carrier joins the cleanup list before it is asserted on, so a failing assertion
            // still leaves it for cleanup.
            final BloodShadowDashEntity dash = BloodShadowDashHandler.activeDash(player);
            if (dash != null) {
                cleanupDashes.add(dash);
            }
            helper.m_246336_(dash != null
                            && data.getCurrentQi() == 14L && close(player.m_21223_(), 26.0F),
                    "A non-dedicated low-level cast must commit only its first segment and blood sacrifice");
            if (dash == null) {
                throw new IllegalStateException("Missing stasis dash carrier");
            }
            // A forged heartbeat on a carrier from the ordinary path is refused and the tap motion
            // profile is unchanged.
            helper.m_246336_(!BloodShadowDashHandler.setPlayerHolding(player, true)
                            && !BloodShadowDashHandler.isPlayerHolding(player)
                            && !dash.usesContinuousMotionProfile(),
                    "A non-dedicated carrier must reject HOLD heartbeats without a dedicated-key lease");
            // Opening the session through the dedicated-key call succeeds and sets holding, still
            // without switching the carrier to continuous motion.
            helper.m_246336_(BloodShadowDashHandler.beginPlayerHoldSession(player, (byte) 0)
                            && BloodShadowDashHandler.isPlayerHolding(player)
                            && !dash.usesContinuousMotionProfile(),
                    "Only the dedicated X-key path may open the lease without changing tap easing");

            // A second carrier is configured for the same owner from the live carrier's position,
            // direction and damage. Adding it to the level must return false and leave it removed,
            // not findable by UUID and not tracked. The live carrier and lease must stay
            // untouched.
            BloodShadowDashEntity duplicateCandidate = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
            helper.m_246336_(duplicateCandidate != null,
                    "The duplicate-admission regression requires a second registered carrier");
            if (duplicateCandidate != null) {
                cleanupDashes.add(duplicateCandidate);
                duplicateCandidate.configure(
                        player, dash.m_20182_(), dash.direction(), 559979778, dash.attemptedDamage());
                UUID duplicateId = duplicateCandidate.m_20148_();
                boolean duplicateAdded = level.m_7967_(duplicateCandidate);
                helper.m_246336_(!duplicateAdded
                                && duplicateCandidate.m_213877_()
                                && level.m_8791_(duplicateId) == null
                                && !BloodShadowDashHandler.isEffectTrackedForGameTest(
                                level, duplicateCandidate)
                                && BloodShadowDashHandler.activeDash(player) == dash
                                && BloodShadowDashHandler.isPlayerHolding(player),
                        "A duplicate same-owner carrier must cancel EntityJoin before "
                                + "entity-manager admission without disturbing the live lease");

                // A new entity reusing the rejected UUID must be admitted, proving
                // the cancelled join left no registration behind.
                Zombie uuidReuseProbe = new Zombie(level);
                // The zombie reuses the refused carrier's UUID. If the refused join had left a
                // registration behind, adding the zombie would fail or the lookup would return
                // another entity.
                uuidReuseProbe.m_20084_(duplicateId);
                uuidReuseProbe.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
                try {
                    helper.m_246336_(level.m_7967_(uuidReuseProbe)
                                    && level.m_8791_(duplicateId) == uuidReuseProbe,
                            "Canceling the duplicate join must leave no PersistentEntitySectionManager "
                                    + "UUID ghost");
                } finally {
                    if (!uuidReuseProbe.m_213877_()) {
                        uuidReuseProbe.m_146870_();
                    }
                }
            }
            // Tagged only after the duplicate probe, since that probe asserts the live carrier is
            // left undisturbed.
            mark(helper, dash);

            // A single hold heartbeat must expire on its own after six ticks.
            ServerPlayer ttlCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021619", "Blood02DashHeartbeatTtl",
                    new BlockPos(16, 3, 4), 0.0F);
            cleanupPlayers.add(ttlCaster);
            // This caster starts with 100 Qi and casts through the ordinary path, then opens its
            // lease exactly once and never refreshes it.
            CultivationData ttlData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, ttlCaster, 100, Spell.BLOOD_SHADOW_DASH);
            ttlData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            ttlCaster.m_21153_(30.0F);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(ttlCaster, Spell.BLOOD_SHADOW_DASH),
                    "The heartbeat TTL regression requires a production-path carrier");
            BloodShadowDashEntity ttlDash = BloodShadowDashHandler.activeDash(ttlCaster);
            if (ttlDash != null) {
                cleanupDashes.add(ttlDash);
            }
            helper.m_246336_(ttlDash != null && BloodShadowDashHandler.beginPlayerHoldSession(
                            ttlCaster, (byte) 0),
                    "One heartbeat must arm the live TTL carrier without synthetic refreshes");
            if (ttlDash == null) {
                throw new IllegalStateException("Missing TTL dash carrier");
            }
            mark(helper, ttlDash);
            DashProbe ttlProbe = new DashProbe();
            ttlDash.addLifecycleListenerForGameTest(ttlProbe);

            // A quick dedicated-key press and release before the first server tick.
            long ttlArmedGameTime = level.m_46467_();
            ServerPlayer tapCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021629", "Blood02DashQuickTap",
                    new BlockPos(28, 3, 4), 0.0F);
            cleanupPlayers.add(tapCaster);
            CultivationData tapData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, tapCaster, 100, Spell.BLOOD_SHADOW_DASH);
            tapData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            tapCaster.m_21153_(30.0F);
            // Press and release both happen before any server tick. The carrier must exist
            // immediately and the lease must already be gone.
            EscapeTechniqueInputHandler.handle(
                    tapCaster, EscapeTechniqueInput.Action.PRESS, (byte) 0);
            BloodShadowDashEntity tapDash = BloodShadowDashHandler.activeDash(tapCaster);
            if (tapDash != null) {
                cleanupDashes.add(tapDash);
            }
            EscapeTechniqueInputHandler.handle(
                    tapCaster, EscapeTechniqueInput.Action.RELEASE, (byte) 0);
            helper.m_246336_(tapDash != null && !BloodShadowDashHandler.isPlayerHolding(tapCaster),
                    "A dedicated-key quick press-and-release must cast immediately and "
                            + "withdraw continuation authority before completion");
            if (tapDash == null) {
                throw new IllegalStateException("Missing quick-tap dash carrier");
            }
            mark(helper, tapDash);
            DashProbe tapProbe = new DashProbe();
            tapDash.addLifecycleListenerForGameTest(tapProbe);

            // A neutral press while looking at the ground must still dash
            // the full horizontal distance.
            ServerPlayer groundCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021639", "Blood02DashGroundLook",
                    new BlockPos(4, 3, 30), 180.0F);
            cleanupPlayers.add(groundCaster);
            CultivationData groundData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, groundCaster, 100, Spell.BLOOD_SHADOW_DASH);
            groundData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            groundCaster.m_21153_(30.0F);
            // Pitch 80 looks at the floor. The neutral mask is resolved to a direction here and
            // passed explicitly to the ordinary cast path.
            groundCaster.m_146926_(80.0F);
            groundCaster.m_6853_(true);
            Vec3 groundStart = groundCaster.m_20182_();
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            groundCaster, Spell.BLOOD_SHADOW_DASH,
                            EscapeTechniqueInput.resolveDirection(groundCaster, (byte) 0)),
                    "A neutral press must start one horizontal Blood Shadow Dash regardless of downward pitch");
            BloodShadowDashEntity groundDash = BloodShadowDashHandler.activeDash(groundCaster);
            if (groundDash != null) {
                cleanupDashes.add(groundDash);
            }
            // A carrier started from the ordinary spell key must refuse a forged HOLD, so it stays
            // a single tap.
            helper.m_246336_(groundDash != null
                            && !BloodShadowDashHandler.setPlayerHolding(groundCaster, true)
                            && !BloodShadowDashHandler.isPlayerHolding(groundCaster),
                    "An ordinary spell-key carrier must never accept a forged HOLD upgrade");
            if (groundDash == null) {
                throw new IllegalStateException("Missing ground-look dash carrier");
            }
            mark(helper, groundDash);
            DashProbe groundProbe = new DashProbe();
            groundDash.addLifecycleListenerForGameTest(groundProbe);

            // Grounded forward-plus-down input must be redirected into a full
            // horizontal dash.
            ServerPlayer groundDownCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021644", "Blood02DashGroundForwardDown",
                    new BlockPos(10, 3, 30), 180.0F);
            cleanupPlayers.add(groundDownCaster);
            CultivationData groundDownData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, groundDownCaster, 100, Spell.BLOOD_SHADOW_DASH);
            groundDownData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            groundDownCaster.m_21153_(30.0F);
            groundDownCaster.m_6853_(true);
            Vec3 groundDownStart = groundDownCaster.m_20182_();
            // Mask 17 is expected to give a unit vector pointing more than 0.70 downward, so the
            // terrain logic receives a real downward diagonal to redirect.
            Vec3 forwardDownDirection = EscapeTechniqueInput.resolveDirection(groundDownCaster, (byte) 17);
            helper.m_246336_(close(forwardDownDirection.m_82553_(), 1.0D)
                            && forwardDownDirection.f_82480_ < -0.70D,
                    "Explicit forward-plus-down input must reach terrain arbitration as "
                            + "a normalized downward diagonal");
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            groundDownCaster, Spell.BLOOD_SHADOW_DASH, forwardDownDirection),
                    "Grounded forward-plus-down input must start a horizontal-safe dash");
            BloodShadowDashEntity groundDownDash =
                    BloodShadowDashHandler.activeDash(groundDownCaster);
            if (groundDownDash != null) {
                cleanupDashes.add(groundDownDash);
            }
            helper.m_246336_(groundDownDash != null,
                    "The grounded forward-plus-down regression requires a carrier");
            if (groundDownDash == null) {
                throw new IllegalStateException("Missing ground-forward-down dash carrier");
            }
            mark(helper, groundDownDash);
            DashProbe groundDownProbe = new DashProbe();
            groundDownDash.addLifecycleListenerForGameTest(groundDownProbe);

            // A single-block rise in the path must be stepped over.
            ServerPlayer stepCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021649", "Blood02DashStepUp",
                    new BlockPos(16, 3, 30), 180.0F);
            cleanupPlayers.add(stepCaster);
            CultivationData stepData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, stepCaster, 100, Spell.BLOOD_SHADOW_DASH);
            stepData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            stepCaster.m_21153_(30.0F);
            stepCaster.m_6853_(true);
            Vec3 stepStart = stepCaster.m_20182_();
            // The stone block stands three blocks ahead of the caster (z 27 against z 30) at foot
            // level, on top of the floor strip, forming a one-block rise across the route.
            BlockPos stepBlock = helper.m_177449_(new BlockPos(16, 3, 27));
            rememberAndSetBlock(level, stepBlock, Blocks.f_50069_.m_49966_(), originalTerrain);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            stepCaster, Spell.BLOOD_SHADOW_DASH,
                            EscapeTechniqueInput.resolveDirection(stepCaster, (byte) 1)),
                    "A one-block rise must admit a collision-safe Blood Shadow Dash route");
            BloodShadowDashEntity stepDash = BloodShadowDashHandler.activeDash(stepCaster);
            if (stepDash != null) {
                cleanupDashes.add(stepDash);
            }
            helper.m_246336_(stepDash != null,
                    "The step-up regression requires a carrier");
            if (stepDash == null) {
                throw new IllegalStateException("Missing step-up dash carrier");
            }
            mark(helper, stepDash);
            DashProbe stepProbe = new DashProbe();
            stepDash.addLifecycleListenerForGameTest(stepProbe);

            // A two-block wall is a real blocker; the route must stop at its
            // near face.
            ServerPlayer wallCaster = fakePlayer(helper, level,
                    "00000000-0000-0000-0000-000000021659", "Blood02DashTallWall",
                    new BlockPos(28, 3, 30), 180.0F);
            cleanupPlayers.add(wallCaster);
            CultivationData wallData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                    helper, wallCaster, 100, Spell.BLOOD_SHADOW_DASH);
            wallData.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            wallCaster.m_21153_(30.0F);
            wallCaster.m_6853_(true);
            // Two stacked blocks at the same spot make a wall the route cannot step over.
            BlockPos wallLower = helper.m_177449_(new BlockPos(28, 3, 27));
            BlockPos wallUpper = helper.m_177449_(new BlockPos(28, 4, 27));
            rememberAndSetBlock(level, wallLower, Blocks.f_50069_.m_49966_(), originalTerrain);
            rememberAndSetBlock(level, wallUpper, Blocks.f_50069_.m_49966_(), originalTerrain);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            wallCaster, Spell.BLOOD_SHADOW_DASH,
                            EscapeTechniqueInput.resolveDirection(wallCaster, (byte) 1)),
                    "A tall-wall regression must start before collision arbitration stops it");
            BloodShadowDashEntity wallDash = BloodShadowDashHandler.activeDash(wallCaster);
            if (wallDash != null) {
                cleanupDashes.add(wallDash);
            }
            helper.m_246336_(wallDash != null,
                    "The tall-wall regression requires a carrier");
            if (wallDash == null) {
                throw new IllegalStateException("Missing tall-wall dash carrier");
            }
            mark(helper, wallDash);
            DashProbe wallProbe = new DashProbe();
            wallDash.addLifecycleListenerForGameTest(wallProbe);

            // Arrays let the scheduled lambdas record the frozen values and the heartbeat
            // checkpoints.
            int[] frozenAge = {-1};
            double[] frozenDistance = {-1.0D};
            final boolean[] ttlAliveAtFive = {false};
            final boolean[] ttlExpiredAfterSix = {false};
            // Runs every tick with cleanup on failure. The stasis carrier's lease is refreshed
            // only while it is still held, so a lease that has lapsed is never revived. Keeping it
            // alive through the freeze means the carrier still asks for a continuation when it
            // completes, which the Qi check then refuses.
            helper.m_177423_(() -> guarded(cleanup, () -> {
                // Keep the stasis carrier's hold alive only while it is still dashing.
                if (dash.isDashing() && BloodShadowDashHandler.isPlayerHolding(player)) {
                    BloodShadowDashHandler.setPlayerHolding(player, true);
                }

                // The checks use at-least comparisons, so each runs once on the first tick at or
                // past its checkpoint: the lease is alive five ticks after arming and gone at six.
                long ttlElapsed = level.m_46467_() - ttlArmedGameTime;
                if (!ttlAliveAtFive[0] && ttlElapsed >= 5L) {
                    ttlAliveAtFive[0] = true;
                    helper.m_246336_(BloodShadowDashHandler.isPlayerHolding(ttlCaster),
                            "The six-tick server heartbeat TTL must still be alive after five game ticks");
                }
                if (!ttlExpiredAfterSix[0] && ttlElapsed >= 6L) {
                    ttlExpiredAfterSix[0] = true;
                    helper.m_246336_(!BloodShadowDashHandler.isPlayerHolding(ttlCaster),
                            "Without another heartbeat, the exclusive six-tick token must naturally "
                                    + "expire on the sixth server game tick");
                }
            }));

            // Two ticks in, the live carrier is frozen for five ticks in the ordinary time-stasis
            // path for non-living entities. Its age and distance are captured first, and they must
            // already be above zero.
            helper.m_177306_(2L, () -> guarded(cleanup, () -> {
                frozenAge[0] = dash.activeAge();
                frozenDistance[0] = dash.travelDistance();
                helper.m_246336_(frozenAge[0] > 0
                                && TimeStasisHandler.stopEntityForGameTest(dash, 5),
                        "The real controller must enter the ordinary non-Living time-stasis path");
                CompoundTag saved = dash.m_20240_(new CompoundTag());
                // Half a tick before the frozen age, floored at zero (2 gives 1.5), checks
                // interpolation between stored route ages rather than an exact stored sample.
                List<Double> expectedRouteAges = dash.routeAgeDistances();
                double sampledRouteAge = Math.max(0.0D, frozenAge[0] - 0.5D);
                BloodShadowDashEntity restored = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(restored != null,
                        "The registered Blood Shadow Dash controller must be recreatable from NBT");
                if (restored != null) {
                    // The copy comes from the registered type and is never added to the level. It
                    // must match the live carrier in every route and motion fact, including the
                    // next tick's target distance, before being discarded.
                    restored.m_20258_(saved);
                    helper.m_246336_(restored.ownerUuid() != null
                                    && restored.ownerUuid().equals(dash.ownerUuid())
                                    && restored.activeAge() == frozenAge[0]
                                    && close(restored.travelDistance(), frozenDistance[0])
                                    && close(restored.attemptedDamage(), dash.attemptedDamage())
                                    && close(restored.start().m_82554_(dash.start()), 0.0D)
                                    && close(restored.direction().m_82554_(dash.direction()), 0.0D)
                                    && restored.usesContinuousMotionProfile() == dash.usesContinuousMotionProfile()
                                    && close(restored.targetTravelDistance(restored.activeAge() + 1),
                                    dash.targetTravelDistance(dash.activeAge() + 1))
                                    && restored.routePoints().size() == dash.routePoints().size()
                                    && expectedRouteAges.size() > 1
                                    && restored.routeAgeDistances().equals(expectedRouteAges)
                                    && close(restored.routeDistanceAtActiveAge(sampledRouteAge),
                                    dash.routeDistanceAtActiveAge(sampledRouteAge))
                                    && close(restored.routePoints().get(restored.routePoints().size() - 1)
                                    .m_82554_(dash.m_20182_()), 0.0D)
                                    && restored.stopReason() == dash.stopReason(),
                            "NBT must preserve owner, age, distance, route-age interpolation, "
                                    + "damage, motion profile, direction, and stop state");
                    restored.m_146870_();
                }
                // Each corrupt variant edits its own copy of the saved tag so the original stays
                // valid for the variants that follow.
                CompoundTag corruptSaved = saved.m_6426_();
                corruptSaved.m_128347_("travelDistance", Double.NaN);
                corruptSaved.m_128347_("continuousAnchorDistance", Double.NaN);
                corruptSaved.m_128350_("attemptedDamage", Float.NaN);
                corruptSaved.m_128347_("actualPositionX", Double.NaN);
                corruptSaved.m_128405_("activeAge", Integer.MAX_VALUE);
                corruptSaved.m_128405_("completionAge", Integer.MAX_VALUE);
                corruptSaved.m_128405_("mistEndActiveAge", Integer.MAX_VALUE);
                BloodShadowDashEntity corruptRestored =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(corruptRestored != null,
                        "The corrupt-NBT fail-closed regression requires a controller copy");
                if (corruptRestored != null) {
                    corruptRestored.m_20258_(corruptSaved);
                    // Whatever clamping runs on load must turn NaN distance and damage into 0, cap
                    // the maximum ages at active 50, completion 10 and mist end 50, and keep every
                    // position and route value finite.
                    helper.m_246336_(close(corruptRestored.travelDistance(), 0.0D)
                                    && close(corruptRestored.attemptedDamage(), 0.0F)
                                    && corruptRestored.activeAge() == 50
                                    && corruptRestored.completionAge() == 10
                                    && corruptRestored.mistEndActiveAge() == 50
                                    && finite(corruptRestored.m_20182_())
                                    && corruptRestored.routePoints().stream()
                                    .allMatch(Blood02SpellGameTests::finite)
                                    && corruptRestored.routeAgeDistances().stream()
                                    .allMatch(Double::isFinite),
                            "Corrupt NBT facts must clamp before they can enter lifecycle, "
                                    + "movement, route, or damage state");
                    corruptRestored.m_146870_();
                }
                // A carrier saved as active with maximum age, invalid travel and no completion or
                // mist age cannot exist in real play. Loading it must end it as MANUAL with
                // SPAWN_REJECTED, instead of running one whole twelve-block frame.
                CompoundTag impossibleActiveSaved = saved.m_6426_();
                impossibleActiveSaved.m_128347_("travelDistance", Double.NaN);
                impossibleActiveSaved.m_128405_("activeAge", Integer.MAX_VALUE);
                impossibleActiveSaved.m_128405_("completionAge", -1);
                impossibleActiveSaved.m_128405_("mistEndActiveAge", -1);
                impossibleActiveSaved.m_128379_("active", true);
                impossibleActiveSaved.m_128405_("expirationReason",
                        BloodShadowDashEntity.ExpirationReason.ACTIVE.networkId());
                BloodShadowDashEntity impossibleActiveRestored =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(impossibleActiveRestored != null,
                        "The impossible-live-NBT regression requires a controller copy");
                if (impossibleActiveRestored != null) {
                    impossibleActiveRestored.m_20258_(impossibleActiveSaved);
                    helper.m_246336_(!impossibleActiveRestored.isEffectActive()
                                    && !impossibleActiveRestored.isDashing()
                                    && impossibleActiveRestored.expirationReason()
                                    == BloodShadowDashEntity.ExpirationReason.MANUAL
                                    && impossibleActiveRestored.stopReason()
                                    == BloodShadowDashHandler.StopReason.SPAWN_REJECTED
                                    && close(impossibleActiveRestored.travelDistance(), 0.0D)
                                    && finite(impossibleActiveRestored.m_20182_()),
                            "An impossible active age with invalid travel must terminate on load "
                                    + "instead of producing one twelve-block movement/damage tick");
                    Vec3 rejectedPosition = impossibleActiveRestored.m_20182_();
                    Vec3 liveCasterPosition = player.m_20182_();
                    // The copy is ticked by hand although it was never added to the level. That
                    // one tick must only remove it, leaving its position, the owner's position and
                    // the owner's live carrier as they were.
                    impossibleActiveRestored.m_8119_();
                    helper.m_246336_(impossibleActiveRestored.m_213877_()
                                    && close(impossibleActiveRestored.m_20182_()
                                    .m_82554_(rejectedPosition), 0.0D)
                                    && close(player.m_20182_().m_82554_(liveCasterPosition), 0.0D)
                                    && BloodShadowDashHandler.activeDash(player) == dash,
                            "The rejected NBT carrier's next tick must only discard it without "
                                    + "moving the owner or replacing the live authority");
                }
                // Shifting the saved position a million blocks keeps every value finite but breaks
                // agreement with the saved route, so loading must refuse it as it refuses
                // non-finite data.
                CompoundTag remoteEndpointSaved = saved.m_6426_();
                remoteEndpointSaved.m_128347_("actualPositionX",
                        saved.m_128459_("actualPositionX") + 1.0E6D);
                BloodShadowDashEntity remoteEndpointRestored =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(remoteEndpointRestored != null,
                        "The finite remote-endpoint regression requires a controller copy");
                if (remoteEndpointRestored != null) {
                    remoteEndpointRestored.m_20258_(remoteEndpointSaved);
                    helper.m_246336_(!remoteEndpointRestored.isEffectActive()
                                    && !remoteEndpointRestored.isDashing()
                                    && remoteEndpointRestored.expirationReason()
                                    == BloodShadowDashEntity.ExpirationReason.MANUAL
                                    && remoteEndpointRestored.stopReason()
                                    == BloodShadowDashHandler.StopReason.SPAWN_REJECTED
                                    && finite(remoteEndpointRestored.m_20182_()),
                            "A finite but route-incoherent actual position must fail closed "
                                    + "instead of becoming an owner teleport authority");
                    Vec3 rejectedPosition = remoteEndpointRestored.m_20182_();
                    Vec3 liveCasterPosition = player.m_20182_();
                    remoteEndpointRestored.m_8119_();
                    helper.m_246336_(remoteEndpointRestored.m_213877_()
                                    && close(remoteEndpointRestored.m_20182_()
                                    .m_82554_(rejectedPosition), 0.0D)
                                    && close(player.m_20182_().m_82554_(liveCasterPosition), 0.0D)
                                    && BloodShadowDashHandler.activeDash(player) == dash,
                            "A rejected finite remote endpoint must discard without moving its "
                                    + "owner or replacing the live carrier");
                }
                // An all-zero direction is complete but cannot be normalized; loading must refuse
                // it rather than pick a new course.
                CompoundTag zeroDirectionSaved = saved.m_6426_();
                zeroDirectionSaved.m_128347_("directionX", 0.0D);
                zeroDirectionSaved.m_128347_("directionY", 0.0D);
                zeroDirectionSaved.m_128347_("directionZ", 0.0D);
                BloodShadowDashEntity zeroDirectionRestored =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(zeroDirectionRestored != null,
                        "The non-normalizable-direction regression requires a controller copy");
                if (zeroDirectionRestored != null) {
                    zeroDirectionRestored.m_20258_(zeroDirectionSaved);
                    helper.m_246336_(!zeroDirectionRestored.isEffectActive()
                                    && !zeroDirectionRestored.isDashing()
                                    && zeroDirectionRestored.expirationReason()
                                    == BloodShadowDashEntity.ExpirationReason.MANUAL
                                    && zeroDirectionRestored.stopReason()
                                    == BloodShadowDashHandler.StopReason.SPAWN_REJECTED
                                    && finite(zeroDirectionRestored.m_20182_()),
                            "A complete but non-normalizable saved direction must fail closed "
                                    + "rather than silently choosing a new route");
                    Vec3 rejectedPosition = zeroDirectionRestored.m_20182_();
                    Vec3 liveCasterPosition = player.m_20182_();
                    zeroDirectionRestored.m_8119_();
                    helper.m_246336_(zeroDirectionRestored.m_213877_()
                                    && close(zeroDirectionRestored.m_20182_()
                                    .m_82554_(rejectedPosition), 0.0D)
                                    && close(player.m_20182_().m_82554_(liveCasterPosition), 0.0D)
                                    && BloodShadowDashHandler.activeDash(player) == dash,
                            "A rejected zero direction must discard without moving its owner "
                                    + "or replacing the live carrier");
                }
                // Netty buffers are reference counted, so each buffer here is released in a
                // finally once its copy has been read.
                FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());
                BloodShadowDashEntity spawnCopy = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(spawnCopy != null,
                        "The synchronized route regression requires a spawn-data copy");
                try {
                    dash.writeSpawnData(spawnData);
                    if (spawnCopy != null) {
                        spawnCopy.readSpawnData(spawnData);
                        // The spawn-data copy must reproduce the route points, per-age arc
                        // lengths, interpolated distance, position, motion profile and next target
                        // distance of the live carrier.
                        helper.m_246336_(spawnCopy.routePoints().equals(dash.routePoints())
                                        && spawnCopy.routeAgeDistances().equals(expectedRouteAges)
                                        && close(spawnCopy.routeDistanceAtActiveAge(sampledRouteAge),
                                        dash.routeDistanceAtActiveAge(sampledRouteAge))
                                        && close(spawnCopy.m_20182_().m_82554_(dash.m_20182_()), 0.0D)
                                        && spawnCopy.usesContinuousMotionProfile()
                                        == dash.usesContinuousMotionProfile()
                                        && close(spawnCopy.targetTravelDistance(spawnCopy.activeAge() + 1),
                                        dash.targetTravelDistance(dash.activeAge() + 1)),
                                "The v0.1.1290 same-protocol spawn extension must preserve "
                                        + "actual position, cruise anchor, bounded route vertices, "
                                        + "and per-age arc lengths");
                    }
                } finally {
                    if (spawnCopy != null) {
                        spawnCopy.m_146870_();
                    }
                    spawnData.release();
                }

                FriendlyByteBuf corruptSpawn = new FriendlyByteBuf(Unpooled.buffer());
                BloodShadowDashEntity corruptSpawnCopy =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(corruptSpawnCopy != null,
                        "The corrupt spawn-data fail-closed regression requires a controller copy");
                try {
                    writeCorruptDashSpawnData(corruptSpawn, dash);
                    if (corruptSpawnCopy != null) {
                        corruptSpawnCopy.readSpawnData(corruptSpawn);
                        // Spawn data goes through the same clamping as the save data and must also
                        // drop the extension, so the continuous motion profile stays off.
                        helper.m_246336_(close(corruptSpawnCopy.travelDistance(), 0.0D)
                                        && close(corruptSpawnCopy.attemptedDamage(), 0.0F)
                                        && corruptSpawnCopy.activeAge() == 50
                                        && corruptSpawnCopy.completionAge() == 10
                                        && corruptSpawnCopy.mistEndActiveAge() == 50
                                        && finite(corruptSpawnCopy.m_20182_())
                                        && !corruptSpawnCopy.usesContinuousMotionProfile()
                                        && corruptSpawnCopy.routePoints().stream()
                                        .allMatch(Blood02SpellGameTests::finite)
                                        && corruptSpawnCopy.routeAgeDistances().stream()
                                        .allMatch(Double::isFinite),
                                "Corrupt spawn facts must bound lifecycle age, reject the extension, "
                                        + "and leave only finite fail-closed fallback state");
                    }
                } finally {
                    if (corruptSpawnCopy != null) {
                        corruptSpawnCopy.m_146870_();
                    }
                    corruptSpawn.release();
                }

                FriendlyByteBuf impossibleActiveSpawn = new FriendlyByteBuf(Unpooled.buffer());
                BloodShadowDashEntity impossibleActiveSpawnCopy =
                        ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
                helper.m_246336_(impossibleActiveSpawnCopy != null,
                        "The impossible-live spawn regression requires a controller copy");
                try {
                    writeImpossibleActiveDashSpawnData(impossibleActiveSpawn, dash);
                    if (impossibleActiveSpawnCopy != null) {
                        impossibleActiveSpawnCopy.readSpawnData(impossibleActiveSpawn);
                        // A spawn payload claiming an active carrier with maximum age and no
                        // completion must arrive refused and ended, so a client never draws a
                        // revived dash frame.
                        helper.m_246336_(!impossibleActiveSpawnCopy.isEffectActive()
                                        && !impossibleActiveSpawnCopy.isDashing()
                                        && impossibleActiveSpawnCopy.expirationReason()
                                        == BloodShadowDashEntity.ExpirationReason.MANUAL
                                        && impossibleActiveSpawnCopy.stopReason()
                                        == BloodShadowDashHandler.StopReason.SPAWN_REJECTED
                                        && close(impossibleActiveSpawnCopy.travelDistance(), 0.0D)
                                        && finite(impossibleActiveSpawnCopy.m_20182_()),
                                "An impossible active spawn payload must render fail-closed "
                                        + "rather than revive one full dash frame");
                    }
                } finally {
                    if (impossibleActiveSpawnCopy != null) {
                        impossibleActiveSpawnCopy.m_146870_();
                    }
                    impossibleActiveSpawn.release();
                }
            }));
            // The freeze began at tick 2 and lasts five ticks, so at tick 5 age and distance must
            // still equal the captured values.
            helper.m_177306_(5L, () -> guarded(cleanup, () -> helper.m_246336_(
                    dash.activeAge() == frozenAge[0]
                            && close(dash.travelDistance(), frozenDistance[0]),
                    "A stopped controller must not advance age or distance during the stasis window")));
            // By tick 10 the freeze is over and the same carrier must have moved on past the
            // captured age and distance.
            helper.m_177306_(10L, () -> guarded(cleanup, () -> helper.m_246336_(
                    dash.activeAge() > frozenAge[0] && dash.travelDistance() > frozenDistance[0],
                    "The same controller must resume its saved curve after stasis expires")));
            // The final checks at tick 24 run cleanup in a finally instead of through the guard,
            // so cleanup runs whether the checks pass or throw.
            helper.m_177306_(24L, () -> {
                try {
                    // The held stasis carrier completed, but with 14 Qi no continuation was paid.
                    // No carrier, no lease, no Qi spent and no extra health cost may remain.
                    helper.m_246336_(!dash.isDashing()
                                    && dash.stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && BloodShadowDashHandler.activeDash(player) == null
                                    && !BloodShadowDashHandler.isPlayerHolding(player)
                                    && data.getCurrentQi() == 14L
                                    && close(player.m_21223_(), 26.0F),
                            "A held continuation with only fourteen Qi must stop atomically "
                                    + "without a carrier or another health cost");

                    // A first carrier without continuation is a plain ten-tick tap: it opens at
                    // 2.64, sums to 12 and slows down across its tail. The single-heartbeat caster
                    // ends with one Qi payment (85) and one blood sacrifice (26).
                    helper.m_246336_(ttlAliveAtFive[0] && ttlExpiredAfterSix[0]
                                    && ttlProbe.completed && ttlProbe.completionAge == 10
                                    && ttlProbe.movedDistances.size() == 10
                                    && close(ttlProbe.movedDistances.get(0), 2.64D)
                                    && close(sum(ttlProbe.movedDistances), 12.0D)
                                    && descendingTail(ttlProbe.movedDistances)
                                    && BloodShadowDashHandler.activeDash(ttlCaster) == null
                                    && ttlData.getCurrentQi() == 85L
                                    && close(ttlCaster.m_21223_(), 26.0F),
                            "A naturally expired heartbeat must preserve the full first carrier "
                                    + "but create no paid continuation");

                    helper.m_246336_(tapProbe.completed && tapProbe.completionAge == 10
                                    && tapProbe.movedDistances.size() == 10
                                    && close(tapProbe.movedDistances.get(0), 2.64D)
                                    && close(sum(tapProbe.movedDistances), 12.0D)
                                    && descendingTail(tapProbe.movedDistances)
                                    && BloodShadowDashHandler.activeDash(tapCaster) == null
                                    && tapData.getCurrentQi() == 85L
                                    && close(tapCaster.m_21223_(), 26.0F),
                            "A quick tap must retain one exact carrier while paying one Qi "
                                    + "charge and one blood sacrifice only");
                    // The highest route point shows whether the path climbed; with no route points
                    // the start height is used, which fails the climb check.
                    double stepPeakY = stepDash.routePoints().stream()
                            .mapToDouble(point -> point.f_82480_).max()
                            .orElse(stepStart.f_82480_);
                    // Moving toward -Z, the end must lie more than 11.9 blocks below the start z
                    // at the start height. The downward look therefore neither shortened the dash
                    // nor sank it into the floor.
                    helper.m_246336_(groundProbe.completed
                                    && groundDash.stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(groundDash.travelDistance(), 12.0D)
                                    && groundDash.m_20182_().f_82481_
                                    < groundStart.f_82481_ - 11.9D
                                    && close(groundDash.m_20182_().f_82480_, groundStart.f_82480_)
                                    && groundData.getCurrentQi() == 85L,
                            "A grounded downward look must preserve the full horizontal twelve-block "
                                    + "tap dash instead of colliding with its floor");
                    // Horizontal displacement uses only x and z, so the check proves all twelve
                    // blocks were moved sideways with none lost to the redirected downward part.
                    double groundDownHorizontalMoved = Math.hypot(
                            groundDownDash.m_20182_().f_82479_ - groundDownStart.f_82479_,
                            groundDownDash.m_20182_().f_82481_ - groundDownStart.f_82481_);
                    helper.m_246336_(groundDownProbe.completed
                                    && groundDownDash.stopReason()
                                    == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(groundDownDash.travelDistance(), 12.0D)
                                    && close(groundDownHorizontalMoved, 12.0D)
                                    && close(groundDownDash.m_20182_().f_82480_, groundDownStart.f_82480_)
                                    && groundDownData.getCurrentQi() == 85L,
                            "Grounded W+Shift must redirect the blocked downward share into "
                                    + "a full twelve-block horizontal dash");
                    // The route must rise more than one block over the stone, keep at most 32
                    // route points and still complete twelve blocks.
                    helper.m_246336_(stepProbe.completed
                                    && stepDash.stopReason() == BloodShadowDashHandler.StopReason.COMPLETED
                                    && close(stepDash.travelDistance(), 12.0D)
                                    && stepDash.m_20182_().f_82481_ < stepStart.f_82481_ - 11.9D
                                    && stepPeakY > stepStart.f_82480_ + 1.0D
                                    && stepDash.routePoints().size() <= 32
                                    && stepData.getCurrentQi() == 85L,
                            "A one-block obstruction must produce one bounded collision-safe step-up "
                                    + "polyline and still complete the route");
                    // Blocks span from their z to z + 1 and the caster comes from higher z, so a
                    // final z at or above the wall's z + 1 means the carrier stopped at the near
                    // face. The Qi of 85 shows the cast stayed paid.
                    helper.m_246336_(wallProbe.completed
                                    && wallDash.stopReason() == BloodShadowDashHandler.StopReason.SOLID_BLOCK
                                    && wallDash.travelDistance() < 12.0D
                                    && wallDash.m_20182_().f_82481_ >= wallLower.m_123343_() + 1.0D
                                    && wallData.getCurrentQi() == 85L,
                            "A two-block wall must stop the carrier on its near side without clipping "
                                    + "or refunding the committed cast");
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error setupFailure) {
            cleanup.run();
            throw setupFailure;
        }
    }

    /**
     * Checks the blade art's hit sector and its base three-slash combo with no blade held. The
     * caster faces +Z. One target sits exactly twelve blocks ahead, one at 12.05, and one four
     * blocks to the side at the same z, 90 degrees off the cast direction. Only the first may be
     * hit, at ages 1, 9 and 17, for 20, 20 and 30 damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02RulingBatch", m_177047_ = 2, m_177042_ = 40)
    public static void bloodDemonBladeArtSixBlockSectorAndBaseComboAreExact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021610", "Blood02BladeSector",
                new BlockPos(8, 3, 5), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, caster, 100, Spell.BLOOD_DEMON_BLADE_ART);
        caster.m_21153_(40.0F);
        Vec3 origin = caster.m_20182_();
        Zombie sectorBoundary = spawnTarget(helper, level, new BlockPos(8, 3, 17),
                "Blade Art twelve-block target", 300.0F);
        // Spawns use whole block positions, so each target is then moved to an exact offset from
        // the caster's position to place it precisely on or beyond the edges.
        sectorBoundary.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_ + 12.0D, 0.0F, 0.0F);
        Zombie outOfRange = spawnTarget(helper, level, new BlockPos(8, 3, 12),
                "Blade Art outside target", 300.0F);
        outOfRange.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_ + 12.05D, 0.0F, 0.0F);
        Zombie outsideAngle = spawnTarget(helper, level, new BlockPos(13, 3, 5),
                "Blade Art side target", 300.0F);
        outsideAngle.m_7678_(origin.f_82479_ + 4.0D, origin.f_82480_, origin.f_82481_, 0.0F, 0.0F);
        BloodDemonBladeArtHandler.CastResult cast = BloodDemonBladeArtHandler.cast(
                caster, new Vec3(0, 0, 1));
        BloodDemonBladeArtEntity art = cast.entity();
        // With no blade held the controller has no fourth slash.
        helper.m_246336_(cast.success() && art != null && !cast.fourthSlash(),
                "The sector regression requires a neutral three-slash controller");
        if (art == null) {
            return;
        }
        mark(helper, art);
        final BladeProbe probe = new BladeProbe(sectorBoundary, false);
        art.addLifecycleListenerForGameTest(probe);
        // Nineteen ticks cover the slash at age 17. Each slash must have found exactly one
        // candidate, the boundary target.
        helper.m_177306_(19L, () -> {
            try {
                MobEffectInstance bleeding = sectorBoundary.m_21124_(ModEffects.BLEEDING.get());
                helper.m_246336_(art.slashCount() == 3 && art.resolutionSequence() == 3
                                && probe.slashAges.equals(List.of(1, 9, 17))
                                && art.candidateCount(0) == 1 && art.candidateCount(1) == 1
                                && art.candidateCount(2) == 1,
                        "The unarmed controller must resolve one in-sector target at ages 1, 9, and 17");
                // The third slash deals 1.5 times the base, 20 to 30, and is the only one the
                // probe checks for knockback.
                helper.m_246336_(close(probe.directLosses.get(0), 20.0F)
                                && close(probe.directLosses.get(1), 20.0F)
                                && close(probe.directLosses.get(2), 30.0F)
                                && probe.thirdSlashKnockback,
                        "Base slash damage must be 20, 20, and 30 with knockback only proven on the third");
                helper.m_246336_(close(outOfRange.m_21223_(), 300.0F)
                                && close(outsideAngle.m_21223_(), 300.0F)
                                && bleeding != null && bleeding.m_19564_() == 2,
                        "Targets beyond twelve blocks or outside the sixty-degree half-angle must "
                                + "stay untouched while the boundary target has Bleeding III");
                // The static helpers give the full four-slash pattern without a blade: the fourth
                // slash goes back to 20, and slash ages step by 8 from 1, so index 3 falls at 25.
                helper.m_246336_(close(BloodDemonBladeArtHandler.damageForSlash(20.0F, 0), 20.0F)
                                && close(BloodDemonBladeArtHandler.damageForSlash(20.0F, 1), 20.0F)
                                && close(BloodDemonBladeArtHandler.damageForSlash(20.0F, 2), 30.0F)
                                && close(BloodDemonBladeArtHandler.damageForSlash(20.0F, 3), 20.0F)
                                && BloodDemonBladeArtEntity.scheduledSlashAge(3) == 25,
                        "The shared damage/schedule seams must expose 20-20-30-20 at 1/9/17/25");
                helper.m_177412_();
            } finally {
                // The listener is removed before discarding so the probe sees no further events
                // from a controller that is shutting down.
                art.removeLifecycleListenerForGameTest(probe);
                if (!art.m_213877_()) {
                    art.discardImmediately();
                }
                sectorBoundary.m_146870_();
                outOfRange.m_146870_();
                outsideAngle.m_146870_();
                cleanupPlayer(level, caster);
            }
        });
    }

    /**
     * Checks a High-Grade Bloodthirst Blade cast through the production path. It costs 21 Qi and 6
     * health and fixes 26 base damage and a fourth slash at cast time. Save and reload keep that,
     * max-tier bleeding reaches level 5, and after the blade is swapped away the combo still deals
     * 26 + 26 + 39 + 26 = 117.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02LifecycleBatch", m_177047_ = 2, m_177042_ = 55)
    public static void highBladeFourthSlashSnapshotTotals117AndCostsQi21(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021611", "Blood02BladeHigh",
                new BlockPos(8, 3, 5), 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, caster, 100, Spell.BLOOD_DEMON_BLADE_ART);
        caster.m_21153_(40.0F);
        caster.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(ModItems.BLOODTHIRST_BLADE_HIGH.get()));
        Zombie target = spawnTarget(helper, level, new BlockPos(8, 3, 9),
                "High blade combo target", 500.0F);
        Vec3 targetAnchor = target.m_20182_();
        // The shared production entry point both commits the cast and deducts Qi, so the
        // controller is located afterwards instead of being returned.
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                        caster, Spell.BLOOD_DEMON_BLADE_ART),
                "The production cast must commit before its shared Qi deduction");
        BloodDemonBladeArtEntity art = findBladeController(level, caster);
        helper.m_246336_(art != null, "The production cast must expose one blade-art controller");
        if (art == null) {
            return;
        }
        mark(helper, art);
        // Trace: 100 - 21 = 79 Qi, 40 - 6 = 34 health, and 20 base times 1.3 gives 26.
        helper.m_246336_(data.getCurrentQi() == 79L && close(caster.m_21223_(), 34.0F)
                        && close(art.scaledBaseDamage(), 26.0F)
                        && art.bladeTierOrdinal() == ItemTier.HIGH.ordinal()
                        && art.hasFourthSlash(),
                "High-Grade production cast must snapshot 26 damage, spend 21 Qi and six health, "
                        + "and own a fourth slash");

        CompoundTag saved = art.m_20240_(new CompoundTag());
        BloodDemonBladeArtEntity restored =
                ModEntities.BLOOD_DEMON_BLADE_ART.get().m_20615_(level);
        helper.m_246336_(restored != null,
                "The registered blade-art controller must be recreatable for NBT coverage");
        if (restored != null) {
            restored.m_20258_(saved);
            // Before any slash has run the reload must show four slashes and the combo cursor
            // still at index 0.
            helper.m_246336_(restored.ownerUuid() != null
                            && restored.ownerUuid().equals(caster.m_20148_())
                            && close(restored.scaledBaseDamage(), 26.0F)
                            && restored.bladeTierOrdinal() == ItemTier.HIGH.ordinal()
                            && restored.slashCount() == 4 && restored.nextSlashIndex() == 0,
                    "NBT must preserve owner, scaled damage, blade tier, fourth-slash eligibility, "
                            + "and combo cursor");
            restored.m_146870_();
        }

        // An immortal-tier snapshot must reach Bleeding V on the fourth slash.
        BloodDemonBladeArtEntity immortalProbe =
                ModEntities.BLOOD_DEMON_BLADE_ART.get().m_20615_(level);
        helper.m_246336_(immortalProbe != null, "The max-tier bleeding snapshot probe must be creatable");
        if (immortalProbe != null) {
            // A direct configure call with the top tier fixes a snapshot the real items here do
            // not need, so the fourth-slash bleeding level can be read without casting.
            immortalProbe.configure(caster, art.anchor(), art.direction(), 136721,
                    30.0F, ItemTier.IMMORTAL.ordinal());
            helper.m_246336_(immortalProbe.hasFourthSlash()
                            && BloodDemonBladeArtHandler.bleedingLevelForSlash(immortalProbe, 3) == 5,
                    "The fourth slash must take max(Bleeding III, held blade tier), reaching Bleeding V for the Demon Blade");
            immortalProbe.m_146870_();
        }

        // Both hands are emptied after the cast; every later check proves the controller kept its
        // cast-time snapshot.
        caster.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        caster.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // This probe moves the target back to its recorded spot after the third slash's knockback,
        // so the fourth slash at age 25 still finds it.
        BladeProbe probe = new BladeProbe(target, true, targetAnchor);
        art.addLifecycleListenerForGameTest(probe);
        // Twenty-seven ticks cover the fourth slash at age 25.
        helper.m_177306_(27L, () -> {
            try {
                MobEffectInstance bleeding = target.m_21124_(ModEffects.BLEEDING.get());
                helper.m_246336_(probe.slashAges.equals(List.of(1, 9, 17, 25))
                                && art.resolutionSequence() == 4
                                && art.bladeTierOrdinal() == ItemTier.HIGH.ordinal()
                                && close(art.scaledBaseDamage(), 26.0F),
                        "Changing weapons after cast must not alter the 1/9/17/25 controller snapshot");
                // The third slash is 26 times 1.5 = 39. The four recorded losses add up to 117
                // within the float tolerance.
                helper.m_246336_(probe.directLosses.size() == 4
                                && close(probe.directLosses.get(0), 26.0F)
                                && close(probe.directLosses.get(1), 26.0F)
                                && close(probe.directLosses.get(2), 39.0F)
                                && close(probe.directLosses.get(3), 26.0F)
                                && close(sumFloats(probe.directLosses), 117.0F),
                        "High-Grade direct combo must remain 26+26+39+26 = 117 after the blade is swapped away");
                helper.m_246336_(probe.thirdSlashKnockback && bleeding != null
                                && bleeding.m_19564_() == 2,
                        "The third slash must knock back and the High-Grade fourth slash must "
                                + "retain max-level Bleeding III");
                helper.m_177412_();
            } finally {
                art.removeLifecycleListenerForGameTest(probe);
                if (!art.m_213877_()) {
                    art.discardImmediately();
                }
                target.m_146870_();
                cleanupPlayer(level, caster);
            }
        });
    }

    /**
     * Casts once per Bloodthirst Blade tier and checks the fixed snapshot. Each step raises damage
     * by 2 from 22 and lowers the 30 Qi cost by 3 from 27. The fourth slash bleeds at the higher
     * of level 3 and the tier's level. A stronger blade in the off hand also sets the tier, and
     * later equipment changes leave a cast controller as it was.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "blood02CoreBatch", m_177047_ = 2, m_177042_ = 50)
    public static void everyBloodthirstTierAndStrongerOffhandSnapshotFourthSlashExactly(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000021612", "Blood02BladeTierMatrix",
                new BlockPos(8, 3, 5), 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, caster, 1000, Spell.BLOOD_DEMON_BLADE_ART);
        // List order runs from the lowest blade to the Demon Blade, so the loop index doubles as
        // the expected tier ordinal.
        List<ItemStack> blades = List.of(
                new ItemStack(ModItems.BLOODTHIRST_BLADE_LOW.get()),
                new ItemStack(ModItems.BLOODTHIRST_BLADE_MID.get()),
                new ItemStack(ModItems.BLOODTHIRST_BLADE_HIGH.get()),
                new ItemStack(ModItems.BLOODTHIRST_BLADE_SUPREME.get()),
                new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get()));
        float[] expectedDamage = {22.0F, 24.0F, 26.0F, 28.0F, 30.0F};
        long[] expectedQiCost = {27L, 24L, 21L, 18L, 15L};
        int[] expectedFourthBleeding = {3, 3, 3, 4, 5};
        List<BloodDemonBladeArtEntity> controllers = new ArrayList<>();
        try {
            for (int tier = 0; tier < blades.size(); tier++) {
                // Qi and health are reset before each cast, so every expected value is an exact
                // difference from 100 Qi and 40 health.
                data.setCurrentQi(100L);
                caster.m_21153_(40.0F);
                caster.m_8061_(EquipmentSlot.MAINHAND, blades.get(tier));
                caster.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                                caster, Spell.BLOOD_DEMON_BLADE_ART),
                        "Blood Demon Blade Art must commit through the production path "
                                + "at blade tier " + tier);
                BloodDemonBladeArtEntity art = findBladeController(level, caster);
                helper.m_246336_(art != null,
                        "Blade tier " + tier + " must create exactly one controller");
                if (art == null) {
                    return;
                }
                controllers.add(art);
                mark(helper, art);
                helper.m_246336_(art.hasFourthSlash() && art.slashCount() == 4
                                && art.bladeTierOrdinal() == tier
                                && close(art.scaledBaseDamage(), expectedDamage[tier])
                                && close(caster.m_21223_(), 34.0F)
                                && data.getCurrentQi() == 100L - expectedQiCost[tier],
                        "Blade tier " + tier + " must snapshot damage "
                                + expectedDamage[tier] + ", spend Qi " + expectedQiCost[tier]
                                + ", spend six health, and add the fourth slash");
                // The first three slashes stay at bleeding level 3 on every tier; only the fourth
                // changes, giving 3, 3, 3, 4 and 5.
                helper.m_246336_(BloodDemonBladeArtHandler.bleedingLevelForSlash(art, 0) == 3
                                && BloodDemonBladeArtHandler.bleedingLevelForSlash(art, 1) == 3
                                && BloodDemonBladeArtHandler.bleedingLevelForSlash(art, 2) == 3
                                && BloodDemonBladeArtHandler.bleedingLevelForSlash(
                                        art, 3) == expectedFourthBleeding[tier],
                        "Blade tier " + tier + " must keep Bleeding III on the base combo and "
                                + "use max(III, tier) on the fourth slash");
                // Discarding each controller before the next cast matters: the lookup helper
                // returns null when it finds more than one controller for the owner.
                art.discardImmediately();
            }

            // A stronger offhand blade sets the effective tier over a weaker main hand.
            data.setCurrentQi(100L);
            caster.m_21153_(40.0F);
            caster.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.BLOODTHIRST_BLADE_LOW.get()));
            // The main hand holds the weakest blade and the off hand the Supreme one; the cast
            // must take the stronger, giving 28 damage, 100 - 82 = 18 Qi and bleeding level 4.
            caster.m_8061_(EquipmentSlot.OFFHAND,
                    new ItemStack(ModItems.BLOODTHIRST_BLADE_SUPREME.get()));
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            caster, Spell.BLOOD_DEMON_BLADE_ART),
                    "A stronger offhand Bloodthirst Blade must authorize the production fourth slash");
            BloodDemonBladeArtEntity offhandArt = findBladeController(level, caster);
            helper.m_246336_(offhandArt != null,
                    "The stronger-offhand cast must create exactly one controller");
            if (offhandArt == null) {
                return;
            }
            controllers.add(offhandArt);
            mark(helper, offhandArt);
            helper.m_246336_(offhandArt.hasFourthSlash()
                            && offhandArt.bladeTierOrdinal() == ItemTier.SUPREME.ordinal()
                            && close(offhandArt.scaledBaseDamage(), 28.0F)
                            && BloodDemonBladeArtHandler.bleedingLevelForSlash(offhandArt, 3) == 4
                            && data.getCurrentQi() == 82L && close(caster.m_21223_(), 34.0F),
                    "The strongest held blade must be the Supreme offhand snapshot: "
                            + "28 damage, 18 Qi, Bleeding IV");
            // The Demon Blade is equipped only after the cast, and the captured Supreme snapshot
            // must stay the same.
            caster.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(ModItems.BLOODTHIRST_DEMON_BLADE.get()));
            caster.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            helper.m_246336_(offhandArt.bladeTierOrdinal() == ItemTier.SUPREME.ordinal()
                            && close(offhandArt.scaledBaseDamage(), 28.0F)
                            && BloodDemonBladeArtHandler.bleedingLevelForSlash(offhandArt, 3) == 4,
                    "Equipping a stronger blade after cast must not mutate the captured "
                            + "offhand tier, damage, or fourth Bleeding IV");
            helper.m_177412_();
        } finally {
            // Every controller created is recorded, so the finally can end any that an early
            // failure left alive.
            for (BloodDemonBladeArtEntity controller : controllers) {
                if (controller != null && !controller.m_213877_()) {
                    controller.discardImmediately();
                }
            }
            cleanupPlayer(level, caster);
        }
    }

    /**
     * Checks a definition from both sides: looking up the id must return the same constant, and
     * the constant must be an active spell with no element, the given tier, damage and Qi cost, on
     * the Blood Path.
     */
    private static void assertSpellDefinition(GameTestHelper helper, Spell spell, String id,
                                              ItemTier tier, int damage, int qiCost) {
        helper.m_246336_(Spell.byId(id) == spell && spell.type() == SpellType.ACTIVE
                        && spell.element() == SpellElement.NONE && spell.tier() == tier
                        && spell.damage() == damage && spell.qiCost() == qiCost
                        && spell.hasPath(SpellPath.BLOOD_PATH),
                id + " must expose the approved active, elementless Blood Path definition");
    }

    /**
     * Wraps the shared fake-player helper and tags the player, so every player here carries the
     * same fixture tag.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, ServerLevel level,
                                           String uuid, String name, BlockPos localPos, float yaw) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, uuid, name, localPos, yaw);
        GameTestEntityIsolationHooks.markFixture(helper, player, FIXTURE_TAG);
        return player;
    }

    /**
     * Spawns a husk through the shared helper, tags it, raises its maximum health and then fills
     * health to that maximum. Setting health before the maximum would leave it capped at the old
     * limit. If the attribute is missing the assertion fails first, so the null branch is skipped.
     */
    private static Zombie spawnTarget(GameTestHelper helper, ServerLevel level,
                                      BlockPos localPos, String label, float maxHealth) {
        Zombie target = MirrorWaterCloneGameTestFixtures.spawnHusk(helper, level, localPos, label);
        GameTestEntityIsolationHooks.markFixture(helper, target, FIXTURE_TAG);
        AttributeInstance attribute = target.m_21051_(Attributes.f_22276_);
        helper.m_246336_(attribute != null, label + " must expose max health");
        if (attribute != null) {
            attribute.m_22100_(maxHealth);
        }
        target.m_21153_(maxHealth);
        target.f_19802_ = 0;
        return target;
    }

    /**
     * Accepts null, so callers can tag an entity that a failed cast may not have produced.
     */
    private static void mark(GameTestHelper helper, Entity entity) {
        if (entity != null) {
            GameTestEntityIsolationHooks.markFixture(helper, entity, FIXTURE_TAG);
        }
    }

    /**
     * Looks three blocks around the owner's box for blade controllers that name this owner. It
     * returns one only when exactly one matches; none or several give null, which the callers
     * treat as a failure.
     */
    private static BloodDemonBladeArtEntity findBladeController(ServerLevel level, LivingEntity owner) {
        AABB search = owner.m_20191_().m_82400_(3.0D);
        List<BloodDemonBladeArtEntity> entities = level.m_6443_(
                BloodDemonBladeArtEntity.class, search,
                entity -> owner.m_20148_().equals(entity.ownerUuid()));
        return entities.size() == 1 ? entities.get(0) : null;
    }

    /**
     * The hold is cleared before any carrier is expired, so no carrier ends while its owner still
     * has a lease. Each carrier also leaves stasis first; null entries are allowed because later
     * carriers may never have appeared. The target and player go last.
     */
    private static void cleanupSustainedDash(
            ServerLevel level, ServerPlayer player, LivingEntity target,
            BloodShadowDashEntity... dashes) {
        BloodShadowDashHandler.clearPlayerHold(player);
        for (BloodShadowDashEntity dash : dashes) {
            if (dash != null) {
                TimeStasisHandler.clearEntityRuntime(dash);
                if (!dash.m_213877_()) {
                    dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
                }
            }
        }
        if (target != null && !target.m_213877_()) {
            target.m_146870_();
        }
        cleanupPlayer(level, player);
    }

    /**
     * Entities are ended first, then players are released, and the terrain is put back last, once
     * nothing tagged is still moving over the stone.
     */
    private static void cleanupDashTerrainFixtures(ServerLevel level,
                                                  Map<BlockPos, BlockState> originalTerrain,
                                                  List<ServerPlayer> players,
                                                  List<BloodShadowDashEntity> dashes) {
        for (BloodShadowDashEntity dash : dashes) {
            if (dash == null) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(dash);
            if (!dash.m_213877_()) {
                dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
        }
        for (ServerPlayer player : players) {
            cleanupPlayer(level, player);
        }
        restoreTerrain(level, originalTerrain);
    }

    /**
     * Runs a scheduled check and, on any failure including assertion errors, runs the shared
     * cleanup before rethrowing. Rethrowing the caught Throwable compiles because the body can
     * only throw unchecked exceptions.
     */
    private static void guarded(Runnable cleanup, Runnable assertion) {
        try {
            assertion.run();
        } catch (Throwable failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Accepts null. Clears the dash hold, stasis state, shield, inventory and effects before
     * handing the player to quarantine, so a released player carries no state into another test.
     */
    private static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        if (player == null) {
            return;
        }
        BloodShadowDashHandler.clearPlayerHold(player);
        TimeStasisHandler.clearEntityRuntime(player);
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Requires exactly ten samples. From the fifth sample on, each must be more than the tolerance
     * below the one before it, so a flat or rising tail fails. The first four samples, the opening
     * burst, are not checked.
     */
    private static boolean descendingTail(List<Double> movedDistances) {
        if (movedDistances.size() != 10) {
            return false;
        }
        for (int index = 4; index < movedDistances.size(); index++) {
            if (movedDistances.get(index) >= movedDistances.get(index - 1) - DOUBLE_EPSILON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires exactly ten samples, each equal to 1.20 within the tolerance; ten of them make the
     * 12-block segment.
     */
    private static boolean steadyCruise(List<Double> movedDistances) {
        if (movedDistances.size() != 10) {
            return false;
        }
        for (double moved : movedDistances) {
            if (!close(moved, 1.20D)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the per-tick distances of a carrier; the callers compare the total with the 12-block
     * route length.
     */
    private static double sum(List<Double> values) {
        double sum = 0.0D;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * Sums in float; for the four slash losses 26 + 26 + 39 + 26 the result must come within the
     * float tolerance of 117.
     */
    private static float sumFloats(List<Float> values) {
        float sum = 0.0F;
        for (float value : values) {
            sum += value;
        }
        return sum;
    }

    /**
     * False for null and for any NaN or infinite component, so it can be used directly on route
     * points and positions.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Places stone at local height 2, one block below the casters' feet at height 3, for each z in
     * the inclusive range, remembering what each spot held before.
     */
    private static void prepareStoneFloor(GameTestHelper helper, ServerLevel level,
                                          int localX, int minimumLocalZ, int maximumLocalZ,
                                          Map<BlockPos, BlockState> originalTerrain) {
        for (int localZ = minimumLocalZ; localZ <= maximumLocalZ; localZ++) {
            BlockPos position = helper.m_177449_(new BlockPos(localX, 2, localZ));
            rememberAndSetBlock(level, position, Blocks.f_50069_.m_49966_(), originalTerrain);
        }
    }

    /**
     * The position is made immutable before use as a map key. Only the first original state of a
     * spot is kept, so a spot changed twice still gets back its true original.
     */
    private static void rememberAndSetBlock(ServerLevel level, BlockPos position, BlockState state,
                                            Map<BlockPos, BlockState> originalTerrain) {
        BlockPos immutable = position.m_7949_();
        originalTerrain.putIfAbsent(immutable, level.m_8055_(immutable));
        level.m_46597_(immutable, state);
    }

    /**
     * Writes back every remembered state in insertion order; the map is linked, so that order is
     * the order the blocks were changed.
     */
    private static void restoreTerrain(ServerLevel level, Map<BlockPos, BlockState> originalTerrain) {
        originalTerrain.forEach(level::m_46597_);
    }

    /**
     * The buffer is handed straight to the dash's spawn-data reader, so this writer must follow
     * that reader's field order exactly. The base fields carry NaN travel and damage and maximum
     * ages. An extension section follows in which each double and vector holds NaN and each count
     * is one, so the reader has to reject it.
     */
    private static void writeCorruptDashSpawnData(FriendlyByteBuf buffer,
                                                  BloodShadowDashEntity dash) {
        UUID ownerId = dash.ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130130_(dash.ownerEntityId());
        writeTestVec3(buffer, dash.start());
        writeTestVec3(buffer, dash.direction());
        buffer.writeDouble(Double.NaN); // travel distance
        buffer.writeFloat(Float.NaN); // attempted damage
        buffer.m_130130_(Integer.MAX_VALUE); // active age
        buffer.writeInt(Integer.MAX_VALUE); // completion age
        buffer.writeInt(Integer.MAX_VALUE); // mist end age
        buffer.writeInt(dash.visualSeed());
        buffer.m_130130_(dash.stopReason().networkId());
        buffer.m_130130_(dash.expirationReason().networkId());
        buffer.writeBoolean(dash.isEffectActive());
        buffer.m_130130_(1);
        buffer.writeBoolean(true);
        buffer.m_130130_(dash.activeAge());
        buffer.writeDouble(Double.NaN);
        writeTestVec3(buffer, new Vec3(Double.NaN, 0.0D, 0.0D));
        buffer.m_130130_(1);
        writeTestVec3(buffer, new Vec3(Double.NaN, 0.0D, 0.0D));
        buffer.m_130130_(1);
        buffer.writeDouble(Double.NaN);
    }

    /**
     * Writes only the base fields, ending after the effect-active flag, with an in-progress stop
     * reason, an active expiry reason and an age that cannot occur, so the reader must refuse it
     * without an extension.
     */
    private static void writeImpossibleActiveDashSpawnData(FriendlyByteBuf buffer,
                                                           BloodShadowDashEntity dash) {
        UUID ownerId = dash.ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        buffer.m_130130_(dash.ownerEntityId());
        writeTestVec3(buffer, dash.start());
        writeTestVec3(buffer, dash.direction());
        buffer.writeDouble(Double.NaN); // travel distance
        buffer.writeFloat(dash.attemptedDamage());
        buffer.m_130130_(Integer.MAX_VALUE); // active age
        buffer.writeInt(-1); // completion age
        buffer.writeInt(-1); // mist end age
        buffer.writeInt(dash.visualSeed());
        buffer.m_130130_(BloodShadowDashHandler.StopReason.IN_PROGRESS.networkId());
        buffer.m_130130_(BloodShadowDashEntity.ExpirationReason.ACTIVE.networkId());
        buffer.writeBoolean(true); // effect active
    }

    /**
     * Writes x, y and z as three plain doubles with no length or presence marker.
     */
    private static void writeTestVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    /**
     * Absolute difference within the float tolerance; NaN never compares as close.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= FLOAT_EPSILON;
    }

    /**
     * Same check for doubles with the much tighter tolerance.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= DOUBLE_EPSILON;
    }

    /**
     * Records what a dash carrier reports through its lifecycle listener: each tick's movement
     * while dashing, its completion age, and its expiry age and reason.
     */
    private static final class DashProbe implements BloodShadowDashEntity.LifecycleListener {
        /**
         * Holds only dashing ticks, so its size equals the movement ticks: 8 for the first held
         * carrier, 10 for later ones and for plain taps.
         */
        private final List<Double> movedDistances = new ArrayList<>();
        private boolean completed;
        private int completionAge = -1;
        private boolean expired;
        private int expirationAge = -1;
        /**
         * Starts as ACTIVE so an unexpired probe never appears to have a real expiry reason.
         */
        private BloodShadowDashEntity.ExpirationReason expirationReason =
                BloodShadowDashEntity.ExpirationReason.ACTIVE;

        @Override
        public void onActiveAgeAdvanced(BloodShadowDashEntity entity, int previousAge,
                                        int currentAge, double movedDistance) {
            // Mist ticks after completion still advance age but are left out, keeping the sum
            // equal to the route length.
            if (entity.isDashing()) {
                movedDistances.add(movedDistance);
            }
        }

        @Override
        public void onDashCompleted(BloodShadowDashEntity entity,
                                    BloodShadowDashHandler.StopReason reason, int activeAge,
                                    Vec3 start, Vec3 end, List<BloodShadowDashHandler.TargetHit> hits) {
            completed = true;
            // The completion age is recorded from the callback argument; the sustained test checks
            // it against the carrier's own completion age.
            completionAge = activeAge;
        }

        @Override
        public void onExpired(BloodShadowDashEntity entity,
                              BloodShadowDashEntity.ExpirationReason reason, int activeAge) {
            // The expiry callback is the only place these three fields change; the final checks
            // compare the age with completion age plus 40.
            expired = true;
            expirationAge = activeAge;
            expirationReason = reason;
        }
    }

    /**
     * Measures each blade slash by snapshotting the target's health when the controller reaches
     * that slash's scheduled age and subtracting its health once the slash resolves. It also
     * records resolution ages, detects third-slash knockback and can put the target back
     * afterwards.
     */
    private static final class BladeProbe implements BloodDemonBladeArtEntity.LifecycleListener {
        private final LivingEntity target;
        private final boolean resetAfterThird;
        private final Vec3 resetPosition;
        /**
         * Sized for four slashes, the most a controller in these tests has.
         */
        private final float[] healthBefore = new float[4];
        private final List<Integer> slashAges = new ArrayList<>();
        private final List<Float> directLosses = new ArrayList<>();
        private boolean thirdSlashKnockback;

        /**
         * Without an explicit reset position the target's current position is used, which matters
         * only when resetting is on.
         */
        private BladeProbe(LivingEntity target, boolean resetAfterThird) {
            this(target, resetAfterThird, target.m_20182_());
        }

        private BladeProbe(LivingEntity target, boolean resetAfterThird,
                           Vec3 resetPosition) {
            this.target = target;
            this.resetAfterThird = resetAfterThird;
            this.resetPosition = resetPosition;
        }

        @Override
        public void onActiveAgeAdvanced(BloodDemonBladeArtEntity entity,
                                        int previousAge, int currentAge) {
            // Only the slash due at the current age is snapshotted; ages differ by 8, so at most
            // one slash matches each tick.
            for (int slashIndex = 0; slashIndex < entity.slashCount(); slashIndex++) {
                if (currentAge == BloodDemonBladeArtEntity.scheduledSlashAge(slashIndex)) {
                    healthBefore[slashIndex] = target.m_21223_();
                    return;
                }
            }
        }

        @Override
        public void onSlashResolved(BloodDemonBladeArtEntity entity, int slashIndex,
                                    int activeAge, BloodDemonBladeArtHandler.SlashResult result) {
            slashAges.add(activeAge);
            // A slash that leaves health unchanged or higher records 0 instead of a negative loss.
            directLosses.add(Math.max(0.0F, healthBefore[slashIndex] - target.m_21223_()));
            // Only the third slash is checked for knockback.
            if (slashIndex == 2) {
                Vec3 motion = target.m_20184_();
                // Knockback counts when the squared horizontal speed exceeds 1e-8; vertical motion
                // is ignored so gravity alone cannot pass the check.
                thirdSlashKnockback = motion.f_82479_ * motion.f_82479_
                        + motion.f_82481_ * motion.f_82481_ > 1.0E-8D;
                if (resetAfterThird) {
                    // Undo the knockback so the fourth slash hits the target at its anchor.
                    target.m_20256_(Vec3.f_82478_);
                    target.m_7678_(resetPosition.f_82479_, resetPosition.f_82480_,
                            resetPosition.f_82481_, target.m_146908_(), target.m_146909_());
                    target.f_19864_ = true;
                }
            }
        }
    }

}
