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

	public final boolean canEnter(Player p)
	{
		// Only players at stage 17 or above can use this task.
		return p.stage >= 17;
	}

	public final void onEvent(Player p, byte eventType, byte targetType)
	{
		// reported starts true for non-guest accounts, so only a guest session logs in again,
		// once, then waits 5000 ms.
		if(p.stage == 3 && !reported)
		{
			NetworkManager.getConnection().resetSession();
			NetworkManager.getConnection().login(userName, "PASSWORD_PLACEHOLDER", "");
			Platform.sleep(5000L);
			reported = true;
		}
		else
			super.onEvent(p, eventType, targetType);
	}

	public final String toString()
	{
		return "Auto Nhiệm Vụ 20S";
	}
}
