/*
 * Empty public class with no fields or methods.
 */
package app.render;

public class PlaceholderBase {
}
