/*
 * Lists the commands the client can send, each with the string to transmit, a checkMode flag and a
 * text, and maps a text back to its entry.
 */
package de.galvefen.mps1001remote

import android.util.Log

enum class Mps1001Command(
    val command: String,
    val checkMode: Boolean,
    val text: String,
    ) {

    InvalidCommand("", false, ""),
    Idn("*IDN?", true,"*IDN?"),
    Cls("*CLS", true, "*CLS"),
    Rst("*RST", true,"*RST"),
    SystemError("SYSTEM:ERROR?", true,"SYSTEM:ERROR?"),
    Temp("TEMP?", true,"TEMP?"),
    Switch("SWITCH", false, "SWITCH"),
    SwitchCh1Q("SWITCH? CH1", true,"SWITCH? CH1"),
    SwitchCh2Q("SWITCH? CH2", true,"SWITCH? CH2"),
    ;

    companion object {
        /**
         * Scans entries in declaration order for an exact, case-sensitive match on text, so
         * "*idn?" does not find Idn; unmatched text is logged and yields InvalidCommand instead of
         * null or an exception.
         */
        fun fromString(commandText: String): Mps1001Command {
            if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
                Mps1001RemoteGlobals.TAG, "Mps1001Command.fromString($commandText): called."
            )

            for (command in Mps1001Command.entries)
                if (commandText == command.text) return command

            Log.e(
                Mps1001RemoteGlobals.TAG,
                "Mps1001Command.fromString($commandText): found invalid command text."
            )
            return Mps1001Command.InvalidCommand
        }
    }
}
