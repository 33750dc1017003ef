/*
 * Maps each kind of representation node to a Consumer that takes a TypeAnalysisState. The consumer
 * reads the type sets on the node's incoming data ports, updates name-to-type mappings in the
 * state, and writes result types to outgoing ports. Node kinds without a specific handler get a
 * consumer that does nothing. Lazy files found in the flow are created when the InvocationFilter
 * accepts them, and always when they feed a class's superclass ports. The analyzed files add types
 * for identifier lookup, and superName marks calls that yield the enclosing class's superclasses.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

final class TypeFlowVisitor extends ARVisitor {

    private final Set<ARFile>        files;
    /**
     * Shared consumer returned for node kinds that have no handler of their own.
     */
    private final Consumer<TypeAnalysisState> noOp = (s) -> {};
    /**
     * Name that, as the target identifier of a call, makes the call produce the enclosing class's
     * superclasses.
     */
    private final String superName;
    private InvocationFilter resolver;


    public TypeFlowVisitor(Set<ARFile> files, InvocationFilter resolver, String superName) {
        this.files = files;
        this.resolver = resolver;
        this.superName = superName;
    }

    @Override
    public final Object visit(AbstractRepresentationNode node, Object arg) {
        return noOp;
    }

    @Override
    public final Object visit(UnpackArgument node, Object arg) {
        // Collects the items mapping of every input type that is a TypeWithId named WSCollection
        // and emits them. Other input types contribute nothing, so an unpack fed only other types
        // emits an empty set.
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            Set<ARType> values = new HashSet<ARType>();
            for (InDataPort inPort : node.getInDataPorts()) {
                Set<ARType> inTypes = inPort.getConnection().getData();
                for (ARType type : inTypes) {
                    if (type instanceof TypeWithId) {
                        if (type.getName().equals("WSCollection")) {
                            TypeWithId inCollection = (TypeWithId)type;
                            values.addAll(state.getMapping(inCollection, "items"));
                        }
                    }
                }
            }
            node.setOutDataPortsValues(values);
        };
    }

    @Override
    public final Object visit(ImportAllReceiver node, Object arg) {
        // Expects one input port carrying at most one file, and returns without changes when that
        // port has no data. Otherwise the receiving file widens its accessible types with the
        // imported file and copies every name mapping of the imported file into its own.
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            assert node.getInDataPorts().size() == 1;
            Set<ARType> inPortData = node.getInDataPorts().get(0).getConnection().getData();
            assert inPortData.size() <= 1;
            if (inPortData.size() == 0)
                return;
            ARType importedFile = inPortData.iterator().next();
            assert (importedFile instanceof ARFile);
            ARFile arFile = node.getARFile();
            arFile.expandAccessibleTypes((ARFile)importedFile);
            state.getMappings(importedFile).forEach(nameToTypes -> {
                state.addMapping(arFile, nameToTypes.key, nameToTypes.types);
            });
        };
    }

    @Override
    public final Object visit(ReturnFile node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            // The node's parent is cast to ARFile, and every out-data name of that file is mapped
            // to the file itself.
            ARFile arFile = (ARFile)node.getParent();
            arFile.getOutData().forEach(identifier -> {
                state.addMapping(arFile, identifier.getName(), Collections.singleton(arFile));
            });
        };
    }

    @Override
    public final Object visit(MemberExpression node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            // Unions the type sets of all input ports. Sets.union returns a view, and the starting
            // empty HashSet is the identity for the reduction.
            Set<ARType> inPortData = node.getInDataPorts().stream()
                    .map(port -> {
                        return port.getConnection().getData();
                    })
                    .reduce(Sets.newHashSet(), Sets::union);
            String memberName = node.getMember();

            Set<ARType> resultTypes = new HashSet<>();


            for (ARType type1 : inPortData) {

                //add as a 'known unknown' type all lazy files that are not ready
                if((type1 instanceof LazyARFile) && !((LazyARFile)type1).ready()) {
                    resultTypes.add(type1);
                } else {
                    Set<ARType> memberTypes = state.getMapping(type1, memberName);
                    //if member types is empty, get the types accessible under the member name directly
                    if(memberTypes.isEmpty()) {
                        memberTypes.addAll(type1.getAccessibleTypes(memberName));
                    }
                    resultTypes.addAll(StateTransformers.expandTypes(memberTypes));
                }
            }

            // Every connection of every out port receives this same resultTypes set.
            setOutputData(node, resultTypes);
        };
    }

    @Override
    public final Object visit(Return node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            ArrayList<InDataPort> inDataPorts = node.getInDataPorts();
            List<VariableName> outData = node.getParent().getOutData();
            // Input ports pair with the parent's out-data names by position, so port i feeds name
            // i. A return with no inputs adds nothing.
            assert (inDataPorts.size() == 0 || inDataPorts.size() == outData.size());
            for (int i = 0; i < inDataPorts.size(); ++i) {
                state.addMapping(node.getParent(), outData.get(i).getName(), inDataPorts.get(i).getConnection().getData());
            }
          };
    }

    @Override
    public final Object visit(Literal literal, Object arg){
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {};
    }

    /**
     * Handles an assignment to obj.member, where port 0 holds the receiver objects. If the
     * resolver accepts any assigned lazy file, the receivers that are themselves lazy files are
     * created first. Each ready receiver then gets the member name in scope, mapped to the
     * assigned types. Pending lazy-file receivers are skipped.
     */
    private void assignMember(Assignment node, TypeAnalysisState state, Set<ARType> rhsTypes, MemberExpression lhs) {

        Set<ARType> receivers = node.getInDataPorts().get(0).getConnection().getData();
        assert node.getInDataPorts().size() == 2;

        //check if we should search for any of these files
        Set<LazyARFile> assignedLazyFiles = lazyFiles(rhsTypes);
        Set<LazyARFile> receiverLazyFiles = lazyFiles(receivers);

        boolean shouldImport = assignedLazyFiles.stream().anyMatch(r -> resolver.acceptsFile(state, new File(r.getFilepath()), r.getImportNode()) );
        if(!receiverLazyFiles.isEmpty() && shouldImport) {
            createFiles(receiverLazyFiles);
        }

        for (ARType receiver : receivers) {
            //dont put files into scope if they are pending
            if(receiver instanceof LazyARFile && !((LazyARFile) receiver).ready())
                continue;

            receiver.addNameToScope(lhs.getMember());
            state.addMapping(receiver, lhs.getMember(), rhsTypes);
        }
    }

    /**
     * Returns the elements of the given set that are LazyARFile instances, in a new set.
     */
    private static Set<LazyARFile> lazyFiles(Set<ARType> rhsTypes) {
        Set<LazyARFile> assignedLazyFiles = new HashSet<>();
        for (ARType rhsType : rhsTypes) {
            if (rhsType instanceof LazyARFile) {
                    assignedLazyFiles.add((LazyARFile) rhsType);
                }
        }
        return assignedLazyFiles;
    }

    /**
     * Uses the type ArUtils.resolveType finds for varname from the parent. If it returns null, the
     * parent becomes the owner and gets varname added to its scope, so the mapping has a place to
     * live.
     */
    private static ARType resolveVariable(Assignment node, String varname) {
        ARType resolvedType;
        if ((resolvedType = ArUtils.resolveType(node.getParent(), varname)) == null) {
            resolvedType = node.getParent();
            resolvedType.addNameToScope(varname);
        }
        return resolvedType;
    }

    /**
     * Consumer that applies the default assignment only when the name has no mapping yet.
     */
    @Override
    public final Object visit(DefaultAssignment node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {

            final ARType owner = node.getParent();
            // Only a plain identifier on the left is supported; any other target throws.
            if(!(node.getLhs() instanceof Identifier))
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");

            String defaultVar = ((Identifier)node.getLhs()).getName();
            Set<ARType> mapping = state.getMapping(owner, defaultVar);

            // An empty mapping means the name has no types yet. In that case the ordinary
            // assignment consumer is built and run at once against the same state.
            if(mapping.isEmpty()) {
                ((Consumer<TypeAnalysisState>) visit((Assignment)node, arg)).accept(state);
            }
        };
    }

    /**
     * Consumer that responds to the assignment of a variable or a field.
     */
    @Override
    public final Object visit(Assignment node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {

            Set<ARType> receivingDataPortTypes = node.getInDataPorts().get(0).getConnection().getData(); //get types from rhs
            /*In case of += / -= source is at second place*/
            if(node.getInDataPorts().size() == 2) {
                // For a member target there are two ports. assignMember reads port 0 again as the
                // receiver objects, while port 1 supplies the value types used here.
                InDataPort portD = node.getInDataPorts().get(1);
                receivingDataPortTypes = portD.getConnection().getData();
            }
            // A null type set becomes an empty one so the steps below can iterate it.
            if(receivingDataPortTypes == null)
                receivingDataPortTypes = new HashSet<>();
            final Set<ARType> assignedTypes;
            if(node.getRhs() instanceof MemberExpression) {
                MemberExpression rhsMember = (MemberExpression)node.getRhs();
                AbstractRepresentationNode target = rhsMember.getObject();

                // When the right side is obj.m and obj is a name accessible from the parent, the
                // types pass through unchanged. Otherwise each instance method among them is
                // wrapped in a BoundedMethod together with its parent.
                if((rhsMember.getObject() instanceof Identifier)
                        && target instanceof Identifier
                        && node.getParent().getAccessibleType(((Identifier)target).getName()) != null) {
                    assignedTypes = receivingDataPortTypes;
                }
                else {
                    //bind instance methods when assigning them with a member expression
                    Set<ARType> methodTypesToSet = new HashSet<>();
                    receivingDataPortTypes.forEach(type -> {
                        if((type instanceof ARMethod) && ((ARMethod)type).isInstanceMethod()) {
                            methodTypesToSet.add(new BoundedMethod(((ARMethod)type), type.getParent()));
                        } else {
                            methodTypesToSet.add(type);
                        }
                    });
                    assignedTypes = methodTypesToSet;

                }
            } else {
                assignedTypes = receivingDataPortTypes;
            }

            // An identifier target is mapped on the type resolveVariable picks, and a member
            // target goes through assignMember. Any other target throws.
            if(node.getLhs() instanceof Identifier) {
                String lhsName = ((Identifier)node.getLhs()).getName();
                state.addMapping(resolveVariable(node, lhsName),
                        lhsName, assignedTypes);
            } else if(node.getLhs() instanceof MemberExpression) {
                MemberExpression member = (MemberExpression) node.getLhs();
                assignMember(node, state, assignedTypes, member);
            } else {
                throw new RuntimeException("Assignment lhs is of unsupported type [" + node.getLhs().getClass() + "]");
            }

        };
    }

    /**
     * Consumer that responds class type InDataPorts and adds them to the class's super types.
     */
    @Override
    public final Object visit(ARClass node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            // Each input port may carry classes and lazy files. The lazy files are created without
            // consulting the resolver, and the classes are added as superclasses.
            for(InDataPort inPort : node.getInDataPorts()) {
                //classes found
                Set<ARClass> inClasses = inPort.getConnection().getData().stream()
                        .filter(inType -> inType instanceof ARClass).map(type -> (ARClass)type)
                        .collect(Collectors.toSet());

                //lazy files should be created for these
                Set<LazyARFile> lazyFiles = inPort.getConnection().getData().stream()
                        .filter(inType -> inType instanceof LazyARFile).map(type -> (LazyARFile)type)
                        .collect(Collectors.toSet());
                createFiles(lazyFiles);

                node.expandSuperclasses(inClasses);
            }
        };
    }

    private static void createFiles(Set<LazyARFile> lazyFiles) {
        //Create the files so that they can tell us whatever else they got to tell.
        lazyFiles.forEach(t -> t.createArFile());
    }

    private static void setOutputData(AbstractRepresentationNode node, Set<ARType> outputData) {
        /*
         * Set the data on every connection of every out-port of the node.
         */
        node.getOutDataPorts().forEach(outPort -> {
            outPort.getConnections().forEach(connection -> connection.setData(outputData));
        });
    }

    @Override
    public final Object visit(Identifier node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            // Identifiers with no out ports feed nothing, so no lookup is done.
            if (node.getOutDataPorts() == null || node.getOutDataPorts().isEmpty()) {
                return;
            } else {
                // Starts from the types the state resolves for the name from the parent. The steps
                // below add to this set.
                Set<ARType> outputData = state.resolveMapping(node.getParent(), node.getName());

                //walk up the enclosing types until one has direct subtypes with this name
                ARType entity = node.getParent();
                Set<? extends ARType> lastFound = null;
                // Only the first level with matches counts. For example, for an identifier in a
                // method inside a class inside a file, the method's subtypes are checked first. If
                // none match, the class is skipped and the file's subtypes are checked.
                while((lastFound == null || lastFound.isEmpty()) && entity != null) {
                    //classes do not contribute their direct subtypes
                    if(!(entity instanceof ARClass)) {
                        lastFound = entity.getDirectSubtypes().stream().filter(type -> type.getName().equals(node.getName())).collect(Collectors.toSet());
                    }
                    entity = entity.getParent();
                }
                // lastFound stays null when there is no parent or every ancestor is a class.
                outputData.addAll(lastFound != null ? lastFound : Collections.emptySet());

                //add the types the analyzed files make accessible under this name
                for(ARFile f : files) {
                    Set<ARType> resolved = f.getAccessibleTypes(node.getName());
                    if(!resolved.isEmpty()) {
                        outputData.addAll(resolved);
                    }
                }

                node.setOutDataPortsValues(StateTransformers.expandTypes(outputData));
            }
        };
    }

    @Override
    public final Object visit(MethodInvocation node, Object arg) {
        return (Consumer<TypeAnalysisState>) (TypeAnalysisState state) -> {
            List<InDataPort> flowInPorts = new ArrayList<>(node.getInDataPorts());
            // Gathers the lazy files arriving on any input port.
            Set<LazyARFile> receivers = flowInPorts.stream()
                    .map(port -> port.getConnection().getData())
                    .flatMap(Set::stream)
                    .filter(ty -> ty instanceof LazyARFile)
                    .map(ty -> (LazyARFile) ty)
                    .collect(Collectors.toSet());

            // If the resolver accepts any one of them, all of them are created. Each first gets a
            // connector that registers this call with DataFlowSolver.
            boolean shouldImport = receivers.stream().anyMatch(r -> resolver.acceptsFile(state, new File(r.getFilepath()), node));
            if(shouldImport) {
                receivers.forEach(lazyFile -> lazyFile.updateConnector(tyctx -> DataFlowSolver.registerCall(node, lazyFile)));
                createFiles(receivers);
            }

            //a call through the super name yields the superclasses of the enclosing class
            boolean callsSuper = (enclosingClass(node) != null) && (node.getTarget() instanceof Identifier) && ( superName.equals(((Identifier) node.getTarget()).getName()) );
            // The call's outputs become the processed superclasses of the nearest enclosing class.
            // They are copied into a new set before being written to the ports.
            if(callsSuper) {
                Set<ARType> superclasses = new HashSet<>(enclosingClass(node).getProcessedSuperclasses());
                setOutputData(node, Sets.newHashSet(superclasses));
            }
        };
    }

    /**
     * Returns the nearest ARClass ancestor of start, or null when the root is reached without one.
     * start itself is not checked.
     */
    private static ARClass enclosingClass(AbstractRepresentationNode start) {
        AbstractRepresentationNode node = start;
        while(node.getParent() != null) {
            if(node.getParent() instanceof ARClass)
                return (ARClass) node.getParent();
            node = node.getParent();
        }
        return null;
    }

}
