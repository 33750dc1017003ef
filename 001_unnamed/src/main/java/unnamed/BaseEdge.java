package unnamed;

/**
 * Edge object that carries its own endpoints, so the edge store needs no separate record.
 */
class BaseEdge {
	Object source;
	Object target;
}
