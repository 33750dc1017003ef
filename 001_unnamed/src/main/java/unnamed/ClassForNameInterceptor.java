package unnamed;

/**
 * Handles calls to Class.forName and ClassLoader.loadClass
 */
public final class ClassForNameInterceptor implements CallInterceptor {

	/*
	 * Method reference definitions
	 */
	private static MemberName forNameMember = MemberName.of("forName");
	private static final MethodDescriptor forNameDescriptor = MethodDescriptor.of("(Ljava/lang/String;)Ljava/lang/Class;");
	private static MethodReference forNameMethodRef = MethodReference.of(ReferenceFactory.classType, forNameMember,
			forNameDescriptor);

	private static MemberName loadClassMember = MemberName.of("loadClass");
	private static final MethodDescriptor loadClassDescriptor = MethodDescriptor.of("(Ljava/lang/String;)Ljava/lang/Class;");
	private static MethodReference loadClassMethodRef = MethodReference.of(
			ReferenceFactory.typeOf(NameSpace.ROOT, "Ljava/lang/ClassLoader"), loadClassMember, loadClassDescriptor);

	/**
	 * A one-element array whose only entry is 0.
	 */
	private static final IndexSet zeroIndexArray = IndexSetFactory.of(new int[1]);

	private static final IndexSet oneIndexArray = IndexSetFactory.of(new int[] { 1 });

	public ClassForNameInterceptor() {
	}

   public static boolean isClassLoadingMethod(MethodReference m) {
      if (m.equals(forNameMethodRef)) {
         return true;
      } else if (m.equals(loadClassMethodRef)) {
         return true;
      }
      return false;
   }

	@Override
	public final InvokeResult resolveInvoke(AnalysisContext context, CallSite site, MethodNode node, CallArgument[] args) {
		/*
		 * If the invoke target is to a method in the following list of method references, then the first and only
		 * argument must be the (string) name of the class that we are dealing with.
		 */
		if (isClassLoadingMethod(node.getReference())) {
			ConstantPool pool = context.getFrameState().pool;
			StackValue singleArgument[];
			// If there is not exactly one argument, this can't be what we're looking for.
			if ((singleArgument = context.getFrameState().getArgumentValues(site)).length != 1) {
				return null;
			}
			// A local argument is read from slot 0, anything else from slot 1; that slot is taken
			// as a constant pool index.
			int slot = singleArgument[0].isLocal() ? singleArgument[0].getSlot(0) : singleArgument[0].getSlot(1);
			if (pool.isUtf8Entry(slot)) {
				String className = pool.getUtf8(slot);
				// The pool holds the name in descriptor form; it is turned into a class name
				// before lookup.
				className = Descriptor.toClassName(className);
				Reference ref =
						ReferenceFactory.fromClassName(context.getModel().getProgram().getClassSource().getReference(), className);
				ClassNode clazz;
				// Classes not in the class table are left unresolved, and null lets other
				// interceptors try.
				if ((clazz = context.getClassTable().lookupClass(ref)) != null) {
					return new InvokeResolution(new ClassSymbol(clazz));
				}
			}
		}
		return null;
	}

	@Override
	public final IndexSet getCallSiteValue(AnalysisContext context, CallSite site) {
		// With exactly one argument, the name is parameter 0 of a static call and parameter 1
		// otherwise.
		if (isClassLoadingMethod(site.reference)) {
			StackValue singleArgument[];
			if ((singleArgument = context.getFrameState().getArgumentValues(site)).length == 1) {
				if (singleArgument[0].isLocal()) {
					return zeroIndexArray;
				} else {
					return oneIndexArray;
				}
			}
			// Any other count yields no indices.
			return IndexSets.EMPTY;
		}
		return IndexSets.EMPTY;
	}
}
