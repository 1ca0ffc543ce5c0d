public final class AutoHuntTask extends FighterClass
{
	private String userName;
	private boolean reported;

	public AutoHuntTask(String userName)
	{
		super(6);
		this.reported = !LoginScreen.isGuestAccount();
		this.userName = userName;
	}

	public final boolean isFinished(Player p)
	{
		// Only players at stage 17 or above can use this task.
		return p.questStep >= 17;
	}

	public final void runStep(Player p, byte eventType, byte targetType)
	{
		// reported starts true for non-guest accounts, so only a guest session logs in again,
		// once, then waits 5000 ms.
		if(p.questStep == 3 && !reported)
		{
			NetworkManager.getInstance().resetSession();
			NetworkManager.getInstance().login(userName, LoginScreen.password, "");
			Platform.sleep(5000L);
			reported = true;
		}
		else
			super.runStep(p, eventType, targetType);
	}

	public final String toString()
	{
		return "Auto Nhiệm Vụ 20S";
	}
}
