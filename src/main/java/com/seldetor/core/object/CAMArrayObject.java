/*
 * A list of parsed values that can carry an indirect reference. The number and generation come
 * from that reference, and are 0 when none is attached.
 */
package com.seldetor.core.object;

import java.util.ArrayList;

public class CAMArrayObject extends ArrayList<Object> {

    private static final long serialVersionUID = 18297301398437498L;

    private CAMIndirectObject indirect;

    public String toString() {
        // The reference form goes first when one is set, so a reference of 5 0 holding 1 and 2
        // prints "<5 0 R>[1, 2]".
        return (indirect == null ? "" : indirect.toString()) + super.toString();
    }

    public CAMIndirectObject getIndirectObject() {
        return indirect;
    }

    public void setIndirectObject(CAMIndirectObject indirect) {
        this.indirect = indirect;
    }

    public int getNum() {
        return indirect == null ? 0 : indirect.getNum();
    }

    public int getGen() {
        return indirect == null ? 0 : indirect.getGen();
    }

    /**
     * This and the other setters pass through to the attached reference, so setIndirectObject must
     * be called first.
     */
    public void setNum(int num) {
        indirect.setNum(num);
    }

    public void setGen(int gen) {
        indirect.setGen(gen);
    }

    public void setObjectID(String objectID) {
        indirect.setObjectID(objectID);
    }
}
