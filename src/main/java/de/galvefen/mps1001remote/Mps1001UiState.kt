/*
 * Holds the immutable screen state: current destination, connection settings kept as text,
 * send-button flags, the chosen check command, channel flags and the text lines shown.
 */
package de.galvefen.mps1001remote

/**
 * Port and timeouts are strings with defaults 5025, 180 and 30, so they must be converted to
 * numbers before ScpiClient.connect can take them.
 */
data class Mps1001UiState(
    val currentDestination: AppDestinations = AppDestinations.OPERATE,
    val hostName: String = "",
    val hostPort: String = "5025",
    val connectTimeout: String = "180",
    val responseTimeout: String = "30",
    val debugLevel: String = "0",
    val operateSendButtonStatus: Boolean = false,
    val checkCommandOrQuery: Mps1001Command = Mps1001Command.Idn,
    val checkSendButtonStatus: Boolean = false,
    val ch1Active: Boolean = false,
    val ch2Active: Boolean = false,
    val topLine: String = "",
    val receivedString: String = "",
    val sentString: String = "",
    val bottomLine: String = "",
)
