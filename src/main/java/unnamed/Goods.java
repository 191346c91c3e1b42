/*
 * Holds one item definition read from the resource "/Goods/" followed by its id: name, tags split
 * on '|', kind, price, weight, level, rank, then count pairs of a type byte and a value. Pair i
 * lines up with entry i of the Roles table, so findUnmetIndex compares it with the role's stat at
 * i, and getValueFor finds the index through Roles.indexOfRole. applyEffects uses the pairs for
 * stat codes 2 and 4 to raise those stats up to a cap.
 */
package unnamed;

import java.io.DataInputStream;

public final class Goods {
    public int count;

    public Goods(int id) {
        this.id = id;
        DataInputStream dis = StreamUtils.openResource(new StringBuffer().append(PATH).append(id).toString());
        load(dis);
        StreamUtils.closeQuietly(dis);
    }

    /**
     * A read error is swallowed, leaving only the fields read before it.
     */
    private void load(DataInputStream dis) {
        try {
            this.name = StreamUtils.readString(dis);
            this.tags = StreamUtils.split(StreamUtils.readString(dis), '|');
            this.kind = dis.readByte();
            this.price = dis.readShort();
            this.weight = dis.readShort();
            this.level = dis.readByte();
            this.rank = dis.readByte();
            // Six bytes between rank and the pair count are read and discarded.
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            this.count = dis.readShort();
            this.types = new byte[this.count];
            this.values = new int[this.count];
            for (int i = 0; i < this.count; i++) {
                this.types[i] = dis.readByte();
                this.values[i] = dis.readShort();
            }
        } catch (Exception e) {
        }
    }

    public final void clear() {
        this.name = null;
        this.tags = null;
        this.types = null;
        this.values = null;
    }

    /**
     * Only type-1 pairs are requirements; returns the first index whose value the role's stat does
     * not reach, or -1 when every one is met.
     */
    public final int findUnmetIndex(Role role) {
        for (int i = 0; i < this.count; i++) {
            if (this.types[i] == 1) {
                int current = role.stats.getValueAt(i);
                int needed = this.values[i];
                if (current < needed) return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the code is not in the Roles table; the pair's type is not checked.
     */
    public final int getValueFor(byte statType) {
        int result = 0;
        int index = Roles.indexOfRole(statType);
        if (index >= 0) result = this.values[index];
        return result;
    }

    public int price;
    public int id;
    public String name;
    public String[] tags;
    public int weight;
    public byte level;
    public byte rank;
    public byte[] types;
    public int[] values;
    public byte kind;
    private static final String PATH = "/Goods/";

    /**
     * For each stat, type 2 adds the value, type 3 adds an amount from MathUtil.scaled on the
     * value and the cap, and any other nonzero type keeps the current value. Example: current 40,
     * value 30, and a cap of 60 from getStat(3) give 70, clamped to 60.
     */
    public final void applyEffects(Role role) {
        int hpIdx = Roles.indexOfRole((byte) 2);
        int restoreHp;
        if (this.types[hpIdx] != 0) {
            int statCap = role.getStat((byte) 3);
            int base = role.stats.values[hpIdx];
            switch (this.types[hpIdx]) {
                case 2:
                    restoreHp = base + this.values[hpIdx];
                    break;
                case 3:
                    restoreHp = base + MathUtil.scaled(this.values[hpIdx], statCap, statCap, 100);
                    break;
                default:
                    restoreHp = base;
                    break;
            }
            if (restoreHp > statCap) restoreHp = statCap;
            role.stats.setValue((byte) 2, restoreHp);
        }
        int cpIdx = Roles.indexOfRole((byte) 4);
        if (this.types[cpIdx] != 0) {
            // Same steps for stat code 4, capped by getStat(5).
            int statCap = role.getStat((byte) 5);
            int base = role.stats.values[cpIdx];
            switch (this.types[cpIdx]) {
                case 2:
                    restoreHp = base + this.values[cpIdx];
                    break;
                case 3:
                    restoreHp = base + MathUtil.scaled(this.values[cpIdx], statCap, statCap, 100);
                    break;
                default:
                    restoreHp = base;
                    break;
            }
            if (restoreHp > statCap) restoreHp = statCap;
            role.stats.setValue((byte) 4, restoreHp);
        }
    }
}
