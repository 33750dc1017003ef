/*
 * Visits the file and each descendant that is a type, using one shared collector that records the
 * names each scope defines.
 */
package unnamed;

import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

final class ScopeAnalyzer {
	private ScopeNameCollector collector;
	final void analyze(final ARFile file) {
		Stream.concat(Stream.of(file), file.getDescendants().stream()).filter(node -> node instanceof ARType).forEach(node -> node.accept(collector, null));
	}

	public ScopeAnalyzer() {
		this.collector = new ScopeNameCollector();
	}
}
