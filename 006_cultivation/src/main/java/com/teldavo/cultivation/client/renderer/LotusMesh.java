/*
 * Generates lotus effect geometry as a stream of vertices, four per quad, to a caller-supplied
 * Sink, touching no render state. original builds the full flower for an age and realm: three
 * petal rings, an outer band, segmented plates and optional rising dust. draw re-runs it at realm
 * 0 and an age hovering near 36, then rescales, recolours and fades the result.
 */
package com.teldavo.cultivation.client.renderer;

/** Pure geometry for the lotus effect. */
public final class LotusMesh {
	private static final double TAU = Math.PI * 2;

	private LotusMesh() {}

	/**
	 * Realm is clamped to 0 through 11, so durations range from 90 to 145; realm 3 gives 105.
	 */
	public static int duration(int realm) { return 90 + Math.min(11, Math.max(0, realm)) * 5; }

	/**
	 * Grows 1.05 per realm from 2.2 and is capped at 14 from realm 12 on; realm 4 gives 6.4.
	 */
	public static double radius(int realm) { return Math.min(14.0, 2.2 + Math.max(0, realm) * 1.05); }

	private static void original(Sink sink, double age, int realm, boolean petalDust) {
		// Fades over the last 32 ticks; growth is a cubic ease-out over the first 26, so at age 13
		// the radius is 87.5% of full.
		double total = duration(realm), fade = Math.min(1, Math.max(0, (total - age) / 32));
		double phase = 1 - Math.pow(1 - Math.min(1, Math.max(0, age) / 26), 3), radius = radius(realm) * phase;
		if (radius < 0.01 || fade <= 0) return;
		for (int ring = 0; ring < 3; ring++) {
			// Rings of 12, 12 and 8 petals shrink by 22% each and counter-rotate; each petal is 10
			// segments by two sides, one quad each.
			int petals = ring == 2 ? 8 : 12;
			double base = radius * (1 - ring * .22), yaw = ring * TAU / 24 + age * .002 * (ring % 2 == 0 ? 1 : -1);
			for (int petal = 0; petal < petals; petal++) {
				double center = TAU * petal / petals + yaw;
				for (int s = 0; s < 10; s++) for (int side = 0; side < 2; side++) for (int c = 0; c < 4; c++) {
					double u = (s + (c >= 2 ? 1 : 0)) / 10.0, v = side - 1 + (c == 1 || c == 2 ? 1 : 0);
					double d = base * (.17 + .83 * u), left = base * .24 * Math.pow(Math.sin(Math.PI * u), .85) * v;
					double y = .12 + ring * .07 + Math.min(1.1, base * .32) * u * u
							- Math.abs(v) * Math.min(.24, base * .07) * Math.sin(Math.PI * u);
					int r = (int) (120 + 119 * u), g = (int) (188 + 27 * u), b = (int) (166 - 53 * u);
					if (ring == 1) { r = (int) (182 + 65 * u); g = (int) (168 + 55 * u); b = (int) (101 + 50 * u); }
					sink.vertex(Math.cos(center) * d - Math.sin(center) * left, y,
							Math.sin(center) * d + Math.cos(center) * left, r, g, b, (int) (fade * (115 + 75 * u)));
				}
			}
		}
		// A thin band of 96 quads just outside the petals.
		for (int i = 0; i < 96; i++) for (int c = 0; c < 4; c++) {
			double a = TAU * (i + (c >= 2 ? 1 : 0)) / 96, r = radius * (1.07 + (c == 1 || c == 2 ? .06 : 0));
			sink.vertex(Math.cos(a) * r, .035, Math.sin(a) * r, 238, 207, 131, (int) (fade * 95));
		}
		// Eight spokes of three plates each; bit plate of i decides whether the plate's second
		// half leaves a gap of .045 radius.
		for (int i = 0; i < 8; i++) for (int plate = 0; plate < 3; plate++) {
			double a = i * TAU / 8 + age * .002, distance = radius * (1.17 + plate * .07);
			for (int part = 0; part < 2; part++) for (int c = 0; c < 4; c++) {
				double radial = distance + (c >= 2 ? .025 * radius : 0);
				double gap = (i & (1 << plate)) != 0 ? 0 : .045;
				double tangent = (part == 0 ? -.16 : gap) * radius + (c == 1 || c == 2 ? (.16 - gap) * radius : 0);
				sink.vertex(Math.cos(a) * radial - Math.sin(a) * tangent, .04,
						Math.sin(a) * radial + Math.cos(a) * tangent, 211, 194, 132, (int) (fade * 150));
			}
		}
		if (!petalDust) return;
		// Dust count grows by three per realm; each particle's life loops with a golden-ratio
		// offset as it rises, fading in and out with sin(life·π).
		for (int i = 0; i < 36 + realm * 3; i++) {
			double life = (age * .011 + i * .61803398875) % 1, angle = TAU * (i * .381966 + age * .0015);
			double ringOffset = .5 + .55 * (i * 17 % 29) / 29, y = .18 + life * (2.8 + realm * .65);
			double size = (.026 + .01 * (i % 3)) * (1 + realm * .09), alpha = fade * Math.sin(life * Math.PI);
			diamond(sink, Math.cos(angle) * (radius * ringOffset), y, Math.sin(angle) * (radius * ringOffset),
					size, (int) (alpha * 210));
		}
	}

	public static void draw(Sink sink, double age, boolean sanslotus, double duration) {
		// Applies its own fade over the last 15 ticks and cubic growth over the first 9, since the
		// inner age stays between 33 and 39, where its growth and fade are already full.
		double fade = Math.min(1, Math.max(0, (duration - age) / 15)), phase = Math.min(1, Math.max(0, age) / 9);
		double scale = (sanslotus ? .3 : .24) * (1 - Math.pow(1 - phase, 3));
		original((x, y, z, op, oq, or, a) -> {
			// For the plain lotus, any vertex above 1.25 or beyond 3.8 in Manhattan distance is
			// made transparent, which trims the higher dust.
			if (!sanslotus && (y > 1.25 || Math.abs(x) + Math.abs(z) > 3.8)) a = 0;
			// Sanslotus derives all three channels from the source red; otherwise each source
			// channel is brightened and capped.
			int r = sanslotus ? (int) (80 + op * .7) : Math.min(255, op + 52);
			int g = sanslotus ? (int) (20 + Math.max(0, op - 120) * .5) : Math.min(248, oq + 30);
			int b = sanslotus ? (int) (16 + Math.max(0, op - 120) * .14) : Math.min(242, or + 50);
			sink.vertex(x * scale, (y - .12) * scale * .65 + (sanslotus ? .01 : 0), z * scale, r, g, b,
					(int) (Math.min(235, a * 1.22) * fade));
		}, 36 + Math.sin(age * .028) * 3, 0, !sanslotus);
	}

	/**
	 * Four quads around the point, each joining the top tip 2.4r up, two neighbouring side points
	 * and the bottom tip at half alpha.
	 */
	private static void diamond(Sink sink, double cx, double y, double cz, double r, int alpha) {
		for (int i = 0; i < 4; i++) {
			double a = i * Math.PI / 2, aa = a + Math.PI / 2;
			sink.vertex(cx, y + r * 2.4, cz, 255, 239, 171, alpha);
			sink.vertex(cx + Math.cos(a) * r, y, cz + Math.sin(a) * r, 233, 208, 145, alpha);
			sink.vertex(cx, y - r * 2.4, cz, 153, 215, 193, alpha / 2);
			sink.vertex(cx + Math.cos(aa) * r, y, cz + Math.sin(aa) * r, 233, 208, 145, alpha);
		}
	}

	@FunctionalInterface
	public interface Sink { void vertex(double x, double y, double z, int r, int g, int b, int a); }
}
