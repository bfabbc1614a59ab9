package norvivex.plugins.sip_bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.vontis.vontis.NorvivexProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.MainWindowController;
import norvivex.dc.core.NorvivexDC;
import norvivex.kotlin.utils.custom.cells.treecells.MyCallsRefreshEvent;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.modules.multimedia.data.OutputSoundType;
import norvivex.plugins.bridge.BridgePlugin;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;
import norvivex.plugins.channel_config_test.ChannelConfigTest;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.notificationpane.entityes.IncomingCallEntity;
import norvivex.plugins.sip_bridge.data.SipContact;
import norvivex.plugins.sip_bridge.data.SipContactBuilder;
import norvivex.plugins.sip_bridge.data.SipContactRepository;
import norvivex.plugins.sip_bridge.data.SipHistoryBuilder;
import norvivex.plugins.sip_bridge.data.SipHistoryData;
import norvivex.plugins.sip_bridge.data.SipHistoryRepository;
import norvivex.plugins.sip_bridge.model.LxrAddressFormatter;
import norvivex.plugins.sip_bridge.model.SipBridgeSettings;
import norvivex.plugins.sip_bridge.model.SipCall;
import norvivex.plugins.sip_bridge.model.SipUserFacade;
import norvivex.plugins.sip_bridge.model.SipUserState;
import norvivex.plugins.sip_bridge.model.TetraIncomingCall;
import norvivex.plugins.sip_bridge.model.VCard;
import norvivex.plugins.sip_bridge.view.LXRAnalogDialView;
import norvivex.plugins.sip_bridge.view.SipBridgeSettingsPresenter;
import norvivex.plugins.sip_bridge.view.SipCallButtonPane;
import norvivex.plugins.sip_bridge.view.SipPaneView;
import norvivex.plugins.sip_bridge.view.SipRoleConfig;
import norvivex.plugins.sip_bridge.view.SipRoleEntry;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.service.MessageType;
import norvivex.service.NorvivexService;
import norvivex.settings.Settings;
import norvivex.settings.SettingsObserver;

@SuppressWarnings({"java:S6548", "java:S6539"})
public class SipCallBridgeController implements ChannelServiceListener, NorvivexService.UserObserver, ServerNotificationListener, SettingsObserver, Ptt.OnPttChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(SipCallBridgeController.class.getName());
    // Static switch for the warn-level trace logging spread through the class;
    // checkChannelForSipRoot turns it on when the ChannelConfigTest plugin is enabled, and nothing
    // in this class turns it off again.
    public static boolean SIP_DEBUG = false;
    private final Gson gson = new GsonBuilder().create();

    // Milliseconds a ringing or still-connecting call may wait before its establish timer stops
    // it; starts at 20 seconds and is overwritten by initTimeoutSetting. Being static, the value
    // is shared by every call and every controller instance.
    private static long ESTABLISH_WAITING_TIME = 20_000L;

    private static final String SIP_RESULT_OK = "OK";
    // Key used both in the user config, where checkChannelForSipRoot reads the display name, and
    // in the channel config written by startCall and putTetraCallIdentity.
    private static final String KEY_SIP_DISPLAY_NAME = "sip_display_name";
    private static final String KEY_SIP_CALLING_ID = "sip_calling_id";

    // Signed-in user, read from the user manager by initTimeoutSetting; while it is null most
    // handlers return early and startCall refuses to create calls.
    private User currentUser = null;

    // Outgoing caller number: the main role number when one is configured, otherwise the own
    // number. With main "200" it returns "200"; with main "" and own number "100" it returns
    // "100".
    private String getRoleOutgoingNumber(){
       return (roleNumbersConfig.main().isEmpty() ? mySipCallNumber : roleNumbersConfig.main());
    }
    // Numbers that count as ours for incoming calls. Only when both role lists are empty does it
    // fall back to the own number alone; as soon as either list has entries the own number is no
    // longer included, e.g. active ["201"] and passive [] gives ["201"].
    private Collection<String> getActivePassiveIncomingNumbers(){
        if (roleNumbersConfig.passive().isEmpty() && roleNumbersConfig.active().isEmpty()) {
            return Collections.singleton(mySipCallNumber);
        } else {
            return Stream.concat(roleNumbersConfig.active().stream(), roleNumbersConfig.passive().stream()).toList();
        }
    }

    // Single external observer; updateCallState calls it after the call state is stored and the
    // dial view and button pane are refreshed.
    public interface SipCallStateListener {
        void onSipCallStateChanged(SipCall.SipCallState sipCallState, SipCall sipCall);
    }

    // The call type picks the root channel in requiredRootChannel, the config keys startCall
    // writes, and whether SIP actions are sent at all, which they never are for TETRA.
    public enum SIP_CALL_TYPE {SIP, LXR, TETRA}

    private final SipContactRepository sipContactRepository = new SipContactRepository();
    private final SipHistoryRepository sipHistoryRepository = new SipHistoryRepository();
    private final SipPaneView sipPaneView;
    private final SipBridgePlugin sipPlugin;
    private final SipCallButtonPane buttonPane;
    // Every call this controller follows, in creation order. startCall and putNewSipCall add,
    // stopCall and the EmptyWaiting cleanup remove; because stopCall can remove entries, several
    // loops walk a copy of the list.
    private ArrayList<SipCall> sipCalls = new ArrayList<>();
    // Remote numbers of the most recently started outgoing call, split at commas; each entry is
    // removed once a matching bridge user has joined the call channel, so the set holds the
    // numbers still awaited.
    private Set<String> sipCallNumbers = new HashSet<>();
    private ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
    // Root channels for SIP-style and TETRA calls, found by checkChannelForSipRoot; null when
    // absent, in which case startCall refuses calls of that type.
    private Channel sipMainChannel;
    private Channel tetraMainChannel;
    // Own number without whitespace, set only through setMySipCallNumber, so a current user's
    // sip_caller_id config overrides the settings value.
    private String mySipCallNumber = "";
    private String mySipName = "";

    public static final String INCOMING_SIP_CALL_MISSED = "INCOMING_SIP_CALL_MISSED";
    public static final String INCOMING_SIP_CALL_DECLINED = "INCOMING_SIP_CALL_DECLINED";

    public static final String INCOMING_SIP_CALL = "INCOMING_SIP_CALL";
    public static final String OUTGOING_SIP_CALL = "OUTGOING_SIP_CALL";
    public static final String OUTGOING_SIP_CALL_DECLINED = "OUTGOING_SIP_CALL_DECLINED";
    public static final String LXR_SEL_CALL = "LXR_SEL_CALL";

    //role numbers from users cards
    private SipRoleConfig roleNumbersConfig = new SipRoleConfig("", new ArrayList<>(), new ArrayList<>());

    // Optional; while null, state changes notify nobody outside the views.
    private SipCallStateListener sipCallStateListener;

    // Config key naming the gate user in LXR commands sent to the gate and in the verdict
    // notifications that come back, where selectVerdictTarget uses it as the second way to find
    // the call.
    private static final String BRIDGE_USER_ID = "bridge_user_id";

    // Wires the dial view's call button to onStartCallAction without a success callback, gives the
    // view both repositories and creates the button pane around this controller. The timeout and
    // role settings load last, reading whatever current user is known at construction.
    public SipCallBridgeController(SipBridgePlugin sipPlugin) {
        this.sipPlugin = sipPlugin;
        sipPaneView = sipPlugin.getDial();
        sipPaneView.setOnCallButtonAction((sipCallType, sipNumberData) -> onStartCallAction(sipCallType, sipNumberData, null));
        sipPaneView.setContactsRepository(sipContactRepository);
        sipPaneView.setHistoryRepositiry(sipHistoryRepository);
        buttonPane = new SipCallButtonPane(this);
        initTimeoutSetting();
    }

    // Reads the current user and its decline timeout, then starts the asynchronous role loading;
    // with no current user neither happens.
    public void initTimeoutSetting() {
        currentUser = Globals.SERVICE.getUserManager().getCurrentUser();
        if (currentUser == null){
            return;
        }
        // The configured timeout is given in seconds.
        String sipDeclineTimeout = currentUser.getConfig("sip_decline_timeout");
        try {
            if (sipDeclineTimeout != null){
                int i = Integer.parseInt(sipDeclineTimeout);
                // Positive values become milliseconds, anything else means one day: "30" gives
                // 30000, while "0" or "-5" give 86400000. A non-numeric value only logs, keeps the
                // previous timeout and still lets initSettings run.
                ESTABLISH_WAITING_TIME = i > 0 ? i * 1000L : 86400000L;
            }
        } catch (Exception ex){
            logger.error(ex.toString());
        }
        initSettings();
    }

    private void initSettings(){
        // Loads the vCard list in the background and, in its callback, turns the role selection
        // stored in the settings (vCard uids) into phone numbers for roleNumbersConfig and display
        // entries for the dial view.
        SipBridgeSettingsPresenter.getRuleListLoader(
                        () -> logger.error("ERROR LOADING VCARDS!"),
                        (code, mapItems) ->{
                            Map<String, VCard> vCards = new HashMap<>();
                            SipRoleConfig loaded;
                            try {
                                Gson gson = new Gson();
                                SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
                                // Any failure to read or parse the stored JSON falls back to an
                                // empty selection; a null parse result makes the loop skip every
                                // card, so all roles end up empty.
                                loaded = gson.fromJson(settings.getSelectedRoles(), SipRoleConfig.class);
                            } catch (Throwable ignore){
                                loaded = new SipRoleConfig("", new ArrayList<>(), new ArrayList<>());
                            }
                            String vcMain = "";
                            List<String> vcActive = new ArrayList<>();
                            List<String> vcPassive = new ArrayList<>();
                            SipRoleEntry displayMain = null;
                            List<SipRoleEntry> displayActive = new ArrayList<>();
                            List<SipRoleEntry> displayPassive = new ArrayList<>();
                            // Each card is checked against all three roles independently, so one
                            // card can be main and active at once; in every role it contributes
                            // its first telephone number. If several cards matched main, the last
                            // one in map order would be kept.
                            for (VCard vcItem : mapItems.values()) {
                                if (loaded == null) {
                                    continue;
                                }
                                String entryName = vcItem.fn == null ? "" : vcItem.fn;
                                if (loaded.active() != null && loaded.active().stream().anyMatch(vc -> vc.equals(vcItem.uid))) {
                                    vcActive.add(vcItem.getTelOne());
                                    displayActive.add(new SipRoleEntry(entryName, vcItem.getTelOne()));
                                }
                                if (loaded.passive() != null && loaded.passive().stream().anyMatch(vc -> vc.equals(vcItem.uid))) {
                                    vcPassive.add(vcItem.getTelOne());
                                    displayPassive.add(new SipRoleEntry(entryName, vcItem.getTelOne()));
                                }
                                if (StringUtils.equals(vcItem.uid, loaded.main())){
                                    vcMain = vcItem.getTelOne();
                                    displayMain = new SipRoleEntry(entryName, vcMain);
                                }
                            }
                            // The whole config object is replaced at once, so readers never see a
                            // half-built mix. The final copies let the lambda capture them, and
                            // the view update is queued on the JavaFX thread because this callback
                            // may run off it.
                            roleNumbersConfig = new SipRoleConfig(vcMain, vcActive, vcPassive);
                            SipRoleEntry mainSnapshot = displayMain;
                            List<SipRoleEntry> activeSnapshot = displayActive;
                            List<SipRoleEntry> passiveSnapshot = displayPassive;
                            Platform.runLater(() ->
                                    sipPaneView.setRoleConfig(mainSnapshot, activeSnapshot, passiveSnapshot));

                            // Refreshes the own number as well, which again lets the current
                            // user's sip_caller_id take precedence.
                            setMySipCallNumber(NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
                        }
                )
                .execute();
    }


    // Common entry for the dial button and the make*Call methods. Returns the call acted on, or
    // null when the type is unknown or startCall refused; onSuccess is stored on the call and runs
    // each time updateCallState sets it Active.
    private SipCall onStartCallAction(SIP_CALL_TYPE sipCallType, Object sipNumberData, Runnable onSuccess) {
        SipCall call;
        if (sipCallType == SIP_CALL_TYPE.SIP) {
            call = findCallByNumber((String) sipNumberData);
            // Calling a number that already has a live call toggles it: a ringing incoming call is
            // accepted, any other live state is stopped. E.g. an Active call to "100" dialled
            // again is hung up.
            if (call != null && call.getState() != SipCall.SipCallState.Idle) {
                if (call.getState() == SipCall.SipCallState.Income) {
                    acceptCall(call);
                } else {
                    stopCall(call);
                }
            }else {
                // An Idle call still found by number is restarted as is, keeping its direction,
                // while startCall overwrites its own number.
                if (call == null) {
                    call = new SipCall(sipCallType, SipCall.SipCallState.ChannelWaiting, new ArrayList<>(), SipCall.Direction.Outgoing, null, (String) sipNumberData);
                    call.setMySipNumber(getRoleOutgoingNumber());
                }
                // A refused start leaves the call unregistered and the success callback unset.
                DynamicCall dynamicCall = startCall(call);
                if (dynamicCall == null){
                    return null;
                }
            }
            call.setOnCallEstablished(onSuccess);
            return call;
        } else if (sipCallType == SIP_CALL_TYPE.TETRA) {
            call = findCallByNumber((String) sipNumberData);
            if (call != null && call.getState() != SipCall.SipCallState.Idle) {
                if (call.getState() == SipCall.SipCallState.Income) {
                    acceptCall(call);
                } else {
                    stopCall(call);
                }
            }else {
                if (call == null) {
                    call = new SipCall(sipCallType, SipCall.SipCallState.ChannelWaiting, new ArrayList<>(), SipCall.Direction.Outgoing, null, (String) sipNumberData);
                    call.setMySipNumber(getRoleOutgoingNumber());
                }
                DynamicCall dynamicCall = startCall(call);
                if (dynamicCall == null){
                    return null;
                }
            }
            call.setOnCallEstablished(onSuccess);
            return call;
        } else if (sipCallType == SIP_CALL_TYPE.LXR) {
            // LXR data carries the gate as the call number; its initCall flag decides between
            // opening a new gate call and dialling another subscriber through the existing one.
            LXRAnalogDialView.LxrCallData lxrCallData = (LXRAnalogDialView.LxrCallData) sipNumberData;
            SipCall lxrCall = findCallByNumber(lxrCallData.lxrGate);
            // A new call is created even when one to the same gate exists; only a warning is
            // logged, and findCallByNumber keeps returning the older one.
            if (lxrCallData.initCall) {
                if (lxrCall != null) {
                    logger.warn("lxr call already initiated!");
                }
                lxrCall = new SipCall(SIP_CALL_TYPE.LXR, SipCall.SipCallState.ChannelWaiting, new ArrayList<>(), SipCall.Direction.Outgoing, null, lxrCallData);
                lxrCall.setMySipNumber(getRoleOutgoingNumber());
                DynamicCall dynamicCall = startCall(lxrCall);
                if (dynamicCall == null) {
                    return null;
                }
                // The session opened here has an empty number, so verdict handling and
                // sendImsUserMsg, which both test for a non-empty number, treat it as having no
                // pending Sel Call.
                lxrCall.openSelCallSession("", System.currentTimeMillis());
                // Clears the extra state text on the gate user when the gate is already among the
                // participants.
                Optional<User> gateUser = lxrCall.getParticipants().stream().map(SipUserFacade::getUser).filter(it -> ("ims_user_message").equals(it.getConfig("msg_plugin"))).findFirst();
                gateUser.ifPresent(i -> i.advStateProperty.set(null));
            } else {
                if (lxrCall == null) {
                    logger.warn("lxr call was not initiated yet!");
                } else {
                    //already exists it mean LXR set another subscriber
                    sendImsUserMsg(lxrCall, lxrCallData);
                    // The gate is picked among the participants by its msg_plugin config, the same
                    // test as UserCheckAsLxrGate.
                    Optional<User> gateUser = lxrCall.getParticipants().stream()
                            .map(SipUserFacade::getUser)
                            .filter(it->("ims_user_message").equals(it.getConfig("msg_plugin")))
                            .findFirst();
                    //show pstn number near lxr name
                    gateUser.ifPresent(i->i.advStateProperty.set(lxrCallData.lxrNumber));
                }
            }
            return lxrCall;
        }
        return null;
    }

    /**
     * call by remote pstn number, whatever its direction
    */
    private SipCall findCallByNumber(String sipNumber) {
        // Emptiness is checked on the trimmed value, but the comparison uses the number as given,
        // so " 100" never matches "100". The first call with that number wins, whatever its state
        // or direction.
        if (!StringUtils.isEmpty(sipNumber.trim())) {
            for (SipCall sipCall : sipCalls) {
                if (sipNumber.equals(sipCall.getSipNumber())) {
                    return sipCall;
                }
            }
        }
        return null;
    }

    // Registers for settings changes, sets the own number, then scans the existing channels,
    // finding the roots before looking for incoming calls.
    public void start() {
        final SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
        settings.addSettingsObserver(this);
        setMySipCallNumber(deSpace(settings.getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY)));
        // Picks up the roots, SIP and TETRA calls that already exist at start; later ones arrive
        // through the listener callbacks.
        new ArrayList<>(channelPlugin.getChannels()).forEach(this::checkChannelForSipRoot);
        // Each scan handles at most one call, the first match it finds.
        checkIncomingSipEnaugh();
        checkIncomingTetraCalls();
        Globals.SERVICE.getPttManager().getPtt().addOnPttChangeListener(this);
    }

    // Clears both repositories but leaves calls, roots and channels as they are.
    public void stop() {
        Globals.SERVICE.getPttManager().getPtt().removeOnPttChangeListener(this);
        NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).removeSettingsObserver(this);
        sipContactRepository.clear();
        sipHistoryRepository.clear();
    }

    // Does nothing without a current user or before the call is bound to a channel.
    public void acceptCall(SipCall sipCall) {
        if (currentUser == null || sipCall.getChannel() == null) {
            return;
        }
        // Incoming TETRA: the state goes Active before anyone moves, then the caller found by
        // calling party joins, all participants are sent into the call channel and the answer is
        // written into the channel config instead of a SIP action.
        if (isIncomingTetra(sipCall)) {
            //TETRA call answered on request from user
            updateCallState(sipCall, SipCall.SipCallState.Active);
            sipCall.putParticipant(currentUser);
            putIncomingTetraCaller(sipCall);
            for (SipUserFacade participant : sipCall.getParticipants()) {
                moveSipUserToSipChannel(sipCall, participant.getUser());
            }
            answerTetraCall(sipCall);
            return;
        }
        sipCall.putParticipant(currentUser);
        for (SipUserFacade u : sipCall.getParticipants()) {
            moveSipUserToSipChannel(sipCall, u.getUser());
        }
        // sip_answer goes to every participant, the current user included, and only then does the
        // state turn Active.
        sendSipAction(sipCall, sipCall.getParticipants().stream().map(SipUserFacade::getUser).toList(), "sip_answer");
        updateCallState(sipCall, SipCall.SipCallState.Active);
    }


    // Starts an outgoing call by asking the server for a temporary child channel of the matching
    // root. Returns the request description, or null when the root is missing (with an error
    // notification) or there is no current user; the channel itself arrives later through
    // onChannelAdded, where checkSipEnaughWithChannel binds it to this ChannelWaiting call.
    public DynamicCall startCall(SipCall sipCall) {
        if (SIP_DEBUG) {
            logger.warn("START CALL {}, {}, {}", sipCall.getSipNumber(), sipCall.getDirection(), sipCall.getParticipants());
        }
        final Channel requiredRoot = requiredRootChannel(sipCall.getCallType(), sipMainChannel, tetraMainChannel);
        if (requiredRoot == null) {
            logger.warn("no {} bridge root channel - call to {} refused", sipCall.getCallType(), sipCall.getSipNumber());
            Globals.NOTIFICATION_MANAGER.error(SipBridgePlugin.getResourceByName("bridge_channel_inaccessible"));
            return null;
        }
        if (currentUser == null) {
            return null;
        }
        // Registering the call and resetting sipCallNumbers before the request means any channel
        // announced in reply already finds the waiting call.
        sipCall.setMySipNumber(getRoleOutgoingNumber());
        String sipNumber = sipCall.getSipNumber();
        sipCalls.add(sipCall);
        // Only one outgoing call's numbers are tracked: a number "100,200" leaves {"100", "200"}
        // and drops whatever the previous call still awaited.
        sipCallNumbers.clear();
        sipCallNumbers.addAll(Arrays.asList(sipNumber.split(",")));
        // ChannelWaiting starts the establish timer, so a channel request that never completes
        // ends in onEstablishExpired.
        updateCallState(sipCall, SipCall.SipCallState.ChannelWaiting);
        DynamicCall dynamicCall = new DynamicCall();
        dynamicCall.setCreatorId(currentUser.getId());
        // The millisecond timestamp is both the call id and the LXR call id stored on the call,
        // which finalizeSelCallSession writes into the journal.
        dynamicCall.setCallId(String.valueOf(System.currentTimeMillis()));
        dynamicCall.setUserIdsToAdd(Collections.singletonList(currentUser.getId()));
        // сохраним id для определения дальнейших ивентов, общего для всех вызовов
        sipCall.setLxrCallId(dynamicCall.getCallId());
        Map<String, String> config = new HashMap<>();
        NorvivexProto.ChannelState.Builder channelState = null;
        // TETRA channels carry the target address as tetra_ssi, which checkSipEnaughWithChannel
        // compares with the call number to bind the channel.
        if (sipCall.getCallType() == SIP_CALL_TYPE.TETRA) {
            dynamicCall.setChannelName("tetra call #" + System.currentTimeMillis());
            dynamicCall.setParentChannelId(requiredRoot.getId());
            config.put("tetra_ssi", sipNumber);
            config.put("call_channel", "1");
            channelState = NorvivexProto.ChannelState.newBuilder()
                    .setTemporary(true)
                    .setParent(dynamicCall.getParentChannelId())
                    .setName(dynamicCall.getChannelName())
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config").setValue(gson.toJson(dynamicCall)))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("tetra_ssi").setValue(sipNumber))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("call_channel").setValue("1"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(KEY_SIP_DISPLAY_NAME).setValue(mySipName))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(KEY_SIP_CALLING_ID).setValue(getRoleOutgoingNumber()));
        } else {
            // SIP and LXR channels carry the number as sip_phones; the channel is bound only once
            // it also carries sip_phones_validation.
            if (sipCall.getCallType() == SIP_CALL_TYPE.LXR) {
                dynamicCall.setChannelName("lxr call #" + System.currentTimeMillis());
            } else {
                dynamicCall.setChannelName("sip call #" + System.currentTimeMillis());
            }
            dynamicCall.setParentChannelId(requiredRoot.getId());
            config.put("sip_phones", sipNumber);
            config.put("call_channel", "1");
            channelState = NorvivexProto.ChannelState.newBuilder()
                    .setTemporary(true)
                    .setParent(dynamicCall.getParentChannelId())
                    .setName(dynamicCall.getChannelName())
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_phones").setValue(sipNumber))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("dynamic_call_config").setValue(gson.toJson(dynamicCall)))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(KEY_SIP_DISPLAY_NAME).setValue(mySipName))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(KEY_SIP_CALLING_ID).setValue(getRoleOutgoingNumber()));
        }
        if (SIP_DEBUG) {
            logger.warn("CHANNEL STATE SEND parent={} {}", channelState != null ? channelState.getParent() : null, channelState);
        }
        // Only the channel state message goes to the server; the DynamicCall travels inside it as
        // the dynamic_call_config JSON and is returned to the caller.
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelState, channelState);
        return dynamicCall;
    }

    /**
     * Adds the TETRA-call identity to a channel config map: target SSI,
     * call_channel, caller name/id (outgoing number).
     */
    public void putTetraCallIdentity(Map<String, String> config, String tetraSsi) {
        // A null map is ignored. A blank SSI leaves tetra_ssi unset while call_channel, display
        // name and calling id are still written; a present SSI is stored trimmed.
        if (config == null) return;
        if (StringUtils.isNotBlank(tetraSsi)) {
            config.put("tetra_ssi", tetraSsi.trim());
        }
        config.put("call_channel", "1");
        config.put(KEY_SIP_DISPLAY_NAME, mySipName);
        config.put(KEY_SIP_CALLING_ID, getRoleOutgoingNumber());
    }

    public void rejectCall(SipCall sipCall) {
        // With no current user, id 0 is the one filtered out when looking for the caller.
        final int cuId = currentUser == null ? 0 : currentUser.getId();
        // Incoming TETRA: the rejection is written into the channel config and the call ends
        // without closing the channel, recorded as declined.
        if (isIncomingTetra(sipCall)) {
            //TETRA call rejected on request from user
            rejectTetraCall(sipCall);
            stopCall(sipCall, false, INCOMING_SIP_CALL_DECLINED);
            return;
        }
        // A ringing SIP call gets a 486 Busy rejection sent to every participant. When a caller
        // other than the current user sits outside the call channel, it is moved in and the call
        // ends without closing the channel; otherwise the fallback below closes it.
        if (sipCall.getState() == SipCall.SipCallState.Income) {
            Optional<User> callerOpt = sipCall.getParticipants()
                    .stream()
                    .map(SipUserFacade::getUser)
                    .filter(u -> u.getId() != cuId)
                    .findAny();
            sendSipAction(sipCall, sipCall.getParticipants().stream().map(SipUserFacade::getUser).toList(), "sip_reject:486 Busy here");
            if (callerOpt.isPresent() && callerOpt.get().getChannel() != sipCall.getChannel()) {
                callerOpt.ifPresent(user -> moveSipUserToSipChannel(sipCall, user));
                stopCall(sipCall, false, INCOMING_SIP_CALL_DECLINED);
                return;
            }
        }
        // Everything else closes the channel; an incoming call is recorded as missed and an
        // outgoing one as a plain outgoing call.
        stopCall(sipCall, true, sipCall.getDirection() == SipCall.Direction.Incoming ? INCOMING_SIP_CALL_MISSED : OUTGOING_SIP_CALL);
    }

    // Ends the call with the channel closed, recorded as plain incoming or outgoing according to
    // its direction.
    public void stopCall(SipCall sipCall) {
        stopCall(sipCall, true, sipCall.getDirection() == SipCall.Direction.Incoming ? INCOMING_SIP_CALL : OUTGOING_SIP_CALL);
    }

    // Central teardown. In order: report a pending Sel Call, write history, stop the timer, then,
    // when closeChannel is set, send the gate stop and sip_end, move users out and remove the
    // channel; finally drop the call or keep it as EmptyWaiting. Any exception is swallowed, so a
    // failure part-way leaves the remaining steps undone.
    public void stopCall(SipCall sipCall, boolean closeChannel, String historyAction) {
        try {
            if (SIP_DEBUG) {
                logger.warn("stop sip call  {}:{}, {}", sipCall.getSipNumber(), sipCall.getChannel(), sipCall.getState());
            }
            if (sipCall.getPendingSelCallNumber() != null) {
                finalizeSelCallSession(sipCall);
            }
            // When the channel is to be closed and the current user is elsewhere, it is moved into
            // the call channel first; channels are compared by reference.
            if (sipCall.getChannel() != null && currentUser.getChannel() != sipCall.getChannel() && closeChannel) {
                moveSipUserToChannel(sipCall, currentUser, sipCall.getChannel().getId());
            }
            Collection<User> users = sipCall.getParticipants().stream().map(SipUserFacade::getUser).toList();
            // History is built only for calls that were not Idle.
            if (sipCall.getState() != SipCall.SipCallState.Idle && currentUser != null) {
                Optional<SipUserFacade> first = sipCall.getParticipants().stream().filter(u -> u.getId() != currentUser.getId()).findFirst();
                HashMap<String, String> client = new HashMap<>();
                // The remote side is the first participant other than the current user: its id and
                // sip_phone_alias, or id -1 and the call number when there is none.
                client.put("id", "" + (first.isPresent() ? first.get().getId() : -1));
                client.put("pstn", first.isPresent() ? first.get().getUser().getConfigOrDefault("sip_phone_alias", sipCall.getSipNumber()) : sipCall.getSipNumber());
                HashMap<String, String> current = new HashMap<>();
                current.put("id", "" + currentUser.getId());
                current.put("pstn", sipCall.getMySipNumber());
                SipHistoryData sipHistoryData = new SipHistoryData(current, client, historyAction);
                long currentTime = System.currentTimeMillis();
                // A call that never got a start time takes the current time, giving a duration of
                // 0.
                if (sipCall.getStartTime() == 0) {
                    sipCall.setStartTime(currentTime);
                }
                // Only calls ending outside Active are written here, e.g. ringing or waiting for
                // the answer or the channel. Duration is whole seconds: started at 1000 ms and
                // ended at 31500 ms gives 30.
                if (sipCall.getState() != SipCall.SipCallState.Active) {
                    sipHistoryRepository.add(SipHistoryBuilder.build(-1, -1, currentUser.getId(), sipCall.getSipNumber(), sipCall.getMySipNumber(), sipCall.getDirection().toString(), sipCall.getStartTime(), (int) ((currentTime - sipCall.getStartTime()) / 1000)), historyAction, sipHistoryData);
                }
            }
            sipCall.stopEstablishTimer();
            SipCall.SipCallState resultState = SipCall.SipCallState.Idle;
            // The closing steps need the channel; with closeChannel false the channel stays for
            // others and no sip_end is sent.
            if (closeChannel && sipCall.getChannel() != null) {
                // stop the KRS broadcast of the gate
                SipBridgeSettings settings = NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class);
                // With the KRS option on, the gate is sent its KRS command and the thread pauses
                // 200 ms before sip_end.
                if (settings.isLxrKrsEnabled()) {
                    sendImsUserMsgKRS(sipCall);
                    // wait until KRS is executed
                    Thread.sleep(200);
                }
                // The sipEndSent flag keeps sip_end to one per call even when stopCall runs again
                // for it.
                if (!sipCall.isSipEndSent()) {
                    sendSipAction(sipCall, users, "sip_end");
                    sipCall.setSipEndSent(true);
                }
                // Users are collected by channel id from the user manager, not from the
                // participant list, so anyone who joined the channel is included.
                List<User> inChannel = new ArrayList<>();
                for(User user : Globals.SERVICE.getUserManager().getUsers()) {
                    if (user.getChannel() != null && sipCall.getChannel() != null
                            && user.getChannel().getId() == sipCall.getChannel().getId()) {
                        inChannel.add(user);
                    }
                }
                // Every other user in the channel is sent back; if at least one existed, the call
                // ends as EmptyWaiting and stays tracked until its channel is empty.
                for (User u : inChannel) {
                    if (u.getId() != currentUser.getId()) {
                        returnLastChannelUser(sipCall, u);
                        resultState = SipCall.SipCallState.EmptyWaiting;
                    }
                }
                // A short pause after the user moves, then the channel removal request.
                Thread.sleep(100);
                NorvivexProto.ChannelRemove.Builder cr = NorvivexProto.ChannelRemove.newBuilder()
                        .setChannelId(sipCall.getChannel().getId());
                Globals.SERVICE.getConnectionManager().sendMessage(MessageType.ChannelRemove, cr);
                if (SIP_DEBUG) {
                    logger.warn("ChannelRemove {}", cr);
                }
            }
            // Unless others were present, the current user also goes back, the participants are
            // cleared and the call is dropped from tracking.
            if (resultState != SipCall.SipCallState.EmptyWaiting) {
                returnLastChannelUser(sipCall, currentUser);
                sipCall.setParticipants(Collections.emptyList());
                sipCalls.remove(sipCall);
            }
            // Runs the Idle or EmptyWaiting handling, which also refreshes the views and the
            // listener.
            updateCallState(sipCall, resultState);
        } catch (Exception ignore) {
        }
    }

    private void returnLastChannelUser(SipCall sipCall, User u) {
        // Picks the channel to send a user back to, first rule wins: a TETRA bridge user goes to
        // the TETRA root if it exists, any other user with a non-empty br config to the SIP root
        // if it exists, then the last channel if it still exists, then the last static channel,
        // else channel 0. E.g. a dispatcher whose last channel 12 is gone and last static channel
        // is 3 goes to 3.
        final String source = u.getConfigOrDefault("br", "");
        int toChannel = source.equals("TETRA Hytera") && tetraMainChannel != null ? tetraMainChannel.getId() :
                !StringUtils.isEmpty(source) && sipMainChannel != null ? sipMainChannel.getId() :
                        u.getLastChannelId() >= 0 && channelPlugin.getChannel(u.getLastChannelId()) != null ? u.getLastChannelId() :
                            u.getLastStaticChannelId() >= 0 ? u.getLastStaticChannelId() : 0;
        moveSipUserToChannel(sipCall, u, toChannel);
    }

    private void moveSipUserToSipChannel(SipCall sipCall, User user) {
        // No move while the call has no channel.
        if (sipCall != null && sipCall.getChannel() != null) {
            moveSipUserToChannel(sipCall, user, sipCall.getChannel().getId());
        }
    }

    private void moveSipUserToChannel(SipCall sipCall, User user, int channelId) {
        if (SIP_DEBUG) {
            logger.warn("move user {}:{}|{} to channel {}", user.getId(), user.getName(), user.getConfigs(), channelId);
        }
        // Sends a user-state request moving the user to channelId; nothing is sent while the call
        // has no channel, whatever channelId is.
        if (sipCall.getChannel() != null) {
            NorvivexProto.UserState.Builder us = NorvivexProto.UserState.newBuilder()
                    .setUserId(user.getId())
                    .setSession(user.getSession())
                    .setChannelId(channelId);
            Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, us);
            if (SIP_DEBUG) {
                logger.warn("UserState sent {}", us);
            }
        }
    }

    @Override
    public void onUserAdded(User user) {
        if (SIP_DEBUG) {
            logger.warn("onUserAdded {}:{}:{} | {}", user.getId(), user.getName(), user.getChannel(), user.getConfigs());
        }
        // Nothing happens before a root channel is known, and only bridge users, which carry
        // sip_phone_alias, are considered.
        if (sipMainChannel == null && tetraMainChannel == null) {
            return;
        }
        if (user.getConfig("sip_phone_alias") == null) return;
        // A newly detected incoming call ends the handling of this event.
        if (checkIncomingSipEnaugh()) {
            return;
        }
        sipPaneView.checkLxrButtons();
        // Idle calls are skipped here, unlike in onUserUpdated.
        for (SipCall sipCall : new ArrayList<>(sipCalls)) {
            if (sipCall.getState() != SipCall.SipCallState.Idle) {
                checkMayBeSipUserChanged(sipCall, user);
            }
        }
    }

    @Override
    public void onUserUpdated(User user) {
        if (SIP_DEBUG) {
            logger.warn("onUserUpdated   {}:{}:{} | {}", user.getId(), user.getName(), user.getChannel(), user.getConfigs());
        }
        // Unlike onUserAdded, every user is considered, and every tracked call, whatever its
        // state, is checked both for changes and for an emptied EmptyWaiting channel.
        if (sipMainChannel == null && tetraMainChannel == null) {
            return;
        }
        if (checkIncomingSipEnaugh()) {
            return;
        }
        sipPaneView.checkLxrButtons();
        for (SipCall sipCall : new ArrayList<>(sipCalls)) {
            checkMayBeSipUserChanged(sipCall, user);
            checkForEmptyWaitingCall(sipCall, user);
        }
    }


    private void checkForEmptyWaitingCall(SipCall sipCall, User user) {
        // When a participant of an EmptyWaiting call changes and no user other than the current
        // one is left in the call channel (compared by reference), the call is stopped; any
        // remaining user keeps it waiting.
        if (sipCall.getState() == SipCall.SipCallState.EmptyWaiting) {
            if (sipCall.getParticipants().stream().anyMatch(u -> u.getId() == user.getId())) {
                Optional<User> anymore = Globals.SERVICE.getUserManager().getUsers().stream()
                        .filter(u -> sipCall.getChannel() == u.getChannel() && u.getId() != currentUser.getId())
                        .findFirst();
                anymore.ifPresentOrElse(
                        a -> {
                            //still users in channel, do nothing
                        },
                        () -> stopCall(sipCall));
            }
        }
    }

    // A gate is a user whose msg_plugin config is ims_user_message; null users are not gates.
    public static boolean UserCheckAsLxrGate(User user) {
        return user != null && "ims_user_message".equals(user.getConfig("msg_plugin"));
    }

    private void checkMayBeSipUserChanged(SipCall sipCall, User user) {
        // Reacts to one user's change for one call. Needs the current user to be in some channel
        // and the call to have one.
        if (currentUser == null || currentUser.getChannel() == null || sipCall.getChannel() == null) {
            return;
        }
        // EmptyWaiting: once the channel reports at most one user and no one but the current user
        // is in it, the current user goes back, the call is dropped and set Idle; nothing further
        // is checked.
        if (sipCall.getState() == SipCall.SipCallState.EmptyWaiting) {
            if (sipCall.getChannel() != null && sipCall.getChannel().getUserCount() <= 1) {
                final Optional<User> any = Globals.SERVICE.getUserManager().getUsers().stream()
                        .filter(u -> u.getChannel() == sipCall.getChannel() && u.getId() != currentUser.getId())
                        .findAny();
                if (any.isEmpty()) {
                    returnLastChannelUser(sipCall, currentUser);
                    sipCall.setParticipants(Collections.emptyList());
                    sipCalls.remove(sipCall);
                    updateCallState(sipCall, SipCall.SipCallState.Idle);
                }
            }
            return;
        }
        //is sipUserFacade state changed
        if (sipCall.getParticipants().stream().noneMatch(p -> (user.getId() == p.getId()))) {
            // A non-participant already in the call channel becomes a participant; one elsewhere
            // is ignored unless its sip_contact or sip_phone_alias equals the call number.
            if (sipCall.getChannel() == user.getChannel()) {
                userSipCallChanged(user, sipCall);
            } else {
                if (!sipCall.getSipNumber().equals(deSpace(user.getConfig("sip_contact"))) && !sipCall.getSipNumber().equals(deSpace(user.getConfig("sip_phone_alias")))) {
                    return;
                }
            }
        }
        // For the participant matching this user, the reported sip_state becomes the next
        // participant state; repeats give null and change nothing.
        for (SipUserFacade participant : sipCall.getParticipants()) {
            if (participant.getUser().getId() == user.getId()) {
                final SipUserState nextState = nextSipUserState(participant.getSipState(), user.getConfig("sip_state"));
                if (nextState != null) {
                    participant.setSipState(nextState);
                    // SIP user ended the call
                    if (nextState == SipUserState.End) {
                        // The remote side hung up: the call is stopped, the busy sound plays once
                        // and LXR calls show the busy banner with the gate alias.
                        stopCall(sipCall);
                        String samplePath = String.format("%s/sounds/ring_busy.wav", System.getProperty("user.dir"));
                        Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath, false, OutputSoundType.RingtonesType);
                        if (sipCall.getCallType() == SIP_CALL_TYPE.LXR) {
                            sipPaneView.getLxrDialPane().showBusyBanner(user.getAlias());
                        }
                        return;
                    }
                }
                break;
            }
        }
        //is sipUserFacade added for sipCall.State = AnswerWaiting
        if (sipCall.getState() == SipCall.SipCallState.AnswerWaiting && (user.getConfigOrDefault("sip_phone_alias", "").equals(sipCall.getSipNumber()))) {
            // Waiting for the answer and the user is the called number's bridge user: an ended
            // agent that was never started is moved in and all participants get sip_start;
            // established makes the call Active; a 4xx, 5xx or 6xx status in sip_status_received
            // stops it with the busy sound. The branch always returns.
            String sipStatusReceived = user.getConfigOrDefault("sip_status_received", "");
            if ("end".equals(user.getConfig("sip_state")) && shouldStartSipUser(participantState(sipCall, user), "end")) {
                moveSipUserToSipChannel(sipCall, user);
                sipCall.putParticipant(user);
                startSipUsers(sipCall, sipCall.getParticipants().stream().map(SipUserFacade::getUser).toList());
            } else if ("established".equals(user.getConfig("sip_state"))) {
                updateCallState(sipCall, SipCall.SipCallState.Active);
                if (currentUser.getChannel() != sipCall.getChannel()) {
                    moveSipUserToSipChannel(sipCall, currentUser);
                }
            } else if (sipStatusReceived.startsWith("4") || sipStatusReceived.startsWith("5") || sipStatusReceived.startsWith("6")) {
                stopCall(sipCall);
                String samplePath = String.format("%s/sounds/ring_busy.wav", System.getProperty("user.dir"));
                Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath, false, OutputSoundType.RingtonesType);
                if (sipCall.getCallType() == SIP_CALL_TYPE.LXR) {
                    String gateName = user.getAlias();
                    sipPaneView.getLxrDialPane().showBusyBanner(gateName);
                }

            }
            return;
        } else if (sipCall.getState() == SipCall.SipCallState.Income && user.getId() == currentUser.getId()) {
            // A ringing incoming call becomes Active once the current user is seen in its channel.
            if (currentUser.getChannel() == sipCall.getChannel()) {
                moveSipUserToSipChannel(sipCall, user);
                updateCallState(sipCall, SipCall.SipCallState.Active);
                return;
            }
        }
        // The "#" defaults keep users without these configs from matching any awaited number.
        String userSipContact = deSpace(user.getConfigOrDefault("sip_contact", "#"));
        String userSipAlias = deSpace(user.getConfigOrDefault("sip_phone_alias", "#"));
        // Active call and the user is one of the awaited numbers: a user still outside is moved in
        // first; once in the channel its number is crossed off, it joins as a participant and gets
        // sip_start if it was new and not yet established. E.g. awaiting {"100","200"}, the user
        // with alias 100 joins, leaving {"200"}.
        if (sipCall.getState() == SipCall.SipCallState.Active && (sipCallNumbers.contains(userSipContact) || sipCallNumbers.contains(userSipAlias)) && sipCall.getChannel() != null) {
            if (user.getChannel() != sipCall.getChannel()) {
                moveSipUserToSipChannel(sipCall, user);
            } else {
                sipCallNumbers.remove(sipCallNumbers.contains(userSipContact) ? userSipContact : userSipAlias);
                final SipUserState joinedState = participantState(sipCall, user);
                sipCall.putParticipant(user);
                if (shouldStartSipUser(joinedState, user.getConfigOrDefault("sip_state", ""))) {
                    startSipUsers(sipCall, Collections.singleton(user));
                }
            }
            return;
        }
        //is sipUserFacade added for sipCall.State = Income
        if ("progress".equals(user.getConfig("sip_state")) && ("incoming").equals(user.getConfig("sip_direction"))) {
            // A ringing incoming bridge user outside this call's channel is pulled in only when
            // the call is Active.
            if (sipCall.getChannel() != user.getChannel()) {
                if (sipCall.getState() == SipCall.SipCallState.Active && sipCall.getChannel() != user.getChannel()) {
                    moveSipUserToSipChannel(sipCall, user);
                }
                return;
            }
            // A ringing user inside this call's channel but not in the SIP root, while the call is
            // already Idle, gets sip_end, is sent to the root of the call type, and the
            // participants are cleared.
            if ((sipMainChannel != null || tetraMainChannel != null) && sipMainChannel != user.getChannel()) {
                if (sipCall.getState() == SipCall.SipCallState.Idle) {
                    sendSipAction(sipCall, Collections.singleton(user), "sip_end");
                    NorvivexProto.UserState.Builder us = NorvivexProto.UserState.newBuilder()
                            .setUserId(user.getId())
                            .setSession(user.getSession())
                            .setChannelId(sipCall.getCallType() == SIP_CALL_TYPE.TETRA ? tetraMainChannel.getId() : sipMainChannel.getId());
                    Globals.SERVICE.getConnectionManager().sendMessage(MessageType.UserState, us);
                    if (SIP_DEBUG) {
                        logger.warn("UserState {}", us);
                    }
                    sipCall.setParticipants(Collections.emptyList());
                }
            }
        } else if ("end".equals(user.getConfig("sip_state")) && "incoming".equals(user.getConfig("sip_direction"))) {
            // An incoming bridge user that ended, for a call on the same own number: in the call
            // channel it is sent back, and when no other user besides the current one is left
            // without an end state, the call ends without closing the channel; elsewhere it is
            // moved into the call channel.
            if (sipCall.getMySipNumber().equals(user.getConfig("sip_resource"))) {
                Channel uc = user.getChannel();
                Channel scc = sipCall.getChannel();
                if (uc == scc) {
                    // Counts users in the channel, other than the current user, whose sip_state is
                    // not end; the count is taken before this user is moved out.
                    final long userCountLeft = Globals
                            .SERVICE
                            .getUserManager()
                            .getUsers().stream()
                            .filter(u -> u.getChannel() == scc
                                    && !("end").equals(u.getConfig("sip_state"))
                                    && u.getId() != currentUser.getId())
                            .count();
                    returnLastChannelUser(sipCall, user);
                    if (userCountLeft == 0) {
                        stopCall(sipCall, false,
                                (sipCall.getDirection() == SipCall.Direction.Incoming ? INCOMING_SIP_CALL : OUTGOING_SIP_CALL));
                    }
                } else {
                    moveSipUserToSipChannel(sipCall, user);
                }
            }
        }

    }

    // Binds a newly added or updated channel to the first ChannelWaiting call it answers. A newly
    // detected incoming SIP call takes precedence and returns true; with no current user the
    // result is false.
    private boolean checkSipEnaughWithChannel(Channel channel) {
        if (checkIncomingSipEnaugh()) {
            return true;
        }
        for (SipCall sipCall : sipCalls) {
            if (currentUser == null) {
                return false;
            }
            if (SIP_DEBUG) {
                logger.warn("existed call: {}:{}, {}", sipCall.getSipNumber(), sipCall.getDirection(), sipCall.getState());
            }
            if (sipCall.getState() == SipCall.SipCallState.ChannelWaiting) {
                if (sipCall.getCallType() == SIP_CALL_TYPE.TETRA) {
                    // TETRA: the channel's tetra_ssi must equal the call number; the call turns
                    // Active and any user whose name occurs inside that tetra_ssi joins it.
                    if (sipCall.getSipNumber().equals(channel.getConfigOrDefault("tetra_ssi", ""))) {
                        sipCall.setChannel(channel);
                        updateCallState(sipCall, SipCall.SipCallState.Active);
                        for (User user : Globals.SERVICE.getUserManager().getUsers()) {
                            if (user.getId() != currentUser.getId()) {
                                if (channel.getConfigOrDefault("tetra_ssi", "").contains(user.getName())) {
                                    moveSipUserToSipChannel(sipCall, user);
                                    sipCall.putParticipant(user);
                                    updateCallState(sipCall, SipCall.SipCallState.Active);
                                }
                            }
                        }
                        return true;
                    }
                } else if (channel.getConfig("sip_phones_validation") != null && StringUtils.equals(sipCall.getSipNumber(), channel.getConfigOrDefault("sip_phones", "#"))) {
                    // SIP and LXR: once the channel is validated and its sip_phones equals the
                    // call number, the call waits for the answer, bridge users matching the
                    // awaited numbers are moved in, and if any was found all participants get
                    // sip_start.
                    sipCall.setChannel(channel);
                    updateCallState(sipCall, SipCall.SipCallState.AnswerWaiting);
                    boolean alreadyExistsUser = false;
                    for (User user : Globals.SERVICE.getUserManager().getUsers()) {
                        if (user.getId() != currentUser.getId() && (
                                sipCallNumbers.contains(user.getConfigOrDefault("sip_contact", "#").replaceAll("\\s", ""))
                                        ||
                                        sipCallNumbers.contains(user.getConfigOrDefault("sip_phone_alias", "#").replaceAll("\\s", ""))
                        )) {
                            moveSipUserToSipChannel(sipCall, user);
                            sipCall.putParticipant(user);
                            alreadyExistsUser = true;
                        }
                    }
                    if (alreadyExistsUser) {
                        startSipUsers(sipCall, sipCall.getParticipants().stream().map(SipUserFacade::getUser).toList());
                    }
                    return true;
                }
            }
        }
        return false;
    }


    // Attaches a user seen in the call channel to this call: it leaves every other call's
    // participant list, its alias is appended to the channel's local sip_phones, and it joins as
    // InProgress. E.g. sip_phones "100" and alias "200" give "100,200"; blank sip_phones gives
    // "200".
    private void userSipCallChanged(
            User user,
            SipCall sipCall) {
        if (SIP_DEBUG) {
            logger.warn("userSipCallChanged {}", user.getName());
        }
        for (SipCall call : sipCalls) {
            if (call != sipCall) {
                Optional<SipUserFacade> exists = call.getParticipants().stream().filter(p -> p.getUser().getId() == user.getId()).findFirst();
                exists.ifPresent(suf -> call.getParticipants().remove(suf));
            }
        }
        String sipPhones = sipCall.getChannel().getConfigOrDefault("sip_phones", "");
        sipPhones = StringUtils.isBlank(sipPhones) ? user.getConfigOrDefault("sip_phone_alias", "") : sipPhones + "," + user.getConfigOrDefault("sip_phone_alias", "");
        if (sipCall.getChannel() != null) {
            sipCall.getChannel().putConfig("sip_phones", sipPhones);
        }
        logger.warn("User {} moved from channel {} to Channel {} sip_phones updated {}", user.getName(), sipCall.getChannel() != null ? sipCall.getChannel().getName() : "[]", sipCall.getChannel() != null ? sipCall.getChannel().getName() : "['']", sipPhones);
        sipCall.getParticipants().add(new SipUserFacade(user, SipUserState.InProgress));
    }

    private boolean checkIncomingSipEnaugh() {
        if (currentUser == null) {
            return false;
        }
        //find sip channels
        List<Channel> existSipChannels = sipCalls.stream().map(SipCall::getChannel).toList();
        // A candidate channel has a sip_phones config other than "0", where an absent config
        // counts as "0", and is not yet a call channel; the first candidate with a matching bridge
        // user yields one call and true.
        List<Channel> newSipChannels = channelPlugin
                .getChannels()
                .stream()
                .filter(c -> !("0").equals(c.getConfigOrDefault("sip_phones", "0"))) //detect sip channels
                .filter(c -> !existSipChannels.contains(c)) //exclude already joined channels
                .toList();

        if (newSipChannels.isEmpty()) {
            return false;
        }
        for (Channel newSipChannel : newSipChannels) {
            // Ringing bridge users: incoming, in progress, addressed to one of our incoming
            // numbers, with their alias inside the channel's sip_phones. The alias test is a
            // substring test, so "20" matches inside "120".
            List<User> sipUsers = Globals
                    .SERVICE
                    .getUserManager()
                    .getUsers()
                    .stream()
                    .filter(u ->
                            ("progress").equals(u.getConfig("sip_state")) &&
                                    ("incoming").equals(u.getConfig("sip_direction")) &&
                                    getActivePassiveIncomingNumbers().contains(u.getConfig("sip_resource")) && //incoming sip user found
                                    newSipChannel.getConfigOrDefault("sip_phones", "").contains(deSpace(u.getConfigOrDefault("sip_phone_alias", "#")))
                    ).toList();
            if (!sipUsers.isEmpty()) {
                // The first user's sip_resource becomes the call's own number, and the current
                // user is appended so it becomes a participant. Ringing users give an Income call.
                String sipResource = sipUsers.get(0).getConfig("sip_resource");
                sipUsers = new ArrayList<>(sipUsers);
                sipUsers.add(currentUser);
                incomingCallDetected(newSipChannel, sipUsers, SipCall.SipCallState.Income, sipResource);
                return true;
            } else {
                // With nobody ringing, already established bridge users in such a channel give a
                // call that starts Active.
                sipUsers = Globals
                        .SERVICE
                        .getUserManager()
                        .getUsers()
                        .stream()
                        .filter(u ->
                                ("established").equals(u.getConfig("sip_state")) &&
                                        getActivePassiveIncomingNumbers().contains(u.getConfig("sip_resource")) && //incoming sip user found
                                        newSipChannel.getConfigOrDefault("sip_phones", "").contains(deSpace(u.getConfigOrDefault("sip_phone_alias", "#")))
                        ).toList();
                if (!sipUsers.isEmpty()) {
                    if (SIP_DEBUG) {
                        logger.warn("SIP CHANNEL DETECTED, JOIN {}:{}  USERS {}", newSipChannel.getId(), newSipChannel.getName(), sipUsers);
                    }
                    String sipResource = sipUsers.get(0).getConfig("sip_resource");
                    sipUsers = new ArrayList<>(sipUsers);
                    sipUsers.add(currentUser);
                    incomingCallDetected(newSipChannel, sipUsers, SipCall.SipCallState.Active, sipResource);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean checkIncomingTetraCall(Channel channel) {
        // Turns a channel into a ringing incoming TETRA call when all checks pass; each failing
        // check returns false without side effects.
        if (currentUser == null || channel == null || channel.isRemoved()) {
            return false;
        }
        // only channels marked as incoming TETRA calls
        if (!TetraIncomingCall.isIncomingCallChannel(channel.getConfig("tetra_incoming"))) {
            return false;
        }
        // The dialled ISSI from the channel must belong to the current user's tetra_issi;
        // mismatches are logged.
        final String dialledIssi = channel.getConfigOrDefault("tetra_resource", "");
        final String myIssi = currentUser.getConfigOrDefault("tetra_issi", "");
        if (!TetraIncomingCall.isForMe(dialledIssi, myIssi)) {
            logger.warn("incoming TETRA call to ISSI '{}' on channel {} is not mine (my tetra_issi='{}')", dialledIssi, channel.getId(), myIssi);
            return false;
        }
        // A channel already bound to any tracked call is skipped, compared by id.
        for (SipCall existing : sipCalls) {
            if (existing.getChannel() != null && existing.getChannel().getId() == channel.getId()) {
                //already tracked
                return false;
            }
        }
        // Calls already answered (permanent members set) or rejected on any client are not shown
        // again.
        if (TetraIncomingCall.answeredAlready(channel.getConfigOrDefault("tetra_permanent_members", ""))) {
            return false;
        }
        if (TetraIncomingCall.rejectedAlready(channel.getConfigOrDefault("tetra_action", ""))) {
            return false;
        }
        final String callingParty = channel.getConfigOrDefault("tetra_calling_party", "");
        // The caller label becomes the call number; the caller user joins only if
        // resolveTetraCaller finds one, the current user always.
        final String callerLabel = TetraIncomingCall.callerLabel(callingParty);
        final List<SipUserFacade> participants = new ArrayList<>();
        callerUserByTetraSsi(callingParty).ifPresent(caller -> participants.add(new SipUserFacade(caller)));
        participants.add(new SipUserFacade(currentUser));
        SipCall sipCall = new SipCall(SIP_CALL_TYPE.TETRA, SipCall.SipCallState.Income, participants, SipCall.Direction.Incoming, channel, callerLabel);
        // The own number is the dialled ISSI; updateCallState rings for incoming TETRA regardless
        // of it.
        sipCall.setMySipNumber(dialledIssi);
        logger.warn("INCOMING TETRA CALL on channel {}: to ISSI {}, from {}, priority {}",
                channel.getId(), dialledIssi, callingParty, channel.getConfigOrDefault("tetra_call_priority", ""));
        putNewSipCall(sipCall);
        updateCallState(sipCall, SipCall.SipCallState.Income);
        return true;
    }

    // Resolves against all known users, excluding the current one, or id -1 when there is none.
    private Optional<User> callerUserByTetraSsi(String callingParty) {
        return resolveTetraCaller(Globals.SERVICE.getUserManager().getUsers(),
                currentUser == null ? -1 : currentUser.getId(), callingParty);
    }

    /**
     * Adds the caller's user, found by the calling party of the channel, to the participants
     * of the incoming TETRA call.
     */
    private void putIncomingTetraCaller(SipCall sipCall) {
        final Channel channel = sipCall.getChannel();
        if (channel == null) {
            return;
        }
        final String callingParty = channel.getConfigOrDefault("tetra_calling_party", "");
        // Without a matching user only a warning is logged and the participants stay as they are.
        callerUserByTetraSsi(callingParty).ifPresentOrElse(sipCall::putParticipant,
                () -> logger.warn("incoming TETRA call on channel {}: no user for calling party '{}' - only the dispatcher joins the channel",
                        channel.getId(), callingParty));
    }

    private void checkIncomingTetraCalls() {
        // Stops at the first channel that became an incoming call.
        for (Channel channel : new ArrayList<>(channelPlugin.getChannels())) {
            if (checkIncomingTetraCall(channel)) {
                return;
            }
        }
    }

    /**
     * Accepting an incoming call writes the accepted members, including the calling party,
     * into the 'tetra_permanent_members' channel config.
     */
    private void answerTetraCall(SipCall sipCall) {
        final Channel channel = sipCall.getChannel();
        if (channel == null) {
            return;
        }
        // TetraIncomingCall combines the existing members with the calling party; the result goes
        // into the local channel config.
        final String members = TetraIncomingCall.answerMembers(
                channel.getConfigOrDefault("tetra_permanent_members", ""),
                channel.getConfigOrDefault("tetra_calling_party", ""));
        logger.warn("TETRA call answered on channel {}: {}={}", channel.getId(), "tetra_permanent_members", members);
        channel.putConfig("tetra_permanent_members", members);
    }

    private void rejectTetraCall(SipCall sipCall) {
        final Channel channel = sipCall.getChannel();
        if (channel == null) {
            return;
        }
        logger.warn("TETRA call rejected on channel {}", channel.getId());
        // Other clients see this marker through rejectedAlready in onChannelUpdated.
        channel.putConfig("tetra_action", "reject");
    }

    private static boolean isIncomingTetra(SipCall sipCall) {
        return sipCall.getCallType() == SIP_CALL_TYPE.TETRA && sipCall.getDirection() == SipCall.Direction.Incoming;
    }

    // Creates and registers a detected incoming SIP or LXR call; the call number is the channel's
    // sip_phones.
    private void incomingCallDetected(Channel channel, List<User> users, SipCall.SipCallState newCallState, String mySipNumber) {
        if (SIP_DEBUG) {
            logger.warn("INCOMING SIP CHANNEL DETECTED {}:{}  USERS {}", channel.getId(), channel.getName(), users);
        }
        List<SipUserFacade> sfUsers = new ArrayList<>(users.stream().map(SipUserFacade::new).toList());
        final Optional<User> lxrUser = users
                .stream()
                .filter(SipCallBridgeController::UserCheckAsLxrGate)
                .findAny();

        // Any gate among the users makes it an LXR call.
        final SipCall sipCall = new SipCall(lxrUser.isPresent() ? SIP_CALL_TYPE.LXR : SIP_CALL_TYPE.SIP, newCallState, sfUsers, SipCall.Direction.Incoming, channel, channel.getConfigOrDefault("sip_phones", ""));
        sipCall.setMySipNumber(mySipNumber);
        putNewSipCall(sipCall);
        updateCallState(sipCall, newCallState);
        // After the state change, every participant except the current user is marked InProgress.
        for (SipUserFacade participant : sipCall.getParticipants()) {
            if (currentUser != null && participant.getId() != currentUser.getId()) {
                participant.setSipState(SipUserState.InProgress);
            }
        }
    }

    // Sends one sip_action notification to all given users with the current user as actor; an
    // empty user list, no current user or a TETRA call sends nothing. Duplicate user ids collapse
    // in the set.
    private void sendSipAction(SipCall sipCall, Collection<User> users, String sipAction) {
        if (currentUser == null || users.isEmpty()) {
            return;
        }
        if (sipCall != null && sipCall.getCallType() == SIP_CALL_TYPE.TETRA) {
            // tetra calls are handled via the channel config - no sip action is sent
            return;
        }
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(currentUser.getId())
                .addAllUserId(users.stream().map(User::getId).collect(Collectors.toSet()))
                .setType("sip_action")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue(sipAction));
        if (SIP_DEBUG) {
            logger.warn("send SIP action  {} -> {}   {}", sipAction, users.stream().map(User::getId).collect(Collectors.toSet()), notification);
        }
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
    }


    @Override
    public void onChannelAdded(Channel channel) {
        // Order matters: root detection first, then an incoming TETRA call, and only if that did
        // not claim the channel, the binding of a waiting outgoing call.
        if (SIP_DEBUG) {
            logger.warn("onChannelAdded {} ", channel.getName());
        }
        checkChannelForSipRoot(channel);
        if (checkIncomingTetraCall(channel)) {
            return;
        }
        checkSipEnaughWithChannel(channel);
    }

    private boolean checkChannelForSipRoot(Channel channel) {
        // A root is a top-level channel (parent 0) whose bridge provider is the TETRA or the SIP
        // one. Finding one stores it, refreshes the plugin interface, own number and display name,
        // and enables debug tracing when the ChannelConfigTest plugin is on. The display name is
        // read from currentUser, which must be set.
        if ("TETRA Hytera".equals(BridgePlugin.getChannelProvider(channel)) && channel.getParentId() == 0) {
            setTetraMainChannel(channel);
            sipPlugin.actualizeSipInterface();
            setMySipCallNumber(NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
            mySipName = currentUser.getConfigOrDefault(KEY_SIP_DISPLAY_NAME, "");
            logger.warn("tetra number:{}, sip_name:{}", mySipCallNumber, mySipName);
            if (Globals.SERVICE.getPluginManager().getPlugin(ChannelConfigTest.class).isEnabled()){
                SIP_DEBUG = true;
                logger.warn("TETRA SIP DEBUG ENABLED because ChannelConfigTest is enabled");
            }
            return true;
        } else if ("SIP".equals(BridgePlugin.getChannelProvider(channel)) && channel.getParentId() == 0) {
            setSipMainChannel(channel);
            sipPlugin.actualizeSipInterface();
            setMySipCallNumber(NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
            mySipName = currentUser.getConfigOrDefault(KEY_SIP_DISPLAY_NAME, "");
            logger.warn("sip number:{}, sip_name:{}", mySipCallNumber, mySipName);
            sipPaneView.checkLxrButtons();
            if (Globals.SERVICE.getPluginManager().getPlugin(ChannelConfigTest.class).isEnabled()){
                SIP_DEBUG = true;
                logger.warn("SIP DEBUG ENABLED because ChannelConfigTest is enabled");
            }
            return true;
        }
        return false;
    }

    private void putNewSipCall(SipCall sipCall) {
        sipCalls.add(sipCall);
    }

    private SipCall getSipCallByNumber(String sipNumber) {
        if(!StringUtils.isEmpty(sipNumber)) {
            for (SipCall sipCall : sipCalls) {
                if (sipNumber.equals(sipCall.getSipNumber())) {
                    return sipCall;
                }
            }
        }
        return null;
    }

    // True when the channel belongs to any tracked call that is not Idle.
    public boolean isMyCallChannel(Channel channel) {
        return isCallChannel(sipCalls, channel);
    }


    // Matches by channel id over a copy of the list; a null channel or list gives false.
    static boolean isCallChannel(Collection<SipCall> sipCalls, Channel channel) {
        if (channel != null && sipCalls != null) {

            for (SipCall sipCall : new ArrayList<>(sipCalls)) {
                Channel callChannel = sipCall.getChannel();
                if (callChannel != null && callChannel.getId() == channel.getId() && sipCall.getState() != SipCall.SipCallState.Idle) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public void setSipCallStateListener(SipCallStateListener sipCallStateListener) {
        this.sipCallStateListener = sipCallStateListener;
    }

    // Single place that changes a call's state. The switch runs the side effects of the new state
    // before it is stored, then the dial view, button pane, listener and event bus are updated in
    // that order.
    private void updateCallState(SipCall sipCall, SipCall.SipCallState state) {
        if (SIP_DEBUG) {
            logger.warn("sip call state updated {}: {}", state, sipCall.getSipNumber());
        }
        switch (state) {
            // Active plays empty.wav once on the ringtone output and runs the call's success
            // callback, if any, on every transition to Active.
            case Active:
                String samplePath = String.format("%s/sounds/empty.wav", System.getProperty("user.dir"));
                Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath, false, OutputSoundType.RingtonesType);
                if (sipCall.getOnCallEstablished() != null) {
                    sipCall.getOnCallEstablished().run();
                }
                break;
            case Income:
                // Income rings only for incoming TETRA, a call to the own number or one to an
                // active role number; calls to passive role numbers stay silent but still show the
                // tray notice and start the missed-call timer.
                String mySipNumber = sipCall.getMySipNumber();
                boolean shouldRing = isIncomingTetra(sipCall)
                        || mySipCallNumber.equals(mySipNumber)
                        || roleNumbersConfig.active().contains(mySipNumber);
                if (shouldRing) {
                    String samplePath1 = String.format("%s/sounds/ring_sound.wav", System.getProperty("user.dir"));
                    Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath1, true, OutputSoundType.RingtonesType);
                }
                Globals.SERVICE.getTrayNotifications().showNotify(new IncomingCallEntity(formatSipNumber(sipCall.getSipNumber()), false));
                sipCall.startEstablishTimer(ESTABLISH_WAITING_TIME, () -> onMissingTimerExpired(sipCall));
                break;

            // AnswerWaiting plays the looping ring tone and falls through to ChannelWaiting, so
            // both start the establish timer.
            case AnswerWaiting: //NO BREAK
                String samplePath2 = String.format("%s/sounds/ring_tone.wav", System.getProperty("user.dir"));
                Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath2, true, OutputSoundType.RingtonesType);

            case ChannelWaiting:
                sipCall.startEstablishTimer(ESTABLISH_WAITING_TIME, () -> onEstablishExpired(sipCall));
                break;
            case EmptyWaiting:
                break;
            // Idle, or any state not listed: empty.wav plays after 500 ms on a separate thread,
            // and for LXR calls the extra state text of the gate user, found by name, is cleared.
            default:
                String samplePath3 = String.format("%s/sounds/empty.wav", System.getProperty("user.dir"));
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    }catch (Exception ignored){

                    }
                    Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath3, false, OutputSoundType.RingtonesType);
                }).start();
                if (sipCall.getCallType() == SIP_CALL_TYPE.LXR && sipCall.getLxeCallData() != null) {
                    Optional<User> userGate = Globals
                            .SERVICE.getUserManager().getUsers()
                            .stream()
                            .filter(u -> u.getName().equals(sipCall.getLxeCallData().lxrGate)).findFirst();
                    userGate.ifPresent(u -> {u.advStateProperty.set(null);});
                }
        }
        sipCall.setState(state);
        sipPaneView.setCallState(sipCall);
        buttonPane.updateState(sipCall);

        if (sipCallStateListener != null) {
            sipCallStateListener.onSipCallStateChanged(state, sipCall);
        }
        Globals.EVENT_BUS.post(new MyCallsRefreshEvent());
    }

    // Adds a plus and groups international numbers. 11 digits without plus: "12345678901" becomes
    // "+12 34 567 89 01". 12 characters starting with a plus are grouped the same way; other
    // numbers come back only with whitespace removed.
    private String formatSipNumber(String sipNumber) {
        sipNumber = deSpace(sipNumber);

        if (sipNumber.length() == 11 && sipNumber.charAt(0) != '+') {
            sipNumber = "+" + sipNumber;
            return sipNumber.replaceFirst("(\\d{2})(\\d{2})(\\d{3})(\\d{2})(\\d+)", "$1 $2 $3 $4 $5");
        } else if (sipNumber.length() == 12 && sipNumber.charAt(0) == '+') {
            return sipNumber.replaceFirst("(\\d{2})(\\d{2})(\\d{3})(\\d{2})(\\d+)", "$1 $2 $3 $4 $5");
        }

        return sipNumber;

    }

    // An unanswered incoming TETRA call is rejected in the channel and ends as missed without
    // closing it; every other expiry goes through the plain stopCall.
    private void onMissingTimerExpired(SipCall sipCall) {
        if (isIncomingTetra(sipCall) && sipCall.getState() == SipCall.SipCallState.Income) {
            //TETRA call not answered in time
            rejectTetraCall(sipCall);
            stopCall(sipCall, false, INCOMING_SIP_CALL_MISSED);
            return;
        }
        stopCall(sipCall);
    }

    // An outgoing call that never connected is stopped and the busy sound plays once.
    private void onEstablishExpired(SipCall sipCall) {
        stopCall(sipCall);
        String samplePath = String.format("%s/sounds/ring_busy.wav", System.getProperty("user.dir"));
        Globals.SERVICE.getAudioEngine().playSampleInLoop(samplePath, false, OutputSoundType.RingtonesType);
    }


    @Override
    public void onChannelUpdated(Channel channel) {
        if (SIP_DEBUG) {
            logger.warn("onChannelUpdated {} ", channel.getName());
        }
        // Root channels are handled entirely by checkChannelForSipRoot.
        if (checkChannelForSipRoot(channel)) {
            return;
        }
        // Calls on this channel: removal stops them; a ringing incoming TETRA call ends without
        // closing the channel when another client answered it (missed) or rejected it (declined).
        for (SipCall sipCall : new ArrayList<>(sipCalls)) {
            if (sipCall.getChannel() != null && sipCall.getChannel().getId() == channel.getId()) {
                if (channel.isRemoved()) {
                    stopCall(sipCall);
                } else if (isIncomingTetra(sipCall) && sipCall.getState() == SipCall.SipCallState.Income) {
                    if (TetraIncomingCall.answeredAlready(channel.getConfigOrDefault("tetra_permanent_members", ""))) {
                        //answered on another client - hide the incoming call pane
                        logger.warn("incoming TETRA call on channel {} was answered elsewhere", channel.getId());
                        stopCall(sipCall, false, INCOMING_SIP_CALL_MISSED);
                    } else if (TetraIncomingCall.rejectedAlready(channel.getConfigOrDefault("tetra_action", ""))) {
                        //rejected on another client - hide the incoming call pane
                        logger.warn("incoming TETRA call on channel {} was rejected elsewhere", channel.getId());
                        stopCall(sipCall, false, INCOMING_SIP_CALL_DECLINED);
                    }
                }
            }
        }
        // Then, as in onChannelAdded, the channel may become an incoming TETRA call or bind a
        // waiting outgoing call.
        if (checkIncomingTetraCall(channel)) {
            return;
        }
        checkSipEnaughWithChannel(channel);
    }

    @Override
    public void onChannelRemoved(Channel channel) {
        if (SIP_DEBUG) {
            logger.warn("CHANNEL REMOVED {}", channel.getId());
        }
        // Only the first call on the removed channel is stopped, and the method returns at once.
        // Returning keeps the direct loop over sipCalls from going on after stopCall removes from
        // it. A removed root is therefore handled only when no call sits on it.
        // A call still ringing here whose channel left this console's view (taken on another
        // console, or given up) ends here as missed, without closing that channel: no sip_end.
        for (SipCall sipCall : sipCalls) {
            if (sipCall.getChannel() != null && sipCall.getChannel().getId() == channel.getId()) {
             if (sipCall.getState() == SipCall.SipCallState.Income) {
                 stopCall(sipCall, false, INCOMING_SIP_CALL_MISSED);
             } else {
                 stopCall(sipCall);
             }
             return;
            }
        }
        // Losing a root stops every call of its types and clears the root, which makes startCall
        // refuse new calls of those types.
        if (sipMainChannel != null && channel.getId() == sipMainChannel.getId()) {
            for (SipCall sipCall : new ArrayList<>(sipCalls)) {
                if (sipCall.getCallType() == SIP_CALL_TYPE.SIP || sipCall.getCallType() == SIP_CALL_TYPE.LXR) {
                    stopCall(sipCall);
                    sipCalls.remove(sipCall);
                }
            }
            setSipMainChannel(null);
            sipPlugin.actualizeSipInterface();
        }
        if (tetraMainChannel != null && channel.getId() == tetraMainChannel.getId()) {
            for (SipCall sipCall : new ArrayList<>(sipCalls)) {
                if (sipCall.getCallType() == SIP_CALL_TYPE.TETRA) {
                    stopCall(sipCall);
                    sipCalls.remove(sipCall);
                }
            }
            setTetraMainChannel(null);
            sipPlugin.actualizeSipInterface();
        }
    }

    @Override
    public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
        if (SIP_DEBUG) {
            logger.warn("SIP BR: rcv not cfg: uid:{}  type:{}  config:{}",userId, type, config);
        }
        // Only notifications carrying a parity_command_tag are handled; all others reach only the
        // debug log.
        final String parityTag = config.get("parity_command_tag");
        if(parityTag != null) {
            handleLxrParityCommand(parityTag, config, userId);
        }
    }


    /**
     * LXR gate parity commands are targeted by user id (actor = the gate user): several LXR
     * sessions may be open at once, so each command is recorded on the gate's own call
     * (see selectVerdictTarget for the matching rules).
     */
    private void handleLxrParityCommand(String parityTag, HashMap<String, String> config, int userId) {
        logger.warn("SIP BR: LXR parity_command_tag={} data={} actor={} bridge_user_id={}",
                parityTag, config.get("parity_command_data"), userId, config.get(BRIDGE_USER_ID));
        String message = null;
        int state = 0;
        String selCallStatus = null;
        // The three SENT_SEL_CALL tags are gate verdicts and are also recorded on a call; squelch
        // and external bell only show a banner. The numeric state is handed to the banner as is.
        switch (parityTag) {
            case "SENT_SEL_CALL_ACK":
                message = SipBridgePlugin.getResourceByName("lxr_sel_call_ack");
                state = 3;
                selCallStatus = "ACK";
                break;
            case "SENT_SEL_CALL_NACK":
                message = SipBridgePlugin.getResourceByName("lxr_sel_call_nack");
                state = 2;
                selCallStatus = "NACK";
                break;
            case "SENT_SEL_CALL_ERROR":
                message = SipBridgePlugin.getResourceByName("lxr_sel_call_error");
                state = 4;
                selCallStatus = "ERROR";
                break;
            case "RI_SQUELCH":
                message = SipBridgePlugin.getResourceByName("lxr_squelch");
                state = 5;
                break;
            case "RI_EXT_BEL":
                message = SipBridgePlugin.getResourceByName("lxr_ext_bel");
                state = 5;
                break;
            // Unknown tags are logged and ignored: no banner, nothing recorded.
            default:
                logger.warn("SIP BR: unknown parity_command_tag: {}", parityTag);
                state = 4;
                return;
        }
        if (message != null){
            sipPaneView.getLxrDialPane().showStatusBanner(state, message);
        }
        if (selCallStatus != null) {
            // A verdict is kept only on a call with a non-empty pending Sel Call number; a later
            // verdict overwrites an earlier one until finalizeSelCallSession writes it out.
            SipCall gateCall = selectVerdictTarget(userId, config.get(BRIDGE_USER_ID), sipCalls, this::extractGateUser);
            if (gateCall != null && StringUtils.isNotEmpty(gateCall.getPendingSelCallNumber())) {
                gateCall.setPendingSelCallStatus(selCallStatus);
            } else {
                logger.warn("SIP BR: LXR {} not recorded - no gate call with an open Sel Call session (actor={}, bridge_user_id={}, LXR calls={})",
                        parityTag, userId, config.get(BRIDGE_USER_ID), openSelCallSessions());
            }
        }
    }

    /**
     * Chooses the LXR call a gate verdict ("SENT_SEL_CALL_ACK/NACK/ERROR") belongs to.
     * <p>
     * The call of the actor gate has the priority, then the call of the gate addressed by
     * 'bridge_user_id'. Otherwise the verdict goes to the only LXR call with an open
     * Sel Call session, if there is exactly one; else null.
     */
    static SipCall selectVerdictTarget(int actorId, String bridgeUserId, Collection<SipCall> calls,
                                       Function<SipCall, Integer> gateUserOf) {
        // Example: gates 17 and 18 each have an LXR call. A verdict from actor 17 goes to 17's
        // call; from actor 5 with bridge_user_id "18" to 18's call; from actor 5 with no id, to
        // the only call with a pending number, or null when both or neither have one.
        List<SipCall> lxrCalls = calls.stream()
                .filter(call -> call.getCallType() == SIP_CALL_TYPE.LXR)
                .collect(Collectors.toList());
        SipCall byActor = gateCallOf(lxrCalls, gateUserOf, actorId);
        if (byActor != null) {
            return byActor;
        }
        // isNumeric accepts digits only, so null, empty or signed ids are skipped; parseInt throws
        // for digit strings beyond int range.
        if (StringUtils.isNumeric(bridgeUserId)) {
            SipCall byBridgeUser = gateCallOf(lxrCalls, gateUserOf, Integer.parseInt(bridgeUserId));
            if (byBridgeUser != null) {
                return byBridgeUser;
            }
        }
        List<SipCall> outstanding = lxrCalls.stream()
                .filter(call -> StringUtils.isNotEmpty(call.getPendingSelCallNumber()))
                .collect(Collectors.toList());
        return outstanding.size() == 1 ? outstanding.get(0) : null;
    }

    private static SipCall gateCallOf(List<SipCall> lxrCalls,
                                      Function<SipCall, Integer> gateUserOf, int gateUserId) {
        // First LXR call whose gate user id equals the given id; calls without a gate never match.
        return lxrCalls.stream()
                .filter(call -> {
                    Integer gateUser = gateUserOf.apply(call);
                    return gateUser != null && gateUser == gateUserId;
                })
                .findFirst()
                .orElse(null);
    }

    // Log text listing each LXR call as gate:number, e.g. "17:1234,18:null".
    private String openSelCallSessions() {
        return sipCalls.stream()
                .filter(call -> call.getCallType() == SIP_CALL_TYPE.LXR)
                .map(call -> extractGateUser(call) + ":" + call.getPendingSelCallNumber())
                .collect(Collectors.joining(","));
    }

    // Raw-data notifications are only written to the debug log.
    @Override
    public void onServerNotificationReceived(String type, byte[] data, int userId) {
        if (SIP_DEBUG) {
            logger.warn("SIP BR: rcv not data: uid:" +userId + " " + type + " " + new String(data));
        }

    }

    public SipCallButtonPane getButtonPane() {
        return buttonPane;
    }

    // Stores the SIP root and, when the main window exists, lets its PTT component recheck whether
    // the SIP plugin is usable.
    public void setSipMainChannel(Channel sipPluginChannel) {
        this.sipMainChannel = sipPluginChannel;
        if (SIP_DEBUG) {
            logger.warn("SIP channel " + this.sipMainChannel + " " + (sipMainChannel != null ? sipMainChannel.getId() : ""));
        }
        if(MainWindowController.getInstance() != null && MainWindowController.getInstance().getPttComponent() != null ) {
            MainWindowController.getInstance().getPttComponent().checkIfSipPluginEnabled();
        }
    }

    public void setTetraMainChannel(Channel sipPluginChannel) {
        this.tetraMainChannel = sipPluginChannel;
        if (SIP_DEBUG) {
            logger.warn("TETRA channel " + tetraMainChannel + " " + (tetraMainChannel != null ? tetraMainChannel.getId() : ""));
        }
        if(MainWindowController.getInstance() != null && MainWindowController.getInstance().getPttComponent() != null ) {
            MainWindowController.getInstance().getPttComponent().checkIfSipPluginEnabled();
        }
    }

    public Channel getSipMainChannel() {
        return sipMainChannel;
    }

    public Channel getTetraMainChannel() {
        return tetraMainChannel;
    }

    // The current user's sip_caller_id wins over the given value, and the result is stored without
    // whitespace: "100 200" with no sip_caller_id gives "100200". Needs currentUser to be set.
    public void setMySipCallNumber(String mySipCallNumber) {
        mySipCallNumber = currentUser.getConfigOrDefault("sip_caller_id", mySipCallNumber);
        this.mySipCallNumber = deSpace(mySipCallNumber);
    }

    // Removes all whitespace and turns null into "".
    public static String deSpace(@NotNull String sipNumber){
        return sipNumber == null ? "" : sipNumber.replaceAll("\\s", "");
    }

    // Needs the main window: opens the SIP pane, shows the number as a contact, then starts or
    // toggles the call.
    public SipCall makeSipCall(String sipContact, Runnable onSuccess) {
        final MainWindowController mainWindowController = MainWindowController.getInstance();
        if (mainWindowController == null) {
            return null;
        }
        mainWindowController.getPttComponent().sipPaneActivate();
        sipPaneView.onGetContact(SipContactBuilder.build(sipContact, sipContact, false));
        return onStartCallAction(SIP_CALL_TYPE.SIP, sipContact, onSuccess);
    }

    public SipCall makeTetraCall(String encodedAddress, Runnable onSuccess) {
        return onStartCallAction(SIP_CALL_TYPE.TETRA, encodedAddress, onSuccess);
    }

    public SipCall makeLxrCall(LXRAnalogDialView.LxrCallData data, Runnable onSuccess) {
        return onStartCallAction(SIP_CALL_TYPE.LXR, data, onSuccess);
    }

    /**
     * Starts an outgoing LXR call; the Sel Call is sent through {@link #sendImsUserMsg}
     * once the call is established.
     */
    public SipCall startLxrGateCall(LXRAnalogDialView.LxrCallData data) {
        if (data == null) {
            return null;
        }
        // Unlike the LXR path of onStartCallAction, the Sel Call is not sent now but on each
        // transition to Active, through the success callback.
        final SipCall sipCall = new SipCall(SIP_CALL_TYPE.LXR, SipCall.SipCallState.ChannelWaiting,
                new ArrayList<>(), SipCall.Direction.Outgoing, null, data);
        sipCall.setMySipNumber(getRoleOutgoingNumber());
        if (MainWindowController.getInstance() != null) {
            sipPlugin.activateDial(sipCall);
        }
        sipCall.setOnCallEstablished(() -> sendImsUserMsg(sipCall, sipCall.getLxeCallData()));
        // The session is opened before startCall so that a refused start can close it again.
        sipCall.openSelCallSession("", System.currentTimeMillis());
        if (startCall(sipCall) == null) {
            sipCall.closeSelCallSession();
            return null;
        }
        return sipCall;
    }

    /**
     * A running LXR call to the given gate number, or null.
     */
    public SipCall findLxrCall(String lxrGate) {
        // Matches live (non-Idle) LXR calls by the gate number with whitespace removed; the call
        // number itself is compared as stored.
        if (StringUtils.isEmpty(lxrGate)) {
            return null;
        }
        final String wanted = deSpace(lxrGate);
        return sipCalls.stream()
                .filter(c -> c.getCallType() == SIP_CALL_TYPE.LXR)
                .filter(c -> c.getState() != SipCall.SipCallState.Idle)
                .filter(c -> wanted.equals(c.getSipNumber()))
                .findFirst().orElse(null);
    }

    // Name of the first stored contact with exactly this number, or the number itself when none
    // matches.
    public String getContactByNumber(String sipNumberExt) {
        Optional<SipContact> found = sipContactRepository
                .getAll()
                .stream()
                .filter(c-> c.getSipNumber().equals(sipNumberExt))
                .findFirst();
        return found.isPresent() ? found.get().getName() : sipNumberExt;
    }

    @Override
    public void onSettingsChanged(Settings s, int key) {
        // Any settings change just recomputes the own number.
        setMySipCallNumber(NorvivexDC.SETTINGS.getSettings(SipBridgeSettings.class).getApplicationSetting(SipBridgeSettings.SIP_RESOURCE_KEY));
    }

    /**
     * Sends the selcall command to LXR Gate and updates LXR call state to "call sending"
     */
    public void sendImsUserMsg(SipCall sipCall, LXRAnalogDialView.LxrCallData freshCallData){
        // Needs a gate user and call data. The number is converted to the gate's wire form once
        // and used for the commands, the new session and, through it, the later verdict.
        final Integer gateUser = extractGateUser(sipCall);
        if (gateUser == null || freshCallData == null ) {
            return;
        }
        // Updates the LXR pane state on the JavaFX thread.
        Platform.runLater(()->sipPaneView.getLxrDialPane().updateLxrState(1));
        //the previous session's verdict (if any is still pending) is reported first,
        // the new Sel Call starts a new session
        if (StringUtils.isNotEmpty(sipCall.getPendingSelCallNumber())) {
            // A pending session with a number is written to the journal before the new one
            // replaces it, so each Sel Call gets its own entry.
            finalizeSelCallSession(sipCall);
        }
        //the LXR number in the form sent to the gate
        final String targetNumber = LxrAddressFormatter.toWireNumber(freshCallData.lxrNumber);
        // Routing command sent ahead of the Sel Call for one LXR type only; it names the target
        // number in parity_command_target.
        Runnable setRangierenOutp = () -> {
            NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                    .setActor(currentUser.getId())
                    .addUserId(gateUser)
                    .setType("sip_action")
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue("sip_message"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("message_type").setValue("ims_user_message"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_tag").setValue("SET_RANGIEREN_OUTP"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_data").setValue("0"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_source").setValue("" + currentUser.getId()))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_target").setValue(targetNumber))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(BRIDGE_USER_ID).setValue("" + gateUser));
            Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
            logger.warn("SIP BR1: LXR sent0: {} to {}", notification.toString().replaceAll("[\\r\\n]", ","), gateUser);
        };
        Runnable sendSelCall = () -> {
            NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                    .setActor(currentUser.getId())
                    .addUserId(gateUser)
                    .setType("sip_action")
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue("sip_message"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("message_type").setValue("ims_user_message"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_tag").setValue("SEND_SEL_CALL"))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_data").setValue(targetNumber))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_source").setValue("" + currentUser.getId()))
                    .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(BRIDGE_USER_ID).setValue("" + gateUser));
            Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
            logger.warn("SIP BR1: LXR sent1: {} to {}", notification.toString().replaceAll("[\\r\\n]", ","), gateUser);
        };
        // For that type the routing command goes first, the thread pauses 200 ms, then the Sel
        // Call follows; other types send only the Sel Call.
        if (freshCallData.lxrType == LXRAnalogDialView.LXRType.LXR_FZ_CALL) {
            setRangierenOutp.run();
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {

            }
            sendSelCall.run();
        } else {
            sendSelCall.run();
        }
        //the outcome (SENT_SEL_CALL_ACK/NACK/ERROR) of this command is recorded only on sipCall
        sipCall.openSelCallSession(targetNumber, System.currentTimeMillis());
    }

    /**
     * Writes the pending Sel Call session into the journal: the gate verdict remembered on
     * the call ("NR" = none received), the gate and the LXR number.
     */
    private void finalizeSelCallSession(SipCall sipCall) {
        // Nothing is written without a pending number or a current user; after writing, the
        // session is closed.
        final String tscCode = sipCall.getPendingSelCallNumber();
        if (tscCode == null || currentUser == null) {
            return;
        }
        final Integer gateUser = extractGateUser(sipCall);
        // Without a recorded verdict the status is "NR".
        final String status = sipCall.getPendingSelCallStatus() != null ? sipCall.getPendingSelCallStatus() : "NR";

        HashMap<String, String> client = new HashMap<>();
        client.put("id", "" + gateUser);
        client.put("pstn", tscCode);
        //LXR verdict on the Sel Call
        client.put("status", status);
        //groups the (possibly several) LXR commands of one session
        client.put("session_id", "" + sipCall.getSelCallSessionId());
        if (sipCall.getLxrCallId() != null) {
            client.put("call_id", sipCall.getLxrCallId());
        }
        HashMap<String, String> current = new HashMap<>();
        current.put("id", "" + currentUser.getId());
        current.put("pstn", sipCall.getMySipNumber());
        SipHistoryData sipHistoryData = new SipHistoryData(current, client, "LXR_SEL_CALL");
        // The entry goes through the static newJournalRecord, not the instance history repository,
        // with duration 0 and the call number as the remote party.
        SipHistoryRepository.newJournalRecord(SipHistoryBuilder.build(-1, -1, currentUser.getId(),
                sipCall.getSipNumber(), sipCall.getMySipNumber(), SipCall.Direction.Outgoing.toString(),
                System.currentTimeMillis(), 0), "LXR_SEL_CALL", sipHistoryData);
        sipCall.closeSelCallSession();
    }

    public void sendImsUserMsgKRS(SipCall sipCall) {
        // Sent to the gate without a bridge_user_id and without touching the Sel Call session.
        final Integer gateUser = extractGateUser(sipCall);
        if (gateUser == null || sipCall.getLxeCallData() == null) {
            return;
        }
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(currentUser.getId())
                .addUserId(gateUser)
                .setType("sip_action")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue("sip_message"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("message_type").setValue("ims_user_message"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_tag").setValue("SEND_KRS"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_data").setValue("KRS_STANDARD"));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
        logger.warn("SIP BR KRS: LXR sent: {} to {}", notification.toString().replaceAll("[\\r\\n]", ","), gateUser);
    }

    /**
     * Sends the selcall command for the call's LXR number to the LXR Gate,
     * without opening a new Sel Call session.
     */
    public void sendSelCellCall2Emergency(SipCall sipCall) {
        // Reuses the call's own LXR number; the pending session and its verdict are left
        // untouched.
        final Integer gateUser = extractGateUser(sipCall);
        if (gateUser == null || sipCall.getLxeCallData() == null ) {
            return;
        }
        NorvivexProto.Notification.Builder notification = NorvivexProto.Notification.newBuilder()
                .setActor(currentUser.getId())
                .addUserId(gateUser)
                .setType("sip_action")
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("sip_action").setValue("sip_message"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("message_type").setValue("ims_user_message"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_tag").setValue("SEND_SEL_CALL"))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_data").setValue(
                        LxrAddressFormatter.toWireNumber(sipCall.getLxeCallData().lxrNumber)))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey("parity_command_source").setValue("" + currentUser.getId()))
                .addConfig(NorvivexProto.KeyValue.newBuilder().setKey(BRIDGE_USER_ID).setValue("" + gateUser));
        Globals.SERVICE.getConnectionManager().sendMessage(MessageType.Notification, notification);
        logger.warn("SIP BR sendSelCellCall2Emergency: LXR sent: {} to {}", notification.toString().replaceAll("[\\r\\n]", ","), gateUser);
    }

    @Override
    public void onPttChange(Ptt ptt) {
    }
    // Gate user id of a call: the first participant other than the current user that is a gate,
    // else the gate user configured for the call data's gate number, else null.
    private Integer extractGateUser(SipCall siCall) {
        Integer participantGate = siCall.getParticipants().stream()
                .filter(u -> u.getId() != currentUser.getId())
                .filter(u -> UserCheckAsLxrGate(u.getUser()))
                .map(SipUserFacade::getId)
                .findFirst().orElse(null);
        if (participantGate != null) {
            return participantGate;
        }
        //no gate among the participants - look it up by the gate of the call data
        LXRAnalogDialView.LxrCallData callData = siCall.getLxeCallData();
        if (callData == null) {
            return null;
        }
        return resolveGateByConfig(Globals.SERVICE.getUserManager().getUsers(), currentUser.getId(), callData.lxrGate);
    }

    /**
     * The LXR gate user the call is addressed to, resolved by its SIP contact or alias
     * from the user configs.
     */
    static Integer resolveGateByConfig(Collection<User> users, int currentUserId, String lxrGate) {
        // First user other than the current one that is a gate and whose sip_contact or
        // sip_phone_alias equals the gate number; null for no users or an empty gate.
        if (users == null || StringUtils.isEmpty(lxrGate)) {
            return null;
        }
        return users.stream()
                .filter(u -> u != null && u.getId() != currentUserId)
                .filter(u -> gateMatches(UserCheckAsLxrGate(u),
                        u.getConfigOrDefault("sip_contact", ""),
                        u.getConfigOrDefault("sip_phone_alias", ""), lxrGate))
                .map(User::getId)
                .findFirst()
                .orElse(null);
    }

    static boolean gateMatches(boolean isGate, String sipContact, String sipPhoneAlias, String lxrGate) {
        if (!isGate || StringUtils.isEmpty(lxrGate)) {
            return false;
        }
        // Whitespace is ignored on both sides: gate "12 34" matches alias "1234".
        final String gate = deSpace(lxrGate);
        return gate.equals(deSpace(sipContact == null ? "" : sipContact))
                || gate.equals(deSpace(sipPhoneAlias == null ? "" : sipPhoneAlias));
    }

    /**
     * The participant SIP state implied by a freshly received user sip_state.
     * "end" counts only for a participant in progress or established.
     *
     * @return the next state, or null when the event is a repeat (already matching) or unknown.
     */
    static SipUserState nextSipUserState(SipUserState current, String sipState) {
        // Examples: InProgress with "progress" gives null; New with "established" gives
        // Established; New with "end" gives null, so a participant never started is not ended;
        // Established with "end" gives End.
        if (current == null || sipState == null) {
            return null;
        }
        return switch (sipState) {
            case "progress" -> current == SipUserState.InProgress ? null : SipUserState.InProgress;
            case "established" -> current == SipUserState.Established ? null : SipUserState.Established;
            case "end" -> (current == SipUserState.InProgress || current == SipUserState.Established)
                    ? SipUserState.End : null;
            default -> null;
        };
    }

    // New for a user who is not a participant.
    private static SipUserState participantState(SipCall sipCall, User user) {
        return sipCall.getParticipants()
                .stream()
                .filter(p -> p.getId() == user.getId())
                .map(SipUserFacade::getSipState)
                .findFirst()
                .orElse(SipUserState.New);
    }

    /**
     * Sends the sip_start action to the SIP agents of the given users and marks the new
     * participants among them as "starting".
     */
    private void startSipUsers(SipCall sipCall, Collection<User> users) {
        if (currentUser == null || users.isEmpty()) {
            return;
        }
        if (sipCall == null || sipCall.getCallType() == SIP_CALL_TYPE.TETRA) {
            // tetra calls are handled via the channel config - no sip action is sent
            return;
        }
        // Participants move from New to Starting only; those already further along keep their
        // state.
        sendSipAction(sipCall, users, "sip_start");
        final Set<Integer> started = users.stream().map(User::getId).collect(Collectors.toSet());
        for (SipUserFacade participant : sipCall.getParticipants()) {
            if (started.contains(participant.getId()) && participant.getSipState() == SipUserState.New) {
                participant.setSipState(SipUserState.Starting);
            }
        }
    }

    /**
     * A user joined to the SIP channel needs a sip_start only while its participant state is
     * New and it doesn't already report "established".
     */
    static boolean shouldStartSipUser(SipUserState participantState, String sipState) {
        // E.g. (New, "end") is true, (New, "established") false, (Starting, "end") false.
        return participantState == SipUserState.New && !"established".equals(sipState);
    }

    /**
     * The TETRA call caller resolved by the calling party - tetra_member first (exact
     * token), then tetra_ssi, then the user name. The current user (the dispatcher) never
     * counts as a caller.
     */
    static Optional<User> resolveTetraCaller(Collection<User> users, int currentUserId, String callingParty) {
        // Null entries and the current user are removed first, and a null collection gives empty.
        // Each stage returns the first match in collection order.
        if (users == null) {
            return Optional.empty();
        }
        final List<User> candidates = users.stream()
                .filter(u -> u != null && u.getId() != currentUserId)
                .toList();
        final Optional<User> byMember = candidates.stream()
                .filter(u -> memberTokenMatches(u.getConfigOrDefault("tetra_member", ""), callingParty))
                .findFirst();
        if (byMember.isPresent()) {
            return byMember;
        }
        final Optional<User> bySsi = candidates.stream()
                .filter(u -> callingPartyMatches(u.getConfigOrDefault("tetra_ssi", ""), callingParty))
                .findFirst();
        //last resort: match by user name
        return bySsi.isPresent() ? bySsi : candidates.stream()
                .filter(u -> callingPartyMatches(u.getName(), callingParty))
                .findFirst();
    }

    /**
     * Exact match of a user's 'tetra_member' against an individual calling party.
     */
    static boolean memberTokenMatches(String userMember, String callingParty) {
        // Non-individual calling parties never match; both sides are trimmed and compared exactly.
        final String caller = StringUtils.trimToEmpty(callingParty);
        if (!TetraIncomingCall.isIndividualCaller(caller)) {
            return false;
        }
        return caller.equals(StringUtils.trimToEmpty(userMember));
    }

    /**
     * Does a user match the tetra caller address - via its tetra_ssi or its name.
     * Only an individual calling party can match.
     */
    static boolean tetraCallerMatches(String userTetraSsi, String userName, String callingParty) {
        // True if either the SSI or the name matches.
        return callingPartyMatches(userTetraSsi, callingParty) || callingPartyMatches(userName, callingParty);
    }

    // Only the caller label of an individual calling party counts, and an empty label never
    // matches; whitespace is ignored on both sides.
    static boolean callingPartyMatches(String candidate, String callingParty) {
        if (!TetraIncomingCall.isIndividualCaller(callingParty)) {
            return false;
        }
        final String ssi = deSpace(TetraIncomingCall.callerLabel(callingParty));
        if (StringUtils.isEmpty(ssi)) {
            return false;
        }
        return ssi.equals(deSpace(candidate == null ? "" : candidate));
    }

    /**
     * TETRA calls exist on the tetra root only, SIP-style calls on the sip root.
     * When the call-type root is missing, the call is refused (null), nothing is created.
     */
    static Channel requiredRootChannel(SIP_CALL_TYPE callType, Channel sipRoot, Channel tetraRoot) {
        return callType == SIP_CALL_TYPE.TETRA ? tetraRoot : sipRoot;
    }
}
