/*
 * Carries the HTTP status with the message, 401 also for missing tokens.
 */
package com.brilevan.app

class AccountException(message: String, val status: Int) : Exception(message)
