/*
 * Hosts the whole UI in one Compose tree: a bottom bar of four text-only tabs above a NavHost
 * whose destinations all draw inside the Scaffold's padding. Every screen gets the application's
 * shared entry repository, and Settings gets the application itself. History and Charts open a day
 * through the same openEditor callback, which navigates to the editor route for that date. The
 * Today tab and the editor route both show EntryEditorScreen, so one editor serves today and any
 * other day.
 */
package dev.pritenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.pritenix.app.ui.charts.ChartsScreen
import dev.pritenix.app.ui.history.HistoryScreen
import dev.pritenix.app.ui.settings.SettingsScreen
import dev.pritenix.app.ui.today.EntryEditorScreen
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class MainActivity : ComponentActivity() {

    /**
     * Bar order follows this list; each route is paired with the string resource that labels its
     * tab.
     */
    private val tabs = listOf(
        Route.Today to R.string.nav_today,
        Route.History to R.string.nav_history,
        Route.Charts to R.string.nav_charts,
        Route.Settings to R.string.nav_settings,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast holds only when the manifest names TrkrApp as the application class; otherwise
        // the activity fails here on start.
        val app = application as TrkrApp
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                // Read as state, so the bar recomposes and moves its selection whenever the back
                // stack changes.
                val current by nav.currentBackStackEntryAsState()
                // Pushes the editor above the current tab rather than replacing it, so Back from
                // the editor returns to the list it was opened from.
                val openEditor = { date: LocalDate -> nav.navigate(Route.Editor.build(date)) }
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            tabs.forEach { (route, label) ->
                                NavigationBarItem(
                                    selected = current?.destination?.route == route.route,
                                    // Tabs replace each other above Today, so Back from any tab returns there.
                                    onClick = {
                                        nav.navigate(route.route) {
                                            // Without inclusive, Today itself stays on the stack;
                                            // launchSingleTop stops a second tap on the current
                                            // tab from stacking a copy of it.
                                            popUpTo(Route.Today.route)
                                            launchSingleTop = true
                                        }
                                    },
                                    // The word is the item: the label alone, with no icon.
                                    icon = {},
                                    label = { Text(stringResource(label)) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    NavHost(nav, startDestination = Route.Today.route) {
                        composable(Route.Today.route) {
                            // The local date at the time the tab opens.
                            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                            EntryEditorScreen(padding, app.entries, today)
                        }
                        composable(Route.History.route) { HistoryScreen(padding, app.entries, openEditor) }
                        composable(Route.Charts.route) { ChartsScreen(padding, app.entries, openEditor) }
                        composable(Route.Settings.route) { SettingsScreen(padding, app) }
                        // The date arrives as the route's string argument and is parsed in
                        // LocalDate's default ISO form.
                        composable(Route.Editor.route) { entry ->
                            val date = LocalDate.parse(entry.arguments?.getString("date").orEmpty())
                            EntryEditorScreen(padding, app.entries, date)
                        }
                    }
                }
            }
        }
    }
}
