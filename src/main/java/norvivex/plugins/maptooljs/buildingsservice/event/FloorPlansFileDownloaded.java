/*
 * Immutable event carrying one DownloadStat value; the constructor does not check it, so a null
 * state is passed on as given.
 */
package norvivex.plugins.maptooljs.buildingsservice.event;

import norvivex.plugins.maptooljs.buildingsservice.FloorPlansService.DownloadStat;

/**
 * Posted on the event bus on each state change of the floor plans service.
 */
public class FloorPlansFileDownloaded {
    private final DownloadStat state;

    public FloorPlansFileDownloaded(DownloadStat state) {
        this.state = state;
    }

    public DownloadStat getState() {
        return state;
    }
}
