/*
 * Sends text commands to a remote instrument over the ScpiClient connection and reads replies,
 * reporting progress to viewModel. command() connects on demand using the host, port and timeouts
 * held in viewModel.uiState, then sends the string with a newline appended. query() builds on
 * command() by reading one event through the overridden read(), which splits received input on
 * spaces into receiveTokens. initialize() runs a reset and two queries, but only when no
 * connection is open yet. The overloads taking Mps1001Command forward its command string.
 */
package de.galvefen.mps1001remote

import android.util.Log

class Mps1001Client: ScpiClient() {
    /**
     * Holds the pieces of the last received input and is reassigned only on InputReceived, so
     * other events leave the previous tokens in place; for example "1  2" with a doubled space
     * becomes ["1", "", "2"].
     */
    var receiveTokens: List<String> = listOf()

    override suspend fun read(): ScpiEvent {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG,
            "Mps1001Client.read(): called."
        )
        // Only InputReceived gets extra handling; the other four events go back unchanged, so
        // query() can still react to Disconnected.
        when (val result = super.read()) {
            ScpiEvent.NoEvent,
            ScpiEvent.UnspecificError,
            ScpiEvent.Connected,
            ScpiEvent.Disconnected ->
                // Pass these results unmodified to the caller.
                return result

            ScpiEvent.InputReceived -> {
                // Tokenize the received data.
                receiveTokens = receiveData.split(" ")
                if (receiveTokens.isNotEmpty()) return ScpiEvent.InputReceived
                else {
                    // This case should never happen.
                    Log.e(
                        Mps1001RemoteGlobals.TAG,
                        "Mps1001Client.read(): found no tokens."
                    )
                    return ScpiEvent.NoEvent
                }
            }
        }
    }

    suspend fun command(commandString: String): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.command(${commandString.trim()}): called."
        )
        // Connect first if necessary.
        if (!isConnected()) {
            viewModel.updateBottomLine("Trying to connect to ${viewModel.uiState.value.hostName}.")
            var connectResult = false
            // Any exception thrown while connecting is only logged, and the isConnected() check
            // below decides whether the command goes out.
            try {
                connectResult = super.connect(
                    viewModel.uiState.value.hostName,
                    viewModel.uiState.value.hostPort.toInt(),
                    viewModel.uiState.value.connectTimeout.toInt(),
                    viewModel.uiState.value.responseTimeout.toInt()
                )
                if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(
                    Mps1001RemoteGlobals.TAG, "Mps1001Client.command(${commandString.trim()}): " +
                            "connect result: ${connectResult}."
                )
            } catch (error: Exception) {
                Log.e(
                    Mps1001RemoteGlobals.TAG,
                    "Mps1001Client.command(${commandString.trim()}): Caught exception ${error}."
                )
            }
        }
        // Checked again instead of trusting connectResult, so an already open connection and one
        // just opened take the same path.
        if (!isConnected()) {
            Log.e(
                Mps1001RemoteGlobals.TAG,
                "Mps1001Client.command(${commandString.trim()}): connection is not open."
            )
            return false
        }
        // The newline terminator is added here, so callers pass bare commands such as "*RST".
        val result = super.send(commandString + "\n")
        if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.command(${commandString.trim()}): " +
                    "send result: ${result}."
        )
        // The sent string is recorded without the newline, and it is recorded even when send()
        // returned false.
        viewModel.updateSentString(commandString)
        return result
    }

    suspend fun command(command: Mps1001Command): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.command($command): called."
        )
        return command(command.command)
    }

    suspend fun query(commandString: String): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.query(${commandString.trim()}): called."
        )
        // command() opens the connection if needed, so a query can be issued on a closed
        // connection; connection state is checked again after sending.
        if (!command(commandString)) {
            Log.e(
                Mps1001RemoteGlobals.TAG, "Mps1001Client.query(${commandString.trim()}): " +
                        "command sending failed."
            )
            return false
        }
        if (!isConnected()) {
            Log.e(
                Mps1001RemoteGlobals.TAG,
                "Mps1001Client.query(${commandString.trim()}): connection is not open."
            )
            return false
        }
        // A single read() per query: NoEvent, UnspecificError and Connected all end in false, and
        // only InputReceived counts as a reply.
        val eventReceived = read()
        if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.query(${commandString.trim()}): " +
                    "received event: ${eventReceived}."
        )
        if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.query(${commandString.trim()}): " +
                    "received result: ${receiveData}."
        )
        when (eventReceived) {
            ScpiEvent.Disconnected -> {
                viewModel.updateBottomLine("Connection is closed.")
                return false
            }

            ScpiEvent.InputReceived -> {
                // receiveData holds the raw reply text, and the overridden read() has already
                // split it into receiveTokens.
                viewModel.updateReceivedString(receiveData)
                return true
            }

            else -> return false
        }
    }

    suspend fun query(command: Mps1001Command): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.query($command): called."
        )
        return query(command.command)
    }

    suspend fun initialize(): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "Mps1001Client.initialize(): called."
        )
        // An open connection is treated as already initialized, so the reset and the two queries
        // run only when no connection exists.
        if (isConnected()) {
            if (Mps1001RemoteGlobals.debugLevel >= 4) Log.d(
                Mps1001RemoteGlobals.TAG, "Mps1001Client.initialize(): " +
                        "Connection is already active."
            )
            return true
        }
        // Rst goes first and, through command(), also opens the connection; the sequence stops at
        // the first step that fails.
        if (!command(Mps1001Command.Rst)) {
            Log.e(
                Mps1001RemoteGlobals.TAG, "Mps1001Client.initialize(): command sending failed."
            )
            return false
        }
        if (!query(Mps1001Command.Idn)) {
            Log.e(
                Mps1001RemoteGlobals.TAG, "Mps1001Client.initialize(): query sending failed."
            )
            return false
        }
        if (!query(Mps1001Command.SystemError)) {
            Log.e(
                Mps1001RemoteGlobals.TAG, "Mps1001Client.initialize(): query sending failed."
            )
            return false
        }
        return true
    }
}
