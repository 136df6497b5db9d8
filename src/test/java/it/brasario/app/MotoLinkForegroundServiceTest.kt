/*
 * Tests the foreground service's solo rule with Robolectric's main looper and clock. setUp creates
 * and joins a ride as Marco, starts the service on its session and waits for its first check.
 * nextCheck moves the clock 30 s, running the next scheduled check, then waits until that check's
 * network answers are back and the following check is scheduled, or the service has stopped.
 * Counting from the first check, nine moves leave 270 s alone and the service still runs; the
 * tenth reaches 300 s, when it leaves, broadcasts ACTION_SOLO_TIMEOUT to this package and stops
 * itself.
 */
package it.brasario.app

import android.content.Intent
import android.os.Looper
import it.brasario.app.TestHost.asNewDevice
import it.brasario.app.TestHost.context
import it.brasario.app.TestHost.success
import it.brasario.app.TestHost.waitUntil
import it.brasario.app.backend.BrasaRioCommunicationManager
import it.brasario.app.backend.CommunicationParticipantsData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MotoLinkForegroundServiceTest {
    private lateinit var sessionId: String
    private lateinit var joinCode: String
    private lateinit var controller: ServiceController<MotoLinkForegroundService>
    private lateinit var service: MotoLinkForegroundService

    /** Creates and joins a ride behind the licence gate, then starts the service on it. */
    @Before
    fun setUp() {
        TestHost.start()
        val ride = success<BrasaRioCommunicationManager.RtcJoin> { ok, err ->
            BrasaRioCommunicationManager.createOpenAndJoin(context, "Marco", "ride", "Giro", ok, err)
        }
        sessionId = ride.sessionId
        joinCode = ride.joinCode
        val intent = Intent(context, MotoLinkForegroundService::class.java)
            .putExtra(MotoLinkForegroundService.EXTRA_SESSION_ID, sessionId)
            .putExtra(MotoLinkForegroundService.EXTRA_DISPLAY_NAME, "Marco")
        controller = Robolectric.buildService(MotoLinkForegroundService::class.java, intent).create().startCommand(0, 1)
        service = controller.get()
        awaitCheck()
    }

    private fun stopped() = shadowOf(service).isStoppedBySelf

    /** Waits until a heartbeat and participants check has scheduled the next one, or the service stopped. */
    private fun awaitCheck() = waitUntil { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO || stopped() }

    private fun nextCheck() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitCheck()
    }

    /**
     * Marco joined first and participants come in join order, so first() is this device's own
     * entry.
     */
    private fun me() = success<CommunicationParticipantsData> { ok, err ->
        BrasaRioCommunicationManager.listParticipants(context, "Marco", sessionId, ok, err)
    }.participants.first()

    @Test
    fun aloneForFiveMinutesLeavesBroadcastsAndStops() {
        repeat(9) { nextCheck() }
        assertFalse(stopped())
        nextCheck()
        waitUntil { stopped() }
        assertEquals("left", me().status)
        val broadcast = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(MotoLinkForegroundService.ACTION_SOLO_TIMEOUT to context.packageName, broadcast.action to broadcast.`package`)
    }

    @Test
    fun aSecondOnlineOperatorResetsTheSoloClock() {
        repeat(8) { nextCheck() }
        // Luca joins with his own key and session; afterwards Marco's are put back, so the
        // service's later checks still run as Marco.
        asNewDevice {
            success<BrasaRioCommunicationManager.RtcJoin> { ok, err -> BrasaRioCommunicationManager.joinByCode(context, "Luca", joinCode, ok, err) }
        }
        // Alone since the first check, the service would leave at the tenth check, 300 s later.
        repeat(2) { nextCheck() }
        // With Luca in the session from 240 s, the solo clock restarted, so 300 s passes without
        // the service stopping.
        assertFalse(stopped())
    }

    @Test
    fun aCheckInFlightWhenTheServiceIsDestroyedSchedulesNoOther() {
        // Due at 30 s, this starts a check whose heartbeat and participants calls are still in
        // flight when the service is destroyed next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        controller.destroy()
        // The heartbeat and participants answers arrive on the main looper within this time.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // ZERO means nothing is left on the main looper, so the late answers did not schedule
        // another check.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
