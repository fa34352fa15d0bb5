/*
 * Builds FishMainActivity against the nodes registered in PairedNodes and checks three things: the
 * install label, what a tap on the install button does, and when
 * FishConnectionHelper.verifyNodeAndUpdateUI calls its listener. Nodes are paired before the
 * screen is built, and idleUntil runs the main looper while the lookups finish. unpair clears
 * every pairing after each test.
 */
package midetia.underwaterwatchface.livefishwatchfaces

import android.content.Intent
import android.net.Uri
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PairedNodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class FishMainActivityTest {
    /**
     * PairedNodes keys its recorded remote intents and messages by these ids.
     */
    private val phone = Node("phone", "Phone")
    private val tablet = Node("tablet", "Tablet")

    @After
    fun unpair() {
        PairedNodes.clear()
    }

    /**
     * setup takes the activity through create, start and resume to a visible screen.
     */
    private fun resumedScreen(): FishMainActivity = Robolectric.buildActivity(FishMainActivity::class.java).setup().get()

    @Test
    fun theLabelTellsWhetherThePhoneHasTheApp() {
        // Paired with CAPABILITY_WEAR_APP, the node counts as having the app; paired without it,
        // as connected without the app.
        PairedNodes.pair(phone, FishConnectionHelper.CAPABILITY_WEAR_APP)
        var screen = resumedScreen()
        idleUntil { screen.textInstall!!.text == "Open on Phone" }
        assertEquals("Open on Phone", screen.textInstall!!.text)
        assertTrue(screen.isWatchConnect)

        PairedNodes.clear()
        PairedNodes.pair(phone)
        screen = resumedScreen()
        idleUntil { screen.textInstall!!.text == "Install on Phone" }
        assertEquals("Install on Phone", screen.textInstall!!.text)

        // One connected node without the app is enough for "Install".
        PairedNodes.pair(phone, FishConnectionHelper.CAPABILITY_WEAR_APP)
        PairedNodes.pair(tablet)
        screen = resumedScreen()
        // The condition is never true, so the looper runs for the whole second and any late label
        // change would show before the check.
        idleUntil(1_000) { false }
        assertEquals("Install on Phone", screen.textInstall!!.text)
    }

    @Test
    fun withNoPhoneATapOnlySaysTheWatchIsNotConnected() {
        val screen = resumedScreen()
        idleUntil(1_000) { false }
        assertFalse(screen.isWatchConnect)
        assertEquals("Phone App", screen.textInstall!!.text)

        // The toast is read straight after the click with no idling, so it is shown during the
        // click itself.
        screen.installBtn!!.performClick()
        assertEquals("Watch not connected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTapWhenConnectedOpensTheStorePageOnThePhone() {
        PairedNodes.pair(phone, FishConnectionHelper.CAPABILITY_WEAR_APP)
        val screen = resumedScreen()
        idleUntil { screen.isWatchConnect }

        screen.installBtn!!.performClick()
        val intent = PairedNodes.remoteIntents(phone.id).single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("market://details?id=" + RuntimeEnvironment.getApplication().packageName), intent.data)

        // The phone went away: RemoteIntent answers 1, and the receiver says so.
        PairedNodes.clear()
        screen.installBtn!!.performClick()
        // This failure arrives later, through the receiver, so the test waits for any toast before
        // checking how it starts.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Play Store Request Failed."))
    }

    @Test
    fun verifyNodeAndUpdateUIReportsOnlyWhenBothLookupsAreKnown() {
        val calls = ArrayList<String>()
        val helper = FishConnectionHelper(RuntimeEnvironment.getApplication())
        helper.listener = object : FishConnectionHelper.ButterflyOnWatchState {
            override fun isWearConnected() {
                calls.add("connected")
            }

            override fun isWearAppInstalled(isInstalled: Boolean) {
                calls.add("installed $isInstalled")
            }
        }
        // Sets both lookup results by hand and returns the listener calls from one
        // verifyNodeAndUpdateUI run.
        val report = { connected: List<Node>?, withApp: Set<Node>? ->
            calls.clear()
            helper.allConnectedNodes = connected
            helper.wearNodesWithApp = withApp
            helper.verifyNodeAndUpdateUI()
            calls.toList()
        }

        // A null or empty connected list gives only connected. A connected node missing from the
        // app set gives installed false. When every connected node has the app, nothing is called,
        // even with extra app nodes.
        assertEquals(listOf("connected"), report(null, setOf(phone)))
        assertEquals(listOf("connected"), report(emptyList(), setOf(phone)))
        assertEquals(listOf("installed false"), report(listOf(phone), emptySet()))
        assertEquals(listOf("installed false"), report(listOf(phone, tablet), setOf(phone)))
        assertEquals(emptyList<String>(), report(listOf(phone), setOf(phone, tablet)))
    }
}
