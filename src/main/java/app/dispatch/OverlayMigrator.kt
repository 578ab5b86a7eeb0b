/*
 * Wraps one untyped database value and exposes it unchanged.
 */
package app.dispatch

class OverlayMigrator(val database: Any?)
