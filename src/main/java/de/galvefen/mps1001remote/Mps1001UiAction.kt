/*
 * Defines the two send-button presses the UI reports as actions.
 */
package de.galvefen.mps1001remote

sealed interface Mps1001UiAction {
    object OnOperateSendButtonPressed: Mps1001UiAction
    object OnCheckSendButtonPressed: Mps1001UiAction
}
