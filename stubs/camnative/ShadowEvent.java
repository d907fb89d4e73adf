/*
 * Stand-in for the native side of com.seldetor.form.Event (part of the native JavaScript engine
 * that is not available here): a Robolectric shadow that holds the state of the form script event
 * that the form code sets and reads, and that the scripts run by ShadowJsBridge see as `event`.
 * Events nest (a script that sets another field's value formats that field in an event of its
 * own), so begin pushes an event and commit pops it.
 */
package camnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

@Implements(className = "com.seldetor.form.Event", isInAndroidSdk = false)
public class ShadowEvent {

	private static final class State {
		String target = "";
		/** Null until set: it is then the target field's value. */
		String value;
		String change = "";
		int selStart;
		int selEnd;
		boolean willCommit;
		boolean rc = true;
		boolean silenceErrors;
	}

	private static final Deque<State> EVENTS = new ArrayDeque<>();

	private static State current() {
		synchronized (EVENTS) {
			if (EVENTS.isEmpty())
				EVENTS.push(new State());
			return EVENTS.peek();
		}
	}

	static void clear() {
		synchronized (EVENTS) {
			EVENTS.clear();
		}
	}

	/** Starts an event for the field with this id; its value is the field's value until set. */
	@Implementation
	protected static void begin(String target) {
		State state = new State();
		state.target = target == null ? "" : target;
		synchronized (EVENTS) {
			EVENTS.push(state);
		}
	}

	@Implementation
	protected static void setSelStart(int selStart) {
		current().selStart = selStart;
	}

	@Implementation
	protected static void setSelEnd(int selEnd) {
		current().selEnd = selEnd;
	}

	@Implementation
	protected static void setValue(String value) {
		current().value = value == null ? "" : value;
	}

	@Implementation
	protected static String getValue() {
		return eventValue();
	}

	@Implementation
	protected static void setChange(String change) {
		current().change = change == null ? "" : change;
	}

	@Implementation
	protected static void setWillCommit(boolean flag) {
		current().willCommit = flag;
	}

	@Implementation
	protected static boolean rc() {
		return current().rc;
	}

	/** Ends the event; true when the scripts accepted it (event.rc). */
	@Implementation
	protected static boolean commit() {
		synchronized (EVENTS) {
			State state = EVENTS.isEmpty() ? new State() : EVENTS.pop();
			return state.rc;
		}
	}

	@Implementation
	protected static void setSilenceErrors(boolean flag) {
		current().silenceErrors = flag;
	}

	// ------------------------------------------------ read and written by the scripts' `event`

	public static String eventValue() {
		State state = current();
		if (state.value == null)
			state.value = state.target.isEmpty() ? "" : ShadowJsBridge.fieldValue(state.target);
		return state.value;
	}

	public static void setEventValue(String value) {
		current().value = value == null ? "" : value;
	}

	public static String eventChange() {
		return current().change;
	}

	public static void setEventChange(String change) {
		current().change = change == null ? "" : change;
	}

	public static int selStart() {
		return current().selStart;
	}

	public static int selEnd() {
		return current().selEnd;
	}

	public static boolean willCommit() {
		return current().willCommit;
	}

	public static boolean eventRc() {
		return current().rc;
	}

	public static void setEventRc(boolean rc) {
		current().rc = rc;
	}

	public static String eventTarget() {
		return current().target;
	}

	public static boolean silenceErrors() {
		return current().silenceErrors;
	}
}
