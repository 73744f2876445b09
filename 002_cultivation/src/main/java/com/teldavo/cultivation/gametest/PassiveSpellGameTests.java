/*
 * Game tests that drive the mod's cultivation handlers directly and check the results they leave
 * behind. They cover the Qi Shield reduction ladder, the sword aura trigger rule, Item Attraction,
 * Personal Spirit Shield costs and barrier passthrough, and flight-ability leases across lifecycle
 * events, plus a client passthrough table and a bytecode scan of client flight handlers. Each test
 * builds its own fake players, NPCs or items, calls production handlers or event entry points by
 * hand instead of waiting for the game to fire them, and undoes its fixtures in finally or catch
 * blocks. Flight tests are bracketed by prepareFlightData or enablePassiveFlight and by
 * resetPassiveFlightFixture, with AbilityState capturing the ability flags first and writing them
 * back last. An abilities-resync probe opened in try-with-resources records every abilities send
 * for the tests that count them.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyScaleRules;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.PassiveSpellHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SwordAuraTriggerRules;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class PassiveSpellGameTests {
    /**
     * Half-width of the box clearNearbyItems grows around the test's base block. Every item entity
     * inside it is discarded, so leftovers from earlier tests cannot add pulls or Qi cost to an
     * Item Attraction pass.
     */
    private static final double ITEM_ATTRACTION_TEST_CLEANUP_RADIUS = 24.0D;
    /**
     * Persistent-data keys of the legacy void-escape snapshot, read by
     * hasLegacyVoidSnapshotForGameTest and removed by removeLegacyVoidSnapshotForGameTest.
     * legacyVoidSnapshotExitRestoresForeignFlight writes the same five strings as literals, so
     * these values and those literals must stay identical.
     */
    private static final String LEGACY_VOID_PHASE_APPLIED = "xxcVoidEscapePhaseApplied";
    private static final String LEGACY_VOID_PREV_MAYFLY = "xxcVoidEscapePrevMayfly";
    private static final String LEGACY_VOID_PREV_FLYING = "xxcVoidEscapePrevFlying";
    private static final String LEGACY_VOID_PREV_NO_GRAVITY = "xxcVoidEscapePrevNoGravity";
    private static final String LEGACY_VOID_PREV_NO_PHYSICS = "xxcVoidEscapePrevNoPhysics";

    private PassiveSpellGameTests() {
    }

    /**
     * Loose Immortal's Qi Shield reduction climbs with the tribulations it has passed, from 95% up to
     * a full 100% at six, and is clamped there. Every other realm keeps its flat reduction.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiShieldLooseImmortalReductionClimbsWithTribulations(GameTestHelper helper) {
        // Expected reduction indexed by tribulation count. Indexes 0 and 1 both give 95, each
        // later index adds one, index 6 reaches 100, and 7 to 9 stay at 100 because of the clamp.
        int[] anticipated = {95, 95, 96, 97, 98, 99, 100, 100, 100, 100};
        for (int level = 0; level < anticipated.length; level++) {
            int actual = Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(level);
            helper.m_246336_(actual == anticipated[level], "Loose Immortal at " + level
                    + " tribulations must absorb " + anticipated[level] + "%, got " + actual);
        }
        helper.m_246336_(Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(0) == 95,
                "An unrecorded tribulation count must read as the first tribulation");
        // Integer.MAX_VALUE probes the clamp at the top of the range. A formula that kept adding
        // one per tribulation would exceed 100 here or wrap on int overflow, so exactly 100 is
        // required.
        helper.m_246336_(Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(Integer.MAX_VALUE) == 100,
                "The tribulation count must be clamped, not extrapolated past 100%");
        helper.m_246336_(Realm.LOOSE_IMMORTAL.qiShieldReductionPercent(6) == 100,
                "The advertised full-reduction tribulation count must really reach 100%");
        // Every other realm must ignore the tribulation count.
        for (Realm realm : Realm.values()) {
            // Loose Immortal is the one realm whose value varies with the count, so it is left out
            // of the flat-value sweep.
            if (realm == Realm.LOOSE_IMMORTAL) {
                continue;
            }
            // The no-argument overload gives the realm's flat value. Each sampled level, including
            // 0 and Integer.MAX_VALUE, must return exactly that value.
            int flat = realm.qiShieldReductionPercent();
            for (int level : new int[] {0, 1, 6, 9, Integer.MAX_VALUE}) {
                helper.m_246336_(realm.qiShieldReductionPercent(level) == flat, realm.name()
                        + " must ignore the tribulation count, got "
                        + realm.qiShieldReductionPercent(level) + " at level " + level + " instead of " + flat);
            }
        }
        // Pin the neighbouring realms' flat values.
        helper.m_246336_(Realm.TRUE_IMMORTAL.qiShieldReductionPercent() == 100
                        && Realm.TRIBULATION_TRANSCENDENCE.qiShieldReductionPercent() == 95
                        && Realm.QI_REFINING.qiShieldReductionPercent() == 30
                        && Realm.MORTAL.qiShieldReductionPercent() == 0,
                "The pre-existing realm ladder must be untouched by the Loose Immortal rescale");
        helper.m_177412_();
    }

    /**
     * The Qi Shield stats section has to fit in half the lines the retired one-line-per-realm layout
     * would have taken.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiShieldTooltipStaysCompactWithoutLosingAnyRealm(GameTestHelper helper) {
        // The list starts empty, so its size afterwards counts only the lines
        // appendExtraEffectTooltip adds for the Qi Shield.
        List<Component> tooltip = new ArrayList<>();
        Spell.QI_SHIELD.appendExtraEffectTooltip(tooltip);
        // Realms with a zero reduction, such as MORTAL, would have had no line in the old layout,
        // so only non-zero realms are counted.
        int realms = 0;
        for (Realm realm : Realm.values()) {
            if (realm.qiShieldReductionPercent() > 0) {
                realms++;
            }
        }
        // Three fixed lines plus one line per realm with a non-zero reduction.
        int before = 3 + realms;
        // Integer division rounds the limit down. With ten non-zero realms, for example, before is
        // 13 and the tooltip may hold at most 6 lines.
        helper.m_246336_(tooltip.size() <= before / 2, "The Qi Shield stats section must be at most half"
                + " the retired one-line-per-realm layout (" + before + " lines), got " + tooltip.size());
        helper.m_177412_();
    }

    /**
     * The bug this guards against: sword aura fired on every server tick the player spent breaking
     * a block, because the event it listens to also fires for the hold-to-mine key-repeat.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void swordAuraFiresOncePerPressAndNeverPerMiningTick(GameTestHelper helper) {
        // A new attack press must still release the aura.
        helper.m_246336_(SwordAuraTriggerRules.firesSwordAura(PlayerInteractEvent.LeftClickBlock.Action.START),
                "A new attack press must still release sword aura; the spell's trigger is unchanged");
        // CLIENT_HOLD, STOP and ABORT are each rejected explicitly. The counting loop that follows
        // also catches any other action that returns true.
        helper.m_246336_(!SwordAuraTriggerRules.firesSwordAura(PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD),
                "Holding the attack key to mine must not release a sword aura every tick");
        helper.m_246336_(!SwordAuraTriggerRules.firesSwordAura(PlayerInteractEvent.LeftClickBlock.Action.STOP),
                "Releasing the attack key is not a new press");
        helper.m_246336_(!SwordAuraTriggerRules.firesSwordAura(PlayerInteractEvent.LeftClickBlock.Action.ABORT),
                "Aborting a dig is not a new press");

        // Exactly one of the actions may release the aura, whatever the enum's declaration order.
        int releasing = 0;
        // The loop covers every constant of the action enum, so the count does not depend on the
        // order in which the enum declares them.
        for (PlayerInteractEvent.LeftClickBlock.Action action : PlayerInteractEvent.LeftClickBlock.Action.values()) {
            if (SwordAuraTriggerRules.firesSwordAura(action)) {
                releasing++;
            }
        }
        // Together with the START check above, a count of one means START is the only releasing
        // action.
        helper.m_246336_(releasing == 1, "Exactly one left-click action may release sword aura, got " + releasing);
        // A new action appearing in the enum forces this test to be re-read against it.
        helper.m_246336_(PlayerInteractEvent.LeftClickBlock.Action.values().length == 4,
                "Forge exposes four left-click actions; a new one must be ruled on explicitly, got "
                        + PlayerInteractEvent.LeftClickBlock.Action.values().length);
        helper.m_177412_();
    }

    /**
     * Toss-to-ignore must skip the discarder's own stack, not break Item Attraction as a class: another
     * player must still be able to pull the same item and pay the normal qi cost.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void itemAttractionSkipsOwnDiscardedItems(GameTestHelper helper) {
        // Both fake players stand on the same block, so their distance to the item is identical
        // and only the discard marker can make their results differ.
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer owner = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001100"), "AttractOwner"));
        ServerPlayer other = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001101"), "AttractOther"));
        owner.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        other.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        // enableItemAttraction gives each player the learned and enabled spell and exactly 100 Qi.
        // The final Qi check on the other player compares against that starting 100.
        CultivationData ownerData = enableItemAttraction(helper, owner);
        CultivationData otherData = enableItemAttraction(helper, other);
        // Items left nearby from other tests would add their own pull and Qi cost to the passes
        // below.
        clearNearbyItems(level, base);

        // The item spawns four blocks along +x and one block up from the players, inside pulling
        // range for the other player's pass further down.
        ItemEntity item = new ItemEntity(level,
                base.m_123341_() + 4.5D, base.m_123342_() + 1.0D, base.m_123343_() + 0.5D,
                new ItemStack(Items.f_42415_));
        item.m_32061_();
        level.m_7967_(item);

        // The toss handler is called directly with an ItemTossEvent naming the owner, which
        // records the owner as the player who discarded this item.
        PassiveSpellHandler.onItemToss(new ItemTossEvent(item, owner));
        // Motion is reset to Vec3.f_82478_ so the squared-length check after the owner's pass
        // measures only what that pass adds.
        item.m_20256_(Vec3.f_82478_);
        helper.m_246336_(!PassiveSpellHandler.canAttractItemForTest(owner, ownerData, item),
                "Item Attraction should ignore an item actively discarded by the same player");

        // Qi is read before the pass so the equality check afterwards proves the ignored item cost
        // nothing.
        long ownerQi = ownerData.getCurrentQi();
        // f_19797_ is set to 2 before every direct attraction pass in this file, so each pass
        // starts from the same tick value.
        owner.f_19797_ = 2;
        PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
        helper.m_246336_(item.m_20184_().m_82556_() < 1.0E-9D,
                "Discarded item should not be pulled back toward the player who dropped it");
        helper.m_246336_(ownerData.getCurrentQi() == ownerQi,
                "Ignored discarded item should not count toward Item Attraction qi cost");

        // The ignore marker belongs to the discarder alone, so the same item must still be
        // attractable for a different player.
        helper.m_246336_(PassiveSpellHandler.canAttractItemForTest(other, otherData, item),
                "Another player should not inherit the discarder's Item Attraction ignore marker");

        // Motion is reset again so the positive check below reflects the other player's pass and
        // not anything left from earlier steps.
        item.m_20256_(Vec3.f_82478_);
        other.f_19797_ = 2;
        PassiveSpellHandler.tickItemAttractionForTest(other, otherData);
        helper.m_246336_(item.m_20184_().m_82556_() > 1.0E-6D,
                "Other player's Item Attraction should still pull the same dropped item");
        // The other player began with 100 Qi, so any amount below 100 shows the pull was charged.
        helper.m_246336_(otherData.getCurrentQi() < 100L,
                "Other player's successful pull should still pay the normal qi cost");
        helper.m_177412_();
    }

    /**
     * A standing shield below its maximum costs 1% of its caster's maximum Qi to recharge each
     * elapsed under-full interval. Exactly 1% of maxQi is spent and an equal shield amount is
     * restored in the same transaction. Paid contacts that keep the shield below maximum must not
     * suppress that recharge schedule, and a full shield pays no upkeep.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 125)
    public static void personalShieldUpkeepChargesOnlyBelowMaximumAndCarriesNoDebt(GameTestHelper helper) {
        // FOUNDATION_BUILDING with 1500 Qi sets the maximum Qi that both the upkeep cost and the
        // 1% restoration are computed from.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = shieldPlayer(helper, level, new BlockPos(4, 3, 4), "shield upkeep target",
                "00000000-0000-0000-0000-000000011439", Realm.FOUNDATION_BUILDING, 1500L);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // A second fake player serves as the attacker, so every hit below uses a damage source
        // built from a player.
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000011442", "ShieldUpkeepAttacker", new BlockPos(5, 3, 4));
        // Single-element arrays give the per-tick lambda mutable state. completed stops later
        // callbacks once the test has finished or failed.
        final boolean[] completed = new boolean[] {false};
        Runnable cleanup = () -> cleanupShieldFixture(level, player, attacker);
        try {
            final long maximumQi = data.getMaxQi();
            // upkeep is the Qi cost of one recharge interval and percentageRestoration the shield
            // it restores. The checkpoints below multiply both by the number of intervals that
            // should have elapsed.
            final long upkeep = DharmaBodyScaleRules.upkeepCost(maximumQi);
            final double percentageRestoration = maximumQi * 0.01D;
            // Shield after the setup hit: the trigger grant, capped at maximum Qi, minus the 1.0
            // damage absorbed. If the grant is 20 (the paid-contact message's figure) and maximum
            // Qi exceeds it, the shield starts at 19.0.
            final double afterActivation = Math.min(maximumQi,
                    PersonalSpiritShieldHandler.shieldPerTriggerPaymentForTest()) - 1.0D;
            final float healthAtCreation = player.m_21223_();
            // A hit counts as fully absorbed only when the hurt call returns false and health
            // moves by less than 0.001.
            final boolean creationHitAbsorbed = !player.m_6469_(level.m_269111_().m_269075_(attacker), 1.0F)
                    && Math.abs(player.m_21223_() - healthAtCreation) < 0.001F;
            helper.m_246336_(creationHitAbsorbed, "The setup hit must be fully absorbed");
            // The first contact must cost exactly 10 Qi, the fixed trigger price, and leave the
            // shield at afterActivation.
            helper.m_246336_(data.getCurrentQi() == maximumQi - 10L
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - afterActivation) < 0.001D,
                    "The first hit must spend the fixed trigger price and subtract damage from its shield grant");

            // Recharge checkpoints are measured from this game time, when the shield first came
            // up.
            final long activatedAt = level.m_46467_();
            final long[] paidHitAt = new long[] {-1L};
            final long[] fullAt = new long[] {-1L};
            final int[] phase = new int[] {0};
            // The callback is written to run repeatedly. Each call ticks the shield once and then
            // tests the checkpoint for the current phase, so phases advance strictly forward, from
            // 0 to 5, as game time passes.
            helper.m_177423_(() -> {
                if (completed[0]) {
                    return;
                }
                try {
                    // The living-tick handler is invoked by hand on every callback, so upkeep is
                    // driven by this loop rather than by event dispatch.
                    PersonalSpiritShieldHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
                    long elapsed = level.m_46467_() - activatedAt;
                    long now = level.m_46467_();

                    // By 22 ticks after activation exactly one under-full interval must have
                    // passed: maximum minus 10 minus one upkeep in Qi, and afterActivation plus
                    // one restoration on the shield.
                    if (phase[0] == 0 && elapsed >= 22L) {
                        helper.m_246336_(data.getCurrentQi() == maximumQi - 10L - upkeep
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                                        - (afterActivation + percentageRestoration)) < 0.001D,
                                "The first under-full interval must spend 1% max Qi and restore 1% shield maximum");
                        phase[0] = 1;
                    }
                    // By 64 ticks three intervals must have been charged, which gives three times
                    // both the Qi cost and the restoration.
                    if (phase[0] == 1 && elapsed >= 64L) {
                        helper.m_246336_(data.getCurrentQi() == maximumQi - 10L - upkeep * 3L
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                                        - (afterActivation + percentageRestoration * 3.0D)) < 0.001D,
                                "Three under-full intervals must apply exactly three percentage transactions");

                        // Qi is refilled to the maximum so the paid contact's cost can be read as
                        // an exact drop from the maximum.
                        data.setCurrentQi(maximumQi);
                        float before = player.m_21223_();
                        boolean paidHitAbsorbed = !player.m_6469_(level.m_269111_().m_269075_(attacker), 10.0F)
                                && Math.abs(player.m_21223_() - before) < 0.001F;
                        // After the 10-damage hit, Qi must be exactly maximum minus 10 (the
                        // trigger price). The shield must rise by a net 10: a grant of twenty
                        // minus the ten absorbed.
                        helper.m_246336_(paidHitAbsorbed
                                        && data.getCurrentQi() == maximumQi - 10L
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                                        - (afterActivation + percentageRestoration * 3.0D + 10.0D)) < 0.001D,
                                "A paid contact must add twenty shield, absorb ten, and leave the independent recharge clock untouched");
                        // Later checkpoints are timed from the paid hit because they test whether
                        // it moved the recharge schedule.
                        paidHitAt[0] = now;
                        phase[0] = 2;
                    }

                    // Ten ticks after the paid hit nothing more may have been charged, so the
                    // contact left no recharge debt behind.
                    if (phase[0] == 2 && now - paidHitAt[0] >= 10L) {
                        helper.m_246336_(data.getCurrentQi() == maximumQi - 10L
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                                        - (afterActivation + percentageRestoration * 3.0D + 10.0D)) < 0.001D,
                                "A paid contact must not create immediate recharge debt");
                        phase[0] = 3;
                    }
                    // Seventeen ticks after the paid hit, about 81 ticks after activation, the
                    // fourth interval on the original schedule must have fired: one more upkeep
                    // and a fourth restoration on top of the extra 10.
                    if (phase[0] == 3 && now - paidHitAt[0] >= 17L) {
                        helper.m_246336_(data.getCurrentQi() == maximumQi - 10L - upkeep
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player)
                                        - (afterActivation + percentageRestoration * 4.0D + 10.0D)) < 0.001D,
                                "Sustained paid contacts must not postpone the already-scheduled percentage recharge");
                        // Dropping to MORTAL lowers maximum Qi below the current shield, so the
                        // following ticks must clamp the shield to the new maximum.
                        data.setRealm(Realm.MORTAL);
                        data.setCurrentQi(100L);
                        fullAt[0] = now;
                        phase[0] = 4;
                    }

                    // Two ticks after the realm change, both Qi and the shield must equal the new
                    // maximum Qi.
                    if (phase[0] == 4 && now - fullAt[0] >= 2L) {
                        helper.m_246336_(data.getCurrentQi() == data.getMaxQi()
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - data.getMaxQi()) < 0.001D,
                                "Lowering maxQi must clamp an active shield on the next entity tick");
                        phase[0] = 5;
                    }
                    // Twenty-four ticks later they must still equal the maximum, so a shield that
                    // is full after clamping pays no upkeep.
                    if (phase[0] == 5 && now - fullAt[0] >= 24L) {
                        helper.m_246336_(data.getCurrentQi() == data.getMaxQi()
                                        && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - data.getMaxQi()) < 0.001D,
                                "A dynamically clamped full shield must not pay upkeep");
                        // completed is set before cleanup so any later callback returns at once
                        // and does not tick a player who has already been quarantined.
                        completed[0] = true;
                        cleanup.run();
                        helper.m_177412_();
                    }
                } catch (RuntimeException | Error error) {
                    completed[0] = true;
                    cleanup.run();
                    throw error;
                }
            });
        } catch (RuntimeException | Error error) {
            completed[0] = true;
            cleanup.run();
            throw error;
        }
    }

    /** Shield capacity and damage absorption are intentionally distinct. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void personalShieldPartialHitUsesMaximumAndPaysOnlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The NPC has 100 current and 100 maximum Qi, so one trigger spends all of it and the
        // shield can hold at most 100.
        WanderingCultivatorEntity npc = shieldNpc(helper, level, new BlockPos(4, 3, 4), "partial shield target", 100L, 100L);
        Zombie attacker = shieldAttacker(helper, level, new BlockPos(5, 3, 4), "partial shield attacker");
        try {
            // Maximum and current health become 200 with no armor or toughness, so only the shield
            // and the NPC's own body defense reduce the 150 damage.
            setUnarmoredHealth(helper, npc, 200.0D);
            boolean hurt = npc.m_6469_(level.m_269111_().m_269333_(attacker), 150.0F);
            // Worked numbers: 150 damage, 100 absorbed by the maximum-capped shield, 50 passes,
            // the NPC body defense removes 2, and 200 minus 48 leaves 152. Qi and shield must both
            // end at 0.
            helper.m_246336_(hurt && Math.abs(npc.m_21223_() - 152.0F) < 0.01F
                            && npc.getCurrentQi() == 0L
                            && PersonalSpiritShieldHandler.shieldValueForTest(npc) == 0.0D,
                    "A 100-max shield must pay once, absorb exactly 100, pass 50 damage, then allow the existing NPC body defense to reduce that remainder by 2; health="
                            + npc.m_21223_() + ", qi=" + npc.getCurrentQi()
                            + ", shield=" + PersonalSpiritShieldHandler.shieldValueForTest(npc));
            helper.m_177412_();
        } finally {
            // Runs on success too, clearing the shield, the lethal-save cooldown and both
            // entities.
            cleanupShieldFixture(npc, attacker);
        }
    }

    /** Lethal rescue still needs Qi, and its grant is capped by current maximum qi. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void personalShieldLethalSaveCapsAtMaximumQi(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // SOUL_FORMATION with 5000 current Qi. The check below expects maximum Qi of 5400 at this
        // realm.
        ServerPlayer player = shieldPlayer(helper, level, new BlockPos(4, 3, 4), "lethal shield target",
                "00000000-0000-0000-0000-000000011440", Realm.SOUL_FORMATION, 5000L);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000011443", "LethalShieldAttacker", new BlockPos(5, 3, 4));
        final boolean[] completed = new boolean[] {false};
        Runnable cleanup = () -> cleanupShieldFixture(level, player, attacker);
        try {
            // 200 health against a 6000-damage hit makes the hit lethal, so the lethal-save path
            // must absorb it.
            setUnarmoredHealth(helper, player, 200.0D);
            float before = player.m_21223_();
            player.m_6469_(level.m_269111_().m_269075_(attacker), 6000.0F);
            // Worked numbers: 5000 minus 100 minus 3000 leaves 1900 Qi. The 30000 grant is capped
            // at the 5400 maximum, health is unchanged and barrier blocks exist.
            helper.m_246336_(Math.abs(player.m_21223_() - before) < 0.01F
                            && data.getCurrentQi() == 1900L
                            && data.getMaxQi() == 5400L
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - 5400.0D) < 0.001D
                            && !PersonalSpiritShieldHandler.activeBarrierBlocksForTest(player).isEmpty(),
                    "Lethal save must spend 100+3000 Qi and cap its 30000 grant at maxQi");

            final long savedAt = level.m_46467_();
            helper.m_177423_(() -> {
                if (completed[0]) {
                    return;
                }
                try {
                    PersonalSpiritShieldHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
                    // The check waits 22 ticks, the same span in which the upkeep test sees its
                    // first recharge interval, so a full shield had the chance to be charged and
                    // must not have been.
                    if (level.m_46467_() - savedAt < 22L) {
                        return;
                    }
                    helper.m_246336_(data.getCurrentQi() == 1900L
                                    && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(player) - 5400.0D) < 0.001D,
                            "A full lethal-save shield must not spend upkeep Qi");
                    completed[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error error) {
                    completed[0] = true;
                    cleanup.run();
                    throw error;
                }
            });
        } catch (RuntimeException | Error error) {
            completed[0] = true;
            cleanup.run();
            throw error;
        }
    }

    /**
     * Dimension-change and respawn boundaries must force an abilities resend even when the server
     * state is already correct, while ordinary reconciles stay gated and the external flying speed
     * is preserved throughout.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void flightLifecycleBoundariesResendAbilitiesWhenServerStateIsAlreadyCorrect(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011460"), "FlightBoundary"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player's ability flags and speed are captured before any fixture change, so the
        // finally block can put them back.
        AbilityState originalAbilities = AbilityState.capture(player);
        // enablePassiveFlight learns and enables Qi Flight with 50 Qi and clears both flags, so
        // the first reconcile has something to change.
        CultivationData data = enablePassiveFlight(helper, player);
        // A distinctive speed reveals any code path that rewrites flying speed to a default.
        final float externalFlyingSpeed = 0.083F;
        player.m_150110_().m_35943_(externalFlyingSpeed);
        UUID playerId = player.m_20148_();

        // The probe records every abilities send per player while it is open. Closing it through
        // try-with-resources ends recording even when a check fails.
        try (PassiveSpellHandler.AbilitiesResyncProbe probe
                     = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // Enabling changes the server-side flags, so this first send is legitimate.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(player.m_150110_().f_35936_, "Enabling Qi Flight must grant server-side mayfly");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "Ordinary Qi Flight must preserve an externally selected flying speed");
            // One send, marked dirty, because this reconcile really changed the server flags.
            helper.m_246336_(probe.resyncsFor(playerId).size() == 1
                            && probe.resyncsFor(playerId).get(0).dirtyBeforeSend(),
                    "The first reconcile really changes the server flags, so it must send once");

            // The immediately repeated non-boundary reconcile changes nothing, so the gate must stay closed.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(probe.resyncsFor(playerId).size() == 1,
                    "A non-boundary reconcile must stay gated when nothing changed");

            // The dimension-change handler is called directly with a real event between two level
            // keys, which gives a lifecycle boundary without teleporting.
            SoulStateHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.f_46428_, Level.f_46429_));
            List<PassiveSpellHandler.AbilitiesResync> afterDimension = probe.resyncsFor(playerId);
            helper.m_246336_(afterDimension.size() == 2,
                    "The dimension-change boundary must resend abilities, got " + afterDimension.size() + " sends");
            PassiveSpellHandler.AbilitiesResync dimensionSend = afterDimension.get(1);
            // The second send must be forced, must not be dirty because the server flags were
            // already correct, and must still carry mayfly.
            helper.m_246336_(dimensionSend.forced() && !dimensionSend.dirtyBeforeSend() && dimensionSend.mayfly(),
                    "The dimension-change resend must be forced, undirty and still carry mayfly=true");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "Dimension reconciliation must not normalize external flying speed");

            // Simulate the respawn reset of the server flags; the forced resend must dirty-restore the lease.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            // After the flags were wiped by hand, the respawn resend must both restore them, so it
            // is dirty, and be forced: the third send.
            SoulStateHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            List<PassiveSpellHandler.AbilitiesResync> afterRespawn = probe.resyncsFor(playerId);
            helper.m_246336_(afterRespawn.size() == 3,
                    "The respawn boundary must resend abilities, got " + afterRespawn.size());
            PassiveSpellHandler.AbilitiesResync respawnSend = afterRespawn.get(2);
            helper.m_246336_(respawnSend.forced() && respawnSend.dirtyBeforeSend() && respawnSend.mayfly(),
                    "The respawn resend must dirty-restore the active lease after the server reset");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "Respawn reconciliation must not normalize external flying speed");

            // Disabling must release the lease's own flags.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "Disabling Qi Flight must release the passive lease's own vanilla flags");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "Releasing the passive lease must preserve external flying speed");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "The final passive owner must remove its persisted lease state");
        } finally {
            // resetPassiveFlightFixture stops every flight owner, clears the lease and restores
            // the captured abilities.
            resetPassiveFlightFixture(player, originalAbilities);
        }
        helper.m_177412_();
    }

    /**
     * Flight abilities granted by a third party must survive passive-disabled ticks, forced lifecycle
     * replays, passive lease acquire/release and Time Stasis thaws without being rewritten.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void foreignFlightSurvivesPassiveDisabledTicksAndForcedLifecycle(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011465"), "ForeignFlight"));
        // Three blocks up and m_6853_(false), the same setup the tick-gate test uses for a flying
        // fixture.
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_() + 3.0D, base.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_6853_(false);
        AbilityState originalAbilities = AbilityState.capture(player);
        // prepareFlightData leaves Qi Flight disabled, so the ten ticks below run with the passive
        // spell off.
        CultivationData data = prepareFlightData(helper, player);
        UUID playerId = player.m_20148_();
        final float externalFlyingSpeed = 0.087F;

        // A third party grants both flags and its own speed before any mod owner exists. Nothing
        // in the mod created this state.
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_150110_().m_35943_(externalFlyingSpeed);
        try (PassiveSpellHandler.AbilitiesResyncProbe probe
                     = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // With the passive spell off, the player tick must neither touch the flags, send
            // abilities nor create a lease.
            for (int tick = 0; tick < 10; tick++) {
                PassiveSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Passive-disabled ticks must preserve a third-party flight grant");
            helper.m_246336_(probe.resyncsFor(playerId).isEmpty(),
                    "Passive-disabled ticks must not emit abilities packets for foreign state");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Observing foreign flight with no Teldavo owner must not create a lease");

            // A lifecycle boundary replays the current flags without changing them: exactly one
            // forced, undirty send carrying both flags true.
            SoulStateHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.f_46428_, Level.f_46429_));
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Dimension lifecycle repair must replay, not rewrite, foreign flight");
            List<PassiveSpellHandler.AbilitiesResync> afterDimension = probe.resyncsFor(playerId);
            helper.m_246336_(afterDimension.size() == 1
                            && afterDimension.get(0).forced()
                            && !afterDimension.get(0).dirtyBeforeSend()
                            && afterDimension.get(0).mayfly()
                            && afterDimension.get(0).flying(),
                    "Dimension lifecycle must issue one forced undirty replay of foreign flags");

            // Respawn behaves the same way and adds the second send. Neither boundary may create a
            // lease.
            SoulStateHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Respawn lifecycle repair must replay, not rewrite, foreign flight");
            List<PassiveSpellHandler.AbilitiesResync> afterRespawn = probe.resyncsFor(playerId);
            helper.m_246336_(afterRespawn.size() == 2
                            && afterRespawn.get(1).forced()
                            && !afterRespawn.get(1).dirtyBeforeSend()
                            && afterRespawn.get(1).mayfly()
                            && afterRespawn.get(1).flying(),
                    "Respawn lifecycle must issue one forced undirty replay of foreign flags");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Forced lifecycle replay must not claim ownership of foreign flight");

            // Enabling passive flight on top of the foreign grant creates a lease that records the
            // baseline as true/true. It marks neither flag as written, since both were already
            // granted.
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setCurrentQi(100L);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Enabling passive flight over a foreign grant must preserve its exact state");
            FlightAbilityLeaseHandler.LeaseSnapshot passiveOverForeign
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(passiveOverForeign != null
                            && passiveOverForeign.baselineMayfly()
                            && passiveOverForeign.baselineFlying()
                            && !passiveOverForeign.wroteMayfly()
                            && !passiveOverForeign.wroteFlying(),
                    "A passive lease over foreign flight must record the baseline without claiming either already-granted flag");

            // The flags are wiped under the active lease and respawn is fired. The lease must
            // rebuild the foreign baseline with a dirty, forced third send.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            SoulStateHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Respawn reset during a passive lease must recover the foreign baseline");
            List<PassiveSpellHandler.AbilitiesResync> afterLeaseRespawn = probe.resyncsFor(playerId);
            PassiveSpellHandler.AbilitiesResync leaseRespawn = afterLeaseRespawn.get(afterLeaseRespawn.size() - 1);
            helper.m_246336_(afterLeaseRespawn.size() == 3
                            && leaseRespawn.forced()
                            && leaseRespawn.dirtyBeforeSend()
                            && leaseRespawn.mayfly()
                            && leaseRespawn.flying(),
                    "Lifecycle reset under an active lease must dirty-restore and force-send both foreign flags");

            // Releasing the passive lease leaves the foreign true/true in place. The send count
            // stays at 3 because neither activation nor release changed any flag.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Disabling passive flight must not revoke the pre-existing foreign grant");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Releasing passive-over-foreign flight must remove only the lease metadata");
            helper.m_246336_(probe.resyncsFor(playerId).size() == 3,
                    "Passive activation and release over already-correct foreign flags must stay packet-gated");

            // Flying without mayfly is a distinct foreign baseline. An acquire and release of the
            // passive lease must leave exactly false/true and the new speed.
            final float flyingOnlySpeed = 0.093F;
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(flyingOnlySpeed);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, false, true, flyingOnlySpeed,
                    "A flying-only foreign baseline must survive passive lease acquire/release");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "The flying-only baseline must not leave stale lease metadata");

            // The foreign grant is set to true/true again before the passive lease starts, so the
            // lease records flying as externally owned and unwritten.
            final float revokedFlyingSpeed = 0.094F;
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(revokedFlyingSpeed);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            FlightAbilityLeaseHandler.LeaseSnapshot beforeExternalRevoke
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(beforeExternalRevoke != null
                            && beforeExternalRevoke.baselineFlying()
                            && !beforeExternalRevoke.wroteFlying(),
                    "Passive must leave the pre-existing flying field externally owned");
            // A third party revokes flying while the lease is active. An ordinary reconcile must
            // take false as the new baseline for that unwritten field.
            player.m_150110_().f_35935_ = false;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            FlightAbilityLeaseHandler.LeaseSnapshot afterExternalRevoke
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(afterExternalRevoke != null
                            && !afterExternalRevoke.baselineFlying()
                            && !afterExternalRevoke.wroteFlying(),
                    "Ordinary reconcile must refresh an unwritten field's external baseline");
            // After both flags are wiped and respawn fires, mayfly returns from the lease while
            // flying stays false according to the refreshed baseline.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            SoulStateHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(player, false));
            assertFlightState(helper, player, true, false, revokedFlyingSpeed,
                    "Respawn must not resurrect an externally revoked unwritten flying flag");
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, false, revokedFlyingSpeed,
                    "Releasing passive after respawn must keep the refreshed external baseline");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "External-revoke lifecycle coverage must finish without a stale lease");

            // m_6853_(true) plus a true/true foreign grant sets up the Time Stasis thaw checks.
            // Both the release path and the clear-runtime path must leave flags and speed
            // untouched.
            final float stasisSpeed = 0.095F;
            player.m_6853_(true);
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(stasisSpeed);
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, 20)
                            && TimeStasisHandler.releaseStoppedEntity(player),
                    "The release thaw fixture must stop and immediately release the player");
            assertFlightState(helper, player, true, true, stasisSpeed,
                    "Time Stasis release thaw must preserve third-party flight abilities");
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(player, 20),
                    "The clear-runtime thaw fixture must stop the player again");
            TimeStasisHandler.clearEntityRuntime(player);
            assertFlightState(helper, player, true, true, stasisSpeed,
                    "Time Stasis clear-runtime thaw must preserve third-party flight abilities");
        } finally {
            // Stasis runtime is cleared before the general reset, so a stop left by a failed check
            // cannot outlast the test.
            TimeStasisHandler.clearEntityRuntime(player);
            resetPassiveFlightFixture(player, originalAbilities);
        }
        helper.m_177412_();
    }

    /**
     * A STANDARD Nascent Soul projection round-trip may resume passive Qi Flight only while that
     * lease owned the player's active flight and is still authorized. Idle leases, leases that
     * lost all Qi, and Creative or Spectator players each come back in the state they left. Death
     * ends projection and returns the player to Survival.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void standardNascentProjectionRestoresOnlyAuthorizedActivePassiveFlight(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000f1470"), "NascentQiFlight"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        AbilityState originalAbilities = AbilityState.capture(player);
        CultivationData data = prepareFlightData(helper, player);
        final float externalFlyingSpeed = 0.083F;

        try {
            // 500 Qi keeps the lease authorized through the round-trips, and both flags start
            // false so the lease owns whatever it sets.
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setCurrentQi(500L);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_150110_().m_35943_(externalFlyingSpeed);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, false, externalFlyingSpeed,
                    "An enabled idle Qi Flight lease must grant mayfly without auto-launching");

            // Setting flying by hand stands for the vanilla double-tap. The reconcile that follows
            // must record both flags as written and claim ownership of the current flight.
            player.m_150110_().f_35935_ = true;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            FlightAbilityLeaseHandler.LeaseSnapshot activeBeforeProjection
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(activeBeforeProjection != null
                            && !activeBeforeProjection.baselineMayfly()
                            && !activeBeforeProjection.baselineFlying()
                            && activeBeforeProjection.wroteMayfly()
                            && activeBeforeProjection.wroteFlying()
                            && FlightAbilityLeaseHandler.passiveLeaseOwnsCurrentFlying(player),
                    "The pre-projection reconcile must claim the vanilla double-tap as passive lease provenance");
            // Each toggle call must report success. The first enters Spectator with projection
            // active; the second ends it in Survival.
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR,
                    "The active-flight fixture must enter a real STANDARD spectator projection");
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && !NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SURVIVAL,
                    "The active-flight fixture must return from STANDARD projection");
            // On return the lease that owned active flight must have resumed it, so both flags are
            // true.
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Returning from STANDARD must restore the actively flown Qi Flight lease");
            // The resume request is one-shot. An ordinary reconcile afterwards must keep the
            // flight and its ownership rather than treating it as foreign.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "The next ordinary passive reconcile must not undo the restored flight");
            helper.m_246336_(FlightAbilityLeaseHandler.passiveLeaseOwnsCurrentFlying(player),
                    "Restored active flight must retain passive lease provenance after the one-shot resume request");

            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, false, false, externalFlyingSpeed,
                    "Disabling Qi Flight after the resume must still release both owned flags");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Releasing the resumed passive owner must remove its lease metadata");

            // Enabling deliberately does not launch; STANDARD must not turn that idle lease into
            // an auto-flight on return.
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            // Qi is reset to 500 before the idle run so that run starts with the same
            // authorization as the first.
            data.setCurrentQi(500L);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, false, externalFlyingSpeed,
                    "The idle projection fixture must start with mayfly only");
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.toggle(player),
                    "The idle fixture must complete a STANDARD projection round-trip");
            assertFlightState(helper, player, true, false, externalFlyingSpeed,
                    "Returning from STANDARD must not auto-launch an idle passive lease");

            // Active owned flight is set up again for the authorization-loss case.
            player.m_150110_().f_35935_ = true;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(FlightAbilityLeaseHandler.passiveLeaseOwnsCurrentFlying(player),
                    "The authorization-loss fixture must begin with owned active passive flight");
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player),
                    "The authorization-loss fixture must enter STANDARD projection");
            // Qi drops to zero while projected, so on return the lease is no longer authorized and
            // both flags must be false, with no lease left.
            data.setCurrentQi(0L);
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && !NascentSoulOutOfBodyHandler.isActive(player),
                    "The authorization-loss fixture must return from STANDARD projection");
            assertFlightState(helper, player, false, false, externalFlyingSpeed,
                    "A passive lease that lost all Qi during projection must not resume flight");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Authorization loss during projection must release the passive lease entirely");

            // Qi Flight is disabled and the lease cleared, so the Creative and Spectator
            // round-trips involve no passive owner. Creative must come back with flying still
            // false.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            FlightAbilityLeaseHandler.clearForGameTest(player);
            player.m_143403_(GameType.CREATIVE);
            player.m_150110_().f_35935_ = false;
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.toggle(player)
                            && player.f_8941_.m_9290_() == GameType.CREATIVE
                            && !player.m_150110_().f_35935_,
                    "A Creative round-trip must restore both Creative mode and its idle flight toggle");
            player.m_143403_(GameType.SPECTATOR);
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.toggle(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR,
                    "A Spectator round-trip must restore Spectator instead of granting a Survival escape");
            // Survival is restored here because the death case below expects to end in Survival.
            player.m_143403_(GameType.SURVIVAL);

            // The death path must clear STANDARD mode and the forced-chunk lifecycle together.
            FlightAbilityLeaseHandler.clearForGameTest(player);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player),
                    "The death fixture must enter STANDARD projection first");
            // The death handler is called directly with a real LivingDeathEvent. Afterwards
            // projection must be inactive and the game mode Survival.
            NascentSoulOutOfBodyHandler.onLivingDeath(new LivingDeathEvent(player,
                    level.m_269111_().m_269264_()));
            helper.m_246336_(!NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SURVIVAL,
                    "A real death path must release projection mode and its forced-chunk lifecycle");
        } finally {
            resetPassiveFlightFixture(player, originalAbilities);
        }
        helper.m_177412_();
    }

    /**
     * Same-tick creative/survival round-trips, STANDARD projection handoffs and nested sword/void
     * owners must all preserve foreign flight state and external flying speed. Only an explicitly
     * forced reconcile replays abilities, and it must not mutate them.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void forcedFlightSyncPreservesCreativeAndNestedFlightOwners(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011461"), "FlightEarlyExit"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        AbilityState originalAbilities = AbilityState.capture(player);
        // The stack returned by m_41777_ for the held item is kept so the finally block can put it
        // back into the selected slot after the sword fixture overwrites it.
        ItemStack originalSelectedStack = player.m_21205_().m_41777_();
        CultivationData data = prepareFlightData(helper, player);
        UUID playerId = player.m_20148_();
        final float externalFlyingSpeed = 0.071F;

        try (PassiveSpellHandler.AbilitiesResyncProbe probe
                     = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // Foreign true/true plus an enabled passive spell with 100 Qi: acquiring the lease
            // must send nothing because no flag changes.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(externalFlyingSpeed);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            data.setCurrentQi(100L);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(probe.resyncsFor(playerId).isEmpty(),
                    "Acquiring passive flight over already-correct foreign flags must stay gated");
            FlightAbilityLeaseHandler.LeaseSnapshot beforeModeRoundTrip
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(beforeModeRoundTrip != null
                            && beforeModeRoundTrip.baselineMayfly()
                            && beforeModeRoundTrip.baselineFlying()
                            && !beforeModeRoundTrip.wroteMayfly()
                            && !beforeModeRoundTrip.wroteFlying(),
                    "The active lease must retain the exact foreign baseline before mode changes");

            // Drive a creative/survival round-trip within one server tick; the next reconcile must
            // recover the foreign baseline with one ordinary dirty send.
            long modeTick = level.m_46467_();
            // Both game-mode switches must report success and the game time must not move, which
            // proves the round-trip happened within one server tick.
            helper.m_246336_(player.m_143403_(GameType.CREATIVE)
                            && player.m_143403_(GameType.SURVIVAL)
                            && level.m_46467_() == modeTick,
                    "The fixture must drive real creative/survival events in one server tick");
            // The switch back to Survival wiped the flags. The next reconcile must restore the
            // foreign baseline with a single ordinary send, dirty but not forced.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Post-mode reconcile must recover the foreign baseline under the active lease");
            List<PassiveSpellHandler.AbilitiesResync> afterModeRoundTrip = probe.resyncsFor(playerId);
            helper.m_246336_(afterModeRoundTrip.size() == 1
                            && !afterModeRoundTrip.get(0).forced()
                            && afterModeRoundTrip.get(0).dirtyBeforeSend(),
                    "Survival reset recovery must be one ordinary dirty abilities send");
            // Releasing the lease after the round-trip must still leave the foreign true/true in
            // place.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Releasing after the same-tick mode round-trip must preserve foreign flight");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Mode-round-trip release must remove only Teldavo lease metadata");

            // With both flags false, the new passive lease writes mayfly only, which sets up the
            // STANDARD handoff.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            FlightAbilityLeaseHandler.LeaseSnapshot beforeStandard
                    = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(beforeStandard != null
                            && !beforeStandard.baselineMayfly()
                            && !beforeStandard.baselineFlying()
                            && beforeStandard.wroteMayfly()
                            && !beforeStandard.wroteFlying(),
                    "Passive must own only mayfly before the STANDARD projection handoff");
            // Flying is granted externally after the lease recorded it, standing for a newer
            // foreign grant that must survive the projection round-trip.
            player.m_150110_().f_35935_ = true;
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR,
                    "The public toggle must enter a real STANDARD spectator projection");
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && !NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SURVIVAL,
                    "The public toggle must leave STANDARD projection in survival");
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "STANDARD return must keep passive mayfly and the newer foreign flying grant");
            // Revoking flying right after the return must hold under an ordinary reconcile and
            // must not be resurrected by the final release.
            player.m_150110_().f_35935_ = false;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, false, externalFlyingSpeed,
                    "An external revoke immediately after STANDARD return must remain authoritative");
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, false, false, externalFlyingSpeed,
                    "Final passive release must not resurrect flying after the external revoke");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "STANDARD handoff must leave no lease after the passive owner releases");

            // Ordinary creative flight is vanilla-owned; its raw flags must not become a survival
            // external baseline after a STANDARD round-trip.
            player.m_150110_().f_35936_ = false;
            // Qi Flight is still disabled here, so any flag the reconcile keeps after leaving
            // Creative would come from Creative's raw state leaking into Survival.
            player.m_150110_().f_35935_ = false;
            helper.m_246336_(player.m_143403_(GameType.CREATIVE),
                    "The vanilla-owner fixture must enter creative mode");
            player.m_150110_().f_35935_ = true;
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player),
                    "Creative must be able to enter STANDARD projection");
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && !NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.CREATIVE,
                    "STANDARD must return a creative player to creative mode");
            helper.m_246336_(player.m_143403_(GameType.SURVIVAL),
                    "The vanilla-owner fixture must leave creative mode");
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, false, false, externalFlyingSpeed,
                    "Creative/spectator raw flags must not become a survival external baseline");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Leaving creative must converge the temporary STANDARD lease to null");

            // The passive lease is enabled in Survival and then suspended by a Creative session
            // with flying on. Back in Survival only passive mayfly may remain.
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(player.m_143403_(GameType.CREATIVE),
                    "The suspended-lease fixture must enter creative mode");
            player.m_150110_().f_35935_ = true;
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.toggle(player)
                            && player.f_8941_.m_9290_() == GameType.CREATIVE,
                    "STANDARD must round-trip an active lease back to creative");
            helper.m_246336_(player.m_143403_(GameType.SURVIVAL),
                    "The suspended-lease fixture must return to survival");
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, true, false, externalFlyingSpeed,
                    "Creative flying over a suspended lease must not leak into survival");
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertFlightState(helper, player, false, false, externalFlyingSpeed,
                    "Releasing the active lease after creative STANDARD must restore false/false");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Creative STANDARD active-lease release must clear lease metadata");

            // Nest the owners: sword flight first, then void escape through its production API.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_150110_().m_35943_(externalFlyingSpeed);
            // The selected slot receives the item the production sword-flight API must accept, as
            // its message states.
            player.m_150109_().m_6836_(player.m_150109_().f_35977_, new ItemStack(Items.f_42383_));
            helper.m_246336_(SwordFlightHandler.start(player),
                    "The production sword-flight API must accept the fixture sword");
            assertFlightState(helper, player, true, true, externalFlyingSpeed,
                    "Sword flight must force flying without normalizing external speed");
            // Void escape enters on top of sword flight, so two owners force flying together.
            VoidEscapeHandler.enter(player, data);
            final float nestedExternalSpeed = 0.097F;
            // Speed changes only after both owners are active, proving a third party's speed
            // change survives nested owners.
            player.m_150110_().m_35943_(nestedExternalSpeed);
            assertFlightState(helper, player, true, true, nestedExternalSpeed,
                    "A third party may change speed while sword and void owners are nested");
            // The lease keeps the pre-sword baseline of true/false, and a non-zero owner count
            // shows flying is being forced.
            FlightAbilityLeaseHandler.LeaseSnapshot nested = FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(nested != null
                            && nested.baselineMayfly()
                            && !nested.baselineFlying()
                            && nested.forceFlyingOwners() != 0,
                    "The nested lease must retain the exact pre-existing external baseline");

            // The send count is taken before both reconciles so the forced call can be shown to
            // add exactly one send.
            int sendsBeforeNestedReconcile = probe.resyncsFor(playerId).size();
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            helper.m_246336_(probe.resyncsFor(playerId).size() == sendsBeforeNestedReconcile,
                    "A non-forced nested-owner reconcile must remain silent when already correct");
            // The four-argument overload with true must add exactly one send, forced and undirty,
            // without changing any ability.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            assertForcedUndirtyResend(helper, probe, playerId, sendsBeforeNestedReconcile + 1,
                    "nested sword/void");
            assertFlightState(helper, player, true, true, nestedExternalSpeed,
                    "Forced replay under nested owners must not mutate abilities");

            // Sword flight stops first while void escape still holds flying, so the flags must
            // remain true/true.
            SwordFlightHandler.stopIfActive(player, data, false);
            helper.m_246336_(!data.isSwordFlightActive() && data.isVoidEscapeActive(),
                    "Sword must release first while void escape remains active");
            assertFlightState(helper, player, true, true, nestedExternalSpeed,
                    "Releasing sword must not ground the remaining void-escape owner");
            // Exiting void escape removes the last owner, restores the true/false baseline and
            // keeps the third party's changed speed.
            VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.MANUAL);
            helper.m_246336_(!data.isVoidEscapeActive(),
                    "The production void-exit path must release the final owner");
            assertFlightState(helper, player, true, false, nestedExternalSpeed,
                    "The final owner must restore flags while retaining third-party speed drift");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "The final nested owner must remove its persisted lease state");
        } finally {
            // Owners are released in the reverse order they were entered, then the held stack and
            // the captured abilities are put back.
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            if (data.isVoidEscapeActive()) {
                VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.MANUAL);
            }
            SwordFlightHandler.stopIfActive(player, data, false);
            player.m_150109_().m_6836_(player.m_150109_().f_35977_, originalSelectedStack);
            resetPassiveFlightFixture(player, originalAbilities);
        }
        helper.m_177412_();
    }

    /**
     * A player may still carry legacy void-escape snapshot keys. Exit must retire the capability
     * state, the lease and all PHASE/PREV keys together, restoring the snapshotted flags while
     * keeping the third-party flight speed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void legacyVoidSnapshotExitRestoresForeignFlight(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000f1466"), "LegacyVoidFlight"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
        AbilityState originalAbilities = AbilityState.capture(player);
        // Gravity, collision and invisibility fall outside AbilityState, so they are captured
        // separately for the finally block.
        boolean originalNoGravity = player.m_20068_();
        boolean originalNoPhysics = player.f_19794_;
        boolean originalInvisible = player.m_20145_();
        CultivationData data = prepareFlightData(helper, player);
        final float foreignFlyingSpeed = 0.091F;

        try {
            // Stale legacy keys are removed first so only the snapshot written below can influence
            // the exit.
            removeLegacyVoidSnapshotForGameTest(player);
            // Void escape is started on the capability only, without the handler's enter path, so
            // no lease exists and the legacy keys are the only record of the baseline.
            data.startVoidEscape(10);
            // The flags, speed, f_19794_ and m_20242_ are set to what an active void escape would
            // leave on the player.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_150110_().m_35943_(foreignFlyingSpeed);
            player.f_19794_ = true;
            player.m_20242_(true);

            CompoundTag persistent = player.getPersistentData();
            // The snapshot records mayfly true and flying, no-gravity and no-physics all false.
            // The exit must restore exactly these values.
            persistent.m_128379_("xxcVoidEscapePhaseApplied", true);
            persistent.m_128379_("xxcVoidEscapePrevMayfly", true);
            persistent.m_128379_("xxcVoidEscapePrevFlying", false);
            persistent.m_128379_("xxcVoidEscapePrevNoGravity", false);
            persistent.m_128379_("xxcVoidEscapePrevNoPhysics", false);

            VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.MANUAL);
            helper.m_246336_(!data.isVoidEscapeActive(),
                    "Legacy void exit must clear the copied active capability state");
            assertFlightState(helper, player, true, false, foreignFlyingSpeed,
                    "Legacy void exit must restore its exact foreign flight baseline");
            helper.m_246336_(!player.f_19794_ && !player.m_20068_(),
                    "Legacy void exit must restore collision and gravity snapshots");
            helper.m_246336_(!hasLegacyVoidSnapshotForGameTest(player),
                    "Legacy void exit must retire all PHASE/PREV migration keys");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Legacy baseline adoption must reconcile and remove its temporary lease");
        } finally {
            // Legacy keys are removed again after the reset, and the three separately captured
            // entity flags are written back.
            resetPassiveFlightFixture(player, originalAbilities);
            removeLegacyVoidSnapshotForGameTest(player);
            player.f_19794_ = originalNoPhysics;
            player.m_20242_(originalNoGravity);
            player.m_6842_(originalInvisible);
        }
        helper.m_177412_();
    }

    /**
     * The synthetic clone keeps the populated PlayerPersisted compound inside Forge's
     * oldData/getPersistentData map. A HIGHEST listener shallow-copies that root before LOW cleanup
     * runs on the old body; only true runtime cleanup may mutate the old instance's nested map.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void cloneEventOrderingPreservesDetachedFlightLease(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        UUID playerId = UUID.fromString("00000000-0000-0000-0000-0000000f1467");
        // Two CloneTestPlayer instances share one profile and UUID, which gives the Clone event an
        // old body and a new one for the same player.
        CloneTestPlayer original = new CloneTestPlayer(level,
                new GameProfile(playerId, "FlightCloneOrdering"));
        CloneTestPlayer clone = new CloneTestPlayer(level,
                new GameProfile(playerId, "FlightCloneOrdering"));
        AbilityState originalBodyAbilities = AbilityState.capture(original);
        AbilityState cloneBodyAbilities = AbilityState.capture(clone);
        CultivationData originalData = prepareFlightData(helper, original);
        CultivationData cloneData = prepareFlightData(helper, clone);
        final float foreignFlyingSpeed = 0.089F;
        // 73 is a recognisable Qi value. Finding it on the new body proves the capability copy
        // ran.
        final long copiedQiSentinel = 73L;

        try {
            // The old body has a foreign mayfly-only baseline and its own speed before void escape
            // starts.
            original.m_150110_().f_35936_ = true;
            original.m_150110_().f_35935_ = false;
            original.m_150110_().m_35943_(foreignFlyingSpeed);
            originalData.setCurrentQi(copiedQiSentinel);
            originalData.startVoidEscape(10);
            helper.m_246336_(originalData.getCurrentQi() == copiedQiSentinel,
                    "The clone fixture Qi sentinel must fit the source body's realm capacity");
            // A direct reconcile lets the void owner take over, forcing both flags true, before
            // cloning begins.
            FlightAbilityLeaseHandler.reconcile(original, originalData, false, false);
            helper.m_246336_(original.m_150110_().f_35936_ && original.m_150110_().f_35935_,
                    "The old body must hold a real void owner before cloning");

            // The new body starts with cleared flags but the same speed, like a freshly created
            // player.
            clone.m_150110_().f_35936_ = false;
            clone.m_150110_().f_35935_ = false;
            clone.m_150110_().m_35943_(foreignFlyingSpeed);
            // Both bodies hold the same PlayerPersisted compound instance, the shared shape the
            // HIGHEST listener has to separate.
            CompoundTag sharedPersisted = original.getPersistentData().m_128469_("PlayerPersisted");
            clone.getPersistentData().m_128365_("PlayerPersisted", sharedPersisted);
            helper.m_246336_(clone.getPersistentData().m_128469_("PlayerPersisted") == sharedPersisted,
                    "The fixture must begin with Forge's shared persisted-compound shape");
            // The old body's capabilities are invalidated and the Clone event is posted on the
            // real event bus, so every registered listener runs in its priority order.
            original.invalidateCaps();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));

            // A compound that is no longer the shared instance shows the new body was detached
            // before old-body cleanup could change the shared one.
            CompoundTag detachedPersisted = clone.getPersistentData().m_128469_("PlayerPersisted");
            helper.m_246336_(detachedPersisted != sharedPersisted,
                    "HIGHEST must detach the clone's persisted compound before old-body cleanup");
            // Qi 73 with void escape inactive shows the capability copy ran first and the void
            // cleanup on the new body ran after it.
            helper.m_246336_(cloneData.getCurrentQi() == copiedQiSentinel
                            && !cloneData.isVoidEscapeActive(),
                    "HIGH capability copy must precede LOW void cleanup on the new body");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(original) == null,
                    "LOW void cleanup must release the old body's lease");
            // The new body must keep a lease holding the old body's true/false baseline so respawn
            // can restore it.
            FlightAbilityLeaseHandler.LeaseSnapshot detachedLease
                    = FlightAbilityLeaseHandler.snapshotForGameTest(clone);
            helper.m_246336_(detachedLease != null
                            && detachedLease.baselineMayfly()
                            && !detachedLease.baselineFlying(),
                    "The detached new-body lease must retain the old external baseline");

            // Respawn consumes that lease, restores true/false with the original speed and removes
            // the lease.
            SoulStateHandler.onPlayerRespawn(new PlayerEvent.PlayerRespawnEvent(clone, false));
            assertFlightState(helper, clone, true, false, foreignFlyingSpeed,
                    "Respawn reset must consume the detached lease and restore foreign flight");
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(clone) == null,
                    "Respawn reconciliation must remove the consumed detached lease");
        } finally {
            // Both bodies are reset in full, since each one carries its own capability, lease and
            // legacy keys.
            originalData.clearVoidEscape();
            cloneData.clearVoidEscape();
            FlightAbilityLeaseHandler.clearForGameTest(original);
            FlightAbilityLeaseHandler.clearForGameTest(clone);
            removeLegacyVoidSnapshotForGameTest(original);
            removeLegacyVoidSnapshotForGameTest(clone);
            originalBodyAbilities.restore(original);
            cloneBodyAbilities.restore(clone);
        }
        helper.m_177412_();
    }

    /**
     * Entering flight genuinely changes the flags, so that first send is legitimate. Once the server
     * flags are already correct, every further tick must send nothing and leave the flags and the
     * external flying speed untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void qiFlightTickPathStaysGatedWhileFlightIsAlreadySynced(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011464"), "FlightTickGate"));
        player.m_7678_(base.m_123341_() + 0.5D, base.m_123342_() + 3.0D, base.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_6853_(false);
        AbilityState originalAbilities = AbilityState.capture(player);
        CultivationData data = enablePassiveFlight(helper, player);
        // 10000 Qi keeps the ten ticks below from running short of Qi and changing the flags for
        // that reason.
        data.setCurrentQi(10000L);
        final float externalFlyingSpeed = 0.079F;
        player.m_150110_().m_35943_(externalFlyingSpeed);
        UUID playerId = player.m_20148_();

        try (PassiveSpellHandler.AbilitiesResyncProbe probe
                     = PassiveSpellHandler.openAbilitiesResyncProbeForGameTest()) {
            // After this reconcile, with its third argument true, both flags must be set, whereas
            // the calls elsewhere that pass false leave only mayfly.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, true);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "The fixture must be an actually flying, already-synced player");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "Entering passive flight must not normalize external flying speed");
            // The sends so far become the baseline, and the loop must not add to it.
            int baseline = probe.resyncsFor(playerId).size();
            helper.m_246336_(baseline >= 1, "The setup reconcile really changed the flags, so it must have sent once");

            for (int tick = 0; tick < 10; tick++) {
                PassiveSpellHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(probe.resyncsFor(playerId).size() == baseline,
                    "The per-tick flight path must send nothing while the server flags are already correct; got "
                            + (probe.resyncsFor(playerId).size() - baseline) + " extra sends across 10 ticks");
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "A gated tick path must also leave the flight flags untouched");
            assertFlyingSpeed(helper, player, externalFlyingSpeed,
                    "A gated tick path must leave external flying speed untouched");
        } finally {
            resetPassiveFlightFixture(player, originalAbilities);
        }
        helper.m_177412_();
    }

    /**
     * Client flight handlers must neither write shared Abilities fields nor set the flying speed;
     * only the void-escape client movement method may write fields.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void clientFlightHandlersCannotClearOrNormalizeForeignAbilities(GameTestHelper helper) {
        List<String> violations = new ArrayList<>();
        // A null allowed method exempts no method, because methodName.equals(null) is always
        // false. Any field write to Abilities in this class is a violation.
        inspectClientAbilityWrites("com/teldavo/cultivation/client/QiFlightClientHandler.class", null, violations);
        // In this class only applyLocalVoidMovement may write Abilities fields. A setFlyingSpeed
        // call is reported in any method, that one included.
        inspectClientAbilityWrites("com/teldavo/cultivation/client/VoidEscapeClientEffects.class",
                "applyLocalVoidMovement", violations);
        helper.m_246336_(violations.isEmpty(),
                "Client flight handlers must not clear or normalize shared Abilities: " + String.join(", ", violations));
        helper.m_177412_();
    }

    /**
     * Requires exactly expectedCount sends recorded for the player, then inspects the last one at
     * index expectedCount - 1: it must be forced and not dirty.
     */
    private static void assertForcedUndirtyResend(GameTestHelper helper, PassiveSpellHandler.AbilitiesResyncProbe probe,
                                                  UUID playerId, int expectedCount, String branch) {
        List<PassiveSpellHandler.AbilitiesResync> resyncs = probe.resyncsFor(playerId);
        helper.m_246336_(resyncs.size() == expectedCount,
                "The " + branch + " branch must resend abilities under force; expected " + expectedCount
                        + " sends, got " + resyncs.size());
        PassiveSpellHandler.AbilitiesResync last = resyncs.get(expectedCount - 1);
        helper.m_246336_(last.forced() && !last.dirtyBeforeSend(),
                "The " + branch + " resend must be a forced, undirty replay of the server values");
    }

    /**
     * Prepares a clean flight fixture and then enables Qi Flight with 50 Qi and both flags false.
     * It does not reconcile, so the caller decides when the lease first acts.
     */
    private static CultivationData enablePassiveFlight(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = prepareFlightData(helper, player);
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        data.setCurrentQi(50L);

        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        return data;
    }

    /**
     * Resets a player to a known flight state: no projection, void escape, sword flight or lease,
     * Survival mode, realm NASCENT_SOUL, and the flight spells and BIGU disabled.
     */
    private static CultivationData prepareFlightData(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation capability");
        if (data == null) {
            throw new IllegalStateException("Fake player missing cultivation capability");
        }

        // Each active owner is stopped through its own handler before the capability fields are
        // cleared, so it can release the flags it held.
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        if (data.isVoidEscapeActive()) {
            VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.MANUAL);
        }
        SwordFlightHandler.stopIfActive(player, data, false);
        FlightAbilityLeaseHandler.clearForGameTest(player);
        player.m_143403_(GameType.SURVIVAL);
        data.setSoulState(false);
        data.setRealm(Realm.NASCENT_SOUL);
        data.clearVoidEscape();
        data.clearSwordFlight();
        data.clearTribulation();
        data.setSpellEnabled(Spell.QI_FLIGHT, false);
        data.setSpellEnabled(Spell.GHOST_FLIGHT, false);
        data.setSpellEnabled(Spell.BIGU, false);
        // Clears the flag AbilityState records as instabuild, so no fixture starts with it set.
        player.m_150110_().f_35937_ = false;
        return data;
    }

    /**
     * True as soon as any one of the five legacy keys is present. A partial snapshot still counts.
     */
    private static boolean hasLegacyVoidSnapshotForGameTest(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.m_128441_(LEGACY_VOID_PHASE_APPLIED)
                || persistent.m_128441_(LEGACY_VOID_PREV_MAYFLY)
                || persistent.m_128441_(LEGACY_VOID_PREV_FLYING)
                || persistent.m_128441_(LEGACY_VOID_PREV_NO_GRAVITY)
                || persistent.m_128441_(LEGACY_VOID_PREV_NO_PHYSICS);
    }

    private static void removeLegacyVoidSnapshotForGameTest(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128473_(LEGACY_VOID_PHASE_APPLIED);
        persistent.m_128473_(LEGACY_VOID_PREV_MAYFLY);
        persistent.m_128473_(LEGACY_VOID_PREV_FLYING);
        persistent.m_128473_(LEGACY_VOID_PREV_NO_GRAVITY);
        persistent.m_128473_(LEGACY_VOID_PREV_NO_PHYSICS);
    }

    /**
     * Tears down a flight test: it stops projection, void escape and sword flight through their
     * handlers, clears those states and the flight spells, drops the lease and returns to
     * Survival.
     */
    private static void resetPassiveFlightFixture(ServerPlayer player, AbilityState original) {
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        CultivationCapability.get(player).ifPresent(data -> {
            if (data.isVoidEscapeActive()) {
                VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.MANUAL);
            }
            SwordFlightHandler.stopIfActive(player, data, false);
            data.clearVoidEscape();
            data.clearSwordFlight();
            data.clearTribulation();
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            data.setSpellEnabled(Spell.GHOST_FLIGHT, false);
        });
        FlightAbilityLeaseHandler.clearForGameTest(player);
        player.m_143403_(GameType.SURVIVAL);
        // The captured abilities are written last, so they override anything the stopped handlers
        // wrote.
        original.restore(player);
    }

    /**
     * Compares both flags exactly and then the speed. The flag values reported in the message help
     * tell which part failed.
     */
    private static void assertFlightState(GameTestHelper helper, ServerPlayer player, boolean mayfly,
                                          boolean flying, float flyingSpeed, String message) {
        helper.m_246336_(player.m_150110_().f_35936_ == mayfly && player.m_150110_().f_35935_ == flying,
                message + "; got mayfly=" + player.m_150110_().f_35936_ + ", flying="
                        + player.m_150110_().f_35935_);
        assertFlyingSpeed(helper, player, flyingSpeed, message);
    }

    private static void assertFlyingSpeed(GameTestHelper helper, ServerPlayer player, float expected, String message) {
        float actual = player.m_150110_().m_35942_();
        // A 0.000001 tolerance separates the speeds used here, which differ by at least 0.001,
        // while allowing float rounding.
        helper.m_246336_(Math.abs(actual - expected) < 0.000001F,
                message + "; expected flyingSpeed=" + expected + ", got " + actual);
    }

    /**
     * Loads the class file from this class's loader and walks its bytecode. It records every
     * direct field write to an Abilities class outside the allowed method and every call named
     * setFlyingSpeed on one.
     */
    private static void inspectClientAbilityWrites(String classResource, String allowedFieldWriteMethod,
                                                   List<String> violations) {
        ClassLoader loader = PassiveSpellGameTests.class.getClassLoader();
        try (InputStream input = loader.getResourceAsStream(classResource)) {
            if (input == null) {
                // A class missing from the classpath is reported as a violation, so the test
                // cannot pass by inspecting nothing.
                violations.add(classResource + " missing from GameTest classpath");
                return;
            }
            ClassReader reader = new ClassReader(input);
            // The visitor keeps the name of each method it enters, so every field or call
            // instruction found inside it is reported under that method.
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String methodName, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitFieldInsn(int opcode, String owner, String fieldName, String fieldDescriptor) {
                            // Only PUTFIELD instructions are reported. Reads of Abilities fields
                            // are allowed everywhere.
                            if (opcode == Opcodes.PUTFIELD && isAbilitiesOwner(owner)
                                    && !methodName.equals(allowedFieldWriteMethod)) {
                                violations.add(classResource + "#" + methodName + " writes Abilities." + fieldName);
                            }
                        }

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String invokedName,
                                                    String invokedDescriptor, boolean isInterface) {
                            if (isAbilitiesOwner(owner) && "setFlyingSpeed".equals(invokedName)) {
                                violations.add(classResource + "#" + methodName + " calls Abilities#setFlyingSpeed");
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException exception) {
            violations.add(classResource + " could not be inspected: " + exception.getMessage());
        }
    }

    /**
     * Matches any class whose internal name ends in /Abilities in any package. That includes the
     * vanilla path checked first.
     */
    private static boolean isAbilitiesOwner(String internalName) {
        return "net/minecraft/world/entity/player/Abilities".equals(internalName)
                || internalName.endsWith("/Abilities");
    }

    /**
     * A FakePlayer subclass built through its own constructor, so the clone test gets two separate
     * bodies for one profile.
     */
    private static final class CloneTestPlayer extends FakePlayer {
        private CloneTestPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }
    }

    /**
     * Snapshot of the four ability values tests change: taken by capture before a fixture runs and
     * written back by restore afterwards.
     */
    private record AbilityState(boolean instabuild, boolean mayfly, boolean flying, float flyingSpeed) {
        private static AbilityState capture(ServerPlayer player) {
            return new AbilityState(player.m_150110_().f_35937_, player.m_150110_().f_35936_,
                    player.m_150110_().f_35935_, player.m_150110_().m_35942_());
        }

        private void restore(ServerPlayer player) {
            player.m_150110_().f_35937_ = instabuild;
            player.m_150110_().f_35936_ = mayfly;
            player.m_150110_().f_35935_ = flying;
            // Speed is written through the setter, as the tests themselves do.
            player.m_150110_().m_35943_(flyingSpeed);
        }
    }

    /**
     * Items pulled by Item Attraction or launched as seized loot may pass only their caster's own
     * personal shield, never another player's shield or a sect protection barrier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void attractedAndSeizedItemsPassOnlyTheirOwnPersonalShield(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Flat ground and two fake players two blocks apart along z, each with its own barrier
        // cell one block along +x.
        MirrorWaterCloneGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011462", "ShieldPullOwner", new BlockPos(4, 3, 4), 0.0F);
        ServerPlayer stranger = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011463", "ShieldPullStranger", new BlockPos(4, 3, 6), 0.0F);
        // Only the owner has Item Attraction. The stranger gets 100 Qi but no spell, so any mark
        // on the item can only belong to the owner.
        CultivationData ownerData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, owner, 100L, Spell.ITEM_ATTRACTION);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, stranger, 100L);
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos ownerBarrier = helper.m_177449_(new BlockPos(5, 3, 4));
        BlockPos strangerBarrier = helper.m_177449_(new BlockPos(5, 3, 6));
        // The dome's core and flag sit well away from the players, so its sect barriers do not
        // overlap their shield cells.
        BlockPos corePos = helper.m_177449_(new BlockPos(16, 3, 10));
        BlockPos flagPos = helper.m_177449_(new BlockPos(18, 3, 10));
        List<ItemEntity> spawned = new ArrayList<>();
        FormationCorePlateBlockEntity dome = null;
        try {
            level.m_7731_(ownerBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
                    .m_49966_(), 2);
            level.m_7731_(strangerBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
                    .m_49966_(), 2);
            // Each barrier cell is claimed for its player, the claim entityMayPassPersonalShield
            // consults.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, ownerBarrier);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(stranger, strangerBarrier);

            dome = MirrorWaterCloneGameTestFixtures.prepareProtectionDome(helper, level, corePos, flagPos, 4);
            // Two owned sect barrier positions are needed: one to test as it is and one to overlay
            // with a stale personal claim.
            List<BlockPos> domeBarriers = ownedDomeBarriers(level, dome, 2);
            helper.m_246336_(domeBarriers.size() == 2, "The fixture needs two real dome-owned sect barriers, got "
                    + domeBarriers.size());
            BlockPos sectBarrier = domeBarriers.get(0);
            BlockPos staleClaimSectBarrier = domeBarriers.get(1);
            // Without a registered owning dome, the sect-barrier assertions below would hold vacuously.
            helper.m_246336_(SectProtectionDomeHandler.domeOwningBarrier(level, sectBarrier) != null,
                    "The sect barrier case must really be owned by a registered dome, otherwise the token/projectile authorization branches are never evaluated");
            // The item sits six blocks along +x from the owner and is tracked in spawned so the
            // finally block discards it.
            ItemEntity pulled = new ItemEntity(level, base.m_123341_() + 6.5D, base.m_123342_() + 1.0D,
                    base.m_123343_() + 0.5D, new ItemStack(Items.f_42415_));
            pulled.m_32061_();
            helper.m_246336_(level.m_7967_(pulled), "The pulled item must enter the level");
            spawned.add(pulled);

            // An item nobody is pulling must stay blocked.
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, ownerBarrier, pulled),
                    "An item nobody is pulling must still be stopped by the shield shell");
            // One attraction pass must give the item an x velocity below -0.3, that is toward the
            // owner along -x.
            owner.f_19797_ = 2;
            PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
            helper.m_246336_(pulled.m_20184_().f_82479_ < -0.3D,
                    "Item Attraction must pull the item toward the caster (-x here), got dx="
                            + pulled.m_20184_().f_82479_);

            // Only the caster's own shield opens; foreign shields and sect barriers stay solid.
            helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, ownerBarrier, pulled),
                    "An item under the caster's own Item Attraction must pass the caster's own shell");
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, strangerBarrier, pulled),
                    "A pulled item must never pass another player's personal spirit shield");
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, sectBarrier, pulled),
                    "A sect protection barrier must never be opened by a personal-shield mark");
            // The sect barrier's collision shape for the item's context must stay solid, not just
            // the passthrough decision.
            helper.m_246336_(!level.m_8055_(sectBarrier).m_60742_(
                            level, sectBarrier, CollisionContext.m_82750_(pulled)).m_83281_(),
                    "Sect protection barriers must keep their solid collision against pulled items");
            // A personal barrier is placed and claimed for the owner, then replaced by a sect
            // barrier block. The claim outlives the block type, and the check below requires that
            // the stale claim opens nothing.
            level.m_7731_(staleClaimSectBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
                    .m_49966_(), 2);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, staleClaimSectBarrier);
            level.m_7731_(staleClaimSectBarrier, ModBlocks.SECT_PROTECTION_BARRIER.get()
                    .m_49966_(), 2);
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, staleClaimSectBarrier, pulled),
                    "A stale personal claim must not open a sect protection barrier");
            helper.m_246336_(!level.m_8055_(staleClaimSectBarrier).m_60742_(
                            level, staleClaimSectBarrier, CollisionContext.m_82750_(pulled)).m_83281_(),
                    "A sect barrier under a stale personal claim must stay solid for marked items");

            // The mark must authorize the owner now, never the stranger, and no longer authorize
            // the owner 41 ticks later.
            long now = level.m_46467_();
            helper.m_246336_(PassiveSpellHandler.shieldPassthroughAllows(pulled, owner.m_20148_(), now),
                    "The passthrough mark must authorize the pulling player");
            helper.m_246336_(!PassiveSpellHandler.shieldPassthroughAllows(pulled, stranger.m_20148_(), now),
                    "The passthrough mark must never authorize a player who is not pulling");
            helper.m_246336_(!PassiveSpellHandler.shieldPassthroughAllows(pulled, owner.m_20148_(),
                            now + 41L),
                    "The passthrough mark must expire instead of granting permanent shield immunity");

            // Seized loot is marked for the player who seized it.
            ItemEntity seized = PassiveSpellHandler.launchSeizedLootForTest(owner,
                    new Vec3(base.m_123341_() + 6.5D, base.m_123342_() + 1.0D, base.m_123343_() + 2.5D),
                    new ItemStack(Items.f_42417_));
            spawned.add(seized);
            helper.m_246336_(PassiveSpellHandler.shieldPassthroughAllows(seized, owner.m_20148_(), now),
                    "Seized loot must be marked for the caster that seized it");
            helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                                    level, ownerBarrier, seized)
                            && !PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                                    level, strangerBarrier, seized),
                    "Seized loot must reach its own caster through their shell and no one else's");
            helper.m_177412_();
        } finally {
            // Items, shields, the dome and its registry, and both barrier blocks are removed, then
            // the fake players are quarantined. This runs whether the test passed or failed.
            for (ItemEntity item : spawned) {
                item.m_146870_();
            }
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            PersonalSpiritShieldHandler.clearShieldForTest(stranger);
            if (dome != null) {
                dome.deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            level.m_7731_(ownerBarrier, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(strangerBarrier, Blocks.f_50016_.m_49966_(), 2);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, stranger);
        }
    }

    /**
     * Collects up to wanted positions that the dome owns and that currently hold a sect protection
     * barrier block. Each sphere's bounding cube is scanned with a margin of two: radius 4 gives
     * range 6 and at most 13 × 13 × 13 = 2197 positions.
     */
    private static List<BlockPos> ownedDomeBarriers(ServerLevel level, FormationCorePlateBlockEntity dome,
                                                    int wanted) {
        List<BlockPos> found = new ArrayList<>();
        for (FormationCorePlateBlockEntity.FormationSphere sphere : dome.getSectProtectionSpheres()) {
            BlockPos center = sphere.center();
            int range = sphere.radius() + 2;
            // Each loop condition checks found.size(), so the scan stops as soon as enough
            // positions are found and does not visit the rest of the cube.
            for (int dx = -range; dx <= range && found.size() < wanted; dx++) {
                for (int dy = -range; dy <= range && found.size() < wanted; dy++) {
                    for (int dz = -range; dz <= range && found.size() < wanted; dz++) {
                        BlockPos pos = center.m_7918_(dx, dy, dz).m_7949_();
                        if (dome.isOwnedBarrier(pos.m_121878_())
                                && level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            found.add(pos);
                        }
                    }
                }
            }
            // No further spheres are scanned once the list is full. Fewer than wanted positions
            // may come back if the dome does not have enough.
            if (found.size() >= wanted) {
                break;
            }
        }
        return found;
    }

    /**
     * Nearby ordinary cultivators may overlap the same shell. One shared cell must therefore remain
     * solid for every entity instead of immediately disappearing for the player who protects it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void coClaimedShieldCellsStaySolidForEveryone(GameTestHelper helper) {
        // The owner and the neighbour stand two blocks apart along z, so a cell at x + 1, z + 1
        // from the owner can be claimed by both shields.
        ServerLevel level = helper.m_177100_();
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011465", "CoClaimOwner", new BlockPos(4, 3, 4), 0.0F);
        ServerPlayer neighbour = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011466", "CoClaimNeighbour", new BlockPos(4, 3, 6), 0.0F);
        CultivationData ownerData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, owner, 100L, Spell.ITEM_ATTRACTION);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, neighbour, 100L);
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos soleBarrier = helper.m_177449_(new BlockPos(5, 3, 4));
        BlockPos sharedBarrier = helper.m_177449_(new BlockPos(5, 3, 5));
        List<ItemEntity> spawned = new ArrayList<>();
        try {
            level.m_7731_(soleBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
                    .m_49966_(), 2);
            level.m_7731_(sharedBarrier, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()
                    .m_49966_(), 2);
            // The owner alone claims the sole cell; both players claim the shared cell.
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, soleBarrier);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, sharedBarrier);
            PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(neighbour, sharedBarrier);

            ItemEntity pulled = new ItemEntity(level, base.m_123341_() + 6.5D, base.m_123342_() + 1.0D,
                    base.m_123343_() + 0.5D, new ItemStack(Items.f_42415_));
            pulled.m_32061_();
            helper.m_246336_(level.m_7967_(pulled), "The pulled item must enter the level");
            spawned.add(pulled);
            // One attraction pass marks the item for the owner. The check that follows confirms
            // the mark exists.
            owner.f_19797_ = 2;
            PassiveSpellHandler.tickItemAttractionForTest(owner, ownerData);
            // Proving the mark exists keeps the negative assertions below from vacuously holding.
            helper.m_246336_(PassiveSpellHandler.shieldPassthroughAllows(pulled, owner.m_20148_(),
                            level.m_46467_()),
                    "The fixture must really have marked the item for the pulling player");

            helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, soleBarrier, pulled),
                    "A cell claimed only by the pulling player's own shield must still open");
            // The pulling player's mark opens only cells no other player has claimed, so the
            // shared cell stays closed.
            helper.m_246336_(!PersonalSpiritShieldHandler.entityMayPassPersonalShield(
                            level, sharedBarrier, pulled),
                    "A cell co-claimed by another player's shield must stay solid for everyone");
            helper.m_246336_(!level.m_8055_(sharedBarrier).m_60742_(
                            level, sharedBarrier, CollisionContext.m_82750_(pulled)).m_83281_(),
                    "The co-claimed cell must also report a solid collision shape");
            helper.m_177412_();
        } finally {
            for (ItemEntity item : spawned) {
                item.m_146870_();
            }
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            PersonalSpiritShieldHandler.clearShieldForTest(neighbour);
            level.m_7731_(soleBarrier, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(sharedBarrier, Blocks.f_50016_.m_49966_(), 2);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, neighbour);
        }
    }

    /**
     * Pins the client passthrough table: a mark must cover its whole window, including the final
     * tick, and stop on the tick after, the same contract as
     * {@link PassiveSpellHandler#shieldPassthroughAllows}.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "passiveSpellBatch", m_177042_ = 40)
    public static void clientItemShieldPassthroughTableExpiresExactlyLikeTheServerMark(GameTestHelper helper) {
        // 7 is an arbitrary entity id, and 7 + 1 serves as an id that was never marked.
        int entityId = 7;
        try {
            // Clearing first stops entries from other tests from skewing the count checks.
            ItemShieldPassthroughClientState.clear();
            helper.m_246336_(ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "The client passthrough table must start empty");

            // Inclusive expiry: the last covered tick is still valid, the next one is not.
            helper.m_246336_(ItemShieldPassthroughClientState.isUnexpired(100L, 100L),
                    "The expiry tick itself must still count as valid, exactly like the server mark");
            helper.m_246336_(!ItemShieldPassthroughClientState.isUnexpired(100L, 101L),
                    "One tick past the expiry must stop authorizing");

            ItemShieldPassthroughClientState.accept(entityId, 100L);
            helper.m_246336_(ItemShieldPassthroughClientState.mayPass(entityId, 100L),
                    "A freshly accepted mark must authorize up to and including its expiry tick");
            helper.m_246336_(!ItemShieldPassthroughClientState.mayPass(entityId + 1, 100L),
                    "An unmarked entity id must never be authorized");

            // A refresh may only ever lengthen a live mark.
            ItemShieldPassthroughClientState.accept(entityId, 140L);
            ItemShieldPassthroughClientState.accept(entityId, 120L);
            helper.m_246336_(ItemShieldPassthroughClientState.mayPass(entityId, 140L),
                    "A refreshed mark must keep the latest expiry, not the last packet's");
            // Querying tick 141 both denies the mark and removes its row, which the count check
            // below relies on.
            helper.m_246336_(!ItemShieldPassthroughClientState.mayPass(entityId, 141L),
                    "An expired mark must stop authorizing");
            // The expired query above must also have removed the entry.
            helper.m_246336_(ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "Querying an expired mark must drop it instead of leaking the entry");

            // The sweep must prune only what has actually expired.
            ItemShieldPassthroughClientState.accept(11, 200L);
            ItemShieldPassthroughClientState.accept(12, 300L);
            helper.m_246336_(ItemShieldPassthroughClientState.pruneExpired(250L) == 1
                            && ItemShieldPassthroughClientState.trackedCountForTest() == 1,
                    "The sweep must drop only expired rows");

            // Entity removal must drop the row without waiting for the next sweep.
            ItemShieldPassthroughClientState.forget(12);
            helper.m_246336_(ItemShieldPassthroughClientState.trackedCountForTest() == 0,
                    "Entity removal must forget the row immediately");
        } finally {
            // The table is cleared even when a check fails, so no rows remain for other tests.
            ItemShieldPassthroughClientState.clear();
        }
        helper.m_177412_();
    }

    /**
     * Gives the player a learned and enabled Item Attraction with exactly 100 Qi. A missing
     * capability fails the requirement and then throws so the test stops.
     */
    private static CultivationData enableItemAttraction(GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player should have cultivation capability");
        if (data == null) {
            throw new IllegalStateException("Fake player missing cultivation capability");
        }
        data.learnSpell(Spell.ITEM_ATTRACTION);
        data.setSpellEnabled(Spell.ITEM_ATTRACTION, true);
        data.setCurrentQi(100L);
        return data;
    }

    private static WanderingCultivatorEntity shieldNpc(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label,
            long currentQi,
            long maxQi
    ) {
        // Spawns a Wandering Cultivator as a shield fixture: placed at the centre of the given
        // local block and made ephemeral. It force-learns the Personal Spirit Shield with the
        // given current and maximum combat Qi.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected " + label + " to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // m_21557_(true) is applied to both the NPC and the zombie attacker before they enter the
        // level.
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(currentQi, maxQi);
        // The fixture tag is applied before the NPC is added to the level.
        GameTestEntityIsolationHooks.markFixture(helper, npc, "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npc), label + " must enter the level");
        return npc;
    }

    private static ServerPlayer shieldPlayer(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos localPos,
            String label,
            String uuid,
            Realm realm,
            long currentQi
    ) {
        // Builds a fake player with the Personal Spirit Shield learned and Qi at zero, then sets
        // the realm and finally the requested Qi.
        ServerPlayer player =
                MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level, uuid, label, localPos, 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, player, 0L, Spell.PERSONAL_SPIRIT_SHIELD);
        // The realm is set before the Qi amount. The lethal-save test then expects 5000 current Qi
        // at SOUL_FORMATION with a maximum of 5400.
        data.setRealm(realm);
        // Disable Qi Shield so only the Personal Spirit Shield handles the hits.
        data.setSpellEnabled(Spell.QI_SHIELD, false);
        data.setCurrentQi(currentQi);
        return player;
    }

    private static Zombie shieldAttacker(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        // A zombie placed at the centre of its block with yaw 180 and tagged as a shield fixture.
        // The partial-hit test uses it as the mob behind the damage source.
        Zombie attacker = EntityType.f_20458_.m_20615_(level);
        helper.m_246336_(attacker != null, "Expected " + label + " to be creatable");
        if (attacker == null) {
            throw new IllegalStateException("Could not create " + label);
        }
        BlockPos pos = helper.m_177449_(localPos);
        attacker.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 180.0F, 0.0F);
        attacker.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, attacker, "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(attacker), label + " must enter the level");
        return attacker;
    }

    /**
     * Sets maximum health, zeroes armor and toughness, fills health to the new maximum and zeroes
     * f_19802_. With a missing attribute the requirement fails and nothing is changed.
     */
    private static void setUnarmoredHealth(GameTestHelper helper, LivingEntity target, double maximumHealth) {
        AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = target.m_21051_(Attributes.f_22285_);
        helper.m_246336_(maxHealth != null && armor != null && toughness != null,
                "Shield damage fixture requires health and armor attributes");
        if (maxHealth == null || armor == null || toughness == null) {
            return;
        }
        maxHealth.m_22100_(maximumHealth);
        armor.m_22100_(0.0D);
        toughness.m_22100_(0.0D);
        target.m_21153_((float) maximumHealth);
        // f_19802_ is zeroed after health is set.
        target.f_19802_ = 0;
    }

    /**
     * NPC variant: clears the shield and lethal-save cooldown, then discards both entities.
     */
    private static void cleanupShieldFixture(WanderingCultivatorEntity npc, Zombie attacker) {
        PersonalSpiritShieldHandler.clearShieldForTest(npc);
        PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(npc);
        npc.m_146870_();
        attacker.m_146870_();
    }

    /**
     * Player variant: clears the same shield state, but quarantines the fake players through the
     * isolation hooks instead of discarding them.
     */
    private static void cleanupShieldFixture(ServerLevel level, ServerPlayer player, ServerPlayer attacker) {
        PersonalSpiritShieldHandler.clearShieldForTest(player);
        PersonalSpiritShieldHandler.clearLethalSaveCooldownForTest(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, attacker);
    }

    /**
     * Discards every item entity inside the block's box grown by 24 in each direction, so
     * leftovers from earlier tests cannot interfere with the attraction passes.
     */
    private static void clearNearbyItems(ServerLevel level, BlockPos base) {
        for (ItemEntity item : level.m_45976_(
                ItemEntity.class,
                new AABB(base).m_82400_(ITEM_ATTRACTION_TEST_CLEANUP_RADIUS))) {
            item.m_146870_();
        }
    }
}
