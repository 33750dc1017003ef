package unnamed;

/**
 * Edge class for graphs without weights.
 */
public class DefaultEdge extends BaseEdge {
}
