/*
 * Splits a vulnerable-element string shaped like path@Class&method* into a file, a type and an
 * optional member, then tests analysis nodes against them. A method node matches by file and name,
 * and also by owner class when one is given. Without a member, any node whose enclosing class has
 * the given name in that file matches.
 */
package unnamed;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class TargetMatcher {
	public TargetMatcher() { }
	
	public TargetMatcher(VulnerableElement vulnerableElement) {
		String element = vulnerableElement.getElement();
		String className = null;
		String methodName = null;
		String filePath = null;
		// For example, a/B.java@B&run* gives class B, and a/B.java@B* also gives B; with no '*'
		// the substring call throws and the class stays null.
		try {
			if(element.contains("&")) {
				className = element.substring(element.indexOf("@") + 1, element.indexOf("&"));
			} else {
				className = element.substring(element.indexOf("@") + 1, element.indexOf("*"));
			}
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			if(element.contains("&")) {
				// The member is read only when '&' is present, for example run from
				// a/B.java@B&run*.
				methodName = element.substring(element.indexOf("&") + 1, element.indexOf("*"));
			}
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			// Without '@' the substring call throws, the path stays null, and matches can never
			// succeed.
			filePath = element.substring(0, element.indexOf("@"));			
		} catch (Exception e) {
			// do nothing
		}
		
		this.path = filePath;
		this.member = methodName;
		this.name = className;
		// These flags record which parts are non-blank; matches reads the strings themselves
		// instead.
		this.found = StringUtils.isNotBlank(filePath);
		this.memberFound = StringUtils.isNotBlank(methodName);
		this.typeFound = StringUtils.isNotBlank(className);
	}
	
	boolean hasType = false;
	boolean hasOwner = false;
	boolean found = false;
	boolean memberFound = false;
	boolean typeFound = false;
	String path = null;
	String name = null;
	String member = null;
	String owner = null;
	String rawElement;
	String qualifier;
	String errorMessage;
	boolean syntaxError;
	boolean parseFailed;
	
	public final boolean matches(ARType type) {
		boolean res = false;
		if (isSameFile(type, this.path)) {
			if (StringUtils.isNotBlank(this.member) && type.getName().equals(this.member)
					&& type instanceof ARMethod) {
				if (StringUtils.isNotBlank(this.name) && type.getParent().getName().equals(this.name)) {
					res = true;
				} else if (StringUtils.isBlank(this.name)) {
					res = true;
				}
			} else {
				// This is the class-level case: it needs a blank member, so a member that is set
				// but unmatched leaves res false.
				ARType clazz = type.getARClass();
				if (StringUtils.isBlank(this.member) && StringUtils.isNotBlank(this.name) && clazz != null
						&& clazz.getName().equals(this.name) && clazz instanceof ARClass) {
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * A null path (an element without "@", one whose file was not resolved) matches no file.
	 */
	private static boolean isSameFile(ARType arType, String path) {
		String arFilepath = arType.getARFile().getFilepath();
		return path != null && FileEquality.isSame(new File(arFilepath), new File(path));
	}
}
