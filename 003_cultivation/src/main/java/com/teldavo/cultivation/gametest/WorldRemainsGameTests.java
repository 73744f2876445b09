/*
 * Game tests for corpse remains, covering NPC corpses built by the corpse helper and player
 * corpses. They check that an aged corpse turns into a bone block and takes its loot with it, and
 * that fire and lava destroy mortal corpses while immortal ones survive. They also check that the
 * held decay action is limited by cadence and reach, and that sect populations and corpse origin
 * data survive saving and loading. The corpse and player helpers build the fixtures, and every
 * test reports its result through the pass helper, which logs a line and marks the test
 * successful.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.BoneRemainsBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectPopulation;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class WorldRemainsGameTests {
    /**
     * Must be the last step of a test; the scheduled tests call it from inside their delayed
     * callbacks, after their final assertions.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("WorldRemains1580 PASS {}", name);
        helper.m_177412_();
    }

    /**
     * Lays a 3-by-5 pad around the relative origin (x, 2, 3), with a floor row below and air at
     * corpse height. For x=3 the pad spans relative x 2..4 and z 1..5. It then builds a corpse
     * from a cultivator NPC that is never added to the level and puts 7 items into its loot. The
     * corpse is not added to the level either, so callers that need world effects add it
     * themselves.
     */
    private static CorpseEntity corpse(GameTestHelper helper, Race race, Realm realm, int x) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(x, 2, 3));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.m_7731_(origin.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
                level.m_7731_(origin.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            }
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.setRealmForGameTest(realm);
        // Human NPCs get no beast lineage; every other race gets XUAN_TING.
        npc.setNpcRace(race, race == Race.HUMAN ? null : BeastLineage.XUAN_TING, true);
        CorpseEntity result = ModEntities.CORPSE.get().m_20615_(level);
        result.setupNpcCorpse(npc);
        result.m_7678_(origin.m_123341_() + 0.5D, origin.m_123342_(), origin.m_123343_() + 0.5D, 0.0F, 0.0F);
        result.m_20242_(true);
        result.m_6853_(true);
        result.moveItemIntoLoot(new ItemStack(Items.f_42415_, 7));
        return result;
    }

    private static ServerPlayer player(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A random profile UUID makes each call a separate player.
        ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RemainsQA"));
        // Attaches a packet listener on a serverbound connection, so code that reaches the
        // player's connection finds one.
        player.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), new Connection(PacketFlow.SERVERBOUND), player);
        return player;
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "worldRemains1580")
    public static void remainsRaceRealmAndInventory(GameTestHelper helper) {
        // Every iteration uses the same spot (x=3), which is why the bone and head blocks are
        // cleared to air at the end of each pass.
        for (Race race : Race.values()) {
            for (Realm realm : new Realm[]{Realm.MORTAL, Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL}) {
                CorpseEntity c = corpse(helper, race, realm, 3);
                CompoundTag nbt = new CompoundTag();
                // Round-trips the corpse through NBT with createdGameTime moved back 24000 ticks.
                // The reload makes it old enough to convert and also checks that the race flag
                // survives saving.
                c.m_20240_(nbt);
                nbt.m_128356_("createdGameTime", helper.m_177100_().m_46467_() - 24000L);
                c.m_20258_(nbt);
                c.m_6853_(true);

                BlockPos head = c.m_20183_();
                // Demon remains are expected at the head block itself; other races put bones one
                // block north and the skull block at the head.
                BlockPos bone = race == Race.DEMON ? head : head.m_122012_();
                helper.m_246336_(c.hasDemonRemains() == (race == Race.DEMON), "Race survives NBT");
                // One manual tick is what triggers the conversion checked below.
                c.m_8119_();
                helper.m_246336_(c.m_213877_(), "Successful conversion removes source");
                // A MORTAL realm expects the ordinary bone block; both immortal realms expect the
                // immortal bone block.
                helper.m_246336_(helper.m_177100_().m_8055_(bone).m_60713_(realm == Realm.MORTAL
                                ? ModBlocks.BONE_BLOCK.get() : ModBlocks.IMMORTAL_BONE_BLOCK.get()),
                        "Correct bone grade");
                helper.m_246336_(race == Race.DEMON
                                ? !helper.m_177100_().m_8055_(head).m_60713_(Blocks.f_50310_)
                                : helper.m_177100_().m_8055_(head).m_60713_(Blocks.f_50310_),
                        "Demon never leaves skull");
                // The cast assumes the bone block carries a BoneRemainsBlockEntity; if it is
                // missing, the test fails with an exception instead of an assertion message.
                BoneRemainsBlockEntity be =
                        (BoneRemainsBlockEntity) helper.m_177100_().m_7702_(bone);
                // Counts across all slots, so the 7 items may be split over several stacks; the
                // corpse's loot must also be empty, so nothing is duplicated.
                int count = 0;
                for (int i = 0; i < be.m_6643_(); i++) {
                    if (be.m_8020_(i).m_150930_(Items.f_42415_)) {
                        count += be.m_8020_(i).m_41613_();
                    }
                }
                helper.m_246336_(count == 7 && !c.hasLoot(), "Destination receives exact inventory once");
                be.m_6211_();
                helper.m_177100_().m_7731_(bone, Blocks.f_50016_.m_49966_(), 3);
                helper.m_177100_().m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        pass(helper, "raceRealmInventory");
    }

    /**
     * A timeout of 110 ticks leaves room for the 70-tick check. Corpses at x=2 and x=6 get pads at
     * x 1..3 and 5..7, which do not overlap.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "worldRemains1580", m_177042_ = 110)
    public static void remainsFireAndImmortalImmunity(GameTestHelper helper) {
        CorpseEntity mortal = corpse(helper, Race.DEMON, Realm.MORTAL, 2);
        CorpseEntity immortal = corpse(helper, Race.DEMON, Realm.TRUE_IMMORTAL, 6);
        BlockPos pos = mortal.m_20183_();
        helper.m_177100_().m_7967_(mortal);
        helper.m_177100_().m_7967_(immortal);
        mortal.m_20254_(5);
        immortal.m_20254_(5);
        // Both corpses burn for 5 seconds; by tick 70 the mortal must be gone with a bone block in
        // its place.
        helper.m_177306_(70L, () -> {
            helper.m_246336_(mortal.m_213877_()
                            && helper.m_177100_().m_8055_(pos).m_60713_(ModBlocks.BONE_BLOCK.get()),
                    "Fire converts mortal corpse");
            helper.m_246336_(!immortal.m_213877_() && immortal.hasLoot(),
                    "Fire cannot destroy immortal");
            // Discards the surviving immortal so it does not outlive the test.
            immortal.m_146870_();
            pass(helper, "fireImmunity");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "worldRemains1580", m_177042_ = 60)
    public static void remainsLavaAndReceipt(GameTestHelper helper) {
        CorpseEntity mortal = corpse(helper, Race.DEMON, Realm.MORTAL, 2);
        CorpseEntity immortal = corpse(helper, Race.HUMAN, Realm.LOOSE_IMMORTAL, 6);
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        npc.setNpcRace(Race.DEMON, BeastLineage.XUAN_TING, true);
        NpcDeathReceiptSavedData receipts =
                NpcDeathReceiptSavedData.get(helper.m_177100_().m_7654_());
        List<ItemStack> loot = List.of(new ItemStack(Items.f_42616_, 3));
        // The same list is passed as both loot arguments, with 3 items.
        NpcDeathReceiptSavedData.Receipt receipt = receipts.prepareCorpse(helper.m_177100_().m_7654_(),
                npc, mortal.m_20148_(),
                helper.m_177100_().m_46472_().m_135782_().toString(), loot, loot);
        // Replaces the helper's corpse with one built from the receipt: it takes the receipt's
        // destination UUID, sits at the center of relative (2,2,3) and gets the receipt's loot
        // committed.
        mortal.m_146870_();
        mortal = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        mortal.m_20084_(receipt.destinationUuid());
        mortal.setupNpcCorpse(receipt);
        mortal.m_20219_(helper.m_177449_(new BlockPos(2, 2, 3)).m_252807_());
        mortal.commitNpcDeathLoot(receipt);
        mortal.m_6853_(true);
        CorpseEntity target = mortal;
        BlockPos pos = target.m_20183_();
        helper.m_177100_().m_7967_(target);
        helper.m_177100_().m_7967_(immortal);
        // Lava is placed directly in each corpse's block; the check runs 12 ticks later.
        helper.m_177100_().m_7731_(pos, Blocks.f_49991_.m_49966_(), 3);
        helper.m_177100_().m_7731_(immortal.m_20183_(), Blocks.f_49991_.m_49966_(), 3);
        helper.m_177306_(12L, () -> {
            helper.m_246336_(target.m_213877_() && !target.hasLoot(),
                    "Lava destroys mortal and inventory");
            // The receipt's remaining loot must be empty after destruction, so it cannot hand back
            // items the lava destroyed.
            helper.m_246336_(receipts.find(receipt.receiptId()).remainingLoot().isEmpty(),
                    "Receipt cannot restore destroyed property");
            helper.m_246336_(!immortal.m_213877_() && immortal.hasLoot(),
                    "Loose immortal survives lava");
            immortal.m_146870_();
            // Removes the receipt from the saved data so it does not carry over into other tests.
            receipts.removeForGameTest(receipt.receiptId());
            pass(helper, "lavaReceipt");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "worldRemains1580", m_177042_ = 150)
    public static void remainsHeldActionAuthority(GameTestHelper helper) {
        CorpseEntity c = corpse(helper, Race.DEMON, Realm.MORTAL, 3);
        helper.m_177100_().m_7967_(c);
        ServerPlayer p = player(helper);
        // Puts the player 2 blocks toward negative z, looking at a point 0.25 above the corpse's
        // position, so the corpse is both in reach and aimed at.
        p.m_6034_(c.m_20185_(), c.m_20186_(), c.m_20189_() - 2.0D);
        p.m_7618_(EntityAnchorArgument.Anchor.EYES,
                c.m_20182_().m_82520_(0.0D, 0.25D, 0.0D));
        // The first call must raise the decay age above zero; the next 100 calls in the same tick
        // must leave it unchanged.
        c.accelerateDecay(p);
        long first = c.effectiveDecayAgeTicks();
        for (int i = 0; i < 100; i++) {
            c.accelerateDecay(p);
        }
        helper.m_246336_(first > 0 && first == c.effectiveDecayAgeTicks(),
                "Packet spam does not accelerate beyond cadence");
        CompoundTag saved = new CompoundTag();
        c.m_20240_(saved);
        // A fresh corpse loaded from the save must report the same manual decay age.
        CorpseEntity copy = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        copy.m_20258_(saved);
        helper.m_246336_(copy.effectiveDecayAgeTicks() == first, "Manual progress persists");
        // Moves the player 20 blocks away in x; the call at tick 4 must not change the age.
        p.m_6034_(c.m_20185_() + 20.0D, c.m_20186_(), c.m_20189_());
        helper.m_177306_(4L, () -> {
            long age = c.effectiveDecayAgeTicks();
            c.accelerateDecay(p);
            helper.m_246336_(age == c.effectiveDecayAgeTicks(), "Out of reach rejected");
        });
        // Pulses run at ticks 8, 12, …, 128, 31 in all, each moving the player back into reach and
        // aiming again. The tick-4 out-of-reach check therefore runs before the first of these
        // pulses.
        for (int i = 2; i <= 32; i++) {
            final int pulse = i;
            helper.m_177306_(pulse * 4L, () -> {
                if (!c.m_213877_()) {
                    p.m_6034_(c.m_20185_(), c.m_20186_(), c.m_20189_() - 2.0D);
                    p.m_7618_(EntityAnchorArgument.Anchor.EYES,
                            c.m_20182_().m_82520_(0.0D, 0.25D, 0.0D));
                    c.accelerateDecay(p);
                }
            });
        }
        // Tick 134 is under 140 ticks (seven seconds), and the 150-tick timeout leaves margin.
        helper.m_177306_(134L, () -> {
            helper.m_246336_(c.m_213877_(), "Held action completes within seven seconds");
            pass(helper, "heldAuthority");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "worldRemains1580")
    public static void remainsSectPopulationPersistence(GameTestHelper helper) {
        EnumSet<SectPopulation> seen = EnumSet.noneOf(SectPopulation.class);
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        // Sect coordinates depend on game time, so runs at different game times ask for sects at
        // different places. For example, game time 5 gives base 200 + 5×32 = 360, and the sects
        // sit 600 blocks apart along x from there.
        int base = 200 + (int) (helper.m_177100_().m_46467_() % 100000L) * 32;
        for (int i = 0; i < 32; i++) {
            SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(
                    helper.m_177100_(), i,
                    helper.m_177449_(new BlockPos(base + i * 600, 2, 0)), false, 80);
            seen.add(record.population);
            CompoundTag spawn = new CompoundTag();
            // The spawn tag starts out forcing the QI_REFINING realm before the population applies
            // its own settings for sect index i.
            spawn.m_128359_("forcedRealmId", Realm.QI_REFINING.id());
            record.population.apply(spawn, i);
            WanderingCultivatorEntity npc =
                    ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
            npc.m_146884_(helper.m_177449_(new BlockPos(3, 2, 3)).m_252807_());
            npc.m_6518_(helper.m_177100_(),
                    helper.m_177100_().m_6436_(npc.m_20183_()), MobSpawnType.STRUCTURE, null, spawn);
            helper.m_246336_(record.population.accepts(npc.race()),
                    "Natural spawn follows sect population");
            if (record.population == SectPopulation.DEMON) {
                // For DEMON sects the test requires a realm of at least NASCENT_SOUL and human
                // form, despite the forced realm.
                helper.m_246336_(npc.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal()
                        && npc.humanForm(), "Demon sect members are transformed cultivators");
            }
            npc.m_146870_();
        }
        // The 32 generated sects must cover four distinct populations between them.
        helper.m_246336_(seen.size() == 4, "All four sect populations attainable");
        CompoundTag saved = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(saved);
        // After a save and load, the population stored under sect 0's id must equal
        // SectPopulation.choose(0L).
        helper.m_246336_(loaded.population(data.getOrCreateGeneratedSect(helper.m_177100_(), 0L,
                helper.m_177449_(new BlockPos(base, 2, 0)), false, 80).id)
                == SectPopulation.choose(0L), "Population persists");
        // Each race is tried with a player at TRUE_IMMORTAL; the corpse must be immortal remains
        // and carry demon remains only for DEMON.
        for (Race race : Race.values()) {
            ServerPlayer p = player(helper);
            CultivationData d = CultivationCapability.get(p).orElseThrow();
            d.setRace(race);
            d.setRealm(Realm.TRUE_IMMORTAL);
            CorpseEntity c = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
            c.setupCorpse(p);
            helper.m_246336_(c.hasImmortalRemains() && c.hasDemonRemains() == (race == Race.DEMON),
                    "Player origin metadata matches NPC");
        }
        pass(helper, "populationPersistence");
    }
}
