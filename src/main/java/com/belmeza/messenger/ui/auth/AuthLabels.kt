/*
 * Gives the auth screens their text labels as stored composable lambdas, each reading one string
 * resource when it composes.
 */
package com.belmeza.messenger.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R

/**
 * Each label lambda is created once and reused, so callers pass the same instance on every
 * composition. linkDeviceBackLabel and activationBackLabel both show the back text.
 */
internal object AuthLabels {

  /**
   * The RowScope receiver lets this fill slots typed as row content, such as Material3 button
   * content.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.continue_action)
      )
    }

  internal val linkExistingAccountLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.link_existing_account)
      )
    }

  /**
   * Having no receiver, this fits slots that expect a plain composable lambda rather than row
   * content.
   */
  internal val deviceNameLabel: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.device_name)
      )
    }

  internal val deviceLinkCodeLabel: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.device_link_code)
      )
    }

  /**
   * Renders the same text as activationBackLabel, and changing one leaves the other as it is.
   */
  internal val linkDeviceBackLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.back)
      )
    }

  internal val yourNameLabel: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.your_name)
      )
    }

  /**
   * The resource is resolved on each composition, so a configuration change such as a new locale
   * updates the text.
   */
  internal val accessTokenLabel: @Composable () -> Unit =
    {
      Text(
        text = stringResource(R.string.access_token)
      )
    }

  internal val activationBackLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.back)
      )
    }
}
