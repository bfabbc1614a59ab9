/*
 * Told of each stored position row, after the write succeeds.
 */
package norvivex.plugins.record.datastorage.positions;

public interface PositionHistoryServiceListener {
    void onPositionHistoryCreated(PositionHistory positionHistory);
}
