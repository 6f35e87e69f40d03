package data;

/**
 * One line of the room's chat list. type is the sender's role for chat lines (below 100), 100
 * for system notices, 101 for dice results, 102 for room notices and 103 for stickers.
 */
public class ChatMessage {
    private String content;
    private long time;
    private int type;
    private String username;
    private int userId;
    private int sys;
    private int web;
    private String colour;
    private String rawMsg;
    /**
     * Nothing in this class changes visible, so getVisible always returns 1.
     */
    private int visible = 1;

    /**
     * content is the HTML shown, rawMsg the plain text that is read aloud; userId, sys and web
     * name the sender (0 for notices).
     */
    public ChatMessage(String content, long time, int type, String username, int userId, int sys, int web, String colour, String rawMsg) {
        // Every argument is stored as given; none is checked for null.
        this.content = content;
        this.time = time;
        this.type = type;
        this.username = username;
        this.userId = userId;
        this.sys = sys;
        this.web = web;
        this.colour = colour;
        this.rawMsg = rawMsg;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }

    /**
     * 1 shows the line; every line starts visible.
     */
    public int getVisible() {
        return visible;
    }

    /**
     * This is the same userId that getUserId returns, so it is 0 for notices.
     */
    public int getSenderId() {
        return userId;
    }

    public String getSenderName() {
        return username;
    }

    /**
     * This is rawMsg, the plain text, not the HTML of getContent.
     */
    public String getSpeechText() {
        return rawMsg;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The sender's sys value (the withdraw message matches lines by uuid, sys and web).
     */
    public int getSys() {
        return sys;
    }

    /**
     * The sender's web value.
     */
    public int getWeb() {
        return web;
    }
}
