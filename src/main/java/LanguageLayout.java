/**
 * Each refreshLanguage call increments a static counter; from the seventh call on, it resets the
 * display and shows the language screen when the stored indLanguage is at most 0, otherwise the
 * main screen.
 */
public final class LanguageLayout extends Layout {
    public static int refreshCount;

    public final void refreshLanguage() {
        if (LanguageLayout.refreshCount++ > 5) {
            if (Storage.getInt("indLanguage") <= 0) {
                Config.resetDisplay();
                Config.languageScreen.show();
            } else {
                Config.resetDisplay();
                Config.mainScreen.show();
            }
        }
    }
}
