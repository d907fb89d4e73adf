/*
 * Contract for objects that carry a replaceable indirect object and report its number and
 * generation.
 */
package com.seldetor.core.object;

public interface CAMIndirectable {

	int getGen();
	
	CAMIndirectObject getIndirectObject();
	
	int getNum();
	
	void setIndirectObject(CAMIndirectObject indirectObject);
	
}
