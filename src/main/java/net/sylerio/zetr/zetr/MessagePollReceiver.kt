/*
 * Wakes on an inexact repeating alarm, loads the signing key and the stored session's connection
 * profile, opens a WebSocket or TCP byte connection, runs a signed client session and asks whether
 * new messages exist, posting one notification if they do. Control runs onReceive, then
 * checkAndNotify, then openPollConnection, with goAsync keeping the broadcast alive until the
 * coroutine ends. schedule arms the alarm and cancel disarms it; both rebuild the same
 * PendingIntent. Every failure during a poll is swallowed, so a failed run simply waits for the
 * next alarm.
 */
package net.sylerio.zetr.zetr

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NotificationClient
import net.sylerio.zetr.rpc.StoredClientSession

/**
 * Shared by schedule and cancel through buildPendingIntent; changing it would make cancel miss
 * alarms armed under the old value.
 */
private const val REQUEST_CODE = 28780

/**
 * 15 × 60,000 = 900,000 ms, used as both the first delay and the repeat interval.
 */
private const val POLL_INTERVAL_MS = 15 * 60_000L

/**
 * Bounds only opening the byte connection, not the session handshake or checkNew.
 */
private const val CONNECT_TIMEOUT_MS = 20_000L

/**
 * Background receiver that runs about every 15 minutes via AlarmManager,
 * connects to the hub C2N endpoint, runs NotificationClient.checkNew(), and posts a
 * notification if new messages are reported.
 */
internal class MessagePollReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Returning here, before goAsync, means no pending result is left unfinished.
        val signingKey = NotificationKeyStore.loadSigningKey(context) ?: return
        val profile = loadConnectionProfile(context) ?: return
        // Keeps the broadcast alive after onReceive returns; finish is called in the finally block
        // so it runs even when the poll fails.
        val pending = goAsync()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                // Swallows every failure, including the connect timeout, so the finally block
                // still runs and the next alarm retries.
                runCatching { checkAndNotify(context, signingKey, profile) }
            } finally {
                pending.finish()
                scope.cancel()
            }
        }
    }

    private suspend fun checkAndNotify(
        context: Context,
        signingKey: SigningSecretKey,
        profile: ClientConnectionProfile
    ) {
        initCrypto()
        val wsHttp = HttpClient(CIO) { install(WebSockets) }
        val tcpDriver = C2nTcpConnectionDriver()
        // Separate scope handed to the session; it is cancelled in the outer finally, after the
        // session is closed.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            // On expiry withTimeout throws, which skips the session entirely and ends in the
            // runCatching in onReceive.
            val byteConn = withTimeout(CONNECT_TIMEOUT_MS) {
                openPollConnection(wsHttp, tcpDriver, profile)
            }
            val session = C2nClientSession.connect(
                scope, byteConn, signingKey, profile.expectedNodeSigningKey
            )
            try {
                val result = NotificationClient(session).checkNew()
                if (result.hasNew) {
                    showMessageNotification(context)
                }
            } finally {
                // Closes the session even if checkNew throws; a failing close is ignored so the
                // outer cleanup still runs.
                runCatching { session.close() }
            }
        } finally {
            scope.cancel()
            runCatching { wsHttp.close() }
            runCatching { tcpDriver.close() }
        }
    }

    private suspend fun openPollConnection(
        wsHttp: HttpClient,
        tcpDriver: C2nTcpConnectionDriver,
        profile: ClientConnectionProfile
    ): C2nByteConnection {
        // A blank transport id falls back to the WebSocket profile.
        val transport = profile.transportProfileId.ifBlank { WS_PROFILE }
        return when (transport) {
            WS_PROFILE -> {
                // An address containing the text path gets base64 text frames; any other WebSocket
                // address uses binary frames.
                val mode = if (profile.endpointAddress.contains(WS_TEXT_PATH)) {
                    C2nWebSocketMode.TEXT_BASE64
                } else {
                    C2nWebSocketMode.BINARY
                }
                C2nWebSocketConnectionDriver(
                    mode = mode,
                    connectSession = { endpoint: C2nEndpoint -> wsHttp.webSocketSession(endpoint.address) },
                ).connect(C2nEndpoint(WS_PROFILE, profile.endpointAddress))
            }
            TCP_PROFILE -> {
                tcpDriver.connect(C2nEndpoint(TCP_PROFILE, profile.endpointAddress))
            }
            else -> error("unsupported transport: ${profile.transportProfileId}")
        }
    }

    private fun loadConnectionProfile(context: Context): ClientConnectionProfile? {
        val prefs = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(SESSION_KEY, null) ?: return null
        // Tries the hex-encoded wire format first, then JSON on the same string; if both fail the
        // result is null and onReceive returns.
        return runCatching {
            WireCodec.unpack(StoredClientSession.serializer(), BinaryData.fromHex(raw))
        }.recoverCatching {
            SESSION_JSON.decodeFromString(StoredClientSession.serializer(), raw)
        }.getOrNull()?.connectionProfile
    }

    private fun showMessageNotification(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel with an existing id does not duplicate it, so this is repeated on
        // each notification.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
        )
        val tapIntent = Intent(context, MainActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val pending = PendingIntent.getActivity(
            context, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("zetr")
            .setContentText("You have new messages")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The fixed id makes each new notification replace the previous one instead of stacking.
        nm.notify(NOTIF_ID_MESSAGES, notification)
    }

    companion object {
        private const val CHANNEL_MESSAGES = "zetr.notif.messages"
        private const val SESSION_KEY = "stored_session"
        private const val SESSION_PREFS = "zetr.auth.session"
        private const val WS_PROFILE = "ws-c2n-v1"
        private const val TCP_PROFILE = "tcp-c2n-v1"
        private const val WS_TEXT_PATH = "/c2n/ws/text"
        private const val NOTIF_ID_MESSAGES = 2

        /**
         * ignoreUnknownKeys lets stored JSON carry extra fields without failing decoding in
         * loadConnectionProfile.
         */
        private val SESSION_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPendingIntent(
                context,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            // Wakes the device on elapsed time, with the first run about 15 minutes after
            // scheduling; FLAG_UPDATE_CURRENT reuses the same PendingIntent, so calling schedule
            // again replaces the alarm rather than adding one.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
                POLL_INTERVAL_MS,
                pi
            )
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancel then
            // does nothing.
            val pi = buildPendingIntent(
                context,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            am.cancel(pi)
        }

        /**
         * Matching depends on the request code and the receiver intent, not the flags, so schedule
         * and cancel resolve to the same PendingIntent.
         */
        private fun buildPendingIntent(context: Context, flag: Int): PendingIntent? =
            PendingIntent.getBroadcast(
                context, REQUEST_CODE,
                Intent(context, MessagePollReceiver::class.java),
                flag
            )
    }
}
