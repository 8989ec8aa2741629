package de.galvefen.mps1001remote

import java.io.File

object Mps1001RemoteGlobals {
    const val APPNAME="MPS1001 Remote"
    const val APPAUTHOR="Alex Example"
    const val APPVERSION="1.0"
    const val APPYEAR="2026"

    const val TAG="MPS1001REMOTE"
    /**
     * Log.d output is gated by this level: at least 1 for lifecycle, at least 3 for call traces,
     * at least 4 for results.
     */
    var debugLevel = 1

    // This is some string that uniquely identifies my phone.
    var serialNumber="<unknown serial number>"

    // This is where tool data files are stored.
    var myDataDir: File?=null
}
