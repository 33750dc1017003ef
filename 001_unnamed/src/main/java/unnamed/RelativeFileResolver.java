/*
 * Creates a module entry for a required Node.js source file under a directory.
 */
package unnamed;

import com.ibm.wala.cast.js.nodejs.NodejsRequiredSourceModule;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.File;
import java.net.MalformedURLException;

public final class RelativeFileResolver implements FileResolverStrategy {

	@Override
	public final ModuleEntry createModule(File dir, File file) throws MalformedURLException {
		try {
			return NodejsRequiredSourceModule.make(dir, file);
		} catch (Exception e) {
			// Any exception from the first attempt triggers this retry with the file's parent
			// directory.
			return NodejsRequiredSourceModule.make(file.getParentFile(), file);
		}
	}

}
