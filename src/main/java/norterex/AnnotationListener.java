/*
 * Callback through which the annotation pane reports the line index under a mouse click.
 */
package norterex;

interface AnnotationListener {
	void annotationClicked(int line);
}
