package norvivex.kotlin

import javafx.scene.paint.Color

/** The fourth secondary colour of the theme (muted grey-blue), for icons and progress of loading panes. */
fun getColorSecondary4(): Color = Color.web("#7f8c99")
