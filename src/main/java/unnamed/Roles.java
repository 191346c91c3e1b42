/*
 * Keeps a static table of stat codes and names, loaded from "/Roles/setup" the first time
 * indexOfRole finds it empty; the constructor exists only to fill the static fields. indexOfRole
 * maps a code to its table position, which the getters also use as the index into
 * GameScreen.statValues.
 */
package unnamed;

import java.io.DataInputStream;

public final class Roles {
    public static byte[] codes;
    public static String[] names;
    public static int count;

    public Roles(String path) {
        DataInputStream dis = StreamUtils.openResource(path);
        load(dis);
        StreamUtils.closeQuietly(dis);
    }

    public static int getLevel() {
        return GameScreen.statValues[indexOfRole((byte) 1)];
    }

    public static int getMaxLife() {
        return GameScreen.statValues[indexOfRole((byte) 3)];
    }

    public static int getMaxMagic() {
        return GameScreen.statValues[indexOfRole((byte) 5)];
    }

    /**
     * Linear search; returns -1 for an unknown code.
     */
    public static int indexOfRole(byte roleType) {
        if (count == 0 || codes == null) {
            new Roles("/Roles/setup");
        }
        for (int i = 0; i < count; i++) {
            if (roleType == codes[i]) return i;
        }
        return -1;
    }

    private static void load(DataInputStream dis) {
        try {
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            count = dis.readShort();
            names = new String[count];
            codes = new byte[count];
            for (int i = 0; i < count; i++) {
                names[i] = StreamUtils.readString(dis);
                codes[i] = dis.readByte();
            }
            // Drops statValues, whose positions follow this table.
            GameScreen.statValues = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
