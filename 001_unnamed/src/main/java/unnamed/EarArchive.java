/*
 * Unpacks an EAR into a temp directory and runs each nested WAR and JAR through WarArchive, using
 * the shared class map and filter. The class files those passes leave on disk are then moved into
 * one merged-classes directory, which becomes the analysis base. prepare sets the order: extract
 * the EAR, find the archives, process each one, then merge. extract does the same work as prepare
 * and discards the result. A failure at any stage ends the run with an AnalysisException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class EarArchive implements ArchiveHandler{

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final File applicationFile;
    private final Path tempDir;
    private final NameSet filter;
    /**
     * Supplies a number from 1 to 1000000 that names the tempDir subdirectory each nested archive
     * extracts into.
     */
    private Random random;

    public EarArchive(File applicationFile, Path tempDir, NameSet filter){
        this.random = new Random();
        // These checks run only with assertions enabled; tempDir itself need not exist yet, but
        // its parent must.
        assert applicationFile.exists();
        assert tempDir.toFile().getParentFile().exists();
        this.applicationFile = applicationFile;
        this.tempDir = tempDir;
        this.filter = filter;
    }

    @Override
    public final Pair<Path, Boolean> prepare(Map<Path, String> classesMap) throws AnalysisException {
        String earPath;
        Collection<Path> libs;

        try {
            earPath = this.applicationFile.getCanonicalPath();
        } catch (IOException e) {
            throw new AnalysisException("Could not find file " + applicationFile.toString());
        }

        Path extractedEarPath;
        try {
            // The whole EAR is unpacked under tempDir, and the returned directory is searched
            // next.
            extractedEarPath = ArchiveExtractor.extractTo(earPath, this.tempDir);
        } catch (IOException e) {
            throw new AnalysisException("can not file file name:" + earPath);
        }
        // Files.walk descends the whole tree, so archives in any subdirectory are found, and each
        // one is processed on its own.
        List<Path> wars = findArchives(extractedEarPath, "war");
        List<Path> jars = findArchives(extractedEarPath, "jar");
        // Only archives whose WarArchive pass reports true are kept; the list is an ArrayList, so
        // the JAR results can be appended to it.
        libs = copyLibraries(wars, classesMap);
        libs.addAll(copyLibraries(jars, classesMap));

        // The list is empty when no nested archive was extracted to disk, for example when each
        // archive's classes all appear in other libraries of classesMap and the filter holds no
        // names.
        if (libs.size() == 0) {
            this.logger.error(MessageCode.EUA260, "", "", EarArchive.class);
            throw new AnalysisException("No class to be analyzed in application after removing all libraries classes");
        }

        // The pair returned holds the merged directory and true, which marks the classes as
        // extracted.
        Path baseDir = mergeClasses(libs,extractedEarPath.toString());
        return new Pair<>(baseDir, true);
    }

    @Override
    public final void extract(Map<Path, String> classesMap) throws AnalysisException {
        this.prepare(classesMap);
    }

    /**
     * Moves, rather than copies, every .class file of each extracted library into
     * targetDir/merged-classes, keeping its path relative to the library root. The first file to
     * reach a path wins; later ones hit FileAlreadyExistsException and are skipped.
     */
    private Path mergeClasses(Collection<Path> libs,  String targetDir) throws AnalysisException {
        Path mergeClassTarget = Paths.get(targetDir,"merged-classes");
        for(Path lib : libs){
            List<Path> classes;
            try (Stream<Path> entries = Files.list(lib)) {
                // The top-level META-INF is excluded; every other entry, including loose files, is
                // walked for class files.
                classes = entries.filter(p->{if(p.toFile().getName().equals("META-INF")){return false;} return true;}).collect(Collectors.toList());
            } catch (IOException e) {
                this.logger.error(MessageCode.EUA070,lib.toString(),"", EarArchive.class);
                throw new AnalysisException("Could not copy class files to target ");
            }
            for(Path classPath: classes){
                List<Path> unpackedClasses;
                try (Stream<Path> walk = Files.walk(classPath)) {
                    unpackedClasses = walk.filter(n->Files.isRegularFile(n)).filter(n->ArchiveExtractor.getExtension(n.getFileName().toString()).equals("class")).collect(Collectors.toList());
                } catch (IOException e){
                    this.logger.error(MessageCode.EUA070,classPath.toString(),"", EarArchive.class);
                    throw new AnalysisException("Could not copy class files to target ");
                }
                for(Path clazz: unpackedClasses){
                    // For example, lib /t/42/eua-compound-jar and class
                    // /t/42/eua-compound-jar/com/a/B.class give com/a/B.class, which goes under
                    // merged-classes.
                    String relativeClassPath = lib.toFile().toURI().relativize(clazz.toAbsolutePath().toUri()).getPath();
                    try {
                        Path classTarget = Paths.get(mergeClassTarget.toString(),relativeClassPath);
                        // Files.move creates no parent directories, so the package folders are
                        // made first.
                        classTarget.getParent().toFile().mkdirs();
                        Files.move(clazz,classTarget);
                    } catch (IOException e) {
                        if(e instanceof FileAlreadyExistsException){
                            continue;
                        }
                        this.logger.error(MessageCode.EUA070,clazz.toString(),"", EarArchive.class);
                        throw new AnalysisException("Could not copy class files to target ");
                    }
                }
            }
        }
        // list() returns null when merged-classes was never created because no file was moved;
        // that case and an empty directory both fail.
        String[] mergedEntries = mergeClassTarget.toFile().list();
        if(mergedEntries == null || mergedEntries.length == 0){
            throw new AnalysisException("Could not copy class files to target ");
        }
        return mergeClassTarget;
    }

    /**
     * Each archive gets a new WarArchive with forceExtract off, rooted at tempDir/<random>. An
     * AnalysisException from any one archive stops the whole loop.
     */
    private Collection<Path> copyLibraries(List<Path> archives, Map<Path, String> artifactMap) throws AnalysisException {
        List<Path> result = new ArrayList<>();
        for(Path archive: archives){
            int r = this.random.nextInt(1000000)+1;
            Path tempDirectory = Paths.get(this.tempDir.toString(),String.valueOf(r));
            Pair<Path, Boolean> unwar = new WarArchive(archive.toFile(),tempDirectory, false, this.filter).prepare(artifactMap);
            if(unwar.second) result.add(unwar.first);
        }
        return result;
    }

    /**
     * Names are matched with ArchiveExtractor.getExtension; an IOException during the walk becomes
     * an AnalysisException.
     */
    private static List<Path> findArchives(Path baseDir, String extension) throws AnalysisException {
        try (Stream<Path> walk = Files.walk(baseDir)) {
            return walk
                    .filter(p -> ArchiveExtractor.getExtension(p.toFile().getName()).equals(extension))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new AnalysisException("Could not find file " + baseDir);
        }
    }

}
