/*
 * Builds a call rule only when the caller method has the target name and the first argument is a
 * class value holding a ClassNode, and gives call sites with that name their own result type.
 */
package unnamed;

public final class CallRuleFactory implements RuleFactory {
    /**
     * Built once and shared by every getResultType call whose call site has the target name.
     */
    private static final ResultType RESULT = ResultTypeFactory.create(new int[1]);

    public CallRuleFactory() {
    }

    @Override
    public final Rule create(AnalysisContext context, CallSite callSite, MethodNode callerMethod, Value[] args) {
        if (callerMethod.getName().equals(CallNames.TARGET_METHOD) && args[0] instanceof ClassValue && ((ClassValue) args[0]).node instanceof ClassNode) {
            ClassNode  classNode = (ClassNode) ((ClassValue) args[0]).node;
            // Interfaces and abstract classes get null, the same as any call that fails the checks
            // above.
            if(classNode.isInterface() || classNode.isAbstract()){
                return null;
            }
            return new ClassCallRule(new ClassWrapper(classNode));
        }
        return null;
    }

    @Override
    public final ResultType getResultType(AnalysisContext analysisContext, CallSite callSite) {
        return CallNames.TARGET_METHOD.equals(callSite.name) ? RESULT : ResultTypes.DEFAULT;
    }
}
