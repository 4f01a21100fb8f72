/*
 * Declares a protocol type that adds no members beyond BaseProtocol.
 */
package net.sylerio.zetr.bus.protocol

interface GossipProtocol: BaseProtocol {

}
