/*
 * Exercises the communication manager call by call against the test backend, each test starting on
 * a fresh device signed in as Marco. The helpers turn callback pairs into results through
 * TestHost.outcome: a success value, or the error code as the failure's message; action does the
 * same for calls that only report success, giving null then. Tests that need a second user run it
 * inside asNewDevice as Luca, so both users share the backend's sessions while keeping their own
 * keys and stored sessions. The backend's paid-user set is the switch between the free and premium
 * plans.
 */
package it.brasario.app.backend

import it.brasario.app.TestHost
import it.brasario.app.TestHost.asNewDevice
import it.brasario.app.TestHost.context
import it.brasario.app.TestHost.error
import it.brasario.app.TestHost.success
import it.brasario.app.backend.BrasaRioCommunicationManager as Manager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class BrasaRioCommunicationManagerTest {
    @Before
    fun setUp() = TestHost.start()

    private fun create(kind: String, name: String, displayName: String = "Marco") =
        outcomeOf { ok, err -> Manager.createOpenAndJoin(context, displayName, kind, name, ok, err) }

    private fun outcomeOf(call: ((Manager.RtcJoin) -> Unit, (String) -> Unit) -> Unit) = TestHost.outcome(call)

    private fun join(code: String, displayName: String = "Luca") =
        outcomeOf { ok, err -> Manager.joinByCode(context, displayName, code, ok, err) }

    /**
     * Null means the call succeeded; otherwise the error code comes back.
     */
    private fun action(call: (() -> Unit, (String) -> Unit) -> Unit) =
        TestHost.outcome<Unit> { ok, err -> call({ ok(Unit) }, err) }.exceptionOrNull()?.message

    private fun participants(sessionId: String) = success<CommunicationParticipantsData> { ok, err ->
        Manager.listParticipants(context, "Marco", sessionId, ok, err)
    }.participants

    private fun spaces() = success<CommunicationSpacesData> { ok, err -> Manager.listSpaces(context, "Marco", ok, err) }.spaces

    @Test
    fun createsARideAndJoinsItOnlyOnce() {
        // The kind " Ride " is accepted as ride and the name comes back trimmed.
        val ride = create(" Ride ", " Giro del lago ").getOrThrow()
        assertEquals("ride" to "Giro del lago", ride.kind to ride.name)
        assertTrue(ride.isOwner && ride.joinCode.isNotBlank() && !ride.rtc.token.isNullOrBlank())
        // While Marco's ride is open, a second ride is refused.
        assertEquals("COMMUNICATION_SINGLE_RIDE_CONFLICT", create("ride", "Secondo giro").exceptionOrNull()?.message)
        // A kind other than ride or group is refused.
        assertEquals("COMMUNICATION_KIND_INVALID", create("walk", "Passeggiata").exceptionOrNull()?.message)
    }

    @Test
    fun groupNeedsPremiumAndUsageTellsThePlan() {
        assertEquals("COMMUNICATION_PREMIUM_REQUIRED", create("group", "Squadra").exceptionOrNull()?.message)
        val auth = success<BrasaRioAuthManager.AuthResult> { ok, err -> BrasaRioAuthManager.ensureAuthenticated(context, "Marco", ok, err) }
        // A synchronous call to the usage endpoint with the bearer token, without going through
        // the manager.
        fun usage() = BrasaRioApiClient.service.getMyUsage("Bearer ${auth.accessToken}").execute().body()!!.data!!
        assertEquals(auth.supportCode to "free", usage().supportCode to usage().planCode)
        // Adding the user id to the paid set switches the plan to premium on the next call, with
        // no new sign-in.
        BackendStub.paidUserIds += auth.userId!!
        assertEquals("premium", usage().planCode)
        assertEquals("group", create("group", "Squadra").getOrThrow().kind)
    }

    @Test
    fun secondDeviceJoinsByCode() {
        val ride = create("ride", "Giro").getOrThrow()
        // The code goes in lower case with spaces around it and still finds the session.
        val joined = asNewDevice { join(" ${ride.joinCode.lowercase()} ").getOrThrow() }
        assertEquals(ride.sessionId to ride.name, joined.sessionId to joined.name)
        assertFalse(joined.isOwner)
        // Participants come in join order.
        assertEquals(listOf("Marco", "Luca"), participants(ride.sessionId).map { it.displayName })
        assertEquals("COMMUNICATION_SESSION_NOT_FOUND", join("ZZZZZZZ").exceptionOrNull()?.message)
        // A blank code gets its own error rather than not found.
        assertEquals("SESSION_JOIN_CODE_REQUIRED", join("  ").exceptionOrNull()?.message)
    }

    @Test
    fun listsSavedSpacesAndReopensOne() {
        val ride = create("ride", "Giro").getOrThrow()
        val saved = spaces().single()
        assertEquals(ride.spaceId to ride.publicCode, saved.id to saved.publicCode)
        // The saved space reopens into the same session, since that one is still open.
        val reopened = outcomeOf { ok, err -> Manager.openSpaceAndJoin(context, "Marco", saved, ok, err) }.getOrThrow()
        assertEquals(ride.sessionId, reopened.sessionId)
        // A space with no id gets its own error.
        assertEquals("COMMUNICATION_SPACE_ID_REQUIRED",
            outcomeOf { ok, err -> Manager.openSpaceAndJoin(context, "Marco", CommunicationSpace(), ok, err) }.exceptionOrNull()?.message)
    }

    @Test
    fun keepsTheSessionUp() {
        val ride = create("ride", "Giro").getOrThrow()
        assertEquals(null, action { ok, err -> Manager.heartbeat(context, "Marco", ride.sessionId, ok, err) })
        val me = participants(ride.sessionId).single()
        // After a heartbeat the creator is active and online.
        assertEquals("active" to true, me.status to me.presence?.online)
        val renewed = success<RtcTokenData> { ok, err -> Manager.renewSessionRtcToken(context, "Marco", ride.sessionId, ok, err) }
        assertTrue(!renewed.token.isNullOrBlank() && renewed.expiresAt!! > 0)
        // An unknown session id is answered as not found.
        assertEquals("COMMUNICATION_SESSION_NOT_FOUND", action { ok, err -> Manager.heartbeat(context, "Marco", "nope", ok, err) })
    }

    @Test
    fun leavesClosesEndsAndDeletes() {
        val ride = create("ride", "Giro").getOrThrow()
        assertEquals(null, action { ok, err -> Manager.leave(context, "Marco", ride.sessionId, ok, err) })
        assertEquals("left", participants(ride.sessionId).single().status)
        // Once Marco has left, his heartbeat is refused because he no longer counts as a
        // participant.
        assertEquals("COMMUNICATION_NOT_PARTICIPANT", action { ok, err -> Manager.heartbeat(context, "Marco", ride.sessionId, ok, err) })
        assertEquals(null, action { ok, err -> Manager.closeSession(context, "Marco", ride.sessionId, ok, err) })
        // A closed session refuses even a leave.
        assertEquals("COMMUNICATION_SESSION_CLOSED", action { ok, err -> Manager.leave(context, "Marco", ride.sessionId, ok, err) })
        assertEquals(null, action { ok, err -> Manager.endRide(context, "Marco", ride.spaceId, ok, err) })
        // With the ride ended, the single-ride rule lets a new ride be created.
        assertTrue(create("ride", "Nuovo giro").isSuccess)

        BackendStub.paidUserIds += BrasaRioSessionStore.getUserId(context)!!
        val group = create("group", "Squadra").getOrThrow()
        // endRide only takes rides; a group gets the invalid-kind error.
        assertEquals("COMMUNICATION_KIND_INVALID", action { ok, err -> Manager.endRide(context, "Marco", group.spaceId, ok, err) })
        assertEquals(null, action { ok, err -> Manager.deleteGroup(context, "Marco", group.spaceId, ok, err) })
        // The ended ride and the deleted group are gone from the saved spaces, leaving only the
        // new ride.
        assertEquals(listOf("Nuovo giro"), spaces().map { it.name })
    }

    @Test
    fun opensRenewsAndClosesAPrivatePair() {
        val ride = create("ride", "Giro").getOrThrow()
        // Marco's id, taken before switching devices.
        val pilot = BrasaRioSessionStore.getUserId(context)!!
        asNewDevice {
            join(ride.joinCode).getOrThrow()
            // The participant who is not Luca is Marco, so Luca asks for a pair with Marco's id,
            // and the pair's passengerUserId equals the id saved as pilot.
            val passenger = participants(ride.sessionId).first { it.userId != BrasaRioSessionStore.getUserId(context) }
            fun active() = TestHost.outcome<CommunicationPrivatePair> { ok, err ->
                Manager.getActivePrivatePair(context, "Luca", ride.sessionId, ok, err)
            }
            // No pair exists in the session yet.
            assertEquals("PRIVATE_PAIR_NOT_FOUND", active().exceptionOrNull()?.message)
            val pair = success<CommunicationPrivatePair> { ok, err ->
                Manager.createPrivatePair(context, "Luca", ride.sessionId, passenger.userId!!, ok, err)
            }
            assertEquals(pilot, pair.passengerUserId)
            // The active pair is the one just created.
            assertEquals(pair, active().getOrThrow())
            val rtc = success<RtcTokenData> { ok, err -> Manager.renewPrivatePairRtcToken(context, "Luca", pair.id!!, ok, err) }
            assertTrue(!rtc.token.isNullOrBlank())
            assertEquals(null, action { ok, err -> Manager.closePrivatePair(context, "Luca", pair.id!!, ok, err) })
            // Closing ends the pair, so it is no longer found as active.
            assertEquals("PRIVATE_PAIR_NOT_FOUND", active().exceptionOrNull()?.message)
            val self = BrasaRioSessionStore.getUserId(context)!!
            // Naming oneself as the passenger is refused.
            assertEquals("PRIVATE_PAIR_PASSENGER_INVALID",
                error<CommunicationPrivatePair> { ok, err -> Manager.createPrivatePair(context, "Luca", ride.sessionId, self, ok, err) })
        }
    }
}
