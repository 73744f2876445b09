/*
 * GameTests that check the dual-input treasures on a live server level. They cover which ability
 * each input maps to, the fixed Qi cost and cooldown values, and how cooldown NBT is stored. They
 * also cover the left-click packet round trip, deferred melee resolution, visual packet emission,
 * and how damage meets a personal shield or a sect dome. The remaining tests cover NPC treasure
 * choice, storm-imbue stamps and the exorcism bonus. Each test builds entities through the shared
 * static helpers near the end (player, npc, zombie, face, marked, and the seed/has cooldown pair),
 * then checks the result with the helper. Multi-tick tests pass their later checks to m_177306_.
 * Every test removes its entities in finally blocks, or in catch-and-rethrow blocks when cleanup
 * is deferred.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityInput;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.equipment.TreasureDamageSourceHelper;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickContext;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickService;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.AttackBonusHandler;
import com.teldavo.cultivation.event.DeferredServerTickQueue;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SwordAuraTriggerRules;
import com.teldavo.cultivation.event.TechniqueEffectHandler;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.weapon.BladeProfile;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.PeachSwordItem;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.network.ActivateTreasureLeftClickPacket;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <p>The identity, NBT, wire, scheduler and NPC-decision tests for the
 * dual-ability treasures.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureDualAbilityGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch name shared by every test here, so they are grouped into one batch with the same
     * template.
     */
    private static final String BATCH = "treasureDualAbilityBatch";

    /**
     * Only static tests and helpers live here, so the class is never instantiated.
     */
    private TreasureDualAbilityGameTests() {
    }

    /**
     * Checks several things without spawning anything: the input-to-ability mapping of three
     * treasures and their fixed Qi and cooldown figures. It also checks that cooldown-free
     * abilities ignore, and never rewrite, cooldown NBT seeded at Long.MAX_VALUE. Then it checks
     * that a committed cooldown is keyed by both ability and item, that only the START block
     * action counts as a fresh left-click, and that the left-click packet survives an
     * encode/decode round trip.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void dualInputIdentityPacketAndCooldownGroupsStayIndependent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The zombie is constructed but never added to the level. It only serves as the owner
        // whose persistent NBT holds cooldown entries, and the outer finally discards it.
        Zombie owner = EntityType.f_20501_.m_20615_(level);
        // Construction can yield null. The check reports that as a fixture failure before any
        // method dereferences the owner.
        helper.m_246336_(owner != null, "The cooldown owner fixture must be constructible");
        // The marker tag makes this sword differ in NBT from a plain stack of the same item. After
        // the wire round trip, sameStack can then tell whether the tag survived rather than just
        // the item type.
        ItemStack sword = marked(
                new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()), "dual-input-wire");
        // The rope is marked and the orb is not, so the two stacks differ by item and by tag when
        // cooldown identity is checked below.
        ItemStack rope = marked(new ItemStack(ModItems.BINDING_DEMON_ROPE.get()), "cooldown-rope");
        ItemStack orb = new ItemStack(ModItems.LI_FIRE_ORB.get());

        try {
            // The peach sword must map right-click to STORM_IMBUE and left-click to STORM_RIFT,
            // and must own both abilities.
            assertInputs(helper, sword,
                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE,
                    TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT);
            // The Azure Dragon blade pairs GALE_DASH on right-click with REND on left-click.
            assertInputs(helper, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()),
                    TreasureAbility.AZURE_DRAGON_GALE_DASH, TreasureAbility.AZURE_DRAGON_REND);
            // The shield is a one-button treasure. BASH is passed as the retired constant, so the
            // shield must not own it and its left-click slot must be null.
            assertSingleInput(helper, new ItemStack(ModItems.UNBREAKABLE_SHIELD.get()),
                    TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
                    TreasureAbility.UNBREAKABLE_SHIELD_BASH);
            // The Qi costs are pinned: 90 for GALE_DASH, 45 for REND, 100 for BASTION and 40 for
            // BASH, each with zero cooldown ticks. The loop below relies on cooldownTicks() being
            // 0 for all six cases.
            helper.m_246336_(TreasureAbility.AZURE_DRAGON_GALE_DASH.qiCost() == 90L
                            && TreasureAbility.AZURE_DRAGON_GALE_DASH.cooldownTicks() == 0
                            && TreasureAbility.AZURE_DRAGON_REND.qiCost() == 45L
                            && TreasureAbility.AZURE_DRAGON_REND.cooldownTicks() == 0
                            && TreasureAbility.UNBREAKABLE_SHIELD_BASTION.qiCost() == 100L
                            && TreasureAbility.UNBREAKABLE_SHIELD_BASTION.cooldownTicks() == 0
                            && TreasureAbility.UNBREAKABLE_SHIELD_BASH.qiCost() == 40L
                            && TreasureAbility.UNBREAKABLE_SHIELD_BASH.cooldownTicks() == 0,
                    "Fifth-batch right/left Qi costs must stay frozen while all four abilities remain cooldown-free");
            // The peach sword pair is pinned at 20 Qi for the imbue and 10 Qi for the rift, both
            // cooldown-free.
            helper.m_246336_(TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.qiCost() == 20L
                            && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.cooldownTicks() == 0
                            && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost() == 10L
                            && TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.cooldownTicks() == 0,
                    "雷擊桃木劍's v0.1.1427 pair must stay 20/10 Qi and cooldown-free");
            // There is one case per ability of the three dual or single treasures, so every
            // ability listed above goes through the seed, check, commit and recheck cycle.
            FifthCooldownCase[] noCooldownCases = {
                    new FifthCooldownCase(ModItems.THUNDERSTRUCK_PEACH_SWORD.get(),
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE),
                    new FifthCooldownCase(ModItems.THUNDERSTRUCK_PEACH_SWORD.get(),
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT),
                    new FifthCooldownCase(ModItems.AZURE_DRAGON_BLADE.get(),
                            TreasureAbility.AZURE_DRAGON_GALE_DASH),
                    new FifthCooldownCase(ModItems.AZURE_DRAGON_BLADE.get(),
                            TreasureAbility.AZURE_DRAGON_REND),
                    new FifthCooldownCase(ModItems.UNBREAKABLE_SHIELD.get(),
                            TreasureAbility.UNBREAKABLE_SHIELD_BASTION),
                    new FifthCooldownCase(ModItems.UNBREAKABLE_SHIELD.get(),
                            TreasureAbility.UNBREAKABLE_SHIELD_BASH)};
            // Each case seeds a Long.MAX_VALUE cooldown on both the owner and the item, which
            // would block forever if honoured. It then snapshots the tags and checks readiness,
            // commits at the same time value and checks readiness again. Both tags must still
            // equal their snapshots.
            for (FifthCooldownCase testCase : noCooldownCases) {
                // A fresh stack per case keeps one case's item tag from leaking into the next. The
                // owner is shared, so its NBT accumulates one entry per case, and the snapshot is
                // taken after each seeding.
                ItemStack legacySource = new ItemStack(testCase.item());
                seedLegacyTreasureCooldown(owner, legacySource, testCase.ability());
                // The snapshot is taken before the commit. The equality checks after the commit
                // can therefore catch any write the commit makes to the owner's persistent data.
                CompoundTag ownerBeforeCommit = owner.getPersistentData().m_6426_();
                // A stack with no tag falls back to an empty compound so the later equality check
                // has something to compare against.
                CompoundTag itemBeforeCommit = legacySource.m_41783_() == null
                        ? new CompoundTag()
                        : legacySource.m_41783_().m_6426_();
                // One time value read from the level feeds both readiness checks and the commit,
                // so no tick passes between them that could ready a lock by itself.
                long legacyNow = level.m_46467_();
                helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(owner, legacySource,
                                testCase.ability(), legacyNow),
                        "Legacy owner/item cooldown NBT must not lock "
                                + testCase.ability().id());
                // For these abilities a commit must be a no-op. The following check requires
                // readiness and both NBT snapshots to be unchanged.
                EquipmentProcCooldowns.commitAtForGameTest(owner, legacySource, testCase.ability(),
                        legacyNow);
                helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(owner, legacySource,
                                        testCase.ability(), legacyNow)
                                && ownerBeforeCommit.equals(owner.getPersistentData())
                                && itemBeforeCommit.equals(legacySource.m_41783_()),
                        "A cooldown-free ability must stay ready without rewriting legacy NBT: "
                                + testCase.ability().id());
            }

            // The rope commit is the contrast case. The rope ability must become unready at the
            // same time value, while LI_FIRE_ORB stays ready on both the rope stack and the orb
            // stack. A cooldown keyed only by item, or only by ability, would fail one of those
            // checks.
            long now = level.m_46467_();
            EquipmentProcCooldowns.commitAtForGameTest(owner, rope,
                    TreasureAbility.BINDING_DEMON_ROPE, now);
            helper.m_246336_(!EquipmentProcCooldowns.isReadyAtForGameTest(owner, rope,
                                    TreasureAbility.BINDING_DEMON_ROPE, now)
                            && EquipmentProcCooldowns.isReadyAtForGameTest(owner, rope,
                                    TreasureAbility.LI_FIRE_ORB, now)
                            && EquipmentProcCooldowns.isReadyAtForGameTest(owner, orb,
                                    TreasureAbility.LI_FIRE_ORB, now),
                    "Per-ability and per-item cooldown identities must remain independent");

            // The loop covers every LeftClickBlock action value, not just the ones expected to
            // fire. A new action added to the enum is checked automatically and must return false.
            for (PlayerInteractEvent.LeftClickBlock.Action action
                    : PlayerInteractEvent.LeftClickBlock.Action.values()) {
                helper.m_246336_(SwordAuraTriggerRules.firesSwordAura(action)
                                == (action == PlayerInteractEvent.LeftClickBlock.Action.START),
                        "Only block START may represent a new treasure left-click press");
            }

            // The unpooled buffer is released in the inner finally, whether or not decode or the
            // checks throw.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                // The values are arbitrary but distinct: slot 2, the marked sword, STORM_RIFT, the
                // ENTITY context and target id 71. The id is never resolved to an entity here and
                // is only compared after decode.
                ActivateTreasureLeftClickPacket original =
                        new ActivateTreasureLeftClickPacket(
                                2, sword, TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT,
                                TreasureLeftClickContext.ENTITY, 71);
                ActivateTreasureLeftClickPacket.encode(original, buffer);
                ActivateTreasureLeftClickPacket decoded =
                        ActivateTreasureLeftClickPacket.decode(buffer);
                // Every field must come back unchanged. The main-hand stack is compared with
                // sameStack, so a lost count or marker tag fails the round trip.
                helper.m_246336_(decoded.selectedHotbarSlot() == 2
                                && decoded.expectedTargetEntityId() == 71
                                && decoded.expectedAbility()
                                    == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT
                                && decoded.clickContext() == TreasureLeftClickContext.ENTITY
                                && sameStack(decoded.expectedMainHand(), sword),
                        "The wire round-trip must retain slot, exact stack, ability and context");
            } finally {
                buffer.release();
            }
            // This closing helper call is reached only after every check above has run.
            helper.m_177412_();
        } finally {
            // The owner was never added to the level, but it is still discarded in finally,
            // matching the cleanup in the other tests.
            owner.m_146870_();
        }
    }

    /**
     * Runs a player's real vanilla attacks against a zombie after arming a cooldown-free
     * left-click treasure, then checks the deferred outcome one tick later. The second vanilla
     * attack must deal nothing because of the target's hurt frames. Each armed click must still
     * produce one detached ability hit and one Qi payment. A mismatched stack and ability must be
     * rejected.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 120)
    public static void fifthBatchEntityLeftClicksUseAdmittedPlayerMeleeAuthority(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Only REND is listed, with 7 damage per detached hit. The arrays and the 5-block z offset
        // per index let more cases run side by side without their fixtures overlapping.
        FifthLeftCase[] cases = {
                new FifthLeftCase(ModItems.AZURE_DRAGON_BLADE.get(),
                        TreasureAbility.AZURE_DRAGON_REND, 7.0F)
        };
        // These arrays carry per-case state from the setup loop into the delayed block, because
        // the lambdas only capture effectively final references.
        ServerPlayer[] players = new ServerPlayer[cases.length];
        Zombie[] targets = new Zombie[cases.length];
        ItemStack[] sources = new ItemStack[cases.length];
        long[] effectiveCosts = new long[cases.length];
        float[] healthAfterVanillaAttempts = new float[cases.length];
        float[] healthAfterDetachedAbilities = new float[cases.length];
        try {
            for (int index = 0; index < cases.length; index++) {
                FifthLeftCase testCase = cases[index];
                ServerPlayer player = player(helper, level, "fifth-left-melee-" + index);
                // The player stands at relative (4,3,4+5i) and the target at (7,3,4+5i). For index
                // 0 that puts them 3 blocks apart along x, with yaw -90 facing +x.
                BlockPos playerPos = helper.m_177449_(new BlockPos(4, 3, 4 + index * 5));
                player.m_7678_(playerPos.m_123341_() + 0.5, playerPos.m_123342_(),
                        playerPos.m_123343_() + 0.5, -90.0F, 0.0F);
                Zombie target = zombie(helper, level, new BlockPos(7, 3, 4 + index * 5));
                players[index] = player;
                targets[index] = target;
                // Raising max health to 200 and zeroing armour means each 7-point hit lowers
                // health by exactly 7 with no risk of killing the target. Two detached hits take
                // it from 200 to 186 on top of the vanilla damage.
                AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
                AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
                if (maxHealth != null) {
                    maxHealth.m_22100_(200.0D);
                }
                if (armor != null) {
                    armor.m_22100_(0.0D);
                }
                // Health is refilled after the attribute change so the target starts at the new
                // maximum.
                target.m_21153_(target.m_21233_());

                // The capability must be present. orElseThrow turns a missing one into an
                // immediate failure instead of a null later on.
                CultivationData data = CultivationCapability.get(player).orElseThrow();
                // The Qi-sea attribute is raised to 1000 before current Qi is set to 1000 below,
                // and the checks later compare against exactly 1000.
                data.setAttrQiSea(1_000);
                // Clearing this player's cooldown state first means only the seeded Long.MAX_VALUE
                // entries are present during the test.
                EquipmentProcCooldowns.clearOwnerForGameTest(player);
                ItemStack source = marked(new ItemStack(testCase.item()),
                        "fifth-left-" + testCase.ability().id());
                sources[index] = source;
                // The seeding happens before the stack goes into the inventory, so the item tag
                // carrying the seeded key is the one placed in slot 0.
                seedLegacyTreasureCooldown(player, source, testCase.ability());
                // Slot 0 is used both for the index field and the stored slot, matching the slot
                // argument 0 passed to handleInput below.
                player.m_150109_().f_35977_ = 0;
                player.m_150109_().m_6836_(0, source);
                data.setCurrentQi(1_000L);
                // The Qi check uses the effective cost for this player rather than the raw 45 from
                // qiCost(), so any player-side cost modifier is already accounted for.
                long effectiveCost = TreasureAbilityService.effectiveQiCost(player,
                        testCase.ability());
                effectiveCosts[index] = effectiveCost;
                // The hurt-frame counter is zeroed so the first vanilla attack lands. It is
                // deliberately not zeroed between the two attacks, so the second one is absorbed.
                target.f_19802_ = 0;
                target.m_21219_();
                target.m_20256_(Vec3.f_82478_);
                face(player, target);

                float beforeVanilla = target.m_21223_();
                // Arming only records intent. Qi must still be 1000 after both arms, because
                // payment happens when the deferred activation resolves.
                TreasureLeftClickService.InputResult armed =
                        TreasureLeftClickService.handleInput(
                                player, 0, source.m_41777_(), testCase.ability(),
                                TreasureLeftClickContext.ENTITY, target.m_19879_());
                // The first vanilla attack must lower health. Its own damage is excluded from the
                // later detached-hit arithmetic because healthAfterVanillaAttempts is recorded
                // after both attacks.
                player.m_5706_(target);
                float afterFirstVanilla = target.m_21223_();
                // The second arm reads the main-hand stack back from the player after the first
                // attack. The expected stack therefore follows whatever the first attack left in
                // hand.
                TreasureLeftClickService.InputResult rearmed =
                        TreasureLeftClickService.handleInput(
                                player, 0, player.m_21205_().m_41777_(), testCase.ability(),
                                TreasureLeftClickContext.ENTITY, target.m_19879_());
                player.m_5706_(target);
                float afterSecondVanilla = target.m_21223_();
                // The health after both vanilla attempts becomes the baseline, so the later
                // difference measures only the detached hits.
                healthAfterVanillaAttempts[index] = afterSecondVanilla;
                // The health difference between the two vanilla attacks must be under 1.0e-4,
                // which proves the second attack was absorbed. Qi must still be untouched, which
                // shows both ability attempts are pending rather than resolved.
                helper.m_246336_(armed.status()
                                        == TreasureLeftClickService.Status.ARMED_MELEE
                                && rearmed.status()
                                        == TreasureLeftClickService.Status.ARMED_MELEE
                                && afterFirstVanilla < beforeVanilla
                                && Math.abs(afterSecondVanilla - afterFirstVanilla) < 1.0e-4F
                                && data.getCurrentQi() == 1_000L,
                        "The real second vanilla attack must be stopped by hurt frames "
                                + "while both cooldown-free treasure attempts remain queued: "
                                + testCase.ability().id());
            }

            // This snapshot is queued on the deferred server queue after both attacks have queued
            // their own work. It records each target's health once the detached hits have been
            // applied.
            DeferredServerTickQueue.schedule(() -> {
                for (int index = 0; index < targets.length; index++) {
                    healthAfterDetachedAbilities[index] = targets[index].m_21223_();
                }
            });
            // The block passed to m_177306_ with delay 1 holds the checks. It owns cleanup for the
            // success and failure paths that happen after this point.
            helper.m_177306_(1L, () -> {
                try {
                    for (int index = 0; index < cases.length; index++) {
                    FifthLeftCase testCase = cases[index];
                    ServerPlayer player = players[index];
                    Zombie target = targets[index];
                    ItemStack source = sources[index];
                    CultivationData data = CultivationCapability.get(player).orElseThrow();
                    // Worked example: 2 hits of 7 means health after the vanilla attempts minus
                    // health after the detached hits must be 14. Qi must be 1000 minus twice the
                    // effective cost. The ability must still be ready, because neither payment
                    // started a cooldown.
                    helper.m_246336_(Math.abs(healthAfterVanillaAttempts[index]
                                            - healthAfterDetachedAbilities[index]
                                            - testCase.damage() * 2.0F) < 1.0e-4F
                                    && data.getCurrentQi() == 1_000L - effectiveCosts[index] * 2L
                                    && EquipmentProcCooldowns.isReady(player, source,
                                            testCase.ability()),
                            "Each real entity left-click must bypass only the hidden "
                                    + "hurt-frame throttle, deal one detached hit and pay Qi: "
                                    + testCase.ability().id());
                    // The stack is rebuilt from its written tag. The seeded cooldown entries must
                    // then survive on a freshly read copy and still not lock the ability.
                    ItemStack restoredSource = ItemStack.m_41712_(
                            source.m_41739_(new CompoundTag()));
                    helper.m_246336_(EquipmentProcCooldowns.isReady(player, restoredSource,
                                            testCase.ability())
                                    && hasLegacyTreasureCooldown(player, restoredSource,
                                            testCase.ability()),
                            "Legacy player/item cooldown NBT must survive harmlessly "
                                    + "without locking " + testCase.ability().id());
                    }

                    // The mismatch check reuses the first player and target. It swaps an
                    // Unbreakable Shield into slot 0 but names the Azure Dragon REND ability,
                    // which that item does not own.
                    ServerPlayer mismatchPlayer = players[0];
                    Zombie mismatchTarget = targets[0];
                    CultivationData mismatchData = CultivationCapability.get(mismatchPlayer)
                            .orElseThrow();
                    // Qi is reset to 1000 so any spend by the rejected attempt would show.
                    mismatchData.setCurrentQi(1_000L);
                    ItemStack wrongSource = new ItemStack(ModItems.UNBREAKABLE_SHIELD.get());
                    mismatchPlayer.m_150109_().m_6836_(0, wrongSource);
                    TreasureLeftClickService.InputResult rejected =
                            TreasureLeftClickService.handleInput(
                                    mismatchPlayer, 0, wrongSource.m_41777_(),
                                    TreasureAbility.AZURE_DRAGON_REND,
                                    TreasureLeftClickContext.ENTITY,
                                    mismatchTarget.m_19879_());
                    helper.m_246336_(rejected.status()
                                            == TreasureLeftClickService.Status.REJECTED
                                    && mismatchData.getCurrentQi() == 1_000L,
                            "An ability whose source identity does not match must mutate nothing");
                    helper.m_177412_();
                } finally {
                    // Cleanup here covers both outcomes of the delayed checks. The outer catch
                    // only handles failures raised before m_177306_ scheduled this block.
                    cleanupFifthLeftFixtures(level, players, targets);
                }
            });
        } catch (RuntimeException | Error failure) {
            // This path runs when setup throws before the delayed block is scheduled. The cleanup
            // helper skips null slots left by a partly filled array.
            cleanupFifthLeftFixtures(level, players, targets);
            throw failure;
        }
    }

    /**
     * Fires REND directly, twice in a row, at an NPC protected by Personal Spirit Shield. Both
     * attempts must succeed and charge Qi while the shield absorbs them: the shield drops each
     * time, health is unchanged, no slowdown or bleeding effect is applied and no knockback
     * occurs. Each attempt must also emit one DEFLECTED visual packet aimed at the NPC.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void fifthBatchPaidShieldRejectedAttemptsRepeatWithoutControl(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "fifth-paid-blocked");
        // The NPC stands at relative (8,3,6) and the player fixture defaults to (5,3,6), so they
        // are 3 blocks apart on x.
        WanderingCultivatorEntity shielded = npc(helper, level, new BlockPos(8, 3, 6));
        try {
            // Forcing the spell on the NPC gives it the shield that absorbs the treasure attempts.
            shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setAttrQiSea(1_000);
            PaidBlockedCase[] directCases = {
                    new PaidBlockedCase(ModItems.AZURE_DRAGON_BLADE.get(),
                            TreasureAbility.AZURE_DRAGON_REND)
            };
            // The probe records visual packets addressed by this player. try-with-resources closes
            // it even if a check throws.
            try (TreasureAbilityVisualPacket.DeliveryProbe visuals =
                            TreasureAbilityVisualPacket.openDeliveryProbeForGameTest(player)) {
                for (PaidBlockedCase testCase : directCases) {
                    EquipmentProcCooldowns.clearOwnerForGameTest(player);
                    // The shield, combat Qi, health, effects and motion are reset per case so each
                    // case starts from a full, unshielded NPC at rest.
                    PersonalSpiritShieldHandler.clearShieldForTest(shielded);
                    // Combat Qi of 100/100 bounds the shield. The checks expect the first absorbed
                    // hit to leave a shield strictly between 0 and 100.
                    shielded.setCombatQiForGameTest(100L, 100L);
                    shielded.m_21153_(shielded.effectiveMaxHealth());
                    shielded.m_21219_();
                    shielded.m_20256_(Vec3.f_82478_);
                    ItemStack source = new ItemStack(testCase.item());
                    // The Long.MAX_VALUE cooldown entries are seeded so that the second attempt
                    // proves the seeded NBT does not block a retry.
                    seedLegacyTreasureCooldown(player, source, testCase.ability());
                    player.m_8061_(EquipmentSlot.MAINHAND, source);
                    data.setCurrentQi(1_000L);
                    long effectiveCost = TreasureAbilityService.effectiveQiCost(player,
                            testCase.ability());
                    face(player, shielded);
                    float beforeHealth = shielded.m_21223_();

                    // Calling activate directly bypasses the left-click service. That isolates the
                    // shield interaction from the deferred melee path tested above.
                    TreasureAbilityService.ActivationResult first =
                            TreasureAbilityService.activate(player, testCase.ability(), source,
                                    shielded);
                    long qiAfterFirst = data.getCurrentQi();
                    double shieldAfterFirst =
                            PersonalSpiritShieldHandler.shieldValueForTest(shielded);
                    TreasureAbilityService.ActivationResult retry =
                            TreasureAbilityService.activate(player, testCase.ability(), source,
                                    shielded);
                    double shieldAfterRetry =
                            PersonalSpiritShieldHandler.shieldValueForTest(shielded);

                    // Qi must fall by the effective cost on each attempt, for 2 payments in total.
                    // The shield value must fall after the first and fall again after the retry,
                    // while health stays exactly equal and squared motion stays below 1.0e-8.
                    helper.m_246336_(first.success()
                                    && retry.success()
                                    && qiAfterFirst == 1_000L - effectiveCost
                                    && data.getCurrentQi() == 1_000L - effectiveCost * 2L
                                    && EquipmentProcCooldowns.isReady(player, source,
                                            testCase.ability())
                                    && hasLegacyTreasureCooldown(player, source,
                                            testCase.ability())
                                    && shielded.m_21223_() == beforeHealth
                                    && shieldAfterFirst > 0.0D && shieldAfterFirst < 100.0D
                                    && shieldAfterRetry > 0.0D
                                    && shieldAfterRetry < shieldAfterFirst
                                    && !shielded.m_21023_(MobEffects.f_19597_)
                                    && !shielded.m_21023_(ModEffects.BLEEDING.get())
                                    && shielded.m_20184_().m_82556_() < 1.0e-8D,
                            "A paid fifth-batch direct attempt rejected by Personal Spirit "
                                    + "Shield must repeat immediately, repay Qi/shield and leak "
                                    + "no control: " + testCase.ability().id());
                }
                List<TreasureAbilityVisualPacket> packets = visuals.packets();
                // Worked count: one case times two attempts means exactly 2 packets. Each must be
                // DEFLECTED and carry the shielded NPC's UUID and entity id.
                helper.m_246336_(packets.size() == directCases.length * 2
                                && packets.stream().allMatch(
                                        packet -> packet.outcome()
                                                == TreasureAbilityVisualPacket.Outcome.DEFLECTED
                                                && shielded.m_20148_()
                                                        .equals(packet.targetUuid())
                                                && packet.targetEntityId()
                                                        == shielded.m_19879_()),
                        "Every paid shield rejection must emit one deflected ability animation "
                                + "without inventing an admitted impact");
            }
            helper.m_177412_();
        } finally {
            // Shield, set-effect and cooldown state keyed on the NPC is cleared before it is
            // discarded. The player fixture is cleaned up last.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            EquipmentSetEffectService.clearOwnerForGameTest(shielded);
            EquipmentProcCooldowns.clearOwnerForGameTest(shielded);
            shielded.m_146870_();
            cleanupPlayer(level, player);
        }
    }

    /**
     * Has an NPC activate three production abilities in turn: GALE_DASH, REND and BASTION. Each
     * success must emit exactly one visual packet with the right ability, outcome, owner,
     * dimension, feet anchors and target identity. A second probe, opened on the target, must
     * receive only a packet the target itself sends.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 140)
    public static void fifthBatchSuccessfulAbilitiesEmitFourDistinctAuthoritativeAnimations(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = npc(helper, level, new BlockPos(5, 3, 6));
        Zombie target = zombie(helper, level, new BlockPos(8, 3, 6));
        // The feet anchors come from the same relative block positions the entities are moved to
        // each case. Packet start and end points can then be compared against them with a 1.0e-8
        // tolerance.
        Vec3 ownerFeet = Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 3, 6)));
        Vec3 targetFeet = Vec3.m_82539_(helper.m_177449_(new BlockPos(8, 3, 6)));
        // For the corridor x 4..13 and z 5..7, which covers both entities' columns, the support
        // layer and the three layers above are rewritten before any ability runs.
        prepareSupportedAirCorridor(helper, level, 4, 13, 5, 7);
        FifthVisualCase[] cases = {
                new FifthVisualCase(ModItems.AZURE_DRAGON_BLADE.get(),
                        TreasureAbility.AZURE_DRAGON_GALE_DASH,
                        TreasureAbilityVisualPacket.Outcome.ACCEPTED),
                new FifthVisualCase(ModItems.AZURE_DRAGON_BLADE.get(),
                        TreasureAbility.AZURE_DRAGON_REND,
                        TreasureAbilityVisualPacket.Outcome.ACCEPTED),
                new FifthVisualCase(ModItems.UNBREAKABLE_SHIELD.get(),
                        TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
                        TreasureAbilityVisualPacket.Outcome.ACTIVATED)
        };
        // Both probes stay open for the whole test, which checks that two probes existing at once
        // still sort packets by owner.
        try (TreasureAbilityVisualPacket.DeliveryProbe visuals =
                        TreasureAbilityVisualPacket.openDeliveryProbeForGameTest(owner);
                TreasureAbilityVisualPacket.DeliveryProbe concurrentVisuals =
                        TreasureAbilityVisualPacket.openDeliveryProbeForGameTest(target)) {
            AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
            AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
            if (maxHealth != null) {
                // A 2,000 maximum with zero armour lets three ability hits land without killing
                // the target.
                maxHealth.m_22100_(2_000.0D);
            }
            if (armor != null) {
                armor.m_22100_(0.0D);
            }
            target.m_21153_(target.m_21233_());
            // Combat Qi of 5,000 covers the 90 + 45 + 100 base costs of the three abilities with a
            // wide margin.
            owner.setCombatQiForGameTest(5_000L, 5_000L);
            for (FifthVisualCase testCase : cases) {
                // Positions, motion and hurt frames are reset before every case. Each packet's
                // start can then be checked against the same feet anchor, whatever the previous
                // ability did to either entity.
                BlockPos ownerPos = helper.m_177449_(new BlockPos(5, 3, 6));
                BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 6));
                owner.m_7678_(ownerPos.m_123341_() + 0.5, ownerPos.m_123342_(),
                        ownerPos.m_123343_() + 0.5, -90.0F, 0.0F);
                owner.m_20256_(Vec3.f_82478_);
                target.m_7678_(targetPos.m_123341_() + 0.5, targetPos.m_123342_(),
                        targetPos.m_123343_() + 0.5, 0.0F, 0.0F);
                target.m_20256_(Vec3.f_82478_);
                target.f_19802_ = 0;
                face(owner, target);
                ItemStack source = new ItemStack(testCase.item());
                // BASTION is fired with a null target, which is why its packet is expected to
                // carry no target UUID and an entity id of -1.
                TreasureAbilityService.ActivationResult result =
                        TreasureAbilityService.activate(owner, testCase.ability(), source,
                                testCase.ability()
                                        == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
                                                ? null : target);
                // Each ability must be admitted before its packet is inspected. Otherwise a
                // missing packet would be blamed on the visual layer.
                helper.m_246336_(result.success(),
                        "The production ability must admit before visual verification: "
                                + testCase.ability().id());
            }
            // This packet is sent with the target as owner. The owner's probe must not see it,
            // since its count must equal the three cases, and the target's probe must see exactly
            // this one.
            TreasureAbilityVisualPacket.send(target, null,
                    TreasureAbility.UNBREAKABLE_SHIELD_BASTION,
                    TreasureAbilityVisualPacket.Outcome.ACTIVATED, target.m_20182_(),
                    target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D));
            List<TreasureAbilityVisualPacket> packets = visuals.packets();
            List<TreasureAbilityVisualPacket> concurrentPackets =
                    concurrentVisuals.packets();
            helper.m_246336_(packets.size() == cases.length,
                    "Each successful fifth-batch ability must emit exactly one logical animation");
            helper.m_246336_(concurrentPackets.size() == 1
                            && concurrentPackets.get(0).ownerUuid().equals(target.m_20148_()),
                    "Concurrent GameTest delivery probes must remain owner-scoped and isolated");
            for (int index = 0; index < cases.length; index++) {
                FifthVisualCase testCase = cases[index];
                TreasureAbilityVisualPacket packet = packets.get(index);
                // selfOnly marks BASTION. targetAnchored marks abilities whose end point must sit
                // at the target's feet, which here leaves only REND. GALE_DASH's end point is
                // checked only by the distance bound.
                boolean selfOnly =
                        testCase.ability() == TreasureAbility.UNBREAKABLE_SHIELD_BASTION;
                boolean targetAnchored = testCase.ability()
                        != TreasureAbility.AZURE_DRAGON_GALE_DASH && !selfOnly;
                // The start-to-end bound of 4,096 equals 64 squared, which caps the span every
                // packet's endpoints may cover.
                helper.m_246336_(packet.spec().ability() == testCase.ability()
                                && packet.outcome() == testCase.outcome()
                                && owner.m_20148_().equals(packet.ownerUuid())
                                && packet.ownerEntityId() == owner.m_19879_()
                                && packet.dimensionId().equals(level.m_46472_().m_135782_())
                                && packet.start().m_82557_(ownerFeet) < 1.0e-8D
                                && (!targetAnchored
                                        || packet.end().m_82557_(targetFeet) < 1.0e-8D)
                                && packet.start().m_82557_(packet.end()) <= 4_096.0D
                                && (selfOnly
                                        ? packet.targetUuid() == null
                                                && packet.targetEntityId() == -1
                                        : target.m_20148_().equals(packet.targetUuid())
                                                && packet.targetEntityId()
                                                        == target.m_19879_()),
                        "The production animation snapshot must preserve exact ability, "
                                + "outcome, feet anchors, dimension and entity identity: "
                                + testCase.ability().id());
            }
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Activates Bastion on an NPC and runs two hurt events from the same attacker through the
     * hurt-modifier hook within one tick. Both amounts must be halved, 10 to 5 and 8 to 4. Only
     * the first may produce a GUARD_HIT packet, because the second arrives inside the rate-limit
     * window.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void bastionRealReductionEmitsOneRateLimitedDirectionalShieldResponse(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = npc(helper, level, new BlockPos(5, 3, 6));
        Zombie attacker = zombie(helper, level, new BlockPos(8, 3, 6));
        try (TreasureAbilityVisualPacket.DeliveryProbe visuals =
                        TreasureAbilityVisualPacket.openDeliveryProbeForGameTest(owner)) {
            ItemStack shield = new ItemStack(ModItems.UNBREAKABLE_SHIELD.get());
            EquipmentSetEffectService.activateBastion(owner, shield);
            // The events are built by hand and passed only to applyHurtModifiers. Their amounts
            // change, but no health is taken from the NPC.
            LivingHurtEvent first = new LivingHurtEvent(owner,
                    level.m_269111_().m_269333_(attacker), 10.0F);
            EquipmentSetEffectService.applyHurtModifiers(first);
            LivingHurtEvent sameWindow = new LivingHurtEvent(owner,
                    level.m_269111_().m_269333_(attacker), 8.0F);
            EquipmentSetEffectService.applyHurtModifiers(sameWindow);
            List<TreasureAbilityVisualPacket> packets = visuals.packets();
            // The direction check requires the packet's end-minus-start vector to have a positive
            // product with the owner-to-attacker vector. With the attacker 3 blocks along +x, the
            // panel must open toward +x.
            helper.m_246336_(Math.abs(first.getAmount() - 5.0F) < 1.0e-4F
                            && Math.abs(sameWindow.getAmount() - 4.0F) < 1.0e-4F
                            && packets.size() == 1
                            && packets.get(0).spec().ability()
                                    == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
                            && packets.get(0).outcome()
                                    == TreasureAbilityVisualPacket.Outcome.GUARD_HIT
                            && owner.m_20148_().equals(packets.get(0).ownerUuid())
                            && attacker.m_20148_().equals(packets.get(0).targetUuid())
                            && packets.get(0).end()
                                    .m_82546_(packets.get(0).start())
                                    .m_82526_(attacker.m_20182_().m_82546_(owner.m_20182_()))
                                    > 0.0D,
                    "Bastion must halve both admitted hits while broadcasting only one "
                            + "directional shield-panel response inside its eight-tick VFX gate");
            helper.m_177412_();
        } finally {
            // Bastion state is cleared from the set-effect service before the NPC is discarded.
            EquipmentSetEffectService.clearOwnerForGameTest(owner);
            owner.m_146870_();
            attacker.m_146870_();
        }
    }

    /**
     * Gives an NPC an Azure Dragon blade with Long.MAX_VALUE cooldown NBT seeded for both of the
     * blade's abilities. It also sets a global ready-at tag to Long.MAX_VALUE. The NPC must still
     * pick and pay for REND twice through the caster and twice through direct activation, and must
     * leave the seeded NBT and the global tag as they were.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void fifthBatchNpcAuthorityIgnoresLegacyAbilityCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, new BlockPos(5, 3, 6));
        Zombie target = zombie(helper, level, new BlockPos(8, 3, 6));
        try {
            AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
            AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
            if (maxHealth != null) {
                maxHealth.m_22100_(200.0D);
            }
            if (armor != null) {
                armor.m_22100_(0.0D);
            }
            target.m_21153_(target.m_21233_());
            ItemStack source = new ItemStack(ModItems.AZURE_DRAGON_BLADE.get());
            // equipNpc gives the NPC the blade in its main hand, 1,000 combat Qi, the zombie as
            // its target, and a yaw facing it.
            equipNpc(npc, source, target);
            // For a WanderingCultivatorEntity the seed helper writes only to the entity's
            // persistent data and never to the item tag. The has-check later mirrors that.
            seedLegacyTreasureCooldown(npc, source,
                    TreasureAbility.AZURE_DRAGON_GALE_DASH);
            seedLegacyTreasureCooldown(npc, source, TreasureAbility.AZURE_DRAGON_REND);
            // Long.MAX_VALUE here is a ready-at time that never arrives, so honouring it would
            // block every NPC treasure cast.
            npc.getPersistentData().m_128356_("TeldavoNpcTreasureGlobalReadyAt",
                    Long.MAX_VALUE);
            long startQi = npc.getCurrentQi();
            long rendCost = TreasureAbilityService.effectiveQiCost(
                    npc, TreasureAbility.AZURE_DRAGON_REND);
            float targetHealth = target.m_21223_();

            // The damage source for these abilities must have the NPC as both attacker and direct
            // entity. It must also carry the three listed tags and none of the two excluded tags
            // or two excluded types.
            DamageSource noCooldownSource =
                    TreasureDamageSourceHelper.fifthBatchAbility(level, npc);
            helper.m_246336_(NpcSpellCaster.hasUsableCarriedTreasure(npc, target)
                            && noCooldownSource.m_276093_(
                                    TreasureDamageSourceHelper.FIFTH_BATCH_ABILITY)
                            && noCooldownSource.m_269533_(DamageTypeTags.f_273918_)
                            && noCooldownSource.m_269533_(DamageTypeTags.f_268490_)
                            && noCooldownSource.m_269533_(DamageTypeTags.f_268731_)
                            && !noCooldownSource.m_269533_(DamageTypeTags.f_268630_)
                            && !noCooldownSource.m_269533_(DamageTypeTags.f_268738_)
                            && !noCooldownSource.m_276093_(DamageTypes.f_268464_)
                            && !noCooldownSource.m_276093_(DamageTypes.f_268566_)
                            && noCooldownSource.m_7639_() == npc
                            && noCooldownSource.m_7640_() == npc,
                    "Legacy NPC cooldown NBT must not remove a surviving fifth-batch candidate");
            // Two casts go through the NPC decision path, which must choose REND both times,
            // followed by two direct activations.
            NpcSpellCaster.TreasureCastOutcome first =
                    NpcSpellCaster.castBestCarriedTreasure(npc, target);
            // Hurt frames are zeroed before every later hit so all four hits register.
            target.f_19802_ = 0;
            target.m_21195_(ModEffects.BLEEDING.get());
            NpcSpellCaster.TreasureCastOutcome second =
                    NpcSpellCaster.castBestCarriedTreasure(npc, target);
            target.f_19802_ = 0;
            TreasureAbilityService.ActivationResult third =
                    TreasureAbilityService.activate(npc, TreasureAbility.AZURE_DRAGON_REND,
                            source, target);
            target.f_19802_ = 0;
            TreasureAbilityService.ActivationResult fourth =
                    TreasureAbilityService.activate(npc, TreasureAbility.AZURE_DRAGON_REND,
                            source, target);

            // Worked example: four REND hits of 7 each give a drop of 28. Qi must fall by exactly
            // four effective REND costs, and every seeded entry must still hold Long.MAX_VALUE.
            helper.m_246336_(first.success() && second.success()
                            && first.ability() == TreasureAbility.AZURE_DRAGON_REND
                            && second.ability() == TreasureAbility.AZURE_DRAGON_REND
                            && third.success() && fourth.success()
                            && Math.abs(targetHealth - target.m_21223_() - 28.0F)
                                    < 1.0e-4F
                            && npc.getCurrentQi() == startQi - rendCost * 4L
                            && EquipmentProcCooldowns.isReady(npc, source,
                                    TreasureAbility.AZURE_DRAGON_GALE_DASH)
                            && EquipmentProcCooldowns.isReady(npc, source,
                                    TreasureAbility.AZURE_DRAGON_REND)
                            && NpcSpellCaster.hasUsableCarriedTreasure(npc, target)
                            && hasLegacyTreasureCooldown(npc, source,
                                    TreasureAbility.AZURE_DRAGON_GALE_DASH)
                            && hasLegacyTreasureCooldown(npc, source,
                                    TreasureAbility.AZURE_DRAGON_REND),
                    "NPCs must ignore legacy cooldown NBT on both surviving Azure Dragon abilities");
            // The tag may be absent or still Long.MAX_VALUE. Any other value means a cooldown-free
            // cast wrote a new cadence.
            helper.m_246336_(!npc.getPersistentData().m_128441_(
                                    "TeldavoNpcTreasureGlobalReadyAt")
                            || npc.getPersistentData().m_128454_(
                                    "TeldavoNpcTreasureGlobalReadyAt") == Long.MAX_VALUE,
                    "A no-cooldown NPC ability must not overwrite the legacy global cadence tag");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Covers three ways an entity left-click intent must not be acted on. A stale stack must be
     * rejected outright. An intent expired before scheduling must resolve nothing. A single arm
     * scheduled twice with the same attack event may resolve only once, hitting only the named
     * target and sparing the bystander beside it.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void staleAndExpiredIntentsMutateNothingOnTheSurvivingMeleeLane(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "intent-rejections");
        Zombie target = zombie(helper, level, new BlockPos(8, 3, 6));
        Zombie bystander = zombie(helper, level, new BlockPos(9, 3, 7));
        try {
            // The two stacks are the same item but carry different markers, so they are equal in
            // type and differ only by exact-stack identity.
            ItemStack live = marked(new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()), "live");
            ItemStack stale = marked(new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()), "stale");
            player.m_150109_().f_35977_ = 0;
            player.m_150109_().m_6836_(0, live);
            face(player, target);
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setAttrQiSea(1_000);
            data.setCurrentQi(1_000L);
            long startQi = data.getCurrentQi();
            float targetHealth = target.m_21223_();
            float bystanderHealth = bystander.m_21223_();
            // The stale stack never sits in the inventory. A rejection proves that handleInput
            // compares the client's expected stack with the live slot.
            TreasureLeftClickService.InputResult staleResult =
                    TreasureLeftClickService.handleInput(player, 0, stale,
                            TreasureAbility.AZURE_DRAGON_REND, TreasureLeftClickContext.ENTITY,
                            target.m_19879_());
            helper.m_246336_(staleResult.status() == TreasureLeftClickService.Status.REJECTED
                            && data.getCurrentQi() == startQi
                            && target.m_21223_() == targetHealth
                            && bystander.m_21223_() == bystanderHealth
                            && sameStack(player.m_21205_(), live),
                    "A stale exact-stack packet must not arm, spend, damage or swap");

            // This arm uses a matching copy of the live stack, so it must succeed. The expiry step
            // below is what prevents resolution.
            TreasureLeftClickService.InputResult expiring =
                    TreasureLeftClickService.handleInput(player, 0, live.m_41777_(),
                            TreasureAbility.AZURE_DRAGON_REND,
                            TreasureLeftClickContext.ENTITY, target.m_19879_());
            // The pending intent is expired before the attack event is scheduled. The scheduling
            // call therefore meets an already expired intent.
            TreasureLeftClickService.expirePendingForGameTest(player);
            TreasureLeftClickService.schedulePendingCooldownFreeMelee(
                    new AttackEntityEvent(player, target));
            // The arm check is needed here. If the arm had been rejected, the no-effect check a
            // tick later would pass for the wrong reason.
            helper.m_246336_(expiring.status() == TreasureLeftClickService.Status.ARMED_MELEE,
                    "The pre-expiry click must have genuinely armed, or the expiry case is vacuous");
            // rendCost is read now so the 3-tick check can compare against exactly one payment.
            long rendCost = TreasureAbilityService.effectiveQiCost(
                    player, TreasureAbility.AZURE_DRAGON_REND);
            // The block with delay 1 first confirms the expired intent spent nothing and hurt no
            // one. Only then does it arm again, which keeps the two scenarios from overlapping.
            helper.m_177306_(1L, () -> {
                helper.m_246336_(data.getCurrentQi() == startQi
                                && target.m_21223_() == targetHealth
                                && bystander.m_21223_() == bystanderHealth,
                        "An intent consumed at its exact expiry tick must resolve nothing: "
                                + "no Qi spent and no detached hit on the named target");

                TreasureLeftClickService.InputResult armed =
                        TreasureLeftClickService.handleInput(player, 0, live.m_41777_(),
                                TreasureAbility.AZURE_DRAGON_REND,
                                TreasureLeftClickContext.ENTITY, target.m_19879_());
                AttackEntityEvent attack = new AttackEntityEvent(player, target);
                // The same event is scheduled twice on purpose. The 3-tick check requires exactly
                // one payment, so the second call must not queue a second activation.
                TreasureLeftClickService.schedulePendingCooldownFreeMelee(attack);
                TreasureLeftClickService.schedulePendingCooldownFreeMelee(attack);
                helper.m_246336_(armed.status() == TreasureLeftClickService.Status.ARMED_MELEE,
                        "A live exact-stack entity click must arm the cooldown-free melee intent");
            });
            // Cleanup sits in this block's finally. The outer catch only covers failures raised
            // before m_177306_ scheduled it.
            helper.m_177306_(3L, () -> {
                try {
                    // Qi must fall by exactly one REND cost. The bystander at (9,3,7), a block
                    // from the target, must keep its health and gain no slowdown effect.
                    helper.m_246336_(data.getCurrentQi() == startQi - rendCost
                                    && target.m_21223_() < targetHealth
                                    && bystander.m_21223_() == bystanderHealth
                                    && !bystander.m_21023_(MobEffects.f_19597_),
                            "Exactly one deferred activation may resolve per arm — one Qi "
                                    + "payment and one hit on the named target, never on a bystander");
                    helper.m_177412_();
                } finally {
                    target.m_146870_();
                    bystander.m_146870_();
                    cleanupPlayer(level, player);
                }
            });
        } catch (RuntimeException | Error failure) {
            target.m_146870_();
            bystander.m_146870_();
            cleanupPlayer(level, player);
            throw failure;
        }
    }

    /**
     * Sends detached treasure damage through two partial defences. First, a personal shield with
     * one point left must absorb 1 of 5 damage. Second, a sect-protection dome holding only 2 Qi
     * at one Qi per damage must absorb 2 of 5. The body takes the remainder in each case.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void detachedBonusObeysPartialPersonalShieldAndSectDome(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer personalAttacker = player(helper, level, "partial-personal");
        // This fixture player gets the personal-shield spell and 100 Qi from preparePlayer. Its
        // fixed UUID is an argument to that helper.
        ServerPlayer shielded = MirrorWaterCloneGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000013403",
                "TreasurePartialShield", new BlockPos(8, 3, 6), 180.0F);
        CultivationData shieldData = MirrorWaterCloneGameTestFixtures.preparePlayer(
                helper, shielded, 100L, Spell.PERSONAL_SPIRIT_SHIELD);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = null;
        ServerPlayer domeAttacker = null;
        Cow domeTarget = null;
        try {
            DamageSource personalSource =
                    TreasureDamageSourceHelper.fifthBatchAbility(level, personalAttacker);
            float shieldedHealth = shielded.m_21223_();
            shielded.f_19802_ = 0;
            // The 99-point hit is setup, not under test. It must be fully refused, drain the
            // player's Qi to 0 and leave exactly one shield point.
            boolean setupAccepted = shielded.m_6469_(personalSource, 99.0F);
            helper.m_246336_(!setupAccepted
                            && shieldData.getCurrentQi() == 0L
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                                    - 1.0D) < 1.0e-4D
                            && shielded.m_21223_() == shieldedHealth,
                    "The personal-shield fixture must leave exactly one real shield point");
            shielded.f_19802_ = 0;
            // Worked example: 5 incoming minus 1 shield point leaves 4, which must come off health
            // while the shield reaches 0.
            boolean personalAccepted = shielded.m_6469_(personalSource, 5.0F);
            helper.m_246336_(personalAccepted
                            && PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                                    == 0.0D
                            && Math.abs(shieldedHealth - shielded.m_21223_() - 4.0F)
                                    < 1.0e-4F,
                    "Detached treasure damage must spend the last personal-shield point and pass "
                            + "only the four-point remainder to the unarmored body");

            // The dome helper builds the core and the flag. configureGeneratedSectArray then
            // places a tier-4 flag entry at flagPos and must report success.
            core = WaterPrisonGameTestFixtures.prepareProtectionDome(
                    helper, level, corePos, flagPos);
            helper.m_246336_(core.configureGeneratedSectArray(
                            "treasure detached damage dome", Map.of(flagPos, 4), 4),
                    "The detached-damage dome fixture must activate");
            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            // A null tier maps to -1, so the following check fails cleanly instead of throwing.
            long qiPerDamage = tier == null
                    ? -1L
                    : FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier);
            // Immortal tier at one Qi per damage is required for the 2-Qi pool below to mean
            // exactly 2 damage points.
            helper.m_246336_(tier == ItemTier.IMMORTAL && qiPerDamage == 1L,
                    "The fixture must use the one-Qi-per-damage Immortal protection flag");
            // The core is drained and refilled with 2 × qiPerDamage = 2 Qi, which is deliberately
            // less than the 5 damage coming.
            core.consumeQi(core.getCurrentQi());
            long partialPool = 2L * qiPerDamage;
            core.addQi(partialPool);

            domeAttacker = player(helper, level, "partial-dome");
            // The attacker at x=15 faces -x with yaw 90. The cow at x=10 sits between the attacker
            // and the core at (8,3,8).
            BlockPos attackerPos = helper.m_177449_(new BlockPos(15, 3, 8));
            domeAttacker.m_7678_(attackerPos.m_123341_() + 0.5, attackerPos.m_123342_(),
                    attackerPos.m_123343_() + 0.5, 90.0F, 0.0F);
            domeTarget = WaterPrisonGameTestFixtures.spawnCow(
                    helper, level, new BlockPos(10, 3, 8),
                    "detached-damage dome target");
            float domeHealth = domeTarget.m_21223_();
            domeTarget.f_19802_ = 0;
            boolean domeAccepted = domeTarget.m_6469_(
                    TreasureDamageSourceHelper.fifthBatchAbility(level, domeAttacker), 5.0F);
            // Worked example: 5 damage minus 2 absorbed by the 2-Qi pool leaves 3 to the cow, with
            // the pool at 0.
            helper.m_246336_(domeAccepted
                            && core.getCurrentQi() == 0L
                            && Math.abs(domeHealth - domeTarget.m_21223_() - 3.0F)
                                    < 1.0e-4F,
                    "LivingAttack must leave an insufficient dome pool untouched so LivingHurt "
                            + "can spend two Qi and pass only the three-point remainder");
            helper.m_177412_();
        } finally {
            // Every fixture is torn down here, including ones still null when setup failed. The
            // dome registry is cleared, and the core and flag positions are overwritten so nothing
            // carries into the next test of the batch.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            cleanupPlayer(level, shielded);
            cleanupPlayer(level, personalAttacker);
            if (domeTarget != null) {
                domeTarget.m_146870_();
            }
            if (domeAttacker != null) {
                cleanupPlayer(level, domeAttacker);
            }
            if (core != null) {
                core.deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Builds four armed NPCs with targets at different distances and checks which ability each
     * picks. Cleanup runs in finally, even if a cast or check throws.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void npcTacticsChooseBothSidesFromOneRealWeapon(GameTestHelper helper) {
        NpcTacticsFixture fixture = prepareNpcTacticsFixture(helper);
        try {
            assertNpcTacticsChoices(helper, fixture);
            helper.m_177412_();
        } finally {
            fixture.cleanup();
        }
    }

    /**
     * Checks the storm-imbue contract on the plain and thunderstruck peach swords. Each has its
     * own NBT key and its own values, and a stamp is written, read and swept per sword. Each blade
     * profile's axis frame must match its endpoints.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
    public static void stormImbueWidensToBothSwordsWithDistinctValues(GameTestHelper helper) {
        ItemStack peach = new ItemStack(ModItems.PEACH_SWORD.get());
        ItemStack thunder = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
        // swordOf returns null for a stack that is not a storm sword. The early return after the
        // check keeps the later calls from failing on null.
        StormImbuableSword peachSword = StormImbueState.swordOf(peach);
        StormImbuableSword thunderSword = StormImbueState.swordOf(thunder);
        helper.m_246336_(peachSword != null && thunderSword != null,
                "Both 桃木 swords must expose the shared storm-imbue interface");
        if (peachSword == null || thunderSword == null) {
            return;
        }
        // Distinct NBT keys: the pair must never read each other's imbue state.
        helper.m_246336_(!peachSword.imbueTagKey().equals(thunderSword.imbueTagKey()),
                "Each storm sword must own a distinct imbue NBT key");
        // Per-sword duration, bonus and paralysis values.
        helper.m_246336_(peachSword.imbueDurationTicks() == 300
                        && thunderSword.imbueDurationTicks() == 400
                        && peachSword.spellLightningBonus() == 3.0F
                        && thunderSword.spellLightningBonus() == 4.0F
                        && peachSword.paralysisTicks() == 12
                        && thunderSword.paralysisTicks() == 14
                        && peachSword.paralysisAmplifier() == 4
                        && thunderSword.paralysisAmplifier() == 4,
                "The two swords must carry their own duration, bonus and paralysis values");
        // The two designed distinctions and the role palettes stay separated.
        helper.m_246336_(!peachSword.imbueHitDrawsBolt()
                        && thunderSword.imbueHitDrawsBolt()
                        && peachSword.imbueHitBlockBudget() == 0
                        && thunderSword.imbueHitBlockBudget() == 2,
                "Only 雷擊桃木劍 gets the extra bolt and the two-block crack on a spell hit");
        // Each colour must fit in 24 bits, from 0 to 0xFFFFFF, and the two swords' core and glow
        // colours must differ.
        helper.m_246336_(peachSword.coreRgb() != thunderSword.coreRgb()
                        && peachSword.glowRgb() != thunderSword.glowRgb()
                        && peachSword.coreRgb() >= 0
                        && peachSword.coreRgb() <= 0xFFFFFF
                        && thunderSword.coreRgb() >= 0
                        && thunderSword.coreRgb() <= 0xFFFFFF
                        && peachSword.glowRgb() >= 0
                        && peachSword.glowRgb() <= 0xFFFFFF
                        && thunderSword.glowRgb() >= 0
                        && thunderSword.glowRgb() <= 0xFFFFFF,
                "Each sword must own an in-range, distinct bolt palette");
        helper.m_246336_(peachSword.stormImbueAbility()
                        == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                        && thunderSword.stormImbueAbility()
                        == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE,
                "Each sword must point at its own imbue ability constant");
        // Real expiry stamps: each key round-trips independently, and a stamp on
        // one sword never lights the other.
        long now = 1_000L;
        // With now = 1,000 the plain sword's stamp expires at 1,300, matching its 300-tick
        // duration.
        StormImbueState.setImbueExpiry(peach, now + 300L);
        helper.m_246336_(StormImbueState.isImbued(peach, now)
                        && !StormImbueState.isImbued(thunder, now)
                        && peach.m_41783_() != null
                        && peach.m_41783_().m_128441_(peachSword.imbueTagKey())
                        && !peach.m_41783_().m_128441_(thunderSword.imbueTagKey()),
                "Imbuing 桃木劍 must write only its own key and must not imbue the other sword");
        // The thunderstruck stamp is set to 1,400, matching its 400-tick duration.
        StormImbueState.setImbueExpiry(thunder, now + 400L);
        helper.m_246336_(StormImbueState.isImbued(thunder, now)
                        && thunder.m_41783_() != null
                        && thunder.m_41783_().m_128441_(thunderSword.imbueTagKey())
                        && !thunder.m_41783_().m_128441_(peachSword.imbueTagKey()),
                "Imbuing 雷擊桃木劍 must write only its own key");
        // The PeachSwordItem static view must answer only for its own sword, and the
        // stale sweep must strip the stamp and the now-empty tag together.
        helper.m_246336_(!PeachSwordItem.isImbued(thunder, now)
                        && PeachSwordItem.isImbued(peach, now),
                "PeachSwordItem's static view must never answer for another storm sword");
        // Worked example: at 1,399 the sweep returns false and the sword is still imbued. At 1,400
        // it is no longer imbued, the sweep returns true, and the tag becomes null because the
        // stamp was its only key.
        helper.m_246336_(!StormImbueState.clearExpiredImbue(thunder, now + 399L)
                        && StormImbueState.isImbued(thunder, now + 399L)
                        && !StormImbueState.isImbued(thunder, now + 400L)
                        && StormImbueState.clearExpiredImbue(thunder, now + 400L)
                        && !StormImbueState.hasImbueStamp(thunder)
                        && thunder.m_41783_() == null,
                "A lapsed stamp must be swept exactly on its expiry tick "
                        + "and leave no empty tag");
        // The blade axis frame must be consistent with its measured endpoints.
        for (StormImbuableSword sword : new StormImbuableSword[] {
                peachSword, thunderSword}) {
            // For an axis of (0.6, 0.8) and a length of 5, tip minus base must be (3, 4), and the
            // edge vector must be (-0.8, 0.6), perpendicular to the axis.
            BladeProfile profile = sword.bladeProfile();
            helper.m_246336_(profile.axisLength() > 0.0F
                            && Math.abs(profile.axisX() * profile.axisLength()
                                    - (profile.tipX() - profile.baseX())) < 1.0e-5F
                            && Math.abs(profile.axisY() * profile.axisLength()
                                    - (profile.tipY() - profile.baseY())) < 1.0e-5F
                            && Math.abs(profile.edgeX() + profile.axisY()) < 1.0e-6F
                            && Math.abs(profile.edgeY() - profile.axisX()) < 1.0e-6F,
                    "A blade profile's derived axis frame must reproduce its measured endpoints");
        }
        helper.m_177412_();
    }

    /**
     * Has an NPC use the thunderstruck storm imbue. The first cast pays and stamps. A re-cast on a
     * full stamp must be refused by both the gate and activation for free. A 199-tick remainder
     * must allow a paid refresh to a full 400 ticks. An empty main hand must be refused for free.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void stormImbueRefreshThresholdIsPerSwordAndNeverPaysForNothing(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = npc(helper, level, new BlockPos(5, 3, 5));
        Zombie target = zombie(helper, level, new BlockPos(7, 3, 5));
        try {
            TreasureAbility ability = TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE;
            ItemStack sword = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());
            owner.m_8061_(EquipmentSlot.MAINHAND, sword);
            owner.setCombatQiForGameTest(1_000L, 1_000L);
            face(owner, target);
            long startQi = owner.getCurrentQi();

            helper.m_246336_(TreasureAbilityService.canUseAtTarget(owner, ability, target),
                    "An un-imbued main-hand storm sword must pass the NPC gate");
            // The charge is compared against the raw qiCost() of 20, not an effective cost, so it
            // checks the NPC path's price exactly.
            helper.m_246336_(TreasureAbilityService.activate(owner, ability, sword, target)
                            .success()
                            && owner.getCurrentQi() == startQi - ability.qiCost()
                            && StormImbueState.isImbued(owner.m_21205_(),
                                    PeachSwordStormImbueHandler.sharedGameTime(owner)),
                    "The first activation must pay once and stamp the blade");
            // The full expiry is kept so the no-op check can show the stamp was not rewritten.
            long fullExpiry = StormImbueState.imbueExpiry(owner.m_21205_());

            // A full-duration stamp makes a re-cast a free no-op: both the gate
            // and the activation refuse it without spending Qi.
            helper.m_246336_(PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                            && !TreasureAbilityService.canUseAtTarget(owner, ability, target)
                            && !TreasureAbilityService.activate(owner, ability, sword, target)
                            .success()
                            && owner.getCurrentQi() == startQi - ability.qiCost()
                            && StormImbueState.imbueExpiry(owner.m_21205_()) == fullExpiry,
                    "A still-full 雷霆附身 must be a free no-op in both gates");

            // A 199-tick remainder falls below this sword's refresh threshold, so a
            // re-click must be payable again.
            long now = PeachSwordStormImbueHandler.sharedGameTime(owner);
            // 199 ticks is a probe chosen to straddle two thresholds. With durations of 400 and
            // 300, half is 200 for this sword and 150 for the plain one. A threshold taken from
            // the wrong sword would treat 199 as still full.
            StormImbueState.setImbueExpiry(owner.m_21205_(), now + 199L);
            helper.m_246336_(199L < PeachSwordStormImbueHandler.refreshThresholdTicks(
                                    StormImbueState.swordOf(owner.m_21205_())),
                    "The probe value must straddle the peach constant and this sword's threshold");
            helper.m_246336_(!PeachSwordStormImbueHandler.refreshWouldBeNoOp(owner)
                            && TreasureAbilityService.canUseAtTarget(owner, ability, target),
                    "Below half of ITS OWN duration a re-click must become payable again");
            // The refreshed stamp must equal the shared time plus 400, so a refresh rewrites a
            // full duration rather than adding to the remainder.
            helper.m_246336_(TreasureAbilityService.activate(owner, ability, sword, target)
                            .success()
                            && owner.getCurrentQi() == startQi - ability.qiCost() * 2L
                            && StormImbueState.imbueExpiry(owner.m_21205_())
                            == PeachSwordStormImbueHandler.sharedGameTime(owner) + 400L,
                    "A payable refresh must charge exactly once and rewrite a full-duration stamp");

            // With no storm sword in the main hand the gate refuses without
            // spending Qi.
            owner.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            // Qi is read after emptying the hand so the check covers only the gate call.
            long qiBeforeEmptyHand = owner.getCurrentQi();
            helper.m_246336_(!TreasureAbilityService.canUseAtTarget(owner, ability, target)
                            && owner.getCurrentQi() == qiBeforeEmptyHand,
                    "Without a storm sword in the main hand the NPC gate must refuse for free");
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Checks the exorcism bonus on both melee lanes. The player lane runs through the undead-bonus
     * hook and the NPC lane through the NPC hurt hook. Each blade must add its own amount against
     * a control item on an undead zombie, and nothing against a living cow.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void exorcismContractReachesBothMeleeLanesForEveryPeachwoodBlade(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "exorcism-lane");
        Zombie undead = zombie(helper, level, new BlockPos(8, 3, 6));
        WanderingCultivatorEntity npc = npc(helper, level, new BlockPos(5, 3, 8));
        Cow living = null;
        try {
            living = WaterPrisonGameTestFixtures.spawnCow(
                    helper, level, new BlockPos(10, 3, 6), "exorcism-living-probe");
            // The control is a vanilla item with no exorcism contract. Every lane result is
            // measured as a difference from it, so other bonuses cancel out.
            ItemStack control = new ItemStack(Items.f_42383_);
            ItemStack peach = new ItemStack(ModItems.PEACH_SWORD.get());
            ItemStack thunder = new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get());

            // Each blade resolves its own magnitude; anything that is not an
            // exorcism weapon, or has no victim, resolves to zero.
            helper.m_246336_(Math.abs(ExorcismWeapon.heldExorcismBonus(
                                    player, peach, undead, 10.0F) - 0.30F) < 1.0e-4F
                            && Math.abs(ExorcismWeapon.heldExorcismBonus(
                                    player, thunder, undead, 10.0F) - 0.40F) < 1.0e-4F,
                    "Each peachwood blade must resolve its own 驅邪 magnitude, the upgrade higher");
            helper.m_246336_(ExorcismWeapon.heldExorcismBonus(
                                    player, control, undead, 10.0F) == 0.0F
                            && ExorcismWeapon.heldExorcismBonus(
                                    player, ItemStack.f_41583_, undead, 10.0F) == 0.0F
                            && ExorcismWeapon.heldExorcismBonus(
                                    player, thunder, null, 10.0F) == 0.0F,
                    "A non-exorcism weapon, an empty hand and a null victim must resolve to zero");
            helper.m_246336_(ModItems.PEACH_SWORD.get() instanceof ExorcismWeapon
                            && ModItems.THUNDERSTRUCK_PEACH_SWORD.get() instanceof ExorcismWeapon,
                    "Both peachwood blades must join the melee lanes through the contract");

            // Player lane pair: +0.3 on the plain blade, +0.4 on the upgrade.
            float controlUndead = playerMeleeLaneAmount(
                    level, player, undead, control, 10.0F);
            float peachUndead = playerMeleeLaneAmount(
                    level, player, undead, peach, 10.0F);
            float thunderUndead = playerMeleeLaneAmount(
                    level, player, undead, thunder, 10.0F);
            helper.m_246336_(Math.abs(peachUndead - controlUndead - 0.30F) < 1.0e-4F
                            && Math.abs(thunderUndead - controlUndead - 0.40F) < 1.0e-4F,
                    "A player PLAYER_ATTACK on undead must gain exactly each blade's 驅邪: "
                            + "peach=" + (peachUndead - controlUndead)
                            + ", thunderstruck=" + (thunderUndead - controlUndead));
            // The exorcism bonus must never apply to a living victim.
            float controlLiving = playerMeleeLaneAmount(
                    level, player, living, control, 10.0F);
            float thunderLiving = playerMeleeLaneAmount(
                    level, player, living, thunder, 10.0F);
            helper.m_246336_(Math.abs(thunderLiving - controlLiving) < 1.0e-4F,
                    "驅邪 must stay a strictly undead ruling and add nothing to a living victim");

            // NPC lane pair: the same ruling through the MOB_ATTACK path, checked
            // against the shared realm-capped bonus.
            npc.setCombatQiForGameTest(1_000L, 1_000L);
            // A 20-damage control run must come out larger than the 10-damage run. That shows the
            // NPC lane output depends on the base amount, which is why the bonuses are computed
            // against npcControl10.
            float npcControl10 = npcMeleeLaneAmount(
                    level, npc, undead, control, 10.0F);
            float npcControl20 = npcMeleeLaneAmount(
                    level, npc, undead, control, 20.0F);
            float npcThunder10 = npcMeleeLaneAmount(
                    level, npc, undead, thunder, 10.0F);
            float npcPeach10 = npcMeleeLaneAmount(
                    level, npc, undead, peach, 10.0F);
            // The expected deltas pass the 10-damage control result and each blade's magnitude,
            // 4.0 or 3.0, to the shared realm-capped helper. A 1.0e-3 tolerance absorbs float
            // rounding.
            float expectedThunder = SpellBalanceTable.realmCappedFinalDamageBonus(
                    npc, npcControl10, 4.0D, 4.0D);
            float expectedPeach = SpellBalanceTable.realmCappedFinalDamageBonus(
                    npc, npcControl10, 3.0D, 3.0D);
            helper.m_246336_(npcControl20 > npcControl10
                            && Math.abs(npcThunder10 - npcControl10 - expectedThunder) < 1.0e-3F
                            && Math.abs(npcPeach10 - npcControl10 - expectedPeach) < 1.0e-3F
                            && npcThunder10 > npcPeach10,
                    "An NPC MOB_ATTACK must gain the same per-blade 驅邪 the player lane does: "
                            + "host=" + npcControl10 + ", peachDelta=" + (npcPeach10 - npcControl10)
                            + ", thunderDelta=" + (npcThunder10 - npcControl10));
            helper.m_177412_();
        } finally {
            undead.m_146870_();
            npc.m_146870_();
            if (living != null) {
                living.m_146870_();
            }
            cleanupPlayer(level, player);
        }
    }

    /**
     * Places four NPCs with targets at different ranges. The far pair is 17 blocks apart on x and
     * 3 on z. The rend pair is 3 apart, the bastion pair 6 apart and the bash pair 3 apart, all on
     * x. Each NPC holds its weapon, has 1,000 Qi and faces its target.
     */
    private static NpcTacticsFixture prepareNpcTacticsFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity farNpc = npc(helper, level, new BlockPos(3, 3, 3));
        WanderingCultivatorEntity rendNpc = npc(helper, level, new BlockPos(3, 3, 10));
        WanderingCultivatorEntity bastionNpc = npc(helper, level, new BlockPos(12, 3, 3));
        WanderingCultivatorEntity bashNpc = npc(helper, level, new BlockPos(12, 3, 10));
        Zombie farTarget = zombie(helper, level, new BlockPos(20, 3, 6));
        Zombie rendTarget = zombie(helper, level, new BlockPos(6, 3, 10));
        Zombie bastionTarget = zombie(helper, level, new BlockPos(18, 3, 3));
        Zombie bashTarget = zombie(helper, level, new BlockPos(15, 3, 10));
        equipNpc(farNpc, new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()),
                farTarget);
        equipNpc(rendNpc, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()), rendTarget);
        equipNpc(bastionNpc, new ItemStack(ModItems.UNBREAKABLE_SHIELD.get()),
                bastionTarget);
        equipNpc(bashNpc, new ItemStack(ModItems.UNBREAKABLE_SHIELD.get()), bashTarget);
        return new NpcTacticsFixture(farNpc, rendNpc, bastionNpc, bashNpc,
                farTarget, rendTarget, bastionTarget, bashTarget);
    }

    /**
     * The far NPC must choose the imbue and stamp its blade, the close blade NPC must choose REND,
     * and the mid-range shield NPC must choose BASTION. For the close shield NPC only the choice
     * is checked: it must not be BASH, which the shield no longer owns.
     */
    private static void assertNpcTacticsChoices(GameTestHelper helper, NpcTacticsFixture fixture) {
        NpcSpellCaster.TreasureCastOutcome far =
                NpcSpellCaster.castBestCarriedTreasure(fixture.farNpc(), fixture.farTarget());
        NpcSpellCaster.TreasureCastOutcome rend =
                NpcSpellCaster.castBestCarriedTreasure(fixture.rendNpc(), fixture.rendTarget());
        NpcSpellCaster.TreasureCastOutcome bastion =
                NpcSpellCaster.castBestCarriedTreasure(fixture.bastionNpc(), fixture.bastionTarget());
        NpcSpellCaster.TreasureCastOutcome closeShield =
                NpcSpellCaster.castBestCarriedTreasure(fixture.bashNpc(), fixture.bashTarget());
        helper.m_246336_(far.success()
                        && far.ability() == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE
                        && StormImbueState.isImbued(fixture.farNpc().m_21205_(),
                                PeachSwordStormImbueHandler.sharedGameTime(fixture.farNpc()))
                        && rend.success()
                        && rend.ability() == TreasureAbility.AZURE_DRAGON_REND
                        && bastion.success()
                        && bastion.ability() == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
                        && closeShield.ability() != TreasureAbility.UNBREAKABLE_SHIELD_BASH,
                "NPC tactics must select right at range/defence and left up close: far="
                        + far.ability() + ", rend=" + rend.ability()
                        + ", bastion=" + bastion.ability()
                        + ", closeShield=" + closeShield.ability());
    }

    /**
     * A copy of the stack goes into selected slot 0. A fresh player-attack LivingHurtEvent is
     * built for the victim and passed only through the undead-bonus hook, and the returned amount
     * is whatever that hook left.
     */
    private static float playerMeleeLaneAmount(
            ServerLevel level, ServerPlayer player, LivingEntity victim, ItemStack mainHand,
            float base) {
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, mainHand.m_41777_());
        LivingHurtEvent event = new LivingHurtEvent(
                victim, level.m_269111_().m_269075_(player), base);
        TechniqueEffectHandler.onUndeadBonus(event);
        return event.getAmount();
    }

    /**
     * This is the NPC lane. A copy of the stack goes into the main hand, and a mob-attack event is
     * run only through the NPC hurt handler.
     */
    private static float npcMeleeLaneAmount(
            ServerLevel level, WanderingCultivatorEntity npc, LivingEntity victim, ItemStack mainHand,
            float base) {
        npc.m_8061_(EquipmentSlot.MAINHAND, mainHand.m_41777_());
        LivingHurtEvent event = new LivingHurtEvent(
                victim, level.m_269111_().m_269333_(npc), base);
        AttackBonusHandler.onNpcLivingHurt(event);
        return event.getAmount();
    }

    /**
     * The instanceof check runs before the cast, so a wrong item is reported with the message
     * instead of the cast failing first.
     */
    private static void assertInputs(
            GameTestHelper helper, ItemStack stack, TreasureAbility right, TreasureAbility left) {
        helper.m_246336_(stack.m_41720_() instanceof ActiveTreasureEquipment,
                "The production weapon must expose active treasure equipment");
        ActiveTreasureEquipment treasure = (ActiveTreasureEquipment) stack.m_41720_();
        helper.m_246336_(treasure.abilityFor(TreasureAbilityInput.RIGHT_CLICK) == right
                        && treasure.abilityFor(TreasureAbilityInput.LEFT_CLICK) == left
                        && treasure.ownsAbility(right)
                        && treasure.ownsAbility(left),
                "The weapon must own exactly its two input identities");
    }

    /**
     * Asserts a one-button treasure's identity: its right-click ability is the
     * {@code right} constant, it has no left-click ability, and it does not own
     * the {@code retired} constant.
     */
    private static void assertSingleInput(
            GameTestHelper helper, ItemStack stack, TreasureAbility right,
            TreasureAbility retired) {
        helper.m_246336_(stack.m_41720_() instanceof ActiveTreasureEquipment,
                "The production treasure must expose active treasure equipment");
        ActiveTreasureEquipment treasure = (ActiveTreasureEquipment) stack.m_41720_();
        helper.m_246336_(treasure.abilityFor(TreasureAbilityInput.RIGHT_CLICK) == right
                        && treasure.abilityFor(TreasureAbilityInput.LEFT_CLICK) == null
                        && treasure.leftClickAbility() == null
                        && treasure.ownsAbility(right)
                        && !treasure.ownsAbility(retired),
                "A one-button treasure must own only its right-click identity");
    }

    /**
     * The UUID is a name-based UUID of the salt, so the same salt always gives the same profile.
     * Because of that, every per-player service, the inventory, the carried stack, effects, hurt
     * frames and health are reset before each use. The player is then placed at relative (5,3,6)
     * facing yaw -90.
     */
    static ServerPlayer player(GameTestHelper helper, ServerLevel level, String salt) {
        UUID id = UUID.nameUUIDFromBytes(
                ("dual-treasure:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(
                level, new GameProfile(id, "TD" + Integer.toUnsignedString(salt.hashCode())));
        TreasureLeftClickService.clearPlayer(player);
        EquipmentSetEffectService.clearOwnerForGameTest(player);
        EquipmentProcCooldowns.clearOwnerForGameTest(player);
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_21219_();
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        BlockPos pos = helper.m_177449_(new BlockPos(5, 3, 6));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                -90.0F, 0.0F);
        return player;
    }

    /**
     * The same resets as player(), followed by quarantining the fake player in the level.
     */
    static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        TreasureLeftClickService.clearPlayer(player);
        EquipmentSetEffectService.clearOwnerForGameTest(player);
        EquipmentProcCooldowns.clearOwnerForGameTest(player);
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        player.m_21219_();
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Targets are removed before players, and null slots are skipped for arrays that were only
     * partly filled when a failure happened.
     */
    private static void cleanupFifthLeftFixtures(
            ServerLevel level, ServerPlayer[] players, Zombie[] targets) {
        for (Zombie target : targets) {
            if (target != null) {
                target.m_146870_();
            }
        }
        for (ServerPlayer player : players) {
            if (player != null) {
                cleanupPlayer(level, player);
            }
        }
    }

    /**
     * Sets up a high-realm lightning player whose only nonzero attribute is spell power, at 50.
     * The spell-damage category is enabled and Qi is filled to max. Missing data is reported and
     * then thrown as an IllegalStateException, so callers never receive null.
     */
    static CultivationData prepareLightningScalingPlayer(
            GameTestHelper helper, ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("The peach-sword player fixture must expose cultivation data");
            throw new IllegalStateException("Missing cultivation data for peach-sword GameTest");
        }
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setLooseImmortalTribulations(0);
        data.setSpiritRoot(SpiritRoot.MUTANT_LIGHTNING);
        data.setPhysique(Physique.MORTAL_BODY);
        // Zero the other attributes so only the spell-power attribute drives the scaling.
        data.setAttrConstitution(0);
        data.setAttrPhysique(0);
        data.setAttrAgility(0);
        data.setAttrQiSea(0);
        data.setAttrSpellPower(50);
        data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, true);
        data.setCurrentQi(data.getMaxQi());
        // The check compares current Qi with the STORM_RIFT cost of 10.
        helper.m_246336_(data.getCurrentQi()
                        >= TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost(),
                "The high-realm scaling fixture must have enough Qi for either sword ability");
        return data;
    }

    /**
     * Spawns a cow with 1,000 maximum and current health, zeroed hurt frames and true passed to
     * m_21557_ and m_20242_. It is tagged as a fixture before it enters the level, so each damage
     * probe gets a large health pool to compare against.
     */
    static Cow highHealthCow(GameTestHelper helper, ServerLevel level, BlockPos relative,
            String fixtureTag) {
        Cow cow = EntityType.f_20557_.m_20615_(level);
        helper.m_246336_(cow != null, "The non-undead damage probe must be constructible");
        cow.m_21557_(true);
        cow.m_20242_(true);
        AttributeInstance maxHealth = cow.m_21051_(Attributes.f_22276_);
        helper.m_246336_(maxHealth != null, "The non-undead damage probe must expose max health");
        maxHealth.m_22100_(1_000.0D);
        cow.m_21153_(1_000.0F);
        cow.f_19802_ = 0;
        BlockPos pos = helper.m_177449_(relative);
        cow.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, cow, fixtureTag);
        helper.m_246336_(level.m_7967_(cow),
                "The non-undead damage probe must enter the test level");
        return cow;
    }

    /**
     * Tolerance for spell damage checks. It is wider than the 1.0e-4 used elsewhere because spell
     * scaling produces non-integral damage.
     */
    private static final float SPELL_DAMAGE_EPSILON = 0.05F;

    /**
     * Damage is measured as healthBefore minus current health. Worked example: expected 12.0 with
     * health going from 1,000 to 988.03 gives 11.97, which is within 0.05 and passes.
     */
    static void assertExactSpellDamage(
            GameTestHelper helper, LivingEntity target, float healthBefore,
            float expectedDamage, String label) {
        float actualDamage = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actualDamage - expectedDamage) < SPELL_DAMAGE_EPSILON,
                label + " must deal exactly the shared SpellScalingHelper value; "
                        + "expected=" + expectedDamage + ", actual=" + actualDamage);
    }

    /**
     * The same 1,000 figure highHealthCow uses for its health pool.
     */
    private static final double HIGH_HEALTH_TARGET_MAX = 1_000.0D;

    /**
     * Creates a wandering cultivator, marks it ephemeral for GameTests and empties its m_35311_
     * container. It passes true to m_21557_, places it at the block centre of the relative
     * position, and requires it to enter the level.
     */
    static WanderingCultivatorEntity npc(
            GameTestHelper helper, ServerLevel level, BlockPos relative) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wandering cultivator fixture must be constructible");
        npc.makeEphemeralForGameTest();
        npc.m_35311_().m_6211_();
        npc.m_21557_(true);
        BlockPos pos = helper.m_177449_(relative);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "The wandering cultivator fixture must enter the test level");
        return npc;
    }

    /**
     * Creates a zombie, passes true to m_21557_, centres it on the block and requires it to enter
     * the level. Its health and attributes are left as spawned.
     */
    static Zombie zombie(GameTestHelper helper, ServerLevel level, BlockPos relative) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "The zombie fixture must be constructible");
        zombie.m_21557_(true);
        BlockPos pos = helper.m_177449_(relative);
        zombie.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(zombie),
                "The zombie fixture must enter the test level");
        return zombie;
    }

    /**
     * Sets the main hand, gives 1,000 combat Qi, sets the target and then faces it. The target is
     * set before facing, so both describe the same entity.
     */
    private static void equipNpc(
            WanderingCultivatorEntity npc, ItemStack source, LivingEntity target) {
        npc.m_8061_(EquipmentSlot.MAINHAND, source);
        npc.setCombatQiForGameTest(1_000L, 1_000L);
        npc.m_6710_(target);
        face(npc, target);
    }

    /**
     * Bounds are inclusive. For x 4..13 and z 5..7 that is 10 × 3 = 30 columns, each getting one
     * block at y=2 and three blocks at y=3..5, for 120 writes in total.
     */
    static void prepareSupportedAirCorridor(
            GameTestHelper helper, ServerLevel level, int minX, int maxX, int minZ, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)),
                        Blocks.f_50069_.m_49966_(), 3);
                for (int y = 3; y <= 5; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Yaw is atan2(dz, dx) in degrees minus 90. Worked example: a target straight along +x gives
     * atan2(0, 3) = 0, so yaw is -90, matching the yaw the fixtures use. A target along +z gives
     * yaw 0. The same yaw goes to m_146922_ and m_5616_, and m_146926_ gets 0.
     */
    static void face(LivingEntity owner, LivingEntity target) {
        double dx = target.m_20185_() - owner.m_20185_();
        double dz = target.m_20189_() - owner.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        owner.m_146922_(yaw);
        owner.m_5616_(yaw);
        owner.m_146926_(0.0F);
    }

    /**
     * Writing the marker under dualAbilityMarker makes two stacks of one item differ in NBT, which
     * the exact-stack checks depend on.
     */
    static ItemStack marked(ItemStack stack, String marker) {
        stack.m_41784_().m_128359_("dualAbilityMarker", marker);
        return stack;
    }

    /**
     * Writes a Long.MAX_VALUE ready-at entry named treasure_ plus the ability id. For players it
     * goes under PlayerPersisted in persistent data, and for any other owner it goes at the
     * persistent-data root. Owners other than WanderingCultivatorEntity also get a
     * TeldavoProcReady_ key on the item tag.
     */
    private static void seedLegacyTreasureCooldown(
            net.minecraft.world.entity.LivingEntity owner, ItemStack source,
            TreasureAbility ability) {
        CompoundTag dataRoot = owner instanceof Player
                ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
        CompoundTag cooldowns = dataRoot.m_128469_("TeldavoEquipmentProcCooldowns");
        String cooldownId = "treasure_" + ability.id();
        cooldowns.m_128356_(cooldownId, Long.MAX_VALUE);
        // The compound is written back, so the entry is stored even if the fetched compound was
        // not already attached. For players the same is done for the PlayerPersisted wrapper.
        dataRoot.m_128365_("TeldavoEquipmentProcCooldowns", cooldowns);
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", dataRoot);
        }
        if (!(owner instanceof WanderingCultivatorEntity)) {
            source.m_41784_().m_128356_("TeldavoProcReady_" + cooldownId, Long.MAX_VALUE);
        }
    }

    /**
     * Mirrors the seed layout. The owner entry must hold Long.MAX_VALUE. NPC owners then pass
     * without an item check, because the seed wrote nothing there, and other owners also need the
     * item key at Long.MAX_VALUE.
     */
    private static boolean hasLegacyTreasureCooldown(
            net.minecraft.world.entity.LivingEntity owner, ItemStack source,
            TreasureAbility ability) {
        CompoundTag dataRoot = owner instanceof Player
                ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
        String cooldownId = "treasure_" + ability.id();
        if (dataRoot.m_128469_("TeldavoEquipmentProcCooldowns").m_128454_(cooldownId)
                != Long.MAX_VALUE) {
            return false;
        }
        if (owner instanceof WanderingCultivatorEntity) {
            return true;
        }
        CompoundTag itemTag = source.m_41783_();
        return itemTag != null
                && itemTag.m_128454_("TeldavoProcReady_" + cooldownId) == Long.MAX_VALUE;
    }

    /**
     * Two stacks count as the same only if their counts match and m_150942_ accepts them, so a
     * changed count or marker tag fails.
     */
    static boolean sameStack(ItemStack left, ItemStack right) {
        return left.m_41613_() == right.m_41613_() && ItemStack.m_150942_(left, right);
    }

    /**
     * One left-click case: the treasure item, its ability, and the damage a single detached hit
     * must deal.
     */
    private record FifthLeftCase(Item item, TreasureAbility ability, float damage) {
    }

    /**
     * One cooldown-free ability paired with the item that carries it, for the seed-and-commit
     * loop.
     */
    private record FifthCooldownCase(Item item, TreasureAbility ability) {
    }

    /**
     * One treasure and ability fired directly at a shielded NPC.
     */
    private record PaidBlockedCase(Item item, TreasureAbility ability) {
    }

    /**
     * One ability together with the visual outcome its successful activation must report.
     */
    private record FifthVisualCase(
            Item item, TreasureAbility ability, TreasureAbilityVisualPacket.Outcome outcome) {
    }

    /**
     * Holds the four NPCs and their four targets so the test can run the tactics checks and remove
     * all eight afterwards.
     */
    private record NpcTacticsFixture(WanderingCultivatorEntity farNpc,
            WanderingCultivatorEntity rendNpc, WanderingCultivatorEntity bastionNpc,
            WanderingCultivatorEntity bashNpc, Zombie farTarget, Zombie rendTarget,
            Zombie bastionTarget, Zombie bashTarget) {
        /**
         * Discards every NPC and target. Fields are not null-checked because
         * prepareNpcTacticsFixture builds the record only after all eight exist.
         */
        private void cleanup() {
            farNpc.m_146870_();
            rendNpc.m_146870_();
            bastionNpc.m_146870_();
            bashNpc.m_146870_();
            farTarget.m_146870_();
            rendTarget.m_146870_();
            bastionTarget.m_146870_();
            bashTarget.m_146870_();
        }
    }
}
