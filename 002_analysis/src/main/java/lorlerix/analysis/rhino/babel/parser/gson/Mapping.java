/*
 * Plain data record for one entry of the JSON mapping array that LinesMapping reads with Gson,
 * which fills fields by matching JSON keys to field names. Boxed types let a missing key stay
 * null.
 */
package lorlerix.analysis.rhino.babel.parser.gson;

public class Mapping {
	/**
	 * Line in the transpiled output; LinesMapping keys its table on it.
	 */
	Integer generatedLine;
	Integer generatedColumn;
	Integer lastGeneratedColumn;
	String source;
	/**
	 * Line in the code before transpiling; LinesMapping ignores entries where this is null.
	 */
	Integer originalLine;
	Integer originalColumn;
	String name;
	
	public Integer getGeneratedLine() {
		return generatedLine;
	}
	public void setGeneratedLine(Integer generatedLine) {
		this.generatedLine = generatedLine;
	}
	public Integer getGeneratedColumn() {
		return generatedColumn;
	}
	public void setGeneratedColumn(Integer generatedColumn) {
		this.generatedColumn = generatedColumn;
	}
	public Integer getLastGeneratedColumn() {
		return lastGeneratedColumn;
	}
	public void setLastGeneratedColumn(Integer lastGeneratedColumn) {
		this.lastGeneratedColumn = lastGeneratedColumn;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Integer getOriginalLine() {
		return originalLine;
	}
	public void setOriginalLine(Integer originalLine) {
		this.originalLine = originalLine;
	}
	public Integer getOriginalColumn() {
		return originalColumn;
	}
	public void setOriginalColumn(Integer originalColumn) {
		this.originalColumn = originalColumn;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	

}
