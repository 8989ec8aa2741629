/*
 * Holds the dp sizes the screens share: border, corner radii, paddings, and the fixed widths of
 * labels and rows.
 */
package de.galvefen.mps1001remote.ui.theme

import androidx.compose.ui.unit.dp

val boxBorder = 2.dp
val boxRoundedCorners = 8.dp
val clipRoundedCorners = 6.dp
val textPadding = 4.dp
val buttonPadding = 8.dp
val receivedWidth = 90.dp
val sentWidth = 90.dp
val settingsColumnWidth = 340.dp
val settingsTextPadding = 8.dp
val settingsTextWidth = 140.dp
