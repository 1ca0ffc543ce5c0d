/**
 * Keeps the chat tabs as MessageLog objects in one list, tracks which tab is selected, and holds
 * the ignore list for one shared manager. The constructor builds six fixed tabs, with the system
 * tab at index 0 and the whisper tab at index 5, and seeds some of them with intro lines taken
 * from Strings. Incoming text goes through addMessage or addSystemMessage, which find a tab by its
 * owner name. addMessage creates a type-2 tab when no name matches, and both flag MailScreen while
 * its panel is closed. reset drops the shared instance, so the next getInstance builds fresh tabs.
 */
public final class ChatManager {
   public SyncVector tabs = new SyncVector();
   private static volatile ChatManager instance;
   /**
    * Index into tabs, starting at 0, which is the system tab the constructor adds first. Callers
    * of setSelectedIndex must keep it in range, because getSelectedTab does no range check.
    */
   public int selectedIndex = 0;
   /**
    * Restored from Storage as true only when the stored value is 1; setBlockGlobalChat writes 1 or
    * -1.
    */
   public static volatile boolean blockGlobalChat = Storage.getInt("blockGlobalChat") == 1;
   public static boolean blockFlagA;
   public static boolean blockFlagB;
   public static boolean blockFlagC;
   /**
    * Names are compared with String.equals, so matching is case-sensitive. Entries added through
    * addIgnored stay unique.
    */
   public SyncVector ignoredNames = new SyncVector();
   public static final String SYSTEM_TAB = "H\u1ec7 Th\u1ed1ng";
   public static final String WHISPER_TAB = "Tin nh\u1eafn ri\u00eang";

   /**
    * Moves forward with wrap-around. With six tabs, index 5 becomes 6, which is past the last
    * index 5, so it resets to 0.
    */
   public final void nextTab() {
      ++this.selectedIndex;
      if (this.selectedIndex > this.tabs.size() - 1) {
         this.selectedIndex = 0;
      }

   }

   /**
    * Moves back with wrap-around. Index 0 becomes -1 and is then set to the last index, which is 5
    * with six tabs.
    */
   public final void prevTab() {
      --this.selectedIndex;
      if (this.selectedIndex < 0) {
         this.selectedIndex = this.tabs.size() - 1;
      }

   }

   public final void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
   }

   public final void selectTab(MessageLog tab) {
      this.selectedIndex = this.tabs.indexOf(tab);
   }

   /**
    * createTab appends at the end, so calling this right after it selects the newest tab.
    */
   public final void selectLastTab() {
      this.selectedIndex = this.tabs.size() - 1;
   }

   /**
    * Double-checked lazy creation. The volatile field is read into a local once outside the lock
    * and again inside it, so only one manager is built even when threads race, and the common path
    * takes no lock.
    */
   public static ChatManager getInstance() {
      ChatManager result = instance;
      if (result == null) {
         synchronized(ChatManager.class) {
            result = instance;
            if (result == null) {
               instance = result = new ChatManager();
            }
         }
      }

      return result;
   }

   /**
    * Reads the instance without creating one, so it returns false before getInstance has run.
    * tabAt gives null for an out-of-range index instead of failing.
    */
   public static boolean isSelected(MessageLog tab) {
      ChatManager manager;
      return (manager = instance) != null && manager.tabAt(manager.selectedIndex) == tab;
   }

   public static void setBlockGlobalChat(boolean block) {
      blockGlobalChat = block;
      Storage.putInt("blockGlobalChat", block ? 1 : -1);
   }

   /**
    * Loads Strings on demand. Each tab name comes from element 0 of its text array, with a fixed
    * name used when the array is missing, empty or starts with null.
    */
   public ChatManager() {
      if (Strings.zoneChatTexts == null) {
         Strings.load();
      }

      String zoneName = Strings.zoneChatTexts != null && Strings.zoneChatTexts.length > 0 && Strings.zoneChatTexts[0] != null ? Strings.zoneChatTexts[0] : "Khu";
      String worldName = Strings.worldChatTexts != null && Strings.worldChatTexts.length > 0 && Strings.worldChatTexts[0] != null ? Strings.worldChatTexts[0] : "Th\u1ebf gi\u1edbi";
      String clanName = Strings.clanChatTexts != null && Strings.clanChatTexts.length > 0 && Strings.clanChatTexts[0] != null ? Strings.clanChatTexts[0] : "Gia t\u1ed9c";
      String groupName = Strings.groupChatTexts != null && Strings.groupChatTexts.length > 0 && Strings.groupChatTexts[0] != null ? Strings.groupChatTexts[0] : "Nh\u00f3m";
      // The order here fixes the indices: system 0, zone 1, world 2, clan 3, group 4, whisper 5.
      // The second argument is the tab type, and the whisper tab's type 2 is the same type
      // addMessage checks.
      this.tabs.addElement(new MessageLog(SYSTEM_TAB, 5));
      this.tabs.addElement(new MessageLog(zoneName, 0));
      this.tabs.addElement(new MessageLog(worldName, 3));
      this.tabs.addElement(new MessageLog(clanName, 4));
      this.tabs.addElement(new MessageLog(groupName, 1));
      this.tabs.addElement(new MessageLog(WHISPER_TAB, 2));
      MessageLog tab;
      // Extra entries of each text array become intro lines: the world tab takes elements 1 to 3
      // when present, the others only element 1. findTab returns the first tab with a matching
      // name, so if two names were equal, the earlier tab would get the lines.
      if (Strings.worldChatTexts != null && (tab = this.findTab(worldName)) != null) {
         if (Strings.worldChatTexts.length > 1) {
            tab.addText(new StringBuffer().append("c8").append(Strings.worldChatTexts[1]).toString());
         }

         if (Strings.worldChatTexts.length > 2) {
            tab.addText(new StringBuffer().append("c8").append(Strings.worldChatTexts[2]).toString());
         }

         if (Strings.worldChatTexts.length > 3) {
            tab.addText(new StringBuffer().append("c8").append(Strings.worldChatTexts[3]).toString());
         }
      }

      if (Strings.groupChatTexts != null && (tab = this.findTab(groupName)) != null && Strings.groupChatTexts.length > 1) {
         tab.addText(new StringBuffer().append("c8").append(Strings.groupChatTexts[1]).toString());
      }

      if (Strings.clanChatTexts != null && (tab = this.findTab(clanName)) != null && Strings.clanChatTexts.length > 1) {
         tab.addText(new StringBuffer().append("c8").append(Strings.clanChatTexts[1]).toString());
      }

      if (Strings.zoneChatTexts != null && (tab = this.findTab(zoneName)) != null && Strings.zoneChatTexts.length > 1) {
         tab.addText(new StringBuffer().append("c8").append(Strings.zoneChatTexts[1]).toString());
      }

      if ((tab = this.findTab(SYSTEM_TAB)) != null) {
         tab.addText("c8Ch\u00e0o m\u1eebng b\u1ea1n \u0111\u1ebfn v\u1edbi Ninja School!");
      }

   }

   public final void addSystemMessage(String text) {
      // Null or whitespace-only text is dropped. Other text goes to the system tab with the same
      // c8 prefix as the constructor's seed lines.
      if (text != null && !text.trim().equals("")) {
         MessageLog tab = this.findTab(SYSTEM_TAB);
         if (tab != null) {
            tab.addText(new StringBuffer().append("c8").append(text).toString());
            if (!MailScreen.panelOpen) {
               MailScreen.hasUnseenMessages = true;
            }
         }

      }
   }

   /**
    * Linear scan comparing each tab's owner to name. Returns the first match, or null when nothing
    * matches, which includes a null name.
    */
   public final MessageLog findTab(String name) {
      for(int i = 0; i < this.tabs.size(); ++i) {
         MessageLog tab;
         if ((tab = (MessageLog)this.tabs.elementAt(i)).owner.equals(name)) {
            return tab;
         }
      }

      return null;
   }

   public final void addMessage(String tabName, String sender, String text) {
      MessageLog tab;
      // An unknown tab name gets a new type-2 tab appended at the end, so every new name opens its
      // own tab.
      if ((tab = this.findTab(tabName)) == null) {
         tab = this.createTab(tabName);
      }

      // Type-2 tabs pass the tab name along to addWrapped; other tabs pass null.
      tab.addWrapped(sender, text, tab.type == 2 ? tabName : null);
      if (!MailScreen.panelOpen) {
         MailScreen.hasUnseenMessages = true;
      }

      // Private messages are also copied into the shared whisper tab.
      if (tab.type == 2 && !WHISPER_TAB.equals(tabName)) {
         // The name check above matters because the whisper tab is itself type 2. Without it, a
         // message sent to that tab would be added to it twice.
         tab = this.findTab(WHISPER_TAB);
         if (tab != null) {
            tab.addWrapped(sender, text, tabName);
         }
      }

   }

   public final MessageLog getSelectedTab() {
      // Unlike tabAt there is no range check here, so selectedIndex must point at an existing tab.
      return (MessageLog)this.tabs.elementAt(this.selectedIndex);
   }

   public final MessageLog tabAt(int index) {
      return index >= 0 && index < this.tabs.size() ? (MessageLog)this.tabs.elementAt(index) : null;
   }

   public final MessageLog createTab(String name) {
      // New tabs are type 2, so addMessage also copies their messages into the whisper tab. The
      // c2-prefixed notice line is added only while Config.hidePrivateChatNotice is off.
      MessageLog tab = new MessageLog(name, 2);
      if (!Config.hidePrivateChatNotice) {
         tab.addText(new StringBuffer().append("c2").append(Strings.privateChatNotice).toString());
      }
      // Appended last, so after this call its index is tabs.size() - 1.
      this.tabs.addElement(tab);
      return tab;
   }

   /**
    * Returns early for a name already present, so the list holds no duplicates when it is filled
    * only through this method.
    */
   public final void addIgnored(String name) {
      for(int i = 0; i < this.ignoredNames.size(); ++i) {
         if (((String)this.ignoredNames.elementAt(i)).equals(name)) {
            return;
         }
      }

      this.ignoredNames.addElement(name);
   }

   public final boolean isIgnored(String name) {
      for(int i = 0; i < this.ignoredNames.size(); ++i) {
         if (((String)this.ignoredNames.elementAt(i)).equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Removes only the first match, which is enough when entries came through addIgnored.
    */
   public final void removeIgnored(String name) {
      for(int i = 0; i < this.ignoredNames.size(); ++i) {
         if (((String)this.ignoredNames.elementAt(i)).equals(name)) {
            this.ignoredNames.removeElementAt(i);
            return;
         }
      }

   }

   /**
    * Drops the shared manager without clearing its tabs. The next getInstance builds a new one
    * holding only the constructor's seed lines.
    */
   public static void reset() {
      instance = null;
      MailScreen.reset();
   }

   /**
    * Does nothing, and creates no manager, when none exists. Otherwise it empties every tab while
    * holding the tabs list's monitor, so code synchronizing on the same list waits until all tabs
    * are cleared.
    */
   public static void clearAllTabs() {
      ChatManager manager;
      if ((manager = instance) == null) {
         return;
      }

      synchronized(manager.tabs) {
         for(int i = 0; i < manager.tabs.size(); ++i) {
            ((MessageLog)manager.tabs.elementAt(i)).clear();
         }

      }
   }
}
