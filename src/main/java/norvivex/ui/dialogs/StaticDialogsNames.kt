/*
 * Fixed string ids passed to the dialog service, so the code that shows a dialog and the code that
 * closes it refer to the same one.
 */
package norvivex.ui.dialogs

/**
 * Names of the non-blocking dialogs; a dialog is shown and closed by its name.
 */
object StaticDialogsNames {
    const val CLOSE_RODON_DIALOG = "close_rodon_dialog"
    /**
     * Closed by name when the audio-switch dialog's timer ends.
     */
    const val SWITCH_AUDIO_SOURCE = "switch_audio_source"
    const val INFORMATION_WINDOW = "information_window"
    const val PROFILE_PHOTO_EDIT = "profile_photo_edit"
    const val ROUTE_LIST_TABLE_SETTINGS = "route_list_table_settings"
    const val URGENT_ISSUE_EXCEPTION_DIALOG = "urgent_issue_exception_dialog"
}
