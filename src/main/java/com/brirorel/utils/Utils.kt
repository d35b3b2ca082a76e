/*
 * Holds shared string constants: a preferences file name and the server addresses.
 */
package com.brirorel.utils

const val SHARED_PREF_FILE_NAME = "SHOWING_AD_INTERSTITIAL"
const val WEBSOCKET_SERVER_ADDRESS = "203.0.113.1"
const val WEBSOCKET_SERVER_PORT = "18080"
const val CRASH_REPORTS_SERVER_ADDRESS = "203.0.113.1/crash_reports.php"
