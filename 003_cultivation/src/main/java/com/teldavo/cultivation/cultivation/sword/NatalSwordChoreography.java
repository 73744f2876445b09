package com.teldavo.cultivation.cultivation.sword;

import net.minecraft.world.phys.Vec3;

/**
 * Где каждый клинок висит, куда летит и как кружит: чистая геометрия поверх
 * {@link NatalSwordSteering}.
 *
 * <p>Сюда не импортируются ни рендерные типы, ни сеть, только примитивы
 * движения ({@link Vec3}, {@link NatalSwordSteering}).
 */
public final class NatalSwordChoreography {
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Базовый наклон кольца клетки, градусы. */
    public static final double CAGE_SWEEP_TILT_DEG = 30.0;
    /** Расхождение наклона двух встречных колец клетки, градусы. */
    public static final double CAGE_TWIN_TRACK_DEG = 30.0;

    /** Насколько удар по блоку проходит за точку прицела. */
    public static final double DHARMA_BLOCK_OVERSHOOT = 0.5;

    private NatalSwordChoreography() {
    }

    // ─────────────────────────────────────────────────────────────── §0 базис ──

    /**
     * Горизонтальные оси позы (XZ): {@code forward} — куда смотрит тело,
     * {@code right} — его правая рука. yaw в градусах как у игрока (0 = +Z,
     * 90 = -X). 0 yaw → forward +Z, right -X.
     */
    public static Vec3 forward(float yawDeg) {
        double a = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(a), 0.0, Math.cos(a));
    }

    public static Vec3 right(float yawDeg) {
        Vec3 f = forward(yawDeg);
        // Правая рука: (-f.z, 0, f.x).
        return new Vec3(-f.f_82481_, 0.0, f.f_82479_);
    }

    /** Горизонтальная проекция {@code v}, нормированная; вырожденная — {@code fallback}. */
    public static Vec3 horizontal(Vec3 v, Vec3 fallback) {
        Vec3 flat = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        return NatalSwordSteering.normalizeOr(flat, fallback);
    }

    // ───────────────────────────────────────────────────────────── §1 веер ──

    /**
     * Ордината веера по слоту ожидания: 0 — центр, 1,2 — ближние соседи,
     * 3,4 — дальние… Нечёт — одна сторона, чёт — другая.
     */
    public static int fanOrdinal(int index) {
        if (index <= 0) {
            return 0;
        }
        // Index 1 → −1, 2 → +1, 3 → −2, 4 → +2. Index 0 and negative indices give the centre.
        int k = (index + 1) / 2;
        return index % 2 == 1 ? -k : k;
    }

    /**
     * Точка ожидания слота за спиной владельца. Ордината растёт на
     * {@code 0.56} м за ступень, каждая ступень ниже центра на {@code 0.18} м.
     *
     * @param extraBack доп. отступ назад.
     * @param combatStance в бою веер уже (×0.7).
     */
    public static Vec3 dockPoint(Vec3 ownerPos, float bodyYaw, int index, int count,
            boolean combatStance) {
        return dockPoint(ownerPos, bodyYaw, index, count, combatStance, 0.0);
    }

    public static Vec3 dockPoint(Vec3 ownerPos, float bodyYaw, int index, int count,
            boolean combatStance, double extraBack) {
        Vec3 f = forward(bodyYaw);
        Vec3 r = right(bodyYaw);
        int d = fanOrdinal(index);
        // At ordinal ±2: lateral ±1.12 (±0.784 in combat), back 0.75, height 0.99.
        double lateral = d * 0.56 * (combatStance ? 0.7 : 1.0);
        double back = 0.55 + extraBack + 0.10 * Math.abs(d);
        double height = 1.35 - 0.18 * Math.abs(d);
        return ownerPos.m_82549_(r.m_82490_(lateral)).m_82546_(f.m_82490_(back))
                .m_82520_(0.0, height, 0.0);
    }

    /** Центральная точка ожидания за спиной. */
    public static Vec3 backAnchor(Vec3 ownerPos, float bodyYaw) {
        return backAnchor(ownerPos, bodyYaw, 0.0);
    }

    public static Vec3 backAnchor(Vec3 ownerPos, float bodyYaw, double extraBack) {
        return dockPoint(ownerPos, bodyYaw, 0, 1, false, extraBack);
    }

    // ─────────────────────────────────────── §2 старт и воздух (коридор) ──

    /** Точка старта: на 1.45 блока за местом в веере. */
    public static Vec3 departPoint(Vec3 dock, float bodyYaw) {
        return dock.m_82546_(forward(bodyYaw).m_82490_(NatalSwordArtRules.DEPART_OUT));
    }

    /** Точка подъёма: на 1.45 блока над точкой старта. */
    public static Vec3 risePoint(Vec3 depart) {
        return depart.m_82520_(0.0, NatalSwordArtRules.DEPART_UP, 0.0);
    }

    /**
     * Точка коридора: 2 блока за спиной владельца и 3.05 над ним; нечётные
     * слоты чуть выше.
     *
     * @param extraBack доп. отступ назад.
     */
    public static Vec3 corridorPoint(Vec3 ownerPos, float bodyYaw, int index) {
        return corridorPoint(ownerPos, bodyYaw, index, 0.0);
    }

    public static Vec3 corridorPoint(Vec3 ownerPos, float bodyYaw, int index, double extraBack) {
        // Odd slots sit 0.12 higher so neighbouring blades in the corridor do not overlap.
        return ownerPos.m_82546_(forward(bodyYaw).m_82490_(NatalSwordArtRules.CORRIDOR_BACK + extraBack))
                .m_82520_(0.0, NatalSwordArtRules.CORRIDOR_UP + (index % 2 == 1 ? 0.12 : 0.0), 0.0);
    }

    /** Точка подхода к месту в веере. */
    public static Vec3 dockApproach(Vec3 dock, float bodyYaw) {
        return dock.m_82546_(forward(bodyYaw).m_82490_(NatalSwordArtRules.DOCK_APPROACH)).m_82520_(0.0, 0.28, 0.0);
    }

    // ─────────────────────────────────────────────────────── §3 вылазка ──

    /**
     * Точка вылазки на тике {@code tick}: 4 тика подъём над точкой запуска,
     * 12 тиков дугой Безье сквозь цель, 7 тиков полупетля вверх и в сторону
     * {@code side}, затем 9 тиков Безье назад к {@code dockNow}.
     */
    public static Vec3 sortiePoint(Vec3 launch, Vec3 target, Vec3 dockNow, int side, double tick) {
        Vec3 dir = NatalSwordSteering.normalizeOr(target.m_82546_(launch), UP);
        Vec3 p0 = launch.m_82520_(0.0, 0.5, 0.0);
        // The arc passes the target and ends 1.5 blocks beyond it, so the cut goes through rather
        // than stopping at it.
        Vec3 p3 = target.m_82549_(dir.m_82490_(1.5));
        // Each segment starts where the previous one ends: the rise ends at p0 at tick 4, the arc
        // ends at p3 at tick 16, and the loop starts there. Negative ticks are clamped to the
        // launch point.
        if (tick < 4.0) {
            double t = Math.max(0.0, tick) / 4.0;
            return launch.m_82520_(0.0, 0.5 * NatalSwordSteering.smoothstep(t), 0.0);
        }
        Vec3 p1 = p0.m_82520_(0.0, 1.2, 0.0).m_82549_(target.m_82546_(p0).m_82490_(0.25));
        Vec3 p2 = p3.m_82546_(dir.m_82490_(3.0)).m_82520_(0.0, 0.15, 0.0);
        double out = tick - 4.0;
        if (out <= 12.0) {
            return bezier(p0, p1, p2, p3, out / 12.0);
        }

        // Полупетля: скорость выхода из дуги задаёт её радиус.
        Vec3 exit = p3.m_82546_(p2).m_82490_(0.25);
        // The 0.2 floor keeps the division below finite when the arc ends almost at rest.
        double speed = Math.max(0.2, exit.m_82553_());
        Vec3 u = exit.m_82490_(1.0 / speed);
        Vec3 sideVec = NatalSwordSteering.normalizeOr(u.m_82537_(UP), new Vec3(1.0, 0.0, 0.0))
                .m_82490_(side >= 0 ? 1.0 : -1.0);
        Vec3 n0 = UP.m_82490_(0.55).m_82549_(sideVec.m_82490_(0.85));
        // Takes out the part of n0 along u, so the loop plane's normal is perpendicular to the
        // direction of travel.
        Vec3 n = NatalSwordSteering.normalizeOr(n0.m_82546_(u.m_82490_(u.m_82526_(n0))), sideVec);
        // A half circle of radius r is π·r long, so r = speed·7/π covers it in 7 ticks at the exit
        // speed. For example, speed 0.75 gives r ≈ 1.67.
        double radius = speed * 7.0 / Math.PI;
        double loop = out - 12.0;
        if (loop <= 7.0) {
            double theta = Math.PI * loop / 7.0;
            return p3.m_82549_(n.m_82490_(radius * (1.0 - Math.cos(theta))))
                    .m_82549_(u.m_82490_(radius * Math.sin(theta)));
        }

        // Возврат домой с верха петли.
        Vec3 h0 = p3.m_82549_(n.m_82490_(2.0 * radius));
        // After 9 return ticks the point stays on dockNow. The whole sortie is 4 + 12 + 7 + 9 = 32
        // ticks.
        double home = Math.min(9.0, loop - 7.0);
        // At the top of the loop the blade moves along −u at the exit speed. The Bezier's starting
        // slope 3·(h1 − h0)/9 per tick equals −u·speed, so the return leg starts without a kink.
        Vec3 h1 = h0.m_82546_(u.m_82490_(speed * 9.0 / 3.0));
        Vec3 h2 = dockNow.m_82520_(0.0, 0.9, 0.0);
        return bezier(h0, h1, h2, dockNow, home / 9.0);
    }

    /** Безье 3-й степени. */
    public static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        double u = 1.0 - t;
        double a = u * u * u;
        double b = 3.0 * u * u * t;
        double c = 3.0 * u * t * t;
        double d = t * t * t;
        return p0.m_82490_(a).m_82549_(p1.m_82490_(b)).m_82549_(p2.m_82490_(c))
                .m_82549_(p3.m_82490_(d));
    }

    /**
     * Режет ли клинок на тике вылазки {@code tick}: только на отрезке полёта
     * к цели (тики 4..16).
     */
    public static boolean sortieStrikes(int tick) {
        // These are the same ticks as the Bezier arc (out 0..12 in sortiePoint). Keep the two
        // ranges matched.
        return tick >= 4 && tick <= 16;
    }

    // ──────────────────────────────────────────────────────── §4 кольцо ──

    /**
     * Точка на кольце радиуса {@code radius} вокруг {@code center}: плоскость
     * кольца повёрнута на {@code precessDeg} вокруг вертикали и наклонена на
     * {@code tiltDeg}; {@code angleDeg} — положение на кольце.
     */
    public static Vec3 ringPoint(Vec3 center, float axisYaw, double radius, double tiltDeg,
                                 double precessDeg, double angleDeg) {
        Vec3 f = forward(axisYaw);
        Vec3 r = right(axisYaw);
        // u and v are the right and forward axes turned by precessDeg around the vertical. Both
        // are horizontal and unit length.
        Vec3 u = r.m_82490_(Math.cos(Math.toRadians(precessDeg))).m_82549_(f.m_82490_(Math.sin(Math.toRadians(precessDeg))));
        Vec3 v = f.m_82490_(Math.cos(Math.toRadians(precessDeg))).m_82546_(r.m_82490_(Math.sin(Math.toRadians(precessDeg))));
        double tilt = Math.toRadians(tiltDeg);
        // Only v is tilted, so u stays horizontal. v stays unit length because the horizontal v is
        // perpendicular to UP. Tilt 0 gives a flat ring and 90 a vertical one.
        v = v.m_82490_(Math.cos(tilt)).m_82549_(UP.m_82490_(Math.sin(tilt)));

        double angle = Math.toRadians(angleDeg);
        return center.m_82549_(u.m_82490_(Math.cos(angle) * radius))
                .m_82549_(v.m_82490_(Math.sin(angle) * radius));
    }

    public static double ringTilt(int tick) {
        // Tilt wobbles 45 ± 6° with a period of 60 ticks.
        return NatalSwordArtRules.RING_TILT_DEG + NatalSwordArtRules.RING_TILT_WOBBLE_DEG * Math.sin(2.0 * Math.PI * tick / 60.0);
    }

    /** 18°/тик; после {@code wavePhase} при рывке ещё +22°/тик. */
    public static double ringAngle(int tick, int index, int count, boolean wave, int wavePhase) {
        double base = NatalSwordArtRules.RING_OMEGA_DEG_PER_TICK * tick;
        if (wave && tick > wavePhase) {
            base += 22.0 * (tick - wavePhase);
        }
        // count ≤ 0 is treated as 1. With count 4 the blades sit 0°, 90°, 180° and 270° apart. At
        // 18° per tick one full turn takes 20 ticks.
        return base + 360.0 * index / Math.max(1, count);
    }

    public static Vec3 splitRingPoint(Vec3 ownerPos, float yaw, int tick, int index, int count,
            boolean wave, int wavePhase) {
        Vec3 center = ownerPos.m_82520_(0.0, NatalSwordArtRules.SPLIT_RING_HEIGHT, 0.0);
        Vec3 p = ringPoint(center, yaw, NatalSwordArtRules.SPLIT_RING_RADIUS, ringTilt(tick), NatalSwordArtRules.RING_PRECESSION_DEG_PER_TICK * tick,
                ringAngle(tick, index, count, wave, wavePhase));
        return clampAboveGround(p, ownerPos.f_82480_);
    }

    public static Vec3 splitFlightPoint(Vec3 from, Vec3 targetPoint, int tick) {
        // From tick 12 on, the point stays at p3, 3 blocks past the target.
        double t = Math.min(1.0, tick / 12.0);
        Vec3 dir = NatalSwordSteering.normalizeOr(targetPoint.m_82546_(from), UP);
        Vec3 p3 = targetPoint.m_82549_(dir.m_82490_(3.0));
        Vec3 p1 = from.m_82520_(0.0, 1.5, 0.0).m_82549_(dir.m_82490_(2.0));
        Vec3 p2 = targetPoint.m_82546_(dir.m_82490_(1.0)).m_82520_(0.0, 0.4, 0.0);
        return bezier(from, p1, p2, p3, t);
    }

    /** Цель пустого ордината: чёт и нечёт — по разные стороны от взгляда,
     *  каждая следующая пара шире на 25°. */
    public static Vec3 fanTarget(Vec3 origin, Vec3 look, int emptyOrdinal, double range) {
        // Ordinal 0 turns the look by +25°, 1 by −25°, 2 by +50° and 3 by −50°. No target is
        // straight ahead.
        int k = emptyOrdinal / 2 + 1;
        double sign = emptyOrdinal % 2 == 0 ? 1.0 : -1.0;
        Vec3 dir = look.m_82524_((float) Math.toRadians(sign * k * 25.0));
        return origin.m_82549_(dir.m_82490_(range));
    }

    // ──────────────────────────────────────────────────────── §5 клетка ──

    /**
     * Стадия клетки по её тику; длительности стадий —
     * {@link NatalSwordArtRules#CAGE_STAGE_TICKS}.
     */
    public static int cageStageOf(int tick) {
        int acc = 0;
        for (int s = 0; s < NatalSwordArtRules.CAGE_STAGE_TICKS.length; s++) {
            acc += NatalSwordArtRules.CAGE_STAGE_TICKS[s];
            if (tick < acc) {
                return s;
            }
        }
        // Ticks past the total length stay in the last stage. Negative ticks fall into stage 0 as
        // long as the durations are positive.
        return NatalSwordArtRules.CAGE_STAGE_TICKS.length - 1;
    }

    /** Первый тик стадии {@code stage}. */
    public static int cageStageStart(int stage) {
        int acc = 0;
        // A stage beyond the length of CAGE_STAGE_TICKS fails on the array index.
        for (int s = 0; s < stage; s++) {
            acc += NatalSwordArtRules.CAGE_STAGE_TICKS[s];
        }
        return acc;
    }

    /**
     * Позиция меча {@code index} из {@code live} на тике клетки: кольцо
     * растягивается к цели, раскачивается, расходится на два встречных,
     * переезжает на цель, поднимается над ней и рушится вниз.
     */
    public static Vec3 cagePoint(Vec3 ownerPos, Vec3 anchor, float yaw, int tick, int index, int live) {
        int stage = cageStageOf(tick);
        int local = tick - cageStageStart(stage);
        // p runs 0..1 within a stage. In the last stage local can pass the stage length, and the
        // default branch handles that through local itself.
        double p = local / (double) NatalSwordArtRules.CAGE_STAGE_TICKS[stage];
        Vec3 toTarget = horizontal(anchor.m_82546_(ownerPos), forward(yaw));
        // This inverts forward(): with forward = (−sin, 0, cos), atan2(−x, z) gives the yaw whose
        // forward is toTarget.
        float faceYaw = (float) Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
        double dist = Math.min(14.0, anchor.m_82546_(ownerPos).m_165924_());
        double angle = 18.0 * tick + 360.0 * index / Math.max(1, live);

        Vec3 point;
        switch (stage) {
            case 0 -> {
                // Кольцо у тела растягивается в сторону цели.
                double radius = lerp(2.2, Math.max(2.2, dist), Math.min(1.0, local / 4.0));
                Vec3 center = ownerPos.m_82520_(0.0, 1.08, 0.0).m_82549_(toTarget.m_82490_(radius * 0.5));
                point = ringPoint(center, faceYaw, radius * 0.5 + 0.5,
                        CAGE_SWEEP_TILT_DEG, 0.0, angle);
            }
            case 1 -> {
                // Наклон кольца раскачивается.
                double radius = Math.max(2.2, dist) * 0.5 + 0.5;
                Vec3 center = ownerPos.m_82520_(0.0, 1.08, 0.0).m_82549_(toTarget.m_82490_(radius));
                point = ringPoint(center, faceYaw, radius,
                        CAGE_SWEEP_TILT_DEG - 42.0 * Math.sin(Math.PI * p), 0.0, angle);
            }
            case 2 -> {
                // Два кольца вращаются навстречу друг другу.
                double radius = Math.max(2.2, dist) * 0.5 + 0.5;
                Vec3 center = ownerPos.m_82520_(0.0, 1.08, 0.0).m_82549_(toTarget.m_82490_(radius));
                double sign = index % 2 == 0 ? 1.0 : -1.0;
                // Even blades ride a 60° ring and odd blades a 0° ring. Each set adds two extra
                // turns in opposite directions over the stage.
                double extra = sign * 720.0 * p;
                point = ringPoint(center, faceYaw, radius,
                        CAGE_SWEEP_TILT_DEG + sign * CAGE_TWIN_TRACK_DEG, 0.0, angle + extra);
            }
            case 3 -> {
                // Плоское кольцо переезжает на цель.
                Vec3 from = ownerPos.m_82520_(0.0, 1.08, 0.0)
                        .m_82549_(toTarget.m_82490_(Math.max(2.2, dist) * 0.5 + 0.5));
                Vec3 to = anchor.m_82520_(0.0, 1.2, 0.0);
                double m = NatalSwordSteering.smoothstep(Math.min(1.0, local / 8.0));
                Vec3 center = from.m_165921_(to, m);
                double radius = lerp(Math.max(2.2, dist) * 0.5 + 0.5, NatalSwordArtRules.CAGE_RADIUS, m);
                point = ringPoint(center, faceYaw, radius, 0.0, 0.0, angle);
            }
            default -> {
                // Подъём над целью, пауза, спуск с полным оборотом.
                double spin = 0.0;
                double rise;
                // Timeline: rise 4.5 blocks over ticks 0..7, hold on ticks 8..13, fall on ticks
                // 14..22 with one full extra turn, then rest at the bottom.
                if (local < 8) {
                    rise = NatalSwordArtRules.CAGE_RISE * NatalSwordSteering.smoothstep(local / 8.0);
                } else if (local < 14) {
                    rise = NatalSwordArtRules.CAGE_RISE;
                } else if (local <= 22) {
                    double q = (local - 14) / 8.0;
                    rise = NatalSwordArtRules.CAGE_RISE * (1.0 - NatalSwordSteering.smoothstep(q));
                    spin = 360.0 * q;
                } else {
                    rise = 0.0;
                    spin = 360.0;
                }
                double radius = lerp(3.4, 3.02, Math.min(1.0, local / 22.0));
                Vec3 center = anchor.m_82520_(0.0, 1.2 + rise, 0.0);
                point = ringPoint(center, faceYaw, radius, 0.0, 0.0, angle + spin);
                // In the pull-back the blend weight is at most 0.80 of the eased value, so blades
                // head toward the point above the owner without reaching it.
                if (local > 22) {
                    // После удара клинки тянутся обратно к владельцу.
                    double s = (local - 22) / 8.0;
                    point = point.m_165921_(ownerPos.m_82520_(0.0, 3.05, 0.0),
                            NatalSwordSteering.smoothstep(s) * 0.80);
                }
            }
        }
        // The floor is set from the lower of owner and target, so a ring over a lower target can
        // still reach it.
        return clampAboveGround(point, Math.min(ownerPos.f_82480_, anchor.f_82480_));
    }

    /** Тик удара клетки — конец спуска в последней стадии. */
    public static int cageBurstTick() {
        // Stage 4 local tick 22 is the moment the fall ends (rise 0, spin 360). Keep this in step
        // with the thresholds in cagePoint.
        return NatalSwordChoreography.cageStageStart(4) + 22;
    }

    /** Два единичных вектора, перпендикулярных {@code dir} и друг другу. */
    public static Vec3[] axisBasis(Vec3 dir) {
        Vec3 d = NatalSwordSteering.normalizeOr(dir, new Vec3(0.0, 0.0, 1.0));
        Vec3 u = d.m_82537_(UP);
        // If dir is vertical, the cross product with UP is zero and the X axis is used. v is then
        // perpendicular to both.
        u = u.m_82556_() < 1e-08 ? new Vec3(1.0, 0.0, 0.0) : u.m_82541_();
        Vec3 v = u.m_82537_(d).m_82541_();
        return new Vec3[]{u, v};
    }

    // ──────────────────────────────────────────────────────── §6 дхарма ──

    /** Длина клинка: до масштаба 6 формируется 1.5→40, дальше заряд 40→84. */
    public static double dharmaLength(double scale) {
        double low = 6.0;
        if (scale < low) {
            // This is continuous at scale 6: formation 1 gives 40, the start of the charge range.
            // Examples: scale 1 → 1.5, scale 3.5 → 20.75, scale 10 → 62, scale 14 and above → 84.
            double formation = Math.max(0.0, Math.min(1.0, (scale - 1.0) / (low - 1.0)));
            return 1.5 + 38.5 * formation;
        }
        double charge = Math.max(0.0, Math.min(1.0, (scale - low) / 8.0));
        return NatalSwordArtRules.DHARMA_LENGTH_MIN + 44.0 * charge;
    }

    /** Остриё при зарядке: 18 блоков вперёд и 34 вверх от глаз. */
    public static Vec3 dharmaChargeTip(Vec3 playerEye, float bodyYaw) {
        return playerEye.m_82549_(forward(bodyYaw).m_82490_(NatalSwordArtRules.DHARMA_SKY_TIP_FORWARD))
                .m_82520_(0.0, NatalSwordArtRules.DHARMA_SKY_TIP_HEIGHT, 0.0);
    }

    public static Vec3 dharmaChargeTip(Vec3 playerEye, float bodyYaw, double growTicks) {
        return dharmaEmergingTip(dharmaChargeTip(playerEye, bodyYaw), growTicks);
    }

    /** Остриё выдвигается сверху на 24 блока к готовой точке за 64 тика. */
    public static Vec3 dharmaEmergingTip(Vec3 frozenMatureTip, double growTicks) {
        // At tick 0 the tip is 24 blocks above the mature point, and it arrives at tick 64.
        double formed = NatalSwordSteering.smoothstep(Math.max(0.0, growTicks) / 64.0);
        return frozenMatureTip.m_82520_(0.0, 24.0 * (1.0 - formed), 0.0);
    }

    /** Ось клинка: вниз и вперёд по направлению тела. */
    public static Vec3 dharmaHoldDir(Vec3 ownerPos, float bodyYaw) {
        // The vector (22, −34) has length √1640 ≈ 40.5, so the axis is about 0.543 forward and
        // −0.840 down.
        return forward(bodyYaw).m_82490_(22.0).m_82520_(0.0, -34.0, 0.0).m_82541_();
    }

    public static Vec3 dharmaHoldAnchor(Vec3 playerEye, float bodyYaw, double charge) {
        // The anchor is one blade length back along the axis from the charge tip. That puts it
        // behind and above the tip, which is the lower end.
        return dharmaChargeTip(playerEye, bodyYaw).m_82546_(
                dharmaHoldDir(Vec3.f_82478_, bodyYaw).m_82490_(dharmaLength(charge)));
    }

    /** Центр клинка по якорю и направлению. */
    public static Vec3 dharmaCenter(Vec3 holdAnchor, Vec3 direction, double charge) {
        return holdAnchor.m_82549_(
                NatalSwordSteering.normalizeOr(direction, new Vec3(0.0, -1.0, 0.0))
                        .m_82490_(dharmaLength(charge) * 0.5));
    }

    /** Масштаб растёт от 1 до {@code chargeScale} за 64 тика после призыва. */
    public static double dharmaGrowScale(double ticksSinceSummon, double chargeScale) {
        double t = NatalSwordSteering.smoothstep(Math.max(0.0, ticksSinceSummon) / 64.0);
        // 64 ticks after summoning, the scale reaches chargeScale.
        return 1.0 + (chargeScale - 1.0) * t;
    }

    /** Сферическая интерполяция единичных векторов; противоположные поворачиваются через перпендикуляр. */
    public static Vec3 slerp(Vec3 a, Vec3 b, double t) {
        double cos = Math.max(-1.0, Math.min(1.0, a.m_82526_(b)));
        double angle = Math.acos(cos);
        // Nearly equal vectors return b exactly, which avoids dividing by a sine close to zero.
        // The inputs are assumed to be unit vectors, and the clamp keeps acos defined.
        if (angle < 0.0001) {
            return b;
        }
        if (Math.PI - angle < 0.001) {
            // When a and b are opposite, any perpendicular path works. A vertical a has zero cross
            // product with +Y, so the X axis is used instead.
            Vec3 side = a.m_82537_(new Vec3(0.0, 1.0, 0.0));
            if (side.m_82556_() < 1e-08) {
                side = a.m_82537_(new Vec3(1.0, 0.0, 0.0));
            }
            return a.m_82490_(Math.cos(Math.PI * t))
                    .m_82549_(side.m_82541_().m_82490_(Math.sin(Math.PI * t))).m_82541_();
        }
        double sine = Math.sin(angle);
        return a.m_82490_(Math.sin((1.0 - t) * angle) / sine).m_82549_(b.m_82490_(Math.sin(t * angle) / sine))
                .m_82541_();
    }

    public static Vec3 dharmaBraceDir(Vec3 chargeDirection, Vec3 rushDirection, double rushTicks) {
        return NatalSwordSteering.normalizeOr(chargeDirection, new Vec3(0.0, -1.0, 0.0));
    }

    public static Vec3 dharmaBraceCenter(Vec3 start, Vec3 chargeDirection, Vec3 rushDirection,
            double charge, double clearance, double rushTicks) {
        return dharmaBraceCenter(start, start, chargeDirection, rushDirection, charge, clearance, rushTicks);
    }

    public static Vec3 dharmaBraceCenter(Vec3 startTip, Vec3 matureTip, Vec3 chargeDirection,
                                         Vec3 rushDirection, double charge, double clearance, double rushTicks) {
        double phase = NatalSwordSteering.smoothstep(Math.max(0.0, rushTicks) / 64.0);
        Vec3 directionNow = dharmaBraceDir(chargeDirection, rushDirection, rushTicks);
        // Over 64 ticks the tip backs away against the axis by up to clearance.
        Vec3 tip = startTip.m_82546_(directionNow.m_82490_(clearance * phase));
        return dharmaCenterForTip(tip, directionNow, charge);
    }

    public static Vec3 dharmaBracePoint(Vec3 start, Vec3 anchor, Vec3 chargeDirection,
                                        Vec3 rushDirection, double charge, double clearance, double rushTicks) {
        Vec3 tip = anchor.m_82549_(chargeDirection.m_82541_().m_82490_(dharmaLength(charge)));
        return dharmaBraceCenter(tip, chargeDirection, rushDirection, charge, clearance, rushTicks);
    }

    public static double dharmaPullback(Vec3 start, Vec3 direction, Vec3 endTip, double charge) {
        return 1.2;
    }

    /** Дистанция рывка от острия до конечной точки вдоль оси, 1..128. */
    public static double dharmaRushLimit(Vec3 start, Vec3 direction, Vec3 endTip, double charge) {
        Vec3 fixedDir = NatalSwordSteering.normalizeOr(direction, new Vec3(0.0, -1.0, 0.0));
        Vec3 startTip = start.m_82549_(fixedDir.m_82490_(dharmaLength(charge) * 0.5));
        // start is the blade centre, so the tip is half a length ahead. This is the travel of
        // endTip along the axis from that tip, clamped to 1..128.
        return Math.max(1.0, Math.min(128.0, endTip.m_82546_(startTip).m_82526_(fixedDir)));
    }

    /** Равномерный разгон за 4 тика до 4 блоков/тик, дальше постоянная скорость. */
    public static double dharmaRushDistance(double age) {
        double accel = 4.0, speed = 4.0;
        double t = Math.max(0.0, age);
        if (t <= accel) {
            // For t ≤ 4 the distance is 0.5·t² (t = 2 → 2, t = 4 → 8). After that it is 4·(t − 2),
            // which continues from 8 with no jump (t = 10 → 32).
            return speed * t * t / (2.0 * accel);
        }
        return speed * (t - accel * 0.5);
    }

    public enum DharmaAim { ENTITY, BLOCK, SKY }

    public record DharmaLaunch(Vec3 anchor, Vec3 chargeDir, Vec3 rushDir, Vec3 start, Vec3 endTip) {
    }

    public static DharmaLaunch dharmaLaunch(Vec3 playerEye, float bodyYaw, Vec3 gaze,
                                            Vec3 aim, DharmaAim kind, double charge) {
        return dharmaLaunch(playerEye, dharmaHoldAnchor(playerEye, bodyYaw, charge),
                bodyYaw, gaze, aim, kind, charge);
    }

    /** Совместимая перегрузка: переданный якорь не используется, старт — из острия зарядки. */
    public static DharmaLaunch dharmaLaunch(Vec3 playerEye, Vec3 legacyChargeAnchor, float bodyYaw, Vec3 gaze,
            Vec3 aim, DharmaAim kind, double charge) {
        return dharmaLaunchFromTip(playerEye, bodyYaw, gaze, aim, kind, charge,
                dharmaChargeTip(playerEye, bodyYaw));
    }

    /** Запуск из фактической позиции острия. */
    public static DharmaLaunch dharmaLaunchFromTip(Vec3 playerEye, float bodyYaw, Vec3 gaze, Vec3 aim,
            DharmaAim kind, double charge, Vec3 currentTip) {
        Vec3 fixedDir = dharmaHoldDir(gaze, bodyYaw);
        // Entity hits pass 2 blocks beyond the aim point, blocks 0.5, and sky shots 0.
        double overshoot = kind == DharmaAim.ENTITY
                ? NatalSwordArtRules.DHARMA_ENTITY_OVERSHOOT : (kind == DharmaAim.BLOCK ? DHARMA_BLOCK_OVERSHOOT : 0.0);
        double distance = Math.max(1.0, Math.min(NatalSwordArtRules.DHARMA_DIVE_MAX_DISTANCE, aim.m_82546_(currentTip).m_82526_(fixedDir) + overshoot));
        return dharmaLaunchAlongAxis(currentTip, fixedDir, currentTip.m_82549_(fixedDir.m_82490_(distance)), charge);
    }

    /** Запуск вдоль фиксированной оси к заданной конечной точке. */
    public static DharmaLaunch dharmaLaunchAlongAxis(Vec3 currentTip, Vec3 fixedDir,
            Vec3 endpoint, double charge) {
        Vec3 fixed = NatalSwordSteering.normalizeOr(fixedDir, new Vec3(0.0, -1.0, 0.0));
        // Fields: anchor is the hilt end one length behind the tip, both directions are the same
        // fixed axis, start is the blade centre, and endTip is the endpoint.
        return new DharmaLaunch(currentTip.m_82546_(fixed.m_82490_(dharmaLength(charge))),
                fixed, fixed, dharmaCenterForTip(currentTip, fixed, charge), endpoint);
    }

    /** Отводит старт назад по оси на {@code clearance}. */
    public static Vec3 dharmaRushOrigin(Vec3 start, Vec3 direction, double clearance) {
        return start.m_82546_(NatalSwordSteering.normalizeOr(
                direction, new Vec3(0.0, -1.0, 0.0)).m_82490_(clearance));
    }

    public static int dharmaPenetrationTicks(double length) {
        // Length 40 gives 13.33/0.775 → 18 ticks, and length 84 gives 37. Zero or negative length
        // still gives 1 tick.
        double tiles = Math.max(0.0, length) / 3.0 / 0.775;
        return Math.max(1, (int) Math.ceil(tiles));
    }

    /** Погружение после удара: треть длины с замедлением, затем 40 тиков затухания. */
    public static double dharmaImpactDistance(double age, double length) {
        double dur = dharmaPenetrationTicks(length);
        double t = Math.max(0.0, Math.min(dur, age));
        double u = t / dur;
        double v0 = NatalSwordArtRules.DHARMA_PENETRATE_START_SPEED, v1 = NatalSwordArtRules.DHARMA_PENETRATE_END_SPEED, entry = Math.max(0.0, length) / 3.0;
        // At u = 1 the bracket equals 0.9 − 0.125 = 0.775 = (v0 + v1)/2, so the blade ends exactly
        // entry blocks deep. Because the tick count is entry/0.775 rounded up, speed falls from
        // about 0.9 to about 0.65 blocks per tick.
        double inside = entry * (v0 * u + (v1 - v0) * u * u * 0.5) / ((v0 + v1) * 0.5);
        double fade = Math.max(0.0, Math.min(NatalSwordArtRules.DHARMA_IMPACT_FADE_TICKS, age - dur));
        // The fade adds 0.55·f − 0.35·f²/80. At f = 40 the speed is down to 0.2 and 15 blocks have
        // been added. After that the distance stays fixed.
        return inside + NatalSwordArtRules.DHARMA_FADE_START_SPEED * fade + -0.35000000000000003 * fade * fade / 80.0;
    }

    public static double dharmaImpactAlpha(double age, double length) {
        double fade = (age - dharmaPenetrationTicks(length)) / NatalSwordArtRules.DHARMA_IMPACT_FADE_TICKS;
        return 1.0 - NatalSwordSteering.smoothstep(fade);
    }

    public static int dharmaImpactTicks(double length) {
        return dharmaPenetrationTicks(length) + NatalSwordArtRules.DHARMA_IMPACT_FADE_TICKS;
    }

    private static final int DHARMA_CANOPY_INNER = 48;
    private static final int DHARMA_CANOPY_OUTER = 64;
    private static final double DHARMA_CANOPY_LOW_VEL = 0.82;
    private static final double DHARMA_CANOPY_VEL_SPAN = 0.30;

    public static int dharmaCanopyCount() {
        return DHARMA_CANOPY_INNER + DHARMA_CANOPY_OUTER;
    }

    /** Остриё клинка свода: два кольца (20 и 30 блоков), вращающиеся навстречу. */
    public static Vec3 dharmaCanopyTip(Vec3 center, Vec3 direction, double time, int index) {
        Vec3 forward = NatalSwordSteering.normalizeOr(direction, new Vec3(0.0, -1.0, 0.0));
        Vec3 back = forward.m_82490_(-1.0);
        // For a vertical axis the cross product with UP vanishes, so right falls back to +X.
        Vec3 right = NatalSwordSteering.normalizeOr(forward.m_82537_(UP), new Vec3(1.0, 0.0, 0.0));
        Vec3 up = right.m_82537_(back).m_82541_();
        // floorMod maps any index, including negative ones, into 0..111. 0..47 are the inner ring
        // and 48..111 the outer.
        int i = Math.floorMod(index, dharmaCanopyCount());
        boolean outer = i >= DHARMA_CANOPY_INNER;
        int members = outer ? DHARMA_CANOPY_OUTER : DHARMA_CANOPY_INNER;
        int local = outer ? i - DHARMA_CANOPY_INNER : i;
        double phase = local * Math.PI * 2.0 / members;
        // The two rings turn in opposite directions: +0.004 rad inner and −0.003 rad outer per
        // unit of time.
        double spin = time * (outer ? -0.003 : 0.004);
        double angle = phase + spin;
        Vec3 radial = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
        double radius = outer ? 30.0 : 20.0;
        // The blade bobs ±1.2 along the axis with three waves per turn.
        return center.m_82549_(radial.m_82490_(radius)).m_82549_(back.m_82490_(Math.sin(angle * 3.0 + time * 0.018) * 1.2));
    }

    public static double dharmaCanopyLength(int index) {
        return Math.floorMod(index, dharmaCanopyCount()) < DHARMA_CANOPY_INNER ? 6.0 : 8.5;
    }

    public static double dharmaCanopyWidth() {
        return 0.4;
    }

    private static long dharmaCanopyHash(int seed, int index, long salt) {
        long h = ((long) seed << 32)
                ^ (Math.floorMod(index, dharmaCanopyCount()) * 0x9e3779b97f4a7c15L) ^ salt;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        return h ^ h >>> 31;
    }

    /** Детерминированное число в [0, 1) по seed, клинку и соли. */
    private static double dharmaCanopyUnit(int seed, int index, long salt) {
        // The top 53 bits times 2⁻⁵³ give a double in [0, 1). The same seed, index and salt always
        // give the same value.
        return (dharmaCanopyHash(seed, index, salt) >>> 11) * 0x1p-53;
    }

    /** Путь главного клинка, после которого стартует этот клинок: 0..12. */
    public static double dharmaCanopyDelayDistance(int seed, int index) {
        // Delay and speed use different salts so the two values do not move together.
        return 12.0 * dharmaCanopyUnit(seed, index, 7146057691288625177L);
    }

    public static double dharmaCanopySpeed(int seed, int index) {
        return DHARMA_CANOPY_LOW_VEL + DHARMA_CANOPY_VEL_SPAN
                * dharmaCanopyUnit(seed, index, -8306560040656073257L);
    }

    /** Остриё клинка свода в полёте вслед за главным клинком. */
    public static Vec3 dharmaCanopyFlightTip(Vec3 origin, Vec3 direction, double startTime,
            int index, int seed, double mainAdvance) {
        Vec3 forward = NatalSwordSteering.normalizeOr(direction, new Vec3(0.0, -1.0, 0.0));
        // A blade stays at its ring position until the main blade has covered its delay distance.
        double delayed = Math.max(0.0, mainAdvance - dharmaCanopyDelayDistance(seed, index))
                * dharmaCanopySpeed(seed, index);
        return dharmaCanopyTip(origin, forward, startTime, index).m_82549_(forward.m_82490_(delayed));
    }

    /**
     * Полуширина лезвия на расстоянии {@code depth} за остриём: растёт от
     * острия до предела, который увеличивается с длиной клинка.
     */
    public static double dharmaBladeHalfWidth(double depth, double length) {
        // The cap is 2.4 up to length 40 and 4.0 from length 84. Width grows 0.16 per block of
        // depth, so depth 10 gives 1.75.
        double maximum = 2.4 + 1.6 * Math.max(0.0, Math.min(1.0, (length - 40.0) / (4.0 * 11.0)));
        return Math.min(maximum, 0.15 + Math.max(0.0, depth) * 0.16);
    }

    public static Vec3 dharmaCenterForTip(Vec3 tip, Vec3 direction, double charge) {
        return tip.m_82546_(NatalSwordSteering.normalizeOr(direction, new Vec3(0.0, -1.0, 0.0))
                .m_82490_(dharmaLength(charge) * 0.5));
    }

    public static DharmaSpawn dharmaNpcSpawn(Vec3 spawnTip, float yaw, Vec3 targetTip) {
        return dharmaAimedSpawn(spawnTip, yaw, targetTip);
    }

    /** Остриё на оси, наклонённой к точке, не ниже 34 блоков над ней, в 42..90 блоках. */
    public static DharmaSpawn dharmaAimedSpawn(Vec3 spawnTip, float yaw, Vec3 focus) {
        Vec3 horizontal = horizontal(focus.m_82546_(spawnTip), forward(yaw));
        Vec3 direction = horizontal.m_82490_(22.0).m_82520_(0.0, -34.0, 0.0).m_82541_();
        // This height is measured from the focus up to 34 blocks above the higher of the two
        // points.
        double height = Math.max(spawnTip.f_82480_, focus.f_82480_) + 34.0 - focus.f_82480_;
        // With the 22:34 tilt, dividing by −y ≈ 0.840 turns the height into distance along the
        // axis. At equal Y the height is 34, which gives 40.5 and is raised to 42.
        double distance = Math.min(90.0,
                Math.max(42.0, height / -direction.f_82480_));
        return new DharmaSpawn(focus.m_82546_(direction.m_82490_(distance)), direction);
    }

    public static Vec3 dharmaEmergingTip(Vec3 matureTip, Vec3 direction, double age) {
        double phase = NatalSwordSteering.smoothstep(Math.max(0.0, age) / 64.0);
        return matureTip.m_82546_(direction.m_82490_(24.0 * (1.0 - phase)));
    }

    public record DharmaSpawn(Vec3 matureTip, Vec3 direction) {
    }

    // ──────────────────────────────────────────────────────── §7 приказ ──

    /**
     * Точка ожидания приказа у лица: 2.6 блока по взгляду, 1.2 вправо и
     * чуть ниже, чтобы не загораживать вид.
     */
    public static Vec3 commandHoldPoint(Vec3 eye, Vec3 look, float holdYaw) {
        Vec3 l = NatalSwordSteering.normalizeOr(look, forward(holdYaw));
        Vec3 r = right(holdYaw);
        Vec3 up = NatalSwordSteering.normalizeOr(r.m_82537_(l), UP);
        return eye.m_82549_(l.m_82490_(2.6)).m_82549_(r.m_82490_(1.2))
                .m_82549_(up.m_82490_(-0.28));
    }

    // ───────────────────────────────────────────────────────── §8 страж ──

    /**
     * Точка кругового обхода стража радиусом 1.55 на угле {@code angleDeg};
     * рывок на {@code lunge} блоков вдоль {@code towardTarget}.
     */
    public static Vec3 guardPoint(Vec3 ownerPos, double angleDeg, double lunge, Vec3 towardTarget) {
        double a = Math.toRadians(angleDeg);
        // The height bobs 1.05 ± 0.20, twice per circuit.
        Vec3 p = ownerPos.m_82520_(Math.cos(a) * 1.55, 1.05 + 0.20 * Math.sin(2.0 * a),
                Math.sin(a) * 1.55);
        // The lunge applies only when it is positive and a direction is given.
        return lunge > 0.0 && towardTarget != null ? p.m_82549_(towardTarget.m_82490_(lunge)) : p;
    }

    // ─────────────────────────────────────────────────── §9 созвездие ──

    /** Звёзды Большой Медведицы в плоскости (вправо, вверх). */
    public static final double[][] BIG_DIPPER = {{-4.5, -2.0}, {-5.0, 1.0}, {-2.0, 3.0}, {0.0, 0.0}, {2.0, 0.5},
            {3.5, 1.0}, {6.0, 0.0}};

    /** Точка звезды {@code star} (0-6) перед игроком. */
    public static Vec3 starPoint(Vec3 at, float bodyYaw, int star, double radius) {
        // Star indices outside 0..6 are clamped to the nearest star.
        double[] sky = BIG_DIPPER[Math.max(0, Math.min(6, star))];
        Vec3 r = right(bodyYaw);
        return at.m_82549_(r.m_82490_(sky[0] * 0.5 * radius))
                .m_82520_(0.0, sky[1] * 0.5 * radius + 1.2, 0.0);
    }

    /** Не даёт точке опуститься ниже {@code reference + 0.6}. */
    public static Vec3 clampAboveGround(Vec3 point, double reference) {
        double ground = reference + NatalSwordArtRules.GROUND_CLEARANCE;
        // Only Y is raised. X and Z are kept.
        return point.f_82480_ < ground
                ? new Vec3(point.f_82479_, ground, point.f_82481_) : point;
    }

    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
