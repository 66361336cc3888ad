/*
 * Parses slash-separated path strings into a root plus a normalized segment list, and resolves one
 * path against another. The string constructor turns backslashes into slashes and picks the root.
 * Then parseSegment drops empty and "." pieces and passes the rest to addPathSegment, where ".."
 * cancels the segment before it. Each public constructor ends with isValid, so an absolute path it
 * returns never starts with "..". getPath caches the toString form, which the XML Adapter writes
 * and the string constructor reads back.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.serializers.StringSerializer;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

@XmlJavaTypeAdapter(type = String.class, value = AbstractPath.Adapter.class)
public class AbstractPath implements Serializable {

    private static final String DOT_DOT = "..";
    private static final String DOT = ".";
    private static final String EMPTY = "";

    /**
     * The string constructor sets it to "" after a single leading slash, "//host" after a double
     * slash, a drive such as "C:", or "." for a relative path; anything but "." makes the path
     * absolute.
     */
    @NotNull
    private final String rootSegment;
    @NotNull
    private final List<String> segmentList;

    public AbstractPath(File file) throws ParsingException {
        this(file.getAbsolutePath());
    }

    public AbstractPath(@NotNull String pathString) throws ParsingException {
        String path = canonicalizePath(pathString);
        int slashIndex = path.indexOf('/');
        if (slashIndex == -1) {
            slashIndex = path.length();
        }
        if (slashIndex == 0) {
            // "//srv/share/f" gives root "//srv" and segments [share, f]; "//srv" alone gives an
            // empty list.
            if (path.startsWith("//")) {
                slashIndex = path.indexOf('/', 2);
                if (slashIndex == -1) {
                    slashIndex = path.length();
                }
                rootSegment = path.substring(0, slashIndex);
            } else {
                rootSegment = "";
            }
        } else if (AbstractPath.isDriveSpec(path, slashIndex)) {
            rootSegment = path.substring(0, slashIndex);
        } else {
            rootSegment = DOT;
            // With -1, parseSegment starts at index 0 and keeps the first segment: "a/b" gives
            // root "." and [a, b].
            slashIndex = -1;
        }
        // rootSegment must already be set here because addPathSegment reads it; a relative path
        // always enters this branch since -1 is below the length.
        if (slashIndex < path.length()) {
            segmentList = new ArrayList<>();
            parseSegment(segmentList, path, slashIndex);
        } else {
            segmentList = Collections.emptyList();
        }
        // For example "/../x" parses to root "" with [.., x] and is rejected.
        if (!isValid()) {
            final ParsingException e =
                    new ParsingException(4, "invalid pathString", null);
            e.setProperty("pathString", String.valueOf(path));
            throw e;
        }
    }

    public AbstractPath(@NotNull AbstractPath base, @NotNull AbstractPath child) throws ParsingException {
        // An absolute child replaces the base; its list and cached string are shared rather than
        // copied.
        if (child.isAbsolute()) {
            rootSegment = child.rootSegment;
            segmentList = child.segmentList;
            path = child.path;
        } else {
            rootSegment = base.rootSegment;
            // The copy keeps the base unchanged while the child's segments are applied one by one:
            // base "/a/b" with child "../c" gives [a, c], printed "/a/c".
            segmentList = CollectionUtil.copy(base.segmentList);
            for (Object aChildSegmentList : child.segmentList) {
                String segment = (String) aChildSegmentList;
                addPathSegment(segmentList, segment);
            }
        }
        // Base "/a" with child "../../x" yields [.., x] under an absolute root and fails here; a
        // relative base may climb above itself.
        if (!isValid()) {
            final ParsingException e =
                    new ParsingException(4, "Relative pathy exceeds root", null);
            e.setProperty("base", String.valueOf(base));
            e.setProperty("child", String.valueOf(child));
            throw e;
        }
    }

    public AbstractPath(AbstractPath base, String child) throws ParsingException {
        this(base, new AbstractPath(child));
    }

    public AbstractPath(String base, String child) throws ParsingException {
        this(new AbstractPath(base), new AbstractPath(child));
    }

    public AbstractPath pathTo(AbstractPath child) throws ParsingException {
        return new AbstractPath(this, child);
    }

    public AbstractPath pathTo(String child) throws ParsingException {
        return pathTo(new AbstractPath(child));
    }

    /**
     * The root is always followed by a slash, so "a/b" prints as "./a/b", "/" stays "/" and an
     * empty relative path prints "./"; these strings parse back to equal paths.
     */
    @NotNull
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        if (rootSegment != null) {
            buffer.append(rootSegment);
            buffer.append('/');
        }
        if (segmentList != null) {
            Iterator<String> segments = segmentList.iterator();
            if (segments.hasNext()) {
                buffer.append(segments.next());
            }
            while (segments.hasNext()) {
                buffer.append('/').append(segments.next());
            }
        }
        return buffer.toString();
    }

    /**
     * Normalization leaves ".." only at the front, so checking the first segment is enough: "a/b"
     * and "." are sub-paths, "../a" and absolute paths are not.
     */
    public boolean isSubPath() {
        if (isAbsolute()) {
            return false;
        }
        if (segmentList.isEmpty()) {
            return true;
        }
        return !getSegment(0).equals(DOT_DOT);
    }

    /**
     * The field is transient, so Java serialization skips it and it is rebuilt here on first use.
     */
    public String getPath() {
        if (path == null) {
            path = toString();
        }
        return path;
    }

    public String getFilename() throws ParsingException {
        if (segmentList.isEmpty()) {
            throw new ParsingException(4, "No filename: " + toString(), null);
        }
        final String result = segmentList.get(segmentList.size() - 1);
        assert result != null;
        return result;
    }

    /**
     * Applies ".." to a copy of the segments without re-validating: "/a/b" gives "/a", "/a" gives
     * "/", "." gives "./.." and "../x" gives "./..".
     */
    public AbstractPath getParent() throws ParsingException {
        if (isRoot()) {
            throw new ParsingException(4, "No parent: " + toString(), null);
        }

        final List<String> copy = CollectionUtil.copy(segmentList);
        addPathSegment(copy, DOT_DOT);
        return new AbstractPath(rootSegment, copy);
    }

    public boolean isRoot() {
        return isAbsolute() && segmentList.isEmpty();
    }

    public boolean isAbsolute() {
        return !rootSegment.equals(DOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AbstractPath that = (AbstractPath) o;
        if (!rootSegment.equals(that.rootSegment)) {
            return false;
        }
        return segmentList.equals(that.segmentList);
    }

    public int hashCode() {
        int result = rootSegment.hashCode();
        result = 31 * result + (CollectionUtil.hashCode(segmentList));
        return result;
    }

    /**
     * Uses the list as given, without copying, normalizing or validating; getParent and
     * SERIALIZER.load build paths this way.
     */
    private AbstractPath(@NotNull String rootSegment, @NotNull List<String> segmentList) {
        this.rootSegment = rootSegment;
        this.segmentList = segmentList;
    }

    private boolean isValid() {
        return !isAbsolute() || segmentList.isEmpty() || !getSegment(0).equals(DOT_DOT);
    }

    @NotNull
    private String getSegment(int index) {
        final String result = segmentList.get(index);
        assert result != null;
        return result;
    }

    @NotNull
    private static String canonicalizePath(@NotNull String path) {
        if (path.length() == 0) {
            return DOT;
        }
        return path.replace('\\', '/');
    }

    /**
     * Recurses once per slash, reading the text up to the next slash: "/a//./b/" yields [a, b]
     * because the empty and "." pieces are skipped.
     */
    private void parseSegment(List<String> segmentList, String path, int startIndex) throws ParsingException {
        if (startIndex >= path.length()) {
            return;
        }
        assert startIndex == -1 || path.charAt(startIndex) == '/';
        final int index = startIndex + 1;
        int endIndex = path.indexOf('/', index);
        endIndex = (endIndex == -1) ? path.length() : endIndex;
        final String segment = path.substring(index, endIndex);
        if (DOT_DOT.equals(segment)) {
            addPathSegment(segmentList, DOT_DOT);
        } else if ((segment.length() == 0) || DOT.equals(segment)) {
            //ignore
        } else {
            addPathSegment(segmentList, segment);
        }
        parseSegment(segmentList, path, endIndex);
    }

    /**
     * length is the index of the first slash, so the first segment must be one letter and a colon:
     * "C:" and "c:" match, "CD:" and "1:" do not.
     */
    private static boolean isDriveSpec(String s, int length) {
        if (length != 2) {
            return false;
        }
        if (s.charAt(1) != ':') {
            return false;
        }
        final char c = Character.toUpperCase(s.charAt(0));
        return (c >= 'A') && (c <= 'Z');
    }

    /**
     * ".." removes an ordinary last segment but is appended to an empty list or after another
     * "..", so "a/b/.." gives [a] and "a/../../b" gives [.., b].
     */
    private void addPathSegment(List<String> segmentList, String pathSegment) throws ParsingException {
        if (pathSegment.equals(DOT_DOT)) {
            if (segmentList.isEmpty()) {
                segmentList.add(DOT_DOT);
            } else {
                final Object tailSegment = getSegment(segmentList.size() - 1);
                if (tailSegment.equals(DOT_DOT)) {
                    segmentList.add(pathSegment);
                } else if (tailSegment == rootSegment) {
                    throw new ParsingException(4, "invalid relative path", null);
                } else {
                    segmentList.remove(segmentList.size() - 1);
                }
            }
        } else {
            segmentList.add(pathSegment);
        }
    }

    private transient String path;

    /**
     * A relative path with no segments; it prints as "./" and equals new AbstractPath("").
     */
    public static final AbstractPath CURRENT_DIR = new AbstractPath();

    private AbstractPath() {
        rootSegment = DOT;
        segmentList = Collections.emptyList();
    }

    public static final Serializer<String> STRING_SERIALIZER = StringSerializer.stringSerializer();

    /**
     * Stores the root, then the segment list. load rebuilds through the private constructor, so
     * loaded data is not re-normalized or re-validated. dataLength throws because the size depends
     * on the strings.
     */
    public static final Serializer<AbstractPath> SERIALIZER = new Serializer<AbstractPath>() {

        @Override
        @NotNull
        public AbstractPath load(@NotNull DataInput in) throws IOException {
            String rootSegment = STRING_SERIALIZER.load(in);
            List<String> segmentList = Serializers.STRING_LIST_SERIALIZER.load(in);
            return new AbstractPath(rootSegment, segmentList);
        }

        @Override
        public void store(@NotNull AbstractPath value, @NotNull DataOutput out) throws IOException {
            STRING_SERIALIZER.store(value.rootSegment, out);
            Serializers.STRING_LIST_SERIALIZER.store(value.segmentList, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("the size of serialized AbstractPath cannot be predicted");
        }
    };

    /**
     * Marshals via getPath and unmarshals via the parsing constructor, so a string such as "/../x"
     * raises ParsingException.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, AbstractPath> {
        public Adapter() {
            super(String.class, AbstractPath.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull AbstractPath v) {
            return v.getPath();
        }

        @Override
        @NotNull
        protected AbstractPath doUnmarshal(@NotNull String v) throws ParsingException {
            return new AbstractPath(v);
        }
    }
}
