package com.belmeza.messenger.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R

@Composable
fun WelcomeScreen(onContinue: () -> Unit, onLinkExisting: () -> Unit) {
    AuthColumn {
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.welcome_body), style = MaterialTheme.typography.bodyLarge)
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAuthScreensKt.lambda_1)
        OutlinedButton(onClick = onLinkExisting, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAuthScreensKt.lambda_2)
    }
}

@Composable
private fun AuthColumn(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) { content() }
    }
}
