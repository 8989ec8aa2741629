/*
 * Starts the single activity and builds a Compose UI that switches between three screens. onCreate
 * keeps the screen on and stores the device's Android ID and data directory in the shared globals
 * object. It then asks the view model to load saved data before setting the content.
 * Mps1001RemoteApp observes the view model's uiState and shows a navigation rail in landscape or a
 * bar otherwise. A tap on an item writes the destination back to the view model, and the when
 * block renders the matching screen. The remaining composables draw bordered, rounded text rows in
 * theme colours for the top, title, received, sent and bottom lines.
 */
package de.galvefen.mps1001remote

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import de.galvefen.mps1001remote.ui.theme.Mps1001RemoteTheme
import de.galvefen.mps1001remote.ui.theme.bottomStyle
import de.galvefen.mps1001remote.ui.theme.boxBorder
import de.galvefen.mps1001remote.ui.theme.boxRoundedCorners
import de.galvefen.mps1001remote.ui.theme.clipRoundedCorners
import de.galvefen.mps1001remote.ui.theme.receivedStyle
import de.galvefen.mps1001remote.ui.theme.receivedWidth
import de.galvefen.mps1001remote.ui.theme.screenOrientation
import de.galvefen.mps1001remote.ui.theme.screenTitleStyle
import de.galvefen.mps1001remote.ui.theme.sentStyle
import de.galvefen.mps1001remote.ui.theme.sentWidth
import de.galvefen.mps1001remote.ui.theme.textPadding
import de.galvefen.mps1001remote.ui.theme.topStyle

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logging is gated on the shared debugLevel, so with its default of 1 this lifecycle
        // message is written.
        if (Mps1001RemoteGlobals.debugLevel>=1) Log.d(Mps1001RemoteGlobals.TAG,
            "MainActivity.onCreate() called.")
        // Lets content draw behind the system bars; the Scaffold's innerPadding handed to each
        // screen below is what insets their content.
        enableEdgeToEdge()

        // Keep the screen on while the app is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Get my serial number.
        Mps1001RemoteGlobals.serialNumber =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Get my data directory.
        Mps1001RemoteGlobals.myDataDir=applicationContext.dataDir
        // myDataDir is nullable in the globals object, hence the safe call, although it has just
        // been assigned.
        if (Mps1001RemoteGlobals.debugLevel>=1) Log.d(Mps1001RemoteGlobals.TAG,
            "MainActivity.onCreate(): dataDir = ${Mps1001RemoteGlobals.myDataDir?.path}")

        // Load saved data.
        val viewModel = ViewModelProvider(this).get(Mps1001RemoteViewModel::class.java)
        // ViewModelProvider(this) and the viewModel() call in Mps1001RemoteApp both resolve
        // through this activity's ViewModelStore, so the data loaded here lands in the same
        // instance the UI observes.
        viewModel.loadData()

        // Create the UI.
        setContent { Mps1001RemoteTheme { Mps1001RemoteApp() } }
    }

}

@Composable
fun Mps1001RemoteApp() {
    val model: Mps1001RemoteViewModel = viewModel()
    // Collects uiState only while the activity is at least STARTED, and each new value recomposes
    // this tree, so a destination change made in onClick switches the shown screen.
    val state by model.uiState.collectAsStateWithLifecycle()

    // Chooses a side rail when the theme's screenOrientation equals landscape and a bottom bar for
    // any other value.
    val navigationSuiteType = if (screenOrientation == ORIENTATION_LANDSCAPE) {
        NavigationSuiteType.NavigationRail
    } else {
        NavigationSuiteType.NavigationBar
    }

    NavigationSuiteScaffold(
        layoutType = navigationSuiteType,
        navigationSuiteItems = {
            AppDestinations.entries.forEach {
                // One item per AppDestinations entry, in declaration order. Selection is not held
                // locally but compared against the view model's currentDestination, and a click
                // only writes that field back, so the highlight and the screen below both follow
                // the view model.
                item(
                    icon = {
                        Icon(
                            painterResource(it.icon),
                            contentDescription = it.label
                        )
                    },
                    label = { Text(it.label) },
                    selected = it == state.currentDestination,
                    onClick = { model.updateCurrentDestination(it) }
                )
            }
        },
    ) {
        // innerPadding is forwarded to each screen as a padding modifier so its content is inset
        // by what the Scaffold measured.
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            when(state.currentDestination) {
                // The when covers every enum entry, so a new AppDestinations entry will not
                // compile until it gets a branch here.
                AppDestinations.OPERATE ->  {
                    OperateUI(modifier = Modifier.padding(innerPadding))
                }

                AppDestinations.CHECK -> {
                    CheckUI(modifier = Modifier.padding(innerPadding))
                }

                AppDestinations.SETTINGS -> {
                    SettingsUI(modifier = Modifier.padding(innerPadding))
                }
            }
        }
    }
}

/**
 * Full-width banner whose modifier order matters. The border is drawn around the whole width, and
 * padding then insets everything after it. Clip and background fill only that inset area, so a
 * primary-coloured rounded block sits inside the border with a gap of textPadding. Placing
 * background before padding would fill that gap as well.
 */
@Composable
fun TopText(state: String) {
    Text(
        text = state,
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .fillMaxWidth()
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.primary),
        color = MaterialTheme.colorScheme.onPrimary,
        style = topStyle
    )
}

/**
 * Same border, padding and clip layout as TopText, but filled with the secondary colour and set in
 * screenTitleStyle.
 */
@Composable
fun ScreenTitleText(state: String) {
    Text(
        text = state,
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .fillMaxWidth()
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.secondary),
        color = MaterialTheme.colorScheme.onSecondary,
        style = screenTitleStyle
    )
}

/**
 * Two-column row on the same bordered, clipped background. A "Received:" label of fixed
 * receivedWidth sits on the left, and the value fills the remaining width, both centred
 * vertically. A long value therefore wraps inside its own column instead of pushing the label
 * aside.
 */
@Composable
fun ReceivedText(state: String) {
    Row(modifier = Modifier
        .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
        .fillMaxWidth()
        .padding(textPadding)
        .clip(RoundedCornerShape(clipRoundedCorners))
        .background(MaterialTheme.colorScheme.secondary), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment
        .CenterVertically){
        Text(
            text = "Received:",
            modifier = Modifier.width(receivedWidth),
            color = MaterialTheme.colorScheme.onSecondary,
            style = receivedStyle
        )
        Text(
            text = state,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSecondary,
            style = receivedStyle
        )
    }
}

/**
 * Mirrors ReceivedText with a "Sent:" label of sentWidth and sentStyle for both texts.
 */
@Composable
fun SentText(state: String) {
    Row(modifier = Modifier
        .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
        .fillMaxWidth()
        .padding(textPadding)
        .clip(RoundedCornerShape(clipRoundedCorners))
        .background(MaterialTheme.colorScheme.secondary), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment
        .CenterVertically) {
        Text(
            text = "Sent:",
            modifier = Modifier.width(sentWidth),
            color = MaterialTheme.colorScheme.onSecondary,
            style = sentStyle
        )
        Text(
            text = state,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSecondary,
            style = sentStyle
        )
    }
}

/**
 * Same layout and primary colouring as TopText, differing only in bottomStyle.
 */
@Composable
fun BottomText(state: String) {
    Text(
        text = state,
        modifier = Modifier
            .border(boxBorder, MaterialTheme.colorScheme.primary, RoundedCornerShape(boxRoundedCorners))
            .fillMaxWidth()
            .padding(textPadding)
            .clip(RoundedCornerShape(clipRoundedCorners))
            .background(MaterialTheme.colorScheme.primary),
        color = MaterialTheme.colorScheme.onPrimary,
        style = bottomStyle
    )
}
