/*
 * Builds the app's Compose interface. App chooses between Login and Home from the repository's
 * active account. Login signs in against a server or the demo. Home shows three tabs, a series
 * detail sheet, the chapter reader, and dialogs for batch downloads, settings and signing out.
 * Home reads one store's state flow and the account's WorkManager work; each user action runs as a
 * coroutine that calls the repository, updates the store and usually schedules a sync with
 * Jobs.sync, while server refreshes come from LaunchedEffect blocks keyed on the network
 * generation and a manual refresh counter.
 */
package es.syritro.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.work.WorkManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads the primary color from the current MaterialTheme on each access, so it follows the active
 * color scheme but can only be read during composition.
 */
val Green: Color
    @Composable
    get() = MaterialTheme.colorScheme.primary

/**
 * Same pattern as Green, but for the surface color of the current scheme.
 */
val Surface: Color
    @Composable
    get() = MaterialTheme.colorScheme.surface

/**
 * Root composable: Login is shown while no account is active and Home once one is. updateRequested
 * and personalRequested are one-shot requests from the host, and updateHandled acknowledges both
 * of them, because it is also passed to Home as personalHandled.
 */
@Composable
internal fun App(
    repo: Repository,
    updateRequested: Boolean = false,
    personalRequested: Boolean = false,
    updateHandled: () -> Unit = {},
) {
    // This uses plain remember rather than rememberSaveable, so after the activity is recreated
    // the account is read again from repo.active() instead of being restored from saved state.
    var account by remember { mutableStateOf(repo.active()) }
    // This is saveable, so an open updates dialog stays open across configuration changes.
    var showUpdates by rememberSaveable { mutableStateOf(false) }
    // The effect runs on first composition and each time updateRequested changes. updateHandled is
    // called on every run, including runs where the flag is false.
    LaunchedEffect(updateRequested) {
        if (updateRequested) showUpdates = true
        updateHandled()
    }
    // Provides a lambda that opens the updates dialog. Login and Home read it through
    // LocalOpenUpdates.current instead of receiving it as a parameter, so it also works before any
    // account exists.
    CompositionLocalProvider(LocalOpenUpdates provides { showUpdates = true }) {
        // The value is copied into a local val so the when below can smart-cast it to a non-null
        // Account; a delegated var cannot be smart-cast.
        val current = account
        when {
            // A successful real or demo login stores the account here, which switches to Home on
            // the next recomposition. The logout lambda for Home removes the account from the
            // repository first and then clears this state, which brings Login back.
            current == null -> Login(repo) { account = it }
            else -> Home(repo, current, personalRequested = personalRequested, personalHandled = updateHandled, logout = { repo.removeAccount(current); account = null })
        }
    }
    // The dialog is composed after the main content so it appears on top, and closing it only
    // clears the flag.
    if (showUpdates) {
        val updates = appUpdates(repo.context)
        UpdateDialog(updates) { showUpdates = false }
    }
}

/**
 * Sign-in form. Server, user name and password are held locally, and only pressing the connect
 * button runs repo.login; the resulting Account goes to onLogin, or the failure message is shown
 * under the fields.
 */
@Composable
fun Login(repo: Repository, onLogin: (Account) -> Unit) {
    val openUpdates = LocalOpenUpdates.current
    // The server and user fields use rememberSaveable, so their text survives recreation; the
    // server field starts filled with a placeholder address.
    var server by rememberSaveable { mutableStateOf("https://server.example") }
    var user by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember, unlike server and user. It is not written to saved
    // instance state and is empty again after the activity is recreated.
    var password by remember { mutableStateOf("") }
    // While a login coroutine is in flight, this disables both buttons and switches the connect
    // label to the connecting text.
    var busy by remember { mutableStateOf(false) }
    // Holds the message of the last failed login; null hides the error line.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .widthIn(max = 520.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Opens the shared updates dialog through the lambda provided by App.
            IconButton(onClick = openUpdates) {
                Icon(
                    Icons.Outlined.NotificationsActive,
                    contentDescription = stringResource(R.string.updates),
                    tint = Green,
                )
            }
            Icon(Icons.Outlined.AutoStories, contentDescription = null, tint = Green, modifier = Modifier.size(64.dp))
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.app_tagline), color = Green)
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.privacy_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.privacy_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                server,
                { server = it },
                label = { Text(stringResource(R.string.server)) },
                leadingIcon = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                user,
                { user = it },
                label = { Text(stringResource(R.string.username)) },
                leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                password,
                { password = it },
                label = { Text(stringResource(R.string.password)) },
                leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // An exception whose message is null sets error to null, so that failure shows no
            // text.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // runCatching turns any exception thrown by repo.login into onFailure.
                        // busy is reset after either outcome, which re-enables the buttons.
                        runCatching { repo.login(server, user, password) }
                            .onSuccess(onLogin)
                            .onFailure { error = it.message }
                        // This line runs after both success and failure, so the connect button
                        // returns to its normal label.
                        busy = false
                    }
                },
                enabled = !busy && server.isNotBlank() && user.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(if (busy) R.string.connecting else R.string.connect)) }
            // The demo login runs directly in the click handler, with no coroutine and no error
            // handling. It is disabled only while a real login is running.
            Button(
                onClick = { onLogin(repo.loginDemo()) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.demo)) }
        }
    }
}

/**
 * Signed-in screen for one account. Navigation state (tab, query, library, category, open chapter)
 * is saveable, and transient UI state uses plain remember. If a readable chapter is open, the
 * reader replaces everything and the function returns early. Otherwise it draws the tabbed
 * scaffold, then the detail sheet and whichever dialogs are active.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun Home(
    repo: Repository,
    account: Account,
    personalRequested: Boolean = false,
    personalHandled: () -> Unit = {},
    logout: () -> Unit,
) {
    val openUpdates = LocalOpenUpdates.current
    // The store is created once per Home instance. Composition reads go through state, while
    // coroutines that need the newest data call store.get() for a fresh snapshot.
    val store = remember { repo.store(account.key) }
    // The flow is collected on Main.immediate, so emissions apply without an extra dispatch when
    // already on the main thread. The State object is also kept as stateRef because the batch
    // composables below receive it as a holder.
    val stateRef = store.states.collectAsState(Dispatchers.Main.immediate)
    val state by stateRef
    // This is keyed on account.key, so the WorkManager flow for the account's tag is rebuilt only
    // when the key changes. It starts as an empty list until the first emission.
    val workInfos by remember(account.key) {
        WorkManager.getInstance(repo.context).getWorkInfosByTagFlow(account.key)
    }.collectAsState(emptyList(), Dispatchers.Main.immediate)
    // network.generation is an effect key below, so every change in it reruns the catalog refresh
    // and the chapter refresh.
    val network = networkState(repo.context)
    val online = network.available
    // The refresh button, pull to refresh and the detail sheet's refresh action all increment
    // this. It only serves as an effect key, so its actual value carries no meaning.
    var refreshEpoch by remember { mutableIntStateOf(0) }
    // Demo mode is detected by comparing the server URL with Demo.SERVER. It turns off server
    // refreshes, the refresh button and the pull gesture.
    val demo = account.serverUrl == Demo.SERVER
    // Coroutines in this scope start on Main.immediate and are cancelled when Home leaves
    // composition.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    val snackbar = remember { SnackbarHostState() }
    // Tab 0 is the personal screen, 1 is the catalog, and any other value is the library, matching
    // the when (tab) branches below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Sets the section MineScreen opens on; this file sets it to favorites, read or download.
    var personalStart by rememberSaveable { mutableStateOf("favorites") }

    // When the host asks for the personal area, this switches to tab 0 at the read section.
    // personalHandled is called on every run of the effect, even when the request flag is false.
    LaunchedEffect(personalRequested) {
        if (personalRequested) {
            tab = 0
            personalStart = "read"
        }
        personalHandled()
    }

    var query by rememberSaveable { mutableStateOf("") }
    var library by rememberSaveable { mutableIntStateOf(0) }
    var category by rememberSaveable { mutableStateOf("") }
    // Id of the chapter open in the reader. It is saveable, so after recreation the reader reopens
    // if that chapter is still readable.
    var reader by rememberSaveable { mutableStateOf<Int?>(null) }
    // This and the other explicit State holders below are kept as objects and then delegated,
    // because HomeBatchSummary and HomeBatchStartButton receive the holders and read or write them
    // directly.
    val selectedSeriesState = remember { mutableStateOf<Series?>(null) }
    var selectedSeries by selectedSeriesState
    var loadingChapters by remember { mutableStateOf(false) }
    val chapterErrorState = remember { mutableStateOf<String?>(null) }
    var chapterError by chapterErrorState
    val chapterNoticeState = remember { mutableStateOf<String?>(null) }
    var chapterNotice by chapterNoticeState
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selected by selectedState
    var confirmAllUnread by remember { mutableStateOf(false) }
    val queueBusyState = remember { mutableStateOf(false) }
    var queueBusy by queueBusyState
    val batchJobState = remember { mutableStateOf<Job?>(null) }
    var batchJob by batchJobState
    val confirmBatch = remember { mutableStateOf(false) }
    // Volumes shown in the detail sheet. showCatalog seeds them from the cache, and the chapter
    // effect replaces them with the server result.
    var allVolumes by remember { mutableStateOf<List<Volume>>(emptyList()) }
    // Recomputed on every recomposition from the selected series, its volumes and the libraries.
    // It is empty when no series is selected.
    val targets = selectedSeries?.let { readingUnits(it, allVolumes, state.libraries) }.orEmpty()
    // Drives the pull-refresh indicator, the test tag and whether the pull gesture is enabled.
    var busy by remember { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Settings sets this to show the final confirmation before logout. While it is true, the back
    // handler is disabled.
    var signingOut by remember { mutableStateOf(false) }
    // Disables the three settings buttons while a policy call is running.
    var policyBusy by remember { mutableStateOf(false) }

    // Opens the detail sheet for a series, starting from its cached volumes.
    fun showCatalog(series: Series) {
        // Resets every piece of per-series sheet state, so nothing carries over from the previous
        // series. store.get() supplies the newest cached state rather than the last composed one,
        // and the chapter effect then replaces the volumes once the server answers.
        selectedSeries = series
        chapterError = null
        chapterNotice = null
        selected = emptySet()
        allVolumes = cachedVolumes(series, store.get())
    }

    // Launches a suspend action on the Home scope and reports any failure in the snackbar, falling
    // back to the exception's class name when it has no message.
    fun perform(block: suspend () -> Unit) {
        scope.launch {
            runCatching { block() }.onFailure {
                snackbar.showSnackbar(it.message ?: it.javaClass.simpleName)
            }
        }
    }

    // Server refresh on entry, pull, and reconnect.
    LaunchedEffect(network.generation, refreshEpoch) {
        // Demo accounts never refresh from the server, so busy stays false for them.
        if (demo) return@LaunchedEffect
        busy = true
        // check throws IllegalStateException when offline, so an offline run goes straight to
        // onFailure without contacting the server. After a successful catalog refresh, a sync is
        // scheduled for the account.
        runCatching {
            check(online) { "Sin conexión" }
            repo.refreshCatalog(account)
            Jobs.sync(repo.context, account.key)
        }.onFailure { error ->
            if (store.get().series.isEmpty()) {
                val message = error.message.orEmpty().ifBlank {
                    error.javaClass.simpleName
                }
                snackbar.showSnackbar(message)
            }
        }
        // Reset after both success and failure, so the pull-refresh indicator stops.
        busy = false
    }

    // Chapters for a selected cached series refresh as soon as the catalog opens.
    LaunchedEffect(selectedSeries?.id, network.generation, refreshEpoch) {
        // Copied into a local so the null check smart-casts. The effect restarts when the selected
        // id, the network generation or refreshEpoch changes, and a new id cancels the previous
        // load.
        val series = selectedSeries
        // When offline, in demo mode, or with nothing selected, the sheet keeps the cached volumes
        // that showCatalog loaded.
        if (demo || series == null || !online) return@LaunchedEffect
        loadingChapters = true
        chapterError = null
        runCatching { repo.loadVolumes(account, series) }
            .onSuccess { allVolumes = it }
            .onFailure {
                // The error text joins the exception's class name and message. For example, an
                // IOException with the message timeout becomes IOException: timeout.
                chapterError = "${it.javaClass.simpleName}: ${it.message}"
            }
        loadingChapters = false
    }

    // Keeps the selection inside the current targets. For example, if selected is {a, b} and the
    // new target keys are {c}, the intersection is empty and differs from selected, so the
    // all-unread confirmation closes. If selected was already empty, only the empty-targets check
    // below can close it.
    LaunchedEffect(targets) {
        val allowed = targets.map { it.key }.toSet()
        selected = selected.intersect(allowed).also { intersection ->
            if (intersection != selected && intersection.isEmpty()) confirmAllUnread = false
        }
        if (targets.isEmpty()) confirmAllUnread = false
    }
    // An optional display refresher provided through composition. When it is absent, the two
    // settle effects do nothing.
    val displayRefresh = LocalEinkRefresh.current
    // settle is called after navigation changes (tab, reader, selected series, settings, search
    // and filters). The next effect also calls it when loading state, volumes or the cover
    // revision change.
    LaunchedEffect(tab, reader, selectedSeries?.id, showSettings, query, library, category) {
        displayRefresh?.settle()
    }
    LaunchedEffect(busy, loadingChapters, allVolumes, state.coverRevision) {
        displayRefresh?.settle()
    }

    // The reader takes over the screen only when the open chapter exists in state and is readable.
    // Otherwise reader keeps its id, but the normal screen is drawn.
    val openId = reader
    if (openId != null && state.chapters[openId]?.readable == true) {
        // key discards the reader's remembered state whenever a different chapter id is opened.
        key(openId) {
            // Closing the reader returns to the current tab and schedules a sync for the account.
            fun backToCatalog() {
                reader = null
                Jobs.sync(repo.context, account.key)
            }
            // After the chapter and its series' reader settings come three callbacks: one opens
            // another chapter by id, one closes the reader and reopens the series' detail sheet,
            // and the last is the plain back action.
            ReaderScreen(
                repo,
                account,
                state.chapters.getValue(openId),
                state.readerSettings(state.chapters.getValue(openId).series.id),
                { reader = it },
                {
                    // To go back to the sheet, showCatalog resets it for the chapter's series, and
                    // then a sync is scheduled, just as backToCatalog does.
                    reader = null
                    showCatalog(state.chapters.getValue(openId).series)
                    Jobs.sync(repo.context, account.key)
                },
                ::backToCatalog,
            )
        }
        // Nothing else is composed while the reader is open, so the scaffold, sheet and dialogs
        // below are absent.
        return
    }

    // Back from a secondary tab returns to the first tab.
    BackHandler(enabled = tab != 0 && selectedSeries == null && !showSettings && !signingOut) {
        // The handler is enabled only on tabs 1 and 2 when no sheet, settings dialog or sign-out
        // dialog is open, so those layers handle back first.
        tab = 0
    }

    // Every action lambda passed to the three tab screens follows the same pattern. It sets busy,
    // runs the repository call through perform, shows a snackbar and, where downloads or the store
    // changed, schedules a sync.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
                actions = {
                    if (!demo) {
                        // Hidden in demo mode. A click only increments refreshEpoch, which reruns
                        // the catalog effect and, if a series is open, the chapter effect.
                        IconButton(onClick = { refreshEpoch += 1 }) {
                            Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.refresh_library))
                        }
                    }
                    IconButton(onClick = { showSettings = true }) {
                        Icon(Icons.Outlined.AccountCircle, contentDescription = stringResource(R.string.account_settings))
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // These indices must match the when (tab) branches: 0 is personal, 1 is catalog,
                // and 2 reaches the else branch for the library.
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = { Icon(Icons.Outlined.Bookmarks, contentDescription = null) }, label = { Text(stringResource(R.string.mine), maxLines = 1) },
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = { Icon(Icons.Outlined.Search, contentDescription = null) }, label = { Text(stringResource(R.string.catalog), maxLines = 1) },
                )
                NavigationBarItem(
                    selected = tab == 2, onClick = { tab = 2 },
                    icon = { Icon(Icons.Outlined.LibraryBooks, contentDescription = null) }, label = { Text(stringResource(R.string.explore), maxLines = 1) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val pullRefresh = rememberPullRefreshState(busy, { refreshEpoch += 1 })
        // The indicator's refreshing flag mirrors busy, and pulling increments refreshEpoch just
        // like the toolbar button. The gesture is off in demo mode, offline, while busy, or while
        // the detail sheet is open. The test tag exposes busy or idle for UI tests.
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("main_refresh_${if (busy) "busy" else "idle"}")
                .pullRefresh(
                    state = pullRefresh,
                    enabled = !demo && online && !busy && selectedSeries == null,
                ),
        ) {
            when (tab) {
                // The personal tab starts at personalStart. Its category link switches to the
                // library tab with that category preselected.
                0 -> MineScreen(
                    state, account, personalStart, { personalStart = it },
                    openChapter = { reader = it },
                    openCategory = { item -> tab = 2; category = item },
                    openDetail = { series -> showCatalog(series) },
                    downloadSeries = { series ->
                        busy = true
                        perform {
                            // downloadUnread returns the queued units, and their count is shown in
                            // the snackbar.
                            val queued = repo.downloadUnread(account, series)
                            snackbar.showSnackbar(repo.context.getString(R.string.offline_unread_queued, queued.size))
                            Jobs.sync(repo.context, account.key)
                        }
                        busy = false
                    },
                    toggleFollow = { series ->
                        busy = true
                        perform {
                            // toggleFollow returns whether the series is now followed. If it is
                            // not, followed counts how many libraries list the series in its
                            // legacy collection, and that count picks the message. For example,
                            // two matching library ids give follow_removed_from_all, one gives
                            // follow_removed_from_category, and no collection entry gives
                            // follow_removed_locally.
                            val nowFollowing = repo.toggleFollow(account, series)
                            // state is a delegate, so this reads the collected value at the moment
                            // the coroutine reaches this line, not the value from when the lambda
                            // was created.
                            val collection = state.legacyCollections[series.id]
                            val followed = collection?.let { found ->
                                state.libraries.count { category -> series.id in found.seriesFor(category.id) }
                            } ?: 0
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowFollowing -> R.string.followed_snackbar
                                        followed > 1 -> R.string.follow_removed_from_all
                                        followed == 1 -> R.string.follow_removed_from_category
                                        else -> R.string.follow_removed_locally
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleRead = { series ->
                        busy = true
                        perform {
                            // The message depends on series.following in the Series object passed
                            // to the callback, not on reloaded state.
                            repo.toggleRead(account, series)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    if (series.following == true) R.string.marked_read_snackbar else R.string.followed_snackbar,
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleReading = { series ->
                        busy = true
                        perform {
                            // nowReading is the result after the toggle. wasReading checks the
                            // series against the READING category of state.reading at this moment.
                            // If neither is true, the followed message is shown.
                            val nowReading = repo.toggleReading(account, series)
                            val wasReading = series.id in state.reading.seriesFor(CategoryProgress.READING)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowReading -> R.string.reading_added_snackbar
                                        wasReading -> R.string.reading_removed_snackbar
                                        else -> R.string.followed_snackbar
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    downloadUnread = { show ->
                        busy = true
                        perform {
                            // When online and not in demo, volumes are reloaded first so the plan
                            // built on the next line sees the fresh chapters.
                            if (online && !demo) repo.loadVolumes(account, show)
                            // The plan comes from store.get(), a fresh snapshot taken after the
                            // reload, rather than from the composed state. Each unit's progress is
                            // written to the store as it runs, and the last argument allows
                            // network use only when online and not in demo.
                            val queued = executeOfflineSnapshot(
                                repo,
                                account,
                                store.get().downloadPlan(account, show).units,
                                { id, progress -> store.putDownloadProgress(id, progress, false) },
                                online && !demo,
                            )
                            // If nothing was queued and the series keeps all chapters rather than
                            // only unread ones, the none-left message is shown; otherwise the none
                            // message is shown.
                            if (queued.isEmpty()) {
                                val visibility = state.offlineVisibility(show.id)
                                snackbar.showSnackbar(
                                    repo.context.getString(
                                        if (visibility.all && !visibility.unread) R.string.offline_unread_none_left
                                        else R.string.offline_unread_none,
                                    ),
                                )
                            } else {
                                // Also starts a cover fetch on the Home scope, then shows the
                                // queued count and schedules a sync.
                                opportunisticOfflineCover(scope, repo, account, show, demo)
                                snackbar.showSnackbar(repo.context.getString(R.string.offline_unread_queued, queued.size))
                                Jobs.sync(repo.context, account.key)
                            }
                        }
                        busy = false
                    },
                    updateOfflineScope = { id, all, unread ->
                        busy = true
                        perform {
                            // Looks up the series first in the series list, then through any
                            // chapter that belongs to it, so a series known only from its chapters
                            // is still found.
                            var current = state
                            val series = current.series.firstOrNull { it.id == id }
                                ?: current.chapters.values.firstOrNull { it.series.id == id }?.series
                            if (series != null) {
                                // The new visibility is saved before planning so that
                                // offlinePlanForFollowed sees it. current is re-read after the
                                // volume reload and again after the downloads.
                                store.putOfflineVisibility(id, all, unread)
                                if (online && !demo) repo.loadVolumes(account, series)
                                current = store.get()
                                val plan = current.offlinePlanForFollowed(account, listOf(series))
                                executeOfflineSnapshot(
                                    repo,
                                    account,
                                    plan.units,
                                    { chapterId, progress -> store.putDownloadProgress(chapterId, progress, false) },
                                    online && !demo,
                                )
                                current = store.get()
                                opportunisticOfflineCover(scope, repo, account, series, demo)
                                // Migration evidence is updated only when the plan has
                                // progress-only entries.
                                if (plan.progressOnly.isNotEmpty()) repo.updateMigrationEvidence()
                                Jobs.sync(repo.context, account.key)
                            }
                            // The series is marked as queued even when it could not be resolved
                            // above.
                            store.putDownloadQueued(id)
                            // With all set, the count shown is 1. Otherwise it is the number of
                            // downloadUnits in the latest snapshot, so three units give the unread
                            // message with 3. If the series was not found, current is still the
                            // state read at the start.
                            snackbar.showSnackbar(repo.context.getString(if (all) R.string.offline_all_queued else R.string.offline_unread_queued, if (all) 1 else current.downloadUnits.size))
                        }
                        busy = false
                    },
                    clearOfflineCache = {
                        busy = true
                        perform {
                            // Clears the cache and schedules a sync, then shows the confirmation
                            // snackbar last.
                            repo.clearOfflineCache(account)
                            Jobs.sync(repo.context, account.key)
                            snackbar.showSnackbar(repo.context.getString(R.string.offline_cleared))
                        }
                        busy = false
                    },
                    workInfos = workInfos,
                )
                // Catalog tab. The query is held here so it survives tab switches, the boolean
                // tells the screen whether the detail sheet is open, and opening a result goes
                // through store.openSeries.
                1 -> CatalogScreen(
                    state, account, query, { query = it }, selectedSeries != null,
                    { store.openSeries(it) },
                    pickCategory = { item -> tab = 2; category = item },
                    openDetail = { series -> showCatalog(series) },
                    toggleFollow = { series ->
                        busy = true
                        perform {
                            // This follow handler is the same as the personal tab's and the
                            // library tab's, so a change to the message rules has to be made in
                            // all three copies.
                            val nowFollowing = repo.toggleFollow(account, series)
                            val collection = state.legacyCollections[series.id]
                            val followed = collection?.let { found ->
                                state.libraries.count { category -> series.id in found.seriesFor(category.id) }
                            } ?: 0
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowFollowing -> R.string.followed_snackbar
                                        followed > 1 -> R.string.follow_removed_from_all
                                        followed == 1 -> R.string.follow_removed_from_category
                                        else -> R.string.follow_removed_locally
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleRead = { series ->
                        busy = true
                        perform {
                            // Same read toggle as on the personal tab; the message still comes
                            // from the passed Series object.
                            repo.toggleRead(account, series)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    if (series.following == true) R.string.marked_read_snackbar else R.string.followed_snackbar,
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleReading = { series ->
                        busy = true
                        perform {
                            // Same reading toggle and message choice as on the personal tab.
                            val nowReading = repo.toggleReading(account, series)
                            val wasReading = series.id in state.reading.seriesFor(CategoryProgress.READING)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowReading -> R.string.reading_added_snackbar
                                        wasReading -> R.string.reading_removed_snackbar
                                        else -> R.string.followed_snackbar
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    downloadUnread = { show ->
                        busy = true
                        perform {
                            // Same download flow as on the personal tab, including the fresh
                            // store.get() snapshot for the plan and the empty-result message
                            // choice.
                            if (online && !demo) repo.loadVolumes(account, show)
                            val queued = executeOfflineSnapshot(
                                repo,
                                account,
                                store.get().downloadPlan(account, show).units,
                                { id, progress -> store.putDownloadProgress(id, progress, false) },
                                online && !demo,
                            )
                            if (queued.isEmpty()) {
                                val visibility = state.offlineVisibility(show.id)
                                snackbar.showSnackbar(
                                    repo.context.getString(
                                        if (visibility.all && !visibility.unread) R.string.offline_unread_none_left
                                        else R.string.offline_unread_none,
                                    ),
                                )
                            } else {
                                opportunisticOfflineCover(scope, repo, account, show, demo)
                                snackbar.showSnackbar(repo.context.getString(R.string.offline_unread_queued, queued.size))
                                Jobs.sync(repo.context, account.key)
                            }
                        }
                        busy = false
                    },
                    updateOfflineScope = { id, all, unread ->
                        busy = true
                        perform {
                            // Same lookup, save, reload, download and count sequence as the
                            // personal tab's offline scope handler.
                            var current = state
                            val series = current.series.firstOrNull { it.id == id }
                                ?: current.chapters.values.firstOrNull { it.series.id == id }?.series
                            if (series != null) {
                                store.putOfflineVisibility(id, all, unread)
                                if (online && !demo) repo.loadVolumes(account, series)
                                current = store.get()
                                val plan = current.offlinePlanForFollowed(account, listOf(series))
                                executeOfflineSnapshot(
                                    repo,
                                    account,
                                    plan.units,
                                    { chapterId, progress -> store.putDownloadProgress(chapterId, progress, false) },
                                    online && !demo,
                                )
                                current = store.get()
                                opportunisticOfflineCover(scope, repo, account, series, demo)
                                if (plan.progressOnly.isNotEmpty()) repo.updateMigrationEvidence()
                                Jobs.sync(repo.context, account.key)
                            }
                            store.putDownloadQueued(id)
                            snackbar.showSnackbar(repo.context.getString(if (all) R.string.offline_all_queued else R.string.offline_unread_queued, if (all) 1 else current.downloadUnits.size))
                        }
                        busy = false
                    },
                    clearOfflineCache = {
                        busy = true
                        perform {
                            repo.clearOfflineCache(account)
                            Jobs.sync(repo.context, account.key)
                            snackbar.showSnackbar(repo.context.getString(R.string.offline_cleared))
                        }
                        busy = false
                    },
                    workInfos = workInfos,
                )
                else -> LibraryScreen(
                    state, account, demo, library, { library = it }, category, { category = it },
                    continueChapter = { reader = it },
                    openDetail = { series -> showCatalog(series) },
                    toggleFollow = { series ->
                        busy = true
                        perform {
                            // Library tab copy of the follow handler. The extra links this screen
                            // receives further down move to the personal tab at the download or
                            // favorites section, or to the catalog tab.
                            val nowFollowing = repo.toggleFollow(account, series)
                            val collection = state.legacyCollections[series.id]
                            val followed = collection?.let { found ->
                                state.libraries.count { category -> series.id in found.seriesFor(category.id) }
                            } ?: 0
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowFollowing -> R.string.followed_snackbar
                                        followed > 1 -> R.string.follow_removed_from_all
                                        followed == 1 -> R.string.follow_removed_from_category
                                        else -> R.string.follow_removed_locally
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleRead = { series ->
                        busy = true
                        perform {
                            repo.toggleRead(account, series)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    if (series.following == true) R.string.marked_read_snackbar else R.string.followed_snackbar,
                                ),
                            )
                        }
                        busy = false
                    },
                    toggleReading = { series ->
                        busy = true
                        perform {
                            val nowReading = repo.toggleReading(account, series)
                            val wasReading = series.id in state.reading.seriesFor(CategoryProgress.READING)
                            snackbar.showSnackbar(
                                repo.context.getString(
                                    when {
                                        nowReading -> R.string.reading_added_snackbar
                                        wasReading -> R.string.reading_removed_snackbar
                                        else -> R.string.followed_snackbar
                                    },
                                ),
                            )
                        }
                        busy = false
                    },
                    downloadUnread = { show ->
                        busy = true
                        perform {
                            if (online && !demo) repo.loadVolumes(account, show)
                            val queued = executeOfflineSnapshot(
                                repo,
                                account,
                                store.get().downloadPlan(account, show).units,
                                { id, progress -> store.putDownloadProgress(id, progress, false) },
                                online && !demo,
                            )
                            if (queued.isEmpty()) {
                                val visibility = state.offlineVisibility(show.id)
                                snackbar.showSnackbar(
                                    repo.context.getString(
                                        if (visibility.all && !visibility.unread) R.string.offline_unread_none_left
                                        else R.string.offline_unread_none,
                                    ),
                                )
                            } else {
                                opportunisticOfflineCover(scope, repo, account, show, demo)
                                snackbar.showSnackbar(repo.context.getString(R.string.offline_unread_queued, queued.size))
                                Jobs.sync(repo.context, account.key)
                            }
                        }
                        busy = false
                    },
                    updateOfflineScope = { id, all, unread ->
                        busy = true
                        perform {
                            var current = state
                            val series = current.series.firstOrNull { it.id == id }
                                ?: current.chapters.values.firstOrNull { it.series.id == id }?.series
                            if (series != null) {
                                store.putOfflineVisibility(id, all, unread)
                                if (online && !demo) repo.loadVolumes(account, series)
                                current = store.get()
                                val plan = current.offlinePlanForFollowed(account, listOf(series))
                                executeOfflineSnapshot(
                                    repo,
                                    account,
                                    plan.units,
                                    { chapterId, progress -> store.putDownloadProgress(chapterId, progress, false) },
                                    online && !demo,
                                )
                                current = store.get()
                                opportunisticOfflineCover(scope, repo, account, series, demo)
                                if (plan.progressOnly.isNotEmpty()) repo.updateMigrationEvidence()
                                Jobs.sync(repo.context, account.key)
                            }
                            store.putDownloadQueued(id)
                            snackbar.showSnackbar(repo.context.getString(if (all) R.string.offline_all_queued else R.string.offline_unread_queued, if (all) 1 else current.downloadUnits.size))
                        }
                        busy = false
                    },
                    clearOfflineCache = {
                        busy = true
                        perform {
                            repo.clearOfflineCache(account)
                            Jobs.sync(repo.context, account.key)
                            snackbar.showSnackbar(repo.context.getString(R.string.offline_cleared))
                        }
                        busy = false
                    },
                    openDownloads = { personalStart = "download"; tab = 0 },
                    browse = { tab = 1 },
                    openFavorites = { personalStart = "favorites"; tab = 0 },
                    legacyNeedsReview = !demo && state.legacyMigration.needsReview,
                    workInfos = workInfos,
                )
            }
            // Composed after the tab content inside the Box, so it overlays the top center.
            PullRefreshIndicator(
                refreshing = busy,
                state = pullRefresh,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }

    // The detail sheet appears whenever a series is selected. Dismissing it is ignored while
    // queueBusy is true, so the sheet stays open while a download batch is being queued.
    if (selectedSeries != null) {
        DisplayBottomSheet(
            { if (!queueBusy) selectedSeries = null },
            rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // selectedSeries is re-read here, and the content draws nothing if it is null. The
            // sheet's downloadAll opens the all-unread confirmation unless there is exactly one
            // target and nothing is selected; with targets.size 1 and an empty selection the flag
            // stays false.
            selectedSeries?.let { currentSeries ->
                SeriesDetailScreen(
                    state, repo, account, targets, currentSeries, selected, { selected = it }, demo,
                    openChapter = { id ->
                        reader = id
                    },
                    refresh = { refreshEpoch += 1 },
                    loading = loadingChapters,
                    refreshEnabled = online,
                    loadError = chapterError,
                    loadNotice = chapterNotice,
                    queueBusy = queueBusy,
                    selectAllActive = confirmAllUnread,
                    downloadAll = { confirmAllUnread = targets.size != 1 || selected.isNotEmpty() },
                    downloadSelection = { confirmBatch.value = true },
                )
            }
        }
    }

    // All-unread confirmation. The start button is disabled while a batch runs, and it cancels any
    // earlier batch job before launching and storing a new one.
    if (confirmAllUnread && selectedSeries != null) DisplayAlertDialog(
        onDismissRequest = { confirmAllUnread = false },
        title = { Text(stringResource(R.string.select_all)) },
        text = { Text(stringResource(R.string.select_all_confirm, targets.size)) },
        confirmButton = {
            Button(
                enabled = !queueBusy,
                onClick = {
                    queueBusy = true
                    batchJob?.cancel()
                    batchJob = scope.launch {
                        try {
                            // selectedSeries is read when the coroutine runs. If it is null, the
                            // finally block still resets the flags.
                            val series = selectedSeries ?: return@launch
                            val result = repo.downloadUnreadSeries(account, series)
                            // The selection is cleared only when something was queued. The notice
                            // reports the count in both cases, including zero.
                            if (result.downloadUnits.isNotEmpty()) {
                                selected = emptySet()
                            }
                            chapterNotice = repo.context.getString(R.string.downloads_queued, result.downloadUnits.size)
                        } catch (cancelled: CancellationException) {
                            // On cancellation, the cancelled notice is set and the exception is
                            // rethrown so the coroutine still ends as cancelled. Any other
                            // exception becomes the sheet's error text.
                            chapterNotice = repo.context.getString(R.string.catalog_cancelled)
                            throw cancelled
                        } catch (failure: Exception) {
                            chapterError = failure.message
                        } finally {
                            // Runs on every exit path, so queueBusy, the stored job and the
                            // confirmation are always reset.
                            queueBusy = false
                            batchJob = null
                            confirmAllUnread = false
                        }
                    }
                },
            ) { Text(stringResource(R.string.download_queue)) }
        },
        dismissButton = {
            TextButton({ confirmAllUnread = false }) { Text(stringResource(R.string.cancel)) }
        },
    )

    // The selection's batch: its summary, the start button and the dismiss button.
    if (confirmBatch.value && selectedSeries != null) DisplayAlertDialog(
        onDismissRequest = { confirmBatch.value = false },
        title = { Text("Descargar selección") },
        text = { HomeBatchSummary(targets, selectedState, selectedSeriesState, stateRef) },
        confirmButton = {
            HomeBatchStartButton(targets, scope, repo, account, stateRef, selectedSeriesState, selectedState, confirmBatch, queueBusyState, chapterErrorState, chapterNoticeState, batchJobState)
        },
        dismissButton = { HomeDismissBatchButton(confirmBatch) },
    )

    // Settings dialog. Each of the three actions closes it first. The two policy actions run on
    // the Home scope and report their outcome through the snackbar.
    if (showSettings) DisplayAlertDialog(
        onDismissRequest = { showSettings = false },
        title = { Text(stringResource(R.string.settings)) },
        text = {
            Column {
                Button(
                    enabled = !policyBusy,
                    onClick = {
                        showSettings = false
                        policyBusy = true
                        scope.launch {
                            // The updates dialog opens only if setPolicyUnlocked(account, false)
                            // succeeds; otherwise the pin failure message is shown.
                            val result = runCatching { repo.setPolicyUnlocked(account, false) }
                            if (result.isSuccess) openUpdates() else snackbar.showSnackbar(repo.context.getString(R.string.pin_action_failed))
                            policyBusy = false
                        }
                    },
                ) { Text(stringResource(R.string.updates)) }
                TextButton(
                    enabled = !policyBusy,
                    onClick = {
                        showSettings = false
                        policyBusy = true
                        scope.launch {
                            // The three steps run in order inside one runCatching, so a failure
                            // skips the rest. The store syncs from the server, its config backoff
                            // is set to 0, and only then is the policy marked unlocked.
                            val result = runCatching {
                                store.syncFromServer()
                                store.putConfigBackoffUntil(0)
                                repo.setPolicyUnlocked(account, true)
                            }
                            result
                                .onSuccess { snackbar.showSnackbar(repo.context.getString(R.string.reading_policy_refreshed)) }
                                .onFailure { snackbar.showSnackbar(repo.context.getString(R.string.pin_action_failed)) }
                            policyBusy = false
                        }
                    },
                ) { Text(stringResource(R.string.refresh_reader_policy)) }
                // This does not log out directly; it opens the final confirmation below.
                TextButton(
                    enabled = !policyBusy,
                    onClick = {
                        showSettings = false
                        signingOut = true
                    },
                ) { Text(stringResource(R.string.delete_credentials)) }
                DisplaySettings()
            }
        },
        confirmButton = {
            TextButton(onClick = { showSettings = false }) { Text(stringResource(R.string.close)) }
        },
    )

    // Final step before logout. The confirm button calls the logout lambda from App, which removes
    // the account from the repository and returns to Login.
    if (signingOut) {
        DisplayAlertDialog(
            onDismissRequest = { signingOut = false },
            title = { Text(stringResource(R.string.delete_credentials)) },
            text = { Text(stringResource(R.string.delete_credentials_final)) },
            confirmButton = {
                Button(logout, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                    Text(stringResource(R.string.delete_credentials))
                }
            },
            dismissButton = { TextButton({ signingOut = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

}

/**
 * Placeholder for empty lists: a 48 dp icon, a semibold title and a muted subtitle, aligned to the
 * top.
 */
@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(Icons.Outlined.AutoStories, contentDescription = null, tint = Green, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(16.dp))
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Formats a byte count with decimal units based on 1000, not 1024, and shows negative values as 0
 * B. String.format uses the default locale, so the decimal separator can be a comma.
 */
fun sizeText(bytes: Long): String = when {
    // For example, 2_500_000_000 bytes gives 2.5 GB.
    bytes >= 1_000_000_000L -> "%.1f GB".format(bytes / 1_000_000_000.0)
    // For example, 1_500_000 bytes gives 1.5 MB.
    bytes >= 1_000_000L -> "%.1f MB".format(bytes / 1_000_000.0)
    // KB is shown without decimals, and rounding can reach the next unit's value. For example,
    // 999_999 bytes falls below the MB threshold but prints 1000 KB, and 1_500 bytes prints 2 KB.
    bytes >= 1_000L -> "%.0f KB".format(bytes / 1_000.0)
    else -> "${bytes.coerceAtLeast(0L)} B"
}
