/**
 * Decodes one message whose first byte picks its kind: 0 rebuilds a player's five equipment slots,
 * 1 sets or clears a player's pet, and 2 adds or refreshes an entry in Notifier.timedNotices.
 * Fields must be read in exactly the wire order shown. Any exception ends handling silently; only
 * case 1 prints its trace.
 */
public final class PacketHandler {
	public final void handlePacket(Message message) {
		try {
			switch (message.getInput().readByte()) {

				case 0:
					try {
						int playerId = message.getInput().readInt();
						Player player;
						// The id is checked against the local player first, otherwise
						// Notifier.findPlayer looks it up; a null result skips the rest of the
						// payload.
						if (Player.local().id == playerId) {
							player = Player.local();
						} else {
							player = Notifier.findPlayer(playerId);
						}

						if (player != null) {
							player.equipment = new Item2[5];

							for (int i = 0; i < player.equipment.length; ++i) {
								short itemId;
								// A negative item id leaves the slot null and carries no further
								// bytes; otherwise level, expiry, state and a counted attribute
								// list follow.
								if ((itemId = message.getInput().readShort()) > -1) {
									player.equipment[i] = new Item2();
									player.equipment[i].slotIndex = i;
									player.equipment[i].kind = 51;
									player.equipment[i].template = ShortUtil.getItemTemplate(itemId);
									player.equipment[i].level = message.getInput().readByte();
									player.equipment[i].expiryTime = message.getInput().readLong();
									player.equipment[i].state = message.getInput().readByte();
									byte attributeCount = message.getInput().readByte();
									player.equipment[i].attributes = new SyncVector();

									for (int j = 0; j < attributeCount; ++j) {
										player.equipment[i].attributes.addElement(new ItemAttribute(message.getInput().readUnsignedByte(), message.getInput().readInt()));
									}
								}
							}
						}
						return;
					} catch (Exception e) {
						break;
					}

				case 1:
					try {
						int playerId = message.getInput().readInt();
						Player player;
						if (Player.local().id == playerId) {
							player = Player.local();
						} else {
							player = Notifier.findPlayer(playerId);
						}

						if (player != null) {
							short petId = message.getInput().readShort();
							byte evoLevel = message.getInput().readByte();

							// A positive pet id places a new Monster at the player's x and 40
							// above y; zero or negative removes the pet.
							if (petId > 0) {
								short x = (short) player.x;
								short y = (short) (player.y - 40);
								player.pet = new Monster((short) -1, false, false, false, false, false, petId, 1, 0, 0, 0, x, y, (byte) 4, (byte) 0, evoLevel != 0, false);
								player.pet.state = 5;
							} else {
								player.pet = null;
							}
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

				case 2:
					try {
						short iconId = message.getInput().readShort();
						String content = message.getInput().readUTF();
						int duration = message.getInput().readInt();
						short messageType = message.getInput().readShort();
						byte extra = message.getInput().readByte();

						if (duration >= 0) {
							TimedNotice notice = null;

							// Notices are keyed by iconId: a match is updated in place, otherwise
							// a new one is appended. A negative duration ignores the message.
							for (int idx = 0; idx < Notifier.timedNotices.size(); ++idx) {
								TimedNotice existing;
								if ((existing = (TimedNotice) Notifier.timedNotices.elementAt(idx)) != null && existing.iconId == iconId) {
									notice = existing;
									break;
								}
							}

							if (notice == null) {
								notice = new TimedNotice(iconId, messageType, duration, content, extra);
								Notifier.timedNotices.addElement(notice);
							}

							if (notice != null) {
								notice.text = content;
								notice.type = messageType;
								// duration is in seconds and is widened to long before
								// multiplying, so large values cannot overflow int.
								notice.expireTime = System.currentTimeMillis() + (long) duration * 1000L;

								if (extra == -2) {
									notice.special = true;
								}
							}
						}
					} catch (Exception e) {
						return;
					}
					return;

			}
		} catch (Exception e) {
		}
	}
}
