package net.sylerio.zetr.zetr

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.util.concurrent.CancellationException
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import net.sylerio.zetr.bus.core.RightsTier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import selnero.ContactInvite
import selnero.InvitePayload
import selnero.toInviteUrl

/** The app as MainActivity sets it up, driven through its Compose content against the node stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppNodeTest() {
    @Test
    fun registerFromAnInviteUrlReachesTheSignedInScreen() {
        val invite = invite(RightsTier.AUTHORITY)
        // started by an invite URL carrying the node's invite code: the register form comes prefilled
        val inviteUrl = ContactInvite(InvitePayload(emptyList()), invite).toInviteUrl()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(inviteUrl))).setup().get()
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        runComposeUiTest {
            setContent { view.content() }
            // boot: the app pings the node of its profile list and connects before showing the forms
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasTestTag(AuthUiTags.authScreen)).fetchSemanticsNodes().isNotEmpty() }
            // Pressing register with an empty login shows the format error before any network
            // call.
            onNodeWithTag(AuthUiTags.registerButton).performClick()
            waitForIdle()
            onNodeWithTag(AuthUiTags.status).assertTextEquals("That login format is not valid for this network.")

            onNodeWithTag(AuthUiTags.registerLogin).performTextInput("alice")
            // the check of the login moves the form; the button is pressed once it has settled
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("This login is available.")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag(AuthUiTags.registerPassword).performTextInput("correct horse")
            onNodeWithTag(AuthUiTags.registerPasswordRepeat).performTextInput("correct horse")
            onNodeWithTag(AuthUiTags.registerButton).performClick()
            // Registration connects and opens the app session, so the wait for the home screen
            // allows up to 60 seconds.
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasTestTag(AuthUiTags.homeScreen)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag(AuthUiTags.status).assertTextEquals("Account created successfully.")

            onNodeWithTag(AuthUiTags.homeMenuButton).performClick()
            // Logout from the home menu must return to the auth forms, shown here by the register
            // button coming back.
            onNodeWithTag(AuthUiTags.logoutButton).performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag(AuthUiTags.registerButton)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aBootProbeThatTimesOutIsTriedAgainAndFailsAsAnError() = runBlocking {
        var opened = 0
        // The opener counts each call and never completes, so each attempt ends only by the 200 ms
        // timeout.
        val error = runCatching { probeC2nConnectivity(profiles.first(), timeoutMs = 200) { opened++; awaitCancellation() } }.exceptionOrNull()
        // Two opens means one retry after the first timeout, and no more.
        assertEquals(2, opened)
        // The failure must surface as an ordinary error; on the JVM coroutine cancellation uses
        // this same exception class, so the check rules out cancellation leaking out.
        assertFalse(error == null || error is CancellationException, "$error")
    }
}
