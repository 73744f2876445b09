/*
 * Runs an opt-in diagnostics session that keeps a ring of recent events, watches server and client
 * ticks for stalls from a background thread, and writes logs and thread dumps into a per-session
 * directory. start builds a Session under the class lock, publishes it, writes the manifest,
 * prunes older sessions and starts the watchdog. stop clears the session and stops the thread.
 * Hot-path methods read the session field once into a local, so a concurrent stop cannot null it
 * partway through a call. Every 250 ms the watchdog turns stall actions into files and samples the
 * server stack during slow but not yet stalled ticks, and recordSlowTick later attaches that
 * sample to its log line.
 */
package com.teldavo.cultivation.diagnostics;

import com.teldavo.cultivation.TeldavoCultivationMod;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * 诊断系统的生命周期门面：{@link #start} 打开一个会话，{@link #stop} 关闭它。
 * <p>
 * 其他代码只调用 {@link Diagnostics#note} 等方法，它们在没有活动会话时只做一次 null 检查便返回，
 * 因此可以留在热路径上。
 *
 * <p>磁盘上的目录与文件操作由 {@link DiagnosticsPaths} 负责。
 */
public final class Diagnostics {

    public static final String MANIFEST_FILE = "manifest.txt";
    public static final String ERRORS_FILE = "errors.log";
    public static final String SLOW_TICKS_FILE = "slow-ticks.log";

    /**
     * Session directory names use local time to the second.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** 监视器线程的轮询间隔。 */
    private static final long WATCHDOG_POLL_MILLIS = 250L;

    /** 由同步方法写入，被 {@link #isActive()} 读取。 */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    /**
     * Volatile so that tick threads see a start or stop without locking. Only the synchronized
     * start and stop write it.
     */
    private static volatile Session session;

    /**
     * 暂停标记。暂停期间监视器不做卡死检测，而是重置两侧的计时，
     * 以免暂停时间被误报为卡死。
     */
    private static volatile boolean paused;

    private Diagnostics() {}

    /** true，当且仅当有一个会话处于打开状态。 */
    public static boolean isActive() {
        return ACTIVE.get();
    }

    /**
     * 当前会话目录，没有会话时为 null。会话可能随时结束。
     */
    @Nullable
    public static Path sessionDirectory() {
        Session current = session;
        return current == null ? null : current.directory;
    }

    /**
     * 开启一个诊断会话：新目录、事件环缓冲、双侧监视器，以及 {@code manifest.txt}。
     * 若会话已存在则什么都不做。
     *
     * <p>启动过程中的运行时异常会被吞掉并记录，诊断失败不应影响游戏本身。
     *
     * @param gameDir 游戏目录；为 null 时什么都不做（见 {@link DiagnosticsPaths#root}）
     */
    public static synchronized void start(Path gameDir, Settings settings, String manifestBody) {
        if (gameDir == null || settings == null || !settings.enabled()) {
            return; // 禁用时不启动后台线程，也不写任何文件
        }
        // The compare-and-set is the guard against a second session. It flips before the session
        // exists, so isActive can be briefly true while session is still null; note simply returns
        // in that gap.
        if (!ACTIVE.compareAndSet(false, true)) {
            return; // 已在运行
        }
        try {
            Path root = DiagnosticsPaths.root(gameDir);
            Path directory = DiagnosticsPaths.sessionDir(root, LocalDateTime.now().format(STAMP));

            // Both watchdogs share System::nanoTime and the same thresholds and capture limit.
            // Only the side differs.
            Session opened = new Session(
                    directory,
                    settings,
                    new EventTrail(settings.eventTrailSize()),
                    new StallWatchdog(
                            StallWatchdog.Side.SERVER,
                            System::nanoTime,
                            settings.stallThresholdNanos(),
                            settings.repeatIntervalNanos(),
                            settings.maxCaptures()),
                    new StallWatchdog(
                            StallWatchdog.Side.CLIENT,
                            System::nanoTime,
                            settings.stallThresholdNanos(),
                            settings.repeatIntervalNanos(),
                            settings.maxCaptures())
            );
            // Published before the file work so that notes made meanwhile land in its trail. If a
            // later step throws, the catch clears it again.
            session = opened;

            // 先写清单，再清理旧会话目录
            DiagnosticsPaths.writeDocument(directory.resolve(MANIFEST_FILE), manifestBody);
            DiagnosticsPaths.pruneSessions(root, settings.keptSessions(), directory);

            // The thread starts last, so a failure in the directory, manifest or pruning steps
            // leaves no thread behind.
            opened.startWatchdog();
            TeldavoCultivationMod.LOGGER.info("[DIAG] Diagnostics session open at {}", directory);
        } catch (RuntimeException exception) {
            // 启动失败时记录下来，并恢复到关闭状态
            ACTIVE.set(false);
            session = null;
            TeldavoCultivationMod.LOGGER.warn("[DIAG] Diagnostics failed to start", exception);
        }
    }

    /**
     * 停止监视器并关闭会话，会话目录原样保留。可重复调用。
     */
    public static synchronized void stop() {
        // The session is cleared before the thread is stopped, so hot-path calls turn into no-ops
        // at once.
        Session current = session;
        session = null;
        ACTIVE.set(false);
        if (current != null) {
            current.stopWatchdog();
        }
    }

    // ==================== 热路径表面 ====================

    public static void note(String category, String message) {
        Session current = session;
        if (current == null) {
            return;
        }
        try {
            // gameTime is the last value set by serverHeartbeat, so every note carries server game
            // time, and 0 before the first heartbeat.
            current.trail.add(current.gameTime, category, message);
        } catch (RuntimeException ignored) {
            // 事件记录失败不应影响调用方
        }
    }

    /**
     * 延迟求值的版本：只有在会话打开时才调用 supplier 生成消息。
     */
    public static void note(String category, Supplier<String> message) {
        Session current = session;
        // A null supplier is ignored. An exception from the supplier is swallowed by the catch
        // below.
        if (current == null || message == null) {
            return;
        }
        try {
            current.trail.add(current.gameTime, category, message.get());
        } catch (RuntimeException ignored) {
            // 事件记录失败不应影响调用方
        }
    }

    /**
     * 记录一个错误：在事件环中留一条记录，并把位置与堆栈追加到 {@code errors.log}。
     */
    public static void noteError(String where, @Nullable Throwable throwable) {
        Session current = session;
        if (current == null) {
            return;
        }
        // The event ring gets only the location. The errors.log entry is framed by a === header
        // with the location and local time, then the stack trace when there is one, then a blank
        // line.
        note("error", where);
        StringWriter rendered = new StringWriter();
        rendered.append("=== ").append(where).append(" @ ").append(LocalDateTime.now().toString()).append(" ===\n");
        if (throwable != null) {
            try (PrintWriter printer = new PrintWriter(rendered)) {
                throwable.printStackTrace(printer);
            }
        }
        rendered.append('\n');
        DiagnosticsPaths.appendLine(current.directory.resolve(ERRORS_FILE), rendered.toString());
    }

    /**
     * 服务器每 tick 调用：记下游戏时间，并向服务器监视器报告心跳。
     */
    public static void serverHeartbeat(long gameTime) {
        Session current = session;
        if (current == null) {
            return;
        }
        // Only the server heartbeat updates gameTime. The client heartbeat touches its own
        // watchdog alone.
        current.gameTime = gameTime;
        current.serverWatchdog.heartbeat();
    }

    /**
     * 客户端每 tick 调用：向客户端监视器报告心跳。
     */
    public static void clientHeartbeat() {
        Session current = session;
        if (current != null) {
            current.clientWatchdog.heartbeat();
        }
    }

    /**
     * 设置暂停标记；暂停期间监视器只重置计时，不产生卡死记录。
     */
    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * 把耗时不少于 {@link Settings#slowTickMillis} 的服务器 tick 追加到 {@code slow-ticks.log}。
     * 若监视器在这个 tick 期间采到了服务器线程的堆栈样本，一并附上。
     */
    public static void recordSlowTick(long durationMillis, String context) {
        Session current = session;
        // The threshold is checked before consuming, so a fast tick leaves any pending sample in
        // place. Example: with slowTickMillis 50, a duration of 49 returns and a duration of 50 is
        // logged.
        if (current == null || durationMillis < current.settings.slowTickMillis()) {
            return;
        }
        String stack = current.consumeSlowSample();
        DiagnosticsPaths.appendLine(
                current.directory.resolve(SLOW_TICKS_FILE),
                LocalDateTime.now()
                        + " tick=" + current.serverWatchdog.ticks()
                        + " duration=" + durationMillis + "ms "
                        + context
                        + (stack == null ? "" : " | server_stack=" + stack)
        );
    }

    /**
     * 供游戏测试使用：在当前线程上手动执行一次监视器检查。
     */
    public static void pumpWatchdogForGameTest() {
        Session current = session;
        if (current != null) {
            // pump is synchronized on the session, so a test pump and the watchdog thread never
            // check at the same time.
            current.pump();
        }
    }

    // ==================== 会话 ====================

    /**
     * 一次运行的全部可变状态。
     */
    private static final class Session {

        private final Path directory;
        private final Settings settings;
        private final EventTrail trail;
        private final StallWatchdog serverWatchdog;
        private final StallWatchdog clientWatchdog;
        /**
         * Written by the server thread and read by whichever thread calls note.
         */
        private volatile long gameTime;
        @Nullable
        private volatile Thread watchdogThread;
        /**
         * Volatile so the watchdog thread sees stop's write and leaves its loop.
         */
        private volatile boolean running = true;

        private Session(
                Path directory,
                Settings settings,
                EventTrail trail,
                StallWatchdog serverWatchdog,
                StallWatchdog clientWatchdog
        ) {
            this.directory = directory;
            this.settings = settings;
            this.trail = trail;
            this.serverWatchdog = serverWatchdog;
            this.clientWatchdog = clientWatchdog;
        }

        private void startWatchdog() {
            Thread thread = new Thread(this::watchdogLoop, "teldavo-diagnostics-watchdog");
            // A daemon thread does not keep the JVM alive if stop is never called.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY); // 最低优先级，避免与被监视的线程争抢
            watchdogThread = thread;
            thread.start();
        }

        private void stopWatchdog() {
            running = false;
            Thread thread = watchdogThread;
            if (thread != null) {
                thread.interrupt();
            }
        }

        private void watchdogLoop() {
            while (running) {
                try {
                    Thread.sleep(WATCHDOG_POLL_MILLIS);
                } catch (InterruptedException interrupted) {
                    // The interrupt from stopWatchdog ends the loop even mid-sleep. The flag is
                    // restored before returning. Without an interrupt, running = false ends the
                    // loop after the current pump.
                    Thread.currentThread().interrupt();
                    return;
                }
                pump();
            }
        }

        /**
         * 监视器的一次检查。所有异常与错误都被吞掉，以免监视器线程退出。
         */
        private synchronized void pump() {
            try {
                // 暂停期间只重置计时
                if (paused) {
                    serverWatchdog.resume();
                    clientWatchdog.resume();
                    return;
                }
                handle(serverWatchdog.check());
                handle(clientWatchdog.check());
                // Sampling runs after both stall checks on every unpaused poll.
                sampleSlowServerTick();
            } catch (RuntimeException | Error ignored) {
            }
        }

        /**
         * A RESOLVED action appends one summary line to <side>-stalls.log. Any other action writes
         * a capture file with thread dump and event snapshot. Example: server stall 3, capture 2
         * becomes <side>-stall-3-2.txt.
         */
        private void handle(@Nullable StallWatchdog.Action action) {
            if (action == null) {
                return;
            }
            String sideId = action.side().id();
            if (action.kind() == StallWatchdog.Kind.RESOLVED) {
                DiagnosticsPaths.appendLine(
                        directory.resolve(sideId + "-stalls.log"),
                        LocalDateTime.now() + " stall #" + action.stallSequence()
                                + " recovered after " + action.stalledMillis() + "ms"
                                + " with " + action.captureIndex() + " capture(s)"
                );
                return;
            }

            String name = sideId + "-stall-" + action.stallSequence() + "-" + action.captureIndex() + ".txt";
            // 先取事件环快照，再抓线程转储
            List<EventTrail.Entry> snapshot = trail.snapshot();
            String context = "side=" + sideId
                    + "\nstalled_for_ms=" + action.stalledMillis()
                    + "\ncapture=" + action.captureIndex() + "/" + settings.maxCaptures()
                    + "\ntick_now=" + action.tick()
                    + "\ntick_when_stall_began=" + action.stalledAtTick()
                    + "\nprogress_since_stall=" + (action.madeNoProgress() ? "NONE" : "some");
            DiagnosticsPaths.writeDocument(
                    directory.resolve(name),
                    ThreadDumpWriter.capture("Teldavo stall capture (" + sideId + ")", context, snapshot)
            );
            TeldavoCultivationMod.LOGGER.warn(
                    "[DIAG] {} stalled {}ms; wrote {}", sideId, action.stalledMillis(), name);
        }

        // ---------- 慢 tick 采样 ----------

        /** 最近一次慢 tick 样本所属的 tick 及其堆栈摘要。 */
        private volatile long slowSampleTick = -1L;
        @Nullable
        private volatile String slowSampleStack;

        /**
         * Read and written only inside the synchronized pump, so it needs no volatile.
         */
        private long lastSlowSampleAttemptTick = -1L;

        private void sampleSlowServerTick() {
            long sinceMs = serverWatchdog.millisSinceHeartbeat();
            // A sample is taken only in the window between slow and stalled. Example: with slow 50
            // ms and stall 2000 ms, 120 ms since the heartbeat is sampled, and 2500 ms is left to
            // the stall capture.
            if (sinceMs < settings.slowTickMillis() || sinceMs >= settings.stallThresholdMillis()) {
                return;
            }
            long tick = serverWatchdog.ticks();
            // At most one sample per tick. The tick is marked only after a non-empty stack, so an
            // empty stack is retried on the next poll.
            if (tick == lastSlowSampleAttemptTick) {
                return;
            }
            Thread target = serverWatchdog.tickThread();
            if (target == null) {
                return;
            }
            // 只抓取服务器 tick 线程的堆栈
            StackTraceElement[] frames = target.getStackTrace();
            if (frames.length == 0) {
                return;
            }
            lastSlowSampleAttemptTick = tick;

            StringBuilder out = new StringBuilder(360);
            int kept = 0;
            for (StackTraceElement frame : frames) {
                // Keeps at most 14 frames, innermost first, joined by " <- ".
                if (kept >= 14) {
                    break;
                }
                if (out.length() > 0) {
                    out.append(" <- ");
                }
                // 去掉包名，保持单行紧凑
                String owner = frame.getClassName();
                // lastIndexOf gives -1 for a class with no dot, so substring(0) keeps the whole
                // name.
                out.append(owner.substring(owner.lastIndexOf('.') + 1))
                        .append('.').append(frame.getMethodName())
                        .append(':').append(frame.getLineNumber());
                kept++;
            }
            slowSampleTick = tick;
            slowSampleStack = out.toString();
        }

        @Nullable
        private String consumeSlowSample() {
            String stack = slowSampleStack;
            if (stack == null) {
                return null;
            }
            // 相差超过一个 tick 的样本不属于这次慢 tick
            if (serverWatchdog.ticks() - slowSampleTick > 1L) {
                return null;
            }
            // Cleared so that one sample is attached to at most one slow-tick line.
            slowSampleStack = null;
            return stack;
        }
    }

    /**
     * 诊断配置。
     *
     * @param enabled              总开关；关闭时 {@code start} 什么都不做
     * @param stallThresholdMillis 判定卡死的阈值
     * @param repeatMillis         卡死持续时重复抓取的间隔
     * @param maxCaptures          每次卡死最多抓取的次数
     * @param slowTickMillis       耗时不少于此值的服务器 tick 记入 {@code slow-ticks.log}
     * @param eventTrailSize       事件环容量
     * @param keptSessions         保留的会话目录数量
     */
    public record Settings(
            boolean enabled,
            int stallThresholdMillis,
            int repeatMillis,
            int maxCaptures,
            int slowTickMillis,
            int eventTrailSize,
            int keptSessions
    ) {
        /**
         * Values below 1 ms are raised to 1 ms before conversion. Example: 0 gives 1_000_000 ns
         * and 2000 gives 2_000_000_000 ns.
         */
        public long stallThresholdNanos() {
            return Math.max(1L, stallThresholdMillis) * 1_000_000L;
        }

        public long repeatIntervalNanos() {
            return Math.max(1L, repeatMillis) * 1_000_000L;
        }
    }
}
