/*
 * A string-keyed map of parsed values that can carry an indirect reference and can also be walked
 * by position. getHashMapSize takes a snapshot of the keys, and getKeyByIndex and getObjectByIndex
 * read that snapshot, so getHashMapSize must be called before either of them. The positions follow
 * HashMap iteration order.
 */
package com.seldetor.core.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CAMDictionaryObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 8528697172601066728L;

    private CAMIndirectObject indirect;
    /**
     * Key snapshot filled by getHashMapKey; it stays null until getHashMapSize first runs.
     */
    private ArrayList<String> listHashMapKey;

    public String toString() {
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

    public void setNum(int num) {
        indirect.setNum(num);
    }

    public void setGen(int gen) {
        indirect.setGen(gen);
    }

    public void setObjectID(String objectID) {
        indirect.setObjectID(objectID);
    }

    /**
     * Replaces the snapshot with a new list of the current keys. Keys added or removed later do
     * not show until this runs again.
     */
    private void getHashMapKey() {

        listHashMapKey = new ArrayList<String>();

        Iterator<String> iterator = keySet().iterator();

        while (iterator.hasNext()) {
            listHashMapKey.add(iterator.next().toString());
        }
    }

    /**
     * Each call rebuilds the snapshot, so the size returned always matches what the index lookups
     * will see.
     */
    public int getHashMapSize() {

        getHashMapKey();

        if (listHashMapKey == null)
            return 0;
        else
            return listHashMapKey.size();
    }

    /**
     * The index must be in 0 to size-1 of the latest snapshot; a key removed since then yields
     * null from get.
     */
    public Object getObjectByIndex(int index) {
        return get(listHashMapKey.get(index));
    }

    public String getKeyByIndex(int index) {
        return listHashMapKey.get(index);
    }
}
