/*
 * Extension helpers that read an index through NameResolver and build a ClassId or a Name from it.
 */
package app.metadata

import names.ClassId
import names.Name
import resolver.NameResolver

public fun NameResolver.readClassId(index: Int): ClassId =
   ClassId.fromString(
      getQualifiedClassName(index),
      isLocalClassName(index)
   )
public fun NameResolver.readName(index: Int): Name =
      Name.guessByFirstCharacter(getString(index))
