import java.util.Calendar;

/**
 * Starts the daily quests at the time set in their forms: kind 0 is NVHN (AutoQuestTask), kind 1
 * is NVTT (BeastHuntTask). The running task is queued under the quest and resumes after it.
 */
final class AutoTaskScheduler {
	private static final TimeWindowGate[] gates = new TimeWindowGate[]{new TimeWindowGate(), new TimeWindowGate()};

	private AutoTaskScheduler() {
	}

	/**
	 * Takes over the form's current settings; called after each save.
	 */
	static void reschedule(int kind) {
		if (kind == 0) {
			gates[0].setWindow(NvhnSettingsForm.enabled, NvhnSettingsForm.savedHour, NvhnSettingsForm.savedMinute);
		} else {
			gates[1].setWindow(NvttSettingsForm.enabled, NvttSettingsForm.savedHour, NvttSettingsForm.savedMinute);
		}
	}

	/**
	 * A quest already under way holds a due start back until it ends; each kind fires once a day.
	 */
	static void tick(Calendar now) {
		int dateKey = TimeWindowGate.toDateKey(now);
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (int kind = 0; kind < gates.length; ++kind) {
			if (gates[kind].tryFire(dateKey, minutes, QuestTask.current() != null)) {
				QuestTask task = kind == 0 ? new AutoQuestTask() : new BeastHuntTask();
				task.resetState();
				task.activate();
			}
		}
	}
}
