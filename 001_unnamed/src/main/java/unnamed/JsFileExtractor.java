package unnamed;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * When running from a packaged jar, copies the JavaScript parser (the jar's NodeJsJavaScriptAST folder) out
 * to a folder and points the parsers at it; otherwise the parsers use ../NodeJsJavaScriptAST.
 */
public final class JsFileExtractor {
	private static final String FOLDER = "NodeJsJavaScriptAST";

	public void extractJsFiles(String outputPath, LoggerQueueSingleton log) throws URISyntaxException, IOException {
		ExtractionHelper helper = ExtractionHelper.INSTANCE;
		// Outside a packaged jar, the parser settings are left as they are.
		if (!EuaConfig.isPackagedJar()) {
			return;
		}
		// Only entries under NodeJsJavaScriptAST/ are extracted. resolve points at that folder
		// inside the extraction root.
		Path target = ArchiveExtractor.extractTo(helper.getRunningJarPath().getPath(), name -> name.startsWith(FOLDER + "/"),
				Paths.get(outputPath)).resolve(FOLDER);
		// The helper and EuaConfig both get the same folder, so every parser finds the script
		// there.
		helper.setExtractionFolder(target);
		EuaConfig.INSTANCE.parserDirectory = target;
		log.safeLogInfo("extracted the javascript parser to " + target, JsFileExtractor.class);
	}
}
