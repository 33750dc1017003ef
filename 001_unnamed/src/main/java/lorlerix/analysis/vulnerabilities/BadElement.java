/*
 * Holds one vulnerable element together with the CVE id, artifact name, artifact SHA-1 and flags
 * recording whether a syntax or parse error occurred.
 */
package lorlerix.analysis.vulnerabilities;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class BadElement {

    private VulnerableElement element;
    private String cve;
    private String artifact;
    private boolean isSyntaxError;
    private boolean isParseError;
    private String artifactSha1;

    /**
     * Callers must pass artifact before cve, which differs from the field order.
     */
    public BadElement(VulnerableElement element, String artifact, String cve, String artifactSha1, boolean isSyntaxError, boolean isParseError) {
        this.element = element;
        this.artifact = artifact;
        this.cve = cve;
        this.artifactSha1 = artifactSha1;
        this.isSyntaxError = isSyntaxError;
        this.isParseError = isParseError;
    }
}
