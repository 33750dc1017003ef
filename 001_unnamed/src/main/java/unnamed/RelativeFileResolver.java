package unnamed;

import java.io.File;
import java.net.MalformedURLException;

public final class RelativeFileResolver implements FileResolverStrategy {

	@Override
	public final ResolvedFile resolveFile(File dir, File file) throws MalformedURLException {
		try {
			return FileResolver.resolvePath(dir, file);
		} catch (Exception e) {
			return FileResolver.resolvePath(file.getParentFile(), file);
		}
	}

}
