package unnamed;

/**
 * What an NPC says, read from "/Chats/<id>". The string is the text alone, or for a shop or a
 * buyer "text#action#mode#ids": action 6 opens the bag to sell, 9, 17, 33 and 65 open a shop;
 * with mode 0 the ids are an inclusive span "first,last", with mode 1 a list "id,id,...".
 */
public final class Chat {
    public String text;
    public int action;
    public int mode;
    public int[] range;

    public Chat(String data) {
        String[] parts = StreamUtils.split(data, '#');
        text = parts[0];
        // Without all four parts the chat is text only: action and mode stay 0 and range stays
        // null.
        if (parts.length < 4) {
            return;
        }
        action = Integer.parseInt(parts[1]);
        mode = Integer.parseInt(parts[2]);
        String[] ids = StreamUtils.split(parts[3], ',');
        range = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Ids must be decimal integers; anything else throws NumberFormatException from the
            // constructor.
            range[i] = Integer.parseInt(ids[i]);
        }
    }
}
