package norvivex.plugins.call_queue.entry;

import java.util.ArrayList;
import java.util.List;

import norvivex.plugins.call_queue.entry.request.MetaKeyValue;

/**
 * The meta data of an emergency request the console builds from an emergency channel; an analog
 * radio emergency carries the channel's TSC sequence.
 */
public final class AnalogCallRequestMeta {

    private AnalogCallRequestMeta() {
    }

    public static boolean isAnalogEmergency(String tscSequence) {
        return tscSequence != null && !tscSequence.isBlank();
    }

    public static MetaKeyValue[] buildEmergencyMeta(String userName, String channelName, String tscSequence) {
        List<MetaKeyValue> meta = new ArrayList<>();
        meta.add(new MetaKeyValue("sip_phones", userName));
        meta.add(new MetaKeyValue("sip_resource", channelName));
        if (isAnalogEmergency(tscSequence)) {
            meta.add(new MetaKeyValue("analog_tsc_sequence", tscSequence));
        }
        return meta.toArray(new MetaKeyValue[0]);
    }
}
