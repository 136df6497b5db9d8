/*
 * Body of the registration-completion POST, which Gson serializes by property name and omits
 * appVersion when null.
 */
package it.brasario.app.backend

data class RegisterCompleteRequest(
  val challengeId: String,
  val installationId: String,
  val keyFingerprintSha256: String,
  val displayName: String,
  val platform: String,
  val appVersion: String?,
  val publicKeyX963B64Url: String,
  val signatureB64Url: String
)
