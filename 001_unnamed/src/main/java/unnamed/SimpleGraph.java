package unnamed;

import java.util.function.Supplier;

public final class SimpleGraph<V, E> extends AbstractBaseGraph<V, E> {
	/**
	 * Construct a new simple graph. The graph allows neither self-loops nor
	 * multiple edges and is not weighted.
	 *
	 * @param edgeClass class on which to base factory for edges
	 */
	public SimpleGraph(Class<? extends E> edgeClass) {
		this(SupplierUtil.createSupplier(edgeClass));
	}

	private SimpleGraph(Supplier<E> edgeSupplier) {
		super(edgeSupplier, graphType());
	}

	/**
	 * Starts from the builder defaults and changes only three flags: no self-loops, no parallel
	 * edges, no weights.
	 */
	private static GraphType graphType() {
		SpecificsBuilder builder = new SpecificsBuilder().withDefaults();
		builder.allowingSelfLoops = false;
		builder.allowingMultipleEdges = false;
		builder.weighted = false;
		return builder.build();
	}
}
