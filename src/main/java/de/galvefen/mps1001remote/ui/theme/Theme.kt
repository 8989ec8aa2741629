package de.galvefen.mps1001remote.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

// White text stays readable on primary, secondary and primaryContainer, which tells a pressed
// send button (primaryContainer) from an idle one (secondary).
private val colorScheme = lightColorScheme(
    primary = Color(0xFF6200EE),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3700B3),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF018786),
    onSecondary = Color.White,
)

/**
 * The device's orientation (ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE), read from the
 * configuration whenever the UI composes.
 */
val screenOrientation: Int
    @Composable get() = LocalConfiguration.current.orientation

@Composable
fun Mps1001RemoteTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Text field colours on the primary background of the boxes around the fields.
 */
@Composable
fun MyTextFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.primary,
    unfocusedContainerColor = MaterialTheme.colorScheme.primary,
    focusedTextColor = MaterialTheme.colorScheme.onPrimary,
    unfocusedTextColor = MaterialTheme.colorScheme.onPrimary,
    focusedLabelColor = MaterialTheme.colorScheme.onPrimary,
    unfocusedLabelColor = MaterialTheme.colorScheme.onPrimary,
    focusedTrailingIconColor = MaterialTheme.colorScheme.onPrimary,
    unfocusedTrailingIconColor = MaterialTheme.colorScheme.onPrimary,
    cursorColor = MaterialTheme.colorScheme.onPrimary,
    focusedIndicatorColor = MaterialTheme.colorScheme.onPrimary,
)
