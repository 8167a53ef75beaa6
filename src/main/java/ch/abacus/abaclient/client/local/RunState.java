/*
 * Outcomes of probing a local client instance, as returned by LocalInstance.getRunState.
 */
package ch.abacus.abaclient.client.local;

public enum RunState {
  Unknown,
  Unreachable,
  Running,
  RunningWithError,
}
