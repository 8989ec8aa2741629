/*
 * Pairs a device client with the last SCPI event; both fields can be replaced.
 */
package de.galvefen.mps1001remote

data class Mps1001ScpiState(var mps1001Client: Mps1001Client = Mps1001Client(),
                       var scpiEvent: ScpiEvent = ScpiEvent.NoEvent)
