/*
 * Gives every app test a Robolectric-hosted TrkrApp, a compose rule that finds MainActivity's
 * nodes, and helpers to launch the activity, wait for text and read unique work. The rule at order
 * 0 wraps the compose rule, so the singletons are cleared only after the compose rule has finished
 * with the activity.
 */
package dev.pritenix.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import dev.pritenix.app.data.AppDatabase
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric makes a new TrkrApp for each test but keeps static fields, so the database and
 * WorkManager singletons are dropped after each test and the next app builds its own.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: TrkrApp get() = ApplicationProvider.getApplicationContext<Application>() as TrkrApp
    /**
     * Computed on every read, in the device's zone, the same way the Today tab picks its date.
     */
    val today get() = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    @get:Rule(order = 0)
    val freshSingletons = object : ExternalResource() {
        override fun after() {
            // Reflection sets AppDatabase's static instance field back to null; if the field is
            // renamed, this throws.
            AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            WorkManagerImpl.setDelegate(null)
        }
    }

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Starts MainActivity and waits until the Today editor has loaded its day. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { waitFor("Save") }

    /**
     * waitUntil polls the semantics tree for up to five seconds and throws if no matching node
     * appears; with substring set to true, text that only contains the given words also matches.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Blocks on the future, so the list returned is the state at the moment of the call.
     */
    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
}
