/*
 * Small stateless helpers for time, random ids and hashing that the SDK shares.
 */
package io.adn.sdk.internal.common.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID

/**
 * The current instant as an ISO-8601 UTC date, e.g. 2026-01-31T10:15:30.123Z.
 */
internal fun utcNow(): String = Instant.now().toString()

/**
 * Whole seconds since a wall-clock millisecond stamp, rounded down by integer division: 2999 ms
 * gives 2.
 */
internal fun durationSecond(startMillis: Long): Long = (System.currentTimeMillis() - startMillis) / 1000

internal fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * The lower-case hex MD5 of text, always 32 characters.
 */
@Throws(NoSuchAlgorithmException::class)
internal fun toMD5(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
