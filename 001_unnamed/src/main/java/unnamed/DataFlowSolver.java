/*
 * Runs an interprocedural worklist fixpoint over analysis nodes, keyed by pairs of node id and
 * pending (calling-context) state kept in a StateCache. fixpoint seeds the roots of the entry
 * types, then repeatedly polls a key and applies the node's transformer to its stored state.
 * Invocation nodes resolve their targets (methods, class constructors bound to their class,
 * imported files that may load lazily) and bind argument types into the state; they then either
 * reuse a cached exit state or enter the callee. Other nodes join their result into each
 * successor's stored state. When a stub node stops changing or its scope runs past the timeout,
 * the scope's state is trimmed and handed back to matching call sites, and the out data is written
 * onto their data-flow connections. timeoutTracker must be assigned before analyze runs, because
 * stub handling and enterType dereference it.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.Position;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public class DataFlowSolver {

    /**
     * Receives a message when target resolution throws and when an import cannot be parsed; the
     * no-argument constructor installs a consumer that ignores messages.
     */
    private final Consumer<String> logger;

    /**
     * Import nodes whose deferred exit has already run once; later exits through the same import
     * lose the override in passDataToNode and must show a change.
     */
    private Set<Import> visitedImports = new HashSet<>();

    /**
     * Recreated by each fixpoint run; holds the node-id and pending-state keys still to process.
     */
    private Worklist worklist;

    /**
     * Assigned by fixpoint. It supplies transformers, the bottom state through getAnalysisState,
     * supertypes, file parsing and the invocation filter. Some paths cast it to
     * PythonLanguageAnalyzer or LanguageAnalyzer.
     */
    public BaseAnalysis transformerProvider;

    /**
     * Only the worklist is replaced per run, so stored node and entry states carry over between
     * analyze calls on the same solver.
     */
    public StateCache stateStore = new StateCache();

    /**
     * Maps scope types to the epoch milliseconds of their first entry and holds the timeout that
     * stub nodes compare against.
     */
    public TimestampTracker timeoutTracker;

    /**
     * The reassignment replaces the field initializer's cache with another new, empty cache.
     */
    public DataFlowSolver() {
        this(s -> {
        });
        stateStore = new StateCache();
    }

    public DataFlowSolver(Consumer<String> logger) {
        this.logger = logger;
    }

    /**
     * Writes data to every connection of every port whose current data differs, and returns true
     * if any setData call reported a change. For example, with one port whose two connections hold
     * {A} and {B}, and data {A}, only the second connection is written.
     */
    private static boolean propagateData(ArrayList<OutDataPort> outPorts, Set<ARType> data) {
        boolean updated = false;
        for (OutDataPort outPort : outPorts) {
            for (DataFlowConnection outConnection : outPort.getConnections()) {
                if (!outConnection.getData().equals(data)) {
                    updated |= outConnection.setData(data);
                }
            }
        }
        return updated;
    }

    /**
     * Unwraps nested BoundedMethod layers down to the underlying type, then registers inv as a
     * caller on that type's entry and as a call site on inv's enclosing type. For a LazyARFile
     * that is not ready, the loop body never runs, so nothing is registered.
     */
    public static void registerCall(ARInvocation inv, ARType target) {
        ARType t = target;
        while ((!(t instanceof LazyARFile)) || ((LazyARFile) t).ready()) {
            if (t instanceof BoundedMethod) {
                BoundedMethod boundMethod = (BoundedMethod) t;
                t = boundMethod.getInvoked();
            } else {
                ARType invokedType = t;
                ARTypeEntry entry = invokedType.getEntry();
                entry.addCaller(inv);

                ARType parent = inv.getParent();
                parent.addCallSite(inv, invokedType);
                break;
            }
        }
    }

    /**
     * The argument ports are the last n in-ports, after the callee and any receiver ports. With 4
     * in-ports and 2 arguments, ports 2 and 3 supply the types. Invocations that are not method
     * invocations contribute no arguments.
     */
    private static List<Set<ARType>> argumentData(ARInvocation inv) {
        List<InDataPort> inDataPorts = new ArrayList<>(inv.getInDataPorts());
        if (inv instanceof MethodInvocation) {
            int nArguments = ((MethodInvocation) inv).getArguments().size();
            int nInputs = inDataPorts.size();
            return inDataPorts.subList(nInputs - nArguments, nInputs).stream().map(p -> p.getConnection().getData()).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    public final void analyze(Set<ARTypeEntry> entries, BaseAnalysis transformerProvider, Map<ARType, AnalysisState> entryStates) {
        this.fixpoint(entries, transformerProvider, entryStates);
    }

    /**
     * Every entry type starts from the provider's bottom state; putIfAbsent keeps the first state
     * when two entries share a type.
     */
    public final void analyze(Set<ARTypeEntry> entries, BaseAnalysis transformerProvider) {
        Map<ARType, AnalysisState> entryStates = new HashMap<>();
        entries.forEach(e -> {
            entryStates.putIfAbsent(e.getType(), transformerProvider.getAnalysisState());
        });

        this.fixpoint(entries, transformerProvider, entryStates);
    }

    /**
     * Resolves a node through the global id-to-node map shared by all analysis nodes.
     */
    private static AbstractRepresentationNode nodeById(Integer id) {
        return (AbstractRepresentationNode) AnalysisNode.idToNode.get(id);
    }

    private AnalysisResult fixpoint(Set<ARTypeEntry> entries, BaseAnalysis baseAnalysis, Map<ARType, AnalysisState> entryStates) {
        this.transformerProvider = baseAnalysis;

        this.worklist = new Worklist(stateStore);
        this.enqueueEntries(entries, entryStates);

        // Transformers are installed once per enclosing type per run; ARClass scopes are recorded
        // here without walking their nodes.
        Set<ARType> initializedScopes = new HashSet<>();

        while (!worklist.items.isEmpty()) {
            Pair<Integer, AnalysisState> stateId = worklist.poll();

            ARType enclosingType = nodeById(stateId.first).getParent();

            if (!initializedScopes.contains(enclosingType)) {

                if (!(enclosingType instanceof ARClass)) {
                    initTransformers(enclosingType.getEntry());
                }
                initializedScopes.add(enclosingType);
            }

            // preState is the pending context from the key, while state is the node state stored
            // under that key.
            AnalysisState preState = stateId.second;
            AnalysisState state = stateStore.getNodeState(stateId);
            assert null != state;
            AnalysisNode node = nodeById(stateId.first);
            Transformer transformer = node.getTransformer();
            var out = outData(node);
            assert null != transformer;
            // Taking the worklist size before the transform lets the solver see whether the
            // transformer queued work of its own.
            int prevItems = worklist.items.size();
            AnalysisState nextState = transformer.transform(state);

            // the transformer queued new work for this node, so it is processed again later
            if (node instanceof AbstractRepresentationNode && worklist.items.size() > prevItems) continue;

            // Invocations receive the post-transform state for call handling; every other node
            // forwards that state to its successors.
            if (node instanceof ARInvocation) {
                handleInvocation(preState, nextState, (ARInvocation) node, stateId);
            } else {
                out.equals(outData(node));
                propagateToSuccessors(preState, (AbstractRepresentationNode) node, nextState, node.getSuccessors());
            }
        }

        return collectResult();
    }

    /**
     * Flattens the data of every connection of every out port, in port order.
     */
    private static List<Set<ARType>> outData(AnalysisNode node) {
        return ((AbstractRepresentationNode) node).getOutDataPorts().stream().flatMap(p -> p.getConnections().stream()).map(DataFlowConnection::getData).collect(Collectors.toList());
    }

    /**
     * Exit targets resume after the call sites, so their predecessors are the call-site nodes that
     * receive the exit.
     */
    private static Set<AbstractRepresentationNode> predecessorsOf(Set<AbstractRepresentationNode> nodes) {
        return nodes.stream().flatMap(n -> n.getPredecessors().stream()).map(n -> (AbstractRepresentationNode) n).collect(Collectors.toSet());
    }

    /**
     * Each entry is keyed by its root node id and its entry state, and that same state is stored
     * as the node state, so the root first runs with the entry state.
     */
    private void enqueueEntries(Set<ARTypeEntry> entries, Map<ARType, AnalysisState> entryStates) {
        entries.forEach(e -> {
            var stateId = new Pair<>(e.getType().getAnalysisRoot().getId(), entryStates.get(e.getType()));
            worklist.add(stateId);
            storeState(entryStates.get(e.getType()), stateId);
        });
    }

    // records the node state reached from the pending state and the possible states for that pending state
    private void storeState(AnalysisState nextState, Pair<Integer, AnalysisState> stateId) {
        // Interning gives equal states one integer id, so the node-state maps are keyed by compact
        // ids rather than by whole states.
        int pendingId = stateStore.stateIds.intern(stateId.second);
        int nextId = stateStore.stateIds.intern(nextState);
        stateStore.nodeStates.put(new Pair<>(stateId.first, pendingId), nextId);
        // pendingByNode collects every context a node has been reached in; propagateSuccessors
        // reads it to find all contexts of a call site.
        stateStore.pendingByNode.putIfAbsent(stateId.first, new HashSet<>());
        stateStore.pendingByNode.get(stateId.first).add(stateId);

        stateStore.nodeStateIds.put(new Pair<>(stateId.first, pendingId), nextId);
    }

    /**
     * Walks from the scope root along only the first successor of each node until it reaches the
     * root again. It relies on that chain returning to the root; nodes off the chain get no
     * transformer here.
     */
    private void initTransformers(ARTypeEntry entry) {
        AnalysisNode first = entry.getType().getAnalysisRoot();
        first.setTransformer(transformerProvider.getTransformer(first));

        AnalysisNode node = first.getSuccessors().iterator().next();
        while (node != first) {
            node.setTransformer(transformerProvider.getTransformer(node));
            node = node.getSuccessors().iterator().next();
        }
    }

    /**
     * A method is callable as itself, and a class is callable through its constructor bound to the
     * class; the provider's supertypes are added in both cases. For a class C this gives
     * BoundedMethod(C's constructor, C) plus C's supertypes.
     */
    private Set<ARType> callablesOf(ARType type) {
        Set<ARType> targets = new HashSet<>();
        if (type instanceof ARMethod) {
            targets.add(type);
        }
        if (type instanceof ARClass) {
            ARClass classType = (ARClass) type;
            ARType constructor = new BoundedMethod(classType.getConstructor(), type);
            targets.add(constructor);
        }
        targets.addAll(transformerProvider.getSupertypes(type));
        return targets;
    }

    /**
     * Works on a clone, so argument binding never changes the state returned by the transformer.
     */
    private void handleInvocation(AnalysisState preInvocationState, AnalysisState nextState, ARInvocation node, Pair<Integer, AnalysisState> stateId) {
        invokeTargets((TypeAnalysisState) nextState.clone(), node, preInvocationState, stateId);
    }

    /**
     * The successor key reuses inState, so a pending context travels unchanged through a scope.
     * Joining with the stored state (or bottom) means a successor's state only grows. A stub whose
     * joined state equals what is stored is treated as finished: its scope's exit is passed to the
     * callers instead of being queued again.
     */
    private void propagateToSuccessors(AnalysisState inState, AbstractRepresentationNode node, AnalysisState outState, Collection<AnalysisNode> successors) {
        for (AnalysisNode successor : successors) {
            AnalysisState newState = outState.clone();
            Pair<Integer, AnalysisState> successorId = new Pair<>(successor.getId(), inState);
            AnalysisState oldState = stateStore.getNodeStateOr(successorId, transformerProvider.getAnalysisState());
            newState.join(oldState);

            boolean isStub = node instanceof StubNode;
            boolean noChange = isStub && stateStore.hasNodeState(successorId) && stateStore.getNodeState(successorId).equals(newState);

            // a stub whose scope has been analyzed for longer than the timeout is treated as finished
            if (isStub && !noChange) {
                Long startTime = timeoutTracker.timestamps.get(node.getParent());
                noChange = startTime != null && Instant.now().toEpochMilli() - startTime > timeoutTracker.timeoutMillis;
            }

            if (noChange) {
                // The exit is marked as a timeout, so callers reached through imports are pushed
                // to the worklist front; the enclosing scope's out data is cleared once the exit
                // has been passed on.
                propagateSuccessors(node.getParent() instanceof ARFile, inState, newState, node.getParent(), true);
                node.getParent().clearOutData();
                continue;
            }

            storeState(newState, successorId);
            worklist.add(successorId);
        }
    }

    /**
     * Used when a callee is found already analyzed with the same state; queued successors go to
     * the back of the worklist.
     */
    private void propagateSuccessors(boolean fileScope, AnalysisState callState, AnalysisState exitState, ARType exitType) {
        propagateSuccessors(fileScope, callState, exitState, exitType, false);
    }

    /**
     * Constructor scopes are prepared before trimming. The call sites are the predecessors of the
     * exit targets. For each context in which a call site was reached, import successors get a
     * deferred exit, and call sites whose bound arguments match callState get their successors
     * fed. All queued operations run only after every call site has been examined, so the states
     * they store do not affect matching in this pass. Finally the exit is cached under the entry
     * and callState.
     */
    private void propagateSuccessors(boolean fileScope, AnalysisState callState, AnalysisState exitState, ARType exitType, boolean timeout) {

        initConstructor(exitState, exitType.getEntry());

        TypeAnalysisState scopedState = scopedState((TypeAnalysisState) exitState, exitType);

        ARTypeExit exit = exitType.getExit();

        Set<AbstractRepresentationNode> nodesWithExitTargets = predecessorsOf(exit.getTargets());

        Set<Consumer<Void>> operationQueue = new HashSet<>();

        Set<String> importedPaths = new HashSet<>();

        for (AbstractRepresentationNode target : nodesWithExitTargets) {
            Set<Pair<Integer, AnalysisState>> pendingStates = stateStore.pendingFor(target.getId());
            if (pendingStates == null) continue;
            for (var pendingState : pendingStates) {
                if (target instanceof Import) {
                    for (AnalysisNode successor : target.getSuccessors()) {

                        // In file scope only the first successor per imported file path is queued.
                        // Two contexts of an import whose successor lies in the same file yield
                        // one operation.
                        if (fileScope && importedPaths.contains(((AbstractRepresentationNode) successor).getParent().getARFile().getFilepath())) {
                            continue;
                        }
                        operationQueue.add(deferredExit(callState, timeout, scopedState, exit, target, pendingState, (AbstractRepresentationNode) successor));
                        importedPaths.add(((AbstractRepresentationNode) successor).getParent().getARFile().getFilepath());
                    }
                }

                // Import nodes are checked here as well, so an import can get both a deferred exit
                // and a matching-state pass.
                boolean hasMatchingState = hasMatchingState(callState, exitType, (ARInvocation) target, pendingState);
                if (hasMatchingState) {
                    timeoutTracker.recordTime(target.getParent());
                    Collection<AnalysisNode> successors = target.getSuccessors();
                    operationQueue.add((Void) -> successors.forEach(successor -> passDataToNode(false, scopedState, exit, target, pendingState, (AbstractRepresentationNode) successor, callState, false)));
                }
            }
        }

        operationQueue.forEach(op -> op.accept(null));

        // Cached exits let invokeEachTarget skip re-entering a callee that is later called with
        // the same bound state.
        storeEntryState(callState, scopedState, exitType.getEntry());
    }

    /**
     * For a non-import, and for the first run of a given import, override is true, so the
     * successor is stored and queued unconditionally. Once an import is in visitedImports, both
     * flags are false and passDataToNode stores only changed, lower states. The import is marked
     * when the operation runs, not when it is queued.
     */
    private Consumer<Void> deferredExit(AnalysisState preExitState, boolean timeout, AnalysisState scopedState, ARTypeExit exit, AbstractRepresentationNode target, Pair<Integer, AnalysisState> pendingState, AbstractRepresentationNode successor) {
        return (Void) -> {
            boolean noStateChange;

            noStateChange = !(target instanceof Import) || !visitedImports.contains(target);

            boolean outDataCondition = !(target instanceof Import) || !visitedImports.contains(target);
            if (target instanceof Import) {
                if (visitedImports.contains(target)) {
                    outDataCondition = false;
                } else {
                    visitedImports.add((Import) target);
                }
            }

            passDataToNode(timeout, scopedState, exit, target, pendingState, successor, preExitState, outDataCondition && noStateChange);
        };
    }

    /**
     * Gathers every next state stored for the pending key and looks for one that, after binding
     * this call's arguments for exitType, equals callState. The exit then belongs to this call
     * context. File exits match any stored state because bindArguments is skipped for them.
     */
    private boolean hasMatchingState(AnalysisState preExitState, ARType exitType, ARInvocation target, Pair<Integer, AnalysisState> pendingState) {
        boolean hasMatchingState = false;
        if (stateStore.hasNodeState(pendingState)) {
            Collection<AnalysisState> possibleTargetStates;
            Integer pendingStateId = stateStore.stateIds.getId(pendingState.second);
            Collection<Integer> targetStateIds;
            if (pendingStateId != null
                    && (targetStateIds = stateStore.nodeStateIds.get(new Pair<>(pendingState.first, pendingStateId))) != null) {
                possibleTargetStates = new LinkedList<>();
                for (Integer targetStateId : targetStateIds) {
                    possibleTargetStates.add(stateStore.stateIds.getState(targetStateId));
                }
            } else {
                possibleTargetStates = null;
            }
            for (AnalysisState possibleTargetState : possibleTargetStates) {
                TypeAnalysisState callstateParams = (TypeAnalysisState) possibleTargetState.clone();
                if (exitType instanceof ARFile || bindArguments(callstateParams, target, exitType).equals(preExitState)) {
                    hasMatchingState = true;
                    break;
                }
            }
        }
        return hasMatchingState;
    }

    /**
     * Starts from a clone of the trimmed exit state, and keys the successor with the caller's
     * pending context. For each out variable of the exiting type, its resolved types are written
     * to every out port of the call site. Unless override is set, the successor is stored and
     * queued only when something changed and, for imports, the state is not at or below the stored
     * one.
     */
    private void passDataToNode(boolean timeout, AnalysisState scopedState, ARTypeExit exit, AbstractRepresentationNode target, Pair<Integer, AnalysisState> pendingState, AbstractRepresentationNode successor, AnalysisState preExitState, boolean override) {
        AnalysisState newState = scopedState.clone();
        Pair<Integer, AnalysisState> successorId = new Pair<>(successor.getId(), pendingState.second);

        TypeAnalysisState typeAnalysisState = (TypeAnalysisState) newState;

        boolean dataUpdate = false;

        List<VariableName> outFlows = exit.getType().getOutData();

        ArrayList<OutDataPort> outPorts = target.getOutDataPorts();

        for (int i = 0; i < outFlows.size(); i++) {
            VariableName outFlow = outFlows.get(i);

            // The set is a fresh copy, so tagging below does not alter the mapping inside the
            // state.
            Set<ARType> out = Sets.newHashSet(typeAnalysisState.resolveMapping(exit.getType(), outFlow.getName()));

            // The callee's mapping is dropped from the caller-bound state unless the exiting type
            // is the call site's own enclosing type.
            if (!exit.getType().equals(target.getParent()))
                typeAnalysisState.removeMappings(exit.getType(), outFlow.getName(), out);

            Position position = target.getPosition();
            // Only the first matching type per flow is tagged. It must be named WSCollection, must
            // not already be a TypeWithId, and must not be an unready lazy file.
            Optional<ARType> sqlContextType = out.stream().filter(t -> {
                if (t instanceof LazyARFile && !((LazyARFile) t).ready()) {
                    return false;
                }
                if (t.getName() == null || !t.getName().equals("WSCollection") || t instanceof TypeWithId) {
                    return false;
                }
                return true;
            }).findFirst();

            // the collection type is tagged with the position of the node it flows out of
            sqlContextType.ifPresent(t -> {
                out.remove(t);
                out.add(new TypeWithId(t, position.hashCode()));
            });

            dataUpdate |= propagateData(outPorts, out);
        }

        // unchanged when the call state, the stored successor state and the out data are all the same as before
        boolean changed = !(preExitState.equals(pendingState.second) &&
                newState.equals(stateStore.getNodeState(successorId)) &&
                !dataUpdate &&
                (newState.equals(stateStore.getNodeState(successorId))
                        || !target.getOutDataPorts().isEmpty()));

        // an import goes on only while its state is neither equal to nor below the stored one
        boolean lowerInLattice = true;
        // The stored state falls back to bottom, so a first exit through an import counts as lower
        // and proceeds.
        if (target instanceof Import) {
            AnalysisState fixState = stateStore.getNodeStateOr(successorId, transformerProvider.getAnalysisState());
            lowerInLattice = !(fixState.isHigherInLatticeThan(newState) || fixState.equals(newState));
        }

        // override bypasses both the change check and the lattice check; cached-exit reuse and
        // first import exits always store and queue.
        if (!override && !(changed && lowerInLattice)) {
            return;
        }
        storeState(newState, successorId);
        // Timeout exits go to the worklist front, so callers resume before other pending work.
        if (timeout) {
            worklist.pushFront(successorId);
        } else {
            worklist.add(successorId);
        }
    }

    /**
     * Trimming works on a clone, so the state passed in is left unchanged.
     */
    private TypeAnalysisState scopedState(TypeAnalysisState preExitState, ARType exitType) {
        TypeAnalysisState scopedState = preExitState.clone();
        removeUnusedParameters(exitType, scopedState);
        removeUnusedMappings(exitType, scopedState);
        return scopedState;
    }

    /**
     * A parameter mapping is kept only when some descendant type uses the name and it resolves to
     * this method.
     */
    private static void removeUnusedParameters(ARType exitType, TypeAnalysisState state) {
        if (exitType instanceof ARMethod) {
            ARMethod method = (ARMethod) exitType;
            for (String param : method.getParameters()) {
                if (usesName(method, param)) continue;
                state.removeMappings(method, param, state.resolveMapping(method, param));
            }
        }
    }

    /**
     * File scopes keep every mapping. Other scopes drop names that are neither declared out data
     * nor used by a descendant that resolves them to this scope.
     */
    private void removeUnusedMappings(ARType exitType, TypeAnalysisState state) {
        if (null != exitType && !(exitType instanceof ARFile)) {
            exitType.getScope().stream().filter(s -> !exitType.getOutData().contains(new VariableName(s))).filter(s -> !usesName(exitType, s)).forEach(s -> state.removeMappings(exitType, s, state.resolveMapping(exitType, s)));
        }
    }

    /**
     * A same-named variable that resolves to an inner scope does not count. For method m with
     * parameter x, a nested function that reads x resolved to m makes this return true.
     */
    private static boolean usesName(ARType scope, String param) {
        List<ARType> usedInScope = scope.getDescendants().stream().filter(n -> n instanceof ARType).map(n -> (ARType) n).collect(Collectors.toList());
        for (ARType used : usedInScope) {
            for (String name : used.getNamesUsedInType()) {
                if (param.equals(name)) {
                    if (scope.equals(ArUtils.resolveType(used, name))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The key pairs the entry with the calling state, so one callee can cache a separate exit per
     * argument binding.
     */
    private void storeEntryState(AnalysisState callState, AnalysisState exitState, ARTypeEntry entry) {
        Pair<ARTypeEntry, AnalysisState> entryStateId = new Pair<>(entry, callState);
        stateStore.putEntryState(entryStateId, exitState);
    }

    private void initConstructor(AnalysisState scopedState, ARTypeEntry entry) {
        ARType type = entry.getType();
        boolean isConstructor = type instanceof ARMethod && ((ARMethod) type).isConstructor();
        if (isConstructor) {
            transformerProvider.prepareMethod(scopedState, (ARMethod) type);
        }
    }

    /**
     * Exit states of every cached entry are joined per entry type, starting from bottom the first
     * time a type is seen. Two contexts of the same method therefore produce one combined state.
     */
    private AnalysisResult collectResult() {
        AnalysisResult result = new AnalysisResult(transformerProvider);
        stateStore.entryStateKeys().forEach(entryStateId -> {
            AnalysisState state = stateStore.getEntryState(entryStateId);
            ARType invocationType = entryStateId.first.getType();
            if (null != state) {
                AnalysisState out = !result.stateByNode.containsKey(invocationType)
                        ? result.analyzer.getAnalysisState()
                        : result.stateByNode.get(invocationType);
                state.join(out);
                result.stateByNode.put(invocationType, state);
            }
        });
        return result;
    }

    /**
     * Any exception during resolution, including the UnsupportedOperationException for unknown
     * invocation kinds, is logged and treated as no targets. With no targets, lazy files on the
     * callee port flow to the out ports, and the state goes straight to the successors.
     */
    private void invokeTargets(TypeAnalysisState args, ARInvocation inv, AnalysisState preState, Pair<Integer, AnalysisState> stateId) {
        Set<ARType> targets = null;
        try {
            targets = resolveTargets(inv, args, stateId, preState);
        } catch (Exception e) {
            logger.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:" + inv.toCode());
            targets = new HashSet<>();
        }

        if (isEmptyTargetSet(targets)) {
            propagateLazyFiles(inv);
        }

        invokeEachTarget(args, inv, preState, stateId, targets);
    }

    /**
     * Only the first in-port is inspected. If it carries {LazyARFile f, T}, every outgoing
     * connection is set to {f}.
     */
    private static void propagateLazyFiles(ARInvocation inv) {
        Set<ARType> lazyFiles = new HashSet<>();
        Iterator<InDataPort> iterator = inv.getInDataPorts().iterator();
        if (iterator.hasNext()) {
            InDataPort inDataPort = iterator.next();
            Set<ARType> typeData = inDataPort.getConnection().getData();
            typeData.forEach(t -> {
                if (t instanceof LazyARFile) lazyFiles.add(t);
            });

            if (!lazyFiles.isEmpty()) {
                inv.getOutDataPorts().forEach(p -> p.getConnections().forEach(c -> {
                    c.setData(lazyFiles);
                }));
            }
        }
    }

    private static boolean isEmptyTargetSet(Set<ARType> targets) {
        return null != targets && targets.isEmpty();
    }

    /**
     * The return inside the lambda ends only the current target's iteration, so every target in
     * the set is still visited.
     */
    private void invokeEachTarget(TypeAnalysisState args, ARInvocation inv, AnalysisState preState, Pair<Integer, AnalysisState> stateId, Set<ARType> targets) {
        if (targets.isEmpty()) {
            passToSuccessors(args, inv, preState);
            return;
        }

        targets.forEach(target -> {
            boolean trusted = false;
            try {
                // Any Throwable, such as a ClassCastException when the provider is not a
                // PythonLanguageAnalyzer, leaves trusted false.
                trusted = ((PythonLanguageAnalyzer) transformerProvider).filter.acceptsInvocation(args, new File(target.getFilepath()), inv);
                if (target instanceof LazyARFile && !((LazyARFile) target).ready()) {
                    trusted = false;
                }
            } catch (Throwable ignore) {
            }

            // an import of a file that is not loaded yet only passes the file on, unless it is trusted
            boolean passesImport = !(inv instanceof Import) || !(target instanceof LazyARFile) || ((LazyARFile) target).ready() || trusted;
            if (passesImport) {
                // Each target gets its own clone, so bindings for one target do not leak into
                // another.
                TypeAnalysisState clonedData = args.clone();
                TypeAnalysisState argsMapping = bindArguments(clonedData, inv, target);

                registerCall(inv, target);

                // Imports look up the bottom-state key, so an imported file's cached exit is
                // shared by all importers; other calls look up their own bound state.
                Pair<ARTypeEntry, AnalysisState> targetStateId = new Pair<>(target.getEntry(), argsMapping);
                Pair<ARTypeEntry, AnalysisState> targetBottomId = new Pair<>(target.getEntry(), transformerProvider.getAnalysisState());

                boolean importBottomStateAnalyzed = inv instanceof Import && stateStore.hasEntryState(targetBottomId);

                boolean normalStateAnalyzed = !(inv instanceof Import) && stateStore.hasEntryState(targetStateId);

                if (importBottomStateAnalyzed || normalStateAnalyzed) {
                    TypeAnalysisState exitState;
                    if (inv instanceof Import) {
                        exitState = (TypeAnalysisState) stateStore.getEntryState(targetBottomId);
                        exitState.join(targetStateId.second);
                    } else {
                        exitState = (TypeAnalysisState) stateStore.getEntryState(targetStateId);
                    }

                    TypeAnalysisState scopedOut = exitState.clone();
                    var successors = inv.getSuccessors();
                    for (var successor : successors) {
                        // The pending key uses the invocation id and preState, so the successors
                        // resume in the caller's context.
                        Pair<Integer, AnalysisState> successorId = new Pair<>(inv.getId(), preState);
                        passDataToNode(false, scopedOut, target.getExit(), inv, successorId, (AbstractRepresentationNode) successor, preState, true);
                    }
                } else {
                    enterType(clonedData, inv, target, stateId);
                    return;
                }
            } else {
                // An untrusted import of an unloaded file makes the file itself the out data, and
                // successors continue with args. Their state is rewritten only if it differs, but
                // they are always queued.
                propagateData(inv.getOutDataPorts(), Collections.singleton(target));

                var successors = inv.getSuccessors();
                for (AnalysisNode successor : successors) {
                    Pair<Integer, AnalysisState> successorId = new Pair<>(successor.getId(), preState);
                    if (!stateStore.hasNodeState(successorId) || !stateStore.getNodeState(successorId).equals(args)) {
                        storeState(args, successorId);
                    }
                    worklist.add(successorId);
                }
            }
        });
    }

    /**
     * Forwards the state unchanged, keyed with the caller's pre-call context.
     */
    private void passToSuccessors(TypeAnalysisState scopedState, AbstractRepresentationNode successorSelf, AnalysisState preCallState) {
        successorSelf.getSuccessors().forEach(n -> {
            Pair<Integer, AnalysisState> storeId = new Pair<>(n.getId(), preCallState);
            storeState(scopedState, storeId);
            worklist.add(storeId);
        });

    }

    /**
     * For a method invocation, the targets are the union of callablesOf over the types on port 0.
     * {class A, function f} becomes A's bound constructor, f, and their supertypes. Imports
     * resolve to one file, or to none when the path is empty or the file is missing.
     */
    private Set<ARType> resolveTargets(ARInvocation invocation, AnalysisState preInvocationState, Pair<Integer, AnalysisState> stateId, AnalysisState preState) {
        if (invocation instanceof MethodInvocation) {
            MethodInvocation methodInvocation = (MethodInvocation) invocation;
            InDataPort caller = methodInvocation.getInDataPorts().get(0);
            return caller.getConnection().getData().stream().map(this::callablesOf).reduce(Sets.newHashSet(), Sets::union);
        } else if (invocation instanceof Import) {
            try {
                final String importedFilepath = ((Import) invocation).getImportedFilepath();
                if (Strings.isNullOrEmpty(importedFilepath) || !Files.exists(Paths.get(importedFilepath))) {
                    return Collections.emptySet();
                }

                ARFile file = null;
                // A star import parses its file at once; any other import wraps the file in a
                // LazyARFile that registers calls and, once loaded, invokes trusted targets with
                // the bottom state.
                if (invocation instanceof ImportAll) {
                    file = transformerProvider.parseFile(((ImportAll) invocation).getImportedFilepath());
                } else {
                    Consumer<ARType> eachTarget = (target) -> {
                        registerCall(invocation, target);
                    };
                    // If the filter has no implementation (AbstractMethodError), the file counts
                    // as trusted.
                    Supplier<Boolean> isTrustedFile = () -> {
                        boolean trusted = true;
                        try {
                            trusted = ((LanguageAnalyzer) transformerProvider).filter.acceptsInvocation((TypeAnalysisState) preInvocationState, new File(importedFilepath), invocation);
                        } catch (AbstractMethodError ignore) {
                        }
                        return trusted;
                    };
                    Consumer<ARType> onSuccess = (target) -> {
                        LanguageAnalyzer analyzer = (LanguageAnalyzer) transformerProvider;
                        boolean trusted = analyzer.filter.acceptsInvocation((TypeAnalysisState) preInvocationState, new File(importedFilepath), invocation);
                        if (trusted) {
                            invokeEachTarget((TypeAnalysisState) transformerProvider.getAnalysisState(), invocation, preState, stateId, Sets.newHashSet(Collections.singleton(target)));
                        }
                    };
                    file = new LazyARFile(Paths.get(importedFilepath), transformerProvider, onSuccess, eachTarget, isTrustedFile, (Import) invocation);
                }
                return Collections.singleton(file);
            } catch (ImportParseException parseError) {
                logger.accept("Can't parse import node " + invocation.toCode());
                return Collections.emptySet();
            } catch (FileLoadException loadError) {
                return Collections.emptySet();
            }
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Records the first entry time of each non-lazy callee, unwraps every BoundedMethod layer, and
     * binds the arguments. Non-method callees the provider declines are skipped by passing
     * previousState to the successors. If the callee root already holds the same state, the exit
     * is passed back at once; otherwise the callee is queued at the front, so it is explored
     * before the caller continues.
     */
    private void enterType(TypeAnalysisState previousState, ARInvocation inv, ARType callee, Pair<Integer, AnalysisState> stateId) {
        if (!(callee instanceof LazyARFile)) {
            ARType invoked = callee;
            if (callee instanceof BoundedMethod) {
                invoked = ((BoundedMethod) callee).getInvoked();
            }
            // putIfAbsent measures the timeout from the first entry, not from the latest one.
            timeoutTracker.timestamps.putIfAbsent(invoked, Instant.now().toEpochMilli());
        }

        ARType target = callee;
        while (target instanceof BoundedMethod) {
            target = ((BoundedMethod) target).getInvoked();
        }

        ARType invokedMethod = target;

        TypeAnalysisState argsMapping = bindArguments(previousState, inv, invokedMethod);

        Pair<Integer, AnalysisState> functionStateId = new Pair<>(invokedMethod.getAnalysisRoot().getId(), argsMapping);

        if (!(invokedMethod instanceof ARMethod)
                && !transformerProvider.analyzeInvocation(argsMapping, new File(invokedMethod.getARFile().getFilepath()), inv)) {
            AnalysisState preState = stateId.second;
            inv.getSuccessors().forEach(succ -> {
                Pair<Integer, AnalysisState> stub = new Pair<>(succ.getId(), preState);
                worklist.add(stub);
                storeState(previousState, stub);
            });
            return;
        }

        // Imports key the file root by bottom state, so the file is analyzed once whatever the
        // importer's state.
        if (inv instanceof Import) {
            functionStateId = new Pair<>(invokedMethod.getAnalysisRoot().getId(), transformerProvider.getAnalysisState());
        }


        boolean seen = stateStore.hasNodeState(functionStateId);
        boolean isSame = seen && stateStore.getNodeState(functionStateId).equals(argsMapping);

        if (seen && isSame) {
            // Out data is cleared before the exit writes it again, and argsMapping itself serves
            // as the exit state.
            inv.getOutDataPorts().forEach(p -> p.getConnections().forEach(DataFlowConnection::clearData));
            propagateSuccessors(inv instanceof Import, stateId.second, argsMapping, invokedMethod);

            return;
        }

        storeState(argsMapping, functionStateId);
        worklist.pushFront(functionStateId);
    }

    /**
     * Files receive the caller's state object itself, with no clone. For methods, receiver types,
     * when present, are prepended to the argument types. For obj.f(a, b) the data becomes
     * [receiver, types of a, types of b], and the provider turns it into parameter mappings on a
     * clone.
     */
    private TypeAnalysisState bindArguments(TypeAnalysisState previousState, ARInvocation inv, ARType target) {
        if (target instanceof ARFile) {
            return previousState;
        }

        TypeAnalysisState newState = previousState.clone();

        if (inv instanceof MethodInvocation) {
            List<Set<ARType>> data = argumentData(inv);
            MethodInvocation mc = (MethodInvocation) inv;
            Set<ARType> types = receiverTypes(mc, target);
            if (null != types) {
                data.add(0, types);
            }

            var mappings = transformerProvider.resolveInvocation((ARMethod) target, (MethodInvocation) inv, data);

            mappings.forEach(arg -> {
                newState.addMapping(arg.method, arg.parameter, arg.types);
            });
        }
        return newState;
    }

    /**
     * A constructor's receiver is its class. An unbound instance method called through a member
     * expression takes its receiver from in-port 1. Otherwise the receivers are the bounding types
     * of bound methods on the callee port that wrap this method. null means no receiver entry is
     * added.
     */
    private Set<ARType> receiverTypes(MethodInvocation inv, ARType target) {
        if (target instanceof ARMethod && ((ARMethod) target).isConstructor()) {
            return Collections.singleton(target.getParent());
        }

        boolean isInstanceMethod = target instanceof ARMethod && ((ARMethod) target).isInstanceMethod();

        if (isInstanceMethod && inv.getTarget() instanceof MemberExpression && !(target instanceof BoundedMethod)) {
            InDataPort in = inv.getInDataPorts().get(1);
            return in.getConnection().getData();
        } else {
            Set<BoundedMethod> boundMethodsForTarget = new HashSet<>();
            if (target instanceof ARMethod) {
                boundMethodsForTarget = boundMethodsFor(inv, unbound((ARMethod) target));
            }
            if (!boundMethodsForTarget.isEmpty()) {
                return boundMethodsForTarget.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());
            }
        }

        return null;
    }

    /**
     * Keeps only the bound methods, among the callables of the callee-port types, whose underlying
     * method is target.
     */
    private Set<BoundedMethod> boundMethodsFor(MethodInvocation inv, ARMethod target) {
        InDataPort callerPort = inv.getInDataPorts().get(0);
        Set<ARType> typesOfCaller = callerPort.getConnection().getData();
        return typesOfCaller.stream().map(this::callablesOf).reduce(new HashSet<ARType>(), Sets::union).stream().filter(m -> m instanceof BoundedMethod).map(t -> (BoundedMethod) t).filter(bm -> bm.getInvoked().equals(target)).collect(Collectors.toSet());
    }

    private static ARMethod unbound(ARMethod target) {
        if (target instanceof BoundedMethod) {
            return ((BoundedMethod) target).getInvoked();
        } else {
            return target;
        }
    }
}
