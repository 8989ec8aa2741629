/*
 * Shows the settings as a scrolling column of label-and-field rows, each bound to one string of
 * the view model's UI state and sending every edit to the matching update method. The screen keeps
 * no copy of the values: a field shows what the state flow last emitted, so whatever the view
 * model stores after an edit is what appears in the field. The two filter functions drop unwanted
 * characters one by one and never reject the whole input.
 */
package de.galvefen.mps1001remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mps1001remote.ui.theme.MyTextFieldColors
import de.galvefen.mps1001remote.ui.theme.boxBorder
import de.galvefen.mps1001remote.ui.theme.boxRoundedCorners
import de.galvefen.mps1001remote.ui.theme.clipRoundedCorners
import de.galvefen.mps1001remote.ui.theme.sentStyle
import de.galvefen.mps1001remote.ui.theme.settingsColumnWidth
import de.galvefen.mps1001remote.ui.theme.settingsTextPadding
import de.galvefen.mps1001remote.ui.theme.settingsTextWidth
import de.galvefen.mps1001remote.ui.theme.textFieldStyle
import de.galvefen.mps1001remote.ui.theme.textPadding

/**
 * Settings screen: host name, port, timeouts and debug level. Each change goes to the view model,
 * which filters and saves it at once.
 */
@Composable
fun SettingsUI(modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the hosting activity, the same one tests fetch
    // through ViewModelProvider, so all screens of the activity share its state.
    val viewModel: Mps1001RemoteViewModel = viewModel()
    // Collects only while the lifecycle is at least STARTED, and each new state recomposes the
    // screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered so the scroll position survives recomposition when the five rows and the two
    // status lines are taller than the screen.
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Trimming drops leading and trailing blanks and line breaks of the status lines before
        // they are shown.
        TopText(state.topLine.trim())
        // This title is the text MainActivityTest looks for to confirm that the settings screen is
        // on display.
        ScreenTitleText("MPS1001 Remote Settings")

        Spacer(modifier = Modifier.weight(0.25f))

        // The field shows the stored value rather than the typed one, so a dropped character never
        // appears: typing "50x26" as port shows "5026".
        SettingsRow("Host name", state.hostName) { viewModel.updateHostName(it) }
        SettingsRow("Port", state.hostPort) { viewModel.updateHostPort(it) }
        SettingsRow("Connect timeout", state.connectTimeout) { viewModel.updateConnectTimeout(it) }
        SettingsRow("Response timeout", state.responseTimeout) { viewModel.updateResponseTimeout(it) }
        // SettingsTest shows that an edit here also sets Mps1001RemoteGlobals.debugLevel, not only
        // the UI state.
        SettingsRow("Debug level", state.debugLevel) { viewModel.updateDebugLevel(it) }

        Spacer(modifier = Modifier.weight(0.25f))

        BottomText(state.bottomLine.trim())
    }
}

/**
 * Modifier order sets the look: the border is drawn around the full 340 dp width, then padding
 * moves the clipped, coloured area 4 dp inside it. Moving clip or background before padding would
 * colour the gap under the border.
 */
@Composable
fun SettingsRow(label: String, value: String, onValueChange: (String) -> Unit) {
    // Same row as the Operate screen's switches, with a text field in place of the switch.
    Row(
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .width(settingsColumnWidth)
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.secondary),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed label width makes every text field start at the same horizontal position,
        // whatever the label's length.
        Text(
            label,
            modifier = Modifier
                .padding(settingsTextPadding)
                .width(settingsTextWidth),
            color = MaterialTheme.colorScheme.onSecondary,
            style = sentStyle
        )
        // With singleLine, Enter does not insert a line break, so a value stays on the single line
        // it takes in the settings file.
        TextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = textFieldStyle,
            singleLine = true,
            colors = MyTextFieldColors(),
        )
    }
}

/**
 * Keeps the digits of what was typed and drops the rest.
 */
fun filterPositiveInteger(input: String): String = input.filter { it in '0'..'9' }

/**
 * Keeps the characters of a host name or an IPv4 address: letters, digits, '.' and '-'.
 */
fun filterHostname(input: String): String =
    input.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '-' }
