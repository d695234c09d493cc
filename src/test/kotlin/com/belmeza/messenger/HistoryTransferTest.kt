/*
 * Tests of moving message history between two devices of one account over the local network.
 * Robolectric's connectivity and NSD shadows play the network: onWifi gives every network Wi-Fi
 * transport and a private address, and announce plays DNS-SD by handing a registered offer to the
 * discovery and resolve listeners. The full test links this app to a phone, exports from a
 * HistoryTransferCoordinator on the phone's database to this device, and checks consent, the
 * report counts and the resulting bodies. Other tests cover the coordinator's refusals, splitting
 * an offer into TXT chunks, and the cancel confirmation on the screen.
 */
package com.belmeza.messenger

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.ComposeFinder.waitFor
import com.belmeza.messenger.ComposeFinder.waitForText
import com.belmeza.messenger.TestApp.app
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.data.SessionStore
import com.belmeza.messenger.history.HistoryTransferCoordinator
import com.belmeza.messenger.history.HistoryTransferEnginePhase
import com.belmeza.messenger.history.HistoryTransferEngineState
import com.belmeza.messenger.history.LanDiscovery
import com.belmeza.messenger.history.LanDiscoveryListener
import com.belmeza.messenger.history.LanHistoryPeer
import com.belmeza.messenger.ui.historytransfer.HistoryTransferScreen
import com.belmeza.messenger.ui.historytransfer.HistoryTransferStage
import com.belmeza.messenger.ui.historytransfer.HistoryTransferUiState
import com.belmeza.messenger.ui.theme.MessengerTheme
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNsdManager

@RunWith(AppHostRunner::class)
class HistoryTransferTest {
    /**
     * A getter, so each use reads the shadow of the current NsdManager.
     */
    private val nsd get() = Shadow.extract<ShadowNsdManager>(app.getSystemService(NsdManager::class.java))

    /** This device on a Wi-Fi network with a private address, as a phone at home is. */
    private fun onWifi() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Every network gets Wi-Fi transport and a /24 address; without this the coordinator
        // reports that it cannot connect over the local network, as the second test shows.
        connectivity.allNetworks.forEach {
            shadowOf(connectivity).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
            shadowOf(connectivity).setLinkProperties(it, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("10.0.2.15"), 24)) })
        }
    }

    /** Plays the LAN's DNS-SD: the offer registered for [sessionId] is found and resolved at [host]. */
    private fun announce(sessionId: String, host: String = "10.0.2.16"): NsdServiceInfo {
        // The key must match the name and type the offer was registered under, which use the first
        // eight characters of the session id; without a match the lookup's non-null assertion
        // fails.
        val key = NsdServiceInfo().apply { serviceName = "NativeMessenger-${sessionId.take(8)}"; serviceType = LanDiscovery.SERVICE_TYPE }
        val info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        // The host is set before the service is found, so the resolved peer carries it.
        info.hostAddresses = listOf(InetAddress.getByName(host))
        nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        // The latest resolve listener is the one the discovery added for this service.
        nsd.getResolveListeners(info)!!.last().onServiceResolved(info)
        return info
    }

    private fun bodies(activity: MainActivity, device: String): List<String> {
        // Collects every cached message body of the device, conversation by conversation, into one
        // flat list.
        val conversations = JSONObject(NativeBridge.loadCached(activity.databasePath, device, 50)).getJSONArray("conversations")
        return (0 until conversations.length()).flatMap { i ->
            val messages = conversations.getJSONObject(i).getJSONArray("messages")
            (0 until messages.length()).map { messages.getJSONObject(it).getString("body") }
        }
    }

    @Test
    fun movesTheHistoryOfAnotherOfMyDevicesToThisOne() {
        onWifi()
        val phone = Accounts.Peer("Ann")
        val bob = Accounts.Peer("Bob")
        val chat = bob.direct(phone.device)
        bob.send(chat, "one")
        bob.send(chat, "two")
        // A message that is sent and then deleted puts one entry in the history that has no body
        // left to move.
        NativeBridge.sendText(bob.path, bob.token, bob.device, "00", chat, "gone-1", "gone")
        NativeBridge.deleteMessage(bob.path, bob.token, bob.device, "00", chat, "gone-1")
        phone.receive()
        // The server's clock counts seconds: this device is linked after those messages.
        Thread.sleep(1_100)
        val activity = TestApp.start()
        Accounts.linkThroughUi(phone)
        val tablet = SessionStore(SecureStore(app)).load()!!.deviceId
        bob.send(chat, "three")
        phone.receive()
        activity.requestSync()
        // Right after linking, this device holds only the message sent after the link.
        waitFor("the message sent after the link") { bodies(activity, tablet) == listOf("three") }

        clickText(text(R.string.profile))
        clickText(text(R.string.account_devices))
        ViewFinder.click(text(R.string.history_transfer_devices_summary))
        waitForText(text(R.string.history_transfer_lan_ready))
        clickText(text(R.string.history_transfer_role_target))
        ComposeFinder.clickToggle()
        clickText(text(R.string.history_transfer_wait_source))
        waitForText(text(R.string.history_transfer_discovering_title))

        val source = HistoryTransferCoordinator(app, phone.path, "00", phone.device)
        // The source becomes available once it sees this device as a target.
        waitFor("the source's targets") { source.state.value.available }
        source.startExport(tablet)
        waitFor("the offer") { source.state.value.sessionId != null }
        // The offer can only be announced once its session id exists, since it is registered under
        // that id.
        announce(source.state.value.sessionId!!)
        waitForText("Phone")
        clickText("Phone")
        waitForText(text(R.string.history_transfer_consent_title))
        assertTrue(texts().contains(app.getString(R.string.history_transfer_consent_body, "Phone")))
        clickText(text(R.string.history_transfer_accept))
        waitForText(text(R.string.history_transfer_complete_title))
        // Pairs each shown text with the next one, so a report label maps to the value shown after
        // it; for a repeated label, toMap keeps the last pair.
        val report = texts().zipWithNext().toMap()
        // One chat; "one" and "two" are moved, "three" is already here, and the deleted message is
        // skipped.
        assertEquals("1", report[text(R.string.history_transfer_report_chats)])
        assertEquals("2", report[text(R.string.history_transfer_report_messages)])
        assertEquals("1", report[text(R.string.history_transfer_report_existing)])
        assertEquals("1", report[text(R.string.history_transfer_report_skipped)])
        waitFor("the source's end") { source.state.value.phase == HistoryTransferEnginePhase.COMPLETED }
        source.close()
        clickText(text(R.string.done))
        // The moved messages come before the one this device already had.
        assertEquals(listOf("one", "two", "three"), bodies(activity, tablet))
    }

    @Test
    fun theCoordinatorNeedsALanAndDropsStaleAndNonLocalPeers() {
        val phone = Accounts.Peer("Ann")
        val offline = HistoryTransferCoordinator(app, phone.path, "00", phone.device)
        waitFor("the capability") { offline.state.value.unavailableReason != null }
        // Without onWifi there is no usable local network, so this is the reason given.
        assertEquals("Could not connect over the local network", offline.state.value.unavailableReason)
        offline.close()

        onWifi()
        val coordinator = HistoryTransferCoordinator(app, phone.path, "00", phone.device)
        waitFor("the capability") { coordinator.state.value.unavailableReason != null }
        // With a network the phone still has no linked device to send to.
        assertEquals("No active linked device is available", coordinator.state.value.unavailableReason)
        assertFalse(coordinator.state.value.available)
        coordinator.startDiscovery()
        // The generation is taken before reset and the restarted discovery, so a peer reported
        // under it afterwards is stale and ignored.
        val stale = coordinator.discoveryGeneration()
        coordinator.reset()
        coordinator.startDiscovery()
        coordinator.onPeerFound(LanHistoryPeer("late", "10.0.2.16", 4000, "{}"), stale)
        assertTrue(coordinator.state.value.peers.isEmpty())
        // Importing from a loopback address ends in ERROR with the local-network message.
        coordinator.onPeerFound(LanHistoryPeer("loopback", "127.0.0.1", 4000, "{}"), coordinator.discoveryGeneration())
        coordinator.startImport("loopback")
        waitFor("the refusal") { coordinator.state.value.phase == HistoryTransferEnginePhase.ERROR }
        assertEquals("Could not connect over the local network", coordinator.state.value.error)
        coordinator.reset()
        // After a reset, cancel still leaves the phase CANCELLED.
        coordinator.cancel()
        assertEquals(HistoryTransferEnginePhase.CANCELLED, coordinator.state.value.phase)
        coordinator.close()

        // The target consents to the offer; the source waits meanwhile.
        val waiting = HistoryTransferEngineState(phase = HistoryTransferEnginePhase.AWAITING_CONFIRMATION, isSource = false)
        // The same engine phase maps to different stages by role: the target is asked for consent,
        // while the source shows verifying.
        assertEquals(HistoryTransferStage.AWAITING_CONSENT, historyTransferUiState(waiting, "me").stage)
        assertEquals(HistoryTransferStage.VERIFYING, historyTransferUiState(waiting.copy(isSource = true), "me").stage)
    }

    @Test
    fun anOfferTravelsInTxtChunksAndAnIncompleteOneIsDropped() {
        val found = mutableListOf<LanHistoryPeer>()
        val discovery = LanDiscovery(app, object : LanDiscoveryListener {
            override fun discoveryGeneration() = 0L
            override fun onPeerFound(peer: LanHistoryPeer, generation: Long) { found += peer }
            override fun onPeerLost(serviceName: String, generation: Long) = Unit
            override fun onDiscoveryError(message: String, generation: Long) = Unit
        })
        // Three hundred copies of a two-byte UTF-8 character make the offer too long for a single
        // TXT value.
        val offer = JSONObject().put("session_id", "abcdefgh-1").put("pad", "é".repeat(300)).toString()
        discovery.advertise(offer, 4242)
        discovery.startDiscovery()
        val info = announce("abcdefgh-1")
        // The keys run o0, o1 and so on, with no gaps.
        assertEquals(List(info.attributes.size) { "o$it" }.toSet(), info.attributes.keys)
        // The offer needs more than one chunk, and each chunk is at most 180 bytes.
        assertTrue(info.attributes.size > 1 && info.attributes.values.all { it.size <= 180 })
        // The chunks reassemble to the exact offer, under a service name made from the first eight
        // characters of the session id.
        assertEquals(listOf(LanHistoryPeer("NativeMessenger-abcdefgh", "10.0.2.16", 4242, offer)), found)

        // Without chunk o1 the offer is incomplete, so resolving it again adds no peer.
        info.removeAttribute("o1")
        nsd.getDiscoveryListeners(LanDiscovery.SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        nsd.getResolveListeners(info)!!.last().onServiceResolved(info)
        assertEquals(1, found.size)
        // An offer this long is refused when it is advertised.
        assertThrows(IllegalArgumentException::class.java) { discovery.advertise(JSONObject().put("session_id", "x").put("pad", "x".repeat(900)).toString(), 4242) }
        discovery.close()
    }

    @Test
    fun cancellingWhileHistoryMovesAsksFirst() {
        val activity = TestApp.start()
        var cancels = 0
        // Held in Compose state, so changing the stage later recomposes the screen.
        var stage by mutableStateOf(HistoryTransferStage.TRANSFERRING)
        activity.setContent {
            // Only the seventh callback counts cancels; the others do nothing.
            MessengerTheme { HistoryTransferScreen(HistoryTransferUiState(true, stage = stage), {}, {}, {}, {}, {}, { cancels++ }, {}, {}) }
        }
        ComposeFinder.idle()
        // While history is transferring, cancel first asks for confirmation, and continuing closes
        // the dialog without cancelling.
        clickText(text(R.string.cancel))
        assertTrue(text(R.string.history_transfer_cancel_title) in texts())
        clickText(text(R.string.history_transfer_continue))
        assertEquals(0, cancels)
        clickText(text(R.string.cancel))
        clickText(text(R.string.history_transfer_cancel_confirm))
        assertEquals(1, cancels)

        // While discovering, cancel goes straight through, with no confirmation dialog.
        stage = HistoryTransferStage.DISCOVERING
        ComposeFinder.idle()
        clickText(text(R.string.cancel))
        assertEquals(2, cancels)
        assertFalse(text(R.string.history_transfer_cancel_title) in texts())
    }
}
