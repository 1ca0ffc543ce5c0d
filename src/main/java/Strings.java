/**
 * The game's label table: menu, button, chat and time texts. load() fills every entry; it runs
 * once when the class is first used, and callers may run it again.
 */
public final class Strings {
	/**
	 * Filled only by load; the static block runs it when the class is first used, so these fields
	 * are not null when read.
	 */
	public static String[] replyWords;
	public static String[] zoneChatTexts;
	public static String[] worldChatTexts;
	public static String[] clanChatTexts;
	public static String[] groupChatTexts;
	public static String[] genderOptions;
	/**
	 * Two rows of four labels, the same count as genderOptions, one row per entry there.
	 */
	public static String[][] hairOptions;
	/**
	 * Three entries, one per input on the character creation form as the labels are ordered.
	 */
	public static String[] focusItems;

	public static String waitMessage;
	public static String touchMoveHint;
	public static String charNameTitle;
	public static String okLabel;
	public static String confirmLabel;
	public static String backLabel;
	public static String continueLabel;
	public static String sendLabel;
	public static String closeLabel;
	public static String deleteLabel;
	public static String durationLabel;
	public static String secondsUnit;
	public static String privateChatNotice;

	public static String select;
	public static String cancel;
	public static String exit;
	public static String proceed;
	public static String yes;
	public static String no;
	public static String account;
	public static String play;
	public static String register;
	public static String server;
	public static String playNow;
	public static String guestWarning;
	public static String privateChatLabel;
	public static String blockWorldChatLabel;
	public static String notInParty;
	public static String notInClan;

	/**
	 * Words for a remaining time: noTimeText when there is no limit, the others as unit names
	 * placed after a number.
	 */
	public static String noTimeText;
	public static String monthsText;
	public static String weeksText;
	public static String daysText;
	public static String hoursText;
	public static String minutesText;

	static {
		// Static initialisation runs load before any field of the class can be read.
		load();
	}

	/**
	 * Each call builds new arrays and reassigns every field, so code that kept a reference to an
	 * old array keeps the old contents rather than seeing the new ones.
	 */
	public static void load() {
		// [0] joins the number to its value; [1] to [6] name the change for reply types 0 to 5.
		replyWords = new String[]{"trong", ":", "t\u0103ng", "gi\u1ea3m", "h\u1ed3i", ":", "m\u1ea5t"};
		// [0] is the chat tab name, [1] the tab's opening line.
		zoneChatTexts = new String[]{"Khu", "K\u00eanh chat trong khu v\u1ef1c."};
		// Same two-entry layout as zoneChatTexts: the tab name first, then the tab's opening line.
		worldChatTexts = new String[]{"Th\u1ebf gi\u1edbi", "K\u00eanh chat v\u1edbi m\u1ecdi ng\u01b0\u1eddi ch\u01a1i."};
		clanChatTexts = new String[]{"Gia t\u1ed9c", "K\u00eanh chat gia t\u1ed9c."};
		groupChatTexts = new String[]{"Nh\u00f3m", "K\u00eanh chat nh\u00f3m."};
		genderOptions = new String[]{"Nam", "N\u1eef"};
		hairOptions = new String[][]{{"T\u00f3c 1", "T\u00f3c 2", "T\u00f3c 3", "T\u00f3c 4"}, {"T\u00f3c 1", "T\u00f3c 2", "T\u00f3c 3", "T\u00f3c 4"}};
		focusItems = new String[]{"T\u00ean", "Gi\u1edbi t\u00ednh", "Ki\u1ec3u t\u00f3c"};

		waitMessage = "Vui l\u00f2ng ch\u1edd...";
		touchMoveHint = "Ch\u1ea1m v\u00e0o m\u00e0n h\u00ecnh \u0111\u1ec3 di chuy\u1ec3n";
		charNameTitle = "T\u00ean nh\u00e2n v\u1eadt";
		okLabel = "OK";
		confirmLabel = "T\u1ea1o";
		backLabel = "Tr\u1edf l\u1ea1i";
		continueLabel = "Ti\u1ebfp";
		sendLabel = "G\u1eedi";
		closeLabel = "\u0110\u00f3ng";
		deleteLabel = "X\u00f3a";
		durationLabel = "Th\u1eddi gian";
		secondsUnit = "gi\u00e2y";
		privateChatNotice = "Ch\u1ec9 hai ng\u01b0\u1eddi th\u1ea5y tin nh\u1eafn ri\u00eang.";

		select = "Ch\u1ecdn";
		cancel = "H\u1ee7y";
		exit = "Tho\u00e1t";
		proceed = "Ti\u1ebfp t\u1ee5c";
		yes = "C\u00f3";
		no = "Kh\u00f4ng";
		account = "T\u00e0i kho\u1ea3n";
		play = "Ch\u01a1i";
		register = "\u0110\u0103ng k\u00fd";
		// Ends with a colon and space so the server name can be appended directly.
		server = "M\u00e1y ch\u1ee7: ";
		playNow = "Ch\u01a1i ngay";
		guestWarning = "Ch\u01a1i kh\u00f4ng c\u00f3 t\u00e0i kho\u1ea3n c\u00f3 th\u1ec3 m\u1ea5t nh\u00e2n v\u1eadt. N\u00ean \u0111\u0103ng k\u00fd t\u00e0i kho\u1ea3n.";
		privateChatLabel = "Chat ri\u00eang";
		blockWorldChatLabel = "Ch\u1eb7n th\u1ebf gi\u1edbi";
		notInParty = "B\u1ea1n ch\u01b0a c\u00f3 nh\u00f3m!";
		notInClan = "B\u1ea1n ch\u01b0a c\u00f3 gia t\u1ed9c!";

		noTimeText = "V\u0129nh vi\u1ec5n";
		monthsText = "th\u00e1ng";
		weeksText = "tu\u1ea7n";
		daysText = "ng\u00e0y";
		hoursText = "gi\u1edd";
		minutesText = "ph\u00fat";
	}
}
