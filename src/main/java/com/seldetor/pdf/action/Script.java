/*
 * A JavaScript action that hands its JS string to the shared JsBridge when performed.
 */
package com.seldetor.pdf.action;

import com.seldetor.activity.ViewPageActivity;
import com.seldetor.activity.viewfile.ReaderView;
import com.seldetor.core.object.CAMDictionaryObject;
import com.seldetor.form.JsBridge;

public class Script extends AbstractAction {

	private String script;
	
	protected Script(CAMDictionaryObject dict) {
		super(dict);
		Object obj = dict.get("JS");
		if(obj != null)
		{
			// Only a string JS value is kept; otherwise script stays null and is still passed to
			// the bridge.
			if(obj instanceof String)
			{
				this.script = obj.toString();
			}
		}
	}

	@Override
	public boolean performAction(ViewPageActivity host, ReaderView view) {
		
		JsBridge.INSTANCE.run(script);
		
		// Always reports no page change.
		return false;
	}

}
