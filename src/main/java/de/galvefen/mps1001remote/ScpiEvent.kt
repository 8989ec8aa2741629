/*
 * Names the outcomes of SCPI operations; each text equals its constant's name.
 */
package de.galvefen.mps1001remote

enum class ScpiEvent(val text: String) {
    UnspecificError ("UnspecificError"),
    NoEvent ("NoEvent"),
    Connected ("Connected"),
    Disconnected ("Disconnected"),
    InputReceived ("InputReceived"),
}
