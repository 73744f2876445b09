package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement behaviour: spirit vein core tiers, array flag sabotage, same-sect maintenance,
 * and elder mentorship and join rules.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Every test runs in the same empty structure template. Template prefixing is turned off on
     * the class, so the name is used as given.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spiritVeinCoreTierPrefersLiveWorldStateAfterReplacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // The immortal core must be in the world before the entity is built. The test needs the
        // world state and the constructor state to disagree.
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()).m_49966_());
        SpiritVeinCoreBlockEntity staleCore = new SpiritVeinCoreBlockEntity(corePos, ((Block) ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get()).m_49966_());
        // Attaching the level is what lets the entity see the live block placed above. The asserts
        // below fail if tier, capacity, receive rate or supply still come from the supreme state
        // given to the constructor.
        staleCore.m_142339_(level);
        helper.m_246336_(staleCore.tier() == SpiritVeinCoreTier.IMMORTAL,
                "Spirit vein core should use the live immortal block state after replacement");
        helper.m_246336_(staleCore.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi(),
                "Replaced immortal spirit vein core should expose immortal capacity");
        // One unit is offered. The return must equal the immortal tier's orbGain, so the amount
        // received comes from the tier, not from the argument.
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
        // Each test passes its own seed. With data shared across the level, reusing another test's
        // seed and position could hand back that test's sect record.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85802L, corePos, true, 64);
        // The four positions around the core, three blocks out in each direction, are claimed as
        // this sect's array blocks before the core is registered.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);
        WanderingCultivatorEntity guard = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_((double) guardPos.m_123341_() + 0.5D, (double) guardPos.m_123342_(), (double) guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected saboteur entity to be creatable");
        saboteur.m_7678_((double) corePos.m_123341_() + 6.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);
        // The saboteur is passed as the cause of the change. It is the only thing that ties the
        // removed flag to an entity that can be marked.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy the generated array flag");
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur), "Array flag saboteur should be recorded as a sect enemy");
        // No ticks pass between the block change and this check, so the guard's target must be set
        // inside the setBlock call itself.
        helper.m_246336_(guard.m_5448_() == saboteur, "Guard disciple should immediately target the array saboteur");
        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected bystander entity to be creatable");
        bystander.m_7678_((double) corePos.m_123341_() + 7.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // Put an ordinary block back where the flag stood. The bystander who clears it must not
        // become an enemy, so sabotage is judged by the block actually being an array block, not
        // only by the position having been claimed.
        level.m_7731_(protectionFlagPos, Blocks.f_50493_.m_49966_(), 2);
        boolean ordinaryChanged = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, bystander);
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
        WanderingCultivatorEntity guard = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_((double) guardPos.m_123341_() + 0.5D, (double) guardPos.m_123342_(), (double) guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);
        // Forge keeps one fake player per level for each profile, so every test uses its own fixed
        // UUID. Reusing one would hand back a player carrying another test's sect state.
        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000904"), "SectMaintainer"));
        member.m_7678_((double) corePos.m_123341_() + 6.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Membership is recorded before the flag is touched. The enemy check runs during setBlock
        // and has to see the player as a current member.
        data.joinPlayer(member, sect.id);
        helper.m_246336_(data.isRegisteredMember(member), "Fake player should be registered as a current member of the generated sect");
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, member);
        helper.m_246336_(changed, "Sect member should still be able to change its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member maintaining its own array should not be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() != member, "Guard disciple should not target a current same-sect player for array maintenance");
        // The rebuild goes through the level with no actor attached. Putting the flag back must
        // still leave the member off the enemy list and out of the guard's targets.
        boolean rebuilt = level.m_7731_(protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_(), 2);
        helper.m_246336_(rebuilt, "Sect member should be able to rebuild its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member rebuilding its own array should still not become a sect enemy");
        helper.m_246336_(guard.m_5448_() != member, "Guard disciple should not target a current same-sect player for array rebuilding");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void stalePlaceholderSectIdDoesNotBlockMasterJoinDialogue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 94601L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // The master gets no AI so it stays put and does not act during the test. The tag lets it
        // be told apart from other entities.
        master.m_21557_(true);
        master.m_20049_("teldavo_gametest:stale_placeholder_master");
        ServerPlayer guest = null;
        try {
            guest = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000947"), "StaleSectGuest"));
            guest.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The id is written straight into the player's capability and never goes through
            // SectSavedData. The assertions require such an id to count neither as membership nor
            // as a reason to hide the join option.
            CultivationCapability.get(guest).ifPresent(cultivation -> cultivation.setSectId("qingyun"));
            helper.m_246336_(!data.isRegisteredMember(guest), "Placeholder sect id should not count as a registered generated-sect membership");
            CompoundTag snapshot = data.snapshot(guest, master);
            helper.m_246336_(snapshot.m_128471_("canJoin"), "A stale placeholder sect id should not hide the master join option");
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
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer apprentice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011151"), "ElderApprentice"));
        apprentice.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Qi Refining late is the disciple gate. At this stage an elder join gives outer disciple
        // plus mentor. The next test shows one stage lower gives servant with no mentor.
        setPlayerCultivation(apprentice, Realm.QI_REFINING, SubStage.LATE);

        CompoundTag openSnapshot = data.snapshot(apprentice, elder);
        helper.m_246336_(openSnapshot.m_128471_("canJoin"), "A valid elder from a generated sect should expose the mentorship join option");
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(apprentice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_OUTER_DISCIPLE,
                "A player at the disciple gate should join an elder as an outer disciple");
        helper.m_246336_(data.isRegisteredMember(apprentice), "Elder mentorship should register the player in the generated sect");
        helper.m_246336_(data.roleOf(apprentice) == SectRole.OUTER_DISCIPLE, "Elder mentorship should admit the player as an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(apprentice)), "Elder mentorship should store the elder UUID as mentorId");
        // The data is saved to a fresh tag and loaded into a separate instance. The mentor id is
        // then read from the serialised form, not from memory.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(elder.m_20148_().equals(reloaded.mentorIdOf(apprentice)), "mentorId should persist through SectSavedData save/load");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipLowRealmPlayerStartsAsServant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111710L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer novice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011710"), "LowRealmNovice"));
        novice.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(novice, Realm.QI_REFINING, SubStage.MIDDLE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(novice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_SERVANT_GATE,
                "Below Qi Refining late should enter the elder's sect only as a servant");
        helper.m_246336_(data.roleOf(novice) == SectRole.SERVANT, "Low-realm elder join should create a servant member");
        helper.m_246336_(data.mentorIdOf(novice) == null, "Low-realm elder join must not store mentorId");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectServantCanApprenticeToElderAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111711L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer servant = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011711"), "GateServant"));
        servant.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The two-argument join is expected to leave the player a servant without a mentor, which
        // is the state the promotion path needs.
        data.joinPlayer(servant, sect.id);

        // The snapshot is taken while the servant is still below the gate. A mentorless same-sect
        // servant must see the option before meeting the realm requirement.
        CompoundTag snapshot = data.snapshot(servant, elder);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "A same-sect servant without mentor should still see the elder apprenticeship option");
        setPlayerCultivation(servant, Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(servant, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.PROMOTED_SERVANT,
                "A servant at the disciple gate should promote through elder apprenticeship");
        helper.m_246336_(data.roleOf(servant) == SectRole.OUTER_DISCIPLE, "Promoted servant should become an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(servant)), "Promoted servant should store the elder mentorId");
        // Exactly one mentorship event is required, so neither the earlier join nor the promotion
        // may add a second one.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "Servant promotion should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEnemyCannotJoinThroughElderSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111502L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer enemy = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011152"), "ElderEnemy"));
        enemy.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player is made an enemy without any cultivation set. Enemy status alone must hide
        // the option.
        data.markEnemyAndRetaliate(level, sect, enemy, SectRole.ELDER, false);

        CompoundTag snapshot = data.snapshot(enemy, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Sect enemy should not see the elder mentorship join option");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void registeredPlayerDoesNotSeeElderJoinOption(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111503L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011153"), "JoinedAlready"));
        member.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(member, Realm.QI_REFINING, SubStage.LATE);
        // This member already has outer disciple rank and a mentor. Unlike the mentorless servant
        // above, such a member must not be offered the option.
        data.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());

        CompoundTag snapshot = data.snapshot(member, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Registered non-servant generated-sect members should not see the elder join option");
        helper.m_177412_();
    }

}
