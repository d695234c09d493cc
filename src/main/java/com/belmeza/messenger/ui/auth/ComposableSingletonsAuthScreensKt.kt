package com.belmeza.messenger.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R

/**
 * Each label lambda is created once and reused, so callers pass the same instance on every
 * composition. lambda_5 and lambda_8 both show the back text.
 */
internal object ComposableSingletonsAuthScreensKt {

  /**
   * The RowScope receiver lets these fill row-scoped content slots; the unscoped ones take plain
   * slots.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.continue_action)
      )
    }

  internal val lambda_2: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.link_existing_account)
      )
    }

  internal val lambda_3: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.device_name)
      )
    }

  internal val lambda_4: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.device_link_code)
      )
    }

  internal val lambda_5: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.back)
      )
    }

  internal val lambda_6: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.your_name)
      )
    }

  internal val lambda_7: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.access_token)
      )
    }

  internal val lambda_8: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.back)
      )
    }
}
