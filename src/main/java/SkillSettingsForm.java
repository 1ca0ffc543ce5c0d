/*
 * A form where the user turns auto skill on or off and enters five skill ids. On save, it checks
 * each id against the local player's skills and writes the record under "settingSkill". Only then
 * does it update the static values and apply them. The static skillIds and autoSkillEnabled are
 * shared with loadSkillSettings, which restores them from Storage, and with applySkills.
 * applySkills puts the matching skills into player.selectedSkill and Notifier.skillBar.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SkillSettingsForm extends Form implements CommandListener {
	/**
	 * Static, so the choice outlives each form instance and applySkills can read it without a
	 * form.
	 */
	public static boolean autoSkillEnabled;
	/**
	 * Slot 0 feeds the player's selected skill and slots 1 to 4 feed the skill bar; -1 means leave
	 * that slot unchanged.
	 */
	public static int[] skillIds = new int[]{-1, -1, -1, -1, -1};

	private Command saveCommand;
	private Command cancelCommand;
	private ChoiceGroup autoSkillChoice;
	private TextField[] skillFields;

	public static void openSkillScreen() {
		Display.getDisplay(GameMidlet.instance).setCurrent(new SkillSettingsForm());
	}

	public SkillSettingsForm() {
		super("C\u00e0i \u0111\u1eb7t Skill");
		this.autoSkillChoice = new ChoiceGroup("B\u1eadt auto skill", Choice.EXCLUSIVE, new String[] {"B\u1eadt", "T\u1eaft"}, null);
		// Index 0 is the on choice and index 1 is off, the same mapping commandAction reads back.
		this.autoSkillChoice.setSelectedIndex(autoSkillEnabled ? 0 : 1, true);
		this.append(this.autoSkillChoice);
		this.skillFields = new TextField[5];
		String[] labels = new String[] {"Skill 1 (ch\u00ednh) (ID, -1=gi\u1eef nguy\u00ean):", "Skill 2 (ID, -1=gi\u1eef nguy\u00ean):",
				"Skill 3 (ID, -1=gi\u1eef nguy\u00ean):", "Skill 4 (ID, -1=gi\u1eef nguy\u00ean):", "Skill 5 (ID, -1=gi\u1eef nguy\u00ean):"};

		for (int i = 0; i < 5; ++i) {
			// TextField.ANY accepts any text, so non-numeric input only fails later, as a
			// NumberFormatException at save time.
			this.skillFields[i] = new TextField(labels[i], String.valueOf(skillIds[i]), 6, TextField.ANY);
			this.append(this.skillFields[i]);
		}

		this.saveCommand = new Command("L\u01b0u", Command.OK, 1);
		this.cancelCommand = new Command("H\u1ee7y", Command.CANCEL, 1);
		this.addCommand(this.saveCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Cancel, or any other command, skips straight to returning to the game canvas.
		if (command == this.saveCommand) {
			// Parsed into a fresh array so the static skillIds stays untouched unless the whole
			// save succeeds.
			int[] ids = new int[5];
			boolean enabled = this.autoSkillChoice.getSelectedIndex() == 0;

			try {
				for (int i = 0; i < ids.length; ++i) {
					ids[i] = Integer.parseInt(this.skillFields[i].getString().trim());
					// Every id other than -1 must match a skill the local player has, in either
					// list that findSkillById searches.
					if (ids[i] != -1 && findSkillById(Player.local(), ids[i]) == null) {
						throw new IllegalArgumentException(new StringBuffer().append("Skill ").append(i + 1).append(" ch\u01b0a h\u1ecdc ho\u1eb7c ID kh\u00f4ng h\u1ee3p l\u1ec7.").toString());
					}
				}

				validateSkillIds(ids);
			} catch (IllegalArgumentException e) {
				// NumberFormatException is a subclass of IllegalArgumentException, so this one
				// catch covers both parse errors and validation messages. The alert then returns
				// to this form so the entries can be corrected.
				this.showError(e instanceof NumberFormatException ? "H\u00e3y nh\u1eadp ID skill ho\u1eb7c -1." : e.getMessage());
				return;
			}

			// The record is persisted before the statics change, so a failed write leaves memory
			// and storage in agreement.
			if (!writeSkillSettings(enabled, ids)) {
				this.showError("Kh\u00f4ng l\u01b0u \u0111\u01b0\u1ee3c c\u00e0i skill. H\u00e3y th\u1eed l\u1ea1i.");
				return;
			}

			skillIds = ids;
			autoSkillEnabled = enabled;
			// Passing false means the skills are applied only if auto skill is now on.
			applySkills(false);
			Notifier.showMessage("L\u01b0u c\u00e0i \u0111\u1eb7t skill th\u00e0nh c\u00f4ng");
		}

		// Reached after a successful save or any non-save command; the error paths return earlier
		// and stay on the form.
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
		GameCanvas.getInstance().setFullScreenMode(true);
	}

	public static void loadSkillSettings() {
		// A missing record (null) keeps the current defaults.
		byte[] data = Storage.load("settingSkill");
		if (data != null) {
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteStream);
				// A record shorter than the flag byte plus five ints makes readInt throw an
				// EOFException, which the IOException handler catches.
				int flag = in.readUnsignedByte();
				int[] ids = new int[5];

				for (int i = 0; i < ids.length; ++i) {
					ids[i] = in.readInt();
				}

				in.close();
				validateSkillIds(ids);
				// Only 0 and 1 are valid flags. The statics change only after both the ids and the
				// flag pass, so bad data leaves the earlier values in place.
				if (flag > 1) {
					throw new IOException("Invalid skill flag");
				}

				skillIds = ids;
				autoSkillEnabled = flag == 1;
			} catch (IOException e) {
				System.out.println(new StringBuffer().append("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c c\u00e0i skill: ").append(e.toString()).toString());
			} catch (IllegalArgumentException e) {
				System.out.println(new StringBuffer().append("C\u00e0i skill kh\u00f4ng h\u1ee3p l\u1ec7: ").append(e.getMessage()).toString());
			}
		}

	}

	public static void saveSkillSettings() {
		// Only a failure is reported; success is silent.
		if (!writeSkillSettings(autoSkillEnabled, skillIds)) {
			Notifier.showMessage("Kh\u00f4ng l\u01b0u \u0111\u01b0\u1ee3c c\u00e0i skill.");
		}

	}

	// Record layout: one flag byte (auto skill on/off) followed by five skill ids as ints
	private static boolean writeSkillSettings(boolean enabled, int[] ids) {
		try {
			// Checked here too because saveSkillSettings passes the statics without the form's
			// per-skill checks.
			validateSkillIds(ids);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			out.writeByte(enabled ? 1 : 0);

			for (int i = 0; i < 5; ++i) {
				out.writeInt(ids[i]);
			}

			out.flush();
			out.close();
			// The store's boolean becomes this method's result, so a storage failure reaches
			// callers as false.
			return SettingsStore.saveSetting("settingSkill", byteStream.toByteArray());
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("Kh\u00f4ng ghi \u0111\u01b0\u1ee3c c\u00e0i skill: ").append(e.toString()).toString());
			return false;
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	private static void validateSkillIds(int[] ids) {
		if (ids == null || ids.length != 5) {
			throw new IllegalArgumentException("C\u1ea7n \u0111\u1ee7 5 \u00f4 skill.");
		} else {
			for (int i = 0; i < ids.length; ++i) {
				// The accepted range is -1 to 32767, so both -2 and 40000 are rejected.
				if (ids[i] < -1 || ids[i] > 32767) {
					throw new IllegalArgumentException("ID skill kh\u00f4ng h\u1ee3p l\u1ec7.");
				}
			}

		}
	}

	private void showError(String message) {
		Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("L\u1ed7i", message, null, AlertType.ERROR), this);
	}

	public static void applySkills(boolean force) {
		// Passing force as true applies the saved ids even while auto skill is off.
		if (autoSkillEnabled || force) {
			Player player = Player.local();
			if (player != null) {
				if (skillIds[0] != -1) {
					TimedItem skill = findSkillById(player, skillIds[0]);
					if (skill != null) {
						player.selectedSkill = skill;
						// Slot 0 of the skill bar mirrors the selected skill whenever the bar has
						// at least one slot.
						if (Notifier.skillBar != null && Notifier.skillBar.length > 0) {
							Notifier.skillBar[0] = skill;
						}
					}
				}

				if (Notifier.skillBar != null) {
					// Slots 1 to 4 are filled only up to the bar's length; an id the player lacks
					// leaves that slot as it was.
					for (int i = 1; i < 5 && i < Notifier.skillBar.length; ++i) {
						if (skillIds[i] != -1) {
							TimedItem skill = findSkillById(player, skillIds[i]);
							if (skill != null) {
								Notifier.skillBar[i] = skill;
							}
						}
					}

					// The bar is refreshed whenever it exists, even if no slot changed.
					Notifier.refreshSkillBar();
				}

			}
		}
	}

	public static TimedItem findSkillById(Player player, int id) {
		if (player != null && id != -1) {
			int i;
			TimedItem skill;
			// player.skills is searched before otherSkills, so the first list wins when both hold
			// the same template id; null entries or templates are skipped.
			if (player.skills != null) {
				for (i = 0; i < player.skills.size(); ++i) {
					skill = (TimedItem) player.skills.elementAt(i);
					if (skill != null && skill.template != null && skill.template.id == id) {
						return skill;
					}
				}
			}

			if (player.otherSkills != null) {
				for (i = 0; i < player.otherSkills.size(); ++i) {
					skill = (TimedItem) player.otherSkills.elementAt(i);
					if (skill != null && skill.template != null && skill.template.id == id) {
						return skill;
					}
				}
			}

			return null;
		} else {
			// A null player or an id of -1 always yields null.
			return null;
		}
	}
}
