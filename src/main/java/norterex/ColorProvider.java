/*
 * An interface that adds nothing to AnnotationColors of the same type.
 */
package norterex;

interface ColorProvider<T> extends AnnotationColors<T> {
}
