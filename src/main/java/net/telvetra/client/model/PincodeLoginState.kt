/*
 * Integer pincode state codes that PincodeChallenge's getters compare against.
 */
package net.telvetra.client.model

object PincodeLoginState {
    const val OK = 0
    const val ASK = 1
    const val NOTSET = 2
    const val EXPIRED = 3
    const val RESTRICT = 5
    const val WRONG = 8
}
