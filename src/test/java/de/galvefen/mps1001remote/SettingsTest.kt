/*
 * Checks the settings round trip: typed values are filtered, written one per line to settings.txt
 * in the data directory, and read back by a new activity's view model. It also checks that a file
 * with too few lines is rejected and that each load closes the file. Typing a debug level changes
 * process-wide state, so the @After hook puts it back for later tests.
 */
package de.galvefen.mps1001remote

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.management.UnixOperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val composeRule = newMainActivityRule()

    @get:Rule
    val rules: RuleChain = mainActivityRules(composeRule)

    @After
    fun resetDebugLevel() {
        Mps1001RemoteGlobals.debugLevel = 1
    }

    @Test
    fun typedSettingsAreFilteredSavedAndReadBackAtTheNextStart() {
        composeRule.onNodeWithText("Settings").performClick()
        // The fields in screen order: host, port, connect timeout, response timeout, debug level.
        val fields = composeRule.onAllNodes(hasSetTextAction())
        // Space and "!" are dropped, leaving "myhost.lan"; "50x26" below becomes "5026".
        fields[0].performTextReplacement("my host!.lan")
        fields[1].performTextReplacement("50x26")
        fields[2].performTextReplacement("250")
        fields[3].performTextReplacement("40")
        fields[4].performTextReplacement("3")
        composeRule.onNodeWithText("myhost.lan").assertExists()
        composeRule.onNodeWithText("5026").assertExists()
        assertEquals(3, Mps1001RemoteGlobals.debugLevel)
        assertEquals(
            "myhost.lan\n5026\n250\n40\n3\n",
            File(Mps1001RemoteGlobals.myDataDir, "settings.txt").readText()
        )

        // The next start reads them back into a new view model.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new activity has its own view model store, so this view model gets its values from
        // the file written above.
        val state = next.mps1001ViewModel().uiState.value
        assertEquals(
            listOf("myhost.lan", "5026", "250", "40", "3"),
            listOf(state.hostName, state.hostPort, state.connectTimeout, state.responseTimeout, state.debugLevel)
        )
    }

    @Test
    fun settingsFileWithMissingLinesIsNotLoaded() {
        val viewModel = composeRule.activity.mps1001ViewModel()
        // Written after the view model exists, so only loadData sees the single line.
        File(Mps1001RemoteGlobals.myDataDir, "settings.txt").writeText("otherhost\n")
        val system = ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean
        // Counting descriptors before the loads: a leak of one per load would add 20, above the
        // limit of 10.
        val openFiles = system.openFileDescriptorCount
        repeat(20) { assertFalse(viewModel.loadData()) }
        // Each load closes the settings file again, also when a line is missing.
        assertTrue(system.openFileDescriptorCount - openFiles < 10)
        // After the failed load, the state holds the host name read from the file, while the port
        // stays 5025.
        assertEquals("otherhost", viewModel.uiState.value.hostName)
        assertEquals("5025", viewModel.uiState.value.hostPort)
    }
}
