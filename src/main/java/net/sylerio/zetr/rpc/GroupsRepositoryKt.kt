@file:JvmName("GroupsRepositoryKt")

package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group

/**
 * Changing either key leaves previously saved groups unreachable under the new names.
 */
internal const val NAMESPACE = "selnero"
internal const val SLOT_GROUPS = "groups"
internal val GROUPS_SERIALIZER: KSerializer<List<Group>> = ListSerializer(Group.serializer())
