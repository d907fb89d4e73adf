/*
 * A reference to a numbered object, holding its object number and generation together with an
 * optional id, data, parent and index. The array, dictionary and stream types attach one of these
 * and read their number and generation from it. Fields a constructor leaves out stay 0 or null.
 */
package com.seldetor.core.object;

public class CAMIndirectObject {

    /**
     * Plain value with getter and setter; it is set by no constructor, so it starts at 0.
     */
    private int index;

    private int num;

    private Object parent;

    private int gen;

    private Object objectData;

    private String objectID;

    /**
     * This constructor alone sets all four values; the shorter ones leave objectID and objectData
     * null as needed.
     */
    public CAMIndirectObject(int num, int gen, String objectID,
            Object objectData) {
        super();
        this.num = num;
        this.gen = gen;
        this.objectID = objectID;
        this.objectData = objectData;
    }

    public CAMIndirectObject() {
        super();
    }

    public CAMIndirectObject(int num, int gen, Object objectData) {
        this.num = num;
        this.gen = gen;
        this.objectData = objectData;
    }

    public CAMIndirectObject(int num, int gen, String objectID) {
        this.num = num;
        this.gen = gen;
        this.objectID = objectID;
    }

    public CAMIndirectObject(int num, int gen) {
        this.num = num;
        this.gen = gen;
    }

    /**
     * Copies only the number and generation from the other reference; id, data, parent and index
     * stay as they were. A null argument changes nothing.
     */
    public void setIndirectObject(CAMIndirectObject indirect) {
        if (indirect != null) {
            this.num = indirect.getNum();
            this.gen = indirect.getGen();
        }
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getGen() {
        return gen;
    }

    public void setGen(int gen) {
        this.gen = gen;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getObjectData() {
        return objectData;
    }

    public void setObjectData(Object objectData) {
        this.objectData = objectData;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * Gives the reference form, so number 12 and generation 0 print as "<12 0 R>".
     */
    public String toString() {
        return "<" + this.num + " " + this.gen + " R>";
    }
}
