package com.belmeza.messenger.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R
import com.belmeza.messenger.data.EffectPreferences
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow
import com.belmeza.messenger.ui.components.settings.SettingsSectionCaption
import com.belmeza.messenger.ui.components.settings.SettingsToggleRow

/**
 * The battery rules that EffectPolicy applies to animations; every change saves the whole object.
 */
@Composable
fun EffectSettingsGroup(effects: EffectPreferences, onSave: (EffectPreferences) -> Unit) {
    var value by remember(effects) { mutableStateOf(effects) }
    SettingsSectionCaption(stringResource(R.string.batch_effect_saving))
    SettingsGroup {
        SettingsInfoRow(stringResource(R.string.batch_battery_threshold), stringResource(R.string.batch_battery_percent, value.batteryThreshold))
        listOf(10, 20, 30, 50).forEach { percent ->
            TextButton(onClick = { value = value.copy(batteryThreshold = percent); onSave(value) }) {
                Text(stringResource(R.string.batch_battery_percent, percent))
            }
        }
        SettingsToggleRow(stringResource(R.string.batch_ignore_battery), "", value.ignoreBatteryRestrictions) { value = value.copy(ignoreBatteryRestrictions = it); onSave(value) }
        Text(stringResource(R.string.batch_system_motion_priority))
    }
}
