/*
 * Builds the account-devices route and the two dialog flows it starts: deactivating another device
 * and linking a new one. Every native call runs off the main thread inside `withFreshSession`,
 * using the session's token and device id, plus its pickle key for the steps that sign. Both flows
 * take a `done` callback that calls `load` again, so the list refreshes afterwards.
 * `connectDevice` polls the server: it begins a link, polls while it is pending, then shows the
 * security code and either approves and polls while approved, or cancels.
 */
package com.belmeza.messenger

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.ui.components.navigation.LegacyDetailTopBar
import com.belmeza.messenger.ui.navigation.HistoryTransferRoute
import com.belmeza.messenger.ui.theme.pulseTouchBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Devices route: this account's devices, this one marked, each other one with its
 * deactivation; linking a new device and moving history to another of them.
 */
internal fun MainActivity.createDevicesView(): View {
    val palette = pulsePalette
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Builds a padded text row. `action` reuses it with larger padding, a touch background and a
    // click handler.
    fun line(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(dp(16), dp(4), dp(16), dp(4))
    }
    fun action(text: String, color: Int, onClick: () -> Unit) = line(text, 16f, color).apply {
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = pulseTouchBackground(0, palette.accentSoft, dp(12))
        setOnClickListener { onClick() }
    }
    // Any failure, including a response without a "devices" array, yields null and the failure
    // message. The old rows stay on screen until the result arrives.
    fun load() {
        lifecycleScope.launch {
            val devices = withContext(Dispatchers.IO) {
                runCatching {
                    withFreshSession { ApiResponseParser.requireSuccess(NativeBridge.listAccountDevices(databasePath, it.accessToken, it.deviceId)) }
                        .getJSONArray("devices")
                }.getOrNull()
            }
            list.removeAllViews()
            when {
                devices == null -> list.addView(line(getString(R.string.devices_load_failed), 16f, palette.danger))
                devices.length() == 0 -> list.addView(line(getString(R.string.devices_empty), 16f, palette.muted))
                else -> (0 until devices.length()).map(devices::getJSONObject).forEach { device: JSONObject ->
                    val name = device.optString("name").ifBlank { getString(R.string.unnamed_device) }
                    list.addView(line(name, 17f, palette.text))
                    // Joins the present parts, e.g. "android · " plus the current-device label.
                    // When both parts are missing, an empty line is still added.
                    val detail = listOfNotNull(
                        device.optString("platform").ifBlank { null },
                        getString(R.string.current_device).takeIf { device.optBoolean("current") },
                    )
                    list.addView(line(detail.joinToString(" · "), 14f, palette.muted))
                    // Only other devices get a deactivate action. The current one is listed
                    // without one.
                    if (!device.optBoolean("current")) {
                        list.addView(action(getString(R.string.deactivate_device), palette.danger) {
                            // Each device entry must carry "device_id", or `getString` throws.
                            confirmDeactivation(device.getString("device_id")) { load() }
                        })
                    }
                }
            }
        }
    }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(list)
        // Linking reloads the list when its flow ends.
        addView(action(getString(R.string.connect_device), palette.text) { connectDevice { load() } })
        addView(action(getString(R.string.history_transfer_devices_summary), palette.text) { navigator?.navigate(HistoryTransferRoute) })
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(palette.background)
        addView(LegacyDetailTopBar(this@createDevicesView).apply {
            setBackAction(getString(R.string.back), palette.text) { navigator?.navigateUp() }
            setContent(TextView(context).apply { setText(R.string.account_devices); textSize = 20f; setTextColor(palette.text) })
        })
        // `-1` is `MATCH_PARENT`. The height of 0 with weight 1 lets the scroll view fill the
        // space below the top bar.
        addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    // The first load starts as soon as the view is built, before it is attached.
    load()
    return root
}

/** Deactivates another device of the account after the warning; [done] reloads the list. */
private fun MainActivity.confirmDeactivation(targetDeviceId: String, done: () -> Unit) {
    dialog()
        .setTitle(R.string.confirm_device_deactivation)
        .setMessage(R.string.deactivate_device_warning)
        .setPositiveButton(R.string.deactivate) { _, _ ->
            lifecycleScope.launch {
                // Any exception, including a failed response from `requireSuccess`, becomes false.
                val revoked = withContext(Dispatchers.IO) {
                    runCatching {
                        withFreshSession {
                            ApiResponseParser.requireSuccess(NativeBridge.revokeAccountDevice(databasePath, it.accessToken, it.deviceId, it.pickleKey, targetDeviceId))
                        }
                    }.isSuccess
                }
                Toast.makeText(this@confirmDeactivation, if (revoked) R.string.device_deactivation_complete else R.string.device_deactivation_failed, Toast.LENGTH_LONG).show()
                // The list is reloaded whether or not the deactivation succeeded.
                done()
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/**
 * Links a new device to this account: shows the code to type on it, waits until it has claimed
 * the link, then both sides compare the security code before this one approves (or cancels).
 * [done] reloads the list once the new device has its session.
 */
private fun MainActivity.connectDevice(done: () -> Unit) {
    lifecycleScope.launch {
        // Each core call of the link: the session's token and device, the link's id.
        suspend fun call(block: (String, String, String) -> String): JSONObject = withContext(Dispatchers.IO) {
            // Every failure becomes `{"ok": false, "error": message}`, so each step below only
            // checks "ok" and never throws.
            runCatching { withFreshSession { JSONObject(block(it.accessToken, it.deviceId, it.pickleKey)) } }
                .getOrElse { JSONObject().put("ok", false).put("error", it.message) }
        }
        val begun = call { token, device, pickle -> NativeBridge.beginDeviceLink(databasePath, token, device, pickle, Build.MODEL, "android") }
        // If the link could not begin, nothing is shown but the failure toast.
        if (!begun.optBoolean("ok")) return@launch linkEnded(R.string.device_link_failed, begun)
        val linkId = begun.getString("link_id")
        // Cleared by the dismiss listener on any dismissal: the cancel button, back, or the
        // dismissals below.
        var open = true
        val codeDialog = dialog()
            .setTitle(R.string.connect_device)
            .setMessage(getString(R.string.device_link_code_message, begun.getString("manual_code")))
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { open = false }
            .show()
        var status = begun
        // Polls once a second while the dialog is open, the last call succeeded and the state is
        // still "pending".
        while (open && status.optBoolean("ok") && status.optString("state") == "pending") {
            delay(DEVICE_LINK_POLL_MS)
            status = call { token, device, _ -> NativeBridge.deviceLinkStatus(databasePath, token, device, linkId) }
        }
        // Any outcome other than "claimed" with the dialog still open cancels the link on the
        // server. That covers errors, other states, and the user closing the dialog. Only the
        // first two get a message, so a cancel by the user stays silent.
        if (!open || status.optString("state") != "claimed") {
            codeDialog.dismiss()
            call { token, device, _ -> NativeBridge.cancelDeviceLink(databasePath, token, device, linkId) }
            if (open) linkEnded(R.string.device_link_terminal, status)
            return@launch
        }
        codeDialog.dismiss()
        // The claimed status carries the security code, transcript hash and target proof that
        // approval needs.
        val claimed = status
        dialog()
            .setTitle(R.string.confirm_device_link)
            .setMessage(getString(R.string.compare_security_code_message) + "\n\n" + claimed.getString("security_code"))
            .setPositiveButton(R.string.codes_match) { _, _ ->
                lifecycleScope.launch {
                    var result = call { token, device, pickle ->
                        NativeBridge.approveDeviceLink(databasePath, token, device, pickle, linkId, claimed.getString("transcript_hash"), claimed.getString("target_pop"))
                    }
                    // A failed approval shows the error and skips `done`, so the list is not
                    // reloaded.
                    if (!result.optBoolean("ok")) return@launch linkEnded(R.string.device_link_failed, result)
                    Toast.makeText(this@connectDevice, R.string.device_link_approved, Toast.LENGTH_LONG).show()
                    // The new device takes its session on its next step of the link.
                    while (result.optBoolean("ok") && result.optString("state") == "approved") {
                        delay(DEVICE_LINK_POLL_MS)
                        result = call { token, device, _ -> NativeBridge.deviceLinkStatus(databasePath, token, device, linkId) }
                    }
                    // Only "completed" gets a toast. Any other end of the polling, including an
                    // error, still calls `done`.
                    if (result.optString("state") == "completed") {
                        Toast.makeText(this@connectDevice, R.string.device_link_complete, Toast.LENGTH_LONG).show()
                    }
                    done()
                }
            }
            .setNegativeButton(R.string.codes_do_not_match) { _, _ ->
                lifecycleScope.launch {
                    // A mismatch cancels the link. The result of the cancel is not checked.
                    call { token, device, _ -> NativeBridge.cancelDeviceLink(databasePath, token, device, linkId) }
                    Toast.makeText(this@connectDevice, R.string.security_codes_mismatch, Toast.LENGTH_LONG).show()
                }
            }
            .setCancelable(false)
            .show()
    }
}

/**
 * The server error, when present, is shown on a new line after the message.
 */
private fun MainActivity.linkEnded(message: Int, response: JSONObject) {
    val error = response.optString("error")
    Toast.makeText(this, getString(message) + if (error.isEmpty()) "" else "\n$error", Toast.LENGTH_LONG).show()
}

/**
 * Wait between status polls during linking, in milliseconds.
 */
private const val DEVICE_LINK_POLL_MS = 1_000L
