/**
 * Notified with the text of each chat line and the box's title (its channel), and when the chat
 * is closed.
 */
public interface ChatListener {
	void onChat(String text, String channel);

	void onClose();
}
