/*
 * Function object that returns defaultContentKey for whatever NavKey it is given.
 */
package com.belmeza.messenger.ui.navigation

import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.defaultContentKey

private object DefaultContentKey10 : (NavKey) -> Any {
    override fun invoke(key: NavKey): Any = defaultContentKey(key)
}
