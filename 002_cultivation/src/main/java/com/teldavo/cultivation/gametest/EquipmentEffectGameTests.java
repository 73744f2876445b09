/*
 * Game tests that drive the equipment code directly against players, wandering-cultivator NPCs and
 * zombies. They cover passive accessory lookup, the per-owner and per-item proc cooldowns and
 * their NBT persistence, and accessory procs through the hurt, damage and tick handlers. They also
 * cover active treasure activation through TreasureAbilityService, including qi charging, cooldown
 * commits and the NPC combat goal. Each test builds fixtures with the private factory helpers at
 * the end, marks stacks with a string tag so copies of one item can be told apart, and removes
 * what it created in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSourceView;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BindingRopeEntity;
import com.teldavo.cultivation.entity.LiFireOrbEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.AzureFanGustHandler;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime authority probes for passive equipment, cooldown identity, and shared active
 * treasure admission.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EquipmentEffectGameTests {

    /**
     * Structure template shared by every test; every BlockPos below goes through the helper before
     * use, so fixture positions are offsets within this template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch names group the tests. Tests in one batch run together, which is why each test removes
     * the entities, fake-player state and handler registries it creates rather than leaving them
     * for the next test.
     */
    private static final String SOURCE_BATCH = "equipmentEffectSourceBatch";
    private static final String COOLDOWN_BATCH = "equipmentEffectCooldownBatch";
    private static final String COMBAT_BATCH = "equipmentEffectCombatBatch";
    private static final String TREASURE_BATCH = "equipmentEffectTreasureBatch";

    /**
     * Private constructor: the class holds only static test methods and helpers.
     */
    private EquipmentEffectGameTests() {
    }

    /**
     * Puts an identical ring in ordinary inventory slot 9, then equips a ring in each formal
     * equipment slot 4 to 7 in turn. Each time, only the equipped copy may resolve. Each formal
     * slot is emptied again before the next pass, so a ring left in an earlier slot cannot be
     * resolved in place of the one under test.
     */
    @GameTest(m_177043_ = SOURCE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void playerAccessoryEffectsOnlyUseTheFourFormalSlots(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "formal-accessories");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();

            ItemStack backpackOnly = marked(ModItems.SPIRIT_GATHERING_RING.get(), "backpack-only");
            // A copy goes into the inventory, so backpackOnly stays untouched as the reference for
            // the final comparison.
            player.m_150109_().m_6836_(9, backpackOnly.m_41777_());
            helper.m_246336_(EquipmentSourceView.findAccessory(player,
                            AccessoryEffect.SPIRIT_GATHERING).m_41619_(),
                    "An accessory in ordinary player inventory must grant no passive effect");

            // Accessory index 0 to 3 maps to equipment slot 4 to 7; for example, index 2 writes
            // slot 6.
            for (int accessoryIndex = 0; accessoryIndex < 4;
                 accessoryIndex++) {
                int equipmentSlot = 4 + accessoryIndex;
                ItemStack equipped = marked(ModItems.SPIRIT_GATHERING_RING.get(),
                        "formal-slot-" + accessoryIndex);
                // A copy is equipped, so sameStack must match on the marker and count rather than
                // on object identity.
                data.setEquipmentSlot(equipmentSlot, equipped.m_41777_());
                ItemStack resolved = EquipmentSourceView.findAccessory(player,
                        AccessoryEffect.SPIRIT_GATHERING);
                helper.m_246336_(sameStack(resolved, equipped),
                        "Each of the four formal accessory slots must be a valid effect source; "
                                + "failed slot " + accessoryIndex);
                // Clearing the slot keeps each pass independent; with a ring left behind, the next
                // pass could resolve that ring and fail on its different marker.
                data.setEquipmentSlot(equipmentSlot, ItemStack.f_41583_);
            }

            // Shows two things: slot 9 still holds an unchanged copy, and with every formal slot
            // empty again no accessory resolves.
            helper.m_246336_(sameStack(player.m_150109_().m_8020_(9),
                            backpackOnly)
                            && EquipmentSourceView.findAccessory(player,
                            AccessoryEffect.SPIRIT_GATHERING).m_41619_(),
                    "Scanning formal equipment must neither consume nor accidentally enable "
                            + "the identical backpack accessory");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Equips a pendant in NPC slot 4 and checks that it resolves through the same
     * EquipmentSourceView used for players. It then saves the NPC to a tag and loads that tag into
     * a fresh entity, showing that both the slot and the stack's marker tag persist.
     */
    @GameTest(m_177043_ = SOURCE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void npcFormalAccessoryUsesTheSharedAccessorySourceView(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, 0);
        WanderingCultivatorEntity restored = null;
        try {
            ItemStack accessory = marked(ModItems.CLEAR_HEART_PENDANT.get(), "npc-persistent-accessory");
            helper.m_246336_(npc.trySetCultivationEquipmentSlot(
                            4, accessory.m_41777_()),
                    "The formal NPC accessory fixture must equip successfully");
            helper.m_246336_(sameStack(EquipmentSourceView.findAccessory(npc,
                            AccessoryEffect.CLEAR_HEART), accessory),
                    "NPC formal equipment must resolve through the same EquipmentSourceView");

            // The snapshot is taken after equipping, so the fresh entity can only recover the
            // pendant from this tag.
            CompoundTag saved = npc.m_20240_(new CompoundTag());
            restored = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "The restored wandering-cultivator fixture must be constructible");
            // The restored entity is loaded but never added to the level; the check looks only at
            // the equipment it read back.
            restored.m_20258_(saved);
            helper.m_246336_(sameStack(EquipmentSourceView.findAccessory(restored,
                            AccessoryEffect.CLEAR_HEART), accessory),
                    "NPC accessory source and its item NBT must survive entity NBT round-trip");
            helper.m_177412_();
        } finally {
            // Removal runs even when a check throws; restored is still null if a check failed
            // before it was loaded.
            npc.m_146870_();
            if (restored != null) {
                restored.m_146870_();
            }
        }
    }

    /**
     * Checks the two cooldown layers. Committing on an owner and source blocks that owner with any
     * item of the effect, and blocks that item for any owner. A pair that shares neither, and a
     * different effect id, stay ready. The ForGameTest variants take an explicit tick, so the
     * ready boundaries can be probed without waiting.
     */
    @GameTest(m_177043_ = COOLDOWN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void procCooldownsRequireBothOwnerAndItemAndSurviveNbt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = zombie(helper, level);
        Zombie otherOwner = zombie(helper, level);
        Zombie restoredOwner = null;
        try {
            AccessoryEffect effect = AccessoryEffect.THUNDER_PATTERN;
            // Two marked stacks of the same vanilla item differ only by marker, so they act as two
            // separate item instances.
            ItemStack source = marked(Items.f_42398_, "cooldown-source");
            ItemStack freshSource = marked(Items.f_42398_, "fresh-source");
            long now = level.m_46467_();
            // The cooldown ends at now plus the effect's length. The later checks expect the pair
            // to be blocked at readyAt - 1 and ready exactly at readyAt.
            long readyAt = now + effect.cooldownTicks();

            helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(owner, source,
                            effect, now),
                    "A fresh owner and item must begin ready");
            EquipmentProcCooldowns.commitAtForGameTest(owner, source, effect, now);
            // Different item, same owner: only the owner layer can cause this block.
            helper.m_246336_(!EquipmentProcCooldowns.isReadyAtForGameTest(owner, freshSource,
                            effect, now),
                    "The owner cooldown must block a different item of the same effect");
            // Same item, different owner: only the item layer, stored with the stack, can cause
            // this block.
            helper.m_246336_(!EquipmentProcCooldowns.isReadyAtForGameTest(otherOwner, source,
                            effect, now),
                    "The item-instance cooldown must follow the item to a different owner");
            // Neither otherOwner nor freshSource took part in the commit, so this pair must stay
            // ready. A cooldown kept only per effect, for everyone, would fail here.
            helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(otherOwner, freshSource,
                            effect, now),
                    "An unrelated owner with an unrelated item must remain isolated");
            helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(owner, source,
                            AccessoryEffect.BLACK_TORTOISE_GUARD, now),
                    "Cooldown groups must remain isolated by effect id");

            // Both snapshots are taken before the active-ability commit, so they hold only the
            // THUNDER_PATTERN cooldown.
            CompoundTag ownerNbt = owner.m_20240_(new CompoundTag());
            CompoundTag itemNbt = source.m_41739_(new CompoundTag());
            TreasureAbility activeAbility = TreasureAbility.BINDING_DEMON_ROPE;
            ItemStack activeWeapon = marked(ModItems.BINDING_DEMON_ROPE.get(), "active-cooldown-source");
            long activeReadyAt = now + activeAbility.cooldownTicks();
            // A second commit on the same owner, for a treasure ability, is captured separately:
            // in a later owner snapshot and in the rope stack's own tag.
            EquipmentProcCooldowns.commitAtForGameTest(owner, activeWeapon, activeAbility, now);
            CompoundTag ownerWithActiveNbt = owner.m_20240_(new CompoundTag());
            CompoundTag activeWeaponNbt = activeWeapon.m_41739_(new CompoundTag());

            // A new zombie that is never spawned receives the saved tag, and ItemStack rebuilds
            // the source from its tag, so the checks see only what survived serialisation.
            restoredOwner = EntityType.f_20501_.m_20615_(level);
            helper.m_246336_(restoredOwner != null,
                    "The restored cooldown-owner fixture must be constructible");
            restoredOwner.m_20258_(ownerNbt);
            ItemStack restoredSource = ItemStack.m_41712_(itemNbt);
            // Probed at an absolute tick: one tick before readyAt, the restored pair must still be
            // blocked.
            helper.m_246336_(!EquipmentProcCooldowns.isReadyAtForGameTest(restoredOwner,
                            restoredSource, effect, readyAt - 1L),
                    "Owner and item cooldown tags must survive NBT before their ready tick");
            helper.m_246336_(EquipmentProcCooldowns.isReadyAtForGameTest(restoredOwner,
                            restoredSource, effect, readyAt),
                    "Both durable cooldown layers must reopen exactly on the ready tick");
            // Loading the later snapshot replaces the owner data, so the active-ability cooldown
            // is probed at its own boundary, activeReadyAt = now plus the rope's cooldown length.
            restoredOwner.m_20258_(ownerWithActiveNbt);
            ItemStack restoredActiveWeapon = ItemStack.m_41712_(activeWeaponNbt);
            helper.m_246336_(!EquipmentProcCooldowns.isReadyAtForGameTest(restoredOwner,
                            restoredActiveWeapon, activeAbility, activeReadyAt - 1L)
                            && EquipmentProcCooldowns.isReadyAtForGameTest(restoredOwner,
                            restoredActiveWeapon, activeAbility, activeReadyAt),
                    "Active-weapon owner and item cooldown tags must survive NBT and reopen "
                            + "exactly on their ready tick");
            helper.m_177412_();
        } finally {
            owner.m_146870_();
            otherOwner.m_146870_();
            if (restoredOwner != null) {
                restoredOwner.m_146870_();
            }
        }
    }

    /**
     * Player owner cooldowns must sit under the PlayerPersisted compound of the persistent data,
     * so that copying that compound carries them to another player. NPC owner cooldowns must stay
     * on the owner without editing the source stack.
     */
    @GameTest(m_177043_ = COOLDOWN_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void playerCooldownSurvivesCloneWhileNpcTradeStackStaysStable(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "persisted-cooldown-owner");
        ServerPlayer clone = player(helper, level, "persisted-cooldown-clone");
        WanderingCultivatorEntity npc = npc(helper, level, 0);
        try {
            AccessoryEffect effect = AccessoryEffect.THUNDER_PATTERN;
            ItemStack playerSource = marked(ModItems.THUNDER_PATTERN_RING.get(),
                    "player-cooldown-source");
            // The real commit and isReady are used here, not the tick-explicit variants, so the
            // current game time decides readiness.
            EquipmentProcCooldowns.commit(player, playerSource, effect);
            // The compound is read after the commit and must contain the cooldown key.
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            helper.m_246336_(persisted.m_128441_("TeldavoEquipmentProcCooldowns"),
                    "Player owner cooldown must live under PlayerPersisted for death clones");
            // The clone receives a copy of the compound. It must then be blocked even with a fresh
            // ring that never had a cooldown, which proves the owner layer came across.
            clone.getPersistentData().m_128365_("PlayerPersisted", persisted.m_6426_());
            helper.m_246336_(!EquipmentProcCooldowns.isReady(clone,
                            marked(ModItems.THUNDER_PATTERN_RING.get(), "fresh-after-clone"), effect),
                    "A copied PlayerPersisted owner cooldown must block a fresh item after clone");

            ItemStack npcSource = marked(ModItems.THUNDER_PATTERN_RING.get(),
                    "npc-trade-stable-source");
            // beforeProc is copied before the commit. Comparing against it shows the commit left
            // the NPC's stack with the same count and the same result under the stack comparison.
            ItemStack beforeProc = npcSource.m_41777_();
            EquipmentProcCooldowns.commit(npc, npcSource, effect);
            helper.m_246336_(sameStack(npcSource, beforeProc)
                            && !EquipmentProcCooldowns.isReady(npc,
                            marked(ModItems.THUNDER_PATTERN_RING.get(), "npc-fresh-source"), effect),
                    "NPC cooldown must be owner-durable without mutating trade inventory NBT");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            cleanupPlayer(level, player);
            cleanupPlayer(level, clone);
        }
    }

    /**
     * Calls EquipmentEffectHandler.onLivingHurt directly with hand-built events. First, a
     * 20-damage hit comes from a thunder-ring wearer against a wearer of the tortoise mirror. Then
     * a 10-damage hit is built from the victim and a second ring wearer, and it must leave the
     * amount and that ring's cooldown untouched.
     */
    @GameTest(m_177043_ = COMBAT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void blackTortoiseAndThunderProcThroughLivingHurtAuthority(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity victim = npc(helper, level, 1);
        WanderingCultivatorEntity attacker = npc(helper, level, 2);
        WanderingCultivatorEntity indirectAttacker = npc(helper, level, 3);
        try {
            ItemStack guard = marked(ModItems.BLACK_TORTOISE_HEART_MIRROR.get(), "guard-source");
            ItemStack thunder = marked(ModItems.THUNDER_PATTERN_RING.get(), "thunder-source");
            victim.trySetCultivationEquipmentSlot(4,
                    guard);
            attacker.trySetCultivationEquipmentSlot(4,
                    thunder);
            ItemStack indirectThunder = marked(ModItems.THUNDER_PATTERN_RING.get(),
                    "indirect-thunder-source");
            indirectAttacker.trySetCultivationEquipmentSlot(4,
                    indirectThunder);
            // Full health gives a fixed baseline for the check that the ring does not hurt the
            // victim a second time.
            victim.m_21153_(victim.m_21233_());

            float healthBeforeThunder = victim.m_21223_();
            // The expected 19 encodes the order in the message: the guard reduces 20 to 15, then
            // the ring adds 4.
            LivingHurtEvent event = new LivingHurtEvent(victim,
                    level.m_269111_().m_269333_(attacker), 20.0F);
            EquipmentEffectHandler.onLivingHurt(event);
            helper.m_246336_(Math.abs(event.getAmount() - 19.0F) < 0.0001F,
                    "Black Tortoise must reduce the hit to 15 before Thunder Pattern adds 4");
            // The handler works on the event's amount, so the victim's health must be exactly what
            // it was; any nested hurt call from the ring would lower it.
            helper.m_246336_(victim.m_21223_() == healthBeforeThunder,
                    "Thunder Pattern must modify this authority event without nested hurt reentry");
            helper.m_246336_(!EquipmentProcCooldowns.isReady(victim, guard,
                            AccessoryEffect.BLACK_TORTOISE_GUARD)
                            && !EquipmentProcCooldowns.isReady(attacker, thunder,
                            AccessoryEffect.THUNDER_PATTERN),
                    "A real guard and thunder proc must commit both source cooldowns");

            // This source is built from two entities, the victim and the second ring wearer,
            // unlike the single-entity source above. The ring must not treat it as a direct hit,
            // so both the amount and that ring's cooldown stay unchanged.
            LivingHurtEvent indirect = new LivingHurtEvent(victim,
                    level.m_269111_().m_269104_(victim, indirectAttacker), 10.0F);
            EquipmentEffectHandler.onLivingHurt(indirect);
            helper.m_246336_(Math.abs(indirect.getAmount() - 10.0F) < 0.0001F
                            && EquipmentProcCooldowns.isReady(indirectAttacker, indirectThunder,
                            AccessoryEffect.THUNDER_PATTERN),
                    "Projectile or indirect damage must not trigger the direct-hit ring");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            attacker.m_146870_();
            indirectAttacker.m_146870_();
        }
    }

    /**
     * Checks that active treasures apply damage, slowdown and knockback only where damage is
     * accepted. Three targets must come out unchanged after a seal activation and a fan
     * activation: an NPC inside its vanilla hurt-cooldown window, a player in soul state, and a
     * zombie just outside the seal's circular radius.
     */
    @GameTest(m_177043_ = COMBAT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void activeTreasureCrowdControlRequiresEligibleAcceptedDamage(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = npc(helper, level, 1);
        WanderingCultivatorEntity invulnerableTarget = npc(helper, level, 2);
        // The owner (salt 1) stands at x=5, z=4. This zombie at x=9, z=8 is 4 blocks off on both
        // axes, about 5.66 blocks away horizontally. That is inside a square box of half-width 5
        // but outside a five-block circle.
        Zombie outsideSealRadius = combatZombie(helper, level, new BlockPos(9, 3, 8));
        ServerPlayer soulTarget = player(helper, level, "treasure-soul-target");
        try {
            // The soul target stands at x=7, z=4, two blocks in front of the owner along +X.
            BlockPos soulPos = helper.m_177449_(new BlockPos(7, 3, 4));
            soulTarget.m_7678_(soulPos.m_123341_() + 0.5D, soulPos.m_123342_(), soulPos.m_123343_() + 0.5D,
                    0.0F, 0.0F);
            CultivationCapability.get(soulTarget).orElseThrow().setSoulState(true);
            float soulHealth = soulTarget.m_21223_();
            float outsideHealth = outsideSealRadius.m_21223_();

            invulnerableTarget.m_21153_(invulnerableTarget.m_21233_());
            // The first 10-damage hit must be accepted and leave the NPC alive, so the fixture
            // enters its hurt-cooldown window. The seal's later hit is then expected to be
            // refused.
            helper.m_246336_(invulnerableTarget.m_6469_(level.m_269111_().m_269425_(), 10.0F)
                            && invulnerableTarget.m_6084_(),
                    "The fixture must enter a real vanilla hurt-cooldown window");
            float rejectedTargetHealth = invulnerableTarget.m_21223_();
            // Velocities are zeroed so any leaked knockback shows as a squared length above 1e-9.
            invulnerableTarget.m_20256_(Vec3.f_82478_);
            soulTarget.m_20256_(Vec3.f_82478_);
            // The hurt-cooldown target must still pass the owner's target selection, so the only
            // reason left for a refused hit is damage authority itself.
            helper.m_246336_(owner.m_6779_(invulnerableTarget),
                    "The hurt-cooldown fixture must still pass vanilla target selection");

            // Qi is set to 1000 of 1000 before each activation so that cost never limits
            // admission.
            owner.setCombatQiForGameTest(1_000L, 1_000L);
            ItemStack seal = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "cc-gate-seal");
            TreasureAbilityService.ActivationResult sealResult =
                    TreasureAbilityService.activate(owner, TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL,
                            seal);
            // All three parts of the rejection are checked together: health equal to the value
            // after the first hit, no slowdown effect, and no velocity.
            helper.m_246336_(sealResult.success()
                            && invulnerableTarget.m_21223_() == rejectedTargetHealth
                            && !invulnerableTarget.m_21023_(MobEffects.f_19597_)
                            && invulnerableTarget.m_20184_().m_82556_() < 1.0e-9,
                    "A rejected seal hit must not leak slowdown or knockback past damage authority");
            helper.m_246336_(soulTarget.m_21223_() == soulHealth
                            && !soulTarget.m_21023_(MobEffects.f_19597_)
                            && soulTarget.m_20184_().m_82556_() < 1.0e-9,
                    "An ordinary active treasure must not damage or control a soul-state target");
            helper.m_246336_(outsideSealRadius.m_21223_() == outsideHealth
                            && !outsideSealRadius.m_21023_(MobEffects.f_19597_),
                    "The seal AABB corner beyond its true five-block radius must stay untouched");

            // Qi is refilled after the seal's cost. Yaw -90 turns the owner toward +X, where the
            // targets stand, so the fan's gust reaches them.
            owner.setCombatQiForGameTest(1_000L, 1_000L);
            owner.m_146922_(-90.0F);
            owner.m_5616_(-90.0F);
            invulnerableTarget.m_20256_(Vec3.f_82478_);
            soulTarget.m_20256_(Vec3.f_82478_);
            ItemStack fan = marked(ModItems.AZURE_WIND_FAN.get(), "cc-gate-fan");
            TreasureAbilityService.ActivationResult fanResult =
                    TreasureAbilityService.activate(owner, TreasureAbility.AZURE_WIND_FAN, fan);
            helper.m_246336_(fanResult.success()
                            && invulnerableTarget.m_21223_() == rejectedTargetHealth
                            && invulnerableTarget.m_20184_().m_82556_() < 1.0e-9
                            && soulTarget.m_21223_() == soulHealth
                            && soulTarget.m_20184_().m_82556_() < 1.0e-9,
                    "A rejected or soul-ineligible fan hit must not leak damage or knockback");
            helper.m_177412_();
        } finally {
            // The finally block clears the constructs in the arena, the fan gust registry and the
            // soul flag before the fake player is quarantined, so later tests start clean.
            clearM1Constructs(helper, level);
            AzureFanGustHandler.clearForGameTest();
            owner.m_146870_();
            invulnerableTarget.m_146870_();
            outsideSealRadius.m_146870_();
            CultivationCapability.get(soulTarget).ifPresent(data -> data.setSoulState(false));
            cleanupPlayer(level, soulTarget);
        }
    }

    /**
     * Walks the gourd's admission outcomes in order. Full qi is refused without a cooldown. Qi of
     * 400 out of 1000 is restored to 700. Immediate reuse is blocked by the cooldown just
     * committed. A mismatched item and an empty stack both fail as invalid_state with qi
     * unchanged. A player is blocked by their item cooldown.
     */
    @GameTest(m_177043_ = TREASURE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void spiritNurturingGourdRestoresNpcAndRejectsInvalidStates(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, 3);
        ServerPlayer cooldownPlayer = player(helper, level, "gourd-cooldown");
        try {
            ItemStack gourd = marked(ModItems.SPIRIT_NURTURING_GOURD.get(), "npc-gourd");
            npc.setCombatQiForGameTest(1_000L, 1_000L);
            TreasureAbilityService.ActivationResult full = TreasureAbilityService.activate(
                    npc, TreasureAbility.SPIRIT_NURTURING_GOURD, gourd);
            // The message key and the still-ready cooldown are checked together, so a refusal that
            // still committed its cooldown fails the test.
            helper.m_246336_(!full.success()
                            && "message.teldavo_cultivation.treasure.qi_full".equals(full.messageKey())
                            && EquipmentProcCooldowns.isReady(npc, gourd,
                            TreasureAbility.SPIRIT_NURTURING_GOURD),
                    "A full-qi gourd rejection must not commit its cooldown");

            // Worked number: starting from 400 with a max of 1000, the expected 700 means 300, or
            // 30% of max, is restored.
            npc.setCombatQiForGameTest(400L, 1_000L);
            TreasureAbilityService.ActivationResult restored = TreasureAbilityService.activate(
                    npc, TreasureAbility.SPIRIT_NURTURING_GOURD, gourd);
            helper.m_246336_(restored.success() && npc.getCurrentQi() == 700L,
                    "The NPC gourd path must restore its tier share of max qi through shared authority");

            TreasureAbilityService.ActivationResult activeCooldown =
                    TreasureAbilityService.activate(npc, TreasureAbility.SPIRIT_NURTURING_GOURD, gourd);
            helper.m_246336_(!activeCooldown.success()
                            && "message.teldavo_cultivation.treasure.cooldown"
                            .equals(activeCooldown.messageKey()),
                    "A successful gourd use must block an immediate second activation");

            // Qi is captured after the successful use, so the mismatch check compares against the
            // value after the restore.
            long qiBeforeMismatch = npc.getCurrentQi();
            TreasureAbilityService.ActivationResult mismatch = TreasureAbilityService.activate(
                    npc, TreasureAbility.SPIRIT_NURTURING_GOURD,
                    marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "ability-mismatch"));
            helper.m_246336_(!mismatch.success()
                            && "message.teldavo_cultivation.treasure.invalid_state"
                            .equals(mismatch.messageKey())
                            && npc.getCurrentQi() == qiBeforeMismatch,
                    "A mismatched item and requested ability must fail closed without mutation");

            // ItemStack.f_41583_ is the shared empty stack; activation must treat it as invalid
            // rather than as a gourd.
            TreasureAbilityService.ActivationResult invalid = TreasureAbilityService.activate(
                    npc, TreasureAbility.SPIRIT_NURTURING_GOURD, ItemStack.f_41583_);
            helper.m_246336_(!invalid.success()
                            && "message.teldavo_cultivation.treasure.invalid_state"
                            .equals(invalid.messageKey()),
                    "An empty source must fail closed as an invalid treasure state");

            // A fresh player and stack are used, so the NPC's gourd cooldown plays no part; only
            // the player's own item cooldown can cause this refusal.
            ItemStack playerGourd = marked(ModItems.SPIRIT_NURTURING_GOURD.get(), "cooldown-gourd");
            cooldownPlayer.m_36335_().m_41524_(playerGourd.m_41720_(),
                    TreasureAbility.SPIRIT_NURTURING_GOURD.cooldownTicks());
            TreasureAbilityService.ActivationResult cooldown = TreasureAbilityService.activate(
                    cooldownPlayer, TreasureAbility.SPIRIT_NURTURING_GOURD, playerGourd);
            helper.m_246336_(!cooldown.success()
                            && "message.teldavo_cultivation.treasure.cooldown"
                            .equals(cooldown.messageKey()),
                    "A player item cooldown must reject activation before qi or visuals mutate");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            cleanupPlayer(level, cooldownPlayer);
        }
    }

    /**
     * Activates every TreasureAbility through the shared service on an NPC, against a zombie. Each
     * use is checked for admission, the exact qi charge, the cooldown commit, an unchanged source
     * stack and the immediate-retry rule; the retired shield bash must fail instead. A second NPC
     * is then reduced to one carried seal, and the production combat goal must admit it and
     * execute it.
     */
    @GameTest(m_177043_ = TREASURE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 120)
    public static void npcCombatAdapterUsesEveryCarriedTreasureAndGoalAdmission(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, 1);
        WanderingCultivatorEntity goalNpc = npc(helper, level, 0);
        Zombie target = combatZombie(helper, level, new BlockPos(7, 3, 4));
        Zombie goalTarget = combatZombie(helper, level, new BlockPos(6, 3, 8));
        try {
            // Max health is raised to 2000 on both targets and the goal NPC so that many treasure
            // hits in a row cannot kill them. The null checks skip the raise when the attribute is
            // absent.
            AttributeInstance targetMaxHealth = target.m_21051_(Attributes.f_22276_);
            if (targetMaxHealth != null) {
                targetMaxHealth.m_22100_(2_000.0D);
            }
            target.m_21153_(target.m_21233_());
            AttributeInstance goalTargetMaxHealth = goalTarget.m_21051_(Attributes.f_22276_);
            if (goalTargetMaxHealth != null) {
                goalTargetMaxHealth.m_22100_(2_000.0D);
            }
            goalTarget.m_21153_(goalTarget.m_21233_());
            BlockPos goalNpcHome = helper.m_177449_(new BlockPos(4, 3, 8));
            goalNpc.m_7678_(goalNpcHome.m_123341_() + 0.5D, goalNpcHome.m_123342_(), goalNpcHome.m_123343_() + 0.5D,
                    0.0F, 0.0F);
            AttributeInstance goalNpcMaxHealth = goalNpc.m_21051_(Attributes.f_22276_);
            if (goalNpcMaxHealth != null) {
                goalNpcMaxHealth.m_22100_(2_000.0D);
            }
            goalNpc.m_21153_(goalNpc.m_21233_());

            // Reflection reaches the private source factory. The source must name the NPC as both
            // causing and direct entity, and must carry neither of the two vanilla damage types,
            // per the message about melee handlers.
            DamageSource treasureSource = invokeTreasureDamageSource(npc);
            helper.m_246336_(treasureSource.m_7639_() == npc
                            && treasureSource.m_7640_() == npc
                            && !treasureSource.m_276093_(DamageTypes.f_268464_)
                            && !treasureSource.m_276093_(DamageTypes.f_268566_),
                    "Treasure damage must preserve its caster without entering melee handlers");

            // The setting is saved and then forced on so that abilities cannot break the
            // corridor's blocks. The inner finally restores the earlier value even if a check
            // throws.
            boolean terrainForcedOffBefore =
                    ModCommonConfig.spellTerrainDestructionForceDisabled();
            ModCommonConfig.setSpellTerrainDestructionForceDisabled(true);
            try {
                // The corridor from the sibling test class is prepared once, before the loop.
                TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 4, 13, 3, 5);
                for (TreasureAbility ability : TreasureAbility.values()) {
                    if (ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH) {
                        helper.m_246336_(!TreasureAbilityService.activate(npc, ability,
                                                marked(itemForAbility(ability), "retired-bash"), target)
                                        .success(),
                                "A retired treasure ability must stay unreachable through its item");
                        continue;
                    }

                    // Reset before each ability: the NPC's carried state, its cultivation slots
                    // and main hand are cleared, the global ready-at tag is removed, both actors
                    // are repositioned and both healths refilled. Each ability then starts from
                    // the same state, whatever the previous one did.
                    npc.m_35311_().m_6211_();
                    clearNpcCultivationLoadout(npc);
                    npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                    // Removing this key before every activation keeps what the previous ability's
                    // use wrote on the NPC from affecting the next one's admission.
                    npc.getPersistentData().m_128473_("TeldavoNpcTreasureGlobalReadyAt");
                    resetTreasureAbilityActors(helper, npc, target);
                    npc.m_21153_(npc.m_21233_());
                    target.m_21153_(target.m_21233_());
                    // Several resets follow the health refill, so no earlier hit leaves state on
                    // the target.
                    target.f_19802_ = 0;
                    target.m_21219_();
                    target.m_20095_();

                    ItemStack source = marked(itemForAbility(ability),
                            "npc-active-" + ability.id());
                    ItemStack beforeUse = source.m_41777_();
                    // TieredWeapon items go in the main hand and every other treasure goes in
                    // cultivation slot 0; hasCarriedActiveTreasure must see either placement.
                    if (source.m_41720_() instanceof TieredWeapon) {
                        npc.m_8061_(EquipmentSlot.MAINHAND, source);
                    } else {
                        npc.trySetCultivationEquipmentSlot(0,
                                source);
                    }
                    // The gourd starts at 250 so there is room to restore: 250 + 300 (30% of 1000,
                    // as in the gourd test) gives its expected 550. Every other ability starts
                    // full and must end at 1000 minus effectiveQiCost.
                    long startQi = ability == TreasureAbility.SPIRIT_NURTURING_GOURD
                            ? 250L : 1_000L;
                    npc.setCombatQiForGameTest(startQi, 1_000L);
                    long effectiveCost = TreasureAbilityService.effectiveQiCost(npc, ability);
                    helper.m_246336_(NpcSpellCaster.hasCarriedActiveTreasure(npc),
                            "The combat admission probe must see " + ability.id());
                    TreasureAbilityService.ActivationResult outcome =
                            TreasureAbilityService.activate(npc, ability, source, target);
                    long expectedQi = ability == TreasureAbility.SPIRIT_NURTURING_GOURD
                            ? 550L : startQi - effectiveCost;
                    // With zero cooldown ticks, the ability must still be ready after use. The
                    // check below compares isReady against this flag, so both directions are
                    // tested.
                    boolean usesCooldown = ability.cooldownTicks() > 0;
                    // Only the two storm-imbue abilities may change the stack, because they stamp
                    // an expiry into the blade in the main hand.
                    boolean stackMayChange = ability == TreasureAbility.PEACH_SWORD_STORM_IMBUE
                            || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE;

                    helper.m_246336_(outcome.success(),
                            "Shared NPC preparation must admit the supported fixture for " + ability.id());
                    helper.m_246336_(npc.getCurrentQi() == expectedQi,
                            "Shared NPC authority must charge the effective Qi cost for " + ability.id());
                    // isReady must be false exactly when the ability has a cooldown and true when
                    // it has none.
                    helper.m_246336_(
                            EquipmentProcCooldowns.isReady(npc, source, ability) != usesCooldown,
                            "Shared NPC authority must preserve the exact cooldown contract for "
                                    + ability.id());
                    helper.m_246336_(stackMayChange || sameStack(source, beforeUse),
                            "Shared NPC activation must not mutate an unrelated source stack for "
                                    + ability.id());
                    if (stackMayChange) {
                        helper.m_246336_(StormImbueState.isImbued(npc.m_21205_(),
                                        PeachSwordStormImbueHandler.sharedGameTime(npc)),
                                "\u9644\u8eab must stamp a live expiry into the main-hand blade's NBT for "
                                        + ability.id());
                    }
                    // 重试前把施法者与目标复位
                    if (ability == TreasureAbility.AZURE_DRAGON_GALE_DASH) {
                        resetTreasureAbilityActors(helper, npc, target);
                    }
                    // The expiry is read before the retry for every ability, but it is compared
                    // only in the imbue branch.
                    long expiryBeforeRetry = StormImbueState.imbueExpiry(npc.m_21205_());
                    TreasureAbilityService.ActivationResult immediateRetry =
                            TreasureAbilityService.activate(npc, ability, source, target);
                    // Retry rules by kind. A live imbue and a full shield ring must refuse without
                    // charging. Other cooldown abilities must refuse. Zero-cooldown abilities must
                    // succeed and charge again: with cost c, qi goes from 1000 - c to 1000 - 2c.
                    if (stackMayChange) {
                        helper.m_246336_(!immediateRetry.success()
                                        && npc.getCurrentQi() == expectedQi
                                        && StormImbueState.imbueExpiry(npc.m_21205_())
                                        == expiryBeforeRetry,
                                "A still-live \u9644\u8eab must no-op for free instead of re-paying: "
                                        + ability.id());
                    } else if (ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION) {
                        helper.m_246336_(!immediateRetry.success()
                                        && npc.getCurrentQi() == expectedQi
                                        && UnbreakableShieldOrbitHandler.remainingShields(npc)
                                        == TreasureTierScaling.shieldCount(
                                        TreasureTierScaling.tierOf(source)),
                                "A still-full \u4e0d\u6ec5\u58c1\u58d8 ring must no-op for free instead of re-paying");
                    } else if (usesCooldown) {
                        helper.m_246336_(!immediateRetry.success(),
                                "A cooldown-bearing ability must reject an immediate retry for " + ability.id());
                    } else {
                        helper.m_246336_(immediateRetry.success()
                                        && npc.getCurrentQi() == expectedQi - effectiveCost
                                        && EquipmentProcCooldowns.isReady(npc, source, ability),
                                "A zero-cooldown ability must immediately admit and charge a new use for "
                                        + ability.id());
                    }
                }
            } finally {
                // Shield orbit state and the terrain setting are restored even if one ability's
                // checks fail.
                UnbreakableShieldOrbitHandler.clear(npc);
                ModCommonConfig.setSpellTerrainDestructionForceDisabled(terrainForcedOffBefore);
            }

            // 忘掉全部法术，只留法宝驱动战斗目标
            for (String spellId : new ArrayList<>(goalNpc.getSpellIds())) {
                // The loop walks a copy of the spell id list, so forgetting spells cannot disturb
                // the iteration. Ids with no Spell give null and are skipped.
                Spell spell = Spell.byId(spellId);
                if (spell != null) {
                    goalNpc.forgetSpellForGameTest(spell);
                }
            }
            goalNpc.m_35311_().m_6211_();
            clearNpcCultivationLoadout(goalNpc);
            goalNpc.m_21153_(goalNpc.m_21233_());
            ItemStack goalSeal = marked(ModItems.MOUNTAIN_SUPPRESSING_SEAL.get(), "goal-active-seal");
            goalNpc.trySetCultivationEquipmentSlot(0,
                    goalSeal);
            // Full qi; the target is then handed to two setters, and the diagnostic string below
            // reports both relations.
            goalNpc.setCombatQiForGameTest(1_000L, 1_000L);
            goalNpc.m_6703_(goalTarget);
            goalNpc.m_6710_(goalTarget);

            goalTarget.m_20095_();
            goalTarget.m_21219_();
            goalTarget.m_21153_(goalTarget.m_21233_());
            goalTarget.f_19802_ = 0;
            goalTarget.m_20256_(Vec3.f_82478_);
            // goalTarget is moved to x=6, z=8, two blocks along X from the goal NPC's home at x=4,
            // z=8.
            BlockPos goalTargetPos = helper.m_177449_(new BlockPos(6, 3, 8));
            goalTarget.m_7678_(goalTargetPos.m_123341_() + 0.5D, goalTargetPos.m_123342_(),
                    goalTargetPos.m_123343_() + 0.5D, 0.0F, 0.0F);
            AzureFanGustHandler.clearForGameTest();

            CultivatorSpellAttackGoal goal =
                    new CultivatorSpellAttackGoal(goalNpc);
            // A snapshot of every admission input, built before the goal runs and appended to the
            // failure message, so a refusal shows which condition blocked it.
            String admissionState = "suppressed=" + goalNpc.isCombatActionSuppressedByControl()
                    + " canUseTarget=" + goalNpc.canUseCombatTarget(goalTarget)
                    + " canAttack=" + goalNpc.canAttackCombatTarget(goalTarget)
                    + " los=" + goalNpc.m_142582_(goalTarget)
                    + " dist=" + String.format("%.2f", goalNpc.m_20270_(goalTarget))
                    + " pursuit=" + goalNpc.combatPursuitRange()
                    + " targetSlot=" + (goalNpc.m_5448_() == goalTarget)
                    + " canUseAtTarget=" + TreasureAbilityService.canUseAtTarget(
                    goalNpc, TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL, goalTarget)
                    + " usableTreasure=" + NpcSpellCaster.hasUsableCarriedTreasure(goalNpc, goalTarget)
                    + " qi=" + goalNpc.getCurrentQi()
                    + " alive=" + goalTarget.m_6084_()
                    + " removed=" + goalTarget.m_213877_()
                    + " sameLevel=" + (goalTarget.m_9236_() == goalNpc.m_9236_())
                    + " heartDemon=" + goalNpc.isHeartDemonTrial()
                    + " soulState=" + goalNpc.isNpcSoulState()
                    + " morality=" + goalNpc.getMorality()
                    + " lastHurtBy=" + (goalNpc.m_21188_() == goalTarget)
                    + " sectOk=" + SectCombatHandler.canTargetOffensiveEffect(goalNpc, goalTarget)
                    + " soulOk=" + SoulStateHandler.canOrdinaryAffect(goalNpc, goalTarget)
                    + " senses=" + goalNpc.canSenseCombatTarget(goalTarget)
                    + " health=" + goalTarget.m_21223_();
            helper.m_246336_(goal.m_8036_(),
                    "A treasure-only NPC must be admitted to the production combat goal; "
                            + admissionState);
            goal.m_8056_();
            // Expected qi is 1000 minus the seal's plain qiCost. The seal cooldown must also be
            // committed, and the goal's decision delay must be positive afterwards, showing the
            // goal throttles itself.
            helper.m_246336_(goalNpc.getCurrentQi()
                            == 1_000L - TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL.qiCost()
                            && !EquipmentProcCooldowns.isReady(goalNpc, goalSeal,
                            TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL)
                            && goal.decisionDelayForGameTest() > 0,
                    "The production combat goal must execute and throttle its carried treasure");
            helper.m_177412_();
        } finally {
            // Rope, orb and talisman entities and seal state left by the loop are cleared before
            // the actors are removed.
            clearM1Constructs(helper, level);
            npc.m_146870_();
            goalNpc.m_146870_();
            target.m_146870_();
            goalTarget.m_146870_();
        }
    }

    /**
     * Checks three things. Time Stasis on the caster aborts the rope before qi, cooldown or target
     * state change. A rope thrown at a stopped target binds it without adding slowdown. The
     * thunderstruck imbue charges 20 qi and stamps a 400-tick expiry on the sword passed in.
     */
    @GameTest(m_177043_ = TREASURE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 120)
    public static void secondBatchActivesPrepareBeforeQiAndWeaponDamageScalesFromTier(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity owner = npc(helper, level, 1);
        Zombie target = combatZombie(helper, level, new BlockPos(7, 3, 4));
        try {
            // The owner stands at x=5, z=4 facing yaw -90 toward +X, where the target zombie
            // stands at x=7.
            BlockPos ownerPos = helper.m_177449_(new BlockPos(5, 3, 4));
            owner.m_7678_(ownerPos.m_123341_() + 0.5D, ownerPos.m_123342_(), ownerPos.m_123343_() + 0.5D,
                    -90.0F, 0.0F);
            owner.m_5616_(-90.0F);
            owner.setCombatQiForGameTest(500L, 1_000L);
            ItemStack rope = marked(ModItems.BINDING_DEMON_ROPE.get(), "stasis-prepare-rope");

            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(owner, 40),
                    "The caster fixture must enter authoritative Time Stasis");
            float stoppedTargetHealth = target.m_21223_();
            TreasureAbilityService.ActivationResult stopped = TreasureAbilityService.activate(
                    owner, TreasureAbility.BINDING_DEMON_ROPE, rope, target);
            // Qi still at 500 and the cooldown still ready show that preparation failed before
            // either commit.
            helper.m_246336_(!stopped.success() && owner.getCurrentQi() == 500L
                            && EquipmentProcCooldowns.isReady(owner, rope,
                            TreasureAbility.BINDING_DEMON_ROPE)
                            && close(target.m_21223_(), stoppedTargetHealth)
                            && !target.m_21023_(MobEffects.f_19597_),
                    "A stopped caster must fail preparation before Qi and cooldown commit");
            // The caster's stasis is cleared before the second cast, so only the target is
            // stopped.
            TimeStasisHandler.clearEntityRuntime(owner);

            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 40),
                    "The target fixture must enter authoritative Time Stasis");
            TreasureAbilityService.ActivationResult ropeCast = TreasureAbilityService.activate(
                    owner, TreasureAbility.BINDING_DEMON_ROPE, rope, target);
            // Ropes are collected in a 32-block expansion of the target's box right after the
            // cast. The list is then ticked by hand 24 times, skipping removed ropes, so binding
            // happens without waiting for server ticks.
            List<BindingRopeEntity> thrownRopes = level.m_45976_(BindingRopeEntity.class,
                    target.m_20191_().m_82400_(32.0D));
            for (int tick = 0; tick < 24; tick++) {
                for (BindingRopeEntity thrown : thrownRopes) {
                    if (!thrown.m_213877_()) {
                        thrown.m_8119_();
                    }
                }
            }
            // Worked number: 500 - 400 = 100 qi charged once. Exactly one rope must exist, in the
            // BOUND phase on this target, and the stopped target must still have no slowdown.
            helper.m_246336_(ropeCast.success() && owner.getCurrentQi() == 400L
                            && thrownRopes.size() == 1
                            && thrownRopes.get(0).phase() == BindingRopeEntity.Phase.BOUND
                            && thrownRopes.get(0).boundTargetId() == target.m_19879_()
                            && !target.m_21023_(MobEffects.f_19597_),
                    "A thrown rope must charge once, wrap a stopped target, and still refuse to "
                            + "stack Binding Demon Rope control onto Time Stasis");
            // Ropes are removed and the target's stasis cleared before the sword check, so neither
            // can affect it.
            for (BindingRopeEntity thrown : thrownRopes) {
                thrown.m_146870_();
            }
            TimeStasisHandler.clearEntityRuntime(target);

            owner.setCombatQiForGameTest(1_000L, 1_000L);
            target.m_21153_(target.m_21233_());
            target.f_19802_ = 0;
            target.m_21219_();
            // Qi is reset to 1000 so the expected 980 isolates the imbue's 20 qi cost.
            ItemStack sword = marked(ModItems.THUNDERSTRUCK_PEACH_SWORD.get(), "storm-imbue-sword");
            TreasureAbilityService.ActivationResult swordCast = TreasureAbilityService.activate(
                    owner, TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE, sword, target);
            // imbuedAt is read after the cast; expiry - imbuedAt must be exactly 400, so no tick
            // may pass between the cast and this read.
            long imbuedAt = level.m_7654_().m_129783_().m_46467_();
            helper.m_246336_(swordCast.success() && owner.getCurrentQi() == 980L
                            && StormImbueState.isImbued(sword, imbuedAt)
                            && StormImbueState.imbueExpiry(sword) - imbuedAt == 400L
                            && EquipmentProcCooldowns.isReady(owner, sword,
                            TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE),
                    "\u96f7\u9706\u9644\u8eab must cost 20 Qi, write a full 400-tick stamp onto the handed blade "
                            + "and stay cooldown-free");
            helper.m_177412_();
        } finally {
            clearM1Constructs(helper, level);
            TimeStasisHandler.clearEntityRuntime(owner);
            TimeStasisHandler.clearEntityRuntime(target);
            owner.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Calls the damage and tick handlers by hand on an NPC wearing three accessories in slots 4 to
     * 6, checking each proc and its cooldown commit. It then checks that a soul-state player
     * wearing the fire charm is left burning, with no effect added and the cooldown still ready.
     */
    @GameTest(m_177043_ = COMBAT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void secondBatchAccessoriesUseAcceptedDamageAndSharedOwnerRules(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity wearer = npc(helper, level, 1);
        WanderingCultivatorEntity attacker = npc(helper, level, 3);
        ServerPlayer soulWearer = player(helper, level, "second-batch-soul-accessory");
        try {
            ItemStack fireCharm = marked(ModItems.FIRE_CLEANSING_CHARM.get(), "fire-cleansing-source");
            ItemStack anklet = marked(ModItems.WINDSTEP_ANKLET.get(), "windstep-source");
            ItemStack bracelet = marked(ModItems.REJUVENATING_WOOD_BRACELET.get(), "rejuvenating-source");
            wearer.trySetCultivationEquipmentSlot(4, fireCharm);
            wearer.trySetCultivationEquipmentSlot(5,
                    anklet);
            wearer.trySetCultivationEquipmentSlot(6,
                    bracelet);

            // The wearer is set alight first, so extinguishing can be observed.
            wearer.m_20254_(8);
            EquipmentEffectHandler.onLivingDamage(new LivingDamageEvent(wearer,
                    level.m_269111_().m_269549_(), 2.0F));
            helper.m_246336_(!wearer.m_6060_() && wearer.m_21023_(MobEffects.f_19607_)
                            && !EquipmentProcCooldowns.isReady(wearer, fireCharm,
                            AccessoryEffect.FIRE_CLEANSING),
                    "An accepted fire-damage edge must extinguish and ward both player/NPC "
                            + "equipment owners through one authority path");

            // Damage comes from a living NPC source, the case the anklet needs; the effect
            // amplifier of 1 is the level II named in the message.
            EquipmentEffectHandler.onLivingDamage(new LivingDamageEvent(wearer,
                    level.m_269111_().m_269333_(attacker), 3.0F));
            helper.m_246336_(wearer.m_21023_(MobEffects.f_19596_)
                            && wearer.m_21124_(MobEffects.f_19596_).m_19564_() == 1
                            && !EquipmentProcCooldowns.isReady(wearer, anklet,
                            AccessoryEffect.WINDSTEP),
                    "A real living attacker must trigger Windstep II exactly at final damage");

            // Health is set to 20% of max, for example 4 of 20. The tick must then add exactly 6,
            // add an effect, and commit the bracelet's cooldown.
            wearer.m_21153_(wearer.m_21233_() * 0.20F);
            wearer.f_19797_ = 10;
            float beforeHeal = wearer.m_21223_();
            EquipmentEffectHandler.onLivingTick(new LivingEvent.LivingTickEvent(wearer));
            helper.m_246336_(close(wearer.m_21223_(),
                            beforeHeal + 6.0F)
                            && wearer.m_21023_(MobEffects.f_19605_)
                            && !EquipmentProcCooldowns.isReady(wearer, bracelet,
                            AccessoryEffect.REJUVENATING_WOOD),
                    "The wood bracelet must commit only after real low-health healing");

            // The same fire charm on a player in soul state: the fire must remain, no effect is
            // added and the cooldown stays ready.
            CultivationData soulData = CultivationCapability.get(soulWearer).orElseThrow();
            ItemStack soulCharm = marked(ModItems.FIRE_CLEANSING_CHARM.get(),
                    "soul-fire-cleansing-source");
            soulData.setEquipmentSlot(4, soulCharm);
            soulData.setSoulState(true);
            soulWearer.m_20254_(8);
            EquipmentEffectHandler.onLivingDamage(new LivingDamageEvent(soulWearer,
                    level.m_269111_().m_269549_(), 2.0F));
            helper.m_246336_(soulWearer.m_6060_()
                            && !soulWearer.m_21023_(MobEffects.f_19607_)
                            && EquipmentProcCooldowns.isReady(soulWearer, soulCharm,
                            AccessoryEffect.FIRE_CLEANSING),
                    "Soul-state players must not trigger ordinary accessories or mutate cooldown");
            helper.m_177412_();
        } finally {
            // The soul flag is cleared before cleanup, so the reused fake player does not stay in
            // soul state for later tests.
            CultivationCapability.get(soulWearer).ifPresent(data -> data.setSoulState(false));
            wearer.m_146870_();
            attacker.m_146870_();
            cleanupPlayer(level, soulWearer);
        }
    }

    /**
     * Fills a 3x3x3 cube of water at x 9 to 11, y 3 to 5, z 3 to 5. Salt 6 places the wearer at
     * x=10, z=4, the cube's centre column, so the eyes are under water.
     */
    @GameTest(m_177043_ = COMBAT_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 80)
    public static void waterWardRequiresRealSubmersionAndLowAir(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity wearer = npc(helper, level, 6);
        ItemStack pearl = marked(ModItems.WATER_WARD_PEARL.get(), "water-ward-source");
        wearer.trySetCultivationEquipmentSlot(4, pearl);
        for (int x = 9; x <= 11; x++) {
            for (int z = 3; z <= 5; z++) {
                for (int y = 3; y <= 5; y++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, y, z)),
                            Blocks.f_49990_.m_49966_(), 3);
                }
            }
        }
        // Air is set to 30, the low value the test relies on. The checks run in a callback
        // scheduled with a delay of 4, after the entity has ticked in the water.
        wearer.m_20301_(30);
        helper.m_177306_(4L, () -> {
            try {
                helper.m_246336_(wearer.m_5842_(),
                        "The Water Ward fixture must be truly submerged at eye height");
                // Air is set again because the entity's own ticks under water can change it. The
                // proc must then refill air to the maximum.
                wearer.m_20301_(30);
                wearer.f_19797_ = 10;
                EquipmentEffectHandler.onLivingTick(new LivingEvent.LivingTickEvent(wearer));
                helper.m_246336_(wearer.m_20146_() == wearer.m_6062_()
                                && wearer.m_21023_(MobEffects.f_19608_)
                                && wearer.m_21023_(MobEffects.f_19593_)
                                && !EquipmentProcCooldowns.isReady(wearer, pearl,
                                AccessoryEffect.WATER_WARD),
                        "Low air under real water must refill air and commit both water buffs "
                                + "through the shared accessory cooldown");
                helper.m_177412_();
            } finally {
                // The NPC is removed inside the callback, since the test method has already
                // returned when it runs.
                wearer.m_146870_();
            }
        });
    }

    /**
     * Sets a very large qi-sea attribute, fills qi to one below max, and asks the private
     * restoreQi for Long.MAX_VALUE. The result must be exactly 1 and qi must equal the max and
     * stay positive. Adding Long.MAX_VALUE to a positive current value without saturating first
     * would overflow to a negative long.
     */
    @GameTest(m_177043_ = TREASURE_BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void longMaxPlayerQiRecoveryCannotOverflow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "gourd-long-max");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setAttrQiSea(Integer.MAX_VALUE);
            long maxQi = data.getMaxQi();
            helper.m_246336_(maxQi > 1L,
                    "The FakePlayer cultivation fixture must expose a usable qi capacity");
            data.setCurrentQi(maxQi - 1L);

            long restored = invokePlayerRestoreQi(player, Long.MAX_VALUE);
            helper.m_246336_(restored == 1L && data.getCurrentQi() == maxQi
                            && data.getCurrentQi() > 0L,
                    "A Long.MAX_VALUE recovery request must saturate before addition, then clamp to "
                            + "player max qi without wrapping negative");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Returns a FakePlayerFactory player with a name-based UUID built from "equipment-effect:"
     * plus the name, so the same name gives the same profile on every call. The profile name is
     * "EF" plus the unsigned hash: at most ten digits, so 12 characters, and the 16-character
     * clamp never cuts it.
     */
    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, String name) {
        UUID id = UUID.nameUUIDFromBytes(
                ("equipment-effect:" + name).getBytes(StandardCharsets.UTF_8));
        String rawName = "EF" + Integer.toUnsignedString(name.hashCode());
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(id, rawName.substring(0, Math.min(16, rawName.length()))));
        // The factory can hand back an existing fake player for a known profile, so inventory, the
        // carried stack, sword flight and every equipment slot are cleared before use.
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
                data.setEquipmentSlot(slot, ItemStack.f_41583_);
            }
        });
        // Players are placed at the centre of block x=8, z=8 unless a test moves them.
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Mirrors the reset in player(), then hands the player to
     * GameTestEntityIsolationHooks.quarantineFakePlayer. Called from finally blocks, so it runs
     * after failed checks too.
     */
    private static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
                data.setEquipmentSlot(slot, ItemStack.f_41583_);
            }
        });
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Spawns an ephemeral NPC at the centre of block x=4+salt, z=4. Different salts keep the NPCs
     * of one test on separate blocks; salts 1, 2 and 3 give x=5, 6 and 7. Adding the NPC to the
     * level is itself checked.
     */
    private static WanderingCultivatorEntity npc(GameTestHelper helper, ServerLevel level, int salt) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The wandering-cultivator fixture must be constructible");
        npc.makeEphemeralForGameTest();
        npc.m_35311_().m_6211_();
        npc.m_21557_(true);
        BlockPos pos = helper.m_177449_(new BlockPos(4 + salt, 3, 4));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(npc),
                "The wandering-cultivator fixture must enter the test level");
        return npc;
    }

    /**
     * Empties every cultivation slot through the NPC's own setter, using the slot count from
     * CultivationData, the same count used for players.
     */
    private static void clearNpcCultivationLoadout(WanderingCultivatorEntity npc) {
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            npc.trySetCultivationEquipmentSlot(slot, ItemStack.f_41583_);
        }
    }

    /** 把施法者与目标放回固定位置，清掉速度与无敌帧，并让施法者平视目标 */
    private static void resetTreasureAbilityActors(GameTestHelper helper,
            WanderingCultivatorEntity npc, Zombie target) {
        BlockPos npcPos = helper.m_177449_(new BlockPos(5, 3, 4));
        npc.m_7678_(npcPos.m_123341_() + 0.5D, npcPos.m_123342_(), npcPos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        npc.m_20256_(Vec3.f_82478_);
        BlockPos targetPos = helper.m_177449_(new BlockPos(7, 3, 4));
        target.m_7678_(targetPos.m_123341_() + 0.5D, targetPos.m_123342_(), targetPos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        target.m_20256_(Vec3.f_82478_);
        target.f_19802_ = 0;
        // The face() helper from the sibling class aims the NPC; the following pitch of 0 gives
        // the level gaze the reset needs.
        TreasureDualAbilityGameTests.face(npc, target);
        npc.m_146926_(0.0f);
    }

    /**
     * Creates a zombie without adding it to the level; the cooldown test uses these only as owners
     * and NBT holders.
     */
    private static Zombie zombie(GameTestHelper helper, ServerLevel level) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "The cooldown owner fixture must be constructible");
        return zombie;
    }

    /**
     * A zombie variant that is spawned, placed at the centre of the given offset's block, with the
     * same setter call as npc().
     */
    private static Zombie combatZombie(GameTestHelper helper, ServerLevel level, BlockPos relative) {
        Zombie zombie = zombie(helper, level);
        zombie.m_21557_(true);
        BlockPos pos = helper.m_177449_(relative);
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(zombie),
                "The combat zombie fixture must enter the test level");
        return zombie;
    }

    /**
     * Removes ropes, orbs and talisman projectiles inside a box from -48 to +48 on X and Z and -48
     * to 96 on Y, then clears the five-peaks seal state for the level.
     */
    private static void clearM1Constructs(GameTestHelper helper, ServerLevel level) {
        AABB arena = new AABB(helper.m_177449_(new BlockPos(-48, -48, -48)),
                helper.m_177449_(new BlockPos(48, 96, 48)));
        for (BindingRopeEntity rope : level.m_45976_(BindingRopeEntity.class, arena)) {
            rope.m_146870_();
        }
        for (LiFireOrbEntity orb : level.m_45976_(LiFireOrbEntity.class, arena)) {
            orb.m_146870_();
        }
        for (TalismanProjectileEntity bolt : level.m_45976_(TalismanProjectileEntity.class, arena)) {
            bolt.m_146870_();
        }
        FivePeaksSealHandler.clearForGameTest(level);
    }

    /**
     * The "gametestMarker" string tag makes stacks of one item differ under sameStack, so
     * resolution checks can identify the exact stack.
     */
    private static ItemStack marked(Item item, String marker) {
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128359_("gametestMarker", marker);
        return stack;
    }

    /**
     * A switch expression over the enum with no default: a new TreasureAbility constant without a
     * case here stops compilation, which keeps the ability loop complete. Paired abilities share
     * one item.
     */
    private static Item itemForAbility(TreasureAbility ability) {
        return switch (ability) {
            case MOUNTAIN_SUPPRESSING_SEAL -> ModItems.MOUNTAIN_SUPPRESSING_SEAL.get();
            case AZURE_WIND_FAN -> ModItems.AZURE_WIND_FAN.get();
            case SPIRIT_NURTURING_GOURD -> ModItems.SPIRIT_NURTURING_GOURD.get();
            case BINDING_DEMON_ROPE -> ModItems.BINDING_DEMON_ROPE.get();
            case LI_FIRE_ORB -> ModItems.LI_FIRE_ORB.get();
            case THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE,
                            THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT ->
                    ModItems.THUNDERSTRUCK_PEACH_SWORD.get();
            case AZURE_DRAGON_GALE_DASH, AZURE_DRAGON_REND ->
                    ModItems.AZURE_DRAGON_BLADE.get();
            case UNBREAKABLE_SHIELD_BASTION, UNBREAKABLE_SHIELD_BASH ->
                    ModItems.UNBREAKABLE_SHIELD.get();
            case PEACH_SWORD_THUNDER, PEACH_SWORD_STORM_IMBUE ->
                    ModItems.PEACH_SWORD.get();
            case SPIRIT_PACT_ORB -> ModItems.SPIRIT_PACT_ORB.get();
        };
    }

    /**
     * Counts are compared explicitly, alongside ItemStack's static comparison of the two stacks.
     */
    private static boolean sameStack(ItemStack actual, ItemStack expected) {
        return actual.m_41613_() == expected.m_41613_()
                && ItemStack.m_150942_(actual, expected);
    }

    /**
     * Tolerance of 0.0001 for float health and damage amounts.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) < 0.0001F;
    }

    /**
     * Reflects into the private static restoreQi(LivingEntity, long). Lookup, access and
     * exceptions thrown inside the call are rethrown as an AssertionError with the cause, so the
     * test fails rather than carrying on.
     */
    private static long invokePlayerRestoreQi(ServerPlayer player, long amount) {
        try {
            Method restoreQi = TreasureAbilityService.class.getDeclaredMethod("restoreQi",
                    LivingEntity.class, long.class);
            restoreQi.setAccessible(true);
            return (long) restoreQi.invoke(null, player, amount);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new AssertionError(
                    "Unable to invoke the player qi restoration authority", exception);
        }
    }

    /**
     * Reflects into the private treasureDamageSource(LivingEntity) and casts the result. Any
     * reflection failure becomes an AssertionError carrying the cause.
     */
    private static DamageSource invokeTreasureDamageSource(LivingEntity owner) {
        try {
            Method sourceMethod = TreasureAbilityService.class
                    .getDeclaredMethod("treasureDamageSource", LivingEntity.class);
            sourceMethod.setAccessible(true);
            return (DamageSource) sourceMethod.invoke(null, owner);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new AssertionError(
                    "Unable to invoke treasure damage-source authority", exception);
        }
    }
}
