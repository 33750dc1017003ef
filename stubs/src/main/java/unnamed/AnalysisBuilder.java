/*
 * In this stub, build makes a WALA zero-CFA builder. Its options take the request's entry points,
 * reflection mode and static-initializer flag. Adapters turn the request's interceptor and rule
 * factory into a context selector, and its code generator into a context interpreter; a missing
 * plug-in leaves that slot null.
 */
package unnamed;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextSelector;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.callgraph.propagation.InstanceKey;
import com.ibm.wala.ipa.callgraph.propagation.SSAContextInterpreter;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.IRView;
import com.ibm.wala.ssa.ISSABasicBlock;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.types.FieldReference;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.MapIterator;
import com.ibm.wala.util.intset.IntSet;

import java.util.Iterator;

/**
 * Stand-in for the call-graph engine's builder (a renamed engine API that can't be had here): a WALA 0-CFA builder whose
 * context selectors and context interpreter are the request's plug-ins.
 */
public final class AnalysisBuilder {

    private AnalysisBuilder() {
    }

    public static AnalysisEngine build(AnalysisRequest request, AnalysisOptions cache, ClassIndex index, ClassSet classSet) {
        com.ibm.wala.ipa.callgraph.AnalysisOptions options = new com.ibm.wala.ipa.callgraph.AnalysisOptions(classSet.scope, request.entryPoints);
        options.setReflectionOptions(request.mode);
        options.setHandleStaticInit(request.enabled);
        ContextSelector selector = request.interceptor == null ? null : new PlugInSelector(request.interceptor, request.ruleFactory);
        SSAContextInterpreter interpreter = request.generator == null ? null : new GeneratorInterpreter(request.generator);
        return new AnalysisEngine(Util.makeZeroCFABuilder(Language.JAVA, options, cache, index.cha, classSet.scope, selector, interpreter), options);
    }

    private static Value[] values(InstanceKey[] keys) {
        Value[] values = new Value[keys == null ? 0 : keys.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Value.of(keys[i]);
        }
        return values;
    }

    /** The interceptor's context for a call, else the rule factory's. */
    private static final class PlugInSelector implements ContextSelector {
        private final CallInterceptor interceptor;
        private final RuleFactory factory;

        PlugInSelector(CallInterceptor interceptor, RuleFactory factory) {
            this.interceptor = interceptor;
            this.factory = factory;
        }

        @Override
        public Context getCalleeTarget(CGNode caller, CallSiteReference site, IMethod callee, InstanceKey[] actuals) {
            Value[] values = values(actuals);
            Context context = interceptor.resolveInvoke(new AnalysisContext(caller), new CallSite(site), new MethodNode(callee), values);
            return context != null || values.length == 0 ? context : factory.create(new AnalysisContext(caller), new CallSite(site), new MethodNode(callee), values);
        }

        @Override
        public IntSet getRelevantParameters(CGNode caller, CallSiteReference site) {
            return interceptor.getCallSiteValue(new AnalysisContext(caller), new CallSite(site)).set
                    .union(factory.getResultType(new AnalysisContext(caller), new CallSite(site)).set);
        }
    }

    private static final class GeneratorInterpreter implements SSAContextInterpreter {
        private final CodeGenerator generator;

        GeneratorInterpreter(CodeGenerator generator) {
            this.generator = generator;
        }

        @Override
        public boolean understands(CGNode node) {
            return generator.isSupported(new AnalysisNode(node));
        }

        @Override
        public IR getIR(CGNode node) {
            return (IR) generator.generateCode(new AnalysisNode(node));
        }

        @Override
        public IRView getIRView(CGNode node) {
            return (IRView) generator.generate(new AnalysisNode(node));
        }

        @Override
        public DefUse getDU(CGNode node) {
            return generator.wrap(new AnalysisNode(node));
        }

        @Override
        public int getNumberOfStatements(CGNode node) {
            return getIR(node).getInstructions().length;
        }

        @Override
        public ControlFlowGraph<SSAInstruction, ISSABasicBlock> getCFG(CGNode node) {
            return getIR(node).getControlFlowGraph();
        }

        @Override
        public Iterator<NewSiteReference> iterateNewSites(CGNode node) {
            return new MapIterator<>(generator.getInputs(new AnalysisNode(node)), input -> input);
        }

        @Override
        public Iterator<FieldReference> iterateFieldsRead(CGNode node) {
            return EmptyIterator.instance();
        }

        @Override
        public Iterator<FieldReference> iterateFieldsWritten(CGNode node) {
            return EmptyIterator.instance();
        }

        @Override
        public boolean recordFactoryType(CGNode node, IClass klass) {
            return generator.canReplace(new AnalysisNode(node), ClassNode.of(klass, null));
        }

        @Override
        public Iterator<CallSiteReference> iterateCallSites(CGNode node) {
            return new MapIterator<>(generator.getDefinitions(new AnalysisNode(node)), definition -> definition.site);
        }
    }
}
