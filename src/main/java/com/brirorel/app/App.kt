/*
 * Sets up crash reporting for the whole app: the reports go by HTTP POST to the address in the
 * annotation. attachBaseContext builds the configuration, may override that address, and starts
 * the reporter.
 */
package com.brirorel.app

import android.app.Application
import android.content.Context
import org.acra.ACRA
import org.acra.annotation.AcraHttpSender
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.HttpSenderConfigurationBuilder
import org.acra.sender.HttpSender

@AcraHttpSender(uri = "https://203.0.113.10/crash_reports.php",
        httpMethod = HttpSender.Method.POST)
class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        // The report address is a setting; without it the annotation's address stands.
        val config = CoreConfigurationBuilder(this)
        System.getProperty("crash_reports_uri")?.let {
            config.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder::class.java).setUri(it)
        }
        // This runs in attachBaseContext, before onCreate, so crashes during the rest of
        // application startup can already be reported.
        ACRA.init(this, config)
    }
}
