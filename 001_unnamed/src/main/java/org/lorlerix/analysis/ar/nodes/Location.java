package org.lorlerix.analysis.ar.nodes;

/**
 * A place a type is found at; types only keep the locations added to them.
 */
public class Location {
}
