/*
 * An edge with a mutable weight field that defaults to 1.0.
 */
package unnamed;

class DefaultWeightedEdge extends BaseEdge {
	double weight = 1.0;
}
