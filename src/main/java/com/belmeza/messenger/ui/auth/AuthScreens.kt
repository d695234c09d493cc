/*
 * Compose screens for a device without an account: a welcome choice, activation with a name and
 * invite code, and linking to an existing account. Linking moves through DeviceLinkStep values
 * supplied by the caller. Each screen keeps only its field text and a missing-field message in
 * saveable state, while busy, step and error come from the caller. Callbacks receive trimmed
 * values, and only after the blank checks pass. AuthColumn gives every screen the same scrolling,
 * padded column.
 */
package com.belmeza.messenger.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R

/**
 * Only hands the choice to the caller through one of two callbacks.
 */
@Composable
fun WelcomeScreen(onContinue: () -> Unit, onLinkExisting: () -> Unit) {
    AuthColumn {
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.welcome_body), style = MaterialTheme.typography.bodyLarge)
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = AuthLabels.continueLabel)
        OutlinedButton(onClick = onLinkExisting, modifier = Modifier.fillMaxWidth(), content = AuthLabels.linkExistingAccountLabel)
    }
}

/** Name and invite code; [error] is the reason the last activation was refused. */
@Composable
fun ActivationScreen(busy: Boolean, error: String?, onActivate: (name: String, invite: String) -> Unit, onBack: () -> Unit) {
    // Saveable, so typed text survives rotation and process recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    // A string resource id for the blank-field message, or null when both fields were filled at
    // the last press.
    var missing by rememberSaveable { mutableStateOf<Int?>(null) }
    AuthColumn {
        Text(stringResource(R.string.account_sign_in), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.activation_instructions))
        // Both fields lock while an activation is in flight.
        OutlinedTextField(name, { name = it }, label = AuthLabels.yourNameLabel, singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(invite, { invite = it }, label = AuthLabels.accessTokenLabel, singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth())
        missing?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // The caller's reason is shown under a fixed heading, on its own line.
        if (error != null) Text(stringResource(R.string.activation_failed) + "\n" + error, color = MaterialTheme.colorScheme.error)
        if (busy) Text(stringResource(R.string.activation_creating))
        Button(
            onClick = {
                missing = when {
                    // Both blank gets one combined message rather than only the first field's.
                    name.isBlank() && invite.isBlank() -> R.string.activation_required_fields
                    name.isBlank() -> R.string.auth_name_required
                    invite.isBlank() -> R.string.auth_invite_required
                    else -> null
                }
                if (missing == null) onActivate(name.trim(), invite.trim())
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.sign_in)) }
        // Back stays enabled while busy, unlike the fields and the sign-in button.
        BackRow(onBack, AuthLabels.activationBackLabel)
    }
}

/** Where the linking of this device stands. */
sealed interface DeviceLinkStep {
    /**
     * The fields are editable and the button enabled.
     */
    data object Entry : DeviceLinkStep
    /**
     * The claim is in flight; the same fields are shown, locked.
     */
    data object Claiming : DeviceLinkStep
    /**
     * Holds the code the user compares with the one on the other device.
     */
    data class Compare(val securityCode: String) : DeviceLinkStep
    /**
     * Only a connecting message is shown.
     */
    data object Waiting : DeviceLinkStep
}

/** Device name and link code, then the security-code comparison, then waiting for approval. */
@Composable
fun LinkDeviceScreen(
    step: DeviceLinkStep,
    error: String?,
    onClaim: (deviceName: String, code: String) -> Unit,
    onCompared: (match: Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // Kept across steps, so going back to Entry shows the earlier input.
    var deviceName by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var missing by rememberSaveable { mutableStateOf<Int?>(null) }
    AuthColumn {
        Text(stringResource(R.string.link_existing_account), style = MaterialTheme.typography.headlineSmall)
        when (step) {
            DeviceLinkStep.Entry, DeviceLinkStep.Claiming -> {
                Text(stringResource(R.string.link_existing_instructions))
                // Claiming shows the same form as Entry but locks the fields and the button, and
                // adds the connecting message.
                val editable = step == DeviceLinkStep.Entry
                OutlinedTextField(deviceName, { deviceName = it }, label = AuthLabels.deviceNameLabel, singleLine = true, enabled = editable, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(code, { code = it }, label = AuthLabels.deviceLinkCodeLabel, singleLine = true, enabled = editable, modifier = Modifier.fillMaxWidth())
                missing?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                // Unlike activation, the error is shown as given, with no heading.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (!editable) Text(stringResource(R.string.link_existing_connecting))
                Button(
                    onClick = {
                        missing = when {
                            // The name is checked first, so with both blank only the name message
                            // shows.
                            deviceName.isBlank() -> R.string.auth_name_required
                            code.isBlank() -> R.string.auth_code_required
                            else -> null
                        }
                        if (missing == null) onClaim(deviceName.trim(), code.trim())
                    },
                    enabled = editable,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.link_existing_ready)) }
            }
            is DeviceLinkStep.Compare -> {
                Text(stringResource(R.string.compare_security_code), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.compare_security_code_message))
                Text(step.securityCode, style = MaterialTheme.typography.displaySmall)
                // Both answers go to the caller, which decides the next step.
                Button(onClick = { onCompared(true) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.codes_match)) }
                OutlinedButton(onClick = { onCompared(false) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.codes_do_not_match)) }
            }
            DeviceLinkStep.Waiting -> Text(stringResource(R.string.link_existing_connecting))
        }
        // Back is offered in every step, including while waiting.
        BackRow(onBack, AuthLabels.linkDeviceBackLabel)
    }
}

/**
 * The label is composable content placed inside the text button.
 */
@Composable
private fun BackRow(onBack: () -> Unit, label: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row { TextButton(onClick = onBack, content = label) }
}

@Composable
private fun AuthColumn(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        // Children get 16dp gaps, and the column scrolls when it is taller than the screen.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) { content() }
    }
}
