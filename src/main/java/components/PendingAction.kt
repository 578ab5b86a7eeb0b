/*
 * Holds a nullable action that can be cleared once it has run.
 */
package components

class PendingAction(var action: Runnable?)
