/*
 * Renders a Compose settings screen that edits automatic download rules separately for each
 * network type. An AutoDownloadProfiles instance is the store: the selected network decides which
 * stored profile is read into state. Each control replaces that state with an edited copy and
 * writes it back for the same network. The network choice lives only in composition state, so it
 * starts at WIFI whenever the screen is entered.
 */
package com.belmeza.messenger.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow
import com.belmeza.messenger.ui.components.settings.SettingsToggleRow

/**
 * Limits are kept in bytes and shown in whole mebibytes; 1048576 is 1024 × 1024.
 */
private const val MEBIBYTE = 1048576L

@Composable
fun AutoDownloadSettings() {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one store and a new one is built only when the
    // context changes.
    val profiles = remember(context) { AutoDownloadProfiles(context) }
    // Neither keyed nor persisted, so the selected tab resets to WIFI when the screen leaves
    // composition.
    var network by remember { mutableStateOf(DownloadNetwork.WIFI) }
    // Keyed on network, so choosing another network drops the edited copy and reloads that
    // network's stored profile; edits made before the switch survive only because each handler
    // saves immediately.
    var profile by remember(network) { mutableStateOf(profiles.read(network)) }
    SettingsGroup {
        Text(stringResource(R.string.atlas_download_profiles))
        // Each button only sets network; the reload of the matching profile follows from the
        // remember key above.
        listOf(DownloadNetwork.WIFI, DownloadNetwork.MOBILE, DownloadNetwork.ROAMING).forEach { item ->
            TextButton(onClick = { network = item }) {
                // The else branch gives the roaming label to anything that is not WIFI or MOBILE.
                val label = when (item) { DownloadNetwork.WIFI -> R.string.atlas_download_wifi; DownloadNetwork.MOBILE -> R.string.atlas_download_mobile; else -> R.string.atlas_download_roaming }
                Text(stringResource(label))
            }
        }
        SettingsInfoRow(stringResource(R.string.atlas_download_selected),
            stringResource(when (network) { DownloadNetwork.WIFI -> R.string.atlas_download_wifi; DownloadNetwork.MOBILE -> R.string.atlas_download_mobile; else -> R.string.atlas_download_roaming }))
        // Every handler replaces the state with a copy and saves it under the current network
        // at once, so the on-screen profile and the stored one for that network stay in step.
        SettingsToggleRow(stringResource(R.string.atlas_download_enabled), "", profile.enabled) { profile = profile.copy(enabled = it); profiles.save(network, profile) }
        // Long division truncates toward zero, so 1572864 bytes (1.5 MiB) displays as 1.
        SettingsInfoRow(stringResource(R.string.atlas_download_limit), stringResource(R.string.atlas_download_mib, profile.maxBytes / MEBIBYTE))
        // Preset limits in MiB, converted to bytes on save; for example, 20 becomes 20 × 1048576 =
        // 20971520.
        listOf(1L, 5L, 20L, 100L).forEach { size ->
            TextButton(onClick = { profile = profile.copy(maxBytes = size * MEBIBYTE); profiles.save(network, profile) }) {
                Text(stringResource(R.string.atlas_download_mib, size))
            }
        }
        SettingsToggleRow(stringResource(R.string.settings_images), "", profile.images) { profile = profile.copy(images = it); profiles.save(network, profile) }
        SettingsToggleRow(stringResource(R.string.settings_video), "", profile.videos) { profile = profile.copy(videos = it); profiles.save(network, profile) }
        SettingsToggleRow(stringResource(R.string.settings_audio), "", profile.audio) { profile = profile.copy(audio = it); profiles.save(network, profile) }
        SettingsToggleRow(stringResource(R.string.atlas_download_direct), "", profile.direct) { profile = profile.copy(direct = it); profiles.save(network, profile) }
        SettingsToggleRow(stringResource(R.string.atlas_download_groups), "", profile.groups) { profile = profile.copy(groups = it); profiles.save(network, profile) }
        SettingsToggleRow(stringResource(R.string.atlas_download_channels), "", profile.channels) { profile = profile.copy(channels = it); profiles.save(network, profile) }
        Text(stringResource(R.string.atlas_download_scope))
    }
}
