/*
 * Maps packed command ids to suspend handlers that decode arguments, run user code and encode the
 * result, and turns each incoming invocation into an Ok or Error result carrying the invocation's
 * serial. perform looks handlers up by packed id, so they must be registered with on before
 * invocations arrive. Optional session-open and session-close hooks can each be set once.
 */
package net.sylerio.zetr.rpc

import java.util.concurrent.CancellationException

import net.sylerio.zetr.bus.protocol.BinaryData

class RpcLocalInterface<C> {

    /**
     * Keys are packed ids; each stored lambda wraps a typed handler so that perform only deals
     * with binary data.
     */
    private val commands = mutableMapOf<BinaryData, suspend (RemoteCallContext, BinaryData) -> BinaryData>()
    private var closedHandler: (suspend (RemoteCallContext) -> Unit)? = null
    private var newSessionHandler: (suspend (RemoteCallContext) -> Unit)? = null

    internal suspend fun perform(context: RemoteCallContext, invocation: Command.Invocation): Command.Result {
        val handler = commands[invocation.packedCommandId]
        if (handler == null)
            return Command.Result.Error(
                invocation.serial,
                "not-found",
                "command ${invocation.packedCommandId.toHex()} not found"
            )
        else
            try {
                // The catch order matters: RemoteException keeps its code, text and extra data,
                // cancellation is reported as a "cancelled" error rather than rethrown, and
                // anything else becomes "unexpected-error".
                return Command.Result.Ok(invocation.serial, handler(context, invocation.packedArgs))
            } catch (x: RemoteException) {
                return Command.Result.Error(invocation.serial, x.code, x.text, x.extraData)
            } catch (x: CancellationException) {
                return Command.Result.Error(invocation.serial, "cancelled", "cancelled")
            }
            catch (x: Throwable) {
                return Command.Result.Error(invocation.serial, "unexpected-error", x.message)
            }
    }

    fun <A, R> on(cmd: Command<C, A, R>, handler: suspend (RemoteCallContext, A) -> R) {
        // A second registration for the same packed id throws rather than replacing the first
        // handler.
        if (commands.containsKey(cmd.packedId))
            throw IllegalArgumentException("command ${cmd.id} is already registered")
        commands[cmd.packedId] = { context, packedArgs ->
            cmd.serializeResult(handler(context, cmd.deserializeArgs(packedArgs)))
        }
    }

    /**
     * Registers the handler that is invoked for a new RPC client's session. Only one handler
     * can be registered.
     */
    fun onNewSession(handler: suspend (RemoteCallContext) -> Unit) {
        if (newSessionHandler != null) throw IllegalStateException("onNewSession already registered")
        newSessionHandler = handler
    }

    internal suspend fun callOnNewSession(context: RemoteCallContext) {
        newSessionHandler?.invoke(context)
    }

    fun onSessionClosed(handler: suspend (RemoteCallContext) -> Unit) {
        if (closedHandler != null) throw IllegalStateException("onSessionClosed already registered")
        closedHandler = handler
    }

    internal suspend fun callOnSessionClosed(context: RemoteCallContext) {
        // Failures in the close hook are printed and swallowed, so they never reach the caller,
        // unlike callOnNewSession, which lets them propagate.
        try {
            closedHandler?.invoke(context)
        } catch (x: Throwable) {
            println("Error in onSessionClosed: ${x.message}")
            x.printStackTrace()
        }
    }

}
