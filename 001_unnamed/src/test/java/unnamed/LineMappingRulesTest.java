package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ExpressionStatement;

import lorlerix.analysis.rhino.babel.parser.LinesMapping;

/**
 * The rules both line mappers share: node lines are shifted back by 7 (the module wrapper), then the largest
 * original line of the generated line wins; entries without an original line are dropped, and a node whose
 * line has no mapping keeps its line.
 */
public class LineMappingRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Integer> lines(AstRoot ast) {
        List<Integer> lines = new ArrayList<>();
        ast.visit(node -> {
            if (node instanceof ExpressionStatement) {
                lines.add(node.getLineno());
            }
            return true;
        });
        return lines;
    }

    @Test
    public void bothMappersApplyTheSameRules() throws Exception {
        String code = "\n\n\n\n\n\nx();\na();\nb();\nc();\nd();";
        File map = tmp.newFile("a_transpiled.map");
        Files.writeString(map.toPath(), "[{\"generatedLine\":1,\"originalLine\":10},{\"generatedLine\":1,\"originalLine\":12},"
                + "{\"generatedLine\":1,\"originalLine\":11},{\"generatedLine\":2,\"originalLine\":null},"
                + "{\"generatedLine\":3,\"originalLine\":5},{\"generatedLine\":0,\"originalLine\":99}]");

        AstRoot ast = new Parser().parse(code, "a.js", 1);
        new LinesMapping(ast, map, 7, tmp.getRoot());
        assertEquals(List.of(7, 12, 9, 5, 11), lines(ast));

        ast = new Parser().parse(code, "a.js", 1);
        // This mapper is given no offset, yet it must give the same lines.
        new SourceMapLineRemapper(ast, map);
        assertEquals(List.of(7, 12, 9, 5, 11), lines(ast));
    }
}
