/*
 * Exercises the wandering-cultivator NPC hostility rules as server game tests. Shared fixtures
 * spawn NPCs with a chosen morality and build fake players whose cultivation data carries a
 * morality; each test then calls the NPC, favorability, sect and soul-state code directly and
 * checks the result. One test separates morality-driven auto-targeting from default favorability.
 * One checks that clearing a player's death aggro resolves the sect defense incident their attack
 * opened. One checks that the death amnesty keeps a combat lease created after the death but voids
 * one created at or before it.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcHostilityReworkGameTests {
  private static final String BATCH = "npcHostilityReworkBatch";
  /**
   * 1200 ticks, one minute at the server's 20 ticks per second. The lease test sets each expiry as
   * creation tick plus this span, so subtracting it recovers the creation tick that the amnesty
   * compares with the death.
   */
  private static final long COMBAT_TARGET_MEMORY_TICKS = 20L * 60L;

  private NpcHostilityReworkGameTests() {}

  /**
   * Builds the NPC from its registered type and centres it on the given column at relative height
   * 3. Morality is set before the NPC is added, so it enters the level already carrying that
   * alignment.
   */
  private static WanderingCultivatorEntity spawnNpc(
      GameTestHelper helper, int x, int z, int morality) {
    ServerLevel level = helper.m_177100_();
    WanderingCultivatorEntity npc =
        (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
            .m_20615_(level);
    helper.m_246336_(npc != null, "The NPC fixture must be constructible");
    BlockPos pos = helper.m_177449_(new BlockPos(x, 3, z));
    // The +0.5 offsets place the entity in the middle of the block rather than on its corner.
    npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    npc.makeEphemeralForGameTest();
    npc.m_21557_(true);
    npc.setMorality(morality);
    helper.m_246336_(level.m_7967_(npc), "The NPC fixture must enter the level");
    return npc;
  }

  /**
   * Places the player at relative (8,3,8) and writes the morality into its cultivation data. This
   * method does not add the player to the level; it is only passed to the code under test.
   */
  private static ServerPlayer fakePlayer(
      GameTestHelper helper, String uuidSuffix, String name, int morality) {
    ServerLevel level = helper.m_177100_();
    // The suffix must be four hex digits to complete the twelve-digit last group, e.g. "1601"
    // gives 00000000-0000-0000-0000-000000001601.
    ServerPlayer player =
        FakePlayerFactory.get(
            level,
            new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000000" + uuidSuffix), name));
    BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
    player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
    CultivationData data = CultivationCapability.get(player).orElse(null);
    helper.m_246336_(data != null, "The fake player must expose cultivation data");
    data.setMorality(morality);
    return player;
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = BATCH,
      m_177042_ = 100,
      m_177047_ = 2L)
  public static void moralityDrivesAutoHostilityTowardOpposedPlayers(GameTestHelper helper) {
    // Moralities of -400 and 400 sit on opposite sides of zero. The first check confirms the
    // helper treats these pairs as opposed before the later checks rely on that.
    WanderingCultivatorEntity evilNpc = spawnNpc(helper, 3, 3, -400);
    WanderingCultivatorEntity righteousNpc = spawnNpc(helper, 5, 3, 400);
    ServerPlayer righteousPlayer = fakePlayer(helper, "1601", "RighteousProbe", 400);
    ServerPlayer evilPlayer = fakePlayer(helper, "1602", "EvilProbe", -400);

    helper.m_246336_(
        MoralityHelper.areOpposedCultivators(evilNpc, righteousPlayer)
            && MoralityHelper.areOpposedCultivators(righteousNpc, evilPlayer),
        "The fixture pairs must be genuinely morality-opposed");

    helper.m_246336_(
        evilNpc.shouldAutoOpposeByMoralityForGameTest(righteousPlayer)
            && righteousNpc.shouldAutoOpposeByMoralityForGameTest(evilPlayer),
        "Opposed players must be eligible for alignment targeting in both directions");

    // A morality of 0 is opposed to neither side, so neither NPC may auto-target this player.
    ServerPlayer neutral = fakePlayer(helper, "1603", "NeutralProbe", 0);
    helper.m_246336_(
        !evilNpc.shouldAutoOpposeByMoralityForGameTest(neutral)
            && !righteousNpc.shouldAutoOpposeByMoralityForGameTest(neutral),
        "Neutral players must not trigger alignment targeting");

    // Opposition to a player affects targeting only: default favorability stays at 0 or above, and
    // no personal grudge is recorded.
    int towardRighteous = NpcFavorabilityHelper.defaultFavorability(evilNpc, righteousPlayer);
    int towardEvil = NpcFavorabilityHelper.defaultFavorability(righteousNpc, evilPlayer);
    helper.m_246336_(
        towardRighteous >= 0
            && towardEvil >= 0
            && !evilNpc.isPersonallyHostileTo(righteousPlayer)
            && !righteousNpc.isPersonallyHostileTo(evilPlayer),
        "Opposed players must default to the neutral favorability band with no personal hostility; "
            + "got "
            + towardRighteous
            + " / "
            + towardEvil);

    // Between two NPCs, opposition keeps auto-targeting and also lowers default favorability into
    // the range -20 to -10 inclusive, unlike the player case above.
    int npcToNpc = NpcFavorabilityHelper.defaultFavorability(evilNpc, righteousNpc);
    helper.m_246336_(
        evilNpc.shouldAutoOpposeByMoralityForGameTest(righteousNpc)
            && npcToNpc >= -20
            && npcToNpc <= -10,
        "NPC-vs-NPC morality opposition must keep auto-targeting and the [-20,-10] band; got "
            + npcToNpc);

    helper.m_177412_();
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = BATCH,
      m_177042_ = 100,
      m_177047_ = 2L)
  public static void playerDeathResolvesDefenseIncidentsImmediately(GameTestHelper helper) {
    ServerLevel level = helper.m_177100_();
    BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
    SectSavedData data = SectSavedData.get(level);
    // The victim is registered as a guard disciple both on the entity and in the saved data, so
    // both agree on its sect before the emergency.
    SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
        level, 148_400L, center, false, 32);
    WanderingCultivatorEntity victim = spawnNpc(helper, 4, 4, 200);
    victim.assignSectMembership(
        sect.id, sect.name, SectRole.GUARD_DISCIPLE, center, null, null, null, false);
    data.registerNpcMember(victim, sect.id, SectRole.GUARD_DISCIPLE, center, null, null, null);
    ServerPlayer attacker = fakePlayer(helper, "1603", "IncidentProbe", 0);

    // Represents the attack on a sect member; exactly one defense incident must open for this
    // sect.
    data.handleSectMemberEmergency(level, victim, attacker, false);
    helper.m_246336_(
        data.defenseIncidentCountForGameTest(sect.id) == 1,
        "The emergency must open exactly one defense incident against the attacker");

    // Clearing the attacker's transient death aggro is the death path under test. The incident
    // count must reach zero within this call, not after a later expiry.
    SoulStateHandler.clearTransientDeathAggro(attacker);
    helper.m_246336_(
        data.defenseIncidentCountForGameTest(sect.id) == 0,
        "Death must resolve the attacker's persisted defense incident on the spot "
            + "(old code kept it and re-dispatched responders within its 15s TTL)");
    helper.m_177412_();
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = BATCH,
      m_177042_ = 100,
      m_177047_ = 2L)
  public static void deathAmnestyDropsPreDeathRetainedLease(GameTestHelper helper) {
    ServerLevel level = helper.m_177100_();
    WanderingCultivatorEntity npc = spawnNpc(helper, 3, 5, 0);
    ServerPlayer player = fakePlayer(helper, "1604", "AmnestyProbe", 0);
    // Reference tick for both leases; the death aggro is cleared at this same tick.
    long now = level.m_46467_();

    // A lease planted as if created after the death must stay valid.
    SoulStateHandler.clearTransientDeathAggro(player);
    // An expiry of now + 40 + 1200 implies creation at now + 40, which is 40 ticks after the
    // death. After one tick the lease must survive, either still retained or already promoted to
    // the chase.
    npc.plantRetainedCombatTargetForGameTest(
        player.m_20148_(), now + 40L + COMBAT_TARGET_MEMORY_TICKS);
    npc.tickRetainedCombatTargetForGameTest();
    helper.m_246336_(
        npc.retainedCombatTargetIdForGameTest() != null || npc.m_5448_() == player,
        "A lease created after the death must survive the amnesty check");

    // A lease created at or before the death must be voided.
    npc.m_6710_(null);
    // An expiry of now + 1200 implies creation at now, exactly the death tick. The boundary is
    // inclusive, so both the retained id and any chase of the player must be gone.
    npc.plantRetainedCombatTargetForGameTest(
        player.m_20148_(), now + COMBAT_TARGET_MEMORY_TICKS);
    npc.tickRetainedCombatTargetForGameTest();
    helper.m_246336_(
        npc.retainedCombatTargetIdForGameTest() == null && npc.m_5448_() != player,
        "A lease created at or before the death must be voided by the amnesty clock "
            + "(old code let an unloaded NPC resume the chase for up to 60s)");
    helper.m_177412_();
  }
}
