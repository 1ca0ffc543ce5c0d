/*
 * Runs a slide-in side panel with six chat channel tabs and a mail inbox tab, all held in static
 * state. Each frame update() calls layout(), animates the panel and list scroll, mirrors the text
 * field and rebuilds the chat rows, then routes touch and keys: the mail detail overlay first,
 * then an ongoing drag, the edge button, the sidebar, the footer and the list. paint() calls
 * layout() too and draws the panel, the edge button and the detail overlay, in that order. Chat
 * rows come from ChatManager's MessageLog for the current tab, and mails from the list handed to
 * setMails. Touch hit tests repeat geometry that the drawing code computes, so both sides must
 * change together.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

public final class MailScreen {
	// =====================================================================
	// Chat and mail side panel: channel tabs on the left, messages or mails
	// on the right, input and action buttons at the bottom.
	// =====================================================================
	public static boolean panelOpen = false;
	/**
	 * Tabs 0 to 5 are chat channels whose index is also ChatManager's tab index; 6 is the mail
	 * tab, which is never passed to ChatManager.setSelectedIndex.
	 */
	public static final int MAIL_TAB_INDEX = 6;
	public static int currentTab = 1;
	/**
	 * Snapshot line index of the selected chat row, or -1 when nothing is selected; rebuilt by
	 * identity on every relayout.
	 */
	public static int selectedIndex = -1;
	/**
	 * Copy of listScroll, refreshed whenever layoutList runs or the scroll animation steps.
	 */
	public static int shownScroll = 0;
	/**
	 * For chat tabs this is totalHeight minus the visible height; for the mail tab it is 37 px per
	 * mail plus 32, minus the visible height. It never goes below 0.
	 */
	public static int maxScroll = 0;
	/**
	 * Cleared on open; while the panel is hidden and no close icon is loaded, it draws a yellow
	 * frame on the edge button.
	 */
	public static boolean hasUnseenMessages = false;
	/**
	 * Only reset() and the delete-all action empty this list in place; setMails replaces it and
	 * never leaves it null.
	 */
	public static SyncVector mailList = new SyncVector();
	/**
	 * While non-null, the detail overlay is drawn and update() gives it every touch and key.
	 */
	public static InboxScreen.Letter selectedMail = null;
	public static int actionIndex = 0;
	/**
	 * True from openMailTab's request until setMails arrives. Meanwhile the list shows a loading
	 * text, taps on rows are ignored and the mail maxScroll is 0.
	 */
	public static boolean loading = false;
	/**
	 * Pixel offset into the mail body. It is clamped against maxDetailScroll, which only
	 * drawDetail computes, so touch and keys use the value from the last paint.
	 */
	public static int detailScroll = 0;
	public static int maxDetailScroll = 0;
	/**
	 * Shared handler for every confirm dialog opened here. 11000 only closes the dialog; 11001
	 * deletes one mail whose id arrives as Long or Integer; 11002 deletes read mails; 11003
	 * deletes all. Each delete sends the network request first, then updates mailList locally,
	 * then closes the dialog.
	 */
	private static final ResultCallback confirmListener = new ResultCallback() {
		public void onResult(int id, Object data) {
			switch (id) {
				case 11000:
					Config.closeDialog();
					break;
				case 11001:
					if (data instanceof Long) {
						long mailId = ((Long) data).longValue();
						NetworkManager.getInstance().deleteMail(mailId);
						MailScreen.removeMail(mailId);
					} else if (data instanceof Integer) {
						long mailId = ((Integer) data).longValue();
						NetworkManager.getInstance().deleteMail(mailId);
						MailScreen.removeMail(mailId);
					}
					// Clearing selectedMail also hides the detail overlay the delete was started
					// from.
					selectedMail = null;
					actionIndex = -1;
					Config.closeDialog();
					break;
				case 11002:
					NetworkManager.getInstance().deleteReadMails();
					MailScreen.removeReadMails();
					// Removing rows can shorten the list below the current scroll, so both scroll
					// values restart at the top.
					listScrollTarget = listScroll = 0;
					Config.closeDialog();
					break;
				case 11003:
					NetworkManager.getInstance().deleteAllMails();
					mailList.removeAllElements();
					selectedMail = null;
					listScrollTarget = listScroll = 0;
					Config.closeDialog();
					break;
				default:
					break;
			}
		}
	};

	// Message list scrolling and touch drag state.
	public static int listScroll, listScrollTarget;
	/**
	 * -1 means no earlier pointer sample. handleDetailTouch needs a previous sample before it can
	 * turn movement into a scroll delta.
	 */
	private static int dragY = -1;
	private static boolean dragMoved;
	/**
	 * Movement between the last two samples. On release it is added three more times as a fling.
	 */
	private static int dragDelta;

	/**
	 * Left edge of the panel in screen pixels: 0 is fully open and -panelWidth is fully hidden.
	 * update() moves panelX toward panelTargetX.
	 */
	public static int panelX = -285, panelTargetX = -285;
	public static int openSlide;
	public static int bodyScroll;
	public static int panelWidth = 285;
	public static int screenHeight = 380;
	public static int sidebarWidth = 78;
	public static int tabHeight = 25;
	/**
	 * Screen x of the edge button, just right of the panel and never below 0, so the button stays
	 * on screen while the panel is hidden.
	 */
	public static int buttonX;
	public static int buttonY = 70;
	public static int buttonWidth = 16;
	public static int buttonHeight = 32;
	/**
	 * These five cached values let layout() skip work when nothing that affects geometry has
	 * changed.
	 */
	private static int lastScreenWidth = -1;
	private static int lastScreenHeight = -1;
	private static boolean lastOpen;
	/**
	 * On tab 5 this includes the extra band for the recipient line and the delete buttons;
	 * baseFooterHeight keeps the value without it.
	 */
	public static int footerHeight = 34;
	public static int inputX = 6;
	public static int inputY;
	public static int inputWidth = 210;
	public static int inputHeight = 24;
	public static int sendX;
	public static int sendWidth = 50;
	public static int sendHeight = 24;
	public static int sendY;
	public static int deleteAllX;
	public static int deleteSelectedX;
	public static int actionWidth = 70;
	public static int actionHeight = 20;

	/**
	 * Draft for the current tab. While the inline field is editing, syncInput copies the field's
	 * text here every frame.
	 */
	public static String inputText = "";
	public static boolean inputActive;

	// Panel icons.
	private static Image mailIcon;
	private static Image unreadIcon;
	private static Image endIcon;
	private static Image closeIcon;
	private static Image closeIconPressed;
	/**
	 * Set even when a load fails, so missing images are not retried on every layout.
	 */
	private static boolean imagesLoaded;
	private static boolean closePressed;

	// Message list layout state.
	private static MessageLog currentBox;
	/**
	 * currentBox, currentBoxVersion and currentWidth form the cache key for rows. rows is sized to
	 * the snapshot's line count, but only rowCount slots are filled, because consecutive lines of
	 * one entry merge into a single row.
	 */
	private static int currentBoxVersion = -1;
	private static int currentWidth = -1;
	private static ListRow[] rows = new ListRow[0];
	private static int rowCount;
	private static int totalHeight;
	private static MessageLog.Entry selectedItem;
	/**
	 * While true, the list follows the newest message: layoutList keeps the scroll target at
	 * maxScroll.
	 */
	private static boolean scrollAtEnd = true;

	/**
	 * One saved draft per chat tab, indexed by tab. The mail tab's index is past the end, so it
	 * never stores a draft.
	 */
	private static final String[] savedInputs = new String[6];
	/**
	 * Null until a recipient is chosen. Private-tab input and sending both refuse to start while
	 * it is null.
	 */
	private static String recipientName;
	private static String recipientPrompt = "Ch\u1ea1m tin nh\u1eafn \u0111\u1ec3 ch\u1ecdn ng\u01b0\u1eddi nh\u1eadn";

	private static final TextCache recipientWrapper = new TextCache();
	/**
	 * Reused each frame so the blinking caret can be appended without building a new string.
	 */
	private static final FastStringBuilder inputBuffer = new FastStringBuilder(104);
	/**
	 * Compared by reference, so the input text is measured again only when inputText becomes a
	 * different string object.
	 */
	private static String lastInputText;
	private static int lastInputWidth;
	/**
	 * 0 means nothing has been sent yet, which sendMessage reads as "no throttle".
	 */
	private static long lastSendTime;
	private static int lastTab = -1;
	private static boolean lastTouchScreen;
	private static int buttonRowY;
	/**
	 * Footer height without the tab-5 band. The sidebar tabs, the mail icon and the send row are
	 * placed against it.
	 */
	private static int baseFooterHeight;
	private static final TextCache buttonLabelWrapper = new TextCache();
	private static final TextCache[] tabLabelWrappers = new TextCache[]{new TextCache(), new TextCache(), new TextCache(), new TextCache(), new TextCache(), new TextCache()};
	/**
	 * Starts at -1 so the first paint always builds pendingCountText, even when the unread count
	 * is 0.
	 */
	private static int lastPendingCount = -1;
	private static String pendingCountText;
	private static boolean dragging;
	private static int dragStartX;
	private static int dragStartY;
	/**
	 * colorFor clamps any level into these 18 entries; drawAttachment only uses them for levels 4
	 * and up.
	 */
	private static final int[] enhanceColors = new int[]{
			0x000000, 0x000000, 0x000000, 0x000000, 0x092B09, 0x092B09,
			0x0A300A, 0x0A300A, 0x331200, 0x331100, 0x401500, 0x4D1A00,
			0x320033, 0x3C0033, 0x460033, 0x4D0008, 0x66000A, 0x334400
	};
	/**
	 * Long tab labels, used when the screen is at least 240 px wide; shortTabNames holds the
	 * narrow versions at the same indices.
	 */
	public static final String[] tabNames = new String[]{
			"H\u1ec7 Th\u1ed1ng", "C\u00f4ng c\u1ed9ng", "K\u00eanh th\u1ebf gi\u1edbi",
			"Gia t\u1ed9c", "Chung nh\u00f3m", "Tin nh\u1eafn ri\u00eang"
	};
	public static final String[] shortTabNames = new String[]{
			"H.Th\u1ed1ng", "C.C\u1ed9ng", "Th\u1ebf gi\u1edbi", "Gia t\u1ed9c", "Nh\u00f3m",
			"Tin ri\u00eang"
	};

	/**
	 * Single-entry cache for the wrapped body of the open mail.
	 */
	private static WrappedText wrappedCache;

	/**
	 * Returns every piece of panel, input, selection, scroll and mail state to its starting
	 * values. The mail list object is emptied in place rather than replaced.
	 */
	public static void reset() {
		ChatInput.reset();
		panelOpen = false;
		inputActive = false;
		inputText = "";
		for (int i = 0; i < savedInputs.length; i++) savedInputs[i] = null;
		recipientName = null;
		recipientPrompt = "Ch\u1ea1m tin nh\u1eafn \u0111\u1ec3 ch\u1ecdn ng\u01b0\u1eddi nh\u1eadn";
		selectedItem = null;
		selectedIndex = -1;
		currentTab = 1;
		currentBox = null;
		rows = new ListRow[0];
		totalHeight = rowCount = 0;
		currentWidth = currentBoxVersion = -1;
		lastInputText = null;
		wrappedCache = null;
		scrollAtEnd = true;
		maxScroll = shownScroll = listScroll = listScrollTarget = 0;
		// The panel is placed straight at the hidden position with no slide.
		panelX = panelTargetX = -panelWidth;
		lastSendTime = 0L;
		hasUnseenMessages = false;
		if (mailList != null) mailList.removeAllElements();
		selectedMail = null;
		loading = false;
		resetDrag();
	}

	/**
	 * If ChatManager's selected tab is 6 or higher and its log has type 2, the panel opens on the
	 * private tab with that log's owner as recipient. It then syncs ChatManager's selection and
	 * shows the panel at once.
	 */
	public static void open() {
		ChatManager cm = ChatManager.getInstance();
		MessageLog cur = cm.tabAt(cm.selectedIndex);
		if (cm.selectedIndex >= 6 && cur != null && cur.type == 2) {
			switchTab(5);
			setRecipient(cur.owner);
		}
		// The mail tab has no ChatManager counterpart, so the selection is synced only for chat
		// tabs.
		if (currentTab != MAIL_TAB_INDEX) cm.setSelectedIndex(currentTab);
		panelOpen = true;
		hasUnseenMessages = false;
		panelTargetX = 0;
		// Opening sets panelX directly and needs no animation; close() only moves the target, so
		// update() animates the slide out.
		panelX = 0;
		scrollAtEnd = true;
		resetDrag();
		Config.repaintAll();
		layout();
	}

	/**
	 * Commits any text still being edited and saves it as this tab's draft before the panel hides,
	 * so the draft survives reopening.
	 */
	public static void close() {
		commitInput();
		saveInput();
		panelOpen = false;
		selectedIndex = -1;
		selectedItem = null;
		selectedMail = null;
		panelTargetX = -panelWidth;
		resetDrag();
		Config.repaintAll();
	}

	public static void toggle() {
		if (panelOpen) close();
		else open();
	}

	/**
	 * Each load has its own try block, so one missing image does not stop the others. The mail
	 * icon falls back to a second image when the first returns null.
	 */
	public static void loadImages() {
		if (imagesLoaded) return;
		try {
			closeIcon = ImageCache.loadImage("/hd/close-btn.png");
			closeIconPressed = ImageCache.loadImage("/hd/close-btn-f.png");
			if (closeIcon != null) {
				// The close icon's size becomes the edge button's size.
				buttonWidth = closeIcon.getWidth();
				buttonHeight = closeIcon.getHeight();
			}
		} catch (Exception ignored) {
		}
		try {
			mailIcon = ImageCache.loadImage("/hd/mail.png");
			if (mailIcon == null) mailIcon = ImageCache.loadImage("/hd/thubtn.png");
		} catch (Exception ignored) {
		}
		try {
			unreadIcon = ImageCache.loadImage("/hd/thu_on.png");
		} catch (Exception ignored) {
		}
		try {
			endIcon = ImageCache.loadImage("/hd/thu_end.png");
		} catch (Exception ignored) {
		}
		imagesLoaded = true;
	}

	public static void layout() {
		loadImages();
		// Recomputed only when the screen, open state, tab or touch mode changed.
		int sw = Config.screenWidth;
		int sh = Config.screenHeight;
		// Touch mode is part of the cache key because it changes screenHeight through the soft bar.
		if (sw == lastScreenWidth && sh == lastScreenHeight && panelOpen == lastOpen && currentTab == lastTab && lastTouchScreen == Config.touchScreen) return;
		lastScreenWidth = sw;
		lastScreenHeight = sh;
		lastOpen = panelOpen;
		lastTab = currentTab;
		lastTouchScreen = Config.touchScreen;
		bodyScroll = 0;
		// Non-touch mode leaves room for the bottom bar. If that leaves under 120 px, the full
		// height is used: sh 140 with a 30 px bar gives 110, so screenHeight becomes 140.
		screenHeight = sh - (Config.touchScreen ? 0 : Layout.bottomBarHeight);
		if (screenHeight < 120) screenHeight = sh;
		// Do not let controls grow larger than the screen.
		if (sw >= 360) {
			// Width breakpoints pick the sizes. For example, sw 400 gives min(285, 328) = 285,
			// while sw 320 falls to the next branch, where 300 is capped to 285 and the sidebar is
			// 72.
			panelWidth = Math.min(285, sw * 82 / 100);
			sidebarWidth = 78;
			tabHeight = 26;
			footerHeight = 34;
		} else if (sw >= 240) {
			panelWidth = sw - 20;
			if (panelWidth > 285) panelWidth = 285;
			sidebarWidth = 72;
			tabHeight = 24;
			footerHeight = 32;
		} else if (sw >= 180) {
			panelWidth = sw - 16;
			sidebarWidth = 52;
			tabHeight = 20;
			footerHeight = 28;
		} else {
			panelWidth = sw - 14;
			sidebarWidth = 44;
			tabHeight = 18;
			footerHeight = 26;
		}
		buttonWidth = closeIcon != null ? closeIcon.getWidth() : 16;
		buttonHeight = closeIcon != null ? closeIcon.getHeight() : 32;
		buttonY = 70;
		// The button is moved up when it would reach the footer. With screenHeight 120, footer 26
		// and button 32: 70 + 32 > 94, so buttonY = (120 - 26 - 32) / 2 = 31.
		if (buttonY + buttonHeight > screenHeight - footerHeight) buttonY = (screenHeight - footerHeight - buttonHeight) / 2;
		if (buttonY < 10) buttonY = 10;
		panelTargetX = panelOpen ? 0 : -panelWidth;
		// Keeps an old panelX from lying further left than the new hidden position after the panel
		// narrows.
		if (panelX < -panelWidth) panelX = -panelWidth;
		sendWidth = panelWidth >= 240 ? 50 : 38;
		sendHeight = footerHeight >= 32 ? 24 : 20;
		inputHeight = sendHeight;
		int gap = 4;
		baseFooterHeight = footerHeight;
		// The private tab gets an extra band for the recipient line and delete buttons.
		if (currentTab == 5) footerHeight += sendHeight + 20;
		// With the default sizes, the private tab's footer becomes 34 + 24 + 20 = 78 px tall.
		int footerTop = screenHeight - footerHeight;
		int baseFooterTop = screenHeight - baseFooterHeight;
		int iconArea = sidebarWidth >= 55 ? 46 : 28;
		// All six tabs must fit above the mail icon area. For example, screenHeight 380 and
		// baseFooterHeight 34 give (346 - 46 - 4) / 6 = 49, so tabHeight stays 26. It never goes
		// below 12.
		tabHeight = Math.min(tabHeight, Math.max(12, (baseFooterTop - iconArea - 4) / 6));
		// The send row is centred in the base footer: 380 - 34 + (34 - 24) / 2 = 351.
		sendY = screenHeight - baseFooterHeight + (baseFooterHeight - sendHeight) / 2;
		// On the private tab the delete buttons sit 17 px into the extra band; on the other tabs
		// they share the send row.
		buttonRowY = currentTab == 5 ? footerTop + 17 : sendY;
		inputY = sendY;
		// For panelWidth 285, sendX = 285 - 6 - 50 = 229 and inputWidth = 229 - 4 - 6 = 219.
		sendX = panelWidth - 6 - sendWidth;
		inputX = 6;
		inputWidth = sendX - gap - inputX;
		// Two action buttons share the body width with three 6 px gaps: (285 - 78 - 18) / 2 = 94.
		actionWidth = (panelWidth - sidebarWidth - 18) / 2;
		actionHeight = sendHeight;
		deleteAllX = sidebarWidth + 6;
		deleteSelectedX = deleteAllX + actionWidth + 6;
	}

	// =====================================================================
	// Mail tab.
	// =====================================================================
	public static void openMailTab() {
		switchTab(MAIL_TAB_INDEX);
		selectedMail = null;
		listScrollTarget = listScroll = shownScroll = 0;
		selectedIndex = -1;
		inputActive = false;
		currentBox = null;
		loading = true;
		NetworkManager.getInstance().requestMails();
	}

	/**
	 * Deactivates the active strip and DirectionHint, opens the panel on the mail tab and shows
	 * the given list at once, with no request.
	 */
	public static void openWithMails(SyncVector mails) {
		if (Config.activeStrip != null) Config.activeStrip.active = false;
		DirectionHint.reset();
		open();
		switchTab(MAIL_TAB_INDEX);
		selectedMail = null;
		listScrollTarget = listScroll = shownScroll = 0;
		selectedIndex = -1;
		inputActive = false;
		currentBox = null;
		setMails(mails);
	}

	/**
	 * A null list becomes an empty one. The attachment summary is appended to each mail's content.
	 * An open mail is matched by giftId and swapped for its new object, or closed if it has gone.
	 */
	public static void setMails(SyncVector list) {
		mailList = list != null ? list : new SyncVector();
		loading = false;
		for (int i = 0; i < mailList.size(); i++) {
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
			if (m != null) buildAttachmentText(m);
		}
		if (selectedMail != null) {
			boolean found = false;
			for (int i = 0; i < mailList.size(); i++) {
				InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
				if (m != null && m.giftId == selectedMail.giftId) {
					selectedMail = m;
					found = true;
					break;
				}
			}
			if (!found) selectedMail = null;
		}
	}

	/**
	 * Removes only the first mail whose giftId matches.
	 */
	public static void removeMail(long id) {
		if (mailList == null) return;
		for (int i = 0; i < mailList.size(); i++) {
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
			if (m != null && m.giftId == id) {
				mailList.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Walks backward so removeElementAt cannot shift mails that have not been checked yet. Removes
	 * claimed mails, and read mails that have no attachments; read mails with unclaimed
	 * attachments stay.
	 */
	public static int removeReadMails() {
		if (mailList == null) return 0;
		int removed = 0;
		for (int i = mailList.size() - 1; i >= 0; i--) {
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
			if (m != null && (m.claimed || (!hasAttachments(m) && m.read))) {
				mailList.removeElementAt(i);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Rounds the remaining time up to whole days, and treats a missing expiry (0) as 30 days.
	 * Example: 25 hours left gives (25 h + 24 h - 1 ms) / 24 h = 2; exactly 24 hours gives 1.
	 */
	public static int getDaysLeft(InboxScreen.Letter m) {
		if (m == null) return 0;
		long remaining = m.expiresAt > 0L ? m.expiresAt - System.currentTimeMillis() : 30L * 24L * 60L * 60L * 1000L;
		if (remaining <= 0L) return 0;
		return (int) ((remaining + 24L * 60L * 60L * 1000L - 1L) / (24L * 60L * 60L * 1000L));
	}

	private static String getExpiryText(InboxScreen.Letter m) {
		// The formatted expiry is cached in m.expiryDateText. m.expiryDateSource records which
		// expiresAt it was built from, so a changed expiry rebuilds it. Both fields of the Letter
		// are overwritten here.
		if (m.expiryDateText == null || m.expiryDateSource != m.expiresAt) {
			m.expiryDateText = formatDate(m.expiresAt);
			m.expiryDateSource = m.expiresAt;
		}
		return m.expiryDateText;
	}

	/**
	 * Builds "HH:MM DD/MM/YYYY" in the device's time zone. Calendar months start at 0, hence the
	 * +1. Hour 9 and minute 5 become "09:05". Zero or negative input gives an empty string.
	 */
	private static String formatDate(long value) {
		if (value <= 0L) return "";
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(value));
		return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE))
						+ " " + twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	/**
	 * Pads single-digit values with a leading zero: 7 becomes "07" and 12 stays "12".
	 */
	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private static int colorFor(int enhance) {
		// The level is clamped into enhanceColors' 18 entries, so any enhance value is safe to index.
		if (enhance < 0) enhance = 0;
		if (enhance >= enhanceColors.length) enhance = enhanceColors.length - 1;
		return enhanceColors[enhance];
	}

	/**
	 * Rewrites m.content once: the trimmed original body, a header, then one "- " line for coins,
	 * one for stamina and one per gift template, then a closing line. The header check keeps
	 * repeated calls from setMails and from selection from appending it twice.
	 */
	public static void buildAttachmentText(InboxScreen.Letter m) {
		if (m == null) return;
		if (!hasAttachments(m)) return;
		// Already appended, in either spelling.
		if (m.content != null && (m.content.indexOf("V\u1eadt ph\u1ea9m \u0111\u1ecbnh k\u00e8m bao g\u1ed3m:") >= 0 || m.content.indexOf("V\u1eadt ph\u1ea9m \u0111\u00ednh k\u00e8m bao g\u1ed3m:") >= 0)) return;
		StringBuffer sb = new StringBuffer();
		if (m.content != null && m.content.trim().length() > 0) sb.append(m.content.trim()).append("\n");
		sb.append("\nV\u1eadt ph\u1ea9m \u0111\u00ednh k\u00e8m bao g\u1ed3m:\n");
		if (m.coinReward > 0L) sb.append("- ").append(Formatter.formatNumber(String.valueOf(m.coinReward))).append(" xu\n");
		if (m.staminaReward > 0) sb.append("- ").append(Formatter.formatNumber(String.valueOf(m.staminaReward))).append(" l\u01b0\u1ee3ng\n");
		if (m.attachedGifts != null) {
			for (int i = 0; i < m.attachedGifts.size(); i++) {
				Item2 gift = (Item2) m.attachedGifts.elementAt(i);
				if (gift != null && gift.template != null) {
					sb.append("- ");
					// A gift with maxDurability above 1 gets a count prefix; for example 5 gives
					// "x5 ".
					if (gift.maxDurability > 1) sb.append("x").append(Formatter.formatNumber(String.valueOf(gift.maxDurability))).append(" ");
					sb.append(gift.template.name);
					if (gift.enhanceLevel > 0) sb.append(" +").append(gift.enhanceLevel);
					// One of two suffixes is chosen by gift.dirty.
					sb.append(gift.dirty ? " (Kh\u00f3a)\n" : " (Kh\u00f4ng kh\u00f3a)\n");
				}
			}
		}
		sb.append("\nH\u00e3y nh\u1eadn v\u1eadt ph\u1ea9m trong th\u01b0 n\u00e0y!");
		m.content = sb.toString();
	}
	// =====================================================================
	// Text splitting and color-code helpers.
	// =====================================================================
	private static String[] splitLines(String text) {
		if (text == null || text.length() == 0) return new String[]{""};
		SyncVector lines = new SyncVector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String[] out = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) out[i] = (String) lines.elementAt(i);
		return out;
	}

	/**
	 * The content is compared by reference, so a new content string, such as one rewritten by
	 * buildAttachmentText, is wrapped again.
	 */
	private static WrappedText getWrapped(String content, int inner) {
		if (wrappedCache == null || wrappedCache.source != content || wrappedCache.maxWidth != inner)
			wrappedCache = new WrappedText(content, inner);
		return wrappedCache;
	}

	// A leading "c<digit>" picks the font for the line and is stripped.
	private static StyledText toStyled(Font2 font, String text) {
		StyledText out = new StyledText();
		out.font = font;
		out.text = text;
		if (text != null && text.length() >= 2 && text.charAt(0) == 'c' && text.charAt(1) >= '0' && text.charAt(1) <= '9') {
			out.text = text.substring(2);
			switch (text.charAt(1)) {
				case '0':
					out.font = Font2.textFont;
					break;
				case '1':
				case '3':
					out.font = Font2.infoFont;
					break;
				case '2':
					out.font = Font2.accentFont;
					break;
				case '4':
					out.font = Font2.chatFont;
					break;
				case '5':
					out.font = Font2.highlightFont;
					break;
				default:
					break;
			}
		}
		return out;
	}
	// =====================================================================
	// Drawing helpers.
	// =====================================================================
	private static void drawBox(Graphics2 g, int x, int y, int w, int h, int fill, int stroke) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(stroke);
		g.drawRect(x, y, w, h);
	}

	/**
	 * The boolean only picks the fill colour. drawDetail passes whether the pointer is held on the
	 * button, so it acts as a pressed look.
	 */
	private static void drawLabelButton(Graphics2 g, int x, int y, int w, int h, String text, boolean enabled) {
		drawBox(g, x, y, w, h, enabled ? 0x404040 : 0x642200, 0xC9C1B4);
		Font2.buttonFont.drawString(g, text, x + w / 2, y + (h - Font2.buttonFont.getHeight()) / 2 + 1, 2);
	}

	/**
	 * Disabled buttons are grey with muted text; enabled ones get the darker fill while down. The
	 * label is fitted to the width minus 4 through a shared cache.
	 */
	private static void drawToggleButton(Graphics2 g, int x, int y, int w, int h, String text, boolean enabled, boolean down) {
		drawBox(g, x, y, w, h, enabled ? (down ? 0x404040 : 0x642200) : 0x808080, enabled ? 0xC9C1B4 : 0xA0A0A0);
		Font2 font = enabled ? Font2.buttonFont : Font2.mutedFont;
		font.drawString(g, buttonLabelWrapper.lookup(font, text, Math.max(1, w - 4)), x + w / 2, y + (h - font.getHeight()) / 2 + 1, 2);
	}

	/**
	 * Counts mails that have attachments not yet claimed; the read flag plays no part.
	 */
	public static int unreadCount() {
		if (mailList == null) return 0;
		int count = 0;
		for (int i = 0; i < mailList.size(); i++) {
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
			if (m != null && !m.claimed && hasAttachments(m)) count++;
		}
		return count;
	}

	public static boolean hasAttachments(InboxScreen.Letter m) {
		if (m == null) return false;
		if (m.coinReward > 0L || m.staminaReward > 0) return true;
		return m.attachedGifts != null && m.attachedGifts.size() > 0;
	}

	/**
	 * Moves to the next mail, in circular order after the current one, that still has unclaimed
	 * attachments, marks it read and builds its text. With 4 mails and the current at 2, it checks
	 * 3, 0, 1, then 2. If none qualifies the overlay closes. A current mail missing from the list
	 * gives index -1, so the search starts at 0.
	 */
	public static void selectNextMail() {
		if (mailList == null || mailList.size() == 0 || selectedMail == null) {
			selectedMail = null;
			return;
		}
		int index = -1;
		for (int i = 0; i < mailList.size(); i++) {
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
			if (m != null && m.giftId == selectedMail.giftId) {
				index = i;
				break;
			}
		}
		for (int step = 1; step <= mailList.size(); step++) {
			int next = (index + step) % mailList.size();
			InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(next);
			if (m != null && !m.claimed && hasAttachments(m)) {
				m.read = true;
				selectedMail = m;
				buildAttachmentText(selectedMail);
				actionIndex = -1;
				detailScroll = 0;
				return;
			}
		}
		selectedMail = null;
	}

	public static int attachmentCount(InboxScreen.Letter m) {
		if (m == null) return 0;
		int count = 0;
		if (m.coinReward > 0L) count++;
		if (m.staminaReward > 0) count++;
		if (m.attachedGifts != null) count += m.attachedGifts.size();
		return count;
	}

	public static boolean isSystemTab() {
		return currentTab == 0;
	}
	// =====================================================================
	// Painting.
	// =====================================================================
	public static void paint(Graphics2 g) {
		layout();
		int sw = Config.screenWidth;
		int sh = Config.screenHeight;
		buttonX = panelX + panelWidth;
		if (buttonX < 0) buttonX = 0;
		if (panelX > -panelWidth) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.translate(panelX, 0);
			// sidebar and body
			g.setColor(0x2C150A);
			g.fillRect(0, 0, MailScreen.sidebarWidth, screenHeight);
			g.setColor(0x1A0D07);
			g.drawLine(sidebarWidth - 1, 0, sidebarWidth - 1, screenHeight);
			// Six tabs are stacked from the top at tabHeight each. The active tab gets a darker
			// fill and buttonFont; the label y assumes a 12 px text line.
			for (int i = 0; i < 6; i++) {
				int y = i * tabHeight;
				String source = sw >= 240 ? tabNames[i] : shortTabNames[i];
				String label = tabLabelWrappers[i].lookup(i == currentTab ? Font2.buttonFont : Font2.textFont, source, Math.max(1, sidebarWidth - 4));
				if (i == currentTab) {
					g.setColor(0x261108);
					g.fillRect(0, y, sidebarWidth - 1, tabHeight);
					g.setColor(0x1A0D07);
					g.drawRect(0, y, sidebarWidth - 1, tabHeight);
					Font2.buttonFont.drawString(g, label, sidebarWidth / 2, y + (tabHeight - 12) / 2, 2);
				} else {
					g.setColor(0x945836);
					g.fillRect(0, y, sidebarWidth - 1, tabHeight);
					g.setColor(0x1A0D07);
					g.drawRect(0, y, sidebarWidth - 1, tabHeight);
					Font2.textFont.drawString(g, label, sidebarWidth / 2, y + (tabHeight - 12) / 2, 2);
				}
			}

			int footerY = screenHeight - footerHeight;
			int baseFooterY = screenHeight - baseFooterHeight;
			// Must match the icon band in layout(), so the tabs stop above the mail icon.
			int iconArea = sidebarWidth >= 55 ? 46 : 28;
			int iconY = baseFooterY - iconArea;
			int iw = mailIcon != null ? mailIcon.getWidth() : 24;
			int ih = mailIcon != null ? mailIcon.getHeight() : 24;
			int iconX = (sidebarWidth - iw) / 2;
			if (mailIcon != null) {
				g.drawImage(mailIcon, iconX, iconY, 0);
			} else {
				int bw = sidebarWidth - 10;
				int bx = 5;
				UiRenderer.fillBackground(bx, iconY, bw, 20, g);
				UiRenderer.drawInsetFrame(bx, iconY, bw, 20, g);
				Font2.hintFont.drawString(g, "Th\u01b0", sidebarWidth / 2, iconY + 4, 2);
			}
			int unread = unreadCount();
			// The badge shows the unread count, capped as "99+" above 99, or "!" when only
			// Notifier's pending flag is set. It is at least 12 px wide and centred on the icon's
			// right edge.
			if (Notifier.hasPendingMail || unread > 0) {
				if (unread != lastPendingCount) {
					lastPendingCount = unread;
					pendingCountText = unread > 0 ? (unread > 99 ? "99+" : String.valueOf(unread)) : "!";
				}
				int badgeW = Font2.textFont.stringWidth(pendingCountText) + 4;
				if (badgeW < 12) badgeW = 12;
				int badgeX = iconX + iw - badgeW / 2;
				int badgeY = iconY - 4;
				g.setColor(0xFF0000);
				g.fillRoundRect(badgeX, badgeY, badgeW, 11, 4, 4);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(badgeX, badgeY, badgeW, 11, 4, 4);
				Font2.textFont.drawString(g, pendingCountText, badgeX + badgeW / 2, badgeY + 1, 2);
			}
			int bodyLeft = sidebarWidth;
			int bodyTop = 0;
			int bodyWidth = panelWidth - sidebarWidth;
			// The body ends at the top of the footer, so on the private tab it also ends above the
			// extra band.
			int bodyHeight = footerY;
			g.setColor(0xF8CEB0);
			g.fillRect(bodyLeft, bodyTop, bodyWidth, bodyHeight);
			g.setColor(0x1A0D07);
			g.drawRect(bodyLeft, bodyTop, bodyWidth - 1, bodyHeight - 1);
			if (currentTab == MAIL_TAB_INDEX) {
				drawMailList(g, bodyLeft, bodyTop, bodyWidth, bodyHeight);
			} else {
				MessageLog log = ChatManager.getInstance().tabAt(currentTab);
				layoutList(log, bodyWidth, bodyHeight);
				if (rowCount == 0) {
					String empty = currentTab == 5 ? "Kh\u00f4ng c\u00f3 tin nh\u1eafn ri\u00eang" : (currentTab == 0 ? "Kh\u00f4ng c\u00f3 th\u00f4ng b\u00e1o h\u1ec7 th\u1ed1ng" : "Ch\u01b0a c\u00f3 tin nh\u1eafn");
					Font2.mutedFont.drawString(g, empty, bodyLeft + bodyWidth / 2, bodyTop + bodyHeight / 2 - 6, 2);
				} else drawList(g, log, bodyLeft, bodyTop, bodyWidth, bodyHeight);
			}

			g.setColor(0x815243);
			// On the private tab the footer fill covers only the body, so the sidebar tabs stay
			// visible. A separate strip then fills the sidebar's base footer.
			g.fillRect(currentTab == 5 ? sidebarWidth : 0, footerY, currentTab == 5 ? panelWidth - sidebarWidth : panelWidth, footerHeight);
			if (currentTab == 5) g.fillRect(0, screenHeight - baseFooterHeight, sidebarWidth, baseFooterHeight);
			g.setColor(0x1A0D07);
			g.drawLine(currentTab == 5 ? sidebarWidth : 0, footerY, panelWidth, footerY);

			if (currentTab == MAIL_TAB_INDEX) {
				drawMailActions(g, footerY, panelWidth, footerHeight);
			} else if (isSystemTab()) {
				drawDeleteButtons(g);
			} else {
				if (currentTab == 5) {
					// The recipient prompt is fitted to the body width above the delete buttons.
					Font2.textFont.drawString(g, recipientWrapper.lookup(Font2.textFont, recipientPrompt, Math.max(1, panelWidth - sidebarWidth - 12)), sidebarWidth + 6, footerY + 2, 0);
					drawDeleteButtons(g);
				}
				g.setColor(0x3B1B11);
				g.fillRoundRect(inputX, inputY, inputWidth, inputHeight, 6, 6);
				g.setColor(0x60463E);
				g.drawRoundRect(inputX, inputY, inputWidth - 1, inputHeight - 1, 6, 6);
				g.setClip(inputX + 3, inputY + 1, inputWidth - 6, inputHeight - 2);
				if (inputText == null || inputText.length() == 0) {
					Font2.hintFont.drawString(g, "Nh\u1eadp tin nh\u1eafn", inputX + 6, inputY + (inputHeight - 12) / 2, 0);
				} else {
					if (lastInputText != inputText) {
						lastInputText = inputText;
						lastInputWidth = Font2.textFont.stringWidth(inputText);
					}
					// While typing, keep the end of the text (and caret) visible.
					int tx = inputX + 6;
					// While typing, long text slides left to keep its end in view: with inputWidth
					// 219 and a text width of 250, it shifts 250 - 205 = 45 px.
					if (inputActive && lastInputWidth > inputWidth - 14) tx -= lastInputWidth - (inputWidth - 14);
					inputBuffer.reset().append(inputText);
					// The caret is shown for 10 frames and hidden for the next 10.
					if (inputActive && (Config.frameCount / 10) % 2 == 0) inputBuffer.appendChar('|');
					Font2.textFont.drawString(g, inputBuffer, tx, inputY + (inputHeight - 12) / 2, 0);
				}
				g.setClip(0, 0, sw, sh);
				g.setColor(0x642200);
				g.fillRect(sendX, sendY, sendWidth, sendHeight);
				g.setColor(0xC9C1B4);
				g.drawRect(sendX, sendY, sendWidth - 1, sendHeight - 1);
				Font2.buttonFont.drawString(g, "G\u1eedi", sendX + sendWidth / 2, sendY + (sendHeight - 12) / 2, 2);
			}
		}

		// Close button in screen coordinates, not panel coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// Clears the input field's clip and the panel translation before drawing the edge button
		// in screen coordinates.
		g.setClip(0, 0, sw, sh);
		if (closeIcon != null) {
			Image ic = closePressed && closeIconPressed != null ? closeIconPressed : closeIcon;
			// When the panel is closed and at least half hidden, the icon is drawn through
			// drawRegion with transform 2, matching the fallback's switch from "<" to ">".
			if (!panelOpen && panelX <= -panelWidth / 2) g.drawRegion(ic, 0, 0, buttonWidth, buttonHeight, 2, buttonX, buttonY, 0);
			else g.drawImage(ic, buttonX, buttonY, 0);
		} else {
			g.setColor(0x8C5234);
			g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
			g.setColor(0x1A0D07);
			g.drawRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1);
			if (!panelOpen && panelX <= -panelWidth / 2) {
				Font2.buttonFont.drawString(g, ">", buttonX + buttonWidth / 2, buttonY + 9, 2);
				if (hasUnseenMessages) {
					g.setColor(0xFFCC00);
					g.drawRect(buttonX + 1, buttonY + 1, buttonWidth - 3, buttonHeight - 3);
				}
			} else Font2.buttonFont.drawString(g, "<", buttonX + buttonWidth / 2, buttonY + 9, 2);
		}
		// Drawn last so the detail overlay covers the panel and the edge button.
		if (selectedMail != null) {
			drawDetail(g);
		}
	}

	/**
	 * Delete-all is enabled when the log has rows, delete-selected only while a row is selected.
	 * Narrow screens get shorter labels.
	 */
	private static void drawDeleteButtons(Graphics2 g) {
		boolean hasLog = rowCount > 0;
		drawToggleButton(g, deleteAllX, buttonRowY, actionWidth, actionHeight, Config.screenWidth >= 240 ? "X\u00f3a t\u1ea5t c\u1ea3" : "X\u00f3a h\u1ebft", hasLog, false);
		drawToggleButton(g, deleteSelectedX, buttonRowY, actionWidth, actionHeight, Config.screenWidth >= 240 ? "X\u00f3a \u0111\u00e3 ch\u1ecdn" : "X\u00f3a ch\u1ecdn", selectedItem != null, false);
	}
	// =====================================================================
	// Message list.
	// =====================================================================
	private static void layoutList(MessageLog log, int width, int height) {
		boolean same = log != null && log == currentBox;
		boolean dirty = log == null ? (currentBox != null || rowCount != 0) : (!same || log.getVersion() != currentBoxVersion || width != currentWidth);
		if (dirty) {
			// Remember the entry at the top of the view so the scroll position survives a relayout.
			MessageLog.Entry keepItem = null;
			int keepOff = 0;
			// The top row is remembered only when the same log is re-laid out and the list is not
			// following the end.
			if (same && !scrollAtEnd) {
				for (int i = 0; i < rowCount; i++) {
					ListRow old = rows[i];
					// Picks the first row whose bottom is below the scroll top, together with how
					// far into that row the view starts.
					if (old.offset + old.height > listScroll) {
						keepItem = old.item;
						keepOff = listScroll - old.offset;
						break;
					}
				}
			}
			MessageLog.Snapshot snap = log == null ? null : log.getSnapshot();
			rows = new ListRow[snap == null ? 0 : snap.lines.length];
			rowCount = totalHeight = 0;
			selectedIndex = -1;
			boolean keepSelected = false;
			if (snap != null) {
				for (int i = 0; i < snap.lines.length; ) {
					ListRow row = new ListRow();
					row.item = snap.entries[i];
					row.index = i;
					row.offset = totalHeight;
					MessageLog.Entry entry = row.item;
					// Extends j past every following line that belongs to the same entry, so the
					// whole entry becomes one row.
					int j = i + 1;
					while (j < snap.lines.length && snap.entries[j] == entry) j++;
					String content = entry.text;
					row.font = Font2.chatFont;
					if (entry.name == null) {
						row.font = Font2.systemFont;
						// For system text, a "c" plus digit prefix is stripped: 8 picks the muted
						// font; 1, 4 and 5 pick the alert font; any other digit keeps the system
						// font.
						if (content.length() >= 2 && content.charAt(0) == 'c' && content.charAt(1) >= '0' && content.charAt(1) <= '9') {
							char code = content.charAt(1);
							content = content.substring(2);
							if (code == '8') row.font = Font2.mutedFont;
							else if (code == '1' || code == '4' || code == '5') row.font = Font2.alertFont;
						}
					} else {
						String sender = entry.name;
						// On the private tab your own messages show "name -> target", so the other
						// side of the conversation stays visible.
						if (currentTab == 5 && isSelf(sender) && entry.channel != null)
							sender = sender + " -> " + entry.channel;
						row.sender = UiRenderer.truncateText(Font2.systemFont, sender, Math.max(1, width - 16));
					}
					// Lines wrap to the width minus 28, which leaves room for the bubble margins.
					// The bubble is at least 34 px wide, the longest line plus 12, and never wider
					// than width - 16.
					row.lines = row.font.wrapText(content, Math.max(1, width - 28));
					int lines = Math.max(1, row.lines.length);
					row.height = entry.name == null ? lines * 14 : 14 + lines * 13 + 8 + 4;
					int maxw = 0;
					for (int k = 0; k < row.lines.length; k++) maxw = Math.max(maxw, row.font.stringWidth(row.lines[k]));
					row.width = Math.min(Math.max(34, maxw + 12), Math.max(1, width - 16));
					rows[rowCount++] = row;
					totalHeight += row.height;
					if (entry == selectedItem) {
						selectedIndex = i;
						keepSelected = true;
					}
					// Restores the scroll so the remembered row keeps the same offset from the top
					// of the view.
					if (entry == keepItem)
						listScroll = listScrollTarget = Math.max(0, row.offset + keepOff);
					i = j;
				}
			}
			if (!keepSelected) selectedItem = null;
			currentBox = log;
			currentBoxVersion = snap == null ? -1 : snap.version;
			currentWidth = width;
		}
		// The visible height keeps 10 px of padding: totalHeight 500 and height 346 give 500 - 336
		// = 164.
		maxScroll = Math.max(0, totalHeight - Math.max(1, height - 10));
		if (scrollAtEnd) {
			listScrollTarget = maxScroll;
			// The scroll jumps to the end only when another log was just shown; new messages in
			// the same log glide to the end through update().
			if (dirty && !same) listScroll = listScrollTarget;
		}
		listScrollTarget = Math.max(0, Math.min(listScrollTarget, maxScroll));
		listScroll = Math.max(0, Math.min(listScroll, maxScroll));
		shownScroll = listScroll;
	}

	private static boolean isSelf(String name) {
		Player me = Player.local();
		return "Me".equals(name) || (me != null && me.name != null && me.name.equalsIgnoreCase(name));
	}

	/**
	 * Calls layoutList again, which does little when nothing changed. Rows are drawn with 4 px of
	 * top padding, minus listScroll, skipping rows above the view and stopping at the first row
	 * below it. Own messages are right-aligned; system lines are drawn flat, with a highlight when
	 * selected.
	 */
	private static void drawList(Graphics2 g, MessageLog log, int x, int y, int w, int h) {
		layoutList(log, w, h);
		g.setClip(x + 2, y + 2, w - 4, h - 4);
		for (int i = 0; i < rowCount; i++) {
			ListRow row = rows[i];
			int yy = y + 4 + row.offset - listScroll;
			if (yy + row.height < y) continue;
			if (yy > y + h) break;
			if (row.item.name == null) {
				if (row.item == selectedItem) {
					g.setColor(0xE6B995);
					g.fillRect(x + 3, yy, w - 6, row.height);
				}
				for (int k = 0; k < row.lines.length; k++)
					row.font.drawString(g, row.lines[k], x + 6, yy + k * 14, 0);
			} else {
				boolean mine = isSelf(row.item.name);
				int bx = mine ? x + w - row.width - 8 : x + 8;
				// The bubble starts below the 13 px sender line.
				int by = yy + 13;
				int bh = Math.max(1, row.lines.length) * 13 + 8;
				Font2.systemFont.drawString(g, row.sender, mine ? x + w - 8 : x + 8, yy, mine ? 1 : 0);
				g.setColor(0xFFFFFF);
				g.fillRoundRect(bx, by, row.width, bh, 6, 6);
				g.setColor(row.item == selectedItem ? 0xA0632D : 0xDAC2A8);
				g.drawRoundRect(bx, by, row.width - 1, bh - 1, 6, 6);
				// Speech bubble tail.
				int tx = mine ? bx + row.width - 1 : bx - 3;
				int ty = by + 6;
				g.setColor(0xFFFFFF);
				g.fillRect(tx + 1, ty + 1, 3, 4);
				g.fillRect(mine ? tx + 2 : tx, ty + 2, 2, 2);
				g.setColor(0xDAC2A8);
				g.drawLine(tx, ty + 3, tx + 3, ty);
				g.drawLine(tx + 3, ty + 3, tx, ty + 6);
				for (int k = 0; k < row.lines.length; k++)
					row.font.drawString(g, row.lines[k], bx + 6, by + 4 + k * 13, 0);
			}
		}
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}
	// =====================================================================
	// Input and tab state.
	// =====================================================================
	private static void saveInput() {
		if (currentTab >= 0 && currentTab < savedInputs.length) savedInputs[currentTab] = inputText;
	}

	/**
	 * If the text field is editing, its text is copied back and the field is cleared, so the next
	 * tab's startInput loads its own draft. inputActive always ends up false.
	 */
	private static void commitInput() {
		ChatInput input = ChatInput.getInstance();
		if (input.field.editing) {
			inputText = input.field.getText();
			input.submitted = false;
			input.field.editing = false;
			input.field.changed = false;
			input.field.setText("");
		}
		inputActive = false;
	}

	public static void stopEditing() {
		commitInput();
		saveInput();
	}

	private static void resetDrag() {
		dragY = -1;
		dragging = false;
		dragMoved = false;
		dragDelta = 0;
	}

	/**
	 * Ignores indices outside 0 to 6. The current draft must be saved before currentTab changes,
	 * or it would land in the new tab's slot. The mail tab's index is past savedInputs, so its
	 * input is "". Clearing currentBox forces a fresh layoutList.
	 */
	private static void switchTab(int tab) {
		if (tab >= 0 && tab <= MAIL_TAB_INDEX) {
			commitInput();
			saveInput();
			currentTab = tab;
			inputText = tab < savedInputs.length && savedInputs[tab] != null ? savedInputs[tab] : "";
			selectedItem = null;
			selectedIndex = -1;
			selectedMail = null;
			maxScroll = 0;
			shownScroll = 0;
			listScroll = 0;
			listScrollTarget = 0;
			scrollAtEnd = true;
			currentBox = null;
			resetDrag();
			if (tab != MAIL_TAB_INDEX) ChatManager.getInstance().setSelectedIndex(tab);
			layout();
		}
	}

	/**
	 * Ignores null, blank, your own name and the default private label. An ignored name never
	 * clears an earlier recipient.
	 */
	private static void setRecipient(String name) {
		if (name == null) return;
		String trimmed = name.trim();
		if (trimmed.length() != 0 && !isSelf(trimmed) && !"Tin nh\u1eafn ri\u00eang".equals(trimmed)) {
			if (!trimmed.equals(recipientName)) {
				recipientName = trimmed;
				recipientPrompt = "T\u1edbi: " + trimmed;
			}
		}
	}

	/**
	 * On the private tab the reply goes to the entry's channel, or to its sender when there is no
	 * channel and the sender is not you.
	 */
	private static void selectRow(ListRow row) {
		selectedItem = row.item;
		selectedIndex = row.index;
		if (currentTab == 5) {
			// Reply to the other side of the conversation.
			String target = row.item.channel;
			if (target == null && !isSelf(row.item.name)) target = row.item.name;
			setRecipient(target);
		}
	}

	/**
	 * With no selection, a step of +1 picks row 0 and -1 picks the last row. The index is clamped
	 * rather than wrapped. The target then scrolls only as far as needed to bring the row into
	 * view, using the same 10 px padding as layoutList.
	 */
	private static void moveSelection(int step) {
		if (rowCount == 0) return;
		int current = step > 0 ? -1 : rowCount;
		for (int i = 0; i < rowCount; i++) {
			if (rows[i].item == selectedItem) {
				current = i;
				break;
			}
		}
		int next = Math.max(0, Math.min(rowCount - 1, current + step));
		ListRow row = rows[next];
		selectRow(row);
		if (row.offset < listScrollTarget) listScrollTarget = row.offset;
		int visible = screenHeight - footerHeight - 10;
		if (row.offset + row.height > listScrollTarget + visible) listScrollTarget = row.offset + row.height - visible;
		listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget));
		scrollAtEnd = listScrollTarget >= maxScroll;
	}

	/**
	 * Clears the pointer flags so later handlers in the same frame do not act on the same tap.
	 */
	private static void consumePointer() {
		Config.pointerReleased = false;
		Config.pointerPressed = false;
	}

	/**
	 * Applies only to the system and private tabs. It returns true while the pointer is over
	 * either button, so presses and holds there go no further. The delete happens on release, and
	 * delete-all also restarts the scroll at the top.
	 */
	private static boolean handleDeleteButtons() {
		if (currentTab != 0 && currentTab != 5) return false;
		boolean onDeleteAll = Config.pointerIn(deleteAllX, buttonRowY, actionWidth, actionHeight);
		boolean onDeleteSelected = Config.pointerIn(deleteSelectedX, buttonRowY, actionWidth, actionHeight);
		if (!onDeleteAll && !onDeleteSelected) return false;
		if (Config.pointerReleased) {
			MessageLog log = ChatManager.getInstance().tabAt(currentTab);
			if (log != null) {
				if (onDeleteAll) log.clear();
				else if (selectedItem != null) log.removeEntry(selectedItem);
			}
			selectedItem = null;
			selectedIndex = -1;
			if (onDeleteAll) {
				shownScroll = 0;
				listScroll = 0;
				listScrollTarget = 0;
				scrollAtEnd = true;
			}
			consumePointer();
		}
		return true;
	}

	/**
	 * A hold inside the list starts a drag and commits any input being edited. Without a drag,
	 * only a release inside the list is handled. Returns true whenever it handled the pointer.
	 */
	private static boolean handleListTouch() {
		int x = Config.pointerX;
		int y = Config.pointerY;
		int footerY = screenHeight - footerHeight;
		boolean inList = x >= sidebarWidth && x < panelWidth && y >= 0 && y < footerY;
		if (!dragging && inList && Config.pointerHeld) {
			commitInput();
			saveInput();
			dragging = true;
			dragStartX = x;
			dragStartY = y;
			dragY = y;
			dragMoved = false;
			dragDelta = 0;
		}
		if (!dragging && (!inList || !Config.pointerReleased)) return false;
		// While held, movement of more than 4 px turns the touch into a drag; from then on each
		// sample scrolls by how far the pointer moved since the previous one.
		if (dragging && Config.pointerHeld) {
			// Moves of more than 4 px turn a tap into a scroll drag.
			if (Math.abs(y - dragStartY) > 4 || Math.abs(x - dragStartX) > 4) dragMoved = true;
			if (dragMoved) {
				dragDelta = dragY - y;
				listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget + dragDelta));
				scrollAtEnd = listScrollTarget >= maxScroll;
			}
			dragY = y;
		}
		if (Config.pointerReleased) {
			if (dragMoved) {
				// The fling adds the last sample's movement three more times: a last delta of 10
				// moves the target 30 px further.
				listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget + dragDelta * 3));
				scrollAtEnd = listScrollTarget >= maxScroll;
			} else if (inList) {
				if (currentTab != MAIL_TAB_INDEX) {
					// Subtracts the 4 px top padding that drawList adds before comparing with the
					// row offsets.
					int hitY = y - 4 + listScroll;
					for (int i = 0; i < rowCount; i++) {
						ListRow row = rows[i];
						if (hitY >= row.offset && hitY < row.offset + row.height) {
							selectRow(row);
							break;
						}
					}
				} else {
					// Mail rows are 37 px apart, starting 8 px below the top.
					int index = (y - 8 + listScroll) / 37;
					// Integer division rounds toward zero, so without the check y + listScroll >=
					// 8 a tap at y 4 would give index 0. Example: y 120 with no scroll gives 112 /
					// 37 = 3, the row drawn from y 119.
					if (!loading && y + listScroll >= 8 && mailList != null && index >= 0 && index < mailList.size()) {
						InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(index);
						if (m != null) {
							selectedMail = m;
							m.read = true;
							buildAttachmentText(m);
							actionIndex = -1;
							detailScroll = 0;
							// The mail is marked read locally and on the server, and its
							// attachment text is built before the overlay draws it.
							NetworkManager.getInstance().readMail(m.giftId);
						}
					}
				}
			}
			resetDrag();
			consumePointer();
		}
		return true;
	}

	/**
	 * Does nothing unless the inline field is editing; otherwise it copies the field's text and
	 * resets the changed and submitted flags.
	 */
	private static void syncInput() {
		ChatInput input = ChatInput.getInstance();
		if (!input.field.editing) return;
		inputText = input.field.getText();
		if (input.field.changed) {
			input.field.changed = false;
			input.submitted = false;
		}
	}

	/**
	 * Returns true when the panel handled this frame's input or is still on screen. Order matters:
	 * geometry first, then animation, then input sync and list refresh, so the touch code below
	 * hit-tests against current values.
	 */
	public static boolean update() {
		layout();
		if (panelX != panelTargetX) {
			// Each frame covers two thirds of the remaining distance and snaps once a step is
			// under 2 px: closing from 0 goes -190, -253, -274, -281, -283, -285.
			int step = (panelTargetX - panelX) * 2 / 3;
			panelX = Math.abs(step) < 2 ? panelTargetX : panelX + step;
		}
		buttonX = Math.max(0, panelX + panelWidth);
		if (listScroll != listScrollTarget) {
			int step = (listScrollTarget - listScroll) * 2 / 3;
			listScroll = Math.abs(step) < 2 ? listScrollTarget : listScroll + step;
			shownScroll = listScroll;
		}
		syncInput();
		if (panelOpen && currentTab != MAIL_TAB_INDEX) {
			// Uses the same body height that paint() passes, so maxScroll matches what is drawn.
			layoutList(ChatManager.getInstance().tabAt(currentTab), panelWidth - sidebarWidth, screenHeight - footerHeight);
		} else if (panelOpen) {
			// Ten mails give 10 * 37 + 32 = 402, minus (346 - 8), so maxScroll is 64.
			maxScroll = Math.max(0, (mailList != null && !loading ? mailList.size() * 37 + 32 : 0) - (screenHeight - footerHeight - 8));
			listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget));
			listScroll = Math.max(0, Math.min(maxScroll, listScroll));
		}
		boolean touching = Config.pointerPressed || Config.pointerReleased || Config.pointerHeld;
		if (selectedMail != null) {
			// While a mail is open, every touch goes to the overlay and nothing under it gets the
			// pointer.
			if (touching) return handleDetailTouch();
			// Key slot 5 claims the open mail and moves on to the next one, or just closes it when
			// nothing is left to claim. Slots 12 and 13 close it; slots 2 and 8 scroll the body by
			// 20 px.
			if (Config.keys[5]) {
				Config.keys[5] = false;
				if (!selectedMail.claimed && hasAttachments(selectedMail)) {
					NetworkManager.getInstance().claimMail(selectedMail.giftId);
					selectedMail.claimed = true;
					selectNextMail();
				} else {
					selectedMail = null;
				}
			} else if (!Config.keys[12] && !Config.keys[13]) {
				if (Config.keys[2] || Config.keys[8]) {
					detailScroll += Config.keys[2] ? -20 : 20;
					detailScroll = Math.max(0, Math.min(maxDetailScroll, detailScroll));
					Config.keys[8] = false;
					Config.keys[2] = false;
				}
			} else {
				Config.keys[13] = false;
				Config.keys[12] = false;
				selectedMail = null;
			}
			return true;
		}
		if (touching) {
			// A drag already under way stays with the list even when the pointer leaves it.
			if (dragging) return handleListTouch();
			if (Config.pointerIn(buttonX, buttonY, buttonWidth, buttonHeight)) {
				closePressed = Config.pointerHeld;
				if (Config.pointerReleased) {
					closePressed = false;
					toggle();
					consumePointer();
				}
				return true;
			}
			if (!Config.pointerHeld) closePressed = false;
			if (panelOpen) {
				int x = Config.pointerX;
				int y = Config.pointerY;
				int footerY = screenHeight - footerHeight;
				// A tap to the right of the panel closes it.
				if (x >= panelWidth) {
					if (Config.pointerReleased) {
						close();
						consumePointer();
					}
					return true;
				}
				if (handleDeleteButtons()) return true;
				// Taps in the sidebar above the base footer are either tabs, where y / tabHeight
				// gives the index (tabHeight 26 and y 60 give tab 2), or the mail icon band.
				// Either way the touch is consumed.
				if (x < sidebarWidth && y < screenHeight - baseFooterHeight) {
					if (y >= 0 && y < 6 * tabHeight && Config.pointerReleased) {
						switchTab(y / tabHeight);
						consumePointer();
					} else if (y >= screenHeight - baseFooterHeight - (sidebarWidth >= 55 ? 46 : 28) && y < screenHeight - baseFooterHeight && Config.pointerReleased) {
						openMailTab();
						consumePointer();
					}
					return true;
				}
				if (y >= footerY && y <= screenHeight) {
					if (currentTab == MAIL_TAB_INDEX) {
						// Repeats drawMailActions' button geometry, so these hit areas match what
						// is drawn.
						int bw = (panelWidth - sidebarWidth - 18) / 2;
						int by = footerY + (footerHeight - 22) / 2;
						int leftX = sidebarWidth + 6;
						int rightX = leftX + bw + 4;
						boolean onLeft = Config.pointerIn(leftX, by, bw, 22);
						boolean onRight = Config.pointerIn(rightX, by, bw, 22);
						if ((onLeft || onRight) && Config.pointerReleased) {
							// The left button confirms with id 11002 (delete read mails) and the
							// right one with 11003 (delete all).
							Config.showDialog(onLeft ? "X\u00e1c nh\u1eadn x\u00f3a c\u00e1c th\u01b0 \u0111\u00e3 nh\u1eadn?"
									: "X\u00e1c nh\u1eadn x\u00f3a t\u1ea5t c\u1ea3 th\u01b0?",
									new MenuButton(Strings.yes, confirmListener, onLeft ? 11002 : 11003, null),
									new MenuButton(Strings.no, confirmListener, 11000, null));
							consumePointer();
						}
					} else if (currentTab != 0) {
						if (Config.pointerIn(sendX, sendY, sendWidth, sendHeight) && Config.pointerReleased) {
							sendMessage();
							consumePointer();
						} else if (Config.pointerIn(inputX, inputY, inputWidth, inputHeight) && Config.pointerReleased) {
							beginInput();
							consumePointer();
						}
					}
					return true;
				}
				handleListTouch();
				return true;
			}
		}
		// Once closed, the panel consumes input only while it is still sliding out.
		if (!panelOpen) return panelX > -panelWidth;
		int typed = Config.typedChar;
		// Enter (10 or 13) sends on any tab. Any other printable character on tabs 1 to 5 starts
		// inline editing and is inserted. A typed character is consumed even on tabs that ignore
		// it.
		if (typed != 0) {
			Config.typedChar = 0;
			if (typed != 10 && typed != 13) {
				if (currentTab > 0 && currentTab < 6) {
					if (!inputActive && typed >= 32) startInput(false);
					if (inputActive) {
						ChatInput.getInstance().field.insertChar(typed);
						inputText = ChatInput.getInstance().field.getText();
					}
				}
			} else {
				sendMessage();
			}
			Config.clearTypedChar();
			return true;
		}
		// Key slot 13 first ends editing; pressed when not editing, it closes the panel.
		if (Config.keys[13]) {
			Config.keys[13] = false;
			if (inputActive) stopEditing();
			else close();
		} else if (!Config.keys[5] && !Config.keys[12]) {
			// Left and right cycle through seven tabs including mail; adding 7 keeps the modulo
			// non-negative, so tab 0 with -1 gives 6.
			if (!inputActive && (Config.keys[4] || Config.keys[6])) {
				int dir = Config.keys[4] ? -1 : 1;
				Config.keys[6] = false;
				Config.keys[4] = false;
				// Cycles through the six chat tabs and the mail tab.
				int tab = (currentTab + dir + 7) % 7;
				if (tab == MAIL_TAB_INDEX) openMailTab();
				else switchTab(tab);
			} else if (Config.keys[2] || Config.keys[8]) {
				int dir = Config.keys[2] ? -1 : 1;
				Config.keys[8] = false;
				Config.keys[2] = false;
				// Chat tabs scroll by 20 px; the system and private tabs move the row selection
				// instead, which their delete-selected and recipient features use.
				if (currentTab != 0 && currentTab != 5) {
					listScrollTarget = Math.max(0, Math.min(maxScroll, listScrollTarget + dir * 20));
					scrollAtEnd = listScrollTarget >= maxScroll;
				} else {
					moveSelection(dir);
				}
			}
		} else {
			// Key slots 5 and 12 send a non-blank draft, or otherwise start input.
			Config.keys[12] = false;
			Config.keys[5] = false;
			if (inputText != null && inputText.trim().length() > 0) sendMessage();
			else beginInput();
		}
		return true;
	}

	/**
	 * Used as the channel argument to sendChat and as the editor's title. On the private tab it is
	 * the chosen recipient, or the default label while none is set.
	 */
	public static String getChannelName() {
		switch (currentTab) {
			case 0:
				return "H\u1ec7 Th\u1ed1ng";
			case 1:
				return Strings.zoneChatTexts[0];
			case 2:
				return Strings.worldChatTexts[0];
			case 3:
				return Strings.clanChatTexts[0];
			case 4:
				return Strings.groupChatTexts[0];
			case 5: {
				String name = getRecipient();
				return name != null && name.length() > 0 ? name : "Tin nh\u1eafn ri\u00eang";
			}
			default:
				return Strings.zoneChatTexts[0];
		}
	}

	/**
	 * Works only on tabs 1 to 5 with no dialog open. The private tab first needs a recipient.
	 * Touch screens use the native editor; others edit inline, with Notifier as the listener.
	 */
	private static void startInput(boolean nativeEditor) {
		if (currentTab > 0 && currentTab < 6 && Config.activeDialog == null) {
			if (currentTab == 5 && recipientName == null) {
				MessageTicker.enqueueWithFont("Ch\u1ea1m tin nh\u1eafn \u0111\u1ec3 ch\u1ecdn ng\u01b0\u1eddi nh\u1eadn!", 20, Font2.infoFont);
				return;
			}
			inputActive = true;
			ChatInput input = ChatInput.getInstance();
			if (nativeEditor) {
				input.openEditor(getChannelName(), inputText);
			} else {
				input.listener = Notifier.getInstance();
				input.field.title = getChannelName();
				input.field.editing = true;
				input.submitted = false;
				input.field.changed = false;
				input.field.setText(inputText == null ? "" : inputText);
			}
		}
	}

	public static void beginInput() {
		startInput(Config.touchScreen);
	}

	/**
	 * Checks run in order: non-blank text, at most 100 trimmed characters, a recipient on the
	 * private tab, a party on tab 4, a clan on tab 3, and then the one-second throttle. A
	 * throttled message is dropped silently and keeps its draft. Success clears the draft, the
	 * saved slot and the field, and makes the list follow the end.
	 */
	public static void sendMessage() {
		if (currentTab > 0 && currentTab < 6) {
			ChatInput input = ChatInput.getInstance();
			String text = input.field.editing ? input.field.getText() : inputText;
			if (text != null && text.trim().length() != 0) {
				String trimmed = text.trim();
				if (trimmed.length() > 100) {
					MessageTicker.enqueueWithFont("Tin nh\u1eafn t\u1ed1i \u0111a 100 k\u00fd t\u1ef1!", 20, Font2.infoFont);
					return;
				}
				if (currentTab == 5 && recipientName == null) {
					MessageTicker.enqueueWithFont("Ch\u01b0a ch\u1ecdn ng\u01b0\u1eddi nh\u1eadn!", 20, Font2.infoFont);
					return;
				}
				if (currentTab == 4 && Notifier.partyMembers.size() == 0) {
					MessageTicker.enqueueWithFont(Strings.notInParty, 20, Font2.infoFont);
					return;
				}
				if (currentTab == 3 && (Player.local().clanName == null || Player.local().clanName.length() == 0)) {
					MessageTicker.enqueueWithFont(Strings.notInClan, 20, Font2.infoFont);
					return;
				}
				// At most one message per second.
				long now = System.currentTimeMillis();
				if (lastSendTime != 0L && now - lastSendTime < 1000L) return;
				Notifier.getInstance().sendChat(trimmed, getChannelName());
				lastSendTime = now;
				inputText = "";
				savedInputs[currentTab] = "";
				input.field.setText("");
				input.field.changed = false;
				input.field.editing = false;
				input.submitted = false;
				inputActive = false;
				scrollAtEnd = true;
			}
		}
	}

	private static String getRecipient() {
		return recipientName;
	}
	// =====================================================================
	// Mail list, actions and detail view.
	// =====================================================================
	public static void drawMailList(Graphics2 g, int x, int y, int w, int h) {
		if (loading) {
			Font2.textFont.drawString(g, "\u0110ang t\u1ea3i...", x + w / 2, y + h / 2 - 6, 2);
			return;
		}
		if (mailList != null && mailList.size() != 0) {
			int size = mailList.size();
			int contentHeight = size * 37 + 32;
			// With 10 mails and h 346: 402 > 338, so maxScroll = 64.
			maxScroll = contentHeight > h - 8 ? contentHeight - (h - 8) : 0;
			if (listScrollTarget > maxScroll) listScrollTarget = maxScroll;
			if (listScrollTarget < 0) listScrollTarget = 0;
			g.setClip(x + 2, y + 2, w - 4, h - 4);
			for (int i = 0; i < size; i++) {
				InboxScreen.Letter m = (InboxScreen.Letter) mailList.elementAt(i);
				if (m != null) {
					int rowY = y + 8 + i * 37 - listScroll;
					if (rowY + 34 >= y && rowY <= y + h) {
						// The open mail is matched by giftId, so it stays highlighted after
						// setMails swaps in new objects.
						g.setColor(selectedMail != null && selectedMail.giftId == m.giftId ? 0x642200 : 0xBC8159);
						g.fillRect(x + 4, rowY, w - 8, 34);
						g.setColor(0x666666);
						g.drawRect(x + 4, rowY, w - 8, 34);
						// The unread icon is used only when the mail is neither read nor claimed,
						// and either icon falls back to mailIcon.
						Image icon = !m.read && !m.claimed ? unreadIcon : endIcon;
						if (icon == null) icon = mailIcon;
						if (icon != null) g.drawImage(icon, x + 24, rowY + 17, 3);
						String expiry = m.getRemainingDays(getDaysLeft(m));
						int expiryWidth = Font2.textFont.stringWidth(expiry) + 4;
						int textX = x + 48;
						g.setColor(0);
						Font2.textFont.drawString(g, m.wrapTitle(Font2.textFont, w - 58), textX, rowY + 4, 0);
						Font2.textFont.drawString(g, expiry, x + w - 8, rowY + 20, 1);
						if (hasAttachments(m)) {
							String status = m.claimed ? "\u0110\u00e3 nh\u1eadn \u0111\u00ednh k\u00e8m"
									: "C\u00f3 \u0111\u00ednh k\u00e8m ch\u01b0a nh\u1eadn";
							Font2.infoFont.drawString(g, UiRenderer.truncateText(Font2.infoFont, status, w - 62 - expiryWidth), textX, rowY + 20, 0);
						}
					}
				}
			}
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			return;
		}
		Font2.textFont.drawString(g, "Ch\u01b0a c\u00f3 th\u01b0", x + w / 2, y + h / 2 - 6, 2);
	}

	/**
	 * Buttons look pressed while held; their x and size match the hit test in update().
	 */
	public static void drawMailActions(Graphics2 g, int top, int width, int height) {
		int area = width - sidebarWidth - 12;
		int by = top + (height - 22) / 2;
		int bh = 22;
		int bw = (area - 6) / 2;
		int leftX = sidebarWidth + 6;
		int rightX = leftX + bw + 4;
		boolean leftDown = Config.pointerHeld && Config.pointerIn(leftX, by, bw, bh);
		boolean rightDown = Config.pointerHeld && Config.pointerIn(rightX, by, bw, bh);
		drawToggleButton(g, leftX, by, bw, bh, "X\u00f3a \u0111\u00e3 nh\u1eadn", true, leftDown);
		drawToggleButton(g, rightX, by, bw, bh, "X\u00f3a t\u1ea5t c\u1ea3", true, rightDown);
	}

	/**
	 * Centres a dialog at most 220 wide and 255 tall over the body. From the bottom up it stacks
	 * the buttons, an optional 28 px attachment strip, the sender and expiry line, then the text
	 * area, which fills the rest and is at least 30 px tall. Sets maxDetailScroll for the touch
	 * and key handlers to use.
	 */
	public static void drawDetail(Graphics2 g) {
		if (selectedMail == null) return;
		Notifier.resetTranslate(g);
		int sw = Config.screenWidth;
		int sh = Config.screenHeight;
		g.setClip(0, 0, sw, sh);
		int left = sidebarWidth;
		int pw = panelWidth - sidebarWidth;
		int ph = screenHeight - footerHeight;
		int mw = pw - 8;
		if (mw > 220) mw = 220;
		int mx = left + (pw - mw) / 2;
		int mh = Math.min(255, ph - 10);
		int top = (ph - mh) / 2;
		if (top < 6) top = 6;
		int title_w = Math.min(124, mw - 36);
		int title_h = 20;
		int title_x = mx + (mw - title_w) / 2;
		int title_y = top + 6;
		int close_x = mx + mw - 20;
		int close_y = top + 6;
		int close_s = 14;
		int half_w = Math.min(76, (mw - 26) / 2);
		int button_h = 22;
		int button_y = top + mh - 28;
		boolean hasGift = hasAttachments(selectedMail) && !selectedMail.claimed;
		// Only gift items make slots; coin and stamina rewards count for hasGift but are not drawn
		// as slots.
		boolean hasAtts = selectedMail.attachedGifts != null && selectedMail.attachedGifts.size() > 0 && !selectedMail.claimed;
		int attach_h = 28;
		int attach_item_y = hasAtts ? button_y - attach_h - 6 : 0;
		int info_y = hasAtts ? (attach_item_y - Font2.infoFont.getHeight() - 4) : (button_y - Font2.infoFont.getHeight() - 6);
		int left_x = mx + 10;
		int right_x = mx + mw - 10 - half_w;
		int tx = mx + 8;
		int ty = title_y + title_h + 6;
		int tw = mw - 16;
		int th = info_y - ty - 6;
		if (th < 30) th = 30;
		g.setColor(0x261108);
		g.fillRect(mx, top, mw, mh);
		g.setColor(0x1A0D07);
		g.drawRect(mx, top, mw, mh);
		g.setColor(0x815243);
		g.drawRect(mx + 1, top + 1, mw - 2, mh - 2);
		drawBox(g, title_x, title_y, title_w, title_h, 0x3B1B11, 0xFFCC00);
		Font2.hintFont.drawString(g, selectedMail.wrapTitle(Font2.hintFont, title_w - 8), title_x + title_w / 2, title_y + 3, 2);
		drawBox(g, close_x, close_y, close_s, close_s, Config.pointerHeld && Config.pointerIn(close_x, close_y, close_s, close_s) ? 0x404040 : 0x642200, 0xC9C1B4);
		Font2.buttonFont.drawString(g, "x", close_x + close_s / 2, close_y + 1, 2);
		g.setColor(0x1E0D06);
		g.fillRect(tx, ty, tw, th);
		g.setColor(0x422317);
		g.drawRect(tx, ty, tw, th);
		g.setClip(tx + 2, ty + 2, tw - 4, th - 4);
		g.translate(0, -detailScroll);
		WrappedText wrapped = getWrapped(selectedMail.content, tw - 10);
		for (int i = 0; i < wrapped.lines.length; i++) {
			String[] lines = wrapped.lines[i];
			if (lines != null) {
				for (int k = 0; k < lines.length; k++) {
					int ly = wrapped.lineOffsets[i] + k * 13;
					// Only lines that overlap the visible band are drawn; the test uses unscrolled
					// positions against detailScroll.
					if (ly + 13 >= detailScroll && ly <= detailScroll + th) {
						wrapped.fonts[i].drawString(g, lines[k], tx + 5, ty + ly, 0);
					}
				}
			}
		}
		maxDetailScroll = Math.max(0, wrapped.height - th);
		Notifier.resetTranslate(g);
		g.setClip(0, 0, sw, sh);
		Font2.infoFont.drawString(g, selectedMail.wrapSender(Font2.infoFont, mw / 2 - 14), mx + 10, info_y, 0);
		Font2.textFont.drawString(g, getExpiryText(selectedMail), mx + mw - 10, info_y, 1);
		if (hasAtts) {
			// At most six attachment slots are shown.
			int count = Math.min(selectedMail.attachedGifts.size(), 6);
			int step = 30;
			// Slots are 30 px apart and centred: 3 items take 3 * 30 - 2 = 88 px.
			int startX = mx + (mw - (count * step - 2)) / 2;
			for (int i = 0; i < count; i++) {
				Item2 item = (Item2) selectedMail.attachedGifts.elementAt(i);
				if (item != null) {
					drawAttachment(g, item, item.template != null ? item.template.iconId : 0, item.maxDurability > 1 ? String.valueOf(item.maxDurability) : "", item.enhanceLevel,
							item.dirty, startX + i * step, attach_item_y, attach_h, false);
				}
			}
		}
		boolean rightDown = Config.pointerHeld && Config.pointerIn(right_x, button_y, half_w, button_h);
		// The left button claims when there is something to claim, and only closes otherwise.
		if (hasGift) {
			drawLabelButton(g, left_x, button_y, half_w, button_h, "Nh\u1eadn", Config.pointerHeld && Config.pointerIn(left_x, button_y, half_w, button_h));
			drawLabelButton(g, right_x, button_y, half_w, button_h, "X\u00f3a", rightDown);
		} else {
			drawLabelButton(g, left_x, button_y, half_w, button_h, "\u0110\u00f3ng", Config.pointerHeld && Config.pointerIn(left_x, button_y, half_w, button_h));
			drawLabelButton(g, right_x, button_y, half_w, button_h, "X\u00f3a", rightDown);
		}
	}

	// One attachment slot: frame tinted by enhance level or lock state, icon, "+level" and amount.
	private static void drawAttachment(Graphics2 g, Item2 item, int icon, String amount, int enhance, boolean locked, int x, int y, int size, boolean highlighted) {
		boolean valid = item != null && item.template != null;
		// Enhance levels of 4 and up use enhanceColors. Below that, the fill depends on whether the
		// item is locked.
		g.setColor(valid && enhance >= 4 ? colorFor(enhance) : (valid && !locked ? 0x2F33 : 0x1919));
		g.fillRect(x + 1, y + 1, size - 1, size - 1);
		try { Draw.drawSprite(g, 154, x + size / 2, y + size / 2, 0, 3); } catch (Exception ignored) {}
		g.setColor(0xBB6611);
		g.drawRect(x, y, size, size);
		if (icon > 0) {
			try {
				g.setClip(x + 1, y + 1, size - 1, size - 1);
				Draw.drawSprite(g, icon, x + size / 2, y + size / 2, 0, 3);
				g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			} catch (Exception ignored) {
				g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			}
		}
		if (valid && enhance > 0) Font2.infoFont.drawString(g, "+" + enhance, x + 2, y + 1, 0);
		if (amount != null && amount.length() > 0)
			Font2.amountFont.drawString(g, amount, x + size - 1, y + size - Font2.amountFont.getHeight() + 2, 1);
		if (highlighted) {
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, size, size);
		}
	}

	/**
	 * A hold in the text area scrolls the body by pointer movement. A release is then checked in
	 * order: the close box, the left button, the delete button, the attachment strip (consumed
	 * without action), a tap outside the dialog (closes it), and anything else inside (consumed).
	 */
	public static boolean handleDetailTouch() {
		if (selectedMail == null) return false;
		// The dialog geometry here repeats drawDetail step for step, and the two must stay in
		// sync. For example, with panelWidth 285, sidebarWidth 78, screenHeight 380 and
		// footerHeight 34: pw = 207, mw = 199, ph = 346, mh = 255, top = 45 and button_y = 272.
		int pw = panelWidth - sidebarWidth;
		int ph = screenHeight - footerHeight;
		int mw = pw - 8;
		if (mw > 220) mw = 220;
		int mx = sidebarWidth + (pw - mw) / 2;
		int mh = Math.min(255, ph - 10);
		int top = (ph - mh) / 2;
		if (top < 6) top = 6;
		int title_h = 20;
		int title_y = top + 6;
		int close_x = mx + mw - 20;
		int close_y = top + 6;
		int close_s = 14;
		int half_w = Math.min(76, (mw - 26) / 2);
		int button_h = 22;
		int button_y = top + mh - 28;
		boolean hasGift = hasAttachments(selectedMail) && !selectedMail.claimed;
		int left_x = mx + 10;
		int right_x = mx + mw - 10 - half_w;
		boolean hasAtts = selectedMail.attachedGifts != null && selectedMail.attachedGifts.size() > 0 && !selectedMail.claimed;
		int attach_item_y = 0;
		int attach_h = 28;
		if (hasAtts) attach_item_y = button_y - attach_h - 6;
		int info_y = hasAtts ? (attach_item_y - Font2.infoFont.getHeight() - 4) : (button_y - Font2.infoFont.getHeight() - 6);
		int tx = mx + 8;
		int ty = title_y + title_h + 6;
		int tw = mw - 16;
		int th = Math.max(30, info_y - ty - 6);
		int cy = Config.pointerY;
		// Dragging inside the text area scrolls the mail body.
		if (Config.pointerIn(tx, ty, tw, th) && Config.pointerHeld) {
			if (dragY != -1) {
				// Dragging from y 200 to 180 scrolls the body 20 px down.
				detailScroll += dragY - cy;
				if (detailScroll < 0) detailScroll = 0;
				if (detailScroll > maxDetailScroll) detailScroll = maxDetailScroll;
			}
			dragY = cy;
		}
		if (Config.pointerReleased) dragY = -1;
		if (!Config.pointerReleased) return true;
		if (Config.pointerIn(close_x, close_y, close_s, close_s)) {
			selectedMail = null;
			actionIndex = -1;
			Config.pointerReleased = false;
			Config.pointerPressed = false;
			return true;
		}
		if (hasGift && Config.pointerIn(left_x, button_y, half_w, button_h)) {
			// The mail is marked claimed before selectNextMail runs, so the search skips it.
			NetworkManager.getInstance().claimMail(selectedMail.giftId);
			selectedMail.claimed = true;
			selectedMail.read = true;
			selectNextMail();
			actionIndex = -1;
			Config.pointerReleased = false;
			Config.pointerPressed = false;
			return true;
		}
		if (!hasGift && Config.pointerIn(left_x, button_y, half_w, button_h)) {
			selectedMail = null;
			actionIndex = -1;
			Config.pointerReleased = false;
			Config.pointerPressed = false;
			return true;
		}
		// The id is boxed as a Long, which confirmListener's 11001 case unwraps.
		if (Config.pointerIn(right_x, button_y, half_w, button_h)) {
			// Ask before deleting the mail.
			Config.showDialog("B\u1ea1n c\u00f3 mu\u1ed1n x\u00f3a th\u01b0 n\u00e0y?",
					new MenuButton(Strings.yes, confirmListener, 11001, new Long(selectedMail.giftId)),
					new MenuButton(Strings.no, confirmListener, 11000, null));
			Config.pointerReleased = false;
			Config.pointerPressed = false;
			return true;
		}
		if (hasAtts) {
			if (Config.pointerIn(mx, attach_item_y, mw, attach_h)) {
				Config.pointerReleased = false;
				Config.pointerPressed = false;
				return true;
			}
		}
		if (!Config.pointerIn(mx, top, mw, mh)) {
			selectedMail = null;
			actionIndex = -1;
			Config.pointerReleased = false;
			Config.pointerPressed = false;
			return true;
		}
		Config.pointerReleased = false;
		Config.pointerPressed = false;
		return true;
	}

	private static class StyledText {
		Font2 font;
		String text;
	}

	/**
	 * Holds, for each raw line, its wrapped pieces, its font and its y offset. Empty lines take 10
	 * px, text takes 13 px per wrapped piece, and there is 4 px of padding at top and bottom.
	 * "a\n\nb" gives offsets 4, 17 and 27 and a height of 44.
	 */
	private static final class WrappedText {
		final String source;
		final int maxWidth;
		final String[][] lines;
		final Font2[] fonts;
		final int[] lineOffsets;
		final int height;

		WrappedText(String content, int inner) {
			source = content;
			maxWidth = inner;
			String[] raw = MailScreen.splitLines(content == null ? "" : content);
			lines = new String[raw.length][];
			fonts = new Font2[raw.length];
			lineOffsets = new int[raw.length];
			// A color code carries over to the following lines.
			Font2 carried = Font2.textFont;
			int yy = 4;
			for (int i = 0; i < raw.length; i++) {
				lineOffsets[i] = yy;
				// An empty line leaves lines[i] and fonts[i] null, which drawDetail skips.
				if (raw[i].length() == 0) {
					yy += 10;
					continue;
				}
				StyledText styled = MailScreen.toStyled(carried, raw[i]);
				carried = fonts[i] = styled.font;
				lines[i] = carried.wrapText(styled.text, inner);
				yy += lines[i].length * 13;
			}
			height = yy + 4;
		}
	}

	/**
	 * One chat entry: index is its first snapshot line, offset is its y from the top of the list,
	 * and width is the bubble width.
	 */
	private static final class ListRow {
		MessageLog.Entry item;
		int index;
		int offset;
		int height;
		int width;
		String sender;
		String[] lines;
		Font2 font;
	}
}
