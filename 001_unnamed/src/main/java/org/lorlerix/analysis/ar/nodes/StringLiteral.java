package org.lorlerix.analysis.ar.nodes;

public class StringLiteral extends Literal {
}
