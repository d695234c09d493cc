package com.belmeza.messenger

import android.provider.Settings
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.ui.settings.CaptureProtection
import java.io.File
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, with the part of a device's process start that it leaves out by
 * default: the manifest's content providers (androidx.startup) are installed before
 * Application.onCreate. The loopback realtime server and voice relay (stubs/loopback) run once per
 * process, outside the sandboxes, on the server file of the test's app.
 */
class AppHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        loopback.RealtimeStandIn.start()
        loopback.VoiceRelayStandIn.start()
    }

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // Set by reflection before super.beforeTest, which sets up the application this flag
        // applies to.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = HostLifecycle::class.java

    /**
     * Each test is a process of its own: Robolectric keeps one sandbox's statics between tests, so
     * what a process end would clear is cleared after each test (the app's activities and its
     * once-per-process installs), and Compose's UI dispatcher, which still believes its frame and
     * trampoline callbacks posted after Robolectric dropped the main looper's queue, starts clear.
     */
    class HostLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            // The server file sits in this test's files directory, the same one Peer uses.
            System.setProperty("messenger.server.db", File(RuntimeEnvironment.getApplication().filesDir, "messenger-server.sqlite3").path)
            // A device counts its boots (OrganizationMuteStore pairs the server's time with it).
            Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.BOOT_COUNT, 1)
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // With both flags cleared, the dispatcher schedules its frame and trampoline callbacks
            // again instead of waiting for ones that will never run.
            for (flag in listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch")) field(AndroidUiDispatcher::class.java, flag).setBoolean(dispatcher, false)
        }

        override fun afterTest(method: Method) {
            // The app is closed first, while the statics below still hold what it uses.
            TestApp.close()
            (field(CaptureProtection::class.java, "observer").get(CaptureProtection) as AutoCloseable?)?.close()
            for (name in listOf("observer", "preferences")) field(CaptureProtection::class.java, name).set(CaptureProtection, null)
            field(AppLog::class.java, "initialized").setBoolean(AppLog, false)
            field(AppLog::class.java, "store").set(AppLog, null)
            // androidx.startup runs its initializers again for the next process's application: WorkManager
            // keeps its one instance, the process lifecycle starts anew (no activity started, no observers).
            field(AppInitializer::class.java, "sInstance").set(null, null)
            field(WorkManagerImpl::class.java, "sDelegatedInstance").set(null, null)
            val process = ProcessLifecycleOwner.get()
            for (name in listOf("startedCounter", "resumedCounter")) field(ProcessLifecycleOwner::class.java, name).setInt(process, 0)
            // Counters at 0 with pause and stop already sent match a process with no activity
            // started.
            for (name in listOf("pauseSent", "stopSent")) field(ProcessLifecycleOwner::class.java, name).setBoolean(process, true)
            // A fresh registry drops every observer the last test added.
            field(ProcessLifecycleOwner::class.java, "registry").set(process, LifecycleRegistry(process))
            super.afterTest(method)
        }

        /**
         * Reaches private fields; static ones take null as target. A renamed field throws
         * NoSuchFieldException here.
         */
        private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    }
}
