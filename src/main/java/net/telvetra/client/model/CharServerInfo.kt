/*
 * One character server entry: address, port, name, user count, state and property.
 */
package net.telvetra.client.model

data class CharServerInfo(
    val ip: String,
    val port: Int,
    val name: String,
    val users: Int,
    val state: Int,
    val property: Int
)
