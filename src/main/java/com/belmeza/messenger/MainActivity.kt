package com.belmeza.messenger

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.MessengerApiException
import com.belmeza.messenger.data.MessengerRepository
import com.belmeza.messenger.data.SessionCredentials
import com.belmeza.messenger.data.SessionRefreshCoordinator
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.ui.auth.ActivationScreen
import com.belmeza.messenger.ui.auth.DeviceLinkStep
import com.belmeza.messenger.ui.auth.LinkDeviceScreen
import com.belmeza.messenger.ui.auth.WelcomeScreen
import com.belmeza.messenger.ui.chat.ChatComposerModel
import com.belmeza.messenger.ui.navigation.ChatRoute
import com.belmeza.messenger.ui.navigation.ChatsRoute
import com.belmeza.messenger.ui.navigation.ContactsRoute
import com.belmeza.messenger.ui.navigation.MessengerNavigation
import com.belmeza.messenger.ui.navigation.MessengerNavigator
import com.belmeza.messenger.ui.navigation.MessengerRoute
import com.belmeza.messenger.ui.navigation.RootTabsRoute
import com.belmeza.messenger.ui.settings.EffectPolicy
import com.belmeza.messenger.ui.theme.MessengerTheme
import com.belmeza.messenger.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    val sessionStore by lazy { SessionStore(SecureStore(this)) }
    val databasePath: String get() = File(filesDir, "client.sqlite3").absolutePath
    val deviceId: String? get() = session?.deviceId
    lateinit var effectPolicy: EffectPolicy
        private set

    /** The navigator of the signed-in screen, kept for the View screens. */
    var navigator: MessengerNavigator? = null
        private set

    enum class Screen { HOME, CHAT }

    /** CHAT while a chat screen is shown, else HOME. */
    var screen = Screen.HOME
    var lastOutboxRevision = 0L
    internal val chatComposerModel by lazy { ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[ChatComposerModel::class.java] }
    internal val chats by lazy { ChatsScreen(this) }
    internal var openChat: ChatScreen? = null

    fun renderConversationList() = chats.render()

    fun requestSync() = chats.requestSync()

    fun selectedConversation(): String? = openChat?.conversationId

    fun renderMessages(conversationId: String?) {
        openChat?.takeIf { it.conversationId == conversationId }?.render()
    }

    fun applyPilotDraft() {
        openChat?.applyDraft()
    }

    private var session by mutableStateOf<SessionCredentials?>(null)
    internal var chatsUnreadCount by mutableIntStateOf(0)
    internal var animationsEnabled by mutableStateOf(true)
        private set
    private var auth by mutableStateOf(AuthStep.WELCOME)
    private var authBusy by mutableStateOf(false)
    private var authError by mutableStateOf<String?>(null)
    private var linkStep by mutableStateOf<DeviceLinkStep>(DeviceLinkStep.Entry)

    private enum class AuthStep { WELCOME, ACTIVATE, LINK }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        effectPolicy = EffectPolicy(this, AppPreferences(this)).also { it.start() }
        session = sessionStore.load()
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchAnimationsEnabled() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { watchComposerState() } }
        setContent {
            MessengerTheme(ThemeMode.valueOf(sessionStore.loadThemeMode().uppercase())) {
                if (session == null) AuthScreens() else MainScreen()
            }
        }
    }

    override fun onDestroy() {
        effectPolicy.close()
        super.onDestroy()
    }

    fun applyConversationMotionPolicy(enabled: Boolean) {
        animationsEnabled = enabled
        openChat?.timeline?.animationsEnabled = enabled
    }

    fun canStartNavigationGesture(): Boolean = !isFinishing

    /**
     * Runs a core call that sends the access token: the session is refreshed first when it is
     * due, and once more when the core reports the token expired.
     */
    fun <T> withFreshSession(call: (SessionCredentials) -> T): T {
        val credentials = SessionRefreshCoordinator.refreshIfNeeded(sessionStore)?.credentials
            ?: throw MessengerApiException("no session")
        return try {
            call(credentials)
        } catch (error: MessengerApiException) {
            if (error.message?.contains("token expired") != true) throw error
            call(SessionRefreshCoordinator.forceRefresh(sessionStore)?.credentials ?: throw error)
        }.also { session = sessionStore.load() }
    }

    @Composable
    private fun MainScreen() {
        MessengerNavigation(
            initialRoute = RootTabsRoute,
            chatsUnreadCount = chatsUnreadCount,
            animationsEnabled = animationsEnabled,
            onNavigatorAvailable = { navigator = it },
            viewFactory = ::createLegacyView,
            profileContent = {},
            settingsContent = {},
            historyTransferContent = {},
            notificationSettingsContent = {},
            privacySettingsContent = {},
            storageSettingsContent = {},
            diagnosticsContent = {},
            logsContent = {},
            logDetailContent = {},
            canStartBackGesture = NavigationGestureCheck(this),
        )
    }

    /** Builds the View of a legacy route. */
    private fun createLegacyView(route: MessengerRoute): View = when (route) {
        ChatsRoute -> chats.createView()
        ContactsRoute -> ContactsScreen(this).createView()
        is ChatRoute -> ChatScreen(this, route.conversationId).createView()
        else -> View(this)
    }

    @Composable
    private fun AuthScreens() {
        val back = { auth = AuthStep.WELCOME; authError = null; linkStep = DeviceLinkStep.Entry }
        when (auth) {
            AuthStep.WELCOME -> WelcomeScreen(onContinue = { auth = AuthStep.ACTIVATE }, onLinkExisting = { auth = AuthStep.LINK })
            AuthStep.ACTIVATE -> ActivationScreen(authBusy, authError, ::activate, back)
            AuthStep.LINK -> LinkDeviceScreen(linkStep, authError, ::claimDeviceLink, ::compareSecurityCode, back)
        }
    }

    private fun activate(name: String, invite: String) {
        authBusy = true
        authError = null
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { MessengerRepository(databasePath).activate(invite, name) } }
                .onSuccess(::signIn)
                .onFailure { authError = it.message.orEmpty() }
            authBusy = false
        }
    }

    private var linkId: String? = null
    private var linkPickleKey: String? = null

    private fun claimDeviceLink(deviceName: String, code: String) {
        val pickleKey = SecureStore.randomKeyHex()
        linkStep = DeviceLinkStep.Claiming
        authError = null
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                JSONObject(NativeBridge.claimDeviceLink(databasePath, pickleKey, deviceName, "android", code))
            }
            val securityCode = response.optString("security_code")
            when {
                !response.optBoolean("ok") -> linkFailed(getString(R.string.device_link_failed) + "\n" + response.optString("error"))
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
        val id = linkId ?: return
        val pickleKey = linkPickleKey ?: return
        linkStep = DeviceLinkStep.Waiting
        lifecycleScope.launch {
            while (true) {
                val response = withContext(Dispatchers.IO) {
                    JSONObject(NativeBridge.advanceTargetDeviceLink(databasePath, pickleKey, id, match))
                }
                when {
                    !response.optBoolean("ok") -> return@launch linkFailed(getString(R.string.device_link_failed) + "\n" + response.optString("error"))
                    response.optString("state") in setOf("cancelled", "expired") -> return@launch linkFailed(getString(R.string.device_link_terminal))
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
                delay(LINK_POLL_MS)
            }
        }
    }

    private fun linkFailed(message: String) {
        linkId = null
        linkStep = DeviceLinkStep.Entry
        authError = message
    }

    private fun signIn(credentials: SessionCredentials) {
        sessionStore.save(credentials)
        session = sessionStore.load()
        auth = AuthStep.WELCOME
        authError = null
        linkStep = DeviceLinkStep.Entry
    }

    private companion object {
        const val LINK_POLL_MS = 1_000L
    }
}
