/*
 * Decodes incoming protobuf messages for multi-listen and applies them to channel state and audio.
 * A UserState message with listening-channel entries, for a known current user, switches each
 * named channel's listening flag inside a runOnMainThread callback. It then stores the ids of all
 * channels still listening in MultiListenSettings. A Notification of type listening_channel_volume
 * either sets or clears a per-channel listening volume percentage and pushes the resulting volume
 * to the audio engine.
 */
package norvivex.plugins.multilisten;

import com.google.protobuf.InvalidProtocolBufferException;

import de.vontis.vontis.NorvivexProto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.model.Channel;
import norvivex.model.User;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.talking_user.TalkingUserPlugin;
import norvivex.service.MessageType;
import norvivex.service.ProtocolContext;

public class MultiListenProtocolHandler extends ProtocolHandler {
    private static final Logger logger = LoggerFactory.getLogger(MultiListenProtocolHandler.class.getName());

    private static final String NOTIFICATION_LISTENING_CHANNEL_VOLUME = "listening_channel_volume";

    private final MultiListenSettings settings;

    public MultiListenProtocolHandler(MultiListenSettings settings) {
        this.settings = settings;
    }

    @Override
    public void handleMessage(MessageType type, byte[] protoBufMessage, ProtocolContext context) {
        try {
            if (type == MessageType.UserState) {
                NorvivexProto.UserState userState = NorvivexProto.UserState.parseFrom(protoBufMessage);

                ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);

                // UserState messages without listening-channel entries are ignored entirely, so
                // neither channel flags nor the saved list change.
                if (userState.getListeningChannelsCount() > 0) {
                    User user = context.getUser(userState.getUserId());
                    // Messages naming an unknown user, or a user whose isCurrent is false, are
                    // dropped before any channel is touched.
                    if (user == null || !user.isCurrent()) return;

                    runOnMainThread(() -> {
                        for (long channelNumber : userState.getListeningChannelsList()) {
                            long flippedChannel = channelNumber;
                            // Each entry is signed: zero or positive starts listening on that
                            // channel id, negative stops it. For example 5 starts channel 5, while
                            // -6 stops channel 5 and -1 stops channel 0.
                            if (channelNumber >= 0) {
                                // start listening
                                Channel channel = channelPlugin.getChannel((int) flippedChannel);
                                if (channel != null) {
                                    channel.setListening(true);
                                }
                            } else {
                                // stop listening; negative values encode the channel id as -(id + 1)
                                Channel channel = channelPlugin.getChannel((int)(-flippedChannel - 1));
                                if (channel != null) {
                                    channel.setListening(false);

                                    TalkingUserPlugin talkingUserPlugin = Globals.SERVICE.getPluginManager()
                                            .getPlugin(TalkingUserPlugin.class);
                                    // Only a stop tells TalkingUserPlugin that listening on the
                                    // channel has finished; a start makes no such call.
                                    talkingUserPlugin.listenChannelFinished(channel);
                                }
                            }
                        }

                        // remember currently listening channels
                        List<Integer> multilistenChannelIds = channelPlugin.getChannels().stream()
                                .filter(existingChannel -> existingChannel != null && existingChannel.isListening())
                                .map(Channel::getId)
                                .collect(Collectors.toList());
                        // The saved list is rebuilt from every channel's current flag after all
                        // entries are applied, so it holds the full listening set, not just this
                        // message's changes, and it is written even when no entry matched a
                        // channel.
                        settings.setLastMultilistenChannelIds(multilistenChannelIds);
                    });
                }
            }
            else if (type == MessageType.Notification) {
                NorvivexProto.Notification notification = NorvivexProto.Notification.parseFrom(protoBufMessage);

                // Notifications of any other type return here without logging.
                if (!NOTIFICATION_LISTENING_CHANNEL_VOLUME.equals(notification.getType())) return;

                // If a config key repeats, the last value wins.
                Map<String, String> config = new HashMap<>();
                for (NorvivexProto.KeyValue keyValue : notification.getConfigList()) {
                    config.put(keyValue.getKey(), keyValue.getValue());
                }

                String channelIdStr = config.get("channel_id");
                String action = config.get("action");
                if (channelIdStr == null || action == null) {
                    logger.warn("Notification 'listening_channel_volume' received, but action not set ({})", notification);
                    return;
                }

                try {
                    // A non-numeric channel_id or volume throws NumberFormatException, which is
                    // logged below; a bad volume therefore leaves the stored percentage unchanged.
                    int channelId = Integer.parseInt(channelIdStr);
                    ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
                    Channel channel = channelPlugin.getChannel(channelId);
                    if (channel == null) return;

                    String deviceName = channel.getAudioDeviceName();

                    if ("set".equals(action)) {
                        String volumeStr = config.get("volume");
                        // A set action without a volume key does nothing.
                        if (volumeStr != null) {
                            int volumePercent = Integer.parseInt(volumeStr);
                            MultiListenUtils.setListeningVolumePercent(channelId, volumePercent);
                            // The listening volume is the channel's own level scaled by the
                            // percentage, e.g. level 80 at 50 percent gives 80 * 50 / 100.0 =
                            // 40.0.
                            double duckedVolume = channel.getVolumeLevel() * volumePercent / 100.0;
                            Globals.SERVICE.getAudioEngine().onHotChannelSoundChange(deviceName, duckedVolume, deviceName, channelId);
                            logger.warn("Notification 'listening_channel_volume' received, volume for channel {} set to {}", channel, volumeStr);
                        }
                    } else if ("clear".equals(action)) {
                        // Clearing drops the stored percentage and sends the channel's unscaled
                        // level to the audio engine. Actions other than set and clear have no
                        // effect.
                        MultiListenUtils.clearListeningVolumePercent(channelId);
                        Globals.SERVICE.getAudioEngine().onHotChannelSoundChange(deviceName, (double) channel.getVolumeLevel(), deviceName, channelId);
                        logger.warn("Notification 'listening_channel_volume' received, volume clean");
                    }
                } catch (NumberFormatException e) {
                    logger.error("Invalid listening_channel_volume notification params: {}", e.getMessage());
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Reached when either parseFrom call rejects the bytes; the error goes both to the log
            // with its stack trace and to the notification manager.
            logger.error(ExceptionUtils.buildStackTrace(e));

            Globals.NOTIFICATION_MANAGER.error(e);
        }
    }
}
