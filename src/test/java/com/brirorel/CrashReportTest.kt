package com.brirorel

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.acra.ACRA
import org.acra.sender.SenderService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import stubs.CrashReportServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CrashReportTest.EnqueuedWork::class])
class CrashReportTest {

    // Keeps the work that ACRA hands to the job scheduler, so that the test runs it as the host would.
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class EnqueuedWork : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            // Recorded in the companion list, which every shadow instance shares, so last() picks
            // the newest enqueued report.
            intents.add(work.intent)
            return super.enqueue(job, work)
        }

        companion object {
            val intents = ArrayList<Intent>()
        }
    }

    class Sender : SenderService() {
        /**
         * Exposes onHandleWork so the test can run the send for one recorded intent directly.
         */
        fun send(intent: Intent) = onHandleWork(intent)
    }

    @Test
    fun an_exception_is_reported_to_the_crash_report_server() {
        val folder: File = Files.createTempDirectory("crash_reports").toFile()
        val server = CrashReportServer(InetSocketAddress("127.0.0.1", 18081), folder)
        server.start()
        try {
            // The App that the manifest names has set ACRA up; handleException reports without ending the JVM.
            ACRA.getErrorReporter().handleException(IllegalStateException("test crash"))
            Robolectric.buildService(Sender::class.java).create().get().send(EnqueuedWork.intents.last())
            // single() fails unless exactly one report arrived; the folder is a fresh temp
            // directory, so no older file counts.
            assertTrue(folder.listFiles()!!.single().readText().contains("test crash"))
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop()
        }
    }
}
