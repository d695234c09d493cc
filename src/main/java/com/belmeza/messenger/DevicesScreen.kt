package com.belmeza.messenger

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.ui.components.navigation.LegacyDetailTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The Devices route: this account's devices, this one marked. */
internal fun MainActivity.createDevicesView(): View {
    val palette = pulsePalette
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(palette.background)
        addView(LegacyDetailTopBar(this@createDevicesView).apply {
            setBackAction(getString(R.string.back), palette.text) { navigator?.navigateUp() }
            setContent(TextView(context).apply { setText(R.string.account_devices); textSize = 20f; setTextColor(palette.text) })
        })
        addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }
    fun line(text: String, size: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(dp(16), dp(4), dp(16), dp(4))
    }
    lifecycleScope.launch {
        val devices = withContext(Dispatchers.IO) {
            runCatching {
                withFreshSession { ApiResponseParser.requireSuccess(NativeBridge.listAccountDevices(databasePath, it.accessToken, it.deviceId)) }
                    .getJSONArray("devices")
            }.getOrNull()
        }
        when {
            devices == null -> list.addView(line(getString(R.string.devices_load_failed), 16f, palette.danger))
            devices.length() == 0 -> list.addView(line(getString(R.string.devices_empty), 16f, palette.muted))
            else -> (0 until devices.length()).map(devices::getJSONObject).forEach { device: JSONObject ->
                list.addView(line(device.optString("name").ifBlank { getString(R.string.unnamed_device) }, 17f, palette.text))
                val detail = listOfNotNull(
                    device.optString("platform").ifBlank { null },
                    getString(R.string.current_device).takeIf { device.optBoolean("current") },
                )
                list.addView(line(detail.joinToString(" · "), 14f, palette.muted))
            }
        }
    }
    return root
}
