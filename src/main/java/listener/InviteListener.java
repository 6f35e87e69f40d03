package listener;

/**
 * Told whenever the soft keyboard opens (true) or closes (false).
 */
public interface InviteListener {

    void setChatVisible(boolean keyboardOpen);
}
