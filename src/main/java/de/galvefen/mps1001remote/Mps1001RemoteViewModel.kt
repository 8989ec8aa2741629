/*
 * Runs the app's state holder and its polling loop for the power supply. UI callbacks change an
 * immutable state object held in a StateFlow. The five connection settings are stored line by line
 * in a text file. A coroutine in viewModelScope waits five seconds after start, then keeps calling
 * one handler per pass, chosen by the current destination. The operate and check handlers call
 * initialize on the SCPI client and only send when a one-shot button flag, set by onAction, is
 * raised; they then clear it. The settings handler disconnects the client, so the other handlers
 * connect again after settings change.
 */
package de.galvefen.mps1001remote

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.galvefen.mps1001remote.Mps1001Command.*

import java.io.File

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Mps1001RemoteViewModel:
 * View model and main loop of the app. Holds the MPS1001 state that corresponds
 * to the APP state, cares about connection establishment, SCPI command and
 * query execution
 */

class Mps1001RemoteViewModel() : ViewModel() {

    /**
     * Owns the SCPI client that every handler uses; in init the client is given a reference to
     * this view model.
     */
    private var mps1001ScpiState = Mps1001ScpiState()
    /**
     * Every change goes through update { copy(...) }, which swaps the state atomically, so writes
     * from the loop coroutine and from UI callbacks do not lose each other's fields.
     */
    private val _uiState = MutableStateFlow(Mps1001UiState())
    val uiState: StateFlow<Mps1001UiState> = _uiState.asStateFlow()
    /**
     * Checked by the main loop on each pass. The loop also stops when viewModelScope is cancelled
     * as the view model is cleared, because delay is a cancellable suspension point.
     */
    private var isRunning = false

    init {
        if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.init(): started.")

        // set view model on SCPI client
        mps1001ScpiState.mps1001Client.setViewModelOnScpiClient(this)

        // show app name as start value of top line
        updateTopLine("${Mps1001RemoteGlobals.APPNAME} v${Mps1001RemoteGlobals.APPVERSION} by " +
                "${Mps1001RemoteGlobals.APPAUTHOR} (c) ${Mps1001RemoteGlobals.APPYEAR}")

        // start MPS 1001 communication main loop
        isRunning = true

        // handle MPS1001 communication
        viewModelScope.launch {
            if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.init().launch(): waiting for network to come up.")

            // wait 5s after app start to give network time to come up
            delay(5000L.milliseconds)

            if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.init().launch(): ready after waiting for network to come up.")

            // One pass runs exactly one handler. Each handler normally ends with a one-second
            // delay, which paces polling and connection attempts.
            while (isRunning) {
                if (Mps1001RemoteGlobals.debugLevel >= 2) Log.d(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.init().launch(): main loop started.")

                // The destination is read once per pass, so a tab switch made while a handler runs
                // takes effect on the next pass.
                when (uiState.value.currentDestination) {
                    AppDestinations.OPERATE -> handleOperate()
                    AppDestinations.CHECK -> handleCheck()
                    AppDestinations.SETTINGS -> handleSettings()
                }
                if (Mps1001RemoteGlobals.debugLevel >= 2) Log.d(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.init().launch(): main loop completed.")
            }
        }
        if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.init(): completed.")
    }

    fun updateCurrentDestination(newDestination: AppDestinations) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateCurrentDestination($newDestination) called.")
        _uiState.update { currentState ->
            currentState.copy(currentDestination = newDestination)
        }
    }

    /**
     * With save at its default of true, every edit rewrites the settings file; loadData passes
     * false so that reading does not write back.
     */
    fun updateHostName(newHostName: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateHostName($newHostName) called.")

        // The filtering runs inside the update lambda. update may run that lambda more than once
        // under contention, so it must stay free of side effects.
        _uiState.update { currentState ->
            val filteredString = filterHostname(newHostName.trim())
            currentState.copy(hostName = filteredString)
        }
        // There is no try here, unlike the other setters, so an I/O failure in saveData reaches
        // the caller.
        if (save) saveData()
    }

    fun updateHostPort(newHostPort: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateHostPort($newHostPort) called.")

        // save filtered current string in hostPort
        try {
            // The state is updated before saveData runs. If saving throws, the UI keeps the new
            // value while the file keeps the old one, and the exception is only logged.
            _uiState.update { currentState ->
                val filteredString = filterPositiveInteger(newHostPort.trim())
                currentState.copy(hostPort = filteredString)
            }
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateHostPort($newHostPort): Caught exception $e.")
            return
        }
    }

    fun updateConnectTimeout(newConnectTimeout: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateConnectTimeout($newConnectTimeout) called.")

        // save filtered current string in connectTimeout
        try {
            // Follows the same rule as the port: the state changes first, then the file is
            // written, and any failure is logged without rolling back.
            _uiState.update { currentState ->
                val filteredString = filterPositiveInteger(newConnectTimeout.trim())
                currentState.copy(connectTimeout = filteredString)
            }
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateConnectTimeout($newConnectTimeout): Caught exception $e.")
            return
        }
    }

    fun updateResponseTimeout(newResponseTimeout: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateResponseTimeout($newResponseTimeout) called.")

        // save filtered current string in responseTimeout
        try {
            // Follows the same pattern as the connect timeout: the filtered text is stored in the
            // state, then saved unless save is false.
            _uiState.update { currentState ->
                val filteredString = filterPositiveInteger(newResponseTimeout.trim())
                currentState.copy(responseTimeout = filteredString)
            }
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateResponseTimeout($newResponseTimeout): Caught exception $e.")
            return
        }
    }

    fun updateDebugLevel(newDebugLevel: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateDebugLevel($newDebugLevel) called.")

        // save filtered current string in debugLevel
        try {
            // Filtering happens outside update here because the result is needed twice: once for
            // the state and once for the global level.
            val filteredString = filterPositiveInteger(newDebugLevel.trim())
            _uiState.update { currentState ->
                currentState.copy(debugLevel = filteredString)
            }
            // The global level gates every log call in this class. If toInt throws (for example on
            // a value that does not fit an Int), the state already shows the new text but the
            // global level and the file stay unchanged.
            Mps1001RemoteGlobals.debugLevel = filteredString.toInt()
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateDebugLevel($newDebugLevel): Caught exception $e.")
            return
        }
    }

    fun updateCheckCommandOrQuery(newCheckCommandOrQuery: String) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateCheckCommandOrQuery($newCheckCommandOrQuery) called.")

        // A string that maps to InvalidCommand is ignored, so the previous selection stays in
        // force.
        val commandOrQuery = Mps1001Command.fromString(newCheckCommandOrQuery.trim())
        if (commandOrQuery != InvalidCommand) {
            _uiState.update { currentState ->
                currentState.copy(checkCommandOrQuery = commandOrQuery)
            }
        }
    }

    /**
     * Together with the operate flag, this acts as a request that the main loop consumes and then
     * resets to false.
     */
    fun updateCheckSendButtonStatus(newCheckButtonStatus: Boolean){
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateCheckSendButtonStatus($newCheckButtonStatus) called.")

        _uiState.update { currentState ->
            currentState.copy(checkSendButtonStatus = newCheckButtonStatus)
        }
    }

    fun updateOperateSendButtonStatus(newOperateSendButtonStatus: Boolean){
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateOperateSendButtonStatus($newOperateSendButtonStatus) called.")

        _uiState.update { currentState ->
            currentState.copy(operateSendButtonStatus = newOperateSendButtonStatus)
        }
    }

    /**
     * String.toBoolean yields true only for "true" in any letter case; every other string gives
     * false rather than throwing. saveData does not write the channel flags, so save does not
     * persist them.
     */
    fun updateCh1Active(newCh1Active: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateCh1Active($newCh1Active) called.")

        // save trimmed current string in ch1Active (as a proper Boolean)
        try {
            _uiState.update { currentState ->
                val active = newCh1Active.trim().toBoolean()
                currentState.copy(ch1Active = active)
            }
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateCh1Active($newCh1Active): Caught exception $e.")
            return
        }
    }

    /**
     * Same handling as channel 1: the trimmed string becomes a Boolean stored in ch2Active.
     */
    fun updateCh2Active(newCh2Active: String, save: Boolean = true) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateCh2Active($newCh2Active) called.")

        // save trimmed current string in ch2Active (as a proper Boolean)
        try {
            _uiState.update { currentState ->
                val active = newCh2Active.trim().toBoolean()
                currentState.copy(ch2Active = active)
            }
            if (save) saveData()
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.updateCh2Active($newCh2Active): Caught exception $e.")
            return
        }
    }

    /**
     * Set at start-up to the app banner; otherwise it only changes when a caller passes a new
     * line.
     */
    fun updateTopLine(newTopLine: String) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateTopLine($newTopLine) called.")

        _uiState.update { currentState ->
            currentState.copy(topLine = newTopLine)
        }
    }

    /**
     * Both handlers clear this and the sent string before each send, so the view only shows the
     * latest exchange.
     */
    fun updateReceivedString(newReceivedString: String) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateReceivedString($newReceivedString) called.")

        _uiState.update { currentState ->
            currentState.copy(receivedString = newReceivedString)
        }
    }

    fun updateSentString(newSentString: String) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateSentString($newSentString) called.")

        _uiState.update { currentState ->
            currentState.copy(sentString = newSentString)
        }
    }

    /**
     * handleSettings writes its notice here on every pass.
     */
    fun updateBottomLine(newBottomLine: String) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.updateBottomLine($newBottomLine) called.")

        _uiState.update { currentState ->
            currentState.copy(bottomLine = newBottomLine)
        }
    }

    /**
     * A press only raises a flag. The command itself is sent on a later pass of the main loop,
     * which can be up to about a second later because each handler ends with a delay.
     */
    fun onAction(mps1001UiAction: Mps1001UiAction) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.onAction($mps1001UiAction) called.")

        when (mps1001UiAction) {
            Mps1001UiAction.OnCheckSendButtonPressed -> {
                updateCheckSendButtonStatus(true)
            }
            Mps1001UiAction.OnOperateSendButtonPressed -> {
                updateOperateSendButtonStatus(true)
            }
        }
    }

    /**
     * Returns true only when the file exists and all five lines were read; it returns false when
     * the data directory is null, the file is missing, or anything throws.
     */
    fun loadData(): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.loadData() called.")

        if (Mps1001RemoteGlobals.myDataDir == null) {
            // should not happen
            Log.e(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.loadData(): myDataDir = null")
            return false
        } else try {
            // The file name and the field order must match saveData: host name, port, connect
            // timeout, response timeout, debug level.
            val settingsFile = File(Mps1001RemoteGlobals.myDataDir, "settings.txt")
            if (settingsFile.exists()) {
                if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"loadData(): settingsFile = ${settingsFile.path}")
                // use closes the reader both on the early return and when an exception is thrown.
                settingsFile.bufferedReader().use { mReader ->

                    val hostName = mReader.readLine()
                    updateHostName(hostName, save = false)

                    val hostPort = mReader.readLine()
                    // Bad values are caught and logged inside these setters, so one malformed line
                    // does not stop loadData from returning true.
                    updateHostPort(hostPort, save = false)

                    val connectTimeout = mReader.readLine()
                    updateConnectTimeout(connectTimeout, save = false)

                    val responseTimeout = mReader.readLine()
                    updateResponseTimeout(responseTimeout, save = false)

                    val debugLevel = mReader.readLine()
                    // Also sets the global debug level, so the logging checks that follow use the
                    // loaded level.
                    updateDebugLevel(debugLevel, save = false)

                    if (Mps1001RemoteGlobals.debugLevel >= 1) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.loadData() succeeded.")
                    return true
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.loadData(): Caught exception $e.")
            return false
        }
    }

    /**
     * Writes the five connection fields, one per line with a trailing newline each. writeText
     * replaces the whole file. Exceptions are not caught here; callers deal with them.
     */
    fun saveData() {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.saveData() called.")

        if (Mps1001RemoteGlobals.myDataDir == null) {
            // should not happen
            Log.e(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.saveData(): myDataDir = null")
        } else {
            val settingsFile = File(Mps1001RemoteGlobals.myDataDir, "settings.txt")
            if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(Mps1001RemoteGlobals.TAG,"saveData(): settingsFile = ${settingsFile.path}")
            settingsFile.writeText(
                    "${uiState.value.hostName}\n" +
                    "${uiState.value.hostPort}\n" +
                    "${uiState.value.connectTimeout}\n" +
                    "${uiState.value.responseTimeout}\n" +
                    "${uiState.value.debugLevel}\n"
            )
        }
    }

    /**
     * Runs initialize on every pass, not only when sending. If the flag is set, it sends two
     * switch commands. For example, ch1Active true and ch2Active false give "<Switch.command>
     * CH1,ON" and then "<Switch.command> CH2,OFF".
     */
    suspend fun handleOperate() {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleOperate() called.")

        // (re-)connect if not currently connected
        val initializeResult = mps1001ScpiState.mps1001Client.initialize()
        if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleOperate(): initialize result: $initializeResult.")

        if (uiState.value.operateSendButtonStatus) {
            // clear sentString and receivedString
            updateSentString("")
            updateReceivedString("")

            // send Switch ON/OFF command for CH1
            var commandString = "${Switch.command} CH1,${if (uiState.value.ch1Active) "ON" else "OFF"}"
            // A failed command is only logged; the flag is still cleared below, so a failed send
            // is not retried until the button is pressed again.
            var commandSuccess = mps1001ScpiState.mps1001Client.command(commandString)
            if (!commandSuccess) Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.handleOperate(): could not send command: ${Switch.command}.")

            // send Switch ON/OFF command for CH2
            commandString = "${Switch.command} CH2,${if (uiState.value.ch2Active) "ON" else "OFF"}"
            commandSuccess = mps1001ScpiState.mps1001Client.command(commandString)
            if (!commandSuccess) Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.handleOperate(): could not send command: ${Switch.command}.")

            // clear send button flag
            updateOperateSendButtonStatus(false)
        }
        // If the user left this tab during the pass, the delay is skipped so the handler for the
        // new destination runs at once.
        if (uiState.value.currentDestination != AppDestinations.OPERATE) return
        delay(1000L.milliseconds)
    }

    /**
     * Uses the same pattern as handleOperate: initialize, send only when the check flag is set,
     * clear the flag, then delay unless the destination changed.
     */
    suspend fun handleCheck() {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleCheck() called.")

        // (re-)connect if not currently connected
        val initializeResult = mps1001ScpiState.mps1001Client.initialize()
        if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleCheck(): initialize result: $initializeResult.")

        if (uiState.value.checkSendButtonStatus) {
            // clear sentString and receivedString
            updateSentString("")
            updateReceivedString("")

            // send selected command or query
            val success: Boolean
            // Because success is a val that must be assigned on every path, this when has to cover
            // every command value. A new command therefore needs a branch here.
            when (uiState.value.checkCommandOrQuery) {
                // These five entries are sent as queries; Cls and Rst are sent as commands without
                // a reply.
                Idn,
                SystemError,
                Temp,
                SwitchCh1Q,
                SwitchCh2Q -> success = mps1001ScpiState.mps1001Client.query(uiState.value.checkCommandOrQuery)
                Cls,
                Rst -> success = mps1001ScpiState.mps1001Client.command(uiState.value.checkCommandOrQuery)
                // Switch is rejected because the shown code only sends it with a channel and a
                // state appended, which this path does not supply.
                InvalidCommand,
                Switch -> {
                    Log.e(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.handleCheck(): invalid command or query ${uiState.value.checkCommandOrQuery.command}.")
                    success = false
                }
            }
            if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(Mps1001RemoteGlobals.TAG, "Mps1001RemoteViewModel.handleCheck(): command/query result: $success.")

            // clear send button flag
            updateCheckSendButtonStatus(false)
        }
        if (uiState.value.currentDestination != AppDestinations.CHECK) return
        delay(1000L.milliseconds)
    }

    /**
     * Disconnects whenever the client reports a connection, so changed host, port or timeouts take
     * effect when Operate or Check call initialize again.
     */
    suspend fun handleSettings() {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleSettings() called.")

        // ensure, that disconnect has been executed, so that don't have to
        // try to disconnect on target disconnect or failure
        if (!mps1001ScpiState.mps1001Client.isConnected()) {
            // nothing to do
        } else {
            // disconnect now
            val disconnectResult = mps1001ScpiState.mps1001Client.disconnect()
            if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(Mps1001RemoteGlobals.TAG,"Mps1001RemoteViewModel.handleSettings(): disconnect result: $disconnectResult.")
        }

        // information on what is going on on bottom line
        updateBottomLine("Connection will restart after Settings.")

        // wait before the next pass of the main loop
        delay(1000L.milliseconds)
    }
}
