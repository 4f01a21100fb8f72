/*
 * Runs a sticky foreground Android service that holds a long-lived connection to a notification
 * endpoint and turns its events into one user-visible message notification. On creation it
 * registers two channels, goes to the foreground, builds a WebSocket-capable HTTP client and a TCP
 * driver, then launches a reconnect loop on a service-owned scope. The loop loads the signing key
 * and stored connection profile once, then repeatedly opens a WebSocket or TCP connection chosen
 * from the profile, runs a signed session handshake, checks for pending messages and collects the
 * event stream. Ping events post or replace the message notification and Read events remove it;
 * onDestroy cancels the scope and closes both transports.
 */
package net.sylerio.zetr.zetr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NotificationClient
import net.sylerio.zetr.rpc.StoredClientSession

/**
 * Nothing binds to it, since onBind returns null; the companion's start and stop control its
 * lifetime.
 */
class NotificationService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it, ending
     * the reconnect loop at its next suspension point or isActive check.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Both transports are created in onCreate and shared by every reconnect attempt;
     * connectAndListen returns at once if either is still null.
     */
    private var httpClient: HttpClient? = null
    private var tcpDriver: C2nTcpConnectionDriver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed; intents carry no
     * data here, so every start behaves the same.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        // Channels are created first because this notification names CHANNEL_FOREGROUND, and a
        // service started through startForegroundService must call startForeground soon after
        // starting.
        startForeground(NOTIF_ID_FOREGROUND, buildForegroundNotification())
        httpClient = HttpClient(CIO) { install(WebSockets) }
        tcpDriver = C2nTcpConnectionDriver()
        scope.launch { runLimitedModeLoop() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops the loop before the transports it uses are closed.
        scope.cancel()
        runCatching { httpClient?.close() }
        // close on the TCP driver suspends, so runBlocking waits for it on the calling thread;
        // runCatching swallows failures so teardown completes.
        runCatching { runBlocking { tcpDriver?.close() } }
    }

    private suspend fun runLimitedModeLoop() {
        // If the key or the profile is missing the loop ends for good, and the service stays in
        // the foreground without a connection until stopped.
        val signingKey = NotificationKeyStore.loadSigningKey(this) ?: return
        val profile = loadConnectionProfile() ?: return
        while (true) {
            if (!scope.isActive) return
            try {
                connectAndListen(signingKey, profile)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so scope.cancel ends the loop instead of being treated
                // as a connection failure and retried.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a refused connection, failed handshake or unsupported
                // transport, waits 5000 ms before the next attempt; a normal return from
                // connectAndListen loops again with no wait.
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    private suspend fun connectAndListen(
        signingKey: SigningSecretKey,
        profile: ClientConnectionProfile,
    ) {
        val hc = httpClient ?: return
        val td = tcpDriver ?: return
        // A fresh scope per attempt holds only this session's jobs, so cancelling it leaves the
        // service scope running.
        val connectionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val connection = openConnection(hc, td, profile)
        try {
            val session = C2nClientSession.connect(
                scope = connectionScope,
                connection = connection,
                clientSigningKey = signingKey,
                expectedNodeSigningKey = profile.expectedNodeSigningKey,
            )
            val client = NotificationClient(session)
            // This catches messages that arrived while disconnected; with no count given, the
            // notification uses the generic text.
            val check = client.checkNew()
            if (check.hasNew) {
                showMessageNotification()
            }
            // collect suspends for as long as the stream lasts; when it ends, the method returns
            // and the loop reconnects.
            client.openEventStream().collect { event ->
                when (event) {
                    is NotificationEvent.Ping -> {
                        // Every ping reuses NOTIF_ID_MESSAGES, so it replaces the earlier
                        // notification instead of stacking a new one.
                        showMessageNotification(event.count)
                    }
                    is NotificationEvent.Read -> {
                        dismissMessageNotification()
                    }
                }
            }
        } finally {
            // This runs whether the handshake fails or the stream ends or throws, so neither the
            // connection nor jobs from the previous session outlive it into the next reconnect.
            connectionScope.cancel()
            runCatching { connection.close() }
        }
    }

    private suspend fun openConnection(
        httpClient: HttpClient,
        tcpDriver: C2nTcpConnectionDriver,
        profile: ClientConnectionProfile,
    ): C2nByteConnection {
        // A blank transport id falls back to the WebSocket profile; any id other than the two
        // known ones throws IllegalStateException from error.
        val transport = profile.transportProfileId.ifBlank { WS_PROFILE }
        return when (transport) {
            WS_PROFILE -> {
                // Endpoints on the text path expect base64 frames instead of binary ones
                val mode = if (profile.endpointAddress.contains(WS_TEXT_PATH)) {
                    C2nWebSocketMode.TEXT_BASE64
                } else {
                    C2nWebSocketMode.BINARY
                }
                // A new WebSocket driver is built per connection and opens its session through the
                // shared HttpClient at the endpoint's address.
                C2nWebSocketConnectionDriver(
                    mode = mode,
                    connectSession = { endpoint -> httpClient.webSocketSession(endpoint.address) },
                ).connect(
                    C2nEndpoint(
                        transportProfileId = WS_PROFILE,
                        address = profile.endpointAddress,
                    ),
                )
            }
            TCP_PROFILE -> tcpDriver.connect(
                C2nEndpoint(
                    transportProfileId = TCP_PROFILE,
                    address = profile.endpointAddress,
                ),
            )
            else -> error("unsupported transport: ${profile.transportProfileId}")
        }
    }

    private fun loadConnectionProfile(): ClientConnectionProfile? {
        val prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE)
        // No stored session means no profile, which stops the loop in runLimitedModeLoop.
        val raw = prefs.getString(SESSION_KEY, null) ?: return null
        // The stored session is hex-packed; fall back to JSON when unpacking fails
        val session = runCatching {
            WireCodec.unpack(StoredClientSession.serializer(), BinaryData.fromHex(raw))
        }.getOrElse {
            // A string that decodes neither as hex-packed data nor as JSON yields null;
            // SESSION_JSON ignores unknown keys, so extra fields do not fail decoding.
            runCatching { SESSION_JSON.decodeFromString<StoredClientSession>(raw) }.getOrNull()
        } ?: return null
        return session.connectionProfile
    }

    private fun showMessageNotification(count: Int = 0) {
        // The count is shown only where the policy allows full content.
        val text = if (count > 0 && policy.shouldShowFullContent()) "You have $count new message(s)" else "You might have new messages"
        val notification = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("zetr")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(mainActivityPendingIntent())
            .build()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIF_ID_MESSAGES, notification)
    }

    private fun dismissMessageNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIF_ID_MESSAGES)
    }

    private fun buildForegroundNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_FOREGROUND)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle("zetr")
            .setContentText("Listening for messages")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    private fun mainActivityPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with the same intent yields the same PendingIntent for every message
        // notification; FLAG_IMMUTABLE keeps the receiver from altering it.
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not change its importance, so repeating this
        // on every onCreate leaves user settings in place.
        val foregroundChannel = NotificationChannel(
            CHANNEL_FOREGROUND,
            "Background connection",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            setShowBadge(false)
        }
        manager.createNotificationChannel(foregroundChannel)

        val messagesChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH,
        )
        manager.createNotificationChannel(messagesChannel)
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 5000L
        private const val CHANNEL_FOREGROUND = "zetr.notif.foreground"
        private const val CHANNEL_MESSAGES = "zetr.notif.messages"
        private const val NOTIF_ID_FOREGROUND = 1
        private const val NOTIF_ID_MESSAGES = 2
        private const val SESSION_PREFS = "zetr.auth.session"
        private const val SESSION_KEY = "stored_session"
        private val SESSION_JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private const val WS_PROFILE = "ws-c2n-v1"
        private const val TCP_PROFILE = "tcp-c2n-v1"
        private const val WS_TEXT_PATH = "/c2n/ws/text"

        /** What the message notification may show. */
        internal var policy: NotificationPolicy = AlwaysFullNotificationPolicy

        fun start(context: Context) {
            val intent = Intent(context, NotificationService::class.java)
            // startForegroundService exists only from API level O on; older platforms fall back to
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NotificationService::class.java))
        }
    }
}
