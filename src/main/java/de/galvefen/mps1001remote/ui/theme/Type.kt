/*
 * Defines the screens' text styles by size, weight and alignment only. No colour is set, so each
 * Text's own color argument or the surrounding content colour decides it. Only the top, title and
 * bottom styles centre their text.
 */
package de.galvefen.mps1001remote.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

val topStyle = TextStyle(fontSize = 14.sp, textAlign = TextAlign.Center)
val screenTitleStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
val receivedStyle = TextStyle(fontSize = 16.sp)
val sentStyle = TextStyle(fontSize = 16.sp)
val bottomStyle = TextStyle(fontSize = 14.sp, textAlign = TextAlign.Center)
val textFieldStyle = TextStyle(fontSize = 16.sp)
