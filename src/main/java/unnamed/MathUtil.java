package unnamed;

import java.util.Random;

/**
 * Random numbers, proportions and rectangle tests.
 */
public final class MathUtil {
    private static final Random RANDOM = new Random();

    /** Uniform in 0..n-1. */
    public static int random(int n) {
        // n must be positive, because Random.nextInt throws for zero or a negative bound.
        return RANDOM.nextInt(n);
    }

    /** Uniform in a..b, both ends included. */
    public static int randomRange(int a, int b) {
        // b must be at least a. For example, randomRange(80, 100) draws one of 21 values.
        return a + RANDOM.nextInt(b - a + 1);
    }

    /** value's share of max, in whole percent of base, applied to size. */
    public static int scale(int value, int max, int size, int base) {
        // Each division truncates. For example, scale(1, 3, 90, 100) gives 100 / 3 = 33, then 33 *
        // 90 / 100 = 29.
        return value * base / max * size / base;
    }

    /** value percent (of base) of amount, at most cap. */
    public static int scaled(int value, int amount, int cap, int base) {
        int share = value * amount / base;
        return share > cap ? cap : share;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean contains(int x, int y, Rect r) {
        return x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height;
    }

    /**
     * Whether a point of the given size, now at (px, py) after moving dx pixels sideways, met the
     * rectangle anywhere on that move.
     */
    public static boolean hitMoving(int x, int y, int w, int h, int px, int py, int dx, int size) {
        int from = px - dx;
        // The probe covers the whole swept span from the start to the end of the move, so a fast
        // point cannot pass through a narrow rectangle unseen.
        return intersects(x, y, w, h, from < px ? from : px, py, (dx < 0 ? -dx : dx) + size, size);
    }

    /** The number whose digits show a signed value: its magnitude. */
    public static int pattern(int value) {
        return value < 0 ? -value : value;
    }
}
