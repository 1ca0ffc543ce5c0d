/**
 * Coordinates threads through a set of static boolean flags that all share one monitor object. An
 * await method raises its flag and blocks until the matching release method clears it or a timeout
 * runs out, and the release side wakes every waiter. Each flag is reached by an integer id through
 * getFlag and setFlag. Separate polling helpers compare GameConfig.inviteNames against
 * Notifier.partyMembers to wait for party members to be listed, loaded or close by. resetFlags
 * clears every flag, including paused, and wakes all waiters.
 */
public final class GameFlags
{
	private static boolean mapLoading = false;

	public static boolean paused = false;

	public static boolean dataReady = false;

	private static boolean zoneListPending = false;

	private static boolean sessionStarted = false;

	private static boolean savePending = false;

	private static boolean rewardPending = false;

	private static boolean questUpdatePending = false;

	private static boolean loginPending = false;

	private static boolean exiting = false;

	private static boolean boardPending = false;

	private static boolean scorePending = false;

	private static boolean shopPending = false;

	private static boolean challengePending = false;

	private static boolean dialogPending = false;

	private static boolean tickPending = false;

	private static boolean dataViewPending = false;

	private static Object monitor = new Object();

	private static int lastScore;

	/**
	 * Raises the flag before waiting, so a release only counts for a wait already in progress.
	 * Returns true when a release cleared the flag, and false on timeout or interrupt. In those
	 * two cases it clears the flag itself, so a late release finds nothing to do.
	 */
	private static boolean waitFlag(int flag, long timeoutMs)
	{
		synchronized(monitor)
		{
			setFlag(flag, true);

			// The deadline is computed once, so waking early re-waits only the time left. For
			// example, with a 2000 ms timeout and a wakeup at 500 ms, the next wait is 1500 ms.
			long deadline = System.currentTimeMillis() + timeoutMs;

			try
			{
				while(getFlag(flag))
				{
					long remaining = deadline - System.currentTimeMillis();

					// This check is also required because wait(0) would block with no limit.
					if(remaining <= 0) { setFlag(flag, false); return false; }

					monitor.wait(remaining);
				}

				return true;

			}
			catch(InterruptedException e)
			{
				setFlag(flag, false); return false;
			}

		}
	}

	/**
	 * Notifies only when the flag is set. A release with no waiter is not remembered, so a release
	 * that comes before its await is lost.
	 */
	private static void signalFlag(int flag)
	{
		synchronized(monitor)
		{
			if(getFlag(flag)) { setFlag(flag, false); monitor.notifyAll(); }

		}
	}

	/**
	 * Ids 1 to 16 map to fields and any other id reads false. An unknown id therefore makes
	 * waitFlag return true at once, because setFlag ignores it.
	 */
	private static boolean getFlag(int id)
	{
		switch(id)
		{
			case 1: return mapLoading;
			case 2: return dataReady;
			case 3: return zoneListPending;
			case 4: return sessionStarted;
			case 5: return exiting;
			case 6: return savePending;
			case 7: return rewardPending;
			case 8: return questUpdatePending;
			case 9: return loginPending;
			case 10: return boardPending;
			case 11: return scorePending;
			case 12: return shopPending;
			case 13: return challengePending;
			case 14: return dialogPending;
			case 15: return tickPending;
			case 16: return dataViewPending;
			default: return false;
		}
	}

	private static void setFlag(int id, boolean val)
	{
		switch(id)
		{
			case 1: mapLoading = val; break;
			case 2: dataReady = val; break;
			case 3: zoneListPending = val; break;
			case 4: sessionStarted = val; break;
			case 5: exiting = val; break;
			case 6: savePending = val; break;
			case 7: rewardPending = val; break;
			case 8: questUpdatePending = val; break;
			case 9: loginPending = val; break;
			case 10: boardPending = val; break;
			case 11: scorePending = val; break;
			case 12: shopPending = val; break;
			case 13: challengePending = val; break;
			case 14: dialogPending = val; break;
			case 15: tickPending = val; break;
			case 16: dataViewPending = val; break;
			default: break;
		}
	}

	public static void awaitMapLoad()
	{
		waitFlag(1, 2000);
	}

	public static void releaseMapLoad()
	{
		signalFlag(1);
	}

	/**
	 * Uses a very short 50 ms window and reports whether a release arrived.
	 */
	public static boolean awaitData()
	{
		return waitFlag(2, 50);
	}

	public static void releaseData()
	{
		signalFlag(2);
	}

	public static void awaitZoneList()
	{
		waitFlag(3, 2000);
	}

	public static void releaseZoneList()
	{
		signalFlag(3);
	}

	public static void awaitSession()
	{
		waitFlag(4, 2000);
	}

	public static void releaseSession()
	{
		signalFlag(4);
	}

	/**
	 * Has no overall timeout and does not use waitFlag. It waits in 1 s slices and rechecks the
	 * player and connection each time, since nothing signals when they change. It stops when
	 * releaseExit clears exiting, the local player is gone or inactive, or the connection drops.
	 */
	public static void awaitExit()
	{
		synchronized(monitor)
		{
			exiting = true;

			try
			{
				while(exiting && Player.local() != null
						&& Player.local().active
						&& GameConnection.getInstance().isConnected())
				{
					monitor.wait(1000);
				}
			}
			catch(InterruptedException e) { Thread.currentThread().interrupt(); }
			finally { exiting = false; }

		}
	}

	public static void releaseExit()
	{
		signalFlag(5);
	}

	public static void awaitSave()
	{
		waitFlag(6, 2000);
	}

	public static void releaseSave()
	{
		signalFlag(6);
	}

	public static void awaitReward()
	{
		waitFlag(7, 2000);
	}

	public static void releaseReward()
	{
		signalFlag(7);
	}

	public static void awaitQuestUpdate()
	{
		waitFlag(8, 2000);
	}

	public static void releaseQuestUpdate()
	{
		signalFlag(8);
	}

	public static boolean awaitLogin()
	{
		return waitFlag(9, 5000);
	}

	public static void releaseLogin()
	{
		signalFlag(9);
	}

	public static boolean awaitBoard()
	{
		return waitFlag(10, 7000);
	}

	public static void releaseBoard()
	{
		signalFlag(10);
	}

	/**
	 * Records the score before waiting up to 3 s on flag 11, which releaseShop clears. With
	 * lastScore 40 and a score of 45 after the wait, it returns true; a score still at 40 returns
	 * false. It also returns true when no skill is set.
	 */
	public static boolean scoreChanged()
	{
		lastScore = MapManager.currentSkill != null ? MapManager.currentSkill.score : 0;

		waitFlag(11, 3000);

		return MapManager.currentSkill == null
				|| MapManager.currentSkill.score > lastScore;
	}

	public static void releaseShop()
	{
		signalFlag(11);

	}

	public static void awaitShop()
	{
		waitFlag(12, 3000);
	}

	public static void releaseShopWait()
	{
		signalFlag(12);
	}

	public static boolean awaitChallenge()
	{
		return waitFlag(13, 5000);
	}

	public static void releaseChallenge()
	{
		signalFlag(13);
	}

	public static boolean awaitDialog()
	{
		return waitFlag(14, 20000);
	}

	public static void releaseDialog()
	{
		signalFlag(14);
	}

	public static void awaitTick()
	{
		waitFlag(15, 500);
	}

	public static void releaseTick()
	{
		signalFlag(15);
	}

	public static boolean awaitDataView()
	{
		// Prints a trace line on each call, paired with the one in notifyDataView.
		System.out.println("WaitDV");

		return waitFlag(16, 10000);
	}

	public static void notifyDataView()
	{
		System.out.println("NotifyDV");

		signalFlag(16);
	}

	/**
	 * Each invited name needs a party member with that name, a non-null actor, and a position
	 * within distance 100 of the local player. The first member whose name matches decides the
	 * result. An empty invite list returns true.
	 */
	public static boolean allPlayersNear()
	{
		for(int i = 0; i < GameConfig.inviteNames.size(); i++)
		{
			String targetName = (String) GameConfig.inviteNames.elementAt(i);

			boolean matched = false;

			for(int j = 0; j < Notifier.partyMembers.size(); j++)
			{
				PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(j);

				if(member.name.equals(targetName))
				{
					if(member.actor != null && MathUtil.distance(
							Player.local().x, Player.local().y,
							member.actor.x, member.actor.y) <= 100)
					{
						matched = true;
					}
					else return false;

					break;
				}
			}

			if(!matched) return false;
		}

		return true;
	}

	/**
	 * Checks only that each invited name appears among the party members.
	 */
	public static boolean allPlayersPresent()
	{
		for(int i = 0; i < GameConfig.inviteNames.size(); i++)
		{
			String targetName = (String) GameConfig.inviteNames.elementAt(i);

			boolean matched = false;

			for(int j = 0; j < Notifier.partyMembers.size(); j++)
			{
				if(((PartyMember) Notifier.partyMembers.elementAt(j)).name.equals(targetName))
				{
					matched = true;
					break;
				}
			}

			if(!matched) return false;
		}

		return true;
	}

	/**
	 * Does nothing without a leader. The check runs before each 2 s sleep, so the wait can run
	 * past timeoutMs by up to 2 s, and callers cannot tell whether it timed out.
	 */
	public static void waitForPlayersNear(long timeoutMs)
	{
		if(GameConfig.leaderName == null) return;

		long start = System.currentTimeMillis();

		while(!allPlayersNear() && System.currentTimeMillis() - start < timeoutMs)
		{
			Platform.sleep(2000L);
		}
	}

	/**
	 * Polls every 2 s and gives up after a fixed 300000 ms, which is five minutes.
	 */
	public static void waitForPlayersReady()
	{
		if(GameConfig.leaderName == null) return;

		long start = System.currentTimeMillis();

		while(true)
		{
			boolean allReady = true;

			outer:
			for(int i = 0; i < GameConfig.inviteNames.size(); i++)
			{
				String name = (String) GameConfig.inviteNames.elementAt(i);

				boolean found = false;

				for(int j = 0; j < Notifier.partyMembers.size(); j++)
				{
					PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(j);

					if(member.name.equals(name))
					{
						found = true;

						// A listed member whose actor is not loaded yet ends this pass at once.
						if(member.actor == null) { allReady = false; break outer; }

						break;
					}
				}

				// This break leaves the loop over invite names, because the member loop has
				// already finished.
				if(!found) { allReady = false; break; }
			}

			if(allReady || System.currentTimeMillis() - start >= 300000)
				return;

			Platform.sleep(2000L);
		}
	}

	public static void waitForPlayersPresent()
	{
		if(GameConfig.leaderName == null) return;

		long start = System.currentTimeMillis();

		// Unlike waitForPlayersNear, the cap here is a fixed 60 s.
		while(!allPlayersPresent() && System.currentTimeMillis() - start < 60000)
		{
			Platform.sleep(2000L);
		}
	}

	public static void resetFlags()
	{
		synchronized(monitor)
		{
			dataReady = false;
			zoneListPending = false;
			sessionStarted = false;
			savePending = false;
			rewardPending = false;
			questUpdatePending = false;
			exiting = false;
			mapLoading = false;
			loginPending = false;
			paused = false;
			boardPending = false;
			scorePending = false;
			shopPending = false;
			challengePending = false;
			dialogPending = false;
			tickPending = false;
			dataViewPending = false;

			// Woken waiters see their flag cleared and return as if released. In awaitExit the
			// loop ends because exiting is false.
			monitor.notifyAll();
		}

		// These run outside the monitor, after the waiters have been woken.
		MapManager.routeRunning = false;
		MapManager.notifySeq();

	}

}
