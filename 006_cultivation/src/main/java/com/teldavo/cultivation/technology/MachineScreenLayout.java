/*
 * Sizes a machine screen with an optional left side panel and scales the whole width, padding
 * included, to fit the GUI.
 */
package com.teldavo.cultivation.technology;

/**
 * 带侧栏的机器界面版面。
 */
public record MachineScreenLayout(int width, int height, int leftPadding, int rightPadding, Rect leftPanel) {
    public record Rect(int x, int y, int width, int height) {
        /**
         * Half-open: the right and bottom edges are outside.
         */
        public boolean contains(double left, double top) {
            return left >= x && left < x + width && top >= y && top < y + height;
        }
        /**
         * The start is floored and the end ceiled so the scaled rect covers the whole area: x 5,
         * width 10 at scale 0.5 gives left 2 and width 6.
         */
        public Rect screen(int containerLeft, int containerTop, float scale) {
            int left = (int)Math.floor((double)(containerLeft + x) * scale);
            int top = (int)Math.floor((double)(containerTop + y) * scale);
            int right = (int)Math.ceil((double)(containerLeft + x + width) * scale);
            int bottom = (int)Math.ceil((double)(containerTop + y + height) * scale);
            return new Rect(left, top, right - left, bottom - top);
        }
    }

    public record Canvas(float scale, int width, int height, int left, int top) {}

    public static MachineScreenLayout plain(int width, int height) {
        return new MachineScreenLayout(width, height, 0, 0, null);
    }

    /**
     * The 94-wide panel starts at -100, leaving a 6-pixel gap before the machine.
     */
    public static MachineScreenLayout core(int machineWidth, int height, boolean technology) {
        return technology
                ? new MachineScreenLayout(machineWidth, height, 100, 0,
                new Rect(-100, 0, 94, height))
                : plain(machineWidth, height);
    }

    public static MachineScreenLayout storage(int machineWidth, int height, boolean technology) {
        return technology
                ? new MachineScreenLayout(machineWidth, height,
                112, 0,
                new Rect(-106, 0,
                        100, height))
                : plain(machineWidth, height);
    }

    public Rect bounds() {
        return new Rect(-leftPadding, 0, width + leftPadding + rightPadding, height);
    }

    /**
     * Keeps 6 pixels of margin per side and clamps the scale to 0.25–1. Canvas size is the GUI
     * size in scaled units, and left centres padding plus machine. For width 176, left padding 100
     * and a GUI 400 wide, the scale is 1 and left is 112 + 50 = 162, so the panel spans 62–338.
     */
    public Canvas fit(int guiWidth, int guiHeight) {
        Rect bounds = bounds();
        float scale = Math.min((guiWidth - 12f) / bounds.width, (guiHeight - 12f) / height);
        scale = Math.max(0.25f, Math.min(1f, scale));
        int width = (int)(guiWidth / scale);
        int height = (int)(guiHeight / scale);
        return new Canvas(scale, width, height, (width - this.width) / 2 + (leftPadding - rightPadding) / 2, (height - this.height) / 2);
    }
}
