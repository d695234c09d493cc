/*
 * Builds two Compose screens for the account tab: a profile page and a settings page. The profile
 * screen keeps one saveable details flag that drives both the avatar size animation and the
 * expanding device-id block, so they change together. Motion on this page runs only when the
 * caller's flag and the system animator setting both allow it; otherwise durations drop to zero
 * and changes are instant. A positive reselect signal scrolls the page back to the top. The
 * settings screen wraps EnterpriseProfileScreen in a themed surface and forwards its navigation
 * callbacks to it.
 */
package com.belmeza.messenger.ui.settings

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsDangerRow
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsGroupDivider
import com.belmeza.messenger.ui.components.settings.SettingsNavigationRow
import com.belmeza.messenger.ui.theme.TelegramPresentation
import java.util.Locale

@Composable
fun TelegramProfileScreen(
    displayName: String,
    deviceId: String,
    reselectSignal: Int,
    animationsEnabled: Boolean,
    onEditProfile: () -> Unit,
    onDevices: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Owned here so the reselect effect below can drive the same scroll state the column uses.
    val scroll = rememberScrollState()
    // Saveable, so the expanded state survives configuration changes and activity recreation.
    var details by rememberSaveable { mutableStateOf(false) }
    // ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is zero,
    // so the in-app toggle cannot override a device-wide choice to turn off animations.
    val motion = animationsEnabled && ValueAnimator.areAnimatorsEnabled()
    // The avatar grows from 84 to 112 dp when details open. With motion off the tween lasts 0 ms,
    // so the size jumps straight to its target.
    val avatarSize by animateDpAsState(
        targetValue = if (details) 112.dp else 84.dp,
        animationSpec = tween(
            durationMillis = if (motion) 420 else 0,
            easing = TelegramPresentation.easeOutQuint,
        ),
        label = "profileAvatarSize",
    )
    // Keyed on the signal, so each new value restarts the effect. The effect also runs on first
    // composition, so a value of 0 must be skipped or the screen would scroll on every entry.
    LaunchedEffect(reselectSignal) {
        if (reselectSignal > 0) {
            if (motion) scroll.animateScrollTo(0) else scroll.scrollTo(0)
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header block sits on the surface colour, so it stands apart from the
            // background-coloured settings groups below it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            Box(
                modifier = Modifier.size(avatarSize).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // Locale.ROOT keeps casing independent of the device language. For example, "
                // anna" gives "A", and a blank name falls back to "N".
                val initial = displayName.trim().firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "N"
                Text(initial, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.headlineLarge)
            }
            // Lets the user select and copy the name. The heading semantics let screen readers
            // jump to it.
            SelectionContainer {
                Text(
                    displayName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.semantics { heading() },
                )
            }
            TextButton(
                onClick = onEditProfile,
            ) {
                Text(stringResource(R.string.edit_profile))
            }
            // Flips the same flag that drives the avatar size and the details block, so all three
            // update together.
            TextButton(
                onClick = { details = !details },
            ) {
                Text(stringResource(if (details) R.string.parity_hide_account_details else R.string.parity_account_details))
            }
            // Uses the same duration, zero delay and easing as the avatar animation, so the block
            // expands in step with the avatar growth.
            AnimatedVisibility(
                visible = details,
                enter = expandVertically(animationSpec = tween(if (motion) 420 else 0, 0, TelegramPresentation.easeOutQuint)),
                exit = shrinkVertically(animationSpec = tween(if (motion) 420 else 0, 0, TelegramPresentation.easeOutQuint)),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.parity_device_id), style = MaterialTheme.typography.labelMedium)
                    // Makes the device id selectable so it can be copied.
                    SelectionContainer {
                        Text(deviceId, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            }
            Spacer(Modifier.height(16.dp))
            SettingsGroup {
                // Both rows only invoke the caller's callbacks; navigation is left to the caller.
                SettingsNavigationRow(R.drawable.ic_devices, stringResource(R.string.account_devices), stringResource(R.string.settings_manage_active_devices), onDevices)
                SettingsGroupDivider()
                SettingsNavigationRow(R.drawable.ic_pulse_settings, stringResource(R.string.settings_settings), stringResource(R.string.parity_settings_summary), onSettings)
            }
            Spacer(Modifier.height(16.dp))
            SettingsGroup {
                // The sign-out row hands the whole action to onLogout; this screen clears nothing
                // itself.
                SettingsDangerRow(R.drawable.ic_logout, stringResource(R.string.settings_sign_out), stringResource(R.string.settings_revoke_this_device_and_remove_its_local_ses), onLogout)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Takes only the version and navigation callbacks, and fills the remaining EnterpriseProfileScreen
 * arguments with fixed values.
 */
@Composable
fun TelegramSettingsScreen(
    version: String,
    reselectSignal: Int,
    animationsEnabled: Boolean,
    onNotifications: () -> Unit,
    onPrivacy: () -> Unit,
    onDevices: () -> Unit,
    onChatSettings: () -> Unit,
    onStorage: () -> Unit,
    onUpdates: () -> Unit,
    onDiagnostics: () -> Unit,
    onAbout: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        // Arguments are positional. It passes empty strings first, a motion flag computed the same
        // way as on the profile screen, no-op lambdas in two slots and false last. Reordering the
        // parameters of EnterpriseProfileScreen would silently shift these values.
        EnterpriseProfileScreen(
            "",
            "",
            version,
            reselectSignal,
            animationsEnabled && ValueAnimator.areAnimatorsEnabled(),
            {},
            onNotifications,
            onPrivacy,
            onDevices,
            onChatSettings,
            onStorage,
            onUpdates,
            onDiagnostics,
            onAbout,
            {},
            false,
        )
    }
}
