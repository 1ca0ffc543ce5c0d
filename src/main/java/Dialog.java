/**
 * A message box drawn just above the bottom edge. setContent wraps the text to the box width and
 * places up to three buttons in a bottom row. render draws the frame, an optional loading
 * indicator and the centred lines. update counts closeTimer down.
 */
public final class Dialog extends EffectController
{
	private String[] lines; // message lines

	public boolean highlighted; //show cursor
	public int closeTimer; // when > 0, counts down and closes the dialog
	private int boxHeight;
	private int margin = 30; //margin of message box
	
	public Dialog()
	{
		// On screens 176 px wide or less the side margin drops from 30 to 10 so more text fits.
		if(Config.screenWidth <= 176)
			margin = 10;
	}

	public final void show()
	{
		setContent(Strings.waitMessage, null, null, null);
		Config.activeDialog = this;
	}

	public final void setContent(String message, MenuButton left, MenuButton middle, MenuButton right)
	{
		// Wrap width is the screen minus both margins and 40 px of padding; a 240 px screen with
		// margin 30 gives 240 - 100 = 140 px.
		lines = Font2.font.wrapText(message, Config.screenWidth - ((margin << 1) + 40));
		leftButton = left;
		middleButton = middle;
		rightButton = right;
		// With a middle button the three sit at centre -115, -35 and +45; without it, left and
		// right sit at centre -80 and +10.
		if (middle != null)
		{
			middleButton.x = Config.screenWidth / 2 - 35;
			middleButton.y = Config.screenHeight - 26;
			if (left != null)
			{
				leftButton.x = Config.screenWidth / 2 - 115;
				leftButton.y = Config.screenHeight - 26;
			}
			if (right != null)
			{
				rightButton.x = Config.screenWidth / 2 + 45;
				rightButton.y = Config.screenHeight - 26;
			}
		}
		else
		{
			if (left != null)
			{
				leftButton.x = Config.screenWidth / 2 - 80;
				leftButton.y = Config.screenHeight - 26;
			}
			if (right != null)
			{
				rightButton.x = Config.screenWidth / 2 + 10;
				rightButton.y = Config.screenHeight - 26;
			}
		}
		highlighted = false;
		boxHeight = 80;
		// The box is a fixed 80 px until five or more lines, then line height times count plus 20.
		if(lines.length >= 5)
			boxHeight = lines.length * Font2.font.getHeight() + 20;
	}

	public final void render(Graphics2 g)
	{
		int boxTop = Config.screenHeight - boxHeight - 38;
		UiRenderer.drawFrame(margin, boxTop, Config.screenWidth - (margin << 1), boxHeight, g);
		// Centres the text block vertically inside the box.
		int offY = boxTop + (boxHeight - lines.length * Font2.font.getHeight()) / 2 - 2;
		if(highlighted)
		{
			offY += 8;
			Config.drawLoadingIndicator(Config.centerX, offY - 12, g, false);
		}
		for (int i = 0; i < lines.length; i++)
		{
			Font2.font.drawString(g, lines[i], Config.centerX, offY, 2);
			offY += Font2.font.getHeight();
		}
		super.render(g);
	}

	public final void update()
	{
		if(closeTimer > 0)
		{
			closeTimer--;
			// The check comes after the decrement, so a timer set to N >= 2 calls onCloseTimeout
			// once, after N - 1 updates.
			if(closeTimer == 1)
			{
				Config.onCloseTimeout();
				closeTimer = 0;
			}
		}
		super.update();
	}
}
