/*
 * Stands in for an AR file that is only parsed when asked: each instance is keyed by a normalized
 * path, and static maps shared by all instances hold, per path, the parsed ARFile, a common id,
 * the latest target-work callback and a set of connector callbacks. The first createArFile call
 * for a path parses it through the BaseAnalysis, caches the result and then hands it to every
 * connector and to the target work. Later calls, from any instance for that path, return the
 * cached file. Almost every ARFile method delegates to the cached file, so it must be created
 * first; getScope, getFilepath, toString, equals and hashCode work before that.
 */
package org.lorlerix.analysis.ar.nodes;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.ArUtils;
import unnamed.BaseAnalysis;
import unnamed.FileLoadException;

public class LazyARFile extends ARFile {

    /**
     * Id given to the first instance built for each path, so every later instance for the same
     * path reuses it.
     */
    private static Map<Path,Integer> pathToId = new HashMap<>();
    private static Map<Path,ARFile> pathToFile = new HashMap<>();
    /**
     * One callback per path: a later constructor call for the same path replaces the earlier one,
     * so only the last is run.
     */
    private static Map<Path, Consumer<ARType>> pathToFutureWorkOnTargets = new HashMap<>();
    /**
     * Unlike target work, connectors pile up per path in a set, so each distinct consumer
     * registered for a path is run once the file is parsed.
     */
    private static SetMultimap<Path,Consumer<ARType>> pathToInterproceduralConnectors = Multimaps.newSetMultimap(Maps.newHashMap(), Sets::newHashSet);

    private final BaseAnalysis compiler;
    private Path lazyFilePath;
    private final Import importNode;

    /**
     * The path is normalized through ArUtils.filePath first, so different spellings of one file
     * can share the static entries.
     */
    public LazyARFile(Path path, BaseAnalysis compiler, Consumer<ARType> targetWork, Consumer<ARType> connector, Supplier<Boolean> readyCallback, Import importNode) {
        super();
        this.compiler = compiler;
        lazyFilePath = Paths.get(ArUtils.filePath(path.toFile()));
        this.importNode = importNode;
        pathToFutureWorkOnTargets.put(lazyFilePath, targetWork);
        updateConnector(connector);
        // If another instance already parsed this path, the ready callback fires at once; its
        // Boolean result is ignored.
        if (pathToFile.containsKey(lazyFilePath)) {
            readyCallback.get();
        }
        // The first instance for a path records its inherited id; later instances overwrite their
        // own id with that one, e.g. two imports of one file both end up with the first id.
        if(!pathToId.containsKey(lazyFilePath)){
            pathToId.putIfAbsent(lazyFilePath, getId());
        }else{
            id = pathToId.get(lazyFilePath);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LazyARFile)) return false;
        LazyARFile lazyARFile = (LazyARFile) obj;
        // Path equality is checked first; only when the paths differ and this file is parsed does
        // equality fall back to the parsed file's own equals.
        boolean equals = Objects.equals(lazyFilePath, lazyARFile.lazyFilePath);
        if (!equals && this.ready()) {
            equals = getARFile().equals(obj);
        }
        return equals;
    }

    /**
     * Uses only the path, so the hash is stable before and after parsing.
     */
    @Override
    public int hashCode() {
        return lazyFilePath.hashCode();
    }

    /**
     * Adds rather than replaces, so calls made after parsing only take effect if the file is
     * parsed again, which createArFile never does once cached.
     */
    public void updateConnector(Consumer<ARType> connector) {
        pathToInterproceduralConnectors.put(lazyFilePath, connector);
    }

    /**
     * Connectors run before the target work, and both receive whatever is cached for the path,
     * which is null if parsing failed.
     */
    private void invokeConsumers() {
        pathToInterproceduralConnectors.get(lazyFilePath).forEach(connector -> connector.accept(getCachedARFile()));
        pathToFutureWorkOnTargets.get(lazyFilePath).accept(getCachedARFile());
    }

    public Boolean ready() {
        return getCachedARFile() != null;
    }

    /**
     * Reads the static cache, so an instance counts as ready as soon as any instance with the same
     * path has parsed the file.
     */
    private ARFile getCachedARFile() {
        if (pathToFile.containsKey(lazyFilePath)) {
            return pathToFile.get(lazyFilePath);
        } else {
            return null;
        }
    }

    private void updateArFile() {
        // No-op: the AR file is created explicitly through createArFile()
    }

    /**
     * Synchronized on this instance only; other instances for the same path lock separately.
     */
    public synchronized ARFile createArFile() {
        return createArFile(lazyFilePath, compiler);
    }

    private ARFile createArFile(Path path, BaseAnalysis fileCompiler) {
        // A cached file short-circuits everything, so consumers run only on the call that first
        // tries to parse the path.
        ARFile file = pathToFile.getOrDefault(path, null);
        if (file == null) {
            try {
                // The canonical path is passed to the parser while the cache key stays the
                // normalized path.
                file = fileCompiler.parseFile(path.toFile().getCanonicalPath());
                if (file != null) {
                    pathToFile.putIfAbsent(path, file);
                }
            } catch (FileLoadException | IOException e) {
                e.printStackTrace();
            }
            // Runs after caching, so consumers calling back into this instance see a ready file.
            invokeConsumers();
        }
        return file;
    }

    /**
     * Like the delegating methods below, this dereferences the cached file and needs createArFile
     * to have cached it; otherwise getCachedARFile returns null.
     */
    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R obj) {
        updateArFile();
        return getCachedARFile().accept(visitor, obj);
    }

    @Override
    public void expandAccessibleTypes(ARFile caller) {
        updateArFile();
        getCachedARFile().expandAccessibleTypes(caller);
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        updateArFile();
        return getCachedARFile().getDirectSubtypes();
    }

    @Override
    public ARTypeEntry getEntry() {
        updateArFile();
        return getCachedARFile().getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        updateArFile();
        return getCachedARFile().getExit();
    }

    @Override
    public void addCallSite(ARInvocation callsite, ARType target) {
        updateArFile();
        getCachedARFile().addCallSite(callsite, target);
    }

    @Override
    public void initCfg() {
        updateArFile();
        getCachedARFile().initCfg();
    }

    @Override
    public List<Location> getLocations() {
        updateArFile();
        return getCachedARFile().getLocations();
    }

    @Override
    public List<ARType> getDeclarations() {
        updateArFile();
        return getCachedARFile().getDeclarations();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        updateArFile();
        return getCachedARFile().getNamesUsedInType();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        updateArFile();
        return getCachedARFile().getCfg();
    }

    @Override
    public void addLocation(Location location) {
        updateArFile();
        getCachedARFile().addLocation(location);
    }

    @Override
    public String getName() {
        updateArFile();
        return getCachedARFile().getName();
    }

    @Override
    public ARType getAccessibleType(String name) {
        updateArFile();
        return getCachedARFile().getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        updateArFile();
        return getCachedARFile().getAccessibleTypes(name);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        updateArFile();
        return getCachedARFile().getAnalysisRoot();
    }

    /**
     * Before parsing, a fresh empty set is returned instead of delegating.
     */
    @Override
    public Set<String> getScope() {
        if (getCachedARFile() == null) {
            return new HashSet<>();
        } else {
            return getCachedARFile().getScope();
        }
    }

    @Override
    public void addNameToScope(String name) {
        updateArFile();
        getCachedARFile().addNameToScope(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                lazyFilePath +
                '}';
    }

    @Override
    public Set<ARInvocation> getCallsites(ARType calledType) {
        updateArFile();
        return getCachedARFile().getCallsites(calledType);
    }

    @Override
    public Set<ARType> getTargets() {
        updateArFile();
        return getCachedARFile().getTargets();
    }

    @Override
    public ArrayList<InDataPort> getInDataPorts() {
        updateArFile();
        return getCachedARFile().getInDataPorts();
    }

    @Override
    public ArrayList<OutDataPort> getOutDataPorts() {
        updateArFile();
        return getCachedARFile().getOutDataPorts();
    }


    @Override
    public List<VariableName> getInData() {
        updateArFile();
        return getCachedARFile().getInData();
    }

    @Override
    public void setInData(List<VariableName> in) {
        updateArFile();
        getCachedARFile().setInData(in);
    }

    @Override
    public List<VariableName> getOutData() {
        updateArFile();
        return getCachedARFile().getOutData();
    }

    @Override
    public void setOutData(List<VariableName> out) {
        updateArFile();
        getCachedARFile().setOutData(out);
    }

    @Override
    public ARTypeEntry getEnclosingFunctionEntry() {
        updateArFile();
        return getCachedARFile().getEnclosingFunctionEntry();
    }

    @Override
    public ARType getParent() {
        updateArFile();
        return getCachedARFile().getParent();
    }

    @Override
    public void setParent(ARType enclosingClass) {
        updateArFile();
        getCachedARFile().setParent(enclosingClass);
    }

    @Override
    public Position getPosition() {
        updateArFile();
        return getCachedARFile().getPosition();
    }

    @Override
    public ARFile getARFile() {
        updateArFile();
        return getCachedARFile();
    }

    /**
     * Computed from the stored path alone, so it needs no parsed file.
     */
    @Override
    public String getFilepath() {
        return ArUtils.filePath(lazyFilePath.toFile());
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        updateArFile();
        return getCachedARFile().getChildren();
    }

    @Override
    public Collection<AbstractRepresentationNode> getDescendants() {
        updateArFile();
        return getCachedARFile().getDescendants();
    }

    @Override
    public String toCode() {
        updateArFile();
        return getCachedARFile().toCode();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> initialStates) {
        updateArFile();
        getCachedARFile().setOutDataPortsValues(initialStates);
    }

    public Import getImportNode() {
        return importNode;
    }
}
