/*
 * Builds a settings page with a drop-down of language titles, shows the stored language, and
 * writes the chosen title back when the page is saved. getView creates the menu button that every
 * later callback reads, so it must run before onInitialize, onSave and isNeedRestartApplication.
 * Picking a menu item only changes the button's caption; nothing is stored until onSave copies
 * that caption into LanguageSettings under LANGUAGE_ID. isNeedRestartApplication compares the
 * caption with the currently selected language to decide whether a restart is needed.
 */
package norvivex.dc.window.settings.language;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.service.LanguageSettings;
import norvivex.settings.SettingsPresenter;

/**
 * <h1>LanguageSettingsPresenter</h1>
 * <p>
 * Settings presenter for language application
 */
public class LanguageSettingsPresenter implements SettingsPresenter {

    private static final Logger logger = LoggerFactory.getLogger(LanguageSettingsPresenter.class.getName());
    private static final String PATH_CSS_MENU_BUTTON = "/css/components/standard/menu_button.css";
    private static final String PATH_CSS_UI_HBOX_LANGUAGE = "/css/components/language_settings_h_box.css";
    private static final String ID_UI_HBOX_LANGUAGE = "uiHBoxLanguage";
    private static final String LOG_LANGUAGE_SAVED = "Language saved. Language is %s. To apply the setting, restart the application";
    private static final String ID_CSS_MENU_BUTTON = "menuButton";
    private final LanguageSettings languageSettings;
    /**
     * Created in getView and null until then, so any callback that reads it depends on getView
     * having run first.
     */
    private MenuButton menuButton;

    public LanguageSettingsPresenter(LanguageSettings languageSettings) {
        this.languageSettings = languageSettings;
    }

    @Override
    public String getTitle() {
        return Globals.mBundle.getString("language_settings");
    }

    @Override
    public Node getView() {
        // createMenuButton already assigns the field, so this assignment stores the same instance
        // again.
        menuButton = createMenuButton();
        HBox uiHBoxLanguage = new HBox(menuButton);
        uiHBoxLanguage.getStylesheets().add(PATH_CSS_UI_HBOX_LANGUAGE);
        uiHBoxLanguage.setId(ID_UI_HBOX_LANGUAGE);

        return uiHBoxLanguage;
    }

    @Override
    public void onInitialize() {
        // The stored value becomes the caption as-is, so it only matches a menu entry if it was
        // saved from one of the localised titles.
        menuButton.setText(languageSettings.getApplicationSetting(LanguageSettings.LANGUAGE_ID));
    }

    @Override
    public void onOpened() {
        return;
    }

    @Override
    public String onValidate() {
        // Returns null in every state; no check is made before saving.
        return null;
    }

    @Override
    public boolean onSave() {
        String languageTitle = menuButton.getText();
        // Stores the visible caption, which is a localised title rather than a code; picking the
        // item labelled from "language_fi" stores that label's text.
        languageSettings.putApplicationSetting(LanguageSettings.LANGUAGE_ID, languageTitle);
        // Logged at warn level because the new language only takes effect after a restart.
        logger.warn(String.format(LOG_LANGUAGE_SAVED, languageTitle));
        return true;
    }

    @Override
    public void onCancel() {
        return;
    }

    @Override
    public boolean isNeedRestartApplication() {
        String applicationSetting = languageSettings.getSelectedLanguage();
        // A null selection becomes "", so with no selected language and a caption of "English" the
        // result is true, while equal strings give false.
        return !StringUtils.defaultString(applicationSetting).equals(menuButton.getText());
    }

    private MenuButton createMenuButton() {
        menuButton = new MenuButton();
        menuButton.setId(ID_CSS_MENU_BUTTON);
        menuButton.getStylesheets().add(PATH_CSS_MENU_BUTTON);

        ObservableList<MenuItem> menuItemList = createMenuItemList();
        menuButton.getItems().addAll(menuItemList);

        return menuButton;
    }

    /**
     * Thirty items, each labelled by looking its key up through Globals in the current locale; the
     * order of this list is the order of the menu.
     */
    private ObservableList<MenuItem> createMenuItemList() {
        ObservableList<MenuItem> menuItemList = FXCollections.observableArrayList();
        menuItemList.addAll(new MenuItem(Globals.getLocalisedString("language_en")),
                new MenuItem(Globals.getLocalisedString("language_fa")),
                new MenuItem(Globals.getLocalisedString("language_fi")),
                new MenuItem(Globals.getLocalisedString("language_fr")),
                new MenuItem(Globals.getLocalisedString("language_de")),
                new MenuItem(Globals.getLocalisedString("language_el")),
                new MenuItem(Globals.getLocalisedString("language_it")),
                new MenuItem(Globals.getLocalisedString("language_ru")),
                new MenuItem(Globals.getLocalisedString("language_he")),
                new MenuItem(Globals.getLocalisedString("language_es")),
                new MenuItem(Globals.getLocalisedString("language_pt")),
                new MenuItem(Globals.getLocalisedString("language_pt_BR")),
                new MenuItem(Globals.getLocalisedString("language_tr")),
                new MenuItem(Globals.getLocalisedString("language_nl")),
                new MenuItem(Globals.getLocalisedString("language_zh_CN")),
                new MenuItem(Globals.getLocalisedString("language_zh_HK")),
                new MenuItem(Globals.getLocalisedString("language_zh_TW")),
                new MenuItem(Globals.getLocalisedString("language_cs")),
                new MenuItem(Globals.getLocalisedString("language_sk")),
                new MenuItem(Globals.getLocalisedString("language_hu")),
                new MenuItem(Globals.getLocalisedString("language_pl")),
                new MenuItem(Globals.getLocalisedString("language_ja")),
                new MenuItem(Globals.getLocalisedString("language_ar")),
                new MenuItem(Globals.getLocalisedString("language_hr")),
                new MenuItem(Globals.getLocalisedString("language_id")),
                new MenuItem(Globals.getLocalisedString("language_no")),
                new MenuItem(Globals.getLocalisedString("language_sv")),
                new MenuItem(Globals.getLocalisedString("language_fil")),
                new MenuItem(Globals.getLocalisedString("language_fo")),
                new MenuItem(Globals.getLocalisedString("language_da"))
        );
        for (MenuItem menuItem : menuItemList) {
            // Each lambda captures its own loop item, so every entry puts its own label on the
            // button.
            menuItem.setOnAction((event) -> {
                handleMenuItems(menuItem);
            });
        }
        return menuItemList;
    }

    private void handleMenuItems(MenuItem menuItem) {

        // Only the caption changes here; saving waits for onSave.
        menuButton.setText(menuItem.getText());
    }
}
