/*
 * Builds one shared Retrofit service on first access, parsing JSON with Gson and preferring a
 * brasario.baseUrl system property over the default address.
 */
package it.brasario.app.backend

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BrasaRioApiClient {

  val service: BrasaRioApiService by lazy {
    Retrofit.Builder()
      .baseUrl(System.getProperty("brasario.baseUrl") ?: BRASARIO_BASE_URL)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
      .create(BrasaRioApiService::class.java)
  }
}
