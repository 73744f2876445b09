/*
 * Game tests that drive the inner-world trial flow on a live server: cell slot allocation and
 * spacing, routing from realm and sub-stage to a trial, entry with an origin snapshot, sealed
 * return and abort, canceled death, logout and login restore, per-cell boundary enforcement, the
 * deployment denylist, and spirit-stone Qi refill. Most trial tests build a TestFakePlayer with
 * testPlayer, raise its cultivation to a peak with preparePeak, call InnerWorldTrialManager.begin,
 * and then compare the player and its CultivationData against values captured before entry. Each
 * trial test runs its body in try/finally so cleanupPlayer ends any session and takes the player
 * out of the level's player list even when a check throws. requireInnerWorld, requireSession and
 * preparePeak call helper.m_177284_ and then throw IllegalStateException, which ends the test at
 * that point.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the inner-world trial-cell infrastructure.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class InnerWorldBreak01GameTests {
    /**
     * Every test passes this and TEMPLATE through its annotation, so all of them share one batch
     * and one structure template.
     */
    private static final String BATCH = "innerWorldBreak01Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance used by the double overload of close, for positions, session coordinates and bone
     * age.
     */
    private static final double POSITION_EPSILON = 1.0e-5D;
    /**
     * Tolerance used by the float overload of close, for yaw, pitch, XP progress and health.
     */
    private static final float FLOAT_EPSILON = 1.0e-4F;

    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private InnerWorldBreak01GameTests() {
    }

    /**
     * Checks the allocator alone, with no player: the preferred slot is a pure function of the
     * UUID, a collision probes to the next slot, and neighbouring slots have centers far apart.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void uuidCellAllocationIsDeterministicCollisionSafeAndSpaced(GameTestHelper helper) {
        // A fixed UUID keeps the preferred slot and its neighbour the same on every run.
        UUID owner = UUID.fromString("00000000-0000-0000-0000-0000000b0101");
        // preferredSlot is called a second time on the next line, so the check fails if the slot
        // depends on anything besides the UUID.
        int preferred = InnerWorldCellAllocator.preferredSlot(owner);
        helper.m_246336_(preferred == InnerWorldCellAllocator.preferredSlot(owner),
                "The same UUID must always resolve to the same preferred cell slot");

        // The occupancy predicate reports only the preferred slot as taken, so resolveSlot has to
        // probe past it exactly once.
        int collisionResolved = InnerWorldCellAllocator.resolveSlot(owner, slot -> slot == preferred);
        // The modulo makes the probe wrap: a preferred slot of 358800 gives an expected next slot
        // of 0, and a slot of 17 gives 18.
        int expectedNext = (preferred + 1) % 358801;
        // resolveSlot is called again with the same predicate, so the probe must give the same
        // slot both times.
        helper.m_246336_(collisionResolved == expectedNext
                        && collisionResolved == InnerWorldCellAllocator.resolveSlot(owner, slot -> slot == preferred),
                "An occupied preferred slot must deterministically probe to the next slot");

        InnerWorldCellAllocator.CellCenter preferredCenter = InnerWorldCellAllocator.centerOf(preferred);
        InnerWorldCellAllocator.CellCenter resolvedCenter = InnerWorldCellAllocator.centerOf(collisionResolved);
        // The cast applies to the first operand, so the subtraction is done in long and a
        // difference between two far-apart int coordinates cannot overflow.
        long dx = Math.abs((long) preferredCenter.x() - resolvedCenter.x());
        long dz = Math.abs((long) preferredCenter.z() - resolvedCenter.z());
        // The larger of the two axis gaps is used, so the check passes when the cells are at least
        // 100000 blocks apart along either axis.
        helper.m_246336_(Math.max(dx, dz) >= 100000L,
                "Distinct allocated cells must remain at least 100000 blocks apart");
        helper.m_177412_();
    }

    /**
     * Checks that routing maps only three exact states to a trial, and that every other realm and
     * sub-stage pair yields an empty Optional.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void trialRoutingOnlyMapsThreeExactPeakStates(GameTestHelper helper) {
        // These three calls check the positive mappings, each at SubStage.PEAK; the nested loop
        // below checks only the non-targeted pairs.
        assertRoute(helper, Realm.GOLDEN_CORE, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL);
        assertRoute(helper, Realm.NASCENT_SOUL, InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION);
        assertRoute(helper, Realm.SOUL_FORMATION, InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM);
        // Every pair of the two enum types is visited, so a new Realm or SubStage constant is
        // covered without changing this test.
        for (Realm realm : Realm.values()) {
            for (SubStage subStage : SubStage.values()) {
                boolean targeted = subStage == SubStage.PEAK
                        && (realm == Realm.GOLDEN_CORE
                        || realm == Realm.NASCENT_SOUL
                        || realm == Realm.SOUL_FORMATION);
                if (!targeted) {
                    helper.m_246336_(InnerWorldTrialType.forState(realm, subStage).isEmpty(),
                            "Non-target breakthrough state must remain on the legacy path: " + realm + "/" + subStage);
                }
            }
        }
        helper.m_177412_();
    }

    /**
     * Enters a real trial from a measured position, confirms the session snapshot and the arrival
     * point, checks that leave is refused during this trial type, then aborts and checks that
     * position, facing, session, cell and cultivation are all restored.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void entrySnapshotAndSealedReturnPreserveRealmAndCultivation(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0102", "Break01Snapshot");
        // SOUL_FORMATION at peak is the state routed to COMPREHEND_VOID_AND_STABILIZE_REALM, the
        // trial type begun below.
        CultivationData data = preparePeak(helper, player, Realm.SOUL_FORMATION);

        // Coordinates come from a position relative to the test structure, and fractional offsets
        // with non-round yaw and pitch make the snapshot checks fail if the stored values are
        // rounded to a block or a whole degree.
        BlockPos base = helper.m_177449_(new BlockPos(2, 3, 2));
        double x = base.m_123341_() + 0.125D;
        double y = base.m_123342_() + 0.250D;
        double z = base.m_123343_() + 0.875D;
        float yaw = 37.5F;
        float pitch = -18.25F;
        player.m_7678_(x, y, z, yaw, pitch);

        // Realm, sub-stage and progress are captured before entry so that
        // assertCultivationUnchanged can compare against them after entry and again after the
        // abort.
        Realm realm = data.getRealm();
        SubStage subStage = data.getSubStage();
        long cultivation = data.getCultivationProgress();
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                    "BREAK-04 must enter the shared trial cell through the formal route");
            // Level identity is compared by reference, so this passes only if the player was moved
            // into the ServerLevel returned by requireInnerWorld.
            helper.m_246336_(player.m_284548_() == innerWorld,
                    "Entry must perform a real cross-dimension transfer");
            InnerWorldSessionData.Session session = requireSession(helper, player);
            // The session must hold the origin dimension key along with the exact coordinates and
            // facing, and it must be in the ACTIVE state.
            helper.m_246336_(session.originDimension().equals(origin.m_46472_().m_135782_())
                            && close(session.x(), x)
                            && close(session.y(), y)
                            && close(session.z(), z)
                            && close(session.yaw(), yaw)
                            && close(session.pitch(), pitch)
                            && session.state() == InnerWorldSessionData.State.ACTIVE,
                    "The session must preserve dimension, full XYZ, yaw, and pitch");
            InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.cellCenter(player);
            // The arrival point is the cell center x, height 80, and the cell center z plus 8; the
            // boundary test below expects the same point after a hard return.
            helper.m_246336_(close(player.m_20185_(), center.x())
                            && close(player.m_20186_(), 80.0D)
                            && close(player.m_20189_(), center.z() + 8.0D),
                    "Entry must land at the assigned cell arrival point");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Entering the formal BREAK-04 trial");

            // A block and an item entity are planted inside the cell so the abort can be seen to
            // reset both.
            BlockPos residuePos = cellResiduePos(center);
            innerWorld.m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);
            ItemEntity residueEntity = new ItemEntity(innerWorld,
                    residuePos.m_123341_() + 0.5D,
                    residuePos.m_123342_() + 1.0D,
                    residuePos.m_123343_() + 0.5D,
                    new ItemStack(Items.f_42583_));
            // m_7967_ must return true here, otherwise the later check on residueEntity would pass
            // or fail for the wrong reason.
            helper.m_246336_(innerWorld.m_7967_(residueEntity),
                    "The sealed-return fixture must add a removable cell entity");
            // leave must return false while the player is still in the inner world with its
            // session kept, so this trial cannot be left this way.
            helper.m_246336_(!InnerWorldTrialManager.leave(player)
                            && player.m_284548_() == innerWorld
                            && InnerWorldTrialManager.session(player).isPresent(),
                    "BREAK-04 must seal the center return formation during the formal trial");
            helper.m_246336_(InnerWorldTrialManager.abortVoidTrial(player),
                    "An infrastructure abort must still restore the exact BREAK-01 snapshot");
            // After the abort, every snapshot field must match within tolerance and the session
            // must be gone.
            helper.m_246336_(player.m_284548_() == origin
                            && close(player.m_20185_(), x)
                            && close(player.m_20186_(), y)
                            && close(player.m_20189_(), z)
                            && close(player.m_146908_(), yaw)
                            && close(player.m_146909_(), pitch)
                            && InnerWorldTrialManager.session(player).isEmpty(),
                    "Abort return must restore the exact snapshot and clear the session");
            // The cell is checked straight after the abort returns, so the reset cannot be
            // deferred to a later tick.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_() && residueEntity.m_213877_(),
                    "Abort return must immediately reset cell blocks and non-player entities");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Aborting the formal BREAK-04 trial");
        } finally {
            // Runs even when a check above throws, so the player never stays in the inner world or
            // in a level's player list.
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Fires a death inside the trial and checks that the event is canceled, the player returns
     * with inventory, XP, lifespan and cultivation untouched, half health is restored, a wound
     * effect is applied that resists removal, and a second entry is possible at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void pseudoDeathReturnsWithoutLossAndAllowsImmediateRetry(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0103", "Break01Death");
        CultivationData data = preparePeak(helper, player, Realm.GOLDEN_CORE);
        BlockPos base = helper.m_177449_(new BlockPos(3, 3, 3));
        player.m_7678_(base.m_123341_() + 0.3D, base.m_123342_() + 0.2D, base.m_123343_() + 0.7D,
                81.0F, -11.0F);

        // The inventory, XP fields, lifespan, penalty and bone age are given distinctive
        // non-default values, so the equality checks after the death would notice a reset or a
        // deduction.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
        player.f_36078_ = 12;
        player.f_36079_ = 345;
        player.f_36080_ = 0.625F;
        data.setMortalLifespan(99);
        data.setDeathLifespanPenalty(7);
        data.setBoneAge(123.5D);
        Realm realm = data.getRealm();
        SubStage subStage = data.getSubStage();
        long cultivation = data.getCultivationProgress();
        int lifespan = data.getMortalLifespan();
        int lifespanPenalty = data.getDeathLifespanPenalty();
        double boneAge = data.getBoneAge();
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && player.m_284548_() == innerWorld,
                    "The death fixture must enter the real inner-world dimension");
            BlockPos residuePos = cellResiduePos(InnerWorldTrialManager.cellCenter(player));
            innerWorld.m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);

            // The event is built by hand with a damage source from the inner world and posted on
            // the Forge bus, so the mod's own handler must both cancel it and carry out the
            // return.
            LivingDeathEvent death = new LivingDeathEvent(player,
                    innerWorld.m_269111_().m_287172_());
            MinecraftForge.EVENT_BUS.post(death);
            helper.m_246336_(death.isCanceled()
                            && player.m_284548_() == origin
                            && InnerWorldTrialManager.session(player).isEmpty(),
                    "Inner-world death must be canceled and return the player to the snapshot");
            // The residue block placed after entry must already be gone when post returns.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Pseudo-death return must immediately reset the failed trial cell");
            helper.m_246336_(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                            && player.m_150109_().m_8020_(0).m_41613_() == 7,
                    "Pseudo-death must preserve the complete inventory stack");
            helper.m_246336_(player.f_36078_ == 12
                            && player.f_36079_ == 345
                            && close(player.f_36080_, 0.625F),
                    "Pseudo-death must preserve level, total XP, and XP progress");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Pseudo-death");
            helper.m_246336_(data.getMortalLifespan() == lifespan
                            && data.getDeathLifespanPenalty() == lifespanPenalty
                            && close(data.getBoneAge(), boneAge),
                    "Pseudo-death must not consume lifespan or advance bone age");
            // Health is compared with half of whatever m_21233_ reports at that moment, not with a
            // fixed number.
            helper.m_246336_(close(player.m_21223_(), player.m_21233_() * 0.5F),
                    "Pseudo-death must restore exactly 50 percent max health");
            MobEffectInstance wound = player.m_21124_(ModEffects.DAO_HEART_WOUND.get());
            // 1200 ticks is the 60 seconds named in the next check, at 20 ticks per second.
            helper.m_246336_(wound != null
                            && wound.m_19557_() == 1200,
                    "Pseudo-death must apply the 1200-tick Dao Heart Wound effect");
            // The removal call must return false and the effect must still be present afterwards.
            helper.m_246336_(!player.m_21195_(ModEffects.DAO_HEART_WOUND.get())
                            && player.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                    "Dao Heart Wound must reject ordinary cleansing before its 60 seconds expire");

            // The same CultivationData is reused without being reset, so this retry works only
            // because the death left the cultivation at full and breakthrough still allowed.
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && player.m_284548_() == innerWorld,
                    "The same full-cultivation player must be able to retry immediately");
            // The retried session is ended by failure here, so cleanupPlayer finds no active
            // session to deal with.
            helper.m_246336_(InnerWorldTrialManager.failTrial(player),
                    "The formal immediate retry fixture must remain safely abortable by failure");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Calls the logout and login handlers directly and checks both halves of the two-step restore:
     * logout marks the session PENDING_RESTORE and resets the cell, and login moves the player
     * back to the exact snapshot with no wound effect.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 400)
    public static void logoutThenLoginRestoresOriginWithoutSoulWound(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0104", "Break01Logout");
        CultivationData data = preparePeak(helper, player, Realm.NASCENT_SOUL);
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        double x = base.m_123341_() + 0.2D;
        double y = base.m_123342_() + 0.4D;
        double z = base.m_123343_() + 0.6D;
        float yaw = -72.0F;
        float pitch = 24.0F;
        player.m_7678_(x, y, z, yaw, pitch);
        Realm realm = data.getRealm();
        SubStage subStage = data.getSubStage();
        long cultivation = data.getCultivationProgress();
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION),
                    "The logout fixture must enter the trial cell");
            InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.cellCenter(player);
            BlockPos residuePos = cellResiduePos(center);
            // After begin, the player's current level is the inner world, so the residue block is
            // placed in the cell.
            player.m_284548_().m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);

            // The handler is called directly rather than through the event bus, so only
            // InnerWorldTrialManager's own reaction is tested.
            InnerWorldTrialManager.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
            // At this point the session must still exist, in PENDING_RESTORE rather than ACTIVE,
            // and the cell must already be reset.
            helper.m_246336_(requireSession(helper, player).state()
                            == InnerWorldSessionData.State.PENDING_RESTORE,
                    "Logout must persist a pending-restore session before disconnect completes");
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Logout abort must reset the cell immediately, before the next login");

            InnerWorldTrialManager.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(player.m_284548_() == origin
                            && close(player.m_20185_(), x)
                            && close(player.m_20186_(), y)
                            && close(player.m_20189_(), z)
                            && close(player.m_146908_(), yaw)
                            && close(player.m_146909_(), pitch)
                            && InnerWorldTrialManager.session(player).isEmpty(),
                    "Login must restore the exact origin snapshot and clear the session");
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Logout restoration must immediately reset the aborted trial cell");
            // Unlike the pseudo-death path, an abort through logout must leave no Dao Heart Wound
            // effect.
            helper.m_246336_(!player.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                    "Logout abort must not apply the trial-failure debuff");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Logout restoration");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Uses three players: two owners with sessions in separate cells and one intruder with none.
     * It checks cell separation, the soft inward pull near a cell edge, the hard return of a
     * player standing in another owner's cell, and ejection of a player who has no session.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 600)
    public static void playersStayInOwnCellsBoundaryPullsAndUnauthorizedPlayersAreEjected(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer first = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0105", "Break01CellA");
        TestFakePlayer second = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0106", "Break01CellB");
        // The intruder never begins a trial, so it needs no preparePeak.
        TestFakePlayer intruder = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0107", "Break01NoSession");
        CultivationData firstData = preparePeak(helper, first, Realm.GOLDEN_CORE);
        CultivationData secondData = preparePeak(helper, second, Realm.GOLDEN_CORE);
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(first, firstData,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && InnerWorldTrialManager.begin(second, secondData,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "Both owners must be able to enter independent trial cells");
            InnerWorldCellAllocator.CellCenter firstCenter = InnerWorldTrialManager.cellCenter(first);
            InnerWorldCellAllocator.CellCenter secondCenter = InnerWorldTrialManager.cellCenter(second);
            // The long cast and the larger-axis gap follow the same rule as the allocator-only
            // test, now checked on the cells the manager actually assigned.
            long dx = Math.abs((long) firstCenter.x() - secondCenter.x());
            long dz = Math.abs((long) firstCenter.z() - secondCenter.z());
            helper.m_246336_(!firstCenter.equals(secondCenter)
                            && Math.max(dx, dz) >= 100000L,
                    "Two players must own distinct cells separated by at least 100000 blocks");

            // The first owner is placed 23 blocks in +x from its own center with zero velocity, so
            // any velocity after enforceBoundary comes only from the boundary; a negative x
            // component means a pull back toward the center.
            first.m_7678_(firstCenter.x() + 23.0D,
                    80.0D,
                    firstCenter.z(),
                    0.0F,
                    0.0F);
            first.m_20256_(Vec3.f_82478_);
            InnerWorldTrialManager.enforceBoundary(first, firstCenter);
            helper.m_246336_(first.m_20184_().f_82479_ < 0.0D
                            && first.m_284548_() == innerWorld,
                    "The soft boundary must pull the owner inward without changing dimensions");

            // The second owner is placed at the first owner's center; enforcing the second owner's
            // own cell must move it to its own arrival point (center x, 80, center z plus 8).
            second.m_7678_(firstCenter.x(), 80.0D, firstCenter.z(),
                    0.0F, 0.0F);
            InnerWorldTrialManager.enforceBoundary(second, secondCenter);
            helper.m_246336_(close(second.m_20185_(), secondCenter.x())
                            && close(second.m_20186_(), 80.0D)
                            && close(second.m_20189_(),
                            secondCenter.z() + 8.0D),
                    "A player moved into another owner's cell must be hard-returned to their own");

            // The intruder is moved into the first owner's cell, and its session data is cleared
            // afterwards, so the tick handler sees a player in the inner world with no session.
            intruder.m_8999_(innerWorld, firstCenter.x(), 80.0D,
                    firstCenter.z(), 0.0F, 0.0F);
            InnerWorldSessionData.clear(intruder);
            // A PlayerTickEvent in the END phase is handed straight to onPlayerTick, which must
            // send the intruder back to the origin level.
            InnerWorldTrialManager.onPlayerTick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, intruder));
            helper.m_246336_(intruder.m_284548_() == origin
                            && InnerWorldTrialManager.session(intruder).isEmpty(),
                    "A player in the inner world without a valid session must be ejected");
        } finally {
            cleanupPlayer(first, origin);
            cleanupPlayer(second, origin);
            cleanupPlayer(intruder, origin);
        }
        helper.m_177412_();
    }

    /**
     * For each of the five listed spells, the spell must be flagged as forbidden, refused in the
     * inner world and still allowed in the origin level; TIME_STASIS must be neither flagged nor
     * refused.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void innerWorldDeploymentDenylistBlocksFiveButAllowsTimeStasis(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        List<Spell> forbidden = List.of(
                Spell.SPIRIT_ALTAR,
                Spell.RUNE_THUNDER_TRAP,
                Spell.KUNLUN_SACRED_TREE,
                Spell.GLACIAL_WALL,
                Spell.FIVE_PEAKS_SEAL);
        for (Spell spell : forbidden) {
            helper.m_246336_(InnerWorldDeploymentRules.isForbiddenSpell(spell)
                            && !InnerWorldDeploymentRules.canDeploy(innerWorld, spell)
                            && InnerWorldDeploymentRules.canDeploy(origin, spell),
                    "The inner-world-only deployment denylist must block " + spell);
        }
        helper.m_246336_(!InnerWorldDeploymentRules.isForbiddenSpell(Spell.TIME_STASIS)
                        && InnerWorldDeploymentRules.canDeploy(innerWorld, Spell.TIME_STASIS),
                "Time Stasis is not persistent deployment and must remain allowed");
        helper.m_177412_();
    }

    /**
     * Uses each spirit-stone tier on an empty Qi pool, then one stone near full capacity, then one
     * as a mortal, and checks that only current Qi changes and exactly one item is used each time.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void allSpiritStonesOnlyRefillQiWithoutCultivationOrAbsorptionProgress(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = testPlayer(helper, level,
                "00000000-0000-0000-0000-0000000b0108", "Break01SpiritStone");
        // The capability is read directly rather than through preparePeak, so a missing capability
        // ends the test with cleanup and a return instead of a throw.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            cleanupPlayer(player, level);
            helper.m_177284_("The spirit-stone fixture must expose cultivation capability");
            return;
        }

        try {
            // TRUE_IMMORTAL at peak is expected to give enough Qi capacity for the largest tier;
            // the first check inside the loop confirms this for each stone before using it.
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setSubStage(SubStage.PEAK);
            // The progress value is capped at the realm's maximum, so the setter receives a value
            // within range.
            long cultivation = Math.min(4321L, data.getMaxCultivation());
            long totalAbsorbed = 67890L;
            // Each case pairs a tier with the exact Qi it must add from an empty pool: 10, 100,
            // 1000 and 10000.
            List<SpiritStoneCase> stones = List.of(
                    new SpiritStoneCase(ModItems.LOW_SPIRIT_STONE.get(), 10L, "LOW"),
                    new SpiritStoneCase(ModItems.MID_SPIRIT_STONE.get(), 100L, "MID"),
                    new SpiritStoneCase(ModItems.HIGH_SPIRIT_STONE.get(), 1_000L, "HIGH"),
                    new SpiritStoneCase(ModItems.SUPREME_SPIRIT_STONE.get(), 10_000L, "SUPREME"));
            for (SpiritStoneCase stone : stones) {
                helper.m_246336_(data.getMaxQi() >= stone.qiAmount(),
                        "The full-gain fixture must have room for the " + stone.label()
                                + " spirit stone");
                assertSpiritStoneUse(helper, player, data, stone.item(), 0L, stone.qiAmount(),
                        cultivation, totalAbsorbed, stone.label());
            }

            long maxQi = data.getMaxQi();
            // Starting at maxQi - 5, a LOW stone worth 10 must add only 5 and stop at maxQi; for
            // example, with a maxQi of 500 it goes from 495 to 500.
            assertSpiritStoneUse(helper, player, data, ModItems.LOW_SPIRIT_STONE.get(),
                    maxQi - 5L, maxQi, cultivation, totalAbsorbed, "LOW near-capacity");

            // Qi is emptied before the mortal capacity is read, and cultivation is pinned to the
            // mortal maximum so the no-progress check runs at a full bar.
            data.setRealm(Realm.MORTAL);
            data.setSubStage(SubStage.EARLY);
            data.setCurrentQi(0L);
            long mortalCultivation = data.getMaxCultivation();
            helper.m_246336_(data.getMaxQi() == 100L,
                    "A mortal must retain the established 100-point Qi capacity");
            assertSpiritStoneUse(helper, player, data, ModItems.LOW_SPIRIT_STONE.get(),
                    0L, 10L, mortalCultivation, totalAbsorbed, "LOW mortal");
        } finally {
            cleanupPlayer(player, level);
        }
        helper.m_177412_();
    }

    /**
     * Looks up the peak state of the given realm and requires a present trial type that is the
     * same enum constant as the expected one.
     */
    private static void assertRoute(GameTestHelper helper, Realm realm,
            InnerWorldTrialType expected) {
        Optional<InnerWorldTrialType> actual = InnerWorldTrialType.forState(realm, SubStage.PEAK);
        helper.m_246336_(actual.isPresent() && actual.get() == expected,
                realm + " peak must route to " + expected);
    }

    /**
     * Looks the dimension up on the origin's server; on a miss it calls m_177284_ and then throws,
     * so callers never go on with a null level.
     */
    private static ServerLevel requireInnerWorld(GameTestHelper helper, ServerLevel origin) {
        ServerLevel innerWorld = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            helper.m_177284_("The static inner-world dimension must be loaded on GameTest server");
            throw new IllegalStateException("Missing inner-world dimension");
        }
        return innerWorld;
    }

    /**
     * Creates a fake player with a fixed identity and resets it to a known baseline. It clears any
     * session data under the UUID, empties the inventory, sets several state values, sets the max
     * health attribute base to 40 when the attribute exists, fills health from m_21233_, zeroes
     * velocity, and places it on the block center of structure-relative (1, 3, 1).
     */
    private static TestFakePlayer testPlayer(GameTestHelper helper, ServerLevel level,
            String uuid, String name) {
        TestFakePlayer player = new TestFakePlayer(level,
                new GameProfile(UUID.fromString(uuid), name));
        // Session data is keyed to the player, so clearing it first stops a session left under
        // this fixed UUID from carrying into the test.
        InnerWorldSessionData.clear(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0F);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(),
                start.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    /**
     * Puts the player at the peak sub-stage of the given realm with progress at the realm maximum
     * and requires canBreakthrough to be true, so begin sees an eligible player; a missing
     * capability ends the test by throwing.
     */
    private static CultivationData preparePeak(GameTestHelper helper, ServerPlayer player,
            Realm realm) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("BREAK-01 fake player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        data.setRealm(realm);
        data.setSubStage(SubStage.PEAK);
        data.setCultivationProgress(data.getMaxCultivation());
        helper.m_246336_(data.canBreakthrough(),
                "The fixture must be at full cultivation and eligible to break through");
        return data;
    }

    /**
     * Returns the manager's current session, or calls m_177284_ and then throws when there is
     * none, so callers can read its fields without an Optional check.
     */
    private static InnerWorldSessionData.Session requireSession(GameTestHelper helper,
            ServerPlayer player) {
        Optional<InnerWorldSessionData.Session> session = InnerWorldTrialManager.session(player);
        if (session.isEmpty()) {
            helper.m_177284_("Expected an active inner-world session");
            throw new IllegalStateException("Missing inner-world session");
        }
        return session.get();
    }

    /**
     * A fixed point 5 blocks in +x and +z from the cell center at the arrival height of 80; a
     * center of (1000, 2000) gives (1005, 80, 2005).
     */
    private static BlockPos cellResiduePos(InnerWorldCellAllocator.CellCenter center) {
        return new BlockPos(center.x() + 5,
                80,
                center.z() + 5);
    }

    /**
     * Compares all three values in one condition, and the operation label in the message shows
     * which step changed them.
     */
    private static void assertCultivationUnchanged(GameTestHelper helper, CultivationData data,
            Realm realm, SubStage subStage, long cultivation, String operation) {
        helper.m_246336_(data.getRealm() == realm
                        && data.getSubStage() == subStage
                        && data.getCultivationProgress() == cultivation,
                operation + " must not alter realm, sub-stage, or cultivation progress");
    }

    /**
     * Resets current Qi, progress and total absorbed Qi, uses the stone on a two-item stack, and
     * checks the Qi result, the stack count and the two unchanged totals. Two items are used so
     * that consuming exactly one leaves a count of 1 that can be checked.
     */
    private static void assertSpiritStoneUse(GameTestHelper helper, ServerPlayer player,
            CultivationData data, SpiritStoneItem stone, long startingQi, long expectedQi,
            long cultivation, long totalAbsorbed, String label) {
        data.setCurrentQi(startingQi);
        data.setCultivationProgress(cultivation);
        data.setTotalQiAbsorbed(totalAbsorbed);
        // Progress is read back after being set, so the comparison uses whatever value the setter
        // actually stored.
        long cultivationBefore = data.getCultivationProgress();
        ItemStack stack = new ItemStack(stone, 2);
        stone.m_5922_(stack, player.m_9236_(), player);
        helper.m_246336_(data.getCurrentQi() == expectedQi,
                label + " spirit stone must refill exactly the available Qi amount");
        helper.m_246336_(stack.m_41613_() == 1,
                label + " spirit stone must consume exactly one item");
        helper.m_246336_(data.getCultivationProgress() == cultivationBefore,
                label + " spirit stone must not add cultivation progress");
        helper.m_246336_(data.getTotalQiAbsorbed() == totalAbsorbed,
                label + " spirit stone must not add total absorbed Qi");
    }

    /**
     * Tears down a test player in a fixed order. An active session in the inner world is first
     * ended through failTrial so the manager restores the cell. Session data is then cleared, the
     * player is moved back to the origin if it is still elsewhere, the wound effect, inventory and
     * velocity are reset, and the player is discarded from both its current level and the origin.
     * If either level still lists it, the method throws.
     */
    private static void cleanupPlayer(TestFakePlayer player, ServerLevel origin) {
        try {
            if (InnerWorldTrialManager.session(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.failTrial(player);
            }
            InnerWorldSessionData.clear(player);
            if (player.m_284548_() != origin) {
                // The fallback teleport goes to a fixed point 64 blocks above origin.m_151558_(),
                // since no snapshot position is available at this stage.
                player.m_8999_(origin, 0.5D, origin.m_151558_() + 64.0D, 0.5D, 0.0F, 0.0F);
            }
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            ServerLevel current = player.m_284548_();
            // The current level is read after the possible teleport, and the origin is checked on
            // its own as well, so the player is removed whichever level still lists it.
            if (current.m_6907_().contains(player)) {
                current.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            if (origin != current && origin.m_6907_().contains(player)) {
                origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            if (current.m_6907_().contains(player) || origin.m_6907_().contains(player)) {
                throw new IllegalStateException("BREAK-01 FakePlayer leaked into ServerLevel.players()");
            }
        } finally {
            // Session data is cleared again here, so it is gone even when failTrial, the teleport
            // or the leak check throws.
            InnerWorldSessionData.clear(player);
        }
    }

    /**
     * Java picks this overload when either argument is a double, so positions are compared within
     * POSITION_EPSILON.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= POSITION_EPSILON;
    }

    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= FLOAT_EPSILON;
    }

    /**
     * Fake player whose m_6673_ always returns false and whose m_7099_ always returns true. Its
     * three-argument m_6021_ calls m_7678_ with the current m_146908_ and m_146909_ values, the
     * same accessors the tests compare with yaw and pitch, so a move through that path keeps the
     * facing.
     */
    private static final class TestFakePlayer extends FakePlayer {
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /**
     * One spirit-stone case: the item, the Qi it must add from an empty pool, and a label used in
     * failure messages.
     */
    private record SpiritStoneCase(SpiritStoneItem item, long qiAmount, String label) {
    }
}
