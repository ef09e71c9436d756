/*
 * Pairs a reservation id with the account information it belongs to.
 */
package com.brilevan.app

data class Reservation(val id: String, val account: AccountInfo)
