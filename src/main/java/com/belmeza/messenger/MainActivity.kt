/*
 * Hosts both the sign-in flow and the signed-in messenger, and switches between them by holding
 * the session as Compose state, so setContent shows AuthScreens while it is null and MainScreen
 * otherwise. onCreate loads the stored session, then starts watchers under
 * repeatOnLifecycle(STARTED); they run while the activity is visible and restart after each stop.
 * The watchers, lazily built screens and helpers call back into the activity's public members.
 * Core calls that send the access token go through withFreshSession, which refreshes the
 * credentials and reloads the session state. Logout and remote deactivation both end in
 * endLocalSession, and onDestroy closes the helpers.
 */
package com.belmeza.messenger

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.Formatter
import android.widget.EditText
import android.widget.Toast
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.MessengerApiException
import com.belmeza.messenger.data.MessengerRepository
import com.belmeza.messenger.data.SessionCredentials
import com.belmeza.messenger.data.SessionRefreshCoordinator
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.delivery.MessageNotifications
import com.belmeza.messenger.ui.auth.ActivationScreen
import com.belmeza.messenger.ui.auth.DeviceLinkStep
import com.belmeza.messenger.ui.auth.LinkDeviceScreen
import com.belmeza.messenger.ui.auth.WelcomeScreen
import com.belmeza.messenger.diagnostics.AppLog
import com.belmeza.messenger.organization.NativeOrganizationRepository
import com.belmeza.messenger.organization.OrganizationDocument
import com.belmeza.messenger.organization.OrganizationOwner
import com.belmeza.messenger.organization.OrganizationRefreshOwner
import com.belmeza.messenger.organization.OrganizationScope
import com.belmeza.messenger.organization.OrganizationServerClock
import com.belmeza.messenger.history.HistoryTransferCoordinator
import com.belmeza.messenger.history.HistoryTransferScope
import com.belmeza.messenger.history.HistoryTransferScopeOwner
import com.belmeza.messenger.ui.diagnostics.DiagnosticsScreen
import com.belmeza.messenger.ui.diagnostics.LogDetailScreen
import com.belmeza.messenger.ui.diagnostics.LogsScreen
import com.belmeza.messenger.ui.navigation.DevicesRoute
import com.belmeza.messenger.ui.navigation.DiagnosticsRoute
import com.belmeza.messenger.ui.navigation.LogDetailRoute
import com.belmeza.messenger.ui.navigation.LogsRoute
import com.belmeza.messenger.ui.chat.ChatComposerModel
import com.belmeza.messenger.ui.chat.VoiceNoteView
import com.belmeza.messenger.ui.chat.LocalConversationSearchModel
import com.belmeza.messenger.ui.chat.MessageEditModel
import com.belmeza.messenger.ui.navigation.ChatRoute
import com.belmeza.messenger.ui.navigation.ChatsRoute
import com.belmeza.messenger.ui.navigation.ContactsRoute
import com.belmeza.messenger.ui.navigation.MessengerNavigation
import com.belmeza.messenger.ui.navigation.MessengerNavigator
import com.belmeza.messenger.ui.navigation.MessengerRoute
import com.belmeza.messenger.ui.navigation.NotificationSettingsRoute
import com.belmeza.messenger.ui.navigation.PrivacySettingsRoute
import com.belmeza.messenger.ui.navigation.RootTabsRoute
import com.belmeza.messenger.ui.navigation.StorageSettingsRoute
import com.belmeza.messenger.ui.navigation.TopLevelDestination
import com.belmeza.messenger.ui.settings.AutoDownloadPolicy
import com.belmeza.messenger.ui.settings.CaptureProtectedDialogBuilder
import com.belmeza.messenger.ui.settings.EffectPolicy
import com.belmeza.messenger.ui.settings.ExternalBrowser
import com.belmeza.messenger.ui.settings.GalleryAutoSaveSettings
import com.belmeza.messenger.ui.settings.GalleryExportChat
import com.belmeza.messenger.ui.settings.NotificationCategorySettings
import com.belmeza.messenger.ui.settings.NotificationChat
import com.belmeza.messenger.ui.settings.NotificationSettingsScreen
import com.belmeza.messenger.ui.settings.PermissionUiState
import com.belmeza.messenger.ui.settings.PrivacySettingsScreen
import com.belmeza.messenger.ui.settings.SettingsLocale
import com.belmeza.messenger.ui.settings.StorageSettingsScreen
import com.belmeza.messenger.ui.settings.TelegramProfileScreen
import com.belmeza.messenger.ui.settings.TelegramSettingsScreen
import com.belmeza.messenger.ui.settings.cache.CacheChat
import com.belmeza.messenger.ui.settings.cache.CacheChatKind
import com.belmeza.messenger.ui.settings.cache.CacheRetentionSettings
import com.belmeza.messenger.ui.settings.cache.ManagedCacheSettings
import com.belmeza.messenger.ui.theme.MessengerTheme
import com.belmeza.messenger.update.UpdateCoordinator
import com.belmeza.messenger.update.UpdateNotifications
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Created on first use; sign-in, profile edits, token refreshes and sign-out all write the
     * credentials here and then reload them into the session state.
     */
    val sessionStore by lazy { SessionStore(SecureStore(this)) }
    /**
     * Recomputed from filesDir on each read; the repository, the native bridge, the organization
     * scope and the history transfer all get this same path, so they share one database file.
     */
    val databasePath: String get() = File(filesDir, "client.sqlite3").absolutePath
    /**
     * Both read the Compose-state session, so they are null while signed out and change as soon as
     * the session is replaced.
     */
    val deviceId: String? get() = session?.deviceId
    val accessToken: String? get() = session?.accessToken
    /**
     * Assigned and started in onCreate before any watcher is launched; reading it before onCreate
     * throws because it is lateinit.
     */
    lateinit var effectPolicy: EffectPolicy
        private set

    /** The navigator of the signed-in screen, kept for the View screens. */
    var navigator: MessengerNavigator? = null
        private set

    enum class Screen { HOME, CHAT }

    /** CHAT while a chat screen is shown, else HOME. */
    var screen = Screen.HOME
    var lastOutboxRevision = 0L
    /**
     * Obtained through ViewModelProvider, so it outlives a configuration change, unlike the lazily
     * built screens below, which belong to this activity instance.
     */
    internal val chatComposerModel by lazy { ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[ChatComposerModel::class.java] }
    internal val chats by lazy { ChatsScreen(this) }
    /**
     * Null while no chat screen is open; the render and apply helpers below then do nothing.
     */
    internal var openChat: ChatScreen? = null
    internal val voiceNotes by lazy { VoiceNotes(this) }

    /** The voice bubble whose note plays (or loads) now, and where that playback is. */
    internal var activeVoiceBubble: VoiceNoteView? = null
    var voicePlaybackPositionMs = 0L
    var voicePlaybackDurationMs = 0L

    /** Whether a playback callback belongs to the current play request (else it is dropped). */
    internal fun isVoicePlaybackCurrent(generation: Long, conversationId: String, eventId: String, token: String, requestDevice: String, requestDatabase: String, requestKey: String) =
        voiceNotes.isCurrent(generation, conversationId, eventId, token, requestDevice, requestDatabase, requestKey)

    fun stopVoicePlayback() = voiceNotes.stopPlayback()

    fun failVoicePlayback(message: String) = voiceNotes.failPlayback(message)

    internal val attachments by lazy { ChatAttachments(this) }
    /**
     * Posts work to the main thread from callbacks that may run on other threads.
     */
    val uiHandler = android.os.Handler(android.os.Looper.getMainLooper())

    internal val calls by lazy { CallScreen(this) }

    fun renderConversationList() = chats.render()

    /** The chat organization of the signed-in device, while the activity lives. */
    internal var organizationOwner: OrganizationOwner? = null
    /**
     * The device that organizationOwner was built for; watchOrganization reuses the owner only
     * while the signed-in device matches this.
     */
    private var organizationDevice: String? = null
    private val organizationRefresh by lazy { OrganizationRefreshOwner(this) }
    /** The organization the Chats tab shows: the pending change, else the server's. */
    var organizationDocument = OrganizationDocument()
    /** The server's clock as of its last sample, for the mutes of the unread badges. */
    val badgeClock = OrganizationServerClock(ElapsedRealtimeClock)
    var badgeClockSample = 0L
    var composeRevision = 0

    fun updateOrganizationFilter() = chats.updateFilter()

    fun updateArchiveFeedback() = chats.updateArchiveFeedback()

    /** Refreshes the organization in the background, at most once a minute per device. */
    fun requestOrganizationRefresh(credentials: SessionCredentials) =
        organizationRefresh.request(databasePath, credentials.deviceId, credentials.accessToken)

    /** Follows the signed-in device's organization: loads and syncs it, then applies each state. */
    private suspend fun watchOrganization() = snapshotFlow { session?.deviceId }.collectLatest { device ->
        device ?: return@collectLatest
        // Reuses the owner for the same device; otherwise resolves the account on IO, and any
        // exception or a response without ok=true drops this emission and leaves the previous
        // owner in place.
        val owner = organizationOwner?.takeIf { organizationDevice == device } ?: run {
            val account = withContext(Dispatchers.IO) { runCatching { resolveOrganizationAccountJson(this@MainActivity, device) }.getOrNull() }
            if (account?.optBoolean("ok") != true) return@collectLatest
            // The old owner is closed only after the new account has resolved, so a failed lookup
            // never leaves the activity without one.
            organizationOwner?.close()
            val scope = OrganizationScope(databasePath, account.getJSONObject("state").getString("userId"), device)
            // The token supplier reads the store on every call, so the owner always sends the
            // latest refreshed token rather than the one current at construction.
            OrganizationOwner(scope, NativeOrganizationRepository(this), lifecycleScope) { sessionStore.load()?.accessToken }
                .also { organizationOwner = it; organizationDevice = device }
        }
        // collectOrganizationState keeps running until collectLatest cancels it for a new device
        // or the lifecycle drops below STARTED.
        owner.loadAndSync()
        collectOrganizationState(owner, this, device)
    }

    fun requestSync() = chats.requestSync()

    fun selectedConversation(): String? = openChat?.conversationId

    /**
     * Renders only when the open chat is the given conversation; updates for any other
     * conversation are ignored here.
     */
    fun renderMessages(conversationId: String?) {
        openChat?.takeIf { it.conversationId == conversationId }?.render()
    }

    fun applyComposerDraft() {
        openChat?.applyDraft()
    }

    internal val messageEditModel by lazy { ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MessageEditModel::class.java] }

    /** The open chat's inline edit field, and whether the model's edit is being put into it. */
    internal var messageEditInput: EditText? = null
    internal var applyingMessageEdit = false

    fun captureMessageEditSelection() {
        val input = messageEditInput ?: return
        // Skipped while the model's own edit is being written into the field, so that write does
        // not feed back into the model as a user edit.
        if (!applyingMessageEdit) messageEditModel.editText(input.text.toString(), input.selectionStart, input.selectionEnd)
    }

    fun renderMessageEdit() {
        openChat?.renderEdit()
    }

    /** The open chat's conversation search, rendered through watchConversationSearch. */
    internal val conversationSearch by lazy { ViewModelProvider(this)[LocalConversationSearchModel::class.java] }

    fun renderConversationSearch() {
        openChat?.renderSearch()
    }

    /**
     * Compose state: assigning it recomposes setContent (auth or main screen) and makes
     * snapshotFlow in watchOrganization emit the new device id.
     */
    private var session by mutableStateOf<SessionCredentials?>(null)
    internal var chatsUnreadCount by mutableIntStateOf(0)
    internal var animationsEnabled by mutableStateOf(true)
        private set
    /**
     * The sign-in steps: WELCOME leads to ACTIVATE or LINK, and the back action of either returns
     * to WELCOME with the error and link step reset.
     */
    private var auth by mutableStateOf(AuthStep.WELCOME)
    private var authBusy by mutableStateOf(false)
    private var authError by mutableStateOf<String?>(null)
    private var linkStep by mutableStateOf<DeviceLinkStep>(DeviceLinkStep.Entry)

    private enum class AuthStep { WELCOME, ACTIVATE, LINK }

    internal val updateCoordinator by lazy { UpdateCoordinator(this) }
    /**
     * Kept as one stored lambda so onDestroy can compare it by identity with the application's
     * listener.
     */
    private val automaticUpdateCheck: (Long) -> Unit = { updateCoordinator.requestAutomaticCheck(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        effectPolicy = EffectPolicy(this, AppPreferences(this)).also { it.start() }
        // Loaded before setContent so the first frame already shows the right screen.
        session = sessionStore.load()
        // Each watcher has its own repeatOnLifecycle block: it is cancelled when the activity
        // stops and relaunched when it starts again.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchAnimationsEnabled() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchComposerState() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchOrganization() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { collectMessageEdits(this@MainActivity) } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchMessageEditAcceptance() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchConversationSearch() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchRealtime() } }
        // At this point no navigator exists yet, so a chat requested by a notification is only
        // remembered and opened later by onNavigatorAvailable.
        openRequestedChat(intent)
        if (session != null) attachments.offerRecovery()
        updateCoordinator.register()
        // At RESUMED, not in onResume (where the lifecycle still reads STARTED), so a dialog queued before it is shown.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.RESUMED) { updateCoordinator.resumePendingUpdate() } }
        (application as MessengerApplication).automaticUpdateListener = automaticUpdateCheck
        openUpdateFrom(intent)
        setContent {
            MessengerTheme(themeMode) {
                if (session == null) AuthScreens() else MainScreen()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent delivered to this activity goes through the same two handlers as the
        // launching one.
        openRequestedChat(intent)
        openUpdateFrom(intent)
    }

    /** The chat that a tapped notification asked for, opened once the signed-in screen's navigator is there. */
    private var requestedChat: String? = null

    private fun openRequestedChat(intent: Intent?) {
        // The extra is removed after reading, so a later read of this same Intent object does not
        // open the chat again.
        intent?.getStringExtra(MessageNotifications.EXTRA_CONVERSATION)?.let {
            requestedChat = it
            intent.removeExtra(MessageNotifications.EXTRA_CONVERSATION)
        }
        // Without a navigator the id stays in requestedChat; onNavigatorAvailable calls this again
        // with a null intent to open it.
        val navigator = navigator ?: return
        requestedChat?.let { navigator.navigate(ChatRoute(it)) }
        requestedChat = null
    }

    override fun onDestroy() {
        historyTransfer.close()
        val app = application as MessengerApplication
        // Identity check: if another activity has already installed its listener, that one is left
        // alone.
        if (app.automaticUpdateListener === automaticUpdateCheck) app.automaticUpdateListener = null
        updateCoordinator.close()
        voiceNotes.cancelRecording()
        voiceNotes.stopPlayback()
        effectPolicy.close()
        organizationOwner?.close()
        organizationRefresh.close()
        calls.close()
        super.onDestroy()
    }

    /** The update notification opens the app with [UpdateNotifications.EXTRA_OPEN_UPDATE]: check now. */
    private fun openUpdateFrom(intent: Intent?) {
        if (intent?.getBooleanExtra(UpdateNotifications.EXTRA_OPEN_UPDATE, false) == true) updateCoordinator.checkManually()
    }

    fun checkForUpdates() {
        // The toast acknowledges the tap at once; checkManually then runs the actual check.
        Toast.makeText(this, R.string.check_new_version, Toast.LENGTH_SHORT).show()
        updateCoordinator.checkManually()
    }

    fun applyConversationMotionPolicy(enabled: Boolean) {
        animationsEnabled = enabled
        // The open chat's timeline gets the value directly as well, besides the Compose state read
        // by the navigation.
        openChat?.timeline?.animationsEnabled = enabled
    }

    /**
     * Back gestures are refused once the activity is finishing.
     */
    fun canStartNavigationGesture(): Boolean = !isFinishing

    /**
     * Runs a core call that sends the access token: the session is refreshed first when it is
     * due, and once more when the core reports the token expired.
     */
    fun <T> withFreshSession(call: (SessionCredentials) -> T): T {
        // refreshIfNeeded returning null means no stored session, which is reported as a
        // MessengerApiException.
        val credentials = SessionRefreshCoordinator.refreshIfNeeded(sessionStore)?.credentials
            ?: throw MessengerApiException("no session")
        return try {
            call(credentials)
        } catch (error: MessengerApiException) {
            // Only an error whose message contains "token expired" is retried, and only once, with
            // a forced refresh; if that refresh yields nothing, the original error is rethrown.
            if (error.message?.contains("token expired") != true) throw error
            // The call runs on the caller's thread, so it may run twice in total: first with the
            // current credentials, then with the force-refreshed ones.
            call(SessionRefreshCoordinator.forceRefresh(sessionStore)?.credentials ?: throw error)
        }.also { session = sessionStore.load() }
    }

    @Composable
    private fun MainScreen() {
        // The session can be null for one composition after sign-out; then nothing is drawn.
        val current = session ?: return
        val preferences = remember { AppPreferences(this) }
        // Wrapped to return Unit so the same lambda fits every onBack parameter.
        val back = { navigator?.navigateUp(); Unit }
        MessengerNavigation(
            initialRoute = RootTabsRoute,
            chatsUnreadCount = chatsUnreadCount,
            animationsEnabled = animationsEnabled,
            onNavigatorAvailable = { navigator = it; openRequestedChat(null) },
            viewFactory = ::createLegacyView,
            profileContent = {
                TelegramProfileScreen(
                    current.displayName, current.deviceId, profileReselect, animationsEnabled,
                    ProfileDialogAction(this), ShowDevicesAction(this),
                    { navigator?.selectTopLevel(TopLevelDestination.SETTINGS) }, LogoutAction(this),
                )
            },
            settingsContent = {
                TelegramSettingsScreen(
                    packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(), settingsReselect, animationsEnabled,
                    onNotifications = { navigator?.navigate(NotificationSettingsRoute) },
                    onPrivacy = { navigator?.navigate(PrivacySettingsRoute) },
                    onDevices = SettingsShowDevicesAction(this),
                    onChatSettings = SettingsDialogAction(this),
                    onStorage = { navigator?.navigate(StorageSettingsRoute) },
                    onUpdates = ::checkForUpdates,
                    onDiagnostics = { navigator?.navigate(DiagnosticsRoute) },
                    onAbout = ProductWebsiteAction(this),
                )
            },
            historyTransferContent = { historyTransferCoordinator()?.let { HistoryTransferContent(it, back) } },
            notificationSettingsContent = {
                NotificationSettingsScreen(
                    preferences.notifications(current.deviceId), permissionState(), back,
                    { preferences.saveNotifications(current.deviceId, it) },
                    RequestPermissionsAction(this), AppSettingsAction(this),
                    categorySettings = {
                        NotificationCategorySettings(current.deviceId, cachedChats().map { (id, title, kind) -> NotificationChat(id, title, AutoDownloadPolicy.chat(kind)) })
                    },
                )
            },
            privacySettingsContent = {
                PrivacySettingsScreen(
                    preferences.privacy(), permissionState(), back, { preferences.save(it) },
                    PrivacyRequestPermissionsAction(this), PrivacyAppSettingsAction(this), PrivacyShowDevicesAction(this),
                )
            },
            storageSettingsContent = {
                var cacheBytes by remember { mutableLongStateOf(cacheDir.walkBottomUp().sumOf { it.length() }) }
                StorageSettingsScreen(
                    preferences.data(), Formatter.formatShortFileSize(this, cacheBytes), back, { preferences.save(it) },
                    onClearCache = { clearCache { cacheBytes = it } },
                    effects = preferences.effectPreferences(),
                    onEffectsSave = { preferences.save(it) },
                    managedCache = {
                        val chats = cachedChats()
                        ManagedCacheSettings()
                        CacheRetentionSettings(current.deviceId, chats.map { (id, title, kind) -> CacheChat(id, title, cacheChatKind(kind)) })
                        GalleryAutoSaveSettings(current.deviceId, chats.map { (id, title, kind) -> GalleryExportChat(id, title, AutoDownloadPolicy.chat(kind)) })
                    },
                )
            },
            diagnosticsContent = { DiagnosticsScreen(onBack = back, onLogs = { navigator?.navigate(LogsRoute) }) },
            logsContent = { LogsScreen(store = AppLog.store, onBack = back, onOpen = { navigator?.navigate(LogDetailRoute(it)) }) },
            logDetailContent = { LogDetailScreen(store = AppLog.store, logId = it, onBack = back) },
            onTopLevelReselected = { destination ->
                when (destination) {
                    // The counters only grow; the profile and settings screens get the new value
                    // each time their tab is tapped again.
                    TopLevelDestination.PROFILE -> profileReselect++
                    TopLevelDestination.SETTINGS -> settingsReselect++
                    else -> Unit
                }
            },
            canStartBackGesture = NavigationGestureCheck(this),
        )
    }

    /** Builds the View of a legacy route. */
    private fun createLegacyView(route: MessengerRoute): View = when (route) {
        // Routes still built as Views; any other route that reaches here gets an empty View.
        DevicesRoute -> createDevicesView()
        ChatsRoute -> chats.createView()
        ContactsRoute -> ContactsScreen(this).createView()
        is ChatRoute -> ChatScreen(this, route.conversationId).createView()
        else -> View(this)
    }

    @Composable
    private fun AuthScreens() {
        // Leaving activation or linking resets the error and the link step, so a return visit
        // starts clean.
        val back = { auth = AuthStep.WELCOME; authError = null; linkStep = DeviceLinkStep.Entry }
        when (auth) {
            AuthStep.WELCOME -> WelcomeScreen(onContinue = { auth = AuthStep.ACTIVATE }, onLinkExisting = { auth = AuthStep.LINK })
            AuthStep.ACTIVATE -> ActivationScreen(authBusy, authError, ::activate, back)
            // The link screen gets both stages: claiming with a code, then comparing the security
            // code.
            AuthStep.LINK -> LinkDeviceScreen(linkStep, authError, ::claimDeviceLink, ::compareSecurityCode, back)
        }
    }

    private fun activate(name: String, invite: String) {
        // Busy is set before the launch so the activation screen disables input at once.
        authBusy = true
        authError = null
        lifecycleScope.launch {
            // Activation runs on IO; its credentials go to signIn, and any failure shows its
            // message, or an empty string when it has none.
            runCatching { withContext(Dispatchers.IO) { MessengerRepository(databasePath).activate(invite, name) } }
                .onSuccess(::signIn)
                .onFailure { authError = it.message.orEmpty() }
            // Reset after either outcome, because it runs after the runCatching chain inside the
            // coroutine.
            authBusy = false
        }
    }

    private var linkId: String? = null
    private var linkPickleKey: String? = null

    private fun claimDeviceLink(deviceName: String, code: String) {
        // A new random pickle key for every claim attempt; it is kept only when the claim
        // succeeds.
        val pickleKey = SecureStore.randomKeyHex()
        linkStep = DeviceLinkStep.Claiming
        authError = null
        lifecycleScope.launch {
            // The native bridge answers with a JSON string, parsed here on the IO thread.
            val response = withContext(Dispatchers.IO) {
                JSONObject(NativeBridge.claimDeviceLink(databasePath, pickleKey, deviceName, "android", code))
            }
            val securityCode = response.optString("security_code")
            when {
                // A response without ok=true shows the bridge's error under the generic failure
                // text.
                !response.optBoolean("ok") -> linkFailed(getString(R.string.device_link_failed) + "\n" + response.optString("error"))
                // A successful response is still refused when link_id or security_code is missing
                // or empty.
                response.optString("link_id").isEmpty() || securityCode.isEmpty() -> linkFailed(getString(R.string.device_link_invalid_response))
                else -> {
                    linkId = response.getString("link_id")
                    linkPickleKey = pickleKey
                    linkStep = DeviceLinkStep.Compare(securityCode)
                }
            }
        }
    }

    /** Advances the link with the user's comparison until the source approves it or it ends. */
    private fun compareSecurityCode(match: Boolean) {
        // Returns silently if no claim is pending, for example after linkFailed cleared linkId.
        val id = linkId ?: return
        val pickleKey = linkPickleKey ?: return
        linkStep = DeviceLinkStep.Waiting
        lifecycleScope.launch {
            // Polls until the link resolves: each round sends the user's comparison again and
            // waits for the bridge's answer.
            while (true) {
                val response = withContext(Dispatchers.IO) {
                    JSONObject(NativeBridge.advanceTargetDeviceLink(databasePath, pickleKey, id, match))
                }
                when {
                    // Each terminal case returns from the coroutine, which ends the polling loop.
                    !response.optBoolean("ok") -> return@launch linkFailed(getString(R.string.device_link_failed) + "\n" + response.optString("error"))
                    // The states cancelled and expired are terminal and send the user back to the
                    // code entry.
                    response.optString("state") in setOf("cancelled", "expired") -> return@launch linkFailed(getString(R.string.device_link_terminal))
                    // Once completed, the new device's credentials are built from the response and
                    // the pickle key used for the claim; empty optional fields become null.
                    response.optBoolean("completed") -> return@launch signIn(
                        SessionCredentials(
                            accessToken = response.getString("access_token"),
                            deviceId = response.getString("device_id"),
                            pickleKey = pickleKey,
                            displayName = response.optString("display_name"),
                            refreshToken = response.optString("refresh_token").ifEmpty { null },
                            accessExpiresAt = response.optString("access_expires_at").ifEmpty { null },
                            refreshExpiresAt = response.optString("refresh_expires_at").ifEmpty { null },
                        ),
                    )
                }
                // Any other response waits LINK_POLL_MS (1,000 ms) and asks again, so a source
                // that takes 5 s to approve costs about five rounds.
                delay(LINK_POLL_MS)
            }
        }
    }

    private fun linkFailed(message: String) {
        // Clearing linkId makes a later compareSecurityCode call a no-op until a new claim
        // succeeds.
        linkId = null
        linkStep = DeviceLinkStep.Entry
        authError = message
    }

    private fun signIn(credentials: SessionCredentials) {
        // Saves, then reloads so the state holds what the store returns rather than the argument.
        sessionStore.save(credentials)
        session = sessionStore.load()
        // Resets the sign-in steps so a later sign-out starts again at the welcome screen.
        auth = AuthStep.WELCOME
        authError = null
        linkStep = DeviceLinkStep.Entry
    }

    override fun attachBaseContext(newBase: Context) {
        // Below API 33 the base context is wrapped with SettingsLocale; from API 33 on it is
        // passed through unchanged.
        super.attachBaseContext(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) SettingsLocale.wrap(newBase) else newBase)
    }

    private var profileReselect by mutableIntStateOf(0)
    private var settingsReselect by mutableIntStateOf(0)

    /** The cached conversations as (id, title, kind), for the settings that list chats. */
    private fun cachedChats(): List<Triple<String, String, String>> {
        // Returns an empty list while signed out or when the cached load throws.
        val credentials = session ?: return emptyList()
        val conversations = runCatching { MessengerRepository(databasePath).loadCached(credentials, 0) }.getOrNull() ?: return emptyList()
        // Title and kind fall back to empty strings through optString; an empty kind later maps to
        // the private cache category.
        return (0 until conversations.length()).map { conversations.getJSONObject(it) }
            .map { Triple(it.getString("id"), it.optString("title"), it.optString("kind")) }
    }

    private fun permissionState() = PermissionUiState(
        microphoneGranted = granted(Manifest.permission.RECORD_AUDIO),
        notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS),
        nearbyDevicesGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.NEARBY_WIFI_DEVICES),
    )

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Empties the cache directory off the main thread and reports the bytes left. */
    private fun clearCache(done: (Long) -> Unit) {
        lifecycleScope.launch {
            val left = withContext(Dispatchers.IO) {
                // Deletes the directory's contents but keeps the directory itself, then measures
                // what is left, such as files that could not be deleted.
                cacheDir.listFiles().orEmpty().forEach { it.deleteRecursively() }
                cacheDir.walkBottomUp().sumOf { it.length() }
            }
            // Runs back on the main thread, after withContext returns.
            done(left)
        }
    }

    /**
     * The result is ignored; the settings screens read permissionState again when they compose.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    /** Takes the photo that the system picker returns to the open wallpaper settings. */
    internal var onWallpaperPhoto: ((Uri) -> Unit)? = null
    /**
     * A cancelled pick returns a null Uri and is ignored, as is a pick when no wallpaper screen
     * has set a handler.
     */
    internal val wallpaperPhotoPicker = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { onWallpaperPhoto?.invoke(it) } }
    private var pickingFor: String? = null
    private val attachmentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val conversation = pickingFor ?: selectedConversation()
        if (uri != null && conversation != null) attachments.stage(uri, conversation)
    }

    /** Opens the system picker for the attachment sheet's section: photo or video, audio, any file. */
    fun beginAttachmentSelection(index: Int) {
        // With no chat open, nothing is launched. The index selects from ATTACHMENT_TYPES: 0
        // photos and videos, 1 audio, 2 any file.
        pickingFor = selectedConversation() ?: return
        try {
            attachmentPicker.launch(ATTACHMENT_TYPES[index])
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.attachment_picker_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    fun requestRequiredPermissions() {
        // Asks for every manifest permission whose protection level is dangerous and that is not
        // yet granted; a permission whose info cannot be read counts as not dangerous.
        val wanted = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
            .filter { runCatching { packageManager.getPermissionInfo(it, 0).protection == PermissionInfo.PROTECTION_DANGEROUS }.getOrDefault(false) }
            .filterNot(::granted)
        // Nothing is launched when everything is already granted.
        if (wanted.isNotEmpty()) permissionRequest.launch(wanted.toTypedArray())
    }

    fun openApplicationSettings() {
        try {
            // Opens the system details page for this package.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.settings_open_error, Toast.LENGTH_SHORT).show()
        }
    }

    fun openProductWebsite() {
        // open returns false when no browser could be opened; the toast reports it.
        if (!ExternalBrowser(this, AppPreferences(this)).open(PRODUCT_WEBSITE)) {
            Toast.makeText(this, R.string.website_open_error, Toast.LENGTH_SHORT).show()
        }
    }

    fun showDevices() {
        navigator?.navigate(DevicesRoute)
    }

    /** The history transfer of the signed-in account's storage; a new account gets a new one. */
    private val historyTransfer = HistoryTransferScopeOwner<HistoryTransferCoordinator>()

    internal fun historyTransferCoordinator(): HistoryTransferCoordinator? {
        val current = session ?: return null
        // The scope identifies the account's storage by database path, device and pickle key.
        val scope = HistoryTransferScope(databasePath, current.deviceId, current.pickleKey)
        historyTransfer.establish(scope)
        // establish is called with the scope before get, which builds the coordinator through the
        // lambda when it does not have one for this scope.
        return historyTransfer.get(scope) { HistoryTransferCoordinator(this, it.databasePath, it.pickleKey, it.deviceId) }
    }

    /** Settings → chat settings: theme, message appearance and wallpaper (MainActivityChatSettings.kt). */
    fun showSettingsDialog() = showChatSettings()

    /** A dialog in the stored theme's colours. */
    internal fun dialog() = CaptureProtectedDialogBuilder(this, if (darkTheme) R.style.AppDialogTheme_Dark else R.style.AppDialogTheme, window)

    fun showProfileDialog() {
        val current = session ?: return
        val input = EditText(this).apply {
            setText(current.displayName)
            setHint(R.string.enter_name)
            setSingleLine()
        }
        val dialog = dialog()
            .setTitle(R.string.edit_profile)
            .setMessage(R.string.nickname_local_hint)
            .setView(input)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The dialog's buttons exist only once it is shown, so the save listener is attached here
        // instead of through setPositiveButton.
        dialog.setOnShowListener {
            // The button keeps the dialog open when the name is refused.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text.toString().trim()
                // A name that is empty after trimming is refused and the dialog stays open.
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.profile_save_error, Toast.LENGTH_SHORT).show()
                } else {
                    sessionStore.save(current.copy(displayName = name))
                    // Reloading the session recomposes the profile screen with the new name.
                    session = sessionStore.load()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    fun confirmLogout() {
        // Logout runs only after this confirmation.
        dialog()
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_confirmation)
            .setPositiveButton(R.string.logout) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Removes this device from the account; the local sign-out happens even when that fails. */
    private fun logout() {
        lifecycleScope.launch {
            val removed = withContext(Dispatchers.IO) {
                // runCatching turns any exception, from the refresh or the removal, into removed =
                // false.
                runCatching {
                    withFreshSession {
                        ApiResponseParser.requireSuccess(NativeBridge.removeCurrentAccountDevice(databasePath, it.accessToken, it.deviceId, it.pickleKey))
                    }
                }.isSuccess
            }
            // Either way the local session ends; only the message says whether the server removal
            // worked.
            endLocalSession(if (removed) R.string.logout_complete else R.string.logout_local_only)
        }
    }

    /** This device was deactivated from another one: its session goes and the welcome screen shows. */
    fun deviceDeactivated() = endLocalSession(R.string.device_deactivated)

    /** The local sign-out: the session goes, the welcome screen shows and [message] says why. */
    private fun endLocalSession(message: Int) {
        // Clearing the store and the state switches to the auth screens on the next recomposition.
        sessionStore.clearSession()
        session = null
        // Without a navigator, a notification tap waits in requestedChat until the next signed-in
        // screen provides one.
        navigator = null
        historyTransfer.logout()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * The wait between polls while the linking source decides, in milliseconds.
         */
        const val LINK_POLL_MS = 1_000L
        const val PRODUCT_WEBSITE = "https://messenger.example/"
        /**
         * Indexed by beginAttachmentSelection; each inner array is the set of MIME types offered
         * to the document picker.
         */
        val ATTACHMENT_TYPES = arrayOf(arrayOf("image/*", "video/*"), arrayOf("audio/*"), arrayOf("*/*"))
    }
}

/** The cache's retention category of a conversation kind (direct chats are private). */
internal fun cacheChatKind(kind: String): CacheChatKind = when (kind) {
    "group" -> CacheChatKind.GROUP
    "channel" -> CacheChatKind.CHANNEL
    else -> CacheChatKind.PRIVATE
}
