/**
 * Shows one queued message at a time as a banner across the top of the screen. addMessage merges
 * or drops repeats and appends the rest to a queue of at most eleven. update runs a per-frame
 * state machine: state 5 takes the next message, 0 slides it in from the right, 2 holds it for its
 * display time in frames, 3 scrolls it off to the left, and 4 pauses ten frames. paint draws only
 * while a message is current.
 */
public final class MessageBanner {

	private static SyncVector messages = new SyncVector();
	private static QueuedMessage current;
	private static int state = 5;
	private static int stateFrames;
	private static int scrollX;
	private static int currentWidth;
	private static int startX = 2;
	public static int bannerHeight = 15;

	public static void paint(Graphics2 g) {
		// The banner sits 16 pixels lower when a top bar is present.
		int baseY = Config.hasTopBar?16:0;
		int w = Config.screenWidth;
		if (current != null) {
			g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
			if (!Config.compact) {
				UiRenderer.drawFrame(-6, baseY - 4, w + 10, bannerHeight + 8, g);
			} else {
				g.setColor(0);
				g.fillRect(0, baseY, w, bannerHeight);
			}
			g.clipRect(0, baseY, w, bannerHeight + 5);
			current.font.drawString(g, current.text, scrollX, baseY + 5, 0);
		}
	}

	public static void update() {
		// In compact mode the height is 20 after every update except an idle frame with an empty
		// queue, which leaves it 0.
		if(Config.compact)
			bannerHeight = 20;
		if (state == 0) {
			// Moves a third of the remaining distance each frame. Starting at 176 with startX 2,
			// it steps to 118, then 80, and so on; once it is under 3 pixels from startX, it snaps
			// to startX plus 2.
			int delta = startX - scrollX;
			int step = delta / 3;
			scrollX += step;
			if (scrollX - startX >= 3) {
				return;
			}
			scrollX = startX + 2;
			state = 2;
			stateFrames = 0;
		} else if (state == 2) {
			++stateFrames;
			if (stateFrames <= current.displayTime) {
				return;
			}
			state = 3;
			stateFrames = 0;
		} else if (state == 3) {
			// Scrolls 6 pixels per frame once the text's right end is left of the screen's width
			// minus 160, and 2 pixels otherwise. It stops when the whole text has passed startX.
			if (scrollX + currentWidth < startX + Config.screenWidth - 160) {
				scrollX -= 6;
			} else {
				scrollX -= 2;
			}
			if (scrollX + currentWidth >= startX) {
				return;
			}
			state = 4;
			stateFrames = 0;
		} else if (state == 4) {
			++stateFrames;
			if (stateFrames <= 10) {
				return;
			}
			state = 5;
			stateFrames = 0;
		} else if (state == 5) {
			if (messages.size() > 0) {
				QueuedMessage next = (QueuedMessage) messages.firstElement();
				messages.removeElementAt(0);
				// A message equal to the one just shown is dropped. The state stays 5, so the next
				// frame tries the following entry.
				if (current == null || !next.text.equals(current.text)) {
					current = next;
					currentWidth = next.font.stringWidth(current.text);
					stateFrames = 0;
					state = 0;
					scrollX = Config.screenWidth;
					return;
				}
				return;
			}
			current = null;
			if(Config.compact) bannerHeight = 0;
		}
	}

	public static void addMessage(String text, int displayTime, Font2 font) {
		boolean handled = false;
		// Text equal to the current banner or to the last queued message is ignored.
		if (current != null && current.text != null && text.equals(current.text)) {
			handled = true;
		} else if (messages.size() > 0 && text.equals(((QueuedMessage) messages.lastElement()).text)) {
			handled = true;
		} else if (text.length() >= 8) {
			int prefixLen;
			String tail;
			// Merging happens only while the banner is sliding in or holding (state below 3). For
			// example, current "Picked up A" and new "Picked up B" share their first 8 characters;
			// the scan from index 7 stops at index 10, so the banner becomes "Picked up A, B".
			if (current != null && current.text != null && state < 3 && current.text.length() >= 8
					&& text.substring(0, 8).equals(current.text.substring(0, 8))) {
				for (prefixLen = 7; prefixLen < text.length() && prefixLen < current.text.length()
						&& text.charAt(prefixLen) == current.text.charAt(prefixLen); ++prefixLen) {
				}
				tail = text.substring(prefixLen, text.length());
				QueuedMessage q = current;
				q.text = q.text + ", " + tail;
				currentWidth = q.font.stringWidth(q.text);
				// A banner still sliding in keeps sliding; its hold starts when it arrives.
				if (state != 0) {
					state = 2;
				}
				stateFrames = 0;
				handled = true;
			} else if (messages.size() > 0) {
				String lastText = ((QueuedMessage) messages.lastElement()).text;
				// The same prefix merge applies to the newest queued message, which has not been
				// shown yet.
				if (lastText.length() >= 8 && text.substring(0, 8).equals(lastText.substring(0, 8))) {
					for (prefixLen = 7; prefixLen < text.length() && prefixLen < lastText.length()
							&& text.charAt(prefixLen) == lastText.charAt(prefixLen); ++prefixLen) {
					}
					tail = text.substring(prefixLen, text.length());
					((QueuedMessage) messages.lastElement()).text = lastText + ", " + tail;
					handled = true;
				}
			}
		}
		if (!handled) {
			if (Config.screenWidth == 128) {
				startX = 1;
			}
			// When the queue already holds more than ten messages, the oldest is dropped first,
			// which caps it at eleven.
			if (messages.size() > 10) {
				messages.removeElementAt(0);
			}
			messages.addElement(new QueuedMessage(text, font, displayTime));
		}
	}

}
