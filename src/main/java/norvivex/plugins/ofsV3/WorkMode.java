/*
 * Plain enum constants with no data; the split into TASK and BAR groups exists only in their
 * names.
 */
package norvivex.plugins.ofsV3;

/**
 * What the issue tracker view is doing: the issue list or an editor tab (TASK), and what a side bar
 * pane is doing (BAR).
 */
public enum WorkMode {
    NORMAL_TASK, CREATE_TASK, EDIT_TASK, NORMAL_BAR, DELETE_BAR, CREATE_BAR, EDIT_BAR
}
