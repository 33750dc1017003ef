/*
 * Drives a type analysis in two passes over a map from files to related types. First each file's
 * entry is analyzed alone. The TypeAnalysisState recorded for that entry becomes the starting
 * state of every type mapped to the file. Then the entries of all mapped types are analyzed
 * together with those starting states. Both passes share one DataFlowSolver and one timestamp
 * tracker.
 */
package unnamed;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Facade to initialize and run a type analysis.
 */
public final class TypeAnalysisRunner {

    /**
     * The Analyzer.
     */
    private final BaseAnalysis analyzer;

    /**
     * The Analysis engine.
     */
    private DataFlowSolver analysisEngine = new DataFlowSolver();

    /**
     * Instantiates a new Type analysis runner.
     *
     * @param language          the language of the analyzed code
     */
    public TypeAnalysisRunner(Language language, String projectRoot, InvocationFilter filter, Consumer<String> log, AnalyzerConfigs parser) {
        // Replaces the engine made by the field initializer with one that reports through the
        // given log consumer.
        analysisEngine = new DataFlowSolver(log);
        analyzer = LanguageAnalyzer.create(language, projectRoot, filter, parser);
    }

    /**
     * Full analysis.
     */
    public final void analyze(Map<ARFile, Set<ARType>> files,TimestampTracker timestampTracker) {

        Set<ARFile> topLevelFiles = files.keySet();
        Map<ARType, AnalysisState> states = new HashMap<>();
        for (ARFile file : topLevelFiles) {
            // Analyzing the file first fills stateStore, so the lookup on the next line finds its
            // entry, keyed by the entry paired with the provider's analysis state.
            analyze(ImmutableSet.of(file), timestampTracker);
            TypeAnalysisState fileState = (TypeAnalysisState) analysisEngine.stateStore.getEntryState(new Pair<ARTypeEntry, AnalysisState>(file.getEntry(), analysisEngine.transformerProvider.getAnalysisState()));
            for(ARType related : files.get(file)) {
                // When a type is listed under several files, putIfAbsent keeps the state of
                // whichever file the key-set iteration reaches first.
                states.putIfAbsent(related, fileState);
            }
        }

        Collection<Set<ARType>> targets = files.values();
        Set<ARTypeEntry> entryFiles = new HashSet<>();
        for (Set<ARType> properties : targets) {
            for(ARType m : properties) {
                entryFiles.add(m.getEntry());
            }
        }

        analysisEngine.timeoutTracker = timestampTracker;
        analysisEngine.analyze(entryFiles, analyzer, states);
    }

    /**
     * Analyzes the entries of the given files, if they have any.
     */
    private void analyze(Set<ARFile> targets, TimestampTracker timestampTracker) {
        // Only the first file's entry is checked for null. The full analysis passes a single file
        // each time, so the check covers it.
        if (targets != null && !targets.isEmpty() && targets.iterator().next().getEntry() != null) {
            Set<ARTypeEntry> entries = targets.stream().map(ARType::getEntry).collect(Collectors.toSet());
            analysisEngine.timeoutTracker = timestampTracker;
            analysisEngine.analyze(entries, analyzer);
        }
    }
}
