package unnamed;

/**
 * Integrity values. A guarded method runs only while its own value equals the entry at its
 * index: GameLoop2 reads 0 to 7, Game 8 to 13 and GameLoop 18 and 19.
 */
public final class Keys {
    /**
     * The table's indexes are fixed, so inserting or removing an entry shifts every guard after
     * it.
     */
    public static final int[] table = {
        46192, 32745, 35387, 10713, 41813, 20776, 36711, 46192,
        25478, 4400, 14730, 8204, 41813, 46192,
        0, 0, 0, 0,
        4960, 41552
    };
}
