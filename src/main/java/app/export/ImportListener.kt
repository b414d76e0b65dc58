package app.export

/**
 * Handed through an import to its parser, for the caller to follow the import.
 */
interface ImportListener
