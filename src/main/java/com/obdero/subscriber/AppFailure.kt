/*
 * A failure the app reports to the user, classified by kind.
 */
package com.obdero.subscriber

enum class FailureKind { AUTH, NETWORK, SERVER, RATE_LIMIT, STORAGE, ALREADY_LINKED }

class AppFailure(val kind: FailureKind) : Exception(kind.name)
