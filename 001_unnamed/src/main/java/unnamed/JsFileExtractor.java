package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * When running from a packaged jar, copies the JavaScript parser (the jar's NodeJsJavaScriptAST folder) out
 * to a folder and points the parsers at it; otherwise the parsers use ../NodeJsJavaScriptAST.
 */
public final class JsFileExtractor {
	private static final String FOLDER = "NodeJsJavaScriptAST/";

	public void extractJsFiles(String outputPath, LoggerQueueSingleton log) throws URISyntaxException, IOException {
		ExtractionHelper helper = ExtractionHelper.INSTANCE;
		if (!helper.shouldExtract()) {
			return;
		}
		Path target = Paths.get(outputPath);
		try (JarFile jar = new JarFile(helper.getRunningJarPath())) {
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().startsWith(FOLDER)) {
					continue;
				}
				Path file = target.resolve(entry.getName().substring(FOLDER.length()));
				Files.createDirectories(file.getParent());
				try (InputStream in = jar.getInputStream(entry)) {
					Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		helper.setExtractionFolder(target);
		EuaConfig.INSTANCE.parserDirectory = target;
		log.safeLogInfo("extracted the javascript parser to " + target, JsFileExtractor.class);
	}
}
