import javax.microedition.lcdui.Image;

/**
 * The account screen: the logo over the background and a user name / password form. OK hands
 * the two fields to LoginScreen as the pending account and logs in the way its account entry
 * does; back returns to the main menu.
 */
public final class TitleScreen extends Layout implements ResultCallback
{
	/**
	 * Never null: there is no logo art, so it is one transparent pixel.
	 */
	public static Image logo;

	/**
	 * CMD_FORM, the centre key, only reopens the form. Only the form's own OK (CMD_OK) starts a
	 * login.
	 */
	private static final int CMD_OK = 1;
	private static final int CMD_BACK = 2;
	private static final int CMD_FORM = 3;

	private static final String USER_LABEL = "T\u00e0i kho\u1ea3n";
	private static final String PASSWORD_LABEL = "M\u1eadt kh\u1ea9u";
	private static final String PROMPT = "Nh\u1eadp t\u00e0i kho\u1ea3n v\u00e0 m\u1eadt kh\u1ea9u";

	private TwoFieldForm form;

	public TitleScreen()
	{
		leftCommand = new MenuButton(Strings.backLabel, this, CMD_BACK, null);
		centerCommand = new MenuButton(Strings.okLabel, this, CMD_FORM, null);
	}

	/**
	 * Shows the screen and opens the form, the user name filled in from the pending or saved
	 * account.
	 */
	public final void onShow()
	{
		super.onShow();
		openForm();
	}

	private void openForm()
	{
		if (form == null)
			form = new TwoFieldForm();
		form.setLabels(USER_LABEL, PASSWORD_LABEL);
		form.setup(PROMPT, new MenuButton(Strings.backLabel, this, CMD_BACK, null), new MenuButton(Strings.okLabel, this, CMD_OK, null), 20, 20);
		// A non-empty pending name wins over the saved one. pendingUserName must not be null here.
		// Names starting with "tmpusr" are not filled in.
		String user = !LoginScreen.pendingUserName.equals("") ? LoginScreen.pendingUserName : LoginScreen.userName;
		if (user != null && !user.startsWith("tmpusr"))
			form.primaryField.setText(user);
	}

	public final void paint(Graphics2 g)
	{
		Config.beginPaint(g);
		g.drawImage(logo, Config.centerX - logo.getWidth() / 2, 10, 0);
		super.paint(g);
	}

	public final void onResult(int id, Object data)
	{
		switch (id)
		{
		case CMD_OK:
		{
			// The name is trimmed but the password is kept as typed, so spaces in it count.
			String user = form.primaryField.getText().trim();
			String pass = form.secondaryField.getText();
			// With a field empty the form just stays open.
			if (user.length() == 0 || pass.length() == 0)
				return;
			LoginScreen.pendingUserName = user;
			LoginScreen.pendingPassword = pass;
			Config.closeDialog();
			// The main screen is shown first, then given the same result code its account entry
			// uses.
			Config.mainScreen.show();
			((ResultCallback) Config.mainScreen).onResult(1003, null);
			return;
		}
		case CMD_BACK:
			Config.closeDialog();
			Config.mainScreen.show();
			return;
		case CMD_FORM:
			openForm();
			return;
		}
	}

	static
	{
		// Built when the class loads, so paint can read its size without a null check.
		logo = Image.createRGBImage(new int[1], 1, 1, true);
	}
}
