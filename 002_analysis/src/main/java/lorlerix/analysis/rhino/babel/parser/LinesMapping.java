/*
 * Rewrites line numbers in a Rhino AST from transpiled lines to original lines. It first reads a
 * JSON mapping array with Gson into a line table, then walks the tree, so the table is complete
 * before any node is visited. Each node's line is shifted back by delta before lookup.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;

//Rhino returns an AST based on transpiled lines, 
//this class is responsible for mapping those lines to the lines of the original code
public class LinesMapping implements NodeVisitor {

	/**
	 * Not read or written in this project; shared by every instance as it is static.
	 */
	public static final Set<String> vulnerableElements = new HashSet<String>();
	/**
	 * Maps a transpiled line to an original line. When several entries share a generated line, the
	 * largest original line wins: entries 5→3 and 5→7 leave 5→7.
	 */
	Map<Integer, Integer> lineMapping = new HashMap<>();
	/**
	 * Number of lines to subtract from each node's line before lookup; Parser passes 7.
	 */
	int delta;

	public LinesMapping(AstRoot root, File mappingFile, int delta, File rootDir) throws IOException {
		this.delta = delta;
		initLineMapping(mappingFile);
		root.visit(this);
	}

	private void initLineMapping(File mappingFile) throws IOException {
		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new FileReader(mappingFile));
		try {
			Mapping[] mappings = gson.fromJson(reader, Mapping[].class);

			for (Mapping current : mappings) {
				Integer generatedLine = current.getGeneratedLine();
				// Entries with no original line, or with a generated line of zero or less, are
				// skipped.
				if (generatedLine > 0 && current.getOriginalLine() != null) {
					if (!lineMapping.containsKey(generatedLine)) {
						lineMapping.put(generatedLine, current.getOriginalLine());
					}
					if (lineMapping.get(generatedLine) < (current.getOriginalLine())) {
						lineMapping.put(generatedLine, current.getOriginalLine());
					}
				}
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean visit(AstNode astNode) {
		int lineno = astNode.getLineno() - delta;
		if (astNode != null && lineMapping.get(lineno) != null && lineno > 0 && lineMapping.containsKey(lineno))
			astNode.setLineno(lineMapping.get(lineno));

		return true;
	}

}
