/*
 * Rewrites the line numbers of a parsed AST using a JSON source map: the constructor first loads
 * the mappings, then visits every node and replaces its line with the mapped original line.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;

public final class SourceMapLineRemapper implements NodeVisitor {

  private Map<Integer, Integer> lineMapping = new HashMap<>();
  /**
   * Subtracted from each node's line before the lookup.
   */
  private int lineOffset = 7;
  public SourceMapLineRemapper(AstRoot astRoot, File file) throws FileNotFoundException {
    loadMappings(file);
    astRoot.visit(this);
  }

  private void loadMappings(File file) throws FileNotFoundException {
    Gson gson = new Gson();
    JsonReader reader = new JsonReader(new FileReader(file));
    try {
      Mapping[] data = gson.fromJson(reader, Mapping[].class);

      // keep the highest original line for each generated line
      for (Mapping mapping : data) {
        Integer key = mapping.getGeneratedLine();
        // Generated lines at or below zero and entries without an original line are skipped; e.g.
        // mappings 3→10 and 3→12 leave 3→12.
        if (key > 0 && mapping.getOriginalLine() != null) {
          if (!lineMapping.containsKey(key)) {
            lineMapping.put(key, mapping.getOriginalLine());
          }
          if (lineMapping.get(key) < mapping.getOriginalLine()) {
            lineMapping.put(key, mapping.getOriginalLine());
          }
        }
      }
    } finally {
      // The reader is closed whether or not the mappings parse.
      try {
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

	@Override
	public final boolean visit(AstNode node) {

		Integer line = node.getLineno() - lineOffset;

		if (node != null && lineMapping.get(line) != null) {
			if (line > 0 && lineMapping.containsKey(line)) {
				node.setLineno(lineMapping.get(line));
			}
		}
		return true;
	}
}
