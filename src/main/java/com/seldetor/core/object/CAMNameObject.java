package com.seldetor.core.object;

/**
 * PDF name object (the value written as /Name). It equals another name object or a String with
 * the same name, so dictionary values can be compared with plain strings.
 */
public class CAMNameObject extends CAMBaseObject {

    private final String name;

    public CAMNameObject(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof CAMNameObject)
            return name == null ? ((CAMNameObject) o).name == null : name.equals(((CAMNameObject) o).name);
        if (o instanceof String)
            return o.equals(name);
        return false;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
