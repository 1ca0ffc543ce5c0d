public final class AutoHuntTask extends FighterClass
{
	private String userName;
	private boolean relogged;

	public AutoHuntTask(String userName)
	{
		super(6);
		this.relogged = !LoginScreen.isGuestAccount();
		this.userName = userName;
	}

	public final boolean isFinished(Player p)
	{
		// Only players at stage 17 or above can use this task.
		return p.questStep >= 17;
	}

	public final void runStep(Player p, byte targetMap, byte targetNpc)
	{
		// relogged starts true for non-guest accounts, so only a guest session logs in again,
		// once, then waits 5000 ms.
		if(p.questStep == 3 && !relogged)
		{
			NetworkManager.getInstance().resetSession();
			NetworkManager.getInstance().login(userName, LoginScreen.password, "");
			Platform.sleep(5000L);
			relogged = true;
		}
		else
			super.runStep(p, targetMap, targetNpc);
	}

	public final String toString()
	{
		return "Auto Nhiệm Vụ 20S";
	}
}
