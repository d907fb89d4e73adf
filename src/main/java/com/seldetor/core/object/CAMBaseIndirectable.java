/*
 * Holds one CAMIndirectObject and forwards number, generation and object-ID reads and writes to
 * it, so subclasses share that reference handling.
 */
package com.seldetor.core.object;

public abstract class CAMBaseIndirectable implements CAMIndirectable {

	private CAMIndirectObject indirect;
	
	@Override
	public int getGen() {
		return indirect == null ? 0 : indirect.getGen();
	}

	@Override
	public CAMIndirectObject getIndirectObject() {
		return indirect;
	}
	
	@Override
	public int getNum() {
		return indirect == null ? 0 : indirect.getNum();
	}
	
	/**
	 * Each setter writes through to the held object, so setIndirectObject must be called first.
	 */
	public void setGen(int gen) {
		indirect.setGen(gen);
	}
	
	@Override
	public void setIndirectObject(CAMIndirectObject indirectObject) {
		indirect = indirectObject;
		
	}
	
	public void setNum(int num) {
		indirect.setNum(num);
	}
	
	public void setObjectID(String objectID) {
		indirect.setObjectID(objectID);
	}
}
