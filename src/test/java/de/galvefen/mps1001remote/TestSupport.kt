package de.galvefen.mps1001remote

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

const val TEST_ANDROID_ID = "0123456789abcdef"

/**
 * Launches MainActivity as its host does. Robolectric gives no ANDROID_ID, which onCreate reads
 * into a non-null String, so one is put into Settings.Secure before the launch.
 */
fun mainActivityRules(compose: AndroidComposeTestRule<*, MainActivity>): RuleChain =
    RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Settings.Secure.putString(
                    ApplicationProvider.getApplicationContext<Context>().contentResolver,
                    Settings.Secure.ANDROID_ID, TEST_ANDROID_ID
                )
                base.evaluate()
            }
        }
    }.around(compose)

fun newMainActivityRule() = createAndroidComposeRule<MainActivity>()

fun ComponentActivity.mps1001ViewModel() =
    ViewModelProvider(this)[Mps1001RemoteViewModel::class.java]

/**
 * Drives the main looper (and so the view model's main loop and its delays) until the state
 * meets the condition; the socket work runs meanwhile on Dispatchers.IO.
 */
fun Mps1001RemoteViewModel.runMainLoopUntil(condition: (Mps1001UiState) -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition(uiState.value)) {
        check(System.currentTimeMillis() < end) { "Timed out in state ${uiState.value}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * The device stand-in of stubs/, started as the README starts it.
 */
class DeviceStandIn(val port: Int = freePort()) : AutoCloseable {
    private var process: Process? = null

    fun start(): DeviceStandIn {
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/Mps1001DeviceStandIn.java", port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                return this
            } catch (e: java.io.IOException) {
                check(process!!.isAlive && System.currentTimeMillis() < end) { "Stand-in did not start" }
                Thread.sleep(50)
            }
        }
    }

    /** Sends one line on a connection of its own and reads the answer. */
    fun query(line: String): String = Socket("127.0.0.1", port).use { socket ->
        socket.soTimeout = 5000
        socket.getOutputStream().write("$line\n".toByteArray())
        socket.getInputStream().bufferedReader().readLine()
    }

    /** Asks until the answer is the expected one, as the app's last line may still be on its way. */
    fun awaitAnswer(line: String, expected: String): String {
        val end = System.currentTimeMillis() + 5_000
        var answer = query(line)
        while (answer != expected && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            answer = query(line)
        }
        return answer
    }

    override fun close() {
        process?.destroyForcibly()?.waitFor()
    }
}
