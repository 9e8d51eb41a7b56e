package net.telvetra.client.screens

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher

/**
 * One daemon thread runs auth I/O in submission order and does not keep the process alive.
 */
private val authIo = Executors.newSingleThreadExecutor { r ->
    Thread(r, "auth-io").apply { isDaemon = true }
}.asCoroutineDispatcher()
