/*
 * Holds the default backend address used when no override is configured.
 */
package it.brasario.app.backend

internal const val BRASARIO_BASE_URL = "https://api.backend.example/"
