/*
 * Builds the test screen of the remote app as a Compose column driven by Mps1001RemoteViewModel.
 * CheckUI reads the view model's uiState and shows its top line, a dropdown of the commands
 * flagged for check mode, a send button, and the sent, received and bottom lines. Choosing a
 * dropdown entry passes its text to the view model, and pressing the button sends an
 * OnCheckSendButtonPressed action. The view model is the only source of the text that is shown, so
 * every change on screen arrives through a new uiState.
 */
package de.galvefen.mps1001remote

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mps1001remote.ui.theme.Mps1001RemoteTheme
import de.galvefen.mps1001remote.ui.theme.MyTextFieldColors
import de.galvefen.mps1001remote.ui.theme.boxBorder
import de.galvefen.mps1001remote.ui.theme.boxRoundedCorners
import de.galvefen.mps1001remote.ui.theme.buttonPadding
import de.galvefen.mps1001remote.ui.theme.clipRoundedCorners
import de.galvefen.mps1001remote.ui.theme.textFieldStyle
import de.galvefen.mps1001remote.ui.theme.textPadding

/*
    CheckUI is the top level composeable of the UI of the MPS1001 Remote app
    used for tests.
*/

@Composable
fun CheckUI(
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so composables
    // under the same owner share this state; collectAsStateWithLifecycle collects uiState only
    // while the lifecycle is at least STARTED.
    val viewModel: Mps1001RemoteViewModel = viewModel()
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // Whether the menu is open is local UI state kept by remember across recompositions; it is not
    // stored in the view model.
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        TopText(state.value.topLine.trim())
        ScreenTitleText("MPS1001 Remote Checks")
        // With weights 0.25 and 1, the free height is split 1:4 between the two spacers, which
        // places the dropdown and button about a fifth of the way down.
        Spacer(Modifier.weight(0.25f))
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier
                .border(
                    boxBorder,
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(boxRoundedCorners))
                .padding(textPadding)
                .clip(RoundedCornerShape(clipRoundedCorners))
                .background(MaterialTheme.colorScheme.primary)
        )
        {
            // The option list is rebuilt on each recomposition of the box content, keeps the
            // declaration order of Mps1001Command.entries and skips entries whose checkMode is
            // false.
            val options = mutableListOf<String>()
            for (cmd in Mps1001Command.entries) {
                if (cmd.checkMode) {
                    options.add(cmd.text)
                }
            }

            // Read-only with an empty onValueChange, so the shown text changes only when the view
            // model's checkCommandOrQuery changes; the PrimaryNotEditable anchor makes a tap
            // toggle the menu.
            TextField(
                value = state.value.checkCommandOrQuery.text,
                onValueChange = {},
                readOnly = true,
                textStyle = textFieldStyle,
                label = { Text("Application check") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(
                        expanded = expanded
                    )
                },
                colors = MyTextFieldColors(),
                modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // A click first hands the option text to the view model and then closes the menu.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick =
                        {
                            viewModel.updateCheckCommandOrQuery(option)
                            expanded = false
                        },
                        contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    )
                }
            }
        }
        // Logging around the action only happens when debugLevel is above 3.
        CheckSendButton(
            state.value.checkSendButtonStatus,
            onPressed = {
                if(Mps1001RemoteGlobals.debugLevel>3)Log.d(Mps1001RemoteGlobals.TAG, "CheckSendButton.onPressed() started.")
                viewModel.onAction(Mps1001UiAction.OnCheckSendButtonPressed)
                if(Mps1001RemoteGlobals.debugLevel>3)Log.d(Mps1001RemoteGlobals.TAG, "CheckSendButton.onPressed() ended.")
            } )
        Spacer(Modifier.weight(1f))
        // Each line is trimmed, so a reply such as " OK\n" shows as "OK".
        SentText(state.value.sentString.trim())
        ReceivedText(state.value.receivedString.trim())
        BottomText(state.value.bottomLine.trim())

    }
}

@Composable
fun CheckSendButton (
    state: Boolean,
    onPressed: () -> Unit
)
{
    // The Boolean only picks the container colour, primaryContainer for true and secondary for
    // false; the button stays clickable either way and always forwards to onPressed.
    OutlinedButton (
        { onPressed() },
        modifier = Modifier.padding(buttonPadding),
        colors =
            if (state) ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
            else ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary
            ),
        content = {Text("Check")}
    )
}
/**
 * Previews the whole Mps1001RemoteApp wrapped in the app theme.
 */
@Preview
@Composable
fun CheckUIPreview() {
    Mps1001RemoteTheme {
        Mps1001RemoteApp()
    }
}
