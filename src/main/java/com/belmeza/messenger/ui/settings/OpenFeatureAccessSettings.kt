/*
 * Renders a settings group whose button toggles an expandable access section. When expanded, the
 * section shows a current-access row, then one text line for each capability in OpenFeatureAccess,
 * then a limits note. The expanded flag starts false and is kept by rememberSaveable, so it
 * survives recomposition and configuration changes such as rotation.
 */
package com.belmeza.messenger.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow

@Composable
fun OpenFeatureAccessSettings() {
    var expanded by rememberSaveable { mutableStateOf(false) }

    SettingsGroup {
        TextButton(onClick = { expanded = !expanded }) {
            Text(stringResource(R.string.atlas_access_title))
        }

        if (expanded) {
            SettingsInfoRow(
                title = stringResource(R.string.atlas_access_current),
                subtitle = stringResource(R.string.atlas_access_free)
            )
            OpenFeatureAccess.capabilities.forEach { capability ->
                Text(text = stringResource(capability))
            }
            Text(stringResource(R.string.atlas_access_limits))
        }
    }
}
