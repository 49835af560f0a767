package com.ixrator.card

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The rule around every compose rule here, whose effect context is [effects].
 *
 * The compose rule's own default is an unconfined dispatcher, on which a page's coroutine back from
 * Dispatchers.IO goes on, and can drive a frame, on the IO thread. [effects] queues it instead. The compose
 * rule runs the queue on the main thread as it advances its clock; this rule's idling resource runs it each
 * time the compose rule waits for idle, for Robolectric's onIdle asks Espresso's idling resources there.
 * What the compose rule's cleanup runs last posts the apply of its state writes to the main looper, which
 * this rule then runs: Robolectric would drop it, and Compose would wait for it in the next test.
 *
 * The manifest has no merger, so it lacks the empty activity that the compose content rule starts; this
 * rule makes it known to Robolectric's package manager first.
 */
class ComposeHostRule : ExternalResource() {
    val effects = StandardTestDispatcher()

    private val queue = object : IdlingResource {
        override fun getName() = "effects on $effects"
        override fun isIdleNow(): Boolean = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        IdlingRegistry.getInstance().register(queue)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(queue)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
