/*
 * Builds one read-only field per ShortcutSettings id, which records the name of the key pressed in
 * it. onInitialize loads the stored keys and claims them in ShortcutSettingsObserver under this
 * page's title. onValidate rejects a key used twice on this page or owned by another page. onSave
 * writes every field back, with an empty string where no key is set.
 */
package norvivex.dc.window.settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import norvivex.Globals;
import norvivex.dc.component.settings.LabelField;
import norvivex.service.ShortcutSettings;
import norvivex.settings.SettingsPresenter;

/**
 * Settings page for the keyboard shortcuts of ShortcutSettings. A field takes the key pressed in
 * it (stored as KeyCode.getName()); Backspace or Delete clears it.
 */
public class ShortcutSettingsPresenter implements SettingsPresenter {

    /**
     * Setting id → name, in the order ShortcutSettings registers them. The names give the label
     * keys "shortcut_" + name.
     */
    private static final Map<Integer, String> SHORTCUTS = new LinkedHashMap<>();

    static {
        // Insertion order decides the order of the fields on the page, because both this map and
        // the fields map are LinkedHashMaps.
        SHORTCUTS.put(ShortcutSettings.PTT, "ptt");
        SHORTCUTS.put(1, "chat");
        SHORTCUTS.put(2, "ofs");
        SHORTCUTS.put(3, "dguc");
        SHORTCUTS.put(4, "emergencyJournal");
        SHORTCUTS.put(5, "loneWorker");
        SHORTCUTS.put(6, "journal");
        SHORTCUTS.put(7, "serverRecord");
        SHORTCUTS.put(8, "record");
        SHORTCUTS.put(9, "fptt");
        SHORTCUTS.put(10, "emctt");
        SHORTCUTS.put(11, "detailedMap");
        SHORTCUTS.put(12, "callQueue");
        SHORTCUTS.put(13, "indoor");
        SHORTCUTS.put(ShortcutSettings.SWITCH_AUDIO_DEVICE, "audioDeviceSwitch");
        SHORTCUTS.put(ShortcutSettings.SWITCH_ZONE, "zoneSwitch");
        SHORTCUTS.put(ShortcutSettings.FIRST_TO_ANSWER, "firstToAnswer");
        SHORTCUTS.put(ShortcutSettings.DECLINE_DYNAMIC_CALL, "declineDynamicCall");
    }

    private final ShortcutSettings settings;
    private final ScrollPane view = new ScrollPane();
    /**
     * Keyed by setting id in the same order as SHORTCUTS, so load, validate and save all visit the
     * fields in page order.
     */
    private final Map<Integer, LabelField> fields = new LinkedHashMap<>();

    public ShortcutSettingsPresenter(ShortcutSettings settings) {
        this.settings = settings;

        VBox box = new VBox(10);
        box.setPadding(new Insets(20));
        for (Map.Entry<Integer, String> shortcut : SHORTCUTS.entrySet()) {
            LabelField field = new LabelField(Globals.getLocalisedString("shortcut_" + shortcut.getValue()));
            // Being non-editable, the field cannot take typed text; its text changes only through
            // the key handler below.
            field.getUiTextField().setEditable(false);
            field.getUiTextField().setOnKeyPressed(event -> {
                KeyCode code = event.getCode();
                // For example, pressing F5 stores "F5", and Backspace or Delete leaves the field
                // empty, meaning no shortcut.
                field.setText(code == KeyCode.BACK_SPACE || code == KeyCode.DELETE ? "" : code.getName());
                // Consuming the event stops it from also reaching the field's ancestors, such as
                // the ScrollPane.
                event.consume();
            });
            fields.put(shortcut.getKey(), field);
            box.getChildren().add(field);
        }
        view.setContent(box);
        view.setFitToWidth(true);
    }

    @Override
    public String getTitle() {
        return Globals.getLocalisedString("shortcut_settings");
    }

    @Override
    public Node getView() {
        return view;
    }

    @Override
    public void onInitialize() {
        for (Map.Entry<Integer, LabelField> field : fields.entrySet()) {
            String shortcut = settings.getApplicationSetting(field.getKey());
            // A missing setting is shown as an empty field instead of null.
            field.getValue().setText(StringUtils.defaultString(shortcut));
            // The result is ignored here; the claim only makes this page's stored keys visible to
            // the other pages' validation.
            ShortcutSettingsObserver.shortcutValidate(shortcut, getTitle());
        }
    }

    @Override
    public void onOpened() {
    }

    /**
     * A key may be given to one shortcut only, on this page and on the other pages that claim
     * shortcuts.
     */
    @Override
    public String onValidate() {
        // This map records which key strings are already used by an earlier field on this page.
        Map<String, Integer> used = new HashMap<>();
        for (Map.Entry<Integer, LabelField> field : fields.entrySet()) {
            String shortcut = field.getValue().getText();
            if (StringUtils.isBlank(shortcut)) {
                continue;
            }
            // put returns the id that held the key before; for example, "F1" on both ptt and chat
            // returns the ptt id while chat is checked, and the page reports "F1".
            Integer other = used.put(shortcut, field.getKey());
            if (other != null) {
                return String.format(Globals.getLocalisedString("shortcut_used_twice"), shortcut);
            }
            // The claim uses this page's title, so keys the page claimed itself on initialise do
            // not count as conflicts.
            String owner = ShortcutSettingsObserver.shortcutValidate(shortcut, getTitle());
            if (owner != null) {
                return String.format(Globals.getLocalisedString("shortcut_used_by"), shortcut, owner);
            }
        }
        return null;
    }

    @Override
    public boolean onSave() {
        boolean ok = true;
        for (Map.Entry<Integer, LabelField> field : fields.entrySet()) {
            // The non-short-circuit &= keeps saving the remaining fields after a failed put, and
            // the result is true only if every put succeeded.
            ok &= settings.putApplicationSetting(field.getKey(), StringUtils.defaultString(field.getValue().getText()));
        }
        return ok;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }
}
