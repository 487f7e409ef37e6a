/*
 * Stages of the app update check; the About section picks its indicator and buttons by them.
 */
package net.braletec.app.stocktake.ui.screens.settings

enum class AppUpdateCheckState { Idle, Checking, Available, UpToDate, Downloading, Error }
