/*
 * A boolean constant that adds nothing to Literal's behaviour.
 */
package org.lorlerix.analysis.ar.nodes;

public class BooleanLiteral extends Literal {
}
