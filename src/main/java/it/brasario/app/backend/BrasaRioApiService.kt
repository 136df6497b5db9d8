/*
 * Declares the backend's HTTP endpoints as Retrofit calls, each returning a Call that sends
 * nothing until it is executed or enqueued. Authentication starts with a challenge request and
 * finishes with a register or login completion, and session refresh returns the same response
 * type. Every other endpoint takes the full Authorization header value from the caller. Spaces
 * yield sessions through open or join. The session id then addresses heartbeat, leave, close,
 * participants, tokens and private pairs, and each pair's own id addresses its token and close
 * calls.
 */
package it.brasario.app.backend

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface BrasaRioApiService {

  /**
   * Paths carry no leading slash, so Retrofit resolves them under the base URL's path rather than
   * at the host root.
   */
  @POST("v1/auth/challenge")
  fun createAuthChallenge(@Body body: AuthChallengeRequest): Call<AuthChallengeResponse>

  @POST("v1/auth/register/complete")
  fun completeRegistration(@Body body: RegisterCompleteRequest): Call<AuthCompleteResponse>

  @POST("v1/auth/login/complete")
  fun completeLogin(@Body body: LoginCompleteRequest): Call<AuthCompleteResponse>

  @POST("v1/auth/session/refresh")
  fun refreshSession(@Body body: RefreshSessionRequest): Call<AuthCompleteResponse>

  /**
   * The header string is sent exactly as given, so the caller builds the full value, including any
   * scheme prefix.
   */
  @GET("v1/usage/me")
  fun getMyUsage(@Header("Authorization") authorization: String): Call<UsageResponse>

  @GET("v1/commercial/me")
  fun getCompanyLicense(@Header("Authorization") authorization: String): Call<VoceGoLicenseResponse>

  @POST("v1/commercial/enroll")
  fun enrollCompany(
    @Header("Authorization") authorization: String,
    @Body body: VoceGoEnrollRequest
  ): Call<VoceGoEnrollResponse>

  @GET("v1/communication-spaces")
  fun listCommunicationSpaces(@Header("Authorization") authorization: String): Call<CommunicationSpacesResponse>

  @POST("v1/communication-spaces")
  fun createCommunicationSpace(
    @Header("Authorization") authorization: String,
    @Body body: CommunicationSpaceRequest
  ): Call<CommunicationResponse>

  /**
   * Deletion is a POST to a delete suffix rather than an HTTP DELETE, and Retrofit URL-encodes
   * spaceId into the path.
   */
  @POST("v1/communication-spaces/{spaceId}/delete")
  fun deleteCommunicationGroup(
    @Header("Authorization") authorization: String,
    @Path("spaceId") spaceId: String
  ): Call<GenericActionResponse>

  /**
   * Shares the CommunicationResponse type with create and join, so one handler can parse the
   * result of all three.
   */
  @POST("v1/communication-spaces/{spaceId}/sessions")
  fun openCommunicationSession(
    @Header("Authorization") authorization: String,
    @Path("spaceId") spaceId: String
  ): Call<CommunicationResponse>

  @POST("v1/communication-spaces/{spaceId}/end")
  fun endCommunicationRide(
    @Header("Authorization") authorization: String,
    @Path("spaceId") spaceId: String
  ): Call<GenericActionResponse>

  @POST("v1/communication-sessions/join")
  fun joinCommunicationSession(
    @Header("Authorization") authorization: String,
    @Body body: JoinCommunicationSessionRequest
  ): Call<CommunicationResponse>

  @POST("v1/communication-sessions/{sessionId}/heartbeat")
  fun heartbeatCommunicationSession(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<GenericActionResponse>

  @POST("v1/communication-sessions/{sessionId}/leave")
  fun leaveCommunicationSession(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<GenericActionResponse>

  @POST("v1/communication-sessions/{sessionId}/close")
  fun closeCommunicationSession(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<GenericActionResponse>

  @GET("v1/communication-sessions/{sessionId}/participants")
  fun listCommunicationSessionParticipants(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<CommunicationParticipantsResponse>

  /**
   * Session and private-pair tokens come from separate endpoints that share the RtcTokenResponse
   * type.
   */
  @POST("v1/communication-sessions/{sessionId}/rtc-token")
  fun getCommunicationSessionRtcToken(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<RtcTokenResponse>

  /**
   * Creates a pair inside the given session, and the pair id from the response then addresses the
   * pair's token and close calls.
   */
  @POST("v1/communication-sessions/{sessionId}/private-pairs")
  fun createPrivatePair(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String,
    @Body body: CreatePrivatePairRequest
  ): Call<PrivatePairResponse>

  @GET("v1/communication-sessions/{sessionId}/private-pair")
  fun getActivePrivatePair(
    @Header("Authorization") authorization: String,
    @Path("sessionId") sessionId: String
  ): Call<PrivatePairResponse>

  @POST("v1/communication-private-pairs/{pairId}/rtc-token")
  fun getPrivatePairRtcToken(
    @Header("Authorization") authorization: String,
    @Path("pairId") pairId: String
  ): Call<RtcTokenResponse>

  @POST("v1/communication-private-pairs/{pairId}/close")
  fun closePrivatePair(
    @Header("Authorization") authorization: String,
    @Path("pairId") pairId: String
  ): Call<GenericActionResponse>
}
