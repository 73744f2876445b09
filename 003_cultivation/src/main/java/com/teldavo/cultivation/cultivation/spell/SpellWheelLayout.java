/*
 * Geometry for a radial spell picker: slot centres in normalised units, node scale, pixel radii
 * and box fitting, mouse-to-slot picking, and stepping between slots across pages. Counts are
 * clamped to 8..16. Exactly 8 slots use a 3x3 grid with an empty centre, and larger counts use an
 * evenly spaced ring starting at twelve o'clock. positions feeds closestSlot, and ringAngle shares
 * its angle formula, so a ring drawn and a slot picked with the same count line up.
 */
package com.teldavo.cultivation.cultivation.spell;

public final class SpellWheelLayout {
    /**
     * Slots 0-7 fill the 3x3 grid in reading order and skip the centre cell (1,1); row 0 is the
     * top, so slot 1 is straight up.
     */
    public static final int[] OCT_X = {0, 1, 2, 0, 2, 0, 1, 2};
    public static final int[] OCT_Y = {0, 0, 0, 1, 1, 2, 2, 2};
    public static final int GRID_CENTER = 1;
    public static final int SLOT_COUNT = 8;
    /** 超过 8 个法术时进入环形布阵 */
    public static final int MAX_SLOTS = 16;
    /** ring index -> grid index; 0 is north, 4 is south. */
    public static final int[] GRID_TO_RING = {1, 2, 4, 7, 6, 5, 3, 0};
    /**
     * Inverse of GRID_TO_RING: GRID_TO_RING[RING_INDEX_OF_GRID[g]] == g for every grid slot g.
     */
    public static final int[] RING_INDEX_OF_GRID = {7, 0, 1, 6, 2, 5, 4, 3};
    /** 环形布阵半径（以 8 槽网格的归一化单位计） */
    public static final double RING_RADIUS = 1.35;
    public static final int[] ESCAPE_SLOT_ORDER = {1, 4, 6, 3, 0, 2, 7, 5};

    private SpellWheelLayout() {
    }

    /**
     * Returns -1..1; a slot outside 0-7 makes the array lookup throw.
     */
    public static int offsetX(int slot) {
        return OCT_X[slot] - GRID_CENTER;
    }

    public static int offsetY(int slot) {
        return OCT_Y[slot] - GRID_CENTER;
    }

    public static int clampCount(int count) {
        return Math.max(SLOT_COUNT, Math.min(MAX_SLOTS, count));
    }

    /**
     * 各槽中心的归一化坐标。<br>
     * 8 槽：OCT_X/OCT_Y 网格坐标；<br>
     * &gt;8 槽：等角环由 12 点起顺时针均匀散开，半径 {@link #RING_RADIUS}。
     */
    public static double[][] positions(int count) {
        int n = clampCount(count);
        double[][] out = new double[n][2];
        if (n == SLOT_COUNT) {
            for (int i = 0; i < n; i++) {
                out[i][0] = offsetX(i);
                out[i][1] = offsetY(i);
            }
            return out;
        }
        // With 12 slots, slot 3 gets angle 0 and lands at (1.35, 0), right of centre, whereas the
        // 8-slot grid puts its diagonals √2 from the centre.
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2.0 + 2.0 * Math.PI * i / n;
            out[i][0] = Math.cos(angle) * RING_RADIUS;
            out[i][1] = Math.sin(angle) * RING_RADIUS;
        }
        return out;
    }

    /** 节点缩放系数：≤8 原样，9~10 略缩，11~16 再缩。 */
    public static float slotScale(int count) {
        int n = clampCount(count);
        // After clamping, n is never below 8, so this branch means exactly 8.
        if (n <= SLOT_COUNT) {
            return 1.0f;
        }
        if (n <= 10) {
            return 0.85f;
        }
        return 0.75f;
    }

    /** 环形布阵下第 {@code slot} 槽在圆上的角度（12 点起顺时针均匀）。 */
    public static double ringAngle(int count, int slot) {
        int n = clampCount(count);
        return -Math.PI / 2.0 + 2.0 * Math.PI * slot / n;
    }

    /**
     * 环形半径（像素）：取 {@link #RING_RADIUS}×步长 与
     * 使相邻节点不重叠（弦长 `2·r·sin(π/n) ≥ cellWithBorder + gap`）所需最小半径中的较大者。
     */
    public static double ringRadiusPx(int count, double spacing, double cellWithBorder, double gap) {
        int n = clampCount(count);
        // Example: 16 slots, cell 20 and gap 4 give 24 / (2·sin(π/16)) ≈ 61.5, which beats 1.35 ×
        // a spacing of 30 = 40.5.
        double minRadiusByChord = (cellWithBorder + gap) / (2.0 * Math.sin(Math.PI / n));
        return Math.max(RING_RADIUS * spacing, minRadiusByChord);
    }

    /**
     * 在给定盒尺寸内放下环形节点：返回 {@code {cellWidth, ringRadius}}。
     * 从 {@code maxCell} 往下数，找到第一个满足条件的格子宽：环半径 = {@code box/2 - cell/2}
     * （贴半径的节点不出界），且 {@code 2·r·sin(π/n) ≥ cell + gap}。
     * 都放不下时返回 {@code cell = 6} 与对应半径。
     */
    public static double[] fitRingInBox(int count, double box, double maxCell, double gap) {
        int n = clampCount(count);
        double sin = Math.sin(Math.PI / n);
        // Example: box 100, 8 slots, maxCell 30 and gap 4 reject cells 30 to 25, then cell 24
        // gives radius 38 and chord ≈ 29.1 ≥ 28, returning {24, 38}.
        for (int cell = (int) Math.floor(maxCell); cell >= 6; cell--) {
            double radius = box / 2.0 - cell / 2.0;
            double chord = 2.0 * radius * sin;
            if (chord >= cell + gap) {
                return new double[]{cell, radius};
            }
        }
        return new double[]{6, box / 2.0 - 3.0};
    }

    /**
     * 根据鼠标相对中心的偏移按角度选最近槽位（8 槽布局）。
     * 距离小于 deadZone 时返回 -1。
     */
    public static int closestSlot(double dx, double dy, double deadZone) {
        return closestSlot(dx, dy, deadZone, SLOT_COUNT);
    }

    /** 按槽数布阵的最近槽位搜索（count&gt;8 走环形 {@link #positions}，否则为 8 槽网格）。 */
    public static int closestSlot(double dx, double dy, double deadZone, int count) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < deadZone) {
            return -1;
        }
        double mouseAng = Math.atan2(dy, dx);
        double[][] pos = positions(count);
        int best = 0;
        double bestDiff = Double.MAX_VALUE;
        // Picks by direction only, and ties keep the lower index because only a strictly smaller
        // difference replaces best.
        for (int i = 0; i < pos.length; i++) {
            double slotAng = Math.atan2(pos[i][1], pos[i][0]);
            double diff = Math.abs(angleDiff(mouseAng, slotAng));
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /**
     * 逐格前进，越界时翻页。返回 {page, slot}。
     * direction>=0 表示前进，<0 表示后退。
     */
    public static int[] stepSlot(int page, int slot, int direction, int count, int pages) {
        int n = clampCount(count);
        int p = Math.max(0, Math.min(Math.max(1, pages) - 1, page));
        int dir = direction >= 0 ? 1 : -1;
        // A negative slot means nothing is selected: stepping forward starts at 0, and stepping
        // backward wraps to the previous page's last slot, so with 3 pages of 8 that gives page 2
        // slot 7 from page 0.
        int s = slot < 0 ? (dir > 0 ? -1 : 0) : slot;
        s += dir;
        if (s >= n) {
            p = (p + 1) % Math.max(1, pages);
            s = 0;
        } else if (s < 0) {
            p = (p - 1 + Math.max(1, pages)) % Math.max(1, pages);
            s = n - 1;
        }
        return new int[]{p, s};
    }

    /**
     * 逐格前进，越界时翻页（每页槽数由 counts 给出）。返回 {page, slot}。
     * direction>=0 表示前进，<0 表示后退。
     */
    public static int[] stepSlot(int page, int slot, int direction, int[] counts) {
        int pageCount = counts == null || counts.length == 0 ? 1 : counts.length;
        int p = Math.max(0, Math.min(pageCount - 1, page));
        int dir = direction >= 0 ? 1 : -1;
        int n = clampCount(counts == null || counts.length == 0 ? SLOT_COUNT : counts[p]);
        int s = slot < 0 ? (dir > 0 ? -1 : 0) : slot;
        s += dir;
        if (s >= n) {
            p = (p + 1) % pageCount;
            s = 0;
        } else if (s < 0) {
            p = (p - 1 + pageCount) % pageCount;
            // The previous page's own count sets the last slot, so counts {12, 9} stepping back
            // from page 1 slot 0 give page 0 slot 11.
            s = clampCount(counts == null || counts.length == 0 ? SLOT_COUNT : counts[p]) - 1;
        }
        return new int[]{p, s};
    }

    /** 在 newCount 槽的等角环上，鼠标方位对应的最近槽位下标。 */
    public static int insertionIndex(double dx, double dy, int newCount) {
        int n = Math.max(1, newCount);
        // newCount is only raised to 1, not clamped. Adding π/2 makes straight up angle 0; due
        // east with 12 slots gives (π/2)/(π/6) = 3.
        double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
        while (angle < 0) {
            angle += 2.0 * Math.PI;
        }
        while (angle >= 2.0 * Math.PI) {
            angle -= 2.0 * Math.PI;
        }
        // The modulo folds a round-up just short of a full turn back to slot 0.
        return ((int) Math.round(angle / (2.0 * Math.PI / n))) % n;
    }

    /**
     * Result lies in [-π, π], so angles on either side of the ±π seam compare as close.
     */
    public static double angleDiff(double a, double b) {
        double diff = a - b;
        while (diff > Math.PI) {
            diff -= 2.0 * Math.PI;
        }
        while (diff < -Math.PI) {
            diff += 2.0 * Math.PI;
        }
        return diff;
    }
}
