package unnamed;

/**
 * Base of the elements a path finder walks between.
 */
public abstract class PathFinderElement {
}
