/*
 * Keeps one TCP connection to a SCPI device and turns its incoming lines into ScpiEvent values for
 * a polling caller. connect must succeed before send or read, since both dereference the socket
 * and reader it sets. disconnect clears them again, and read calls it itself when the stream ends.
 * A read timeout yields NoEvent rather than an error, so a loop can keep calling read. The
 * top-level helper looks up a site-local IPv4 address of this device.
 */
package de.galvefen.mps1001remote

import android.util.Log
import java.io.BufferedReader
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Flattens the addresses of every network interface and returns the first site-local IPv4 one as
 * text; loopback, IPv6 and public addresses are skipped, and null means none matched.
 */
fun getLocalIpAddressV4(): String? {
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .flatMap { intf ->
            Collections.list(intf.inetAddresses)
        }
        .firstOrNull {
            it is Inet4Address && it.isSiteLocalAddress
        }?.let {
            return it.hostAddress
        }
    return null
}

/**
 * SCPI over TCP: one command or answer a line. Timeouts are in milliseconds. The socket work runs
 * on Dispatchers.IO, as the main loop runs on the main thread.
 */
open class ScpiClient {
    lateinit var viewModel: Mps1001RemoteViewModel
    /**
     * The last line read, without its line end.
     */
    var receiveData = ""
    private var socket: Socket? = null
    private var reader: BufferedReader? = null

    fun setViewModelOnScpiClient(newViewModel: Mps1001RemoteViewModel) {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "ScpiClient.setViewModelOnScpiClient(): called."
        )
        viewModel = newViewModel
    }

    /**
     * The remote side closing is only noticed when read reaches end of stream, so this can stay
     * true until then.
     */
    fun isConnected(): Boolean = socket != null

    suspend fun connect(hostName: String, port: Int, connectTimeout: Int, responseTimeout: Int): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "ScpiClient.connect($hostName, $port): called."
        )
        val newSocket = Socket()
        return withContext(Dispatchers.IO) {
            try {
                newSocket.connect(InetSocketAddress(hostName, port), connectTimeout)
                // Bounds each blocking readLine in read, where expiry becomes NoEvent.
                newSocket.soTimeout = responseTimeout
                reader = newSocket.getInputStream().bufferedReader()
                // Fields are set only after every step succeeded, so a failed attempt leaves the
                // previous state untouched.
                socket = newSocket
                true
            } catch (error: Exception) {
                Log.e(Mps1001RemoteGlobals.TAG, "ScpiClient.connect(): Caught exception ${error}.")
                newSocket.close()
                false
            }
        }
    }

    suspend fun send(string: String): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "ScpiClient.send(${string.trim()}): called."
        )
        return withContext(Dispatchers.IO) {
            try {
                // With no connection the !! throws, which the catch turns into false; the text is
                // sent as given, so the caller supplies the line end.
                val output = socket!!.getOutputStream()
                output.write(string.toByteArray())
                output.flush()
                true
            } catch (error: Exception) {
                Log.e(Mps1001RemoteGlobals.TAG, "ScpiClient.send(): Caught exception ${error}.")
                false
            }
        }
    }

    open suspend fun read(): ScpiEvent {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "ScpiClient.read(): called."
        )
        val line = try {
            withContext(Dispatchers.IO) { reader!!.readLine() }
        } catch (error: SocketTimeoutException) {
            return ScpiEvent.NoEvent
        } catch (error: Exception) {
            Log.e(Mps1001RemoteGlobals.TAG, "ScpiClient.read(): Caught exception ${error}.")
            return ScpiEvent.UnspecificError
        }
        // End of stream: the device closed the connection.
        if (line == null) {
            // Clears the fields so isConnected reports false afterwards.
            disconnect()
            return ScpiEvent.Disconnected
        }
        receiveData = line
        return ScpiEvent.InputReceived
    }

    suspend fun disconnect(): Boolean {
        if (Mps1001RemoteGlobals.debugLevel >= 3) Log.d(
            Mps1001RemoteGlobals.TAG, "ScpiClient.disconnect(): called."
        )
        // Fields are cleared before closing, so the client counts as disconnected even if close
        // throws; returns false when there was nothing to close.
        val oldSocket = socket ?: return false
        socket = null
        reader = null
        return withContext(Dispatchers.IO) {
            try {
                oldSocket.close()
                true
            } catch (error: Exception) {
                Log.e(Mps1001RemoteGlobals.TAG, "ScpiClient.disconnect(): Caught exception ${error}.")
                false
            }
        }
    }
}
