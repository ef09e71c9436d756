/*
 * Three authentication states; only LoggedIn carries data, the signed-in AccountInfo.
 */
package com.brilevan.app

sealed interface AuthState {
    data object Loading : AuthState
    data object LoggedOut : AuthState
    data class LoggedIn(val account: AccountInfo) : AuthState
}
