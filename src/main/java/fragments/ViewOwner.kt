/*
 * Links a page's views to the controller that restores their state.
 */
package fragments

class ViewOwner(val stateController: StateController)
