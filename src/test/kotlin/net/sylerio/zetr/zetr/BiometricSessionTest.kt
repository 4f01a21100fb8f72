/*
 * Checks biometric sealing of the saved session through MainActivity, with a keystore provider
 * installed and a shadow biometric manager reporting a strong biometric. The first run registers
 * through the UI and answers two prompts. The test then reads the stored session from shared
 * preferences, decrypts the sealed signing key with the keystore key, and checks that no secret
 * appears in plain form. Later runs start a new MainActivity: two successful prompts reach the
 * connected home screen, while a lockout error or a cancel leaves the login form with a
 * restore-failure status. Setup and teardown must bracket each test so the provider and shadows do
 * not leak into other tests.
 */
package net.sylerio.zetr.zetr

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import java.security.KeyStore
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import keystore.AndroidKeyStore
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.StoredClientSession
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * A device with a strong biometric and the Android keystore: MainActivity seals the saved session behind
 * the system's biometric prompt and opens it on the next start only through that prompt.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BiometricSessionTest : AppNodeTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun strongBiometric() {
        // Installs the keystore provider and makes the biometric manager report that strong
        // biometric authentication is available, so MainActivity chooses biometric sealing.
        AndroidKeyStore.install()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    @After
    override fun stop() {
        // Removes the provider and resets both shadows after the base teardown, so later tests in
        // the same process see no biometric support.
        super.stop()
        Security.removeProvider(AndroidKeyStore.name)
        ShadowBiometricPrompt.reset()
        ShadowBiometricManager.reset()
    }

    /** Waits for the system's prompt, [answer]s it and runs what the answer hands to the main thread. */
    private fun ComposeUiTest.answerPrompt(answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully) {
        // Waits up to 30 seconds for a prompt to appear, answers it, then idles the main looper so
        // callbacks the answer posts run before the next step.
        waitUntil(timeoutMillis = 30_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        answer()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next start of the app: a new MainActivity. */
    private fun ComposeUiTest.start() {
        // A new activity stands for a fresh app start; its content's first child is the
        // ComposeView whose content is rendered in the test host.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        setContent { view.content() }
    }

    @Test
    fun theSavedSessionIsSealedAndOpensThroughThePrompt() {
        // the signing key and the passphrase are sealed, each after its own prompt
        runComposeUiTest { registerThroughUi("alice") { repeat(2) { answerPrompt() } }.pause().stop().destroy() }

        // The stored session is kept as a hex string under "stored_session"; it is unpacked with
        // the wire codec as StoredClientSession.
        val saved = app.getSharedPreferences("zetr.auth.session", Context.MODE_PRIVATE).getString("stored_session", null)!!
        val stored = WireCodec.unpack(StoredClientSession.serializer(), BinaryData.fromHex(saved))
        val sealed = stored.sealedSigningSecretKey.toByteArray()
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(stored.protectionId, null)
        // The sealed bytes are laid out as a 12-byte IV followed by AES-GCM ciphertext with a
        // 128-bit tag, under the keystore key named by protectionId.
        val signingKey = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12)) }
            .doFinal(sealed, 12, sealed.size - 12)
        // The decrypted bytes are the signing secret: its verifying key must rebuild the stored
        // principal id.
        assertEquals(stored.principalId, PrincipalId(BinaryData.of(SigningSecretKey(signingKey.asUByteArray()).verifyingKey.keyBytes)))
        // Neither the signing key nor the password may appear in hex anywhere in the saved string.
        for (secret in listOf(signingKey, "correct horse".encodeToByteArray())) assertFalse(BinaryData.of(secret).toHex() in saved)

        runComposeUiTest {
            start()
            // Each restart asks again for both sealed values, so two prompts are answered before
            // the home screen shows "Connected".
            repeat(2) { answerPrompt() }
            waitFor(hasTestTag(AuthUiTags.homeConnection) and hasText("Connected"))
        }

        // A lockout error and a user cancel each run in a fresh UI test, and each must end on the
        // login form with the restore-failure status.
        val error = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts.") }
        for (answer in listOf(error, ShadowBiometricPrompt::cancelCurrentSession)) runComposeUiTest {
            start()
            answerPrompt(answer)
            waitFor(hasTestTag(AuthUiTags.status) and hasText("Couldn’t restore the saved session on this device."))
            onNodeWithTag(AuthUiTags.loginButton).assertExists()
        }
    }
}
