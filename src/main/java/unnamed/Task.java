/*
 * Holds one task definition read from the resource "/Task/" followed by its id, then marks the
 * task not done. The stream holds a string that is skipped, seven shorts, and three id lists, each
 * preceded by four skipped bytes and a short count. matchesStage and canTrigger test a role
 * against these thresholds, and canTrigger also asks GameScreen.bag for the required goods.
 */
package unnamed;

import java.io.DataInputStream;

public final class Task {
    public Task(int id) {
        DataInputStream dis = StreamUtils.openResource(new StringBuffer().append("/Task/").append(id).toString());
        load(dis);
        StreamUtils.closeQuietly(dis);
        this.done = false;
    }

    /**
     * A read error is swallowed, leaving the fields after it unset.
     */
    private void load(DataInputStream dis) {
        try {
            StreamUtils.readString(dis);
            this.targetStage = dis.readShort();
            this.minLevel = dis.readShort();
            this.eventChatId = dis.readShort();
            this.descriptionChatId = dis.readShort();
            this.requiredId = dis.readShort();
            this.minValue = dis.readShort();
            this.bonus = dis.readShort();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            int reqItemCount = dis.readShort();
            this.reqItems = new int[reqItemCount];
            for (int i = 0; i < reqItemCount; i++) this.reqItems[i] = dis.readShort();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            int c = dis.readShort();
            this.reqGoods = new int[c];
            for (int i = 0; i < c; i++) this.reqGoods[i] = dis.readShort();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            int newItems = dis.readShort();
            this.rewardItems = new int[newItems];
            for (int i = 0; i < newItems; i++) this.rewardItems[i] = dis.readShort();
        } catch (Exception e) {
        }
    }

    /**
     * Needs stat code 1 to be at least minLevel and stageId to equal targetStage.
     */
    public final boolean matchesStage(Role role, int stageId) {
        int roleLevel = role.stats.getValue((byte) 1);
        if (roleLevel < this.minLevel) return false;
        return stageId == this.targetStage;
    }

    /**
     * A stageId of -1 skips the stage check. A negative bonus is a cost against stat 12: with
     * bonus -50 and stat 12 at 30, 30 - 50 < 0, so the task cannot trigger.
     */
    public final boolean canTrigger(Role role, int stageId) {
        int roleLevel = role.stats.getValue((byte) 1);
        if (roleLevel < this.minValue) return false;
        if (stageId != -1 && stageId != this.requiredId) return false;
        if (!GameScreen.bag.hasGoods(this.reqGoods)) return false;
        if (this.bonus < 0) {
            roleLevel = role.stats.getValue((byte) 12);
            if (roleLevel + this.bonus < 0) return false;
        }
        return true;
    }

    public int targetStage;
    public int minLevel;
    public int eventChatId;
    public int descriptionChatId;
    public int requiredId;
    public int minValue;
    public int bonus;
    public int[] rewardItems;
    public int[] reqItems;
    public int[] reqGoods;
    public boolean done;
}
