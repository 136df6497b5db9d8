package it.brasario.app.backend

/**
 * The usage period. Nothing in the app reads its fields yet.
 */
class UsagePeriod
