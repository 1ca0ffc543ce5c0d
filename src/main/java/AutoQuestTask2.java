/**
 * Drives a fixed quest chain automatically, making one decision per tick. onTick reads the target
 * map and NPC from Notifier, revives the player when dead, accepts or hands in the quest by
 * walking to the target map and talking to the NPC, and otherwise calls runStep. runStep branches
 * on the chain position questStep and the current objective stepIndex. Each branch either travels
 * with moveAndWait, hunts with tickPickup and tickAttack once on the right map, or sends NPC
 * actions followed by GameFlags.awaitQuestUpdate. Progress lives only in the Player's quest
 * fields, so every tick works out afresh what to do.
 */
public class AutoQuestTask2 extends AutoPlayer {

   public AutoQuestTask2() {
      // Starts from the inherited state reset, so a new task carries nothing over from an earlier
      // run.
      this.resetState();
   }

   /**
    * The chain ends once questStep reaches 9, so runStep's case 8 is the last one that ever runs.
    */
   public boolean isFinished(Player p) {
      return p.questStep >= 9;
   }

   /**
    * Called only while a quest is active and not on its last objective. Any stepIndex without a
    * branch here does nothing on this tick.
    */
   public void runStep(Player p, byte targetMap, byte targetNpc) {
      switch(p.questStep) {
      case 0:
         // Looks up the NPC's dialogue options and picks the first one whose label equals the
         // given text. If no option matches, the tick ends without any action.
         UnitType ut = AnimatedUnit.unitTypes[targetNpc];

         for(int i = 0; i < ut.texts.length; ++i) {
            if (ut.texts[i][0].equals("Nói chuyện")) {
               Notifier.selectNpcOption(targetNpc, i, 0);
               GameFlags.awaitQuestUpdate();
               return;
            }
         }
         return;
      case 1:
         // Each objective of this quest is one dialogue answer sent to the NPC. Every answer waits
         // for the quest update before the next tick reads the new stepIndex.
         if (p.quest.stepIndex == 0) {
            Notifier.selectNpcOption(targetNpc, 0, 0);
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
         } else if (p.quest.stepIndex == 1) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
            GameFlags.awaitQuestUpdate();
         } else if (p.quest.stepIndex == 2) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
         } else if (p.quest.stepIndex == 3) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
         } else if (p.quest.stepIndex == 4) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
            GameFlags.awaitQuestUpdate();
         }
         break;
      case 2:
         if (p.quest.stepIndex == 0) {
            // Slot 0 is used only when it holds an item, but the wait runs either way, so an empty
            // slot still costs one quest-update wait.
            if (p.slots[0] != null) {
               NetworkManager.getInstance().useItem(0);
            }

            GameFlags.awaitQuestUpdate();
         } else if (p.quest.stepIndex == 1) {
            // The hunting pattern used throughout: when already on the map, collect and attack for
            // one tick and return; otherwise travel there first. Hunting moves pass -1 as the
            // second moveAndWait argument, and NPC visits pass -2.
            if (MapManager.mapId == 22) {
               tickPickup(-1);
               this.tickAttack(0, 1);
               return;
            }

            this.moveAndWait(22, -1, -1, -1);
         }
         break;
      case 3:
         if (p.quest.stepIndex == 0) {
            // Pauses two seconds before talking to NPC 4 and sending the command, then waits for
            // the quest update like the other dialogue steps.
            Platform.sleep(2000L);
            Notifier.selectNpcOption(4, 0, 0);
            NetworkManager.getInstance().sendCommand(9, 0, 3);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 1) {
            if (p.slots[0] != null) {
               NetworkManager.getInstance().useItem(0);
            }

            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 2) {
            if (MapManager.mapId == 23) {
               tickPickup(-1);
               this.tickAttack(1, 1);
               return;
            }

            this.moveAndWait(23, -1, -1, -1);
            return;
         }

         if (p.quest.stepIndex == 3) {
            if (MapManager.mapId == 23) {
               tickPickup(-1);
               this.tickAttack(2, 1);
               return;
            }

            this.moveAndWait(23, -1, -1, -1);
            return;
         }
         break;
      case 4:
         // Objectives here switch maps: objectives 0 and 1 hunt on map 21, and objective 2 hunts
         // on map 23.
         if (p.quest.stepIndex == 0) {
            if (MapManager.mapId == 21) {
               tickPickup(-1);
               this.tickAttack(-1, 1);
               return;
            }

            this.moveAndWait(21, -1, -1, -1);
            return;
         }

         if (p.quest.stepIndex == 1) {
            if (MapManager.mapId == 21) {
               // tickPickup gets -1 on most steps and a specific value (209, 210, 211) on some.
               // Keep each value paired with its step.
               tickPickup(209);
               this.tickAttack(3, 1);
               return;
            }

            this.moveAndWait(21, -1, -1, -1);
            return;
         }

         if (p.quest.stepIndex == 2) {
            if (MapManager.mapId == 23) {
               tickPickup(210);
               this.tickAttack(4, 1);
               return;
            }

            this.moveAndWait(23, -1, -1, -1);
            return;
         }
         break;
      case 5:
         if (p.quest.stepIndex == 0) {
            if (MapManager.mapId == 20) {
               tickPickup(-1);
               this.tickAttack(3, 1);
               return;
            }

            this.moveAndWait(20, -1, -1, -1);
            return;
         }

         if (p.quest.stepIndex == 1) {
            if (MapManager.mapId == 20) {
               tickPickup(211);
               this.tickAttack(54, 1);
               return;
            }

            this.moveAndWait(20, -1, -1, -1);
            return;
         }
         break;
      case 6:
         if (p.quest.stepIndex == 0) {
            if (MapManager.mapId == 26) {
               tickPickup(-1);
               this.tickAttack(-1, 1);
               return;
            }

            this.moveAndWait(26, -1, -1, -1);
            return;
         }

         // These three objectives only travel, to maps 2, 71 and 26, with a half-second pause
         // after each. No NPC action or quest-update wait follows.
         if (p.quest.stepIndex == 1) {
            super.moveAndWait(2, -2, -1, -1);
            Platform.sleep(500L);
            return;
         }

         if (p.quest.stepIndex == 2) {
            super.moveAndWait(71, -2, -1, -1);
            Platform.sleep(500L);
            return;
         }

         if (p.quest.stepIndex == 3) {
            super.moveAndWait(26, -2, -1, -1);
            Platform.sleep(500L);
            return;
         }
         break;
      case 7:
         // Objective 0 hunts on map 71. The remaining objectives walk to the target map and then
         // answer the NPC's dialogue in a fixed sequence of option indices.
         if (p.quest.stepIndex == 0) {
            if (MapManager.mapId == 71) {
               tickPickup(-1);
               this.tickAttack(-1, 1);
               return;
            }

            this.moveAndWait(71, -1, -1, -1);
            return;
         }

         if (p.quest.stepIndex == 1) {
            // Only the first dialogue objective walks to the NPC. The later ones assume the player
            // is still beside it.
            super.moveAndWait(targetMap, -2, -1, -1);
            Notifier.selectNpcOption(targetNpc, 0, 0);
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 2) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 3) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 4) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 5) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 6) {
            // Objectives 6 and 11 open the NPC's menu again before answering, unlike their
            // neighbours, which send the action directly.
            Notifier.selectNpcOption(targetNpc, 0, 0);
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 7) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 8) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 9) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 10) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 11) {
            Notifier.selectNpcOption(targetNpc, 0, 0);
            NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 12) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 13) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 14) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 2, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }

         if (p.quest.stepIndex == 15) {
            NetworkManager.getInstance().sendNpcAction(targetNpc, 1, -1);
            GameFlags.awaitQuestUpdate();
            return;
         }
         break;
      case 8:
         // After the first hunt, every other objective of this last quest is handled the same way.
         // The code walks to the target NPC, prepares it, picks its talk option as in case 0, and
         // waits one more second after the quest update.
         if (p.quest.stepIndex == 0) {
            if (MapManager.mapId == 26) {
               tickPickup(-1);
               this.tickAttack(-1, 1);
               return;
            }

            this.moveAndWait(26, -1, -1, -1);
            return;
         }

         super.moveAndWait(targetMap, -2, -1, -1);
         Notifier.prepareNpc(targetNpc);

         UnitType npcType = AnimatedUnit.unitTypes[targetNpc];

         for(int i = 0; i < npcType.texts.length; ++i) {
            if (npcType.texts[i][0].equals("Nói chuyện")) {
               Notifier.selectNpcOption(targetNpc, i, 0);
               GameFlags.awaitQuestUpdate();
               Platform.sleep(1000L);
               return;
            }
         }
      }

   }

   @Override
   public final void onTick() {
      Player p = Player.local();
      // Checked before anything else, so a finished chain only reports completion and hands
      // control back through GameConfig.finishCurrent on each tick.
      if (this.isFinished(p)) {
         Notifier.showMessage("Xong!");
         GameConfig.finishCurrent();
      } else {
         byte targetMap;
         byte targetNpc;
         // Target map and NPC are read fresh each tick, so the accept and hand-in branches follow
         // whatever Notifier currently points at.
         targetMap = Notifier.getTargetMap();
         targetNpc = Notifier.getTargetNpc();
         // A dead player is revived before any quest logic runs, so no step ever acts while hp is
         // zero or below.
         if (Player.local().hp <= 0) {
            AutoPlayer.refreshAndWait(false);
         } else if (p.quest == null) {
            if (MapManager.mapId != targetMap) {
               super.moveAndWait(targetMap, -2, -1, -1);
            } else {
               Notifier.selectNpcOption(targetNpc, 0, 0);
               NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
               GameFlags.awaitQuestUpdate();
               targetZone = -1;
            }
         } else if (p.quest.stepIndex >= p.quest.steps.length - 1) {
            if (MapManager.mapId != targetMap) {
               super.moveAndWait(targetMap, -2, -1, -1);
            } else {
               Notifier.selectNpcOption(targetNpc, 0, 0);
               NetworkManager.getInstance().sendNpcAction(targetNpc, 0, -1);
               GameFlags.awaitQuestUpdate();
               targetZone = -1;
            }
         } else {
            this.runStep(p, targetMap, targetNpc);
         }
      }
   }

   @Override
   public String toString() {
      // Label shown for this automation in menus.
      return "Auto Nhiệm Vụ 10";
   }
}
