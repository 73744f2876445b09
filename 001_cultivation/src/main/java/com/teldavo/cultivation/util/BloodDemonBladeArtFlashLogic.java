/*
 * Decides when the third and fourth slash flashes of the blade art fire, how long each lasts and
 * how bright it is. alreadyFlashedMask holds flashes already shown, and alpha fades each flash
 * over its duration.
 */
package com.teldavo.cultivation.util;

/** Pure timing rules for the flashes of the third and fourth strikes of Blood Demon Blade Art. */
public final class BloodDemonBladeArtFlashLogic {
    public static final int THIRD_SLASH_INDEX = 2;
    public static final int FOURTH_SLASH_INDEX = 3;
    public static final int THIRD_FLASH_BIT = 1;
    public static final int FOURTH_FLASH_BIT = 2;
    public static final int THIRD_PEAK_ALPHA = 38;
    public static final int FOURTH_PEAK_ALPHA = 52;
    public static final long THIRD_DURATION_MILLIS = 160L;
    public static final long FOURTH_DURATION_MILLIS = 220L;

    private BloodDemonBladeArtFlashLogic() {
    }

    /**
     * Bit 1 is due once the sequence reaches 3 and slash index 2, and bit 2 once it reaches 4 and
     * index 3. Bits already in alreadyFlashedMask are removed. Example: sequence 4, index 3, mask
     * 1 gives 3 & ~1 = 2.
     */
    public static int newlyConfirmedFlashMask(int alreadyFlashedMask, int resolutionSequence, int lastSlashIndex) {
        int latent = 0;
        if (resolutionSequence >= 3 && lastSlashIndex >= THIRD_SLASH_INDEX) {
            latent |= THIRD_FLASH_BIT;
        }
        if (resolutionSequence >= 4 && lastSlashIndex >= FOURTH_SLASH_INDEX) {
            latent |= FOURTH_FLASH_BIT;
        }
        return latent & ~alreadyFlashedMask;
    }

    public static long durationMillis(int slashIndex) {
        return slashIndex == FOURTH_SLASH_INDEX
                ? FOURTH_DURATION_MILLIS
                : slashIndex == THIRD_SLASH_INDEX ? THIRD_DURATION_MILLIS : 0L;
    }

    public static int alpha(int slashIndex, long elapsedMillis) {
        long duration = durationMillis(slashIndex);
        // Slash indices other than 2 and 3 get duration 0 and stay dark, as does any time outside
        // [0, duration).
        if (duration <= 0L || elapsedMillis < 0L || elapsedMillis >= duration) return 0;
        int peak = slashIndex == FOURTH_SLASH_INDEX ? FOURTH_PEAK_ALPHA : THIRD_PEAK_ALPHA;
        // Brightness falls quadratically from the peak. Example: the fourth slash at 110 ms has
        // remaining 0.5, so 52 * 0.25 = 13.
        double remaining = 1.0D - elapsedMillis / (double) duration;
        return Math.max(0, Math.min(peak, (int) Math.round(peak * remaining * remaining)));
    }
}
