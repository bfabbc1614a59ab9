/*
 * Keeps a capped, sorted list of audio sample infos for a list view. A restriction decides which
 * records are fetched from the service and which newly created ones are accepted, and its count
 * condition caps the list size. The constructor wires the backing observable list through a
 * SortedList into the view. start() loads matching records and then subscribes to service creation
 * events, and stop() unsubscribes and empties the list. Creation events are applied on the JavaFX
 * application thread, where each accepted item is added and any surplus beyond the cap is trimmed
 * from the end of the sorted order.
 */
package norvivex.plugins.record.view.list_media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.dc.common.restriction.condition.CountCondition;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.audio.info.AudioSampleInfoServiceListener;

public class AudioSampleInfoListViewController implements AudioSampleInfoServiceListener
{
    /**
     * Cap used by the default restriction, and whenever the current restriction holds no
     * CountCondition.
     */
    private static final int DEFAULT_COUNT = 100;

    private final AudioSampleInfoListView audioSampleInfoListView = new AudioSampleInfoListView();

    /**
     * Backing list that every add and remove goes through. The view only sees it through the
     * sorted wrapper, so its own element order does not matter.
     */
    private final ObservableList<AudioSampleInfo> audioSampleInfoList = FXCollections.observableArrayList();

    private final AudioSampleInfoService audioSampleInfoService;
    private final SortedList<AudioSampleInfo> sortedAudioSampleInfoList;

    /**
     * Initialized before the constructor body runs, so a new controller filters with a single
     * count condition of 100 until setRestriction replaces it.
     */
    private Restriction<AudioSampleInfo> restriction = buildDefaultRestriction();


    //===================================================================
    public AudioSampleInfoListViewController(AudioSampleInfoService audioSampleInfoService)
    //===================================================================
    {
        this.audioSampleInfoService = audioSampleInfoService;

        AudioSampleInfoComparator comparator = new AudioSampleInfoComparator();
        // The SortedList follows every change to the backing list in comparator order, and that
        // order also decides which entries truncation drops.
        sortedAudioSampleInfoList = new SortedList<>(audioSampleInfoList, comparator);
        audioSampleInfoListView.setItems(sortedAudioSampleInfoList);
    }

    //===================================================================
    public void start()
    //===================================================================
    {
        // load existing data
        reloadList();

        // register as listener to the service
        audioSampleInfoService.addListener(this);
    }

    //===================================================================
    public void stop()
    //===================================================================
    {
        audioSampleInfoService.removeListener(this);
        audioSampleInfoList.clear();
    }

    //===================================================================
    @Override
    public void onAudioSampleInfoCreated(AudioSampleInfo audioSampleInfo)
    //===================================================================
    {
        // Deferred to the JavaFX application thread because the list backs a visible view. The
        // restriction checked is whichever one is current when the task runs, not when the event
        // fired.
        Platform.runLater(() -> {
            // check if it fulfills the restriction before adding it
            if (restriction.isValid(audioSampleInfo))
            {
                audioSampleInfoList.add(audioSampleInfo);
                truncateAudioSampleInfoList();
            }
        });
    }

    //===================================================================
    private void reloadList()
    //===================================================================
    {
        audioSampleInfoList.clear();

        // Queries the service synchronously on the calling thread with the current restriction.
        // Clearing first keeps entries from an earlier restriction from staying in the list.
        audioSampleInfoList.addAll(audioSampleInfoService.get(restriction));
    }

    //===================================================================
    private Restriction<AudioSampleInfo> buildDefaultRestriction()
    //===================================================================
    {
        Condition<AudioSampleInfo> countCondition = new CountCondition(DEFAULT_COUNT);
        return new DefaultRestriction<>(
                Collections.singletonList(countCondition),
                LogicType.AND);
    }

    //===================================================================
    private int getMaxRestrictionCount()
    //===================================================================
    {
        // Takes the first CountCondition in the restriction's condition list and ignores any later
        // ones. With none present the result is null and the default cap applies.
        CountCondition countCondition = (CountCondition) restriction.getConditions()
                .stream()
                .filter(condition -> condition instanceof CountCondition)
                .findFirst()
                .orElse(null);

        // The count is kept as a string, so a non-numeric value makes Integer.valueOf throw
        // NumberFormatException. For example, a condition holding "50" gives a cap of 50.
        return (countCondition != null)
                ? Integer.valueOf(countCondition.getStringValue())
                : DEFAULT_COUNT;
    }

    //===================================================================
    private void truncateAudioSampleInfoList()
    //===================================================================
    {
        int maxCount = getMaxRestrictionCount();
        // Example: with a cap of 100 and 101 items after an add, countToRemove is 1 and the
        // sublist covers sorted index 100 only, the single last entry. At or below the cap nothing
        // is removed.
        int countToRemove = audioSampleInfoList.size() - maxCount;
        if (countToRemove > 0)
        {
            // drop the sorted entries beyond the maximum count
            List<AudioSampleInfo> elementsToRemove =
                    new ArrayList<>(sortedAudioSampleInfoList.subList(maxCount, maxCount + countToRemove));

            // SortedList is read-only, so removal goes through the backing list. The sublist is
            // copied first so the targets are fixed before the backing list, and with it the
            // sorted view, changes.
            audioSampleInfoList.removeAll(elementsToRemove);
        }
    }

    //===================================================================
    public Node getView()
    //===================================================================
    {
        return audioSampleInfoListView;
    }

    //===================================================================
    public void setRestriction(Restriction<AudioSampleInfo> restriction)
    //===================================================================
    {
        // Swapping the restriction also changes the cap used by later truncation. The list is
        // rebuilt from the service right away rather than by filtering the entries already shown.
        this.restriction = restriction;

        reloadList(); // load data
    }
}
