package com.brirorel.app

import android.app.Application
import android.content.Context
import org.acra.ACRA
import org.acra.annotation.AcraHttpSender
import org.acra.sender.HttpSender

@AcraHttpSender(uri = "http://203.0.113.10/crash_reports.php",
        httpMethod = HttpSender.Method.POST)
class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)

        ACRA.init(this)
    }
}
