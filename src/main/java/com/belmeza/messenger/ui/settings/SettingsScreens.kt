/*
 * Builds the Compose screens of the settings area: a scrolling profile hub whose rows only report
 * taps through callbacks, and three detail pages for notifications, privacy and storage, each
 * wrapped in the shared detail scaffold through SettingsPage. Each detail page copies its initial
 * preference object into local state. A toggle copies that object with one field changed and
 * passes the whole new object to onSave, so the switch moves at once while the caller persists it.
 * Permission rows choose their action from the granted flag: request the permission when it is
 * missing, open system settings when it is held. Saving, navigation and permission checks all
 * belong to the callers.
 */
package com.belmeza.messenger.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belmeza.messenger.R
import com.belmeza.messenger.data.DataPreferences
import com.belmeza.messenger.data.EffectPreferences
import com.belmeza.messenger.data.NotificationPreferences
import com.belmeza.messenger.data.PrivacyPreferences
import com.belmeza.messenger.ui.components.navigation.MessengerDetailScaffold
import com.belmeza.messenger.ui.components.settings.SettingsDangerRow
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsGroupDivider
import com.belmeza.messenger.ui.components.settings.SettingsInfoBanner
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow
import com.belmeza.messenger.ui.components.settings.SettingsNavigationRow
import com.belmeza.messenger.ui.components.settings.SettingsPermissionRow
import com.belmeza.messenger.ui.components.settings.SettingsSectionCaption
import com.belmeza.messenger.ui.components.settings.SettingsToggleRow

/**
 * Profile hub. reselectSignal works as a counter: the effect below runs again whenever its value
 * changes, and a value of zero or less never scrolls, so the first composition at 0 stays where it
 * is. animationsEnabled is read inside the effect but is not one of its keys, so changing it alone
 * does not scroll. With accountContent set to false, the header and the sign-out block disappear,
 * but every settings row stays.
 */
@Composable
fun EnterpriseProfileScreen(
    displayName: String,
    deviceId: String,
    version: String,
    reselectSignal: Int,
    animationsEnabled: Boolean,
    onEditProfile: () -> Unit,
    onNotifications: () -> Unit,
    onPrivacy: () -> Unit,
    onDevices: () -> Unit,
    onChatSettings: () -> Unit,
    onStorage: () -> Unit,
    onUpdates: () -> Unit,
    onDiagnostics: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit,
    accountContent: Boolean = true,
) {
    // The Column's verticalScroll and the reselect effect share this one remembered state, so the
    // effect moves the same position the user scrolls.
    val scroll = rememberScrollState()
    // Scroll back to the top each time the reselect signal is raised.
    LaunchedEffect(reselectSignal) { if (reselectSignal > 0) if (animationsEnabled) scroll.animateScrollTo(0) else scroll.scrollTo(0) }
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        if (accountContent) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 20.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(displayName)
                // weight(1f) gives this column the width left over after the fixed 68 dp avatar,
                // so a long name wraps instead of pushing the row wider.
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    // SelectionContainer lets the user select and copy the shown name.
                    SelectionContainer {
                        Text(
                            displayName,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        stringResource(R.string.settings_end_to_end_encryption),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only reports the tap; editing happens wherever the caller navigates.
                    TextButton(onClick = onEditProfile, content = { Text(stringResource(R.string.edit_profile)) })
                }
            }
        }

        // This caption is styled inline, while the detail pages below use SettingsSectionCaption.
        Text(
            stringResource(R.string.settings_settings),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 8.dp),
            fontWeight = FontWeight.Bold,
        )
        LanguageBrowserSettings()
        OpenFeatureAccessSettings()
        // Dividers sit only between rows, so adding a row means adding one divider before it.
        SettingsGroup {
            SettingsNavigationRow(R.drawable.ic_pulse_bell, stringResource(R.string.settings_notifications_and_sounds), stringResource(R.string.settings_messages_calls_and_previews), onNotifications)
            SettingsGroupDivider()
            SettingsNavigationRow(R.drawable.ic_pulse_lock, stringResource(R.string.privacy_and_security), stringResource(R.string.settings_encryption_permissions_and_screen_protection), onPrivacy)
            SettingsGroupDivider()
            SettingsNavigationRow(R.drawable.ic_devices, stringResource(R.string.account_devices), stringResource(R.string.settings_manage_active_devices), onDevices)
            SettingsGroupDivider()
            SettingsNavigationRow(R.drawable.ic_pulse_chat, stringResource(R.string.settings_chat_appearance), stringResource(R.string.settings_theme_sound_and_animations), onChatSettings)
            SettingsGroupDivider()
            SettingsNavigationRow(R.drawable.ic_storage, stringResource(R.string.storage_and_data), stringResource(R.string.settings_automatic_downloads_and_local_cache), onStorage)
        }

        Text(
            stringResource(R.string.settings_application),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 20.dp, top = 22.dp, bottom = 8.dp),
            fontWeight = FontWeight.Bold,
        )
        SettingsGroup {
            SettingsNavigationRow(R.drawable.ic_update, stringResource(R.string.updates), stringResource(R.string.settings_check_for_updates), onUpdates)
            SettingsGroupDivider()
            SettingsNavigationRow(R.drawable.ic_pulse_settings, stringResource(R.string.diagnostics_title), stringResource(R.string.diagnostics_summary), onDiagnostics)
            SettingsGroupDivider()
            // The subtitle joins a fixed label with version and does not come from a string
            // resource; version "2.4.1" gives "Native Messenger 2.4.1".
            SettingsNavigationRow(R.drawable.ic_pulse_info, stringResource(R.string.about), "Native Messenger $version", onAbout)
        }
        if (accountContent) {
            Spacer(Modifier.height(14.dp))
            // The tap goes straight to onLogout; this screen asks for no confirmation.
            SettingsGroup { SettingsDangerRow(R.drawable.ic_logout, stringResource(R.string.settings_sign_out), stringResource(R.string.settings_revoke_this_device_and_remove_its_local_ses), onLogout) }
            // The device id is selectable so the user can copy it.
            SelectionContainer {
                Text(
                    deviceId,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
                )
            }
        }
    }
}

/**
 * Notification page. Because state is remembered with initial as its key, a new initial that is
 * not equal to the old one throws away local edits and starts again from the caller's value. The
 * three detail toggles show only while notifications are enabled.
 */
@Composable
fun NotificationSettingsScreen(
    initial: NotificationPreferences,
    permissions: PermissionUiState,
    onBack: () -> Unit,
    onSave: (NotificationPreferences) -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    backgroundEnabled: Boolean = true,
    batteryUnrestricted: Boolean = false,
    onBackgroundEnabled: (Boolean) -> Unit = {},
    onBatterySettings: () -> Unit = {},
    categorySettings: (@Composable () -> Unit)? = null,
) {
    var value by remember(initial) { mutableStateOf(initial) }
    // A local mirror of backgroundEnabled, so the switch flips at once. When the caller passes a
    // new backgroundEnabled, this mirror is rebuilt from it.
    var backgroundDelivery by remember(backgroundEnabled) { mutableStateOf(backgroundEnabled) }
    SettingsPage(stringResource(R.string.settings_notifications_and_sounds), onBack) {
        SettingsGroup {
            // Order matters: value is assigned first, so onSave(value) reads the state just set
            // and gets the updated object, not the old one.
            SettingsToggleRow(stringResource(R.string.notifications), stringResource(R.string.settings_show_new_messages), value.enabled) {
                value = value.copy(enabled = it)
                onSave(value)
            }
            // Turning notifications off hides these rows but keeps their fields in value, so
            // turning them back on shows the earlier choices.
            if (value.enabled) {
                SettingsGroupDivider()
                SettingsToggleRow(stringResource(R.string.settings_message_previews), stringResource(R.string.settings_show_message_content_in_notifications), value.previews) {
                    value = value.copy(previews = it)
                    onSave(value)
                }
                SettingsGroupDivider()
                SettingsToggleRow(stringResource(R.string.settings_sound), stringResource(R.string.settings_play_a_sound_for_new_messages), value.sound) {
                    value = value.copy(sound = it)
                    onSave(value)
                }
                SettingsGroupDivider()
                SettingsToggleRow(stringResource(R.string.settings_vibration), stringResource(R.string.settings_vibrate_when_messages_arrive), value.vibration) {
                    value = value.copy(vibration = it)
                    onSave(value)
                }
            }
        }
        // The optional slot renders nothing when it is null.
        categorySettings?.invoke()
        SettingsSectionCaption(stringResource(R.string.settings_system_access))
        SettingsGroup {
            // Background delivery is not part of NotificationPreferences. It goes to
            // onBackgroundEnabled, never to onSave.
            SettingsToggleRow(stringResource(R.string.delivery_setting), stringResource(R.string.delivery_explanation), backgroundDelivery) {
                backgroundDelivery = it
                onBackgroundEnabled(it)
            }
            SettingsGroupDivider()
            // The status comes from batteryUnrestricted, and a tap always calls onBatterySettings,
            // whatever that status is.
            SettingsPermissionRow(stringResource(R.string.delivery_battery), batteryUnrestricted, onBatterySettings)
        }
        SettingsInfoBanner(stringResource(R.string.delivery_battery_hint))
        // Granted means the tap opens system settings; not granted means the tap requests the
        // permission.
        SettingsGroup { SettingsPermissionRow(stringResource(R.string.settings_android_notifications), permissions.notificationsGranted, if (permissions.notificationsGranted) onOpenSystemSettings else onRequestPermissions) }
        // Gets the local sound and vibration values, so it follows the toggles above before the
        // caller's saved state comes back.
        NotificationChannelSettings(sound = value.sound, vibration = value.vibration)
    }
}

/**
 * Privacy page. It uses the same keyed local copy and copy-then-save pattern as the notification
 * page.
 */
@Composable
fun PrivacySettingsScreen(
    initial: PrivacyPreferences,
    permissions: PermissionUiState,
    onBack: () -> Unit,
    onSave: (PrivacyPreferences) -> Unit,
    onRequestPermissions: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onDevices: () -> Unit,
) {
    var value by remember(initial) { mutableStateOf(initial) }
    SettingsPage(stringResource(R.string.privacy_and_security), onBack) {
        SettingsGroup {
            SettingsNavigationRow(R.drawable.ic_devices, stringResource(R.string.settings_active_devices), stringResource(R.string.settings_review_and_revoke_devices), onDevices)
            SettingsGroupDivider()
            // The switch is the inverse of the stored field. Turning "allow" on passes it = true,
            // which stores blockScreenshots = false. A stored true shows the switch off.
            SettingsToggleRow(stringResource(R.string.settings_allow_screenshots), stringResource(R.string.settings_applies_to_all_app_screens), !value.blockScreenshots) {
                value = value.copy(blockScreenshots = !it)
                onSave(value)
            }
            SettingsGroupDivider()
            SettingsToggleRow(stringResource(R.string.settings_clear_linking_codes), stringResource(R.string.settings_clear_sensitive_clipboard_content_after_2_m), value.clearSensitiveClipboard) {
                value = value.copy(clearSensitiveClipboard = it)
                onSave(value)
            }
        }
        SettingsSectionCaption(stringResource(R.string.settings_permissions))
        SettingsGroup {
            // Microphone and nearby devices each pick between onOpenSystemSettings and
            // onRequestPermissions from their own flag. Both call the same request callback.
            SettingsPermissionRow(stringResource(R.string.microphone), permissions.microphoneGranted, if (permissions.microphoneGranted) onOpenSystemSettings else onRequestPermissions)
            SettingsGroupDivider()
            SettingsPermissionRow(stringResource(R.string.settings_nearby_devices), permissions.nearbyDevicesGranted, if (permissions.nearbyDevicesGranted) onOpenSystemSettings else onRequestPermissions)
            SettingsGroupDivider()
            // A text-only row with no action.
            SettingsInfoRow(stringResource(R.string.settings_files_photos_and_videos), stringResource(R.string.settings_the_system_file_picker_grants_access_only_t))
            SettingsGroupDivider()
            // Always opens system settings, whatever the permission flags are.
            SettingsNavigationRow(R.drawable.ic_pulse_settings, stringResource(R.string.settings_app_system_settings), stringResource(R.string.settings_all_android_permissions), onOpenSystemSettings)
        }
        SettingsInfoBanner(stringResource(R.string.settings_direct_messages_files_and_calls_use_end_to))
    }
}

/**
 * Storage page. The five toggles use the keyed local copy and the assign-then-save order, written
 * on one line each. The optional effects group and the managed cache slot are drawn only when they
 * are given.
 */
@Composable
fun StorageSettingsScreen(
    initial: DataPreferences,
    cacheSize: String,
    onBack: () -> Unit,
    onSave: (DataPreferences) -> Unit,
    onClearCache: () -> Unit,
    effects: EffectPreferences? = null,
    onEffectsSave: (EffectPreferences) -> Unit = {},
    managedCache: (@Composable () -> Unit)? = null,
) {
    var value by remember(initial) { mutableStateOf(initial) }
    SettingsPage(stringResource(R.string.storage_and_data), onBack) {
        SettingsGroup {
            // The semicolon keeps the order: the copy is assigned before onSave reads value.
            SettingsToggleRow(stringResource(R.string.settings_images), stringResource(R.string.settings_download_thumbnails_automatically), value.autoDownloadImages) { value = value.copy(autoDownloadImages = it); onSave(value) }
            SettingsGroupDivider()
            SettingsToggleRow(stringResource(R.string.settings_video), stringResource(R.string.settings_download_previews_automatically), value.autoDownloadVideo) { value = value.copy(autoDownloadVideo = it); onSave(value) }
            SettingsGroupDivider()
            SettingsToggleRow(stringResource(R.string.settings_audio), stringResource(R.string.settings_download_cover_images_automatically), value.autoDownloadAudio) { value = value.copy(autoDownloadAudio = it); onSave(value) }
            SettingsGroupDivider()
            SettingsToggleRow(stringResource(R.string.settings_mobile_data), stringResource(R.string.settings_allow_automatic_downloads_without_wi_fi), value.useMobileData) { value = value.copy(useMobileData = it); onSave(value) }
            SettingsGroupDivider()
            SettingsToggleRow(stringResource(R.string.settings_animations), stringResource(R.string.settings_animate_transitions_and_sending_states), value.animations) { value = value.copy(animations = it); onSave(value) }
        }
        AutoDownloadSettings()
        // With effects null, the group is left out, and the default onEffectsSave does nothing.
        effects?.let { EffectSettingsGroup(it, onEffectsSave) }
        SettingsSectionCaption(stringResource(R.string.settings_local_cache))
        // When managedCache is present, invoke() returns Unit rather than null, so the elvis
        // branch does not run. The default group shows only when managedCache is null.
        managedCache?.invoke() ?: SettingsGroup {
            SettingsInfoRow(stringResource(R.string.settings_storage_used), cacheSize)
            // cacheSize is a preformatted string shown as it is given. After onClearCache, the
            // number only changes if the caller passes a new cacheSize.
            Button(onClick = onClearCache, modifier = Modifier.fillMaxWidth().padding(16.dp), content = { Text(stringResource(R.string.batch_cache_clear)) })
        }
        SettingsInfoBanner(stringResource(R.string.settings_message_history_and_encryption_keys_are_kep))
    }
}

/**
 * A shared wrapper, so every detail page gets the same title bar and back action. The content runs
 * in ColumnScope.
 */
@Composable
private fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    MessengerDetailScaffold(title = title, onBack = onBack, content = content)

/**
 * Example: "  anna  maria lee" is trimmed, then split on runs of whitespace into anna, maria and
 * lee. The first two are kept, giving "AM". A blank "   " trims to "", which splits into one empty
 * word. The filter drops it, so the result is "N".
 */
@Composable
private fun Avatar(name: String) {
    // Up to two initials from the name's words, "N" when there are none.
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "N" }
    // A 68 dp circle in the primary color, with the initials centered in the onPrimary color.
    Box(Modifier.size(68.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
        Text(initials, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
    }
}
