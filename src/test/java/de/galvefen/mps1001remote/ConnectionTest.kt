package de.galvefen.mps1001remote

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * The main loop against the device stand-in on this machine, with host name and port set as the
 * Settings screen sets them.
 */
@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    private val composeRule = newMainActivityRule()

    @get:Rule
    val rules: RuleChain = mainActivityRules(composeRule)

    /**
     * JUnit makes a new instance per test, so each test gets its own port. The process runs only
     * after start().
     */
    private val device = DeviceStandIn()
    /**
     * The answer to SYSTEM:ERROR? when the error queue is empty, which *RST guarantees.
     */
    private val initialized = "0,\"No error\""
    private val trying = "Trying to connect to 127.0.0.1."

    private fun viewModelFor(port: Int) = composeRule.activity.mps1001ViewModel().apply {
        updateHostName("127.0.0.1")
        updateHostPort(port.toString())
        updateConnectTimeout("2000")
        updateResponseTimeout("2000")
    }

    /** Starts the stand-in, shows the given screen and lets the main loop connect and initialize. */
    private fun connectedOn(screen: String): Mps1001RemoteViewModel {
        // start() returns only once the port accepts a connection, so the loop's first connect can
        // succeed.
        device.start()
        val viewModel = viewModelFor(device.port)
        composeRule.onNodeWithText(screen).performClick()
        // *RST, *IDN? and SYSTEM:ERROR? in turn: the last answer shows under Received.
        viewModel.runMainLoopUntil { it.receivedString == initialized }
        return viewModel
    }

    private fun pressCheckButton() = composeRule.onNode(
        hasText("Check") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    ).performClick()

    @After
    fun stopDevice() = device.close()

    @Test
    fun mainLoopConnectsAndInitializes() {
        val viewModel = connectedOn("Operate")
        // The last of the three start-up commands stays as the sent string.
        assertEquals("SYSTEM:ERROR?", viewModel.uiState.value.sentString)
        // The bottom line still holds the connect message after the connection has succeeded.
        assertEquals(trying, viewModel.uiState.value.bottomLine)

        // Settings closes the connection; back on Operate the loop connects anew.
        composeRule.onNodeWithText("Settings").performClick()
        viewModel.runMainLoopUntil { it.bottomLine == "Connection will restart after Settings." }
        composeRule.onNodeWithText("Operate").performClick()
        viewModel.runMainLoopUntil { it.bottomLine == trying }
    }

    @Test
    fun operateSetsTheDeviceChannels() {
        val viewModel = connectedOn("Operate")
        // Sets CH2 on through a separate connection to the shared device state, bypassing the app,
        // and reads "ON" back.
        assertEquals("ON", device.query("SWITCH CH2,ON\nSWITCH? CH2"))

        composeRule.onAllNodes(isToggleable()).onFirst().performClick()
        composeRule.onNodeWithText("Send").performClick()
        // CH1 reads ON afterwards, although only *RST had touched it, so one Send issues a command
        // for each channel, with CH2 sent last.
        viewModel.runMainLoopUntil { it.sentString == "SWITCH CH2,OFF" && !it.operateSendButtonStatus }
        // Polled because the state can change before the app's last write reaches the device.
        assertEquals("ON", device.awaitAnswer("SWITCH? CH1", "ON"))
        assertEquals("OFF", device.awaitAnswer("SWITCH? CH2", "OFF"))
    }

    @Test
    fun checkShowsQueryAnswerAndCommand() {
        val viewModel = connectedOn("Check")

        // TEMP? joins the node tree only after "Application check" is clicked.
        composeRule.onNodeWithText("TEMP?").assertDoesNotExist()
        composeRule.onNodeWithText("Application check").performClick()
        composeRule.onNodeWithText("TEMP?").performClick()
        pressCheckButton()
        viewModel.runMainLoopUntil { it.sentString == "TEMP?" && !it.checkSendButtonStatus }
        // The fixed temperature the DeviceStandIn always reports.
        assertEquals("25.0", viewModel.uiState.value.receivedString)

        composeRule.onNodeWithText("Application check").performClick()
        composeRule.onNodeWithText("*CLS").performClick()
        pressCheckButton()
        viewModel.runMainLoopUntil { it.sentString == "*CLS" && !it.checkSendButtonStatus }
        // *CLS has no answer, and Received goes from "25.0" to empty, so a command without a reply
        // clears it.
        assertEquals("", viewModel.uiState.value.receivedString)
    }

    @Test
    fun closedConnectionIsReportedAndReopened() {
        val viewModel = connectedOn("Check")

        // With the process gone, the next Check press fails. Restarting on the same port lets the
        // loop reconnect and run initialisation again.
        device.close()
        pressCheckButton()
        viewModel.runMainLoopUntil { it.bottomLine == "Connection is closed." }
        device.start()
        viewModel.runMainLoopUntil { it.receivedString == initialized && it.bottomLine == trying }
    }

    @Test
    fun badValueOrSilentPortLeavesItUnconnectedUntilTheDeviceAnswers() {
        // No connectedOn here: the process is not started until the end.
        val viewModel = viewModelFor(device.port)
        // Even with an empty port, the loop keeps reporting connect attempts rather than stopping.
        viewModel.updateHostPort("")
        viewModel.runMainLoopUntil { it.bottomLine == trying }
        viewModel.updateHostPort(device.port.toString())
        // Clearing the bottom line after each wait means the next wait needs a fresh attempt, so
        // this counts three tries against a closed port.
        repeat(3) {
            viewModel.runMainLoopUntil { it.bottomLine == trying }
            viewModel.updateBottomLine("")
        }
        // Nothing is sent while no connection exists.
        assertEquals("", viewModel.uiState.value.sentString)

        device.start()
        viewModel.runMainLoopUntil { it.receivedString == initialized }
    }
}
