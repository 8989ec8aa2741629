/*
 * Lists the app's three navigation screens, each with label and icon drawable.
 */
package de.galvefen.mps1001remote

enum class AppDestinations(
    val label: String,
    val icon: Int,
) {
    OPERATE("Operate", R.drawable.ic_operate),
    CHECK("Check", R.drawable.ic_check),
    SETTINGS("Settings", R.drawable.ic_settings),
}
