/*
 * Renders the sign-in and registration screen from the repository's auth state, and switches to
 * HomeScreen once that state is Authenticated. Form fields live in remembered MutableStates that
 * are passed into AuthTextField, so typed values survive recomposition and mode switches. Effects
 * keyed on the connection profile, the auth mode and the register login drive session restore,
 * focus and a delayed availability check. Buttons launch the recover or register action in the
 * composition's scope and do nothing while no connection profile is known.
 */
package net.sylerio.zetr.zetr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sylerio.zetr.rpc.ClientConnectionProfile

/**
 * Signed out: the login form (recover the identity from the vault) or the register form (a new identity,
 * with an invite code, prefilled from the invite URL), with the state's status and failure. Busy: progress.
 * Authenticated: the home screen. The remembered session is restored on entry, over the live
 * [connectionProfile]. [demoGateway] and [services] already stand behind [authRepository].
 */
@Composable
internal fun AuthenticationFlowScreen(
    demoGateway: ClientAuthVaultGateway,
    connectionProfile: ClientConnectionProfile?,
    authMode: AuthMode,
    services: ClientAuthPlatformServices,
    authRepository: AuthenticationRepository,
    inviteServerCode: String?,
    modifier: Modifier = Modifier,
) {
    // Every state emission recomposes the screen, and the branches below are chosen from this
    // value.
    val authState by authRepository.state.collectAsState()
    val scope = rememberCoroutineScope()
    val recoverLogin = remember { mutableStateOf("") }
    val recoverPassphrase = remember { mutableStateOf("") }
    val registerLogin = remember { mutableStateOf("") }
    val registerPassphrase = remember { mutableStateOf("") }
    val registerPassphraseRepeat = remember { mutableStateOf("") }
    // Keyed on inviteServerCode, so a new code from the invite URL resets the field to it and
    // replaces anything typed.
    val inviteCode = remember(inviteServerCode) { mutableStateOf(inviteServerCode ?: "") }
    // Null hides the availability line; otherwise it holds the check's failure message or the
    // available text.
    val loginAvailability = remember { mutableStateOf<String?>(null) }
    // Local form errors such as mismatched passphrases; these are shown in preference to the
    // state's failure.
    val formError = remember { mutableStateOf<String?>(null) }
    val loginFocusRequester = remember { FocusRequester() }

    // Runs on entry and again whenever the profile changes; a null profile is passed through as it
    // is.
    LaunchedEffect(connectionProfile) { authRepository.restoreRememberedSession(connectionProfile) }
    // Each mode switch clears the form error and calls LoginFocusRequester with the requester that
    // both login fields attach to.
    LaunchedEffect(authMode) {
        formError.value = null
        LoginFocusRequester(loginFocusRequester)
    }
    // The availability check runs once typing pauses, and again on return to the form; a blank login shows nothing.
    val signedOut = authState is AuthState.SignedOut
    // Any key change cancels the running effect, even one waiting in delay. For example, typing
    // "ali" and then "alice" within 600 ms leads to a single check, for "alice".
    LaunchedEffect(registerLogin.value, authMode, signedOut) {
        // Cleared first, so an old result never shows beside new text.
        loginAvailability.value = null
        if (authMode != AuthMode.REGISTER || !signedOut || registerLogin.value.isBlank()) return@LaunchedEffect
        delay(600)
        loginAvailability.value =
            authRepository.checkRegistrationLogin(registerLogin.value, "zetr", connectionProfile)?.message
                ?: "This login is available."
    }

    (authState as? AuthState.Authenticated)?.let {
        // The early return means the form Box is never composed while signed in, so the
        // Authenticated branch below does nothing.
        HomeScreen(it, authRepository, services, modifier)
        return
    }
    Box(modifier = modifier.fillMaxSize().testTag(AuthUiTags.authScreen), contentAlignment = Alignment.TopCenter) {
        // Width is capped at 480 dp, and the column scrolls when the fields are taller than the
        // screen.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val state = authState) {
                is AuthState.Authenticated -> Unit
                is AuthState.Busy -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                    // Busy shows only the status and no form; typed values stay in their
                    // remembered states until the form returns.
                    Text(state.status, modifier = Modifier.testTag(AuthUiTags.status))
                }
                is AuthState.SignedOut -> {
                    if (authMode == AuthMode.LOGIN) {
                        AuthTextField(recoverLogin, "Login", AuthUiTags.recoverLogin, Modifier.focusRequester(loginFocusRequester))
                        AuthTextField(recoverPassphrase, "Passphrase", AuthUiTags.recoverPassword, secret = true)
                        Button(
                            onClick = {
                                scope.launch {
                                    // Without a connection profile the click does nothing. The
                                    // fields are passed as states, not as their current text.
                                    connectionProfile?.let { RecoverFromVaultAction(authRepository, it, recoverLogin, recoverPassphrase) }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag(AuthUiTags.loginButton),
                        ) { Text("Log in") }
                    } else {
                        AuthTextField(registerLogin, "Login", AuthUiTags.registerLogin, Modifier.focusRequester(loginFocusRequester))
                        loginAvailability.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        AuthTextField(registerPassphrase, "Passphrase", AuthUiTags.registerPassword, secret = true)
                        AuthTextField(registerPassphraseRepeat, "Repeat passphrase", AuthUiTags.registerPasswordRepeat, secret = true)
                        AuthTextField(inviteCode, "Invite code", AuthUiTags.inviteCode)
                        Button(
                            onClick = {
                                if (registerPassphrase.value != registerPassphraseRepeat.value) {
                                    formError.value = "The passphrases don’t match."
                                    return@Button
                                }
                                formError.value = null
                                scope.launch {
                                    connectionProfile?.let {
                                        RegisterVaultIdentityAction(authRepository, it, registerLogin, registerPassphrase, inviteCode)
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().testTag(AuthUiTags.registerButton),
                        ) { Text("Register") }
                    }
                    // formError takes precedence over the repository failure. With neither, the
                    // state's status shows in the neutral color.
                    val failure = formError.value ?: state.failure?.message
                    Text(
                        failure ?: state.status,
                        modifier = Modifier.testTag(AuthUiTags.status),
                        color = if (failure != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * A single-line field bound to value; secret masks only the displayed text, not the stored value.
 */
@Composable
private fun AuthTextField(
    value: MutableState<String>,
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier.fillMaxWidth().testTag(tag),
    )
}
