package com.belmeza.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.ui.auth.WelcomeScreen

class MainActivity : ComponentActivity() {
    val sessionStore by lazy { SessionStore(SecureStore(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = sessionStore.load()
        setContent {
            MaterialTheme {
                if (session == null) WelcomeScreen(onContinue = {}, onLinkExisting = {})
            }
        }
    }
}
