/*
 * Describes a path finder element as a line range from startline to endLine in one file, with a
 * set of element names and its root directory. If the constructor is given a directory,
 * ModuleIndex resolves it to its main file, so fileName holds that file rather than the folder.
 * Resolution problems can surface as IOException or AnalysisException from the constructor.
 */
package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;

import unnamed.AnalysisException;
import unnamed.ModuleIndex;
import unnamed.PathFinderElement;

public class LineNumberElement extends PathFinderElement {
    public File fileName;
    public int startline;
    public int endLine;
    Set<String> elements;
    File rootDir;

    public LineNumberElement(File rootDir, File fileName, Set<String> elements, int startline, int endLine) throws IOException, AnalysisException {
        if (fileName.isDirectory()) {
            this.fileName = ModuleIndex.resolveMainFile(fileName);
        } else {
            this.fileName = fileName;
        }
        this.startline = startline;
        this.endLine = endLine;
        this.elements = elements;
        this.rootDir = rootDir;
    }

    public Set<String> getElements() {
        return elements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LineNumberElement)) return false;
        LineNumberElement that = (LineNumberElement) o;
        // Two elements match only when both line bounds, the element set, the file and the root
        // all match. The set is compared by content through Objects.equals.
        return startline == that.startline &&
                endLine == that.endLine &&
                Objects.equals(elements, that.elements) &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(rootDir, that.rootDir);
    }

    @Override
    public int hashCode() {

        // Hashes the same five fields that equals compares, so equal elements share a hash.
        return Objects.hash(elements, fileName, rootDir, startline, endLine);
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getFileName() {
        return fileName;
    }
}
