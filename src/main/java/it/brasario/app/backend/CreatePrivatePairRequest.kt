package it.brasario.app.backend

/**
 * The caller is the pilot; a new clientRequestId is sent with every create call.
 */
data class CreatePrivatePairRequest(
    val passengerUserId: String,
    val clientRequestId: String
)
