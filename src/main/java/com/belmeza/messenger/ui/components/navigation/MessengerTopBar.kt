/*
 * Builds a full-screen detail page: a Material 3 top app bar with a bold, single-line title and a
 * back icon, above a body column that takes the remaining height. MessengerDetailScaffold places
 * MessengerTopBar first and then passes the caller's content into the inner Column, which can
 * optionally scroll.
 */
package com.belmeza.messenger.ui.components.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessengerTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title is limited to one line and ends with an ellipsis, so a long title cannot make the
    // bar taller. onBack goes straight to the navigation icon's click handler.
    TopAppBar(
        title = {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        modifier = modifier,
        navigationIcon = {
            NavigationIconButton(
                iconRes = R.drawable.ic_pulse_back,
                contentDescription = stringResource(R.string.back),
                onClick = onBack
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )
    )
}


@Composable
fun MessengerDetailScaffold(
    title: String,
    onBack: () -> Unit,
    scrollableContent: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            MessengerTopBar(title = title, onBack = onBack, modifier = Modifier.fillMaxWidth())
            // weight(1f) gives the body all the height left after the bar. Because the outer
            // Column fills the screen, that height is bounded, which a vertical scroll needs.
            val body = Modifier
                .fillMaxWidth()
                .weight(1f)
            // When scrolling is off, content taller than the remaining space is not scrolled by
            // the scaffold.
            val contentModifier =
                if (scrollableContent) body.verticalScroll(rememberScrollState()) else body
            // The bottom padding sits inside the scroll area, so it scrolls with the content and
            // leaves 28dp of space after the last item.
            Column(
                modifier = contentModifier.padding(bottom = 28.dp),
                content = content,
            )
        }
    }
}
