/**
 * Turns a newline-separated reply of comma-separated records into colour-tagged display text in
 * parsedText; none of the other fields are touched here.
 */
public final class ReplyParser {

	public String label = "";
	public int level;
	public int rank;
	public int hp;
	public int attack;
	public int defense;
	public int speed;
	public int exp;
	public int gold;
	public String nameText = "";
	public String titleText = "";
	public String parsedText = "";
	public String footerText = "";
	public int page;
	public int pageCount;
	public Item2[] units;

	public ReplyParser() {
		new SyncVector();
	}

	/**
	 * Each non-blank line is read as name, type, number, rest. Type 0 to 5 picks a colour prefix
	 * and a word from Strings.replyWords. Example: "Ann,1,1500,X" gives "c1Ann ", replyWords[2],
	 * the formatted 1500, replyWords[0] and "X", separated by spaces. Types 0 and 4 put no space
	 * before the word.
	 */
	public final void parseLines(String text) {
		String[] arr = MathUtil.splitString(text, "\n", 0);
		// Reset on each call, so results never pile up across replies.
		parsedText = "";
		try {
			for (int i = 0; i < arr.length; i++) {
				String line;
				if ((line = arr[i].trim()).equals("")) {
					continue;
				}
				// A line with too few fields or a non-numeric type throws and is skipped, and the
				// remaining lines are still parsed. A type outside 0 to 5 keeps just the bare
				// name.
				try {
					String[] t;
					String msg = (t = MathUtil.splitString(line, ",", 0))[0];
					int type;
					if ((type = Integer.parseInt(t[1])) == 0) {
						msg = "c0" + msg;
						msg = msg + Strings.replyWords[1] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					} else if (type == 1) {
						msg = "c1" + msg;
						msg = msg + " " + Strings.replyWords[2] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					} else if (type == 2) {
						msg = "c2" + msg;
						msg = msg + " " + Strings.replyWords[3] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					} else if (type == 3) {
						msg = "c1" + msg;
						msg = msg + " " + Strings.replyWords[4] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					} else if (type == 4) {
						msg = "c1" + msg;
						msg = msg + Strings.replyWords[5] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					} else if (type == 5) {
						msg = "c2" + msg;
						msg = msg + " " + Strings.replyWords[6] + " " + Formatter.formatNumber(t[2]) + " " + Strings.replyWords[0] + " " + t[3];
					}
					parsedText = parsedText + msg + "\n";
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}
}
