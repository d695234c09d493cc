/*
 * Parses the native layer's organization account lookup for a device as a JSON object.
 */
package com.belmeza.messenger

import org.json.JSONObject

internal fun resolveOrganizationAccountJson(activity: MainActivity, device: String): JSONObject =
    JSONObject(
        NativeBridge.resolveOrganizationAccount(
            activity.databasePath,
            device,
        ),
    )
