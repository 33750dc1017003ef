/*
 * Stand-in for WALA's Node.js module wrapper (com.ibm.wala.cast.js.nodejs.NodejsRequiredSourceModule in
 * com.ibm.wala:com.ibm.wala.cast.js.nodejs, which no registry here serves): a JavaScript file handed out as a
 * Node.js module, its text wrapped in a function that defines module, exports, require, __filename and
 * __dirname. The file's code starts on line 8, column 0 of the wrapped text.
 */
package com.ibm.wala.cast.js.nodejs;

import com.google.gson.Gson;
import com.ibm.wala.classLoader.SourceFileModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class NodejsRequiredSourceModule extends SourceFileModule {

    private static final String PROLOGUE = "(function () {\n"
            + "  var module = { exports: {} };\n"
            + "  var exports = module.exports;\n"
            + "  var __filename = %s;\n"
            + "  var __dirname = %s;\n"
            + "  function require(name) { return {}; }\n"
            + "  (function (exports, require, module, __filename, __dirname) {\n";
    private static final String EPILOGUE = "\n  }).call(exports, exports, require, module, __filename, __dirname);\n"
            + "  return module.exports;\n"
            + "})();\n";

    private NodejsRequiredSourceModule(File f, String name) {
        super(f, name, null);
    }

    /**
     * The module is named by the file's path relative to rootDir; a file outside rootDir is refused.
     */
    public static NodejsRequiredSourceModule make(File rootDir, File f) {
        Path root = rootDir.toPath().toAbsolutePath().normalize();
        Path file = f.toPath().toAbsolutePath().normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException(f + " is not under " + rootDir);
        }
        return new NodejsRequiredSourceModule(f, root.relativize(file).toString());
    }

    @Override
    public InputStream getInputStream() {
        try {
            Gson gson = new Gson();
            File file = getFile().getAbsoluteFile();
            String wrapped = String.format(PROLOGUE, gson.toJson(file.getPath()), gson.toJson(file.getParent()))
                    + Files.readString(getFile().toPath()) + EPILOGUE;
            return new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
