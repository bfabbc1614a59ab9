/*
 * One shared instance that, once started, listens to ChannelPlugin and mirrors each channel's
 * queued state into its CallQueueChannelAcceptance property. A channel counts as queued when it is
 * not temporary and its "call_queue" config equals "1". getQueuedChannelsList derives the same set
 * on demand from the current channels, independent of start and stop.
 */
package norvivex.plugins.call_queue.settings;

import java.util.LinkedHashSet;
import java.util.Set;

import norvivex.Globals;
import norvivex.kotlin.utils.custom.cells.treecells.CallQueueChannelAcceptance;
import norvivex.model.Channel;
import norvivex.model.CallQueueChannelSetting;
import norvivex.plugins.channel.ChannelPlugin;
import norvivex.plugins.channel.ChannelServiceListener;

/**
 * The user's queued channels: the channels the server marks with the config "call_queue" = "1".
 * Their call requests, and those of the calls under them, reach the call queue. While started it
 * keeps the tree's call-queue mark of each channel up to date.
 */
public final class ChannelCallQueueManager implements ChannelServiceListener {
    public static final String CONFIG_CALL_QUEUE = "call_queue";
    private static final ChannelCallQueueManager instance = new ChannelCallQueueManager();

    private ChannelCallQueueManager() {
    }

    public static ChannelCallQueueManager getInstance() {
        return instance;
    }

    public void start() {
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        channelPlugin.addListener(this);
        // Registers first and then sweeps the existing channels, so channels known before start
        // also get their mark.
        channelPlugin.getChannels().forEach(this::onChannelUpdated);
    }

    public void stop() {
        // Stops further updates; the marks already set stay as they are.
        Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class).removeListener(this);
    }

    private static boolean isQueued(Channel channel) {
        // A missing config counts as "0", and any value other than exactly "1", such as "true" or
        // " 1", is not queued.
        return "1".equals(channel.getConfigOrDefault(CONFIG_CALL_QUEUE, "0"));
    }

    public Set<CallQueueChannelSetting> getQueuedChannelsList() {
        // A fresh set is built on every call; LinkedHashSet keeps the plugin's channel order, and
        // the set stays empty when the channel plugin is absent.
        Set<CallQueueChannelSetting> queued = new LinkedHashSet<>();
        ChannelPlugin channelPlugin = Globals.SERVICE.getPluginManager().getPlugin(ChannelPlugin.class);
        if (channelPlugin != null) {
            for (Channel channel : channelPlugin.getChannels()) {
                if (!channel.isTemporary() && isQueued(channel)) {
                    queued.add(new CallQueueChannelSetting(channel.getId(), true, true));
                }
            }
        }
        return queued;
    }

    @Override
    public void onChannelAdded(Channel channel) {
        // A new channel is handled like an update, so its mark is set on arrival.
        onChannelUpdated(channel);
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        // Uses the same test as getQueuedChannelsList, so the tree mark and the list agree. An
        // update that makes the channel temporary or drops the config clears the mark.
        CallQueueChannelAcceptance.of(channel.getId()).isAcceptStaticCallRequestProperty().set(!channel.isTemporary() && isQueued(channel));
    }

    @Override
    public void onChannelRemoved(Channel channel) {
    }
}
