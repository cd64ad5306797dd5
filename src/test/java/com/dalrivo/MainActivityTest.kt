package com.dalrivo

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsDeviceInfoStatusAndGeneralChannel() {
        // The announce loop soon replaces the start status, so it is read right after onCreate
        var statusAtStart = ""
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(activity: Activity, state: Bundle?) {
                statusAtStart = activity.findViewById<TextView>(R.id.statusText).text.toString()
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val info = activity.findViewById<TextView>(R.id.myDeviceInfo).text.toString()
            assertTrue(info, info.contains("🔢 ID: android_") && info.contains("🌐 WiFi: ") && info.contains("🌍 Internet: "))
            assertEquals("💬 WiFi Mesh iniciado", statusAtStart)
            assertEquals("General", activity.findViewById<Spinner>(R.id.channelSpinner).selectedItem)
        }
    }
}
