/*
 * Prepares one WAR or JAR for analysis and decides whether it has to be unpacked to disk. It lists
 * the archive's own classes and drops any that other libraries in the class map also contain. It
 * extracts the remaining classes when some are left, when a filter holds names, or when extraction
 * is forced; for a WAR the result points into WEB-INF/classes. Other regular files are extracted
 * whole, a .js file is refused, and a directory is returned unchanged. The returned pair holds the
 * path to analyze and whether anything was extracted.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.Lombok;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class WarArchive implements ArchiveHandler {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final File sourceFile;
    private Path outputDir;
    private NameSet filter;
    private boolean forceExtract;
    private boolean extracted;
    /**
     * With this name the output directory is baseExtractionDir/eua-compound-jar.
     */
    private String tempDirName = "eua-compound-jar";

    public WarArchive(File sourceFile,Path baseExtractionDir, boolean forceExtract, NameSet classesToAnalyze) {
        this(sourceFile, baseExtractionDir);
        this.forceExtract = forceExtract;
        // The filter's class names select which libraries collectLibraries extracts alongside this
        // archive, and any name at all forces extraction.
        this.filter = classesToAnalyze;
        this.extracted = false;
    }

    private WarArchive(File sourceFile, Path baseExtractionDir) {
        assert sourceFile.exists();
        assert baseExtractionDir.toFile().getParentFile().exists();
        this.sourceFile = sourceFile;
        this.outputDir = Paths.get(baseExtractionDir.toString(),this.tempDirName);
    }

    @Override
    public final Pair<Path,Boolean> prepare(Map<Path, String> classesMap) throws AnalysisException {
        // prepare passes false here, and extract passes true; nothing else differs between the
        // two.
        return this.process(classesMap, false);
    }

    private Pair<Path,Boolean> process(Map<Path,String> classesMap, boolean forceExtract) throws AnalysisException{
        try{
            boolean shouldExtract = false;

            String sourcePath = this.sourceFile.getCanonicalPath();
            // A path that is not a regular file skips every branch and comes back unchanged,
            // paired with false.
            if (Files.isRegularFile(sourceFile.toPath())){
                String extension = ArchiveExtractor.getExtension(sourcePath);

                if (extension.equals("war") || extension.equals("jar")){
                    Pair<Collection<String>, Boolean> classesToExtractMap = this.collectLibraries(classesMap);
                    Collection<String> classesToExtract = classesToExtractMap.first;

                    // This is true when some of this archive's classes appear in no other library,
                    // or when a remaining entry lies under BOOT-INF/classes/.
                    boolean hasLibraries =  classesToExtractMap.second || classesToExtract.stream().anyMatch(s -> s.startsWith("BOOT-INF/classes/"));
                    // Only war or jar reach this point, so the last two terms together equal
                    // hasLibraries.
                    boolean shouldExtractToDisk =  forceExtract ||
                            (this.filter != null && !this.filter.classNames.isEmpty()) ||
                            this.forceExtract ||
                            ( hasLibraries && extension.equals("jar")) ||
                            ( hasLibraries && extension.equals("war"));
                    if(shouldExtractToDisk){
                        shouldExtract = true;
                        // Only the entries that were not shadowed are extracted; an empty
                        // collection extracts the whole archive.
                        sourcePath = this.extractArchive(sourcePath, classesToExtractMap.first).toString();
                        if (extension.equals("war")) {
                            // A WAR keeps its classes under WEB-INF/classes, so that folder
                            // becomes the analysis root.
                            sourcePath = Paths.get(sourcePath, "WEB-INF/classes/").toAbsolutePath().toString();
                        }
                    }
                } else if (extension.equals("js")) {
                    throw new AnalysisException("Could not handle java extension " + extension);
                } else {
                    sourcePath = this.extractArchive(sourcePath, null).toString();
                }
            }
            Pair<String,Boolean> result = new Pair<>(sourcePath, shouldExtract);
            Path finalTarget = Paths.get(result.first);
            assert finalTarget.toFile().exists();
            return new Pair<>(Paths.get(result.first),result.second);
        } catch (Exception e){
            this.logger.error(MessageCode.EUA170, "", "", AbstractVulnerabilityAnalysis.class);
            throw new AnalysisException("files could not be retrieved from jar", e);
        }
    }



    @Override
    public final void extract(Map<Path,String> classesMap) throws AnalysisException {
        this.process(classesMap,true);
    }

    /**
     * Extracts either the whole archive or only the named entries into outputDir. Only the
     * filtered path then flattens BOOT-INF/classes, so BOOT-INF/classes/com/a/B.class ends up as
     * outputDir/com/a/B.class.
     */
    private Path extractArchive(String warPath, Collection<String> customEntries) throws IOException, AnalysisException {
        Path extractedPaths;
        try {
            if(customEntries == null || customEntries.size() == 0){
                // A full extraction returns here, leaving BOOT-INF/classes where it is.
                return ArchiveExtractor.extractTo(Paths.get("", warPath).toString(),ArchiveExtractor.acceptAll(),this.outputDir);
            }
            extractedPaths = ArchiveExtractor.extractTo(warPath, customEntries::contains, this.outputDir);
        } catch (IOException e) {
            throw new AnalysisException("could not decompress files");
        }

        //Deal with fat jar case : copy BOOT-INF/classes/* to same dir as the rest
        Path bootInfClassesPath = Paths.get(this.outputDir.toString(), "BOOT-INF/classes/");
        if (bootInfClassesPath.toFile().exists() && bootInfClassesPath.toFile().isDirectory()) {
            for(File f: bootInfClassesPath.toFile().listFiles()) {
                FileCopier.copy(f, Paths.get(this.outputDir.toString(), f.getName()).toFile());
            }
            FileCopier.deleteDirectory(bootInfClassesPath.toFile());
        }
        return extractedPaths;
    }

    /**
     * Starts from every class in this archive, mapped from class name to entry path, and removes
     * those that any other library in artifactMap also contains. Libraries with this archive's
     * file name are skipped. A library whose map value is in filter.classNames also has its .class
     * files extracted into outputDir. A per-library error is logged and the loop goes on. Returns
     * the remaining entry paths and whether any are left.
     */
    private Pair<Collection<String>,Boolean> collectLibraries(Map<Path, String> artifactMap) {
        Map<String, String> thisArchiveclasses = listClasses(this.sourceFile.toString());
        Map<String, String> classesToDelete = new HashMap<>(thisArchiveclasses);

        for (Map.Entry<Path, String> library : artifactMap.entrySet()) {
            try{
                Path libraryPath = library.getKey();
                if(libraryPath.toFile().getName().equals(this.sourceFile.getName())){
                    continue;
                }
                // Once every class is shadowed, later libraries are no longer listed.
                if (!classesToDelete.isEmpty()) {
                    removeShadowed(classesToDelete, library);
                }
                if (this.filter.classNames.contains(library.getValue())) {
                    ArchiveExtractor.extractTo(library.getKey().toString(), s -> s.endsWith(".class"), this.outputDir);
                }
            }catch (Exception e){
                this.logger.error(MessageCode.EUA010,  library.toString(), "", AbstractVulnerabilityAnalysis.class);

            }

        }
        boolean wasImprovedBecauseShadowing = classesToDelete.size() != 0;
        return new Pair<>(classesToDelete.values(),wasImprovedBecauseShadowing);
    }

    private void removeShadowed(Map<String, String> classesToDelete, Map.Entry<Path, String> library) {
        Map<String, String> classes = listClasses(library.getKey().toString());
        for (String key : classes.keySet()) {
            if (classesToDelete.containsKey(key)) {
                classesToDelete.remove(key);
            }
        }
    }

    /**
     * JAR classes are keyed from the archive root; any other archive is keyed from
     * WEB-INF/classes/.
     */
    private static Map<String, String> listClasses(String jarPath) {
        String extension = ArchiveExtractor.getExtension(jarPath);
        Map<String, String> classes = new HashMap<>();
        if (extension.equals("jar")) {
            classes.putAll(mapClassEntries(jarPath, ""));
        } else {
            classes.putAll(mapClassEntries(jarPath, "WEB-INF/classes/"));
        }

        return classes;
    }

    /**
     * Reads the entries as a stream without unpacking them. Errors are rethrown unchecked: a bad
     * library is caught in collectLibraries' loop, while a bad source archive fails process.
     */
    private static Map<String, String> mapClassEntries(String jarFile, String prefix) {
        Map<String, String> classes = new HashMap<>();
        try (ZipInputStream is = new ZipInputStream(new FileInputStream(jarFile))) {

            for (ZipEntry entry = is.getNextEntry(); entry != null; entry = is.getNextEntry()) {
                if (!entry.isDirectory()) {
                    Map<String, String> subclasses = mapClassEntry(entry, prefix);
                    classes.putAll(subclasses);
                }
            }
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
        return classes;
    }

    private static Map<String, String> mapClassEntry(ZipEntry entry, String prefix) {
        Map<String, String> classes = new HashMap<>();
        if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".class")) {
            String className = entry.getName()
                    .replace(prefix, "")
                    .replace('/', '.');
            // For example, prefix WEB-INF/classes/ and entry WEB-INF/classes/com/a/B.class map
            // com.a.B to the entry name; cutting 6 characters removes ".class".
            classes.put(className.substring(0, className.length() - 6), entry.getName());
        }
        return classes;
    }

}
