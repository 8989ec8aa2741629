/*
 * Builds the remote-operation screen with Jetpack Compose. OperateUI gets the view model, collects
 * its uiState and stacks status text, a title, the switch panel and the sent and received strings
 * in one scrollable column. SwitchOperation reads the same state and sends each user action back
 * to that view model: switch changes go to updateCh1Active or updateCh2Active, and a Send press
 * goes to onAction. Nothing is stored locally, so the screen changes only when the view model
 * emits a new uiState.
 */
package de.galvefen.mps1001remote

import android.util.Log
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mps1001remote.ui.theme.Mps1001RemoteTheme
import de.galvefen.mps1001remote.ui.theme.boxBorder
import de.galvefen.mps1001remote.ui.theme.boxRoundedCorners
import de.galvefen.mps1001remote.ui.theme.buttonPadding
import de.galvefen.mps1001remote.ui.theme.clipRoundedCorners
import de.galvefen.mps1001remote.ui.theme.sentStyle
import de.galvefen.mps1001remote.ui.theme.settingsColumnWidth
import de.galvefen.mps1001remote.ui.theme.settingsTextPadding
import de.galvefen.mps1001remote.ui.theme.settingsTextWidth
import de.galvefen.mps1001remote.ui.theme.textPadding

@Composable
fun OperateUI(modifier: Modifier = Modifier) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so repeated
    // recompositions reuse one object, and passing it to SwitchOperation keeps both composables on
    // that same instance.
    val viewModel: Mps1001RemoteViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED; each new emission recomposes every
    // reader of state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scrollState = rememberScrollState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each text is trimmed before display, so leading or trailing spaces and line breaks in
        // the state strings do not shift the layout.
        TopText(state.topLine.trim())
        ScreenTitleText("MPS1001 Remote Operation")

        Spacer(modifier = Modifier.weight(0.25f))

        SwitchOperation(viewModel)

        Spacer(modifier = Modifier.weight(0.25f))

        SentText(state.sentString.trim())
        ReceivedText(state.receivedString.trim())

        BottomText(state.bottomLine.trim())
    }
}

@Composable
fun SwitchOperation(viewModel: Mps1001RemoteViewModel) {
    // Reads the same uiState flow as OperateUI; passing the view model in, rather than the state,
    // lets the callbacks below reach its update methods.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // OperateSwitch 1
        Row(
            modifier = Modifier
                .border(
                    boxBorder,
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(boxRoundedCorners)
                )
                .width(settingsColumnWidth)
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The switch label and the Text in the second row share settingsTextWidth, so the two
            // Switch controls line up under each other.
            Text(
                "Switch 1",
                modifier = Modifier
                    .padding(settingsTextPadding)
                    .width(settingsTextWidth),
                color = MaterialTheme.colorScheme.onSecondary,
                style = sentStyle
            )

            // Controlled switch: checked comes only from state, so a tap shows on screen only
            // after updateCh1Active changes ch1Active. The new value is sent as the string "true"
            // or "false".
            Switch(
                checked = state.ch1Active,
                onCheckedChange = { viewModel.updateCh1Active(it.toString()) },
            )
        }

        // OperateSwitch 2
        Row(
            modifier = Modifier
                .border(
                    boxBorder,
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(boxRoundedCorners)
                )
                .width(settingsColumnWidth)
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.secondary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Switch 2",
                modifier = Modifier
                    .padding(settingsTextPadding)
                    .width(settingsTextWidth),
                color = MaterialTheme.colorScheme.onSecondary,
                style = sentStyle
            )

            // Same pattern as switch 1, bound to ch2Active through updateCh2Active.
            Switch(
                checked = state.ch2Active,
                onCheckedChange = { viewModel.updateCh2Active(it.toString()) },
            )
        }

        // Send Button
        OperateSendButton(state.operateSendButtonStatus, {
            // Logs only when debugLevel is 4 or higher; the two log lines bracket the dispatch so
            // its start and end can be told apart in the log.
            if (Mps1001RemoteGlobals.debugLevel > 3) Log.d(Mps1001RemoteGlobals.TAG, "OperateSendButton.onPressed() started.")
            // The press is sent as an action object, not a direct method call, so the view model
            // decides how a send is handled.
            viewModel.onAction(Mps1001UiAction.OnOperateSendButtonPressed)
            if (Mps1001RemoteGlobals.debugLevel > 3) Log.d(Mps1001RemoteGlobals.TAG, "OperateSendButton.onPressed() ended.")
        })

    }
}

@Composable
fun OperateSendButton(state: Boolean, onPressed: () -> Unit) {
    // A true flag gives the primaryContainer colour and false gives secondary. Only the colour
    // changes: the button stays clickable in both cases.
    val colours =
        if (state) {
            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary)
        }

    // The click lambda calls onPressed with no arguments, so the button knows nothing about the
    // view model.
    OutlinedButton(
        onClick = { onPressed() },
        modifier = Modifier
            .padding(buttonPadding),
        colors = colours
    ) {
        Text("Send")
    }
}

/**
 * Renders the whole OperateUI inside the app theme so it can be checked in the design preview.
 */
@Preview(showBackground = true)
@Composable
fun OperateUIPreview() {
    Mps1001RemoteTheme {
        OperateUI()
    }
}
