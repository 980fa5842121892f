package util;

/**
 * The chance that a placement is reported ready (or shown) without a loaded ad. Its probability is 0
 * in this game, so chance() is never true.
 */
public class ProbabilityUtil {

    private static final double PROBABILITY = 0.0;
    private static int applied = 0;

    public static boolean chance() {
        // Math.random() returns a value in [0, 1), so it falls below PROBABILITY with exactly that
        // chance.
        return Math.random() < PROBABILITY;
    }

    /** Whether there is a placement to pick from. */
    public static boolean hasSelection(String[] placements) {
        for (String placement : placements) {
            // Null and empty entries don't count; an empty array returns false.
            if (placement != null && !placement.equals("")) return true;
        }
        return false;
    }

    public static void apply() {
        applied++;
    }
}
