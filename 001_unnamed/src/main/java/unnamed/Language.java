/*
 * Lists the source languages that AnalyzerConfigs.getParser can return a parser for.
 */
package unnamed;

public enum Language {
    Python,
    DotNet
}
