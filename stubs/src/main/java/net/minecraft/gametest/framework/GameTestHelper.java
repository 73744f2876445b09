// Stand-in for Minecraft's GameTestHelper: what a running game test uses to check and finish.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;
    private final GameTestInfo info;
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.core.BlockPos origin;

    public GameTestHelper() {
        this(null, net.minecraft.core.BlockPos.f_121853_);
    }

    /** A helper for a test running in the level with its structure's corner at origin. */
    public GameTestHelper(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos origin) {
        this.level = level;
        this.origin = origin;
        this.info = new GameTestInfo(null, net.minecraft.world.level.block.Rotation.NONE, level);
        this.info.setOrigin(origin);
    }

    /** A helper for the running test: its level and structure corner come from the test. */
    public GameTestHelper(GameTestInfo info) {
        this.level = info.m_127637_();
        this.origin = info.origin();
        this.info = info;
    }

    /** getLevel */
    public net.minecraft.server.level.ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos: a position relative to the test structure, in level coordinates. */
    public net.minecraft.core.BlockPos m_177449_(net.minecraft.core.BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** assertTrue: fails the test with the message when the condition is false. */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
        info.m_177486_();
    }

    /** Host use: whether the test called succeed. */
    public boolean hasSucceeded() {
        return succeeded;
    }
    /** Host use: the running test this helper belongs to. */
    public GameTestInfo testInfo() {
        return info;
    }

    /** fail: ends the test with the message (throws, so nothing after it runs). */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** assertFalse: fails the test with the message when the condition is true. */
    public void m_277053_(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** assertTrue (readable name) */
    public void assertTrue(boolean condition, String message) {
        m_246336_(condition, message);
    }

    /** succeed (readable name) */
    public void succeed() {
        m_177412_();
    }

    /** getLevel (readable name) */
    public net.minecraft.server.level.ServerLevel getLevel() {
        return m_177100_();
    }

    /** absolutePos (readable name) */
    public net.minecraft.core.BlockPos absolutePos(net.minecraft.core.BlockPos relative) {
        return m_177449_(relative);
    }

    /** relativePos: a level position as a position relative to the test structure. */
    public net.minecraft.core.BlockPos m_177452_(net.minecraft.core.BlockPos absolute) {
        net.minecraft.core.BlockPos zero = m_177449_(net.minecraft.core.BlockPos.f_121853_);
        return absolute.m_121996_(zero);
    }

    /** absoluteVec: a point relative to the test structure, in level coordinates. */
    public net.minecraft.world.phys.Vec3 m_177227_(net.minecraft.world.phys.Vec3 relative) {
        net.minecraft.core.BlockPos zero = m_177449_(net.minecraft.core.BlockPos.f_121853_);
        return relative.m_82520_(zero.m_123341_(), zero.m_123342_(), zero.m_123343_());
    }

    /** getTick: ticks since the test started. */
    public long m_177436_() {
        return info.m_177436_();
    }

    /** runAfterDelay: runs the action the given number of ticks from now. */
    public void m_177306_(long delay, Runnable action) {
        info.m_177472_(info.m_177436_() + delay, action);
    }

    /** runAfterDelay (readable name) */
    public void runAfterDelay(long delay, Runnable action) {
        m_177306_(delay, action);
    }

    /** runAtTickTime: runs the action on the given tick of the test. */
    public void m_177127_(long tick, Runnable action) {
        info.m_177472_(tick, action);
    }

    /** onEachTick: runs the action on every tick until the test ends. */
    public void m_177423_(Runnable action) {
        info.runEachTick(action);
    }

    /** succeedWhen: retries the check every tick; the test passes the first time it holds. */
    public void m_177361_(Runnable check) {
        info.succeedWhen(check);
    }

    /** startSequence: steps run one after another across ticks. */
    public GameTestSequence m_177425_() {
        return info.newSequence();
    }

    /** startSequence (readable name) */
    public GameTestSequence startSequence() {
        return m_177425_();
    }

    /** getBlockState at a position relative to the test structure. */
    public net.minecraft.world.level.block.state.BlockState m_177232_(net.minecraft.core.BlockPos relative) {
        return level.m_8055_(m_177449_(relative));
    }

    /** getBlockEntity at a position relative to the test structure. */
    public net.minecraft.world.level.block.entity.BlockEntity m_177347_(net.minecraft.core.BlockPos relative) {
        return level.m_7702_(m_177449_(relative));
    }

    /** setBlock: places the state at a position relative to the test structure. */
    public void m_177252_(net.minecraft.core.BlockPos relative, net.minecraft.world.level.block.state.BlockState state) {
        level.m_7731_(m_177449_(relative), state, 3);
    }

    /** setBlock: places the block's default state at a position relative to the test structure. */
    public void m_177245_(net.minecraft.core.BlockPos relative, net.minecraft.world.level.block.Block block) {
        m_177252_(relative, block.m_49966_());
    }

    /** setBlock by relative coordinates. */
    public void m_177107_(int x, int y, int z, net.minecraft.world.level.block.Block block) {
        m_177245_(new net.minecraft.core.BlockPos(x, y, z), block);
    }

    /** assertBlockPresent: fails unless the block stands at the relative position. */
    public void m_177208_(net.minecraft.world.level.block.Block block, net.minecraft.core.BlockPos relative) {
        if (!m_177232_(relative).m_60713_(block)) {
            throw new GameTestAssertException("Expected " + block + " at " + relative);
        }
    }

    /** assertBlockNotPresent: fails when the block stands at the relative position. */
    public void m_177341_(net.minecraft.world.level.block.Block block, net.minecraft.core.BlockPos relative) {
        if (m_177232_(relative).m_60713_(block)) {
            throw new GameTestAssertException("Did not expect " + block + " at " + relative);
        }
    }

    /** makeMockPlayer: a player in the test's level that no client controls. */
    public net.minecraft.world.entity.player.Player m_177368_() {
        return new net.minecraft.server.level.ServerPlayer(level.m_7654_(), level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "test-mock-player"));
    }

    /** spawn: a new entity of the type, standing at the middle of the relative block position, added to the level. */
    public <E extends net.minecraft.world.entity.Entity> E m_177176_(net.minecraft.world.entity.EntityType<E> type,
                                                                      net.minecraft.core.BlockPos relative) {
        E entity = type.m_20615_(level);
        if (entity == null) {
            throw new GameTestAssertException("Cannot create entity of type " + type);
        }
        net.minecraft.core.BlockPos at = m_177449_(relative);
        entity.m_6034_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
        level.m_7967_(entity);
        return entity;
    }

    /** spawnWithNoFreeWill: spawn, with the mob's own AI switched off. */
    public <E extends net.minecraft.world.entity.Mob> E m_177329_(net.minecraft.world.entity.EntityType<E> type,
                                                                   net.minecraft.core.BlockPos relative) {
        E mob = m_177176_(type, relative);
        mob.m_21557_(true);
        return mob;
    }
}
