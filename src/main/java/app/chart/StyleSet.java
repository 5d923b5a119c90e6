/*
 * Keeps two lists of shapes, a list of headers and a list of runs, and hands out elements by
 * position. Indexes past the end are clamped to the last element, and an empty list yields a fresh
 * default object. copy gives shapes and headers their own duplicates but shares the run objects.
 */
package app.chart;

import app.util.CollectionUtils;
import java.util.ArrayList;

public final class StyleSet implements Cloneable {
    public ArrayList<Shape> primaryList;
    public ArrayList<Shape> secondaryList;
    public ArrayList<Header> headers;
    public ArrayList<Run> runs;
    public String name;

    public StyleSet() {
        this.primaryList = new ArrayList<Shape>();
        this.secondaryList = new ArrayList<Shape>();
        this.headers = new ArrayList<Header>();
        this.runs = new ArrayList<Run>();
    }

    /**
     * Clones the object, then replaces each list. Shapes and headers are duplicated element by
     * element, while runs get a new list holding the same Run objects, so the original and the
     * copy share them. The name string is also shared.
     */
    public final StyleSet copy() {
        StyleSet spec;

        try {
            spec = (StyleSet) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }

        spec.primaryList = new ArrayList<Shape>();
        for (Shape shape : primaryList) {
            CollectionUtils.add(spec.primaryList, shape.duplicate());
        }

        spec.secondaryList = new ArrayList<Shape>();
        for (Shape shape : secondaryList) {
            CollectionUtils.add(spec.secondaryList, shape.duplicate());
        }

        spec.headers = new ArrayList<Header>();
        for (Header header : headers) {
            CollectionUtils.add(spec.headers, header.duplicate());
        }

        spec.runs = new ArrayList<Run>(runs);

        return spec;
    }

    public final Shape getPrimaryAt(int index) {
        if (primaryList.size() == 0) {
            // An empty list yields a new NullShape on each call rather than a stored one.
            return new NullShape();
        }

        // Indexes past the end return the last element: index 7 in a three-element list returns
        // element 2. A negative index is passed straight to get.
        int clampedIndex = index >= primaryList.size() ? primaryList.size() - 1 : index;

        return primaryList.get(clampedIndex);
    }

    public final Run getRunAt(int index) {
        if (runs.size() == 0) {
            // An empty run list yields a new default Run, so changes to it are not kept in this
            // set.
            return new Run();
        }

        int clampedIndex = index >= runs.size() ? runs.size() - 1 : index;

        return runs.get(clampedIndex);
    }

    public final Shape getSecondaryAt(int index) {
        if (secondaryList.size() == 0) {
            return new NullShape();
        }

        int clampedIndex = index >= secondaryList.size() ? secondaryList.size() - 1 : index;

        return secondaryList.get(clampedIndex);
    }

    public final Header getHeaderAt(int index) {
        if (headers.size() == 0) {
            // An empty header list yields a new Header on each call; otherwise the same clamping
            // as above applies.
            return new Header();
        }

        int clampedIndex = index >= headers.size() ? headers.size() - 1 : index;

        return headers.get(clampedIndex);
    }

}
