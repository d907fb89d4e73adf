/*
 * Shared base for values that may be tied to an indirect reference. Number and generation are read
 * from that reference, and are 0 when none is attached.
 */
package com.seldetor.core.object;

public abstract class CAMBaseObject {

    protected CAMIndirectObject indirect;

    protected CAMBaseObject() {
        super();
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
     * Throws NullPointerException when no reference has been attached.
     */
    public void setNum(int num) {
        indirect.setNum(num);
    }

    public void setGen(int gen) {
        indirect.setGen(gen);
    }
}
