package norvivex.plugins.favorite_ptt.view.configurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;
import javafx.stage.Popup;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import norvivex.Globals;
import norvivex.dc.common.ApplicationTypeUtil;
import norvivex.dc.common.Callback;
import norvivex.dc.common.StringUtil;
import norvivex.dc.component.settings.ColorPickerField;
import norvivex.dc.component.settings.ComboBoxField;
import norvivex.dc.component.settings.LabelField;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.favorite_ptt.FavoritePtt;
import norvivex.plugins.favorite_ptt.FavoritePttPlugin;
import norvivex.plugins.phone_book.view.PhoneBookTargetPicker;
import norvivex.plugins.sip_bridge.SipBridgePlugin;
import norvivex.plugins.sip_bridge.SipCallBridgeController;
import norvivex.plugins.sip_bridge.model.AddressingMode;
import norvivex.plugins.sip_bridge.model.TetraAddressFormatter;
import norvivex.plugins.sip_bridge.model.TetraTileMode;
import norvivex.plugins.sip_bridge.view.SipBridgeSettingsPresenter;
import norvivex.plugins.user_monitoring.UserMonitoringPlugin;
import norvivex.plugins.workgroups.Workgroup;
import norvivex.plugins.workgroups.WorkgroupsPlugin;

public class FavoritePttConfiguratorDialog {

    /**
     * Most inner controls use 268 px, which is WIDTH minus both paddings: 300 - 2 * 16.
     */
    public static final double WIDTH = 300;
    public static final double PADDING_LEFT_RIGHT = 16;

    /**
     * Высота скроллируемой зоны со списком выбранных участников (макс.).
     * При большом размере окна растёт до этого значения, дальше появляется скролл.
     */
    private static final double CHIPS_DEFAULT_HEIGHT = 140;

    /** Минимально допустимая высота области участников (если chrome диалога не позволяет). */
    private static final double CHIPS_MIN_CAP = 56;

    /**
     * Примерно высота "хрома" диалога: title + кнопки + отступы + label + поле + счётчик.
     * Используется для расчёта ограничения по высоте окна.
     */
    private static final double CHIPS_DIALOG_OVERHEAD = 560;

    /**
     * Префикс, используемый для сохранения режима поиска пользователей по алиасу, в состояние FPTT кнопки.
     */
    public static final String BY_ALIAS_STAMP = "BY_ALIAS:";

    /**
     * Префикс, используемый для сохранения режима поиска пользователей по имени рабочей группы, в состояние FPTT кнопки.
     */
    public static final String BY_WORKGROUP_STAMP = "BY_WORKGROUP:";

    /**
     * These localized strings are the display values of toggleFieldAliasIds and are compared by
     * equals. They are never persisted.
     */
    private final String BY_IDS = FavoritePttPlugin.getResourceByName("user_ids");

    private final String BY_ALIAS = FavoritePttPlugin.getResourceByName("users_by_alias");

    private final String BY_WORKGROUP = FavoritePttPlugin.getResourceByName("users_by_workgroup");

    @NotNull private final List<DropUserLabel> allUsers;

    /**
     * Индекс смены расположения список выбора пользователей.
     */
    private int forByFieldIndex = 5;


    /**
     * Поле для ввода названия.
     */
    private final LabelField nameField;

    /**
     * Выбор цвета.
     */
    private final ColorPickerField colorPickerField;

    /**
     * Поле для отображения порядка вывода Ptt кнопки.
     */
    private final LabelField orderField;

    /**
     * Выпадающий список для выбора типа Ptt кнопки.
     */
    private final ComboBoxField<FavoritePtt.Type> typeComboBoxField;

    /**
     * Выпадающий список для выбора канала.
     */
    private final ComboBoxField<Channel> channelComboBoxField;

    /**
     * Выпадающие списки для выбора 3-х каналов для прослушки.
     */
    private final ComboBoxField<Channel>
            channelL1ComboBoxField,
            channelL2ComboBoxField,
            channelL3ComboBoxField;

    /**
     * Добавление статус сообщений.
     */
    private final StatusMessagePanel statusMessagesPanel;

    /**
     * Поле с пользователями.
     */
    private final TextField userIdsField;

    /**
     * Поле для ввода SIP или TETRA номера, к которому нужно звонить.
     */
    private final LabelField sipResource;

    /**
     * Пикер из телефонной книги — кнопка-чип поверх поля sipResource.
     * Виден только для типа SIP_CALL.
     */
    private final PhoneBookTargetPicker phoneBookPicker;

    /**
     * Режим адресации TETRA-абонента (см.
     * {@link norvivex.plugins.sip_bridge.model.AddressingMode}). Виден
     * только для FavoritePtt.Type.TETRA_CALL.
     */
    private final ComboBox<TetraTileMode> tetraModeCombo;

    /**
     * Блок выбора шлюзов для LXR звонка.
     */
    private final VBox lxrGateBox;

    /**
     * Обёртка над полями для отображения списока добавленных шлюзов-участников создаваемого/редактируемого группового звонка.
     */
    private final ObservableList<DropUserLabel> selectedGateList;

    /**
     * Обёртка над полем ввода для шлюзов.
     */
    private final AnchorPane lxrFieldPane;
    private final FlowPane lxrFPane;

    /**
     * Поле для ввода из которого можно выбирать шлюз.
     */
    private final TextField lxrGate;

    /**
     * Поле для ввода LXR номера, к которому нужно звонить.
     */
    private final LabelField lxrResource;

    /**
     * Информационное сообщение для режима USER_MONITORING (ограничение на число пользователей).
     */
    private final Label userMonitoringInfoLabel;

    /**
     * Обёртка над полем ввода для пользователей.
     */
    private final AnchorPane fieldPane;

    /**
     * Всплывающий список пользователей для выбора участников.
     */
    private final ListView<DropUserLabel> usersList = new ListView<>();

    /**
     * Обёртка над полями для отображения списока участников создаваемого/редактируемого группового звонка.
     */
    private final ObservableList<DropUserLabel> selectedUsersList;

    /**
     * Поле для отображения выбранных участников.
     */
    private final FlowPane fPane;

    /**
     * Блок выбора пользователей: счётчик, выбранные участники и поле {@link FavoritePttConfiguratorDialog#userIdsField}.
     * @see FavoritePttConfiguratorDialog#plPane
     */
    private final VBox userListVbox;

    /**
     * Список пользователей, доступных для выбора.
     */
    private List<DropUserLabel> users;

    /**
     * Поле для выбора пользователей по алиасу.
     */
    private final ComboBox<String> userAliasField;

    /**
     * Поле для задания таймаута звонка.
     */
    private final LabelField timeoutField;

    /**
     * Кнопка "Сохранить".
     */
    private final Button saveButton;

    /**
     * Кнопка "Удалить".
     */
    private final Button removeButton;

    /**
     * Общий VBox для Dialog.
     */
    private final VBox wrapper;

    /**
     * Корневой элемент вёрстки.
     */
    private final VBox dialog;

    /**
     * Поле-переключатель для выбора поиска пользователей по алиасу или ID.
     */
    private final ComboBox<String> toggleFieldAliasIds;

    /**
     * Поле для выбора пользователей по имени рабочей группы.
     */
    private final ComboBox<String> userWorkgroupField;

    /**
     * Индекс страницы на которой был диалог открыт (на уровне tile'es).
     */
    private Integer pageIndex = 0;

    /**
     * Путь к пользовательской функциональной кнопке на странице (в дереве вложенных страниц нижнего уровня).
     */
    private String chain = "";

    /**
     * Цвет по умолчанию.
     */
    public static final String defaultColor = "#cccccc";

    /**
     * Созданный или редактируемый PTT.
     */
    private FavoritePtt favoritePtt;

    /**
     * Callback, который вызывается при закрытии диалога.
     */
    private Callback onHiding;

    private final Pane plPane;
    /**
     * Pseudo-Класс для ошибки.
     */
    public static PseudoClass errorClass = PseudoClass.getPseudoClass("error");

    /**
     * Условие возможного удаления.
     * <p>Нельзя удалять вновь созданную кнопку (id = 0)</p>.
     */
    boolean canRemove;

    /**
     * Count ID`s of buttons on the tile.
     */
    private Integer countIds = null;

    /**
     * Constructs a new Dialog object.
     * Convert saved by favoritePtt field values to visualized in a proper UI elements.
     *
     * @param favoritePtt Object into which data from the dialog will be saved.
     * @throws Exception When there is no current user for some reason
     */
    public FavoritePttConfiguratorDialog(FavoritePtt favoritePtt, Integer countIds, Integer pageIndex, int parentTotalEntityCount, String chain) throws Exception {
        User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null)
            throw new Exception("Current User is absent!");

        // Вычисляем количество id кнопок
        this.countIds = countIds != null ? countIds + 1 : 1;

        this.favoritePtt = favoritePtt;
        // Only saved buttons (id > 0) can be removed. The remove button is added to the layout
        // only in that case.
        this.canRemove = favoritePtt.getId() > 0;

        // Получаем индекс страницы на которой был открыт диалог создания PTT
        this.pageIndex = pageIndex;
        this.chain = chain;

        // Информационная панель
        statusMessagesPanel = new StatusMessagePanel(null);
        statusMessagesPanel.setMaxWidth(268.0);
        statusMessagesPanel.setPrefWidth(268.0);
        statusMessagesPanel.setMinWidth(Region.USE_PREF_SIZE);

        // Добавляем поле для ввода названия PTT
        nameField = new LabelField(FavoritePttPlugin.getResourceByName("name"));
        nameField.setMaxWidth(268.0);

        // Добавляем выбор цвета PTT
        colorPickerField = new ColorPickerField(950, FavoritePttPlugin.getResourceByName("color"));
        colorPickerField.setMinHeight(42);

        // Добавляем поле для ввода и отображения порядка вызова PTT
        orderField = new LabelField(FavoritePttPlugin.getResourceByName("order"));
        orderField.setMaxWidth(268.0);

        dialog = new VBox();

        // Combobox выбора типа PTT
        typeComboBoxField = new ComboBoxField<>(FavoritePttPlugin.getResourceByName("type"));
        // Изготовление списка доступных типов
        FavoritePtt.Type[] typeList = FavoritePtt.Type.values();
        ObservableList<FavoritePtt.Type> types = FXCollections.observableArrayList();

        //Определяем доступность экстренной связи
        for (FavoritePtt.Type type: typeList){
            // DYNAMIC is hidden on TRPro. EMERGENCY is hidden only when the user's allow_em config
            // is "0", and a missing value counts as "1".
            if ((type == FavoritePtt.Type.DYNAMIC && ApplicationTypeUtil.isTRPro())||
                        (type == FavoritePtt.Type.EMERGENCY && currentUser.getConfigOrDefault("allow_em", "1").equals("0"))) {
                continue;
            }

            // Не отображается кнопки для подстраниц при достижении предельной вложенности
            if (type == FavoritePtt.Type.INNER_PAGE && parentTotalEntityCount >= 5) {
                continue;
            }

            types.add(type);
        }

        typeComboBoxField.setItems(types);
        typeComboBoxField.setCellFactory(param -> new TypeComboBoxCell());
        typeComboBoxField.setConverter(new TypeStringConverter());
        // The first type is selected before the change listener is attached. updateMode() works on
        // wrapper, which is only built later in the constructor. The later setType() call is what
        // triggers updateMode() once the layout exists.
        typeComboBoxField.selectFirst();
        typeComboBoxField.setListener((observable, oldValue, newValue) -> updateMode());

        // Добавляем выбор канала в который будет выполнятся вход
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        List<Channel> channels = new ArrayList<>(channelPlugin.getChannels())
                .stream()
                .filter(channel -> !channel.isTemporary() && !BridgePlugin.isRestrictedChannel(channel))
                .collect(Collectors.toList());
        channelComboBoxField = createChannelComboBoxField(channels, false);

        ObservableList<Channel> channelsWithEmpty = FXCollections.observableArrayList();
        // The placeholder with id -1 stands for "no channel". Only the listen combos get it, and
        // the button cell draws it at half opacity.
        channelsWithEmpty.add(new Channel(-1, FavoritePttPlugin.getResourceByName("not_selected")));
        channelsWithEmpty.addAll(channels);

        // Добавляем выбор каналов для прослушки (3 канала)
        channelL1ComboBoxField = createChannelComboBoxField(channelsWithEmpty, true);
        channelL2ComboBoxField = createChannelComboBoxField(channelsWithEmpty, true);
        channelL3ComboBoxField = createChannelComboBoxField(channelsWithEmpty, true);

        // Добавляем поле для ввода ID пользователей которые будут добавлены
        userIdsField = new TextField();
        userIdsField.getStyleClass().add("user-ids-field");
        AnchorPane.setLeftAnchor(userIdsField, 0.0);
        AnchorPane.setRightAnchor(userIdsField, 0.0);

        // Добавляем поле для ввода номера SIP + кнопка-чип «Из телефонной книги».
        // Видимость управляется updateMode() по типу PTT.
        sipResource = new LabelField(SipBridgePlugin.getResourceByName("sip_number"));
        sipResource.setText(favoritePtt.getSipResource());
        sipResource.setFormatter(SipBridgeSettingsPresenter.getSipNumberTextFormatter());

        // TETRA addressing mode selector — visible only when the tile is a
        // TETRA_CALL, see {@link #updateMode()}.
        tetraModeCombo = new ComboBox<>();
        tetraModeCombo.getStyleClass().add("lxr-combo");
        tetraModeCombo.getItems().addAll(TetraTileMode.values());
        // The saved mode is selected before the selection listener is registered. Otherwise
        // loading would run the listener and strip the call-type prefix from the stored number.
        TetraTileMode savedTetraMode = TetraTileMode.fromFavoritePtt(
                favoritePtt.getSipResource(), favoritePtt.getAddressingMode());
        tetraModeCombo.getSelectionModel().select(savedTetraMode);
        tetraModeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TetraTileMode newMode = newValue;
            if (newMode == null) return;
            // Update the prompt to match the new mode and re-normalise the
            // TextField content: strip any accidentally mixed-in prefix so the
            // user sees a canonical "bare" number matching the new mode. On
            // save, applyAddressingMode() re-adds the right call-type prefix.
            sipResource.setPromptText(SipBridgePlugin.getResourceByName(
                    "addressing_prompt_" + newMode.getAddressingMode().name().toLowerCase()));
            sipResource.setText(TetraAddressFormatter.stripCallTypePrefix(sipResource.getText()));
        });
        // Live-validate the TETRA address as the user types: red outline plus
        // disabled Save button until the address matches the selected mode.
        sipResource.textProperty().addListener((observable, oldValue, newValue) -> validateTetraAddress());

        // attachTo may return null. showPhoneBookPicker() then does nothing.
        phoneBookPicker = PhoneBookTargetPicker.attachTo(sipResource);
        if (phoneBookPicker != null) {
            phoneBookPicker.setMaxWidth(268.0);
        }

        // Добавляем поле выбора шлюза(-ов) для организации гибридного звонка
        lxrGate = new TextField();
        lxrGate.getStyleClass().add("user-ids-field");
        AnchorPane.setLeftAnchor(lxrGate, 0.0);
        AnchorPane.setRightAnchor(lxrGate, 0.0);
        lxrGate.setTextFormatter(SipBridgeSettingsPresenter.getSipNumberTextFormatter());
        lxrGate.setPromptText(SipBridgePlugin.getResourceByName("lxr_gate"));

        // Добавляем поле для ввода номера LXR
        lxrResource = new LabelField(SipBridgePlugin.getResourceByName("lxr_number"));
        lxrResource.setText(favoritePtt.getLxrResource());

        // The 3 formatted here is the same limit enforced when picking users for USER_MONITORING.
        userMonitoringInfoLabel = new Label(String.format(UserMonitoringPlugin.BUNDLE.getString("fptt_user_ids_info"), 3));
        userMonitoringInfoLabel.setPadding(new Insets(0, 0, 4, 0));

        SVGPath plPath = new SVGPath();
        plPath.setContent(Globals.getLocalisedString("mini_plus_icon"));
        plPath.setScaleX(0.75);
        plPath.setScaleY(0.75);
        plPath.setMouseTransparent(true);
        plPane = new Pane(plPath);
        plPane.getStyleClass().add("mini-plus-icon-pane");
        plPane.setMaxHeight(24);
        plPane.setMaxWidth(24);
        plPane.setMinHeight(24);
        plPane.setMinWidth(24);

        AnchorPane.setRightAnchor(plPane, 5.0);
        AnchorPane.setTopAnchor(plPane, 0.0);

        // Выставляю дефолтное значение
        plPane.pseudoClassStateChanged(errorClass, true);
        plPane.setMouseTransparent(true);


        // Инициализация обёртки над списком выбранных шлюзов-участников создаваемого/редактируемого группового звонка.
        selectedGateList = FXCollections.observableArrayList();
        lxrFieldPane = new AnchorPane(lxrGate);
        lxrFPane = new FlowPane();
        lxrGateBox = createUserSelectionTool(lxrFPane, lxrFieldPane);

        // Инициализация обёртки над списком выбранных участников создаваемого/редактируемого группового звонка.
        selectedUsersList = FXCollections.observableArrayList();
        fieldPane = new AnchorPane(userIdsField);
        fPane = new FlowPane();
        userListVbox = createUserSelectionTool(fPane, fieldPane);

        // Инициализация списков выбора пользователей
        allUsers = Globals.SERVICE.getUserManager().getUsers().stream().filter(User::isVisible).map(m -> new DropUserLabel(m.getName(), m.getId())).collect(Collectors.toList());
        users = allUsers;
        usersList.getItems().setAll(users);

        // A single popup serves both the user id field and the gate field. Its position and
        // contents follow whichever field is active.
        Popup p = new Popup();
        p.setAutoHide(true);
        Pane pane = new Pane(usersList);
        pane.getStyleClass().addAll("root", "norvivex-modal-dialog-popup");
        p.getContent().add(pane);
        pane.getStylesheets().add(getClass().getResource("/css/root.css").toExternalForm());
        pane.getStylesheets().add(getClass().getResource("/css/components/custom_dialogs.css").toExternalForm());

        usersList.setMaxHeight(200);

        // Gate candidates are refiltered from allUsers on every focus gain, using
        // UserCheckAsLxrGate on the current User objects.
        lxrGate.focusedProperty().addListener((observable, oldValue, newValue) -> activatePopup(newValue, p, allUsers.stream().filter(u -> SipCallBridgeController.UserCheckAsLxrGate(Globals.SERVICE.getUserManager().getUser(u.getUserId()))).collect(Collectors.toList())));
        userIdsField.focusedProperty().addListener((observable, oldValue, newValue) -> activatePopup(newValue, p, allUsers));

        // plPane is a single node and can have only one parent. So it is detached from both field
        // panes and put back only on the one for the current mode.
        p.setOnShowing(event -> {
            // Переносим кнопку добавления к активному полю ввода
            lxrFieldPane.getChildren().remove(plPane);
            fieldPane.getChildren().remove(plPane);
            if (isSimpleUserSelecting()) {
                fieldPane.getChildren().add(plPane);
            } else {
                lxrFieldPane.getChildren().add(plPane);
            }

            updateUsersListForSelect();

            // localToScreen returns null for a node that is not in a showing scene. The user id
            // field being null means the gate field is the one on screen.
            Point2D p2d = userIdsField.localToScreen(0,0);
            double w = userIdsField.getWidth(), h = userIdsField.getHeight();

            if (p2d == null) {
                p2d = lxrGate.localToScreen(0,0);
                w = lxrGate.getWidth();
                h = lxrGate.getHeight();
            }

            p.setX(p2d.getX());
            p.setY(p2d.getY() + h);
            usersList.setPrefWidth(w);
        });

        // Filter list for each field
        filterTextPropertyChangedListener(p, lxrGate);
        filterTextPropertyChangedListener(p, userIdsField);

        plPane.setOnMouseClicked(event -> {
            // Добавляем все цифры которые есть в поле ввода
            ObservableList<DropUserLabel> list = isSimpleUserSelecting() ? selectedUsersList : selectedGateList;
            // The ids always come from userIdsField, whichever list receives them. Ids already in
            // the list are skipped by userId equality.
            List<Integer> intList = convertToIntegerList(userIdsField.getText());
            List<DropUserLabel> dUsers = new ArrayList<>();
            intList.forEach(itemUser -> {
                DropUserLabel l = new DropUserLabel(itemUser);
                if (!list.contains(l)) dUsers.add(l);
            });
            list.addAll(dUsers);
        });

        // Добавляем поле для поиска пользователей по их алиасу
        List<String> aliases = Globals.SERVICE.getUserManager().getUsers().stream()
                .filter(it -> it.getNameAlias() != null && it.getNameAlias().trim().length() > 0)
                .map(User::getNameAlias)
                .distinct()
                .map(StringUtil::cropLongScreenString)
                .collect(Collectors.toList());
        userAliasField = new ComboBox<>();
        userAliasField.setMaxWidth(268.0);
        userAliasField.setItems(FXCollections.observableList(aliases));
        userAliasField.setPrefWidth(400.0);


        // Добавляем поле для поиска пользователей по их рабочей группе
        WorkgroupsPlugin workgroupsPlugin = Globals.SERVICE.getPluginManager().getPlugin(WorkgroupsPlugin.class);
        List<String> workgroups = workgroupsPlugin.getWorkgroups().stream()
                .map(Workgroup::getName)
                .map(StringUtil::cropLongScreenString)
                .collect(Collectors.toList());
        userWorkgroupField = new ComboBox<>();
        userWorkgroupField.setItems(FXCollections.observableList(workgroups));
        userWorkgroupField.setPrefWidth(400.0);

        // Добавляем комбо бокс для переключения между IDS, ALIAS и WORKGROUP
        List<String> items = new ArrayList<>(Arrays.asList(BY_ALIAS, BY_WORKGROUP, BY_IDS));
        toggleFieldAliasIds = new ComboBox<>();
        toggleFieldAliasIds.setMaxWidth(268.0);
        toggleFieldAliasIds.setItems(FXCollections.observableList(items));
        toggleFieldAliasIds.setPrefWidth(400.0);
        toggleFieldAliasIds.setOnAction(event -> checkUserAliasOrIdsVisibility());

        // Добавляем поле для ввода таймаута
        timeoutField = new LabelField(FavoritePttPlugin.getResourceByName("timeout"));
        timeoutField.setMaxWidth(268.0);

        // Кнопка "Сохранить"
        saveButton = new Button();

        removeButton = new Button();

        // 134 is half of 268, so both buttons fit side by side.
        removeButton.setMaxWidth(134);
        saveButton.setMaxWidth(134);

        // -1 is Region.USE_COMPUTED_SIZE, so the width follows the text up to the maximum.
        removeButton.setPrefWidth(-1);
        saveButton.setPrefWidth(-1);

        HBox buttonBox = new HBox(saveButton);
        buttonBox.setPrefWidth(WIDTH);
        buttonBox.setMaxWidth(WIDTH);
        buttonBox.setMinWidth(Region.USE_PREF_SIZE);
        buttonBox.setPadding(new Insets(0, PADDING_LEFT_RIGHT, 0, PADDING_LEFT_RIGHT));
        buttonBox.setAlignment(Pos.CENTER);
        if (canRemove) buttonBox.getChildren().add(removeButton);
        buttonBox.getStyleClass().add("button-box");

        String titleString = (favoritePtt.getId() == 0)
                ? FavoritePttPlugin.getResourceByName("create_favorite_ptt")
                : FavoritePttPlugin.getResourceByName("edit_favorite_ptt");

        Label titleLabel = new Label(titleString);
        titleLabel.setPrefWidth(268.0);

        Region r = new Region();
        r.getStyleClass().add("close-button");

        Pane pClose = new Pane(r);
        pClose.setPrefHeight(24);
        pClose.setPrefWidth(24);
        pClose.setMinWidth(24);
        pClose.setOnMouseClicked(event -> {
            // The status panel is stopped before the close callback runs. The remove and save
            // handlers follow the same order.
            onClose();
            if (onHiding != null) onHiding.call();
        });

        HBox title = new HBox(titleLabel, pClose);
        title.setPrefWidth(WIDTH);
        title.setMaxWidth(WIDTH);
        title.setMinWidth(Region.USE_PREF_SIZE);
        title.setPrefHeight(32);
        title.getStyleClass().add("title");

        wrapper = new VBox();
        wrapper.setSpacing(16);
        wrapper.getStyleClass().add("wrapper");
        wrapper.setMaxWidth(WIDTH);
        wrapper.setPrefWidth(WIDTH);
        wrapper.setMinWidth(Region.USE_PREF_SIZE);

        wrapper.getChildren().addAll(nameField, colorPickerField, orderField, typeComboBoxField,
                channelComboBoxField, toggleFieldAliasIds, userListVbox, timeoutField);

        dialog.getChildren().addAll(title, wrapper, buttonBox);
        dialog.setSpacing(12);
        dialog.getStyleClass().add("ptt-configurator-wrapper-box");

        // Обновление отображения выбранных элементов при изменении списков
        selectedGateList.addListener((ListChangeListener<DropUserLabel>) c -> {
            // The chips are new DropUserLabel instances, not the list elements themselves, so each
            // chip has its own node. Removal still works because equals compares userId.
            List<DropUserLabel> l = new ArrayList<>();
            selectedGateList.forEach(e -> l.add(new DropUserLabel(e.getName(), e.getUserId())));
            lxrFPane.getChildren().setAll(l);

            // Обновление списка отображаемых пользователей
            updateUsersListForSelect();
        });

        selectedUsersList.addListener((ListChangeListener<DropUserLabel>) c -> {
            List<DropUserLabel> l = new ArrayList<>();
            selectedUsersList.forEach(e -> l.add(new DropUserLabel(e.getName(), e.getUserId())));
            fPane.getChildren().setAll(l);

            // Обновление списка отображаемых пользователей
            updateUsersListForSelect();
        });

        // Позиционирование списка при изменении размера
        lxrFieldPane.boundsInParentProperty().addListener((observable, oldValue, newValue) -> {
            Point2D p2d = lxrGate.localToScreen(0,0);
            p.setX(p2d.getX());
            p.setY(p2d.getY() + lxrGate.getHeight());
        });

        // Both bounds listeners move the same popup under their own field when the layout shifts.
        fieldPane.boundsInParentProperty().addListener((observable, oldValue, newValue) -> {
            Point2D p2d = userIdsField.localToScreen(0,0);
            p.setX(p2d.getX());
            p.setY(p2d.getY() + userIdsField.getHeight());
        });

        // Показ списка при клике на поле ввода
        lxrGate.setOnMouseClicked(event -> {
            // A click reopens the popup only when there is something to pick.
            if (!p.isShowing() && !usersList.getItems().isEmpty()) {
                p.show(dialog.getScene().getWindow(), 0, 0);
            }
        });
        userIdsField.setOnMouseClicked(event -> {
            if (!p.isShowing() && !usersList.getItems().isEmpty()) {
                p.show(dialog.getScene().getWindow(), 0, 0);
            }
        });

        usersList.setOnMouseClicked(event -> {
            ObservableList<DropUserLabel> list = isSimpleUserSelecting() ? selectedUsersList : selectedGateList;
            if (usersList.getSelectionModel().getSelectedItem() == null) return;

            // The limit of 3 matches the number formatted into userMonitoringInfoLabel. It is
            // checked against the type selected in the combo.
            if (getType() == FavoritePtt.Type.USER_MONITORING && list.size() >= 3) {
                return;
            }

            if (!list.contains(usersList.getSelectionModel().getSelectedItem())) {
                list.add(usersList.getSelectionModel().getSelectedItem());
            }
        });

        // The popup is faded out and made click-through instead of hidden when the list is empty.
        // It can stay logically shown while the filtered list is empty.
        usersList.getItems().addListener((InvalidationListener) observable -> {
            if (!usersList.getItems().isEmpty()) {
                p.setOpacity(1.0d);
                usersList.setMouseTransparent(false);
            } else {
                p.setOpacity(0.0d);
                usersList.setMouseTransparent(true);
            }
        });

        String saveButtonText = (favoritePtt.getId() == 0)
                ? FavoritePttPlugin.getResourceByName("create")
                : FavoritePttPlugin.getResourceByName("save");
        setSaveButtonText(saveButtonText);
        setRemoveButtonText(FavoritePttPlugin.getResourceByName("remove"));

        String name = StringUtils.defaultString(favoritePtt.getName());
        String color = StringUtils.defaultString(favoritePtt.getColor(), defaultColor);
        int channelId = favoritePtt.getChannelId();

        // Загружаем каналы
        channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channels = new ArrayList<>(channelPlugin.getChannels())
                .stream()
                .filter(channel -> !channel.isTemporary() && !BridgePlugin.isRestrictedChannel(channel))
                .collect(Collectors.toList());

        // Установка первого канала, если это новая кнопка PTT
        if (favoritePtt.getId() == 0 && channels.size() > 0) {
            Channel channel = channels.get(0);
            channelId = channel.getId();
        }

        setName(name);
        setColor(color);
        setOrder(favoritePtt.getOrder());
        // setType() fires updateMode() through the type listener. It comes before setChannelId(),
        // which reads getType().
        setType(favoritePtt.getType());     // render list items
        setChannelId(channelId);
        if (favoritePtt.getColor() != null) setColor(color);
        setUserIds(favoritePtt.getUserIdsToAdd(), selectedUsersList);
        setGates(favoritePtt.getLxrGate(), selectedGateList);
        setListenChannels(favoritePtt.getListenChannels());         // render list items
        setUserAlias(favoritePtt.getUserAlias());           // render list items
        // Integer division truncates any sub-second part.
        setTimeout(favoritePtt.getTimeout() / 1000);
        updateMode();       // Show or hide UI elements.
    }

    /**
     * Enable/disable the Save button and highlight the TETRA address field
     * whenever the address does not match the currently selected addressing
     * mode. For non-TETRA tiles the button is re-enabled and the highlight
     * cleared, so this is a no-op outside {@link FavoritePtt.Type#TETRA_CALL}.
     */
    private void validateTetraAddress() {
        // sipResource text listeners can fire from the tetraModeCombo listener before saveButton
        // is created. Until then there is nothing to enable or disable.
        if (saveButton == null) return;

        if (getType() != FavoritePtt.Type.TETRA_CALL) {
            sipResource.getUiTextField().pseudoClassStateChanged(errorClass, false);
            saveButton.setDisable(false);
            return;
        }

        TetraTileMode tileMode = tetraModeCombo.getSelectionModel().getSelectedItem();
        AddressingMode mode = (tileMode != null) ? tileMode.getAddressingMode() : AddressingMode.TETRA;
        String stripped = TetraAddressFormatter.stripCallTypePrefix(sipResource.getText());
        boolean valid = TetraAddressFormatter.isValid(mode, stripped);
        sipResource.getUiTextField().pseudoClassStateChanged(errorClass, !valid);
        saveButton.setDisable(!valid);
    }

    /**
     * Проверить, выбираются ли обычные пользователи (а не шлюзы LXR).
     */
    private boolean isSimpleUserSelecting() {
        // This checks reference identity, not list equality. allUsers is only ever assigned as is
        // for the plain user modes. LXR mode always builds a new filtered list, so a gate list
        // never tests as simple selecting, even with the same contents.
        return users == allUsers;
    }

    /**
     * Изменить отображение списка пользователей.
     *
     * @param newValue    Текущий State поля для выбора пользователей.
     * @param p           Элемент {@link javafx.stage.Popup}.
     * @param userslist   Обновлённый список пользователей.
     */
    private void activatePopup(Boolean newValue, Popup p, List<DropUserLabel> userslist) {
        // The emptiness check runs on the previous list before it is swapped, so the popup opens
        // only if that list had entries. On focus loss the popup is always hidden.
        if (newValue && !users.isEmpty()) {
            // Обновление отображаемого списка
            users = userslist;
            usersList.getItems().setAll(users);
            p.show(getWrapper().getScene().getWindow());
        } else {
            p.hide();
        }
    }

    private void filterTextPropertyChangedListener(Popup p, TextField fiels) {
        // Реализуем Listener для Filter Строки
        fiels.textProperty().addListener((observable, oldValue, rawNewValue) -> {

            String newValue = rawNewValue;
            // Each edit first clears the error state and re-enables the plus button. Only the
            // parse at the end of this listener can set the error again, so the final state
            // matches the current text.
            plPane.pseudoClassStateChanged(FavoritePttConfiguratorDialog.errorClass, false);
            plPane.setMouseTransparent(false);

            if (newValue.isEmpty()) {
                usersList.getItems().setAll(users);
                usersList.getItems().removeAll(isSimpleUserSelecting() ? selectedUsersList :selectedGateList);
                if (!p.isShowing()) p.show(dialog.getScene().getWindow(), 0, 0);
            } else {
                ObservableList<DropUserLabel> filteredList = FXCollections.observableArrayList();
                for (DropUserLabel item : users) {
                    // The match is a case-insensitive prefix of the displayed name. Users without
                    // a name match on "id:" plus their id, so typing "id:4" finds id 42.
                    if (item.getDisplayedName().toLowerCase().startsWith(newValue.toLowerCase())) {
                        filteredList.add(item);
                    }
                }
                filteredList.removeAll(isSimpleUserSelecting() ? selectedUsersList :selectedGateList);

                // The popup is hidden when nothing matches, but the empty result is still set as
                // its items. The items listener then makes the popup transparent.
                if (filteredList.isEmpty()) {
                    p.hide();
                } else if (!p.isShowing()) {
                    p.show(dialog.getScene().getWindow(), 0, 0);
                }
                usersList.getItems().setAll(filteredList);
            }
            if (!convertToIntegerList(newValue).isEmpty()) {
                plPane.pseudoClassStateChanged(FavoritePttConfiguratorDialog.errorClass, false);
                plPane.setMouseTransparent(false);
            }
        });
    }

    @NotNull
    private VBox createUserSelectionTool(FlowPane fPane, AnchorPane fieldPane) {
        fPane.setHgap(4);
        fPane.setVgap(4);
        fPane.setMaxWidth(268.0);
        fPane.setPrefWidth(268.0);
        fPane.setMinWidth(Region.USE_PREF_SIZE);
        fPane.setPrefHeight(Region.USE_COMPUTED_SIZE);
        fPane.getStyleClass().add("f-pane-drop-user-list");

        Label countLabel = new Label();
        countLabel.getStyleClass().add("fptt-selected-count");

        ScrollPane chipsScroll = new ScrollPane(fPane);
        chipsScroll.getStyleClass().add("fptt-chips-scroll");
        chipsScroll.setFitToWidth(true);
        chipsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        chipsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        chipsScroll.setMinWidth(Region.USE_PREF_SIZE);
        chipsScroll.setPrefWidth(268.0);
        chipsScroll.setMaxWidth(268.0);

        Runnable refresh = () -> {
            int count = fPane.getChildren().size();
            boolean hasItems = count > 0;

            double cap = computeChipsCap(chipsScroll);
            // The larger of the actual height and the wrapped height at 268 px is used, plus 4 px.
            // This way the scroll area fits the chips until the cap is reached.
            double contentHeight = Math.max(fPane.getHeight(), fPane.prefHeight(268.0)) + 4;

            chipsScroll.setMaxHeight(cap);
            chipsScroll.setPrefHeight(Math.min(contentHeight, cap));

            countLabel.setText(String.format(
                    FavoritePttPlugin.getResourceByName("participants_selected"), count));
            countLabel.setVisible(hasItems);
            countLabel.setManaged(hasItems);

            chipsScroll.setVisible(hasItems);
            chipsScroll.setManaged(hasItems);
        };

        fPane.getChildren().addListener((InvalidationListener) e -> refresh.run());
        fPane.heightProperty().addListener((observable, oldValue, newValue) -> refresh.run());
        // A height listener is added to each new scene, so the cap follows window resizes. The
        // extra refresh applies the cap as soon as the block is attached.
        chipsScroll.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) newScene.heightProperty().addListener((o, ov, nv) -> refresh.run());
            refresh.run();
        });

        refresh.run();

        usersList.setCellFactory(new javafx.util.Callback<ListView<DropUserLabel>, ListCell<DropUserLabel>>() {

            @Override
            public ListCell<DropUserLabel> call(ListView<DropUserLabel> param) {
                // Cells render the name as text only. The DropUserLabel items in the popup list
                // are never placed in the scene graph.
                return new ListCell<>() {

                    // update ListCell
                    @Override
                    protected void updateItem(DropUserLabel item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                         } else {
                            setText(item.getDisplayedName());
                        }
                    }
                };
            }
        });

        VBox userListVbox = new VBox(countLabel, chipsScroll, fieldPane);
        userListVbox.setSpacing(4);
        userListVbox.setMinWidth(Region.USE_PREF_SIZE);
        userListVbox.setPrefWidth(268.0);
        userListVbox.setMaxWidth(268.0);
        return userListVbox;
    }

    /**
     * Вычисляет максимальную высоту области выбранных участников. Адаптируется
     * под текущую высоту диалога/окна: при малом размере scene — уменьшает,
     * при большом — ограничивает {@link #CHIPS_DEFAULT_HEIGHT}, иначе — растёт,
     * и появляется скролл.
     */
    private double computeChipsCap(Node node) {
        // Before the node is in a scene, or while the scene height is still 0, the default cap is
        // used.
        double sceneHeight = node.getScene() != null ? node.getScene().getHeight() : 0;
        if (sceneHeight <= 0) return CHIPS_DEFAULT_HEIGHT;

        // Take 95% of the scene height minus the fixed overhead, then clamp it between 56 and 140.
        // For a height of 800, 760 - 560 = 200, which gives 140. For 650, 617.5 - 560 = 57.5,
        // which gives 57.5. For 600, the result of 10 is raised to 56.
        double available = (sceneHeight * 0.95d) - CHIPS_DIALOG_OVERHEAD;

        return Math.min(CHIPS_DEFAULT_HEIGHT, Math.max(CHIPS_MIN_CAP, available));
    }

    @NotNull
    private ComboBoxField<Channel> createChannelComboBoxField(List<Channel> channels, boolean forListeningControl) {
        ComboBoxField<Channel> channelComboBoxField;
        if (!forListeningControl) {
            channelComboBoxField = new ComboBoxField<>(FavoritePttPlugin.getResourceByName("channel"));
        } else {
            channelComboBoxField   = new ComboBoxField<>();
        }
        channelComboBoxField.setItems(FXCollections.observableList(channels));
        channelComboBoxField.setCellFactory(param -> new ChannelComboBoxCell());

        // Добавляем возможность отображения "Не задействован"
        if (forListeningControl)
            channelComboBoxField.setButtonCell(new ListCell<>() {
                @Override
                protected void updateItem(Channel item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty){
                        setGraphic(buildLayout(item));
                    } else {
                        setGraphic(null);
                    }
                }
                private Node buildLayout(Channel item){
                    Label label = new Label(item.getName());
                    if (item.getId() == -1) {
                        label.setOpacity(0.5d);
                    }
                    return label;
                }
            });

        channelComboBoxField.setConverter(new ChannelStringConverter());
        channelComboBoxField.selectFirst();
        if (!forListeningControl) {
            // Any change of selection, by the user or through setChannelId, replaces the current
            // colour with the channel colour or defaultColor.
            channelComboBoxField.setListener((observable, oldValue, newValue) -> {
                Channel channel = newValue;
                setColor((channel.getColor() != null)
                        ? channel.getColor()
                        : defaultColor);
            });
        }

        return channelComboBoxField;
    }

    /**
     * Обновить список пользователей.
     * <br><li>Добавляет новые данные в список доступных пользователей в полученный список</li>
     * <li>Отчистить поле для поиска пользователей</li>
     */
    private void updateUsersListForSelect() {
        // If the search field has text, clearing it fires the text listener, which rebuilds the
        // popup list. The list is set directly only when the field is already empty.
        if (isSimpleUserSelecting()) {
            // Отчистка на новое значение
            if (userIdsField.getText().isEmpty()) {
                usersList.getItems().setAll(users);
                usersList.getItems().removeAll(selectedUsersList);
            } else {
                userIdsField.setText("");
            }
        } else {
            // Отчистка на новое значение
            if (StringUtils.isEmpty(lxrGate.getText())) {
                usersList.getItems().setAll(users);
                usersList.getItems().removeAll(selectedGateList);
            } else {
                lxrGate.setText("");
            }
        }
    }

    /**
     * Показать или скрыть кнопку-чип «Из телефонной книги» рядом с полем SIP.
     */
    private void showPhoneBookPicker(boolean show) {
        if (phoneBookPicker == null) return;

        phoneBookPicker.getNode().setVisible(show);
        phoneBookPicker.getNode().setManaged(show);
    }

    /**
     * Shows or hides UI elements based on the type of FPTT.
     */
    private void updateMode() {
        // All mode-specific nodes are removed first. Removing an absent child does nothing, so
        // each branch below only adds what its type needs.
        wrapper.getChildren().remove(channelComboBoxField);
        wrapper.getChildren().remove(toggleFieldAliasIds);
        wrapper.getChildren().remove(userListVbox);
        wrapper.getChildren().remove(userAliasField);
        wrapper.getChildren().remove(userWorkgroupField);
        wrapper.getChildren().remove(timeoutField);
        wrapper.getChildren().remove(statusMessagesPanel);
        wrapper.getChildren().remove(sipResource);
        showPhoneBookPicker(false);
        wrapper.getChildren().remove(this.tetraModeCombo);
        wrapper.getChildren().remove(this.lxrGateBox);
        wrapper.getChildren().remove(this.lxrResource);
        wrapper.getChildren().remove(channelL1ComboBoxField);
        wrapper.getChildren().remove(channelL2ComboBoxField);
        wrapper.getChildren().remove(channelL3ComboBoxField);

        // Removed unconditionally so that re-entering USER_MONITORING does not insert the label
        // twice.
        this.userListVbox.getChildren().remove(userMonitoringInfoLabel);

        wrapper.setSpacing(16);

        FavoritePtt.Type type = typeComboBoxField.getSelectedItem();
        if (type == null) return;

        if (type.equals(FavoritePtt.Type.STATIC)) {
            // put channel + STM
            wrapper.getChildren().add(channelComboBoxField);
            wrapper.getChildren().add(statusMessagesPanel);

        } else if (type.equals(FavoritePtt.Type.DYNAMIC) ||
                type.equals(FavoritePtt.Type.PTV) ||
                type.equals(FavoritePtt.Type.MPTV)) {

            // put users filter by IDs, alias or workgroup + timeout
            wrapper.getChildren().add(toggleFieldAliasIds);

            wrapper.getChildren().add(timeoutField);
            checkUserAliasOrIdsVisibility();
            // Restoring the shared instance makes isSimpleUserSelecting() true again after LXR
            // mode.
            users = allUsers;

        } else if (type.equals(FavoritePtt.Type.SIP_CALL)){
            // put SIP number + phone book picker
            wrapper.getChildren().add(sipResource);
            sipResource.setLabelText(SipBridgePlugin.getResourceByName("sip_number"));
            sipResource.setFormatter(SipBridgeSettingsPresenter.getSipNumberTextFormatter());
            showPhoneBookPicker(true);

        } else if (type.equals(FavoritePtt.Type.TETRA_CALL)) {
            // put Tetra addressing mode selector + TETRA address field
            wrapper.getChildren().add(tetraModeCombo);
            wrapper.getChildren().add(sipResource);
            sipResource.setLabelText(SipBridgePlugin.getResourceByName("tetra_number"));
            // No SIP number mask — applyAddressingMode() validates and
            // normalises the address on save.
            sipResource.setFormatter(null);
            TetraTileMode currentMode = tetraModeCombo.getSelectionModel().getSelectedItem();
            if (currentMode != null) {
                sipResource.setPromptText(SipBridgePlugin.getResourceByName(
                        "addressing_prompt_" + currentMode.getAddressingMode().name().toLowerCase()));
            }
        } else if (type.equals(FavoritePtt.Type.LXR_CALL)) {
            // put LXR gate selection + LXR number
            wrapper.getChildren().add(lxrGateBox);
            wrapper.getChildren().add(lxrResource);
            // A new list is created here, so isSimpleUserSelecting() becomes false and picks go to
            // selectedGateList.
            users = allUsers.stream()
                    .filter(u -> SipCallBridgeController.UserCheckAsLxrGate(Globals.SERVICE.getUserManager().getUser(u.getUserId())))
                    .collect(Collectors.toList());
         } else if (type.equals(FavoritePtt.Type.CHANNEL_LISTEN)) {
            // put 3 channel for controlling
            wrapper.getChildren().add(channelL1ComboBoxField);
            wrapper.getChildren().add(channelL2ComboBoxField);
            wrapper.getChildren().add(channelL3ComboBoxField);
            wrapper.setSpacing(4d);

        } else if(type.equals(FavoritePtt.Type.INNER_PAGE)) {
            wrapper.setSpacing(4d);
        } else if(type.equals(FavoritePtt.Type.USER_MONITORING)) {
            userListVbox.getChildren().add(0, userMonitoringInfoLabel);
            wrapper.getChildren().add(userListVbox);
        }
        // Runs for every type, so leaving TETRA_CALL clears the error style and re-enables Save.
        validateTetraAddress();
    }

    /**
     * Update user ui elements in some of switched mode.
     */
    private void checkUserAliasOrIdsVisibility() {
        // forByFieldIndex starts at 5, so this recalculation runs only if it is set negative. In a
        // DYNAMIC, PTV or MPTV layout the children are name, color, order, type, toggle and
        // timeout. Inserting at 5 puts the selector between the toggle and the timeout. The
        // wrapper must hold at least 5 children when this insertion runs.
        if (forByFieldIndex < 0) {
            // Рассчет индекса для быстрой смены списка резервных методов выбора пользователей
            int indexOfList = wrapper.getChildren().indexOf(userListVbox);
            int indexOfAlias = wrapper.getChildren().indexOf(userAliasField);
            int indexOfWorkgroup = wrapper.getChildren().indexOf(userWorkgroupField);
            // indexOf returns -1 for absent nodes, so the maximum picks the position of whichever
            // selector is present.
            forByFieldIndex = Math.max(indexOfList, Math.max(indexOfAlias, indexOfWorkgroup));
        }

        wrapper.getChildren().remove(userListVbox);
        wrapper.getChildren().remove(userWorkgroupField);
        wrapper.getChildren().remove(userAliasField);

        FavoritePtt.Type selectedItem = typeComboBoxField.getSelectedItem();

        if (selectedItem.equals(FavoritePtt.Type.DYNAMIC) || selectedItem.equals(FavoritePtt.Type.PTV) || selectedItem.equals(FavoritePtt.Type.MPTV)) {
            if (BY_ALIAS.equals(toggleFieldAliasIds.getValue())) {
                wrapper.getChildren().add(forByFieldIndex, userAliasField);
            } else if (BY_WORKGROUP.equals(toggleFieldAliasIds.getValue())) {
                wrapper.getChildren().add(forByFieldIndex, userWorkgroupField);
            } else {
                wrapper.getChildren().add(forByFieldIndex, userListVbox);
            }
        }
    }

    public String getName() {
        return nameField.getText();
    }

    public void setName(String name) {
        nameField.setText(name);
    }

    public String getColor() {
        return colorPickerField.getHexColor();
    }

    public void setColor(String color) {
        colorPickerField.setHexColor(color);
    }


    /**
     * @return User defined order of ptt on UI.
     * */
    public int getOrder() {
        // The field shows the order counted from the other end: displayed = countIds - order, and
        // this reverses it. With countIds 4, a stored order of 1 shows as 3, and typing 3 gives
        // back 1. Text that is not a number parses as 0, so the order becomes countIds.
        return countIds-convertToInt(orderField.getText());
    }

    public void setOrder(int order) {
        // This must stay the exact inverse of getOrder(), or every save shifts the order. countIds
        // is set in the constructor before this is called.
        orderField.setText(String.valueOf(countIds-order));
    }

    public FavoritePtt.Type getType() {
        FavoritePtt.Type type = typeComboBoxField.getSelectedItem();
        return type != null
                ? type
                : FavoritePtt.Type.STATIC;
    }

    public void setType(FavoritePtt.Type type) {
        typeComboBoxField.select(type);
    }

    public int getChannelId() {
        Channel channel = channelComboBoxField.getSelectedItem();
        return channel != null
                ? channel.getId()
                : (( favoritePtt.getType() != FavoritePtt.Type.CHANNEL_LISTEN) ? 0 : -1);
    }

    public void setChannelId(int channelId) {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);

        // An unknown id gets a placeholder Channel, which is added and selected. The stored id
        // then survives a save even though that channel is not in the list.
        Channel channel = channelPlugin.getChannel(channelId);
        if (channel == null) {
            channel = new Channel();
            channel.setId(channelId);
            channelComboBoxField.addItem(channel);
        } else if (channelId == 0  && getType() == FavoritePtt.Type.STATIC) {
            setColor((channel.getColor() != null)
                    ? channel.getColor()
                    : defaultColor);
        }

        channelComboBoxField.select(channel);
    }

    public void setUserIds(List<Integer> userIds, ObservableList<DropUserLabel> list) {
        List<DropUserLabel> uList = new ArrayList<>();

        userIds.forEach(userId -> {
            User u = Globals.SERVICE.getUserManager().getUser(userId);
            if(u != null && u.isVisible()) {
                uList.add(new DropUserLabel(u.getName(), userId));
            } else {
                // Ids that are not found or not visible stay as id-only chips, shown as "id:<n>",
                // so they are not lost on save.
                uList.add(new DropUserLabel(userId));
            }
        });

        list.setAll(uList);
    }

    public void setGates(String gateString, ObservableList<DropUserLabel> list) {
        if (gateString == null) return;
        // Gates are stored as comma-joined user names and matched back by exact name. Names with
        // no matching gate-capable user are dropped from the selection.
        List<String> gateList = List.of(gateString.split(","));
        List<DropUserLabel> uList = new ArrayList<>();

        list.setAll(
            Globals.SERVICE.getUserManager()
                .getUsers()
                .stream()
                .filter(u   -> gateList.contains(u.getName()))
                .filter(SipCallBridgeController::UserCheckAsLxrGate)
                .map(u      -> new DropUserLabel(u.getName(), u.getId()))
                .toList()
        );
    }

    public List<Integer> getListenChannels() {
        if (getType() == FavoritePtt.Type.CHANNEL_LISTEN) {
            ArrayList<Integer> channels = new ArrayList<>();
            // -1 here means "not selected", from the placeholder Channel.
            channels.add(channelL1ComboBoxField.getSelectedItem().getId());
            channels.add(channelL2ComboBoxField.getSelectedItem().getId());
            channels.add(channelL3ComboBoxField.getSelectedItem().getId());
            return channels;
        } else {
            return new ArrayList<>();
        }
    }

    public void setListenChannels(List<Integer> listenChannels) {
        List<Channel> items = channelL1ComboBoxField.getItems();
        // Missing entries default to -1, the id of the "not selected" placeholder. An id that is
        // not in the item list leaves the combo on its current selection, which selectFirst() set
        // to the placeholder.
        int cId1 = (listenChannels.size() > 0) ? listenChannels.get(0) : -1;
        Optional<Channel> channel = items.stream().filter(c -> c.getId() == cId1).findFirst();
        channel.ifPresent(channelL1ComboBoxField::select);

        int cId2 = (listenChannels.size() > 1) ? listenChannels.get(1) : -1;
        channel = items.stream().filter(c -> c.getId() == cId2).findFirst();
        channel.ifPresent(channelL2ComboBoxField::select);

        int cId3 = (listenChannels.size() > 2) ? listenChannels.get(2) : -1;
        channel = items.stream().filter(c -> c.getId() == cId3).findFirst();
        channel.ifPresent(channelL3ComboBoxField::select);
    }

    /**
     * @return User info searching mode (ALIAS/WORKGROUP/IDs)
     * and it`s value. Like "BY_ALIAS:alias" or "BY_WORKGROUP:workgroup", or empty for IDs.
     */
    public String getUserAlias() {
        // The comparison is against the localized labels shown in the combo. The stored form uses
        // the fixed stamps, so saved values do not depend on the UI language.
        if (toggleFieldAliasIds.getValue().equals(BY_ALIAS)) {
            return BY_ALIAS_STAMP + userAliasField.getValue();
        } else if (toggleFieldAliasIds.getValue().equals(BY_WORKGROUP)) {
            return BY_WORKGROUP_STAMP + userWorkgroupField.getValue();
        } else {
            // IDs
            return "";
        }
    }

    public Node getWrapper() {
        return dialog;
    }

    /**
     * Sets the User info searching mode using alias.
     *
     * @param alias BY_ALIAS_STAMP + alias, BY_WORKGROUP_STAMP + workgroup name,
     *              or empty for the IDs mode.
     */
    public void setUserAlias(String alias) {
        if (alias == null) alias = "";
        // These literals must stay equal to BY_ALIAS_STAMP and BY_WORKGROUP_STAMP. Any other
        // non-blank value is treated as a workgroup.
        if (alias.startsWith("BY_ALIAS:")) {
            userAliasField.setValue(alias.substring("BY_ALIAS:".length()));
            toggleFieldAliasIds.setValue(BY_ALIAS);
        } else if (alias.trim().length() > 0) {
            // The first 13 characters are dropped, the length of "BY_WORKGROUP:", capped at the
            // string length. For example, "BY_WORKGROUP:Ops" gives "Ops".
            userWorkgroupField.setValue(alias.substring(Math.min(alias.length(),"BY_WORKGROUP:".length())));
            toggleFieldAliasIds.setValue(BY_WORKGROUP);
        } else {
            toggleFieldAliasIds.setValue(BY_IDS);
        }
        checkUserAliasOrIdsVisibility();
    }

    public int getTimeout() {
        return convertToInt(timeoutField.getText());
    }

    public void setTimeout(int timeout) {
        timeoutField.setText(String.valueOf(timeout));
    }

    public void setSaveButtonText(String text) {
        saveButton.setText(text);
    }

    public void setRemoveButtonText(String text) {
        removeButton.setText(text);
    }

    public void setOnRemovePttAction(Consumer<FavoritePtt> consumer) {
        removeButton.setOnAction(event -> {
            consumer.accept(favoritePtt);
            onClose();
            if (onHiding != null) onHiding.call();
        });
    }

    public List<Integer> getStatusMessageIds() {
        return statusMessagesPanel.getStatusMessageIds();
    }

    /**
     * Set and render the statuses messages on UI.
     * */
    public void setStatusMessages(List<Integer> statusMessageIds) {
        statusMessagesPanel.setStatusMessages(statusMessageIds);
    }

    /**
     * Returns 0 for null, empty or non-numeric text instead of throwing.
     */
    private int convertToInt(String intString) {
        try {
            return Integer.parseInt(intString);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Spaces are removed, then the text is split on commas. For example, "12, 15" gives [12, 15]
     * and "12," gives [12], since split drops trailing empty parts. ",12" or "12,abc" fail on one
     * token and return an empty list. A failed parse also puts plPane in the error state and makes
     * it ignore clicks, as a side effect.
     */
    private List<Integer> convertToIntegerList(String inputString) {
        if (StringUtils.isBlank(inputString)) return new ArrayList<>();
        inputString = inputString.replace(" ", "");
        try {
            List<Integer> integerList = new ArrayList<>();
            String[] integerArray = inputString.split(",");
            for (String integerString : integerArray) {
                integerList.add(Integer.parseInt(integerString));
            }
            return integerList;
        } catch (Exception ignored) {
            plPane.pseudoClassStateChanged(errorClass, true);
            plPane.setMouseTransparent(true);
            return new ArrayList<>();
        }

    }

    public void updateSTMControl() {
        statusMessagesPanel.updateSTMComboboxes();
    }

    public void onClose() {
        statusMessagesPanel.stop();
    }

    public void setOnSavePttConsumer(Consumer<FavoritePtt> consumer) {
        saveButton.setOnAction(event -> {
            // The ids are cleared on every save and refilled only for STATIC, so other types store
            // none.
            favoritePtt.getStatusMessageIds().clear();
            String defaultName = "";

            FavoritePtt.Type type = getType();

            switch (type) {
                case EMERGENCY:
                    defaultName = FavoritePttPlugin.getResourceByName("emergency_call");
                    break;
                case STATIC:
                    ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                    Channel channel = channelPlugin.getChannel(getChannelId());
                    // Falls back to "<label>: <id>" when the channel is no longer known to
                    // ChannelPlugin.
                    defaultName = String.format("%s: %d", FavoritePttPlugin.getResourceByName("channel_with_id"), getChannelId());
                    defaultName = (channel != null) ? channel.getName() : defaultName;
                    favoritePtt.setStatusMessageIds(getStatusMessageIds());
                    break;
                case DYNAMIC:
                    defaultName = FavoritePttPlugin.getResourceByName("dynamic_call");
                    break;
                case PTV:
                    defaultName = FavoritePttPlugin.getResourceByName("ptv_call");
                    break;
                case MPTV:
                    defaultName = FavoritePttPlugin.getResourceByName("mptv_call");
                    break;
                case SIP_CALL:
                    defaultName = FavoritePttPlugin.getResourceByName("sip_call");
                    break;
                case LXR_CALL:
                    defaultName = FavoritePttPlugin.getResourceByName("lxr_call");
                    break;
                case TETRA_CALL:
                    defaultName = FavoritePttPlugin.getResourceByName("tetra_call");
                    break;
                case CHANNEL_LISTEN:
                    defaultName = FavoritePttPlugin.getResourceByName("channel_listen");
                    break;
                case USER_MONITORING:
                    defaultName = FavoritePttPlugin.getResourceByName("user_monitoring");
                    break;
                case INNER_PAGE:
                    defaultName = FavoritePttPlugin.getResourceByName("add_sub_page");
                default: break;
            }

            // TETRA_CALL: wire the addressing-mode selection into the stored
            // number. applyAddressingMode() strips any existing prefix, applies
            // the selected AddressingMode, and re-adds the call-type prefix.
            // On a format error it marks the field with the error style and
            // aborts the save (returns before calling consumer.accept).
            if (type == FavoritePtt.Type.TETRA_CALL && !applyAddressingMode()) {
                return;
            }

            // A blank or whitespace-only name is replaced by the default for the type.
            String name = StringUtils.defaultIfBlank(nameField.getText(), defaultName);
            favoritePtt.setName(name);
            favoritePtt.setParentTileIndex(pageIndex);
            favoritePtt.setChain(chain);
            favoritePtt.setColor(getColor());
            favoritePtt.setOrder(getOrder());
            favoritePtt.setType(getType());
            favoritePtt.setChannelId(getChannelId());
            favoritePtt.setUserIdsToAdd(selectedUsersList.stream().map(DropUserLabel::getUserId).collect(Collectors.toList()));
            favoritePtt.setListenChannels(getListenChannels());
            favoritePtt.setUserAlias(getUserAlias());
            favoritePtt.setSipResource(sipResource.getText());
            favoritePtt.setLxrGate(String.join(",", selectedGateList.stream().map(DropUserLabel::getName).collect(Collectors.toList())));
            favoritePtt.setLxrResource(lxrResource.getText());
            // The timeout is entered in seconds and stored in milliseconds, the reverse of the
            // /1000 in the constructor. A stored 1500 shows as 1 and saves back as 1000.
            favoritePtt.setTimeout(getTimeout() * 1000);

            consumer.accept(favoritePtt);
            onClose();
            if (onHiding != null) onHiding.call();
        });
    }

    public void setOnClosePttConsumer(Callback callback) {
        this.onHiding = callback;
    }

    /**
     * Проверить пользователя на возможность использовать в качестве шлюза для связи по протоколу SIP
     */
    private boolean checkUserForLXRGate(User u) {
        // A null user is rejected before the gate check is made.
        return u != null && SipCallBridgeController.UserCheckAsLxrGate(u);
    }

    /**
     * Wires the addressing-mode selector to the stored value. Strips any
     * existing call-type prefix, validates the number against the chosen
     * {@link AddressingMode}, formats it and re-adds the call-type prefix.
     *
     * <p>On success the formatted string is written back into the TextField
     * and {@link FavoritePtt#setAddressingMode(AddressingMode)} is called.</p>
     *
     * @return {@code true} if the content passed validation; {@code false} if
     *         it does not match the mode, in which case the field is marked
     *         with the error style and the save flow should be aborted.
     */
    private boolean applyAddressingMode() {
        // Without a selection, TETRA_NONE is used. Live validation instead falls back to
        // AddressingMode.TETRA.
        TetraTileMode tileMode = (this.tetraModeCombo.getValue() != null)
                ? this.tetraModeCombo.getValue()
                : TetraTileMode.TETRA_NONE;

        String raw = TetraAddressFormatter.stripCallTypePrefix(sipResource.getText());
        if (!TetraAddressFormatter.isValid(tileMode.getAddressingMode(), raw)) {
            this.sipResource.pseudoClassStateChanged(errorClass, true);
            return false;
        }
        this.sipResource.pseudoClassStateChanged(errorClass, false);

        // Re-write the TextField with the call-type prefix applied.
        sipResource.setText(tileMode.getCallTypePrefix()
                + TetraAddressFormatter.format(tileMode.getAddressingMode(), raw));
        favoritePtt.setAddressingMode(tileMode.getAddressingMode());
        return true;
    }

    /**
     * Кастомный лейбл пользователя.
     */
    private class DropUserLabel extends Label {

        private final String name;
        private final int userId;

        public String getName() { return name; }

        public int getUserId() { return userId; }

        public DropUserLabel(String name, int userId) {
            this.name = name;
            this.userId = userId;

            getStyleClass().add("drop-user-label");
            setText(getDisplayedName());
            setMaxWidth(190.d);

            // Добавляем Svg иконку
            SVGPath path = new SVGPath();
            path.setScaleX(0.7d);
            path.setScaleY(0.7d);
            path.setFill(Paint.valueOf("#CFCDCD"));
            path.setContent(Globals.getLocalisedString("round_close_icon"));
            setGraphic(path);

            // The chip removes itself from the list of the current mode, matched by userId.
            setOnMouseClicked(event -> {
                if (FavoritePttConfiguratorDialog.this.isSimpleUserSelecting()) {
                    FavoritePttConfiguratorDialog.this.selectedUsersList.remove(this);
                } else {
                    FavoritePttConfiguratorDialog.this.selectedGateList.remove(this);
                }
            });
        }

        public DropUserLabel(int userId) {
            this(null, userId);
        }


        public String getDisplayedName() {
            // A label without a name is shown as "id:" plus the id, for example "id:42".
            return StringUtils.isEmpty(this.name) ? "id:" + userId : this.name;
        }

        /**
         * Equality and hash use userId only, never the name. Because of this, contains() and
         * removeAll() match a chip copy, an id-only label and a named label for the same user.
         * Removing a chip by `this` in the click handler depends on it.
         */
        @Override
        public int hashCode() {
            return userId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (!(o instanceof DropUserLabel))
                return false;

            return userId == ((DropUserLabel) o).getUserId();
        }
    }
}
