/*
 * Checked exception that unwinds an AI search once its computation becomes invalid.
 */
package braredex.game.ai;

public class ComputationTerminatedException extends Exception {}
