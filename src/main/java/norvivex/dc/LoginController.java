package norvivex.dc;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.GeneratedConfig;
import norvivex.Globals;
import norvivex.WorkingDirectoryManager;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.login.LoginFormView;
import norvivex.dc.login.PasswordCodec;
import norvivex.dc.login.ProfileDbSwitcher;
import norvivex.dc.window.Frame;
import norvivex.kotlin.CommonUtilsKt;
import norvivex.kotlin.interactor.avatar.ProfilesInteractor;
import norvivex.kotlin.utils.custom.controls.buttons.NorvivexButton;
import norvivex.kotlin.utils.custom.controls.svg_icon.SVGicon;
import norvivex.kotlin.utils.custom.skins.SmoothScroller;
import norvivex.kotlin.utils.helpers.NorvivexFxController;
import norvivex.model.User;
import norvivex.profiles.ProfileEntry;
import norvivex.profiles.ProfileManager;
import norvivex.service.ConnectionSettings;
import norvivex.service.PermissionSettings;
import norvivex.service.NorvivexService;
import norvivex.service.version.VersionCheck;
import norvivex.settings.Settings;
import norvivex.settings.SettingsObserver;
import norvivex.ui.utils.Animations;

/**
 * FXML Controller for the "Login" screen.
 */
public class LoginController implements Initializable, Activity, SettingsObserver, NorvivexService.ConnectionObserver, FXMLController, NorvivexFxController {

	private final static Logger logger = LoggerFactory.getLogger(LoginController.class.getName());

	// prefix of stored passwords for servers other than 5.4
	public final static String HASH_CODE_START = "\t";

	public static String connectedUserName = null;
	/**
	 * Static so it outlives a single controller instance. Auto-login in onStart runs only while it
	 * is false.
	 */
	private static boolean connectRequested = false;

	/**
	 * Key in the password field's property map that holds the real password while the field shows
	 * a mask.
	 */
	private static String PASSWORD_PROPERTY = "REAL_PASS";


	private final NorvivexService mService = Globals.SERVICE;

	private ResourceBundle mBundle;

	@FXML
	private TextField mUsername;
	@FXML
	private PasswordField mPassword;
	@FXML
	private Label mVersion;
	@FXML
	private Label lblError;
	@FXML
	private HBox boxVersion;
	@FXML
	private AnchorPane spLoginContent;
	@FXML
	private AnchorPane toolButtonPane;

	@FXML
	private StackPane hoverZone;

	@FXML
	private AnchorPane fieldsPane;
	@FXML
	private HBox modeButtons;

	@FXML
	private AnchorPane profileListPane;
	@FXML
	private ListView<ProfileEntry> mProfileList;

	@FXML
	private AnchorPane serverFieldsPane;
	@FXML
	private TextField mServer;
	@FXML
	private TextField mPort;
	@FXML
	private TextField mAlias;

	@FXML
	private NorvivexButton loginButton;
	@FXML
	private HBox newAccountActions;
	@FXML
	private NorvivexButton backButton;
	@FXML
	private NorvivexButton saveButton;

	/**
	 * Field form of the remembered password, produced by PasswordCodec and used when resolving and
	 * storing the outgoing password.
	 */
	private String actualPw; // password for encryption
	private boolean isNewAccountMode = false;

	// which profile is currently active (null = new account mode)
	private String activeProfileHash = null;
	// hash of the profile the remembered password belongs to; cleared when the user edits
	// the identity fields, so a hand-typed address never reuses a saved account's password.
	private String rememberedPasswordOwnerHash = null;
	// guards the user/server/port listeners while identity fields are written programmatically
	// (applyProfile/setUsernameText) rather than by the user; such writes must not invalidate
	// the remembered password
	private boolean programmaticIdentityUpdate = false;

	/**
	 * True while the host and port fields are shown in saved mode; tryToConnect then takes the
	 * endpoint from them.
	 */
	private boolean serverFieldsExposed = false;
	// login fields are read-only because the operator has no permission to edit settings
	private boolean loginFieldsLocked = false;

	// set when connectToServer() is dispatched; consumed once connected to add the profile
	private String pendingUsername = null;
	private String pendingServer   = null;
	private String pendingPort     = null;
	private String pendingAlias    = null;

	// when non-null, the form is in edit mode for this profile
	private ProfileEntry editingProfile = null;

	// true while a per-profile DB switch runs on the "db-switch" thread
	private boolean profileSwitchInProgress = false;

	/**
	 * Shared warning graphic for every error message shown on lblError.
	 */
	private SVGicon icon = new SVGicon();

	private LoginFormView formView;

	private ConnectionSettings connSettings() {
		return (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
	}

	private void showSettings(ActionEvent event) {
		Globals.APP.showSettings();
	}

	@FXML
	private void connectToServer(ActionEvent actionEvent) {
		tryToConnect();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		setControllerProperty();

		logger.warn(String.format("App version: %s", GeneratedConfig.APP_RELEASE));

		mBundle = resources;
		mVersion.setText(GeneratedConfig.VERSION);
		boxVersion.setOnMouseClicked(event -> {
			String textToCopy = mVersion.getText();
			Clipboard clipboard = Clipboard.getSystemClipboard();
			ClipboardContent content = new ClipboardContent();
			content.putString(textToCopy);
			clipboard.setContent(content);

			// The version-copy message shows without the warning icon; error paths put the icon
			// back.
			lblError.setGraphic(null);
			lblError.setText("Copy to clipboard");
			lblError.setVisible(true);
			Animations.showAndHideNode(lblError, 3000, () -> {
				lblError.setVisible(false);
			});

			event.consume();
		});

		// An error from an earlier attempt is shown again when the screen is rebuilt.
		int lastErrorType = Globals.SERVICE.getLastErrorType();
		if (lastErrorType != 0) {
			lastErrorType = Globals.SERVICE.getLastErrorType();
			onError(lastErrorType, Globals.SERVICE.getLastErrorReason());
		}

		mPassword.getProperties().put(PASSWORD_PROPERTY, "");
		// Any change to the password text forgets the remembered password, so typing over the mask
		// falls back to the typed text in getRealPassword().
		mPassword.textProperty().addListener((obs, oldText, newText) -> {
			mPassword.getProperties().put(PASSWORD_PROPERTY, "");
		});

		// user edits of username/server/port invalidate the remembered password
		ChangeListener<String> identityListener = (obs, oldText, newText) -> {
			// ignore programmatic writes (profile selection, edit pre-fill); they load an
			// already-saved identity and must not invalidate the remembered password
			if (programmaticIdentityUpdate)
				return;


			// Reads the real (remembered) password, not the masked text in the field.
			String remembered = (String) mPassword.getProperties().get(PASSWORD_PROPERTY);

			// With no remembered password there is nothing to invalidate; actualPw and the owner
			// hash are left as they are.
			if (remembered == null || StringUtils.isBlank(remembered)) {
				return;
			}

			actualPw = null;
			// identity changed: the remembered password no longer belongs to it
			rememberedPasswordOwnerHash = null;
			setRealPassword("");
		};
		mUsername.textProperty().addListener(identityListener);
		mServer.textProperty().addListener(identityListener);
		mPort.textProperty().addListener(identityListener);

		formView = new LoginFormView(
				hoverZone,
				profileListPane,
				serverFieldsPane,
				fieldsPane,
				loginButton,
				newAccountActions,
				backButton
		);

		mProfileList.setCellFactory(listView -> new ProfileListCell(
				this::editProfile,
				this::handleDeleteProfile,
				this::selectProfile
		));

		// The save button is recomputed whenever any of the three fields changes; whitespace-only
		// text counts as blank.
		saveButton.disableProperty().bind(Bindings.createBooleanBinding(
				() -> StringUtils.isBlank(mServer.getText())
						|| StringUtils.isBlank(mPort.getText())
						|| StringUtils.isBlank(mUsername.getText()),
				mServer.textProperty(), mPort.textProperty(), mUsername.textProperty()
		));

		NorvivexButton cuglyBtn = new NorvivexButton();
		cuglyBtn.setIconSVG(Globals.SVG_BUNDLE.getString("icon_check_servers"));
		cuglyBtn.getStyleClass().add("check-servers-button");
		cuglyBtn.setOnAction(e -> checkServers());

		String checkServers = Globals.mBundle.getString("menu_checker_hint");
		if (checkServers != null && checkServers.trim().length() > 0) {
			Tooltip toolTip = new Tooltip(checkServers);
			cuglyBtn.setTooltip(toolTip);
		}

		NorvivexButton settingsBtn = new NorvivexButton();
		settingsBtn.setIconSVG(Globals.SVG_BUNDLE.getString("icon_login_settings"));
		settingsBtn.getStyleClass().add("settings-button");
		settingsBtn.setOnAction(this::showSettings);

		String settingsHint = Globals.mBundle.getString("menu_settings");
		if (settingsHint != null && settingsHint.trim().length() > 0) {
			Tooltip toolTip = new Tooltip(settingsHint);
			settingsBtn.setTooltip(toolTip);
		}

		PermissionSettings permissionSettings = (PermissionSettings) NorvivexDC.SETTINGS.getSettings(PermissionSettings.class);
		// A setting of "0" means no settings permission; any other value grants it.
		boolean hasSettingsPermission = !permissionSettings.getSettingPermission().equals("0");
		if (hasSettingsPermission) {
			AnchorPane.setTopAnchor(cuglyBtn, 0.0);
			AnchorPane.setLeftAnchor(cuglyBtn, 0.0);
			AnchorPane.setTopAnchor(settingsBtn, 0.0);
			AnchorPane.setRightAnchor(settingsBtn, 0.0);

			toolButtonPane.getChildren().addAll(cuglyBtn, settingsBtn);
		} else {
			// Without permission the check button takes the right corner, and the username and
			// password fields become read-only.
			AnchorPane.setTopAnchor(cuglyBtn, 0.0);
			AnchorPane.setRightAnchor(cuglyBtn, 0.0);

			// no settings permission: lock the login fields and hide the Settings button
			mUsername.setEditable(false);

			mPassword.setEditable(false);

			loginFieldsLocked = true;

			toolButtonPane.getChildren().addAll(cuglyBtn);
		}

		SVGicon btnShowProfiles = new SVGicon();
		btnShowProfiles.setContent(Globals.SVG_BUNDLE.getString("profile_accounts_icon"));
		btnShowProfiles.setSize(20);
		btnShowProfiles.getStyleClass().add("mode-icon-btn");
		btnShowProfiles.setTooltip(new Tooltip(getBundle("login_userlist_tooltip", "Userlist")));
		btnShowProfiles.setOnMouseClicked(e -> activateSavedMode());

		SVGicon btnShowNew = new SVGicon();
		btnShowNew.setContent(Globals.SVG_BUNDLE.getString("profile_useradd_icon"));
		btnShowNew.setSize(20);
		btnShowNew.getStyleClass().add("mode-icon-btn");
		btnShowNew.setTooltip(new Tooltip(getBundle("login_add_user_tooltip", "Add user")));
		btnShowNew.setOnMouseClicked(e -> activateNewMode());

		modeButtons.getChildren().addAll(btnShowProfiles, btnShowNew);

		icon.setContent(Globals.SVG_BUNDLE.getString("icon_warning_1"));
		icon.getStyleClass().add("warning-icon");
		lblError.setGraphic(icon);

		spLoginContent.setOnMousePressed((MouseEvent e) -> {
			// Only presses on the bare pane start a window drag, so clicks on child controls still
			// reach them.
			if (e.getTarget().equals(spLoginContent)) {
				// Builds a Win32 window handle from the scene for the native drag call.
				WinDef.HWND hWnd = new WinDef.HWND(new Pointer(CommonUtilsKt.getPointer(Globals.APP.getStage().getScene())));
				CommonUtilsKt.draggMainWindow(hWnd);
			}
		});
	}

	@Override
	public void onConnectionStateChanged(int connectionState) {
		// The pending fields are set only by tryToConnect, so a connection made elsewhere saves no
		// profile.
		if (connectionState == 3 && pendingUsername != null) {
			// connection is established, safe to save the profile
			String username = pendingUsername;
			String server   = pendingServer;
			String port     = pendingPort;
			String hash     = ProfileEntry.computeHash(username, server, port);

			// first successful login: the profile is no longer unconfirmed
			WorkingDirectoryManager.getInstance().clearUnconfirmed();

			ProfileManager.getInstance().addOrUpdate(username, server, port, null);
			if (pendingAlias != null && !pendingAlias.isBlank()) {
				ProfileManager.getInstance().updateAlias(hash, pendingAlias.trim());
			}

			// set hash for DB access, then fetch and cache the avatar in background
			ProfilesInteractor.setCurrentProfileHash(hash);
			// With no current user the profile is still saved; only the avatar fetch is skipped.
			User currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
			if (currentUser != null) {
				ProfilesInteractor.launchAvatarFetchForProfile(currentUser.getId(), username, hash);
			}

			// clear pending state
			pendingUsername = null;
			pendingServer   = null;
			pendingPort     = null;
			pendingAlias    = null;

		} else if (connectionState == 0) {
			// drop the in-flight login attempt
			boolean hadPendingAttempt = (pendingUsername != null);
			// Cleared before the purge, so a repeated state 0 finds no pending attempt and does
			// nothing.
			pendingUsername = null;
			pendingServer   = null;
			pendingPort     = null;
			pendingAlias    = null;

			// a failed attempt: remove unconfirmed profile data and show the error if not shown yet
			if (hadPendingAttempt) {
				purgeUnconfirmedProfiles();
				// Deferred to the FX thread. An error label that is already visible, for example
				// one set by onError, is not overwritten.
				Platform.runLater(() -> {
					int err = Globals.SERVICE.getLastErrorType();
					if (err != 0 && !lblError.isVisible()) {
						onError(err, Globals.SERVICE.getLastErrorReason());
					}
				});
			}

		}
	}

	@Override
	public void onSettingsChanged(Settings notNull, int setting) {
		// Setting 2 holds the username and setting 3 holds the stored password, matching the
		// writes in tryToConnect and writeProfileSettings.
		if (setting == 2) {
			// settings write: refresh the field without clearing the remembered password.
			// User edits of this field go through identityListener.
			setUsernameText(notNull.getApplicationSetting(2));
		} else if (setting == 3) {
			String pw = notNull.getApplicationSetting(3);
			setPassword(pw);

			// a non-blank stored password belongs to the active profile
			if (pw != null && !StringUtils.isBlank(pw)) {
				// A blank stored password leaves the previous owner hash untouched.
				rememberedPasswordOwnerHash = activeProfileHash;
			}
		}
	}

	// converts a stored password to its field form and shows it masked
	private void setPassword(String value) {

		// A blank value leaves the password field and actualPw unchanged; it does not clear them.
		if (value == null || StringUtils.isBlank(value)) {
			return;
		}

		String nologinPass = connSettings().getApplicationSetting(5);
		actualPw = PasswordCodec.storedToFieldHash(value, nologinPass);

		setRealPassword(actualPw);
	}

	@Override
	public void onError(int errorCode, String errorData) {
		logger.error(String.format("Received Reject message: %s", errorData));

		lblError.setGraphic(icon);
		lblError.setVisible(true);
		onErrorLoader(errorCode, errorData);
	}

	private void onErrorLoader(int errorCode, String errorData) {
		Platform.runLater(() -> {
			switch (errorCode) {
				// No text change: the label keeps its previous text and only the hide animation
				// runs.
				case -1:
					break;
				// invalid user name
				case 2:
					lblError.setText(getBundle("login_invalid_username", "Invalid username."));
					break;
				// wrong password
				case 3:
					lblError.setText(getBundle("login_wrong_password", "Wrong password."));
					// Clearing the text also clears the remembered password through the password
					// text listener.
					mPassword.setText("");
					break;
				// login rejected without a specific reason
				case 0:
					lblError.setText(getBundle("login_unknown_reject", "Login rejected."));
					break;
				// wrong server password
				case 4:
					lblError.setText(getBundle("login_wrong_server_password", "Wrong server password."));
					break;
				// user name assigned to another user
				case 5:
					lblError.setText(getBundle("login_username_in_use", "Username is already in use."));
					break;
				// server limits reached
				case 6: {
					// The error data prefix picks the message; any other prefix falls back to the
					// generic "server full" text.
					if (errorData.startsWith("MCUR"))
						lblError.setText(getBundle("login_max_user_limit_reached_for_this_server", "Maximum user limit reached for this server."));
					else if (errorData.startsWith("MCWR"))
						lblError.setText(getBundle("login_max_wk_limit_reached_for_this_server", "Maximum workstation limit reached for this server."));
					else
						lblError.setText(getBundle("login_server_full", "Server is full."));
					break;
				}
				// workstation login not allowed for this user, or incompatible version
				case 1: {
					if (errorData.startsWith("WKNA"))
						lblError.setText(getBundle("login_wk_not_allowed_for_this_user", "Workstation login is not allowed for this user."));
					else
						lblError.setText(getBundle("login_wrong_version", "Incompatible client version."));
					break;
				}
				// no certificate
				case NorvivexService.ERROR_NO_CERTIFICATE: {
					lblError.setText(getBundle("login_no_certificate", "No certificate."));
					break;
				}
				// The error data is shown as given, without a bundle lookup.
				case NorvivexService.ERROR_MESSAGE: {
					lblError.setText(errorData);
					break;
				}
				case 9: {
					lblError.setText(getBundle("login_expired_password", "Password has expired."));
					break;
				}

				default: {
					String unknown;
					try {
						unknown = Globals.NOTIFICATION_BUNDLE.getString("unknown_error");
					} catch (Exception e) {
						unknown = "Unknown error.";
					}
					lblError.setText(unknown);
					break;
				}
			}

			// Every case, including -1, hides the label again after 3000 ms.
			Animations.showAndHideNode(lblError, 3000, () -> {
				lblError.setVisible(false);
			});
		});
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart() {

		// Safety-net cleanup: if a previous launch left an unconfirmed fresh user on disk,
		// drop it before pruning to avoid re-attaching to it.
		purgeUnconfirmedProfiles();
		// Pruning runs after the purge, so unconfirmed directories are already gone when missing
		// profiles are dropped.
		ProfileManager.getInstance().pruneMissingProfiles();

		List<ProfileEntry> profiles = ProfileManager.getInstance().getProfiles();
		SmoothScroller smoothScroller = new SmoothScroller(mProfileList);
		smoothScroller.install();
		smoothScroller.enableSmoothWheel();
		mProfileList.setItems(FXCollections.observableArrayList(profiles));

		// With saved profiles the first one is attached synchronously on the FX thread; with none
		// the create form is shown.
		if (!profiles.isEmpty()) {
			mProfileList.getSelectionModel().selectFirst();
			applyProfile(profiles.get(0));
		} else {
			isNewAccountMode = true;
			formView.showCreateOrEdit(false);
		}

		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
		cs.addSettingsObserver(this);

		if (NorvivexDC.APPLICATION_CONTEXT.getUser() != null) {
			setUsernameText(NorvivexDC.APPLICATION_CONTEXT.getUser());
		}

		if (NorvivexDC.APPLICATION_CONTEXT.getPassword() != null) {
			setPassword(NorvivexDC.APPLICATION_CONTEXT.getPassword());
		}

		// Registered before any auto-login, so the resulting state changes reach
		// onConnectionStateChanged and the pending profile gets saved.
		mService.registerObserver(this);
		// auto-login only if no connect was requested before in this run
		if (!connectRequested && (NorvivexDC.APPLICATION_CONTEXT.getAutoLogin() || Boolean.parseBoolean(cs.getApplicationSetting(4)))) {
			tryToConnect();
		}
		// Taken after a possible auto-login, from whatever the username field holds at that point.
		connectedUserName = mUsername.getText();
	}

	@Override
	public void onStop() {
		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
		cs.removeSettingsObserver(this);
		mService.unregisterObserver(this);
		// No profile hash is current once the login screen is left.
		ProfilesInteractor.setCurrentProfileHash(null);
	}

	@Override
	public void onDestroy() {

	}

	private void tryToConnect() {
		// Only proceeds when the service state is 0 and no DB switch is running.
		if (mService.getServiceState() != 0)
			return;

		if (profileSwitchInProgress)
			return;

		connectRequested = true;

		Globals.SERVICE.setLicenseValid(true);

		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);

		// the selected profile is only consulted in saved-profiles mode; in the create/edit form or
		// with revealed server fields the endpoint comes from the fields.
		ProfileEntry selectedProfile = (isNewAccountMode) ? null : mProfileList.getSelectionModel().getSelectedItem();
		// The fields take part only when they are shown: in the create/edit form, or after
		// exposeServerFields().
		boolean endpointFromFields = isNewAccountMode || serverFieldsExposed;

		// application context > fields > stored setting > selected profile
		String serverTxt;
		if (NorvivexDC.APPLICATION_CONTEXT.getServer() != null)
			serverTxt = NorvivexDC.APPLICATION_CONTEXT.getServer();
		else if (endpointFromFields)
			serverTxt = StringUtils.defaultIfBlank(mServer.getText(), cs.getApplicationSetting(1));
		else {
			String csHost = cs.getApplicationSetting(1);
			// In saved mode the stored host wins over the profile. The profile's server is used
			// only when the stored host is blank.
			serverTxt = !StringUtils.isBlank(csHost) ? csHost : ((selectedProfile != null) ? selectedProfile.getServer() : csHost);
		}

		String portTxt;
		// Example: a blank port field and a blank stored port both fall back to "0", which is then
		// checked by isEndpointConfigured.
		if (NorvivexDC.APPLICATION_CONTEXT.getServerPort() != null)
			portTxt = NorvivexDC.APPLICATION_CONTEXT.getServerPort().toString();
		else if (endpointFromFields)
			portTxt = StringUtils.defaultIfBlank(mPort.getText(), StringUtils.defaultIfBlank(cs.getApplicationSetting(0), "0"));
		else {
			String csPort = cs.getApplicationSetting(0);
			portTxt = !StringUtils.isBlank(csPort) ? csPort : ((selectedProfile != null) ? StringUtils.defaultIfBlank(selectedProfile.getPort(), "0") : "0");
		}

		// The TLS setting is read before the DB switch, so a brand-new identity inherits the value
		// from the previously attached profile.
		String tlsVersion = cs.getApplicationSetting(5);

		// Unconfigured endpoint: abort before any DB switch.
		if (!LoginCredentials.isEndpointConfigured(serverTxt, portTxt)) {
			// Reset on every abort, so a later onStart can auto-login again.
			connectRequested = false;
			String msg;
			// Locked form (no settings permission) has no editable endpoint fields -- point
			// to Settings rather than revealing fields the operator cannot edit.
			if (loginFieldsLocked) {
				msg = getBundle("login_enter_server_port", "Server and port are not set. Please configure them in Settings before logging in.");
			}
			else {
				if (!endpointFromFields)
					exposeServerFields(serverTxt, portTxt);
				// The server fields are exposed at most once; if they are already the source, only
				// the message is shown.
				msg = getBundle("login_enter_server_port_fields", "Enter the server address and port to continue.");
			}
			showLoginError(msg);

			return;
		}

		// identity is taken from the entered username
		String usernameTxt = (mUsername.getText() != null) ? mUsername.getText().trim() : "";
		// The username is trimmed before hashing, so " bob" and "bob" map to the same profile.
		String expectedHash = ProfileEntry.computeHash(usernameTxt, serverTxt, portTxt);

		// switch DB to the new identity before anything else
		if (activeProfileHash == null || !activeProfileHash.equals(expectedHash)) {
			// whether this identity is already a saved profile
			boolean knownProfile = isRegisteredProfile(expectedHash);

			// attach the DB for this identity
			switchDb(expectedHash);
			// The switch runs only when the identity changes, so repeated attempts with the same
			// identity reuse the attached DB.
			activeProfileHash = expectedHash;

			// Fetched again after the switch; the earlier reference was taken while the previous
			// profile's DB was attached.
			cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
			cs.putApplicationSetting(1, serverTxt);
			cs.putApplicationSetting(0, portTxt);
			// A known profile keeps its own stored TLS setting; only a new identity is given the
			// carried-over value.
			if (!knownProfile && tlsVersion != null) {
				cs.putApplicationSetting(5, tlsVersion);
			}

			// a new identity stays unconfirmed until the first successful login,
			// so a failed first login leaves no half-initialized profile
			if (!knownProfile)
				WorkingDirectoryManager.getInstance().markUnconfirmed();

		}

		new VersionCheck().run();

		// the remembered password may only be reused for the profile it belongs to
		cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
		String targetTls = cs.getApplicationSetting(5);
		// No recorded owner counts as a match, e.g. a password the user typed. A password loaded
		// for profile A is refused when the identity hash is B.
		boolean rememberedMatchesIdentity = rememberedPasswordOwnerHash == null || rememberedPasswordOwnerHash.equals(expectedHash);
		String wirePass = LoginCredentials.resolveOutgoingPassword(targetTls, getRealPassword(), actualPw, rememberedMatchesIdentity);
		if (wirePass == null) {
			connectRequested = false;
			// forget the mismatched password so it cannot be replayed under the new identity later.
			actualPw = null;
			rememberedPasswordOwnerHash = null;
			setRealPassword("");
			showLoginError(getBundle("login_enter_password", "Please enter the password for this account."));
			return;
		}

		mService.connectToServer(serverTxt, Integer.parseInt(portTxt), usernameTxt, wirePass);

		// persist the password after the connect is dispatched
		String storedPass;
		// Example: with a target TLS setting other than "5.4", a wire password "abc" is stored as
		// HASH_CODE_START followed by "abc".
		if ("5.4".equals(targetTls)) {
			// 5.4: password is stored without prefix
			storedPass = wirePass;
		} else {
			// otherwise the stored password carries the hash marker
			storedPass = HASH_CODE_START + wirePass;
		}
		// This controller is attached as a settings observer here, so these writes come back
		// through onSettingsChanged. That resets the username field and ties the remembered
		// password to activeProfileHash.
		cs.putApplicationSetting(2, usernameTxt);
		cs.putApplicationSetting(3, storedPass);

		// profile is saved only once the connection is established (see onConnectionStateChanged)
		pendingUsername = usernameTxt;
		pendingServer   = serverTxt;
		pendingPort     = portTxt;
		// An alias is kept only from the create/edit form; a login from the saved list does not
		// change the alias.
		pendingAlias    = isNewAccountMode ? mAlias.getText() : null;
	}

	@FXML
	private void onSaveProfile(ActionEvent actionEvent) {
		saveProfile();
	}

	@FXML
	private void onBackFromNewAccount(ActionEvent actionEvent) {
		if (profileSwitchInProgress)
			return;

		// edit mode -> back returns to the saved-profiles list.
		if (editingProfile != null) {
			editingProfile = null;
			reloadProfileList();
			activateSavedMode();
			return;
		}
		// create mode -> back returns to the first saved profile.
		List<ProfileEntry> profiles = ProfileManager.getInstance().getProfiles();
		// With no saved profiles Back does nothing and the create form stays.
		if (!profiles.isEmpty()) {
			selectProfile(profiles.get(0));
		}
	}


	private void saveProfile() {
		if (profileSwitchInProgress)
			return;

		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
		String username = (mUsername.getText() != null) ? mUsername.getText().trim() : "";
		String server   = StringUtils.defaultIfBlank(mServer.getText(), cs.getApplicationSetting(1));
		String portTxt  = StringUtils.defaultIfBlank(mPort.getText(), StringUtils.defaultIfBlank(cs.getApplicationSetting(0), "0"));
		boolean portValid;
		try {
			// Example: " 8080 " is valid after trimming; "0", "-1" and "abc" are rejected.
			portValid = Integer.parseInt(portTxt.trim()) > 0;
		} catch (NumberFormatException e) {
			portValid = false;
		}

		if (StringUtils.isBlank(server) || !portValid || StringUtils.isBlank(username)) {
			showLoginError(getBundle("login_save_missing_fields", "Enter server, port and login to save a profile."));
			return;
		}

		String tlsVersion = cs.getApplicationSetting(5);
		// A blank password is stored as "", not run through the codec.
		String storedPass = formatStoredPassword(getRealPassword(), tlsVersion);
		String alias      = mAlias.getText();
		String newHash    = ProfileEntry.computeHash(username, server, portTxt);

		if (editingProfile != null) {
			persistEditedProfile(username, server, portTxt, tlsVersion, storedPass, alias, newHash);
		}
		else {
			persistNewProfile(username, server, portTxt, tlsVersion, storedPass, alias, newHash);
		}
	}

	private void persistNewProfile(String username, String server, String portTxt, String tlsVersion, String storedPass, String alias, String hash) {
		runDbSwitchAsync(
				formView::setDisabled,
				() -> {
					// Runs on the background thread. The unconfirmed mark means a failure after
					// this point leaves data that the next purge removes.
					ProfileDbSwitcher.switchTo(hash);
					// new profile stays unconfirmed until it has been saved
					WorkingDirectoryManager.getInstance().markUnconfirmed();
					return null;
				},
				ignored -> {
					// Runs on the FX thread after the new DB is attached, so the settings go to
					// the new profile.
					writeProfileSettings(server, portTxt, tlsVersion, username, storedPass);
					ProfileManager.getInstance().addOrUpdate(username, server, portTxt, null);
					applyAliasToProfile(hash, alias);
					// the profile is saved now, so a later failed login must not purge it
					WorkingDirectoryManager.getInstance().clearUnconfirmed();
					// Set only on success, so a failed save keeps the previous active hash.
					activeProfileHash = hash;
					finishProfileSave();
				},
				ex -> logger.error("Profile save failed", ex)
		);
	}

	private void persistEditedProfile(String username, String server, String portTxt, String tlsVersion, String storedPass, String alias, String newHash) {
		String oldHash = editingProfile.getHash();
		// The identity hash covers username, server and port; only an alias or password change
		// keeps it equal.
		if (newHash.equals(oldHash)) {
			// unchanged identity: write settings without notifying this controller
			connSettings().removeSettingsObserver(this);
			// Written synchronously with the observer detached, so the field values are not
			// reloaded from settings mid-save.
			writeProfileSettings(server, portTxt, tlsVersion, username, storedPass);
			connSettings().addSettingsObserver(this);

			ProfileManager.getInstance().addOrUpdate(username, server, portTxt, null);
			applyAliasToProfile(oldHash, alias);
			finishProfileSave();
			return;
		}

		// identity changed: never merge two accounts, refuse if the target profile or its folder exists
		if (isRegisteredProfile(newHash) ||
				new File(WorkingDirectoryManager.getInstance().getUserPath(newHash)).exists()) {
			showLoginError(getBundle("login_edit_identity_exists", "A saved profile with this server, port and login already exists."));

			return;
		}

		// target is free -> rename: detach old, rename on disk, attach as the new identity, write
		byte[] oldAvatar = editingProfile.getAvatar();
		// The old avatar is taken on the FX thread before the old entry is removed, then carried
		// over to the renamed profile.
		runDbSwitchAsync(
				formView::setDisabled,
				() -> {
					// The DB is detached before the folder rename, so no open DB points into the
					// old folder.
					ProfileDbSwitcher.switchTo(null);
					// A failed rename throws, which routes to the failure handler with no DB
					// attached.
					if (!WorkingDirectoryManager.getInstance().renameUserData(oldHash, newHash)) {
						throw new RuntimeException("Could not rename profile folder " + oldHash + " -> " + newHash);
					}
					ProfileDbSwitcher.switchTo(newHash);

					return null;
				},

				ignored -> {
					writeProfileSettings(server, portTxt, tlsVersion, username, storedPass);

					// The old entry is removed before the new one is added, so the list never
					// shows both identities.
					ProfileManager.getInstance().remove(oldHash);
					ProfileManager.getInstance().addOrUpdate(username, server, portTxt, oldAvatar);

					applyAliasToProfile(newHash, alias);
					activeProfileHash = newHash;
					finishProfileSave();
				},
				ex -> {
					// settings were not written; return to the saved list
					activeProfileHash = null;
					// No DB is attached after a failed rename, so no profile is treated as active.
					editingProfile = null;
					reloadProfileList();
					activateSavedMode();
					showLoginError(getBundle("login_edit_failed", "Could not save the changes. Please try again."));
					logger.error("Profile edit (rename) failed", ex);
				});
	}

	private void writeProfileSettings(String server, String portTxt, String tlsVersion, String username, String storedPass) {
		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
		cs.putApplicationSetting(1, server);
		cs.putApplicationSetting(0, portTxt);
		// A null TLS setting leaves the stored value as it is.
		if (tlsVersion != null) {
			cs.putApplicationSetting(5, tlsVersion);
		}
		cs.putApplicationSetting(2, username);
		cs.putApplicationSetting(3, storedPass);
	}

	private void applyAliasToProfile(String hash, String alias) {
		// A blank alias is passed as null; other aliases are trimmed.
		ProfileManager.getInstance().updateAlias(hash, alias != null && !alias.isBlank() ? alias.trim() : null);
	}

	private void finishProfileSave() {
		editingProfile = null;
		reloadProfileList();
		activateSavedMode();
	}

	private void showLoginError(String message) {
		lblError.setGraphic(icon);
		lblError.setText(message);
		lblError.setVisible(true);
		Animations.showAndHideNode(lblError, 3000, () -> lblError.setVisible(false));
	}

	// field password -> stored form
	private String formatStoredPassword(String plain, String tlsVersion) {
		if (StringUtils.isBlank(plain)) {
			return "";
		}
		return PasswordCodec.fieldToStored(plain, tlsVersion, actualPw);
	}

	// enter edit mode for selected profile: switch DB, show form pre-filled
	private void editProfile(ProfileEntry profile) {
		if (profileSwitchInProgress)
			return;

		// The edit form is filled only after the profile's DB is attached, with that profile's own
		// stored password.
		switchToProfileThen(profile, (p, storedPass) -> {
			editingProfile = p;
			applyCredentials(p, storedPass);
			programmaticIdentityUpdate = true;
			try {
				mServer.setText(p.getServer());
				mPort.setText(p.getPort());
			} finally {
				programmaticIdentityUpdate = false;
			}
			mAlias.setText(p.getAlias() != null ? p.getAlias() : "");
			showEditMode();
		});
	}

	// fade into the create/edit form in edit mode
	private void showEditMode() {
		// The mode flags change inside the fade callback, after the fade-out finishes.
		Animations.opacityOutNode(hoverZone, 200, () -> {
			isNewAccountMode = true;
			formView.showCreateOrEdit(true);
			Animations.opacityInNode(hoverZone, 100);
		});
	}

	// confirm + delete a saved profile and its local on-disk data
	private void handleDeleteProfile(ProfileEntry profile) {
		if (profileSwitchInProgress)
			return;

		String hash = profile.getHash();
		boolean confirmed = Globals.NOTIFICATION_MANAGER.showConfirmationDialog(
				getBundle("login_delete_title", "Delete profile"),
				String.format(getBundle("login_delete_header", "Delete \"%s\"?"), profile.getDisplayName()),
				getBundle("login_delete_content", "This permanently removes the saved account and all of its local data on this computer. This cannot be undone.")
		);
		if (!confirmed) {
			return;
		}


		// Checked before the active hash is cleared below.
		boolean wasActive = hash.equals(activeProfileHash);
		if (wasActive) {
			// detach (closes) the profile DB before its files are removed
			switchDb(null);
			// Done before the files are deleted: the DB is closed first, and the fields no longer
			// refer to the removed account.
			activeProfileHash = null;

			// clear the remembered password: its owner is being deleted
			actualPw = null;
			rememberedPasswordOwnerHash = null;

			setUsernameText("");
			mPassword.setText("");
			mPassword.getProperties().put(PASSWORD_PROPERTY, "");
		}

		// The profile entry is removed before its on-disk data.
		ProfileManager.getInstance().remove(hash);
		WorkingDirectoryManager.getInstance().deleteUserData(hash);

		List<ProfileEntry> remaining = ProfileManager.getInstance().getProfiles();
		mProfileList.setItems(FXCollections.observableArrayList(remaining));
		// Deleting an inactive profile while others remain keeps the current view.
		if (remaining.isEmpty()) {
			// drop back to create mode
			activateNewMode();
		}
		else if (wasActive) {
			// deleted the active profile -> show the saved list
			activateSavedMode();
		}
	}

	// reload the saved profiles into the list, keeping the active profile selected
	private void reloadProfileList() {
		List<ProfileEntry> profiles = ProfileManager.getInstance().getProfiles();
		String prevHash = activeProfileHash;
		mProfileList.setItems(FXCollections.observableArrayList(profiles));
		// Selection is restored by hash, because the list holds new entry objects after the
		// reload.
		if (prevHash != null) {
			profiles.stream()
					.filter(p -> p.getHash().equals(prevHash))
					.findFirst()
					.ifPresent(mProfileList.getSelectionModel()::select);
		}
	}

	// switch in-place to saved profiles mode (animated): show list, hide form fields.
	// editingProfile=null exits edit mode.
	private void activateSavedMode() {
		Animations.opacityOutNode(hoverZone, 200, () -> {
			isNewAccountMode = false;
			editingProfile = null;
			serverFieldsExposed = false;
			profileListPane.setVisible(true);
			profileListPane.setManaged(true);
			serverFieldsPane.setVisible(false);
			serverFieldsPane.setManaged(false);
			fieldsPane.setVisible(false);
			fieldsPane.setManaged(false);

			// Entering saved mode always starts with no selection, even after reloadProfileList
			// selected the active profile.
			mProfileList.getSelectionModel().clearSelection();
			formView.showSavedList();
			Animations.opacityInNode(hoverZone, 100);
		});
	}

	// switch in-place to create-new-account mode (animated)
	private void activateNewMode() {
		if (profileSwitchInProgress)
			return;

		Animations.opacityOutNode(hoverZone, 200, () -> {
			isNewAccountMode = true;
			serverFieldsExposed = false;
			// The create form gets a back option only when there are saved profiles to return to.
			boolean hasProfiles = !ProfileManager.getInstance().getProfiles().isEmpty();
			formView.showCreateOrEdit(hasProfiles);

			mProfileList.getSelectionModel().clearSelection();
			activeProfileHash = null;
			actualPw = null;
			editingProfile = null;
			rememberedPasswordOwnerHash = null;
			setUsernameText("");
			mPassword.setText("");
			mPassword.getProperties().put(PASSWORD_PROPERTY, "");
			// All identity and password state is cleared before the DB is detached, so nothing
			// from the previous profile survives into the new account.
			mAlias.setText("");
			// detach the DB off the FX thread with the form disabled, then fade back in
			runDbSwitchAsync(
					formView::setDisabled,
					() -> {
						// Runs off the FX thread; the form stays faded out and disabled until it
						// finishes.
						ProfileDbSwitcher.switchTo(null);
						return null;
					},

					ignored -> Animations.opacityInNode(hoverZone, 100),
					ex -> {
						Animations.opacityInNode(hoverZone, 100);
						logger.error("DB reset failed", ex);
					});
		});
	}

	// switch to the default login view
	private void activateDefaultMode() {
		Animations.opacityOutNode(hoverZone, 200, () -> {
			isNewAccountMode = false;
			editingProfile = null;
			serverFieldsExposed = false;
			formView.showDefault();
			Animations.opacityInNode(hoverZone, 100);
		});
	}

	// reveal host/port fields pre-filled with the known server and port
	private void exposeServerFields(String defaultServer, String defaultPort) {
		serverFieldsExposed = true;
		serverFieldsPane.setVisible(true);
		serverFieldsPane.setManaged(true);
		// programmatic fill: must not clear the remembered password
		programmaticIdentityUpdate = true;
		try {
			mServer.setText(StringUtils.defaultString(defaultServer));
			// "0" means no port was set; show an empty field instead of a fake value.
			mPort.setText((StringUtils.isBlank(defaultPort) || "0".equals(defaultPort.trim())) ? "" : defaultPort);
		} finally {
			// The flag is reset in finally, so a throwing setText cannot leave the listeners
			// muted.
			programmaticIdentityUpdate = false;
		}
		formView.showServerFieldsRevealed();
		mServer.requestFocus();
	}

	// attach DB for the selected profile and load profile credentials
	private void applyProfile(ProfileEntry profile) {
		// Synchronous switch on the FX thread, unlike selectProfile which switches in the
		// background.
		switchDb(profile.getHash());

		ConnectionSettings cs = (ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);

		// make the stored endpoint match the profile's saved server and port
		syncCanonicalEndpoint(cs, profile);

		// The password is read after the switch, so it is the selected profile's own stored value.
		applyCredentials(profile, cs.getApplicationSetting(3));
		activateDefaultMode();
	}

	// user picked a (saved) profile: switch DB, show its credentials, return to default view
	private void selectProfile(ProfileEntry profile) {
		if (profileSwitchInProgress)
			return;

		mProfileList.getSelectionModel().select(profile);

		// Re-picking the active profile skips the DB switch and keeps the current password state.
		if (profile.getHash().equals(activeProfileHash)) {
			// same profile re-picked: just make sure the stored endpoint is the saved one,
			// then reset to default view.
			syncCanonicalEndpoint((ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class), profile);
			activateDefaultMode();
			return;
		}

		switchToProfileThen(profile, (p, storedPass) -> {
			syncCanonicalEndpoint((ConnectionSettings) NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class), p);
			applyCredentials(p, storedPass);
			activateDefaultMode();
		});
	}

	// disable the profile list, attach DB + read stored password off the FX thread, then apply
	// username/password on the FX thread and re-enable. Uses the profile's own stored password.
	private void switchToProfileThen(ProfileEntry profile, BiConsumer<ProfileEntry, String> apply) {
		runDbSwitchAsync(
				mProfileList::setDisable,
				() -> {
					ProfileDbSwitcher.switchTo(profile.getHash());
					// Read on the background thread right after the switch, so the value belongs
					// to the new profile.
					return connSettings().getApplicationSetting(3);
				},
				storedPass -> apply.accept(profile, storedPass),
				ex -> logger.error("Profile DB switch failed", ex));
	}

	// write profile username and its stored password (if any) into username/password fields
	private void applyCredentials(ProfileEntry profile, String storedPass) {
		// mark profile active before any field write
		activeProfileHash = profile.getHash();

		// Bypasses identityListener, so loading a saved username keeps the remembered password.
		setUsernameText(profile.getUsername());
		// only a non-blank stored value is remembered as this profile's password;
		// a missing password clears.
		if (storedPass != null && !StringUtils.isBlank(storedPass)) {
			// Password fields are written before the owner hash is recorded for this profile.
			setPassword(storedPass);
			rememberedPasswordOwnerHash = profile.getHash();
		} else {
			// this profile has no stored password yet
			actualPw = null;
			rememberedPasswordOwnerHash = null;
			setRealPassword("");
		}
	}

	// write the profile's server and port into the settings where they differ
	private void syncCanonicalEndpoint(ConnectionSettings cs, ProfileEntry profile) {
		if (profile == null)
			return;

		// A setting is written only when it differs from the profile, and null profile values
		// never overwrite a setting.
		if (profile.getServer() != null && !profile.getServer().equals(cs.getApplicationSetting(1)))
			cs.putApplicationSetting(1, profile.getServer());

		if (profile.getPort() != null && !profile.getPort().equals(cs.getApplicationSetting(0)))
			cs.putApplicationSetting(0, profile.getPort());
	}

	// switch the active DB; settings observer detached so the settings reload is ignored
	private void switchDb(String hash) {
		// Detached so the settings reload caused by the switch is not applied to the fields.
		connSettings().removeSettingsObserver(this);
		ProfileDbSwitcher.switchTo(hash);
		// re-attach the observer
		connSettings().addSettingsObserver(this);
	}

	// runs DB work off the FX thread with the given controls disabled; results are applied on the FX thread
	private <T> void runDbSwitchAsync(Consumer<Boolean> setDisabled,
									  Supplier<T> work,
									  Consumer<T> onSuccess,
									  Consumer<Throwable> onFailure) {
		// The flag and the disabled controls are set before the thread starts, so a second click
		// cannot start an overlapping switch.
		profileSwitchInProgress = true;
		setDisabled.accept(true);
		// detach the settings observer during the DB work, re-attached on both paths like switchDb()
		connSettings().removeSettingsObserver(this);
		// call() runs on the "db-switch" thread, so the work supplier must not touch FX nodes. The
		// succeeded and failed handlers run on the FX thread.
		Task<T> task = new Task<T>() {
			@Override
			protected T call() {
				return work.get();
			}
		};
		task.setOnSucceeded(e -> {
			setDisabled.accept(false);
			// The flag is cleared before the callback runs, so callbacks may call methods that
			// return early while a switch is in progress.
			profileSwitchInProgress = false;
			onSuccess.accept(task.getValue());
			// The observer is re-attached only after the callback, so settings written inside
			// onSuccess (writeProfileSettings) are not echoed back into onSettingsChanged.
			connSettings().addSettingsObserver(this);
		});
		task.setOnFailed(e -> {
			setDisabled.accept(false);
			profileSwitchInProgress = false;
			onFailure.accept(task.getException());
			connSettings().addSettingsObserver(this);
		});
		// Each switch starts its own thread; the in-progress flag keeps them from overlapping.
		new Thread(task, "db-switch").start();
	}

	private boolean isRegisteredProfile(String hash) {
		for (ProfileEntry p : ProfileManager.getInstance().getProfiles()) {
			if (p.getHash().equals(hash)) {
				return true;
			}
		}
		return false;
	}

	// remove unconfirmed profile data; detaches the DB first if the active profile is unconfirmed
	private void purgeUnconfirmedProfiles() {
		WorkingDirectoryManager wdm = WorkingDirectoryManager.getInstance();
		String activeHash = wdm.getActiveUserHash();
		// The active user's DB is closed before its directory is purged.
		if (activeHash != null && wdm.isUnconfirmed(activeHash)) {
			switchDb(null); // close the DB of the unconfirmed user before deleting it
			activeProfileHash = null;
		}

		wdm.purgeUnconfirmedUserDirs();
	}

	private String getBundle(String key, String fallback) {
		// Before initialize() has stored the bundle, every lookup returns the fallback text.
		if (mBundle == null) {
			return fallback;
		}
		try {
			return mBundle.getString(key);
		}
		catch (MissingResourceException e) {
			return fallback;
		}
	}

	private void checkServers() {
		Globals.APP.showPortChecker();
	}

	// programmatic username write that bypasses identityListener; user edits go through the listener
	private void setUsernameText(String value) {
		programmaticIdentityUpdate = true;
		try {
			// A null value is written as "", so the field never holds null.
			mUsername.setText(value == null ? "" : value);
		} finally {
			programmaticIdentityUpdate = false;
		}
	}

	private void setRealPassword(String pass) {
		if (pass == null || StringUtils.isBlank(pass)) {
			mPassword.setText("");
			mPassword.getProperties().put(PASSWORD_PROPERTY, "");
		}
		else {
			// Order matters: setText fires the password text listener, which resets the stored
			// value to "", so the real password must be put into the properties after the masked
			// text is set.
			mPassword.setText("********");
			mPassword.getProperties().put(PASSWORD_PROPERTY, pass);
		}
	}

	private String getRealPassword() {
		// The remembered password takes precedence over the field text. For example, after
		// setRealPassword("x") the field shows "********" but this returns "x".
		String realPass = (String) mPassword.getProperties().get(PASSWORD_PROPERTY);
		if (realPass == null || StringUtils.isBlank(realPass)) {
			// no remembered password: use the typed text
			realPass = mPassword.getText();
		}
		return realPass;

	}

	@Override
	public void setControllerProperty() {
		spLoginContent.getProperties().put("norvivex-fx-controller", this);
	}

	@Override
	public void headerInject(Frame header) {
		Node headerBox = header.getHeader();

		headerBox.toFront();
		headerBox.getStyleClass().add("login-stage");

		headerBox.applyCss();
	}
}
