/*
 * Receives taps on form widgets; check boxes and radio buttons share WidgetButton with push
 * buttons, so the method called tells the receiver which kind was tapped.
 */
package com.seldetor.activity.viewfile.subview;

import com.seldetor.form.WidgetButton;
import com.seldetor.form.WidgetChoice;
import com.seldetor.form.WidgetText;

public interface FormCallback {
	void onTextClick(WidgetText textWidget);

	void onChoiceClick(WidgetChoice choiceWidget);

	void onButtonClick(WidgetButton buttonWidget);

	void onCheckBoxClick(WidgetButton checkBoxWidget);

	void onRadioClick(WidgetButton radioWidget);

}
