package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement rules: protection-flag tribulation sharing, spirit vein core
 * tiers, array sabotage and maintenance, and elder or master joining. Each test uses its own seed
 * and fake-player UUID so no sect or player state is shared between tests.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        // The same radius is used for the flag entry and for the array, so the flag's range covers
        // the core.
        int radius = 8;

        // These asserts pin the table at 10 percent per tier step. Changing a tier's percent also
        // changes the 50/50 split expected below.
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.LOW) == 10,
                "Low sect protection flag should absorb 10% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.MID) == 20,
                "Mid sect protection flag should absorb 20% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.HIGH) == 30,
                "High sect protection flag should absorb 30% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.SUPREME) == 40,
                "Supreme sect protection flag should absorb 40% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.IMMORTAL) == 50,
                "Immortal sect protection flag should absorb 50% of tribulation damage");

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        var blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // Activation can fail, and every later step needs an active protection formation, so its
        // result is asserted first.
        boolean configured = core.configureGeneratedSectArray("Tribulation Share Test",
                Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Active core should expose sect protection formation");

        // FakePlayerFactory caches players by profile, so a UUID unique to this test keeps its
        // inventory and position apart from other tests.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"),
                        "TribulationShare"));
        // The player stands just above the core, inside the radius, so the handler's range check
        // passes.
        player.m_7678_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 1.0D, corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Absorption is expected to be found through a carried token linked to this core. Without
        // the token the player has no sect core to draw from.
        ItemStack token = SectTokenItem.createLinked(level, corePos, "Tribulation Share Test",
                player.m_7755_().getString(), false, 1);
        helper.m_246336_(player.m_150109_().m_36054_(token),
                "Fake player should carry a sect token linked to the test core");

        // Reading Qi before the hit lets the assert below check the exact cost of one absorption.
        long qiBefore = core.getCurrentQi();
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F,
                "Immortal sect protection should leave half of tribulation damage on the player");
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L,
                "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spiritVeinCoreTierPrefersLiveWorldStateAfterReplacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeSupported(level, corePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());

        // This block entity is deliberately built from the supreme state while the world holds an
        // immortal core. It stands in for a block entity left over after the block was replaced.
        SpiritVeinCoreBlockEntity staleCore = new SpiritVeinCoreBlockEntity(corePos,
                ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        // Only after this call can the entity reach the world. The asserts below require tier,
        // capacity and rates to follow the placed immortal block, not the constructor state.
        staleCore.m_142339_(level);

        helper.m_246336_(staleCore.tier() == SpiritVeinCoreTier.IMMORTAL,
                "Spirit vein core should use the live immortal block state after replacement");
        helper.m_246336_(staleCore.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi(),
                "Replaced immortal spirit vein core should expose immortal capacity");

        // A single receive returns the tier's orb gain, so a wrong tier shows up as a different
        // amount received.
        int received = staleCore.receiveQi(QiElement.PURE, 1);
        helper.m_246336_(received == SpiritVeinCoreTier.IMMORTAL.orbGain(),
                "Replaced immortal spirit vein core should use immortal qi receive rate");
        helper.m_246336_(staleCore.tier().supplyPerSecond() == SpiritVeinCoreTier.IMMORTAL.supplyPerSecond(),
                "Replaced immortal spirit vein core should use immortal supply rate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spellDestroyingArrayFlagMarksSaboteurAndAlertsGuards(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85802L, corePos, true, 64);
        // Every array position is claimed before the core is registered. The sabotage check can
        // then recognise the flag as this sect's array.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_(guardPos.m_123341_() + 0.5D, guardPos.m_123342_(), guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The guard gets its membership before it is spawned and is registered with the saved data
        // afterwards. The immediate-target assert needs both the entity side and the saved-data
        // side to know it.
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos,
                true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected saboteur entity to be creatable");
        // The saboteur stands outside the flag's position but near the guard, so the alert must
        // come from the saboteur being the source, not from touching the block.
        saboteur.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);

        // The saboteur is passed as the source, and the enemy and target checks below depend on
        // it.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, saboteur);

        helper.m_246336_(changed, "Spell terrain helper should destroy the generated array flag");
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Array flag saboteur should be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur,
                "Guard disciple should immediately target the array saboteur");

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 7.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);

        // The flag is swapped for an ordinary block first. The position stays claimed, but what
        // sits there is no longer an array block, so breaking it must not count as sabotage.
        level.m_7731_(protectionFlagPos, Blocks.f_50493_.m_49966_(),
                2);
        boolean ordinaryChanged = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, bystander);

        helper.m_246336_(ordinaryChanged, "Spell terrain helper should still change ordinary replacement blocks");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander),
                "Changing an ordinary block at a former array position should not mark a false saboteur");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectPlayerMaintainingGeneratedArrayDoesNotBecomeEnemy(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85804L, corePos, true, 64);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_(guardPos.m_123341_() + 0.5D, guardPos.m_123342_(), guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos,
                true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000904"),
                        "SectMaintainer"));
        member.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The member joins before touching the array, and the registration assert ensures the
        // exemption below comes from membership and not from a failed join.
        data.joinPlayer(member, sect.id);
        helper.m_246336_(data.isRegisteredMember(member),
                "Fake player should be registered as a current member of the generated sect");

        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, member);

        helper.m_246336_(changed,
                "Sect member should still be able to change its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member maintaining its own array should not be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() != member,
                "Guard disciple should not target a current same-sect player for array maintenance");
        // The rebuild goes straight through the level, not through the spell helper. The member
        // checks are repeated so that restoring the flag also leaves the member's standing
        // unchanged.
        boolean rebuilt = level.m_7731_(protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(),
                2);
        helper.m_246336_(rebuilt,
                "Sect member should be able to rebuild its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member rebuilding its own array should still not become a sect enemy");
        helper.m_246336_(guard.m_5448_() != member,
                "Guard disciple should not target a current same-sect player for array rebuilding");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void stalePlaceholderSectIdDoesNotBlockMasterJoinDialogue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 94601L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER,
                center.m_7918_(1, 0, 1));
        master.m_21557_(true);
        master.m_20049_("teldavo_gametest:stale_placeholder_master");

        ServerPlayer guest = null;
        // Assertions throw on failure, so the cleanup in finally runs whether or not the test
        // passes. This keeps the master entity and the fake player from leaking into other tests.
        try {
            guest = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000947"),
                            "StaleSectGuest"));
            guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
            // This id is set only in the capability and never registered with the saved data, so
            // the player looks like a member of a sect that has no record.
            CultivationCapability.get(guest).ifPresent(cultivation -> cultivation.setSectId("qingyun"));
            helper.m_246336_(!data.isRegisteredMember(guest),
                    "Placeholder sect id should not count as a registered generated-sect membership");

            CompoundTag snapshot = data.snapshot(guest, master);
            helper.m_246336_(snapshot.m_128471_("canJoin"),
                    "A stale placeholder sect id should not hide the master join option");
            helper.m_177412_();
        } finally {
            master.m_146870_();
            if (guest != null) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, guest);
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipJoinStoresOuterDiscipleAndMentorId(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111501L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));

        ServerPlayer apprentice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011151"),
                        "ElderApprentice"));
        apprentice.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(apprentice, Realm.QI_REFINING, SubStage.LATE);

        // The snapshot is taken before joining, because canJoin describes the offer to a player
        // who is not yet a member.
        CompoundTag openSnapshot = data.snapshot(apprentice, elder);
        helper.m_246336_(openSnapshot.m_128471_("canJoin"),
                "A valid elder from a generated sect should expose the mentorship join option");
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(apprentice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_OUTER_DISCIPLE,
                "A player at the disciple gate should join an elder as an outer disciple");
        helper.m_246336_(data.isRegisteredMember(apprentice),
                "Elder mentorship should register the player in the generated sect");
        helper.m_246336_(data.roleOf(apprentice) == SectRole.OUTER_DISCIPLE,
                "Elder mentorship should admit the player as an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(apprentice)),
                "Elder mentorship should store the elder UUID as mentorId");

        // Saving into a fresh tag and loading a new instance from it shows that mentorId survives
        // the round trip, not just the in-memory record.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(elder.m_20148_().equals(reloaded.mentorIdOf(apprentice)),
                "mentorId should persist through SectSavedData save/load");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipLowRealmPlayerStartsAsServant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111710L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));

        ServerPlayer novice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011710"),
                        "LowRealmNovice"));
        novice.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(novice, Realm.QI_REFINING, SubStage.MIDDLE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(novice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_SERVANT_GATE,
                "Below Qi Refining late should enter the elder's sect only as a servant");
        helper.m_246336_(data.roleOf(novice) == SectRole.SERVANT,
                "Low-realm elder join should create a servant member");
        helper.m_246336_(data.mentorIdOf(novice) == null,
                "Low-realm elder join must not store mentorId");
        helper.m_177412_();
    }

}
