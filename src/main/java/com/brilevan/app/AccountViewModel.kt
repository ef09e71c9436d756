/*
 * Holds the account screen's state as read-only StateFlows and drives an AccountClient from
 * viewModelScope coroutines. Each action writes its outcome back into these flows: success
 * replaces the auth state with LoggedIn carrying the returned account, and failure puts text in
 * message. Authenticate, activate and reserve share the busy flag, so while one of them runs the
 * others return at once; refresh and finish ignore it. A reserve refused with status 402 raises
 * activationRequired until an activation succeeds or the UI clears it.
 */
package com.brilevan.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val client = AccountClient(application)

    /**
     * Starts as Loading and is settled by the refresh call in init.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _activationRequired = MutableStateFlow(false)
    val activationRequired: StateFlow<Boolean> = _activationRequired.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Without a session there is nothing to ask for, so the state becomes LoggedOut
        // synchronously.
        if (!client.hasSession) { _state.value = AuthState.LoggedOut; return }
        viewModelScope.launch {
            // Any failure fetching the account is treated as logged out rather than shown as a
            // message.
            runCatching { client.account() }
                .onSuccess { _state.value = AuthState.LoggedIn(it) }
                .onFailure { _state.value = AuthState.LoggedOut }
        }
    }

    fun authenticate(username: String, password: String, register: Boolean) {
        // Drops repeated taps, because the check and set happen before the coroutine starts.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            runCatching {
                if (register) client.register(username, password) else client.login(username, password)
            }.onSuccess { _state.value = AuthState.LoggedIn(it) }
                .onFailure { _message.value = it.message ?: "操作失败" }
            // Reset after either outcome, since runCatching keeps a thrown exception from skipping
            // this line.
            _busy.value = false
        }
    }

    fun activate(code: String) {
        // A blank code returns without setting any message.
        if (_busy.value || code.isBlank()) return
        _busy.value = true
        viewModelScope.launch {
            runCatching { client.activate(code) }
                .onSuccess {
                    _state.value = AuthState.LoggedIn(it)
                    _activationRequired.value = false
                    _message.value = "激活成功，已增加${it.cardUses}次"
                }
                .onFailure { _message.value = it.message ?: "激活失败" }
            _busy.value = false
        }
    }

    fun reserve(count: Int, onReady: (Reservation) -> Unit) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            runCatching { client.reserve(count) }
                .onSuccess {
                    _state.value = AuthState.LoggedIn(it.account)
                    // onReady runs only on success, after the state already holds the account
                    // returned with the reservation.
                    onReady(it)
                }
                .onFailure {
                    // Only status 402 asks the UI for activation; any other failure just shows the
                    // message.
                    if ((it as? AccountException)?.status == 402) _activationRequired.value = true
                    _message.value = it.message ?: "次数校验失败"
                }
            _busy.value = false
        }
    }

    /**
     * Not guarded by busy, so it can overlap other calls; on failure the state keeps whatever
     * reserve last stored.
     */
    fun finish(reservationId: String, completed: Int) {
        viewModelScope.launch {
            runCatching { client.finish(reservationId, completed) }
                .onSuccess { _state.value = AuthState.LoggedIn(it) }
                .onFailure { _message.value = "次数同步失败，请稍后重新打开应用" }
        }
    }

    fun logout() {
        client.logout()
        _state.value = AuthState.LoggedOut
    }

    fun clearMessage() { _message.value = null }
    fun clearActivationRequest() { _activationRequired.value = false }
}
