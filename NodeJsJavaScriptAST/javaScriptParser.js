// Usage: node javaScriptParser.js <file.js>
// Transpiles the file to ES5 with CommonJS modules and writes, beside it, <name>_transpiled.js and
// <name>_transpiled.map: a JSON array of line mappings from the transpiled code to the original.
// A file Babel cannot parse is written unchanged with a line-for-line mapping, so that the Java
// parser reports its syntax errors.
const fs = require("fs");
const path = require("path");
const babel = require("@babel/core");
const { SourceMapConsumer } = require("source-map");

const file = process.argv[2];
const out = path.join(path.dirname(file), path.basename(file).split(".js").join("_transpiled.js"));
const mapFile = file.substring(0, file.lastIndexOf(".")) + "_transpiled.map";

let code;
let mappings = [];
try {
  const result = babel.transformFileSync(file, {
    babelrc: false,
    configFile: false,
    sourceMaps: true,
    sourceType: "unambiguous",
    parserOpts: { allowReturnOutsideFunction: true },
    presets: [[require.resolve("@babel/preset-env"), { targets: { ie: "11" }, modules: "commonjs" }]],
  });
  code = result.code;
  new SourceMapConsumer(result.map).eachMapping((m) => mappings.push(m));
  mappings.forEach((m, i) => {
    const next = mappings[i + 1];
    m.lastGeneratedColumn = next && next.generatedLine === m.generatedLine ? next.generatedColumn - 1 : null;
  });
} catch (e) {
  if (e.code !== "BABEL_PARSE_ERROR") throw e;
  console.error(e.message);
  code = fs.readFileSync(file, "utf8");
  mappings = code.split("\n").map((line, i) => ({ generatedLine: i + 1, generatedColumn: 0, originalLine: i + 1, originalColumn: 0 }));
}
fs.writeFileSync(out, code);
fs.writeFileSync(mapFile, JSON.stringify(mappings));
