/*
 * Data holder grouping four same-typed versions with a file path and a class id.
 */
package app.metadata

import names.ClassId

internal data class IncompatibleVersionErrorData<T>(
   val actualVersion: T,
   val compilerVersion: T,
   val languageVersion: T,
   val expectedVersion: T,
   val filePath: String,
   val classId: ClassId
)
