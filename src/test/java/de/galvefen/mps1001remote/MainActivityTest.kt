/*
 * Launches MainActivity under Robolectric and checks its start state, navigation between the three
 * screens, and where the navigation items sit. Start-up must store the serial number and data
 * directory in Mps1001RemoteGlobals and keep the screen on. The layout tests compare node bounds
 * in root coordinates.
 */
package de.galvefen.mps1001remote

import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val composeRule = newMainActivityRule()

    @get:Rule
    val rules: RuleChain = mainActivityRules(composeRule)

    @Test
    fun startShowsOperateScreen() {
        val activity = composeRule.activity
        // Equals the ANDROID_ID that the rule chain wrote before launch.
        assertEquals(TEST_ANDROID_ID, Mps1001RemoteGlobals.serialNumber)
        assertEquals(activity.applicationContext.dataDir, Mps1001RemoteGlobals.myDataDir)
        // The infix `and` binds tighter than `!=`, so this tests the masked bit: (flags and
        // FLAG_KEEP_SCREEN_ON) != 0.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        composeRule.onNodeWithText("MPS1001 Remote v1.0 by Alex Example (c) 2026").assertExists()
        composeRule.onNodeWithText("MPS1001 Remote Operation").assertExists()
        composeRule.onNodeWithText("Send").assertExists()
        // The app starts on Operate, with that item selected.
        composeRule.onNodeWithText("Operate").assertIsSelected()
        composeRule.onNodeWithText("Check").assertExists()
        composeRule.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun navigationItemsSwapScreens() {
        composeRule.onNodeWithText("Check").performClick()
        composeRule.onNodeWithText("MPS1001 Remote Checks").assertExists()
        composeRule.onNodeWithText("Settings").performClick().assertIsSelected()
        composeRule.onNodeWithText("MPS1001 Remote Settings").assertExists()
        composeRule.onNodeWithText("Operate").performClick()
        composeRule.onNodeWithText("MPS1001 Remote Operation").assertExists()
        // The chosen screen lives in the view model as currentDestination, not only in the UI.
        assertEquals(AppDestinations.OPERATE, composeRule.activity.mps1001ViewModel().uiState.value.currentDestination)
    }

    @Test
    fun portraitShowsBarAlongTheBottom() {
        val root = composeRule.onRoot().getUnclippedBoundsInRoot()
        val operate = composeRule.onNodeWithText("Operate").getUnclippedBoundsInRoot()
        val settings = composeRule.onNodeWithText("Settings").getUnclippedBoundsInRoot()
        // Portrait: the items share a top edge, run left to right, and sit in the lower half; with
        // a root height of 800, that means below 400.
        assertEquals(operate.top, settings.top)
        assertTrue(settings.left > operate.left)
        assertTrue(operate.top > root.bottom / 2)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsRailDownTheSide() {
        val root = composeRule.onRoot().getUnclippedBoundsInRoot()
        val operate = composeRule.onNodeWithText("Operate").getUnclippedBoundsInRoot()
        val settings = composeRule.onNodeWithText("Settings").getUnclippedBoundsInRoot()
        // Landscape: the items share a left edge, run top to bottom, and sit in the left half of
        // the width.
        assertEquals(operate.left, settings.left)
        assertTrue(settings.top > operate.top)
        assertTrue(operate.right < root.right / 2)
    }

    @Test
    fun previewsCompose() {
        // setContent must run on the main thread, and it replaces the activity's content with the
        // preview alone.
        composeRule.runOnUiThread { composeRule.activity.setContent { OperateUIPreview() } }
        composeRule.onNodeWithText("MPS1001 Remote Operation").assertExists()
        composeRule.runOnUiThread { composeRule.activity.setContent { CheckUIPreview() } }
        // The Check preview shows the top line and a Settings item as well as its own content.
        composeRule.onNodeWithText("MPS1001 Remote v1.0 by Alex Example (c) 2026").assertExists()
        composeRule.onNodeWithText("Settings").assertExists()
    }
}
