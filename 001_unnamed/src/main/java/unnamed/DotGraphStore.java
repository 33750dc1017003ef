package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.LinkTarget;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The class dependency graphs of the analysed archives, one DOT file each (jdeps style: "a.B" -> "c.D (other.jar)"), by
 * file path. The "// Path:" line of each file, which names the archive, is kept beside its graph.
 */
public class DotGraphStore {

    private static final String PATH_LINE = "// Path:";

    public final Map<String, MutableGraph> graphs = new HashMap<>();
    private final Map<String, String> archivePaths = new HashMap<>();
    /** The folder of the graphs; graphs read from another folder are merged into the one of the same name here. */
    public String outputDir;

    /** The graph of a DOT file, read once. */
    public MutableGraph loadGraph(String file) throws IOException {
        MutableGraph graph = graphs.get(file);
        if (graph == null) {
            String text = FileCopier.readText(new File(file));
            graph = new Parser().read(text);
            graphs.put(file, graph);
            archivePaths.put(file, archivePath(text));
        }
        return graph;
    }

    /** The graph of "name.dot" in the output folder, or null. */
    public MutableGraph loadDotFile(String name) {
        File file = new File(outputDir, name + ".dot");
        try {
            return graphs.containsKey(file.getPath()) || file.exists() ? loadGraph(file.getPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the DOT files of a folder that pass the filter. */
    public void processDots(String dir, Predicate<String> filter) throws IOException {
        if (outputDir == null) {
            outputDir = dir;
        }
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".dot"));
        for (File file : files == null ? new File[0] : files) {
            String key = new File(outputDir, file.getName()).getPath();
            if (!filter.test(file.getPath())) {
                continue;
            }
            MutableGraph known = graphs.get(key);
            if (known == null || key.equals(file.getPath())) {
                loadGraph(file.getPath());
                if (!key.equals(file.getPath())) {
                    graphs.put(key, graphs.remove(file.getPath()));
                    archivePaths.put(key, archivePaths.remove(file.getPath()));
                }
            } else {
                known.add(new ArrayList<>(new Parser().read(file).rootNodes()));
            }
        }
    }

    /** Writes the given graphs back to their files (found by identity: a graph's hash changes with its links). */
    public void writeGraphs(Collection<MutableGraph> changed) {
        graphs.forEach((file, graph) -> {
            if (graph != null && changed.stream().anyMatch(c -> c == graph)) {
                String text = graph.toString();
                int firstLine = text.indexOf('\n') + 1;
                text = text.substring(0, firstLine) + PATH_LINE + " " + archivePaths.get(file) + "\n" + text.substring(firstLine);
                try {
                    Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        });
    }

    /** The archive a graph file was made from, by its "// Path:" line. */
    public String archivePathOf(String file) {
        return archivePaths.get(file);
    }

    /** Each node of a graph with the names it links to. */
    public static Map<String, Set<String>> edges(MutableGraph graph) {
        Map<String, Set<String>> edges = new LinkedHashMap<>();
        for (MutableNode node : graph.rootNodes()) {
            Set<String> targets = edges.computeIfAbsent(normalize(node.name().value()), k -> new LinkedHashSet<>());
            for (Link link : node.links()) {
                LinkTarget to = link.to();
                String name = to instanceof PortNode ? ((PortNode) to).name().value() : ((MutableNode) to).name().value();
                targets.add(normalize(name));
            }
        }
        return edges;
    }

    /** The name with quotes and repeated blanks removed. */
    public static String normalize(String name) {
        return name.replace("\"", "").trim().replaceAll("\\s+", " ");
    }

    /** The class of a node name, without its archive: "a.B (x.jar)" gives "a.B". */
    public static String simpleName(String name) {
        int open = name.indexOf(" (");
        return open < 0 ? name : name.substring(0, open);
    }

    /** The archive of a node name: "a.B (x.jar)" gives "x.jar"; empty for a node of the same archive. */
    public static String locationOf(String name) {
        int open = name.lastIndexOf('(');
        return open < 0 || !name.endsWith(")") ? "" : name.substring(open + 1, name.length() - 1);
    }

    private static String archivePath(String text) {
        for (String line : text.split("\n")) {
            if (line.trim().startsWith(PATH_LINE)) {
                return line.trim().substring(PATH_LINE.length()).trim();
            }
        }
        return "";
    }
}
