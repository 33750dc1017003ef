/*
 * The None constant, which adds nothing to Literal's behaviour.
 */
package org.lorlerix.analysis.ar.nodes;

public class NoneLiteral extends Literal {
}
