/*
 * Lists the main navigation tabs, each carrying its display label.
 */
package com.zallaro.ui.navigation

enum class MainTab(val label: String) {
    Home("Home"),
    Files("Files"),
    Upload("Upload"),
    Gallery("Gallery"),
    Settings("Settings"),
    Telegram("Telegram")
}
