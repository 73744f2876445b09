/*
 * Drives a chain of 49 joints, a head plus 48 spine joints, from per-tick player input, and
 * produces a position, three angles and three per-axis factors for each joint. ReferenceState.step
 * turns each Input into a smoothed Frame of gait values. poseInto builds a pose from a Frame by
 * chaining fixed-length segments out from the head and lifting each joint so its box stays above
 * the floor. State adds world placement: it integrates a horizontal origin, lays a route of points
 * behind the head, fits each joint onto that route at its segment length, and adds a delayed
 * height wave during jumps. Callers step once per tick and then sample with an alpha between the
 * previous and current tick.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.ArrayList;
import java.util.Arrays;

public final class BaishePlayerMotion {
  /**
   * Joint names in row order: index 0 is the head and 1 to 48 are spine joints, matching the
   * BOUNDS rows, Frame.heading and the 49 rows of every pose array.
   */
  public static final String[] NAMES = {
    "head", "spine_01", "spine_02", "spine_03", "spine_04", "spine_05", "spine_06", "spine_07", "spine_08", "spine_09", "spine_10", "spine_11",
    "spine_12", "spine_13", "spine_14", "spine_15", "spine_16", "spine_17", "spine_18", "spine_19", "spine_20", "spine_21", "spine_22", "spine_23",
    "spine_24", "spine_25", "spine_26", "spine_27", "spine_28", "spine_29", "spine_30", "spine_31", "spine_32", "spine_33", "spine_34", "spine_35",
    "spine_36", "spine_37", "spine_38", "spine_39", "spine_40", "spine_41", "spine_42", "spine_43", "spine_44", "spine_45", "spine_46", "spine_47",
    "spine_48"
  };

  /**
   * Coiled yaw of each spine segment, with REST_YAW[i-1] used for joint i when extend is 0; the
   * values fall past -2π toward the tail, so the resting body curls through more than a full turn.
   */
  public static final double[] REST_YAW = {
    0.2573962423694143, 0.3251905840195118, 0.5700892310948583, 0.7378281148006338, 0.7774107515580286, 0.756759715981988, 0.706660832226733, 0.7334013319996524,
    0.7126994527156528, 0.6226398759087894, 0.42839127617930817, 0.24101376958912107, 0.1028492531281248, -0.07976624480449826, -0.37532073132031113, -0.7195146703861866,
    -0.9225987035102119, -1.0812382505941383, -1.249890500898775, -1.4661220768398198, -1.6424810190522179, -1.7576539447584951, -1.8598222304596732, -1.9772857840975635,
    -2.1543268412640635, -2.375173355249111, -2.541096314334961, -2.6866429748464276, -2.85252377720279, -3.1146280150795755, -3.383380600350789, -3.563310540687046,
    -3.74251094499346, -4.059617957539322, -4.5054268664293495, -4.762814238068843, -4.960539145357384, -5.226420715811968, -5.466927067244349, -5.644038431507295,
    -5.957036791618647, -6.272357027220554, -6.691235932691965, -7.110115133826529, -7.528993979985696, -7.947873161794744, -8.366751986790018, -8.682072362996294
  };

  /**
   * Per joint, the low and high corners of its box in the joint's own x, y and z axes; support
   * projects this box, and poseInto reads the low y as the depth below the joint.
   */
  public static final double[][][] BOUNDS = {
    {{-4.2993426134616834, -2.5, -15.0}, {4.398111447521197, 3.75, 2.0}},
    {{-3.2402349729244975, -3.0458208745490274, -3.5}, {3.2597650270755025, 3.2960939891697993, 3.57}},
    {{-3.339007987571038, -3.1386675083167757, -3.5}, {3.160992012428962, 3.3356031950284155, 3.5699999999999994}},
    {{-3.434909992209456, -3.2288153926768888, -3.5}, {3.565090007790544, 3.3739639968837825, 3.5700000000000003}},
    {{-3.5273030954439806, -3.3156649097173414, -3.5}, {3.4726969045560194, 3.4109212381775924, 3.5700000000000003}},
    {{-3.615585822715009, -3.3986506733521082, -3.5}, {3.384414177284991, 3.4462343290860034, 3.5700000000000003}},
    {{-3.6991790629642884, -3.477228319186431, -3.5}, {3.8008209370357116, 3.4796716251857154, 3.5700000000000003}},
    {{-3.777523452261555, -3.5508720451258613, -3.5}, {3.722476547738445, 4.011009380904621, 3.570000000000004}},
    {{-3.8500799567524084, -3.619075159347264, -3.5}, {3.6499200432475916, 4.040031982700963, 3.5700000000000003}},
    {{-3.9163316794274543, -3.681351778661807, -3.5}, {4.083668320572546, 4.066532671770982, 3.5700000000000003}},
    {{-3.9757861934098653, -3.7372390218052733, -3.5}, {4.024213806590135, 4.090314477363947, 3.5700000000000003}},
    {{-4.027978095599872, -3.7862994098638794, -3.5}, {3.972021904400128, 4.1111912382399485, 3.5700000000000003}},
    {{-4.072471623559774, -3.828123326146187, -3.5}, {3.9275283764402262, 4.12898864942391, 3.5700000000000003}},
    {{-4.108863244284498, -3.862331449627428, -3.5}, {3.891136755715502, 4.1435452977138, 3.5700000000000003}},
    {{-4.136784155890216, -3.8885771065368027, -3.5}, {4.363215844109784, 4.154713662356087, 3.5700000000000003}},
    {{-4.155902660716169, -3.906548501073199, -3.5}, {4.344097339283831, 4.162361064286468, 3.5700000000000003}},
    {{-4.165926378547646, -3.9159707958347876, -3.5}, {4.334073621452354, 4.1663705514190585, 3.5700000000000074}},
    {{-4.166604275126632, -3.916608018619034, -3.5}, {4.333395724873368, 4.166641710050653, 3.569999999999993}},
    {{-4.157728485532111, -3.908264776400184, -3.5}, {4.342271514467889, 4.163091394212845, 3.569999999999993}},
    {{-4.139135915271849, -3.8907877603555376, -3.5}, {4.360864084728151, 4.15565436610874, 3.5700000000000074}},
    {{-4.110709604514699, -3.8640670282438165, -3.5}, {3.8892903954853013, 4.14428384180588, 3.5700000000000074}},
    {{-4.072379843080128, -3.8280370524953202, -3.5}, {3.927620156919872, 4.128951937232051, 3.569999999999993}},
    {{-4.024125025748856, -3.7826775242039243, -3.5}, {3.975874974251144, 4.109650010299543, 3.5700000000000074}},
    {{-3.965972239260097, -3.7280139049044907, -3.5}, {4.034027760739903, 4.086388895704038, 3.569999999999993}},
    {{-3.897997574074086, -3.664117719629641, -3.5}, {4.102002425925914, 4.059199029629635, 3.5700000000000074}},
    {{-3.820326155637842, -3.591106586299571, -3.5}, {3.679673844362158, 4.028130462255136, 3.5700000000000074}},
    {{-3.733131891517845, -3.509143978026774, -3.5}, {3.766868108482155, 3.493252756607138, 3.569999999999993}},
    {{-3.6366369323670336, -3.4184387164250114, -3.5}, {3.8633630676329664, 3.454654772946814, 3.5700000000000074}},
    {{-3.531110846280747, -3.319244195503902, -3.5}, {3.468889153719253, 3.412444338512299, 3.569999999999993}},
    {{-3.4168695076689035, -3.211857337208769, -3.5}, {3.5831304923310965, 3.366747803067561, 3.5700000000000074}},
    {{-3.2951368385560493, -3.097428628242686, -3.5}, {3.2048631614439507, 3.31805473542242, 3.569999999999993}},
    {{-3.1686078528060744, -2.97849138163771, -3.5}, {3.3313921471939256, 3.2674431411224294, 3.569999999999993}},
    {{-3.0374318571122356, -2.855185945685501, -3.5}, {2.9625681428877644, 3.2149727428448944, 3.569999999999993}},
    {{-2.9015938332620648, -2.727498203266341, -3.5}, {3.0984061667379352, 2.6606375333048256, 3.569999999999993}},
    {{-2.761079186297915, -2.59541443512004, -3.5}, {2.738920813702085, 2.604431674519166, 3.569999999999993}},
    {{-2.6158737200933873, -2.458921296887784, -3.5}, {2.3841262799066127, 2.5463494880373547, 3.569999999999993}},
    {{-2.4659636150179303, -2.3180057981168543, -3.5}, {2.5340363849820697, 2.486385446007172, 3.569999999999993}},
    {{-2.3113354074563235, -2.172655283008944, -3.5}, {2.1886645925436765, 2.424534162982529, 3.569999999999993}},
    {{-2.1519759709816246, -2.0228574127227272, -3.5}, {2.3480240290183754, 2.36079038839265, 3.569999999999993}},
    {{-1.9878724990068877, -1.8686001490664745, -3.5}, {2.0121275009931123, 1.7951489996027554, 3.569999999999993}},
    {{-1.8190124887635366, -1.709871739437724, -3.5}, {1.6809875112364634, 1.7276049955054145, 3.569999999999993}},
    {{-1.75, -1.5, -2.4749999999999943}, {1.75, 1.5, 2.4749999999999943}},
    {{-1.5, -1.25, -2.4749999999999943}, {1.5, 1.25, 2.4749999999999943}},
    {{-1.375, -1.125, -2.4749999999999943}, {1.375, 1.125, 2.4749999999999943}},
    {{-1.125, -1.0, -2.4749999999999943}, {1.125, 1.0, 2.4749999999999943}},
    {{-1.0, -0.875, -2.4749999999999943}, {1.0, 0.875, 2.4749999999999943}},
    {{-0.75, -0.625, -2.4749999999999943}, {0.75, 0.625, 2.4749999999999943}},
    {{-0.5, -0.375, -2.4749999999999943}, {0.5, 0.375, 2.4749999999999943}},
    {{-0.5, -0.375, -2.4000000000000057}, {0.5, 0.375, 2.0250000000000057}}
  };

  /**
   * Times are in seconds, and the *_RESPONSE values are decay time constants; LIFT_DELAY is how
   * far the tail lags the root height during a jump.
   */
  static final double LIFT_DELAY = 0.62;
  static final double HEAD_UP = 0.80;
  static final double HEAD_DOWN = -0.68;
  static final double RELEASE_BLEND = 0.18;
  static final double MAX_DT = 0.10;
  /**
   * Input magnitudes that switch the moving flag on and off.
   */
  static final double MOVE_ON = 0.025;
  static final double MOVE_OFF = 0.012;
  static final double SPEED_RESPONSE = 0.10;
  static final double UNCOIL_RESPONSE = 0.42;
  static final double COIL_RESPONSE = 0.65;
  /**
   * How long extend is held after stopping before the body starts to coil.
   */
  static final double STOP_DELAY = 0.28;
  static final double SPRINT_RESPONSE = 0.14;
  static final double TURN_RESPONSE = 0.10;
  static final double TAIL_TURN_RESPONSE = 0.30;
  static final double JUMP_BLEND = 0.10;
  static final double LANDING_DURATION = 0.34;

  /**
   * A NaN or infinite input becomes 0, so one bad value cannot spread through the smoothed state.
   */
  static double finite(double v) { return Double.isFinite(v) ? v : 0; }
  static double clamp(double v) { return clamp(v, 0, 1); }
  static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
  static double mix(double a, double b, double t) { return a + (b - a) * t; }
  /**
   * Maps any angle into -π..π through atan2; for example, 3π/2 becomes -π/2.
   */
  static double wrap(double a) { return Math.atan2(Math.sin(a), Math.cos(a)); }
  /**
   * Smoothstep of x clamped to 0..1: 0.25 gives 0.15625 and 0.5 gives 0.5, with zero slope at both
   * ends.
   */
  static double smooth(double x) {
    x = clamp(x);
    return x * x * (3 - 2 * x);
  }
  /**
   * Exponential approach toward target with time constant tau, so splitting dt into smaller steps
   * gives the same result; with dt 0.05 and tau 0.10 it closes 1 - e^-0.5, about 39% of the gap.
   */
  static double decay(double value, double target, double dt, double tau) {
    return mix(value, target, 1 - Math.exp(-dt / tau));
  }

  public record Input(double forward, double right, double vy, double yaw, double lookYaw, double lookPitch, boolean ground, boolean sprint, boolean crouch, boolean water, boolean reset) {}

  /**
   * Smoothed gait values for one tick. extend, sprint, air, crouch, water and land act as 0..1
   * weights, phase is the running wave angle, yaw is the unwrapped body yaw, and heading holds the
   * lagged yaw of each joint.
   */
  public static final class Frame {
    public double speed;
    public double extend;
    public double sprint;
    public double side;
    public double forward;
    public double phase;
    public double air;
    public double crouch;
    public double water;
    public double lean;
    public double lookYaw;
    public double lookPitch;
    public double yaw;
    public double land;
    public final double[] heading = new double[49];

    /**
     * Copies heading element by element into this frame's own array, so the two frames stay
     * independent.
     */
    void copy(Frame o) {
      speed = o.speed;
      extend = o.extend;
      sprint = o.sprint;
      side = o.side;
      forward = o.forward;
      phase = o.phase;
      air = o.air;
      crouch = o.crouch;
      water = o.water;
      lean = o.lean;
      lookYaw = o.lookYaw;
      lookPitch = o.lookPitch;
      yaw = o.yaw;
      land = o.land;
      System.arraycopy(o.heading, 0, heading, 0, 49);
    }

    /**
     * Plain linear mixing is enough even for yaw and heading, because step keeps both continuous
     * rather than wrapped.
     */
    void blend(Frame a, Frame b, double t) {
      speed = mix(a.speed, b.speed, t);
      extend = mix(a.extend, b.extend, t);
      sprint = mix(a.sprint, b.sprint, t);
      side = mix(a.side, b.side, t);
      forward = mix(a.forward, b.forward, t);
      phase = mix(a.phase, b.phase, t);
      air = mix(a.air, b.air, t);
      crouch = mix(a.crouch, b.crouch, t);
      water = mix(a.water, b.water, t);
      lean = mix(a.lean, b.lean, t);
      lookYaw = mix(a.lookYaw, b.lookYaw, t);
      lookPitch = mix(a.lookPitch, b.lookPitch, t);
      yaw = mix(a.yaw, b.yaw, t);
      land = mix(a.land, b.land, t);
      for (int i = 0; i < 49; i++) heading[i] = mix(a.heading[i], b.heading[i], t);
    }
  }

  /**
   * Returns the height a joint origin needs for its box to clear the floor by 0.08. n is built
   * from pitch x, yaw y and roll z, and each axis takes the corner that projects lowest onto n, so
   * s is the box's minimum extent along n. For example, with roll 0 and pitch 0, n is {0,1,0}; row
   * 1 then gives s = -3.0458 and a result of about 3.126.
   */
  static double support(int row, double x, double y, double z) {
    double[] lo = BOUNDS[row][0], hi = BOUNDS[row][1];
    double sx = Math.sin(x), cx = Math.cos(x), sz = Math.sin(z), cz = Math.cos(z), sy = Math.sin(y), cy = Math.cos(y);
    double[] n = {sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx};
    double s = 0;
    for (int i = 0; i < 3; i++) s += n[i] * (n[i] >= 0 ? lo[i] : hi[i]);
    return 0.08 - s;
  }

  /**
   * Writes into out, one row per joint: x, y, z, pitch, yaw, roll and three factors. waypoint (49
   * by 3) is scratch space. The first loop fills it with an ideal chain starting from the head,
   * and the second loop derives angles, lifts each joint and re-places it from the previous output
   * joint. Both loops must run from head to tail.
   */
  public static void poseInto(Frame f, double t, double[][] waypoint, double[][] out) {
    double extend = smooth(f.extend);
    double amp = (0.35 + 0.12 * f.sprint) * (1 - 0.3 * f.crouch);
    double bias = clamp(f.side / Math.max(1, f.speed), -1, 1);
    // With extend, crouch, air, water and land all 0, the head sits at 24 plus a 0.2 bob with
    // period 4 in t; fully extended, it drops to 18 and the bob vanishes.
    double headY = 24 - 6 * extend - 4 * f.crouch + 2.5 * f.air + 3 * f.water - 1.4 * f.land + 0.2 * Math.sin(t * Math.PI * 0.5) * (1 - extend);
    waypoint[0][0] = 0;
    waypoint[0][1] = headY;
    waypoint[0][2] = 0;
    for (int i = 1; i < 49; i++) {
      double u = (i - 0.5) / 48, d = (i - 0.5) * 4.4, y0 = waypoint[i - 1][1];
      // The wave has amplitude amp, spans 1.35 cycles over the body and travels as phase grows;
      // bias adds a sideways bend that peaks mid-body at 0.28 rad when side input equals speed.
      double natural = REST_YAW[i - 1], theta = amp * Math.sin(u * Math.PI * 2 * 1.35 - f.phase) + bias * 0.28 * Math.sin(Math.PI * u);
      // extend blends from the coiled rest shape to the wave. Adding heading[i] minus yaw turns
      // each joint by the amount its lagged heading still trails the body, so the tail swings
      // behind a turn.
      theta = natural * (1 - extend) + theta * extend + f.heading[i] - f.yaw;
      // The floor height is the box depth plus 0.12, but at least 0.3. It is blended toward headY
      // by exp(-d/18), so joints near the head ride high, and those about 50 units back sit within
      // 6% of the floor.
      double restY = Math.max(0.3, -BOUNDS[i][0][1] + 0.12) + (headY - Math.max(0.3, -BOUNDS[i][0][1] + 0.12)) * Math.exp(-d / 18);
      double y = restY + f.air * (8 * Math.sin(Math.PI * u) + 3 * f.lean * u * (1 - u)) + f.water * 2 * Math.sin(u * 6 - f.phase);
      double len = i == 1 ? 2.2 : 4.4;
      // Limiting the rise to 0.68 of the segment keeps the square root real; for a 4.4 segment, dY
      // is at most 2.992, which leaves h about 3.226.
      double dY = clamp(y - y0, -len * 0.68, len * 0.68);
      double h = Math.sqrt(len * len - dY * dY);
      waypoint[i][0] = waypoint[i - 1][0] + Math.sin(theta) * h;
      waypoint[i][1] = y0 + dY;
      waypoint[i][2] = waypoint[i - 1][2] + Math.cos(theta) * h;
    }
    for (int i = 0; i < 49; i++) {
      // Angles follow the chord between the two neighbours; an end joint uses itself in place of
      // the missing one.
      double[] before = waypoint[Math.max(0, i - 1)], after = waypoint[Math.min(48, i + 1)], p = waypoint[i], q = out[i];
      double dx = after[0] - before[0], dy = after[1] - before[1], dz = after[2] - before[2];
      double yaw = Math.atan2(dx, dz);
      double pitch = -Math.atan2(dy, Math.hypot(dx, dz));
      // Roll follows the sideways bias only while extended and fades along the body as exp(-i/8).
      double roll = bias * 0.025 * extend * Math.exp(-i / 8d);
      // The head takes its yaw from its lagged heading, the look yaw and a small sway, not from
      // the chain, and keeps only 15% of the chain pitch.
      if (i == 0) {
        yaw = f.heading[0] - f.yaw + f.lookYaw + 0.06 * extend * Math.sin(-f.phase);
        pitch = pitch * 0.15 + f.lookPitch + f.lean * f.air * 0.12;
        roll *= 0.5;
      }
      q[0] = p[0];
      // Lift the joint so its rotated bounding box stays above the ground.
      q[1] = Math.max(p[1], support(i, pitch, yaw, roll) * (i == 0 ? 1.05 : 1));
      q[2] = p[2];
      q[3] = pitch;
      q[4] = yaw;
      q[5] = roll;
      // The factor is 1.05 for the head and 1 elsewhere, the same value that scales the head's
      // support height above.
      q[6] = i == 0 ? 1.05 : 1;
      q[7] = i == 0 ? 1.05 : 1;
      q[8] = i == 0 ? 1.05 : 1;
      // The lift changes the vertical gap to the previous output joint, so x and z are recomputed
      // along the waypoint direction with run sqrt(len² - vertical²), keeping the segment length
      // len; if the gap exceeds len, the run is 0.
      if (i > 0) {
        double[] b = out[i - 1];
        double len = i == 1 ? 2.2 : 4.4;
        double vertical = q[1] - b[1], h = Math.sqrt(Math.max(0, len * len - vertical * vertical));
        double theta = Math.atan2(waypoint[i][0] - waypoint[i - 1][0], waypoint[i][2] - waypoint[i - 1][2]);
        q[0] = b[0] + Math.sin(theta) * h;
        q[2] = b[2] + Math.cos(theta) * h;
      }
    }
  }

  /**
   * Keeps the gait between ticks: step advances now after saving it into prev, and sampleInto
   * blends the two. The frames and scratch buffers are overwritten in place, so sampleInto
   * allocates nothing.
   */
  public static class ReferenceState {
    public boolean ready;
    public boolean moving;
    /**
     * Starting grounded, with landAge 100, gives no landing pulse until a real landing occurs.
     */
    public boolean lastGround = true;
    public double landAge = 100;
    public double landPower;
    public double still;
    public double clock;
    public double lastVy;
    public int resets;
    public final Frame now = new Frame();
    public final Frame prev = new Frame();
    private final Frame scratch = new Frame();
    private final double[][] points = new double[49][3];

    /**
     * Sets a neutral frame facing in.yaw, with every joint heading equal to that yaw and prev
     * equal to now, so the next blend does not jump.
     */
    public void reset(Input in) {
      now.copy(new Frame());
      now.yaw = finite(in.yaw);
      Arrays.fill(now.heading, now.yaw);
      prev.copy(now);
      lastGround = in.ground;
      lastVy = finite(in.vy);
      landAge = 100;
      still = 0;
      clock = 0;
      ready = true;
      resets++;
    }

    /**
     * Each smoothed value moves toward its target through decay. dt is capped at MAX_DT, so one
     * long tick moves values no further than a 0.10 s step would.
     */
    public void step(Input in, double dt) {
      // On the first call, an explicit reset, a non-finite dt or a gap over 0.25 s, the state
      // restarts from the input and advances one 0.05 s step.
      if (!ready || in.reset || !Double.isFinite(dt) || dt > 0.25) {
        reset(in);
        dt = 0.05;
      }
      // Zero or negative dt leaves the state untouched.
      if (dt <= 0) return;
      dt = Math.min(dt, MAX_DT);

      double forward = finite(in.forward);
      double right = finite(in.right);
      double vy = finite(in.vy);
      double yaw = finite(in.yaw);
      double lookYaw = finite(in.lookYaw);
      double lookPitch = finite(in.lookPitch);

      Frame n = now;
      prev.copy(n);
      clock += dt;

      double intent = Math.min(30, Math.hypot(forward, right));
      // Hysteresis: moving turns on above 0.025 and off below 0.012, and any value between keeps
      // the old flag.
      if (intent > MOVE_ON) moving = true;
      else if (intent < MOVE_OFF) moving = false;
      still = moving ? 0 : still + dt;

      n.speed = decay(n.speed, intent, dt, SPEED_RESPONSE);
      n.forward = decay(n.forward, forward, dt, 0.11);
      n.side = decay(n.side, right, dt, 0.11);
      n.sprint = decay(n.sprint, in.sprint && moving ? 1 : 0, dt, SPRINT_RESPONSE);
      // While moving, the body uncoils toward 1. After stopping, the target equals the current
      // extend, which holds it until still reaches STOP_DELAY; then it coils toward 0 with the
      // slower 0.65 s constant.
      double ext = moving ? 1 : (still < STOP_DELAY ? n.extend : 0);
      n.extend = decay(n.extend, ext, dt, moving ? UNCOIL_RESPONSE : COIL_RESPONSE);
      double dir = n.forward < -0.08 ? -1 : 1;
      double wave = 7.5 - 1.9 * n.sprint;
      // Phase advances by speed over a wavelength of 7.5, or 5.6 at full sprint, and runs backward
      // when forward input is below -0.08. For speed 4 and dt 0.05, it grows by about 0.168 rad;
      // it is not wrapped.
      n.phase += dt * n.speed * dir / wave * Math.PI * 2;

      n.air = decay(n.air, (!in.ground && !in.water) ? 1 : 0, dt, 0.10);
      n.water = decay(n.water, in.water ? 1 : 0, dt, 0.18);
      n.crouch = decay(n.crouch, in.crouch ? 1 : 0, dt, 0.13);
      // A vertical speed of 7 gives full lean; the look angles are clamped to ±0.65 and ±0.40 rad
      // before smoothing.
      n.lean = decay(n.lean, clamp(vy / 7, -1, 1), dt, 0.12);
      n.lookYaw = decay(n.lookYaw, clamp(lookYaw, -0.65, 0.65), dt, 0.08);
      n.lookPitch = decay(n.lookPitch, clamp(lookPitch, -0.40, 0.40), dt, 0.08);
      // Adding the wrapped change keeps yaw continuous, so it can pass ±π, and blending never
      // sweeps the long way round.
      n.yaw = prev.yaw + wrap(yaw - prev.yaw);
      // Each heading chases the body yaw with a time constant that grows from 0.10 s at the head
      // to 0.40 s at the tail; with dt 0.05, the head closes 39% of the gap and the tail 12%.
      for (int i = 0; i < 49; i++) {
        double tail = i / 48d;
        double tau = TURN_RESPONSE + TAIL_TURN_RESPONSE * tail;
        n.heading[i] += wrap(n.yaw - n.heading[i]) * (1 - Math.exp(-dt / tau));
      }

      // A landing is the first grounded tick after being airborne outside water. Its power is the
      // previous tick's |vy|/7, limited to 0.25..1, so 1.75 or less gives 0.25.
      if (in.ground && !lastGround && !in.water) {
        landAge = 0;
        landPower = clamp(Math.abs(lastVy) / 7, 0.25, 1);
      } else {
        landAge += dt;
      }
      // land follows sin² over LANDING_DURATION: 0.17 s after a full-power landing it is 1, and
      // afterwards the clamp holds the argument at π, so the value stays near 0.
      n.land = landPower * Math.pow(Math.sin(Math.PI * clamp(landAge / LANDING_DURATION)), 2);
      lastGround = in.ground;
      lastVy = vy;
    }

    public double[][] sample(double alpha) {
      double[][] out = new double[49][9];
      sampleInto(alpha, out);
      return out;
    }

    /**
     * alpha 0 gives the previous tick and 1 the current tick, and the pose time is set back by
     * 0.05 s at alpha 0. out needs 49 rows of at least 9 values.
     */
    public void sampleInto(double alpha, double[][] out) {
      scratch.blend(prev, now, clamp(alpha));
      poseInto(scratch, clock - 0.05 * (1 - clamp(alpha)), points, out);
    }
  }

  /**
   * Drives the head along a route laid out as the player moves and places each following joint on
   * that route, one segment length behind the previous joint. world holds this tick's joints and
   * previousWorld holds the last tick's.
   */
  public static final class State extends ReferenceState {
    /**
     * Horizontal x and z, integrated at 16 units per input unit per second; prevOrigin holds the
     * value before the last step.
     */
    public final double[] origin = new double[2];
    public final double[] prevOrigin = new double[2];
    public double travelYaw;
    /**
     * Route points as (x, z), with the newest at index 0 by the head, spaced at most about 0.8
     * apart.
     */
    public final ArrayList<double[]> route = new ArrayList<>();
    public final double[][] world = new double[49][9];
    public final double[][] previousWorld = new double[49][9];
    private final double[][] reference = new double[49][9];
    private final double[][] seedPoints = new double[49][3];
    private final double[] ys = new double[49];
    private final double[] point = new double[2];
    /**
     * The search position along the route, as segment index and fraction; solve resets it on each
     * pass, and nextPoint only moves it forward.
     */
    private int cursorIndex;
    private double cursorU;
    public boolean jumpActive;
    public boolean jumpAir;
    public boolean previousJumpActive;
    public double jumpAge;
    public double jumpLandAge;
    public double jumpHeight;
    public double jumpStrength;
    public double previousJumpHeight;
    private double jumpWind;
    private double jumpStretch;
    private double jumpAmount;
    private double rootY;
    private double takeoffY;
    private final Frame groundFrame = new Frame();
    /**
     * Up to 32 (clock, rootY) samples, oldest first; reset seeds one sample, so delayedHeight
     * always has data.
     */
    private final double[][] heightHistory = new double[32][2];
    private int heightCount;

    /**
     * After the base reset, this clears motion and jump state, poses the neutral frame at time 0,
     * turns it to face now.yaw, and builds the route from the joints so the body starts lying on
     * its own path.
     */
    @Override
    public void reset(Input in) {
      super.reset(in);
      origin[0] = origin[1] = prevOrigin[0] = prevOrigin[1] = 0;
      travelYaw = now.yaw;
      route.clear();
      rootY = takeoffY = 0;
      heightCount = 1;
      heightHistory[0][0] = 0;
      heightHistory[0][1] = 0;
      jumpActive = jumpAir = previousJumpActive = false;
      jumpAge = jumpLandAge = jumpHeight = previousJumpHeight = jumpStrength = 0;
      poseInto(now, 0, seedPoints, world);
      double c = Math.cos(now.yaw), s = Math.sin(now.yaw);
      // Rotate the reference pose into the current facing frame and build the
      // initial route from its joint positions.
      for (int i = 0; i < 49; i++) {
        double x = world[i][0], z = world[i][2];
        world[i][0] = c * x + s * z;
        world[i][2] = -s * x + c * z;
        // Keep the stored pose in the spawn facing frame too; render-time
        // sampling subtracts the current body yaw from every waypoint.
        world[i][4] += now.yaw;
        // Start without roll.
        world[i][5] = 0;
        if (i > 0) {
          double dx = world[i][0] - world[i - 1][0], dz = world[i][2] - world[i - 1][2];
          // Gaps between joints are filled at most 0.8 apart; a 4.4 gap gives n = 6, adding five
          // points about 0.73 apart.
          int n = (int) Math.ceil(Math.hypot(dx, dz) / 0.8);
          for (int k = 1; k < n; k++) {
            route.add(new double[]{mix(world[i - 1][0], world[i][0], k / (double) n), mix(world[i - 1][2], world[i][2], k / (double) n)});
          }
        }
        route.add(new double[]{world[i][0], world[i][2]});
      }
      // A final point 90 units past the tail along the last direction leaves nextPoint a segment
      // to reach beyond the body.
      double[] a = route.get(route.size() - 2), b = route.get(route.size() - 1);
      double dx = b[0] - a[0], dz = b[1] - a[1], length = Math.hypot(dx, dz);
      route.add(new double[]{b[0] + dx / length * 90, b[1] + dz / length * 90});
      copyWorld();
    }

    void copyWorld() {
      for (int i = 0; i < 49; i++) System.arraycopy(world[i], 0, previousWorld[i], 0, 9);
    }

    /**
     * Copies previousWorld and prevOrigin before anything changes. It then moves the origin and
     * travel direction, updates the jump, appends the head's route point and solves, which needs
     * both the new route and the jump weights.
     */
    @Override
    public void step(Input in, double dt) {
      // The boundary test is repeated here, so this step uses 0.05 and takes the ground flag from
      // the input rather than from a stale lastGround.
      boolean boundary = !ready || in.reset || !Double.isFinite(dt) || dt > 0.25;
      boolean wasGround = boundary ? in.ground : lastGround;
      if (boundary) dt = 0.05;
      if (dt <= 0) return;
      dt = Math.min(dt, MAX_DT);
      // NaN makes the base step take its reset path, which dispatches to this class's reset and
      // rebuilds the route; passing 0.05 would skip the reset.
      super.step(in, boundary ? Double.NaN : dt);
      System.arraycopy(origin, 0, prevOrigin, 0, 2);
      copyWorld();

      double yaw = finite(in.yaw), c = Math.cos(yaw), s = Math.sin(yaw);
      double forward = finite(in.forward), right = finite(in.right);
      // This turns the input into world axes: at yaw 0, forward 1 gives vx 0 and vz -1, and the
      // travel target atan2(-vx, -vz) is then 0, matching the facing.
      double vx = right * c - forward * s, vz = -right * s - forward * c;
      double speed = Math.hypot(vx, vz);
      origin[0] += vx * dt * 16;
      origin[1] += vz * dt * 16;
      // Below MOVE_OFF, travelYaw is held; otherwise it turns toward the motion with a 0.09 s time
      // constant.
      if (speed > MOVE_OFF) {
        double target = Math.atan2(-vx, -vz);
        travelYaw += wrap(target - travelYaw) * (1 - Math.exp(-dt / 0.09));
      }
      updateJump(in, dt, wasGround);
      jumpWeights();
      // The head's route point swings up to 3 units across the motion in step with the wave,
      // scaled by extend and reduced by up to 65% while a jump stretches the body.
      double reach = 3 * Math.sin(now.phase) * smooth(now.extend) * (1 - 0.65 * jumpStretch);
      append(origin[0] + Math.cos(travelYaw) * reach, origin[1] - Math.sin(travelYaw) * reach);
      solve();
    }

    /**
     * Integrates root height, records it, and runs the jump states: a jump starts on an upward,
     * moving takeoff; the first grounded tick starts the landing timer; and the jump ends 0.80 s
     * after touching down.
     */
    void updateJump(Input in, double dt, boolean wasGround) {
      double intent = Math.hypot(finite(in.forward), finite(in.right));
      double vy = finite(in.vy);
      previousJumpActive = jumpActive;
      previousJumpHeight = jumpHeight;
      double lastRoot = rootY;
      rootY += vy * dt * 16;
      // A full history drops its oldest sample by shifting the rest down one slot.
      if (heightCount == heightHistory.length) {
        for (int i = 1; i < heightHistory.length; i++) {
          heightHistory[i - 1][0] = heightHistory[i][0];
          heightHistory[i - 1][1] = heightHistory[i][1];
        }
        heightCount--;
      }
      heightHistory[heightCount][0] = clock;
      heightHistory[heightCount++][1] = rootY;
      // A jump starts when leaving the ground upward while moving.
      if (wasGround && !in.ground && !in.water && vy > 1 && intent > 1.8) {
        // A retrigger mid-jump keeps the first takeoff height.
        if (!jumpActive) takeoffY = lastRoot;
        jumpActive = true;
        jumpLandAge = 0;
        jumpAge = 0;
        jumpStrength = 1;
        jumpAir = true;
      }
      jumpHeight = rootY - takeoffY;
      if (!jumpActive) return;
      jumpAge += dt;
      // Water counts as landed; later grounded ticks add dt to jumpLandAge.
      if (!in.ground && !in.water) {
        jumpAir = true;
        jumpLandAge = 0;
      } else if (jumpAir) {
        jumpLandAge = 0;
        jumpAir = false;
      } else {
        jumpLandAge += dt;
      }
      if (jumpLandAge >= 0.80) jumpActive = false;
    }

    /**
     * Linearly interpolates the recorded rootY at a past time, holding the first or last value
     * outside the recorded range.
     */
    double delayedHeight(double time) {
      if (time <= heightHistory[0][0]) return heightHistory[0][1];
      for (int i = 1; i < heightCount; i++) {
        if (time <= heightHistory[i][0]) {
          double t = (time - heightHistory[i - 1][0]) / (heightHistory[i][0] - heightHistory[i - 1][0]);
          return mix(heightHistory[i - 1][1], heightHistory[i][1], t);
        }
      }
      return heightHistory[heightCount - 1][1];
    }

    /**
     * jumpAmount is 1 in the air and for 0.62 s after landing, then smoothsteps to 0 by 0.80 s,
     * exactly when updateJump ends the jump. jumpStretch ramps in over the jump's first 0.12 s.
     */
    void jumpWeights() {
      jumpWind = 0;
      if (!jumpActive) {
        jumpAmount = 0;
        jumpStretch = 0;
        return;
      }
      jumpAmount = jumpAir ? 1 : (1 - smooth((jumpLandAge - 0.62) / 0.18));
      jumpStretch = smooth(jumpAge / 0.12) * jumpAmount;
    }

    /**
     * Turns the head toward the flight path, weighted by rise, which ramps in over 0.12 s and
     * fades over 0.18 s after landing.
     */
    void launchPose() {
      if (!jumpActive) return;
      double rise = smooth(jumpAge / 0.12) * (jumpAir ? 1 : (1 - smooth((jumpLandAge) / 0.18)));
      // Forward speed is taken as at least 2, so slow jumps do not point straight up; for example,
      // lastVy 4 at speed 4 gives about 0.785 rad.
      double pitch = clamp(Math.atan2(lastVy, Math.max(2, now.speed)), -0.68, 0.80);
      world[0][3] = mix(world[0][3], pitch + now.lookPitch * 0.20, rise);
      world[0][4] += wrap(travelYaw + now.lookYaw * 0.25 - world[0][4]) * rise;
    }

    /**
     * Inserts points at the front in steps of at most 0.8, so index 0 ends at (x, z); a gap of 2.0
     * gives three points 0.667 apart. A gap below 1e-8 adds nothing.
     */
    void append(double x, double z) {
      double[] head = route.get(0);
      double d = Math.hypot(x - head[0], z - head[1]);
      if (d < 1e-8) return;
      int n = (int) Math.ceil(d / 0.8);
      for (int i = 1; i <= n; i++) route.add(0, new double[]{mix(head[0], x, i / (double) n), mix(head[1], z, i / (double) n)});
      // An inner point is dropped when its neighbours are closer than 0.8, and the index then
      // stays put so the new neighbour is tested; this thins points when the head moves little or
      // doubles back.
      for (int i = 1; i < route.size() - 1; ) {
        double[] p = route.get(i - 1), q = route.get(i + 1);
        if (Math.hypot(p[0] - q[0], p[1] - q[1]) < 0.8) route.remove(i);
        else i++;
      }
      // The route is cut after the first point past 320 units from the head, and then to at most
      // 768 points.
      double total = 0;
      for (int i = 1; i < route.size(); i++) {
        double[] p = route.get(i), q = route.get(i - 1);
        total += Math.hypot(p[0] - q[0], p[1] - q[1]);
        if (total > 320) {
          route.subList(i + 1, route.size()).clear();
          break;
        }
      }
      if (route.size() > 768) route.subList(768, route.size()).clear();
    }

    /**
     * Finds where a circle of radius radius around center first crosses the route at or after the
     * cursor, writes that point and moves the cursor there; center uses index 0 for x and index 2
     * for z. |p + u(q-p) - c|² = r² gives the quadratic in u.
     */
    void nextPoint(double[] center, double radius) {
      for (int i = cursorIndex; i < route.size() - 1; i++) {
        double[] p = route.get(i), q = route.get(i + 1);
        double dx = q[0] - p[0], dz = q[1] - p[1], cx = p[0] - center[0], cz = p[1] - center[2];
        double a = dx * dx + dz * dz, b = 2 * (cx * dx + cz * dz), c = cx * cx + cz * cz - radius * radius;
        double q0 = b * b - 4 * a * c;
        if (a > 1e-12 && q0 >= 0) {
          // The larger root is the crossing farther along the segment, toward the tail.
          double u = (-b + Math.sqrt(q0)) / (2 * a);
          // The root must lie on the segment, within tolerance, and not before the cursor on the
          // cursor's own segment, so joints never step back up the route.
          if (u >= -1e-8 && u <= 1 + 1e-8 && (i != cursorIndex || u >= cursorU - 1e-8)) {
            cursorIndex = i;
            cursorU = clamp(u);
            point[0] = p[0] + dx * cursorU;
            point[1] = p[1] + dz * cursorU;
            return;
          }
        }
      }
      // With no crossing, the point goes radius away from center along the last segment's
      // direction.
      double[] p = route.get(route.size() - 2), q = route.get(route.size() - 1);
      double dx = q[0] - p[0], dz = q[1] - p[1], length = Math.hypot(dx, dz);
      point[0] = center[0] + dx / length * radius;
      point[1] = center[2] + dz / length * radius;
    }

    /**
     * Heights start from the reference gait, gain the delayed jump wave, and are refined over five
     * passes. Each pass re-walks the route from the head and lifts any box that dips below the
     * floor, so a lift changes the horizontal run in the next pass.
     */
    void solve() {
      Frame gait = now;
      // While jumping, landing, lean and air are dropped from the reference, because the height
      // history supplies the lift.
      groundFrame.copy(gait);
      if (jumpActive) {
        groundFrame.land = groundFrame.lean = groundFrame.air = 0;
      }
      poseInto(groundFrame, clock, seedPoints, reference);
      for (int i = 0; i < 49; i++) ys[i] = reference[i][1];
      jumpWeights();
      // During a jump each joint follows the root height history with a delay
      // that grows toward the tail.
      if (jumpActive) {
        for (int i = 0; i < 49; i++) {
          // Joint i reads root height from 0.62·i/48 s ago, for example 0.31 s at joint 24, so the
          // lift travels down the body.
          double delay = LIFT_DELAY * i / 48;
          double y = delayedHeight(clock - delay);
          // Binomially smoothed delayed height, blended in further down the body.
          double smoothed = 0.0625 * delayedHeight(clock - delay - 0.08)
              + 0.25 * delayedHeight(clock - delay - 0.04)
              + 0.375 * y
              + 0.25 * delayedHeight(clock - delay + 0.04)
              + 0.0625 * delayedHeight(clock - delay + 0.08);
          // The weights sum to 1, so a flat history is unchanged; the smoothed value takes over
          // across the first 8 joints, and the lift is measured against the current root, scaled
          // by jumpAmount.
          ys[i] += jumpAmount * (mix(y, smoothed, Math.min(1, i / 8d)) - rootY);
        }
      }
      // Each pass puts the head at the newest route point and restarts the route search there.
      for (int pass = 0; pass < 5; pass++) {
        world[0][0] = route.get(0)[0];
        world[0][1] = ys[0];
        world[0][2] = route.get(0)[1];
        cursorIndex = 0;
        cursorU = 0;
        for (int i = 1; i < 49; i++) {
          double[] a = world[i - 1], b = world[i];
          double length = i == 1 ? 2.2 : 4.4;
          // Limiting the step to 0.80 of the segment leaves a horizontal radius of at least 0.6 of
          // it.
          ys[i] = a[1] + clamp(ys[i] - a[1], -length * 0.80, length * 0.80);
          double dY = ys[i] - a[1];
          nextPoint(a, Math.sqrt(length * length - dY * dY));
          b[0] = point[0];
          b[1] = ys[i];
          b[2] = point[1];
        }
        // Angles come from neighbour chords, with roll 0. Each height is raised by its support for
        // the next pass, and during a jump the floor is lowered by jumpHeight.
        for (int i = 0; i < 49; i++) {
          double[] before = world[Math.max(0, i - 1)], after = world[Math.min(48, i + 1)], p = world[i];
          double dx = after[0] - before[0], dz = after[2] - before[2];
          p[3] = -Math.atan2(after[1] - before[1], Math.hypot(dx, dz));
          p[4] = Math.atan2(dx, dz);
          p[5] = 0;
          p[6] = p[7] = p[8] = i == 0 ? 1.05 : 1;
          if (i == 0) {
            // Head pitch follows the look direction; head yaw turns toward the
            // travel or facing direction within a limit.
            p[3] = p[3] * 0.15 + gait.lookPitch + gait.lean * gait.air * 0.12;
            // Above speed 0.06 the head aims at travelYaw, otherwise at the facing, plus look yaw,
            // and turns at most 0.55 rad from the chain direction.
            double targetYaw = (gait.speed > 0.06 ? travelYaw : gait.yaw) + gait.lookYaw;
            double delta = clamp(wrap(targetYaw - p[4]), -0.55, 0.55);
            p[4] += delta;
          }
          // launchPose runs after the head angles are set and before the lift, so the lift uses
          // the launched angles.
          if (i == 0) launchPose();
          // Keep each joint's rotated bounding box above the ground.
          ys[i] = Math.max(ys[i], support(i, p[3], p[4], 0) * p[6] - (jumpActive ? jumpHeight : 0));
        }
      }
      // Keep the render frame continuous from the cyclic waypoint yaw.
      for (int i = 0; i < 49; i++) {
        for (int k = 3; k < 6; k++) {
          world[i][k] = previousWorld[i][k] + wrap(world[i][k] - previousWorld[i][k]);
        }
      }
    }

    /**
     * Expresses the blended rows relative to the interpolated origin and facing: positions are
     * shifted and rotated by the inverse of reset's turn, and the facing is removed from yaw.
     */
    @Override
    public void sampleInto(double alpha, double[][] out) {
      alpha = clamp(alpha);
      double yaw = mix(prev.yaw, now.yaw, alpha), c = Math.cos(yaw), s = Math.sin(yaw);
      double ox = mix(prevOrigin[0], origin[0], alpha), oz = mix(prevOrigin[1], origin[1], alpha);
      for (int i = 0; i < 49; i++) {
        double[] a = previousWorld[i], b = world[i], p = out[i];
        for (int k = 0; k < 9; k++) {
          // Angles blend the short way round through wrap; positions and factors blend linearly.
          p[k] = k >= 3 && k < 6 ? a[k] + wrap(b[k] - a[k]) * alpha : mix(a[k], b[k], alpha);
        }
        double dx = p[0] - ox, dz = p[2] - oz;
        p[0] = c * dx - s * dz;
        p[2] = s * dx + c * dz;
        p[4] -= yaw;
      }
      // During jumps, restore segment lengths in the sampled output only; the
      // stored state is not changed.
      if (jumpActive || previousJumpActive) {
        // Each segment keeps its sampled x-z direction, measured between unadjusted positions that
        // headX and headZ carry forward, and gets the horizontal run its length allows given the
        // vertical gap.
        double headX = out[0][0], headZ = out[0][2];
        for (int i = 1; i < 49; i++) {
          double[] p = out[i], before = out[i - 1];
          double x = p[0], z = p[2], dx = x - headX, dz = z - headZ, length = Math.hypot(dx, dz);
          double target = i == 1 ? 2.2 : 4.4;
          double y = p[1] - before[1], horizontal = Math.sqrt(Math.max(0, target * target - y * y));
          p[0] = before[0] + dx / length * horizontal;
          p[2] = before[2] + dz / length * horizontal;
          headX = x;
          headZ = z;
        }
      }
    }
  }
}
