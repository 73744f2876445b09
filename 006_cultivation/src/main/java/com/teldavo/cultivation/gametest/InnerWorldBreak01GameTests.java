/*
 * Runs server-side GameTests for the inner-world breakthrough trial. The tests cover UUID cell
 * allocation, realm-to-trial routing, and entry with an exact return to the origin snapshot. They
 * also cover pseudo-death, logout and login restoration, cell boundaries and ejection of players
 * without a session, the deployment denylist, the spirit-stone Qi refill, and keeping the origin
 * chunk resident. Each player test follows the same order. testPlayer builds and resets a fake
 * player, then preparePeak puts it at full peak cultivation. InnerWorldTrialManager.begin must
 * succeed before session, cellCenter or cell positions are read. cleanupPlayer runs in a finally
 * block, so sessions, effects and level player lists are reset even when a check throws.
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
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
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
import net.minecraft.world.level.ChunkPos;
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
 * BREAK-01 formal breakthrough trial scaffold and session contract GameTests.
 * 突破试炼可达空房中验证共享内景、持久化回传与所有人保护规则。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class InnerWorldBreak01GameTests {

    /**
     * Every test in this holder uses this batch name and the same empty template, so they share
     * one structure setup.
     */
    private static final String BATCH = "innerWorldBreak01Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for double comparisons in close(double, double). For example, 10.125 and 10.125004
     * count as equal, while 10.125 and 10.126 do not.
     */
    private static final double POSITION_EPSILON = 0.00001;
    /**
     * Tolerance for float comparisons in close(float, float). It covers yaw, pitch, health and XP
     * progress, which are stored as floats.
     */
    private static final float FLOAT_EPSILON = 0.0001F;

    /**
     * Holder of static test methods only; never instantiated.
     */
    private InnerWorldBreak01GameTests() {
    }

    /**
     * Checks that the preferred slot is stable for one UUID, that collisions probe to the next
     * slot, and that the two resulting cells are far apart.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void uuidCellAllocationIsDeterministicCollisionSafeAndSpaced(GameTestHelper helper) {
        // A fixed UUID makes the preferred slot, and therefore the expected probe target,
        // reproducible between runs.
        UUID owner = UUID.fromString("00000000-0000-0000-0000-0000000b0101");
        // The preferred slot is computed twice from the same UUID, and the check below compares
        // the two results.
        int preferred = InnerWorldCellAllocator.preferredSlot(owner);
        helper.m_246336_(preferred == InnerWorldCellAllocator.preferredSlot(owner),
                "The same UUID must always resolve to the same preferred cell slot");

        // The predicate reports only the preferred slot as taken, so the resolver has to move past
        // exactly one occupied slot.
        int collisionResolved = InnerWorldCellAllocator.resolveSlot(owner, candidate -> candidate == preferred);
        // The next slot wraps modulo 358801. A preferred slot of 358800 expects 0, and a preferred
        // slot of 17 expects 18.
        int expectedNext = (preferred + 1) % 358801;
        helper.m_246336_(collisionResolved == expectedNext
                        && collisionResolved == InnerWorldCellAllocator.resolveSlot(owner,
                        candidate -> candidate == preferred),
                "An occupied preferred slot must deterministically probe to the next slot");

        // The centers of both slots are compared so that adjacent slot numbers are shown to map to
        // distant positions.
        InnerWorldCellAllocator.CellCenter preferredCenter = InnerWorldCellAllocator.centerOf(preferred);
        InnerWorldCellAllocator.CellCenter resolvedCenter = InnerWorldCellAllocator.centerOf(collisionResolved);
        // Each coordinate is widened to long before subtracting. Centers near opposite int limits,
        // such as 2,000,000,000 and -2,000,000,000, would otherwise overflow the difference.
        long dx = Math.abs((long) preferredCenter.x() - resolvedCenter.x());
        long dz = Math.abs((long) preferredCenter.z() - resolvedCenter.z());
        // Max of dx and dz is the Chebyshev distance. Cells whose centers differ by 100000 on
        // either axis pass this check.
        helper.m_246336_(Math.max(dx, dz) >= 100_000L,
                "Distinct allocated cells must remain at least 100000 blocks apart");
        helper.m_177412_();
    }

    /**
     * Checks the routing table: exactly three realm and sub-stage pairs lead to a formal trial,
     * and every other pair yields nothing.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void trialRoutingOnlyMapsThreeExactPeakStates(GameTestHelper helper) {
        // Each targeted realm is checked at PEAK against its specific trial type, not just for
        // being present.
        assertRoute(helper, Realm.GOLDEN_CORE, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL);
        assertRoute(helper, Realm.NASCENT_SOUL, InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION);
        assertRoute(helper, Realm.SOUL_FORMATION, InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM);

        // Walks every Realm × SubStage combination. Together with the three checks above, this
        // covers the whole routing table, including any enum values added later.
        for (Realm realm : Realm.values()) {
            for (SubStage subStage : SubStage.values()) {
                // A pair counts as targeted only when the sub-stage is PEAK and the realm is one
                // of the three routed realms. For example, GOLDEN_CORE at EARLY is not targeted.
                boolean targeted = subStage == SubStage.PEAK && (realm == Realm.GOLDEN_CORE
                        || realm == Realm.NASCENT_SOUL || realm == Realm.SOUL_FORMATION);
                // Targeted pairs are skipped here because their positive mapping was already
                // checked above.
                if (!targeted) {
                    helper.m_246336_(InnerWorldTrialType.forState(realm, subStage).isEmpty(),
                            "Non-target breakthrough state must remain on the legacy path: " + realm + "/" + subStage);
                }
            }
        }

        helper.m_177412_();
    }

    /**
     * Enters the void trial, shows that the center return is sealed, then aborts and checks the
     * exact position, rotation and cultivation restore and the cell reset.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 400
    )
    public static void entrySnapshotAndSealedReturnPreserveRealmAndCultivation(GameTestHelper helper) {
        // The level of the test structure serves as the origin dimension that the session must
        // record and restore.
        ServerLevel origin = helper.m_177100_();
        // Fails the test right away if the inner-world dimension is not loaded, because nothing
        // below could run without it.
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0102",
                "Break01Snapshot");
        // SOUL_FORMATION at peak routes to COMPREHEND_VOID_AND_STABILIZE_REALM, the trial type
        // passed to begin below.
        CultivationData data = preparePeak(helper, player, Realm.SOUL_FORMATION);
        // The fractional offsets keep the player off block centers, so a snapshot that rounded to
        // block coordinates would fail the close() checks.
        BlockPos base = helper.m_177449_(new BlockPos(2, 3, 2));
        double x = base.m_123341_() + 0.125;
        double y = base.m_123342_() + 0.25;
        double z = base.m_123343_() + 0.875;
        // Non-zero, non-integer yaw and pitch make a lost or rounded rotation detectable after the
        // return.
        float yaw = 37.5F;
        float pitch = -18.25F;
        player.m_7678_(x, y, z, yaw, pitch);
        // Realm, sub-stage and progress are captured before entry so that both entry and abort can
        // be compared with the starting values.
        Realm realm = data.getRealm();
        SubStage subStage = data.getSubStage();
        long cultivation = data.getCultivationProgress();

        try {
            // begin returns whether entry happened; the session and cell lookups below depend on
            // it being true.
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM),
                    "BREAK-04 must enter the shared trial cell through the formal route");
            // Compares level identity, so the player must actually be in the inner-world level,
            // not merely flagged as such.
            helper.m_246336_(player.m_284548_() == innerWorld, "Entry must perform a real cross-dimension transfer");
            InnerWorldSessionData.Session session = requireSession(helper, player);
            // The stored snapshot must match the origin dimension key, the exact coordinates and
            // rotation, and be in the ACTIVE state.
            helper.m_246336_(session.originDimension().equals(origin.m_46472_().m_135782_())
                            && close(session.x(), x) && close(session.y(), y) && close(session.z(), z)
                            && close(session.yaw(), yaw) && close(session.pitch(), pitch)
                            && session.state() == InnerWorldSessionData.State.ACTIVE,
                    "The session must preserve dimension, full XYZ, yaw, and pitch");
            // The arrival point is the cell center on x, y 80, and the center offset by 8 on z. A
            // center of (1000, -2000) gives (1000, 80, -1992).
            InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.cellCenter(player);
            helper.m_246336_(close(player.m_20185_(), center.x()) && close(player.m_20186_(), 80.0)
                            && close(player.m_20189_(), center.z() + 8.0),
                    "Entry must land at the assigned cell arrival point");

            // Entering a trial must not spend the full cultivation that made the player eligible.
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Entering the formal BREAK-04 trial");

            // Marks a fixed spot in the player's cell so the reset after abort can be observed.
            BlockPos residuePos = cellResiduePos(center);
            // Places a non-air block at the residue spot; the later air check proves that the cell
            // blocks were reset.
            innerWorld.m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);
            // Spawns an item entity one block above the residue spot, so the abort must also clear
            // non-player entities in the cell.
            ItemEntity residueEntity = new ItemEntity(innerWorld, residuePos.m_123341_() + 0.5,
                    residuePos.m_123342_() + 1.0, residuePos.m_123343_() + 0.5, new ItemStack(Items.f_42583_));
            // The entity must be accepted by the level; otherwise the later removal check would
            // pass without proving anything.
            helper.m_246336_(innerWorld.m_7967_(residueEntity),
                    "The sealed-return fixture must add a removable cell entity");
            // BREAK-04 seals the center return formation during the trial.
            // BREAK-04 试炼期间封闭中央回程阵。
            helper.m_246336_(!InnerWorldTrialManager.leave(player) && player.m_284548_() == innerWorld
                            && InnerWorldTrialManager.session(player).isPresent(),
                    "BREAK-04 must seal the center return formation during the formal trial");

            // abortVoidTrial is the infrastructure exit that bypasses the sealed formation, and it
            // must report success.
            helper.m_246336_(InnerWorldTrialManager.abortVoidTrial(player),
                    "An infrastructure abort must still restore the exact BREAK-01 snapshot");
            // After the abort, the player must be back in the origin level at the exact
            // coordinates and rotation, with no session left.
            helper.m_246336_(player.m_284548_() == origin && close(player.m_20185_(), x) && close(player.m_20186_(), y)
                            && close(player.m_20189_(), z) && close(player.m_146908_(), yaw)
                            && close(player.m_146909_(), pitch) && InnerWorldTrialManager.session(player).isEmpty(),
                    "Abort return must restore the exact snapshot and clear the session");
            // Both the placed block and the spawned entity must be gone right after the abort,
            // with no later tick needed.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_() && residueEntity.m_213877_(),
                    "Abort return must immediately reset cell blocks and non-player entities");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Aborting the formal BREAK-04 trial");
        } finally {
            // Runs whether or not a check threw, so the fake player never stays in the inner world
            // or in a level's player list.
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Posts a death event inside the trial and checks that it is canceled. It also checks that the
     * player returns without any loss, gets the Dao Heart Wound effect, and can retry right away.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 400
    )
    public static void pseudoDeathReturnsWithoutLossAndAllowsImmediateRetry(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0103",
                "Break01Death");
        // GOLDEN_CORE at peak routes to SHATTER_CORE_TO_NASCENT_SOUL, the trial entered below.
        CultivationData data = preparePeak(helper, player, Realm.GOLDEN_CORE);
        BlockPos base = helper.m_177449_(new BlockPos(3, 3, 3));
        // Off-center position and rotation, so the snapshot restore is exercised with non-trivial
        // values.
        player.m_7678_(base.m_123341_() + 0.3, base.m_123342_() + 0.2, base.m_123343_() + 0.7, 81.0F, -11.0F);
        // Seven items in slot 0 give a count that a dropped, cleared or partly kept inventory
        // could not match.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
        // Distinctive values in three XP fields; the pseudo-death check later compares them as
        // level, total XP and XP progress.
        player.f_36078_ = 12;
        player.f_36079_ = 345;
        player.f_36080_ = 0.625F;
        // Non-default lifespan, death penalty and bone age values make any change made by the
        // death handler visible.
        data.setMortalLifespan(99);
        data.setDeathLifespanPenalty(7);
        data.setBoneAge(123.5);
        // Every value the pseudo-death must keep is captured before the trial begins.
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
            // The residue block is placed at this player's cell, so the reset check targets the
            // cell that the failed trial used.
            BlockPos residuePos = cellResiduePos(InnerWorldTrialManager.cellCenter(player));
            innerWorld.m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);
            // Builds a death event with a damage source from the inner-world level and posts it on
            // the Forge bus. Registered handlers run without the player actually dying.
            LivingDeathEvent death = new LivingDeathEvent(player, innerWorld.m_269111_().m_287172_());
            MinecraftForge.EVENT_BUS.post(death);
            // The handler must cancel the death, move the player to the origin and drop the
            // session, all during the post call.
            helper.m_246336_(death.isCanceled() && player.m_284548_() == origin
                            && InnerWorldTrialManager.session(player).isEmpty(),
                    "Inner-world death must be canceled and return the player to the snapshot");
            // The failed cell must be reset by the time the death event returns.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Pseudo-death return must immediately reset the failed trial cell");

            // Both the item type and the count of 7 must survive, not just the presence of a
            // stack.
            helper.m_246336_(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                            && player.m_150109_().m_8020_(0).m_41613_() == 7,
                    "Pseudo-death must preserve the complete inventory stack");
            helper.m_246336_(player.f_36078_ == 12 && player.f_36079_ == 345
                            && close(player.f_36080_, 0.625F),
                    "Pseudo-death must preserve level, total XP, and XP progress");
            assertCultivationUnchanged(helper, data, realm, subStage, cultivation,
                    "Pseudo-death");
            helper.m_246336_(data.getMortalLifespan() == lifespan
                            && data.getDeathLifespanPenalty() == lifespanPenalty
                            && close(data.getBoneAge(), boneAge),
                    "Pseudo-death must not consume lifespan or advance bone age");
            // testPlayer sets max health to 40, so the expected health after pseudo-death is 20.
            helper.m_246336_(close(player.m_21223_(), player.m_21233_() * 0.5F),
                    "Pseudo-death must restore exactly 50 percent max health");
            // 20 × 60 is 1200 ticks. The effect must exist with exactly that duration, not a
            // shortened or refreshed one.
            MobEffectInstance wound = player.m_21124_(ModEffects.DAO_HEART_WOUND.get());
            helper.m_246336_(wound != null && wound.m_19557_() == 20 * 60,
                    "Pseudo-death must apply the 1200-tick Dao Heart Wound effect");
            // The removal call must answer false, and the effect must still be present afterwards.
            helper.m_246336_(!player.m_21195_(ModEffects.DAO_HEART_WOUND.get())
                            && player.m_21023_(ModEffects.DAO_HEART_WOUND.get()),
                    "Dao Heart Wound must reject ordinary cleansing before its 60 seconds expire");

            // Calls begin again with the same full-cultivation data right after the failure, with
            // no cooldown and no progress refund needed.
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && player.m_284548_() == innerWorld,
                    "The same full-cultivation player must be able to retry immediately");
            // Ends the retry through the failure path, so cleanup starts from a state with no
            // trial running.
            helper.m_246336_(InnerWorldTrialManager.failTrial(player),
                    "The formal immediate retry fixture must remain safely abortable by failure");
        } finally {
            cleanupPlayer(player, origin);
        }
        helper.m_177412_();
    }

    /**
     * Drives the logout handler and then the login handler directly. It checks that logout stores
     * a pending-restore session and resets the cell, and that login restores the origin without
     * the wound effect.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 400
    )
    public static void logoutThenLoginRestoresOriginWithoutSoulWound(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0104",
                "Break01Logout");
        // NASCENT_SOUL at peak routes to QUESTION_HEART_TO_SOUL_FORMATION.
        CultivationData data = preparePeak(helper, player, Realm.NASCENT_SOUL);
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        double x = base.m_123341_() + 0.2;
        double y = base.m_123342_() + 0.4;
        double z = base.m_123343_() + 0.6;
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
            // After begin, the player's current level is the inner world, so the residue block
            // lands inside the trial cell.
            player.m_284548_().m_7731_(residuePos, Blocks.f_50090_.m_49966_(), 2);

            // The handler is called directly with a built event. The fake player never actually
            // disconnects, so its session stays readable for the next check.
            InnerWorldTrialManager.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
            // Between logout and login, the session must already be stored as PENDING_RESTORE, not
            // left ACTIVE or cleared.
            helper.m_246336_(requireSession(helper, player).state() == InnerWorldSessionData.State.PENDING_RESTORE,
                    "Logout must persist a pending-restore session before disconnect completes");
            // The cell must be reset at logout time, not deferred until the owner logs in again.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Logout abort must reset the cell immediately, before the next login");

            // Logging in with a PENDING_RESTORE session must move the player back to the stored
            // snapshot.
            InnerWorldTrialManager.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(player.m_284548_() == origin && close(player.m_20185_(), x)
                            && close(player.m_20186_(), y) && close(player.m_20189_(), z)
                            && close(player.m_146908_(), yaw) && close(player.m_146909_(), pitch)
                            && InnerWorldTrialManager.session(player).isEmpty(),
                    "Login must restore the exact origin snapshot and clear the session");
            // The cell stays reset after login, so the restore step does not rebuild or refill it.
            helper.m_246336_(innerWorld.m_8055_(residuePos).m_60795_(),
                    "Logout restoration must immediately reset the aborted trial cell");
            // A logout abort is not a trial failure, so the wound effect applied by pseudo-death
            // must be absent.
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
     * Two owners get separate cells. Going past the boundary pulls an owner back, standing in
     * another owner's cell sends a player home, and a player without a session is sent out of the
     * inner world.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 600
    )
    public static void playersStayInOwnCellsBoundaryPullsAndUnauthorizedPlayersAreEjected(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        TestFakePlayer first = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0105",
                "Break01CellA");
        TestFakePlayer second = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0106",
                "Break01CellB");
        TestFakePlayer intruder = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0107",
                "Break01NoSession");
        CultivationData firstData = preparePeak(helper, first, Realm.GOLDEN_CORE);
        CultivationData secondData = preparePeak(helper, second, Realm.GOLDEN_CORE);

        try {
            // Both calls must succeed; the second owner entering must not be refused because the
            // first is already inside.
            helper.m_246336_(InnerWorldTrialManager.begin(first, firstData,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && InnerWorldTrialManager.begin(second, secondData,
                            InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "Both owners must be able to enter independent trial cells");
            InnerWorldCellAllocator.CellCenter firstCenter = InnerWorldTrialManager.cellCenter(first);
            InnerWorldCellAllocator.CellCenter secondCenter = InnerWorldTrialManager.cellCenter(second);
            // The long widening and Chebyshev distance are the same as in the allocation test,
            // here applied to cells handed out by begin.
            long dx = Math.abs((long) firstCenter.x() - secondCenter.x());
            long dz = Math.abs((long) firstCenter.z() - secondCenter.z());
            helper.m_246336_(!firstCenter.equals(secondCenter) && Math.max(dx, dz) >= 100_000L,
                    "Two players must own distinct cells separated by at least 100000 blocks");

            // Places the first owner 23 blocks east of its center with zero velocity, so any
            // velocity seen afterwards comes from enforceBoundary.
            first.m_7678_(firstCenter.x() + 23.0, 80.0, firstCenter.z(), 0.0F, 0.0F);
            first.m_20256_(Vec3.f_82478_);
            // A negative x velocity means a pull back toward the center. A center at x 1000 with
            // the player at x 1023 must give a westward push, while the player stays in the same
            // dimension.
            InnerWorldTrialManager.enforceBoundary(first, firstCenter);
            helper.m_246336_(first.m_20184_().f_82479_ < 0.0 && first.m_284548_() == innerWorld,
                    "The soft boundary must pull the owner inward without changing dimensions");

            // The second owner stands at the first owner's center, but the boundary is enforced
            // against its own center, so it counts as being in a foreign cell.
            second.m_7678_(firstCenter.x(), 80.0, firstCenter.z(), 0.0F, 0.0F);
            InnerWorldTrialManager.enforceBoundary(second, secondCenter);
            // The second owner must end up at its own arrival point: its center on x, y 80 and its
            // center offset by 8 on z.
            helper.m_246336_(close(second.m_20185_(), secondCenter.x()) && close(second.m_20186_(), 80.0)
                            && close(second.m_20189_(), secondCenter.z() + 8.0),
                    "A player moved into another owner's cell must be hard-returned to their own");

            // The intruder is moved into the inner world, and its session is cleared afterwards,
            // so it is inside with no session at all.
            intruder.m_8999_(innerWorld, firstCenter.x(), 80.0, firstCenter.z(), 0.0F, 0.0F);
            InnerWorldSessionData.clear(intruder);
            // One END-phase tick event for the intruder must be enough for the tick handler to
            // send it back to the origin.
            InnerWorldTrialManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, intruder));
            helper.m_246336_(intruder.m_284548_() == origin
                            && InnerWorldTrialManager.session(intruder).isEmpty(),
                    "A player in the inner world without a valid session must be ejected");
        } finally {
            // All three players go through cleanup, including the intruder that never called
            // begin.
            cleanupPlayer(first, origin);
            cleanupPlayer(second, origin);
            cleanupPlayer(intruder, origin);
        }
        helper.m_177412_();
    }

    /**
     * Checks that five persistent deployment spells are refused only in the inner world, while
     * Time Stasis stays allowed there.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void innerWorldDeploymentDenylistBlocksFiveButAllowsTimeStasis(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel innerWorld = requireInnerWorld(helper, origin);
        // The five spells expected on the denylist. Any spell added to or removed from the
        // denylist needs this list updated.
        List<Spell> forbidden = List.of(
                Spell.SPIRIT_ALTAR,
                Spell.RUNE_THUNDER_TRAP,
                Spell.KUNLUN_SACRED_TREE,
                Spell.GLACIAL_WALL,
                Spell.FIVE_PEAKS_SEAL);

        // Each listed spell must be on the denylist, refused in the inner-world level and still
        // allowed in the origin level, so the rule depends on the level.
        for (Spell spell : forbidden) {
            helper.m_246336_(InnerWorldDeploymentRules.isForbiddenSpell(spell)
                            && !InnerWorldDeploymentRules.canDeploy(innerWorld, spell)
                            && InnerWorldDeploymentRules.canDeploy(origin, spell),
                    "The inner-world-only deployment denylist must block " + spell);
        }
        // TIME_STASIS is the control case: off the denylist and deployable inside the inner world.
        helper.m_246336_(!InnerWorldDeploymentRules.isForbiddenSpell(Spell.TIME_STASIS)
                        && InnerWorldDeploymentRules.canDeploy(innerWorld, Spell.TIME_STASIS),
                "Time Stasis is not persistent deployment and must remain allowed");
        helper.m_177412_();
    }

    /**
     * Uses each spirit-stone tier and checks that it refills Qi by its fixed amount, capped at max
     * Qi. Cultivation progress and total absorbed Qi must stay the same, and exactly one stone
     * must be used up.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void allSpiritStonesOnlyRefillQiWithoutCultivationOrAbsorptionProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TestFakePlayer player = testPlayer(helper, level, "00000000-0000-0000-0000-0000000b0108",
                "Break01SpiritStone");
        // Without the capability, the fixture is cleaned up before failing, because the
        // try/finally below has not started yet.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            cleanupPlayer(player, level);
            helper.m_177284_("The spirit-stone fixture must expose cultivation capability");
            return;
        }

        try {
            // A high realm at peak is used so max Qi is large enough for the full 10000-point
            // supreme stone gain, which the loop checks.
            data.setRealm(Realm.GREAT_DAO_SAINT);
            data.setSubStage(SubStage.PEAK);
            // Cultivation is capped at the realm maximum so setCultivationProgress gets a value in
            // range. For example, a max of 1000 would give 1000 instead of 4321.
            long cultivation = Math.min(4_321L, data.getMaxCultivation());
            // A distinctive non-zero absorbed total shows that a stone did not add to it.
            long totalAbsorbed = 67_890L;
            // Expected gains from an empty Qi pool: LOW 10, MID 100, HIGH 1000, SUPREME 10000.
            List<SpiritStoneCase> stones = List.of(
                    new SpiritStoneCase((SpiritStoneItem) ModItems.LOW_SPIRIT_STONE.get(), 10L, "LOW"),
                    new SpiritStoneCase((SpiritStoneItem) ModItems.MID_SPIRIT_STONE.get(), 100L, "MID"),
                    new SpiritStoneCase((SpiritStoneItem) ModItems.HIGH_SPIRIT_STONE.get(), 1_000L, "HIGH"),
                    new SpiritStoneCase((SpiritStoneItem) ModItems.SUPREME_SPIRIT_STONE.get(), 10_000L, "SUPREME"));
            // Each tier starts from 0 Qi and must end at exactly its listed amount.
            for (SpiritStoneCase stone : stones) {
                // If max Qi were below a stone's amount, the exact-gain check would fail because
                // of the cap, not the stone, so room is checked first.
                helper.m_246336_(data.getMaxQi() >= stone.qiAmount(),
                        "The full-gain fixture must have room for the " + stone.label() + " spirit stone");
                assertSpiritStoneUse(helper, player, data, stone.item(), 0L, stone.qiAmount(),
                        cultivation, totalAbsorbed, stone.label());
            }

            // 第 5 胜例：余量不足时只补到满 Qi，不把道果境溢出继续存入丹田。
            long maxQi = data.getMaxQi();
            // Starting 5 below max, a LOW stone worth 10 must stop at max. With max Qi 50000, the
            // start is 49995 and the result must be 50000, not 50005.
            assertSpiritStoneUse(helper, player, data, (SpiritStoneItem) ModItems.LOW_SPIRIT_STONE.get(),
                    maxQi - 5L, maxQi, cultivation, totalAbsorbed, "LOW near-capacity");

            // 第 6 胜例：凡人 MAX_QI=10 是公式保护；灵石同样只补余量，不修改公式或灵池。
            data.copyFrom(new com.teldavo.cultivation.cultivation.CultivationData());
            // After the reset, the player becomes a mortal at EARLY with an empty Qi pool.
            data.setRealm(Realm.MORTAL);
            data.setSubStage(SubStage.EARLY);
            data.setCurrentQi(0L);
            // The mortal's own cultivation cap serves as the progress value that the stone use
            // must leave unchanged.
            long mortalCultivation = data.getMaxCultivation();
            // The mortal capacity of 10 equals one LOW stone, so the check after it covers a gain
            // that exactly fills the pool.
            helper.m_246336_(data.getMaxQi() == 10L,
                    "A mortal must retain the unchanged10-point Qi capacity");
            // From 0 Qi, a LOW stone must reach exactly 10, the mortal maximum.
            assertSpiritStoneUse(helper, player, data, (SpiritStoneItem) ModItems.LOW_SPIRIT_STONE.get(),
                    0L, 10L, mortalCultivation, totalAbsorbed, "LOW mortal");
        } finally {
            cleanupPlayer(player, level);
        }
        helper.m_177412_();
    }

    /**
     * A trial must keep its origin chunk resident while the player is inside,
     * so the return never has to load it synchronously on the server thread.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 1_200
    )
    public static void trialKeepsOriginChunkResidentSoTheReturnNeverLoadsOnServerThread(GameTestHelper helper) {
        // Only the failure check in requireInnerWorld matters here; the returned level is not
        // used.
        ServerLevel origin = helper.m_177100_();
        requireInnerWorld(helper, origin);
        TestFakePlayer player = testPlayer(helper, origin, "00000000-0000-0000-0000-0000000b0109",
                "Break01Warmth");
        CultivationData data = preparePeak(helper, player, Realm.NASCENT_SOUL);
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        // Relocate the snapshot far away so its chunk starts non-resident.
        ChunkPos farChunk = new ChunkPos(SectionPos.m_123171_(base.m_123341_()) + 640,
                SectionPos.m_123171_(base.m_123343_()) + 640);
        // The far chunk is 640 chunks away on both axes from the chunk coordinates of base. It
        // must start non-resident, or the later residency check would prove nothing.
        helper.m_246336_(!ChunkResidency.isResident(origin, farChunk.f_45578_, farChunk.f_45579_),
                "Fixture: the relocated origin chunk must start non-resident");
        try {
            // Entry uses the real origin; the session coordinates are then rewritten to point at
            // the far chunk.
            helper.m_246336_(InnerWorldTrialManager.begin(player, data,
                            InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION),
                    "The warmth fixture must enter the trial cell");
            InnerWorldSessionData.Session session = requireSession(helper, player);
            // Keeps the dimension, rotation, trial, state and entry time of the real session, but
            // moves the stored origin coordinates into the far chunk. Any warming or return then
            // targets a cold chunk.
            InnerWorldSessionData.write(player, new InnerWorldSessionData.Session(session.originDimension(),
                    farChunk.m_151390_() + 0.5, base.m_123342_(), farChunk.m_151393_() + 0.5,
                    session.yaw(), session.pitch(), session.trial(), session.state(),
                    session.enteredAt()));

            // Re-arm: the next tick must not return the player, and warming must
            // not make the cold chunk resident within the same tick.
            helper.m_246336_(InnerWorldTrialManager.questionHeartDemon(player).isPresent(),
                    "Fixture: the heart demon must exist so the tick path cannot return early");
            // Pins this field to 40 before the single tick below; the wait loop further down also
            // works on multiples of 40.
            player.f_19797_ = 40;
            // Runs one END-phase tick to exercise the trial tick path while the origin chunk is
            // still cold.
            InnerWorldTrialManager.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            // The player must still be in the inner world with an ACTIVE session after that tick.
            helper.m_246336_(player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
                            && requireSession(helper, player).state() == InnerWorldSessionData.State.ACTIVE,
                    "The re-arm tick must not itself return the player");
            // The far chunk must still be non-resident right after the tick, so the tick did not
            // load it in place.
            helper.m_246336_(!ChunkResidency.isResident(origin, farChunk.f_45578_, farChunk.f_45579_),
                    "Warming must be non-blocking: the cold chunk cannot be resident on the same tick");
        } catch (RuntimeException | AssertionError failure) {
            // On a failed check, cleanup runs before rethrowing. On success, cleanup is deferred
            // to the callback below so the player stays inside while the chunk warms.
            cleanupPlayer(player, origin);
            throw failure;
        }

        // Then wait until the origin chunk becomes resident while the player is
        // still inside the trial.
        int[] waited = {0};
        // waited is a one-element array because the lambda can only capture effectively final
        // locals but must count calls across invocations.
        helper.m_177361_(() -> {
            // Re-warms the origin on every 40th call: calls 40, 80 and 120 warm, while calls 1 to
            // 39 only check.
            if (++waited[0] % 40 == 0) {
                InnerWorldTrialManager.keepOriginWarmForGameTest(player);
            }
            // Checked before residency: if the player had already returned, the chunk could be
            // resident for that reason instead.
            helper.m_246336_(player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD),
                    "The player must still be inside (a return teleport would sync-load and pass vacuously)");
            // The message includes the call count, so a failure shows how long the wait lasted.
            helper.m_246336_(ChunkResidency.isResident(origin, farChunk.f_45578_, farChunk.f_45579_),
                    "The persisted origin chunk must become resident while the trial runs; waited="
                            + waited[0]);
            // Cleanup is reached only on a call where both checks passed; a check that throws
            // returns before this line.
            cleanupPlayer(player, origin);
        });
    }

    /**
     * Checks one PEAK routing entry: the lookup must return something, and it must be the expected
     * trial type.
     */
    private static void assertRoute(GameTestHelper helper, Realm realm, InnerWorldTrialType expected) {
        Optional<InnerWorldTrialType> actual = InnerWorldTrialType.forState(realm, SubStage.PEAK);
        helper.m_246336_(actual.isPresent() && actual.get() == expected,
                realm + " peak must route to " + expected);
    }

    /**
     * Looks up the inner-world level by its registry key. A missing level is reported and then
     * thrown as an exception, so callers never get null.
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
     * Builds a fresh fake player with a fixed UUID and name, then resets it to a known baseline
     * inside the test structure.
     */
    private static TestFakePlayer testPlayer(GameTestHelper helper,
                                             ServerLevel level,
                                             String uuid,
                                             String name) {
        // The session is cleared right after construction, so no session stored for this player
        // carries into the test.
        TestFakePlayer player = new TestFakePlayer(level,
                new com.mojang.authlib.GameProfile(UUID.fromString(uuid), name));
        InnerWorldSessionData.clear(player);
        // Start from an empty inventory so leftover state cannot leak into the assertions.
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0F);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        // The attribute lookup can return null, so max health is set to 40 only when the attribute
        // exists. Health is then raised to the maximum.
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(40.0D);
        }
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        // Zero velocity here, together with the position below, gives every test the same
        // motion-free starting point.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // The starting point is relative position (1, 3, 1) turned into absolute coordinates,
        // centered on the block in x and z.
        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /**
     * Puts the player at PEAK of the given realm with progress equal to the realm maximum, then
     * checks that canBreakthrough agrees. A missing capability is reported and thrown.
     */
    private static CultivationData preparePeak(GameTestHelper helper, ServerPlayer player, Realm realm) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("BREAK-01 fake player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        data.setRealm(realm);
        data.setSubStage(SubStage.PEAK);
        data.setCultivationProgress(data.getMaxCultivation());
        helper.m_246336_(data.canBreakthrough(), "The fixture must be at full cultivation and eligible to break through");
        return data;
    }

    /**
     * Returns the player's session, or reports a failure and throws when none exists. Callers can
     * therefore use the result directly.
     */
    private static InnerWorldSessionData.Session requireSession(GameTestHelper helper, ServerPlayer player) {
        Optional<InnerWorldSessionData.Session> session = InnerWorldTrialManager.session(player);
        if (session.isEmpty()) {
            helper.m_177284_("Expected an active inner-world session");
            throw new IllegalStateException("Missing inner-world session");
        }
        return session.get();
    }

    /**
     * A center of (1000, -2000) gives a residue spot of (1005, 80, -1995), inside that cell at
     * arrival height.
     */
    private static BlockPos cellResiduePos(InnerWorldCellAllocator.CellCenter center) {
        // Fixed spot inside the cell used to check that the cell gets reset.
        return new BlockPos(center.x() + 5, 80, center.z() + 5);
    }

    /**
     * Compares realm, sub-stage and progress with the values captured earlier; operation prefixes
     * the failure message.
     */
    private static void assertCultivationUnchanged(GameTestHelper helper,
                                                   CultivationData data,
                                                   Realm realm,
                                                   SubStage subStage,
                                                   long cultivation,
                                                   String operation) {
        helper.m_246336_(data.getRealm() == realm && data.getSubStage() == subStage
                        && data.getCultivationProgress() == cultivation,
                operation + " must not alter realm, sub-stage, or cultivation progress");
    }

    /**
     * Sets Qi, progress and absorbed total, uses one stone from a stack of 2, then checks all four
     * results. With 2 in the stack, a count of 1 separates using one stone from using none (2) or
     * all (0).
     */
    private static void assertSpiritStoneUse(GameTestHelper helper,
                                             ServerPlayer player,
                                             CultivationData data,
                                             SpiritStoneItem stone,
                                             long startingQi,
                                             long expectedQi,
                                             long cultivation,
                                             long totalAbsorbed,
                                             String label) {
        data.setCurrentQi(startingQi);
        data.setCultivationProgress(cultivation);
        data.setTotalQiAbsorbed(totalAbsorbed);
        // Progress is read back after being set, so the later comparison uses whatever value the
        // data actually stored.
        long cultivationBefore = data.getCultivationProgress();
        ItemStack stack = new ItemStack(stone, 2);

        // Calls the stone item's handler directly with the stack, the player's level and the
        // player.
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
     * Tears down a test player in order. A running trial is failed while the player is still in
     * the inner world. The session is cleared, the player is moved back to the origin if needed,
     * and the wound, inventory and velocity are reset. The player is then removed from the player
     * lists of both levels.
     */
    private static void cleanupPlayer(TestFakePlayer player, ServerLevel origin) {
        try {
            // failTrial is called only when a session exists and the player is still in the inner
            // world; otherwise the session is just cleared below.
            if (InnerWorldTrialManager.session(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.failTrial(player);
            }
            InnerWorldSessionData.clear(player);
            // A player left in another level is teleported to the origin at a height taken from
            // the origin level plus 64.
            if (player.m_284548_() != origin) {
                player.m_8999_(origin, 0.5, origin.m_151558_() + 64.0, 0.5, 0.0F, 0.0F);
            }
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // The current level is read after the possible teleport, because failTrial or the
            // teleport may have changed it.
            ServerLevel current = player.m_284548_();
            // Removal is tried in the current level and then separately in the origin when the two
            // differ, because a player could be listed in either.
            if (current.m_6907_().contains(player)) {
                current.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            if (origin != current && origin.m_6907_().contains(player)) {
                origin.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
            // Throws if either level still lists the player after removal.
            if (current.m_6907_().contains(player) || origin.m_6907_().contains(player)) {
                throw new IllegalStateException("BREAK-01 FakePlayer leaked into ServerLevel.players()");
            }
        } finally {
            // Clears the session again even when a step above threw, so no session outlives the
            // test.
            InnerWorldSessionData.clear(player);
        }
    }

    /**
     * Calls such as close(player.m_20185_(), center.x()) widen the int center to double and use
     * the 0.00001 tolerance.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= POSITION_EPSILON;
    }

    /**
     * Two float arguments, such as yaw and pitch or health, select this overload and its 0.0001
     * tolerance.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= FLOAT_EPSILON;
    }

    /**
     * Fake player subclass with three fixed overrides, used by every test through testPlayer.
     */
    private static final class TestFakePlayer extends FakePlayer {

        private TestFakePlayer(ServerLevel level, com.mojang.authlib.GameProfile profile) {
            super(level, profile);
        }

        /**
         * Answers false for every damage source.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        /**
         * Answers true for every other player.
         */
        @Override
        public boolean m_7099_(Player other) {
            return true;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            // Move directly instead of going through the networked teleport path.
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /**
     * One spirit-stone tier: the item, its expected Qi gain from an empty pool, and the label used
     * in failure messages.
     */
    private record SpiritStoneCase(SpiritStoneItem item, long qiAmount, String label) {
    }
}
