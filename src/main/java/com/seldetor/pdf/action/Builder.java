/*
 * Turns a dictionary's A or Dest entry into an action object. A is first resolved through an
 * indirect reference, and its S name then selects the action class. Unknown or missing S values, a
 * non-dictionary A and a dictionary with neither key all yield null.
 */
package com.seldetor.pdf.action;

import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.core.object.CAMIndirectObject;
import com.seldetor.core.object.CAMNameObject;

public class Builder {
	private Builder(){}
	public static AbstractAction build(CAMDictionaryObject dict)
	{
		AbstractAction action = null;
		// A takes precedence; Dest is checked only when there is no A key.
		if(dict.containsKey("A"))
		{
			Object obj = dict.get("A");
			if(obj != null)
			{
				if(obj instanceof CAMIndirectObject)
				{
					obj  = ((CAMIndirectObject)obj).getObjectData();
				}
				
				if(obj instanceof CAMDictionaryObject)
				{
					CAMDictionaryObject objDict = (CAMDictionaryObject)obj;
					obj = ((CAMDictionaryObject)obj).get("S");
					if(obj != null && obj instanceof CAMNameObject)
					{
						String type = ((CAMNameObject)obj).getName();
						if("URI".equals(type))
						{
							// URI returns at once; the other branches fall through to the single
							// return below.
							action = new Uri(objDict);
							return action;
						}
						else if("GoTo".equals(type))
						{
							action = new Goto(objDict);
						}
						else if("ResetForm".equals(type))
						{
							action = new ResetForm(objDict);
						}else if("SubmitForm".equals(type))
						{
							action = new SubmitForm(objDict);
						}else if("JavaScript".equals(type))
						{
							action = new Script(objDict);
						}else if("Named".equals(type))
						{
							action = new Named(objDict);
						}
					}
				}
			}
		}
		else if(dict.containsKey("Dest"))
		{
			// A bare Dest entry is handled by Goto, using the outer dictionary itself.
			action = new Goto(dict);
		}
		return action;
	}
}
