/*
 * Game tests for the corpse-decay rework: each test builds corpse entities next to prepared bone
 * sites, drives them through save/load, menu interaction and direct time-setting, and then checks
 * the remains left behind. The first test separates untouched corpses from ones whose loot was
 * mutated and pins the exact game-time boundaries at which each must decay. The second checks that
 * decay moves every item from player and NPC corpses into a remains block entity, that the remains
 * keep their contents through NBT and open a chest menu, and that breaking them drops every item.
 * Both tests share one batch and one empty template, place their fixtures at fixed offsets within
 * it, and use try/finally so fixtures are discarded even when an assertion fails.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectKDeathReworkGameTests {

    /**
     * Fake player used as corpse owner and menu user, with three overrides that fix its answers
     * for these tests.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Returns false for every damage source.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        /**
         * Returns true for any other player.
         */
        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        /**
         * Routes the three-coordinate call through m_7678_, passing back its own m_146908_ and
         * m_146909_ values so only the position changes.
         */
        @Override
        public void m_6021_(double x, double y, double z) {
            this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        }
    }

    /**
     * The 140 bound here and the 120 on the second test are the only settings that differ between
     * the two tests.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 140)
    public static void k2_loot_mutation_latch_and_exact_decay_boundaries(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c007", "SectKDecay", 8, 3, 8);
        // Four corpses: each "Seed" is filled and saved to NBT, and each "Reload" is loaded from
        // that NBT, so persistence is tested on a separate instance.
        CorpseEntity untouchedSeed = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity untouchedReload = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity disturbedSeed = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        CorpseEntity disturbedReload = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        // m_20615_ is allowed to return null; any missing fixture sends the test to the failure
        // call in the else branch instead of throwing.
        if (untouchedSeed != null && untouchedReload != null && disturbedSeed != null && disturbedReload != null) {
            BlockPos untouchedHead = helper.m_177449_(new BlockPos(7, 3, 7));
            // The bone position is one block north of the head position; the two fixtures sit six
            // blocks apart along x so their sites stay separate.
            BlockPos untouchedBone = untouchedHead.m_121945_(Direction.NORTH);
            BlockPos disturbedHead = helper.m_177449_(new BlockPos(13, 3, 7));
            BlockPos disturbedBone = disturbedHead.m_121945_(Direction.NORTH);
            SectKDeathReworkGameTests.prepareBoneSite(level, untouchedHead, untouchedBone);
            SectKDeathReworkGameTests.prepareBoneSite(level, disturbedHead, disturbedBone);
            try {
                untouchedSeed.m_7678_(Vec3.m_82512_(untouchedHead).f_82479_, untouchedHead.m_123342_(), Vec3.m_82512_(untouchedHead).f_82481_, 0.0f, 0.0f);
                untouchedSeed.setupCorpse(owner);
                // The first insertion of loot must not count as a disturbance; otherwise every
                // fresh corpse would start on the faster decay path.
                helper.m_246336_(untouchedSeed.moveItemIntoLoot(new ItemStack(Items.f_42415_, 3)) && !untouchedSeed.hasLootBeenDisturbed(), "Initial death-loot insertion must establish inventory without latching disturbance");
                CompoundTag untouchedTag = untouchedSeed.m_20240_(new CompoundTag());
                // Type id 4 is the NBT long tag, so this asserts that no long-valued disturbance
                // key is written while the latch is unset.
                helper.m_246336_(!untouchedTag.m_128425_("lootDisturbedGameTime", 4), "An untouched corpse save must not invent a disturbance timestamp");
                // untouchedSeed is never added to the level; it only supplies the saved tag, and
                // the reload is the instance that is spawned and ticked.
                untouchedReload.m_20258_(untouchedTag);
                untouchedReload.m_7678_(Vec3.m_82512_(untouchedHead).f_82479_, untouchedHead.m_123342_(), Vec3.m_82512_(untouchedHead).f_82481_, 0.0f, 0.0f);
                level.m_7967_(untouchedReload);
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed() && untouchedReload.lootItemCount() == 3, "Loading initial loot from NBT must preserve it without falsely latching disturbance");
                InteractionResult untouchedOpened = untouchedReload.m_6096_(owner, InteractionHand.MAIN_HAND);
                helper.m_246336_(untouchedOpened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "The no-op mutation probe must open the real corpse menu");
                AbstractContainerMenu untouchedMenu = owner.f_36096_;
                // Slot 0 is copied and an identical copy is put back, which makes a change
                // notification with no real content difference; the latch must stay unset.
                ItemStack unchanged = untouchedMenu.m_38853_(0).m_7993_().m_41777_();
                untouchedMenu.m_38853_(0).m_5852_(unchanged.m_41777_());
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed(), "Opening the menu and issuing an identical setChanged must remain a true no-op");
                // Closing the menu is checked separately because the latch could also be set on
                // close rather than on the slot change.
                owner.m_6915_();
                helper.m_246336_(!untouchedReload.hasLootBeenDisturbed(), "Closing an inspection-only corpse menu must not accelerate decay");
                long now = level.m_46467_();
                // Created time is now − 23999, so one m_8119_ call must leave the corpse alive
                // with ageTicks exactly 23999.
                untouchedReload.setCreatedGameTimeForTest(now - 24000L + 1L);
                untouchedReload.m_8119_();
                helper.m_246336_(untouchedReload.m_6084_() && untouchedReload.ageTicks() == 23999L, "An untouched corpse must remain at chronological age 23999");
                // Moving creation back by one tick puts the age at exactly 24000, where the
                // assertion expects removal, a skeleton skull at the head and all 3 items in the
                // bone remains.
                untouchedReload.setCreatedGameTimeForTest(now - 24000L);
                untouchedReload.m_8119_();
                helper.m_246336_(untouchedReload.m_213877_() && level.m_8055_(untouchedHead).m_60713_(Blocks.f_50310_) && level.m_7702_(untouchedBone) instanceof BoneRemainsBlockEntity untouchedRemains && untouchedRemains.totalItemCount() == 3, "An untouched corpse must decay exactly at 24000 ticks with all loot conserved");
                disturbedSeed.m_7678_(Vec3.m_82512_(disturbedHead).f_82479_, disturbedHead.m_123342_(), Vec3.m_82512_(disturbedHead).f_82481_, 0.0f, 0.0f);
                disturbedSeed.setupCorpse(owner);
                helper.m_246336_(disturbedSeed.moveItemIntoLoot(new ItemStack(Items.f_42616_, 4)) && !disturbedSeed.hasLootBeenDisturbed(), "Initial disturbed-fixture insertion must also remain unlatchable");
                // Unlike the untouched seed, this seed is spawned before its menu is opened, and
                // its menu is the one whose mutation is probed.
                level.m_7967_(disturbedSeed);
                InteractionResult disturbedOpened = disturbedSeed.m_6096_(owner, InteractionHand.MAIN_HAND);
                helper.m_246336_(disturbedOpened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "The NBT mutation probe must use the authoritative corpse menu");
                AbstractContainerMenu disturbedMenu = owner.f_36096_;
                ItemStack liveStack = disturbedMenu.m_38853_(0).m_7993_();
                // The tag is changed on the live stack in slot 0 rather than on a copy, so count
                // and item stay equal and only NBT differs; m_6654_ must still latch the
                // disturbance.
                liveStack.m_41784_().m_128379_("sectKMutationProbe", true);
                disturbedMenu.m_38853_(0).m_6654_();
                helper.m_246336_(disturbedSeed.hasLootBeenDisturbed(), "An in-place stack-NBT mutation followed by setChanged must latch disturbance");
                owner.m_6915_();
                // Taking the stack out and putting it back tests that the latch only ever goes
                // from unset to set and that the stack's NBT survives the round trip.
                ItemStack taken = disturbedSeed.takeLootStack();
                helper.m_246336_(taken.m_150930_(Items.f_42616_) && taken.m_41613_() == 4 && taken.m_41784_().m_128471_("sectKMutationProbe") && disturbedSeed.hasLootBeenDisturbed(), "Actually taking loot must preserve its NBT and keep the one-way latch set");
                helper.m_246336_(disturbedSeed.moveItemIntoLoot(taken) && disturbedSeed.lootItemCount() == 4 && disturbedSeed.hasLootBeenDisturbed(), "Putting the exact stack back must never clear a prior disturbance latch");
                // Created and disturbed times are both now − 5999, a disturbance at age zero; the
                // expected effective age 23996 is 4 × 5999.
                long disturbedCreated = now - 6000L + 1L;
                disturbedSeed.setCreatedGameTimeForTest(disturbedCreated);
                disturbedSeed.setLootDisturbedGameTimeForTest(disturbedCreated);
                helper.m_246336_(disturbedSeed.effectiveDecayAgeTicks() == 23996L, "A fresh disturbance at age zero must have effective age 23996 after 5999 ticks");
                // The saved tag must hold the exact long timestamp, not a derived age, so the
                // reload can recompute the effective age itself.
                CompoundTag disturbedTag = disturbedSeed.m_20240_(new CompoundTag());
                helper.m_246336_(disturbedTag.m_128454_("lootDisturbedGameTime") == disturbedCreated, "Corpse NBT must persist the authoritative disturbance game-time timestamp");
                // The seed is discarded before the reload spawns, so only one corpse holding these
                // 4 items is live at the disturbed head.
                disturbedSeed.m_146870_();
                disturbedReload.m_20258_(disturbedTag);
                disturbedReload.m_7678_(Vec3.m_82512_(disturbedHead).f_82479_, disturbedHead.m_123342_(), Vec3.m_82512_(disturbedHead).f_82481_, 0.0f, 0.0f);
                level.m_7967_(disturbedReload);
                helper.m_246336_(disturbedReload.hasLootBeenDisturbed() && disturbedReload.lootItemCount() == 4 && disturbedReload.effectiveDecayAgeTicks() == 23996L, "NBT reload must preserve the latch, timestamp-derived effective age and loot");
                disturbedReload.m_8119_();
                // At age 5999 the effective age is 23996, below 24000, so the corpse must survive
                // one m_8119_ call.
                helper.m_246336_(disturbedReload.m_6084_(), "A corpse disturbed from birth must remain at chronological age 5999");
                long exactDisturbedBoundary = now - 6000L;
                // Setting both times to now − 6000 gives an effective age of 4 × 6000 = 24000, the
                // same threshold the untouched corpse reaches at chronological age 24000.
                disturbedReload.setCreatedGameTimeForTest(exactDisturbedBoundary);
                disturbedReload.setLootDisturbedGameTimeForTest(exactDisturbedBoundary);
                disturbedReload.m_8119_();
                helper.m_246336_(disturbedReload.m_213877_() && level.m_8055_(disturbedHead).m_60713_(Blocks.f_50310_) && level.m_7702_(disturbedBone) instanceof BoneRemainsBlockEntity disturbedRemains && disturbedRemains.totalItemCount() == 4, "A corpse disturbed from birth must decay exactly at 6000 ticks with no item loss");
                // Success is reported as the last step of the try block, so the finally block
                // still runs after it.
                helper.m_177412_();
            }
            finally {
                // Corpses for which m_213877_ already reports true are skipped, so each remaining
                // fixture is discarded once whether the test passed or stopped early.
                for (CorpseEntity corpse : List.of(untouchedSeed, untouchedReload, disturbedSeed, disturbedReload)) {
                    if (corpse.m_213877_()) continue;
                    corpse.m_146870_();
                }
                SectKDeathReworkGameTests.cleanup(level, List.of(owner));
            }
        } else {
            helper.m_177284_("The untouched and disturbed corpse fixtures must all be creatable");
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectKDeathReworkBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void k2_decay_transfers_player_and_npc_loot_and_break_drops_every_item(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The owner is placed at the same template coordinates as the player corpse's head
        // position.
        TestFakePlayer owner = player(helper, level, "00000000-0000-0000-0000-00000060c00d", "SectKRemains", 4, 3, 4);
        CorpseEntity playerCorpse = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity)((EntityType)ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        CorpseEntity npcCorpse = (CorpseEntity)((EntityType)ModEntities.CORPSE.get()).m_20615_(level);
        // The NPC itself is only needed as a source for setupNpcCorpse; its corpse is spawned, but
        // the NPC is never added to the level.
        if (playerCorpse != null && npc != null && npcCorpse != null) {
            BlockPos playerHead = helper.m_177449_(new BlockPos(4, 3, 4));
            BlockPos playerBone = playerHead.m_121945_(Direction.NORTH);
            BlockPos npcHead = helper.m_177449_(new BlockPos(11, 3, 11));
            BlockPos npcBone = npcHead.m_121945_(Direction.NORTH);
            SectKDeathReworkGameTests.prepareBoneSite(level, playerHead, playerBone);
            SectKDeathReworkGameTests.prepareBoneSite(level, npcHead, npcBone);
            playerCorpse.m_7678_(Vec3.m_82512_(playerHead).f_82479_, playerHead.m_123342_(), Vec3.m_82512_(playerHead).f_82481_, 0.0f, 0.0f);
            playerCorpse.setupCorpse(owner);
            // Two separate stacks, 5 and 7 items, give the player corpse 12 items in total, so the
            // later checks can count by item type and in total.
            playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 5));
            playerCorpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 7));
            // Both corpses are created exactly 24000 ticks back, the boundary at which the first
            // test expects an untouched corpse to decay on a single m_8119_ call.
            playerCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24000L);
            level.m_7967_(playerCorpse);
            npc.m_7678_(Vec3.m_82512_(npcHead).f_82479_, npcHead.m_123342_(), Vec3.m_82512_(npcHead).f_82481_, 0.0f, 0.0f);
            npc.makeEphemeralForGameTest();
            // The NPC corpse takes the NPC's current coordinates, which were just set to the NPC
            // head position.
            npcCorpse.m_7678_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 0.0f, 0.0f);
            npcCorpse.setupNpcCorpse(npc);
            npcCorpse.moveItemIntoLoot(new ItemStack(Items.f_42417_, 4));
            npcCorpse.setCreatedGameTimeForTest(level.m_46467_() - 24000L);
            level.m_7967_(npcCorpse);
            try {
                playerCorpse.m_8119_();
                npcCorpse.m_8119_();
                helper.m_246336_(playerCorpse.m_213877_() && npcCorpse.m_213877_(), "Player and NPC corpses must both complete one-day decay after transfer");
                // The head position of each remains must still hold the skeleton skull, while the
                // items go to the block entity one block north.
                helper.m_246336_(level.m_8055_(playerHead).m_60713_(Blocks.f_50310_) && level.m_8055_(npcHead).m_60713_(Blocks.f_50310_), "The existing skeleton-skull half of both remains must stay unchanged");
                helper.m_246336_(level.m_7702_(playerBone) instanceof BoneRemainsBlockEntity && level.m_7702_(npcBone) instanceof BoneRemainsBlockEntity, "Both player and NPC decay must create persistent remains containers");
                BoneRemainsBlockEntity playerRemains = (BoneRemainsBlockEntity)level.m_7702_(playerBone);
                BoneRemainsBlockEntity npcRemains = (BoneRemainsBlockEntity)level.m_7702_(npcBone);
                helper.m_246336_(playerRemains.totalItemCount() == 12 && SectKDeathReworkGameTests.countContainer(playerRemains, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countContainer(playerRemains, Items.f_42616_) == 7 && npcRemains.totalItemCount() == 4 && SectKDeathReworkGameTests.countContainer(npcRemains, Items.f_42417_) == 4, "Corpse-to-remains transfer must conserve every player and NPC item exactly");
                // The remains are saved and loaded into a fresh block entity that is not placed in
                // the level, so the counts check the NBT representation alone.
                CompoundTag saved = playerRemains.m_187480_();
                BoneRemainsBlockEntity reloaded = new BoneRemainsBlockEntity(playerBone, level.m_8055_(playerBone));
                reloaded.m_142466_(saved);
                helper.m_246336_(reloaded.totalItemCount() == 12 && SectKDeathReworkGameTests.countContainer(reloaded, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countContainer(reloaded, Items.f_42616_) == 7, "The remains inventory must survive its chunk-NBT save/load representation");
                // The bone block's method is called directly with a hit on the centre of the bone
                // position's top face, the same call shape as a right-click by the owner.
                InteractionResult opened = ((Block)ModBlocks.BONE_BLOCK.get()).m_6227_(level.m_8055_(playerBone), level, playerBone, owner, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(playerBone), Direction.UP, playerBone, false));
                helper.m_246336_(opened.m_19077_() && owner.f_36096_ instanceof ChestMenu, "Right-clicking remains must open the six-row container menu");
                owner.m_6915_();
                // Any item entities already within 3 blocks of the bone are discarded first, so
                // the drop count below sees only what the break produces.
                AABB dropsArea = new AABB(playerBone).m_82400_(3.0);
                level.m_45976_(ItemEntity.class, dropsArea).forEach(Entity::m_146870_);
                helper.m_246336_(level.m_46961_(playerBone, false), "The remains block must be removable for the break-drop conservation check");
                // Only live item entities are counted; item counts from the drops must sum to
                // exactly 12 for this to pass.
                List<ItemEntity> drops = level.m_6443_(ItemEntity.class, dropsArea, item -> item.m_6084_());
                helper.m_246336_(SectKDeathReworkGameTests.countDrops(drops, Items.f_42415_) == 5 && SectKDeathReworkGameTests.countDrops(drops, Items.f_42616_) == 7 && drops.stream().map(ItemEntity::m_32055_).mapToInt(ItemStack::m_41613_).sum() == 12, "Breaking remains must scatter the entire stored inventory with zero loss");
                // Drops are discarded before success is reported so they cannot leak into other
                // tests in the batch.
                drops.forEach(Entity::m_146870_);
                helper.m_177412_();
            }
            finally {
                // Each fixture is discarded only if m_213877_ is false; decay normally removes
                // both corpses already, but an early failure could leave them.
                if (!playerCorpse.m_213877_()) {
                    playerCorpse.m_146870_();
                }
                if (!npcCorpse.m_213877_()) {
                    npcCorpse.m_146870_();
                }
                if (!npc.m_213877_()) {
                    npc.m_146870_();
                }
                SectKDeathReworkGameTests.cleanup(level, List.of(owner));
            }
        } else {
            // Reached when any of the three fixtures could not be created, failing with a message
            // instead of a null dereference.
            helper.m_177284_("The player/NPC remains conservation fixtures must be creatable");
        }
    }

}
