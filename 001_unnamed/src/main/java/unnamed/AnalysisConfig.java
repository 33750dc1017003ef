/*
 * Holds the settings for one analysis run: the language, the analysis level, the output folder and
 * the timeouts. The constructor picks a timeout profile by language and derives the output folder
 * from the logger's base path. getTimeoutMs lets an entry in options override the four-minute
 * default.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class AnalysisConfig {

  public static String PYTHON = "python";
  public static String JAVA = "java";
  public static String JAVASCRIPT = "javascript";

    public final String language;
    /**
     * Keyed by language, but the constructor stores only this config's language, so
     * getTimeoutSettings reads that single entry.
     */
    private final Map<String, TimeoutSettings> timeoutSettings = new HashMap<>();
    public final AnalysisLevel level;
    private final int maxTimeMs;
    private final int minTimeMs;
    public Map<String, String> options;
    public String outputDir;
    public boolean forceRegenerate;

  public static int unlimitedDepth() {
    return Integer.MAX_VALUE;
  }

  public AnalysisConfig(String language, AnalysisLevel level) {
      // getDotFolder resolves against outputDir, so reassigning outputDir later also moves the
      // dots folder.
      outputDir = LoggerQueueSingleton.getInstance().getLorlerixPath().toString() + File.separator + "out";
      this.language = language;
      // language must be non-null because equals is called on it; only the exact PYTHON value gets
      // the short profile.
      if (language.equals(PYTHON)) {
        this.timeoutSettings.put(language, new ShortTimeoutConfig());
      }
      else
          {this.timeoutSettings.put(language, new TimeoutConfig());
      }
      this.level = level;
      // 4 * 60 * 1000 = 240000 ms.
      this.maxTimeMs = 4 * 60 * 1000;
      this.minTimeMs = 3 * 60 * 1000;
      this.forceRegenerate = false;
  }

  /*
    * The "dots" folder next to the output folder.
    * */
  public final String getDotFolder(){
    try {
      // Example: outputDir /a/out gives /a/out/../dots, canonicalised to /a/dots; an IOException
      // yields a placeholder string instead of an exception.
      return Paths.get(outputDir + File.separator, "../dots").toFile().getCanonicalPath();
    } catch (IOException e) {
        return "wrong-dot-folder";
    }
  }

  public final int getTimeoutMs() {
    if (this.options != null && options.containsKey("euaCx100")){
      String timeoutValue = this.options.get("euaCx100");
      // The value is taken as milliseconds; Integer.valueOf throws NumberFormatException if it is
      // not a decimal integer.
      return Integer.valueOf(timeoutValue);
    }
    return maxTimeMs;
  }

  public final TimeoutSettings getTimeoutSettings(){
    return timeoutSettings.get(language);
  }
}
