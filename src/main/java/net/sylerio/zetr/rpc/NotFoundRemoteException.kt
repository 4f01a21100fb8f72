/*
 * Remote error for a missing object, reported under the "not-found" code.
 */
package net.sylerio.zetr.rpc

class NotFoundRemoteException(text: String = "object not found") : RemoteException("not-found", text)
