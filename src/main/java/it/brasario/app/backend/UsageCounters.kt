package it.brasario.app.backend

/**
 * The usage counters. Nothing in the app reads its fields yet.
 */
class UsageCounters
