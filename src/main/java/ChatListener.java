/**
 * Notified with the sender and text of each chat line, and when the chat is closed.
 */
public interface ChatListener {
	void onChat(String from, String message);

	void onClose();
}
